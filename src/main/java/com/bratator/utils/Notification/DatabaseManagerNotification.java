/*
 * Shares one writable SQLite connection among callers by keeping a reference count. Each
 * openDatabase must be paired with a closeDatabase, and the connection is closed only when the
 * count returns to zero. initializeInstance must run once before getInstance. Open and close
 * synchronize on the single instance, so the count stays consistent across threads.
 */
package com.bratator.utils.Notification;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseManagerNotification
{
	private static DatabaseManagerNotification instance;
	private static SQLiteOpenHelper mDatabaseHelper;
	private SQLiteDatabase mDatabase;
	private int mOpenCounter;

	public static synchronized void initializeInstance(SQLiteOpenHelper helper)
	{
		// Only the first call takes effect; a helper passed on a later call is ignored.
		if (instance == null)
		{
			instance = new DatabaseManagerNotification();
			mDatabaseHelper = helper;
		}
	}

	private DatabaseManagerNotification()
	{
	}

	public static synchronized DatabaseManagerNotification getInstance()
	{
		if (instance == null)
		{
			throw new IllegalStateException("DatabaseManagerNotification" +
					" is not initialized, call initializeInstance(..) method first.");
		}

		return instance;
	}

	public synchronized SQLiteDatabase openDatabase()
	{
		mOpenCounter++;

		// Only an open that raises the count from zero asks the helper for the database, e.g. 0→1
		// opens it and 1→2 reuses mDatabase.
		if (mOpenCounter <= 1)
		{
			// Opening new database
			mOpenCounter = 1;
			mDatabase = mDatabaseHelper.getWritableDatabase();
		}

		return mDatabase;
	}

	public synchronized void closeDatabase()
	{
		mOpenCounter--;

		// Clamping at zero keeps an extra close from driving the count negative, so the next open
		// still reopens the connection.
		if (mOpenCounter <= 0)
		{
			mOpenCounter = 0;
			if (mDatabase != null && mDatabase.isOpen())
				mDatabase.close();
		}
	}
}
