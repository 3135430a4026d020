package com.galronix.cybersafe.mobile.sync.service;

import android.net.Uri;

import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.android.helpers.locations.ContainerBasedLocationSpec;
import com.brinetro.eds.android.helpers.locations.LocationsManagerSpec;
import com.galronix.cybersafe.mobile.sync.CloudStorageLocationBase;
import com.galronix.cybersafe.mobile.sync.SyncState;

import org.json.JSONException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs one SyncTask per open container (by location id) against the cloud folder its internal
 * settings name. The cloud location is opened if it can be; while it is closed the task waits.
 */
public class SyncTaskRunner implements ContainerBasedLocationSpec.SyncRunner
{
	@Override
	public synchronized SyncState startSync(ContainerBasedLocationSpec container) throws Exception
	{
		// Runs under the same lock as the removal in stopSync, so one container id never has two
		// live tasks. A task that has ended is replaced.
		Running r = _running.get(container.getId());
		// A live task is reused, and the caller gets back the same state object.
		if(r != null && r.task.isAlive())
			return r.state;
		LocationsManagerSpec lm = LocationsManagerSpec.getLocationsManager();
		// The sync path is a location URI. If it names anything but a cloud storage location, the
		// cast throws before any task starts.
		CloudStorageLocationBase remote = (CloudStorageLocationBase) lm.getLocation(Uri.parse(container.getInternalSettings().getSyncPath()));
		try
		{
			remote.open();
			lm.regOpenedLocation(remote);
			// The cloud side is kept encrypted: a folder without a config gets one
			remote.checkCloudConf();
		}
		catch(Exception e)
		{
			// A failed open is only logged. The task still starts and waits while the cloud
			// location stays closed.
			Logger.log(e);
		}
		// The whole container syncs, whatever folder the caller's location shows
		ContainerBasedLocationSpec local = (ContainerBasedLocationSpec) container.copy();
		local.setCurrentPath(null);
		r = new Running(new SyncState(local, remote));
		// The task works on the copy, while the map stays keyed by the caller's container id.
		r.task = new SyncTask(container.getContext(), local, remote, r.state);
		// The task is put in the map before it starts, so a stopSync that comes right after can
		// find it.
		_running.put(container.getId(), r);
		r.task.start();
		return r.state;
	}

	/**
	 * Stops the task; when waiting for it, the state is saved as it stopped.
	 */
	@Override
	public void stopSync(ContainerBasedLocationSpec container, boolean waitForStop) throws IOException
	{
		Running r;
		synchronized(this)
		{
			// Only the map access is locked. Cancel and join run outside the lock, so a long join
			// does not block startSync for other containers.
			r = _running.remove(container.getId());
		}
		if(r == null)
			return;
		r.task.cancel();
		// Wakes it from waiting for work
		r.task.interrupt();
		if(!waitForStop)
			return;
		try
		{
			r.task.join();
			// The state is saved only while the container is still open.
			if(container.isOpen())
				r.state.saveIfModified();
		}
		catch(InterruptedException e)
		{
			// This restores the interrupt flag. The state is not saved in that case.
			Thread.currentThread().interrupt();
		}
		catch(JSONException e)
		{
			// Save errors reach callers as IOException, the only checked type this method
			// declares.
			throw new IOException(e);
		}
	}

	private static class Running
	{
		Running(SyncState state)
		{
			this.state = state;
		}

		final SyncState state;
		SyncTask task;
	}

	private final Map<String, Running> _running = new HashMap<String, Running>();
}
