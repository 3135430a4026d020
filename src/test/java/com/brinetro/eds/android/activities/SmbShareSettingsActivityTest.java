package com.brinetro.eds.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.brinetro.eds.android.helpers.locations.LocationsManagerSpec;
import com.brinetro.eds.android.settings.PropertiesManager;
import com.brinetro.eds.android.settings.UserSettings;
import com.brinetro.eds.locations.SmbLocation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmbShareSettingsActivityTest
{
	@After
	public void tearDown()
	{
		// Dropping the global locations manager and the settings keeps shares saved by one test
		// out of the next.
		LocationsManagerSpec.setGlobalLocationsManager(null);
		UserSettings.closeSettings();
	}

	@Test
	public void blankTitleIsRefused()
	{
		SmbShareSettingsActivity a = Robolectric.buildActivity(SmbShareSettingsActivity.class).setup().get();
		((EditText) a.getPropertiesManager().getPropertyById(0).getView().findViewById(android.R.id.edit)).setText("  ");
		((EditText) a.getPropertiesManager().getPropertyById(2).getView().findViewById(android.R.id.edit)).setText("smb://host/share/");
		// A whitespace-only title counts as blank: the activity stays open, shows a toast and
		// saves no share.
		a.findViewById(android.R.id.button1).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(a.isFinishing());
		assertEquals("Title cannot be empty", ShadowToast.getTextOfLatestToast());
		assertTrue(LocationsManagerSpec.getLocationsManager().getLoadedLocations(SmbLocation.class).isEmpty());
	}

	@Test
	public void autoMountStoresTheCurrentWifiBssid()
	{
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setBSSID("02:00:00:12:34:56");
		// The shadow WifiManager reports this BSSID as the current connection; the share is
		// expected to store it as its auto-mount MAC.
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		SmbShareSettingsActivity a = Robolectric.buildActivity(SmbShareSettingsActivity.class).setup().get();
		PropertiesManager pm = a.getPropertiesManager();
		((EditText) pm.getPropertyById(0).getView().findViewById(android.R.id.edit)).setText("Office");
		((EditText) pm.getPropertyById(2).getView().findViewById(android.R.id.edit)).setText("smb://host/share/");
		((CheckBox) pm.getPropertyById(1).getView().findViewById(android.R.id.checkbox)).setChecked(true);
		// Checking box 1 starts an activity for a result; the test answers with a user name before
		// going on.
		Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("username", "bob"));
		((CheckBox) pm.getEnabledPropertyById(3).getView().findViewById(android.R.id.checkbox)).setChecked(true);
		a.findViewById(android.R.id.button1).performClick();
		assertTrue(a.isFinishing());

		// Clearing the global manager makes the next call load the locations again, so the check
		// reads the saved share.
		LocationsManagerSpec.setGlobalLocationsManager(null);
		SmbLocation share = LocationsManagerSpec.getLocationsManager().getLoadedLocations(SmbLocation.class).get(0);
		assertEquals("02:00:00:12:34:56", share.getExternalSettings().getAutoMountMac());
	}
}
