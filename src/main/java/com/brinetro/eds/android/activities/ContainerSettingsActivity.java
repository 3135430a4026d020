/*
 * A settings screen for a container-based location, built from property editors that a
 * PropertiesManager lists and restores. onCreate creates the editors, then loads the location;
 * onLocationLoaded fills in the external settings (mount path, auto-mount, read-only, saved
 * password, pattern password). It enables the internal editors (space, cloud sync, password
 * change) only while the container is open or mounted, and otherwise offers a button that opens it
 * through OpenerUI. Work that touches the container runs in TaskFragment subclasses: each reads
 * the activity's location in initTask and reports back through one of the activity's callback
 * factories. Pressing back saves the external settings at once and, if a share-mode change
 * happened, starts WriteSettingsTask, which finishes the activity when done.
 */
package com.brinetro.eds.android.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.format.Formatter;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galronix.cybersafe.mobile.R;
import com.galronix.cybersafe.mobile.certs.CertManager;
import com.galronix.cybersafe.mobile.certs.activities.AdminKeyActivity;
import com.galronix.cybersafe.mobile.sync.CloudStorageLocationBase;
import com.galronix.cybersafe.mobile.sync.SyncState;
import com.brinetro.eds.ApplicationException;
import com.brinetro.eds.IVolumeLayout;
import com.brinetro.eds.android.activities.filemanager.FileManagerActivity;
import com.brinetro.eds.android.dialogs.PasswordForPatternDialog;
import com.brinetro.eds.android.fragments.TaskFragment;
import com.brinetro.eds.android.helpers.ActivityResultHandler;
import com.brinetro.eds.android.helpers.CompatHelper;
import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.android.helpers.Preferences;
import com.brinetro.eds.android.helpers.ProgressDialogTaskFragmentCallbacks;
import com.brinetro.eds.android.helpers.locations.ContainerBasedLocationSpec;
import com.brinetro.eds.android.helpers.locations.LocationsManagerSpec;
import com.brinetro.eds.android.helpers.locations.OpenerUI;
import com.brinetro.eds.android.settings.ButtonPropertyEditor;
import com.brinetro.eds.android.settings.CheckBoxPropertyEditor;
import com.brinetro.eds.android.settings.PathPropertyEditor;
import com.brinetro.eds.android.settings.PropertiesManager;
import com.brinetro.eds.android.settings.PropertyEditor;
import com.brinetro.eds.android.settings.StaticPropertyEditor;
import com.brinetro.eds.crypto.SimpleCrypto;
import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.RandomAccessIO;
import com.brinetro.eds.locations.ContainerBasedLocation;
import com.brinetro.eds.locations.Location;
import com.brinetro.eds.locations.LocationsManager;
import com.brinetro.eds.locations.Openable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * The activity is the host for OpenerUI, which asks for the password and opens the container. It
 * is also the host for each PropertyEditor, which reaches the activity's context and
 * PropertiesManager through getContext and getPropertiesManager.
 */
@SuppressLint("TrulyRandom")
public class ContainerSettingsActivity extends LocationAccessFragmentActivity implements OpenerUI.OpenerHost, PropertyEditor.Host
{
	/**
	 * Intent action that drives the screen straight into enabling cloud sync once the container is
	 * loaded or opened; if sync is already on, the activity shows a toast and finishes.
	 */
	public static final String ACTION_ENABLE_SHARING = "com.brinetro.eds.android.ACTION_ENABLE_SHARING";
	/**
	 * Optional intent extra with the remote folder Uri; when present, enabling sharing skips the
	 * folder picker and starts ChangeShareModeTask with this Uri.
	 */
	public static final String EXTRA_REMOTE_LOCATION_URI = "com.brinetro.eds.android.REMOTE_LOCATION_URI";

	/**
	 * The result starts as RESULT_CANCELED, so any exit other than a successful onBackPressed
	 * reports a cancel. Editors are created before loadLocation so their ids are set when
	 * onLocationLoaded reads the settings.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.container_settings);
		setResult(RESULT_CANCELED);
		ListView lv = (ListView)findViewById(android.R.id.list);
		_propertiesManager.initListView(lv);
		
		_opener.onCreate(savedInstanceState);
		
		createProperties();		
		
		// Kept so readSettings and readInternalSettings restore editor values from the saved
		// bundle instead of the location; readSettings clears it afterwards.
		_state = savedInstanceState;
		loadLocation(savedInstanceState, false);
				
	}	
	
	/**
	 * Reports the location Uri as RESULT_OK with a folder type, then saves. If anything throws,
	 * the error is shown and logged and super.onBackPressed is skipped, so the activity stays
	 * open. When internal settings were modified, save also starts WriteSettingsTask, whose
	 * callback finishes the activity after the write.
	 */
	@Override    
	public void onBackPressed() 
	{
		try
		{
		    Intent data = new Intent();
		    data.setDataAndType(_location.getLocationUri(), "resource/folder");
		    setResult(RESULT_OK, data);
			save();
			super.onBackPressed();
		}
		catch (Exception e)
		{
	    	Logger.showAndLog(e);
	    }
		
	}
	
	@Override
	public Context getContext() 
	{
		return this;
	}

	@Override
	public PropertiesManager getPropertiesManager() 
	{
		return _propertiesManager;
	}
	
	/**
	 * Owns every property editor; addProperty returns the id that the property id fields below
	 * keep for later lookups.
	 */
	private final PropertiesManager _propertiesManager = new PropertiesManager();
	/**
	 * Collects Runnables added while an activity result is delivered; onResume calls handle on it,
	 * so the share-mode task is started from there instead of from inside the result callback.
	 */
	private final ActivityResultHandler _resHandler = new ActivityResultHandler();
		
	@Override
	public FragmentActivity getActivity()
	{
		return this;
	}
	@Override
	public OpenerUI getOpenerUI() 
	{
		return _opener;
	}
	
