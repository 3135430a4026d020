package com.brinetro.eds.fs;

import com.brinetro.eds.fs.util.PathUtil;

import java.io.IOException;

/**
 * A path of a file system. Everything but the four abstract members is derived from the path
 * string, so "" and "/" both name the root.
 */
public abstract class Path
{
	protected Path(FileSystem fs)
	{
		_fs = fs;
	}

	public abstract boolean exists() throws IOException;
	public abstract boolean isFile() throws IOException;
	public abstract boolean isDirectory() throws IOException;
	public abstract String getPathString();

	public FileSystem getFileSystem()
	{
		return _fs;
	}

	public PathUtil getPathUtil()
	{
		// A new PathUtil is made on each call, so every derived member reparses the path string.
		return new PathUtil(getPathString());
	}

	public boolean isEmpty()
	{
		return getPathUtil().isEmpty();
	}

	public boolean isRootDirectory()
	{
		// The root is the empty path.
		return isEmpty();
	}

	public String getFileName()
	{
		return getPathUtil().getFileName();
	}

	public String getFileExtension()
	{
		return getPathUtil().getFileExtension();
	}

	/**
	 * The parent path, null for the root.
	 */
	public Path getBasePath() throws IOException
	{
		PathUtil pu = getPathUtil();
		return pu.isEmpty() ? null : _fs.getPath(pu.getParentPath().toString());
	}

	public Path combine(String part) throws IOException
	{
		return _fs.getPath(getPathUtil().combine(part).toString());
	}

	/**
	 * The part of this path below base, e.g. "/a/b/c" below "/a" is "/b/c".
	 */
	public PathUtil getSubPath(Path base)
	{
		return getPathUtil().getSubPath(base.getPathUtil());
	}

	/**
	 * True when this path is an ancestor of the other one.
	 */
	public boolean isParentDir(Path other)
	{
		return getPathUtil().isParentDir(other.getPathUtil());
	}

	public File getFile() throws IOException
	{
		return _fs.getFile(this);
	}

	public Directory getDirectory() throws IOException
	{
		return _fs.getDirectory(this);
	}

	/**
	 * Creates this directory and its missing parents.
	 */
	public void makeFullPath() throws IOException
	{
		// Recursion stops at the first existing ancestor, then the missing levels are created from
		// the top down.
		if(exists())
			return;
		Path base = getBasePath();
		if(base != null)
			base.makeFullPath();
		getDirectory().create();
	}

	@Override
	public boolean equals(Object o)
	{
		// Paths are equal only within the same FileSystem instance.
		return o instanceof Path && ((Path) o)._fs == _fs && getPathUtil().equals(((Path) o).getPathUtil());
	}

	@Override
	public int hashCode()
	{
		// The hash ignores the file system, which keeps it consistent with equals.
		return getPathUtil().hashCode();
	}

	@Override
	public String toString()
	{
		return getPathString();
	}

	private final FileSystem _fs;
}
