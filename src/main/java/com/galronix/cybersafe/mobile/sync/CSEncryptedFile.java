/*
 * Presents the part of a base random-access file after a fixed header offset as plaintext,
 * decrypting and encrypting it with a CSCipher one 100 KiB block at a time. Reads and writes go
 * through one cached block. fillBuffer loads and decrypts the block that holds the current
 * position, and writeBuffer encrypts it and stores it back. seek, setLength, read, write, flush
 * and close write a changed block out before they leave it. Each block's cipher IV is set from the
 * block's plaintext start offset, so any block can be handled on its own.
 */
package com.galronix.cybersafe.mobile.sync;

import com.brinetro.eds.crypto.EncryptionEngineException;
import com.brinetro.eds.fs.RandomAccessIO;

import java.io.IOException;
import java.util.Arrays;

public class CSEncryptedFile implements RandomAccessIO {
    private final RandomAccessIO _base;
    private final CSCipher _cipher;
    private final byte[] _buffer;
    private final byte[] _oneByteBuffer = new byte[1];
    /**
     * Header length in the base file; plaintext offset 0 maps to this base offset.
     */
    private final long _realDataOffset;

    /**
     * Plaintext position; the loaded block, when there is one, is the block that contains it.
     */
    private long _currentPosition;
    /**
     * Plaintext length. A write raises it as soon as bytes are buffered, before the base file
     * grows.
     */
    private long _length;
    private boolean _isBufferChanged;
    /**
     * True when _buffer holds the decrypted block at getBufferPosition(); _isBufferChanged says it
     * differs from the base.
     */
    private boolean _isBufferLoaded;

    /**
     * Block size, and also the step between IV offsets: 102400 bytes.
     */
    private static final int BUFFER_SIZE = 100 * 1024;

    // Utility functions

    // Widens each byte of the string to two bytes (low byte first, high byte zero)
    public static byte[] getCSStringBytes(String keyId) {
        // Uses the platform default charset, so for ASCII key ids the result matches UTF-16LE; for
        // example "AB" becomes 0x41, 0, 0x42, 0.
        byte[] bytes = keyId.getBytes();
        byte[] temp = new byte[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            temp[i * 2] = bytes[i];
            temp[i * 2 + 1] = 0;
        }
        return temp;
    }

    // Class methods

    public CSEncryptedFile(RandomAccessIO base, CSCloudConf conf, long realDataOffset) throws IOException {
        _base = base;
        _realDataOffset = realDataOffset;
        _buffer = new byte[BUFFER_SIZE];
        try {
            // Cipher setup failures surface as an unchecked RuntimeException, not an IOException.
            _cipher = initCipher(conf);
        } catch (Exception ex) {
            throw new RuntimeException("Failed to get cipher", ex);
        }
        // For example, a base of 4096 + 10 bytes with a 4096-byte header gives a plaintext length
        // of 10.
        _length = base.length() - _realDataOffset;
        // No block is loaded yet, so this only sets the position.
        seek(0);
    }

    @Override
    public synchronized void seek(long newPos) throws IOException {
        if (newPos < 0)
            throw new IllegalArgumentException();
        if (_isBufferLoaded) {
            // The loaded block is kept only when the new position stays inside it. With the block
            // at 0, seeking to 102399 keeps it; seeking to 102400 gives dif == 102400 and drops
            // it.
            long dif = newPos - getBufferPosition();
            if (dif < 0 || dif >= _buffer.length) {
                if (_isBufferChanged)
                    writeBuffer();
                _isBufferLoaded = false;
            }
        }
        // Updated only after writeBuffer, which finds the block from the old position.
        _currentPosition = newPos;
    }

    @Override
    public long getFilePointer() throws IOException {
        return _currentPosition;
    }

    @Override
    public synchronized void setLength(long newLength) throws IOException {
        // The header region before _realDataOffset is kept, so only the ciphertext part changes
        // size. The loaded block is written out and dropped first, so none of its bytes past the
        // new length come back.
        if (_isBufferChanged)
            writeBuffer();
        _isBufferLoaded = false;
        _base.setLength(_realDataOffset + newLength);
        _length = newLength;
    }

    @Override
    public void close() throws IOException {
        close(true);
    }

    public synchronized void close(boolean closeBase) throws IOException {
        try {
            if (_isBufferChanged)
                writeBuffer();
        } finally {
            // Wipes decrypted plaintext from memory before the cipher is released, also when the
            // last write fails.
            Arrays.fill(_buffer, (byte) 0);
            _cipher.close();
            if (closeBase)
                _base.close();
        }
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        if (len <= 0)
            return 0;
        int i = 0;
        // At or past the plaintext end the read reports end of stream.
        if (_currentPosition >= _length)
            return -1;
        if (!_isBufferLoaded)
            fillBuffer();
        int currentPositionInBuffer = getPositionInBuffer();
        // One call never crosses a block end or the file end, so callers that need more bytes must
        // loop.
        int avail = (int) Math.min(_buffer.length - currentPositionInBuffer, _length - _currentPosition);
        i = Math.min(avail, len);
        System.arraycopy(_buffer, currentPositionInBuffer, b, off, i);
        // Once the read reaches the end of the block or file, the block is released while
        // _currentPosition still points into it, so the right block is written and the next read
        // loads the following one.
        if (avail == i) {
            if (_isBufferChanged)
                writeBuffer();
            _isBufferLoaded = false;
        }
        _currentPosition += i;
        return i;
    }

