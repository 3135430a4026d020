package com.brinetro.eds.android.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.brinetro.eds.DefaultSettings;
import com.brinetro.eds.android.EdsApplication;
import com.brinetro.eds.android.helpers.Preferences;
import com.brinetro.eds.crypto.SimpleCrypto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Settings kept in the shared preferences file Preferences.PREFS_NAME. Protected fields are
 * encrypted with a random protection key, which is stored encrypted with the master password.
 */
public class UserSettings extends DefaultSettings
{
	public static synchronized UserSettings getSettings(Context context)
	{
		// Only the application context is kept, so the shared instance holds no activity.
		if(_instance == null)
			_instance = new UserSettings(context.getApplicationContext());
		return _instance;
	}

	public static UserSettings getSettings()
	{
		return getSettings(EdsApplication.getAppContext());
	}

	public static synchronized void closeSettings()
	{
		// The cached key is cleared as well, so the next protected access must unlock it again
		// with the master password.
		_instance = null;
		_protectionKey = null;
		_protectionKeyPassword = null;
	}

	public UserSettings(Context context)
	{
		_prefs = Preferences.getPreferences(context.getApplicationContext());
	}

	public SharedPreferences getSharedPreferences()
	{
		return _prefs;
	}

	@Override
	public String getWorkDir()
	{
		String wd = _prefs.getString(Preferences.WORK_DIR, null);
		// A stored empty string is returned as it is; only a missing entry falls back to the
		// default.
		return wd != null ? wd : super.getWorkDir();
	}

	@Override
	public int getMaxTempFileSize()
	{
		return _prefs.getInt(Preferences.MAX_FILE_SIZE_TO_OPEN, super.getMaxTempFileSize());
	}

	@Override
	public int getMaxContainerInactivityTime()
	{
		return _prefs.getInt(Preferences.MAX_INACTIVITY_TIME, super.getMaxContainerInactivityTime());
	}

	@Override
	public boolean wipeTempFiles()
	{
		return _prefs.getBoolean(Preferences.WIPE_TEMP_FILES, super.wipeTempFiles());
	}

	@Override
	public boolean showPreviews()
	{
		return _prefs.getBoolean(Preferences.SHOW_PREVIEWS, super.showPreviews());
	}

	@Override
	public boolean disableLargeSceenLayouts()
	{
		return _prefs.getBoolean(Preferences.DISABLE_WIDE_SCREEN_LAYOUTS, super.disableLargeSceenLayouts());
	}

	@Override
	public boolean neverSaveHistory()
	{
		return _prefs.getBoolean(Preferences.NEVER_SAVE_HISTORY, super.neverSaveHistory());
	}

	@Override
	public int getInternalImageViewerMode()
	{
		return _prefs.getInt(Preferences.USE_INTERNAL_IMAGE_VIEWER, super.getInternalImageViewerMode());
	}

	@Override
	public String getExtensionsMimeMapString()
	{
		return _prefs.getString(Preferences.EXTENSIONS_MIME, super.getExtensionsMimeMapString());
	}

	@Override
	public boolean disableMediaFilesStreaming()
	{
		return _prefs.getBoolean(Preferences.DISABLE_MEDIA_FILES_STREAMING, super.disableMediaFilesStreaming());
	}

	@Override
	public boolean disableDebugLog()
	{
		return _prefs.getBoolean(Preferences.DISABLE_DEBUG_LOG, super.disableDebugLog());
	}

	@Override
	public boolean isHintDisabled()
	{
		return _prefs.getBoolean(Preferences.DISABLE_HINTS, super.isHintDisabled());
	}

	@Override
	public Collection<String> getVisitedHintSections()
	{
		ArrayList<String> res = new ArrayList<String>();
		try
		{
			// Malformed JSON ends the list at the bad entry; sections read before it are kept.
			JSONArray a = new JSONArray(_prefs.getString(Preferences.VISITED_HINT_SECTIONS, "[]"));
			for(int i = 0; i < a.length(); i++)
				res.add(a.getString(i));
		}
		catch(JSONException ignored)
		{
		}
		return res;
	}

	@Override
	public int getFilesSortMode()
	{
		return _prefs.getInt(Preferences.FILE_BROWSER_SORT_MODE, super.getFilesSortMode());
	}

