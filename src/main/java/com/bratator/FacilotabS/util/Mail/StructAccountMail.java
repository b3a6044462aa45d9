/*
 * Holds one mail account on top of the contact record it extends: credentials, folder names,
 * parent and principal ids, languages, access level and mail type. The folder list is filled
 * lazily: getListFolders or loadListFolders starts a LoadFolders thread, which asks the Gmail API
 * or an IMAP server (set up from domaines.xml) for folder names. That thread then posts to the
 * main looper to refill listFolders and call the OnLoaded callback. Only one load runs at a time,
 * because loadFolderAT stays non-null until that main-thread post clears it. The normalized
 * address and the domain are cached and reset whenever the email changes.
 */
package com.bratator.FacilotabS.util.Mail;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.bratator.FacilotabS.util.Mail.Gmail.GestionApiGmail;
import com.bratator.FacilotabS.util.StructFicheContact;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionString;
import com.bratator.utils.Storage.ManageDisk;
import com.bratator.utils.SystemInfos;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StructAccountMail extends StructFicheContact {
    public static final String DEFAULT_INBOX_NAME = "INBOX";
    /**
     * Suffix that makeEmailTemp appends and isMailTemp looks for to recognise generated temporary
     * addresses.
     */
    private static final String DOMAIN_EMAIL_TEMP = "@tempmail.example";

    public static final String MAIL_DEMO = "demoaccount@democompany.example";
    public static final String PASSWORD_DEMO = "<DEMO_PASSWORD>";

    public static final String MAIL_DEMO1 = "demoaccount1@democompany.example";
    public static final String PASSWORD_DEMO1 = "<DEMO1_PASSWORD>";
    public static final String ZIP_HTML_DEMO   = "demoaccount1_democompany_HTML.zip";
    public static final String ZIP_CTC_DEMO    = "demoaccount1_democompany_CTC.zip";
    public static final String ZIP_DCIM_DEMO   = "demoaccount1_democompany_DCIM.zip";
    public static final String ZIP_MAIL_DEMO   = "demoaccount1_democompany.zip";

    public static final String MAIL_DEMO_EN = "demoaccounten@democompany.example";
    public static final String PASSWORD_DEMO_EN = "<DEMO_EN_PASSWORD>";

    /**
     * The leading and trailing semicolons let a caller test a whole address as ";" + address + ";"
     * without matching part of another entry.
     */
    public static final String MAIL_DEMO_LIST = ";" + MAIL_DEMO + ";" + MAIL_DEMO1 + ";" + MAIL_DEMO_EN + ";";

    /**
     * Called on the main thread only after a successful load has replaced the contents of
     * listFolders.
     */
    public interface OnLoaded {
        void onFoldersLoaded();
    }

    public enum TMail {
        tmImap(0),
        tmGmail(1);

        private int value;

        TMail(int value) {
            this.value = value;
        }

        public int toInt() {
            return value;
        }

        /**
         * Every code other than 1 maps to tmImap, e.g. getType(5) returns tmImap.
         */
        public static TMail getType(int value) {
            TMail result = tmImap;
            switch (value) {
                case 1: result = tmGmail; break;
            }
            return result;
        }
    }

    public enum TAcces {
        taUser(0),
        taAdmin(1);

        private int value;

        TAcces(int value) {
            this.value = value;
        }

        public int toInt() {
            return value;
        }

        /**
         * Every code other than 1 maps to taUser, e.g. getAccess(2) returns taUser.
         */
        public static TAcces getAccess(int value) {
            TAcces result = taUser;
            switch (value) {
                case 1: result = taAdmin; break;
            }
            return result;
        }
    }

    /**
     * The only field that equals compares.
     */
    private long idAccount = 0;
    private String password = null;

    private String mailNorm = null;
    private String mailDomaine = null;

    private String folderInboxName = DEFAULT_INBOX_NAME;
    private String folderOutboxName = "";

    /**
     * getListFolders returns this same list object, and it is cleared and refilled in place, so a
     * caller holding it sees the folders once a load finishes.
     */
    private List<String> listFolders = new ArrayList<>();
    private boolean isDefaultMail = false;
    private boolean isValidAccount = false;

    /**
     * Non-null while a load is running; loadListFolders starts no new load until onPostExecute's
     * main-thread runnable sets it back to null.
     */
    private LoadFolders loadFolderAT = null;

    private long dateSynchronisation = 0;

    private TMail typeMail = TMail.tmImap;

    private OnLoaded onLoaded = null;

    private long idParent = 0;
    private long idPrincipal = 0;

    private String lang = "fr";
    private String langFacilotab = "fr";

    private long dateEdit = 0;
    private TAcces access = TAcces.taUser;
    private int versionPartner = 0;

    /**
     * Runs doInBackground on its own thread, then hands the result to the main looper through
     * handler.
     */
    private class LoadFolders extends Thread {
        Context ctx;
        StructAccountMail accountMail;
        /**
         * Both maps are keyed by mail domain and filled from domaines.xml; the code pairs entries
         * by index, so position i in listSmtps is taken as the SMTP settings for position i in
         * listImaps.
         */
        private Map<String, List<StructInfosMail>> listImaps = new HashMap<>();
        private Map<String, List<StructInfosMail>> listSmtps = new HashMap<>();
        private Handler handler;

        /**
         * Filled on the worker thread and only copied into listFolders on the main thread, so
         * listFolders is never modified by the worker.
         */
        List<String> listFoldersTmp;

        public LoadFolders(Context _ctx, StructAccountMail _accountMail) {
            ctx = _ctx;
            accountMail = _accountMail;
            // Bound to the main looper at construction, so onPostExecute's runnable runs on the
            // main thread whichever thread calls it.
            handler = new Handler(Looper.getMainLooper());
        }

        public void executeOnExecutor(Executor executor) {
            start();
        }

        @Override
        public void run() {
            // doInBackground catches its own errors and returns false, so this catch only logs
            // failures that escape it or onPostExecute.
            try {
                Boolean result = doInBackground();
                onPostExecute(result);
            } catch (Exception ex) {
                GestionLog.logWarning("error LoadFolders.run : " + ex.getMessage());
            }
        }

        protected Boolean doInBackground(Boolean... param) {
            boolean result = false;

            try {
                listFoldersTmp = new ArrayList<>();
                // Gmail accounts query the API with the credential set to this address; every
                // other type goes through IMAP.
                if (accountMail.getTypeMail() == TMail.tmGmail) {
                    GestionApiGmail gestionApiGmail = new GestionApiGmail(ctx, null);
                    gestionApiGmail.getmCredential().setSelectedAccountName(getEmail());
                    result = gestionApiGmail.getListFolders(listFoldersTmp);
                }
                else {
                    // If the file is missing the maps stay empty, and GestionImap receives null as
                    // the settings list for the domain.
                    File f = ManageDisk.getFile(ctx, "domaines.xml", null, ManageDisk.TFolder.tfDefault);
                    if (f.exists()) {
                        GestionXmlInfosMail.loadDataXmlInfosMail(f.getPath(), listImaps, listSmtps);
                    }
                    GestionImap gestionImap = new GestionImap(accountMail, listImaps.get(getEmailDomaine()), ctx);
                    result = gestionImap.getListFolders(listFoldersTmp);

                    // When the IMAP settings that succeeded have id_connexion -1, the SMTP entry
                    // at the same index is paired with them; e.g. an IMAP entry at index 2 of the
                    // domain's list takes listSmtps entry 2.
                    if (result && gestionImap.getInfosMail() != null && gestionImap.getInfosMail().getId_connexion() == -1) {
                        StructInfosMail infosMail = listSmtps.get(getEmailDomaine()).get(listImaps.get(getEmailDomaine()).indexOf(gestionImap.getInfosMail()));
                        GestionXmlInfosMail.addInfosMailForSynchro(ctx, gestionImap.getInfosMail(), infosMail);
                    }
                }
            }
            catch (Exception ex) {
                GestionLog.logError("error LoadFolders.doInBackground : " + ex.getMessage());
            }

            return result;
        }

        protected void onPostExecute(final Boolean result) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Cleared before the result check so a failed load also releases the guard and
                    // a later call can retry.
                    loadFolderAT = null;
                    if (result) {
                        // On failure the previous folders stay in place and onLoaded is not
                        // called.
                        listFolders.clear();
                        listFolders.addAll(listFoldersTmp);
                        if (onLoaded != null) { onLoaded.onFoldersLoaded(); }
                    }
                }
            });
        }
    }

    /**
     * Copies every field except the folder list, the callback and the running load, so the copy
     * starts with an empty listFolders, no onLoaded and no load in flight.
     */
    public StructAccountMail(StructAccountMail accountMail) {
        super(accountMail);
        this.idAccount = accountMail.idAccount;
        this.password = accountMail.password;

        this.mailNorm = accountMail.mailNorm;
        this.mailDomaine = accountMail.mailDomaine;

        this.folderInboxName = accountMail.folderInboxName;
        this.folderOutboxName = accountMail.folderOutboxName;

        this.isDefaultMail = accountMail.isDefaultMail;
        this.isValidAccount = accountMail.isValidAccount;
        this.dateSynchronisation = accountMail.dateSynchronisation;
        this.typeMail = accountMail.typeMail;

        this.idParent = accountMail.idParent;
        this.idPrincipal = accountMail.idPrincipal;

        this.lang = accountMail.lang;
        this.langFacilotab = accountMail.langFacilotab;

        this.dateEdit = accountMail.dateEdit;
        this.access = accountMail.access;
        this.versionPartner = accountMail.versionPartner;
    }

    /**
     * The other fields keep their defaults (IMAP, user access, "fr"); isValidAccount stays false,
     * so loadListFolders does nothing until setIsValidAccount(true) is called.
     */
    public StructAccountMail(String email, String password) {
        super();
        setEmail(email);
        this.password = password;
    }

    /**
     * Overwrites the same fields as the copy constructor but keeps this object's own listFolders,
     * onLoaded and any load in progress.
     */
    public void copy(StructAccountMail accountMail) {
        super.copy(accountMail);
        this.idAccount = accountMail.idAccount;
        this.typeMail = accountMail.typeMail;

        this.password = accountMail.password;

        this.mailNorm = accountMail.mailNorm;
        this.mailDomaine = accountMail.mailDomaine;

        this.folderInboxName = accountMail.folderInboxName;
        this.folderOutboxName = accountMail.folderOutboxName;

        this.isDefaultMail = accountMail.isDefaultMail;
        this.isValidAccount = accountMail.isValidAccount;
        this.dateSynchronisation = accountMail.dateSynchronisation;

        this.idParent = accountMail.idParent;
        this.idPrincipal = accountMail.idPrincipal;

        this.lang = accountMail.lang;
        this.langFacilotab = accountMail.langFacilotab;

        this.dateEdit = accountMail.dateEdit;
        this.access = accountMail.access;
        this.versionPartner = accountMail.versionPartner;
    }

    public void loadListFolders(Context _ctx) {
        loadListFolders(_ctx, false);
    }

    public void loadListFolders(Context _ctx, boolean force) {
        // A load starts only for a valid, non-demo, non-temporary account with a non-empty email
        // and no load running, and only when the list is empty or force is set; e.g. an account
        // already holding 3 folders with force false is not reloaded.
        if (loadFolderAT == null && !isMailDemo() && !isMailTemp(_ctx) && getIsValidAccount() && (listFolders.size() == 0 || force) && getEmail().length() > 0) {
            loadFolderAT = new LoadFolders(_ctx, this);
            loadFolderAT.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Equality rests on idAccount alone, so two accounts that both still have id 0 compare
        // equal.
        return (obj instanceof StructAccountMail && getIdAccount() == ((StructAccountMail) obj).getIdAccount());
    }

    public void setOnLoaded(OnLoaded _onLoaded) { onLoaded = _onLoaded; }

    /**
     * The returned list may still be empty; it is filled in place later and onLoaded signals when.
     */
    public List<String> getListFolders(Context _ctx, OnLoaded _onLoaded) { return getListFolders(_ctx, _onLoaded, false); }
    public List<String> getListFolders(Context _ctx, OnLoaded _onLoaded, boolean force) {
        if (listFolders.size() == 0 || force) {
            // Stored even when loadListFolders then declines to start a load, e.g. for a demo
            // account, in which case the callback is not called.
            onLoaded = _onLoaded;
            loadListFolders(_ctx, force);
        }
        return listFolders;
    }

    public long getIdAccount() { return idAccount; }
    public void setIdAccount(long idAccount) { this.idAccount = idAccount; }

    @Override
    public void setEmail(String email) {
        super.setEmail(email);
        mailNorm = null;
        mailDomaine = null;
    }

    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }

    public String getFolderInboxName() { return folderInboxName; }
    public void setFolderInboxName(String folderInboxName) { this.folderInboxName = folderInboxName; }
    public String getFolderOutboxName() { return folderOutboxName; }
    public void setFolderOutboxName(String folderOutboxName) { this.folderOutboxName = folderOutboxName; }
    public boolean getIsDefaultMail() { return isDefaultMail; }
    public void setIsDefaultMail(boolean isDefault) { isDefaultMail = isDefault; }
    public boolean getIsValidAccount() { return isValidAccount; }
    public void setIsValidAccount(boolean isValidAccount) { this.isValidAccount = isValidAccount; }

    @Deprecated
    @SuppressWarnings("deprecation")
    public long getDateSynchronisation() { return dateSynchronisation; }

    @Deprecated
    @SuppressWarnings("deprecation")
    public void setDateSynchronisation(long dateSynchronisation) { this.dateSynchronisation = dateSynchronisation; }

    public TMail getTypeMail() { return typeMail; }
    public void setTypeMail(TMail typeMail) { this.typeMail = typeMail; }

    public long getIdParent() { return idParent; }
    public void setIdParent(long idParent) { this.idParent = idParent; }

    public long getIdPrincipal() { return idPrincipal; }
    public void setIdPrincipal(long idPrincipal) { this.idPrincipal = idPrincipal; }

    public String getLang() { return lang; }
    /**
     * A null or empty value is ignored and the previous language, initially "fr", is kept.
     */
    public void setLang(String lang) {
        if (lang != null && lang.length() > 0) {
            this.lang = lang;
        }
    }

    public String getLangFacilotab() { return langFacilotab; }
    public void setLangFacilotab(String lang) {
        if (lang != null && lang.length() > 0) {
            this.langFacilotab = lang;
        }
    }
    /**
     * Compares only the part before "_" on both sides, ignoring case: "en_US" against a stored
     * "EN" gives true. A value with two underscores such as "a_b_c" is compared whole, and a null
     * argument gives false.
     */
    public boolean isLangAccount(String _lang) {
        boolean result = false;
        if (_lang != null && _lang.length() > 0 && _lang.contains("_")) {
            String[] tabLang = _lang.split(Pattern.quote("_"));
            if (tabLang.length == 2) { _lang = tabLang[0]; }
        }
        String accountLang = langFacilotab;
        if (accountLang != null && accountLang.length() > 0 && accountLang.contains("_")) {
            String[] tabLang = accountLang.split(Pattern.quote("_"));
            if (tabLang.length == 2) { accountLang = tabLang[0]; }
        }
        if (_lang != null && _lang.equalsIgnoreCase(accountLang)) {
            result = true;
        }
        return result;
    }

    public long getDateEdit() { return dateEdit; }
    public void setDateEdit(long dateEdit) { this.dateEdit = dateEdit; }
    public TAcces getAccess() { return access; }
    public void setAccess(TAcces a) { access = a; }
    public int getVersionPartner() { return versionPartner; }
    public void setVersionPartner(int version) { versionPartner = version; }

    public boolean isAdmin() { return access == TAcces.taAdmin; }

    /**
     * Computed on first call and cached until setEmail clears it.
     */
    public String getMailNorm() {
        if (mailNorm == null) {
            mailNorm = GestionString.normAddressMail(getEmail());
        }
        return mailNorm;
    }

    /**
     * Also serves as the key into the domain maps read by LoadFolders.
     */
    public String getEmailDomaine() {
        if (mailDomaine == null) {
            mailDomaine = GestionString.getEmailDomain(getEmail());
        }
        return mailDomaine;
    }

    public static boolean isMailDemo(String _email) {
        boolean isMailDemo = false;
        try {
            Pattern p = Pattern.compile("demoaccount.*@democompany\\.example", Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(_email);
            isMailDemo = m.find();
        } catch (Exception e) { GestionLog.logError("error ManagerInterface.isMailDemo : " + e.getMessage()); }
        return isMailDemo;
    }
    public boolean isMailDemo() { return isMailDemo(getEmail()); }
    /**
     * True only when the address contains both this device's identification string and the
     * temporary domain suffix.
     */
    public static boolean isMailTemp(Context _ctx, String _email) {
        return _email.contains(SystemInfos.getIdentificationFacilotab(_ctx)) && _email.contains(DOMAIN_EMAIL_TEMP);
    }
    public boolean isMailTemp(Context _ctx) {
        return isMailTemp(_ctx, getEmail());
    }
    /**
     * Builds identification + today's time value + suffix, so isMailTemp with the same context
     * returns true for the result; going through setEmail also resets the cached norm and domain.
     */
    public void makeEmailTemp(Context _ctx) {
        setEmail(SystemInfos.getIdentificationFacilotab(_ctx) + GestionDate.getTimeToday() + DOMAIN_EMAIL_TEMP);
    }
}
