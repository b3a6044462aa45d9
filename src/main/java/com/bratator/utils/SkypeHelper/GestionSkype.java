/*
 * Wraps Android system services to find Skype data and hand off to the Skype app. It checks the
 * device accounts for a Skype-type account, reads Skype call rows from the contacts provider into
 * StructDataSkype records, and starts a chat, a video call or the app itself through intents.
 * Every public method catches its own exceptions, logs them through GestionLog and returns a
 * fallback (false, or a possibly partial list) instead of throwing. The only shared state is the
 * Context given at construction, which is used for every service lookup and activity start.
 */
package com.bratator.utils.SkypeHelper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;

import com.bratator.FacilotabS.BaseSplitActivity;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.StructFacilotab;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.ManagerPackageInfo;

import java.util.ArrayList;
import java.util.List;

public class GestionSkype {

    /**
     * The chat and video intents add FLAG_ACTIVITY_NEW_TASK, so startActivity on this context
     * works even when it is not an activity.
     */
    private Context ctx;

    /**
     * Constructeur gestion Skype
     *
     * @param ctx
     */
    public GestionSkype(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * existance compte Skype
     *
     * @return bool
     */
    public boolean accountExist() {
        boolean result = false;
        try {
            AccountManager accountManager = AccountManager.get(ctx);
            Account[] accounts = accountManager.getAccounts();
            for (Account account : accounts) {
                // Substring match on the account type, so any type containing "skype" counts; the
                // first match ends the scan, and an empty account list leaves result false.
                if (account.type.contains("skype")) {
                    result = true;
                    break;
                }
            }
        } catch (Exception e) {
            GestionLog.logError("GestionSkype.accountExist : " + e.getMessage());
        }
        return result;
    }

    /**
     * Retourne la liste des contacts Skype
     *
     * @return List<StructDataSkype>
     */
    public List<StructDataSkype> getListContacts() {
        List<StructDataSkype> result = new ArrayList<StructDataSkype>();
        Cursor cursor = null;
        try {
            ContentResolver cr = ctx.getContentResolver();
            // The projection order fixes the indexes read below: 0 contact id, 1 DATA1 (stored as
            // the Skype user), 2 display name, 3 account name; only rows whose MIME type is the
            // Skype call action are selected.
            cursor = cr.query(ContactsContract.Data.CONTENT_URI, new String[] {Data.CONTACT_ID, Data.DATA1, Data.DISPLAY_NAME, ContactsContract.RawContacts.ACCOUNT_NAME},
                    ContactsContract.Data.MIMETYPE + "= ?", new String[] {"vnd.android.cursor.item/com.skype.android.skypecall.action"}, null);
            // The null check means a provider that returns no cursor yields an empty list.
            while (cursor != null && cursor.moveToNext()) {
                StructDataSkype msContacts = new StructDataSkype(ctx);
                msContacts.setIdContact(cursor.getString(0));
                msContacts.setSkypeUser(cursor.getString(1));
                msContacts.setDisplayName(cursor.getString(2));
                msContacts.setAccountName(cursor.getString(3));
                result.add(msContacts);
            }
        } catch (Exception e) {
            // An exception in the middle of the loop keeps the contacts already added, so the
            // caller may get a partial list.
            GestionLog.logError("GestionSkype.getListContacts : " + e.getMessage());
        }

        // Placed after the try so the cursor is closed both after a normal loop and after a caught
        // exception.
        if (cursor != null) cursor.close();

        return result;
    }

    /**
     * conversation skype vers un précis
     * avec message initial
     *
     * @param data
     * @param msg
     * @return bool
     */
    public boolean startConversation(StructDataSkype data, String msg, BaseSplitActivity bsa) {
        boolean result = false;
        try {
            // Builds a skype:<user>?chat URI (user "abc" gives skype:abc?chat) and pins the intent
            // to the Skype app's main activity; if that app is absent, startActivity throws and
            // the method returns false.
            Uri uri = Uri.parse("skype:" + data.getSkypeUser() + "?chat");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setComponent(new ComponentName("com.skype.raider", "com.skype.raider.Main"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The message is attached as EXTRA_TEXT and also copied to the clipboard, with a toast
            // asking the user to paste it; bsa supplies the strings and hosts the toast, so a null
            // bsa with a non-empty msg makes the method return false.
            if (msg != null && msg.length() > 0) {
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(bsa.getString(R.string.message), msg);
                clipboard.setPrimaryClip(clip);

                GestionMessage.ShowToast(bsa, bsa.getString(R.string.msg_cliboard_paste), 28.f);
            }
            ctx.startActivity(intent);

            // Set only after startActivity returns without throwing.
            result = true;
        } catch (Exception e) {
            GestionLog.logError("GestionSkype.startConversation chat : " + e.getMessage());
        }

        return result;
    }

    /**
     * conversation video skype vers un précis
     *
     * @param wspeu
     * @return bool
     */
    public boolean startConversationVideo(String wspeu) {
        boolean result = false;
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String url;
            // Same scheme as the chat but with a video call query, e.g. "abc" gives
            // skype:abc?call&video=true; unlike the chat, no component is set, so the system picks
            // the handler.
            url = "skype:" + wspeu + "?call&video=true";
            Uri uri = Uri.parse(url);
            i.setData(uri);
            ctx.startActivity(i);
            result = true;
            // Runs only after the activity has started; if it throws, result is already true, so
            // the method still returns true.
            StructFacilotab.setInfoBtnHome(true, null, ctx);
        } catch (Exception e) {
            GestionLog.logError("GestionSkype.startConversation(string) : " + e.getMessage());
        }
        return result;
    }

    /**
     * lance skype si found installé
     *
     * @return bool
     */
    public boolean startSkype() {
        boolean result = false;
        try {
            // Passes the package launcher's result through; an exception from it yields false.
            result = ManagerPackageInfo.launchPackageName("com.skype.raider", ctx);
        } catch (Exception e) {
            GestionLog.logError("GestionSkype.startSkype : " + e.getMessage());
        }
        return result;
    }
}
