/*
 * Runs a settings panel that lets the user pick the application theme from a three-by-three grid
 * of tiles, each tile being a layout holding a preview image and a checkbox. prepareInteraction
 * must run first: it binds the widgets from the view supplied by miParamsAffichage, may put a
 * partner's custom theme into the first empty slot of themeId, attaches one touch listener per
 * tile and labels the tiles. The arrays themeId, ll_themeId, cb_themeId and iv_themeId share index
 * positions, so slot i always describes tile i+1. prepareActionView later checks the box matching
 * the account's stored theme, and a touch on a tile goes through selectModeType, which saves and
 * applies the theme when it differs and then redraws the checkboxes.
 */
package com.bratator.FacilotabS.gestionViews;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.StructPartner;
import com.bratator.FacilotabS.util.parametres.StructParamsGlobal;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionTheme;
import com.bratator.utils.ManagerSystem;

public class ViewParamsAffichageTheme implements InterfaceViews {

    /**
     * Data kinds accepted by setDataView; tdvShowTextSize expects a Boolean in the first slot of
     * the data array.
     */
    public enum TDatasView {
        tdvShowTextSize
    }

    /*** ATTRIBUTES ***/

    private ManagerInterface mi = null;


    /**
     * Supplies the inflated panel view, the Android context and the account whose parameters are
     * read here, while mi is used for the partner, the refresh and applying the theme.
     */
    private ManagerInterface miParamsAffichage = null;										/*!< Manager Interface */


    private ViewParamsTextKeyboard.TPoliceMax typePoliceMax;

    private View viewParamsAffichageTheme = null;											/*!< View */

    private Handler handler;
    /**
     * Compared in prepareActionView with the current account's gallery wallpaper path; only a
     * non-null value that differs from that path raises the wallpaper flags.
     */
    private String oldPathPicture = null;											/*!< Ancien chemin de l'image selectionnée */

    /**
     * Set by setDataView and reset to false by hideView.
     */
    private boolean showTextSize = false;

    /*** INTERACTIONS ***/

    private class RRefreshParams implements Runnable {

        /**
         * Sends a refresh request to the parameters view, then asks mi to redraw the current view.
         */
        @Override
        public void run() {
            mi.setDataView(ManagerInterface.TShowView.tsvParameters,
                    new DatasView(ManagerInterface.TypeDataViewGlobal.tdvgRefresh));
            mi.refreshViewCurrent(false);
        }
    }

    /**
     * One instance is kept so the same Runnable object can be reused.
     */
    private RRefreshParams rRefreshParams = new RRefreshParams();


    /**
     * Raised only when the gallery wallpaper path changed since oldPathPicture was recorded.
     */
    private boolean needUpdateWallPaper = false;									/*!< Besoin de mettre à jour le fond */

    /**
     * Starts true so the first display counts as needing a mini wallpaper update.
     */
    private boolean needUpdateMiniWallPaper = true;									/*!< Besoin de mettre à jour le mini fond */

    /**
     * Email of the account seen on the previous prepareActionView call, used to detect an account
     * switch.
     */
    private String lastAccountUse = null;									        /*!< Dernier compte utilisé */


    /*** Variables Interface Theme ***/

    private LinearLayout ll_themeA = null;
    private LinearLayout ll_theme1 = null;
    private ImageView iv_theme1 = null;
    private CheckBox cb_theme1 = null;

    private LinearLayout ll_theme2 = null;
    private ImageView iv_theme2 = null;
    private CheckBox cb_theme2 = null;

    private LinearLayout ll_theme3 = null;
    private ImageView iv_theme3 = null;
    private CheckBox cb_theme3 = null;

    private LinearLayout ll_themeB = null;
    private LinearLayout ll_theme4 = null;
    private ImageView iv_theme4 = null;
    private CheckBox cb_theme4 = null;

    private LinearLayout ll_theme5 = null;
    private ImageView iv_theme5 = null;
    private CheckBox cb_theme5 = null;

    private LinearLayout ll_theme6 = null;
    private ImageView iv_theme6 = null;
    private CheckBox cb_theme6 = null;

