/*
 * A file-manager record for cloud storage files that shows a lock mini icon for files whose raw
 * content starts with an encrypted CSHeader. Extended info is loaded lazily. The constructor sets
 * _needLoadExtInfo, loadExtendedInfo builds a CSExtFileInfo, and its attach copies the icon onto
 * the record.
 */
package com.galronix.cybersafe.mobile.sync;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.galronix.cybersafe.mobile.R;
import com.brinetro.eds.android.activities.filemanager.ExecutableFileRecord;
import com.brinetro.eds.android.activities.filemanager.IFSBrowserRecord;
import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.RandomAccessIO;
import com.brinetro.eds.locations.Location;

import java.io.IOException;

public class CloudStorageFileRecord extends ExecutableFileRecord {
    private CloudStorageLocationBase _cloudStorage;

    private static Drawable _lockIcon;

    public CloudStorageFileRecord(Location loc, Path path, Context context) throws IOException {
        super(loc, path, context);
        // The cast requires that the location is a CloudStorageLocationBase.
        _cloudStorage = (CloudStorageLocationBase)loc;
        _needLoadExtInfo=true;
    }

    @Override
    public CSExtFileInfo loadExtendedInfo() {
        CSExtFileInfo res=new CSExtFileInfo();
        initExtFileInfo(res);
        return res;
    }

    @Override
    protected void initExtFileInfo(ExtFileInfo info) {
        super.initExtFileInfo(info);
        // Paths that sync ignores are never opened.
        if (!SyncState.isIgnoredPath(_path)) {
            try {
                // The raw file system skips decryption, so the header bytes can be read as they
                // are.
                RandomAccessIO io = _cloudStorage.getRawFS().getFile(_path).getRandomAccessIO(File.AccessMode.Read);
                try {
                    if (CSEncryptedFileInfo.CSHeader.isEncrypted(io)) {
                        ((CSExtFileInfo) info).miniIcon = getLockIcon(_context);
                    }
                } finally {
                    io.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Loaded once from the first caller's context and shared by all records.
     */
    private static synchronized Drawable getLockIcon(Context context) {
        if (_lockIcon == null)
            _lockIcon = context.getResources().getDrawable(R.drawable.lock);
        return _lockIcon;
    }

    public static class CSExtFileInfo extends ExtFileInfo {
        public Drawable miniIcon;

        @Override
        public void attach(IFSBrowserRecord record) {
            CloudStorageFileRecord fr=(CloudStorageFileRecord)record;
            // Set before super.attach so the icon is in place when the base class attaches.
            fr._miniIcon = miniIcon;
            super.attach(record);
        }
    }

}
