/*
 * Keeps one reference-counted writable SQLite connection per account email. initializeInstance
 * registers a fresh manager and its helper under the email, and getInstance looks that manager up.
 * Every openDatabase call must be paired with a closeDatabase call: the first open obtains the
 * writable database, and the connection is closed once the count drops back to zero.
 */
package com.bratator.FacilotabS.util.NewsUpdate;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bratator.FacilotabS.util.StructAccount;

import java.util.HashMap;

public class DatabaseManagerUpdate {

    /**
     * Both maps use the account email as key and are always filled or cleared together, so a
     * registered manager can find its helper under the same email.
     */
    private static HashMap<String, DatabaseManagerUpdate> listInstance;

    private StructAccount account;

    private static HashMap<String, SQLiteOpenHelper> listDatabaseHelper;
    private SQLiteDatabase mDatabase;

    private int mOpenCounter;

    public synchronized static void initializeInstance(SQLiteOpenHelper helper, StructAccount account) {
        if (listInstance == null) {
            listInstance = new HashMap<>();
            listDatabaseHelper = new HashMap<>();
        } else {
            // Re-initializing an email replaces both the manager and its helper, so the new
            // manager starts with an open counter of zero.
            listInstance.remove(account.getEmail());
            listDatabaseHelper.remove(account.getEmail());
        }

        listInstance.put(account.getEmail(), new DatabaseManagerUpdate(account));
        listDatabaseHelper.put(account.getEmail(), helper);
    }

    private DatabaseManagerUpdate(StructAccount account) {
        this.account = account;
    }

    public static synchronized DatabaseManagerUpdate getInstance(StructAccount account) {
        if (!listInstance.containsKey(account.getEmail())) {
            throw new IllegalStateException("DatabaseManagerUpdate is not initialized, call initializeInstance(..) method first.");
        }

        return listInstance.get(account.getEmail());
    }


    public synchronized SQLiteDatabase openDatabase() {
        mOpenCounter ++;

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
