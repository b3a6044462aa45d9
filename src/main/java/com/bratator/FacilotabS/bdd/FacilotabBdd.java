/*
 * Stores and reads the app's SQLite data through one set of helpers. Public methods build a WHERE
 * string together with a list of bound values, using whereFamily, whereAccount, whereMulti and
 * whereGalery, which append values in the same order as their placeholders. The generic runners
 * (queryLong, insert, update, delete, execSQL and the query methods) each open the DatabaseManager
 * connection, run one statement, log any exception and close the connection in finally. The values
 * and read pairs map each struct to its columns. Adding, changing or deleting contacts keeps the
 * messages' id_sender column in step through linkMessagesSender, unlinkMessagesSender and
 * SQL_CALCUL_ID_SENDER.
 */
package com.bratator.FacilotabS.bdd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bratator.FacilotabS.util.Contact.ParserJSONContact;
import com.bratator.FacilotabS.util.Contact.StructContact;
import com.bratator.FacilotabS.util.Filtres.StructFiltre;
import com.bratator.FacilotabS.util.Filtres.TypeApp;
import com.bratator.FacilotabS.util.Mail.StructAccountMail;
import com.bratator.FacilotabS.util.Mail.StructDataMessage;
import com.bratator.FacilotabS.util.Mail.StructInfoMessage;
import com.bratator.FacilotabS.util.Mail.StructInfoMessage.TMessage;
import com.bratator.FacilotabS.util.Mail.StructMessage;
import com.bratator.FacilotabS.util.StructFicheContact;
import com.bratator.FacilotabS.util.StructInfosSynchros;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.RSS.StructInfoRss;
import com.bratator.utils.Storage.ManageDisk;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static com.bratator.FacilotabS.bdd.FacilotabSQlite.*;

/**
 * The app's main database: mail accounts, contacts (destinataires), message infos, message data
 * (attachments, photos, videos), RSS feeds and synchronisation dates. Each call opens and closes
 * the shared connection through DatabaseManager.
 * The "Multi" methods work on an account and the accounts associated to it (id_parent), and the
 * List parameters are filled (appended to) by the methods.
 */
public class FacilotabBdd {

	// version de la bdd
	static final int VERSION_BDD = 1;
	// nom de la bdd
	private static final String NOM_BDD = "facilotab.gdb";
	/** Type source of the files the app itself takes, scans or receives. */
	private static final String TYPE_SOURCE_APP = "com.bratator.FacilotabS.market";
	/** A phone is compared on its last 9 digits, so "+33 6 12 34 56 78" matches "06.12.34.56.78". */
	private static final int NB_DIGITS_PHONE_NORM = 9;
	/**
	 * The date filter counts back a fixed number of days from today rather than a calendar week or
	 * month; see whereGalery.
	 */
	private static final long NB_DAYS_WEEK = 7;
	private static final long NB_DAYS_MONTH = 30;

	/**
	 * Ends with " WHERE ", so callers append a condition on alias m and then an order clause that
	 * starts with a space.
	 */
	private static final String SELECT_MESSAGES = "SELECT m.* FROM " + TABLE_MESSAGES + " m WHERE ";
	/**
	 * The LEFT JOIN keeps data rows whose account row is missing; for them acc_mail_norm is null,
	 * and readData keeps the mail norm passed to the struct.
	 */
	private static final String SELECT_DATAS = "SELECT d.*, a.mail_norm AS acc_mail_norm FROM " + TABLE_DATAS + " d"
			+ " LEFT JOIN " + TABLE_ACCOUNTS + " a ON a.id_account = d.id_account WHERE ";
	/**
	 * The id tie-break gives a total order when timestamps are equal, which the paging and the
	 * next/previous lookups rely on.
	 */
	private static final String ORDER_MESSAGES_DESC = " ORDER BY m.timestamp DESC, m.id_info_message DESC";
	private static final String ORDER_MESSAGES_ASC = " ORDER BY m.timestamp ASC, m.id_info_message ASC";
	private static final String ORDER_DATAS_DESC = " ORDER BY d.date DESC, d.id_data DESC";
	private static final String ORDER_DATAS_ASC = " ORDER BY d.date ASC, d.id_data ASC";
	/**
	 * Highest priority first, then the latest date, with the oldest id first among rows that match
	 * on both.
	 */
	private static final String ORDER_DATAS_RELOAD = " ORDER BY d.priority DESC, d.date DESC, d.id_data ASC";

	/**
	 * Sets id_sender of messages to the destinataire of the message's account (or of its parent
	 * account) whose email is in the sender, or whose phone is the SMS/MMS sender; 0 otherwise.
	 */
	private static final String SQL_CALCUL_ID_SENDER = "UPDATE " + TABLE_MESSAGES + " SET id_sender = IFNULL((SELECT d.id_contact FROM " + TABLE_DESTINATAIRES + " d"
			+ " WHERE (d.id_account = " + TABLE_MESSAGES + ".id_account OR d.id_account = (SELECT NULLIF(a.id_parent, 0) FROM " + TABLE_ACCOUNTS + " a WHERE a.id_account = " + TABLE_MESSAGES + ".id_account))"
			+ " AND ((d.email <> '' AND instr(lower(" + TABLE_MESSAGES + ".sender), lower(d.email)) > 0)"
			+ " OR (d.phone_norm <> '' AND d.phone_norm = " + TABLE_MESSAGES + ".sender_norm)) LIMIT 1), 0)";

	/**
	 * Passed to the StructContact, StructDataMessage and StructInfoRss objects this class builds.
	 */
	private final Context context;

	public FacilotabBdd(Context ctx) {
		context = ctx;
		// The database file lives in the app's default storage folder returned by ManageDisk.
		String pathBdd = ManageDisk.getPathFile(context, null, null, ManageDisk.TFolder.tfDefault) + NOM_BDD;
		// The helper is kept by the first FacilotabBdd only; the application context avoids holding
		// an activity for the life of the process.
		Context contextApp = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		// Every method reaches the database through DatabaseManager, so it relies on this
		// initialisation having run first.
		DatabaseManager.initializeInstance(new FacilotabSQlite(contextApp, pathBdd, null, VERSION_BDD));
	}

	// *****************************************************************/
	// ************************ OUTILS *********************************/
	// *****************************************************************/

	private static SQLiteDatabase openDatabase() {
		// Each open is paired with closeDatabase in a finally block of the calling method.
		return DatabaseManager.getInstance().openDatabase();
	}

	private static void closeDatabase() {
		DatabaseManager.getInstance().closeDatabase();
	}

	/** Arguments of a query, as the strings SQLite binds; null becomes "". */
	private static List<String> args(Object... values) {
		List<String> list = new ArrayList<>();
		for (Object value : values) {
			// Enums already converted with toInt and longs become decimal strings, so args(5L,
			// "INBOX") gives ["5", "INBOX"]. A null compares as '' in SQL rather than as IS NULL.
			list.add(value != null ? String.valueOf(value) : "");
		}
		return list;
	}

	private static String[] toArray(List<String> args) {
		return args.toArray(new String[0]);
	}

	private static String nz(String value) {
		return value != null ? value : "";
	}

	/** Last 9 digits of a phone number, "" when there is none. */
	static String normPhone(String phone) {
		// Strips every non-digit. "06.12.34.56.78" becomes "0612345678".
		String digits = nz(phone).replaceAll("[^0-9]", "");
		// Ten digits are cut to the last nine, so "0612345678" becomes "612345678". Nine or fewer
		// digits are kept whole; for example "1234" stays "1234", and an input with no digits
		// gives "".
		return digits.length() > NB_DIGITS_PHONE_NORM ? digits.substring(digits.length() - NB_DIGITS_PHONE_NORM) : digits;
	}

	/** The account itself and the accounts associated to it (their id_parent). */
	private static String whereFamily(String alias, long idAccount, List<String> args) {
		// Two values, one for each placeholder below, in order.
		args.add(String.valueOf(idAccount));
		args.add(String.valueOf(idAccount));
		// The "id_parent <> 0" test stops an idAccount of 0 from pulling in every main account,
		// since those all have id_parent 0.
		return "(" + alias + ".id_account = ? OR " + alias + ".id_account IN (SELECT id_account FROM " + TABLE_ACCOUNTS + " WHERE id_parent = ? AND id_parent <> 0))";
	}

	private static String whereAccount(String alias, long idAccount, boolean withAssociates, List<String> args) {
		if (withAssociates) {
			// Adds two bound values; the branch below adds one.
			return whereFamily(alias, idAccount, args);
		}
		args.add(String.valueOf(idAccount));
		return alias + ".id_account = ?";
	}

	/** Outbox folder name of the row's account, "" when it has none. */
	private static String outboxOf(String alias) {
		// A correlated subquery on the row's own account. When the account row is missing it
		// yields '', so only rows with an empty folder count as outbox.
		return "IFNULL((SELECT o.folder_outbox FROM " + TABLE_ACCOUNTS + " o WHERE o.id_account = " + alias + ".id_account), '')";
	}

	/** Message "m" sent by a contact; RSS messages and the user's own sent messages pass too. */
	private static String whereFromContact(List<String> args) {
		// Adds one bound value. An id_sender above 0 is set by SQL_CALCUL_ID_SENDER or
		// linkMessagesSender when a contact matches the sender.
		args.add(String.valueOf(TMessage.tmRssMsg.toInt()));
		return "(m.id_sender > 0 OR m.type_msg = ? OR m.mailbox = " + outboxOf("m") + ")";
	}

