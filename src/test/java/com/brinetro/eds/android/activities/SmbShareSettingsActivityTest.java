package com.brinetro.eds.android.activities;

import android.os.Looper;
import android.widget.EditText;

import com.brinetro.eds.android.helpers.locations.LocationsManagerSpec;
import com.brinetro.eds.android.settings.UserSettings;
import com.brinetro.eds.locations.SmbLocation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmbShareSettingsActivityTest
{
	@After
	public void tearDown()
	{
		LocationsManagerSpec.setGlobalLocationsManager(null);
		UserSettings.closeSettings();
	}

	@Test
	public void blankTitleIsRefused()
	{
		SmbShareSettingsActivity a = Robolectric.buildActivity(SmbShareSettingsActivity.class).setup().get();
		((EditText) a.getPropertiesManager().getPropertyById(0).getView().findViewById(android.R.id.edit)).setText("  ");
		((EditText) a.getPropertiesManager().getPropertyById(2).getView().findViewById(android.R.id.edit)).setText("smb://host/share/");
		a.findViewById(android.R.id.button1).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(a.isFinishing());
		assertEquals("Title cannot be empty", ShadowToast.getTextOfLatestToast());
		assertTrue(LocationsManagerSpec.getLocationsManager().getLoadedLocations(SmbLocation.class).isEmpty());
	}
}
