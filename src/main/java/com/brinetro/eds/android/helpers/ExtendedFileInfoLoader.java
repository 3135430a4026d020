package com.brinetro.eds.android.helpers;

import android.os.Handler;
import android.os.Looper;

import com.brinetro.eds.android.activities.filemanager.ExecutableFileRecord;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.locations.Location;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Loads the extended info of file records (previews, the lock icon of encrypted cloud files) on
 * one background thread and keeps the last Preferences.FB_NUM_CACHED_EXTENDED_INFO results. The
 * newest request is served first; past Preferences.FB_EXTENDED_INFO_QUEUE_SIZE waiting requests
 * the oldest is dropped (its row has scrolled away).
 */
public class ExtendedFileInfoLoader
{
	public static synchronized ExtendedFileInfoLoader getInstance()
	{
		// Created on first use; after closeInstance the next call makes a fresh loader.
		if(_instance == null)
			_instance = new ExtendedFileInfoLoader();
		return _instance;
	}

	public static synchronized void closeInstance()
	{
		if(_instance != null)
		{
			_instance.close();
			_instance = null;
		}
	}

	/**
	 * Attaches cached info at once and returns true; otherwise queues the record and returns
	 * false: once loaded, the info is attached and onLoaded runs, both on the UI thread.
	 */
	public synchronized boolean requestExtendedInfo(ExecutableFileRecord record, Runnable onLoaded)
	{
		// The key joins location id and path, so the same path in two locations is cached
		// separately.
		String key = getKey(record.getLocation(), record.getPath());
		ExecutableFileRecord.ExtFileInfo info = _cache.get(key);
		if(info != null)
		{
			info.attach(record);
			return true;
		}
		// A key already waiting or loading is not queued again; this later record and its onLoaded
		// are not served by that load.
		if(_pending.add(key))
		{
			_queue.addLast(new Request(key, record, onLoaded));
			if(_queue.size() > Preferences.FB_EXTENDED_INFO_QUEUE_SIZE)
				_pending.remove(_queue.removeFirst().key);
			startWorker();
			// Wakes the worker if it is waiting in nextRequest.
			notifyAll();
		}
		return false;
	}

	/**
	 * Forgets the info of a file that has changed.
	 */
	public synchronized void discardCache(Location location, Path path)
	{
		_cache.remove(getKey(location, path));
	}

	private static class Request
	{
		Request(String key, ExecutableFileRecord record, Runnable onLoaded)
		{
			this.key = key;
			this.record = record;
			this.onLoaded = onLoaded;
		}

		final String key;
		final ExecutableFileRecord record;
		final Runnable onLoaded;
	}

	private static ExtendedFileInfoLoader _instance;

	private final ArrayDeque<Request> _queue = new ArrayDeque<Request>();
	private final HashSet<String> _pending = new HashSet<String>();
	/**
	 * Access order: get() refreshes an entry, so removeEldestEntry evicts the least recently used
	 * entry past the limit.
	 */
	private final Map<String, ExecutableFileRecord.ExtFileInfo> _cache = new LinkedHashMap<String, ExecutableFileRecord.ExtFileInfo>(16, 0.75f, true)
	{
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, ExecutableFileRecord.ExtFileInfo> eldest)
		{
			return size() > Preferences.FB_NUM_CACHED_EXTENDED_INFO;
		}
	};
	private final Handler _handler = new Handler(Looper.getMainLooper());
	private Thread _worker;
	private boolean _isClosed;

	private static String getKey(Location location, Path path)
	{
		return location.getId() + ":" + path.getPathString();
	}

	private void startWorker()
	{
		if(_worker != null)
			return;
		_worker = new Thread("ExtendedFileInfoLoader")
		{
			@Override
			public void run()
			{
				Request r;
				while((r = nextRequest()) != null)
					load(r);
			}
		};
		// A daemon thread does not keep the process alive.
		_worker.setDaemon(true);
		_worker.start();
	}

	private synchronized Request nextRequest()
	{
		while(_queue.isEmpty() && !_isClosed)
			try
			{
				wait();
			}
			catch(InterruptedException e)
			{
				return null;
			}
		// removeLast serves the newest request first. After close this returns null, which ends
		// the worker loop.
		return _isClosed ? null : _queue.removeLast();
	}

	private void load(final Request r)
	{
		final ExecutableFileRecord.ExtFileInfo info;
		try
		{
			// Loads outside the lock, so new requests and cache hits are not blocked by a slow
			// load.
			info = r.record.loadExtendedInfo();
		}
		catch(Throwable e)
		{
			// A failure is logged and its key freed so a later request retries; nothing is
			// attached and onLoaded does not run.
			Logger.log(e);
			synchronized(this)
			{
				_pending.remove(r.key);
			}
			return;
		}
		synchronized(this)
		{
			_pending.remove(r.key);
			// A load that finishes after close is discarded.
			if(_isClosed)
				return;
			_cache.put(r.key, info);
		}
		// attach and onLoaded touch the row's views, so they run on the main thread.
		_handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				info.attach(r.record);
				if(r.onLoaded != null)
					r.onLoaded.run();
			}
		});
	}

	private synchronized void close()
	{
		_isClosed = true;
		_queue.clear();
		_pending.clear();
		_cache.clear();
		// Wakes a waiting worker so it sees _isClosed and exits.
		notifyAll();
	}
}
