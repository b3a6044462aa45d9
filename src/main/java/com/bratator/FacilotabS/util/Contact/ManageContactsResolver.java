/*
 * Moves contact data between the Android contacts provider and the app's StructContact objects.
 * Reading walks every aggregated contact and runs one query each for the name, phone, email and
 * birthday rows. Writing first looks for an existing raw contact by phone or email; if there is
 * none it creates an empty raw contact, optionally tied to a Google account, and then inserts
 * name, phone and email data rows that point to it. A separate lookup builds several spellings of
 * a number and searches data rows owned by another app's account type, such as WhatsApp's,
 * returning row ids or per-mimetype actions.
 */
package com.bratator.FacilotabS.util.Contact;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;

import com.bratator.FacilotabS.util.Mail.StructAccountMail;
import com.bratator.utils.GestionLog;
import com.bratator.utils.language.LanguageManager;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.util.ArrayList;
import java.util.List;

//***************************************************************************
public class ManageContactsResolver {
//***************************************************************************

//---------------------------------------------------------------------------
public static List<StructContact> getListContactsDevice(Context context) {
//---------------------------------------------------------------------------
    List<StructContact> listData = new ArrayList<>();

    // Each row of the contacts cursor is one aggregated contact, so getDataContact runs several
    // more provider queries per row.
    ContentResolver cr = context.getContentResolver();
    Cursor c = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
    if (c != null) {
        // moveToFirst followed by the isAfterLast loop visits each row once; when the cursor is
        // empty the list stays empty and only a log line is written.
        c.moveToFirst();
        if (c.getCount() > 0) {
            while (!c.isAfterLast()) {
                StructContact structContact = getDataContact(context, cr, c);
                listData.add(structContact);
                c.moveToNext();
            }
        }
        else GestionLog.log("any contact");
        // The cursor is closed only on the normal path; an exception from getDataContact
        // propagates to the caller.
        c.close();
    }

    // Never null: an unavailable provider (null cursor) yields an empty list.
    return listData;
}
//---------------------------------------------------------------------------


//---------------------------------------------------------------------------
public static long getIdRawContactDevice(Context context, StructContact structContact) {
//---------------------------------------------------------------------------
    long idData_RawContact = -1;

    // Returns -1 when there is neither a phone nor an email to match on; getPhone() is expected to
    // be non-null here.
    if ((structContact.getPhone().length() == 0) &&
            (structContact.getEmail() == null || structContact.getEmail().length() == 0)) return idData_RawContact;

    try {
        String selection = "";
        List<String> selectionArgs = new ArrayList<>();
        // The number is reduced to bare digits for a substring match, e.g. "+33 6 12-34" becomes
        // "33 6 12-34", then stripSeparators gives "3361234", searched as "%3361234%".
        String phone = structContact.getPhone().replace("+", "");
        if (phone.length() > 0) {
            phone = PhoneNumberUtils.stripSeparators(phone);
            selection = "(" + Data.MIMETYPE + " = ? AND " + Data.DATA1 + " LIKE ?)";
            selectionArgs.add(Phone.CONTENT_ITEM_TYPE);
            selectionArgs.add("%" + phone + "%");
        }
        if (structContact.getEmail() != null && structContact.getEmail().length() > 0) {
            // When both keys are present the two conditions are joined with OR, so a row matching
            // either the phone or the email qualifies.
            if (selection.length() > 0) selection += " OR ";
            selection += "(" + Data.MIMETYPE + " = ? AND " + Data.DATA1 + " LIKE ?)";
            selectionArgs.add(Email.CONTENT_ITEM_TYPE);
            // The email is bound without wildcards, so it matches the whole DATA1 value under
            // SQLite LIKE rules, which ignore ASCII case.
            selectionArgs.add(structContact.getEmail());
        }

        ContentResolver cr = context.getContentResolver();
        // Only phone and email data rows are considered; phone rows must also compare equal to
        // the contact's number.
        Cursor  cursor = cr.query(Data.CONTENT_URI, new String[]{Data.CONTACT_ID, Data.RAW_CONTACT_ID, Data.MIMETYPE, Data.DATA1},
                                    selection, selectionArgs.toArray(new String[0]), Data.DISPLAY_NAME);
        if (cursor != null) {
            // The loop ends at the first accepted row; because rows are sorted by display name,
            // the first match in name order wins.
            while (cursor.moveToNext() && idData_RawContact < 0) {
                // The LIKE filter only finds digit substrings, so phone rows are checked again
                // with PhoneNumberUtils.compare against the original number; email rows are
                // accepted as they come.
                if (Phone.CONTENT_ITEM_TYPE.equals(cursor.getString(cursor.getColumnIndex(Data.MIMETYPE))) &&
                        !PhoneNumberUtils.compare(cursor.getString(cursor.getColumnIndex(Data.DATA1)), structContact.getPhone())) continue;
                idData_RawContact = cursor.getLong(cursor.getColumnIndex(Data.RAW_CONTACT_ID));
            }
            // The cursor is closed inside the try, so an exception thrown while reading rows skips
            // the close and returns whatever id was found before it.
            if (!cursor.isClosed()) cursor.close();
        }
    }
    catch (Exception e) { GestionLog.logError("ManageContactsResolver.getIdRawContactDevice : " + e.getMessage()); }

    // Returns a RAW_CONTACT_ID, not an aggregated contact id, or -1 when nothing matched or the
    // query failed.
    return idData_RawContact;
}
//---------------------------------------------------------------------------


// ==================================================================================================================
// ==================================================================================================================
//---------------------------------------------------------------------------
private static StructContact getDataContact(Context context, ContentResolver cr, Cursor c) {
//---------------------------------------------------------------------------
    StructContact structContact = new StructContact(context);

    // ID contact
    String idContact = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
    // Here the external id is the aggregated Contacts._ID, whereas addOrUpdateContactDevice stores
    // a raw contact id in the same field.
    structContact.setIdContactExt(idContact);

    // First Name
    structContact.setFirstName(getFirstName(cr, idContact));
    // Last Name
    structContact.setLastName(getLastName(cr, idContact));

    // Phone
    if (c.getInt(c.getColumnIndex( ContactsContract.Contacts.HAS_PHONE_NUMBER))>0) {
        // The phone query runs only when the provider flags the contact as having a number;
        // otherwise the phone keeps whatever StructContact sets by default.
        structContact.setPhone(getPhoneContact(cr, idContact));
    }

    // E-mail
    structContact.setEmail(getEmailContact(cr, idContact));

    // Date de naissance
    structContact.setBirthday(getBirthdayContact(cr, idContact));

    // Email and birthday are always queried and come back as "" when absent.
    return structContact;
}
//---------------------------------------------------------------------------


//---------------------------------------------------------------------------
private static String getFirstName(ContentResolver cr, String idContact) {
//---------------------------------------------------------------------------
    String firstName = "";

    // Despite its name, this array holds selection arguments for the two placeholders: the
    // structured-name mimetype, then the contact id.
    String[] proj = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, idContact};
    String whereClausePhone = Data.MIMETYPE + " = ? AND " + Data.CONTACT_ID + " = ?";
    // The result is not checked for null, and rows are ordered by given name.
    Cursor cPhone = cr.query(Data.CONTENT_URI, null, whereClausePhone, proj,
            ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
    // Takes the first row with a non-empty given name; if none has one, the value from the last
    // row read is kept and normalised below.
    while (cPhone.moveToNext()) {
        firstName = cPhone.getString(cPhone.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
        if (firstName != null && firstName.length() > 0) break;
    }
    cPhone.close();
    // getString returns null for an absent column value, which is turned into "" so callers can
    // call length().
    if (firstName == null) firstName = "";

    return firstName;
}
//---------------------------------------------------------------------------

//---------------------------------------------------------------------------
private static String getLastName(ContentResolver cr, String idContact) {
//---------------------------------------------------------------------------
    String lastName = "";

    // Same query as getFirstName (structured-name rows of the contact, ordered by given name);
    // only the column read differs.
    String[] proj = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, idContact};
    String whereClausePhone = Data.MIMETYPE + " = ? AND " + Data.CONTACT_ID + " = ?";
    Cursor cPhone = cr.query(Data.CONTENT_URI, null, whereClausePhone, proj,
            ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
    while (cPhone.moveToNext()) {
        // Reads the family name; the first non-empty value wins, and null becomes "" after the
        // loop.
        lastName = cPhone.getString(cPhone.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
        if (lastName != null && lastName.length() > 0) break;
    }
    cPhone.close();
    if (lastName == null) lastName = "";

    return lastName;
}
//---------------------------------------------------------------------------

//---------------------------------------------------------------------------
private static String getPhoneContact(ContentResolver cr, String idContact) {
//---------------------------------------------------------------------------
    String phone = "";

    // Phone.CONTENT_URI already limits rows to phone data, so only the contact id is bound.
    Cursor cPhone = cr.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = ?", new String[] { idContact }, null);
    if (cPhone != null) {
        while (cPhone.moveToNext()) {
            // No break: the last phone row wins. NORMALIZED_NUMBER is the E.164 form filled in by
            // the provider and can be null when it could not normalise the number.
            phone = cPhone.getString(cPhone.getColumnIndex(Phone.NORMALIZED_NUMBER));
        }
        cPhone.close();
    }

    return phone;
}
//---------------------------------------------------------------------------

//---------------------------------------------------------------------------
private static String getEmailContact(ContentResolver cr, String idContact) {
//---------------------------------------------------------------------------
    String email = "";

    // Phone.CONTACT_ID names the same contact_id column as Email.CONTACT_ID, so this filters email
    // rows by contact.
    Cursor cEmail = cr.query(Email.CONTENT_URI, null, Phone.CONTACT_ID + " = ?", new String[] { idContact }, null);
    if (cEmail != null) {
        while (cEmail.moveToNext()) {
            // The last email row wins, with no break.
            email = cEmail.getString(cEmail.getColumnIndex(Email.ADDRESS));
        }
        cEmail.close();
    }

    return email;
}
//---------------------------------------------------------------------------

//---------------------------------------------------------------------------
private static String getBirthdayContact(ContentResolver cr, String idContact) {
//---------------------------------------------------------------------------
    String birthday = "";

    // The event type is written into the SQL text as an integer constant; the contact id and the
    // event mimetype are bound.
    String selectClause = ContactsContract.Data.CONTACT_ID + " = ? AND " +
            ContactsContract.Data.MIMETYPE + "= ? AND " +
            ContactsContract.CommonDataKinds.Event.TYPE + "=" +
            ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY;
    String[] selectArgs = { idContact,
            ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE };

    Cursor cEvent = cr.query(ContactsContract.Data.CONTENT_URI, null, selectClause, selectArgs, null);
    if (cEvent != null) {
        while (cEvent.moveToNext()) {
            // The last birthday row wins when there are several.
            birthday = cEvent.getString(cEvent.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
        }
        cEvent.close();
    }
    // Provider dates use dashes; they become dots, e.g. "1990-05-17" becomes "1990.05.17".
    if (birthday != null) birthday = birthday.replace("-", ".");

    // A null date or one of two characters or fewer is returned as "".
    if (birthday == null || birthday.length() <= 2) birthday = "";
    return birthday;
}
//---------------------------------------------------------------------------

// ==================================================================================================================
// ==================================================================================================================

// Ajoute ou mise à jour la fiche du contact de la base interne sur le périphérique mobile
//---------------------------------------------------------------------------
public static long addOrUpdateContactDevice(Context context, StructContact structContact, StructAccountMail accountMail) {
//---------------------------------------------------------------------------
    if (structContact == null) return 0;
    // Returns 0, not -1, when there is no contact or nothing to match on; as in
    // getIdRawContactDevice, the phone must be non-null.
    if (structContact.getPhone().length() == 0 &&
            (structContact.getEmail() == null || structContact.getEmail().length() == 0)) return 0;

    long idData_RawContact = 0;

    boolean isExist = false;
    try {
        // An existing raw contact found by phone or email puts the method on the update path;
        // otherwise a new empty raw contact is inserted and used for the add path.
        idData_RawContact = getIdRawContactDevice(context, structContact);
        if (idData_RawContact <= 0) idData_RawContact = getRawContactId(context, accountMail);
        else isExist = true;
        // From here on the external id holds the raw contact id as a decimal string.
        structContact.setIdContactExt(idData_RawContact + "");
    }
    catch (Exception e) {
        // If the lookup or the insert throws, a new raw contact is created again and the add path
        // follows, since isExist is still false.
        idData_RawContact = getRawContactId(context, accountMail);
        structContact.setIdContactExt(idData_RawContact + "");
    }

    // All writes target generic data rows, each tied to the raw contact through RAW_CONTACT_ID.
    Uri ContactUri = Data.CONTENT_URI;
    // Updating never deletes: the name row is overwritten, while phone and email rows are only
    // added when no matching row exists.
    if (isExist) {
        updateContactDisplayName(context, ContactUri, idData_RawContact, structContact);
        if (structContact.getPhone().length() > 0)
            updateContactPhoneNumber(context, ContactUri, idData_RawContact, structContact);
        // A null email that passed the guard above on a non-empty phone is skipped here.
        if (structContact.getEmail() != null && structContact.getEmail().length() > 0)
            updateContactEmail(context, ContactUri, idData_RawContact, structContact);
        // Update path done; only messages are logged, so the caller learns the outcome only from
        // the returned id.
        GestionLog.log("CONTACT updated : " + idData_RawContact);
    }
    else {
        // A new raw contact gets one structured-name row, then a phone row and an email row when
        // each value is present.
        addContactDisplayName(context, ContactUri, idData_RawContact, structContact);
        if (structContact.getPhone().length() > 0)
            addContactPhoneNumber(context, ContactUri, idData_RawContact, structContact);
        if (structContact.getEmail() != null && structContact.getEmail().length() > 0)
            addContactEmail(context, ContactUri, idData_RawContact, structContact);
        GestionLog.log("CONTACT added : " + idData_RawContact);
    }

    // This is the raw contact id used for every write; it is also stored on structContact.
    return idData_RawContact;
}
//---------------------------------------------------------------------------

//---------------------------------------------------------------------------
private static long getRawContactId(Context context, StructAccountMail accountMail) {
//---------------------------------------------------------------------------
    ContentValues values = new ContentValues();
    // Inserting empty values creates a raw contact with no account; the returned item URI ends in
    // the new row id, which parseId extracts.
    Uri rawContactUri = context.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values);
    long rawContactId = ContentUris.parseId(rawContactUri);

    // Only Gmail accounts are linked: a second write sets the raw contact's account type and name
    // so the contact belongs to that Google account.
    if (accountMail != null && accountMail.getTypeMail() == StructAccountMail.TMail.tmGmail) {
        ContentValues values2 = new ContentValues();
        values2.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.google");
        values2.put(ContactsContract.RawContacts.ACCOUNT_NAME, accountMail.getEmail());

        // The id is a long produced in code, so it is written straight into the where clause.
        StringBuffer where = new StringBuffer(ContactsContract.RawContacts._ID + "=" + rawContactId);
        context.getContentResolver().update(ContactsContract.RawContacts.CONTENT_URI, values2, where.toString(), null);
    }

    return rawContactId;
}
//---------------------------------------------------------------------------
//---------------------------------------------------------------------------
private static void addContactDisplayName(Context context, Uri ContactUri, long rawContactId, StructContact structContact) {
//---------------------------------------------------------------------------
    ContentValues values = new ContentValues();

    // The foreign key and mimetype make this row the raw contact's structured name.
    values.put(Data.RAW_CONTACT_ID, rawContactId);
    values.put(Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
    // Display name comes from StructContact; family and given names are added only when non-empty,
    // so blank parts are left unset.
    values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, structContact.getDisplayName());
    if (structContact.getLastName().length() > 0) {
        values.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, structContact.getLastName());
    }
    if (structContact.getFirstName().length() > 0) {
        values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, structContact.getFirstName());
    }

    // The row is inserted without checking the result; a failing insert is not reported.
    context.getContentResolver().insert(ContactUri, values);
}
//---------------------------------------------------------------------------

//---------------------------------------------------------------------------
private static void addContactPhoneNumber(Context context, Uri ContactUri, long rawContactId, StructContact structContact) {
//---------------------------------------------------------------------------
    ContentValues values = new ContentValues();

    // The number is stored as entered (not stripped), with type HOME.
    values.put(Data.RAW_CONTACT_ID, rawContactId);
    values.put(Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
    values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, structContact.getPhone());
    values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME);

