/*
 * Lets the user choose one of three account levels by touching one of three images. The chosen
 * image shows its "on" icon and green background, and the others show their "off" icon and
 * unselected background. prepareInteraction looks up the images and gives each one a TouchLevel
 * listener carrying 1, 2 or 3. When the stored level is already 1, it calls setKeyboardAbc.
 * prepareActionView resets all three images to unselected, then selects the stored level.
 * Selecting a level, from there or from a touch, restyles the image and also calls setAccountLevel
 * on the current account.
 */
package com.bratator.FacilotabS.gestionViews;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.utils.GestionLog;

public class ViewParamsNiveau implements InterfaceViews {

    private View viewParamsNiveau = null;
    /**
     * The images for levels 1, 2 and 3; the int level passed through the private methods picks
     * among them.
     */
    private ImageView iv_lvl_1 = null;
    private ImageView iv_lvl_2 = null;
    private ImageView iv_lvl_3 = null;
    private ManagerInterface miParams;

    private boolean interactionLoaded = false;

    public ViewParamsNiveau(ManagerInterface miParams)
    {
        this.miParams = miParams;
    }

    @Override
    public boolean hasInteractionLoaded() {
        return interactionLoaded;
    }

    @Override
    public boolean prepareInteraction() {
        try {
            viewParamsNiveau = miParams.getView(ManagerInterface.TShowView.tsvParamsNiveau);

            iv_lvl_1 = (ImageView) viewParamsNiveau.findViewById(R.id.iv_lvl_1);
            iv_lvl_2 = (ImageView) viewParamsNiveau.findViewById(R.id.iv_lvl_2);
            iv_lvl_3 = (ImageView) viewParamsNiveau.findViewById(R.id.iv_lvl_3);

            iv_lvl_1.setOnTouchListener(new TouchLevel(1));
            iv_lvl_2.setOnTouchListener(new TouchLevel(2));
            iv_lvl_3.setOnTouchListener(new TouchLevel(3));

            // Matches what TouchLevel does when level 1 is picked, so a stored level 1 also gets
            // setKeyboardAbc when the screen is prepared.
            if (miParams.getAccountCurrent().getParams().getParamsPerso().getLevel() == 1)
                miParams.getAccountCurrent().getParams().getParamsPerso().setKeyboardAbc();

            interactionLoaded = true;
            onChangeInterfaceParams();
        } catch (Exception ex) {
            GestionLog.logError("Error ViewParamsNiveau.prepareInteraction : " + ex.getMessage());
        }

        return interactionLoaded;
    }

    @Override
    public boolean prepareActionView() {
        // Clearing all three first means only the stored level ends up selected, whatever state an
        // earlier display left behind.
        unSelectLvl(1);
        unSelectLvl(2);
        unSelectLvl(3);
        // selectLvl also passes this same value to setAccountLevel, so showing the screen calls it
        // even without any touch.
        selectLvl(miParams.getAccountCurrent().getParams().getParamsPerso().getLevel());

        return true;
    }

    @Override
    public void onChangeLanguage() {
        try {
            TextView tv = (TextView) viewParamsNiveau.findViewById(R.id.tv_lvl_1);
            tv.setText(R.string.btn_lvl_1);
            tv = (TextView) viewParamsNiveau.findViewById(R.id.tv_mode_very_simplified);
            tv.setText(R.string.txt_mode_very_simplified);
            tv = (TextView) viewParamsNiveau.findViewById(R.id.tv_info_1);
            tv.setText(R.string.txt_info_lvl_1);
            tv = (TextView) viewParamsNiveau.findViewById(R.id.tv_lvl_2);
            tv.setText(R.string.btn_lvl_2);
            tv = (TextView) viewParamsNiveau.findViewById(R.id.tv_mode_simplified);
            tv.setText(R.string.txt_mode_simplified);
            tv = (TextView) viewParamsNiveau.findViewById(R.id.tv_info_2);
            tv.setText(R.string.txt_info_lvl_2);
            tv = (TextView) viewParamsNiveau.findViewById(R.id.tv_lvl_3);
            tv.setText(R.string.btn_lvl_3);
            tv = (TextView) viewParamsNiveau.findViewById(R.id.tv_mode_normal);
            tv.setText(R.string.txt_mode_normal);
            tv = (TextView) viewParamsNiveau.findViewById(R.id.tv_info_3);
            tv.setText(R.string.txt_info_lvl_3);
        } catch (Exception e) {
            GestionLog.logError("Error ViewParamsNiveau.onChangeLanguage : " + e.getMessage());
        }

    }

