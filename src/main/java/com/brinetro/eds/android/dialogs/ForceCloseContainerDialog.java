/*
 * Shown when a container could not be closed, to ask whether to close it anyway. "Yes" passes the
 * arguments Bundle to closeLocations on the hosting LocationsListActivity.
 */
package com.brinetro.eds.android.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.galronix.cybersafe.mobile.R;
import com.brinetro.eds.android.activities.LocationsListActivity;

public class ForceCloseContainerDialog extends ConfirmationDialog
{		
    public static void showDialog(FragmentManager fm, Bundle params) 
    {
        DialogFragment newFragment = new ForceCloseContainerDialog();
        newFragment.setArguments(params);
        newFragment.show(fm, "ForceCloseContainerDialog");
    }

	@Override
	protected void onYes()
	{
		// The cast requires the host to be a LocationsListActivity; any other host throws
		// ClassCastException.
		LocationsListActivity act = (LocationsListActivity)getActivity();
		act.closeLocations(getArguments());
	}
	
	@Override
	protected String getTitle()
	{
		return getString(R.string.container_could_not_be_closed);
	}
}
