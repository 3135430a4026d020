package com.brinetro.eds.fs.gdrive;

import static org.junit.Assert.*;

import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.RandomAccessIO;
import com.brinetro.eds.fs.util.FileSystemWrapper;
import com.brinetro.eds.fs.util.Util;
import com.brinetro.eds.stubs.gdrive.DriveServer;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.Change;
import com.google.api.services.drive.model.ChangeList;
import com.google.api.services.drive.model.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class GDriveFSTest
{
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	@Before
	public void startServer() throws Exception
	{
		_server = DriveServer.start(_tmp.getRoot(), 0);
	}

	@After
	public void stopServer()
	{
		_server.stop();
	}

	@Test
	public void foldersFilesRenameAndTrashKeepServerState() throws Exception
	{
		GDriveFS fs = newFS("alice@example.com");
		assertTrue(fs.getRootPath().isDirectory());
		// Both missing levels are created.
		fs.getPath("/docs/notes").makeFullPath();
		byte[] data = "plain text\n".getBytes("UTF-8");
		write(fs.getPath("/docs/notes/a.txt"), data);

		// A fresh file system and a restarted server see the same tree.
		_server.stop();
		_server = DriveServer.start(_tmp.getRoot(), 0);
		// A new file system instance is used after each change, so the checks rest on what the
		// server reports.
		fs = newFS("alice@example.com");
		Path a = fs.getPath("/docs/notes/a.txt");
		assertEquals(Collections.singletonList(a), Util.listDir(fs.getPath("/docs/notes").getDirectory()));
		assertEquals(data.length, a.getFile().getSize());
		// The server's MD5 checksum must match the bytes written.
		assertEquals(md5(data), fs.getPath(a.getPathString()).getMeta().getMd5Checksum());
		// Paths of a wrapper over the file system are taken by their path string.
		FileSystemWrapper wrapper = new FileSystemWrapper(fs);
		// The wrapper's path belongs to another file system object. fs.getFile must still find the
		// file by its path string.
		assertEquals("plain text\n", Util.readFromFile(fs.getFile(wrapper.getPath("/docs/notes/a.txt")).getInputStream()));

		a.getFile().renameTo(fs.getPath("/docs/b.txt"));
		fs = newFS("alice@example.com");
		assertFalse(fs.getPath("/docs/notes/a.txt").exists());
		assertTrue(fs.getPath("/docs/b.txt").isFile());
		// Deleting the folder also removes its contents; /docs/b.txt is checked below.
		fs.getPath("/docs").getDirectory().delete();
		fs = newFS("alice@example.com");
		assertFalse(fs.getPath("/docs").exists());
		assertFalse(fs.getPath("/docs/b.txt").exists());
		assertFalse(fs.getPath("/nothing/here").exists());
	}

	@Test
	public void randomAccessReadsRangesAndWritesWithoutTruncating() throws Exception
	{
		GDriveFS fs = newFS("alice@example.com");
		// 300 KiB is 307200 bytes of seeded data, so offset 200000 lies well inside the file.
		byte[] data = new byte[300 * 1024];
		new Random(1).nextBytes(data);
		Path p = fs.getRootPath().combine("big.bin");
		write(p, data);

		RandomAccessIO io = p.getFile().getRandomAccessIO(File.AccessMode.Read);
		byte[] buf = new byte[16];
		// This reads bytes 200000 to 200015.
		io.seek(200000);
		assertEquals(16, Util.readBytes(io, buf));
		assertArrayEquals(java.util.Arrays.copyOfRange(data, 200000, 200016), buf);
		assertEquals(data.length, io.length());
		io.close();

		// Opening in ReadWrite mode must keep the rest of the file. Only bytes 10 to 12 change,
		// and the length stays at 307200.
		io = p.getFile().getRandomAccessIO(File.AccessMode.ReadWrite);
		io.seek(10);
		io.write(new byte[] { 1, 2, 3 }, 0, 3);
		io.close();
		// The expected contents are patched the same way.
		data[10] = 1;
		data[11] = 2;
		data[12] = 3;
		ByteArrayOutputStream back = new ByteArrayOutputStream();
		Util.copyStream(newFS("alice@example.com").getPath("/big.bin").getFile().getInputStream(), back);
		assertArrayEquals(data, back.toByteArray());
		// The checksum after the partial write must cover the whole new content.
		assertEquals(md5(data), newFS("alice@example.com").getPath("/big.bin").getMeta().getMd5Checksum());
	}

	@Test
	public void changeListPagesThroughEveryMutation() throws Exception
	{
		GDriveFS fs = newFS("alice@example.com");
		Drive api = fs.getAPI();
		// This is the largest change id before any mutation, so only the changes made below are
		// paged through.
		Long last = api.changes().list().setIncludeSubscribed(false).setMaxResults(1).setFields("largestChangeId").execute().getLargestChangeId();
		fs.getPath("/sync").makeFullPath();
		write(fs.getPath("/sync/x.bin"), new byte[] { 7 });
		// Created empty and then deleted, this file shows up in the change list only as trashed.
		fs.getPath("/sync/old.bin").getFile().getOutputStream().close();
		fs.getPath("/sync/old.bin").getFile().delete();

		// Paged as GDriveLocation does it: one item a page, from the last change id seen.
		GDriveFS reader = newFS("alice@example.com");
		// Starting at last + 1 skips changes already seen. One item per page makes every page
		// token count.
		Drive.Changes.List req = reader.getAPI().changes().list().setIncludeSubscribed(false).setStartChangeId(last + 1).setMaxResults(1);
		List<String> seen = new ArrayList<String>();
		ChangeList page;
		do
		{
			page = req.buildHttpRequest().executeAsync().get().parseAs(ChangeList.class);
			for(Change c : page.getItems())
				seen.add(reader.getPathFromMeta(c.getFile()).getPathString() + (GDriveFS.isMetaTrashed(c.getFile()) ? " trashed" : ""));
			// A null next page token ends the loop.
			req.setPageToken(page.getNextPageToken());
		}
		while(req.getPageToken() != null);
		// There is one entry per file, in this order. old.bin, created and then deleted, appears
		// once, as trashed.
		assertEquals(java.util.Arrays.asList("/sync", "/sync/x.bin", "/sync/old.bin trashed"), seen);
		// At least four changes followed: the folder, x.bin, and old.bin's creation and deletion.
		assertTrue(page.getLargestChangeId() > last + 3);
		// Paging filled the reader's id cache, so x.bin's id maps back to its path.
		assertEquals("/sync/x.bin", reader.getCachedPathFromId(fs.getPath("/sync/x.bin").getDriveId()).getPathString());
	}

	@Test
	public void writerPermissionIsInsertedOnceAndSharedFilesShow() throws Exception
	{
		GDriveFS fs = newFS("alice@example.com");
		GDrivePath p = fs.getPath("/report.txt");
		write(p, "for bob".getBytes("UTF-8"));
		Drive api = p.getAPI();
		// This yields the id bob's permission will have, before any permission exists.
		String permId = api.permissions().getIdForEmail("bob@example.com").execute().getId();
		try
		{
			api.permissions().get(p.getDriveId(), permId).execute();
			fail("No permission yet");
		}
		catch(GoogleJsonResponseException e)
		{
			// A 404 is expected until the permission is inserted.
			assertEquals(404, e.getStatusCode());
		}
		Permission perm = new Permission().setValue("bob@example.com").setType("user").setRole("writer");
		api.permissions().insert(p.getDriveId(), perm).execute();
		// The inserted permission is found under the id looked up earlier.
		assertEquals("writer", api.permissions().get(p.getDriveId(), permId).execute().getRole());

		GDriveFS bob = newFS("bob@example.com");
		// A shared file does not appear in bob's root; it is listed only under the shared folder.
		assertFalse(bob.getPath("/report.txt").exists());
		Path shared = bob.getPath("/" + GDriveFS.SHARED_FOLDER_NAME);
		// SHARED_FOLDER_NAME must be __shared__, as the paths below spell it.
		assertEquals(Collections.singletonList(bob.getPath("/__shared__/report.txt")), Util.listDir(shared.getDirectory()));
		assertEquals("for bob", Util.readFromFile(bob.getPath("/__shared__/report.txt").getFile().getInputStream()));
	}

	@Test
	public void missingFoldersAndTakenNamesAreRefused() throws Exception
	{
		GDriveFS fs = newFS("alice@example.com");
		write(fs.getPath("/a.txt"), new byte[] { 1 });
		write(fs.getPath("/b.txt"), new byte[] { 2 });
		try
		{
			// A missing parent folder fails when the stream is opened, before any byte is written.
			fs.getPath("/missing/c.txt").getFile().getOutputStream();
			fail("No folder to write into");
		}
		catch(FileNotFoundException expected)
		{
		}
		try
		{
			// Renaming onto a taken name is refused rather than replacing the existing file.
			fs.getPath("/a.txt").getFile().renameTo(fs.getPath("/b.txt"));
			fail("Name taken");
		}
		catch(IOException expected)
		{
		}
		try
		{
			fs.getPath("/gone.txt").getFile().getInputStream();
			fail("Nothing to read");
		}
		catch(FileNotFoundException expected)
		{
		}
		// After the refused calls, the root still holds just a.txt and b.txt.
		assertEquals(2, Util.listDir(fs.getRootPath().getDirectory()).size());
	}

	private DriveServer _server;

	private GDriveFS newFS(String account)
	{
		GoogleAccountCredential cred = GoogleAccountCredential.usingOAuth2(null, Collections.singleton("https://www.googleapis.com/auth/drive"));
		cred.setSelectedAccountName(account);
		// The root URL points the Drive client at the local server.
		return new GDriveFS(new Drive.Builder(new NetHttpTransport(), new GsonFactory(), cred).setRootUrl(_server.getRootUrl()).build());
	}

	private static void write(Path p, byte[] data) throws Exception
	{
		OutputStream out = p.getFile().getOutputStream();
		Util.copyStream(new ByteArrayInputStream(data), out);
		out.close();
	}

	private static String md5(byte[] data) throws Exception
	{
		// %032x keeps the leading zeros of a 32-digit MD5 hex string.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
	}
}
