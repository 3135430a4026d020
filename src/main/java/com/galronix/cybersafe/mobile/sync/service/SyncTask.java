/*
 * Runs a background thread that keeps a local container location and a cloud storage location in
 * step, driven by a persistent queue of sync rows held in SyncState. On first run it fills the
 * queue from full listings of both sides and records the remote change id. After that it loops: it
 * takes one row at a time and uploads, downloads, deletes or shares according to the row type, and
 * polls for remote changes only while the queue is empty. Pause, stop and closed-remote checks run
 * on every pass, and state is saved every 30 seconds. Recoverable failures surface as
 * RetryException and put the row back in the queue.
 */
package com.galronix.cybersafe.mobile.sync.service;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.galronix.cybersafe.mobile.R;
import com.galronix.cybersafe.mobile.sync.CSCloudConf;
import com.galronix.cybersafe.mobile.sync.CSEncryptedFileInfo;
import com.galronix.cybersafe.mobile.sync.CSEncryptedOutputStream;
import com.galronix.cybersafe.mobile.sync.CloudStorageLocationBase;
import com.galronix.cybersafe.mobile.sync.CloudStorageLocationBase.ChangesListRequest;
import com.galronix.cybersafe.mobile.sync.CloudStorageLocationBase.ModInfo;
import com.galronix.cybersafe.mobile.sync.SyncState;
import com.galronix.cybersafe.mobile.sync.SyncState.SyncRow;
import com.galronix.cybersafe.mobile.sync.SyncState.SyncRowType;
import com.brinetro.eds.android.helpers.ExtendedFileInfoLoader;
import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.android.helpers.locations.ContainerBasedLocationSpec;
import com.brinetro.eds.android.service.FileOpsService;
import com.brinetro.eds.crypto.SimpleCrypto;
import com.brinetro.eds.fs.Directory;
import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.RandomAccessIO;
import com.brinetro.eds.fs.util.DigestOutputStream;
import com.brinetro.eds.fs.util.ISrcDstCollection;
import com.brinetro.eds.fs.util.SrcDstRec;
import com.brinetro.eds.fs.util.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CancellationException;

public class SyncTask extends Thread
{
	private final CloudStorageLocationBase _remoteLocation;
	private final ContainerBasedLocationSpec _localLocation;
	private final SyncState _syncState;
	private final Context _context;
	private final int _taskId;
	private final NotificationCompat.Builder _notificationBuilder;
	/**
	 * Volatile because cancel, pauseSync and resumeSync are called from other threads, while only
	 * this thread's loop reads the flags.
	 */
	private volatile boolean _stop, _pause;
	private int _numProcessedFiles;
	/**
	 * Starts at zero, so remote changes are first checked on the first idle pass once uptime
	 * exceeds the polling interval.
	 */
	private long _lastChangesCheckTime;
	private long _lastStateSaveTime;
	private long _prevUIUpdateTime;
	private boolean _isNotificationVisible;
	/**
	 * Guarded by the object lock so cancel can abort a request that is still waiting; it is set
	 * only in initRemoteChangesRequest.
	 */
	private ChangesListRequest _currentChangesListRequest;

	private static final int REMOTE_CHANGES_POLLING_INTERVAL = 60000; // 1m
	private static final int STATE_SAVE_INTERVAL = 30000; // 30s
	/**
	 * Sleep used between passes while paused, while the remote location is closed, or while the
	 * queue is empty.
	 */
	private static final int QUEUE_POLLING_INTERVAL = 5000;
	private static final int MAX_ROW_ERR_COUNT = 3;

	public SyncTask(
			Context context,
			ContainerBasedLocationSpec localLocation,
			CloudStorageLocationBase remoteLocation,
			SyncState syncState)
	{
		_localLocation = localLocation;
		_remoteLocation = remoteLocation;
		_syncState = syncState;
		_context = context;
		// The task id is also the notification id, so show, update and remove all target the same
		// notification.
		_taskId = FileOpsService.getNewNotificationId();
		_notificationBuilder = initNotification();
	}

	@Override
	public void run()
	{
		try
		{
			// Only a state that was never initialised gets the full two-sided scan; a saved state
			// goes straight into the queue loop.
			if (!_syncState.isInited())
			{
				showNotification();
				try
				{
					initialSync();
				}
				finally
				{
					// If the scan queued nothing, the notification is hidden here; otherwise it
					// stays up for the loop to reuse.
					if (_syncState.isEmpty())
						removeNotification();
				}
			}
			syncQueueProcessingLoop();
		}
		finally
		{
			// In finally so the ongoing notification is cleared even if the loop throws.
			removeNotification();
		}
		Logger.debug("Sync task stopped.");
	}

