/*
 * Builds the app's database schema as SQL string constants and creates it when the helper meets a
 * database file that has none. The column-name constants are public, so other classes build their
 * queries with the same names the CREATE statements use. The contact columns are written once in
 * COLS_FICHE and spliced into both the accounts and destinataires tables. Every table has its own
 * autoincrement id and an id_account column, and every index leads with id_account. onCreate runs
 * the table statements and then the index statements, while onUpgrade changes nothing.
 */
package com.bratator.FacilotabS.bdd;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bratator.utils.GestionLog;

/**
 * SQLite helper of the app's main database: mail accounts, contacts (destinataires), message
 * infos, message data (attachments, photos, videos), RSS feeds and synchronisation dates.
 * Booleans are stored as INTEGER 0/1 and dates as INTEGER milliseconds.
 */
public class FacilotabSQlite extends SQLiteOpenHelper {

    /**
     * These names are used both by the CREATE statements below and by callers. A renamed table is
     * created only through onCreate, which SQLiteOpenHelper runs only on a new database file,
     * because onUpgrade is empty.
     */
    public static final String TABLE_ACCOUNTS = "accounts";
    public static final String TABLE_DESTINATAIRES = "destinataires";
    public static final String TABLE_MESSAGES = "infos_messages";
    public static final String TABLE_DATAS = "datas_messages";
    public static final String TABLE_RSS = "rss_accounts";
    public static final String TABLE_SYNCHROS = "infos_synchros";

    /**
     * Primary key in accounts, and a plain link column in the five other tables with no FOREIGN
     * KEY constraint. It defaults to 0 there, so rows inserted without it all share account 0.
     */
    public static final String COL_ID_ACCOUNT = "id_account";

    // Fiche contact, shared by accounts and destinataires
    public static final String COL_FIRST_NAME = "first_name";
    public static final String COL_LAST_NAME = "last_name";
    public static final String COL_EMAIL = "email";
    public static final String COL_PHONE = "phone";
    /** Digits of the phone, the last 9 only, so that "+33 6…" and "06…" match. */
    public static final String COL_PHONE_NORM = "phone_norm";
    public static final String COL_PICTURE_NAME = "picture_name";
    public static final String COL_BIRTHDAY = "birthday";
    public static final String COL_ID_SKYPE = "id_skype";
    public static final String COL_SEXE = "sexe";
    public static final String COL_ADDRESS = "address";
    public static final String COL_ADDRESS2 = "address2";
    public static final String COL_CITY = "city";
    public static final String COL_CODE_POSTAL = "code_postal";
    public static final String COL_COUNTRY = "country";

    // Accounts
    public static final String COL_MAIL_NORM = "mail_norm";
    public static final String COL_PASSWORD = "password";
    public static final String COL_FOLDER_INBOX = "folder_inbox";
    public static final String COL_FOLDER_OUTBOX = "folder_outbox";
    public static final String COL_IS_DEFAULT = "is_default";
    public static final String COL_IS_VALID = "is_valid";
    public static final String COL_DATE_SYNCHRO = "date_synchro";
    public static final String COL_TYPE_MAIL = "type_mail";
    /**
     * Both default to 0 in accounts; index_accounts_parent lets queries filter accounts by
     * id_parent.
     */
    public static final String COL_ID_PARENT = "id_parent";
    public static final String COL_ID_PRINCIPAL = "id_principal";
    public static final String COL_LANG = "lang";
    public static final String COL_LANG_FACILOTAB = "lang_facilotab";
    public static final String COL_DATE_EDIT = "date_edit";
    public static final String COL_ACCESS = "access";
    public static final String COL_VERSION_PARTNER = "version_partner";

    // Destinataires
    public static final String COL_ID_CONTACT = "id_contact";
    public static final String COL_IS_PERSON_CLOSE = "is_person_close";
    public static final String COL_IS_HELPING = "is_helping";
    public static final String COL_ID_CONTACT_EXT = "id_contact_ext";
    /** The actions chosen for the contact (ParserJSONContact.getCharacteristics). */
    public static final String COL_CHARACTERISTICS = "characteristics";

