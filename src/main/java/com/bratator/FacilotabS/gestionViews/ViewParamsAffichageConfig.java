package com.bratator.FacilotabS.gestionViews;

import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.StructFacilotab;
import com.bratator.FacilotabS.util.meteo.GestionMeteo;
import com.bratator.FacilotabS.util.parametres.StructParamsGlobal;
import com.bratator.utils.GestionLog;
import com.bratator.utils.ManagerPermission;

/***
 * <p>
 * Classe qui gère les événements de la vue ParamsAffichageConfig
 * </p>
 *
 */
public class ViewParamsAffichageConfig implements InterfaceViews {
    //Objets
    private ManagerInterface mi;
    private ManagerInterface miParamsAffichage;
    private View viewParamsAffichageConfig = null;
    private CheckBox cb_home_access = null; //Cb d'accès au menu du lanceur
    private CheckBox cb_power_off = null; //Cb de l'option d'extinction
    private CheckBox cb_display_weather = null; //Cb de l'affichage de la météo de la géoloc
    private CheckBox cb_grab_place = null; //Cb de la saisie du lieu de la météo
    private CheckBox cb_ephemeris = null; //Cb d'affichage de l'éphéméride
    private CheckBox cb_right_scrollbar_vert = null; //Cb de la scrollbar verticale à droite
    private CheckBox cb_left_scrollbar_vert = null; //Cb de la scrollbar verticale à gauche
    private LinearLayout ll_pos_scrollbar_vert = null; //Ll de la position de la scrollbar verticale
    private TextView tv_place = null; //Tv du lieu de la météo
    private String oldPathPicture = null;
    private boolean interactionLoaded = false;

    public ViewParamsAffichageConfig(ManagerInterface mi, ManagerInterface miParamsAffichage) {
        this.mi = mi;
        this.miParamsAffichage = miParamsAffichage;
    }

    /***
     *<p>
     * Edit : retourne vrai si les interactions ont été chargées
     * </p>
     */
    @Override
    public boolean hasInteractionLoaded() {
        return interactionLoaded;
    }

    /***
     *<p>
     * Edit : Prépare la vue
     * </p>
     */
    @Override
    public boolean prepareInteraction() {
        try {
            viewParamsAffichageConfig = miParamsAffichage.getView(ManagerInterface.TShowView.tsvParamsAffichageConfigs);
            cb_home_access = viewParamsAffichageConfig.findViewById(R.id.cb_home_access);
            cb_power_off = viewParamsAffichageConfig.findViewById(R.id.cb_power_off);
            cb_display_weather = viewParamsAffichageConfig.findViewById(R.id.cb_display_weather);
            cb_grab_place = viewParamsAffichageConfig.findViewById(R.id.cb_grab_place);
            cb_ephemeris = viewParamsAffichageConfig.findViewById(R.id.cb_ephemeris);
            tv_place = viewParamsAffichageConfig.findViewById(R.id.tv_place);
            cb_right_scrollbar_vert = viewParamsAffichageConfig.findViewById(R.id.cb_right_scrollbar_vert);
            cb_left_scrollbar_vert = viewParamsAffichageConfig.findViewById(R.id.cb_left_scrollbar_vert);
            // These boxes get touch listeners instead of change listeners so that the setChecked
            // calls in prepareActionView do not save or reload anything.
            cb_left_scrollbar_vert.setOnTouchListener(new TouchCheckBoxPosVertScrollbar(false));
            cb_right_scrollbar_vert.setOnTouchListener(new TouchCheckBoxPosVertScrollbar(true));
            // The launcher menu option is hidden when the overlay permission is missing.
            cb_home_access.setVisibility(ManagerPermission.hasPermissionOverlay(mi.getActivityMain()) ? View.VISIBLE : View.GONE);
            cb_display_weather.setOnTouchListener(new CheckedBoxTouchWeatherPlace(true));
            cb_grab_place.setOnTouchListener(new CheckedBoxTouchWeatherPlace(false));
            // Change listeners also fire on the setChecked calls in prepareActionView, so
            // displaying the view writes the same values back into the params.
            cb_home_access.setOnCheckedChangeListener(new CheckedBoxHomeAccessChange());
            cb_power_off.setOnCheckedChangeListener(new CheckedBoxPowerOffChange());
            cb_ephemeris.setOnCheckedChangeListener(new CheckedBoxEphemerisChange());
            tv_place.setOnTouchListener(new TouchTxtPlace());
            // Set before onChangeInterfaceParams; if any lookup above throws, the flag stays false
            // and false is returned.
            interactionLoaded = true;
            onChangeInterfaceParams();
        } catch (Exception e) {
            GestionLog.logError("Error ViewParamsAffichageConfig.prepareInteraction : " + e.getMessage());
        }
        return interactionLoaded;
    }

