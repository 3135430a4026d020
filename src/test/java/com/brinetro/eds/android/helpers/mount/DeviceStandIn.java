package com.brinetro.eds.android.helpers.mount;

import com.brinetro.eds.ExecuteExternalProgramAsRoot;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Points the app at the rooted-device stand-ins (stubs/device) through a folder of links, where
 * the stand-ins record their calls; clear() points it back at the device's paths.
 */
public class DeviceStandIn
{
	public DeviceStandIn(File dir, boolean rooted) throws IOException
	{
		_dir = dir;
		File stubs = new File("stubs/device").getAbsoluteFile();
		for(String n : new String[]{"su", "eds-setup"})
			Files.createSymbolicLink(new File(dir, n).toPath(), new File(stubs, n).toPath());
		System.setProperty(ExecuteExternalProgramAsRoot.ROOT_SHELL_PROPERTY, new File(dir, rooted ? "su" : "no-su").getPath());
		System.setProperty(EdsSetupFuncExec.EDS_SETUP_PATH_PROPERTY, new File(dir, "eds-setup").getPath());
		System.setProperty(Mounter.EDSMNTD_PATH_PROPERTY, new File(dir, "system/edsmntd").getPath());
		Mounter._sepolicyInstalled = -1;
	}

	public static void clear()
	{
		System.clearProperty(ExecuteExternalProgramAsRoot.ROOT_SHELL_PROPERTY);
		System.clearProperty(EdsSetupFuncExec.EDS_SETUP_PATH_PROPERTY);
		System.clearProperty(Mounter.EDSMNTD_PATH_PROPERTY);
		Mounter._sepolicyInstalled = -1;
	}

	public File getDir()
	{
		return _dir;
	}

	/**
	 * The calls recorded so far, one per line, e.g. "eds-setup unmount_path /mnt/x false true".
	 */
	public List<String> calls() throws IOException
	{
		File log = new File(_dir, "calls.log");
		return log.exists() ? Files.readAllLines(log.toPath()) : new ArrayList<String>();
	}

	private final File _dir;
}
