/*
 * Drives the printer settings screen: it binds the widgets of an already-inflated layout, then on
 * each display restores the account's show-print choice, asks the licence manager to load licence
 * info and redraws from whether printing is licensed. With a print licence it offers to install or
 * launch a vendor printing app and its print-service plugin; without one it shows the licence
 * buttons and sends the main button to a product-code web page. When missing packages are being
 * installed, a main-thread Handler re-checks every 500 ms until both are present, and hideView
 * cancels that polling. prepareInteraction must run before prepareActionView and hideView, because
 * the widget fields, listeners and handler are created there.
 */
package com.bratator.FacilotabS.gestionViews;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.utils.Application.StructApplication;
import com.bratator.utils.GestionLog;
import com.bratator.utils.Licence.InAppBilling.ControlInAppBilling;
import com.bratator.utils.Licence.ManageLicence;
import com.bratator.utils.Licence.StructInfoLicence;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.SharedInfosPrefs;

public class ViewParamsPrinters implements InterfaceViews {
    /**
     * mi is used only to open the in-app purchase view; every other lookup (views, account,
     * licence, activity, strings) goes through miParams.
     */
    private ManagerInterface mi = null;
    private ManagerInterface miParams = null;
    private View viewParamsPrinters = null;
    private Button btn_action_canon = null;
    private Button btn_install_service_print = null;
    private Button btn_show_product = null;
    private Button btn_write_code = null;
    private TextView tv_info_canon = null;
    private TextView tv_title_canon = null;
    private TextView tv_info_others = null;
    private TextView tv_title_other_printers = null;
    private CheckBox cb_show_print = null;
    private LinearLayout ll_infos_others_printers = null;
    private LinearLayout ll_btns_licences = null;
    /**
     * Delay in milliseconds between two installation checks while polling.
     */
    private final int TIME_CONTROLE_INSTALL = 500;
    /**
     * Both install flags only ever go from false to true: controleInstallations stops querying a
     * package once its flag is set.
     */
    private boolean appCanonInstalled = false;
    private boolean serviceCanonInstalled = false;
    /**
     * A single Runnable instance, so removeCallbacks can find and cancel exactly the pending poll
     * before a new one is posted.
     */
    private RControleInstall rControleInstall = new RControleInstall();
    /**
     * Stays null until prepareInteraction runs, so hideView and any polling depend on that call
     * having happened first.
     */
    private Handler handler = null;
    /**
     * Set only after every lookup and listener registration succeeded; an exception earlier leaves
     * it false, and prepareInteraction returns it.
     */
    private boolean interactionLoaded = false;

    public ViewParamsPrinters(ManagerInterface miParams, ManagerInterface mi) {
        this.miParams = miParams;
        this.mi = mi;
    }

    @Override
    public boolean hasInteractionLoaded() {
        return interactionLoaded;
    }

    @Override
    public boolean prepareInteraction() {
        try {
            // Bound to the main looper, so polled checks and the widget changes made by
            // prepareInterface run on the UI thread.
            handler = new Handler(Looper.getMainLooper());
            viewParamsPrinters =
                miParams.getView(ManagerInterface.TShowView.tsvParamsPrinters);

            tv_info_canon = viewParamsPrinters.findViewById(R.id.tv_info_canon);
            tv_info_others = viewParamsPrinters.findViewById(R.id.tv_info_others);
            tv_title_canon = viewParamsPrinters.findViewById(R.id.tv_title_canon);
            tv_title_other_printers = viewParamsPrinters.findViewById(
                R.id.tv_title_other_printers);

            btn_action_canon = viewParamsPrinters.findViewById(R.id.btn_action_canon);
            btn_install_service_print = viewParamsPrinters.findViewById(
                R.id.btn_install_service_print);
            btn_show_product = viewParamsPrinters.findViewById(R.id.btn_show_product);
            btn_write_code = viewParamsPrinters.findViewById(R.id.btn_write_code);
            cb_show_print = viewParamsPrinters.findViewById(R.id.cb_show_print);
            ll_infos_others_printers = viewParamsPrinters.findViewById(
                R.id.ll_infos_others_printers);
            ll_btns_licences = viewParamsPrinters.findViewById(R.id.ll_btns_licences);

            // Attached before prepareActionView calls setChecked, so a programmatic change of
            // state also goes through the listener and is saved.
            cb_show_print.setOnCheckedChangeListener(new CheckedBoxShowPrintChange());

            // Each touch listener acts on ACTION_DOWN and consumes it, so these buttons react on
            // press rather than on release.
            btn_action_canon.setOnTouchListener(new BtnTouchActionCanon());
            btn_install_service_print.setOnTouchListener(new BtnTouchActionInstallServices());
            btn_show_product.setOnTouchListener(new BtnTouchShowProduct());
            btn_write_code.setOnTouchListener(new BtnTouchWriteCode());

            btn_write_code.setText(R.string.txt_activate_feature);

            interactionLoaded = true;
            onChangeInterfaceParams();
        } catch (Exception e) {
            GestionLog.logError("Error ViewParamsPrinters.prepareInteraction : " + e.getMessage());
        }
        return interactionLoaded;
    }

