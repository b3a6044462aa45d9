/*
 * Shows every application in a two-column paged list with multiple selection and preselects the
 * applications recorded by GestionDatasApplications. prepareInteraction binds the widgets from
 * miParamsApp's view and builds the adapter and GestionList. prepareActionView then attaches a
 * one-shot layout listener that fits rows to ll_apps_base and loads the lists. While the
 * application list is empty, a Handler reruns the load every TIME_DELAY_SHOW_ITEM milliseconds.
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

/**
 * View GestionClass l'affichage des apps paramètres
 */
public class ViewParamsApplicationsOthers implements InterfaceViews {

	private final int TIME_DELAY_SHOW_ITEM = 100;

	private ManagerInterface mi = null;
	private ManagerInterface miParams = null;
	/**
	 * miParamsApp supplies only this screen's layout; miParams supplies the context, activity,
	 * strings, the Facilotab object and the GestionDatasApplications instance.
	 */
	private ManagerInterface miParamsApp = null;

    private View viewParamsApplicationsOthers = null;

	private ImageButton ib_up = null;
	private ImageButton ib_down = null;
	private ListView lv_left_apps = null;
	private ListView lv_right_apps = null;

    private LinearLayout ll_apps_base = null;
    private CustomArrayAdapterParamsApps cam = null;

	private boolean reload = false;
	private boolean reloadFav = false;
	
	private Dialog msg = null;

    private Handler handler = null;

    /**
     * Holds the stored application choices; it is fetched again on each load, so the current
     * instance from miParams is the one used.
     */
    private GestionDatasApplications gda = null;

    /**
     * Package-visible; holds both lists, the paging buttons and the multiple selection.
     */
    GestionList<StructApplication> gl = null;

    /**
     * Retry runnable; loadItemsShow cancels it on entry, so only one run is pending at a time.
     */
    private Runnable rLoadItemsApps = new Runnable() {
        @Override
        public void run() {
            loadItemsShow();
        }
    };

    public ViewParamsApplicationsOthers(ManagerInterface mi, ManagerInterface miParams, ManagerInterface miParamsApp){
		super();

        this.miParamsApp = miParamsApp;
        this.miParams = miParams;
		this.mi = mi;

        // The no-argument Handler binds to the Looper of the constructing thread, which then runs
        // the retries.
        handler = new Handler();
	}

    @Override
    public boolean hasInteractionLoaded() {
        return interactionLoaded;
    }

    private boolean interactionLoaded = false;

    /**
     * Prepare l'intérraction
     * @return true si ok
     */
	@Override
	public boolean prepareInteraction() {

        try {
            viewParamsApplicationsOthers = miParamsApp.getView(ManagerInterface.TShowView.tsvParamsAppsOthers);
            ib_up = (ImageButton) viewParamsApplicationsOthers.findViewById(R.id.ib_up);
            ib_down = (ImageButton) viewParamsApplicationsOthers.findViewById(R.id.ib_down);
            lv_left_apps = (ListView) viewParamsApplicationsOthers.findViewById(R.id.lv_left_apps);
            lv_right_apps = (ListView) viewParamsApplicationsOthers.findViewById(R.id.lv_right_apps);
            ll_apps_base = (LinearLayout) viewParamsApplicationsOthers.findViewById(R.id.ll_apps_base);

            ArrayList<StructApplication> alParam = new ArrayList<>();

            cam = new CustomArrayAdapterParamsApps(miParams.getContextInterface(), R.layout.item_parameter, alParam, miParams);
            // Multiple selection lets several applications be marked at once, matching the list
            // preselected from gda.
            cam.setTypeSelection(InterfaceCustomArrayAdapter.TypeSelection.tsMultiple);

            gl = new GestionList<>(miParams.getActivityMain(), lv_left_apps, lv_right_apps, ib_up, ib_down, null, cam, miParams);

            gda = miParams.getGestionDatasApps();

            interactionLoaded = true;

            this.onChangeInterfaceParams();
        } catch (Exception e) {
            GestionLog.logError("Error ViewParamsApplicationsOthers.prepareInteraction : " + e.getMessage());
        }

        return hasInteractionLoaded();
	}

