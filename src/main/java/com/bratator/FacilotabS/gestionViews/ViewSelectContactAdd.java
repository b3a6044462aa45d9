/*
 * Shows a paged, multi-selection list of contacts received through setDataView, and adds the
 * selected ones to the current account when the user validates. prepareInteraction must run first.
 * It fetches the layout from the manager, wires the touch listeners, and builds a
 * multiple-selection adapter and a GestionList pager over two list views. prepareActionView then
 * refreshes the texts, colours and sizes, and loads listContacts into the pager. listContacts is
 * the shared state: setDataView refills it, the select-all button and the adapter callback change
 * selection and re-run prepareTextInterface, and the validate button reads it. hideView sets a
 * flag so the next display starts on the first page.
 */
package com.bratator.FacilotabS.gestionViews;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.Contact.StructContact;
import com.bratator.FacilotabS.util.GestionList;
import com.bratator.FacilotabS.util.StructPartner;
import com.bratator.utils.GestionLog;

import java.util.ArrayList;
import java.util.List;

public class ViewSelectContactAdd implements InterfaceViews
{
    /**
     * This is the only data type setDataView accepts; the first object of its payload is taken as
     * the list of contacts.
     */
    public enum TActionContact {tacSelectedContact}


    private View viewSelectContact = null;

    private LinearLayout ll_welcome = null, ll_content_lists_btns = null, ll_btns_nav = null,
            ll_select_ctcs = null, ll_add_ctcs = null;

    private Button btn_add_modify_contact = null, btn_write_a_message = null,
            btn_switch_select_ctcs = null;

    private EditText et_mail = null;

    private ListView lv_itemcontact1 = null, lv_itemcontact2 = null;
    private CustomArrayAdapterContact cam;

    private ImageButton ib_up = null, ib_down = null, ib_up1 = null, ib_down1 = null;

    private TextView tv_text_infos = null, tv_title_add_contact = null, tv_page = null;

    /**
     * The same list instance is kept for the view's life: setDataView clears and refills it, and
     * prepareActionView hands it to the pager.
     */
    private List<StructContact> listContacts = null;

    GestionList<StructContact> gl;

    /**
     * goToFirst is set by hideView and consumed once by prepareActionView. interactionLoaded
     * becomes true only when prepareInteraction gets through every lookup without an exception,
     * and it gates onChangeInterfaceParams.
     */
    private boolean goToFirst = false, interactionLoaded = false;

    private ManagerInterface mi;

    public ViewSelectContactAdd(ManagerInterface manager){mi = manager;}


    @Override
    public boolean hasInteractionLoaded() {
        return interactionLoaded;
    }

