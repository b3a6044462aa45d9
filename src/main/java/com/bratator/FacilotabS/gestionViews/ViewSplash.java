/*
 * Implements the view interface without any layout or data. interactionLoaded starts true, so
 * prepareInteraction reports success at once, and the remaining lifecycle methods return true or
 * do nothing.
 */
package com.bratator.FacilotabS.gestionViews;

public class ViewSplash implements InterfaceViews
{
    /**
     * This flag is true from construction, unlike the other views, which set it after building
     * their layout.
     */
    private boolean interactionLoaded = true;

    private ManagerInterface mi;

    public ViewSplash(ManagerInterface manager){mi = manager;}


    @Override
    public boolean hasInteractionLoaded() {
        return interactionLoaded;
    }

    @Override
    public boolean prepareInteraction() {
        onChangeInterfaceParams();
        return interactionLoaded;
    }

    @Override
    public boolean prepareActionView() {
        return true;
    }

    @Override
    public boolean setDataView(DatasView... datasActions) {
        return true;
    }

    @Override
    public void hideView() {}

    @Override
    public void onChangeLanguage() {}



    @Override
    public void onChangeInterfaceParams() {
        if(!hasInteractionLoaded())return;
    }


}
