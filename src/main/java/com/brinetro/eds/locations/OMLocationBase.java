package com.brinetro.eds.locations;

import com.brinetro.eds.Settings;
import com.brinetro.eds.android.EdsApplication;
import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.android.helpers.Preferences;
import com.brinetro.eds.android.helpers.mount.MountedLocationInfo;
import com.brinetro.eds.crypto.SimpleCrypto;
import com.brinetro.eds.fs.FileSystem;
import com.brinetro.eds.fs.Path;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import javax.crypto.spec.SecretKeySpec;

/**
 * Base of the openable and mountable locations. Copies made by copy() share the open file system
 * and the mount state (SharedData) but keep their own current path and credentials.
 */
public abstract class OMLocationBase implements Mountable, Cloneable
{
	/**
	 * Settings stored for a location under Preferences.LOCATION_SETTINGS_PREFIX + id as JSON. The
	 * password is kept only while a protection key is set, encrypted with it.
	 */
	public static class ExternalSettings
	{
		public void setProtectionKey(byte[] key)
		{
			_protectionKey = key;
		}

		public String getTitle()
		{
			return _title;
		}

		public void setTitle(String title)
		{
			_title = title;
		}

		public String getUsername()
		{
			return _username;
		}

		public void setUsername(String username)
		{
			_username = username;
		}

		public String getPassword()
		{
			return _password;
		}

		public void setPassword(String password)
		{
			_password = password;
		}

		public void load(Settings settings, String locationId)
		{
			String data = getPrefs().getString(Preferences.LOCATION_SETTINGS_PREFIX + locationId, null);
			if(data != null)
				try
				{
					loadFromJSON(new JSONObject(data));
				}
				catch(JSONException e)
				{
					Logger.log(e);
				}
		}

		public void save(Settings settings, String locationId) throws JSONException
		{
			JSONObject o = new JSONObject();
			saveToJSON(o);
			getPrefs().edit().putString(Preferences.LOCATION_SETTINGS_PREFIX + locationId, o.toString()).commit();
		}

		protected void saveToJSON(JSONObject o) throws JSONException
		{
			o.put("title", _title);
			o.put("username", _username);
			// Without a protection key the password is left out. Since save replaces the whole
			// entry, saving then drops a stored password.
			if(_password != null && _protectionKey != null)
				o.put("password", encrypt(_password));
		}

		protected void loadFromJSON(JSONObject o) throws JSONException
		{
			_title = o.optString("title", null);
			_username = o.optString("username", null);
			// decrypt gives null without a key or when decryption fails. A stored password then
			// reads as missing, and requirePassword returns true.
			_password = decrypt(o.optString("password", null));
		}

		protected String encrypt(String value)
		{
			try
			{
				return SimpleCrypto.encrypt(new SecretKeySpec(_protectionKey, "AES"), value);
			}
			catch(Exception e)
			{
				// Wrapped unchecked, so save does not catch it.
				throw new RuntimeException(e);
			}
		}

		/**
		 * Null when the value is missing or the protection key can't read it.
		 */
		protected String decrypt(String value)
		{
			if(value == null || _protectionKey == null)
				return null;
			try
			{
				return SimpleCrypto.decrypt(new SecretKeySpec(_protectionKey, "AES"), value);
			}
			catch(Exception e)
			{
				Logger.log(e);
				return null;
			}
		}

		private static SharedPreferences getPrefs()
		{
			return Preferences.getPreferences(EdsApplication.getAppContext());
		}

		private byte[] _protectionKey;
		private String _title, _username, _password;
	}

	protected OMLocationBase(Settings globalSettings)
	{
		_globalSettings = globalSettings;
	}

