/*
 * Shows the tabbed list of locations (containers, device, network shares, cloud storages) and runs
 * the open, mount, view, send, select and close actions that arrive in intents. onCreate reads the
 * allowed-tab flags and the section from the intent or the saved state. It then either asks for
 * the master password or calls processIntent, which dispatches on the intent action, fills
 * _fragmentArgs and builds the tabs, each of which receives that bundle. Closing is done by adding
 * a CloseLocationsTask fragment whose callbacks are _closeLocationsTaskCallbacks. The reply from
 * the master password screen is queued in _resHandler and run from onResume.
 */
package com.brinetro.eds.android.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.galronix.cybersafe.mobile.R;
import com.galronix.cybersafe.mobile.activities.MasterPasswordActivity;
import com.galronix.cybersafe.mobile.activities.WelcomeActivity;
import com.galronix.cybersafe.mobile.sync.CloudStorageLocationBase;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.vending.licensing.LicenseChecker;
import com.brinetro.eds.ApplicationException;
import com.brinetro.eds.GlobalConfig;
import com.brinetro.eds.Settings;
import com.brinetro.eds.android.EdsApplication;
import com.brinetro.eds.android.dialogs.AskEnableMountDialog;
import com.brinetro.eds.android.dialogs.ForceCloseContainerDialog;
import com.brinetro.eds.android.dialogs.HintsDialog;
import com.brinetro.eds.android.fragments.TaskFragment;
import com.brinetro.eds.android.fragments.locations.CloudStoragesFragment;
import com.brinetro.eds.android.fragments.locations.ContainersFragment;
import com.brinetro.eds.android.fragments.locations.DeviceLocationsFragment;
import com.brinetro.eds.android.fragments.locations.OpenableLocationCategoryFragment;
import com.brinetro.eds.android.fragments.locations.SmbSharesFragment;
import com.brinetro.eds.android.helpers.ActivityResultHandler;
import com.brinetro.eds.android.helpers.CompatHelper;
import com.brinetro.eds.android.helpers.ExtendedFileInfoLoader;
import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.android.helpers.drawer.LocationListDrawerController;
import com.brinetro.eds.android.helpers.locations.CloseLocationTaskFragment;
import com.brinetro.eds.android.helpers.locations.LocationsManagerSpec;
import com.brinetro.eds.android.helpers.mount.FuseMountHelper;
import com.brinetro.eds.android.service.FileOpsService;
import com.brinetro.eds.android.service.LocationsService;
import com.brinetro.eds.android.settings.UserSettings;
import com.brinetro.eds.fs.util.SrcDstRec;
import com.brinetro.eds.locations.ContainerBasedLocation;
import com.brinetro.eds.locations.DeviceBasedLocation;
import com.brinetro.eds.locations.Location;
import com.brinetro.eds.locations.LocationsManager;
import com.brinetro.eds.locations.SmbLocation;

public class LocationsListActivity extends ActionBarActivity implements OpenableLocationCategoryFragment.FragmentHost, TaskFragment.CallbacksProvider
{
	/**
	 * Key for the section, used both as an intent extra and in the saved state;
	 * onSaveInstanceState writes it under the same key, so loadIntentParams reads either source
	 * the same way.
	 */
	public static final String EXTRA_SECTION = "com.brinetro.eds.android.section";

	public static final String PARAM_STOP_SERVICE = "stop_service";
	public static final String PARAM_FIN_ACTIVITY = "fin_activity";
	/**
	 * Section values choose which tab groups addTabs() builds. SECTION_COMMON shows every allowed
	 * group, and each other section shows only its own group; SECTION_DEVICE covers both device
	 * and network shares.
	 */
	public static final int SECTION_COMMON = 0;
	public static final int SECTION_CONTAINERS = 1;
	public static final int SECTION_DEVICE = 2;
	public static final int SECTION_CLOUD_STORAGES = 3;

