package com.brinetro.eds.android.helpers.drawer;

import android.graphics.drawable.Drawable;

import com.galronix.cybersafe.mobile.R;

/**
 * Title and icon of the containers entry; subclasses show the containers list.
 */
public class SafeMenuItem extends DrawerMenuItemBase
{
	public SafeMenuItem(DrawerController drawerController)
	{
		super(drawerController);
	}

	@Override
	public String getTitle()
	{
		return getDrawerController().getActivity().getString(R.string.containers);
	}

	@Override
	public Drawable getIcon()
	{
		// Title and icon are resolved on each call from the current activity, so they follow its
		// configuration.
		return getDrawerController().getActivity().getResources().getDrawable(R.drawable.ic_closed_safe);
	}
}