    @Override
    public void onChangeInterfaceParams() {
        if (hasInteractionLoaded()) {
            // faire les changements ici...
        }
    }

    @Override
    public boolean setDataView(DatasView... lparams) {
        return true;
    }

    @Override
    public void hideView()
    {

    }

    /**
     * Styles the image for the level as selected and calls setAccountLevel in every case; a value
     * outside 1 to 3 restyles nothing but is still passed to setAccountLevel.
     */
    private void selectLvl(int level)
    {
        switch (level) {
            case 1:
                selectBtn(iv_lvl_1, level);
                break;
            case 2:
                selectBtn(iv_lvl_2, level);
                break;
            case 3:
                selectBtn(iv_lvl_3, level);
                break;
        }
        miParams.getAccountCurrent().setAccountLevel(level);
    }

    /**
     * Styles the image for the level as unselected; a value outside 1 to 3 does nothing.
     */
    private void unSelectLvl(int level)
    {
        switch (level) {
            case 1:
                masquerBtn(iv_lvl_1, level);
                break;
            case 2:
                masquerBtn(iv_lvl_2, level);
                break;
            case 3:
                masquerBtn(iv_lvl_3, level);
                break;
        }
    }

    private void selectBtn(ImageView iv, int level)
    {
        // The level's "on" icon comes from a theme attribute; a level outside 1 to 3 leaves d
        // null, so the image would be cleared.
        Drawable d = null;
        switch (level) {
            case 1:
                d = miParams.getDrawableFromAttrId(R.attr.btn_lvl_1);
                break;
            case 2:
                d = miParams.getDrawableFromAttrId(R.attr.btn_lvl_2);
                break;
            case 3:
                d = miParams.getDrawableFromAttrId(R.attr.btn_lvl_3);
                break;
        }

        iv.setImageDrawable(d);
        iv.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_green_light));
        iv.setSelected(true);
    }

    /**
     * Same as selectBtn, but with the "off" icon, the btn_back_unselect background and the
     * selected state cleared.
     */
    private void masquerBtn(ImageView iv, int level)
    {
        Drawable d = null;
        switch (level) {
            case 1:
                d = miParams.getDrawableFromAttrId(R.attr.btn_lvl_1_off);
                break;
            case 2:
                d = miParams.getDrawableFromAttrId(R.attr.btn_lvl_2_off);
                break;
            case 3:
                d = miParams.getDrawableFromAttrId(R.attr.btn_lvl_3_off);
                break;
        }

        iv.setImageDrawable(d);
        iv.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_back_unselect));
        iv.setSelected(false);
    }

    private class TouchLevel implements View.OnTouchListener {

        /**
         * The level this listener's image stands for, fixed when prepareInteraction creates it.
         */
        private int level;

        public TouchLevel(int level)
        {
            this.level = level;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only ACTION_DOWN is handled and consumed; every other action returns false.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try
                {
                    // Touching the level that is already stored changes nothing.
                    if (miParams.getAccountCurrent().getParams().getParamsPerso().getLevel() != level)
                    {
                        // The stored level is read before selectLvl runs, so the image unselected
                        // here is the one that was selected before the touch.
                        unSelectLvl(miParams.getAccountCurrent().getParams().getParamsPerso().getLevel());
                        selectLvl(level);
                        // Only a switch to level 1 calls setKeyboardAbc, while setKeyboardPreFile
                        // runs on every level change.
                        if (level == 1)
                            miParams.getAccountCurrent().getParams().getParamsPerso().setKeyboardAbc();
                        miParams.getAccountCurrent().getParams().getParamsPerso().setKeyboardPreFile();
                    }

                } catch (Exception e) {
                    GestionLog.logError("Error ViewParamsNiveau.TouchLevel.onTouch: " + e.getMessage());
                }
                // Returns true even when the block above logged an error, so the down event is
                // consumed either way.
                return true;
            } else
                return false;
        }
    }
}
