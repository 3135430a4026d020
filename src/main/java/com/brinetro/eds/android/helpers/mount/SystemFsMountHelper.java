package com.brinetro.eds.android.helpers.mount;

import android.content.Context;

import com.brinetro.eds.ApplicationException;
import com.brinetro.eds.ExecuteExternalProgramAsRoot;
import com.brinetro.eds.IVolumeLayout;
import com.brinetro.eds.Settings;
import com.brinetro.eds.UnmountFailedException;
import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.android.helpers.Preferences;
import com.brinetro.eds.container.EdsContainer;
import com.brinetro.eds.locations.ContainerBasedLocation;
import com.brinetro.eds.locations.Mountable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Mounts an open container with the kernel, mode 3: a loop device over a backing file (the
 * container file, decrypted with the volume key, or a decrypted image a subclass names) and a
 * system mount of the volume's file system on it. The root commands run through the mount
 * namespace workaround the settings choose.
 */
public abstract class SystemFsMountHelper extends Mounter
{
	/**
	 * NTFS volumes are mounted by ntfs-3g instead of the kernel.
	 */
	public static boolean isNtfs(EdsContainer container)
	{
		try
		{
			// A file system type that can't be read counts as not NTFS.
			return container != null && "ntfs".equals(container.getFileSystemType());
		}
		catch(IOException e)
		{
			Logger.log(e);
			return false;
		}
	}

	public SystemFsMountHelper(Context context, Settings settings)
	{
		super(context, settings);
	}

	@Override
	public void mount(Mountable location) throws Exception
	{
		ContainerBasedLocation ci = (ContainerBasedLocation) location;
		if(ci.getEdsContainer() == null)
			throw new ApplicationException("The container is not open");
		IVolumeLayout vl = ci.getEdsContainer().getVolumeLayout();
		LoopBasedMountedLocationInfo mi = createMountInfo();
		mi.setMountPath(prepareMountPoint(location));
		// The loop device is attached first; its path is what mountDevice mounts and what unmount
		// detaches.
		mi.setPathToDevice(attachLoopDevice(getBackingFilePath(ci), getKeyForLoopDevice(vl), getOffsetForLoopDevice(vl),
				ci.getExternalSettings().shouldOpenReadOnly()));
		try
		{
			mountDevice(ci, mi);
		}
		catch(Exception e)
		{
			// The loop device is detached so a failed mount leaves nothing attached; the mount
			// error is then rethrown.
			executeAsRoot("losetup", "-d", mi.getPathToDevice());
			throw e;
		}
		// Mount info is set only after a full mount, so a failed mount leaves the location without
		// it.
		location.setMountInfo(mi);
	}

	/**
	 * A failed unmount keeps the mount info, since the volume is still mounted.
	 */
	@Override
	public void unmount(Mountable location, boolean force) throws Exception
	{
		LoopBasedMountedLocationInfo mi = (LoopBasedMountedLocationInfo) location.getMountInfo();
		if(mi != null)
			try
			{
				// The path is unmounted before its loop device is detached. The last argument is
				// true only when the mount point is the default one under the mount base path.
				executeEdsSetupFunc("unmount_path", mi.getMountPath().getPathString(), force, location.getCustomMountPath() == null);
				executeAsRoot("losetup", "-d", mi.getPathToDevice());
			}
			catch(ApplicationException e)
			{
				throw new UnmountFailedException(e);
			}
		// Reached after a good unmount, or when there was no mount info at all.
		location.setMountInfo(null);
	}

	@Override
	public abstract LoopBasedMountedLocationInfo createMountInfo();

	/**
	 * Mounts the volume's file system (FAT unless the boot sector says exFAT) on the loop device,
	 * readable and writable by every app.
	 */
	protected void mountDevice(ContainerBasedLocation containerInfo, LoopBasedMountedLocationInfo mi) throws ApplicationException, IOException
	{
		String type = containerInfo.getEdsContainer().getFileSystemType();
		// Files and folders belong to uid and gid 1000, and the 0000 masks give everyone read,
		// write and execute.
		String opts = "uid=1000,gid=1000,fmask=0000,dmask=0000";
		if(containerInfo.getExternalSettings().shouldOpenReadOnly())
			opts += ",ro";
		if(isSEPolicyInstalled(_settings))
			opts += ",context=u:object_r:sdcard_internal:s0";
		// Any type other than exfat is mounted as vfat.
		executeAsRoot("mount", "-t", "exfat".equals(type) ? "exfat" : "vfat", "-o", opts, mi.getPathToDevice(), mi.getMountPath().getPathString());
	}

