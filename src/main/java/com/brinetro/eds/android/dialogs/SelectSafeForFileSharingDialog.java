package com.brinetro.eds.android.dialogs;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.brinetro.eds.android.fragments.ContainerBrowserFragment;
import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.android.helpers.locations.ContainerBasedLocationSpec;
import com.brinetro.eds.android.helpers.locations.LocationsManagerSpec;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.locations.Location;

import java.util.ArrayList;

/**
 * Picks the synced safe files are shared through; once the safe is open, the file browser goes on
 * to choose the users (ContainerBrowserFragment.cloudShareFiles).
 */
public class SelectSafeForFileSharingDialog extends SelectSafeDialog
{
	public static class Opener extends SafeOpener
	{
		@Override
		protected void onSafeOpened(ContainerBasedLocationSpec loc)
		{
			// The browser may be gone by the time the safe opens; then nothing is shared.
			ContainerBrowserFragment f = (ContainerBrowserFragment) getFragmentManager().findFragmentByTag(ContainerBrowserFragment.TAG);
			if(f == null)
				return;
			try
			{
				// The source comes from the opener's own arguments, which addOpenerArgs filled in.
				Bundle src = getArguments().getBundle(ARG_SOURCE);
				ArrayList<Path> paths = new ArrayList<Path>();
				// getFromBundle fills paths and returns their location.
				Location srcLoc = LocationsManagerSpec.getLocationsManager().getFromBundle(src, paths);
				f.cloudShareFiles(loc, srcLoc, paths);
			}
			catch(Exception e)
			{
				Logger.showAndLog(e);
			}
		}
	}

	public static void showDialog(FragmentManager fm, Location src, ArrayList<Path> paths)
	{
		SelectSafeForFileSharingDialog d = new SelectSafeForFileSharingDialog();
		Bundle srcBundle = new Bundle();
		LocationsManagerSpec.storePathsInBundle(srcBundle, src, paths);
		Bundle args = new Bundle();
		args.putBundle(ARG_SOURCE, srcBundle);
		d.setArguments(args);
		d.show(fm, TAG);
	}

	@Override
	protected void addOpenerArgs(Bundle args)
	{
		// The opener sees only its own arguments, so the source is copied over from this dialog's.
		args.putBundle(ARG_SOURCE, getArguments().getBundle(ARG_SOURCE));
	}

	@Override
	protected SafeOpener getOpener()
	{
		return new Opener();
	}

	/**
	 * The files to share and their location, as LocationsManagerSpec.storePathsInBundle keeps them.
	 */
	private static final String ARG_SOURCE = "com.brinetro.eds.android.SHARED_FILES";
}
