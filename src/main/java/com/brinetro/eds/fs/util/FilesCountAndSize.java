package com.brinetro.eds.fs.util;

import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.fs.Path;

import java.io.IOException;

public class FilesCountAndSize
{
	/**
	 * Counts the source files of the records and adds up their sizes; folders are counted too when
	 * countDirs is set. Null records count as none; an item that can't be read is logged and
	 * skipped.
	 */
	public static FilesCountAndSize getFilesCountAndSize(boolean countDirs, ISrcDstCollection records)
	{
		FilesCountAndSize res = new FilesCountAndSize();
		if(records != null)
			for(ISrcDstCollection.ISrcDst sd : records)
				try
				{
					Path p = sd.getSrcLocation().getCurrentPath();
					// A path that is neither a file nor a folder, such as a missing one, counts as
					// nothing.
					if(p.isFile())
					{
						res.filesCount++;
						res.totalSize += p.getFile().getSize();
					}
					else if(countDirs && p.isDirectory())
						res.filesCount++;
				}
				catch(IOException e)
				{
					// A single failing item doesn't stop the count, so the totals can come out
					// low.
					Logger.log(e);
				}
		return res;
	}

	public int filesCount;
	public long totalSize;
}
