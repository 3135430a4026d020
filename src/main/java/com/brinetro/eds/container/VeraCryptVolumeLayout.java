package com.brinetro.eds.container;

import com.brinetro.eds.IVolumeLayout;
import com.brinetro.eds.crypto.AESXTSEngine;
import com.brinetro.eds.crypto.EncryptionEngineException;
import com.brinetro.eds.crypto.IEncryptionEngine;
import com.brinetro.eds.crypto.PBKDF2;
import com.brinetro.eds.fs.RandomAccessIO;
import com.brinetro.eds.fs.util.Util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * VeraCrypt's published volume format with AES-256-XTS and PBKDF2-HMAC-SHA512: a 512-byte header
 * at the start (64-byte salt, then 448 bytes encrypted with the header key derived from the
 * password: "VERA", version, CRC-32 of the master key area, sizes, data offset, CRC-32 of the
 * header fields, the 256-byte master key area), the data area at 131072 and a backup header in
 * the last 131072 bytes. Numbers are big-endian.
 */
public class VeraCryptVolumeLayout implements IVolumeLayout
{
	public static final String FORMAT_NAME = "veracrypt";
	public static final int HEADER_SIZE = 512, SALT_SIZE = 64, HEADER_AREA_SIZE = 131072;
	public static final int PBKDF2_ITERATIONS = 500000;
	public static final int OFFSET_MAGIC = 64, OFFSET_VERSION = 68, OFFSET_KEY_CRC = 72, OFFSET_VOLUME_SIZE = 100,
			OFFSET_DATA_OFFSET = 108, OFFSET_DATA_SIZE = 116, OFFSET_SECTOR_SIZE = 128, OFFSET_HEADER_CRC = 252,
			OFFSET_MASTER_KEY = 256;
	private static final int HEADER_VERSION = 5, MIN_PROGRAM_VERSION = 0x010B, SECTOR_SIZE = 512;

	@Override
	public String getFormatName()
	{
		return FORMAT_NAME;
	}

	@Override
	public void setPassword(byte[] password)
	{
		if(_password != null)
			Arrays.fill(_password, (byte) 0);
		_password = password == null ? null : password.clone();
	}

	@Override
	public boolean readHeader(RandomAccessIO io) throws IOException
	{
		byte[] hdr = new byte[HEADER_SIZE];
		io.seek(0);
		Util.readFully(io, hdr, 0, hdr.length);
		// With no password set, key derivation throws and this surfaces as an IOException instead
		// of a false result.
		decryptHeader(hdr);
		ByteBuffer bb = ByteBuffer.wrap(hdr);
		// A wrong password leaves random-looking bytes, so these checks fail. The header CRC
		// covers bytes 64 to 251, and the key CRC covers the 256 bytes from 256.
		boolean ok = bb.getInt(OFFSET_MAGIC) == MAGIC
				&& bb.getInt(OFFSET_HEADER_CRC) == crc(hdr, OFFSET_MAGIC, OFFSET_HEADER_CRC)
				&& bb.getInt(OFFSET_KEY_CRC) == crc(hdr, OFFSET_MASTER_KEY, HEADER_SIZE);
		if(ok)
		{
			// The sector size is checked only after the header has decrypted correctly.
			if(bb.getInt(OFFSET_SECTOR_SIZE) != SECTOR_SIZE)
				throw new IOException("Unsupported sector size " + bb.getInt(OFFSET_SECTOR_SIZE));
			setHeader(hdr);
		}
		Arrays.fill(hdr, (byte) 0);
		return ok;
	}

	@Override
	public void initNew(long containerSize) throws IOException
	{
		// Both header areas are taken off and the rest is rounded down to whole sectors, so
		// 1000000 bytes give 737792.
		long volSize = (containerSize - 2L * HEADER_AREA_SIZE) / SECTOR_SIZE * SECTOR_SIZE;
		if(volSize <= 0)
			throw new IOException("The container size is too small");
		byte[] hdr = new byte[HEADER_SIZE];
		ByteBuffer bb = ByteBuffer.wrap(hdr);
		bb.putInt(OFFSET_MAGIC, MAGIC);
		bb.putShort(OFFSET_VERSION, (short) HEADER_VERSION);
		bb.putShort(OFFSET_VERSION + 2, (short) MIN_PROGRAM_VERSION);
		bb.putLong(OFFSET_VOLUME_SIZE, volSize);
		bb.putLong(OFFSET_DATA_OFFSET, HEADER_AREA_SIZE);
		bb.putLong(OFFSET_DATA_SIZE, volSize);
		bb.putInt(OFFSET_SECTOR_SIZE, SECTOR_SIZE);
		// All 256 bytes of the key area are random, but only the first 64 form the XTS master key.
		byte[] keyArea = new byte[HEADER_SIZE - OFFSET_MASTER_KEY];
		_random.nextBytes(keyArea);
		System.arraycopy(keyArea, 0, hdr, OFFSET_MASTER_KEY, keyArea.length);
		Arrays.fill(keyArea, (byte) 0);
		// The key CRC lies inside the range covered by the header CRC, so it must be set first.
		bb.putInt(OFFSET_KEY_CRC, crc(hdr, OFFSET_MASTER_KEY, HEADER_SIZE));
		bb.putInt(OFFSET_HEADER_CRC, crc(hdr, OFFSET_MAGIC, OFFSET_HEADER_CRC));
		setHeader(hdr);
		Arrays.fill(hdr, (byte) 0);
	}

