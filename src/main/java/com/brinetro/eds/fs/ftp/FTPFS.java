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
	public Directory getDirectory(final Path path)
	{
		return new Directory()
		{
			@Override
			public Path getPath()
			{
				return path;
			}

			@Override
			public Date getLastModified() throws IOException
			{
				throw readOnly();
			}

			@Override
			public void delete() throws IOException
			{
				throw readOnly();
			}

			@Override
			public void renameTo(Path dst) throws IOException
			{
				throw readOnly();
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
		};
	}

	@Override
	public File getFile(final Path path)
	{
		return new File()
		{
			@Override
			public Path getPath()
			{
				return path;
			}

			@Override
			public Date getLastModified() throws IOException
			{
				throw readOnly();
			}

			@Override
			public long getSize() throws IOException
			{
				try
				{
					return _client.fileSize(path.getPathString());
				}
				catch(IOException e)
				{
					throw e;
				}
				catch(Exception e)
				{
					throw new IOException(e);
				}
			}

			@Override
			public void delete() throws IOException
			{
				throw readOnly();
			}

			@Override
			public void renameTo(Path dst) throws IOException
			{
				throw readOnly();
			}

			/**
			 * Downloads the file to a temporary file that is deleted when the stream is closed.
			 */
			@Override
			public InputStream getInputStream() throws IOException
			{
				final java.io.File tmp = java.io.File.createTempFile("ftp", null);
				try
				{
					_client.download(path.getPathString(), tmp);
					return new FileInputStream(tmp)
					{
						@Override
						public void close() throws IOException
						{
							super.close();
							tmp.delete();
						}
					};
				}
				catch(Exception e)
				{
					tmp.delete();
					throw e instanceof IOException ? (IOException) e : new IOException(e);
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
		};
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
		catch(IOException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new IOException(e);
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
			return isFile() || isDirectory();
		}

		@Override
		public boolean isFile() throws IOException
		{
			try
			{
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
			if(isRootDirectory())
				return true;
			try
			{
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

	private final FTPClient _client;

	/**
	 * False for the server's "file unavailable" reply; other errors are thrown as IOException.
	 */
	private static boolean isUnavailable(Exception e) throws IOException
	{
		if(e instanceof FTPException && ((FTPException) e).getCode() == FILE_UNAVAILABLE)
			return false;
		throw e instanceof IOException ? (IOException) e : new IOException(e);
	}

	private static IOException readOnly()
	{
		return new IOException("The FTP file system is read-only");
	}

	private static final int FILE_UNAVAILABLE = 550;
}
