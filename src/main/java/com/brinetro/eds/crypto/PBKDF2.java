package com.brinetro.eds.crypto;

import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * PBKDF2 (RFC 2898) with JCE's HMAC-SHA512. It takes the password as raw bytes, which JCE's own
 * PBEKeySpec can't (it encodes chars), because keyfiles turn a password into arbitrary bytes.
 */
public class PBKDF2
{
	public static byte[] deriveKey(byte[] password, byte[] salt, int iterations, int keyLength) throws EncryptionEngineException
	{
		// SecretKeySpec refuses an empty key, so an empty password is turned away here first.
		if(password == null || password.length == 0)
			throw new EncryptionEngineException("The password is empty");
		try
		{
			Mac mac = Mac.getInstance("HmacSHA512");
			mac.init(new SecretKeySpec(password, "HmacSHA512"));
			int hLen = mac.getMacLength();
			byte[] res = new byte[keyLength];
			byte[] u = new byte[hLen], t = new byte[hLen];
			// HMAC-SHA512 gives 64 bytes per block. A 64-byte key needs block 1 only, while 100
			// bytes take 36 more from block 2.
			for(int block = 1, pos = 0; pos < keyLength; block++, pos += hLen)
			{
				mac.update(salt);
				// The block index is written as 4 big-endian bytes, counting from 1.
				mac.update(new byte[] { (byte) (block >>> 24), (byte) (block >>> 16), (byte) (block >>> 8), (byte) block });
				mac.doFinal(u, 0);
				System.arraycopy(u, 0, t, 0, hLen);
				for(int i = 1; i < iterations; i++)
				{
					mac.update(u);
					mac.doFinal(u, 0);
					for(int j = 0; j < hLen; j++)
						t[j] ^= u[j];
				}
				System.arraycopy(t, 0, res, pos, Math.min(hLen, keyLength - pos));
			}
			Arrays.fill(u, (byte) 0);
			Arrays.fill(t, (byte) 0);
			return res;
		}
		catch(Exception e)
		{
			throw new EncryptionEngineException("Key derivation failed", e);
		}
	}
}
