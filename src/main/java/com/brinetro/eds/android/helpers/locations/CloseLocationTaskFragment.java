package com.brinetro.eds.android.helpers.locations;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.brinetro.eds.Settings;
import com.brinetro.eds.android.fragments.TaskFragment;
import com.brinetro.eds.android.service.LocationsService;
import com.brinetro.eds.android.settings.UserSettings;
import com.brinetro.eds.locations.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Unmounts and closes the locations whose URIs are in the argument location_uris, in the
 * manager's closing order (the last opened first). force_unmount (or the "always force close"
 * setting) forces them closed. Every location is tried; the first failure is the task's error.
 * With stop_service the locations service is stopped afterwards. fin_activity is for the
 * callbacks: the host finishes once the task has succeeded.
 */
public class CloseLocationTaskFragment extends TaskFragment
{
	public static final String ARG_LOCATION_URIS = "location_uris";
	public static final String ARG_FIN_ACTIVITY = "fin_activity";
	public static final String ARG_STOP_SERVICE = "stop_service";
	public static final String ARG_FORCE_UNMOUNT = "force_unmount";

	@Override
	protected void initTask(FragmentActivity activity)
	{
		_context = activity.getApplicationContext();
		_locationsManager = LocationsManagerSpec.getLocationsManager();
		_settings = UserSettings.getSettings(_context);
	}

	@Override
	protected void doWork(TaskState state) throws Exception
	{
		Bundle args = getArguments();
		ArrayList<String> uris = args.getStringArrayList(ARG_LOCATION_URIS);
		List<Location> locations = sortByClosingOrder(_locationsManager.getLocations(uris == null ? new ArrayList<String>() : uris));
		boolean force = args.getBoolean(ARG_FORCE_UNMOUNT) || _settings.alwaysForceUnmount();
		Exception error = null;
		for(Location loc : locations)
			try
			{
				_locationsManager.unmountAndCloseLocation(loc, force);
			}
			catch(Exception e)
			{
				if(error == null)
					error = e;
			}
		if(error != null)
			throw error;
		if(args.getBoolean(ARG_STOP_SERVICE))
			_context.stopService(new Intent(_context, LocationsService.class));
	}

	private Context _context;
	private LocationsManagerSpec _locationsManager;
	private Settings _settings;

	/**
	 * The locations in the manager's closing order; those it doesn't list as open keep their
	 * order at the end.
	 */
	private List<Location> sortByClosingOrder(List<Location> locations)
	{
		final List<String> order = new ArrayList<String>();
		for(Location l : _locationsManager.getLocationsClosingOrder())
			order.add(l.getId());
		ArrayList<Location> res = new ArrayList<Location>(locations);
		Collections.sort(res, new Comparator<Location>()
		{
			@Override
			public int compare(Location a, Location b)
			{
				return Integer.compare(rank(a), rank(b));
			}

			private int rank(Location l)
			{
				int i = order.indexOf(l.getId());
				return i < 0 ? order.size() : i;
			}
		});
		return res;
	}
}
