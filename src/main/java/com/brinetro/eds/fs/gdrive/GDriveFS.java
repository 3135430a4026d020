package com.brinetro.eds.fs.gdrive;

import com.brinetro.eds.fs.Directory;
import com.brinetro.eds.fs.FileSystem;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.RandomAccessIO;
import com.brinetro.eds.fs.util.ContentsList;
import com.brinetro.eds.fs.util.PathUtil;
import com.brinetro.eds.fs.util.Util;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpResponseException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A Google Drive account (Drive API v2) as a file system. Paths are titles from the account's
 * root ("/a/b"); "/__shared__" holds the files shared with the account. The Drive resource of
 * each path found is cached by path string; listings, this file system's own changes and
 * getPathFromMeta (the change list) refresh it. Deleting moves items to the Drive trash.
 */
public class GDriveFS implements FileSystem
{
	public static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
	public static final String SHARED_FOLDER_NAME = "__shared__";

	public GDriveFS(Drive api)
	{
		_api = api;
	}

	public Drive getAPI()
	{
		return _api;
	}

	public static boolean isMetaTrashed(File meta)
	{
		// Labels may be absent, and an unset trashed flag counts as not trashed.
		return meta.getLabels() != null && Boolean.TRUE.equals(meta.getLabels().getTrashed());
	}

	public static boolean isFolder(File meta)
	{
		return FOLDER_MIME_TYPE.equals(meta.getMimeType());
	}

	@Override
	public GDrivePath getRootPath()
	{
		return getPath("/");
	}

	@Override
	public GDrivePath getPath(String pathString)
	{
		return new GDrivePath(this, new PathUtil(pathString).toString());
	}

	/**
	 * The path of a Drive resource, found through its parents; items whose parent the account
	 * can't see are placed in the shared folder. A live resource is cached at that path.
	 */
	public GDrivePath getPathFromMeta(File meta) throws IOException
	{
		// Also null when the parent chain is more than 100 levels deep.
		if(meta == null || meta.getId() == null)
			return null;
		String path = buildPath(meta, 0);
		if(path == null)
			return null;
		synchronized(_cache)
		{
			// The id was last seen at another path, so the item was moved or renamed. That path
			// and everything below it are forgotten.
			String old = _idToPath.get(meta.getId());
			if(old != null && !old.equals(path))
				dropCached(old);
			File cached = _cache.get(path);
			// A trashed item clears the cache at its path only if the cached resource is the same
			// item, so a live item with the same title stays. Its id still maps to the path, so
			// getCachedPathFromId can tell where it was.
			if(isMetaTrashed(meta) && cached != null && meta.getId().equals(cached.getId()))
				dropCached(path);
			if(isMetaTrashed(meta))
				_idToPath.put(meta.getId(), path);
			else
				cacheMeta(path, meta);
		}
		return new GDrivePath(this, path);
	}

	/**
	 * The path last seen for a Drive id, or null.
	 */
	public GDrivePath getCachedPathFromId(String id)
	{
		synchronized(_cache)
		{
			String path = _idToPath.get(id);
			return path == null ? null : new GDrivePath(this, path);
		}
	}

	/**
	 * Takes paths of other file systems (e.g. of a wrapper over this one) by their path string.
	 */
	@Override
	public Directory getDirectory(Path path) throws IOException
	{
		GDrivePath p = toOwnPath(path);
		if(p.isFile())
			throw new FileNotFoundException(p.getPathString() + " is not a directory");
		return new Record(p);
	}

	@Override
	public com.brinetro.eds.fs.File getFile(Path path) throws IOException
	{
		GDrivePath p = toOwnPath(path);
		if(p.isDirectory())
			throw new FileNotFoundException(p.getPathString() + " is a directory");
		return new Record(p);
	}

	@Override
	public void close(boolean force)
	{
		synchronized(_cache)
		{
			_cache.clear();
			_idToPath.clear();
		}
	}

	File getMeta(String path) throws IOException
	{
		synchronized(_cache)
		{
			// Only found resources are cached, so a missing path is looked up on the server every
			// time. The lock is not held during the lookup: two threads may resolve the same path,
			// and the later result wins.
			if(_cache.containsKey(path))
				return _cache.get(path);
		}
		File meta = resolve(new PathUtil(path));
		if(meta != null)
			cacheMeta(path, meta);
		return meta;
	}

	void setMeta(String path, File meta)
	{
		if(meta == null || isMetaTrashed(meta))
			dropCached(path);
		else
			cacheMeta(path, meta);
	}

	private static final int PAGE_SIZE = 1000;

