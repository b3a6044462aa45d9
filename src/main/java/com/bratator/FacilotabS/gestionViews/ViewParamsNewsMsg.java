/*
 * Builds and sizes a settings screen that lists the current account's RSS message entries for
 * multiple selection. prepareInteraction gets the screen view from miParams and inflates
 * params_applications_suggest into its fl_contents frame. It then wires a
 * CustomArrayAdapterParamsNews into a GestionList together with the up and down buttons.
 * prepareActionView must come after it, because it uses the lv_left_apps and gl set there. It
 * registers a layout listener and loads mi's current account list; on layout, the listener works
 * out how many whole rows fit and passes that count to the adapter and the up/down button
 * handling.
 */
package com.bratator.FacilotabS.gestionViews;

import android.app.Dialog;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.GestionDatasApplications;
import com.bratator.FacilotabS.util.GestionList;
import com.bratator.utils.GestionLog;
import com.bratator.utils.RSS.StructInfoRss;

import java.util.ArrayList;
import java.util.List;

public class ViewParamsNewsMsg implements InterfaceViews {

    private View viewParamsNews = null;
    private ImageButton ib_up = null;
    private ImageButton ib_down = null;
    private ListView lv_left_apps = null;
    private LinearLayout ll_apps_base = null;
    private CustomArrayAdapterParamsNews cam;
    private boolean reload = false;
    private boolean reloadFav = false;
    private Dialog msg = null;
    private GestionDatasApplications gda = null;
    /**
     * miParams supplies the views, context and adapter dependencies; mi is only used for the
     * account whose RSS message list is loaded.
     */
    private ManagerInterface miParams;
    private ManagerInterface mi;
    /**
     * Pages the ListView with ib_up and ib_down; it is set in prepareInteraction, so it stays null
     * if that method fails.
     */
    GestionList<StructInfoRss> gl;

    /**
     * Becomes true only when every lookup in prepareInteraction succeeds; any exception leaves it
     * false, and that false is returned.
     */
    private boolean interactionLoaded = false;

    public ViewParamsNewsMsg(ManagerInterface mi, ManagerInterface miParams) {
        this.miParams = miParams;
        this.mi = mi;
    }

    @Override
    public boolean hasInteractionLoaded() {
        return interactionLoaded;
    }

    @Override
    public boolean prepareInteraction() {
        try {
            viewParamsNews = miParams.getView(ManagerInterface.TShowView.tsvParamsNewsMsg);
            FrameLayout fl = (FrameLayout) viewParamsNews.findViewById(R.id.fl_contents);
            fl.addView(View.inflate(miParams.getActivityMain(), R.layout.params_applications_suggest, null));

            ib_up = (ImageButton) viewParamsNews.findViewById(R.id.ib_up);
            ib_down = (ImageButton) viewParamsNews.findViewById(R.id.ib_down);
            lv_left_apps = (ListView) viewParamsNews.findViewById(R.id.lv_left_apps);
            ll_apps_base = (LinearLayout) viewParamsNews.findViewById(R.id.ll_apps_base);

            // The adapter starts empty; rows arrive only when prepareActionView calls gl.loadlist.
            ArrayList<StructInfoRss> datas = new ArrayList<>();
            cam = new CustomArrayAdapterParamsNews(miParams.getContextInterface(), R.layout.item_params_app_suggest, datas, miParams);
            cam.setTypeSelection(InterfaceCustomArrayAdapter.TypeSelection.tsMultiple);

            gl = new GestionList<StructInfoRss>(miParams.getActivityMain(), lv_left_apps, null, ib_up, ib_down, null, cam, miParams);
            gda = miParams.getGestionDatasApps();

            // Set before onChangeInterfaceParams so that its hasInteractionLoaded guard passes.
            interactionLoaded = true;
            onChangeInterfaceParams();
        } catch (Exception ex) {
            GestionLog.logError("Error ViewParamsNews.prepareInteraction : " + ex.getMessage());
        }

        return interactionLoaded;
    }

    @Override
    public boolean prepareActionView() {
        // Registered before the list is loaded so the measurement runs on a later layout pass,
        // once rows exist; each call to prepareActionView adds a new listener.
        lv_left_apps.getViewTreeObserver().addOnGlobalLayoutListener(new OnUpdateSizeItems());
        List<StructInfoRss> listRss = mi.getAccountCurrent().getListRssMsg();
        gl.loadlist(listRss);

        return true;
    }

    @Override
    public void onChangeLanguage() {
        try {
            TextView tv = viewParamsNews.findViewById(R.id.tv_news_desc);
            tv.setText(R.string.txt_infos_news);
        } catch (Exception e) {
            GestionLog.logError("Error ViewParamsNews.onChangeLanguage : " + e.getMessage());
        }

    }

    @Override
    public void onChangeInterfaceParams() {
        if (hasInteractionLoaded()) {
            // faire les changements ici...
        }
    }

    @Override
    public boolean setDataView(DatasView... lparams) {
        return false;
    }

    @Override
    public void hideView()
    {

    }


    // Class pour s'abonner a l'information disant que la taille des items a les bonnes proportions...
    private class OnUpdateSizeItems implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            try {
                // Removed first so each registration measures only once; the branches below re-add
                // it when the result is unusable.
                lv_left_apps.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Pour ne pas faire le traitement si la list n'a pas encore les enfants créé (conversion dp -> px...!!!)
                if (lv_left_apps.getAdapter().getCount() > 0) {
                    // UNSPECIFIED specs let the first row report its natural height; the count
                    // below treats every row as having this height.
                    int widthSpecContraints = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    int heightSpecContraints = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    View view = lv_left_apps.getAdapter().getView(0, null, lv_left_apps);
                    view.measure(widthSpecContraints, heightSpecContraints);
                    // Integer division keeps whole rows only: a 500 px container with 120 px rows
                    // gives 500 / 120 = 4.
                    int numberItems = ll_apps_base.getHeight() / view.getMeasuredHeight();
                    int heightTotal = (view.getMeasuredHeight() * numberItems) + 5;
                    // With those numbers heightTotal = 4 * 120 + 5 = 485, so padding = (500 - 485)
                    // / 2 = 7 px top and bottom, which centres the rows; an odd leftover pixel is
                    // dropped.
                    int padding = (ll_apps_base.getHeight() - heightTotal) / 2;
                    ll_apps_base.setPadding(0, padding, 0, padding);
                    cam.setMaxItems(numberItems);
                    gl.gestionBtnUpDown();

                    // No row fits, because the container is not laid out yet or is smaller than
                    // one row, so listen again for the next layout.
                    if (numberItems == 0)
                        lv_left_apps.getViewTreeObserver().addOnGlobalLayoutListener(this);
                }
            } catch (Exception e) {
                // Any failure, including a division by zero when the measured row height is 0,
                // re-adds the listener so the measurement is retried on the next layout.
                lv_left_apps.getViewTreeObserver().addOnGlobalLayoutListener(this);
                GestionLog.logWarning("Error ViewParamsNews.OnUpdateSizeItems.onGlobalLayout: " + e.getMessage());
            }

        }
    }
}
