package com.bratator.FacilotabS.util;

import android.accounts.Account;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.bdd.FacilotabBdd;
import com.bratator.FacilotabS.util.Mail.Gmail.GestionApiGmail;
import com.bratator.FacilotabS.util.Mail.StructAccountMail;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionWS;
import com.bratator.utils.Licence.ManageLicence;
import com.bratator.utils.Licence.StructInfoLicence;
import com.bratator.utils.ManageFilesINI;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.ManagerPermission;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.SystemInfos;
import com.bratator.utils.language.LanguageManager;

import java.util.List;
import java.util.regex.Pattern;

public class ThreadSecurity extends Thread {

    public final static String NAME_FLAG_IN_APP = "in_app";
    public final static int FLAG_UNKNOWN_SECURE = -1; // valeur inconnue
    public final static int FLAG_NOT_NEED_SECURE = 0; // ne necessite pas de securite
    public final static int FLAG_NEED_SECURE = 1; // necessite une securité
    public final static int FLAG_NEED_MAYBE_SECURE_MSG = 2; // afficher une demande additionnel par message
    public final static int FLAG_ACCESS_SETTING_VALID = 3; // valeur interne pour valider l'acces au c_settings
    public final static int FLAG_CONTROLE_NEED_SECURE = 4; // valeur pour verifier que la securité est effectivement active
    public final static String NAME_FLAG_IN_APP_FACILOTAB = "in_app_facilotab";

    private static final String NAME_FLAG_NEED_SECURE = "secure_";

    public final static String NAME_FLAG_PERMIT_NOT_BLOCK = "permit_not_block";
    public final static String NAME_FLAG_CHANGE_NOT_BLOCK = "change_permit_not_block";
    /**
     * Shared across instances and read by other classes; the loop thread writes it without
     * synchronization.
     */
    public static boolean facilotabBlocked = false;
    private final String NAME_FLAG_SAVE_TIME = "save_time_thread_security";
    private final String NAME_FLAG_BLOCKED = "facilotab_blocked";
    private final int TIME_WAIT = 500; // temps avant relance
    private final int TIME_WAIT_NO_SECURE = 1000 * 10;
    private final int TIME_WAIT_PART = 200; // temps partiel avant relance
    private final long TIME_WAIT_CHECK_BLOCK = 3 * (24 * 60 * 60 * 1000); // 3 jours entre chaque verification
    private final long TIME_WAIT_CHECK_BLOCK_FAST = 5 * (60 * 1000); // 5 minutes entre chaque verification
    private static final long TIME_VALID_ACCOUNT_TMP = 1000 * 5; // temps pour recharger le compte en millisecondes

    private boolean canSleep = true;


    private List<String> listPackageExcluded;
    private long timeCreateThread = 0; // heure de creation du thread en millisecondes
    private OnEventSecurity onEventSecurity = null;
    private Context ctx;
    private boolean needCheckBlockFacilotab = false; // force la reverification du blocage
    private FacilotabBdd bdd;
    private ManageLicence manageLicence;
    private ManageFilesINI manageFilesINI;
    private long lastCheckBlock = 0; // derniere verification de blocage de la tablette
    private boolean isKnownTab = true; // tablette connu par cdip
    private boolean activeControleBlockTab = true; // active le controle si la tablette est autorisée ou non

    private StructAccount accountTmp = null; // sauvegarde du compte en cours d'exploitation
    private long lastLoadAccount = 0; // derniere heure de la reactualisation du compte
    private GestionWS.TBlockTab blockTabLast = GestionWS.TBlockTab.tbtUnknown; // dernier etat de blocage

    /**
     * constructeur par defaut
     *
     * @param ctx context java
     */
    public ThreadSecurity(Context ctx, List<String> listPackageExcluded) {
        super();
        timeCreateThread = GestionDate.getTimeToday();
        this.ctx = ctx;
        bdd = new FacilotabBdd(this.ctx);
        manageLicence = new ManageLicence(this.ctx);
        this.listPackageExcluded = listPackageExcluded;
        manageFilesINI = new ManageFilesINI(this.ctx, false);
    }

