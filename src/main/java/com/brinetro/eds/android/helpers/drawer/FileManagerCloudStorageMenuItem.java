/*
 * Cloud storage drawer entry for the file manager screen. Browsing cloud storages hands off to the
 * locations list, which finishes the file manager. The nested fragments move the current file
 * manager to a newly added or opened Google Drive location.
 */
package com.brinetro.eds.android.helpers.drawer;

import android.support.v4.app.Fragment;

import com.brinetro.eds.android.activities.LocationsListActivity;
import com.brinetro.eds.android.activities.filemanager.FileManagerActivity;
import com.brinetro.eds.android.helpers.GDriveAdderFragment;
import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.android.helpers.opener.LocationOpenerFragment;
import com.brinetro.eds.locations.GDriveLocation;
import com.brinetro.eds.locations.Location;

import java.io.IOException;

public class FileManagerCloudStorageMenuItem extends CloudStorageMenuItem
{
	public FileManagerCloudStorageMenuItem(FileManagerDrawerController drawerController)
	{
		super(drawerController);
	}

	@Override
	protected FileManagerDrawerController getDrawerController(){
		// The cast holds because the only constructor accepts a FileManagerDrawerController.
		return (FileManagerDrawerController)super.getDrawerController();
	}

	@Override
	protected void openGDriveLocationsList(){
		// section 3: cloud storages
		getDrawerController().showLocationsList(LocationsListActivity.SECTION_CLOUD_STORAGES);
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
			// getActivity() returns null once the fragment is detached, and in that case the
			// navigation is skipped.
			FileManagerActivity fm = (FileManagerActivity) getActivity();
			if(fm != null){
				try{
					// If moving to the location fails with an IOException, the error is shown and
					// logged, and the current location is kept.
					fm.goTo(loc);
				}
				catch (IOException e){
					Logger.showAndLog(e);
				}
			}
		}
	}

	public static class GDriveOpener extends LocationOpenerFragment
	{
		@Override
		public void onLocationOpened(Location loc)
		{
			// Same handling as above: a failed move is shown and logged rather than thrown.
			try{
				((FileManagerActivity) getActivity()).goTo(loc);
			}
			catch (IOException e){
				Logger.showAndLog(e);
			}
		}
	}
}