	/**
	 * The opener's state and every editor's current value both go into the bundle; onCreate passes
	 * that bundle back to the opener and keeps it in _state for readSettings.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		_opener.onSaveInstanceState(outState);
		_propertiesManager.saveProperties(outState);
		
	}
	
	/**
	 * The opener sees each result first; the properties manager receives it only when the opener
	 * does not claim it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(!_opener.onActivityResult(requestCode, resultCode, data))
			_propertiesManager.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Callbacks for WriteSettingsTask. getResult rethrows any task error, which is then shown and
	 * logged and leaves the activity open. On success the activity finishes only if the task was
	 * created with ARG_FIN_ACTIVITY set.
	 */
	public TaskFragment.TaskCallbacks getWriteSettingsTaskCallbacks()
	{
		return new ProgressDialogTaskFragmentCallbacks(this, R.string.saving_changes)
		{
			@Override
			public void onCompleted(Bundle args, TaskFragment.Result result)
			{
				super.onCompleted(args, result);
				try
				{
					result.getResult();
					if(args.getBoolean(WriteSettingsTask.ARG_FIN_ACTIVITY, false))
						finish();
				}
				catch (Throwable e) 
				{
					Logger.showAndLog(e);
				}
			}
		};
	}
	
	/**
	 * Callbacks for ChangeShareModeTask. On success the internal settings are marked modified so
	 * the next save writes them. _initCloudSync records whether sharing was just enabled, which is
	 * the case when the remote location argument is non-null. The sharing editor is reloaded to
	 * show the new mode, and with ACTION_ENABLE_SHARING save runs at once.
	 */
	public TaskFragment.TaskCallbacks getChangeShareModeTaskCallbacks()
	{
		return new ProgressDialogTaskFragmentCallbacks(this, R.string.loading)
		{
			@Override
			public void onCompleted(Bundle args, TaskFragment.Result result)
			{
				super.onCompleted(args, result);
				try
				{
					result.getResult();
					_isIntSettingsModified = true;
					_initCloudSync = args.getParcelable(ChangeShareModeTask.ARG_REMOTE_LOCATION)!=null;
					readInternalSettings();
					if(ACTION_ENABLE_SHARING.equals(getIntent().getAction()))
						save();
				}
				catch (Throwable e) 
				{
					Logger.showAndLog(e);
				}
			}
		};
	}
	
	/**
	 * Errors are read with getError instead of getResult, so nothing is thrown here and the
	 * activity is never finished by this callback.
	 */
	public TaskFragment.TaskCallbacks getChangeContainerPasswordCallbacks()
	{
		return new ProgressDialogTaskFragmentCallbacks(this, R.string.creating_container)
		{
			@Override
			public void onCompleted(Bundle args, TaskFragment.Result result)
			{
				super.onCompleted(args, result);
				if(result.getError() != null)
					Logger.showAndLog(result.getError());
			}
		};
	}
	
	/**
	 * Rewrites the container's volume layout with a new password taken from the PasswordActivity
	 * result bundle passed as the fragment arguments.
	 */
	public static class ChangePasswordTask extends TaskFragment
	{
		
		public static ChangePasswordTask newInstance(Bundle args)
		{
			ChangePasswordTask f = new ChangePasswordTask();
			f.setArguments(args);
			return f;
		}		
	
		/**
		 * The cast requires the activity's location to be a ContainerBasedLocation, which
		 * onLocationLoaded checks before any editor can start this task.
		 */
		@Override
		protected void initTask(FragmentActivity activity)
		{
			_locationsManager = LocationsManagerSpec.getLocationsManager();
			_container = (ContainerBasedLocation)((LocationAccessFragmentActivity)activity).getLocation();
		}		
	
		@Override
		protected void doWork(TaskState state) throws Exception 
		{
			changeContainerPassword();			
		}
	
		@Override
		protected TaskCallbacks getTaskCallbacks(Activity activity)
		{
			return ((ContainerSettingsActivity)activity).getChangeContainerPasswordCallbacks();
		}
		
	    /**
	     * The new password is set on the in-memory volume layout first, then the whole layout is
	     * written through a write-mode stream on the container file. The finally block closes the
	     * stream even when the write throws.
	     */
	    private void changeContainerPassword() throws IOException, ApplicationException
	    {	      
	    	IVolumeLayout vl = _container.getEdsContainer().getVolumeLayout();      
	        setPassword(vl);
        	RandomAccessIO io = _container.getContainerLocation().getCurrentPath().getFile().getRandomAccessIO(File.AccessMode.Write);
	        try
	        {
	        	vl.write(io);
	        }
	        finally
	        {
		    	io.close();
	        }	        
	    }
	    
	    /**
	     * The password bytes come from the argument bundle through
	     * PasswordActivity.getPasswordWithAppliedKeyfiles, which is given the locations manager.
	     */
	    private void setPassword(IVolumeLayout vl) throws IOException
	    {	        
	        byte[] pass = PasswordActivity.getPasswordWithAppliedKeyfiles(_locationsManager, getArguments());        
	        vl.setPassword(pass);
	    }	 
	    
	    private LocationsManagerSpec _locationsManager;
		private ContainerBasedLocation _container;
		
	    public static final String TAG = "ChangePasswordTask";
	}
	
	/**
	 * Writes the container's internal settings, after first rebuilding the sync state when
	 * ARG_INIT_SYNC is set.
	 */
	public static class WriteSettingsTask extends TaskFragment
	{
		public static final String TAG = "WriteSettingsTask";
		public static final String ARG_FIN_ACTIVITY = "com.brinetro.eds.android.activities.FIN_ACTIVITY";	
		public static final String ARG_INIT_SYNC = "com.brinetro.eds.android.activities.INIT_SYNC";
		
		
		/**
		 * finActivity decides whether the activity finishes on success; the activity passes
		 * _initCloudSync as initSync.
		 */
		public static WriteSettingsTask newInstance(boolean finActivity, boolean initSync) 
		{	
			Bundle args = new Bundle();
			args.putBoolean(ARG_FIN_ACTIVITY, finActivity);
			args.putBoolean(ARG_INIT_SYNC, initSync);
			WriteSettingsTask f = new WriteSettingsTask();
			f.setArguments(args);
			return f;
		}	
		
