package com.brinetro.eds.android.helpers.locations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;

import com.brinetro.eds.DefaultSettings;
import com.brinetro.eds.android.helpers.Preferences;
import com.brinetro.eds.container.EdsContainer;
import com.brinetro.eds.container.WrongPasswordException;
import com.brinetro.eds.fs.FileSystem;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.std.StdFs;
import com.brinetro.eds.fs.util.Util;
import com.brinetro.eds.locations.ContainerBasedLocation;
import com.brinetro.eds.locations.DeviceBasedLocation;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ContainerBasedLocationSpecTest
{
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();
	private Context _context;
	private DeviceBasedLocation _file;
	private Path _keyfile;

	@Before
	public void setUp() throws Exception
	{
		_context = RuntimeEnvironment.getApplication();
		_file = new DeviceBasedLocation(_tmp.getRoot().getPath() + "/box.eds");
		// Any file's contents serve as a keyfile; the name and type don't matter.
		java.io.File kf = _tmp.newFile("photo.jpg");
		Files.write(kf.toPath(), "any file can be a keyfile".getBytes());
		_keyfile = StdFs.getStdFs().getPath(kf.getPath());
	}

	@Test
	public void folderAndFileWrittenInsideAreReadBackAfterReopening() throws Exception
	{
		// 3 << 20 = 3 MiB container that needs both the password and the keyfile to open.
		EdsContainer.create(_file.getCurrentPath(), 3 << 20, "pw".getBytes(), Collections.singletonList(_keyfile)).close(false);
		ContainerBasedLocationSpec loc = location("pw", _keyfile);
		loc.open();
		loc.getFS().getPath("/docs").makeFullPath();
		OutputStream out = loc.getFS().getPath("/docs/note.txt").getFile().getOutputStream();
		Util.writeAll(out, "inside the box");
		out.close();
		// The sync path is written into the container's internal settings before closing. Only a
		// reopen with the right credentials can read it back.
		loc.getInternalSettings().setSyncPath("gdrive://account/folder");
		loc.writeInternalSettings();
		Uri uri = loc.getLocationUri();
		loc.close(false);
		assertFalse(loc.isOpen());

		assertEquals(ContainerBasedLocation.URI_SCHEME, uri.getScheme());
		assertEquals(_file.getLocationUri(), ContainerBasedLocation.getContainerLocationUri(uri));
		// Rebuilt from the URI alone; the same id shows the URI carries the location's id.
		ContainerBasedLocationSpec again = new ContainerBasedLocationSpec(uri, _file, _context, new DefaultSettings());
		assertEquals(loc.getId(), again.getId());
		again.setPassword("pw".getBytes());
		again.setKeyfiles(Collections.singletonList(_keyfile));
		again.open();
		FileSystem fs = again.getFS();
		assertTrue(fs.getPath("/docs").isDirectory());
		assertEquals("inside the box", Util.readFromFile(fs.getPath("/docs/note.txt").getFile().getInputStream()));
		// Sync counts as enabled because a sync path was stored.
		assertTrue(again.isSyncEnabled());
		assertEquals("gdrive://account/folder", again.getInternalSettings().getSyncPath());
		again.close(false);
	}

	@Test
	public void wrongPasswordOrMissingKeyfileLeavesItClosed() throws Exception
	{
		// 2 << 20 = 2 MiB container needing password and keyfile.
		EdsContainer.create(_file.getCurrentPath(), 2 << 20, "pw".getBytes(), Collections.singletonList(_keyfile)).close(false);
		// Two failing cases: the right password without the keyfile, and the keyfile with a wrong
		// password. Both must throw WrongPasswordException and leave the location closed with sync
		// off.
		for(ContainerBasedLocationSpec loc : Arrays.asList(location("pw"), location("wrong", _keyfile)))
		{
			try
			{
				loc.open();
				fail("opened");
			}
			catch(WrongPasswordException expected)
			{
			}
			assertFalse(loc.isOpen());
			assertFalse(loc.isSyncEnabled());
		}
	}

	@Test
	public void readOnlySettingIsStoredAndHonoured() throws Exception
	{
		EdsContainer.create(_file.getCurrentPath(), 2 << 20, "pw".getBytes(), null).close(false);
		ContainerBasedLocationSpec loc = location("pw");
		loc.getExternalSettings().setOpenReadOnly(true);
		loc.getExternalSettings().setContainerFormatName("veracrypt");
		loc.saveExternalSettings();
		// External settings are stored as JSON under the prefix plus the location id; "{}" is the
		// default when nothing was stored.
		JSONObject stored = new JSONObject(Preferences.getPreferences(_context).getString(Preferences.LOCATION_SETTINGS_PREFIX + loc.getId(), "{}"));
		assertTrue(stored.getBoolean("open_read_only"));

		// A new object for the same file must pick up the stored read-only flag.
		ContainerBasedLocationSpec sameFile = location("pw");
		sameFile.open();
		assertTrue(sameFile.isReadOnly());
		try
		{
			// Creating a file inside must fail with IOException.
			sameFile.getFS().getPath("/new.txt").getFile().getOutputStream();
			fail("wrote to a read-only container");
		}
		catch(IOException expected)
		{
		}
		sameFile.close(false);
	}

	/**
	 * Builds a location on the test file with DefaultSettings. With no keyfiles given, the keyfile
	 * list is empty.
	 */
	private ContainerBasedLocationSpec location(String password, Path... keyfiles)
	{
		ContainerBasedLocationSpec loc = new ContainerBasedLocationSpec(_file, _context, new DefaultSettings());
		loc.setPassword(password.getBytes());
		loc.setKeyfiles(Arrays.asList(keyfiles));
		return loc;
	}
}
