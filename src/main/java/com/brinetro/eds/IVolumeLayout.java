package com.brinetro.eds;

import com.brinetro.eds.crypto.IEncryptionEngine;
import com.brinetro.eds.fs.RandomAccessIO;

import java.io.IOException;

/**
 * The layout of an encrypted volume: where its header and data are and how the header keeps the
 * data key under the password.
 */
public interface IVolumeLayout
{
	/**
	 * setPassword must come before readHeader or write, since both use the password set. Data unit
	 * numbers count from the container's start: with a data offset of 131072, the first data unit
	 * is number 256 (131072 / 512).
	 */
	String getFormatName();
	/**
	 * The password (keyfiles already applied) used by the next readHeader or write.
	 */
	void setPassword(byte[] password);
	/**
	 * Reads the header with the password set. False when the password does not open it.
	 */
	boolean readHeader(RandomAccessIO containerIO) throws IOException;
	/**
	 * Sets up a new volume filling a container file of the given size, with a fresh data key.
	 */
	void initNew(long containerSize) throws IOException;
	/**
	 * Writes the headers encrypted under the password set, with a fresh salt. The data key and
	 * the data stay as they are.
	 */
	void write(RandomAccessIO containerIO) throws IOException;
	/**
	 * The size of the data area in bytes.
	 */
	long getVolumeSize();
	/**
	 * The offset of the data area in the container file.
	 */
	long getEncryptedDataOffset();
	/**
	 * The key of the data area.
	 */
	byte[] getMasterKey();
	/**
	 * The cipher of the data area, keyed with the master key. Its IV is the number of the
	 * 512-byte data unit counted from the start of the container file.
	 */
	IEncryptionEngine getEngine();
	/**
	 * Overwrites the keys and the password.
	 */
	void close();
}
