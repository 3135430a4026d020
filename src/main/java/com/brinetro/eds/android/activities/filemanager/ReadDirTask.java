package com.brinetro.eds.android.activities.filemanager;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.brinetro.eds.android.fragments.TaskFragment;
import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.android.helpers.Preferences;
import com.brinetro.eds.android.settings.UserSettings;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.util.Util;
import com.brinetro.eds.locations.Location;
import com.galronix.cybersafe.mobile.sync.CloudStorageFileRecord;
import com.galronix.cybersafe.mobile.sync.CloudStorageLocationBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Lists the current folder of a location (its folder when the current path is a file) as
 * records: "..", then the folders, then the files, each group in the sort mode of the settings.
 * The result is a Listing.
 */
public class ReadDirTask extends TaskFragment
{
	/**
	 * The location as read (its current path is the listed folder) and the records.
	 */
	public static class Listing
	{
		public final Location location;
		public final ArrayList<IFSBrowserRecord> records;

		Listing(Location location, ArrayList<IFSBrowserRecord> records)
		{
			this.location = location;
			this.records = records;
		}
	}

	public static final String TAG = "ReadDirTask";

	public static ReadDirTask newInstance(Location location)
	{
		ReadDirTask t = new ReadDirTask();
		// A copy, so that moving a file path to its folder in doWork leaves the caller's location
		// as it was.
		t._location = location.copy();
		return t;
	}

	/**
	 * The record kind for the path; files of cloud storages show whether they are encrypted.
	 */
	public static IFSBrowserRecord createRecord(Location location, Path path, Context context) throws IOException
	{
		// Folders get a FolderRecord whatever the location kind; only files depend on it.
		if(path.isDirectory())
			return new FolderRecord(path);
		return location instanceof CloudStorageLocationBase ? new CloudStorageFileRecord(location, path, context) : new ExecutableFileRecord(location, path, context);
	}

	/**
	 * Folders before files; within each, the order of a Preferences.FB_SORT_* mode.
	 */
	public static Comparator<IFSBrowserRecord> getComparator(final int sortMode)
	{
		return new Comparator<IFSBrowserRecord>()
		{
			@Override
			public int compare(IFSBrowserRecord a, IFSBrowserRecord b)
			{
				// Folders come before files in every mode, descending ones too, because this
				// return bypasses the negation at the end.
				if(a.isDirectory() != b.isDirectory())
					return a.isDirectory() ? -1 : 1;
				int res;
				switch(sortMode)
				{
				case Preferences.FB_SORT_DATE_ASC:
				case Preferences.FB_SORT_DATE_DESC:
					// A missing date counts as 0, so undated records sort as the oldest.
					res = getTime(a.getModificationDate()) < getTime(b.getModificationDate()) ? -1 :
							getTime(a.getModificationDate()) > getTime(b.getModificationDate()) ? 1 : 0;
					break;
				case Preferences.FB_SORT_SIZE_ASC:
				case Preferences.FB_SORT_SIZE_DESC:
					res = a.getSize() < b.getSize() ? -1 : a.getSize() > b.getSize() ? 1 : 0;
					break;
				default:
					res = 0;
				}
				// Ties fall back to the case-insensitive name. In the name modes and unknown modes
				// this is the only key.
				if(res == 0)
					res = a.getName().compareToIgnoreCase(b.getName());
				// Descending negates the name tie-break as well: two files of equal size list Z to
				// A under FB_SORT_SIZE_DESC.
				return sortMode == Preferences.FB_SORT_FILENAME_DESC || sortMode == Preferences.FB_SORT_DATE_DESC ||
						sortMode == Preferences.FB_SORT_SIZE_DESC ? -res : res;
			}
		};
	}

	@Override
	protected void initTask(FragmentActivity activity)
	{
		_context = activity.getApplicationContext();
		// The mode is read once, when the task starts; a change made later does not affect this
		// listing.
		_sortMode = UserSettings.getSettings(_context).getFilesSortMode();
	}

	@Override
	protected void doWork(TaskState state) throws Exception
	{
		Path dir = _location.getCurrentPath();
		// A file path is replaced by its folder, and the location is updated so that
		// Listing.location names the folder that was listed. A file without a base path is listed
		// as it is.
		if(!dir.isDirectory() && dir.getBasePath() != null)
		{
			dir = dir.getBasePath();
			_location.setCurrentPath(dir);
		}
		ArrayList<IFSBrowserRecord> res = new ArrayList<IFSBrowserRecord>();
		for(Path p : Util.listDir(dir.getDirectory()))
		{
			// A cancelled task sets no result.
			if(state.isTaskCancelled())
				return;
			try
			{
				res.add(createRecord(_location, p, _context));
			}
			catch(IOException e)
			{
				// An entry that can't be read is logged and left out; the rest of the folder is
				// still listed.
				Logger.log(e);
			}
		}
		Collections.sort(res, getComparator(_sortMode));
		// ".." is inserted after sorting so it is always first. A folder without a base path gets
		// no "..".
		if(dir.getBasePath() != null)
			res.add(0, new DummyUpDirRecord(dir.getBasePath()));
		state.setResult(new Listing(_location, res));
	}

	private Location _location;
	private Context _context;
	private int _sortMode;

	private static long getTime(Date d)
	{
		return d == null ? 0 : d.getTime();
	}
}
