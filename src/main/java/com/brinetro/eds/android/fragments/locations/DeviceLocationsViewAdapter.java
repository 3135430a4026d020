/*
 * Shows device storages with a phone icon for the device root and a card icon for every other
 * location, plus a total and free space summary.
 */
package com.brinetro.eds.android.fragments.locations;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.format.Formatter;

import com.galronix.cybersafe.mobile.R;
import com.brinetro.eds.android.helpers.locations.DeviceRootLocation;
import com.brinetro.eds.locations.Location;

import java.io.IOException;

class DeviceLocationsViewAdapter extends LocationsViewAdapter
{
	private Drawable _sdIcon, _deviceIcon;
	
	public DeviceLocationsViewAdapter(Context con)
	{		
		super(con);
		_sdIcon = con.getResources().getDrawable(R.drawable.ic_device_card);
		_deviceIcon = con.getResources().getDrawable(R.drawable.ic_device_phone);
	}

	@Override
	protected Drawable getIcon(Location l)
	{
		return 
			l instanceof DeviceRootLocation ?
				_deviceIcon
					: 
				_sdIcon;
	}
	
	@Override
	protected String formatInfoString(Location loc)
	{
		String info = null;
		try
		{
			// Starts empty so each line is appended only when its size is positive. If both sizes
			// are zero, the result is an empty string rather than null.
			info = "";
			long space = loc.getCurrentPath().getDirectory().getTotalSpace();
			if(space > 0)
		        info += String.format("%s: %s\n",getContext().getString(R.string.total_space), Formatter.formatFileSize(getContext(), space));
			space = loc.getCurrentPath().getDirectory().getFreeSpace();
			if(space > 0)
		        info += String.format("%s: %s",getContext().getString(R.string.free_space), Formatter.formatFileSize(getContext(), space));
		}
		catch (IOException e) 
		{
			// A read failure discards any partial text and returns null.
			info = null;
		}
		return info;
	}
}
