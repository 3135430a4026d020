/*
 * Mounts an NTFS volume from a device path by running a bundled ntfs-3g binary with root rights.
 * Before mounting, it reads the installed binary's build number from its --version output and
 * extracts the binary again from assets for the device's architecture group when that number is
 * below 1. It then builds the mount option string and sends the command through one of four
 * execution paths, chosen by the mount namespace workaround setting. The mountDevice override
 * receives the device path and mount path already stored in the mount info.
 */
package com.brinetro.eds.android.helpers.mount;

import android.content.Context;

import com.brinetro.eds.ApplicationException;
import com.brinetro.eds.ExecuteExternalProgram;
import com.brinetro.eds.ExecuteExternalProgramAsRoot;
import com.brinetro.eds.ExternalProgramFailedException;
import com.brinetro.eds.Settings;
import com.brinetro.eds.android.helpers.Preferences;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.locations.ContainerBasedLocation;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NTFS3GMountHelper extends SystemFsMountHelper 
{
	public static final String NTFS3G_ASSETS_SUBDIR = "ntfs-3g";
	public static final String NTFS3G_FILE_NAME = "ntfs-3g";
	
	
	public static File getNTFS3GPath(Context context)
	{
		// The binary is kept under a fixed name in the app's private files directory.
		return new File(context.getFilesDir(), NTFS3G_FILE_NAME);			
	}
	
	public NTFS3GMountHelper(Context context, Settings settings)
	{
		super(context, settings);
	}

	
	public void updateNTFS3G() throws IOException, ApplicationException
	{
		// A result of 0 covers a missing binary, a failed run and unmatched output, so any of
		// these leads to a fresh install.
		if(getNTFS3GVersion() < 1)
			installNTFS3G();
	}
	
	public void mountNTFS3GOnDevice(String pathToDevice, Path mountPath, boolean isReadOnly) throws ApplicationException
	{	
		mountNTFS3GOnDevice(getNTFS3GPath().getPath(), pathToDevice, mountPath.getPathString(), isReadOnly);
	}
	
	public File getNTFS3GPath()
	{
		return getNTFS3GPath(_context);			
	}
	
	public void installNTFS3G() throws IOException, ApplicationException
	{
		File target = getNTFS3GPath();
		// Existing content at the target is overwritten with the asset for this architecture
		// group.
		extractFromAssets(getNTFS3GSourcePath(), target);
		// Runs without root; mode 0770 gives the owner and group read, write and execute
		// permission.
		ExecuteExternalProgram.execute("chmod", "0770", target.getAbsolutePath());
	}

	@Override
	public LoopBasedMountedLocationInfo createMountInfo()
	{
		return new LoopBasedMountedLocationInfo(this, Preferences.MOUNT_MODE_OCFS);
	}

	@Override
	protected void mountDevice(ContainerBasedLocation containerInfo, LoopBasedMountedLocationInfo mi) throws ApplicationException, IOException
	{	
		updateNTFS3G();	
		mountNTFS3GOnDevice(mi.getPathToDevice(), mi.getMountPath(), containerInfo.getExternalSettings().shouldOpenReadOnly());        
	}
    
    private String getNTFS3GSourcePath()
    {
	// Builds ntfs-3g/, then the architecture group, then /ntfs-3g as the asset path.
	return String.format("%s/%s/%s", NTFS3G_ASSETS_SUBDIR, getArchGroup(), NTFS3G_FILE_NAME);
    }

	private int getNTFS3GVersion() throws ApplicationException
	{
		// Stays 0 when the binary is missing, when its output has no match, or when running it
		// fails and the catch below swallows the error.
		int i = 0;
		try
		{
			if(getNTFS3GPath().exists())
			{
				String line = ExecuteExternalProgram.executeAndReadString(new String[]{getNTFS3GPath().getPath(), "--version"});
				// Matches a line that starts with ntfs-3g followed by a version token ending in
				// .eds- plus digits and then whitespace; for example, a line ntfs-3g
				// 2017.3.23.eds-2 integrated FUSE yields 2. MULTILINE lets the match fall on any
				// line of the output.
				Pattern p = Pattern.compile("^ntfs-3g [^\\s]+\\.eds-([0-9]+)\\s",Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
				Matcher m = p.matcher(line);
				if (m.find()) 
					i = Integer.valueOf(m.group(1));
			}
		}
		catch (ExternalProgramFailedException e)
		{
		}
		return i;
	}
	
	protected void mountNTFS3GOnDevice(String pathToNtfs3g, String pathToDevice, String mountPath, boolean isReadOnly) throws ApplicationException
	{	
		// Files are given to uid 1000 with fully open permission masks, so the mounted volume is
		// readable and writable by everyone.
		String opts = "uid=1000,umask=000,fmask=0000,dmask=0000";
		if(isReadOnly)	    
			opts += ",ro";	       
		// The SELinux context option is added only when the policy is reported as installed.
		if(isSEPolicyInstalled(_settings))
			opts += ",context=u:object_r:sdcard_internal:s0";
		// Each workaround runs the same ntfs-3g command line in a different way; an unknown
		// setting fails the mount with an exception before anything is run.
		switch(getMountNSWorkaroundMode())
		{
			case Preferences.MOUNT_NS_WORKAROUND_NONE:
				mountNTFS3GOnDeviceStd(pathToNtfs3g, opts, pathToDevice, mountPath);
				break;
			case Preferences.MOUNT_NS_WORKAROUND_EDSMNTD:
				mountNTFS3GOnDeviceEdsmntd(pathToNtfs3g, opts, pathToDevice, mountPath);
				break;
			case Preferences.MOUNT_NS_WORKAROUND_DEBUGGERD:
				mountNTFS3GOnDeviceDebuggerd(pathToNtfs3g, opts, pathToDevice, mountPath);
				break;
			case Preferences.MOUNT_NS_WORKAROUND_SUPERSU:
				mountNTFS3GOnDeviceSupersu(pathToNtfs3g, opts, pathToDevice, mountPath);
				break;
			default:
				throw new ApplicationException("Wrong workaround method");
		}	    	        
	}
	
	protected void mountNTFS3GOnDeviceStd(String pathToNtfs3g, String opts, String pathToDevice, String mountPath) throws ApplicationException
	{
		ExecuteExternalProgramAsRoot.execute(pathToNtfs3g, "-o", opts, pathToDevice, mountPath);		
	}
	
	protected void mountNTFS3GOnDeviceSupersu(String pathToNtfs3g, String opts, String pathToDevice, String mountPath) throws ApplicationException
	{
		// Same command as the standard path, but started with executeAsMountMaster.
		ExecuteExternalProgramAsRoot.executeAsMountMaster(pathToNtfs3g, "-o", opts, pathToDevice, mountPath);		
	}
	
	protected void mountNTFS3GOnDeviceDebuggerd(String pathToNtfs3g, String opts, String pathToDevice, String mountPath) throws ApplicationException
	{
		// The output that is read is ignored here.
		DebuggerdCommandExec.executeAndReadString(_context, new String[]{pathToNtfs3g, "-o", opts, pathToDevice, mountPath});
	}
	
	protected void mountNTFS3GOnDeviceEdsmntd(String pathToNtfs3g, String opts, String pathToDevice, String mountPath) throws ApplicationException
	{
		// Goes through the helper's exec function, which waits for the command to finish without
		// asking for a result.
		EdsmntdFuncExec.executeExternal(_settings, pathToNtfs3g, "-o", opts, pathToDevice, mountPath);
	}
}
