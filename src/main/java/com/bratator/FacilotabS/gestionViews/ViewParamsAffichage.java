/*
 * Runs a tabbed display-settings screen: a row of five tab buttons sits above a content frame, and
 * the frame shows one sub-view at a time. prepareInteraction must run first. It takes the screen
 * layout from the parent params manager, binds the buttons and gives each one a touch handler. It
 * then builds a separate ManagerInterface that owns the content frame, and AddAffichageView
 * registers the sub-views in it. setDataView then picks the starting tab and whether the button
 * row is hidden, and prepareActionView applies that choice by highlighting one button and showing
 * the matching sub-view through that nested manager.
 */
package com.bratator.FacilotabS.gestionViews;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bratator.FacilotabS.R;
import com.bratator.utils.GestionLog;

/**
 * Holds three managers: mi for the whole interface, miParams for the parent params views, and
 * miParamsAffichage, which it creates itself for the sub-views shown inside fl_contenu.
 */
public class ViewParamsAffichage implements InterfaceViews
{
    /**
     * Enumeration des ongles de la vue
     */
    public enum TOngletShow
    {
        /**
         * tOngletShow holds one of these constants, and prepareActionView switches on it to pick
         * which sub-view and highlighted button to show.
         */
        tosBase,
        tosConfig,
        tosInteraction,
        tosContrast,
        tosTheme
    }

    /**
     * Set in AddAffichageView from the nested manager's context and used only to inflate the
     * sub-view layouts.
     */
    private Context ctx = null;
    private ManagerInterface mi = null;                                                         // Le manager general d'interface
    private ManagerInterface miParams = null;                                                         // Le manager des vues Params
    private ManagerInterface miParamsAffichage = null;                                                         // Le manager des vues ParamsAffichage
    /**
     * Not inflated here; it is the view miParams already holds under tsvParamsAffichage, and every
     * button and frame below is looked up inside it.
     */
    private View viewParamsAffichage = null;
    /**
     * Becomes the container of miParamsAffichage, so every sub-view that manager shows appears
     * inside this frame.
     */
    private FrameLayout fl_contenu = null;
    /**
     * Made GONE when isInitTab is true, which leaves only the single sub-view visible.
     */
    private LinearLayout ll_btns = null;
    private Button btn_base = null;
    private Button btn_config = null;
    private Button btn_interaction = null;
    private Button btn_contrast = null;
    private Button btn_theme = null;
    /**
     * Written only by setDataView and read only by prepareActionView; the touch handlers switch
     * tabs without changing it.
     */
    private TOngletShow tOngletShow = TOngletShow.tosBase;
    /**
     * Set by setDataView and cleared by hideView, so a hidden button row lasts only until the
     * screen is next hidden.
     */
    private boolean isInitTab = false;
    /**
     * Stays false if prepareInteraction fails before AddAffichageView returns, or if
     * AddAffichageView itself fails.
     */
    private boolean interactionLoaded = false;

    // Constructeurs
    public ViewParamsAffichage(ManagerInterface managerInterface, ManagerInterface managerInterfaceParams)
    {
        // Only stores the two managers; every view field stays null until prepareInteraction runs,
        // so that call must come first.
        mi = managerInterface;
        miParams = managerInterfaceParams;
    }


    // Indique si l'interaction de la view est effectuee
    @Override
    public boolean hasInteractionLoaded()
    {
        return interactionLoaded;
    }

    // Prepare l'interaction de la view
    @Override
    public boolean prepareInteraction()
    {
        try
        {
            // Looks up the screen layout that miParams already holds under tsvParamsAffichage.
            viewParamsAffichage = miParams.getView(ManagerInterface.TShowView.tsvParamsAffichage);

            fl_contenu = (FrameLayout) viewParamsAffichage.findViewById(R.id.fl_contenu);

            btn_base = (Button) viewParamsAffichage.findViewById(R.id.btn_base);
            btn_config = (Button) viewParamsAffichage.findViewById(R.id.btn_configs);
            btn_interaction = (Button) viewParamsAffichage.findViewById(R.id.btn_interaction);
            btn_contrast = (Button) viewParamsAffichage.findViewById(R.id.btn_contrast);
            btn_theme = (Button) viewParamsAffichage.findViewById(R.id.btn_theme);

            ll_btns = (LinearLayout) viewParamsAffichage.findViewById(R.id.ll_btns);

            // Each button gets its own handler, and each handler highlights its tab and asks the
            // nested manager to show the matching sub-view.
            btn_base.setOnTouchListener(new BtnTouchBase());
            btn_config.setOnTouchListener(new BtnTouchConfigs());
            btn_interaction.setOnTouchListener(new BtnTouchInteraction());
            btn_theme.setOnTouchListener(new BtnTouchTheme());

            btn_contrast.setOnTouchListener(new BtnTouchContrast());
            btn_contrast.setVisibility(View.VISIBLE);

            // The nested manager reuses the parent's activity, context and facilotab but takes
            // fl_contenu as its frame. It must exist before AddAffichageView, which reads its
            // context and registers views in it.
            miParamsAffichage = new ManagerInterface(miParams.getActivityMain(), miParams.getContextInterface(), fl_contenu, miParams.getFacilotab());

            // An exception on any earlier step skips this assignment, so the method then returns
            // false.
            interactionLoaded = AddAffichageView();
            this.onChangeInterfaceParams();
        }
        catch (Exception e)
        {
            GestionLog.logError("Error ViewParamsAffichage.prepareInteraction : " + e.getMessage());
        }

        return interactionLoaded;
    }

