/*
 * Keeps one row per feed in the RssInfos SQLite table and maps it to the id, site address, feed
 * address and load timestamp of a StructInfoRss. The constructor builds the database path and
 * registers an RssInfoSQlite helper with DatabaseManagerRssInfos. Every other method then wraps
 * its query between openDatabase and closeDatabase on that manager. Each method catches and logs
 * its own exceptions and reports the outcome as a boolean.
 */
package com.bratator.utils.RSS;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bratator.utils.GestionLog;
import com.bratator.utils.Storage.ManageDisk;

public class RssInfoBdd {

    public static final int VERSION_BDD = 1;
    public static final String NOM_BDD = "rssInfos.gdb";
    private String pathbase = null;

    private RssInfoSQlite rssInfoSQlite;
    private Context context;

    public RssInfoBdd(Context _context) {

        this.context = _context;

        // NOM_BDD is appended to this folder path with no separator added.
        pathbase = ManageDisk.getPathFile(_context, null, null, ManageDisk.TFolder.tfDefault);

        // chemin et nom de la base
        String pathFullName = pathbase + NOM_BDD;

        rssInfoSQlite = new RssInfoSQlite(context, pathFullName, null, VERSION_BDD);
        // Every method here opens the database through DatabaseManagerRssInfos, so this
        // registration has to happen before any of them runs.
        DatabaseManagerRssInfos.initializeInstance(rssInfoSQlite);

    }

    public boolean getRssInfos(StructInfoRss struct, String urlsite) {

        boolean flagReturn = false;

        try {

            // SQLite's LIKE ignores case for ASCII letters and treats any % or _ in urlsite as a
            // wildcard. A null urlsite becomes the text null through String.valueOf.
            String selection = RssInfoSQlite.COL_URL_SITE + " LIKE ?";

            // définition de la table et vérification de la base
            SQLiteDatabase db = DatabaseManagerRssInfos.getInstance().openDatabase();
            Cursor c = db.query(RssInfoSQlite.TABLE_RSS, new String[]{"*"}, selection,
                    new String[]{String.valueOf(urlsite)}, null, null, null);
            // Only the first matching row is read. The method returns true only when such a row
            // exists and getRssFromCursor copies it.
            if (c.getCount() > 0) {

                c.moveToFirst();
                // infos trouvées et récupérées
                flagReturn = getRssFromCursor(c, struct);
            }
            c.close();

            DatabaseManagerRssInfos.getInstance().closeDatabase();
        } catch (Exception e) {
            GestionLog.logError("error RssInfoBdd.getRssInfos : " + e.getMessage());
        }

        return flagReturn;

    }

    /**
     * Columns are read by position. This works because the query selects * and the RssInfoSQlite
     * indices follow the column order of its CREATE TABLE statement.
     */
    private boolean getRssFromCursor(Cursor c, StructInfoRss infosNewsRss) {
        boolean flagReturn=false;

        try {

            infosNewsRss.setIdInfoRss(c.getLong(RssInfoSQlite.NUM_COL_ID_TAB_RSS));
            infosNewsRss.setUrlSite(c.getString(RssInfoSQlite.NUM_COL_URL_SITE));
            infosNewsRss.setUrlRss(c.getString(RssInfoSQlite.NUM_COL_URL_RSS));
            infosNewsRss.setTsLoaded(c.getLong(RssInfoSQlite.NUM_COL_DATE_LOADED));

            // infos trouvées et récupérées
            flagReturn=true;

        } catch (Exception e) {
            GestionLog.logError("error RssInfoBdd.getRssFromCursor : " + e.getMessage());
        }

        return flagReturn;
    }

    public boolean addRssInfo(StructInfoRss struct) {

        boolean flagReturn = false;

        try {
            ContentValues values = new ContentValues();
            values.put(RssInfoSQlite.COL_URL_SITE, struct.getUrlSite());
            values.put(RssInfoSQlite.COL_URL_RSS, struct.getUrlRss());
            values.put(RssInfoSQlite.COL_DATE_LOADED, struct.getTsLoaded());

            // définition de la table et vérification de la base
            SQLiteDatabase db = DatabaseManagerRssInfos.getInstance().openDatabase();
            // idRss is left out of values so SQLite assigns it. insert returns -1 on failure,
            // otherwise the new row id, which is written back into struct for later updates and
            // deletes.
            long lastInsertId = db.insert(RssInfoSQlite.TABLE_RSS,
                    null, values);
            if (lastInsertId != -1) {
                // update de l'id
                struct.setIdInfoRss(lastInsertId);
                flagReturn = true;
            }

            DatabaseManagerRssInfos.getInstance().closeDatabase();
        } catch (Exception e) {
            GestionLog.logError("error RssInfoBdd.addRssInfo : " + e.getMessage());
        }

        return flagReturn;

    }

    public boolean updateRssInfo(StructInfoRss strAppli) {

        boolean flagReturn = false;

        try {

            ContentValues values = new ContentValues();
            // The id is embedded in the where clause. A struct that was never inserted, or whose
            // row was deleted, matches no row.
            String where = RssInfoSQlite.COL_ID_TAB_RSS + " = "
                    + strAppli.getIdInfoRss();
            values.put(RssInfoSQlite.COL_URL_SITE, strAppli.getUrlSite());
            values.put(RssInfoSQlite.COL_URL_RSS, strAppli.getUrlRss());
            values.put(RssInfoSQlite.COL_DATE_LOADED, strAppli.getTsLoaded());

            //update de la base
            SQLiteDatabase db = DatabaseManagerRssInfos.getInstance().openDatabase();
            int nbAppUpdate = db.update(RssInfoSQlite.TABLE_RSS, values, where,
                    null);

            // Exactly one row must change; any other count, including 0 for an unknown id, is
            // logged and gives false.
            if (nbAppUpdate == 1) {
                // il faut une seule ligne mise à jour
                flagReturn = true;
            } else
                GestionLog.logError("error RssInfoBdd.updateRssInfo :  nbAppUpdate= " + nbAppUpdate);

            DatabaseManagerRssInfos.getInstance().closeDatabase();
        } catch (Exception e) {
            GestionLog.logError("error RssInfoBdd.updateRssInfo : "
                    + e.getMessage());
        }
        return flagReturn;

    }

    public boolean deleteRssInfo(long idInfoRss) {

        boolean flagReturn = false;

        try {

            SQLiteDatabase db = DatabaseManagerRssInfos.getInstance().openDatabase();
            // True only when exactly one row with that id was removed; an unknown id gives false
            // without a log entry.
            if (db.delete(RssInfoSQlite.TABLE_RSS,
                    RssInfoSQlite.COL_ID_TAB_RSS + " = " + idInfoRss, null) == 1)
                flagReturn = true;

            DatabaseManagerRssInfos.getInstance().closeDatabase();
        } catch (Exception e) {
            GestionLog.logError("error RssInfoBdd.deleteRssInfo : " + e.getMessage());
        }

        return flagReturn;

    }

}
