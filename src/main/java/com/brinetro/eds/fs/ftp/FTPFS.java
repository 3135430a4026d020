package com.brinetro.eds.fs.ftp;

import com.brinetro.eds.fs.Directory;
import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.FileSystem;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.RandomAccessIO;
import com.brinetro.eds.fs.util.PathUtil;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * A read-only file system over a logged-in FTP client. Path strings are absolute on the server.
 */
public class FTPFS implements FileSystem
{
	public FTPFS(FTPClient client)
	{
		_client = client;
	}

	@Override
	public Path getRootPath()
	{
		return getPath("/");
	}

	@Override
	public Path getPath(String pathString)
	{
		return new FTPPath(new PathUtil(pathString).toString());
	}

	@Override
	public Directory getDirectory(Path path)
	{
		return new FTPDirectory(path);
	}

	@Override
	public File getFile(Path path)
	{
		return new FTPFile(path);
	}

	/**
	 * Disconnects; a forced close does not say goodbye to the server.
	 */
	@Override
	public void close(boolean force) throws IOException
	{
		try
		{
			_client.disconnect(!force);
		}
		catch(Exception e)
		{
			throw toIOException(e);
		}
	}

	private class FTPPath extends Path
	{
		FTPPath(String pathString)
		{
			super(FTPFS.this);
			_pathString = pathString;
		}

		@Override
		public boolean exists() throws IOException
		{
			// isFile goes first. Each check costs a server round trip, and any reply other than
			// 550 is thrown rather than read as absent.
			return isFile() || isDirectory();
		}

		@Override
		public boolean isFile() throws IOException
		{
			try
			{
				// A successful size call means a file is there; a 550 reply gives false.
				_client.fileSize(_pathString);
				return true;
			}
			catch(Exception e)
			{
				return isUnavailable(e);
			}
		}

		@Override
		public boolean isDirectory() throws IOException
		{
			// The root counts as a directory without asking the server.
			if(isRootDirectory())
				return true;
			try
			{
				// Enters the path and then goes back to the directory that was current, so the
				// client's working directory is kept; a 550 reply gives false.
				String cur = _client.currentDirectory();
				_client.changeDirectory(_pathString);
				_client.changeDirectory(cur);
				return true;
			}
			catch(Exception e)
			{
				return isUnavailable(e);
			}
		}

		@Override
		public String getPathString()
		{
			return _pathString;
		}

		private final String _pathString;
	}

	/**
	 * What files and directories share: a path, and no changes.
	 */
	private abstract static class ReadOnlyEntry
	{
		ReadOnlyEntry(Path path)
		{
			_path = path;
		}

		public Path getPath()
		{
			return _path;
		}

		public Date getLastModified() throws IOException
		{
			throw readOnly();
		}

		public void delete() throws IOException
		{
			throw readOnly();
		}

		public void renameTo(Path dst) throws IOException
		{
			throw readOnly();
		}

		protected final Path _path;
	}

	private class FTPFile extends ReadOnlyEntry implements File
	{
		FTPFile(Path path)
		{
			super(path);
		}

		@Override
		public long getSize() throws IOException
		{
			try
			{
				return _client.fileSize(_path.getPathString());
			}
			catch(Exception e)
			{
				throw toIOException(e);
			}
		}

		/**
		 * Downloads the file to a temporary file that is deleted when the stream is closed.
		 */
		@Override
		public InputStream getInputStream() throws IOException
		{
			// The whole file is downloaded before the stream is returned, so it needs local disk
			// space for its full size. The temporary file is deleted here on failure, or when the
			// stream is closed.
			final java.io.File tmp = java.io.File.createTempFile("ftp", null);
			try
			{
				_client.download(_path.getPathString(), tmp);
				return new FileInputStream(tmp)
				{
					@Override
					public void close() throws IOException
					{
						// Close before deleting, because some platforms can't delete a file that
						// is still open.
						super.close();
						tmp.delete();
					}
				};
			}
			catch(Exception e)
			{
				tmp.delete();
				throw toIOException(e);
			}
		}

		@Override
		public OutputStream getOutputStream() throws IOException
		{
			throw readOnly();
		}

		@Override
		public RandomAccessIO getRandomAccessIO(AccessMode accessMode) throws IOException
		{
			throw readOnly();
		}
	}

	private static class FTPDirectory extends ReadOnlyEntry implements Directory
	{
		FTPDirectory(Path path)
		{
			super(path);
		}

		@Override
		public void create() throws IOException
		{
			throw readOnly();
		}

		@Override
		public Contents list() throws IOException
		{
			throw readOnly();
		}

		@Override
		public long getTotalSpace() throws IOException
		{
			throw readOnly();
		}

		@Override
		public long getFreeSpace() throws IOException
		{
			throw readOnly();
		}
	}

	private final FTPClient _client;

	/**
	 * False for the server's "file unavailable" reply; other errors are thrown.
	 */
	private static boolean isUnavailable(Exception e) throws IOException
	{
		if(e instanceof FTPException && ((FTPException) e).getCode() == FILE_UNAVAILABLE)
			return false;
		throw toIOException(e);
	}

	/**
	 * ftp4j's own checked exceptions become IOExceptions.
	 */
	private static IOException toIOException(Exception e)
	{
		// IOExceptions pass through unchanged; anything else is wrapped with the original as
		// cause.
		return e instanceof IOException ? (IOException) e : new IOException(e);
	}

	private static IOException readOnly()
	{
		return new IOException("The FTP file system is read-only");
	}

	private static final int FILE_UNAVAILABLE = 550;
}
