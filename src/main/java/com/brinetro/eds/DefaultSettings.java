package com.brinetro.eds;

import android.content.Context;

import com.brinetro.eds.android.EdsApplication;
import com.brinetro.eds.android.helpers.Preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The settings a fresh installation has.
 */
public class DefaultSettings implements Settings
{
	@Override
	public String getWorkDir()
	{
		// The external cache is null when shared storage is unavailable, so the internal cache is
		// used instead. The result is <cache>/temp.
		Context ctx = EdsApplication.getAppContext();
		File dir = ctx.getExternalCacheDir();
		if(dir == null)
			dir = ctx.getCacheDir();
		return new File(dir, "temp").getPath();
	}

	@Override
	public File getAppFilesPath()
	{
		return EdsApplication.getAppContext().getFilesDir();
	}

	@Override
	public int getMaxTempFileSize()
	{
		return Preferences.DEFAULT_MAX_FILE_SIZE_TO_OPEN;
	}

	@Override
	public int getMaxContainerInactivityTime()
	{
		return 0;
	}

	@Override
	public boolean wipeTempFiles()
	{
		return true;
	}

	@Override
	public boolean showPreviews()
	{
		return true;
	}

	@Override
	public boolean disableLargeSceenLayouts()
	{
		return false;
	}

	@Override
	public boolean neverSaveHistory()
	{
		return false;
	}

	@Override
	public int getInternalImageViewerMode()
	{
		return Preferences.USE_INTERNAL_IMAGE_VIEWER_VIRT_FS;
	}

	@Override
	public String getExtensionsMimeMapString()
	{
		return "";
	}

	@Override
	public boolean disableMediaFilesStreaming()
	{
		return false;
	}

	@Override
	public boolean disableDebugLog()
	{
		return true;
	}

	@Override
	public boolean isHintDisabled()
	{
		return false;
	}

	@Override
	public Collection<String> getVisitedHintSections()
	{
		// A new list on every call, so callers can change it without changing the defaults.
		return new ArrayList<String>();
	}

	@Override
	public int getFilesSortMode()
	{
		return Preferences.FB_SORT_FILENAME_ASC;
	}

	@Override
	public int getMountMode()
	{
		return Preferences.MOUNT_MODE_NONE;
	}

	@Override
	public int getAndroid42WorkaroundMode()
	{
		return Preferences.MOUNT_NS_WORKAROUND_NONE;
	}

	@Override
	public File getMountBasePath()
	{
		return new File(Preferences.DEFAULT_MOUNT_PATH);
	}

	@Override
	public boolean alwaysForceUnmount()
	{
		return false;
	}

	@Override
	public ExternalFileManagerInfo getExternalFileManagerInfo()
	{
		// Callers must handle null, the value a fresh installation has here.
		return null;
	}

	@Override
	public String getAdminCertName()
	{
		// Null here as well; callers must handle it.
		return null;
	}

	@Override
	public List<UserMonitorInfo> getRemoteUsersMonitorList()
	{
		return new ArrayList<UserMonitorInfo>();
	}

	@Override
	public byte[] getSettingsProtectionKey() throws InvalidSettingsPassword
	{
		// This always throws, so callers must be ready for InvalidSettingsPassword.
		throw new InvalidSettingsPassword();
	}
}