    // Prepare la view a etre affichee
    @Override
    public boolean prepareActionView()
    {
        try
        {
            // For example, after setDataView receives tosBase with {true}, the button row is
            // hidden and the base sub-view gets isInitTab = true as well.
            ll_btns.setVisibility(isInitTab ? View.GONE : View.VISIBLE);

            // Each case first restyles the buttons so the selected tab is highlighted, then shows
            // the sub-view registered under the matching TShowView key.
            switch (tOngletShow)
            {
                case tosBase:
                    prepareBase();
                    // Only the base tab passes extra data: a DatasView of type tdvShowTextSize
                    // carrying isInitTab.
                    miParamsAffichage.showView(ManagerInterface.TShowView.tsvParamsAffichageBase, true, new DatasView(ViewParamsAffichageBase.TDatasView.tdvShowTextSize, new Object[]{isInitTab}));
                    break;
                case tosConfig:
                    prepareConfigs();
                    miParamsAffichage.showView(ManagerInterface.TShowView.tsvParamsAffichageConfigs, true);
                    break;
                case tosInteraction:
                    prepareForInteraction();
                    miParamsAffichage.showView(ManagerInterface.TShowView.tsvParamsAffichageInteraction, true);
                    break;
                case tosContrast:
                    prepareForContrast();
                    miParamsAffichage.showView(ManagerInterface.TShowView.tsvParamsAffichageContraste, true);
                    break;
                case tosTheme:
                    prepareForTheme();
                    miParamsAffichage.showView(ManagerInterface.TShowView.tsvParamsAffichageTheme, true);
                    break;
                default:
                    break;
            }
        }
        catch (Exception e)
        {
            GestionLog.logError("Error ViewParamsAffichage.prepareActionView : " + e.getMessage());
        }

        // Returns true even when a step above threw, because failures are only logged.
        return true;

    }

    // Fournit les donnees utiles pour la view
    @Override
    public boolean setDataView(DatasView... datasViews)
    {
        // Starts true so that a null or empty array is accepted without changing any state.
        boolean res = true;

        try
        {
            if (datasViews != null && datasViews.length > 0)
                for (DatasView datasView : datasViews)
                {
                    // Every entry must carry a TOngletShow as its type; the first entry that does
                    // not ends the loop and the method returns false.
                    res = false;

                    if (datasView.getTypeDatas() instanceof TOngletShow)
                    {
                        tOngletShow = (TOngletShow) datasView.getTypeDatas();
                        // The first data element must be a Boolean. For example, [tosTheme,
                        // {false}] sets the theme tab, shows the row and returns true. With an
                        // empty array or a non-Boolean, the exception is caught and false is
                        // returned, but tOngletShow has already been changed.
                        isInitTab = (boolean) datasView.getDatas()[0];
                        res = true;
                    }

                    if (!res)
                        break;
                }
        }
        catch (Exception e)
        {
            GestionLog.logError("Error ViewParamsAffichage.setDataView : " + e.getMessage());
        }

        return res;
    }

