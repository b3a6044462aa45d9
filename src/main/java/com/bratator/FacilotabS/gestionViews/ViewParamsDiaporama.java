/*
 * Binds the slideshow settings screen to the current account's slideshow parameters: how many
 * photos are shown, which pause is active, the short and long pause lengths, a start time, and
 * whether the slideshow runs while waiting. prepareInteraction must run first; it fetches the
 * widgets from the manager's view and attaches touch, text, focus and editor listeners.
 * prepareActionView then paints the selection state and field values from the stored parameters.
 * EditTextChanged filters each keystroke, and ControleEdit range-checks, cross-adjusts and saves a
 * value when its field loses focus. Start-time and checkbox changes ask the application to
 * reschedule its slideshow alarm.
 */
package com.bratator.FacilotabS.gestionViews;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionString;

/**
 * Implements the InterfaceViews screen lifecycle; settings are read from and written to the
 * account's diapo parameters, while this object holds widget references and listener instances.
 */
public class ViewParamsDiaporama implements InterfaceViews {

    private ManagerInterface miParams = null;
    private View viewParamsDiaporama = null;
    private EditText et_short_pause = null;
    private EditText et_long_pause = null;
    private EditText et_time_hour = null;
    private EditText et_time_minute = null;

    private Button btn_short_pause = null;
    private Button btn_long_pause = null;

    private Button btn_5 = null;
    private Button btn_10 = null;
    private Button btn_30 = null;

    private CheckBox cb_diapo_waiting = null;

    /**
     * Watchers are kept in fields so prepareInterface can detach and reattach exactly the same
     * instance around its programmatic setText calls.
     */
    private EditTextChanged editTextChangedShortPause = null;
    private EditTextChanged editTextChangedLongPause = null;
    private EditTextChanged editTextChangedTimeHour = null;
    private EditTextChanged editTextChangedTimeMinute = null;

    /**
     * Kept so ControleEdit can read each field's bounds through getMin and getMax when it adjusts
     * the other pause field.
     */
    private EtFocusChange etFocusChangeShortPause = null;
    private EtFocusChange etFocusChangeLongPause = null;
    private EtFocusChange etFocusChangeTimeHour = null;
    private EtFocusChange etFocusChangeTimeMinute = null;

    private onEditAction onEditActionShortPause = null;
    private onEditAction onEditActionLongPause = null;
    private onEditAction onEditActionTimeHour = null;
    private onEditAction onEditActionTimeMinute = null;

    String hour = "";
    String minute = "";

    /**
     * Set to true only at the end of a successful prepareInteraction; it stays false if any widget
     * lookup or listener setup throws.
     */
    private boolean interactionLoaded;

    public ViewParamsDiaporama(ManagerInterface miParams)
    {
        this.interactionLoaded = false;
        this.miParams = miParams;
    }

    @Override
    public boolean hasInteractionLoaded() {
        return this.interactionLoaded;
    }

