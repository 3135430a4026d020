package com.brinetro.eds.android.fragments;

import static com.brinetro.eds.android.activities.filemanager.FileManagerFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.brinetro.eds.android.activities.ContainerSettingsActivity;
import com.brinetro.eds.android.activities.filemanager.FileManagerActivity;
import com.brinetro.eds.android.helpers.Preferences;
import com.brinetro.eds.android.helpers.locations.ContainerBasedLocationSpec;
import com.brinetro.eds.locations.GDriveLocation;
import com.galronix.cybersafe.mobile.R;
import com.galronix.cybersafe.mobile.certs.activities.AdminKeyActivity;
import com.galronix.cybersafe.mobile.sync.CloudTestEnv;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/**
 * The file manager on a Google Drive account (the Drive stand-in server).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudBrowserTest
{
	@Rule
	public CloudTestEnv env = new CloudTestEnv();

	@Test
	public void driveIsBrowsedAndSharedWithMeOpensFromTheMenu() throws Exception
	{
		// The admin browses their own drive; alice shares report.txt with the admin.
		GDriveLocation drive = env.addDrive(CloudTestEnv.ADMIN), alice = env.addDrive("alice@example.com");
		write(drive.getFS().getPath("/docs/a.txt"), "a");
		write(alice.getFS().getPath("/report.txt"), "r");
		alice.sharePath(alice.getFS().getPath("/report.txt"), Arrays.asList(CloudTestEnv.ADMIN));
		FileManagerActivity a = start(browseIntent(drive));
		assertEquals(Arrays.asList("docs"), names(a));
		click(a, "docs");
		assertEquals(Arrays.asList("..", "a.txt"), names(a));
		// The shared items are listed like a folder, with a ".." row.
		menu(a, R.id.share_with_me);
		waitRead(a);
		assertEquals(Arrays.asList("..", "report.txt"), names(a));
	}

	@Test
	public void folderEncryptedAfterTheMissingAdminKeyIsSetAndShowsLocks() throws Exception
	{
		GDriveLocation drive = env.addDrive(CloudTestEnv.ADMIN);
		write(drive.getFS().getPath("/docs/a.txt"), "a");
		// With no admin cert stored, encrypting has to ask for an admin key first.
		Preferences.getPreferences(env.ctx).edit().remove(Preferences.ADMIN_CERT_NAME).commit();
		ActivityController<FileManagerActivity> c = launch(browseIntent(drive));
		FileManagerActivity a = c.get();
		click(a, "docs");
		menu(a, R.id.encrypt);
		// Encrypting does not go ahead; AdminKeyActivity is started for a result instead.
		Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(AdminKeyActivity.class.getName(), ask.getComponent().getClassName());
		// what AdminKeyActivity does once a key is made or imported
		Preferences.getPreferences(env.ctx).edit().putString(Preferences.ADMIN_CERT_NAME, CloudTestEnv.ADMIN).commit();
		// The result is delivered between pause and resume, the way it arrives when the user comes
		// back from another screen.
		c.pause();
		// The request's own extras are sent back with the result.
		shadowOf(a).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtras(ask));
		c.resume();
		env.runServices();

		// Checked on the raw file system, which holds the stored bytes.
		assertTrue(CloudTestEnv.isEncrypted(drive.getRawFS().getPath("/docs/a.txt")));
		// Leaving and entering again reads the folder anew, so the rows show the new state.
		click(a, "..");
		click(a, "docs");
		// Row 1 is a.txt because row 0 is "..".
		waitFor(() -> a.getAdapter().getView(1, null, list(a)).findViewById(R.id.fsbMiniIcon).getVisibility() == View.VISIBLE);
	}

	@Test
	public void folderSyncedWithAPickedSafeGetsItsFilesEncrypted() throws Exception
	{
		GDriveLocation drive = env.addDrive(CloudTestEnv.ADMIN);
		drive.getFS().getPath("/box").makeFullPath();
		ContainerBasedLocationSpec safe = openContainer(env.newFolder("safe"));
		write(safe.getFS().getPath("/n.txt"), "n");
		FileManagerActivity a = start(browseIntent(drive));
		contextMenu(a, "box", R.id.encrypt_and_sync);
		// The first choice of the dialog is clicked.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		ActivityController<ContainerSettingsActivity> s = Robolectric.buildActivity(ContainerSettingsActivity.class, shadowOf(a).getNextStartedActivity()).setup();
		// The settings screen finishes by itself once it is done.
		waitFor(() -> s.get().isFinishing());

		// The expected sync path is the drive location moved to /box.
		GDriveLocation box = (GDriveLocation) drive.copy();
		box.setCurrentPath(drive.getFS().getPath("/box"));
		assertEquals(box.getLocationUri().toString(), safe.getInternalSettings().getSyncPath());
		CloudTestEnv.waitFor(() -> drive.getFS().getPath("/box/n.txt").exists());
		// the sync gives the cloud folder a config first, so what it uploads is encrypted
		assertTrue(CloudTestEnv.isEncrypted(drive.getRawFS().getPath("/box/n.txt")));
		// stops its sync
		safe.close(false);
	}
}
