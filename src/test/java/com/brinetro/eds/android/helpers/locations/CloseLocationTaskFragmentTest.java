package com.brinetro.eds.android.helpers.locations;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.brinetro.eds.android.helpers.mount.MountedLocationInfo;
import com.brinetro.eds.locations.LocationMounter;
import com.brinetro.eds.locations.LocationsManager;
import com.brinetro.eds.locations.Mountable;
import com.brinetro.eds.locations.TestLocation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CloseLocationTaskFragmentTest
{
	@After
	public void tearDown()
	{
		LocationsManagerSpec.setGlobalLocationsManager(null);
	}

	@Test
	public void unmountsAndClosesTheLastOpenedFirst() throws Exception
	{
		final List<String> events = new ArrayList<>();
		TestLocation a = new TestLocation("a", events), b = new TestLocation("b", events);
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		LocationsManagerSpec lm = TestLocation.installManager(host, a, b);
		for(TestLocation l : List.of(a, b))
		{
			l.setPassword(TestLocation.PASSWORD.getBytes());
			l.open();
			lm.regOpenedLocation(l);
		}
		b.setMountInfo(new MountedLocationInfo(new LocationMounter()
		{
			public void mount(Mountable loc) { }

			public void unmount(Mountable loc, boolean forced)
			{
				events.add("unmount " + loc.getId() + (forced ? " forced" : ""));
				loc.setMountInfo(null);
			}
		}, 2));

		Bundle args = new Bundle();
		args.putStringArrayList("location_uris", LocationsManager.makeUriStrings(a.getLocationUri(), b.getLocationUri()));
		args.putBoolean("force_unmount", true);
		CloseLocationTaskFragment task = new CloseLocationTaskFragment();
		task.setArguments(args);
		host.getSupportFragmentManager().beginTransaction().add(task, "close").commit();
		shadowOf(Looper.getMainLooper()).idle();
		for(int i = 0; i < 300 && host.getSupportFragmentManager().findFragmentByTag("close") != null; i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(List.of("unmount b forced", "close b forced", "close a forced"), events);
		assertFalse(a.isOpen() || b.isOpen() || b.isMounted());
		assertTrue(lm.getLocationsClosingOrder().isEmpty());
	}
}
