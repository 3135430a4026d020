package com.brinetro.eds.locations;

import android.net.Uri;

import com.brinetro.eds.fs.FileSystem;
import com.brinetro.eds.fs.Path;

import java.io.IOException;

public interface Location extends Cloneable
{		
	/**
	 * Returns a separate Location object for the same place.
	 */
	Location copy();		
	String getId();
	/**
	 * Returns the current path of this location.
	 */
	Path getCurrentPath() throws IOException;
	/**
	 * Returns fs object so you can browse files in this location
	 */
	FileSystem getFS() throws IOException;
	/**
	 * removeFromCache controls whether the closed file system is also dropped from the cache.
	 */
	void closeFileSystem(boolean removeFromCache) throws IOException;	
	void copySharedDataFrom(Location loc);	
	Uri getLocationUri();	
	boolean isReadOnly();
	boolean isEncrypted();
	String getTitle();
	/**
	 * Sets the path that is considered to be the current for this location
	 */
	void setCurrentPath(Path currentPath);	
}
