package com.brinetro.eds.container;

import com.brinetro.eds.ApplicationException;
import com.brinetro.eds.IVolumeLayout;
import com.brinetro.eds.crypto.KeyfilePool;
import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.FileSystem;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.RandomAccessIO;
import com.brinetro.eds.fs.fat.FatFS;
import com.brinetro.eds.fs.util.Util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An open encrypted container file: its volume layout, the decrypted data area and the FAT file
 * system inside it.
 */
public class EdsContainer
{
	/**
	 * The layouts to try for a format name; null or "" gives every known format.
	 */
	private static List<IVolumeLayout> getLayouts(String formatName) throws ApplicationException
	{
		List<IVolumeLayout> res = new ArrayList<IVolumeLayout>();
		// Only the VeraCrypt format is known, and its name matches without regard to case.
		if(formatName == null || formatName.isEmpty() || VeraCryptVolumeLayout.FORMAT_NAME.equalsIgnoreCase(formatName))
			res.add(new VeraCryptVolumeLayout());
		else
			throw new ApplicationException("Unknown container format: " + formatName);
		return res;
	}

	/**
	 * Opens the container with the password (keyfiles already applied).
	 * @throws WrongPasswordException when no layout of the format opens it; nothing stays open.
	 */
	public static EdsContainer open(Path containerFile, byte[] password, String formatName, boolean readOnly) throws IOException, ApplicationException
	{
		// An unknown format fails here, before the file is opened.
		List<IVolumeLayout> layouts = getLayouts(formatName);
		RandomAccessIO io = containerFile.getFile().getRandomAccessIO(readOnly ? File.AccessMode.Read : File.AccessMode.ReadWrite);
		try
		{
			// With no password no layout is tried, and the call ends with WrongPasswordException.
			if(password != null && password.length > 0)
				for(IVolumeLayout vl : layouts)
				{
					vl.setPassword(password);
					// On success the container takes over io and the layout.
					if(vl.readHeader(io))
						return new EdsContainer(io, vl, readOnly);
					// A layout whose header did not open is closed before the next one is tried.
					vl.close();
				}
		}
		catch(IOException | RuntimeException e)
		{
			io.close();
			throw e;
		}
		io.close();
		throw new WrongPasswordException();
	}

	/**
	 * Makes a new container file of the given size (overwriting the file) in the VeraCrypt
	 * format, fills it with random and encrypted data, formats FAT inside and returns it open.
	 */
	public static EdsContainer create(Path containerFile, long size, byte[] password, Iterable<? extends Path> keyfiles) throws IOException
	{
		byte[] pass = KeyfilePool.applyKeyfiles(password, keyfiles);
		VeraCryptVolumeLayout vl = new VeraCryptVolumeLayout();
		RandomAccessIO io = null;
		try
		{
			vl.setPassword(pass);
			// Set up before the file is opened, so a failure here leaves the file as it was.
			vl.initNew(size);
			io = containerFile.getFile().getRandomAccessIO(File.AccessMode.ReadWrite);
			io.setLength(size);
			long dataEnd = vl.getEncryptedDataOffset() + vl.getVolumeSize();
			// Bytes outside the data area get random content.
			fillRandom(io, 0, vl.getEncryptedDataOffset());
			fillRandom(io, dataEnd, size - dataEnd);
			EdsContainer res = new EdsContainer(io, vl, false);
			RandomAccessIO data = res.getEncryptedFile(false);
			// Zeros written through the encryption fill the data area with ciphertext. Example: a
			// 100000-byte volume takes one write of 65536 bytes and one of 34464.
			byte[] zeros = new byte[65536];
			for(long pos = 0; pos < vl.getVolumeSize(); pos += zeros.length)
				data.write(zeros, 0, (int) Math.min(zeros.length, vl.getVolumeSize() - pos));
			// The header is written only after the data area is filled.
			vl.write(io);
			// FAT is formatted on the decrypted view, and flush then writes it out.
			res._fs = FatFS.format(data);
			res.flush();
			return res;
		}
		catch(IOException | RuntimeException e)
		{
			// On failure the file is closed, but its length is already set and part of it may be
			// written.
			vl.close();
			if(io != null)
				io.close();
			throw e;
		}
		finally
		{
			// The keyfile-mixed password is overwritten both on success and on failure.
			Arrays.fill(pass, (byte) 0);
		}
	}

