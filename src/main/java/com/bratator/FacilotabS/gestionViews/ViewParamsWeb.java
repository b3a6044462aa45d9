/*
 * Builds and drives a tabbed web-settings screen whose four tab buttons switch a content frame
 * between favorites, configuration, text and navigation pages. prepareInteraction must run first:
 * it looks up the buttons and frame in the parent manager's view, wires the touch listeners, and
 * creates a second ManagerInterface that owns the four sub-pages inside the frame.
 * prepareActionView then reapplies the remembered tab each time the screen is shown, and the touch
 * listeners change that tab. The selected tab is kept in tShowViewCurrent, which is read back from
 * the second manager after every switch so that both sides agree.
 */
package com.bratator.FacilotabS.gestionViews;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.bratator.FacilotabS.R;
import com.bratator.utils.GestionLog;

public class ViewParamsWeb implements InterfaceViews{

    /**
     * Shared account source: prepareInterface reads the current web package from it, and it is
     * handed to the favorites, navigation and configs sub-pages.
     */
    private ManagerInterface mi = null;
    /**
     * Parent manager: supplies the root view, activity, context and theme drawables and colors
     * used for tab styling.
     */
    private ManagerInterface miParams = null;
    /**
     * Second manager that owns the four sub-pages inside fl_contenu; stays null until AddWebViews
     * succeeds, so every method that uses it depends on prepareInteraction having run.
     */
    private ManagerInterface miParamsWeb = null;
    private View viewParamsWeb = null;
    private Button btn_favoris = null;
    private Button btn_configs = null;
    private Button btn_text = null;
    private Button btn_navigation = null;
    private FrameLayout fl_contenu = null;

    /**
     * Tab to reopen on the next prepareActionView; it starts on favorites and is overwritten with
     * the second manager's current view after each switch.
     */
    private ManagerInterface.TShowView tShowViewCurrent = ManagerInterface.TShowView.tsvParamsWebFavoris;

    /**
     * True only when AddWebViews returned true; an exception earlier in prepareInteraction leaves
     * it false.
     */
    private boolean interactionLoaded = false;

    public enum  TStatusFav {
        tsfAjouter,
        tsfModifier
    }


    public ViewParamsWeb(ManagerInterface aMiParams, ManagerInterface aMi) {
        miParams = aMiParams;
        mi = aMi;
    }

    @Override
    public boolean hasInteractionLoaded(){
        return interactionLoaded;
    }

    @Override
    public boolean prepareInteraction() {
        try {
            // Every lookup below goes through this root view, so it has to be fetched first.
            viewParamsWeb = miParams.getView(ManagerInterface.TShowView.tsvParamsWeb);

            btn_favoris = viewParamsWeb.findViewById(R.id.btn_favoris);
            btn_configs = viewParamsWeb.findViewById(R.id.btn_configs);
            btn_text = viewParamsWeb.findViewById(R.id.btn_text);
            btn_navigation = viewParamsWeb.findViewById(R.id.btn_navigation);

            btn_favoris.setOnTouchListener(new BtnTouchFavoris());
            btn_configs.setOnTouchListener(new BtnTouchConfigs());
            btn_text.setOnTouchListener(new BtnTouchText());
            btn_navigation.setOnTouchListener(new BtnTouchNavigation());

            // The frame has to be found before AddWebViews, which builds the second manager around
            // it.
            fl_contenu = viewParamsWeb.findViewById(R.id.fl_contenu);
            //Les views
            interactionLoaded = AddWebViews();

            onChangeInterfaceParams();

        } catch (Exception e) {
            // Any failure here is only logged; the method then returns whatever interactionLoaded
            // holds, which is false unless AddWebViews had already succeeded.
            GestionLog.logError("Error ViewParamsWeb.prepareInteraction : " + e.getMessage());
        }

        return interactionLoaded;
    }

    @Override
    public void onChangeLanguage() {
        // Requires prepareInteraction to have run, because the buttons are dereferenced without a
        // null check.
        btn_configs.setText(R.string.txt_btn_configs_web);
        btn_favoris.setText(R.string.txt_btn_favoris_web);
        btn_text.setText(R.string.txt_btn_text_web);
        btn_navigation.setText(R.string.txt_btn_navigation_web);
        // The sub-pages are told about the language change only once their manager exists.
        if(miParamsWeb != null) {
            miParamsWeb.sendInfoChangeLanguage();
        }
    }

    @Override
    public void onChangeInterfaceParams() {
        if(hasInteractionLoaded()){
        }
    }

