/*
 * Drawer controller for the locations list activity. It reads the allow flags from the activity
 * and adds cloud, safe and file manager entries to match. It adds settings, help, about and exit
 * only when the activity was started with no action or with ACTION_MAIN.
 */
package com.brinetro.eds.android.helpers.drawer;

import android.content.Intent;

import com.brinetro.eds.android.activities.LocationsListActivity;

public class LocationListDrawerController extends DrawerController
{
	public LocationListDrawerController(LocationsListActivity host)
	{
		super(host);
	}

	@Override
	public LocationsListActivity getActivity(){
		return (LocationsListActivity)super.getActivity();
	}

	/**
	 * These getters pass through to the activity, so the menu reflects its flags at the moment
	 * addItems runs.
	 */
	public boolean getAllowContainers(){
		return getActivity().getAllowContainers();
	}

	public boolean getAllowDevice(){
		return getActivity().getAllowDevice();
	}

	public boolean getAllowSMB(){
		return getActivity().getAllowSMB();
	}

	public boolean getAllowCloudStorage(){
		return getActivity().getAllowCloudStorage();
	}		

	@Override
	protected void addItems(DrawerAdapter adapter)
	{
		Intent i = getActivity().getIntent();
		if(getAllowCloudStorage())
			adapter.add(new LocationListCloudStorageMenuItem(this));		
		if(getAllowContainers())				
			adapter.add(new LocationListSafeMenuItem(this));
		// One file manager entry stands for both device and network share browsing.
		if(getAllowDevice() || getAllowSMB())
			adapter.add(new LocationListFileManagerMenuItem(this));

		// A launch with any other action, such as the close-all action sent by ExitMenuItem, gets
		// only the browsing entries.
		if(i.getAction()==null || Intent.ACTION_MAIN.equals(i.getAction()))
		{
			adapter.add(new SettingsMenuItem(this));
			adapter.add(new HelpMenuItem(this));
			adapter.add(new AboutMenuItem(this));
			// The exit entry here is LocationListExitMenuItem, not the ExitMenuItem used on the
			// file manager screen.
			adapter.add(new LocationListExitMenuItem(this));
		}
	}
}
