package com.brinetro.eds.android;

import android.app.Application;
import android.content.Context;

import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.android.helpers.locations.LocationsManagerSpec;
import com.brinetro.eds.android.settings.UserSettings;
import com.google.android.gms.analytics.Tracker;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.Security;
import java.util.EnumMap;

public class EdsApplication extends Application
{
	public enum TrackerName
	{
		GLOBAL_TRACKER
	}

	public static Context getAppContext()
	{
		return _appContext;
	}

	/**
	 * Synchronized so every thread sees the latest password.
	 */
	public static synchronized void setMasterPassword(String password)
	{
		_masterPassword = password;
	}

	public static synchronized String getMasterPassword()
	{
		return _masterPassword;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set first, because DefaultSettings and other code read it through getAppContext.
		_appContext = getApplicationContext();
		// Settings and locations read through the global objects belong to this application
		UserSettings.closeSettings();
		LocationsManagerSpec.setGlobalLocationsManager(null);
		// The cloud key envelopes and the identity key stores need the full BouncyCastle provider
		Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
		Security.addProvider(new BouncyCastleProvider());
		// A logger that fails to start is only logged and doesn't stop the app.
		if(!UserSettings.getSettings(this).disableDebugLog())
			try
			{
				Logger.initLogger(this);
			}
			catch(Exception e)
			{
				Logger.log(e);
			}
	}

	public synchronized Tracker getTracker(TrackerName name)
	{
		Tracker t = _trackers.get(name);
		// One tracker per name, created on first use.
		if(t == null)
		{
			t = new Tracker();
			_trackers.put(name, t);
		}
		return t;
	}

	private final EnumMap<TrackerName, Tracker> _trackers = new EnumMap<TrackerName, Tracker>(TrackerName.class);
	private static Context _appContext;
	private static String _masterPassword;
}
