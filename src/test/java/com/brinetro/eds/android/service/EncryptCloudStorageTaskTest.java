package com.brinetro.eds.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.brinetro.eds.android.activities.filemanager.FileListViewAdapter;
import com.brinetro.eds.android.activities.filemanager.ReadDirTask;

import com.brinetro.eds.android.settings.UserSettings;
import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.RandomAccessIO;
import com.brinetro.eds.locations.GDriveLocation;
import com.galronix.cybersafe.mobile.R;
import com.galronix.cybersafe.mobile.sync.CloudTestEnv;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.concurrent.CancellationException;

@RunWith(RobolectricTestRunner.class)
public class EncryptCloudStorageTaskTest
{
	@Rule
	public CloudTestEnv env = new CloudTestEnv();

	@Test
	public void folderIsEncryptedInPlaceAndItsPlainCopiesGoWhenClosed() throws Exception
	{
		GDriveLocation loc = env.addDrive(CloudTestEnv.ADMIN);
		Path docs = loc.getFS().getPath("/docs");
		loc.getFS().getPath("/docs/sub").makeFullPath();
		CloudTestEnv.write(docs.combine("a.txt"), "alpha");
		CloudTestEnv.write(loc.getFS().getPath("/docs/sub/b.txt"), "beta");
		// "encrypt current folder" in the browser
		loc.setCurrentPath(docs);
		assertFalse(loc.isEncrypted());
		FileOpsService.encryptCloudStorage(env.ctx, loc, Collections.singletonList(docs));
		env.runServices();

		// The config file sits in the folder on the raw Drive view. The files are encrypted there
		// but read as plain text through getFS().
		assertTrue(loc.getRawFS().getPath("/docs/cybersafe.cloud.conf").isFile());
		assertTrue(loc.isEncrypted());
		for(String p : new String[] { "/docs/a.txt", "/docs/sub/b.txt" })
			assertTrue(p, CloudTestEnv.isEncrypted(loc.getRawFS().getPath(p)));
		assertEquals("alpha", CloudTestEnv.read(loc.getFS().getPath("/docs/a.txt")));
		assertEquals("beta", CloudTestEnv.read(loc.getFS().getPath("/docs/sub/b.txt")));
		// the file browser marks them with a lock
		final FileListViewAdapter rows = new FileListViewAdapter(env.ctx);
		rows.add(ReadDirTask.createRecord(loc, loc.getFS().getPath("/docs/a.txt"), env.ctx));
		final FrameLayout list = new FrameLayout(env.ctx);
		// The lock icon appears asynchronously, so this polls and idles the main looper each
		// round.
		CloudTestEnv.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return rows.getView(0, null, list).findViewById(R.id.fsbMiniIcon).getVisibility() == View.VISIBLE;
		});

		// the plain copies made on the way stay in the location's mirror until it is closed
		java.io.File mirror = new java.io.File(FileOpsService.getLocationMirror(UserSettings.getSettings(env.ctx).getWorkDir(),
				env.ctx, loc.getId()).getCurrentPath().getPathString());
		assertTrue(new java.io.File(mirror, "docs/a.txt").isFile());
		loc.close(false);
		// Closing the location removes its plain copies from the mirror. A closed location must
		// refuse getCurrentPath() with IOException.
		assertFalse(new java.io.File(mirror, "docs").exists());
		try
		{
			loc.getCurrentPath();
			fail("a closed location gave its files");
		}
		catch(IOException expected)
		{
		}
	}

	@Test
	public void filesOfAnEncryptedFolderKeepTheirData() throws Exception
	{
		GDriveLocation loc = env.addDrive(CloudTestEnv.ADMIN);
		Path docs = loc.getFS().getPath("/docs");
		docs.makeFullPath();
		// plain files made before the folder was encrypted
		String big = "s" + new String(new char[4999]).replace('\0', 'p');
		// Written through the raw view before checkCloudConf(), so they stay plain inside the
		// encrypted folder.
		CloudTestEnv.write(loc.getRawFS().getPath("/docs/big.txt"), big);
		CloudTestEnv.write(loc.getRawFS().getPath("/docs/small.txt"), "small");
		loc.setCurrentPath(docs);
		loc.checkCloudConf();
		// read from their start; a short one opened for writing gets no header over its data
		for(String name : new String[] { "big.txt", "small.txt" })
		{
			RandomAccessIO io = docs.combine(name).getFile().getRandomAccessIO(File.AccessMode.ReadWrite);
			assertEquals('s', io.read());
			io.close();
		}
		// Opening "small" read-write and closing it must leave its raw bytes as they were.
		assertEquals("small", CloudTestEnv.read(loc.getRawFS().getPath("/docs/small.txt")));
		// a flush in mid-block, then more data
		OutputStream out = docs.combine("f.txt").getFile().getOutputStream();
		out.write('a');
		out.flush();
		// The file ends up as 1 + 5000 = 5001 bytes across the mid-block flush.
		out.write(big.getBytes());
		out.close();
		assertTrue(("a" + big).equals(CloudTestEnv.read(docs.combine("f.txt"))));
		// a write in a later block, then the file cut before that block
		RandomAccessIO io = docs.combine("g.txt").getFile().getRandomAccessIO(File.AccessMode.ReadWrite);
		io.write("hello".getBytes(), 0, 5);
		// Extends the file far past "hello". setLength(5) must drop everything after it, leaving
		// just "hello".
		io.seek(200000);
		io.write('x');
		io.setLength(5);
		io.close();
		assertEquals("hello", CloudTestEnv.read(docs.combine("g.txt")));
	}

	@Test
	public void cancelWhileWritingBackKeepsTheWholeFile() throws Throwable
	{
		GDriveLocation loc = env.addDrive(CloudTestEnv.ADMIN);
		Path docs = loc.getFS().getPath("/docs");
		docs.makeFullPath();
		// 50,000 characters, so the task's progress passes text.length() only after more than one
		// full pass over the file.
		String text = new String(new char[50000]).replace('\0', 'x');
		CloudTestEnv.write(docs.combine("a.txt"), text);
		loc.setCurrentPath(docs);
		FileOpsService.encryptCloudStorage(env.ctx, loc, Collections.singletonList(docs));
		// cancelled once the temporary copy is made, while it is written back
		EncryptCloudStorageTask task = new EncryptCloudStorageTask()
		{
			@Override
			protected void incProcessedSize(long size)
			{
				super.incProcessedSize(size);
				// Cancels once progress exceeds one pass, i.e. while the temporary copy is written
				// back.
				if(_currentStatus.processed.totalSize > text.length())
					cancel();
			}
		};
		try
		{
			// The intent queued by encryptCloudStorage is run on this subclass directly, so the
			// override applies.
			task.doWork(env.ctx, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
			fail();
		}
		catch(CancellationException expected)
		{
		}
		// Despite the cancel, the file must still hold all 50,000 characters.
		assertEquals(text.length(), CloudTestEnv.read(loc.getFS().getPath("/docs/a.txt")).length());
	}
}