	public static final String ACTION_OPEN_LOCATION = "com.brinetro.eds.android.action.OPEN_LOCATION";
	public static final String ACTION_OPEN_AND_BROWSE_LOCATION = "com.brinetro.eds.android.action.OPEN_AND_BROWSE_LOCATION";
	public static final String ACTION_MOUNT_LOCATION = "com.brinetro.eds.android.action.MOUNT_LOCATION";
	public static final String ACTION_SELECT_LOCATION = "com.brinetro.eds.android.action.SELECT_LOCATION";
	public static final String ACTION_CLOSE_CONTAINER = "com.brinetro.eds.android.action.CLOSE_CONTAINER";
	public static final String ACTION_CLOSE_ALL_CONTAINERS = "com.brinetro.eds.android.action.CLOSE_ALL_CONTAINERS";
	public static final int REQUEST_CODE_OPEN_SETTINGS = 1;
	public static final int REQUEST_MASTER_PASS = 2;
	private static final String STATE_SELECTED_TAB = "selected_tab";
	
	/**
	 * Each allow flag defaults to true when it is missing from the bundle; see getAllowedTabs.
	 */
	public static final String EXTRA_ALLOW_CONTAINERS = "com.brinetro.eds.android.allow_containers";
	public static final String EXTRA_ALLOW_DEVICE = "com.brinetro.eds.android.allow_device";
	public static final String EXTRA_ALLOW_SMB = "com.brinetro.eds.android.allow_smb";
	public static final String EXTRA_ALLOW_CLOUD_STORAGES = "com.brinetro.eds.android.allow_cloud_storages";
	
	private FragmentTabHost _tabHost;
	private LocationsManagerSpec _locationsManager;
	private UserSettings _settings;
	/**
	 * Created at field init with this activity. Menu, back, configuration and lifecycle events are
	 * forwarded to it, but init runs only when the action is not ACTION_SELECT_LOCATION.
	 */
	private final LocationListDrawerController _drawer = new LocationListDrawerController(this);
	private boolean _allowContainers;
	private boolean _allowDevice;
	private boolean _allowSmb;
	private boolean _allowCloudStorages;
	/**
	 * Arguments handed to every tab fragment; processIntent rebuilds this bundle on each call.
	 */
	private Bundle _fragmentArgs;
	
	/**
	 * Holds work queued in onActivityResult until onResume calls handle().
	 */
	private final ActivityResultHandler _resHandler = new ActivityResultHandler();
	private int _section;
	
