package com.brinetro.eds.android.helpers.drawer;

import android.graphics.drawable.Drawable;

import com.galronix.cybersafe.mobile.R;

/**
 * The settings entry.
 */
public class SettingsMenuItem extends DrawerMenuItemBase
{
	public SettingsMenuItem(DrawerController drawerController)
	{
		super(drawerController);
	}

	@Override
	public String getTitle()
	{
		return getDrawerController().getActivity().getString(R.string.settings);
	}

	@Override
	public Drawable getIcon()
	{
		return getDrawerController().getActivity().getResources().getDrawable(android.R.drawable.ic_menu_preferences);
	}
}
