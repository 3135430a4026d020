package com.galronix.cybersafe.mobile.sync;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.brinetro.eds.android.EdsApplication;
import com.brinetro.eds.android.helpers.Preferences;
import com.brinetro.eds.android.helpers.locations.ContainerBasedLocationSpec;
import com.brinetro.eds.android.helpers.locations.LocationsManagerSpec;
import com.brinetro.eds.android.service.FileOpsService;
import com.brinetro.eds.android.settings.UserSettings;
import com.brinetro.eds.container.EdsContainer;
import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.RandomAccessIO;
import com.brinetro.eds.fs.util.Util;
import com.brinetro.eds.locations.DeviceBasedLocation;
import com.brinetro.eds.locations.GDriveLocation;
import com.brinetro.eds.stubs.gdrive.DriveServer;
import com.galronix.cybersafe.mobile.certs.CertManager;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * What the cloud tests run on: the Drive replacement server, the master password and the admin
 * identity (ADMIN, made with CertManager and set as the admin key).
 */
public class CloudTestEnv extends TemporaryFolder
{
	public static final String ADMIN = "admin@example.com";

	public final Context ctx = RuntimeEnvironment.getApplication();
	public DriveServer server;

	@Override
	protected void before() throws Throwable
	{
		// The folder rule must be set up first, or newFolder has no root to create "drive" under.
		super.before();
		// Port 0 takes a free port; the Drive files live in the temporary folder and go when it is
		// deleted.
		server = DriveServer.start(newFolder("drive"), 0);
		// This must be set before any GDriveLocation is made, so that each one talks to this
		// server.
		System.setProperty("eds.gdrive.root_url", server.getRootUrl());
		EdsApplication.setMasterPassword("master");
		UserSettings.getSettings(ctx).saveSettingsProtectionKey();
		// CertManager keeps one instance; each test's application gets its own
		setCertManager(null);
		// This is created after the reset, so the identity goes into this test's CertManager.
		addIdentity(ADMIN);
		Preferences.getPreferences(ctx).edit().putString(Preferences.ADMIN_CERT_NAME, ADMIN).commit();
	}

	@Override
	protected void after()
	{
		server.stop();
		System.clearProperty("eds.gdrive.root_url");
		// This is cleared again so the next test cannot see this test's identities.
		setCertManager(null);
		EdsApplication.setMasterPassword(null);
		UserSettings.closeSettings();
		LocationsManagerSpec.setGlobalLocationsManager(null);
		// This runs last so the server is stopped before its folder and box.eds are deleted.
		super.after();
	}

	public void addIdentity(String user) throws Exception
	{
		CertManager.getCertManager().createNewCSId(user, "pw");
	}

	/**
	 * A stored Drive location of the account, open.
	 */
	public GDriveLocation addDrive(String account) throws Exception
	{
		LocationsManagerSpec lm = LocationsManagerSpec.getLocationsManager();
		GDriveLocation loc = new GDriveLocation(lm.genNewLocationId(), ctx);
		loc.getExternalSettings().setUsername(account);
		loc.saveExternalSettings();
		lm.addNewLocation(loc, true);
		loc.open();
		return loc;
	}

	/**
	 * A stored container (password "pw") whose internal settings name the drive's encrypted folder
	 * /box as its sync path, opened again so that its sync runs.
	 */
	public ContainerBasedLocationSpec syncedContainer(GDriveLocation drive) throws Exception
	{
		// Working on a copy keeps the drive's own current path where it was.
		GDriveLocation folder = (GDriveLocation) drive.copy();
		folder.setCurrentPath(drive.getFS().getPath("/box"));
		folder.getCurrentPath().makeFullPath();
		folder.checkCloudConf();
		DeviceBasedLocation file = new DeviceBasedLocation(new java.io.File(getRoot(), "box.eds").getPath());
		// 4 << 20 is 4 MiB, 4194304 bytes, for the new container.
		EdsContainer.create(file.getCurrentPath(), 4 << 20, "pw".getBytes(), null).close(false);
		ContainerBasedLocationSpec c = new ContainerBasedLocationSpec(file, ctx, UserSettings.getSettings(ctx));
		c.setPassword("pw".getBytes());
		LocationsManagerSpec.getLocationsManager().addNewLocation(c, true);
		c.open();
		c.getInternalSettings().setSyncPath(folder.getLocationUri().toString());
		c.writeInternalSettings();
		c.close(false);
		c.open();
		return c;
	}

	/**
	 * Runs the file operations started so far, each until the service stops itself.
	 */
	public void runServices() throws Exception
	{
		Intent i;
		while((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
		{
			// The service is started with flags 0 and start id 1 on each intent taken from the
			// queue.
			ServiceController<FileOpsService> c = Robolectric.buildService(FileOpsService.class, i).create().startCommand(0, 1);
			// The main looper is idled on every poll so the work the service posts actually runs
			// and it can stop itself.
			waitFor(() -> { shadowOf(Looper.getMainLooper()).idle(); return shadowOf(c.get()).isStoppedBySelf(); });
			c.destroy();
		}
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception
	{
		// The limit is 60 seconds, polled every 20 ms; an exception from the condition ends the
		// wait at once.
		long end = System.currentTimeMillis() + 60000;
		while(!condition.call())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	public static void write(Path path, String text) throws IOException
	{
		OutputStream out = path.getFile().getOutputStream();
		Util.writeAll(out, text);
		out.close();
	}

	public static String read(Path path) throws IOException
	{
		return Util.readFromFile(path.getFile().getInputStream());
	}

	/**
	 * Whether the file (of a raw cloud file system) starts with the encrypted file header.
	 */
	public static boolean isEncrypted(Path rawPath) throws IOException
	{
		RandomAccessIO io = rawPath.getFile().getRandomAccessIO(File.AccessMode.Read);
		try
		{
			// io is closed even when reading the header throws.
			return CSEncryptedFileInfo.CSHeader.isEncrypted(io);
		}
		finally
		{
			io.close();
		}
	}

	private static void setCertManager(CertManager cm)
	{
		try
		{
			// The field name must match CertManager's static field, or every test using this rule
			// fails. Null is passed as the target because the field is static.
			Field f = CertManager.class.getDeclaredField("_instance");
			f.setAccessible(true);
			f.set(null, cm);
		}
		catch(ReflectiveOperationException e)
		{
			throw new RuntimeException(e);
		}
	}
}
