package com.brinetro.eds.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A yes/no question; the answer goes to onYes or onNo.
 */
public abstract class ConfirmationDialog extends DialogFragment
{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		return new AlertDialog.Builder(getActivity())
				.setMessage(getTitle())
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						onYes();
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						onNo();
					}
				})
				.create();
	}

	protected abstract String getTitle();

	protected abstract void onYes();

	/**
	 * By default nothing happens. Back or a touch outside dismisses the dialog without calling
	 * onYes or onNo.
	 */
	protected void onNo()
	{
	}
}
