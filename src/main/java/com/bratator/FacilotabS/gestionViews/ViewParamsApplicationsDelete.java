/*
 * Shows the installed applications in a two-column paged list with single selection and lets the
 * user delete the selected one. prepareInteraction must run first: it binds the widgets and builds
 * the adapter and the GestionList that holds the selection. prepareActionView then fills the lists
 * and attaches a one-shot layout listener that fits the rows to the container. A Handler reruns
 * loadItemsShow while the application list is empty or an awaited package is still installed, and
 * hideView cancels that loop.
 */
package com.bratator.FacilotabS.gestionViews;

import android.app.Dialog;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bratator.FacilotabS.FullScreenMainActivity;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.GestionList;
import com.bratator.utils.Application.StructApplication;
import com.bratator.utils.GestionLog;
import com.bratator.utils.ManagerPackageInfo;

import java.util.ArrayList;
import java.util.List;

public class ViewParamsApplicationsDelete implements InterfaceViews {

    /**
     * Data type accepted by setDataView; its only constant, tdvSelectedChange, has ordinal 0,
     * which is the value setDataView tests for.
     */
    public enum TDatasView{tdvSelectedChange};

    /**
     * Delay in milliseconds before loadItemsShow retries while the application list is still
     * empty.
     */
    private final int TIME_DELAY_SHOW_ITEM = 100;

    /**
     * mi supplies strings, context and the deleteApp call; miParams supplies the layout, the
     * adapter context, the activity and the screen switch used by Back.
     */
    private ManagerInterface mi = null;
    private ManagerInterface miParams = null;
    private View viewParamsAppsDelete = null;

	private ImageButton ib_up = null;
	private ImageButton ib_down = null;
	private ListView lv_left_apps = null;
	private ListView lv_right_apps = null;
    private Button btn_back = null;
    private Button btn_delete = null;
    private TextView tv_info = null;
    private LinearLayout ll_recharge_apps = null;
    private LinearLayout ll_apps_base = null;

    private LinearLayout ll_lists_apps = null;

    private CustomArrayAdapterParamsApps cam = null;

	/**
	 * Only when reload is true does loadItemsShow ask the Facilotab object to rebuild its
	 * application list before reading it.
	 */
	private boolean reload = false;
	private boolean reloadFav = false;
	
	private Dialog msg = null;

    private Handler handler = null;

    /**
     * Holds both ListViews, the paging buttons and the current selection; the delete handler and
     * setDataView read the selection from here.
     */
    private GestionList<StructApplication> gl = null;

    /**
     * Posted on handler for both retry loops; loadItemsShow removes it on entry, so at most one
     * run stays pending.
     */
    private Runnable rLoadItemsApps = new Runnable() {
        @Override
        public void run() {
            loadItemsShow();
        }
    };

    /**
     * Package whose removal is awaited; while it is set and still installed, loadItemsShow polls
     * every 500 ms instead of redrawing the lists.
     */
    private String packageUninstall = null;


    public ViewParamsApplicationsDelete(ManagerInterface mi, ManagerInterface miParams){
        super();

        this.miParams = miParams;
        this.mi = mi;

        // The no-argument Handler binds to the Looper of the constructing thread, so this object
        // must be built on a thread that has one, such as the UI thread.
        handler = new Handler();
    }

    @Override
    public boolean hasInteractionLoaded() {
        return interactionLoaded;
    }

    private boolean interactionLoaded = false;

