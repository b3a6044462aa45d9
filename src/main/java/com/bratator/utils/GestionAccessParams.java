/*
 * The constructor installs a touch listener on the button. Each ACTION_DOWN accepted by the
 * ManagerInterface counts one touch and rearms a main-thread timer that calls resetNbTouch. The
 * text view's text and visibility are saved at the first touch and given back on reset, so the
 * countdown never sticks. setVisibility hides the button and drops any count in progress.
 */
package com.bratator.utils;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.gestionViews.InterfaceViews;
import com.bratator.FacilotabS.gestionViews.ManagerInterface;
import com.bratator.FacilotabS.gestionViews.ViewParameters;

/**
 * Settings button of the home and applications screens. It must be touched NB_TOUCH_ACCESS times,
 * less than TIME_RESET ms apart, so that a stray touch does not open the settings; meanwhile the
 * text view tells how many touches remain. The settings then open, through the password screen
 * when the account has a settings password.
 */
public class GestionAccessParams {
    private static final int NB_TOUCH_ACCESS = 3;
    private static final long TIME_RESET = 5000;

    private ImageButton ibParams;
    private TextView tvTouch;
    private ManagerInterface mi;
    private ViewParameters.TIntiParams typeInit;
    /**
     * Touches counted since the last reset, from 0 up to NB_TOUCH_ACCESS.
     */
    private int nbTouch = 0;
    /**
     * What the text view showed before the first touch, given back on reset.
     */
    private CharSequence textBefore = null;
    private int visibilityBefore = View.INVISIBLE;
    /**
     * Bound to the main looper, so the reset runs on the UI thread that owns the views.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable rResetNbTouch = new Runnable() {
        @Override
        public void run() {
            resetNbTouch();
        }
    };

    public GestionAccessParams(ImageButton ibParams, TextView tvTouch, ManagerInterface mi, ViewParameters.TIntiParams typeInit) {
        this.ibParams = ibParams;
        this.tvTouch = tvTouch;
        this.mi = mi;
        this.typeInit = typeInit;
        ibParams.setOnTouchListener(new TouchParams());
    }

    /**
     * The pending timer is removed first, so a direct call is not followed by a second reset. The
     * text view is restored only when a touch was counted, because textBefore is captured only
     * then.
     */
    public void resetNbTouch() {
        handler.removeCallbacks(rResetNbTouch);
        if (nbTouch > 0 && tvTouch != null) {
            tvTouch.setText(textBefore);
            tvTouch.setVisibility(visibilityBefore);
        }
        nbTouch = 0;
    }

    public void setVisibility(boolean visible) {
        // Hiding resets first so the countdown text doesn't stay shown once the button is gone.
        if (!visible) resetNbTouch();
        ibParams.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void openParameters() throws Exception {
        mi.setCanClick(true);
        if (mi.getAccountCurrent().passwordParamsExist()) {
            mi.showView(ManagerInterface.TShowView.tsvAccessParams, new InterfaceViews.DatasView(typeInit));
        } else {
            mi.showView(ManagerInterface.TShowView.tsvParameters,
                    new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipInitType, typeInit, true),
                    new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipAcces, ViewParameters.TAccess.taAll, true));
        }
    }

    private class TouchParams implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    if (mi.canClick()) {
                        // The timer restarts at each touch, so TIME_RESET bounds the gap between
                        // two touches, not the whole sequence.
                        handler.removeCallbacks(rResetNbTouch);
                        if (nbTouch == 0 && tvTouch != null) {
                            textBefore = tvTouch.getText();
                            visibilityBefore = tvTouch.getVisibility();
                        }
                        nbTouch++;
                        // With NB_TOUCH_ACCESS at 3, the first touch shows 2 remaining, the second
                        // shows 1, and the third opens the settings.
                        if (nbTouch >= NB_TOUCH_ACCESS) {
                            // Resetting before opening restores the text view and zeroes the
                            // count, so a return to this screen starts a new sequence.
                            resetNbTouch();
                            openParameters();
                        } else {
                            if (tvTouch != null) {
                                tvTouch.setText(mi.getFormatString(mi.getStringFromId(R.string.txt_touch_params), NB_TOUCH_ACCESS - nbTouch));
                                tvTouch.setVisibility(View.VISIBLE);
                            }
                            handler.postDelayed(rResetNbTouch, TIME_RESET);
                        }
                    }
                } catch (Exception e) {
                    GestionLog.logError("Error GestionAccessParams.TouchParams.onTouch: " + e.getMessage());
                }
                // ACTION_DOWN is consumed even when clicks are refused or opening fails. Other
                // actions are left to the button.
                return true;
            }
            return false;
        }
    }
}