	private FragmentManager _fm;
	/**
	 * Starts this activity with explicit allow flags and a section, which loadIntentParams reads
	 * later.
	 */
	public static void showLocations(Context context, boolean allowContainers, boolean allowDevice, boolean allowSMB, boolean allowCloudStorage, int section)
	{
		Intent intent = new Intent(context, LocationsListActivity.class);
		intent.putExtra(EXTRA_ALLOW_CONTAINERS, allowContainers);
		intent.putExtra(EXTRA_ALLOW_DEVICE, allowDevice);
		intent.putExtra(EXTRA_ALLOW_CLOUD_STORAGES, allowCloudStorage);
		intent.putExtra(EXTRA_ALLOW_SMB, allowSMB);
		intent.putExtra(EXTRA_SECTION, section);
		context.startActivity(intent);		
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The drawer gets the first chance to handle the item.
		if(_drawer.onOptionsItemSelected(item))
			return true;

		return super.onOptionsItemSelected(item);
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try
		{
			switch (requestCode)
			{
				case REQUEST_CODE_OPEN_SETTINGS:
				{
					if(resultCode == Activity.RESULT_OK)
					{
						// Starts LocationsService only when an inactivity timeout is set and a
						// container is open.
						if(
								_settings.getMaxContainerInactivityTime() > 0 &&
										LocationsManagerSpec.getLocationsManager().hasOpenContainer()
								)
							startService(new Intent(LocationsListActivity.this, LocationsService.class));	
					}
					return;
				}
				// Reply from the master password screen started in onCreate. The returned bytes
				// become the application master password, and a cancel clears it. A failure
				// reported as InvalidSettingsPassword clears the stored key, shows a message and
				// finishes the activity.
				case REQUEST_MASTER_PASS:
				{
					if (resultCode == Activity.RESULT_OK)
						EdsApplication.setMasterPassword(new String(data.getByteArrayExtra("password")));
					else
						EdsApplication.setMasterPassword(null);
					try
					{
						String check = _settings.getProtectedField("protection_key_check");
						// No check value is stored yet, so the key for the new password is saved.
						if(check == null)
							_settings.saveSettingsProtectionKey();
						// The tab rebuild is deferred until onResume runs _resHandler. It replaces
						// the single hidden tab added in onCreate with the tabs for the intent.
						_resHandler.addResult(new Runnable()
						{
							@Override
							public void run()
							{
								getTabHost().clearAllTabs();
								processIntent(getIntent());
							}
						});
					}
					catch (Settings.InvalidSettingsPassword e)
					{
						_settings.clearSettingsProtectionKey();
						Toast.makeText(this, R.string.invalid_master_password, Toast.LENGTH_LONG).show();
						finish();
					}

					break;
				}
			}
		}
		catch (Exception e)
		{
			Logger.showAndLog(e);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		// Back first closes the drawer if the drawer consumes the event.
		if(!_drawer.onBackPressed())
			super.onBackPressed();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		_drawer.onConfigurationChanged(newConfig);
	}
	
	@Override
	public TaskFragment.TaskCallbacks getCallbacks(String fragmentTag)
	{
		// The same mount-settings callbacks are returned for any tag.
		return SettingsMountPageActivity.getEnableDefaultMountSettingsTaskCallbacks(this);
	}
	
	public FragmentTabHost getTabHost()
	{
		return _tabHost;
	}

	/**
	 * Runs the close in a headless task fragment. params needs "location_uris" and may carry
	 * fin_activity, stop_service and force_unmount, which onCompleted reads back.
	 */
	public void closeLocations(Bundle params)
	{
		CloseLocationsTask f = new CloseLocationsTask();
		f.setArguments(params);
		_fm.beginTransaction().add(f, "CloseLocationTaskFragment").commit();
	}
	
	public void closeAllLocations(Bundle params)
	{
		// The URIs are listed in the manager's closing order.
		params.putStringArrayList("location_uris", LocationsManager.makeUriStrings(_locationsManager.getLocationsClosingOrder()));
		closeLocations(params);
	}
	
	@Override
	public void closeLocation(Location location, Bundle params)
	{
		params.putStringArrayList("location_uris", LocationsManager.makeUriStrings(location.getLocationUri()));
		closeLocations(params);
	}
	
	public void openSettings()
	{
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivityForResult(intent, REQUEST_CODE_OPEN_SETTINGS);
	}
	
	public TaskFragment.TaskCallbacks getCloseLocationTaskCallbacks()
	{
		return _closeLocationsTaskCallbacks;
	}
	
	/**
	 * Clears and rebuilds the tabs for a new section, keeping the allow flags and _fragmentArgs.
	 */
	public void reloadTabs(int section)
	{
		_section = section;
		getTabHost().clearAllTabs();
		addTabs();
	}
	
	public boolean getAllowContainers()
	{
		return _allowContainers;
	}
	
	public boolean getAllowDevice()
	{
		return _allowDevice;
	}
	
	public boolean getAllowSMB()
	{
		return _allowSmb;
	}
	
	public boolean getAllowCloudStorage()
	{
		return _allowCloudStorages;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The screen view is reported to the analytics tracker only in non-debug builds.
		if(!GlobalConfig.isDebug())
			((EdsApplication)getApplication())
					.getTracker(EdsApplication.TrackerName.GLOBAL_TRACKER)
					.setScreenName("Containers list");
		// Callers that started this activity for a result get a cancel unless a result is set
		// later.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.location_list_activity);
		_fm = getSupportFragmentManager();
		CompatHelper.setupActionBar(this);
		_tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// tabcontent hosts the fragment of the selected tab.
		_tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);	
        
		_tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		{
			
			@Override
			public void onTabChanged(String tabId)
			{
				// The options menu is rebuilt on each tab change so that it matches the fragment
				// being shown.
				supportInvalidateOptionsMenu();
			}
		});
        checkLicense();
 
