package com.brinetro.eds.fs.util;

import com.brinetro.eds.fs.DataInput;
import com.brinetro.eds.fs.Directory;
import com.brinetro.eds.fs.Path;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Util
{
	/**
	 * Reads until buf is full or the input ends; returns the count read (0 at the end, never -1).
	 */
	public static int readBytes(DataInput input, byte[] buf) throws IOException
	{
		return readBytes(input, buf, buf.length);
	}

	public static int readBytes(DataInput input, byte[] buf, int len) throws IOException
	{
		return readBytes(input, buf, 0, len);
	}

	/**
	 * Reads len bytes into buf at off, or until the input ends; returns the count read.
	 */
	public static int readBytes(DataInput input, byte[] buf, int off, int len) throws IOException
	{
		int total = 0;
		while(total < len)
		{
			// A read may return fewer bytes than asked, so this loops until len bytes arrive or
			// the input ends (-1).
			int n = input.read(buf, off + total, len - total);
			if(n < 0)
				break;
			total += n;
		}
		return total;
	}

	/**
	 * Reads exactly len bytes into buf at off; an input that ends first throws EOFException.
	 */
	public static void readFully(DataInput input, byte[] buf, int off, int len) throws IOException
	{
		// A short count means the input ended first.
		if(readBytes(input, buf, off, len) < len)
			throw new EOFException("Unexpected end of the input");
	}

	public static int readBytes(InputStream input, byte[] buf, int len) throws IOException
	{
		int total = 0;
		while(total < len)
		{
			int n = input.read(buf, total, len - total);
			if(n < 0)
				break;
			total += n;
		}
		return total;
	}

	/**
	 * Big-endian, as the native side packs it.
	 */
	public static long bytesToLong(byte[] bytes)
	{
		long res = 0;
		// Only the first 8 bytes count. A shorter array gives a smaller value, e.g. {1, 2} gives
		// 0x0102 = 258. The & 0xFF stops negative bytes from spreading their sign bits.
		for(int i = 0; i < 8 && i < bytes.length; i++)
			res = (res << 8) | (bytes[i] & 0xFF);
		return res;
	}

	public static void writeAll(OutputStream out, String data) throws IOException
	{
		// UTF-8, the same charset readFromFile decodes with.
		out.write(data.getBytes("UTF-8"));
	}

	public static String readFromFile(InputStream input) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copyStream(input, out);
		return new String(out.toByteArray(), "UTF-8");
	}

	public static List<Path> listDir(Directory dir) throws IOException
	{
		ArrayList<Path> res = new ArrayList<Path>();
		Directory.Contents dc = dir.list();
		try
		{
			// The listing is copied out, so callers can recurse after it is closed.
			for(Path p : dc)
				res.add(p);
		}
		finally
		{
			// Closed even when iterating throws.
			dc.close();
		}
		return res;
	}

	public static long copyStream(InputStream in, OutputStream out) throws IOException
	{
		byte[] buf = new byte[8192];
		long total = 0;
		int n;
		// Only -1 ends the copy; a read of 0 bytes just writes nothing.
		while((n = in.read(buf)) >= 0)
		{
			out.write(buf, 0, n);
			total += n;
		}
		return total;
	}

	public static void copyFile(Path src, Path dst) throws IOException
	{
		InputStream in = src.getFile().getInputStream();
		try
		{
			OutputStream out = dst.getFile().getOutputStream();
			try
			{
				copyStream(in, out);
			}
			finally
			{
				// The output is closed before the input, and closed even when the copy fails.
				out.close();
			}
		}
		finally
		{
			in.close();
		}
	}
}
