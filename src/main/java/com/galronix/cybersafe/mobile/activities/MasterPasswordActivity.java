package com.galronix.cybersafe.mobile.activities;

import android.content.Context;
import android.content.Intent;

import com.brinetro.eds.android.activities.PasswordActivity;
import com.galronix.cybersafe.mobile.R;

/**
 * Asks the master password that unlocks the protected settings; with "verify_password" it is
 * asked twice. The result's "password" extra holds its bytes.
 */
public class MasterPasswordActivity extends PasswordActivity
{
	public static Intent getAskMasterPasswordIntent(Context context)
	{
		Intent i = new Intent(context, MasterPasswordActivity.class);
		// Only the label is set here. Asking twice needs the caller to add verify_password.
		i.putExtra(ARG_LABEL, context.getString(R.string.enter_master_password));
		return i;
	}
}
