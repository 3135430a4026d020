package com.galronix.cybersafe.mobile.certs.dialogs;

import android.os.Bundle;
import android.text.InputType;

import com.galronix.cybersafe.mobile.R;
import com.galronix.cybersafe.mobile.certs.activities.UserManagerActivity;
import com.galronix.cybersafe.mobile.certs.tasks.CreateUserGroupTask;

import java.util.ArrayList;

/**
 * Asks the name of a new group of the selected users, then creates it.
 */
public class AskUserGroupNameDialog extends AskNameDialog
{
	/**
	 * The users are kept in the fragment arguments, so they survive the dialog being recreated and
	 * are read back when a name is entered.
	 */
	public static AskUserGroupNameDialog newInstance(ArrayList<String> selectedUsers)
	{
		Bundle args = new Bundle();
		args.putStringArrayList(UserManagerActivity.ARG_SELECTED_USERS, selectedUsers);
		AskUserGroupNameDialog dialog = new AskUserGroupNameDialog();
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	protected int getPromptId()
	{
		return R.string.enter_group_name;
	}

	@Override
	protected int getInputType()
	{
		return InputType.TYPE_CLASS_TEXT;
	}

	@Override
	protected void onNameEntered(String groupName)
	{
		// The group is created by a separate task fragment under CreateUserGroupTask.TAG, not by
		// this dialog. The selected users go along from the arguments.
		getFragmentManager()
				.beginTransaction()
				.add(CreateUserGroupTask.newInstance(groupName,
						getArguments().getStringArrayList(UserManagerActivity.ARG_SELECTED_USERS)),
						CreateUserGroupTask.TAG)
				.commit();
	}
}
