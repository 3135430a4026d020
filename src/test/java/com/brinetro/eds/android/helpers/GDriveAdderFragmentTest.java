package com.brinetro.eds.android.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.brinetro.eds.android.helpers.locations.LocationsManagerSpec;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.util.Util;
import com.brinetro.eds.locations.GDriveLocation;
import com.galronix.cybersafe.mobile.sync.CloudStorageLocationBase;
import com.galronix.cybersafe.mobile.sync.CloudTestEnv;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GDriveAdderFragmentTest
{
	@Rule
	public CloudTestEnv env = new CloudTestEnv();

	/**
	 * Keeps the location passed to the callback so the test can inspect it.
	 */
	public static class Adder extends GDriveAdderFragment
	{
		GDriveLocation added;

		@Override
		protected void onGDriveAdded(GDriveLocation location)
		{
			added = location;
		}
	}

	@Test
	public void deviceAccountIsAddedAndItsFoldersBrowsed() throws Exception
	{
		// Only one account of this type exists. The adder reports it within one idle pass and then
		// removes itself.
		shadowOf(AccountManager.get(env.ctx)).addAccount(new Account("bob@example.com", GDriveAdderFragment.GOOGLE_ACCOUNT_TYPE));
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Adder adder = new Adder();
		activity.getSupportFragmentManager().beginTransaction().add(adder, "adder").commit();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("bob@example.com", adder.added.getSelectedUsername());
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("adder"));

		// the account's folders, made elsewhere
		GDriveLocation other = env.addDrive("bob@example.com");
		other.getFS().getPath("/photos/2024").makeFullPath();
		CloudTestEnv.write(other.getFS().getPath("/photos/a.jpg"), "jpeg");

		// the next start finds the stored location
		LocationsManagerSpec.setGlobalLocationsManager(null);
		List<CloudStorageLocationBase> stored = LocationsManagerSpec.getLocationsManager().getCloudStorageLocations();
		assertEquals("bob@example.com", stored.get(0).getTitle());
		GDriveLocation loc = (GDriveLocation) LocationsManagerSpec.getLocationsManager().getLocation(stored.get(0).getLocationUri());
		loc.open();
		Path photos = loc.getFS().getPath("/photos");
		assertTrue(Util.listDir(loc.getCurrentPath().getDirectory()).contains(photos));
		List<Path> inPhotos = Util.listDir(photos.getDirectory());
		// Two entries: the "2024" folder and "a.jpg".
		assertEquals(2, inPhotos.size());
		assertTrue(inPhotos.contains(loc.getFS().getPath("/photos/2024")));
		assertEquals("jpeg", CloudTestEnv.read(loc.getFS().getPath("/photos/a.jpg")));
	}
}
