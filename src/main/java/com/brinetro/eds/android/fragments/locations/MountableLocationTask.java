package com.brinetro.eds.android.fragments.locations;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.brinetro.eds.android.helpers.opener.LocationOpenerFragment;
import com.brinetro.eds.locations.Location;
import com.brinetro.eds.locations.LocationMounter;
import com.brinetro.eds.locations.Mountable;

/**
 * Opens a location and, when the argument should_mount_location is set, mounts it (unless it is
 * mounted already) with the mounter initMounter gives.
 */
public abstract class MountableLocationTask extends LocationOpenerFragment.OpenLocationTaskFragment
{
	public static final String ARG_SHOULD_MOUNT = "should_mount_location";

	@Override
	protected void initTask(FragmentActivity activity)
	{
		super.initTask(activity);
		// The application context, because the retained task outlives the activity and the mounter
		// runs on the worker thread.
		_context = activity.getApplicationContext();
	}

	@Override
	protected void procLocation(TaskState state, Location location, Bundle param) throws Exception
	{
		// The location is opened first; the mount follows.
		super.procLocation(state, location, param);
		// A missing flag reads as false, so the task only opens. A location already mounted is
		// left as is.
		if(param.getBoolean(ARG_SHOULD_MOUNT) && location instanceof Mountable && !((Mountable) location).isMounted())
			initMounter((Mountable) location).mount((Mountable) location);
	}

	protected Context _context;

	protected abstract LocationMounter initMounter(Mountable location) throws Exception;
}