    context.getContentResolver().insert(ContactUri, values);
}
//---------------------------------------------------------------------------

//---------------------------------------------------------------------------
private static void addContactEmail(Context context, Uri ContactUri, long rawContactId, StructContact structContact) {
//---------------------------------------------------------------------------
    ContentValues values = new ContentValues();

    // The email is stored as entered, with type OTHER.
    values.put(Data.RAW_CONTACT_ID, rawContactId);
    values.put(Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
    values.put(ContactsContract.CommonDataKinds.Email.ADDRESS, structContact.getEmail());
    values.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_OTHER);

    context.getContentResolver().insert(ContactUri, values);
}
//---------------------------------------------------------------------------

//---------------------------------------------------------------------------
private static void updateContactDisplayName(Context context, Uri ContactUri, long rawContactId, StructContact structContact) {
//---------------------------------------------------------------------------
    ContentValues values = new ContentValues();

    // Unlike the add path there is no RAW_CONTACT_ID here; the row is selected by the where clause
    // below.
    values.put(Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
    values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, structContact.getDisplayName());
    // A blank first or last name is left out of the values, so the stored part stays unchanged
    // instead of being cleared.
    if (structContact.getLastName().length() > 0) {
        values.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, structContact.getLastName());
    }
    if (structContact.getFirstName().length() > 0) {
        values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, structContact.getFirstName());
    }


    // Limits the update to this raw contact's structured-name rows; if it has none, zero rows
    // change and none are inserted.
    StringBuffer where = new StringBuffer(ContactsContract.Data.RAW_CONTACT_ID + "=" + rawContactId +
            " and " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'");
    context.getContentResolver().update(ContactUri, values, where.toString(), null);
}
//---------------------------------------------------------------------------