	public synchronized void cancel()
	{
		Logger.debug("Stopping sync task for " + _remoteLocation);
		_stop = true;
		// Shares the lock with initRemoteChangesRequest, so a request is either never started
		// after _stop is set or is cancelled here.
		if (_currentChangesListRequest != null)
		{
			Logger.debug("Changes list request is not null. Canceling request.");
			_currentChangesListRequest.cancel();
			_currentChangesListRequest = null;
		}
	}

	public void pauseSync()
	{
		Logger.debug("Sync task for " + _remoteLocation + " has been suspended");
		_pause = true;
	}

	public void resumeSync()
	{
		Logger.debug("Sync task for " + _remoteLocation + " has been resumed");
		_pause = false;
	}

	private void showNotification()
	{
		NotificationManager nm = (NotificationManager) _context
			.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(_taskId, _notificationBuilder.build());
		_isNotificationVisible = true;
	}

	private void removeNotification()
	{
		NotificationManager nm = (NotificationManager) _context
			.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(_taskId);
		_isNotificationVisible = false;
	}

	private void updateNotificationOnTime(String currentTarget)
	{
		long time = SystemClock.uptimeMillis();
		// Throttles the notification to at most one update per 300 ms of uptime rather than one
		// per row.
		if (time - _prevUIUpdateTime > 300)
		{
			updateNotification(currentTarget);
			_prevUIUpdateTime = time;
		}
	}

	private void updateNotification(String currentTarget)
	{
		_notificationBuilder
			.setContentTitle(String.format(
				_context.getString(R.string.synchronizing_file),
				currentTarget == null ? "" : currentTarget))
			.setContentText(
				String.format(
					_context.getString(R.string.sync_file_info),
					_numProcessedFiles,
					_syncState.getNumQueuedRows() + 1));
		NotificationManager nm = (NotificationManager) _context
			.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(_taskId, _notificationBuilder.build());
	}

	private NotificationCompat.Builder initNotification()
	{
		return new NotificationCompat.Builder(_context)
			.setContentTitle(_context.getString(
				R.string.synchronizing))
			.setContentText("")
			.setSmallIcon(
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
					R.drawable.notification_icon : R.drawable.icon)
			.setOngoing(true)
			.setAutoCancel(false);
	}

	private void initialSync()
	{
		Logger.debug("Building initial sync queue for: "
			+ _localLocation + " with " + _remoteLocation);

		// A SrcDstRec with no destination is used only to enumerate every path under the location,
		// folders included.
		SrcDstRec r = new SrcDstRec(_localLocation, null);
		Path p;
		try
		{
			r.buildList();
			for (ISrcDstCollection.ISrcDst sd : r)
			{
				try
				{
					p = sd
						.getSrcLocation()
						.getCurrentPath();
					Logger.debug(
						"Adding local file to the sync queue: "
							+ p.getPathString());

					_syncState.addLocalSyncRow(
						p,
						p.isFile() ?
							p
								.getFile()
								.getLastModified() : p
							.getDirectory()
							.getLastModified(),
						null);
				}
				catch (IOException e)
				{
					Logger.log(e);
				}
			}
		}
		catch (IOException e)
		{
			Logger.log(e);
		}

		r = new SrcDstRec(_remoteLocation, null);
		try
		{
			r.buildList();
			for (ISrcDstCollection.ISrcDst sd : r)
			{
				try
				{
					p = sd
						.getSrcLocation()
						.getCurrentPath();
					Logger.debug(
						"Adding remote file to the sync queue: "
							+ p.getPathString());
					_syncState.addRemoteSyncRow(
						p,
						p.isFile() ?
							p
								.getFile()
								.getLastModified() : p
							.getDirectory()
							.getLastModified(),
						p.isFile() && !isCloudFileEncrypted(_remoteLocation,
							p));
				}
				catch (IOException e)
				{
					Logger.log(e);
				}
			}
		}
		catch (IOException e)
		{
			Logger.log(e);
		}

		try
		{
			// Storing the id after both listings lets later polls ask only for changes since the
			// scan; if this fails, the id stays unset and the error is only logged.
			String lastChangeId = _remoteLocation.getLastChangeId();
			Logger.debug("Last change id = " + lastChangeId);
			_syncState.setLastChangeId(lastChangeId);
		}
		catch (IOException e)
		{
			Logger.log(e);
		}

		// Marked as initialised even when a listing failed, so the full scan is not repeated on
		// the next start.
		_syncState.setIsInited(true);
		Logger.debug("Initial sync queue is ready");
		saveState();
	}

