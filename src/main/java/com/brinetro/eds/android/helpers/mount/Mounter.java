package com.brinetro.eds.android.helpers.mount;

import android.content.Context;
import android.os.Build;

import com.brinetro.eds.ApplicationException;
import com.brinetro.eds.ExecuteExternalProgram;
import com.brinetro.eds.ExecuteExternalProgramAsRoot;
import com.brinetro.eds.Settings;
import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.std.StdFs;
import com.brinetro.eds.fs.util.Util;
import com.brinetro.eds.locations.LocationMounter;
import com.brinetro.eds.locations.Mountable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the mount helpers, with the device checks and installs the mount settings use. The
 * checks ask eds-setup (run as the app user); installs and mounts run it as root.
 */
public abstract class Mounter implements LocationMounter
{
	/**
	 * The eds-setup version this code speaks; an older installed helper is replaced from assets.
	 */
	public static final int EDS_SETUP_VERSION = 1;
	public static final String EDSMNTD_PATH_PROPERTY = "eds.edsmntd.path";
	public static final String EDSMNTD_DEFAULT_PATH = "/system/xbin/edsmntd";

	/**
	 * Cache of isSEPolicyInstalled: -1 unknown, 0 no, 1 yes. Reset it after (un)installing.
	 */
	public static int _sepolicyInstalled = -1;

	public static boolean hasRoot(Settings settings)
	{
		try
		{
			// get_uid prints 0 only when the root shell gave root; any failure to run counts as no
			// root.
			return "0".equals(EdsSetupFuncExecCtx.executeFunc(settings, "get_uid").trim());
		}
		catch(ApplicationException e)
		{
			Logger.debug("No root: " + e.getMessage());
			return false;
		}
	}

	public static boolean checkFuse(Settings settings)
	{
		return "1".equals(queryEdsSetup(settings, "check_fuse"));
	}

	public static boolean isSELinuxEnforced(Settings settings)
	{
		return "1".equals(queryEdsSetup(settings, "get_enforce"));
	}

	public static synchronized boolean isSEPolicyInstalled(Settings settings)
	{
		if(_sepolicyInstalled < 0)
		{
			String res = queryEdsSetup(settings, "is_sepolicy_installed");
			// A failed query is not cached, so the next call asks eds-setup again.
			if(res == null)
				return false;
			_sepolicyInstalled = "1".equals(res) ? 1 : 0;
		}
		return _sepolicyInstalled == 1;
	}

	public static String getEdsmntdPath()
	{
		// The system property eds.edsmntd.path, when set, replaces the default daemon path.
		return System.getProperty(EDSMNTD_PATH_PROPERTY, EDSMNTD_DEFAULT_PATH);
	}

	public static boolean isEdsmntdInstalled()
	{
		// Only checks that the file is there; isEdsmntdStarted asks whether it runs.
		return new File(getEdsmntdPath()).exists();
	}

	public static boolean isEdsmntdStarted(Settings settings)
	{
		return "1".equals(queryEdsSetup(settings, "is_edsmntd_started"));
	}

	/**
	 * SuperSU's version as major * 1000 + minor ("1.93:SUPERSU" gives 1093); 0 for another su or
	 * none.
	 */
	public static int getSuperSUVersion()
	{
		try
		{
			String out = ExecuteExternalProgram.executeAndReadString(ExecuteExternalProgramAsRoot.getRootShell(), "-v");
			// MULTILINE lets ^ match at the start of any line, so a version line after other
			// output still counts.
			Matcher m = Pattern.compile("^(\\d+)\\.(\\d+).*:SUPERSU", Pattern.MULTILINE).matcher(out);
			if(m.find())
				return Integer.parseInt(m.group(1)) * 1000 + Integer.parseInt(m.group(2));
		}
		catch(ApplicationException e)
		{
			Logger.debug("No SuperSU: " + e.getMessage());
		}
		return 0;
	}

	public Mounter(Context context, Settings settings)
	{
		_context = context;
		_settings = settings;
	}

	public boolean hasRoot()
	{
		return hasRoot(_settings);
	}

