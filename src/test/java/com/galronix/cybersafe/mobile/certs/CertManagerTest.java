package com.galronix.cybersafe.mobile.certs;

import android.app.Application;

import com.brinetro.eds.android.EdsApplication;
import com.brinetro.eds.android.settings.UserSettings;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.std.StdFs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CertManagerTest
{
	@After
	public void tearDown()
	{
		// Clears the static master password and settings so later tests start fresh.
		EdsApplication.setMasterPassword(null);
		UserSettings.closeSettings();
	}

	@Test
	public void pidTakesNoTakenNameAndEncryptsOnly() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// The master password and protection key are set before the manager is built on these
		// settings.
		EdsApplication.setMasterPassword("master");
		UserSettings.getSettings(app).saveSettingsProtectionKey();
		CertManager cm = new CertManager(app, UserSettings.getSettings(app));
		cm.createNewCSId("bob@example.com", "bob-pw");
		// With false, the export writes <user>.pid into the cache folder, the path used below.
		cm.exportCSId(StdFs.getStdFs().getPath(app.getCacheDir().getPath()), "bob@example.com", false);
		Path pid = StdFs.getStdFs().getPath(app.getCacheDir().getPath() + "/bob@example.com.pid");
		// The name is taken: the .pid can't be imported over it
		try
		{
			cm.importCSPid(pid, false);
			fail();
		}
		catch(CertManager.CertManagerException e)
		{
			assertTrue(e.getMessage().contains("already exists"));
		}
		// Once the identity is deleted, the import succeeds and returns the imported name.
		cm.deleteCSId("bob@example.com");
		assertEquals(Collections.singletonList("bob@example.com"), cm.importCSPid(pid, false));
		// A public certificate only: good for encryption, not for decryption
		assertEquals(1, cm.getEncryptionCerts("bob@example.com").size());
		try
		{
			cm.getDecryptionKeyAndCert("bob@example.com");
			fail();
		}
		catch(CertManager.CertManagerException expected)
		{
		}
	}
}
