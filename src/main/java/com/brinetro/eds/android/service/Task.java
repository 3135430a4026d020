package com.brinetro.eds.android.service;

import android.content.Context;
import android.content.Intent;

/**
 * A job FileOpsService runs: doWork off the UI thread, then onCompleted on the UI thread with its
 * result. cancel() may come from any thread while doWork runs.
 */
public interface Task
{
	/**
	 * The return value or the thrown error reaches onCompleted through Result.
	 */
	Object doWork(Context context, Intent intent) throws Throwable;
	void onCompleted(Result result);
	void cancel();
}
