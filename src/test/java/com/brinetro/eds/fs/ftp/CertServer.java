package com.brinetro.eds.fs.ftp;

import android.content.Context;

import com.brinetro.eds.android.helpers.Util;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

import java.io.File;

/**
 * The certificate server of the tests: Apache FtpServer on port 21 of this machine, serving the
 * folder home to the login of Util.getFTPCreds; certs-server.example resolves to it through the
 * test hosts file.
 */
public class CertServer
{
	public static FtpServer start(Context context, File home) throws Exception
	{
		// creds[0] is the login name and creds[1] the password. The client in FTPFSTest logs in
		// with the same pair.
		String[] creds = Util.getFTPCreds(context);
		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		// Port 21 is the port the client connects to.
		lf.setPort(21);
		sf.addListener("default", lf.createListener());
		BaseUser user = new BaseUser();
		user.setName(creds[0]);
		user.setPassword(creds[1]);
		user.setHomeDirectory(home.getPath());
		sf.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		// The one user must be saved before the server starts.
		sf.getUserManager().save(user);
		FtpServer server = sf.createServer();
		server.start();
		// The caller stops the returned server when finished.
		return server;
	}
}
