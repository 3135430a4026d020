package com.brinetro.eds.android.helpers.mount;

import android.net.Uri;

import com.brinetro.eds.Settings;
import com.brinetro.eds.fs.fuse.FuseException;
import com.brinetro.eds.fs.std.StdFs;
import com.brinetro.eds.locations.OMLocationBase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class FuseMountHelperTest
{
	@Rule
	public DeviceStandIn _device = new DeviceStandIn();

	@Test
	public void mountsAndUnmountsThroughEdsSetup() throws Exception
	{
		_device.start(true);
		TestLocation loc = new TestLocation(_device.settings(0));
		// The mount point is the MOUNT_PATH setting plus the location id: <root>/mnt/7.
		String mp = new File(_device.getRoot(), "mnt/7").getPath();
		FuseMountHelper mh = new FuseMountHelper(RuntimeEnvironment.getApplication(), loc._settings);

		mh.mount(loc);
		MountedLocationInfo mi = loc.getMountInfo();
		assertEquals(2, mi.getMountMode());
		assertSame(mh, mi.getLocationMounter());
		assertEquals(mp, mi.getMountPath().getPathString());
		mh.unmount(loc, false);

		assertNull(loc.getMountInfo());
		List<String> calls = _device.calls();
		// The second flag of unmount_path mirrors unmount()'s argument: unmount(loc, false) logs
		// "false true". The temp file name and the number vary, so they are matched by pattern.
		assertTrue(calls.toString(), calls.get(1).matches("eds-setup fuse_init \\S+/est\\d+\\.tmp " + mp + " \\d+ true"));
		assertEquals("eds-setup unmount_path " + mp + " false true", calls.get(calls.size() - 1));
	}

	/**
	 * Mode 2 sends commands to edsmntd, logged with the "edsmntd" prefix. unmount(loc, true) also
	 * logs a direct "true true" unmount_path.
	 */
	@Test
	public void mountsThroughEdsmntd() throws Exception
	{
		_device.start(true);
		TestLocation loc = new TestLocation(_device.settings(2));
		FuseMountHelper mh = new FuseMountHelper(RuntimeEnvironment.getApplication(), loc._settings);
		mh.installEdsmntd();
		assertTrue(Mounter.isEdsmntdInstalled() && Mounter.isEdsmntdStarted(loc._settings));

		mh.mount(loc);
		mh.unmount(loc, true);
		EdsmntdFuncExec.executeEdsmntdCommand(loc._settings, "reload");

		String calls = String.join("\n", _device.calls());
		assertTrue(calls, calls.contains("\nedsmntd eds-setup fuse_init '"));
		assertTrue(calls, calls.contains("\nedsmntd eds-setup --send-result unmount_path '"));
		assertTrue(calls, calls.contains("\neds-setup unmount_path " + loc.getMountPathString() + " true true\n"));
		assertTrue(calls, calls.endsWith("\nedsmntd reload"));
	}

	@Test
	public void mountsThroughDebuggerdAndMountMaster() throws Exception
	{
		_device.start(true);
		// Both modes run in one test, so the whole log can be matched in order. Mode 3 logs a
		// debuggerd_exec before each eds-setup call, and mode 4 logs an su --mount-master call.
		for(int mode : new int[]{3, 4})
		{
			TestLocation loc = new TestLocation(_device.settings(mode));
			FuseMountHelper mh = new FuseMountHelper(RuntimeEnvironment.getApplication(), loc._settings);
			mh.mount(loc);
			mh.unmount(loc, false);
			assertNull(loc.getMountInfo());
		}
		String calls = String.join("\n", _device.calls());
		assertTrue(calls, calls.matches("eds-setup debuggerd_exec \\S+ \\S+\neds-setup fuse_init .* true\n"
				+ "eds-setup debuggerd_exec \\S+ \\S+\neds-setup unmount_path \\S+ false true\n"
				+ "su --mount-master -c \\S+\neds-setup fuse_init .* true\nsu --mount-master -c \\S+\neds-setup unmount_path \\S+ false true"));
	}

	@Test
	public void mountWithoutRootFails() throws Exception
	{
		_device.start(false);
		TestLocation loc = new TestLocation(_device.settings(0));
		try
		{
			new FuseMountHelper(RuntimeEnvironment.getApplication(), loc._settings).mount(loc);
			fail();
		}
		catch(FuseException e)
		{
			assertNull(loc.getMountInfo());
			assertTrue(_device.calls().isEmpty());
		}
	}

	/**
	 * A mountable location over the device's file system.
	 */
	private class TestLocation extends OMLocationBase
	{
		/**
		 * Location id "7" over the device file system. open() does nothing.
		 */
		TestLocation(Settings settings)
		{
			super(settings);
			_settings = settings;
			_locationId = "7";
			getSharedData().fs = StdFs.getStdFs();
		}

		/**
		 * Must match the mount point built from MOUNT_PATH and the id "7".
		 */
		String getMountPathString()
		{
			return new File(_device.getRoot(), "mnt/7").getPath();
		}

		@Override
		public void open()
		{
		}

		@Override
		public Uri getLocationUri()
		{
			return Uri.parse("file:///");
		}

		final Settings _settings;
	}
}
