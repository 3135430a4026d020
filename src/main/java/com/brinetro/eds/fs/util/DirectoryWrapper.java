package com.brinetro.eds.fs.util;

import com.brinetro.eds.fs.Directory;
import com.brinetro.eds.fs.FileSystem;
import com.brinetro.eds.fs.Path;

import java.io.IOException;
import java.util.Date;

/**
 * Forwards everything to the base directory but reports the path it was created with.
 */
public class DirectoryWrapper implements Directory
{
	public DirectoryWrapper(Path path, Directory base)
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
	public void delete() throws IOException
	{
		_base.delete();
	}

	@Override
	public void renameTo(Path dst) throws IOException
	{
		// The base directory gets the destination as a path of its own file system.
		_base.renameTo(FileWrapper.unwrap(dst));
	}

	@Override
	public void create() throws IOException
	{
		_base.create();
	}

	/**
	 * The entries come back as paths of the wrapper that owns this directory's path.
	 */
	@Override
	public Contents list() throws IOException
	{
		ContentsList res = new ContentsList();
		FileSystem fs = _path.getFileSystem();
		for(Path p : Util.listDir(_base))
			res.add(fs instanceof FileSystemWrapper ? ((FileSystemWrapper) fs).wrapPath(p) : p);
		return res;
	}

	@Override
	public long getTotalSpace() throws IOException
	{
		return _base.getTotalSpace();
	}

	@Override
	public long getFreeSpace() throws IOException
	{
		return _base.getFreeSpace();
	}

	private final Path _path;
	private final Directory _base;
}
