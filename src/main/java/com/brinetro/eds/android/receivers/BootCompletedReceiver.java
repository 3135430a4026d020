package com.brinetro.eds.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinetro.eds.android.activities.LocationsListActivity;
import com.brinetro.eds.android.helpers.Preferences;
import com.brinetro.eds.android.helpers.locations.LocationsManagerSpec;
import com.brinetro.eds.android.settings.UserSettings;
import com.brinetro.eds.locations.ContainerBasedLocation;

/**
 * When the device has started and a mount mode is set, mounts each stored container marked
 * "mount on boot" through the launcher's MOUNT_LOCATION action, which asks for the passwords that
 * are not saved.
 */
public class BootCompletedReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// With no mount mode set, nothing is mounted, not even containers marked "mount on boot".
		if(UserSettings.getSettings(context).getMountMode() == Preferences.MOUNT_MODE_NONE)
			return;
		for(ContainerBasedLocation cont : LocationsManagerSpec.getLocationsManager().getLoadedContainers())
			if(cont.getExternalSettings().getMountOnBoot())
				context.startActivity(new Intent(LocationsListActivity.ACTION_MOUNT_LOCATION, cont.getLocationUri(), context, LocationsListActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
