/*
 * Keeps a local SQLite table of feature announcements, one row per action id and language, filled
 * with localized text pulled from the app's string resources. Creation builds the table and its
 * unique index, switches the stored context to the account's language, then runs the whole
 * versioned insert chain; an upgrade runs only the steps after the old version. On every open, a
 * language not yet handled by this helper instance triggers the chain again, so rows for that
 * language are added while repeats are rejected by the unique index and logged as warnings.
 */
package com.bratator.FacilotabS.util.NewsUpdate;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.utils.GestionLog;
import com.bratator.utils.language.LanguageManager;

import java.util.ArrayList;
import java.util.List;

public class NewsUpdateSQlite extends SQLiteOpenHelper {

    // constantes pour la base de donnée
    public static final String TABLE_NEWS_UPDATE = "news_update";

    public static final String COL_ID_TAB_NEWS_UPDATE = "id_update";
    public static final String COL_TITLE = "title";
    public static final String COL_DESCRIPTION = "description";
    public static final String COL_URL_IMG = "url_img";
    public static final String COL_ID_ACTION = "id_action";
    public static final String COL_IS_SEEN = "seen";
    public static final String COL_LANGUAGE = "lang";
    public static final String COL_START_UPDATE = "start_update";
    public static final String COL_END_UPDATE = "end_update";

    /**
     * Zero-based positions matching the column order in CREATE_TABLE_NEWS_UPDATE; changing one
     * list without the other shifts every index.
     */
    public static final int NUM_COL_ID_TAB_NEWS_UPDATE = 0;
    public static final int NUM_COL_TITLE = 1;
    public static final int NUM_COL_DESCRIPTION = 2;
    public static final int NUM_COL_URL_IMG = 3;
    public static final int NUM_COL_ID_ACTION = 4;
    public static final int NUM_COL_IS_SEEN = 5;
    public static final int NUM_COL_LANGUAGE = 6;
    public static final int NUM_COL_START_UPDATE = 7;
    public static final int NUM_COL_END_UPDATE = 8;

    /*
    *  ------ CONTACT DES PROCHE -----
    */
    private static final int ID_ACTION_CTC_UPDATE = 1;
    /**
     * The start and end values are baked into INSERT_UPDATE_1 for every language, while the title,
     * description and image below are used only when ctx is null, stored under "fr".
     */
    private static final int START_CTC_UPDATE = 50602;        // 05 06 02
    private static final int END_CTC_UPDATE = 60300;          // 06 03 00
    private static final String TITLE_CTC_UPDATE = "Visualisation des contacts";
    private static final String DESC_CTC_UPDATE = "Visualisation des contacts";
    private static final String URL_CTC_UPDATE = "1_raccourci_contacts.jpg";

    /*
     *  ------ ACTUALITE RECENT ------
     */
    private static final int ID_ACTION_NEWS_UPDATE = 2;
    /**
     * Same pairing as the contacts block: start and end go into INSERT_UPDATE_2, the texts only
     * serve the null-context fallback.
     */
    private static final int START_NEWS_UPDATE = 50602;        // 05 06 02
    private static final int END_NEWS_UPDATE = 60300;          // 06 03 00
    private static final String TITLE_NEWS_UPDATE = "Visualisation des actualités";
    private static final String DESC_NEWS_UPDATE = "Visualisation des actualités";
    private static final String URL_NEWS_UPDATE = "2_raccourci_actus.jpg";

    /*
    *  ------ NOTIFICAITON -----
    */
    private static final int ID_ACTION_NOTIF_UPDATE = 3;
    /**
     * Same pairing again, for INSERT_UPDATE_3, which updateV1 runs as its third insert.
     */
    private static final int START_NOTIF_UPDATE = 50602;        // 05 06 02
    private static final int END_NOTIF_UPDATE = 60300;          // 06 03 00
    private static final String TITLE_NOTIF_UPDATE = "Visualisation des notifications";
    private static final String DESC_NOTIF_UPDATE = "Visualisation des notifications";
    private static final String URL_NOTIF_UPDATE = "3_notifications.jpg";

