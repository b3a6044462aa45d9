/*
 * Runs the personnel settings screen, which has two tabs, identity and address. The screen gets
 * its layout from the parent ManagerInterface, creates a child ManagerInterface bound to the
 * fl_contenu frame, and registers the identity and address sub-views in that child.
 * prepareInteraction must run first, because it builds the child manager and looks up the buttons
 * that every later method uses. setDataView picks the tab that prepareActionView opens, and
 * hideView resets that choice to identity. The touch listeners on the two buttons restyle the tabs
 * and switch the child's view.
 */
package com.bratator.FacilotabS.gestionViews;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.bratator.FacilotabS.R;
import com.bratator.utils.GestionLog;

public class ViewParamsPersonnel implements InterfaceViews{
    Context ctx;
    /**
     * miParams is the parent manager that owns this screen's layout and the theme lookups.
     * miParamsPersonnel is the child manager that holds both tab views inside fl_contenu; it stays
     * null until prepareInteraction builds it.
     */
    private ManagerInterface miParams = null;
    private ManagerInterface miParamsPersonnel = null;
    private View viewParamsPersonnel = null;
    private Button btn_identity = null;
    private Button btn_address = null;
    private FrameLayout fl_contenu = null;
    /**
     * Tab opened by the next prepareActionView call; setDataView can change it and hideView puts
     * it back to identity.
     */
    private TViewShowDefault tViewShowDefault = TViewShowDefault.tvsdIdentity;
    private boolean interactionLoaded = false;

    public ViewParamsPersonnel(ManagerInterface mi)
    {
        miParams = mi;
    }

    @Override
    public boolean hasInteractionLoaded(){
        return interactionLoaded;
    }
    @Override
    public boolean prepareInteraction(){
        try{
            viewParamsPersonnel = miParams.getView(ManagerInterface.TShowView.tsvParamsPersonnel);
            btn_identity = (Button) viewParamsPersonnel.findViewById(R.id.btn_identity);btn_address = (Button) viewParamsPersonnel.findViewById(R.id.btn_address);
            fl_contenu = (FrameLayout) viewParamsPersonnel.findViewById(R.id.fl_contenu);
            // The child shares the parent's activity, context and getFacilotab() object but takes
            // fl_contenu as its container, so the tab views appear inside this screen.
            miParamsPersonnel = new ManagerInterface(miParams.getActivityMain(), miParams.getContextInterface(), fl_contenu, miParams.getFacilotab());
            /*** LOAD VIEW LIST PERSONNEL ***/
            AddPersonnelView();
            btn_identity.setOnTouchListener(new BtnTouchIdentity());
            btn_address.setOnTouchListener(new BtnTouchAddress());
            // Only reached when every lookup above succeeds; if anything throws, the flag stays
            // false and that is what the method returns.
            interactionLoaded = true;
            onChangeInterfaceParams();
        }catch(Exception e){GestionLog.logError("Error ViewParamsPersonnel.prepareInteraction : "+e.getMessage());}
        return interactionLoaded;
    }
    @Override
    public boolean prepareActionView() {
        try {
            switch (tViewShowDefault) {
                case tvsdIdentity:
                    // Uses the two-argument showView form, unlike the one-argument form the touch
                    // listeners call, then highlights the matching tab button.
                    miParamsPersonnel.showView(ManagerInterface.TShowView.tsvParamsPersonnelIdentity, true);
                    prepareIdentity();
                    break;
                case tvsdAddress:
                    miParamsPersonnel.showView(ManagerInterface.TShowView.tsvParamsPersonnelAddress, true);
                    prepareAddress();
                    break;
            }
        }catch (Exception e){GestionLog.logError("Error ViewParamsPersonnel.prepareActionView : "+e.getMessage());}
        // Returns true even when the switch threw and only a log entry was written.
        return true;
    }
    @Override
    public boolean setDataView(DatasView... datas) {
        boolean retour = true;
        try {
            if (datas != null && datas.length > 0) {
                for (DatasView dv : datas) {
                    // Each entry must carry a TViewShowDefault, and the first entry that does not
                    // stops the loop with false. Any value set by earlier entries is kept.
                    // Example: [address, other] sets the address tab and returns false. No data
                    // returns true, and a null entry throws after retour is already false, so the
                    // method also returns false.
                    retour = false;
                    if (dv.getTypeDatas() instanceof TViewShowDefault) {
                        tViewShowDefault = (TViewShowDefault) dv.getTypeDatas();
                        retour = true;
                    }
                    if (retour == false) break;
                }
            }
        }catch (Exception e){GestionLog.logError("Error ViewParamsPersonnel.setDataView : "+e.getMessage());}
        return retour;
    }