    /**
     * Prepare l'interraction
     * @return true si ok.
     */
	@Override
	public boolean prepareInteraction() {
        // Any lookup or cast failure lands in the catch and leaves interactionLoaded false, so the
        // method reports failure.
        try {
            viewParamsAppsDelete = miParams.getView(ManagerInterface.TShowView.tsvParamsAppsDelete);

            ib_up = (ImageButton) viewParamsAppsDelete.findViewById(R.id.ib_up);
            ib_down = (ImageButton) viewParamsAppsDelete.findViewById(R.id.ib_down);
            lv_left_apps = (ListView) viewParamsAppsDelete.findViewById(R.id.lv_left_apps);
            lv_right_apps = (ListView) viewParamsAppsDelete.findViewById(R.id.lv_right_apps);
            btn_back = (Button) viewParamsAppsDelete.findViewById(R.id.btn_back);
            btn_delete = (Button) viewParamsAppsDelete.findViewById(R.id.btn_delete);
            tv_info = (TextView) viewParamsAppsDelete.findViewById(R.id.tv_info);
            ll_recharge_apps = (LinearLayout) viewParamsAppsDelete.findViewById(R.id.ll_recharge_apps);
            ll_apps_base = (LinearLayout) viewParamsAppsDelete.findViewById(R.id.ll_apps_base);
            ll_lists_apps = (LinearLayout) viewParamsAppsDelete.findViewById(R.id.ll_lists_apps);

            btn_back.setOnTouchListener(new ButtonTouchBack());
            btn_delete.setOnTouchListener(new ButtonTouchDelete());

            ArrayList<StructApplication> alParam = new ArrayList<>();

            cam = new CustomArrayAdapterParamsApps(miParams.getContextInterface(), R.layout.item_parameter, alParam, miParams);
            // Unique selection gives the delete button a single target; ButtonTouchDelete still
            // takes only the first element of the selection.
            cam.setTypeSelection(InterfaceCustomArrayAdapter.TypeSelection.tsUnique);

            gl = new GestionList<>(miParams.getActivityMain(), lv_left_apps, lv_right_apps, ib_up, ib_down, null, cam, miParams);

            interactionLoaded = true;

            this.onChangeInterfaceParams();
        } catch (Exception e) {
            GestionLog.logError("Error ViewParamsApplicationsDelete.prepareInteraction : " + e.getMessage());
        }

        return hasInteractionLoaded();
	}

    /**
     * Action à faire lors de la prparetion de l'action
     * @return true si ok
     */
	@Override
	public boolean prepareActionView() {
        // Integre le listener qui va réappliquer la taille des items affichés
        loadItemsShow();

        // Attached after the first load; if the adapter is still empty when layout happens, the
        // listener re-registers itself until rows exist.
        OnUpdateSizeItems onUpdateSizeItems = new OnUpdateSizeItems();
        lv_left_apps.getViewTreeObserver().addOnGlobalLayoutListener(onUpdateSizeItems);

        return true;
	}

    @Override
    public boolean setDataView(DatasView... datasView) {
        // Null or empty input counts as success; otherwise each entry resets ret to false, and the
        // loop stops at the first entry that is not tdvSelectedChange.
        boolean ret = true;

        try{
            if(datasView != null && datasView.length > 0) {
                for (DatasView data : datasView) {
                    ret = false;

                    if (data.getTypeDatas() instanceof TDatasView) {
                        if (((TDatasView) data.getTypeDatas()).ordinal() == 0) {
                            // Shows the name of the first selected application, or the prompt text
                            // when nothing is selected.
                            prepapreTextInfos(gl.getItemSelected().size() > 0 ? gl.getItemSelected().get(0) : null);
                            ret = true;
                        }
                    }

                    if (ret == false) {
                        break;
                    }
                }
            }
        }catch (Exception e){
            GestionLog.logError("Error ViewParamsApplications.setDataView : "+e.getMessage());
        }

        return ret;
    }

    private void prepapreTextInfos(StructApplication sa) {
        if (sa != null) {
            tv_info.setText(mi.getFormatString(mi.getStringFromId(R.string.txt_selected_app_delete), sa.getAppName()));
        } else {
            tv_info.setText(mi.getStringFromId(R.string.txt_select_app_delete));
        }
    }

	@Override
	public void hideView() {
        // Cancels any pending retry so a hidden view stops polling, and clears the awaited package
        // so the next show loads at once.
        handler.removeCallbacks(rLoadItemsApps);

        packageUninstall = null;
    }

	@Override
	public void onChangeLanguage() {
        btn_back.setText(R.string.txt_btn_back);
        btn_delete.setText(R.string.btn_delete);
        ((TextView)viewParamsAppsDelete.findViewById(R.id.tv_recharge_apps)).setText(R.string.txt_recharge_apps);
    }

    @Override
    public void onChangeInterfaceParams() {
        if(hasInteractionLoaded()){
        }
    }

