package com.brinetro.eds.fs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public interface File
{
	/**
	 * Write opens for writing without truncating the file.
	 */
	enum AccessMode
	{
		Read,
		Write,
		ReadWrite
	}

	Path getPath();
	Date getLastModified() throws IOException;
	long getSize() throws IOException;
	void delete() throws IOException;
	void renameTo(Path dst) throws IOException;
	InputStream getInputStream() throws IOException;
	/**
	 * Truncates the file or creates it.
	 */
	OutputStream getOutputStream() throws IOException;
	/**
	 * Read needs an existing file. In FatFS, Write and ReadWrite also create a missing one.
	 */
	RandomAccessIO getRandomAccessIO(AccessMode accessMode) throws IOException;
}
