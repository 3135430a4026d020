package com.brinetro.eds.android.activities;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;

import com.brinetro.eds.android.helpers.Preferences;
import com.brinetro.eds.android.helpers.mount.DeviceStandIn;
import com.brinetro.eds.android.settings.PropertiesManager;
import com.galronix.cybersafe.mobile.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsMountPageActivityTest
{
	@Rule
	public DeviceStandIn _device = new DeviceStandIn();

	@Test
	public void withoutRootMountingIsOffWithItsReason() throws Exception
	{
		_device.start(false);
		PropertiesManager pm = Robolectric.buildActivity(SettingsMountPageActivity.class).setup().get().getPropertiesManager();
		View mode = pm.getPropertyById(0).getView();
		RadioButton fuse = mode.findViewById(R.id.mountWithFuseRadioButton), fat = mode.findViewById(R.id.mountWithFuseFATRadioButton);
		assertFalse(fuse.isEnabled() || fat.isEnabled());
		assertEquals("FUSE and loop device (root access required)", fuse.getText().toString());
		assertEquals("FUSE (FAT containers) (root access required)", fat.getText().toString());
		assertTrue(((RadioButton) mode.findViewById(R.id.mountModeNoneRadioButton)).isChecked());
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
		pm.getPropertyById(6).getView().findViewById(android.R.id.button1).performClick();
		for(int i = 0; i < 1000 && !prefs.contains(Preferences.MOUNT_MODE); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(3, prefs.getInt(Preferences.MOUNT_MODE, -1));
		assertEquals(4, prefs.getInt(Preferences.MOUNT_NS_WORKAROUND, -1));
		assertFalse(prefs.contains(Preferences.MOUNT_PATH));
		assertTrue(((RadioButton) pm.getPropertyById(0).getView().findViewById(R.id.mountWithFuseRadioButton)).isChecked());
		assertTrue(pm.getEnabledPropertyById(1) != null);
	}
}
