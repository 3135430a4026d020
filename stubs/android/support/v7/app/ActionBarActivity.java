/*
 * Stand-in for appcompat-v7's ActionBarActivity, which no registry here serves: a support-v4
 * FragmentActivity whose action bar is the platform one (CompatHelper.setupActionBar).
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

/**
 * This adds nothing to FragmentActivity; appcompat's class adds getSupportActionBar.
 */
public class ActionBarActivity extends FragmentActivity
{
}
