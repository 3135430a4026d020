package com.brinetro.eds.android.fragments.locations;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;
import android.widget.EditText;

import com.brinetro.eds.android.EdsApplication;
import com.brinetro.eds.android.activities.SmbShareSettingsActivity;
import com.brinetro.eds.android.helpers.locations.LocationsManagerSpec;
import com.brinetro.eds.android.settings.PropertiesManager;
import com.brinetro.eds.android.settings.UserSettings;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.locations.SambaServer;
import com.brinetro.eds.locations.SmbLocation;
import com.galronix.cybersafe.mobile.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmbSharesFragmentTest
{
	/**
	 * One server serves every test in the class.
	 */
	@BeforeClass
	public static void startServer() throws Exception
	{
		_server = SambaServer.start();
	}

	@AfterClass
	public static void stopServer()
	{
		_server.stop();
	}

	@Before
	public void setUp() throws Exception
	{
		EdsApplication.setMasterPassword("master");
		UserSettings.getSettings(RuntimeEnvironment.getApplication()).saveSettingsProtectionKey();
	}

	/**
	 * The global manager is dropped and settings closed, so the next test loads both again from
	 * storage.
	 */
	@After
	public void tearDown()
	{
		LocationsManagerSpec.setGlobalLocationsManager(null);
		EdsApplication.setMasterPassword(null);
		UserSettings.closeSettings();
	}

	/**
	 * The credentials typed into the URL are stored with the box "save user name and password"
	 * left unchecked.
	 */
	@Test
	public void shareAddedFromTheMenuIsStoredAndListedAfterARestart() throws Exception
	{
		SmbSharesFragment f = showTab();
		ShadowActivity host = shadowOf(f.getActivity());
		host.clickMenuItem(R.id.addLocationMenuItem);
		Intent add = host.getNextStartedActivity();
		assertEquals(SmbShareSettingsActivity.class.getName(), add.getComponent().getClassName());
		SmbShareSettingsActivity a = Robolectric.buildActivity(SmbShareSettingsActivity.class, add).setup().get();
		type(a, TITLE, "Office");
		// Puts the credentials into the URL as user:password@ after the "//", e.g. "//host/share"
		// becomes "//USER:PASSWORD@host/share". The stored root URI checked below must come back
		// without them.
		type(a, HOST, _server.getShareUrl().replace("//", "//" + SambaServer.USER + ":" + SambaServer.PASSWORD + "@"));
		type(a, DOMAIN, "WORKGROUP");
		// button1 is the form's positive button; pressing it saves the share and finishes the
		// activity.
		a.findViewById(android.R.id.button1).performClick();
		assertTrue(a.isFinishing());
		idle();
		assertEquals(1, f.getListAdapter().getCount());

		// a restart: a new manager loads the stored links
		LocationsManagerSpec.setGlobalLocationsManager(null);
		UserSettings.closeSettings();
		SmbSharesFragment restarted = showTab();
		assertEquals(1, restarted.getListAdapter().getCount());
		SmbLocation share = (SmbLocation) restarted._locationsList.getItem(0);
		assertEquals("Office", share.getTitle());
		assertEquals(_server.getShareUrl(), share.getExternalSettings().getRootUri());
		assertEquals(SambaServer.USER, share.getExternalSettings().getUsername());
		assertEquals(SambaServer.PASSWORD, share.getExternalSettings().getPassword());
		assertEquals("WORKGROUP", share.getExternalSettings().getDomain());
		assertFalse(share.requirePassword());
	}

	/**
	 * A share stored with a wrong password gets a new title and the right password in its
	 * settings; the tab shows the new title and opens the share into the file manager.
	 */
	@Test
	public void editedShareIsRelistedAndBrowsed() throws Exception
	{
		// A single file in the share, so the listing after opening can be compared exactly.
		Files.write(new java.io.File(_server.getShareDir(), "hello.txt").toPath(), new byte[]{1});
		SmbLocation stored = new SmbLocation("7", RuntimeEnvironment.getApplication());
		stored.setRootUri(_server.getShareUrl());
		stored.getExternalSettings().setTitle("Old");
		stored.getExternalSettings().setUsername(SambaServer.USER);
		stored.getExternalSettings().setPassword("wrong");
		stored.saveExternalSettings();
		LocationsManagerSpec.getLocationsManager().addNewLocation(stored, true);
		SmbSharesFragment f = showTab();

		f.openLocationProperties(f._locationsList.getItem(0));
		Intent edit = shadowOf(f.getActivity()).getNextStartedActivity();
		ActivityController<SmbShareSettingsActivity> c = Robolectric.buildActivity(SmbShareSettingsActivity.class, edit).setup();
		SmbShareSettingsActivity a = c.get();
		type(a, TITLE, "Renamed");
		CheckBox save = a.getPropertiesManager().getPropertyById(SAVE_PASSWORD).getView().findViewById(android.R.id.checkbox);
		assertTrue(save.isChecked());
		// The two clicks leave the box checked. The credentials prompt they start is fetched next
		// and answered with the right password.
		save.performClick();
		save.performClick();
		ShadowActivity sa = shadowOf(a);
		Intent ask = sa.getNextStartedActivity();
		// The prompt's result is delivered between pause and resume, as when returning from
		// another activity. The password goes as bytes and the user name as a string.
		c.pause();
		sa.receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("username", SambaServer.USER).putExtra("password", SambaServer.PASSWORD.getBytes()));
		c.resume();
		a.onBackPressed();
		assertTrue(a.isFinishing());
		idle();
		assertEquals("Renamed", f._locationsList.getItem(0).getTitle());

		f.getListView().performItemClick(null, 0, 0);
		ShadowActivity host = shadowOf(f.getActivity());
		// Opening runs in the background. This waits up to 3000 × 10 ms = 30 s for the file
		// manager to be started.
		for(int i = 0; i < 3000 && host.peekNextStartedActivity() == null; i++)
		{
			Thread.sleep(10);
			idle();
		}
		Intent browse = host.getNextStartedActivity();
		assertEquals("com.brinetro.eds.android.activities.filemanager.FileManagerActivity", browse.getComponent().getClassName());
		// The browse intent carries the location URI as its data.
		SmbLocation shown = (SmbLocation) LocationsManagerSpec.getLocationsManager().getLocation(browse.getData());
		assertTrue(shown.isOpen());
		List<String> names = new ArrayList<String>();
		for(Path p : shown.getCurrentPath().getDirectory().list())
			names.add(p.getFileName());
		assertEquals(List.of("hello.txt"), names);
		shown.close(false);
	}

	/**
	 * Property ids in the share settings form, used by type and getPropertyById.
	 */
	private static final int TITLE = 0, SAVE_PASSWORD = 1, HOST = 2, DOMAIN = 4;
	private static SambaServer _server;

	/**
	 * Each call builds a new host activity with a fresh tab, which is how the restart above is
	 * shown.
	 */
	private static SmbSharesFragment showTab()
	{
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		SmbSharesFragment f = new SmbSharesFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f, SmbSharesFragment.TAG).commit();
		idle();
		return f;
	}

	private static void type(SmbShareSettingsActivity a, int propertyId, String text)
	{
		PropertiesManager pm = a.getPropertiesManager();
		((EditText) pm.getPropertyById(propertyId).getView().findViewById(android.R.id.edit)).setText(text);
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
}
