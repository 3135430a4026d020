/*
 * Shows the mount settings page as a list of property editors, all owned by one PropertiesManager
 * that loads them from user settings or a saved Bundle and writes them back when the user leaves
 * with Back. The mount-mode editor enables or disables the other mount editors as its radio
 * selection changes. Installing or removing the edsmntd service or the SELinux policy, and
 * resetting to defaults, run as TaskFragment jobs. Their callbacks then reload the affected
 * editors. Creating the editors must happen before loading them, and the editor ids they return
 * are kept in fields for later lookup.
 */
package com.brinetro.eds.android.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galronix.cybersafe.mobile.R;
import com.brinetro.eds.ApplicationException;
import com.brinetro.eds.Settings;
import com.brinetro.eds.android.dialogs.SelectExternalFileManagerDialog;
import com.brinetro.eds.android.fragments.TaskFragment;
import com.brinetro.eds.android.helpers.CompatHelper;
import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.android.helpers.Preferences;
import com.brinetro.eds.android.helpers.ProgressDialogTaskFragmentCallbacks;
import com.brinetro.eds.android.helpers.mount.FuseMountHelper;
import com.brinetro.eds.android.helpers.mount.Mounter;
import com.brinetro.eds.android.helpers.mount.OpenContainersFSMountHelper;
import com.brinetro.eds.android.helpers.mount.SystemFsMountHelper;
import com.brinetro.eds.android.settings.ButtonPropertyEditor;
import com.brinetro.eds.android.settings.CheckBoxPropertyEditor;
import com.brinetro.eds.android.settings.PathPropertyEditor;
import com.brinetro.eds.android.settings.PropertiesManager;
import com.brinetro.eds.android.settings.PropertyEditor;
import com.brinetro.eds.android.settings.PropertyEditorBase;
import com.brinetro.eds.android.settings.UserSettings;

import java.io.IOException;

import org.json.JSONException;

