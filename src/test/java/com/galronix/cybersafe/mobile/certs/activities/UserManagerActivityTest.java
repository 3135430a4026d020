package com.galronix.cybersafe.mobile.certs.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.ActionMode;
import android.widget.EditText;
import android.widget.ListView;

import com.brinetro.eds.Settings;
import com.brinetro.eds.android.EdsApplication;
import com.brinetro.eds.android.service.FileOpsService;
import com.brinetro.eds.android.settings.UserSettings;
import com.brinetro.eds.fs.ftp.CertServer;
import com.brinetro.eds.fs.std.StdFs;
import com.galronix.cybersafe.mobile.R;
import com.galronix.cybersafe.mobile.certs.CertManager;
import com.galronix.cybersafe.mobile.certs.UserInfo;
import com.galronix.cybersafe.mobile.certs.dialogs.InstallCSEmailOfferDialog;
import com.galronix.cybersafe.mobile.certs.receivers.RemoteUserCertMonitor;
import com.galronix.cybersafe.mobile.certs.service.RemoteUserCertMonitorTask;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserManagerActivityTest
{
	@Before
	public void setUp() throws Exception
	{
		_app = RuntimeEnvironment.getApplication();
		// The master password and protection key must exist before the manager reads or writes the
		// settings.
		EdsApplication.setMasterPassword("master");
		UserSettings.getSettings(_app).saveSettingsProtectionKey();
		// The manager of an earlier test's application must not be reused
		ReflectionHelpers.setStaticField(CertManager.class, "_instance", null);
		_cm = CertManager.getCertManager();
	}

	@After
	public void tearDown()
	{
		// Only the server test starts an FTP server.
		if(_server != null)
			_server.stop();
		EdsApplication.setMasterPassword(null);
		UserSettings.closeSettings();
	}

	@Test
	public void importPidFromFileListsUser() throws Exception
	{
		// The identity is exported and then deleted, so the list starts empty and only the import
		// can add it.
		File pid = exportedPid("bob@example.com", _app.getCacheDir());
		start(null);
		assertEquals("[]", listed());
		shadowOf(_activity).clickMenuItem(R.id.action_add_user);
		ShadowActivity.IntentForResult picker = shadowOf(_activity).getNextStartedActivityForResult();
		// Answers the file picker with the .pid file's URI.
		shadowOf(_activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pid)));
		_controller.pause().resume();
		waitFor(() -> listed().equals("[bob@example.com]"));
	}

	@Test
	public void importFromServerOrInviteAndMonitor() throws Throwable
	{
		File home = Files.createTempDirectory("ftp").toFile();
		// The .pid goes under home/pids, the folder the server is started on.
		exportedPid("alice@example.com", new File(home, "pids"));
		_server = CertServer.start(_app, home);
		start(null);
		askUserId("alice@example.com");
		waitFor(() -> listed().equals("[alice@example.com]"));
		assertTrue(_cm.isCSIdRegistered("alice@example.com"));

		// No certificate on the server: the invitation is offered
		askUserId("carol@example.com");
		waitFor(() -> dialog(InstallCSEmailOfferDialog.TAG) instanceof InstallCSEmailOfferDialog);
		// In this dialog, button2 sends the invitation: the user is monitored, an alarm is set and
		// a mail chooser starts.
		dialog(InstallCSEmailOfferDialog.TAG).getDialog().findViewById(android.R.id.button2).performClick();
		assertEquals("carol@example.com", UserSettings.getSettings(_app).getRemoteUsersMonitorList().get(0).userId);
		assertNotNull(shadowOf(_app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
		// The mail intent is wrapped in EXTRA_INTENT of the started chooser intent.
		Intent mail = shadowOf(_app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[]{"carol@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		// The monitor keeps watching for 48 hours, and imports the certificate once it appears
		List<Settings.UserMonitorInfo> monitored = UserSettings.getSettings(_app).getRemoteUsersMonitorList();
		Settings.UserMonitorInfo old = new Settings.UserMonitorInfo();
		old.userId = "dave@example.com";
		// Started 49 h ago, one hour past the 48 h window, so the run drops dave and keeps carol,
		// leaving 1 entry.
		old.monitorStartTime = new Date(System.currentTimeMillis() - 49 * 3600 * 1000L);
		monitored.add(old);
		UserSettings.getSettings(_app).setRemoteUsersMonitorList(monitored);
		runMonitor();
		assertEquals(1, UserSettings.getSettings(_app).getRemoteUsersMonitorList().size());
		// A cancelled run keeps the users it didn't check, and their alarm
		RemoteUserCertMonitorTask cancelled = new RemoteUserCertMonitorTask();
		cancelled.cancel();
		// Cancelled before doWork, the run checks nobody.
		cancelled.doWork(_app, new Intent());
		assertEquals(1, UserSettings.getSettings(_app).getRemoteUsersMonitorList().size());
		assertNotNull(shadowOf(_app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
		assertFalse(_cm.isCSIdRegistered("carol@example.com"));
		// Carol's certificate now appears on the server. The next run imports it, empties the
		// list, removes the alarm and posts a notification.
		exportedPid("carol@example.com", new File(home, "pids"));
		runMonitor();
		assertTrue(_cm.isCSIdRegistered("carol@example.com"));
		assertTrue(UserSettings.getSettings(_app).getRemoteUsersMonitorList().isEmpty());
		assertNull(shadowOf(_app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
		Notification n = shadowOf(_app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		assertEquals(_app.getString(R.string.user_cert_imported_notification, "carol@example.com"), shadowOf(n).getContentText());
	}

	/**
	 * The alarm's broadcast: the receiver starts the file operations service, which runs the
	 * monitor task until it stops itself.
	 */
	private void runMonitor() throws Exception
	{
		new RemoteUserCertMonitor().onReceive(_app, new Intent());
		// Builds the service from the intent the receiver started, then delivers one start command
		// (flags 0, start id 1).
		ServiceController<FileOpsService> c = Robolectric.buildService(FileOpsService.class,
				shadowOf(_app).getNextStartedService()).create().startCommand(0, 1);
		// The task runs off the main thread, so this waits until the service stops itself.
		waitFor(() -> shadowOf(c.get()).isStoppedBySelf());
		c.destroy();
	}

	@Test
	public void groupOfTwoUsersIsMadeAndSelectedForSharing() throws Exception
	{
		_cm.createNewCSId("u1@example.com", "pw");
		_cm.createNewCSId("u2@example.com", "pw");
		start(UserManagerActivity.ACTION_SELECT_USERS);
		waitFor(() -> listed().equals("[u1@example.com, u2@example.com]"));
		// With two users checked, the activity asks for a group name; button2 accepts it, and the
		// activity finishes with the group selected.
		check(0, 1).performIdentifierAction(R.id.action_select_users, 0);
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment ask = dialog("AskUserGroupNameDialog");
		((EditText)ask.getDialog().findViewById(android.R.id.edit)).setText("team");
		ask.getDialog().findViewById(android.R.id.button2).performClick();
		waitFor(() -> _activity.isFinishing());
		assertSelected("team");

		// The new group is listed first and stands for its members
		start(UserManagerActivity.ACTION_SELECT_USERS);
		waitFor(() -> listed().equals("[team, u1@example.com, u2@example.com]"));
		// Checking the group alone selects its members without asking, so the activity is already
		// finishing.
		check(0).performIdentifierAction(R.id.action_select_users, 0);
		assertTrue(_activity.isFinishing());
		assertSelected("team");
	}

	@Test
	public void deletesUserAndGroup() throws Exception
	{
		_cm.createNewCSId("u1@example.com", "pw");
		_cm.createNewCSId("u2@example.com", "pw");
		_cm.createUserGroup("team", Arrays.asList("u1@example.com", "u2@example.com"));
		start(null);
		waitFor(() -> listed().equals("[team, u1@example.com, u2@example.com]"));
		// Rows 0 and 1 are team and u1, which removes both and also unregisters u1's identity.
		check(0, 1).performIdentifierAction(R.id.action_remove_users, 0);
		waitFor(() -> listed().equals("[u2@example.com]"));
		assertFalse(_cm.isCSIdRegistered("u1@example.com"));
	}

	private Application _app;
	private CertManager _cm;
	private FtpServer _server;
	private ActivityController<UserManagerActivity> _controller;
	private UserManagerActivity _activity;

	/**
	 * An identity made here, exported as a .pid into dir and removed again.
	 */
	private File exportedPid(String user, File dir) throws Exception
	{
		dir.mkdirs();
		_cm.createNewCSId(user, "pw");
		_cm.exportCSId(StdFs.getStdFs().getPath(dir.getPath()), user, false);
		_cm.deleteCSId(user);
		return new File(dir, user + ".pid");
	}

	private void start(String action) throws Exception
	{
		// A null action means plain management. The "container" extra must come back unchanged in
		// the result.
		Intent i = new Intent(_app, UserManagerActivity.class).setAction(action).putExtra("container", "c");
		_controller = Robolectric.buildActivity(UserManagerActivity.class, i).setup();
		_activity = _controller.get();
		// The list's adapter is set asynchronously, so this waits for it before the list is read.
		waitFor(() -> listView().getAdapter() != null);
	}

	private ListView listView()
	{
		return ((UserManagerActivity.PlaceholderFragment)_activity.getSupportFragmentManager()
				.findFragmentById(R.id.primaryFragmentContainer)).getListView();
	}

	private String listed()
	{
		List<String> ids = new ArrayList<>();
		ListView lv = listView();
		// Gives "[]" while the adapter is null.
		for(int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
			ids.add(((UserInfo)lv.getItemAtPosition(i)).id);
		return ids.toString();
	}

	/**
	 * Checks the rows as a long press does; the list's action mode menu offers the actions.
	 */
	private android.view.Menu check(int... positions)
	{
		for(int p : positions)
			listView().setItemChecked(p, true);
		// Read through reflection, since the list has no public getter for it; it is set once a
		// row is checked in modal multiple choice.
		return ((ActionMode)ReflectionHelpers.getField(listView(), "mChoiceActionMode")).getMenu();
	}

	private DialogFragment dialog(String tag)
	{
		return (DialogFragment)_activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private void askUserId(String id) throws Exception
	{
		shadowOf(_activity).clickMenuItem(R.id.action_import_user_from_server);
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment ask = dialog("AskUserIdDialog");
		((EditText)ask.getDialog().findViewById(android.R.id.edit)).setText(id);
		ask.getDialog().findViewById(android.R.id.button2).performClick();
	}

	private void assertSelected(String group)
	{
		ShadowActivity sa = shadowOf(_activity);
		assertEquals(Activity.RESULT_OK, sa.getResultCode());
		assertEquals(Arrays.asList("u1@example.com", "u2@example.com"),
				sa.getResultIntent().getStringArrayListExtra(UserManagerActivity.ARG_SELECTED_USERS));
		assertEquals(group, sa.getResultIntent().getStringExtra(UserManagerActivity.ARG_USER_GROUP_NAME));
		assertEquals("c", sa.getResultIntent().getStringExtra("container"));
	}

	/**
	 * Waits up to 1000 rounds of idling the main looper and sleeping 10 ms, about 10 s, then fails
	 * the test. AdminKeyActivityTest uses it too.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception
	{
		for(int i = 0; i < 1000; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if(condition.call())
				return;
			Thread.sleep(10);
		}
		fail("timed out");
	}
}
