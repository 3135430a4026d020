package com.brinetro.eds.android.helpers.locations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;

import com.brinetro.eds.android.EdsApplication;
import com.brinetro.eds.android.helpers.Preferences;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.locations.DeviceBasedLocation;
import com.brinetro.eds.locations.Location;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationsManagerSpecTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void dropGlobalManager()
	{
		LocationsManagerSpec.setGlobalLocationsManager(null);
	}

	@Test
	public void storedLocationSurvivesNewManager() throws Exception
	{
		LocationsManagerSpec lm = LocationsManagerSpec.getLocationsManager();
		DeviceBasedLocation loc = new DeviceBasedLocation(tmp.newFolder("stored").getPath());
		// Added with true, so a new manager finds it.
		lm.addNewLocation(loc, true);

		LocationsManagerSpec.setGlobalLocationsManager(null);
		LocationsManagerSpec next = LocationsManagerSpec.getLocationsManager();
		assertNotSame(lm, next);
		Location found = next.findExistingLocation(loc.getId());
		assertEquals(loc.getLocationUri(), found.getLocationUri());
		assertEquals(loc.getLocationUri(), next.getLocation(found.getLocationUri()).getLocationUri());

		next.removeLocation(found);
		LocationsManagerSpec.setGlobalLocationsManager(null);
		// Removal also drops the stored entry, so a fresh manager loads no locations.
		assertTrue(LocationsManagerSpec.getLocationsManager().getLoadedLocations(Location.class).isEmpty());
	}

	@Test
	public void pathsStoredInIntentComeBackEqual() throws Exception
	{
		// The space and '#' in the folder name must survive encoding into the intent.
		DeviceBasedLocation loc = new DeviceBasedLocation(tmp.newFolder("my docs #1").getPath());
		List<Path> paths = Arrays.asList(loc.getCurrentPath().combine("a.txt"), loc.getCurrentPath().combine("sub dir"));
		Intent sent = new Intent("test");
		LocationsManagerSpec.storePathsInIntent(sent, loc, paths);

		// Across a parcel, as when the intent goes to another process
		Parcel p = Parcel.obtain();
		sent.writeToParcel(p, 0);
		p.setDataPosition(0);
		Intent received = Intent.CREATOR.createFromParcel(p);
		p.recycle();

		ArrayList<Path> out = new ArrayList<Path>();
		// The stored paths are added to out, in the order they were stored.
		Location back = LocationsManagerSpec.getLocationsManager().getFromIntent(received, out);
		assertEquals(loc.getLocationUri(), back.getLocationUri());
		assertTrue(back.getCurrentPath().isDirectory());
		assertEquals(paths, out);
	}

	@Test(expected = IllegalArgumentException.class)
	public void unknownSchemeFails() throws Exception
	{
		LocationsManagerSpec.getLocationsManager().getLocation(Uri.parse("nosuch://1/a"));
	}

	@Test
	public void newIdSkipsIdsWithStoredSettings()
	{
		Context ctx = EdsApplication.getAppContext();
		// Settings already exist for id "1", so new ids skip it and count up from 2.
		Preferences.getPreferences(ctx).edit().putString(Preferences.LOCATION_SETTINGS_PREFIX + "1", "{}").commit();
		LocationsManagerSpec lm = LocationsManagerSpec.getLocationsManager();
		assertEquals("2", lm.genNewLocationId());
		assertEquals("3", lm.genNewLocationId());
	}

	@Test
	public void closingBroadcastsTheLocationUri() throws Exception
	{
		final ArrayList<Uri> closed = new ArrayList<Uri>();
		Context ctx = EdsApplication.getAppContext();
		// The closed location's URI arrives in the "location_uri" extra.
		ctx.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				closed.add(intent.<Uri>getParcelableExtra("location_uri"));
			}
		}, LocationsManagerSpec.getCloseLocationIntentFilter());
		DeviceBasedLocation loc = new DeviceBasedLocation(tmp.getRoot().getPath());
		// The location was never opened, yet closing still sends the broadcast.
		LocationsManagerSpec.getLocationsManager().unmountAndCloseLocation(loc, false);
		// Broadcasts are delivered only when the main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(loc.getLocationUri()), closed);
	}
}
