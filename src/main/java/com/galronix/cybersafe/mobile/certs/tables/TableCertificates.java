/*
 * Static helpers for the SQLite table that keeps one certificate record per user name: subject
 * name, serial and keystore password. The UNIQUE user column plus CONFLICT_REPLACE inserts make
 * regCSId an upsert. Rows are removed by row id or by user name. onUpgrade drops and recreates the
 * table, so an upgrade loses every stored row.
 */
package com.galronix.cybersafe.mobile.certs.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class TableCertificates
{
	public static final String TABLE_NAME = "cs_keys";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_NAME = "user_id";
	public static final String COLUMN_PASSWORD = "keystore_pass";
	public static final String COLUMN_SERIAL = "key_serial";
	public static final String COLUMN_SUBJECT_NAME = "subject_name";
	
	/**
	 * UNIQUE on the user column allows one row per name; in SQLite, several NULL names do not
	 * collide under UNIQUE.
	 */
	private static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + 
			COLUMN_ID + " integer primary key, " + 
			COLUMN_NAME + " text," +
			COLUMN_SUBJECT_NAME + " text," +
			COLUMN_SERIAL + " text," +
			COLUMN_PASSWORD + " text, UNIQUE(" + 
			COLUMN_NAME + 
			"));";
	
	/**
	 * The query helpers below pass null for the columns, so they return every column rather than
	 * this array.
	 */
	public static final String[] ALL_COLUMNS = new String[]{COLUMN_ID, COLUMN_NAME, COLUMN_PASSWORD, COLUMN_SERIAL};
	
	public static void onCreate(SQLiteDatabase database) 
	{
		database.execSQL(CREATE_TABLE);
	}
	
	public static void onUpgrade(SQLiteDatabase database) 
	{
		// Drops the table with all its rows before recreating it, whatever the old and new schema
		// versions are.
		database.execSQL("drop table if exists "+TABLE_NAME);
		onCreate(database);
	}
	
	public static void regCSId(SQLiteDatabase database, String name, String pwd, String serial, String subjectName)
	{
		ContentValues v = new ContentValues();
		v.put(COLUMN_NAME, name);
		v.put(COLUMN_SUBJECT_NAME, subjectName);		
		v.put(COLUMN_PASSWORD, pwd);
		v.put(COLUMN_SERIAL, serial);		
		// With CONFLICT_REPLACE, registering an existing name deletes the old row and inserts a
		// new one with a new _id. Re-registering a user therefore overwrites its password, serial
		// and subject.
		database.insertWithOnConflict(TABLE_NAME, null, v, SQLiteDatabase.CONFLICT_REPLACE);	
	}
	
	public static Cursor findCSId(SQLiteDatabase db, String name)
	{
		// Returns at most one row because the name is UNIQUE; the caller must close the cursor.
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
	
	public static Cursor listCSIds(SQLiteDatabase db)
	{
		return db.query(
                TABLE_NAME, // The table to query
                null,             // The columns to return
                null,  
                null,  
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null                 // The sort order             
                );
	}
	
	/**
	 * Returns the number of rows deleted, 0 when no row has that id.
	 */
	public static int unregCSId(SQLiteDatabase db, int id)
	{
		return db.delete(
                TABLE_NAME, // The table to query
                COLUMN_ID + "=?",
                new String[]{Integer.toString(id)}
                );
	}
	
	public static int unregCSId(SQLiteDatabase db, String name)
	{
		// Deletes by user name; returns 0 or 1, since names are unique.
		return db.delete(
				TABLE_NAME, // The table to query
				COLUMN_NAME + "=?",
				new String[]{name}
				);
	}

}
