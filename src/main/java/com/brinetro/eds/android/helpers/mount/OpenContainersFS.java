/*
 * Exposes every open, loaded container as a file in a flat file system whose root, the empty path
 * string, is the only directory. Each container appears under its location ID, and paths are
 * resolved again through the LocationsManager on every query, so a path stops existing as soon as
 * its container closes. File I/O goes through a wrapper that stamps the container's
 * LoopBasedMountedLocationInfo with the current time on each read or write, recording how recently
 * a mounted container was used.
 */
package com.brinetro.eds.android.helpers.mount;

import android.os.SystemClock;

import com.brinetro.eds.fs.Directory;
import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.FileSystem;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.RandomAccessIO;
import com.brinetro.eds.fs.util.RandomAccessIOWrapper;
import com.brinetro.eds.fs.util.RandomAccessInputStream;
import com.brinetro.eds.fs.util.RandomAccessOutputStream;
import com.brinetro.eds.locations.ContainerBasedLocation;
import com.brinetro.eds.locations.LocationsManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class OpenContainersFS implements FileSystem
{
	public OpenContainersFS(LocationsManager locationsManager)
	{
		_locationsManager = locationsManager;
	}
	
	@Override
	public Path getRootPath()
	{
		return getPath("");
	}

	@Override
	public Path getPath(String pathString)
	{
		return new OCFSPath(pathString);
	}

	@Override
	public Directory getDirectory(Path path) throws IOException
	{
		if(!path.isDirectory())
			throw new FileNotFoundException();
		// Only the root passes the directory check, so every directory handed out is the root.
		return new OCFSDir();
	}

	@Override
	public File getFile(Path path) throws IOException
	{
		// The cast expects a path created by this file system; a name that does not match an open
		// container gives FileNotFoundException.
		ContainerBasedLocation ci = ((OCFSPath)path).getContainer();
		if(ci == null)
			throw new FileNotFoundException();
		return new OCFSFile(ci);
	}
	
	/**
	 * Nothing is held open, so closing has nothing to release.
	 */
	@Override
	public void close(boolean force) throws IOException
	{
	}
	
	private static class ActivityTrackingFileIO extends RandomAccessIOWrapper
	{
		public ActivityTrackingFileIO(ContainerBasedLocation ci, File.AccessMode mode) throws IOException
		{
			// Wraps the container's getEncryptedFile, which is passed true only for read access.
			super(ci.getEdsContainer().getEncryptedFile(mode == File.AccessMode.Read));
			// The cast expects loop-based mount info; when the location has no mount info the
			// field is null and access is not tracked.
			_info = (LoopBasedMountedLocationInfo)ci.getMountInfo();
		}
		
		@Override
		public int read() throws IOException
		{
			// The timestamp is set before delegating, so it changes even if the read then throws.
			if(_info != null)
				_info.setLastAccessTicks(SystemClock.elapsedRealtime());
			return super.read();
		}
		
		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException
		{
			if(_info != null)
				_info.setLastAccessTicks(SystemClock.elapsedRealtime());
			return super.read(buffer, offset, length);
		}
		
		@Override
		public void write(int oneByte) throws IOException
		{
			if(_info != null)
				_info.setLastAccessTicks(SystemClock.elapsedRealtime());
			super.write(oneByte);
		}
		
		@Override
		public void write(byte[] buffer, int offset, int count) throws IOException
		{
			if(_info != null)
				_info.setLastAccessTicks(SystemClock.elapsedRealtime());
			super.write(buffer, offset, count);
		}
		
		private final LoopBasedMountedLocationInfo _info;
	}
	
	private class OCFSFile implements File
	{
		public OCFSFile(ContainerBasedLocation ci)
		{
			_ci = ci;	
		}

		@Override
		public Path getPath()
		{
			return new OCFSPath(_ci.getId());
		}

		@Override
		public Date getLastModified() throws IOException
		{
			// The modification time is taken from the file at the container's current location.
			return _ci.getContainerLocation().getCurrentPath().getFile().getLastModified();
		}

		@Override
		public void delete() throws IOException
		{
			try
			{
				// Deleting closes the container without forcing it and leaves its data in place;
				// any failure is rethrown as an IOException with the original exception as its
				// cause.
				_ci.close(false);
			}
			catch (Exception e)
			{
				IOException e1 = new IOException();
				e1.initCause(e);
				throw e1;
			}
		}

		@Override
		public void renameTo(Path dst) throws IOException
		{
			// Renaming is not supported because file names are fixed location IDs.
			throw new UnsupportedOperationException();
		}

		@Override
		public InputStream getInputStream() throws IOException
		{
			return new RandomAccessInputStream(getRandomAccessIO(AccessMode.Read));
		}

		@Override
		public OutputStream getOutputStream() throws IOException
		{
			return new RandomAccessOutputStream(getRandomAccessIO(AccessMode.Write));
		}

		@Override
		public RandomAccessIO getRandomAccessIO(AccessMode accessMode) throws IOException
		{
			return new ActivityTrackingFileIO(_ci, accessMode);
		}

		@Override
		public long getSize() throws IOException
		{
			// Locks the location so the container check and the size read are done together; a
			// location with no container reports size 0.
			synchronized(_ci)
			{
				return _ci.getEdsContainer() != null ? _ci.getEdsContainer().getVolumeLayout().getVolumeSize() : 0;
			}
		}
		
		private final ContainerBasedLocation _ci;		
	}
	
	private class OCFSDir implements Directory
	{

		@Override
		public Path getPath()
		{
			return new OCFSPath("");
		}

		@Override
		public Date getLastModified() throws IOException
		{
			// The root reports the current time because it has no backing object.
			return new Date();
		}

		@Override
		public void delete() throws IOException
		{
			throw new UnsupportedOperationException();			
		}

		@Override
		public void renameTo(Path dst) throws IOException
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void create() throws IOException
		{
			throw new UnsupportedOperationException();			
		}

		@Override
		public Contents list() throws IOException
		{			
			final ArrayList<Path> recs = new ArrayList<Path>();
			// Lists only containers that are both open and have a container object, the same test
			// that path lookup uses; the IDs are copied into a list, so the iterator does not
			// change if containers open or close later.
			for(ContainerBasedLocation ci : _locationsManager.getLoadedContainers())
				if(ci.isOpen() && ci.getEdsContainer() != null)
					recs.add(new OCFSPath(ci.getId()));
			return new Directory.Contents()
			{							
				@Override
				public Iterator<Path> iterator()
				{
					return recs.iterator();
				}
				
				@Override
				public void close() throws IOException
				{					
				}
			};
		}

		@Override
		public long getTotalSpace() throws IOException
		{
			// The root reports 0 for both total and free space.
			return 0;
		}

		@Override
		public long getFreeSpace() throws IOException
		{
			return 0;
		}
		
	}
	
	private class OCFSPath extends Path
	{		
		public OCFSPath(String pathString)
		{
			super(OpenContainersFS.this);
			_pathString = pathString;
		}
		
		@Override
		public boolean exists() throws IOException
		{
			// The root always exists; any other path exists only while it names an open container.
			return isEmpty() || getContainerByPath() != null;
		}

		@Override
		public boolean isFile() throws IOException
		{
			return getContainerByPath() != null;
		}

		@Override
		public boolean isDirectory() throws IOException
		{
			return isEmpty();
		}
		
		public ContainerBasedLocation getContainer() throws IOException
		{
			return getContainerByPath();
		}

		@Override
		public String getPathString()
		{				
			// The empty root path is shown as /, while other paths are returned unchanged, for
			// example a bare location ID.
			return _pathString.length() == 0 ? "/" : _pathString;
		}
		
		private ContainerBasedLocation getContainerByPath() throws IOException
		{
			ContainerBasedLocation location = null;
			Path bp = getBasePath();
			// Only names whose parent is the root can match a container, so deeper paths never
			// resolve.
			if(bp != null && bp.isEmpty())
			{
				try
				{
					// The file name is looked up as a location ID; a NumberFormatException from
					// the lookup is treated as no match.
					ContainerBasedLocation result = (ContainerBasedLocation)_locationsManager.findExistingLocation(getFileName());
					if(result != null && result.isOpen() && result.getEdsContainer() != null)
						location = result;
				}catch (NumberFormatException e){}
			}
			return location;			
		}
		
		private final String _pathString;		
	}
	
	private final LocationsManager _locationsManager;
}
