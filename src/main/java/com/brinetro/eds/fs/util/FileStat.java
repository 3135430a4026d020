package com.brinetro.eds.fs.util;

/**
 * Read by the native FUSE side by field name: keep the names and types.
 */
public class FileStat
{
	public String fileName;
	public long size;
	public long modTime;
	public boolean isDir;
}
