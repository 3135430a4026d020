package com.brinetro.eds;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Where the app reads its options. DefaultSettings gives the values a fresh installation has.
 */
public interface Settings
{
	/**
	 * Thrown by getSettingsProtectionKey when no key can be had.
	 */
	class InvalidSettingsPassword extends Exception
	{
		public InvalidSettingsPassword()
		{
			super("Invalid master password");
		}
	}

	class ExternalFileManagerInfo
	{
		public String packageName, className, action, mimeType;

		public String save() throws JSONException
		{
			// save and load use the same four keys. A null field is left out, because
			// JSONObject.put with null removes the key.
			JSONObject o = new JSONObject();
			o.put("package", packageName);
			o.put("class", className);
			o.put("action", action);
			o.put("mime", mimeType);
			return o.toString();
		}

		public void load(String json)
		{
			try
			{
				JSONObject o = new JSONObject(json);
				// A missing key reads back as null. Unparsable JSON is ignored and leaves the
				// fields as they were.
				packageName = o.optString("package", null);
				className = o.optString("class", null);
				action = o.optString("action", null);
				mimeType = o.optString("mime", null);
			}
			catch(JSONException ignored)
			{
			}
		}
	}

	class UserMonitorInfo
	{
		public String userId;
		public Date monitorStartTime;
	}

	String getWorkDir();
	File getAppFilesPath();
	int getMaxTempFileSize();
	int getMaxContainerInactivityTime();
	boolean wipeTempFiles();
	boolean showPreviews();
	boolean disableLargeSceenLayouts();
	boolean neverSaveHistory();
	int getInternalImageViewerMode();
	String getExtensionsMimeMapString();
	boolean disableMediaFilesStreaming();
	boolean disableDebugLog();
	boolean isHintDisabled();
	Collection<String> getVisitedHintSections();
	int getFilesSortMode();
	int getMountMode();
	int getAndroid42WorkaroundMode();
	File getMountBasePath();
	boolean alwaysForceUnmount();
	ExternalFileManagerInfo getExternalFileManagerInfo();
	String getAdminCertName();
	List<UserMonitorInfo> getRemoteUsersMonitorList();
	byte[] getSettingsProtectionKey() throws InvalidSettingsPassword;
}
