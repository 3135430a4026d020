package com.brinetro.eds.android.helpers;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.brinetro.eds.android.fragments.TaskFragment;

/**
 * Task callbacks that show a progress dialog while the task's UI is resumed.
 * The dialog is found by tag, so a new instance of these callbacks can take over after the
 * activity is re-created.
 */
public class ProgressDialogTaskFragmentCallbacks implements TaskFragment.TaskCallbacks
{
	/**
	 * Indeterminate progress dialog showing one message.
	 */
	public static class Dialog extends DialogFragment
	{
		public static Dialog newInstance(String message)
		{
			// Built through arguments, not fields, because the fragment manager re-creates the
			// dialog with the same arguments.
			Dialog d = new Dialog();
			Bundle args = new Bundle();
			args.putString(ARG_MESSAGE, message);
			d.setArguments(args);
			return d;
		}

		@Override
		public android.app.Dialog onCreateDialog(Bundle savedInstanceState)
		{
			ProgressDialog pd = new ProgressDialog(getActivity());
			pd.setMessage(getArguments().getString(ARG_MESSAGE));
			pd.setIndeterminate(true);
			// Back and outside taps do not dismiss it; only onSuspendUI or onCompleted does.
			setCancelable(false);
			return pd;
		}

		private static final String ARG_MESSAGE = "message";
	}

	public static final String DIALOG_TAG = "ProgressDialogTaskFragmentCallbacks.Dialog";

	public ProgressDialogTaskFragmentCallbacks(FragmentActivity activity, int messageResId)
	{
		_context = activity;
		_messageResId = messageResId;
	}

	@Override
	public void onPrepare(Bundle args)
	{
	}

	@Override
	public void onResumeUI(Bundle args)
	{
		FragmentManager fm = _context.getSupportFragmentManager();
		// Checks by tag so a dialog the fragment manager restored after re-creation is not shown a
		// second time.
		if(fm.findFragmentByTag(DIALOG_TAG) == null)
			initDialog(args).show(fm, DIALOG_TAG);
	}

	@Override
	public void onSuspendUI(Bundle args)
	{
		// The dialog goes away while the UI is suspended and is shown again on the next resume.
		dismissDialog();
	}

	@Override
	public void onCompleted(Bundle args, TaskFragment.Result result)
	{
		dismissDialog();
	}

	@Override
	public void onUpdateUI(Object state)
	{
	}

	protected final FragmentActivity _context;

	/**
	 * Makes the dialog shown while the task runs.
	 */
	protected DialogFragment initDialog(Bundle args)
	{
		return Dialog.newInstance(_context.getString(_messageResId));
	}

	private final int _messageResId;

	private void dismissDialog()
	{
		Fragment f = _context.getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
		if(f instanceof DialogFragment)
			((DialogFragment)f).dismissAllowingStateLoss();
	}
}
