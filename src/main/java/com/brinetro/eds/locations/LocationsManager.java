package com.brinetro.eds.locations;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.brinetro.eds.Settings;
import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.android.helpers.Preferences;
import com.brinetro.eds.android.helpers.Util;
import com.brinetro.eds.android.helpers.mount.MountedLocationInfo;
import com.brinetro.eds.fs.Path;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Turns location URIs into locations and keeps the loaded locations (containers, shares, cloud
 * storages) and the order they were opened in. The links of stored locations are kept as a JSON
 * array of URIs in the Preferences.LOCATIONS_LIST preference.
 */
public abstract class LocationsManager
{
	/**
	 * Sent inside the app when a location has been closed; extra "location_uri".
	 */
	public static final String BROADCAST_LOCATION_CLOSED = "com.brinetro.eds.BROADCAST_LOCATION_CLOSED";

	public static ArrayList<String> makeUriStrings(Uri... uris)
	{
		ArrayList<String> res = new ArrayList<String>();
		for(Uri u : uris)
			res.add(u.toString());
		return res;
	}

	public static ArrayList<String> makeUriStrings(Collection<? extends Location> locations)
	{
		ArrayList<String> res = new ArrayList<String>();
		for(Location l : locations)
			res.add(l.getLocationUri().toString());
		return res;
	}

	public static ArrayList<Path> getPathsFromLocations(Collection<? extends Location> locations) throws IOException
	{
		ArrayList<Path> res = new ArrayList<Path>();
		for(Location l : locations)
			res.add(l.getCurrentPath());
		return res;
	}

	protected LocationsManager(Context context, Settings settings)
	{
		_context = context;
		_settings = settings;
	}

	/**
	 * The location the URI names; an unknown scheme throws.
	 */
	public abstract Location getLocation(Uri uri) throws Exception;

	public ArrayList<Location> getLocations(Collection<String> uriStrings) throws IOException
	{
		ArrayList<Location> res = new ArrayList<Location>();
		for(String s : uriStrings)
			try
			{
				res.add(getLocation(Uri.parse(s)));
			}
			catch(IOException e)
			{
				// IOExceptions pass through unchanged; only other failures are wrapped with the
				// URI.
				throw e;
			}
			catch(Exception e)
			{
				throw new IOException("Failed getting location " + s, e);
			}
		return res;
	}

	/**
	 * Adds the location to the loaded ones, replacing a loaded location with the same id; with
	 * store the links are saved.
	 */
	public void addNewLocation(Location loc, boolean store)
	{
		synchronized(this)
		{
			// A replaced location is removed and the new one goes to the end of the list.
			int i = indexOf(loc.getId());
			if(i >= 0)
				_loaded.remove(i);
			_loaded.add(new LoadedLocation(loc, store));
		}
		// Saved outside the lock; saveCurrentLocationLinks takes the lock itself.
		if(store)
			saveCurrentLocationLinks();
	}

	/**
	 * Removes the link to the location and its stored settings.
	 */
	public void removeLocation(Location loc)
	{
		synchronized(this)
		{
			int i = indexOf(loc.getId());
			if(i < 0)
				return;
			_loaded.remove(i);
		}
		// Settings are removed only for a location that was loaded.
		getPrefs().edit().remove(Preferences.LOCATION_SETTINGS_PREFIX + loc.getId()).commit();
		saveCurrentLocationLinks();
	}

	public void saveCurrentLocationLinks()
	{
		ArrayList<String> links = new ArrayList<String>();
		synchronized(this)
		{
			for(LoadedLocation ll : _loaded)
				if(ll.stored)
					links.add(ll.location.getLocationUri().toString());
		}
		// commit() writes the preference before returning.
		getPrefs().edit().putString(Preferences.LOCATIONS_LIST, Util.storeElementsToString(links)).commit();
	}

	/**
	 * Loads the stored links; a link that can't be turned into a location is logged and dropped.
	 */
	public void loadStoredLocations()
	{
		try
		{
			// No stored preference gives an empty list.
			JSONArray links = new JSONArray(getPrefs().getString(Preferences.LOCATIONS_LIST, "[]"));
			for(int i = 0; i < links.length(); i++)
				try
				{
					// addLoaded skips ids already loaded, so a location added earlier keeps its
					// place and stored flag.
					addLoaded(getLocation(Uri.parse(links.getString(i))));
				}
				catch(Exception e)
				{
					Logger.log(e);
				}
		}
		catch(JSONException e)
		{
			Logger.log(e);
		}
	}

	/**
	 * A numeric id used by no loaded location and by no stored location settings.
	 */
	public synchronized String genNewLocationId()
	{
		// Starts from the last id handed out, so an id is not given twice in this process even
		// after its location is removed. Non-numeric ids are skipped.
		long id = _lastGeneratedId;
		for(LoadedLocation ll : _loaded)
			try
			{
				id = Math.max(id, Long.parseLong(ll.location.getId()));
			}
			catch(NumberFormatException ignored)
			{
			}
		SharedPreferences prefs = getPrefs();
		do
			id++;
		while(prefs.contains(Preferences.LOCATION_SETTINGS_PREFIX + id));
		_lastGeneratedId = id;
		return String.valueOf(id);
	}

