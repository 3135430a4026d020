package com.brinetro.eds.android.fragments.locations;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brinetro.eds.Settings;
import com.brinetro.eds.android.activities.filemanager.FileManagerActivity;
import com.brinetro.eds.android.helpers.locations.LocationsManagerSpec;
import com.brinetro.eds.android.settings.UserSettings;
import com.brinetro.eds.locations.Location;
import com.brinetro.eds.locations.Mountable;
import com.galronix.cybersafe.mobile.R;

import java.io.File;

/**
 * A tab of the locations list: one kind of location. A click on a location opens it: a
 * SELECT_LOCATION or OPEN_LOCATION launch then ends with RESULT_OK and the location's URI as the
 * data; otherwise the location is browsed in the file manager. The launch action is the
 * argument "action" when there is one (LocationsListActivity.processIntent), else the
 * activity's intent action.
 */
public abstract class LocationCategoryFragmentBase extends ListFragment
{
	/**
	 * When this argument is present, it replaces the activity's intent action.
	 */
	public static final String ARG_ACTION = "action";
	public static final String ACTION_SELECT_LOCATION = "com.brinetro.eds.android.action.SELECT_LOCATION";
	public static final String ACTION_OPEN_LOCATION = "com.brinetro.eds.android.action.OPEN_LOCATION";
	public static final String ACTION_OPEN_AND_BROWSE_LOCATION = "com.brinetro.eds.android.action.OPEN_AND_BROWSE_LOCATION";
	public static final String ACTION_MOUNT_LOCATION = "com.brinetro.eds.android.action.MOUNT_LOCATION";

	/**
	 * Fills _locationsList.
	 */
	public abstract void loadLocationsList();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		_locationsManager = LocationsManagerSpec.getLocationsManager();
		_settings = UserSettings.getSettings(getActivity());
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.location_category_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The adapter exists from here on; onResume and the subclasses rely on _locationsList
		// being set.
		_locationsList = initAdapter();
		setListAdapter(_locationsList);
		loadLocationsList();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// open states may have changed while another screen was shown
		_locationsList.notifyDataSetChanged();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		// 0 means the tab adds nothing to the options menu.
		if(getOptionsMenuResId() != 0)
			inflater.inflate(getOptionsMenuResId(), menu);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		// A plain click passes empty params, so it never asks for a mount.
		openLocation(_locationsList.getItem(position), new Bundle());
	}

	protected ArrayAdapter<Location> _locationsList;
	protected LocationsManagerSpec _locationsManager;
	protected Settings _settings;

	protected abstract ArrayAdapter<Location> initAdapter();

	/**
	 * The options menu of this kind of location; 0 for none.
	 */
	protected int getOptionsMenuResId()
	{
		return 0;
	}

	/**
	 * Opens the location (here: there is nothing to open) and goes on with onLocationOpened.
	 */
	protected void openLocation(Location location, Bundle params)
	{
		onLocationOpened(location, params);
	}

	/**
	 * Ends a pick or open launch with the location, or browses it.
	 */
	protected void onLocationOpened(Location location, Bundle params)
	{
		// A MOUNT_LOCATION launch also ends with the URI. Any other action, SEND included,
		// browses.
		if(isActionSelectLocation() || isActionOpenLocation() || isActionMountLocation())
		{
			Intent data = new Intent();
			data.setData(location.getLocationUri());
			getActivity().setResult(Activity.RESULT_OK, data);
			getActivity().finish();
		}
		else
			browse(location);
	}

	/**
	 * Shows the location in the file manager: a mounted one in the external file manager when one
	 * is chosen (its action, component and MIME type, data file://<mount path>).
	 */
	protected void browse(Location location)
	{
		Settings.ExternalFileManagerInfo fm = _settings.getExternalFileManagerInfo();
		// The external manager needs a file path, so only a mounted location goes there; all
		// others use the built-in file manager.
		if(fm != null && location instanceof Mountable && ((Mountable) location).isMounted())
		{
			Intent i = new Intent(fm.action);
			i.setClassName(fm.packageName, fm.className);
			i.setDataAndType(Uri.fromFile(new File(((Mountable) location).getMountInfo().getMountPath().getPathString())), fm.mimeType);
			startActivity(i);
			return;
		}
		Intent i = new Intent(getActivity(), FileManagerActivity.class);
		// Files sent from another app go along, to be pasted into the browsed folder
		String action = getAction();
		if(Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action))
		{
			i.setAction(action);
			i.putExtras(getArguments());
		}
		LocationsManagerSpec.storePathsInIntent(i, location, null);
		startActivity(i);
	}

	/**
	 * The launch action: the "action" argument, else the activity's intent action.
	 */
	protected String getAction()
	{
		Bundle args = getArguments();
		if(args != null && args.containsKey(ARG_ACTION))
			return args.getString(ARG_ACTION);
		return getActivity().getIntent().getAction();
	}

	protected boolean isActionMain()
	{
		String action = getAction();
		// No action at all counts as a main launch.
		return action == null || Intent.ACTION_MAIN.equals(action);
	}

	protected boolean isActionView()
	{
		return Intent.ACTION_VIEW.equals(getAction());
	}

	protected boolean isActionSelectLocation()
	{
		return ACTION_SELECT_LOCATION.equals(getAction());
	}

	protected boolean isActionOpenLocation()
	{
		return ACTION_OPEN_LOCATION.equals(getAction());
	}

	protected boolean isActionMountLocation()
	{
		return ACTION_MOUNT_LOCATION.equals(getAction());
	}

	protected boolean isActionOpenAndBrowseLocation()
	{
		return ACTION_OPEN_AND_BROWSE_LOCATION.equals(getAction());
	}
}
