/*
 * Creates a new SMB network share location, or edits an existing one, through a list of property
 * editors. onCreate wires the OK button, registers the editors and asks the base class to load the
 * location. onLocationLoaded closes the screen for a non-SMB location and otherwise loads the
 * editors from saved state or from the location. Saving picks a target: a new SmbLocation with a
 * fresh id, or the existing one after unmounting it. The editors then write into its external
 * settings in the order they were added, the settings are persisted, and the location is added or
 * its links are saved before a broadcast is sent. The editors share _targetLocation, which is set
 * only during saveOpenSettings. The save-password editor enables or disables the auto-mount editor
 * through _autoMountPropertyId.
 */
package com.brinetro.eds.android.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.galronix.cybersafe.mobile.R;
import com.brinetro.eds.android.errors.UserException;
import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.android.helpers.Util;
import com.brinetro.eds.android.settings.CheckBoxPropertyEditor;
import com.brinetro.eds.android.settings.PropertiesManager;
import com.brinetro.eds.android.settings.PropertyEditor;
import com.brinetro.eds.android.settings.TextPropertyEditor;
import com.brinetro.eds.locations.Location;
import com.brinetro.eds.locations.SmbLocation;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmbShareSettingsActivity extends LocationAccessFragmentActivity implements PropertyEditor.Host
{


    /**
     * Id returned by addProperty for the auto-mount checkbox. The save-password editor uses it so
     * that auto-mount is enabled only while credentials are being kept.
     */
    private int _autoMountPropertyId;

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
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.smb_share_settings);

        // button1 is the OK button. The screen finishes only when save returns true, so a
        // validation error leaves it open.
        _okButton = (Button)findViewById(android.R.id.button1);
        _okButton.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if(save())
                            finish();
                    }
                }
        );

        ListView lv = (ListView)findViewById(android.R.id.list);
        _propertiesManager.initListView(lv);

        createProperties();

        // Kept because the editors are loaded in onLocationLoaded, after the location has been
        // loaded, not here.
        _state = savedInstanceState;
        loadLocation(savedInstanceState, false);
    }

    @Override
    public void onBackPressed()
    {
        // With no location, back leaves without saving. For an existing location, changes are
        // saved, and back is blocked if saving fails.
        if (getLocation() == null || save())
            super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        _propertiesManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        _propertiesManager.saveProperties(outState);
    }

    @Override
    protected Location getFallbackLocation() throws IOException
    {
        // Returning null leaves getLocation null when no location is supplied; the rest of the
        // activity treats that as creating a new share.
        return null;
    }

    @Override
    protected void onLocationLoaded(Bundle savedState)
    {
        super.onLocationLoaded(savedState);
        // Any location that is not an SmbLocation closes the screen without loading the editors.
        if(_location != null && !(_location instanceof SmbLocation))
            finish();
        else
            readSettings();
    }

    private final PropertiesManager _propertiesManager = new PropertiesManager();
    private Bundle _state;
    private SmbLocation _targetLocation;
    private Button _okButton;

    private void createProperties()
    {
        _propertiesManager.addProperty(
                new TextPropertyEditor(
                        this,
                        R.string.title,
                        0)
                {
                    @Override
                    protected String loadText()
                    {
                        SmbLocation loc = (SmbLocation)getLocation();
                        return loc!=null?loc.getTitle():"";
                    }

                    @Override
                    protected void saveText(String text) throws UserException
                    {
                        // A title that is empty or only whitespace throws UserException. That
                        // stops saveOpenSettings before anything is persisted.
                        String title = text.trim();
                        if(title.length() == 0)
                            throw new UserException(getContext(), R.string.title_cannot_be_empty);
                        _targetLocation.getExternalSettings().setTitle(text);
                    }
                }
        );

        _propertiesManager.addProperty(
                new SavePasswordPropertyEditor()
        );

        _propertiesManager.addProperty(
                new TextPropertyEditor(
                        this,
                        R.string.host,
                        0
                )
                {
                    @Override
                    public View createView()
                    {
                        View v = super.createView();
                        _editText.setHint("smb://host-name-or-ip/share-path/");
                        return v;
                    }

                    @Override
                    protected String loadText()
                    {
                        SmbLocation loc = (SmbLocation)getLocation();
                        // The location URI is shown with its query part removed.
                        return loc!=null?
                                loc.getLocationUri().buildUpon().query(null).build().toString():
                                "";
                    }

                    @Override
                    protected void saveText(String text) throws Exception
                    {
                        Uri uri = Uri.parse(text);
                        // Input with neither a host nor a path is rejected.
                        if(uri.getHost() == null && uri.getPath() == null)
                            throw new UserException(getContext(), R.string.invalid_network_share_path);

                        Uri.Builder ub = uri.buildUpon();
                        // A URI typed without a scheme gets smb.
                        if(uri.getScheme() == null)
                            ub.scheme("smb");

                        if(uri.getHost() == null)
                        {
                            List<String> segs = uri.getPathSegments();
                            if(segs.size() > 0)
                            {
                                ub.authority(segs.get(0));
                                StringBuilder sb = new StringBuilder();
                                for(int i=1;i<segs.size();i++)
                                {
                                    sb.append(segs.get(i));
                                    sb.append('/');
                                }
                                ub.path(sb.toString());
                            }
                        }

                        _targetLocation.setRootUri(ub.build().toString());

                        // The user info is split into domain, user and password and written here.
                        // A user typed here overwrites the credentials that the save-password
                        // editor, added before this one, set earlier in the same save.
                        String[] auth = extractUserInfo(uri);
                        if(auth[1] != null)
                        {
                            _targetLocation.getExternalSettings().setUsername(auth[1]);
                            _targetLocation.getExternalSettings().setPassword(auth[2]);
                        }
                        // The domain is set even when it is null, that is, when the URI names no
                        // domain. The domain editor, added after this one, replaces it when its
                        // own field is not empty.
                        _targetLocation.getExternalSettings().setDomain(auth[0]);
                    }
                }
        );

        _autoMountPropertyId = _propertiesManager.addProperty(
                new CheckBoxPropertyEditor(
                        this,
                        R.string.mount_share_automatically,
                        0)
                {
                    // BSSID of the Wi-Fi network that auto-mounting is tied to; null means
                    // auto-mount is off.
                    private String _mac;

                    @Override
                    public void save(Bundle b)
                    {
                        // Only the MAC is saved. When unchecked, nothing is stored, so load reads
                        // null and leaves the box unchecked.
                        if(_mac != null)
                            b.putString(getBundleKey(), _mac);
                    }

                    @Override
                    public void load(Bundle b)
                    {
                        // _loadingValue makes onChecked return early, so restoring the box does
                        // not query the current network.
                        _loadingValue = true;
                        try
                        {
                            _mac = b.getString(getBundleKey());
                            _checkBox.setChecked(_mac == null ? false : true);
                        }
                        finally
                        {
                            _loadingValue = false;
                        }
                    }

                    @Override
                    protected void saveValue(boolean value)
                    {
                        // The MAC is stored only when the box is checked; otherwise the setting is
                        // cleared.
                        _targetLocation.getExternalSettings().setAutoMountMac(value?_mac:null);
                    }

                    @Override
                    protected boolean loadValue()
                    {
                        SmbLocation loc = (SmbLocation)getLocation();
                        if(loc == null)
                            _mac = null;
                        else
                            _mac = loc.getExternalSettings().getAutoMountMac();

                        return _mac != null;
                    }

                    @Override
                    protected void onChecked(boolean isChecked)
                    {
                        if(_loadingValue)
                            return;

                        if(!isChecked)
                            _mac = null;
                        else
                        {
                            // Checking the box reads the current network's BSSID. If none is
                            // available, a message is shown and the box is unchecked again.
                            _mac = loadCurrentNetworkMac();
                            if(_mac == null)
                            {
                                Util.showMessage(
                                        SmbShareSettingsActivity.this,
                                        SmbShareSettingsActivity.this.getString(R.string.failed_to_identify_network)
                                );
                                _checkBox.setChecked(false);
                            }
                        }
                    }

                    private String loadCurrentNetworkMac()
                    {
                        // WifiInfo.getBSSID returns null when no network is connected, which
                        // triggers the failure message in onChecked.
                        WifiManager wifiManager = (WifiManager)SmbShareSettingsActivity.this.getSystemService(WIFI_SERVICE);
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        return wifiInfo.getBSSID();
                    }
                }
        );

        _propertiesManager.addProperty(
                new TextPropertyEditor(
                        this,
                        R.string.domain,
                        0
                )
                {
                    @Override
                    protected String loadText()
                    {
                        SmbLocation loc = (SmbLocation) getLocation();
                        return loc != null?loc.getExternalSettings().getDomain():"";
                    }

                    @Override
                    protected void saveText(String text) throws Exception
                    {
                        // An empty field keeps the domain that the host editor set earlier in the
                        // same save.
                        if (text.length() > 0)
                            _targetLocation.getExternalSettings().setDomain(text);
                    }
                }
        );
    }

    private void readSettings()
    {
        // When editing an existing location the OK button is hidden, and changes are saved through
        // back instead.
        if (getLocation() != null)
            _okButton.setVisibility(View.GONE);

        try
        {
            readOpenSettings();
        }
        catch (Exception e)
        {
            Logger.showAndLog(e);
        }
    }

    private void readOpenSettings()
    {
        // Saved state, when present, takes precedence over the values stored in the location.
        if(_state == null)
            _propertiesManager.loadProperties();
        else
            _propertiesManager.loadProperties(_state);
    }

    /**
     * Returns true only if saving succeeded. A UserException is shown as a plain message; any
     * other error is shown and logged.
     */
    private boolean save()
    {
        boolean res = false;
        try
        {
            saveOpenSettings();
            res = true;
        }
        catch (UserException e)
        {
            Logger.showErrorMessage(this, e);
        }
        catch (Exception e)
        {
            Logger.showAndLog(e);
        }
        return res;
    }

    private String genLocationId()
    {
        return _locationsManager.genNewLocationId();
    }

    private void saveOpenSettings() throws Exception
    {
        // An existing location is unmounted and closed before it is changed; a new one gets a
        // freshly generated id.
        _targetLocation = (SmbLocation)getLocation();
        if(_targetLocation == null)
            _targetLocation = new SmbLocation(genLocationId(), this);
        else
            _locationsManager.unmountAndCloseLocation(_targetLocation, false);

        // The editors must write into _targetLocation before its external settings are persisted.
        _propertiesManager.saveProperties();
        _targetLocation.saveExternalSettings();

        // getLocation still returns the value from before this save, so null here means the
        // location was just created. Assigning _location makes later saves treat it as existing.
        if(getLocation() == null)
        {
            _locationsManager.addNewLocation(_targetLocation, true);
            sendBroadcast(new Intent("com.brinetro.eds.BROADCAST_LOCATION_CREATED"));
            _location = _targetLocation;
        }
        else
        {
            _locationsManager.saveCurrentLocationLinks();
            sendBroadcast(new Intent("com.brinetro.eds.BROADCAST_LOCATION_CREATED"));
        }
    }

    private String[] extractUserInfo(Uri uri)
    {
        String auth = uri.getUserInfo();
        if(auth == null)
            return new String[3];
        // Splits user info of the form "domain;user:password", with the domain and password
        // optional. "CORP;alice:secret" gives {"CORP","alice","secret"}, and "alice" gives
        // {null,"alice",null}. The user part is lazy, so "a:b:c" splits at the first colon into
        // user "a" and password "b:c". Text that does not match gives three nulls.
        Pattern p = Pattern.compile("^(([^;]*);)?(.+?)(:(.*))?$");
        Matcher matcher = p.matcher(auth);
        return
                matcher.matches()?
                        new String[]{
                                matcher.group(2),
                                matcher.group(3),
                                matcher.group(5)
                        }:new String[3];
    }

    /**
     * Checkbox that asks for a username and password when checked. It holds them in _pass and
     * _username until saveValue copies them into the target location.
     */
    private class SavePasswordPropertyEditor extends CheckBoxPropertyEditor
    {
        public SavePasswordPropertyEditor()
        {
            super(SmbShareSettingsActivity.this, R.string.store_username_and_password, 0);
        }

        @Override
        public void save(Bundle b)
        {
            // Credentials are kept under suffixed bundle keys, so a recreated activity still has
            // what was entered without prompting again.
            super.save(b);
            if(_pass != null)
                b.putByteArray(getBundleKey() + "_pass", _pass);
            if(_username != null)
                b.putString(getBundleKey() + "_un", _username);
        }

        @Override
        public void load(Bundle b)
        {
            super.load(b);
            _pass = b.getByteArray(getBundleKey() + "_pass");
            _username = b.getString(getBundleKey() + "_un");
        }

        @Override
        protected boolean loadValue()
        {
            SmbLocation loc = (SmbLocation) getLocation();
            boolean res;
            if(loc == null)
            {
                _pass = null;
                _username = null;
                res = false;
            }
            else
            {
                String pass = loc.getExternalSettings().getPassword();
                // The stored password is encoded with the default charset. The box counts as
                // checked when either a password or a username is stored.
                _pass = pass != null ? pass.getBytes() : null;
                _username = loc.getExternalSettings().getUsername();
                res = _pass != null || _username != null;
            }

            // Keeps the auto-mount editor's enabled state in line with the loaded value.
            _propertiesManager.setPropertyEnabled(_autoMountPropertyId, res);

            return res;
        }

        @Override
        protected void saveValue(boolean value)
        {
            if (value)
            {
                // The box is also checked when only a username is stored; then no password is set.
                _targetLocation.getExternalSettings().setPassword(_pass != null ? new String(_pass) : null);
                _targetLocation.getExternalSettings().setUsername(_username);
            }
            else
            {
                _targetLocation.getExternalSettings().setPassword(null);
                _targetLocation.getExternalSettings().setUsername(null);
            }
        }

        @Override
        protected void onPropertyRequestResult(int propertyRequestCode, int resultCode, Intent data)
        {
            // Cancelling the prompt unchecks the box and drops any held credentials.
            if(resultCode == RESULT_OK)
            {
                _pass = PasswordActivity.getPasswordFromResult(data.getExtras());
                _username = PasswordActivity.getUsernameFromResult(data.getExtras());
            }
            else
            {
                _checkBox.setChecked(false);
                _pass = null;
                _username = null;
            }
        }

        @Override
        protected void onChecked(boolean isChecked)
        {
            // Runs before the _loadingValue check, so the auto-mount editor follows this box
            // during loading as well.
            _propertiesManager.setPropertyEnabled(_autoMountPropertyId, isChecked);
            if(_loadingValue)
                return;

            if(isChecked)
            {
                // Opens the prompt for a password and username without keyfiles, using request
                // code 1. The reply reaches onPropertyRequestResult through onActivityResult and
                // the properties manager.
                Intent i = new Intent(getHost().getContext(), PasswordActivity.class);
                i.putExtra("has_password", true);
                i.putExtra("has_username", true);
                i.putExtra("has_keyfiles", false);
                i.putExtra("label", getString(R.string.enter_network_share_password));
                requestActivity(i, 1);
            }
            else
            {
                _pass = null;
                _username = null;
            }
        }

        private byte[] _pass;
        private String _username;
    }
}