	private boolean isCloudFileEncrypted(
			CloudStorageLocationBase remoteLocation,
			Path path) throws IOException
	{
		RandomAccessIO io = remoteLocation
			.getRawFS()
			.getFile(path)
			.getRandomAccessIO(File.AccessMode.Read);
		try
		{
			return CSEncryptedFileInfo.CSHeader.isEncrypted(io);
		}
		finally
		{
			io.close();
		}
	}

	private void syncQueueProcessingLoop()
	{
		Logger.debug("Started sync check loop for " + _remoteLocation);
		// Starting the timer here delays the first periodic save by a full interval.
		_lastStateSaveTime = SystemClock.uptimeMillis();
		while (!_stop)
		{
			// Both checks sleep before returning false, so continue re-tests _stop without
			// spinning.
			if (!checkPause() || !checkRemoteLocation())
				continue;

			saveStateOnTime();

			SyncState.SyncRow nr = _syncState.getNextSyncRow();
			if (nr == null)
			{
				// The completion broadcast is sent once per batch, when the queue drains after at
				// least one row was handled.
				if (_numProcessedFiles > 0)
				{
					_numProcessedFiles = 0;
					_context.sendBroadcast(new Intent(
						"com.brinetro.eds.FILE_OPERATION_COMPLETED"));
				}
				removeNotification();
				// Runs only when the queue is empty; checkRemoteChangesOnTime limits it to one
				// poll per minute.
				checkRemoteChangesOnTime();
				waitIfEmpty();
			}
			else
			{
				if (!_isNotificationVisible)
					showNotification();
				try
				{
					syncRow(nr);
					_numProcessedFiles++;
				}
				catch (RetryException e)
				{
					Logger.log(e.getCause());
					// A row is re-queued while its count is below MAX_ROW_ERR_COUNT. For example,
					// a row starting at 0 is re-queued with counts 1, 2 and 3, and a fourth
					// failure drops it.
					if (nr.errCount < MAX_ROW_ERR_COUNT)
					{
						nr.errCount++;
						// Sleeps only if nothing else is queued, so a lone failing row is not
						// retried in a tight loop.
						waitIfEmpty();
						_syncState.enqueueRow(nr);
					}
				}
				catch (Throwable e)
				{
					Logger.log(e);
					_numProcessedFiles++;
				}
			}
		}
	}

	private boolean checkRemoteLocation()
	{
		if (!_remoteLocation.isOpen())
		{
			removeNotification();
			if (!_stop)
			{
				try
				{
					Logger.debug("Remote location is closed. Sleeping...");
					sleep(QUEUE_POLLING_INTERVAL);
				}
				catch (InterruptedException ignored)
				{
				}
			}
			return false;
		}
		return true;
	}

	private void waitIfEmpty()
	{
		if (_syncState.isEmpty())
		{
			removeNotification();
			if (!_stop)
			{
				try
				{
					Thread.sleep(QUEUE_POLLING_INTERVAL);
				}
				catch (InterruptedException ignored)
				{
				}
			}
		}
	}

	private boolean checkPause()
	{
		if (_pause)
		{
			if (_isNotificationVisible)
				removeNotification();
			if (!_stop)
			{
				try
				{
					Thread.sleep(QUEUE_POLLING_INTERVAL);
				}
				catch (InterruptedException ignored)
				{
				}
			}
			return false;
		}
		return true;
	}

	private void saveStateOnTime()
	{
		long curTime = SystemClock.uptimeMillis();
		if (curTime - _lastStateSaveTime >= STATE_SAVE_INTERVAL)
		{
			try
			{
				saveState();
			}
			finally
			{
				// The timer is reset after the save finishes, so the next interval is measured
				// from its end.
				_lastStateSaveTime = SystemClock.uptimeMillis();
			}
		}
	}

	private void saveState()
	{
		try
		{
			// Skipped when nothing changed or the local container is not open or mounted; errors
			// are logged and never thrown.
			if (_syncState.isModified() && _localLocation.isOpenOrMounted())
			{
				Logger.debug("Saving state...");
				_syncState.save();
			}
		}
		catch (Throwable e)
		{
			Logger.log(e);
		}
	}

