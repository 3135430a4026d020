package com.galronix.cybersafe.mobile.certs.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galronix.cybersafe.mobile.R;
import com.galronix.cybersafe.mobile.certs.CertManager;
import com.brinetro.eds.android.activities.filemanager.FileManagerActivity;
import com.brinetro.eds.android.dialogs.PasswordDialog;
import com.brinetro.eds.android.fragments.TaskFragment;
import com.brinetro.eds.android.helpers.ActivityResultHandler;
import com.brinetro.eds.android.helpers.CompatHelper;
import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.android.helpers.Preferences;
import com.brinetro.eds.android.helpers.ProgressDialogTaskFragmentCallbacks;
import com.brinetro.eds.android.helpers.locations.LocationsManagerSpec;
import com.brinetro.eds.android.settings.UserSettings;
import com.brinetro.eds.fs.Path;

/**
 * The admin's own identity, the key that cloud folders are encrypted for: create a new one,
 * import an .id file with its password, export the public .pid. Its name is kept as
 * admin_cert_name. The result is RESULT_OK once an admin key is registered, with the caller's
 * extras echoed back; a caller that waits for the result gets it as soon as the key is made.
 */
public class AdminKeyActivity extends ActionBarActivity implements TaskFragment.CallbacksProvider
{
	@Override
	public TaskFragment.TaskCallbacks getCallbacks(String fragmentTag)
	{
		// Only KeyTask gets callbacks; any other tag gets null.
		return KeyTask.TAG.equals(fragmentTag) ? new KeyTaskCallbacks() : null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		CompatHelper.setupActionBar(this);
		setContentView(R.layout.admin_key_activity);
		findViewById(R.id.admin_key_create).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				createKey();
			}
		});
		findViewById(R.id.admin_key_import).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				selectPath(REQUEST_IMPORT_KEY_PATH);
			}
		});
		findViewById(R.id.admin_key_export).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				selectPath(REQUEST_EXPORT_PATH);
			}
		});
		updateView();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data)
	{
		// A cancelled picker, or a result without a chosen path, goes to the default handling.
		if(resultCode != RESULT_OK || data == null || data.getData() == null)
		{
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		if(requestCode == REQUEST_IMPORT_KEY_PATH)
			_resHandler.addResult(new Runnable()
			{
				@Override
				public void run()
				{
					IdPasswordDialog.newInstance(data.getData()).show(getSupportFragmentManager(), IdPasswordDialog.TAG);
				}
			});
		else if(requestCode == REQUEST_EXPORT_PATH)
			_resHandler.addResult(new Runnable()
			{
				@Override
				public void run()
				{
					// Export takes the current admin name. Its button is enabled only when one is
					// registered.
					startTask(KeyTask.OP_EXPORT, getAdminName(), null, data.getData());
				}
			});
		else
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResumeFragments()
	{
		super.onResumeFragments();
		_resHandler.handle();
	}

	/**
	 * Asks for the password of the chosen .id file, then imports it as the admin key.
	 */
	public static class IdPasswordDialog extends PasswordDialog
	{
		public static final String TAG = "IdPasswordDialog";

		public static IdPasswordDialog newInstance(Uri idFileUri)
		{
			Bundle args = new Bundle();
			args.putParcelable(LocationsManagerSpec.ARG_LOCATION_URI, idFileUri);
			IdPasswordDialog d = new IdPasswordDialog();
			d.setArguments(args);
			return d;
		}

		@Override
		protected void usePassword(char[] password)
		{
			((AdminKeyActivity)getActivity()).startTask(KeyTask.OP_IMPORT, null, new String(password),
					(Uri)getArguments().getParcelable(LocationsManagerSpec.ARG_LOCATION_URI));
		}
	}

	/**
	 * Creates, imports or exports the admin key off the UI thread; the result is the admin key
	 * name for create and import.
	 */
	public static class KeyTask extends TaskFragment
	{
		public static final String TAG = "AdminKeyTask";
		static final String OP_CREATE = "create", OP_IMPORT = "import", OP_EXPORT = "export";

		@Override
		protected void doWork(TaskState state) throws Exception
		{
			Bundle args = getArguments();
			String op = args.getString(ARG_OP);
			String name = args.getString(ARG_NAME);
			String password = args.getString(ARG_PASSWORD);
			CertManager cm = CertManager.getCertManager();
			if(OP_CREATE.equals(op))
			{
				// A registered name is not overwritten: its key may still be needed
				if(cm.isCSIdRegistered(name))
					throw new CertManager.CertManagerException("User with the same name already exists: " + name);
				// The password given here protects the new key.
				cm.createNewCSId(name, password);
				state.setResult(name);
			}
			else
			{
				Path path = LocationsManagerSpec.getLocationsManager().getLocation(
						(Uri)args.getParcelable(LocationsManagerSpec.ARG_LOCATION_URI)).getCurrentPath();
				if(OP_IMPORT.equals(op))
					state.setResult(cm.importCSId(path, password, true).get(0));
				else
					cm.exportCSId(path, name, false);
			}
		}
	}

	private static final int REQUEST_IMPORT_KEY_PATH = 1, REQUEST_EXPORT_PATH = 2;
	private static final String ARG_OP = "op", ARG_NAME = "name", ARG_PASSWORD = "password";

	private final ActivityResultHandler _resHandler = new ActivityResultHandler();

	private class KeyTaskCallbacks extends ProgressDialogTaskFragmentCallbacks
	{
		KeyTaskCallbacks()
		{
			super(AdminKeyActivity.this, R.string.loading);
		}

		@Override
		public void onCompleted(Bundle args, TaskFragment.Result result)
		{
			super.onCompleted(args, result);
			try
			{
				Object name = result.getResult();
				// A name means create or import; null means export.
				if(name != null)
					setAdminKey((String)name);
				else
					Toast.makeText(AdminKeyActivity.this, R.string.admin_key_exported, Toast.LENGTH_LONG).show();
			}
			catch(Throwable e)
			{
				Logger.showAndLog(e);
			}
		}
	}

	private void createKey()
	{
		String name = ((EditText)findViewById(R.id.admin_key_user_id)).getText().toString().trim();
		EditText pe = (EditText)findViewById(R.id.admin_key_password);
		// Both fields are required. Only the name is trimmed, so spaces in the password count.
		if(name.isEmpty() || pe.length() == 0)
		{
			Toast.makeText(this, R.string.admin_key_enter_id_and_password, Toast.LENGTH_LONG).show();
			return;
		}
		startTask(KeyTask.OP_CREATE, name, pe.getText().toString(), null);
		// The field is cleared once the task arguments hold the password.
		pe.setText("");
	}

	private void selectPath(int requestCode)
	{
		// An .id file to import, or the folder to export into
		boolean export = requestCode == REQUEST_EXPORT_PATH;
		try
		{
			FileManagerActivity.selectPath(this, null, requestCode, false, !export, export, export);
		}
		catch(Exception e)
		{
			Logger.showAndLog(e);
		}
	}

	private void startTask(String op, String name, String password, Uri uri)
	{
		Bundle args = new Bundle();
		args.putString(ARG_OP, op);
		args.putString(ARG_NAME, name);
		args.putString(ARG_PASSWORD, password);
		// The URI is null for create, which reads no file.
		args.putParcelable(LocationsManagerSpec.ARG_LOCATION_URI, uri);
		KeyTask task = new KeyTask();
		task.setArguments(args);
		getSupportFragmentManager().beginTransaction().add(task, KeyTask.TAG).commit();
	}

	private void setAdminKey(String name)
	{
		// commit() writes at once, so updateView right after already sees the new name.
		UserSettings.getSettings(this).getSharedPreferences().edit().putString(Preferences.ADMIN_CERT_NAME, name).commit();
		updateView();
		// A caller waiting for the key goes on with it at once
		if(getCallingActivity() != null)
			finish();
	}

	/**
	 * The registered admin key name, or null.
	 */
	private String getAdminName()
	{
		String name = UserSettings.getSettings(this).getAdminCertName();
		try
		{
			// A stored name without a registered key, or no master password yet, counts as no
			// admin key.
			return name != null && CertManager.getCertManager().isCSIdRegistered(name) ? name : null;
		}
		catch(CertManager.MasterPasswordIsNotSetException e)
		{
			return null;
		}
	}

	private void updateView()
	{
		String name = getAdminName();
		((TextView)findViewById(R.id.admin_key_name)).setText(
				name == null ? getString(R.string.admin_key_none) : getString(R.string.admin_key_current, name));
		findViewById(R.id.admin_key_export).setEnabled(name != null);
		Intent res = new Intent();
		// The caller's extras are echoed back, so it can tell which request the result belongs to.
		if(getIntent().getExtras() != null)
			res.putExtras(getIntent().getExtras());
		// The result is set on every update, so leaving with Back after a key was made still
		// reports RESULT_OK.
		setResult(name != null ? RESULT_OK : RESULT_CANCELED, res);
	}
}