        _locationsManager = LocationsManagerSpec.getLocationsManager();
        _settings = UserSettings.getSettings(this);
        Bundle params;
        // After recreation the saved state wins over the intent extras, because
        // onSaveInstanceState stores the flags and section under the extra keys. If both are
        // missing, an empty bundle gives all defaults.
        if(savedInstanceState == null)
        	params = getIntent().getExtras();
        else
        	params = savedInstanceState;
        if(params == null)
        	params = new Bundle();
        loadIntentParams(params);
        if(!isActionSelectLocation())
        	_drawer.init(savedInstanceState);
		// When the settings password is not valid, only a hidden device tab is shown while the
		// master password screen runs. verify_password is set when no check value was ever stored.
		if(!_settings.isSettingsPasswordValid())
		{
			addTabs(false, true, false, false);
			_tabHost.getTabWidget().setVisibility(View.GONE);
			Intent i = MasterPasswordActivity.getAskMasterPasswordIntent(this);
			if(!_settings.getSharedPreferences().contains("protection_key_check"))
				i.putExtra("verify_password", true);
			startActivityForResult(i, REQUEST_MASTER_PASS);
		}
		else
		{
			processIntent(getIntent());			
			// Restores the selected tab after processIntent has rebuilt the tabs.
			if(savedInstanceState != null && _tabHost != null && savedInstanceState.containsKey(STATE_SELECTED_TAB))
				_tabHost.setCurrentTab(savedInstanceState.getInt(STATE_SELECTED_TAB));
		}
	}
		
	@Override
	protected void onResumeFragments()
	{
		super.onResumeFragments();
		// The close-container hint shows only for the main action, after the file manager
		// container hint was seen, and while a container is open.
		if(		isActionMain() && 
				HintsDialog.isVisitedHint("file_manager_container", _settings) && 
				_locationsManager.hasOpenContainer())
			HintsDialog.showDialogIfNeeded(getSupportFragmentManager(), "locations_list_close_container", _settings);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		_resHandler.handle();
	}
	@Override
    protected void onSaveInstanceState(Bundle outState)
    {    
        super.onSaveInstanceState(outState);
        _drawer.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_ALLOW_CONTAINERS, _allowContainers);
        outState.putBoolean(EXTRA_ALLOW_DEVICE, _allowDevice);
        outState.putBoolean(EXTRA_ALLOW_SMB, _allowSmb);
        outState.putBoolean(EXTRA_ALLOW_CLOUD_STORAGES, _allowCloudStorages);        
        outState.putInt(EXTRA_SECTION, _section);
        // _tabHost is null after onDestroy.
        if(_tabHost != null)
        	outState.putInt(STATE_SELECTED_TAB, _tabHost.getCurrentTab());
    }

	@Override
	protected void onPostCreate(Bundle state)
	{
		super.onPostCreate(state);
		_drawer.onPostCreate();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Drops these references so they do not outlive the activity.
		_tabHost = null;
		_settings = null;
		_locationsManager = null;
		_fm = null;		
	}
	
	private void addTab(int titleResId, Class<? extends Fragment> fragClass, String tag)
	{
        // Every tab gets the _fragmentArgs bundle that is current when this is called.
        _tabHost.addTab(_tabHost.newTabSpec(tag).setIndicator(getTabIndicator(titleResId)), fragClass,_fragmentArgs);
	}
	
	/**
	 * Adds tabs in the fixed order containers, device, network shares, cloud storages and returns
	 * how many were added.
	 */
	private int addTabs(boolean allowContainers, boolean allowDevice, boolean allowNetworkShares, boolean allowCloudStorages)
	{
        int ntabs = 0;
        if(allowContainers)
        {
        	addTab(R.string.containers, ContainersFragment.class, "containers_fragment");
        	ntabs++;
        }
        if(allowDevice)
        {
        	addTab(R.string.device, DeviceLocationsFragment.class, "device_locations_fragment");
        	ntabs++;
        }
        if(allowNetworkShares)
        {
        	addTab(R.string.network_shares, SmbSharesFragment.class, SmbSharesFragment.class.getSimpleName());
        	ntabs++;
        }
        if(allowCloudStorages)
        {
        	addTab(R.string.cloud_storages, CloudStoragesFragment.class, CloudStoragesFragment.class.getName());
        	ntabs++;
        }      
        return ntabs;
	}

	private void addTabs()
	{   
        int ntabs = 0;
        // Example: SECTION_DEVICE with device and SMB allowed adds two tabs, so the widget is
        // visible. SECTION_CONTAINERS adds at most one tab and hides it. An unknown section adds
        // none.
        switch(_section)
        {
        case SECTION_COMMON:
        	ntabs = addTabs(_allowContainers, _allowDevice, _allowSmb, _allowCloudStorages);
        	break;
        case SECTION_CONTAINERS:
        	ntabs = addTabs(_allowContainers, false, false, false);
        	break;
        case SECTION_DEVICE:
        	ntabs = addTabs(false, _allowDevice, _allowSmb, false);
        	break;
        case SECTION_CLOUD_STORAGES:
        	ntabs = addTabs(false, false, false, _allowCloudStorages);
        	break;
        }
        _tabHost.getTabWidget().setVisibility(ntabs <= 1 ? View.GONE : View.VISIBLE);
	}

	private View getTabIndicator(int title) 
	{
		View view = LayoutInflater.from(this).inflate(R.layout.tab_layout, null);
		TextView tv = (TextView) view.findViewById(android.R.id.text1);		
		tv.setText(title);
		return view;
	}	
	
	private void processIntent(Intent i)
	{
		String action = i.getAction();
		// The action is stored for the tab fragments. Actions that call
		// initParamsFromTargetLocation replace this bundle, which then holds only location_uri.
		_fragmentArgs = new Bundle();
		_fragmentArgs.putString("action", action);
		try
		{
	        // Dispatch is by exact action string. An unmatched non-null action runs no handler,
	        // but the tabs are still added.
	        if (ACTION_CLOSE_CONTAINER.equals(action))
				actionCloseLocation(i.getData());
	        else
	        if (ACTION_CLOSE_ALL_CONTAINERS.equals(action))
	        	actionCloseAllLocations();
	        else
		   	if (ACTION_SELECT_LOCATION.equals(action))
				actionSelectLocation();
	        else
	        if (ACTION_OPEN_LOCATION.equals(action))
				actionOpenLocation(i.getData());
	        else
	        if (ACTION_OPEN_AND_BROWSE_LOCATION.equals(action))
				actionOpenAndBrowseLocation(i.getData());	        
	        else
	        if (ACTION_MOUNT_LOCATION.equals(action))
				actionMountLocation(i.getData());	        
	        else
	       	if (Intent.ACTION_VIEW.equals(action))
	       		actionView(i.getData());
	        else       		
	        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action))
	        	actionSend();
	        else
	        if (action == null || Intent.ACTION_MAIN.equals(action))
	        	actionMain();
			// Tabs are built after the handler runs so that its changes to the flags, the section
			// and _fragmentArgs take effect.
			addTabs();
		}
		catch (Exception e)
		{
            // Any failure in a handler or while building the tabs is shown and ends the activity.
            Logger.showAndLog(e);
			finish();
		}
	}
	
    private boolean isActionMain()
	{
		Intent i = getIntent();
		String action = i.getAction();
		return action == null || Intent.ACTION_MAIN.equals(action);
	}
    
	private boolean isActionSelectLocation()
	{
		Intent i = getIntent();
		String action = i.getAction();
		// The drawer is not initialized for this action; see onCreate.
		return action != null && ACTION_SELECT_LOCATION.equals(action);
	}
	
	private void loadIntentParams(Bundle params)
	{
		getAllowedTabs(params);
		// The section falls back to getDefaultSection, so the allow flags must be loaded first.
		_section = params.getInt(EXTRA_SECTION, getDefaultSection());				
	}
	
	private int getDefaultSection()
	{
		// The first allowed group wins: containers, then device or SMB, then cloud. For example,
		// only SMB allowed gives SECTION_DEVICE. With none allowed it returns SECTION_COMMON,
		// which then adds no tabs.
		return _allowContainers ? SECTION_CONTAINERS : (_allowDevice || _allowSmb) ? SECTION_DEVICE : (_allowCloudStorages ? SECTION_CLOUD_STORAGES : SECTION_COMMON);		
	}

	private void getAllowedTabs(Bundle params)
	{
		_allowContainers = params.getBoolean(EXTRA_ALLOW_CONTAINERS, true);
		_allowDevice = params.getBoolean(EXTRA_ALLOW_DEVICE, true);	
		_allowSmb = params.getBoolean(EXTRA_ALLOW_SMB, true);
		_allowCloudStorages = params.getBoolean(EXTRA_ALLOW_CLOUD_STORAGES, true);
	}
	
	private void actionOpenLocation(Uri locationUri) throws Exception
	{
		setResult(RESULT_CANCELED);
		Location l = _locationsManager.getLocation(locationUri);		
		initParamsFromTargetLocation(l);
	}	
	
	private void actionOpenAndBrowseLocation(Uri locationUri) throws Exception
	{
		Location l = _locationsManager.getLocation(locationUri);		
		initParamsFromTargetLocation(l);
	}	
	
	/**
	 * Forces the target's group to be allowed and selects its section. An SMB location goes to
	 * SECTION_DEVICE because that section also holds the network shares tab. Any other location
	 * type keeps the current flags and section. _fragmentArgs is replaced with a bundle holding
	 * only the location URI.
	 */
	private void initParamsFromTargetLocation(Location location) throws Exception
	{
		if(location instanceof ContainerBasedLocation)
		{
			_allowContainers = true;
			_section = SECTION_CONTAINERS;
		}
		else
		if(location instanceof DeviceBasedLocation)
		{
			_allowDevice = true;
			_section = SECTION_DEVICE;
		}		
		else
		if(location instanceof SmbLocation)
		{
			_allowSmb = true;
			_section = SECTION_DEVICE;
		}		
		else
		if(location instanceof CloudStorageLocationBase)
		{
			_allowCloudStorages = true;
			_section = SECTION_CLOUD_STORAGES;
		}
		_fragmentArgs = new Bundle();
		_fragmentArgs.putParcelable("location_uri", location.getLocationUri());
	}	

	private void actionView(Uri locationUri) throws Exception
	{
		// Unlike the open actions, the section and the other flags stay as loaded.
		Location l = _locationsManager.getLocation(locationUri);
		_allowContainers = true;
		_fragmentArgs.putParcelable("location_uri", l.getLocationUri());
	}	
	
	private void actionMountLocation(Uri locationUri) throws Exception
	{
		setResult(RESULT_CANCELED);
		Location l = _locationsManager.getLocation(locationUri);
		initParamsFromTargetLocation(l);
	}	
	
	private void actionSend() throws Exception
	{
		// All extras from the sender are passed on to the tabs alongside the action key.
		_fragmentArgs.putAll(getIntent().getExtras());
	}	
	
	private void actionSelectLocation() throws Exception
	{
		setResult(RESULT_CANCELED);
	}	
	
	private void actionMain() throws Exception
	{
		if(!GlobalConfig.isDebug())
		{
			Tracker globalTracker = ((EdsApplication)getApplication()).getTracker(EdsApplication.TrackerName.GLOBAL_TRACKER);
			globalTracker.send(new HitBuilders.AppViewBuilder().build());
		}

		// Builds a record for the mirror of the work directory at an empty path, with directories
		// handled last, and clears the temp folder through it.
		SrcDstRec sdr = new SrcDstRec(
				FileOpsService.getLocationMirror(
						UserSettings.getSettings(this).getWorkDir(), 
						this, 
						""
						),
				null);
		sdr.setIsDirLast(true);
		FileOpsService.clearTempFolder(this, sdr);
		showPromoDialogIfNeeded();
		askEnableMountIfNeeded();
		HintsDialog.showDialogIfNeeded(_fm, "locations_list", _settings);
		WelcomeActivity.showWelcomeScreenIfNeeded(this);
	}
	
	private void showPromoDialogIfNeeded()
	{
	}
	
	private void askEnableMountIfNeeded()
	{
		UserSettings us = new UserSettings(this);
		// -1 means mount_mode was never stored; only then is the mount question considered.
		int mm = us.getSharedPreferences().getInt("mount_mode", -1);
		if(mm < 0)
		{
			FuseMountHelper mh = new FuseMountHelper(this, us);
			try
			{
				// Setup errors are logged and shown, and the root check still runs afterwards.
				mh.updateEdsSetup();
			}
			catch (Exception e)
			{
				Logger.showAndLog( e);
			}
			// The dialog is offered only when root is available.
			if(mh.hasRoot())
				AskEnableMountDialog.showDialog(_fm);
		}
	}
	
	private void actionCloseLocation(Uri locationUri) throws ApplicationException
	{
		Bundle params = new Bundle();
		// The activity finishes after a close that was started from an intent.
		params.putBoolean("fin_activity", true);	
		params.putStringArrayList("location_uris", LocationsManager.makeUriStrings(locationUri));
		closeLocations(params);
	}
	
	private void actionCloseAllLocations() throws ApplicationException
	{
		Bundle params = new Bundle();
		params.putBoolean("fin_activity", true);		
		closeAllLocations(params);
	}
		
	/**
	 * Static so that the framework can recreate it. It takes its callbacks from the current
	 * activity, which must be a LocationsListActivity.
	 */
	public static class CloseLocationsTask extends CloseLocationTaskFragment
	{
    	@Override
    	protected TaskFragment.TaskCallbacks getTaskCallbacks(Activity activity)
    	{
    		return  ((LocationsListActivity)activity).getCloseLocationTaskCallbacks();
    	}    		
	}
	
	private void checkLicense()
	{
		// Runs only when licence checking is enabled. A deny result finishes the activity after
		// the base callback has handled it.
		if (GlobalConfig.isGoogleLicCheckEnabled())
		{
			LicenseChecker.getLicenseChecker(this).checkAccess(new LicenseChecker.LicenseCheckerCallbackBase(this)
			{
				@Override
				public void dontAllow(int policyReason)
				{
					super.dontAllow(policyReason);
					finish();
				}
			});
		}
	}
	
	/**
	 * Callbacks for CloseLocationsTask. They show a non-cancelable progress dialog while the UI is
	 * resumed, dismiss it on suspend, and act on the result.
	 */
	private final TaskFragment.TaskCallbacks _closeLocationsTaskCallbacks = new TaskFragment.TaskCallbacks()
	{
		private ProgressDialog _dialog;
		@Override
		public void onPrepare(Bundle args)
		{
		}

		@Override
		public void onResumeUI(Bundle args)
		{
			// A new dialog is made on each resume, so after recreation it belongs to the current
			// activity.
			_dialog = new ProgressDialog(LocationsListActivity.this);
			_dialog.setMessage(getText(R.string.closing_container));
			_dialog.setIndeterminate(true);
			_dialog.setCancelable(false);
			_dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					CloseLocationTaskFragment f = (CloseLocationTaskFragment) _fm.findFragmentByTag(CloseLocationTaskFragment.class.getSimpleName());
					if (f != null)
						f.cancel();
				}
			});
			_dialog.show();
		}

		@Override
		public void onSuspendUI(Bundle args)
		{
			_dialog.dismiss();
		}

		@Override
		public void onCompleted(Bundle args, TaskFragment.Result result)
		{
			try
			{
				// getResult rethrows any failure of the task, which sends control to the catch.
				result.getResult();
				if (args.getBoolean(PARAM_FIN_ACTIVITY))
					finish();
				// stop_service also clears the cached file info, the master password, the global
				// locations manager and the settings.
				if (args.getBoolean(PARAM_STOP_SERVICE))
				{
					ExtendedFileInfoLoader.closeInstance();
					EdsApplication.setMasterPassword(null);
					LocationsManagerSpec.setGlobalLocationsManager(null);
					UserSettings.closeSettings();
				}
			}
			catch (Throwable e)
			{
				// The first failure offers ForceCloseContainerDialog with force_unmount set in
				// args. A failure of that forced close is only shown and logged.
				if (!args.getBoolean("force_unmount", false))
				{
					Logger.log(e);
					args.putBoolean("force_unmount", true);
					ForceCloseContainerDialog.showDialog(_fm, args);
				}
				else
					Logger.showAndLog(e);
			}
		}

		@Override
		public void onUpdateUI(Object state)
		{
		}
	};

}
