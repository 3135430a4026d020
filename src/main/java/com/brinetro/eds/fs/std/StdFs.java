package com.brinetro.eds.fs.std;

import com.brinetro.eds.fs.Directory;
import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.FileSystem;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.RandomAccessIO;
import com.brinetro.eds.fs.errors.NoFreeSpaceLeftException;
import com.brinetro.eds.fs.util.ContentsList;
import com.brinetro.eds.fs.util.PathUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Date;

/**
 * The device's own file system through java.io. Path strings are absolute.
 */
public class StdFs implements FileSystem
{
	/**
	 * One shared instance; close() has nothing to release.
	 */
	public static StdFs getStdFs()
	{
		return _instance;
	}

	/**
	 * Each part is joined under "/". ".." drops a component and never rises above the root:
	 * ("sdcard", "a/../b") gives "/sdcard/b".
	 */
	public static Path makePath(String... parts) throws IOException
	{
		PathUtil pu = new PathUtil("/");
		for(String p : parts)
			pu = pu.combine(p);
		return _instance.getPath(pu.toString());
	}

	@Override
	public Path getRootPath()
	{
		return getPath("/");
	}

	@Override
	public StdFsPath getPath(String pathString)
	{
		return new StdFsPath(this, new PathUtil(pathString).toString());
	}

	@Override
	public Directory getDirectory(Path path) throws IOException
	{
		final StdFsPath p = (StdFsPath) path;
		// A missing path still gives a directory, so that create() can make it; only an existing
		// non-directory is refused.
		if(p.exists() && !p.isDirectory())
			throw new FileNotFoundException(p.getPathString() + " is not a directory");
		return new Directory()
		{
			@Override
			public Path getPath()
			{
				return p;
			}

			@Override
			public Date getLastModified()
			{
				return new Date(p.getJavaFile().lastModified());
			}

			@Override
			public void delete() throws IOException
			{
				if(!p.getJavaFile().delete())
					throw new IOException("Failed deleting " + p.getPathString());
			}

			@Override
			public void renameTo(Path dst) throws IOException
			{
				rename(p, dst);
			}

			@Override
			public void create() throws IOException
			{
				// mkdir() returns false when the folder already exists, which counts as success
				// here. Only the last level is made, so the parent must exist.
				if(!p.getJavaFile().mkdir() && !p.getJavaFile().isDirectory())
					throw new IOException("Failed creating " + p.getPathString());
			}

			@Override
			public Contents list() throws IOException
			{
				String[] names = p.getJavaFile().list();
				// list() gives null when the path is not a readable folder.
				if(names == null)
					throw new FileNotFoundException(p.getPathString());
				ContentsList res = new ContentsList();
				for(String n : names)
					res.add(p.combine(n));
				return res;
			}

			@Override
			public long getTotalSpace()
			{
				return p.getJavaFile().getTotalSpace();
			}

			@Override
			public long getFreeSpace()
			{
				// Usable space is what this process may write, which can be less than the free
				// space.
				return p.getJavaFile().getUsableSpace();
			}
		};
	}

	@Override
	public File getFile(Path path) throws IOException
	{
		final StdFsPath p = (StdFsPath) path;
		if(p.isDirectory())
			throw new FileNotFoundException(p.getPathString() + " is a directory");
		return new File()
		{
			@Override
			public Path getPath()
			{
				return p;
			}

			@Override
			public Date getLastModified()
			{
				return new Date(p.getJavaFile().lastModified());
			}

			@Override
			public long getSize()
			{
				return p.getJavaFile().length();
			}

			@Override
			public void delete() throws IOException
			{
				if(!p.getJavaFile().delete())
					throw new IOException("Failed deleting " + p.getPathString());
			}

			@Override
			public void renameTo(Path dst) throws IOException
			{
				rename(p, dst);
			}

			@Override
			public InputStream getInputStream() throws IOException
			{
				return new FileInputStream(p.getJavaFile());
			}

			@Override
			public OutputStream getOutputStream() throws IOException
			{
				// FileOutputStream truncates an existing file.
				return new FileOutputStream(p.getJavaFile())
				{
					@Override
					public void write(byte[] b, int off, int len) throws IOException
					{
						// Checks that the folder has room for this chunk before writing it.
						checkSpace(p, len);
						super.write(b, off, len);
					}
				};
			}

			@Override
			public RandomAccessIO getRandomAccessIO(AccessMode accessMode) throws IOException
			{
				// "rw" creates the file when it is missing.
				return new StdFsRandomAccessIO(p.getJavaFile(), accessMode == AccessMode.Read ? "r" : "rw");
			}
		};
	}

	@Override
	public void close(boolean force)
	{
	}

	private static void rename(StdFsPath src, Path dst) throws IOException
	{
		// The destination string is used as a device path, so a path of a wrapper over this file
		// system also works, since it has the same string.
		if(!src.getJavaFile().renameTo(new java.io.File(dst.getPathString())))
			throw new IOException("Failed renaming " + src.getPathString() + " to " + dst.getPathString());
	}

	private static void checkSpace(StdFsPath p, long len) throws IOException
	{
		java.io.File dir = p.getJavaFile().getParentFile();
		// The root has no parent, and a zero-length write needs no space.
		if(dir != null && len > 0 && dir.getUsableSpace() < len)
			throw new NoFreeSpaceLeftException();
	}

	private static class StdFsRandomAccessIO extends RandomAccessFile implements RandomAccessIO
	{
		StdFsRandomAccessIO(java.io.File f, String mode) throws FileNotFoundException
		{
			super(f, mode);
		}

		@Override
		public void flush() throws IOException
		{
			// sync() waits until the data reaches the storage device, so flush() can be slow.
			getFD().sync();
		}
	}

	private static final StdFs _instance = new StdFs();
}