	/**
	 * Installs eds-setup from assets when it is missing or older than EDS_SETUP_VERSION.
	 */
	public void updateEdsSetup() throws IOException, ApplicationException
	{
		File path = EdsSetupFuncExec.getEdsSetupPath(_settings.getAppFilesPath());
		// A missing file, a failed version query or output that is not all digits all lead to a
		// reinstall.
		String v = path.exists() ? queryEdsSetup(_settings, "version") : null;
		if(v != null && v.matches("\\d+") && Integer.parseInt(v) >= EDS_SETUP_VERSION)
			return;
		Logger.debug("Installing eds-setup");
		extractFromAssets(String.format("%s/%s/%s", EdsSetupFuncExec.EDS_SETUP_FILE_NAME, getArchGroup(), EdsSetupFuncExec.EDS_SETUP_FILE_NAME), path);
		// 0700 gives read, write and execute to the owner only.
		ExecuteExternalProgram.execute("chmod", "0700", path.getPath());
	}

	/**
	 * eds-setup installs the daemon (it is the same program started in daemon mode) and its boot
	 * start; it runs after the next reboot.
	 */
	public void installEdsmntd() throws ApplicationException
	{
		EdsSetupFuncExecCtx.executeFunc(_settings, "install_edsmntd", getEdsmntdPath());
	}

	public void uninstallEdsmntd() throws ApplicationException
	{
		EdsSetupFuncExecCtx.executeFunc(_settings, "uninstall_edsmntd", getEdsmntdPath());
	}

	public void installSEPolicy() throws ApplicationException
	{
		// Cleared before the call, so even a failed install makes the next check ask eds-setup
		// again.
		_sepolicyInstalled = -1;
		EdsSetupFuncExecCtx.executeFunc(_settings, "install_sepolicy");
	}

	public void uninstallSEPolicy() throws ApplicationException
	{
		_sepolicyInstalled = -1;
		EdsSetupFuncExecCtx.executeFunc(_settings, "uninstall_sepolicy");
	}

	public abstract MountedLocationInfo createMountInfo();

	/**
	 * The location's custom mount path, or <mount base path>/<location id>; made when missing
	 * (as root when the app can't, since the default base is under /mnt).
	 */
	protected Path prepareMountPoint(Mountable location) throws IOException, ApplicationException
	{
		String p = location.getCustomMountPath();
		// Without a custom path, base path B and location id X give B/X.
		if(p == null)
			p = new File(_settings.getMountBasePath(), location.getId()).getPath();
		Path mp = StdFs.getStdFs().getPath(p);
		if(!mp.isDirectory())
			try
			{
				mp.makeFullPath();
			}
			catch(IOException e)
			{
				// The app may not create folders there; make_dir runs as root.
				EdsSetupFuncExecCtx.executeFunc(_settings, "make_dir", p);
			}
		return mp;
	}

	protected int getMountNSWorkaroundMode()
	{
		// The stored setting is one of the Preferences.MOUNT_NS_WORKAROUND_* values.
		return _settings.getAndroid42WorkaroundMode();
	}

	protected void extractFromAssets(String assetPath, File target) throws IOException
	{
		// The asset is written to a .tmp file and then renamed, so the target never holds a partly
		// written copy; a failed copy leaves only the .tmp file behind.
		File tmp = new File(target.getPath() + ".tmp");
		InputStream is = _context.getAssets().open(assetPath);
		try
		{
			OutputStream os = new FileOutputStream(tmp);
			try
			{
				Util.copyStream(is, os);
			}
			finally
			{
				os.close();
			}
		}
		finally
		{
			is.close();
		}
		if(!tmp.renameTo(target))
			throw new IOException("Failed installing " + target.getPath());
	}

	/**
	 * The assets folder of the device's CPU family: arm, x86 or mips.
	 */
	protected String getArchGroup()
	{
		// Only the ABI prefix counts; every ABI that is not x86 or mips, arm64 included, gets the
		// arm build.
		String abi = Build.CPU_ABI;
		if(abi.startsWith("x86"))
			return "x86";
		if(abi.startsWith("mips"))
			return "mips";
		return "arm";
	}

	/**
	 * Runs a check of eds-setup as the app user; its trimmed output, or null when it fails.
	 */
	private static String queryEdsSetup(Settings settings, String func)
	{
		try
		{
			// A plain ExecuteExternalProgram runs eds-setup as the app user, without root.
			return EdsSetupFuncExec.execute(new EdsSetupFuncExecCtx(settings, new ExecuteExternalProgram()), func).trim();
		}
		catch(ApplicationException e)
		{
			Logger.debug("eds-setup " + func + " failed: " + e.getMessage());
			return null;
		}
	}

	protected final Context _context;
	protected final Settings _settings;
}
