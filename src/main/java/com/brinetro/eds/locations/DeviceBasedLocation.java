package com.brinetro.eds.locations;

import android.net.Uri;

import com.brinetro.eds.fs.FileSystem;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.std.StdFs;

/**
 * A place in the device's own file system. Its URI is file://<path>.
 */
public class DeviceBasedLocation implements Location
{
	public static final String URI_SCHEME = "file";

	public DeviceBasedLocation(String localPath)
	{
		this(localPath, null);
	}

	/**
	 * title is shown instead of the path; null shows the path.
	 */
	public DeviceBasedLocation(String localPath, String title)
	{
		// Keeps the string form the standard file system gives for the path.
		_currentPathString = StdFs.getStdFs().getPath(localPath).getPathString();
		_title = title;
	}

	@Override
	public Location copy()
	{
		try
		{
			// Shallow clone. Both fields are strings, so the copy's setCurrentPath never affects
			// the original.
			return (Location) clone();
		}
		catch(CloneNotSupportedException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * All device locations are one file system, so they share one id.
	 */
	@Override
	public String getId()
	{
		return URI_SCHEME;
	}

	@Override
	public Path getCurrentPath()
	{
		return StdFs.getStdFs().getPath(_currentPathString);
	}

	@Override
	public void setCurrentPath(Path currentPath)
	{
		_currentPathString = currentPath.getPathString();
	}

	@Override
	public FileSystem getFS()
	{
		return StdFs.getStdFs();
	}

	/**
	 * The device file system is shared by all device locations and has no state to close or share.
	 */
	@Override
	public void closeFileSystem(boolean removeFromCache)
	{
	}

	@Override
	public void copySharedDataFrom(Location loc)
	{
	}

	@Override
	public Uri getLocationUri()
	{
		return Uri.fromFile(new java.io.File(_currentPathString));
	}

	@Override
	public boolean isReadOnly()
	{
		return false;
	}

	@Override
	public boolean isEncrypted()
	{
		return false;
	}

	@Override
	public String getTitle()
	{
		return _title != null ? _title : _currentPathString;
	}

	@Override
	public String toString()
	{
		return _currentPathString;
	}

	private String _currentPathString;
	private final String _title;
}
