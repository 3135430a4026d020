/*
 * Loads the user manager's list from the local database in the background: groups first, then
 * certificate users, all as UserInfo entries in one list. A fresh DatabaseHelper opens a readable
 * database, which is closed however doWork ends. Group entries use the group name as id and
 * display name and carry their member ids. User entries take the user column as id and the subject
 * column as name, and leave out the admin's own certificate.
 */
package com.galronix.cybersafe.mobile.certs.tasks;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.FragmentActivity;

import com.galronix.cybersafe.mobile.R;
import com.galronix.cybersafe.mobile.certs.UserInfo;
import com.galronix.cybersafe.mobile.certs.activities.UserManagerActivity;
import com.galronix.cybersafe.mobile.certs.tables.TableCertificates;
import com.galronix.cybersafe.mobile.certs.tables.TableGroups;
import com.galronix.cybersafe.mobile.contentproviders.DatabaseHelper;
import com.brinetro.eds.android.fragments.TaskFragment;
import com.brinetro.eds.android.settings.UserSettings;

import java.util.ArrayList;
import java.util.Collection;

public class LoadUsersTask extends TaskFragment
{
	
	public static LoadUsersTask newInstance()
	{
		return new LoadUsersTask();
	}
	
	@Override
	protected void initTask(FragmentActivity activity) 
	{
		super.onAttach(activity);
		// The application context is kept for doWork, which runs after initTask.
		_context = activity.getApplicationContext();
	}

	@Override
	protected void doWork(TaskState state) throws Exception 
	{
		ArrayList<UserInfo> res = new ArrayList<>();
		
		DatabaseHelper dh = new DatabaseHelper(_context);	
    	SQLiteDatabase db = dh.getReadableDatabase();
    	try
    	{
			// Groups are added before users, so they come first in the result list.
			loadGroups(db, res);
			loadUsers(db, res);
			state.setResult(res);
    	}
    	finally
    	{
    		// Closed in finally; every cursor is read and closed inside the helpers first, so
    		// nothing uses the database after this.
    		db.close();    
    	}    			
	}

	@Override
	protected TaskCallbacks getTaskCallbacks(Activity activity) 
	{
		UserManagerActivity.PlaceholderFragment pf = 
				(UserManagerActivity.PlaceholderFragment)getFragmentManager().findFragmentById(R.id.primaryFragmentContainer);
		return pf == null ? null : pf.getLoadTaskCallbacks();
	}
	
	private Context _context;
	public static final String TAG = "LoadTask";
	
	private void loadGroups(SQLiteDatabase db, Collection<UserInfo> list)
	{
		Cursor cursor =  TableGroups.listGroups(db);
		try
		{
	        while (cursor.moveToNext()) 
	        {
				UserInfo ui = new UserInfo();
				// Column 0 is the only column the distinct query returns, the group name.
				ui.id = cursor.getString(0);
				ui.name = ui.id;
				ui.isGroup = true;
				// One extra query per group, made while the outer groups cursor is still open.
				ui.groupUsers = listGroupUsers(db, ui.id);
				list.add(ui);
	        }
		}
		finally
		{
			cursor.close();
		}
	}
	
	private ArrayList<String> listGroupUsers(SQLiteDatabase db, String groupName)
	{
		ArrayList<String> res = new ArrayList<>();
		Cursor cursor =  TableGroups.listGroupUsers(db, groupName);
		try
		{
	        // An empty group gives an empty member list.
	        while (cursor.moveToNext()) 
	        	res.add(cursor.getString(0));
		}
		finally
		{
			cursor.close();
		}
		return res;
	}
	
	private void loadUsers(SQLiteDatabase db, Collection<UserInfo> list)
	{
		String userCert = UserSettings.getSettings(_context).getAdminCertName();
		Cursor cursor =  TableCertificates.listCSIds(db);
		try
		{
	        while (cursor.moveToNext()) 
	        {
				UserInfo ui = new UserInfo();
				// Looked up by column name, because listCSIds returns every column.
				ui.id = cursor.getString(cursor.getColumnIndex(TableCertificates.COLUMN_NAME));
				// The subject column gives the display name. If no admin certificate name is set,
				// equals(null) is false, so every user is listed.
				ui.name = cursor.getString(cursor.getColumnIndex(TableCertificates.COLUMN_SUBJECT_NAME));
				// The admin's own certificate is not listed
				if(!ui.id.equals(userCert))
					list.add(ui);	            
	        }
		}
		finally
		{
			cursor.close();
		}
	}
}
