/*
 * Lists the device storage locations reported by the locations manager, rebuilding the list from
 * scratch on each load and showing it through DeviceLocationsViewAdapter.
 */
package com.brinetro.eds.android.fragments.locations;

import android.widget.ArrayAdapter;

import com.brinetro.eds.locations.Location;

public class DeviceLocationsFragment extends LocationCategoryFragmentBase
{
	public static final String TAG = "device_locations_fragment";

	@Override
	public void loadLocationsList()
	{
		_locationsList.clear();
		for(Location loc : _locationsManager.getDeviceLocations())
			_locationsList.add(loc);		
	}
	
	@Override
	protected ArrayAdapter<Location> initAdapter()
	{
		return new DeviceLocationsViewAdapter(getActivity());
	}	
}
