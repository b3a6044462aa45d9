/*
 * Watches the layout passes of an activity's window to detect the soft keyboard. When it appears,
 * the bottom padding of a chosen content view is set to the keyboard height, so that view keeps
 * room for it. Each pass computes the height from the real screen size, the visible window frame
 * and the status and navigation bar sizes. An optional listener is told only when that padding
 * actually changes. enable and disable attach and detach the single layout listener, and
 * hideKeyboard is a separate static helper.
 */
package com.bratator.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtil
{
    private Activity activity;
    private View decorView;
    private View contentView;

    /**
     * Registers the listener at once. The onGlobalLayoutListener field is already set here, even
     * though it is declared lower down, because field initializers run before the constructor
     * body. contentView may be null, and layout passes are then ignored until setContentView
     * supplies a view.
     */
    public KeyboardUtil(Activity activity, View contentView)
    {
        this.activity = activity;
        decorView = activity.getWindow().getDecorView();
        this.contentView = contentView;
        enable();
    }

    private OnKeyboardEvent onKeyboardEvent = null;
    public interface OnKeyboardEvent
    {
        void onKeyboardShown(int keyboardHeight);
        void onKeyboardHidden();
    }

    public void setOnKeyboardEvent(OnKeyboardEvent onKeyboardEvent)
    {
        this.onKeyboardEvent = onKeyboardEvent;
    }

    public void enable()
    {
        // Removing first keeps enable idempotent: calling it twice still leaves one registration,
        // so each layout pass is handled once.
        decorView.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    public void setContentView(View contentView)
    {
        this.contentView = contentView;
    }

    public void disable()
    {
        decorView.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    try
                    {
                        if (contentView == null)
                        {
                            return;
                        }

                        Rect r = new Rect();
                        decorView.getWindowVisibleDisplayFrame(r);

                        final Display display = activity.getWindowManager().getDefaultDisplay();
                        final Point size = new Point();

                        display.getRealSize(size);
                        int screenHeight = size.y;

                        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
                        int statusBarHeight = 0;

                        if (resourceId > 0)
                        {
                            statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
                        }

                        resourceId = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
                        int navigationBarHeight = 0;

                        if (resourceId > 0)
                        {
                            navigationBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
                        }

                        // Worked example with a real height of 2400, a visible frame from 80 to
                        // 1400, a status bar of 80 and a navigation bar of 130: 2400 - 1320 - 80 =
                        // 1000, minus 130 gives 870. With the keyboard closed the frame bottom
                        // would be 2270, giving 2400 - 2190 - 80 - 130 = 0.
                        int keyboardHeight = screenHeight - (r.bottom - r.top) - (!isStatusBarVisible() ? 0 : statusBarHeight);
                        keyboardHeight -= hasNavBar(activity) ? navigationBarHeight : 0;

                        // Any result of 100 pixels or less counts as no keyboard.
                        if (keyboardHeight > 100)
                        {
                            // Comparing against the current padding stops a loop: setPadding
                            // causes another layout pass, which finds the same height and does
                            // nothing, so the callback fires once per change. Left, top and right
                            // padding are reset to zero.
                            if (contentView.getPaddingBottom() != keyboardHeight)
                            {
                                contentView.setPadding(0, 0, 0, keyboardHeight);

                                if (onKeyboardEvent != null)
                                {
                                    onKeyboardEvent.onKeyboardShown(keyboardHeight);
                                }
                            }
                        }
                        else if (contentView.getPaddingBottom() != 0)
                        {
                            contentView.setPadding(0, 0, 0, 0);
                            if (onKeyboardEvent != null)
                            {
                                onKeyboardEvent.onKeyboardHidden();
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        GestionLog.logError("error KeyboardUtil.onGlobalLayoutListener : " + e.getMessage());

                    }
                }
            };

    /**
     * Reads the framework boolean resource config_showNavigationBar, and returns false when that
     * resource is absent or reading it throws.
     */
    public boolean hasNavBar(Context context)
    {
        boolean hasNavigationBar = false;
        try
        {
            int id = context.getResources().getIdentifier("config_showNavigationBar", "bool", "android");
            if (id > 0)
            {
                hasNavigationBar = context.getResources().getBoolean(id);
            }
        }
        catch (Exception e)
        {
            GestionLog.logError("KeyboardUtil.hasNavBar : " + e.getMessage());
        }
        return hasNavigationBar;
    }

    private boolean isStatusBarVisible()
    {
        Rect rectangle = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);

        // A visible frame starting at the very top of the window is taken to mean the status bar
        // is hidden.
        return rectangle.top != 0;
    }

    public static void hideKeyboard(Activity activity)
    {
        if (activity != null)
        {
            // Does nothing when activity is null or no view has focus; the focused view supplies
            // the window token the input method manager needs.
            View view = activity.getCurrentFocus();
            if (view != null)
            {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }
}
