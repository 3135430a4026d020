/*
 * Shows a dialog that offers to watch for a remote user's certificate and to email that user. The
 * factory keeps the email in the fragment's arguments. button1 only cancels the dialog. button2
 * reads the email back and adds it to the remote-user monitor list in user settings. It then
 * schedules a repeating wake-up alarm aimed at RemoteUserCertMonitor, shows a toast, starts an
 * email to the user and dismisses.
 */
package com.galronix.cybersafe.mobile.certs.dialogs;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.galronix.cybersafe.mobile.R;
import com.galronix.cybersafe.mobile.certs.receivers.RemoteUserCertMonitor;
import com.brinetro.eds.android.helpers.Preferences;
import com.brinetro.eds.android.helpers.Util;
import com.brinetro.eds.android.settings.UserSettings;

public class InstallCSEmailOfferDialog extends DialogFragment {

	public static final String TAG = "AskUserIdDialog";
	
	/**
	 * The email goes into the arguments bundle so it survives fragment re-creation; the button2
	 * handler reads it back under the same key.
	 */
	public static InstallCSEmailOfferDialog newInstance(String userEmail)
	{
		Bundle args = new Bundle();
        args.putString("com.galronix.cybersafe.mobile.USER_ID", userEmail);   

		InstallCSEmailOfferDialog dialog = new InstallCSEmailOfferDialog();
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set in onCreate so the untitled Dialog style is in place before the dialog window is
		// built.
		setStyle(STYLE_NO_TITLE, R.style.Dialog);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.install_cs_email_offer_dialog, container);
		view.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel path: nothing is stored or scheduled, and cancel() also fires any cancel
				// listener.
				getDialog().cancel();
			}
		});
		view.findViewById(android.R.id.button2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String email = getArguments().getString("com.galronix.cybersafe.mobile.USER_ID");
				// The user is put on the monitor list before the alarm is scheduled, because the
				// first alarm fires only one second later.
				addUserToMonitorList(email);
				startUserMonitor();
				Toast.makeText(getActivity(), R.string.user_cert_available, Toast.LENGTH_LONG).show();
				sendNotificationEmail(email);
				dismiss();
			}
		});
		
		return view;
	}
	
	private void addUserToMonitorList(String userId)
	{
		UserSettings settings = UserSettings.getSettings(getActivity());
		settings.addUserToMonitorList(userId);
	}
	
	private void startUserMonitor()
	{
		// ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device. Inexact repeating lets
		// the system shift firings, so the period is approximate. Scheduling again with an equal
		// PendingIntent replaces the earlier alarm instead of adding one.
		AlarmManager am = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
		// First check in a second, then every 30 minutes
		am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, Preferences.REMOTE_USER_MONITOR_PERIOD, RemoteUserCertMonitor.getAlarmIntent(getActivity()));
	}
	
	private void sendNotificationEmail(String email)
	{
		// Subject and body both come from string resources; the body template is formatted with
		// one string argument.
		sendEmail(getString(R.string.encrypted_shared_files_are_available), 
				getString(R.string.new_user_email_notification, "https://play.google.com/store/apps/details?id=com.galronix.cybersafe.mobile"), 
				email);
	}
	
	private void sendEmail(String subject, String text, String ... recepients)
	{
		// The varargs allow one or several recipients, all passed on to Util.sendEmail together.
		Util.sendEmail(getActivity(), subject, text, true, recepients);		
	}

}