	/** Messages of the account and its associates, in the outbox or in the other folders. */
	private static String whereMulti(List<String> args, long idAccount, boolean isOutbox, boolean justUnseen, boolean onlyContact) {
		// Values are added in placeholder order: the two from whereFamily, then the one from
		// whereFromContact when onlyContact is set.
		String where = whereFamily("m", idAccount, args) + " AND m.mailbox " + (isOutbox ? "= " : "<> ") + outboxOf("m");
		if (justUnseen) {
			where += " AND m.unseen = 1";
		}
		if (onlyContact) {
			where += " AND " + whereFromContact(args);
		}
		return where;
	}

	/** Photos (and videos unless onlyImages) shown in the galery, with the user's media filter. */
	private static String whereGalery(List<String> args, long idAccount, boolean withAssociates, boolean onlyFav,
									  boolean onlyContact, boolean onlyImages, StructFiltre filtre) {
		// type_media is 1 for images and 2 for videos (see valuesData), so files stored with 0
		// never reach the gallery.
		StringBuilder where = new StringBuilder(whereAccount("d", idAccount, withAssociates, args));
		where.append(" AND d.is_deleted = 0 AND d.type_media ").append(onlyImages ? "= 1" : "IN (1, 2)");
		if (onlyFav) {
			where.append(" AND d.is_favorite = 1");
		}
		// Files that do not come from a message always pass; the others only when their message does.
		if (onlyContact) {
			where.append(" AND (d.uid = '0' OR EXISTS (SELECT 1 FROM ").append(TABLE_MESSAGES)
					.append(" m WHERE m.id_account = d.id_account AND m.uid = d.uid AND m.mailbox = d.mailbox AND ")
					.append(whereFromContact(args)).append("))");
		}
		// A null filter, as used by the slide show, adds no filter conditions.
		if (filtre != null) {
			if (filtre.isActif()) {
				if (filtre.isFavoris()) {
					where.append(" AND d.is_favorite = 1");
				}
				if (filtre.getMtypeFile() != StructFiltre.TypeFile.ALL) {
					where.append(" AND d.type_media = ?");
					args.add(filtre.getMtypeFile() == StructFiltre.TypeFile.VIDEO ? "2" : "1");
				}
				// dateStart is used only when the date type is neither WEEK nor MONTH; those two
				// replace it with today minus 7 or 30 days in milliseconds.
				long dateMin = filtre.getDateStart();
				if (filtre.getMTypeDate() == StructFiltre.TypeDate.WEEK) {
					dateMin = GestionDate.getTimeToday() - NB_DAYS_WEEK * GestionDate.NB_MILLISECONDE_PER_DAY;
				} else if (filtre.getMTypeDate() == StructFiltre.TypeDate.MONTH) {
					dateMin = GestionDate.getTimeToday() - NB_DAYS_MONTH * GestionDate.NB_MILLISECONDE_PER_DAY;
				}
				// A minimum of 0 or less adds no lower bound. Both bounds are inclusive.
				if (dateMin > 0) {
					where.append(" AND d.date >= ?");
					args.add(String.valueOf(dateMin));
				}
				if (filtre.getDateEnd() > 0) {
					where.append(" AND d.date <= ?");
					args.add(String.valueOf(filtre.getDateEnd()));
				}
			}
			// An application unticked in the galery parameters hides its files.
			for (TypeApp typeApp : filtre.getListTypeApp()) {
				if (!typeApp.isActif()) {
					where.append(" AND IFNULL(d.type_source, '') <> ?");
					args.add(nz(typeApp.getPackageName()));
				}
			}
		}
		return where.toString();
	}

	/** First column of the first row as a long, 0 when there is none. */
	private long queryLong(String sql, List<String> args) {
		// 0 is returned for no row, for a NULL value such as MAX over no rows, and for an error,
		// so callers cannot tell these cases apart.
		long result = 0;
		try {
			Cursor c = openDatabase().rawQuery(sql, toArray(args));
			if (c.moveToFirst() && !c.isNull(0)) {
				result = c.getLong(0);
			}
			c.close();
		} catch (Exception ex) {
			GestionLog.logError("error FacilotabBdd.queryLong : " + ex.getMessage());
		} finally {
			closeDatabase();
		}
		return result;
	}

	private int count(String from, String where, List<String> args) {
		// COUNT(*) is narrowed to int.
		return (int) queryLong("SELECT COUNT(*) FROM " + from + " WHERE " + where, args);
	}

	/** Row id of the new row, -1 on failure. */
	private long insert(String table, ContentValues values) {
		// SQLiteDatabase.insert also returns -1 when the insert fails without throwing.
		long id = -1;
		try {
			id = openDatabase().insert(table, null, values);
		} catch (Exception ex) {
			GestionLog.logError("error FacilotabBdd.insert " + table + " : " + ex.getMessage());
		} finally {
			closeDatabase();
		}
		return id;
	}

	/** Number of rows updated, -1 on failure. */
	private int update(String table, ContentValues values, String where, List<String> args) {
		// Single-row callers test for exactly 1; bulk callers test for not -1, so matching zero
		// rows still counts as success.
		int nb = -1;
		try {
			nb = openDatabase().update(table, values, where, toArray(args));
		} catch (Exception ex) {
			GestionLog.logError("error FacilotabBdd.update " + table + " : " + ex.getMessage());
		} finally {
			closeDatabase();
		}
		return nb;
	}

	/** Number of rows deleted, -1 on failure. */
	private int delete(String table, String where, List<String> args) {
		// Same convention as update: 1 for one row, not -1 for bulk deletes, where zero rows
		// deleted is still true.
		int nb = -1;
		try {
			nb = openDatabase().delete(table, where, toArray(args));
		} catch (Exception ex) {
			GestionLog.logError("error FacilotabBdd.delete " + table + " : " + ex.getMessage());
		} finally {
			closeDatabase();
		}
		return nb;
	}

	/**
	 * execSQL returns no row count, only whether the statement ran without an exception.
	 */
	private boolean execSQL(String sql, List<String> args) {
		boolean isRetourOK = false;
		try {
			// The strings are bound as Object[] bind arguments in placeholder order.
			openDatabase().execSQL(sql, args.toArray());
			isRetourOK = true;
		} catch (Exception ex) {
			GestionLog.logError("error FacilotabBdd.execSQL : " + ex.getMessage());
		} finally {
			closeDatabase();
		}
		return isRetourOK;
	}

	private static int index(Cursor c, String column) {
		// Throws when a column is missing; the query methods catch this, log it and return false.
		return c.getColumnIndexOrThrow(column);
	}

	private static String text(Cursor c, String column) {
		// A NULL column reads as "".
		return nz(c.getString(index(c, column)));
	}

	private static long num(Cursor c, String column) {
		return c.getLong(index(c, column));
	}

	private static boolean bool(Cursor c, String column) {
		// Any value other than 1, including NULL read as 0, gives false.
		return c.getInt(index(c, column)) == 1;
	}

	// *****************************************************************/
	// ************** CURSEURS ET VALEURS DES STRUCTURES ***************/
	// *****************************************************************/

	private static void putFiche(ContentValues values, StructFicheContact fiche) {
		// Shared by accounts and contacts. phone_norm is derived here from phone, so the phone
		// lookups stay consistent with what was saved.
		values.put(COL_FIRST_NAME, fiche.getFirstName());
		values.put(COL_LAST_NAME, fiche.getLastName());
		values.put(COL_EMAIL, nz(fiche.getEmail()));
		values.put(COL_PHONE, fiche.getPhone());
		values.put(COL_PHONE_NORM, normPhone(fiche.getPhone()));
		values.put(COL_PICTURE_NAME, fiche.getPictureName());
		values.put(COL_BIRTHDAY, fiche.getBirthday());
		values.put(COL_ID_SKYPE, fiche.getIdSkype());
		// A null sexe is stored as 0.
		values.put(COL_SEXE, fiche.getSexe() != null ? fiche.getSexe().toInt() : 0);
		values.put(COL_ADDRESS, fiche.getAddress());
		values.put(COL_ADDRESS2, fiche.getAddress2());
		values.put(COL_CITY, fiche.getCity());
		values.put(COL_CODE_POSTAL, fiche.getCodePostal());
		values.put(COL_COUNTRY, fiche.getCountry());
	}

	// The email is set by the callers, after this, since setEmail settles the contact's sender type.
	private static void readFiche(Cursor c, StructFicheContact fiche) {
		fiche.setFirstName(text(c, COL_FIRST_NAME));
		fiche.setLastName(text(c, COL_LAST_NAME));
		fiche.setPhone(text(c, COL_PHONE));
		fiche.setPhoneNorm(text(c, COL_PHONE_NORM));
		fiche.setPictureName(text(c, COL_PICTURE_NAME));
		fiche.setBirthday(text(c, COL_BIRTHDAY));
		fiche.setIdSkype(text(c, COL_ID_SKYPE));
		fiche.setSexe(StructFicheContact.TSexe.getSexe(c.getInt(index(c, COL_SEXE))));
		fiche.setAddress(text(c, COL_ADDRESS));
		fiche.setAddress2(text(c, COL_ADDRESS2));
		fiche.setCity(text(c, COL_CITY));
		fiche.setCodePostal(text(c, COL_CODE_POSTAL));
		fiche.setCountry(text(c, COL_COUNTRY));
	}

