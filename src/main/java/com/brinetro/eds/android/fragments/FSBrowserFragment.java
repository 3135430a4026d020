package com.brinetro.eds.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.brinetro.eds.android.activities.filemanager.FileManagerActivity;
import com.brinetro.eds.android.activities.filemanager.IFSBrowserRecord;
import com.brinetro.eds.android.dialogs.SingleChoiceDialog;
import com.brinetro.eds.android.errors.UserException;
import com.brinetro.eds.android.helpers.CompatHelper;
import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.android.helpers.ProgressDialogTaskFragmentCallbacks;
import com.brinetro.eds.android.helpers.TempFilesMonitor;
import com.brinetro.eds.android.helpers.locations.LocationsManagerSpec;
import com.brinetro.eds.android.service.FileOpsService;
import com.brinetro.eds.android.settings.UserSettings;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.util.Util;
import com.brinetro.eds.locations.DeviceBasedLocation;
import com.brinetro.eds.locations.Location;
import com.brinetro.eds.server.EdsServer;
import com.galronix.cybersafe.mobile.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Shows the folder its host FileManagerActivity has read: a click opens a folder or a file (a file
 * of an encrypted location is decrypted to the temporary folder first, media is streamed through
 * EdsServer unless that is off), single or multi selection, a new folder, and in pick or
 * select_location mode returns the chosen path(s) to the caller. The selection flags are read
 * from the arguments over the defaults a subclass sets before onCreate.
 */
public abstract class FSBrowserFragment extends Fragment
{
	/**
	 * Decrypts a file of the location to its mirror in the temporary folder, then views the copy
	 * with another app.
	 */
	public static class OpenFileTask extends TaskFragment
	{
		public static final String TAG = "OpenFileTask";

		public static OpenFileTask newInstance(Location location, Path path)
		{
			OpenFileTask t = new OpenFileTask();
			// A copy, so that later navigation in the browser doesn't change the location the task
			// reads.
			t._location = location.copy();
			t._path = path;
			return t;
		}

		/**
		 * The copy of the file in the location's mirror folder, under the same path.
		 */
		public static File copyToTemp(Context context, Location location, Path path) throws IOException
		{
			// Each location has its own mirror in the work folder, keyed by its id.
			Location mirror = FileOpsService.getLocationMirror(UserSettings.getSettings(context).getWorkDir(), context, location.getId());
			Path dstFolder = mirror.getCurrentPath().combine(path.getPathUtil().getParentPath().toString());
			// Creating the folder and copying happen together under the lock held on
			// TempFilesMonitor's sync object.
			synchronized(TempFilesMonitor.getMonitor(context).getSyncObject())
			{
				dstFolder.makeFullPath();
				Path dst = dstFolder.combine(path.getFileName());
				Util.copyFile(path, dst);
				// The mirror's path string is used as a device file path.
				return new File(dst.getPathString());
			}
		}

		@Override
		protected void initTask(FragmentActivity activity)
		{
			_context = activity.getApplicationContext();
		}

		@Override
		protected void doWork(TaskState state) throws Exception
		{
			state.setResult(copyToTemp(_context, _location, _path));
		}

		@Override
		protected TaskCallbacks getTaskCallbacks(final Activity activity)
		{
			return new ProgressDialogTaskFragmentCallbacks((FragmentActivity) activity, R.string.copying_to_temp_folder)
			{
				@Override
				public void onCompleted(Bundle args, TaskFragment.Result result)
				{
					super.onCompleted(args, result);
					try
					{
						File f = (File) result.getResult();
						// The MIME type comes from the original file's extension.
						viewFile(activity, Uri.fromFile(f), FileOpsService.getMimeTypeFromExtension(activity, _path));
					}
					catch(Throwable e)
					{
						Logger.showAndLog(e);
					}
				}
			};
		}

		private Location _location;
		private Path _path;
		private Context _context;
	}

