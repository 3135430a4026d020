package com.brinetro.eds.android.service;

import static com.galronix.cybersafe.mobile.sync.CloudTestEnv.ADMIN;
import static com.galronix.cybersafe.mobile.sync.CloudTestEnv.read;
import static com.galronix.cybersafe.mobile.sync.CloudTestEnv.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;

import com.brinetro.eds.android.activities.filemanager.FileManagerActivity;
import com.brinetro.eds.android.helpers.Preferences;
import com.brinetro.eds.android.helpers.locations.ContainerBasedLocationSpec;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.util.SrcDstRec;
import com.brinetro.eds.fs.util.Util;
import com.brinetro.eds.locations.DeviceBasedLocation;
import com.brinetro.eds.locations.GDriveLocation;
import com.brinetro.eds.stubs.gdrive.DriveStore;
import com.galronix.cybersafe.mobile.R;
import com.galronix.cybersafe.mobile.certs.activities.UserManagerActivity;
import com.galronix.cybersafe.mobile.sync.CSCloudConf;
import com.galronix.cybersafe.mobile.sync.CloudTestEnv;
import com.galronix.cybersafe.mobile.sync.dialogs.CloudShareCompletedDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CloudShareFilesTaskTest
{
	private static final String BOB = "bob@example.com", CAROL = "carol@example.com";

	@Rule
	public CloudTestEnv env = new CloudTestEnv();

	@Test
	public void fileSharedWithTwoUsersReachesThemAndTheDialogWipesItsSource() throws Exception
	{
		env.addIdentity(BOB);
		env.addIdentity(CAROL);
		GDriveLocation drive = env.addDrive(ADMIN);
		ContainerBasedLocationSpec container = env.syncedContainer(drive);
		java.io.File source = new java.io.File(env.newFolder("src"), "report.txt");
		Files.write(source.toPath(), "numbers".getBytes());
		DeviceBasedLocation src = new DeviceBasedLocation(source.getParent());
		FileOpsService.cloudShareFiles(env.ctx, src, Collections.singletonList(src.getCurrentPath().combine("report.txt")),
				container, new ArrayList<String>(Arrays.asList(BOB, CAROL)), null);
		env.runServices();

		// The shared folder is named after the recipients in the order given, with the sharer's
		// folder inside.
		String folder = "/Shared/bob, carol/CyberSafe admin";
		assertEquals("numbers", read(container.getFS().getPath(folder + "/report.txt")));
		// the folder key is given to both users
		Path conf = drive.getRawFS().getPath("/box" + folder + "/" + CSCloudConf.DEFAULT_FILE_NAME);
		// The check is that load() returns for each user from the config under the container's raw
		// "/box" folder.
		for(String user : Arrays.asList(BOB, CAROL))
			new CSCloudConf(conf, user).load();

		// synced, the folder is shared with them on Drive: in Bob's "shared with me" he reads the file
		GDriveLocation bobs = env.addDrive(BOB);
		bobs.setCurrentPath(bobs.getFS().getPath("/__shared__"));
		Path shared = bobs.getFS().getPath("/__shared__/CyberSafe admin/report.txt");
		// Drive sync runs in the background, so this polls. Bob's "shared with me" must hold
		// exactly one entry.
		waitFor(() -> Util.listDir(bobs.getCurrentPath().getDirectory()).size() == 1 && shared.exists());
		assertTrue(CloudTestEnv.isEncrypted(bobs.getRawFS().getPath(shared.getPathString())));
		// The read below runs as Bob: his certificate is made the admin certificate first.
		Preferences.getPreferences(env.ctx).edit().putString(Preferences.ADMIN_CERT_NAME, BOB).commit();
		assertEquals("numbers", read(shared));
		String folderId = drive.getRawFS().getPath("/box" + folder).getDriveId();
		for(String user : Arrays.asList(BOB, CAROL))
			assertEquals("writer", env.server.getStore().getPermission(ADMIN, folderId, DriveStore.getPermissionId(user)).getRole());

		// the notification opens the "sharing completed" dialog
		NotificationManager nm = (NotificationManager) env.ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// The share result is posted as notification 1000. Its content intent carries the dialog's
		// arguments.
		Notification n = shadowOf(nm).getNotification(1000);
		Intent content = shadowOf(n.contentIntent).getSavedIntent();
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class, content).setup().get();
		CloudShareCompletedDialog.newInstance(content.getExtras()).show(activity.getSupportFragmentManager(), CloudShareCompletedDialog.TAG);
		// Idling the main looper lets the fragment transaction commit, so the dialog exists before
		// its views are read.
		shadowOf(Looper.getMainLooper()).idle();
		CloudShareCompletedDialog d = (CloudShareCompletedDialog) activity.getSupportFragmentManager().findFragmentByTag(CloudShareCompletedDialog.TAG);
		((CheckBox) d.getDialog().findViewById(R.id.delete_source_files)).setChecked(true);
		((CheckBox) d.getDialog().findViewById(R.id.send_notifications)).setChecked(true);
		// android.R.id.button1 is the dialog's positive button. With both boxes ticked, it wipes
		// the source and starts a mail to the recipients in the given order.
		d.getDialog().findViewById(android.R.id.button1).performClick();
		env.runServices();

		assertFalse(source.exists());
		// The started activity is a chooser, and the mail intent is inside its EXTRA_INTENT.
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { BOB, CAROL }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		// the notification's delete action wipes them too and leaves the notification without it
		Files.write(source.toPath(), "numbers".getBytes());
		// The dialog already wiped the file, so it is rewritten above. actions[1] is the delete
		// action, and afterwards one action remains.
		env.ctx.startService(shadowOf(n.actions[1].actionIntent).getSavedIntent());
		env.runServices();
		assertFalse(source.exists());
		assertEquals(1, shadowOf(nm).getNotification(1000).actions.length);

		// a copy into the synced container offers sharing: its action asks whom to share with
		Files.write(source.toPath(), "numbers".getBytes());
		FileOpsService.copyFiles(env.ctx, SrcDstRec.fromPaths(src, container, false, Collections.singletonList(src.getCurrentPath().combine("report.txt"))), false);
		env.runServices();
		// The copy notification is found by its first action being titled with the "share" string.
		Notification copied = shadowOf(nm).getAllNotifications().stream()
				.filter(x -> x.actions != null && env.ctx.getString(R.string.share).equals(x.actions[0].title.toString())).findFirst().get();
		FileManagerActivity fm = Robolectric.buildActivity(FileManagerActivity.class, shadowOf(copied.actions[0].actionIntent).getSavedIntent()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Tapping Share must open the user picker for a result.
		assertEquals(UserManagerActivity.class.getName(), shadowOf(fm).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// Closed here so its files are released.
		container.close(false);
	}
}