		@Override
		protected void initTask(FragmentActivity activity)
		{
			_target = (ContainerBasedLocationSpec)((LocationAccessFragmentActivity)activity).getLocation();
		}	
		
		private ContainerBasedLocationSpec _target;

		/**
		 * Sync is set up only when it was requested and the container has sync enabled. The
		 * existing default state file is deleted first, so initSync saves a fresh SyncState.
		 * applyInternalSettings and then writeInternalSettings run whether or not sync was set up.
		 */
		@Override
		protected void doWork(TaskState state) throws Exception 
		{
			if(getArguments().getBoolean(ARG_INIT_SYNC) && _target.isSyncEnabled())
			{
				Path stateFile = SyncState.getDefaultStateFilePath(_target.getFS());
				if(stateFile.exists())
					stateFile.getFile().delete();
				initSync(_target);
			}
			_target.applyInternalSettings();
			_target.writeInternalSettings();
		}

		@Override
		protected TaskCallbacks getTaskCallbacks(Activity activity)
		{
			return ((ContainerSettingsActivity)activity).getWriteSettingsTaskCallbacks();
		}
		
		/**
		 * Pairs a copy of the local container with the remote location parsed from the stored sync
		 * path, and saves the resulting SyncState. The cast requires that path to resolve to a
		 * CloudStorageLocationBase.
		 */
		private void initSync(ContainerBasedLocationSpec cont) throws Exception
		{			
			ContainerBasedLocationSpec localLoc = (ContainerBasedLocationSpec)cont.copy();
			CloudStorageLocationBase remoteLoc = (CloudStorageLocationBase)LocationsManagerSpec.getLocationsManager().getLocation(Uri.parse(cont.getInternalSettings().getSyncPath()));       
			SyncState syncState = new SyncState(localLoc, remoteLoc);       
			syncState.save();
		}
	}	
	
	/**
	 * Changes the container's sync path in memory only; the change reaches the container when
	 * WriteSettingsTask runs on save.
	 */
	public static class ChangeShareModeTask extends TaskFragment
	{
		public static final String ARG_REMOTE_LOCATION = "com.galronix.cybersafe.mobile.REMOTE_LOCATION";
		
		/**
		 * The Uri is stored under ARG_REMOTE_LOCATION; getChangeShareModeTaskCallbacks reads the
		 * same key to decide _initCloudSync.
		 */
		public static ChangeShareModeTask newInstance(Uri remoteLocation) 
		{	
			Bundle args = new Bundle();
			args.putParcelable(ARG_REMOTE_LOCATION, remoteLocation);
			ChangeShareModeTask f = new ChangeShareModeTask();
			f.setArguments(args);
			return f;
		}
		
		/**
		 * Reads the location through getActivity rather than through the activity parameter.
		 */
		@Override
		protected void initTask(FragmentActivity activity)
		{
			_target = (ContainerBasedLocationSpec)((LocationAccessFragmentActivity)getActivity()).getLocation();
		}		
		
		private ContainerBasedLocationSpec _target;

		@Override
		protected void doWork(TaskState state) throws Exception 
		{			
			// A null remote location means sharing is being turned off
			Uri remoteLocationUri = getArguments().getParcelable(ARG_REMOTE_LOCATION);			
			if(remoteLocationUri!=null)
				enableSharing(_target, remoteLocationUri);
			else
				disableSharing(_target);
		}
		
		@Override
		protected TaskCallbacks getTaskCallbacks(Activity activity)
		{
			return ((ContainerSettingsActivity)activity).getChangeShareModeTaskCallbacks();
		}
		
		/**
		 * Enabling only records the remote Uri as the sync path; the sync state is built later by
		 * WriteSettingsTask.
		 */
		private void enableSharing(ContainerBasedLocationSpec cont, Uri remoteLocationUri)
		{
	        cont.getInternalSettings().setSyncPath(remoteLocationUri.toString());
		}

		/**
		 * Clears the sync path, stops syncing, then removes the default state file if one exists.
		 */
		private void disableSharing(ContainerBasedLocationSpec cont) throws IOException 
		{
			cont.getInternalSettings().setSyncPath(null);	        
	        cont.stopSync(false);
	        Path stateFile = SyncState.getDefaultStateFilePath(cont.getFS());
			if(stateFile.exists())
				stateFile.getFile().delete();
		}
		
		public static final String TAG = "ChangeShareModeTask";
	}
	
	/**
	 * Restored instance bundle. It is non-null only until readSettings finishes, so editors load
	 * from it once and from the location afterwards.
	 */
	private Bundle _state;
	
	/**
	 * True when the last successful share-mode change enabled sharing; handed to WriteSettingsTask
	 * as initSync on save.
	 */
	private boolean _initCloudSync;	
	
