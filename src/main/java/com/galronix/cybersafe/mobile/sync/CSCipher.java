/*
 * Stream cipher engine that derives an AES-256 key and a 16-byte initial counter from a password
 * string, then XORs data with AES-encrypted counter blocks, so encrypt and decrypt are the same
 * operation. setKey supplies the password bytes, init derives the IV and the cipher from them, and
 * setCurrentIV sets the byte position that procBuf maps to a counter block and an offset within
 * it. The engine owns the key and IV arrays and zeroes them in close, and a later setKey zeroes
 * the previous key.
 */
package com.galronix.cybersafe.mobile.sync;

import android.annotation.SuppressLint;

import com.brinetro.eds.crypto.EncryptionEngineException;
import com.brinetro.eds.crypto.IEncryptionEngine;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public class CSCipher
	implements IEncryptionEngine
{
	public static final int BLOCK_SIZE = 16;
	
	/**
	 * Puts a zero byte after each byte of the platform-encoded string, doubling the length; for
	 * example "ab" gives 61 00 62 00.
	 */
	public static byte[] getCSStringBytes(String str)
	{
		byte[] srcBytes = str.getBytes();
		byte[] temp = new byte[srcBytes.length*2];
		for(int i=0;i<srcBytes.length;i++)
		{
			temp[i*2] = srcBytes[i];
			temp[i*2 + 1] = 0;
		}	
		return temp;
	}
	
	@Override
	public void init() throws EncryptionEngineException
	{
		// setKey must come first. The key bytes become the password through the default charset,
		// and a password shorter than 228 chars makes deriveIV throw, which surfaces here as
		// EncryptionEngineException.
		String csPass = new String(_key);		
		try
		{
			_initIV = getInitIV(csPass);
			_blockCipher = getCipher(csPass);
		}
		catch(Exception e)
		{
			throw new EncryptionEngineException("Init failed", e);
		}
	}
	
	@Override
	public void decrypt(byte[] data, int offset, int len) throws EncryptionEngineException
	{
		procBuf(data, offset, len);
	}

	@Override
	public void encrypt(byte[] data, int offset, int len) throws EncryptionEngineException
	{
		procBuf(data, offset, len);
	}

	@Override
	public int getSectorSize()
	{
		return 512;
	}

	@Override
	public void setCurrentIV(long iv)
	{
		// This is a byte offset into the stream, not a block counter. procBuf never advances it,
		// so callers set it before each buffer.
		_pos = iv;
	}
	
	@Override
	public void setKey(byte[] key)
	{
		// The previous array is zeroed in place, so a caller must not reuse an array once it has
		// been handed over here.
		clearKey();
		_key = key;
	}

	@Override
	public byte[] getKey()
	{
		return _key;
	}

	@Override
	public int getKeySize()
	{
		return 256;
	}
	
	@Override
	public void close()
	{
		clearIV();
		clearKey();
	}
	
	@Override
	public String getCipherName()
	{
		return "cs-cipher";
	}

	@Override
	public String getCipherModeName()
	{
		return "cs";
	}
	
	private void procBuf(byte[] data, int offset, int count) 
			throws EncryptionEngineException
	{
		byte[] state = getStateForCurrentPosition();
		byte[] block = new byte[BLOCK_SIZE];
		try
		{
			// Produces the keystream block for the block containing _pos; each later block comes
			// from incBlock as the loop crosses a 16-byte boundary.
			_blockCipher.doFinal(state, 0, state.length, block);
			// The keystream byte is selected by the position in the stream
			int blockPos = (int)(_pos % BLOCK_SIZE);
			// For example, _pos 40 starts at byte 8 of block 2, and after 8 bytes the counter
			// moves on to block 3.
			for(int cnt = 0;cnt<count;cnt++)
			{				
				data[offset + cnt] ^= block[blockPos];
				blockPos++;
				if(blockPos == BLOCK_SIZE)
				{
					incBlock(block, state);
					blockPos = 0;
				}
			}
		}
		catch(Exception e)
		{
			throw new EncryptionEngineException("Buffer encryption failed", e);
		}		
	}
	
	private void incBlock(byte[] block, byte[] state) 
			throws BadPaddingException, ShortBufferException, IllegalBlockSizeException
	{
		// Adds one to the state as a 128-bit big-endian number and stops once a byte does not wrap
		// to zero; an all-FF state wraps to all zeroes.
		for(int i=state.length-1, carry = 1; i>=0 && carry!=0;i--)
		{
			carry = (++state[i] & 0xFF)==0 ? 1:0;
		}
		_blockCipher.doFinal(state, 0, state.length, block);
	}
	
	@SuppressLint("GetInstance")
	private Cipher getCipher(String csPass) 
			throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException
	{
		// ECB here only encrypts single 16-byte counter blocks, so no padding is needed.
		Cipher cip = Cipher.getInstance("AES/ECB/NoPadding");
		cip.init(Cipher.ENCRYPT_MODE, getKeySpec(csPass));
		return cip;
	}
	
	private SecretKeySpec getKeySpec(String csPass) throws NoSuchAlgorithmException
	{
		return new SecretKeySpec(deriveKey(csPass), "AES");
	}
		
	private byte[] getInitIV(String csPass) throws NoSuchAlgorithmException
	{
		return deriveIV(csPass);
	}
	
	private byte[] getStateForCurrentPosition()
	{
		// The counter is the IV plus _pos/16, added byte by byte from the last byte with carry.
		// For example, _pos 40 gives index 2, and an IV ending in FE gets 00 there with a carry of
		// 1 into the byte before.
		long blockIndex = _pos/BLOCK_SIZE;
		byte[] res = new byte[BLOCK_SIZE];
		for(int i=res.length - 1, carry = 0; i>=0; i--)
		{
			int sum = (_initIV[i] & 0xFF) + ((byte)blockIndex & 0xFF) + carry;
			res[i] = (byte)sum;
			carry = sum >>> 8;
			blockIndex >>>= 8;
		}
		return res;
	}
	
	private byte[] deriveKey(String csPassword) throws NoSuchAlgorithmException
	{
		int blockSize = 64;		
		MessageDigest md = MessageDigest.getInstance("SHA-512");		
		byte[] in = getCSStringBytes(csPassword);
		byte[] out = new byte[256];
		for(int d = 0; d<4; d++)
		{
			// copyOfRange pads with zeros past the end, so a short password still hashes a full
			// 64-byte slice.
			byte[] res = md.digest(Arrays.copyOfRange(in, d*blockSize, (d+1)*blockSize));
			System.arraycopy(res, 0, out, d*64, res.length);
		}
		// Bytes 0-31 all come from the first digest, so the key is the first half of SHA-512 over
		// in[0..64).
		return Arrays.copyOfRange(out, 0, 32);
	}
	
	private byte[] deriveIV(String csPassword) throws NoSuchAlgorithmException
	{
		// Needs at least 228 chars. Only the first 8 of these 129 chars count, because their
		// doubled form is cut to 16 bytes before hashing, and the 16-byte MD5 result is the IV.
		String ivPart = csPassword.substring(99, 228);
		MessageDigest md = MessageDigest.getInstance("MD5");
		return Arrays.copyOfRange(md.digest(Arrays.copyOfRange(getCSStringBytes(ivPart), 0, 16)), 0, 16);
	}
	
	private void clearKey()
	{
		if(_key!=null)
		{
			Arrays.fill(_key, (byte)0);
			_key = null;
		}
	}
	
	private void clearIV()
	{
		if(_initIV!=null)
		{
			Arrays.fill(_initIV, (byte)0);
			_initIV = null;
		}
	}
	
	private long _pos;	
	private Cipher _blockCipher;
	private byte[] _initIV;
	private byte[] _key;
}
