package com.brinetro.eds.android.helpers.locations;

import android.content.Context;
import android.net.Uri;

import com.brinetro.eds.android.helpers.ContentResolverFs;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.locations.Location;

/**
 * Items shared in by other apps (ContentResolverFs). Its URI is eds-content:<path>.
 */
public class ContentResolverLocation implements Location
{
	public static final String URI_SCHEME = "eds-content";

	public ContentResolverLocation(Context context)
	{
		_context = context;
		_currentPathString = "/";
	}

	public ContentResolverLocation(Context context, Uri uri)
	{
		_context = context;
		_currentPathString = uri.getPath();
	}

	@Override
	public Location copy()
	{
		try
		{
			return (Location) clone();
		}
		catch(CloneNotSupportedException e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	public String getId()
	{
		return URI_SCHEME;
	}

	@Override
	public Path getCurrentPath()
	{
		return getFS().getPath(_currentPathString);
	}

	@Override
	public void setCurrentPath(Path currentPath)
	{
		_currentPathString = currentPath.getPathString();
	}

	@Override
	public synchronized ContentResolverFs getFS()
	{
		if(_fs == null)
			_fs = new ContentResolverFs(_context.getContentResolver());
		return _fs;
	}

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
		return new Uri.Builder().scheme(URI_SCHEME).path(_currentPathString).build();
	}

	@Override
	public boolean isReadOnly()
	{
		return true;
	}

	@Override
	public boolean isEncrypted()
	{
		return false;
	}

	@Override
	public String getTitle()
	{
		return getCurrentPath().getFileName();
	}

	private final Context _context;
	private String _currentPathString;
	private ContentResolverFs _fs;
}
