package com.brinetro.eds.fs;

import java.io.IOException;

/**
 * flush pushes written bytes on to the storage underneath this object.
 */
public interface DataOutput
{
	void write(int b) throws IOException;
	void write(byte[] b, int off, int len) throws IOException;
	void flush() throws IOException;
}
