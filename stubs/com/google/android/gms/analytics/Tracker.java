/*
 * Stand-in for Google Analytics' Tracker: it sends nothing.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker
{
	public void setScreenName(String screenName)
	{
	}

	/**
	 * The hit is dropped, whereas the real Tracker sends it to Analytics.
	 */
	public void send(Map<String, String> hit)
	{
	}
}
