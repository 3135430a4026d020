/*
 * Works through the remote-user monitor list and tries to import each user's certificate from the
 * server, notifying on success. It builds a new list that keeps users still to watch: failed
 * imports inside their time window, plus users left unchecked after cancel(). The new list
 * replaces the stored one. When it is empty, the repeating alarm is cancelled so checks stop.
 */
package com.galronix.cybersafe.mobile.certs.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.galronix.cybersafe.mobile.R;
import com.galronix.cybersafe.mobile.certs.CertManager;
import com.galronix.cybersafe.mobile.certs.receivers.RemoteUserCertMonitor;
import com.galronix.cybersafe.mobile.certs.tasks.ImportCertFromServerTask;
import com.brinetro.eds.Settings;
import com.brinetro.eds.android.activities.LocationsListActivity;
import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.android.helpers.Preferences;
import com.brinetro.eds.android.service.FileOpsService;
import com.brinetro.eds.android.service.Result;
import com.brinetro.eds.android.service.Task;
import com.brinetro.eds.android.settings.UserSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class RemoteUserCertMonitorTask implements Task
{

	@Override
	public Object doWork(Context context, Intent intent) throws Throwable
	{
		UserSettings settings = UserSettings.getSettings(context);
		// Collects only the users to keep; the stored list is replaced wholesale at the end.
		ArrayList<Settings.UserMonitorInfo> newList = new ArrayList<>();
		for(Settings.UserMonitorInfo um: settings.getRemoteUsersMonitorList())
		{
			// Users not checked yet stay monitored
			if(_isCancelled)
			{
				newList.add(um);
				continue;
			}
			// An exception thrown here leaves doWork before setRemoteUsersMonitorList, so the
			// stored list stays unchanged for the next run.
			boolean impRes = tryImportCert(context, um.userId);
			// A user is kept only if the import failed and start time plus
			// REMOTE_USER_MONITOR_MAX_TIME is still in the future. For example, with a 48-hour
			// maximum and monitoring begun 10 hours ago, the deadline is 38 hours ahead, so the
			// user stays.
			if(impRes)
				showNotification(context, um.userId);
			// Keep monitoring for 48 hours after the start
			if(!impRes && 
					new Date(um.monitorStartTime.getTime() + Preferences.REMOTE_USER_MONITOR_MAX_TIME).after(new Date()))
				newList.add(um);

		}
		// No one left to watch, so the alarm is stopped; the offer dialog schedules it again when
		// it adds a user.
		if(newList.isEmpty())
			unregisterMonitor(context);
		settings.setRemoteUsersMonitorList(newList);
		return null;
	}

	@Override
	public void onCompleted(Result result) 
	{
		try
		{
			// Called only so that a failure it throws gets logged; doWork returns null.
			result.getResult();
		}
		catch(Throwable e)
		{
			Logger.log(e);
		}
	}

	@Override
	public void cancel() 
	{
		// volatile so the loop in doWork sees the change from another thread; an import already
		// running is not interrupted.
		_isCancelled = true;
	}

	private volatile boolean _isCancelled;

	private boolean tryImportCert(Context context, String userId) throws IOException, CertManager.CertManagerException
	{
		return ImportCertFromServerTask.tryImportCert(context, userId);
	}
	
	private void showNotification(Context context, String userId)
	{
		// The small icon is chosen by API level; tapping opens LocationsListActivity and
		// auto-cancel removes the notification.
		NotificationCompat.Builder mBuilder =
			    new NotificationCompat.Builder(context)
			    .setSmallIcon(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP 
			    		? R.drawable.notification_icon : R.drawable.icon)
			    .setContentText(context.getString(R.string.user_cert_imported_notification, userId))				    
			    .setContentIntent(PendingIntent.getActivity(
			    		context, 
			    		0,
			    		new Intent(context, LocationsListActivity.class), 
			    		0))
			    .setAutoCancel(true);
		NotificationManager mNotificationManager = 
			    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A new id for each notification, so several imported users show separately instead of
		// replacing one another.
		mNotificationManager.notify(FileOpsService.getNewNotificationId(), mBuilder.build());
	}
	
	private void unregisterMonitor(Context context)
	{
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// AlarmManager.cancel matches an equal PendingIntent, so this must come from the same
		// getAlarmIntent used when scheduling.
		am.cancel(RemoteUserCertMonitor.getAlarmIntent(context));
	}
}
