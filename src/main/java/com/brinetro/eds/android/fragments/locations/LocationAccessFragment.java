/*
 * Binds a fragment to one location, makes sure it is usable, and reacts when it is closed
 * elsewhere. loadLocation resolves a Uri and falls back to internal memory if the Uri yields no
 * location. If the location still needs opening, it starts the locations list activity and waits
 * for the result; otherwise it calls onLocationLoaded at once. Queued results replay in onResume.
 * A receiver registered in onCreate and unregistered in onDestroy calls onLocationClosed when a
 * location with the same Id is closed.
 */
package com.brinetro.eds.android.fragments.locations;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.brinetro.eds.ApplicationException;
import com.brinetro.eds.android.activities.LocationsListActivity;
import com.brinetro.eds.android.helpers.ActivityResultHandler;
import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.android.helpers.locations.LocationsManagerSpec;
import com.brinetro.eds.locations.Location;
import com.brinetro.eds.locations.Mountable;
import com.brinetro.eds.locations.Openable;

public class LocationAccessFragment extends Fragment
{	
    protected static final int REQUEST_CODE_OPEN_LOCATION = 200;

    protected Location _location;
    protected LocationsManagerSpec _locationsManager;

	protected final BroadcastReceiver _locationClosedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				Activity act = getActivity();
				Uri locUri = intent.getParcelableExtra("location_uri");
				// Ignores broadcasts when no location is loaded, the fragment is detached, or the
				// intent carries no Uri.
				if(_location != null && act != null && locUri != null)
				{
					Location closedLocation = _locationsManager.getLocation(locUri);
					// Matching is by Id, so any location object with the same Id counts as this
					// one.
					if(closedLocation != null && closedLocation.getId().equals(_location.getId()))
						onLocationClosed();
				}
			}
			catch (Exception e)
			{
				Logger.showAndLog(e);
			}
		}
	};
	
	public static Uri getLocationUri(Bundle args, Bundle state, Intent intent)
	{
	    // Saved state, when present, wins over arguments; when state is null, args must be
	    // non-null. The order is state or arguments, then intent data, then the external storage
	    // directory.
	    Uri locUri = (state == null ? args.getParcelable("location_uri") : state.getParcelable("location_uri"));
        if(locUri == null && intent != null)
            locUri = intent.getData();
		if(locUri == null)
			locUri = Uri.fromFile(Environment.getExternalStorageDirectory());
		return locUri;
	}
	
		
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		_locationsManager = LocationsManagerSpec.getLocationsManager();
		getActivity().registerReceiver(_locationClosedReceiver, LocationsManagerSpec.getCloseLocationIntentFilter());
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
        if (requestCode == REQUEST_CODE_OPEN_LOCATION)
        {
            if (resultCode == Activity.RESULT_OK)
                _resHandler.addResult(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onLocationLoaded();
                    }
                });
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		_resHandler.handle();
	}	
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Requires a loaded location; the saved Uri lets getLocationUri pick it up from state
		// after recreation.
		outState.putParcelable("location_uri", getLocation().getLocationUri());
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		getActivity().unregisterReceiver(_locationClosedReceiver);		
	}

	public Location getLocation()
	{
		return _location;
	}
	
	protected FragmentActivity getHost() throws ApplicationException
	{
		FragmentActivity act = getActivity();
		// getActivity is null before attach and after detach, so callers get an
		// ApplicationException instead of a null.
		if(act == null)
			throw new ApplicationException("Not attached to activity");
		return act;
	}
	

	protected void loadLocation(Bundle savedState)
	{
		Uri uri = getLocationUri(getArguments(), savedState, getActivity().getIntent());
		try
		{
			_location = _locationsManager.getLocation(uri);
		}
		catch (Exception e)
		{
			Logger.showAndLog(e);
		}
		// Fallback when the Uri resolved to nothing or resolving threw.
		if(_location == null)
		{
			try
			{
				_location = LocationsManagerSpec.getInternalMemoryLocation(getActivity());
			}
			catch (Exception e)
			{
				Logger.showAndLog(e);
			}	
		}
		// Needs opening only when it is Openable, not open and not mounted. A mounted location
		// counts as ready even if it is not open, and a non-Openable one is always ready.
		if(_location instanceof Openable && !((Openable)_location).isOpen() && !(_location instanceof Mountable && ((Mountable)_location).isMounted()))
		{
			Intent i = new Intent(getActivity(), LocationsListActivity.class);
			i.setAction("com.brinetro.eds.android.action.OPEN_LOCATION");
			// Passes the requested Uri, not the fallback location's, so the list activity opens
			// what was asked for.
			i.setData(uri);
			startActivityForResult(i, REQUEST_CODE_OPEN_LOCATION);
		}
		else
			onLocationLoaded();
	}	
	
	protected void onLocationLoaded()
	{
		
	}
	
	protected void onLocationClosed()
	{
		
	}

	
	protected final ActivityResultHandler _resHandler = new ActivityResultHandler();
}
