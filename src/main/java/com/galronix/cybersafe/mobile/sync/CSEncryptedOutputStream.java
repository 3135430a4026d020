/*
 * Writes a CSHeader built from the conf's key id as the first 4096 bytes of the base stream, then
 * encrypts everything written after it. Bytes collect in _buffer. A full buffer, flush or close
 * encrypts the pending bytes in place, with the IV set from their plaintext start offset, and
 * writes them to the base. close also wipes the buffer, closes the cipher and, by default, closes
 * the base stream.
 */
package com.galronix.cybersafe.mobile.sync;

import android.support.annotation.NonNull;

import com.brinetro.eds.crypto.EncryptionEngineException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class CSEncryptedOutputStream extends OutputStream {
    private final OutputStream _base;
    private final byte[] _oneByteBuffer = new byte[1];
    private final byte[] _buffer;
    private final CSCipher _cipher;

    /**
     * Pending plaintext bytes; always from 0 to 4096.
     */
    private int _bytesInBuffer;
    /**
     * Total plaintext bytes accepted so far, including pending ones.
     */
    private long _currentPos;

    private static final int BUFFER_SIZE = 4096;

    public CSEncryptedOutputStream(OutputStream base, CSCloudConf conf) throws IOException {
        _base = base;
        _buffer = new byte[BUFFER_SIZE];
        // Uses _buffer as scratch space before any data exists. _bytesInBuffer is still 0, so the
        // header bytes are never counted as data.
        writeHeader(conf);
        try {
            _cipher = initCipher(conf);
        } catch (Exception ex) {
            throw new RuntimeException("Failed to get cipher", ex);
        }
    }

    @Override
    public void close() throws IOException {
        close(true);
    }

    public synchronized void close(boolean closeBase) throws IOException {
        try {
            // Pending bytes are written first. The finally block still wipes and closes if that
            // write fails.
            if (_bytesInBuffer > 0)
                writeBuffer();
        } finally {
            Arrays.fill(_buffer, (byte) 0);
            _cipher.close();
            if (closeBase)
                _base.close();
        }
    }

    @Override
    public synchronized void write(int b) throws IOException {
        _oneByteBuffer[0] = (byte)(b & 0xFF);
        write(_oneByteBuffer, 0, 1);
    }

    @Override
    public synchronized void write(@NonNull byte[] b, int off, int len) throws IOException {
        if (len <= 0)
            return;
        while (len > 0) {
            // For example, with 1000 bytes pending a 5000-byte write copies 3096 bytes, writes out
            // the full block, then buffers the other 1904.
            int avail = _buffer.length - _bytesInBuffer;
            int i = Math.min(avail, len);
            System.arraycopy(b, off, _buffer, _bytesInBuffer, i);
            _bytesInBuffer += i;
            // _currentPos advances before writeBuffer, which takes the IV of the buffered bytes'
            // start from it.
            _currentPos += i;
            if (avail == i)
                writeBuffer();
            off += i;
            len -= i;
        }
    }

    @Override
    public synchronized void flush() throws IOException {
        // A flush in mid-block encrypts a partial block. Later writes start a new block at an
        // offset that is not block-aligned; each byte is still encrypted at its own position.
        if (_bytesInBuffer > 0)
            writeBuffer();
        _base.flush();
    }

    private void writeHeader(CSCloudConf conf) throws IOException {
        CSEncryptedFileInfo.CSHeader header = new CSEncryptedFileInfo.CSHeader(conf.getKeyId());
        header.saveToBuffer(_buffer);
        _base.write(_buffer, 0, BUFFER_SIZE);
    }

    private CSCipher initCipher(CSCloudConf conf) throws EncryptionEngineException {
        CSCipher cip = new CSCipher();
        cip.setKey(conf.getPassword().getBytes());
        cip.init();
        return cip;
    }

    private void writeBuffer() throws IOException {
        try {
            encryptBuffer(_bytesInBuffer);
        } catch (EncryptionEngineException error) {
            throw new IOException("Failed encrypting block", error);
        }
        _base.write(_buffer, 0, _bytesInBuffer);
        // Reset only after the base write succeeds.
        _bytesInBuffer = 0;
    }

    private void encryptBuffer(int len) throws EncryptionEngineException {
        // Offset of the first pending byte. With 1904 pending at _currentPos 6000, the IV is 4096.
        _cipher.setCurrentIV(_currentPos - len);
        _cipher.encrypt(_buffer, 0, len);
    }
}
