package com.brinetro.eds.android.helpers.locations;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.brinetro.eds.android.helpers.mount.MountedLocationInfo;
import com.brinetro.eds.android.settings.UserSettings;
import com.brinetro.eds.container.EdsContainer;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.std.StdFs;
import com.brinetro.eds.locations.DeviceBasedLocation;
import com.brinetro.eds.locations.LocationMounter;
import com.brinetro.eds.locations.LocationsManager;
import com.brinetro.eds.locations.Mountable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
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
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	@After
	public void tearDown()
	{
		LocationsManagerSpec.setGlobalLocationsManager(null);
		UserSettings.closeSettings();
	}

	/**
	 * Creates a 3 << 20 = 3,145,728-byte container with password "pw" and opens it. It is then
	 * registered as opened, so the task can find it by URI and hasOpenContainer is true before
	 * closing.
	 */
	private ContainerBasedLocationSpec openBox(FragmentActivity host, String name) throws Exception
	{
		Path file = StdFs.getStdFs().getPath(_tmp.getRoot().getPath() + "/" + name);
		EdsContainer.create(file, 3 << 20, "pw".getBytes(), null).close(false);
		ContainerBasedLocationSpec box = new ContainerBasedLocationSpec(new DeviceBasedLocation(file.getPathString()), host, UserSettings.getSettings());
		box.setPassword("pw".getBytes());
		box.open();
		LocationsManagerSpec.getLocationsManager().addNewLocation(box, false);
		LocationsManagerSpec.getLocationsManager().regOpenedLocation(box);
		return box;
	}

	@Test
	public void unmountsAndClosesTheLastOpenedFirst() throws Exception
	{
		final List<String> events = new ArrayList<>();
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ContainerBasedLocationSpec a = openBox(host, "a.eds"), b = openBox(host, "b.eds");
		// Records titles in unmount order, with " forced" when forced. Clearing the mount info is
		// what makes isMounted false afterwards.
		LocationMounter mounter = new LocationMounter()
		{
			public void mount(Mountable loc) { }

			public void unmount(Mountable loc, boolean forced)
			{
				events.add(loc.getTitle() + (forced ? " forced" : ""));
				loc.setMountInfo(null);
			}
		};
		a.setMountInfo(new MountedLocationInfo(mounter, 2));
		b.setMountInfo(new MountedLocationInfo(mounter, 2));

		Bundle args = new Bundle();
		// URIs are passed as a then b; the expected order is the reverse, the last opened first.
		args.putStringArrayList("location_uris", LocationsManager.makeUriStrings(a.getLocationUri(), b.getLocationUri()));
		args.putBoolean("force_unmount", true);
		CloseLocationTaskFragment task = new CloseLocationTaskFragment();
		task.setArguments(args);
		host.getSupportFragmentManager().beginTransaction().add(task, "close").commit();
		shadowOf(Looper.getMainLooper()).idle();
		// The task removes itself when done. This waits up to 3000 × 10 ms = 30 s for that.
		for(int i = 0; i < 3000 && host.getSupportFragmentManager().findFragmentByTag("close") != null; i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(List.of(b.getTitle() + " forced", a.getTitle() + " forced"), events);
		assertFalse(a.isOpen() || b.isOpen() || a.isMounted());
		assertFalse(LocationsManagerSpec.getLocationsManager().hasOpenContainer());
	}
}
