package com.brinetro.eds.fs;

import java.io.IOException;

/**
 * read gives -1 at the end and may return fewer bytes.
 */
public interface DataInput
{
	int read() throws IOException;
	int read(byte[] b, int off, int len) throws IOException;
}
