package com.brinetro.eds.android.activities.filemanager;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinetro.eds.android.activities.LocationAccessFragmentActivity;
import com.brinetro.eds.android.fragments.ContainerBrowserFragment;
import com.brinetro.eds.android.fragments.FSBrowserFragment;
import com.brinetro.eds.android.fragments.TaskFragment;
import com.brinetro.eds.android.helpers.CompatHelper;
import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.android.helpers.drawer.FileManagerDrawerController;
import com.brinetro.eds.android.helpers.locations.LocationsManagerSpec;
import com.brinetro.eds.android.service.FileOpsService;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.locations.Location;
import com.galronix.cybersafe.mobile.R;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

/**
 * The file manager: browses one location at a time in its browser fragment (tag
 * "ContainerBrowserFragment"), reading folders in the background, with a properties and photo
 * panel. Started with a location as the intent data (a closed one is opened first; the internal
 * memory when none is given), to pick paths for a caller (getSelectPathIntent, ACTION_PICK, with
 * "select_location" to choose the location first) or with files sent by another app
 * (ACTION_SEND).
 */
public class FileManagerActivity extends LocationAccessFragmentActivity implements TaskFragment.CallbacksProvider
{
	/**
	 * Starts the file manager to pick paths; the result comes to the fragment (if not null) or
	 * the activity under requestCode. Every kind of location may be browsed.
	 */
	public static void selectPath(Activity activity, Fragment fragment, int requestCode, boolean allowMultiSelect,
			boolean allowFileSelect, boolean allowDirSelect, boolean allowCreateNew) throws IOException
	{
		Intent i = getSelectPathIntent(activity, null, allowMultiSelect, allowFileSelect, allowDirSelect, allowCreateNew,
				true, true, true, true);
		// Chooses where onActivityResult is delivered.
		if(fragment != null)
			fragment.startActivityForResult(i, requestCode);
		else
			activity.startActivityForResult(i, requestCode);
	}

	/**
	 * The intent that picks paths (ACTION_PICK), starting at the location (null: the internal
	 * memory). The result (RESULT_OK) has the location at the first picked path as its data and
	 * all picked paths in its extras (LocationsManagerSpec.getFromIntent reads them).
	 */
	public static Intent getSelectPathIntent(Context context, Location location, boolean allowMultiSelect,
			boolean allowFileSelect, boolean allowDirSelect, boolean allowCreateNew, boolean allowBrowseDevice,
			boolean allowBrowseContainer, boolean allowBrowseCloudStorages, boolean allowBrowseNetworkShares) throws IOException
	{
		Intent i = new Intent(context, FileManagerActivity.class);
		i.setAction(Intent.ACTION_PICK);
		// Without a location, the intent carries no paths and browsing starts at the internal
		// memory.
		if(location != null)
			LocationsManagerSpec.storePathsInIntent(i, location, null);
		i.putExtra(FSBrowserFragment.ARG_ALLOW_MULTI_SELECT, allowMultiSelect);
		i.putExtra(FSBrowserFragment.ARG_ALLOW_FILE_SELECT, allowFileSelect);
		i.putExtra(FSBrowserFragment.ARG_ALLOW_DIR_SELECT, allowDirSelect);
		i.putExtra(FSBrowserFragment.ARG_ALLOW_CREATE_NEW, allowCreateNew);
		i.putExtra(ContainerBrowserFragment.ARG_ALLOW_BROWSE_DEVICE, allowBrowseDevice);
		i.putExtra(ContainerBrowserFragment.ARG_ALLOW_BROWSE_CONTAINER, allowBrowseContainer);
		i.putExtra(ContainerBrowserFragment.ARG_ALLOW_BROWSE_CLOUD_STORAGES, allowBrowseCloudStorages);
		i.putExtra(ContainerBrowserFragment.ARG_ALLOW_BROWSE_NETWORK_SHARES, allowBrowseNetworkShares);
		return i;
	}

