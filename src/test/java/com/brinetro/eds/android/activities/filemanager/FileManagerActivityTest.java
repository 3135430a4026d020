package com.brinetro.eds.android.activities.filemanager;

import static com.brinetro.eds.android.activities.filemanager.FileManagerFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.brinetro.eds.android.activities.PasswordActivity;

import com.brinetro.eds.android.helpers.locations.ContainerBasedLocationSpec;
import com.brinetro.eds.fs.FileSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileManagerActivityTest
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
	public void browseContainerIntoFolderAndUp() throws Exception
	{
		ContainerBasedLocationSpec box = openContainer(tmp.getRoot());
		FileSystem fs = box.getFS();
		write(fs.getPath("/docs/b.txt"), "b");
		write(fs.getPath("/docs/a.txt"), "a");
		write(fs.getPath("/z.txt"), "z");
		FileManagerActivity a = start(browseIntent(box));
		assertEquals(Arrays.asList("docs", "z.txt"), names(a));

		click(a, "docs");
		assertEquals(Arrays.asList("..", "a.txt", "b.txt"), names(a));
		assertEquals("/docs", a.getLocation().getCurrentPath().getPathString());
		click(a, "..");
		assertEquals(Arrays.asList("docs", "z.txt"), names(a));
	}

	@Test
	public void closedContainerIsOpenedWithItsPasswordFirst() throws Exception
	{
		ContainerBasedLocationSpec box = openContainer(tmp.getRoot());
		write(box.getFS().getPath("/a.txt"), "a");
		box.close(false);
		ActivityController<FileManagerActivity> c = Robolectric.buildActivity(FileManagerActivity.class, browseIntent(box)).setup();
		shadowOf(Looper.getMainLooper()).idle();
		Intent ask = shadowOf(c.get()).getNextStartedActivityForResult().intent;
		assertEquals(PasswordActivity.class.getName(), ask.getComponent().getClassName());
		c.pause();
		shadowOf(c.get()).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("password", "pw".getBytes()));
		c.resume();
		waitFor(() -> names(c.get()).contains("a.txt"));
		assertTrue(box.isOpen());
	}
}
