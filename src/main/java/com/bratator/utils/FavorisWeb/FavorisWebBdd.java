/*
 * Stores an account's web favorites in the SQLite table WebFavoris, inside a per-account folder.
 * The constructor prepares the folder, registers its FavorisWebSQlite helper with
 * DatabaseManagerWeb under the account email, and runs a one-time import. Each query method opens
 * the shared connection through DatabaseManagerWeb, runs its statement and closes the connection
 * again. After each operation the database file's modification time is recorded, so existUpdate
 * can tell when the file has changed since. Rows become StructFavoriWeb objects through
 * getFavWebFromCursor, and favorites saved without an id get negative ids from InitNewIdFav.
 */
package com.bratator.utils.FavorisWeb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.utils.FileHelper;
import com.bratator.utils.GestionLog;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.Storage.ManageDisk;

import java.io.File;
import java.util.List;

public class FavorisWebBdd {

    public static final String NOM_BDD = "favorisWeb.gdb";

    public static final int VERSION_BDD = 5;


    /**
     * Modification time of the database file as recorded by updateEditedBdd. It stays 0 until the
     * first recording, so before then existUpdate reports a change for any existing file.
     */
    private long lastDateEdited;
    private String pathBdd;

    //variable base de donnée
    private Context context;
    private String pathbase = null;
    private StructAccount structAccount;
    /**
     * Last temporary id handed out by InitNewIdFav; 0 means none yet, which makes the next call
     * read the table.
     */
    private long idNewFav = 0;

    private FavorisWebSQlite favWebSQlite;

    public FavorisWebBdd(Context c, StructAccount sa) throws Exception {
        lastDateEdited = 0;
        this.context = c;
        this.structAccount = sa;

        // Each account gets its own folder, named from its normalized mail; pathBaseOldVersion is
        // the folder without an account suffix.
        this.pathbase = ManageDisk.getPathFile(this.context, null, "web/Favoris_" + sa.getMailNorm() + "/", ManageDisk.TFolder.tfDefault);
        String pathBaseOldVersion = ManageDisk.getPathFile(this.context, null, "web/Favoris_/", ManageDisk.TFolder.tfDefault);

        File folPathBase = new File(this.pathbase);
        // si on bouge le fichier de base
        File folPathBaseOldVersion = new File(pathBaseOldVersion);
        // The account-less folder is moved only when the account folder does not exist yet, so an
        // existing account folder is never replaced.
        if (!folPathBase.exists() && folPathBaseOldVersion.exists()) {
            FileHelper.moveFile(folPathBaseOldVersion.getPath(), folPathBase.getPath(), true);
        }

        // The folder is created only after the move above, which runs while it is still missing:
        // on the first start after an update from the shared folder.
        if (!folPathBase.exists()) {
            folPathBase.mkdirs();
        }

        pathBdd = this.pathbase + NOM_BDD;
        favWebSQlite = new FavorisWebSQlite(this.context, pathBdd, null, VERSION_BDD, sa);
        // Must run before initBddValues or any other method, since they all fetch the manager by
        // email and getInstance throws for an email that was never registered. A second instance
        // for the same account reuses the helper registered first.
        DatabaseManagerWeb.initializeInstance(favWebSQlite, this.structAccount);

        initBddValues();
    }

    /**
     * True when the file exists and its modification time differs from the one recorded after this
     * instance's last operation, for example after another instance wrote it. A missing file or
     * any exception gives false.
     */
    public boolean existUpdate() {
        boolean bReturn = false;
        try {
            File file = new File(pathBdd);
            if (file.exists()) {
                if (lastDateEdited != (file.lastModified())) {
                    bReturn = true;
                }
            }
        } catch (Exception e) {
            GestionLog.logError("error FavorisWebBdd.existUpdate : " + e.getMessage());
        }

        return bReturn;
    }

    private void updateEditedBdd() {
        try {
            File file = new File(pathBdd);
            if (file.exists()) {
                lastDateEdited = file.lastModified();
            }
        } catch (Exception e) {
            GestionLog.logError("error FavorisWebBdd.updateEditedBdd : " + e.getMessage());
        }
    }

