/*
 * Tracks what needs syncing between a local container location and a cloud location. It keeps one
 * SyncRow per local path in an index and a FIFO queue of rows waiting to be processed. The
 * isQueued flag keeps each row in the queue at most once. Producers register changes through
 * addLocalSyncRow and addRemoteSyncRow, which map paths and choose the row type, and a consumer
 * drains the queue with getNextSyncRow. The index, the queue, the last change id and the inited
 * flag are stored as gzipped JSON in the state file and reloaded by the constructor. _isModified
 * records unsaved changes so saveIfModified writes only when needed.
 */
package com.galronix.cybersafe.mobile.sync;

import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.android.helpers.locations.ContainerBasedLocationSpec;
import com.brinetro.eds.fs.FileSystem;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.util.PathUtil;
import com.brinetro.eds.fs.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncState
{
	public static Path getDefaultStateFilePath(FileSystem localFs) throws IOException
	{
		return localFs.getPath(DEFAULT_STATE_FILENAME);
	}

	/**
	 * isQueued and errCount are not written by toJSON; isQueued is rebuilt from the saved queue
	 * list on load.
	 */
	public static class SyncRow
	{
		public final String localPath;
		public String remoteHash;
		public Date modDateTime;
		public SyncRowType type;
		public Collection<String> sharedUsers;
		public boolean writeBack;
		public int errCount;
		public boolean isQueued;
		
		public SyncRow(String lPath)
		{
			localPath = lPath;
			modDateTime = new Date();
		}

		/**
		 * mod_dt is required because getLong throws when it is missing, and a missing or unknown
		 * type makes valueOf throw. An empty shared-users array leaves sharedUsers null.
		 */
		public SyncRow(JSONObject jo) throws Exception
		{
			localPath = jo.optString(FIELD_LOCAL_PATH, null);
			remoteHash = jo.optString(FIELD_REMOTE_HASH, null);
			modDateTime = new Date(jo.getLong(FIELD_MOD_DATE_TIME));
			type = SyncRowType.valueOf(jo.optString(FIELD_TYPE));
			writeBack = jo.optBoolean(FIELD_WRITE_BACK, false);
			JSONArray ar = jo.optJSONArray(FIELD_SHARED_USERS);
			if(ar!=null && ar.length()>0)
			{
				sharedUsers = new ArrayList<String>();
				for(int i = 0; i< ar.length(); i++)
					sharedUsers.add(ar.getString(i));
			}
		}
			
		
		/**
		 * type and modDateTime must be set, since both are dereferenced here.
		 */
		public JSONObject toJSON() throws JSONException
		{
			JSONObject jo = new JSONObject();
			if(localPath!=null)
				jo.put(FIELD_LOCAL_PATH, localPath);
			if(remoteHash!=null)
				jo.put(FIELD_REMOTE_HASH, remoteHash);
			if(sharedUsers!=null && !sharedUsers.isEmpty())
				jo.put(FIELD_SHARED_USERS, new JSONArray(sharedUsers));
			jo.put(FIELD_TYPE, type.name());
			jo.put(FIELD_MOD_DATE_TIME, modDateTime.getTime());
			jo.put(FIELD_WRITE_BACK, writeBack);
			return jo;
		}
	}
	
	/**
	 * Any load failure is only logged; rows read before the failure stay in the index.
	 */
	public SyncState(Path stateFilePath, ContainerBasedLocationSpec localSpec, CloudStorageLocationBase remoteLocation)
	{
		_localLocation = localSpec;
		_remoteLocation = remoteLocation;
		_storagePath = stateFilePath;
		try
		{
			if(_storagePath.exists())
				loadState();
		}
		catch(Exception e)
		{
			Logger.log(e);
		}
	}

	public SyncState(ContainerBasedLocationSpec localSpec, CloudStorageLocationBase remoteLocation) throws IOException
	{
		this(getDefaultStateFilePath(localSpec.getFS()), localSpec, remoteLocation);
	}

	public CloudStorageLocationBase getRemoteLocation()
	{
		return _remoteLocation;
	}

	/**
	 * Adds to the queue only; the row is not put into the index.
	 */
	public void enqueueRow(SyncRow sr)
	{
		_syncLock.lock();
		try
		{
			if(!sr.isQueued)
			{
				_syncQueue.add(sr);
				sr.isQueued = true;
				_isModified = true;
			}
		}
		finally
		{
			_syncLock.unlock();
		}
	}
	
	public void addSyncRow(String srcPath, SyncRowType type, Date modDateTime, String remoteHash, Collection<String> sharedUsers, boolean writeBack)
	{
		_syncLock.lock();
		try
		{
			// Because disableSyncReg keeps the lock held, other threads block at lock() instead;
			// only the thread holding the lock reaches this early return.
			if (_disableSyncReg)
				return;
			SyncRow sr = _filesIndex.get(srcPath);
			if (sr != null)
			{
				// Explicit sharedUsers always updates the row. Otherwise the date must be null or
				// newer, and a remote change must also carry a different hash. Example: stored
				// hash "ab0f" and incoming "AB0F" compare equal ignoring case, so nothing changes.
				if(	sharedUsers!=null || 
					(
						(modDateTime==null || modDateTime.after(sr.modDateTime)) && 
						(
							type!=SyncRowType.remote_change || 
							checkRemoteChange(sr, remoteHash)
						) 
					)
				)
				{					
					// A null date keeps the stored date.
					if(modDateTime!=null)
						sr.modDateTime = modDateTime;
					sr.type = type;
					if(sharedUsers!=null)
						sr.sharedUsers = sharedUsers;
					sr.writeBack = writeBack;
					if(!sr.isQueued)
					{
						_syncQueue.add(sr);
						sr.isQueued = true;
					}
				}
			}
			else
			{
				// The remoteHash argument is only compared, never stored, so new rows start
				// without a hash.
				SyncRow newSr = new SyncRow(srcPath);
				newSr.type = type;
				newSr.modDateTime = modDateTime == null ? new Date() : modDateTime;
				newSr.isQueued = true;
				newSr.sharedUsers = sharedUsers;
				newSr.writeBack = writeBack;
				_filesIndex.put(srcPath, newSr);
				_syncQueue.add(newSr);
			}
			// Set even when an existing row was left unchanged.
			_isModified = true;
		}
		finally
		{
			_syncLock.unlock();
		}
	}

	public void removeFileInfo(String path)
	{
		_syncLock.lock();
		try
		{
			// Queued rows are kept so the consumer still finds them in the index.
			SyncRow sr = _filesIndex.get(path);
			if (sr != null && !sr.isQueued)
			{
				_filesIndex.remove(path);
				_isModified = true;
			}
		}
		finally
		{
			_syncLock.unlock();
		}
	}

	// Empty file names are treated as ignored too
	public static boolean isIgnoredFilename(String fn)
	{
		// Names are compared case-insensitively against the whole file name, never as a prefix.
		boolean res = true;
		if (!new PathUtil(fn).isEmpty())
		{
			res = false;
			for (String ifn : IGNORED_FN_LIST)
			{
				if (ifn.equalsIgnoreCase(fn))
				{
					res = true;
					break;
				}
			}
		}
		return res;
	}

	public static boolean isIgnoredPath(Path path)
	{
		return SyncState.isIgnoredFilename(path.getFileName());
	}

	public void addLocalSyncRow(Path localPath, Date modDateTime, Collection<String> sharedUsers) throws IOException
	{
		// The row type depends on whether the local path exists now: deleted if not, otherwise
		// local_change. No hash is passed and writeBack is false.
		if (!isIgnoredPath(localPath))
			addSyncRow(
					localPath.getPathString(),
					!localPath.exists() ? SyncRowType.deleted
							: SyncRowType.local_change, modDateTime, null, sharedUsers, false);
	}

	public void addRemoteSyncRow(Path remotePath, Date modDateTime, boolean writeBack) throws IOException
	{
		// Only paths under the remote current path count, and both the remote name and the mapped
		// local name must pass the ignore check.
		if (!isIgnoredPath(remotePath) && _remoteLocation.getCurrentPath().isParentDir(remotePath))
		{
			Path localPath = calcLocalPath(remotePath);
			if (!isIgnoredPath(localPath))
				addSyncRow(
						localPath.getPathString(),
						!remotePath.exists() ? SyncRowType.deleted
								: SyncRowType.remote_change, modDateTime,
						remotePath.exists() ? _remoteLocation.getFileHashString(remotePath) : null, null, writeBack);
		}
	}

	public Path calcRemotePath(Path localPath) throws IOException
	{
		PathUtil p = _remoteLocation.getCurrentPath().getPathUtil().combine(localPath.getPathUtil());
		return _remoteLocation.getFS().getPath(p.toString());
	}

	/**
	 * Strips the remote current path. Example: with current path R, remote R/docs/a.txt maps to
	 * docs/a.txt in the local file system.
	 */
	public Path calcLocalPath(Path remotePath) throws IOException
	{
		return _localLocation.getFS().getPath(remotePath.getSubPath(_remoteLocation.getCurrentPath()).toString());		
	}

	/**
	 * Read without the lock; LinkedBlockingQueue is itself thread-safe.
	 */
	public boolean isEmpty()
	{
		return _syncQueue.isEmpty();
	}

	public String getLastChangeId()
	{
		return _lastChangeId;
	}

	public void setLastChangeId(String lastChangeId)
	{
		// Only a real change, including to or from null, marks the state modified.
		if ((_lastChangeId == null && lastChangeId != null) || (_lastChangeId != null && !_lastChangeId.equals(lastChangeId)))
		{
			_isModified = true;
			_lastChangeId = lastChangeId;
		}
	}

	public SyncRow getNextSyncRow()
	{
		SyncRow sr;
		_syncLock.lock();
		try
		{
			sr = _syncQueue.poll();
			if(sr!=null)
			{
				// Clearing the flag lets a later addSyncRow requeue the row and lets
				// removeFileInfo drop it.
				sr.isQueued = false;
				_isModified = true;
			}			
		}
		finally
		{
			_syncLock.unlock();
		}
		return sr;
	}

	public boolean isModified()
	{
		return _isModified;
	}

	public void saveIfModified() throws IOException, JSONException
	{
		if(_isModified)
			save();
	}
	
	public boolean isInited()
	{
		return _isInited;
	}
	
	/**
	 * Marks the state modified even if the value is unchanged.
	 */
	public void setIsInited(boolean val)
	{
		_isInited = val;
		_isModified = true;
	}

	public void save() throws IOException, JSONException
	{
		_syncLock.lock();
		try
		{
			saveState();
		}
		finally
		{
			_syncLock.unlock();
		}
	}
	
	// Keeps the sync lock held until enableSyncReg is called
	public void disableSyncReg()
	{
		_syncLock.lock();
		_disableSyncReg = true;
	}
	
	public void enableSyncReg()
	{
		_disableSyncReg = false;
		_syncLock.unlock();
	}
	
	public int getNumQueuedRows()
	{
		return _syncQueue.size();
	}
	
	private boolean checkRemoteChange(SyncRow sr, String remoteHash)
	{
		// A null hash on either side counts as a change.
		return(
				remoteHash==null ||
				sr.remoteHash==null ||
				!remoteHash.equalsIgnoreCase(sr.remoteHash)
			);
	}
	
	private void saveState() throws IOException, JSONException
	{
		// The stream is closed even if serialization fails; the local location is flushed and
		// _isModified cleared only after a successful write.
		GZIPOutputStream out = new GZIPOutputStream(_storagePath.getFile().getOutputStream());
		try
		{
			String stringData = serializeState();
			Util.writeAll(out, stringData);
		}
		finally
		{
			out.close();
		}
		_localLocation.flush();
		_isModified = false;
	}
	
	private void loadState() throws Exception
	{
		InputStream base = _storagePath.getFile().getInputStream();
		GZIPInputStream inp;
		try
		{
			// If the gzip header cannot be read, inp was never created, so the raw stream is
			// closed here.
			inp = new GZIPInputStream(base);
		}
		catch(IOException e)
		{
			base.close();
			throw e;
		}
		try
		{			
			String stateData = Util.readFromFile(inp);
			deserializeState(stateData);
		}
		finally
		{
			inp.close();
		}
	}
	
	private String serializeState() throws JSONException, IOException
	{
		JSONObject jo = new JSONObject();
		// The version is written but not checked by deserializeState.
		jo.put(FIELD_VERSION, 1);
		jo.put(FIELD_INITED, _isInited);
		if(_lastChangeId!=null)
			jo.put(FIELD_LAST_CHANGE_ID, _lastChangeId);
		JSONArray blocks = new JSONArray();
		for (SyncRow sf : _filesIndex.values())
		{
			JSONObject sfb = sf.toJSON();
			blocks.put(sfb);
		}
		jo.put(FIELD_FILES, blocks);
		JSONArray queueBlocks = new JSONArray();
		// The queue is stored as local paths in queue order and linked back to index rows on load.
		for (SyncRow sf : _syncQueue)
			queueBlocks.put(sf.localPath);
		jo.put(FIELD_SYNC_QUEUE, queueBlocks);
		return jo.toString();
	}
	
	private void deserializeState(String savedState) throws Exception
	{
		_syncQueue.clear();
		_filesIndex.clear();
		JSONObject jo = new JSONObject(savedState);
		// A file without the inited flag loads as inited.
		_isInited = jo.optBoolean(FIELD_INITED, true);
		_lastChangeId = jo.optString(FIELD_LAST_CHANGE_ID, null);
		JSONArray blocks = jo.getJSONArray(FIELD_FILES);
		for (int i = 0; i < blocks.length(); i++)
		{
			SyncRow sr = new SyncRow(blocks.getJSONObject(i));
			_filesIndex.put(sr.localPath, sr);
		}
		blocks = jo.getJSONArray(FIELD_SYNC_QUEUE);
		for (int i = 0; i < blocks.length(); i++)
		{
			String pathString = blocks.getString(i);
			// Queue entries with no matching index row are skipped.
			SyncRow sr = _filesIndex.get(pathString);
			if(sr!=null)
			{
				_syncQueue.add(sr);
				sr.isQueued = true;
			}
		}
	}
	
	private final BlockingQueue<SyncRow> _syncQueue = new LinkedBlockingQueue<SyncState.SyncRow>();
	/**
	 * HashMap is not thread-safe; index updates run under _syncLock.
	 */
	private final Map<String, SyncRow> _filesIndex = new HashMap<String, SyncState.SyncRow>();
	private final ReentrantLock _syncLock = new ReentrantLock();
	private final ContainerBasedLocationSpec _localLocation;
	private final CloudStorageLocationBase _remoteLocation;
	private final Path _storagePath;
	private String _lastChangeId;
	private boolean _isModified;
	private boolean _disableSyncReg;
	private boolean _isInited;
	
	public enum SyncRowType
	{
		local_change, remote_change, deleted
	}
	
	public static final String DEFAULT_STATE_FILENAME = ".cs-sync";
	private static final String FIELD_VERSION = "version";
	private static final String FIELD_LOCAL_PATH = "local_path";
	private static final String FIELD_REMOTE_HASH = "remote_hash";
	private static final String FIELD_MOD_DATE_TIME = "mod_dt";
	private static final String FIELD_TYPE = "type";
	private static final String FIELD_SHARED_USERS = "share_users";
	private static final String FIELD_WRITE_BACK = "write_back";
	private static final String FIELD_FILES = "files";
	private static final String FIELD_SYNC_QUEUE = "sync_queue";
	private static final String FIELD_LAST_CHANGE_ID = "last_change_id";
	private static final String FIELD_INITED = "inited";
	
	/**
	 * Includes the cloud config file and the state file itself, so sync metadata is never queued.
	 */
	private static final String[] IGNORED_FN_LIST = new String[]
	{
			"cybersafe.cloud.conf", ".cs-container", SyncState.DEFAULT_STATE_FILENAME, ".cs-folder"
	};
}
