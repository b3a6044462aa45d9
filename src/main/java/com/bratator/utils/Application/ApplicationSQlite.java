/*
 * Defines the favourites table: the names and cursor positions of its eight columns, and the
 * statements that create it and migrate it. SQLiteOpenHelper calls onCreate for a new file and
 * onUpgrade when the stored version is lower than the one passed in. onUpgrade only acts on a
 * version 1 file, which it updates by adding the DateEdit column. Errors in both callbacks are
 * logged rather than thrown.
 */
package com.bratator.utils.Application;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;

public class ApplicationSQlite extends SQLiteOpenHelper
{
    //Table des applications favorites
    public static final String TABLE_APPS = "AppsFavoris";
    /**
     * Each NUM_COL_* value is the position of its column in CREATE_TABLE_FAVORIS, and
     * ApplicationBdd reads "SELECT *" cursors by these positions, so reordering or adding columns
     * means updating both together.
     */
    public static final String COL_ID_TAB_FAVORIS = "MyId";
    public static final int NUM_COL_ID_TAB_FAVORIS = 0;
    public static final String COL_PACKAGE_NAME = "PackageName";
    public static final int NUM_COL_PACKAGE_NAME = 1;
    public static final String COL_ID_PARENT = "IdParent";
    public static final int NUM_COL_ID_PARENT = 2;
    public static final String COL_ORDRE = "Ordre";
    public static final int NUM_COL_ORDRE = 3;
    public static final String COL_APP_NAME = "AppName";
    public static final int NUM_COL_APP_NAME = 4;

    public static final String COL_VERSION_NAME = "VersionName";
    public static final int NUM_COL_VERSION_NAME = 5;
    public static final String COL_VERSION_CODE = "VersionCode";
    public static final int NUM_COL_VERSION_CODE = 6;
    public static final String COL_DATE_EDIT = "DateEdit";
    public static final int NUM_COL_DATE_EDIT = 7;

    /**
     * AUTOINCREMENT lets SQLite pick positive ids when none is given, while explicit values,
     * including the negative local ids, are stored as supplied. Rows inserted without DateEdit get
     * 0.
     */
    public static final String CREATE_TABLE_FAVORIS = "CREATE TABLE IF NOT EXISTS "+TABLE_APPS+" ("
                                                            +COL_ID_TAB_FAVORIS+" INTEGER PRIMARY KEY AUTOINCREMENT, "
                                                            +COL_PACKAGE_NAME+" TEXT, "
                                                            +COL_ID_PARENT+" INTEGER, "
                                                            +COL_ORDRE+" INTEGER, "
                                                            +COL_APP_NAME+" TEXT, "
                                                            +COL_VERSION_NAME+" TEXT, "
                                                            +COL_VERSION_CODE+" INTEGER, "
                                                            +COL_DATE_EDIT+" INTEGER DEFAULT 0"
                                                            +" );";

    /**
     * The default is computed once, when the class is loaded, so every row migrated from version 1
     * receives that same time as its DateEdit.
     */
    public static final String UPDATE_TABLE_FAVORIS = "ALTER TABLE "+TABLE_APPS+" ADD "+COL_DATE_EDIT+" INTEGER DEFAULT "+ GestionDate.getTimeToday()+";";


    public ApplicationSQlite(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
    {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        try
        {
            db.execSQL(CREATE_TABLE_FAVORIS);
        }
        catch (Exception e)
        {
            GestionLog.logError("error SQLiteDatabase onCreate :" + e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion)
    {

        // Only version 1 is handled. Any other old version leaves the schema as it is.
        switch (oldversion)
        {
            case 1: //la bdd est à la version 1
                try
                {
                    upDateVersion1(db);
                }
                catch (Exception e)
                {
                    GestionLog.logError("error SQLiteDatabase onUpgrade :" + e.getMessage());
                }
                break;
        }
    }

    /*
        Mise à jour de la base depuis la version 1
         */
    private void upDateVersion1(SQLiteDatabase db)
    {
        db.execSQL(UPDATE_TABLE_FAVORIS);
    }
}