    /**
     * obtenir le nom du flag de securité d'un compte
     *
     * @param sAccount compte recherché
     * @return nom du flag
     */
    public static String getFlagSecure(StructAccountMail sAccount) {
        // The key is per account, built from the normalized mail; a null account gives a null key.
        return (sAccount != null ? ThreadSecurity.NAME_FLAG_NEED_SECURE + sAccount.getMailNorm() : null);
    }

    /**
     * forcer la verification du blocage de la tablette
     *
     * @param bActive valeur true ou false
     */
    public void setNeedCheckBlockFacilotab(boolean bActive) {
        needCheckBlockFacilotab = bActive;
    }

    /**
     * activer la recherche si la tablette doit etre bloquer
     *
     * @param bValue valeur true ou false
     */
    public void setActiveControleBlockTab(boolean bValue) {
        activeControleBlockTab = bValue;
    }

    /**
     * activer les verification de securité
     *
     * @param value objet OnEventSecurity, null pour desactiver la recherche
     */
    public void setOnEventSecurity(OnEventSecurity value) {
        onEventSecurity = value;
    }

    /**
     * initilalisation du thread Security
     */
    public void run() {
        try {
            // reservation du thread
            SharedInfosPrefs.setDataLong(NAME_FLAG_SAVE_TIME, timeCreateThread, ctx);

            initThreadSecurity();

            // boucle tant que le thread est valide
            while ((!isInterrupted()) && isValidThread()) {
                actionThreadSecurity();

                if (!isInterrupted()) {
                    sleepThread();
                }
            }
        } catch (Exception e) {
            GestionLog.logError("ThreadSecurity.run : "+e.getMessage());
        }
    }

    /**
     * verifier que le thread actuel est bien le seul
     * @return true si le thread actuel est bien le maitre, sinon false
     */
    private boolean isValidThread() {
        // detection si on est le premier thread
        boolean valid;
        long timeOther = SharedInfosPrefs.getDataLong(NAME_FLAG_SAVE_TIME, ctx);
        // Another thread instance owns the slot when a different creation time is stored; -1 means
        // no owner yet, so this instance claims it and keeps running. A second instance started
        // later overwrites the stored time in run(), which makes the older instance leave its loop
        // on its next check.
        if (timeOther != -1 && timeOther != timeCreateThread) {
            valid = false;
        } else {
            valid = true;

            // reservation du thread
            if (timeOther == -1) {
                SharedInfosPrefs.setDataLong(NAME_FLAG_SAVE_TIME, timeCreateThread, ctx);
            }
        }
        return valid;
    }

    /**
     * temporisation du threadSecurity
     * @throws Exception
     */
    private void sleepThread() throws Exception {
        int cptWait = 0;

        while ((canSleep) && (!isInterrupted())) {
            cptWait += TIME_WAIT_PART;

            // verification si l'enregistrement est bloquer
            boolean bReduceTime = facilotabBlocked;
            StructAccount accTmp = accountTmp;
            if (accTmp != null && !facilotabBlocked) {
                long iFlags = SharedInfosPrefs.getDataLong(getFlagSecure(accTmp), ctx, -1);
                // The short wait is used unless the flag is unknown with no password set, or the
                // flag explicitly says no security is needed.
                if (
                        !(
                                (iFlags == ThreadSecurity.FLAG_UNKNOWN_SECURE && !accTmp.getParams().passwordExist())
                                        || (iFlags == ThreadSecurity.FLAG_NOT_NEED_SECURE)
                        )
                ) {
                    bReduceTime = true;
                }
            }

            // Sleeps in 200 ms slices so a request for a block check ends the wait early. The
            // total wait is 500 ms while blocked or while the account's flag asks for security,
            // and 10 s otherwise; for example, 10 s takes 50 slices.
            canSleep = (cptWait < (bReduceTime ? TIME_WAIT : TIME_WAIT_NO_SECURE))
                    && (!needCheckBlockFacilotab);
            if (canSleep) {
                sleep(TIME_WAIT_PART);
            }
        }
        // Reset so the next call sleeps again; the loop above leaves it false on exit.
        canSleep = true;
    }

