package com.brinetro.eds.android.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.brinetro.eds.Settings;
import com.brinetro.eds.android.dialogs.OverwriteContainerDialog;
import com.brinetro.eds.android.errors.UserException;
import com.brinetro.eds.android.fragments.TaskFragment;
import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.android.helpers.ProgressDialogTaskFragmentCallbacks;
import com.brinetro.eds.android.helpers.locations.ContainerBasedLocationSpec;
import com.brinetro.eds.android.helpers.locations.LocationsManagerSpec;
import com.brinetro.eds.android.settings.ButtonPropertyEditor;
import com.brinetro.eds.android.settings.IntPropertyEditor;
import com.brinetro.eds.android.settings.PathPropertyEditor;
import com.brinetro.eds.android.settings.PropertyEditor;
import com.brinetro.eds.android.settings.PropertiesManager;
import com.brinetro.eds.android.settings.UserSettings;
import com.brinetro.eds.container.EdsContainer;
import com.brinetro.eds.container.VeraCryptVolumeLayout;
import com.brinetro.eds.locations.ContainerBasedLocation;
import com.brinetro.eds.locations.DeviceBasedLocation;
import com.galronix.cybersafe.mobile.R;

import java.io.File;
import java.util.Arrays;

/**
 * Makes a new container: the file's path, its size in megabytes and the password (asked twice,
 * keyfiles may be added). An existing file is overwritten only after OverwriteContainerDialog.
 * The new container joins the locations list (stored unless history is never saved), and the
 * result is RESULT_OK with the container's location URI as the data.
 */
public class CreateContainerActivity extends FragmentActivity implements PropertyEditor.Host, TaskFragment.CallbacksProvider
{
	/**
	 * Creates the container file and adds the container to the locations list; the result is
	 * its location URI. Arguments: the password screen's result, ARG_PATH and ARG_SIZE.
	 */
	public static class CreateContainerTask extends TaskFragment
	{
		public static final String TAG = "CreateContainerTask";
		public static final String ARG_PATH = "path";
		public static final String ARG_SIZE = "size";

		@Override
		protected void initTask(FragmentActivity activity)
		{
			// The application context, so the task keeps no activity that may be recreated while
			// it runs.
			_context = activity.getApplicationContext();
		}

		@Override
		protected void doWork(TaskState state) throws Exception
		{
			LocationsManagerSpec lm = LocationsManagerSpec.getLocationsManager();
			Settings settings = UserSettings.getSettings(_context);
			DeviceBasedLocation file = new DeviceBasedLocation(getArguments().getString(ARG_PATH));
			// pass is zeroed after use, even when creating the container fails.
			byte[] pass = PasswordActivity.getPasswordWithAppliedKeyfiles(lm, getArguments());
			try
			{
				// The size is in bytes. The container is closed at once; the new location below
				// refers to the file, not to this object.
				EdsContainer.create(file.getCurrentPath(), getArguments().getLong(ARG_SIZE), pass, null).close(false);
			}
			finally
			{
				Arrays.fill(pass, (byte) 0);
			}
			// an overwritten container leaves the list
			for(ContainerBasedLocation old : lm.getLoadedContainers())
				if(old.getContainerLocation().getLocationUri().equals(file.getLocationUri()))
					lm.removeLocation(old);
			ContainerBasedLocationSpec cont = new ContainerBasedLocationSpec(file, _context, settings);
			cont.getExternalSettings().setTitle(cont.getTitle());
			cont.getExternalSettings().setContainerFormatName(VeraCryptVolumeLayout.FORMAT_NAME);
			// When history is never saved, the location is added for this run only: its settings
			// aren't written and addNewLocation is told not to store it.
			boolean store = !settings.neverSaveHistory();
			if(store)
				cont.saveExternalSettings();
			lm.addNewLocation(cont, store);
			// This URI becomes the activity result's data in onCompleted.
			state.setResult(cont.getLocationUri());
		}

		private Context _context;
	}

	/**
	 * Checks the entries and starts the creating task; an existing file is first offered for
	 * overwriting unless overwrite is set.
	 */
	public void startCreateContainerTask(boolean overwrite)
	{
		try
		{
			// Moves the editors' text into _path and _sizeMb before they are checked.
			_propertiesManager.saveProperties();
			if(_path.isEmpty())
				throw new UserException(this, R.string.err_container_path_is_empty);
			// Zero and negative sizes are refused.
			if(_sizeMb <= 0)
				throw new UserException(this, R.string.err_invalid_container_size);
			if(_passData == null)
				throw new UserException(this, R.string.container_password_not_set);
			// Returns without starting anything. Creating the file then needs another call with
			// overwrite true.
			if(!overwrite && new File(_path).exists())
			{
				OverwriteContainerDialog.showDialog(getSupportFragmentManager());
				return;
			}
			// A copy, so the task's arguments carry the password and keyfiles while _passData
			// stays unchanged.
			Bundle args = new Bundle(_passData);
			args.putString(CreateContainerTask.ARG_PATH, _path);
			// Megabytes to bytes in long arithmetic. 10 MB is 10485760 bytes; 4096 MB would be
			// 4294967296, too large for int.
			args.putLong(CreateContainerTask.ARG_SIZE, _sizeMb * 1024L * 1024L);
			CreateContainerTask task = new CreateContainerTask();
			task.setArguments(args);
			// A fragment without a view; its progress and result go through getCallbacks.
			getSupportFragmentManager().beginTransaction().add(task, CreateContainerTask.TAG).commit();
		}
		catch(Exception e)
		{
			Logger.showErrorMessage(this, e);
		}
	}

