/*
 * Stand-in for ftp4j's it.sauronsoftware.ftp4j.FTPException (ftp4j is not served): the server
 * answered with an error reply.
 */
package it.sauronsoftware.ftp4j;

public class FTPException extends Exception
{
	public FTPException(int code, String message)
	{
		super(message);
		_code = code;
	}

	public int getCode()
	{
		return _code;
	}

	private final int _code;
}
