package com.brinetro.eds.android.activities.filemanager;

import com.brinetro.eds.fs.Path;

import java.util.Date;

/**
 * A row of the file browser: a file, a folder or the ".." entry.
 */
public interface IFSBrowserRecord
{
	String getName();
	Path getPath();
	boolean isFile();
	boolean isDirectory();
	/**
	 * Bytes. FolderRecord reports 0, so a size sort orders folders by name.
	 */
	long getSize();
	/**
	 * Null when unknown.
	 */
	Date getModificationDate();
	/**
	 * False for rows that can't be checked or acted on, such as "..".
	 */
	boolean allowSelect();
}