    // Message infos
    public static final String COL_ID_INFO_MESSAGE = "id_info_message";
    public static final String COL_UID = "uid";
    public static final String COL_MAILBOX = "mailbox";
    public static final String COL_UNSEEN = "unseen";
    public static final String COL_SENDER = "sender";
    /** Normalised phone of an SMS/MMS sender, empty for a mail sender. */
    public static final String COL_SENDER_NORM = "sender_norm";
    /** Id of the destinataire who sent the message, 0 when the sender is not a contact. */
    public static final String COL_ID_SENDER = "id_sender";
    public static final String COL_TYPE_REPLY = "type_reply";
    public static final String COL_UID_LINK = "uid_link";
    public static final String COL_MAILBOX_LINK = "mailbox_link";
    public static final String COL_TIMESTAMP = "timestamp";
    public static final String COL_TYPE_MSG = "type_msg";
    /**
     * The SQL column is status_message, not the constant's short name, so raw SQL must use the
     * string value.
     */
    public static final String COL_STATUS = "status_message";

    // Message data (COL_UID and COL_MAILBOX too)
    public static final String COL_ID_DATA = "id_data";
    public static final String COL_FILE_NAME = "file_name";
    public static final String COL_CONTENT_TYPE = "content_type";
    public static final String COL_DATE = "date";
    public static final String COL_WIDTH = "width";
    public static final String COL_HEIGHT = "height";
    public static final String COL_IS_FAVORITE = "is_favorite";
    public static final String COL_IS_DELETED = "is_deleted";
    public static final String COL_FLAG_RELOAD = "flag_reload";
    public static final String COL_PRIORITY = "priority";
    public static final String COL_NB_RETRY = "nb_retry";
    public static final String COL_TYPE_SOURCE = "type_source";
    /** 1 image, 2 video, 0 any other file. */
    public static final String COL_TYPE_MEDIA = "type_media";

    // RSS
    public static final String COL_ID_RSS = "id_rss";
    public static final String COL_URL_SITE = "url_site";
    public static final String COL_URL_RSS = "url_rss";
    public static final String COL_TS_LOADED = "ts_loaded";
    public static final String COL_TS_REFRESH = "ts_refresh";
    public static final String COL_TITLE = "title";
    public static final String COL_DESCRIPTION = "description";
    /**
     * Stored as order_rss because ORDER is an SQL keyword that would need quoting as a bare column
     * name.
     */
    public static final String COL_ORDER = "order_rss";
    public static final String COL_ID_CATEGORY = "id_category";
    public static final String COL_ID_CATEGORY_PARENT = "id_category_parent";
    public static final String COL_DATE_PUB = "date_pub";
    public static final String COL_DATE_CREATED = "date_created";
    public static final String COL_DATE_CONTROL = "date_control";
    public static final String COL_ACTIVATED = "activated";
    public static final String COL_TYPE_RSS = "type_rss";
    public static final String COL_SVG_ICON = "svg_icon";
    public static final String COL_ENCODING = "encoding";

    // Synchronisation dates
    public static final String COL_ID_SYNCHRO = "id_infos_synchro";
    public static final String COL_DATE_CONTACTS = "date_contacts";
    public static final String COL_DATE_WEB = "date_web";
    public static final String COL_DATE_APPLICATIONS = "date_applications";
    public static final String COL_DATE_SHORTCUT = "date_shortcut";
    public static final String COL_DATE_MAILS = "date_mails";
    public static final String COL_DATE_USER = "date_user";
    public static final String COL_DATE_USER_PARAMS = "date_user_params";

