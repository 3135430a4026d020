/*
 * Encrypts files of a cloud storage location in place. The parameter expands each path from the
 * intent into source/destination records that point from the cloud location to a temporary local
 * location, skipping ignored paths and files that already carry an encryption header. Each file is
 * copied to the temporary location and then copied back over its source, so the progress totals
 * are doubled. The cloud configuration is checked before any record is processed, and a
 * notification is shown when the task's result arrives without an error. The _writingBack field,
 * shared by the copy methods, lets a cancelled task still finish writing a file back.
 */
package com.brinetro.eds.android.service;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.galronix.cybersafe.mobile.R;
import com.galronix.cybersafe.mobile.sync.CSEncryptedFileInfo;
import com.galronix.cybersafe.mobile.sync.CloudStorageLocationBase;
import com.galronix.cybersafe.mobile.sync.SyncState;
import com.brinetro.eds.android.helpers.ExtendedFileInfoLoader;
import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.android.helpers.locations.LocationsManagerSpec;
import com.brinetro.eds.android.settings.UserSettings;
import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.RandomAccessIO;
import com.brinetro.eds.fs.errors.NoFreeSpaceLeftException;
import com.brinetro.eds.fs.util.FilesCountAndSize;
import com.brinetro.eds.fs.util.FilesOperationStatus;
import com.brinetro.eds.fs.util.ISrcDstCollection;
import com.brinetro.eds.fs.util.SrcDstGroup;
import com.brinetro.eds.fs.util.SrcDstRec;
import com.brinetro.eds.locations.DeviceBasedLocation;
import com.brinetro.eds.locations.Location;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;

public class EncryptCloudStorageTask extends FileOperationTaskBase
{

    /**
     * Builds a dismissable notification (auto-cancel, not ongoing) with the completion title and
     * posts it under the given id, so a later call with the same id replaces it; API level
     * Lollipop and above gets notification_icon, older levels get the app icon.
     */
    public static void showEncryptionCompletedNotification(Context context, int notificationId)
    {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ? R.drawable.notification_icon : R.drawable.icon)
                        .setOngoing(false)
                        .setAutoCancel(true)
                        .setContentTitle(context.getString(R.string.folder_has_been_encrypted));
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Besides the base intent data, keeps the cloud location extracted while records are loaded;
     * getLocation returns null until loadRecords has assigned it.
     */
    public static class TaskParam extends FileOperationParam
    {
        private CloudStorageLocationBase _location;
        private final Context _context;

        public TaskParam(Intent intent, Context context)
        {
            super(intent);
            _context = context;
        }

        public CloudStorageLocationBase getLocation()
        {
            return _location;
        }

        @Override
        protected ISrcDstCollection loadRecords(Intent intent)
        {
            // On an IOException the error is only logged and null is returned, so no records come
            // back.
            ISrcDstCollection records = null;
            try
            {
                final LocationsManagerSpec lm = LocationsManagerSpec.getLocationsManager();
                final ArrayList<Path> paths = new ArrayList<>();
                // getFromIntent fills paths with the selected paths; the cast requires the intent
                // to carry a cloud storage location.
                final CloudStorageLocationBase loc = (CloudStorageLocationBase) lm.getFromIntent(intent, paths); //Extract location from bundle in intent
                _location = loc;
                // Temporary location: the location mirror, or the cache dir if there is none
                Location tmpLocation = FileOpsService.getLocationMirror(UserSettings.getSettings(_context).getWorkDir(), _context, loc.getId());
                // With no mirror for this location id, the app cache directory serves as the
                // temporary location.
                if (tmpLocation == null) tmpLocation = new DeviceBasedLocation(_context.getCacheDir().getPath());

                final ArrayList<ISrcDstCollection> result = new ArrayList<>();
                for (Path p : paths)
                {
                    // Each path gets its own copy of the location, so setting its current path
                    // leaves the shared loc and the other records unchanged.
                    final Location cloudLoc = loc.copy();
                    cloudLoc.setCurrentPath(p);
                    final SrcDstRec remoteFiles = new SrcDstRec(cloudLoc, tmpLocation)
                    {
                        /*
                            Skips ignored paths and files that are already encrypted.
                         */
                        @Override
                        protected void addNextFile(Path srcPath, Path dstPath) throws IOException
                        {
                            // The ignored-path check comes first, so no encryption header is read
                            // for ignored paths.
                            if (!SyncState.isIgnoredPath(srcPath) && !isEncryptedFile(loc, srcPath))
                                super.addNextFile(srcPath, dstPath);
                        }

                        // Checks whether the path is a file that already has an encryption header
                        private boolean isEncryptedFile(CloudStorageLocationBase loc, Path path) throws IOException
                        {
                            if (path.isFile())
                            {
                                final File file = loc.getRawFS().getFile(path);
                                // The stream is closed in the finally block even when the header
                                // check throws.
                                final RandomAccessIO io = file.getRandomAccessIO(File.AccessMode.Read);
                                try
                                {
                                    return CSEncryptedFileInfo.CSHeader.isEncrypted(io);
                                }
                                finally
                                {
                                    io.close();
                                }
                            }
                            else
                                return false;
                        }
                    };
                    // The list is built here, while the parameter is being loaded, so the
                    // filtering in addNextFile runs before the task processes anything.
                    remoteFiles.buildList();
                    result.add(remoteFiles);
                }

                // All per-path records are merged into one group for processing.
                records = new SrcDstGroup(result);
            }
            catch (IOException e)
            {
                Logger.log(e);
            }
            return records;
        }
    }