	@SuppressWarnings("deprecation")
	private static ContentValues valuesAccount(StructAccountMail account) {
		// No id_account is written: an insert gets a new id, and an update keeps the row's id
		// through its WHERE clause.
		ContentValues values = new ContentValues();
		putFiche(values, account);
		values.put(COL_MAIL_NORM, account.getMailNorm());
		values.put(COL_PASSWORD, account.getPassword());
		values.put(COL_FOLDER_INBOX, account.getFolderInboxName());
		values.put(COL_FOLDER_OUTBOX, nz(account.getFolderOutboxName()));
		values.put(COL_IS_DEFAULT, account.getIsDefaultMail() ? 1 : 0);
		values.put(COL_IS_VALID, account.getIsValidAccount() ? 1 : 0);
		values.put(COL_DATE_SYNCHRO, account.getDateSynchronisation());
		values.put(COL_TYPE_MAIL, account.getTypeMail().toInt());
		values.put(COL_ID_PARENT, account.getIdParent());
		values.put(COL_ID_PRINCIPAL, account.getIdPrincipal());
		values.put(COL_LANG, account.getLang());
		values.put(COL_LANG_FACILOTAB, account.getLangFacilotab());
		values.put(COL_DATE_EDIT, account.getDateEdit());
		values.put(COL_ACCESS, account.getAccess().toInt());
		values.put(COL_VERSION_PARTNER, account.getVersionPartner());
		return values;
	}

	@SuppressWarnings("deprecation")
	private static void readAccount(Cursor c, StructAccountMail account) {
		// Reads the shared contact columns first; the account's own columns follow.
		readFiche(c, account);
		account.setEmail(text(c, COL_EMAIL));
		account.setIdAccount(num(c, COL_ID_ACCOUNT));
		account.setPassword(text(c, COL_PASSWORD));
		account.setFolderInboxName(text(c, COL_FOLDER_INBOX));
		account.setFolderOutboxName(text(c, COL_FOLDER_OUTBOX));
		account.setIsDefaultMail(bool(c, COL_IS_DEFAULT));
		account.setIsValidAccount(bool(c, COL_IS_VALID));
		account.setDateSynchronisation(num(c, COL_DATE_SYNCHRO));
		account.setTypeMail(StructAccountMail.TMail.getType(c.getInt(index(c, COL_TYPE_MAIL))));
		account.setIdParent(num(c, COL_ID_PARENT));
		account.setIdPrincipal(num(c, COL_ID_PRINCIPAL));
		account.setLang(text(c, COL_LANG));
		account.setLangFacilotab(text(c, COL_LANG_FACILOTAB));
		account.setDateEdit(num(c, COL_DATE_EDIT));
		account.setAccess(StructAccountMail.TAcces.getAccess(c.getInt(index(c, COL_ACCESS))));
		account.setVersionPartner(c.getInt(index(c, COL_VERSION_PARTNER)));
	}

	private static ContentValues valuesContact(StructContact contact) {
		ContentValues values = new ContentValues();
		putFiche(values, contact);
		// No id_contact is written here; addDestinataire adds it when the contact already has one.
		values.put(COL_ID_ACCOUNT, contact.getIdAccount());
		values.put(COL_IS_PERSON_CLOSE, contact.isPersonClose() ? 1 : 0);
		values.put(COL_IS_HELPING, contact.isHelping() ? 1 : 0);
		values.put(COL_ID_CONTACT_EXT, contact.getIdContactExt());
		// The characteristics are stored as the text that ParserJSONContact.getCharacteristics
		// returns, and readContact hands that column back to loadCharacteristics.
		values.put(COL_CHARACTERISTICS, ParserJSONContact.getCharacteristics(contact));
		return values;
	}

	private StructContact readContact(Cursor c) {
		StructContact contact = new StructContact(context);
		readFiche(c, contact);
		contact.setIdContact(num(c, COL_ID_CONTACT));
		contact.setIdAccount(num(c, COL_ID_ACCOUNT));
		contact.setPersonClose(bool(c, COL_IS_PERSON_CLOSE));
		contact.setHelping(bool(c, COL_IS_HELPING));
		// Read raw, so a NULL stays null instead of becoming "".
		contact.setIdContactExt(c.getString(index(c, COL_ID_CONTACT_EXT)));
		contact.setEmail(text(c, COL_EMAIL));
		ParserJSONContact.loadCharacteristics(contact, c.getString(index(c, COL_CHARACTERISTICS)));
		return contact;
	}

	private static ContentValues valuesInfoMessage(StructInfoMessage info) {
		ContentValues values = new ContentValues();
		// sender_norm is filled only for SMS and MMS, so the digits of a mail sender never match a
		// contact's phone.
		boolean isSmsMms = info.getTypeMsg() == TMessage.tmSms || info.getTypeMsg() == TMessage.tmMms;
		values.put(COL_ID_ACCOUNT, info.getIdAccount());
		values.put(COL_UID, nz(info.getUid()));
		values.put(COL_MAILBOX, nz(info.getMailBox()));
		values.put(COL_UNSEEN, info.isUnseen() ? 1 : 0);
		values.put(COL_SENDER, info.getSender());
		values.put(COL_SENDER_NORM, isSmsMms ? normPhone(info.getSender()) : "");
		values.put(COL_TYPE_REPLY, info.getTypeReply());
		values.put(COL_UID_LINK, nz(info.getUidLinks()));
		values.put(COL_MAILBOX_LINK, nz(info.getMailBoxLink()));
		values.put(COL_TIMESTAMP, info.getTimeStamp());
		// A null message type or status is stored as 0.
		values.put(COL_TYPE_MSG, info.getTypeMsg() != null ? info.getTypeMsg().toInt() : 0);
		values.put(COL_STATUS, info.getStatusMessage() != null ? info.getStatusMessage().toInt() : 0);
		return values;
	}

	private static void readInfoMessage(Cursor c, StructInfoMessage info) {
		info.setIdInfoMessage(num(c, COL_ID_INFO_MESSAGE));
		info.setIdAccount(num(c, COL_ID_ACCOUNT));
		info.setUid(text(c, COL_UID));
		info.setMailBox(text(c, COL_MAILBOX));
		info.setUnseen(bool(c, COL_UNSEEN));
		info.setSender(text(c, COL_SENDER));
		info.setTypeReply(c.getInt(index(c, COL_TYPE_REPLY)));
		info.setUidLinks(text(c, COL_UID_LINK));
		info.setMailBoxLink(text(c, COL_MAILBOX_LINK));
		info.setTimeStamp(num(c, COL_TIMESTAMP));
		info.setTypeMsg(TMessage.getTMessage(c.getInt(index(c, COL_TYPE_MSG))));
		info.setStatusMessage(StructMessage.TStatusMessage.getStatusMessage(c.getInt(index(c, COL_STATUS))));
	}

	private static ContentValues valuesData(StructDataMessage data) {
		ContentValues values = new ContentValues();
		// Width and height first: reading them at -1 measures the file, which also sets its content type.
		values.put(COL_WIDTH, data.getWidth());
		values.put(COL_HEIGHT, data.getHeight());
		values.put(COL_CONTENT_TYPE, data.getContentType());
		values.put(COL_ID_ACCOUNT, data.getIdAccount());
		values.put(COL_FILE_NAME, nz(data.getFileName()));
		// A null UID is stored as "0", the marker the queries use for files that do not come from
		// a message.
		values.put(COL_UID, data.getUID() != null ? data.getUID() : "0");
		values.put(COL_MAILBOX, nz(data.getMailBox()));
		// A null date is stored as 0.
		values.put(COL_DATE, data.getDate() != null ? data.getDate().getTime() : 0);
		values.put(COL_IS_FAVORITE, data.isFavorite() ? 1 : 0);
		values.put(COL_IS_DELETED, data.isDeleted() ? 1 : 0);
		values.put(COL_FLAG_RELOAD, data.getFlagReload().toInt());
		values.put(COL_PRIORITY, data.getPriority());
		values.put(COL_NB_RETRY, data.getNbRetry());
		values.put(COL_TYPE_SOURCE, data.getTypeSource());
		// 2 for a video, else 1 for an image, else 0; a video is tested first.
		values.put(COL_TYPE_MEDIA, data.isVideo() ? 2 : (data.isImage() ? 1 : 0));
		return values;
	}

	// The mail norm of the data's account, when the query joined it, replaces the one given.
	private static void readData(Cursor c, StructDataMessage data) {
		data.setIdData(num(c, COL_ID_DATA));
		data.setIdAccount(num(c, COL_ID_ACCOUNT));
		data.setUID(text(c, COL_UID));
		data.setMailBox(text(c, COL_MAILBOX));
		data.setFileName(text(c, COL_FILE_NAME));
		data.setContentType(c.getString(index(c, COL_CONTENT_TYPE)));
		// A stored 0 gives the epoch Date, never null.
		data.setDate(new Date(num(c, COL_DATE)));
		data.setWidth(c.getInt(index(c, COL_WIDTH)));
		data.setHeight(c.getInt(index(c, COL_HEIGHT)));
		data.setIsFavorite(bool(c, COL_IS_FAVORITE));
		data.setDeleted(bool(c, COL_IS_DELETED));
		data.setFlagReload(StructDataMessage.TReload.getTReload(c.getInt(index(c, COL_FLAG_RELOAD))));
		data.setPriority(num(c, COL_PRIORITY));
		data.setNbRetry(c.getInt(index(c, COL_NB_RETRY)));
		// When the column is NULL, the struct keeps the type source it already had.
		if (c.getString(index(c, COL_TYPE_SOURCE)) != null) {
			data.setTypeSource(c.getString(index(c, COL_TYPE_SOURCE)));
		}
		// The column exists in every SELECT_DATAS query, but it is NULL when the LEFT JOIN found
		// no account.
		int indexMailNorm = c.getColumnIndex("acc_mail_norm");
		if (indexMailNorm != -1 && nz(c.getString(indexMailNorm)).length() > 0) {
			data.setMailNorm(c.getString(indexMailNorm));
		}
	}

