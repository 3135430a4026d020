package com.brinetro.eds.fs;

import java.io.Closeable;
import java.io.IOException;
import java.util.Date;

public interface Directory
{
	interface Contents extends Iterable<Path>, Closeable
	{
	}

	Path getPath();
	Date getLastModified() throws IOException;
	void delete() throws IOException;
	void renameTo(Path dst) throws IOException;
	/**
	 * Creates the directory at getPath(); its parent must exist.
	 */
	void create() throws IOException;
	/**
	 * The entries are full paths, not names. Close the Contents when done.
	 */
	Contents list() throws IOException;
	long getTotalSpace() throws IOException;
	long getFreeSpace() throws IOException;
}
