package com.brinetro.eds.android.helpers.drawer;

import android.os.Bundle;

import com.brinetro.eds.android.activities.LocationsListActivity;

/**
 * The "stop service and exit" entry of the locations list's drawer: it closes all locations,
 * stops the service and finishes the list.
 */
public class LocationListExitMenuItem extends ExitMenuItem
{
	public LocationListExitMenuItem(LocationListDrawerController drawerController)
	{
		super(drawerController);
	}

	@Override
	public void onClick(int pos)
	{
		// The casts below hold because the constructor only accepts a
		// LocationListDrawerController.
		getDrawerController().closeDrawer();
		// Both flags ask the list to stop the service and finish itself once all locations are
		// closed.
		Bundle params = new Bundle();
		params.putBoolean(LocationsListActivity.PARAM_STOP_SERVICE, true);
		params.putBoolean(LocationsListActivity.PARAM_FIN_ACTIVITY, true);
		((LocationListDrawerController) getDrawerController()).getActivity().closeAllLocations(params);
	}
}
