/*
 * Confirms deleting the files described by the arguments Bundle, which is passed as-is to the
 * fragment found under the tag "ContainerBrowserFragment". Either answer turns multi-select off,
 * and only "yes" deletes.
 */
package com.brinetro.eds.android.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.galronix.cybersafe.mobile.R;
import com.brinetro.eds.android.fragments.ContainerBrowserFragment;

public class DeleteConfirmationDialog extends ConfirmationDialog
{
	public static void showDialog(FragmentManager fm, Bundle args)
	{
	    DialogFragment newFragment = new DeleteConfirmationDialog();
	    newFragment.setArguments(args);
	    newFragment.show(fm, "DeleteConfirmationDialog");
	}
	
	@Override
	protected void onYes()
	{
		ContainerBrowserFragment frag = 
				(ContainerBrowserFragment)getFragmentManager().findFragmentByTag("ContainerBrowserFragment");
		// If no browser fragment is found under that tag, the answer has no effect.
		if(frag != null)
        {
            // The Bundle given to showDialog is the one handed to deleteFiles, so the caller
            // decides which files it names.
            frag.deleteFiles(getArguments());
            frag.turnMultiSelectOff();
        }
	}
	
	@Override
	protected void onNo()
	{
		ContainerBrowserFragment frag = 
				(ContainerBrowserFragment)getFragmentManager().findFragmentByTag("ContainerBrowserFragment");				
		if(frag != null)
			frag.turnMultiSelectOff();
	}
	
	@Override
	protected String getTitle()
	{
		return getString(R.string.do_you_really_want_to_delete_selected_files);
	}
}
