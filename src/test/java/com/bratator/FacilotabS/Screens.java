/*
 * Smaller helpers for the app's screens. shown finds the first visible view, depth first, by id or
 * by exact text or content description. touch sends a down and an up straight to the view and lets
 * 600 ms of looper time pass. waitFor alternates looper time with short real sleeps and fails with
 * a message if the condition never holds.
 */
package com.bratator.FacilotabS;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What a person does on the app's screens: find what is shown, touch it, wait for the screen to answer. */
public class Screens {

    /** The view with this id on the screen shown (the app's screens share ids), or null. */
    public static View shown(View view, int id) {
        // Screens share ids, so the first visible match in depth-first order is returned.
        return find(view, v -> v.getId() == id);
    }

    /** The view shown with this text or, for buttons without one, this description; fails if there is none. */
    public static View shown(View view, String textOrDescription) {
        // Both comparisons are exact; a text that only contains the search text does not match.
        // The content description is tested before the text.
        View found = find(view, v -> textOrDescription.contentEquals(String.valueOf(v.getContentDescription()))
                || v instanceof TextView && textOrDescription.contentEquals(((TextView) v).getText()));
        assertNotNull("shown: " + textOrDescription, found);
        return found;
    }

    private interface Match {
        boolean test(View view);
    }

    /**
     * The walk still goes into views that are not shown. Their children are not shown either, so
     * none of them can match there.
     */
    private static View find(View view, Match match) {
        if (view.isShown() && match.test(view))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** A finger down and up on the view (the app acts on its touch listeners), then the time the app takes. */
    public static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Sent to the view itself at (1, 1) in its own coordinates, so window hit testing is
            // bypassed and a view lying on top does not take the touch.
            MotionEvent event = MotionEvent.obtain(now, now, action, 1, 1, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        // Looper time only, so the 600 ms the app's handlers are given costs no real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Lets the app's threads and main looper run until the condition holds (at most about 20 s). */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Each round is 100 ms of looper time but only 20 ms of real time. The 20 s bound is
        // looper time; the app's own threads get about 4 s in all.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(what, condition.getAsBoolean());
    }
}
