package com.bratator.FacilotabS.util;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import com.bratator.FacilotabS.FullScreenMainActivity;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.ServiceSynchro;
import com.bratator.FacilotabS.bdd.FacilotabBdd;
import com.bratator.FacilotabS.gestionViews.ManagerInterface;
import com.bratator.FacilotabS.util.Contact.GestionContact;
import com.bratator.FacilotabS.util.Contact.StructContact;
import com.bratator.FacilotabS.util.Mail.GestionImap;
import com.bratator.FacilotabS.util.Mail.StructInfosMail;
import com.bratator.FacilotabS.util.Mail.StructMessage;
import com.bratator.FacilotabS.util.Shortcut.GestionDatasShortcut;
import com.bratator.FacilotabS.util.Shortcut.StructShortcut;
import com.bratator.utils.Application.StructApplication;
import com.bratator.utils.GestionConnectivity;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.ManageUpdate;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.Storage.FileManager;
import com.bratator.utils.Storage.ManageDisk;
import com.bratator.utils.Storage.UsbDocumentProvider;
import com.bratator.utils.StructWifiInfos;
import com.bratator.utils.SystemInfos;
import com.bratator.utils.language.LanguageManager;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

//==========================================================================================================
public class StructFacilotab implements  FileManager.InterfaceFileManager{

    private ManagerInterface miActivity;

    private List<StructApplication> listApplications;
    private List<StructAccount> listAccounts;
    private StructAccount accountCurrent;
    private FacilotabBdd bddFacilotab;
    private Map<String, List<StructInfosMail>> listImaps;
    private StructAccount accountAdding;
    private DownloadInfosMails downloadInfosMails;

    private GestionDatasApplications gestionDatasApplications;
    private GestionDatasShortcut gestionDatasShortcuts;
    private List<StructShortcut> listDefaultFacilotabFcts;

    private UsbDocumentProvider.OnEventsUsb onEventUsbForView;

    private Context contextApp;

    //------------------------------------------------------------------------------------------
    private enum TReason{
        trNull,
        trAddAccount
    }

    private Map<Integer, Dialog> listMsg;
    private int idMsg;

    //------------------------------------------------------------------------------------------

    private static class OnEventUpdateApp implements ManageUpdate.OnEventUpdate{

        private final Context ctx;

        public OnEventUpdateApp(Context ctx){
            this.ctx = ctx;
        }
        //------------------------------------------------------------------------------------------
        @Override
        public void OnUpdateExist(boolean updateExist) {
            GestionLog.log("OnUpdateExist : " + updateExist);
            // Persisting the flag lets majExist report it later without running a new check.
            StructFacilotab.setMajExist(ctx, updateExist);
        }

        @Override
        public void OnStartUpdate() {
            GestionLog.log("OnStartUpdate : ");
        }

        @Override
        public void OnCancelUpdate() {
            GestionLog.log("OnCancelUpdate : ");
        }

        @Override
        public void OnErrorUpdate() {
            GestionLog.log("OnErrorUpdate : ");
        }
    }
    //------------------------------------------------------------------------------------------
    private class ActionDismissGeneral implements GestionMessage.Function{

        private int idMsg;
        private GestionMessage.Function fctDismissBase;

        public ActionDismissGeneral(int idMsg, GestionMessage.Function fctDismissBase){
            this.idMsg = idMsg;
            this.fctDismissBase = fctDismissBase;
        }
        //------------------------------------------------------------------------------------------
        @Override
        public void runFunction() {
            // Runs the caller's dismiss action first, then forgets the dialog; errors are logged
            // so that dismissal never throws.
            try{
                if (fctDismissBase != null)
                    fctDismissBase.runFunction();

                if (listMsg.containsKey(idMsg))
                    listMsg.remove(idMsg);
            }catch (Exception e) {
                GestionLog.logError("ActionDismissGeneral.runFunction : " + e.getMessage());
            }
        }
    }

    //------------------------------------------------------------------------------------------
    //ouvre une autre application du cdip
    public void startActivityFromSettings(String packageName, String className){
        Intent intent = new Intent();
        intent.setAction(contextApp.getString(R.string.CMD_START_ACTIVITY));
        intent.putExtra(contextApp.getString(R.string.KEY_PACKAGENAME), packageName);
        // The class name is optional; without it only the package name is sent.
        if (className != null)
            intent.putExtra(contextApp.getString(R.string.KEY_CLASSNAME), className);

        // All market commands are sent as broadcasts restricted to the market package.
        intent.setPackage("com.bratator.FacilotabS.market");
        contextApp.sendBroadcast(intent);
    }

