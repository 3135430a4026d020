package com.brinetro.eds.android.service;

import android.content.Context;
import android.os.Looper;

import com.brinetro.eds.android.helpers.Preferences;
import com.brinetro.eds.android.helpers.locations.ContainerBasedLocationSpec;
import com.brinetro.eds.android.helpers.locations.LocationsManagerSpec;
import com.brinetro.eds.android.settings.UserSettings;
import com.brinetro.eds.container.EdsContainer;
import com.brinetro.eds.locations.DeviceBasedLocation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationsServiceTest
{
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	@Test
	public void idleContainerIsClosed() throws Exception
	{
		Context ctx = RuntimeEnvironment.getApplication();
		// The inactivity limit is in milliseconds: 60 * 1000 is one minute.
		Preferences.getPreferences(ctx).edit().putInt(Preferences.MAX_INACTIVITY_TIME, 60 * 1000).commit();
		DeviceBasedLocation file = new DeviceBasedLocation(_tmp.getRoot().getPath() + "/box.eds");
		// 2 << 20 is 2 MiB. The container is created and closed here, and the location then opens
		// it from the file.
		EdsContainer.create(file.getCurrentPath(), 2 << 20, "pw".getBytes(), Collections.emptyList()).close(false);
		LocationsManagerSpec lm = LocationsManagerSpec.getLocationsManager();
		ContainerBasedLocationSpec box = new ContainerBasedLocationSpec(file, ctx, UserSettings.getSettings(ctx));
		lm.addNewLocation(box, false);
		box.setPassword("pw".getBytes());
		box.open();
		lm.regOpenedLocation(box);

		Robolectric.buildService(LocationsService.class).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		// Using the file system at 30 s restarts the idle clock.
		box.getFS();
		// After this it is 80 s since opening but only 50 s since last use, which is under the
		// minute.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
		assertTrue("used within the limit", box.isOpen());
		// Another 70 s without use is well past the minute, so the box must be closed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
		assertFalse(box.isOpen());
	}
}
