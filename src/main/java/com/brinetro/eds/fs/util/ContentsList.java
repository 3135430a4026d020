package com.brinetro.eds.fs.util;

import com.brinetro.eds.fs.Directory;
import com.brinetro.eds.fs.Path;

import java.util.ArrayList;

/**
 * Directory contents read into a list; closing it has nothing to release.
 */
public class ContentsList extends ArrayList<Path> implements Directory.Contents
{
	/**
	 * Nothing is released, so the list stays readable after close().
	 */
	@Override
	public void close()
	{
	}
}
