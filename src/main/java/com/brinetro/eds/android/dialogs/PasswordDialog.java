package com.brinetro.eds.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.widget.EditText;

import com.galronix.cybersafe.mobile.R;

import java.util.Arrays;

/**
 * Asks for a password and hands it to usePassword; the characters are wiped afterwards.
 */
public abstract class PasswordDialog extends DialogFragment
{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final EditText edit = new EditText(getActivity());
		edit.setId(android.R.id.edit);
		edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.enter_password)
				.setView(edit)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The text is copied into a char array, not a String, so it can be zeroed.
						// The EditText still holds its own copy.
						char[] pass = new char[edit.length()];
						edit.getText().getChars(0, pass.length, pass, 0);
						try
						{
							usePassword(pass);
						}
						finally
						{
							// The array is wiped even if usePassword throws. usePassword must copy
							// anything it needs to keep after it returns.
							Arrays.fill(pass, '\0');
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}

	protected abstract void usePassword(char[] password);
}
