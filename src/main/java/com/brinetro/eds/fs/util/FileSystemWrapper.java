package com.brinetro.eds.fs.util;

import com.brinetro.eds.fs.Directory;
import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.FileSystem;
import com.brinetro.eds.fs.Path;

import java.io.IOException;

/**
 * A file system over another one. Its paths belong to the wrapper, so their files and folders are
 * opened through it; getWrappedPath gives the base path behind one of them.
 */
public class FileSystemWrapper implements FileSystem
{
	public FileSystemWrapper(FileSystem base)
	{
		_base = base;
	}

	public FileSystem getBase()
	{
		return _base;
	}

	/**
	 * The base file system's path behind a path of this wrapper; any other path is returned as it is.
	 */
	public Path getWrappedPath(Path path)
	{
		// Both the type and the owner are checked, so with nested wrappers each one unwraps only
		// its own paths.
		return path instanceof WrappedPath && path.getFileSystem() == this ? ((WrappedPath) path)._base : path;
	}

	public Path wrapPath(Path basePath)
	{
		// Null stays null.
		return basePath == null ? null : new WrappedPath(basePath);
	}

	@Override
	public Path getRootPath() throws IOException
	{
		return wrapPath(_base.getRootPath());
	}

	@Override
	public Path getPath(String pathString) throws IOException
	{
		return wrapPath(_base.getPath(pathString));
	}

	@Override
	public Directory getDirectory(Path path) throws IOException
	{
		// The result reports the path that was passed in, not the base path.
		return new DirectoryWrapper(path, _base.getDirectory(getWrappedPath(path)));
	}

	@Override
	public File getFile(Path path) throws IOException
	{
		return new FileWrapper(path, _base.getFile(getWrappedPath(path)));
	}

	@Override
	public void close(boolean force) throws IOException
	{
		// The wrapper holds nothing of its own, so closing it closes the base.
		_base.close(force);
	}

	private class WrappedPath extends Path
	{
		WrappedPath(Path base)
		{
			super(FileSystemWrapper.this);
			_base = base;
		}

		@Override
		public boolean exists() throws IOException
		{
			return _base.exists();
		}

		@Override
		public boolean isFile() throws IOException
		{
			return _base.isFile();
		}

		@Override
		public boolean isDirectory() throws IOException
		{
			return _base.isDirectory();
		}

		@Override
		public String getPathString()
		{
			// The same string as the base path, so wrapped and base paths print alike.
			return _base.getPathString();
		}

		private final Path _base;
	}

	private final FileSystem _base;
}