	public FileListViewAdapter getAdapter()
	{
		return _adapter;
	}

	public boolean isReadingDir()
	{
		return _isReadingDir;
	}

	public FileManagerDrawerController getDrawerController()
	{
		return _drawer;
	}

	/**
	 * Builds the drawer's entries again (they depend on the launching action).
	 */
	public void reloadDrawer()
	{
		_drawer.reload();
	}

	/**
	 * Reads the location's current folder and shows it; a failure is reported and the shown
	 * folder stays.
	 */
	public void goTo(Location location) throws IOException
	{
		Logger.debug("FileManagerActivity: going to " + location.getCurrentPath());
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction t = fm.beginTransaction();
		// Only one read runs at a time. The old one is cancelled, and its result is ignored in
		// onCompleted.
		TaskFragment old = (TaskFragment) fm.findFragmentByTag(ReadDirTask.TAG);
		if(old != null)
		{
			old.cancel();
			t.remove(old);
		}
		t.add(ReadDirTask.newInstance(location), ReadDirTask.TAG).commit();
	}

	/**
	 * Goes to another folder of the browsed location.
	 */
	public void goTo(Path path) throws IOException
	{
		// A copy keeps the shown location unchanged until the read succeeds; onCompleted then
		// takes listing.location.
		Location loc = _location.copy();
		loc.setCurrentPath(path);
		goTo(loc);
	}

	/**
	 * Shows the properties of the record, or of the selected records when it is null. With
	 * updateOnly the panel is only refreshed if it is shown (as it always is on wide screens).
	 */
	public void showProperties(IFSBrowserRecord record, boolean updateOnly)
	{
		if(updateOnly && !isInfoPanelShown())
			return;
		// Clearing the photo path makes a photo still loading for an earlier record drop its
		// bitmap.
		_photoPath = null;
		_infoImage.setVisibility(View.GONE);
		_infoText.setText(getPropertiesText(record));
		showInfoPanel();
	}