    /**
     * Action à faire lors de la prparetion de l'action
     * @return true si ok
     */
	@Override
	public boolean prepareActionView() {
        // Registered before loading; if the adapter is still empty at layout time, the listener
        // re-registers until rows exist.
        OnUpdateSizeItems onUpdateSizeItems = new OnUpdateSizeItems();
        lv_left_apps.getViewTreeObserver().addOnGlobalLayoutListener(onUpdateSizeItems);

        loadItemsShow();

        return true;
	}

    @Override
    public boolean setDataView(DatasView... datasView) {
        // No data types are handled here, so every call reports false.
        return false;
    }

    @Override
	public void hideView() {

    }

	@Override
	public void onChangeLanguage() {
    }

    @Override
    public void onChangeInterfaceParams() {
        if(hasInteractionLoaded()){
        }
    }

    /**
     * Recupére la liste des applications et les affiches
     */
    private void loadItemsShow(){
        handler.removeCallbacks(rLoadItemsApps);

        if (reload) {
            reloadFav = true;
            reload = false;

            miParams.getFacilotab().loadListApplication();
        }

        // Empty list: retry after TIME_DELAY_SHOW_ITEM ms and pass the reload text to showMessage.
        if (miParams.getFacilotab().getListApplications().size() == 0) {
            handler.postDelayed(rLoadItemsApps, TIME_DELAY_SHOW_ITEM);
            showMessage(miParams.getStringFromId(R.string.txt_recharge_apps));
        } else {
            gda = miParams.getGestionDatasApps();

            // Only when the stored choices load does the list receive all applications (argument
            // false) with those choices selected; otherwise the error is logged and the lists keep
            // their earlier content.
            if(gda.loadListApplications(true)){
                gl.loadlist(miParams.getFacilotab().getListApplications(false));
                gl.setItemSelected(gda.getListApps());
            }else{
                GestionLog.logError(" Error ViewParamsApplicationsOthers.loadItemsShow ");
            }
        }
    }

    private void showMessage(String txt){

    }

    /**
     * Listener de mise à jour de l'affichage lorsque le listener est affiché
     */
	private class OnUpdateSizeItems implements ViewTreeObserver.OnGlobalLayoutListener{

		@Override
		public void onGlobalLayout() {
			try{
				// Detached first so the sizing runs once, then re-attached on no rows, zero rows
				// fitting or any exception. Example: ll_apps_base 420 px and row 50 px give
				// nbItems 8, hfinal 405, padding 7, and setMaxItems(16).
				lv_left_apps.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                if(lv_left_apps.getAdapter().getCount() > 0) {
                    int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    View view = lv_left_apps.getAdapter().getView(0, null, lv_left_apps);
                    view.measure(spec, spec);
                    int nbItems = ll_apps_base.getHeight() / view.getMeasuredHeight();

                    int hfinal = (view.getMeasuredHeight() * nbItems) + 5;
                    int padding = (ll_apps_base.getHeight() - hfinal) / 2;

                    ll_apps_base.setPadding(0, padding, 0, padding);

                    cam.setMaxItems(nbItems * 2);

                    gl.gestionBtnUpDown();

                    if (nbItems == 0) {
                        lv_left_apps.getViewTreeObserver().addOnGlobalLayoutListener(this);
                    }
                } else {
                    lv_left_apps.getViewTreeObserver().addOnGlobalLayoutListener(this);
                }
			}catch (Exception e){
				lv_left_apps.getViewTreeObserver().addOnGlobalLayoutListener(this);
				GestionLog.logWarning("Error ViewMailbox.OnUpdateSizeItems.onGlobalLayout: "+e.getMessage());
			}
		}
	}
	

}
