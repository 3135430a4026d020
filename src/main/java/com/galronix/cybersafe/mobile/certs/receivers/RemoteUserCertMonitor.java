/*
 * Broadcast receiver for the monitor alarm: getAlarmIntent builds the PendingIntent used both to
 * schedule and to cancel the alarm, and each broadcast calls FileOpsService.tryImportCerts.
 */
package com.galronix.cybersafe.mobile.certs.receivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinetro.eds.android.service.FileOpsService;

public class RemoteUserCertMonitor extends BroadcastReceiver
{

	public static PendingIntent getAlarmIntent(Context context)
	{		
		return PendingIntent.getBroadcast(context, 0, new Intent(context, RemoteUserCertMonitor.class), 0);
	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		FileOpsService.tryImportCerts(context);
		
	}

}
