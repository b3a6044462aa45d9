/*
 * Stores each account's favourite application records in its own SQLite file, and converts rows to
 * and from StructApplication objects. The constructor builds the file path from the default
 * storage folder plus the account's normalised mail, then registers the helper with
 * DatabaseManagerApps. Each later method gets the account's manager, opens the database, runs one
 * query, insert, update or delete, and closes it again through the manager's open counter. Reads
 * fill objects or lists that the caller supplies. Each public method returns a success flag and
 * logs exceptions instead of throwing them. Rows added without an id get locally generated
 * negative ids, and majIdApp can later swap a row's id for another.
 */
package com.bratator.utils.Application;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.utils.GestionLog;
import com.bratator.utils.Storage.ManageDisk;

import java.util.List;

public class ApplicationBdd
{
    /**
     * Passed to the helper, so a file still at version 1 goes through onUpgrade, which adds the
     * DateEdit column.
     */
    public final static int VERSION_BDD = 2;
    /**
     * File name of the database, placed inside the account's own folder under pathbase.
     */
    public final static String NOM_BDD = "defaultGames.gdb";

    private String pathbase = null;
    /**
     * Last locally generated id. Zero means the table has not been read yet in this object's life,
     * so the next InitNewIdApp call queries it.
     */
    private long idNewApp = 0;

    private Context context;
    private StructAccount structAccount;
    private ApplicationSQlite applicationSQlite;

    public ApplicationBdd(Context context, StructAccount structAccount)
    {
        this.context = context;

        this.structAccount = structAccount;

        //récupère le path
        pathbase = ManageDisk.getPathFile(context, null, null, ManageDisk.TFolder.tfDefault);

        //récupère le nom du fichier avec le chemin de la bdd du compte
        String namedb = pathbase+ structAccount.getMailNorm() + "/" + NOM_BDD;

        //instanciation du database handler
        applicationSQlite = new ApplicationSQlite(this.context, namedb, null, VERSION_BDD);

        // Registration is keyed by email, and only the first helper for an email is kept, so a
        // second ApplicationBdd for the same account works through the helper registered first.
        DatabaseManagerApps.initializeInstance(applicationSQlite, structAccount);
    }

    /**
     * Produces descending negative ids for rows that have none. On the first call it reads the
     * smallest MyId: a smallest of -5 gives -6, while a smallest of 3, -1 or an empty table gives
     * -2. Later calls only decrement the cached value, giving -7, -8 and so on, without reading
     * the table again.
     */
    private long InitNewIdApp()
    {
        if (idNewApp==0) //si c'est le demarrage du logiciel
        {
            Cursor c = DatabaseManagerApps.getInstance(structAccount).openDatabase().rawQuery("SELECT " + ApplicationSQlite.COL_ID_TAB_FAVORIS
                    + " FROM " + ApplicationSQlite.TABLE_APPS
                    + " ORDER BY " + ApplicationSQlite.COL_ID_TAB_FAVORIS
                    + " ASC LIMIT 1", null);
            c.moveToFirst();
            // The count test comes first so getInt is never called on an empty cursor, where
            // moveToFirst has found no row.
            if ((c.getCount() > 0) && (c.getInt(ApplicationSQlite.NUM_COL_ID_TAB_FAVORIS) <= -2)) //existe un id local ?
                idNewApp = c.getInt(ApplicationSQlite.NUM_COL_ID_TAB_FAVORIS) - 1;
            else //c'est le demarrage
                idNewApp = -2;
            // The cursor is closed before the database is released, so the counter may close the
            // connection without an open cursor on it.
            c.close();
            DatabaseManagerApps.getInstance(structAccount).closeDatabase();
        }
        else //on decremente l'id
            idNewApp--;

        return idNewApp;
    }


    //////////////////////////////////////////////////////////
    public boolean getApplication(StructApplication app, long id)
    {
        boolean result = false;
        try
        {
            // The id is concatenated into the where clause. Only the first matching row is copied
            // into app; if no row matches, app is left untouched and false is returned.
            String requette = ApplicationSQlite.COL_ID_TAB_FAVORIS+" = " + id;
            Cursor c = DatabaseManagerApps.getInstance(structAccount).openDatabase().query(ApplicationSQlite.TABLE_APPS, new String[]{"*"}, requette, null, null, null, null);
            if (c.getCount() > 0)
            {
                c.moveToFirst();
                result = getAppFromCursor(c,app);
                c.close();
            }
            DatabaseManagerApps.getInstance(structAccount).closeDatabase();
        }
        catch (Exception e)
        {
            GestionLog.logError("error ApplicationBdd.getApplication : " + e.getMessage());
        }

        return result;
    }

