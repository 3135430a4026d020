package com.brinetro.eds.android.settings;

import com.brinetro.eds.Settings;
import com.brinetro.eds.android.EdsApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class UserSettingsTest
{
	@After
	public void tearDown()
	{
		// The master password and the settings are held statically. Each test resets them so the
		// next test starts from nothing.
		EdsApplication.setMasterPassword(null);
		UserSettings.closeSettings();
	}

	@Test
	public void protectedFieldNeedsTheMasterPassword() throws Exception
	{
		UserSettings s = UserSettings.getSettings(RuntimeEnvironment.getApplication());
		// With no master password set, the settings password does not check out.
		assertFalse(s.isSettingsPasswordValid());
		EdsApplication.setMasterPassword("first");
		// Nothing is stored under the check field until saveSettingsProtectionKey runs.
		assertNull(s.getProtectedField("protection_key_check"));
		s.saveSettingsProtectionKey();
		s.setProtectedField("secret", "value");

		// A new start with the right password reads it
		UserSettings.closeSettings();
		s = UserSettings.getSettings(RuntimeEnvironment.getApplication());
		EdsApplication.setMasterPassword("first");
		assertTrue(s.isSettingsPasswordValid());
		assertEquals("value", s.getProtectedField("secret"));

		// A wrong one is refused
		UserSettings.closeSettings();
		s = UserSettings.getSettings(RuntimeEnvironment.getApplication());
		EdsApplication.setMasterPassword("wrong");
		assertFalse(s.isSettingsPasswordValid());
		try
		{
			s.getProtectedField("secret");
			fail();
		}
		catch(Settings.InvalidSettingsPassword expected)
		{
		}
	}
}
