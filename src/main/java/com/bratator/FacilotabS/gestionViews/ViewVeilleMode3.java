/*
 * Runs a standby screen that keeps a clock text refreshed on the main thread and, when the
 * account's slideshow-in-standby setting is on, cycles loaded photos in an ImageView.
 * prepareInteraction must run first to find the views and build the agenda helper.
 * prepareActionView then resets any earlier run, shows the hour at once and asks the account for
 * the photos, whose listener hands them to the main handler to start the photo loop. Both loops
 * are Runnables reposted on one Handler and gated by isRunning; stopHandler cancels them and
 * empties the photo list, while a static reference to the running instance lets addAction post
 * hour refreshes to it from any thread.
 */
package com.bratator.FacilotabS.gestionViews;

import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.ActionsThread;
import com.bratator.FacilotabS.util.GestionAgenda;
import com.bratator.FacilotabS.util.Mail.StructDataMessage;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.FacilotabS.util.parametres.StructParamsGlobal;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionImage;
import com.bratator.utils.GestionLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Standby screen, mode 3 (layout veille_mode3), chosen when there are unseen mails, events today
 * or the slideshow in standby is on. With the slideshow on, the last received photos follow each
 * other in a loop, each for the slideshow pause; over them the hour, with the unseen mails or
 * today's events when there are any, is refreshed at each minute. Everything stops on
 * tdvStopHandler or hideView. A touch wakes up as in modes 1 and 2.
 */
public class ViewVeilleMode3 implements InterfaceViews {

    public enum TDataView {
        tdvStopHandler
    }

    /**
     * Upper limit in pixels for each side of a photo, as in ViewDiaporama.
     */
    private static final int MAX_SIZE_IMG_DIAPO = 1800;

    /**
     * The instance whose loops are running, or null. It is set in prepareActionView and cleared by
     * stopHandler only while it still points at that instance, so stopping an older screen cannot
     * detach a newer one.
     */
    private static ViewVeilleMode3 viewVeilleCurrent = null;

    private ManagerInterface mi;
    private View fl_veille_mode3 = null;
    private ImageView iv_diapo = null;
    private TextView tv_hour_mode3 = null;
    private GestionAgenda gestionAgenda = null;
    private List<StructDataMessage> listImages = new ArrayList<>();
    /**
     * Position of the photo on show; -1 before the first, so the first call of showNextImage lands
     * on index 0.
     */
    private int indexImage = -1;
    /**
     * Set by prepareActionView and cleared by stopHandler; showNextImage and the loading listener
     * check it, so a late tick or a late load after a stop does nothing.
     */
    private boolean isRunning = false;
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable rRefreshHour = new Runnable() {
        @Override
        public void run() {
            refreshHour();
            // Delay to the next period boundary plus 100 ms, so each refresh lands just after the
            // minute changes: with a period of 60000 ms and 45000 ms already gone, the next run is
            // 15100 ms away.
            handler.postDelayed(this, GestionDate.NB_MILLISECONDE_PER_MINUTE - (System.currentTimeMillis() % GestionDate.NB_MILLISECONDE_PER_MINUTE) + 100);
        }
    };
    private Runnable rTransition = new Runnable() {
        @Override
        public void run() {
            showNextImage();
        }
    };
    private boolean interactionLoaded = false;

    public ViewVeilleMode3(ManagerInterface mi) {
        this.mi = mi;
    }

