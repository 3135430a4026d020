package com.brinetro.eds.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.brinetro.eds.android.helpers.Preferences;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.std.StdFs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;

/**
 * Known answers were computed with OpenSSL's AES-XTS and PBKDF2 (through Python).
 */
public class CryptoTest
{
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	@Test
	public void xtsTweaksEachUnitByItsNumberAndHandlesAShortUnit() throws Exception
	{
		// The key is bytes 0..63 and the plaintext is i * 7 wrapping at 256. These fixed inputs
		// are what the known answers were computed from.
		byte[] key = new byte[64], pt = new byte[1024];
		for(int i = 0; i < key.length; i++)
			key[i] = (byte) i;
		for(int i = 0; i < pt.length; i++)
			pt[i] = (byte) (i * 7);
		AESXTSEngine eng = new AESXTSEngine();
		eng.setKey(key);
		eng.init();
		byte[] buf = pt.clone();
		// Unit number 5 is the tweak. It is set again before decrypting so both directions use the
		// same tweak.
		eng.setCurrentIV(5);
		eng.encrypt(buf, 0, buf.length);
		assertEquals("ceba090544f7debfd72de00a357bb227501f769ac2657257a4458fef906a2bad", sha256(buf));
		eng.setCurrentIV(5);
		eng.decrypt(buf, 0, buf.length);
		assertArrayEquals(pt, buf);
		// At 448 bytes, the size of the encrypted part of a header, this is shorter than a
		// 512-byte unit.
		byte[] header = Arrays.copyOf(pt, 448);
		eng.setCurrentIV(0);
		eng.encrypt(header, 0, header.length);
		assertEquals("6351d66a8c1a1d68a95fb26e762e117ae22c495bc9f42030ab5d76a377da7094", sha256(header));
	}

	@Test
	public void pbkdf2TakesRawPasswordBytes() throws Exception
	{
		// 64 ASCII bytes, the salt length of a container header.
		byte[] salt = "saltsaltsaltsaltsaltsaltsaltsaltsaltsaltsaltsaltsaltsaltsaltsalt".getBytes("US-ASCII");
		// The zero and 0xFF bytes show the password is hashed as raw bytes, not decoded as text.
		byte[] key = PBKDF2.deriveKey(new byte[] { 0, (byte) 0xFF, 'p', 'a', 's', 's' }, salt, 1000, 64);
		assertEquals(64, key.length);
		assertEquals("dbcce5f0acd85ff7bc7e9fb7736b2a9f", hex(Arrays.copyOf(key, 16)));
	}

	@Test
	public void keyfilePoolPadsThePasswordAndReadsAtMostTheLimit() throws Exception
	{
		// 100 bytes past the read limit. Since the cut file gives the same result, those bytes
		// must never be read.
		byte[] data = new byte[Preferences.KEYFILE_MAX_READ_LEN + 100];
		for(int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 31);
		Path full = write("full.key", data);
		Path cut = write("cut.key", Arrays.copyOf(data, Preferences.KEYFILE_MAX_READ_LEN));
		byte[] password = "secret".getBytes("UTF-8");
		byte[] res = KeyfilePool.applyKeyfiles(password, Collections.singletonList(full));
		assertEquals(Preferences.KEYFILE_POOL_SIZE, res.length);
		// The result is padded to the pool size and is not just the password with zeros after it.
		assertFalse(Arrays.equals(Arrays.copyOf(password, res.length), res));
		assertArrayEquals(res, KeyfilePool.applyKeyfiles(password, Collections.singletonList(cut)));
		// The same keyfile given twice changes the result, so duplicates are not collapsed.
		assertFalse(Arrays.equals(res, KeyfilePool.applyKeyfiles(password, Arrays.asList(cut, cut))));
	}

	private Path write(String name, byte[] data) throws Exception
	{
		java.io.File f = _tmp.newFile(name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return StdFs.getStdFs().getPath(f.getPath());
	}

	private static String sha256(byte[] data) throws Exception
	{
		return hex(MessageDigest.getInstance("SHA-256").digest(data));
	}

	private static String hex(byte[] data)
	{
		// The width is two hex digits per byte, so leading zero bytes are kept.
		return String.format("%0" + data.length * 2 + "x", new BigInteger(1, data));
	}
}