    @Override
    public boolean prepareInteraction() {
        try {
            this.viewParamsDiaporama = this.miParams.getView(ManagerInterface.TShowView.tsvParamsDiaporama);

            this.btn_short_pause = (Button)this.viewParamsDiaporama.findViewById(R.id.btn_short_pause);
            this.btn_long_pause = (Button)this.viewParamsDiaporama.findViewById(R.id.btn_long_pause);

            this.btn_5 = (Button)this.viewParamsDiaporama.findViewById(R.id.btn_5);
            this.btn_10 = (Button)this.viewParamsDiaporama.findViewById(R.id.btn_10);
            this.btn_30 = (Button)this.viewParamsDiaporama.findViewById(R.id.btn_30);

            this.et_short_pause = (EditText)this.viewParamsDiaporama.findViewById(R.id.et_short_pause);
            this.et_long_pause =(EditText)this.viewParamsDiaporama.findViewById(R.id.et_long_pause);
            this.et_time_hour =(EditText)this.viewParamsDiaporama.findViewById(R.id.et_time_hour);
            this.et_time_minute =(EditText)this.viewParamsDiaporama.findViewById(R.id.et_time_minute);

            this.cb_diapo_waiting = (CheckBox) this.viewParamsDiaporama.findViewById(R.id.cb_diapo_waiting);
            this.cb_diapo_waiting.setOnCheckedChangeListener(new CheckedBoxDiapoWaitingChange());

            this.btn_short_pause.setOnTouchListener(new BtnTouchPause(true));
            this.btn_long_pause.setOnTouchListener(new BtnTouchPause(false));

            this.btn_5.setOnTouchListener(new BtnTouchNbPhotosShow(5));
            this.btn_10.setOnTouchListener(new BtnTouchNbPhotosShow(10));
            this.btn_30.setOnTouchListener(new BtnTouchNbPhotosShow(30));

            // The typing filters cap each field at a maximum and a digit count: short pause 120
            // with 3 digits, long pause 300 with 3, hour 23 with 2, minute 59 with 2.
            this.editTextChangedShortPause = new EditTextChanged(this.et_short_pause,120,3);
            this.editTextChangedLongPause = new EditTextChanged(this.et_long_pause,300,3);
            this.editTextChangedTimeHour = new EditTextChanged(this.et_time_hour,23,2);
            this.editTextChangedTimeMinute = new EditTextChanged(this.et_time_minute,59,2);

            // Focus-loss checks carry the full ranges, so the lower bounds (5 short, 30 long, 0
            // hour, 0 minute) are enforced only when the field is left, not while typing.
            this.etFocusChangeShortPause = new EtFocusChange(this.et_short_pause,5,120);
            this.etFocusChangeLongPause = new EtFocusChange(this.et_long_pause,30,300);
            this.etFocusChangeTimeHour = new EtFocusChange(this.et_time_hour,0,23);
            this.etFocusChangeTimeMinute = new EtFocusChange(this.et_time_minute,0,59);

            this.et_short_pause.addTextChangedListener(this.editTextChangedShortPause);
            this.et_long_pause.addTextChangedListener(this.editTextChangedLongPause);
            this.et_time_hour.addTextChangedListener(this.editTextChangedTimeHour);
            this.et_time_minute.addTextChangedListener(this.editTextChangedTimeMinute);

            this.et_short_pause.setOnFocusChangeListener(this.etFocusChangeShortPause);
            this.et_long_pause.setOnFocusChangeListener(this.etFocusChangeLongPause);
            this.et_time_hour.setOnFocusChangeListener(this.etFocusChangeTimeHour);
            this.et_time_minute.setOnFocusChangeListener(this.etFocusChangeTimeMinute);

            // Each field's editor action clears its focus, which routes the Done key through the
            // same focus-loss validation as tapping elsewhere.
            this.onEditActionShortPause = new onEditAction(this.et_short_pause);
            this.onEditActionLongPause = new onEditAction(this.et_long_pause);
            this.onEditActionTimeHour = new onEditAction(this.et_time_hour);
            this.onEditActionTimeMinute = new onEditAction(this.et_time_minute);

            this.et_short_pause.setOnEditorActionListener(this.onEditActionShortPause);
            this.et_long_pause.setOnEditorActionListener(this.onEditActionLongPause);
            this.et_time_hour.setOnEditorActionListener(this.onEditActionTimeHour);
            this.et_time_minute.setOnEditorActionListener(this.onEditActionTimeMinute);

            // The flag is raised before onChangeInterfaceParams so that its hasInteractionLoaded
            // check passes.
            this.interactionLoaded = true;
            this.onChangeInterfaceParams();

        } catch (Exception ex){
            GestionLog.logError("Error ViewParamsDiaporama.prepareInteraction : " + ex.getMessage());
        }

        return this.interactionLoaded;
    }

