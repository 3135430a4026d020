package com.brinetro.eds.crypto;

import android.annotation.SuppressLint;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 in XTS mode (IEEE 1619) through JCE's AES/ECB. The key is 64 bytes: the data key, then
 * the tweak key. Data is processed in 512-byte data units; the tweak of a unit is its number (set
 * by setCurrentIV for the first unit given), little-endian. A shorter last unit must be a whole
 * number of 16-byte blocks.
 */
public class AESXTSEngine implements IEncryptionEngine
{
	public static final int DATA_UNIT_SIZE = 512;
	public static final int KEY_SIZE = 64;

	/**
	 * ECB serves only as the raw block cipher that the XTS steps are built on.
	 */
	@SuppressLint("GetInstance")
	@Override
	public void init() throws EncryptionEngineException
	{
		if(_key == null || _key.length != KEY_SIZE)
			throw new EncryptionEngineException("The XTS key must be " + KEY_SIZE + " bytes long");
		try
		{
			// The first 32 bytes encrypt the data, and the last 32 encrypt the tweak.
			SecretKeySpec dataKey = new SecretKeySpec(_key, 0, KEY_SIZE / 2, "AES");
			_encCipher = Cipher.getInstance("AES/ECB/NoPadding");
			_encCipher.init(Cipher.ENCRYPT_MODE, dataKey);
			_decCipher = Cipher.getInstance("AES/ECB/NoPadding");
			_decCipher.init(Cipher.DECRYPT_MODE, dataKey);
			_tweakCipher = Cipher.getInstance("AES/ECB/NoPadding");
			_tweakCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(_key, KEY_SIZE / 2, KEY_SIZE / 2, "AES"));
		}
		catch(Exception e)
		{
			throw new EncryptionEngineException("Init failed", e);
		}
	}

	@Override
	public void decrypt(byte[] data, int offset, int len) throws EncryptionEngineException
	{
		process(data, offset, len, _decCipher);
	}

	@Override
	public void encrypt(byte[] data, int offset, int len) throws EncryptionEngineException
	{
		process(data, offset, len, _encCipher);
	}

	@Override
	public int getSectorSize()
	{
		return DATA_UNIT_SIZE;
	}

	@Override
	public void setCurrentIV(long iv)
	{
		_unitNumber = iv;
	}

	@Override
	public void setKey(byte[] key)
	{
		// This zeroes the old key and drops the ciphers, so init must be called again.
		close();
		_key = key == null ? null : key.clone();
	}

	@Override
	public byte[] getKey()
	{
		// This returns the engine's own array, not a copy.
		return _key;
	}

	@Override
	public int getKeySize()
	{
		return KEY_SIZE * 8;
	}

	@Override
	public void close()
	{
		if(_key != null)
			Arrays.fill(_key, (byte) 0);
		_key = null;
		_encCipher = _decCipher = _tweakCipher = null;
	}

	@Override
	public String getCipherName()
	{
		return "aes";
	}

	@Override
	public String getCipherModeName()
	{
		return "xts";
	}

	private void process(byte[] data, int offset, int len, Cipher cipher) throws EncryptionEngineException
	{
		if(cipher == null)
			throw new EncryptionEngineException("The engine is not initialized");
		// There is no ciphertext stealing, so only whole 16-byte blocks are accepted.
		if(len % 16 != 0)
			throw new EncryptionEngineException("Data length must be a multiple of 16 bytes");
		try
		{
			// _unitNumber is never advanced, so each call starts from the number last set.
			// Starting at 256, len 1024 covers units 256 and 257.
			long unit = _unitNumber;
			for(int pos = offset, end = offset + len; pos < end; pos += DATA_UNIT_SIZE, unit++)
			{
				int n = Math.min(DATA_UNIT_SIZE, end - pos);
				makeTweaks(unit, n);
				xor(data, pos, n);
				cipher.doFinal(data, pos, n, data, pos);
				xor(data, pos, n);
			}
		}
		catch(Exception e)
		{
			throw new EncryptionEngineException("XTS processing failed", e);
		}
	}

	/**
	 * Fills _tweaks with the tweak of each block of the unit: E(K2, unit number), then multiplied
	 * by alpha in GF(2^128) for every next block.
	 */
	private void makeTweaks(long unit, int len) throws Exception
	{
		byte[] t = new byte[16];
		// The unit number fills the low 8 bytes little-endian, and the high 8 bytes stay zero.
		for(int i = 0; i < 8; i++)
			t[i] = (byte) (unit >>> (8 * i));
		_tweakCipher.doFinal(t, 0, 16, _tweaks, 0);
		for(int p = 16; p < len; p += 16)
		{
			int carry = 0;
			for(int i = 0; i < 16; i++)
			{
				int b = _tweaks[p - 16 + i] & 0xFF;
				// This shifts left one bit across the little-endian bytes. The bit leaving byte 15
				// folds back into byte 0 as 0x87.
				_tweaks[p + i] = (byte) ((b << 1) | carry);
				carry = b >>> 7;
			}
			if(carry != 0)
				_tweaks[p] ^= (byte) 0x87;
		}
	}

	private void xor(byte[] data, int pos, int len)
	{
		for(int i = 0; i < len; i++)
			data[pos + i] ^= _tweaks[i];
	}

	/**
	 * This array is shared between calls, so one engine must serve one call at a time.
	 */
	private final byte[] _tweaks = new byte[DATA_UNIT_SIZE];
	private byte[] _key;
	private long _unitNumber;
	private Cipher _encCipher, _decCipher, _tweakCipher;
}
