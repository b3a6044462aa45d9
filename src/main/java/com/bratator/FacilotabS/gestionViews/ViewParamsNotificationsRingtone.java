/*
 * Settings screen for the notification ringtone: the user picks a ringtone from a list paged
 * across two list views, sets a ring volume with a seek bar and sets a play duration in seconds.
 * prepareInteraction must run first, because it binds the views and creates the adapter and the
 * GestionList. prepareActionView then loads the available ringtones, preselects the stored one and
 * fills volume and duration from the current account's personal params. Every change is written
 * back to those params and followed by prepareFileAgendaInfo. Picking a ringtone or dragging the
 * volume plays a preview, and any earlier preview held in lastRingtonePlay is stopped first.
 */
package com.bratator.FacilotabS.gestionViews;

import android.app.Dialog;
import android.media.AudioManager;
import android.media.Ringtone;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.GestionList;
import com.bratator.utils.GestionLog;
import com.bratator.utils.ManagerSystem;
import com.bratator.utils.Ringtone.ManagerRingtone;
import com.bratator.utils.Ringtone.StructRingtone;
import com.bratator.utils.components.CustomEditText;

import java.util.ArrayList;
import java.util.List;

public class ViewParamsNotificationsRingtone implements InterfaceViews {

    /**
     * mi supplies context, activity and current account; miParams is used only to fetch this
     * screen's view.
     */
    private ManagerInterface mi;
    private ManagerInterface miParams;

    private View viewParamsRingtone = null;

    private CustomArrayAdapterRingtone cam;
    private GestionList<StructRingtone> gl;

    private ImageButton ib_up = null;
    private ImageButton ib_down = null;

    private ListView lv_left = null;
    private ListView lv_right = null;

    private LinearLayout ll_apps_base = null;
    private CustomEditText et_duration = null;
    private SeekBar sb_volume = null;

    private Dialog msg = null;
    /**
     * Kept so the next preview can stop the one still sounding.
     */
    private Ringtone lastRingtonePlay = null;

    /**
     * Becomes true only when every view was bound without an exception.
     */
    private boolean interactionLoaded = false;

    public ViewParamsNotificationsRingtone(ManagerInterface _mi, ManagerInterface _miParams) {
        mi = _mi;
        miParams = _miParams;
    }

