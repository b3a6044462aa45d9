package com.bratator.FacilotabS.util;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.bdd.FacilotabBdd;
import com.bratator.FacilotabS.util.Mail.StructAccountMail;
import com.bratator.FacilotabS.util.Mail.StructDataMessage;
import com.bratator.utils.Application.GestionLoadSuggestApp;
import com.bratator.utils.Application.StructApplication;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionWS;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.Storage.FileManager;
import com.bratator.utils.Storage.ManageDisk;
import com.bratator.utils.SystemInfos;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

public class StructFacilotab implements FileManager.InterfaceFileManager{

    private StructAccount accountCurrent;
    private Context contextApp = null;
    private List<StructAccount> listAccounts = null;
    private Handler handler = null;
    private List<StructApplication> listApplications = null;
    private FacilotabBdd bddFacilotab = null;
    private List<StructApplication> listApplicationsNews = null;

    private class RSendAddUsers implements Runnable{

        @Override
        public void run() {
            prepareSendAddUserWaiting();
        }
    }

    private interface  OnDownload
    {
        void onDownloaded(boolean success, String path);
    }

    private class DownloadFile extends Thread
    {
        String pathSave = null;
        String url = null;
        String urlDefault = null;
        private OnDownload onDownload = null;

        public DownloadFile(String _url, String _pathSave)
        {
            url = _url;
            pathSave = _pathSave;
        }

        public DownloadFile(String _url, String _urlDefault, String _pathSave, OnDownload _onDownload)
        {
            url = _url;
            urlDefault = _urlDefault;
            pathSave = _pathSave;
            onDownload = _onDownload;
        }

        /**
         * The executor is ignored; each call starts a new thread, so one DownloadFile can be
         * started only once.
         */
        public  void executeOnExecutor(Executor executer)
        {
                start();
        }

        public void run()
        {
            try {
                Boolean result = this.doInBackground();
                onPostExecute(result);
            } catch (Exception e) {
                GestionLog.logWarning("error StructFacilotab.DownloadFile.run : " + e.getMessage());
            }
        }


        protected Boolean doInBackground(final String... args) {
            boolean result = false;
            // download into a temporary file, then rename it to the final path
            String path_tmp = pathSave + ".tmp";

            try
            {
                File fDownload = new File(path_tmp);

                if (!fDownload.getParentFile().exists()){
                    fDownload.getParentFile().mkdirs();
                }

                result = GestionWS.downloadFile(url, path_tmp);
                if (result){
                    result = fDownload.renameTo(new File(pathSave));
                }else{
                    // The default url is tried only when the first download fails, and it reuses
                    // the same temporary path.
                    if (urlDefault !=null){
                        result = GestionWS.downloadFile(urlDefault, path_tmp);
                        if (result){
                            result = fDownload.renameTo(new File(pathSave));
                        }
                    }
                }
            }
            catch (Exception e)
            {
                GestionLog.logError("DownloadFile.doInBackground : " + e.getMessage());
            }

            return result;

        }

        protected void onProgressUpdate(String... progress) {
        }

        protected void onPostExecute(Boolean result) {

            if (onDownload !=null)
                onDownload.onDownloaded(result, pathSave);
        }
    }

    private class OnDownloadSuggestApp implements OnDownload
    {
        @Override
        public void onDownloaded(boolean success, String path) {
            // The downloaded file replaces the cached suggestApps.txt only when it parses into at
            // least one app, so an empty or unreadable download keeps the previous cache.
            if (success)
                if (path != null){
                    try {
                        File f = new File(path);
                        GestionLoadSuggestApp gestionLoadSApps = new GestionLoadSuggestApp(new File(path));

                        int numberSuggestApps = gestionLoadSApps.getListSuggestApps().size();

                        if (numberSuggestApps > 0){
                            f.renameTo(ManageDisk.getFile(contextApp, "suggestApps.txt" , null, ManageDisk.TFolder.tfCache));
                        }

                    }
                    catch(Exception ex)
                    {
                        GestionLog.logError("error StructFacilotab.OnDownloadSuggestApp.onDownloaded : " + ex.getMessage());
                    }
                }
        }
    }

    private class LoadNewsApps extends Thread
    {
        private OnLoadAppsNew onLoadAppsNew = null;

