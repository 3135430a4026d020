package com.brinetro.eds.android.helpers.locations;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.brinetro.eds.android.activities.PasswordActivity;
import com.brinetro.eds.android.activities.PatternPasswordActivity;
import com.brinetro.eds.android.fragments.TaskFragment;
import com.brinetro.eds.android.helpers.ActivityResultHandler;
import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.android.helpers.ProgressDialogTaskFragmentCallbacks;
import com.brinetro.eds.android.helpers.opener.LocationOpenerFragment;
import com.brinetro.eds.locations.Location;
import com.brinetro.eds.locations.Openable;
import com.galronix.cybersafe.mobile.R;

/**
 * Opens a location for an activity (the OpenerHost): asks for the pattern or the password the
 * location needs, opens it in a task fragment and calls onLocationOpened. The host passes on its
 * onCreate, onSaveInstanceState, onActivityResult, onResume and onResumeFragments calls.
 */
public class OpenerUI
{
	public interface OpenerHost
	{
		FragmentActivity getActivity();
		OpenerUI getOpenerUI();
	}

	/**
	 * Opens the location with the password screen's results; its callbacks are the host's opener
	 * UI ones.
	 */
	public static class OpenLocationTask extends LocationOpenerFragment.OpenLocationTaskFragment
	{
		@Override
		protected TaskCallbacks getTaskCallbacks(Activity activity)
		{
			return activity instanceof OpenerHost ? ((OpenerHost) activity).getOpenerUI().getTaskCallbacks() : null;
		}
	}

	public static final String TASK_TAG = "com.brinetro.eds.android.helpers.locations.OpenerUI.OpenLocationTask";
	public static final int REQUEST_PASSWORD = 10301;
	public static final int REQUEST_PATTERN_PASSWORD = 10302;

	/**
	 * Must not touch the host: it is made while the host activity is being constructed.
	 */
	public OpenerUI(OpenerHost host)
	{
		_host = host;
	}

	public void onCreate(Bundle savedState)
	{
		if(savedState != null)
			_pendingLocationUri = savedState.getParcelable(STATE_LOCATION_URI);
	}

	public void onSaveInstanceState(Bundle outState)
	{
		outState.putParcelable(STATE_LOCATION_URI, _pendingLocationUri);
	}

	/**
	 * True when the result was one of the opener's.
	 */
	public boolean onActivityResult(int requestCode, final int resultCode, final Intent data)
	{
		if(requestCode != REQUEST_PASSWORD && requestCode != REQUEST_PATTERN_PASSWORD)
			return false;
		if(resultCode == Activity.RESULT_OK || (requestCode == REQUEST_PATTERN_PASSWORD && resultCode == PatternPasswordActivity.RESULT_USE_PASSWORD))
			_resHandler.addResult(new Runnable()
			{
				@Override
				public void run()
				{
					Openable loc = getPendingLocation();
					if(loc == null)
						return;
					if(resultCode == Activity.RESULT_OK)
						startTask(initTaskParam(loc, data.getExtras()));
					else
						askPassword(loc, PasswordActivity.class, REQUEST_PASSWORD);
				}
			});
		return true;
	}

	/**
	 * Results wait for onResumeFragments, when fragments can be added.
	 */
	public void onResume()
	{
	}

	public void onResumeFragments()
	{
		_resHandler.handle();
	}

	/**
	 * Asks for the pattern (when one is stored) or the password the location needs, then opens
	 * it; an open location, or one that needs nothing, is opened at once.
	 */
	public void openLocationRequest(Openable location)
	{
		_pendingLocationUri = location.getLocationUri();
		if(!location.isOpen() && location.getPatternPassword() != null)
			askPassword(location, PatternPasswordActivity.class, REQUEST_PATTERN_PASSWORD);
		else if(!location.isOpen() && (location.requirePassword() || location.requireUsername() || location.requireKeyfiles()))
			askPassword(location, PasswordActivity.class, REQUEST_PASSWORD);
		else
			startTask(initTaskParam(location, null));
	}

	protected void onLocationOpened(Location loc, Bundle passBundle)
	{
	}

	/**
	 * The location, what it needs (the password screen's extras) and passBundle (the password
	 * screen's results, or null); these are the extras of the password screen and the arguments
	 * of the opening task.
	 */
	protected Bundle initTaskParam(Location loc, Bundle passBundle)
	{
		Bundle b = new Bundle();
		LocationsManagerSpec.storePathsInBundle(b, loc, null);
		if(loc instanceof Openable)
		{
			Openable ol = (Openable) loc;
			b.putBoolean(PasswordActivity.ARG_HAS_USERNAME, ol.hasUsername());
			b.putBoolean(PasswordActivity.ARG_HAS_PASSWORD, ol.hasPassword());
			b.putBoolean(PasswordActivity.ARG_HAS_KEYFILES, ol.hasKeyfiles());
		}
		if(passBundle != null)
			b.putAll(passBundle);
		return b;
	}

	private static final String STATE_LOCATION_URI = "com.brinetro.eds.android.OPENER_UI_LOCATION";
	private final OpenerHost _host;
	private final ActivityResultHandler _resHandler = new ActivityResultHandler();
	private Uri _pendingLocationUri;

	private Openable getPendingLocation()
	{
		try
		{
			return _pendingLocationUri == null ? null : (Openable) LocationsManagerSpec.getLocationsManager().getLocation(_pendingLocationUri);
		}
		catch(Exception e)
		{
			Logger.showAndLog(e);
			return null;
		}
	}

	private void askPassword(Openable loc, Class<?> screen, int requestCode)
	{
		Intent i = new Intent(_host.getActivity(), screen);
		i.putExtras(initTaskParam(loc, null));
		_host.getActivity().startActivityForResult(i, requestCode);
	}

	private void startTask(Bundle args)
	{
		OpenLocationTask task = new OpenLocationTask();
		task.setArguments(args);
		_host.getActivity().getSupportFragmentManager().beginTransaction().add(task, TASK_TAG).commit();
	}

	private TaskFragment.TaskCallbacks getTaskCallbacks()
	{
		return new ProgressDialogTaskFragmentCallbacks(_host.getActivity(), R.string.opening_location)
		{
			@Override
			public void onCompleted(Bundle args, TaskFragment.Result result)
			{
				super.onCompleted(args, result);
				try
				{
					onLocationOpened((Location) result.getResult(), args);
				}
				catch(Throwable e)
				{
					Logger.showAndLog(e);
				}
			}
		};
	}
}
