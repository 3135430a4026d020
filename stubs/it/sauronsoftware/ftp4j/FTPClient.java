/*
 * Stand-in for ftp4j's it.sauronsoftware.ftp4j.FTPClient (ftp4j is not served): the members the
 * certificate code calls, handing on to commons-net's FTPClient. Like ftp4j's default it uses passive
 * mode; transfers are binary.
 */
package it.sauronsoftware.ftp4j;

import org.apache.commons.net.MalformedServerReplyException;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FTPClient
{
	public String[] connect(String host, int port) throws IOException, FTPIllegalReplyException, FTPException
	{
		try
		{
			_ftp.connect(host, port);
		}
		catch(MalformedServerReplyException e)
		{
			throw new FTPIllegalReplyException();
		}
		if(!FTPReply.isPositiveCompletion(_ftp.getReplyCode()))
		{
			FTPException e = error();
			_ftp.disconnect();
			throw e;
		}
		return _ftp.getReplyStrings();
	}

	public void login(String user, String password) throws IOException, FTPIllegalReplyException, FTPException
	{
		if(!_ftp.login(user, password) || !_ftp.setFileType(FTP.BINARY_FILE_TYPE))
			throw error();
		_ftp.enterLocalPassiveMode();
	}

	public long fileSize(String path) throws IOException, FTPIllegalReplyException, FTPException
	{
		if(!FTPReply.isPositiveCompletion(_ftp.sendCommand("SIZE", path)))
			throw error();
		return Long.parseLong(_ftp.getReplyString().substring(4).trim());
	}

	public String currentDirectory() throws IOException, FTPIllegalReplyException, FTPException
	{
		String res = _ftp.printWorkingDirectory();
		if(res == null)
			throw error();
		return res;
	}

	public void changeDirectory(String path) throws IOException, FTPIllegalReplyException, FTPException
	{
		if(!_ftp.changeWorkingDirectory(path))
			throw error();
	}

	public void download(String remoteFileName, File localFile) throws IOException, FTPIllegalReplyException, FTPException
	{
		OutputStream out = new FileOutputStream(localFile);
		try
		{
			if(!_ftp.retrieveFile(remoteFileName, out))
				throw error();
		}
		finally
		{
			out.close();
		}
	}

	public boolean isConnected()
	{
		return _ftp.isConnected();
	}

	public void disconnect(boolean sendQuitCommand) throws IOException, FTPIllegalReplyException, FTPException
	{
		try
		{
			if(sendQuitCommand)
				_ftp.logout();
		}
		finally
		{
			_ftp.disconnect();
		}
	}

	private FTPException error()
	{
		return new FTPException(_ftp.getReplyCode(), _ftp.getReplyString().trim());
	}

	private final org.apache.commons.net.ftp.FTPClient _ftp = new org.apache.commons.net.ftp.FTPClient();
}
