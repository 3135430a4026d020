package com.brinetro.eds.android.fragments;

import static com.brinetro.eds.android.activities.filemanager.FileManagerFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brinetro.eds.android.activities.HelpViewerActivity;
import com.brinetro.eds.android.activities.LocationsListActivity;
import com.brinetro.eds.android.activities.SettingsActivity;
import com.brinetro.eds.android.activities.filemanager.FileManagerActivity;
import com.brinetro.eds.android.dialogs.HintsDialog;
import com.brinetro.eds.android.helpers.Preferences;
import com.brinetro.eds.android.helpers.locations.ContainerBasedLocationSpec;
import com.brinetro.eds.android.helpers.locations.LocationsManagerSpec;
import com.brinetro.eds.android.service.FileOpsService;
import com.brinetro.eds.fs.FileSystem;
import com.brinetro.eds.fs.util.SrcDstSingle;
import com.brinetro.eds.locations.DeviceBasedLocation;
import com.brinetro.eds.locations.Location;
import com.galronix.cybersafe.mobile.certs.activities.UserManagerActivity;
import com.galronix.cybersafe.mobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ContainerBrowserFragmentTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	@After
	public void fresh()
	{
		reset();
	}

	@Test
	public void deviceFileCopiedAndPastedIntoContainer() throws Exception
	{
		ContainerBasedLocationSpec box = openContainer(tmp.newFolder("box"));
		// The source is a device folder holding a.txt with the text "plain".
		DeviceBasedLocation dir = device("a.txt");
		FileManagerActivity dev = start(browseIntent(dir));
		select(dev, "a.txt");
		menu(dev, R.id.copy);
		// Copy keeps the selection, and paste uses it in another file manager opened on the
		// container.
		FileManagerActivity in = start(browseIntent(box));
		menu(in, R.id.paste);
		// Paste only starts the operation; the toast confirms that.
		assertEquals(ctx().getString(R.string.copy_operation_has_started), ShadowToast.getTextOfLatestToast());
		runService();

		// the shown folder is read again when the copy ends
		waitRead(in);
		assertEquals(Arrays.asList("a.txt"), names(in));
		assertEquals("plain", read(box.getFS().getPath("/a.txt")));
		// Copying leaves the source in place.
		assertTrue(dir.getCurrentPath().combine("a.txt").exists());
	}

	@Test
	public void cutAndPasteMovesOutOfContainer() throws Exception
	{
		ContainerBasedLocationSpec box = openContainer(tmp.newFolder("box"));
		write(box.getFS().getPath("/docs/a.txt"), "secret");
		FileManagerActivity in = start(browseIntent(box));
		click(in, "docs");
		select(in, "a.txt");
		menu(in, R.id.cut);
		DeviceBasedLocation dir = new DeviceBasedLocation(tmp.newFolder("dev").getPath());
		menu(start(browseIntent(dir)), R.id.paste);
		runService();

		assertEquals("secret", read(dir.getCurrentPath().combine("a.txt")));
		// Cut removes the source once it has been pasted.
		assertFalse(box.getFS().getPath("/docs/a.txt").exists());
	}

	@Test
	public void deleteAsksFirstAndNoKeepsTheFile() throws Exception
	{
		ContainerBasedLocationSpec box = openContainer(tmp.newFolder("box"));
		write(box.getFS().getPath("/a.txt"), "a");
		FileManagerActivity a = start(browseIntent(box));
		select(a, "a.txt");
		menu(a, R.id.delete);
		// No starts no service and also clears the selection.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
		assertTrue(browser(a).getSelectedRecords().isEmpty());

		// The selection is made again because No cleared it.
		select(a, "a.txt");
		menu(a, R.id.delete);
		answer(DialogInterface.BUTTON_POSITIVE);
		runService();
		assertFalse(box.getFS().getPath("/a.txt").exists());
	}

	@Test
	public void wipeOnDeviceFolder() throws Exception
	{
		DeviceBasedLocation dir = device("a.txt");
		FileManagerActivity a = start(browseIntent(dir));
		select(a, "a.txt");
		menu(a, R.id.wipe);
		// Wipe asks first as well; yes starts the service.
		answer(DialogInterface.BUTTON_POSITIVE);
		runService();

		assertFalse(dir.getCurrentPath().combine("a.txt").exists());
	}

	@Test
	public void renameFromContextMenu() throws Exception
	{
		ContainerBasedLocationSpec box = openContainer(tmp.newFolder("box"));
		write(box.getFS().getPath("/old.txt"), "text");
		FileManagerActivity a = start(browseIntent(box));
		contextMenu(a, "old.txt", R.id.rename);
		DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("RenameFileDialog");
		((EditText) d.getDialog().findViewById(android.R.id.edit)).setText("new.txt");
		// In this dialog button2 confirms the new name.
		d.getDialog().findViewById(android.R.id.button2).performClick();
		runService();

		FileSystem fs = box.getFS();
		assertEquals("text", read(fs.getPath("/new.txt")));
		assertFalse(fs.getPath("/old.txt").exists());
	}

	@Test
	public void sentFilesAreDecryptedCopiesInTheChooser() throws Exception
	{
		// 4096 MB overflowed int to 0 and refused every file
		Preferences.getPreferences(ctx()).edit().putInt(Preferences.MAX_FILE_SIZE_TO_OPEN, 4096).commit();
		ContainerBasedLocationSpec box = openContainer(tmp.newFolder("box"));
		write(box.getFS().getPath("/a.txt"), "secret");
		contextMenu(start(browseIntent(box)), "a.txt", R.id.send_to);
		// The service makes the decrypted copy and then starts the chooser.
		runService();

		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri copy = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// EXTRA_STREAM points at a plain file that holds the decrypted text.
		assertEquals("secret", new String(Files.readAllBytes(new File(copy.getPath()).toPath()), "UTF-8"));
	}

	@Test
	public void propertiesOfAFileThenSelectAllAndUnselectAll() throws Exception
	{
		FileManagerActivity a = start(browseIntent(device("a.txt", "b.txt")));
		TextView info = (TextView) a.findViewById(R.id.fileInfoText);
		contextMenu(a, "a.txt", R.id.properties);
		String size = ctx().getString(R.string.size) + ": ";
		assertTrue(info.getText().toString().startsWith("a.txt\n"));
		// "plain" is 5 bytes.
		assertTrue(info.getText().toString().contains(size + "5 B"));
		menu(a, R.id.select_all);
		assertEquals(2, browser(a).getSelectedRecords().size());
		menu(a, R.id.properties);
		// With two files selected the count is shown instead of a name, with the summed size 5 + 5
		// = 10 B.
		assertEquals(ctx().getString(R.string.fm_selected_files, 2) + "\n" + size + "10 B", info.getText().toString());
		menu(a, R.id.unselect_all);
		assertTrue(browser(a).getSelectedRecords().isEmpty());
	}

	@Test
	public void fileSentByAnotherAppIsReceivedIntoTheFolder() throws Exception
	{
		ContainerBasedLocationSpec box = openContainer(tmp.newFolder("box"));
		Uri item = Uri.parse("content://other.app/files/report.txt");
		// The content resolver serves the sent item's bytes.
		shadowOf(ctx().getContentResolver()).registerInputStreamSupplier(item, () -> new ByteArrayInputStream("shared".getBytes()));
		// The intent's data is the target location, and EXTRA_STREAM is the item to receive.
		Intent send = new Intent(Intent.ACTION_SEND).setData(box.getLocationUri()).putExtra(Intent.EXTRA_STREAM, item);
		ActivityController<FileManagerActivity> c = launch(send.setClass(ctx(), FileManagerActivity.class));
		View paste = c.get().findViewById(R.id.fsbPasteButton);
		assertEquals(View.VISIBLE, paste.getVisibility());
		paste.performClick();
		runService();

		assertEquals("shared", read(box.getFS().getPath("/report.txt")));
		// The paste button is hidden once the item is received.
		assertEquals(View.GONE, paste.getVisibility());
		// not offered again once the screen is re-created
		c.recreate();
		assertEquals(View.GONE, c.get().findViewById(R.id.fsbPasteButton).getVisibility());
	}

	@Test
	public void shareFromCopyNotificationStaysForTheChosenUsers() throws Exception
	{
		ContainerBasedLocationSpec box = openContainer(tmp.newFolder("box"));
		// The share request below is for a container that has a cloud sync path.
		box.getInternalSettings().setSyncPath("gdrive://account/folder");
		Location copied = box.copy();
		copied.setCurrentPath(box.getFS().getPath("/a.txt"));
		// A SHARE_FILES request that carries the copied records.
		ActivityController<FileManagerActivity> c = launch(browseIntent(box).setAction("com.brinetro.eds.android.SHARE_FILES")
				.putExtra("src_dst_records", new SrcDstSingle(copied, copied)));
		// The users to share with are asked for first.
		Intent ask = shadowOf(c.get()).getNextStartedActivityForResult().intent;
		assertEquals(UserManagerActivity.class.getName(), ask.getComponent().getClassName());
		// The screen stays open while the users are picked.
		assertFalse(c.get().isFinishing());
		c.pause();
		shadowOf(c.get()).receiveResult(ask, Activity.RESULT_OK, new Intent(ask)
				.putStringArrayListExtra("com.galronix.cybersafe.mobile.SELECTED_USERS", new ArrayList<String>(Arrays.asList("bob"))));
		c.resume();

		Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(FileOpsService.ACTION_CLOUD_SHARE_FILES, share.getAction());
		// Paths are given inside the container, as "/a.txt".
		assertEquals(Arrays.asList("/a.txt"), share.getStringArrayListExtra(LocationsManagerSpec.ARG_PATHS));
		assertEquals(Arrays.asList("bob"), share.getStringArrayListExtra("com.galronix.cybersafe.mobile.SELECTED_USERS"));
	}

	@Test
	public void drawerEntriesOpenTheirScreens() throws Exception
	{
		DeviceBasedLocation dir = device();
		// Expected screen for each drawer position. Position 5 opens the About dialog, not a
		// screen, so its entry is null.
		String[] started = {"android.accounts.ChooseTypeAndAccountActivity", LocationsListActivity.class.getName(), LocationsListActivity.class.getName(),
				SettingsActivity.class.getName(), HelpViewerActivity.class.getName(), null, LocationsListActivity.class.getName()};
		for(int i = 0; i < started.length; i++)
		{
			FileManagerActivity a = start(browseIntent(dir));
			ListView drawer = (ListView) a.findViewById(R.id.left_drawer);
			drawer.performItemClick(null, i, i);
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(a).getNextStartedActivity();
			assertEquals(started[i], next == null ? null : next.getComponent().getClassName());
			// Positions 1 and 2 open the locations list with the section equal to the position.
			if(i == 1 || i == 2)
				assertEquals(i, next.getIntExtra(LocationsListActivity.EXTRA_SECTION, 0));
			if(i == 4)
				assertTrue(((TextView) Robolectric.buildActivity(HelpViewerActivity.class, next).setup().get()
						.findViewById(android.R.id.text1)).getText().toString().startsWith("Help"));
			if(i == 5)
				assertTrue(a.getSupportFragmentManager().findFragmentByTag("AboutDialog") != null);
		}
	}

	@Test
	public void hintOfEachSectionShowsOnce() throws Exception
	{
		ContainerBasedLocationSpec box = openContainer(tmp.newFolder("box"));
		// Each section's hint shows once: the second container start gets none, but the device
		// section still gets its own.
		assertEquals("file_manager_container", hintSection(start(browseIntent(box))));
		assertNull(hintSection(start(browseIntent(box))));
		assertEquals("file_manager_device", hintSection(start(browseIntent(device()))));
	}

	private DeviceBasedLocation device(String... files) throws Exception
	{
		// TemporaryFolder.newFolder fails if "dev" already exists, so device() can be called only
		// once per test, and not together with newFolder("dev").
		DeviceBasedLocation dir = new DeviceBasedLocation(tmp.newFolder("dev").getPath());
		for(String f : files)
			write(dir.getCurrentPath().combine(f), "plain");
		return dir;
	}

	private static void answer(int button)
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String hintSection(FileManagerActivity a)
	{
		Fragment f = a.getSupportFragmentManager().findFragmentByTag(HintsDialog.TAG);
		// The section is read from the hint fragment's arguments.
		return f == null ? null : f.getArguments().getString("hints_section");
	}
}