    /*
     *  ------ MESSAGE VOCAL ------
     */
    private static final int ID_ACTION_VOCAL_UPDATE = 4;
    /**
     * Actions 4 and 5 carry a different start/end pair than actions 1 to 3 and are inserted by
     * updateV3 and updateV4 respectively.
     */
    private static final int START_VOCAL_UPDATE = 60100;        // 06 01 00
    private static final int END_VOCAL_UPDATE = 60400;          // 06 04 00
    private static final String TITLE_VOCAL_UPDATE = "Envoyer un message vocal";
    private static final String DESC_VOCAL_UPDATE = "Envoyer un message vocal";
    private static final String URL_VOCAL_UPDATE = "4_message_vocal.jpg";

    /*
     *  ------ TRANSLATE WEB ------
     */
    private static final int ID_ACTION_TRANSLATE_WEB_UPDATE = 5;
    private static final int START_TRANSLATE_WEB_UPDATE = 60100;        // 06 01 00
    private static final int END_TRANSLATE_WEB_UPDATE = 60400;          // 06 04 00
    private static final String TITLE_TRANSLATE_WEB_UPDATE = "Traduction des pages Internet";
    private static final String DESC_TRANSLATE_WEB_UPDATE = "Traduction des pages Internet";
    private static final String URL_TRANSLATE_WEB_UPDATE = "5_translate_web.jpg";

    /**
     * IF NOT EXISTS lets this run on an existing file without failing; seen defaults to 0 because
     * no insert template sets it, so each new row starts unseen.
     */
    private static final String CREATE_TABLE_NEWS_UPDATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NEWS_UPDATE + " ("
            + COL_ID_TAB_NEWS_UPDATE + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_TITLE + " TEXT, "
            + COL_DESCRIPTION + " TEXT, "
            + COL_URL_IMG + " TEXT, "
            + COL_ID_ACTION + " INTEGER, "
            + COL_IS_SEEN + " INTEGER DEFAULT 0, "
            + COL_LANGUAGE + " TEXT, "
            + COL_START_UPDATE + " INTEGER, "
            + COL_END_UPDATE + " INTEGER);";

    /**
     * Each template takes four %s slots in order: title, description, image name and language; the
     * action id and start/end values are concatenated in when the class loads. Values land inside
     * single quotes, so callers double any quote first.
     */
    private static final String INSERT_UPDATE_1 = "INSERT INTO " + TABLE_NEWS_UPDATE +
            " (" + COL_TITLE + ", " + COL_DESCRIPTION + ", " + COL_URL_IMG + ", " + COL_ID_ACTION + ", " + COL_LANGUAGE + ", " + COL_START_UPDATE + ", " + COL_END_UPDATE + ")" +
            " VALUES ('%s', '%s', '%s', " + ID_ACTION_CTC_UPDATE + ", '%s', " + START_CTC_UPDATE + ", " + END_CTC_UPDATE + ");";

    private static final String INSERT_UPDATE_2 = "INSERT INTO " + TABLE_NEWS_UPDATE +
            " (" + COL_TITLE + ", " + COL_DESCRIPTION + ", " + COL_URL_IMG + ", " + COL_ID_ACTION + ", " + COL_LANGUAGE + ", " + COL_START_UPDATE + ", " + COL_END_UPDATE + ")" +
            " VALUES ('%s', '%s', '%s', " + ID_ACTION_NEWS_UPDATE + ", '%s', " + START_NEWS_UPDATE + ", " + END_NEWS_UPDATE + ");";

    private static final String INSERT_UPDATE_3 = "INSERT INTO " + TABLE_NEWS_UPDATE +
            " (" + COL_TITLE + ", " + COL_DESCRIPTION + ", " + COL_URL_IMG + ", " + COL_ID_ACTION + ", " + COL_LANGUAGE + ", " + COL_START_UPDATE + ", " + COL_END_UPDATE + ")" +
            " VALUES ('%s', '%s', '%s', " + ID_ACTION_NOTIF_UPDATE + ", '%s', " + START_NOTIF_UPDATE + ", " + END_NOTIF_UPDATE + ");";

    private static final String INSERT_UPDATE_4 = "INSERT INTO " + TABLE_NEWS_UPDATE +
            " (" + COL_TITLE + ", " + COL_DESCRIPTION + ", " + COL_URL_IMG + ", " + COL_ID_ACTION + ", " + COL_LANGUAGE + ", " + COL_START_UPDATE + ", " + COL_END_UPDATE + ")" +
            " VALUES ('%s', '%s', '%s', " + ID_ACTION_VOCAL_UPDATE + ", '%s', " + START_VOCAL_UPDATE + ", " + END_VOCAL_UPDATE + ");";

