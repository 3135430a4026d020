package com.brinetro.eds;

/**
 * An external program ended with a nonzero exit code; the message carries its command, code and
 * output.
 */
public class ExternalProgramFailedException extends ApplicationException
{
	public ExternalProgramFailedException(int exitCode, String output, String command)
	{
		// output must not be null, because it is trimmed here. getOutput keeps the untrimmed text.
		super(String.format("%s failed with code %d: %s", command, exitCode, output.trim()));
		_output = output;
	}

	public String getOutput()
	{
		return _output;
	}

	private final String _output;
}