//---------------------------------------------------------------------------
private static boolean existPhoneNumber(Context context, long rawContactId, StructContact structContact) {
//---------------------------------------------------------------------------
    boolean isExist = false;

    try {
        // Same reduction to digits as getIdRawContactDevice, e.g. "+33 6 12" gives "33612", so a
        // stored "+33 6 12 34" also counts as present.
        String phoneNumber = structContact.getPhone().replace("+", "");
        String phone = PhoneNumberUtils.stripSeparators(phoneNumber);
        // The digits and the raw contact id are written into the SQL text; the literal mimetype is
        // the standard phone item type.
        String selection = Data.DATA1 + " LIKE '%" + phone + "%' AND " +
                            Data.RAW_CONTACT_ID + " = " + rawContactId + " AND " +
                            Data.MIMETYPE + " LIKE 'vnd.android.cursor.item/phone_v2'";
        Cursor  cursor = context.getContentResolver().query(Data.CONTENT_URI, new String[]{BaseColumns._ID},
                selection, null, Data.DISPLAY_NAME);
        if (cursor != null) {
            // Only the presence of at least one row matters, so moveToNext alone decides the
            // result.
            isExist = cursor.moveToNext();
            if (!cursor.isClosed()) cursor.close();
        }
    }
    catch (Exception e) { GestionLog.logError("ManageContactsResolver.existPhoneNumber : " + e.getMessage()); }

    // Any exception leaves false, which leads the caller to add a phone row.
    return isExist;
}
//---------------------------------------------------------------------------

