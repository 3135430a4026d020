/*
 * Provides the shared base for cloud storage locations, which subclasses complete with change
 * listing, path sharing, change ids and file hashes. The location counts as open while a raw file
 * system is held in the shared data. getFS lazily wraps that raw file system in a
 * CSEncryptedFSWrapper and caches the wrapper in the same shared data. checkCloudConf creates the
 * config file in the current path if it is missing, then drops the wrapper's cached config. close
 * closes the base location and then wipes the local mirror directory for this location's id.
 */
package com.galronix.cybersafe.mobile.sync;

import android.content.Context;

import com.galronix.cybersafe.mobile.certs.CertManager;
import com.brinetro.eds.Settings;
import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.android.helpers.TempFilesMonitor;
import com.brinetro.eds.android.helpers.WipeFilesTask;
import com.brinetro.eds.android.service.FileOpsService;
import com.brinetro.eds.fs.FileSystem;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.util.PathUtil;
import com.brinetro.eds.fs.util.SrcDstRec;
import com.brinetro.eds.locations.MountableLocationBase;
import com.brinetro.eds.locations.OMLocationBase;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;

public abstract class CloudStorageLocationBase extends OMLocationBase implements Cloneable
{
	/**
	 * Pairs a changed path with its modification date, the element type of a change list.
	 */
	public static class ModInfo
	{
		public ModInfo(Path p, Date md)
		{
			modDate = md;
			path = p;			
		}
		
		public Date modDate;
		public Path path;
	}
	
	/**
	 * Result handle returned by listChanges; the caller reads the changed entries and the change
	 * id reported with them.
	 */
	public interface ChangesListRequest
	{
		public Collection<ModInfo> getChangesList();
		public String getLastChangeId();
		public boolean waitResult();
		public void cancel();
	}
	
	public static final String SHARED_ROOT_PATH = "__shared__";
	
	/**
	 * Adds the raw file system to the base shared data; isOpen tests it and closeFileSystem clears
	 * it.
	 */
	public static class SharedData extends MountableLocationBase.SharedData
	{
		protected SharedData()
		{
		}
		
		public FileSystem rawFS;
	}

	public CloudStorageLocationBase(Settings globalSettings, Context context)
	{
		super(globalSettings);
		_context = context;
	}

	/**
	 * Cloud locations need no username, password or keyfiles, so all three report false.
	 */
	@Override
	public boolean hasUsername()
	{
		return false;
	}

	@Override
	public boolean hasPassword()
	{
		return false;
	}

	@Override
	public boolean hasKeyfiles()
	{
		return false;
	}
	
	@Override
	public boolean isOpen()
	{
		return getSharedData().rawFS != null;
	}

	public abstract ChangesListRequest listChanges(String sinceId) throws IOException;	

	public abstract void sharePath(Path p, Collection<String> emails) throws IOException;
	
	public abstract String getLastChangeId() throws IOException;	

	public abstract String getFileHashString(Path p) throws IOException;		

	/**
	 * Synchronized so concurrent callers cannot each build a wrapper; the first call creates it
	 * from rawFS and later calls reuse the cached instance.
	 */
	@Override
	public synchronized CSEncryptedFSWrapper getFS() throws IOException
	{
		if(!isOpen())
			throw new IOException("File system is closed");
		if(getSharedData().fs==null)
			getSharedData().fs = new CSEncryptedFSWrapper(getSharedData().rawFS);
		return (CSEncryptedFSWrapper) getSharedData().fs;
	}
	