	private static ContentValues valuesRss(StructInfoRss rss) {
		ContentValues values = new ContentValues();
		values.put(COL_URL_SITE, rss.getUrlSite());
		values.put(COL_URL_RSS, rss.getUrlRss());
		values.put(COL_TS_LOADED, rss.getTsLoaded());
		values.put(COL_TS_REFRESH, rss.getTsRefresh());
		values.put(COL_TITLE, rss.getTitle());
		values.put(COL_DESCRIPTION, rss.getDescription());
		values.put(COL_ORDER, rss.getOrder());
		values.put(COL_ID_CATEGORY, rss.getId_category());
		values.put(COL_ID_CATEGORY_PARENT, rss.getId_category_parent());
		values.put(COL_DATE_PUB, rss.getDatePub() != null ? rss.getDatePub().getTime() : 0);
		values.put(COL_DATE_CREATED, rss.getDateCreated() != null ? rss.getDateCreated().getTime() : 0);
		values.put(COL_DATE_CONTROL, rss.getDateControl() != null ? rss.getDateControl().getTime() : 0);
		values.put(COL_ACTIVATED, rss.isActivated() ? 1 : 0);
		// A null type is stored as the RSS message type, the type getListInfoRss(idAccount,
		// listRss) reads back.
		values.put(COL_TYPE_RSS, rss.getType_rss() != null ? rss.getType_rss().toInt() : TMessage.tmRssMsg.toInt());
		values.put(COL_SVG_ICON, rss.getSvgIcon());
		values.put(COL_ENCODING, rss.getEncoding());
		return values;
	}

	// Text fields stay null when they are, since StructInfoRss.equals tells feeds apart by a null url.
	private StructInfoRss readRss(Cursor c) {
		StructInfoRss rss = new StructInfoRss(context);
		rss.setIdInfoRss(num(c, COL_ID_RSS));
		rss.setUrlSite(c.getString(index(c, COL_URL_SITE)));
		rss.setUrlRss(c.getString(index(c, COL_URL_RSS)));
		rss.setTsLoaded(num(c, COL_TS_LOADED));
		rss.setTsRefresh(num(c, COL_TS_REFRESH));
		rss.setTitle(c.getString(index(c, COL_TITLE)));
		rss.setDescription(c.getString(index(c, COL_DESCRIPTION)));
		rss.setOrder(c.getInt(index(c, COL_ORDER)));
		rss.setId_category(c.getInt(index(c, COL_ID_CATEGORY)));
		rss.setId_category_parent(c.getInt(index(c, COL_ID_CATEGORY_PARENT)));
		// A stored 0 gives a null publication date, while the created and control dates are passed
		// on as numbers.
		rss.setDatePub(num(c, COL_DATE_PUB) > 0 ? new Date(num(c, COL_DATE_PUB)) : null);
		rss.setDateCreated(num(c, COL_DATE_CREATED));
		rss.setDateControl(num(c, COL_DATE_CONTROL));
		rss.setActivated(bool(c, COL_ACTIVATED));
		rss.setType_rss(TMessage.getTMessage(c.getInt(index(c, COL_TYPE_RSS))));
		rss.setSvgIcon(c.getString(index(c, COL_SVG_ICON)));
		rss.setEncoding(c.getString(index(c, COL_ENCODING)));
		return rss;
	}

	private static ContentValues valuesInfosSynchro(StructInfosSynchros infos) {
		ContentValues values = new ContentValues();
		// Dates are stored as the longs the struct holds; id_account is added by addInfosSynchro.
		values.put(COL_DATE_CONTACTS, infos.getDateContacts());
		values.put(COL_DATE_WEB, infos.getDateWeb());
		values.put(COL_DATE_APPLICATIONS, infos.getDateApplications());
		values.put(COL_DATE_SHORTCUT, infos.getDateShortcut());
		values.put(COL_DATE_MAILS, infos.getDateMails());
		values.put(COL_DATE_USER, infos.getDateUser());
		values.put(COL_DATE_USER_PARAMS, infos.getDateUserParams());
		return values;
	}

	private static void readInfosSynchro(Cursor c, StructInfosSynchros infos) {
		infos.setIdInfosSynchro(num(c, COL_ID_SYNCHRO));
		infos.setDateContacts(num(c, COL_DATE_CONTACTS));
		infos.setDateWeb(num(c, COL_DATE_WEB));
		infos.setDateApplications(num(c, COL_DATE_APPLICATIONS));
		infos.setDateShortcut(num(c, COL_DATE_SHORTCUT));
		infos.setDateMails(num(c, COL_DATE_MAILS));
		infos.setDateUser(num(c, COL_DATE_USER));
		infos.setDateUserParams(num(c, COL_DATE_USER_PARAMS));
	}

	// *****************************************************************/
	// ************************ REQUETES *******************************/
	// *****************************************************************/

	private boolean queryAccounts(String where, List<String> args, List<StructAccountMail> listAccounts) {
		boolean isRetourOK = false;
		try {
			// Rows come in id order and are appended to the caller's list, which is not cleared.
			Cursor c = openDatabase().rawQuery("SELECT * FROM " + TABLE_ACCOUNTS + " WHERE " + where + " ORDER BY id_account", toArray(args));
			while (c.moveToNext()) {
				// Each row fills a blank account; readAccount sets every stored field.
				StructAccountMail account = new StructAccountMail("", "");
				readAccount(c, account);
				listAccounts.add(account);
			}
			c.close();
			isRetourOK = true;
		} catch (Exception ex) {
			GestionLog.logError("error FacilotabBdd.queryAccounts : " + ex.getMessage());
		} finally {
			closeDatabase();
		}
		return isRetourOK;
	}

	private boolean queryContacts(String where, List<String> args, List<StructContact> listContacts) {
		boolean isRetourOK = false;
		try {
			// The alias d is required by the conditions that callers and whereContactsAccount
			// build.
			Cursor c = openDatabase().rawQuery("SELECT d.* FROM " + TABLE_DESTINATAIRES + " d WHERE " + where + " ORDER BY d.id_contact", toArray(args));
			while (c.moveToNext()) {
				listContacts.add(readContact(c));
			}
			c.close();
			isRetourOK = true;
		} catch (Exception ex) {
			GestionLog.logError("error FacilotabBdd.queryContacts : " + ex.getMessage());
		} finally {
			closeDatabase();
		}
		return isRetourOK;
	}

	private boolean queryInfosMessages(String where, List<String> args, String orderLimit, List<StructInfoMessage> listMessages) {
		boolean isRetourOK = false;
		try {
			// orderLimit is appended as is, so it must begin with a space and may carry bound
			// LIMIT/OFFSET values at the end of args.
			Cursor c = openDatabase().rawQuery(SELECT_MESSAGES + where + orderLimit, toArray(args));
			while (c.moveToNext()) {
				StructInfoMessage info = new StructInfoMessage();
				readInfoMessage(c, info);
				listMessages.add(info);
			}
			c.close();
			isRetourOK = true;
		} catch (Exception ex) {
			GestionLog.logError("error FacilotabBdd.queryInfosMessages : " + ex.getMessage());
		} finally {
			closeDatabase();
		}
		return isRetourOK;
	}

	/** Fills info with the first message found (its loaded message is dropped); false when none. */
	private boolean queryInfoMessage(String where, List<String> args, String order, StructInfoMessage info) {
		List<StructInfoMessage> listMessages = new ArrayList<>();
		// When no row matches or the query fails, info is left untouched.
		if (queryInfosMessages(where, args, order + " LIMIT 1", listMessages) && listMessages.size() > 0) {
			info.copy(listMessages.get(0));
			return true;
		}
		return false;
	}

	private boolean queryDatas(String mailNorm, String where, List<String> args, String orderLimit, List<StructDataMessage> listDatas) {
		boolean isRetourOK = false;
		try {
			Cursor c = openDatabase().rawQuery(SELECT_DATAS + where + orderLimit, toArray(args));
			while (c.moveToNext()) {
				// Each item is built with the caller's mailNorm, which readData replaces with the
				// joined account's mail norm when one exists.
				StructDataMessage data = new StructDataMessage(mailNorm, context);
				readData(c, data);
				listDatas.add(data);
			}
			c.close();
			isRetourOK = true;
		} catch (Exception ex) {
			GestionLog.logError("error FacilotabBdd.queryDatas : " + ex.getMessage());
		} finally {
			closeDatabase();
		}
		return isRetourOK;
	}

	/** Fills data with the first row found; false when none. */
	private boolean queryData(String where, List<String> args, String order, StructDataMessage data) {
		boolean isFound = false;
		try {
			// Rows found after the first are not read.
			Cursor c = openDatabase().rawQuery(SELECT_DATAS + where + order + " LIMIT 1", toArray(args));
			if (c.moveToFirst()) {
				readData(c, data);
				isFound = true;
			}
			c.close();
		} catch (Exception ex) {
			GestionLog.logError("error FacilotabBdd.queryData : " + ex.getMessage());
		} finally {
			closeDatabase();
		}
		return isFound;
	}

	// *****************************************************************/
	// ************************ COMPTES ********************************/
	// *****************************************************************/

	/** The main accounts (not the associated ones). */
	public boolean InitListAccount(List<StructAccountMail> listAccounts) {
		// Main accounts are those with id_parent 0.
		return queryAccounts("id_parent = 0", args(), listAccounts);
	}

	public boolean InitListAccountAssociate(List<StructAccountMail> listAccounts, long idParent) {
		// An idParent of 0 returns false without a query, since it would list the main accounts
		// instead.
		return idParent != 0 && queryAccounts("id_parent = ?", args(idParent), listAccounts);
	}

	public boolean getAccount(StructAccountMail account, long idAccount) {
		boolean isFound = false;
		try {
			Cursor c = openDatabase().rawQuery("SELECT * FROM " + TABLE_ACCOUNTS + " WHERE id_account = ?", toArray(args(idAccount)));
			if (c.moveToFirst()) {
				readAccount(c, account);
				isFound = true;
			}
			c.close();
		} catch (Exception ex) {
			GestionLog.logError("error FacilotabBdd.getAccount : " + ex.getMessage());
		} finally {
			closeDatabase();
		}
		return isFound;
	}

