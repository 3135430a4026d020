package com.brinetro.eds.android.helpers.opener;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.brinetro.eds.android.fragments.TaskFragment;
import com.brinetro.eds.android.helpers.ActivityResultHandler;
import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.android.helpers.ProgressDialogTaskFragmentCallbacks;
import com.brinetro.eds.android.helpers.locations.LocationsManagerSpec;
import com.brinetro.eds.locations.Location;
import com.galronix.cybersafe.mobile.R;

import java.util.concurrent.CancellationException;

/**
 * A fragment without a view that opens the location stored in its arguments
 * (LocationsManagerSpec.storePathsInBundle) once it is added: openLocation() starts the opening
 * task, whose result goes to onLocationOpened; then the opener removes itself. The task gets the
 * opener's arguments too, and finds the opener again by its tag after the activity is re-created.
 */
public abstract class LocationOpenerBaseFragment extends Fragment
{
	/**
	 * Turns the location URI in its arguments into a location and hands it to procLocation; the
	 * task's result is the location.
	 */
	public static class OpenLocationTaskFragment extends TaskFragment
	{
		/**
		 * Tag of the opener in the same fragment manager; set by initOpenLocationTaskParams.
		 */
		public static final String ARG_OPENER_TAG = "com.brinetro.eds.android.OPENER_TAG";

		@Override
		protected void initTask(FragmentActivity activity)
		{
			_locationsManager = LocationsManagerSpec.getLocationsManager();
		}

		@Override
		protected void doWork(TaskState state) throws Exception
		{
			Bundle args = getArguments();
			// initOpenLocationTaskParams puts the URI into the arguments.
			Location location = _locationsManager.getLocation((Uri) args.getParcelable(LocationsManagerSpec.ARG_LOCATION_URI));
			procLocation(state, location, args);
		}

		protected void procLocation(TaskState state, Location location, Bundle param) throws Exception
		{
			state.setResult(location);
		}

		/**
		 * The callbacks of the opener that started this task.
		 */
		@Override
		protected TaskCallbacks getTaskCallbacks(Activity activity)
		{
			// The opener is looked up on each call, since a re-created activity holds a new opener
			// instance. The result is null when the opener is gone.
			Fragment f = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(getArguments().getString(ARG_OPENER_TAG));
			return f instanceof LocationOpenerBaseFragment ? ((LocationOpenerBaseFragment) f).getOpenLocationTaskCallbacks() : null;
		}

		protected LocationsManagerSpec _locationsManager;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		_locationsManager = LocationsManagerSpec.getLocationsManager();
		// Restored from the saved state, so a re-created opener does not start a second task.
		_isStarted = savedInstanceState != null && savedInstanceState.getBoolean(STATE_STARTED);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Pending activity results are handled before the opening can start.
		_resHandler.handle();
		if(!_isStarted)
		{
			// Set before opening, so a later resume while the task runs does not open the location
			// again.
			_isStarted = true;
			// getFromBundle has logged why there is no location
			if(getTargetLocation() == null)
				finishOpener();
			else
				openLocation();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean(STATE_STARTED, _isStarted);
	}

	/**
	 * Called with the opened location, before the opener removes itself.
	 */
	public void onLocationOpened(Location location)
	{
	}

	protected final ActivityResultHandler _resHandler = new ActivityResultHandler();
	protected LocationsManagerSpec _locationsManager;

	protected TaskFragment getOpenLocationTask()
	{
		return new OpenLocationTaskFragment();
	}

	/**
	 * The location named by the arguments; the same object on every call.
	 */
	protected Location getTargetLocation()
	{
		if(_targetLocation == null)
			_targetLocation = _locationsManager.getFromBundle(getArguments(), null);
		return _targetLocation;
	}

	protected void openLocation()
	{
		startOpeningTask(initOpenLocationTaskParams(getTargetLocation()));
	}

	/**
	 * The opener's arguments, the location and the opener's tag.
	 */
	protected Bundle initOpenLocationTaskParams(Location location)
	{
		Bundle args = new Bundle();
		// An opener made without arguments still passes the location URI and its tag.
		if(getArguments() != null)
			args.putAll(getArguments());
		args.putParcelable(LocationsManagerSpec.ARG_LOCATION_URI, location.getLocationUri());
		args.putString(OpenLocationTaskFragment.ARG_OPENER_TAG, getTag());
		return args;
	}

	protected void startOpeningTask(Bundle args)
	{
		TaskFragment task = getOpenLocationTask();
		task.setArguments(args);
		// The task's tag comes from the opener's tag: an opener tagged "open" gets a task tagged
		// "open.OpenLocationTask". Two openers need different tags.
		getFragmentManager().beginTransaction().add(task, getTag() + TASK_TAG_SUFFIX).commit();
	}

	protected TaskFragment.TaskCallbacks getOpenLocationTaskCallbacks()
	{
		return new ProgressDialogTaskFragmentCallbacks(getActivity(), R.string.opening_location)
		{
			@Override
			public void onCompleted(Bundle args, TaskFragment.Result result)
			{
				super.onCompleted(args, result);
				try
				{
					// getResult rethrows the task's error. A cancellation is ignored and any other
					// error is shown; the opener is removed in every case.
					onLocationOpened((Location) result.getResult());
				}
				catch(CancellationException ignored)
				{
				}
				catch(Throwable e)
				{
					Logger.showAndLog(e);
				}
				finally
				{
					finishOpener();
				}
			}
		};
	}

	/**
	 * Removes the opener from its activity.
	 */
	protected void finishOpener()
	{
		FragmentManager fm = getFragmentManager();
		if(fm != null)
			fm.beginTransaction().remove(this).commitAllowingStateLoss();
	}

	private static final String STATE_STARTED = "com.brinetro.eds.android.OPENER_STARTED";
	private static final String TASK_TAG_SUFFIX = ".OpenLocationTask";
	private boolean _isStarted;
	private Location _targetLocation;
}