    @Override
    public boolean prepareActionView() {
        boolean prepared = false;
        try {
            // Restores the checkbox from the stored account setting; when this changes the state,
            // the listener writes the same value back.
            cb_show_print.setChecked(miParams.getAccountCurrent().getParams().getParamsPerso().isShowPrint());

            // The callback is registered before the download is requested, so LoadedLicence can
            // redraw when the licence info is reported; prepareInterface below draws at once from
            // the current canPrint result.
            miParams.getFacilotab().getManageLicence().setOnInfoLoaded(new LoadedLicence());
            miParams.getFacilotab().getManageLicence().downloadLicence(false);

            prepareInterface();
            prepared = true;
        } catch (Exception e) {
            GestionLog.logError("Error ViewParamsPrinters.prepareActionView : " + e.getMessage());
        }
        return prepared;
    }

    @Override
    public void hideView() {
        // Drops a pending install poll so it does not keep checking packages while the screen is
        // hidden.
        handler.removeCallbacks(rControleInstall);
    }

    @Override
    public void onChangeLanguage() {
        try {
            cb_show_print.setText(R.string.txt_cb_permit_prints);
            tv_info_others.setText(R.string.txt_install_other_printer);
            btn_install_service_print.setText(R.string.txt_btn_install_service_prints);
            btn_write_code.setText(R.string.txt_activate_feature);
            tv_title_other_printers.setText(R.string.txt_title_other_printers);
            btn_show_product.setText(R.string.btn_show_printer_product);
        } catch (Exception e) {
            GestionLog.logError("Error ViewParamsPrinters.onChangeLanguage : " + e.getMessage());
        }
    }

    @Override
    public void onChangeInterfaceParams() {
        if (hasInteractionLoaded()) {

        }
    }

    /**
     * Only queries packages not yet seen as installed, so each poll skips a package once it has
     * been found.
     */
    private void controleInstallations() {
        if (!appCanonInstalled) {
            appCanonInstalled = ManagerPackageInfo.isPackageInstalled(
                miParams.getActivityMain(),
                "jp.co.canon.bsd.ad.pixmaprint"
            );
        }
        if (!serviceCanonInstalled) {
            serviceCanonInstalled = ManagerPackageInfo.isPackageInstalled(
                miParams.getActivityMain(),
                "jp.co.canon.android.printservice.plugin"
            );
        }
    }

