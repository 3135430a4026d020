/*
 * Creates a user group in the background: the factory puts the group name and selected users into
 * the fragment arguments, doWork passes them to CertManager.createUserGroup, and callbacks go to
 * the PlaceholderFragment in the primary container.
 */
package com.galronix.cybersafe.mobile.certs.tasks;

import android.app.Activity;
import android.os.Bundle;

import com.galronix.cybersafe.mobile.R;
import com.galronix.cybersafe.mobile.certs.CertManager;
import com.galronix.cybersafe.mobile.certs.activities.UserManagerActivity;
import com.brinetro.eds.android.fragments.TaskFragment;

import java.util.ArrayList;

public class CreateUserGroupTask extends TaskFragment
{
	public static CreateUserGroupTask newInstance(String groupName, ArrayList<String> users)
	{
		// The bundle keys here must match the ones doWork reads.
		CreateUserGroupTask f = new CreateUserGroupTask();
	    Bundle args = new Bundle();
	    args.putString("com.galronix.cybersafe.mobile.USER_GROUP_NAME", groupName);   
	    args.putStringArrayList("com.galronix.cybersafe.mobile.SELECTED_USERS", users);
	    f.setArguments(args);
	    return f;		
	}
	
	@Override
	protected void doWork(TaskState state) throws Exception
	{			
		CertManager cm = CertManager.getCertManager();
		// Both values are read from the arguments at run time, so they are the ones given to
		// newInstance.
		cm.createUserGroup(
				getArguments().getString("com.galronix.cybersafe.mobile.USER_GROUP_NAME"), 
				getArguments().getStringArrayList("com.galronix.cybersafe.mobile.SELECTED_USERS"));
	}

	@Override
	protected TaskCallbacks getTaskCallbacks(Activity activity) 
	{
		UserManagerActivity.PlaceholderFragment pf = 
				(UserManagerActivity.PlaceholderFragment)getFragmentManager().findFragmentById(R.id.primaryFragmentContainer);
		// No callbacks when the primary container does not hold the placeholder fragment.
		return pf == null ? null : pf.getCreateGroupTaskCallbacks();
	}

	public static final String TAG = "CreateUserGroupTask";
	
}
