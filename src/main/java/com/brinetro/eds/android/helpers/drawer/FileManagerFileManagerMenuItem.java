/*
 * File manager drawer entry shown on the file manager screen. A click reopens the locations list
 * on its device section and then closes the drawer.
 */
package com.brinetro.eds.android.helpers.drawer;

import com.brinetro.eds.android.activities.LocationsListActivity;

public class FileManagerFileManagerMenuItem extends FileManagerMenuItem
{
	public FileManagerFileManagerMenuItem(FileManagerDrawerController drawerController)
	{
		super(drawerController);
	}

	@Override
	public void onClick(int pos)
	{
		// Navigation runs first. Because showLocationsList may finish the activity, the drawer can
		// be closing on an activity that is already finishing.
		changeLocation();
		getDrawerController().closeDrawer();
	}

	@Override
	protected FileManagerDrawerController getDrawerController(){
		return (FileManagerDrawerController)super.getDrawerController();
	}
	
	private void changeLocation(){		
		// section 2: devices and network shares
		getDrawerController().showLocationsList(LocationsListActivity.SECTION_DEVICE);
	}
}
