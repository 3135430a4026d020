/*
 * Creates and upgrades the SQLite database main.db at schema version 3 by handing both steps to
 * the certificates table class and then the groups table class, in that order.
 */
package com.galronix.cybersafe.mobile.contentproviders;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galronix.cybersafe.mobile.certs.tables.TableCertificates;
import com.galronix.cybersafe.mobile.certs.tables.TableGroups;

public class DatabaseHelper extends SQLiteOpenHelper{

    public static final String DATABASE_NAME = "main.db";
    private static final int DATABASE_VERSION = 3;

    public DatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        TableCertificates.onCreate(db);
        TableGroups.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // The version numbers are not passed on, so each table's onUpgrade must work from any
        // older schema.
        TableCertificates.onUpgrade(db);
        TableGroups.onUpgrade(db);
    }
}
