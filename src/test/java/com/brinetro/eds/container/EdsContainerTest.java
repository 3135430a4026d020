package com.brinetro.eds.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.brinetro.eds.IVolumeLayout;
import com.brinetro.eds.crypto.AESXTSEngine;
import com.brinetro.eds.crypto.PBKDF2;
import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.FileSystem;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.RandomAccessIO;
import com.brinetro.eds.fs.std.StdFs;
import com.brinetro.eds.fs.util.Util;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class EdsContainerTest
{
	/**
	 * This is 2 MiB. A 131072-byte header area sits at each end, leaving 2097152 - 262144 =
	 * 1835008 bytes of data.
	 */
	private static final long SIZE = 2 * 1024 * 1024;
	/**
	 * The 100 repeats span several 512-byte sectors. Only the first 16 characters are searched for
	 * in the raw file.
	 */
	private static final String TEXT = "The plain text that must never reach the container file. ".repeat(100);

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();
	private Path _file;

	@Before
	public void setUp() throws Exception
	{
		_file = StdFs.getStdFs().getPath(_tmp.getRoot().getPath() + "/box.hc");
	}

	@Test
	public void headerFieldsAreWhereTheFormatPutsThem() throws Exception
	{
		EdsContainer.create(_file, SIZE, bytes("pass"), null).close(false);
		byte[] raw = Files.readAllBytes(new java.io.File(_file.getPathString()).toPath());
		assertEquals(SIZE, raw.length);
		// The backup header starts 131072 bytes before the end of the file.
		ByteBuffer primary = decryptHeader(raw, 0), backup = decryptHeader(raw, (int) SIZE - 131072);
		for(ByteBuffer h : new ByteBuffer[] { primary, backup })
		{
			// Offsets are within the decrypted 512-byte header: magic at 64, version at 68, sizes
			// at 100, 108 and 116, and sector size at 128.
			assertEquals("VERA", new String(h.array(), 64, 4, StandardCharsets.US_ASCII));
			assertEquals(5, h.getShort(68));
			assertEquals(SIZE - 2 * 131072, h.getLong(100));
			assertEquals(131072, h.getLong(108));
			assertEquals(SIZE - 2 * 131072, h.getLong(116));
			assertEquals(512, h.getInt(128));
		}
		// Compares the clear 64-byte salts that open each header.
		assertFalse("each header has its own salt", Arrays.equals(Arrays.copyOf(raw, 64), Arrays.copyOfRange(raw, (int) SIZE - 131072, (int) SIZE - 131072 + 64)));
		// Bytes 256 to 319 hold the master key. It must match so that either header opens the same
		// data.
		assertEquals("the master key is the same in both", ByteBuffer.wrap(primary.array(), 256, 64), ByteBuffer.wrap(backup.array(), 256, 64));
	}

	@Test
	public void fileNeverHoldsThePlaintextAndAChangedPasswordOpensTheSameData() throws Exception
	{
		EdsContainer c = EdsContainer.create(_file, SIZE, bytes("old password"), null);
		assertEquals("fat", c.getFileSystemType());
		writeText(c.getFileSystem(), "/note.txt");
		c.close(false);
		String raw = new String(Files.readAllBytes(new java.io.File(_file.getPathString()).toPath()), StandardCharsets.ISO_8859_1);
		assertEquals(-1, raw.indexOf(TEXT.substring(0, 16)));
		// The text "FAT12" would show in the file if the boot sector were stored in the clear.
		assertEquals("the boot sector is encrypted too", -1, raw.indexOf("FAT12"));
		c = EdsContainer.open(_file, bytes("old password"), null, false);
		IVolumeLayout vl = c.getVolumeLayout();
		vl.setPassword(bytes("new password"));
		// Only the header is rewritten through this handle. The data area is left as it is, so the
		// new password has to reach the old note.
		RandomAccessIO io = _file.getFile().getRandomAccessIO(File.AccessMode.Write);
		vl.write(io);
		io.close();
		c.close(false);
		assertWrongPassword("old password");
		// This time the format is named outright.
		c = EdsContainer.open(_file, bytes("new password"), "veracrypt", true);
		assertEquals(TEXT, Util.readFromFile(c.getFileSystem().getPath("/note.txt").getFile().getInputStream()));
		c.close(false);
	}

	private void assertWrongPassword(String password) throws Exception
	{
		try
		{
			EdsContainer.open(_file, bytes(password), null, false);
			fail("opened with " + password);
		}
		catch(WrongPasswordException expected)
		{
		}
	}

	private static void writeText(FileSystem fs, String path) throws Exception
	{
		OutputStream out = fs.getPath(path).getFile().getOutputStream();
		Util.writeAll(out, TEXT);
		out.close();
		assertNotEquals(0, fs.getPath(path).getFile().getSize());
	}

	private static ByteBuffer decryptHeader(byte[] raw, int pos) throws Exception
	{
		// A header is 512 bytes: 64 bytes of clear salt followed by 448 encrypted bytes.
		byte[] h = Arrays.copyOfRange(raw, pos, pos + 512);
		AESXTSEngine eng = new AESXTSEngine();
		// The key is PBKDF2 of the password over the header's own salt, 500000 rounds, 64 bytes
		// long to give XTS its two AES keys.
		eng.setKey(PBKDF2.deriveKey(bytes("pass"), Arrays.copyOf(h, 64), 500000, 64));
		eng.init();
		// The header is encrypted as data unit 0.
		eng.setCurrentIV(0);
		eng.decrypt(h, 64, 448);
		return ByteBuffer.wrap(h);
	}

	private static byte[] bytes(String s)
	{
		return s.getBytes(StandardCharsets.UTF_8);
	}
}
