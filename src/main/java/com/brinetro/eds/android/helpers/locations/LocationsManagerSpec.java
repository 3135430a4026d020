package com.brinetro.eds.android.helpers.locations;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import com.brinetro.eds.Settings;
import com.brinetro.eds.android.EdsApplication;
import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.android.service.LocationsService;
import com.brinetro.eds.android.settings.UserSettings;
import com.brinetro.eds.fs.FileSystem;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.locations.ContainerBasedLocation;
import com.brinetro.eds.locations.DeviceBasedLocation;
import com.brinetro.eds.locations.GDriveLocation;
import com.brinetro.eds.locations.Location;
import com.brinetro.eds.locations.LocationsManager;
import com.brinetro.eds.locations.Openable;
import com.brinetro.eds.locations.SmbLocation;
import com.galronix.cybersafe.mobile.sync.CloudStorageLocationBase;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The app's locations manager: the global instance, the location URI schemes, locations and
 * paths passed in intents and bundles ("location_uri" and "paths" keys), the device locations
 * and the file clipboard.
 */
public class LocationsManagerSpec extends LocationsManager
{
	/**
	 * Paths put on the clipboard: their location, the paths and the parameters of the operation.
	 */
	public static class PathsStore
	{
		public Location getLocation()
		{
			return _location;
		}

		public JSONObject getParamsStore()
		{
			return _params;
		}

		public Collection<? extends Path> getPathsStore()
		{
			return _paths;
		}

		PathsStore(Location location, ArrayList<Path> paths)
		{
			_location = location;
			_paths = paths;
		}

		private final Location _location;
		private final ArrayList<Path> _paths;
		private final JSONObject _params = new JSONObject();
	}

	public static final String ARG_LOCATION_URI = "location_uri", ARG_PATHS = "paths";

	/**
	 * The global manager, made with the stored locations loaded when there is none.
	 */
	public static synchronized LocationsManagerSpec getLocationsManager()
	{
		if(_instance == null)
		{
			Context context = EdsApplication.getAppContext();
			// Set before loading, so that locations made while loading can reach it
			_instance = new LocationsManagerSpec(context, UserSettings.getSettings(context));
			_instance.loadStoredLocations();
		}
		return _instance;
	}

	public static synchronized void setGlobalLocationsManager(LocationsManagerSpec lm)
	{
		_instance = lm;
	}

	/**
	 * The device's shared storage.
	 */
	public static Location getInternalMemoryLocation(Context context)
	{
		return new DeviceRootLocation(context);
	}

	public static IntentFilter getCloseLocationIntentFilter()
	{
		return new IntentFilter(BROADCAST_LOCATION_CLOSED);
	}

	/**
	 * Stores the location (also as the intent data) and the paths (may be null) in the extras.
	 */
	public static void storePathsInIntent(Intent intent, Location location, Collection<? extends Path> paths)
	{
		Bundle b = new Bundle();
		storePathsInBundle(b, location, paths);
		intent.setData(location.getLocationUri());
		intent.putExtras(b);
	}

	public static void storePathsInBundle(Bundle bundle, Location location, Collection<? extends Path> paths)
	{
		bundle.putParcelable(ARG_LOCATION_URI, location.getLocationUri());
		if(paths != null)
		{
			ArrayList<String> strings = new ArrayList<String>();
			for(Path p : paths)
				strings.add(p.getPathString());
			bundle.putStringArrayList(ARG_PATHS, strings);
		}
	}

	public LocationsManagerSpec(Context context, Settings settings)
	{
		super(context, settings);
	}

	/**
	 * With an inactivity time set, an opened container starts the service that closes idle ones.
	 */
	@Override
	public void regOpenedLocation(Openable loc)
	{
		super.regOpenedLocation(loc);
		if(_settings.getMaxContainerInactivityTime() > 0 && hasOpenContainer())
			_context.startService(new Intent(_context, LocationsService.class));
	}

	@Override
	public Location getLocation(Uri uri) throws Exception
	{
		String scheme = uri.getScheme();
		if(DeviceBasedLocation.URI_SCHEME.equals(scheme))
			return new DeviceBasedLocation(uri.getPath());
		if(ContentResolverLocation.URI_SCHEME.equals(scheme))
			return new ContentResolverLocation(_context, uri);
		if(ContainerBasedLocation.URI_SCHEME.equals(scheme))
			return shareWithLoaded(new ContainerBasedLocationSpec(uri, getLocation(ContainerBasedLocation.getContainerLocationUri(uri)), _context, _settings));
		if(SmbLocation.URI_SCHEME.equals(scheme))
			return shareWithLoaded(new SmbLocation(uri, _context));
		if(GDriveLocation.URI_SCHEME.equals(scheme))
			return shareWithLoaded(new GDriveLocation(uri, _settings, _context));
		throw new IllegalArgumentException("Unsupported location URI: " + uri);
	}

	/**
	 * The location stored in the intent, with its paths added to outPaths; null (logged) when
	 * there is none or it can't be found.
	 */
	public Location getFromIntent(Intent intent, ArrayList<Path> outPaths)
	{
		Bundle extras = intent.getExtras();
		if(extras != null && extras.containsKey(ARG_LOCATION_URI))
			return getFromBundle(extras, outPaths);
		return intent.getData() == null ? null : getFromBundle(storeUri(intent.getData()), outPaths);
	}

	public Location getFromBundle(Bundle bundle, ArrayList<Path> outPaths)
	{
		try
		{
			Uri uri = bundle.getParcelable(ARG_LOCATION_URI);
			if(uri == null)
				return null;
			Location loc = getLocation(uri);
			ArrayList<String> paths = bundle.getStringArrayList(ARG_PATHS);
			if(paths != null && outPaths != null)
			{
				FileSystem fs = loc.getFS();
				for(String p : paths)
					outPaths.add(fs.getPath(p));
			}
			return loc;
		}
		catch(Exception e)
		{
			Logger.log(e);
			return null;
		}
	}

	/**
	 * The internal memory, then the other storage roots (memory cards).
	 */
	public List<Location> getDeviceLocations()
	{
		ArrayList<Location> res = new ArrayList<Location>();
		res.add(getInternalMemoryLocation(_context));
		File[] dirs = _context.getExternalFilesDirs(null);
		for(int i = 1; i < dirs.length; i++)
			if(dirs[i] != null)
			{
				String p = dirs[i].getPath();
				int end = p.indexOf("/Android/");
				res.add(new DeviceBasedLocation(end > 0 ? p.substring(0, end) : p));
			}
		return res;
	}

	public List<CloudStorageLocationBase> getCloudStorageLocations()
	{
		return getLoadedLocations(CloudStorageLocationBase.class);
	}

	public PathsStore initPathsStore(Location location, ArrayList<Path> paths)
	{
		return new PathsStore(location.copy(), new ArrayList<Path>(paths));
	}

	public synchronized void putToClipboard(PathsStore ps)
	{
		_clipboard = ps;
	}

	/**
	 * The paths last put to the clipboard, or null.
	 */
	public synchronized PathsStore getFromClipboard()
	{
		return _clipboard;
	}

	public synchronized boolean isPathStoreInClipboard()
	{
		return _clipboard != null;
	}

	private static Bundle storeUri(Uri uri)
	{
		Bundle b = new Bundle();
		b.putParcelable(ARG_LOCATION_URI, uri);
		return b;
	}

	private static LocationsManagerSpec _instance;
	private PathsStore _clipboard;
}