    @Override
    public boolean prepareInteraction() {

        try {

            //Construction de la vue////////////////////////////////////////////////////////////////////////////
            viewSelectContact = mi.getView(ManagerInterface.TShowView.tsvSelectAddContacts);


            ll_welcome = viewSelectContact.findViewById(R.id.ll_welcome);
            // A touch on the welcome strip returns to the home view (see BtnTouchAccueil).
            ll_welcome.setOnTouchListener(new BtnTouchAccueil());

            ll_welcome.setContentDescription(mi.getFormatString(
                    mi.getStringFromId(R.string.prefixe_accessibility_elmt),mi.getStringFromId(R.string.accueil)));

            ll_content_lists_btns = viewSelectContact.findViewById(R.id.ll_content_lists_btns);
            ll_btns_nav = viewSelectContact.findViewById(R.id.ll_btns_nav);
            ll_select_ctcs = viewSelectContact.findViewById(R.id.ll_select_ctcs);
            ll_add_ctcs = viewSelectContact.findViewById(R.id.ll_add_ctcs);

            lv_itemcontact1 = viewSelectContact.findViewById(R.id.lv_itemcontact1);
            lv_itemcontact2 = viewSelectContact.findViewById(R.id.lv_itemcontact2);

            btn_write_a_message = viewSelectContact.findViewById(R.id.btn_write_a_message);
            // This button validates: it adds the selected contacts to the account and goes back.
            btn_write_a_message.setOnTouchListener(new BtnTouchValid());

            btn_add_modify_contact = viewSelectContact.findViewById(R.id.btn_add_modify_contact);
            // Despite its id, this button toggles select-all / unselect-all.
            btn_add_modify_contact.setOnTouchListener(new BtnTouchSelectAll());

            btn_switch_select_ctcs = viewSelectContact.findViewById(R.id.btn_switch_select_ctcs);
            // The switch button is hidden and given no listener in this view.
            btn_switch_select_ctcs.setVisibility(View.GONE);

            et_mail = viewSelectContact.findViewById(R.id.et_mail);

            ib_up = viewSelectContact.findViewById(R.id.ib_up);
            ib_down = viewSelectContact.findViewById(R.id.ib_down);

            ib_up1 = viewSelectContact.findViewById(R.id.ib_up1);
            ib_down1 = viewSelectContact.findViewById(R.id.ib_down1);

            // tv_text_infos is bound to the select-contact title, which prepareTextInterface
            // rewrites with the selection count.
            tv_text_infos = viewSelectContact.findViewById(R.id.tv_title_select_contact);
            tv_title_add_contact = viewSelectContact.findViewById(R.id.tv_title_add_contact);

            tv_page = viewSelectContact.findViewById(R.id.tv_page);


            List<StructContact> list = new ArrayList<>();
            // The adapter starts on an empty list; contacts reach it through gl.loadlist in
            // prepareActionView.
            cam = new CustomArrayAdapterContact(mi.getContextInterface(), R.layout.item_contact, list, mi);
            cam.setTypeSelection(InterfaceCustomArrayAdapter.TypeSelection.tsMultiple);
            cam.setOnEventContact(new OnEventContacts());

            // The pager drives two list views, two pairs of up/down buttons and the page label,
            // all from the one adapter.
            gl = new GestionList<StructContact>(mi.getActivityMain(), lv_itemcontact1, lv_itemcontact2, ib_up, ib_down, tv_page, cam, mi, ib_up1, ib_down1);

            listContacts = new ArrayList<>();

            ll_add_ctcs.setVisibility(View.GONE);
            ll_select_ctcs.setVisibility(View.VISIBLE);
            btn_add_modify_contact.setVisibility(View.VISIBLE);
            btn_write_a_message.setText(R.string.txt_btn_valid);

            // The flag is set before onChangeInterfaceParams, which returns early while it is
            // false.
            interactionLoaded = true;
            onChangeInterfaceParams();
        }
        catch (Exception e) {GestionLog.logError("Error ViewSelectContactAdd.prepareInteraction : " + e.getMessage());}


        // Returns false when any step above threw, because the flag is only set after all the
        // lookups.
        return interactionLoaded;
    }

