package com.brinetro.eds;

public class GlobalConfig
{
	public static boolean isDebug()
	{
		// Always false, so code guarded by this check stays off.
		return false;
	}

	/**
	 * The Google Play licence check stays in force.
	 */
	public static boolean isGoogleLicCheckEnabled()
	{
		return true;
	}
}
