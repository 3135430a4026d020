package com.brinetro.eds.android.helpers.mount;

import android.content.Context;

import com.brinetro.eds.ApplicationException;
import com.brinetro.eds.ExecuteExternalProgram;
import com.brinetro.eds.android.helpers.Preferences;
import com.brinetro.eds.fs.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs a command as root through debuggerd, which lives in the global mount namespace. The request
 * file (Preferences.SEL_WRK2_TMP_FN in the app's files folder) holds the quoted command on its
 * first line and the command's input after it; eds-setup, run as the app user with debuggerd_exec,
 * hands it over, and the command's output comes back in Preferences.SEL_WRK2_OUTPUT_FN.
 */
public class DebuggerdCommandExec
{
	public static String executeAndReadString(Context context, String[] argv) throws ApplicationException
	{
		DebuggerdCommandExec e = new DebuggerdCommandExec(context);
		try
		{
			e.start(argv, null);
			e.waitForResult();
			return e.getOutput();
		}
		finally
		{
			e.close();
		}
	}

	public DebuggerdCommandExec(Context context)
	{
		File dir = context.getFilesDir();
		_requestFile = new File(dir, Preferences.SEL_WRK2_TMP_FN);
		_outputFile = new File(dir, Preferences.SEL_WRK2_OUTPUT_FN);
		_edsSetup = EdsSetupFuncExec.getEdsSetupPath(dir);
	}

	public void start(String[] argv, String input) throws ApplicationException
	{
		_outputFile.delete();
		try
		{
			OutputStream os = new FileOutputStream(_requestFile);
			try
			{
				os.write((ExecuteExternalProgram.quoteArgs((Object[]) argv) + "\n").getBytes(StandardCharsets.UTF_8));
				if(input != null)
					os.write(input.getBytes(StandardCharsets.UTF_8));
			}
			finally
			{
				os.close();
			}
		}
		catch(IOException e)
		{
			throw new ApplicationException("Failed writing the debuggerd request", e);
		}
		EdsSetupFuncExec.EdsSetupFunc f = new EdsSetupFuncExec.EdsSetupFunc(
				"debuggerd_exec", new Object[]{_requestFile.getPath(), _outputFile.getPath()});
		_trigger.start(f + "\n", _edsSetup.getPath());
	}

	/**
	 * The trigger ends with the command's exit code, so a failed command throws here.
	 */
	public void waitForResult() throws ApplicationException
	{
		_trigger.waitForSuccess();
		try
		{
			FileInputStream is = new FileInputStream(_outputFile);
			try
			{
				_output = Util.readFromFile(is);
			}
			finally
			{
				is.close();
			}
		}
		catch(FileNotFoundException e)
		{
			_output = "";
		}
		catch(IOException e)
		{
			throw new ApplicationException("Failed reading the debuggerd output", e);
		}
	}

	public String getOutput()
	{
		return _output;
	}

	public void close()
	{
		_trigger.close();
		_requestFile.delete();
		_outputFile.delete();
	}

	private final ExecuteExternalProgram _trigger = new ExecuteExternalProgram();
	private final File _requestFile, _outputFile, _edsSetup;
	private String _output = "";
}
