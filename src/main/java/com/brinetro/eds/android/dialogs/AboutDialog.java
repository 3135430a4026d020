package com.brinetro.eds.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.galronix.cybersafe.mobile.R;

/**
 * Shows the program's name and version.
 */
public class AboutDialog extends DialogFragment
{
	public static void showDialog(FragmentManager fm)
	{
		new AboutDialog().show(fm, "AboutDialog");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		String version;
		try
		{
			// Flag 0 asks for no extra package details; only versionName is used.
			version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			// If the lookup fails, the dialog still shows, with an empty version.
			version = "";
		}
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.app_name)
				.setMessage(getString(R.string.version_format, version))
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