    private static final String INSERT_UPDATE_5 = "INSERT INTO " + TABLE_NEWS_UPDATE +
            " (" + COL_TITLE + ", " + COL_DESCRIPTION + ", " + COL_URL_IMG + ", " + COL_ID_ACTION + ", " + COL_LANGUAGE + ", " + COL_START_UPDATE + ", " + COL_END_UPDATE + ")" +
            " VALUES ('%s', '%s', '%s', " + ID_ACTION_TRANSLATE_WEB_UPDATE + ", '%s', " + START_TRANSLATE_WEB_UPDATE + ", " + END_TRANSLATE_WEB_UPDATE + ");";

    /**
     * No IF NOT EXISTS here, so running it when the index exists throws. With the index in place,
     * a second row for the same action and language fails instead of being added.
     */
    private static final String INDEX_UNIQUE_ENTRY = "CREATE UNIQUE INDEX idx_news_update " +
            "ON " + TABLE_NEWS_UPDATE
            + " (" + COL_ID_ACTION + "," + COL_LANGUAGE + ");";

    /**
     * Languages already filled by this instance; it lives only in memory, so a new helper instance
     * refills once and its duplicate inserts are rejected by the index.
     */
    private List<String> listLocalLoaded;

    /**
     * Replaced by the context returned from LanguageManager.setLocale so that getString reads
     * resources in the account's language.
     */
    private Context ctx;
    /**
     * Read at each insert and each open for its current language, so a language change on the
     * account is picked up by the next onOpen.
     */
    private StructAccount account;