    private LinearLayout ll_themeC = null;
    private LinearLayout ll_theme7 = null;
    private ImageView iv_theme7 = null;
    private CheckBox cb_theme7 = null;

    private LinearLayout ll_theme8 = null;
    private ImageView iv_theme8 = null;
    private CheckBox cb_theme8 = null;

    private LinearLayout ll_theme9 = null;
    private ImageView iv_theme9 = null;
    private CheckBox cb_theme9 = null;

    // NE PAS SUIVRE L'ORDRE DES THEMES, CAR ON COMMENCE DE BAS EN HAUT ET GRAUCHE à DROITE
    GestionTheme.TTheme themeId[] = {GestionTheme.TTheme.ttNormal,
            GestionTheme.TTheme.ttDarkSemi,
            GestionTheme.TTheme.ttDark,
            GestionTheme.TTheme.ttNull,    //NE PAS CREER DE TROU ENTRE LA LISTE
            GestionTheme.TTheme.ttNull,
            GestionTheme.TTheme.ttNull,
            GestionTheme.TTheme.ttNull,
            GestionTheme.TTheme.ttNull,
            GestionTheme.TTheme.ttNull};

    /**
     * Nine entries to match themeId; they stay empty until prepareInteraction fills them, so
     * setSelectableThemes and the select methods must not run before it.
     */
    LinearLayout ll_themeId[] = new LinearLayout[9];
    CheckBox cb_themeId[] = new CheckBox[9];
    ImageView iv_themeId[] = new ImageView[9];


    /**
     * Becomes true only when every binding and labeling step in prepareInteraction succeeds; an
     * exception there leaves it false.
     */
    private boolean interactionLoaded = false;

    /*** GETTERS ***/

    @Override
    public boolean hasInteractionLoaded() {
        return interactionLoaded;
    }

    /*** METHODES PUBLIQUES ***/

    public ViewParamsAffichageTheme(ManagerInterface mi, ManagerInterface miParamsAffichage) {

        this.mi = mi;

        this.miParamsAffichage = miParamsAffichage;

        // The Handler is bound to the main thread's Looper, so anything posted to it runs on the
        // UI thread.
        handler = new Handler(Looper.getMainLooper());
    }


    /*** Prepare Interaction ***/