	private final Drive _api;
	/** Drive resources by path string, and path strings by Drive id. */
	private final Map<String, File> _cache = new HashMap<String, File>();
	private final Map<String, String> _idToPath = new HashMap<String, String>();

	private GDrivePath toOwnPath(Path path)
	{
		return path instanceof GDrivePath && path.getFileSystem() == this ? (GDrivePath) path : getPath(path.getPathString());
	}

	private File resolve(PathUtil pu) throws IOException
	{
		// The empty path is the root, fetched by Drive's "root" alias.
		if(pu.isEmpty())
			return _api.files().get("root").execute();
		// Resolving the parent through getMeta caches every ancestor on the way.
		File parent = getMeta(pu.getParentPath().toString());
		if(parent == null || !isFolder(parent))
			return null;
		String name = pu.getFileName();
		// The shared folder has no Drive resource. It is a folder resource built here without an
		// id: its children are listed by "sharedWithMe", and it can't hold new items.
		if(pu.getParentPath().isEmpty() && SHARED_FOLDER_NAME.equals(name))
			return new File().setTitle(name).setMimeType(FOLDER_MIME_TYPE);
		// Drive allows several items with one title in a folder; only the first one found is used.
		ArrayList<File> found = query(childrenQuery(parent) + " and title = '" + escape(name) + "'");
		return found.isEmpty() ? null : found.get(0);
	}

	private static String childrenQuery(File folder)
	{
		return (folder.getId() == null ? "sharedWithMe" : "'" + escape(folder.getId()) + "' in parents") + " and trashed = false";
	}

	private ArrayList<File> query(String q) throws IOException
	{
		ArrayList<File> res = new ArrayList<File>();
		// Pages of up to 1000 items are fetched until the next page token is missing or empty.
		Drive.Files.List req = _api.files().list().setQ(q).setMaxResults(PAGE_SIZE);
		do
		{
			FileList fl = req.execute();
			if(fl.getItems() != null)
				res.addAll(fl.getItems());
			req.setPageToken(fl.getNextPageToken());
		}
		while(req.getPageToken() != null && req.getPageToken().length() > 0);
		return res;
	}

	private static String escape(String s)
	{
		// Backslashes are doubled before quotes are escaped, because the other order would double
		// the backslash added for a quote. Example: it's becomes it\'s.
		return s.replace("\\", "\\\\").replace("'", "\\'");
	}

	private String buildPath(File meta, int depth) throws IOException
	{
		// The root's id comes through the cache, so only the first call asks the server.
		String rootId = getRootPath().getDriveId();
		if(meta.getId().equals(rootId))
			return "/";
		// Items with no parents, or whose parent returns 404, are placed directly under
		// /__shared__.
		String shared = new PathUtil("/" + SHARED_FOLDER_NAME).combine(meta.getTitle()).toString();
		if(meta.getParents() == null || meta.getParents().isEmpty())
			return shared;
		// Only the first parent counts when an item has several.
		ParentReference pr = meta.getParents().get(0);
		String parentPath;
		if(Boolean.TRUE.equals(pr.getIsRoot()) || pr.getId().equals(rootId))
			parentPath = "/";
		else
		{
			synchronized(_cache)
			{
				parentPath = _idToPath.get(pr.getId());
			}
			if(parentPath == null)
			{
				// Gives up on the whole path past 100 nested fetches, so a parent cycle can't
				// recurse forever.
				if(depth > 100)
					return null;
				File parent;
				try
				{
					parent = _api.files().get(pr.getId()).execute();
				}
				catch(HttpResponseException e)
				{
					if(e.getStatusCode() == 404)
						return shared;
					throw e;
				}
				parentPath = buildPath(parent, depth + 1);
				if(parentPath == null)
					return null;
				// A live parent fetched here is cached, so later items in the same folder find its
				// path in _idToPath.
				if(!isMetaTrashed(parent))
					cacheMeta(parentPath, parent);
			}
		}
		return new PathUtil(parentPath).combine(meta.getTitle()).toString();
	}

	private void cacheMeta(String path, File meta)
	{
		synchronized(_cache)
		{
			_cache.put(path, meta);
			if(meta.getId() != null)
				_idToPath.put(meta.getId(), path);
		}
	}

	/**
	 * Forgets a path and everything below it.
	 */
	private void dropCached(String path)
	{
		// The trailing slash keeps "/a" from dropping "/ab". For the root "/", every entry is
		// dropped.
		String prefix = path.endsWith("/") ? path : path + "/";
		synchronized(_cache)
		{
			_cache.keySet().removeIf(k -> k.equals(path) || k.startsWith(prefix));
			// Ids are dropped by the path they map to.
			_idToPath.values().removeIf(k -> k.equals(path) || k.startsWith(prefix));
		}
	}

