package com.brinetro.eds.android.dialogs;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.brinetro.eds.android.fragments.ContainerBrowserFragment;
import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.android.helpers.locations.ContainerBasedLocationSpec;
import com.brinetro.eds.android.helpers.locations.LocationsManagerSpec;
import com.galronix.cybersafe.mobile.sync.CloudStorageLocationBase;

/**
 * Picks the safe a cloud folder is to be synced with; once the safe is open, the file browser
 * enables the sync (ContainerBrowserFragment.encryptAndSyncCloudFolder).
 */
public class SelectSafeForSyncDialog extends SelectSafeDialog
{
	public static class Opener extends SafeOpener
	{
		@Override
		protected void onSafeOpened(ContainerBasedLocationSpec loc)
		{
			ContainerBrowserFragment f = (ContainerBrowserFragment) getFragmentManager().findFragmentByTag(ContainerBrowserFragment.TAG);
			if(f == null)
				return;
			try
			{
				// Only the URI is kept; the location is looked up again once the safe is open.
				Uri target = getArguments().getParcelable(ARG_TARGET_URI);
				// The cast holds because showDialog took the URI from a CloudStorageLocationBase.
				f.encryptAndSyncCloudFolder((CloudStorageLocationBase) LocationsManagerSpec.getLocationsManager().getLocation(target), loc);
			}
			catch(Exception e)
			{
				Logger.showAndLog(e);
			}
		}
	}

	public static void showDialog(FragmentManager fm, CloudStorageLocationBase target)
	{
		SelectSafeForSyncDialog d = new SelectSafeForSyncDialog();
		Bundle args = new Bundle();
		args.putParcelable(ARG_TARGET_URI, target.getLocationUri());
		d.setArguments(args);
		d.show(fm, TAG);
	}

	@Override
	protected void addOpenerArgs(Bundle args)
	{
		// The opener sees only its own arguments, so the target is copied over from this dialog's.
		args.putParcelable(ARG_TARGET_URI, getArguments().getParcelable(ARG_TARGET_URI));
	}

	@Override
	protected SafeOpener getOpener()
	{
		return new Opener();
	}

	private static final String ARG_TARGET_URI = "com.brinetro.eds.android.TARGET_LOCATION_URI";
}
