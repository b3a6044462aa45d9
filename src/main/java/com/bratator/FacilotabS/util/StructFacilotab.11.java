package com.bratator.FacilotabS.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.bratator.FacilotabS.BaseSplitActivity;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.gestionViews.InterfaceViews;
import com.bratator.FacilotabS.gestionViews.ManagerInterface;
import com.bratator.FacilotabS.gestionViews.ViewBrowserFolders;
import com.bratator.FacilotabS.util.Mail.StructDataMessage;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionImage;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.GestionStorage;
import com.bratator.utils.GestionWS;
import com.bratator.utils.Licence.InAppBilling.ControlInAppBilling;
import com.bratator.utils.Licence.InAppBilling.OnPurchaseListener;
import com.bratator.utils.Licence.ManageLicence;
import com.bratator.utils.Licence.StructInfoLicence;
import com.bratator.utils.ManageUpdate;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.Storage.FileManager;
import com.bratator.utils.Storage.ManageDisk;
import com.bratator.utils.SystemInfos;
import com.bratator.utils.alarm.GestionAlarm;
import com.bratator.utils.language.LanguageManager;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class StructFacilotab implements FileManager.InterfaceFileManager {
    private BaseSplitActivity activityApp;
    private Context contextApp;
    private ManagerInterface miGlobal;

    private GestionStorage gs;

    private Handler handler;
    private LanguageManager lm;
    private ManageLicence manageLicence;
    private Map<Integer, Dialog> listMsg;
    private int idMsg;

    private GestionAlarm gestionAlarm;

    public interface EventCGU {
        public void OnUpdate(boolean isUpdateExist);
    }

    private class SetWallpaper extends Thread {
        private StructAccount account;

        public SetWallpaper(StructAccount account) {
            this.account = account;
        }

        /**
         * The executor is ignored and a dedicated thread is started. The name keeps the AsyncTask
         * style calling code.
         */
        public void executeOnExecutor(Executor defaultThreadPoolExecutor) {
            start();
        }

        @Override
        public void run() {
            try {
                Boolean retour = doInBackground();
                onPostExecute(retour);
            } catch (Exception ex) {
                GestionLog.logWarning("error StructFacilotab.SetWallpaper.run : " + ex.getMessage());
            }
            // The thread is already ending at this point, so interrupting it only sets its own
            // flag.
            interrupt();
        }

        private int getTypeRessources() {
            switch (account.getParams().getParamsPerso().getTypeFondEcran()) {
                case 0: return R.attr.Wallpaper1;
                case 1: return R.attr.Wallpaper2;
                case 2: return R.attr.Wallpaper3;
                case 3: return R.attr.Wallpaper4;
                case 4: return R.attr.Wallpaper5;
                default: return -1;
            }
        }

        protected Boolean doInBackground(String... params) {
            boolean retour = false;
            try {
                if (miGlobal != null) {
                    StructDatasWallpaper retourWP = new StructDatasWallpaper();
                    retourWP.id_ressource_wallpaper = getTypeRessources();
                    // Wallpaper type 0 to 4 maps to a theme attribute; -1 uses the partner image
                    // and -2 the gallery image. Any other negative value leaves img null, so the
                    // result is false and a retry follows.
                    if (account.getParams().getParamsPerso().getTypeFondEcran() >= 0) {
                        retourWP.img = miGlobal.getDrawableFromAttrId(retourWP.id_ressource_wallpaper);
                    } else if (account.getParams().getParamsPerso().getTypeFondEcran() == -1) {
                        retourWP.img = getPartner().getWallpaper64Drawable();
                        retourWP.imgBmpStream = GestionImage.getInputStreamFromDrawable(retourWP.img);
                    } else if (account.getParams().getParamsPerso().getTypeFondEcran() == -2) {
                        // Busy-waits in 100 ms steps until the background view has a measured
                        // width; the gallery image is decoded to that size, and a width that never
                        // becomes non-zero keeps this thread looping.
                        while (miGlobal.getWidthBackground() == 0) {
                            sleep(100);
                        }
                        retourWP.img = account.getDrawbleWallpaperGalerySelected(activityApp, miGlobal.getWidthBackground(), miGlobal.getHeightBackground());
                        retourWP.imgBmpStream = GestionImage.getInputStreamFromDrawable(retourWP.img);
                    }
                    // Called before the file save so the screen and system wallpaper update even
                    // if writing wallpaper.jpeg fails.
                    onProgressUpdate(retourWP);
                    GestionImage.saveDrawbleToFile(retourWP.img, StructFacilotab.getPathDocFacilotab(contextApp) + "wallpaper.jpeg");
                    // A null drawable counts as failure, which makes onPostExecute schedule
                    // another attempt.
                    retour = retourWP.img != null;
                } else {
                    // With no interface manager there is nothing to draw on, so this counts as
                    // success and stops the retry loop.
                    retour = true;
                }
            } catch (Exception e) {
                GestionLog.logError("SetWallpaper.doInBackground : " + e.getMessage());
                e.printStackTrace();
            }
            return retour;
        }

        protected void onProgressUpdate(final StructDatasWallpaper... values) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A drawable with zero intrinsic width is skipped so the current
                        // background is kept rather than replaced with an empty image.
                        if (values[0].img != null && values[0].img.getIntrinsicWidth() > 0) {
                            setBackground(values[0].img);
                        }
                    } catch (Exception ex) {
                        GestionLog.logError("SetWallpaper.onProgressUpdate : " + ex.getMessage());
                    }
                }
            });
            try {
                // The system wallpaper is set from this background thread, outside the posted
                // Runnable. Theme wallpapers go by resource id; types -1 and -2 use the stream
                // built from the drawable.
                if (account.getParams().getParamsPerso().isActiveSystemWallpaper()) {
                    // Gallery and partner types return id -1 from getTypeRessources, which selects
                    // the stream branch.
                    if (values[0].id_ressource_wallpaper != -1) {
                        SystemInfos.setWallpaper(values[0].id_ressource_wallpaper, contextApp);
                    } else{
                        SystemInfos.setWallpaper(values[0].imgBmpStream, contextApp);
                    }
                }
            } catch (Exception ex) {
                GestionLog.logError("SetWallpaper.onProgressUpdate setWallpaper: " + ex.getMessage());
            }
        }

        /**
         * On failure a new SetWallpaper is started after 2000 ms for the account current at that
         * moment, not the one this task was built with. Retries repeat every 2 s until one
         * succeeds.
         */
        protected void onPostExecute(final Boolean aBoolean) {
            // The Handler is the one held by the outer class, so the delay and the retry start run
            // on its thread.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!aBoolean) {
                        new SetWallpaper(getAccountCurrent()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }, 2000);
        }
    }
    private class RApplyBackground implements Runnable {
        StructAccount account;

        public RApplyBackground(StructAccount account) {
            this.account = account;
        }

        @Override
        public void run() {
            new SetWallpaper(account).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private class StructDatasWallpaper {
        Drawable img;
        int id_ressource_wallpaper;
        InputStream imgBmpStream;
    }

    private class MajSerialInfos extends Thread {
        StructAccount account;
        public MajSerialInfos(StructAccount account) {
            this.account = account;
        }

        /**
         * The executor is ignored; each call starts its own thread.
         */
        public void executeOnExecutor(Executor defaultThreadPoolExecutor) {
            start();
        }

        @Override
        public void run() {
            try{
                Boolean retour = doInBackground();
                // The result is not acted on; failures are only logged inside doInBackground.
                retour.booleanValue();
            } catch (Exception ex) {
                GestionLog.logWarning("error MajSerialInfos.run : " + ex.getMessage());
            }
        }

        protected Boolean doInBackground(String... params) {
            boolean retour = false;
            try {
                String macAddress = SystemInfos.getAddressMacFromNetwork(contextApp);
                // Without a MAC address nothing is sent, and retour stays false.
                if (macAddress != null) {
                    retour = GestionWS.sendMajInfosSerial(account, SystemInfos.getSerial(contextApp), macAddress);
                    if (retour) {
                        // The MAC is stored per normalised mail only after the server accepted it,
                        // so a failed send leaves the previous value.
                        SharedInfosPrefs.setData("MAC_INFO_" + account.getMailNorm(), macAddress, contextApp);
                    }
                }
            } catch (Exception e) {
                GestionLog.logError("MajSerialInfos.doInBackground : " + e.getMessage());
            }
            return retour;
        }

    }

    private class ActiveCodeFacilotab implements GestionMessage.Function{
        @Override
        public void runFunction() {
            try{
                launchWriteCodeActivation();
            }catch(Exception ex){
                GestionLog.logError("error StructFacilotab.ActiveCodeFacilotab : " + ex.getMessage());
            }
        }
    }

    private class GetCodeFacilotab implements GestionMessage.Function{
        @Override
        public void runFunction() {
            try{
                ManagerPackageInfo.launchUrl(contextApp.getString(R.string.url_activ_tab), "com.bratator.facilotabweb", contextApp);
            }catch(Exception ex){
                GestionLog.logError("error StructFacilotab.GetCodeFacilotab : " + ex.getMessage());
            }
        }
    }

    private class ActionDismissGeneral implements GestionMessage.Function{
        private int idMsg;
        private GestionMessage.Function fctDismissBase;

        public ActionDismissGeneral(int _idMsg, GestionMessage.Function _fctDismissBase){
            idMsg = _idMsg;
            fctDismissBase = _fctDismissBase;
        }

        @Override
        public void runFunction() {
            try{
                if(fctDismissBase != null){
                    fctDismissBase.runFunction();
                }
                // Removes this dialog's entry from listMsg after the caller's dismiss action has
                // run, so the map only holds open dialogs.
                if(listMsg.containsKey(idMsg)){
                    listMsg.remove(idMsg);
                }
            } catch (Exception ex) {
                GestionLog.logError("ActionDismissGeneral.runFunction : " + ex.getMessage());
            }
        }
    }

    private class RSendAddUsers implements Runnable{
        @Override
        public void run() {
            prepareSendAddUserWaiting();
        }
    }

    private class RControlPurchase implements Runnable{
        @Override
        public void run() {
            controlPurchases();
        }
    }

    private class OnEventPurchase implements OnPurchaseListener{
        private final boolean isControlActive;

        public OnEventPurchase(boolean _isControlActive){
            isControlActive = _isControlActive;
        }

        @Override
        public OnPurchaseListener setSkuCurrent(String productSkuAndroid) {
            return this;
        }

        @Override
        public String getCurrentPurchaseSku() {
            return null;
        }

        @Override
        public boolean onPurchaseComplete(Purchase purchase) {
            // A purchase with several products is checked once per product, so it can trigger
            // several refreshes or downloads.
            for(String purchaseComplete : purchase.getProducts()) {
                ControlInAppBilling.TProductType productType = ControlInAppBilling.TProductType.getProductType(purchaseComplete);
                // Because && binds tighter than ||, a null manageLicence always takes this branch.
                // Otherwise the licence must be active and, for a CompV6 product, CompV6 access
                // must be granted. If not, the licence is downloaded again and the view is
                // refreshed later in LoadedLicence.
                if (manageLicence == null || manageLicence.activLicenceActivation() &&
                        (productType == null || !productType.isCompV6() ||
                        manageLicence.hasAccessCompV6())) {
                    // The view is refreshed only when this listener was created with control
                    // active.
                    if (isControlActive) {
                        refreshViewCurrent();
                    }
                } else {
                    manageLicence.setOnInfoLoaded(new LoadedLicence());
                    manageLicence.downloadLicence(false);
                }
            }
            // Always reports the purchase as handled, whatever the licence state.
            return true;
        }

        @Override
        public void onPurchasePending(Purchase purchase) {

        }

        @Override
        public void onPurchaseVerification() {

        }

        @Override
        public void onErrorPurchase(int errorCode) {
        }

        @Override
        public String getEmailUserPurchase() {
            return getEmailPurchase();
        }

        @Override
        public String getLanguageUserPurchase() {
            return getAccountCurrent().getLang();
        }

        @Override
        public void onErrorServer(int errorCode) {
        }

    }

    private class LoadedLicence implements ManageLicence.OnInfoLoaded{
        @Override
        public void onInfoLoaded(StructInfoLicence structInfoLicence) {
            if (structInfoLicence != null && structInfoLicence.is_activated() &&
                    manageLicence != null && manageLicence.activLicenceActivation()) {
                // Once the licence is activated the purchase listener is removed, so later
                // purchase events no longer refresh the view.
                getControlInAppBilling().setOnControlPurchaseListener(null);
                refreshViewCurrent();
            }
        }
    }

    private class ActionOpenUsb implements GestionMessage.Function{
        @Override
        public void runFunction() {
            try{
                //on ouvre l'explorateur sur la clé
                if(miGlobal != null){
                    FileManager device = null;
                    // The browser opens on the first device reporting USB; with none nothing is
                    // shown.
                    for(FileManager curDevice : gs.getListDevice()){
                        if(curDevice.isOnUSB()){
                            device = curDevice;
                            break;
                        }
                    }
                    if(device != null){
                        miGlobal.setCanClick(true);
                        miGlobal.showView(ManagerInterface.TShowView.tsvBrowserFolders,
                                new InterfaceViews.DatasView(ViewBrowserFolders.TDataView.tdvStartFolder, device),
                                new InterfaceViews.DatasView(ViewBrowserFolders.TDataView.tdvShowSubDirectory, true),
                                new InterfaceViews.DatasView(ViewBrowserFolders.TDataView.tdvShowOnly, false));
                    }
                }
            }catch(Exception ex){
                GestionLog.logError("StructFacilotab.ActionOpenUsb.runFunction : " + ex.getMessage());
            }
        }
    }

    private class InitDataDemo extends Thread {
        StructAccount accountInitDataDemo;
        public InitDataDemo(StructAccount account) {
            super();
            accountInitDataDemo = account;
        }

        /**
         * The executor is ignored; each call starts its own thread.
         */
        public void executeOnExecutor(Executor defaultThreadPoolExecutor) {
            start();
        }

        @Override
        public void run() {
            try{
                Object retour = doInBackground(null);
                onPostExecute(retour);
            } catch (Exception ex) {
                GestionLog.logWarning("error StructFacilotab.InitDataDemo.run : " + ex.getMessage());
            }
        }

        protected Object doInBackground(Object ... params) {
            try{
                // All demo data steps depend on the demo assets being prepared first; on failure
                // the account is left unchanged, but the init message is still dismissed.
                if(prepareAssetsDemo(lm.getValidLocaleTablet().getLanguage())) {
                    prepareDataMailDemo(accountInitDataDemo, lm.getValidLocaleTablet().getLanguage());
                    prepareDatasWeb(accountInitDataDemo, contextApp);
                    addDataSignature(accountInitDataDemo);
                    prepareDatasContactDemo(accountInitDataDemo);
                    prepareParamsDefaultDemo(accountInitDataDemo);

                    // Shortcut names depend on the ephemeris setting and the Facilotab language,
                    // so this runs after the default parameters are set.
                    accountInitDataDemo.getGestionDatasShortcuts(null).renameFacilotabShortcutBase(!accountInitDataDemo.getParams().getParamsPerso().isShowEphemeris(), accountInitDataDemo.getLangFacilotab());
                    accountInitDataDemo.getGestionDatasApps().controlOldFilesApps();
                }
            } catch (Exception ex) {
                GestionLog.logError("InitDataDemo.doInBackground : " + ex.getMessage());
            }
            return null;
        }

        /**
         * Posted to the handler because dismissing a dialog must happen on the UI thread; this
         * runs even when preparation failed.
         */
        protected void onPostExecute(Object o) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissMsgInitDemo();
                }
            });
        }
    }

    /**
     * Static so it holds only the Context, not the enclosing StructFacilotab.
     */
    private static class OnEventUpdateApp implements ManageUpdate.OnEventUpdate{
        private final Context ctx;

        public OnEventUpdateApp(Context _ctx){
            ctx = _ctx;
        }

        @Override
        public void OnUpdateExist(boolean isUpdateExist) {
            GestionLog.log("OnUpdateExist : " + isUpdateExist);
            setMajExist(ctx, isUpdateExist);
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

    private class LoadListDiapoForReveil implements StructAccount.OnLoadListDatas{
        @Override
        public void onLoaded(final List<StructDataMessage> _list) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try{
                        // A non-empty slideshow list arms the alarm; an empty one turns off the
                        // alarm with this fixed id.
                        if(_list.size() > 0){
                            prepapreAlarmDiapo(true);
                        }else{
                            //Suppr Alarm
                            gestionAlarm.deactiveAlarm(20170905);
                        }
                    }catch(Exception ex){
                        GestionLog.logError(contextApp, ex, "StructFacilotab.LoadListDiapoForReveil.run : " + ex.getMessage());
                    }
                }
            });
        }
    }

    private class ThreadCleanCache extends Thread{
        @Override
        public void run() {
            try{
                cleanImagesRssInformations();
            }catch(Exception ex){
                GestionLog.logError("ThreadCleanCache.run : " + ex.getMessage());
                ex.printStackTrace();
            }
            // The next run is scheduled even when cleaning threw, so the daily cycle keeps going.
            launchNextControl();
            interrupt();
        }

        private void launchNextControl(){
            try{
                //Relance dans un jour
                Handler handlerCleanCache = new Handler(Looper.getMainLooper());
                handlerCleanCache.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new ThreadCleanCache().start();
                    }
                }, GestionDate.NB_MILLISECONDE_PER_DAY);
            }catch(Exception ex){
                GestionLog.logError("ThreadCleanCache.launchNextControl : " + ex.getMessage());
                ex.printStackTrace();
            }
        }

        private void cleanImagesRssInformations(){
            cleanFilesOld(ManageDisk.getFile(contextApp, null, "RssInfos/images/", ManageDisk.TFolder.tfCache));
        }

        private void cleanFilesOld(File fileStart){
            // listFiles returns null for an unreadable folder, and the loop then throws; the error
            // is caught in run.
            if(fileStart.isDirectory()){
                File[] listeFichierSuppr = fileStart.listFiles();
                for(File curFile : listeFichierSuppr){
                    cleanFilesOld(curFile);
                }
            }else{
                // Files older than seven days by last modification are deleted. For example, a
                // file changed 8 days ago gives about 8 x 86,400,000 ms, which exceeds 604,800,000
                // ms. Directories are kept even when emptied.
                if(GestionDate.getTimeToday() - fileStart.lastModified() > (7 * GestionDate.NB_MILLISECONDE_PER_DAY)){
                    fileStart.delete();
                }
            }
        }
    }

    private enum TStatusRemove {
        tsrStart,
        tsrError
    }

}
