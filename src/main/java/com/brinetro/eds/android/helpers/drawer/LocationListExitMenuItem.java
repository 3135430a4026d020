package com.brinetro.eds.android.helpers.drawer;

import android.graphics.drawable.Drawable;

import com.galronix.cybersafe.mobile.R;

/**
 * The "stop service and exit" entry of the locations list's drawer.
 */
public class LocationListExitMenuItem extends DrawerMenuItemBase
{
	public LocationListExitMenuItem(DrawerController drawerController)
	{
		super(drawerController);
	}

	@Override
	public String getTitle()
	{
		return getDrawerController().getActivity().getString(R.string.stop_service_and_exit);
	}

	@Override
	public Drawable getIcon()
	{
		return getDrawerController().getActivity().getResources().getDrawable(R.drawable.ic_menu_exit);
	}
}
