package com.brinetro.eds.android.helpers;

import android.app.ActionBar;
import android.app.Activity;

public class CompatHelper
{
	/**
	 * The platform action bar, with the home button opening the drawer or going back.
	 */
	public static void setupActionBar(Activity activity)
	{
		ActionBar ab = activity.getActionBar();
		if(ab != null)
		{
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeButtonEnabled(true);
		}
	}

	/**
	 * Asks the activity to prepare its options menu again.
	 */
	public static void invalidateOptionsMenu(Activity activity)
	{
		if(activity != null)
			activity.invalidateOptionsMenu();
	}

	/**
	 * A mount made from the root namespace sees the primary emulated storage under its legacy path.
	 */
	public static String fixSDCardDirForMount(String path)
	{
		// Example: "/storage/emulated/0/Download" becomes "/storage/emulated/legacy/Download". The
		// lookahead leaves "/storage/emulated/01" alone. Null passes through.
		return path == null ? null : path.replaceFirst("^/storage/emulated/0(?=/|$)", "/storage/emulated/legacy");
	}
}