    //------------------------------------------------------------------------------------------
    //ouvre une interace du market pour choisir un nouveau launcher
    public void startChooseLauncher(){
        Intent intent = new Intent();
        intent.setAction(contextApp.getString(R.string.CMD_CHOOSE_LAUNCHER));
        intent.setPackage("com.bratator.FacilotabS.market");
        contextApp.sendBroadcast(intent);
    }

    //------------------------------------------------------------------------------------------
    //definit le Launcher par defaut
    public void setDefaultHome(String packageName){
        setDefaultHome(packageName, contextApp);
    }

    //------------------------------------------------------------------------------------------
    public static void setDefaultHome(String packageName, Context context){
        Intent intent = new Intent();
        intent.setAction(context.getString(R.string.CMD_SET_DEFAULT_HOME));
        intent.setPackage("com.bratator.FacilotabS.market");
        intent.putExtra(context.getString(R.string.KEY_PACKAGENAME), packageName);
        context.sendBroadcast(intent);
    }

    //------------------------------------------------------------------------------------------
    public void removeNetwork(StructWifiInfos wifiInfos){
        Intent intent = new Intent();
        intent.setAction(contextApp.getString(R.string.CMD_REMOVE_NETWORK));
        intent.putExtra(contextApp.getString(R.string.KEY_NETWORK_ID), wifiInfos.getNetworkId());
        intent.setPackage("com.bratator.FacilotabS.market");

        GestionConnectivity.removeNetwork(contextApp, wifiInfos);

        // The network is always removed locally; the market is also told only when settings access
        // is granted.
        if (isSettingsSystemAccess(contextApp))
            contextApp.sendBroadcast(intent);
    }

    //------------------------------------------------------------------------------------------
    public static boolean majExist(Context contextF){
        return SharedInfosPrefs.getDataBoolean("INFO_MAJ_EXIST", contextF, false);
    }

    //------------------------------------------------------------------------------------------
    private static void setMajExist(Context contextF, boolean exist){
        SharedInfosPrefs.setDataBoolean("INFO_MAJ_EXIST", exist, contextF);
    }


    //------------------------------------------------------------------------------------------
    public void launchInstallPackageName(String packageInstall){
        ManagerPackageInfo.openMarketApps(packageInstall, contextApp, getManagerAnalytics());
    }

    //------------------------------------------------------------------------------------------
    public void launchInstallApkFile(StructApplication s){
        launchInstallApkFile(s, contextApp);
    }

    //------------------------------------------------------------------------------------------
    public static void launchInstallApkFile(StructApplication s, Context context){
        ManagerPackageInfo.openMarketApps(s.getPackageName(), context, null);
    }

    //------------------------------------------------------------------------------------------
    public void launchDeleteDatasApp(String packageName){
        Intent intent = new Intent();
        intent.setAction(contextApp.getString(R.string.CMD_REMOVE_DATA_APP));
        intent.putExtra(contextApp.getString(R.string.KEY_PACKAGENAME), packageName);
        intent.setPackage("com.bratator.FacilotabS.market");
        contextApp.sendBroadcast(intent);
    }

    //------------------------------------------------------------------------------------------
    public static void launchCheckMaj(Context context, boolean applyAll){
        // The beta check is always delegated to the market. A normal check goes to the market only
        // when isCdipInstall holds; otherwise the update check runs in this process and stores its
        // result in INFO_MAJ_EXIST.
        if (applyAll || ManagerPackageInfo.isCdipInstall(context))
        {
            try{
                Intent intent = new Intent();
                if (applyAll)
                    intent.setAction(context.getString(R.string.CMD_CHECK_MAJ_BETA));
                else
                    intent.setAction(context.getString(R.string.CMD_CHECK_MAJ));

                intent.setPackage("com.bratator.FacilotabS.market");
                context.sendBroadcast(intent);
            }catch(Exception e){
                GestionLog.logError("error StructFacilotab.launchCheckMaj : " + e.getMessage());
            }
        }
        else
            ManageUpdate.UpdateControl(context, new OnEventUpdateApp(context));
    }

