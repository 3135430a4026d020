/*
 * Edits the app's user preferences as a list of property editors held in one PropertiesManager.
 * onCreate creates the UserSettings wrapper and binds the list. init then registers each editor
 * and loads the values, either from the saved instance state or from stored preferences. Pressing
 * back calls save: it opens a SharedPreferences editor, asks the manager to save the properties,
 * and commits once. The editors' saveValue and saveText overrides write into that shared
 * _settingsEditor. Some editors also act at once: the master password button applies its result as
 * soon as the password screen returns, and the streaming and debug-log boxes stop or start the
 * server or logger while saving.
 */
package com.brinetro.eds.android.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.InputFilter;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galronix.cybersafe.mobile.R;
import com.galronix.cybersafe.mobile.activities.MasterPasswordActivity;
import com.galronix.cybersafe.mobile.certs.activities.AdminKeyActivity;
import com.brinetro.eds.Settings;
import com.brinetro.eds.android.EdsApplication;
import com.brinetro.eds.android.helpers.CompatHelper;
import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.android.settings.ButtonPropertyEditor;
import com.brinetro.eds.android.settings.CheckBoxPropertyEditor;
import com.brinetro.eds.android.settings.IntPropertyEditor;
import com.brinetro.eds.android.settings.MultilineTextPropertyEditor;
import com.brinetro.eds.android.settings.PathPropertyEditor;
import com.brinetro.eds.android.settings.PropertiesManager;
import com.brinetro.eds.android.settings.PropertyEditor;
import com.brinetro.eds.android.settings.SpinnerPropertyEditor;
import com.brinetro.eds.android.settings.UserSettings;
import com.brinetro.eds.fs.std.StdFs;
import com.brinetro.eds.server.EdsServer;

import java.io.IOException;

public class SettingsMainPageActivity extends ActionBarActivity implements PropertyEditor.Host
{

    /**
     * The result is set and the activity closed only after save succeeds. If save throws, the
     * error is shown and logged, no result is set, and the screen stays open.
     */
    @Override
    public void onBackPressed()
    {
        try
        {
            save();
            setResult(RESULT_OK);
            super.onBackPressed();
        }
        catch (Exception e)
        {
            Logger.showAndLog(e);
        }
    }

    /**
     * Part of PropertyEditor.Host; editors use this context to build intents and adapters.
     */
    @Override
    public Context getContext()
    {
        return this;
    }

