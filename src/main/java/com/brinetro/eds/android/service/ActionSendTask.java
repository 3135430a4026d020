/*
 * Shares the copies made by the temp-file preparation once it finishes. On success, onCompleted
 * gathers each record's destination path, skipping any that throw, and hands the list to
 * ContainerBrowserFragment.sendFiles; the base completion runs in finally either way.
 */
package com.brinetro.eds.android.service;

import android.content.Intent;

import com.brinetro.eds.android.fragments.ContainerBrowserFragment;
import com.brinetro.eds.android.helpers.Logger;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.util.ISrcDstCollection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class ActionSendTask extends PrepareTempFilesTask
{

	@Override
	protected FilesTaskParam initParam(Intent i)
	{
		// Forces overwrite, so copies already in the temp destination are replaced.
		return new FilesTaskParam(i, _context)
		{
			public boolean forceOverwrite()
			{
				return true;
			}
		};
	}

	@Override
	public void onCompleted(Result result)
	{
		try
		{
			// Sharing happens only when the task ended without an error.
			if(result.getError()==null)
			{
				List<Path> files = new ArrayList<>();
				for(ISrcDstCollection.ISrcDst sd: getParam().getRecords())
				{
					try
					{
						files.add(sd.getDstLocation().getCurrentPath());
					}
					catch (IOException e)
					{
						Logger.log(e);
					}
				}
				ContainerBrowserFragment.sendFiles(_context, files);
			}		
		}
		finally
		{
			super.onCompleted(result);
		}
	}
}
