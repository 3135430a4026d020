package com.brinetro.eds.crypto;

import com.brinetro.eds.android.helpers.Preferences;
import com.brinetro.eds.fs.Path;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Mixes keyfiles into a password as the VeraCrypt documentation describes: every byte of a
 * keyfile (at most KEYFILE_MAX_READ_LEN of each) updates a CRC-32 whose four state bytes are
 * added (mod 256) into a pool of KEYFILE_POOL_SIZE bytes at a cursor that wraps around, restarting
 * at the pool's start for each keyfile; then the password, padded with zeros to the pool size,
 * gets the pool added to it byte by byte.
 */
public class KeyfilePool
{
	/**
	 * Returns a new array: the password with the keyfiles applied, or a copy of the password when
	 * there are no keyfiles.
	 */
	public static byte[] applyKeyfiles(byte[] password, Iterable<? extends Path> keyfiles) throws IOException
	{
		// The Iterable is walked twice, here and below, so it must allow that.
		if(keyfiles == null || !keyfiles.iterator().hasNext())
			return password.clone();
		byte[] pool = new byte[Preferences.KEYFILE_POOL_SIZE];
		for(Path kf : keyfiles)
			addKeyfile(pool, kf);
		// A 10-byte password grows to the pool size, with bytes past the 10th being pool bytes
		// alone. A password longer than the pool keeps its tail unchanged.
		byte[] res = Arrays.copyOf(password, Math.max(password.length, pool.length));
		// Byte addition wraps modulo 256.
		for(int i = 0; i < pool.length; i++)
			res[i] += pool[i];
		Arrays.fill(pool, (byte) 0);
		return res;
	}

	private static void addKeyfile(byte[] pool, Path keyfile) throws IOException
	{
		CRC32 crc = new CRC32();
		byte[] buf = new byte[8192];
		int cursor = 0, total = 0;
		InputStream in = keyfile.getFile().getInputStream();
		try
		{
			int n;
			// Reading stops after KEYFILE_MAX_READ_LEN bytes or at end of stream. An empty keyfile
			// changes nothing.
			while(total < Preferences.KEYFILE_MAX_READ_LEN &&
					(n = in.read(buf, 0, Math.min(buf.length, Preferences.KEYFILE_MAX_READ_LEN - total))) >= 0)
			{
				for(int i = 0; i < n; i++)
				{
					crc.update(buf[i]);
					// The running (not finalized) CRC state is the complement of the value.
					int state = ~(int) crc.getValue();
					// Each keyfile byte adds four pool bytes, most significant first.
					for(int shift = 24; shift >= 0; shift -= 8)
					{
						pool[cursor] += (byte) (state >>> shift);
						cursor = (cursor + 1) % pool.length;
					}
				}
				total += n;
			}
		}
		finally
		{
			in.close();
			Arrays.fill(buf, (byte) 0);
		}
	}
}