//---------------------------------------------------------------------------
private static void updateContactPhoneNumber(Context context, Uri ContactUri, long rawContactId, StructContact structContact) {
//---------------------------------------------------------------------------
    if (existPhoneNumber(context, rawContactId, structContact)) return;
    // Only adds: an existing but different number stays on the contact alongside the new one.
    addContactPhoneNumber(context, ContactUri, rawContactId, structContact);
}
//---------------------------------------------------------------------------


//---------------------------------------------------------------------------
private static boolean existEmail(Context context, long rawContactId, StructContact structContact) {
//---------------------------------------------------------------------------
    boolean isExist = false;

    try {
        // The email is bound with no wildcards, so only a whole-value match (case-insensitive for
        // ASCII) counts as present; the raw contact id and email mimetype are part of the SQL
        // text.
        String selection = Data.DATA1 + " LIKE ? AND " +
                            Data.RAW_CONTACT_ID + " = " + rawContactId +  " AND " +
                            Data.MIMETYPE + " LIKE 'vnd.android.cursor.item/email_v2'";
        Cursor  cursor = context.getContentResolver().query(Data.CONTENT_URI, new String[]{BaseColumns._ID},
                selection, new String[]{structContact.getEmail()}, Data.DISPLAY_NAME);
        if (cursor != null) {
            // True when at least one email row of this raw contact matches.
            isExist = cursor.moveToNext();
            if (!cursor.isClosed()) cursor.close();
        }
    }
    catch (Exception e) { GestionLog.logError("ManageContactsResolver.existEmail : " + e.getMessage()); }

    // A failed query returns false, so the caller inserts the email row.
    return isExist;
}
//---------------------------------------------------------------------------