    //------------------------------------------------------------------------------------------
    public void launchCheckMaj(boolean applyAll){
        launchCheckMaj(contextApp, applyAll);
    }

    //------------------------------------------------------------------------------------------
    public void launchSetDefaultKeyboard(String className){
        // With settings access the market sets the keyboard directly. Otherwise the user is sent
        // to the keyboard list when the keyboard is not enabled, or to the default picker when it
        // is enabled but not default; if it is already default, nothing happens.
        if (isSettingsSystemAccess(contextApp, true)){
            Intent intent = new Intent();
            intent.setAction(contextApp.getString(R.string.CMD_SET_DEFAULT_KEYBOARD));
            intent.putExtra(contextApp.getString(R.string.KEY_INPUTNAME), className);
            intent.setPackage("com.bratator.FacilotabS.market");
            contextApp.sendBroadcast(intent);
        }
        else{
            if (!SystemInfos.isKeyboardEnabled(contextApp, className))
                ManagerPackageInfo.launchSetting(ManagerPackageInfo.TSettings.tsKeyboard, contextApp, getManagerAnalytics());
            else if (!SystemInfos.isDefaultKeyboard(contextApp, className))
                ManagerPackageInfo.launchSetting(ManagerPackageInfo.TSettings.tsKeyBoardDefault, contextApp, getManagerAnalytics());
        }
    }

    //------------------------------------------------------------------------------------------
    //------[ THREAD ]----------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------
    private void processAddAccount(boolean valid){
        try {
            // An invalid result or a missing pending account discards the account being added. A
            // valid account is only checked against the IMAP settings for its domain here; no
            // branch stores it.
            if (valid && accountAdding != null){
                // The IMAP settings are looked up by the account's email domain; an unknown domain
                // is only logged.
                if (listImaps.containsKey(accountAdding.getEmailDomaine())) {
                    GestionImap gestionImap = new GestionImap(accountAdding, listImaps.get(accountAdding.getEmailDomaine()), contextApp);
                    if (gestionImap.isConnected())
                        GestionLog.log("compte valid et pret à être enregistrer");
                    else {
                        switch (gestionImap.getTypeError()) {
                            case teiAuthentFailed:
                                GestionLog.log("error authentification");
                                break;
                            case teiImapParamsMailDeactivate:
                                GestionLog.log("error paramètre imap désactivé");
                                break;
                            case teiImapSecureDeactivate:
                                GestionLog.log("error securisation imap activé");
                                break;
                            case teiUnknown:
                                GestionLog.log("error inconnu");
                                break;
                        }
                    }
                }
                else
                    GestionLog.log("information de compte inexistant");
            }
            else {
                accountAdding = null;
                GestionLog.log("impossible de verifier la validite du compte");
            }
        }
        catch (Exception e){
            GestionLog.logError("error StructFacilotab.processAddAccount : " + e.getMessage());
        }
    }

