/*
 * Manages a local SQLite database through SQLiteOpenHelper. It creates one table of user rows,
 * counts the rows and deletes them all.
 */
package com.rentelix.android.brazil2014.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local SQLite store with one table of logged-in users.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "brazil2014";
	private static final String TABLE_LOGIN = "login";

	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// id is an INTEGER PRIMARY KEY, so SQLite assigns it when an insert leaves it out.
		db.execSQL("CREATE TABLE " + TABLE_LOGIN + " (id INTEGER PRIMARY KEY, uid TEXT, name TEXT, email TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops the table and creates it again, so every stored row is lost on a
		// version change.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOGIN);
		onCreate(db);
	}

	public int getRowCount() {
		SQLiteDatabase db = getReadableDatabase();
		// The row count comes from the cursor of a full SELECT; for example, one stored user gives
		// 1.
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_LOGIN, null);
		int rowCount = cursor.getCount();
		cursor.close();
		db.close();
		return rowCount;
	}

	public void resetTables() {
		SQLiteDatabase db = getWritableDatabase();
		// A null where clause makes delete remove every row while keeping the table itself.
		db.delete(TABLE_LOGIN, null, null);
		db.close();
	}
}
