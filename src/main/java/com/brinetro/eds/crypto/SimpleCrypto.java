package com.brinetro.eds.crypto;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CBC encryption of short values kept as Base64 text: iv || ciphertext. A password is
 * turned into a key with PBKDF2 and a random salt kept in front: salt || iv || ciphertext.
 */
public class SimpleCrypto
{
	public static String encrypt(SecretKey key, String plain) throws Exception
	{
		// An empty prefix gives iv || ciphertext. Five bytes of text pad to 16, giving 32 bytes in
		// all and 44 Base64 characters.
		return Base64.encodeToString(encrypt(key, plain.getBytes("UTF-8"), new byte[0]), Base64.NO_WRAP);
	}

	public static String decrypt(SecretKey key, String cipherText) throws Exception
	{
		return new String(decrypt(key, Base64.decode(cipherText, Base64.NO_WRAP), 0), "UTF-8");
	}

	public static String encryptWithPassword(String password, byte[] data) throws Exception
	{
		byte[] salt = randomBytes(SALT_SIZE);
		// The output is a 16-byte salt, a 16-byte IV, then the padded ciphertext.
		return Base64.encodeToString(encrypt(deriveKey(password, salt), data, salt), Base64.NO_WRAP);
	}

	/**
	 * The key bytes are read as a string, the way decryptWithPassword gets them back.
	 */
	public static String encryptWithPassword(byte[] password, byte[] data) throws Exception
	{
		return encryptWithPassword(new String(password), data);
	}

	public static byte[] decryptWithPasswordToBytes(String password, String encrypted) throws Exception
	{
		byte[] buf = Base64.decode(encrypted, Base64.NO_WRAP);
		return decrypt(deriveKey(password, Arrays.copyOf(buf, SALT_SIZE)), buf, SALT_SIZE);
	}

	public static String decryptWithPassword(String password, String encrypted) throws Exception
	{
		// This decodes with the platform default charset, while decrypt(SecretKey, String) uses
		// UTF-8.
		return new String(decryptWithPasswordToBytes(password, encrypted));
	}

	public static byte[] charsToBytes(char[] chars)
	{
		ByteBuffer bb = Charset.forName("UTF-8").encode(CharBuffer.wrap(chars));
		// The backing array can be longer than the encoded bytes, so only bytes up to limit are
		// copied and then the whole array is zeroed.
		byte[] res = Arrays.copyOf(bb.array(), bb.limit());
		Arrays.fill(bb.array(), (byte) 0);
		return res;
	}

	public static String toHex(byte[] data)
	{
		StringBuilder sb = new StringBuilder(data.length * 2);
		// The mask makes negative bytes give two uppercase digits as well.
		for(byte b : data)
			sb.append(HEX.charAt((b >> 4) & 0xF)).append(HEX.charAt(b & 0xF));
		return sb.toString();
	}

	public static byte[] randomBytes(int n)
	{
		byte[] res = new byte[n];
		new SecureRandom().nextBytes(res);
		return res;
	}

	private static SecretKey deriveKey(String password, byte[] salt) throws Exception
	{
		// PBKDF2-HMAC-SHA1 with 1000 iterations gives a 256-bit key, so the cipher is AES-256.
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, PBKDF2_ITERATIONS, 256);
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
		spec.clearPassword();
		return new SecretKeySpec(key, "AES");
	}

	private static byte[] encrypt(SecretKey key, byte[] data, byte[] prefix) throws Exception
	{
		byte[] iv = randomBytes(16);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		// PKCS5 always adds 1 to 16 bytes, so 16 bytes of data give 32.
		byte[] enc = c.doFinal(data);
		ByteBuffer bb = ByteBuffer.allocate(prefix.length + iv.length + enc.length);
		bb.put(prefix).put(iv).put(enc);
		return bb.array();
	}

	private static byte[] decrypt(SecretKey key, byte[] buf, int offset) throws Exception
	{
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The 16 bytes at offset are the IV, and everything after them is ciphertext.
		c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(buf, offset, 16));
		return c.doFinal(buf, offset + 16, buf.length - offset - 16);
	}

	private static final String HEX = "0123456789ABCDEF";
	private static final int SALT_SIZE = 16, PBKDF2_ITERATIONS = 1000;
}
