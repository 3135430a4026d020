package com.brinetro.eds.android.fragments.locations;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.brinetro.eds.android.fragments.TaskFragment;
import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.android.helpers.iconcontextmenu.IconContextMenu;
import com.brinetro.eds.android.helpers.locations.LocationsManagerSpec;
import com.brinetro.eds.android.helpers.opener.LocationOpenerFragment;
import com.brinetro.eds.locations.Location;
import com.brinetro.eds.locations.Mountable;
import com.brinetro.eds.locations.Openable;
import com.galronix.cybersafe.mobile.R;

import java.util.ArrayList;

/**
 * A tab of locations that are opened (with their password or pattern, through an opener) before
 * they are used. A long click shows the location's menu: open, close, properties, remove link.
 * An OPEN_LOCATION, OPEN_AND_BROWSE_LOCATION or MOUNT_LOCATION launch opens the location in the
 * argument "location_uri" once. The list follows locations closed anywhere in the app.
 */
public abstract class OpenableLocationCategoryFragment extends LocationCategoryFragmentBase
{
	/**
	 * The activity closes locations for the tabs.
	 */
	public interface FragmentHost
	{
		void closeLocation(Location location, Bundle params);
	}

	/**
	 * Opens a location with the opening task of the tab whose tag is in its arguments, and hands
	 * the location back to that tab.
	 */
	public static class CategoryOpener extends LocationOpenerFragment
	{
		public static final String ARG_CATEGORY_TAG = "com.brinetro.eds.android.CATEGORY_TAG";

		@Override
		public void onLocationOpened(Location location)
		{
			// The tab is looked up by tag each time, so after re-creation this is the new
			// instance. It is null once the tab is gone.
			OpenableLocationCategoryFragment f = getCategory();
			if(f != null)
				f.onLocationOpened(location, getArguments());
		}

		@Override
		protected TaskFragment getOpenLocationTask()
		{
			OpenableLocationCategoryFragment f = getCategory();
			// With no tab, the default opening task is used.
			return f != null ? f.getOpeningTask() : super.getOpenLocationTask();
		}

		@Override
		protected void finishOpener()
		{
			// The next pending location starts only after this opener has finished.
			super.finishOpener();
			OpenableLocationCategoryFragment f = getCategory();
			if(f != null)
				f.openPending(getArguments());
		}

		private OpenableLocationCategoryFragment getCategory()
		{
			FragmentManager fm = getFragmentManager();
			Fragment f = fm == null ? null : fm.findFragmentByTag(getArguments().getString(ARG_CATEGORY_TAG));
			return f instanceof OpenableLocationCategoryFragment ? (OpenableLocationCategoryFragment) f : null;
		}
	}