    /**
     * Reads by column position through the NUM_COL_* constants. This only works because queries
     * select "*" and those positions follow the column order of CREATE_TABLE_FAVORIS.
     */
    private boolean getAppFromCursor(Cursor c, StructApplication app)
    {
        boolean result = false;
        try
        {
            app.setIdApp(c.getLong(ApplicationSQlite.NUM_COL_ID_TAB_FAVORIS));
            app.setAppName(c.getString(ApplicationSQlite.NUM_COL_APP_NAME));
            app.setDateEdit(c.getLong(ApplicationSQlite.NUM_COL_DATE_EDIT ));
            app.setIdParent(c.getLong(ApplicationSQlite.NUM_COL_ID_PARENT));
            app.setOrdre(c.getInt(ApplicationSQlite.NUM_COL_ORDRE ));
            app.setPackageName(c.getString(ApplicationSQlite.NUM_COL_PACKAGE_NAME));
            app.setVersionName(c.getString(ApplicationSQlite.NUM_COL_VERSION_NAME));
            app.setVersionCode(c.getInt(ApplicationSQlite.NUM_COL_VERSION_CODE));

            // Reached only if every getter and setter ran. A failure part way leaves app partly
            // filled while returning false.
            result = true;
        }
        catch (Exception e)
        {
            GestionLog.logError("error ApplicationBdd.getAppFromCursor : " + e.getMessage());
        }

        return result;
    }
    //////////////////////////////////////////////////////////
    public boolean initListApp(List<StructApplication> listApp)
    {
        boolean result = false;
        try
        {
            // Reads every row with no ORDER BY, so the row order is whatever SQLite returns. Rows
            // are appended to listApp without clearing it first.
            Cursor c = DatabaseManagerApps.getInstance(structAccount).openDatabase().query(ApplicationSQlite.TABLE_APPS, new String[]{"*"}, null, null, null, null, null);
            result = getAppsFromCursor(c,listApp);
            DatabaseManagerApps.getInstance(structAccount).closeDatabase();
        }
        catch (Exception e)
        {
            GestionLog.logError("error ApplicationBdd.initListApp : " + e.getMessage());
        }

        return result;
    }

    /**
     * Returns true on an empty cursor. A row that fails to read is skipped and sets the result to
     * false, but the rows after it are still added. The cursor is closed here, not by the caller.
     */
    private boolean getAppsFromCursor(Cursor c, List<StructApplication> listresult)
    {
        boolean result = true;

        if (c.getCount() > 0)
        {
            c.moveToFirst();
            while (!c.isAfterLast())
            {
                StructApplication gameData = new StructApplication();
                if (getAppFromCursor(c,gameData))
                    listresult.add(gameData);
                else
                    result = false;
                c.moveToNext();
            }
        }
        c.close();
        return result;
    }
    //////////////////////////////////////////////////////////
    public boolean addApplication(StructApplication app)
    {
        boolean result = false;
        try
        {
            // An app id of 0 means "none yet", so InitNewIdApp supplies a negative id. A nonzero
            // id is inserted as given.
            ContentValues values = new ContentValues();

            //besoin de calculer un id si l'application n'en a pas
            values.put(ApplicationSQlite.COL_ID_TAB_FAVORIS, app.getIdApp() != 0 ? app.getIdApp() : InitNewIdApp());
            values.put(ApplicationSQlite.COL_APP_NAME, app.getAppName());
            values.put(ApplicationSQlite.COL_DATE_EDIT, app.getDateEdit());
            values.put(ApplicationSQlite.COL_ID_PARENT, app.getIdParent());
            values.put(ApplicationSQlite.COL_ORDRE, app.getOrdre());
            values.put(ApplicationSQlite.COL_PACKAGE_NAME, app.getPackageName());
            values.put(ApplicationSQlite.COL_VERSION_CODE, app.getVersionCode());
            values.put(ApplicationSQlite.COL_VERSION_NAME, app.getVersionName());

            // insert returns the new rowid, or -1 on failure. Because MyId is the INTEGER PRIMARY
            // KEY, the rowid equals the id just supplied, and it is written back into app.
            long resid = DatabaseManagerApps.getInstance(structAccount).openDatabase().insert(ApplicationSQlite.TABLE_APPS, null, values);
            if (resid != -1)
            {
                app.setIdApp(resid);
                result = true;
            }
            DatabaseManagerApps.getInstance(structAccount).closeDatabase();
        }
        catch (Exception e)
        {
            GestionLog.logError("error ApplicationBdd.addApplication : " + e.getMessage());
        }

        return result;
    }

