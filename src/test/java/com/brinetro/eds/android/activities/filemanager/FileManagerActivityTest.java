package com.brinetro.eds.android.activities.filemanager;

import static com.brinetro.eds.android.activities.filemanager.FileManagerFixture.*;
import static org.junit.Assert.assertEquals;

import com.brinetro.eds.android.helpers.locations.ContainerBasedLocationSpec;
import com.brinetro.eds.fs.FileSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

}
