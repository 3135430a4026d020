package com.brinetro.eds.android.errors;

import android.content.Context;

import com.galronix.cybersafe.mobile.R;

/**
 * The destination has no room left; its message is shown to the user.
 */
public class NoFreeSpaceLeftException extends UserException
{
	public NoFreeSpaceLeftException(Context context)
	{
		// The context is only used to load the message text.
		super(context, R.string.err_no_free_space_left);
	}
}