	@Override
	public void write(RandomAccessIO io) throws IOException
	{
		if(_header == null)
			throw new IOException("The volume header is not loaded");
		// Each copy gets its own salt and so its own derived key, at 500000 iterations each.
		writeHeaderAt(io, 0);
		// The backup copy goes right after the data area.
		writeHeaderAt(io, getEncryptedDataOffset() + getVolumeSize());
		io.flush();
	}

	@Override
	public long getVolumeSize()
	{
		return ByteBuffer.wrap(_header).getLong(OFFSET_VOLUME_SIZE);
	}

	@Override
	public long getEncryptedDataOffset()
	{
		return ByteBuffer.wrap(_header).getLong(OFFSET_DATA_OFFSET);
	}

	@Override
	public byte[] getMasterKey()
	{
		return Arrays.copyOfRange(_header, OFFSET_MASTER_KEY, OFFSET_MASTER_KEY + AESXTSEngine.KEY_SIZE);
	}

	@Override
	public IEncryptionEngine getEngine()
	{
		return _engine;
	}

	@Override
	public void close()
	{
		setPassword(null);
		clearKeys();
	}

	private void clearKeys()
	{
		if(_header != null)
			Arrays.fill(_header, (byte) 0);
		_header = null;
		if(_engine != null)
			_engine.close();
		_engine = null;
	}

	private void setHeader(byte[] plainHeader) throws IOException
	{
		// Any earlier header and engine are zeroed and dropped before the new key is taken.
		clearKeys();
		_header = plainHeader.clone();
		_engine = new AESXTSEngine();
		// This reads from _header, so it must follow the assignment above.
		byte[] key = getMasterKey();
		_engine.setKey(key);
		Arrays.fill(key, (byte) 0);
		try
		{
			_engine.init();
		}
		catch(EncryptionEngineException e)
		{
			throw new IOException(e);
		}
	}

	private void writeHeaderAt(RandomAccessIO io, long pos) throws IOException
	{
		byte[] hdr = _header.clone();
		// The salt must be in place before cryptHeader, which derives the key from the first 64
		// bytes.
		_random.nextBytes(_salt);
		System.arraycopy(_salt, 0, hdr, 0, SALT_SIZE);
		cryptHeader(hdr, true);
		io.seek(pos);
		io.write(hdr, 0, hdr.length);
	}

	private void decryptHeader(byte[] hdr) throws IOException
	{
		cryptHeader(hdr, false);
	}

	/**
	 * The header part after the salt is one XTS data unit, number 0, under the key derived from
	 * the password and the salt.
	 */
	private void cryptHeader(byte[] hdr, boolean encrypt) throws IOException
	{
		AESXTSEngine eng = new AESXTSEngine();
		try
		{
			byte[] key = PBKDF2.deriveKey(_password, Arrays.copyOf(hdr, SALT_SIZE), PBKDF2_ITERATIONS, AESXTSEngine.KEY_SIZE);
			eng.setKey(key);
			Arrays.fill(key, (byte) 0);
			eng.init();
			// The 448 bytes are 28 blocks forming one data unit, numbered 0.
			eng.setCurrentIV(0);
			if(encrypt)
				eng.encrypt(hdr, SALT_SIZE, HEADER_SIZE - SALT_SIZE);
			else
				eng.decrypt(hdr, SALT_SIZE, HEADER_SIZE - SALT_SIZE);
		}
		catch(EncryptionEngineException e)
		{
			throw new IOException(e);
		}
		finally
		{
			eng.close();
		}
	}

	private static int crc(byte[] data, int start, int end)
	{
		CRC32 c = new CRC32();
		c.update(data, start, end - start);
		// The cast keeps the low 32 bits, which matches the signed int read with getInt.
		return (int) c.getValue();
	}

	private static final int MAGIC = 0x56455241; // "VERA"
	private final SecureRandom _random = new SecureRandom();
	private final byte[] _salt = new byte[SALT_SIZE];
	private byte[] _password, _header;
	private AESXTSEngine _engine;
}
