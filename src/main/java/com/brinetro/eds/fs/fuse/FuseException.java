/*
 * Checked exception for failed FUSE mount, unmount or file operations, built with no detail, with
 * a message, or wrapping a cause.
 */
package com.brinetro.eds.fs.fuse;

@SuppressWarnings("WeakerAccess")
public class FuseException extends Exception
{
    public FuseException()
    {
        super();
    }

    public FuseException(String detailMessage)
    {
        super(detailMessage);
    }

    public FuseException(Throwable throwable)
    {
        super(throwable);
    }

    private static final long serialVersionUID = 1L;

}
