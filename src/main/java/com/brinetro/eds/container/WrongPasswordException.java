package com.brinetro.eds.container;

import com.brinetro.eds.ApplicationException;

/**
 * No known volume format opens the container with the password and keyfiles given.
 */
public class WrongPasswordException extends ApplicationException
{
	public WrongPasswordException()
	{
		// A wrong password and a foreign file fail the same header checks.
		super("Wrong password or keyfiles, or the file is not a supported container");
	}
}
