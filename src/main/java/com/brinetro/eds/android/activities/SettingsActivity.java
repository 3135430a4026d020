package com.brinetro.eds.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brinetro.eds.android.helpers.CompatHelper;
import com.galronix.cybersafe.mobile.R;

/**
 * The settings entry: lists the settings pages (general, mounting) and starts the one picked.
 * Returns RESULT_OK once a page has saved its settings.
 */
public class SettingsActivity extends ActionBarActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		CompatHelper.setupActionBar(this);
		setContentView(R.layout.settings_simple_page);
		// After recreation, the result is set again so a page saved before still reports
		// RESULT_OK.
		if(savedInstanceState != null && savedInstanceState.getBoolean(STATE_SAVED))
			onPageSaved();
		ListView lv = (ListView)findViewById(android.R.id.list);
		lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				new String[] {getString(R.string.general_settings), getString(R.string.mount_settings)}));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The request code is the page's index in PAGES, which onActivityResult relies on.
				startActivityForResult(new Intent(SettingsActivity.this, PAGES[position]), position);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean(STATE_SAVED, _isSaved);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only page requests count, and only RESULT_OK; any other answer leaves the result as it
		// was.
		if(requestCode < PAGES.length && resultCode == RESULT_OK)
			onPageSaved();
	}

	/**
	 * Must stay in the order of the list entries built in onCreate, since the clicked position
	 * indexes this.
	 */
	private static final Class<?>[] PAGES = {SettingsMainPageActivity.class, SettingsMountPageActivity.class};
	private static final String STATE_SAVED = "com.brinetro.eds.android.activities.SettingsActivity.SAVED";
	private boolean _isSaved;

	private void onPageSaved()
	{
		_isSaved = true;
		setResult(RESULT_OK);
	}
}
