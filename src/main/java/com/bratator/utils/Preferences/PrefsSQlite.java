/*
 * Opens the preferences database file. When the file is first created, it builds the Preferences
 * table and an index on its name column. The table, column and position constants are shared with
 * PrefsBdd, which queries by name and reads the value by column index.
 */
package com.bratator.utils.Preferences;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PrefsSQlite extends SQLiteOpenHelper {

	public static final String COL_ID_TAB_PREFS = "IdPrefs";
	public static final String COL_NAME = "name";
	public static final String COL_VALUE = "value";
	public static final String CREATE_TABLE_PREFERENCES = "CREATE TABLE IF NOT EXISTS Preferences (IdPrefs INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE, value TEXT);";
	public static final String INDEX_COL_NAME = "CREATE INDEX IF NOT EXISTS index_name ON Preferences (name);";
	/**
	 * These positions follow the column order in CREATE_TABLE_PREFERENCES and must change along
	 * with it.
	 */
	public static final int NUM_COL_ID_TAB_PREFS = 0;
	public static final int NUM_COL_NAME = 1;
	public static final int NUM_COL_VALUE = 2;
	public static final String TABLE_PREFERENCES = "Preferences";

	public PrefsSQlite(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_PREFERENCES);
		db.execSQL(INDEX_COL_NAME);
	}

	/**
	 * Does nothing, so raising VERSION_BDD leaves the existing table unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
