/*
 * Implements InterfaceViews with no behaviour: interactionLoaded starts true, every preparing or
 * data method returns true without doing anything, and the language, interface and hide hooks do
 * nothing, so a manager treats it as always ready.
 */
package com.bratator.FacilotabS.gestionViews;

public class ViewDreamServiceBase implements InterfaceViews {
    private ManagerInterface mi_main;
    private boolean interactionLoaded = true;

    public ViewDreamServiceBase(ManagerInterface mi_main) {
        this.mi_main = mi_main;
    }

    @Override
    public boolean hasInteractionLoaded() {
        return interactionLoaded;
    }

    @Override
    public boolean prepareInteraction() {
        return true;
    }

    @Override
    public boolean prepareActionView() {
        return true;
    }

    @Override
    public boolean setDataView(DatasView... data) {
        return true;
    }

    @Override
    public void onChangeLanguage() {

    }

    @Override
    public void onChangeInterfaceParams() {
        if(!hasInteractionLoaded())
            return;

    }

    @Override
    public void hideView() {

    }
}
