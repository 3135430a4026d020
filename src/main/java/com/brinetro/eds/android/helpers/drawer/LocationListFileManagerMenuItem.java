package com.brinetro.eds.android.helpers.drawer;

/**
 * The device and network shares entry of the locations list's drawer.
 */
public class LocationListFileManagerMenuItem extends FileManagerMenuItem
{
	public LocationListFileManagerMenuItem(DrawerController drawerController)
	{
		super(drawerController);
	}
}
