package com.brinetro.eds.fs.gdrive;

import com.brinetro.eds.fs.RandomAccessIO;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writable access to a Drive file through a local copy; flush() and close() upload the copy when
 * it was changed, and close() deletes it.
 */
class GDriveTempFileIO extends RandomAccessFile implements RandomAccessIO
{
	interface Uploader
	{
		void upload(java.io.File content) throws IOException;
	}

	GDriveTempFileIO(java.io.File copy, Uploader uploader) throws FileNotFoundException
	{
		super(copy, "rw");
		_copy = copy;
		_uploader = uploader;
	}

	@Override
	public void write(int b) throws IOException
	{
		// Any change marks the copy, so the next flush() uploads it.
		_changed = true;
		super.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		_changed = true;
		super.write(b, off, len);
	}

	@Override
	public void setLength(long newLength) throws IOException
	{
		_changed = true;
		super.setLength(newLength);
	}

	@Override
	public void flush() throws IOException
	{
		if(_changed)
		{
			_uploader.upload(_copy);
			// The flag is cleared only after a successful upload, so a failed upload is tried
			// again by the next flush() or close().
			_changed = false;
		}
	}

	@Override
	public void close() throws IOException
	{
		try
		{
			flush();
		}
		finally
		{
			// The copy is closed and deleted even when the upload throws; the exception still
			// reaches the caller.
			super.close();
			_copy.delete();
		}
	}

	private final java.io.File _copy;
	private final Uploader _uploader;
	private boolean _changed;
}
