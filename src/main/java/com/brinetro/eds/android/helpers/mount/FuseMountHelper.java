/*
 * Mounts a location's file system through FUSE at a prepared mount point and attaches mount info
 * to the location. The FuseMountIFS object is kept in a field so that unmount can tear it down
 * later.
 */
package com.brinetro.eds.android.helpers.mount;

import android.content.Context;

import com.brinetro.eds.Settings;
import com.brinetro.eds.UnmountFailedException;
import com.brinetro.eds.android.helpers.Preferences;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.fuse.FuseException;
import com.brinetro.eds.fs.fuse.FuseMountIFS;
import com.brinetro.eds.locations.Mountable;

public class FuseMountHelper extends Mounter 
{
	public FuseMountHelper(Context context, Settings settings)
	{
		super(context, settings);
	}
	
	@Override
	public void mount(Mountable location) throws Exception
	{
		Path mountPath = prepareMountPoint(location);
		// The FUSE mount serves the location's own file system object at the prepared path.
		_fuseMount = new FuseMountIFS(_context, _settings, location.getFS(), mountPath);
		_fuseMount.mount(true);			
		MountedLocationInfo mi = createMountInfo();
		mi.setMountPath(mountPath);
		// Mount info is attached only after the FUSE mount succeeds, so a failed mount leaves the
		// location without any.
		location.setMountInfo(mi);				
	}
	
	@Override
	public void unmount(Mountable location, boolean force) throws Exception
	{
		if(_fuseMount != null)
		{
			try
			{
				// The second argument is true only when the location has no custom mount path.
				_fuseMount.unmount(force, location.getCustomMountPath() == null);
			}
			catch (FuseException e)
			{
				// The field is left set when unmounting fails, so a later unmount call tries
				// again.
				throw new UnmountFailedException(e);
			}
			_fuseMount = null;
		}
		// Runs even when no FUSE mount is held, so the location always ends up without mount info.
		location.setMountInfo(null);
	}
	
	@Override
	public MountedLocationInfo createMountInfo()
	{
		return new MountedLocationInfo(this, Preferences.MOUNT_MODE_FUSE_IFS);
	}
	
	private FuseMountIFS _fuseMount;
}
