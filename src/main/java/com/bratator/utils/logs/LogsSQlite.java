/*
 * Defines the log table's name, columns and positions, and creates the table when the helper first
 * opens a new database file. The NUM_COL_ constants follow the column order in CREATE_TABLE_LOGS:
 * id, error code, info, module. LogsBdd reads cursors by these positions, so the constants and the
 * statement must change together.
 */
package com.bratator.utils.logs;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LogsSQlite extends SQLiteOpenHelper {

    public static final String TABLE_LOGS = "Logs";
    public static final String COL_ID_TAB_LOGS = "IdLog";
    public static final int NUM_COL_ID_TAB_LOGS = 0;
    public static final String COL_ERROR_NUM = "err_num";            // code erreur, si existe
    public static final int NUM_COL_ERROR_NUM = 1;
    public static final String COL_INFO = "info";                   // message de log ou d'erreur
    public static final int NUM_COL_INFO = 2;
    public static final String COL_MODULE = "module_name";          // nom du module
    public static final int NUM_COL_MODULE = 3;


    /**
     * SQLite assigns the autoincrement id on insert, and err_num becomes 0 when an insert gives no
     * value for it.
     */
    public static final String CREATE_TABLE_LOGS = "CREATE TABLE IF NOT EXISTS "
            + TABLE_LOGS + " (" + COL_ID_TAB_LOGS + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COL_ERROR_NUM + " INTEGER DEFAULT 0, "
            + COL_INFO + " TEXT, " + COL_MODULE + " TEXT);";
    public LogsSQlite(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(CREATE_TABLE_LOGS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }
}