//---------------------------------------------------------------------------
private static void updateContactEmail(Context context, Uri ContactUri, long rawContactId, StructContact structContact) {
//---------------------------------------------------------------------------
    if (existEmail(context, rawContactId, structContact)) return;
    // Like the phone path, an existing email is kept and a different one is added beside it.
    addContactEmail(context, ContactUri, rawContactId, structContact);
}
//---------------------------------------------------------------------------

//---------------------------------------------------------------------------
public static long getIdContactWhatsApp(Context context, String phone, String mime_type) {
//---------------------------------------------------------------------------
    return getIdContactApp(context, phone, "com.whatsapp", mime_type);
}
//---------------------------------------------------------------------------

//---------------------------------------------------------------------------
public static long getIdContactApp(Context context, String phone, String account_type, String mime_type) {
//---------------------------------------------------------------------------
    long idData_RawContact = -1;

    // Several spellings of the number are tried in turn, since other apps may store it in DATA1 or
    // DATA4 in different formats.
    try {
        List<String> listFormatPhone = getListFormatPhone(phone);
        // The list is filled before any parsing can fail, so this guard only returns early if
        // getListFormatPhone changes.
        if (listFormatPhone.size() == 0) return idData_RawContact;

        for (String strPhone : listFormatPhone) {
            // ACCOUNT_TYPE comes from the raw contact, so only data rows belonging to the given
            // account type match, and only of the requested mimetype.
            String selection = RawContacts.ACCOUNT_TYPE + " = ? " +
                    " AND (" + Data.DATA1 + " LIKE ? " +
                    "OR " + Data.DATA4 + " LIKE ?)" +
                    " AND " + Data.MIMETYPE + " = ? ";
            // Each spelling is wrapped in % so that it may appear anywhere inside DATA1 or DATA4.
            String[] selectionArgs = {account_type, "%" + strPhone + "%", "%" + strPhone + "%", mime_type};

            Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI, new String[]{Data._ID},
                    selection, selectionArgs, Data.DISPLAY_NAME);
            if (cursor != null) {
                // The first row in display-name order is taken; despite the variable's name it is
                // the data row _ID, not a raw contact id.
                while (cursor.moveToNext() && idData_RawContact < 0) {
                    idData_RawContact = cursor.getLong(cursor.getColumnIndex(Data._ID));
                }
                if (!cursor.isClosed()) cursor.close();
                // Stops at the first spelling that finds a row; otherwise the next spelling is
                // queried.
                if (idData_RawContact > 0) return idData_RawContact;
            }
        }
    }
    catch (Exception e) { GestionLog.logError("ManageContactsResolver.getIdContactApp : " + e.getMessage()); }

    // -1 when no spelling matched or any step threw, including a failed formatting of the number.
    return idData_RawContact;
}
//---------------------------------------------------------------------------
// Variants of the number as other apps may store it (raw, RFC 3966, national format)
//---------------------------------------------------------------------------
private static List<String> getListFormatPhone(String phone) {
//---------------------------------------------------------------------------
    List<String> listFormatPhone = new ArrayList<>();

    // Spelling 1 is the input without "+", e.g. "+33612345678" becomes "33612345678".
    String tmpNumber = phone.replace("+", "");
    listFormatPhone.add(tmpNumber);

    // The device locale's country is the default region for numbers without a country code.
    tmpNumber = PhoneNumberUtils.formatNumberToRFC3966(phone, LanguageManager.getSystemLocal().getCountry());
    // Drops the "tel:" prefix and the "+", e.g. "tel:+33-6-12-34-56-78" becomes
    // "33-6-12-34-56-78".
    tmpNumber = tmpNumber.substring(tmpNumber.indexOf(":") + 1).replace("+", "");
    listFormatPhone.add(tmpNumber);

    // The same digits with spaces instead of dashes, e.g. "33 6 12 34 56 78".
    tmpNumber = tmpNumber.replace("-", " ");
    listFormatPhone.add(tmpNumber);

    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    try {
        // National format for the locale's country, e.g. "06 12 34 56 78", then the same without
        // spaces or dashes, "0612345678".
        PhoneNumber phoneNumber = phoneUtil.parse(phone, LanguageManager.getSystemLocal().getCountry());
        tmpNumber = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
        listFormatPhone.add(tmpNumber);
        tmpNumber = tmpNumber.replace(" ", "").replace("-", "");
        listFormatPhone.add(tmpNumber);
    }
    catch (NumberParseException e) {
        // On a parse failure only the first three spellings are returned; duplicates are not
        // removed, so some queries may repeat.
        GestionLog.logError("ManageContactsResolver.getListFormatPhone : " + e.getMessage());
        e.printStackTrace();
    }
    return listFormatPhone;
}
//---------------------------------------------------------------------------

