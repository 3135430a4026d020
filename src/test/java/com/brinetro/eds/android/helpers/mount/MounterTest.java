package com.brinetro.eds.android.helpers.mount;

import android.content.Context;

import com.brinetro.eds.ApplicationException;
import com.brinetro.eds.Settings;
import com.brinetro.eds.android.settings.UserSettings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class MounterTest
{
	@Rule
	public DeviceStandIn _device = new DeviceStandIn();

	@Test
	public void rootedDeviceChecksAndPolicyInstall() throws Exception
	{
		_device.start(true);
		Context ctx = RuntimeEnvironment.getApplication();
		Settings s = new UserSettings(ctx);
		Mounter mh = new FuseMountHelper(ctx, s);
		mh.updateEdsSetup();
		assertEquals("eds-setup version", _device.calls().get(0));

		assertTrue(mh.hasRoot());
		assertTrue(Mounter.checkFuse(s));
		assertEquals(2082, Mounter.getSuperSUVersion());
		// False before the install and true after. It is only checked fresh because start() reset
		// the cached field.
		assertFalse(Mounter.isSEPolicyInstalled(s));
		mh.installSEPolicy();
		assertTrue(Mounter.isSEPolicyInstalled(s));
	}

	@Test
	public void withoutRootInstallsFail() throws Exception
	{
		_device.start(false);
		Context ctx = RuntimeEnvironment.getApplication();
		Settings s = new UserSettings(ctx);
		Mounter mh = new FuseMountHelper(ctx, s);
		assertFalse(mh.hasRoot());
		assertEquals(0, Mounter.getSuperSUVersion());
		// The FUSE check passes even without root.
		assertTrue(Mounter.checkFuse(s));
		try
		{
			mh.installEdsmntd();
			fail();
		}
		catch(ApplicationException e)
		{
			// A failed install must not leave edsmntd reported as installed.
			assertFalse(Mounter.isEdsmntdInstalled());
		}
	}
}
