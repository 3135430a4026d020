package com.brinetro.eds.fs.gdrive;

import com.brinetro.eds.fs.util.RandomAccessIOBase;
import com.brinetro.eds.fs.util.Util;
import com.google.api.services.drive.Drive;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a Drive file at any position through ranged downloads, so reading a header doesn't fetch
 * the whole file. The block grows while reading goes on in sequence.
 */
class GDriveReadIO extends RandomAccessIOBase
{
	/**
	 * The size is taken as given; reads stop there even if the file on Drive is longer.
	 */
	GDriveReadIO(Drive api, String fileId, long size)
	{
		_api = api;
		_fileId = fileId;
		_size = size;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		if(len == 0)
			return 0;
		if(_pos >= _size || !fillBuffer())
			return -1;
		// A read never runs past the buffered block, so it can return fewer bytes than asked for.
		int n = (int) Math.min(len, _bufStart + _bufLen - _pos);
		System.arraycopy(_buf, (int) (_pos - _bufStart), b, off, n);
		_pos += n;
		return n;
	}

	@Override
	public void seek(long position) throws IOException
	{
		if(position < 0)
			throw new IOException("Negative position");
		_pos = position;
	}

	@Override
	public long getFilePointer()
	{
		return _pos;
	}

	@Override
	public long length()
	{
		return _size;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		throw new IOException("Opened for reading only");
	}

	@Override
	public void setLength(long newLength) throws IOException
	{
		throw new IOException("Opened for reading only");
	}

	@Override
	public void flush()
	{
	}

	@Override
	public void close()
	{
		_buf = null;
	}

	private static final int MIN_BLOCK = 64 * 1024, MAX_BLOCK = 4 * 1024 * 1024;

	private final Drive _api;
	private final String _fileId;
	private final long _size;
	private long _pos, _bufStart;
	private int _bufLen, _block = MIN_BLOCK;
	private byte[] _buf;

	/**
	 * Makes the buffer hold the byte at the current position; false at the end of the content.
	 */
	private boolean fillBuffer() throws IOException
	{
		if(_buf != null && _pos >= _bufStart && _pos < _bufStart + _bufLen)
			return true;
		// The block doubles only when this read starts exactly where the last block ended, so it
		// goes 64 KiB, 128 KiB, 256 KiB and on to 4 MiB after six steps. A seek anywhere else
		// starts again at 64 KiB.
		_block = _buf != null && _pos == _bufStart + _bufLen ? Math.min(_block * 2, MAX_BLOCK) : MIN_BLOCK;
		// The range is cut at the file size: with a size of 100000, a position of 65536 and a
		// block of 131072, the request is "bytes=65536-99999".
		long end = Math.min(_size, _pos + _block);
		Drive.Files.Get get = _api.files().get(_fileId);
		// The end of an HTTP range is inclusive, hence end - 1.
		get.getRequestHeaders().setRange("bytes=" + _pos + "-" + (end - 1));
		InputStream in = get.executeMediaAsInputStream();
		try
		{
			_buf = new byte[(int) (end - _pos)];
			_bufLen = Util.readBytes(in, _buf, _buf.length);
			_bufStart = _pos;
		}
		finally
		{
			in.close();
		}
		// An empty response is taken as the end of the content.
		return _bufLen > 0;
	}
}
