/*
 * Shows themed message dialogs built from the dialog_custom layout with up to three buttons, shows
 * toasts with enlarged text, and broadcasts SMS or MMS send requests to one receiving package.
 * Each dialog is locked for TIME_WAIT_CLICK once it appears: its onShow listener creates an
 * rValideCanClick, whose constructor puts the dialog into the shared listMsgWait list and whose
 * delayed run() takes it out again. While the dialog is listed, canClick is false, and the dismiss
 * listeners reopen it if it is closed. Dialogs shown with force are also kept in listMsgForceShow
 * so that run() leaves them non-cancelable. The static handler, both lists and the stored
 * last-toast data are shared by every dialog this class opens.
 */
package com.bratator.utils;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bratator.FacilotabS.BaseSplitActivity;
import com.bratator.FacilotabS.FullScreenMainActivity;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.gestionViews.ManagerInterface;
import com.bratator.FacilotabS.util.Mail.StructDataMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GestionMessage {

    /**
     * Extra names read by the receiver of ACTION_SEND_MESSAGE. sendDatasSms and sendDatasMms put
     * the body, send time, recipient list, message type and, for MMS, the file paths under these
     * keys.
     */
    public static final String KEY_BODY_SEND_MESSAGE = "body";
    public static final String KEY_TIME_SEND_MESSAGE = "time_msg";
    public static final String KEY_NUMBERS_SEND_MESSAGE = "numbers";
    public static final String KEY_TYPE_SEND_MESSAGE = "type_send";
    public static final String KEY_FILE_SEND_MESSAGE = "file";
    /**
     * One broadcast action serves both SMS and MMS requests; the type extra holding
     * TYPE_SEND_MESSAGE_SMS or TYPE_SEND_MESSAGE_MMS tells them apart.
     */
    public static final String ACTION_SEND_MESSAGE = "com.bratator.facilotabmessagesim.ACTION_SEND_MESSAGE";
    public static final String TYPE_SEND_MESSAGE_SMS = "type_sms";
    /**
     * Preference keys for the first 20 characters and the time of the last fallback toast, which
     * showAlertDialog uses to throttle repeated toasts.
     */
    public static final String KEY_LAST_DATA_TOAST = "last_data_toast";
    public static final String KEY_TIME_LAST_TOAST = "time_last_toast";
    public static final String TYPE_SEND_MESSAGE_MMS = "type_mms";
    /**
     * Delay in milliseconds, passed to postDelayed, during which a newly shown dialog ignores its
     * buttons when canCancel is false and is reopened if dismissed.
     */
    private static final int TIME_WAIT_CLICK = 1500;
    /**
     * Minimum gap, in the units GestionDate.getTimeToday() returns, before the same fallback toast
     * text may be shown again.
     */
    private static final int TIME_WAIT_NEXT_TOAST = 4000;

    /**
     * Main-thread handler shared by the unlock timers and the tap-count reset, so their runnables
     * touch the static lists on the UI thread.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Dialogs still inside their lock window. The rValideCanClick constructor adds entries; its
     * run(), a button press with canCancel, and forceDismiss remove them.
     */
    private static List<Dialog> listMsgWait = new ArrayList<>();
    /**
     * Dialogs shown with force. rValideCanClick.run() removes the entry instead of making the
     * dialog cancelable, so such a dialog stays non-cancelable.
     */
    private static List<Dialog> listMsgForceShow = new ArrayList<>();

    /**
     * True once the dialog has left the lock window, and also true if it never entered it, for
     * example before its onShow listener has run.
     */
    private static boolean canClick(Dialog dial) {
        return !listMsgWait.contains(dial);
    }

    /**
     * Closes a dialog even during its lock window. Removing it from listMsgWait first turns the
     * pending unlock runnable into a no-op. Replacing the dismiss listener drops any reopen logic
     * and any BTN_POS_DISMISS callback, so only full-screen mode is restored. A null dialog is
     * ignored.
     */
    public static void forceDismiss(Dialog dial) {
        if (dial != null) {
            if (listMsgWait.contains(dial)) {
                listMsgWait.remove(dial);
            }
            dial.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    try {
                        FullScreenMainActivity.activeFullSrceen(true);
                    } catch (Exception e) {
                        GestionLog.logError("error OnDismiss forceDismiss : " + e.getMessage());
                    }
                }
            });
            dial.dismiss();
        }
    }

    /**
     * Defaults to no icon, no progress bar and canCancel true.
     */
    public static Dialog showAlertDialog(final Context context, final int SIZE_POLICE, final String titre, final String message, final Map<Integer, Integer> listButtons, final Map<Integer, Function> _listOnClick, final boolean force) {
        return showAlertDialog(context, SIZE_POLICE, titre, message, listButtons, _listOnClick, force, null, false);
    }

    /**
     * canCancel defaults to true, so the buttons work even during the lock window.
     */
    public static Dialog showAlertDialog(final Context context, final int SIZE_POLICE, final String titre, final String message, final Map<Integer, Integer> listButtons, final Map<Integer, Function> _listOnClick, final boolean force, Drawable drawable, boolean showWait) {
        return showAlertDialog(context, SIZE_POLICE, titre, message, listButtons, _listOnClick, force, drawable, showWait, true);
    }

    /**
     * Wraps the plain text in a SpannableString so every caller reaches the Spanned variants.
     */
    public static Dialog showAlertDialog(final Context context, final int SIZE_POLICE, final String titre, final String message, final Map<Integer, Integer> listButtons, final Map<Integer, Function> _listOnClick, final boolean force, Drawable drawable, boolean showWait, boolean canCancel) {
        return showAlertDialog(context, SIZE_POLICE, titre, new SpannableString(message), listButtons, _listOnClick, force, drawable, showWait, canCancel);
    }

    /**
     * Resolves the button labels. Keys are BTN_POS_* position ids and values are string resource
     * ids, turned into text with context.getString. For example, BTN_POS_RIGHT mapped to an "OK"
     * string id becomes BTN_POS_RIGHT mapped to "OK". A null map stays null and gives a dialog
     * with no buttons.
     */
    public static Dialog showAlertDialog(final Context context, final int SIZE_POLICE, final String titre, final Spanned message, final Map<Integer, Integer> listButtons, final Map<Integer, Function> _listOnClick, final boolean force, Drawable drawable, boolean showWait, boolean canCancel) {
        Map<Integer, String> listButtons1 = null;
        if (listButtons != null) {
            listButtons1 = new HashMap<>();
            for (Integer k : listButtons.keySet()) {
                int id = k;
                int idString = listButtons.get(k);
                listButtons1.put(id, context.getString(idString));
            }
        }
        return showAlertDialog(context, SIZE_POLICE, titre, message, listButtons1, _listOnClick, force, drawable, showWait, canCancel, true);
    }

    // SIZE_POLICE est en DP
    public static Dialog showAlertDialog(final Context context, final int _SIZE_POLICE, final String titre, final Spanned message, final Map<Integer, String> listButtons, final Map<Integer, Function> _listOnClick, final boolean force, Drawable drawable, boolean showWait, boolean canCancel, boolean canDismiss) {
        // When isAndroidGoEdition is true, showDialog builds a plain Dialog without the overlay
        // window type. If it returns null, a toast shows the text instead. The toast appears only
        // if more than TIME_WAIT_NEXT_TOAST has passed since the last one, no toast was recorded
        // yet, or the text does not contain the stored prefix of the last toast.
        if (ManagerPackageInfo.isAndroidGoEdition(context)) {
            Dialog res = showDialog(context, _SIZE_POLICE, titre, message, listButtons, _listOnClick, force, drawable, showWait, canCancel, true);
            if (res == null) {
                long timeLastToast = SharedInfosPrefs.getDataLong(KEY_TIME_LAST_TOAST, context, 0);
                String dataLastToast = SharedInfosPrefs.getData(KEY_LAST_DATA_TOAST, context, null);
                // Example: for "Battery level is low, please charge" the stored prefix is "Battery
                // level is low". Sending the same text 3000 later gives a difference not above
                // 4000, and the text still contains the prefix, so nothing shows. At 4001 it shows
                // again and the time is updated.
                if ((GestionDate.getTimeToday() - timeLastToast) > TIME_WAIT_NEXT_TOAST || dataLastToast == null
                        || (dataLastToast != null && !message.toString().contains(dataLastToast))) {
                    SharedInfosPrefs.setDataLong(KEY_TIME_LAST_TOAST, GestionDate.getTimeToday(), context);
                    // Only the first 20 characters are kept, so any texts that share that prefix
                    // count as repeats.
                    SharedInfosPrefs.setData(KEY_LAST_DATA_TOAST, message.toString().length() > 20 ? message.toString().substring(0, 20) : message.toString(), context);
                    ShowToast(context, message.toString(), _SIZE_POLICE);
                }
            }
            return res;
        }
        // Applies the saved theme to the context before the builder is made, so the dialog and the
        // attribute colour lookups below resolve against it.
        int idTheme = ManagerInterface.getIdThemeSave(context);
        context.setTheme(idTheme);
        context.getTheme().applyStyle(idTheme, true);

        int orientation = -1;
        AlertDialog.Builder builder = null;
        // If the builder cannot be created it stays null; builder.create() then throws inside the
        // next try, and the method returns null.
        try {
            builder = new AlertDialog.Builder(context);
        } catch (Exception e) {
            GestionLog.logError("error showAlertDialog builder : " + e.getMessage());
        }
        AlertDialog res = null;
        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // Rotation 90 or 270 selects the landscape width later, and 0 or 180 the portrait
            // width. Any other value leaves -1, which also gets the portrait width.
            switch (windowManager.getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    orientation = Configuration.ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    orientation = Configuration.ORIENTATION_PORTRAIT;
                    break;
            }
            final AlertDialog alertDialog = builder.create();
            LayoutInflater inflaterCustom = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The content description carries the message text for accessibility services.
            View dialogLayout = inflaterCustom.inflate(R.layout.dialog_custom, null, false);
            dialogLayout.setContentDescription(message);
            alertDialog.setView(dialogLayout);
            dialogLayout.setBackground(ManagerInterface.getDrawbleFromId(R.drawable.background_dialog, context));

            // A custom title view is always set; with no title it is GONE, so no title space
            // shows. Its size is 1.5 times the font size, in sp: 20 gives 30.
            TextView title = new TextView(context);
            if (titre != null) {
                title.setText(titre);
                title.setGravity(Gravity.CENTER);
                title.setTextSize(_SIZE_POLICE * 1.5f);
                title.setBackgroundColor(ManagerInterface.getColorFromAttrId(R.attr.colorBarMenu, context));
                title.setTextColor(Color.WHITE);
            } else {
                title.setVisibility(View.GONE);
            }

            alertDialog.setCustomTitle(title);
            // The overlay window type (API 26 and up), or the older system alert type, lets the
            // dialog appear above other windows without an activity token; both need the overlay
            // permission.
            if (Build.VERSION.SDK_INT >= 26) {
                alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
            // The full-screen flag keeps the status bar hidden while the dialog is up.
            alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);


            RelativeLayout rl_background = (RelativeLayout) dialogLayout.findViewById(R.id.rl_background);
            final TextView tv_message = (TextView) dialogLayout.findViewById(R.id.dialogtext);
            final TextView lastDetect = tv_message;
            lastDetect.setText(message);
            // Ten taps on the text dismiss the dialog; see OnTouchTextMsg.
            lastDetect.setOnTouchListener(new OnTouchTextMsg(alertDialog));
            final ImageView iconDialog = (ImageView) dialogLayout.findViewById(R.id.icondialog);
            // All three buttons start hidden; only the positions present in listButtons are shown
            // below.
            final Button right = (Button) dialogLayout.findViewById(R.id.dialogButtonRight);
            right.setVisibility(View.GONE);
            final Button center = (Button) dialogLayout.findViewById(R.id.dialogButtonCenter);
            center.setVisibility(View.GONE);
            final Button left = (Button) dialogLayout.findViewById(R.id.dialogButtonLeft);
            left.setVisibility(View.GONE);
            final ProgressBar pb_dialog = (ProgressBar) dialogLayout.findViewById(R.id.pb_dialog);
            // The progress bar is null-checked, so a layout without pb_dialog still works.
            if (pb_dialog != null) {
                pb_dialog.setVisibility(showWait ? View.VISIBLE : View.GONE);
            }
            int idColor = ManagerInterface.getColorFromAttrId(R.attr.color_txt_btn_pink_light, context);
            right.setTextColor(idColor);
            right.setGravity(Gravity.CENTER);
            left.setTextColor(idColor);
            left.setGravity(Gravity.CENTER);
            center.setTextColor(idColor);
            center.setGravity(Gravity.CENTER);

            final int SIZE_POLICE = _SIZE_POLICE;

            lastDetect.setMovementMethod(new ScrollingMovementMethod());
            lastDetect.setVerticalScrollBarEnabled(true);


            if (drawable != null) {
                iconDialog.setVisibility(View.VISIBLE);
                iconDialog.setImageDrawable(drawable);
            } else {
                iconDialog.setVisibility(View.GONE);
            }

            // Each button acts on ACTION_DOWN rather than on a click. With canCancel it works at
            // once and removes the dialog from listMsgWait before dismissing, so the dismiss
            // listener does not reopen it. Without canCancel, presses during the lock window are
            // ignored. The callback, if any, runs before dismiss(). Returning false leaves the
            // event to the button's own handling.
            if (listButtons != null) {
                if (listButtons.containsKey(R.string.BTN_POS_RIGHT)) {
                    right.setVisibility(View.VISIBLE);
                    right.setText(listButtons.get(R.string.BTN_POS_RIGHT));
                    right.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN && (canCancel || canClick(alertDialog))) {
                                if (_listOnClick != null && _listOnClick.containsKey(R.string.BTN_POS_RIGHT)) {
                                    _listOnClick.get(R.string.BTN_POS_RIGHT).runFunction();
                                }
                                if (canCancel) {
                                    listMsgWait.remove(alertDialog);
                                }
                                alertDialog.dismiss();
                            }
                            return false;
                        }
                    });
                }
                // Same rules as the right button, for the left position.
                if (listButtons.containsKey(R.string.BTN_POS_LEFT)) {
                    left.setVisibility(View.VISIBLE);
                    left.setText(listButtons.get(R.string.BTN_POS_LEFT));
                    left.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN && (canCancel || canClick(alertDialog))) {
                                if (_listOnClick != null && _listOnClick.containsKey(R.string.BTN_POS_LEFT)) {
                                    _listOnClick.get(R.string.BTN_POS_LEFT).runFunction();
                                }
                                if (canCancel) {
                                    listMsgWait.remove(alertDialog);
                                }
                                alertDialog.dismiss();
                            }
                            return false;
                        }
                    });
                }
                // Same rules again, for the center position.
                if (listButtons.containsKey(R.string.BTN_POS_CENTER)) {
                    center.setVisibility(View.VISIBLE);
                    center.setText(listButtons.get(R.string.BTN_POS_CENTER));
                    center.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN && (canCancel || canClick(alertDialog))) {
                                if (_listOnClick != null && _listOnClick.containsKey(R.string.BTN_POS_CENTER)) {
                                    _listOnClick.get(R.string.BTN_POS_CENTER).runFunction();
                                }
                                if (canCancel) {
                                    listMsgWait.remove(alertDialog);
                                }
                                alertDialog.dismiss();
                            }
                            return false;
                        }
                    });
                }
            }

            // Force dialogs get no dismiss listener; they are only recorded so the unlock runnable
            // keeps them non-cancelable.
            if (force) {
                listMsgForceShow.add(alertDialog);
            } else if (_listOnClick == null || !_listOnClick.containsKey(R.string.BTN_POS_DISMISS)) {
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        try {
                            if (canClick(alertDialog)) {
                                FullScreenMainActivity.activeFullSrceen(true);
                            } else {
                                alertDialog.show();
                            }
                        } catch (Exception e) {
                            GestionLog.logError("error OnDismiss : " + e.getMessage());
                        }
                    }
                });
            } else {
                // With a BTN_POS_DISMISS callback, that callback runs on every dismissal once
                // canClick is true, including one caused by a button press, after that button's
                // own callback.
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        try {
                            if (canClick(alertDialog)) {
                                if (_listOnClick != null && _listOnClick.containsKey(R.string.BTN_POS_DISMISS)) {
                                    _listOnClick.get(R.string.BTN_POS_DISMISS).runFunction();
                                }
                                FullScreenMainActivity.activeFullSrceen(true);
                            } else {
                                alertDialog.show();
                            }
                        } catch (Exception e) {
                            GestionLog.logError("error OnDismiss : " + e.getMessage());
                        }
                    }
                });
            }
            // Runs when the window is displayed. It sets every text size in dp, starts the lock
            // window and schedules auto-scrolling. Because rValideCanClick is created here, the
            // lock counts from display time, not from construction, and starts again if the dialog
            // is reopened.
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    try {
                        // COMPLEX_UNIT_DIP makes SIZE_POLICE a dp value, unlike the title, whose
                        // size is in sp.
                        right.setTextSize(TypedValue.COMPLEX_UNIT_DIP, SIZE_POLICE);
                        left.setTextSize(TypedValue.COMPLEX_UNIT_DIP, SIZE_POLICE);

                        center.setTextSize(TypedValue.COMPLEX_UNIT_DIP, SIZE_POLICE);

                        lastDetect.setTextSize(TypedValue.COMPLEX_UNIT_DIP, SIZE_POLICE);

                        lastDetect.setMovementMethod(new ScrollingMovementMethod());
                        lastDetect.setVerticalScrollBarEnabled(true);
                        handler.postDelayed(new rValideCanClick(alertDialog), TIME_WAIT_CLICK);


                        // Lays out the whole text at the view's current width to learn its full
                        // height, which the view itself clips.
                        StaticLayout sText = new StaticLayout(lastDetect.getText()
                                , lastDetect.getPaint()
                                , lastDetect.getWidth()
                                , Layout.Alignment.ALIGN_NORMAL
                                , lastDetect.getLineSpacingMultiplier()
                                , lastDetect.getLineSpacingExtra()
                                , lastDetect.getIncludeFontPadding()
                        );

                        // auto-scroll the text when it is taller than its view
                        int overHeight = sText.getHeight() - lastDetect.getHeight();
                        // Example: text 600 px tall in a 400 px view gives overHeight 200. After 5
                        // s the view scrolls to 200 over another 5 s. Text that fits does not
                        // move.
                        if (overHeight > 0) {
                            ObjectAnimator anim = ObjectAnimator.ofInt(lastDetect, "scrollY", overHeight);
                            anim.setStartDelay(5000);
                            anim.setDuration(5000);
                            anim.start();
                        }
                    } catch (Exception e) {
                        GestionLog.logError("error showAlertDialog onShow : " + e.getMessage());
                    }
                }
            });

            // Starts non-cancelable; rValideCanClick.run() makes non-force dialogs cancelable
            // after TIME_WAIT_CLICK.
            alertDialog.setCancelable(false);
            alertDialog.show();
            // The size is set after show() so it overrides the size the window took when shown.
            // Landscape uses size_dialog_width, and every other case uses size_dialog_width_port.
            int width = orientation == Configuration.ORIENTATION_LANDSCAPE ? context.getResources().getDimensionPixelSize(R.dimen.size_dialog_width) : context.getResources().getDimensionPixelSize(R.dimen.size_dialog_width_port);
            alertDialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            alertDialog.getWindow().setGravity(Gravity.CENTER);
            res = alertDialog;

        } catch (Exception e) {
            // Any failure is logged and null is returned, so callers must handle a null dialog.
            GestionLog.logError("error showAlertDialog : " + e.getMessage());
            res = null;
        }
        return res;
    }

    /**
     * Wraps the text as Spanned; canCancel then defaults to true.
     */
    public static Dialog showDialog(final Context context, final int SIZE_POLICE, final String titre, final String message, final Map<Integer, Integer> listButtons, final Map<Integer, Function> _listOnClick, final boolean force, Drawable drawable, boolean showWait) {
        return showDialog(context, SIZE_POLICE, titre, new SpannableString(message), listButtons, _listOnClick, force, drawable, showWait);
    }

    public static Dialog showDialog(final Context context, final int SIZE_POLICE, final String titre, final Spanned message, final Map<Integer, Integer> listButtons, final Map<Integer, Function> _listOnClick, final boolean force, Drawable drawable, boolean showWait) {
        return showDialog(context, SIZE_POLICE, titre, message, listButtons, _listOnClick, force, drawable, showWait, true);
    }

    /**
     * Resolves button string resource ids to text, the same way as the matching showAlertDialog
     * variant, before delegating.
     */
    public static Dialog showDialog(final Context context, final int SIZE_POLICE, final String titre, final Spanned message, final Map<Integer, Integer> listButtons, final Map<Integer, Function> _listOnClick, final boolean force, Drawable drawable, boolean showWait, boolean canCancel) {
        Map<Integer, String> listButtons1 = null;
        if (listButtons != null) {
            listButtons1 = new HashMap<>();
            for (Integer k : listButtons.keySet()) {
                int id = k;
                int idString = listButtons.get(k);
                listButtons1.put(id, context.getString(idString));
            }
        }
        return showDialog(context, SIZE_POLICE, titre, message, listButtons1, _listOnClick, force, drawable, showWait, canCancel, true);
    }

    // SIZE_POLICE est en DP
    public static Dialog showDialog(final Context context, final int _SIZE_POLICE, final String titre, final Spanned message, final Map<Integer, String> listButtons, final Map<Integer, Function> _listOnClick, final boolean force, Drawable drawable, boolean showWait, boolean canCancel, boolean canDismiss) {
        // Plain Dialog variant using R.style.DialogTheme. It has the same buttons, lock window and
        // dismiss rules as showAlertDialog, but no overlay window type, no custom title view and
        // no auto-scroll. Its width is size_dialog_width whatever the orientation. Returns null
        // when any step throws.
        Dialog res = null;
        try {
            int idTheme = ManagerInterface.getIdThemeSave(context);
            final Dialog alertDialog = new Dialog(context, R.style.DialogTheme);
            // The saved theme is applied to the context after the Dialog is created; it still
            // affects the layout inflated and the colours looked up below.
            context.setTheme(idTheme);
            context.getTheme().applyStyle(idTheme, true);
            LayoutInflater inflaterCustom = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialog_custom = inflaterCustom.inflate(R.layout.dialog_custom, null, false);
            dialog_custom.setContentDescription(message);
            alertDialog.setContentView(dialog_custom);
            // Every child view is found through rl_background, the inflated layout's background
            // view.
            View view = alertDialog.findViewById(R.id.rl_background);
            view.setBackground(ManagerInterface.getDrawbleFromId(R.drawable.background_dialog, context));

            if (titre != null) {
                // The title uses the Dialog's own title, not a custom view as in showAlertDialog.
                alertDialog.setTitle(titre);
            }
            alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            final TextView lastDetect = (TextView) view.findViewById(R.id.dialogtext);
            lastDetect.setText(message);
            lastDetect.setMovementMethod(new ScrollingMovementMethod());
            lastDetect.setOnTouchListener(new OnTouchTextMsg(alertDialog));
            final Button right = (Button) view.findViewById(R.id.dialogButtonRight);
            right.setVisibility(View.GONE);
            final Button center = (Button) view.findViewById(R.id.dialogButtonCenter);
            center.setVisibility(View.GONE);
            final Button left = (Button) view.findViewById(R.id.dialogButtonLeft);
            left.setVisibility(View.GONE);
            final ProgressBar pb_dialog = (ProgressBar) view.findViewById(R.id.pb_dialog);
            if (pb_dialog != null) {
                pb_dialog.setVisibility(showWait ? View.VISIBLE : View.GONE);
            }
            int idColor = ManagerInterface.getColorFromAttrId(R.attr.color_txt_btn_pink_light, context);
            right.setTextColor(idColor);
            right.setGravity(Gravity.CENTER);
            left.setTextColor(idColor);
            left.setGravity(Gravity.CENTER);
            center.setTextColor(idColor);
            center.setGravity(Gravity.CENTER);

            final int SIZE_POLICE = _SIZE_POLICE;

            lastDetect.setMovementMethod(new ScrollingMovementMethod());
            final ImageView iconDialog = (ImageView) view.findViewById(R.id.icondialog);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lastDetect.getLayoutParams();
            if (drawable != null) {
                iconDialog.setVisibility(View.VISIBLE);
                iconDialog.setImageDrawable(drawable);
            } else {
                iconDialog.setVisibility(View.GONE);
            }
            lastDetect.setLayoutParams(params);
            // Buttons act on ACTION_DOWN, with the same canCancel and lock-window rules as in
            // showAlertDialog.
            if (listButtons != null) {
                if (listButtons.containsKey(R.string.BTN_POS_RIGHT)) {
                    right.setVisibility(View.VISIBLE);
                    right.setText(listButtons.get(R.string.BTN_POS_RIGHT));
                    right.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN && (canCancel || canClick(alertDialog))) {
                                if (_listOnClick != null && _listOnClick.containsKey(R.string.BTN_POS_RIGHT)) {
                                    _listOnClick.get(R.string.BTN_POS_RIGHT).runFunction();
                                }
                                if (canCancel) {
                                    listMsgWait.remove(alertDialog);
                                }
                                alertDialog.dismiss();
                            }
                            return false;
                        }
                    });
                }
                if (listButtons.containsKey(R.string.BTN_POS_LEFT)) {
                    left.setVisibility(View.VISIBLE);
                    left.setText(listButtons.get(R.string.BTN_POS_LEFT));
                    left.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN && (canCancel || canClick(alertDialog))) {
                                if (_listOnClick != null && _listOnClick.containsKey(R.string.BTN_POS_LEFT)) {
                                    _listOnClick.get(R.string.BTN_POS_LEFT).runFunction();
                                }
                                if (canCancel) {
                                    listMsgWait.remove(alertDialog);
                                }
                                alertDialog.dismiss();
                            }
                            return false;
                        }
                    });
                }
                if (listButtons.containsKey(R.string.BTN_POS_CENTER)) {
                    center.setVisibility(View.VISIBLE);
                    center.setText(listButtons.get(R.string.BTN_POS_CENTER));
                    center.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN && (canCancel || canClick(alertDialog))) {
                                if (_listOnClick != null && _listOnClick.containsKey(R.string.BTN_POS_CENTER)) {
                                    _listOnClick.get(R.string.BTN_POS_CENTER).runFunction();
                                }
                                if (canCancel) {
                                    listMsgWait.remove(alertDialog);
                                }
                                alertDialog.dismiss();
                            }
                            return false;
                        }
                    });
                }
            }

            // Force dialogs skip the dismiss listener. Other dialogs reopen when dismissed during
            // the lock window; after it, they run any BTN_POS_DISMISS callback and restore
            // full-screen mode.
            if (force) {
                listMsgForceShow.add(alertDialog);
            } else if (_listOnClick == null || !_listOnClick.containsKey(R.string.BTN_POS_DISMISS)) {
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        try {
                            if (canClick(alertDialog)) {
                                FullScreenMainActivity.activeFullSrceen(true);
                            } else {
                                alertDialog.show();
                            }
                        } catch (Exception e) {
                            GestionLog.logError("error OnDismiss : " + e.getMessage());
                        }
                    }
                });
            } else {
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        try {
                            if (canClick(alertDialog)) {
                                if (_listOnClick != null && _listOnClick.containsKey(R.string.BTN_POS_DISMISS)) {
                                    _listOnClick.get(R.string.BTN_POS_DISMISS).runFunction();
                                }
                                FullScreenMainActivity.activeFullSrceen(true);
                            } else {
                                alertDialog.show();
                            }
                        } catch (Exception e) {
                            GestionLog.logError("error OnDismiss : " + e.getMessage());
                        }
                    }
                });
            }
            // Sets the dp text sizes and starts the lock window at display time.
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    try {
                        right.setTextSize(TypedValue.COMPLEX_UNIT_DIP, SIZE_POLICE);
                        left.setTextSize(TypedValue.COMPLEX_UNIT_DIP, SIZE_POLICE);

                        center.setTextSize(TypedValue.COMPLEX_UNIT_DIP, SIZE_POLICE);

                        lastDetect.setTextSize(TypedValue.COMPLEX_UNIT_DIP, SIZE_POLICE);
                        handler.postDelayed(new rValideCanClick(alertDialog), TIME_WAIT_CLICK);
                    } catch (Exception e) {
                        GestionLog.logError("error showAlertDialog onShow : " + e.getMessage());
                    }
                }
            });

            // Non-cancelable until the unlock runnable runs; force dialogs stay that way.
            alertDialog.setCancelable(false);
            alertDialog.show();
            // Width is set after show() so it overrides the window's own sizing.
            int width = context.getResources().getDimensionPixelSize(R.dimen.size_dialog_width);
            alertDialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            alertDialog.getWindow().setGravity(Gravity.CENTER);
            res = alertDialog;

        } catch (Exception e) {
            GestionLog.logError("error showDialog : " + e.getMessage());
        }
        return res;
    }

    // dismisses the dialog after 10 taps on its text
    private static class OnTouchTextMsg implements View.OnTouchListener {

        /**
         * Counts ACTION_DOWN taps on the message text. The first tap starts a 10000 ms reset
         * timer, so ten taps inside that time dismiss the dialog. For example, a tenth tap at 9 s
         * dismisses it, while taps spread over 12 s are reset to zero at the 10 s mark.
         */
        private int nbTouch = 0;
        private Dialog alertDialog;
        /**
         * Posted on the shared main handler. removeCallbacks before reposting keeps at most one
         * pending reset per listener.
         */
        private Runnable rTouchReset = new Runnable() {
            @Override
            public void run() {
                nbTouch = 0;
            }
        };

        private OnTouchTextMsg(Dialog alertDialog) {
            this.alertDialog = alertDialog;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                nbTouch++;
                // For non-force dialogs this dismissal still passes through the dismiss listener,
                // which reopens the dialog while its lock window runs.
                if (nbTouch >= 10) {
                    alertDialog.dismiss();
                } else {
                    if (nbTouch == 1) {
                        handler.removeCallbacks(rTouchReset);
                        handler.postDelayed(rTouchReset, 10000);
                    }
                }
            }
            // Returns false so ScrollingMovementMethod still gets the touch for scrolling.
            return false;
        }

    }

    /**
     * Ends a dialog's lock window. The constructor, called from onShow, lists the dialog in
     * listMsgWait. run(), posted TIME_WAIT_CLICK later, does nothing if the dialog has already
     * left the list through a canCancel button or forceDismiss. Otherwise it makes the dialog
     * cancelable, unless it is a force dialog, and unlists it.
     */
    private static class rValideCanClick implements Runnable {

        private Dialog alertDialog;

        public rValideCanClick(Dialog dialog) {
            this.alertDialog = dialog;
            // Guarded so that a dialog reopened during its lock window is not listed twice; the
            // first timer to fire unlocks it.
            if (!listMsgWait.contains(alertDialog)) {
                listMsgWait.add(alertDialog);
            }
        }

        @Override
        public void run() {
            if (listMsgWait.contains(alertDialog)) {
                // Force dialogs lose their force entry here and never become cancelable.
                if (listMsgForceShow.contains(alertDialog)) {
                    listMsgForceShow.remove(alertDialog);
                } else {
                    alertDialog.setCancelable(true);
                }
                listMsgWait.remove(alertDialog);
            }
        }
    }


    /**
     * Asks the receiving package, by broadcast, to send an SMS. The recipient goes into a
     * one-element list, with the body and the current time. true only means the broadcast was sent
     * without an exception, not that the message left the device.
     */
    public static boolean sendDatasSms(Context context, String numero, String msg) {
        boolean res = false;
        try {
            GestionLog.log("sendDatasSms");
            List<String> listNumber = new ArrayList<>();
            listNumber.add(numero);
            Intent i = new Intent();
            i.setAction(ACTION_SEND_MESSAGE);
            i.putExtra(GestionMessage.KEY_TYPE_SEND_MESSAGE, GestionMessage.TYPE_SEND_MESSAGE_SMS);
            i.putExtra(GestionMessage.KEY_BODY_SEND_MESSAGE, msg);
            i.putExtra(GestionMessage.KEY_TIME_SEND_MESSAGE, GestionDate.getTimeToday());
            // The cast holds because listNumber was created as an ArrayList.
            i.putStringArrayListExtra(GestionMessage.KEY_NUMBERS_SEND_MESSAGE, (ArrayList<String>) listNumber);
            // setPackage limits delivery of the broadcast to that one package.
            i.setPackage("com.bratator.FacilotabS.market");
            context.sendBroadcast(i);
            res = true;
        } catch (Exception e) {
            GestionLog.logError("error GestionMessage.sendDatasSms : " + e.getMessage());
        }
        return res;
    }

    /**
     * MMS variant: each attachment adds the path that getPathImg returns for its getMailNorm
     * value. A null or empty list still sends an empty file list. Returns true once the broadcast
     * is sent.
     */
    public static boolean sendDatasMms(Context context, String numero, String msg, List<StructDataMessage> attachments) {
        boolean res = false;
        try {
            List<String> listAttach = new ArrayList<>();
            List<String> listNumber = new ArrayList<>();
            listNumber.add(numero);
            if (attachments != null && attachments.size() > 0) {
                for (StructDataMessage attach : attachments) {
                    listAttach.add((attach.getPathImg(attach.getMailNorm())));
                }
            }
            Intent i = new Intent();
            i.setAction(ACTION_SEND_MESSAGE);
            i.putExtra(GestionMessage.KEY_TYPE_SEND_MESSAGE, GestionMessage.TYPE_SEND_MESSAGE_MMS);
            i.putExtra(GestionMessage.KEY_BODY_SEND_MESSAGE, msg);
            i.putExtra(GestionMessage.KEY_TIME_SEND_MESSAGE, GestionDate.getTimeToday());
            i.putStringArrayListExtra(GestionMessage.KEY_FILE_SEND_MESSAGE, (ArrayList<String>) listAttach);
            i.putStringArrayListExtra(GestionMessage.KEY_NUMBERS_SEND_MESSAGE, (ArrayList<String>) listNumber);
            i.setPackage("com.bratator.FacilotabS.market");
            context.sendBroadcast(i);
            res = true;
        } catch (Exception e) {
            GestionLog.logError("error GestionMessage.sendDatasSms : " + e.getMessage());
        }
        return res;
    }

    /**
     * Shows a long toast whose text size is fontSize in sp and whose text width is 90% of the
     * activity's display width.
     */
    public static void ShowToast(BaseSplitActivity activity, String text, float fontSize) {
        try {
            Toast toast = Toast.makeText(activity, text, Toast.LENGTH_LONG);
            SetTextSizeToast(activity, toast, fontSize);
            toast.show();
        } catch (Exception e) {
            GestionLog.logError("error GestionMessage.ShowToast BaseSplitActivity : " + e.getMessage());

        }
    }


    private static void SetTextSizeToast(BaseSplitActivity BaseSplitActivity, Toast toast, float fontSize) {
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            BaseSplitActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Expects the toast view to be a group whose first child is its TextView. Otherwise
            // the exception is logged, and the toast is still shown with default styling.
            ViewGroup group = (ViewGroup) toast.getView();
            TextView messageTextView = (TextView) group.getChildAt(0);
            messageTextView.setTextSize(fontSize);
            // Integer math: a 1280 px wide display gives 1280*9/10 = 1152 px.
            messageTextView.setWidth((metrics.widthPixels * 9) / 10);
        } catch (Exception e) {
            GestionLog.logError("error GestionMessage.SetTextSizeToast BaseSplitActivity : " + e.getMessage());
        }
    }

    /**
     * Context variant, used by the toast fallback in showAlertDialog; its width is
     * size_dialog_width instead of a share of the display.
     */
    public static void ShowToast(Context context, String text, float fontSize) {
        try {
            Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
            SetTextSizeToast(context, toast, fontSize);
            toast.show();
        } catch (Exception e) {
            GestionLog.logError("error GestionMessage.ShowToast Context : " + e.getMessage());
        }
    }


    /**
     * Same view expectation as the activity variant; on failure the toast keeps its default text
     * size and width.
     */
    private static void SetTextSizeToast(Context context, Toast toast, float fontSize) {
        try {
            ViewGroup group = (ViewGroup) toast.getView();
            TextView messageTextView = (TextView) group.getChildAt(0);
            messageTextView.setTextSize(fontSize);
            messageTextView.setWidth(context.getResources().getDimensionPixelSize(R.dimen.size_dialog_width));
        } catch (Exception e) {
            GestionLog.logError("error GestionMessage.SetTextSizeToast Context : " + e.getMessage());
        }
    }

    /**
     * Callback run on a button press or on dismissal, stored in the click maps under BTN_POS_*
     * keys.
     */
    public interface Function {
        public void runFunction();
    }
}
