package com.brinetro.eds.android.fragments.locations;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;

import com.brinetro.eds.android.helpers.iconcontextmenu.IconContextMenu;
import com.brinetro.eds.android.helpers.Preferences;
import com.brinetro.eds.locations.Location;
import com.brinetro.eds.locations.Mountable;
import com.galronix.cybersafe.mobile.R;

/**
 * A tab of locations that can also be mounted for other apps (when a mount mode is set): the
 * location's menu offers "mount", which opens the location and mounts it with the tab's
 * opening task.
 */
public abstract class MountableLocationCategoryFragment extends OpenableLocationCategoryFragment
{
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// Every other item goes to the open, close, properties and remove handling.
		if(menuItem.getItemId() != R.id.mountLocationMenuItem)
			return super.onContextItemSelected(menuItem);
		Bundle params = new Bundle();
		params.putBoolean(MountableLocationTask.ARG_SHOULD_MOUNT, true);
		// The flag rides in the opener's arguments, which the opening task reads.
		openLocation(_locationsList.getItem(((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position), params);
		return true;
	}

	@Override
	protected abstract MountableLocationTask getOpeningTask();

	@Override
	protected void onPrepareContextMenu(IconContextMenu menu, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onPrepareContextMenu(menu, menuInfo);
		Location loc = _locationsList.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
		// The base menu hides mount; here it shows only when a mount mode is set and the location
		// is mountable and not yet mounted.
		setVisible(menu, R.id.mountLocationMenuItem,
				_settings.getMountMode() != Preferences.MOUNT_MODE_NONE && loc instanceof Mountable && !((Mountable) loc).isMounted());
	}

	/**
	 * A location mounted from the list (or on start) stays in the list; other opens go on as
	 * usual.
	 */
	@Override
	protected void onLocationOpened(Location location, Bundle params)
	{
		// A MOUNT_LOCATION launch still ends with the result. Other mounts only refresh the row.
		if(params.getBoolean(MountableLocationTask.ARG_SHOULD_MOUNT) && !isActionMountLocation())
			_locationsList.notifyDataSetChanged();
		else
			super.onLocationOpened(location, params);
	}
}
