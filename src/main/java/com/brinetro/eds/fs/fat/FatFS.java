package com.brinetro.eds.fs.fat;

import com.brinetro.eds.fs.Directory;
import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.FileSystem;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.RandomAccessIO;
import com.brinetro.eds.fs.errors.NoFreeSpaceLeftException;
import com.brinetro.eds.fs.util.ContentsList;
import com.brinetro.eds.fs.util.PathUtil;
import com.brinetro.eds.fs.util.RandomAccessIOBase;
import com.brinetro.eds.fs.util.RandomAccessInputStream;
import com.brinetro.eds.fs.util.RandomAccessOutputStream;
import com.brinetro.eds.fs.util.Util;

import de.waldheinz.fs.BlockDevice;
import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.FsFile;
import de.waldheinz.fs.fat.FatFileSystem;
import de.waldheinz.fs.fat.FatLfnDirectory;
import de.waldheinz.fs.fat.FatLfnDirectoryEntry;
import de.waldheinz.fs.fat.SuperFloppyFormatter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * A FAT file system (fat32-lib) kept in a RandomAccessIO, as a com.brinetro.eds.fs FileSystem.
 * fat32-lib is not thread-safe, so every operation holds this object's lock.
 */
public class FatFS implements FileSystem
{
	/**
	 * Formats the whole io with a FAT file system of the type that fits its size.
	 */
	public static FatFS format(RandomAccessIO io) throws IOException
	{
		// The device is writable, since formatting writes the boot sector and FATs.
		Device dev = new Device(io, false);
		return new FatFS(dev, SuperFloppyFormatter.get(dev).format());
	}

	public FatFS(RandomAccessIO io, boolean readOnly) throws IOException
	{
		this(new Device(io, readOnly), null);
	}

	@Override
	public Path getRootPath()
	{
		return getPath("/");
	}

	@Override
	public Path getPath(String pathString)
	{
		// No lookup happens here, so paths that do not exist yet are accepted.
		return new FatPath(new PathUtil(pathString).toString());
	}

	@Override
	public Directory getDirectory(Path path) throws IOException
	{
		// A missing path passes this check, so create() can make the directory.
		if(path.isFile())
			throw new FileNotFoundException(path.getPathString() + " is not a directory");
		return new FatDirectory((FatPath) path);
	}

	@Override
	public File getFile(Path path) throws IOException
	{
		// A missing path passes this check, so getRandomAccessIO can create the file.
		if(path.isDirectory())
			throw new FileNotFoundException(path.getPathString() + " is a directory");
		return new FatFile((FatPath) path);
	}

	public synchronized void flush() throws IOException
	{
		// A read-only FAT has nothing to write, and the Device skips its own flush when read-only.
		if(!_fat.isReadOnly())
			_fat.flush();
		_dev.flush();
	}

	@Override
	public synchronized void close(boolean force) throws IOException
	{
		try
		{
			if(!_fat.isClosed())
				_fat.close();
		}
		finally
		{
			// The container io is closed even when fat32-lib fails to close.
			_dev.close();
		}
	}

	private FatFS(Device dev, FatFileSystem fat) throws IOException
	{
		_dev = dev;
		// A null fat means an existing FAT is read, while format passes in the one it has just
		// made.
		_fat = fat != null ? fat : FatFileSystem.read(dev, dev.isReadOnly());
	}

	/**
	 * The entry at the path, null when it does not exist (or for the root).
	 */
	private FsDirectoryEntry findEntry(PathUtil pu) throws IOException
	{
		// This is not synchronized, so callers must hold the FatFS lock. It does one directory
		// lookup per path level.
		if(pu.isEmpty())
			return null;
		FsDirectory dir = findDirectory(pu.getParentPath());
		return dir == null ? null : dir.getEntry(pu.getFileName());
	}

	private FsDirectory findDirectory(PathUtil pu) throws IOException
	{
		if(pu.isEmpty())
			return _fat.getRoot();
		FsDirectoryEntry e = findEntry(pu);
		return e != null && e.isDirectory() ? e.getDirectory() : null;
	}