    /**
     * vérifie que la tablette n'a pas été supprimer
     */
    private void initThreadSecurity() {
        try {
            // desactivation de la valeur permit not block
            SharedInfosPrefs.setDataBoolean(NAME_FLAG_PERMIT_NOT_BLOCK, false, ctx);

            // reset du flags si pas de securité mais existe
            StructAccount acc = getDefaultAccount(true);
            // A pending "maybe secure" message state from a previous run is cleared back to
            // unknown at start-up.
            if (SharedInfosPrefs.getDataLong(getFlagSecure(acc), ctx, -1) == FLAG_NEED_MAYBE_SECURE_MSG) {
                SharedInfosPrefs.setDataLong(getFlagSecure(acc), -1, ctx);
            }

            String data = SharedInfosPrefs.getData(NAME_FLAG_BLOCKED, ctx);
            // The stored value has the form "blocked|lastCheck" or "blocked|lastCheck|1". The
            // optional third field marks a device the server knows, so a blocked entry without it
            // is treated as unknown.
            if (data != null && data.contains("|")) {
                String[] tabValue = data.split(Pattern.quote("|"));
                facilotabBlocked = tabValue[0].equals("1");
                lastCheckBlock = Long.valueOf(tabValue[1]);

                isKnownTab = !facilotabBlocked || tabValue.length > 2;
                // Forces a server check on the first loop so the cached state is refreshed as soon
                // as the network allows.
                needCheckBlockFacilotab = true;

                if (facilotabBlocked) {
                    // Temporary mail accounts are never passed to listeners; null is sent instead.
                    // The same rule applies to every block notification below.
                    sendNeedBlockFacilotab((acc != null && acc.isMailTemp() ? null : acc), true, isKnownTab);
                }
            }
        } catch (Exception e) {
            GestionLog.logError("ThreadSecurity.initThreadSecurity : " + e.getMessage());
        }
    }

    /**
     * action du thread security
     */
    private void actionThreadSecurity() {
        try {
            // The default account is re-read at most every 5 s, or right away when none is cached
            // yet.
            if ((GestionDate.getTimeToday() - TIME_VALID_ACCOUNT_TMP > lastLoadAccount) || accountTmp == null) {
                lastLoadAccount = GestionDate.getTimeToday();
                accountTmp = getDefaultAccount(true);
            }
            StructAccount accTmp = accountTmp;

            if (activeControleBlockTab) { // autorisation de la verification de tablette
                controleNeedBlockTablette(accTmp);
            }

            controleAccessSettingsAndroid(accTmp);
        } catch (Exception e) {
            GestionLog.logError("ThreadSecurity.actionThreadSecurity : " + e.getMessage());
        }
    }

