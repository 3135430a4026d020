package com.brinetro.eds.fs.util;

/**
 * Progress of a file operation: the totals, what is done so far and the file being processed.
 */
public class FilesOperationStatus
{
	public FilesCountAndSize total = new FilesCountAndSize();
	public FilesCountAndSize processed = new FilesCountAndSize();
	/**
	 * Null until set.
	 */
	public String fileName;
}
