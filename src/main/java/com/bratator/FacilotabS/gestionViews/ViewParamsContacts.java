/*
 * Shows a three-tab contacts settings screen: a row of three tab buttons above a frame where a
 * nested ManagerInterface swaps the list, actions and configuration sub-views. prepareInteraction
 * binds and labels the buttons, hides the navigation button, and builds the nested manager through
 * AddCtcsViews. It has to run before prepareActionView, which uses that manager. viewCur remembers
 * the last tab touched, so each new display reopens it. Every tab switch restyles the three
 * buttons, shows the matching sub-view and records the choice.
 */
package com.bratator.FacilotabS.gestionViews;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.gestionViews.ManagerInterface.TShowView;
import com.bratator.utils.GestionLog;

public class ViewParamsContacts implements InterfaceViews {

    Context ctx;
    private ManagerInterface mi = null;
    private ManagerInterface miParams = null;
    private ManagerInterface miParamsContacts = null;
    private View viewParamsContacts = null;
    private Button btn_list = null;
    private Button btn_actions = null;
    private Button btn_configs = null;
    private FrameLayout fl_contenu = null;

    /**
     * Starts on the list tab and changes only through the tab touch handlers; prepareActionView
     * reads it.
     */
    private TShowView viewCur = TShowView.tsvParamsContactsList;
    private boolean interactionLoaded = false;

    public ViewParamsContacts(ManagerInterface miMain, ManagerInterface miParams) {
        this.mi = miMain;
        this.miParams = miParams;
    }

    @Override
    public boolean prepareInteraction() {
        try {
            viewParamsContacts = miParams.getView(TShowView.tsvParamsContacts);
            // Layout ids differ from the field names: the list tab uses btn_favoris, the actions
            // tab uses btn_configs and the configuration tab uses btn_text.
            btn_list = viewParamsContacts.findViewById(R.id.btn_favoris);
            btn_actions = viewParamsContacts.findViewById(R.id.btn_configs);
            btn_configs = viewParamsContacts.findViewById(R.id.btn_text);
            Button btn_navigation = viewParamsContacts.findViewById(R.id.btn_navigation);
            btn_navigation.setVisibility(View.GONE);

            fl_contenu = viewParamsContacts.findViewById(R.id.fl_contenu);
            btn_list.setText(R.string.txt_btn_your_contacts);
            btn_actions.setText(R.string.onglet_actions_ctcs);
            btn_configs.setText(R.string.txt_btn_config_email);

            btn_list.setOnTouchListener(new BtnTouchList());
            btn_actions.setOnTouchListener(new BtnTouchActions());
            btn_configs.setOnTouchListener(new BtnTouchConfigs());

            // Load success depends on building the nested manager and its three sub-views.
            interactionLoaded = AddCtcsViews();
            onChangeInterfaceParams();
        } catch (Exception ex) {
            GestionLog.logError("ViewParamsContacts.prepareInteraction : " + ex.getMessage());
        }
        return interactionLoaded;
    }

    @Override
    public boolean hasInteractionLoaded() {
        return interactionLoaded;
    }

    @Override
    public boolean prepareActionView() {
        // Stays false if anything throws, for example when prepareInteraction failed and the
        // nested manager is null.
        boolean retour = false;
        try {
            miParamsContacts.setCanClick(true);
            // Any viewCur value other than the actions or configuration tabs falls to the list
            // tab.
            switch (viewCur) {
                case tsvParamsContactsActions:
                    prepareActions();
                    miParamsContacts.showView(TShowView.tsvParamsContactsActions);
                    break;
                case tsvParamsContactsConfig:
                    prepareConfigs();
                    miParamsContacts.showView(TShowView.tsvParamsContactsConfig);
                    break;
                default:
                    prepareList();
                    miParamsContacts.showView(TShowView.tsvParamsContactsList);
                    break;
            }
            retour = true;
        } catch (Exception ex) {
            GestionLog.logError("ViewParamsContacts.prepareActionView : " + ex.getMessage());
        }

        return retour;
    }

    @Override
    public void hideView() {
    }

    @Override
    public void onChangeLanguage() {
        try {

            btn_list.setText(R.string.txt_btn_your_contacts);
            btn_actions.setText(R.string.onglet_actions_ctcs);
            btn_configs.setText(R.string.txt_btn_config_email);
        } catch (Exception ex) {
            GestionLog.logError("ViewParamsContacts.onChangeLanguage : " + ex.getMessage());
        }
        // The nested manager exists only after AddCtcsViews, hence the null check before passing
        // the language change to the sub-views.
        if (miParamsContacts != null) {
            miParamsContacts.sendInfoChangeLanguage();
        }
    }

