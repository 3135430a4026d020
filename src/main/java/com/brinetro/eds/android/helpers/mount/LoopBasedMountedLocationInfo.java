/*
 * Extends mount info with a device path and a last access time taken from
 * SystemClock.elapsedRealtime, which OpenContainersFS updates on every read and write of the
 * container.
 */
package com.brinetro.eds.android.helpers.mount;

import android.os.SystemClock;

import com.brinetro.eds.locations.LocationMounter;

public class LoopBasedMountedLocationInfo extends MountedLocationInfo
{	
	public LoopBasedMountedLocationInfo(LocationMounter mounter, int mountMode)
	{
		super(mounter, mountMode);
	}

	public String getPathToDevice()
	{
		return _pathToDevice;
	}
	
	public void setPathToDevice(String pathToDevice)
	{
		_pathToDevice = pathToDevice;
	}

	public long getLastAccessTicks()
	{
		return _lastAccessTicks;
	}
	
	public void setLastAccessTicks(long lastAccessTicks)
	{
		_lastAccessTicks = lastAccessTicks;
	}

	
	private String _pathToDevice;
	/**
	 * Starts at construction time, so a freshly mounted location counts as just used; the clock is
	 * monotonic milliseconds since boot and is not affected by changes to the wall clock.
	 */
	private long _lastAccessTicks = SystemClock.elapsedRealtime();
}
