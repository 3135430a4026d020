package com.brinetro.eds.android.helpers.locations;

import android.content.Context;
import android.net.Uri;

import com.brinetro.eds.Settings;
import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.fs.Directory;
import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.FileSystem;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.RandomAccessIO;
import com.brinetro.eds.fs.util.DirectoryWrapper;
import com.brinetro.eds.fs.util.FileSystemWrapper;
import com.brinetro.eds.fs.util.FileWrapper;
import com.brinetro.eds.fs.util.RandomAccessIOWrapper;
import com.brinetro.eds.fs.util.Util;
import com.brinetro.eds.locations.ContainerBasedLocation;
import com.brinetro.eds.locations.Location;
import com.brinetro.eds.locations.LocationsManager;
import com.galronix.cybersafe.mobile.sync.SyncState;
import com.galronix.cybersafe.mobile.sync.service.SyncTaskRunner;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Date;

/**
 * A container location of the app: adds the settings kept inside the container (a JSON file at
 * its root) and the hook through which the cloud sync of the container runs.
 */
public class ContainerBasedLocationSpec extends ContainerBasedLocation
{
	/**
	 * Name of the internal settings file; sync leaves it out.
	 */
	public static final String INTERNAL_SETTINGS_FILE_NAME = ".cs-container";

	public static class InternalSettings
	{
		/**
		 * The location URI of the cloud folder the container syncs with, or null.
		 */
		public String getSyncPath()
		{
			return _syncPath;
		}

		public void setSyncPath(String syncPath)
		{
			_syncPath = syncPath;
		}

		private String _syncPath;
	}

	/**
	 * Runs the sync of an open container with its cloud folder (SyncTaskRunner).
	 */
	public interface SyncRunner
	{
		/**
		 * Starts the sync (or finds the one running) and returns its state.
		 */
		SyncState startSync(ContainerBasedLocationSpec container) throws Exception;
		void stopSync(ContainerBasedLocationSpec container, boolean waitForStop) throws IOException;
	}

	public ContainerBasedLocationSpec(Location containerFile, Context context, Settings settings)
	{
		super(containerFile, settings);
		_context = context;
	}

	public ContainerBasedLocationSpec(Uri locationUri, Location containerFile, Context context, Settings settings)
	{
		super(locationUri, containerFile, settings);
		_context = context;
	}

	public Context getContext()
	{
		return _context;
	}

	/**
	 * Opens the container, reads its internal settings and starts the sync they ask for.
	 */
	@Override
	public void open() throws Exception
	{
		if(isOpen())
			return;
		super.open();
		try
		{
			readInternalSettings();
		}
		catch(Exception e)
		{
			close(true);
			throw e;
		}
		if(isSyncEnabled())
			startSync();
	}

	@Override
	public void close(boolean force) throws IOException
	{
		try
		{
			// Waits for the sync to stop, so it doesn't write into a closing container
			if(isOpen())
				stopSync(true);
		}
		catch(IOException e)
		{
			if(!force)
				throw e;
			Logger.log(e);
		}
		super.close(force);
	}

	public InternalSettings getInternalSettings()
	{
		return getSpecData().internalSettings;
	}

	/**
	 * Loads the internal settings from the open container; none stored gives empty ones.
	 */
	public void readInternalSettings() throws IOException
	{
		InternalSettings s = new InternalSettings();
		Path p = getFS().getRootPath().combine(INTERNAL_SETTINGS_FILE_NAME);
		if(p.isFile())
		{
			InputStream in = p.getFile().getInputStream();
			try
			{
				JSONObject o = new JSONObject(Util.readFromFile(in));
				s.setSyncPath(o.optString("sync_path", null));
			}
			catch(JSONException e)
			{
				Logger.log(e);
			}
			finally
			{
				in.close();
			}
		}
		getSpecData().internalSettings = s;
	}

	/**
	 * Makes the container follow its internal settings: starts or stops the sync.
	 */
	public void applyInternalSettings() throws Exception
	{
		if(isSyncEnabled())
			startSync();
		else
			stopSync(false);
	}

	public void writeInternalSettings() throws IOException, JSONException
	{
		JSONObject o = new JSONObject();
		o.put("sync_path", getInternalSettings().getSyncPath());
		OutputStream out = getFS().getRootPath().combine(INTERNAL_SETTINGS_FILE_NAME).getFile().getOutputStream();
		try
		{
			Util.writeAll(out, o.toString());
		}
		finally
		{
			out.close();
		}
		flush();
	}

