package com.brinetro.eds.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brinetro.eds.Settings;
import com.brinetro.eds.android.EdsApplication;
import com.brinetro.eds.android.activities.filemanager.FileManagerActivity;
import com.brinetro.eds.android.fragments.locations.CloudStoragesFragment;
import com.brinetro.eds.android.helpers.Preferences;
import com.brinetro.eds.android.helpers.drawer.DrawerMenuItemBase;
import com.brinetro.eds.android.helpers.locations.ContainerBasedLocationSpec;
import com.brinetro.eds.android.helpers.locations.LocationsManagerSpec;
import com.brinetro.eds.android.service.FileOpsService;
import com.brinetro.eds.android.service.LocationsService;
import com.brinetro.eds.android.settings.UserSettings;
import com.brinetro.eds.container.EdsContainer;
import com.brinetro.eds.container.WrongPasswordException;
import com.brinetro.eds.crypto.SimpleCrypto;
import com.brinetro.eds.locations.ContainerBasedLocation;
import com.brinetro.eds.locations.DeviceBasedLocation;
import com.brinetro.eds.locations.GDriveLocation;
import com.brinetro.eds.locations.LocationMounter;
import com.brinetro.eds.android.helpers.mount.DeviceStandIn;
import com.brinetro.eds.android.helpers.mount.MountedLocationInfo;
import com.brinetro.eds.locations.Mountable;
import com.brinetro.eds.stubs.gdrive.DriveServer;
import com.galronix.cybersafe.mobile.R;
import com.galronix.cybersafe.mobile.activities.MasterPasswordActivity;
import com.galronix.cybersafe.mobile.activities.WelcomeActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class LocationsListActivityTest
{
	/**
	 * A temporary folder that can also stand in for a rooted device.
	 */
	@Rule
	public DeviceStandIn _tmp = new DeviceStandIn();
	private ActivityController<LocationsListActivity> _c;
	private final Context _ctx = RuntimeEnvironment.getApplication();

	@After
	public void tearDown()
	{
		EdsApplication.setMasterPassword(null);
		LocationsManagerSpec.setGlobalLocationsManager(null);
		UserSettings.closeSettings();
	}

	private LocationsListActivity start(Intent i)
	{
		// Idles once, so work posted during start has run before the checks.
		_c = Robolectric.buildActivity(LocationsListActivity.class, i).setup();
		idle();
		return _c.get();
	}

	/**
	 * An earlier start has set the master password and it is known.
	 */
	private static void unlocked() throws Exception
	{
		// A test can clear the master password afterwards to check that a later start asks for it
		// again.
		EdsApplication.setMasterPassword("m");
		UserSettings.getSettings().saveSettingsProtectionKey();
	}

	/**
	 * A stored container with the password "pw".
	 */
	private ContainerBasedLocationSpec box(String name) throws Exception
	{
		DeviceBasedLocation file = new DeviceBasedLocation(_tmp.getRoot().getPath() + "/" + name);
		// Creates a 2 << 20 = 2 MiB container file.
		EdsContainer.create(file.getCurrentPath(), 2 << 20, "pw".getBytes(), null).close(false);
		ContainerBasedLocationSpec box = new ContainerBasedLocationSpec(file, _ctx, UserSettings.getSettings());
		LocationsManagerSpec.getLocationsManager().addNewLocation(box, true);
		return box;
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitUntil(BooleanSupplier done) throws InterruptedException
	{
		// Up to 3000 rounds of 10 ms, about 30 s, then fails the test if the condition is still
		// false.
		for(int i = 0; i < 3000 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(10);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Answers the screen the list asked for.
	 */
	private Intent answer(int resultCode, Intent result)
	{
		// The result is delivered between pause and resume, then idled so the screen acts on it.
		Intent ask = shadowOf(_c.get()).getNextStartedActivityForResult().intent;
		_c.pause();
		shadowOf(_c.get()).receiveResult(ask, resultCode, result);
		_c.resume();
		idle();
		return ask;
	}

	private static Intent pass(String password)
	{
		return new Intent().putExtra("password", password.getBytes());
	}

	/**
	 * Waits for the list to start the file manager and returns its intent.
	 */
	private Intent browsed() throws InterruptedException
	{
		// Looks only at the next queued activity. If another activity was started before the file
		// manager, this wait fails.
		waitUntil(() -> shadowOf(_c.get()).peekNextStartedActivity() != null && FileManagerActivity.class.getName().equals(shadowOf(_c.get()).peekNextStartedActivity().getComponent().getClassName()));
		return shadowOf(_c.get()).getNextStartedActivity();
	}

	private ListView list()
	{
		LocationsListActivity a = _c.get();
		// Returns the list of whichever tab is current.
		return ((ListFragment) a.getSupportFragmentManager().findFragmentByTag(a.getTabHost().getCurrentTabTag())).getListView();
	}

	private void clickDrawerItem(int titleId)
	{
		ListView drawer = (ListView) _c.get().findViewById(R.id.left_drawer);
		for(int i = 0; i < drawer.getCount(); i++)
			if(_c.get().getString(titleId).equals(((DrawerMenuItemBase) drawer.getItemAtPosition(i)).getTitle()))
				drawer.performItemClick(null, i, i);
		idle();
	}

	/**
	 * Long-clicks the first row and picks the item of its menu.
	 */
	private void clickMenuItem(int titleId)
	{
		ListView l = list();
		// A long click on row 0 opens its menu as the latest dialog.
		l.getOnItemLongClickListener().onItemLongClick(l, null, 0, 0);
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for(int i = 0; i < items.getCount(); i++)
			if(_c.get().getString(titleId).equals(((MenuItem) items.getItemAtPosition(i)).getTitle().toString()))
				items.performItemClick(null, i, i);
		idle();
	}

	@Test
	public void firstStartSetsTheMasterPasswordThenKeepsHouse() throws Exception
	{
		// A file left in the work folder's mirror, which the first start should clear.
		File stale = new File(FileOpsService.getLocationMirror(UserSettings.getSettings().getWorkDir(), _ctx, "").getCurrentPath().getPathString(), "old.txt");
		assertTrue(stale.createNewFile());
		LocationsListActivity a = start(new Intent(Intent.ACTION_MAIN));
		assertTrue("the licence stand-in refuses", a.isFinishing());
		// while the master password is asked, only the device tab with the sizes of its roots
		assertEquals(1, a.getTabHost().getTabWidget().getTabCount());
		assertEquals(View.GONE, a.getTabHost().getTabWidget().getVisibility());
		String row = ((TextView) list().getAdapter().getView(0, null, list()).findViewById(android.R.id.text2)).getText().toString();
		// The row text starts with the total space, and the free space follows on the next line.
		assertTrue(row, row.startsWith("Total space: ") && row.contains("\nFree space: "));

		// The first start asks for a new master password to be verified.
		Intent ask = answer(Activity.RESULT_OK, pass("m"));
		assertEquals(MasterPasswordActivity.class.getName(), ask.getComponent().getClassName());
		assertTrue(ask.getBooleanExtra("verify_password", false));
		assertTrue(UserSettings.getSettings().isSettingsPasswordValid());
		assertEquals("containers_fragment", a.getTabHost().getCurrentTabTag());
		// housekeeping: the welcome screen, the hint, no mount question without root, the temp folder cleared
		assertEquals(WelcomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertNotNull(a.getSupportFragmentManager().findFragmentByTag("HintsDialog"));
		assertNull(a.getSupportFragmentManager().findFragmentByTag("AskEnableMountDialog"));
		Intent clear = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Robolectric does not run started services, so the clearing service is built and run
		// here.
		Robolectric.buildService(FileOpsService.class, clear).create().startCommand(0, 1);
		waitUntil(() -> !stale.exists());
	}

	@Test
	public void laterStartVerifiesTheMasterPassword() throws Exception
	{
		unlocked();
		EdsApplication.setMasterPassword(null);
		UserSettings.closeSettings();
		start(new Intent(Intent.ACTION_MAIN));
		Intent ask = answer(Activity.RESULT_OK, pass("wrong"));
		// A later start asks only once, without verifying.
		assertFalse(ask.hasExtra("verify_password"));
		assertEquals(_ctx.getString(R.string.invalid_master_password), ShadowToast.getTextOfLatestToast());
		// A wrong master password shows a toast and leaves the settings locked.
		assertFalse(UserSettings.getSettings().isSettingsPasswordValid());

		LocationsListActivity a = start(new Intent(Intent.ACTION_MAIN));
		answer(Activity.RESULT_OK, pass("m"));
		assertTrue(UserSettings.getSettings().isSettingsPasswordValid());
		assertEquals("containers_fragment", a.getTabHost().getCurrentTabTag());
	}

	@Test
	public void tabsFollowTheSectionAndTheAllowFlags() throws Exception
	{
		unlocked();
		Intent i = new Intent(Intent.ACTION_MAIN).putExtra(LocationsListActivity.EXTRA_SECTION, LocationsListActivity.SECTION_COMMON);
		LocationsListActivity a = start(i);
		// The common section shows four tabs with the tab bar visible.
		assertEquals(4, a.getTabHost().getTabWidget().getTabCount());
		assertEquals(View.VISIBLE, a.getTabHost().getTabWidget().getVisibility());

		clickDrawerItem(R.string.file_manager);
		// The file manager section leaves two tabs, and the containers section leaves one with the
		// bar hidden.
		assertEquals(2, a.getTabHost().getTabWidget().getTabCount());
		assertEquals("device_locations_fragment", a.getTabHost().getCurrentTabTag());
		clickDrawerItem(R.string.containers);
		assertEquals(1, a.getTabHost().getTabWidget().getTabCount());
		assertEquals(View.GONE, a.getTabHost().getTabWidget().getVisibility());

		// With containers and SMB turned off, only the device tab is left.
		a = start(new Intent(Intent.ACTION_MAIN).putExtra(LocationsListActivity.EXTRA_ALLOW_CONTAINERS, false).putExtra(LocationsListActivity.EXTRA_ALLOW_SMB, false));
		assertEquals(1, a.getTabHost().getTabWidget().getTabCount());
		assertEquals("device_locations_fragment", a.getTabHost().getCurrentTabTag());
	}

	@Test
	public void containerOpensWithItsPasswordAndIsClosedAndRemoved() throws Exception
	{
		unlocked();
		// This must stay under the three minutes idled below, or the container is never closed.
		Preferences.getPreferences(_ctx).edit().putInt(Preferences.MAX_INACTIVITY_TIME, 60000).commit();
		ContainerBasedLocationSpec box = box("box.hc");
		start(new Intent(Intent.ACTION_MAIN));
		list().performItemClick(null, 0, 0);
		idle();
		// A wrong password leaves the container closed and shows the exception's message as a
		// toast.
		assertEquals(PasswordActivity.class.getName(), answer(Activity.RESULT_OK, pass("wrong")).getComponent().getClassName());
		waitUntil(() -> new WrongPasswordException().getMessage().equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(box.isOpen());

		list().performItemClick(null, 0, 0);
		idle();
		answer(Activity.RESULT_OK, pass("pw"));
		assertEquals(box.getLocationUri(), browsed().getData());
		assertTrue(box.isOpen());

		// saved settings with an idle-close time start the service that closes idle containers
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		clickDrawerItem(R.string.settings);
		answer(Activity.RESULT_OK, new Intent());
		assertEquals(LocationsService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

		clickMenuItem(R.string.close_location);
		waitUntil(() -> !box.isOpen());
		// with the idle-close time set first, opening starts that service, which closes it when idle
		list().performItemClick(null, 0, 0);
		idle();
		answer(Activity.RESULT_OK, pass("pw"));
		browsed();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(LocationsService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(LocationsService.class, service).create().startCommand(0, 1);
		// Moves the main looper clock three minutes on, past the idle-close time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		assertFalse(box.isOpen());
		clickMenuItem(R.string.remove_link_to_location);
		// Removing the link drops the container from the list and from the stored list after a
		// reload.
		assertEquals(0, list().getCount());
		LocationsManagerSpec.setGlobalLocationsManager(null);
		assertTrue(LocationsManagerSpec.getLocationsManager().getLoadedContainers().isEmpty());
	}

	@Test
	public void existingContainerFileIsAddedAndKeptUnlessNeverSaveHistory() throws Exception
	{
		unlocked();
		File f = new File(_tmp.getRoot(), "old.hc");
		EdsContainer.create(new DeviceBasedLocation(f.getPath()).getCurrentPath(), 2 << 20, "pw".getBytes(), null).close(false);
		start(new Intent(Intent.ACTION_MAIN));
		shadowOf(_c.get()).clickMenuItem(R.id.addLocationMenuItem);
		// The add screen returns the file URI, and the list shows it along with the hint dialog.
		answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		assertEquals(1, list().getCount());
		assertNotNull(_c.get().getSupportFragmentManager().findFragmentByTag("HintsDialog"));

		LocationsManagerSpec.setGlobalLocationsManager(null);
		ContainerBasedLocation box = LocationsManagerSpec.getLocationsManager().getLoadedContainers().get(0);
		assertEquals(Uri.fromFile(f), box.getContainerLocation().getLocationUri());
		// After a reload the container is still there, titled by its file name.
		assertEquals("old.hc", box.getTitle());

		// with "never save history" on, another one is listed but not kept
		UserSettings.getSettings().getSharedPreferences().edit().putBoolean(Preferences.NEVER_SAVE_HISTORY, true).commit();
		start(new Intent(Intent.ACTION_MAIN));
		shadowOf(_c.get()).clickMenuItem(R.id.addLocationMenuItem);
		// No file is made for new.hc; only the list entry is checked.
		answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(_tmp.getRoot(), "new.hc"))));
		assertEquals(2, list().getCount());
		LocationsManagerSpec.setGlobalLocationsManager(null);
		// Only the first container was kept.
		assertEquals(1, LocationsManagerSpec.getLocationsManager().getLoadedContainers().size());
	}

	@Test
	public void containerOpensWithAPatternSetUpBefore() throws Exception
	{
		unlocked();
		ContainerBasedLocationSpec box = box("p.hc");
		List<Integer> pattern = List.of(0, 4, 8, 5);
		// The pattern password is built from the pattern's digest and "pw", and is stored before
		// the list starts.
		box.getExternalSettings().setPatternPassword(SimpleCrypto.encryptWithPassword(PatternPasswordActivity.getPatternDigest(pattern), "pw".getBytes()));
		box.saveExternalSettings();
		start(new Intent(Intent.ACTION_MAIN));
		list().performItemClick(null, 0, 0);
		idle();
		// Peeks rather than takes, so the answer call below still finds this request.
		Intent ask = shadowOf(_c.get()).peekNextStartedActivityForResult().intent;
		assertEquals(PatternPasswordActivity.class.getName(), ask.getComponent().getClassName());
		// the pattern screen itself gives the result
		PatternPasswordActivity screen = Robolectric.buildActivity(PatternPasswordActivity.class, ask).setup().get();
		View grid = screen.findViewById(R.id.pattern_view);
		int action = MotionEvent.ACTION_DOWN;
		for(int cell : pattern)
		{
			// The cells are numbered by row in a 3×3 grid, and each touch lands at a cell's
			// centre. For cell 5 (column 2, row 1), x is 5/6 of the width and y is 3/6 of the
			// height.
			float x = grid.getWidth() * (cell % 3 * 2 + 1) / 6f, y = grid.getHeight() * (cell / 3 * 2 + 1) / 6f;
			grid.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
			// The first touch is a down; the rest are moves.
			action = MotionEvent.ACTION_MOVE;
		}
		screen.findViewById(android.R.id.button1).performClick();
		// Passes the pattern screen's own result back to the list.
		answer(shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		assertEquals(box.getLocationUri(), browsed().getData());
		assertTrue(box.isOpen());
	}

	@Test
	public void rootedDeviceIsAskedToEnableMountingUntilAnswered() throws Exception
	{
		// The temporary folder acts as a rooted device.
		_tmp.start(true);
		unlocked();
		for(int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE})
		{
			// The mode is removed each round, so the question is asked again.
			Preferences.getPreferences(_ctx).edit().remove(Preferences.MOUNT_MODE).commit();
			LocationsListActivity a = start(new Intent(Intent.ACTION_MAIN));
			DialogFragment ask = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("AskEnableMountDialog");
			((AlertDialog) ask.getDialog()).getButton(button).performClick();
			// no stores mode 0; yes applies the default mount settings (FUSE and loop device)
			int mode = button == DialogInterface.BUTTON_POSITIVE ? 3 : 0;
			// The default of -1 never matches either answer, so a mode that was never stored keeps
			// the wait going.
			waitUntil(() -> Preferences.getPreferences(_ctx).getInt(Preferences.MOUNT_MODE, -1) == mode);
			// Once it has been answered either way, a new start does not ask again.
			assertNull(start(new Intent(Intent.ACTION_MAIN)).getSupportFragmentManager().findFragmentByTag("AskEnableMountDialog"));
		}
	}

	@Test
	public void mountOnStartContainerIsMountedAtStart() throws Exception
	{
		_tmp.start(true);
		_tmp.settings(0);
		Preferences.getPreferences(_ctx).edit().putInt(Preferences.MOUNT_MODE, 2).commit();
		unlocked();
		ContainerBasedLocationSpec box = box("m.hc");
		box.getExternalSettings().setPassword("pw");
		box.getExternalSettings().setMountOnStartup(true);
		box.saveExternalSettings();
		box("other.hc");
		start(new Intent(Intent.ACTION_MAIN));
		waitUntil(box::isMounted);
		// Only the marked container is mounted, and it alone is in the closing order.
		assertEquals(1, LocationsManagerSpec.getLocationsManager().getLocationsClosingOrder().size());
		assertTrue(String.join("\n", _tmp.calls()).contains("eds-setup fuse_init "));
		LocationsManagerSpec.getLocationsManager().unmountAndCloseLocation(box, true);
	}

	@Test
	public void bootMountsTheMarkedContainerWhichBrowsesInTheExternalFileManager() throws Exception
	{
		_tmp.start(true);
		_tmp.settings(0);
		unlocked();
		ContainerBasedLocationSpec box = box("b.hc");
		box.getExternalSettings().setMountOnBoot(true);
		box.saveExternalSettings();
		box("other.hc");
		// Two boots, one for each mode, start only one mount request between them.
		for(int mode : new int[]{0, 2})
		{
			Preferences.getPreferences(_ctx).edit().putInt(Preferences.MOUNT_MODE, mode).commit();
			_ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			idle();
		}
		Intent mount = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LocationsListActivity.ACTION_MOUNT_LOCATION, mount.getAction());
		assertEquals(box.getLocationUri(), mount.getData());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// With the master password cleared, the mount request asks for it first and then for the
		// container password.
		EdsApplication.setMasterPassword(null);
		start(mount);
		assertEquals(MasterPasswordActivity.class.getName(), answer(Activity.RESULT_OK, pass("m")).getComponent().getClassName());
		answer(Activity.RESULT_OK, pass("pw"));
		waitUntil(box::isMounted);

		Settings.ExternalFileManagerInfo fm = new Settings.ExternalFileManagerInfo();
		fm.packageName = "org.example.files";
		fm.className = "org.example.files.Browse";
		fm.action = Intent.ACTION_VIEW;
		fm.mimeType = "resource/folder";
		// With an external file manager set, a mounted container opens there at its mount path.
		UserSettings.getSettings().setExternalFileManagerInfo(fm);
		start(new Intent(Intent.ACTION_MAIN));
		list().performItemClick(null, 0, 0);
		idle();
		Intent ext = shadowOf(_c.get()).getNextStartedActivity();
		assertEquals(fm.className, ext.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, ext.getAction());
		assertEquals(Uri.fromFile(new File(box.getMountInfo().getMountPath().getPathString())), ext.getData());
		assertEquals(fm.mimeType, ext.getType());
		LocationsManagerSpec.getLocationsManager().unmountAndCloseLocation(box, true);
	}

	@Test
	public void cloudStorageIsMountedThroughFuseFromItsTab() throws Exception
	{
		_tmp.start(true);
		_tmp.settings(0);
		Preferences.getPreferences(_ctx).edit().putInt(Preferences.MOUNT_MODE, 2).commit();
		unlocked();
		DriveServer drive = DriveServer.start(_tmp.newFolder("drive"), 0);
		// Drive calls go to the server started here. The property is cleared in finally, so it
		// does not reach other tests.
		System.setProperty("eds.gdrive.root_url", drive.getRootUrl());
		try
		{
			GDriveLocation cloud = new GDriveLocation(LocationsManagerSpec.getLocationsManager().genNewLocationId(), _ctx);
			cloud.getExternalSettings().setUsername("bob@example.com");
			cloud.saveExternalSettings();
			LocationsManagerSpec.getLocationsManager().addNewLocation(cloud, true);
			start(new Intent(Intent.ACTION_MAIN).putExtra(LocationsListActivity.EXTRA_SECTION, LocationsListActivity.SECTION_COMMON));
			// The cloud tab's tag is its fragment class name.
			_c.get().getTabHost().setCurrentTabByTag(CloudStoragesFragment.class.getName());
			idle();
			clickMenuItem(R.string.mount_location);
			waitUntil(cloud::isMounted);
			assertTrue(String.join("\n", _tmp.calls()).contains("eds-setup fuse_init "));
			LocationsManagerSpec.getLocationsManager().unmountAndCloseLocation(cloud, true);
			assertFalse(cloud.isMounted());
		}
		finally
		{
			drive.stop();
			System.clearProperty("eds.gdrive.root_url");
		}
	}

	@Test
	public void failedCloseOffersForcedCloseAndExitClosesAll() throws Exception
	{
		unlocked();
		ContainerBasedLocationSpec a = box("a.hc"), b = box("b.hc");
		for(ContainerBasedLocationSpec box : new ContainerBasedLocationSpec[]{a, b})
		{
			box.setPassword("pw".getBytes());
			box.open();
			LocationsManagerSpec.getLocationsManager().regOpenedLocation(box);
		}
		// a is mounted, and busy unless forced
		a.setMountInfo(new MountedLocationInfo(new LocationMounter()
		{
			public void mount(Mountable loc)
			{
			}

			public void unmount(Mountable loc, boolean forced) throws IOException
			{
				if(!forced)
					throw new IOException("busy");
				// Clearing the mount info is what leaves the location unmounted.
				loc.setMountInfo(null);
			}
		}, 2));

		start(new Intent(LocationsListActivity.ACTION_CLOSE_CONTAINER, a.getLocationUri()));
		waitUntil(() -> _c.get().getSupportFragmentManager().findFragmentByTag("ForceCloseContainerDialog") != null);
		DialogFragment offer = (DialogFragment) _c.get().getSupportFragmentManager().findFragmentByTag("ForceCloseContainerDialog");
		((AlertDialog) offer.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> !a.isOpen());
		assertFalse(a.isMounted());
		// The forced close affects a only; b stays open.
		assertTrue(b.isOpen());

		start(new Intent(Intent.ACTION_MAIN));
		clickDrawerItem(R.string.stop_service_and_exit);
		waitUntil(() -> !b.isOpen());
		assertEquals(LocationsService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		// Exit closes the rest, stops LocationsService and clears the master password.
		assertNull(EdsApplication.getMasterPassword());
	}

	@Test
	public void viewedContainerFileIsBrowsedAsVeraCryptWithoutBeingStored() throws Exception
	{
		unlocked();
		// Despite the upper-case extension, the format is still found as veracrypt.
		File f = new File(_tmp.getRoot(), "given.HC");
		EdsContainer.create(new DeviceBasedLocation(f.getPath()).getCurrentPath(), 2 << 20, "pw".getBytes(), null).close(false);
		start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)));
		Intent browse = browsed();
		ContainerBasedLocationSpec box = (ContainerBasedLocationSpec) LocationsManagerSpec.getLocationsManager().getLoadedContainers().get(0);
		assertEquals(box.getLocationUri(), browse.getData());
		assertEquals("veracrypt", box.getExternalSettings().getContainerFormatName());

		// the file manager opens it with its password
		ActivityController<FileManagerActivity> fm = Robolectric.buildActivity(FileManagerActivity.class, browse).setup();
		idle();
		// The file manager, not the list, asks for the password.
		Intent ask = shadowOf(fm.get()).getNextStartedActivityForResult().intent;
		fm.pause();
		shadowOf(fm.get()).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("password", "pw".getBytes()));
		fm.resume();
		waitUntil(box::isOpen);

		LocationsManagerSpec.setGlobalLocationsManager(null);
		// After a reload the container is gone, because viewing does not store it.
		assertTrue(LocationsManagerSpec.getLocationsManager().getLoadedContainers().isEmpty());
	}

	@Test
	public void selectLocationReturnsThePickedUri() throws Exception
	{
		unlocked();
		LocationsListActivity a = start(new Intent(LocationsListActivity.ACTION_SELECT_LOCATION)
				.putExtra(LocationsListActivity.EXTRA_ALLOW_CONTAINERS, false).putExtra(LocationsListActivity.EXTRA_ALLOW_SMB, false));
		// Select mode shows an empty drawer.
		assertEquals(0, ((ListView) a.findViewById(R.id.left_drawer)).getCount());
		list().performItemClick(null, 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// Row 0 is internal memory, and picking it returns its URI at once.
		assertEquals(LocationsManagerSpec.getInternalMemoryLocation(a).getLocationUri(), shadowOf(a).getResultIntent().getData());
	}

	@Test
	public void openLocationAsksThePasswordAndReturnsTheUri() throws Exception
	{
		unlocked();
		ContainerBasedLocationSpec box = box("o.hc");
		LocationsListActivity a = start(new Intent(LocationsListActivity.ACTION_OPEN_LOCATION, box.getLocationUri()));
		answer(Activity.RESULT_OK, pass("pw"));
		waitUntil(() -> shadowOf(a).getResultCode() == Activity.RESULT_OK);
		assertTrue(box.isOpen());
		assertEquals(box.getLocationUri(), shadowOf(a).getResultIntent().getData());
	}

	@Test
	public void sentFilesGoAlongToTheBrowsedLocation() throws Exception
	{
		unlocked();
		Uri item = Uri.parse("content://other.app/item");
		start(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, item)
				.putExtra(LocationsListActivity.EXTRA_ALLOW_CONTAINERS, false).putExtra(LocationsListActivity.EXTRA_ALLOW_SMB, false)
				.putExtra(LocationsListActivity.EXTRA_ALLOW_CLOUD_STORAGES, false));
		list().performItemClick(null, 0, 0);
		Intent fm = browsed();
		assertEquals(Intent.ACTION_SEND, fm.getAction());
		// The file manager receives the send action and its stream unchanged.
		assertEquals(item, fm.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
