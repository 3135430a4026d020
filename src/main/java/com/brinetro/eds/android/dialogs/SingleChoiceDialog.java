package com.brinetro.eds.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ArrayAdapter;

import java.util.Collection;

/**
 * Lets the user pick one item, shown by its toString(); cancelling counts as "no".
 */
public abstract class SingleChoiceDialog<T> extends DialogFragment
{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// With no checked item the rows are plain, without radio buttons.
		_adapter = new ArrayAdapter<>(getActivity(), getCheckedItem() < 0 ? android.R.layout.simple_list_item_1 : android.R.layout.simple_list_item_single_choice);
		// The adapter must exist before this call, because fillList adds to it.
		onLoadItems();
		return new AlertDialog.Builder(getActivity())
				.setTitle(getTitle())
				.setSingleChoiceItems(_adapter, getCheckedItem(), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						onItemSelected(which, _adapter.getItem(which));
						// Picking an item closes the dialog at once; there is no OK step.
						dialog.dismiss();
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						onNo();
					}
				})
				.create();
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		// Back or a touch outside also counts as "no". The Cancel button reaches onNo through its
		// own listener.
		onNo();
	}

	/**
	 * Called while the dialog is made; it passes the items to fillList.
	 */
	protected abstract void onLoadItems();

	protected abstract void onItemSelected(int position, T item);

	protected abstract String getTitle();

	protected void onNo()
	{
	}

	/**
	 * The position shown checked, or -1 for none.
	 */
	protected int getCheckedItem()
	{
		return -1;
	}

	protected void fillList(Collection<? extends T> items)
	{
		_adapter.addAll(items);
	}

	private ArrayAdapter<T> _adapter;
}