	public IVolumeLayout getVolumeLayout()
	{
		return _layout;
	}

	public boolean isReadOnly()
	{
		return _readOnly;
	}

	/**
	 * A view of the decrypted data area. Closing it leaves the container open.
	 */
	public RandomAccessIO getEncryptedFile(boolean readOnly)
	{
		// Read-only when either this call or the container asks for it.
		return new EncryptedFileIO(_io, _layout, readOnly || _readOnly);
	}

	/**
	 * The FAT file system inside, opened on first use.
	 */
	public synchronized FileSystem getFileSystem() throws IOException
	{
		if(_fs == null)
			_fs = new FatFS(getEncryptedFile(_readOnly), _readOnly);
		return _fs;
	}

	/**
	 * The file system type named by the boot sector of the data area: "ntfs", "exfat", "fat" or
	 * null when unknown.
	 */
	public String getFileSystemType() throws IOException
	{
		byte[] bs = new byte[512];
		RandomAccessIO io = getEncryptedFile(true);
		Util.readFully(io, bs, 0, bs.length);
		// The OEM name at offset 3 is 8 bytes, padded with spaces.
		String oem = new String(bs, 3, 8, StandardCharsets.US_ASCII);
		if(oem.equals("NTFS    "))
			return "ntfs";
		if(oem.equals("EXFAT   "))
			return "exfat";
		// The FAT type string sits at 0x36 in FAT12/16 boot sectors and at 0x52 in FAT32 ones.
		if(new String(bs, 0x36, 3, StandardCharsets.US_ASCII).equals("FAT") || new String(bs, 0x52, 3, StandardCharsets.US_ASCII).equals("FAT"))
			return "fat";
		return null;
	}

	public synchronized void flush() throws IOException
	{
		// The file system is flushed first, so its buffered writes reach the file before the file
		// is flushed.
		if(_fs != null)
			_fs.flush();
		if(!_readOnly)
			_io.flush();
	}

	public synchronized void closeFileSystem(boolean force) throws IOException
	{
		if(_fs != null)
			try
			{
				_fs.close(force);
			}
			finally
			{
				// Cleared even if close throws, so a failed file system is not closed again.
				_fs = null;
			}
	}

	/**
	 * Closes the file system and the container file and overwrites the keys. Without force, a
	 * failure to close the file system leaves the container open.
	 */
	public synchronized void close(boolean force) throws IOException
	{
		try
		{
			closeFileSystem(force);
		}
		catch(IOException e)
		{
			// With force the error is dropped, and the file is closed anyway.
			if(!force)
				throw e;
		}
		// Reached only when the file system closed or force was set.
		_layout.close();
		_io.close();
	}

	private EdsContainer(RandomAccessIO io, IVolumeLayout layout, boolean readOnly)
	{
		_io = io;
		_layout = layout;
		_readOnly = readOnly;
	}

	private static void fillRandom(RandomAccessIO io, long pos, long len) throws IOException
	{
		// A length of 0 writes nothing; the last chunk is cut to what is left.
		SecureRandom rnd = new SecureRandom();
		byte[] buf = new byte[65536];
		io.seek(pos);
		for(long done = 0; done < len; done += buf.length)
		{
			rnd.nextBytes(buf);
			io.write(buf, 0, (int) Math.min(buf.length, len - done));
		}
	}

	private final RandomAccessIO _io;
	private final IVolumeLayout _layout;
	private final boolean _readOnly;
	private FatFS _fs;
}
