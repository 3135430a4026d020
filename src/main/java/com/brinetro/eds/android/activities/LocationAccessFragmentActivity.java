package com.brinetro.eds.android.activities;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.android.helpers.locations.LocationsManagerSpec;
import com.brinetro.eds.android.helpers.opener.LocationOpenerFragment;
import com.brinetro.eds.android.settings.UserSettings;
import com.brinetro.eds.locations.Location;
import com.brinetro.eds.locations.Mountable;
import com.brinetro.eds.locations.Openable;

import java.io.IOException;

/**
 * An activity that works on one location: the one saved in its state, else the intent's data,
 * else getFallbackLocation(). onLocationLoaded runs once the location is there (and open, when
 * loadLocation is asked to open it).
 */
public abstract class LocationAccessFragmentActivity extends ActionBarActivity
{
	/**
	 * Opens the activity's location, then lets the activity go on.
	 */
	public static class LoadLocationOpener extends LocationOpenerFragment
	{
		@Override
		public void onLocationOpened(Location location)
		{
			// Only valid in activities of this class.
			LocationAccessFragmentActivity act = (LocationAccessFragmentActivity) getActivity();
			// Set before onLocationLoaded, which reads it.
			act._location = location;
			// No saved state is passed, since the location was just opened.
			act.onLocationLoaded(null);
		}
	}

	public static final String STATE_LOCATION_URI = LocationsManagerSpec.ARG_LOCATION_URI;

	public Location getLocation()
	{
		return _location;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		_locationsManager = LocationsManagerSpec.getLocationsManager();
		_settings = UserSettings.getSettings(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Only the URI is saved; loadLocation looks the location up again from it.
		if(_location != null)
			outState.putParcelable(STATE_LOCATION_URI, _location.getLocationUri());
	}

	protected Location _location;
	protected LocationsManagerSpec _locationsManager;
	protected UserSettings _settings;

	/**
	 * Finds the location; with autoOpen a closed (and unmounted) location is opened first,
	 * asking for its password.
	 */
	protected void loadLocation(Bundle savedState, boolean autoOpen)
	{
		// The saved location comes before the intent's, so a recreated activity keeps the location
		// it had.
		Uri uri = savedState == null ? null : (Uri) savedState.getParcelable(STATE_LOCATION_URI);
		if(uri == null)
			uri = getIntent().getData();
		// Reset, so a failed lookup doesn't leave a previous location in place.
		_location = null;
		if(uri != null)
			try
			{
				_location = _locationsManager.getLocation(uri);
			}
			catch(Exception e)
			{
				// An unknown URI is reported and the fallback location is used.
				Logger.showAndLog(e);
			}
		// If the fallback also fails, _location stays null and onLocationLoaded still runs.
		if(_location == null)
			try
			{
				_location = getFallbackLocation();
			}
			catch(IOException e)
			{
				Logger.showAndLog(e);
			}
		// A mounted location is usable even when not open, so no password is asked for it.
		if(autoOpen && _location instanceof Openable && !((Openable) _location).isOpen()
				&& !(_location instanceof Mountable && ((Mountable) _location).isMounted()))
		{
			LoadLocationOpener opener = new LoadLocationOpener();
			Bundle args = new Bundle();
			LocationsManagerSpec.storePathsInBundle(args, _location, null);
			opener.setArguments(args);
			// onLocationLoaded then runs from LoadLocationOpener, after the location is opened.
			getSupportFragmentManager().beginTransaction().add(opener, LoadLocationOpener.class.getName()).commit();
		}
		else
			onLocationLoaded(savedState);
	}

	/**
	 * Does nothing here. savedState is null when this is called after opening.
	 */
	protected void onLocationLoaded(Bundle savedState)
	{
	}

	/**
	 * The location used when none is given: the internal memory.
	 */
	protected Location getFallbackLocation() throws IOException
	{
		return LocationsManagerSpec.getInternalMemoryLocation(this);
	}
}