    /**
     * Recupére la liste des applications et les affiches
     * @return true si message affiché sinon false
     */
    private boolean loadItemsShow() {
        // Dropping the pending callback first keeps direct calls and handler runs from stacking
        // retries.
        handler.removeCallbacks(rLoadItemsApps);

        boolean mess = false;

        try {
            if(packageUninstall != null){
                // If the package is still installed, check again in 500 ms; once it is gone, clear
                // the name and recurse once to take the normal load path.
                if(ManagerPackageInfo.isPackageInstalled(mi.getContextInterface(), packageUninstall)){
                    handler.postDelayed(rLoadItemsApps, 500);
                } else {
                    packageUninstall = null;
                    loadItemsShow();
                }
            } else {
                if (reload) {
                    reloadFav = true;
                    reload = false;

                    miParams.getFacilotab().loadListApplication();
                }

                // An empty list means the applications are not loaded yet: show the reload panel,
                // retry after TIME_DELAY_SHOW_ITEM ms and return true.
                if (miParams.getFacilotab().getListApplications().size() == 0) {
                    handler.postDelayed(rLoadItemsApps, TIME_DELAY_SHOW_ITEM);
                    ll_apps_base.setVisibility(View.GONE);
                    ll_recharge_apps.setVisibility(View.VISIBLE);
                    mess = true;
                } else {
                    FullScreenMainActivity.activeFullSrceen();

                    ll_apps_base.setVisibility(View.VISIBLE);
                    ll_recharge_apps.setVisibility(View.GONE);

                    // Loads the installed applications (argument true) and empties the selection,
                    // so the info text returns to the prompt.
                    gl.loadlist(miParams.getFacilotab().getListApplicationsInstalled(true));
                    gl.setItemSelected(new ArrayList<StructApplication>());

                    prepapreTextInfos(null);
                }
            }
        }catch (Exception e){
            GestionLog.logError("Error ViewParamsApplicationsDelete.loadItemsShow : "+e.getMessage());
        }

        return mess;
    }

    /**
     * Listener de mise à jour de l'affichage lorsque le listener est affiché
     */
	private class OnUpdateSizeItems implements ViewTreeObserver.OnGlobalLayoutListener{

		@Override
		public void onGlobalLayout() {
			try{
				// Detached first so each sizing runs once; it is re-attached when there are no
				// rows, when the row count is zero, or when anything throws, including division by
				// a zero measured row height.
				lv_left_apps.getViewTreeObserver().removeOnGlobalLayoutListener(this);


                if(lv_left_apps.getAdapter().getCount() > 0) {
                    // UNSPECIFIED lets the first row report its natural height. Example: container
                    // 500 px and row 48 px give nbItems 10, hfinal 485, padding 7 at top and
                    // bottom, and setMaxItems(20).
                    int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    View view = lv_left_apps.getAdapter().getView(0, null, lv_left_apps);
                    view.measure(spec, spec);
                    int nbItems = ll_lists_apps.getHeight() / view.getMeasuredHeight();

                    int hfinal = (view.getMeasuredHeight() * nbItems) + 5;
                    int padding = (ll_lists_apps.getHeight() - hfinal) / 2;

                    ll_lists_apps.setPadding(0, padding, 0, padding);

                    cam.setMaxItems(nbItems * 2);

                    // Runs after setMaxItems so the paging buttons are evaluated against the new
                    // limit.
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

    private class ButtonTouchBack implements View.OnTouchListener{

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean ret = false;

            try{
                // Only ACTION_DOWN acts and returns true; it re-enables clicks on miParams and
                // switches to the applications parameter screen, and every other action returns
                // false.
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    miParams.setCanClick(true);
                    miParams.showView(ManagerInterface.TShowView.tsvParamsApplications, true);

                    ret = true;
                }
            }catch (Exception e){
                GestionLog.logError("Error ViewParamsApplicationsDelete.ButtonTouchBack : "+e.getMessage());
            }

            return ret;
        }
    }

    private class ButtonTouchDelete implements View.OnTouchListener{

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean ret = false;

            try{
                // Every ACTION_DOWN is consumed even when nothing is selected; when something is
                // selected, the first selected app is deleted through mi, the selection is emptied
                // and the lists are reloaded.
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    List<StructApplication> lsa = gl.getItemSelected();

                    if(lsa.size() > 0){
                        mi.getFacilotab().deleteApp(lsa.get(0));
                        gl.setItemSelected(new ArrayList<StructApplication>());


                        loadItemsShow();
                    }

                    ret = true;
                }
            }catch (Exception e){
                GestionLog.logError("Error ViewParamsApplicationsDelete.ButtonTouchDelete : "+e.getMessage());
            }

            return ret;
        }
    }
	
}