    /***
     *<p>
     * Edit : Prépare l'affichage de la vue
     * </p>
     */
    @Override
    public boolean prepareActionView() {
        // Only acts when both paths are non-null and differ; on the first display oldPathPicture
        // is null, so the wallpaper type is left as is.
        if (oldPathPicture != null && mi.getAccountCurrent().getPathWallpaperGalerySelected() != null && !oldPathPicture.equals(mi.getAccountCurrent().getPathWallpaperGalerySelected())) {
            //Si l'image a changé, je remets le fond d'origine
            mi.getAccountCurrent().getParams().getParamsPerso().setTypeFondEcran(-2);
            oldPathPicture = null;
        }
        final StructParamsGlobal params = miParamsAffichage.getAccountCurrent().getParams(); //Récup des params du compte
        // Both options are cleared first so that exactly one ends checked after
        // selectWeatherPlace, whatever state the boxes were left in.
        unselectWeatherPlace(true);
        unselectWeatherPlace(false);
        // This writes the stored value back into the params as well as checking the matching box.
        selectWeatherPlace(params.getParamsPerso().isActiveWeatherLocal());
        if (params.getParamsPerso().getWeatherPlace() != null) { //Si j'ai un lieu de sélectionné
            tv_place.setText(params.getParamsPerso().getWeatherPlace());
        }
        cb_home_access.setChecked(params.getParamsPerso().isActiveHomeAccess());
        // The power off option is shown only with system settings access; without it the box is
        // hidden and its checked state is not refreshed.
        if (StructFacilotab.isSettingsSystemAccess(mi.getContextInterface(), true)) { //Si on a les droits
            cb_power_off.setVisibility(View.VISIBLE);
            cb_power_off.setChecked(params.getParamsPerso().isShowPowerOff());
        } else {
            cb_power_off.setVisibility(View.GONE);
        }
        cb_ephemeris.setChecked(params.getParamsPerso().isShowEphemeris());
        cb_right_scrollbar_vert.setChecked(params.getParamsPerso().isRightVertScrollbar());
        // The two boxes are set from one boolean so exactly one of them is checked.
        cb_left_scrollbar_vert.setChecked(!params.getParamsPerso().isRightVertScrollbar());
        return true;
    }

    /***
     *<p>
     * Edit : Change la langue de la vue
     * </p>
     */
    @Override
    public void onChangeLanguage() {
        cb_home_access.setText(R.string.txt_home_access);
        cb_power_off.setText(R.string.txt_opt_power_off);
        cb_ephemeris.setText(R.string.txt_cb_ephemeris);
        cb_left_scrollbar_vert.setText(R.string.txt_cb_left_scrollbar_vert);
        cb_right_scrollbar_vert.setText(R.string.txt_cb_right_scrollbar_vert);
        cb_display_weather.setText(R.string.txt_afficher_meteo);
        cb_grab_place.setText(R.string.txt_saisir_lieu);
        (((TextView) viewParamsAffichageConfig.findViewById(R.id.tv_cb_pos_scrollbar_vert))).setText(R.string.txt_cb_scrollbar_vert_pos);
    }

