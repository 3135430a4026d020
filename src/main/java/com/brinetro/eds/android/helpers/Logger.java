package com.brinetro.eds.android.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.brinetro.eds.android.EdsApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Writes to the system log and, while the debug log is on, to debug.log in the app's external
 * files folder.
 */
public class Logger
{
	public static synchronized void initLogger(Context context) throws IOException
	{
		// Closes any earlier writer, so calling init again does not leave one open.
		closeLogger();
		File dir = context.getExternalFilesDir(null);
		// The external files folder can be unavailable (null); the internal files folder is used
		// then.
		if(dir == null)
			dir = context.getFilesDir();
		// Appends to the existing file; autoflush puts each println on disk at once.
		_writer = new PrintWriter(new FileWriter(new File(dir, "debug.log"), true), true);
	}

	public static synchronized void closeLogger()
	{
		if(_writer != null)
		{
			_writer.close();
			_writer = null;
		}
	}

	public static void debug(String message)
	{
		Log.d(TAG, message);
		write(message);
	}

	public static void log(String message)
	{
		Log.i(TAG, message);
		write(message);
	}

	public static void log(Throwable e)
	{
		Log.e(TAG, "Error", e);
		// Same class lock as write and closeLogger, so lines do not interleave and the writer is
		// not closed mid-trace.
		synchronized(Logger.class)
		{
			if(_writer != null)
			{
				_writer.println(new Date() + " " + e);
				e.printStackTrace(_writer);
			}
		}
	}

	/**
	 * Logs the error and shows its message; callable from any thread.
	 */
	public static void showAndLog(Throwable e)
	{
		log(e);
		showErrorMessage(EdsApplication.getAppContext(), e);
	}

	public static void showErrorMessage(final Context context, Throwable e)
	{
		if(context == null)
			return;
		// Errors without a message show their class name instead.
		final String msg = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.getClass().getSimpleName();
		// A Toast must be shown on the main thread; posting lets any thread call this.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	private static synchronized void write(String message)
	{
		if(_writer != null)
			_writer.println(new Date() + " " + message);
	}

	private static final String TAG = "EDS";
	private static PrintWriter _writer;
}