    //------------------------------------------------------------------------------------------
    private void refreshDatasInfosMails(TReason tReason){
        // Only one download runs at a time; a call made while downloadInfosMails is set is
        // ignored, including its reason.
        if (downloadInfosMails == null) {
            downloadInfosMails = new DownloadInfosMails(tReason);
            downloadInfosMails.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    //------------------------------------------------------------------------------------------
    private void resultDownloadInfosMails(TReason tReason, boolean result){
        // Only trAddAccount has a follow-up; trNull results are dropped.
        switch (tReason){
            case trAddAccount:
                processAddAccount(result);
                break;
        }
    }

    //------------------------------------------------------------------------------------------
    public GestionDatasApplications getGestionDatasApps(ManagerInterface activityManaged, GestionDatasApplications.OnEventApps eventApps){
        // The account receives the current application list before its manager is built, so the
        // new manager sees an up-to-date list.
        accountCurrent.setListAppTablette(getListApplications());

        // The previous manager is marked as not loaded before it is replaced.
        if (gestionDatasApplications != null)
            gestionDatasApplications.setIsLoaded(false);

        gestionDatasApplications = accountCurrent.getGestionDatasApps(eventApps);

        return gestionDatasApplications;
    }

    //------------------------------------------------------------------------------------------
    public GestionDatasShortcut getGestionDatasShortcuts(ManagerInterface activityManaged, GestionDatasShortcut.OnPrepareDataObj onPrepareDataSC){
        // The same sequence as getGestionDatasApps, applied to shortcuts.
        accountCurrent.setListAppTablette(getListApplications());

        if (gestionDatasShortcuts != null)
            gestionDatasShortcuts.setIsLoaded(false);

        gestionDatasShortcuts = accountCurrent.getGestionDatasShortcuts(onPrepareDataSC);

        return gestionDatasShortcuts;
    }

    //------------------------------------------------------------------------------------------
    public boolean prepareForSendMessage(StructMessage structMessage, List<StructContact> listContacts, ManagerInterface activityManaged){
        boolean result = true;

        try{
            // A mail command is sent only if the account accepted the message. A refusal still
            // returns true; false comes only from the send command or an exception.
            if (accountCurrent.prepareForSendMessage(structMessage, listContacts, activityManaged))
                result = sendCmdServiceMails(contextApp.getResources().getString(R.string.CMD_SEND_MAIL), null);
        }catch(Exception e){
            GestionLog.logError("error StructAccount.prepareForSendMessage : " + e.getMessage());
            result = false;
        }

        return result;
    }

    //------------------------------------------------------------------------------------------
    private void prepareSendAddUserWaiting(){       //envoie les demandes de creation de nouveaux comptes en attente
        try{
            Context context = contextApp;
            SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.SHARED_SEND_NEW_ACCOUNT), 0);
            Set<String> listIdAcounts = preferences.getStringSet(contextApp.getString(R.string.SHARED_SEND_NEW_ACCOUNT), new HashSet<String>());
            if (listIdAcounts.size() > 0) {
                // Each slot matches one id in iteration order; an id whose account cannot be
                // loaded leaves its slot null, so the task receives an array that may contain null
                // entries.
                StructAccount newAccounts[] = new StructAccount[listIdAcounts.size()];

                int i = 0;
                for (String idAccount : listIdAcounts) {
                    StructAccount newAccount = new StructAccount(contextApp, bddFacilotab, "", "");
                    // Long.valueOf throws on a non-numeric id; the exception is caught below and
                    // aborts the whole batch before the preference is cleared, so the ids stay
                    // pending.
                    if (bddFacilotab.getAccount(newAccount, Long.valueOf(idAccount)))
                        newAccounts[i] = newAccount;

                    i++;
                }
                // The pending ids are cleared from preferences before the task runs, so a request
                // that fails in the task is not retried from this list.
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove(contextApp.getString(R.string.SHARED_SEND_NEW_ACCOUNT));
                editor.commit();

                new AddNewUser().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newAccounts);
            }
        }catch(Exception e){
            GestionLog.logError("StructFacilotab.prepareSendAddUserWaiting = " + e.getMessage());
        }
    }

    //------------------------------------------------------------------------------------------
    public void synchroAllAccounts(GestionContact.OnInfoSynchronisation onInfoSynchronisation){
        for (StructAccount account : listAccounts){
            // Demo and temporary accounts are never synchronised.
            if (!account.isMailDemo() && !account.isMailTemp())
                account.synchronisation(onInfoSynchronisation);
        }
    }

    //------------------------------------------------------------------------------------------
    public void reLoadAccount(long idAccount, ServiceSynchro.OnSynchro.TypeSynchro typeSynchro){
        StructAccount account = null;
        // Linear search by id; an unknown id does nothing.
        for (StructAccount accountBase : listAccounts){
            if (accountBase.getIdAccount() == idAccount){
                account = accountBase;
                break;
            }
        }

        if (account != null){
            // Synchro information is refreshed before any reload, whatever the type.
            account.getInfosSynchro(true);
            switch (typeSynchro){
                case tsApps:
                    account.reloadInfosApps();
                    break;
                case tsContacts:
                    account.initInfosContacts();
                    break;
                case tsFavWeb:
                    account.initInfosFavsWeb();
                    break;
                case tsUser:
                    // For tsUser the account fields are reloaded in place from the database.
                    bddFacilotab.getAccount(account, idAccount);
                    break;
                case tsUserParams:
                    account.reloadParams();
                    break;
                case tsShortcut:
                    account.reloadInfosShortcut();
                    break;
            }
        }
    }

    //------------------------------------------------------------------------------------------
    public Dialog showMessage(String title, String message, Map<Integer, Integer> listButtons, Map<Integer, GestionMessage.Function> listFunctions, boolean cancelable, boolean showFromTop){
        GestionMessage.Function fctDismiss = null;

        if (listFunctions != null) {
            if (listFunctions.containsKey(R.string.BTN_DISMISS))
                fctDismiss = listFunctions.remove(R.string.BTN_DISMISS);
        }
        else
            listFunctions = new HashMap<>();

        StructAccount account = getAccountCurrent();
        // Text size falls back to 24 when no account is current, and is then capped by
        // TEXT_SIZE_MSG_MAXIMUM; for example a personal size of 40 with a maximum of 30 gives 30.
        int sizeTextMsg = account != null ? account.getParams().getParamsPerso().getTextSize() : 24;
        // The dismiss entry is always replaced by a wrapper that also drops this dialog from
        // listMsg; a caller-supplied dismiss action is taken out of the map first and run inside
        // the wrapper, so it is not lost. The caller's map is modified in place.
        listFunctions.put(R.string.BTN_DISMISS, new ActionDismissGeneral(idMsg, fctDismiss));
        // The dialog is attached to the main activity when one is managed, otherwise to the
        // application context.
        Dialog dialog = GestionMessage.showAlertDialog(miActivity != null ? miActivity.getActivityMain() : contextApp,
                Math.min(sizeTextMsg, contextApp.getResources().getInteger(R.integer.TEXT_SIZE_MSG_MAXIMUM)),
                title, message, listButtons, listFunctions, cancelable, null, showFromTop);

        // The id captured by the wrapper above is the same value stored here, before the counter
        // moves on, so each dialog's dismiss removes exactly its own entry.
        listMsg.put(idMsg, dialog);
        idMsg++;

        return dialog;
    }

    //------------------------------------------------------------------------------------------
    public void removeAllMessagesShown(boolean sendCmdClose){
        // Dialogs are force-dismissed before the map is cleared, so any dismiss callback that
        // later removes its id finds nothing left to remove.
        for (Dialog dialog : listMsg.values())
            GestionMessage.forceDismiss(dialog);

        listMsg.clear();

        if (sendCmdClose)
            sendCmdCloseMsgNew();
    }

    //------------------------------------------------------------------------------------------
    private void sendCmdCloseMsgNew(){
        sendCmdServiceMails(contextApp.getResources().getString(R.string.CMD_CLOSE_MSG_NEW), null); //permet de fermer la boite de reception du message
    }

    //------------------------------------------------------------------------------------------
    public void deleteApp(StructApplication  app){
        Intent intent = new Intent();
        intent.setAction(contextApp.getString(R.string.CMD_UNINSTALL_PACKAGE));
        intent.putExtra(contextApp.getString(R.string.KEY_PACKAGENAME), app.getPackageName());
        intent.putExtra(contextApp.getString(R.string.KEY_FORCE_UNINSTALL), "1");
        intent.setPackage("com.bratator.FacilotabS.market");
        contextApp.sendBroadcast(intent);

        // The uninstall request is broadcast even if the app is not in the list. Suggested apps
        // stay in the list and are only flagged as not installed, so they can still be offered.
        int pos = listApplications.indexOf(app);
        if (pos != -1) {
            if (app.isSuggestApp())
                app.setInstalled(false);
            else
                listApplications.remove(app);
        }
    }

    //------------------------------------------------------------------------------------------
    public static String getPathDocFacilotab(Context context){
        return ManageDisk.getPathFile(context, null, null, ManageDisk.TFolder.tfDefault);
    }

    //------------------------------------------------------------------------------------------
    public static String getPathDocFacilotabTmp(Context context){
        // The temporary folders are subfolders of the document path, so that path is expected to
        // end with a separator.
        return getPathDocFacilotab(context) + "tmp/";
    }

    //------------------------------------------------------------------------------------------
    public static String getPathDocFacilotabTmpMini(Context context){
        return getPathDocFacilotab(context) + "tmpmini/";
    }

    //------------------------------------------------------------------------------------------
    public void updateInterfaceForLanguage(String lang, boolean setLanguageSystem, boolean isRenameForInit){
        if (miActivity != null)
            miActivity.sendInfoChangeLanguage();	//met à jour toute la page avec la nouvelle langue

        // The date and hour views are refreshed whenever the language changes.
        FullScreenMainActivity.addAction(ActionsThread.TActionView.updateDate);          //met à jour les textes vue (date, heure)
        FullScreenMainActivity.addAction(ActionsThread.TActionView.updateHour);

        // During initial renaming the shortcuts are skipped. Otherwise the base shortcuts are
        // renamed with a flag that is the inverse of the ephemeris setting.
        if (!isRenameForInit) {
            getAccountCurrent().getGestionDatasShortcuts(null).renameFacilotabShortcutBase(!getAccountCurrent().getParams().getParamsPerso().isShowEphemeris(), lang);
            renameDefaultFacilotabShortcut(lang);
        }

        // The system language is only changed when settings access is granted; lang is forwarded
        // unchanged.
        if (setLanguageSystem && isSettingsSystemAccess(contextApp, true))
            setLanguageSystem(lang, contextApp);
    }

    //------------------------------------------------------------------------------------------
    private void renameDefaultFacilotabShortcut(String lang){
        // contextApp is replaced by a context localised to lang before the early return, so later
        // getString calls anywhere in this class use the new language even when there are no
        // default shortcuts.
        contextApp = LanguageManager.setLocale(contextApp, lang);
        if (listDefaultFacilotabFcts == null)
            return;

        if (listDefaultFacilotabFcts.size() > 0){
            for (StructShortcut shortcut : listDefaultFacilotabFcts){
                // Only shortcuts of a default type are renamed; other types keep their label.
                if (shortcut.getTypeShortcut().isDefaultFacilotab()) {
                    switch (shortcut.getTypeShortcut()) {
                        case tsContactsF:
                            shortcut.setLibelle(contextApp.getString(R.string.txt_btn_home_contact));
                            break;
                        case tsWebF:
                            shortcut.setLibelle(contextApp.getString(R.string.internet));
                            break;
                        case tsGamesF:
                            shortcut.setLibelle(contextApp.getString(R.string.jeux));
                            break;
                        case tsAgendaF:
                            shortcut.setLibelle(contextApp.getString(R.string.btn_accueil_agenda));
                            break;
                        case tsInformationF:
                            shortcut.setLibelle(contextApp.getString(R.string.txt_btn_home_information));
                            break;
                        case tsGaleryF:
                            shortcut.setLibelle(contextApp.getString(R.string.galery));
                            break;
                        case tsMessageF:
                            shortcut.setLibelle(contextApp.getString(R.string.message));
                            break;
                        case tsAppsF:
                            shortcut.setLibelle(contextApp.getString(R.string.application));
                            break;
                        case tsAssistance:
                            shortcut.setLibelle(contextApp.getString(R.string.assistance));
                            break;
                        case tsBrowserFolderF:
                            shortcut.setLibelle(contextApp.getString(R.string.documents));
                            break;
                        case tsEphemeris:
                            shortcut.setLibelle(contextApp.getString(R.string.btn_accueil_ephemeris));
                            break;
                    }
                }
            }
        }
    }

    //------------------------------------------------------------------------------------------
    private static void setLanguageSystem(String lang, Context context){
        Intent intent = new Intent();
        intent.setAction(context.getString(R.string.CMD_SET_LANGUAGE));
        intent.putExtra(context.getString(R.string.KEY_LANG), lang);
        intent.setPackage("com.bratator.FacilotabS.market");
        context.sendBroadcast(intent);
    }

    //------------------------------------------------------------------------------------------
    //envoie au market l'adresse mac et le numero de serie de l'appareil
    private static void sendInfosPreferences(Context context){
        // The MAC address, serial number and this package name are sent only to the market
        // package.
        Intent intent = new Intent("com.bratator.FacilotabS.send_preferences");
        intent.putExtra("key_mac", SystemInfos.getAddressMacFromNetwork(context));
        intent.putExtra("key_serial", SystemInfos.getSerial(context));
        intent.putExtra("packageName", context.getPackageName());

        intent.setPackage("com.bratator.FacilotabS.market");
        context.sendBroadcast(intent);
    }

    //------------------------------------------------------------------------------------------
    public StructAccount getAdminAccount(){
        // Returns the first admin account, or null when there is none.
        StructAccount admin = null;
        for (StructAccount account : listAccounts){
            if (account.isAdmin())
                return account;
        }

        return admin;
    }

    //------------------------------------------------------------------------------------------
    public void setOnEventUsbForView(UsbDocumentProvider.OnEventsUsb onEventUsbForView) {
        this.onEventUsbForView = onEventUsbForView;
    }
    //------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------
}
