/*
 * FuseException that carries an errno value for a failed file operation, kept as a negative
 * number.
 */
package com.brinetro.eds.fs.fuse;

public class NativeError extends FuseException
{
    public NativeError(int errn)
    {
        errno = errn;
    }

    private static final long serialVersionUID = 1L;

    public int errno;

    public static final int ENOENT = -2;
    public static final int EBADF = -9;
    public static final int EIO = -5;
}