    @Override
    public boolean prepareActionView() {
        try
        {
            // All three count buttons are greyed first, so exactly one is highlighted afterwards;
            // a stored count other than 5, 10 or 30 leaves all three grey.
            this.unselectBtnNbPhotosShow(5);
            this.unselectBtnNbPhotosShow(10);
            this.unselectBtnNbPhotosShow(30);
            this.selectBtnNbPhotosShow(this.miParams.getAccountCurrent().getParams().getParamsDiapo().getNbPictureShow());

            // Both pause buttons are greyed before the stored choice is highlighted, for the same
            // single-selection reason.
            this.unselectBtnPause(true);
            this.unselectBtnPause(false);
            this.selectBtnPause(this.miParams.getAccountCurrent().getParams().getParamsDiapo().isShortTimeSelect());

            // If this changes the box, CheckedBoxDiapoWaitingChange fires but finds the stored
            // value already equal and does nothing, so opening the screen does not reschedule the
            // alarm.
            this.cb_diapo_waiting.setChecked(this.miParams.getAccountCurrent().getParams().getParamsDiapo().isShowDiapoWaiting());

            this.prepareInterface();

            // Returns false only when a step throws; the error is logged and the screen may be
            // half painted.
            return true;
        } catch (Exception e) {
            GestionLog.logError("Error ViewParamsDiaporama.prepareActionView : " + e.getMessage());
        }
        return false;
    }

    @Override
    public void onChangeLanguage() {
        try
        {
            ((TextView) this.viewParamsDiaporama.findViewById(R.id.tv_pause_between_photo)).setText(R.string.txt_pause_entre_photo);
            ((TextView) this.viewParamsDiaporama.findViewById(R.id.tv_duration_short_pause)).setText(R.string.txt_duree_pause_courte);
            ((TextView) this.viewParamsDiaporama.findViewById(R.id.tv_duration_long_pause)).setText(R.string.txt_duree_pause_longue);
            ((TextView) this.viewParamsDiaporama.findViewById(R.id.tv_starttime_diapo)).setText(R.string.txt_heure_demarrage_diapo);
            ((TextView) this.viewParamsDiaporama.findViewById(R.id.tv_number_photos)).setText(R.string.txt_nombre_photos_vision);
            this.cb_diapo_waiting.setText(R.string.txt_cb_diapo_waiting);
            // The count labels are produced through the manager's getFormatString rather than
            // fixed strings, so they are refreshed on each language change.
            this.btn_5.setText(this.miParams.getFormatString("%d",5));
            this.btn_10.setText(this.miParams.getFormatString("%d",10));
            this.btn_30.setText(this.miParams.getFormatString("%d",30));

        } catch (Exception e) {
            GestionLog.logError("Error ViewParamsDiaporama.onChangeLanguage : " + e.getMessage());
        }
    }

    @Override
    public void onChangeInterfaceParams() {
        if (this.hasInteractionLoaded())
        {
        }
    }

    @Override
    public boolean setDataView(DatasView... datasViews) {
        return true;
    }

    @Override
    public void hideView() {
    }

    /**
     * Copies the stored pause lengths and start time into the fields and refreshes the pause
     * button labels, which use the btn_pause format string filled with the length.
     */
    private void prepareInterface()
    {
        // A zero or negative stored length counts as unset and leaves the field and button label
        // untouched.
        if (this.miParams.getAccountCurrent().getParams().getParamsDiapo().getShortTime() > 0)
        {
            // The watcher is detached so the stored value is written as is instead of passing
            // through the keystroke filter, then reattached for user typing.
            et_short_pause.removeTextChangedListener(this.editTextChangedShortPause);
            btn_short_pause.setText(this.miParams.getFormatString(this.miParams.getStringFromId(R.string.btn_pause),(this.miParams.getAccountCurrent().getParams().getParamsDiapo().getShortTime())));
            et_short_pause.setText(String.valueOf(this.miParams.getAccountCurrent().getParams().getParamsDiapo().getShortTime()));
            et_short_pause.addTextChangedListener(this.editTextChangedShortPause);
        }
        if (this.miParams.getAccountCurrent().getParams().getParamsDiapo().getLongTime() > 0)
        {
            et_long_pause.removeTextChangedListener(this.editTextChangedLongPause);
            btn_long_pause.setText(this.miParams.getFormatString(this.miParams.getStringFromId(R.string.btn_pause),(this.miParams.getAccountCurrent().getParams().getParamsDiapo().getLongTime())));
            et_long_pause.setText(String.valueOf(this.miParams.getAccountCurrent().getParams().getParamsDiapo().getLongTime()));
            et_long_pause.addTextChangedListener(this.editTextChangedLongPause);
        }
        if (!this.miParams.getAccountCurrent().getParams().getParamsDiapo().getTimeBegin().equals(""))
        {
            // Expects text with a colon, for example "7:05" gives hour "7" and minute "05"; with
            // no colon, timebegin[1] throws and prepareActionView logs it and returns false.
            String[] timebegin = this.miParams.getAccountCurrent().getParams().getParamsDiapo().getTimeBegin().split(":");

            et_time_hour.removeTextChangedListener(this.editTextChangedTimeHour);
            et_time_hour.setText(timebegin[0]);
            et_time_hour.addTextChangedListener(this.editTextChangedTimeHour);

            et_time_minute.removeTextChangedListener(this.editTextChangedTimeMinute);
            et_time_minute.setText(timebegin[1]);
            et_time_minute.addTextChangedListener(this.editTextChangedTimeMinute);
        }
    }

