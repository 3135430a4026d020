package com.brinetro.eds.android.service;

import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.brinetro.eds.android.helpers.TempFilesMonitor;
import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.RandomAccessIO;
import com.brinetro.eds.fs.util.FilesCountAndSize;
import com.brinetro.eds.fs.util.FilesOperationStatus;
import com.brinetro.eds.fs.util.ISrcDstCollection;
import com.galronix.cybersafe.mobile.R;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * Deletes the source of every record; with wipe set, each file is first overwritten with random
 * data. Folders are removed after all files, deepest first, so the records may list them in
 * either order. Started from a cloud share notification (CloudShareFilesTask
 * ARG_UPDATE_CLOUD_SHARE_NOTIFICATION), it puts that notification back without its delete action.
 */
public class WipeFilesTask extends FileOperationTaskBase
{
	/**
	 * Deletes (wipe: overwrites first) the records' sources while holding syncObject (may be
	 * null). task, when given, reports progress and can stop the work.
	 */
	public static void wipeFilesRnd(WipeFilesTask task, Object syncObject, boolean wipe, ISrcDstCollection records) throws IOException
	{
		// With no sync object, it locks the records collection instead.
		synchronized(syncObject != null ? syncObject : records)
		{
			ArrayList<Path> dirs = new ArrayList<Path>();
			for(ISrcDstCollection.ISrcDst sd : records)
			{
				// On cancel, files already deleted stay deleted and the rest are left untouched.
				if(task != null && task.isCancelled())
					return;
				Path path = sd.getSrcLocation().getCurrentPath();
				// Folders are deferred until all files are gone.
				if(path.isDirectory())
					dirs.add(path);
				else if(path.isFile())
				{
					if(task != null)
					{
						task._currentStatus.fileName = path.getFileName();
						task.updateUIOnTime();
					}
					// A cancel during the overwrite leaves that file partly overwritten and not
					// deleted.
					if(wipe && !overwrite(task, path))
						return;
					path.getFile().delete();
					if(task != null)
						task._currentStatus.processed.filesCount++;
				}
			}
			// Longer paths sort first, so /a/b/c goes before /a/b and children are removed before
			// their parents.
			Collections.sort(dirs, new Comparator<Path>()
			{
				@Override
				public int compare(Path a, Path b)
				{
					return b.getPathString().length() - a.getPathString().length();
				}
			});
			for(Path dir : dirs)
			{
				if(task != null && task.isCancelled())
					return;
				if(dir.exists())
					dir.getDirectory().delete();
				// Folders count toward filesCount as well.
				if(task != null)
					task._currentStatus.processed.filesCount++;
			}
		}
	}

	public WipeFilesTask(boolean wipe)
	{
		_wipe = wipe;
	}

	@Override
	protected FileOperationParam initParam(Intent intent) throws Exception
	{
		// Only a delete started from a share notification remembers the users, to restore that
		// notification.
		if(intent.getBooleanExtra(CloudShareFilesTask.ARG_UPDATE_CLOUD_SHARE_NOTIFICATION, false))
			_sharedWith = intent.getStringArrayListExtra("com.galronix.cybersafe.mobile.SELECTED_USERS");
		return super.initParam(intent);
	}

	@Override
	protected FilesOperationStatus initStatus(ISrcDstCollection records)
	{
		FilesOperationStatus status = new FilesOperationStatus();
		status.total = FilesCountAndSize.getFilesCountAndSize(true, records);
		return status;
	}

	@Override
	protected void processSrcDstCollection(ISrcDstCollection records) throws Exception
	{
		wipeFilesRnd(this, TempFilesMonitor.getMonitor(_context).getSyncObject(), _wipe, records);
	}

	@Override
	protected int getNotificationMainTextId()
	{
		return _wipe ? R.string.wiping_files : R.string.deleting_files;
	}

	protected void showDeleteCompletedNotification()
	{
		if(_sharedWith != null)
		{
			CloudShareFilesTask.showSharingCompletedNotification(_context, getNotificationId(), getParam().getRecords(), _sharedWith, false);
			return;
		}
		NotificationCompat.Builder nb = new NotificationCompat.Builder(_context)
				.setSmallIcon(getNotificationIcon())
				.setOngoing(false)
				.setAutoCancel(true)
				.setContentTitle(_context.getString(R.string.files_have_been_deleted));
		getNotificationManager().notify(getNotificationId(), nb.build());
	}

	@Override
	public void onCompleted(Result result)
	{
		// super removes the progress notification first; the completion notification then reuses
		// the same id.
		super.onCompleted(result);
		try
		{
			result.getResult();
			// The completion notification is shown only on success. A cancel shows nothing, and
			// errors are reported.
			showDeleteCompletedNotification();
		}
		catch(CancellationException ignored)
		{
		}
		catch(Throwable e)
		{
			reportError(e);
		}
	}

	/**
	 * Writes random bytes over the whole file in place; false when the task was cancelled.
	 */
	private static boolean overwrite(WipeFilesTask task, Path path) throws IOException
	{
		File file = path.getFile();
		long size = file.getSize();
		// The buffer is at most 64 KB and no larger than the file. A 100 KB file is written as 64
		// KB then 36 KB. An empty file gets a zero-length buffer and no writes.
		byte[] buf = new byte[(int) Math.min(size, BUFFER_SIZE)];
		RandomAccessIO io = file.getRandomAccessIO(File.AccessMode.Write);
		try
		{
			io.seek(0);
			for(long done = 0; done < size; )
			{
				if(task != null && task.isCancelled())
					return false;
				int n = (int) Math.min(buf.length, size - done);
				// New random bytes are generated for every chunk.
				_random.nextBytes(buf);
				io.write(buf, 0, n);
				done += n;
				if(task != null)
					task.incProcessedSize(n);
			}
			io.flush();
		}
		finally
		{
			// Closed on every exit, including cancel and errors.
			io.close();
		}
		return true;
	}

	private static final int BUFFER_SIZE = 64 * 1024;
	private static final SecureRandom _random = new SecureRandom();
	private final boolean _wipe;
	private List<String> _sharedWith;
}
