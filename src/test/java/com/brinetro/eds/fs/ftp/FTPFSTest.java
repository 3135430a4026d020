package com.brinetro.eds.fs.ftp;

import android.app.Application;

import com.brinetro.eds.android.EdsApplication;
import com.brinetro.eds.android.helpers.Util;
import com.brinetro.eds.android.settings.UserSettings;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.std.StdFs;
import com.galronix.cybersafe.mobile.certs.CertManager;

import it.sauronsoftware.ftp4j.FTPClient;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.*;

/**
 * The certificate server is CertServer.
 */
@RunWith(RobolectricTestRunner.class)
public class FTPFSTest
{
	@After
	public void tearDown()
	{
		// The server is null if the test failed before it was started.
		if(_server != null)
			_server.stop();
		EdsApplication.setMasterPassword(null);
		UserSettings.closeSettings();
	}

	@Test
	public void readsPidFromCertificateServer() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		EdsApplication.setMasterPassword("master");
		// A master password and a saved protection key are set up before the certificate manager
		// is built on these settings.
		UserSettings.getSettings(app).saveSettingsProtectionKey();
		CertManager cm = new CertManager(app, UserSettings.getSettings(app));
		// The server's home holds /pids/alice@example.com.pid, an identity made and removed here
		File home = Files.createTempDirectory("ftp").toFile();
		Path pids = StdFs.getStdFs().getPath(new File(home, "pids").getPath());
		pids.makeFullPath();
		// The identity is exported into the served folder and then deleted. The import below
		// therefore has to register it again from the server.
		cm.createNewCSId("alice@example.com", "pw");
		cm.exportCSId(pids, "alice@example.com", false);
		cm.deleteCSId("alice@example.com");
		byte[] pid = Files.readAllBytes(new File(home, "pids/alice@example.com.pid").toPath());
		_server = CertServer.start(app, home);

		FTPClient client = new FTPClient();
		client.connect("certs-server.example", 21);
		client.login(Util.getFTPCreds(app)[0], Util.getFTPCreds(app)[1]);
		FTPFS fs = new FTPFS(client);
		Path dir = fs.getPath("/pids");
		assertTrue(dir.isDirectory());
		assertFalse(dir.combine("bob@example.com.pid").exists());
		Path remote = dir.combine("alice@example.com.pid");
		assertTrue(remote.isFile());
		assertFalse(remote.isDirectory());
		assertEquals(pid.length, remote.getFile().getSize());
		InputStream in = remote.getFile().getInputStream();
		// The buffer is one byte larger than the file, so a single read shows that no extra bytes
		// come back.
		byte[] read = new byte[pid.length + 1];
		assertEquals(pid.length, in.read(read));
		in.close();
		assertArrayEquals(pid, Arrays.copyOf(read, pid.length));
		try
		{
			// Opening this file system for writing is refused with an IOException.
			remote.getFile().getOutputStream();
			fail();
		}
		catch(java.io.IOException expected)
		{
		}

		// The import returns the identities it found, here the one deleted above.
		assertEquals(Arrays.asList("alice@example.com"), cm.importCSPid(remote, true));
		assertTrue(cm.isCSIdRegistered("alice@example.com"));
		fs.close(false);
	}

	private FtpServer _server;
}
