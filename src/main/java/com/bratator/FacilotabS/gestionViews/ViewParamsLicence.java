/*
 * Builds and runs a licence settings screen. It shows the app version, the device serial, a
 * privacy link, an optional review prompt, and two sub-tabs (licence infos and transfer) hosted by
 * a nested ManagerInterface inside the fl_contenu frame. prepareInteraction must run first,
 * because it wires the widgets, the main-thread Handler, the LoadedLicence callback and the nested
 * manager that every later call uses. prepareActionView renders from the cached activation info
 * and then asks ManageLicence for a download, whose LoadedLicence callback renders again through
 * prepareInterface. A RControleChangeLicence runnable, posted 5 seconds ahead, re-downloads the
 * licence and can re-post itself; isOnceControl, set by setDataView, limits it to one check, and
 * hideView cancels it.
 */
package com.bratator.FacilotabS.gestionViews;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.Licence.ManageLicence;
import com.bratator.utils.Licence.StructInfoLicence;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.SystemInfos;

public class ViewParamsLicence implements InterfaceViews {
    /**
     * Data types that setDataView accepts: one starts a licence check, the other reloads the
     * licence infos right away.
     */
    enum TDataView {
        tdvControleLicence,
        tdvReloadLicenceInfos
    }
    private ManagerInterface miParams = null;
    private ManagerInterface miParamsLicence = null;
    private ManagerInterface miGlobal = null;
    private View viewParamsLicence = null;

    private Button btn_licence_infos = null;
    private Button btn_licence_transfert = null;
    private Button btn_review = null;
    private TextView tv_version = null;
    private TextView tv_serial = null;
    private TextView tv_privacy = null;
    private LinearLayout ll_tab = null;
    private LinearLayout ll_review = null;

    private ManageLicence manageLicence = null;
    private Handler handler = null;
    private RControleChangeLicence rControleChangeLicence = null;
    /**
     * Set by setDataView and read once by the next RControleChangeLicence run, which then clears
     * it, so that run builds a LoadedLicence that does not re-post itself.
     */
    private boolean isOnceControl = false;

    private boolean interactionLoaded = false;

    public ViewParamsLicence(ManagerInterface mi, ManagerInterface miGlobal) {
        this.miParams = mi;
        this.miGlobal = miGlobal;
    }

    @Override
    public boolean hasInteractionLoaded() {
        return interactionLoaded;
    }

    @Override
    public boolean prepareInteraction() {
        try {
            // Main looper, so the delayed runnable and the licence callbacks it triggers update
            // views on the UI thread.
            handler = new Handler(Looper.getMainLooper());

            viewParamsLicence = miParams.getView(ManagerInterface.TShowView.tsvParamsLicence);

            btn_licence_infos = (Button) viewParamsLicence.findViewById(R.id.btn_licence_infos);
            btn_licence_transfert = (Button) viewParamsLicence.findViewById(R.id.btn_licence_transfert);
            btn_review = (Button) viewParamsLicence.findViewById(R.id.btn_review);
            tv_version = (TextView) viewParamsLicence.findViewById(R.id.tv_version);
            tv_serial = (TextView) viewParamsLicence.findViewById(R.id.tv_serial);
            tv_privacy = (TextView) viewParamsLicence.findViewById(R.id.tv_privacy);
            // The privacy text is an HTML template filled with two strings from miGlobal;
            // onChangeLanguage rebuilds it the same way because the text is resolved only when
            // set.
            tv_privacy.setText(Html.fromHtml(miParams.getFormatString(
                    miParams.getStringFromId(R.string.html_txt_privacy)
                    , miGlobal.getStringFromId(R.string.txt_privacy_see)
                    , miGlobal.getStringFromId(R.string.txt_privacy_content))));
            tv_privacy.setMovementMethod(new TextViewClickLink());

            ll_tab = (LinearLayout) viewParamsLicence.findViewById(R.id.ll_tab);
            ll_review = (LinearLayout) viewParamsLicence.findViewById(R.id.ll_review);
            // Hidden by default; prepareActionView reveals it only when the 90-day condition
            // holds.
            ll_review.setVisibility(View.GONE);

            FrameLayout fl_contenu = (FrameLayout) viewParamsLicence.findViewById(R.id.fl_contenu);
            btn_licence_infos.setOnTouchListener(new BtnTouchInfos());
            btn_licence_transfert.setOnTouchListener(new BtnTouchTransfert());
            btn_review.setOnTouchListener(new BtnTouchReview());

            manageLicence = miParams.getFacilotab().getManageLicence();
            tv_serial.setText(SystemInfos.getIdentificationFacilotab(miParams.getContextInterface()));

            // Default callback: it records whether any activation info existed when the screen was
            // prepared, so a first activation that still returns nothing starts polling.
            loadedLicence = new LoadedLicence();

            // Nested manager that swaps the two sub-tab views inside fl_contenu; it must exist
            // before AddLicenceViews registers views into it.
            miParamsLicence = new ManagerInterface(miParams.getActivityMain()
                    , miParams.getContextInterface(), fl_contenu, miParams.getFacilotab());

            // The screen counts as loaded only if both sub-tab views were registered; on any
            // earlier exception interactionLoaded stays false.
            interactionLoaded = AddLicenceViews();

            onChangeInterfaceParams();

        } catch (Exception e) {
            GestionLog.logError("Error ViewParamsLicence.prepareInteraction : " + e.getMessage());
        }

        return interactionLoaded;
    }

