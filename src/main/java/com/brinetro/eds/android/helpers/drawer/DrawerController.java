package com.brinetro.eds.android.helpers.drawer;

import android.app.ActionBar;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galronix.cybersafe.mobile.R;

/**
 * The navigation drawer of an activity: a DrawerLayout (R.id.drawer_layout) holding a list
 * (R.id.left_drawer) of the items given by addItems. The activity forwards its lifecycle calls;
 * each of them does nothing until init() has found the drawer.
 */
public abstract class DrawerController
{
	protected DrawerController(FragmentActivity activity)
	{
		_activity = activity;
	}

	public FragmentActivity getActivity()
	{
		return _activity;
	}

	/**
	 * Finds the drawer in the activity's content view and fills it; call after setContentView.
	 */
	public void init(Bundle savedState)
	{
		_drawerLayout = (DrawerLayout)_activity.findViewById(R.id.drawer_layout);
		_drawerList = (ListView)_activity.findViewById(R.id.left_drawer);
		// Without either view there is no drawer; a null _drawerLayout makes every other method do
		// nothing.
		if(_drawerLayout == null || _drawerList == null)
		{
			_drawerLayout = null;
			return;
		}
		_adapter = new DrawerAdapter(_activity);
		_drawerList.setAdapter(_adapter);
		_drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Each item handles its own tap and receives its row position.
				_adapter.getItem(position).onClick(position);
			}
		});
		// The toggle ties the action bar's home button to opening and closing the drawer.
		_toggle = new ActionBarDrawerToggle(_activity, _drawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close);
		_drawerLayout.setDrawerListener(_toggle);
		ActionBar ab = _activity.getActionBar();
		if(ab != null)
		{
			// Makes the home button show the drawer indicator and accept taps.
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeButtonEnabled(true);
		}
		// The list is filled before an open drawer is restored.
		reload();
		// Reopens the drawer if it was open when the state was saved.
		if(savedState != null && savedState.getBoolean(STATE_DRAWER_OPEN))
			_drawerLayout.openDrawer(_drawerList);
	}

	/**
	 * Rebuilds the list of items.
	 */
	public void reload()
	{
		// Does nothing before init or when the activity has no drawer.
		if(_adapter == null)
			return;
		// Clearing first means items are rebuilt, not appended twice.
		_adapter.clear();
		addItems(_adapter);
	}

	public void onPostCreate()
	{
		// Syncs the indicator with the drawer state restored during creation.
		if(_toggle != null)
			_toggle.syncState();
	}

	public void onConfigurationChanged(Configuration newConfig)
	{
		if(_toggle != null)
			_toggle.onConfigurationChanged(newConfig);
	}

	/**
	 * True if the item was the home button, which opens or closes the drawer.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// False whenever there is no drawer.
		return _toggle != null && _toggle.onOptionsItemSelected(item);
	}

	/**
	 * Closes an open drawer; true if it did.
	 */
	public boolean onBackPressed()
	{
		if(!isDrawerOpen())
			return false;
		closeDrawer();
		return true;
	}

	public void onSaveInstanceState(Bundle outState)
	{
		// Saves false when there is no drawer.
		outState.putBoolean(STATE_DRAWER_OPEN, isDrawerOpen());
	}

	public void closeDrawer()
	{
		if(_drawerLayout != null)
			_drawerLayout.closeDrawer(_drawerList);
	}

	protected abstract void addItems(DrawerAdapter adapter);

	private static final String STATE_DRAWER_OPEN = "com.brinetro.eds.android.drawer_open";

	private final FragmentActivity _activity;
	private DrawerLayout _drawerLayout;
	private ListView _drawerList;
	private DrawerAdapter _adapter;
	private ActionBarDrawerToggle _toggle;

	private boolean isDrawerOpen()
	{
		return _drawerLayout != null && _drawerLayout.isDrawerOpen(_drawerList);
	}
}
