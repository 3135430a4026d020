/*
 * Static helpers for the groups table. It holds one row per group/member pair, so a group exists
 * only while it has at least one member row. listGroups gets group names with a DISTINCT query,
 * and listGroupUsers reads one group's members. Deletes remove either one user from all groups or
 * every row of a group. onUpgrade drops and recreates the table, losing all rows.
 */
package com.galronix.cybersafe.mobile.certs.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Collection;

public class TableGroups 
{
	public static final String TABLE_NAME = "groups";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_NAME = "group_name";
	public static final String COLUMN_USER_ID = "user_id";
	
	
	/**
	 * UNIQUE over the pair lets a user belong to many groups but appear only once in each.
	 */
	private static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + 
			COLUMN_ID + " integer primary key, " + 
			COLUMN_NAME + " text," +
			COLUMN_USER_ID + " text, UNIQUE(" + 
			COLUMN_NAME + "," + COLUMN_USER_ID + 
			"));";
	
	public static final String[] ALL_COLUMNS = new String[]{COLUMN_ID, COLUMN_NAME, COLUMN_USER_ID};
	
	public static void onCreate(SQLiteDatabase database) 
	{
		database.execSQL(CREATE_TABLE);
	}
	
	public static void onUpgrade(SQLiteDatabase database) 
	{
		database.execSQL("drop table if exists "+TABLE_NAME);
		onCreate(database);
	}
	
	public static void regGroup(SQLiteDatabase database, String groupName, Collection<String> users)
	{
		// One ContentValues is reused: the group name is set once and only the user column changes
		// each pass.
		ContentValues v = new ContentValues();
		v.put(COLUMN_NAME, groupName);		
		for(String userId: users)
		{
			v.put(COLUMN_USER_ID, userId);
			// Re-adding an existing member replaces its row, with a new _id. An empty users
			// collection inserts nothing, so the group never appears. The inserts are separate
			// statements here, so a failure midway keeps the members already inserted.
			database.insertWithOnConflict(TABLE_NAME, null, v, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}
	
	public static Cursor findGroup(SQLiteDatabase db, String name)
	{
		return db.query(
                TABLE_NAME, // The table to query
                null,             // The columns to return
                COLUMN_NAME + "=?",  
                new String[]{name},  
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null                 // The sort order             
                );
	}
	
	public static Cursor listGroups(SQLiteDatabase db)
	{
		// distinct = true returns each group name once although it spans several rows; with no
		// sort order, the order is unspecified.
		return db.query(
                true, // distinct
                TABLE_NAME,
                new String[]{COLUMN_NAME},
                null,  
                null,  
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null,               // The sort order             
                null
                );
	}
	
	public static Cursor listGroupUsers(SQLiteDatabase db, String groupName)
	{
		// Single user_id column, one row per member of the named group.
		return db.query(
                TABLE_NAME, // The table to query
                new String[]{COLUMN_USER_ID},
                COLUMN_NAME + "=?",  
                new String[]{groupName},  
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null                 // The sort order             
                );
	}
	
	
	public static int deleteUser(SQLiteDatabase db, String userId)
	{
		// Removes the user from every group; a group whose last member goes this way no longer
		// shows in listGroups.
		return db.delete(
				TABLE_NAME, // The table to query
				COLUMN_USER_ID + "=?",
				new String[]{userId}
				);
	}
	
	public static int deleteGroup(SQLiteDatabase db, String groupName)
	{
		// Deletes every member row of the group and returns how many were removed.
		return db.delete(
				TABLE_NAME, // The table to query
				COLUMN_NAME + "=?",
				new String[]{groupName}
				);
	}
	
}
