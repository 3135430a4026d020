package com.brinetro.eds.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.android.helpers.locations.LocationsManagerSpec;
import com.brinetro.eds.android.helpers.mount.LoopBasedMountedLocationInfo;
import com.brinetro.eds.android.settings.UserSettings;
import com.brinetro.eds.locations.ContainerBasedLocation;
import com.brinetro.eds.locations.LocationsManager;

/**
 * Runs while containers are open and an inactivity time is set: closes the containers whose files
 * were not reached for longer than that time, then stops when none is left open.
 */
public class LocationsService extends Service
{
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Removing first keeps repeated starts from queueing several checks.
		_handler.removeCallbacks(_check);
		_handler.post(_check);
		// After a restart, the first check stops the service again if nothing is open.
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		_handler.removeCallbacks(_check);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	private void closeInactiveContainers()
	{
		int maxTime = UserSettings.getSettings(this).getMaxContainerInactivityTime();
		LocationsManager lm = LocationsManagerSpec.getLocationsManager();
		// With no inactivity limit set, or nothing open, there is nothing to watch.
		if(maxTime <= 0 || !lm.hasOpenContainer())
		{
			stopSelf();
			return;
		}
		long now = SystemClock.elapsedRealtime();
		for(ContainerBasedLocation c : lm.getLoadedContainers())
			if(c.isOpenOrMounted() && now - getLastActivityTicks(c) > maxTime)
				try
				{
					lm.unmountAndCloseLocation(c, false);
				}
				catch(Exception e)
				{
					// A container that fails to close is logged, and the others are still checked.
					Logger.log(e);
				}
		// The next check runs after the shorter of maxTime and a minute: 10 s gives every 10 s, 30
		// min gives every minute.
		_handler.postDelayed(_check, Math.min(maxTime, CHECK_PERIOD));
	}

	private static long getLastActivityTicks(ContainerBasedLocation c)
	{
		long res = c.getLastActivityTicks();
		// For loop-mounted containers, the later of the two activity times counts.
		if(c.getMountInfo() instanceof LoopBasedMountedLocationInfo)
			res = Math.max(res, ((LoopBasedMountedLocationInfo) c.getMountInfo()).getLastAccessTicks());
		return res;
	}

	private static final int CHECK_PERIOD = 60 * 1000;
	private final Handler _handler = new Handler(Looper.getMainLooper());
	private final Runnable _check = new Runnable()
	{
		@Override
		public void run()
		{
			closeInactiveContainers();
		}
	};
}
