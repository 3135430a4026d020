package com.brinetro.eds.locations;

import android.content.Context;

import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.RandomAccessIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SmbLocationTest
{
	/**
	 * One server serves every test in the class; each test stores its location under its own id.
	 */
	@BeforeClass
	public static void startServer() throws Exception
	{
		_server = SambaServer.start();
	}

	@AfterClass
	public static void stopServer()
	{
		_server.stop();
	}

	/**
	 * Storing a share's password needs the master password, which this rule sets and clears for
	 * each test.
	 */
	@Rule
	public final TestRule _masterPassword = SambaServer.masterPassword();

	@Test
	public void storedShareOpensAndItsFilesAreWorkedOn() throws Exception
	{
		java.io.File shareDir = _server.getShareDir();
		Files.write(new java.io.File(shareDir, "hello.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
		SmbLocation stored = store("s1", SambaServer.PASSWORD);
		// The URL's user info goes to the credentials, not into the URI
		assertFalse(stored.getLocationUri().toString().contains("@"));

		// A new object made from the URI reads the stored settings back
		SmbLocation loc = new SmbLocation(stored.getLocationUri(), _ctx);
		assertEquals("Share", loc.getTitle());
		assertEquals("WORKGROUP", loc.getExternalSettings().getDomain());
		assertEquals("02:00:00:00:00:01", loc.getExternalSettings().getAutoMountMac());
		assertFalse(loc.requirePassword());
		loc.open();
		assertTrue(loc.isOpen());
		Path root = loc.getCurrentPath();
		assertEquals(root, loc.getFS().getRootPath());

		Path hello = root.combine("hello.txt");
		assertTrue(names(root).contains("hello.txt"));
		assertTrue(hello.isFile());
		assertEquals(5, hello.getFile().getSize());
		long mtime = new java.io.File(shareDir, "hello.txt").lastModified();
		// Compared in whole seconds, so differences below one second are ignored.
		assertEquals(mtime / 1000, hello.getFile().getLastModified().getTime() / 1000);
		assertEquals("hello", read(hello.getFile()));

		// mkdir for a path that doesn't exist yet, then write into it
		Path dir = root.combine("dir");
		dir.getDirectory().create();
		assertTrue(new java.io.File(shareDir, "dir").isDirectory());
		assertTrue(dir.isDirectory());
		File f = dir.combine("new.txt").getFile();
		try(OutputStream out = f.getOutputStream())
		{
			out.write("written data".getBytes(StandardCharsets.UTF_8));
		}
		java.io.File onDisk = new java.io.File(shareDir, "dir/new.txt");
		assertEquals("written data", new String(Files.readAllBytes(onDisk.toPath()), StandardCharsets.UTF_8));
		// Write mode keeps the rest of the file
		try(RandomAccessIO io = f.getRandomAccessIO(File.AccessMode.Write))
		{
			// Overwrites bytes 8 to 11 of "written data", which gives "written DATA".
			io.seek(8);
			io.write("DATA".getBytes(StandardCharsets.UTF_8), 0, 4);
		}
		assertEquals("written DATA", new String(Files.readAllBytes(onDisk.toPath()), StandardCharsets.UTF_8));
		// getOutputStream truncates
		try(OutputStream out = f.getOutputStream())
		{
			out.write('x');
		}
		assertEquals(1, onDisk.length());

		f.renameTo(root.combine("moved.txt"));
		assertFalse(onDisk.exists());
		assertTrue(new java.io.File(shareDir, "moved.txt").exists());
		root.combine("moved.txt").getFile().delete();
		dir.getDirectory().delete();
		// Only hello.txt is left.
		assertEquals(1, names(root).size());

		// The current path travels in the URI
		loc.setCurrentPath(root.combine("sub"));
		// A second object built from the URI gets the same path query parameter.
		assertEquals("/sub", new SmbLocation(loc.getLocationUri(), _ctx).getLocationUri().getQueryParameter("path"));
		loc.close(false);
		assertFalse(loc.isOpen());
	}

	@Test
	public void wrongPasswordFailsToOpen() throws Exception
	{
		// The stored password is wrong, so open() must throw IOException and leave the location
		// closed.
		SmbLocation loc = new SmbLocation(store("s2", "wrong").getLocationUri(), _ctx);
		try
		{
			loc.open();
			fail();
		}
		catch(IOException expected)
		{
		}
		assertFalse(loc.isOpen());
	}

	private SmbLocation store(String id, String password) throws Exception
	{
		SmbLocation loc = new SmbLocation(id, _ctx);
		loc.setRootUri(_server.getShareUrl().replace("//", "//" + SambaServer.USER + ":" + password + "@"));
		SmbLocation.ExternalSettings s = loc.getExternalSettings();
		s.setTitle("Share");
		s.setUsername(SambaServer.USER);
		s.setPassword(password);
		s.setDomain("WORKGROUP");
		s.setAutoMountMac("02:00:00:00:00:01");
		loc.saveExternalSettings();
		return loc;
	}

	private static List<String> names(Path dir) throws IOException
	{
		List<String> res = new ArrayList<String>();
		for(Path p : dir.getDirectory().list())
			res.add(p.getFileName());
		return res;
	}

	private static String read(File f) throws IOException
	{
		try(InputStream in = f.getInputStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static SambaServer _server;
	private final Context _ctx = RuntimeEnvironment.getApplication();
}
