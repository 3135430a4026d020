package com.brinetro.eds.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.brinetro.eds.android.EdsApplication;
import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.android.helpers.drawer.DrawerAdapter;
import com.brinetro.eds.android.helpers.drawer.DrawerController;
import com.brinetro.eds.android.helpers.drawer.SettingsMenuItem;
import com.brinetro.eds.android.service.FileOpsService;
import com.brinetro.eds.android.settings.MultilineTextPropertyEditor;
import com.brinetro.eds.android.settings.PropertiesManager;
import com.brinetro.eds.android.settings.UserSettings;
import com.brinetro.eds.fs.std.StdFs;
import com.brinetro.eds.server.EdsServer;
import com.galronix.cybersafe.mobile.R;
import com.galronix.cybersafe.mobile.activities.MasterPasswordActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsMainPageActivityTest
{
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	/**
	 * These are process-wide statics (server, logger, master password, cached settings); resetting
	 * them keeps one test's state out of the next.
	 */
	@After
	public void tearDown() throws Exception
	{
		EdsServer.getInstance().stop();
		Logger.closeLogger();
		EdsApplication.setMasterPassword(null);
		UserSettings.closeSettings();
	}

	@Test
	public void generalSettingsAreSavedOnBackAndTakeEffect() throws Exception
	{
		EdsServer.getInstance().start();
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// A controller with no drawer items; only the settings item's click is needed, for the
		// intent that opens SettingsActivity.
		new SettingsMenuItem(new DrawerController(host)
		{
			protected void addItems(DrawerAdapter adapter) { }
		}).onClick(0);
		SettingsActivity entry = Robolectric.buildActivity(SettingsActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
		((ListView)entry.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
		// Clicking the first list entry must open the main page for a result.
		Intent page = shadowOf(entry).getNextStartedActivityForResult().intent;
		assertEquals(SettingsMainPageActivity.class.getName(), page.getComponent().getClassName());

		SettingsMainPageActivity a = Robolectric.buildActivity(SettingsMainPageActivity.class, page).setup().get();
		PropertiesManager pm = a.getPropertiesManager();
		// Property ids are positions in the page's PropertiesManager; these boxes are the ones
		// expected to set the five keys asserted true below.
		for(int box : new int[] {2, 3, 4, 8, 11})
			this.<CheckBox>view(pm, box, android.R.id.checkbox).setChecked(true);
		// Unchecking 12 stores disable_debug_log as false, which turns the debug log on; the log
		// file is checked near the end.
		this.<CheckBox>view(pm, 12, android.R.id.checkbox).setChecked(false);
		this.<Spinner>view(pm, 5, R.id.propertySpinner).setSelection(2);
		String workDir = _tmp.getRoot() + "/work/tmp";
		this.<EditText>view(pm, 6, android.R.id.edit).setText(workDir);
		this.<EditText>view(pm, 7, android.R.id.edit).setText("3000");
		this.<EditText>view(pm, 9, android.R.id.edit).setText("10");
		((MultilineTextPropertyEditor)pm.getPropertyById(10)).setValue("md text/markdown");
		// Back saves the page and returns RESULT_OK; passing that result to the settings list
		// makes it report OK as well.
		a.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		shadowOf(entry).receiveResult(page, Activity.RESULT_OK, null);
		assertEquals(Activity.RESULT_OK, shadowOf(entry).getResultCode());

		SharedPreferences prefs = UserSettings.getSettings().getSharedPreferences();
		for(String key : new String[] {"show_previews", "disable_wide_screen_layouts", "never_save_history", "wipe_temp_files", "disable_media_files_streaming"})
			assertTrue(key, prefs.getBoolean(key, false));
		assertFalse(prefs.getBoolean("disable_debug_log", true));
		assertEquals(2, prefs.getInt("use_internal_image_viewer", -1));
		UserSettings s = UserSettings.getSettings();
		assertEquals(workDir, s.getWorkDir());
		assertTrue(new File(workDir).isDirectory());
		assertEquals(3000, s.getMaxTempFileSize());
		// Property 9 is entered in minutes: "10" becomes 10 * 60 * 1000 = 600000 ms.
		assertEquals(10 * 60 * 1000, s.getMaxContainerInactivityTime());
		assertEquals("text/markdown", FileOpsService.getMimeTypeFromExtension(a, StdFs.getStdFs().getPath("/a/notes.md")));
		// One of the saved boxes stops the server started at the top.
		assertFalse(EdsServer.getInstance().isRunning());
		File log = new File(a.getExternalFilesDir(null), "debug.log");
		Logger.log("written");
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("written"));

		// switching them back restarts the server and closes the debug log
		a = Robolectric.buildActivity(SettingsMainPageActivity.class).setup().get();
		pm = a.getPropertiesManager();
		this.<CheckBox>view(pm, 11, android.R.id.checkbox).setChecked(false);
		this.<CheckBox>view(pm, 12, android.R.id.checkbox).setChecked(true);
		// An empty inactivity field removes max_inactivity_time instead of storing a value.
		this.<EditText>view(pm, 9, android.R.id.edit).setText("");
		// the map's dialog starts from the stored text, so OK keeps it
		this.<View>view(pm, 10, android.R.id.button1).performClick();
		// Runs the posted fragment transaction so the dialog can be found by its tag.
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment d = (DialogFragment)a.getSupportFragmentManager().findFragmentByTag("MultilineEditTextDialog");
		assertEquals("md text/markdown", ((EditText)d.getDialog().findViewById(android.R.id.edit)).getText().toString());
		// button2 is the negative button; cancelling leaves the stored map as it was.
		d.getDialog().findViewById(android.R.id.button2).performClick();
		a.onBackPressed();
		assertTrue(EdsServer.getInstance().isRunning());
		assertFalse(prefs.contains("max_inactivity_time"));
		assertEquals("md text/markdown", s.getExtensionsMimeMapString());
		// With the log disabled, a further log call must not grow the file.
		long logSize = log.length();
		Logger.log("not written");
		assertEquals(logSize, log.length());
	}

	@Test
	public void masterPasswordChangeReprotectsTheSettings() throws Exception
	{
		// The protection key is saved under "old" and a protected field written, so reprotection
		// can be checked by reading the field back.
		EdsApplication.setMasterPassword("old");
		UserSettings.getSettings(RuntimeEnvironment.getApplication()).saveSettingsProtectionKey();
		UserSettings.getSettings().setProtectedField("secret", "value");
		SettingsMainPageActivity a = Robolectric.buildActivity(SettingsMainPageActivity.class).setup().get();
		// The empty password comes last; it clears the master password.
		for(String pass : new String[] {"new", ""})
		{
			a.getPropertiesManager().getPropertyById(0).getView().findViewById(android.R.id.button1).performClick();
			Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
			assertEquals(MasterPasswordActivity.class.getName(), ask.getComponent().getClassName());
			// The password is asked for in verify mode, so it has to be typed twice.
			assertTrue(ask.getBooleanExtra("verify_password", false));
			shadowOf(a).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("password", pass.getBytes()));
			if(pass.isEmpty())
				assertNull(EdsApplication.getMasterPassword());
			else
			{
				// Closing forces the settings to load again, so validity is checked against what
				// was saved.
				UserSettings.closeSettings();
				assertTrue(UserSettings.getSettings(a).isSettingsPasswordValid());
				assertEquals("value", UserSettings.getSettings().getProtectedField("secret"));
				// The old password must no longer validate; "new" is set again before the next
				// round.
				EdsApplication.setMasterPassword("old");
				assertFalse(UserSettings.getSettings(a).isSettingsPasswordValid());
				EdsApplication.setMasterPassword("new");
			}
		}
	}

	/**
	 * Unchecked cast: T is picked by the caller, so a wrong view type fails at the call site with
	 * ClassCastException.
	 */
	private <T> T view(PropertiesManager pm, int property, int id)
	{
		return (T)pm.getPropertyById(property).getView().findViewById(id);
	}
}
