package com.brinetro.eds.fs.util;

import com.brinetro.eds.fs.RandomAccessIO;

import java.io.IOException;
import java.io.OutputStream;

public class RandomAccessOutputStream extends OutputStream
{
	public RandomAccessOutputStream(RandomAccessIO io)
	{
		_io = io;
	}

	@Override
	public void write(int b) throws IOException
	{
		_io.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		_io.write(b, off, len);
	}

	@Override
	public void flush() throws IOException
	{
		// Passes flush on to the IO, so any sync or upload it does happens here.
		_io.flush();
	}

	@Override
	public void close() throws IOException
	{
		// Closing the stream closes the IO as well.
		_io.close();
	}

	private final RandomAccessIO _io;
}
