/*
 * Cloud storage drawer entry for the locations list screen. Unlike the file manager variant,
 * listing cloud storages reloads the tabs of the same activity instead of launching a new one.
 * Adding or opening a Google Drive location starts a new FileManagerActivity for that location.
 */
package com.brinetro.eds.android.helpers.drawer;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.brinetro.eds.android.activities.LocationsListActivity;
import com.brinetro.eds.android.activities.filemanager.FileManagerActivity;
import com.brinetro.eds.android.helpers.GDriveAdderFragment;
import com.brinetro.eds.android.helpers.locations.LocationsManagerSpec;
import com.brinetro.eds.android.helpers.opener.LocationOpenerFragment;
import com.brinetro.eds.locations.GDriveLocation;
import com.brinetro.eds.locations.Location;

public class LocationListCloudStorageMenuItem extends CloudStorageMenuItem
{
	public LocationListCloudStorageMenuItem(LocationListDrawerController drawerController)
	{
		super(drawerController);
	}

	@Override
	protected LocationListDrawerController getDrawerController(){
		// The cast holds because the only constructor accepts a LocationListDrawerController.
		return (LocationListDrawerController)super.getDrawerController();
	}

	@Override
	protected void openGDriveLocationsList(){
		// tab 3: cloud storages
		getDrawerController().getActivity().reloadTabs(LocationsListActivity.SECTION_CLOUD_STORAGES);
	}

	@Override
	protected Fragment getAddGDriveFragment(){
		return new AddNewGDriveFragment();
	}

	@Override
	protected Fragment getOpenGDriveFragment(){
		return new GDriveOpener();
	}

	public static class AddNewGDriveFragment extends GDriveAdderFragment
	{
		@Override
		public void onGDriveAdded(GDriveLocation loc)
		{
			// The location is written into the intent through LocationsManagerSpec so that
			// FileManagerActivity can read it back. The third argument is passed as null.
			Intent i = new Intent(getActivity(), FileManagerActivity.class);
			LocationsManagerSpec.storePathsInIntent(i, loc, null);
			// The list activity is not finished, so returning from the file manager lands back on
			// the list.
			startActivity(i);
		}
	}

	public static class GDriveOpener extends LocationOpenerFragment
	{
		@Override
		public void onLocationOpened(Location loc)
		{
			// Same launch as in AddNewGDriveFragment, but for a location reported as opened rather
			// than newly added.
			Intent i = new Intent(getActivity(), FileManagerActivity.class);
			LocationsManagerSpec.storePathsInIntent(i, loc, null);
			startActivity(i);
		}
	}
}
