package com.bratator.FacilotabS.util;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import com.bratator.FacilotabS.BaseSplitActivity;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.bdd.FacilotabBdd;
import com.bratator.FacilotabS.gestionViews.ManagerInterface;
import com.bratator.FacilotabS.util.Contact.StructContact;
import com.bratator.FacilotabS.util.Mail.StructDataMessage;
import com.bratator.FacilotabS.util.Mail.StructInfoMessage;
import com.bratator.FacilotabS.util.Mail.StructMessage;
import com.bratator.FacilotabS.util.NewsUpdate.NewsUpdateBdd;
import com.bratator.FacilotabS.util.parametres.StructParamsGlobal;
import com.bratator.utils.FavorisWeb.StructFavoriWeb;
import com.bratator.utils.FileHelper;
import com.bratator.utils.FireBase.ManagerAnalytics;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.GestionTheme;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.ManagerSystem;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.Storage.FileManager;
import com.bratator.utils.Storage.ManageDisk;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StructFacilotab implements FileManager.InterfaceFileManager {
    private BaseSplitActivity activityApp;
    private Context contextApp;
    private List<StructAccount> listAccounts;
    private StructAccount accountCurrent;
    private FacilotabBdd bddFacilotab;
    private NewsUpdateBdd newUpdateBdd;
    private ManagerAnalytics managerAnalytics;
    private Dialog msgDialogDemo;

    /**
     * Dismisses any earlier demo dialog first so only one is referenced in msgDialogDemo and none
     * is left on screen unreachable.
     */
    private void showMessageInitDemo(String msg) {
        dismissMsgInitDemo();
        msgDialogDemo = showMessage(null, msg, null, null, false, true);
    }

    private void dismissMsgInitDemo() {
        if (msgDialogDemo != null) {
            GestionMessage.forceDismiss(msgDialogDemo);
            msgDialogDemo = null;
        }
    }

    /**
     * With first false, leaves the demo account by switching to the first non-demo account, or to
     * a new account with empty mail and password if none exists. With first true, creates the demo
     * account if missing, otherwise switches to it, and always leaves multi-account mode on.
     */
    public void chercherCompteDemo(boolean first) {
        if (!first) {
            StructAccount accountNormal = null;
            //Recherche un compte existant qui n'est pas le compte démo.
            for (StructAccount account : listAccounts) {
                if (!account.isMailDemo()) {
                    accountNormal = account;
                    break;
                }
            }

            if (accountNormal == null) {
                accountNormal = new StructAccount(contextApp, bddFacilotab, "", "");
            }

            switchAccount(accountNormal);
        }
        else { //Add account démo
            StructAccount accountDemo = getCompteDemo();

            if (accountDemo == null) {
                //Activer le mode multi comptes s'il existe déjà un compte
                if (listAccounts.size() > 0 && !getAccountCurrent().getParams().isMultiAccount())
                    getAccountCurrent().getParams().setMultiAccount(true);

                // getAccountCurrent() is called above only when listAccounts is not empty, so it
                // relies on a current account existing whenever the list has entries.
                accountDemo = new StructAccount(contextApp, bddFacilotab, "demo.account@mail.example", "DEMO_PASSWORD");
                accountDemo.setLangFacilotab(getLanguageManager().getValidLanguageTablet());
                accountDemo.setLang(accountDemo.getLangFacilotab());
                accountDemo.setLastName(contextApp.getString(R.string.first_name_demo));
                // The fixed id -2 gives the demo account an id of its own, set before
                // prepareParamsDefaultDemo and addAccount run.
                accountDemo.setIdAccount(-2L);
                // High contrast is read from the previous account's theme before the next line
                // sets the demo theme, so these two lines cannot swap places.
                accountDemo.getParams().getParamsPerso().setHighContrast(accountCurrent != null && accountCurrent.getParams().getParamsPerso().gettThemeApp() == GestionTheme.TTheme.ttHighContrast);
                accountDemo.getParams().getParamsPerso().settThemeApp(getValidThemeUser(ManagerInterface.getThemeSave(contextApp)));
                // A contrast theme also gets wallpaper type 4.
                if (accountDemo.getParams().getParamsPerso().gettThemeApp().isModeContraste())
                    accountDemo.getParams().getParamsPerso().setTypeFondEcran(4);
                if (accountCurrent != null)
                    accountDemo.getParams().getParamsPerso().setPolice(accountCurrent.getParams().getParamsPerso().getPolice());
                prepareParamsDefaultDemo(accountDemo);
                // Demo content is added only after the account is stored; on failure the error is
                // logged and no data is seeded.
                if (addAccount(accountDemo)) {
                    addDataDemo(accountDemo);
                } else
                    GestionLog.logError("Error add Account Démo");
            } else {
                //Activer le mode multi comptes s'il existe d'autres comptes que le compte démo
                if (listAccounts.size() > 1 && !getAccountCurrent().getParams().isMultiAccount())
                    getAccountCurrent().getParams().setMultiAccount(true);
                switchAccount(accountDemo);
            }

            //Forcer le mode multi account
            if (!getAccountCurrent().getParams().isMultiAccount())
                getAccountCurrent().getParams().setMultiAccount(true);
        }
    }

    /**
     * Shows a waiting dialog, then fills the demo account in the background on the thread pool.
     */
    private void addDataDemo(StructAccount accountDemo) {
        try {
            showMessageInitDemo(contextApp.getString(R.string.msg_add_data_demo));
            InitDataDemo demoThread = new InitDataDemo(accountDemo);
            demoThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            dismissMsgInitDemo();
            GestionLog.logError("addDataDemo : " + e.getMessage());
        }
    }

    public void prepareParamsDefaultDemo(StructAccount acctDemo) {
        // The stored value "config_mode_demo" equal to 1 selects the short-inactivity setup:
        // inactivity time 2, system timeout 2, the waiting screen on, and the dream service on.
        // Any other value, including the default 0, sets 30 for both, turns the waiting screen off
        // and turns the dream service off.
        if (SharedInfosPrefs.getDataLong("config_mode_demo", contextApp, 0L) == 1L) {
            acctDemo.getParams().getParamsPerso().setKeyboardAbc();
            acctDemo.getParams().getParamsPerso().setTimeInactivity(2);
            ManagerSystem.setTimeOut(2L, contextApp);
            acctDemo.getParams().getParamsPerso().setActiveTimeHW(StructParamsGlobal.TActiveWaiting.tawOn);
            // The dream service is changed only when system settings can be accessed.
            if (isSettingsSystemAccess(contextApp, true)) {
                setEnableDreamService(true, "com.bratator.FacilotabS.market/com.bratator.FacilotabS.DreamService");
            }
        } else {
            acctDemo.getParams().getParamsPerso().setActiveTimeHW(StructParamsGlobal.TActiveWaiting.tawOff);
            if (isSettingsSystemAccess(contextApp, true)) {
                setEnableDreamService(false);
            }
            acctDemo.getParams().getParamsPerso().setTimeInactivity(30);
            ManagerSystem.setTimeOut(30L, contextApp);
        }
    }

    /**
     * Copies the three demo archives from the assets into the cache folder. The boolean returns
     * true only if all three copies succeed.
     */
    private boolean prepareAssetsDemo(String lang) {
        boolean resu = true;

        // Because of &&, the first failed copy skips the copies after it.
        resu = resu && ManagerPackageInfo.prepareFileFromAssets(contextApp, "demo/" + String.format("demofacilotab1_cdip_%s.zip", lang),
                ManageDisk.getPathFile(contextApp, String.format("demofacilotab1_cdip_%s.zip", lang), null, ManageDisk.TFolder.tfCache));
        resu = resu && ManagerPackageInfo.prepareFileFromAssets(contextApp, "demo/demofacilotab1_cdip_CTC.zip",
                ManageDisk.getPathFile(contextApp, "demofacilotab1_cdip_CTC.zip", null, ManageDisk.TFolder.tfCache));
        resu = resu && ManagerPackageInfo.prepareFileFromAssets(contextApp, "demo/demofacilotab1_cdip_DCIM.zip",
                ManageDisk.getPathFile(contextApp, "demofacilotab1_cdip_DCIM.zip", null, ManageDisk.TFolder.tfCache));

        //Si les fichiers n'ont pas pu êtres copiés depuis les assets on tente dans la langue par défaut.
        if (!resu && !"fr".equals(lang))
            resu = prepareAssetsDemo("fr");

        return resu;
    }

    /**
     * Seeds the default web favourites only when the account has none after loading. Each entry
     * comes from a url_N / name_N string pair, and a pair whose url is empty is skipped. For
     * example, an empty url_4 gives ten favourites instead of eleven.
     */
    public static void prepareDatasWeb(StructAccount accountTmp, Context context) {
        try {
            accountTmp.getGestionFavoriWeb().loadListWebs(true);
            List<StructFavoriWeb> listFav = accountTmp.getGestionFavoriWeb().getListFavs();
            if (listFav.size() == 0) {
                StructFavoriWeb favoriWeb = new StructFavoriWeb(context.getString(R.string.url_1), context.getString(R.string.name_url_1));
                if (listFav.indexOf(favoriWeb) == -1 && favoriWeb.getUrl().length() > 0)
                    accountTmp.getGestionFavoriWeb().addFav(favoriWeb, true);

                favoriWeb = new StructFavoriWeb(context.getString(R.string.url_2), context.getString(R.string.name_url_2));
                // Only the second favourite gets the default lock type.
                if (listFav.indexOf(favoriWeb) == -1 && favoriWeb.getUrl().length() > 0) {
                    favoriWeb.setTypeLock(StructFavoriWeb.TLockUrl.tluLockDefault);
                    accountTmp.getGestionFavoriWeb().addFav(favoriWeb, true);
                }

                favoriWeb = new StructFavoriWeb(context.getString(R.string.url_3), context.getString(R.string.name_url_3));
                if (listFav.indexOf(favoriWeb) == -1 && favoriWeb.getUrl().length() > 0)
                    accountTmp.getGestionFavoriWeb().addFav(favoriWeb, true);

                favoriWeb = new StructFavoriWeb(context.getString(R.string.url_4), context.getString(R.string.name_url_4));
                if (listFav.indexOf(favoriWeb) == -1 && favoriWeb.getUrl().length() > 0)
                    accountTmp.getGestionFavoriWeb().addFav(favoriWeb, true);

                favoriWeb = new StructFavoriWeb(context.getString(R.string.url_5), context.getString(R.string.name_url_5));
                if (listFav.indexOf(favoriWeb) == -1 && favoriWeb.getUrl().length() > 0)
                    accountTmp.getGestionFavoriWeb().addFav(favoriWeb, true);

                favoriWeb = new StructFavoriWeb(context.getString(R.string.url_6), context.getString(R.string.name_url_6));
                if (listFav.indexOf(favoriWeb) == -1 && favoriWeb.getUrl().length() > 0)
                    accountTmp.getGestionFavoriWeb().addFav(favoriWeb, true);

                favoriWeb = new StructFavoriWeb(context.getString(R.string.url_7), context.getString(R.string.name_url_7));
                if (listFav.indexOf(favoriWeb) == -1 && favoriWeb.getUrl().length() > 0)
                    accountTmp.getGestionFavoriWeb().addFav(favoriWeb, true);

                favoriWeb = new StructFavoriWeb(context.getString(R.string.url_8), context.getString(R.string.name_url_8));
                if (listFav.indexOf(favoriWeb) == -1 && favoriWeb.getUrl().length() > 0)
                    accountTmp.getGestionFavoriWeb().addFav(favoriWeb, true);

                favoriWeb = new StructFavoriWeb(context.getString(R.string.url_9), context.getString(R.string.name_url_9));
                if (listFav.indexOf(favoriWeb) == -1 && favoriWeb.getUrl().length() > 0)
                    accountTmp.getGestionFavoriWeb().addFav(favoriWeb, true);

                favoriWeb = new StructFavoriWeb(context.getString(R.string.url_10), context.getString(R.string.name_url_10));
                if (listFav.indexOf(favoriWeb) == -1 && favoriWeb.getUrl().length() > 0)
                    accountTmp.getGestionFavoriWeb().addFav(favoriWeb, true);

                favoriWeb = new StructFavoriWeb(context.getString(R.string.url_11), context.getString(R.string.name_url_11));
                if (listFav.indexOf(favoriWeb) == -1 && favoriWeb.getUrl().length() > 0)
                    accountTmp.getGestionFavoriWeb().addFav(favoriWeb, true);
            }
        } catch (Exception e) {
            GestionLog.logError("StructFaciotab.prepareDatasWeb : " + e.getMessage());
        }
    }

    /**
     * Adds three sample contacts, then unpacks their pictures from the contacts archive in the
     * cache into the default folder.
     */
    private void prepareDatasContactDemo(StructAccount accountDemo) {
        //Contacts par défaut
        accountDemo.getListContacts();
        // A copy of the default action list, so later changes to the account's own list do not
        // reach these contacts. All three contacts share this one copy.
        ArrayList listDefault = new ArrayList<>(accountDemo.getParams().getParamsPerso().getListCtcActionDefault());

        StructContact contactFr = new StructContact(contextApp);
        contactFr.setIdAccount(accountDemo.getIdAccount());
        contactFr.setEmail("julien@mail.example");
        contactFr.setFirstName("Julien");
        contactFr.setLastName("ROBERT");
        contactFr.setPictureName(ManageDisk.getPathFile(contextApp, "francois.jpg", "Destinataire/", ManageDisk.TFolder.tfDefault));
        contactFr.setListActionSelected(listDefault);
        contactFr.setIdSkype("idSkypeJulien");
        accountDemo.addContact(contactFr, false);

        StructContact contactPaul = new StructContact(contextApp);
        contactPaul.setIdAccount(accountDemo.getIdAccount());
        contactPaul.setEmail("paul@mail.example");
        contactPaul.setFirstName("Paul");
        contactPaul.setLastName("MARTIN");
        contactPaul.setPictureName(ManageDisk.getPathFile(contextApp, "paul.jpg", "Destinataire/", ManageDisk.TFolder.tfDefault));
        contactPaul.setListActionSelected(listDefault);
        contactPaul.setIdSkype("idSkypePaul");
        accountDemo.addContact(contactPaul, false);
        StructContact contactMarie = new StructContact(contextApp);
        contactMarie.setIdAccount(accountDemo.getIdAccount());
        contactMarie.setEmail("marie@mail.example");
        contactMarie.setFirstName("Marie");
        contactMarie.setLastName("DUBOIS");
        contactMarie.setPictureName(ManageDisk.getPathFile(contextApp, "marie.jpg", "Destinataire/", ManageDisk.TFolder.tfDefault));
        contactMarie.setListActionSelected(listDefault);
        contactMarie.setIdSkype("idSkypeMarie");
        accountDemo.addContact(contactMarie, false);

        //Décompresser le fichier contenant les images des destinataires
        String srcDir = ManageDisk.getPathFile(contextApp, "demofacilotab1_cdip_CTC.zip", null, ManageDisk.TFolder.tfCache);
        // The archive is deleted below whatever the unzip returns, so a failed unzip cannot be
        // retried from the same file.
        FileHelper.unzip(srcDir, ManageDisk.getPathFile(contextApp, null, null, ManageDisk.TFolder.tfDefault));
        File fileWork = new File(srcDir);
        if (fileWork.exists())
            fileWork.delete();
    }

    /**
     * Adds three sample mails and five image attachments. The mail archive for lang is used when
     * present; otherwise the "fr" archive is used.
     */
    private void prepareDataMailDemo(StructAccount accountDemo, String lang) {
        String pathFile = ManageDisk.getPathFile(contextApp, String.format("demofacilotab1_cdip_%s.zip", lang), null, ManageDisk.TFolder.tfCache);
        File fileWork = new File(pathFile);
        if (!fileWork.exists())
            pathFile = ManageDisk.getPathFile(contextApp, String.format("demofacilotab1_cdip_%s.zip", "fr"), null, ManageDisk.TFolder.tfCache);

        //Décompresser le fichier contenant tous les fichiers de la boite mail
        if (FileHelper.unzip(pathFile, ManageDisk.getPathFile(contextApp, null, null, ManageDisk.TFolder.tfDefault))) {
            //Add mail 1 (Marie)
            StructInfoMessage msg = new StructInfoMessage();
            // msg is reused for all three mails, and every field written to the database is set
            // again before each addMailInfos.
            msg.setIdAccount(accountDemo.getIdAccount());
            msg.setUid("1");
            msg.setMailBox("INBOX");
            msg.setSender("Marie DUBOIS <marie@mail.example>");
            msg.setUnseen(false);
            // Timestamps are relative to today: mail 1 is today minus 7 × NB_MILLISECONDE_PER_DAY,
            // mail 2 one day back, and mail 3 one hour back.
            msg.setTimeStamp(GestionDate.getTimeToday() - (GestionDate.NB_MILLISECONDE_PER_DAY * 7L));
            msg.setTypeMsg(StructInfoMessage.TMessage.tmMail);
            bddFacilotab.addMailInfos(msg);
            // The message file path comes from msg.getNameFile() after the uid is set, so it
            // differs for each mail.
            File fileFull = ManageDisk.getFile(contextApp, msg.getNameFile(), accountDemo.getMailNorm() + "/INBOX/", ManageDisk.TFolder.tfDefault);
            StructMessage message = msg.getMessage(contextApp, false, bddFacilotab, accountDemo.getMailNorm());
            message.setIdAccount(accountDemo.getIdAccount());
            message.setUID("1");
            message.setDate(Long.valueOf(msg.getTimeStamp()));
            message.saveToFile(fileFull, false);

            //Add mail 2 (Sandrine)
            msg.setIdAccount(accountDemo.getIdAccount());
            msg.setUid("2");
            msg.setMailBox("INBOX");
            msg.setSender("Sandrine <sandrine@mail.example>");
            msg.setUnseen(false);
            msg.setTimeStamp(GestionDate.getTimeToday() - (GestionDate.NB_MILLISECONDE_PER_DAY));
            msg.setTypeMsg(StructInfoMessage.TMessage.tmMail);
            bddFacilotab.addMailInfos(msg);
            fileFull = ManageDisk.getFile(contextApp, msg.getNameFile(), accountDemo.getMailNorm() + "/INBOX/", ManageDisk.TFolder.tfDefault);
            // Clears the message held from the previous mail so getMessage builds the one for the
            // current uid.
            msg.setMessage(null);
            message = msg.getMessage(contextApp, false, bddFacilotab, accountDemo.getMailNorm());
            message.setIdAccount(accountDemo.getIdAccount());
            message.setUID("2");
            message.setDate(Long.valueOf(msg.getTimeStamp()));
            message.saveToFile(fileFull, false);

            //Add mail 3 (Paul)
            msg.setIdAccount(accountDemo.getIdAccount());
            msg.setUid("3");
            msg.setMailBox("INBOX");
            msg.setSender("Paul MARTIN <paul@mail.example>");
            msg.setUnseen(false);
            msg.setTimeStamp(GestionDate.getTimeToday() - (GestionDate.NB_MILLISECONDE_PER_HOUR));
            msg.setTypeMsg(StructInfoMessage.TMessage.tmMail);
            bddFacilotab.addMailInfos(msg);
            fileFull = ManageDisk.getFile(contextApp, msg.getNameFile(), accountDemo.getMailNorm() + "/INBOX/", ManageDisk.TFolder.tfDefault);
            // Same reset as for mail 2, so mail 3 is not written with mail 2's content.
            msg.setMessage(null);
            message = msg.getMessage(contextApp, false, bddFacilotab, accountDemo.getMailNorm());
            message.setIdAccount(accountDemo.getIdAccount());
            message.setUID("3");
            message.setDate(Long.valueOf(msg.getTimeStamp()));
            message.saveToFile(fileFull, false);
        }

        //Décompresser le fichier contenant les images pour les ajouter à la base et à l'arborescence
        String srcDir = ManageDisk.getPathFile(contextApp, "demofacilotab1_cdip_DCIM.zip", null, ManageDisk.TFolder.tfCache);
        // Images are unpacked into the gallery folder and are tied to mails by UID: two to uid "2"
        // and three to uid "3". Their dates match the mail dates, one day and one hour back.
        if (FileHelper.unzip(srcDir, ManageDisk.getPathFile(contextApp, null, null, ManageDisk.TFolder.tfGalery))) {
            //Add images 1
            StructDataMessage dataMsg = new StructDataMessage(accountDemo.getMailNorm(), contextApp);
            dataMsg.setIdAccount(accountDemo.getIdAccount());
            dataMsg.setUID("2");
            dataMsg.setFileName("image2_1.jpeg");
            dataMsg.setMailBox("INBOX");
            dataMsg.setDate(new Date(GestionDate.getTimeToday() - (GestionDate.NB_MILLISECONDE_PER_DAY)));
            // Width and height are given in pixels per image, landscape 650 wide or portrait 650
            // high, for example 650×432 and 433×650.
            dataMsg.setWidth(650);
            dataMsg.setHeight(432);
            accountDemo.addDataFile(dataMsg, this);

            //Add images 2
            dataMsg.setIdAccount(accountDemo.getIdAccount());
            dataMsg.setUID("2");
            dataMsg.setFileName("image2_2.jpeg");
            dataMsg.setMailBox("INBOX");
            dataMsg.setDate(new Date(GestionDate.getTimeToday() - (GestionDate.NB_MILLISECONDE_PER_DAY)));
            dataMsg.setWidth(433);
            dataMsg.setHeight(650);
            accountDemo.addDataFile(dataMsg, this);

            //Add images 3
            dataMsg.setIdAccount(accountDemo.getIdAccount());
            dataMsg.setUID("3");
            dataMsg.setFileName("image3_1.jpeg");
            dataMsg.setMailBox("INBOX");
            dataMsg.setDate(new Date(GestionDate.getTimeToday() - (GestionDate.NB_MILLISECONDE_PER_HOUR)));
            dataMsg.setWidth(650);
            dataMsg.setHeight(433);
            accountDemo.addDataFile(dataMsg, this);

            dataMsg.setIdAccount(accountDemo.getIdAccount());
            dataMsg.setUID("3");
            dataMsg.setFileName("image3_2.jpeg");
            dataMsg.setMailBox("INBOX");
            dataMsg.setDate(new Date(GestionDate.getTimeToday() - (GestionDate.NB_MILLISECONDE_PER_HOUR)));
            dataMsg.setWidth(650);
            dataMsg.setHeight(433);
            accountDemo.addDataFile(dataMsg, this);

            dataMsg.setIdAccount(accountDemo.getIdAccount());
            dataMsg.setUID("3");
            dataMsg.setFileName("image3_3.jpeg");
            dataMsg.setMailBox("INBOX");
            dataMsg.setDate(new Date(GestionDate.getTimeToday() - (GestionDate.NB_MILLISECONDE_PER_HOUR)));
            dataMsg.setWidth(433);
            dataMsg.setHeight(650);
            accountDemo.addDataFile(dataMsg, this);
        }

        //Supprimer les fichiers zip
        File fileZipMail = new File(pathFile);
        if (fileZipMail.exists())
            fileZipMail.delete();

        File fileZipImages = new File(srcDir);
        if (fileZipImages.exists())
            fileZipImages.delete();
    }

    /**
     * Sends serial info on a background thread only for a real account: the email is not empty, it
     * is neither the demo nor a temporary mail, and no MAC_INFO_ entry is stored for its
     * normalized mail.
     */
    private void sendInfoMajSerialIfNeeded(StructAccount accountTmp) {
        //Envoyer les informations du serial si elles n'ont pas encore été enregistrées pour ce compte
        if (accountTmp.getEmail().length() > 0 && !accountTmp.isMailDemo() && !accountTmp.isMailTemp()
                && SharedInfosPrefs.getData("MAC_INFO_" + accountTmp.getMailNorm(), contextApp) == null) {
            new MajSerialInfos(accountTmp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void switchAccount(StructAccount accountSelected) {
        // Reference comparison: selecting the account already current does nothing, including no
        // theme or service refresh.
        if (accountCurrent != accountSelected) {
            boolean restart = false;
            // A change of application language between accounts marks a restart. Nothing restarts
            // when there was no current account before.
            if (accountCurrent != null && !accountCurrent.getLangFacilotab().equals(accountSelected.getLangFacilotab())) {
                restart = true;
            }

            // accountCurrent must be assigned before loadListApplication and the init calls,
            // because the steps that follow work on the new account.
            accountCurrent = accountSelected;
            if (restart)
                loadListApplication();

            //Initialiser les données et services du compte
            initAccountDatasAndServices(accountCurrent, restart);

            //changer le compte analytics à utiliser
            if (managerAnalytics != null)
                managerAnalytics.changeAccount(accountCurrent, this);

            //Envoyer les informations du serial si besoin
            sendInfoMajSerialIfNeeded(accountSelected);

            //Changer le thème de l'application en fonction du thème du compte
            applyNewTheme(accountCurrent.getParams().getThemeGlobal((getPartner() == null ?
                    GestionTheme.TTheme.ttNormal : GestionTheme.TTheme.getThemeFromInt(getPartner().getTypeTheme()))));

            //Forcer les parametres si besoin
            forceParticularDefault(accountSelected);

            // The news-update database is created or rebound only when an activity is attached.
            // Otherwise newUpdateBdd keeps its previous account.
            if (activityApp != null) {
                if (newUpdateBdd == null)
                    newUpdateBdd = new NewsUpdateBdd(activityApp, accountCurrent);
                else
                    newUpdateBdd.initWithAccount(accountCurrent);
            }
        }
    }
}