	private File getParentFolder(GDrivePath path) throws IOException
	{
		PathUtil parentPath = path.getPathUtil().getParentPath();
		// Fails for the root, which has no parent, and for items directly under the shared folder,
		// whose folder has no id.
		File parent = path.isEmpty() ? null : getMeta(parentPath.toString());
		if(parent == null || !isFolder(parent) || parent.getId() == null)
			throw new FileNotFoundException("No folder to hold " + path.getPathString());
		return parent;
	}

	private static IOException notFound(IOException e, GDrivePath path)
	{
		// A 404 means the item is gone on the server, so its path and everything below it are
		// forgotten before the error is reported.
		if(e instanceof HttpResponseException && ((HttpResponseException) e).getStatusCode() == 404)
		{
			path.setMeta(null);
			return (IOException) new FileNotFoundException(path.getPathString()).initCause(e);
		}
		return e;
	}

	/**
	 * A file or folder of this file system; the path need not exist yet.
	 */
	private class Record implements com.brinetro.eds.fs.File, Directory
	{
		Record(GDrivePath path)
		{
			_path = path;
		}

		@Override
		public GDrivePath getPath()
		{
			return _path;
		}

		@Override
		public Date getLastModified() throws IOException
		{
			File meta = getExistingMeta();
			// An unset modified date reads as the epoch.
			return new Date(meta.getModifiedDate() == null ? 0 : meta.getModifiedDate().getValue());
		}

		@Override
		public long getSize() throws IOException
		{
			Long size = getExistingMeta().getFileSize();
			return size == null ? 0 : size;
		}

		@Override
		public void delete() throws IOException
		{
			if(_path.isEmpty())
				throw new IOException("The root folder can't be deleted");
			try
			{
				// Moves the item to the Drive trash. The cache is cleared only after the server
				// accepts.
				_api.files().trash(_path.getDriveId()).execute();
			}
			catch(IOException e)
			{
				throw notFound(e, _path);
			}
			dropCached(_path.getPathString());
		}

		@Override
		public void renameTo(Path dst) throws IOException
		{
			GDrivePath d = toOwnPath(dst);
			String id = _path.getDriveId();
			// Renaming onto an existing path is refused rather than replacing it.
			if(d.exists())
				throw new IOException(d.getPathString() + " already exists");
			// One update sets the new title and makes the destination's folder the only parent.
			File change = new File().setTitle(d.getFileName());
			change.setParents(Collections.singletonList(new ParentReference().setId(getParentFolder(d).getId())));
			File res = _api.files().update(id, change).execute();
			// Everything cached under the old path is forgotten, so children of a moved folder are
			// looked up again under the new path.
			dropCached(_path.getPathString());
			cacheMeta(d.getPathString(), res);
		}

		@Override
		public InputStream getInputStream() throws IOException
		{
			File meta = getExistingMeta();
			if(isFolder(meta))
				throw new FileNotFoundException(_path.getPathString() + " is a directory");
			// An empty file needs no media request.
			if(meta.getFileSize() != null && meta.getFileSize() == 0)
				return new ByteArrayInputStream(new byte[0]);
			try
			{
				// The caller must close the returned stream.
				return _api.files().get(meta.getId()).executeMediaAsInputStream();
			}
			catch(IOException e)
			{
				throw notFound(e, _path);
			}
		}

		/**
		 * The content is kept in a local file and replaces the Drive file's content on close.
		 */
		@Override
		public OutputStream getOutputStream() throws IOException
		{
			// Checked up front, so a missing folder fails here rather than on close after all the
			// writing.
			checkParent();
			final java.io.File copy = java.io.File.createTempFile("gdrive", ".tmp");
			return new FileOutputStream(copy)
			{
				@Override
				public void close() throws IOException
				{
					// A second close neither uploads again nor fails. The upload runs once, and
					// the local copy is deleted even if the upload fails.
					if(_closed)
						return;
					_closed = true;
					super.close();
					try
					{
						upload(copy);
					}
					finally
					{
						copy.delete();
					}
				}

				private boolean _closed;
			};
		}

		@Override
		public RandomAccessIO getRandomAccessIO(AccessMode accessMode) throws IOException
		{
			File meta = _path.getMeta();
			if(accessMode == AccessMode.Read)
			{
				if(meta == null || isFolder(meta))
					throw new FileNotFoundException(_path.getPathString());
				// An unset size is passed as 0.
				return new GDriveReadIO(_api, meta.getId(), meta.getFileSize() == null ? 0 : meta.getFileSize());
			}
			checkParent();
			java.io.File copy = java.io.File.createTempFile("gdrive", ".tmp");
			try
			{
				// Existing content is copied locally first so that writes start from it; a new
				// file starts empty.
				if(meta != null)
				{
					InputStream in = getInputStream();
					try
					{
						OutputStream out = new FileOutputStream(copy);
						try
						{
							Util.copyStream(in, out);
						}
						finally
						{
							out.close();
						}
					}
					finally
					{
						in.close();
					}
				}
				// The local copy is handed over together with upload. On failure it is deleted
				// here.
				return new GDriveTempFileIO(copy, this::upload);
			}
			catch(IOException | RuntimeException e)
			{
				copy.delete();
				throw e;
			}
		}

