/*
 * Fetches a user's certificate file from the FTP server and imports it through CertManager.
 * tryImportCert is static and is also called by RemoteUserCertMonitorTask. When run as a fragment
 * task, initTask stores the application context and doWork sets the boolean result for the
 * PlaceholderFragment callbacks. Each call opens its own FTP connection and closes it in a finally
 * block.
 */
package com.galronix.cybersafe.mobile.certs.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.galronix.cybersafe.mobile.R;
import com.galronix.cybersafe.mobile.certs.CertManager;
import com.galronix.cybersafe.mobile.certs.activities.UserManagerActivity;
import com.brinetro.eds.android.fragments.TaskFragment;
import com.brinetro.eds.android.helpers.Preferences;
import com.brinetro.eds.android.helpers.Util;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.ftp.FTPFS;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;

import java.io.IOException;

public class ImportCertFromServerTask extends TaskFragment
{
	public static final String ARG_USER_ID = "com.galronix.cybersafe.mobile.USER_ID";
	public static final String TAG = "ImportCertFromServerTask";
	private Context _context;
	
	public static ImportCertFromServerTask newInstance(String userId)
	{
		ImportCertFromServerTask f = new ImportCertFromServerTask();
	    Bundle args = new Bundle();
	    args.putString(ARG_USER_ID, userId);   
	    f.setArguments(args);
	    return f;		
	}
	
	/**
	 * Connects and logs in anew on each call; the caller owns the returned FTPFS and must close
	 * it.
	 */
	public static FTPFS getCSServerFTPFS(Context context) throws IOException 
	{	
		return new FTPFS(connectToServer(context));
	}
	
	public static boolean tryImportCert(Context context, String certName) throws IOException, CertManager.CertManagerException
	{		
		FTPFS fs = getCSServerFTPFS(context);
		try
		{
			// The file is looked up as /pids/<name>.pid; for example certName "u1" gives
			// /pids/u1.pid. A missing file returns false, not an exception.
			Path remotePath = fs.getPath("/pids").combine(certName + ".pid");
			if(!remotePath.exists())
				return false;
			CertManager cm = CertManager.getCertManager();		
			cm.importCSPid(remotePath, true);	
		} 			
		finally
		{
			// Runs on every path, including the early false return and a failing import, so the
			// connection is always closed.
			fs.close(false);
		}
		return true;
	}
	
	@Override
	protected void initTask(FragmentActivity activity) 
	{
		// The application context outlives the activity, so doWork can keep using it across
		// activity re-creation.
		_context = activity.getApplicationContext();
	}

	@Override
	protected void doWork(TaskState state) throws Exception 
	{		
		state.setResult(
				tryImportCert(_context, getArguments().getString(ARG_USER_ID)));
	}

	@Override
	protected TaskCallbacks getTaskCallbacks(Activity activity) 
	{
		UserManagerActivity.PlaceholderFragment pf = 
				(UserManagerActivity.PlaceholderFragment)getFragmentManager().findFragmentById(R.id.primaryFragmentContainer);
		return pf == null ? null : pf.getImportCertFromServerTaskCallbacks();
	}

	private static FTPClient connectToServer(Context context) throws IOException
	{
		FTPClient client = new FTPClient();
		try 
		{
			// Connects to the configured port, then logs in with Util.getFTPCreds, where index 0
			// is the login name and index 1 the password.
			client.connect ( "certs-server.example", Preferences.FTP_SERVER_PORT );
			String creds[] = Util.getFTPCreds(context);
			client.login ( creds[0], creds[1] );
			return client;
		} 
		catch (
				FTPIllegalReplyException 
				| FTPException e) 
		{
			// On a protocol error the half-open connection is dropped quietly and the error is
			// rethrown as IOException, so callers handle only IOException.
			if(client.isConnected())
				try { client.disconnect(false); } catch(FTPIllegalReplyException | FTPException ignored) { }
			throw new IOException(e);
		}
		
	}
}
