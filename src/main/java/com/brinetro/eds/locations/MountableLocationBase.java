package com.brinetro.eds.locations;

import com.brinetro.eds.android.helpers.mount.MountedLocationInfo;
import com.brinetro.eds.fs.FileSystem;

/**
 * Holds the state that all copies of one location share.
 */
public abstract class MountableLocationBase
{
	public static class SharedData
	{
		protected SharedData()
		{
		}

		/** The open file system; null while the location is closed. */
		public FileSystem fs;
		/**
		 * Null while not mounted; shared by all copies like fs.
		 */
		public MountedLocationInfo mountInfo;
	}
}
