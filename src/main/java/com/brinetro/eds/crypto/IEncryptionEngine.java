package com.brinetro.eds.crypto;

/**
 * A cipher that encrypts data in place, sector by sector. setCurrentIV sets the position of the
 * first byte given to encrypt/decrypt (for the XTS engine: the number of the first data unit).
 */
public interface IEncryptionEngine
{
	/**
	 * Prepares the cipher with the key given to setKey.
	 */
	void init() throws EncryptionEngineException;
	void decrypt(byte[] data, int offset, int len) throws EncryptionEngineException;
	void encrypt(byte[] data, int offset, int len) throws EncryptionEngineException;
	int getSectorSize();
	void setCurrentIV(long iv);
	/**
	 * After setKey, init must run again before encrypting or decrypting.
	 */
	void setKey(byte[] key);
	/**
	 * AESXTSEngine returns its own array here, not a copy.
	 */
	byte[] getKey();
	/**
	 * The key size in bits.
	 */
	int getKeySize();
	/**
	 * Forgets the key, overwriting it.
	 */
	void close();
	String getCipherName();
	String getCipherModeName();
}
