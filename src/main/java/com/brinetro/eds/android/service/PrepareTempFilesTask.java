package com.brinetro.eds.android.service;

import android.content.Context;
import android.content.Intent;

import com.brinetro.eds.android.helpers.TempFilesMonitor;
import com.brinetro.eds.android.helpers.locations.LocationsManagerSpec;
import com.brinetro.eds.android.settings.UserSettings;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.util.ISrcDstCollection;
import com.brinetro.eds.fs.util.SrcDstGroup;
import com.brinetro.eds.fs.util.SrcDstRec;
import com.brinetro.eds.locations.Location;
import com.galronix.cybersafe.mobile.R;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Copies (decrypts) files of a location into its mirror folder in the temporary files folder,
 * under the same relative paths, e.g. /docs/a.txt to <mirror>/docs/a.txt.
 */
public class PrepareTempFilesTask extends CopyFilesTask
{
	/**
	 * Reads the location and paths stored in the intent (LocationsManagerSpec.storePathsInIntent).
	 */
	public static class FilesTaskParam extends CopyFilesTaskParam
	{
		public FilesTaskParam(Intent intent, Context context)
		{
			super(intent);
			// The records load lazily, so _context is set before loadRecords needs it.
			_context = context;
		}

		@Override
		protected ISrcDstCollection loadRecords(Intent intent)
		{
			try
			{
				ArrayList<Path> paths = new ArrayList<Path>();
				Location loc = LocationsManagerSpec.getLocationsManager().getFromIntent(intent, paths);
				// This becomes a RuntimeException below, so doWork fails and onCompleted gets the
				// error.
				if(loc == null)
					throw new IOException("The location of the files is not available");
				Location mirror = FileOpsService.getLocationMirror(UserSettings.getSettings(_context).getWorkDir(), _context, loc.getId());
				Path mirrorRoot = mirror.getCurrentPath();
				ArrayList<ISrcDstCollection> res = new ArrayList<ISrcDstCollection>();
				for(Path p : paths)
				{
					Location src = loc.copy();
					src.setCurrentPath(p);
					// For example, p /docs/a.txt gives the destination folder <mirror>/docs, and
					// the copy puts a.txt inside it.
					Path dstFolder = mirrorRoot.combine(p.getPathUtil().getParentPath().toString());
					// Every destination folder is made here, while loading, before any copy runs.
					dstFolder.makeFullPath();
					Location dst = mirror.copy();
					dst.setCurrentPath(dstFolder);
					res.add(new SrcDstRec(src, dst));
				}
				return new SrcDstGroup(res);
			}
			catch(IOException e)
			{
				// loadRecords can't throw checked exceptions, so the IOException is wrapped.
				throw new RuntimeException(e);
			}
		}

		private final Context _context;
	}

	@Override
	protected FilesTaskParam initParam(Intent intent)
	{
		// doWork sets _context before it calls initParam.
		return new FilesTaskParam(intent, _context);
	}

	@Override
	protected int getNotificationMainTextId()
	{
		return R.string.copying_to_temp_folder;
	}

	@Override
	protected void processSrcDstCollection(ISrcDstCollection records) throws Exception
	{
		// Holds the temporary files monitor's lock for the whole copy. WipeFilesTask takes the
		// same lock, so a temp folder wipe can't run in the middle.
		synchronized(TempFilesMonitor.getMonitor(_context).getSyncObject())
		{
			super.processSrcDstCollection(records);
		}
	}
}
