package com.brinetro.eds.android.fragments.locations;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brinetro.eds.android.activities.SmbShareSettingsActivity;
import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.locations.Location;
import com.brinetro.eds.locations.SmbLocation;
import com.galronix.cybersafe.mobile.R;

/**
 * The network shares tab: the stored SMB shares. The menu adds a share and a share's properties
 * edit it, both in SmbShareSettingsActivity; the list reloads when that screen saves. A click
 * opens the share and browses it in the file manager.
 */
public class SmbSharesFragment extends OpenableLocationCategoryFragment
{
	public static final String TAG = "SmbSharesFragment";
	/**
	 * Sent by SmbShareSettingsActivity after it saved a new or an edited share.
	 */
	public static final String BROADCAST_LOCATION_CREATED = "com.brinetro.eds.BROADCAST_LOCATION_CREATED";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Registered in onCreate and unregistered in onDestroy, matching the base class's close
		// receiver.
		getActivity().registerReceiver(_shareSavedReceiver, new IntentFilter(BROADCAST_LOCATION_CREATED));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);
		((TextView) view.findViewById(android.R.id.empty)).setText(R.string.no_registered_network_shares);
		return view;
	}

	@Override
	public void onDestroy()
	{
		getActivity().unregisterReceiver(_shareSavedReceiver);
		super.onDestroy();
	}

	@Override
	public void loadLocationsList()
	{
		// Cleared first, so a reload after a save never lists a share twice.
		_locationsList.clear();
		for(SmbLocation loc : _locationsManager.getLoadedLocations(SmbLocation.class))
			try
			{
				// A new object reads the settings an edit saved; it shares the open state with
				// the loaded one.
				_locationsList.add(_locationsManager.getLocation(loc.getLocationUri()));
			}
			catch(Exception e)
			{
				// A share that can't be read again is logged and left out; the other shares still
				// show.
				Logger.log(e);
			}
	}

	@Override
	protected ArrayAdapter<Location> initAdapter()
	{
		return new LocationsViewAdapter(getActivity())
		{
			@Override
			protected Drawable getIcon(Location location)
			{
				// Every share has the same icon.
				return getContext().getResources().getDrawable(R.drawable.ic_file_manager);
			}

			@Override
			protected String formatInfoString(Location location)
			{
				// loadLocationsList adds only SmbLocation objects, so the cast holds. The info
				// line is the share's root URI.
				return ((SmbLocation) location).getExternalSettings().getRootUri();
			}
		};
	}

	@Override
	protected int getOptionsMenuResId()
	{
		return R.menu.smb_shares_list_menu;
	}

	@Override
	protected void addLocation()
	{
		startActivity(new Intent(getActivity(), SmbShareSettingsActivity.class));
	}

	@Override
	protected void openLocationProperties(Location location)
	{
		Intent i = new Intent(getActivity(), SmbShareSettingsActivity.class);
		// The URI selects the share to edit. addLocation starts the same screen without data.
		i.setData(location.getLocationUri());
		startActivity(i);
	}

	private final BroadcastReceiver _shareSavedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A save broadcast can arrive before the adapter exists.
			if(_locationsList != null)
				loadLocationsList();
		}
	};
}
