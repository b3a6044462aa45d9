/*
 * Offers a visitor button that creates a temporary visitor mail account on a background thread and
 * then opens the home view. prepareInteraction binds the button and recolours the menu;
 * prepareActionView shows the button again. A tap hides the button and starts ThreadAddVisitor.
 * Its sensStart, sensEnd and sensFail post runnables to the main looper, which show the waiting
 * message and later close it and restore the button. The msg field is shared by those runnables;
 * it is only touched on the main thread.
 */
package com.bratator.FacilotabS.gestionViews;

import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.bratator.FacilotabS.FullScreenMainActivity;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.Mail.StructAccountMail;
import com.bratator.FacilotabS.util.StructInfosSynchros;
import com.bratator.FacilotabS.util.StructPartner;
import com.bratator.FacilotabS.util.ThreadSecurity;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.SharedInfosPrefs;

public class ViewSelectSession implements InterfaceViews
{
    private View viewSelectSession = null;

    /**
     * This button is the only interactive element; it is hidden while a visitor account is being
     * created.
     */
    private LinearLayout ll_btn_visitor = null;

    private boolean interactionLoaded = false;

    private ManagerInterface mi;

    public ViewSelectSession(ManagerInterface manager){mi = manager;}


    @Override
    public boolean hasInteractionLoaded() {
        return interactionLoaded;
    }

    @Override
    public boolean prepareInteraction() {
        try {
            //Construction de la vue////////////////////////////////////////////////////////////////////////////
            viewSelectSession = mi.getView(ManagerInterface.TShowView.tsvSelectSession);

            ll_btn_visitor = viewSelectSession.findViewById(R.id.ll_btn_visitor);
            ll_btn_visitor.setOnTouchListener(new BtnTouchVisitor());

            interactionLoaded = true;
            onChangeInterfaceParams();
        }
        catch (Exception e) {GestionLog.logError("ViewSelectSession.prepareInteraction : " + e.getMessage());}

        return interactionLoaded;
    }

    @Override
    public boolean prepareActionView() {
        ll_btn_visitor.setVisibility(View.VISIBLE);
        // The button is shown on every display because a tap hides it.
        return true;
    }

    @Override
    public boolean setDataView(DatasView... datasActions) {
        // No data is read; any input is accepted.
        return true;
    }

    @Override
    public void hideView() {}


    @Override
    public void onChangeLanguage() {
    }

    @Override
    public void onChangeInterfaceParams() {
        if(!hasInteractionLoaded())return;
        prepareInterfaceStyle();
    }


    private void prepareInterfaceStyle(){
        try {
            StructPartner partner = mi.getFacilotab().getPartner();

            if (partner != null && partner.getListParamsInterface() != null && partner.getListParamsInterface().containsKey(StructPartner.TColorInterface.tpiColorMenu))
            {
                //Gestion du menu/////////////////////////////////////////////////////////////////////////////////////////////////////////////
                LinearLayout llMenu = viewSelectSession.findViewById(R.id.ll_welcome_menu);
                LayerDrawable backgroundWelcomePhoto = (LayerDrawable) llMenu.getBackground();
                GradientDrawable sdWelcomePhoto = (GradientDrawable) backgroundWelcomePhoto.findDrawableByLayerId(R.id.background_menu);
                sdWelcomePhoto.setColor(partner.getListParamsInterface().get(StructPartner.TColorInterface.tpiColorMenu));
            }
        }

        catch (Exception e) {GestionLog.logError("ViewApplication.prepareInterfaceStyle : " + e.getMessage());}
    }

