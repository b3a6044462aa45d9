/*
 * A RelativeLayout that throttles clicks with a half-second lockout flag and, when accessibility
 * services are on, turns performClick into a synthetic touch sequence. Both onTouchEvent and
 * performClick clear the shared canClick flag and post RCanClickControl on a main-looper handler,
 * which sets it back after 500 ms. Below Android P the flag starts false, and RCanClickControl is
 * only posted by code that first finds it true, so both throttled paths stay inactive there.
 */
package com.bratator.utils.components;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.RelativeLayout;

import com.bratator.utils.GestionLog;

public class RelativeLayoutDefault extends RelativeLayout {
    private Context contextInterface;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Gate for the throttled paths; true means the previous 500 ms lockout has expired.
     */
    private boolean canClick = false;
    private RCanClickControl rCanClickControl = new RCanClickControl();

    public RelativeLayoutDefault(Context context, AttributeSet attrs) {
        super(context, attrs);
        contextInterface = context;

        // From Android P the view is made clickable and the lockout starts open.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            setClickable(true);
            canClick = true;
        }

        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // The first touch in a window closes the lockout for 500 ms; the event still reaches the
        // superclass whatever the flag says.
        if(canClick){
            canClick = false;
            handler.postDelayed(rCanClickControl, 500);
        }

        return super.onTouchEvent(motionEvent);
    }


    @Override
    public boolean performClick() {
        super.performClick();

        try{
            if(canClick) {
                AccessibilityManager am = (AccessibilityManager) contextInterface.getSystemService(Context.ACCESSIBILITY_SERVICE);
                // The replay runs only with accessibility enabled and the view on screen. The flag
                // is closed before dispatching, so a click produced by the replayed events cannot
                // re-enter this branch.
                if (am.isEnabled() && isShown()) {
                    canClick = false;
                    handler.postDelayed(rCanClickControl, 500);

                    // DOWN and UP share downTime and an eventTime 100 ms later, both at (0,0) with
                    // no meta state.
                    long downTime = SystemClock.uptimeMillis();
                    long eventTime = SystemClock.uptimeMillis() + 100;
                    MotionEvent motionEventKey = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, 0, 0, 0);
                    dispatchTouchEvent(motionEventKey);

                    motionEventKey = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, 0, 0, 0);
                    dispatchTouchEvent(motionEventKey);

                }
            }
        }catch (Exception ex){
            GestionLog.logError("RelativeLayoutDefault.performClick : " + ex.getMessage());
        }
        // Reports the click as handled even when the replay was skipped or threw.
        return true;
    }

    private class RCanClickControl implements Runnable {
        @Override
        public void run() {
            canClick = true;
        }
    }

}