    @Override
    public void onChangeInterfaceParams() {
        hasInteractionLoaded();
    }

    @Override
    public boolean setDataView(DatasView... datas) {
        return true;
    }

    /**
     * Builds the nested manager inside fl_contenu, reusing the activity, context and Facilotab of
     * miParams, then registers the three sub-views. Returns false on any exception, and any
     * sub-views registered before the failure stay registered.
     */
    private boolean AddCtcsViews() {
        boolean retour = true;
        try {

            miParamsContacts = new ManagerInterface(miParams.getActivityMain(), miParams.getContextInterface(), fl_contenu,miParams.getFacilotab());
            Context ctxContacts = miParamsContacts.getContextInterface();

            // The list and actions tabs both inflate params_comptes; only the configuration tab
            // uses params_contacts_config.
            View viewWebContent = View.inflate(ctxContacts, R.layout.params_comptes, null);
            miParamsContacts.addViewList(TShowView.tsvParamsContactsList, viewWebContent, new ViewParamsContactsList(mi, miParamsContacts));

            View viewActions = View.inflate(ctxContacts, R.layout.params_comptes, null);
            miParamsContacts.addViewList(TShowView.tsvParamsContactsActions, viewActions, new ViewParamsContactsActions(mi,miParamsContacts));

            View viewConfigs = View.inflate(ctxContacts, R.layout.params_contacts_config, null);
            // Unlike the other two, the configuration sub-view also receives the parent params
            // manager.
            miParamsContacts.addViewList(TShowView.tsvParamsContactsConfig, viewConfigs, new ViewParamsContactsConfiguration(mi, miParams,miParamsContacts));

        } catch (Exception ex) {
            retour = false;
            GestionLog.logError(" ViewParamsContacts.AddWebViews : " + ex.getMessage());
        }

        return retour;
    }

    /**
     * Marks the list tab as selected with the violet background and pink text, and greys the other
     * two with the default text color; prepareActions and prepareConfigs follow the same pattern
     * for their own tab.
     */
    private void prepareList() {
        btn_list.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_violet));
        btn_actions.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));
        btn_configs.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));
        btn_list.setTextColor(miParams.getColorFromAttrId(R.attr.color_txt_btn_pink));
        btn_actions.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
        btn_configs.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
    }

    private void prepareActions() {
        btn_actions.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_violet));
        btn_list.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));
        btn_configs.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));
        btn_actions.setTextColor(miParams.getColorFromAttrId(R.attr.color_txt_btn_pink));
        btn_list.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
        btn_configs.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
    }

    private void prepareConfigs() {
        btn_configs.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_violet));
        btn_actions.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));
        btn_list.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));
        btn_configs.setTextColor(miParams.getColorFromAttrId(R.attr.color_txt_btn_pink));
        btn_actions.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
        btn_list.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
    }

    /**
     * Consumes ACTION_DOWN by returning true; every other action returns false. viewCur is updated
     * only after showView succeeds, so a failure keeps the previous tab remembered even though the
     * styling has already changed.
     */
    private class BtnTouchList implements View.OnTouchListener {
        @Override
        public boolean onTouch(View arg0, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    miParamsContacts.setCanClick(true);
                    prepareList();
                    miParamsContacts.showView(TShowView.tsvParamsContactsList);
                    viewCur = TShowView.tsvParamsContactsList;
                } catch (Exception ex) {
                    GestionLog.logError("ViewParamsContacts.BtnTouchList.onTouch: " + ex.getMessage());
                }
                return true;
            } else {
                return false;
            }

        }
    }

    /**
     * Same sequence as the list tab, aimed at the actions sub-view.
     */
    private class BtnTouchActions implements View.OnTouchListener {
        @Override
        public boolean onTouch(View arg0, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    miParamsContacts.setCanClick(true);
                    prepareActions();
                    miParamsContacts.showView(TShowView.tsvParamsContactsActions);
                    viewCur = TShowView.tsvParamsContactsActions;
                } catch (Exception ex) {
                    GestionLog.logError("ViewParamsContacts.BtnTouchActions.onTouch: " + ex.getMessage());
                }
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Same sequence as the list tab, aimed at the configuration sub-view.
     */
    private class BtnTouchConfigs implements View.OnTouchListener {
        @Override
        public boolean onTouch(View arg0, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    miParamsContacts.setCanClick(true);
                    prepareConfigs();
                    miParamsContacts.showView(TShowView.tsvParamsContactsConfig);
                    viewCur = TShowView.tsvParamsContactsConfig;
                } catch (Exception ex) {
                    GestionLog.logError("ViewParamsContacts.BtnTouchConfigs.onTouch: " + ex.getMessage());
                }
                return true;
            } else {
                return false;
            }
        }
    }
}
