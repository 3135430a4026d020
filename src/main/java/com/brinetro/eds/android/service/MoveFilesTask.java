package com.brinetro.eds.android.service;

import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.util.ISrcDstCollection;
import com.brinetro.eds.fs.util.Util;
import com.galronix.cybersafe.mobile.R;

import java.io.IOException;

/**
 * Moves the records: within one file system by renaming, otherwise by copying and then deleting
 * each source whose copy succeeded. Folders are expected after their contents; a folder is
 * removed once it is empty.
 */
public class MoveFilesTask extends CopyFilesTask
{
	@Override
	protected int getNotificationMainTextId()
	{
		return R.string.moving_files;
	}

	@Override
	protected boolean copyRecord(ISrcDstCollection.ISrcDst record) throws IOException
	{
		Path srcPath = record.getSrcLocation().getCurrentPath();
		Path dstPath = record.getDstLocation().getCurrentPath();
		// Compares the file system objects by reference.
		boolean sameFs = srcPath.getFileSystem() == dstPath.getFileSystem();
		// Moving onto itself is skipped and reported as not done.
		if(srcPath.equals(dstPath))
			return false;
		_currentStatus.fileName = srcPath.getFileName();
		updateUIOnTime();
		// A file is renamed only when overwriting is allowed or the target is missing. Otherwise,
		// or if rename fails, it falls through to copying.
		if(srcPath.isFile() && (getParam().forceOverwrite() || !dstPath.exists()))
		{
			makeParent(dstPath);
			if(sameFs && rename(srcPath, dstPath))
			{
				_currentStatus.processed.filesCount++;
				return true;
			}
		}
		else if(srcPath.isDirectory() && sameFs && !dstPath.exists())
		{
			makeParent(dstPath);
			if(rename(srcPath, dstPath))
				return true;
		}
		boolean isDir = srcPath.isDirectory();
		if(!super.copyRecord(record))
			return false;
		// The source is deleted only after its copy returned true.
		if(!isDir)
			srcPath.getFile().delete();
		else if(Util.listDir(srcPath.getDirectory()).isEmpty())
			srcPath.getDirectory().delete();
		return true;
	}

	/**
	 * The moved files are where the user put them: no completion notice.
	 */
	@Override
	protected void showCopyCompletedNotification()
	{
	}

	private static void makeParent(Path path) throws IOException
	{
		Path parent = path.getBasePath();
		if(parent != null)
			parent.makeFullPath();
	}

	/**
	 * False when the file system can't rename it (e.g. across devices); the caller copies then.
	 */
	private static boolean rename(Path srcPath, Path dstPath)
	{
		try
		{
			if(srcPath.isDirectory())
				srcPath.getDirectory().renameTo(dstPath);
			else
			{
				// The caller gets here only when overwriting is allowed or the target is missing,
				// so an existing target is removed before the rename.
				if(dstPath.exists())
					dstPath.getFile().delete();
				srcPath.getFile().renameTo(dstPath);
			}
			return true;
		}
		catch(IOException e)
		{
			// Only an IOException reports failure, which makes the caller copy instead.
			return false;
		}
	}
}