	private FsDirectoryEntry getEntry(FatPath p) throws IOException
	{
		FsDirectoryEntry e = findEntry(p.getPathUtil());
		if(e == null)
			throw new FileNotFoundException(p.getPathString());
		return e;
	}

	private FsDirectory getParentDirectory(FatPath p) throws IOException
	{
		FsDirectory dir = findDirectory(p.getPathUtil().getParentPath());
		if(dir == null)
			throw new FileNotFoundException("No directory for " + p.getPathString());
		return dir;
	}

	private void checkWritable() throws IOException
	{
		if(_dev.isReadOnly())
			throw new IOException("The file system is read-only");
	}

	private synchronized void rename(FatPath src, Path dst) throws IOException
	{
		checkWritable();
		if(dst.exists())
			throw new IOException(dst.getPathString() + " already exists");
		FsDirectoryEntry e = getEntry(src);
		// dst must be a path of this FatFS, or the cast fails.
		FsDirectory dstDir = getParentDirectory((FatPath) dst);
		if(dstDir == getParentDirectory(src))
			e.setName(dst.getFileName());
		else
			((FatLfnDirectoryEntry) e).moveTo((FatLfnDirectory) dstDir, dst.getFileName());
		// Every change is flushed at once.
		flush();
	}

	private synchronized void delete(FatPath p) throws IOException
	{
		checkWritable();
		// A missing path throws FileNotFoundException before anything is removed.
		getEntry(p);
		getParentDirectory(p).remove(p.getFileName());
		flush();
	}

	private synchronized Date getLastModified(FatPath p) throws IOException
	{
		// The root has no entry, so it reports time 0.
		return p.isEmpty() ? new Date(0) : new Date(getEntry(p).getLastModified());
	}

	/**
	 * fat32-lib 0.6.5 answers -1 for the total and free space; its boot sector and FAT know them
	 * but are package-private, so they are reached by reflection.
	 */
	private synchronized long getClusterSpace(boolean free) throws IOException
	{
		try
		{
			Object bs = invoke(_fat, "getBootSector");
			Object clusters = free ? invoke(invoke(_fat, "getFat"), "getFreeClusterCount") : invoke(bs, "getDataClusterCount");
			// For example, 1000 free clusters of 4096 bytes give 4096000.
			return ((Number) clusters).longValue() * ((Number) invoke(bs, "getBytesPerCluster")).longValue();
		}
		catch(ReflectiveOperationException e)
		{
			throw new IOException(e);
		}
	}