    @Override
    public boolean prepareActionView() {
        boolean ok = false;

        try {
            // First renders from the locally held activation info so the tabs appear at once, then
            // downloads to refresh through the LoadedLicence callback.
            prepareInterface(manageLicence.getInfosLicenceActivation());
            LoadLicenceInfos();
            // Set true while this screen is shown and reset to false in hideView.
            SharedInfosPrefs.setDataBoolean("permit_not_block", true, miParams.getContextInterface());

            if(!miParams.getAccountCurrent().isMailTemp() && !miParams.getAccountCurrent().isMailDemo()) {
                // The review prompt uses the later of the account edit date and the licence
                // activation date. Example: if the later date is 100 days before today, 100 > 90
                // days, so the prompt shows; at 60 days it stays hidden.
                long dateEdit  = miParams.getAccountCurrent().getDateEdit();

                StructInfoLicence structInfoLicence = miParams.getFacilotab().getManageLicence().getInfosLicenceActivation();
                if (structInfoLicence != null && structInfoLicence.getDate_activation() > dateEdit)
                    dateEdit = structInfoLicence.getDate_activation();

                if (GestionDate.getTimeToday() - dateEdit > GestionDate.NB_MILLISECONDE_PER_DAY * 90L)
                    ll_review.setVisibility(View.VISIBLE);
            }

            ok = true;
        } catch (Exception e) {
            GestionLog.logError("ViewParamsLicence.prepareActionView : " + e.getMessage());
        }

        return ok;
    }

    @Override
    public boolean setDataView(DatasView... datas) {
        // Starts true, so a null or empty argument list reports success.
        boolean ok = true;

        try {
            if (datas != null && datas.length > 0) {
                for (DatasView data : datas) {
                    // Each entry must be a TDataView; the first one that is not stops the loop and
                    // makes the method return false, leaving later entries unhandled.
                    ok = false;

                    if (data.getTypeDatas() instanceof TDataView) {
                        TDataView typeData = (TDataView) data.getTypeDatas();

                        if(typeData == TDataView.tdvControleLicence) {
                            // Marks the coming control run as a single check rather than a
                            // repeating poll.
                            isOnceControl = true;
                            startControleChangeLicence();
                        } else if(typeData == TDataView.tdvReloadLicenceInfos) {
                            LoadLicenceInfos();
                        }

                        ok = true;
                    }

                    if (!ok)
                        break;
                }
            }
        } catch (Exception e) {
            GestionLog.logError("ViewParamsLicence.setDataView : " + e.getMessage());
        }

        return ok;
    }

    @Override
    public void hideView() {
        SharedInfosPrefs.setDataBoolean("permit_not_block", false, miParams.getContextInterface());
        miParams.hideKeyboard();

        // Cancels any pending licence poll so it does not run while the screen is hidden.
        stopControleChangeLicence();
    }


    @Override
    public void onChangeLanguage() {
        try {
            tv_privacy.setText(Html.fromHtml(miParams.getFormatString(
                    miParams.getStringFromId(R.string.html_txt_privacy)
                    , miGlobal.getStringFromId(R.string.txt_privacy_see)
                    , miGlobal.getStringFromId(R.string.txt_privacy_content))));

            btn_licence_infos.setText(R.string.tab_licence_info);
            btn_licence_transfert.setText(R.string.tab_licence_transfert);
            ((TextView)viewParamsLicence.findViewById(R.id.tv_review)).setText(R.string.txt_review);

            // Passes the language change on to the sub-tab views held by the nested manager.
            miParamsLicence.sendInfoChangeLanguage();
        } catch (Exception e) {
            GestionLog.logError("ViewParamsLicence.onChangeLanguage : " + e.getMessage());
        }
    }

