/*
 * Mounts a container as NTFS on top of the shared open-containers FUSE mount. The base class
 * prepares a device backed by the container's file inside that mount, and mountDevice passes the
 * device to a separate NTFS3GMountHelper built with the same context and settings.
 */
package com.brinetro.eds.android.helpers.mount;

import android.content.Context;

import com.brinetro.eds.ApplicationException;
import com.brinetro.eds.Settings;
import com.brinetro.eds.locations.ContainerBasedLocation;
import com.brinetro.eds.locations.LocationsManager;

import java.io.IOException;

public class NTFSOCFSMountHelper extends OpenContainersFSMountHelper
{
	public NTFSOCFSMountHelper(Context context, Settings settings, LocationsManager lm)
	{
		super(context, settings, lm);
		_ntfsMounter = new NTFS3GMountHelper(context, settings);
	}

	@Override
	protected void mountDevice(ContainerBasedLocation containerInfo, LoopBasedMountedLocationInfo mi) throws ApplicationException, IOException
	{	
		// Run first so the binary is present and current before the mount command needs it.
		_ntfsMounter.updateNTFS3G();
        _ntfsMounter.mountNTFS3GOnDevice(mi.getPathToDevice(), mi.getMountPath(), containerInfo.getExternalSettings().shouldOpenReadOnly());
	}
	
	NTFS3GMountHelper _ntfsMounter;
}
