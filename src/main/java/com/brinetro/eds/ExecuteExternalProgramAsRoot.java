package com.brinetro.eds;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a program as root through the root shell: su [--mount-master] -c '<quoted command>'. The
 * shell is the one the system property eds.root.shell names, or "su" on the search path; a shell
 * that can't be started means the device has no root.
 */
public class ExecuteExternalProgramAsRoot extends ExecuteExternalProgram
{
	public static final String ROOT_SHELL_PROPERTY = "eds.root.shell";

	public static String getRootShell()
	{
		// Read on each call, so a changed property applies to the next command.
		return System.getProperty(ROOT_SHELL_PROPERTY, "su");
	}

	/**
	 * Static methods are hidden, not overridden. ExecuteExternalProgram.execute still runs as the
	 * app user.
	 */
	public static void execute(String... args) throws ApplicationException
	{
		executeAndReadString(args);
	}

	public static String executeAndReadString(String... args) throws ApplicationException
	{
		return run(new ExecuteExternalProgramAsRoot(), args);
	}

	/**
	 * Runs in the global mount namespace (SuperSU's mount master), so mounts made there are seen
	 * by every app.
	 */
	public static String executeAsMountMaster(String... args) throws ApplicationException
	{
		ExecuteExternalProgramAsRoot p = new ExecuteExternalProgramAsRoot();
		p.setMountMaster(true);
		return run(p, args);
	}

	public void setMountMaster(boolean mountMaster)
	{
		_mountMaster = mountMaster;
	}

	@Override
	protected List<String> getCommandLine(String... args)
	{
		List<String> res = new ArrayList<String>();
		res.add(getRootShell());
		if(_mountMaster)
			res.add("--mount-master");
		res.add("-c");
		// su -c takes the whole command as one string that the root shell splits again. Each
		// argument is therefore quoted: ls and a b become 'ls' 'a b'.
		res.add(quoteArgs((Object[]) args));
		return res;
	}

	private boolean _mountMaster;
}
