package com.brinetro.eds.fs.util;

import com.brinetro.eds.fs.RandomAccessIO;

import java.io.IOException;

/**
 * A RandomAccessIO whose single-byte read and write go through the array ones.
 */
public abstract class RandomAccessIOBase implements RandomAccessIO
{
	@Override
	public int read() throws IOException
	{
		byte[] b = new byte[1];
		// The mask keeps the result in 0..255, so a 0xFF byte is not mistaken for -1. A read of 0
		// bytes also counts as the end.
		return read(b, 0, 1) == 1 ? b[0] & 0xFF : -1;
	}

	@Override
	public void write(int b) throws IOException
	{
		write(new byte[] { (byte) b }, 0, 1);
	}
}
