/*
 * Wipes files through WipeFilesTask with its constructor flag set to true, and shows no completion
 * notification.
 */
package com.brinetro.eds.android.service;

class ClearTempFolderTask extends WipeFilesTask
	{
		
		public ClearTempFolderTask()
		{
			super(true);
		}
	
        @Override
        protected void showDeleteCompletedNotification()
        {        	    					
        }
	}
