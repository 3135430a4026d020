package com.brinetro.eds.fs;

import java.io.IOException;

public interface FileSystem
{
	Path getRootPath() throws IOException;
	/**
	 * getPath need not check that the path exists.
	 */
	Path getPath(String pathString) throws IOException;
	/**
	 * Returns the directory object for the path; for a path that does not exist yet it may be
	 * returned so that create() makes it.
	 */
	Directory getDirectory(Path path) throws IOException;
	File getFile(Path path) throws IOException;
	void close(boolean force) throws IOException;
}