    /**
     * Highlights the button for 5, 10 or 30 and also stores that count in the parameters; any
     * other count changes nothing.
     */
    private void selectBtnNbPhotosShow(int nb_photos)
    {

        switch (nb_photos){
            case 5:
                this.selectBtn(this.btn_5,0);
                this.miParams.getAccountCurrent().getParams().getParamsDiapo().setNbPictureShow(5);
                break;
            case 10:
                this.selectBtn(this.btn_10,1);
                this.miParams.getAccountCurrent().getParams().getParamsDiapo().setNbPictureShow(10);
                break;
            case 30:
                this.selectBtn(this.btn_30,2);
                this.miParams.getAccountCurrent().getParams().getParamsDiapo().setNbPictureShow(30);
                break;
        }
    }

    private void unselectBtnNbPhotosShow(int nb_photos) {
        switch (nb_photos){
            case 5:
                this.masquerBtn(this.btn_5, 0);
                break;
            case 10:
                this.masquerBtn(this.btn_10, 1);
                break;
            case 30:
                this.masquerBtn(this.btn_30, 2);
                break;
        }
    }

    /**
     * Positions 0, 1 and 2 choose the left, center and right violet drawables; any other position
     * keeps the center one.
     */
    private void selectBtn(Button btn, int pos)
    {
        int attr = R.attr.btn_center_violet_dark;
        switch (pos)
        {
            case 0: attr = R.attr.btn_left_violet_dark;break;
            case 1: attr = R.attr.btn_center_violet_dark;break;
            case 2: attr = R.attr.btn_right_violet_dark;break;
        }
        btn.setBackground(this.miParams.getDrawableFromAttrId(attr));
        btn.setTextColor(this.miParams.getColorFromAttrId(R.attr.color_txt_btn_pink));
    }

    /**
     * Grey counterpart of selectBtn, using the same position-to-shape mapping and the theme's
     * normal text color.
     */
    private void masquerBtn(Button btn,int pos)
    {
        int selectedColor = this.miParams.getColorFromAttrId(R.attr.color_text);
        int attr = R.attr.btn_center_grey_dark;
        switch (pos)
        {
            case 0: attr = R.attr.btn_left_grey_dark;break;
            case 1: attr = R.attr.btn_center_grey_dark;break;
            case 2: attr = R.attr.btn_right_grey_dark;break;
        }
        btn.setBackground(this.miParams.getDrawableFromAttrId(attr));
        btn.setTextColor(selectedColor);
    }

    /**
     * Stores which pause is active before painting; the short button uses the left shape (0) and
     * the long one the right shape (2).
     */
    private void selectBtnPause(boolean shortTime)
    {
        this.miParams.getAccountCurrent().getParams().getParamsDiapo().setShortTimeSelect(shortTime);

        if (shortTime)
        {
            this.selectBtn(this.btn_short_pause, 0);
        }
        else
        {
            this.selectBtn(this.btn_long_pause, 2);
        }
    }

    private void unselectBtnPause(boolean shortTime)
    {
        if (shortTime)
        {
            this.masquerBtn(this.btn_short_pause, 0);
        }
        else
        {
            this.masquerBtn(this.btn_long_pause, 2);
        }
    }

