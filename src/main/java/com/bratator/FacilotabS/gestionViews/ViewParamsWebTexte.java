/*
 * Lets the user pick the web text zoom from three buttons keyed 100, 150 and 200, drawn as a
 * left-centre-right segmented group. prepareInteraction finds the buttons and gives each a
 * listener holding its key. prepareActionView greys all three and highlights the one matching the
 * zoom stored in the current account's personal parameters. Selecting a button highlights it,
 * stores the zoom read from the matching integer resource and calls prepareFileInfos. A touch
 * first greys the button for the previously stored zoom.
 */
package com.bratator.FacilotabS.gestionViews;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.parametres.StructParamsGlobal;
import com.bratator.utils.GestionLog;

public class ViewParamsWebTexte implements InterfaceViews
{

    private ManagerInterface miParams;
    private View viewParamsConfigs = null;

    private Button btn_size_normal = null;
    private Button btn_size_moyen = null;
    private Button btn_size_double = null;
    private boolean interactionLoaded = false;

    public ViewParamsWebTexte(ManagerInterface miParams) {
        this.miParams = miParams;
    }

    @Override
    public boolean hasInteractionLoaded() {
        return interactionLoaded;
    }

    @Override
    public boolean prepareInteraction()
    {
        try {
            viewParamsConfigs = miParams.getView(ManagerInterface.TShowView.tsvParamsWebText);
            btn_size_normal = viewParamsConfigs
                    .findViewById(R.id.btn_size_normal);
            btn_size_moyen = viewParamsConfigs
                    .findViewById(R.id.btn_size_moyen);
            btn_size_double = viewParamsConfigs
                    .findViewById(R.id.btn_size_double);
            // The value passed is the key later matched by selectBtnSize and unselectBtnSize; the
            // key itself is not what gets stored.
            btn_size_normal.setOnTouchListener(new BtnTouchTextSizeInternet(100));
            btn_size_moyen.setOnTouchListener(new BtnTouchTextSizeInternet(150));
            btn_size_double.setOnTouchListener(new BtnTouchTextSizeInternet(200));
            interactionLoaded = true;
            onChangeInterfaceParams();
        } catch (Exception e) {
            GestionLog.logError("Error ViewParamsWebTexte.prepareInteraction : "+e.getMessage());
        }
        return interactionLoaded;
    }

    @Override
    public boolean prepareActionView() {
        boolean validation = false;
        try {
            StructParamsGlobal paramsGlobal = miParams.getAccountCurrent().getParams();
            // All three are greyed first because unselectBtnSize handles one key per call. A
            // stored zoom other than 100, 150 or 200 therefore leaves every button grey.
            unselectBtnSize(100);
            unselectBtnSize(150);
            unselectBtnSize(200);
            // selectBtnSize also rewrites the stored zoom and calls prepareFileInfos, so preparing
            // the view writes the parameters even when nothing changed.
            selectBtnSize(paramsGlobal.getParamsPerso().getZoomInternet());
            validation = true;
        } catch (Exception e) {
            GestionLog.logError("Error ViewParamsWebTexte.prepareActionView : "+e.getMessage());
        }
        return validation;
    }

    @Override
    public void onChangeLanguage()
    {
        try {
            btn_size_double.setText(R.string.txt_taille_texte_double);
            btn_size_moyen.setText(R.string.txt_taille_texte_moyen);
            btn_size_normal.setText(R.string.txt_taille_texte_normal);
            ((TextView)viewParamsConfigs.findViewById(R.id.tv_text_size_internet))
                    .setText(R.string.txt_taille_texte_internet);
        } catch (Exception e) {
            GestionLog.logError("Error ViewParamsWebTexte.onChangeLanguage : "+e.getMessage());
        }
    }

    @Override
    public void onChangeInterfaceParams() {
        hasInteractionLoaded();
    }

    @Override
    public boolean setDataView(DatasView... datas) {
        return true;
    }

    @Override
    public void hideView() {

    }

