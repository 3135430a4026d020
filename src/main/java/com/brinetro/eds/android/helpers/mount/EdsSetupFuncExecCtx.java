package com.brinetro.eds.android.helpers.mount;

import com.brinetro.eds.ApplicationException;
import com.brinetro.eds.ExecuteExternalProgram;
import com.brinetro.eds.ExecuteExternalProgramAsRoot;
import com.brinetro.eds.Settings;

/**
 * Runs eds-setup directly through the given program executor: as root by default, or as the app
 * user for the checks that need no privileges.
 */
public class EdsSetupFuncExecCtx extends EdsSetupFuncExec
{
	public static String executeFunc(Settings settings, String func, Object... params) throws ApplicationException
	{
		return execute(new EdsSetupFuncExecCtx(settings), func, params);
	}

	/**
	 * Like executeFunc, but the root shell is started as mount master; the SuperSU mount namespace
	 * workaround uses this.
	 */
	public static String executeFuncAsMountMaster(Settings settings, String func, Object... params) throws ApplicationException
	{
		ExecuteExternalProgramAsRoot exec = new ExecuteExternalProgramAsRoot();
		exec.setMountMaster(true);
		return execute(new EdsSetupFuncExecCtx(settings, exec), func, params);
	}

	public EdsSetupFuncExecCtx(Settings settings)
	{
		// Root is the default; Mounter passes a plain ExecuteExternalProgram to run its checks as
		// the app user.
		this(settings, new ExecuteExternalProgramAsRoot());
	}

	public EdsSetupFuncExecCtx(Settings settings, ExecuteExternalProgram exec)
	{
		_settings = settings;
		_exec = exec;
	}

	@Override
	public void executeFuncAsync(String func, Object... params) throws ApplicationException
	{
		// The function call is sent as one line ended by a newline; eds-setup is at its path under
		// the app files folder.
		_exec.start(new EdsSetupFunc(func, params).toString() + "\n", getEdsSetupPath(_settings.getAppFilesPath()).getPath());
	}

	@Override
	public void waitForResult() throws ApplicationException
	{
		_exec.waitForSuccess();
	}

	@Override
	public String getOutput()
	{
		return _exec.getOutput();
	}

	@Override
	public void close()
	{
		_exec.close();
	}

	private final Settings _settings;
	private final ExecuteExternalProgram _exec;
}