	private void checkRemoteChangesOnTime()
	{
		if (_remoteLocation != null && _localLocation != null)
		{
			long curTime = SystemClock.uptimeMillis();
			if (curTime - _lastChangesCheckTime >= REMOTE_CHANGES_POLLING_INTERVAL)
			{
				try
				{
					checkRemoteChanges();
				}
				finally
				{
					_lastChangesCheckTime = SystemClock.uptimeMillis();
				}
			}
		}
	}

	private synchronized ChangesListRequest initRemoteChangesRequest()
		throws IOException
	{
		// After cancel has run, no request is started, and the null that cancel stored is
		// returned.
		if (!_stop)
			_currentChangesListRequest = _remoteLocation.listChanges(_syncState
				.getLastChangeId());
		return _currentChangesListRequest;
	}

	private void checkRemoteChanges()
	{
		try
		{
			Logger.debug("Checking remote changes. Change id = "
					+ _syncState.getLastChangeId());

			ChangesListRequest clr = initRemoteChangesRequest();
			// waitResult blocks. A false result leaves the stored change id unchanged, so the same
			// range is requested on the next poll.
			if (clr != null && clr.waitResult())
			{
				Collection<ModInfo> cpl = clr.getChangesList();
				if (cpl.size() > 0)
				{
					Logger.debug("There are " + cpl.size() + " remote changes. Adding sync rows...");
					for (ModInfo mi : cpl)
					{
						// Unlike the initial scan, polled changes pass false without reading
						// remote file headers.
						_syncState.addRemoteSyncRow(
							mi.path,
							mi.modDate, false);
					}
					Logger.debug("All sync rows have been added.");
				}
				else
					Logger.debug("No more remote changes.");

				String changeId = clr.getLastChangeId();
				Logger.debug("Last change id = " + changeId);
				_syncState.setLastChangeId(changeId);
			}
		}
		catch (Throwable e)
		{
			Logger.log(e);
		}
	}

	private void syncRow(SyncRow sr) throws IOException, RetryException
	{
		Logger.debug("Processing next sync row");
		Path localPath = _localLocation.getFS().getPath(sr.localPath);
		updateNotificationOnTime(localPath.getPathString());
		Path remotePath;
		try
		{
			// A failure to derive the remote path is treated as retryable.
			remotePath = _syncState.calcRemotePath(localPath);
		}
		catch (IOException e)
		{
			throw new RetryException(e);
		}

		Logger.debug("Local path = " + localPath.getPathString() + "; remote path = " + remotePath.getPathString());

		// Paired with enableSyncReg in finally, so registration is restored even when the row
		// fails.
		_syncState.disableSyncReg();
		try
		{
			if (sr.type == SyncRowType.deleted)
			{
				syncDelete(localPath, remotePath, sr.modDateTime);
				sr.remoteHash = null;
			}
			else if (sr.type == SyncRowType.local_change)
				syncLocalChange(sr, localPath, remotePath);
			else if (sr.type == SyncRowType.remote_change)
				syncRemoteChange(sr, localPath, remotePath);
		}
		finally
		{
			_syncState.enableSyncReg();
		}
	}

	private void syncLocalChange(SyncRow sr, Path localPath, Path remotePath)
		throws IOException, RetryException
	{
		// Content can be compared only when both sides are files and the remote one is encrypted.
		// The local file is re-encrypted and hashed, and the upload is skipped when that MD5
		// matches the provider's hash, ignoring case. A null local hash (no cloud conf) always
		// uploads.
		if (localPath.isFile()
				&& remotePath.isFile()
				&& isCloudFileEncrypted(_remoteLocation, remotePath))
		{
			String localHash = calcRemoteMD5ForLocalFile(
				localPath.getFile(),
				remotePath);
			if (localHash == null
					|| !localHash
						.equalsIgnoreCase(_remoteLocation
							.getFileHashString(remotePath)))
				syncChange(localPath, remotePath, sr.modDateTime);
		}
		else
			syncChange(localPath, remotePath, sr.modDateTime);

		// Records the hash the remote now holds, which is the value syncRemoteChange compares
		// against.
		sr.remoteHash = _remoteLocation.getFileHashString(remotePath);

		// Unlike syncRemoteChange, the share list is not cleared after sharing here.
		if (sr.sharedUsers != null)
			makeShared(remotePath, sr.sharedUsers);

		ExtendedFileInfoLoader
			.getInstance()
			.discardCache(_remoteLocation, remotePath);
	}

