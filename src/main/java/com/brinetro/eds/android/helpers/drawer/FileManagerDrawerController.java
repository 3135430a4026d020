/*
 * Drawer controller for the file manager activity. It builds the menu from the container browser
 * fragment's arguments and from how the activity was launched. Its showLocationsList launches the
 * locations list with the fragment's allow flags and a section, then finishes the file manager.
 */
package com.brinetro.eds.android.helpers.drawer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.brinetro.eds.android.activities.LocationsListActivity;
import com.brinetro.eds.android.activities.filemanager.FileManagerActivity;
import com.brinetro.eds.android.fragments.ContainerBrowserFragment;

public class FileManagerDrawerController extends DrawerController
{
	public FileManagerDrawerController(FileManagerActivity host)
	{
		super(host);
	}

	@Override
	public FileManagerActivity getActivity(){
		return (FileManagerActivity)super.getActivity();
	}
	
	public void showLocationsList(int section)
	{
		// The fragment is looked up by tag. If it is absent, nothing is launched, and the calling
		// item still closes the drawer.
		ContainerBrowserFragment cf = (ContainerBrowserFragment)
				getActivity().getSupportFragmentManager().findFragmentByTag("ContainerBrowserFragment");
		if(cf!=null)
		{
			LocationsListActivity.showLocations(
				cf.getActivity(), 
				cf.allowBrowseContainer(), 
				cf.allowBrowseDevice(),
				cf.allowBrowseNetworkShares(),
				cf.allowBrowseCloudStorages(),
				section);
			// Finishing after the launch replaces the file manager with the list instead of
			// stacking it beneath.
			getActivity().finish();
		}
	}

	@Override
	protected void addItems(DrawerAdapter adapter)
	{
		Fragment f = getActivity().getSupportFragmentManager().findFragmentByTag("ContainerBrowserFragment");
		// A missing fragment or missing arguments both fall back to an empty Bundle, so every flag
		// below defaults to true.
		Bundle args = f == null ? null : f.getArguments();
		if(args==null)
			args = new Bundle();
		// Example: with only allow_browse_cloud_storages=false set, the menu gets the safe and
		// file manager items but no cloud item.
		boolean allowContainers = args.getBoolean("allow_browse_container", true);
		boolean allowDevice = args.getBoolean("allow_browse_device", true);
		boolean allowSmb = args.getBoolean("allow_browse_network_shares", true);
		boolean allowCloudStorages = args.getBoolean("allow_browse_cloud_storages", true);
		
		if(allowCloudStorages)
			adapter.add(new FileManagerCloudStorageMenuItem(this));
		if(allowContainers)
			adapter.add(new FileManagerSafeMenuItem(this));
		// A single entry covers both device and network share browsing.
		if(allowDevice || allowSmb)
			adapter.add(new FileManagerFileManagerMenuItem(this));
		String action = getActivity().getIntent().getAction();
		// Settings, help, about and exit are added only for a null or ACTION_MAIN launch. Any
		// other action gets just the browsing entries.
		if(action == null || Intent.ACTION_MAIN.equals(action))
		{
			adapter.add(new SettingsMenuItem(this));
			adapter.add(new HelpMenuItem(this));
			adapter.add(new AboutMenuItem(this));
			adapter.add(new ExitMenuItem(this));
		}
	}
}