	protected String getBackingFilePath(ContainerBasedLocation containerInfo) throws IOException
	{
		return containerInfo.getContainerLocation().getCurrentPath().getPathString();
	}

	protected byte[] getKeyForLoopDevice(IVolumeLayout vl)
	{
		return vl.getMasterKey();
	}

	protected long getOffsetForLoopDevice(IVolumeLayout vl)
	{
		return vl.getEncryptedDataOffset();
	}

	/**
	 * Attaches a free loop device and returns its path: losetup -f -s [-r] -o OFFSET FILE. With a
	 * key eds-setup attaches a decrypting one (the cipher's data unit numbers count 512-byte units
	 * from the start of the file).
	 */
	protected String attachLoopDevice(String file, byte[] key, long offset, boolean readOnly) throws ApplicationException
	{
		if(key != null)
			return executeEdsSetupFunc("attach_crypt_loop", file, offset, readOnly, toHex(key)).trim();
		List<String> args = new ArrayList<String>();
		args.add("losetup");
		args.add("-f");
		// -s prints the device that -f picked; that output becomes the returned path.
		args.add("-s");
		if(readOnly)
			args.add("-r");
		args.add("-o");
		// The offset is in bytes; 131072, for example, skips the first 128 KiB of the file.
		args.add(String.valueOf(offset));
		args.add(file);
		return executeAsRoot(args.toArray(new String[args.size()])).trim();
	}

	/**
	 * Runs a program as root in the mount namespace of the chosen workaround; returns its output.
	 */
	protected String executeAsRoot(String... argv) throws ApplicationException
	{
		// The same switch as in executeEdsSetupFunc, so losetup, mount and unmount all run in one
		// namespace.
		switch(getMountNSWorkaroundMode())
		{
			case Preferences.MOUNT_NS_WORKAROUND_NONE:
				return ExecuteExternalProgramAsRoot.executeAndReadString(argv);
			case Preferences.MOUNT_NS_WORKAROUND_EDSMNTD:
				EdsmntdFuncExec fe = new EdsmntdFuncExec(_settings);
				try
				{
					return fe.executeEdsmntdFunc("exec", true, true, argv);
				}
				finally
				{
					// The connection to edsmntd is closed even when the call fails.
					fe.close();
				}
			case Preferences.MOUNT_NS_WORKAROUND_DEBUGGERD:
				return DebuggerdCommandExec.executeAndReadString(_context, argv);
			case Preferences.MOUNT_NS_WORKAROUND_SUPERSU:
				return ExecuteExternalProgramAsRoot.executeAsMountMaster(argv);
			default:
				throw new ApplicationException("Wrong workaround method");
		}
	}

	/**
	 * Runs an eds-setup function as root the same way.
	 */
	protected String executeEdsSetupFunc(String func, Object... params) throws ApplicationException
	{
		switch(getMountNSWorkaroundMode())
		{
			case Preferences.MOUNT_NS_WORKAROUND_NONE:
				return EdsSetupFuncExecCtx.executeFunc(_settings, func, params);
			case Preferences.MOUNT_NS_WORKAROUND_EDSMNTD:
				return EdsmntdFuncExec.executeRemoteEdsSetupFuncAndWait(_settings, func, params);
			case Preferences.MOUNT_NS_WORKAROUND_DEBUGGERD:
				return EdsSetupFuncExecDebuggerd.executeFunc(_context, _settings, func, params);
			case Preferences.MOUNT_NS_WORKAROUND_SUPERSU:
				return EdsSetupFuncExecCtx.executeFuncAsMountMaster(_settings, func, params);
			default:
				throw new ApplicationException("Wrong workaround method");
		}
	}

	private static String toHex(byte[] data)
	{
		StringBuilder sb = new StringBuilder();
		for(byte b : data)
			sb.append(String.format("%02x", b & 0xFF));
		return sb.toString();
	}
}
