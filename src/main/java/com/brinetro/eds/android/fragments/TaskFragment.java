package com.brinetro.eds.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.util.concurrent.CancellationException;

/**
 * A retained fragment without a view that runs {@link #doWork(TaskState)} once on a background
 * thread. Its callbacks are looked up in whichever activity hosts it at the moment, so they are
 * delivered on the UI thread across activity re-creation. The result is delivered once the host
 * is resumed; then the fragment removes itself.
 */
public abstract class TaskFragment extends Fragment
{
	/**
	 * UI side of a task. All methods run on the UI thread; args are the fragment's arguments.
	 */
	public interface TaskCallbacks
	{
		void onPrepare(Bundle args);
		void onResumeUI(Bundle args);
		void onSuspendUI(Bundle args);
		void onCompleted(Bundle args, Result result);
		void onUpdateUI(Object state);
	}

	/**
	 * Implemented by activities that give callbacks to task fragments by tag.
	 */
	public interface CallbacksProvider
	{
		TaskCallbacks getCallbacks(String fragmentTag);
	}

	/**
	 * Outcome of a finished task.
	 */
	public static class Result
	{
		Result(Object result, Throwable error, boolean isCancelled)
		{
			_result = result;
			_error = error;
			_isCancelled = isCancelled;
		}

		/**
		 * Returns the value set by the task; rethrows its error, or throws CancellationException
		 * if the task was cancelled.
		 */
		public Object getResult() throws Throwable
		{
			// Cancellation wins over an error or a value: an interrupted task that threw still
			// yields CancellationException.
			if(_isCancelled)
				throw new CancellationException();
			if(_error != null)
				throw _error;
			return _result;
		}

		public Throwable getError()
		{
			return _error;
		}

		public boolean isCancelled()
		{
			return _isCancelled;
		}

		private final Object _result;
		private final Throwable _error;
		private final boolean _isCancelled;
	}

	/**
	 * Handed to doWork: it takes the task's result and tells whether the task was cancelled.
	 */
	public class TaskState
	{
		public void setResult(Object result)
		{
			_value = result;
		}

		public boolean isTaskCancelled()
		{
			return _isCancelled;
		}

		/**
		 * Passes a progress state to the callbacks' onUpdateUI on the UI thread.
		 */
		public void updateUI(final Object state)
		{
			_handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Callbacks are looked up when the post runs; with no host attached, for
					// instance between re-creations, the update is dropped.
					TaskCallbacks cb = getCallbacks();
					if(cb != null)
						cb.onUpdateUI(state);
				}
			});
		}

		private Object _value;
	}

	/**
	 * Asks the task to stop: the worker thread is interrupted and the result is marked cancelled.
	 */
	public void cancel()
	{
		// The flag is set before the interrupt, so a doWork woken by the interrupt already sees
		// isTaskCancelled() as true.
		_isCancelled = true;
		// Local copy: _worker is volatile and is cleared on the UI thread once the work ends.
		Thread t = _worker;
		if(t != null)
			t.interrupt();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Retained, so the fragment and its worker thread survive activity re-creation; callbacks
		// are looked up through getActivity() each time, never stored.
		setRetainInstance(true);
		// Callbacks never receive null args: a fragment added without arguments gets an empty
		// bundle.
		_args = getArguments() != null ? getArguments() : new Bundle();
		initTask(getActivity());
		TaskCallbacks cb = getCallbacks();
		if(cb != null)
			cb.onPrepare(_args);
		// A retained fragment gets onCreate once per instance, so the work starts only once.
		startWorker();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The result has gone out and removal is pending; the UI must not be resumed again.
		if(_isDelivered)
			return;
		if(_taskResult != null)
			deliverResult();
		else
		{
			TaskCallbacks cb = getCallbacks();
			if(cb != null)
			{
				cb.onResumeUI(_args);
				// Set only when callbacks exist, so onSuspendUI is called only after a matching
				// onResumeUI.
				_isUIResumed = true;
			}
		}
	}

	@Override
	public void onPause()
	{
		suspendUI();
		super.onPause();
	}

	/**
	 * Set-up on the UI thread before the work starts, e.g. reading what the task needs from the
	 * host activity.
	 */
	protected void initTask(FragmentActivity activity)
	{
	}

	/**
	 * The work itself, run once on a background thread.
	 */
	protected abstract void doWork(TaskState state) throws Exception;

	/**
	 * Callbacks of the given host; by default those the host gives as a CallbacksProvider for
	 * this fragment's tag.
	 */
	protected TaskCallbacks getTaskCallbacks(Activity activity)
	{
		return activity instanceof CallbacksProvider ?
				((CallbacksProvider)activity).getCallbacks(getTag()) :
				null;
	}

	/**
	 * Bound to the main looper, so every post runs on the UI thread, whichever thread posts.
	 */
	private final Handler _handler = new Handler(Looper.getMainLooper());
	private Bundle _args;
	private volatile boolean _isCancelled;
	private volatile Thread _worker;
	private Result _taskResult;
	private boolean _isUIResumed;
	private boolean _isDelivered;

	private TaskCallbacks getCallbacks()
	{
		Activity a = getActivity();
		return a == null ? null : getTaskCallbacks(a);
	}

	private void startWorker()
	{
		final TaskState state = new TaskState();
		_worker = new Thread(getClass().getSimpleName())
		{
			@Override
			public void run()
			{
				Throwable error = null;
				try
				{
					doWork(state);
				}
				catch(Throwable e)
				{
					error = e;
				}
				// The cancel flag is read after doWork, so a cancel during the work marks the
				// result cancelled even if a value was set.
				final Result res = new Result(state._value, error, _isCancelled);
				_handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						_worker = null;
						_taskResult = res;
						// When the host isn't resumed, this returns; onResume delivers later.
						deliverResult();
					}
				});
			}
		};
		_worker.start();
	}

	private void suspendUI()
	{
		if(!_isUIResumed)
			return;
		_isUIResumed = false;
		TaskCallbacks cb = getCallbacks();
		if(cb != null)
			cb.onSuspendUI(_args);
	}

	/**
	 * Delivers the result only while the host is resumed, so the callbacks may commit fragment
	 * transactions; otherwise onResume delivers it later.
	 */
	private void deliverResult()
	{
		if(!isResumed() || _isDelivered)
			return;
		// Set before the callbacks run, so nothing they trigger can deliver a second time.
		_isDelivered = true;
		// onSuspendUI comes before onCompleted, pairing the earlier onResumeUI.
		suspendUI();
		TaskCallbacks cb = getCallbacks();
		if(cb != null)
			cb.onCompleted(_args, _taskResult);
		getFragmentManager().beginTransaction().remove(this).commit();
	}
}