//---------------------------------------------------------------------------
public static List<StructContactCall> getListActionCallApp(Context context,
                                                    String phoneNumber, String package_account_name) {
//---------------------------------------------------------------------------
    List<StructContactCall> listData = new ArrayList<>();

    // Unlike getIdContactApp, every spelling is queried and matches from all of them are
    // collected.
    try {
        List<String> listFormatPhone = getListFormatPhone(phoneNumber);
        if (listFormatPhone.size() == 0) return listData;

        for (String strPhone : listFormatPhone) {
            // No mimetype filter in SQL; rows are filtered below by whether their mimetype
            // contains the account name.
            String selection = RawContacts.ACCOUNT_TYPE + " = ? AND " +
                    "(" + Data.DATA1 + " LIKE ? " +
                    "OR " + Data.DATA4 + " LIKE ?)";
            String[] selectionArgs = {package_account_name, "%" + strPhone + "%", "%" + strPhone + "%"};

            Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI, new String[]{Data._ID, Data.MIMETYPE},
                    selection, selectionArgs, Data.DISPLAY_NAME);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Each action keeps the caller's number as given, not the spelling that
                    // matched.
                    StructContactCall structContactCall = new StructContactCall(context, phoneNumber);
                    structContactCall.setMime_type(cursor.getString(cursor.getColumnIndex(Data.MIMETYPE)));
                    // Only mimetypes that contain the package/account name are kept, e.g. that
                    // app's own call or message actions.
                    if (structContactCall.getMime_type().contains(package_account_name)) {
                        structContactCall.setId_data_contact(cursor.getLong(cursor.getColumnIndex(Data._ID)));
                        structContactCall.setPackage_name(package_account_name);
                        // Duplicates found through several spellings are dropped using
                        // StructContactCall's equals.
                        if (!listData.contains(structContactCall)) listData.add(structContactCall);
                    }
                }
                if (!cursor.isClosed()) cursor.close();
            }
        }
    }
    catch (Exception e) { GestionLog.logError("ManageContactsResolver.getListActionCallApp : " + e.getMessage()); }

    // A failure partway keeps the actions gathered so far; otherwise the list may be empty but is
    // never null.
    return listData;
}
//---------------------------------------------------------------------------

}
//***************************************************************************