    @Override
    public boolean prepareActionView() {
        boolean isLoaded = false;
        try {

            prepareTextInterface();
            // Each display shows the selection panel and hides the add panel.
            ll_select_ctcs.setVisibility(View.VISIBLE);
            ll_add_ctcs.setVisibility(View.GONE);
            preparePositionBtnNavigation();



            // A negative wallpaper type selects the "photo" background colour for the three
            // labels; any other value selects the "classic" one.
            if (mi.getAccountCurrent().getParams().getParamsPerso().getTypeFondEcran() < 0) {
                tv_text_infos.setBackgroundColor(mi.getColorFromAttrId(R.attr.background_myAdressEmail_photo));
                tv_title_add_contact.setBackgroundColor(mi.getColorFromAttrId(R.attr.background_myAdressEmail_photo));
                tv_page.setBackgroundColor(mi.getColorFromAttrId(R.attr.background_myAdressEmail_photo));


            }
            else {
                tv_text_infos.setBackgroundColor(mi.getColorFromAttrId(R.attr.background_myAdressEmail_classic));
                tv_title_add_contact.setBackgroundColor(mi.getColorFromAttrId(R.attr.background_myAdressEmail_classic));
                tv_page.setBackgroundColor(mi.getColorFromAttrId(R.attr.background_myAdressEmail_classic));
            }

            // Text size is capped at 30 times the coefficient. For example, a size of 40 with a
            // coefficient of 1 gives min(40, 30) = 30 dip, while a size of 20 stays 20.
            tv_text_infos.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                            Math.min(mi.getSizeText(), mi.getSizeTextCoef()*30));
            tv_title_add_contact.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                            Math.min(mi.getSizeText(), mi.getSizeTextCoef()*30));
            et_mail.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                            Math.min(mi.getSizeText(), mi.getSizeTextCoef()*30));

            // The list is reloaded on every display, so contacts set through setDataView since the
            // last showing appear.
            gl.loadlist(listContacts);

            // Only the first display after hideView jumps to the first page; clearing the flag
            // keeps the position on later refreshes.
            if (goToFirst){
                goToFirst = false;
                gl.GoToFirst();
            }


            isLoaded = true;
        }
        catch (Exception e) {GestionLog.logError("Error ViewSelectContactAdd.prepareActionView : " + e.getMessage());}

        return isLoaded;
    }

    @Override
    public boolean setDataView(DatasView... datasActions) {
        // Starts true, so no data or an empty array counts as accepted. Each entry resets the flag
        // to false, and only a tacSelectedContact entry whose first object is an ArrayList sets it
        // back. The loop stops at the first entry that is not accepted; entries already applied
        // stay applied.
        boolean isAffects = true;

        try {
        //Récupération des données////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        if (datasActions != null && datasActions.length > 0) {
            for (DatasView da : datasActions) {

                isAffects = false;
                if (da.getTypeDatas() instanceof TActionContact) {
                    // Ordinals are compared; the enum has a single constant.
                    if (((TActionContact) da.getTypeDatas()).ordinal() == TActionContact.tacSelectedContact.ordinal()) {
                        //Récupération de la liste des contacts////////////////////////////////////////////////////////////////////////////////////////////////////////////////
                        Object[] objs = da.getDatas();
                        if (objs != null && objs.length > 0) {
                            Object o = objs[0];
                            // The list is cleared before the type check, so a first object that is
                            // not an ArrayList leaves the list empty and the call returns false.
                            listContacts.clear();
                            if (o instanceof ArrayList) {
                                // The cast is unchecked; element types are not verified here.
                                listContacts.addAll((ArrayList<StructContact>)o);
                                //////////////////////////////////////////////////////////////////////////
                                //Par défaut on sélectionne tout//////////////////////////////////////////
                                for(StructContact sp : listContacts){
                                    // Every received contact starts selected.
                                    sp.setSelected(true);
                                }
                                isAffects = true;
                            }
                        }
                    }
                }

                if (!isAffects) {break;}
            }

        }


    }

    catch (Exception e) {GestionLog.logError("Error ViewSelectContactAdd.setDataView : " + e.getMessage());}

    return isAffects;
}

    @Override
    public void hideView() {
        // Marks that the next prepareActionView should return the pager to its first page.
        goToFirst = true;
    }

    @Override
    public void onChangeLanguage() {
        try {
            //Textes de la fenêtre/////////////////////////////////////////////////////////////////////////
            prepareTextInterface();
            // The validate label is reset along with the selection texts.
            btn_write_a_message.setText(R.string.txt_btn_valid);

            //Onglet welcome///////////////////////////////////////////////////////////////////////////////
            TextView tv_welcome = ll_welcome.findViewById(R.id.tv_welcome);
            tv_welcome.setText(R.string.accueil);

        }

        catch (Exception e) {GestionLog.logError("Error ViewSelectContactAdd.onChangeLanguage : " + e.getMessage());}
    }

    @Override
    public void onChangeInterfaceParams() {
        if(!hasInteractionLoaded())return;
        prepareInterfaceStyle();
    }

    /**
     * Counts the selected contacts; gives 0 for an empty list.
     */
    private int getNbContactSelected(){
        int nb = 0;
        for(StructContact sp : listContacts){
            if(sp.isSelected()){
                nb++;
            }
        }

        return nb;
    }

    private void prepareInterfaceStyle(){
        try {
            StructPartner partner = mi.getFacilotab().getPartner();

            // The menu is recoloured only when the partner defines a menu colour; otherwise the
            // layout's own background stays. The casts expect ll_top's background to be a layer
            // list whose background_menu layer is a GradientDrawable; any other shape throws, and
            // the exception is caught and logged below.
            if (partner != null && partner.getListParamsInterface() != null && partner.getListParamsInterface().containsKey(StructPartner.TColorInterface.tpiColorMenu))
            {
                //Gestion du menu/////////////////////////////////////////////////////////////////////////////////////////////////////////////
                LinearLayout llMenu = viewSelectContact.findViewById(R.id.ll_top);
                LayerDrawable backgroundWelcomePhoto = (LayerDrawable) llMenu.getBackground();
                GradientDrawable sdWelcomePhoto = (GradientDrawable) backgroundWelcomePhoto.findDrawableByLayerId(R.id.background_menu);
                sdWelcomePhoto.setColor(partner.getListParamsInterface().get(StructPartner.TColorInterface.tpiColorMenu));
            }
        }

        catch (Exception e) {GestionLog.logError("Error ViewSelectContactAdd.prepareInterfaceStyle : " + e.getMessage());}
    }


    private void prepareTextInterface() {
        //Gestion des textes////////////////////////////////////////////////////////////////////////////////////////////////////////////
        int nbSelect = getNbContactSelected();

        String textTitleGroupContacts = "";
        // There are three wordings. With 0 selected the "any" string is used, with 1 the "one"
        // string, and with more than one the count is formatted in, for example 3 into
        // title_select_contact_add.
        if(nbSelect > 0){
            if(nbSelect > 1) {
                textTitleGroupContacts = mi.getFormatString(mi.getStringFromId(R.string.title_select_contact_add),nbSelect);
            }
            else{
                textTitleGroupContacts = mi.getStringFromId(R.string.title_select_contact_add_one);
            }
        }
        else{
            textTitleGroupContacts = mi.getStringFromId(R.string.title_select_contact_add_any);
        }
        tv_text_infos.setText(textTitleGroupContacts);
        // The button offers "unselect all" only when every contact is selected. With an empty
        // list, 0 == 0, so it shows "unselect all".
        btn_add_modify_contact.setText((nbSelect == listContacts.size()) ? R.string.btn_unselect_all : R.string.btn_select_all);

    }


    private void preparePositionBtnNavigation(){
        // The nav block is removed before it is re-added, so repeated displays never insert it
        // twice. It goes to index 2 for a right-hand scrollbar and index 0 for a left-hand one,
        // where the up/down buttons are mirrored with scaleX -1.
        ll_content_lists_btns.removeView(ll_btns_nav);
        if (mi.getAccountCurrent().getParams().getParamsPerso().isRightVertScrollbar()) {
            ll_content_lists_btns.addView(ll_btns_nav, 2);

            ib_down.setScaleX(1f);
            ib_up.setScaleX(1f);

        } else {
            ll_content_lists_btns.addView(ll_btns_nav, 0);

            ib_down.setScaleX(-1f);
            ib_up.setScaleX(-1f);

        }
    }



    //[+>     Gestion des touchs sur les boutons     <+]\\
    private class BtnTouchAccueil implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            //Retour à l'accueil/////////////////////////////////////
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {

                    // This acts on ACTION_DOWN only. Returning false leaves the event unconsumed.
                    mi.setCanClick(true);
                    mi.showView(ManagerInterface.TShowView.tsvAccueil);

                } catch (Exception e) {
                    GestionLog.logError("Error ViewSelectContactAdd.BtnTouchAccueil.onTouch: " + e.getMessage());

                }
            }

            return false;
        }
    }

    private class BtnTouchValid implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            //Ajout des contacts sélectionnés au compte//////////////
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {

                    // Each selected contact gets a copy reference of the account's default action
                    // list before being added to the account; unselected contacts are skipped. The
                    // view then goes back.
                    for(StructContact sp : listContacts){
                        if(sp.isSelected()){
                            sp.setListActionSelected(mi.getAccountCurrent().getParams()
                                    .getParamsPerso().getListCtcActionDefault());
                            mi.getAccountCurrent().addContact(sp);
                        }
                    }

                    mi.backView(false);

                } catch (Exception e) {
                    GestionLog.logError("Error ViewSelectContactAdd.BtnTouchValid.onTouch: " + e.getMessage());

                }
            }

            return false;
        }
    }



    private class BtnTouchSelectAll implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            //Sélection ou désélection de tous les contacts//////////
            try {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    // The code selects all unless all are already selected. For example, 2 of 5
                    // selected gives true, so all 5 become selected; 5 of 5 gives false, so all
                    // are cleared. An empty list gives false and nothing changes.
                    boolean nSelect = getNbContactSelected() != listContacts.size();
                    for(StructContact sp : listContacts){
                        sp.setSelected(nSelect);
                    }

                    // The adapter is notified so the rows redraw their checked state before the
                    // title and button label are recomputed.
                    cam.notifyDataSetChanged();

                    prepareTextInterface();


                }
            } catch (Exception e) {
                GestionLog.logError("Error ViewSelectContactAdd.BtnTouchSelectAll.onTouch: " + e.getMessage());

            }

            return false;
        }
    }




    //[+>         Gestion des call backs         <+]\\
    private class OnEventContacts implements CustomArrayAdapterContact.OnEventContact {

        /**
         * Called back by the adapter when a row's selection changes, so the count title and the
         * select-all label stay in step.
         */
        public void OnContactChange(){
            prepareTextInterface();
        }
    }

}
