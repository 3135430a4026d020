package com.brinetro.eds.android.activities.filemanager;

import com.brinetro.eds.fs.Path;

import java.util.Date;

/**
 * A file or folder of the browsed location, with the size and date read when it was listed.
 */
public abstract class FsBrowserRecord implements IFSBrowserRecord
{
	@Override
	public String getName()
	{
		return _path.getFileName();
	}

	@Override
	public Path getPath()
	{
		return _path;
	}

	@Override
	public boolean isFile()
	{
		return !isDirectory();
	}

	@Override
	public long getSize()
	{
		return _size;
	}

	@Override
	public Date getModificationDate()
	{
		return _date;
	}

	@Override
	public boolean allowSelect()
	{
		return true;
	}

	@Override
	public String toString()
	{
		return getName();
	}

	/**
	 * Size and date are fixed when the folder is listed; changes on disk show only after the
	 * folder is read again.
	 */
	protected FsBrowserRecord(Path path, long size, Date date)
	{
		_path = path;
		_size = size;
		_date = date;
	}

	protected final Path _path;
	private final long _size;
	private final Date _date;
}