    //[+>     Gestion des touchs sur les boutons     <+]\\
    private class BtnTouchVisitor implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            //Lancement de la création de la session visiteur////////
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {

                    // Hiding the button first prevents a second tap from starting another creation
                    // thread while this one runs.
                    ll_btn_visitor.setVisibility(View.GONE);
                    new ThreadAddVisitor().start();
                } catch (Exception e) {
                    GestionLog.logError("ViewSelectSession.BtnTouchVisitor.onTouch: " + e.getMessage());

                }
            }
            return false;
        }
    }

    //[+>     Thread d'ajout du compte visiteur     <+]\\
    private class ThreadAddVisitor extends Thread {

        /**
         * The waiting dialog is set by the sensStart runnable and cleared by closeMessage. Both
         * run on the main looper in posting order, so the close sees the dialog that was shown.
         */
        private Dialog msg;

        public ThreadAddVisitor(){
            msg = null;
        }


        @Override
        public void run() {
            try{

                // The waiting message is posted before any account work starts.
                sensStart();

                StructAccountMail sa = new StructAccountMail("","");
                //Création du mail temporaire
                sa.makeEmailTemp(mi.getActivityMain());
                sa.setFirstName(" ");
                // The visitor account gets a single space as first name and the localized visitor
                // label as last name.
                sa.setLastName(mi.getStringFromId(R.string.txt_session_visitor));

                // All settings below apply to the new current account only when it was added; on
                // failure the message closes and the button is shown again.
                if(mi.getFacilotab().addAccountMail(sa)) {

                    StructPartner partner = mi.getFacilotab().getPartner();

                    //Niveau de compte visiteur
                    mi.getFacilotab().getAccountCurrent().setAccountLevel(3);
                    //On désactive certaine fonction du menu paramètres
                    mi.getFacilotab().getAccountCurrent().getParams().getParamsPerso().setPermitAddDest(false);
                    mi.getFacilotab().getAccountCurrent().getParams().getParamsPerso().setPermitEditWeb(false);
                    mi.getFacilotab().getAccountCurrent().getParams().getParamsPerso().setAutoSynchro(false);
                    mi.getFacilotab().getAccountCurrent().getParams().getParamsPerso().setShowPowerOff(false);
                    mi.getFacilotab().getAccountCurrent().getParams().getParamsPerso().setActiveReadHelp(false);

                    // The partner's visitor password and the secure flag (1L under the key from
                    // ThreadSecurity.getFlagSecure) are set only when a partner exists.
                    if(partner != null) {
                        mi.getFacilotab().getAccountCurrent().getParams().getParamsPerso()
                                .setPassword(partner.getPasswordModeVisitor());

                        SharedInfosPrefs.setDataLong(ThreadSecurity.getFlagSecure(mi.getFacilotab().getAccountCurrent()),
                                1L,mi.getActivityMain().getApplicationContext());
                    }

                    //Mise à jour de la date des infos de synchronisation
                    StructInfosSynchros sis = mi.getFacilotab().getAccountCurrent().getInfosSynchro();
                    // The sync info is stamped with today's date and saved back on the account.
                    sis.setDateUser(GestionDate.getTimeToday());
                    mi.getFacilotab().getAccountCurrent().saveInfosSynchro(sis);


                    // Only runs on success; failures close the waiting dialog through sensFail.
                    sensEnd();

                }
                else sensFail();



            }
            catch (Exception e)
            {
                GestionLog.logError("ViewSelectSession.ThreadAddVisitor.run: " + e.getMessage());
                // An exception thrown after sensStart also goes through sensFail, so the waiting
                // message closes and the button comes back.
                sensFail();

            }

            // The thread interrupts itself as run ends.
            interrupt();
        }

        private void sensStart()
        {
            // The handler is bound to the main looper because dialogs and views must be changed on
            // the UI thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {

                    // The returned dialog is kept so closeMessage can dismiss it.
                    msg = mi.showMessage(null,mi.getStringFromId(R.string.txt_prepare_visitor),
                            null,null,true, true);
                }
            });
        }

        private void sensEnd(){
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {

                    //Fermeture du message de préparation////////////////////////////////////
                    closeMessage();
                    try {
                        // After moving to the home view the button is made visible again, ready
                        // for the next time this view is shown.
                        mi.showView(ManagerInterface.TShowView.tsvAccueil);
                        ll_btn_visitor.setVisibility(View.VISIBLE);
                    }
                    catch (Exception e) {GestionLog.logError("ViewSelectSession.ThreadAddVisitor.sensEnd : " + e.getMessage());}
                    ////////////////////////////////////////////////////////////////////////////
                }
            });

        }

        private void sensFail(){
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    closeMessage();
                    // On failure the user stays on this view with the button restored, so they can
                    // try again.
                    ll_btn_visitor.setVisibility(View.VISIBLE);
                }
            });
        }

        /** On the main thread: closes the preparation message, if it shows. */
        private void closeMessage(){
            if(msg != null){
                GestionMessage.forceDismiss(msg);
                msg = null;
                // Full screen is restored only when a dialog was actually dismissed.
                FullScreenMainActivity.activeFullSrceen(true);
            }
        }
    }

}
