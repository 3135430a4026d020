/*
 * Runs named functions through a root helper process by building a quoted command line and handing
 * it to the inherited executeFunc under one of two open modes. Each static entry point creates an
 * instance backed by root execution, calls executeEdsmntdFunc with its own choice of wait and
 * result flags, and closes the instance in a finally block so it is released even when the call
 * throws. The remote eds-setup variants first turn a function name and arguments into one
 * newline-terminated line with getRemoteCmd and pass that as the only parameter.
 */
package com.brinetro.eds.android.helpers.mount;

import com.brinetro.eds.ApplicationException;
import com.brinetro.eds.ExecuteExternalProgramAsRoot;
import com.brinetro.eds.Settings;

public class EdsmntdFuncExec extends EdsSetupFuncExecCtx
{	
	public static void executeFunc(Settings settings, String funcName, String... params) throws ApplicationException
	{
		EdsmntdFuncExec fe = new EdsmntdFuncExec(settings);
		try
		{
			// Neither waits nor asks for a result, so the string that executeEdsmntdFunc returns
			// is dropped.
			fe.executeEdsmntdFunc(funcName, false, false, params);
		}
		finally
		{
			fe.close();	
		}			
	}
	
	public static void executeFuncAndWait(Settings settings, String funcName, String... params) throws ApplicationException
	{
		EdsmntdFuncExec fe = new EdsmntdFuncExec(settings);
		try
		{
			fe.executeEdsmntdFunc(funcName, true, true, params);
		}
		finally
		{
			fe.close();	
		}			
	}
	
	public static void executeExternal(Settings settings, String ... params) throws ApplicationException
	{
		EdsmntdFuncExec fe = new EdsmntdFuncExec(settings);
		try
		{			
			// The "exec" function waits for completion but does not add --send-result, so no
			// result is requested.
			fe.executeEdsmntdFunc("exec", true, false, params);			
		}
		finally
		{
			fe.close();	
		}		
	}
	
	public static String executeRemoteEdsSetupFuncAndWait(
			Settings settings, 
			String func, 
			Object ... params) 
		throws ApplicationException
	{
		EdsmntdFuncExec fe = new EdsmntdFuncExec(settings);
		try
		{
			// Waits and requests the result, and is the only static entry point that returns the
			// output string to the caller.
			return fe.executeEdsmntdFunc("eds-setup", true, true, fe.getRemoteCmd(func, params));		
		}
		finally
		{
			fe.close();	
		}					    		
	}
	
	public static void executeRemoteEdsSetupFunc(
			Settings settings, 
			String func, 
			Object ... params) 
		throws ApplicationException
	{
		EdsmntdFuncExec fe = new EdsmntdFuncExec(settings);
		try
		{
			fe.executeEdsmntdFunc("eds-setup", false, false, fe.getRemoteCmd(func, params));		
		}
		finally
		{
			fe.close();	
		}					
	}
		
	public static void executeEdsmntdCommand(Settings settings, String command, String ... params) throws ApplicationException
	{
		EdsmntdFuncExec fe = new EdsmntdFuncExec(settings);
		try
		{
			fe.executeEdsmntdFunc(command, false, false, params);
		}
		finally
		{
			fe.close();	
		}			    			
	}	
	
	public EdsmntdFuncExec(Settings settings)
	{
		super(settings, new ExecuteExternalProgramAsRoot());
	}	
	
	/**
	 * Returns whatever the inherited executeFunc returns for the chosen mode and the built command
	 * string.
	 */
	public String executeEdsmntdFunc(String funcName, boolean waitResult, boolean sendResultParam, String ... params) throws ApplicationException
	{    	
		// waitResult only selects which of the two open modes is used; the arguments are built the
		// same way in both cases.
		return executeFunc(waitResult ? "open_with_edsmntd_and_wait" : "open_with_edsmntd", getEdsmntdCommandString(funcName, sendResultParam, params));
	}
	
	protected String getRemoteCmd(String func, Object ... params)
	{
		// The trailing newline ends the serialized function call as one line.
		return new EdsSetupFuncExec.EdsSetupFunc(func, params).toString()+"\n";		
	}

	private String getEdsmntdCommandString(String func, boolean sendResultParam, String ... params)
	{
		// The builder always holds at least func and a space, so the trimming step below always
		// removes one character.
		StringBuilder sb = new StringBuilder(func).append(' ');
		if(sendResultParam)
			sb.append("--send-result ");
		for(String p: params)
		{
			// Backslashes are doubled before quotes are escaped, so the backslash added in front
			// of a quote is not doubled again; for example a"b\c becomes a\"b\\c.
			p = p.replace("\\", "\\\\").replace("\"", "\\\"");
			sb.append('\"').append(p).append("\" ");
		}
		// Drops the trailing space left by the last parameter, or the separator after func when
		// there are none; for example func mount with params x and y gives mount "x" "y", and with
		// no params gives mount.
		if(sb.length()>0)
			sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}
}
