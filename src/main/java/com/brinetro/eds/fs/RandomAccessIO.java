package com.brinetro.eds.fs;

import java.io.Closeable;
import java.io.IOException;

public interface RandomAccessIO extends DataInput, DataOutput, Closeable
{
	void seek(long position) throws IOException;
	long getFilePointer() throws IOException;
	long length() throws IOException;
	/**
	 * setLength may refuse; the encrypted volume accepts only its size.
	 */
	void setLength(long newLength) throws IOException;
}
