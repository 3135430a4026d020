package com.brinetro.eds.fs.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A path split into its components. toString() gives "/a/b" ("/" for the empty path).
 */
public class PathUtil
{
	public PathUtil(String path)
	{
		_components = new ArrayList<String>();
		// A null path gives the empty path. Empty components and "." are dropped, so "a//./b/"
		// becomes [a, b]; ".." is kept here and is applied only in combine.
		if(path != null)
			for(String s : path.split("/"))
				if(s.length() > 0 && !s.equals("."))
					_components.add(s);
	}

	private PathUtil(List<String> components)
	{
		// The list is copied, so two paths never share one.
		_components = new ArrayList<String>(components);
	}

	public boolean isEmpty()
	{
		return _components.isEmpty();
	}

	public String getFileName()
	{
		return isEmpty() ? "" : _components.get(_components.size() - 1);
	}

	public String getFileExtension()
	{
		String fn = getFileName();
		int i = fn.lastIndexOf('.');
		// i > 0, so a name that starts with a dot, such as ".hidden", has no extension; "a.tar.gz"
		// gives "gz".
		return i > 0 ? fn.substring(i + 1) : "";
	}

	public String getFileNameWithoutExtension()
	{
		String fn = getFileName();
		int i = fn.lastIndexOf('.');
		return i > 0 ? fn.substring(0, i) : fn;
	}

	public PathUtil getParentPath()
	{
		// The parent of the empty path is the path itself.
		return isEmpty() ? this : new PathUtil(_components.subList(0, _components.size() - 1));
	}

	public PathUtil combine(String part) throws IOException
	{
		return combine(new PathUtil(part));
	}

	public PathUtil combine(PathUtil other)
	{
		PathUtil res = new PathUtil(_components);
		for(String s : other._components)
			if(s.equals(".."))
			{
				// A ".." at the root is dropped, so "/a" combined with "../../b" gives "/b".
				if(!res._components.isEmpty())
					res._components.remove(res._components.size() - 1);
			}
			else
				res._components.add(s);
		return res;
	}

	public boolean isParentDir(PathUtil other)
	{
		// The test is strict: a path is not its own parent.
		return other._components.size() > _components.size()
				&& other._components.subList(0, _components.size()).equals(_components);
	}

	public PathUtil getSubPath(PathUtil base)
	{
		// "/a/b/c" under "/a" gives "/b/c". A path that isn't under base gives the empty path,
		// which prints as "/".
		return base.isParentDir(this) ? new PathUtil(_components.subList(base._components.size(), _components.size())) : new PathUtil(Arrays.<String>asList());
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof PathUtil && ((PathUtil) o)._components.equals(_components);
	}

	@Override
	public int hashCode()
	{
		return _components.hashCode();
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for(String s : _components)
			sb.append('/').append(s);
		return sb.length() == 0 ? "/" : sb.toString();
	}

	private final ArrayList<String> _components;
}
