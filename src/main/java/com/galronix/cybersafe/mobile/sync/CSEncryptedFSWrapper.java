/*
 * Wraps a file system so that files come back as CSEncryptedFileInfo and folders can be mapped to
 * the cloud config that governs them. getCloudConf looks a folder up in a path-keyed cache. On a
 * miss it loads that folder's config file or, lacking one, its parent's, and caches the result,
 * null included, under each folder it visits. The cache methods share the object's lock, and close
 * empties the cache before closing the base.
 */
package com.galronix.cybersafe.mobile.sync;

import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.android.settings.UserSettings;
import com.brinetro.eds.fs.Directory;
import com.brinetro.eds.fs.FileSystem;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.util.DirectoryWrapper;
import com.brinetro.eds.fs.util.FileSystemWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CSEncryptedFSWrapper extends FileSystemWrapper {
	public CSEncryptedFSWrapper(FileSystem base) throws IOException {
		super(base);		
	}
	
	@Override
	public CSEncryptedFileInfo getFile(Path path) throws IOException {
		return new CSEncryptedFileInfo(this, path, super.getFile(path));
	}

	@Override
	public Directory getDirectory(Path path) throws IOException {
		return new DirectoryWrapper(path, getBase().getDirectory(getWrappedPath(path)));
	}
	
	public synchronized void clearConfCache()
	{
		_confCache.clear();
	}
	
	public synchronized void clearConfCache(Directory confFolder) throws IOException
	{
		Path path = confFolder.getPath();
		// Removes this folder's entry and every other path cached with the same instance for which
		// path.isParentDir(testPath) holds. The key set is copied first so entries can be removed
		// while iterating.
		CSCloudConf conf = _confCache.get(path);
		if(conf!=null)
		{
			_confCache.remove(path);
			ArrayList<Path> paths = new ArrayList<Path>(_confCache.keySet());
			for(Path testPath: paths)
			{
				if(conf == _confCache.get(testPath) && path.isParentDir(testPath))
					_confCache.remove(testPath);
			}
		}
	}
	
	public synchronized void cacheCloudConf(Path path, CSCloudConf conf)
	{
		_confCache.put(path, conf);
	}
	
	@Override
	public void close(boolean force) throws IOException {
		clearConfCache();
		super.close(force);
	}
	
	public synchronized CSCloudConf getCloudConf(Path folderPath) throws IOException
	{
		if(!folderPath.isDirectory())
			return null;
		// containsKey is used rather than a null check, so a cached null (no usable config) is not
		// loaded again.
		return	_confCache.containsKey(folderPath) ? 
				_confCache.get(folderPath) : loadCloudConf(folderPath);
	}
	
	private CSCloudConf loadCloudConf(Path folderPath) throws IOException
	{
		CSCloudConf conf = null;
		String adminCertName = UserSettings.getSettings().getAdminCertName();
		// Without an admin certificate name nothing is loaded or cached, so the next call reads
		// the settings again.
		if(adminCertName != null)
		{
			Path confPath = folderPath.combine(CSCloudConf.DEFAULT_FILE_NAME);
			if(confPath.isFile())
			{
				conf = new CSCloudConf(confPath, adminCertName);
				try
				{
					conf.load();
				}
				catch(CSCloudConf.ConfigException e)
				{
					Logger.log(e);
					conf = null;
				}				
			}
			else
			{
				// No config in this folder, inherit the parent's one
				Path basePath = folderPath.getBasePath();
				if(basePath!=null)
					conf = loadCloudConf(basePath);
			}
			// This runs only under getCloudConf's lock. An inherited parent instance is stored
			// here too, so one config object can sit under many paths.
			_confCache.put(folderPath, conf);			
		}
		return conf;
	}
	
	private final Map<Path, CSCloudConf> _confCache = new HashMap<Path, CSCloudConf>();
}
