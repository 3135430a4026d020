package com.brinetro.eds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Runs an external program as the app user. Standard error is merged into the output, which a
 * background thread collects so a running program never blocks on a full pipe.
 */
public class ExecuteExternalProgram
{
	/**
	 * Runs the program and waits for it; a nonzero exit code throws ExternalProgramFailedException.
	 */
	public static void execute(String... args) throws ApplicationException
	{
		executeAndReadString(args);
	}

	/**
	 * Like execute, returning the program's output.
	 */
	public static String executeAndReadString(String... args) throws ApplicationException
	{
		return run(new ExecuteExternalProgram(), args);
	}

	/**
	 * Joins the arguments into one line of single-quoted shell words: a'b becomes 'a'\''b'.
	 */
	public static String quoteArgs(Object... args)
	{
		StringBuilder sb = new StringBuilder();
		for(Object a : args)
		{
			if(sb.length() > 0)
				sb.append(' ');
			// String.valueOf turns a null argument into the word null. An empty argument still
			// becomes '' and is not dropped.
			sb.append('\'').append(String.valueOf(a).replace("'", "'\\''")).append('\'');
		}
		return sb.toString();
	}

	protected static String run(ExecuteExternalProgram p, String... args) throws ApplicationException
	{
		try
		{
			// With a null input, standard input is closed at once. A program that reads it sees
			// end of file instead of waiting.
			p.start(null, args);
			p.waitForSuccess();
			return p.getOutput();
		}
		finally
		{
			// Destroys the process when start or waitForSuccess threw, so it doesn't outlive the
			// call. After a normal exit, destroy has nothing left to end.
			p.close();
		}
	}

	/**
	 * Starts the program. A non-null input is written to its standard input, which is then closed.
	 */
	public void start(String input, String... args) throws ApplicationException
	{
		List<String> cmd = getCommandLine(args);
		// Kept for the messages of the exceptions thrown by start and waitForSuccess.
		_commandText = cmd.toString();
		try
		{
			_process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		}
		catch(IOException e)
		{
			throw new ApplicationException("Failed starting " + _commandText, e);
		}
		// The reader starts before the input is written. A program that writes output before
		// reading all its input would otherwise fill its pipe and block, while this thread blocks
		// writing to it.
		_reader = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				readOutput(_process.getInputStream());
			}
		});
		_reader.start();
		try
		{
			OutputStream os = _process.getOutputStream();
			if(input != null)
				os.write(input.getBytes(StandardCharsets.UTF_8));
			os.close();
		}
		catch(IOException ignored)
		{
			// The program ended without reading its input; its exit code tells the result.
		}
	}

	/**
	 * Waits for the program to end and for its output to be read; a nonzero exit code throws
	 * ExternalProgramFailedException.
	 */
	public void waitForSuccess() throws ApplicationException
	{
		int code;
		try
		{
			code = _process.waitFor();
			// Joining the reader after the exit makes the output complete before it is returned or
			// put into the exception.
			_reader.join();
		}
		catch(InterruptedException e)
		{
			throw new ApplicationException("Interrupted while waiting for " + _commandText, e);
		}
		if(code != 0)
			throw new ExternalProgramFailedException(code, getOutput(), _commandText);
	}

	public String getOutput()
	{
		// The reader thread writes under the same lock. Called before the program ends, this gives
		// the output so far.
		synchronized(_output)
		{
			return new String(_output.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Ends the program if it still runs.
	 */
	public void close()
	{
		// Null when start was never called or the process could not be started.
		if(_process != null)
			_process.destroy();
	}

	/**
	 * The command line actually started for the given program arguments.
	 */
	protected List<String> getCommandLine(String... args)
	{
		return Arrays.asList(args);
	}

	private void readOutput(InputStream is)
	{
		byte[] buf = new byte[4096];
		try
		{
			int n;
			// read returns -1 only at end of stream, once the program has closed its output.
			while((n = is.read(buf)) >= 0)
				synchronized(_output)
				{
					_output.write(buf, 0, n);
				}
		}
		catch(IOException ignored)
		{
			// The stream closes when the process is destroyed.
		}
	}

	private final ByteArrayOutputStream _output = new ByteArrayOutputStream();
	private Process _process;
	private Thread _reader;
	private String _commandText;
}
