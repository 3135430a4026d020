/*
 * Stand-in for Google Analytics' Tracker: it keeps the screen name and sends nothing.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker
{
	public void setScreenName(String screenName)
	{
		_screenName = screenName;
	}

	public void send(Map<String, String> hit)
	{
	}

	private String _screenName;
}