    @Override
    public boolean prepareInteraction() {

        try {

            // If no view comes back, the first findViewById throws a NullPointerException, which
            // the catch below logs, and the method returns false.
            viewParamsAffichageTheme = miParamsAffichage.getView(ManagerInterface.TShowView.tsvParamsAffichageTheme);


            /*** Variables Interface Theme ***/

            ll_themeA = (LinearLayout) viewParamsAffichageTheme.findViewById(R.id.ll_themeA);
            // A widget whose layout type differs from the cast throws ClassCastException, which is
            // also caught and leaves interactionLoaded false.
            ll_theme1 = (LinearLayout) viewParamsAffichageTheme.findViewById(R.id.ll_theme_1);
            iv_theme1 = (ImageView) viewParamsAffichageTheme.findViewById(R.id.iv_theme_custom_1);
            cb_theme1 = (CheckBox) viewParamsAffichageTheme.findViewById(R.id.cb_theme_custom_1);

            ll_theme2 = (LinearLayout) viewParamsAffichageTheme.findViewById(R.id.ll_theme_2);
            iv_theme2 = (ImageView) viewParamsAffichageTheme.findViewById(R.id.iv_theme_custom_2);
            cb_theme2 = (CheckBox) viewParamsAffichageTheme.findViewById(R.id.cb_theme_custom_2);

            ll_theme3 = (LinearLayout) viewParamsAffichageTheme.findViewById(R.id.ll_theme_3);
            iv_theme3 = (ImageView) viewParamsAffichageTheme.findViewById(R.id.iv_theme_custom_3);
            cb_theme3 = (CheckBox) viewParamsAffichageTheme.findViewById(R.id.cb_theme_custom_3);

            ll_themeB = (LinearLayout) viewParamsAffichageTheme.findViewById(R.id.ll_themeB);
            ll_theme4 = (LinearLayout) viewParamsAffichageTheme.findViewById(R.id.ll_theme_4);
            iv_theme4 = (ImageView) viewParamsAffichageTheme.findViewById(R.id.iv_theme_custom_4);
            cb_theme4 = (CheckBox) viewParamsAffichageTheme.findViewById(R.id.cb_theme_custom_4);

            ll_theme5 = (LinearLayout) viewParamsAffichageTheme.findViewById(R.id.ll_theme_5);
            iv_theme5 = (ImageView) viewParamsAffichageTheme.findViewById(R.id.iv_theme_custom_5);
            cb_theme5 = (CheckBox) viewParamsAffichageTheme.findViewById(R.id.cb_theme_custom_5);

            ll_theme6 = (LinearLayout) viewParamsAffichageTheme.findViewById(R.id.ll_theme_6);
            iv_theme6 = (ImageView) viewParamsAffichageTheme.findViewById(R.id.iv_theme_custom_6);
            cb_theme6 = (CheckBox) viewParamsAffichageTheme.findViewById(R.id.cb_theme_custom_6);

            ll_themeC = (LinearLayout) viewParamsAffichageTheme.findViewById(R.id.ll_themeC);
            ll_theme7 = (LinearLayout) viewParamsAffichageTheme.findViewById(R.id.ll_theme_7);
            iv_theme7 = (ImageView) viewParamsAffichageTheme.findViewById(R.id.iv_theme_custom_7);
            cb_theme7 = (CheckBox) viewParamsAffichageTheme.findViewById(R.id.cb_theme_custom_7);

            ll_theme8 = (LinearLayout) viewParamsAffichageTheme.findViewById(R.id.ll_theme_8);
            iv_theme8 = (ImageView) viewParamsAffichageTheme.findViewById(R.id.iv_theme_custom_8);
            cb_theme8 = (CheckBox) viewParamsAffichageTheme.findViewById(R.id.cb_theme_custom_8);

            ll_theme9 = (LinearLayout) viewParamsAffichageTheme.findViewById(R.id.ll_theme_9);
            iv_theme9 = (ImageView) viewParamsAffichageTheme.findViewById(R.id.iv_theme_custom_9);
            cb_theme9 = (CheckBox) viewParamsAffichageTheme.findViewById(R.id.cb_theme_custom_9);


            // Recuperation des info du Partenaire s'il y en a un
            StructPartner infosPartner = mi.getPartner();
            // Without a partner, or with a partner whose theme is not custom, themeId keeps its
            // three built-in themes and six empty slots.
            if(infosPartner != null) {
                GestionTheme.TTheme themeTmp = GestionTheme.TTheme.getThemeFromInt(infosPartner.getTypeTheme());
                // Example: a partner with a custom theme finds slots 0 to 2 taken, so the theme
                // lands in slot 3 and shows on the fourth tile.
                if(themeTmp.isThemeCusto()) { // Si c'est un theme personnalisé, on l'ajoute à la première place libre de la liste
                    for(int i=0; i < themeId.length; i++) {
                        if(themeId[i] == GestionTheme.TTheme.ttNull) {
                            themeId[i] = GestionTheme.TTheme.getThemeFromInt(infosPartner.getTypeTheme()); // On modifie le type de theme pour le partenaire
                            break;
                        }
                    }
                }
            }


            // Each listener copies its theme value now, so the partner substitution above must
            // happen before this point or the new tile would still carry ttNull.
            ll_theme1.setOnTouchListener(new TouchThemeType(themeId[0]));
            ll_theme2.setOnTouchListener(new TouchThemeType(themeId[1]));
            ll_theme3.setOnTouchListener(new TouchThemeType(themeId[2]));
            ll_theme4.setOnTouchListener(new TouchThemeType(themeId[3]));
            ll_theme5.setOnTouchListener(new TouchThemeType(themeId[4]));
            ll_theme6.setOnTouchListener(new TouchThemeType(themeId[5]));
            ll_theme7.setOnTouchListener(new TouchThemeType(themeId[6]));
            ll_theme8.setOnTouchListener(new TouchThemeType(themeId[7]));
            ll_theme9.setOnTouchListener(new TouchThemeType(themeId[8]));

            // The parallel arrays are filled before setSelectableThemes, which reads them by
            // index.
            ll_themeId[0] = ll_theme1;
            ll_themeId[1] = ll_theme2;
            ll_themeId[2] = ll_theme3;
            ll_themeId[3] = ll_theme4;
            ll_themeId[4] = ll_theme5;
            ll_themeId[5] = ll_theme6;
            ll_themeId[6] = ll_theme7;
            ll_themeId[7] = ll_theme8;
            ll_themeId[8] = ll_theme9;

            cb_themeId[0] = cb_theme1;
            cb_themeId[1] = cb_theme2;
            cb_themeId[2] = cb_theme3;
            cb_themeId[3] = cb_theme4;
            cb_themeId[4] = cb_theme5;
            cb_themeId[5] = cb_theme6;
            cb_themeId[6] = cb_theme7;
            cb_themeId[7] = cb_theme8;
            cb_themeId[8] = cb_theme9;


            iv_themeId[0] = iv_theme1;
            iv_themeId[1] = iv_theme2;
            iv_themeId[2] = iv_theme3;
            iv_themeId[3] = iv_theme4;
            iv_themeId[4] = iv_theme5;
            iv_themeId[5] = iv_theme6;
            iv_themeId[6] = iv_theme7;
            iv_themeId[7] = iv_theme8;
            iv_themeId[8] = iv_theme9;


            setSelectableThemes();

            interactionLoaded = true;

            // Called only after interactionLoaded is set.
            onChangeInterfaceParams();

        } catch (Exception e) {

            GestionLog.logError("Error ViewParamsAffichageTheme.prepareInteraction : "+e.getMessage());
        }

        return interactionLoaded;
    }

