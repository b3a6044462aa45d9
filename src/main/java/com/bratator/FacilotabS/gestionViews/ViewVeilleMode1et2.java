/*
 * Keeps the standby clock text current. setDataView picks the mode before a show, and
 * prepareActionView sets the visibilities and starts rRefresh, which reschedules itself on the
 * main looper. refreshInfos writes the hour, the date and the unseen text according to the mode.
 * The static viewVeilleCurrent lets the static addAction post a refresh to the screen shown, and
 * stopHandler clears both the pending run and that pointer. getInfoUnseen is static and takes its
 * manager and agenda as arguments.
 */
package com.bratator.FacilotabS.gestionViews;

import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.ActionsThread;
import com.bratator.FacilotabS.util.GestionAgenda;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionString;

/**
 * Standby screen, modes 1 and 2 (layout veille): the hour, with the date (tmDate), with the date
 * and the unseen mails or the next events (tmDateUnseen), or alone (tmNoDate). A Handler refreshes
 * it at each minute until tipStopHandler or hideView; the time tick also reaches it through
 * addAction. In the application a touch wakes up to the home screen; in the dream service the
 * touch is left to the service, which ends the dream.
 */
public class ViewVeilleMode1et2 implements InterfaceViews {

    /**
     * tipMode expects a TMode in datas[0], while tipStopHandler reads no data.
     */
    public enum TInfoParams {
        tipMode,
        tipStopHandler
    }

    public enum TMode {
        tmDate,
        tmDateUnseen,
        tmNoDate
    }

    /**
     * The standby screen shown last, which the time tick updates.
     */
    private static ViewVeilleMode1et2 viewVeilleCurrent = null;

