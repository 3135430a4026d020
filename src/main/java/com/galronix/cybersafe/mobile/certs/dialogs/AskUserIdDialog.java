package com.galronix.cybersafe.mobile.certs.dialogs;

import android.text.InputType;

import com.galronix.cybersafe.mobile.R;
import com.galronix.cybersafe.mobile.certs.tasks.ImportCertFromServerTask;

/**
 * Asks the id (e-mail) of a user whose certificate is fetched from the certificate server.
 */
public class AskUserIdDialog extends AskNameDialog
{
	public static AskUserIdDialog newInstance()
	{
		return new AskUserIdDialog();
	}

	@Override
	protected int getPromptId()
	{
		return R.string.enter_user_id;
	}

	@Override
	protected int getInputType()
	{
		// The e-mail variation only changes the keyboard. Whatever text is entered is passed on as
		// the user id.
		return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
	}

	@Override
	protected void onNameEntered(String userId)
	{
		// The fetch runs in a task fragment that can be found again by
		// ImportCertFromServerTask.TAG.
		getFragmentManager()
				.beginTransaction()
				.add(ImportCertFromServerTask.newInstance(userId), ImportCertFromServerTask.TAG)
				.commit();
	}
}
