package com.brinetro.eds.fs.util;

import com.brinetro.eds.fs.RandomAccessIO;

import java.io.IOException;
import java.io.InputStream;

public class RandomAccessInputStream extends InputStream
{
	public RandomAccessInputStream(RandomAccessIO io)
	{
		_io = io;
	}

	@Override
	public int read() throws IOException
	{
		return _io.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		// A zero-length read returns 0 without touching the IO, as InputStream requires.
		return len == 0 ? 0 : _io.read(b, off, len);
	}

	@Override
	public void close() throws IOException
	{
		// Closing the stream closes the IO as well.
		_io.close();
	}

	private final RandomAccessIO _io;
}
