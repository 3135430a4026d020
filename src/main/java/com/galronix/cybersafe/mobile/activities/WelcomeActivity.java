package com.galronix.cybersafe.mobile.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.brinetro.eds.android.helpers.Preferences;
import com.galronix.cybersafe.mobile.R;

/**
 * The first-start introduction, shown once.
 */
public class WelcomeActivity extends Activity
{
	public static void showWelcomeScreenIfNeeded(Activity activity)
	{
		if(Preferences.getPreferences(activity).getBoolean(Preferences.SHOW_WELCOME_SCREEN, true))
		{
			// The flag is cleared before the screen starts, so it appears once even when the user
			// leaves without pressing the button.
			Preferences.getPreferences(activity).edit().putBoolean(Preferences.SHOW_WELCOME_SCREEN, false).commit();
			activity.startActivity(new Intent(activity, WelcomeActivity.class));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_activity);
		findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The button only closes the screen; the flag is already cleared.
				finish();
			}
		});
	}
}
