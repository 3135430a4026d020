package com.brinetro.eds.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.android.helpers.locations.LocationsManagerSpec;
import com.brinetro.eds.android.settings.UserSettings;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.std.StdFs;
import com.brinetro.eds.fs.util.ISrcDstCollection;
import com.brinetro.eds.locations.DeviceBasedLocation;
import com.brinetro.eds.locations.Location;
import com.galronix.cybersafe.mobile.certs.service.RemoteUserCertMonitorTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs file operations in the background, one at a time in the order they were started (like an
 * IntentService). The static methods start them; each task shows its progress under its own
 * notification id (ARG_NOTIFICATION_ID, given by the caller or assigned here), and an
 * ACTION_CANCEL_TASK intent with that id cancels it. The service stops itself when idle.
 */
public class FileOpsService extends Service
{
	public static final String
			ACTION_COPY = "copy",
			ACTION_MOVE = "move",
			ACTION_RECEIVE = "receive",
			ACTION_DELETE = "delete",
			ACTION_WIPE = "wipe",
			ACTION_PREPARE_TEMP_FILE = "prepare_temp_file",
			ACTION_SEND_FILE = "send_file",
			ACTION_CLEAR_TEMP_FOLDER = "clear_temp_folder",
			ACTION_ENCRYPT_CLOUD_STORAGE = "encrypt_cloud_storage",
			ACTION_CLOUD_SHARE_FILES = "cloud_share_files",
			ACTION_IMPORT_CERTS = "import_certs",
			ACTION_CANCEL_TASK = "cancel_task",
			ARG_RECORDS = "src_dst_records",
			ARG_NOTIFICATION_ID = "com.brinetro.eds.NOTIFICATION_ID",
			ARG_FORCE_OVERWRITE = "force_overwrite",
			/**
			 * Sent when a file operation (or a sync batch) has ended: the shown folders may have changed.
			 */
			BROADCAST_FILE_OPERATION_COMPLETED = "com.brinetro.eds.FILE_OPERATION_COMPLETED";

	public static void copyFiles(Context context, ISrcDstCollection records, boolean forceOverwrite)
	{
		startRecordsTask(context, ACTION_COPY, records, forceOverwrite);
	}

	public static void moveFiles(Context context, ISrcDstCollection records, boolean forceOverwrite)
	{
		startRecordsTask(context, ACTION_MOVE, records, forceOverwrite);
	}

	/**
	 * Records whose sources are items another app shared (ContentResolverLocation).
	 */
	public static void receiveFiles(Context context, ISrcDstCollection records, boolean forceOverwrite)
	{
		startRecordsTask(context, ACTION_RECEIVE, records, forceOverwrite);
	}

	public static void deleteFiles(Context context, ISrcDstCollection records)
	{
		startRecordsTask(context, ACTION_DELETE, records, false);
	}

	/**
	 * Overwrites the files with random data, then deletes them.
	 */
	public static void wipeFiles(Context context, ISrcDstCollection records)
	{
		startRecordsTask(context, ACTION_WIPE, records, false);
	}

	/**
	 * Silently wipes the temporary files (records over getLocationMirror(workDir, context, "")).
	 */
	public static void clearTempFolder(Context context, ISrcDstCollection records)
	{
		startRecordsTask(context, ACTION_CLEAR_TEMP_FOLDER, records, false);
	}

	/**
	 * Copies the files of the location into its mirror folder in the temporary files folder.
	 */
	public static void prepareTempFile(Context context, Location location, Collection<? extends Path> paths)
	{
		startPathsTask(context, ACTION_PREPARE_TEMP_FILE, location, paths);
	}

	/**
	 * Makes temporary copies as prepareTempFile does, then offers them to other apps (ACTION_SEND).
	 */
	public static void sendFile(Context context, Location location, Collection<? extends Path> paths)
	{
		startPathsTask(context, ACTION_SEND_FILE, location, paths);
	}

	/**
	 * Encrypts the cloud storage's files at the paths in place.
	 */
	public static void encryptCloudStorage(Context context, Location cloudLocation, Collection<? extends Path> paths)
	{
		startPathsTask(context, ACTION_ENCRYPT_CLOUD_STORAGE, cloudLocation, paths);
	}