	/**
	 * The loaded location with this id, or null.
	 */
	public synchronized Location findExistingLocation(String id)
	{
		int i = indexOf(id);
		return i < 0 ? null : _loaded.get(i).location;
	}

	/**
	 * The loaded locations of this kind, in the order they were added.
	 */
	public synchronized <T> List<T> getLoadedLocations(Class<T> kind)
	{
		ArrayList<T> res = new ArrayList<T>();
		for(LoadedLocation ll : _loaded)
			if(kind.isInstance(ll.location))
				res.add(kind.cast(ll.location));
		return res;
	}

	public List<ContainerBasedLocation> getLoadedContainers()
	{
		return getLoadedLocations(ContainerBasedLocation.class);
	}

	/**
	 * True when a loaded container is open or mounted.
	 */
	public synchronized boolean hasOpenContainer()
	{
		for(LoadedLocation ll : _loaded)
			if(ll.location instanceof ContainerBasedLocation && isOpenOrMounted(ll.location))
				return true;
		return false;
	}

	/**
	 * Records that the location has been opened, for the closing order.
	 */
	public synchronized void regOpenedLocation(Openable loc)
	{
		// Removing first moves a reopened location to the end instead of listing it twice.
		removeOpened(loc);
		_opened.add(loc);
	}

	/**
	 * The open or mounted locations, the last opened first, then the other open loaded ones.
	 */
	public synchronized List<Location> getLocationsClosingOrder()
	{
		ArrayList<Location> res = new ArrayList<Location>();
		// Walked backwards, so the last opened comes first.
		for(int i = _opened.size() - 1; i >= 0; i--)
			if(isOpenOrMounted(_opened.get(i)))
				res.add(_opened.get(i));
		for(LoadedLocation ll : _loaded)
			if(isOpenOrMounted(ll.location) && !containsSame(res, ll.location))
				res.add(ll.location);
		return res;
	}

	/**
	 * Unmounts the location if it is mounted, closes it if it is open and tells the app.
	 */
	public void unmountAndCloseLocation(Location loc, boolean force) throws Exception
	{
		// Unmounted before closing.
		if(loc instanceof Mountable && ((Mountable) loc).isMounted())
		{
			MountedLocationInfo mi = ((Mountable) loc).getMountInfo();
			mi.getLocationMounter().unmount((Mountable) loc, force);
		}
		if(loc instanceof Openable && ((Openable) loc).isOpen())
			((Openable) loc).close(force);
		synchronized(this)
		{
			// Dropped from the opened list even when it was neither mounted nor open.
			removeOpened(loc);
		}
		Intent i = new Intent(BROADCAST_LOCATION_CLOSED);
		// setPackage keeps the broadcast inside this app.
		i.setPackage(_context.getPackageName());
		i.putExtra("location_uri", loc.getLocationUri());
		_context.sendBroadcast(i);
	}

	/**
	 * For a location made from a URI: makes it share the open state of the loaded location with
	 * the same id, if there is one.
	 */
	protected Location shareWithLoaded(Location loc)
	{
		Location loaded = findExistingLocation(loc.getId());
		// After this both objects hold the same SharedData, so opening one shows as open in the
		// other.
		if(loaded != null && loaded != loc)
			loc.copySharedDataFrom(loaded);
		return loc;
	}

	protected SharedPreferences getPrefs()
	{
		return Preferences.getPreferences(_context);
	}

	protected final Context _context;
	protected final Settings _settings;

	private static class LoadedLocation
	{
		LoadedLocation(Location location, boolean stored)
		{
			this.location = location;
			this.stored = stored;
		}

		final Location location;
		final boolean stored;
	}

	private static boolean isOpenOrMounted(Location loc)
	{
		return (loc instanceof Openable && ((Openable) loc).isOpen())
				|| (loc instanceof Mountable && ((Mountable) loc).isMounted());
	}

	private static boolean isSame(Location a, Location b)
	{
		// Ids alone may clash across location kinds, so the class must match too. A null id
		// matches only the same object.
		return a == b || (a.getId() != null && a.getId().equals(b.getId()) && a.getClass() == b.getClass());
	}

	private static boolean containsSame(List<? extends Location> list, Location loc)
	{
		for(Location l : list)
			if(isSame(l, loc))
				return true;
		return false;
	}

	private synchronized void addLoaded(Location loc)
	{
		if(indexOf(loc.getId()) < 0)
			_loaded.add(new LoadedLocation(loc, true));
	}

	private void removeOpened(Location loc)
	{
		// Walked backwards, so removing an entry does not skip the next one.
		for(int i = _opened.size() - 1; i >= 0; i--)
			if(isSame(_opened.get(i), loc))
				_opened.remove(i);
	}

	private int indexOf(String id)
	{
		// A null id never matches.
		for(int i = 0; i < _loaded.size(); i++)
			if(id != null && id.equals(_loaded.get(i).location.getId()))
				return i;
		return -1;
	}

	private final ArrayList<LoadedLocation> _loaded = new ArrayList<LoadedLocation>();
	private final ArrayList<Openable> _opened = new ArrayList<Openable>();
	private long _lastGeneratedId;
}
