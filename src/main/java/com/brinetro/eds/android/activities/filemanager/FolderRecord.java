package com.brinetro.eds.android.activities.filemanager;

import com.brinetro.eds.fs.Path;

import java.io.IOException;

public class FolderRecord extends FsBrowserRecord
{
	/**
	 * Folders have no size; the date is the folder's own last modification time.
	 */
	public FolderRecord(Path path) throws IOException
	{
		super(path, 0, path.getDirectory().getLastModified());
	}

	@Override
	public boolean isDirectory()
	{
		return true;
	}
}
