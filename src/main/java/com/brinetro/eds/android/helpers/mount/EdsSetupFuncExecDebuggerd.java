package com.brinetro.eds.android.helpers.mount;

import android.content.Context;

import com.brinetro.eds.ApplicationException;
import com.brinetro.eds.Settings;

/**
 * Runs eds-setup as root through debuggerd (DebuggerdCommandExec), for devices where apps and
 * root shells see different mount namespaces.
 */
public class EdsSetupFuncExecDebuggerd extends EdsSetupFuncExec
{
	public static String executeFunc(Context context, Settings settings, String func, Object... params) throws ApplicationException
	{
		return execute(new EdsSetupFuncExecDebuggerd(context, settings), func, params);
	}

	public EdsSetupFuncExecDebuggerd(Context context, Settings settings)
	{
		_cmd = new DebuggerdCommandExec(context);
		// The eds-setup path is resolved once, when this executor is made, not on each call.
		_edsSetupPath = getEdsSetupPath(settings.getAppFilesPath()).getPath();
	}

	@Override
	public void executeFuncAsync(String func, Object... params) throws ApplicationException
	{
		// The eds-setup path is the only argv entry; the function call follows as one line ended
		// by a newline.
		_cmd.start(new String[]{_edsSetupPath}, new EdsSetupFunc(func, params) + "\n");
	}

	@Override
	public void waitForResult() throws ApplicationException
	{
		_cmd.waitForResult();
	}

	@Override
	public String getOutput()
	{
		return _cmd.getOutput();
	}

	@Override
	public void close()
	{
		_cmd.close();
	}

	private final DebuggerdCommandExec _cmd;
	private final String _edsSetupPath;
}