    /***
     *<p>
     * Edit : Change l'affichage de la vue
     * </p>
     */
    @Override
    public void onChangeInterfaceParams() {
        // The result is unused, so this call changes nothing on screen.
        hasInteractionLoaded();
    }

    /***
     *<p>
     * Edit : Sélection d'un radio
     * </p>
     */
    private void selectWeatherPlace(boolean isActive) { //true pour la météo de la géoloc
        // The choice is saved in the params here, so every caller of this method also changes the
        // stored setting.
        miParamsAffichage.getAccountCurrent().getParams().getParamsPerso().setActiveWeatherLocal(isActive);
        if (isActive) { //Si on a cliqué sur la géoloc
            cb_display_weather.setChecked(true);
        } else { //Sinon
            cb_grab_place.setChecked(true);
            // The place text is shown only for the typed place option and hidden, though still
            // taking its space, for the geolocated one.
            tv_place.setVisibility(View.VISIBLE);
            tv_place.setText(miParamsAffichage.getAccountCurrent().getParams().getParamsPerso().getWeatherPlace());
        }
    }

    /***
     *<p>
     * Edit : Déselection d'un radio
     * </p>
     */
    private void unselectWeatherPlace(boolean isActive) {
        if (isActive) {
            cb_display_weather.setChecked(false);
        } else {
            cb_grab_place.setChecked(false);
            // INVISIBLE keeps the place text's space so the layout does not shift when switching
            // options.
            tv_place.setVisibility(View.INVISIBLE);
        }
    }
    @Override
    public boolean setDataView(DatasView... tValues) {
        return true;
    }

    @Override
    public void hideView() {

    }

    /***
     * Classe gérant le clique d'un cb pour définir la position verticale, de la scrollbar
     */
    private class TouchCheckBoxPosVertScrollbar implements View.OnTouchListener {
        /**
         * True for the right-side box, false for the left-side one; this value is what gets saved
         * when the box is touched.
         */
        private boolean isRightInfo;