    public String getPathBdd() {
        return pathBdd;
    }

    // favoris
    private synchronized boolean initBddValues() throws Exception {
        // Runs the one-time import of text favorites when the preference stored for this account
        // holds "1".
        SQLiteDatabase db = DatabaseManagerWeb.getInstance(this.structAccount).openDatabase();
        if (db != null) {
            String isNeedRefresh = SharedInfosPrefs.getData(StructFavoriWeb.DATA_BASE_NAME + this.structAccount.getEmail(), this.context);
            if (isNeedRefresh != null && isNeedRefresh.equals("1")) {
                // The flag must become "2" before the nested FavorisWebBdd is built, because that
                // constructor calls initBddValues again; with "1" still stored it would recurse
                // without end. The outer connection is still open at this point, so the nested
                // opens and closes do not close it.
                SharedInfosPrefs.setData(StructFavoriWeb.DATA_BASE_NAME + this.structAccount.getEmail(), "2", this.context);

                // conversion des anciens favoris texte vers la base
                new TransitionTextToBdd(this.context, this.structAccount, new FavorisWebBdd(this.context, this.structAccount));
            }
        }

        DatabaseManagerWeb.getInstance(this.structAccount).closeDatabase();

        return true;
    }

    /**
     * Returns a negative id for a favorite that has none yet. The first call reads the smallest
     * idWeb: if it is -2 or lower the new id is one below it, otherwise -2. For example, ids -5, 3
     * and 8 give -6, and ids 1 and 4 give -2. Later calls only decrement the cached value, so the
     * table is read once per instance.
     */
    private long InitNewIdFav() throws Exception {
        if (idNewFav == 0) {
            SQLiteDatabase db = DatabaseManagerWeb.getInstance(this.structAccount).openDatabase();
            Cursor cursor = db.rawQuery("SELECT idWeb FROM WebFavoris ORDER BY idWeb ASC LIMIT 1", null);
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                if (cursor.getInt(0) <= -2) {
                    //on prend une id parmis les négatifs
                    idNewFav = cursor.getInt(0) - 1;
                } else {
                    idNewFav = -2;
                }
            } else {
                idNewFav = -2;
            }
            cursor.close();
            DatabaseManagerWeb.getInstance(this.structAccount).closeDatabase();
        } else {
            idNewFav--;
        }
        return idNewFav;
    }

    /**
     * Copies one cursor row into fav by column index. If any read or conversion throws, it logs
     * the error and returns false, leaving fav partly filled.
     */
    private boolean getFavWebFromCursor(Cursor c, StructFavoriWeb fav) {
        boolean bReturn = false;
        try {
            fav.setIdWeb(c.getLong(FavorisWebSQlite.NUM_COL_ID_TAB_FAVORIS));
            fav.setUrl(c.getString(FavorisWebSQlite.NUM_COL_URL));
            fav.setLibelle(c.getString(FavorisWebSQlite.NUM_COL_LIBELLE));
            fav.setIdParent(c.getLong(FavorisWebSQlite.NUM_COL_ID_PARENT));
            fav.setOrdre(c.getInt(FavorisWebSQlite.NUM_COL_ORDRE));
            fav.setDate_edit(c.getLong(FavorisWebSQlite.NUM_COL_DATE_EDIT));
            fav.setTypeLock(StructFavoriWeb.TLockUrl.getTypeLock(c.getInt(FavorisWebSQlite.NUM_COL_TYPE_LOCK)));
            int openApp = c.getInt(FavorisWebSQlite.NUM_COL_OPEN_CHROME);
            // A stored openChrome value of 1 is read as 16 before conversion to TAppOpen; other
            // values pass through unchanged.
            if (openApp == 1) {
                openApp = 16;
            }
            fav.setAppOpen(StructFavoriWeb.TAppOpen.getTypeAppOpen(openApp));
            fav.setTsLastClick(c.getLong(FavorisWebSQlite.NUM_COL_LAST_CLICK), false);
            fav.setTypeImage(c.getInt(FavorisWebSQlite.NUM_COL_ICON_TYPE), false);
            fav.setDynamicParams(StructFavoriWeb.TDynamicParams.getTypeDynamicParams(c.getInt(FavorisWebSQlite.NUM_COL_PARAMS_TYPE)));
            fav.setPathIconBase(StructFavoriWeb.getPathBaseIcons(this.context));
            bReturn = true;
        } catch (Exception e) {
            GestionLog.logError("error FavorisWebBdd.getFavWebFromCursor : " + e.getMessage());
        }
        return bReturn;
    }

    private boolean getFavsFromCursor(Cursor c, List<StructFavoriWeb> _listFavs) {
        return getFavsFromCursor(c, _listFavs, null);
    }

    /**
     * Appends one StructFavoriWeb per row, each linked to parent (null for the shorter overload).
     * Returns true for an empty cursor and false if any row failed to map, though the other rows
     * are still added. The cursor is closed here only when it has rows.
     */
    private boolean getFavsFromCursor(Cursor c, List<StructFavoriWeb> _listFavs, StructFavoriWeb parent) {
        boolean bReturn = true;
        int cptTmp = c.getCount();
        if (cptTmp > 0) {
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                StructFavoriWeb fav = new StructFavoriWeb("", "");
                fav.setParent(parent);
                if (getFavWebFromCursor(c, fav)) {
                    _listFavs.add(fav);
                } else {
                    bReturn = false;
                }
            }
            c.close();
        }

        return bReturn;
    }

    /**
     * Loads the favorites of every folder into _listFavs, ordered by ordre ascending, without
     * setting their parents.
     */
    public boolean initListFavWeb(List<StructFavoriWeb> _listFavs) {
        boolean bReturn = false;

        try {
            SQLiteDatabase db = DatabaseManagerWeb.getInstance(this.structAccount).openDatabase();
            Cursor c = db.query("WebFavoris", new String[]{"*"}, null, null, null, null, "ordre ASC");
            bReturn = getFavsFromCursor(c, _listFavs);

            DatabaseManagerWeb.getInstance(this.structAccount).closeDatabase();

        } catch (Exception e) {
            GestionLog.logError("error FavorisWebBdd.initListFavWeb(List<StructFavoriWeb> _listFavs) : " + e.getMessage());
        }

        // Recorded even after a failure, so existUpdate afterwards compares against the file as it
        // stands after this call.
        updateEditedBdd();
        return bReturn;
    }

    /**
     * Loads only the direct children of parent, or the root entries (idParent 0) when parent is
     * null, ordered by ordre; each entry gets parent as its parent.
     */
    public boolean initListFavWeb(List<StructFavoriWeb> _listFavs, StructFavoriWeb parent) {
        boolean bReturn = false;

        try {
            String parentVar = "idParent = 0";
            if (parent != null) {
                parentVar = "idParent = " + parent.getIdWeb();
            }

            SQLiteDatabase db = DatabaseManagerWeb.getInstance(this.structAccount).openDatabase();
            Cursor c = db.query("WebFavoris", new String[]{"*"}, parentVar, null, null, null, "ordre ASC");
            bReturn = getFavsFromCursor(c, _listFavs, parent);

            DatabaseManagerWeb.getInstance(this.structAccount).closeDatabase();

        } catch (Exception e) {
            GestionLog.logError("error FavorisWebBdd.initListFavWeb : " + e.getMessage());
        }
        updateEditedBdd();
        return bReturn;
    }

    /**
     * Inserts fav; an idWeb of 0 is replaced by a temporary negative id from InitNewIdFav.
     * iconType is written only when fav flags its image type as needing a save.
     */
    public boolean addFavWeb(StructFavoriWeb fav) {
        boolean bReturn = false;

        try {
            ContentValues values = new ContentValues();
            values.put("idWeb", fav.getIdWeb() != 0 ? fav.getIdWeb() : InitNewIdFav());
            values.put("DateEdit", fav.getDate_edit());
            values.put("idParent", fav.getIdParent());
            values.put("ordre", fav.getOrdre());
            values.put("url", fav.getUrl());
            values.put("libelle", fav.getLibelle());
            values.put("typeLock", fav.getTypeLock().toInt());
            values.put("openChrome", fav.getOpenApp().toInt());
            if (fav.isNeedSaveTypeImage()) {
                values.put("iconType", fav.getTypeImage());
            }
            values.put("paramsType", fav.getDynamicParams().toInt());

            SQLiteDatabase db = DatabaseManagerWeb.getInstance(this.structAccount).openDatabase();

            long idTemp = db.insert("WebFavoris", null, values);
            if (idTemp != -1) {
                // fav takes the value returned by insert, the id of the new row.
                fav.setIdWeb(idTemp);
                fav.setPathIconBase(StructFavoriWeb.getPathBaseIcons(this.context));
                bReturn = true;
            }

            DatabaseManagerWeb.getInstance(this.structAccount).closeDatabase();

        } catch (Exception e) {
            GestionLog.logError("error FavorisWebBdd.addFavWeb : " + e.getMessage());
        }

        updateEditedBdd();
        return bReturn;
    }

    /**
     * True only when exactly one row with this idWeb was removed.
     */
    public boolean deleteFavWeb(long id) {
        boolean bReturn = false;

        try {
            SQLiteDatabase db = DatabaseManagerWeb.getInstance(this.structAccount).openDatabase();
            int nbLyneDel = db.delete("WebFavoris", "idWeb = " + id, null);
            if (nbLyneDel == 1) {
                bReturn = true;
            }

            DatabaseManagerWeb.getInstance(this.structAccount).closeDatabase();

        } catch (Exception e) {
            GestionLog.logError("error FavorisWebBdd.deleteFavWeb : " + e.getMessage());
        }

        updateEditedBdd();
        return bReturn;
    }

    /**
     * Updates the row matching fav's idWeb. lastClick and iconType are written only when fav flags
     * them. Success needs exactly one updated row; any other count is logged.
     */
    public boolean updateFavWeb(StructFavoriWeb fav) {
        boolean bReturn = false;

        try {
            ContentValues values = new ContentValues();
            String whereClause = "idWeb = " + fav.getIdWeb();

            values.put("libelle", fav.getLibelle());
            values.put("DateEdit", fav.getDate_edit());
            values.put("idParent", fav.getIdParent());
            values.put("ordre", fav.getOrdre());
            values.put("url", fav.getUrl());
            values.put("typeLock", fav.getTypeLock().toInt());
            values.put("openChrome", fav.getOpenApp().toInt());
            if (fav.isNeedSaveLastClick()) {
                values.put("lastClick", fav.getTsLastClick());
            }
            if (fav.isNeedSaveTypeImage()) {
                values.put("iconType", fav.getTypeImage());
            }
            values.put("paramsType", fav.getDynamicParams().toInt());

            SQLiteDatabase db = DatabaseManagerWeb.getInstance(this.structAccount).openDatabase();
            int nbAppUpdate = db.update("WebFavoris", values, whereClause, null);
            if (nbAppUpdate == 1) {
                bReturn = true;
            } else {
                GestionLog.logError("error FavorisWebBdd.updateFavWeb :  nbAppUpdate= " + nbAppUpdate);
            }

            DatabaseManagerWeb.getInstance(this.structAccount).closeDatabase();

        } catch (Exception e) {
            GestionLog.logError("error FavorisWebBdd.updateFavWeb : " + e.getMessage());
        }

        updateEditedBdd();
        return bReturn;
    }

    /**
     * A null fav gives false without opening the database.
     */
    public boolean existFavWeb(StructFavoriWeb fav) {
        boolean bReturn = false;

        if (fav != null) {
            try {
                String whereClause = "idWeb = " + fav.getIdWeb();
                SQLiteDatabase db = DatabaseManagerWeb.getInstance(this.structAccount).openDatabase();
                Cursor c = db.query("WebFavoris", new String[]{"*"}, whereClause, null, null, null, null);

                if (c.getCount() > 0) {
                    bReturn = true;
                }

                c.close();

                DatabaseManagerWeb.getInstance(this.structAccount).closeDatabase();

            } catch (Exception e) {
                GestionLog.logError("error FavorisWebBdd.existFavWeb : " + e.getMessage());

            }
        }
        return bReturn;
    }

    /**
     * fav is the folder whose children are searched, with null meaning the root (idParent 0).
     * Returns their highest ordre: children with ordre 1, 4 and 7 give 7. An empty folder or a
     * mapping failure gives 0.
     */
    public int getOrdreMaxFavorisInFolder(StructFavoriWeb fav) {
        int ordre = 0;
        try {
            String whereClause = "idParent = 0";
            if (fav != null) {
                whereClause = "idParent = " + fav.getIdWeb();
            }

            SQLiteDatabase db = DatabaseManagerWeb.getInstance(this.structAccount).openDatabase();
            Cursor c = db.query("WebFavoris", new String[]{"*"}, whereClause, null, null, null, "ordre DESC", "1");
            if (c.getCount() > 0) {
                StructFavoriWeb fav_Max = new StructFavoriWeb("", "");
                c.moveToFirst();
                if (getFavWebFromCursor(c, fav_Max)) {
                    ordre = fav_Max.getOrdre();
                }
            }
            c.close();

            DatabaseManagerWeb.getInstance(this.structAccount).closeDatabase();
        } catch (Exception e) {
            GestionLog.logError("error FavorisWebBdd.getPosMaxFavorisInFolder : " + e.getMessage());
        }
        return ordre;
    }

    /**
     * Changes a favorite's id from oldId to newId and points its children's idParent at newId. For
     * example, oldId -3 and newId 42 turn row -3 into row 42 and make every row with idParent -3 a
     * child of 42. Returns true if the row or at least one child changed.
     */
    public boolean majIdWeb(long oldId, long newId) {
        boolean bReturn = false;

        try {
            ContentValues values = new ContentValues();

            boolean bIdWebFolderOK = false;

            String whereClause = "idWeb = " + oldId;

            values.put("idWeb", newId);
            SQLiteDatabase db = DatabaseManagerWeb.getInstance(this.structAccount).openDatabase();
            int nbAppUpdate = 0;

            // Si l'id de folder n'existe pas encore dans la bdd Favori
            try {
                nbAppUpdate = db.update("WebFavoris", values, whereClause, null);
            } catch (Exception e) {
                GestionLog.logError("error FavorisWebBdd.majIdWeb first " + oldId + "->" + newId + " : " + e.getMessage());

                // Si l'id de folder existe déjà dans la bdd favori, on supprime l'ancienne entrée
                if (e.getMessage().contains("UNIQUE constraint failed")) {
                    // When newId already exists, the old row is deleted and the rename counts as
                    // done. deleteFavWeb opens and closes the connection itself, and the reference
                    // count keeps it open for this outer call.
                    deleteFavWeb(oldId);
                    nbAppUpdate = 1;
                }
            }

            if (nbAppUpdate == 1) {
                bIdWebFolderOK = true;
            }

            bReturn = bIdWebFolderOK;

            // Children are moved even when the row itself was not updated, so rows under a missing
            // oldId still move to newId.
            whereClause = "idParent = " + oldId;
            values.clear();
            values.put("idParent", newId);
            nbAppUpdate = db.update("WebFavoris", values, whereClause, null);
            if (nbAppUpdate > 0) {
                bReturn = true;
            }

            DatabaseManagerWeb.getInstance(this.structAccount).closeDatabase();

        } catch (Exception e) {
            GestionLog.logError("error FavorisWebBdd.majIdWeb : " + e.getMessage());
        }

        updateEditedBdd();

        return bReturn;
    }
}