	private void syncRemoteChange(SyncRow sr, Path localPath, Path remotePath)
		throws IOException, RetryException
	{
		String remoteFileHash = _remoteLocation.getFileHashString(remotePath);
		// A row with no stored hash, or one that differs from the remote's current hash, is
		// applied. A matching hash means this content was already handled, so only sharing runs.
		if (sr.remoteHash == null
				|| !sr.remoteHash.equalsIgnoreCase(remoteFileHash))
		{
			if (remotePath.isFile() && localPath.isFile()
					&& remoteFileHash != null)
			{
				String localHash = calcRemoteMD5ForLocalFile(
					localPath.getFile(),
					remotePath);
				// The download is skipped when the local file encrypts to the same MD5. A null
				// localHash makes the comparison false, so the download proceeds.
				if (!remoteFileHash.equalsIgnoreCase(localHash))
					syncChange(remotePath, localPath, sr.modDateTime);
			}
			else
				syncChange(remotePath, localPath, sr.modDateTime);

			// A write-back row becomes a local_change with its hash cleared and is re-queued, so
			// the downloaded content is uploaded again after this pass.
			if (sr.writeBack)
			{
				sr.type = SyncRowType.local_change;
				sr.remoteHash = null;
				// One millisecond newer than the remote file so the write back is not skipped
				sr.modDateTime = new Date(remotePath
					.getFile()
					.getLastModified()
					.getTime() + 1);
				_syncState.enqueueRow(sr);
			}
			else
				sr.remoteHash = remoteFileHash;

			ExtendedFileInfoLoader
				.getInstance()
				.discardCache(_localLocation, localPath);
		}

		if (sr.sharedUsers != null)
		{
			makeShared(remotePath, sr.sharedUsers);
			sr.sharedUsers = null;
		}
	}

	private void makeShared(Path remotePath, Collection<String> users)
		throws IOException
	{
		_remoteLocation.sharePath(remotePath, users);
	}

	private void syncDelete(Path localPath, Path remotePath, Date modDateTime)
		throws IOException, RetryException
	{
		// The local side is deleted recursively and the remote path alone is deleted. File info is
		// removed only if the remote delete succeeds; only remote IO failures are retried.
		deleteChecked(localPath, modDateTime, true);
		try
		{
			if (deleteChecked(remotePath, modDateTime, false))
				_syncState.removeFileInfo(localPath.getPathString());
		}
		catch (IOException e)
		{
			throw new RetryException(e);
		}
	}

	private boolean deleteChecked(Path path, Date modDateTime, boolean recursive) throws IOException
	{
		boolean deleted = false;
		// Only items last modified before modDateTime are deleted, and a missing path counts as
		// deleted. For example, with a delete at 10:00, a file changed at 10:05 survives, so its
		// parent folder is kept too.
		if (path.isDirectory())
		{
			Directory dir = path.getDirectory();
			if (recursive)
			{
				boolean res = true;

				List<Path> subPaths = Util.listDir(dir);
				for (Path p : subPaths)
					if (!deleteChecked(p, modDateTime, true))
						res = false;

				if (!res)
					return deleted;
			}

			// In the non-recursive case, the folder delete is attempted without listing its
			// children.
			if (modDateTime.after(dir.getLastModified()))
			{
				Logger.debug("Deleting folder " + path.getPathString());
				dir.delete();
				deleted = true;
			}

		}
		else if (path.isFile())
		{
			File f = path.getFile();
			if (modDateTime.after(f.getLastModified()))
			{
				Logger.debug("Deleting file " + path.getPathString());
				f.delete();
				deleted = true;
			}
		}
		else
			deleted = true;

		return deleted;
	}

