/*
 * Mounts a container by first making sure the shared FUSE mount of OpenContainersFS is up, and
 * then letting the base loop-device mount use the container's file inside that mount as its
 * backing file. The FUSE mount is stored in a static field, so every instance shares it. It is
 * created on the first mount and taken down once no other loaded container is still mounted in
 * OCFS mode. The loop device is set up with no key and a zero offset.
 */
package com.brinetro.eds.android.helpers.mount;

import android.content.Context;

import com.brinetro.eds.ApplicationException;
import com.brinetro.eds.IVolumeLayout;
import com.brinetro.eds.Settings;
import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.android.helpers.Preferences;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.fuse.FuseException;
import com.brinetro.eds.fs.fuse.FuseMountIFS;
import com.brinetro.eds.fs.std.StdFs;
import com.brinetro.eds.locations.ContainerBasedLocation;
import com.brinetro.eds.locations.LocationsManager;
import com.brinetro.eds.locations.Mountable;

import java.io.File;
import java.io.IOException;

public class OpenContainersFSMountHelper extends SystemFsMountHelper
{
	public OpenContainersFSMountHelper(Context context, Settings settings, LocationsManager lm)
	{
		super(context, settings);
		_locationsManager = lm;
	}

	@Override
	public void mount(Mountable location) throws Exception
	{
		// The shared mount has to exist before the base mount looks for the backing file inside
		// it.
		checkOpenContainersFs();
		try
		{
			super.mount(location);		
		}
		catch(Exception e)
		{
			// Takes the shared mount down again if nothing else uses it; the empty ID excludes no
			// location unless one has an empty ID.
			unmountOCFSIfUnused("");
			throw e;
		}
	}
	
	@Override
	public LoopBasedMountedLocationInfo createMountInfo()
	{
		return new LoopBasedMountedLocationInfo(this, Preferences.MOUNT_MODE_OCFS);
	}
	
	@Override
	protected String getBackingFilePath(ContainerBasedLocation containerInfo)
	{
		File mp = Preferences.OCFS_MOUNT_POINT(_context);
		// The backing file is the mount point plus the location ID, which is the name
		// OpenContainersFS gives that container; for example, ID abc resolves to the file abc
		// under the mount point.
		return new File(mp.getAbsolutePath(), containerInfo.getId()).getPath();
	}
	
	@Override
	public void unmount(Mountable location, boolean force) throws Exception
	{
		super.unmount(location, force);
		// This location's ID is excluded in case it still counts as mounted, so its own entry
		// cannot keep the shared mount alive.
		unmountOCFSIfUnused(location.getId());
	}
	
	@Override
	protected byte[] getKeyForLoopDevice(IVolumeLayout vl)
	{
		return null;
	}
	
	@Override
	protected long getOffsetForLoopDevice(IVolumeLayout vl)
	{
		return 0;
	}
	
	private void checkOpenContainersFs() throws Exception
	{
		if(_openContainersFS == null)
		{
			Path mp = prepareOCFSMountPoint();
			OpenContainersFS ocfs = new OpenContainersFS(_locationsManager);
			_openContainersFS = new FuseMountIFS(_context, _settings, ocfs, mp);
			try
			{
				Logger.debug("Mounting ocfs.");
				_openContainersFS.mount(false);
				Logger.debug("OCFS has been mounted.");
			}
			catch (Exception e)
			{
				// The field is reset on failure so that the next mount attempt tries again.
				_openContainersFS = null;
				throw e;
			}			
		}
	}
	
	private void unmountOCFSIfUnused(String exceptId) throws FuseException
	{
		for(ContainerBasedLocation cont: _locationsManager.getLoadedContainers())
		{
			// A single other loaded container mounted in OCFS mode is enough to keep the shared
			// mount up.
			if(!cont.getId().equals(exceptId) && cont.isMounted() && cont.getMountInfo().getMountMode() == Preferences.MOUNT_MODE_OCFS)
				return;
		}
		unmountOCFS();
	}
	
	private void unmountOCFS() throws FuseException
	{
		if(_openContainersFS != null)
		{
			Logger.debug("Unmounting ocfs.");
			// If unmounting throws, the field stays set and a later call tries again.
			_openContainersFS.unmount(true, true);
			_openContainersFS = null;
			Logger.debug("OCFS has been unmounted.");
		}
	}
	
	private Path prepareOCFSMountPoint() throws ApplicationException
	{
		Logger.debug("Preparing ocfs mount point.");
		try
		{
			Path mp = StdFs.getStdFs().getPath(Preferences.OCFS_MOUNT_POINT(_context).getPath());
			// The directory is created only when it is missing.
			if(!mp.isDirectory())
				mp.makeFullPath();
			Logger.debug("OCFS mount point has been created.");
			return mp;
		}
		catch (IOException e)
		{
			throw new ApplicationException("Failed creating ocfs mount point", e);
		}
	}

	
	private final LocationsManager _locationsManager;
	/**
	 * Static, so all helper instances share one OCFS mount and its lifetime.
	 */
	private static FuseMountIFS _openContainersFS;
}
