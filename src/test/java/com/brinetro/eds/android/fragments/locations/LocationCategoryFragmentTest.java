package com.brinetro.eds.android.fragments.locations;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ArrayAdapter;

import com.brinetro.eds.android.helpers.locations.ContainerBasedLocationSpec;
import com.brinetro.eds.android.helpers.locations.LocationsManagerSpec;
import com.brinetro.eds.android.settings.UserSettings;
import com.brinetro.eds.container.EdsContainer;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.std.StdFs;
import com.brinetro.eds.locations.DeviceBasedLocation;
import com.brinetro.eds.locations.Location;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationCategoryFragmentTest
{
	public static class Boxes extends OpenableLocationCategoryFragment
	{
		@Override
		public void loadLocationsList()
		{
			_locationsList.clear();
			_locationsList.addAll(_locationsManager.getLoadedContainers());
		}

		@Override
		protected ArrayAdapter<Location> initAdapter()
		{
			return new ContainersViewAdapter(getActivity());
		}
	}

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	@After
	public void tearDown()
	{
		LocationsManagerSpec.setGlobalLocationsManager(null);
		UserSettings.closeSettings();
	}

	/**
	 * As LocationsListActivity starts its tabs for a pick: the action is the intent's.
	 */
	@Test
	public void selectLocationLaunchReturnsThePickedUri()
	{
		Intent i = new Intent("com.brinetro.eds.android.action.SELECT_LOCATION");
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class, i).setup().get();
		DeviceLocationsFragment f = new DeviceLocationsFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f, DeviceLocationsFragment.TAG).commit();
		shadowOf(Looper.getMainLooper()).idle();

		f.getListView().performItemClick(null, 0, 0);
		assertTrue(host.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
		assertEquals(LocationsManagerSpec.getInternalMemoryLocation(host).getLocationUri(), shadowOf(host).getResultIntent().getData());
	}

	/**
	 * As LocationsListActivity starts its tabs for an OPEN_LOCATION launch: the argument is the
	 * location, the action is the intent's.
	 */
	@Test
	public void openLocationLaunchAsksThePasswordAndReturnsTheUri() throws Exception
	{
		Path file = StdFs.getStdFs().getPath(_tmp.getRoot().getPath() + "/box.eds");
		EdsContainer.create(file, 3 << 20, "pw".getBytes(), null).close(false);
		ContainerBasedLocationSpec box = new ContainerBasedLocationSpec(new DeviceBasedLocation(file.getPathString()), RuntimeEnvironment.getApplication(), UserSettings.getSettings());
		LocationsManagerSpec.getLocationsManager().addNewLocation(box, false);

		Intent launch = new Intent("com.brinetro.eds.android.action.OPEN_LOCATION", box.getLocationUri());
		ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class, launch).setup();
		Boxes f = new Boxes();
		Bundle args = new Bundle();
		args.putParcelable("location_uri", box.getLocationUri());
		f.setArguments(args);
		c.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, f, "boxes").commit();
		shadowOf(Looper.getMainLooper()).idle();

		ShadowActivity host = shadowOf(c.get());
		Intent ask = host.peekNextStartedActivityForResult().intent;
		c.pause();
		host.receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("password", "pw".getBytes()));
		c.resume();
		for(int i = 0; i < 3000 && !c.get().isFinishing(); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(box.isOpen());
		assertEquals(Activity.RESULT_OK, host.getResultCode());
		assertEquals(box.getLocationUri(), host.getResultIntent().getData());
	}
}
