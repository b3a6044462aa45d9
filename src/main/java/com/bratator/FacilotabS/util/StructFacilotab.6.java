package com.bratator.FacilotabS.util;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import com.bratator.FacilotabS.BaseSplitActivity;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.ServiceMails;
import com.bratator.FacilotabS.ServiceSecurity;
import com.bratator.FacilotabS.ServiceSynchro;
import com.bratator.FacilotabS.bdd.FacilotabBdd;
import com.bratator.FacilotabS.gestionViews.ManagerInterface;
import com.bratator.FacilotabS.util.Mail.StructDataMessage;
import com.bratator.FacilotabS.util.Shortcut.GestionDatasShortcut;
import com.bratator.FacilotabS.util.parametres.StructParamsGlobal;
import com.bratator.utils.Features.ManageFeatures;
import com.bratator.utils.FileHelper;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.Licence.ManageLicence;
import com.bratator.utils.ManageUpdate;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.ManagerSystem;
import com.bratator.utils.Settings.DaydreamUtils;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.Storage.FileManager;
import com.bratator.utils.Storage.ManageDisk;
import com.bratator.utils.alarm.Alarm;
import com.bratator.utils.alarm.GestionAlarm;
import com.bratator.utils.language.LanguageManager;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class StructFacilotab implements FileManager.InterfaceFileManager {

    private Context contextApp;
    private BaseSplitActivity activityApp;

    private Handler handler;

    private GestionAlarm gestionAlarm;

    private LanguageManager lm;

    private ManagerInterface miGlobal;

    private ManagerInterface miActivity;

    private FacilotabBdd bddFacilotab;

    private StructAccount accountCurrent;
    private GestionDatasApplications gestionDatasApplications;
    private GestionDatasShortcut gestionDatasShortcuts;

    private ManageFeatures manageFeatures;

    private ManageLicence manageLicence;

    // name/value pair sent as an extra with a service or broadcast command
    private class TDataService {
        public String name;
        public Object data;

        public TDataService(String name, Object data) {
            this.name = name;
            this.data = data;
        }
    }

    /**
     * Runs once per real (non-demo, non-empty) account. The "wakingoff_" preference records the
     * first run with today's time, so a later change of the Daydream system setting no longer
     * overrides the account's choice. The translate-page access is turned off each time while the
     * licence lacks V6 access.
     */
    private void forceParticularDefault(StructAccount accountCurrent) {
        try {
            if (accountCurrent.getEmail().length() > 0 && !accountCurrent.isMailDemo()) {
                if (SharedInfosPrefs.getData("wakingoff_" + accountCurrent.getMailNorm(), contextApp) == null) {
                    // default Facilotab
                    if (DaydreamUtils.isDaydreamEnabled(contextApp)) {
                        accountCurrent.getParams().getParamsPerso().setActiveTimeHW(StructParamsGlobal.TActiveWaiting.tawOn);
                    } else {
                        accountCurrent.getParams().getParamsPerso().setActiveTimeHW(StructParamsGlobal.TActiveWaiting.tawOff);
                    }
                    SharedInfosPrefs.setData("wakingoff_" + accountCurrent.getMailNorm(), GestionDate.getTimeToday() + "", contextApp);
                }
            }
            if (manageLicence != null && !manageLicence.hasAccessCompV6()) {
                accountCurrent.getParams().getParamsPerso().setAccessTranslateWebPage(false);
            }
        } catch (Exception ex) {
            GestionLog.logError("StructFacilotab forceParticularDefault : " + ex.getMessage());
        }
    }

    /**
     * Account id 0 is the default account, so disconnecting it does nothing. Any other account is
     * replaced by the default one.
     */
    public void deconnectAccountCurrent() {
        if (accountCurrent.getIdAccount() != 0) {
            StructAccount accountDefault = getAccountDefault();
            addDataNewAccount(accountDefault);
            switchAccount(accountDefault);
        }
    }

    private void setBackground(Drawable dr) {
        miGlobal.setBackground(dr);
    }

    /**
     * Called on account switch. Demo, temporary and email-less accounts stop IMAP and SMTP and
     * update only the agenda. Other accounts switch the mail service, send pending mail and start
     * the synchro.
     */
    private void initAccountDatasAndServices(StructAccount actCurrent, boolean _changeMaj) {

        if (activityApp != null) {
            actCurrent.loadListFolders(contextApp);
        }

        actCurrent.initializeDatas();

        updateAccountDefault(actCurrent);

        if (actCurrent.isMailDemo()
                || actCurrent.isMailTemp()
                || actCurrent.getEmail().length() == 0) {
            sendCmdStopImap();
            sendCmdStopSmtp();
            sendCmdChangeAccountAgenda();
        } else {
            sendCmdChangeAccount();
            sendCmdServiceMails(contextApp.getResources().getString(R.string.CMD_SEND_MAIL), null);
            // si c'est un autre que le compte demo, alors on lance la synchro
            startServiceSynchro(null);
        }
        actCurrent.sendInfoCanActiveHomeAccess();

        if (activityApp != null) {
            reloadBackGround(actCurrent);
        }

        ManagerSystem.setTimeOut(actCurrent.getParams().getParamsPerso().getTimeInactivity(), contextApp);

        actCurrent.prepareFileInfos();

        actCurrent.prepareFileAgendaInfo();

        actCurrent.updateInfoJeux(null);

        actCurrent.getParams().getParamsPerso().setKeyboardPreFile();

        updateInfoPartner(actCurrent);

        saveInfoPartnerCurrent();

        // The Daydream broadcast is only sent when system settings access is allowed. It mirrors
        // the account's tawOn or tawOff choice.
        if (isSettingsSystemAccess(this.contextApp, true)) {
            // gestion daydream
            if (actCurrent.getParams().getParamsPerso().getActiveTimeHW() == StructParamsGlobal.TActiveWaiting.tawOn) {
                setEnableDreamService(true);
            } else {
                setEnableDreamService(false);
            }
        }

        // Both caches are dropped so the next access rebuilds them for the new account. The
        // isLoaded flag is cleared first for any holder that still keeps the old object.
        if (gestionDatasApplications != null) {
            gestionDatasApplications.setIsLoaded(false);
        }
        gestionDatasApplications = null;

        if (gestionDatasShortcuts != null) {
            gestionDatasShortcuts.setIsLoaded(false);
        }
        gestionDatasShortcuts = null;

        actCurrent.prepareFileReveil();
        prepapreAlarmDiapo();

        // The tablet language is saved first. The Facilotab language is then saved with _isTablet
        // false, only when one is set.
        setlanguage(actCurrent.getLang(), true);
        if (actCurrent.getLangFacilotab() != null) {
            setlanguage(actCurrent.getLangFacilotab(), false);
        }

        bddFacilotab.startCalculIdSenders();

        actCurrent.initFiltreMedia(this);
    }

    public LanguageManager getLanguageManager() {
        return lm;
    }

    public void setlanguage(String _language, boolean _isTablet) {
        if (lm != null) {
            lm.saveValidLanguageTablet(_language, _isTablet);
        }
    }

    private class RApplyBackground implements Runnable {

        StructAccount accountMaj;

        public RApplyBackground(StructAccount _accountMaj) {
            super();
            accountMaj = _accountMaj;
        }

        @Override
        public void run() {
            new SetWallpaper(accountMaj).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The wallpaper task is started from the handler's thread and runs on the shared AsyncTask
     * pool, not on the caller's thread.
     */
    public void reloadBackGround(StructAccount accountMaj) {
        handler.post(new RApplyBackground(accountMaj));
    }

    /**
     * Writes the current partner code to infoPartner.txt. This throws if getPartner() returns
     * null.
     */
    private void saveInfoPartnerCurrent() {
        FileHelper.setDataFile(ManageDisk.getPathFile(contextApp, "infoPartner.txt", null, ManageDisk.TFolder.tfDefault),
                getPartner().getCode(), contextApp);
    }

    // reloads the partner infos when the account's copy is out of date
    private void updateInfoPartner(StructAccount account) {
        // The && binds tighter than ||, so this refreshes when the partner version differs, the
        // RSS list sizes differ, or the RSS info sizes differ. A size is only compared when the
        // partner's list is non-null. Even then nothing happens for account id 0.
        if (getPartner() != null && (getPartner().getVersionCode() != account.getVersionPartner() || getPartner()
                .getListRss() != null && getPartner().getListRss().size() != account.getListRssMsg(false).size()
                || getPartner().getListRssInfos() != null
                && getPartner().getListRssInfos().size() != account.getListRssInfos().size())
                && account.getIdAccount() != 0L) {
            prepareInfosPartnerDefault(account, true, false);
        }
    }

    public void prepapreAlarmDiapo() {
        prepapreAlarmDiapo(false);
    }

    // 20170905 is the id of the slideshow wake-up alarm
    private void prepapreAlarmDiapo(boolean _hasImages) {
        try {
            if (accountCurrent.getParams().getParamsDiapo().isShowDiapoWaiting()) {
                gestionAlarm.deactiveAlarm(20170905);
            } else if (_hasImages) {
                Alarm alarm = new Alarm();
                String[] time = accountCurrent.getParams().getParamsDiapo().getTimeBegin().split(Pattern.quote(":"));
                alarm.setHeure(Integer.parseInt(time[0]), Integer.parseInt(time[1]));
                gestionAlarm.setAlarm(alarm, 20170905);
            } else {
                // The result arrives asynchronously. LoadListDiapoForReveil posts back to the
                // handler, so the alarm is set on the handler's thread.
                getAccountCurrent().getListImagesDiapo(1, new LoadListDiapoForReveil());
            }
        } catch (Exception ex) {
            GestionLog.logWarning("StructFacilotab.prepapreAlarmDiapo : " + ex.getMessage());
        }
    }

    private class LoadListDiapoForReveil implements StructAccount.OnLoadListDatas {
        @Override
        public void onLoaded(final List<StructDataMessage> _list) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (_list.size() > 0) {
                            prepapreAlarmDiapo(true);
                        } else {
                            gestionAlarm.deactiveAlarm(20170905);
                        }
                    } catch (Exception ex) {
                        GestionLog.logError(contextApp, ex,
                                "StructFacilotab.LoadListDiapoForReveil.run : " + ex.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Static, so the only reference it keeps is the context it is given. Only the "update exists"
     * event changes state; the others are just logged.
     */
    private static class OnEventUpdateApp implements ManageUpdate.OnEventUpdate {

        private final Context ctx;

        public OnEventUpdateApp(Context _ctx) {
            ctx = _ctx;
        }

        @Override
        public void OnUpdateExist(boolean _exist) {
            GestionLog.log("OnUpdateExist : " + _exist);
            setMajExist(ctx, _exist);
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

    /**
     * The agenda is told about the change before the mail service is. Only the mail service result
     * is returned; the agenda results are ignored.
     */
    private boolean sendCmdChangeAccount() {
        sendCmdChangeAccountAgenda();
        ArrayList<TDataService> arr = new ArrayList<>();
        arr.add(new TDataService("idAccount", accountCurrent.getIdAccount()));
        return sendCmdServiceMails(contextApp.getResources().getString(R.string.CMD_CHANGE_ACCOUNT), arr);
    }


    public boolean sendCmdLoadPrevious() {
        sendCmdChangeAccountAgenda();
        ArrayList<TDataService> arr = new ArrayList<>();
        arr.add(new TDataService("idAccount", accountCurrent.getIdAccount()));
        return sendCmdServiceMails(contextApp.getResources().getString(R.string.CMD_LOAD_PREIVOUS_MAIL), arr);
    }

    public static boolean sendCmdForceStartCheck(Context ctx) {
        return sendCmdServiceMails(ctx, ctx.getResources().getString(R.string.CMD_FORCE_START_CHECK), null);
    }

    private boolean sendCmdStartSynchroAgenda() {
        ArrayList<TDataService> arr = new ArrayList<>();
        arr.add(new TDataService("CMD_SYNCHRO", "CHANGE_ACCOUNT"));
        return sendCmdAgenda("com.bratator.facilotabagenda.cmd", arr);
    }

    private boolean sendCmdChangeAccountAgenda() {
        ArrayList<TDataService> arr = new ArrayList<>();
        arr.add(new TDataService("CMD_RAPPEL", "CHANGE_ACCOUNT"));
        arr.add(new TDataService("EMAIL", accountCurrent.getEmail()));
        arr.add(new TDataService("START_NOTIF", accountCurrent.getParams().getParamsPerso().getTimeStartNotif()));
        arr.add(new TDataService("END_NOTIF", accountCurrent.getParams().getParamsPerso().getTimeStopNotif()));
        // The synchro broadcast is only attempted when the first broadcast succeeded, because &&
        // stops after false. A false result does not say which of the two failed.
        return sendCmdAgenda("com.bratator.facilotabagenda.cmd", arr) && sendCmdStartSynchroAgenda();
    }

    public boolean sendCmdUpdateInfosAgenda() {
        // The same address is passed as both old and new email, so the agenda refreshes the
        // current account in place.
        return sendCmdUpdateAccountMailAgenda(getAccountCurrent().getEmail(), getAccountCurrent().getEmail());
    }

    private boolean sendCmdUpdateAccountMailAgenda(String emailLast, String emailNew) {
        ArrayList<TDataService> arr = new ArrayList<>();
        arr.add(new TDataService("CMD_RAPPEL", "UPDATE_ACCOUNT_MAIL"));
        arr.add(new TDataService("EMAIL", emailNew));
        arr.add(new TDataService("EMAIL_LAST", emailLast));
        return sendCmdAgenda("com.bratator.facilotabagenda.cmd", arr);
    }

    private boolean sendCmdDeleteAccount(StructAccount _account) {
        ArrayList<TDataService> arr = new ArrayList<>();
        arr.add(new TDataService("CMD_RAPPEL", "DELETE_ACCOUNT"));
        arr.add(new TDataService("EMAIL", _account.getEmail()));
        return sendCmdAgenda("com.bratator.facilotabagenda.cmd", arr);
    }

    private boolean sendCmdStopImap() {
        return sendCmdServiceMails(contextApp.getResources().getString(R.string.CMD_STOP_IMAP), null);
    }

    private boolean sendCmdStopSmtp() {
        return sendCmdServiceMails(contextApp.getResources().getString(R.string.CMD_STOP_SMTP), null);
    }

    /**
     * Tagged with the current account's normalized mail. The mi argument is not used.
     */
    private void startServiceSynchro(ManagerInterface mi) {
        try {
            Intent intent = new Intent(contextApp, ServiceSynchro.class);
            intent.putExtra("AccountCurrent", accountCurrent.getMailNorm());
            intent.setAction(contextApp.getResources().getString(R.string.CMD_START_SYNCHRO));
            contextApp.startService(intent);
        } catch (Exception ex) {
            GestionLog.logError("StructFacilotab.startServiceSynchro : " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Shared by the instance wrappers and static callers. An extra is only added when its value is
     * an ArrayList of Integer or String, a Long, an Integer or a String; any other type is
     * silently dropped. A list's element type is judged from its first element, so an empty list
     * throws on get(0). That exception is caught, the service is never started and false is
     * returned.
     */
    public static boolean sendCmdServiceMails(Context context, String cmd, ArrayList<TDataService> datas) {
        boolean ok = false;
        try {
            Intent intent = new Intent(context, ServiceMails.class);
            intent.setAction(cmd);
            if (datas != null && datas.size() > 0) {
                for (TDataService data : datas) {
                    if (data.data instanceof ArrayList) {
                        if (((ArrayList<?>) data.data).get(0) instanceof Integer) {
                            intent.putIntegerArrayListExtra(data.name, (ArrayList<Integer>) data.data);
                        } else if (((ArrayList<?>) data.data).get(0) instanceof String) {
                            intent.putStringArrayListExtra(data.name, (ArrayList<String>) data.data);
                        }
                    } else if (data.data instanceof Long) {
                        intent.putExtra(data.name, ((Long) data.data).longValue());
                    } else if (data.data instanceof Integer) {
                        intent.putExtra(data.name, (int) data.data);
                    } else if (data.data instanceof String) {
                        intent.putExtra(data.name, (String) data.data);
                    }
                }
            }
            context.startService(intent);
            ok = true;
        } catch (Exception ex) {
            GestionLog.logError("error StructFacilotab.sendCmdServiceMails : " + ex.getMessage());
        }
        return ok;
    }

    /**
     * Same extra packing as sendCmdServiceMails but aimed at ServiceSecurity. An empty ArrayList
     * value makes the call return false without starting the service.
     */
    public static boolean sendCmdServiceSecurity(Context context, String cmd, ArrayList<TDataService> datas) {
        boolean ok = false;
        try {
            Intent intent = new Intent(context, ServiceSecurity.class);
            intent.setAction(cmd);
            if (datas != null && datas.size() > 0) {
                for (TDataService data : datas) {
                    if (data.data instanceof ArrayList) {
                        if (((ArrayList<?>) data.data).get(0) instanceof Integer) {
                            intent.putIntegerArrayListExtra(data.name, (ArrayList<Integer>) data.data);
                        } else if (((ArrayList<?>) data.data).get(0) instanceof String) {
                            intent.putStringArrayListExtra(data.name, (ArrayList<String>) data.data);
                        }
                    } else if (data.data instanceof Long) {
                        intent.putExtra(data.name, ((Long) data.data).longValue());
                    } else if (data.data instanceof Integer) {
                        intent.putExtra(data.name, (int) data.data);
                    } else if (data.data instanceof String) {
                        intent.putExtra(data.name, (String) data.data);
                    }
                }
            }
            context.startService(intent);
            ok = true;
        } catch (Exception ex) {
            GestionLog.logError("error StructFacilotab.sendCmdServiceSecurity : " + ex.getMessage());
        }
        return ok;
    }

    /**
     * Sends nothing and returns false while no activity is attached. The static overload still
     * sends without an activity.
     */
    private boolean sendCmdServiceMails(String cmd, ArrayList<TDataService> datas) {
        if (activityApp != null) {
            return sendCmdServiceMails(contextApp, cmd, datas);
        }
        return false;
    }

    private void startServiceSecurity() {
        try {
            Intent intent = new Intent(contextApp, ServiceSecurity.class);
            contextApp.startService(intent);
        } catch (Exception ex) {
            GestionLog.logError("error StructFacilotab.startServiceSecurity : " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Starts the settings service by class name inside this app's own package.
     */
    public void startServiceSettings() {
        try {
            Intent intent = new Intent();
            intent.setClassName(contextApp.getApplicationContext().getPackageName(), "com.bratator.facilotabsettings.serviceSettings");
            contextApp.startService(intent);
        } catch (Exception ex) {
            GestionLog.logError("error StructFacilotab.startServiceSettings : " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Broadcast limited to the com.bratator.FacilotabS.market package, not a started service. The
     * extras follow the same type rules as sendCmdServiceMails, with the same empty-list failure.
     * Its error log names sendCmdServiceMails, so a failure here is logged under that name.
     */
    private static boolean sendCmdAgenda(Context context, String cmd, ArrayList<TDataService> datas) {
        boolean ok = false;
        try {
            Intent intent = new Intent();
            intent.setAction(cmd);
            if (datas != null && datas.size() > 0) {
                for (TDataService data : datas) {
                    if (data.data instanceof ArrayList) {
                        if (((ArrayList<?>) data.data).get(0) instanceof Integer) {
                            intent.putIntegerArrayListExtra(data.name, (ArrayList<Integer>) data.data);
                        } else if (((ArrayList<?>) data.data).get(0) instanceof String) {
                            intent.putStringArrayListExtra(data.name, (ArrayList<String>) data.data);
                        }
                    } else if (data.data instanceof Long) {
                        intent.putExtra(data.name, ((Long) data.data).longValue());
                    } else if (data.data instanceof Integer) {
                        intent.putExtra(data.name, (int) data.data);
                    } else if (data.data instanceof String) {
                        intent.putExtra(data.name, (String) data.data);
                    }
                }
            }
            intent.setPackage("com.bratator.FacilotabS.market");
            context.sendBroadcast(intent);
            ok = true;
        } catch (Exception ex) {
            GestionLog.logError("error StructFacilotab.sendCmdServiceMails : " + ex.getMessage());
        }
        return ok;
    }

    /**
     * Agenda commands go out only when manageFeatures reports that all module apps are installed.
     * Otherwise false is returned and nothing is broadcast.
     */
    private boolean sendCmdAgenda(String cmd, ArrayList<TDataService> datas) {
        if (manageFeatures != null && manageFeatures.isAllModuleAppInstalled()) {
            return sendCmdAgenda(contextApp, cmd, datas);
        }
        return false;
    }

    public void sendInfoChangeNotif() {
        ArrayList<TDataService> arr = new ArrayList<>();
        arr.add(new TDataService("CMD_RAPPEL", "SET_NOTIF_HOURS"));
        arr.add(new TDataService("START_NOTIF", accountCurrent.getParams().getParamsPerso().getTimeStartNotif()));
        arr.add(new TDataService("END_NOTIF", accountCurrent.getParams().getParamsPerso().getTimeStopNotif()));
        sendCmdAgenda("com.bratator.facilotabagenda.cmd", arr);
    }

    /**
     * The "1" cancel marker is added only when settings are opened after a cancel.
     */
    public void launchSettings(boolean isFromCancel) {
        try {
            Intent intent = new Intent();
            intent.setClassName(contextApp.getApplicationContext().getPackageName(), "com.bratator.facilotabsettings.SplashScreen");
            if (isFromCancel)
                intent.putExtra("KEY_CANCEL_ACTIVITY", "1");
            contextApp.startActivity(intent);
        } catch (Exception ex) {
            GestionLog.logError("error StructFacilotab.LaunchSettings : " + ex.getMessage());
        }
    }

    /**
     * Does nothing until a main activity exists. When the Cdip package is present, the install is
     * delegated to the market package by broadcast; otherwise the in-app updater runs.
     */
    public void launchInstallMaj(final boolean _isCdipForFTabManual) {
        if (miActivity != null && miActivity.getActivityMain() != null) {
            if (ManagerPackageInfo.isCdipInstall(miActivity.getActivityMain()))
                launchInstallMaj(_isCdipForFTabManual, contextApp);
            else
                ManageUpdate.LaunchUpdate(miActivity.getActivityMain(), new OnEventUpdateApp(miActivity.getActivityMain()));
        }
    }

    /**
     * _isCdipForFTabManual is not read here; the broadcast is the same either way.
     */
    private static void launchInstallMaj(final boolean _isCdipForFTabManual, Context ctx) {
        GestionLog.log("launchInstallMajCdip");
        Intent intent = new Intent();
        intent.setPackage("com.bratator.FacilotabS.market");
        intent.setAction(ctx.getString(R.string.CMD_START_SERVICE_SETTINGS_MANUAL));
        ctx.sendBroadcast(intent);
    }

    public static void setCanInstallAuto(boolean canInstallAuto, Context ctx) {
        Intent intent = new Intent();
        intent.setAction(ctx.getString(R.string.CMD_CAN_AUTO_INSTALL));
        intent.putExtra(ctx.getString(R.string.KEY_AUTO_INSTALL), canInstallAuto);
        intent.setPackage("com.bratator.FacilotabS.market");
        ctx.sendBroadcast(intent);
    }

    public void launchPowerOff() {
        Intent intent = new Intent();
        intent.setAction(contextApp.getString(R.string.CMD_POWER_OFF));
        intent.setPackage("com.bratator.FacilotabS.market");
        contextApp.sendBroadcast(intent);
    }


    public void setEnableDreamService(boolean enable) {
        setEnableDreamService(enable, null);
    }

    public void setEnableDreamService(boolean enable, String dreamClassName) {
        setEnableDreamService(contextApp, enable, dreamClassName);
    }

    /**
     * The dream class name is added only when enabling. A disable broadcast carries only the flag.
     */
    public static void setEnableDreamService(Context ctx, boolean enable, String dreamClassName) {
        Intent intent = new Intent();
        intent.setAction(ctx.getString(R.string.CMD_DREAM_SERVICE));
        intent.putExtra(ctx.getString(R.string.KEY_DREAM_ENABLE), enable);
        if (enable && dreamClassName != null) {
            intent.putExtra(ctx.getString(R.string.KEY_DREAM_CLASS), dreamClassName);
        }
        intent.setPackage("com.bratator.FacilotabS.market");
        ctx.sendBroadcast(intent);
    }

}
