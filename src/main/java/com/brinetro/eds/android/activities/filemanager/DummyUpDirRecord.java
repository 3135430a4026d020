package com.brinetro.eds.android.activities.filemanager;

import com.brinetro.eds.fs.Path;

import java.util.Date;

/**
 * The ".." row: its path is the parent folder; it can't be selected.
 */
public class DummyUpDirRecord implements IFSBrowserRecord
{
	/**
	 * getPath returns this path as given, so opening the row goes to the parent.
	 */
	public DummyUpDirRecord(Path parentPath)
	{
		_parentPath = parentPath;
	}

	@Override
	public String getName()
	{
		return "..";
	}

	@Override
	public Path getPath()
	{
		return _parentPath;
	}

	@Override
	public boolean isFile()
	{
		return false;
	}

	@Override
	public boolean isDirectory()
	{
		return true;
	}

	@Override
	public long getSize()
	{
		return 0;
	}

	@Override
	public Date getModificationDate()
	{
		// With no date, the list row shows no date text.
		return null;
	}

	@Override
	public boolean allowSelect()
	{
		return false;
	}

	@Override
	public String toString()
	{
		return getName();
	}

	private final Path _parentPath;
}
