package com.brinetro.eds.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.fs.util.Util;
import com.galronix.cybersafe.mobile.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows a help page shipped in the assets as help/&lt;topic&gt;.txt; help/index.txt is the default
 * page.
 */
public class HelpViewerActivity extends Activity
{
	public static final String EXTRA_TOPIC = "com.brinetro.eds.android.help_topic";

	/**
	 * Opens the help page of the topic; null opens the default page.
	 */
	public static void openHelp(Context context, String topic)
	{
		Intent i = new Intent(context, HelpViewerActivity.class);
		i.putExtra(EXTRA_TOPIC, topic);
		context.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.help);
		TextView tv = new TextView(this);
		// A view needs an id for Android to save and restore its state.
		tv.setId(android.R.id.text1);
		// 16 dp in pixels, for example 32 px on a screen of density 2.
		int pad = (int)(16 * getResources().getDisplayMetrics().density);
		tv.setPadding(pad, pad, pad, pad);
		String topic = getIntent().getStringExtra(EXTRA_TOPIC);
		try
		{
			// A missing page is shown as an error and leaves the text empty.
			tv.setText(readPage(topic == null ? "index" : topic));
		}
		catch(IOException e)
		{
			Logger.showAndLog(e);
		}
		ScrollView sv = new ScrollView(this);
		sv.addView(tv);
		setContentView(sv);
	}

	private String readPage(String topic) throws IOException
	{
		// The topic goes into the asset path unchanged.
		InputStream in = getAssets().open("help/" + topic + ".txt");
		try
		{
			return Util.readFromFile(in);
		}
		finally
		{
			// Closed even when reading fails.
			in.close();
		}
	}
}
