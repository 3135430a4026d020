/*
 * Asks whether an existing file may be overwritten while creating a container. "Yes" restarts the
 * hosting CreateContainerActivity's create task with the overwrite flag set to true.
 */
package com.brinetro.eds.android.dialogs;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.galronix.cybersafe.mobile.R;
import com.brinetro.eds.android.activities.CreateContainerActivity;

public class OverwriteContainerDialog extends ConfirmationDialog
{
	public static void showDialog(FragmentManager fm)
	{
	    DialogFragment newFragment = new OverwriteContainerDialog();
	    newFragment.show(fm, "OverwriteContainerDialog");
	}
	
	/**
	 * The host must be a CreateContainerActivity, or the cast throws ClassCastException.
	 */
	protected void doOverwrite()
	{
		((CreateContainerActivity)getActivity()).startCreateContainerTask(true);
	}
	
	@Override
	protected void onYes()
	{
		doOverwrite();
	}
	
	@Override
	protected String getTitle()
	{
		return getString(R.string.do_you_want_to_overwrite_existing_file);
	}
}
