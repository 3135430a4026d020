/*
 * Shared drawer entry for cloud storage. A click checks the locations manager for an existing
 * cloud storage location. If none exists, it attaches a subclass-supplied fragment that adds a new
 * one. Otherwise it asks the subclass to show the cloud storage list. Either way the drawer is
 * then closed.
 */
package com.brinetro.eds.android.helpers.drawer;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;

import com.galronix.cybersafe.mobile.R;
import com.galronix.cybersafe.mobile.sync.CloudStorageLocationBase;
import com.brinetro.eds.android.helpers.locations.LocationsManagerSpec;

import java.util.List;

public abstract class CloudStorageMenuItem extends DrawerMenuItemBase
{
	protected CloudStorageMenuItem(DrawerController drawerController)
	{
		super(drawerController);
	}
	
	@Override
	public String getTitle()
	{
		return getDrawerController().getActivity().getString(R.string.cloud_storages);		
	}

	@Override
	public Drawable getIcon()
	{		
		return getDrawerController().getActivity().getResources().getDrawable(R.drawable.cl_menu_cloud_storage);
	}

	@Override
	public void onClick(int pos)
	{			
		// Only the presence of a location matters here. An empty list leads to the add flow; any
		// existing location leads to the list.
		CloudStorageLocationBase cs = findCloudStorageLocation();
		if(cs == null)
			addGDriveLocation();
		else
			openGDriveLocationsList();			
		getDrawerController().closeDrawer();
	}

	private void addGDriveLocation()
	{
		// add(fragment, tag) attaches the fragment without a view container. The fragment runs its
		// flow through the activity's fragment manager while the drawer closes.
		getDrawerController().getActivity().getSupportFragmentManager().
				beginTransaction().
				add(getAddGDriveFragment(), "com.brinetro.eds.android.helpers.GDriveAdder").
				commit();
	}
	
	/**
	 * Returns the first cloud storage location, or null when the list is empty.
	 */
	private CloudStorageLocationBase findCloudStorageLocation()
	{
		List<CloudStorageLocationBase> csl = LocationsManagerSpec.getLocationsManager().getCloudStorageLocations();
		return csl.isEmpty() ? null : csl.get(0);		
	}

	protected abstract void openGDriveLocationsList();
	protected abstract Fragment getAddGDriveFragment();
	protected abstract Fragment getOpenGDriveFragment();
}
