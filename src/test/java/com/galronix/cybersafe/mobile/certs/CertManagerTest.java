package com.galronix.cybersafe.mobile.certs;

import android.app.Application;

import com.brinetro.eds.android.EdsApplication;
import com.brinetro.eds.android.settings.UserSettings;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.std.StdFs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipFile;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CertManagerTest
{
	@Before
	public void setUp() throws Exception
	{
		_app = RuntimeEnvironment.getApplication();
		EdsApplication.setMasterPassword("master");
		UserSettings.getSettings(_app).saveSettingsProtectionKey();
		_cm = new CertManager(_app, UserSettings.getSettings(_app));
		_dir = StdFs.getStdFs().getPath(_app.getCacheDir().getPath());
	}

	@After
	public void tearDown()
	{
		EdsApplication.setMasterPassword(null);
		UserSettings.closeSettings();
	}

	@Test
	public void createAdminIdentityAndExportPid() throws Exception
	{
		_cm.createNewCSId("admin@example.com", "admin-pw");
		assertTrue(_cm.isCSIdRegistered("admin@example.com"));
		CertManager.DecryptionData dd = _cm.getDecryptionKeyAndCert("admin@example.com");
		assertEquals("CN=admin@example.com", dd.cert.getSubjectX500Principal().getName());
		assertNotNull(dd.key);

		_cm.exportCSId(_dir, "admin@example.com", false);
		File pid = new File(_app.getCacheDir(), "admin@example.com.pid");
		ZipFile zf = new ZipFile(pid);
		assertNotNull(zf.getEntry("admin@example.com.cer"));
		zf.close();
		// The admin's own name is taken: the .pid can't be imported over it
		try
		{
			_cm.importCSPid(_dir.combine(pid.getName()), false);
			fail();
		}
		catch(CertManager.CertManagerException e)
		{
			assertTrue(e.getMessage().contains("already exists"));
		}
	}

	@Test
	public void importPidFromFile() throws Exception
	{
		Path pid = exported("bob@example.com", "bob-pw", false);
		assertEquals(Collections.singletonList("bob@example.com"), _cm.importCSPid(pid, false));
		ArrayList<String> names = new ArrayList<>();
		for(CertManager.CSIdInfo ci : _cm.listCSIdsInfo())
			names.add(ci.name + " " + ci.subjectName);
		assertEquals(Collections.singletonList("bob@example.com CN=bob@example.com"), names);
		// A public certificate only: good for encryption, not for decryption
		assertEquals(1, _cm.getEncryptionCerts("bob@example.com").size());
		try
		{
			_cm.getDecryptionKeyAndCert("bob@example.com");
			fail();
		}
		catch(CertManager.CertManagerException expected)
		{
		}
	}

	@Test
	public void importIdNeedsItsPassword() throws Exception
	{
		Path id = exported("carol@example.com", "carol-pw", true);
		try
		{
			_cm.importCSId(id, "wrong", true);
			fail();
		}
		catch(CertManager.CertManagerException expected)
		{
		}
		assertFalse(_cm.isCSIdRegistered("carol@example.com"));
		assertEquals(Collections.singletonList("carol@example.com"), _cm.importCSId(id, "carol-pw", true));
		assertNotNull(_cm.getDecryptionKeyAndCert("carol@example.com").key);
	}

	/**
	 * An identity made here, exported to the cache folder and removed again.
	 */
	private Path exported(String user, String password, boolean privateKey) throws Exception
	{
		_cm.createNewCSId(user, password);
		_cm.exportCSId(_dir, user, privateKey);
		_cm.deleteCSId(user);
		assertFalse(_cm.isCSIdRegistered(user));
		return _dir.combine(user + (privateKey ? ".id" : ".pid"));
	}

	private Application _app;
	private CertManager _cm;
	private Path _dir;
}