    @Override
    public boolean prepareActionView() {
        boolean result = false;



        try {
            // Runs before the switch so that a tab hidden for Chrome is replaced by favorites
            // before any page is shown.
            prepareInterface();

            // Each case shows the page and then styles its tab; favorites and any other value fall
            // to the default branch.
            switch (tShowViewCurrent){
                case tsvParamsWebConfigs:
                    miParamsWeb.showView(ManagerInterface.TShowView.tsvParamsWebConfigs, true);
                    prepareConfigs();
                    break;
                case tsvParamsWebText:
                    miParamsWeb.showView(ManagerInterface.TShowView.tsvParamsWebText, true);
                    prepareText();
                    break;
                case tsvParamsWebNavigation:
                    miParamsWeb.showView(ManagerInterface.TShowView.tsvParamsWebNavigation, true);
                    prepareNavigation();
                    break;
                default:
                    miParamsWeb.showView(ManagerInterface.TShowView.tsvParamsWebFavoris, true);
                    prepareFavoris();
                    break;
            }

            // Reads the tab back from the manager, so the remembered tab always matches what the
            // manager reports after showView.
            tShowViewCurrent =  miParamsWeb.getCurrentView();
            GestionLog.log("tShowViewCurrent = "+tShowViewCurrent);

            result = true;
        } catch (Exception e) {
            GestionLog.logError("Error ViewParamsWeb.prepareActionView : " + e.getMessage());
        }

        return result;
    }

    @Override
    public void hideView() {

    }

    @Override
    public boolean setDataView(DatasView... someData) {
        // Accepts and ignores any data and always reports success.
        return true;
    }

     private void prepareInterface() {
        // Compares the account's web package with the Chrome package name; the whole getter chain
        // runs on every prepareActionView, and an exception here is caught by that caller.
        boolean isChromeCurrent = mi.getAccountCurrent().getParams().getParamsPerso().getPackageWeb().equals("com.android.chrome");

        // INVISIBLE hides the text and navigation tabs but keeps their layout space, so the
        // remaining buttons stay where they are.
        btn_navigation.setVisibility(isChromeCurrent?View.INVISIBLE:View.VISIBLE);
        btn_text.setVisibility(isChromeCurrent?View.INVISIBLE:View.VISIBLE);

        // Example: the remembered tab is text and the package is "com.android.chrome", so the tab
        // becomes favorites and the favorites page is shown instead of a hidden one.
        if(isChromeCurrent && (tShowViewCurrent == ManagerInterface.TShowView.tsvParamsWebNavigation || tShowViewCurrent == ManagerInterface.TShowView.tsvParamsWebText)){
            tShowViewCurrent = ManagerInterface.TShowView.tsvParamsWebFavoris;
        }
    }

    private boolean AddWebViews(){
        boolean result;
        View childView;
        Context contextInterface;

        try {
            //Initialisation du second manager à la place du manager principal pour l'affichage des views Web
            miParamsWeb = new ManagerInterface(miParams.getActivityMain(), miParams.getContextInterface(), fl_contenu, miParams.getFacilotab());
            contextInterface = miParamsWeb.getContextInterface();

            //Les views attachées au FrameLayout fl_contenu
            //Ajout de la page des favoris
            childView = View.inflate(contextInterface, R.layout.params_web_favoris, null);
            // Each sub-page gets different managers: favorites and navigation take the second
            // manager and the account manager, configs takes the parent and second managers, and
            // text takes only the second manager.
            miParamsWeb.addViewList(ManagerInterface.TShowView.tsvParamsWebFavoris, childView, new ViewParamsWebFavoris(miParamsWeb, mi));

            //Ajout de la page des configs
            childView = View.inflate(contextInterface, R.layout.params_web_configs, null);
            miParamsWeb.addViewList(ManagerInterface.TShowView.tsvParamsWebConfigs, childView, new ViewParamsWebConfigs(miParams, miParamsWeb));

            //Ajout de la page de texte
            childView = View.inflate(contextInterface, R.layout.params_web_text, null);
            miParamsWeb.addViewList(ManagerInterface.TShowView.tsvParamsWebText, childView, new ViewParamsWebTexte(miParamsWeb));

            //Ajout de la page de navigation
            childView = View.inflate(contextInterface, R.layout.params_web_navigation, null);
            miParamsWeb.addViewList(ManagerInterface.TShowView.tsvParamsWebNavigation, childView, new ViewParamsWebNavigation(miParamsWeb, mi));

            result = true;
        } catch (Exception e) {
            GestionLog.logError("Error ViewParamsWeb.AddWebViews : " + e.getMessage());
            result = false;
        }

        return result;
    }

