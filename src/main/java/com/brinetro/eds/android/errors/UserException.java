package com.brinetro.eds.android.errors;

import android.content.Context;

/**
 * An error whose message is a string resource shown to the user.
 */
public class UserException extends Exception
{
	public UserException(Context context, int messageId)
	{
		// The message is resolved now, in the context's current language.
		super(context.getString(messageId));
	}
}
