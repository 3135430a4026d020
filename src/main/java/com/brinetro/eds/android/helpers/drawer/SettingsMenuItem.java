package com.brinetro.eds.android.helpers.drawer;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;

import com.brinetro.eds.android.activities.LocationsListActivity;
import com.brinetro.eds.android.activities.SettingsActivity;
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

	/**
	 * Opens the settings screen; the locations list opens it itself, so it hears back when the
	 * settings are saved.
	 */
	@Override
	public void onClick(int pos)
	{
		// Closes the drawer first.
		super.onClick(pos);
		FragmentActivity activity = getDrawerController().getActivity();
		// Other activities start the settings screen directly and receive no result from it.
		if(activity instanceof LocationsListActivity)
			((LocationsListActivity) activity).openSettings();
		else
			activity.startActivity(new Intent(activity, SettingsActivity.class));
	}
}