    /**
     * Redraws every licence-dependent widget from canPrint, refreshing the install flags first in
     * the licensed case; it runs on display, on licence load and when polling sees both packages.
     */
    private void prepareInterface() {
        if (miParams.getFacilotab().getManageLicence().canPrint()) {
            controleInstallations();
            btn_show_product.setVisibility(View.VISIBLE);
            tv_title_canon.setText(R.string.txt_title_canon);
            tv_title_other_printers.setVisibility(View.VISIBLE);
            ll_btns_licences.setVisibility(View.GONE);
            ll_infos_others_printers.setVisibility(View.VISIBLE);

            // Example: app installed but plugin missing gives the install texts, and a press on
            // the action button then requests only the plugin install.
            if (appCanonInstalled && serviceCanonInstalled) {
                tv_info_canon.setText(R.string.txt_configure_canon_apk);
                btn_action_canon.setText(R.string.txt_btn_connect_print_to_wifi);
            } else {
                tv_info_canon.setText(R.string.txt_install_canon_apk);
                btn_action_canon.setText(R.string.txt_btn_install_apps_prints);
            }
        } else {
            btn_show_product.setVisibility(View.INVISIBLE);
            tv_title_other_printers.setVisibility(View.INVISIBLE);
            tv_title_canon.setText(R.string.txt_alert_any_licence_print);
            tv_info_canon.setText(R.string.msg_info_print_licence);
            ll_btns_licences.setVisibility(View.VISIBLE);
            btn_action_canon.setText(R.string.txt_btn_get_code);
            ll_infos_others_printers.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean setDataView(InterfaceViews.DatasView... views) {
        boolean success = true;
        return success;
    }


    /* *** *** *** *** *** */
    /* *** CONTROLEURS *** */
    /* *** *** *** *** *** */

    // Polls until both Canon packages are installed, then refreshes the view.
    private class RControleInstall implements Runnable {
        @Override
        public void run() {
            controleInstallations();
            if (appCanonInstalled && serviceCanonInstalled) {
                prepareInterface();
            } else {
                // Removing before posting keeps at most one poll queued; once both flags are true
                // nothing is reposted and polling ends.
                handler.removeCallbacks(rControleInstall);
                handler.postDelayed(rControleInstall, TIME_CONTROLE_INSTALL);
            }
        }
    }

    private class CheckedBoxShowPrintChange implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            try {
                // Runs for user taps and for the setChecked in prepareActionView; the value is
                // stored on the current account's personal params.
                miParams.getAccountCurrent().getParams().getParamsPerso().setShowPrint(isChecked);
                miParams.getAccountCurrent().prepareFileInfos();
            } catch (Exception e) {
                GestionLog.logError("Error ViewParamsPrinters.CheckedBoxShowPrintChange.onCheckedChanged: " + e.getMessage());
            }
        }
    }

    private class BtnTouchActionCanon implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    if (miParams.getFacilotab().getManageLicence().canPrint()) {
                        // Cancels an earlier poll first, so repeated presses do not leave several
                        // chains running.
                        handler.removeCallbacks(rControleInstall);