    @Override
    public synchronized int read() throws IOException  {
        return read(_oneByteBuffer, 0, 1) == 1 ? (_oneByteBuffer[0] & 0xff) : -1;
    }

    @Override
    public synchronized void write(int b) throws IOException {
        _oneByteBuffer[0] = (byte)(b & 0xFF);
        write(_oneByteBuffer, 0, 1);
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {
        if (len <= 0)
            return;
        // Unlike read, write loops until it has copied all len bytes, moving across blocks as
        // needed.
        while (len > 0) {
            // A block at or past the plaintext end loads as zeros, so unwritten bytes before the
            // written range hold zero plaintext.
            if (!_isBufferLoaded)
                fillBuffer();
            int currentPositionInBuffer = getPositionInBuffer();
            int avail = _buffer.length - currentPositionInBuffer;
            int i = Math.min(avail, len);
            System.arraycopy(b, off, _buffer, currentPositionInBuffer, i);
            _isBufferChanged = true;
            if (_currentPosition + i > _length)
                _length = _currentPosition + i;
            // A block filled to its end is encrypted and written at once.
            if (avail == i) {
                writeBuffer();
                _isBufferLoaded = false;
            }
            off += i;
            len -= i;
            _currentPosition += i;
        }
    }

    @Override
    public long length() throws IOException {
        return _length;
    }

    @Override
    public synchronized void flush() throws IOException {
        if (_isBufferChanged)
            writeBuffer();
        _base.flush();
    }

    // Private methods

    private int getPositionInBuffer() {
        // For example, position 250000 gives 250000 % 102400 = 45200.
        return (int)(_currentPosition % _buffer.length);
    }

    private long getBufferPosition() {
        // Start of the block that contains the position; for 250000 that is 204800.
        return _currentPosition - (_currentPosition % _buffer.length);
    }

    private CSCipher initCipher(CSCloudConf conf) throws EncryptionEngineException {
        CSCipher cip = new CSCipher();
        // The key is the conf password in the platform default charset. init runs after setKey.
        cip.setKey(conf.getPassword().getBytes());
        cip.init();
        return cip;
    }

    private void fillBuffer() throws IOException {
        // Cleared first, since freshly loaded data matches the base.
        _isBufferChanged = false;
        long bufferPos = getBufferPosition();
        // Nothing is stored there yet, so no base read is done and no decryption is needed.
        if (bufferPos >= length()) {
            Arrays.fill(_buffer, (byte) 0);
        } else {
            _base.seek(_realDataOffset + bufferPos);
            // Near the end of the file this reads fewer bytes than a full block.
            int bytesRead = readFullyEncrypted(_buffer, 0, _buffer.length);
            // Zeroes the tail so bytes from a previously loaded block cannot show up past the data
            // just read.
            Arrays.fill(_buffer, bytesRead, _buffer.length, (byte) 0);
            try {
                decryptBuffer(bytesRead);
            } catch (EncryptionEngineException error) {
                // The message reports the current position, not the start of the block.
                throw new IOException(String.format("Failed decrypting block at %d", _currentPosition), error);
            }
        }
        _isBufferLoaded = true;
    }

    private void decryptBuffer(int len) throws EncryptionEngineException {
        _cipher.setCurrentIV(getBufferPosition());
        _cipher.decrypt(_buffer, 0, len);
    }

    private void writeBuffer() throws IOException {
        // Both flags are cleared before encryption, because it works in place and the buffer no
        // longer holds plaintext afterwards.
        _isBufferLoaded = false;
        _isBufferChanged = false;
        long bufferPos = getBufferPosition();
        // Only bytes up to the plaintext length are stored. With length 150000 and the block at
        // 102400, that is 47600 bytes.
        int nb = (int) Math.min(_length - bufferPos, _buffer.length);
        try {
            encryptBuffer(nb);
        } catch (EncryptionEngineException error) {
            throw new IOException(String.format("Failed encrypting block at %d", _currentPosition), error);
        }
        _base.seek(_realDataOffset + bufferPos);
        _base.write(_buffer, 0, nb);
    }

    private void encryptBuffer(int len) throws EncryptionEngineException {
        // Uses the same block-start IV as decryptBuffer, so the data round-trips.
        _cipher.setCurrentIV(getBufferPosition());
        _cipher.encrypt(_buffer, 0, len);
    }

    private int readFullyEncrypted(byte[] buf, int off, int len) throws IOException {
        int total = 0;
        while (total < len) {
            // Loops because a base read may return fewer bytes than requested; it stops at end of
            // stream.
            int count = _base.read(buf, off + total, len - total);
            if (count < 0)
                break;
            total += count;
        }
        return total;
    }
}