    /**
     * Runs on focus loss: normalises the field's text to an integer in [min, max], then saves it.
     * Pause fields also keep short not above long and relabel their buttons; the time fields save
     * "hour:minute" and reschedule.
     */
    private void ControleEdit(EditText etime,int min,int max)
    {
        int value;
        if (etime.getText() != null && etime.getText().toString().length() > 0)
        {
            value = Integer.parseInt(etime.getText().toString());
            // An out-of-range value is reset to min, not clamped: a long pause of 10 with range
            // 30–300 becomes 30.
            if (!this.isInRange(min, max, value))
            {
                value = min;
                etime.setText(String.valueOf(value));
            }
        }
        else {
            // An empty field also becomes min, so a field cleared by the user ends up at 5, 30 or
            // 0.
            value = min;
            etime.setText(String.valueOf(value));
        }
        // Fields are told apart by view id, so the two pause fields and the time fields must have
        // distinct ids for the right branch to run.
        if (etime.getId() == this.et_long_pause.getId())
        {
            // When the new long pause is below the short one, short drops to long minus the long
            // minimum, but never under its own minimum: long 100 with short 110 gives max(70, 5) =
            // 70; long 30 with short 60 gives 5.
            if (value < Integer.parseInt(this.et_short_pause.getText().toString()))
            {
                int shortValue = Math.max((value - min), this.etFocusChangeShortPause.getMin());
                this.et_short_pause.setText(String.valueOf(shortValue));
                this.miParams.getAccountCurrent().getParams().getParamsDiapo().setShortTime(shortValue);
                this.btn_short_pause.setText(this.miParams.getFormatString(this.miParams.getStringFromId(R.string.btn_pause),(this.miParams.getAccountCurrent().getParams().getParamsDiapo().getShortTime())));
            }
            this.miParams.getAccountCurrent().getParams().getParamsDiapo().setLongTime(value);
            this.btn_long_pause.setText(this.miParams.getFormatString(this.miParams.getStringFromId(R.string.btn_pause),(this.miParams.getAccountCurrent().getParams().getParamsDiapo().getLongTime())));
        }
        else if (etime.getId() == this.et_short_pause.getId())
        {
            // When the new short pause exceeds the long one, long rises to short plus the short
            // minimum, capped at its own maximum: short 120 with long 100 gives min(125, 300) =
            // 125.
            if (value > Integer.parseInt(this.et_long_pause.getText().toString()))
            {
                int longValue = Math.min((value + min), this.etFocusChangeLongPause.getMax());
                this.et_long_pause.setText(String.valueOf(longValue));
                this.miParams.getAccountCurrent().getParams().getParamsDiapo().setLongTime(longValue);
                this.btn_long_pause.setText(this.miParams.getFormatString(this.miParams.getStringFromId(R.string.btn_pause),(this.miParams.getAccountCurrent().getParams().getParamsDiapo().getLongTime())));
            }
            this.miParams.getAccountCurrent().getParams().getParamsDiapo().setShortTime(value);
            this.btn_short_pause.setText(this.miParams.getFormatString(this.miParams.getStringFromId(R.string.btn_pause),(this.miParams.getAccountCurrent().getParams().getParamsDiapo().getShortTime())));
        }
        else
        {
            // Leaving the minute field while the hour is empty fills the hour with its minimum, 0,
            // so the saved time always has an hour part.
            if (this.et_time_hour.getText().toString().length() == 0)
            {
                this.et_time_hour.setText(String.valueOf(this.etFocusChangeTimeHour.getMin()));
            }
            // Expects the minute field to hold an integer; otherwise parseInt throws and
            // EtFocusChange logs the error before anything is saved.
            int valueMinute = Integer.parseInt(this.et_time_minute.getText().toString());
            this.et_time_minute.setText(this.miParams.getFormatString("%02d",valueMinute));
            // The minute is zero-padded but the hour is not, so hour 7 and minute 5 are stored as
            // "7:05".
            this.miParams.getAccountCurrent().getParams().getParamsDiapo().setTimeBegin(this.et_time_hour.getText().toString() + ":" + this.et_time_minute.getText().toString());
            this.miParams.getAccountCurrent().prepareFileReveil();
            // on demande la lance l'alarme de réveil après le changement d'heure
            this.miParams.getFacilotab().prepapreAlarmDiapo();
        }

    }



