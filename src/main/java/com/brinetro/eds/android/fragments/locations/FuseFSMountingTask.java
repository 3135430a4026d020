package com.brinetro.eds.android.fragments.locations;

import com.brinetro.eds.ApplicationException;
import com.brinetro.eds.Settings;
import com.brinetro.eds.android.helpers.Preferences;
import com.brinetro.eds.android.helpers.mount.FuseMountHelper;
import com.brinetro.eds.android.helpers.mount.Mounter;
import com.brinetro.eds.android.settings.UserSettings;
import com.brinetro.eds.locations.LocationMounter;
import com.brinetro.eds.locations.Mountable;

/**
 * Opens a location (a cloud storage) and, when asked to, mounts its file system through FUSE.
 */
public class FuseFSMountingTask extends MountableLocationTask
{
	@Override
	protected LocationMounter initMounter(Mountable location) throws Exception
	{
		Settings settings = UserSettings.getSettings(_context);
		// The mount-mode check comes first, so a disabled mode is never reported as missing FUSE.
		// Either failure throws before a mounter is made.
		if(settings.getMountMode() == Preferences.MOUNT_MODE_NONE)
			throw new ApplicationException("Mounting is disabled");
		if(!Mounter.checkFuse(settings))
			throw new ApplicationException("Can't use selected mount mode because fuse is not available");
		return new FuseMountHelper(_context, settings);
	}
}