@SuppressWarnings("deprecation")
public class SettingsMountPageActivity extends ActionBarActivity 
	  implements PropertyEditor.Host, TaskFragment.CallbacksProvider
{
	/**
	 * Ids returned by PropertiesManager.addProperty in createProperties; enableMountProperties and
	 * the task callbacks use them to find and toggle editors, so they are valid only after
	 * createProperties has run.
	 */
	private int _alwaysForceClosePropertyId;
	private int _extFmPropertyId;
	private int _mountBasePathPropertyId;
	private int _sepolPropertyId;
	/**
	 * Created in onCreate before init, and read by every inner editor and callback.
	 */
	private UserSettings _settings;
	private int _waPropertyId;
	private final PropertiesManager _propertiesManager = new PropertiesManager();

	@Override
	public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if(!_propertiesManager.onActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() 
	{
		// Saving comes before setResult and finishing, so if any editor throws, the error is shown
		// and the user stays on the page with the edits still visible.
		try
		{
			_propertiesManager.saveProperties();
			setResult(RESULT_OK);
			super.onBackPressed();
		}
		catch(Exception e)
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

	@Override
	public TaskFragment.TaskCallbacks getCallbacks(String fragmentTag) 
	{
		return getEnableDefaultMountSettingsTaskCallbacks(this);
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        // The list view must be handed to the manager before init creates and loads the editors.
        CompatHelper.setupActionBar(this);
        setContentView(R.layout.settings_simple_page);
        _settings = new UserSettings(this);
        ListView lv = (ListView)findViewById(android.R.id.list);
        _propertiesManager.initListView(lv);
        init(savedInstanceState);
    }
        	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		// Each editor writes its current UI state into the bundle so that init can restore it
		// instead of reloading from settings.
		_propertiesManager.saveProperties(outState);
	}	
	
    private void init(Bundle state)
    {
    	try
    	{
        	// updateEdsSetup runs before the editors are created, so their load methods see the
        	// refreshed setup.
        	FuseMountHelper mh=new FuseMountHelper(this, _settings);        
        	mh.updateEdsSetup();
        	createProperties();
	        // A null state means a fresh start, so values come from stored settings; otherwise the
	        // unsaved UI state from onSaveInstanceState wins.
	        if(state == null)
	        	_propertiesManager.loadProperties();
	        else
	        	_propertiesManager.loadProperties(state);
    	}
    	catch(Exception ex)
    	{
    		Logger.showAndLog(ex);
    	}
    }
    
    
    /**
     * The order of addProperty calls sets the order in the list; the mount mode editor comes first
     * and is loaded before the editors whose enabled state it sets.
     */
    private void createProperties()
    {
    	_propertiesManager.addProperty(new MountModePropertyEditor());
    	_waPropertyId = _propertiesManager.addProperty(new WorkaroundModePropertyEditor());
    	_sepolPropertyId = _propertiesManager.addProperty(new SEPolicyPropertyEditor());
    	_extFmPropertyId =_propertiesManager.addProperty(new ExternalFileManagerPropertyEditor());
    	_mountBasePathPropertyId = _propertiesManager.addProperty(new MountBasePathPropertyEditor());
    	_alwaysForceClosePropertyId = _propertiesManager.addProperty(new AlwaysForceClosePropertyEditor());
    	_propertiesManager.addProperty(new ResetDefaultSettingsPropertyEditor());
    }
    
    private TaskFragment.TaskCallbacks getManageEdsmntdTaskCallbacks()
    {
    	return new ManageEdsmntdTaskCallbacks();
    }
    
    private TaskFragment.TaskCallbacks getManageSepolicyTaskCallbacks()
    {
    	return new ManageSepolicyTaskCallbacks();
    }

    
    /**
     * Static so any FragmentActivity can host the reset task; the task result is the Boolean
     * need-reboot flag set by EnableDefaultMountSettingsTask.doWork.
     */
    public static TaskFragment.TaskCallbacks getEnableDefaultMountSettingsTaskCallbacks(final FragmentActivity context)
    {
    	return new ProgressDialogTaskFragmentCallbacks(context, R.string.working)
		{
			@Override
			public void onCompleted(Bundle args, TaskFragment.Result result) 
			{
				super.onCompleted(args, result);
				try
				{
					// A true result means edsmntd or the SELinux policy was installed, which needs
					// a reboot to take effect.
					if((Boolean)result.getResult())
					Toast.makeText(_context, R.string.please_reboot_the_device, Toast.LENGTH_LONG).show();
					// Only this settings page has editors to refresh; other hosts just get the
					// toast.
					if(context instanceof SettingsMountPageActivity)
						((SettingsMountPageActivity)context).getPropertiesManager().loadProperties();
				}
				catch(Throwable e)
				{
					Logger.showAndLog(e);
				}
			}
		};
    }
    	
	/**
	 * Edits the mount mode as three radio buttons and keeps the dependent editors enabled only
	 * when a mode other than none is selected.
	 */
	private class MountModePropertyEditor extends PropertyEditorBase
	{
		private RadioGroup _mountModeRadioGroup;

		public MountModePropertyEditor() 
		{
			super(SettingsMountPageActivity.this, R.layout.settings_mount_mode_editor, 
					R.string.mount_mode, R.string.mount_mode_desc);
		}

		@Override
		public void load() 
		{
			// Root and FUSE are probed on every load, so the radio labels and the chosen mode
			// follow the current device state.
			boolean hasRoot = Mounter.hasRoot(_settings), hasFuse = Mounter.checkFuse(_settings);
			initFuseModeRadio(hasRoot, hasFuse);
			int mountMode = getApprMountMode(hasRoot, hasFuse);			
			// A stored mode that matches no case leaves -1, and RadioGroup.check(-1) clears the
			// selection, which save() then stores as none.
			int radioId = -1;
			switch(mountMode)
			{
				case Preferences.MOUNT_MODE_FUSE_IFS:
					radioId = R.id.mountWithFuseFATRadioButton;
					break;
				case Preferences.MOUNT_MODE_OCFS:
					radioId = R.id.mountWithFuseRadioButton;
					break;	
				case Preferences.MOUNT_MODE_NONE:
					radioId = R.id.mountModeNoneRadioButton;
					break;				
			}			
			_mountModeRadioGroup.check(radioId);
			enableMountProperties(mountMode);
		}
		
		@Override
		public void save() 
		{
			// Any radio id other than the two FUSE buttons, including no selection, is stored as
			// none.
			int mountMode = Preferences.MOUNT_MODE_NONE;
			int radioId = _mountModeRadioGroup.getCheckedRadioButtonId();
			if(radioId == R.id.mountWithFuseRadioButton)
				mountMode = Preferences.MOUNT_MODE_OCFS;
			else if(radioId == R.id.mountWithFuseFATRadioButton)
				mountMode = Preferences.MOUNT_MODE_FUSE_IFS;
			_settings.setMountMode(mountMode);
		}
		
		@Override
		public void save(Bundle b)
		{
			b.putInt(getBundleKey(), _mountModeRadioGroup.getCheckedRadioButtonId());
		}
		
		@Override
		public void load(Bundle b) 
		{
			// load() runs first to rebuild labels and enabled states from the device; then the
			// saved radio id replaces the selection.
			load();
			_mountModeRadioGroup.check(b.getInt(getBundleKey()));
		}
		
		@Override
		protected View createView() 
		{
			View res = super.createView();
			_mountModeRadioGroup = (RadioGroup)res.findViewById(R.id.mountModeRadioGroup);
			// Changing the selection updates the dependent editors at once, before anything is
			// saved.
			_mountModeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() 
	        {				
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) 
				{
					enableMountProperties(getMountModeFromRadioId(checkedId));					
				}
			});
			return res;
		}
		
		private void enableMountProperties(int mountMode)
		{
			// JELLY_BEAN_MR1 is API 17, so on older devices the workaround editor stays disabled
			// whatever the mode.
			_propertiesManager.setPropertyEnabled(_waPropertyId, Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && mountMode!=Preferences.MOUNT_MODE_NONE);
			_propertiesManager.setPropertyEnabled(_extFmPropertyId, mountMode!=Preferences.MOUNT_MODE_NONE);
			// The SELinux policy editor is offered only when SELinux is enforced.
			_propertiesManager.setPropertyEnabled(_sepolPropertyId, Mounter.isSELinuxEnforced(_settings) && mountMode!=Preferences.MOUNT_MODE_NONE);
			_propertiesManager.setPropertyEnabled(_alwaysForceClosePropertyId, mountMode!=Preferences.MOUNT_MODE_NONE);
			_propertiesManager.setPropertyEnabled(_mountBasePathPropertyId, mountMode!=Preferences.MOUNT_MODE_NONE);
		}
		
		private int getMountModeFromRadioId(int radioId)
		{
			int mountMode = Preferences.MOUNT_MODE_NONE;
			if(radioId == R.id.mountWithFuseRadioButton)
				mountMode = Preferences.MOUNT_MODE_OCFS;
			else if(radioId == R.id.mountWithFuseFATRadioButton)
				mountMode = Preferences.MOUNT_MODE_FUSE_IFS;
			return mountMode;
		}		
		
		/**
		 * Builds a reason text from the missing requirements and disables both FUSE radios if it
		 * is not empty; e.g. with no root and no FUSE the label becomes "<mount with fuse> (<root
		 * required>, <fuse not available>)".
		 */
		private void initFuseModeRadio(boolean hasRoot, boolean hasFuse)
		{
			String pt="";
			if (!hasRoot)
        		pt += getString(R.string.root_access_required); 
        	
			if(!hasFuse)
			{
				// The separator is added only when a root reason is already present, so a single
				// reason has no leading comma.
				if (pt.length()>0)
        			pt += ", ";
				pt += getString(R.string.fuse_is_not_available);
			}
			
			RadioButton v = (RadioButton)_view.findViewById(R.id.mountWithFuseRadioButton);
			if (pt.length()>0)
			{					
				v.setText(String.format("%s (%s)",
						getText(R.string.mount_with_fuse),
						pt));
				v.setEnabled(false);
			}
			else
			{					
				v.setText(R.string.mount_with_fuse);
				v.setEnabled(true);
			}
			
			v = (RadioButton)_view.findViewById(R.id.mountWithFuseFATRadioButton);
			if (pt.length()>0)
			{					
				v.setText(String.format("%s (%s)",
						getText(R.string.mount_with_fuse_fat),
						pt));
				v.setEnabled(false);
			}
			else
			{					
				v.setText(R.string.mount_with_fuse_fat);
				v.setEnabled(true);
			}
		} 
		
		/**
		 * With no stored "mount_mode" key the default is OCFS; any mode other than none falls back
		 * to none when root or FUSE is missing. E.g. no key, root present, no FUSE gives OCFS,
		 * then none.
		 */
		private int getApprMountMode(boolean hasRoot, boolean hasFuse)
		{
			int prefMountMode;
			if(_settings.getSharedPreferences().contains("mount_mode"))
				prefMountMode = _settings.getMountMode();
			else
				prefMountMode = Preferences.MOUNT_MODE_OCFS;
			if(prefMountMode!=Preferences.MOUNT_MODE_NONE && (!hasRoot || !hasFuse))
				prefMountMode = Preferences.MOUNT_MODE_NONE;
			return prefMountMode;
		}
	}
	
	/**
	 * Edits the mount-namespace workaround method and offers a button that installs edsmntd when
	 * it is absent and uninstalls it when present.
	 */
	private class WorkaroundModePropertyEditor extends PropertyEditorBase
	{
		private RadioGroup _workaroundMethodRadioGroup;
	  	private Button _installEdsmntdButton;
	  	
		public WorkaroundModePropertyEditor()
		{
			super(SettingsMountPageActivity.this, R.layout.settings_workaround_mode_editor, 
					R.string.mnt_ns_workaround_method, R.string.mnt_ns_workaround_method_desc);
		}
		
		@Override
		public View createView()
		{
			View res = super.createView();
			_installEdsmntdButton = (Button)res.findViewById(R.id.installEdsmntdButton);
        	_installEdsmntdButton.setOnClickListener(new View.OnClickListener() 
        	{
				@Override
				public void onClick(View v) 
				{
					// The current selection is saved before the task starts because the task
					// callbacks reload this editor from settings, which would otherwise drop an
					// unsaved choice.
					save();
					getSupportFragmentManager().beginTransaction().
					  add(ManageEdsmntdTaskFragment.newInstance(!Mounter.isEdsmntdInstalled()), ManageEdsmntdTaskFragment.TAG).commit();
				}
			});
        	_workaroundMethodRadioGroup =(RadioGroup)res.findViewById(R.id.workaroundMethodRadioGroup);        	
			return res;
		}
		
		@Override
		public void load() 
		{
			// Labels and enabled states are set before checking the stored mode, so a stored
			// choice can be checked even when its radio is disabled.
			initSuperSURadio();
			initEdsmntdRadio();
			_installEdsmntdButton.setText(getText(Mounter.isEdsmntdInstalled() ? R.string.uninstall_edsmntd : R.string.install_edsmntd));
        	_workaroundMethodRadioGroup.check(getWARadioButtonId(_settings.getAndroid42WorkaroundMode()));			
		}
		
		@Override
		public void save()
		{
			// No selection or the none radio is stored as MOUNT_NS_WORKAROUND_NONE.
			int mode = Preferences.MOUNT_NS_WORKAROUND_NONE;
			switch (_workaroundMethodRadioGroup.getCheckedRadioButtonId())
			{
				case R.id.workaroundSuperSuRadioButton:
					mode=Preferences.MOUNT_NS_WORKAROUND_SUPERSU;
					break;
				case R.id.workaroundDebuggerdRadioButton:
					mode=Preferences.MOUNT_NS_WORKAROUND_DEBUGGERD;
					break;
				case R.id.workaroundEdsmntdRadioButton:
					mode=Preferences.MOUNT_NS_WORKAROUND_EDSMNTD;
					break;			
			}
			// Written straight to the "mount_ns_workaround" key; the reset task and the edsmntd
			// callbacks remove this same key.
			_settings.getSharedPreferences().edit().putInt("mount_ns_workaround", mode).commit();
		}
		
		@Override
		public void save(Bundle b)
		{
			b.putInt(getBundleKey(), _workaroundMethodRadioGroup.getCheckedRadioButtonId());
		}
		
		@Override
		public void load(Bundle b)
		{
			load();
			_workaroundMethodRadioGroup.check(b.getInt(getBundleKey()));
		}
		
		/**
		 * Not installed disables the radio; installed but not started keeps it selectable with a
		 * note; installed and started shows the plain label.
		 */
		private void initEdsmntdRadio()
		{
			RadioButton rb = (RadioButton)_view.findViewById(R.id.workaroundEdsmntdRadioButton);
			if(!Mounter.isEdsmntdInstalled())
			{						
				rb.setText(String.format("%s (%s)", 
						getText(R.string.mnt_ns_workaround_edsmntd),
						getString(R.string.edsmntd_is_not_installed)));
				rb.setEnabled(false);
			}
			else if(!Mounter.isEdsmntdStarted(_settings))
			{
				rb.setText(String.format("%s (%s)", 
						getText(R.string.mnt_ns_workaround_edsmntd),
						getString(R.string.edsmntd_is_not_started)));
				rb.setEnabled(true);
			}
			else
			{
				rb.setText(getText(R.string.mnt_ns_workaround_edsmntd));
				rb.setEnabled(true);
			}			
		}		
		
	    private void initSuperSURadio()
		{
			RadioButton rb = (RadioButton)_view.findViewById(R.id.workaroundSuperSuRadioButton);
			// A SuperSU version below 1093 disables the SuperSU option while still labelling it as
			// recommended with the version requirement; the reset task uses the same threshold.
			if(Mounter.getSuperSUVersion() < 1093)
			{										
				rb.setText(String.format("%s - %s (%s)",
						getText(R.string.mnt_ns_workaround_supersu),
						getString(R.string.recommended),
						getString(R.string.supersu_version_requirement)));
				rb.setEnabled(false);
			}
			else
			{
				rb.setText(getText(R.string.mnt_ns_workaround_supersu));
				rb.setEnabled(true);
			}			
		}
	    
	    private int getWARadioButtonId(int mountNSWorkaroundMode)
		{						
	    	// An unknown stored mode maps to -1, which clears the radio group.
	    	int rbid=-1;
			switch (mountNSWorkaroundMode)
			{
				case Preferences.MOUNT_NS_WORKAROUND_NONE:
					rbid = R.id.workaroundNoneRadioButton;
					break;
				case Preferences.MOUNT_NS_WORKAROUND_DEBUGGERD:
					rbid = R.id.workaroundDebuggerdRadioButton;
					break;
				case Preferences.MOUNT_NS_WORKAROUND_EDSMNTD:
					rbid = R.id.workaroundEdsmntdRadioButton;
					break;
				case Preferences.MOUNT_NS_WORKAROUND_SUPERSU:
					rbid = R.id.workaroundSuperSuRadioButton;
					break;
			}
			return rbid;			
		}		
	}
	
	/**
	 * Shows an install or uninstall button for the modified SELinux policy, with the hint visible
	 * only while the policy is not installed.
	 */
	private class SEPolicyPropertyEditor extends ButtonPropertyEditor
	{

		public SEPolicyPropertyEditor() 
		{
			super(SettingsMountPageActivity.this, R.string.modified_selinux_policy, R.string.selinux_enforced_hint, R.string.install_selinux_policy);
		}		
		
		@Override
		public void load()
		{
			View v = _view.findViewById(R.id.descTextView);
			v.setVisibility(Mounter.isSEPolicyInstalled(_settings) ? View.GONE : View.VISIBLE);
			_button.setText(Mounter.isSEPolicyInstalled(_settings) ? R.string.uninstall_selinux_policy : R.string.install_selinux_policy);
		}		

		@Override
		protected void onButtonClick() 
		{
			save();
			// The install flag is the inverse of the current state, so the same button installs or
			// uninstalls.
			getSupportFragmentManager().beginTransaction().
			  add(ManageSepolicyTaskFragment.newInstance(!Mounter.isSEPolicyInstalled(_settings)), ManageSepolicyTaskFragment.TAG).
			  commit();
		}		
	}	
	
	/**
	 * Stores the optional external file manager choice; the checkbox is checked exactly when a
	 * choice is held in _value.
	 */
	public class ExternalFileManagerPropertyEditor extends PropertyEditorBase
    {
		private CheckBox _checkBox;
		private Settings.ExternalFileManagerInfo _value;
		/**
		 * True while setCheckedState changes the checkbox, so the listener ignores changes made by
		 * code.
		 */
		private boolean _loading;

		public ExternalFileManagerPropertyEditor()
		{
			super(SettingsMountPageActivity.this, R.layout.settings_checkbox_editor, R.string.use_external_file_manager, R.string.use_external_file_manager_desc);
		}
		
		public void setExternalFileBrowser(String packageName, String activity, String action, String mime)
		{
			// A null activity clears the choice; the other fields are copied only when an activity
			// is given.
			if(activity==null)
				_value = null;
			else
			{
				_value = new Settings.ExternalFileManagerInfo();
				_value.packageName = packageName;
				_value.className = activity;
				_value.action = action;
				_value.mimeType = mime;
			}
			setCheckedState();
		}
		
		@Override
		public void load() 
		{
			_value = _settings.getExternalFileManagerInfo();
			setCheckedState();
		}
		
		@Override
		public void save()
		{
			_settings.setExternalFileManagerInfo(_value);
		}

		@Override
		public void save(Bundle b) 
		{
			// Nothing is written for a null choice, so load(Bundle) finds no key and keeps the
			// current _value.
			if(_value!=null)
			{
				try
				{				
					b.putString(getBundleKey(), _value.save());
				}
				catch (JSONException e) 
				{				
					Logger.showAndLog(e);
				}
			}
		}

		@Override
		public void load(Bundle b) 
		{
			String s = b.getString(getBundleKey());
			if(s!=null)
			{
				_value = new Settings.ExternalFileManagerInfo();
				_value.load(s);
			}
			setCheckedState();
		}			

		@Override
		protected View createView() 
		{
			View res = super.createView();
			_checkBox = ((CheckBox)res.findViewById(android.R.id.checkbox));
			_checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
			{				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean checked) 
				{					
					// Without this guard, checking the box while loading a stored choice would
					// open the picker dialog.
					if(!_loading)
					{
		            	// Checking opens the picker with this editor's id; unchecking drops the
		            	// choice at once, and save() later stores null.
		            	if(checked)
		            		SelectExternalFileManagerDialog.showDialog(
		            				SettingsMountPageActivity.this.getSupportFragmentManager(), 
		            				_extFmPropertyId);
		            	else
		            		_value = null;
					}
				}
			});
			return res;
		}		
		
		private void setCheckedState()
		{
			_loading = true;
			try
			{
				_checkBox.setChecked(_value!=null);				
			}
			finally
			{
				_loading = false;
			}
		}
    }	
		
	private class MountBasePathPropertyEditor extends PathPropertyEditor
	{

		public MountBasePathPropertyEditor() 
		{
			super(SettingsMountPageActivity.this, R.string.custom_mount_point_base, R.string.custom_mount_point_base_desc);
		}

		@Override
		protected String loadText() 
		{				
			// Returns null when no custom path is stored, so the field stays empty rather than
			// showing a default path.
			return _settings.getSharedPreferences().contains("mount_path") ? _settings.getMountBasePath().getPath() : null;
		}

		@SuppressLint("CommitPrefEdits")
		@Override
		protected void saveText(String text) 
		{
			SharedPreferences.Editor e = _settings.getSharedPreferences().edit();
			// An empty or null text removes the key, so loadText returns null on the next load.
			if(text==null || text.length()==0)
				e.remove("mount_path");
			else
				e.putString("mount_path", text);
			e.commit();
		}		
	}
	
	private class AlwaysForceClosePropertyEditor extends CheckBoxPropertyEditor
	{

		public AlwaysForceClosePropertyEditor() 
		{
			super(SettingsMountPageActivity.this, R.string.always_force_close_containers, R.string.always_force_close_containers_desc);
		}

		@Override
		protected void saveValue(boolean value) 
		{
			_settings.getSharedPreferences().edit().putBoolean("force_unmount", value).commit();
		}

		@Override
		protected boolean loadValue() 
		{
			return _settings.alwaysForceUnmount();
		}		
	}
	/**
	 * Resets all mount settings to values derived from the device, in the background.
	 */
	private class ResetDefaultSettingsPropertyEditor extends ButtonPropertyEditor
	{

		public ResetDefaultSettingsPropertyEditor() 
		{
			super(SettingsMountPageActivity.this, R.string.default_mount_settings, R.string.default_mount_settings_desc, R.string.reset_to_default_settings);
		}

		@Override
		protected void onButtonClick() 
		{
			// Pending edits are saved first; the task then rewrites the same keys and its
			// callbacks reload the page.
			save();
			getSupportFragmentManager().beginTransaction().
			  add(EnableDefaultMountSettingsTask.newInstance(), EnableDefaultMountSettingsTask.TAG).
			  commit();
		}		
	}
	
	
	/**
	 * Shows install or uninstall progress for edsmntd and reloads the workaround editor when the
	 * task ends.
	 */
	private class ManageEdsmntdTaskCallbacks extends ProgressDialogTaskFragmentCallbacks
	{
		public ManageEdsmntdTaskCallbacks() 
		{
			super(SettingsMountPageActivity.this, R.string.installing_edsmntd);
		}

		@Override
		protected DialogFragment initDialog(Bundle args) 
		{
			// Reads ManageSepolicyTaskFragment.ARG_INSTALL, which holds the same "mode_install"
			// key string that ManageEdsmntdTaskFragment writes.
			return ProgressDialogTaskFragmentCallbacks.Dialog.newInstance(getText(args.getBoolean(ManageSepolicyTaskFragment.ARG_INSTALL) ? R.string.installing_edsmntd : R.string.uninstalling_edsmntd).toString());
		}

		@Override
		public void onCompleted(Bundle args, TaskFragment.Result result) 
		{
			super.onCompleted(args, result);
			// Cancelled tasks leave the UI untouched; errors are shown, but the editor is still
			// reloaded.
			if(!result.isCancelled())
			{
				if(result.getError()!=null)
				{
					Logger.showAndLog(result.getError());
				}
				else
				{
					if(!args.getBoolean(ManageSepolicyTaskFragment.ARG_INSTALL))
					{
						// After uninstalling, a stored edsmntd workaround is removed so the
						// setting no longer points at a missing service.
						if(_settings.getAndroid42WorkaroundMode() == Preferences.MOUNT_NS_WORKAROUND_EDSMNTD)
							_settings.getSharedPreferences().edit().remove("mount_ns_workaround").commit();
					}
				}
				_propertiesManager.getPropertyById(_waPropertyId).load();
			}
		}		
	}
		
	/**
	 * Runs the edsmntd install or removal off the UI thread; the direction is fixed by the
	 * argument given to newInstance.
	 */
	public static class ManageEdsmntdTaskFragment extends TaskFragment
	{
		public static final String TAG = "ManageEdsmntdTaskFragment";
		public static final String ARG_INSTALL="mode_install";
		
		private SystemFsMountHelper _mountHelper;
		
		public static ManageEdsmntdTaskFragment newInstance(boolean install)
		{
			Bundle args = new Bundle();
			args.putBoolean(ARG_INSTALL, install);
			ManageEdsmntdTaskFragment f = new ManageEdsmntdTaskFragment();
			f.setArguments(args);
			return f;
		}	
		
		@Override
		protected void initTask(FragmentActivity activity) 
		{			
			_mountHelper = new OpenContainersFSMountHelper(activity, new UserSettings(activity), null);			
		}		
		
		@Override
		protected TaskCallbacks getTaskCallbacks(Activity activity) 
		{
			// The host is assumed to be this activity; the callbacks come from its private factory
			// method.
			return ((SettingsMountPageActivity)activity).getManageEdsmntdTaskCallbacks();
		}

		@Override
		protected void doWork(TaskState state) throws Exception 
		{
			if(getArguments().getBoolean(ARG_INSTALL))
				_mountHelper.installEdsmntd();
			else
				_mountHelper.uninstallEdsmntd();
		} 		
	}
	
	/**
	 * Shows install or uninstall progress for the SELinux policy and refreshes its editor on
	 * success.
	 */
	private class ManageSepolicyTaskCallbacks extends ProgressDialogTaskFragmentCallbacks
	{
		public ManageSepolicyTaskCallbacks() 
		{
			super(SettingsMountPageActivity.this, R.string.installing_selinux_policy);
		}

		@Override
		protected DialogFragment initDialog(Bundle args) 
		{
			return ProgressDialogTaskFragmentCallbacks.Dialog.newInstance(getText(args.getBoolean(ManageSepolicyTaskFragment.ARG_INSTALL) ? R.string.installing_selinux_policy : R.string.uninstalling_selinux_policy).toString());		
		}

		@Override
		public void onCompleted(Bundle args, TaskFragment.Result result) 
		{
			super.onCompleted(args, result);
			if(!result.isCancelled())
			{
				if(result.getError()!=null)
				{
					Logger.showAndLog(result.getError());
				}
				else
				{
					// Reset before pe.load(), which asks Mounter.isSEPolicyInstalled for the new
					// state.
					Mounter._sepolicyInstalled = -1;
					PropertyEditor pe = _propertiesManager.getPropertyById(_sepolPropertyId);
					pe.load();
					if(args.getBoolean(ManageSepolicyTaskFragment.ARG_INSTALL))
					{
						// load() hides the hint once the policy is installed, so it is shown again
						// here with the success text.
						TextView v = (TextView)pe.getView().findViewById(R.id.descTextView);
						v.setVisibility(View.VISIBLE);
						v.setText(R.string.selinux_policy_installed);	
						Toast.makeText(SettingsMountPageActivity.this, R.string.selinux_policy_installed, Toast.LENGTH_LONG).show();	
					}					
						
				}
			}
		}		
	}
	
	/**
	 * Runs the SELinux policy install or removal in the background, with the direction set by the
	 * install argument.
	 */
	public static class ManageSepolicyTaskFragment extends TaskFragment
	{		
		public static final String TAG = "ManageSepolicyTaskFragment";
		public static final String ARG_INSTALL="mode_install";
		
		private SystemFsMountHelper _mountHelper;
		
		public static ManageSepolicyTaskFragment newInstance(boolean install)
		{
			Bundle args = new Bundle();
			args.putBoolean(ARG_INSTALL, install);
			ManageSepolicyTaskFragment f = new ManageSepolicyTaskFragment();
			f.setArguments(args);
			return f;
		}

		@Override
		protected void initTask(FragmentActivity activity) 
		{			
			_mountHelper = new OpenContainersFSMountHelper(activity.getApplicationContext(), new UserSettings(activity), null);			
		}		
				
		@Override
		protected TaskCallbacks getTaskCallbacks(Activity activity) 
		{
			return ((SettingsMountPageActivity)activity).getManageSepolicyTaskCallbacks();
		}

		@Override
		protected void doWork(TaskState state) throws Exception 
		{
			if(getArguments().getBoolean(ARG_INSTALL))
				_mountHelper.installSEPolicy();
			else
				_mountHelper.uninstallSEPolicy();
		}		
	}
		
	/**
	 * Computes default mount settings for the device, possibly installing edsmntd or the SELinux
	 * policy, and returns whether a reboot is needed.
	 */
	public static class EnableDefaultMountSettingsTask extends TaskFragment
    { 
		public static final String TAG = "EnableDefaultMountSettingsTask";    
		public static EnableDefaultMountSettingsTask newInstance()
	    {
	    	return new EnableDefaultMountSettingsTask();
	    }
		
		private Context _context;
		private boolean _needReboot;
		
		@Override
		protected void initTask(FragmentActivity activity) 
		{			
			// The application context is kept so the work does not hold the activity.
			_context = activity.getApplicationContext();
		}	
		
		@Override
		protected TaskCallbacks getTaskCallbacks(Activity activity) 
		{
			return ((CallbacksProvider)activity).getCallbacks(TAG);
		}

		@Override
		protected void doWork(TaskState state) throws Exception 
		{
			// Cleared before each run since the helper steps only ever set it to true.
			_needReboot = false;
			makeDefaultState(_context);
			state.setResult(_needReboot);
		} 		    
    
		@SuppressLint("CommitPrefEdits")
		private void makeDefaultState(Context context) throws Exception
    	{
    		UserSettings settings = new UserSettings(context);
    		Mounter mh= new FuseMountHelper(context, settings);
    		// All settings go through one editor committed in finally, so keys written before a
    		// failing install are still stored.
    		SharedPreferences.Editor ed = settings.getSharedPreferences().edit();
    		try
    		{    			
    			// The path and workaround are cleared first; the workaround is written again only
    			// when mounting is possible.
    			ed.remove("mount_path").remove("mount_ns_workaround");
    			boolean canMount = setMountMode(settings, mh, ed);
    			setNSWorkaround(mh, ed, canMount);
    			setSEPolicy(mh, settings, canMount);    		
    		}
    		finally
    		{
    			ed.commit();
    		}
    	}
    
		/**
		 * Stores OCFS only when root and FUSE are both available, otherwise none; the return value
		 * tells the later steps whether mounting is possible.
		 */
		private static boolean setMountMode(Settings settings, Mounter mh, SharedPreferences.Editor ed) throws Exception
		{
			boolean canMount;
			if (!mh.hasRoot())
			{                        	
				ed.putInt("mount_mode", Preferences.MOUNT_MODE_NONE);
				canMount = false;
			}
			else if(Mounter.checkFuse(settings))
			{
				ed.putInt("mount_mode", Preferences.MOUNT_MODE_OCFS);
				canMount = true;
			}				
			else
			{
				ed.putInt("mount_mode", Preferences.MOUNT_MODE_NONE);
				canMount = false;
			}
			return canMount;
		}
    
		/**
		 * Always removes an installed edsmntd first, then picks a method: none below API 17,
		 * debuggerd for fingerprints containing "generic", SuperSU at version 1093 or above, and
		 * otherwise installs edsmntd and flags a reboot.
		 */
		private void setNSWorkaround(Mounter mh, SharedPreferences.Editor ed, boolean canMount) throws IOException, ApplicationException 
		{
			if(Mounter.isEdsmntdInstalled())
				mh.uninstallEdsmntd();
			if(!canMount)
				ed.remove("mount_ns_workaround");
			else
			{
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
					ed.putInt("mount_ns_workaround", Preferences.MOUNT_NS_WORKAROUND_NONE);
				else 
				{                        		
					if(Build.FINGERPRINT.contains("generic"))
						ed.putInt("mount_ns_workaround", Preferences.MOUNT_NS_WORKAROUND_DEBUGGERD);                        		
					else if( Mounter.getSuperSUVersion() >= 1093)
						ed.putInt("mount_ns_workaround", Preferences.MOUNT_NS_WORKAROUND_SUPERSU);
					else
					{
						mh.installEdsmntd();
						_needReboot = true;
						ed.putInt("mount_ns_workaround", Preferences.MOUNT_NS_WORKAROUND_EDSMNTD);
					}
				}
			}
		}
	
		/**
		 * Removes any installed policy, then installs it again only when mounting is possible, the
		 * manufacturer is "samsung" in any case, and SELinux is enforced, which sets the reboot
		 * flag.
		 */
		private void setSEPolicy(Mounter mh, Settings settings, boolean canMount) throws IOException, ApplicationException
		{
			if(Mounter.isSEPolicyInstalled(settings))
				mh.uninstallSEPolicy();
			if(canMount && "samsung".equalsIgnoreCase(Build.MANUFACTURER) && Mounter.isSELinuxEnforced(settings))
			{
				mh.installSEPolicy();
				_needReboot = true;
			}
    	}    	
    }
}
