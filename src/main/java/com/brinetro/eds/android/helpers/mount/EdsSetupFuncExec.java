package com.brinetro.eds.android.helpers.mount;

import com.brinetro.eds.ApplicationException;
import com.brinetro.eds.ExecuteExternalProgram;

import java.io.File;

/**
 * Calls a function of the eds-setup helper. The helper reads one call per run from its standard
 * input: the function name and its parameters as single-quoted words on one line (EdsSetupFunc).
 * Subclasses decide how the helper is started (as root, through edsmntd or debuggerd).
 */
public abstract class EdsSetupFuncExec
{
	public static final String EDS_SETUP_PATH_PROPERTY = "eds.setup.path";
	public static final String EDS_SETUP_FILE_NAME = "eds-setup";

	/**
	 * One serialized call, e.g. fuse_init '/data/est1.tmp' '/mnt/cybersafe/2' '1' 'true'.
	 */
	public static class EdsSetupFunc
	{
		public EdsSetupFunc(String func, Object[] params)
		{
			_func = func;
			_params = params;
		}

		@Override
		public String toString()
		{
			return _params.length == 0 ? _func : _func + " " + ExecuteExternalProgram.quoteArgs(_params);
		}

		private final String _func;
		private final Object[] _params;
	}

	/**
	 * The helper installed in the app's files folder, or the one the system property
	 * eds.setup.path names.
	 */
	public static File getEdsSetupPath(File appFilesPath)
	{
		String p = System.getProperty(EDS_SETUP_PATH_PROPERTY);
		return p != null ? new File(p) : new File(appFilesPath, EDS_SETUP_FILE_NAME);
	}

	/**
	 * Runs the function, waits for it and returns its output.
	 */
	public String executeFunc(String func, Object... params) throws ApplicationException
	{
		executeFuncAsync(func, params);
		waitForResult();
		return getOutput();
	}

	public abstract void executeFuncAsync(String func, Object... params) throws ApplicationException;

	/**
	 * Waits for the function to end; a failed function throws.
	 */
	public abstract void waitForResult() throws ApplicationException;

	public abstract String getOutput();

	public abstract void close();

	/**
	 * Runs the function with fe, then closes it.
	 */
	protected static String execute(EdsSetupFuncExec fe, String func, Object... params) throws ApplicationException
	{
		try
		{
			return fe.executeFunc(func, params);
		}
		finally
		{
			fe.close();
		}
	}
}