	@SuppressWarnings({ "unused" })
	private void syncFolder(Directory remoteFolder, Path localPath, Date modDateTime)
			throws IOException, RetryException
	{
		Logger.debug("Synchronizing folder " + remoteFolder.getPath().getPathString() + " with " + localPath.getPathString());
		List<Path> srcFiles = Util.listDir(remoteFolder);
		List<Path> dstFiles;
		if (localPath.isDirectory())
		{
			Directory dstFolder = localPath.getDirectory();
			dstFiles = Util.listDir(dstFolder);
		}
		else if (localPath.isFile())
		{
			localPath.getFile().delete();
			dstFiles = Collections.emptyList();
		}
		else
			dstFiles = Collections.emptyList();
		String fn;
		Path dp;
		for (Path p : srcFiles)
		{
			if (_stop)
				throw new CancellationException();
			fn = p.getFileName();
			dp = findFile(dstFiles, fn);
			if (dp == null)
			{
				syncChange(p, localPath.combine(fn), modDateTime);
			}
		}

		for (Path p : dstFiles)
		{
			if (_stop)
				throw new CancellationException();
			fn = p.getFileName();
			dp = findFile(srcFiles, fn);
			if (dp == null)
			{
				syncDelete(p, remoteFolder.getPath().combine(fn), modDateTime);
				ExtendedFileInfoLoader
					.getInstance()
					.discardCache(_localLocation, p);
			}
		}
	}

	private Path findFile(Iterable<Path> files, String filename)
	{
		for (Path path : files)
			if (filename.equals(path.getFileName()))
				return path;
		return null;
	}

	private void syncChange(Path srcPath, Path dstPath, Date modDateTime) throws IOException, RetryException
	{
		// Folders are only created, never filled. A file is copied when the destination is missing
		// or older than the row's time.
		if (srcPath.isDirectory())
		{
			if (!dstPath.exists())
			{
				Logger.debug("Creating folder " + dstPath.getPathString());
				dstPath.makeFullPath();
			}
		}
		else if (srcPath.isFile())
		{
			if (dstPath.isDirectory())
				throw new IOException("Conflicting path types (file and folder)");

			if (!dstPath.exists()
					|| modDateTime.after(dstPath.getFile().getLastModified()))
			{
				try
				{
					Path bp = dstPath.getBasePath();
					if (!bp.exists())
						bp.makeFullPath();
					copyFile(srcPath, dstPath);
				}
				catch (FileNotFoundException e)
				{
					// Rethrown first because FileNotFoundException is an IOException, which the
					// next handler would otherwise turn into a retry.
					throw e;
				}
				catch (IOException e)
				{
					throw new RetryException(e);
				}
			}
		}
	}

	private void copyFile(Path srcPath, Path dstPath) throws IOException
	{
		Logger.debug("Copying file " + srcPath + " to " + dstPath);
		InputStream inp = srcPath.getFile().getInputStream();
		try
		{
			OutputStream out = dstPath.getFile().getOutputStream();
			try
			{
				copyStream(inp, out);
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			inp.close();
		}
	}

	private void copyStream(InputStream inp, OutputStream out)
			throws IOException
	{
		byte[] buf = new byte[20 * 1024];
		int n;
		// The stop check between chunks aborts a long copy with CancellationException; the partly
		// written destination is closed by copyFile.
		while ((n = inp.read(buf)) >= 0)
		{
			if (_stop)
				throw new CancellationException();
			out.write(buf, 0, n);
		}
	}

	/**
	 * Computes the MD5 the remote would report for this file by encrypting it with the remote
	 * folder's cloud conf and hashing the ciphertext, writing nothing. Returns null when the
	 * folder has no conf or MD5 is unavailable.
	 */
	private String calcRemoteMD5ForLocalFile(File file, Path remotePath)
		throws IOException
	{
		String hash = null;
		CSCloudConf conf = _remoteLocation.getFS().getCloudConf(
			remotePath.getBasePath());
		if (conf != null)
		{
			DigestOutputStream dout;

			try
			{
				dout = new DigestOutputStream(MessageDigest.getInstance("MD5"));
			}
			catch (NoSuchAlgorithmException ignored)
			{
				return hash;
			}

			CSEncryptedOutputStream out = new CSEncryptedOutputStream(dout, conf);
			try
			{
				InputStream is = file.getInputStream();
				try
				{
					int len;
					byte[] buffer = new byte[10240];
					while ((len = is.read(buffer)) != -1)
					{
						if (_stop)
							throw new CancellationException();
						out.write(buffer, 0, len);
					}
				}
				finally
				{
					is.close();
				}
			}
			finally
			{
				// The encrypting stream is closed before the digest is read, so any bytes it
				// writes on close are included in the hash.
				out.close();
			}

			hash = SimpleCrypto.toHex(dout.digest());
		}
		return hash;
	}

	/**
	 * Marks a failure the loop should retry; the loop logs only the wrapped cause.
	 */
	private static class RetryException extends Exception
	{
		private static final long serialVersionUID = 3612553657866949663L;

		public RetryException(Throwable cause)
		{
			super(cause);
		}
	}

}
