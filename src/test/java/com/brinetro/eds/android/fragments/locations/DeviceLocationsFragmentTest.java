package com.brinetro.eds.android.fragments.locations;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.brinetro.eds.android.helpers.locations.LocationsManagerSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceLocationsFragmentTest
{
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
}
