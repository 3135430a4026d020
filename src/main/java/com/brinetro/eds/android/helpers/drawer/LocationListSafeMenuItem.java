package com.brinetro.eds.android.helpers.drawer;

import com.brinetro.eds.android.activities.LocationsListActivity;

/**
 * The containers entry of the locations list's drawer: it shows the containers tab.
 */
public class LocationListSafeMenuItem extends SafeMenuItem
{
	public LocationListSafeMenuItem(LocationListDrawerController drawerController)
	{
		super(drawerController);
	}

	@Override
	public void onClick(int pos)
	{
		// The cast below holds because the constructor only accepts a
		// LocationListDrawerController.
		getDrawerController().closeDrawer();
		((LocationListDrawerController) getDrawerController()).getActivity().reloadTabs(LocationsListActivity.SECTION_CONTAINERS);
	}
}