		@Override
		public void create() throws IOException
		{
			// Creating a folder that already exists does nothing; a file at the path is an error.
			File meta = _path.getMeta();
			if(meta != null)
			{
				if(isFolder(meta))
					return;
				throw new IOException(_path.getPathString() + " is a file");
			}
			File folder = new File().setTitle(_path.getFileName()).setMimeType(FOLDER_MIME_TYPE);
			folder.setParents(Collections.singletonList(new ParentReference().setId(getParentFolder(_path).getId())));
			cacheMeta(_path.getPathString(), _api.files().insert(folder).execute());
		}

		@Override
		public Contents list() throws IOException
		{
			File meta = getExistingMeta();
			if(!isFolder(meta))
				throw new FileNotFoundException(_path.getPathString() + " is not a directory");
			ArrayList<File> items = query(childrenQuery(meta));
			LinkedHashMap<String, Path> res = new LinkedHashMap<String, Path>();
			PathUtil dir = _path.getPathUtil();
			synchronized(_cache)
			{
				// Cached direct children of this folder, and their subtrees, are forgotten first,
				// so items gone from the server don't linger. The listing then refills them.
				for(String k : new ArrayList<String>(_cache.keySet()))
					if(dir.isParentDir(new PathUtil(k)) && new PathUtil(k).getParentPath().equals(dir))
						dropCached(k);
				for(File item : items)
				{
					String p = dir.combine(new PathUtil(item.getTitle())).toString();
					// Of several items with one title, the first one listed is kept.
					if(!res.containsKey(p))
					{
						cacheMeta(p, item);
						res.put(p, new GDrivePath(GDriveFS.this, p));
					}
				}
			}
			ContentsList contents = new ContentsList();
			contents.addAll(res.values());
			return contents;
		}

		@Override
		public long getTotalSpace() throws IOException
		{
			return getQuota().getQuotaBytesTotal();
		}

		@Override
		public long getFreeSpace() throws IOException
		{
			About about = getQuota();
			// Clamped at 0 when usage exceeds the quota.
			return Math.max(0, about.getQuotaBytesTotal() - about.getQuotaBytesUsed());
		}

		private final GDrivePath _path;

		private File getExistingMeta() throws IOException
		{
			File meta = _path.getMeta();
			if(meta == null)
				throw new FileNotFoundException(_path.getPathString());
			return meta;
		}

		/**
		 * A file that doesn't exist yet can be written only into an existing folder.
		 */
		private void checkParent() throws IOException
		{
			File meta = _path.getMeta();
			if(meta == null)
				getParentFolder(_path);
			else if(isFolder(meta))
				throw new FileNotFoundException(_path.getPathString() + " is a directory");
		}

		private About getQuota() throws IOException
		{
			// Only the two quota fields are requested.
			return _api.about().get().setFields("quotaBytesTotal,quotaBytesUsed").execute();
		}

		/**
		 * Replaces the content of the file at this path, or adds the file, with a direct
		 * (multipart) upload.
		 */
		private void upload(java.io.File content) throws IOException
		{
			File meta = _path.getMeta();
			FileContent media = new FileContent("application/octet-stream", content);
			File res;
			if(meta != null)
			{
				if(isFolder(meta))
					throw new IOException(_path.getPathString() + " is a directory");
				// An empty resource body changes only the content, keeping the title and parents.
				Drive.Files.Update req = _api.files().update(meta.getId(), new File(), media);
				// A direct upload sends the whole file in one request.
				req.getMediaHttpUploader().setDirectUploadEnabled(true);
				res = req.execute();
			}
			else
			{
				// A new file gets a generic binary type and the parent folder found at upload
				// time.
				File file = new File().setTitle(_path.getFileName()).setMimeType("application/octet-stream");
				file.setParents(Collections.singletonList(new ParentReference().setId(getParentFolder(_path).getId())));
				Drive.Files.Insert req = _api.files().insert(file, media);
				req.getMediaHttpUploader().setDirectUploadEnabled(true);
				res = req.execute();
			}
			cacheMeta(_path.getPathString(), res);
		}
	}
}
