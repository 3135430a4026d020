package com.brinetro.eds.android.activities.filemanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brinetro.eds.android.fragments.ContainerBrowserFragment;
import com.brinetro.eds.android.fragments.FSBrowserFragment;
import com.brinetro.eds.android.service.FileOpsService;

import com.brinetro.eds.android.helpers.locations.ContainerBasedLocationSpec;
import com.brinetro.eds.android.helpers.locations.LocationsManagerSpec;
import com.brinetro.eds.android.settings.UserSettings;
import com.brinetro.eds.container.EdsContainer;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.util.Util;
import com.brinetro.eds.locations.DeviceBasedLocation;
import com.brinetro.eds.locations.Location;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Shared steps of the file manager tests: an opened container, starting the file manager on a
 * location and waiting for its folder, clicking rows.
 */
public class FileManagerFixture
{
	public static Context ctx()
	{
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Fresh settings and locations manager, as a new start of the program.
	 */
	public static void reset()
	{
		UserSettings.closeSettings();
		// Drops the global manager so locations opened by the previous test are not seen by the
		// next one.
		LocationsManagerSpec.setGlobalLocationsManager(null);
	}

	/**
	 * A new container file in dir, opened with its password as the opener would and known to the
	 * locations manager.
	 */
	public static ContainerBasedLocationSpec openContainer(java.io.File dir) throws Exception
	{
		DeviceBasedLocation file = new DeviceBasedLocation(new java.io.File(dir, "box.eds").getPath());
		// 2 << 20 is 2,097,152 bytes. The new container is closed at once so it can be opened
		// below the way the program opens one.
		EdsContainer.create(file.getCurrentPath(), 2 << 20, "pw".getBytes(), null).close(false);
		LocationsManagerSpec lm = LocationsManagerSpec.getLocationsManager();
		ContainerBasedLocationSpec loc = new ContainerBasedLocationSpec(file, ctx(), UserSettings.getSettings(ctx()));
		loc.setPassword("pw".getBytes());
		loc.open();
		// Both steps are needed: the location is listed and also registered as opened.
		lm.addNewLocation(loc, false);
		lm.regOpenedLocation(loc);
		return loc;
	}

	public static Intent browseIntent(Location loc)
	{
		Intent i = new Intent(ctx(), FileManagerActivity.class);
		LocationsManagerSpec.storePathsInIntent(i, loc, null);
		return i;
	}

	public static ActivityController<FileManagerActivity> launch(Intent i)
	{
		// setup() takes the activity through create, start and resume, but the folder is read in
		// the background, so launch waits for the read to end.
		ActivityController<FileManagerActivity> c = Robolectric.buildActivity(FileManagerActivity.class, i).setup();
		waitRead(c.get());
		return c;
	}

	public static FileManagerActivity start(Intent i)
	{
		return launch(i).get();
	}

	public static void waitRead(FileManagerActivity a)
	{
		// Reading has ended only when the activity's flag is off and the ReadDirTask fragment is
		// gone.
		waitFor(() -> !a.isReadingDir() && a.getSupportFragmentManager().findFragmentByTag(ReadDirTask.TAG) == null);
	}

	/**
	 * Runs the UI thread until cond holds (10 s at most).
	 */
	public static void waitFor(Callable<Boolean> cond)
	{
		// Deadline of 10000 ms measured by the wall clock.
		long end = System.currentTimeMillis() + 10000;
		try
		{
			while(true)
			{
				// Results of background work are posted to the main looper; idling delivers them
				// before cond is checked.
				shadowOf(Looper.getMainLooper()).idle();
				if(cond.call())
					return;
				// Fails with "timed out" once the deadline passes rather than looping for ever.
				assertTrue("timed out", System.currentTimeMillis() < end);
				Thread.sleep(5);
			}
		}
		catch(Exception e)
		{
			// Wraps checked exceptions from cond and sleep. The AssertionError from the timeout is
			// not an Exception, so it passes through unwrapped.
			throw new RuntimeException(e);
		}
	}

	public static List<String> names(FileManagerActivity a)
	{
		ArrayList<String> res = new ArrayList<String>();
		for(int i = 0; i < a.getAdapter().getCount(); i++)
			res.add(a.getAdapter().getItem(i).getName());
		return res;
	}

	public static ListView list(FileManagerActivity a)
	{
		return (ListView) a.findViewById(android.R.id.list);
	}

	public static void click(FileManagerActivity a, String name)
	{
		// The name must be listed; the row position is passed as both position and id.
		int pos = names(a).indexOf(name);
		list(a).performItemClick(null, pos, pos);
		waitRead(a);
	}

	public static void write(Path p, String text) throws IOException
	{
		// Creates the parent folders first, so nested paths such as /docs/b.txt can be written.
		p.getBasePath().makeFullPath();
		OutputStream out = p.getFile().getOutputStream();
		Util.writeAll(out, text);
		out.close();
	}

	public static String read(Path p) throws IOException
	{
		return Util.readFromFile(p.getFile().getInputStream());
	}

	public static FSBrowserFragment browser(FileManagerActivity a)
	{
		return (FSBrowserFragment) a.getSupportFragmentManager().findFragmentByTag(ContainerBrowserFragment.TAG);
	}

	/**
	 * Checks the named rows in multi-select mode.
	 */
	public static void select(FileManagerActivity a, String... names)
	{
		// Multi-select is turned on first so a click checks the row; the plain click above opens
		// it instead.
		browser(a).turnMultiSelectOn();
		for(String n : names)
		{
			int pos = names(a).indexOf(n);
			list(a).performItemClick(null, pos, pos);
		}
	}

	public static void menu(FileManagerActivity a, int itemId)
	{
		// Fails unless a menu item with itemId was found and clicked.
		assertTrue(shadowOf(a).clickMenuItem(itemId));
		// Runs what the item posted, such as a dialog or a task.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Long-clicks the row and picks the entry of its context menu.
	 */
	public static void contextMenu(FileManagerActivity a, String name, int itemId)
	{
		int pos = names(a).indexOf(name);
		// The long-click listener is called directly with the row position.
		list(a).getOnItemLongClickListener().onItemLongClick(list(a), null, pos, pos);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = d.getListView().getAdapter();
		// The context dialog's items are MenuItems; the one with the matching id is clicked, and
		// if none matches nothing is clicked.
		for(int i = 0; i < items.getCount(); i++)
			if(((MenuItem) items.getItem(i)).getItemId() == itemId)
				shadowOf(d).clickOnItem(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the file operation last started to its end.
	 */
	public static void runService()
	{
		// Robolectric only records started services, so the last request is run here by hand.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Flags 0, start id 1.
		ServiceController<FileOpsService> c = Robolectric.buildService(FileOpsService.class, i).create().startCommand(0, 1);
		// The operation has ended once the service stops itself.
		waitFor(() -> shadowOf(c.get()).isStoppedBySelf());
		c.destroy();
	}
}