    @Override
    public void hideView() {
        // Hides whichever child view is current, so this must not run before prepareInteraction
        // has built the child.
        miParamsPersonnel.hideView(miParamsPersonnel.getCurrentView());
        tViewShowDefault = TViewShowDefault.tvsdIdentity;
    }

    @Override
    public void onChangeLanguage() {
        try{
            /**** LABEL ****/
            btn_address.setText(R.string.btn_address);
            btn_identity.setText(R.string.btn_identity);
        }catch (Exception e){GestionLog.logError("Error ViewParamsPersonnel.onChangeLanguage : "+e.getMessage());}
        // Runs even if the label update threw; the null check covers language changes that arrive
        // before prepareInteraction.
        if(miParamsPersonnel != null) miParamsPersonnel.sendInfoChangeLanguage();
    }

    @Override
    public void onChangeInterfaceParams() {
        if(hasInteractionLoaded()){
        }
    }

    /*********************************************************/
    /**                   INTERFACE VIEW                   **/
    /*********************************************************/
    private void AddPersonnelView(){
        try{
            // The context comes from the child manager and is kept in ctx.
            ctx = miParamsPersonnel.getContextInterface();
            /********* VIEW STORE *********/
            miParamsPersonnel.addViewList(ManagerInterface.TShowView.tsvParamsPersonnelIdentity, View.inflate(ctx, R.layout.params_personnel_identity, null), new ViewParamsPersonnelIdentity(miParamsPersonnel));
            miParamsPersonnel.addViewList(ManagerInterface.TShowView.tsvParamsPersonnelAddress, View.inflate(ctx, R.layout.params_personnel_address, null), new ViewParamsPersonnelAddress(miParamsPersonnel));
        }catch(Exception e){ GestionLog.logError("Error ViewParamsPersonnel.AddPersonnelView : "+e.getMessage()); }
    }

    private void prepareIdentity() {
        // The selected tab gets the violet background and pink text, the other tab grey with the
        // default text colour. All values are theme attributes resolved through the parent
        // manager, and prepareAddress applies the mirror image.
        btn_identity.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_violet));
        btn_address.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));

        btn_identity.setTextColor(miParams.getColorFromAttrId(R.attr.color_txt_btn_pink));
        btn_address.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
    }
    private void prepareAddress() {
        btn_address.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_violet));
        btn_identity.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));

        btn_address.setTextColor(miParams.getColorFromAttrId(R.attr.color_txt_btn_pink));
        btn_identity.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
    }

    /*********************************************************/
    /**                       CLASS PRIVEE                    **/
    /*********************************************************/
    private class BtnTouchIdentity implements Button.OnTouchListener {
        @Override
        public boolean onTouch(View arg0, MotionEvent event) {
            // Only ACTION_DOWN is handled and consumed, so the tab switches on press. Every other
            // action returns false and is passed on.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    miParamsPersonnel.setCanClick(true);
                    prepareIdentity();
                    miParamsPersonnel.showView(ManagerInterface.TShowView.tsvParamsPersonnelIdentity);
                }catch (Exception e){GestionLog.logError("Error ViewParamsPersonnel.BtnTouchIdentity.onTouch: " + e.getMessage());}

                return true;
            }
            return false;
        }
    }
    private class BtnTouchAddress implements Button.OnTouchListener {
        @Override
        public boolean onTouch(View arg0, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    miParamsPersonnel.setCanClick(true);
                    prepareAddress();
                    miParamsPersonnel.showView(ManagerInterface.TShowView.tsvParamsPersonnelAddress);
                }catch (Exception e){GestionLog.logError("Error ViewParamsPersonnel.BtnTouchAddress.onTouch: " + e.getMessage());}

                return true;
            }
            return false;
        }
    }
    /**
     * Values accepted by setDataView to choose the tab shown first.
     */
    public enum TViewShowDefault {
        tvsdIdentity, tvsdAddress
    }
}
