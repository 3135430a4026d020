/*
 * Shows the containers loaded in the locations manager and handles adding, creating, sharing and
 * mounting them. Results from the file picker and the create-container screen are queued in an
 * ActivityResultHandler and run when onResume calls handle(), so list changes and dialogs happen
 * on a resumed fragment. onStart acts once on its arguments. A main launch mounts the containers
 * flagged for mount on start, and a view launch registers the given container without storing its
 * link and then browses it. Mounting goes through ContainerMountingTask, which picks a mounter
 * from the user's mount mode and the container's file system.
 */
package com.brinetro.eds.android.fragments.locations;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.galronix.cybersafe.mobile.R;
import com.brinetro.eds.ApplicationException;
import com.brinetro.eds.Settings;
import com.brinetro.eds.android.activities.ContainerSettingsActivity;
import com.brinetro.eds.android.activities.CreateContainerActivity;
import com.brinetro.eds.android.activities.filemanager.FileManagerActivity;
import com.brinetro.eds.android.dialogs.HintsDialog;
import com.brinetro.eds.android.helpers.ActivityResultHandler;
import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.android.helpers.Preferences;
import com.brinetro.eds.android.helpers.iconcontextmenu.IconContextMenu;
import com.brinetro.eds.android.helpers.locations.ContainerBasedLocationSpec;
import com.brinetro.eds.android.helpers.locations.LocationsManagerSpec;
import com.brinetro.eds.android.helpers.mount.FuseMountHelper;
import com.brinetro.eds.android.helpers.mount.Mounter;
import com.brinetro.eds.android.helpers.mount.NTFSOCFSMountHelper;
import com.brinetro.eds.android.helpers.mount.OpenContainersFSMountHelper;
import com.brinetro.eds.android.helpers.mount.SystemFsMountHelper;
import com.brinetro.eds.android.settings.UserSettings;
import com.brinetro.eds.locations.ContainerBasedLocation;
import com.brinetro.eds.locations.Location;
import com.brinetro.eds.locations.LocationMounter;
import com.brinetro.eds.locations.LocationsManager;
import com.brinetro.eds.locations.Mountable;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public class ContainersFragment extends MountableLocationCategoryFragment
{
	public static final String TAG = "containers_fragment";
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) 
	{
		switch (menuItem.getItemId()) {		    
		    case R.id.createNewContainerMenuItem:
		    	openCreateNewContainerActivity();
		    	return true;
		    default:
		        return super.onOptionsItemSelected(menuItem);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Result of the file picker started by addLocation.
		if (requestCode == REQUEST_CONTAINER_LOCATION) 
		{		   
		    // A cancelled pick or one without a Uri is ignored. The link to the picked file is
		    // stored unless the settings say never to save history.
		    if (resultCode == Activity.RESULT_OK && data.getData() != null) 
		    	_resHandler.addResult(new Runnable()
		    	{
		    		@Override
		    		public void run()
		    		{
                        try
                        {
                        	addContainer(data.getData(), !_settings.neverSaveHistory());
                        	HintsDialog.showDialogIfNeeded(getFragmentManager(), "post_create_container", _settings);
                        }
                        catch (Exception e) 
                        {
                            Logger.showAndLog(e);
                        }
		    		}
		    	});
		} 
		else if(requestCode == REQUEST_CREATE_NEW_CONTAINER)
		{
			// Only a successful creation triggers the reload; a cancelled one leaves the list
			// untouched.
			if (resultCode == Activity.RESULT_OK)
				_resHandler.addResult(new Runnable()
		    	{
		    		@Override
		    		public void run()
		    		{
                        // the create task has added the new container to the locations manager
                        loadLocationsList();
                        HintsDialog.showDialogIfNeeded(getFragmentManager(), "post_create_container", _settings);
		    		}
		    	});			
		}
		else
			super.onActivityResult(requestCode, resultCode, data);  
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		try
		{
			// _actionProcessed keeps the launch action from repeating on every restart. It is set
			// only after a main or view action runs, so arguments with neither action leave it
			// unset.
			if(getArguments() != null && !_actionProcessed)
			{	
				if(isActionMain())
				{
					checkAutoMountContainer();					
					_actionProcessed = true;
				}
				else if(isActionView())
				{
					// The container Uri is read from the same location_uri argument key that
					// LocationAccessFragment uses.
					addAndBrowseContainer((Uri) getArguments().getParcelable("location_uri"));
					_actionProcessed = true;
				}
			}			
		}
		catch(Exception e)
		{
			Logger.showAndLog(e);
		}
	}	
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Runs the results queued by onActivityResult now that the fragment is resumed.
		_resHandler.handle();
	}	
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) 
	{
    	AdapterView.AdapterContextMenuInfo containerMenuInfo = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
    	// The cast requires every list item to be a ContainerBasedLocationSpec.
    	final ContainerBasedLocationSpec loc = (ContainerBasedLocationSpec)_locationsList.getItem(containerMenuInfo.position);
	    
    	switch (menuItem.getItemId()) 
    	{
    		case R.id.enable_sharing:
		    {
		    	Intent intent = new Intent(getActivity(), ContainerSettingsActivity.class);
				intent.setData(loc.getLocationUri());
				// The custom action, with the container Uri as data, tells the settings activity
				// which operation was requested.
				intent.setAction("com.brinetro.eds.android.ACTION_ENABLE_SHARING");
				startActivity(intent);
        	}
    			return true;
                default:
                        return super.onContextItemSelected(menuItem);
	        }
	}	

	@Override
	public void loadLocationsList()
	{
		_locationsList.clear();
		for(Location loc : _locationsManager.getLoadedContainers())
			_locationsList.add(loc);
	}	
     
	@Override
	protected void onPrepareContextMenu(IconContextMenu menu, ContextMenu.ContextMenuInfo menuInfo)
	{
	        super.onPrepareContextMenu(menu, menuInfo);
	        final AdapterView.AdapterContextMenuInfo containerMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
	        final ContainerBasedLocationSpec loc = 
	        	(ContainerBasedLocationSpec)_locationsList.getItem(containerMenuInfo.position);
			MenuItem mi = menu.findItem(R.id.enable_sharing);
			if(mi != null)
			{	
				// Hidden only when the container is both open or mounted and already syncing. For
				// example: closed and syncing is shown, open and not syncing is shown, open and
				// syncing is hidden.
				boolean enabled = !loc.isOpenOrMounted() || !loc.isSyncEnabled();
				mi.setEnabled(enabled);
				mi.setVisible(enabled);
			}
	}	
	
	@Override
	protected int getContextMenuResId()
	{
		return R.menu.location_context_menu;
	}
	  
	@Override
	protected ContainerMountingTask getOpeningTask()
	{
		return new ContainerMountingTask();
	}
	
	@Override
	protected int getOptionsMenuResId()
	{
		return R.menu.containers_list_menu;
	}
  	
	@Override
	protected void openLocationProperties(Location loc)
	{
		Intent intent = new Intent(getActivity(), ContainerSettingsActivity.class);
		intent.setDataAndType(loc.getLocationUri(), "resource/folder");
		startActivity(intent);		
	}
     
	@Override
	protected void addLocation()
	{
		try 
		{
            // The result comes back to onActivityResult under REQUEST_CONTAINER_LOCATION; the
            // boolean flags are passed straight through to the picker.
            FileManagerActivity.selectPath(getActivity(), this, REQUEST_CONTAINER_LOCATION, false, true, false, false);
        }
        catch (Exception e) 
        {
            Logger.showAndLog(e);
        }
	}

	@Override
	protected ArrayAdapter<Location> initAdapter()
	{
		return new ContainersViewAdapter(getActivity());
	}
	
	/**
	 * Unmatched request codes fall through to the superclass in onActivityResult, so these two
	 * must not clash with each other or with codes it handles.
	 */
	private static final int REQUEST_CONTAINER_LOCATION = 1001;
	private static final int REQUEST_CREATE_NEW_CONTAINER = 1002;
	
	/**
	 * Holds result callbacks until onResume, since Android delivers onActivityResult before the
	 * fragment is resumed.
	 */
	private final ActivityResultHandler _resHandler = new ActivityResultHandler();
     	
	private void openCreateNewContainerActivity()
	{
        startActivityForResult(new Intent(getActivity(), CreateContainerActivity.class), REQUEST_CREATE_NEW_CONTAINER);
	}
	
	private ContainerBasedLocation addContainer(Uri containerLocationUri, boolean storeLink) throws Exception
	{
		// Resolves the picked Uri to a location, which becomes the container file that the new
		// container-based location wraps.
		Location containerLocation = _locationsManager.getLocation(containerLocationUri);
		return addContainer(containerLocation, storeLink);
	}
	
	private ContainerBasedLocation addContainer(Location containerLocation, boolean storeLink) throws ApplicationException, IOException, JSONException
	{
		ContainerBasedLocationSpec cont = new ContainerBasedLocationSpec(containerLocation, getActivity().getApplicationContext(), _settings);
        // Seeds the stored title from the container's own title before anything is persisted.
        cont.getExternalSettings().setTitle(cont.getTitle());
		// External settings are written only when the link is kept, the same flag given to
		// addNewLocation.
		if(storeLink)
		    cont.saveExternalSettings();
		_locationsManager.addNewLocation(cont, storeLink);
		// Reloads so the new entry appears in the adapter.
		loadLocationsList();
		return cont;
	}

	
	
	public static class ContainerMountingTask extends MountableLocationTask
	{
		/**
		 * Static so a mounter can be built from just a context. Mode none throws, and a missing
		 * fuse throws. An NTFS container or OCFS mode gets an open-containers helper, with the
		 * NTFS variant for NTFS. Fuse-IFS mode gets FuseMountHelper, and any other mode throws.
		 */
		public static LocationMounter initMounter(Context context, Mountable location) throws Exception
		{
			Settings settings = UserSettings.getSettings(context);
			LocationMounter mounter = null;
            LocationsManager lm = LocationsManagerSpec.getLocationsManager();
			int mountMode = settings.getMountMode();
			// 0: mounting disabled
	        if(mountMode == Preferences.MOUNT_MODE_NONE)
	        	throw new ApplicationException("Mounting is disabled");
	        
	        // Evaluated before the mode check, so an NTFS container takes the open-containers path
	        // whatever mode is selected.
	        boolean isNtfs = SystemFsMountHelper.isNtfs(((ContainerBasedLocation)location).getEdsContainer());
        	
			// Every remaining branch needs fuse, so its absence ends the call for every mode.
			boolean hasFuse = Mounter.checkFuse(settings);
        	if(!hasFuse)
        		throw new ApplicationException("Can't use selected mount mode because fuse is not available");
        	// 3: open containers fs, 2: fuse
        	if(mountMode == Preferences.MOUNT_MODE_OCFS || isNtfs)
        	{
        		if(isNtfs)
        			mounter = new NTFSOCFSMountHelper(context, settings, lm);
        		else
        			mounter = new OpenContainersFSMountHelper(context, settings, lm);
        	}
        	else if(mountMode == Preferences.MOUNT_MODE_FUSE_IFS)
     			mounter = new FuseMountHelper(context, settings);
            else            	
            	throw new IllegalAccessException("Unsupported mount mode: " + mountMode);        		
        	return mounter;
		}

		@Override
		protected LocationMounter initMounter(Mountable location) throws Exception
		{
			// Delegates to the static builder using the task's own context.
			return initMounter(_context, location);
		}
	}
	
	private void checkAutoMountContainer() throws ApplicationException
	{
		// With mounting disabled nothing is auto-mounted, which also keeps initMounter from
		// throwing for every container.
		if(_settings.getMountMode() != Preferences.MOUNT_MODE_NONE)
		{
			ArrayList<Uri> containersToMount = new ArrayList<>();
			for(ContainerBasedLocation cont : _locationsManager.getLoadedContainers())
				if(cont.getExternalSettings().getMountOnStart())
					containersToMount.add(cont.getLocationUri());
			// The should_mount_location flag goes with the whole batch to openAll. An empty list
			// is still passed when no container is flagged.
			Bundle b = new Bundle();
			b.putBoolean("should_mount_location", true);
			openAll(containersToMount, b);
		}
	}
	
	private void addAndBrowseContainer(Uri containerLocationUri) throws Exception
	{
		ContainerBasedLocation loc = addContainer(containerLocationUri, false);
		// The container file's extension picks the format: vc or hc, in any letter case, set a
		// specific container format name, and other extensions leave the setting unchanged.
		String ext = loc.getContainerLocation().getCurrentPath().getFileExtension();
		if("vc".equalsIgnoreCase(ext) || "hc".equalsIgnoreCase(ext))
			loc.getExternalSettings().setContainerFormatName("veracrypt");
		// The format is set before browsing so the opening step sees it.
		browse(loc);
	}
}