    /**
     * Highlights the button for a zoom key and stores the zoom from the matching integer resource,
     * not the key. An unmatched key highlights and stores nothing, yet prepareFileInfos still
     * runs.
     */
    private void selectBtnSize(int zoom)
    {
        switch (zoom)
        {
            case 100:
                selectBtn(btn_size_normal, 0);
                miParams.getAccountCurrent().getParams().getParamsPerso()
                        .setZoomInternet(miParams.getContextInterface()
                                .getResources().getInteger(R.integer
                                        .ZOOM_INTERNET_NORMAL));
                break;
            case 150:
                selectBtn(btn_size_moyen, 1);
                miParams.getAccountCurrent().getParams().getParamsPerso()
                        .setZoomInternet(miParams.getContextInterface()
                                .getResources().getInteger(R.integer
                                        .ZOOM_INTERNET_MOYEN));
                break;
            case 200:
                selectBtn(btn_size_double, 2);
                miParams.getAccountCurrent().getParams().getParamsPerso()
                        .setZoomInternet(miParams.getContextInterface()
                                .getResources().getInteger(R.integer
                                        .ZOOM_INTERNET_DOUBLE));
                break;
        }
        miParams.getAccountCurrent().prepareFileInfos();
    }

    /**
     * Greys the button for a zoom key; any other value changes nothing.
     */
    private void unselectBtnSize(int zoom)
    {
        switch (zoom)
        {
            case 100:
                masquerBtn(btn_size_normal, 0);
                break;
            case 150:
                masquerBtn(btn_size_moyen, 1);
                break;
            case 200:
                masquerBtn(btn_size_double, 2);
                break;
        }
    }

    /**
     * position picks the rounded edge of the group: 0 left, 1 centre, 2 right, and any other value
     * keeps the centre drawable. A selected button gets the violet background and pink text.
     */
    private void selectBtn(Button btn, int position) {
        int idResource = R.attr.btn_center_violet_dark;
        switch (position)
        {
            case 0:
                idResource = R.attr.btn_left_violet_dark;
                break;
            case 1:
                idResource = R.attr.btn_center_violet_dark;
                break;
            case 2:
                idResource = R.attr.btn_right_violet_dark;
                break;
        }

        btn.setBackground(miParams.getDrawableFromAttrId(idResource));
        btn.setTextColor(miParams.getColorFromAttrId(R
                .attr.color_txt_btn_pink));
    }

    /**
     * Uses the same position mapping as selectBtn, with grey backgrounds and the default text
     * colour.
     */
    private void masquerBtn(Button btn, int position) {
        int idResource = R.attr.btn_center_grey_dark;
        switch (position)
        {
            case 0:
                idResource = R.attr.btn_left_grey_dark;
                break;
            case 1:
                idResource = R.attr.btn_center_grey_dark;
                break;
            case 2:
                idResource = R.attr.btn_right_grey_dark;
                break;
        }
        btn.setBackground(miParams.getDrawableFromAttrId(idResource));
        btn.setTextColor(miParams.getColorFromAttrId(R
                .attr.color_text));
    }

    private class BtnTouchTextSizeInternet implements View.OnTouchListener
    {
        private int size;

        private BtnTouchTextSizeInternet(int size) {
            this.size = size;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                try {
                    // The stored zoom names the button to grey. For example, stored 150 and a tap
                    // on the double button greys the middle button, then highlights the double one
                    // and stores ZOOM_INTERNET_DOUBLE.
                    unselectBtnSize(miParams.getAccountCurrent().getParams()
                            .getParamsPerso().getZoomInternet());
                    selectBtnSize(size);
                } catch (Exception e) {
                    GestionLog.logError("Error "+"ViewParamsWebTexte.BtnTouchTextSizeInternet"+".onTouch: "+e.getMessage());
                }
                // Consuming ACTION_DOWN skips the Button's own handling of that event; other
                // actions fall through with false.
                return true;
            }
            return false;
        }
    }

}
