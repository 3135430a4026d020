/*
 * Stand-in for Google Analytics' hit builders: a hit is an empty map that the Tracker stand-in
 * does not send.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders
{
	public static class AppViewBuilder
	{
		public Map<String, String> build()
		{
			// This is always an empty map; the real builder fills in the hit's fields.
			return new HashMap<String, String>();
		}
	}
}
