package com.brinetro.eds.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.brinetro.eds.android.EdsApplication;
import com.brinetro.eds.android.activities.filemanager.FileManagerActivity;
import com.brinetro.eds.android.activities.filemanager.FileManagerFixture;
import com.brinetro.eds.android.dialogs.OverwriteContainerDialog;
import com.brinetro.eds.android.helpers.locations.LocationsManagerSpec;
import com.brinetro.eds.android.settings.PropertyEditor;
import com.brinetro.eds.android.settings.UserSettings;
import com.brinetro.eds.container.EdsContainer;
import com.brinetro.eds.locations.ContainerBasedLocation;
import com.brinetro.eds.locations.LocationsManager;
import com.brinetro.eds.fs.std.StdFs;
import com.galronix.cybersafe.mobile.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CreateContainerActivityTest
{
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	@After
	public void tearDown()
	{
		// Clears the global state the tests set: the master password, the locations manager and
		// the open settings.
		EdsApplication.setMasterPassword(null);
		LocationsManagerSpec.setGlobalLocationsManager(null);
		UserSettings.closeSettings();
	}

	private static View row(Activity a, int i)
	{
		// Rows are the items of the list adapter: 0 path, 1 size, 2 password, 3 create.
		return ((PropertyEditor) ((ListView) a.findViewById(android.R.id.list)).getAdapter().getItem(i)).getView();
	}

	/**
	 * Fills path, size and password (with a keyfile) and presses Create; returns the screen.
	 */
	private ActivityController<CreateContainerActivity> create(String path, Intent passResult) throws Exception
	{
		ActivityController<CreateContainerActivity> c = Robolectric.buildActivity(CreateContainerActivity.class).setup();
		CreateContainerActivity a = c.get();
		((EditText) row(a, 0).findViewById(android.R.id.edit)).setText(path);
		((EditText) row(a, 1).findViewById(android.R.id.edit)).setText("2");
		row(a, 2).findViewById(android.R.id.button1).performClick();
		Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
		// The password screen is asked to verify the password and to accept keyfiles.
		assertTrue(ask.getBooleanExtra("verify_password", false));
		assertTrue(ask.getBooleanExtra("has_keyfiles", false));
		c.pause();
		shadowOf(a).receiveResult(ask, Activity.RESULT_OK, passResult);
		c.resume();
		// Creating may still be running after this idle; see waitFinished.
		row(a, 3).findViewById(android.R.id.button1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	private static void waitFinished(Activity a) throws InterruptedException
	{
		// Up to 3000 rounds of 10 ms, about 30 s. It returns either way, so callers assert the
		// result code.
		for(int i = 0; i < 3000 && !a.isFinishing(); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * The launcher's tabs need RealTabHost and its Spec as shadows.
	 */
	@Test
	@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
	public void newContainerIsListedAfterRestartAndAnExistingFileAsksToOverwrite() throws Exception
	{
		// The master password and its key are set, so the launcher does not ask for it.
		EdsApplication.setMasterPassword("m");
		UserSettings.getSettings().saveSettingsProtectionKey();
		ActivityController<LocationsListActivity> launcher = Robolectric.buildActivity(LocationsListActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		shadowOf(launcher.get()).clickMenuItem(R.id.createNewContainerMenuItem);
		Intent started = shadowOf(launcher.get()).getNextStartedActivityForResult().intent;
		assertEquals(CreateContainerActivity.class.getName(), started.getComponent().getClassName());
		File keyfile = _tmp.newFile("key");
		Files.write(keyfile.toPath(), "key data".getBytes());
		Intent pass = new Intent().putExtra("password", "pw".getBytes())
				.putStringArrayListExtra("keyfiles", LocationsManager.makeUriStrings(android.net.Uri.fromFile(keyfile)));
		String path = _tmp.getRoot().getPath() + "/new.hc";
		CreateContainerActivity a = create(path, pass).get();
		waitFinished(a);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// the containers tab lists it as soon as the screen returns
		launcher.pause();
		shadowOf(launcher.get()).receiveResult(started, Activity.RESULT_OK, shadowOf(a).getResultIntent());
		launcher.resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ((ListFragment) launcher.get().getSupportFragmentManager().findFragmentByTag("containers_fragment")).getListView().getCount());

		// a restart: a new locations manager loads the stored list
		LocationsManagerSpec.setGlobalLocationsManager(null);
		List<ContainerBasedLocation> list = LocationsManagerSpec.getLocationsManager().getLoadedContainers();
		assertEquals(1, list.size());
		assertEquals(shadowOf(a).getResultIntent().getData(), list.get(0).getLocationUri());
		assertEquals("new.hc", list.get(0).getTitle());
		// The key is the password with the keyfile applied. Opening with it shows the keyfile was
		// used at creation.
		byte[] key = PasswordActivity.getPasswordWithAppliedKeyfiles(LocationsManagerSpec.getLocationsManager(), pass.getExtras());
		EdsContainer.open(StdFs.getStdFs().getPath(path), key, null, true).close(false);

		// the same path again: asked first, made anew after "yes"
		a = create(path, new Intent().putExtra("password", "pw2".getBytes())).get();
		OverwriteContainerDialog d = (OverwriteContainerDialog) a.getSupportFragmentManager().findFragmentByTag("OverwriteContainerDialog");
		// The overwrite question keeps the screen open until it is answered.
		assertFalse(a.isFinishing());
		((AlertDialog) d.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFinished(a);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		EdsContainer.open(StdFs.getStdFs().getPath(path), "pw2".getBytes(), null, true).close(false);
		// The file opens with the new password, and the list still holds one entry, not two.
		assertEquals(1, LocationsManagerSpec.getLocationsManager().getLoadedContainers().size());
	}

	@Test
	public void browsedFolderGetsTheDefaultFileName() throws Exception
	{
		File start = _tmp.newFolder("start");
		_tmp.newFolder("start", "sub");
		CreateContainerActivity a = Robolectric.buildActivity(CreateContainerActivity.class).setup().get();
		EditText path = (EditText) row(a, 0).findViewById(android.R.id.edit);
		path.setText(start.getPath());
		row(a, 0).findViewById(android.R.id.button1).performClick();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		FileManagerActivity fm = FileManagerFixture.start(pick);
		FileManagerFixture.click(fm, "sub");
		fm.findViewById(R.id.fileManagerSelectButton).performClick();
		shadowOf(a).receiveResult(pick, shadowOf(fm).getResultCode(), shadowOf(fm).getResultIntent());
		// Picking a folder adds the default file name to the path.
		assertEquals(start.getPath() + "/sub/new container.hc", path.getText().toString());
	}
}