    /**
     * action de verification de la tablette
     */
    private void controleNeedBlockTablette(final StructAccount accTmp) {
        // While the server status is still unknown, the check is retried every 5 minutes instead
        // of every 3 days.
        long cdtTimeOut = (blockTabLast == GestionWS.TBlockTab.tbtUnknown ? TIME_WAIT_CHECK_BLOCK_FAST : TIME_WAIT_CHECK_BLOCK);
        if (needCheckBlockFacilotab || ((GestionDate.getTimeToday() - lastCheckBlock) > cdtTimeOut)) {
            // Cleared before the check so that a forced check runs only once.
            needCheckBlockFacilotab = false;
            boolean bNotActiveFacilotabWithLicence = (manageLicence.getInfosLicenceActivation() == null);
            boolean networkAvailable = GestionWS.isConnectedCdip(ctx);

            // With no network, nothing can be verified: a known block is re-sent unless blocking
            // is temporarily permitted, and a missing licence activation is reported as a block on
            // an unknown device.
            if ((facilotabBlocked || bNotActiveFacilotabWithLicence) && !networkAvailable) { // pas de controle on est bloquer
                if (facilotabBlocked && !SharedInfosPrefs.getDataBoolean(NAME_FLAG_PERMIT_NOT_BLOCK, ctx, false)) {
                    sendNeedBlockFacilotab((accTmp != null && accTmp.isMailTemp() ? null : accTmp), true, isKnownTab);
                } else if (bNotActiveFacilotabWithLicence) {
                    sendNeedBlockFacilotab((accTmp != null && accTmp.isMailTemp() ? null : accTmp), true, false);
                }
            } else {
                String macAddress = SystemInfos.getAddressMacFromNetwork(ctx);
                // The check time is recorded before the calls, so a failed or slow request still
                // waits for the next timeout.
                lastCheckBlock = GestionDate.getTimeToday();
                String email = ((accTmp == null || accTmp.isMailTemp() || accTmp.isMailDemo()) ? "" : accTmp.getEmail()); // recherche si un email de compte existe

                // reccherche si la tablette est bloquer par cdip
                blockTabLast = GestionWS.isBlockedTab(ctx, SystemInfos.getSerial(ctx), macAddress, email);

                // si on est connecté on lance l'enregistrement si l'on a le fichier INI
                if (blockTabLast == GestionWS.TBlockTab.tbtUnknown && networkAvailable && manageFilesINI.existFileINI(true)) {

                    // recherche du code d'activation
                    String codeActivation = manageFilesINI.getCodeIniFile();
                    String codeOther = GestionWS.getPartnerActivationCode(ctx, SystemInfos.getIdentificationFacilotab(ctx), codeActivation);
                    if (codeOther != null && !codeOther.isEmpty()) { // l'activation à reussi
                        // on envoie a cdip l'ident du smrtphone
                        String productVersion = "";
                        if (GestionWS.addSerialGame(productVersion, Build.MODEL, SystemInfos.getSerial(ctx), ManagerPackageInfo.getVersionName(ctx, "com.bratator.FacilotabS.market"), codeOther, ManagerPackageInfo.isDev(), SystemInfos.getAddressMacFromNetwork(ctx), "", LanguageManager.getSystemLocal().getCountry()) == 200) {

                            // recherche du status de la tablette
                            blockTabLast = GestionWS.isBlockedTab(ctx, SystemInfos.getSerial(ctx), macAddress, email);
                        }
                    }
                }

                // acceptation automatique de la tablette entreprise
                if (blockTabLast == GestionWS.TBlockTab.tbtUnknown
                        && networkAvailable
                        && StructFacilotab.isAcceptedCGU(null, ctx)
                        && !manageFilesINI.existFileINI(true)
                        && !(email != null && !email.isEmpty())
                ) {
                    email = getFirstEmailGmail();
                    if (email != null && !email.isEmpty()) {
                        blockTabLast = GestionWS.isBlockedTab(ctx, SystemInfos.getSerial(ctx), macAddress, email);
                    }
                }

                switch (blockTabLast) {
                    case tbtUnknown:
                        // NAME_FLAG_PERMIT_NOT_BLOCK suppresses blocking. It is reset to false
                        // each time the thread starts.
                        if (!SharedInfosPrefs.getDataBoolean(NAME_FLAG_PERMIT_NOT_BLOCK, ctx, false)) {
                            SharedInfosPrefs.setData(NAME_FLAG_BLOCKED, "1|" + lastCheckBlock, ctx);
                            isKnownTab = false;
                            // Listeners are only notified here when the device was already
                            // blocked; a first transition only sets the flag and the persisted
                            // state.
                            if (facilotabBlocked) {
                                sendNeedBlockFacilotab((accTmp == null || !accTmp.isMailTemp() ? accTmp : null), true, false);
                            }
                            facilotabBlocked = true;
                        }
                        break;
                    case tbtInactive:
                        if (!SharedInfosPrefs.getDataBoolean(NAME_FLAG_PERMIT_NOT_BLOCK, ctx, false)) {
                            // The trailing "|1" records that the server knows this device, as
                            // parsed in initThreadSecurity.
                            SharedInfosPrefs.setData(NAME_FLAG_BLOCKED, "1|" + lastCheckBlock + "|1", ctx);
                            isKnownTab = true;
                            if (facilotabBlocked) {
                                sendNeedBlockFacilotab((accTmp == null || !accTmp.isMailTemp() ? accTmp : null), true, true);
                            }
                            facilotabBlocked = true;
                        }
                        break;
                    default:
                        isKnownTab = true;
                        // Any other status, including a server error, unblocks the device only
                        // when the network was available during this check.
                        if (networkAvailable) {
                            SharedInfosPrefs.setData(NAME_FLAG_BLOCKED, "0|" + lastCheckBlock, ctx);
                            facilotabBlocked = false;
                            sendNeedBlockFacilotab((accTmp == null || !accTmp.isMailTemp() ? accTmp : null), false, true);

                            // When the licence activation was missing, it is reloaded and a toast
                            // is posted on the main looper, since Toast needs a UI thread.
                            if (bNotActiveFacilotabWithLicence && blockTabLast != GestionWS.TBlockTab.tbtErrorServer) { // remettre a jours la licence
                                manageLicence = new ManageLicence(ctx);

                                // on génère un message d'activation
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(ctx, R.string.facilotab_activated, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        } else {
                            // Without network the device stays usable unless the licence has a
                            // real expiry date (not -1) that is already past.
                            StructInfoLicence infosLicence = manageLicence.getInfosLicenceActivation();
                            if (infosLicence != null && infosLicence.getDate_expiration() != -1 && infosLicence.getDate_expiration() < GestionDate.getTimeToday()) {
                                    facilotabBlocked = true;
                            }
                            SharedInfosPrefs.setData(NAME_FLAG_BLOCKED, (facilotabBlocked ? "1" : "0") + "|" + lastCheckBlock + "|1", ctx);
                            sendNeedBlockFacilotab((accTmp == null || !accTmp.isMailTemp() ? accTmp : null), facilotabBlocked, true);
                        }
                        break;
                }
            }
        }
    }

    /**
     * obtenir le premier email de gmail du smartphone
     * @return email trouvé ou vide
     */
    private String getFirstEmailGmail() {
        String ret = "";

        try {
            GestionApiGmail gestionApiGmail = new GestionApiGmail(ctx, null);
            Account[] allAccounts = gestionApiGmail.getmCredential().getAllAccounts();

            if (allAccounts != null && allAccounts.length > 0) {
                // Only the first account is used; an empty string means none was found.
                ret = allAccounts[0].name;
            }
        } catch (ExceptionInInitializerError e) {
            GestionLog.logError("getFirstEmailGmail : " + e.getMessage());
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * action de controle et d'affichage du controle de verrouillage
     */
    private void controleAccessSettingsAndroid(final StructAccount accTmp) {
        try {
            // recherche si le c_settings est actif
            long iFlags = SharedInfosPrefs.getDataLong(getFlagSecure(accTmp), ctx, -1);
            // In the control state the account parameters are re-read so that a newly set password
            // is seen.
            if (iFlags == FLAG_CONTROLE_NEED_SECURE) {
                accTmp.reloadParams();
            }

            if (accTmp != null && accTmp.getParams().getParamsPerso().passwordExist()) {
                if (iFlags == FLAG_NEED_SECURE) {
                    if (ManagerPermission.checkPermissionUsageStats(ctx)) {
                        String packageLastTmp = ManagerPackageInfo.getCurrentPackageRunning(ctx);

                        // The security event fires only when the foreground app is in the excluded
                        // list. The flag tells whether that app is the system settings.
                        if ((packageLastTmp != null) && listPackageExcluded.contains(packageLastTmp)) {
                            // envoyer un package au messageQueue si non traiter
                            sendBadAccessSettings(accTmp, packageLastTmp.equalsIgnoreCase("com.android.settings")); // envoi de la securité
                        }
                    } else {
                        sendNeedPermissionAccessStats(accTmp);
                    }
                } else if (iFlags == -1 || iFlags == FLAG_CONTROLE_NEED_SECURE) {
                    sendNeedPermissionAccessStats(accTmp);
                }
            } else if (accTmp != null && iFlags != -1) {
                SharedInfosPrefs.setDataLong(getFlagSecure(accTmp), -1, ctx);
            }
        } catch (Exception e) {
            GestionLog.logError("ThreadSecurity.controleAccessSettingsAndroid : " + e.getMessage());
        }
    }

    private StructAccount getDefaultAccount() {
        return getDefaultAccount(false);
    }

    /**
     * obtenir le compte par défaut
     *
     * @return StructAccount du compte
     */
    private StructAccount getDefaultAccount(boolean allowTemp) {
        StructAccount acc = null;

        try {
            StructAccount tmp = new StructAccount(ctx, bdd, "", "");
            if (bdd.getAccount(tmp, bdd.getIdAccountDefault())) {
                // Demo accounts are always rejected; temporary ones are accepted only when
                // allowTemp is true. Returns null when there is no default account or when an
                // error occurs.
                if (!tmp.isMailDemo() && (!tmp.isMailTemp() || allowTemp)) {
                    acc = new StructAccount(ctx, bdd, tmp);
                }
            }
        } catch (Exception e) {
            GestionLog.logError("error ThreadSecurity.getDefaultAccount : " + e.getMessage());
        }

        return acc;
    }

    /**
     * envoi du message onBadAccessSettings
     *
     * @param acc objet StructAccount
     */
    private void sendBadAccessSettings(StructAccount acc, boolean isInSettings) {
        try {
            // A looper is prepared if this thread has none, so listener code that needs one can
            // run, then it is quit after the callback.
            if (android.os.Looper.myLooper() == null) {
                android.os.Looper.prepare();
            }

            if (onEventSecurity != null) {
                onEventSecurity.onBadAccessSettings(acc, isInSettings);
            }

            android.os.Looper.myLooper().quit();
        } catch (Exception e) {
            GestionLog.logError("ThreadSecurity.sendBadAccessSettings : " + e.getMessage());
        }
    }

    /**
     * envoyer une demande d'ativation de l'acces au stats
     *
     * @param acc objet StructAccount
     */
    private void sendNeedPermissionAccessStats(StructAccount acc) {
        try {
            if (android.os.Looper.myLooper() == null) {
                android.os.Looper.prepare();
            }

            // The permission request is suppressed while the device is blocked.
            if (onEventSecurity != null && !facilotabBlocked) {
                onEventSecurity.onNeedPermissionAccessStats(acc);
            }

            android.os.Looper.myLooper().quit();
        } catch (Exception e) {
            GestionLog.logError("ThreadSecurity.sendNeedPermissionAccessStats : " + e.getMessage());
        }
    }

    /**
     * envoyer une demande de blocage
     *
     * @param acc       structuure du compte
     * @param bActive   valeur sur le blocage
     * @param bKnowntab valeur si peripherique connu
     */
    private void sendNeedBlockFacilotab(StructAccount acc, boolean bActive, boolean bKnowntab) {
        try {
            if (android.os.Looper.myLooper() == null) {
                android.os.Looper.prepare();
            }

            if (onEventSecurity != null) {
                onEventSecurity.onNeedBlockFacilotab(acc, bActive, bKnowntab);
            }
            android.os.Looper.myLooper().quit();
        } catch (Exception e) {
            GestionLog.logError("ThreadSecurity.sendNeedPermissionAccessStats : " + e.getMessage());
        }
    }
    /////////////////////////////////////////////////////////////////////////
    ///                                                                   ///
    ///                               Statics                             ///
    ///                                                                   ///
    /////////////////////////////////////////////////////////////////////////
    public static boolean isFlagsActiveSecure(long iFlags){
        // Both the need-secure and the validated-settings-access states count as active security.
        return (iFlags == FLAG_NEED_SECURE || iFlags == FLAG_ACCESS_SETTING_VALID);
    }

    public interface OnEventSecurity {
        void onBadAccessSettings(StructAccount accTmp, boolean isInSettings);

        void onNeedPermissionAccessStats(StructAccount accTmp);

        void onNeedBlockFacilotab(StructAccount accTmp, boolean bNeedBlock, boolean bKnownTab);
    }
}
