/*
 * Reads a stream that may begin with a CSHeader and returns its decrypted content in 4096-byte
 * blocks. The constructor reads the first block at once. If that block is a full header that marks
 * encryption, it is dropped and a cipher is created. Otherwise its bytes are kept and served as
 * plain data with no cipher. Each later refill decrypts the next block, with the IV set from the
 * block's plaintext offset.
 */
package com.galronix.cybersafe.mobile.sync;

import android.support.annotation.NonNull;

import com.brinetro.eds.crypto.EncryptionEngineException;
import com.brinetro.eds.fs.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class CSEncryptedInputStream extends InputStream {
    private final InputStream _base;
    private final byte[] _buffer;
    private final byte[] _oneByteBuffer = new byte[1];
    private final CSCipher _cipher;

    /**
     * Next unread index in _buffer; reading stops at _bytesInBuffer.
     */
    private int _posInBuffer;
    private int _bytesInBuffer;
    /**
     * Count of plaintext bytes returned so far. A refill uses it as the block's start offset,
     * which holds while each earlier block was full.
     */
    private long _currentPos;

    private static final int BUFFER_SIZE = 4096;

    public CSEncryptedInputStream(InputStream base, CSCloudConf conf) throws IOException {
        _base = base;
        _buffer = new byte[BUFFER_SIZE];
        try {
            // isEncrypted also preloads the first block into _buffer.
            _cipher = isEncrypted() ? initCipher(conf) : null;
        } catch (Exception ex) {
            throw new RuntimeException("Failed to get cipher", ex);
        }
    }

    @Override
    public void close() throws IOException {
        close(true);
    }

    public synchronized void close(boolean closeBase) throws IOException {
        Arrays.fill(_buffer, (byte) 0);
        if (_cipher!=null)
            _cipher.close();
        if (closeBase)
            _base.close();
    }

    @Override
    public synchronized int read(@NonNull byte[] b, int off, int len) throws IOException {
        if (len <= 0)
            return 0;
        int i = 0;
        if (_posInBuffer >= _bytesInBuffer)
            fillBuffer();
        // A refill that got no bytes signals end of stream with -1.
        if (_posInBuffer < _bytesInBuffer) {
            // Returns no more than what is left in the buffer, so reads can be short.
            i = Math.min(len, _bytesInBuffer - _posInBuffer);
            System.arraycopy(_buffer, _posInBuffer, b, off, i);
            _posInBuffer += i;
            _currentPos += i;
        }
        else
            i = -1;
        return i;
    }

    @Override
    public synchronized int read() throws IOException {
        return read(_oneByteBuffer, 0, 1) == 1 ? (_oneByteBuffer[0] & 0xff) : -1;
    }

    private boolean isEncrypted() throws IOException {
        boolean result = false;
        _bytesInBuffer = Util.readBytes(_base, _buffer, BUFFER_SIZE);
        // A first block shorter than 4096 bytes cannot hold a header, so it is served as plain
        // data.
        if (_bytesInBuffer >= BUFFER_SIZE) {
            CSEncryptedFileInfo.CSHeader csh = new CSEncryptedFileInfo.CSHeader(_buffer);
            if (csh.isEncrypted()) {
                // Dropping the header bytes makes the next read start on the ciphertext.
                _bytesInBuffer = 0;
                result = true;
            } else {
                _currentPos = _bytesInBuffer;
            }
        }
        return result;
    }

    private CSCipher initCipher(CSCloudConf conf) throws EncryptionEngineException {
        CSCipher cip = new CSCipher();
        cip.setKey(conf.getPassword().getBytes());
        cip.init();
        return cip;
    }

    private void fillBuffer() throws IOException {
        _bytesInBuffer = 0;
        _posInBuffer = 0;
        int bytesRead = readFullyEncrypted(_buffer, 0, _buffer.length);
        // Zeroes the unused tail so old plaintext does not remain after a short final block.
        Arrays.fill(_buffer, bytesRead, _buffer.length, (byte) 0);
        try {
            if (_cipher!=null)
                decryptBuffer(bytesRead);
            // Set only after decryption succeeds, so a failed block is never returned.
            _bytesInBuffer = bytesRead;
        } catch (EncryptionEngineException error) {
            throw new IOException(String.format("Failed decrypting block"), error);
        }
    }

    private void decryptBuffer(int len) throws EncryptionEngineException {
        // For example, _currentPos 8192 gives IV 8192, and 5000 would give 4096.
        _cipher.setCurrentIV(_currentPos - (_currentPos % _buffer.length));
        _cipher.decrypt(_buffer, 0, len);
    }

    private int readFullyEncrypted(byte[] buf, int off, int len) throws IOException {
        int total = 0;
        while (total < len) {
            int count = _base.read(buf, off + total, len - total);
            if (count < 0)
                break;
            total += count;
        }
        return total;
    }
}
