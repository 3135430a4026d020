package com.brinetro.eds.fs.std;

import com.brinetro.eds.fs.Path;

public class StdFsPath extends Path
{
	StdFsPath(StdFs fs, String pathString)
	{
		super(fs);
		_pathString = pathString;
	}

	public java.io.File getJavaFile()
	{
		// A new java.io.File on each call, so every check reads the disk as it is at that moment.
		return new java.io.File(_pathString);
	}

	@Override
	public boolean exists()
	{
		return getJavaFile().exists();
	}

	@Override
	public boolean isFile()
	{
		return getJavaFile().isFile();
	}

	@Override
	public boolean isDirectory()
	{
		return getJavaFile().isDirectory();
	}

	@Override
	public String getPathString()
	{
		return _pathString;
	}

	private final String _pathString;
}
