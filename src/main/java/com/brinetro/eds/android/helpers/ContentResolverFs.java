package com.brinetro.eds.android.helpers;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.brinetro.eds.fs.Directory;
import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.FileSystem;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.RandomAccessIO;
import com.brinetro.eds.fs.util.ContentsList;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * Read-only items that other apps share by URI, read through the content resolver. An item's
 * path is "/<encoded item URI>/<display name>", so any instance resolves it and its file name
 * is the name the sharing app gives.
 */
public class ContentResolverFs implements FileSystem
{
	/**
	 * The items of an ACTION_SEND or ACTION_SEND_MULTIPLE intent (EXTRA_STREAM).
	 */
	public static Collection<? extends Path> fromSendIntent(Intent intent, ContentResolver resolver)
	{
		// Collects the stream URIs of the intent; a missing extra gives an empty result rather
		// than an error.
		ArrayList<Uri> uris = new ArrayList<Uri>();
		// Only ACTION_SEND_MULTIPLE carries a list in EXTRA_STREAM; any other action is read as
		// one URI.
		if(Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()))
		{
			ArrayList<Uri> l = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			if(l != null)
				uris.addAll(l);
		}
		else
		{
			Uri u = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if(u != null)
				uris.add(u);
		}
		ContentResolverFs fs = new ContentResolverFs(resolver);
		ArrayList<Path> res = new ArrayList<Path>();
		for(Uri u : uris)
			res.add(fs.getPath("/" + Uri.encode(u.toString()) + "/" + fs.getDisplayName(u)));
		return res;
	}

	public ContentResolverFs(ContentResolver resolver)
	{
		_resolver = resolver;
	}

	@Override
	public Path getRootPath()
	{
		return getPath("/");
	}

	@Override
	public Path getPath(String pathString)
	{
		return new ContentPath(pathString);
	}

	/**
	 * Only the root is a folder; it lists nothing.
	 */
	@Override
	public Directory getDirectory(final Path path) throws IOException
	{
		if(!path.isRootDirectory())
			throw new FileNotFoundException(path.getPathString() + " is not a directory");
		return new Directory()
		{
			@Override
			public Path getPath()
			{
				return path;
			}

			@Override
			public Date getLastModified()
			{
				// Shared items give no modification time, so this always reports the current time.
				return new Date();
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
			public Contents list()
			{
				// The root lists nothing; items are reached only by the paths fromSendIntent
				// builds.
				return new ContentsList();
			}

			@Override
			public long getTotalSpace()
			{
				return 0;
			}

			@Override
			public long getFreeSpace()
			{
				return 0;
			}
		};
	}

	@Override
	public File getFile(Path path) throws IOException
	{
		// The path must come from this class's getPath; a path of another file system throws
		// ClassCastException.
		final ContentPath p = (ContentPath) path;
		if(!p.isFile())
			throw new FileNotFoundException(path.getPathString());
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
				return new Date();
			}

			/**
			 * The size the provider gives, or else the length of the content.
			 */
			@Override
			public long getSize() throws IOException
			{
				String size = query(p.getUri(), OpenableColumns.SIZE);
				// The provider's size column is read as text; a non-numeric value throws
				// NumberFormatException.
				if(size != null)
					return Long.parseLong(size);
				// Without a size column, the whole content is read once just to count its bytes.
				InputStream in = getInputStream();
				try
				{
					long n = 0;
					byte[] buf = new byte[8192];
					for(int r; (r = in.read(buf)) >= 0; )
						n += r;
					return n;
				}
				finally
				{
					in.close();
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

			@Override
			public InputStream getInputStream() throws IOException
			{
				InputStream in = _resolver.openInputStream(p.getUri());
				// openInputStream may return null; that case becomes FileNotFoundException, so
				// callers never receive null.
				if(in == null)
					throw new FileNotFoundException(p.getUri().toString());
				return in;
			}

			@Override
			public OutputStream getOutputStream() throws IOException
			{
				throw readOnly();
			}

			@Override
			public RandomAccessIO getRandomAccessIO(AccessMode accessMode) throws IOException
			{
				// Content is offered only as a sequential stream through getInputStream.
				throw new IOException("Random access is not supported for shared items");
			}
		};
	}

	/**
	 * No state is kept open; each stream is closed by whoever opened it.
	 */
	@Override
	public void close(boolean force)
	{
	}

	private class ContentPath extends Path
	{
		ContentPath(String pathString)
		{
			super(ContentResolverFs.this);
			_pathString = pathString;
		}

		Uri getUri()
		{
			// Reverses the encoding done in fromSendIntent.
			return Uri.parse(Uri.decode(getBasePathString()));
		}

		@Override
		public boolean exists()
		{
			return isRootDirectory() || isFile();
		}

		@Override
		public boolean isFile()
		{
			String base = getBasePathString();
			// The encoded URI never holds a raw '/'; an empty or missing base means this is not an
			// item path.
			return base != null && !base.isEmpty() && base.indexOf('/') < 0;
		}

		@Override
		public boolean isDirectory()
		{
			return isRootDirectory();
		}

		@Override
		public String getPathString()
		{
			return _pathString;
		}

		/**
		 * The encoded URI: the first of exactly two path components; null otherwise.
		 */
		private String getBasePathString()
		{
			String[] parts = getPathUtil().toString().split("/");
			// "/x/name" splits into ["", "x", "name"], so length 3 means exactly two components.
			// The root, one component or a deeper path gives another length and so null.
			return parts.length == 3 ? parts[1] : null;
		}

		private final String _pathString;
	}

	private String getDisplayName(Uri uri)
	{
		String name = query(uri, OpenableColumns.DISPLAY_NAME);
		if(name == null || name.isEmpty())
			name = uri.getLastPathSegment();
		// Falls back to the URI's last segment, then to "file". Replacing '/' with '_' keeps the
		// name one path component.
		return name == null || name.isEmpty() ? "file" : name.replace('/', '_');
	}

	/**
	 * The value the provider gives for the item, or null.
	 */
	private String query(Uri uri, String column)
	{
		// Asks for the single column only; a provider that returns no cursor yields null.
		Cursor c = _resolver.query(uri, new String[] {column}, null, null, null);
		if(c == null)
			return null;
		try
		{
			// Only the first row counts; no row or an SQL NULL gives null.
			return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : null;
		}
		finally
		{
			c.close();
		}
	}

	private static IOException readOnly()
	{
		return new IOException("Shared items are read-only");
	}

	private final ContentResolver _resolver;
}
