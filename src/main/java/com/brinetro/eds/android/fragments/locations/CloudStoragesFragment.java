/*
 * Lists the cloud storage locations held by the locations manager and lets the user add a GDrive
 * storage from the options menu. Adding is handed to a child fragment placed through the fragment
 * manager. When it reports a new location, it looks this fragment up by TAG and reloads the list,
 * so the refresh only happens if this fragment was added under TAG. Opening an entry uses a fuse
 * mounting task. The context menu keeps the remove-link item disabled while the entry is mounted
 * or open.
 */
package com.brinetro.eds.android.fragments.locations;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galronix.cybersafe.mobile.R;
import com.brinetro.eds.android.helpers.GDriveAdderFragment;
import com.brinetro.eds.locations.GDriveLocation;
import com.brinetro.eds.locations.Location;
import com.brinetro.eds.locations.Mountable;
import com.brinetro.eds.locations.Openable;

public class CloudStoragesFragment extends MountableLocationCategoryFragment
{
	public static final String TAG = "com.brinetro.eds.android.fragments.locations.CloudStoragesFragment";
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Skipped when restoring from saved state, so intent processing runs only on a fresh
		// creation.
		if (savedInstanceState == null)
		   processIntent();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);
		TextView emptyView = (TextView)view.findViewById(android.R.id.empty);
		emptyView.setText(R.string.no_registered_cloud_storages);
		return view;		
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo containerMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The long-pressed row's position indexes the same list the adapter displays.
		Location loc = _locationsList.getItem(containerMenuInfo.position);
		MenuItem mi = menu.findItem(R.id.removeLinkToLocationMenuItem);
		// The menu resource may lack this item, hence the null check. Either state blocks removal:
		// a mounted Mountable or an open Openable disables the item.
		if(mi != null)
			mi.setEnabled(
				!(loc instanceof Mountable && ((Mountable)loc).isMounted()) &&
					 !(loc instanceof Openable && ((Openable)loc).isOpen())
			);
	}
	
	
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) 
    {
    	switch (menuItem.getItemId()) 
    	{
		    case R.id.addGDriveStorageMenuItem:
		    	addNewGdrive();
		    	return true;
		    default:
		        return super.onOptionsItemSelected(menuItem);
    	}
    }    
    
	private void addNewGdrive()
	{
		getFragmentManager().beginTransaction().add(new AddNewFragment(), "com.brinetro.eds.android.helpers.GDriveAdder").commit();
	}
	
	private void processIntent()
	{
	
	}
	
	@Override
	public void loadLocationsList()
	{
		_locationsList.clear();
		for(Location loc : _locationsManager.getCloudStorageLocations())
			_locationsList.add(loc);
	}

	@Override
	protected FuseFSMountingTask getOpeningTask()
	{
		return new FuseFSMountingTask();
	}
	
	@Override
	protected int getOptionsMenuResId()
	{
		return R.menu.cloud_storages_list_menu;
	}

	@Override
	protected ArrayAdapter<Location> initAdapter()
	{
		return new CloudLocationViewAdapter(getActivity());
	}	
	
	public static class AddNewFragment extends GDriveAdderFragment
	{
		@Override
		protected void onGDriveAdded(GDriveLocation location)
		{
			CloudStoragesFragment f = 
					(CloudStoragesFragment)getFragmentManager().
					findFragmentByTag(CloudStoragesFragment.TAG);
			// Null when no fragment is registered under TAG; the new location is then not shown
			// until the list is next loaded.
			if(f != null)
				f.loadLocationsList();
		}
	}
}