	/** Id of the default account, 0 when none is. */
	public long getIdAccountDefault() {
		// If several accounts are flagged default, a main account (id_parent 0) with the lowest id
		// wins.
		return queryLong("SELECT id_account FROM " + TABLE_ACCOUNTS + " WHERE is_default = 1 ORDER BY id_parent, id_account LIMIT 1", args());
	}

	public boolean addMailAccount(StructAccountMail account) {
		long id = insert(TABLE_ACCOUNTS, valuesAccount(account));
		// On failure the account keeps its previous id.
		if (id != -1) {
			account.setIdAccount(id);
		}
		return id != -1;
	}

	public boolean updateAccount(StructAccountMail account) {
		return update(TABLE_ACCOUNTS, valuesAccount(account), "id_account = ?", args(account.getIdAccount())) == 1;
	}

	public boolean deleteAccount(long idAccount) {
		return delete(TABLE_ACCOUNTS, "id_account = ?", args(idAccount)) == 1;
	}

	/** The given account becomes the only default one. */
	public boolean updateNewAccountDefault(long idAccount) {
		// Clears every default flag and then sets one inside a transaction.
		boolean isUpdateOK = false;
		SQLiteDatabase db = openDatabase();
		try {
			db.beginTransaction();
			try {
				ContentValues values = new ContentValues();
				values.put(COL_IS_DEFAULT, 0);
				db.update(TABLE_ACCOUNTS, values, null, null);
				values.put(COL_IS_DEFAULT, 1);
				// The transaction commits only when exactly one row took the flag. For an unknown
				// id it rolls back and the previous default stays.
				isUpdateOK = db.update(TABLE_ACCOUNTS, values, "id_account = ?", toArray(args(idAccount))) == 1;
				if (isUpdateOK) {
					db.setTransactionSuccessful();
				}
			} finally {
				db.endTransaction();
			}
		} catch (Exception ex) {
			GestionLog.logError("error FacilotabBdd.updateNewAccountDefault : " + ex.getMessage());
			isUpdateOK = false;
		} finally {
			closeDatabase();
		}
		return isUpdateOK;
	}

	// *****************************************************************/
	// ********************* DESTINATAIRES *****************************/
	// *****************************************************************/

	/** Contacts of the account or of its parent account (the contacts of an associated account's owner). */
	private static String whereContactsAccount(long idAccount, List<String> args) {
		args.add(String.valueOf(idAccount));
		args.add(String.valueOf(idAccount));
		// NULLIF turns a parent of 0 into NULL, so a main account matches only its own contacts,
		// not those stored with id_account 0.
		return "(d.id_account = ? OR d.id_account = (SELECT NULLIF(a.id_parent, 0) FROM " + TABLE_ACCOUNTS + " a WHERE a.id_account = ?))";
	}

	public boolean InitListDestinataire(long idAccount, List<StructContact> listContacts) {
		// Only the account's own contacts; the parent's contacts are not included here.
		return queryContacts("d.id_account = ?", args(idAccount), listContacts);
	}

	public boolean InitDestinataireFromMail(String email, long idAccount, List<StructContact> listContacts) {
		List<String> args = new ArrayList<>();
		// Compares case-insensitively, and the "<> ''" test stops an empty email from matching
		// contacts that have none.
		String where = whereContactsAccount(idAccount, args) + " AND d.email <> '' AND lower(d.email) = lower(?)";
		args.add(nz(email));
		return queryContacts(where, args, listContacts);
	}

	public boolean InitDestinataireFromPhoneNorm(String phone, long idAccount, List<StructContact> listContacts) {
		List<String> args = new ArrayList<>();
		String where = whereContactsAccount(idAccount, args) + " AND d.phone_norm <> '' AND d.phone_norm = ?";
		// The number is normalised like the stored phone_norm. An empty or digit-less phone gives
		// "", which the "<> ''" test excludes.
		args.add(normPhone(phone));
		return queryContacts(where, args, listContacts);
	}

	/** Ids of the accounts having the SMS/MMS sender among their contacts. */
	public boolean getIdAccountFromSenderPhone(StructInfoMessage info, List<Long> listIdAccounts) {
		boolean isRetourOK = false;
		try {
			// Searches the contacts of every account. A sender with no digits matches nothing,
			// leaving the list unchanged.
			Cursor c = openDatabase().rawQuery("SELECT DISTINCT id_account FROM " + TABLE_DESTINATAIRES + " WHERE phone_norm <> '' AND phone_norm = ?",
					toArray(args(normPhone(info.getSender()))));
			while (c.moveToNext()) {
				listIdAccounts.add(c.getLong(0));
			}
			c.close();
			isRetourOK = true;
		} catch (Exception ex) {
			GestionLog.logError("error FacilotabBdd.getIdAccountFromSenderPhone : " + ex.getMessage());
		} finally {
			closeDatabase();
		}
		return isRetourOK;
	}

