package com.brinetro.eds;

/**
 * A mounted location could not be unmounted; the cause tells why.
 */
public class UnmountFailedException extends ApplicationException
{
	public UnmountFailedException(Throwable cause)
	{
		// cause must not be null. Its message, which may be null, becomes part of this one.
		super("Failed unmounting: " + cause.getMessage(), cause);
	}
}