	public void setFilesSortMode(int mode)
	{
		_prefs.edit().putInt(Preferences.FILE_BROWSER_SORT_MODE, mode).commit();
	}

	@Override
	public int getMountMode()
	{
		return _prefs.getInt(Preferences.MOUNT_MODE, super.getMountMode());
	}

	public void setMountMode(int mode)
	{
		_prefs.edit().putInt(Preferences.MOUNT_MODE, mode).commit();
	}

	@Override
	public int getAndroid42WorkaroundMode()
	{
		return _prefs.getInt(Preferences.MOUNT_NS_WORKAROUND, super.getAndroid42WorkaroundMode());
	}

	@Override
	public File getMountBasePath()
	{
		String p = _prefs.getString(Preferences.MOUNT_PATH, null);
		return p != null ? new File(p) : super.getMountBasePath();
	}

	@Override
	public boolean alwaysForceUnmount()
	{
		return _prefs.getBoolean(Preferences.FORCE_UNMOUNT, super.alwaysForceUnmount());
	}

	@Override
	public ExternalFileManagerInfo getExternalFileManagerInfo()
	{
		String s = _prefs.getString(Preferences.EXTERNAL_FILE_MANAGER, null);
		if(s == null)
			return super.getExternalFileManagerInfo();
		ExternalFileManagerInfo res = new ExternalFileManagerInfo();
		res.load(s);
		return res;
	}

	/**
	 * The mount page saves it from an editor that can't report errors; plain strings always
	 * serialize, so a JSONException can't happen here.
	 */
	public void setExternalFileManagerInfo(ExternalFileManagerInfo info)
	{
		// null removes the entry, so the default applies again.
		if(info == null)
			_prefs.edit().remove(Preferences.EXTERNAL_FILE_MANAGER).commit();
		else
			try
			{
				_prefs.edit().putString(Preferences.EXTERNAL_FILE_MANAGER, info.save()).commit();
			}
			catch(JSONException e)
			{
				throw new IllegalArgumentException(e);
			}
	}

	@Override
	public String getAdminCertName()
	{
		return _prefs.getString(Preferences.ADMIN_CERT_NAME, super.getAdminCertName());
	}

	@Override
	public List<UserMonitorInfo> getRemoteUsersMonitorList()
	{
		ArrayList<UserMonitorInfo> res = new ArrayList<UserMonitorInfo>();
		try
		{
			// Each entry needs user_id and start_time in milliseconds. A bad entry ends the list
			// there and keeps the earlier ones.
			JSONArray a = new JSONArray(_prefs.getString(Preferences.REMOTE_USER_MONITOR_LIST, "[]"));
			for(int i = 0; i < a.length(); i++)
			{
				JSONObject o = a.getJSONObject(i);
				UserMonitorInfo umi = new UserMonitorInfo();
				umi.userId = o.getString("user_id");
				umi.monitorStartTime = new Date(o.getLong("start_time"));
				res.add(umi);
			}
		}
		catch(JSONException ignored)
		{
		}
		return res;
	}

	public void setRemoteUsersMonitorList(List<UserMonitorInfo> list)
	{
		JSONArray a = new JSONArray();
		try
		{
			for(UserMonitorInfo umi : list)
				a.put(new JSONObject().put("user_id", umi.userId).put("start_time", umi.monitorStartTime.getTime()));
		}
		catch(JSONException e)
		{
			// Only a null name throws
			throw new IllegalStateException(e);
		}
		_prefs.edit().putString(Preferences.REMOTE_USER_MONITOR_LIST, a.toString()).commit();
	}

	public void addUserToMonitorList(String userId)
	{
		List<UserMonitorInfo> list = getRemoteUsersMonitorList();
		// User ids match without regard to case; a user already listed keeps the first start time.
		for(UserMonitorInfo umi : list)
			if(umi.userId.equalsIgnoreCase(userId))
				return;
		UserMonitorInfo umi = new UserMonitorInfo();
		umi.userId = userId;
		umi.monitorStartTime = new Date();
		list.add(umi);
		setRemoteUsersMonitorList(list);
	}

