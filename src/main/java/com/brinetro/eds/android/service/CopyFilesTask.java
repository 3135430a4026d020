package com.brinetro.eds.android.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.brinetro.eds.android.activities.filemanager.FileManagerActivity;
import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.android.helpers.locations.ContainerBasedLocationSpec;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.errors.NoFreeSpaceLeftException;
import com.brinetro.eds.fs.util.ISrcDstCollection;
import com.brinetro.eds.locations.Location;
import com.galronix.cybersafe.mobile.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.concurrent.CancellationException;

/**
 * Copies each record's source to its destination: folders are created, files copied. An existing
 * destination file is kept unless the task forces overwriting.
 */
public class CopyFilesTask extends FileOperationTaskBase
{
	public static class CopyFilesTaskParam extends FileOperationParam
	{
		public CopyFilesTaskParam(Intent intent)
		{
			super(intent);
			// Without the extra, existing destination files are kept.
			_forceOverwrite = intent.getBooleanExtra(FileOpsService.ARG_FORCE_OVERWRITE, false);
		}

		public boolean forceOverwrite()
		{
			return _forceOverwrite;
		}

		private final boolean _forceOverwrite;
	}

	/**
	 * Shows "files have been copied" under notificationId. A tap opens the destination folder in
	 * the file manager; the share action opens it to share the copies with users, the delete
	 * action wipes the sources.
	 */
	public static void showCopyCompletedNotification(Context context, int notificationId, ISrcDstCollection srcFiles, boolean showShareAction, boolean showDeleteAction)
	{
		NotificationCompat.Builder nb = new NotificationCompat.Builder(context)
				.setSmallIcon(getNotificationIcon())
				.setOngoing(false)
				.setAutoCancel(true)
				.setContentTitle(context.getString(R.string.files_have_been_copied))
				.setTicker(context.getString(R.string.files_have_been_copied));
		// The first record's destination picks the folder to show; without one, the notification
		// has no tap or share action.
		Location target = getFirstTarget(srcFiles);
		if(target != null)
		{
			Intent i = getFileManagerIntent(context, getFolder(target));
			// Each PendingIntent gets a new request code. With flag 0, a reused code could bring
			// back an older notification's intent with its old extras.
			nb.setContentIntent(PendingIntent.getActivity(context, FileOpsService.getNewNotificationId(), i, 0));
			if(showShareAction)
			{
				// A new intent, so the tap intent does not get the share action and extras.
				i = getFileManagerIntent(context, getFolder(target));
				i.setAction(ACTION_SHARE_FILES);
				i.putExtra(FileOpsService.ARG_RECORDS, srcFiles);
				i.putExtra(FileOpsService.ARG_NOTIFICATION_ID, notificationId);
				i.putExtra(ARG_SHOW_DELETE_ACTION, showDeleteAction);
				nb.addAction(android.R.drawable.ic_menu_share, context.getString(R.string.share),
						PendingIntent.getActivity(context, FileOpsService.getNewNotificationId(), i, 0));
			}
		}
		if(showDeleteAction)
		{
			Intent i = new Intent(context, FileOpsService.class);
			// Wiping goes straight to FileOpsService without opening an activity.
			i.setAction(FileOpsService.ACTION_WIPE);
			i.putExtra(FileOpsService.ARG_RECORDS, srcFiles);
			i.putExtra(FileOpsService.ARG_NOTIFICATION_ID, notificationId);
			nb.addAction(android.R.drawable.ic_delete, context.getString(R.string.delete_source_files),
					PendingIntent.getService(context, FileOpsService.getNewNotificationId(), i, 0));
		}
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(notificationId, nb.build());
	}

	public static final String ACTION_SHARE_FILES = "com.brinetro.eds.android.SHARE_FILES";
	public static final String ARG_SHOW_DELETE_ACTION = "show_delete_action";

	@Override
	protected CopyFilesTaskParam initParam(Intent intent) throws Exception
	{
		return new CopyFilesTaskParam(intent);
	}

	@Override
	protected CopyFilesTaskParam getParam()
	{
		return (CopyFilesTaskParam) super.getParam();
	}

	@Override
	protected int getNotificationMainTextId()
	{
		return R.string.copying_files;
	}

	@Override
	protected void processRecord(ISrcDstCollection.ISrcDst record) throws Exception
	{
		try
		{
			copyRecord(record);
		}
		catch(NoFreeSpaceLeftException e)
		{
			// The file system's exception is swapped for the app's own version, which is built
			// with the context.
			throw new com.brinetro.eds.android.errors.NoFreeSpaceLeftException(_context);
		}
	}