    /**
     * Check if the value of the integer is in the range
     *
     * @param min The left limiter
     * @param max The right limiter
     * @param val The compared value
     * @return True if 'val' is between 'min' and 'max', False otherwise
     */
    private boolean isInRange(int min, int max, int val) {
        // Swaps the bounds when they are given in reverse, so isInRange(120, 5, 60) is true just
        // as isInRange(5, 120, 60) is.
        if (max > min)
            return ((val >= min) && (val <= max));
        else
            return ((val >= max) && (val <= min));
    }


    // ******************** LISTENERS **********************

    private class BtnTouchNbPhotosShow implements View.OnTouchListener {
        /**
         * Switches the shown-photo count when its button is pressed down; the count is bound per
         * button at construction.
         */
        private int nb_photos = 5;

        private BtnTouchNbPhotosShow(int nb_photos)
        {
            this.nb_photos = nb_photos;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only ACTION_DOWN does work and is consumed; move and up events return false.
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    // Pressing the already active button does nothing; otherwise the old button,
                    // found by the stored count, is greyed before the new count is highlighted and
                    // stored.
                    if (miParams.getAccountCurrent().getParams().getParamsDiapo().getNbPictureShow() != this.nb_photos) {
                        unselectBtnNbPhotosShow(miParams.getAccountCurrent().getParams().getParamsDiapo().getNbPictureShow());
                        selectBtnNbPhotosShow(this.nb_photos);
                    }
                } catch (Exception ex) {
                    GestionLog.logError("Error ViewParamsDiaporama.BtnTouchNbPhotosShow.onTouch: " + ex.getMessage());
                }
                return true; // if you want to handle the touch event
            }
            return false;
        }
    }

    /**
     * Same press-down handling as BtnTouchNbPhotosShow for the two pause buttons, keyed by whether
     * the button is the short one.
     */
    private class BtnTouchPause implements View.OnTouchListener {
        private boolean isShortTime = true;

        private BtnTouchPause(boolean isShortTime)
        {
            this.isShortTime = isShortTime;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    // Compares against the stored choice so pressing the active pause button
                    // changes nothing; selectBtnPause then saves the new choice.
                    if (miParams.getAccountCurrent().getParams().getParamsDiapo().isShortTimeSelect() != isShortTime) {
                        unselectBtnPause(miParams.getAccountCurrent().getParams().getParamsDiapo().isShortTimeSelect());
                        selectBtnPause(isShortTime);
                    }
                } catch (Exception ex) {
                    GestionLog.logError("Error ViewParamsDiaporama.BtnTouchPause.onTouch: " + ex.getMessage());
                }
                return true; // if you want to handle the touch event
            }
            return false;
        }
    }


    /**
     * Keystroke filter: onTextChanged decides which text is acceptable and stores it in validText,
     * and afterTextChanged writes that text back into the field, replacing any rejected edit.
     */
    private class EditTextChanged implements TextWatcher
    {
        /**
         * beforeText is the field content before the change; validText is what afterTextChanged
         * will put back.
         */
        private String beforeText;
        private String validText;
        private int length;
        private EditText edittext;
        private int value_now;
        private int max;

        private EditTextChanged(EditText edittext,int max,int length) {

            this.edittext = edittext;
            this.length = length;
            this.max = max;
        }

        @Override
        public void afterTextChanged(Editable arg0) {
            // Always rewrites the field, even when the edit was accepted, and puts the cursor at
            // the end.
            try {
                // Detached while writing because setText would otherwise call this watcher again
                // from inside its own callback.
                this.edittext.removeTextChangedListener(this);
                this.edittext.setText(this.validText);
                this.edittext.setSelection(this.validText.length());
                this.edittext.addTextChangedListener(this);

            } catch (Exception ex){
                GestionLog.logError("Error ViewParamsDiaporama.EditTextChanged.afterTextChanged: " + ex.getMessage());
            }

        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            try {
                beforeText = arg0.toString();
            } catch (Exception ex){
                GestionLog.logError("Error ViewParamsDiaporama.EditTextChanged.beforeTextChanged: " + ex.getMessage());
            }
        }

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            try {
                // Starts from the old text, so an insertion that fails any check, or throws while
                // parsing, is undone.
                validText = beforeText;

                // la nouvelle longueur est supérieure à l'ancienne, on controle la nouvelle saisie
                if (arg3 > arg2)
                {
                    // Only insertions are checked: a result longer than length digits, or whose
                    // last inserted character GestionString.tryStrToInt rejects, keeps the old
                    // text.
                    if (arg0.length() <=length)
                    {
                        // Example with max 120 and length 3: field "12", the user types "5" at
                        // position 2, arg0 is "125", the checked character is "5", value 125 is
                        // not below 120, so validText becomes "120".
                        if (GestionString.tryStrToInt(arg0.subSequence(arg1+arg3-1, arg1+arg3).toString()))
                        {
                            value_now = Integer.parseInt(arg0.toString());
                            // A value equal to max also takes the else branch, which writes the
                            // same number back.
                            if (value_now < this.max)
                            {
                                validText = arg0.toString();
                            }
                            else
                            {
                                validText = String.valueOf(this.max);
                            }
                        }
                    }
                }
                // si la taille est identique ou réduite on autorise le texte
                else {
                    // Deletions and same-length replacements are accepted unchecked, so a field
                    // can be emptied; ControleEdit turns an empty field into its minimum on focus
                    // loss.
                    validText = arg0.toString();
                }

            } catch (Exception ex) {
                GestionLog.logError("Error ViewParamsDiaporama.EditTextChanged.onTextChanged: " + ex.getMessage());
            }
        }
    }

    /**
     * Holds a field's allowed range and runs ControleEdit with it when the field loses focus;
     * gaining focus does nothing.
     */
    private class EtFocusChange implements View.OnFocusChangeListener
    {
        private int min = 0;
        private int max = 0;
        private EditText edittext;


        private EtFocusChange(EditText edittext,int min,int max)
        {
            this.edittext = edittext;
            this.min = min;
            this.max = max;
        }

        public int getMin()
        {
            return this.min;
        }
        public int getMax()
        {
            return this.max;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus)
            {
                try {
                    ControleEdit(this.edittext,this.min,this.max);
                } catch (Exception e) {
                    GestionLog.logError("Error ViewParamsDiaporama.EtFocusChange : "  + e.getMessage());

                }
            }
        }
    }

    /**
     * Handles the keyboard's Done action, or IME_NULL from an enter key, to finish editing a
     * field.
     */
    private class onEditAction implements TextView.OnEditorActionListener
    {
        private EditText edittext;
        private onEditAction(EditText edittext)
        {
            this.edittext = edittext;
        }

        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                try {
                    miParams.hideKeyboard();
                    // Making the field non-focusable drops its focus, which fires EtFocusChange
                    // and so validates and saves the value; focusable-in-touch-mode lets a later
                    // tap select the field again.
                    this.edittext.setFocusable(false);
                    this.edittext.setFocusableInTouchMode(true);
                } catch (Exception ex){
                    GestionLog.logError("Error ViewParamsDiaporama.onEditAction.onEditorAction: " + ex.getMessage());
                }
            }
            // Returns false so the default editor action handling still runs after this one.
            return false;
        }
    }

    /**
     * Saves the wait-mode checkbox and reschedules the slideshow alarm when the value really
     * changes.
     */
    private class CheckedBoxDiapoWaitingChange implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            try {
                // The comparison with the stored flag skips redundant saves and alarm rescheduling
                // when the box is set programmatically to its current value.
                if (isChecked != miParams.getAccountCurrent().getParams().getParamsDiapo().isShowDiapoWaiting())
                {
                    miParams.getAccountCurrent().getParams().getParamsDiapo().setShowDiapoWaiting(isChecked);
                    miParams.getFacilotab().prepapreAlarmDiapo();
                }

            } catch (Exception ex) {
                GestionLog.logError("Error ViewParamsAffichageBase.CheckedBoxEphemerisChange.onCheckedChanged: " + ex.getMessage());
            }
        }
    }

}