	/**
	 * A contact with an id (given by the synchronisation server) keeps it and replaces the row of
	 * that id; otherwise the new id is set on the contact.
	 */
	public boolean addDestinataire(StructContact contact) {
		long id = -1;
		try {
			ContentValues values = valuesContact(contact);
			// Without an id, the row gets a new one. With an id, CONFLICT_REPLACE replaces any row
			// that clashes with it.
			if (contact.getIdContact() > 0) {
				values.put(COL_ID_CONTACT, contact.getIdContact());
			}
			// The database is closed in finally before linkMessagesSender opens it again.
			id = openDatabase().insertWithOnConflict(TABLE_DESTINATAIRES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception ex) {
			GestionLog.logError("error FacilotabBdd.addDestinataire : " + ex.getMessage());
		} finally {
			closeDatabase();
		}
		if (id != -1) {
			// The id returned by the insert is set on the contact in both cases.
			contact.setIdContact(id);
			linkMessagesSender(contact);
		}
		return id != -1;
	}

	public boolean updateDestinataire(StructContact contact) {
		boolean isUpdateOK = update(TABLE_DESTINATAIRES, valuesContact(contact), "id_contact = ?", args(contact.getIdContact())) == 1;
		if (isUpdateOK) {
			linkMessagesSender(contact);
		}
		return isUpdateOK;
	}

	public boolean delDestinataire(long idContact) {
		boolean isDeleteOK = delete(TABLE_DESTINATAIRES, "id_contact = ?", args(idContact)) == 1;
		// Runs even when nothing was deleted, dropping every message link to a contact that no
		// longer exists.
		unlinkMessagesSender();
		return isDeleteOK;
	}

	public boolean delDestinataires(long idAccount) {
		// Zero deleted rows still count as success.
		boolean isDeleteOK = delete(TABLE_DESTINATAIRES, "id_account = ?", args(idAccount)) != -1;
		unlinkMessagesSender();
		return isDeleteOK;
	}

	/** The contact whose id is idContactCurrent takes the id idContactNew (the server's id). */
	public boolean majIdDestinataire(long idContactCurrent, long idContactNew) {
		ContentValues values = new ContentValues();
		values.put(COL_ID_CONTACT, idContactNew);
		boolean isUpdateOK = update(TABLE_DESTINATAIRES, values, "id_contact = ?", args(idContactCurrent)) == 1;
		// Messages are moved to the new id only after the contact row took it, so they keep
		// pointing at an existing contact.
		if (isUpdateOK) {
			values = new ContentValues();
			values.put(COL_ID_SENDER, idContactNew);
			update(TABLE_MESSAGES, values, "id_sender = ?", args(idContactCurrent));
		}
		return isUpdateOK;
	}

	/** Contacts made without an account (idAccountOld 0) move to the new account. */
	public boolean updateIdAccountForContacts(long idAccountOld, long idAccountNew) {
		ContentValues values = new ContentValues();
		values.put(COL_ID_ACCOUNT, idAccountNew);
		// Also true when no contact had the old account.
		return update(TABLE_DESTINATAIRES, values, "id_account = ?", args(idAccountOld)) != -1;
	}

	/** Links to the contact the messages it sent to its account or to the associated accounts. */
	private void linkMessagesSender(StructContact contact) {
		// First unlinks every message of this contact, so messages matched by an old email or
		// phone are released before the new ones are matched.
		execSQL("UPDATE " + TABLE_MESSAGES + " SET id_sender = 0 WHERE id_sender = ?", args(contact.getIdContact()));
		// The contact id goes first because the first placeholder of the final UPDATE is "SET
		// id_sender = ?".
		List<String> args = args(contact.getIdContact());
		// Using the table name as the alias qualifies the columns in a statement that has no
		// alias. Contacts of a parent account thus also claim the messages of its associated
		// accounts.
		String where = whereFamily(TABLE_MESSAGES, contact.getIdAccount(), args);
		String email = nz(contact.getEmail());
		String phoneNorm = normPhone(contact.getPhone());
		if (email.length() > 0 && phoneNorm.length() > 0) {
			where += " AND (instr(lower(sender), lower(?)) > 0 OR sender_norm = ?)";
			args.add(email);
			args.add(phoneNorm);
		} else if (email.length() > 0) {
			where += " AND instr(lower(sender), lower(?)) > 0";
			args.add(email);
		} else if (phoneNorm.length() > 0) {
			where += " AND sender_norm = ?";
			args.add(phoneNorm);
		} else {
			// With neither email nor phone, the contact ends up linked to no message.
			return;
		}
		// Only messages with id_sender 0 are taken, so a message already linked to another contact
		// stays with it.
		execSQL("UPDATE " + TABLE_MESSAGES + " SET id_sender = ? WHERE id_sender = 0 AND " + where, args);
	}

	private void unlinkMessagesSender() {
		// Keeps id_sender free of links to deleted contacts; unlinked messages get 0.
		execSQL("UPDATE " + TABLE_MESSAGES + " SET id_sender = 0 WHERE id_sender <> 0 AND id_sender NOT IN (SELECT id_contact FROM "
				+ TABLE_DESTINATAIRES + ")", args());
	}

	/** Works out again, in the background, which contact sent each message. */
	public void startCalculIdSenders() {
		// Returns at once and reports no result; the thread opens and closes the connection
		// through execSQL.
		new ThreadCalculIdSenders().start();
	}

	private class ThreadCalculIdSenders extends Thread {
		@Override
		public void run() {
			execSQL(SQL_CALCUL_ID_SENDER, args());
		}
	}

	// *****************************************************************/
	// ******************* INFOS DES MESSAGES **************************/
	// *****************************************************************/

	/**
	 * A message already stored (same account, uid and folder) is updated, otherwise it is added;
	 * its id is set on info either way.
	 */
	public boolean addMailInfos(StructInfoMessage info) {
		boolean isRetourOK;
		ContentValues values = valuesInfoMessage(info);
		// A message is identified by account, uid and folder. queryLong gives 0 when it is
		// missing, so "id > 0" means it exists.
		long id = queryLong("SELECT id_info_message FROM " + TABLE_MESSAGES + " WHERE id_account = ? AND uid = ? AND mailbox = ?",
				args(info.getIdAccount(), info.getUid(), info.getMailBox()));
		if (id > 0) {
			isRetourOK = update(TABLE_MESSAGES, values, "id_info_message = ?", args(id)) == 1;
		} else {
			id = insert(TABLE_MESSAGES, values);
			isRetourOK = id != -1;
		}
		if (isRetourOK) {
			info.setIdInfoMessage(id);
			// Appends a WHERE to the UPDATE, so the sender is worked out for this one row only.
			execSQL(SQL_CALCUL_ID_SENDER + " WHERE id_info_message = ?", args(id));
		}
		return isRetourOK;
	}

	public boolean getMessageInfos(StructInfoMessage info, long idAccount, String uid, String mailBox) {
		// Should several rows match, the latest is taken.
		return queryInfoMessage("m.id_account = ? AND m.uid = ? AND m.mailbox = ?", args(idAccount, uid, mailBox), ORDER_MESSAGES_DESC, info);
	}

	/** Messages waiting for their content to be loaded again. */
	public boolean retrieveInfosMsgForReload(long idAccount, List<StructInfoMessage> listMessages) {
		return queryInfosMessages("m.id_account = ? AND m.status_message = ?",
				args(idAccount, StructMessage.TStatusMessage.tsmNeedReloadMail.toInt()), ORDER_MESSAGES_DESC, listMessages);
	}

	public boolean setUnseenMessage(long idInfoMessage, boolean unseen) {
		ContentValues values = new ContentValues();
		values.put(COL_UNSEEN, unseen ? 1 : 0);
		return update(TABLE_MESSAGES, values, "id_info_message = ?", args(idInfoMessage)) == 1;
	}

	public boolean updateStatusMsgInfo(StructMessage.TStatusMessage status, long idInfoMessage) {
		ContentValues values = new ContentValues();
		values.put(COL_STATUS, status.toInt());
		return update(TABLE_MESSAGES, values, "id_info_message = ?", args(idInfoMessage)) == 1;
	}

	public boolean updateTimestampMsgInfo(long timeStamp, long idInfoMessage) {
		ContentValues values = new ContentValues();
		values.put(COL_TIMESTAMP, timeStamp);
		return update(TABLE_MESSAGES, values, "id_info_message = ?", args(idInfoMessage)) == 1;
	}

	/** The message (uid, mailBox) records the message it answers or is answered by. */
	public boolean setUidLink(long idAccount, String uid, String uidLink, String mailBox, String mailBoxLink) {
		ContentValues values = new ContentValues();
		values.put(COL_UID_LINK, nz(uidLink));
		values.put(COL_MAILBOX_LINK, nz(mailBoxLink));
		// More than one row may match, so any updated row counts as success.
		return update(TABLE_MESSAGES, values, "id_account = ? AND uid = ? AND mailbox = ?", args(idAccount, uid, mailBox)) > 0;
	}

	public boolean deleteMessageInfos(long idInfoMessage) {
		return delete(TABLE_MESSAGES, "id_info_message = ?", args(idInfoMessage)) == 1;
	}

	public boolean deleteMessagesInfos(long idAccount) {
		return delete(TABLE_MESSAGES, "id_account = ?", args(idAccount)) != -1;
	}

	public int getNbMail(long idAccount, String mailBox, boolean justUnseen) {
		// Counts one account's folder only, without associated accounts.
		return count(TABLE_MESSAGES + " m", "m.id_account = ? AND m.mailbox = ?" + (justUnseen ? " AND m.unseen = 1" : ""), args(idAccount, mailBox));
	}

	/** Oldest message of the type in the folder; info keeps id 0 when there is none. */
	public boolean getLessHightMessage(long idAccount, String mailBox, boolean justUnseen, TMessage typeMsg, StructInfoMessage info) {
		// Ordered oldest first, so the first row is the oldest.
		return queryInfoMessage("m.id_account = ? AND m.mailbox = ? AND m.type_msg = ?" + (justUnseen ? " AND m.unseen = 1" : ""),
				args(idAccount, mailBox, typeMsg.toInt()), ORDER_MESSAGES_ASC, info);
	}

	/** Latest message of the type in the folder; info keeps id 0 when there is none. */
	public boolean getMostHightMessage(long idAccount, String mailBox, boolean justUnseen, TMessage typeMsg, StructInfoMessage info) {
		return queryInfoMessage("m.id_account = ? AND m.mailbox = ? AND m.type_msg = ?" + (justUnseen ? " AND m.unseen = 1" : ""),
				args(idAccount, mailBox, typeMsg.toInt()), ORDER_MESSAGES_DESC, info);
	}

	/**
	 * Up to nbMax messages of the folder dated up to timeLimit (isBefore, oldest first) or from
	 * timeLimit on (latest first); an empty sender means any sender.
	 */
	public boolean getListMessageWithLimit(List<StructInfoMessage> listMessages, long idAccount, int nbMax, String mailBox,
										   String mailNorm, long timeLimit, String sender, boolean isBefore, boolean justUnseen) {
		List<String> args = args(idAccount, mailBox, timeLimit);
		// Both directions include timeLimit itself. With isBefore and oldest-first order, the
		// LIMIT keeps the nbMax oldest messages up to timeLimit, not those closest to it.
		String where = "m.id_account = ? AND m.mailbox = ? AND m.timestamp " + (isBefore ? "<= ?" : ">= ?");
		// The sender must match exactly, not as a substring.
		if (sender != null && sender.length() > 0) {
			where += " AND m.sender = ?";
			args.add(sender);
		}
		if (justUnseen) {
			where += " AND m.unseen = 1";
		}
		// The limit is added last to match "LIMIT ?" at the end of the SQL.
		args.add(String.valueOf(nbMax));
		return queryInfosMessages(where, args, (isBefore ? ORDER_MESSAGES_ASC : ORDER_MESSAGES_DESC) + " LIMIT ?", listMessages);
	}

	/** A page of the received (or sent) messages of the account and its associates, latest first. */
	public boolean getListMessageWithLimitMulti(List<StructInfoMessage> listMessages, long idAccount, int nbMax, boolean isOutbox,
												boolean justUnseen, int offset, boolean onlyContact) {
		List<String> args = new ArrayList<>();
		String where = whereMulti(args, idAccount, isOutbox, justUnseen, onlyContact);
		args.add(String.valueOf(nbMax));
		args.add(String.valueOf(offset));
		// Example: a third page of 20 uses nbMax 20 and offset 40.
		return queryInfosMessages(where, args, ORDER_MESSAGES_DESC + " LIMIT ? OFFSET ?", listMessages);
	}

	public int getNbMailMulti(long idAccount, boolean isOutbox, boolean onlyContact) {
		List<String> args = new ArrayList<>();
		// Counts seen and unseen messages alike.
		return count(TABLE_MESSAGES + " m", whereMulti(args, idAccount, isOutbox, false, onlyContact), args);
	}

	public int getNbUnseen(long idAccount, boolean isOutbox, boolean onlyContact) {
		List<String> args = new ArrayList<>();
		return count(TABLE_MESSAGES + " m", whereMulti(args, idAccount, isOutbox, true, onlyContact), args);
	}

	/** Latest received message of the account and its associates. */
	public boolean getMostHightMessageMulti(long idAccount, boolean justUnseen, boolean onlyContact, StructInfoMessage info) {
		List<String> args = new ArrayList<>();
		// Received means outside the account's outbox folder.
		return queryInfoMessage(whereMulti(args, idAccount, false, justUnseen, onlyContact), args, ORDER_MESSAGES_DESC, info);
	}

	/** Oldest received message of the account and its associates. */
	public boolean getLessHightMessageMulti(long idAccount, boolean justUnseen, boolean onlyContact, StructInfoMessage info) {
		List<String> args = new ArrayList<>();
		return queryInfoMessage(whereMulti(args, idAccount, false, justUnseen, onlyContact), args, ORDER_MESSAGES_ASC, info);
	}

	/** Latest unseen message, other than the message idInfoMessageRef (0 for none). */
	public boolean getLastMessageUnseen(long idAccount, boolean isOutbox, long idInfoMessageRef, boolean onlyContact, StructInfoMessage info) {
		List<String> args = new ArrayList<>();
		String where = whereMulti(args, idAccount, isOutbox, true, onlyContact);
		if (idInfoMessageRef != 0) {
			where += " AND m.id_info_message <> ?";
			// The excluded id is added after whereMulti's values, in placeholder order.
			args.add(String.valueOf(idInfoMessageRef));
		}
		return queryInfoMessage(where, args, ORDER_MESSAGES_DESC, info);
	}

	/**
	 * The message after the current one in the list (latest first), so the older one. info holds
	 * the current message's id, which orders messages of the same time, and gets the next one.
	 */
	public boolean getNextMessage(long idAccount, boolean isOutbox, long timeStamp, boolean onlyContact, boolean justUnseen, StructInfoMessage info) {
		List<String> args = new ArrayList<>();
		// Keyset paging on (timestamp, id): for a current message at timestamp 1000 with id 7, a
		// message at 1000 with id 5 comes before one at 999.
		String where = whereMulti(args, idAccount, isOutbox, justUnseen, onlyContact)
				+ " AND (m.timestamp < ? OR (m.timestamp = ? AND m.id_info_message < ?))";
		// info's id is read before queryInfoMessage overwrites info. When none is found, info
		// keeps the current message.
		args.addAll(args(timeStamp, timeStamp, info.getIdInfoMessage()));
		return queryInfoMessage(where, args, ORDER_MESSAGES_DESC, info);
	}

	/** The message before the current one in the list, so the more recent one; see getNextMessage. */
	public boolean getPreviousMessage(long idAccount, boolean isOutbox, long timeStamp, boolean onlyContact, boolean justUnseen, StructInfoMessage info) {
		List<String> args = new ArrayList<>();
		String where = whereMulti(args, idAccount, isOutbox, justUnseen, onlyContact)
				+ " AND (m.timestamp > ? OR (m.timestamp = ? AND m.id_info_message > ?))";
		args.addAll(args(timeStamp, timeStamp, info.getIdInfoMessage()));
		// Ordered oldest first, so LIMIT 1 gives the nearest more recent message.
		return queryInfoMessage(where, args, ORDER_MESSAGES_ASC, info);
	}

	// *****************************************************************/
	// ******************* DATAS DES MESSAGES **************************/
	// *****************************************************************/

	public boolean addImageMail(StructDataMessage data) {
		long id = -1;
		try {
			// The try also covers valuesData, which can measure the file; insert catches its own
			// database errors.
			id = insert(TABLE_DATAS, valuesData(data));
		} catch (Exception ex) {
			GestionLog.logError("error FacilotabBdd.addImageMail : " + ex.getMessage());
		}
		if (id != -1) {
			data.setIdData(id);
		}
		return id != -1;
	}

	public boolean updateImageMail(StructDataMessage data) {
		try {
			// The row is found by its id_data; every column is rewritten from the struct.
			return update(TABLE_DATAS, valuesData(data), "id_data = ?", args(data.getIdData())) == 1;
		} catch (Exception ex) {
			GestionLog.logError("error FacilotabBdd.updateImageMail : " + ex.getMessage());
		}
		return false;
	}

	public boolean setFavorite(long idData, boolean isFavorite) {
		ContentValues values = new ContentValues();
		values.put(COL_IS_FAVORITE, isFavorite ? 1 : 0);
		return update(TABLE_DATAS, values, "id_data = ?", args(idData)) == 1;
	}

	/** The data of the account, or of one of its associated accounts (as the galery shows them). */
	public boolean deleteMailData(long idData, long idAccount) {
		List<String> args = args(idData);
		// The id_data value comes first, then whereFamily's two values, in placeholder order.
		return delete(TABLE_DATAS, "id_data = ? AND " + whereFamily(TABLE_DATAS, idAccount, args), args) == 1;
	}

	public boolean deleteMailsData(long idAccount) {
		return delete(TABLE_DATAS, "id_account = ?", args(idAccount)) != -1;
	}

	public boolean deleteMailDatasMessage(String uid, String mailBox, long idAccount) {
		// True even when the message had no files.
		return delete(TABLE_DATAS, "id_account = ? AND uid = ? AND mailbox = ?", args(idAccount, uid, mailBox)) != -1;
	}

	/** Files of the account that no account of the app brings back: the app's own photos and videos. */
	public boolean retrieveAllDatasExterne(String mailNorm, long idAccount, List<StructDataMessage> listDatas) {
		// uid '0' marks files not tied to a message, and TYPE_SOURCE_APP those the app took
		// itself.
		return queryDatas(mailNorm, "d.id_account = ? AND d.uid = '0' AND d.type_source = ?", args(idAccount, TYPE_SOURCE_APP),
				ORDER_DATAS_ASC, listDatas);
	}

	public boolean existDataExterne(long idAccount, String mailNorm) {
		return count(TABLE_DATAS + " d", "d.id_account = ? AND d.uid = '0' AND d.type_source = ?", args(idAccount, TYPE_SOURCE_APP)) > 0;
	}

	public boolean existDataWithUID(long idAccount, String uid) {
		return count(TABLE_DATAS + " d", "d.id_account = ? AND d.uid = ?", args(idAccount, uid)) > 0;
	}

	/** Files of the messages of the account's outbox (or other folders), oldest first. */
	public boolean retrieveAllDatasMail(String mailNorm, boolean onlyFav, long idAccount, boolean isOutbox, List<StructDataMessage> listDatas) {
		// uid <> '0' keeps files that belong to a message. The folder is compared with the outbox
		// of the file's own account.
		String where = "d.id_account = ? AND d.uid <> '0' AND d.mailbox " + (isOutbox ? "= " : "<> ") + outboxOf("d")
				+ (onlyFav ? " AND d.is_favorite = 1" : "");
		return queryDatas(mailNorm, where, args(idAccount), ORDER_DATAS_ASC, listDatas);
	}

	/** Files of one message; true even when it has none. */
	public boolean retrieveListDataMail(long idAccount, String uid, String mailBox, String mailNorm, List<StructDataMessage> listDatas) {
		return queryDatas(mailNorm, "d.id_account = ? AND d.uid = ? AND d.mailbox = ?", args(idAccount, uid, mailBox),
				" ORDER BY d.id_data", listDatas);
	}

	public boolean retrieveImageDataFromId(long idData, StructDataMessage data) {
		return queryData("d.id_data = ?", args(idData), "", data);
	}

	public boolean retrieveImageDataFromName(String fileName, String mailBox, StructDataMessage data) {
		// No account condition: the first match across all accounts, by lowest id, is taken.
		return queryData("d.file_name = ? AND d.mailbox = ?", args(fileName, mailBox), " ORDER BY d.id_data", data);
	}

	public boolean retrieveImageDataFromNameAndSubDir(String subDir, String fileName, long idAccount, StructDataMessage data) {
		return queryData("d.id_account = ? AND d.mailbox = ? AND d.file_name = ?", args(idAccount, subDir, fileName), " ORDER BY d.id_data", data);
	}

	public boolean retrieveImageDataFromNameAndSubDirAndUID(String subDir, String fileName, String uid, long idAccount, StructDataMessage data) {
		return queryData("d.id_account = ? AND d.mailbox = ? AND d.file_name = ? AND d.uid = ?", args(idAccount, subDir, fileName, uid),
				" ORDER BY d.id_data", data);
	}

	/** The row at position index among the data flagged flagReload, the most urgent first; null when none. */
	public StructDataMessage retrieveImageDataForReload(long idAccount, String mailNorm, StructDataMessage.TReload flagReload, int index) {
		List<StructDataMessage> listDatas = new ArrayList<>();
		// index is the last value, bound to OFFSET; 0 gives the most urgent row. Errors also give
		// null.
		queryDatas(mailNorm, "d.id_account = ? AND d.flag_reload = ?", args(idAccount, flagReload.toInt(), index),
				ORDER_DATAS_RELOAD + " LIMIT 1 OFFSET ?", listDatas);
		return listDatas.size() > 0 ? listDatas.get(0) : null;
	}

	public boolean retrieveImageDataForReload(long idAccount, String mailNorm, List<StructDataMessage> listDatas, StructDataMessage.TReload flagReload) {
		return queryDatas(mailNorm, "d.id_account = ? AND d.flag_reload = ?", args(idAccount, flagReload.toInt()), ORDER_DATAS_RELOAD, listDatas);
	}

	/** Date of the latest file brought by the application (its package name), 0 when none. */
	public long getLastDateTypeSource(String typeSource) {
		// MAX over no rows is NULL, which queryLong turns into 0.
		return queryLong("SELECT MAX(date) FROM " + TABLE_DATAS + " WHERE type_source = ?", args(typeSource));
	}

	/** Files made without an account (idAccountOld 0) move to the new account. */
	public boolean updateIdAccountMailData(long idAccountOld, long idAccountNew) {
		ContentValues values = new ContentValues();
		values.put(COL_ID_ACCOUNT, idAccountNew);
		// Also true when no file had the old account.
		return update(TABLE_DATAS, values, "id_account = ?", args(idAccountOld)) != -1;
	}

	/** The applications (package names) whose files the account holds, shown and ticked by default. */
	public boolean getListAppAvailable(List<TypeApp> listApps, long idAccount, boolean withAssociates) {
		boolean isRetourOK = false;
		try {
			List<String> args = new ArrayList<>();
			String where = whereAccount("d", idAccount, withAssociates, args);
			// Only files not flagged deleted and with a non-empty source are listed, one entry per
			// package, in name order.
			Cursor c = openDatabase().rawQuery("SELECT DISTINCT d.type_source FROM " + TABLE_DATAS + " d WHERE " + where
					+ " AND d.is_deleted = 0 AND IFNULL(d.type_source, '') <> '' ORDER BY d.type_source", toArray(args));
			while (c.moveToNext()) {
				TypeApp typeApp = new TypeApp();
				typeApp.setPackageName(c.getString(0));
				// The app's own source is typed CAMERA; every other package is APPEXT.
				typeApp.setmTypeApp(TYPE_SOURCE_APP.equals(c.getString(0)) ? TypeApp.ETypeApp.CAMERA : TypeApp.ETypeApp.APPEXT);
				typeApp.setActif(true);
				listApps.add(typeApp);
			}
			c.close();
			isRetourOK = true;
		} catch (Exception ex) {
			GestionLog.logError("error FacilotabBdd.getListAppAvailable : " + ex.getMessage());
		} finally {
			closeDatabase();
		}
		return isRetourOK;
	}

	// *****************************************************************/
	// ************************ GALERIE ********************************/
	// *****************************************************************/

	/** Photos and videos of the galery, latest first. */
	public boolean retrieveAllImagesMail(String mailNorm, boolean onlyFav, boolean onlyContact, long idAccount, boolean withAssociates,
										 List<StructDataMessage> listDatas, StructFiltre filtre) {
		List<String> args = new ArrayList<>();
		// The full list with the same conditions as the paged version and getNbImagesMail, so
		// counts and pages agree.
		String where = whereGalery(args, idAccount, withAssociates, onlyFav, onlyContact, false, filtre);
		return queryDatas(mailNorm, where, args, ORDER_DATAS_DESC, listDatas);
	}

	/** A page of nbMax photos and videos of the galery from position offset. */
	public boolean retrieveAllImagesMail(String mailNorm, boolean onlyFav, boolean onlyContact, long idAccount, boolean withAssociates,
										 List<StructDataMessage> listDatas, StructFiltre filtre, int nbMax, int offset) {
		List<String> args = new ArrayList<>();
		String where = whereGalery(args, idAccount, withAssociates, onlyFav, onlyContact, false, filtre);
		// The limit and offset follow whereGalery's values, matching "LIMIT ? OFFSET ?".
		args.add(String.valueOf(nbMax));
		args.add(String.valueOf(offset));
		return queryDatas(mailNorm, where, args, ORDER_DATAS_DESC + " LIMIT ? OFFSET ?", listDatas);
	}

	public int getNbImagesMail(String mailNorm, boolean onlyFav, boolean onlyContact, long idAccount, boolean withAssociates, StructFiltre filtre) {
		List<String> args = new ArrayList<>();
		String where = whereGalery(args, idAccount, withAssociates, onlyFav, onlyContact, false, filtre);
		return count(TABLE_DATAS + " d", where, args);
	}

	/** The galery item after dataRef (older, isNext) or before it (more recent), into data. */
	public boolean retrieveImageMail(String mailNorm, boolean onlyFav, boolean onlyContact, long idAccount, boolean withAssociates,
									 StructDataMessage dataRef, StructDataMessage data, StructFiltre filtre, boolean isNext) {
		// Same keyset scheme as getNextMessage, on (date, id_data). A reference without a date
		// compares as 0.
		long date = dataRef.getDate() != null ? dataRef.getDate().getTime() : 0;
		List<String> args = new ArrayList<>();
		String where = whereGalery(args, idAccount, withAssociates, onlyFav, onlyContact, false, filtre)
				+ (isNext ? " AND (d.date < ? OR (d.date = ? AND d.id_data < ?))" : " AND (d.date > ? OR (d.date = ? AND d.id_data > ?))");
		args.addAll(args(date, date, dataRef.getIdData()));
		// When no neighbour exists or the query fails, data is left untouched.
		return queryData(where, args, isNext ? ORDER_DATAS_DESC : ORDER_DATAS_ASC, data);
	}

	/** The nbImages latest photos (and videos unless onlyImages), for the slide show. */
	public boolean retrieveNbImagesMail(String mailNorm, int nbImages, boolean onlyContact, boolean onlyImages, boolean withAssociates,
										long idAccount, List<StructDataMessage> listDatas) {
		List<String> args = new ArrayList<>();
		// No filter and no favourites condition: only the account, media type and contact
		// conditions apply.
		String where = whereGalery(args, idAccount, withAssociates, false, onlyContact, onlyImages, null);
		args.add(String.valueOf(nbImages));
		return queryDatas(mailNorm, where, args, ORDER_DATAS_DESC + " LIMIT ?", listDatas);
	}

	// *****************************************************************/
	// *************************** RSS *********************************/
	// *****************************************************************/

	public boolean addRssAccount(StructInfoRss rss, long idAccount) {
		ContentValues values = valuesRss(rss);
		// id_account is written only here; valuesRss leaves it out, so updateRssAccount never
		// moves a feed to another account.
		values.put(COL_ID_ACCOUNT, idAccount);
		long id = insert(TABLE_RSS, values);
		if (id != -1) {
			rss.setIdInfoRss(id);
		}
		return id != -1;
	}

	public boolean updateRssAccount(StructInfoRss rss) {
		return update(TABLE_RSS, valuesRss(rss), "id_rss = ?", args(rss.getIdInfoRss())) == 1;
	}

	public boolean updateActiveRssAccount(StructInfoRss rss) {
		ContentValues values = new ContentValues();
		values.put(COL_ACTIVATED, rss.isActivated() ? 1 : 0);
		return update(TABLE_RSS, values, "id_rss = ?", args(rss.getIdInfoRss())) == 1;
	}

	public boolean deleteRssAccount(StructInfoRss rss) {
		return delete(TABLE_RSS, "id_rss = ?", args(rss.getIdInfoRss())) == 1;
	}

	/** The account's RSS feeds read as messages. */
	public boolean getListInfoRss(long idAccount, List<StructInfoRss> listRss) {
		// -1 means every category.
		return getListInfoRss(idAccount, listRss, TMessage.tmRssMsg, -1);
	}

	/** The account's feeds of the type, in the category idCatParent (-1 for all), in their order. */
	public boolean getListInfoRss(long idAccount, List<StructInfoRss> listRss, TMessage typeRss, int idCatParent) {
		boolean isRetourOK = false;
		try {
			// The category value, when used, is added after the account and type values.
			List<String> args = args(idAccount, typeRss.toInt());
			String where = "id_account = ? AND type_rss = ?";
			if (idCatParent != -1) {
				where += " AND id_category_parent = ?";
				args.add(String.valueOf(idCatParent));
			}
			// Feeds come in their stored order, with the id breaking ties.
			Cursor c = openDatabase().rawQuery("SELECT * FROM " + TABLE_RSS + " WHERE " + where + " ORDER BY order_rss, id_rss", toArray(args));
			while (c.moveToNext()) {
				listRss.add(readRss(c));
			}
			c.close();
			isRetourOK = true;
		} catch (Exception ex) {
			GestionLog.logError("error FacilotabBdd.getListInfoRss : " + ex.getMessage());
		} finally {
			closeDatabase();
		}
		return isRetourOK;
	}

	/** Parent category of the category idCategory, 0 (the root) when unknown. */
	public int getCatParent(long idAccount, TMessage typeRss, int idCategory) {
		// Category 0 is excluded, and queryLong's 0 for no row gives the root.
		return (int) queryLong("SELECT id_category_parent FROM " + TABLE_RSS + " WHERE id_account = ? AND type_rss = ? AND id_category = ?"
				+ " AND id_category <> 0 LIMIT 1", args(idAccount, typeRss.toInt(), idCategory));
	}

	/**
	 * Date of the latest message stored from the feed (its folder is the feed's id): it becomes
	 * the feed's load time when later, so items already stored are not taken again.
	 */
	public boolean getLastDateMessageRss(long idAccount, StructInfoRss rss) {
		// A feed's items are stored with its id as their folder, bound as a string.
		long lastDate = queryLong("SELECT MAX(timestamp) FROM " + TABLE_MESSAGES + " WHERE id_account = ? AND type_msg = ? AND mailbox = ?",
				args(idAccount, TMessage.tmRssMsg.toInt(), rss.getIdRss()));
		// Example: a feed loaded up to 5000 with a latest stored item at 7000 moves to 7000. With
		// a latest item at 3000 it keeps 5000, but the method still returns true.
		if (lastDate > rss.getTsLoaded()) {
			rss.setTsLoaded(lastDate);
		}
		return lastDate > 0;
	}

	// *****************************************************************/
	// ******************** INFOS DE SYNCHRO ***************************/
	// *****************************************************************/

	public boolean getInfosSynchro(long idAccount, StructInfosSynchros infos) {
		boolean isFound = false;
		try {
			// If an account has several rows, the one with the lowest id is read.
			Cursor c = openDatabase().rawQuery("SELECT * FROM " + TABLE_SYNCHROS + " WHERE id_account = ? ORDER BY id_infos_synchro LIMIT 1",
					toArray(args(idAccount)));
			if (c.moveToFirst()) {
				readInfosSynchro(c, infos);
				isFound = true;
			}
			c.close();
		} catch (Exception ex) {
			GestionLog.logError("error FacilotabBdd.getInfosSynchro : " + ex.getMessage());
		} finally {
			closeDatabase();
		}
		return isFound;
	}

	public boolean addInfosSynchro(long idAccount, StructInfosSynchros infos) {
		ContentValues values = valuesInfosSynchro(infos);
		// The account is bound here; valuesInfosSynchro carries only the dates.
		values.put(COL_ID_ACCOUNT, idAccount);
		long id = insert(TABLE_SYNCHROS, values);
		if (id != -1) {
			infos.setIdInfosSynchro(id);
		}
		return id != -1;
	}

	public boolean updateInfosSynchro(StructInfosSynchros infos) {
		// A null infos returns false without touching the database.
		return infos != null && update(TABLE_SYNCHROS, valuesInfosSynchro(infos), "id_infos_synchro = ?", args(infos.getIdInfosSynchro())) == 1;
	}

	public boolean deleteInfosSynchro(StructInfosSynchros infos) {
		return infos != null && delete(TABLE_SYNCHROS, "id_infos_synchro = ?", args(infos.getIdInfosSynchro())) == 1;
	}
}
