/*
 * Binds the web-browsing settings screen, where five check boxes mirror flags in the current
 * account's personal parameters. prepareInteraction must run first to look up the boxes and attach
 * touch listeners. prepareActionView then copies the stored flags into the boxes and shows the two
 * scrollbar-dependent boxes only when the scrollbar box is checked. Each listener acts on
 * ACTION_DOWN, before the box toggles: it writes the flag the box is about to show, then calls
 * prepareFileInfos on the account. The translation flag is written only when the licence grants
 * access; otherwise the user is sent to another view.
 */
package com.bratator.FacilotabS.gestionViews;

import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.parametres.StructParamsGlobal;
import com.bratator.utils.GestionLog;

public class ViewParamsWebNavigation implements InterfaceViews
{

    public enum TStatusFav { tsfAjouter, tsfModifier }

    /**
     * miParams supplies this screen's view and the current account whose parameters are read and
     * written. mi is used only by the translation listener, for the licence check and to open
     * other views.
     */
    private ManagerInterface miParams, mi;
    private View viewParamsConfigs = null;

    private CheckBox cb_active_scrollbar = null, cb_hide_fast_scrollbar = null;
    private CheckBox cb_deactive_move = null, cb_active_read_help = null;
    private CheckBox cb_access_translate_web = null;
    /**
     * Set true only after every box is found and has its listener; stays false if
     * prepareInteraction throws part way.
     */
    private boolean interactionLoaded = false;

    public ViewParamsWebNavigation(ManagerInterface miParams,
                                   ManagerInterface mi)
    {
        this.miParams = miParams;
        this.mi = mi;
    }

    @Override
    public boolean hasInteractionLoaded() {
        return interactionLoaded;
    }

    @Override
    public boolean prepareInteraction()
    {
        try {
            // A box missing from the layout makes its setOnTouchListener call throw; the catch
            // logs it, leaving interactionLoaded and the return value false.
            viewParamsConfigs = miParams.getView(ManagerInterface.TShowView.tsvParamsWebNavigation);
            cb_active_scrollbar = viewParamsConfigs
                    .findViewById(R.id.cb_active_scrollbar);
            cb_hide_fast_scrollbar = viewParamsConfigs
                    .findViewById(R.id.cb_hide_fast_scrollbar);
            cb_deactive_move = viewParamsConfigs.
                    findViewById(R.id.cb_deactive_move);
            cb_active_read_help = viewParamsConfigs
                    .findViewById(R.id.cb_active_read_help);
            cb_access_translate_web = viewParamsConfigs
                    .findViewById(R.id.cb_access_translate_web);
            cb_active_scrollbar.setOnTouchListener(new TouchCheckBoxActiveScrollbar());
            cb_hide_fast_scrollbar.setOnTouchListener(new TouchCheckBoxHideFastScrollbar());
            cb_deactive_move.setOnTouchListener(new TouchCheckBoxDeactiveMove());
            cb_active_read_help.setOnTouchListener(new TouchCheckBoxActiveReadHelp());
            cb_access_translate_web.setOnTouchListener(new TouchCheckBoxAccessTranslateWeb());
            interactionLoaded = true;
            onChangeInterfaceParams();
        } catch (Exception e) {
            GestionLog.logError("Error ViewParamsWebNavigation.prepareInteraction : "+e.getMessage());
        }
        return interactionLoaded;
    }

    @Override
    public boolean prepareActionView() {
        // Stays false when the account, its parameters or a box is unavailable and a step throws.
        boolean validation = false;
        try {
            StructParamsGlobal paramsGlobal = miParams.getAccountCurrent().getParams();
            // The scrollbar and read-help boxes are made visible on every preparation, whatever
            // state an earlier visit left.
            cb_active_scrollbar.setVisibility(View.VISIBLE);
            cb_active_read_help.setVisibility(View.VISIBLE);
            cb_active_scrollbar.setChecked(paramsGlobal.getParamsPerso().isActiveScrollBar());
            // Visibility is taken from the box just set. For example, isActiveScrollBar() false
            // gives GONE for both the hide-fast-scrollbar and deactivate-move boxes.
            cb_hide_fast_scrollbar.setVisibility((cb_active_scrollbar.isChecked()) ?
                    View.VISIBLE : View.GONE);
            cb_deactive_move.setVisibility((cb_active_scrollbar.isChecked()) ?
                    View.VISIBLE : View.GONE);
            cb_hide_fast_scrollbar.setChecked(paramsGlobal.getParamsPerso().isHideFastScrollbar());
            cb_deactive_move.setChecked(paramsGlobal.getParamsPerso().isBlockMoveInternet());
            cb_active_read_help.setChecked(paramsGlobal.getParamsPerso().isActiveReadHelp());
            cb_access_translate_web.setChecked(paramsGlobal.getParamsPerso().isAccessTranslateWebPage());
            validation = true;
        } catch (Exception e) {
            GestionLog.logError("Error ViewParamsWebNavigation.prepareActionView : "+e.getMessage());
        }
        return validation;
    }

    @Override
    public void onChangeLanguage()
    {
        try {
            // Labels are reloaded from string resources so they follow the newly selected
            // language.
            cb_active_read_help.setText(R.string.cb_active_read_help);
            cb_hide_fast_scrollbar.setText(R.string.txt_cb_hide_fast_scrollbar);
            cb_active_scrollbar.setText(R.string.cb_active_scrollbar);
            cb_access_translate_web.setText(R.string.cb_access_translate_web);
        } catch (Exception e) {
            GestionLog.logError("Error ViewParamsWebNavigation.onChangeLanguage : "+e.getMessage());
        }
    }

