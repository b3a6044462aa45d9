/*
 * Hosts the shortcut settings screen through a nested view manager: prepareInteraction builds a
 * child ManagerInterface over the layout's content frame and registers an edit and a select
 * sub-screen in it. Each display shows the edit sub-screen, unless setDataView has flagged a
 * refresh, in which case the currently shown sub-screen receives a refresh request instead. Hiding
 * and language changes are forwarded to the child manager.
 */
package com.bratator.FacilotabS.gestionViews;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.bratator.FacilotabS.R;
import com.bratator.utils.GestionLog;

public class ViewParamsShortcut implements InterfaceViews{
    private ManagerInterface miParams = null;
    private ManagerInterface miGeneral = null;
    /**
     * Child manager owning both shortcut sub-screens; navigation inside this screen goes through
     * it.
     */
    private ManagerInterface miParamsShortcut = null;
    private View viewParamsShortcut = null;
    private Context ctx = null;
    private FrameLayout fl_contenu = null;

    /**
     * Set by setDataView on a refresh request and consumed by the next prepareActionView.
     */
    private boolean isRefresh = false;
    private boolean interactionLoaded = false;

    public ViewParamsShortcut(ManagerInterface miGeneral, ManagerInterface miParams){
        this.miParams = miParams;
        this.miGeneral = miGeneral;
    }

    @Override
    public boolean hasInteractionLoaded(){
        return interactionLoaded;
    }

    @Override
    public boolean prepareInteraction(){
        try{
            viewParamsShortcut = miParams.getView(ManagerInterface.TShowView.tsvParamsShortcut);
            fl_contenu = viewParamsShortcut.findViewById(R.id.fl_contenu);

            // Shares activity, context and main object with the parent manager but places its
            // sub-screens in fl_contenu.
            miParamsShortcut = new ManagerInterface(
                    miParams.getActivityMain(), miParams.getContextInterface(),
                    fl_contenu, miParams.getFacilotab()
            );

            // interactionLoaded reflects only whether both sub-screens were registered.
            interactionLoaded = AddShortcutView();
            onChangeInterfaceParams();
        }catch (Exception e){
            GestionLog.logError("Error ViewParamsShortcut.prepareInteraction : " + e.getMessage());
        }
        return interactionLoaded;
    }

    @Override
    public boolean prepareActionView(){
        try{
            // A refresh keeps the user on whichever sub-screen is current; otherwise display
            // restarts at the edit sub-screen.
            if(isRefresh){
                miParamsShortcut.showView(
                        miParamsShortcut.getCurrentView(),
                    new DatasView(ManagerInterface.TypeDataViewGlobal.tdvgRefresh)
                );
            }else {
                miParamsShortcut.showView(
                        ManagerInterface.TShowView.tsvParamsShortcutEdit,
                        true
                );
            }
            // Cleared after showing so the next display resets to edit; if showView throws, this
            // line is skipped and the flag stays set.
            isRefresh = false;
        }catch (Exception e){
            GestionLog.logError("Error ViewParamsShortcut.prepareActionView : " + e.getMessage());
        }
        return true;
    }

    @Override
    public boolean setDataView(DatasView... datasView){
        boolean success = true;
        try{
            // Null or empty input returns true. Each entry must be tdvgRefresh; the first other
            // entry stops the loop and returns false, after earlier entries have already set
            // isRefresh, e.g. (refresh, other) sets the flag and returns false.
            if((datasView != null) && (datasView.length > 0)){
                for (DatasView dv: datasView) {
                    success = false;
                    if(dv.getTypeDatas() instanceof ManagerInterface.TypeDataViewGlobal){
                        ManagerInterface.TypeDataViewGlobal tdvg =
                                (ManagerInterface.TypeDataViewGlobal)dv.getTypeDatas();
                        switch (tdvg){
                            case tdvgRefresh:
                                success = isRefresh = true;
                                break;
                            default: success = false;
                                break;
                        }
                    }else{
                        success = false;
                    }
                    if(!success){break;}
                }
            }
        }catch (Exception e){
            GestionLog.logError("Error ViewParameters.setDataView : " + e.getMessage());
        }
        return success;
    }

    private boolean AddShortcutView(){
        boolean success = true;
        try {
            ctx = miParamsShortcut.getContextInterface();

            miParamsShortcut.addViewList(
                    ManagerInterface.TShowView.tsvParamsShortcutEdit,
                    View.inflate(ctx, R.layout.params_shortcut_edition, null),
                    new ViewParamsShortcutEdit(miParamsShortcut)
            );

            // The select sub-screen also receives the general manager, which the edit sub-screen
            // does not.
            miParamsShortcut.addViewList(
                    ManagerInterface.TShowView.tsvParamsShortcutSelect,
                    View.inflate(ctx, R.layout.params_shortcut_select, null),
                    new ViewParamsShortcutSelect(miGeneral, miParamsShortcut)
            );
        }catch (Exception e){
            success = false;
            GestionLog.logError("Error ViewParamsShortcut.AddShortcutViews : " + e.getMessage());
        }
        return success;
    }

    @Override
    public void hideView() {
        // Hides the child's current sub-screen; miParamsShortcut exists only after
        // prepareInteraction.
        miParamsShortcut.hideView(miParamsShortcut.getCurrentView());
    }

    @Override
    public void onChangeLanguage() {
        // The null check covers a language change arriving before prepareInteraction.
        if(miParamsShortcut != null){
            miParamsShortcut.sendInfoChangeLanguage();
        }
    }

    @Override
    public void onChangeInterfaceParams() {
        if(hasInteractionLoaded()){

        }
    }
}