    @Override
    public boolean hasInteractionLoaded() {
        return interactionLoaded;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean prepareInteraction() {
        try {
            viewParamsRingtone = miParams.getView(ManagerInterface.TShowView.tsvParamsNotificationsRingtone);

            ib_up = (ImageButton) viewParamsRingtone.findViewById(R.id.btn_up);
            ib_down = (ImageButton) viewParamsRingtone.findViewById(R.id.btn_down);

            lv_left = (ListView) viewParamsRingtone.findViewById(R.id.lv_left);
            lv_right = (ListView) viewParamsRingtone.findViewById(R.id.lv_right);

            et_duration = (CustomEditText) viewParamsRingtone.findViewById(R.id.et_duration);

            sb_volume = (SeekBar) viewParamsRingtone.findViewById(R.id.sb_volume);

            ll_apps_base = (LinearLayout) viewParamsRingtone.findViewById(R.id.ll_apps_base);

            sb_volume.setOnSeekBarChangeListener(new SeekBarChanged());
            // The seek bar range is the ring stream's own maximum, so a progress value is passed
            // to playRingtone and stored unchanged as the volume.
            sb_volume.setMax(ManagerSystem.getMaxVolume(mi.getContextInterface(), AudioManager.STREAM_RING));

            // The adapter starts empty; gl.loadlist fills it in prepareActionView.
            ArrayList<StructRingtone> listRingtone = new ArrayList<StructRingtone>();

            cam = new CustomArrayAdapterRingtone(mi.getContextInterface(), R.layout.item_parameter, listRingtone, mi);
            cam.setOnActionItem(new ActionListRingtone());

            gl = new GestionList<StructRingtone>(mi.getActivityMain(), lv_left, lv_right, ib_up, ib_down, null, cam, mi);

            et_duration.addTextChangedListener(new TextWatcherDuration());

            interactionLoaded = true;
            onChangeInterfaceParams();
        } catch (Exception e) {
            GestionLog.logError("Error ViewParamsNotificationsRingtone.prepareInteraction : " + e.getMessage());
        }
        return interactionLoaded;
    }

    @Override
    public boolean prepareActionView() {
        boolean rep = false;
        try {
            lv_left.getViewTreeObserver().addOnGlobalLayoutListener(new OnUpdateSizeItems());

            int volumeRingtone = mi.getAccountCurrent().getParams().getParamsPerso().getVolumeRingtone();
            // -1 means no stored volume, so half the ring stream maximum is used, with integer
            // division (max 7 gives 3).
            volumeRingtone = volumeRingtone == -1?ManagerSystem.getMaxVolume(mi.getContextInterface(), AudioManager.STREAM_RING) / 2:volumeRingtone;
            sb_volume.setProgress(volumeRingtone);
            gl.loadlist(ManagerRingtone.getListRingtoneAvailable(mi.getContextInterface()));
            List<StructRingtone> select = new ArrayList<StructRingtone>();

            // A non-empty stored string is turned back into a StructRingtone; otherwise a
            // default-constructed one is selected.
            if (mi.getAccountCurrent().getParams().getParamsPerso().getRingtone().length() > 0) {
                select.add(new StructRingtone(mi.getAccountCurrent().getParams().getParamsPerso().getRingtone(), mi.getContextInterface()));
            } else {
                select.add(new StructRingtone());
            }
            gl.setItemSelected(select);

            // Duration is stored in milliseconds and shown in whole seconds, so 5500 shows as 5.
            // This setText fires TextWatcherDuration, which writes 5000 back and calls
            // prepareFileAgendaInfo.
            et_duration.setText(String.valueOf(mi.getAccountCurrent().getParams().getParamsPerso().getDurationRingtone() / 1000));

            rep = true;
        } catch (Exception e) {
            GestionLog.logError("Error ViewParamsNotificationsRingtone.prepareActionView : " + e.getMessage());
        }
        return rep;
    }

    @Override
    public void hideView() {
    }

    @Override
    public void onChangeLanguage() {
        try {
            ((TextView) viewParamsRingtone.findViewById(R.id.textView8)).setText(R.string.txt_select_volume);
            ((TextView) viewParamsRingtone.findViewById(R.id.tv_title_infos)).setText(R.string.txt_params_agenda_info);
            ((TextView) viewParamsRingtone.findViewById(R.id.tv_duration1)).setText(R.string.txt_opt_time_custom);
            ((TextView) viewParamsRingtone.findViewById(R.id.tv_duration2)).setText(R.string.txt_opt_time_custom_end);
        } catch (Exception e) {
            GestionLog.logError("Error ViewParamsNotificationsRingtone.onChangeLanguage : " + e.getMessage());
        }
    }

    /**
     * Ignores its arguments and always reports success.
     */
    @Override
    public boolean setDataView(DatasView... datasView) {
        boolean rep = true;

        return rep;
    }

    @Override
    public void onChangeInterfaceParams() {
        hasInteractionLoaded();
    }


    /**
     * After layout, works out how many rows fit in ll_apps_base and centres them with equal top
     * and bottom padding.
     */
    private class OnUpdateSizeItems implements ViewTreeObserver.OnGlobalLayoutListener {

        @SuppressWarnings("deprecation")
		@Override
        public void onGlobalLayout() {
            try {
                // Removed at once so the resizing does not run on every layout pass; the branches
                // below re-add it when they need to retry.
                lv_left.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                if (lv_left.getAdapter().getCount() > 0) {
                    // The first item is measured with no constraint to get its natural height; if
                    // the adapter is empty, nothing is sized and no retry is scheduled.
                    int wms = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    View v = lv_left.getAdapter().getView(0, null, lv_left);
                    v.measure(wms, wms);

                    // Example: a 400 px container and 90 px rows give 4 rows, a height of 365 and
                    // a padding of 17 on each side. A measured height of 0 throws a division
                    // error, and the catch block retries on the next layout.
                    int maxItems = ll_apps_base.getHeight() / v.getMeasuredHeight();
                    int height = (v.getMeasuredHeight() * maxItems) + 5;
                    int padding = (ll_apps_base.getHeight() - height) / 2;

                    ll_apps_base.setPadding(0, padding, 0, padding);

                    // The adapter limit is twice maxItems (4 gives 8); the up/down buttons are
                    // then refreshed for that page size.
                    cam.setMaxItems(maxItems * 2);
                    gl.gestionBtnUpDown();

                    // A container shorter than one row gives 0 rows, so sizing is tried again on
                    // the next layout.
                    if (maxItems == 0) {
                        lv_left.getViewTreeObserver().addOnGlobalLayoutListener(this);
                    }
                }
            } catch (Exception e) {
                lv_left.getViewTreeObserver().addOnGlobalLayoutListener(this);
                GestionLog.logWarning("ViewParamsNotificationsRingtone.OnUpdateSizeItems.onGlobalLayout: " + e.getMessage());
            }

        }
    }

    private class ActionListRingtone implements  CustomArrayAdapterRingtone.OnActionItem {

        @Override
        public void OnTouchItem(StructRingtone item) {
            // The ringtone is stored as its uri, a slash, then its id; the preview uses the stored
            // volume, with the same half-maximum default for -1.
            mi.getAccountCurrent().getParams().getParamsPerso().setRingtone(item.getUri() + "/" + item.getId());
            mi.getAccountCurrent().prepareFileAgendaInfo();
            int volume = mi.getAccountCurrent().getParams().getParamsPerso().getVolumeRingtone();
            volume = volume == -1?ManagerSystem.getMaxVolume(mi.getContextInterface(), AudioManager.STREAM_RING) / 2:volume;
            playRingtone(item, volume);
        }
    }

    /**
     * Keeps the typed duration between 1 and 15 seconds and stores it in milliseconds.
     */
    private class TextWatcherDuration implements TextWatcher {
        private final int MAX_VALUE = 15;   //15 sec
        private final int MIN_VALUE = 1;   //1 sec

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                // Empty text is skipped so the field can be cleared while typing; non-numeric text
                // throws, is logged, and nothing is stored.
                if (s.toString().length() > 0) {
                    long val = Long.valueOf(s.toString());

                    // setText re-enters this method with the clamped value. Typing 20 becomes "15"
                    // with the cursor at 2, its end; typing 0 becomes "1" with the cursor at 1.
                    if (val > MAX_VALUE) {
                        et_duration.setText(String.valueOf(MAX_VALUE));
                        et_duration.setSelection(2);
                    } else if (val < MIN_VALUE) {
                        et_duration.setText(String.valueOf(MIN_VALUE));
                        et_duration.setSelection(1);
                    }

                    // Reads the field again instead of val, so the clamped value is the one stored
                    // (15 gives 15000).
                    mi.getAccountCurrent().getParams().getParamsPerso().setDurationRingtone(Long.valueOf(et_duration.getText().toString()) * 1000);
                    mi.getAccountCurrent().prepareFileAgendaInfo();
                }
            } catch (Exception e) {
                GestionLog.logError("ViewParamsNotificationsRingtone.TextWatcherDuration.onTextChanged : " + e.getMessage());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Plays a preview while the user drags, and saves the volume only when the drag ends.
     */
    private class SeekBarChanged implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            try {
                // gl is checked because this listener is attached before gl is created;
                // programmatic setProgress calls have fromUser false and play nothing.
                if (fromUser && gl != null && gl.getItemSelected().size() > 0) {
                    StructRingtone ringtone = gl.getItemSelected().get(0);
                    // A selection with an empty title is previewed with ManagerRingtone's default
                    // ringtone.
                    ringtone = (ringtone.getTitle().length() == 0) ? ManagerRingtone.getDefaultRingtone(mi.getActivityMain()): ringtone;
                    playRingtone(ringtone, progress);
                }
            } catch (Exception e) {
                GestionLog.logError("ViewParamsNotificationsRingtone.SeekBarChanged.onProgressChanged : " + e.getMessage());
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Saved once per drag, on release, not on every progress step.
            mi.getAccountCurrent().getParams().getParamsPerso().setVolumeRingtone(seekBar.getProgress());

            mi.getAccountCurrent().prepareFileAgendaInfo();
        }
    }

    /**
     * The current preview is always stopped; a null ringtone or a volume of 0 then leaves silence.
     */
    private void playRingtone(StructRingtone ringtone, int volume) {
        stopCurrentRingtonePlay();
        if (ringtone != null && volume > 0) {
            lastRingtonePlay = ManagerRingtone.playRingtone(mi.getActivityMain(), ringtone, 2000, volume);
        }
    }

    private void stopCurrentRingtonePlay() {
        if (lastRingtonePlay != null) {
            ManagerRingtone.stopRingtone(lastRingtonePlay);

            // After ManagerRingtone.stopRingtone, the Ringtone is also stopped directly if it
            // still reports playing.
            if (lastRingtonePlay.isPlaying()) {
                lastRingtonePlay.stop();
            }
        }
    }
}
