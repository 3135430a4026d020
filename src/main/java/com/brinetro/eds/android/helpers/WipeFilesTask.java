package com.brinetro.eds.android.helpers;

/**
 * The service's wipe task under the name the cloud locations use for wipeFilesRnd, which it
 * inherits; there is one implementation.
 */
public class WipeFilesTask extends com.brinetro.eds.android.service.WipeFilesTask
{
	private WipeFilesTask()
	{
		// Private, so the class is never instantiated outside itself; it serves as a name for its
		// inherited members.
		super(true);
	}
}
