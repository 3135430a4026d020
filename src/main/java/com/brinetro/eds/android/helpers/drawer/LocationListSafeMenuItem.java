package com.brinetro.eds.android.helpers.drawer;

/**
 * The containers entry of the locations list's drawer.
 */
public class LocationListSafeMenuItem extends SafeMenuItem
{
	public LocationListSafeMenuItem(DrawerController drawerController)
	{
		super(drawerController);
	}
}
