package com.brinetro.eds.android.helpers.locations;

import android.content.Context;
import android.os.Environment;

import com.brinetro.eds.locations.DeviceBasedLocation;
import com.galronix.cybersafe.mobile.R;

/**
 * The device's own shared storage ("internal memory"), as opposed to memory cards.
 */
public class DeviceRootLocation extends DeviceBasedLocation
{
	public DeviceRootLocation(Context context)
	{
		super(Environment.getExternalStorageDirectory().getPath(), context.getString(R.string.internal_memory));
	}
}
