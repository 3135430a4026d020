package com.galronix.cybersafe.mobile.contentproviders;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galronix.cybersafe.mobile.certs.tables.TableCertificates;
import com.galronix.cybersafe.mobile.certs.tables.TableGroups;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.*;

/**
 * The application is built fresh for each test, so the tables start empty.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest
{
	@Test
	public void certificatesAndGroupsSchema()
	{
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		TableCertificates.regCSId(db, "alice@example.com", "p1", "01", "CN=alice");
		// The user id is unique: a second registration replaces the first
		TableCertificates.regCSId(db, "alice@example.com", "p2", "02", "CN=alice");
		// Bob is registered with null as the second value; the unregCSId count later shows that
		// this registration was stored.
		TableCertificates.regCSId(db, "bob@example.com", null, "03", "CN=bob");
		Cursor c = TableCertificates.findCSId(db, "alice@example.com");
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// The serial is the second registration's, so the replacement keeps the newer values.
		assertEquals("02", c.getString(c.getColumnIndexOrThrow(TableCertificates.COLUMN_SERIAL)));
		c.close();

		TableGroups.regGroup(db, "team", Arrays.asList("alice@example.com", "bob@example.com"));
		c = TableGroups.listGroupUsers(db, "team");
		assertEquals(2, c.getCount());
		c.close();
		// This only drops Bob from the group; his certificate row stays, which is why unregCSId
		// still removes one row.
		TableGroups.deleteUser(db, "bob@example.com");
		c = TableGroups.listGroupUsers(db, "team");
		assertEquals(1, c.getCount());
		c.close();
		assertEquals(1, TableCertificates.unregCSId(db, "bob@example.com"));
		db.close();
	}
}