	/**
	 * Makes the destination folder or copies the file; true when the destination now holds the
	 * source. The same path, or an existing file without forceOverwrite, is left alone.
	 */
	protected boolean copyRecord(ISrcDstCollection.ISrcDst record) throws IOException
	{
		Path srcPath = record.getSrcLocation().getCurrentPath();
		Path dstPath = record.getDstLocation().getCurrentPath();
		_currentStatus.fileName = srcPath.getFileName();
		updateUIOnTime();
		if(srcPath.isDirectory())
		{
			// A folder record only creates the folder, with its parents; nothing inside it is
			// copied here.
			dstPath.makeFullPath();
			return true;
		}
		// A source that is neither folder nor file is skipped and not counted.
		if(!srcPath.isFile())
			return false;
		boolean copied = false;
		// A file is never copied onto its own path.
		if(!srcPath.equals(dstPath) && (getParam().forceOverwrite() || !dstPath.exists()))
		{
			copyFile(srcPath, dstPath);
			// A cancelled copy has already been removed by copyFile, so it does not count as
			// copied.
			copied = !isCancelled();
		}
		// Skipped files are counted too, so the file count covers every file record.
		_currentStatus.processed.filesCount++;
		return copied;
	}

	/**
	 * Copies the content; a copy that fails or is cancelled midway is removed.
	 */
	protected void copyFile(Path srcPath, Path dstPath) throws IOException
	{
		InputStream in = srcPath.getFile().getInputStream();
		try
		{
			OutputStream out = dstPath.getFile().getOutputStream();
			boolean done = false;
			try
			{
				byte[] buf = new byte[BUFFER_SIZE];
				// Cancellation is checked before each read, so it takes effect within one 64 KiB
				// buffer.
				for(int n; !isCancelled() && (n = in.read(buf)) >= 0; )
				{
					out.write(buf, 0, n);
					incProcessedSize(n);
				}
				// Closed here so that a failing close leaves done false and the copy is removed.
				out.close();
				done = !isCancelled();
			}
			finally
			{
				// A failed or cancelled copy is closed and deleted, and any error still
				// propagates.
				if(!done)
					removePartialCopy(out, dstPath);
			}
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Shown after a good copy. Sharing is offered when the target is a container synced with a
	 * cloud folder, wiping the sources when plain files were copied into an encrypted place.
	 */
	protected void showCopyCompletedNotification()
	{
		Location target = getFirstTarget(getParam().getRecords());
		// Sharing is offered only when the target is a container with sync turned on.
		boolean isSynced = target instanceof ContainerBasedLocationSpec && ((ContainerBasedLocationSpec) target).isSyncEnabled();
		showCopyCompletedNotification(_context, getNotificationId(), getParam().getRecords(), isSynced, isEncryptingCopy(getParam().getRecords()));
	}

	@Override
	public void onCompleted(Result result)
	{
		super.onCompleted(result);
		try
		{
			// Rethrows the task's error, so the notification is shown only after a successful
			// copy.
			result.getResult();
			showCopyCompletedNotification();
		}
		catch(CancellationException ignored)
		{
		}
		catch(Throwable e)
		{
			reportError(e);
		}
	}

	private static Location getFolder(Location loc)
	{
		Location res = loc.copy();
		try
		{
			// The folder that holds the target; a target without a base path is shown as it is.
			Path parent = res.getCurrentPath().getBasePath();
			if(parent != null)
				res.setCurrentPath(parent);
		}
		catch(IOException e)
		{
			Logger.log(e);
		}
		return res;
	}

	/**
	 * The file manager showing the location.
	 */
	private static Intent getFileManagerIntent(Context context, Location loc)
	{
		Intent i = new Intent(context, FileManagerActivity.class);
		i.setData(loc.getLocationUri());
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return i;
	}

	private static boolean isEncryptingCopy(ISrcDstCollection records)
	{
		Iterator<ISrcDstCollection.ISrcDst> it = records == null ? null : records.iterator();
		if(it == null || !it.hasNext())
			return false;
		try
		{
			ISrcDstCollection.ISrcDst sd = it.next();
			Location src = sd.getSrcLocation(), dst = sd.getDstLocation();
			// Only the first record decides: a writable, unencrypted source copied into an
			// encrypted destination.
			return !src.isReadOnly() && !src.isEncrypted() && dst.isEncrypted();
		}
		catch(IOException e)
		{
			Logger.log(e);
			return false;
		}
	}

	private static void removePartialCopy(OutputStream out, Path dstPath)
	{
		try
		{
			out.close();
		}
		catch(IOException ignored)
		{
			// the copy is deleted anyway
		}
		try
		{
			// Only an existing file is deleted; a destination that was never created is left
			// alone.
			if(dstPath.isFile())
				dstPath.getFile().delete();
		}
		catch(IOException e)
		{
			Logger.log(e);
		}
	}

	private static final int BUFFER_SIZE = 64 * 1024;
}
