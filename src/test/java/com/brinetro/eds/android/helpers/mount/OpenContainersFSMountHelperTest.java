package com.brinetro.eds.android.helpers.mount;

import android.content.Context;

import com.brinetro.eds.Settings;
import com.brinetro.eds.android.helpers.Preferences;
import com.brinetro.eds.android.helpers.locations.LocationsManagerSpec;
import com.brinetro.eds.container.EdsContainer;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.fuse.FuseMountIFS;
import com.brinetro.eds.fs.std.StdFs;
import com.brinetro.eds.fs.util.FileStat;
import com.brinetro.eds.locations.ContainerBasedLocation;
import com.brinetro.eds.locations.DeviceBasedLocation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.brinetro.eds.android.helpers.mount.DeviceStandIn.upcall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OpenContainersFSMountHelperTest
{
	@Rule
	public DeviceStandIn _device = new DeviceStandIn();

	/**
	 * Mode 3: open containers served through OCFS, a loop device over the container's OCFS file,
	 * then a kernel mount (or ntfs-3g for NTFS); unlinking the OCFS file closes the container.
	 */
	@Test
	public void mountsOverOcfsAndLoopDevice() throws Exception
	{
		_device.start(true);
		Context ctx = RuntimeEnvironment.getApplication();
		Settings s = _device.settings(0);
		String box = new File(_device.getRoot(), "box.eds").getPath();
		// 3 << 20 = 3,145,728 bytes, with password "pw".
		EdsContainer.create(StdFs.getStdFs().getPath(box), 3 << 20, "pw".getBytes(), Collections.<Path>emptyList()).close(false);
		ContainerBasedLocation loc = new ContainerBasedLocation(new DeviceBasedLocation(box), s);
		loc.setPassword("pw".getBytes());
		loc.open();
		LocationsManagerSpec lm = LocationsManagerSpec.getLocationsManager();
		lm.addNewLocation(loc, false);
		// The mount point is <root>/mnt/<id>. The OCFS mount point comes from preferences.
		String id = loc.getId(), mp = _device.getRoot() + "/mnt/" + id, ocfs = Preferences.OCFS_MOUNT_POINT(ctx).getPath();

		// The vfat mount is made and unmounted first, then the NTFS helper mounts the same
		// location, so the log holds the sequence twice.
		new OpenContainersFSMountHelper(ctx, s, lm).mount(loc);
		loc.getMountInfo().getLocationMounter().unmount(loc, false);
		new NTFSOCFSMountHelper(ctx, s, lm).mount(loc);
		LoopBasedMountedLocationInfo mi = (LoopBasedMountedLocationInfo) loc.getMountInfo();
		assertEquals(3, mi.getMountMode());
		assertEquals("/dev/block/loop0", mi.getPathToDevice());
		Field f = OpenContainersFSMountHelper.class.getDeclaredField("_openContainersFS");
		f.setAccessible(true);
		FuseMountIFS ocfsMount = (FuseMountIFS) f.get(null);
		// The OCFS root lists two entries. The container's entry is the second and is named by the
		// location id.
		FileStat[] list = (FileStat[]) upcall(ocfsMount, "readDir", "/");
		assertEquals(2, list.length);
		assertEquals(id, list[1].fileName);
		// The container's OCFS file is exactly the size of its volume.
		assertEquals(loc.getEdsContainer().getVolumeLayout().getVolumeSize(), ((FileStat) upcall(ocfsMount, "getAttr", "/" + id)).size);
		// Unlinking through the FUSE callback closes the container, as the native side would.
		upcall(ocfsMount, "unlink", "/" + id);
		assertFalse(loc.isOpen());
		mi.getLocationMounter().unmount(loc, false);
		assertNull(loc.getMountInfo());

		List<String> calls = new ArrayList<String>();
		// su lines and is_* probes are dropped. fuse_init's varying parts are fixed up, e.g.
		// "<files>/est123.tmp <x> 4567 false" becomes "<files>/est.tmp <ocfs> N false".
		for(String c : _device.calls())
			if(!c.startsWith("su ") && !c.startsWith("eds-setup is_"))
				calls.add(c.startsWith("eds-setup fuse_init") ? c.replaceFirst("/est\\d+\\.tmp \\S+ \\d+", "/est.tmp " + ocfs + " N") : c);
		String fuseInit = "eds-setup fuse_init " + s.getAppFilesPath() + "/est.tmp " + ocfs + " N false",
				loop = "losetup -f -s -o 0 " + ocfs + "/" + id, unmount = "eds-setup unmount_path " + mp + " false true",
				detach = "losetup -d /dev/block/loop0", unmountOcfs = "eds-setup unmount_path " + ocfs + " true true";
		// Per helper: OCFS fuse_init, losetup over the container file at offset 0, the mount,
		// unmount of the mount point, loop detach, then a forced unmount of OCFS.
		assertEquals(List.of(fuseInit, loop, "mount -t vfat -o uid=1000,gid=1000,fmask=0000,dmask=0000 /dev/block/loop0 " + mp,
				unmount, detach, unmountOcfs, fuseInit, loop, "ntfs-3g -o uid=1000,umask=000,fmask=0000,dmask=0000 /dev/block/loop0 " + mp,
				unmount, detach, unmountOcfs), calls);
	}
}
