package com.brinetro.eds.android.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.brinetro.eds.android.helpers.Preferences;
import com.brinetro.eds.android.helpers.locations.LocationsManagerSpec;
import com.brinetro.eds.android.settings.UserSettings;
import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.FileSystem;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.errors.NoFreeSpaceLeftException;
import com.brinetro.eds.fs.std.StdFs;
import com.brinetro.eds.fs.util.FileSystemWrapper;
import com.brinetro.eds.fs.util.FileWrapper;
import com.brinetro.eds.fs.util.SrcDstRec;
import com.brinetro.eds.fs.util.Util;
import com.brinetro.eds.locations.DeviceBasedLocation;
import com.brinetro.eds.locations.Location;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileOpsServiceTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Runs before and after each test. Settings and the global locations manager are static and
	 * would otherwise carry over between tests.
	 */
	@Before
	@After
	public void forgetOtherTests()
	{
		UserSettings.closeSettings();
		LocationsManagerSpec.setGlobalLocationsManager(null);
	}

	@Test
	public void copyFolderTreeToAnotherFolder() throws Exception
	{
		java.io.File src = tree(tmp.newFolder("src")), dst = tmp.newFolder("dst");
		DeviceBasedLocation srcLoc = new DeviceBasedLocation(src.getPath());
		FileOpsService.copyFiles(ctx, SrcDstRec.fromPaths(srcLoc, new DeviceBasedLocation(dst.getPath()), false,
				Collections.singletonList(srcLoc.getCurrentPath().combine("tree"))), false);
		run(startedService());

		assertEquals(read(new java.io.File(src, "tree")), read(new java.io.File(dst, "tree")));
		// A copy leaves the source tree in place.
		assertTrue(new java.io.File(src, "tree/sub/b.txt").isFile());
		assertEquals(ctx.getString(R.string.files_have_been_copied),
				notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void deleteRemovesFilesAsTheyAre() throws Exception
	{
		HookFs fs = new HookFs();
		Location loc = new HookLocation(fs, tree(tmp.newFolder("d")));
		FileOpsService.deleteFiles(ctx, SrcDstRec.fromPathsNoDest(loc, true, Collections.singletonList(loc.getCurrentPath().combine("tree"))));
		run(startedService());

		assertFalse(new java.io.File(tmp.getRoot(), "d/tree").exists());
		// HookFs records a file's content at deletion, so a plain delete shows b.txt still holding
		// "bb".
		assertEquals("bb", fs.deleted.get("b.txt"));
		assertEquals(ctx.getString(R.string.files_have_been_deleted),
				notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void wipeOverwritesFilesBeforeDeletingThem() throws Exception
	{
		HookFs fs = new HookFs();
		Location loc = new HookLocation(fs, tree(tmp.newFolder("d")));
		// folders before their contents, as in the records of a finished copy
		FileOpsService.wipeFiles(ctx, SrcDstRec.fromPathsNoDest(loc, false, Collections.singletonList(loc.getCurrentPath().combine("tree"))));
		run(startedService());

		assertFalse(new java.io.File(tmp.getRoot(), "d/tree").exists());
		assertEquals(2, fs.deleted.size());
		// The wiped file keeps its length of 4 but not its content, so it was overwritten before
		// deletion.
		String wiped = fs.deleted.get("a.txt");
		assertEquals("aaaa".length(), wiped.length());
		assertFalse("aaaa".equals(wiped));
	}

	@Test
	public void cancelledCopyStops() throws Exception
	{
		java.io.File src = tmp.newFolder("src"), dst = tmp.newFolder("dst");
		DeviceBasedLocation srcLoc = new DeviceBasedLocation(src.getPath());
		java.util.ArrayList<Path> paths = new java.util.ArrayList<Path>();
		for(String n : new String[] {"1.txt", "2.txt", "3.txt"})
		{
			write(new java.io.File(src, n), n);
			paths.add(srcLoc.getCurrentPath().combine(n));
		}
		// "writing" signals the first write reached HookFs. "release" holds that write until the
		// cancel is queued, with a 10-second cap either way.
		final CountDownLatch writing = new CountDownLatch(1), release = new CountDownLatch(1);
		HookFs fs = new HookFs()
		{
			@Override
			void onWrite() throws IOException
			{
				writing.countDown();
				try
				{
					release.await(10, TimeUnit.SECONDS);
				}
				catch(InterruptedException e)
				{
					throw new IOException(e);
				}
			}
		};
		FileOpsService.copyFiles(ctx, SrcDstRec.fromPaths(srcLoc, new HookLocation(fs, dst), false, paths), false);
		// Built by hand so the cancel can go to the same service instance as a second command
		// (startId 2).
		ServiceController<FileOpsService> c = Robolectric.buildService(FileOpsService.class, startedService()).create().startCommand(0, 1);
		assertTrue(writing.await(10, TimeUnit.SECONDS));
		// the user taps Cancel in the progress notification
		Intent cancel = shadowOf(notifications().get(0).actions[0].actionIntent).getSavedIntent();
		c.withIntent(cancel).startCommand(0, 2);
		release.countDown();
		run(c);

		// Even the file being written when cancel came must be gone. A cancel leaves no
		// notification and no toast.
		assertArrayEquals(new String[0], dst.list());
		assertEquals(0, notifications().size());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noFreeSpaceIsReported() throws Exception
	{
		java.io.File src = tree(tmp.newFolder("src")), dst = tmp.newFolder("dst");
		HookFs fs = new HookFs()
		{
			@Override
			void onWrite() throws IOException
			{
				// Every write fails. The user gets the no-free-space toast, and no partial a.txt
				// is left in dst.
				throw new NoFreeSpaceLeftException();
			}
		};
		DeviceBasedLocation srcLoc = new DeviceBasedLocation(src.getPath());
		FileOpsService.copyFiles(ctx, SrcDstRec.fromPaths(srcLoc, new HookLocation(fs, dst), false,
				Collections.singletonList(srcLoc.getCurrentPath().combine("tree/a.txt"))), false);
		run(startedService());

		assertEquals(ctx.getString(R.string.err_no_free_space_left), ShadowToast.getTextOfLatestToast());
		assertArrayEquals(new String[0], dst.list());
	}

	@Test
	public void tempCopiesKeepTheirPathsInTheLocationMirror() throws Exception
	{
		java.io.File dir = tree(tmp.newFolder("d"));
		DeviceBasedLocation loc = new DeviceBasedLocation(dir.getPath());
		FileOpsService.prepareTempFile(ctx, loc, Collections.singletonList(loc.getCurrentPath().combine("tree/sub/b.txt")));
		run(startedService());

		String mirror = FileOpsService.getLocationMirror(UserSettings.getSettings(ctx).getWorkDir(), ctx, loc.getId()).getCurrentPath().getPathString();
		// The mirror keeps the full source path: <mirror><dir>/tree/sub/b.txt.
		assertEquals("bb", read(new java.io.File(mirror + dir.getPath(), "tree/sub")).get("b.txt"));
	}

	@Test
	public void mimeTypeMapSettingComesFirst() throws Exception
	{
		ctx.getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString(Preferences.EXTENSIONS_MIME, "abc text/x-abc\n.Doc=application/x-doc").commit();
		FileSystem fs = StdFs.getStdFs();
		assertEquals("text/x-abc", FileOpsService.getMimeTypeFromExtension(ctx, fs.getPath("/x/a.ABC")));
		assertEquals("application/x-doc", FileOpsService.getMimeTypeFromExtension(ctx, fs.getPath("/x/b.doc")));
		assertEquals("*/*", FileOpsService.getMimeTypeFromExtension(ctx, fs.getPath("/x/c.qqq")));
	}

	/**
	 * Device files whose writes call onWrite and whose deletes keep the content they had.
	 */
	static class HookFs extends FileSystemWrapper
	{
		HookFs()
		{
			super(StdFs.getStdFs());
		}

		void onWrite() throws IOException
		{
		}

		@Override
		public File getFile(final Path path) throws IOException
		{
			final File base = super.getFile(path);
			return new FileWrapper(path, base)
			{
				@Override
				public OutputStream getOutputStream() throws IOException
				{
					return new FilterOutputStream(base.getOutputStream())
					{
						@Override
						public void write(byte[] b, int off, int len) throws IOException
						{
							onWrite();
							out.write(b, off, len);
						}
					};
				}

				@Override
				public void delete() throws IOException
				{
					// Read before deleting. ISO-8859-1 maps each byte to one char, so the string
					// length equals the byte count, e.g. 4 for a.txt.
					java.io.ByteArrayOutputStream content = new java.io.ByteArrayOutputStream();
					Util.copyStream(base.getInputStream(), content);
					deleted.put(path.getFileName(), content.toString("ISO-8859-1"));
					base.delete();
				}
			};
		}

		final Map<String, String> deleted = new HashMap<String, String>();
	}

	/**
	 * Wraps the current path so that file operations on this location go through the HookFs.
	 */
	static class HookLocation extends DeviceBasedLocation
	{
		HookLocation(HookFs fs, java.io.File dir)
		{
			super(dir.getPath());
			_fs = fs;
		}

		@Override
		public FileSystem getFS()
		{
			return _fs;
		}

		@Override
		public Path getCurrentPath()
		{
			return _fs.wrapPath(super.getCurrentPath());
		}

		private final HookFs _fs;
	}

	private Intent startedService()
	{
		// Takes the next started service intent. Each call consumes one.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	private static void run(Intent intent) throws InterruptedException
	{
		// Single command with startId 1.
		run(Robolectric.buildService(FileOpsService.class, intent).create().startCommand(0, 1));
	}

	/**
	 * Lets the UI thread run the completions until the service stops itself.
	 */
	private static void run(ServiceController<FileOpsService> c) throws InterruptedException
	{
		// Polls every 5 ms for up to 20 seconds. A final idle runs completions posted during the
		// stop before destroy().
		long end = System.currentTimeMillis() + 20000;
		while(!shadowOf(c.get()).isStoppedBySelf())
		{
			assertTrue("the service did not stop", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		shadowOf(Looper.getMainLooper()).idle();
		c.destroy();
	}

	private java.util.List<Notification> notifications()
	{
		return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * dir/tree/a.txt "aaaa" and dir/tree/sub/b.txt "bb".
	 */
	private static java.io.File tree(java.io.File dir) throws IOException
	{
		write(new java.io.File(dir, "tree/a.txt"), "aaaa");
		write(new java.io.File(dir, "tree/sub/b.txt"), "bb");
		return dir;
	}

	private static void write(java.io.File f, String s) throws IOException
	{
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), s.getBytes("UTF-8"));
	}

	/**
	 * Relative path to content of every file below dir; folders as "/".
	 */
	private static Map<String, String> read(java.io.File dir) throws IOException
	{
		// E.g. for src this gives {"tree": "/", "tree/a.txt": "aaaa", "tree/sub": "/",
		// "tree/sub/b.txt": "bb"}. A missing or unreadable dir gives an empty map.
		Map<String, String> res = new HashMap<String, String>();
		java.io.File[] files = dir.listFiles();
		if(files != null)
			for(java.io.File f : files)
				if(f.isDirectory())
				{
					res.put(f.getName(), "/");
					for(Map.Entry<String, String> e : read(f).entrySet())
						res.put(f.getName() + "/" + e.getKey(), e.getValue());
				}
				else
					res.put(f.getName(), new String(Files.readAllBytes(f.toPath()), "UTF-8"));
		return res;
	}
}
