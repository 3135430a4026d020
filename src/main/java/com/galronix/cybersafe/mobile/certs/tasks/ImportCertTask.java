/*
 * Imports a certificate file from a location the user chose, in the background. With a password it
 * calls importCSId, and without one it calls importCSPid. The list of names either call returns
 * becomes the task result. The hosting activity must implement ImportCertTaskHost to get the
 * callbacks.
 */
package com.galronix.cybersafe.mobile.certs.tasks;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.galronix.cybersafe.mobile.certs.CertManager;
import com.brinetro.eds.android.fragments.TaskFragment;
import com.brinetro.eds.android.helpers.locations.LocationsManagerSpec;
import com.brinetro.eds.locations.Location;

import java.util.ArrayList;

public class ImportCertTask extends TaskFragment
 
{
	public static final String TAG = "ImportCertTask";
	
	@Override
	protected TaskCallbacks getTaskCallbacks(Activity activity) 
	{
		// Throws ClassCastException if the activity does not implement ImportCertTaskHost.
		return ((ImportCertTaskHost)activity).getImportCertTaskCallbacks();
	}

	@Override
	protected void doWork(TaskState state) throws Exception 
	{
		state.setResult(importKey(
				(Uri)getArguments().getParcelable("location_uri"), 
				getArguments().getString("password")));
	}
	
	private ArrayList<String> importKey(Uri keyLocationUri, String keyPassword) throws Exception
	{
		LocationsManagerSpec lm = LocationsManagerSpec.getLocationsManager();
		// The Uri is resolved back to a Location, and that location's current path is what gets
		// imported.
		Location loc = lm.getLocation(keyLocationUri);
		CertManager cm = CertManager.getCertManager();					
		return keyPassword != null ? 
				cm.importCSId(loc.getCurrentPath(), keyPassword, true) : 
				cm.importCSPid(loc.getCurrentPath(), false);
	}
	
	public interface ImportCertTaskHost
	{
		TaskCallbacks getImportCertTaskCallbacks();
	}
	
	public static ImportCertTask newInstance(Uri keyPathLocationUri, String keyPassword)
	{
		ImportCertTask f = new ImportCertTask();
	    Bundle args = new Bundle();
	    args.putParcelable("location_uri", keyPathLocationUri);    
		// A null password is stored as it is and selects the importCSPid branch.
		args.putString("password", keyPassword);
	    f.setArguments(args);
	    return f;		
	}
	
}
