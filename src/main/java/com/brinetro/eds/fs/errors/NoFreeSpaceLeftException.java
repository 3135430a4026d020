package com.brinetro.eds.fs.errors;

import java.io.IOException;

/**
 * FatFS turns fat32-lib's "FAT Full" error into this exception.
 */
public class NoFreeSpaceLeftException extends IOException
{
	public NoFreeSpaceLeftException()
	{
		super("No free space left");
	}
}
