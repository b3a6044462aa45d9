/*
 * Defines the RssInfos table and creates it through SQLiteOpenHelper when the database is first
 * created. The NUM_COL constants give the column positions that RssInfoBdd reads from rows
 * selected with *.
 */
package com.bratator.utils.RSS;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bratator.utils.GestionLog;

public class RssInfoSQlite extends SQLiteOpenHelper {

    /**
     * These indices must stay in step with the column order in CREATE_TABLE_RSS: id, site address,
     * feed address, load time. Because the id is AUTOINCREMENT, SQLite never reuses the id of a
     * deleted row.
     */
    public static final int NUM_COL_ID_TAB_RSS = 0;
    public static final int NUM_COL_URL_SITE = 1;
    public static final int NUM_COL_URL_RSS = 2;
    public static final int NUM_COL_DATE_LOADED = 3;

    public static final String TABLE_RSS = "RssInfos";
    public static final String COL_ID_TAB_RSS = "idRss";
    public static final String COL_URL_SITE = "urlSite";
    public static final String COL_URL_RSS = "urlRss";
    public static final String COL_DATE_LOADED = "dateLoaded";

    // Chaine requete
    public static final String CREATE_TABLE_RSS = "CREATE TABLE IF NOT EXISTS "
            + TABLE_RSS
            + " ("
            + COL_ID_TAB_RSS
            + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_URL_SITE
            + " TEXT, "
            + COL_URL_RSS
            + " TEXT, "
            + COL_DATE_LOADED + " INTEGER);";

    public RssInfoSQlite(Context context, String name, SQLiteDatabase.CursorFactory factory,
                         int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // IF NOT EXISTS keeps a repeated run from failing. A failure here is only logged,
            // which leaves the database without the table.
            db.execSQL(CREATE_TABLE_RSS);
        } catch (Exception e) {
            GestionLog.logError("error RssInfoSQlite onCreate :"
                    + e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
