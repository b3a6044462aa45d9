/*
 * Describes the SQLite schema for stored notifications and the actions attached to them. It holds
 * table names, column names, column positions and index statements as public constants so other
 * code can build queries and read cursors the same way. The tables and indexes are created when
 * the database file is first made. Each action row points back to its notification through the
 * notification's autoincrement id.
 */
package com.bratator.utils.Notification;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bratator.utils.GestionLog;

public class NotificationSQlite extends SQLiteOpenHelper {
    public static final String TABLE_NOTIFICATIONS = "notifications";
    public static final String TABLE_ACTIONS_NOTIF = "actions";

    /**
     * The same column name is the notifications primary key and the actions column that refers
     * back to it.
     */
    public static final String COL_ID_TAB_NOTIF = "id_tab_notif";
    public static final String COL_PACKAGE_NAME = "PackageName";
    public static final String COL_KEY = "key_notification";
    public static final String COL_CATEGORY = "category";
    public static final String COL_IS_ONGOING = "is_ongoing";
    public static final String COL_PRIORITY = "priority";
    public static final String COL_IS_READ = "is_read";
    public static final String COL_TAG = "tag";
    public static final String COL_TITLE = "title";
    public static final String COL_MESSAGE = "message";
    public static final String COL_IS_CLEARABLE = "clearable";
    public static final String COL_SEMANTIC = "semantic";
    public static final String COL_TEXT = "text";
    public static final String COL_POST_TIME = "post_time";

    /**
     * These positions follow the column order of the notifications CREATE TABLE below, so they
     * match only a cursor whose projection lists every column in that declared order, as SELECT *
     * on that table does.
     */
    public static final  int NUM_COL_ID_TAB_NOTIF = 0;
    public static final  int NUM_COL_PACKAGE_NAME = 1;
    public static final  int NUM_COL_KEY = 2;
    public static final  int NUM_COL_CATEGORY = 3;
    public static final  int NUM_COL_TAG = 4;
    public static final  int NUM_COL_TITLE = 5;
    public static final  int NUM_COL_MESSAGE = 6;
    public static final  int NUM_COL_IS_ONGOING = 7;
    public static final  int NUM_COL_PRIORITY = 8;
    public static final  int NUM_COL_POST_TIME = 9;
    public static final  int NUM_COL_IS_READ = 10;
    public static final  int NUM_COL_IS_CLEARABLE = 11;
    /**
     * These two positions belong to the actions table, where id_tab_notif is 0, semantic is 1 and
     * text is 2, which is why they overlap the numbers above.
     */
    public static final  int NUM_COL_SEMANTIC = 1;
    public static final  int NUM_COL_TEXT = 2;

    public static final String INDEX_KEY_NOTIFICATION = "CREATE INDEX IF NOT EXISTS index_key_notification ON notifications ("+ COL_KEY +");";
    public static final String INDEX_PACKAGE_NAME_NOTIFICATION = "CREATE INDEX IF NOT EXISTS index_package_name_notification ON notifications ("+ COL_PACKAGE_NAME +");";
    public static final String INDEX_IS_ONGOING_NOTIFICATION = "CREATE INDEX IF NOT EXISTS index_is_ongoing_notification ON notifications ("+ COL_IS_ONGOING +");";
    public static final String INDEX_ID_ACTION_NOTIFICATION = "CREATE INDEX IF NOT EXISTS index_id_notification ON actions ("+ COL_ID_TAB_NOTIF +");";

    /**
     * key_notification is UNIQUE, so inserting a second row with the same key fails with a
     * constraint error instead of adding a duplicate; flag columns default to 0 and priority to
     * -2.
     */
    private static final String CREATE_TABLE_NOTIFICATIONS =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NOTIFICATIONS + " ("
                    + COL_ID_TAB_NOTIF + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COL_PACKAGE_NAME + " TEXT, "
                    + COL_KEY + " TEXT UNIQUE, "
                    + COL_CATEGORY + " TEXT, "
                    + COL_TAG + " TEXT, "
                    + COL_TITLE + " TEXT, "
                    + COL_MESSAGE + " TEXT, "
                    + COL_IS_ONGOING + " INTEGER DEFAULT 0, "
                    + COL_PRIORITY + " INTEGER DEFAULT -2, "
                    + COL_POST_TIME + " INTEGER DEFAULT 0, "
                    + COL_IS_READ + " INTEGER DEFAULT 0, "
                    + COL_IS_CLEARABLE + " INTEGER DEFAULT 0);";

    /**
     * The actions table has no key of its own, and SQLite checks this reference only on
     * connections where foreign key enforcement is switched on.
     */
    private static final String CREATE_TABLE_ACTIONS =
            "CREATE TABLE IF NOT EXISTS " + TABLE_ACTIONS_NOTIF + " ("
                    + COL_ID_TAB_NOTIF + " INTEGER, "
                    + COL_SEMANTIC + " INTEGER, "
                    + COL_TEXT + " TEXT, "
                    + "FOREIGN KEY (" + COL_ID_TAB_NOTIF + ") REFERENCES " + TABLE_NOTIFICATIONS + "(" + COL_ID_TAB_NOTIF + ")" + ");";

    /**
     * The name, cursor factory and version go straight to SQLiteOpenHelper, which calls onCreate
     * or onUpgrade only when the database is first requested.
     */
    public NotificationSQlite(Context context, String nom, SQLiteDatabase.CursorFactory cursor, int vers)
    {
        super(context, nom, cursor, vers);
    }

    @Override
    public void onCreate(SQLiteDatabase db){
        // Tables are created before the indexes that refer to them; if a statement throws, the
        // rest are skipped and the error is only logged, so onCreate still returns normally.
        try {
            db.execSQL(CREATE_TABLE_NOTIFICATIONS);
            db.execSQL(CREATE_TABLE_ACTIONS);
            db.execSQL(INDEX_KEY_NOTIFICATION);
            db.execSQL(INDEX_PACKAGE_NAME_NOTIFICATION);
            db.execSQL(INDEX_IS_ONGOING_NOTIFICATION);
            db.execSQL(INDEX_ID_ACTION_NOTIFICATION);
        } catch (Exception ex) {
            GestionLog.logError("NotificationSQlite.onCreate :" + ex.getMessage());
        }
    }

    /**
     * Raising the version passed to the constructor leaves an existing schema as it was, since
     * nothing runs here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
    }
}