        public TouchCheckBoxPosVertScrollbar(boolean isRightInfo) {
            super();
            this.isRightInfo = isRightInfo;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    if (isRightInfo) {
                        if (!cb_right_scrollbar_vert.isChecked()) {
                            //Sauvegarde du paramètre
                            mi.getAccountCurrent().getParams().getParamsPerso().setRightVertScrollbar(isRightInfo);
                            // The file list is rebuilt right after the setting changes so it is
                            // laid out with the scrollbar on the new side.
                            mi.getAccountCurrent().prepareFileInfos(); //Recharge de la liste des fichiers et répertoires
                            //Décoche de l'autre cb
                            cb_left_scrollbar_vert.setChecked(false);
                        } else {
                            // Touching the already checked box unchecks it here, and the
                            // CheckBox's own toggle after this handler checks it again, so one
                            // side always stays selected.
                            cb_right_scrollbar_vert.setChecked(false);
                        }
                    } else {
                        if (!cb_left_scrollbar_vert.isChecked()) {
                            //Sauvegarde du paramètre
                            mi.getAccountCurrent().getParams().getParamsPerso().setRightVertScrollbar(isRightInfo);
                            mi.getAccountCurrent().prepareFileInfos(); //Recharge de la liste des fichiers et répertoires
                            //Décoche de l'autre cb
                            cb_right_scrollbar_vert.setChecked(false);
                        } else {
                            cb_left_scrollbar_vert.setChecked(false);
                        }
                    }
                } catch (Exception e) {
                    GestionLog.logError("Error ViewParamsWebConfigs.TouchCheckBoxHideFastScrollbar.onTouch: " + e.getMessage());
                }
            }
            // Returning false lets the CheckBox toggle itself after this handler, so the unchecked
            // test above sees the state before the tap.
            return false;
        }
    }

    /***
     *<p>
     * Classe gérant le click sur les radios
     *</p>
     */
    private class CheckedBoxTouchWeatherPlace implements View.OnTouchListener {
        /**
         * True for the geolocated weather option, false for the typed place option.
         */
        private boolean isActive;

        //Constructeur par défaut
        private CheckedBoxTouchWeatherPlace(boolean isActive) {
            super();
            this.isActive = isActive;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    // Only reacts when the touched option differs from the stored one, so a second
                    // tap on the active option leaves it checked and triggers no weather reset.
                    if (miParamsAffichage.getAccountCurrent().getParams().getParamsPerso().isActiveWeatherLocal() != isActive) {
                        // The option to clear is the one still stored as active, read before
                        // selectWeatherPlace overwrites it on the next line.
                        unselectWeatherPlace(miParamsAffichage.getAccountCurrent().getParams().getParamsPerso().isActiveWeatherLocal());
                        selectWeatherPlace(isActive);
                        // Clearing the last update marker makes the weather reload for the newly
                        // chosen source instead of waiting for the next scheduled refresh.
                        GestionMeteo.resetFileLastUpdate();
                    }
                } catch (Exception e) {
                    GestionLog.logError("Error ViewParamsAffichageConfig.CheckedBoxTouchWeatherPlace.onTouch: " + e.getMessage());
                }
                // Consuming ACTION_DOWN keeps the CheckBox from toggling itself; the checked state
                // is driven only by selectWeatherPlace and unselectWeatherPlace.
                return true;
            } else
                return false;
        }
    }

    //Classe gérant le clique sur le cb d'accès au menu du lanceur
    private class CheckedBoxHomeAccessChange implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
            try {
                mi.getAccountCurrent().getParams().getParamsPerso().setActiveHomeAccess(arg1);
                // Called on every change, including the setChecked done when the view is
                // displayed.
                mi.getAccountCurrent().sendInfoCanActiveHomeAccess();
            } catch (Exception e) {
                GestionLog.logError("Error ViewParamsAffichageConfig.CheckedBoxHomeAccessChange.onCheckedChanged: " + e.getMessage());
            }
        }
    }

    //Classe gérant le clique sur le cb d'option d'extinction
    private class CheckedBoxPowerOffChange implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
            try {
                // The setter is called only when the value really changes, so redisplaying the
                // stored value does not write it again.
                if (arg1 != mi.getAccountCurrent().getParams().getParamsPerso().isShowPowerOff()) {
                    mi.getAccountCurrent().getParams().getParamsPerso().setShowPowerOff(arg1);
                }
            } catch (Exception e) {
                GestionLog.logError("Error ViewParamsAffichageConfig.CheckedBoxPowerOffChange.onCheckedChanged: " + e.getMessage());
            }
        }
    }

    //Classe gérant le clique sur le cb d'affichage de l'éphéméride
    private class CheckedBoxEphemerisChange implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
            try {
                if (arg1 != mi.getAccountCurrent().getParams().getParamsPerso().isShowEphemeris()) {
                    mi.getAccountCurrent().getParams().getParamsPerso().setShowEphemeris(arg1);
                }
            } catch (Exception e) {
                GestionLog.logError("Error ViewParamsAffichageConfig.CheckedBoxEphemerisChange.onCheckedChanged: " + e.getMessage());
            }
        }
    }

    //Classe gérant le clique sur le tv de saisie du lieu de la météo
    private class TouchTxtPlace implements View.OnTouchListener {

        //Constructeur par défaut
        private TouchTxtPlace() {
            super();
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    // Clicks are enabled before switching to the place view, which receives the
                    // current place as its selected value.
                    miParamsAffichage.setCanClick(true);
                    miParamsAffichage.showView(ManagerInterface.TShowView.tsvParamsAffichageLieu, new DatasView(ViewParamsAffichageLieu.TDatasView.tdvPlaceSelected, new Object[]{miParamsAffichage.getAccountCurrent().getParams().getParamsPerso().getWeatherPlace()}));
                } catch (Exception e) {
                    GestionLog.logError("Error ViewParamsAffichageConfig.TouchTxtPlace.onTouch: " + e.getMessage());
                }
                return true;
            } else
                return false;
        }
    }
}