	@Override
	public Location copy()
	{
		try
		{
			// Shallow clone. The copy shares the SharedData (if already created) and the
			// ExternalSettings object. Path and set credentials are shared references that the
			// setters replace rather than change.
			return (Location) clone();
		}
		catch(CloneNotSupportedException e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	public void copySharedDataFrom(Location loc)
	{
		// loc must be an OMLocationBase. This copy's previous SharedData is dropped.
		_sharedData = ((OMLocationBase) loc).getSharedData();
	}

	@Override
	public String getId()
	{
		return _locationId;
	}

	@Override
	public String getTitle()
	{
		String title = getExternalSettings().getTitle();
		return title != null ? title : getId();
	}

	@Override
	public Path getCurrentPath() throws IOException
	{
		FileSystem fs = getFS();
		// A null path string means the root.
		return _currentPathString == null ? fs.getRootPath() : fs.getPath(_currentPathString);
	}

	@Override
	public void setCurrentPath(Path currentPath)
	{
		_currentPathString = currentPath == null ? null : currentPath.getPathString();
	}

	@Override
	public FileSystem getFS() throws IOException
	{
		FileSystem fs = getSharedData().fs;
		if(fs == null)
			throw new IOException("File system is closed");
		return fs;
	}

	@Override
	public boolean isOpen()
	{
		return getSharedData().fs != null;
	}

	@Override
	public void close(boolean force) throws IOException
	{
		closeFileSystem(force);
	}

	@Override
	public void closeFileSystem(boolean force) throws IOException
	{
		FileSystem fs = getSharedData().fs;
		if(fs != null)
		{
			// Cleared before closing, so every copy sees it closed at once, even when close
			// throws.
			getSharedData().fs = null;
			fs.close(force);
		}
	}

	@Override
	public boolean isReadOnly()
	{
		return false;
	}

	@Override
	public boolean isEncrypted()
	{
		return false;
	}

	@Override
	public void setPassword(byte[] password)
	{
		_password = password;
	}

	@Override
	public void setKeyfiles(Iterable<Path> keyfiles)
	{
		_keyfiles = keyfiles;
	}

	@Override
	public void setUsername(String username)
	{
		_username = username;
	}

	@Override
	public boolean hasPassword()
	{
		return true;
	}

	@Override
	public boolean hasUsername()
	{
		return false;
	}

	@Override
	public boolean hasKeyfiles()
	{
		return false;
	}

	@Override
	public boolean requirePassword()
	{
		// Only the stored password counts here, not one set with setPassword.
		return hasPassword() && getExternalSettings().getPassword() == null;
	}

	@Override
	public boolean requireUsername()
	{
		return hasUsername() && getExternalSettings().getUsername() == null;
	}

	@Override
	public boolean requireKeyfiles()
	{
		return false;
	}

	@Override
	public String getPatternPassword()
	{
		return null;
	}

	@Override
	public MountedLocationInfo getMountInfo()
	{
		return getSharedData().mountInfo;
	}

	@Override
	public void setMountInfo(MountedLocationInfo info)
	{
		getSharedData().mountInfo = info;
	}

	@Override
	public boolean isMounted()
	{
		return getMountInfo() != null;
	}

	@Override
	public String getCustomMountPath()
	{
		return null;
	}

	/**
	 * The user name set for opening, or else the stored one.
	 */
	public String getSelectedUsername()
	{
		return _username != null ? _username : getExternalSettings().getUsername();
	}

	/**
	 * The password set for opening, or else the stored one; null when there is none.
	 */
	public byte[] getSelectedPassword()
	{
		// The array set with setPassword is returned itself, not a copy.
		if(_password != null)
			return _password;
		String p = getExternalSettings().getPassword();
		// getBytes uses the platform default charset.
		return p == null ? null : p.getBytes();
	}

	public Iterable<Path> getSelectedKeyfiles()
	{
		return _keyfiles;
	}

	public synchronized ExternalSettings getExternalSettings()
	{
		// Loaded once per object; later changes by other objects to the stored entry are not seen.
		if(_externalSettings == null)
			_externalSettings = loadExternalSettings();
		return _externalSettings;
	}

	public void saveExternalSettings() throws JSONException
	{
		getExternalSettings().save(_globalSettings, getId());
	}

	protected ExternalSettings loadExternalSettings()
	{
		ExternalSettings res = createExternalSettings();
		try
		{
			// Without a valid settings password no key is set, so the stored password is neither
			// read nor saved.
			res.setProtectionKey(_globalSettings.getSettingsProtectionKey());
		}
		catch(Settings.InvalidSettingsPassword ignored)
		{
		}
		res.load(_globalSettings, getId());
		return res;
	}

	protected ExternalSettings createExternalSettings()
	{
		return new ExternalSettings();
	}

	protected MountableLocationBase.SharedData initSharedData()
	{
		return new MountableLocationBase.SharedData();
	}

	/**
	 * Synchronized so two threads cannot create separate SharedData for one object.
	 */
	protected synchronized MountableLocationBase.SharedData getSharedData()
	{
		if(_sharedData == null)
			_sharedData = initSharedData();
		return _sharedData;
	}

	protected final Settings _globalSettings;
	protected String _locationId;
	protected String _currentPathString;
	private MountableLocationBase.SharedData _sharedData;
	private ExternalSettings _externalSettings;
	private byte[] _password;
	private String _username;
	private Iterable<Path> _keyfiles;
}
