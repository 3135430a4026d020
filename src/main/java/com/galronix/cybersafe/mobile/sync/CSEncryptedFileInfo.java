/*
 * Wraps a file of an underlying file system so that its streams and random-access IO encrypt and
 * decrypt content whenever the owning CSEncryptedFSWrapper supplies a CSCloudConf for the file's
 * base path. An encrypted file starts with a 4096-byte CSHeader, stored little-endian, followed by
 * ciphertext. CSHeader builds that header from a key id, parses it from bytes or input, and
 * detects it. Each of the three open methods wraps the base in the matching CSEncrypted class when
 * a conf exists; random access also needs an encrypted header. Each closes the base if wrapping
 * fails. A file named cybersafe.cloud.conf is never encrypted, and deleting it clears the
 * wrapper's conf cache for its directory.
 */
package com.galronix.cybersafe.mobile.sync;

import com.brinetro.eds.fs.DataInput;
import com.brinetro.eds.fs.DataOutput;
import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.RandomAccessIO;
import com.brinetro.eds.fs.util.FileWrapper;
import com.brinetro.eds.fs.util.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class CSEncryptedFileInfo extends FileWrapper {
    /**
     * Layout: keyIdLength, keyXOR and 62 data ints fill bytes 0 to 255. The same three fields
     * repeat at 256 to 511, flags sits at 512 and flags2 at 516, and filler runs from 520 up to
     * 4096.
     */
    public static class CSHeader {
        private static final int DWORD_SIZE = 4;
        public static final int HEADER_SIZE = 4096;
        /**
         * Byte offset of keyIdLength2, after two ints and 62 data ints (66 ints × 4 = 264 is not
         * it; 64 ints × 4 = 256 is).
         */
        private static final int KEY_ID2_OFFSET = 256;
        private static final int DEFAULT_FLAGS = 0x000441C6;
        /**
         * keyIdLength value that marks a file as encrypted; it equals the data area size in bytes,
         * 62 × 4.
         */
        public static final int ATE_KEY_ID_SIZE = 248;

        public int keyIdLength; // Set to key length if key is present
        /**
         * XOR of the four data ints that hold the key id.
         */
        public int keyXOR;
        public int[] data = new int[62];
        public int keyIdLength2;
        public int keyXOR2;
        public int[] data2 = new int[62];
        public int flags;
        public int flags2;

        /**
         * Either copy of the key-id block is enough to mark the file as encrypted.
         */
        public boolean isEncrypted() {
            return keyIdLength == ATE_KEY_ID_SIZE || keyIdLength2 == ATE_KEY_ID_SIZE;
        }

        public CSHeader(String encodedKeyId) {
            // The widened key id is cut to 16 bytes. copyOfRange pads with zeros, so a key id
            // under 8 bytes ends in zero padding.
            byte[] keyId = Arrays.copyOfRange(CSEncryptedFile.getCSStringBytes(encodedKeyId), 0, 16);
            keyIdLength = keyIdLength2 = ATE_KEY_ID_SIZE;
            ByteBuffer bb = ByteBuffer.wrap(keyId);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            int n = 0;
            // Only data[0..3] receive key bytes; the other 58 ints in each copy stay zero.
            for (int i = 0; i < 4; i++) {
                int x = bb.getInt();
                data[i] = data2[i] = x;
                n ^= x;
            }
            keyXOR = keyXOR2 = n;
            flags = flags2 = DEFAULT_FLAGS;
        }

        public CSHeader(byte[] headerData) throws IOException {
            if (headerData.length < HEADER_SIZE)
                throw new IOException("Invalid header");
            loadFromBuffer(headerData);
        }

        public CSHeader(DataInput inp) throws IOException {
            byte[] headerData = new byte[HEADER_SIZE];
            // Consumes a whole header from the input, leaving the input just past it.
            int n = Util.readBytes(inp, headerData, HEADER_SIZE);
            if (n < HEADER_SIZE)
                throw new IOException("Invalid header");
            loadFromBuffer(headerData);
        }

        /**
         * Writes 520 bytes of fields, then fills the rest of the header.
         */
        public void saveToBuffer(byte[] buf) {
            if (buf.length < HEADER_SIZE)
                throw new IllegalArgumentException("Buffer is too small");
            ByteBuffer bb = ByteBuffer.wrap(buf);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.putInt(keyIdLength);
            bb.putInt(keyXOR);
            for (int i = 0; i < 62; i++)
                bb.putInt(data[i]);
            bb.putInt(keyIdLength2);
            bb.putInt(keyXOR2);
            for (int i = 0; i < 62; i++)
                bb.putInt(data2[i]);
            bb.putInt(flags);
            bb.putInt(flags2);

            // The filler counts up and wraps when cast to byte: offset 520 holds 0, 775 holds 255,
            // and 776 holds 0 again.
            for (int i = 0; bb.position() < HEADER_SIZE; i++) {
                bb.put((byte)i);
            }
        }

        public byte[] saveToBuffer() {
            byte[] res = new byte[HEADER_SIZE];
            saveToBuffer(res);
            return res;
        }

        public void writeHeader(DataOutput out) throws IOException {
            byte[] data = saveToBuffer();
            out.write(data, 0, data.length);
        }

        /**
         * Reads 260 bytes from the current position, so inp must be at the file start. The
         * position is not restored afterwards.
         */
        public static boolean isEncrypted(RandomAccessIO inp) throws IOException {
            boolean result = false;
            // Files shorter than a whole header are never treated as encrypted.
            if (inp.length() >= HEADER_SIZE) {
                byte[] buf = new byte[KEY_ID2_OFFSET + DWORD_SIZE];
                int n = Util.readBytes(inp, buf, buf.length);
                if (n < buf.length)
                    return false;
                ByteBuffer bb = ByteBuffer.wrap(buf);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                int firstLen = bb.getInt();
                ((Buffer) bb).position(KEY_ID2_OFFSET);
                int secondLen = bb.getInt();
                if (firstLen == ATE_KEY_ID_SIZE || secondLen == ATE_KEY_ID_SIZE) {
                    // The file is not empty and uses CyberSafe encryption format
                    result = true;
                }
            }
            return result;
        }

        /**
         * Reads only the 520 field bytes; the filler is ignored.
         */
        private void loadFromBuffer(byte[] headerData) {
            ByteBuffer bb = ByteBuffer.wrap(headerData);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            keyIdLength = bb.getInt();
            keyXOR = bb.getInt();
            for (int i = 0; i < 62; i++)
                data[i] = bb.getInt();
            keyIdLength2 = bb.getInt();
            keyXOR2 = bb.getInt();
            for (int i = 0; i < 62; i++)
                data2[i] = bb.getInt();
            flags = bb.getInt();
            flags2 = bb.getInt();
        }
    }

    /**
     * Supplies the conf for each base path and keeps the conf cache.
     */
    private final CSEncryptedFSWrapper _fs;

    public CSEncryptedFileInfo(CSEncryptedFSWrapper csEncryptedFSWrapper, Path path, File base) {
        super(path, base);
        _fs = csEncryptedFSWrapper;
    }

    @Override
    public void delete() throws IOException {
        super.delete();
        // Runs after the delete, so a failed delete leaves the cache untouched.
        clearConfCacheIfNeeded();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        if(!getPath().isFile())
            throw new FileNotFoundException();
        CSCloudConf conf = getConf();
        InputStream base = super.getInputStream();
        // Without a conf the plain stream is returned. CSEncryptedInputStream also falls back to
        // plain data when no encrypted header is found.
        if (conf != null) {
            try {
                base = new CSEncryptedInputStream(base, conf);
            } catch (Throwable error) {
                base.close();
                throw new IOException(error);
            }
        }
        return base;
    }


    @Override
    public OutputStream getOutputStream() throws IOException {
        if(getPath().isFile())
            delete();
        CSCloudConf conf = getConf();
        OutputStream base = super.getOutputStream();
        if (conf != null) {
            try {
                // The new stream writes a header straight away, so every file written with a conf
                // is encrypted.
                base = new CSEncryptedOutputStream(base, conf);
            } catch (Throwable error) {
                base.close();
                throw new IOException(error);
            }
        }
        return base;
    }

    @Override
    public RandomAccessIO getRandomAccessIO(AccessMode mode) throws IOException {
        CSCloudConf conf = getConf();
        final Path p = getPath();
        // The base IO is opened with the same access mode the caller asked for.
        RandomAccessIO baseIO = super.getRandomAccessIO(mode);
        if (conf != null) {
            try {
                CSHeader header = null;
                // For an existing file holding at least a header, the header is read, which leaves
                // baseIO positioned just after it. New or empty files get a new header only when
                // opened for writing; other shorter files stay plain.
                if (p.exists() && this.getSize() >= CSHeader.HEADER_SIZE) {
                    try {
                        header = new CSHeader(baseIO);
                    }
                    catch (IOException ignored) {
                        // Fallback to non-encrypted file if there is issue reading header
                    }
                }
                else {
                    if (mode != AccessMode.Read && baseIO.length() == 0) {
                        // Built from conf.getKeyId(), the same way CSEncryptedOutputStream builds
                        // its header.
                        header = new CSHeader(conf.getKeyId());
                        header.writeHeader(baseIO);
                    }
                }
                // Without a valid encrypted header the raw, unencrypted IO is returned from its
                // start even though a conf exists.
                if (header!=null && header.isEncrypted()) {
                    baseIO = new CSEncryptedFile(baseIO, conf, CSHeader.HEADER_SIZE);
                }
                else
                    baseIO.seek(0);
            } catch (Throwable error) {
                // Closes the base on any failure, including failures in the encrypted wrapper's
                // constructor, then rethrows the error unchanged.
                baseIO.close();
                throw error;
            }
        }
        return baseIO;
    }

    private void clearConfCacheIfNeeded() throws IOException {
        if ("cybersafe.cloud.conf".equalsIgnoreCase(getPath().getFileName())) {
            // Clears the cache for the directory of the conf file's base path.
            _fs.clearConfCache(getPath().getBasePath().getDirectory());
        }
    }

    private CSCloudConf getConf() throws IOException {
        Path p = getPath();
        // The conf file itself is always read and written as plain data.
        return "cybersafe.cloud.conf".equalsIgnoreCase(p.getFileName()) ? null : _fs.getCloudConf(p.getBasePath());
    }
}