	/**
	 * Shows the image file (loaded in the background) with its properties.
	 */
	public void showPhoto(IFSBrowserRecord record, boolean updateOnly)
	{
		showProperties(record, updateOnly);
		// Checked again because showProperties returned early in the same case.
		if(updateOnly && !isInfoPanelShown())
			return;
		final Path path = record.getPath();
		_photoPath = path;
		new Thread("FileManagerActivity photo")
		{
			@Override
			public void run()
			{
				Bitmap bmp = null;
				try
				{
					// Images larger than PHOTO_SIZE are decoded at a power-of-two scale that keeps
					// both sides at least PHOTO_SIZE.
					bmp = ExecutableFileRecord.loadImage(path, PHOTO_SIZE, PHOTO_SIZE);
				}
				catch(IOException e)
				{
					Logger.log(e);
				}
				final Bitmap res = bmp;
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Only the latest requested photo is shown. A null bitmap (not an image,
						// or unreadable) leaves the image hidden.
						if(res != null && path.equals(_photoPath))
						{
							_infoImage.setImageBitmap(res);
							_infoImage.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		}.start();
	}

	@Override
	public TaskFragment.TaskCallbacks getCallbacks(String fragmentTag)
	{
		// Only the folder-reading task gets callbacks; any other tag gets null.
		return ReadDirTask.TAG.equals(fragmentTag) ? _readDirCallbacks : null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Leaving without a confirmed selection reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.file_manager_activity);
		CompatHelper.setupActionBar(this);
		_adapter = new FileListViewAdapter(this);
		_infoPanel = findViewById(R.id.fileInfoPanel);
		_infoImage = (ImageView) findViewById(R.id.fileInfoImage);
		_infoText = (TextView) findViewById(R.id.fileInfoText);
		// On wide layouts the info panel is always visible beside the list, and back never hides
		// it.
		_isWide = !_settings.disableLargeSceenLayouts() &&
				getResources().getConfiguration().isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE);
		if(_isWide)
			_infoPanel.setVisibility(View.VISIBLE);
		View selectButton = findViewById(R.id.fileManagerSelectButton);
		selectButton.setVisibility(isSelectionMode() ? View.VISIBLE : View.GONE);
		selectButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getBrowserFragment().confirmSelection();
			}
		});
		// Kept from onCreate to onDestroy, so closing the location ends the activity even while it
		// is paused.
		registerReceiver(_locationClosedReceiver, LocationsManagerSpec.getCloseLocationIntentFilter());
		loadLocation(savedInstanceState, true);
	}

	/**
	 * The location is there and open: the browser shows it.
	 */
	@Override
	protected void onLocationLoaded(Bundle savedState)
	{
		FragmentManager fm = getSupportFragmentManager();
		// Restored fragments survive recreation; the tag checks avoid a second browser and a
		// second read while one is still running.
		if(fm.findFragmentByTag(ContainerBrowserFragment.TAG) == null)
			fm.beginTransaction().add(R.id.fileListPanel, ContainerBrowserFragment.newInstance(getIntent()), ContainerBrowserFragment.TAG).commit();
		if(fm.findFragmentByTag(ReadDirTask.TAG) == null)
			try
			{
				goTo(_location);
			}
			catch(IOException e)
			{
				Logger.showAndLog(e);
			}
	}

	/**
	 * Back from another screen or app, the folder is read again: files may have changed. While
	 * shown, it is read again when a file operation ends.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		// False on the first resume, so the read started by onLocationLoaded isn't repeated.
		if(_wasPaused)
			readFolderAgain();
		_wasPaused = false;
		// Registered only while resumed; onPause must unregister exactly this receiver, or
		// unregisterReceiver throws IllegalArgumentException.
		registerReceiver(_fileOperationCompletedReceiver, new IntentFilter(FileOpsService.BROADCAST_FILE_OPERATION_COMPLETED));
	}

	@Override
	protected void onPause()
	{
		unregisterReceiver(_fileOperationCompletedReceiver);
		super.onPause();
		_wasPaused = true;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// Runs after onCreate has set the content view the drawer attaches to.
		_drawer.init(savedInstanceState);
		_drawer.onPostCreate();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		_drawer.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return _drawer.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		_drawer.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy()
	{
		unregisterReceiver(_locationClosedReceiver);
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		if(_drawer.onBackPressed())
			return;
		// On narrow screens the panel replaces the list, so back brings the list back before
		// leaving.
		if(!_isWide && isInfoPanelShown())
		{
			_infoPanel.setVisibility(View.GONE);
			findViewById(R.id.fileListPanel).setVisibility(View.VISIBLE);
			return;
		}
		super.onBackPressed();
	}

	private static final int PHOTO_SIZE = 512;

	private final TaskFragment.TaskCallbacks _readDirCallbacks = new TaskFragment.TaskCallbacks()
	{
		@Override
		public void onPrepare(Bundle args)
		{
			setReadingDir(true);
		}

		@Override
		public void onResumeUI(Bundle args)
		{
			// Also set on resume, so the menu reflects a read that was still running when the UI
			// came back.
			setReadingDir(true);
		}

		@Override
		public void onSuspendUI(Bundle args)
		{
		}

		@Override
		public void onCompleted(Bundle args, TaskFragment.Result result)
		{
			setReadingDir(false);
			// A cancelled read changes nothing shown, but the reading flag is still cleared first.
			if(result.isCancelled())
				return;
			try
			{
				ReadDirTask.Listing listing = (ReadDirTask.Listing) result.getResult();
				_location = listing.location;
				_adapter.setRecords(listing.records);
				ActionBar ab = getActionBar();
				if(ab != null)
				{
					ab.setTitle(_location.getTitle());
					ab.setSubtitle(_location.getCurrentPath().getPathString());
				}
				ContainerBrowserFragment f = getBrowserFragment();
				if(f != null)
				{
					f.onFileListLoaded();
					f.showHintsIfNeeded();
				}
			}
			catch(Throwable e)
			{
				Logger.showAndLog(e);
			}
		}

		@Override
		public void onUpdateUI(Object state)
		{
		}
	};

	/**
	 * Ends the activity when its location is closed.
	 */
	private final BroadcastReceiver _locationClosedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Uri uri = intent.getParcelableExtra(LocationsManagerSpec.ARG_LOCATION_URI);
			try
			{
				// Ids are compared, so any copy of the browsed location counts. An unknown URI
				// throws and is only logged.
				if(uri != null && _locationsManager.getLocation(uri).getId().equals(_location.getId()))
					finish();
			}
			catch(Exception e)
			{
				Logger.log(e);
			}
		}
	};

	private final BroadcastReceiver _fileOperationCompletedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			readFolderAgain();
		}
	};

	private final FileManagerDrawerController _drawer = new FileManagerDrawerController(this);
	private FileListViewAdapter _adapter;
	private boolean _isReadingDir, _isWide, _wasPaused;
	private View _infoPanel;
	private ImageView _infoImage;
	private TextView _infoText;
	private Path _photoPath;

	private ContainerBrowserFragment getBrowserFragment()
	{
		return (ContainerBrowserFragment) getSupportFragmentManager().findFragmentByTag(ContainerBrowserFragment.TAG);
	}

	/**
	 * Reads the shown folder again, unless a folder is being read.
	 */
	private void readFolderAgain()
	{
		// Nothing happens before the browser fragment exists, or while a read is running.
		if(getBrowserFragment() != null && getSupportFragmentManager().findFragmentByTag(ReadDirTask.TAG) == null)
			try
			{
				goTo(_location);
			}
			catch(IOException e)
			{
				Logger.showAndLog(e);
			}
	}

	private boolean isSelectionMode()
	{
		return Intent.ACTION_PICK.equals(getIntent().getAction()) ||
				getIntent().getBooleanExtra(FSBrowserFragment.ARG_SELECT_LOCATION, false);
	}

	private void setReadingDir(boolean val)
	{
		_isReadingDir = val;
		// Rebuilds the options menu so items that depend on isReadingDir update.
		invalidateOptionsMenu();
	}

	private boolean isInfoPanelShown()
	{
		return _infoPanel.getVisibility() == View.VISIBLE;
	}

	private void showInfoPanel()
	{
		_infoPanel.setVisibility(View.VISIBLE);
		if(!_isWide)
			findViewById(R.id.fileListPanel).setVisibility(View.GONE);
	}

	private String getPropertiesText(IFSBrowserRecord record)
	{
		if(record == null)
		{
			FSBrowserFragment f = getBrowserFragment();
			// Without the browser fragment, the panel reports zero selected files of size zero.
			Collection<IFSBrowserRecord> sel = f == null ? Collections.<IFSBrowserRecord>emptyList() : f.getSelectedRecords();
			long size = 0;
			for(IFSBrowserRecord r : sel)
				size += r.getSize();
			return getString(R.string.fm_selected_files, sel.size()) + "\n" + getString(R.string.size) + ": " +
					Formatter.formatFileSize(this, size);
		}
		StringBuilder sb = new StringBuilder(record.getName()).append('\n');
		sb.append(getString(R.string.fm_path)).append(": ").append(record.getPath().getPathString()).append('\n');
		if(record.isFile())
			sb.append(getString(R.string.size)).append(": ").append(Formatter.formatFileSize(this, record.getSize())).append('\n');
		if(record.getModificationDate() != null)
			sb.append(getString(R.string.fm_modified)).append(": ")
					.append(DateFormat.getDateFormat(this).format(record.getModificationDate())).append(' ')
					.append(DateFormat.getTimeFormat(this).format(record.getModificationDate()));
		return sb.toString();
	}
}
