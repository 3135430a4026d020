package com.brinetro.eds.android.activities.filemanager;

import static com.brinetro.eds.android.activities.filemanager.FileManagerFixture.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.brinetro.eds.android.helpers.Preferences;
import com.brinetro.eds.android.helpers.locations.ContainerBasedLocationSpec;
import com.brinetro.eds.fs.FileSystem;
import com.galronix.cybersafe.mobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileManagerActivityTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs both before and after each test, so no settings or opened location carry over between
	 * tests.
	 */
	@Before
	@After
	public void fresh()
	{
		reset();
	}

	@Test
	public void browseContainerIntoFolderAndUp() throws Exception
	{
		ContainerBasedLocationSpec box = openContainer(tmp.getRoot());
		FileSystem fs = box.getFS();
		write(fs.getPath("/docs/b.txt"), "b");
		write(fs.getPath("/docs/a.txt"), "a");
		write(fs.getPath("/z.txt"), "z");
		FileManagerActivity a = start(browseIntent(box));
		// Folders come before files, and the root of a container has no ".." row.
		assertEquals(Arrays.asList("docs", "z.txt"), names(a));

		click(a, "docs");
		// Inside a folder ".." comes first, then files by name, even though b.txt was written
		// before a.txt.
		assertEquals(Arrays.asList("..", "a.txt", "b.txt"), names(a));
		assertEquals("/docs", a.getLocation().getCurrentPath().getPathString());
		click(a, "..");
		assertEquals(Arrays.asList("docs", "z.txt"), names(a));
	}

	@Test
	public void sortOrderChosenFromTheMenuIsKeptForTheNextFolder() throws Exception
	{
		ContainerBasedLocationSpec box = openContainer(tmp.getRoot());
		FileSystem fs = box.getFS();
		write(fs.getPath("/a.txt"), "a");
		write(fs.getPath("/b.txt"), "bbb");
		write(fs.getPath("/docs/c.txt"), "c");
		write(fs.getPath("/docs/d.txt"), "ddd");
		FileManagerActivity a = start(browseIntent(box));
		assertEquals(Arrays.asList("docs", "a.txt", "b.txt"), names(a));

		menu(a, R.id.sort);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's list positions are the sort constants, so the checked position is the
		// current mode.
		assertEquals(Preferences.FB_SORT_FILENAME_ASC, d.getListView().getCheckedItemPosition());
		shadowOf(d).clickOnItem(Preferences.FB_SORT_SIZE_DESC);
		// Picking a mode reads the folder again in the background.
		waitRead(a);
		assertEquals(Arrays.asList("docs", "b.txt", "a.txt"), names(a));
		click(a, "docs");
		// The size order is kept in the next folder: d.txt (3 bytes) comes before c.txt (1 byte).
		assertEquals(Arrays.asList("..", "d.txt", "c.txt"), names(a));
	}
}
