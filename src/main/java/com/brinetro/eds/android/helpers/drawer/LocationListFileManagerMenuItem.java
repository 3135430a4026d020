package com.brinetro.eds.android.helpers.drawer;

import com.brinetro.eds.android.activities.LocationsListActivity;

/**
 * The device and network shares entry of the locations list's drawer: it shows their tabs.
 */
public class LocationListFileManagerMenuItem extends FileManagerMenuItem
{
	public LocationListFileManagerMenuItem(LocationListDrawerController drawerController)
	{
		super(drawerController);
	}

	@Override
	public void onClick(int pos)
	{
		// The cast below holds because the constructor only accepts a
		// LocationListDrawerController; SECTION_DEVICE selects the device tabs.
		getDrawerController().closeDrawer();
		((LocationListDrawerController) getDrawerController()).getActivity().reloadTabs(LocationsListActivity.SECTION_DEVICE);
	}
}
