package com.bratator.FacilotabS.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.bdd.FacilotabBdd;
import com.bratator.FacilotabS.gestionViews.ManagerInterface;
import com.bratator.FacilotabS.util.Mail.StructAccountMail;
import com.bratator.FacilotabS.util.Mail.StructDataMessage;
import com.bratator.FacilotabS.util.Shortcut.GestionDatasShortcut;
import com.bratator.FacilotabS.util.Shortcut.StructShortcut;
import com.bratator.utils.FileHelper;
import com.bratator.utils.FireBase.ManagerAnalytics;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionTheme;
import com.bratator.utils.Storage.FileManager;
import com.bratator.utils.Storage.ManageDisk;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StructFacilotab implements FileManager.InterfaceFileManager {
    private DeleteDatas deleteDatas;

    public enum TRemoveMode {
        trmDataMailSystemCompte,
        trmDataPersoCompte,
        trmDataAllComptes,
        trmAllDataCompte,//all data this comptes

    }

    private StructAccount accountCurrent;

    private List<StructAccount> listAccounts;

    private FacilotabBdd bddFacilotab;
    private GestionDatasShortcut gestionDatasShortcuts;
    private ManagerAnalytics managerAnalytics;
    private Context contextApp;
    private ManagerInterface miGlobal;

    private class TDataService {
        public String name;
        public Object data;

        public TDataService(String name, Object data) {
            this.name = name;
            this.data = data;
        }
    }

    /**
     * For a new account, the steps are: store it in the database, make it the default, copy its id
     * into the principal id, then apply the theme, font and shortcut defaults and switch to it.
     * For an existing account, only the name, password, folder and access fields are copied onto
     * the stored account, which is then updated.
     */
    public boolean addAccount(StructAccount account) {
        boolean res = false;
        try {
            if (!existAccount(account)) {
                account.setIsValidAccount(true);
                // Any password given is replaced before the account is stored.
                account.getParams().getParamsPerso().setPassword("[NoPassword]");
                // updateAccountDefault runs only when addMailAccount succeeded, and the principal
                // id is set only when both succeeded. The id is read after the insert, so this
                // order matters.
                if (bddFacilotab.addMailAccount(account) && updateAccountDefault(account)) {
                    account.setIdPrincipal(account.getIdAccount());
                    bddFacilotab.updateAccount(account);
                    res = true;
                    if (isSettingsSystemAccess(contextApp, true)) {
                        setEnableDreamService(true, "com.bratator.FacilotabS.market/com.bratator.FacilotabS.DreamService");

                    }
                    listAccounts.add(account);
                    // High contrast and the font come from the previous current account, so they
                    // must be read before switchAccount changes it.
                    account.getParams().getParamsPerso().setHighContrast(accountCurrent != null && accountCurrent.getParams().getParamsPerso().gettThemeApp() == GestionTheme.TTheme.ttHighContrast);
                    account.getParams().getParamsPerso().settThemeApp(getValidThemeUser(ManagerInterface.getThemeSave(contextApp)));
                    if (account.getParams().getParamsPerso().gettThemeApp().isModeContraste()) {
                        // A contrast theme always forces background type 4.
                        account.getParams().getParamsPerso().setTypeFondEcran(4);
                    }
                    account.getParams().getParamsPerso().setShowFirstUnseen(true);
                    if (accountCurrent != null) {
                        account.getParams().getParamsPerso().setPolice(accountCurrent.getParams().getParamsPerso().getPolice());
                    }
                    if(!account.isMailDemo()) {
                        addDataNewAccount(account);
                    }

                    // Multi-account stays on when the previous current account had it, or turns on
                    // when more than one account counts by getNbAccount.
                    account.getParams().setMultiAccount((accountCurrent != null && accountCurrent.getParams().isMultiAccount()) || getNbAccount(!account.isMailDemo()) > 1);
                    account.getParams().getParamsPerso().loadDefaultCtcAction(false);

                    // switchAccount comes after all the params are set, so the account becomes
                    // current with its final settings.
                    removeShortcutUseless(account);
                    switchAccount(account);
                    if (getPartner() != null && !getPartner().getCode().isEmpty())
                        prepareInfosPartnerDefault(account, true, true);
                    // Demo and temporary accounts never start AddNewUser.
                    if (!account.isMailDemo() && !account.isMailTemp())
                        new AddNewUser().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, account);
                } else {
                    GestionLog.logError("not add and update");
                }
            } else {
                StructAccount accountSave = getAccountExist(account);
                if (accountSave != null) {
                    accountSave.setFirstName(account.getFirstName());
                    accountSave.setLastName(account.getLastName());
                    accountSave.setPassword(account.getPassword());
                    accountSave.setFolderOutboxName(account.getFolderOutboxName());
                    accountSave.setFolderInboxName(account.getFolderInboxName());
                    accountSave.setAccess(account.getAccess());
                    res = updateAccount(accountSave);
                } else GestionLog.logError("not update");
            }
        } catch (Exception e) {
            GestionLog.logError("error StructFacilotab.addAccount : " + e.getMessage());
        }
        return res;
    }

    /**
     * For a temporary account only, the first shortcut of type tsMessageF is deleted. The list is
     * loaded first when it is empty, and the loop stops right after the deletion, so it does not
     * keep iterating a list it has just changed.
     */
    private void removeShortcutUseless(StructAccount account) {
        if (account.isMailTemp()) {
            GestionDatasShortcut gestionDatasShortcuts = account.getGestionDatasShortcuts(null);
            if (gestionDatasShortcuts.getListShortcut().size() == 0)
                gestionDatasShortcuts.loadListShortcuts(true, null, !account.getParams().getParamsPerso().isShowEphemeris());
            for (StructShortcut shortcut : gestionDatasShortcuts.getListShortcut()) {
                if (shortcut.getTypeShortcut() == StructShortcut.TShortcut.tsMessageF) {
                    gestionDatasShortcuts.deleteShortcut(shortcut, true, null);
                    break;
                }
            }
        }
    }

    /**
     * Themes with a value of 50 or more are dmla and dfa variants. Each maps to its base theme,
     * for example tt_Dark_dfa becomes ttDark. Values below 50, and unlisted values from 50 up, are
     * returned unchanged.
     */
    private GestionTheme.TTheme getValidThemeUser(GestionTheme.TTheme tt) {
        GestionTheme.TTheme res = tt;
        if (tt.toInt() >= 50) {
            switch (tt) {
                case tt_Normal_dmla:
                case tt_Normal_dfa:
                    res = GestionTheme.TTheme.ttNormal;
                    break;
                case tt_HighContrast_dmla:
                case tt_HighContrast_dfa:
                    res = GestionTheme.TTheme.ttHighContrast;
                    break;
                case tt_ADMR_dmla:
                case tt_ADMR_dfa:
                    res = GestionTheme.TTheme.ttADMR;
                    break;
                case tt_YellowBlack_dmla:
                case tt_YellowBlack_dfa:
                    res = GestionTheme.TTheme.ttYellowBlack;
                    break;
                case tt_BlackGreen_dmla:
                case tt_BlackGreen_dfa:
                    res = GestionTheme.TTheme.ttBlackGreen;
                    break;
                case tt_BlackWhite_dmla:
                case tt_BlackWhite_dfa:
                    res = GestionTheme.TTheme.ttBlackWhite;
                    break;
                case tt_BlackYellow_dmla:
                case tt_BlackYellow_dfa:
                    res = GestionTheme.TTheme.ttBlackYellow;
                    break;
                case tt_BlueWhite_dmla:
                case tt_BlueWhite_dfa:
                    res = GestionTheme.TTheme.ttBlueWhite;
                    break;
                case tt_BlueYellow_dmla:
                case tt_BlueYellow_dfa:
                    res = GestionTheme.TTheme.ttBlueYellow;
                    break;
                case tt_GreenBlack_dmla:
                case tt_GreenBlack_dfa:
                    res = GestionTheme.TTheme.ttGreenBlack;
                    break;
                case tt_PurpleWhite_dmla:
                case tt_PurpleWhite_dfa:
                    res = GestionTheme.TTheme.ttPurpleWhite;
                    break;
                case tt_WhiteBlack_dmla:
                case tt_WhiteBlack_dfa:
                    res = GestionTheme.TTheme.ttWhiteBlack;
                    break;
                case tt_WhiteBlue_dmla:
                case tt_WhiteBlue_dfa:
                    res = GestionTheme.TTheme.ttWhiteBlue;
                    break;
                case tt_WhitePurple_dmla:
                case tt_WhitePurple_dfa:
                    res = GestionTheme.TTheme.ttWhitePurple;
                    break;
                case tt_YellowBlue_dmla:
                case tt_YellowBlue_dfa:
                    res = GestionTheme.TTheme.ttYellowBlue;
                    break;
                case tt_DarkSemi_dmla:
                case tt_DarkSemi_dfa:
                    res = GestionTheme.TTheme.ttDarkSemi;
                    break;
                case tt_Dark_dmla:
                case tt_Dark_dfa:
                    res = GestionTheme.TTheme.ttDark;
                    break;


            }
        }
        return res;
    }

    /**
     * Associate accounts are added through the current account, not through the main list. An
     * existing associate is updated there and removed from listAccounts if it was present.
     */
    public boolean addAccountAssociate(StructAccount newAccount) {
        boolean res = false;
        try {
            if (!existAccount(newAccount)) {
                newAccount.setIsValidAccount(true);
                if (getAccountCurrent().addAccountAssociate(newAccount))
                    res = true;
                else GestionLog.logError("not add and update");
            } else {
                StructAccount accountSave = getAccountExist(newAccount);
                if (accountSave != null) {
                    accountSave.setFirstName(newAccount.getFirstName());
                    accountSave.setLastName(newAccount.getLastName());
                    accountSave.setPassword(newAccount.getPassword());
                    accountSave.setFolderOutboxName(newAccount.getFolderOutboxName());
                    accountSave.setFolderInboxName(newAccount.getFolderInboxName());
                    accountSave.setIdParent(newAccount.getIdParent());
                    res = getAccountCurrent().updateAccountAssociate(accountSave);
                    if (listAccounts.contains(accountSave))
                        listAccounts.remove(accountSave);
                } else GestionLog.logError("not update");
            }
        } catch (Exception e) {
            GestionLog.logError("error StructFacilotab.addAccountAssociate : " + e.getMessage());
        }
        return res;
    }

    public boolean updateAccountMail(StructAccountMail newAccountMail,StructAccountMail oldAccountMail) {
        boolean res;
        // Only a password change is applied in place when the email is the same in both mail
        // accounts and also matches the current account. Any other change moves the whole
        // account's data to a new account.
        if (oldAccountMail.getEmail().equals(newAccountMail.getEmail()) && accountCurrent.getEmail().equals(newAccountMail.getEmail())) {
            accountCurrent.setPassword(newAccountMail.getPassword());
            res=bddFacilotab.updateAccount(accountCurrent);
        } else {
            StructAccount newAccount = new StructAccount(contextApp, bddFacilotab, newAccountMail);
            StructAccount oldAccount = new StructAccount(contextApp, bddFacilotab, oldAccountMail);
            // On failure, only a change-account command is sent. Files already moved and message
            // infos already deleted are not rolled back.
            res=copyDatasAccountToAccount(newAccount,oldAccount);
            if(res) {
                // Setting the synchronisation date to 0 makes the new account look never
                // synchronised.
                newAccount.setDateSynchronisation(0);
                newAccount.setIsValidAccount(true);

                res=updateAccount(newAccount);
                // A new user is registered only when a temporary account becomes a non-temporary
                // one.
                if (oldAccountMail.isMailTemp(contextApp) && !newAccount.isMailTemp())
                    new AddNewUser().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newAccount);
                if(res) {
                    // The current account's synch data and services are rebuilt, and its UID keys
                    // are reset, only after updateAccount succeeded.
                    accountCurrent.recreateDatasSynch();
                    initAccountDatasAndServices(accountCurrent, false);
                    resetUIDsAccount(accountCurrent);
                }
            } else {
                sendCmdChangeAccount();
            }
        }
        return res;
    }

    private boolean copyDatasAccountToAccount(StructAccount newAccount,StructAccount oldAccount) {
        boolean res = false;
        try {
            // The IMAP and SMTP commands are sent before the files move and before the old message
            // infos are deleted, so the services do not use files that are being moved.
            sendCmdStopImap();
            sendCmdStopSmtp();
            res = moveDatasBases(newAccount,oldAccount);

            // The old account's message infos are deleted whether or not the move succeeded, and
            // no later step restores them. The new account then starts with INBOX and no outbox
            // name.
            bddFacilotab.deleteMessagesInfos(oldAccount.getIdAccount());

            newAccount.setFolderInboxName("INBOX");
            newAccount.setFolderOutboxName("");
            sendCmdAgendaUpdateAccountMail(newAccount, oldAccount);
        } catch (Exception e) {
            GestionLog.logError("error StructFacilotab.copyDatasAccountToAccount : " + e.getMessage());
            res = false;
        }
        return res;
    }


    private boolean moveDatasBases(StructAccount newAccount,StructAccount oldAccount) {
        boolean res = false;

        // Each move runs only while every earlier one succeeded, so the first failure stops the
        // chain and leaves the later files in the old account's folder. The params save and the
        // deletion of the temporary folder come after the chain.
        String pathFileBase=oldAccount.getPathFolder() + "defaultGames.gdb";
        String pathFileBaseNew=newAccount.getPathFolder() + "defaultGames.gdb";
        res = FileHelper.moveFile(pathFileBase, pathFileBaseNew,true);

        pathFileBase=oldAccount.getPathFileApplications();
        pathFileBaseNew=newAccount.getPathFileApplications();
        if(res)
            res = FileHelper.moveFile(pathFileBase, pathFileBaseNew,true);

        pathFileBase=oldAccount.getPathFolderWeb() + "favorisWeb.gdb";
        pathFileBaseNew=newAccount.getPathFolderWeb() + "favorisWeb.gdb";
        if(res)
            res = FileHelper.moveFile(pathFileBase, pathFileBaseNew,true);

        pathFileBase=oldAccount.getPathFileWeb();
        pathFileBaseNew=newAccount.getPathFileWeb();
        if(res)
            res = FileHelper.moveFile(pathFileBase, pathFileBaseNew,true);

        pathFileBase=oldAccount.getPathFolder() + "shortcut.gdb";
        pathFileBaseNew=newAccount.getPathFolder() + "shortcut.gdb";
        if(res)
            res = FileHelper.moveFile(pathFileBase, pathFileBaseNew,true);

        pathFileBase=oldAccount.getPathFolder() + "signature.txt";
        pathFileBaseNew=newAccount.getPathFolder() + "signature.txt";
        if(res)
            res = FileHelper.moveFile(pathFileBase, pathFileBaseNew,true);

        // The params are written for the new account even when a move failed, so settings can
        // reach the new folder while the data files stay behind.
        oldAccount.getParams().saveToFile(newAccount);
        // The old folder is deleted only for a temporary mail account and only when all six moves
        // succeeded, so nothing is lost when a move fails.
        if(res&&oldAccount.isMailTemp()){
            String pathDossier=oldAccount.getPathFolder();
            File Dossier=new File(pathDossier);
            FileHelper.deleteFiles(Dossier);
        }
        return res;
    }

    private void sendCmdAgendaUpdateAccountMail(StructAccountMail newAccount, StructAccountMail oldAccount) {
        sendCmdUpdateAccountMailAgenda(oldAccount.getEmail(), newAccount.getEmail());
    }


    public boolean updateDataAccount(StructAccount account) {
        return updateAccount(account);
    }

    /**
     * The account is matched by id and the stored instance is updated, so callers' copies are not
     * the ones that get switched to. The database is written only when updateAccountDefault
     * succeeded.
     */
    private boolean updateAccount(StructAccount account) {
        boolean res = false;
        try {
            StructAccount accountSave = getAccountExistId(account);
            if (accountSave != null) {
                accountSave.setEmail(account.getEmail());
                accountSave.setFirstName(account.getFirstName());
                accountSave.setLastName(account.getLastName());
                accountSave.setPassword(account.getPassword());
                accountSave.setFolderOutboxName(account.getFolderOutboxName());
                accountSave.setFolderInboxName(account.getFolderInboxName());
                accountSave.setDateSynchronisation(account.getDateSynchronisation());
                accountSave.setIsValidAccount(account.getIsValidAccount());
                accountSave.setTypeMail(account.getTypeMail());
                accountSave.setSexe(account.getSexe());
                if (updateAccountDefault(accountSave)) {
                    if (bddFacilotab.updateAccount(accountSave)) {
                        switchAccount(accountSave);
                        accountSave.reloadInfosShortcut();
                        accountSave.synchroUser(false);
                        // Analytics follows the change only when the updated account is the
                        // current one after the switch.
                        if (managerAnalytics != null && accountCurrent == accountSave)
                            managerAnalytics.changeAccount(accountCurrent, this);
                        sendCmdChangeAccount();
                        res = true;
                    }
                } else {
                    GestionLog.logError("not update");
                }
            }
        } catch (Exception e) {
            GestionLog.logError("error StructFacilotab.updateAccount : " + e.getMessage());
        }
        return res;
    }

    public void removeAccount(TRemoveMode removeMode, OnRemove onRemove) {
        removeAccount(getAccountCurrent(), removeMode, onRemove);
    }

    public void removeAccount(StructAccountMail account, TRemoveMode removeMode, OnRemove onRemove) {
        // An id parent of 0 means a top-level account, which resolves to the current account. Any
        // other value builds an associate account from the mail data.
        StructAccount accountTmp = account.getIdParent() == 0 ? getAccountCurrent() : new StructAccount(contextApp, bddFacilotab, account);
        removeAccount(accountTmp, removeMode, onRemove);
    }

    public void removeAccount(StructAccount account, TRemoveMode removeMode, OnRemove onRemove) {
        removeAccount(account, removeMode, onRemove, false);
    }

    /**
     * A running removal is interrupted before the next one starts, so only the latest removal
     * keeps running.
     */
    public void removeAccount(StructAccount account, TRemoveMode removeMode, OnRemove onRemove, boolean bBreak) {
        if (deleteDatas != null)
            deleteDatas.interrupt();
        deleteDatas = new DeleteDatas(account, onRemove, bBreak);
        deleteDatas.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, removeMode);
    }

    /**
     * Whole directories are removed for attachments and messages. Inside the mailbox folder only
     * subdirectories are deleted, and its loose files stay.
     */
    private void removeDatasMail(StructAccountMail account) {

        File fPiecesJointes = ManageDisk.getFile(contextApp, null, account.getMailNorm(), ManageDisk.TFolder.tfGalery);
        if (fPiecesJointes.exists())
            FileHelper.deleteFiles(fPiecesJointes);
        File fMessages = ManageDisk.getFile(contextApp, null, "Messages/" + account.getMailNorm(), ManageDisk.TFolder.tfDefault);
        if (fMessages.exists())
            FileHelper.deleteFiles(fMessages);
        File fMailboxs = ManageDisk.getFile(contextApp, null, account.getMailNorm(), ManageDisk.TFolder.tfDefault);
        if (fMailboxs.exists()) {
            File[] files = fMailboxs.listFiles();
            if (files != null && files.length > 0) {
                for (File fDossier : files) {
                    if (fDossier.isDirectory())
                        FileHelper.deleteFiles(fDossier);
                }
            }
        }
        bddFacilotab.deleteMessagesInfos(account.getIdAccount());
        bddFacilotab.deleteMailsData(account.getIdAccount());
        removeAccountGoogle(account);

        resetUIDsAccount(account);
    }

    private void removeDataMailSystemCompte(StructAccount account) {
        removeDatasMail(account);
        // The last character of the web path is dropped to get the folder itself, which assumes
        // the path ends in a separator. An empty path would throw here.
        String mailbox = account.getPathFolderWeb().substring(0, account.getPathFolderWeb().length() - 1);
        File fImagesMessages = new File(mailbox);
        if (fImagesMessages.exists()) FileHelper.deleteFiles(fImagesMessages);

        fImagesMessages = ManageDisk.getFile(contextApp, null, account.getMailNorm(), ManageDisk.TFolder.tfDefault);
        if (fImagesMessages.exists()) FileHelper.deleteFiles(fImagesMessages);

        bddFacilotab.delDestinataires(account.getIdAccount());
        bddFacilotab.deleteInfosSynchro(account.getInfosSynchro());

    }

    private void removeAccountGoogle(StructAccountMail account) {
        try {
            Account[] listAccountsTmp = AccountManager.get(contextApp).getAccounts();
            Account accountDel = null;
            for (Account accountTmp : listAccountsTmp) {

                // The platform account with exactly the same email name is removed. If none
                // matches, nothing happens, and any error is only logged.
                if (accountTmp.name.equals(account.getEmail())) {
                    accountDel = accountTmp;
                    break;
                }
            }
            if (accountDel != null)
                AccountManager.get(contextApp).removeAccount(accountDel, miGlobal.getActivityMain(), null, null);
        } catch (Exception e) {
            GestionLog.logError("error StructFacilotab.removeAccountGoogle : " + e.getMessage());
        }
    }

    private void resetUIDsAccount(StructAccountMail account) {
        // The key is the normalised mail, then the folder name with each "/" turned into "_", then
        // "_UID". For example, user with folder "A/B" gives "user_A_B_UID".
        String key = String.format("%s_%s_UID", account.getMailNorm(), account.getFolderInboxName().replace("/", "_"));
        sendResetUID(key);
        key = String.format("%s_%s_UID", account.getMailNorm(), account.getFolderOutboxName().replace("/", "_"));
        sendResetUID(key);
    }

    private void sendResetUID(String key) {
        ArrayList<TDataService> listData = new ArrayList<TDataService>();
        listData.add(new TDataService("keyMailbox", key));
        sendCmdServiceMails(contextApp.getResources().getString(R.string.CMD_INIT_UID_MAILBOX), listData);
    }

    /**
     * For each external data item, both the thumbnail and the full image are deleted, then its
     * database row. A missing file is skipped.
     */
    private void removeDataPersoCompte(StructAccount account) {
        List<StructDataMessage> listMailsResult = new ArrayList<StructDataMessage>();
        bddFacilotab.retrieveAllDatasExterne(account.getMailNorm(), account.getIdAccount(), listMailsResult);
        if (listMailsResult.size() > 0) {
            for (StructDataMessage mail : listMailsResult) {
                String pathFileImageMin = mail.getPathImgMiniature(account.getMailNorm());
                File fileImageMin = new File(pathFileImageMin);
                if (fileImageMin.exists())
                    fileImageMin.delete();
                pathFileImageMin = mail.getPathImg(account.getMailNorm());
                fileImageMin = new File(pathFileImageMin);
                if (fileImageMin.exists())
                    fileImageMin.delete();
                bddFacilotab.deleteMailData(mail.getIdData(), account.getIdAccount());
            }
        }
    }

    private void removeDataAllComptes() {

        // Associates are rebuilt as full accounts so the same removal steps apply to them. The
        // list is cleared only after all accounts are processed.
        for (StructAccount account : listAccounts) {
            removeDataMailSystemCompte(account);
            removeDataPersoCompte(account);
            sendCmdDeleteAccount(account);
            bddFacilotab.deleteAccount(account.getIdAccount());
            if (account.getListAssociate().size() > 0) {
                for (StructAccountMail accountAssociate : account.getListAssociate()) {
                    StructAccount accountAss = new StructAccount(contextApp, bddFacilotab, accountAssociate);
                    removeDataMailSystemCompte(accountAss);
                    removeDataPersoCompte(accountAss);
                    sendCmdDeleteAccount(accountAss);
                    bddFacilotab.deleteAccount(accountAssociate.getIdAccount());
                }
            }
        }
        listAccounts.clear();
        // After all accounts are removed, the current account is disconnected as well.
        deconnectAccountCurrent();
    }

    private StructAccount getCompteDemo() {
        StructAccount res = null;
        for (StructAccount account : listAccounts) {
            if (account.isMailDemo()) {
                res = account;
                break;
            }
        }
        return res;
    }


    public boolean existDataPersoCompte(StructAccountMail account) {
        return (bddFacilotab.existDataExterne(account.getIdAccount(), account.getMailNorm()));
    }

    public void reinitialiserDemo() {
        showMessageInitDemo(contextApp.getString(R.string.msg_delete_data_demo));
        // Demo reset removes only the mail system data. The true flag is passed as bBreak, and
        // OnRemoveDemo starts from the tsidDeleteDataMail step.
        removeAccount(getAccountCurrent(), TRemoveMode.trmDataMailSystemCompte,
                new OnRemoveDemo(TStepIntiDemo.tsidDeleteDataMail), true);
    }

    public enum TStepIntiDemo {
        tsidDeleteDataMail,
        tsidDeletePerso
    }

    /**
     * onFinish receives the mode that ran, so one listener can handle each removal step.
     */
    public interface OnRemove {
        void onStart();

        void onError();

        void onFinish(TRemoveMode removeMode, boolean res);
    }


}
