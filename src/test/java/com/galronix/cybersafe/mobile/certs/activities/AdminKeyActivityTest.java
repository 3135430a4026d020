package com.galronix.cybersafe.mobile.certs.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.TextView;

import com.brinetro.eds.android.EdsApplication;
import com.brinetro.eds.android.settings.UserSettings;
import com.brinetro.eds.fs.std.StdFs;
import com.galronix.cybersafe.mobile.R;
import com.galronix.cybersafe.mobile.certs.CertManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.zip.ZipFile;

import static com.galronix.cybersafe.mobile.certs.activities.UserManagerActivityTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdminKeyActivityTest
{
	@Before
	public void setUp() throws Exception
	{
		_app = RuntimeEnvironment.getApplication();
		EdsApplication.setMasterPassword("master");
		UserSettings.getSettings(_app).saveSettingsProtectionKey();
		// Drops any manager left by an earlier test, so getCertManager() builds one for this
		// test's application.
		ReflectionHelpers.setStaticField(CertManager.class, "_instance", null);
		// Started as the file browser does, with the selection to go on with
		Intent i = new Intent(_app, AdminKeyActivity.class).putExtra("location_uri", Uri.parse("file:///sdcard"));
		_controller = Robolectric.buildActivity(AdminKeyActivity.class, i).setup();
		_activity = _controller.get();
	}

	@After
	public void tearDown()
	{
		EdsApplication.setMasterPassword(null);
		UserSettings.closeSettings();
	}

	@Test
	public void createsAdminKeyAndExportsPid() throws Exception
	{
		// The activity reports cancel until a key has been registered.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(_activity).getResultCode());
		((EditText)_activity.findViewById(R.id.admin_key_user_id)).setText("admin@example.com");
		((EditText)_activity.findViewById(R.id.admin_key_password)).setText("admin-pw");
		_activity.findViewById(R.id.admin_key_create).performClick();
		// The key is created in the background; completion is seen through the admin name in the
		// settings.
		waitFor(() -> "admin@example.com".equals(UserSettings.getSettings(_app).getAdminCertName()));
		assertTrue(CertManager.getCertManager().isCSIdRegistered("admin@example.com"));
		assertRegistered("admin@example.com");
		// A 2048-bit key, listed under its whole serial
		X509Certificate cert = CertManager.getCertManager().getEncryptionCerts("admin@example.com").get(0);
		assertEquals(2048, ((RSAPublicKey)cert.getPublicKey()).getModulus().bitLength());
		// The listed serial is hexadecimal; parsed in base 16, it must equal the certificate's
		// full serial.
		assertEquals(cert.getSerialNumber(), new BigInteger(CertManager.getCertManager().getCSIdInfo("admin@example.com").serial, 16));

		File dir = new File(_app.getCacheDir(), "export");
		dir.mkdirs();
		// Only the folder is picked; the file name is the user id followed by .pid.
		pick(R.id.admin_key_export, Uri.fromFile(dir));
		File pid = new File(dir, "admin@example.com.pid");
		waitFor(pid::exists);
		// The .pid is a zip archive that holds the user's .cer entry.
		ZipFile zf = new ZipFile(pid);
		assertNotNull(zf.getEntry("admin@example.com.cer"));
		zf.close();
	}

	@Test
	public void importsIdWithItsPasswordOnly() throws Exception
	{
		CertManager cm = CertManager.getCertManager();
		cm.createNewCSId("me@example.com", "my-pw");
		// With true, the export writes a .id file. The identity is deleted afterwards, so the
		// import has to register it again.
		cm.exportCSId(StdFs.getStdFs().getPath(_app.getCacheDir().getPath()), "me@example.com", true);
		cm.deleteCSId("me@example.com");
		Uri id = Uri.fromFile(new File(_app.getCacheDir(), "me@example.com.id"));

		// A wrong password shows a toast, sets no admin and leaves the result cancelled.
		importId(id, "wrong");
		assertNotNull(ShadowToast.getTextOfLatestToast());
		assertNull(UserSettings.getSettings(_app).getAdminCertName());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(_activity).getResultCode());
		importId(id, "my-pw");
		waitFor(() -> "me@example.com".equals(UserSettings.getSettings(_app).getAdminCertName()));
		assertRegistered("me@example.com");
	}

	private Application _app;
	private ActivityController<AdminKeyActivity> _controller;
	private AdminKeyActivity _activity;

	/**
	 * Clicks the button and answers the file manager it opens with the path.
	 */
	private void pick(int buttonId, Uri path)
	{
		_activity.findViewById(buttonId).performClick();
		// This takes the request off the started list, so the next pick answers the next request.
		ShadowActivity.IntentForResult picker = shadowOf(_activity).getNextStartedActivityForResult();
		shadowOf(_activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(path));
		// The activity is paused and resumed after the result, as when returning from the picker.
		_controller.pause().resume();
	}

	private void importId(Uri id, String password) throws Exception
	{
		pick(R.id.admin_key_import, id);
		// Lets the password dialog be shown before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment ask = (DialogFragment)_activity.getSupportFragmentManager().findFragmentByTag(AdminKeyActivity.IdPasswordDialog.TAG);
		((EditText)ask.getDialog().findViewById(android.R.id.edit)).setText(password);
		((android.app.AlertDialog)ask.getDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		// The import runs under a fragment with KeyTask.TAG; it has finished once that fragment is
		// gone.
		waitFor(() -> _activity.getSupportFragmentManager().findFragmentByTag(AdminKeyActivity.KeyTask.TAG) == null);
	}

	/**
	 * A registered key shows its name, sets RESULT_OK and hands back the location_uri the activity
	 * was started with, unchanged.
	 */
	private void assertRegistered(String name)
	{
		assertEquals(_activity.getString(R.string.admin_key_current, name),
				((TextView)_activity.findViewById(R.id.admin_key_name)).getText().toString());
		assertEquals(Activity.RESULT_OK, shadowOf(_activity).getResultCode());
		assertEquals(Uri.parse("file:///sdcard"), shadowOf(_activity).getResultIntent().getParcelableExtra("location_uri"));
	}
}
