package com.brinetro.eds.android.helpers;

import android.content.Context;

/**
 * Guards the temporary files folder: whatever writes or wipes temporary copies holds
 * getSyncObject(), so a wipe never meets a copy being made. One per process.
 */
public class TempFilesMonitor
{
	public static synchronized TempFilesMonitor getMonitor(Context context)
	{
		// Made once; every later call returns the same instance.
		if(_instance == null)
			_instance = new TempFilesMonitor();
		return _instance;
	}

	public Object getSyncObject()
	{
		return _syncObject;
	}

	private static TempFilesMonitor _instance;
	/**
	 * Final, so every holder synchronizes on the same object for the life of the process.
	 */
	private final Object _syncObject = new Object();
}
