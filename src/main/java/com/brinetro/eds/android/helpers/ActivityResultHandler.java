package com.brinetro.eds.android.helpers;

import java.util.ArrayList;

/**
 * Keeps results that arrive before the host is resumed; handle() runs them from onResume.
 */
public class ActivityResultHandler
{
	public synchronized void addResult(Runnable r)
	{
		_results.add(r);
	}

	public void handle()
	{
		ArrayList<Runnable> list;
		synchronized(this)
		{
			// Copied and cleared under the lock and run outside it. A runnable may add new
			// results, and those wait for the next handle().
			list = new ArrayList<Runnable>(_results);
			_results.clear();
		}
		for(Runnable r : list)
			r.run();
	}

	private final ArrayList<Runnable> _results = new ArrayList<Runnable>();
}
