package com.brinetro.eds.locations;

import com.brinetro.eds.android.helpers.mount.MountedLocationInfo;

public interface Mountable extends Openable
{
	/**
	 * OMLocationBase keeps this in the shared data, so all copies see one mount.
	 */
	MountedLocationInfo getMountInfo();
	void setMountInfo(MountedLocationInfo info);
	boolean isMounted();
	/**
	 * The mount path chosen for this location, or null for the default one.
	 */
	String getCustomMountPath();
}