	/**
	 * Copies the files into the synced container's share folder for the users or the group.
	 */
	public static void cloudShareFiles(Context context, Location srcLocation, Collection<? extends Path> paths, Location container, ArrayList<String> users, String groupName)
	{
		Intent i = new Intent(context, FileOpsService.class);
		i.setAction(ACTION_CLOUD_SHARE_FILES);
		LocationsManagerSpec.storePathsInIntent(i, srcLocation, paths);
		i.putExtra("container", container.getLocationUri());
		i.putStringArrayListExtra("com.galronix.cybersafe.mobile.SELECTED_USERS", users);
		i.putExtra("com.galronix.cybersafe.mobile.USER_GROUP_NAME", groupName);
		context.startService(i);
	}

	/**
	 * Tries to import the certificates of the users being monitored.
	 */
	public static void tryImportCerts(Context context)
	{
		Intent i = new Intent(context, FileOpsService.class);
		i.setAction(ACTION_IMPORT_CERTS);
		context.startService(i);
	}

	public static Intent getCancelTaskIntent(Context context, int notificationId)
	{
		Intent i = new Intent(context, FileOpsService.class);
		i.setAction(ACTION_CANCEL_TASK);
		i.putExtra(ARG_NOTIFICATION_ID, notificationId);
		return i;
	}

	/**
	 * The folder for a location's temporary copies, <workDir>/mirror/<locationId>, made if
	 * missing; an empty id gives the folder of all of them. Without a work dir the app's cache
	 * folder is used.
	 */
	public static Location getLocationMirror(String workDir, Context context, String locationId) throws IOException
	{
		// A null or empty work dir falls back to the cache folder.
		if(workDir == null || workDir.isEmpty())
			workDir = context.getCacheDir().getPath();
		// For example, workDir /w and id "abc" give /w/mirror/abc. An empty id gives /w/mirror.
		Path path = StdFs.getStdFs().getPath(workDir).combine(MIRROR_FOLDER_NAME).combine(locationId);
		path.makeFullPath();
		return new DeviceBasedLocation(path.getPathString());
	}

	/**
	 * From the extension map setting (lines "ext mime/type" or "ext=mime/type"), else from the
	 * system; the wildcard type when unknown.
	 */
	public static String getMimeTypeFromExtension(Context context, Path path)
	{
		String ext = path.getFileExtension().toLowerCase(Locale.ROOT);
		String map = UserSettings.getSettings(context).getExtensionsMimeMapString();
		if(map != null)
			for(String line : map.split("\n"))
			{
				// The line is split once on a run of spaces or '='. "pdf = application/pdf" gives
				// ["pdf", "application/pdf"]. Lines with one token are skipped, and the first
				// matching line wins.
				String[] parts = line.trim().split("[\\s=]+", 2);
				// A leading dot and letter case are ignored, so ".PDF" matches "pdf".
				if(parts.length == 2 && parts[0].replaceFirst("^\\.", "").toLowerCase(Locale.ROOT).equals(ext))
					return parts[1];
			}
		// A file without an extension skips the system lookup and gets the wildcard type.
		String mime = ext.isEmpty() ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		return mime != null ? mime : "*/*";
	}

