/*
 * Fills a settings screen with a multi-selection list of applications, paged with up and down
 * buttons, and marks the applications already chosen. prepareInteraction must run first: it finds
 * the widgets in the view given by miParamsApp and builds the adapter and the GestionList that
 * pages it. prepareActionView then adds a layout listener that fits as many rows as the container
 * height allows, and loads the items. If the application list is still empty, loading tries again
 * every 100 ms through the handler until items arrive.
 */
package com.bratator.FacilotabS.gestionViews;

import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.GestionDatasApplications;
import com.bratator.FacilotabS.util.GestionList;
import com.bratator.utils.Application.StructApplication;
import com.bratator.utils.GestionLog;

import java.util.ArrayList;

public class ViewParamsApplicationsSuggest implements InterfaceViews {

    /**
     * Delay in milliseconds before loadItemsShow runs again while the application list is empty.
     */
    private final int TIME_DELAY_SHOW_ITEM = 100;

    private ManagerInterface mi = null;
    private ManagerInterface miParams = null;
    private ManagerInterface miParamsApp = null;

    private View viewParamsApplications = null;
    private ImageButton ib_up = null,
            ib_down = null;

    private ListView lv_left_apps = null;
    private LinearLayout ll_apps_base = null;

    private CustomArrayAdapterParamsAppsSuggest cam;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds this object.
     */
    private Handler handler;
    GestionList<StructApplication> gl;
    /**
     * When true, the next loadItemsShow reloads the application list once, clears this flag and
     * sets reloadFav.
     */
    private boolean reload = false;
    private boolean reloadFav = false;
    private Dialog msg = null;

    private GestionDatasApplications gda = null;

    public ViewParamsApplicationsSuggest(ManagerInterface mi,
                                         ManagerInterface miParams,
                                         ManagerInterface miParamsApp) {
        this.miParamsApp = miParamsApp;
        this.miParams = miParams;
        this.mi = mi;

        handler = new Handler();
    }

    /**
     * Posted by loadItemsShow as its retry and removed at its start, so at most one retry is
     * waiting at a time.
     */
    private Runnable rLoadItemsApps = new Runnable() {
        public void run() {
            loadItemsShow();
        }
    };

    /**
     * Set to true only when every step of prepareInteraction completes without throwing.
     */
    private boolean interactionLoaded = false;

    @Override
    public boolean hasInteractionLoaded() {
        return interactionLoaded;
    }

    @Override
    public boolean prepareInteraction() {
        try {
            viewParamsApplications = miParamsApp.getView(ManagerInterface.TShowView.tsvParamsAppsSuggest);
            ib_up = (ImageButton) viewParamsApplications.findViewById(R.id.ib_up);
            ib_down = (ImageButton) viewParamsApplications.findViewById(R.id.ib_down);
            lv_left_apps = (ListView) viewParamsApplications.findViewById(R.id.lv_left_apps);
            ll_apps_base = (LinearLayout) viewParamsApplications.findViewById(R.id.ll_apps_base);

            // The adapter starts empty; rows arrive later through gl.loadlist in loadItemsShow.
            ArrayList<StructApplication> listApps = new ArrayList<StructApplication>();

            cam = new CustomArrayAdapterParamsAppsSuggest(miParams.getContextInterface(),
                    R.layout.item_params_app_suggest, listApps, miParams);
            // Multiple selection lets setItemSelected mark every saved application at once.
            cam.setTypeSelection(InterfaceCustomArrayAdapter.TypeSelection.tsMultiple);

            gl = new GestionList<StructApplication>(miParams.getActivityMain(),
                    lv_left_apps, null, ib_up, ib_down, null, cam, miParams);

            gda = miParams.getGestionDatasApps();

            interactionLoaded = true;
            onChangeInterfaceParams();
        } catch (Exception e) {
            GestionLog.logError("Error ViewParamsApplications.prepareInteraction : " + e.getMessage());
        }

        return interactionLoaded;
    }


    @Override
    public boolean prepareActionView() {
        // Needs a successful prepareInteraction first, because lv_left_apps and the adapter are
        // set there.
        lv_left_apps.getViewTreeObserver().addOnGlobalLayoutListener(new OnUpdateSizeItems());

        loadItemsShow();

        return true;
    }

    private class OnUpdateSizeItems implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {

            try {
                // The listener removes itself right away so it runs once per layout. It is only
                // added back when the adapter is empty, or the measurement fails or gives zero items.
                lv_left_apps.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Sizing is based on the first row, so every row is assumed to be the same height.
                if (lv_left_apps.getAdapter().getCount() > 0) {
                    int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    View item = lv_left_apps.getAdapter().getView(0, null, lv_left_apps);
                    item.measure(spec, spec);

                    // Integer division, e.g. a 500 px container with 64 px rows gives 7 items,
                    // needs 64*7+5 = 453 px and leaves (500-453)/2 = 23 px of padding above and
                    // below. A row height of zero throws here, and the catch adds the listener
                    // back.
                    int nbMaxItems = ll_apps_base.getHeight() / item.getMeasuredHeight();
                    int heightNecessary = item.getMeasuredHeight() * nbMaxItems + 5;
                    int padding = (ll_apps_base.getHeight() - heightNecessary) / 2;
                    ll_apps_base.setPadding(0, padding, 0, padding);
                    cam.setMaxItems(nbMaxItems);
                    // Refreshes the up and down buttons now that the page size has changed.
                    gl.gestionBtnUpDown();

                    if (nbMaxItems == 0) {
                        //Dans le cas ou on est trop rapide on peux récupéré 0 item donc
                        //on ajoute le listener a nouveau
                        lv_left_apps.getViewTreeObserver().addOnGlobalLayoutListener(this);
                    }
                } else {
                    // No rows yet to measure, so measuring waits for the next layout pass.
                    lv_left_apps.getViewTreeObserver().addOnGlobalLayoutListener(this);
                }

            } catch (Exception ex) {
                lv_left_apps.getViewTreeObserver().addOnGlobalLayoutListener(this);

                GestionLog.logWarning("Error ViewMailbox.OnUpdateSizeItems.onGlobalLayout: " + ex.getMessage());
            }
        }
    }

    private void loadItemsShow() {
        // Cancels any waiting retry so direct calls and retries do not pile up.
        handler.removeCallbacks(rLoadItemsApps);
        if (reload) {
            reloadFav = true;
            reload = false;
            miParams.getFacilotab().loadListApplication();
        }
        // While the application list is empty, schedule another attempt instead of filling the
        // list.
        if (miParams.getFacilotab().getListApplications().size() == 0) {
            handler.postDelayed(rLoadItemsApps, (long) TIME_DELAY_SHOW_ITEM);
            showMessage(miParams.getStringFromId(R.string.txt_recharge_apps));
            return;
        }

        gda = miParams.getGestionDatasApps();

        // Rows are loaded and the saved selection applied only when gda reports success; otherwise
        // the error is logged and the list is left as it was.
        if (gda.loadListApplications(true)) {
            gl.loadlist(miParams.getFacilotab().getListApplications(true));
            gl.setItemSelected(gda.getListApps());
        } else {
            GestionLog.logError(" Error ViewParamsApplication.loadItemsShow ");
        }
    }

    private void showMessage(String msg) {
    }

    @Override
    public void hideView() {
    }

    @Override
    public void onChangeInterfaceParams() {
        // Nothing is changed until prepareInteraction has succeeded.
        if (!hasInteractionLoaded()) return;
    }

    @Override
    public void onChangeLanguage() {
    }

    @Override
    public boolean setDataView(DatasView... args) {
        return false;
    }

}
