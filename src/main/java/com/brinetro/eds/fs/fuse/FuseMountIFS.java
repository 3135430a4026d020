/*
 * Mounts a FileSystem through FUSE and answers file requests by mapping them onto that FileSystem.
 * mount() makes a temporary socket path, has a privileged helper run "fuse_init" for it, receives
 * the FUSE channel descriptor on that socket, attaches it natively to this instance's id and runs
 * startFs on a FuseThread. While that thread runs, the instance sits in the static _fuseInstances
 * map under its id. The private callbacks, which nothing in Java calls, resolve paths against _fs,
 * track open streams in _openFiles by integer handle, and report failures as NativeError codes.
 * unmount() runs the helper's "unmount_path" for the same workaround mode and then waits for the
 * thread to end.
 */
package com.brinetro.eds.fs.fuse;

import android.content.Context;
import android.util.SparseArray;

import com.brinetro.eds.ApplicationException;
import com.brinetro.eds.ExecuteExternalProgramAsRoot;
import com.brinetro.eds.Settings;
import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.android.helpers.mount.EdsSetupFuncExec;
import com.brinetro.eds.android.helpers.mount.EdsSetupFuncExecCtx;
import com.brinetro.eds.android.helpers.mount.EdsSetupFuncExecDebuggerd;
import com.brinetro.eds.android.helpers.mount.EdsmntdFuncExec;
import com.brinetro.eds.fs.Directory;
import com.brinetro.eds.fs.FileSystem;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.RandomAccessIO;
import com.brinetro.eds.fs.util.FileStat;
import com.brinetro.eds.fs.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class FuseMountIFS
{

	/**
	 * Instances whose FuseThread is running, keyed by _fileSystemId; every access locks the map
	 * because registration happens on the fuse thread and lookups on others.
	 */
	private static final SparseArray<FuseMountIFS> _fuseInstances = new SparseArray<>();
	/**
	 * Next id to hand out, starting at 1; it is only read and incremented under the class lock.
	 */
	private static int FS_COUNTER = 1;

	/**
	 * The id is taken and the workaround mode read before the null check, so a rejected null fs
	 * still uses up an id.
	 */
	public FuseMountIFS(Context context, Settings settings, FileSystem fs, Path mountPoint)
	{
		_context = context;
		_settings = settings;
		_fs = fs;
		// The class lock keeps two constructors on different threads from taking the same id.
		synchronized (FuseMountIFS.class)
		{
			_fileSystemId = FS_COUNTER++;
		}
		_mountPoint = mountPoint;
		_waMethod = settings.getAndroid42WorkaroundMode();


		if(_fs == null )
			throw new RuntimeException("Wrong arguments");
	}

	public void mount(boolean allowAccessToEveryone) throws FuseException
	{
		// A non-null _fuseThread means a mount is in progress or an earlier unmount couldn't stop
		// the thread.
		if (_fuseThread != null)
			throw new FuseException("File system is already mounted");

		int fh;
		try
		{
			fh = initFuseChannel(_mountPoint, allowAccessToEveryone);
		}
		catch (IOException e)
		{
			throw new FuseException(e);
		}
		try
		{
			Logger.debug("Attaching to fuse channel.");

			// 0 means success; any other value is put into the message.
			int fc = attachToChannel(fh, _fileSystemId);
			if (fc != 0)
				throw new FuseException(String.format("Failed attaching file sytem to the fuse channel: %d", fc));
			Logger.debug("Starting fuse thread.");
			_fuseThread = new FuseThread();
			_fuseThread.start();
			// Gives startFs up to 3 s: if the thread has already ended with a nonzero code, the
			// mount fails; a thread still running after the wait counts as started. For example,
			// an exit with code 5 within a second fails the mount, while an exit with 0 does not.
			try
			{_fuseThread.join(3000);}
			catch (InterruptedException ignored){}
			int errCode = _fuseThread.getErrCode();
			if (!_fuseThread.isAlive() && errCode != 0)
			{
				_fuseThread = null;
				throw new FuseException(String.format("Failed starting file system: %d", errCode));
			}
		}
		catch (Throwable e)
		{
			// Any failure after the channel is obtained forces an unmount without deleting the
			// mount point; a FuseException thrown above is caught here too and ends up as the
			// cause of the new one.
			unmount(true, false);
			throw new FuseException(e);
		}

	}

	/**
	 * The thread gets 5 s to end after unmount_path; if it is still alive, this throws and keeps
	 * _fuseThread set, so mount keeps refusing. Without a thread only the helper call is made.
	 */
	public void unmount(boolean force, boolean deleteMountPoint) throws FuseException
	{

		switch (_waMethod)
		{
			case FUSE_WA_NONE:
				unmountFuseStd(_mountPoint.getPathString(), force, deleteMountPoint);
				break;
			case FUSE_WA_CTX:
				unmountFuseDebuggerd(_mountPoint.getPathString(), force, deleteMountPoint);
				break;
			case FUSE_WA_SUPERSU:
				unmountFuseSupersu(_mountPoint.getPathString(), force, deleteMountPoint);
				break;
			case FUSE_WA_EDS_SETUP:
				unmountFuseEdsmntd(_mountPoint.getPathString(), force, deleteMountPoint);
				break;
			default:
				throw new FuseException("Wrong workaround method");
		}
		if (_fuseThread != null)
		{
			try
			{
				_fuseThread.join(5000);
			}
			catch (InterruptedException ignored)
			{
			}
			if (_fuseThread.isAlive())
				throw new FuseException("Fuse thread still alive");
			_fuseThread = null;
			_fusePtr = 0;
		}
	}

	/**
	 * Registers the instance before the blocking startFs call so it can be found by id while the
	 * file system runs, and unregisters it in finally even if startFs throws.
	 */
	private class FuseThread extends Thread
	{
		public void run()
		{

			synchronized (_fuseInstances)
			{
				_fuseInstances.put(FuseMountIFS.this._fileSystemId, FuseMountIFS.this);
			}
			try
			{
                Logger.debug("Starting fuse file system.");
                _errCode = startFs();
			}
			catch (Throwable e)
			{
				Logger.showAndLog(e);
			}
			finally
			{
				synchronized (_fuseInstances)
				{
					_fuseInstances.remove(FuseMountIFS.this._fileSystemId);
				}
			}
		}

		public int getErrCode()
		{
			return _errCode;
		}

		/**
		 * Written by the fuse thread, read by mount after join; it stays 0 if startFs throws.
		 */
		private int _errCode;
	}

	private int initFuseChannel(Path mountPoint, boolean allowOther) throws FuseException, IOException
	{
        // The temp file only reserves a unique name in the app files directory; deleting it at
        // once leaves the path free for initRecvSocket, and finally removes whatever is at the
        // path once the channel is received or the attempt fails.
        final File f = File.createTempFile("est", null, _settings.getAppFilesPath());
		f.delete();
		try
		{
			Logger.debug("Initializing fuse channel receiving socket");
			int h = initRecvSocket(f.getPath());
			// mount treats only -1 as a failed socket setup.
			if (h == -1)
				throw new FuseException("Failed to init receiving socket for eds-setup");
			return initFuseChannel(h, f.getPath(), mountPoint.getPathString(), allowOther);
		}
		finally
		{
			f.delete();
		}
	}

	/**
	 * Gives the instance registered under the id, or null before its thread registers it or after
	 * the thread ends.
	 */
	private static FuseMountIFS getCurrentThreadFuse(int fileSystemId)
	{
		synchronized (_fuseInstances)
		{
			return _fuseInstances.get(fileSystemId);
		}
	}

	/**
	 * Files get size and modification time, directories isDir and modification time, in seconds: a
	 * lastModified of 1,500 ms gives modTime 1. A path that exists but is neither keeps just its
	 * name. A missing path gives ENOENT; any other failure is logged and becomes EIO.
	 */
	private static FileStat getFileStat(Path path) throws NativeError
	{
		try
		{
			if(!path.exists())
				throw new NativeError(NativeError.ENOENT);
			FileStat stat = new FileStat();
			stat.fileName = path.getFileName();
			if (path.isFile())
			{
				stat.size = path.getFile().getSize();
				stat.modTime = path.getFile().getLastModified().getTime() / 1000;
			}
			else if (path.isDirectory())
			{
				stat.isDir = true;
				stat.modTime = path.getDirectory().getLastModified().getTime() / 1000;
			}
			return stat;
		}
		catch (NativeError e)
		{
			throw e;
		}
		catch (Throwable e)
		{
            Logger.log(e);
			throw new NativeError(NativeError.EIO);
		}

	}

	/**
	 * Values of getAndroid42WorkaroundMode, each picking which helper runs fuse_init and
	 * unmount_path; any other value makes mount and unmount throw "Wrong workaround method".
	 */
	private static final int FUSE_WA_NONE = 0;
	private static final int FUSE_WA_EDS_SETUP = 2;
	private static final int FUSE_WA_CTX = 3;
	private static final int FUSE_WA_SUPERSU = 4;

	private native int initRecvSocket(String socketPath);

	/**
	 * mount reads 0 as success.
	 */
	private native int attachToChannel(int handle, int fileSystemId);

	/**
	 * Blocks until the file system stops; mount reads a nonzero return as a failure.
	 */
	private native int startFs();

	/**
	 * Sends fuse_init through the helper for _waMethod and returns the channel descriptor received
	 * on handle. ApplicationException is wrapped; an unmatched mode falls out of the switch to the
	 * final throw.
	 */
	private int initFuseChannel(int handle, String socketPath, String mountPoint, boolean allowOther) throws FuseException, IOException
	{
		Logger.debug("Initializing fuse channel");
		try
		{
			switch (_waMethod)
			{
				case FUSE_WA_NONE:
					return fuseMountStd(handle, socketPath, mountPoint, allowOther);
				case FUSE_WA_EDS_SETUP:
					return fuseMountEdsmntd(handle, socketPath, mountPoint, allowOther);
				case FUSE_WA_CTX:
					return fuseMountDebuggerd(handle, socketPath, mountPoint, allowOther);
				case FUSE_WA_SUPERSU:
					return fuseMountSupersu(handle, socketPath, mountPoint, allowOther);
			}
		}
		catch (ApplicationException e)
		{
			throw new FuseException(e);
		}
		throw new FuseException("Wrong workaround method");
	}

	/**
	 * Starts fuse_init remotely, then blocks in receiveChannel; a negative descriptor is an error.
	 * Unlike the other three modes, it doesn't wait for the helper's result.
	 */
	private int fuseMountEdsmntd(int handle, String socketPath, String mountPoint, boolean allowOther) throws FuseException, ApplicationException, IOException
	{
		Logger.debug("Mounting fuse using edsmntd");
		EdsmntdFuncExec.executeRemoteEdsSetupFunc(_settings, "fuse_init", socketPath, mountPoint, _fileSystemId, allowOther);
		Logger.debug("Receiving fuse channel on socket " + handle);
		int ch = receiveChannel(handle);
		if (ch < 0)
			throw new FuseException("Failed to get communication file descriptor from eds-setup");
		return ch;
	}

	/**
	 * The helper is started asynchronously so receiveChannel runs while it is still working; only
	 * after a descriptor arrives does this wait for the helper to finish. close in finally runs
	 * even when receiving fails.
	 */
	private int fuseMountStd(int handle, String socketPath, String mountPoint, boolean allowOther) throws IOException, FuseException, ApplicationException
    {
        Logger.debug("Mounting fuse using eds-setup");
		EdsSetupFuncExec exec = new EdsSetupFuncExecCtx(_settings);
		try
		{
			exec.executeFuncAsync("fuse_init", socketPath, mountPoint, _fileSystemId, allowOther);
			Logger.log("Receiving fuse channel by " + handle);
			int ch = receiveChannel(handle);
			if (ch < 0)
				throw new FuseException("Failed to get communication file descriptor from eds-setup");
			exec.waitForResult();
			exec.getOutput();
			return ch;
		}
		finally
		{
			exec.close();
		}
	}
	
	/**
	 * Same sequence as fuseMountStd, but the helper runs through a root executor with
	 * setMountMaster(true).
	 */
	private int fuseMountSupersu(int handle, String socketPath, String mountPoint, boolean allowOther) throws IOException, FuseException, ApplicationException
	{
		Logger.debug("Mounting fuse using supersu");
		ExecuteExternalProgramAsRoot rootExec = new ExecuteExternalProgramAsRoot();
		rootExec.setMountMaster(true);
		EdsSetupFuncExec exec = new EdsSetupFuncExecCtx(_settings, rootExec);
		try
		{
			exec.executeFuncAsync("fuse_init", socketPath, mountPoint, _fileSystemId, allowOther);
			Logger.log("Receiving fuse channel by " + handle);
			int ch = receiveChannel(handle);
			if (ch < 0)
				throw new FuseException("Failed to get communication file descriptor from eds-setup");
			exec.waitForResult();
			exec.getOutput();
			return ch;
		}
		finally
		{
			exec.close();
		}
	}

	/**
	 * Same sequence again, using the debuggerd executor, which also needs the Context.
	 */
	private int fuseMountDebuggerd(int handle, String socketPath, String mountPoint, boolean allowOther) throws IOException, FuseException, ApplicationException
	{
		Logger.debug("Mounting fuse using debuggerd");
		EdsSetupFuncExecDebuggerd exec = new EdsSetupFuncExecDebuggerd(_context, _settings);
		try
		{
			exec.executeFuncAsync("fuse_init", socketPath, mountPoint, _fileSystemId, allowOther);
			Logger.log("Receiving fuse channel by " + handle);
			int ch = receiveChannel(handle);
			if (ch < 0)
				throw new FuseException("Failed to get communication file descriptor from eds-setup");
			exec.waitForResult();
			exec.getOutput();
			return ch;
		}
		finally
		{
			exec.close();
		}
	}

	private native int receiveChannel(int handle);


	/**
	 * Each unmount helper runs unmount_path for its mode and returns when that call does, wrapping
	 * ApplicationException in FuseException.
	 */
	private void unmountFuseStd(String mountPoint, boolean force, boolean deleteMountPointDir) throws FuseException
	{
		try
		{
			EdsSetupFuncExecCtx.executeFunc(_settings, "unmount_path", mountPoint, force, deleteMountPointDir);
		}
		catch (ApplicationException e)
		{
			throw new FuseException(e);
		}
	} 
	
	private void unmountFuseSupersu(String mountPoint, boolean force, boolean deleteMountPointDir) throws FuseException
	{
		try
		{
			EdsSetupFuncExecCtx.executeFuncAsMountMaster(_settings, "unmount_path", mountPoint, force, deleteMountPointDir);
		}
		catch (ApplicationException e)
		{
			throw new FuseException(e);
		}
	}
	
	private void unmountFuseDebuggerd(String mountPoint, boolean force, boolean deleteMountPointDir) throws FuseException
	{
		try
		{
			EdsSetupFuncExecDebuggerd.executeFunc(_context, _settings, "unmount_path", mountPoint, force, deleteMountPointDir);
		}
		catch (ApplicationException e)
		{
			throw new FuseException(e);
		}
	}

	/**
	 * Unlike fuse_init in fuseMountEdsmntd, this waits for the remote function to complete.
	 */
	private void unmountFuseEdsmntd(String mountPoint, boolean force, boolean deleteMountPointDir) throws FuseException
	{
		try
		{
			EdsmntdFuncExec.executeRemoteEdsSetupFuncAndWait(
					_settings,
					"unmount_path",
					mountPoint,
					force,
					deleteMountPointDir);
		}
		catch (ApplicationException e)
		{
			throw new FuseException(e);
		}
	}

	/**
	 * ENOENT from getFileStat passes through unchanged; any other failure, including one in path
	 * resolution, is logged and becomes EIO.
	 */
	@SuppressWarnings("unused")
	private FileStat getAttr(final String path) throws NativeError
	{
		try
		{
			return getFileStat(_fs.getPath(path));
		}
		catch (NativeError e)
		{
			throw e;
		}
		catch (Throwable e)
		{
            Logger.log(e);
			throw new NativeError(NativeError.EIO);
		}
	}
	
	/**
	 * Always lists "." and, except at the root, ".."; then one entry per child whose stat
	 * succeeds, skipping the others without error. The listing is closed even if iteration throws.
	 * FileNotFoundException maps to ENOENT, everything else to EIO.
	 */
	@SuppressWarnings("unused")
	private FileStat[] readDir(String path) throws NativeError
	{
		try
		{
			ArrayList<FileStat> stats = new ArrayList<>();
			Path dirPath = _fs.getPath(path);

			FileStat ts = new FileStat();
			ts.isDir = true;
			ts.modTime = dirPath.getDirectory().getLastModified().getTime() / 1000;
			ts.fileName = ".";
			stats.add(ts);

			if (!dirPath.isRootDirectory())
			{
				FileStat ts1 = new FileStat();
				ts1.isDir = true;
				// ".." gets this directory's own modification time, not the parent's.
				ts1.modTime = dirPath.getDirectory().getLastModified().getTime() / 1000;
				ts1.fileName = "..";
				stats.add(ts1);
			}


			Directory.Contents dc = dirPath.getDirectory().list();
			try
			{
				for (Path rec : dc)
				{
					try
					{
						stats.add(getFileStat(rec));
					} catch (Exception ignored)
					{
					}
				}
			}
			finally
			{
				dc.close();
			}
			FileStat[] statsArr = new FileStat[stats.size()];
			stats.toArray(statsArr);
			return statsArr;
		}
		catch (FileNotFoundException e)
		{
			throw new NativeError(NativeError.ENOENT);
		}
		catch (Throwable e)
		{
            Logger.log(e);
			throw new NativeError(NativeError.EIO);
		}
	}


	/**
	 * There is no finer errno mapping: every failure is logged and reported as EIO.
	 */
	@SuppressWarnings("unused")
	private void makeDir(final String path) throws NativeError
	{
		try
		{
			_fs.getPath(path).getDirectory().create();
		}
		catch (Throwable e)
		{
            Logger.log(e);
			throw new NativeError(NativeError.EIO);
		}
	}

	@SuppressWarnings("unused")
	private void unlink(String path) throws NativeError
	{
		try
		{
			_fs.getPath(path).getFile().delete();
		}
		catch (Throwable e)
		{
            Logger.log(e);
			throw new NativeError(NativeError.EIO);
		}
	}
	
	@SuppressWarnings("unused")
	private void rmDir(String path) throws NativeError
	{
		try
		{
			_fs.getPath(path).getDirectory().delete();
		}
		catch (Throwable e)
		{
            Logger.log(e);
			throw new NativeError(NativeError.EIO);
		}
	}
	
	/**
	 * Picks the file or directory rename from the source's type; a source that is neither returns
	 * without error and without changes.
	 */
	@SuppressWarnings("unused")
	private void rename(String src, String dst) throws NativeError
	{
		try
		{
			Path srcPath = _fs.getPath(src);
			if(srcPath.isFile())
				srcPath.getFile().renameTo(_fs.getPath(dst));
			else if(srcPath.isDirectory())
				srcPath.getDirectory().renameTo(_fs.getPath(dst));
		}
		catch (Throwable e)
		{
            Logger.log(e);
			throw new NativeError(NativeError.EIO);
		}
	}

	@SuppressWarnings("unused")
	private void truncate(String path, long offset) throws NativeError
	{
	}
	/**
	 * The handle is looked up under the _openFiles lock and the resize done outside it; an unknown
	 * handle gives EBADF.
	 */
	@SuppressWarnings("unused")	
	private void ftruncate(int handle, long offset) throws NativeError
	{
		RandomAccessIO io;
		synchronized(_openFiles)
		{
			io = _openFiles.get(handle);		
		}	
		if(io == null)
			throw new NativeError(NativeError.EBADF);
		try
		{
			io.setLength(offset);
		}
		catch (Throwable e)
		{
            Logger.log(e);
			throw new NativeError(NativeError.EIO);
		}
	}
		
	/**
	 * @param path file path
	 * @param read open for reading
	 * @param write open for writing
	 * @param trunc 0 no truncate, 1 truncate, 2 - append
	 * @return handle of the opened file
	 * @throws NativeError
	 */
	@SuppressWarnings("unused")
	private int open(String path, boolean read, boolean write, int trunc) throws NativeError
	{
		try
		{
			Path srcPath = _fs.getPath(path);
            com.brinetro.eds.fs.File.AccessMode m;
			// Both flags give ReadWrite, write alone gives Write, and anything else, including
			// neither flag, gives Read.
			if (read && write)
				m = com.brinetro.eds.fs.File.AccessMode.ReadWrite;
			else if(write)
				m = com.brinetro.eds.fs.File.AccessMode.Write;
			else
				m = com.brinetro.eds.fs.File.AccessMode.Read;
		
			RandomAccessIO s = srcPath.getFile().getRandomAccessIO(m);			


			// Append mode only places the position at the end at open time; pwrite seeks to the
			// caller's offset anyway. A stream that fails here is closed, not registered.
			try
			{
				if (trunc == 1)
					s.setLength(0);
				else if (trunc == 2)
					s.seek(s.length());
			}
			catch (Throwable e)
			{
				s.close();
				throw e;
			}

			// Handles come from _filesCounter, which starts at 0 and only grows under this lock,
			// so the first two opens return 0 and 1 and a handle isn't handed out twice. Any
			// failure, including a missing file, is reported as EIO.
			synchronized (_openFiles)
			{
				_openFiles.put(_filesCounter, s);
				return _filesCounter++;
			}
		}
		catch (Throwable e)
		{
            Logger.log(e);
			throw new NativeError(NativeError.EIO);
		}
	}


	/**
	 * Seek and read share the stream's lock so two requests on one handle can't move each other's
	 * position in between; the return value is the count from Util.readBytes.
	 */
	private int pread(RandomAccessIO s, byte[] buf, long offset) throws IOException
	{
		synchronized (s)
		{
			s.seek(offset);
			return Util.readBytes(s, buf);
		}
	}
	
	@SuppressWarnings("unused")	
	private int read(int handle, byte[] buf, long offset) throws NativeError
	{
		RandomAccessIO s;
		synchronized (_openFiles)
		{
			s = _openFiles.get(handle);
		}
		if(s == null)
			throw new NativeError(NativeError.EBADF);
		try
		{
			return pread(s, buf, offset);
		}
		catch (Throwable e)
		{
            Logger.log(e);
			throw new NativeError(NativeError.EIO);
		}
	}

	/**
	 * Same as read, except the offset arrives as bytes and is turned into a long by
	 * Util.bytesToLong.
	 */
	@SuppressWarnings("unused")
	private int readWA(int handle, byte[] buf, byte[] offset) throws NativeError
    {
        return read(handle, buf, Util.bytesToLong(offset));
    }
		
	/**
	 * Like pread, the seek and write share one lock; all of buf is written or an exception is
	 * thrown.
	 */
	private void pwrite(RandomAccessIO s, byte[] buf, long offset) throws IOException
	{
		synchronized (s)
		{
			s.seek(offset);
			s.write(buf, 0, buf.length);
		}
	}
	
	@SuppressWarnings("unused")
	private void write(int handle, byte[] buf, long offset) throws NativeError
	{
		RandomAccessIO s;
		synchronized (_openFiles)
		{
			s = _openFiles.get(handle);
		}
		if(s == null)
			throw new NativeError(NativeError.EBADF);
		try
		{
			pwrite(s, buf, offset);
		}
		catch (Throwable e)
		{
            Logger.log(e);
			throw new NativeError(NativeError.EIO);
		}
	}

	/**
	 * An unknown handle is ignored here, while read, write and ftruncate give EBADF.
	 */
	@SuppressWarnings("unused")
	private void flush(int handle) throws NativeError
	{
		RandomAccessIO s;
		synchronized (_openFiles)
		{
			s = _openFiles.get(handle);
		}
		if(s != null)
		{
			try
			{
				s.flush();			
			}
			catch (Throwable e)
			{
                Logger.log(e);
				throw new NativeError(NativeError.EIO);
			}
		}
	}

	/**
	 * Close and remove happen under the _openFiles lock, so no new lookup gets the stream while it
	 * closes. If close throws, the entry stays registered and EIO is returned.
	 */
	@SuppressWarnings("unused")
	private void release(int handle) throws NativeError
	{
		RandomAccessIO s;
		synchronized (_openFiles)
		{
			s = _openFiles.get(handle);
			if(s != null)
			{
				try
				{
					s.close();
					_openFiles.remove(handle);
				}
				catch (Throwable e)
				{
                    Logger.log(e);
					throw new NativeError(NativeError.EIO);
				}
			}
		}
	}
	
	/**
	 * The path is resolved as a directory; any failure becomes EIO, as in getTotalSpace.
	 */
	@SuppressWarnings("unused")	
	private long getFreeSpace(String path) throws NativeError
	{
		try
		{
			return _fs.getPath(path).getDirectory().getFreeSpace();
		}
		catch (Throwable e)
		{
            Logger.log(e);
			throw new NativeError(NativeError.EIO);
		}
	}

	@SuppressWarnings("unused")
	private long getTotalSpace(String path) throws NativeError
	{
		try
		{
			return _fs.getPath(path).getDirectory().getTotalSpace();
		}
		catch (Throwable e)
		{
            Logger.log(e);
			throw new NativeError(NativeError.EIO);
		}
	}


	private FuseThread _fuseThread;
	private final Settings _settings;
	private final int _fileSystemId;
	private final Context _context;
	private final FileSystem _fs;
	private final Path _mountPoint;
	/**
	 * Open streams by handle; every access locks this map.
	 */
	private final SparseArray<RandomAccessIO> _openFiles = new SparseArray<>();
	/**
	 * Next handle to give out; read and incremented only inside the _openFiles lock.
	 */
	private int _filesCounter;
	private long _fusePtr;
	/**
	 * Both libraries load when the class initializes, before any native method here can run.
	 */
	static
	{
		System.loadLibrary("fuse");
		System.loadLibrary("fuseeds");		
	}


	/**
	 * Read once in the constructor, so mount and unmount use the same helper even if settings
	 * change later.
	 */
	private int _waMethod;
}