        public LoadNewsApps(OnLoadAppsNew _onLoadAppsNew)
        {
            onLoadAppsNew = _onLoadAppsNew;
        }


        public void run() {
            final boolean _valid = doInBackground();
            sendFinishLoad(_valid);
        }

        private void sendFinishLoad(final boolean _valid)
        {
            // The finish callback is posted to the handler so onFinishLoaded runs on the handler's
            // thread.
            if (onLoadAppsNew != null)
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onLoadAppsNew.onFinishLoaded(_valid);
                    }
                });
        }

        protected Boolean doInBackground()
        {
            boolean valid= true;
            try {

                String list_apps = SharedInfosPrefs.getData("apps_added", contextApp, null);

                // apps_added holds package names separated by '|'; empty entries and the literal
                // "null" are skipped.
                if ((list_apps != null) && (list_apps.length() > 0))
                {
                    GestionDatasApplications gda = getAccountCurrent().getGestionDatasApps();
                    if (!gda.isLoaded())
                        gda.loadListApplications(true);

                    List<StructApplication> listAppsDatas = gda.getListApps();
                    String false_market = "jp.co.canon.bsd.ad.pixmaprint";

                    for (String app : list_apps.split(Pattern.quote("|")))
                    {
                        if ((app.length() > 0) && (!app.equals("null")) && (!app.equals(false_market))){
                            StructApplication structApp = new StructApplication();
                            structApp.setPackageName(app);

                            // Packages already in the account's application data are ignored;
                            // packages already in listApplications are only marked as new, without
                            // being read again.
                            if (listAppsDatas.indexOf(structApp) == -1) {
                                if (listApplications.indexOf(structApp) == -1) {
                                    structApp = ManagerPackageInfo.getAppInfo(contextApp, app);
                                    if (structApp != null) {
                                        if (!structApp.isSystem()){
                                            listApplications.add(structApp);
                                            // listApplications is kept sorted after every
                                            // insertion.
                                            Collections.sort(listApplications);
                                            listApplicationsNews.add(structApp);
                                        }

                                    } else {
                                        // installed but its infos are not readable yet: the list is not valid
                                        if (ManagerPackageInfo.isPackageInstalled(contextApp, app)) {
                                            // An installed package whose info cannot be read yet
                                            // makes the whole load invalid and stops the loop, so
                                            // callers can retry later.
                                            valid = false;
                                            break;
                                        }

                                    }
                                }else
                                    listApplicationsNews.add(listApplications.get(listApplications.indexOf(structApp)));
                            }
                        }

                    }
                    if (!valid){
                        // On an invalid load the partial news list is emptied, so callers never
                        // see a half-built result.
                        listApplicationsNews.clear();
                    }

                }
            }catch (Exception e)
            {
                GestionLog.logError("error StructFacilotab.LoadNewsApps.run : " + e.getMessage());
            }

            return valid;
        }
    }

    public interface OnLoadAppsNew
    {
        void onFinishLoaded(boolean _valid);
    }

    private class AddNewUser extends Thread
    {
        private StructAccount[] listAccount = null;

        public void executeOnExecutor(Executor executer, StructAccount... args)
        {
            listAccount = args;
            start();
        }

        @Override
        public void run() {
            try {
                Boolean result = doInBackground(listAccount);
                onPostExecute(result);
            } catch (Exception e) {
                GestionLog.logWarning("error StructFacilotab.AddNewUser.run : " + e.getMessage());
            }
        }


        /**
         * The result is false as soon as one account fails to send; the remaining accounts are
         * still tried.
         */
        protected Boolean doInBackground(final StructAccount... listAccount) {
            boolean result = true;
            try
            {
                for (StructAccount account : listAccount)
                {

                    boolean sent = GestionWS.addNewUserFacilotab(account, ManagerPackageInfo.getVersionName(contextApp, "com.bratator.FacilotabS.market"), SystemInfos.getSerial(contextApp));
                    if (!sent)
                    {
                        // keep the account id to send it again later
                        SharedPreferences sp = contextApp.getSharedPreferences(contextApp.getString(R.string.SHARED_SEND_NEW_ACCOUNT), Context.MODE_PRIVATE);
                        // The stored set is copied before adding, because the set returned by
                        // getStringSet must not be changed in place.
                        Set<String> mySet = new HashSet<String>(sp.getStringSet(contextApp.getString(R.string.SHARED_SEND_NEW_ACCOUNT), new HashSet<String>()));
                        mySet.add(String.valueOf(account.getIdAccount()));
                        SharedPreferences.Editor edit = sp.edit();
                        edit.putStringSet(contextApp.getString(R.string.SHARED_SEND_NEW_ACCOUNT), mySet);
                        // commit writes synchronously, which is acceptable here since this runs on
                        // a worker thread.
                        edit.commit();
                        result = false;
                    }
                }

            }
            catch (Exception e)
            {
                result = false;
                GestionLog.logError("Error StructFacilotab.AddNewUser.doInBackground: " +e.getMessage());
            }

            return result;

        }

        protected void onPostExecute(Boolean result) {
            if (!result)
            {
                // Failed sends are retried after 10000 ms through RSendAddUsers, which resends the
                // ids kept in preferences.
                handler.postDelayed(new RSendAddUsers(), 10000);
            }
        }

    }

    public enum TRemoveMode
    {
        trmDataMailSystemCompte,
        trmDataPersoCompte,
        trmDataAllComptes,
        trmAllDataCompte
    }
    private enum TStatusRemove {tsrStart, tsrError}

    public interface OnRemove
    {
        void onStart();
        void onFinish(TRemoveMode removeMode, boolean status);
        void onError();
    }

    private class OnRemoveDemo implements OnRemove
    {
        TStepIntiDemo tsid= null;

        public OnRemoveDemo(TStepIntiDemo _tsid)
        {
            tsid = _tsid;
        }

        @Override
        public void onStart() {

        }

        @Override
        public void onFinish(TRemoveMode removeMode, boolean status) {
            // Demo initialisation is a two-step chain: mail data is deleted first, then personal
            // data only when the current account is the demo mail, before the demo account is
            // searched again.
            switch (tsid)
            {
                case tsidDeleteDataMail:

                    if (getAccountCurrent().isMailDemo())
                        removeAccount(getAccountCurrent(), TRemoveMode.trmDataPersoCompte, new OnRemoveDemo(TStepIntiDemo.tsidDeletePerso));
                    else
                        chercherCompteDemo(true);

                    break;

                case tsidDeletePerso:
                    chercherCompteDemo(true);
                    break;
            }

        }

        @Override
        public void onError() {

        }
    }

    public enum TStepIntiDemo {tsidDeleteDataMail, tsidDeletePerso}

    private class DeleteDatas extends Thread
    {
        private StructAccount accountDelete = null;
        private OnRemove onRemove = null;
        private TRemoveMode tRemoveMode = null;
        private boolean isRemoveAllEmailsFromAccount = false;

        public DeleteDatas(StructAccount _accountRemove, OnRemove _onRemove, boolean _isRemoveAllEmailsFromAccount)
        {
            onRemove = _onRemove;
            accountDelete = _accountRemove;
            isRemoveAllEmailsFromAccount = _isRemoveAllEmailsFromAccount;
        }

        public void executeOnExecutor(Executor executer, TRemoveMode removeMode )
        {
            tRemoveMode = removeMode;
            start();
        }

        @Override
        public void run() {
            try {
                Boolean result = this.doInBackground();
                onPostExecute(result);
            } catch (Exception e) {
                GestionLog.logWarning("error StructFacilotab.DeleteDatas.run : " + e.getMessage());
            }
        }

        protected Boolean doInBackground(final TRemoveMode... _removeMode) {
            boolean result = true;

            try
            {

                // Progress callbacks are posted through the handler so the listener always runs on
                // the handler's thread, never on this worker thread.
                onProgressUpdate(TStatusRemove.tsrStart);
                switch (tRemoveMode) {
                    case trmDataMailSystemCompte:
                    case trmAllDataCompte:
                        GestionLog.logWarning("Suppression du compte " +accountDelete.getEmail() + " en mode trmDataMailSystemCompte", GestionDate.getTimeToday()+"_infoRemove.txt", true);
                        GestionLog.log("accountDelete.getemail = " + accountDelete.getEmail());
                        // Wiping the whole system data is chosen when all emails are removed, when
                        // there are no associated accounts, or in trmAllDataCompte; otherwise only
                        // the mail data of this account is cleared.
                        if (isRemoveAllEmailsFromAccount ||  accountDelete.getListAssociate().size() == 0 || tRemoveMode==TRemoveMode.trmAllDataCompte) {

                            // on Android 10+, remove the media added since the temporary account was created
                            if ((accountDelete.isMailTemp()) && (tRemoveMode==TRemoveMode.trmAllDataCompte) && (Build.VERSION.SDK_INT >= 29)) {
                                // getDateUser is read as milliseconds and divided down to seconds
                                // to match MediaStore DATE_ADDED, e.g. 1700000000000 becomes
                                // 1700000000. A zero or negative result skips the media deletion.
                                long timeMin = (accountDelete.getInfosSynchro().getDateUser() / 1000);
                                if (timeMin > 0)
                                    deleteAllDocumentsFromDate(timeMin);
                            }

                            GestionLog.log("delete data syst\u00e8me");
                            removeDataMailSystemCompte(accountDelete);
                            if (accountDelete.getListAssociate().size() > 0) {
                                for (StructAccountMail sam : accountDelete.getListAssociate()) {
                                    StructAccount account = new StructAccount(contextApp, bddFacilotab, sam);
                                    removeDataMailSystemCompte(account);
                                    bddFacilotab.deleteAccount(sam.getIdAccount());
                                }
                            }
                            List<StructDataMessage> listData = new ArrayList<StructDataMessage>();
                            bddFacilotab.retrieveAllDatasExterne(accountDelete.getMailNorm(), accountDelete.getIdAccount(), listData);

                            // An empty list means no external data is left for the deleted
                            // account, so the account row itself can go; otherwise the account is
                            // either fully wiped or only invalidated.
                            if (listData.size() == 0) {
                                // Deleting the current account also disconnects it; deleting an
                                // associate only detaches it from the current account.
                                if (accountCurrent.getIdAccount() == accountDelete.getIdAccount()) {
                                    bddFacilotab.deleteAccount(accountDelete.getIdAccount());
                                    sendCmdDeleteAccount(accountDelete);

                                    listAccounts.remove(accountDelete);

                                    deconnectAccountCurrent();

                                } else {
                                    accountCurrent.removeAccountAssociate(accountDelete);
                                    bddFacilotab.retrieveAllDatasExterne(accountCurrent.getMailNorm(), accountCurrent.getIdAccount(), listData);

                                    // The current account is dropped too once it has no associates
                                    // left, is no longer valid and holds no external data, so no
                                    // empty shell account remains.
                                    if (accountCurrent.getListAssociate().size() == 0 && !accountCurrent.getIsValidAccount() && listData.size() == 0) {
                                        removeDataMailSystemCompte(accountCurrent);
                                        bddFacilotab.deleteAccount(accountCurrent.getIdAccount());
                                        sendCmdDeleteAccount(accountCurrent);
                                        listAccounts.remove(accountCurrent);
                                        deconnectAccountCurrent();
                                    } else {
                                        // After detaching an associate the principal id is
                                        // recomputed from the remaining principal mail and saved,
                                        // so the stored account never points at the removed one.
                                        accountCurrent.setIdPrincipal(accountCurrent.getAccountMailPrincipal().getIdAccount());
                                        bddFacilotab.updateAccount(accountCurrent);
                                    }
                                }
                            } else {

                                if (tRemoveMode == TRemoveMode.trmAllDataCompte) {
                                    removeDataPersoCompte(accountDelete);
                                    removeDataMailSystemCompte(accountDelete);
                                    bddFacilotab.deleteAccount(accountDelete.getIdAccount());
                                    sendCmdDeleteAccount(accountDelete);
                                    listAccounts.remove(accountDelete);
                                    deconnectAccountCurrent();
                                }
                                else{
                                    // Accounts that still hold external data are kept but
                                    // invalidated, with the password cleared, instead of being
                                    // deleted.
                                    accountDelete.setPassword("");
                                    accountDelete.setIsValidAccount(false);
                                    bddFacilotab.updateAccount(accountDelete);
                                }




                            }

                        } else {
                            GestionLog.log("delete email datas du compte principal");
                            removeDatasMail(accountDelete);
                            accountDelete.setIsValidAccount(false);
                            // the principal mail moves to the first associated account
                            if (accountDelete.getIdPrincipal() == accountDelete.getIdAccount()) {
                                // This branch is only reached with at least one associated
                                // account, so get(0) always exists here.
                                accountDelete.setIdPrincipal(accountDelete.getListAssociate().get(0).getIdAccount());
                            }
                            bddFacilotab.updateAccount(accountDelete);
                        }
                        break;
                    case trmDataPersoCompte:
                        GestionLog.logWarning("Suppression du compte " +accountDelete.getEmail() + " en mode " + tRemoveMode, GestionDate.getTimeToday()+"_infoRemove.txt", true);
                        removeDataPersoCompte(accountDelete);
                        // After personal data is removed, an account that is no longer valid has
                        // nothing left worth keeping and is deleted entirely.
                        if (!accountDelete.getIsValidAccount()) {

                            removeDataMailSystemCompte(accountDelete);
                            bddFacilotab.deleteAccount(accountDelete.getIdAccount());
                            sendCmdDeleteAccount(accountDelete);
                            listAccounts.remove(accountDelete);
                            deconnectAccountCurrent();
                        }
                        break;
                    case trmDataAllComptes:
                        GestionLog.logWarning("Suppression de tous les comptes en mode " + tRemoveMode, GestionDate.getTimeToday()+"_infoRemove.txt", true);
                        removeDataAllComptes();
                        break;
                }

            }
            catch (Exception e)
            {
                onProgressUpdate(TStatusRemove.tsrError);
                result = false;
                GestionLog.logError("Error StructFacilotab.DeleteDatas.doInBackground: " +e.getMessage());
            }

            return result;

        }

        protected void onProgressUpdate(final TStatusRemove... progress) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (progress[0] == TStatusRemove.tsrStart)
                    {
                        if (onRemove != null)
                        {
                            onRemove.onStart();
                        }
                    }
                    else
                    {
                        if (onRemove != null)
                        {
                            onRemove.onError();
                        }
                    }

                }
            });

        }

        protected void onPostExecute(final Boolean result) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The listener is told only on success; on failure onError was already posted
                    // from doInBackground, and onFinish is never called.
                    if (result) {

                        // Services are reinitialised on the handler thread because deleting may
                        // have disconnected or changed the current account.
                        initAccountDatasAndServices(accountCurrent, false);
                        if (onRemove != null) {
                            onRemove.onFinish(tRemoveMode, result);
                        }
                    }

                }
            });

        }

        private void deleteAllDocumentsFromDate(long timeMin)
        {
            try
            {
                // Every MediaStore file whose DATE_ADDED is at or after timeMin is deleted, so
                // anything added since that moment goes, not only files this app created.
                String selection = MediaStore.Files.FileColumns.DATE_ADDED + " >= ? ";
                Uri external = MediaStore.Files.getContentUri("external");
                String[] selectionArgs = new String[]{"" + timeMin};
                Cursor query = getContext().getContentResolver().query(external, null, selection, selectionArgs, null);
                if(query != null) {
                    if (query.moveToFirst()) {
                        // Rows whose _ID column is missing or not positive are skipped, and one
                        // failing delete ends the whole loop through the catch, leaving the cursor
                        // unclosed.
                        while (!query.isAfterLast()) {
                            int columnIndex = query.getColumnIndex(MediaStore.Files.FileColumns._ID);

                            if (columnIndex >= 0) {
                                long id = query.getLong(columnIndex);
                                if (id > 0) {
                                    Uri uri = Uri.withAppendedPath(external, "" + id);
                                    if (uri != null) {
                                        getContext().getContentResolver().delete(uri, null, null);
                                    }
                                }
                            }
                            query.moveToNext();
                        }
                    }
                    query.close();
                }
            }
            catch(Exception ex)
            {
                GestionLog.logError("StructFacilotab.DeleteDatas.deleteAllDocumentsFromDate : " + ex.getMessage());
            }
        }

    }

    private class TDataService
    {
        public String name = null;
        public Object data = null;

        public TDataService(String _name, Object _data)
        {
            name = _name;
            data = _data;
        }
    }

}
