/*
 * Stand-in for the Google Drive server (Drive API v2 on www.googleapis.com), which these machines
 * can't reach. Not part of the program: a loopback HTTP server (JDK com.sun.net.httpserver) that
 * serves the calls the program's Drive client makes, over the files a DriveStore keeps in a
 * folder. GDriveLocation reaches it when the system property eds.gdrive.root_url holds
 * getRootUrl(). The bearer token names the account (see the GoogleAccountCredential stand-in).
 *
 * Served: about.get; changes.list (paged, largestChangeId); files.list (q terms "'id' in parents",
 * "title = '...'", "trashed = true|false", "sharedWithMe" joined by "and"; paged); files.get
 * (alt=media with Range, which the client sends to download/drive/v2/); files.insert and
 * files.update (metadata, or a multipart upload on upload/drive/v2/); files.trash; permissions.getIdForEmail, permissions.get, permissions.insert. Int64 fields are
 * JSON strings, request bodies may be gzip'd, a missing file or permission is a 404.
 *
 * Start: java ... com.brinetro.eds.stubs.gdrive.DriveServer <folder> [port]
 */
package com.brinetro.eds.stubs.gdrive;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.Change;
import com.google.api.services.drive.model.ChangeList;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;
import com.google.api.services.drive.model.PermissionId;
import com.google.api.services.drive.model.User;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveServer
{
	/**
	 * Serves the files under folder on 127.0.0.1:port (0 picks a free port) until stop().
	 */
	public static DriveServer start(java.io.File folder, int port) throws IOException
	{
		return new DriveServer(new DriveStore(folder), port);
	}

	public static void main(String[] args) throws IOException
	{
		if(args.length < 1)
		{
			System.err.println("Usage: DriveServer <folder> [port]");
			System.exit(2);
		}
		DriveServer s = start(new java.io.File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("Drive v2 replacement serving " + args[0] + " at " + s.getRootUrl());
	}

	public String getRootUrl()
	{
		return "http://127.0.0.1:" + _server.getAddress().getPort() + "/";
	}

	public DriveStore getStore()
	{
		return _store;
	}

	public void stop()
	{
		_server.stop(0);
		_executor.shutdownNow();
	}

	/** Quota reported by about.get. */
	public static final long QUOTA_BYTES = 15L * 1024 * 1024 * 1024;

	private static final GsonFactory JSON = new GsonFactory();
	private static final String API = "/drive/v2/", UPLOAD = "/upload/drive/v2/", DOWNLOAD = "/download/drive/v2/";
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	private final DriveStore _store;
	private final HttpServer _server;
	private final ExecutorService _executor = Executors.newFixedThreadPool(4);

	private DriveServer(DriveStore store, int port) throws IOException
	{
		_store = store;
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		_server.createContext("/", this::handle);
		_server.setExecutor(_executor);
		_server.start();
	}

	private static class HttpError extends Exception
	{
		HttpError(int code, String message)
		{
			super(message);
			_code = code;
		}

		final int _code;
	}

	private void handle(HttpExchange ex) throws IOException
	{
		try
		{
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			// Any non-empty bearer token is accepted and taken as the account name; Google's
			// server checks it as an OAuth token.
			if(auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7)
				throw new HttpError(401, "Login Required");
			route(ex, auth.substring(7).trim());
		}
		catch(HttpError e)
		{
			sendError(ex, e._code, e.getMessage());
		}
		catch(FileNotFoundException e)
		{
			sendError(ex, 404, e.getMessage());
		}
		catch(IllegalArgumentException e)
		{
			sendError(ex, 400, e.getMessage());
		}
		catch(Exception e)
		{
			sendError(ex, 500, String.valueOf(e));
		}
		finally
		{
			ex.close();
		}
	}

	private void route(HttpExchange ex, String user) throws Exception
	{
		String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
		Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
		boolean upload = path.startsWith(UPLOAD), download = path.startsWith(DOWNLOAD);
		String prefix = upload ? UPLOAD : download ? DOWNLOAD : API;
		if(!path.startsWith(prefix) || download && !"media".equals(q.get("alt")))
			throw new HttpError(404, "Not Found");
		String[] p = path.substring(prefix.length()).split("/");
		// Only multipart uploads are served here; Drive also accepts media and resumable uploads.
		if(upload && !"multipart".equals(q.get("uploadType")))
			throw new HttpError(400, "Unsupported uploadType " + q.get("uploadType"));
		StringBuilder route = new StringBuilder(method);
		for(int i = 0; i < p.length; i++)
			route.append(i == 0 ? " " : "/").append(i % 2 == 0 ? p[i] : "*");
		switch(route.toString())
		{
			case "GET about":
				sendJson(ex, new About().setKind("drive#about").setRootFolderId(_store.getRootId(user))
						.setQuotaBytesTotal(QUOTA_BYTES).setQuotaBytesUsed(_store.getBytesUsed(user))
						.setLargestChangeId(_store.getLargestChangeId())
						.setUser(new User().setKind("drive#user").setEmailAddress(user)), q);
				break;
			case "GET changes":
				listChanges(ex, user, q);
				break;
			case "GET permissionIds/*":
				sendJson(ex, new PermissionId().setKind("drive#permissionId").setId(DriveStore.getPermissionId(p[1])), q);
				break;
			case "GET files":
				listFiles(ex, user, q);
				break;
			case "POST files":
			case "PUT files/*":
				File meta;
				byte[] content = null;
				if(upload)
				{
					Object[] parts = readMultipart(ex);
					meta = (File) parts[0];
					content = (byte[]) parts[1];
				}
				else
					meta = readJson(ex, File.class);
				sendJson(ex, p.length == 1 ? _store.insert(user, meta, content) : _store.update(user, p[1], meta, content), q);
				break;
			case "GET files/*":
				if("media".equals(q.get("alt")))
					sendContent(ex, _store.getContent(user, p[1]));
				else
					sendJson(ex, _store.getFile(user, p[1]), q);
				break;
			case "POST files/*/trash":
				sendJson(ex, _store.trash(user, p[1]), q);
				break;
			case "GET files/*/permissions/*":
				sendJson(ex, _store.getPermission(user, p[1], p[3]), q);
				break;
			case "POST files/*/permissions":
				sendJson(ex, _store.insertPermission(user, p[1], readJson(ex, Permission.class)), q);
				break;
			default:
				throw new HttpError(404, "Not Found");
		}
	}

	private void listChanges(HttpExchange ex, String user, Map<String, String> q) throws IOException
	{
		long start = Long.parseLong(q.containsKey("pageToken") ? q.get("pageToken") : q.getOrDefault("startChangeId", "1"));
		int max = Integer.parseInt(q.getOrDefault("maxResults", "100"));
		List<Change> all = _store.listChanges(user, start);
		ChangeList res = new ChangeList().setKind("drive#changeList").setLargestChangeId(_store.getLargestChangeId());
		res.setItems(new ArrayList<Change>(all.subList(0, Math.min(max, all.size()))));
		if(all.size() > max)
			res.setNextPageToken(String.valueOf(all.get(max).getId()));
		sendJson(ex, res, q);
	}

	private void listFiles(HttpExchange ex, String user, Map<String, String> q) throws IOException
	{
		Predicate<File> filter = parseQ(user, q.get("q"));
		int from = Integer.parseInt(q.getOrDefault("pageToken", "0"));
		int max = Integer.parseInt(q.getOrDefault("maxResults", "100"));
		ArrayList<File> found = new ArrayList<File>();
		for(File f : _store.listFiles(user))
			if(filter.test(f))
				found.add(f);
		FileList res = new FileList().setKind("drive#fileList");
		res.setItems(new ArrayList<File>(found.subList(Math.min(from, found.size()), Math.min(from + max, found.size()))));
		if(found.size() > from + max)
			res.setNextPageToken(String.valueOf(from + max));
		sendJson(ex, res, q);
	}

	/**
	 * The files.list query terms the client sends, all of which must hold.
	 */
	private Predicate<File> parseQ(String user, String query) throws IOException
	{
		Predicate<File> res = f -> true;
		if(query == null)
			return res;
		for(String term : splitAnd(query))
		{
			Matcher m;
			if((m = Pattern.compile("'((?:[^'\\\\]|\\\\.)*)' in parents").matcher(term)).matches())
			{
				String id = unquote(m.group(1));
				String pid = "root".equals(id) ? _store.getRootId(user) : id;
				res = res.and(f -> f.getParents() != null && f.getParents().stream().anyMatch(pr -> pid.equals(pr.getId())));
			}
			else if((m = Pattern.compile("title = '((?:[^'\\\\]|\\\\.)*)'").matcher(term)).matches())
			{
				String title = unquote(m.group(1));
				res = res.and(f -> title.equals(f.getTitle()));
			}
			else if((m = Pattern.compile("trashed = (true|false)").matcher(term)).matches())
			{
				boolean trashed = Boolean.parseBoolean(m.group(1));
				res = res.and(f -> trashed == Boolean.TRUE.equals(f.getLabels().getTrashed()));
			}
			else if(term.equals("sharedWithMe"))
				res = res.and(f -> _store.isSharedWithMe(user, f));
			else
				throw new IllegalArgumentException("Invalid query term: " + term);
		}
		return res;
	}

	private static List<String> splitAnd(String query)
	{
		ArrayList<String> res = new ArrayList<String>();
		boolean quoted = false;
		int start = 0;
		for(int i = 0; i < query.length(); i++)
		{
			char c = query.charAt(i);
			if(c == '\\')
				i++;
			else if(c == '\'')
				quoted = !quoted;
			else if(!quoted && query.startsWith(" and ", i))
			{
				res.add(query.substring(start, i).trim());
				start = i + 5;
			}
		}
		res.add(query.substring(start).trim());
		return res;
	}

	private static String unquote(String s)
	{
		return s.replaceAll("\\\\(.)", "$1");
	}

	private static Map<String, String> parseQuery(String raw) throws IOException
	{
		HashMap<String, String> res = new HashMap<String, String>();
		if(raw != null)
			for(String kv : raw.split("&"))
			{
				int i = kv.indexOf('=');
				res.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		return res;
	}

	private static byte[] readBody(HttpExchange ex) throws IOException
	{
		InputStream in = ex.getRequestBody();
		if("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding")))
			in = new GZIPInputStream(in);
		return in.readAllBytes();
	}

	private static <T> T readJson(HttpExchange ex, Class<T> cls) throws IOException
	{
		byte[] body = readBody(ex);
		if(body.length == 0)
			throw new IllegalArgumentException("Missing request body");
		return JSON.fromString(new String(body, StandardCharsets.UTF_8), cls);
	}

	/**
	 * A multipart/related upload: the metadata part (JSON), then the media part. Returns both.
	 */
	private static Object[] readMultipart(HttpExchange ex) throws IOException
	{
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct == null ? "" : ct);
		if(ct == null || !ct.startsWith("multipart/related") || !m.find())
			throw new IllegalArgumentException("Expected a multipart/related body");
		byte[] body = readBody(ex), delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		ArrayList<byte[]> parts = new ArrayList<byte[]>();
		int pos = indexOf(body, delim, 0);
		while(pos >= 0 && !(body.length >= pos + delim.length + 2 && body[pos + delim.length] == '-' && body[pos + delim.length + 1] == '-'))
		{
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
			int next = indexOf(body, delim, headersEnd);
			if(headersEnd < 0 || next < 0)
				throw new IllegalArgumentException("Malformed multipart body");
			parts.add(Arrays.copyOfRange(body, headersEnd + 4, next - 2));
			pos = next;
		}
		if(parts.size() != 2)
			throw new IllegalArgumentException("Expected metadata and media parts");
		return new Object[] { JSON.fromString(new String(parts.get(0), StandardCharsets.UTF_8), File.class), parts.get(1) };
	}

	private static int indexOf(byte[] data, byte[] what, int from)
	{
		outer:
		for(int i = Math.max(from, 0); i <= data.length - what.length; i++)
		{
			for(int j = 0; j < what.length; j++)
				if(data[i + j] != what[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static void sendContent(HttpExchange ex, java.io.File blob) throws IOException
	{
		RandomAccessFile raf = new RandomAccessFile(blob, "r");
		try
		{
			long len = raf.length(), start = 0, end = len - 1;
			String range = ex.getRequestHeaders().getFirst("Range");
			// Only bytes=N- or bytes=N-M is honoured. A suffix range such as bytes=-500 does not
			// match, so the whole file comes back with 200.
			Matcher m = RANGE.matcher(range == null ? "" : range);
			boolean partial = m.matches();
			if(partial)
			{
				start = Long.parseLong(m.group(1));
				end = m.group(2).isEmpty() ? len - 1 : Math.min(Long.parseLong(m.group(2)), len - 1);
				if(start >= len)
				{
					ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
					ex.sendResponseHeaders(416, -1);
					return;
				}
				ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + len);
			}
			ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
			long count = end - start + 1;
			ex.sendResponseHeaders(partial ? 206 : 200, count == 0 ? -1 : count);
			OutputStream out = ex.getResponseBody();
			raf.seek(start);
			byte[] buf = new byte[65536];
			for(int n; count > 0 && (n = raf.read(buf, 0, (int) Math.min(buf.length, count))) > 0; count -= n)
				out.write(buf, 0, n);
		}
		finally
		{
			raf.close();
		}
	}

	/**
	 * Sends a resource; a fields parameter keeps only the top-level members it names.
	 */
	private static void sendJson(HttpExchange ex, GenericJson obj, Map<String, String> q) throws IOException
	{
		String json = JSON.toString(obj);
		String fields = q.get("fields");
		if(fields != null)
		{
			GenericJson all = JSON.fromString(json, GenericJson.class), kept = new GenericJson();
			for(String f : fields.split(",(?![^(]*\\))"))
			{
				// A nested selection such as items(id,title) keeps the whole member here; Drive
				// trims inside it as well.
				String name = f.trim().replaceAll("[(/].*", "");
				if(all.containsKey(name))
					kept.set(name, all.get(name));
			}
			json = JSON.toString(kept);
		}
		send(ex, 200, json);
	}

	private static void sendError(HttpExchange ex, int code, String message) throws IOException
	{
		GenericJson err = new GenericJson().set("code", code).set("message", message);
		// The reason is only notFound or error; Drive gives specific reasons such as forbidden.
		err.set("errors", Arrays.asList(new GenericJson().set("domain", "global").set("reason", code == 404 ? "notFound" : "error").set("message", message)));
		send(ex, code, JSON.toString(new GenericJson().set("error", err)));
	}

	private static void send(HttpExchange ex, int code, String json) throws IOException
	{
		byte[] data = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(code, data.length);
		ex.getResponseBody().write(data);
	}
}