    // ajoute les liens vers les views associees a l'affichage
    private boolean AddAffichageView()
    {
        // Becomes true only if every registration and the theme-button check succeed.
        boolean res = false;

        try
        {
            ctx = miParamsAffichage.getContextInterface();

            // Each registration pairs a TShowView key with a freshly inflated layout (null parent)
            // and its controller; the lieu controller is the only one not given the general
            // manager mi.
            miParamsAffichage.addViewList(ManagerInterface.TShowView.tsvParamsAffichageBase, View.inflate(ctx, R.layout.params_affichage_base, null), new ViewParamsAffichageBase(mi, miParamsAffichage));
            miParamsAffichage.addViewList(ManagerInterface.TShowView.tsvParamsAffichageLieu, View.inflate(ctx, R.layout.params_affichage_saisir_lieu, null), new ViewParamsAffichageLieu(miParamsAffichage));
            miParamsAffichage.addViewList(ManagerInterface.TShowView.tsvParamsAffichageConfigs, View.inflate(ctx, R.layout.params_affichage_config, null), new ViewParamsAffichageConfig(mi, miParamsAffichage));
            miParamsAffichage.addViewList(ManagerInterface.TShowView.tsvParamsAffichageInteraction, View.inflate(ctx, R.layout.params_affichage_interaction, null), new ViewParamsAffichageInteraction(mi, miParamsAffichage));
            miParamsAffichage.addViewList(ManagerInterface.TShowView.tsvParamsAffichageTheme, View.inflate(ctx, R.layout.params_affichage_theme, null), new ViewParamsAffichageTheme(mi, miParamsAffichage));
            // The theme tab button is hidden when the current account's app theme is in two-color
            // mode. This is checked once, while prepareInteraction runs, and is not rechecked
            // later.
            if (mi.getAccountCurrent().getParams().getParamsPerso().gettThemeApp().isModeTwoColors())
                btn_theme.setVisibility(View.GONE);
            else
                btn_theme.setVisibility(View.VISIBLE);
            miParamsAffichage.addViewList(ManagerInterface.TShowView.tsvParamsAffichageContraste, View.inflate(ctx, R.layout.params_affichage_contrast, null), new ViewParamsAffichageContrastes(mi, miParamsAffichage));
            miParamsAffichage.addViewList(ManagerInterface.TShowView.tsvParamsAffichageContraste, View.inflate(ctx, R.layout.params_affichage_theme, null), new ViewParamsAffichageContrastes(mi, miParamsAffichage));

            res = true;
        }
        catch (Exception e)
        {
            GestionLog.logError("Error ViewParamsAffichage.AddAffichageView : " + e.getMessage());
        }

        return res;
    }

    // cacher la vue des affichage
    @Override
    public void hideView()
    {
        // Hides whichever sub-view the nested manager reports as current, which may be one opened
        // by a button rather than by prepareActionView.
        miParamsAffichage.hideView(miParamsAffichage.getCurrentView());
        // Clearing the flag means the next prepareActionView shows the button row unless
        // setDataView sets the flag again.
        isInitTab = false;
    }

    // Modifie les textes suivant la langue
    @Override
    public void onChangeLanguage()
    {
        try
        {
            // recuperer libelle dans resource (valeur = langue de la cartouche) et mise a jour informee
            btn_base.setText(R.string.txt_onglet_interface);
            // Each tab label is reset from string resources, so the button texts follow the active
            // language.
            btn_config.setText(R.string.txt_btn_configs_web);
            btn_interaction.setText(R.string.btn_param_interaction);
            btn_contrast.setText(R.string.btn_param_contrast);
            btn_theme.setText(R.string.btn_param_theme);
        }
        catch (Exception e)
        {
            GestionLog.logError("Error ViewParamsAffichage.onChangeLanguage : " + e.getMessage());
        }

        // Passes the language change on to the sub-views held by the nested manager; it is null if
        // prepareInteraction never reached its creation.
        if (miParamsAffichage != null)
            miParamsAffichage.sendInfoChangeLanguage();
    }

    @Override
    public void onChangeInterfaceParams()
    {
        hasInteractionLoaded();
    }