	/**
	 * The locations openAll has yet to open (ArrayList of Uri).
	 */
	public static final String ARG_PENDING_URIS = "com.brinetro.eds.android.PENDING_LOCATION_URIS";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Restored from saved state, so a re-created activity doesn't carry out the launch action
		// again.
		_actionProcessed = savedInstanceState != null && savedInstanceState.getBoolean(STATE_ACTION_PROCESSED);
		// The receiver lives from onCreate to onDestroy.
		getActivity().registerReceiver(_locationClosedReceiver, LocationsManagerSpec.getCloseLocationIntentFilter());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The icon menu replaces the platform context menu. Returning true consumes the
				// long click, so no item click follows.
				showContextMenu(new AdapterView.AdapterContextMenuInfo(view, position, id));
				return true;
			}
		});
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Uri uri = getArguments() == null ? null : (Uri) getArguments().getParcelable(LocationsManagerSpec.ARG_LOCATION_URI);
		if(_actionProcessed || uri == null || !(isActionOpenLocation() || isActionOpenAndBrowseLocation() || isActionMountLocation()))
			return;
		// Marked done before opening, so a failing open is not retried on every onStart.
		_actionProcessed = true;
		try
		{
			Bundle params = new Bundle();
			if(isActionMountLocation())
				params.putBoolean(MountableLocationTask.ARG_SHOULD_MOUNT, true);
			openLocation(_locationsManager.getLocation(uri), params);
		}
		catch(Exception e)
		{
			Logger.showAndLog(e);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean(STATE_ACTION_PROCESSED, _actionProcessed);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		getActivity().unregisterReceiver(_locationClosedReceiver);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
		Location loc = _locationsList.getItem(info.position);
		switch(menuItem.getItemId())
		{
		case R.id.openLocationMenuItem:
			openLocation(loc, new Bundle());
			return true;
		case R.id.closeLocationMenuItem:
			closeLocation(loc);
			return true;
		case R.id.locationPropertiesMenuItem:
			openLocationProperties(loc);
			return true;
		case R.id.removeLinkToLocationMenuItem:
			_locationsManager.removeLocation(loc);
			// The list reloads so the removed link disappears.
			loadLocationsList();
			return true;
		default:
			return super.onContextItemSelected(menuItem);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		if(menuItem.getItemId() == R.id.addLocationMenuItem)
		{
			addLocation();
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Opens the locations one after another, each with params.
	 */
	public void openAll(ArrayList<Uri> locationUris, Bundle params)
	{
		// An empty list opens nothing and doesn't call openPending.
		if(locationUris.isEmpty())
			return;
		Bundle b = new Bundle(params);
		// Example: for [a, b, c], a is opened with pending [b, c]. When a's opener finishes,
		// openPending calls openAll([b, c]), which opens b with pending [c].
		b.putParcelableArrayList(ARG_PENDING_URIS, new ArrayList<Uri>(locationUris.subList(1, locationUris.size())));
		try
		{
			openLocation(_locationsManager.getLocation(locationUris.get(0)), b);
		}
		catch(Exception e)
		{
			Logger.showAndLog(e);
			// A URI that can't be resolved is skipped and the rest still open.
			openPending(b);
		}
	}

	/**
	 * Whether the launch action has been carried out (it is done once).
	 */
	protected boolean _actionProcessed;

	/**
	 * The task that opens a location of this tab; it gets the opener's arguments.
	 */
	protected TaskFragment getOpeningTask()
	{
		return new LocationOpenerFragment.OpenLocationTaskFragment();
	}

	protected int getContextMenuResId()
	{
		return R.menu.location_category_context_menu;
	}

	/**
	 * Shows the items that fit the location: open or close, remove link only while closed.
	 */
	protected void onPrepareContextMenu(IconContextMenu menu, ContextMenu.ContextMenuInfo menuInfo)
	{
		Location loc = _locationsList.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
		// In use means open or mounted.
		boolean inUse = isOpenOrMounted(loc);
		setVisible(menu, R.id.openLocationMenuItem, !inUse);
		setVisible(menu, R.id.closeLocationMenuItem, inUse);
		// Hidden here; MountableLocationCategoryFragment decides whether mount shows.
		setVisible(menu, R.id.mountLocationMenuItem, false);
		MenuItem mi = menu.findItem(R.id.removeLinkToLocationMenuItem);
		if(mi != null)
			mi.setEnabled(!inUse);
	}

	/**
	 * Opens an openable location through an opener (asking for its password or pattern).
	 */
	@Override
	protected void openLocation(Location location, Bundle params)
	{
		if(!(location instanceof Openable))
		{
			super.openLocation(location, params);
			return;
		}
		// A copy, so the caller's bundle is untouched. Its pending URIs travel in the opener's
		// arguments to finishOpener.
		Bundle args = new Bundle(params);
		LocationsManagerSpec.storePathsInBundle(args, location, null);
		args.putString(CategoryOpener.ARG_CATEGORY_TAG, getTag());
		CategoryOpener opener = new CategoryOpener();
		opener.setArguments(args);
		// One opener per tab. Example: tab tag "SmbSharesFragment" gives
		// "...OpenableLocationCategoryFragment$CategoryOpener:SmbSharesFragment".
		String tag = CategoryOpener.class.getName() + ":" + getTag();
		FragmentManager fm = getFragmentManager();
		Fragment old = fm.findFragmentByTag(tag);
		// an opener whose password screen was cancelled stays behind
		if(old != null)
			fm.beginTransaction().remove(old).commit();
		// The removal and the add are committed in that order.
		fm.beginTransaction().add(opener, tag).commit();
	}

	@Override
	protected void onLocationOpened(Location location, Bundle params)
	{
		// The row is refreshed first, because the base may finish the activity or leave for the
		// file manager.
		_locationsList.notifyDataSetChanged();
		super.onLocationOpened(location, params);
	}

	/**
	 * Closes (and unmounts) the location through the host.
	 */
	protected void closeLocation(Location location)
	{
		((FragmentHost) getActivity()).closeLocation(location, new Bundle());
	}

	protected void openLocationProperties(Location location)
	{
	}

	protected void addLocation()
	{
	}

	protected static boolean isOpenOrMounted(Location loc)
	{
		return (loc instanceof Openable && ((Openable) loc).isOpen())
				|| (loc instanceof Mountable && ((Mountable) loc).isMounted());
	}

	protected static void setVisible(IconContextMenu menu, int itemId, boolean visible)
	{
		MenuItem mi = menu.findItem(itemId);
		if(mi != null)
			mi.setVisible(visible);
	}

	private static final String STATE_ACTION_PROCESSED = "com.brinetro.eds.android.ACTION_PROCESSED";

	private final BroadcastReceiver _locationClosedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A close broadcast can arrive before onActivityCreated has made the adapter.
			if(_locationsList != null)
				_locationsList.notifyDataSetChanged();
		}
	};

	private void showContextMenu(AdapterView.AdapterContextMenuInfo info)
	{
		IconContextMenu menu = new IconContextMenu(getActivity(), getContextMenuResId());
		menu.setOnIconContextItemSelectedListener(new IconContextMenu.IconContextItemSelectedListener()
		{
			@Override
			public void onIconContextItemSelected(MenuItem item)
			{
				// Icon menu items take the same path as platform context items.
				onContextItemSelected(item);
			}
		});
		onPrepareContextMenu(menu, info);
		menu.show(info);
	}

	private void openPending(Bundle params)
	{
		// Null when the params came from a single open rather than openAll.
		ArrayList<Uri> pending = params.getParcelableArrayList(ARG_PENDING_URIS);
		if(pending != null && !pending.isEmpty())
			openAll(pending, params);
	}
}