	/**
	 * After the container is opened, the internal editors are enabled and loaded. With
	 * ACTION_ENABLE_SHARING the flow continues into enabling sharing, or, if sync is already on,
	 * shows a toast and finishes.
	 */
	private OpenerUI _opener = new OpenerUI(this)
	{
		@Override
		protected void onLocationOpened(Location loc, Bundle passBundle)
		{
			_location = loc;
			showInternalSettings();
			readInternalSettings();
			if(ACTION_ENABLE_SHARING.equals(getIntent().getAction()))
			{
				ContainerBasedLocationSpec loc2 = (ContainerBasedLocationSpec)getLocation();
				if(!loc2.isSyncEnabled())
					actionEnableSharing();
				else
				{
		    		Toast.makeText(ContainerSettingsActivity.this, R.string.sync_already_enabled, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		}
		
		// Adds the prompt label to the parameters used for the password request.
		@Override
		protected Bundle initTaskParam(Location loc, Bundle passBundle)
		{
			Bundle b = super.initTaskParam(loc, passBundle);
			b.putString("label", getString(R.string.enter_container_password));
			return b;
		}
	};

	/**
	 * The opener resumes before the queued result Runnables are handled.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();		
		_opener.onResume();
		_resHandler.handle();		
	}	
	
	/**
	 * Each editor's onResume may commit a task or dialog fragment, so the editors are resumed
	 * here, after the fragments. A lookup that returns null skips that editor.
	 */
	@Override
	public void onResumeFragments()
	{
		super.onResumeFragments();
		_opener.onResumeFragments();
		ChangePasswordPropertyEditor pe1 = (ChangePasswordPropertyEditor)_propertiesManager.getEnabledPropertyById(_changePassPropertyId);
		if(pe1!=null)
			pe1.onResume();
		
		PatternPasswordPropertyEditor pe2 = (PatternPasswordPropertyEditor)_propertiesManager.getEnabledPropertyById(_patPasPropertyId);
		if(pe2!=null)
			pe2.onResume();		
	}
	
	/**
	 * Only container-based locations are handled; any other type finishes the activity. finish
	 * does not end this method, so the type is tested again before enabling sharing.
	 */
	@Override
	protected void onLocationLoaded(Bundle savedState)
	{
		super.onLocationLoaded(savedState);
		if(!(_location instanceof ContainerBasedLocation))
			finish();
		else
			readSettings();
		
		if(_location instanceof ContainerBasedLocation && ACTION_ENABLE_SHARING.equals(getIntent().getAction()))
	        actionEnableSharing();
	}
	
	/**
	 * Editor values come from the saved bundle after a restart and from the location otherwise.
	 * Internal editors are shown only if the container is already open or mounted; otherwise the
	 * button that opens it is shown instead.
	 */
	private void readSettings()
	{		
		if(_state == null)
			_propertiesManager.loadProperties();
		else
			_propertiesManager.loadProperties(_state);
		if(((ContainerBasedLocation)getLocation()).isOpenOrMounted())
		{
			showInternalSettings();
			readInternalSettings();
		}
		else
			hideInternalSettings();
		// Mount mode 0: mounting is not available, so the mount options are disabled
		if(_settings.getMountMode() == Preferences.MOUNT_MODE_NONE)
			disableMountSettings();
		// With _state cleared, later reloads, such as after the opener opens the container, read
		// fresh values from the location.
		_state = null;
	}
	
	/**
	 * An open container goes straight to the share editor's enableSharing. A closed one is opened
	 * first, and onLocationOpened then comes back here through the same action check.
	 */
	private void actionEnableSharing()
	{
		ContainerBasedLocationSpec cont = (ContainerBasedLocationSpec)_location;
		if(cont.isOpen())
		{	
			if(cont.isSyncEnabled())
			{
	    		Toast.makeText(ContainerSettingsActivity.this, R.string.sync_already_enabled, Toast.LENGTH_SHORT).show();
				finish();
			}
			else
			{
		        ShareContainerContentsPropertyEditor p = (ShareContainerContentsPropertyEditor)_propertiesManager.getPropertyById(_shareModePropertyId);
		        p.enableSharing();
			}
		}
		else
			_opener.openLocationRequest((Openable)getLocation());		
	}
	
	/**
	 * Greys out the three mount-related editors when the mount mode is none.
	 */
	private void disableMountSettings()
	{
		_propertiesManager.setPropertyEnabled(_mountOnBootPropertyId, false);
		_propertiesManager.setPropertyEnabled(_mountOnStartupPropertyId, false);
		_propertiesManager.setPropertyEnabled(_mountPathPropertyId, false);		
	}	

	
	private void showInternalSettings()
	{
		setInternalPropertiesEnabled(true);
	}
	
	private void hideInternalSettings()
	{
		setInternalPropertiesEnabled(false);
	}
	
	/**
	 * Free space, total space, password change and sharing toggle together; the
	 * open-internal-settings button is enabled exactly when they are disabled.
	 */
	private void setInternalPropertiesEnabled(boolean isEnabled)
	{
		_propertiesManager.setPropertyEnabled(_freeSpacePropertyId, isEnabled);
		_propertiesManager.setPropertyEnabled(_totalSpacePropertyId, isEnabled);
		_propertiesManager.setPropertyEnabled(_changePassPropertyId, isEnabled);
		_propertiesManager.setPropertyEnabled(_shareModePropertyId, isEnabled);
		_propertiesManager.setPropertyEnabled(_openIntSettingsPropertyId, !isEnabled);		
	}
	
	/**
	 * Set only after a share-mode change succeeds; when true, save also starts WriteSettingsTask.
	 */
	private boolean _isIntSettingsModified;
	
	/**
	 * Reloads the space and sharing editors, from _state while a restored bundle is still pending
	 * and from the location otherwise.
	 */
	private void readInternalSettings()
	{
		if(_state==null)
		{
			_propertiesManager.getPropertyById(_freeSpacePropertyId).load();
			_propertiesManager.getPropertyById(_totalSpacePropertyId).load();
			_propertiesManager.getPropertyById(_shareModePropertyId).load();
		}
		else
		{
			_propertiesManager.getPropertyById(_freeSpacePropertyId).load(_state);
			_propertiesManager.getPropertyById(_totalSpacePropertyId).load(_state);
			_propertiesManager.getPropertyById(_shareModePropertyId).load(_state);
		}
	}
	
	/**
	 * External settings are written here, directly. Internal ones go through WriteSettingsTask
	 * with finAfterTask true, so the activity finishes once they are written.
	 */
	private void save() throws Exception
	{
		_propertiesManager.saveProperties();
		
		ContainerBasedLocation container = (ContainerBasedLocation)getLocation();
		container.saveExternalSettings();
		
		if(_isIntSettingsModified)
			saveInternalSettings(true);		
	}
	
	/**
	 * The initSync flag is taken from _initCloudSync when the task is created. The tag matches
	 * WriteSettingsTask.TAG.
	 */
	private void saveInternalSettings(boolean finAfterTask) throws IOException
	{
		getSupportFragmentManager().beginTransaction()
			.add(WriteSettingsTask.newInstance(finAfterTask, _initCloudSync), "WriteSettingsTask").commit();		
	}	
	
	/**
	 * Ids returned by addProperty in createProperties, used later to find, enable or disable those
	 * editors.
	 */
	private int _freeSpacePropertyId;
	private int _totalSpacePropertyId;
	private int _shareModePropertyId;
	private int _changePassPropertyId;
	private int _mountPathPropertyId;
	private int _patPasPropertyId;
	private int _mountOnBootPropertyId;
	private int _mountOnStartupPropertyId;
	private int _openIntSettingsPropertyId;
	
	
	/**
	 * Adds the editors in display order and keeps the ids of the ones looked up later. The
	 * container path, saved-password and read-only editors are not looked up again, so their ids
	 * are not kept.
	 */
	private void createProperties()
	{
		_propertiesManager.addProperty(new StaticPropertyEditor(this, R.string.path_to_container)
		{
			@Override
			protected String loadText() 
			{
				ContainerBasedLocation container = (ContainerBasedLocation)getLocation();
				return container.getContainerLocation().toString();
			}			
		});
				
		// Total and free space show an empty string while the container is closed. An IOException
		// is shown and logged and also leaves the text empty.
		_totalSpacePropertyId = _propertiesManager.addProperty(new StaticPropertyEditor(this, R.string.total_space)
		{
			@Override
			protected String loadText() 
			{				
				ContainerBasedLocation container = (ContainerBasedLocation)getLocation();				
				String s = "";
				if(container.isOpenOrMounted())
				{
	                try 
	                {
	                	s = Formatter.formatFileSize(getHost().getContext(), container.getCurrentPath().getDirectory().getTotalSpace());
	                }
	                catch (IOException e) 
	                {
	                	Logger.showAndLog(e);
	                }
				}
				return s;				
			}
		});
		
		_freeSpacePropertyId = _propertiesManager.addProperty(new StaticPropertyEditor(this, R.string.free_space)
		{
			@Override
			protected String loadText() 
			{
				ContainerBasedLocation container = (ContainerBasedLocation)getLocation();				
				String s = "";
				if(container.isOpenOrMounted())
				{
	                try 
	                {
	                	s = Formatter.formatFileSize(getHost().getContext(), container.getCurrentPath().getDirectory().getFreeSpace());
	                }
	                catch (IOException e) 
	                {
	                	Logger.showAndLog(e);
	                }
				}
				return s;				
			}
		});
		
		_shareModePropertyId = _propertiesManager.addProperty(new ShareContainerContentsPropertyEditor());
		_changePassPropertyId = _propertiesManager.addProperty(new ChangePasswordPropertyEditor());
		
		
		// The typed mount path is trimmed before it is stored in the external settings.
		_mountPathPropertyId = _propertiesManager.addProperty(new PathPropertyEditor(this, R.string.custom_mount_path, R.string.custom_mount_path_desc)
		{
			@Override
			protected void saveText(String text)
			{
				((ContainerBasedLocation)getLocation()).getExternalSettings().setMountPath(text.trim());
			}

			@Override
			protected String loadText() 
			{
				return ((ContainerBasedLocation)getLocation()).getExternalSettings().getMountPath();
			}
			
			// The picked Uri is resolved to a location, and its string form is passed through
			// CompatHelper.fixSDCardDirForMount before going into the text field. Any failure is
			// shown and logged and leaves the field unchanged.
			@Override
			protected void onPathSelected(Intent result)
			{
				try
				{
					Location l = _locationsManager.getLocation(result.getData());
					_editText.setText(CompatHelper.fixSDCardDirForMount(l.toString()));
				}
				catch (Exception e)
				{
			    	Logger.showAndLog(e);
				}
			}			
		});
		
		_patPasPropertyId = _propertiesManager.addProperty(new PatternPasswordPropertyEditor());
		_propertiesManager.addProperty(new SavePasswordPropertyEditor());
		
		_mountOnBootPropertyId = _propertiesManager.addProperty(new CheckBoxPropertyEditor(this, R.string.auto_mount_container_on_boot, 0)
		{
			@Override
			protected void saveValue(boolean value)
			{
				((ContainerBasedLocation)getLocation()).getExternalSettings().setMountOnBoot(value);
			}

			@Override
			protected boolean loadValue() 
			{
				return ((ContainerBasedLocation)getLocation()).getExternalSettings().getMountOnBoot();
			}
		});
		
		_mountOnStartupPropertyId = _propertiesManager.addProperty(new CheckBoxPropertyEditor(this, R.string.auto_mount_container_on_program_startup, 0)
		{
			@Override
			protected void saveValue(boolean value)
			{
				((ContainerBasedLocation)getLocation()).getExternalSettings().setMountOnStartup(value);
			}

			@Override
			protected boolean loadValue() 
			{
				return ((ContainerBasedLocation)getLocation()).getExternalSettings().getMountOnStart();
			}
		});
		
		_propertiesManager.addProperty(new CheckBoxPropertyEditor(this, R.string.open_read_only, 0)
		{
			@Override
			protected void saveValue(boolean value)
			{
				((ContainerBasedLocation)getLocation()).getExternalSettings().setOpenReadOnly(value);
			}

			@Override
			protected boolean loadValue() 
			{
				return ((ContainerBasedLocation)getLocation()).getExternalSettings().shouldOpenReadOnly();
			}
		});
		
		// Enabled only while the internal settings are disabled; pressing it opens the container
		// through the opener, which then enables them.
		_openIntSettingsPropertyId = _propertiesManager.addProperty(new ButtonPropertyEditor(this, R.string.internal_container_settings, R.string.internal_container_settings_desc, R.string.open)
		{
			@Override
			protected void onButtonClick()
			{
				_opener.openLocationRequest((Openable)_location);
			}			
		});
	}
	
	/**
	 * Collects a new password in PasswordActivity and starts ChangePasswordTask with it.
	 * onPropertyRequestResult only keeps the result bundle. The activity's onResumeFragments calls
	 * onResume, which starts the task and clears the bundle, so it starts once per result.
	 */
	private class ChangePasswordPropertyEditor extends ButtonPropertyEditor
	{
		public ChangePasswordPropertyEditor()
		{
			super(ContainerSettingsActivity.this, R.string.change_container_password, 0, R.string.enter_new_password);
		}
		
		public void onResume()
		{
			if(_newPassData!=null)
			{
				getSupportFragmentManager().beginTransaction()
					.add(ChangePasswordTask.newInstance(_newPassData), ChangePasswordTask.TAG).commit();
				_newPassData = null;
			}
		}

		@Override
		protected void onPropertyRequestResult(int propertyRequestCode, int resultCode, Intent data)
		{
			if(resultCode == RESULT_OK)
				_newPassData = data.getExtras();			
		}		
		
		/**
		 * Asks PasswordActivity for a verified password plus keyfiles. Clearing _newPassData first
		 * drops any earlier result that has not been acted upon.
		 */
		@Override
		protected void onButtonClick()
        {
			_newPassData = null;
			Intent i = new Intent(getHost().getContext(), PasswordActivity.class);
			i.putExtra("has_password", true);
			i.putExtra("has_keyfiles", true);
			i.putExtra("verify_password", true);
			i.putExtra("label", getString(R.string.enter_new_password));
			requestActivity(i, 1);			
        }	
		
		private Bundle _newPassData;
	}
	
	/**
	 * One button toggles cloud sync. When sync is on it disables it; otherwise it checks the admin
	 * certificate, gets a remote folder, and then starts ChangeShareModeTask.
	 */
	private class ShareContainerContentsPropertyEditor extends ButtonPropertyEditor
	{
		public ShareContainerContentsPropertyEditor()
		{
			super(ContainerSettingsActivity.this, R.string.sync_safe_contents, R.string.sync_safe_contents_desc, R.string.select_cloud_storage_folder);
		}
		
		/**
		 * Only the description and button text change, following the current sync state.
		 */
		@Override
		public void load()
		{
			ContainerBasedLocationSpec cbl = (ContainerBasedLocationSpec)getLocation();
	        if(cbl.isSyncEnabled())
	        {
	            _descTextView.setText(R.string.cloud_sync_is_enabled);
				_button.setText(R.string.disable_cloud_sync);
	        }
	        else
	        {
	            _descTextView.setText(R.string.sync_safe_contents_desc);
				_button.setText(R.string.select_cloud_storage_folder);
	        }
		}
		
		/**
		 * Keeps the description view so load can change its text.
		 */
		@Override
	    public View createView()
		{
			View view = super.createView();
			_descTextView = (TextView)view.findViewById(R.id.descTextView);
			return view;
	    }
		
		/**
		 * If no registered admin certificate is found, checkAdminCert starts AdminKeyActivity and
		 * this returns; the REQUEST_ADD_CERT result later continues the same flow. A folder given
		 * in EXTRA_REMOTE_LOCATION_URI takes priority over asking the user.
		 */
		public void enableSharing()
		{
			try
			{			
		        if (checkAdminCert())
				{
					if(getIntent().hasExtra(EXTRA_REMOTE_LOCATION_URI))					
						startChangeShareModeTask((Uri)getIntent().getParcelableExtra(EXTRA_REMOTE_LOCATION_URI));
					else					
						askRemotePath();
				}
		    }
		    catch (CertManager.MasterPasswordIsNotSetException e) 
		    {
		    	Logger.showAndLog(e);
		    }
		}
		
        /**
         * A chosen folder is not acted on here: starting the task is queued in _resHandler and
         * runs when the activity resumes. A result without a Uri is ignored. A successful
         * certificate result continues the enableSharing flow directly.
         */
        @Override
        protected void onPropertyRequestResult(int propertyRequestCode, int resultCode, Intent data)
        {
        	if(propertyRequestCode == REQUEST_REMOTE_PATH)
        	{
        		if(resultCode == RESULT_OK && data.getData()!=null)
        	    {
        	    	_resHandler.addResult(new Runnable() 
        	    	{
						@Override
						public void run() 
						{
							startChangeShareModeTask(data.getData());
						}
					});
        	    }       	    
        	}
        	else if(propertyRequestCode == REQUEST_ADD_CERT)
        	{
		    	if(resultCode == RESULT_OK)
			    {
		    		if(getIntent().hasExtra(EXTRA_REMOTE_LOCATION_URI))
		    			startChangeShareModeTask((Uri)getIntent().getParcelableExtra(EXTRA_REMOTE_LOCATION_URI));
		    		else
		    			askRemotePath();
			    }
        	}		    			    
        }
        
        @Override
        protected void onButtonClick()
        {
			ContainerBasedLocationSpec cbl = (ContainerBasedLocationSpec)getLocation();
	        if(cbl.isSyncEnabled())
	        	disableSharing();
	        else
	        	enableSharing();
        }
		
		/**
		 * The configured admin certificate name must be set and registered with CertManager.
		 * Otherwise the user is sent to AdminKeyActivity and false is returned. A
		 * MasterPasswordIsNotSetException reaches enableSharing, which shows and logs it.
		 */
		private boolean checkAdminCert() throws CertManager.MasterPasswordIsNotSetException
		{
	        CertManager cm = CertManager.getCertManager();
	        String adminCert = _settings.getAdminCertName();
	        if (adminCert == null || !cm.isCSIdRegistered(adminCert))
	        {
	        	requestActivity(new Intent(ContainerSettingsActivity.this, AdminKeyActivity.class), REQUEST_ADD_CERT);
	            return false;
	        }
	        return true;
	    }		
	    
	    private void startChangeShareModeTask(Uri remoteLocationUri)
	    {
	    	getSupportFragmentManager().beginTransaction()
				.add(ChangeShareModeTask.newInstance(remoteLocationUri), ChangeShareModeTask.TAG).commit();
	    }

	    /**
	     * A null Uri makes ChangeShareModeTask turn sharing off.
	     */
	    private void disableSharing()
	    {	        
	    	startChangeShareModeTask(null);
		}

	    /**
	     * Opens the file manager's path picker in location-selection mode; its result comes back
	     * under REQUEST_REMOTE_PATH.
	     */
	    private void askRemotePath()
        {
    		try
    		{
        		Intent i = FileManagerActivity.getSelectPathIntent(getHost().getContext(), null, false, false, true, true, false, false, true, false);
        		i.putExtra("select_location", true);        		
                requestActivity(i, REQUEST_REMOTE_PATH);
    		}
    		catch(IOException e)
    		{
    	    	Logger.showAndLog(e);
    		}
        }
	    
	    private TextView _descTextView;	    
	    
	    /**
	     * Request codes that tell this editor's two results apart.
	     */
	    private static final int REQUEST_REMOTE_PATH = 1;
	    private static final int REQUEST_ADD_CERT = 2;
	}
	
	/**
	 * Stores the container password and keyfiles in the external settings while checked. Checking
	 * asks for them in PasswordActivity, and a cancelled request unchecks the box again. Pending
	 * values survive restarts under extra bundle keys built from getBundleKey.
	 */
	private class SavePasswordPropertyEditor extends CheckBoxPropertyEditor
	{
		public SavePasswordPropertyEditor()
		{
			super(ContainerSettingsActivity.this, R.string.save_password, R.string.save_password_desc);
		}
		
		@Override
		public void save(Bundle b)
		{
			super.save(b);
			if(_pass!=null)
				b.putByteArray(getBundleKey()+"_pass", _pass);
			if(_keyfiles!=null)
				b.putStringArrayList(getBundleKey()+"_kf", _keyfiles);
		}
		
		@Override
		public void load(Bundle b)
		{
			super.load(b);
			_pass = b.getByteArray(getBundleKey()+"_pass");
			_keyfiles =  b.getStringArrayList(getBundleKey()+"_kf");
		}
		
		/**
		 * The box counts as checked if a password or a keyfile list is stored. Both are also
		 * cached, so a save without changes writes them back.
		 */
		@Override
		protected boolean loadValue()
		{
			ContainerBasedLocation loc = (ContainerBasedLocation)getLocation();
			String pass = loc.getExternalSettings().getPassword();
			// getBytes here and new String in saveValue both use the platform default charset, so
			// the text round-trips.
			_pass = pass==null ? null : pass.getBytes();
			Collection<String> kf = loc.getExternalSettings().getKeyfiles();
			_keyfiles = kf!=null ? new ArrayList<String>(kf) : null;
			return _pass != null || _keyfiles!=null;
		}
		
		/**
		 * When checked, a null pending password leaves the stored password untouched, while the
		 * keyfile list is always overwritten.
		 */
		@Override
		protected void saveValue(boolean value)
		{
			ContainerBasedLocation loc = (ContainerBasedLocation)getLocation();
			if(value)
			{
				if(_pass!=null)
					loc.getExternalSettings().setPassword(new String(_pass));
				loc.getExternalSettings().setKeyfiles(_keyfiles);
			}
			else
			{
				loc.getExternalSettings().setPassword(null);
				loc.getExternalSettings().setKeyfiles(null);
			}
		}	
		
		/**
		 * A result without a keyfile list yields an empty list, so a successful result leaves
		 * _keyfiles non-null.
		 */
		@Override
        protected void onPropertyRequestResult(int propertyRequestCode, int resultCode, Intent data)
        {
    	    if (resultCode == RESULT_OK)
    	    {
    	    	_pass = PasswordActivity.getPasswordFromResult(data.getExtras());
    	    	_keyfiles = data.getExtras().getStringArrayList("keyfiles");
    	    	if(_keyfiles == null)
    	    		_keyfiles = new ArrayList<String>();
    	    }
    	    else
    	    {
    	    	_checkBox.setChecked(false);
    	    	_pass = null;
    	    	_keyfiles = null;
    	    }    	    	    	    
        }
		
        /**
         * Changes made while _loadingValue is set are ignored, so a box restored as checked does
         * not reopen the password prompt.
         */
        @Override
        protected void onChecked(boolean isChecked)
        {
        	if(!_loadingValue)
			{
        		if(isChecked)
	        	{
        			Intent i = new Intent(getHost().getContext(), PasswordActivity.class);
        			i.putExtra("has_password", true);
        			i.putExtra("has_keyfiles", ((ContainerBasedLocation)getLocation()).hasKeyfiles());
        			i.putExtra("label", getString(R.string.enter_container_password));
        			requestActivity(i, 1);
	        	}
        		else
        		{
        			_pass = null;
        			_keyfiles = null;
        		}
			}
        }
        
        private byte[] _pass;	
		private ArrayList<String> _keyfiles;		
    }
	
	/**
	 * Enabling a pattern password takes three steps. PatternPasswordActivity returns a pattern
	 * digest; onResume then shows PasswordForPatternDialog for the container password;
	 * setEncryptedPattern checks that password by opening the container and keeps the output of
	 * SimpleCrypto.encryptWithPassword. The box is ticked only after all three succeed.
	 */
	public class PatternPasswordPropertyEditor extends CheckBoxPropertyEditor
	{
		public PatternPasswordPropertyEditor()
		{
			super(ContainerSettingsActivity.this, R.string.enable_pattern_password, R.string.enable_pattern_password_desc);
		}
		
		/**
		 * Replaces the checkbox listener. A user tick is undone at once and a pattern is requested
		 * instead; an untick just drops the pending encrypted pattern.
		 */
		@Override
        public View createView()
		{
			View v = super.createView();
			_checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				{					
					if(!_loadingValue)            		
	            	{
						if(isChecked)
						{
							buttonView.setChecked(false);
							requestPatternPassword();									
						}
						else						
							_encryptedPattern = null;						
	            	}						
				}                
            });
			return v;
		}		
		
		@Override
		protected boolean loadValue()
		{
			ContainerBasedLocation container = (ContainerBasedLocation)getLocation();
			_encryptedPattern = container.getExternalSettings().getPatternPassword();
			return _encryptedPattern != null;
		}	
		
		/**
		 * Stores the encrypted pattern only while the box is checked, and clears it otherwise.
		 */
		@Override
		protected void saveValue(boolean value)
		{
			ContainerBasedLocation container = (ContainerBasedLocation)getLocation();
			container.getExternalSettings().setPatternPassword(value ? _encryptedPattern : null);
		}
		
        /**
         * Keeps the checkbox state, the encrypted pattern, and any pending digest and keyfile list
         * across restarts, without calling the base save.
         */
        @Override
    	public void save(Bundle b)
    	{
    		b.putBoolean(getBundleKey()+"_checked", _checkBox.isChecked());
    		b.putString(getBundleKey()+"_pattern", _encryptedPattern);
    		if(_patternDigest != null)
        		b.putByteArray(getBundleKey()+"_pd", _patternDigest);
    		if(_keyfileLocationStrings!= null)
        		b.putStringArrayList(getBundleKey()+"_kl", _keyfileLocationStrings);
    	}
    	
        /**
         * _loadingValue stays set while restoring so the listener does not treat the restored tick
         * as a user request; finally resets it even if a read throws.
         */
        @Override
    	public void load(Bundle b)
    	{
    		_loadingValue = true;
        	try
        	{
        		_checkBox.setChecked(b.getBoolean(getBundleKey()+"_checked"));
        		_encryptedPattern = b.getString(getBundleKey()+"_pattern");
        		_patternDigest = b.getByteArray(getBundleKey()+"_pd");
        		_keyfileLocationStrings = b.getStringArrayList(getBundleKey()+"_kl");
        	}
        	finally
        	{
        		_loadingValue = false;
        	}
    	}    	
        
        /**
         * A cancelled pattern request clears any pending digest, so onResume shows no dialog.
         */
        @Override
        public void onPropertyRequestResult(int requestCode, int resultCode, Intent data)
        {
        	if(resultCode == RESULT_OK)
        	{
	        	_patternDigest = data.getByteArrayExtra("password");
	        	_keyfileLocationStrings = data.getStringArrayListExtra("keyfiles");
        	}
        	else
        	{
        		_patternDigest = null;
        		_keyfileLocationStrings = null;
        	}
        }
        
        /**
         * Whether the check succeeds or fails, the pending digest is overwritten with zeros and
         * all pending values are cleared, so after a wrong password the pattern must be drawn
         * again.
         */
        public void setEncryptedPattern(byte[] pwd)
        {
			try 
			{		
				// Verify the password by opening a temporary copy of the container
				ContainerBasedLocation cl = new ContainerBasedLocation(((ContainerBasedLocation)_location).getContainerLocation(), _settings);				
				cl.setPassword(pwd);
				if(_keyfileLocationStrings!=null)
					cl.setKeyfiles(LocationsManager.getPathsFromLocations(_locationsManager.getLocations(_keyfileLocationStrings)));
				// Opening and closing the copy checks that the password and keyfiles unlock the
				// container. Any failure skips storing the pattern and is shown and logged.
				cl.open();
				cl.close(false);
				
				_encryptedPattern = SimpleCrypto.encryptWithPassword(_patternDigest, pwd);
				// Guards the programmatic tick so the listener does not request a pattern again.
				_loadingValue = true;
				try
				{
					_checkBox.setChecked(true);
				}
				finally
				{
					_loadingValue = false;
				}				
			}
			catch (Exception e) 
			{
				Logger.showAndLog(e);				
			}
			Arrays.fill(_patternDigest, (byte)0);
			_patternDigest = null;
			_keyfileLocationStrings = null;
        }      
        
        /**
         * Returns whether the dialog was shown; onResumeFragments does not use the value.
         */
        public boolean onResume()
        {
			if(_patternDigest!=null && getSupportFragmentManager().findFragmentByTag("PasswordForPatternDialog") == null)
			{       	        
				// A pending digest means a pattern came back from PatternPasswordActivity; the
				// dialog asks for the container password that setEncryptedPattern then checks. The
				// editor's property id lets the dialog find this editor again. A dialog already
				// shown (or restored with the activity) is not shown twice.
				PasswordForPatternDialog.showDialog(getSupportFragmentManager(), _propertyId);
				return true;
			}
			return false;
        }
		
		/**
		 * Drops the previous encrypted pattern before asking for a pattern-only entry, so a
		 * cancelled request leaves nothing to save.
		 */
		private void requestPatternPassword()
		{
			_encryptedPattern = null;
			Intent i = new Intent(getHost().getContext(), PatternPasswordActivity.class);
			i.putExtra("only_pattern", true);
        	requestActivity(i, 1);
		}
		
		/**
		 * Pattern value as kept in the external settings; null means no pattern password.
		 */
		private String _encryptedPattern;	    
	    /**
	     * Digest returned by PatternPasswordActivity, held only until setEncryptedPattern wipes
	     * it.
	     */
	    private byte[] _patternDigest;
	    private ArrayList<String> _keyfileLocationStrings;
	}
}