    /**
     * Ends with a comma and a space so the next column can follow directly, so it must never be
     * the last fragment of a CREATE statement. email and phone_norm default to '', so rows
     * inserted without them compare as an empty string rather than NULL in WHERE clauses.
     */
    private static final String COLS_FICHE =
            COL_FIRST_NAME + " TEXT, "
                    + COL_LAST_NAME + " TEXT, "
                    + COL_EMAIL + " TEXT DEFAULT '', "
                    + COL_PHONE + " TEXT, "
                    + COL_PHONE_NORM + " TEXT DEFAULT '', "
                    + COL_PICTURE_NAME + " TEXT, "
                    + COL_BIRTHDAY + " TEXT, "
                    + COL_ID_SKYPE + " TEXT, "
                    + COL_SEXE + " INTEGER DEFAULT 0, "
                    + COL_ADDRESS + " TEXT, "
                    + COL_ADDRESS2 + " TEXT, "
                    + COL_CITY + " TEXT, "
                    + COL_CODE_POSTAL + " TEXT, "
                    + COL_COUNTRY + " TEXT, ";

    /**
     * IF NOT EXISTS keeps a repeated run of onCreate from failing on a table that is already
     * there. The contact columns sit between the id and mail_norm because COLS_FICHE is inserted
     * at that point.
     */
    private static final String CREATE_TABLE_ACCOUNTS =
            "CREATE TABLE IF NOT EXISTS " + TABLE_ACCOUNTS + " ("
                    + COL_ID_ACCOUNT + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLS_FICHE
                    + COL_MAIL_NORM + " TEXT, "
                    + COL_PASSWORD + " TEXT, "
                    + COL_FOLDER_INBOX + " TEXT, "
                    + COL_FOLDER_OUTBOX + " TEXT DEFAULT '', "
                    + COL_IS_DEFAULT + " INTEGER DEFAULT 0, "
                    + COL_IS_VALID + " INTEGER DEFAULT 0, "
                    + COL_DATE_SYNCHRO + " INTEGER DEFAULT 0, "
                    + COL_TYPE_MAIL + " INTEGER DEFAULT 0, "
                    + COL_ID_PARENT + " INTEGER DEFAULT 0, "
                    + COL_ID_PRINCIPAL + " INTEGER DEFAULT 0, "
                    + COL_LANG + " TEXT, "
                    + COL_LANG_FACILOTAB + " TEXT, "
                    + COL_DATE_EDIT + " INTEGER DEFAULT 0, "
                    + COL_ACCESS + " INTEGER DEFAULT 0, "
                    + COL_VERSION_PARTNER + " INTEGER DEFAULT 0);";

    /**
     * Each contact row carries the full contact-card columns of COLS_FICHE plus its own flags, and
     * index_destinataires_account lets it be looked up by owning account.
     */
    private static final String CREATE_TABLE_DESTINATAIRES =
            "CREATE TABLE IF NOT EXISTS " + TABLE_DESTINATAIRES + " ("
                    + COL_ID_CONTACT + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COL_ID_ACCOUNT + " INTEGER DEFAULT 0, "
                    + COLS_FICHE
                    + COL_IS_PERSON_CLOSE + " INTEGER DEFAULT 0, "
                    + COL_IS_HELPING + " INTEGER DEFAULT 0, "
                    + COL_ID_CONTACT_EXT + " TEXT, "
                    + COL_CHARACTERISTICS + " TEXT);";

