/*
 * After a file operation, asks whether the source files should also be deleted. "Yes" starts
 * FileOpsService with the "wipe" action and this dialog's arguments as extras. Every answer,
 * including cancelling, finishes the hosting activity.
 */
package com.brinetro.eds.android.dialogs;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.galronix.cybersafe.mobile.R;
import com.brinetro.eds.android.service.FileOpsService;

public class DeleteSourceFilesDialog extends ConfirmationDialog
{
	public static void showDialog(FragmentManager fm, Bundle args)
	{
	    DialogFragment newFragment = new DeleteSourceFilesDialog();
	    newFragment.setArguments(args);
	    newFragment.show(fm, "DeleteSourceFilesDialog");
	}
	
	@Override
	protected void onYes()
	{
        Intent i = new Intent(getActivity(), FileOpsService.class);
        i.setAction("wipe");
        // The arguments Bundle is copied into the intent extras, so the service receives the same
        // keys the caller supplied.
        i.putExtras(getArguments());
        getActivity().startService(i);
		getActivity().finish();
	}
	
	@Override
	protected void onNo()
	{
		getActivity().finish();
	}
	
	/**
	 * Cancelling with back or a touch outside counts as "no", so the activity is closed in that
	 * case too.
	 */
	@Override
	public void onCancel(DialogInterface dialog)
	{
		onNo();
	}
	
	@Override
	protected String getTitle()
	{
		return getString(R.string.do_you_want_to_delete_source_files);
	}
}