	/**
	 * The protection key, unlocked with the current master password. Before any key was stored a
	 * new one is made; saveSettingsProtectionKey stores it.
	 */
	@Override
	public byte[] getSettingsProtectionKey() throws InvalidSettingsPassword
	{
		synchronized(UserSettings.class)
		{
			// Read on every call, so a changed master password misses the cache below.
			String mp = EdsApplication.getMasterPassword();
			if(mp == null)
				throw new InvalidSettingsPassword();
			// The cache serves only the password it was unlocked with.
			if(_protectionKey != null && mp.equals(_protectionKeyPassword))
				return _protectionKey;
			String stored = _prefs.getString(Preferences.SETTINGS_PROTECTION_KEY, null);
			byte[] key;
			if(stored == null)
				key = _protectionKey != null ? _protectionKey : SimpleCrypto.randomBytes(32);
			else
				try
				{
					key = SimpleCrypto.decryptWithPasswordToBytes(mp, stored);
				}
				catch(Exception e)
				{
					// To the caller, a wrong password and damaged stored data look the same.
					throw new InvalidSettingsPassword();
				}
			_protectionKey = key;
			_protectionKeyPassword = mp;
			return key;
		}
	}

	/**
	 * Stores the protection key encrypted with the current master password, and the check value.
	 * After a master password change the key unlocked with the old password is kept, so the
	 * protected fields stay readable.
	 */
	public void saveSettingsProtectionKey() throws InvalidSettingsPassword
	{
		synchronized(UserSettings.class)
		{
			String mp = EdsApplication.getMasterPassword();
			if(mp == null)
				throw new InvalidSettingsPassword();
			// The cached key may have been unlocked with an old password; reusing it instead of
			// reading the stored one is what carries the key across a password change.
			byte[] key = _protectionKey != null ? _protectionKey : getSettingsProtectionKey();
			try
			{
				// The key is written first, so the check value below is encrypted under the key
				// that is stored.
				_prefs.edit()
						.putString(Preferences.SETTINGS_PROTECTION_KEY, SimpleCrypto.encryptWithPassword(mp, key))
						.commit();
				// Caching under the new password lets setProtectedField use the key without
				// decrypting it again.
				_protectionKey = key;
				_protectionKeyPassword = mp;
				setProtectedField(Preferences.SETTINGS_PROTECTION_KEY_CHECK, PROTECTION_KEY_CHECK_VALUE);
			}
			catch(InvalidSettingsPassword e)
			{
				throw e;
			}
			catch(Exception e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	public void clearSettingsProtectionKey()
	{
		synchronized(UserSettings.class)
		{
			_protectionKey = null;
			_protectionKeyPassword = null;
		}
	}

	/**
	 * True when a master password is set and it unlocks the stored check value.
	 */
	public boolean isSettingsPasswordValid()
	{
		try
		{
			// A missing check value gives null, and so false.
			return PROTECTION_KEY_CHECK_VALUE.equals(getProtectedField(Preferences.SETTINGS_PROTECTION_KEY_CHECK));
		}
		catch(InvalidSettingsPassword e)
		{
			return false;
		}
	}

	/**
	 * Null when the field is not stored.
	 */
	public String getProtectedField(String key) throws InvalidSettingsPassword
	{
		String val = _prefs.getString(key, null);
		if(val == null)
			return null;
		try
		{
			// A wrong key and damaged text both end as InvalidSettingsPassword.
			return SimpleCrypto.decrypt(new javax.crypto.spec.SecretKeySpec(getSettingsProtectionKey(), "AES"), val);
		}
		catch(InvalidSettingsPassword e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new InvalidSettingsPassword();
		}
	}

	public void setProtectedField(String key, String value) throws InvalidSettingsPassword
	{
		try
		{
			// A null value goes to putString, which removes the entry.
			_prefs.edit().putString(key, value == null ? null :
					SimpleCrypto.encrypt(new javax.crypto.spec.SecretKeySpec(getSettingsProtectionKey(), "AES"), value)).commit();
		}
		catch(InvalidSettingsPassword e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Stored encrypted as the check field; decrypting it back to this text proves the key is
	 * right.
	 */
	private static final String PROTECTION_KEY_CHECK_VALUE = "protection_key_check";
	private static UserSettings _instance;
	private static byte[] _protectionKey;
	private static String _protectionKeyPassword;
	private final SharedPreferences _prefs;
}
