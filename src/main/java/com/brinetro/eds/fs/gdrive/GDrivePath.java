package com.brinetro.eds.fs.gdrive;

import com.brinetro.eds.fs.Path;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A path of a GDriveFS: titles from the account's root, e.g. "/a/b". Its Drive resource is kept
 * by the file system, so every path object with the same string sees the same metadata.
 */
public class GDrivePath extends Path
{
	GDrivePath(GDriveFS fs, String pathString)
	{
		super(fs);
		_pathString = pathString;
	}

	@Override
	public GDriveFS getFileSystem()
	{
		return (GDriveFS) super.getFileSystem();
	}

	public Drive getAPI()
	{
		return getFileSystem().getAPI();
	}

	/**
	 * The Drive resource at this path, looked up when not cached; null when nothing is there.
	 */
	public File getMeta() throws IOException
	{
		// Served from the file system's cache when it is there. A missing path asks the server on
		// every call.
		return getFileSystem().getMeta(_pathString);
	}

	/**
	 * Replaces the cached resource; null (or a trashed one) forgets this path and those below it.
	 */
	public void setMeta(File meta)
	{
		getFileSystem().setMeta(_pathString, meta);
	}

	public String getDriveId() throws IOException
	{
		// Throws for a missing path, and for the shared folder, which has no id.
		File meta = getMeta();
		if(meta == null || meta.getId() == null)
			throw new FileNotFoundException(_pathString);
		return meta.getId();
	}

	@Override
	public boolean exists() throws IOException
	{
		return getMeta() != null;
	}

	@Override
	public boolean isFile() throws IOException
	{
		File meta = getMeta();
		// Anything that is not a folder counts as a file.
		return meta != null && !GDriveFS.isFolder(meta);
	}

	@Override
	public boolean isDirectory() throws IOException
	{
		File meta = getMeta();
		return meta != null && GDriveFS.isFolder(meta);
	}

	@Override
	public String getPathString()
	{
		return _pathString;
	}

	private final String _pathString;
}
