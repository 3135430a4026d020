package com.brinetro.eds.fs.smb;

import com.brinetro.eds.fs.Directory;
import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.FileSystem;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.RandomAccessIO;
import com.brinetro.eds.fs.util.PathUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;

/**
 * A folder of an SMB share reached through jcifs-ng. Path strings are relative to that folder,
 * so "/" is the folder the file system was opened on. Closing the file system closes the jcifs
 * context (and its connections) of the root.
 */
public class SmbFS implements FileSystem
{
	/**
	 * @param root the share folder; its URL ends with '/'.
	 */
	public SmbFS(SmbFile root)
	{
		_root = root;
	}

	@Override
	public Path getRootPath()
	{
		return getPath("/");
	}

	@Override
	public SmbPath getPath(String pathString)
	{
		return new SmbPath(new PathUtil(pathString).toString());
	}

	@Override
	public Directory getDirectory(Path path) throws IOException
	{
		final SmbPath p = (SmbPath) path;
		final SmbFile f = p.getSmbFile(true);
		if(f.exists() && !f.isDirectory())
			throw new FileNotFoundException(p.getPathString() + " is not a directory");
		return new Directory()
		{
			@Override
			public Path getPath()
			{
				return p;
			}

			@Override
			public Date getLastModified() throws IOException
			{
				return new Date(f.lastModified());
			}

			@Override
			public void delete() throws IOException
			{
				f.delete();
			}

			@Override
			public void renameTo(Path dst) throws IOException
			{
				f.renameTo(((SmbPath) dst).getSmbFile(true));
			}

			@Override
			public void create() throws IOException
			{
				f.mkdir();
			}

			@Override
			public Contents list() throws IOException
			{
				final ArrayList<Path> res = new ArrayList<Path>();
				for(String n : f.list())
					res.add(p.combine(n));
				return new Contents()
				{
					@Override
					public Iterator<Path> iterator()
					{
						return res.iterator();
					}

					@Override
					public void close()
					{
					}
				};
			}

			@Override
			public long getTotalSpace() throws IOException
			{
				// Only the share itself reports its capacity; a folder in it reports 0.
				URL u = _root.getURL();
				try(SmbFile share = new SmbFile(u.getProtocol() + "://" + u.getAuthority() + "/" + _root.getShare() + "/", _root.getContext()))
				{
					return share.length();
				}
			}

			@Override
			public long getFreeSpace() throws IOException
			{
				return f.getDiskFreeSpace();
			}
		};
	}

	@Override
	public File getFile(Path path) throws IOException
	{
		final SmbPath p = (SmbPath) path;
		final SmbFile f = p.getSmbFile(false);
		if(f.isDirectory())
			throw new FileNotFoundException(p.getPathString() + " is a directory");
		return new File()
		{
			@Override
			public Path getPath()
			{
				return p;
			}

			@Override
			public Date getLastModified() throws IOException
			{
				return new Date(f.lastModified());
			}

			@Override
			public long getSize() throws IOException
			{
				return f.length();
			}

			@Override
			public void delete() throws IOException
			{
				f.delete();
			}

			@Override
			public void renameTo(Path dst) throws IOException
			{
				f.renameTo(((SmbPath) dst).getSmbFile(false));
			}

			@Override
			public InputStream getInputStream() throws IOException
			{
				return f.openInputStream();
			}

			@Override
			public OutputStream getOutputStream() throws IOException
			{
				return f.openOutputStream(false);
			}

			@Override
			public RandomAccessIO getRandomAccessIO(AccessMode accessMode) throws IOException
			{
				return new SmbRandomAccessIO(f, accessMode == AccessMode.Read ? "r" : "rw");
			}
		};
	}

	@Override
	public void close(boolean force) throws IOException
	{
		_root.close();
		_root.getContext().close();
	}

	public class SmbPath extends Path
	{
		SmbPath(String pathString)
		{
			super(SmbFS.this);
			_pathString = pathString;
		}

		@Override
		public boolean exists() throws IOException
		{
			return getSmbFile(false).exists();
		}

		@Override
		public boolean isFile() throws IOException
		{
			return getSmbFile(false).isFile();
		}

		@Override
		public boolean isDirectory() throws IOException
		{
			return getSmbFile(false).isDirectory();
		}

		@Override
		public String getPathString()
		{
			return _pathString;
		}

		/**
		 * A folder's URL must end with '/' for jcifs to list it.
		 */
		SmbFile getSmbFile(boolean directory) throws IOException
		{
			String rel = _pathString.substring(1);
			if(directory && rel.length() > 0)
				rel += "/";
			return rel.length() == 0 ? _root : new SmbFile(_root, rel);
		}

		private final String _pathString;
	}

	private static class SmbRandomAccessIO extends SmbRandomAccessFile implements RandomAccessIO
	{
		SmbRandomAccessIO(SmbFile f, String mode) throws IOException
		{
			super(f, mode);
		}

		/**
		 * Writes go to the server as they are made.
		 */
		@Override
		public void flush()
		{
		}
	}

	private final SmbFile _root;
}