	/**
	 * Asks for the name of a new folder in the current folder of the browser it targets.
	 */
	public static class NewFolderDialog extends DialogFragment
	{
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			final EditText edit = new EditText(getActivity());
			edit.setSingleLine(true);
			return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.new_dir)
					.setView(edit)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Nothing happens if the target browser is gone or the name is blank
							// after trimming.
							FSBrowserFragment f = (FSBrowserFragment) getTargetFragment();
							String name = edit.getText().toString().trim();
							if(f != null && !name.isEmpty())
								f.createFolder(name);
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.create();
		}
	}

	/**
	 * Lets the user pick the order of the list, a Preferences.FB_SORT_* mode (its position in
	 * R.array.sort_modes), stores it and reads the folder again.
	 */
	public static class SortDialog extends SingleChoiceDialog<String>
	{
		@Override
		protected void onLoadItems()
		{
			// The position of an entry is stored as the sort mode, so R.array.sort_modes must list
			// the modes in FB_SORT_* value order.
			fillList(Arrays.asList(getResources().getStringArray(R.array.sort_modes)));
		}

		@Override
		protected int getCheckedItem()
		{
			// The stored mode doubles as the checked row.
			return UserSettings.getSettings(getActivity()).getFilesSortMode();
		}

		@Override
		protected void onItemSelected(int position, String item)
		{
			UserSettings.getSettings(getActivity()).setFilesSortMode(position);
			FileManagerActivity host = (FileManagerActivity) getActivity();
			try
			{
				// Going to the same location reads the folder again in the new order.
				host.goTo(host.getLocation());
			}
			catch(IOException e)
			{
				Logger.showAndLog(e);
			}
		}

		@Override
		protected String getTitle()
		{
			return getString(R.string.sort);
		}
	}

	public static final String
			ARG_ALLOW_FILE_SELECT = "allow_file_select",
			ARG_ALLOW_DIR_SELECT = "allow_dir_select",
			ARG_ALLOW_MULTI_SELECT = "allow_multi_select",
			ARG_ALLOW_CREATE_NEW = "allow_create_new",
			ARG_ACTION_PICK = "action_pick",
			ARG_SELECT_LOCATION = "select_location";

	/**
	 * A click opens the record; in multi-select mode a click checks or unchecks it.
	 */
	public static final int MODE_SINGLE = 0, MODE_MULTI_SELECT = 1;

	/**
	 * Views the file with another app.
	 */
	public static void viewFile(Context context, Uri uri, String mimeType)
	{
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(uri, mimeType);
		// Lets the viewing app read a URI that needs a grant.
		i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try
		{
			context.startActivity(i);
		}
		catch(ActivityNotFoundException e)
		{
			// When no app handles the type, the error is shown and not thrown.
			Logger.showAndLog(e);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		_locationsManager = LocationsManagerSpec.getLocationsManager();
		_settings = UserSettings.getSettings(getActivity());
		Bundle args = getArguments();
		if(args != null)
		{
			// A flag missing from the arguments keeps the value the subclass set before onCreate.
			_allowFileSelect = args.getBoolean(ARG_ALLOW_FILE_SELECT, _allowFileSelect);
			_allowDirSelect = args.getBoolean(ARG_ALLOW_DIR_SELECT, _allowDirSelect);
			_allowMultiSelect = args.getBoolean(ARG_ALLOW_MULTI_SELECT, _allowMultiSelect);
			_allowCreateNew = args.getBoolean(ARG_ALLOW_CREATE_NEW, _allowCreateNew);
		}
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(getLayoutResId(), container, false);
		_fileListView = (ListView) view.findViewById(android.R.id.list);
		_fileListView.setAdapter(getHost().getAdapter());
		// The view follows _mode, which can change before the view exists (turnMultiSelectOn/Off).
		_fileListView.setChoiceMode(_mode == MODE_MULTI_SELECT ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
		_fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				onRecordClick(position);
			}
		});
		_fileListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
			{
				// Fires for keyboard or trackball highlight, not for touch clicks.
				onCurrentFileChanged((IFSBrowserRecord) _fileListView.getItemAtPosition(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				onCurrentFileChanged(null);
			}
		});
		return view;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		MenuItem mi = menu.findItem(getNewDirMenuItemId());
		if(mi != null)
		{
			Location loc = getHost().getLocation();
			// Hidden when there is no location, the location is read-only, or a folder is being
			// read.
			mi.setVisible(_allowCreateNew && loc != null && !loc.isReadOnly() && !getHost().isReadingDir());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == getNewDirMenuItemId())
		{
			NewFolderDialog d = new NewFolderDialog();
			// The target fragment lets the dialog call createFolder on this browser.
			d.setTargetFragment(this, 0);
			d.show(getFragmentManager(), "NewFolderDialog");
			return true;
		}
		if(item.getItemId() == R.id.sort)
		{
			new SortDialog().show(getFragmentManager(), "SortDialog");
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The host read a folder: the old selection is dropped.
	 */
	public void onFileListLoaded()
	{
		if(_fileListView != null)
		{
			// Old checked positions would otherwise mark the wrong rows of the new listing.
			_fileListView.clearChoices();
			_fileListView.invalidateViews();
		}
		onSelectionChanged();
	}

	/**
	 * The Select button of pick and select_location mode: returns the checked records that may be
	 * picked or, when none is checked and folders may be picked, the current folder.
	 */
	public void confirmSelection()
	{
		try
		{
			ArrayList<Path> paths = new ArrayList<Path>();
			for(IFSBrowserRecord rec : getSelectedRecords())
				if(rec.isFile() ? _allowFileSelect : _allowDirSelect)
					paths.add(rec.getPath());
			// With nothing checked, the current folder is returned if folders may be picked or in
			// select_location mode.
			if(paths.isEmpty() && (_allowDirSelect || isSelectLocation()))
				paths.add(getHost().getLocation().getCurrentPath());
			if(!paths.isEmpty())
				returnPaths(_allowMultiSelect ? paths : paths.subList(0, 1));
		}
		catch(IOException e)
		{
			Logger.showAndLog(e);
		}
	}

	/**
	 * True when the browser picks a path for a caller.
	 */
	public boolean isSelectionMode()
	{
		return isActionPick() || isSelectLocation();
	}

	public boolean isActionPick()
	{
		return getArguments() != null && getArguments().getBoolean(ARG_ACTION_PICK, false);
	}

	public boolean allowMultiSelect()
	{
		return _allowMultiSelect;
	}

	public ArrayList<IFSBrowserRecord> getSelectedRecords()
	{
		ArrayList<IFSBrowserRecord> res = new ArrayList<IFSBrowserRecord>();
		SparseBooleanArray checked = _fileListView == null ? null : _fileListView.getCheckedItemPositions();
		if(checked != null)
			for(int i = 0; i < checked.size(); i++)
			{
				int pos = checked.keyAt(i);
				// Positions past the end of a shorter new listing are skipped, as are rows like
				// "..".
				if(checked.valueAt(i) && pos < _fileListView.getCount())
				{
					IFSBrowserRecord rec = (IFSBrowserRecord) _fileListView.getItemAtPosition(pos);
					if(rec.allowSelect())
						res.add(rec);
				}
			}
		return res;
	}

	public ArrayList<Path> getPathsFromRecords(Iterable<IFSBrowserRecord> records)
	{
		ArrayList<Path> res = new ArrayList<Path>();
		for(IFSBrowserRecord rec : records)
			res.add(rec.getPath());
		return res;
	}

	public boolean hasSelectedItems()
	{
		return !getSelectedRecords().isEmpty();
	}

	public int getCurrentMode()
	{
		return _mode;
	}

	public ListView getListView()
	{
		return _fileListView;
	}

	public void turnMultiSelectOn()
	{
		_mode = MODE_MULTI_SELECT;
		if(_fileListView != null)
			_fileListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// The menu is rebuilt so that items depending on the mode are updated.
		CompatHelper.invalidateOptionsMenu(getActivity());
	}

	public void turnMultiSelectOff()
	{
		_mode = MODE_SINGLE;
		if(_fileListView != null)
		{
			// Choices are cleared before checks are turned off, so no stale checked state is left
			// behind.
			_fileListView.clearChoices();
			_fileListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
			_fileListView.invalidateViews();
		}
		onSelectionChanged();
	}

	protected boolean _allowFileSelect, _allowDirSelect, _allowMultiSelect, _allowCreateNew;
	protected ListView _fileListView;
	protected LocationsManagerSpec _locationsManager;
	protected UserSettings _settings;

	protected abstract int getLayoutResId();

	/**
	 * The options menu item that makes a new folder.
	 */
	protected abstract int getNewDirMenuItemId();

	protected FileManagerActivity getHost()
	{
		return (FileManagerActivity) getActivity();
	}

	/**
	 * The checked records changed.
	 */
	protected void onSelectionChanged()
	{
		CompatHelper.invalidateOptionsMenu(getActivity());
	}

	/**
	 * A record got checked.
	 */
	protected void onItemChecked(IFSBrowserRecord record)
	{
		onSelectionChanged();
	}

	/**
	 * The highlighted record changed (null: none).
	 */
	protected void onCurrentFileChanged(IFSBrowserRecord record)
	{
	}

	/**
	 * Views the file: a device file as it is, media of other locations through the streaming
	 * server unless it is off, anything else as a decrypted temporary copy.
	 */
	protected void openFile(IFSBrowserRecord record) throws IOException, UserException
	{
		Location loc = getHost().getLocation();
		Path path = record.getPath();
		String mime = FileOpsService.getMimeTypeFromExtension(getActivity(), path);
		// Device files are opened in place, with no copy.
		if(loc instanceof DeviceBasedLocation)
			viewFile(getActivity(), Uri.fromFile(new File(path.getPathString())), mime);
		else if((mime.startsWith("audio/") || mime.startsWith("video/")) && !_settings.disableMediaFilesStreaming())
		{
			EdsServer server = EdsServer.getInstance();
			// The streaming server starts on demand, before its URI is handed out.
			server.start();
			viewFile(getActivity(), server.getFileUri(loc, path), mime);
		}
		else
		{
			// The limit is in MiB; 1024L keeps the product a long, e.g. 50 gives 52,428,800 bytes.
			if(record.getSize() > 1024L * 1024 * _settings.getMaxTempFileSize())
				throw new UserException(getActivity(), R.string.err_temp_file_is_too_big);
			// Copying runs as a task fragment; OpenFileTask's callbacks open the copy when it is
			// done.
			getFragmentManager().beginTransaction().add(OpenFileTask.newInstance(loc, path), OpenFileTask.TAG).commit();
		}
	}

	private int _mode = MODE_SINGLE;

	private boolean isSelectLocation()
	{
		return getArguments() != null && getArguments().getBoolean(ARG_SELECT_LOCATION, false);
	}

	private void onRecordClick(int position)
	{
		IFSBrowserRecord rec = (IFSBrowserRecord) _fileListView.getItemAtPosition(position);
		if(_mode == MODE_MULTI_SELECT && rec.allowSelect())
		{
			// In multiple-choice mode the list has already toggled the row, so this reads the new
			// state.
			if(_fileListView.isItemChecked(position))
				onItemChecked(rec);
			else
				onSelectionChanged();
			return;
		}
		if(_mode == MODE_MULTI_SELECT)
			_fileListView.setItemChecked(position, false);
		try
		{
			if(rec.isDirectory())
				getHost().goTo(rec.getPath());
			else
			{
				onCurrentFileChanged(rec);
				if(isSelectionMode())
				{
					// When files may not be picked, clicking a file does nothing.
					if(_allowFileSelect)
						returnPaths(Collections.singletonList(rec.getPath()));
				}
				else
					openFile(rec);
			}
		}
		catch(Exception e)
		{
			Logger.showAndLog(e);
		}
	}

	private void createFolder(String name)
	{
		try
		{
			getHost().getLocation().getCurrentPath().combine(name).getDirectory().create();
			// The current folder is read again so the new folder appears.
			getHost().goTo(getHost().getLocation());
		}
		catch(IOException e)
		{
			Logger.showAndLog(e);
		}
	}

	/**
	 * Ends the activity with the paths: the result data is the location at the first path, the
	 * extras hold all of them (LocationsManagerSpec.storePathsInIntent).
	 */
	private void returnPaths(List<Path> paths)
	{
		// A copy, so the host's location keeps its current path.
		Location loc = getHost().getLocation().copy();
		// paths must not be empty; the first one becomes the result's location.
		loc.setCurrentPath(paths.get(0));
		Intent data = new Intent();
		LocationsManagerSpec.storePathsInIntent(data, loc, paths);
		getActivity().setResult(Activity.RESULT_OK, data);
		getActivity().finish();
	}
}