    @Override
    protected void processSrcDstCollection(ISrcDstCollection collection) throws Exception
    {
        final CloudStorageLocationBase loc = getParam().getLocation();
        // Runs before any record is handled, so a configuration failure throws before any file is
        // touched.
        loc.checkCloudConf();
        super.processSrcDstCollection(collection);
    }

    @Override
    protected TaskParam getParam()
    {
        return (TaskParam) super.getParam();
    }

    @Override
    protected FilesOperationStatus initStatus(ISrcDstCollection records)
    {
        FilesOperationStatus status = new FilesOperationStatus();
        status.total = FilesCountAndSize.getFilesCountAndSize(false, records);
        // Example: files totalling 10 MB give a totalSize of 20 MB, because incProcessedSize
        // counts both the copy out and the write back.
        status.total.totalSize*=2; //each file is copied twice
        return status;
    }

    @Override
    protected TaskParam initParam(Intent intent)
    {
        return new TaskParam(intent, _context);
    }

    @Override
    protected int getNotificationMainTextId()
    {
        return R.string.encrypting_files;
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
    public void onCompleted(Result result)
    {
        try
        {
            // getResult rethrows the task's failure; cancellation is silent, other errors are
            // reported, and the base handler always runs.
            result.getResult();
            showEncryptionCompletedNotification(_context, 1000);
        }
        catch (CancellationException ignored)
        {

        }
        catch (Throwable e)
        {
            reportError(e);
        }
        finally
        {
            super.onCompleted(result);
        }
    }

    // Copies the file contents, updating the processed size
    protected void copyFile(Path srcPath, Path dstPath) throws IOException
    {
        InputStream fin = null;
        OutputStream fout = null;
        int read;
        byte[] buf = new byte[20*1024];
        try
        {
            fin = srcPath.getFile().getInputStream();
            fout = dstPath.getFile().getOutputStream();
            // A negative read marks the end of the stream; each chunk written is added to the
            // processed size.
            while ((read = fin.read(buf)) >= 0)
            {
                // The write back over the source is not cut short: the source is truncated already
                if (isCancelled() && !_writingBack)
                    break;
                fout.write(buf, 0, read);
                incProcessedSize(read);
            }
        }
        catch (NoFreeSpaceLeftException e)
        {
            // Rethrown unchanged so processRecord can convert it; any other IOException is wrapped
            // with both paths in its message.
            throw e;
        }
        catch (IOException e)
        {
            IOException err = new IOException(String.format("Unable to copy file: %s to %s", srcPath.getPathString(), dstPath.getPathString()));
            err.initCause(e);
            throw err;
        }
        finally
        {
            if (fin != null)
                fin.close();
            if (fout != null)
                fout.close();
        }
    }

    protected boolean copyFile(ISrcDstCollection.ISrcDst record) throws IOException
    {
        // Copy to the temporary location, then write it back over the source
        final Path source = record.getSrcLocation().getCurrentPath();
        final Path encryptedTarget = record.getDstLocation().getCurrentPath();
        copyFile(source, encryptedTarget);
        // Cancelling after the first copy skips the write back, leaving the source untouched.
        if (isCancelled())
            return false;
        // While set, the copy loop ignores cancellation so the source is written back in full.
        _writingBack = true;
        copyFile(encryptedTarget, source);
        _writingBack = false;
        // Discards the cached extended info for the source after it has been rewritten.
        ExtendedFileInfoLoader.getInstance().discardCache(getParam().getLocation(), source);
        // Returns false if the task was cancelled during the write back, even though the file was
        // written in full.
        return  !isCancelled();
    }

    private boolean _writingBack;

    protected boolean copyDir(ISrcDstCollection.ISrcDst record) throws IOException
    {
        // For a directory only the destination path in the temporary location is created; nothing
        // is written to the cloud.
        Path dstPath = record.getDstLocation().getCurrentPath();
        dstPath.makeFullPath();
        return true;
    }

    protected boolean copyFiles(ISrcDstCollection.ISrcDst record) throws IOException
    {
        boolean res = true;
        Path srcPath = record.getSrcLocation().getCurrentPath();
        // The file name is set before copying so the UI shows the file in progress.
        _currentStatus.fileName = srcPath.getFileName();
        updateUIOnTime();
        if (srcPath.isFile())
        {
            if (!copyFile(record))
                res = false;
            // Stops at one below the total: with a total of 5 files, processed never exceeds 4
            // here.
            if (_currentStatus.processed.filesCount < _currentStatus.total.filesCount - 1)
                _currentStatus.processed.filesCount++;
        }
        else
        {
            if (!copyDir(record))
                res = false;
        }

        updateUIOnTime();
        return res;
    }

    @Override
    protected void processRecord(ISrcDstCollection.ISrcDst record) throws Exception
    {
        try
        {
            // The boolean result is ignored; only a thrown exception ends processing.
            copyFiles(record);
        } catch (NoFreeSpaceLeftException e)
        {
            // The file-system exception is replaced by the Android error type, which is built with
            // the context.
            throw new com.brinetro.eds.android.errors.NoFreeSpaceLeftException(_context);
        }
    }
}