    @Override
    public void onChangeInterfaceParams() {
        hasInteractionLoaded();
    }

    @Override
    public boolean setDataView(DatasView... datas) {
        // No data is used; any argument is ignored and the call reports success.
        return true;
    }

    @Override
    public void hideView() {

    }

    /**
     * Changes the scrollbar flag and shows or hides the two dependent boxes in the same touch.
     */
    private class TouchCheckBoxActiveScrollbar implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                try {
                    // On ACTION_DOWN the check box has not toggled yet, hence the negations
                    miParams.getAccountCurrent().getParams().getParamsPerso()
                            .setActiveScrollBar(!cb_active_scrollbar.isChecked());
                    // For example, an unchecked box is about to become checked, so both dependent
                    // boxes become VISIBLE before the check mark appears.
                    cb_hide_fast_scrollbar.setVisibility((!cb_active_scrollbar.isChecked()) ?
                            View.VISIBLE : View.GONE);
                    cb_deactive_move.setVisibility((!cb_active_scrollbar.isChecked()) ?
                            View.VISIBLE : View.GONE);
                    // Called after the flag is changed, as in every listener here that writes a
                    // flag.
                    miParams.getAccountCurrent().prepareFileInfos();
                } catch (Exception e) {
                    GestionLog.logError("Error "+"ViewParamsWebNavigation.TouchCheckBoxActiveScrollbar"+".onTouch: "+e.getMessage());
                }
            }
            // Returning false leaves the event to the CheckBox, which toggles itself on the later
            // ACTION_UP. That toggle is the state the negated values above anticipate.
            return false;
        }
    }

    /**
     * Stores the inverse of the current checked state, which is the state the box shows once the
     * click completes.
     */
    private class TouchCheckBoxHideFastScrollbar implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                try {
                    miParams.getAccountCurrent().getParams().getParamsPerso()
                            .setHideFastScrollbar(!cb_hide_fast_scrollbar.isChecked());
                    miParams.getAccountCurrent().prepareFileInfos();
                } catch (Exception e) {
                    GestionLog.logError("Error "+"ViewParamsWebNavigation.TouchCheckBoxHideFastScrollbar"+".onTouch: "+e.getMessage());
                }
            }
            return false;
        }
    }

    private class TouchCheckBoxDeactiveMove implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                try {
                    // Writes only while the stored flag still matches the box, so an already
                    // differing stored value is left alone. For example, stored true with the box
                    // checked: the flag becomes false and the box then unchecks.
                    if (miParams.getAccountCurrent().getParams().getParamsPerso()
                            .isBlockMoveInternet() == cb_deactive_move.isChecked()) {
                        miParams.getAccountCurrent().getParams().getParamsPerso()
                                .setBlockMoveInternet(!cb_deactive_move.isChecked());
                        miParams.getAccountCurrent().prepareFileInfos();
                    }
                } catch (Exception e) {
                    GestionLog.logError("Error "+"ViewParamsWebNavigation.TouchCheckBoxHideFastScrollbar"+".onTouch: "+e.getMessage());
                }
            }
            return false;
        }
    }

    private class TouchCheckBoxActiveReadHelp implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                try {
                    miParams.getAccountCurrent().getParams().getParamsPerso()
                            .setActiveReadHelp(!cb_active_read_help.isChecked());
                    miParams.getAccountCurrent().prepareFileInfos();
                } catch (Exception e) {
                    GestionLog.logError("Error "+"ViewParamsWebNavigation.TouchCheckBoxActiveReadHelp"+".onTouch: "+e.getMessage());
                }
            }
            return false;
        }
    }

    private class TouchCheckBoxAccessTranslateWeb implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                try {
                    // With access, the flag takes the box's coming state. Without it, nothing is
                    // written and one of two views opens instead.
                    if (mi.getFacilotab().getManageLicence().hasAccessCompV6()) {
                        miParams.getAccountCurrent().getParams().getParamsPerso()
                                .setAccessTranslateWebPage(!cb_access_translate_web.isChecked());
                    }
                    else {
                        // The result of activLicenceActivation(true) chooses the target. True
                        // opens the news-update view with tdvMostRecent; false opens the in-app
                        // purchase activation view with tipPhase and false as its data.
                        if (mi.getFacilotab().getManageLicence()
                                .activLicenceActivation(true)) {
                            mi.showView(ManagerInterface.TShowView.tsvNewsUpdate,
                                    new DatasView(ViewNewsUpdate.TDataView.tdvMostRecent));
                        } else {
                            mi.showView(ManagerInterface.TShowView.tsvInAppPurchaseActivation,
                                    new DatasView(ViewInAppPurchaseActivation.TInfoPurchase.tipPhase, false));
                        }
                    }
                } catch (Exception e) {
                    GestionLog.logError("ViewParamsWebNavigation."
                            +"TouchCheckBoxAccessTranslateWeb"
                            +".onTouch: "+e.getMessage());
                }
            }
            // Returns false in every branch, so the CheckBox still receives the touch.
            return false;
        }
    }

}
