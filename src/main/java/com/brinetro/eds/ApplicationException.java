package com.brinetro.eds;

/**
 * Base of the app's checked errors, such as ExternalProgramFailedException and
 * UnmountFailedException.
 */
public class ApplicationException extends Exception
{
	public ApplicationException(String message)
	{
		super(message);
	}

	public ApplicationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
