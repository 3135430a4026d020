package com.brinetro.eds.fs.smb;

import com.brinetro.eds.fs.Directory;
import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.FileSystem;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.RandomAccessIO;
import com.brinetro.eds.fs.util.ContentsList;
import com.brinetro.eds.fs.util.PathUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;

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
		SmbDirectory d = new SmbDirectory((SmbPath) path);
		// A missing path still gives a directory, so that create() can make it; only an existing
		// file is refused.
		if(d._file.exists() && !d._file.isDirectory())
			throw new FileNotFoundException(path.getPathString() + " is not a directory");
		return d;
	}

	@Override
	public File getFile(Path path) throws IOException
	{
		SmbFsFile f = new SmbFsFile((SmbPath) path);
		// A missing path still gives a file, so that writing can create it.
		if(f._file.isDirectory())
			throw new FileNotFoundException(path.getPathString() + " is a directory");
		return f;
	}

	@Override
	public void close(boolean force) throws IOException
	{
		_root.close();
		// Closing the context ends the connections of every path of this file system, so none can
		// be used afterwards.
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
		 * jcifs lists a folder only when its URL ends with '/'.
		 */
		SmbFile getSmbFile(boolean directory) throws IOException
		{
			// Path strings always start with '/', so this gives the name relative to the root:
			// "/a/b" as a folder becomes "a/b/", and "/" becomes "", which is the root itself.
			String rel = _pathString.substring(1);
			if(directory && rel.length() > 0)
				rel += "/";
			// The root URL ends with '/', so rel resolves inside it rather than beside it.
			return rel.length() == 0 ? _root : new SmbFile(_root, rel);
		}

		private final String _pathString;
	}

	/**
	 * What files and folders have in common. A folder's URL ends with '/'.
	 */
	private static abstract class Entry
	{
		Entry(SmbPath path, boolean directory) throws IOException
		{
			_path = path;
			_directory = directory;
			_file = path.getSmbFile(directory);
		}

		public Path getPath()
		{
			return _path;
		}

		public Date getLastModified() throws IOException
		{
			return new Date(_file.lastModified());
		}

		public void delete() throws IOException
		{
			_file.delete();
		}

		public void renameTo(Path dst) throws IOException
		{
			// The destination takes the same form as the source, with a trailing '/' for a folder.
			_file.renameTo(((SmbPath) dst).getSmbFile(_directory));
		}

		final SmbPath _path;
		final boolean _directory;
		final SmbFile _file;
	}

	/**
	 * Not static, since getTotalSpace needs the root of this file system.
	 */
	private class SmbDirectory extends Entry implements Directory
	{
		SmbDirectory(SmbPath path) throws IOException
		{
			super(path, true);
		}

		@Override
		public void create() throws IOException
		{
			_file.mkdir();
		}

		@Override
		public Contents list() throws IOException
		{
			ContentsList res = new ContentsList();
			for(String n : _file.list())
				res.add(_path.combine(n));
			return res;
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
			return _file.getDiskFreeSpace();
		}
	}

	private static class SmbFsFile extends Entry implements File
	{
		SmbFsFile(SmbPath path) throws IOException
		{
			super(path, false);
		}

		@Override
		public long getSize() throws IOException
		{
			return _file.length();
		}

		@Override
		public InputStream getInputStream() throws IOException
		{
			return _file.openInputStream();
		}

		@Override
		public OutputStream getOutputStream() throws IOException
		{
			// With false the stream does not append, so writing replaces what the file held.
			return _file.openOutputStream(false);
		}

		@Override
		public RandomAccessIO getRandomAccessIO(AccessMode accessMode) throws IOException
		{
			// Any mode other than Read opens the file for writing as well.
			return new SmbRandomAccessIO(_file, accessMode == AccessMode.Read ? "r" : "rw");
		}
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
