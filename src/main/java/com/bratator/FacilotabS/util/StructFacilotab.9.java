package com.bratator.FacilotabS.util;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import com.bratator.FacilotabS.BaseSplitActivity;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.gestionViews.InterfaceViews;
import com.bratator.FacilotabS.gestionViews.ManagerInterface;
import com.bratator.FacilotabS.gestionViews.ViewParameters;
import com.bratator.utils.Features.EventsInstalls;
import com.bratator.utils.Features.StructFeature;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.Licence.ManageLicence;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.Storage.FileManager;
import com.bratator.utils.Storage.UsbDocumentProvider;
import com.bratator.utils.SystemInfos;
import com.bratator.utils.language.LanguageManager;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class StructFacilotab implements FileManager.InterfaceFileManager {

    private ManagerInterface miActivity = null;
    private ManagerInterface miGlobal = null;
    private Handler handler = null;
    private ControleInstallation controleInstallation = null;
    private LanguageManager lm = null;

    private List<StructAccount> listAccounts = null;
    private StructPartner partner = null;
    private boolean isCurrentInstallFeature = false;

    private BaseSplitActivity activityApp = null;
    private Context contextApp = null;
    private UsbDocumentProvider.OnEventsUsb onEventUsbForView = null;
    
    private ManageLicence manageLicence = null;

    private class EventsUsb implements UsbDocumentProvider.OnEventsUsb {

        @Override
        public void onUsbInsered(boolean isInsertUsb) {
            try {
                // The view listener is told first, so it is kept in sync even if building the
                // message throws.
                if (onEventUsbForView != null)
                    onEventUsbForView.onUsbInsered(isInsertUsb);

                if (isInsertUsb) {
                    HashMap<Integer, Integer> listBtn = new HashMap<>();
                    listBtn.put(R.string.BTN_POS_RIGHT, R.string.BTN_YES);
                    listBtn.put(R.string.BTN_POS_LEFT, R.string.BTN_NO);

                    HashMap<Integer, GestionMessage.Function> listAction = new HashMap<>();
                    listAction.put(R.string.BTN_POS_RIGHT, new ActionOpenUsb());

                    // The only action is on the right button (yes), which opens the USB storage;
                    // the left button (no) just closes the message.
                    showMessage(null, contextApp.getString(R.string.msg_open_usb), listBtn, listAction, false, false);
                }
            } catch (Exception e) {
                GestionLog.logError("StructFacilotab.EventsUsb.onUsbInsered : " + e.getMessage());
            }
        }

        @Override
        public void onUsbRemoved() {
            if (onEventUsbForView != null)
                onEventUsbForView.onUsbRemoved();
        }
    }

    private class EventsInstallsFeatures implements EventsInstalls {

        @Override
        public void OnStartInstall(StructFeature feature) {
            isCurrentInstallFeature = true;
        }

        @Override
        public void OnFailure(boolean isDeleted, final int errorCode) {
            isCurrentInstallFeature = false;
            // The failure callback may come from another thread, so the toast is posted to the
            // handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Only error code -10 produces a toast (insufficient storage); any other
                        // code only clears the install flag.
                        if (errorCode == -10) {
                            // The activity is preferred as the context when present; with neither
                            // activity nor application context, nothing is shown.
                            Context context = (activityApp == null) ? contextApp : (Context) activityApp;
                            if (context != null)
                                GestionMessage.ShowToast(context, context.getString(R.string.loading_module_error_insufficient_storage), 20f);
                        }

                    } catch (Exception e) {
                        GestionLog.logError("StructFacilotab.EventsInstallsFeatures.OnFailure : " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void OnInstalled() {
            isCurrentInstallFeature = false;
            // Once a feature is installed, the installation check starts again so that any
            // remaining features are handled.
            startControlInstallFeatures();
        }

        @Override
        public void OnSuccess() {

        }

        @Override
        public void OnComplete() {

        }

        @Override
        public void OnInstallLargeModule(boolean isInstallLargeModule) {

        }
    }

    private class ActiveKeyboardFacilotab implements GestionMessage.Function {
        private boolean currentDefaultKeyboard = false;
        private boolean currentEnabledKeyboard = false;
        private RControleEnd rControleEnd = null;
        private RControleSelect rControleSelect = null;
        private Handler handler = null;

        @Override
        public void runFunction() {
            try {

                if (!SystemInfos.isDefaultKeyboard(contextApp, "com.bratator.FacilotabS.market/com.bratator.keyboardFacilotabS.CDIPSoftKeyboard")) {

                    // This records whether the keyboard still has to be enabled; it is true only
                    // when it is not enabled yet, so the polling first waits for the enable step.
                    currentEnabledKeyboard = !SystemInfos.isKeyboardEnabled(contextApp, "com.bratator.FacilotabS.market/com.bratator.keyboardFacilotabS.CDIPSoftKeyboard");
                    currentDefaultKeyboard = true;

                    if (!StructFacilotab.isSettingsSystemAccess(contextApp, true)) {
                        // Handler and runnables are created once and then reused; on a later call
                        // the pending checks are removed first so that two polling chains never
                        // run in parallel.
                        if (handler == null) {
                            handler = new Handler(Looper.getMainLooper());
                            rControleEnd = new RControleEnd();
                            rControleSelect = new RControleSelect();
                        } else {
                            handler.removeCallbacks(rControleEnd);
                            handler.removeCallbacks(rControleSelect);
                        }

                        // The end check fires 2 minutes (120000 ms) after the prompt; it stops
                        // polling and asks again about activating the keyboard if the user has not
                        // finished by then.
                        handler.postDelayed(rControleEnd, 1000 * 60 * 2);
                        // Polling runs every 3 seconds (3000 ms) and reschedules itself until the
                        // keyboard is default or the end check fires.
                        handler.postDelayed(rControleSelect, 1000 * 3);
                    }

                    launchSetDefaultKeyboard("com.bratator.FacilotabS.market/com.bratator.keyboardFacilotabS.CDIPSoftKeyboard");

                } else {
                    currentDefaultKeyboard = false;
                    currentEnabledKeyboard = false;
                    if (rControleEnd != null)
                        handler.removeCallbacks(rControleEnd);
                    if (rControleSelect != null)
                        handler.removeCallbacks(rControleSelect);

                }
            } catch (Exception e) {
                GestionLog.logError("error StructFacilotab.ActiveKeyboardFacilotab : " + e.getMessage());
            }
        }


        private class RControleSelect implements Runnable {
            private Dialog msgback = null;
            private int nbControlMsg = 0;

            @Override
            public void run() {
                // The keyboard is still not enabled: the message is shown again only if none was
                // shown yet, or if the previous one was closed and more than 10 polls (about 30
                // seconds) have passed since.
                if (currentEnabledKeyboard && !SystemInfos.isKeyboardEnabled(contextApp, "com.bratator.FacilotabS.market/com.bratator.keyboardFacilotabS.CDIPSoftKeyboard")) {

                    // No message is shown while the "in_app" flag is set; polling still continues.
                    if (!SharedInfosPrefs.getDataBoolean("in_app", contextApp, false)) {
                        if (msgback == null || (!msgback.isShowing() && nbControlMsg > 10)) {
                            //On remet le controle pour un peu plus tard
                            handler.removeCallbacks(rControleEnd);
                            handler.postDelayed(rControleEnd, 1000 * 60 * 2);

                            nbControlMsg = 0;
                            HashMap<Integer, Integer> listBtn = new HashMap<>();
                            listBtn.put(R.string.BTN_POS_CENTER, R.string.BTN_CONTINUE);
                            msgback = showMessage(null, String.format(contextApp.getString(R.string.msg_set_enable_keyboard), contextApp.getString(R.string.ime_name)), listBtn, null, false, false);
                        } else
                            nbControlMsg++;
                    }

                    handler.postDelayed(rControleSelect, 1000 * 3);
                } else if (currentEnabledKeyboard && SystemInfos.isKeyboardEnabled(contextApp, "com.bratator.FacilotabS.market/com.bratator.keyboardFacilotabS.CDIPSoftKeyboard")) {

                    // With "in_app" set, runFunction is run again with currentEnabledKeyboard
                    // false, which reschedules the checks and opens the default selection.
                    if (SharedInfosPrefs.getDataBoolean("in_app", contextApp, false)) {
                        currentEnabledKeyboard = false;
                        runFunction();
                    } else {
                        // Otherwise the user is sent back to the launcher activity; the fallback
                        // message is shown only when that launch fails and no message is visible,
                        // at most once per 4 polls.
                        if (!ManagerPackageInfo.launchClass("com.bratator.lanceurFacilotabS.Accueil", contextApp)) {

                            if (msgback == null || (!msgback.isShowing() && nbControlMsg > 3)) {
                                nbControlMsg = 0;
                                HashMap<Integer, Integer> listBtn = new HashMap<>();
                                listBtn.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
                                msgback = showMessage(null, contextApp.getString(R.string.msg_back_facilotab), listBtn, null, false, false);
                            } else
                                nbControlMsg++;

                        } else
                            nbControlMsg++;

                        handler.postDelayed(rControleSelect, 1000 * 3);
                    }

                    //On remet le controle pour un peu plus tard
                    handler.removeCallbacks(rControleEnd);
                    handler.postDelayed(rControleEnd, 1000 * 60 * 2);


                } else if (currentDefaultKeyboard && SystemInfos.isDefaultKeyboard(contextApp, "com.bratator.FacilotabS.market/com.bratator.keyboardFacilotabS.CDIPSoftKeyboard")) {
                    currentDefaultKeyboard = false;

                    handler.removeCallbacks(rControleEnd);
                    handler.removeCallbacks(rControleSelect);
                } else {
                    // The state is not decided yet, so the check runs again in 3 seconds.
                    handler.postDelayed(rControleSelect, 1000 * 3);
                }
            }
        }

        private class RControleEnd implements Runnable {

            @Override
            public void run() {
                // The user is asked again only if a step was left unfinished; otherwise this run
                // does nothing.
                if ((currentEnabledKeyboard || currentDefaultKeyboard)) {
                    if (rControleEnd != null)
                        handler.removeCallbacks(rControleEnd);
                    if (rControleSelect != null)
                        handler.removeCallbacks(rControleSelect);

                    showMessageActiveKeyboardFacilotab();
                }
            }
        }
    }

    private class NoActiveKeyboardFacilotab implements GestionMessage.Function {

        @Override
        public void runFunction() {
            try {
                // Refusing is stored so that the keyboard activation request can be kept from
                // being repeated.
                SharedInfosPrefs.setDataBoolean("KEY_CANCEL_FEYBOARD", true, contextApp);
            } catch (Exception e) {
                GestionLog.logError("error StructFacilotab.NoActiveKeyboardFacilotab : " + e.getMessage());
            }
        }
    }

    public interface OnConfigPartner {
        void onFinish(boolean isValide);

        void onError(GestionXmlPartner.TStatusPartner status);
    }

    private class OnEventPartner implements GestionXmlPartner.OnEvent {
        private OnConfigPartner onConfigPartner = null;
        private boolean isNewCode = false;

        public OnEventPartner(OnConfigPartner onConfigPartner, boolean isNewCode) {
            this.onConfigPartner = onConfigPartner;
            this.isNewCode = isNewCode;
        }

        @Override
        public void onFinish(boolean isValidePartner) {
            try {
                // A valid partner reloads the account configuration; an invalid one reports
                // failure at once without reloading anything.
                if (isValidePartner)
                    reloadConfigAccountCurrent(isNewCode);
                else
                    sendFinish(false, isNewCode);
            } catch (Exception e) {
                GestionLog.logError("Error StructFacilotab.OnEventPartner.onFinish: " + e.getMessage());
            }
        }

        @Override
        public void onError(GestionXmlPartner.TStatusPartner status) {
            sendError(status);
        }

        @Override
        public boolean isNew() {
            return isNewCode;
        }

        private void sendFinish(final boolean isValide, final boolean isNewCode) {
            if (onConfigPartner != null) {
                final HashMap<Integer, Integer> listBtn = new HashMap<Integer, Integer>();
                listBtn.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);

                // Listener calls are always made on the main thread, through the activity when one
                // exists and otherwise through a main-looper handler.
                if (miActivity != null) {
                    miActivity.getActivityMain().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The confirmation with the partner code is shown only for a newly
                            // entered code that turned out valid.
                            if (isNewCode && isValide) {
                                showMessage(null, String.format(contextApp.getString(R.string.msg_valid_select_partner), getPartner().getCode()), listBtn, null, false, false);
                            }

                            onConfigPartner.onFinish(isValide);
                        }
                    });
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (isNewCode && isValide) {
                                showMessage(null, String.format(contextApp.getString(R.string.msg_valid_select_partner), getPartner().getCode()), listBtn, null, false, false);
                            }

                            onConfigPartner.onFinish(isValide);
                        }
                    });
                }
            }
        }

        private void sendError(final GestionXmlPartner.TStatusPartner statusService) {
            if (onConfigPartner != null) {
                if (miActivity != null) {
                    miActivity.getActivityMain().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onConfigPartner.onError(statusService);
                        }
                    });
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            onConfigPartner.onError(statusService);
                        }
                    });
                }
            }
        }

        private void reloadConfigAccountCurrent(boolean isNewCode) throws Exception {
            StructFacilotab.this.reloadPartner();
            prepareInfosPartnerDefault(getAccountCurrent(), true, isNewCode);
            StructFacilotab.this.loadListApplication();
            // When partner data still has to be prepared, completion is reported by the
            // installation check started 500 ms later and not here; any pending check is removed
            // so only one runs.
            if (getPartner().needPrepareDatas(contextApp)) {
                if (controleInstallation != null)
                    handler.removeCallbacks(controleInstallation);

                controleInstallation = new ControleInstallation(onConfigPartner, isNewCode);
                handler.postDelayed(controleInstallation, 500);

            } else
                sendFinish(true, isNewCode);
        }
    }

    private class OnEventLanguage implements LanguageManager.OnEvent {
        @Override
        public void OnSetLanguage(String localStr, boolean changeLanguageDevice) {
            if (activityApp != null){
                Configuration config = activityApp.getBaseContext().getResources().getConfiguration();
                Locale locale = LanguageManager.getLocalFromLocalStr(localStr);
                config.setLocale(locale);
                // setLocales and LocaleList exist only from API 24; before that, setLocale alone
                // sets the locale.
                if (Build.VERSION.SDK_INT >= 24){
                    config.setLocales(new LocaleList(locale));
                }
                activityApp.getBaseContext().getResources().updateConfiguration(config, activityApp.getBaseContext().getResources().getDisplayMetrics());
            }

            // The interface is updated even when there is no activity, so application-level state
            // still follows the new language.
            updateInterfaceForLanguage(localStr, changeLanguageDevice, false);
        }

    }

    private class ExpirationLicence implements ManageLicence.OnExpiration {
        @Override
        public void onExpiration(final int nbDayExpiration) {
            // Expiration may be reported outside the main thread, so the message is posted to the
            // handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showMessageLicenceLimite(nbDayExpiration);
                }
            });
        }

        @Override
        public void onNeedEmailActivation() {
            try{
                if(listAccounts.size() > 0){
                    StructAccount account = null;
                    // An admin account wins at once; otherwise the first account that qualifies is
                    // kept. Demo, temporary and invalid accounts are never used.
                    for (StructAccount structAccount : listAccounts) {
                        if(!structAccount.isMailDemo()
                                && !structAccount.isMailTemp()
                                && structAccount.getIsValidAccount()
                                && (structAccount.isAdmin() || account == null)){
                            if(structAccount.isAdmin()) {
                                account = structAccount;
                                break;
                            }

                            account = structAccount;
                        }
                    }

                    // If no account qualifies, no activation email is sent.
                    if(account != null){
                        manageLicence.sendUpdateEmailTransfert(account.getEmail(), lm.getValidLocaleTablet(true).getCountry(), null);
                    }
                }
            }catch (Exception e){
                GestionLog.logError("Error StructFacilotab ExpirationLicence.onNeedEmailActivation: " + e.getMessage());
            }
        }
    }

    private class ShowPrintParams implements GestionMessage.Function {
        @Override
        public void runFunction() {
            try {
                // Printer parameters open only when no activity manager exists or the standby view
                // is present; otherwise nothing happens.
                if(miActivity == null || miActivity.existView(ManagerInterface.TShowView.tsvVeilleMode1et2)){
                    // If a parameters password is set, the access view is shown first; otherwise
                    // the parameters open directly with full access and no back button.
                    if(getAccountCurrent().passwordParamsExist())
                        miGlobal.showView(ManagerInterface.TShowView.tsvAccessParams, new InterfaceViews.DatasView(ViewParameters.TIntiParams.tipPrinter));
                    else {
                        miGlobal.showView(ManagerInterface.TShowView.tsvParameters,
                                new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipInitType, ViewParameters.TIntiParams.tipPrinter, true),
                                new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipAcces, ViewParameters.TAccess.taAll, true),
                                new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipShowBtnBack, false, true));
                    }
                }
            } catch (Exception e) {
                GestionLog.logError("error StructFacilotab.ShowPrintParams : " + e.getMessage());
            }
        }
    }


}
