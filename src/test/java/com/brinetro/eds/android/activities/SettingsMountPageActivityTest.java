package com.brinetro.eds.android.activities;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import com.brinetro.eds.android.helpers.Preferences;
import com.brinetro.eds.android.helpers.mount.DeviceStandIn;
import com.brinetro.eds.android.helpers.mount.Mounter;
import com.brinetro.eds.android.settings.PropertiesManager;
import com.galronix.cybersafe.mobile.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsMountPageActivityTest
{
	/**
	 * In these tests start(true) is used for a rooted device and start(false) for one without
	 * root.
	 */
	@Rule
	public DeviceStandIn _device = new DeviceStandIn();

	@Test
	public void withoutRootMountingIsOffWithItsReason() throws Exception
	{
		_device.start(false);
		PropertiesManager pm = Robolectric.buildActivity(SettingsMountPageActivity.class).setup().get().getPropertiesManager();
		View mode = pm.getPropertyById(0).getView();
		RadioButton fuse = mode.findViewById(R.id.mountWithFuseRadioButton), fat = mode.findViewById(R.id.mountWithFuseFATRadioButton);
		// Without root both FUSE options are disabled, carry the reason in their label, and the
		// mode falls back to none.
		assertFalse(fuse.isEnabled() || fat.isEnabled());
		assertEquals("FUSE and loop device (root access required)", fuse.getText().toString());
		assertEquals("FUSE (FAT containers) (root access required)", fat.getText().toString());
		assertTrue(((RadioButton) mode.findViewById(R.id.mountModeNoneRadioButton)).isChecked());
		// Properties 1 to 5 depend on a mount mode, so none of them is enabled.
		for(int id = 1; id <= 5; id++)
			assertNull(pm.getEnabledPropertyById(id));
	}

	@Test
	public void resetToDefaultsOnRootedDevice() throws Exception
	{
		_device.start(true);
		SharedPreferences prefs = ((com.brinetro.eds.android.settings.UserSettings) _device.settings(0)).getSharedPreferences();
		SettingsMountPageActivity a = Robolectric.buildActivity(SettingsMountPageActivity.class).setup().get();
		PropertiesManager pm = a.getPropertiesManager();
		// The reset finishes asynchronously; this polls up to 1000 × 10 ms = 10 s for MOUNT_MODE,
		// idling the looper so posted UI work runs.
		pm.getPropertyById(6).getView().findViewById(android.R.id.button1).performClick();
		for(int i = 0; i < 1000 && !prefs.contains(Preferences.MOUNT_MODE); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A last pause and idle lets the other keys and the view refresh land after the first key
		// shows up.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(3, prefs.getInt(Preferences.MOUNT_MODE, -1));
		assertEquals(4, prefs.getInt(Preferences.MOUNT_NS_WORKAROUND, -1));
		assertFalse(prefs.contains(Preferences.MOUNT_PATH));
		assertTrue(((RadioButton) pm.getPropertyById(0).getView().findViewById(R.id.mountWithFuseRadioButton)).isChecked());
		assertTrue(pm.getEnabledPropertyById(1) != null);
	}

	@Test
	public void editorsStoreTheirSettingsAndButtonsManageTheHelpers() throws Exception
	{
		_device.start(true);
		SharedPreferences prefs = ((com.brinetro.eds.android.settings.UserSettings) _device.settings(0)).getSharedPreferences();
		ComponentName fm = new ComponentName("org.example.files", "org.example.files.Browse");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(fm);
		IntentFilter mounted = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		mounted.addDataScheme("file");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(fm, mounted);
		SettingsMountPageActivity a = Robolectric.buildActivity(SettingsMountPageActivity.class).setup().get();
		PropertiesManager pm = a.getPropertiesManager();
		Button edsmntd = pm.getPropertyById(1).getView().findViewById(R.id.installEdsmntdButton), sepol = pm.getPropertyById(2).getView().findViewById(android.R.id.button1);
		// The same button installs and then uninstalls edsmntd; the second press also clears the
		// namespace workaround chosen in between.
		press(a, edsmntd);
		assertTrue(Mounter.isEdsmntdInstalled());
		((RadioButton) pm.getPropertyById(1).getView().findViewById(R.id.workaroundEdsmntdRadioButton)).setChecked(true);
		press(a, edsmntd);
		assertFalse(Mounter.isEdsmntdInstalled() || prefs.contains(Preferences.MOUNT_NS_WORKAROUND));
		assertEquals(a.getString(R.string.install_edsmntd), edsmntd.getText().toString());
		press(a, sepol);
		assertEquals(a.getString(R.string.uninstall_selinux_policy), sepol.getText().toString());
		press(a, sepol);
		assertFalse(Mounter.isSEPolicyInstalled(_device.settings(0)));

		((CheckBox) pm.getPropertyById(3).getView().findViewById(android.R.id.checkbox)).setChecked(true);
		// Lets the dialog shown by checking the box get attached before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf((AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("SelectExternalFileManagerDialog")).getDialog()).clickOnItem(0);
		((EditText) pm.getPropertyById(4).getView().findViewById(android.R.id.edit)).setText("/mnt/eds");
		((CheckBox) pm.getPropertyById(5).getView().findViewById(android.R.id.checkbox)).setChecked(true);
		a.onBackPressed();
		// A fresh UserSettings reads back what onBackPressed stored.
		com.brinetro.eds.android.settings.UserSettings s = new com.brinetro.eds.android.settings.UserSettings(a);
		assertEquals(fm.getClassName(), s.getExternalFileManagerInfo().className);
		assertEquals("/mnt/eds", s.getMountBasePath().getPath());
		assertTrue(s.alwaysForceUnmount());
	}

	/**
	 * Presses a button that starts a task and waits until the task is done.
	 */
	private static void press(SettingsMountPageActivity a, Button b) throws InterruptedException
	{
		// Completion is seen only as a change of the button text; if the text never changes, this
		// waits the full 10 s and returns without failing.
		String before = b.getText().toString();
		b.performClick();
		for(int i = 0; i < 1000 && before.equals(b.getText().toString()); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