    /**
     * Marks favorites as the selected tab with the violet background and pink text attributes and
     * resets the other three to grey with the normal text color; the three methods below follow
     * the same pattern for their own tab.
     */
    private void prepareFavoris(){
        // Drawables and colors are resolved from theme attributes through the parent manager, so
        // they follow the active theme.
        btn_favoris.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_violet));
        btn_configs.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));
        btn_text.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));
        btn_navigation.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));

        btn_favoris.setTextColor(miParams.getColorFromAttrId(R.attr.color_txt_btn_pink));
        btn_configs.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
        btn_text.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
        btn_navigation.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
    }

    private void prepareConfigs(){
        btn_configs.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_violet));
        btn_favoris.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));
        btn_text.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));
        btn_navigation.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));

        btn_configs.setTextColor(miParams.getColorFromAttrId(R.attr.color_txt_btn_pink));
        btn_favoris.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
        btn_text.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
        btn_navigation.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
    }

    private void prepareText(){
        btn_text.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_violet));
        btn_favoris.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));
        btn_configs.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));
        btn_navigation.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));

        btn_text.setTextColor(miParams.getColorFromAttrId(R.attr.color_txt_btn_pink));
        btn_favoris.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
        btn_configs.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
        btn_navigation.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
    }

    private void prepareNavigation(){
        btn_navigation.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_violet));
        btn_text.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));
        btn_favoris.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));
        btn_configs.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));

        btn_navigation.setTextColor(miParams.getColorFromAttrId(R.attr.color_txt_btn_pink));
        btn_text.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
        btn_favoris.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
        btn_configs.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
    }

    //********************************************************************************************//
    //************************Les actions touch
    /**
     * Action sur un bouton
     */
    private class BtnTouchFavoris implements View.OnTouchListener {

        /**
         * Acts only on ACTION_DOWN and consumes it; other actions return false and are left to the
         * button's own handling.
         */
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    // The tab is styled before its page is shown, and the remembered tab is
                    // updated afterwards so that the next prepareActionView reopens this page.
                    miParamsWeb.setCanClick(true);
                    prepareFavoris();
                    miParamsWeb.showView(ManagerInterface.TShowView.tsvParamsWebFavoris);
                    tShowViewCurrent =  miParamsWeb.getCurrentView();
                } catch (Exception e) {
                    GestionLog.logError("Error ViewParamsWeb.BtnTouchFavoris.onTouch: " + e.getMessage());
                }
                return true;
            }
            return false;
        }
    }
    //********************************************************************************************//
    //************************Les actions touch
    /**
     * Action sur un bouton
     */
    private class BtnTouchConfigs implements View.OnTouchListener {

        /**
         * Same sequence as favorites, for the configuration page.
         */
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    miParamsWeb.setCanClick(true);
                    prepareConfigs();
                    miParamsWeb.showView(ManagerInterface.TShowView.tsvParamsWebConfigs);
                    tShowViewCurrent =  miParamsWeb.getCurrentView();
                } catch (Exception e) {
                    GestionLog.logError("Error ViewParamsWeb.BtnTouchConfigs.onTouch: " + e.getMessage());
                }
                return true;
            }
            return false;
        }
    }
    //********************************************************************************************//
    //************************Les actions touch
    /**
     * Action sur un bouton
     */
    private class BtnTouchText implements View.OnTouchListener {

        /**
         * Same sequence as favorites, for the text page; this button is invisible when the web
         * package is Chrome.
         */
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    miParamsWeb.setCanClick(true);
                    prepareText();
                    miParamsWeb.showView(ManagerInterface.TShowView.tsvParamsWebText);
                    tShowViewCurrent =  miParamsWeb.getCurrentView();
                } catch (Exception e) {
                    GestionLog.logError("Error ViewParamsWeb.BtnTouchText.onTouch: " + e.getMessage());
                }
                return true;
            }
            return false;
        }
    }
    //********************************************************************************************//
    //************************Les actions touch
    /**
     * Action sur un bouton
     */
    private class BtnTouchNavigation implements View.OnTouchListener {

        /**
         * Same sequence as favorites, for the navigation page; this button is also invisible for
         * Chrome.
         */
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    miParamsWeb.setCanClick(true);
                    prepareNavigation();
                    miParamsWeb.showView(ManagerInterface.TShowView.tsvParamsWebNavigation);
                    // Stores the manager's current view rather than the requested one, keeping
                    // tShowViewCurrent consistent with what is on screen.
                    tShowViewCurrent =  miParamsWeb.getCurrentView();
                } catch (Exception e) {
                    GestionLog.logError("Error ViewParamsWeb.BtnTouchNavigation.onTouch: " + e.getMessage());
                }

                return true;
            }
            return false;
        }
    }


}