    /**
     * Walks every slot: empty slots hide their tile, known themes get a label and preview image,
     * and any other theme leaves the tile as the layout defined it.
     */
    private void setSelectableThemes() {

        int index = 0;
        while (themeId.length > index) {

            if (themeId[index] == GestionTheme.TTheme.ttNull) {
                // INVISIBLE rather than GONE keeps the tile's space, so the grid cells do not
                // shift; a hidden tile also receives no touches. Example: with no partner, tiles 4
                // to 9 are hidden and the warning below is logged six times.
                ll_themeId[index].setVisibility(View.INVISIBLE);

                GestionLog.logWarning("Error ViewParamsAffichageTheme.setSelectableThemes : METTRE A JOUR LES NOUVEAUX THEMES");

            } else if (themeId[index] == GestionTheme.TTheme.ttNormal) {
                cb_themeId[index].setText(R.string.theme_classic);
                iv_themeId[index].setImageResource(R.drawable.model_theme_normal);
            } else if (themeId[index] == GestionTheme.TTheme.ttDarkSemi) {
                cb_themeId[index].setText(R.string.theme_transparent);
                iv_themeId[index].setImageResource(R.drawable.model_theme_dark_semi);
            } else if (themeId[index] == GestionTheme.TTheme.ttDark) {
                cb_themeId[index].setText(R.string.theme_sombre);
                iv_themeId[index].setImageResource(R.drawable.model_theme_dark);
            }
            else if(themeId[index] == GestionTheme.TTheme.ttSeniorial) {
                cb_themeId[index].setText(R.string.theme_seniorial);
                iv_themeId[index].setImageResource(R.drawable.model_theme_seniorial);
            }
            else if(themeId[index] == GestionTheme.TTheme.ttAlphacare) {
                cb_themeId[index].setText(R.string.theme_alphacare);
                iv_themeId[index].setImageResource(R.drawable.model_theme_alphacare);
            }

            index++;
        }
    }


    /*** INTERFACE ***/

