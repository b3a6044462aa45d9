/*
 * Drives the screen that edits one web favourite or favourite folder. setDataView receives the
 * favourite and keeps it with an editable copy, prepareInteraction binds the widgets and
 * listeners, and prepareActionView fills the form from the copy, so setDataView must run before
 * prepareActionView. All edits go into the copy. Validation either saves straight away or, for a
 * new favourite or a changed URL, first runs a background check (duplicate, connectivity, URL
 * validity). That check posts its result back through the shared handler before the favourite is
 * saved and the parameters screen is shown.
 */
package com.bratator.FacilotabS.gestionViews;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.FullScreenMainActivity;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.StructPartner;
import com.bratator.utils.FavorisWeb.GestionFavoriWeb;
import com.bratator.utils.FavorisWeb.StructFavoriWeb;
import com.bratator.utils.GestionConnectivity;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.GestionWS;
import com.bratator.utils.components.CustomEditText;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class ViewEditFavorisWeb implements InterfaceViews {

    /**
     * Type key that setDataView accepts in a DatasView; any other key makes setDataView return
     * false.
     */
    public enum TDataView
    {
        tdvFavWeb
    }

    //préfixe proposé par défaut dans le champ url
    public static final String BASE_URL = "https://";

    private ManagerInterface mi = null;

    private View viewFavWeb = null;
    private LinearLayout btn_accueil;
    private EditText et_url;
    private EditText et_libelle;
    private Button btn_valid;
    private CheckBox cb_open_chrome;
    private Button btn_lock;
    private LinearLayout ll_url;
    private ImageView iv_lock;

    /**
     * Taken from the current account in prepareActionView and used for adding, modifying and the
     * duplicate lookup.
     */
    private GestionFavoriWeb gfw = null;
    /**
     * The favourite handed in through setDataView; it is compared with the copy to detect a URL
     * change and is refreshed from the copy once saved.
     */
    private StructFavoriWeb favWebCurrent;
    /**
     * Working copy that every widget listener writes to; it is the only object passed to
     * actionEditFav.
     */
    private StructFavoriWeb favWebCopy;
    /**
     * Dialog currently shown (wait message or check result), closed by maskMessage.
     */
    private Dialog msg = null;

    /**
     * Bound to the looper of the thread that builds this view; verification results are posted
     * here so the UI is only touched on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Running URL verification, or null when none; the posted result clears it.
     */
    private VerificationUrl vfurl = null;

    private boolean interactionLoaded = false;

    public ViewEditFavorisWeb(ManagerInterface mi)
    {
        this.mi = mi;
    }

    @Override
    public boolean hasInteractionLoaded()
    {
        return interactionLoaded;
    }

    @Override
    public boolean prepareInteraction()
    {
        try {
            // Looks up the inflated layout for this screen; each findViewById below throws if it
            // is null, leaving interactionLoaded false.
            viewFavWeb = mi.getView(ManagerInterface.TShowView.tsvEditFavWeb);

            //on recherche le bouton accueil
            btn_accueil = viewFavWeb.findViewById(R.id.ll_welcome);

            //on recherche le champ url
            et_url = viewFavWeb.findViewById(R.id.et_url);

            //on recherche le champ libelle
            et_libelle = viewFavWeb.findViewById(R.id.et_libelle);

            //on recherche la checkBox ouverture avec chrome
            cb_open_chrome = viewFavWeb.findViewById(R.id.cb_open_chrome);

            //on recherche le bouton valider
            btn_valid = viewFavWeb.findViewById(R.id.btn_valid);

            btn_lock = viewFavWeb.findViewById(R.id.btn_lock);

            iv_lock = viewFavWeb.findViewById(R.id.iv_lock);

            ll_url = viewFavWeb.findViewById(R.id.ll_url);

            //on attribue un événement en cas de touché
            btn_accueil.setOnTouchListener(new BtnTouchAccueil());
            btn_valid.setOnTouchListener(new BtnTouchValid());
            cb_open_chrome.setOnCheckedChangeListener(new CheckedBoxOpenChrome());
            btn_lock.setOnTouchListener(new BtnTouchLockSite());

            //On attribue une action si le texte est modifié
            EditTextChanged textChanged = new EditTextChanged();
            et_url.addTextChangedListener(textChanged);
            //on applique le filtre des emoji
            et_url.setFilters(new InputFilter[] { et_url.getFilters()[0], CustomEditText.EMOJI_FILTER });
            et_libelle.addTextChangedListener(textChanged);

            // Set before onChangeInterfaceParams, which returns immediately while this flag is
            // false.
            interactionLoaded = true;
            onChangeInterfaceParams();
        } catch (Exception e) {
            interactionLoaded = false;
            GestionLog.logError("Error ViewEditFavorisWeb.prepareInteraction : " + e.getMessage());
        }
        return interactionLoaded;
    }

    @Override
    public boolean prepareActionView() {
        boolean boucle = true;
        try {
            //on récupère le gestionnaire des favoris web de l'utilisateur
            gfw = mi.getAccountCurrent().getGestionFavoriWeb();

            // Throws, and so returns false, if setDataView has not supplied a favourite yet.
            prepareInterface(favWebCopy);
            boucle = true;

        } catch (Exception e) {
            GestionLog.logError("Error ViewEditFavorisWeb.prepareActionView : " + e.getMessage());
            boucle = false;
        }
        return boucle;
    }

    @Override
    public boolean setDataView(DatasView... datas) {
        boolean boucle = true;
        DatasView dv;
        Object[] vsData;
        try {
            // A null or empty array leaves the favourite unchanged and returns true.
            if (datas != null && datas.length > 0) {
                for (int i = 0; i < datas.length; i++) {
                    boucle = false;
                    dv = datas[i];
                    // Each entry must be a tdvFavWeb key with at least one datum; the first entry
                    // that fails stops the loop and returns false, and a later valid entry
                    // replaces the favourite of an earlier one.
                    if (dv.getTypeDatas() instanceof TDataView && ((TDataView) dv.getTypeDatas()).ordinal() == TDataView.tdvFavWeb.ordinal()) {
                        vsData = dv.getDatas();
                        if (vsData != null && vsData.length > 0) {
                            favWebCurrent = (StructFavoriWeb) vsData[0];
                            // Edits go to this separate copy, so favWebCurrent keeps the stored
                            // values until a save.
                            favWebCopy = new StructFavoriWeb(favWebCurrent);
                            boucle = true;
                        } else boucle = false;
                    } else boucle = false;
                    if (!boucle) break;
                }
            }
        } catch (Exception e) {
            GestionLog.logError("Error ViewEditFavorisWeb.setDataView : " + e.getMessage());
            boucle = false;
        }
        return boucle;
    }

    @Override
    public void onChangeLanguage()
    {
        try {
            TextView tv_write_message = btn_accueil.findViewById(R.id.tv_welcome);
            tv_write_message.setText(R.string.accueil);

            btn_valid.setText(R.string.txt_btn_valid);

            tv_write_message = viewFavWeb.findViewById(R.id.tv_url);
            tv_write_message.setText(R.string.txt_url_link);

            tv_write_message = viewFavWeb.findViewById(R.id.tv_url2);
            tv_write_message.setText(R.string.txt_url_libelle);

            cb_open_chrome.setText(R.string.txt_open_chrome);

            et_libelle.setHint(R.string.txt_hint_libelle);
        } catch (Exception e) {
            GestionLog.logError("Error ViewEditFavorisWeb.onChangeLanguage : " + e.getMessage());
        }
    }

    @Override
    public void onChangeInterfaceParams() {
        if (!hasInteractionLoaded()) return;
        prepareInterfaceStyle();
    }

    private void prepareInterfaceStyle() {
        try {
            StructPartner partenaire = mi.getFacilotab().getPartner();

            // Recolours only when the partner defines a menu colour; otherwise the layout's own
            // background stays.
            if (partenaire != null && partenaire.getListParamsInterface() != null && partenaire.getListParamsInterface().containsKey(StructPartner.TColorInterface.tpiColorMenu)) {
                //on recherche la ligne contenant le menu
                LinearLayout ll_menu = viewFavWeb.findViewById(R.id.ll_top);

                //on recherche le menu
                LayerDrawable lDrawable = (LayerDrawable) ll_menu.getBackground();

                //on recherche le background
                GradientDrawable gBackground = (GradientDrawable) lDrawable.findDrawableByLayerId(R.id.background_menu);

                // Changes only the background layer of the menu's layered drawable.
                gBackground.setColor(partenaire.getListParamsInterface().get(StructPartner.TColorInterface.tpiColorMenu));

            }
        } catch (Exception e) {
            GestionLog.logError("Error ViewEditFavorisWeb.prepareInterfaceStyle : " + e.getMessage());
        }
    }

    @Override
    public void hideView()
    {

    }

    private void launchCheckValidUrl(StructFavoriWeb sfw)
    {
        // A previous check still running is cancelled: its wait dialog is closed and the thread is
        // interrupted, so its posted result skips all UI work.
        if(vfurl != null) {
            maskMessage();
            vfurl.interrupt();
        }

        vfurl = new VerificationUrl(mi.getContextInterface(),sfw);
        // The executor argument is ignored; this just starts the thread.
        vfurl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Shown after the thread starts; the result runnable is posted to the handler, so on this
        // thread it runs only after this assignment and its maskMessage closes this dialog.
        msg = mi.showMessage(null,mi.getStringFromId(R.string.msg_verifier_fav_site),null,null,true,true);
    }

    private void prepareInterface(StructFavoriWeb sfw) {
        int visibility;
        et_libelle.setText(sfw.getLibelle());

        // Folders have no URL, so the URL row, browser choice and lock controls are hidden and the
        // label field gets focus.
        if(sfw.isFolder()) {
            et_url.setText("");
            ll_url.setVisibility(View.GONE);
            cb_open_chrome.setVisibility(View.GONE);
            iv_lock.setVisibility(View.GONE);
            btn_lock.setVisibility(View.GONE);
        }else{

            ll_url.setVisibility(View.VISIBLE);
            visibility = View.VISIBLE;
            // Favourites opened with tdpRequest cannot be locked or moved to Chrome, so both
            // controls are hidden.
            if(sfw.getOpenApp() == StructFavoriWeb.TAppOpen.tdpRequest) visibility = View.GONE;
            btn_lock.setVisibility(visibility);

            et_url.setText((sfw.getUrl().length() == 0) ? BASE_URL : sfw.getUrl());
            // The button text names the opposite action: an unlocked favourite shows the lock
            // label.
            if(sfw.getTypeLock() == StructFavoriWeb.TLockUrl.tluUnlock){
                iv_lock.setVisibility(View.GONE);
                btn_lock.setText(mi.getStringFromId(R.string.txt_btn_lock));
            }else{
                iv_lock.setVisibility(View.VISIBLE);
                btn_lock.setText(mi.getStringFromId(R.string.txt_btn_unlock));
            }

            //on défini le titre du bouton
            btn_valid.setText((sfw.getUrl().length() > BASE_URL.length()) ? mi.getStringFromId(R.string.txt_btn_valid) : mi.getStringFromId(R.string.txt_btn_cancel));

            visibility = View.VISIBLE;
            if(sfw.getTypeLock() == StructFavoriWeb.TLockUrl.tluUnlock) visibility = View.GONE;
            iv_lock.setVisibility(visibility);

            visibility = View.VISIBLE;
            if(sfw.getOpenApp() == StructFavoriWeb.TAppOpen.tdpRequest) visibility = View.GONE;
            cb_open_chrome.setVisibility(visibility);
            // The checkbox listener is already attached, so this call can also rewrite the copy's
            // open mode through CheckedBoxOpenChrome.
            cb_open_chrome.setChecked(favWebCopy.isOpenChrome());
        }

        ViewTreeObserver vto = et_libelle.getViewTreeObserver();
        // Deferred until layout so focus and keyboard act on visible fields: the URL field for
        // links, the label for folders.
        vto.addOnGlobalLayoutListener(new InterfaceUpdate(sfw.isFolder() ? et_libelle : et_url));
    }

    private void maskMessage() {
        // Does nothing when no dialog is open; otherwise it also restores full-screen mode, which
        // the dialog may have left.
        if(msg != null){
            GestionMessage.forceDismiss(msg);
            msg = null;
            FullScreenMainActivity.activeFullSrceen(true);
        }
    }

    private void actionEditFav(StructFavoriWeb sfw)
    {
        try {
            //on ajoute le favori ajouté si id == 0
            if(sfw.getIdWeb() == 0) gfw.addFav(sfw);
            else gfw.modifierFav(sfw);

            //on rafraichie la copie originale
            favWebCurrent.copy(favWebCopy);

            //On affiche la vue préférences
            mi.showView(ManagerInterface.TShowView.tsvParameters, new DatasView(ViewParameters.TInfoParams.tipInitType, ViewParameters.TIntiParams.tipFavorisWeb, Boolean.TRUE), new DatasView(ViewParameters.TInfoParams.tipShowBtnBack, false, true));

        } catch (Exception e) {
            GestionLog.logError("Error ViewEditFavorisWeb.VerificationUrl.actionFav: " + e.getMessage());
        }
    }

    /**
     * Thread that mimics an AsyncTask: run computes the check off the UI thread and then hands the
     * result to onPostExecute.
     */
    private class VerificationUrl extends Thread {

        /**
         * Filled in order by doInBackground and read by onPostExecute to choose the message; a
         * flag left false can also mean its step was skipped.
         */
        private boolean urlExists = false, urlValid = false, connected = false;
        private StructFavoriWeb sfw;
        private Context ctx;

        public VerificationUrl(Context ctx,StructFavoriWeb sfw)
        {
            this.sfw = sfw;
            this.ctx = ctx;
        }

        public void executeOnExecutor(Executor exec)
        {
            this.start();
        }

        public void run()
        {
            try {
                onPostExecute(doInBackground());
            } catch (Exception e) {
                GestionLog.logWarning("error ViewEditFavorisWeb.VerificationUrl.run : " + e.getMessage());
            }
        }

        protected Boolean doInBackground(StructFavoriWeb... sfws) {
            boolean blOpen = false;
            try {
                // The duplicate lookup uses indexOf, hence StructFavoriWeb.equals, on a copy whose
                // id is set to 0.
                StructFavoriWeb webOriginal = new StructFavoriWeb(sfw);
                webOriginal.setIdWeb(0);

                //si ce n'est pas encore fait on charge la liste de tous les FAV
                //et on attend la fin du chargement
                if (!gfw.isLoaded(true, null)) gfw.loadListWebs(true, true, null);

                //on vérifie si l'url n'existe pas déjà (autre que celle d'origine)

                urlExists = (gfw.getListFavs().indexOf(webOriginal) != -1);
                // Connectivity is tested only for a non-duplicate, and the URL only when
                // connected, so a duplicate makes no network call.
                if(!urlExists) {
                    connected = GestionConnectivity.isConnected(ctx, true);
                    if(connected) urlValid = GestionWS.isValidUrl(sfw.getUrl());
                }

                // Saving without a prompt needs both a non-duplicate and a valid URL; any
                // exception leaves the result false.
                if(!urlExists && urlValid) blOpen = true;
            } catch (Exception e) {
                GestionLog.logError("Error ViewEditFavorisWeb.VerificationUrl.doInBackground: " +e.getMessage());
            }
            return blOpen;
        }

        protected void onPostExecute(final Boolean result) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checks this thread's interrupt flag: a check replaced by launchCheckValidUrl
                    // must neither save nor show a dialog.
                    if(!isInterrupted()) {
                        maskMessage();
                        if (result) actionEditFav(sfw);
                        else {
                            String strMsg = "";
                            Map<Integer, Integer> mButtons = new HashMap<>();
                            Map<Integer, GestionMessage.Function> functions = null;

                            // A duplicate gets only an OK button; any other failure asks whether
                            // to save anyway.
                            if(urlExists) mButtons.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
                            else{
                                mButtons.put(R.string.BTN_POS_RIGHT, R.string.BTN_YES);
                                mButtons.put(R.string.BTN_POS_LEFT, R.string.BTN_NO);
                                functions = new HashMap<>();
                                functions.put(R.string.BTN_POS_RIGHT, new actionBtnYes());
                            }

                            // Message priority: duplicate first, then no network, then invalid
                            // address.
                            if(urlExists) strMsg = mi.getStringFromId(R.string.msg_web_adresse_exist);
                            else if(!connected) strMsg = mi.getStringFromId(R.string.msg_disconnect_network);
                            else strMsg = mi.getStringFromId(R.string.msg_address_no_valid);

                            //on affiche la question au clic principal
                            msg = mi.showMessage(null,strMsg,mButtons,functions,false,false);
                        }
                        // Cleared only by a check that is still current, so a replaced check never
                        // clears its successor.
                        vfurl = null;
                    }
                }
            });
        }

        /**
         * Yes answer of the failure dialog: saves the copy despite the failed check.
         */
        private class actionBtnYes implements GestionMessage.Function{
            @Override
            public void runFunction() {
                //on enregistre le favori malgré tout
                actionEditFav(sfw);

                mi.hideKeyboard();
            }
        } //right_function
    }

    /**
     * One-shot layout listener: it removes itself first, then focuses the chosen field, puts the
     * cursor at the end of its text and opens the keyboard.
     */
    private class InterfaceUpdate implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private EditText et_focus;
        public InterfaceUpdate(EditText edit_focus)
        {
            et_focus = edit_focus;
        }

        @Override
        public void onGlobalLayout() {
            try
            {
                et_libelle.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                et_focus.setFocusable(true);
                et_focus.setFocusableInTouchMode(true);

                et_focus.requestFocus();
                et_focus.setSelection(et_focus.getText().toString().length());
                ManagerInterface.showKeyboard(et_focus);
            }catch(Exception e){
                GestionLog.logError("ViewEditFavorisWeb.InterfaceUpdate.onGlobalLayout : " +e.getMessage());
            }
        }
    }

    // Interface en tactile
    private class BtnTouchAccueil implements View.OnTouchListener
    {
        // méthode pour le touch
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Acts on ACTION_DOWN only and consumes that event; other actions return false.
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                try{

                    mi.hideKeyboard();
                    mi.showView(ManagerInterface.TShowView.tsvAccueil);

                } catch (Exception e) {
                    GestionLog.logError("Error ViewEditFavorisWeb.BtnTouchAccueil.onTouch: " + e.getMessage());
                }

                return true;
            }
            return false;
        }
    }

    // Interface en tactile
    private class BtnTouchValid implements View.OnTouchListener
    {
        // méthode pour le touch
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                try{

                    mi.hideKeyboard();

                    //si il y a au moins l'https://
                    if (et_url.getText().toString().trim().length() > BASE_URL.length()) {

                        //on copie les valeurs obtenues
                        favWebCopy.setUrl(et_url.getText().toString().trim());
                        favWebCopy.setLibelle(et_libelle.getText().toString().trim());

                        //si le favori n'est pas ajouté
                        if(favWebCopy.getIdWeb() == 0 || !favWebCopy.getUrl().equals(favWebCurrent.getUrl())) {
                            //on vérifie que l'url n'est pas déjà existant ni que ce soit une fausse url
                            launchCheckValidUrl(favWebCopy);
                        }else{
                            actionEditFav(favWebCopy);
                        }
                    } else if(favWebCurrent.isFolder() && et_libelle.getText().toString().trim().length() > 0){

                        //on copie les valeurs obtenues
                        favWebCopy.setLibelle(et_libelle.getText().toString().trim());
                        actionEditFav(favWebCopy);

                    }else {

                        //On affiche la vue préférences
                        mi.showView(ManagerInterface.TShowView.tsvParameters, new DatasView(ViewParameters.TInfoParams.tipInitType, ViewParameters.TIntiParams.tipFavorisWeb, Boolean.TRUE), new DatasView(ViewParameters.TInfoParams.tipShowBtnBack, false, true));

                    }

                } catch (Exception e) {
                    GestionLog.logError("Error ViewEditFavorisWeb.BtnTouchValid.onTouch: " + e.getMessage());
                }
                return true;
            }
            return false;
        }
    }

    private class EditTextChanged implements TextWatcher
    {
        @Override
        public void afterTextChanged(Editable s) {
            // Uses the same tests as BtnTouchValid, so the label tells in advance whether
            // validation will save or cancel.
            if(favWebCurrent.isFolder()) btn_valid.setText((et_libelle.getText().toString().trim().length() > 0) ? mi.getStringFromId(R.string.txt_btn_valid) : mi.getStringFromId(R.string.txt_btn_cancel));
            else btn_valid.setText((et_url.getText().toString().trim().length() > BASE_URL.length()) ? mi.getStringFromId(R.string.txt_btn_valid) : mi.getStringFromId(R.string.txt_btn_cancel));
            // Typing counts as activity for the wake timer.
            FullScreenMainActivity.resetLaunchWaking(mi.getContextInterface());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after){

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count){

        }
    }

    private class CheckedBoxOpenChrome implements CompoundButton.OnCheckedChangeListener
    {
        // le click pour ouverture avec chrome ou default
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            try{
                // Checking selects tdpChrome; unchecking falls back to tdpDefault only when the
                // mode was tdpChrome, so any other mode is kept.
                favWebCopy.setAppOpen(isChecked ? StructFavoriWeb.TAppOpen.tdpChrome : (favWebCopy.getOpenApp() == StructFavoriWeb.TAppOpen.tdpChrome) ? StructFavoriWeb.TAppOpen.tdpDefault : favWebCopy.getOpenApp());
            }catch(Exception e){
                GestionLog.logError("Error ViewEditFavorisWeb.CheckedBoxOpenChrome.onCheckedChanged: " + e.getMessage());
            }
        }
    }

    // Interface en tactile
    private class BtnTouchLockSite implements View.OnTouchListener
    {
        // méthode pour le touch
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                try{

                    //si  c'est qu'il n'est pas verrouillé
                    if(favWebCopy.getTypeLock() == StructFavoriWeb.TLockUrl.tluUnlock){
                        btn_lock.setText(mi.getStringFromId(R.string.txt_btn_unlock));
                        favWebCopy.setTypeLock(StructFavoriWeb.TLockUrl.tluLock);
                        iv_lock.setVisibility(View.VISIBLE);
                    }else{
                        //sinon on le déverrouille
                        btn_lock.setText(mi.getStringFromId(R.string.txt_btn_lock));
                        favWebCopy.setTypeLock(StructFavoriWeb.TLockUrl.tluUnlock);
                        iv_lock.setVisibility(View.GONE);
                    }

                } catch (Exception e) {
                    GestionLog.logError("Error ViewEditFavorisWeb.BtnTouchDeleteSite.onTouch: " + e.getMessage());
                }
                return true;
            }
            return false;
        }
    }




}