    /**
     * uid and mailbox default to '' and, together with id_account, identify a message.
     * index_messages_uid covers exactly that triple, and index_messages_timestamp covers
     * per-account ordering by time.
     */
    private static final String CREATE_TABLE_MESSAGES =
            "CREATE TABLE IF NOT EXISTS " + TABLE_MESSAGES + " ("
                    + COL_ID_INFO_MESSAGE + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COL_ID_ACCOUNT + " INTEGER DEFAULT 0, "
                    + COL_UID + " TEXT DEFAULT '', "
                    + COL_MAILBOX + " TEXT DEFAULT '', "
                    + COL_UNSEEN + " INTEGER DEFAULT 0, "
                    + COL_SENDER + " TEXT, "
                    + COL_SENDER_NORM + " TEXT DEFAULT '', "
                    + COL_ID_SENDER + " INTEGER DEFAULT 0, "
                    + COL_TYPE_REPLY + " INTEGER DEFAULT 0, "
                    + COL_UID_LINK + " TEXT DEFAULT '', "
                    + COL_MAILBOX_LINK + " TEXT DEFAULT '', "
                    + COL_TIMESTAMP + " INTEGER DEFAULT 0, "
                    + COL_TYPE_MSG + " INTEGER DEFAULT 0, "
                    + COL_STATUS + " INTEGER DEFAULT 0);";

    /**
     * Here uid defaults to '0', not '' as in infos_messages, so the two tables differ for rows
     * inserted without a uid. width and height default to -1, a value no real size takes.
     * is_favorite defaults to 1, so a new row is a favourite unless the insert says otherwise.
     */
    private static final String CREATE_TABLE_DATAS =
            "CREATE TABLE IF NOT EXISTS " + TABLE_DATAS + " ("
                    + COL_ID_DATA + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COL_ID_ACCOUNT + " INTEGER DEFAULT 0, "
                    + COL_FILE_NAME + " TEXT DEFAULT '', "
                    + COL_UID + " TEXT DEFAULT '0', "
                    + COL_MAILBOX + " TEXT DEFAULT '', "
                    + COL_CONTENT_TYPE + " TEXT, "
                    + COL_DATE + " INTEGER DEFAULT 0, "
                    + COL_WIDTH + " INTEGER DEFAULT -1, "
                    + COL_HEIGHT + " INTEGER DEFAULT -1, "
                    + COL_IS_FAVORITE + " INTEGER DEFAULT 1, "
                    + COL_IS_DELETED + " INTEGER DEFAULT 0, "
                    + COL_FLAG_RELOAD + " INTEGER DEFAULT 0, "
                    + COL_PRIORITY + " INTEGER DEFAULT 0, "
                    + COL_NB_RETRY + " INTEGER DEFAULT 0, "
                    + COL_TYPE_SOURCE + " TEXT, "
                    + COL_TYPE_MEDIA + " INTEGER DEFAULT 0);";

    /**
     * activated defaults to 1, so a feed inserted without that column is active. Timestamps and
     * dates default to 0.
     */
    private static final String CREATE_TABLE_RSS =
            "CREATE TABLE IF NOT EXISTS " + TABLE_RSS + " ("
                    + COL_ID_RSS + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COL_ID_ACCOUNT + " INTEGER DEFAULT 0, "
                    + COL_URL_SITE + " TEXT, "
                    + COL_URL_RSS + " TEXT, "
                    + COL_TS_LOADED + " INTEGER DEFAULT 0, "
                    + COL_TS_REFRESH + " INTEGER DEFAULT 0, "
                    + COL_TITLE + " TEXT, "
                    + COL_DESCRIPTION + " TEXT, "
                    + COL_ORDER + " INTEGER DEFAULT 0, "
                    + COL_ID_CATEGORY + " INTEGER DEFAULT 0, "
                    + COL_ID_CATEGORY_PARENT + " INTEGER DEFAULT 0, "
                    + COL_DATE_PUB + " INTEGER DEFAULT 0, "
                    + COL_DATE_CREATED + " INTEGER DEFAULT 0, "
                    + COL_DATE_CONTROL + " INTEGER DEFAULT 0, "
                    + COL_ACTIVATED + " INTEGER DEFAULT 1, "
                    + COL_TYPE_RSS + " INTEGER DEFAULT 0, "
                    + COL_SVG_ICON + " TEXT, "
                    + COL_ENCODING + " TEXT);";

