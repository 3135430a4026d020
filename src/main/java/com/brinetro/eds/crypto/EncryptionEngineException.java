package com.brinetro.eds.crypto;

/**
 * Checked cipher or key-derivation failure; the container code wraps it in IOException.
 */
public class EncryptionEngineException extends Exception
{
	public EncryptionEngineException(String msg)
	{
		super(msg);
	}

	public EncryptionEngineException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
