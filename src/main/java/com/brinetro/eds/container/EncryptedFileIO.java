package com.brinetro.eds.container;

import com.brinetro.eds.IVolumeLayout;
import com.brinetro.eds.crypto.EncryptionEngineException;
import com.brinetro.eds.crypto.IEncryptionEngine;
import com.brinetro.eds.fs.RandomAccessIO;
import com.brinetro.eds.fs.util.RandomAccessIOBase;
import com.brinetro.eds.fs.util.Util;

import java.io.IOException;

/**
 * The decrypted data area of a volume as a file. Reads and writes go through whole 512-byte
 * data units of the container file; the container file is shared, so each seek and transfer on it
 * holds its lock. Closing this view leaves the container file open.
 */
class EncryptedFileIO extends RandomAccessIOBase
{
	EncryptedFileIO(RandomAccessIO base, IVolumeLayout layout, boolean readOnly)
	{
		_base = base;
		_engine = layout.getEngine();
		// Byte offset of the data area in the container; the unit numbers given to transfer count
		// from there.
		_offset = layout.getEncryptedDataOffset();
		_size = layout.getVolumeSize();
		_readOnly = readOnly;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		if(len == 0)
			return 0;
		if(_pos >= _size)
			return -1;
		len = (int) Math.min(len, _size - _pos);
		for(int done = 0, n; done < len; done += n, _pos += n)
		{
			// For _pos 1000, unit is 1 and inUnit is 488.
			long unit = _pos / UNIT;
			int inUnit = (int) (_pos % UNIT);
			// Aligned runs of whole units are decrypted straight into the caller's array. A
			// partial unit goes through _buf.
			if(inUnit == 0 && len - done >= UNIT)
			{
				n = Math.min((len - done) / UNIT, MAX_UNITS) * UNIT;
				transfer(unit, b, off + done, n, false);
			}
			else
			{
				transfer(unit, _buf, 0, UNIT, false);
				n = Math.min(UNIT - inUnit, len - done);
				System.arraycopy(_buf, inUnit, b, off + done, n);
			}
		}
		// The clamped len is always filled, so a short count only happens at the volume end.
		return len;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		if(_readOnly)
			throw new IOException("The container is open read-only");
		if(_pos + len > _size)
			throw new IOException("Writing past the end of the volume");
		for(int done = 0, n; done < len; done += n, _pos += n)
		{
			long unit = _pos / UNIT;
			int inUnit = (int) (_pos % UNIT);
			// Whole units are written at most 128 at a time (65536 bytes), because that is the
			// size of _buf, which takes the copy.
			if(inUnit == 0 && len - done >= UNIT)
				n = Math.min((len - done) / UNIT, MAX_UNITS) * UNIT;
			else
			{
				// The unit is decrypted first so that the bytes outside the written range keep
				// their content.
				transfer(unit, _buf, 0, UNIT, false);
				n = Math.min(UNIT - inUnit, len - done);
			}
			// Encryption works on _buf, so the caller's array stays unchanged.
			System.arraycopy(b, off + done, _buf, inUnit, n);
			transfer(unit, _buf, 0, Math.max(n, UNIT), true);
		}
	}

	@Override
	public void flush() throws IOException
	{
		if(!_readOnly)
			_base.flush();
	}

	@Override
	public void seek(long position)
	{
		_pos = position;
	}

	@Override
	public long getFilePointer()
	{
		return _pos;
	}

	@Override
	public long length()
	{
		return _size;
	}

	@Override
	public void setLength(long newLength) throws IOException
	{
		if(newLength != _size)
			throw new IOException("The volume size can't be changed");
	}

	@Override
	public void close() throws IOException
	{
		flush();
	}

	/**
	 * Reads and decrypts, or encrypts and writes, whole data units starting at the given one.
	 */
	private void transfer(long unit, byte[] buf, int off, int len, boolean write) throws IOException
	{
		try
		{
			if(write)
				crypt(unit, buf, off, len, true);
			// Encryption and decryption run outside this lock, so the _base and _engine locks are
			// never held together.
			synchronized(_base)
			{
				_base.seek(_offset + unit * UNIT);
				if(write)
					_base.write(buf, off, len);
				else
					Util.readFully(_base, buf, off, len);
			}
			if(!write)
				crypt(unit, buf, off, len, false);
		}
		catch(EncryptionEngineException e)
		{
			throw new IOException(e);
		}
	}

	private void crypt(long unit, byte[] buf, int off, int len, boolean encrypt) throws EncryptionEngineException
	{
		// The engine is shared and keeps the IV as state, so setting it and processing must happen
		// under one lock.
		synchronized(_engine)
		{
			// Tweaks count units from the container start. With the data area at 131072, data unit
			// 0 gets 256.
			_engine.setCurrentIV(_offset / UNIT + unit);
			if(encrypt)
				_engine.encrypt(buf, off, len);
			else
				_engine.decrypt(buf, off, len);
		}
	}

	private static final int UNIT = 512, MAX_UNITS = 128;
	private final RandomAccessIO _base;
	private final IEncryptionEngine _engine;
	private final long _offset, _size;
	private final boolean _readOnly;
	private final byte[] _buf = new byte[UNIT * MAX_UNITS];
	private long _pos;
}