    @Override
    public void onChangeInterfaceParams() {
        if(hasInteractionLoaded()) {

        }
    }

    private void LoadLicenceInfos() {
        // Re-installs the default callback, because a control run may have replaced it with a
        // polling one.
        manageLicence.setOnInfoLoaded(loadedLicence);
        manageLicence.downloadLicence(false);
    }

    /**
     * Overrides touch handling without calling the parent, so links inside the HTML are not
     * followed on their own; any press on the text opens the terms URL.
     */
    private class TextViewClickLink extends LinkMovementMethod {
        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();

            if (action == MotionEvent.ACTION_DOWN) {
                // The activation state selects which package launchUrl is asked to open the URL
                // with.
                boolean isActivated = miParams.getFacilotab().getManageLicence().activLicenceActivation();

                ManagerPackageInfo.launchUrl(miParams.getStringFromId(R.string.url_cgu)
                                , isActivated ? "com.bratator.facilotabweb" : "com.android.chrome"
                                , miParams.getContextInterface()
                                , miParams.getManagerAnalytics());
            }

            // Returning false leaves the touch event unconsumed.
            return false;
        }
    }

    /**
     * Switches to the infos tab on the press itself. Pressing the tab already shown only consumes
     * the event, with no re-render.
     */
    private class BtnTouchInfos implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean ok = false;

            try {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (miParamsLicence.getCurrentView() != ManagerInterface.TShowView.tsvParamsLicenceInfos) {
                        miParamsLicence.setCanClick(true);
                        miParamsLicence.showView(ManagerInterface.TShowView.tsvParamsLicenceInfos);
                        prepareInterfaceTab();
                    }

                    ok = true;
                }
            } catch (Exception e) {
                GestionLog.logError("Error ViewParamsLicence.BtnTouchInfos : " + e.getMessage());
            }

            return ok;
        }
    }

    /**
     * Same pattern as BtnTouchInfos, for the transfer tab.
     */
    private class BtnTouchTransfert implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean ok = false;

            try {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (miParamsLicence.getCurrentView() != ManagerInterface.TShowView.tsvParamsLicenceTransfert) {
                        miParamsLicence.setCanClick(true);
                        miParamsLicence.showView(ManagerInterface.TShowView.tsvParamsLicenceTransfert);
                        prepareInterfaceTab();
                    }

                    ok = true;
                }
            } catch (Exception e) {
                GestionLog.logError("Error ViewParamsLicence.BtnTouchTransfert : " + e.getMessage());
            }

            return ok;
        }
    }

    /**
     * Opens the market page for this app on press; the event is consumed only for ACTION_DOWN.
     */
    private class BtnTouchReview implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean ok = false;

            try {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ManagerPackageInfo.openMarketApps("com.bratator.FacilotabS.market",
                            miParams.getContextInterface(),
                            miParams.getFacilotab().getManagerAnalytics());

                    ok = true;
                }
            } catch (Exception e) {
                GestionLog.logError("Error ViewParamsLicence.BtnTouchReview : " + e.getMessage());
            }

            return ok;
        }
    }

    /**
     * Registers the two sub-tab views with the nested manager, each inflated without a parent so
     * the manager can attach it to fl_contenu.
     */
    private boolean AddLicenceViews() {
        boolean ok = false;

        try {
            Context context = miParams.getContextInterface();

            miParamsLicence.addViewList(ManagerInterface.TShowView.tsvParamsLicenceInfos
                    , View.inflate(context, R.layout.params_licence_info, null)
                    , new ViewParamsLicenceInfos(miParams, miParamsLicence, miGlobal));

            miParamsLicence.addViewList(ManagerInterface.TShowView.tsvParamsLicenceTransfert
                    , View.inflate(context, R.layout.params_licence_transfert, null)
                    , new ViewParamsLicenceTransfert(miParams, miParamsLicence));

            ok = true;
        } catch (Exception e) {
            GestionLog.logError("Error ViewParamsLicence.AddLicenceViews : " + e.getMessage());
        }

        return ok;
    }

    /**
     * Styles the active tab with the violet background and pink text and the other with grey. Any
     * current view other than transfer, including none, counts as infos.
     */
    private void prepareInterfaceTab() {
        if (miParamsLicence.getCurrentView() == ManagerInterface.TShowView.tsvParamsLicenceTransfert) {
            btn_licence_transfert.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_violet));
            btn_licence_infos.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));
            btn_licence_transfert.setTextColor(miParams.getColorFromAttrId(R.attr.color_txt_btn_pink));
            btn_licence_infos.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
        } else {
            btn_licence_infos.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_violet));
            btn_licence_transfert.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));
            btn_licence_infos.setTextColor(miParams.getColorFromAttrId(R.attr.color_txt_btn_pink));
            btn_licence_transfert.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
        }
    }

    private void prepareInterface(StructInfoLicence infosLicence) {
        try {
            // Concatenating with an empty string yields a String whatever type getVersionName
            // returns.
            tv_version.setText("" + ManagerPackageInfo.getVersionName(miParams.getContextInterface()
                    , "com.bratator.FacilotabS.market"));

            if (infosLicence != null) {
                // The tab bar is visible only when the licence allows transfer; otherwise only the
                // infos view can be reached.
                ll_tab.setVisibility(infosLicence.isCan_transfert() ? View.VISIBLE : View.GONE);

                // Forces the infos view when no sub-view is shown yet, or when transfer is not
                // allowed but another view is shown; otherwise it keeps the user's tab and only
                // refreshes it.
                if (miParamsLicence.getCurrentView() == null
                            || (!infosLicence.isCan_transfert()
                                && miParamsLicence.getCurrentView() != ManagerInterface.TShowView.tsvParamsLicenceInfos)) {
                    miParamsLicence.showView(ManagerInterface.TShowView.tsvParamsLicenceInfos);
                } else {
                    miParamsLicence.refreshViewCurrent(false);
                }
            } else {
                // No licence info yet: polling starts so the screen updates once an activation
                // appears, and only the infos view is offered.
                startControleChangeLicence();

                ll_tab.setVisibility(View.GONE);

                if (miParamsLicence.getCurrentView() != ManagerInterface.TShowView.tsvParamsLicenceInfos) {
                    miParamsLicence.showView(ManagerInterface.TShowView.tsvParamsLicenceInfos);
                } else {
                    miParamsLicence.refreshViewCurrent(false);
                }
            }

            prepareInterfaceTab();
        } catch (Exception e) {
            GestionLog.logError("Error ViewParamsLicence.prepareInterface : " + e.getMessage());
        }
    }

    private LoadedLicence loadedLicence = null;

    /**
     * Callback for licence downloads. isControle marks one created by a control run;
     * isFirstActivation records that no activation info existed when the callback was built.
     */
    private class LoadedLicence implements ManageLicence.OnInfoLoaded {
        private boolean isControle = false;
        private boolean isFirstActivation = false;

        public LoadedLicence() {
            isFirstActivation = manageLicence.getInfosLicenceActivation() == null;
        }

        public LoadedLicence(boolean isControle) {
            this.isControle = isControle;
            // A non-control callback built this way never restarts polling from onInfoLoaded,
            // because both flags stay false.
            isFirstActivation = isControle && manageLicence.getInfosLicenceActivation() == null;
        }

        @Override
        public void onInfoLoaded(StructInfoLicence infosLicence) {
            prepareInterface(infosLicence);

            // A control callback keeps polling while a licence exists and is not transferred. The
            // check on rControleChangeLicence lets a poll cancelled by hideView during a download
            // stay stopped, since stopControleChangeLicence clears that field.
            if (isControle && infosLicence != null && !infosLicence.is_transfered() && rControleChangeLicence != null) {
                startControleChangeLicence();
            } else if (isFirstActivation && infosLicence == null) {
                startControleChangeLicence();
            }
        }
    }

    /**
     * Cancelling first keeps at most one runnable pending, so repeated calls reset the 5-second
     * delay instead of stacking polls.
     */
    private void startControleChangeLicence() {
        stopControleChangeLicence();

        rControleChangeLicence = new RControleChangeLicence();
        handler.postDelayed(rControleChangeLicence, 5000);
    }

    private void stopControleChangeLicence() {
        if (rControleChangeLicence != null)
            handler.removeCallbacks(rControleChangeLicence);

        // Clearing the reference also stops a control callback from re-posting (see
        // LoadedLicence.onInfoLoaded).
        rControleChangeLicence = null;
    }

    private class RControleChangeLicence implements Runnable {
        @Override
        public void run() {
            // The field rControleChangeLicence is left set after this run, which
            // LoadedLicence.onInfoLoaded requires before it re-posts. With isOnceControl true,
            // LoadedLicence(false) renders the result once and never re-posts.
            manageLicence.setOnInfoLoaded(new LoadedLicence(!isOnceControl));
            manageLicence.downloadLicence(false);

            isOnceControl = false;
        }
    }
}
