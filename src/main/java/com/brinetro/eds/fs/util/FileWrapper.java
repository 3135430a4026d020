package com.brinetro.eds.fs.util;

import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.FileSystem;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.RandomAccessIO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * Forwards everything to the base file but reports the path it was created with. Streams and
 * random access come straight from the base.
 */
public class FileWrapper implements File
{
	public FileWrapper(Path path, File base)
	{
		_path = path;
		_base = base;
	}

	@Override
	public Path getPath()
	{
		return _path;
	}

	@Override
	public Date getLastModified() throws IOException
	{
		return _base.getLastModified();
	}

	@Override
	public long getSize() throws IOException
	{
		return _base.getSize();
	}

	@Override
	public void delete() throws IOException
	{
		_base.delete();
	}

	@Override
	public void renameTo(Path dst) throws IOException
	{
		_base.renameTo(unwrap(dst));
	}

	@Override
	public InputStream getInputStream() throws IOException
	{
		return _base.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException
	{
		return _base.getOutputStream();
	}

	@Override
	public RandomAccessIO getRandomAccessIO(AccessMode accessMode) throws IOException
	{
		return _base.getRandomAccessIO(accessMode);
	}

	/**
	 * Takes off one layer only when the path belongs to a wrapper; with nested wrappers the result
	 * is a path of the next file system down.
	 */
	static Path unwrap(Path p)
	{
		FileSystem fs = p.getFileSystem();
		return fs instanceof FileSystemWrapper ? ((FileSystemWrapper) fs).getWrappedPath(p) : p;
	}

	private final Path _path;
	private final File _base;
}