    public static void addAction(ActionsThread.TActionView actionView) {
        final ViewVeilleMode3 view = viewVeilleCurrent;
        // Only hour or date updates matter here. The refresh is posted because this can be called
        // off the main thread and the TextView must be touched on it.
        if (view != null && (actionView == ActionsThread.TActionView.updateHour || actionView == ActionsThread.TActionView.updateDate)) {
            view.handler.post(new Runnable() {
                @Override
                public void run() {
                    view.refreshHour();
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
            View viewVeille = mi.getView(ManagerInterface.TShowView.tsvVeilleMode3);
            fl_veille_mode3 = viewVeille.findViewById(R.id.fl_veille_mode3);
            iv_diapo = viewVeille.findViewById(R.id.iv_diapo);
            tv_hour_mode3 = viewVeille.findViewById(R.id.tv_hour_mode3);
            // The wake-on-touch listener is set only when the manager returns no DreamService.
            if (mi.getDreamService() == null)
                fl_veille_mode3.setOnTouchListener(new ViewVeilleMode1et2.TouchWakeUp(mi));
            gestionAgenda = new GestionAgenda(null, null, mi.getContextInterface());
            interactionLoaded = true;
        } catch (Exception e) {
            GestionLog.logError("Error ViewVeilleMode3.prepareInteraction : " + e.getMessage());
        }
        return interactionLoaded;
    }

    @Override
    public boolean prepareActionView() {
        try {
            // Stops any loop left from an earlier call, so two hour or photo chains never run side
            // by side.
            stopHandler();
            isRunning = true;
            viewVeilleCurrent = this;
            // The photo stays hidden until showNextImage has a first image.
            iv_diapo.setVisibility(View.GONE);
            // Runs once now so the hour shows at once; that run also schedules the next one.
            rRefreshHour.run();
            StructParamsGlobal.StructParametresDiapo paramsDiapo = mi.getAccountCurrent().getParams().getParamsDiapo();
            if (paramsDiapo.isShowDiapoWaiting())
                mi.getAccountCurrent().getListImagesDiapo(paramsDiapo.getNbPictureShow(), new OnLoadDatasDiapo());
        } catch (Exception e) {
            GestionLog.logError("Error ViewVeilleMode3.prepareActionView : " + e.getMessage());
            // A failure, such as views left unset because prepareInteraction failed, reports false
            // to the caller.
            return false;
        }
        return true;
    }

    @Override
    public boolean setDataView(DatasView... datas) {
        boolean res = true;
        if (datas != null) {
            for (DatasView dv : datas) {
                // Stops at the first data of another type and returns false; null or no data
                // returns true.
                res = dv.getTypeDatas() == TDataView.tdvStopHandler;
                if (!res) break;
                stopHandler();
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
        if (hasInteractionLoaded()) refreshHour();
    }

    @Override
    public void onChangeInterfaceParams() {
        if (hasInteractionLoaded()) {
        }
    }

    private void stopHandler() {
        isRunning = false;
        handler.removeCallbacks(rRefreshHour);
        handler.removeCallbacks(rTransition);
        if (viewVeilleCurrent == this) viewVeilleCurrent = null;
        if (iv_diapo != null) iv_diapo.setImageDrawable(null);
        listImages.clear();
        indexImage = -1;
    }

    private void refreshHour() {
        try {
            String text = GestionDate.getDateFormat(GestionDate.getTimeToday(), mi.getStringFromId(R.string.format_time_show_default)).toLowerCase();
            // The extra line is added when there is at least one unseen message or when today's
            // events are non-null; "<br/>" becomes a line break through Html.fromHtml.
            if (mi.getAccountCurrent().getNbMsgUnseen() > 0 || gestionAgenda.getEventsToday() != null)
                text += "<br/>" + ViewVeilleMode1et2.getInfoUnseen(mi, gestionAgenda);
            tv_hour_mode3.setText(Html.fromHtml(text));
        } catch (Exception e) {
            GestionLog.logError("Error ViewVeilleMode3.refreshHour : " + e.getMessage());
        }
    }

    /**
     * Next photo, back to the first after the last; a photo that cannot be read is skipped at the
     * next turn.
     */
    private void showNextImage() {
        try {
            // Returning here does not reschedule, which is how the loop ends after a stop or with
            // no photos.
            if (!isRunning || listImages.isEmpty()) return;
            // Wraps to 0 after the last: with 5 photos, index 4 is followed by 0.
            indexImage = (indexImage + 1) % listImages.size();
            StructDataMessage image = listImages.get(indexImage);
            int width = image.getWidth();
            int height = image.getHeight();
            // halves, then thirds… as ViewDiaporama does, until both sides fit
            int divisor = 1;
            // For 4000 x 3000 the divisor 2 gives 2000 x 1500, still too wide, and 3 gives 1333 x
            // 1000, which fits. Each try divides the original sizes, not the last result.
            while (width > MAX_SIZE_IMG_DIAPO || height > MAX_SIZE_IMG_DIAPO) {
                divisor++;
                width = image.getWidth() / divisor;
                height = image.getHeight() / divisor;
            }
            iv_diapo.setImageDrawable(GestionImage.getMiniature(image.getPathImg(), width, height, true));
            iv_diapo.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            GestionLog.logError("Error ViewVeilleMode3.showNextImage : " + e.getMessage());
        } catch (OutOfMemoryError e) {
            GestionLog.logError("Error ViewVeilleMode3.showNextImage OutOfMemoryError : " + e.getMessage());
        }
        // Reached also after a caught error, so a failing photo does not end the loop. The pause
        // is read at each step, in seconds turned into milliseconds, so a changed setting applies
        // from the next photo.
        StructParamsGlobal.StructParametresDiapo paramsDiapo = mi.getAccountCurrent().getParams().getParamsDiapo();
        handler.postDelayed(rTransition, (paramsDiapo.isShortTimeSelect() ? paramsDiapo.getShortTime() : paramsDiapo.getLongTime()) * 1000L);
    }

    private class OnLoadDatasDiapo implements StructAccount.OnLoadListDatas {
        @Override
        public void onLoaded(final List<StructDataMessage> listDatas) {
            // called on the loading thread
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // An empty result keeps the current state, and a result arriving while stopped
                    // is dropped.
                    if (isRunning && listDatas.size() > 0) {
                        listImages.clear();
                        listImages.addAll(listDatas);
                        indexImage = -1;
                        // Removes any pending tick before starting again, so the new list does not
                        // run two chains.
                        handler.removeCallbacks(rTransition);
                        showNextImage();
                    }
                }
            });
        }
    }
}
