package com.brinetro.eds.fs.util;

import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * Computes the digest of everything written to it; the data goes nowhere else.
 */
public class DigestOutputStream extends OutputStream
{
	public DigestOutputStream(MessageDigest md)
	{
		_md = md;
	}

	@Override
	public void write(int b)
	{
		_md.update((byte) b);
	}

	@Override
	public void write(byte[] b, int off, int len)
	{
		_md.update(b, off, len);
	}

	/**
	 * digest() also resets the MessageDigest, so a second call covers only what was written since
	 * the first.
	 */
	public byte[] digest()
	{
		return _md.digest();
	}

	private final MessageDigest _md;
}
