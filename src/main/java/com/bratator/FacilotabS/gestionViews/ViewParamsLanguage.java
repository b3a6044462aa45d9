/*
 * Drives a settings screen where the user picks either the device's system language or the app's
 * own language, in a normal edit mode or a first-setup mode. setDataView decides the mode,
 * prepareInteraction binds the views and the list once, and prepareActionView shows either the
 * edit panel with two "modify" buttons or the selection list. The touch listeners switch to the
 * list. OnTouchLangList then saves the picked locale and, in setup mode, moves on to account or
 * activation screens. One Handler runs three repeating tasks: reloading an empty language list,
 * polling the licence state and scanning devices for an INI code. hideView cancels all three.
 */
package com.bratator.FacilotabS.gestionViews;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.GestionList;
import com.bratator.FacilotabS.util.StructFacilotab;
import com.bratator.utils.GestionLog;
import com.bratator.utils.Licence.ManageLicence;
import com.bratator.utils.Licence.StructInfoLicence;
import com.bratator.utils.ManageFilesINI;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.Storage.FileManager;
import com.bratator.utils.SystemInfos;
import com.bratator.utils.language.LanguageManager;
import com.bratator.utils.language.StructLanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class ViewParamsLanguage implements InterfaceViews {

    /**
     * Its only value is tdvInitTab, the one accepted by setDataView, which tests for ordinal 0.
     */
    public enum TDataView {
        tdvInitTab
    }

    /**
     * Chooses which list prepareListLanguage and LaunchPrepareList show, and what onSelectLang
     * saves.
     */
    public enum TSlectionLang {
        tslSystem,
        tslFacilotab
    }

    private final int TIME_DELAY_SHOW_ITEM = 100;

    /**
     * mi supplies the language manager and screen navigation, while miParams supplies the view,
     * the current account and string lookups.
     */
    private ManagerInterface mi = null;
    private ManagerInterface miParams = null;

    private View viewParamsLanguage = null;
    private ImageButton ib_up = null;
    private ImageButton ib_down = null;
    private ListView lv_left_lang = null;
    private ListView lv_right_lang = null;

    private Button btn_edit_system_lang = null;
    private Button btn_edit_facilotab_lang = null;
    private TextView tv_info_select = null;
    private TextView tv_info_system_lang = null;
    private TextView tv_info_facilotab_lang = null;
    private LinearLayout ll_lang_edit_system = null;
    private LinearLayout ll_lang_edit_facilotab = null;
    private LinearLayout ll_edit_language = null;
    private LinearLayout ll_select_language = null;
    private LinearLayout ll_infos = null;
    private TextView tv_serial = null;
    private ProgressBar pb_lang = null;

    /**
     * Wraps the two list views and the up/down buttons around a single-selection adapter, and is
     * filled through loadlist.
     */
    private GestionList<StructLanguage> gl;

    private TSlectionLang tlsCurrent = TSlectionLang.tslSystem;

    /**
     * A single reused instance, so removeCallbacks can cancel a retry that is still pending before
     * a new one is posted.
     */
    private LaunchPrepareList rLaunchPrepareList = new LaunchPrepareList();
    private Handler handler = new Handler();
    /**
     * Forces prepareListLanguage to reload even when the selection panel is already visible. It is
     * cleared after each successful load and set again by hideView and the touch listeners.
     */
    private boolean needReloadList = true;
    /**
     * True only after setDataView received tdvInitTab entries. It switches prepareActionView and
     * onSelectLang into setup mode.
     */
    private boolean isInitTab = false;
    /**
     * The licence poll that is currently scheduled, or null when none is pending.
     */
    private RControleChangeLicence rControleChangeLicence = null;
    private ManageLicence manageLicence = null;

    private RControlUsbIni rControlUsbIni = new RControlUsbIni();

    private boolean interactionLoaded = false;

    public ViewParamsLanguage(ManagerInterface miIn, ManagerInterface miParamsIn) {
        miParams = miParamsIn;
        mi = miIn;
    }

    @Override
    public boolean hasInteractionLoaded() {
        return interactionLoaded;
    }

    @Override
    public boolean prepareInteraction() {
        try {
            // Any exception during binding, such as a missing view id, is logged and leaves
            // interactionLoaded false, which is the return value.
            viewParamsLanguage = miParams.getView(ManagerInterface.TShowView.tsvParamsLanguage);

            ib_up = viewParamsLanguage.findViewById(R.id.ib_up);
            ib_down = viewParamsLanguage.findViewById(R.id.ib_down);
            lv_left_lang = viewParamsLanguage.findViewById(R.id.lv_left_lang);
            lv_right_lang = viewParamsLanguage.findViewById(R.id.lv_right_lang);

            // Edition
            ll_edit_language = viewParamsLanguage.findViewById(R.id.ll_edit_language);
            ll_select_language = viewParamsLanguage.findViewById(R.id.ll_select_language);
            ll_lang_edit_system = viewParamsLanguage.findViewById(R.id.ll_lang_edit_system);
            ll_lang_edit_facilotab = viewParamsLanguage.findViewById(R.id.ll_lang_edit_facilotab);

            ll_infos = viewParamsLanguage.findViewById(R.id.ll_infos);
            tv_info_select = viewParamsLanguage.findViewById(R.id.tv_info_select);
            tv_info_system_lang = viewParamsLanguage.findViewById(R.id.tv_info_system_lang);
            tv_info_facilotab_lang = viewParamsLanguage.findViewById(R.id.tv_info_facilotab_lang);


            btn_edit_system_lang = viewParamsLanguage.findViewById(R.id.btn_edit_system_lang);
            btn_edit_facilotab_lang = viewParamsLanguage.findViewById(R.id.btn_edit_facilotab_lang);

            pb_lang = viewParamsLanguage.findViewById(R.id.pb_lang);

            // Afficher infos facilotab
            TextView tv_version = viewParamsLanguage.findViewById(R.id.tv_version);
            tv_serial = viewParamsLanguage.findViewById(R.id.tv_serial);

            // Concatenating with the empty string makes the result a String, so a null version
            // would show as the text null.
            tv_version.setText("" + ManagerPackageInfo.getVersionName(miParams.getContextInterface(), "com.bratator.FacilotabS.market"));
            tv_serial.setText(SystemInfos.getIdentificationFacilotab(miParams.getContextInterface()));

            btn_edit_system_lang.setOnTouchListener(new OnTouchEditLangSystem());
            btn_edit_facilotab_lang.setOnTouchListener(new OnTouchEditLangFacilotab());

            // The adapter starts empty, and gl.loadlist fills it later. Single selection plus the
            // OnTouchLangList callback make each tap a language choice.
            ArrayList<StructLanguage> list = new ArrayList<>();
            CustomArrayAdapterParamsLanguage cala = new CustomArrayAdapterParamsLanguage(miParams.getContextInterface(), R.layout.item_parameter, list, miParams);
            cala.setTypeSelection(InterfaceCustomArrayAdapter.TypeSelection.tsUnique);
            cala.setOnTouchLang(new OnTouchLangList());

            gl = new GestionList<>(miParams.getActivityMain(), lv_left_lang, lv_right_lang, ib_up, ib_down, null, cala, miParams);

            interactionLoaded = true;

            onChangeInterfaceParams();

        } catch (Exception e) {
            GestionLog.logError("Error ViewParamsLanguage.prepareInteraction : " + e.getMessage());
        }

        return interactionLoaded;
    }

    @Override
    public boolean prepareActionView() {

        // The language manager comes from mi and the licence manager from miParams, and both must
        // be ready before prepareSerialInfo runs.
        LanguageManager languageManager = mi.getFacilotab().getLanguageManager();
        manageLicence = miParams.getFacilotab().getManageLicence();

        // Setup mode shows the info block with the serial, starts the licence poll and goes
        // straight to the app-language list.
        if (isInitTab) {
            // Created once per showing of the screen. hideView drops it, so the USB check starts
            // fresh the next time.
            if (manageFilesINI == null) {
                manageFilesINI = new ManageFilesINI(mi.getActivityMain(), false);
            }
            // When the INI file holds no code yet, a device scan is scheduled 5 seconds later, and
            // RControlUsbIni reschedules itself from there.
            if (manageFilesINI != null && manageFilesINI.getCodeIniFile() == null) {
                handler.postDelayed(rControlUsbIni, 5000);
            }

            tv_info_select.setVisibility(View.GONE);
            ll_infos.setVisibility(View.VISIBLE);

            prepareSerialInfo(true);

            tlsCurrent = TSlectionLang.tslFacilotab;

            ll_edit_language.setVisibility(View.GONE);
            ll_select_language.setVisibility(View.VISIBLE);
            // Setting this first makes sure the list is rebuilt even if the selection panel is
            // already visible.
            needReloadList = true;
            prepareListLanguage(languageManager.getListLanguageFacilotab());

        } else {

            // Normal mode shows the edit panel, with one line for the current system language and
            // one for the app language.
            tv_info_select.setVisibility(View.VISIBLE);
            ll_infos.setVisibility(View.GONE);
            pb_lang.setVisibility(View.GONE);

            ll_edit_language.setVisibility(View.VISIBLE);
            ll_select_language.setVisibility(View.GONE);

            tv_info_system_lang.setText(mi.getFormatString(mi.getStringFromId(R.string.txt_info_edit_system_lang), LanguageManager.getSystemLocal().getDisplayName()));

            ll_lang_edit_facilotab.setVisibility(View.VISIBLE);

            Locale localFacilotab = languageManager.getValidLocaleTablet(false);

            // Falls back to the default locale when no valid tablet locale is stored, so
            // getDisplayName never runs on null.
            if (localFacilotab == null) {
                localFacilotab = languageManager.getLocalDefault();
            }
            // Shows the name in the locale's own language. For example, a French locale from
            // France reads "français (France)".
            tv_info_facilotab_lang.setText(mi.getFormatString(
                    mi.getStringFromId(R.string.txt_info_edit_facilotab_lang),
                    localFacilotab.getDisplayName(localFacilotab)));
        }

        return true;
    }

    @Override
    public boolean setDataView(DatasView... datas) {

        // init stays true only while every entry is a tdvInitTab. For example, a single tdvInitTab
        // returns true and sets setup mode, and any other type returns false. Null or empty data
        // returns true but leaves setup mode off. If a valid entry is followed by an invalid one,
        // the method returns false with isInitTab already true.
        boolean init = true;
        isInitTab = false;
        try {
            if (datas != null && datas.length > 0) {
                for (DatasView ddv : datas) {
                    init = init && (ddv.getTypeDatas() instanceof TDataView && ((TDataView) ddv.getTypeDatas()).ordinal() == 0);
                    if (init) {
                        isInitTab = true;
                    } else {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            GestionLog.logError("Error ViewParamsLanguage.setDataView : " + e.getMessage());
            init = false;
        }
        return init;
    }

    @Override
    public void hideView() {

        // Cancels every pending Handler task and resets the flags, so the next showing reloads the
        // list and stays in normal mode unless setDataView sets it again.
        handler.removeCallbacks(rLaunchPrepareList);
        needReloadList = true;

        isInitTab = false;

        stopControleChangeLicence();
        handler.removeCallbacks(rControlUsbIni);
        if (manageFilesINI != null) {
            manageFilesINI = null;
        }
    }

    @Override
    public void onChangeLanguage() {
        // Resets the button labels through their resource ids, so they take the new language, then
        // rebuilds the panel texts.
        btn_edit_facilotab_lang.setText(R.string.btn_modifier);
        btn_edit_system_lang.setText(R.string.btn_modifier);
        prepareActionView();
    }

    @Override
    public void onChangeInterfaceParams() {
        hasInteractionLoaded();
    }

    /**
     * The txt_emot_valid suffix is added only when an activation exists, is activated and is not a
     * demo. A true controle also restarts the licence poll.
     */
    private void prepareSerialInfo(boolean controle) {
        StructInfoLicence sil = manageLicence.getInfosLicenceActivation();
        if (sil == null || !sil.is_activated() || sil.gettActivation() == StructInfoLicence.TActivation.taDemo) {
            tv_serial.setText(SystemInfos.getIdentificationFacilotab(miParams.getContextInterface()));
        } else {
            String sInfos = SystemInfos.getIdentificationFacilotab(miParams.getContextInterface()) + " " + miParams.getStringFromId(R.string.txt_emot_valid);
            tv_serial.setText(sInfos);
        }
        if (controle) {
            startControleChangeLicence();
        }
    }

    private void startControleChangeLicence() {
        // Cancelling first keeps at most one licence poll pending, each firing 5 seconds after it
        // is scheduled.
        stopControleChangeLicence();
        rControleChangeLicence = new RControleChangeLicence();
        handler.postDelayed(rControleChangeLicence, 5000);
    }

    private void stopControleChangeLicence() {
        if (rControleChangeLicence != null) {
            handler.removeCallbacks(rControleChangeLicence);
        }
        rControleChangeLicence = null;
    }

    private void prepareListLanguage(List<StructLanguage> list) {

        // An empty list means the languages are not loaded yet. The screen shows a progress bar
        // and retries after 1 second through LaunchPrepareList, and needReloadList stays set so
        // that the retry does reload.
        if (list.size() == 0) {
            ll_edit_language.setVisibility(View.GONE);
            ll_select_language.setVisibility(View.VISIBLE);
            tv_info_select.setText(R.string.txt_load_language);
            pb_lang.setVisibility(View.VISIBLE);
            handler.removeCallbacks(rLaunchPrepareList);
            handler.postDelayed(rLaunchPrepareList, 1 * 1000);

        } else if (needReloadList || ll_select_language.getVisibility() != View.VISIBLE) {

            ll_edit_language.setVisibility(View.GONE);
            ll_select_language.setVisibility(View.VISIBLE);
            pb_lang.setVisibility(View.GONE);
            tv_info_select.setText((tlsCurrent == TSlectionLang.tslFacilotab) ? R.string.txt_info_select_facilotab_lang : R.string.txt_info_select_system_lang);
            LanguageManager languageManager = mi.getFacilotab().getLanguageManager();
            // Loads the list, then works out which locale to preselect: the system locale, or the
            // stored tablet locale for the app list.
            gl.loadlist(list);
            Locale local;
            if (tlsCurrent == TSlectionLang.tslSystem) {
                local = LanguageManager.getSystemLocal();
            } else {
                local = languageManager.getValidLocaleTablet();
            }

            // A locale with a country that the app does not manage with its country is cut to its
            // language. For example, "fr_CA" splits on the literal underscore into "fr".
            if (local.toString().contains("_") && !languageManager.isLocaleManageFacilotab(local, true)) {
                local = LanguageManager.getLocalFromLocalStr(local.toString().split(Pattern.quote("_"))[0]);
            }

            // The second argument is true when the locale still has a country. indexOf then
            // matches this object against the list through StructLanguage's equals.
            StructLanguage selectLocal = new StructLanguage(
                    local,
                    languageManager.isLocaleManageFacilotab(local, !local.getCountry().isEmpty()));
            int indPos = list.indexOf(selectLocal);

            // When the locale is not in the list, the manager's default locale is preselected
            // instead.
            if (indPos == -1) {
                selectLocal = new StructLanguage(languageManager.getLocalDefault(), true);
            }

            List<StructLanguage> struct = new ArrayList<>();
            struct.add(selectLocal);
            gl.setItemSelected(struct);
            needReloadList = false;
        }
    }

    /**
     * Fetches the list again for whichever selection is current when it runs. If the list is still
     * empty, prepareListLanguage posts it again, so it polls once a second until languages arrive
     * or hideView cancels it.
     */
    private class LaunchPrepareList implements Runnable {
        @Override
        public void run() {
            List<StructLanguage> list = new ArrayList<>();
            switch (tlsCurrent) {
                case tslSystem:
                    list = mi.getFacilotab().getLanguageManager().getListLanguageSystem();
                    break;
                case tslFacilotab:
                    list = mi.getFacilotab().getLanguageManager().getListLanguageFacilotab();
                    break;
            }
            prepareListLanguage(list);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Classe pour vérifier l'état de la licence
    //----------------------------------------------------------------------------------------------
    private class LoadedLicence implements ManageLicence.OnInfoLoaded {
        /**
         * When set, polling continues while the licence is neither transferred nor activated.
         */
        private boolean controle = false;
        /**
         * Marks a start with no activation or a demo one. Polling then continues while the loaded
         * info is still missing or demo.
         */
        private boolean isFirstActivation = false;

        public LoadedLicence() {
            StructInfoLicence sil = manageLicence.getInfosLicenceActivation();
            isFirstActivation = (sil == null || sil.gettActivation() == StructInfoLicence.TActivation.taDemo);
        }

        /**
         * Here isFirstActivation can only be true when controle is true.
         */
        public LoadedLicence(boolean controle) {
            this.controle = controle;
            StructInfoLicence sil = manageLicence.getInfosLicenceActivation();
            isFirstActivation = (controle && (sil == null || sil.gettActivation() == StructInfoLicence.TActivation.taDemo));
        }

        @Override
        public void onInfoLoaded(StructInfoLicence infos) {
            // Refreshes the serial text without restarting the poll. One of the two branches below
            // reschedules it, for example when controle is true and the infos are neither
            // transferred nor activated. Once the licence is activated as non-demo or is
            // transferred, neither branch matches and the loop ends.
            prepareSerialInfo(false);

            if (controle && infos != null && !infos.is_transfered() && !infos.is_activated()) {
                startControleChangeLicence();

            } else if (isFirstActivation && (infos == null || infos.gettActivation() == StructInfoLicence.TActivation.taDemo)) {
                startControleChangeLicence();
            }
        }
    }

    private class RControleChangeLicence implements Runnable {
        @Override
        public void run() {
            // A new listener is registered before each download so that its result reaches
            // onInfoLoaded, which may schedule this runnable again.
            manageLicence.setOnInfoLoaded(new LoadedLicence(true));
            manageLicence.downloadLicence(false);
        }
    }

    /**
     * Created in setup mode by prepareActionView and cleared by hideView, which stops
     * RControlUsbIni from rescheduling.
     */
    private ManageFilesINI manageFilesINI = null;

    private class RControlUsbIni implements Runnable {
        @Override
        public void run() {
            // Checks the current device list and retries every 10 seconds while controlListFile
            // returns false. It stops once a code is present or the field has been cleared.
            if (manageFilesINI != null && manageFilesINI.getCodeIniFile() == null) {
                List<FileManager> listFile = mi.getFacilotab().getGs().getListDevice();
                if (!manageFilesINI.controlListFile(listFile)) {
                    handler.postDelayed(this, 10000);
                }
            }
        }
    }

    private class OnTouchEditLangFacilotab implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Acts only on ACTION_DOWN and consumes it. Other actions return false, so the rest of
            // the gesture is not treated as a second tap.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                tlsCurrent = TSlectionLang.tslFacilotab;
                ll_edit_language.setVisibility(View.GONE);
                ll_select_language.setVisibility(View.VISIBLE);
                needReloadList = true;
                prepareListLanguage(mi.getFacilotab().getLanguageManager().getListLanguageFacilotab());
                return true;
            }
            return false;
        }
    }

    private class OnTouchEditLangSystem implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // tlsCurrent changes before the check in both cases. Without in-app system
                // settings access, the device's language settings open instead of the list.
                tlsCurrent = TSlectionLang.tslSystem;
                if (StructFacilotab.isSettingsSystemAccess(mi.getContextInterface(), true)) {
                    needReloadList = true;
                    prepareListLanguage(mi.getFacilotab().getLanguageManager().getListLanguageSystem());
                } else {
                    ManagerPackageInfo.launchSetting(ManagerPackageInfo.TSettings.tsSettingsLanguage, mi.getActivityMain(), mi.getManagerAnalytics());
                }
                return true;
            }
            return false;
        }
    }

    private class OnTouchLangList implements CustomArrayAdapterParamsLanguage.OnTouchLang {

        @Override
        public void onSelectLang(StructLanguage structLanguage) {
            try {
                // Configuration.getLayoutDirection returns 1 for right-to-left, so isValideRTL is
                // true when the picked language keeps the current reading direction.
                boolean isRtlLang = SystemInfos.isRtlDirection(structLanguage.getLocale());
                int layoutDirection = viewParamsLanguage.getContext().getResources().getConfiguration().getLayoutDirection();
                boolean isRtlSysteme = (layoutDirection == 1);
                boolean isValideRTL = (isRtlLang == isRtlSysteme);
                boolean setting_system = StructFacilotab.isSettingsSystemAccess(mi.getContextInterface(), true);
                // Keeps the setup flag from before the selection, for the demo reset check further
                // down.
                boolean isInitLast = isInitTab;
                // New value of isInitTab, applied once the selection is handled
                boolean initTabNext;

                // A system choice is stored on the account. When the app also manages that locale,
                // it becomes the app language too.
                if (tlsCurrent == TSlectionLang.tslSystem) {

                    miParams.getAccountCurrent().setLangSystem(structLanguage.getLocale().toString());

                    if (structLanguage.isManagedFacilotab()) {
                        miParams.getAccountCurrent().setLangFacilotabApp(structLanguage.getLocale().toString());
                        miParams.getFacilotab().getLanguageManager().saveValidLocalLanguageApp(structLanguage.getLocale().toString());
                    }

                    initTabNext = false;
                } else {

                    miParams.getFacilotab().getLanguageManager().saveValidLocalLanguageApp(structLanguage.getLocale().toString(), isInitTab);

                    // In setup mode, the choice is stored as a temporary preference and the
                    // interface is updated at once, before deciding the next setup step.
                    if (isInitTab) {
                        SharedInfosPrefs.setData("language_facilotab_temp", structLanguage.getLocale().toString(), mi.getContextInterface());
                        miParams.getFacilotab().updateInterfaceForLanguage(structLanguage.getLocale().toString(), false, true);
                        Locale systemLang = LanguageManager.getSystemLocal();
                        // If the app cannot change system settings and the language differs from
                        // the system one, the system language chooser opens and setup mode stays
                        // on. For example, picking "de" on an "en" system keeps the setup going.
                        if (!setting_system && !structLanguage.getLocale().getLanguage().equals(systemLang.getLanguage())) {
                            miParams.getFacilotab().getLanguageManager().launchChooseLanguageSystem(mi, systemLang);
                            initTabNext = true;
                        } else {
                            initTabNext = false;

                            StructInfoLicence sil = mi.getFacilotab().getManageLicence().getInfosLicenceActivation();

                            // && binds tighter than ||, so an activation key on its own is enough
                            // to open the account screen with the Wi-Fi check.
                            if (sil != null && sil.is_activated() || SharedInfosPrefs.existKeyActivation(mi.getActivityMain())) {
                                mi.showView(ManagerInterface.TShowView.tsvComptes, new DatasView(ViewComptes.TCompteMode.tcmAjouterCompte, ViewComptes.TAddCompteOrder.tacControleWifi, true));
                            } else {

                                // Without activation, an INI file that needs a code clears the
                                // force-new-account flag and opens code entry. Otherwise the
                                // account screen opens in add-licence order.
                                ManageFilesINI mfi = new ManageFilesINI(mi.getActivityMain(), false);
                                if (mfi.hasNeedCode()) {
                                    SharedInfosPrefs.setDataBoolean("KEY_FORCE_NEW_ACCOUNT", false, mi.getActivityMain());
                                    mi.getFacilotab().launchWriteCodeActivation(false);
                                } else {
                                    mi.showView(ManagerInterface.TShowView.tsvComptes, new DatasView(ViewComptes.TCompteMode.tcmAjouterCompte, ViewComptes.TAddCompteOrder.tacAddLicence, true));
                                }
                            }
                        }

                    } else {
                        miParams.getAccountCurrent().setLangFacilotabApp(structLanguage.getLocale().toString());
                        initTabNext = false;
                    }


                    // With system settings access, the app language is applied immediately.
                    if (setting_system) {
                        miParams.getFacilotab().setlanguage(structLanguage.getLocale().toString(), true);
                    }
                }

                // Saved for both kinds of choice. The second argument is true only for a system
                // language.
                miParams.getFacilotab().getLanguageManager().saveValidLanguageTablet(structLanguage.getLocale().toString(), (tlsCurrent == TSlectionLang.tslSystem));

                // Préparer le changement de sens de lecture de l'interface
                if (!isValideRTL && !setting_system) {
                    miParams.getFacilotab().applyNewDirectionLayout(true);
                } else {
                    if (mi.getAccountCurrent().isMailDemo() && !isInitLast) {
                        mi.getFacilotab().reinitialiserDemo();
                    }
                    if (!structLanguage.isManagedFacilotab() || tlsCurrent == TSlectionLang.tslFacilotab) {
                        prepareActionView();
                    }
                }
                // Assigned only after all the steps above, so they run, prepareActionView
                // included, in the mode the selection was made in.
                isInitTab = initTabNext;
            } catch (Exception e) {
                // Any exception is logged. The remaining steps are skipped and isInitTab keeps its
                // previous value.
                GestionLog.logError("ViewParamsLanguage.OnTouchLangList.onSelectLang : " + e.getMessage());
            }
        }
    }
}
