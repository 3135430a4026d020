/*
 * Records which mounter mounted a location, its mount mode constant and its mount paths. The
 * mounter and mode are fixed at construction, while both paths are set afterwards and stay null
 * until then.
 */
package com.brinetro.eds.android.helpers.mount;

import com.brinetro.eds.fs.Path;
import com.brinetro.eds.locations.LocationMounter;

public class MountedLocationInfo
{
	public MountedLocationInfo(LocationMounter mounter, int mountMode)
	{
		_mounter = mounter;
		_mountMode = mountMode;
	}
	
	public LocationMounter getLocationMounter()
	{
		return _mounter;
	}
	
	public void setMountPath(Path mountPath)
	{
		_mountPath = mountPath;		
	}
	
	public Path getMountPath()
	{
		return _mountPath;
	}
	
	public void setCommonMountPath(Path mountPath)
	{
		_commonMountPath = mountPath;		
	}
	
	public Path getCommonMountPath()
	{
		return _commonMountPath;
	}
	
	/**
	 * Compared against the Preferences MOUNT_MODE constants, for example by
	 * OpenContainersFSMountHelper to find containers that still depend on the shared OCFS mount.
	 */
	public int getMountMode()
	{
		return _mountMode;
	}
	
	private final LocationMounter _mounter;
	private Path _mountPath, _commonMountPath;	
	private final int _mountMode;
}