	@Override
	public TaskFragment.TaskCallbacks getCallbacks(String fragmentTag)
	{
		return new ProgressDialogTaskFragmentCallbacks(this, R.string.creating_container)
		{
			@Override
			public void onCompleted(Bundle args, TaskFragment.Result result)
			{
				super.onCompleted(args, result);
				// An error here is shown and logged, and the activity stays open.
				try
				{
					setResult(RESULT_OK, new Intent().setData((Uri) result.getResult()));
					finish();
				}
				catch(Throwable e)
				{
					Logger.showAndLog(e);
				}
			}
		};
	}

	@Override
	public Context getContext()
	{
		return this;
	}

	@Override
	public PropertiesManager getPropertiesManager()
	{
		return _propertiesManager;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.create_new_container);
		setContentView(R.layout.settings_simple_page);
		// Defaults to <internal memory>/new container.hc.
		_path = LocationsManagerSpec.getInternalMemoryLocation(this).getLocationUri().getPath() + "/" + DEFAULT_FILE_NAME;
		_propertiesManager.initListView((ListView) findViewById(android.R.id.list));
		_propertiesManager.addProperty(new ContainerPathEditor());
		_propertiesManager.addProperty(new IntPropertyEditor(this, R.string.container_size_mb, 0)
		{
			@Override
			protected int loadValue()
			{
				return _sizeMb;
			}

			@Override
			protected void saveValue(int value)
			{
				_sizeMb = value;
			}
		});
		_propertiesManager.addProperty(new PasswordEditor());
		_propertiesManager.addProperty(new ButtonPropertyEditor(this, R.string.create_new_container, 0, R.string.create_container)
		{
			@Override
			protected void onButtonClick()
			{
				startCreateContainerTask(false);
			}
		});
		// A recreated activity keeps the entered values and the password result instead of the
		// defaults.
		if(savedInstanceState == null)
			_propertiesManager.loadProperties();
		else
		{
			_passData = savedInstanceState.getBundle(STATE_PASS_DATA);
			_propertiesManager.loadProperties(savedInstanceState);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		_propertiesManager.saveProperties(outState);
		// The password result is kept in the saved state, so recreating the activity doesn't ask
		// for it again.
		outState.putBundle(STATE_PASS_DATA, _passData);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results of the path and password screens go to the editor that asked for them; other
		// results pass on.
		if(!_propertiesManager.onActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}

	private static final String DEFAULT_FILE_NAME = "new container.hc";
	private static final String STATE_PASS_DATA = "pass_data";

	private final PropertiesManager _propertiesManager = new PropertiesManager();
	private String _path;
	private int _sizeMb = 10;
	/**
	 * The password screen's result: password and keyfiles.
	 */
	private Bundle _passData;

	/**
	 * The container's path; a folder picked with the browse button gets the default file name.
	 */
	private class ContainerPathEditor extends PathPropertyEditor
	{
		ContainerPathEditor()
		{
			super(CreateContainerActivity.this, R.string.path_to_container, 0);
		}

		@Override
		protected String loadText()
		{
			return _path;
		}

		@Override
		protected void saveText(String text)
		{
			// Trimmed, so a path made only of spaces counts as empty.
			_path = text.trim();
		}

		@Override
		protected void onPathSelected(Intent result)
		{
			super.onPathSelected(result);
			// A picked folder becomes a file path inside it: <folder>/new container.hc.
			if(new File(_editText.getText().toString()).isDirectory())
				_editText.append("/" + DEFAULT_FILE_NAME);
		}
	}

	/**
	 * Asks the new password twice, with keyfiles, on the password screen.
	 */
	private class PasswordEditor extends ButtonPropertyEditor
	{
		PasswordEditor()
		{
			super(CreateContainerActivity.this, R.string.password, R.string.container_password_not_set, R.string.enter_password);
		}

		@Override
		public void load()
		{
			((TextView) getView().findViewById(R.id.descTextView)).setText(
					_passData == null ? R.string.container_password_not_set : R.string.container_password_set);
		}

		@Override
		protected void onButtonClick()
		{
			Intent i = new Intent(CreateContainerActivity.this, PasswordActivity.class);
			i.putExtra(PasswordActivity.ARG_HAS_PASSWORD, true);
			i.putExtra(PasswordActivity.ARG_HAS_KEYFILES, true);
			i.putExtra(PasswordActivity.ARG_VERIFY_PASSWORD, true);
			i.putExtra(PasswordActivity.ARG_LABEL, getString(R.string.enter_new_password));
			requestActivity(i, REQUEST_PASSWORD);
		}

		@Override
		protected void onPropertyRequestResult(int propertyRequestCode, int resultCode, Intent data)
		{
			// Cancelling keeps the earlier password result.
			if(resultCode == RESULT_OK && data != null)
			{
				_passData = data.getExtras();
				load();
			}
		}

		private static final int REQUEST_PASSWORD = 1;
	}
}