    public NewsUpdateSQlite(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, StructAccount account) {
        super(context, name, factory, version);
        listLocalLoaded = new ArrayList<>();
        this.account = account;
        ctx = context;
        GestionLog.log("account et ctx ok");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        GestionLog.log("SQLiteDatabase onCreate");
        try {
            // Table and index are created before any insert so duplicates are rejected from the
            // very first run.
            db.execSQL(CREATE_TABLE_NEWS_UPDATE);
            db.execSQL(INDEX_UNIQUE_ENTRY);
            GestionLog.log("SQLiteDatabase onCreate : " + account.getLangFacilotab());
            // appelle la méthode pour changer la langue.
            ctx = LanguageManager.setLocale(ctx, account.getLangFacilotab());
            // Passing 0 runs every step from updateV1 to updateV4; Android then calls onOpen too,
            // and its repeat of the chain for the same language only produces rejected duplicates.
            onUpgrade(db, 0, 4);
        } catch (Exception e) {
            GestionLog.logError("NewsUpdateSQlite.onCreate :" + e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        GestionLog.log("SQLiteDatabase onUpgrade " + oldVersion + " -> " + newVersion + " (" + ctx.getResources().getConfiguration().locale + ")");
        try {
            // chaque version applique aussi les suivantes
            switch (oldVersion) {
                // Example: oldVersion 2 runs updateV3 then updateV4; an oldVersion of 4 or more,
                // or below 0, matches no case and changes nothing. newVersion is only logged.
                case 0:
                    updateV1(db);
                case 1:
                    updateV2(db);
                case 2:
                    updateV3(db);
                case 3:
                    updateV4(db);
                    break;
            }
        } catch (Exception e) {
            GestionLog.logError("NewsUpdateSQlite.onUpgrade :" + e.getMessage());
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        GestionLog.log("SQLiteDatabase onOpen : " + account.getLangFacilotab());
        // Runs once per language per instance; the language is recorded after the fill, and since
        // each step catches its own errors it is recorded even when inserts fail.
        if (!listLocalLoaded.contains(account.getLangFacilotab())) {
            // appelle la méthode pour changer la langue.
            ctx = LanguageManager.setLocale(ctx, account.getLangFacilotab());
            fillUpdateLanguage(db);
            listLocalLoaded.add(account.getLangFacilotab());
        }
        super.onConfigure(db);
    }

    /**
     * Restarts from version 0 so every announcement row is attempted for the current language, not
     * only those newer than the stored version.
     */
    private void fillUpdateLanguage(SQLiteDatabase db) {
        onUpgrade(db, 0, 4);
    }

    /**
     * The three inserts share one try, so if the first is rejected as a duplicate the next two are
     * skipped for that run; updateV3 and updateV4 have their own try and still run.
     */
    private void updateV1(SQLiteDatabase db) {
        try {
            if (ctx != null) {
                // Each apostrophe in resource text is doubled, e.g. l'écran becomes l''écran, so
                // the value stays inside its SQL quotes.
                db.execSQL(String.format(
                        INSERT_UPDATE_1,
                        ctx.getString(R.string.txt_update_title_1).replace("'", "''"),
                        ctx.getString(R.string.txt_update_desc_1).replace("'", "''"),
                        ctx.getString(R.string.txt_update_url_img_ctc).replace("'", "''"),
                        account.getLangFacilotab()));

                db.execSQL(String.format(
                        INSERT_UPDATE_2,
                        ctx.getString(R.string.txt_update_title_2).replace("'", "''"),
                        ctx.getString(R.string.txt_update_desc_2).replace("'", "''"),
                        ctx.getString(R.string.txt_update_url_img_news).replace("'", "''"),
                        account.getLangFacilotab()));

                db.execSQL(String.format(
                        INSERT_UPDATE_3,
                        ctx.getString(R.string.txt_update_title_3).replace("'", "''"),
                        ctx.getString(R.string.txt_update_desc_3).replace("'", "''"),
                        ctx.getString(R.string.txt_update_url_img_notif).replace("'", "''"),
                        account.getLangFacilotab()));
            } else {
                // Without a context the French constants are stored under "fr" whatever the
                // account language is.
                db.execSQL(String.format(
                        INSERT_UPDATE_1,
                        TITLE_CTC_UPDATE,
                        DESC_CTC_UPDATE,
                        URL_CTC_UPDATE,
                        "fr"));

                db.execSQL(String.format(
                        INSERT_UPDATE_2,
                        TITLE_NEWS_UPDATE,
                        DESC_NEWS_UPDATE,
                        URL_NEWS_UPDATE,
                        "fr"));

                db.execSQL(String.format(
                        INSERT_UPDATE_3,
                        TITLE_NOTIF_UPDATE,
                        DESC_NOTIF_UPDATE,
                        URL_NOTIF_UPDATE,
                        "fr"));
            }
        } catch (Exception e) {
            GestionLog.logWarning("NewsUpdateSQlite.updatev1 : " + e.getMessage());
        }
    }

    private void updateV2(SQLiteDatabase db) {
        try {
            // Reached only from an old version of 1 or lower; after onCreate the index already
            // exists, and the throw is caught here so updateV3 and updateV4 still run.
            db.execSQL(INDEX_UNIQUE_ENTRY);
        } catch (Exception e) {
            GestionLog.logWarning("NewsUpdateSQlite.updateV2 :" + e.getMessage());
        }
    }

    private void updateV3(SQLiteDatabase db) {
        try {
            if (ctx != null) {
                // Adds one row for action 4 in the account's language; a duplicate for that pair
                // throws and is logged as a warning.
                db.execSQL(String.format(
                        INSERT_UPDATE_4,
                        ctx.getString(R.string.txt_update_title_4).replace("'", "''"),
                        ctx.getString(R.string.txt_update_desc_4).replace("'", "''"),
                        ctx.getString(R.string.txt_update_url_img_vocal).replace("'", "''"),
                        account.getLangFacilotab()));
            } else {
                db.execSQL(String.format(
                        INSERT_UPDATE_4,
                        TITLE_VOCAL_UPDATE,
                        DESC_VOCAL_UPDATE,
                        URL_VOCAL_UPDATE,
                        "fr"));
            }
        } catch (Exception e) {
            GestionLog.logWarning("NewsUpdateSQlite.updateV3 : " + e.getMessage());
        }
    }

    private void updateV4(SQLiteDatabase db) {
        try {
            if (ctx != null) {
                // Same pattern as updateV3, for action 5.
                db.execSQL(String.format(
                        INSERT_UPDATE_5,
                        ctx.getString(R.string.txt_update_title_5).replace("'", "''"),
                        ctx.getString(R.string.txt_update_desc_5).replace("'", "''"),
                        ctx.getString(R.string.txt_update_url_img_translate_web).replace("'", "''"),
                        account.getLangFacilotab()));
            } else {
                db.execSQL(String.format(
                        INSERT_UPDATE_5,
                        TITLE_TRANSLATE_WEB_UPDATE,
                        DESC_TRANSLATE_WEB_UPDATE,
                        URL_TRANSLATE_WEB_UPDATE,
                        "fr"));
            }
        } catch (Exception e) {
            GestionLog.logWarning("NewsUpdateSQlite.updateV4 : " + e.getMessage());
        }
    }

}