                        // Both packages present: launches the printing app. Otherwise an APK
                        // install is requested for each missing package, one or both, and polling
                        // starts.
                        if (appCanonInstalled && serviceCanonInstalled) {
                            ManagerPackageInfo.launchPackageName(
                                "jp.co.canon.bsd.ad.pixmaprint",
                                miParams.getActivityMain(),
                                miParams.getManagerAnalytics()
                            );
                        } else {
                            if (!appCanonInstalled) {
                                StructApplication app = new StructApplication();
                                app.setPackageName("jp.co.canon.bsd.ad.pixmaprint");
                                app.setUrlApk(
                                    "https://downloads.example/pub/Docs/packages/Canon"
                                );
                                miParams.getFacilotab().launchInstallApkFile(app);
                            }
                            if (!serviceCanonInstalled) {
                                StructApplication app = new StructApplication();
                                app.setPackageName("jp.co.canon.android.printservice.plugin");
                                app.setUrlApk(
                                    "https://downloads.example/pub/Docs/packages/Service Canon"
                                );
                                miParams.getFacilotab().launchInstallApkFile(app);
                            }
                            // Polling starts 500 ms later and repeats until both flags are true,
                            // when prepareInterface switches the texts to the connect state.
                            handler.postDelayed(rControleInstall, TIME_CONTROLE_INSTALL);
                        }
                    } else {
                        // Without a print licence the main button opens the printer product-code
                        // page, passing the account's getPackageWeb value to launchUrl.
                        ManagerPackageInfo.launchUrl(
                            miParams.getStringFromId(R.string.url_show_products_printers_code),
                            miParams.getAccountCurrent().getParams().getParamsPerso().getPackageWeb(),
                            miParams.getContextInterface(),
                            miParams.getManagerAnalytics());
                    }
                } catch (Exception e) {
                    GestionLog.logError("Error ViewParamsPrinters.BtnTouchActionCanon.onTouch: " + e.getMessage());
                }
                // The down event is reported as handled even if the action threw; any other action
                // returns false and is not consumed.
                return true;
            }
            return false;
        }
    }

    private class BtnTouchActionInstallServices implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    // Licensed: opens the store's print-service listing; unlicensed: the same
                    // product-code page as the main action button.
                    if (miParams.getFacilotab().getManageLicence().canPrint()) {
                        ManagerPackageInfo.openMarketPlayStorePrintServices(
                            miParams.getActivityMain()
                        );
                    } else {
                        ManagerPackageInfo.launchUrl(
                            miParams.getStringFromId(R.string.url_show_products_printers_code),
                            miParams.getAccountCurrent().getParams().getParamsPerso().getPackageWeb(),
                            miParams.getContextInterface(),
                            miParams.getManagerAnalytics());
                    }
                } catch (Exception e) {
                    GestionLog.logError("Error ViewParamsPrinters.BtnTouchActionInstallServices.onTouch: " + e.getMessage());
                }
                return true;
            }
            return false;
        }
    }

    private class BtnTouchShowProduct implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    // Opens the printer products page without checking the licence;
                    // prepareInterface only makes this button visible when printing is licensed.
                    ManagerPackageInfo.launchUrl(
                        miParams.getStringFromId(R.string.url_show_products_printers),
                        miParams.getAccountCurrent().getParams().getParamsPerso().getPackageWeb(),
                        miParams.getContextInterface(),
                        miParams.getManagerAnalytics());
                } catch (Exception e) {
                    GestionLog.logError("Error ViewParamsPrinters.BtnTouchShowProduct.onTouch: " + e.getMessage());
                }
                return true;
            }
            return false;
        }
    }

    private class BtnTouchWriteCode implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    // Shown through mi rather than miParams, with the in-app purchase view preset
                    // to the features product group.
                    mi.showView(
                        ManagerInterface.TShowView.tsvInAppPurchase,
                        new DatasView(
                            ViewInAppPurchase.TInfoPurchase.tipGroupPurchase,
                            ControlInAppBilling.TGroupProduct.tgpFeatures
                        )
                    );
                } catch (Exception e) {
                    GestionLog.logError("Error ViewParamsPrinters.BtnTouchWriteCode.onTouch: " + e.getMessage());
                    e.printStackTrace();
                }
                return true;
            }
            return false;
        }
    }

    private class LoadedLicence implements ManageLicence.OnInfoLoaded {
        @Override
        public void onInfoLoaded(StructInfoLicence infoLicence) {
            // Licence manager callback: redraws so the licence-dependent controls match the newly
            // loaded info.
            prepareInterface();
        }
    }


    /* *** *** *** *** *** *** */
    /* *** CLASSES CACHEES *** */
    /* *** *** *** *** *** *** */

    private class RControlBackFacilotab implements Runnable {
        boolean isQuitFacilotab = false;

        @Override
        public void run() {
            boolean in_app = SharedInfosPrefs.getDataBoolean(
                "in_app", miParams.getContextInterface(), false
            );
            isQuitFacilotab = !(!isQuitFacilotab && in_app);

            if (isQuitFacilotab) {
                if (in_app) {
                    miParams
                        .getFacilotab()
                        .getManageLicence()
                        .setOnInfoLoaded(new LoadedLicence());
                    miParams.getFacilotab().getManageLicence().downloadLicence(false);
                } else {
                    handler.postDelayed(this, 500);
                }
            } else {
                handler.postDelayed(this, 500);
            }
        }
    }
}
