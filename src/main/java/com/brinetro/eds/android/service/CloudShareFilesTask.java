/*
 * Copies files into a shared folder inside a container location and marks that folder for cloud
 * sharing with chosen users. TaskParam, built from the start intent, resolves the container,
 * creates the folder Shared/<group or user names>/<fixed prefix plus group or admin name>, points
 * the container there and pairs the source paths with it. processSrcDstCollection writes the
 * recipients' certificate list to a config file in the matching remote folder, runs the base copy,
 * then adds a local sync row for the folder. On completion a notification offers actions to open
 * the target, email the recipients and wipe the sources.
 */
package com.brinetro.eds.android.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.galronix.cybersafe.mobile.R;
import com.galronix.cybersafe.mobile.certs.CertManager;
import com.galronix.cybersafe.mobile.sync.CSCloudConf;
import com.galronix.cybersafe.mobile.sync.CloudStorageLocationBase;
import com.brinetro.eds.android.activities.filemanager.FileManagerActivity;
import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.android.helpers.Util;
import com.brinetro.eds.android.helpers.locations.ContainerBasedLocationSpec;
import com.brinetro.eds.android.helpers.locations.LocationsManagerSpec;
import com.brinetro.eds.android.settings.UserSettings;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.util.ISrcDstCollection;
import com.brinetro.eds.fs.util.SrcDstRec;
import com.brinetro.eds.locations.Location;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CloudShareFilesTask extends CopyFilesTask
{
	/**
	 * Holds the target container and recipient list that loadRecords reads from the intent, for
	 * later use by the task.
	 */
	public static class TaskParam extends CopyFilesTaskParam
	{
		public TaskParam(Intent i) throws Exception
		{
			super(i);
		}

		public ContainerBasedLocationSpec getContainer()
		{
			return _container;
		}

		public List<String> getSelectedUsers()
		{
			return _selectedUsers;
		}

		@Override
		public boolean forceOverwrite()
		{
			// Files already present in the shared folder are overwritten.
			return true;
		}

		@Override
		protected ISrcDstCollection loadRecords(Intent i)
		{
			// loadRecords declares no checked exceptions, so every failure, including a missing
			// container, is rethrown wrapped in a RuntimeException.
			try
			{
				LocationsManagerSpec lm = LocationsManagerSpec.getLocationsManager();
				_container = (ContainerBasedLocationSpec)lm.getLocation(i.<Uri>getParcelableExtra(ARG_CONTAINER));
				if(_container == null)
					throw new IllegalArgumentException("Container is not set");
				// When a group name is given, it names the folders instead of the user list.
				final String groupName = i.getStringExtra("com.galronix.cybersafe.mobile.USER_GROUP_NAME");
				_selectedUsers = i.getStringArrayListExtra("com.galronix.cybersafe.mobile.SELECTED_USERS");
				Path targetPath = prepareUsersSharedFolder(_container, _selectedUsers, groupName);
				// The container's current path is read back in processSrcDstCollection as the
				// folder to configure and share.
				_container.setCurrentPath(targetPath);

				ArrayList<Path> srcPaths = new ArrayList<>();
				// getFromIntent fills srcPaths with the chosen source paths and returns the
				// location they belong to.
				Location srcLoc = lm.getFromIntent(i, srcPaths);
				return SrcDstRec.fromPaths(srcLoc, _container, true, srcPaths);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}

		private Path prepareUsersSharedFolder(ContainerBasedLocationSpec loc, Collection<String> users, String groupName) throws IOException
		{
			Path targetPath = loc.getFS().getPath(CS_SHARE_PATH_STRING).
					combine(getTargetFolderName(users, groupName)).combine(getSecondaryFolderName(groupName));
			// Creates any missing folders along the target path.
			targetPath.makeFullPath();
			return targetPath;
		}

		private String getTargetFolderName(Collection<String> users, String groupName)
		{
			if(groupName == null)
			{
				StringBuilder res = new StringBuilder();
				for(String s : users)
				{
					res.append(s.split("@", 2)[0]).append(", ");
				}
				// Skips the trim when the user list is empty, leaving an empty name.
				if(res.length() > 0)
					res.delete(res.length() - 2, res.length());
				groupName = res.toString();
			}
			return groupName;
		}

		private String getSecondaryFolderName(String groupName)
		{
			return "CyberSafe " + (groupName == null ? (UserSettings.getSettings().getAdminCertName().split("@", 2)[0]) : groupName);
		}

		private ContainerBasedLocationSpec _container;
		private List<String> _selectedUsers;
	}

	public static final String ARG_CONTAINER = "container";
	/**
	 * Extra put on the wipe intent, together with the notification id.
	 */
	public static final String ARG_UPDATE_CLOUD_SHARE_NOTIFICATION = "update_cloud_share_notification";

	@Override
	protected TaskParam initParam(Intent i) throws Exception
	{
		return new TaskParam(i);
	}

	@Override
	protected TaskParam getParam()
	{
		// initParam always builds a TaskParam, so the cast holds.
		return (TaskParam)super.getParam();
	}

	@Override
	protected void processSrcDstCollection(ISrcDstCollection col) throws Exception
	{
		ContainerBasedLocationSpec cont = getParam().getContainer();
		List<String> selectedUsers = getParam().getSelectedUsers();
		// The config is written before the copy, and the sync row is added only after the copy
		// returns without throwing.
		initCloudConf(cont, selectedUsers);
		super.processSrcDstCollection(col);

		shareRemoteFile(cont, cont.getCurrentPath(), selectedUsers);
	}

	@Override
	protected int getNotificationMainTextId()
	{
		return R.string.sharing_files;
	}

	//create missing parent directories for the destination file
	@Override
	protected void copyFile(Path srcPath, Path dstPath) throws IOException
	{
		// A null base path means there is no parent to create.
		Path bp = dstPath.getBasePath();
		if(bp != null)
			bp.makeFullPath();
		super.copyFile(srcPath, dstPath);
	}

	@Override
	protected void showCopyCompletedNotification()
	{		
		// The fixed id 1000 is also placed in the wipe intent, so the wipe action refers to this
		// notification.
		showSharingCompletedNotification(_context, 1000, getParam().getRecords(), getParam().getSelectedUsers(), true);
	}

	/**
	 * The icon depends on the SDK level. The open and email actions are added only when their
	 * PendingIntent was built; the delete action depends only on showDeleteAction.
	 */
	public static void showSharingCompletedNotification(Context context, int notificationId, ISrcDstCollection srcFiles, List<String> selectedUsers, boolean showDeleteAction)
	{
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context)
				.setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
						? R.drawable.notification_icon  : R.drawable.icon)
				.setOngoing(false).setAutoCancel(true)
				.setContentTitle(context.getString(R.string.files_have_been_encrypted_for_sync))
				.setTicker(context.getString(R.string.files_have_been_encrypted_for_sync));

		PendingIntent pi = getContentPendingIntent(context, srcFiles, selectedUsers);
		if(pi != null)
			nb.setContentIntent(pi);

		pi = getSendNotificationsPendingIntent(context, srcFiles, selectedUsers);
		if(pi != null)
			nb.addAction(android.R.drawable.ic_menu_send, context.getString(R.string.send_email_notifications), pi);

		if(showDeleteAction)
		    nb.addAction(android.R.drawable.ic_delete, context.getString(R.string.delete_source_files), getWipeFilesPendingIntent(context, notificationId, srcFiles, selectedUsers));

		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(notificationId, nb.build());
	}

	private static PendingIntent getContentPendingIntent(Context context, ISrcDstCollection srcFiles, List<String> selectedUsers)
	{
		Intent i = new Intent(context, FileManagerActivity.class);
		// Opens the file manager at the parent folder of the first target. A failure reading the
		// path is logged, and the intent is still built without data.
		Location loc = getFirstTarget(srcFiles);
		if(loc != null)
		{
			try
			{
				loc.setCurrentPath(loc.getCurrentPath().getBasePath());
				i.setData(loc.getLocationUri());
			}
			catch (IOException e)
			{
				Logger.log(e);
			}
		}
		i.putExtra("src_dst_records", srcFiles);
		i.putStringArrayListExtra("com.galronix.cybersafe.mobile.SELECTED_USERS", new ArrayList<>(selectedUsers));
		i.setAction("com.brinetro.eds.android.SHOW_SHARING_COMPLETED_DIALOG");
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Each PendingIntent gets a fresh request code from getNewNotificationId, so one does not
		// replace another with an equal intent.
		return PendingIntent.getActivity(context, FileOpsService.getNewNotificationId(), i, 0);
	}

	private static PendingIntent getWipeFilesPendingIntent(Context context, int id, ISrcDstCollection srcFiles, Collection<String> selectedUsers)
	{
		// Sends the records back to FileOpsService with the "wipe" action.
		Intent i = new Intent(context, FileOpsService.class);
		i.setAction("wipe");
		i.putExtra("src_dst_records", srcFiles);
		i.putStringArrayListExtra("com.galronix.cybersafe.mobile.SELECTED_USERS", new ArrayList<>(selectedUsers));
		i.putExtra(ARG_UPDATE_CLOUD_SHARE_NOTIFICATION, true);
		i.putExtra("com.brinetro.eds.NOTIFICATION_ID", id);
		return PendingIntent.getService(context, FileOpsService.getNewNotificationId(), i, 0);
	}

	private static Uri getSharedLocationUri(ISrcDstCollection targets) throws Exception
	{
		ContainerBasedLocationSpec container = (ContainerBasedLocationSpec)getFirstTarget(targets);
		// An empty target list has no first target and fails here.
		if(container == null)
			throw new IllegalArgumentException("Empty target files list");
		CloudStorageLocationBase cloudStorage = (CloudStorageLocationBase)container.getSyncState().getRemoteLocation().copy();
		// The link points at the "__shared__" folder of the container's remote storage.
		cloudStorage.setCurrentPath(cloudStorage.getFS().getPath("__shared__"));
		return cloudStorage.getLocationUri();
	}

	private static PendingIntent getSendNotificationsPendingIntent(Context context, ISrcDstCollection srcFiles, List<String> users)
	{
		PendingIntent res = null;
		try
		{
			Intent i = Util.getSendEmailIntent(
					context.getString(R.string.encrypted_shared_files_are_available),
					context.getString(
							R.string.encypted_shared_files_added_notification,
							getSharedLocationUri(srcFiles),
                            "https://play.google.com/store/apps/details?id=com.galronix.cybersafe.mobile"),
					true,
					users.toArray(new String[users.size()])
			);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			res = PendingIntent.getActivity(context, FileOpsService.getNewNotificationId(), i, 0);
		}
		catch (Exception e)
		{
			// Any failure, such as an empty target list, is shown and logged, and null is
			// returned, so the notification has no email action.
			Logger.showAndLog(e);
		}
		return res;
	}

	private void initCloudConf(ContainerBasedLocationSpec loc, Collection<String> users) throws IOException, CSCloudConf.ConfigException, CertManager.MasterPasswordIsNotSetException
	{
		Path remFolder = loc.getSyncState().calcRemotePath(loc.getCurrentPath());
		remFolder.makeFullPath();
		Path confPath = remFolder.combine("cybersafe.cloud.conf");
		CSCloudConf conf = new CSCloudConf(confPath, UserSettings.getSettings().getAdminCertName());
		// An existing config keeps its certificates and gains the new users; otherwise a new
		// config starts with exactly the given users.
		if(confPath.exists())
		{
			conf.load();
			for(String u: users)
			{
				conf.addCert(u);
			}
		}
		else
		{
			conf.initNew();
			conf.setCertsList(users);
		}
		// The admin certificate is added in both cases.
		conf.addCert(UserSettings.getSettings().getAdminCertName());
		conf.save();
		// The saved config is cached under the remote folder, where the wrapper looks it up.
		loc.getSyncState().getRemoteLocation().getFS().cacheCloudConf(remFolder, conf);
	}

	private void shareRemoteFile(ContainerBasedLocationSpec loc, Path filePath, Collection<String> users) throws IOException
	{
		// Records the shared folder as a local sync row for these users, with null as the second
		// argument.
		loc.getSyncState().addLocalSyncRow(filePath, null, users);
	}

	/**
	 * Name of the root folder under which shared folders are created.
	 */
	public static final String CS_SHARE_PATH_STRING = "Shared";
}