	public synchronized FileSystem getRawFS() throws IOException
	{
		if(!isOpen())
			throw new IOException("File system is closed");
		return getSharedData().rawFS;	
	}
	
	
	public void reloadCSConf()
	{
		// Not synchronized; if no wrapper has been created yet there is no config cache to clear.
		CSEncryptedFSWrapper fs = (CSEncryptedFSWrapper) getSharedData().fs;
		if(fs!=null)
			fs.clearConfCache();
	}
	
	
	/**
	 * Works on the raw file system rather than the wrapper. Only ConfigException and
	 * MasterPasswordIsNotSetException are turned into IOException; NoCertsAvailableException
	 * reaches the caller.
	 */
	public void checkCloudConf() throws IOException, CSCloudConf.NoCertsAvailableException
	{
		FileSystem rawFs = getRawFS();
		Path dir = rawFs.getPath(getCurrentPath().getPathString());
		Path cloudConfPath = dir.combine("cybersafe.cloud.conf");
		if (!cloudConfPath.exists())
		{
			CSCloudConf csConf = new CSCloudConf(cloudConfPath,
					_globalSettings.getAdminCertName());
			try 
			{
				Path basePath = cloudConfPath.getBasePath();
				// Parent directories must exist before save can write the new file.
				basePath.makeFullPath();

				csConf.initNew();
				csConf.save();
			} 
			catch (CSCloudConf.ConfigException e) 
			{
				throw new IOException("Failed creating conf file", e);
			} 
			catch (CertManager.MasterPasswordIsNotSetException e) 
			{
				throw new IOException("Failed creating conf file", e);
			}
			// A wrapper created earlier may hold config read before the file existed, so its cache
			// is cleared.
			reloadCSConf();
		}
	}

	@Override
	public String toString()
	{        
		// Returned unchanged if getTitle or the path combination throws IOException.
		String res = "wrong path";
		try
		{
			PathUtil p = new PathUtil(getTitle());
			if (_currentPathString != null)
				p = p.combine(_currentPathString);
			// Drops the first character of the combined title-plus-path string.
			res = p.toString().substring(1);
		}
		catch (IOException e)
		{
		}
		return res;
	}
	
	@Override
	public void closeFileSystem(boolean force) throws IOException
	{				
		// The base location is closed first and the raw file system second.
		super.closeFileSystem(force);
		try
		{
			if(getSharedData().rawFS != null)
			{
				getSharedData().rawFS.close(force);
				// Cleared only after a successful close, so without force a failing close leaves
				// the location open.
				getSharedData().rawFS = null;
			}
		}
		catch(Exception e)
		{
			// With force, a failure closing the raw file system is only logged and the file system
			// dropped, so closing can finish.
			if(!force)
			{
				IOException ex = new IOException();
				ex.initCause(e);
				throw ex;
			}
			Logger.log(e);
			getSharedData().rawFS = null;

		}
	}

	@Override
	public void close(boolean force) throws IOException
	{
		// Mirror wiping runs after the base close; with force its exceptions are swallowed without
		// logging.
		super.close(force);


		try
		{
			wipeMirror();
		}
		catch(Exception e)
		{
			if(!force)
			{
				IOException ex = new IOException();
				ex.initCause(e);
				throw ex;
			}
		}	
	}
	
	@Override
	protected ExternalSettings loadExternalSettings()
	{
		ExternalSettings res = new ExternalSettings();
		// The protection key is set only when a context exists; an invalid settings password is
		// logged and the settings load without a key.
		if(_context!=null)
		{
			try
			{
				res.setProtectionKey(_globalSettings.getSettingsProtectionKey());
			}
			catch(Settings.InvalidSettingsPassword e)
			{
				Logger.log(e);
			}
		}
		res.load(_globalSettings, getId());
		return res;
	}
	
	@Override
	protected SharedData initSharedData()
	{
		return new SharedData();
	}
	
	@Override
	protected synchronized SharedData getSharedData()
	{
		return (SharedData) super.getSharedData();
	}
	
	protected void wipeMirror() throws IOException
	{
		// The mirror directory is located from the work dir, context and this location's id;
		// setIsDirLast asks for the directory to be handled after its contents.
		SrcDstRec sdr = new SrcDstRec(FileOpsService.getLocationMirror(_globalSettings.getWorkDir(), _context, getId()), null);
		sdr.setIsDirLast(true);
		WipeFilesTask.wipeFilesRnd(null, TempFilesMonitor.getMonitor(_context).getSyncObject(), true, sdr);
	}
	
	protected final Context _context;
}