	public boolean isSyncEnabled()
	{
		return isOpen() && getInternalSettings().getSyncPath() != null;
	}

	public void startSync() throws Exception
	{
		getSpecData().syncState = SYNC_RUNNER.startSync(this);
	}

	public void stopSync(boolean waitForStop) throws IOException
	{
		getSpecData().syncState = null;
		SYNC_RUNNER.stopSync(this, waitForStop);
	}

	/**
	 * The state of the running sync, or null.
	 */
	public SyncState getSyncState()
	{
		return getSpecData().syncState;
	}

	/**
	 * While a sync runs, the container's file system queues what is written through it as local
	 * changes.
	 */
	@Override
	public FileSystem getFS() throws IOException
	{
		FileSystem fs = super.getFS();
		SpecSharedData d = getSpecData();
		synchronized(d)
		{
			if(d.syncState == null)
				return fs;
			if(d.syncFS == null || d.syncFS.getBase() != fs || d.syncFS._state != d.syncState)
				d.syncFS = new SyncedFS(fs, d.syncState);
			return d.syncFS;
		}
	}

	@Override
	protected Iterable<Path> getStoredKeyfiles() throws Exception
	{
		Collection<String> kf = getExternalSettings().getKeyfiles();
		return kf == null ? null : LocationsManager.getPathsFromLocations(LocationsManagerSpec.getLocationsManager().getLocations(kf));
	}

	protected static class SpecSharedData extends ContainerSharedData
	{
		public InternalSettings internalSettings = new InternalSettings();
		SyncState syncState;
		SyncedFS syncFS;
	}

	/**
	 * The container's file system while it syncs: each file written, renamed or deleted and each
	 * folder made, renamed or deleted is queued as a local change of the sync (SyncTask turns this
	 * off while it writes itself).
	 */
	private static class SyncedFS extends FileSystemWrapper
	{
		SyncedFS(FileSystem base, SyncState state)
		{
			super(base);
			_state = state;
		}

		@Override
		public File getFile(Path path) throws IOException
		{
			return new FileWrapper(path, getBase().getFile(getWrappedPath(path)))
			{
				@Override
				public OutputStream getOutputStream() throws IOException
				{
					return new FilterOutputStream(super.getOutputStream())
					{
						@Override
						public void write(byte[] b, int off, int len) throws IOException
						{
							out.write(b, off, len);
						}

						@Override
						public void close() throws IOException
						{
							super.close();
							changed(getPath());
						}
					};
				}

				@Override
				public RandomAccessIO getRandomAccessIO(AccessMode accessMode) throws IOException
				{
					RandomAccessIO io = super.getRandomAccessIO(accessMode);
					return accessMode == AccessMode.Read ? io : new RandomAccessIOWrapper(io)
					{
						@Override
						public void close() throws IOException
						{
							super.close();
							changed(getPath());
						}
					};
				}

				@Override
				public void delete() throws IOException
				{
					super.delete();
					changed(getPath());
				}

				@Override
				public void renameTo(Path dst) throws IOException
				{
					super.renameTo(dst);
					changed(getPath());
					changedTree(dst);
				}
			};
		}

		@Override
		public Directory getDirectory(Path path) throws IOException
		{
			return new DirectoryWrapper(path, getBase().getDirectory(getWrappedPath(path)))
			{
				@Override
				public void create() throws IOException
				{
					super.create();
					changed(getPath());
				}

				@Override
				public void delete() throws IOException
				{
					super.delete();
					changed(getPath());
				}

				@Override
				public void renameTo(Path dst) throws IOException
				{
					super.renameTo(dst);
					changed(getPath());
					changedTree(dst);
				}
			};
		}

		private final SyncState _state;

		private void changed(Path path) throws IOException
		{
			_state.addLocalSyncRow(path, new Date(), null);
		}

		private void changedTree(Path path) throws IOException
		{
			Path p = wrapPath(getWrappedPath(path));
			changed(p);
			if(p.isDirectory())
				for(Path sub : Util.listDir(p.getDirectory()))
					changedTree(sub);
		}
	}

	@Override
	protected SpecSharedData initSharedData()
	{
		return new SpecSharedData();
	}

	private SpecSharedData getSpecData()
	{
		return (SpecSharedData) getSharedData();
	}

	private static final SyncRunner SYNC_RUNNER = new SyncTaskRunner();
	private final Context _context;
}