    @Override
    public boolean prepareActionView() {

        // All three conditions are needed: a recorded old path, a current gallery path, and a
        // difference between the two.
        if (oldPathPicture != null &&
                mi.getAccountCurrent().getPathWallpaperGalerySelected() != null &&
                !oldPathPicture.equals(mi.getAccountCurrent().getPathWallpaperGalerySelected())) {

            needUpdateWallPaper = true;
            needUpdateMiniWallPaper = true;
            // Stores wallpaper type -2 for the account and clears the recorded path so the same
            // change is not detected twice.
            mi.getAccountCurrent().getParams().getParamsPerso().setTypeFondEcran(-2);
            oldPathPicture = null;

        } else {

            // Example: previous email a and current email b gives true; the same email twice gives
            // false; the first call, with lastAccountUse still null, gives true.
            needUpdateMiniWallPaper = (lastAccountUse == null ||
                    !lastAccountUse.equals(mi.getAccountCurrent().getEmail()));
        }

        // Stored after the comparison so the next call compares against this account.
        lastAccountUse = mi.getAccountCurrent().getEmail();

        // Récupération des paramètres globaux
        StructParamsGlobal paramsGlobal = miParamsAffichage.getAccountCurrent().getParams();


        /// Mise en place de la partie Themes
        // On Desetectionne tout :
        unselectThemeType();

        // On selectionne le type de theme
        selectThemeType(paramsGlobal.getParamsPerso().gettThemeApp());


        return true;
    }

    @Override
    public boolean setDataView(DatasView... datasPopup) {

        // Stays true for a null or empty argument; each entry resets it to false until the entry
        // is recognized.
        boolean bReturn = true;

        try {

            if (datasPopup != null && 0 < datasPopup.length) {

                for (DatasView datasView : datasPopup) {

                    bReturn = false;

                    // Data of another enum type counts as a failure, stopping the loop.
                    if (datasView.getTypeDatas() instanceof TDatasView) {

                        switch ((TDatasView) datasView.getTypeDatas()) {

                            case tdvShowTextSize: {
                                // A missing or non-Boolean first item throws, the catch logs it,
                                // and the method returns false because bReturn was already reset.
                                showTextSize = ((Boolean) datasView.getDatas()[0]);
                                bReturn = true;
                            }
                            break;

                            default: {
                                bReturn = false;
                            }
                        }
                    } else {

                        bReturn = false;
                    }

                    // Processing stops at the first unrecognized entry, so later entries are
                    // ignored and the result is false.
                    if (!bReturn) {

                        // Sort de la boucle car erreur
                        break;
                    }
                }
            }

        } catch (Exception e) {

            GestionLog.logError("Error ViewParamsAffichageTheme.setDataView : "+e.getMessage());
        }

        return bReturn;
    }

    @Override
    public void hideView() {

        // Resetting here means the text size option must be sent again through setDataView before
        // the next display.
        showTextSize = false;
    }

    /*** Outils ***/

    @Override
    public void onChangeLanguage() {

        try {

            // Relabeling reloads the string resources, so the tiles show names in the new
            // language.
            setSelectableThemes();

        } catch (Exception e) {

            GestionLog.logError("Error ViewParamsAffichageTheme.onChangeLanguage : "+e.getMessage());
        }


    }

    /**
     * Override des attributs affichés en fonction des changements dans la page des paramètre
     */
    @Override
    public void onChangeInterfaceParams() {

        hasInteractionLoaded();
    }

    /**
     * Coche la case du theme donné
     */
    private void selectThemeType(GestionTheme.TTheme typeTheme) {

        // Checks every slot equal to the given theme; if a theme appeared in two slots, both boxes
        // would be checked.
        int index = 0;
        while (themeId.length > index) {

            if (themeId[index] == typeTheme) {
                cb_themeId[index].setChecked(true);
            }

            index++;
        }
    }

    /**
     * Fonction permettant de déselectionner tous les types de theme
     */
    private void unselectThemeType() {

        // Relies on cb_themeId being filled, so it is only usable after prepareInteraction.
        int index = 0;
        while (themeId.length > index) {

            cb_themeId[index].setChecked(false);

            index++;
        }
    }

