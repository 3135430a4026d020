package com.brinetro.eds.android.service;

/**
 * What a Task's doWork returned or threw. A cancelled file operation ends with a
 * CancellationException.
 */
public class Result
{
	/**
	 * runTask fills in one of the two: the value on success, the throwable on failure.
	 */
	public Result(Object result, Throwable error)
	{
		_result = result;
		_error = error;
	}

	/**
	 * The value doWork returned; rethrows its error.
	 */
	public Object getResult() throws Throwable
	{
		// An error takes precedence. Callers catch CancellationException on its own to treat a
		// cancel as neither success nor error.
		if(_error != null)
			throw _error;
		return _result;
	}

	public Throwable getError()
	{
		return _error;
	}

	private final Object _result;
	private final Throwable _error;
}
