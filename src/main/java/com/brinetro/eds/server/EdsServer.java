package com.brinetro.eds.server;

import android.net.Uri;

import com.brinetro.eds.android.EdsApplication;
import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.android.service.FileOpsService;
import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.RandomAccessIO;
import com.brinetro.eds.locations.Location;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small HTTP server on the loopback address that streams files of any location (decrypted on
 * the fly) to media players, with byte ranges so they can seek. A file is reachable only through
 * the unguessable address getFileUri gave for it, and only while the server runs.
 */
public class EdsServer
{
	public static synchronized EdsServer getInstance()
	{
		// Created lazily under the class lock, so every caller shares one server and one table of
		// files.
		if(_instance == null)
			_instance = new EdsServer();
		return _instance;
	}

	/**
	 * Starts listening on a free loopback port; nothing happens when it already runs.
	 */
	public synchronized void start() throws IOException
	{
		if(_serverSocket != null)
			return;
		final ServerSocket ss = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
		// The field is set before the thread starts, so stop() can close this socket at any time.
		// The loop keeps its own reference, so a later start() does not hand it a different
		// socket.
		_serverSocket = ss;
		Thread t = new Thread("EdsServer")
		{
			@Override
			public void run()
			{
				acceptLoop(ss);
			}
		};
		// A daemon thread does not keep the process alive.
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Stops listening and forgets every published file.
	 */
	public synchronized void stop() throws IOException
	{
		// Old addresses stop working even after a restart, which also gets a new port.
		_files.clear();
		if(_serverSocket != null)
		{
			ServerSocket ss = _serverSocket;
			_serverSocket = null;
			// Closing makes a blocked accept() throw, and that ends acceptLoop.
			ss.close();
		}
	}

	public synchronized boolean isRunning()
	{
		return _serverSocket != null;
	}

	/**
	 * Publishes the file and returns its address; the server must be running.
	 */
	public synchronized Uri getFileUri(Location location, Path path) throws IOException
	{
		if(_serverSocket == null)
			throw new IOException("The media streaming server is not running");
		// 16 random bytes make a 32-character hex token; %02x prints byte -1 as "ff".
		byte[] rnd = new byte[16];
		_random.nextBytes(rnd);
		StringBuilder token = new StringBuilder();
		for(byte b : rnd)
			token.append(String.format(Locale.ROOT, "%02x", b));
		// Entries are removed only by stop().
		_files.put(token.toString(), new Entry(location.copy(), path,
				FileOpsService.getMimeTypeFromExtension(EdsApplication.getAppContext(), path)));
		return new Uri.Builder().scheme("http")
				.encodedAuthority("127.0.0.1:" + _serverSocket.getLocalPort())
				.appendPath(token.toString())
				.appendPath(path.getFileName())
				.build();
	}

	private static class Entry
	{
		Entry(Location location, Path path, String mimeType)
		{
			this.location = location;
			this.path = path;
			this.mimeType = mimeType;
		}

		final Location location;
		final Path path;
		final String mimeType;
	}

	private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
	private static EdsServer _instance;

	private final Map<String, Entry> _files = new HashMap<String, Entry>();
	private final SecureRandom _random = new SecureRandom();
	private ServerSocket _serverSocket;

	private void acceptLoop(ServerSocket ss)
	{
		while(!ss.isClosed())
		{
			final Socket s;
			try
			{
				s = ss.accept();
			}
			catch(IOException e)
			{
				break;
			}
			Thread t = new Thread("EdsServer connection")
			{
				@Override
				public void run()
				{
					try
					{
						serve(s);
					}
					catch(IOException e)
					{
						Logger.debug("EdsServer: " + e);
					}
					finally
					{
						try
						{
							s.close();
						}
						catch(IOException ignored)
						{
						}
					}
				}
			};
			t.setDaemon(true);
			t.start();
		}
	}

	private synchronized Entry findEntry(String target)
	{
		// "/TOKEN/movie.mp4" splits into "", TOKEN and "movie.mp4", so parts[1] is the token. The
		// method is synchronized because getFileUri and stop change the same HashMap.
		String[] parts = target.split("/");
		return parts.length > 1 ? _files.get(parts[1]) : null;
	}

	/**
	 * One request per connection: GET or HEAD of a published file, whole or a byte range.
	 */
	private void serve(Socket s) throws IOException
	{
		InputStream in = s.getInputStream();
		String[] request = readLine(in).split(" ");
		String range = null;
		// Headers end at the blank line. readLine also returns "" at end of stream, so a dropped
		// connection ends the loop.
		for(String h = readLine(in); !h.isEmpty(); h = readLine(in))
			if(h.toLowerCase(Locale.ROOT).startsWith("range:"))
				range = h.substring(6).trim();
		OutputStream out = s.getOutputStream();
		Entry e = request.length > 1 ? findEntry(request[1]) : null;
		boolean head = "HEAD".equals(request[0]);
		if(e == null || !(head || "GET".equals(request[0])))
		{
			writeHeaders(out, e == null ? "404 Not Found" : "405 Method Not Allowed", "Content-Length: 0");
			return;
		}
		File f = e.path.getFile();
		long total = f.getSize(), start = 0, end = total - 1;
		Matcher m = range == null ? null : RANGE.matcher(range);
		String status = "200 OK", contentRange = null;
		// "bytes=-" counts as no range and gets the whole file with 200.
		if(m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty()))
		{
			if(m.group(1).isEmpty())
				start = Math.max(0, total - Long.parseLong(m.group(2)));
			else
			{
				start = Long.parseLong(m.group(1));
				if(!m.group(2).isEmpty())
					end = Math.min(end, Long.parseLong(m.group(2)));
			}
			// A 1000-byte file rejects "bytes=1000-". An empty file (end = -1) rejects every
			// range.
			if(start >= total || start > end)
			{
				writeHeaders(out, "416 Range Not Satisfiable", "Content-Range: bytes */" + total, "Content-Length: 0");
				return;
			}
			status = "206 Partial Content";
			contentRange = "Content-Range: bytes " + start + "-" + end + "/" + total;
		}
		long len = end - start + 1;
		writeHeaders(out, status, "Content-Type: " + e.mimeType, "Accept-Ranges: bytes",
				"Content-Length: " + len, contentRange);
		if(head)
			return;
		RandomAccessIO io = f.getRandomAccessIO(File.AccessMode.Read);
		try
		{
			io.seek(start);
			byte[] buf = new byte[64 * 1024];
			while(len > 0)
			{
				// Math.min keeps the length within buf.length, so the cast to int never overflows.
				int n = io.read(buf, 0, (int) Math.min(buf.length, len));
				// The copy stops when the file ends early.
				if(n < 0)
					break;
				out.write(buf, 0, n);
				len -= n;
			}
			out.flush();
		}
		finally
		{
			io.close();
		}
	}

	private static void writeHeaders(OutputStream out, String status, String... headers) throws IOException
	{
		StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n");
		for(String h : headers)
			if(h != null)
				sb.append(h).append("\r\n");
		// Every response closes the connection, which matches serving one request per connection.
		sb.append("Connection: close\r\n\r\n");
		// ISO-8859-1 writes each header character as exactly one byte.
		out.write(sb.toString().getBytes("ISO-8859-1"));
		out.flush();
	}

	private static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for(int c = in.read(); c >= 0 && c != '\n'; c = in.read())
			if(c != '\r')
				line.write(c);
		return line.toString("ISO-8859-1");
	}
}
