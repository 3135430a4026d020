package com.brinetro.eds.android.service;

import com.galronix.cybersafe.mobile.R;

/**
 * Copies files another app shared (ContentResolverLocation sources) into a folder.
 */
public class ReceiveFilesTask extends CopyFilesTask
{
	@Override
	protected int getNotificationMainTextId()
	{
		// Only the title differs; the copying is inherited from CopyFilesTask.
		return R.string.receiving_files;
	}
}