    /**
     * Every date column here defaults to -2, which differs both from 0 and from any real
     * millisecond time. Code reading these dates can therefore tell a column never written from
     * one set to 0.
     */
    private static final String CREATE_TABLE_SYNCHROS =
            "CREATE TABLE IF NOT EXISTS " + TABLE_SYNCHROS + " ("
                    + COL_ID_SYNCHRO + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COL_ID_ACCOUNT + " INTEGER DEFAULT 0, "
                    + COL_DATE_CONTACTS + " INTEGER DEFAULT -2, "
                    + COL_DATE_WEB + " INTEGER DEFAULT -2, "
                    + COL_DATE_APPLICATIONS + " INTEGER DEFAULT -2, "
                    + COL_DATE_SHORTCUT + " INTEGER DEFAULT -2, "
                    + COL_DATE_MAILS + " INTEGER DEFAULT -2, "
                    + COL_DATE_USER + " INTEGER DEFAULT -2, "
                    + COL_DATE_USER_PARAMS + " INTEGER DEFAULT -2);";

    /**
     * Because each index starts with id_account, SQLite can use it for a filter on the account
     * alone, or on the account plus the following columns. The second column of the timestamp and
     * date indexes also serves ORDER BY on that column within one account.
     */
    private static final String[] CREATE_INDEXES = {
            "CREATE INDEX IF NOT EXISTS index_accounts_parent ON " + TABLE_ACCOUNTS + " (" + COL_ID_PARENT + ");",
            "CREATE INDEX IF NOT EXISTS index_destinataires_account ON " + TABLE_DESTINATAIRES + " (" + COL_ID_ACCOUNT + ");",
            "CREATE INDEX IF NOT EXISTS index_messages_uid ON " + TABLE_MESSAGES + " (" + COL_ID_ACCOUNT + ", " + COL_UID + ", " + COL_MAILBOX + ");",
            "CREATE INDEX IF NOT EXISTS index_messages_timestamp ON " + TABLE_MESSAGES + " (" + COL_ID_ACCOUNT + ", " + COL_TIMESTAMP + ");",
            "CREATE INDEX IF NOT EXISTS index_datas_uid ON " + TABLE_DATAS + " (" + COL_ID_ACCOUNT + ", " + COL_UID + ", " + COL_MAILBOX + ");",
            "CREATE INDEX IF NOT EXISTS index_datas_date ON " + TABLE_DATAS + " (" + COL_ID_ACCOUNT + ", " + COL_DATE + ");",
            "CREATE INDEX IF NOT EXISTS index_rss_account ON " + TABLE_RSS + " (" + COL_ID_ACCOUNT + ");",
            "CREATE INDEX IF NOT EXISTS index_synchros_account ON " + TABLE_SYNCHROS + " (" + COL_ID_ACCOUNT + ");"
    };

    /**
     * name is a full path, so the database lives in the app's default folder and not in the
     * system database folder.
     */
    public FacilotabSQlite(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // SQLiteOpenHelper opens the file lazily. onCreate runs the first time getWritableDatabase
        // or getReadableDatabase finds a database whose user version is 0.
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables before their indexes; a failure is only logged.
        try {
            // Statements run in this order, and an exception stops the remaining ones, so later
            // tables and all indexes are skipped after a failure.
            db.execSQL(CREATE_TABLE_ACCOUNTS);
            db.execSQL(CREATE_TABLE_DESTINATAIRES);
            db.execSQL(CREATE_TABLE_MESSAGES);
            db.execSQL(CREATE_TABLE_DATAS);
            db.execSQL(CREATE_TABLE_RSS);
            db.execSQL(CREATE_TABLE_SYNCHROS);
            // Indexes come after all the tables because each one names a table that must already
            // exist.
            for (String index : CREATE_INDEXES) {
                db.execSQL(index);
            }
        } catch (Exception ex) {
            GestionLog.logError("FacilotabSQlite.onCreate : " + ex.getMessage());
        }
    }

    /**
     * Version 1 only: raising the version keeps the tables as they are until this is filled in.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
