/*
 * Deletes selected users and groups in the background. Each user goes through
 * CertManager.deleteCSId, then all selected groups go through one deleteGroups call. Callbacks go
 * to the PlaceholderFragment in the primary container.
 */
package com.galronix.cybersafe.mobile.certs.tasks;

import android.app.Activity;
import android.os.Bundle;

import com.galronix.cybersafe.mobile.R;
import com.galronix.cybersafe.mobile.certs.CertManager;
import com.galronix.cybersafe.mobile.certs.activities.UserManagerActivity;
import com.brinetro.eds.android.fragments.TaskFragment;

import java.util.ArrayList;

public class DeleteUsersTask extends TaskFragment
{
	public static DeleteUsersTask newInstance(ArrayList<String> users, ArrayList<String> groups)
	{
		DeleteUsersTask f = new DeleteUsersTask();
	    Bundle args = new Bundle();
	    args.putStringArrayList("com.galronix.cybersafe.mobile.SELECTED_USERS", users);   
	    args.putStringArrayList("com.galronix.cybersafe.mobile.SELECTED_GROUPS", groups);
	    f.setArguments(args);
	    return f;		
	}
	
	@Override
	protected void doWork(TaskState state) throws Exception
	{	
		CertManager cm = CertManager.getCertManager();		
		ArrayList<String> list = getArguments().getStringArrayList("com.galronix.cybersafe.mobile.SELECTED_USERS");
		// Users are deleted one at a time before the groups. An exception on one user stops the
		// work, leaving later users and all groups in place. An empty list goes straight to the
		// groups.
		for(String u: list)
			cm.deleteCSId(u);
		// The whole group list is handed over in one call, after every user deletion has
		// succeeded.
		cm.deleteGroups(getArguments().getStringArrayList(
				"com.galronix.cybersafe.mobile.SELECTED_GROUPS"));
	}

	@Override
	protected TaskCallbacks getTaskCallbacks(Activity activity) 
	{
		UserManagerActivity.PlaceholderFragment pf = 
				(UserManagerActivity.PlaceholderFragment)getFragmentManager().findFragmentById(R.id.primaryFragmentContainer);
		// No callbacks when the primary container does not hold the placeholder fragment.
		return pf == null ? null : pf.getDeleteUsersTaskCallbacks();
	}

	
	public static final String TAG = "DeleteUsersTask";
	
}