    @Override
    public PropertiesManager getPropertiesManager()
    {
        return _properties;
    }

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		CompatHelper.setupActionBar(this);
		setContentView(R.layout.settings_simple_page);
        // Must exist before init runs, because every loadValue and loadText override reads from
        // _prefs when loadProperties is called at the end of init.
        _prefs = new UserSettings(this);
		ListView lv = (ListView)findViewById(android.R.id.list);
		_properties.initListView(lv);
		init(savedInstanceState);
	}

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stores the current, not yet committed editor values. A recreated activity then restores
        // them through loadProperties(savedState) instead of rereading preferences.
        _properties.saveProperties(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results so an editor that started an activity with requestActivity receives
        // them in its onPropertyRequestResult.
        _properties.onActivityResult(requestCode, resultCode, data);
    }

    private final PropertiesManager _properties = new PropertiesManager();
    /**
     * Null until save first runs. The saveValue and saveText overrides dereference it, so they may
     * only run from within save.
     */
    private SharedPreferences.Editor _settingsEditor;
    private UserSettings _prefs;

    /**
     * The editor is created first, then the property editors stage their changes into it, then
     * everything is committed in one call. If saveProperties throws, commit is skipped and nothing
     * staged is written.
     */
    private void save() throws Exception
    {
        _settingsEditor = _prefs.getSharedPreferences().edit();
        _properties.saveProperties();
        _settingsEditor.commit();
    }

    private void init(Bundle savedState)
    {
        // Launches the master password prompt with verify_password set, using request code 0; the
        // reply arrives through onActivityResult.
        _properties.addProperty(
                new ButtonPropertyEditor(
                        this,
                        R.string.master_password,
                        0,
                        R.string.enter_master_password)
                {
                    @Override
                    protected void onButtonClick()
                    {
                        Intent i = MasterPasswordActivity.getAskMasterPasswordIntent(getContext());
                        i.putExtra("verify_password", true);
                        requestActivity(i, 0);
                    }

                    @Override
                    protected void onPropertyRequestResult(int propertyRequestCode, int resultCode, Intent data)
                    {
                        if (resultCode == RESULT_OK)
                        {
                            // The password arrives as bytes and is decoded with the platform
                            // default charset. Empty input is turned into null before being passed
                            // to setMasterPassword.
                            String pass = new String(data.getByteArrayExtra("password"));
                            if(pass.isEmpty())
                                pass = null;
                            EdsApplication.setMasterPassword(pass);
                            try
                            {
                                // Runs at once when the prompt returns, not when the page is
                                // saved. An InvalidSettingsPassword from it is ignored.
                                _prefs.saveSettingsProtectionKey();
                            }
                            catch (Settings.InvalidSettingsPassword ignored)
                            {
                            }
                        }
                    }
                }
        );

        _properties.addProperty(
                new ButtonPropertyEditor(
                        this,
                        R.string.cloud_data_sharing_key,
                        0,
                        R.string.manage_key)
                {
                    @Override
                    protected void onButtonClick()
                    {
                        // Opens the key management screen and does not wait for a result.
                        startActivity(new Intent(getContext(), AdminKeyActivity.class));
                    }
                }
        );

        _properties.addProperty(
                new CheckBoxPropertyEditor(
                        this,
                        R.string.show_previews,
                        0)
                {
                    @Override
                    protected boolean loadValue()
                    {
                        return _prefs.showPreviews();
                    }

                    @Override
                    protected void saveValue(boolean value)
                    {
                        // The string keys passed to _settingsEditor are the SharedPreferences keys
                        // these settings are stored under.
                        _settingsEditor.putBoolean("show_previews", value);
                    }
                }
        );

        _properties.addProperty(
                new CheckBoxPropertyEditor(
                        this,
                        R.string.disable_wide_screen_layouts,
                        R.string.disable_wide_screen_layouts_desc)
                {
                    @Override
                    protected boolean loadValue()
                    {
                        return _prefs.disableLargeSceenLayouts();
                    }

                    @Override
                    protected void saveValue(boolean value)
                    {
                        _settingsEditor.putBoolean("disable_wide_screen_layouts", value);
                    }
                }
        );

        _properties.addProperty(
                new CheckBoxPropertyEditor(
                        this,
                        R.string.never_save_history,
                        R.string.never_save_history_desc)
                {
                    @Override
                    protected boolean loadValue()
                    {
                        return _prefs.neverSaveHistory();
                    }

                    @Override
                    protected void saveValue(boolean value)
                    {
                        _settingsEditor.putBoolean("never_save_history", value);
                    }
                }
        );

        _properties.addProperty(
                new SpinnerPropertyEditor(
                        this,
                        R.string.internal_image_viewer_mode,
                        R.string.internal_image_viewer_mode_desc)
                {
                    @Override
                    protected int loadValue()
                    {
                        return _prefs.getInternalImageViewerMode();
                    }

                    @Override
                    protected void saveValue(int value)
                    {
                        // A negative value removes the key, so no stored value remains for it.
                        if(value >= 0)
                            _settingsEditor.putInt("use_internal_image_viewer", value);
                        else
                            _settingsEditor.remove("use_internal_image_viewer");
                    }

                    @Override
                    protected ArrayAdapter<?> getEntries()
                    {
                        // Entries come from the image_viewer_use_mode array resource, and each row
                        // uses the spinner_property_editor layout.
                        return
                                ArrayAdapter.createFromResource(
                                        getContext(),
                                        R.array.image_viewer_use_mode,
                                        R.layout.spinner_property_editor
                                );
                    }
                }
        );

        _properties.addProperty(
                new PathPropertyEditor(
                    this,
                    R.string.temp_data_path,
                    R.string.temp_data_path_desc
                )
                {
                    @Override
                    protected String loadText()
                    {
                        return _prefs.getWorkDir();
                    }

                    @Override
                    protected void saveText(String text)
                    {
                        try
                        {
                            // For a non-empty path the directory is created first, and work_dir is
                            // stored only if that succeeds. On IOException the error is shown and
                            // logged, work_dir is left unchanged, and the rest of the save
                            // continues. An empty text removes the key.
                            if(text.length() > 0)
                            {
                                StdFs.getStdFs().getPath(text).makeFullPath();
                                _settingsEditor.putString("work_dir", text);
                            }
                            else
                                _settingsEditor.remove("work_dir");
                        }
                        catch (IOException e)
                        {
                            Logger.showAndLog(e);
                        }
                    }
                }
        );

        _properties.addProperty(
                new IntPropertyEditor(
                        this,
                        R.string.max_temporary_file_size,
                        R.string.max_temporary_file_size_desc
                )
                {
                    @Override
                    public View createView()
                    {
                        View view = super.createView();
                        // Caps the field at four characters, for example 9999.
                        _editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
                        return view;
                    }

                    @Override
                    protected int loadValue()
                    {
                        return _prefs.getMaxTempFileSize();
                    }

                    @Override
                    protected void saveValue(int value)
                    {
                        // A negative value removes max_file_size_to_open instead of storing it.
                        if(value >= 0)
                            _settingsEditor.putInt("max_file_size_to_open", value);
                        else
                            _settingsEditor.remove("max_file_size_to_open");
                    }
                }
        );

        _properties.addProperty(
                new CheckBoxPropertyEditor(
                        this,
                        R.string.overwrite_temp_files_with_random_data,
                        R.string.overwrite_temp_files_with_random_data_desc)
                {
                    @Override
                    protected boolean loadValue()
                    {
                        return _prefs.wipeTempFiles();
                    }

                    @Override
                    protected void saveValue(boolean value)
                    {
                        _settingsEditor.putBoolean("wipe_temp_files", value);
                    }
                }
        );

        _properties.addProperty(
                new IntPropertyEditor(
                        this,
                        R.string.auto_close_container,
                        R.string.auto_close_container_desc
                )
                {
                    @Override
                    public View createView()
                    {
                        View view = super.createView();
                        _editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
                        return view;
                    }

                    @Override
                    protected int loadValue()
                    {
                        // The value is stored in milliseconds and shown in minutes. Integer
                        // division truncates, so 150000 ms shows as 2.
                        return _prefs.getMaxContainerInactivityTime() / 60000;
                    }

                    @Override
                    protected void saveValue(int value)
                    {
                        // Minutes are converted back to milliseconds: 15 becomes 15*60*1000 =
                        // 900000. With the four-character cap the largest input, 9999, gives
                        // 599940000, which fits in an int.
                        if(value >= 0)
                            _settingsEditor.putInt("max_inactivity_time", value * 60 * 1000);
                        else
                            _settingsEditor.remove("max_inactivity_time");
                    }
                }
        );

        _properties.addProperty(
                new MultilineTextPropertyEditor(
                        this,
                        R.string.extension_mime_override,
                        R.string.extension_mime_override_desc
                )
                {
                    @Override
                    protected String loadText()
                    {
                        return _prefs.getExtensionsMimeMapString();
                    }

                    @Override
                    protected void saveText(String text)
                    {
                        // Only null removes the key; an empty string is stored as it is.
                        if(text != null)
                            _settingsEditor.putString("extensions_mime", text);
                        else
                            _settingsEditor.remove("extensions_mime");
                    }
                }
        );

        _properties.addProperty(
                new CheckBoxPropertyEditor(
                        this,
                        R.string.disable_media_files_streaming,
                        R.string.disable_media_files_streaming_desc)
                {
                    @Override
                    protected boolean loadValue()
                    {
                        return _prefs.disableMediaFilesStreaming();
                    }

                    @Override
                    protected void saveValue(boolean value)
                    {
                        // Compares with the currently stored value. The key is written and the
                        // server touched only when the value changed. The server stops or starts
                        // right away, before commit. If start or stop throws IOException, the
                        // error is shown while the new value stays staged.
                        boolean prevValue = _prefs.disableMediaFilesStreaming();
                        if(prevValue!=value)
                        {
                            _settingsEditor.putBoolean("disable_media_files_streaming", value);
                            try
                            {
                                if(value)
                                    EdsServer.getInstance().stop();
                                else
                                    EdsServer.getInstance().start();
                            }
                            catch (IOException e)
                            {
                                Logger.showAndLog(e);
                            }
                        }
                    }
                }
        );

        _properties.addProperty(
                new CheckBoxPropertyEditor(
                        this,
                        R.string.disable_debug_log,
                        0)
                {
                    @Override
                    protected boolean loadValue()
                    {
                        return _prefs.disableDebugLog();
                    }

                    @Override
                    protected void saveValue(boolean value)
                    {
                        // Same change-only pattern for the logger: checking closes it, unchecking
                        // reinitialises it. An initialisation failure is shown with
                        // showErrorMessage, and the key stays staged.
                        boolean prevValue = _prefs.disableDebugLog();
                        if(prevValue!=value)
                        {
                            _settingsEditor.putBoolean("disable_debug_log", value);
                            if (value)
                                Logger.closeLogger();
                            else
                            {
                                try
                                {
                                    Logger.initLogger(getApplicationContext());
                                }
                                catch (IOException e)
                                {
                                    Logger.showErrorMessage(getApplicationContext(), e);
                                }
                            }
                        }
                    }
                }
        );

        // Runs after every addProperty call so that each editor gets loaded. Saved state takes
        // precedence over stored preferences.
        if(savedState!=null)
            _properties.loadProperties(savedState);
        else
            _properties.loadProperties();
    }
}
