/*
 * Stand-in for the Google Play licence server check. The Play licence service can't be reached
 * here, so every check is refused: checkAccess always answers dontAllow.
 */
package com.google.android.vending.licensing;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

public class LicenseChecker
{
	/** The reason the Play licence library gives for a refused licence. */
	public static final int NOT_LICENSED = 0x0231;

	public static LicenseChecker getLicenseChecker(Context context)
	{
		return new LicenseChecker();
	}

	public void checkAccess(LicenseCheckerCallback callback)
	{
		// The answer comes before checkAccess returns, while the real checker answers later, once
		// the licence service replies.
		callback.dontAllow(NOT_LICENSED);
	}

	public static class LicenseCheckerCallbackBase implements LicenseCheckerCallback
	{
		public LicenseCheckerCallbackBase(Activity activity)
		{
			_activity = activity;
		}

		@Override
		public void allow(int reason)
		{
		}

		@Override
		public void dontAllow(int reason)
		{
			Toast.makeText(_activity, "This copy is not licensed", Toast.LENGTH_LONG).show();
		}

		@Override
		public void applicationError(int errorCode)
		{
			dontAllow(errorCode);
		}

		protected final Activity _activity;
	}
}
