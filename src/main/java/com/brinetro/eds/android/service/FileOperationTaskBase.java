package com.brinetro.eds.android.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.fs.util.FilesCountAndSize;
import com.brinetro.eds.fs.util.FilesOperationStatus;
import com.brinetro.eds.fs.util.ISrcDstCollection;
import com.brinetro.eds.locations.Location;
import com.galronix.cybersafe.mobile.R;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.CancellationException;

/**
 * A task over the records of its intent: processes them one by one, shows its progress in a
 * notification (id FileOpsService.ARG_NOTIFICATION_ID of the intent, whose Cancel action cancels
 * it) and removes that notification when it completes.
 */
public abstract class FileOperationTaskBase implements Task
{
	/**
	 * The task's arguments. The records are loaded from the intent on the first getRecords() call,
	 * so a subclass's constructor has set its own fields (e.g. a context) by then.
	 */
	public static class FileOperationParam
	{
		public FileOperationParam(Intent intent)
		{
			_intent = intent;
		}

		public synchronized ISrcDstCollection getRecords()
		{
			// The flag, not a null check, marks the load as done, so a null result is cached too.
			// Synchronization keeps loadRecords to one run even if two threads ask at once.
			if(!_isLoaded)
			{
				_records = loadRecords(_intent);
				_isLoaded = true;
			}
			return _records;
		}

		protected ISrcDstCollection loadRecords(Intent intent)
		{
			return intent.getParcelableExtra(FileOpsService.ARG_RECORDS);
		}

		private final Intent _intent;
		private ISrcDstCollection _records;
		private boolean _isLoaded;
	}

	/**
	 * The destination location of the first record; null when there is none or it can't be read.
	 */
	public static Location getFirstTarget(ISrcDstCollection records)
	{
		if(records == null)
			return null;
		Iterator<ISrcDstCollection.ISrcDst> it = records.iterator();
		try
		{
			return it.hasNext() ? it.next().getDstLocation() : null;
		}
		catch(IOException e)
		{
			Logger.log(e);
			return null;
		}
	}

	static int getNotificationIcon()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.notification_icon : R.drawable.icon;
	}

	@Override
	public Object doWork(Context context, Intent intent) throws Throwable
	{
		_context = context;
		// A positive id from the intent is kept, so the cancel intent and the notification use the
		// same id. Zero or a negative value means unset and gets a fresh id.
		_notificationId = intent.getIntExtra(FileOpsService.ARG_NOTIFICATION_ID, 0);
		if(_notificationId <= 0)
			_notificationId = FileOpsService.getNewNotificationId();
		_param = initParam(intent);
		ISrcDstCollection records = _param.getRecords();
		_currentStatus = initStatus(records);
		// The notification, with its Cancel action, is shown before any work, even when there are
		// no records.
		updateUI();
		if(records != null)
			processSrcDstCollection(records);
		// A cancelled run ends with CancellationException rather than a normal return, so
		// onCompleted can tell it apart from success.
		if(isCancelled())
			throw new CancellationException();
		return null;
	}

	/**
	 * Removes the progress notification and tells the shown folders to be read again. Subclasses
	 * report the outcome.
	 */
	@Override
	public void onCompleted(Result result)
	{
		// _context is set only once doWork has started. Without it there is no notification to
		// remove.
		if(_context != null)
		{
			getNotificationManager().cancel(_notificationId);
			_context.sendBroadcast(new Intent(FileOpsService.BROADCAST_FILE_OPERATION_COMPLETED));
		}
	}

	@Override
	public void cancel()
	{
		_isCancelled = true;
	}

	protected FileOperationParam initParam(Intent intent) throws Exception
	{
		return new FileOperationParam(intent);
	}

	protected FileOperationParam getParam()
	{
		return _param;
	}

	/**
	 * Totals: the source files' count and size.
	 */
	protected FilesOperationStatus initStatus(ISrcDstCollection records)
	{
		FilesOperationStatus status = new FilesOperationStatus();
		status.total = FilesCountAndSize.getFilesCountAndSize(false, records);
		return status;
	}

	/**
	 * Processes the records in order until the task is cancelled.
	 */
	protected void processSrcDstCollection(ISrcDstCollection records) throws Exception
	{
		for(ISrcDstCollection.ISrcDst record : records)
		{
			if(isCancelled())
				break;
			processRecord(record);
		}
	}

	/**
	 * Handles one record; tasks that handle the whole collection at once leave it as it is.
	 */
	protected void processRecord(ISrcDstCollection.ISrcDst record) throws Exception
	{
	}

	/**
	 * The title of the progress notification.
	 */
	protected abstract int getNotificationMainTextId();

	protected int getNotificationId()
	{
		return _notificationId;
	}

	protected boolean isCancelled()
	{
		return _isCancelled;
	}

	protected void incProcessedSize(long size)
	{
		_currentStatus.processed.totalSize += size;
		updateUIOnTime();
	}

	/**
	 * Updates the progress notification when the last update is older than UPDATE_INTERVAL.
	 */
	protected void updateUIOnTime()
	{
		// _lastUpdateTime starts at 0, so the first call normally updates.
		if(SystemClock.elapsedRealtime() - _lastUpdateTime >= UPDATE_INTERVAL)
			updateUI();
	}

	protected void updateUI()
	{
		_lastUpdateTime = SystemClock.elapsedRealtime();
		// The request code is the notification id, so each task gets its own PendingIntent. With
		// flags 0, equal request codes and intents would share one.
		PendingIntent cancelIntent = PendingIntent.getService(_context, _notificationId,
				FileOpsService.getCancelTaskIntent(_context, _notificationId), 0);
		NotificationCompat.Builder nb = new NotificationCompat.Builder(_context)
				.setSmallIcon(getNotificationIcon())
				.setOngoing(true)
				.setContentTitle(_context.getString(getNotificationMainTextId()))
				.setProgress(100, getProgress(), false)
				.addAction(android.R.drawable.ic_menu_close_clear_cancel, _context.getString(android.R.string.cancel), cancelIntent);
		if(_currentStatus.fileName != null)
			nb.setContentText(_currentStatus.fileName);
		getNotificationManager().notify(_notificationId, nb.build());
	}

	/**
	 * Logs the error and shows its message.
	 */
	protected void reportError(Throwable e)
	{
		Logger.showAndLog(e);
	}

	protected NotificationManager getNotificationManager()
	{
		return (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Percent done: by size once bytes are counted, otherwise by items.
	 */
	private int getProgress()
	{
		FilesCountAndSize total = _currentStatus.total, done = _currentStatus.processed;
		long p;
		// By size, 500000 of 2000000 bytes gives 25. While no bytes are counted, for example when
		// moves only rename, it goes by count: 3 of 4 gives 75.
		if(total.totalSize > 0 && done.totalSize > 0)
			p = done.totalSize * 100 / total.totalSize;
		else
			p = total.filesCount > 0 ? done.filesCount * 100L / total.filesCount : 0;
		// Capped at 100 in case the processed amount passes the total.
		return (int) Math.min(p, 100);
	}

	/**
	 * In milliseconds, since it is compared with elapsedRealtime.
	 */
	private static final long UPDATE_INTERVAL = 500;

	protected Context _context;
	protected FilesOperationStatus _currentStatus;
	private FileOperationParam _param;
	private int _notificationId;
	/**
	 * volatile, because cancel() comes from the UI thread while doWork polls the flag on the
	 * worker thread.
	 */
	private volatile boolean _isCancelled;
	private long _lastUpdateTime;
}
