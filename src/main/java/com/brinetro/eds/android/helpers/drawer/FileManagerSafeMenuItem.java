/*
 * Safe drawer entry on the file manager screen. A click reopens the locations list on its
 * containers section, which finishes the file manager when the container browser fragment exists,
 * and then closes the drawer.
 */
package com.brinetro.eds.android.helpers.drawer;

import com.brinetro.eds.android.activities.LocationsListActivity;

public class FileManagerSafeMenuItem extends SafeMenuItem
{
	public FileManagerSafeMenuItem(FileManagerDrawerController drawerController)
	{
		super(drawerController);
	}

	@Override
	public void onClick(int pos)
	{
		changeLocation();
		getDrawerController().closeDrawer();		
	}

	@Override
	protected FileManagerDrawerController getDrawerController(){
		return (FileManagerDrawerController)super.getDrawerController();
	}

	private void changeLocation(){		
		// section 1: containers
		getDrawerController().showLocationsList(LocationsListActivity.SECTION_CONTAINERS);
	}
}