    //////////////////////////////////////////////////////////

    public boolean deleteApplication(long idApp)
    {
        boolean result = false;
        try
        {
            int nbDel = DatabaseManagerApps.getInstance(structAccount).openDatabase().delete(ApplicationSQlite.TABLE_APPS, ApplicationSQlite.COL_ID_TAB_FAVORIS + " = " + idApp, null);
            // Success means exactly one row was removed. An id with no matching row gives 0 and
            // false.
            if (nbDel == 1)
                result = true;
            DatabaseManagerApps.getInstance(structAccount).closeDatabase();
        }
        catch (Exception e)
        {
            GestionLog.logError("error ApplicationBdd.deleteApplication : " + e.getMessage());
        }

        return result;
    }

    //////////////////////////////////////////////////////////

    public boolean updateApplication(StructApplication app)
    {
        boolean result = false;

        try
        {
            ContentValues values = new ContentValues();
            // Rewrites every column except MyId on the row matching app's id. Any count other than
            // 1, including 0 for an unknown id, is logged and returns false.
            String whereClause = ApplicationSQlite.COL_ID_TAB_FAVORIS + " = " + app.getIdApp();

            values.put(ApplicationSQlite.COL_APP_NAME, app.getAppName());
            values.put(ApplicationSQlite.COL_DATE_EDIT, app.getDateEdit());
            values.put(ApplicationSQlite.COL_ID_PARENT, app.getIdParent());
            values.put(ApplicationSQlite.COL_ORDRE, app.getOrdre());
            values.put(ApplicationSQlite.COL_PACKAGE_NAME, app.getPackageName());
            values.put(ApplicationSQlite.COL_VERSION_CODE, app.getVersionCode());
            values.put(ApplicationSQlite.COL_VERSION_NAME, app.getVersionName());

            int nbAppUpdate = DatabaseManagerApps.getInstance(structAccount).openDatabase().update(ApplicationSQlite.TABLE_APPS, values, whereClause, null);
            if (nbAppUpdate == 1)
                result = true;
            else
                GestionLog.logError("error ApplicationBdd.updateApplication :  nbAppUpdate= " + nbAppUpdate);

            DatabaseManagerApps.getInstance(structAccount).closeDatabase();
        }
        catch (Exception e)
        {
            GestionLog.logError("error ApplicationBdd.updateApplication : " + e.getMessage());
        }

        return result;
    }

    /**
     * Changes a row's primary key, for example from a local -3 to 57. A NewId already held by
     * another row breaks the primary key and ends in the catch. The finally block releases the
     * database on both the success and the failure path.
     */
    public boolean majIdApp(long OldId, long NewId)
    {
        boolean result = false;
        try
        {
            ContentValues values = new ContentValues();
            String whereClause = ApplicationSQlite.COL_ID_TAB_FAVORIS + " = " + OldId;
            values.put(ApplicationSQlite.COL_ID_TAB_FAVORIS, NewId);

            int nbUpdate = DatabaseManagerApps.getInstance(structAccount).openDatabase().update(ApplicationSQlite.TABLE_APPS, values, whereClause, null);
            if (nbUpdate == 1)
            result = true;
            else
                GestionLog.logError("error ApplicationBdd.majIdApp :  nbUpdate= " + nbUpdate);
        }
        catch (Exception e)
        {
            GestionLog.logError("error ApplicationBdd.majIdApp : " + e.getMessage());
        }
        finally
        {
            DatabaseManagerApps.getInstance(structAccount).closeDatabase();
        }

        return result;
    }
}
