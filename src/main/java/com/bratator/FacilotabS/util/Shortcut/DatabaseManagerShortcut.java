/*
 * Keeps one reference-counted database connection per account, keyed by the account's email.
 * initializeInstance registers a manager and its SQLiteOpenHelper for an email and must run before
 * getInstance is called for that account; a second registration for the same email is ignored, so
 * the first helper stays in use. Callers pair each openDatabase with a closeDatabase: the first
 * open fetches the writable database from the helper and the last close closes it, so nested users
 * share one connection.
 */
package com.bratator.FacilotabS.util.Shortcut;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bratator.FacilotabS.util.StructAccount;

import java.util.HashMap;

public class DatabaseManagerShortcut {

    private static HashMap<String, DatabaseManagerShortcut> listInstance;
    private static HashMap<String, SQLiteOpenHelper> listDatabaseHelper;

    private StructAccount account;
    /**
     * Count of openDatabase calls not yet matched by closeDatabase; the connection is open while
     * this is above zero, e.g. two opens and one close leave it at 1 and the database open.
     */
    private int mOpenCounter;
    private SQLiteDatabase mDatabase;

    public static synchronized void initializeInstance(SQLiteOpenHelper helper, StructAccount account) {
        if (listInstance == null) {
            listInstance = new HashMap<>();
            listDatabaseHelper = new HashMap<>();
        }

        if (!listInstance.containsKey(account.getEmail())) {
            listInstance.put(account.getEmail(), new DatabaseManagerShortcut(account));
            listDatabaseHelper.put(account.getEmail(), helper);
        }
    }

    private DatabaseManagerShortcut(StructAccount account){
        this.account = account;
    }

    public static synchronized DatabaseManagerShortcut getInstance(StructAccount account) {
        if (!listInstance.containsKey(account.getEmail())) {
            throw new IllegalStateException(DatabaseManagerShortcut.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }

        return listInstance.get(account.getEmail());
    }

    public synchronized SQLiteDatabase openDatabase() {
        mOpenCounter++;
        if(mOpenCounter == 1) {
            mDatabase = listDatabaseHelper.get(account.getEmail()).getWritableDatabase();
        }
        return mDatabase;
    }

    public synchronized void closeDatabase() {
        mOpenCounter--;
        if(mOpenCounter == 0) {
            mDatabase.close();

        }
    }
}