	private static Object invoke(Object o, String name) throws ReflectiveOperationException
	{
		// getDeclaredMethod sees only a class's own methods, so the superclasses are searched too.
		for(Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			try
			{
				Method m = c.getDeclaredMethod(name);
				m.setAccessible(true);
				return m.invoke(o);
			}
			catch(NoSuchMethodException ignored)
			{
			}
		throw new NoSuchMethodException(name);
	}

	/**
	 * fat32-lib reports a full FAT as a plain IOException.
	 */
	private static IOException mapError(IOException e)
	{
		// The match is on message text, and every other error passes through unchanged.
		return e.getMessage() != null && e.getMessage().startsWith("FAT Full") ? new NoFreeSpaceLeftException() : e;
	}

	private class FatPath extends Path
	{
		FatPath(String pathString)
		{
			super(FatFS.this);
			_pathString = pathString;
		}

		@Override
		public boolean exists() throws IOException
		{
			synchronized(FatFS.this)
			{
				// The root always exists.
				return isEmpty() || findEntry(getPathUtil()) != null;
			}
		}

		@Override
		public boolean isFile() throws IOException
		{
			synchronized(FatFS.this)
			{
				FsDirectoryEntry e = findEntry(getPathUtil());
				return e != null && e.isFile();
			}
		}

		@Override
		public boolean isDirectory() throws IOException
		{
			synchronized(FatFS.this)
			{
				// This is true for the root as well.
				return findDirectory(getPathUtil()) != null;
			}
		}

		@Override
		public String getPathString()
		{
			return _pathString;
		}

		private final String _pathString;
	}

	private abstract class FatObject
	{
		FatObject(FatPath path)
		{
			_path = path;
		}

		public Path getPath()
		{
			return _path;
		}

		public Date getLastModified() throws IOException
		{
			return FatFS.this.getLastModified(_path);
		}

		public void renameTo(Path dst) throws IOException
		{
			rename(_path, dst);
		}

		protected final FatPath _path;
	}

	private class FatDirectory extends FatObject implements Directory
	{
		FatDirectory(FatPath path)
		{
			super(path);
		}

		@Override
		public void delete() throws IOException
		{
			synchronized(FatFS.this)
			{
				// Monitors are reentrant, so list and delete can take the lock again inside.
				if(list().iterator().hasNext())
					throw new IOException(_path.getPathString() + " is not empty");
				FatFS.this.delete(_path);
			}
		}

		@Override
		public void create() throws IOException
		{
			synchronized(FatFS.this)
			{
				checkWritable();
				if(_path.exists())
					throw new IOException(_path.getPathString() + " already exists");
				try
				{
					getParentDirectory(_path).addDirectory(_path.getFileName());
				}
				catch(IOException e)
				{
					throw mapError(e);
				}
				flush();
			}
		}

		@Override
		public Contents list() throws IOException
		{
			ContentsList res = new ContentsList();
			synchronized(FatFS.this)
			{
				FsDirectory dir = findDirectory(_path.getPathUtil());
				if(dir == null)
					throw new FileNotFoundException(_path.getPathString());
				// fat32-lib lists "." and "..", which are left out. Each name becomes a full path
				// under this directory.
				for(FsDirectoryEntry e : dir)
					if(!e.getName().equals(".") && !e.getName().equals(".."))
						res.add(_path.combine(e.getName()));
			}
			return res;
		}

		@Override
		public long getTotalSpace() throws IOException
		{
			return getClusterSpace(false);
		}

		@Override
		public long getFreeSpace() throws IOException
		{
			return getClusterSpace(true);
		}
	}

	private class FatFile extends FatObject implements File
	{
		FatFile(FatPath path)
		{
			super(path);
		}

		@Override
		public long getSize() throws IOException
		{
			synchronized(FatFS.this)
			{
				return getEntry(_path).getFile().getLength();
			}
		}

		@Override
		public void delete() throws IOException
		{
			FatFS.this.delete(_path);
		}

		@Override
		public InputStream getInputStream() throws IOException
		{
			return new RandomAccessInputStream(getRandomAccessIO(AccessMode.Read));
		}

		@Override
		public OutputStream getOutputStream() throws IOException
		{
			RandomAccessIO io = getRandomAccessIO(AccessMode.Write);
			// Truncation happens here only, because getRandomAccessIO never truncates.
			io.setLength(0);
			return new RandomAccessOutputStream(io);
		}

		/**
		 * Write and ReadWrite create a missing file; neither truncates.
		 */
		@Override
		public RandomAccessIO getRandomAccessIO(AccessMode accessMode) throws IOException
		{
			synchronized(FatFS.this)
			{
				// Writing needs a writable device, and this is checked before a missing file is
				// created.
				if(accessMode != AccessMode.Read)
					checkWritable();
				FsDirectoryEntry e = findEntry(_path.getPathUtil());
				if(e == null && accessMode != AccessMode.Read)
					try
					{
						e = getParentDirectory(_path).addFile(_path.getFileName());
						// The new entry reaches the container before it is used.
						flush();
					}
					catch(IOException ex)
					{
						throw mapError(ex);
					}
				if(e == null)
					throw new FileNotFoundException(_path.getPathString());
				return new FatFileIO(e, accessMode != AccessMode.Read);
			}
		}
	}

	private class FatFileIO extends RandomAccessIOBase
	{
		FatFileIO(FsDirectoryEntry entry, boolean writable) throws IOException
		{
			_entry = entry;
			_file = entry.getFile();
			_writable = writable;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException
		{
			synchronized(FatFS.this)
			{
				// The length is read under the lock so the clamp matches the file at that moment.
				long size = _file.getLength();
				if(len == 0)
					return 0;
				if(_pos >= size)
					return -1;
				int n = (int) Math.min(len, size - _pos);
				_file.read(_pos, ByteBuffer.wrap(b, off, n));
				_pos += n;
				return n;
			}
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException
		{
			checkOpenForWriting();
			synchronized(FatFS.this)
			{
				try
				{
					// Writing past the end grows the file.
					_file.write(_pos, ByteBuffer.wrap(b, off, len));
				}
				catch(IOException e)
				{
					throw mapError(e);
				}
				_pos += len;
				_modified = true;
			}
		}

		@Override
		public void seek(long position)
		{
			// This only moves the pointer, and the pointer may go past the end.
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
			synchronized(FatFS.this)
			{
				return _file.getLength();
			}
		}

		@Override
		public void setLength(long newLength) throws IOException
		{
			checkOpenForWriting();
			synchronized(FatFS.this)
			{
				try
				{
					_file.setLength(newLength);
				}
				catch(IOException e)
				{
					throw mapError(e);
				}
				_modified = true;
			}
		}

		@Override
		public void flush() throws IOException
		{
			synchronized(FatFS.this)
			{
				if(_modified)
				{
					// The time is set once per flush after changes, not on every write.
					_entry.setLastModified(System.currentTimeMillis());
					FatFS.this.flush();
					_modified = false;
				}
			}
		}

		@Override
		public void close() throws IOException
		{
			// Closing leaves the FatFS and its device open.
			flush();
		}

		private void checkOpenForWriting() throws IOException
		{
			if(!_writable)
				throw new IOException("The file is open for reading only");
		}

		private final FsDirectoryEntry _entry;
		private final FsFile _file;
		private final boolean _writable;
		private long _pos;
		private boolean _modified;
	}

	/**
	 * The RandomAccessIO as a fat32-lib block device of 512-byte sectors.
	 */
	private static class Device implements BlockDevice
	{
		Device(RandomAccessIO io, boolean readOnly)
		{
			_io = io;
			_readOnly = readOnly;
		}

		@Override
		public synchronized long getSize() throws IOException
		{
			return _io.length();
		}

		@Override
		public synchronized void read(long devOffset, ByteBuffer dest) throws IOException
		{
			// Data goes through a byte array because RandomAccessIO works on arrays, not buffers.
			byte[] buf = new byte[dest.remaining()];
			// Seek and read stay under the device lock, so no other device call can come between
			// them.
			_io.seek(devOffset);
			Util.readFully(_io, buf, 0, buf.length);
			dest.put(buf);
		}

		@Override
		public synchronized void write(long devOffset, ByteBuffer src) throws IOException
		{
			if(_readOnly)
				throw new IOException("The device is read-only");
			byte[] buf = new byte[src.remaining()];
			src.get(buf);
			_io.seek(devOffset);
			_io.write(buf, 0, buf.length);
		}

		@Override
		public synchronized void flush() throws IOException
		{
			if(!_readOnly)
				_io.flush();
		}

		@Override
		public int getSectorSize()
		{
			return 512;
		}

		@Override
		public synchronized void close() throws IOException
		{
			// The io is closed only once, and later calls do nothing.
			if(!_closed)
				_io.close();
			_closed = true;
		}

		@Override
		public boolean isClosed()
		{
			return _closed;
		}

		@Override
		public boolean isReadOnly()
		{
			return _readOnly;
		}

		private final RandomAccessIO _io;
		private final boolean _readOnly;
		private boolean _closed;
	}

	private final Device _dev;
	private final FatFileSystem _fat;
}