    /**
     * Changement de theme : applique le theme choisi s'il diffère du theme courant
     */
    private void selectModeType(GestionTheme.TTheme selectedPrevFond) {

        // Mise à jour du theme
        if (mi.getAccountCurrent().getParams().getParamsPerso().gettThemeApp() != selectedPrevFond) {

            // Saving and applying happen only when the chosen theme differs from the stored one;
            // touching the current theme applies nothing.
            mi.getAccountCurrent().getParams().getParamsPerso().settThemeApp(selectedPrevFond);

            // En fonction du theme, on modifie le theme de l'application
            mi.getFacilotab().applyNewTheme(mi.getAccountCurrent().getParams().getThemeGlobal(selectedPrevFond),
                    true);
        }
        // Runs even when the theme is unchanged, so the checkboxes are redrawn on every touch.
        updateInterface(selectedPrevFond);
    }

    /**
     * Fonction mettant à jour l'interface
     */
    private void updateInterface(GestionTheme.TTheme modeShowPage) {

        // Only the first three boxes are set here: ttNormal, ttDarkSemi and ttDark check boxes 1,
        // 2 and 3; any other theme, such as a partner theme on tile 4, clears those three and
        // leaves boxes 4 to 9 as they were.
        if (modeShowPage == GestionTheme.TTheme.ttNormal) {
            cb_theme1.setChecked(true);
            cb_theme2.setChecked(false);
            cb_theme3.setChecked(false);
        } else if (modeShowPage == GestionTheme.TTheme.ttDarkSemi) {
            cb_theme1.setChecked(false);
            cb_theme2.setChecked(true);
            cb_theme3.setChecked(false);
        } else if (modeShowPage == GestionTheme.TTheme.ttDark) {
            cb_theme1.setChecked(false);
            cb_theme2.setChecked(false);
            cb_theme3.setChecked(true);
        } else {
            cb_theme1.setChecked(false);
            cb_theme2.setChecked(false);
            cb_theme3.setChecked(false);
        }
    }


    /*** METHODES OUTILS ***/

    private void selectRotationScreen(StructParamsGlobal.TRotationF rotation) {

        // When auto-rotation is off, it is switched on for the duration of the change and restored
        // at the end.
        boolean bHasUserRotation = ManagerSystem.isAutoRotationActive(miParamsAffichage.getContextInterface());
        if (!bHasUserRotation) {
            ManagerSystem.setAutoRotationActive(true, miParamsAffichage.getContextInterface());
        }

        // Only the two landscape values are stored in the account parameters; any other rotation
        // value changes nothing here.
        switch (rotation) {

            case trfLandscape: {
                miParamsAffichage.getAccountCurrent().getParams().setRotationF(rotation);
            }
            break;

            case trfInvertedLandscape: {
                miParamsAffichage.getAccountCurrent().getParams().setRotationF(rotation);
            }
            break;

            default:
                break;
        }

        if (!bHasUserRotation) {
            // The display's current rotation is read and saved as the user rotation before
            // auto-rotation is turned back off, so the screen stays in its present orientation.
            int rotationSauv = ((WindowManager)
                    miParamsAffichage.getContextInterface().getSystemService(Context.WINDOW_SERVICE)).
                    getDefaultDisplay().getRotation();
            ManagerSystem.setUserRotation(rotationSauv, miParamsAffichage.getContextInterface());
            ManagerSystem.setAutoRotationActive(false, miParamsAffichage.getContextInterface());
        }
    }


    /*** LISTENER ***/


    private class TouchThemeType implements View.OnTouchListener {

        /**
         * Theme captured when the listener is built in prepareInteraction; it does not follow
         * later changes to themeId.
         */
        private GestionTheme.TTheme type_theme;

        private TouchThemeType(GestionTheme.TTheme type_theme) {
            this.type_theme = type_theme;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Only ACTION_DOWN triggers a theme change, so a tap selects on press rather than on
            // release.
            int action = event.getAction();
            switch (action) {

                case MotionEvent.ACTION_DOWN: {

                    try {

                        // Errors while applying the theme are logged and do not stop touch
                        // handling.
                        selectModeType(type_theme);

                    } catch (Exception e) {

                        GestionLog.logError("Error ViewParamsAffichageTheme.TouchThemeType.onTouch: "+e.getMessage());
                    }
                }
                break;
            }

            // Returning false leaves the event unconsumed, so the view's own touch handling still
            // runs after this listener.
            return false;
        }
    }
}