	public static int getNewNotificationId()
	{
		// Ids start at 1001, so they are always positive; 0 is treated as unset elsewhere. The
		// counter restarts with the process.
		return _lastNotificationId.incrementAndGet();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Completions are posted to the main thread. onStartCommand and onDestroy run there too,
		// so _tasks is only touched on that thread.
		_handler = new Handler(Looper.getMainLooper());
		// A single worker thread runs the tasks one at a time, in start order.
		_executor = Executors.newSingleThreadExecutor();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// stopSelf(startId) stops the service only if no later start has arrived since.
		_lastStartId = startId;
		if(intent != null)
		{
			if(ACTION_CANCEL_TASK.equals(intent.getAction()))
				cancelTask(intent.getIntExtra(ARG_NOTIFICATION_ID, 0));
			else
				startTask(intent);
		}
		// Without this, a cancel or an unknown action with nothing queued would leave the service
		// running.
		stopIfIdle();
		// If the process is killed, the service is not restarted and queued operations are
		// dropped.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// shutdown doesn't interrupt the worker thread. Running and queued tasks still run, but
		// with their cancel flag set.
		for(StartedTask st : _tasks)
			st.task.cancel();
		_executor.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	private static Task createTask(String action)
	{
		if(ACTION_COPY.equals(action))
			return new CopyFilesTask();
		if(ACTION_MOVE.equals(action))
			return new MoveFilesTask();
		if(ACTION_RECEIVE.equals(action))
			return new ReceiveFilesTask();
		if(ACTION_DELETE.equals(action))
			return new WipeFilesTask(false);
		if(ACTION_WIPE.equals(action))
			return new WipeFilesTask(true);
		if(ACTION_CLEAR_TEMP_FOLDER.equals(action))
			return new ClearTempFolderTask();
		if(ACTION_PREPARE_TEMP_FILE.equals(action))
			return new PrepareTempFilesTask();
		if(ACTION_SEND_FILE.equals(action))
			return new ActionSendTask();
		if(ACTION_ENCRYPT_CLOUD_STORAGE.equals(action))
			return new EncryptCloudStorageTask();
		if(ACTION_CLOUD_SHARE_FILES.equals(action))
			return new CloudShareFilesTask();
		if(ACTION_IMPORT_CERTS.equals(action))
			return new RemoteUserCertMonitorTask();
		// An unknown action gives null, which startTask logs and ignores.
		return null;
	}

	private static void startRecordsTask(Context context, String action, ISrcDstCollection records, boolean forceOverwrite)
	{
		Intent i = new Intent(context, FileOpsService.class);
		i.setAction(action);
		i.putExtra(ARG_RECORDS, records);
		i.putExtra(ARG_FORCE_OVERWRITE, forceOverwrite);
		context.startService(i);
	}

	private static void startPathsTask(Context context, String action, Location location, Collection<? extends Path> paths)
	{
		Intent i = new Intent(context, FileOpsService.class);
		i.setAction(action);
		LocationsManagerSpec.storePathsInIntent(i, location, paths);
		context.startService(i);
	}

	private static class StartedTask
	{
		StartedTask(Task task, Intent intent)
		{
			this.task = task;
			this.intent = intent;
		}

		final Task task;
		final Intent intent;
	}

	private void startTask(Intent intent)
	{
		Task task = createTask(intent.getAction());
		if(task == null)
		{
			Logger.log("FileOpsService: unknown action " + intent.getAction());
			return;
		}
		// The id is assigned before queueing, so a cancel can find a task that has not started
		// yet, and doWork reuses the same id.
		if(intent.getIntExtra(ARG_NOTIFICATION_ID, 0) <= 0)
			intent.putExtra(ARG_NOTIFICATION_ID, getNewNotificationId());
		final StartedTask st = new StartedTask(task, intent);
		// Added here and removed only in the completion post, so the service stays alive while
		// tasks are queued.
		_tasks.add(st);
		_executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				runTask(st);
			}
		});
	}

	/**
	 * On the worker thread; the completion goes to the UI thread.
	 */
	private void runTask(final StartedTask st)
	{
		Result res;
		try
		{
			res = new Result(st.task.doWork(this, st.intent), null);
		}
		catch(Throwable e)
		{
			res = new Result(null, e);
		}
		final Result result = res;
		_handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					st.task.onCompleted(result);
				}
				catch(Throwable e)
				{
					// A failing onCompleted is only logged, so the finally block still removes the
					// task and can stop the service.
					Logger.log(e);
				}
				finally
				{
					_tasks.remove(st);
					stopIfIdle();
				}
			}
		});
	}

	private void cancelTask(int notificationId)
	{
		for(StartedTask st : _tasks)
			if(st.intent.getIntExtra(ARG_NOTIFICATION_ID, 0) == notificationId)
				st.task.cancel();
	}

	private void stopIfIdle()
	{
		if(_tasks.isEmpty())
			stopSelf(_lastStartId);
	}

	private static final String MIRROR_FOLDER_NAME = "mirror";
	private static final AtomicInteger _lastNotificationId = new AtomicInteger(1000);

	private final ArrayList<StartedTask> _tasks = new ArrayList<StartedTask>();
	private Handler _handler;
	private ExecutorService _executor;
	private int _lastStartId;
}