    private ManagerInterface mi;
    private View ll_veille = null;
    private TextView tv_hour = null;
    private TextView tv_date = null;
    private TextView tv_unseen = null;
    private TMode mode = TMode.tmDate;
    private GestionAgenda gestionAgenda = null;
    /**
     * Bound to the main looper, so refreshes posted by addAction from any thread touch the
     * TextViews on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable rRefresh = new Runnable() {
        @Override
        public void run() {
            // Worked example of the delay: at 12:00:42.300, now % 60000 is 42300, so the delay is
            // 60000 - 42300 + 100 = 17800 ms, and the next run lands at 12:01:00.100.
            refreshInfos();
            // next run just after the next minute starts
            handler.postDelayed(this, GestionDate.NB_MILLISECONDE_PER_MINUTE - (System.currentTimeMillis() % GestionDate.NB_MILLISECONDE_PER_MINUTE) + 100);
        }
    };
    private boolean interactionLoaded = false;

    public ViewVeilleMode1et2(ManagerInterface mi) {
        this.mi = mi;
    }

    public static void addAction(ActionsThread.TActionView actionView) {
        // The static is read once into a local, so a concurrent stopHandler that nulls it cannot
        // separate the null check from the post. Actions other than updateHour and updateDate are
        // ignored.
        final ViewVeilleMode1et2 view = viewVeilleCurrent;
        if (view != null && (actionView == ActionsThread.TActionView.updateHour || actionView == ActionsThread.TActionView.updateDate)) {
            view.handler.post(new Runnable() {
                @Override
                public void run() {
                    view.refreshInfos();
                }
            });
        }
    }

    @Override
    public boolean hasInteractionLoaded() {
        return interactionLoaded;
    }

    @Override
    public boolean prepareInteraction() {
        try {
            View viewVeille = mi.getView(ManagerInterface.TShowView.tsvVeilleMode1et2);
            ll_veille = viewVeille.findViewById(R.id.ll_veille);
            tv_hour = viewVeille.findViewById(R.id.tv_hour);
            tv_date = viewVeille.findViewById(R.id.tv_date);
            tv_unseen = viewVeille.findViewById(R.id.tv_unseen);
            if (mi.getDreamService() == null)
                ll_veille.setOnTouchListener(new TouchWakeUp(mi));
            // Used only in tmDateUnseen mode, through getInfoUnseen.
            gestionAgenda = new GestionAgenda(null, null, mi.getContextInterface());
            interactionLoaded = true;
        } catch (Exception e) {
            GestionLog.logError("Error ViewVeilleMode1et2.prepareInteraction : " + e.getMessage());
        }
        return interactionLoaded;
    }

    @Override
    public boolean prepareActionView() {
        try {
            // The mode must already be set through setDataView, because both these visibilities
            // and refreshInfos read it.
            tv_date.setVisibility(mode == TMode.tmNoDate ? View.GONE : View.VISIBLE);
            tv_unseen.setVisibility(mode == TMode.tmDateUnseen ? View.VISIBLE : View.GONE);
            viewVeilleCurrent = this;
            // Removing the callback first stops a second prepareActionView from leaving two
            // self-rescheduling chains. The direct run refreshes the text at once rather than
            // waiting for the next minute.
            handler.removeCallbacks(rRefresh);
            rRefresh.run();
        } catch (Exception e) {
            GestionLog.logError("Error ViewVeilleMode1et2.prepareActionView : " + e.getMessage());
            return false;
        }
        return true;
    }

    @Override
    public boolean setDataView(DatasView... datas) {
        boolean res = true;
        if (datas != null) {
            for (DatasView dv : datas) {
                // Each entry must be either tipMode with a TMode in datas[0], or tipStopHandler.
                // The first entry that is neither stops the loop and returns false; for example,
                // tipMode with no datas returns false, while null or an empty array returns true.
                res = false;
                if (dv.getTypeDatas() == TInfoParams.tipMode && dv.getDatas() != null && dv.getDatas().length > 0 && dv.getDatas()[0] instanceof TMode) {
                    mode = (TMode) dv.getDatas()[0];
                    res = true;
                } else if (dv.getTypeDatas() == TInfoParams.tipStopHandler) {
                    stopHandler();
                    res = true;
                }
                if (!res) break;
            }
        }
        return res;
    }

    @Override
    public void hideView() {
        stopHandler();
    }

    @Override
    public void onChangeLanguage() {
        if (hasInteractionLoaded()) refreshInfos();
    }

    @Override
    public void onChangeInterfaceParams() {
        if (hasInteractionLoaded()) {
        }
    }

    private void stopHandler() {
        handler.removeCallbacks(rRefresh);
        // The pointer is cleared only when it is this instance, so stopping an older screen does
        // not detach a screen shown after it.
        if (viewVeilleCurrent == this) viewVeilleCurrent = null;
    }

    private void refreshInfos() {
        try {
            long now = GestionDate.getTimeToday();
            // The format strings come from resources on every refresh, so onChangeLanguage picks
            // up the new language's formats.
            tv_hour.setText(GestionDate.getDateFormat(now, mi.getStringFromId(R.string.format_time_show_default)).toLowerCase());
            if (mode != TMode.tmNoDate)
                tv_date.setText(GestionString.upperCaseFirst(GestionDate.getDateFormat(now, mi.getStringFromId(R.string.format_date_show))));
            if (mode == TMode.tmDateUnseen)
                tv_unseen.setText(Html.fromHtml(getInfoUnseen(mi, gestionAgenda)));
        } catch (Exception e) {
            GestionLog.logError("Error ViewVeilleMode1et2.refreshInfos : " + e.getMessage());
        }
    }

    /**
     * HTML text of what waits for the user: the unseen mails, otherwise today's or the next
     * events, otherwise that no mail is unseen.
     */
    static String getInfoUnseen(ManagerInterface mi, GestionAgenda gestionAgenda) {
        // Exactly 1 unseen mail uses the singular string and more than 1 the plural, each
        // formatted with the count. At 0 it falls back to today's events with their newlines
        // turned into breaks for the HTML, then to the next events as returned, then to the
        // no-unseen string.
        int nbUnseen = mi.getAccountCurrent().getNbMsgUnseen();
        if (nbUnseen > 0)
            return mi.getFormatString(mi.getStringFromId(nbUnseen > 1 ? R.string.messages_unseens : R.string.messages_unseen), nbUnseen);
        String events = gestionAgenda.getEventsToday();
        if (events != null)
            events = GestionString.replaceNewlinesWithBreaks(events);
        else
            events = gestionAgenda.getEvents();
        if (events != null)
            return mi.getFormatString(mi.getStringFromAttrId(R.attr.txt_agenda), mi.getStringFromId(R.string.event_next), events);
        return mi.getStringFromId(R.string.any_message_unseen);
    }

    /**
     * Leaves the standby for the home screen, as when the screen is switched back on.
     */
    static class TouchWakeUp implements View.OnTouchListener {
        private ManagerInterface mi;

        TouchWakeUp(ManagerInterface mi) {
            this.mi = mi;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only ACTION_DOWN acts. Clicks are re-enabled before showView, which opens the main
            // view on its home tab through the tdView data.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    mi.setCanClick(true);
                    mi.showView(ManagerInterface.TShowView.tsvMain, true, new DatasView(ViewMain.TDataShowView.tdView, ManagerInterface.TShowView.tsvAccueil));
                } catch (Exception e) {
                    GestionLog.logError("Error ViewVeilleMode1et2.TouchWakeUp.onTouch : " + e.getMessage());
                }
                return true;
            }
            return false;
        }
    }
}
