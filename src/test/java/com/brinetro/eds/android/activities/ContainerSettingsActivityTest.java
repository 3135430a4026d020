package com.brinetro.eds.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.brinetro.eds.android.activities.filemanager.FileManagerActivity;
import com.brinetro.eds.android.activities.filemanager.FileManagerFixture;
import com.brinetro.eds.android.helpers.Preferences;
import com.brinetro.eds.android.helpers.locations.ContainerBasedLocationSpec;
import com.brinetro.eds.android.helpers.locations.LocationsManagerSpec;
import com.brinetro.eds.android.settings.PropertiesManager;
import com.brinetro.eds.android.settings.UserSettings;
import com.brinetro.eds.container.EdsContainer;
import com.brinetro.eds.container.WrongPasswordException;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.std.StdFs;
import com.brinetro.eds.locations.DeviceBasedLocation;
import com.brinetro.eds.locations.GDriveLocation;
import com.galronix.cybersafe.mobile.R;
import com.galronix.cybersafe.mobile.sync.CloudTestEnv;
import com.galronix.cybersafe.mobile.sync.SyncState;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContainerSettingsActivityTest
{
	// rows of the screen, in the order it adds them
	private static final int PATH = 0, FREE = 2, SYNC = 3, CHANGE_PASS = 4, MOUNT_PATH = 5, PATTERN = 6, SAVE_PASS = 7, MOUNT_ON_BOOT = 8, MOUNT_ON_START = 9, READ_ONLY = 10, OPEN = 11;
	// the Drive server stand-in, the master password and the admin key
	@Rule
	public CloudTestEnv _env = new CloudTestEnv();
	/**
	 * Tests point this at whichever instance they leave open, so tearDown closes that one.
	 */
	private ContainerBasedLocationSpec _box;
	private ActivityController<ContainerSettingsActivity> _screen;

	@Before
	public void setUp() throws Exception
	{
		Path file = StdFs.getStdFs().getPath(_env.getRoot() + "/box.eds");
		// Creates a 3 << 20 = 3 MiB container with the password "old" and no keyfiles. It is
		// closed at once, so each test starts with it closed.
		EdsContainer.create(file, 3 << 20, "old".getBytes(), null).close(false);
		_box = new ContainerBasedLocationSpec(new DeviceBasedLocation(file.getPathString()), _env.ctx, UserSettings.getSettings());
		LocationsManagerSpec.getLocationsManager().addNewLocation(_box, false);
	}

	@After
	public void tearDown() throws Exception
	{
		// Only an open container is closed here.
		if(_box.isOpen())
			_box.close(true);
	}

	@Test
	public void openShowsTheSpaceAndChangesThePassword() throws Exception
	{
		PropertiesManager pm = start();
		assertEquals(_box.getContainerLocation().toString(), this.<TextView>view(PATH, android.R.id.text1).getText().toString());
		// The free-space row is not enabled while the container is closed.
		assertNull(pm.getEnabledPropertyById(FREE));
		click(OPEN);
		answer(new Intent().putExtra("password", "old".getBytes()));
		assertTrue(waitFor(() -> pm.getEnabledPropertyById(FREE) != null));
		assertTrue(_box.isOpen());
		// Once the container is open, the open row is no longer enabled.
		assertNull(pm.getEnabledPropertyById(OPEN));
		assertFalse(this.<TextView>view(FREE, android.R.id.text1).getText().toString().isEmpty());

		click(CHANGE_PASS);
		// The change request asks for the new password to be verified.
		assertTrue(answer(new Intent().putExtra("password", "new".getBytes())).getBooleanExtra("verify_password", false));
		assertTrue(waitFor(finished(ContainerSettingsActivity.ChangePasswordTask.TAG)));
		_box.close(false);
		// After closing, only the new password opens the file.
		assertThrows(WrongPasswordException.class, () -> opened("old"));
		opened("new").close(false);
	}

	@Test
	public void savedPasswordAndKeyfileOpenWithoutAsking() throws Exception
	{
		Path key = StdFs.getStdFs().getPath(_env.getRoot() + "/box.key");
		java.nio.file.Files.write(java.nio.file.Paths.get(key.getPathString()), "any file".getBytes());
		// Writes over the same file with a keyfile, so opening it needs both the password and the
		// key.
		EdsContainer.create(_box.getContainerLocation().getCurrentPath(), 3 << 20, "old".getBytes(), List.of(key)).close(false);
		start();
		// Ticking save-password starts the password screen. The answer to it, with the password
		// and the keyfile URI, is what gets stored.
		this.<CheckBox>view(SAVE_PASS, android.R.id.checkbox).setChecked(true);
		answer(new Intent().putExtra("password", "old".getBytes()).putStringArrayListExtra("keyfiles",
				new ArrayList<>(List.of(new DeviceBasedLocation(key.getPathString()).getLocationUri().toString()))));
		back();

		// Dropping the global manager makes the next lookup load the stored settings afresh, as
		// after a restart.
		LocationsManagerSpec.setGlobalLocationsManager(null);
		_box = (ContainerBasedLocationSpec)LocationsManagerSpec.getLocationsManager().getLocation(_box.getLocationUri());
		start();
		click(OPEN);
		// No password screen is started, because the saved password and keyfile are enough.
		assertNull(shadowOf(_screen.get()).getNextStartedActivityForResult());
		assertTrue(waitFor(() -> opensScreen()));
	}

	@Test
	public void patternSetUpSurvivesRecreationAndOpensTheContainer() throws Exception
	{
		// The digest of the pattern 0, 4, 8, 5. The same digest is given both when setting up and
		// when opening.
		byte[] digest = PatternPasswordActivity.getPatternDigest(List.of(0, 4, 8, 5));
		start();
		this.<CheckBox>view(PATTERN, android.R.id.checkbox).setChecked(true);
		// Ticking does not take effect at once: the box stays unchecked until the pattern and then
		// the password are given.
		assertFalse(this.<CheckBox>view(PATTERN, android.R.id.checkbox).isChecked());
		// A copy is handed over, so the array used for opening later is not the one passed here.
		assertTrue(answer(new Intent().putExtra("password", digest.clone())).getBooleanExtra("only_pattern", false));
		// Recreating between the two steps checks that the pending password step survives; its
		// dialog is found again by tag.
		_screen.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment d = (DialogFragment)_screen.get().getSupportFragmentManager().findFragmentByTag("PasswordForPatternDialog");
		((EditText)d.getDialog().findViewById(android.R.id.edit)).setText("old");
		((AlertDialog)d.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(this.<CheckBox>view(PATTERN, android.R.id.checkbox).isChecked());
		back();
		// The location is fetched again to read the settings as stored.
		_box = (ContainerBasedLocationSpec)LocationsManagerSpec.getLocationsManager().getLocation(_box.getLocationUri());
		assertNotNull(_box.getExternalSettings().getPatternPassword());

		start();
		click(OPEN);
		// The open request goes to the pattern screen, and the answer carries the digest flagged
		// as a pattern password.
		Intent ask = answer(new Intent().putExtra("password", digest).putExtra("is_pattern_password", true));
		assertEquals(PatternPasswordActivity.class.getName(), ask.getComponent().getClassName());
		assertTrue(waitFor(() -> opensScreen()));
	}

	@Test
	public void unsavedEditsSurviveRecreationAndReadOnlyRefusesWrites() throws Exception
	{
		UserSettings.getSettings().getSharedPreferences().edit().putInt(Preferences.MOUNT_MODE, 2).commit();
		start();
		for(int box : new int[] {MOUNT_ON_BOOT, MOUNT_ON_START, READ_ONLY})
			this.<CheckBox>view(box, android.R.id.checkbox).setChecked(true);
		// The spaces around the path are trimmed by the time it is stored, as the check after
		// reopening shows.
		this.<EditText>view(MOUNT_PATH, android.R.id.edit).setText(" /mnt/box ");
		_screen.recreate();
		assertTrue(this.<CheckBox>view(READ_ONLY, android.R.id.checkbox).isChecked());
		// The screen keeps the unsaved tick across recreation, but nothing is stored until back.
		assertFalse(_box.getExternalSettings().shouldOpenReadOnly());
		back();

		LocationsManagerSpec.setGlobalLocationsManager(null);
		ContainerBasedLocationSpec again = opened("old");
		assertTrue(again.getExternalSettings().getMountOnBoot() && again.getExternalSettings().getMountOnStart());
		assertEquals("/mnt/box", again.getExternalSettings().getMountPath());
		assertTrue(again.isReadOnly());
		// Read-only: opening a file for writing throws IOException.
		assertThrows(IOException.class, () -> again.getFS().getPath("/new.txt").getFile().getOutputStream());
		again.close(false);
	}

	@Test
	public void syncWithACloudFolderIsEnabledAndDisabled() throws Exception
	{
		GDriveLocation drive = _env.addDrive("user@example.com"), folder = (GDriveLocation)drive.copy();
		folder.setCurrentPath(folder.getFS().getPath("/box"));
		folder.getCurrentPath().makeFullPath();
		// The folder is made on the drive and given its cloud config before sync is pointed at it.
		folder.checkCloudConf();
		start(new Intent(ContainerSettingsActivity.ACTION_ENABLE_SHARING));
		answer(new Intent().putExtra("password", "old".getBytes()));
		// the folder is picked in the file manager: first the cloud storage, then into the folder
		assertTrue(waitFor(() -> shadowOf(_screen.get()).peekNextStartedActivityForResult() != null));
		ActivityController<FileManagerActivity> fm = Robolectric.buildActivity(FileManagerActivity.class,
				shadowOf(_screen.get()).peekNextStartedActivityForResult().intent).setup();
		// The file manager first asks the locations list for a cloud storage.
		Intent pick = shadowOf(fm.get()).getNextStartedActivityForResult().intent;
		assertEquals(LocationsListActivity.class.getName(), pick.getComponent().getClassName());
		fm.pause();
		shadowOf(fm.get()).receiveResult(pick, RESULT_OK, new Intent().setData(drive.getLocationUri()));
		fm.resume();
		FileManagerFixture.waitRead(fm.get());
		FileManagerFixture.click(fm.get(), "box");
		fm.get().findViewById(R.id.fileManagerSelectButton).performClick();
		// The file manager's result goes back to the settings screen, which then finishes by
		// itself.
		answer(shadowOf(fm.get()).getResultIntent());
		assertTrue(waitFor(() -> _screen.get().isFinishing()));
		_box = (ContainerBasedLocationSpec)LocationsManagerSpec.getLocationsManager().getLocation(_box.getLocationUri());
		assertTrue(_box.isSyncEnabled());
		assertEquals(folder.getLocationUri().toString(), _box.getInternalSettings().getSyncPath());
		// Enabling sync leaves a state file inside the container.
		assertTrue(SyncState.getDefaultStateFilePath(_box.getFS()).exists());

		start();
		assertEquals(_env.ctx.getString(R.string.disable_cloud_sync), this.<TextView>view(SYNC, android.R.id.button1).getText().toString());
		click(SYNC);
		assertTrue(waitFor(finished(ContainerSettingsActivity.ChangeShareModeTask.TAG)));
		// Back writes the settings. The container is then closed and reopened to read them as
		// stored.
		_screen.get().onBackPressed();
		assertTrue(waitFor(finished(ContainerSettingsActivity.WriteSettingsTask.TAG)));
		_box.close(false);
		_box = opened("old");
		assertFalse(_box.isSyncEnabled());
	}

	private PropertiesManager start(Intent... action)
	{
		Intent i = action.length > 0 ? action[0] : new Intent();
		// The data is always the container URI, whatever action is given.
		_screen = Robolectric.buildActivity(ContainerSettingsActivity.class, i.setData(_box.getLocationUri())).setup();
		return _screen.get().getPropertiesManager();
	}

	private <T> T view(int property, int id)
	{
		return (T)_screen.get().getPropertiesManager().getPropertyById(property).getView().findViewById(id);
	}

	private void click(int property)
	{
		this.<android.view.View>view(property, android.R.id.button1).performClick();
	}

	/**
	 * Gives the screen the result of the activity it started last; returns that activity's intent.
	 */
	private Intent answer(Intent result)
	{
		// If the screen started nothing for a result, this throws NullPointerException.
		Intent request = shadowOf(_screen.get()).getNextStartedActivityForResult().intent;
		// The result is delivered between pause and resume, in the order a device would use.
		_screen.pause();
		shadowOf(_screen.get()).receiveResult(request, RESULT_OK, result);
		_screen.resume();
		return request;
	}

	/**
	 * Runs the main looper until done, false after 10 s.
	 */
	private static boolean waitFor(BooleanSupplier done) throws InterruptedException
	{
		// 1000 rounds of 10 ms make about 10 s, plus the time idling takes.
		for(int i = 0; i < 1000; i++)
		{
			// Idles before each check, so posted work runs before the condition is read.
			shadowOf(Looper.getMainLooper()).idle();
			if(done.getAsBoolean())
				return true;
			Thread.sleep(10);
		}
		return false;
	}

	/**
	 * Whether the screen's container is open; it is then the one closed after the test.
	 */
	private boolean opensScreen()
	{
		// The screen opens its own instance, not _box, so that instance becomes _box.
		_box = (ContainerBasedLocationSpec)_screen.get().getLocation();
		return _box.isOpen();
	}

	private BooleanSupplier finished(String taskTag)
	{
		// This is also true before the task is added, so it only proves something after the step
		// that adds it.
		return () -> _screen.get().getSupportFragmentManager().findFragmentByTag(taskTag) == null;
	}

	private void back()
	{
		_screen.get().onBackPressed();
		assertTrue(_screen.get().isFinishing());
		assertEquals(RESULT_OK, shadowOf(_screen.get()).getResultCode());
	}

	private ContainerBasedLocationSpec opened(String password) throws Exception
	{
		// Takes the instance the current manager holds for the URI. After
		// setGlobalLocationsManager(null), that instance is loaded afresh.
		ContainerBasedLocationSpec loc = (ContainerBasedLocationSpec)LocationsManagerSpec.getLocationsManager().getLocation(_box.getLocationUri());
		loc.setPassword(password.getBytes());
		loc.open();
		return loc;
	}
}
