package com.brinetro.eds.fs.fuse;

import com.brinetro.eds.android.helpers.mount.DeviceStandIn;
import com.brinetro.eds.android.settings.UserSettings;
import com.brinetro.eds.fs.std.StdFs;
import com.brinetro.eds.fs.util.FileStat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.brinetro.eds.android.helpers.mount.DeviceStandIn.upcall;

/**
 * The FUSE callbacks of a mounted file system, called as the native side calls them: the instance
 * found by file system id, then its upcalls with the paths FUSE gives.
 */
@RunWith(RobolectricTestRunner.class)
public class FuseMountIFSTest
{
	@Rule
	public DeviceStandIn _device = new DeviceStandIn();

	@Test
	public void servesFileSystemCallbacks() throws Exception
	{
		_device.start(true);
		File root = _device.newFolder("files");
		Files.write(new File(root, "a.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
		FuseMountIFS mount = new FuseMountIFS(RuntimeEnvironment.getApplication(), new UserSettings(RuntimeEnvironment.getApplication()),
				StdFs.getStdFs(), StdFs.getStdFs().getPath(_device.newFolder("mnt").getPath()));
		mount.mount(true);
		try
		{
			// These are full local paths, as FUSE hands them to the upcalls.
			String a = root + "/a.txt", d = root + "/d";

			FileStat st = (FileStat) upcall(mount, "getAttr", a);
			assertEquals("a.txt", st.fileName);
			assertEquals(5, st.size);
			assertFalse(st.isDir);
			try
			{
				upcall(mount, "getAttr", root + "/missing");
				fail();
			}
			catch(NativeError e)
			{
				// A missing file must surface as ENOENT inside NativeError so the native side can
				// return the errno.
				assertEquals(NativeError.ENOENT, e.errno);
			}

			upcall(mount, "makeDir", d);
			assertTrue(((FileStat) upcall(mount, "getAttr", d)).isDir);
			List<String> names = new ArrayList<String>();
			for(FileStat s : (FileStat[]) upcall(mount, "readDir", root.getPath()))
				names.add(s.fileName);
			// readDir also lists the "." and ".." entries.
			assertTrue(names.containsAll(List.of(".", "..", "a.txt", "d")));

			int h = (Integer) upcall(mount, "open", a, true, true, 0);
			// This writes at offset 5, right after "hello", which grows the file from 5 to 11
			// bytes.
			upcall(mount, "write", h, " world".getBytes(StandardCharsets.UTF_8), 5L);
			byte[] buf = new byte[11];
			// The upcall returns the count read. Reading from offset 0 gets all 11 bytes.
			assertEquals(11, upcall(mount, "read", h, buf, 0L));
			assertArrayEquals("hello world".getBytes(StandardCharsets.UTF_8), buf);
			upcall(mount, "release", h);

			upcall(mount, "rename", a, d + "/b.txt");
			// A size of 11 shows the written data moved with the rename.
			assertEquals(11, ((FileStat) upcall(mount, "getAttr", d + "/b.txt")).size);
			upcall(mount, "unlink", d + "/b.txt");
			assertFalse(new File(d, "b.txt").exists());
		}
		finally
		{
			// Unmounting in finally keeps a failed assertion from leaving the mount behind.
			mount.unmount(false, false);
		}
	}
}