    /**
     * Highlights the base tab: its button gets the violet tab drawable and the pink text colour,
     * and the other four get grey and the plain text colour. Values are resolved from theme
     * attributes through miParams, so they follow the active theme.
     */
    private void prepareBase()
    {
        btn_base.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_violet));
        btn_config.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));
        btn_interaction.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));
        btn_contrast.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));
        btn_theme.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));

        btn_base.setTextColor(miParams.getColorFromAttrId(R.attr.color_txt_btn_pink));
        btn_config.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
        btn_interaction.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
        btn_contrast.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
        btn_theme.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
    }

    /**
     * Same highlight pattern as prepareBase, with the configs button as the selected tab.
     */
    private void prepareConfigs()
    {
        btn_config.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_violet));
        btn_base.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));
        btn_interaction.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));
        btn_contrast.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));
        btn_theme.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));

        btn_config.setTextColor(miParams.getColorFromAttrId(R.attr.color_txt_btn_pink));
        btn_base.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
        btn_interaction.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
        btn_contrast.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
        btn_theme.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
    }

    /**
     * Same highlight pattern, with the interaction button as the selected tab.
     */
    private void prepareForInteraction()
    {
        btn_interaction.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_violet));
        btn_config.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));
        btn_base.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));
        btn_contrast.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));
        btn_theme.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));

        btn_interaction.setTextColor(miParams.getColorFromAttrId(R.attr.color_txt_btn_pink));
        btn_config.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
        btn_base.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
        btn_contrast.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
        btn_theme.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
    }

    /**
     * Same highlight pattern, with the contrast button as the selected tab.
     */
    private void prepareForContrast()
    {
        btn_contrast.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_violet));
        btn_theme.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));
        btn_interaction.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));
        btn_config.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));
        btn_base.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));

        btn_contrast.setTextColor(miParams.getColorFromAttrId(R.attr.color_txt_btn_pink));
        btn_theme.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
        btn_interaction.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
        btn_config.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
        btn_base.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
    }

    /**
     * Same highlight pattern, with the theme button as the selected tab.
     */
    private void prepareForTheme()
    {
        btn_contrast.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));
        btn_theme.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_violet));
        btn_interaction.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));
        btn_config.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));
        btn_base.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));

        btn_contrast.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
        btn_theme.setTextColor(miParams.getColorFromAttrId(R.attr.color_txt_btn_pink));
        btn_interaction.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
        btn_config.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
        btn_base.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
    }

    // CLASSE Base
    private class BtnTouchBase implements View.OnTouchListener
    {
        /**
         * Acts on ACTION_DOWN only and consumes it, so the tab switches as soon as the finger
         * touches. Other actions return false and do nothing.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                try
                {
                    // Sets the nested manager's click flag to true before the sub-view is
                    // switched.
                    miParamsAffichage.setCanClick(true);
                    prepareBase();
                    // Uses the single-argument showView, unlike prepareActionView, so the base
                    // view gets no isInitTab data from a touch.
                    miParamsAffichage.showView(ManagerInterface.TShowView.tsvParamsAffichageBase);
                }
                catch (Exception e)
                {
                    GestionLog.logError("Error ViewParamsAffichage.BtnTouchBase.onTouch: " + e.getMessage());
                }

                return true;
            }
            else
                return false;
        }
    }

    // CLASSE Configs
    private class BtnTouchConfigs implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Same ACTION_DOWN-only pattern as the base handler, for the configs sub-view.
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                try
                {
                    miParamsAffichage.setCanClick(true);
                    prepareConfigs();
                    miParamsAffichage.showView(ManagerInterface.TShowView.tsvParamsAffichageConfigs);
                }
                catch (Exception e)
                {
                    GestionLog.logError("Error ViewParamsAffichage.BtnTouchConfigs.onTouch: " + e.getMessage());
                }

                return true;
            }
            else
                return false;
        }
    }

    // CLASSE Interaction
    private class BtnTouchInteraction implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Same ACTION_DOWN-only pattern, for the interaction sub-view.
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                try
                {
                    miParamsAffichage.setCanClick(true);
                    prepareForInteraction();
                    miParamsAffichage.showView(ManagerInterface.TShowView.tsvParamsAffichageInteraction);
                }
                catch (Exception e)
                {
                    GestionLog.logError("Error ViewParamsAffichage.BtnTouchInteraction.onTouch: " + e.getMessage());
                }

                return true;
            }
            else
                return false;
        }
    }

    // CLASSE Theme
    private class BtnTouchTheme implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Switches to the theme sub-view on ACTION_DOWN. Unlike the other handlers, it also
            // returns false for that event, so the button's own touch handling still receives it.
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                try
                {
                    miParamsAffichage.setCanClick(true);
                    prepareForTheme();
                    miParamsAffichage.showView(ManagerInterface.TShowView.tsvParamsAffichageTheme);
                }
                catch (Exception e)
                {
                    GestionLog.logError("Error ViewParamsAffichage.BtnTouchInteraction.onTouch: " + e.getMessage());
                }
            }

            return false;
        }
    }

    // CLASSE Contrast
    private class BtnTouchContrast implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Same ACTION_DOWN-only pattern as the base handler, for the contrast sub-view.
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                try
                {
                    miParamsAffichage.setCanClick(true);
                    prepareForContrast();
                    miParamsAffichage.showView(ManagerInterface.TShowView.tsvParamsAffichageContraste);
                }
                catch (Exception e)
                {
                    GestionLog.logError("Error ViewParamsAffichage.BtnTouchContrast.onTouch: " + e.getMessage());
                }

                return true;
            }
            else
                return false;
        }
    }
}
