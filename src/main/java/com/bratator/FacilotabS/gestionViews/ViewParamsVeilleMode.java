/*
 * Settings screen for the tablet's standby behaviour. Three check boxes pick between screen saver
 * (daydream), switching off, or no standby. The pick is stored as ActiveTimeHW in the current
 * account's personal params and applied to the system screen timeout. prepareInteraction binds
 * widgets and listeners once; prepareActionView resets the panel each time it is shown and starts
 * a main-looper poll that refreshes the view once the selected daydream class changes; hideView
 * stops that poll. Without system-settings access, a touch opens a confirmation dialog leading to
 * the system dream settings, and cancelling it restores the previous choice.
 */
package com.bratator.FacilotabS.gestionViews;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bratator.FacilotabS.FullScreenMainActivity;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.gestionViews.InterfaceCustomArrayAdapter.TypeSelection;
import com.bratator.FacilotabS.gestionViews.ManagerInterface.TShowView;
import com.bratator.FacilotabS.util.GestionList;
import com.bratator.FacilotabS.util.StructFacilotab;
import com.bratator.FacilotabS.util.parametres.StructParamsGlobal.TActiveWaiting;
import com.bratator.utils.Application.StructApplication;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage.Function;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.ManagerPackageInfo.TSettings;
import com.bratator.utils.ManagerSystem;
import com.bratator.utils.Settings.DaydreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// Interface de paramètre du mode du veille
public class ViewParamsVeilleMode implements InterfaceViews {

	/**
	 * Root view of this screen, taken from miParamsVeille; every widget field below is looked up
	 * inside it, so they stay null until prepareInteraction succeeds.
	 */
	private View viewParamsVeille = null;
	private CheckBox cb_active_dream = null;
	private CheckBox cb_eteint = null;
	private CheckBox cb_desactiver = null;
	private Button btn_active_veille = null;
	private Button btn_active_facilotab = null;
	private Button btn_change_mode = null;
	private LinearLayout ll_select_mode = null;
	private LinearLayout ll_list_dreams = null;
	private TextView tv_error_wake = null;
	private ImageButton ib_up = null;
	private ImageButton ib_down = null;
	private ListView lv_left_apps = null;
	private ListView lv_right_apps = null;
	
	/**
	 * Built in prepareInteraction from the two list views, the up/down buttons and a
	 * single-selection adapter; emptied in prepareActionView and filled with installed dream
	 * services by BtnTouchSelecteMode.
	 */
	private GestionList<StructApplication> gl = null;

	/**
	 * miParamsVeille supplies this screen's view and is passed to the adapter and list; miParams
	 * supplies the account, context, strings, dialogs and view refresh.
	 */
	private ManagerInterface miParamsVeille = null;
	private ManagerInterface miParams = null;
	private ViewMain viewMain = null;
	
	/**
	 * Set only after every lookup and listener binding has succeeded; stays false if any of them
	 * throws.
	 */
	private boolean interactionLoaded = false;
	
	/**
	 * Bound to the main looper so the polling runnable runs on the UI thread and may touch views.
	 */
	private Handler handler = null;
	/**
	 * Kept so the pending poll can be removed before a new one is posted and when the view is
	 * hidden.
	 */
	private RControleChangeMode rControleChangeMode = null;
	
	public ViewParamsVeilleMode(ManagerInterface miParamsVeille, ManagerInterface miParams, ViewMain viewMain) {
		this.miParamsVeille = miParamsVeille;
		this.miParams = miParams;
		this.viewMain = viewMain;
		handler = new Handler(Looper.getMainLooper());
	}
	
	@Override
	public boolean hasInteractionLoaded() {
		return interactionLoaded;
	}

	/**
	 * Binds the widgets, attaches one touch listener per control and builds the empty dream list;
	 * any exception is logged and false is returned.
	 */
	@Override
	public boolean prepareInteraction() {
		try {
			viewParamsVeille = miParamsVeille.getView(TShowView.tsvParamsVeilleMode);
			cb_active_dream = (CheckBox)viewParamsVeille.findViewById(R.id.cb_active_dream);			
			cb_eteint = (CheckBox)viewParamsVeille.findViewById(R.id.cb_eteint);
			cb_desactiver = (CheckBox)viewParamsVeille.findViewById(R.id.cb_desactiver);
			btn_active_veille = (Button)viewParamsVeille.findViewById(R.id.btn_active_veille);
			btn_active_facilotab = (Button)viewParamsVeille.findViewById(R.id.btn_active_facilotab);
			btn_change_mode = (Button)viewParamsVeille.findViewById(R.id.btn_change_mode);
			ll_select_mode = (LinearLayout)viewParamsVeille.findViewById(R.id.ll_select_mode);
			ll_list_dreams = (LinearLayout)viewParamsVeille.findViewById(R.id.ll_list_dreams);
			ib_up = (ImageButton)viewParamsVeille.findViewById(R.id.ib_up);
			ib_down = (ImageButton)viewParamsVeille.findViewById(R.id.ib_down);
			lv_left_apps = (ListView)viewParamsVeille.findViewById(R.id.lv_left_apps);
			lv_right_apps = (ListView)viewParamsVeille.findViewById(R.id.lv_right_apps);
			tv_error_wake = (TextView)viewParamsVeille.findViewById(R.id.tv_error_wake);
			
			// Each check box listener carries the mode it selects, so one listener class serves
			// all three boxes.
			cb_active_dream.setOnTouchListener(new TouchTabletAlight(TActiveWaiting.tawOn));
			cb_eteint.setOnTouchListener(new TouchTabletAlight(TActiveWaiting.tawOff));
			cb_desactiver.setOnTouchListener(new TouchTabletAlight(TActiveWaiting.tawDesactiver));
			btn_active_veille.setOnTouchListener(new BtnTouchActiveVeille());
			btn_active_facilotab.setOnTouchListener(new BtnTouchActiveModeFacilotab());
			btn_change_mode.setOnTouchListener(new BtnTouchSelecteMode());

			// Starts empty; the real dream list is loaded only when the change-mode button is
			// touched.
			ArrayList<StructApplication> listDreams = new ArrayList<StructApplication>();
			CustomArrayAdapterParamsApps customArrayAdapterParamsApps = new CustomArrayAdapterParamsApps(
					miParams.getContextInterface(), R.layout.item_parameter, listDreams, miParamsVeille);
			// Single selection, so at most one dream can be marked at a time.
			customArrayAdapterParamsApps.setTypeSelection(TypeSelection.tsUnique);
			

			gl = new GestionList<StructApplication>(miParams.getActivityMain(),
											lv_left_apps, lv_right_apps, 
											ib_up, ib_down, null, 
											customArrayAdapterParamsApps, 
											miParamsVeille);
			
			
			interactionLoaded = true;
			
			onChangeInterfaceParams();
		}
		catch (Exception exception) {
			GestionLog.logError("Error ViewParamsVeilleMode.prepareInteraction : " + exception.getMessage());
		}
		
		return interactionLoaded;
	}

	/**
	 * Runs each time the screen is shown: restarts the poll, clears the picker, shows the mode
	 * selector, unchecks all boxes, relabels the dream box, then reapplies the stored mode.
	 * Returns false if anything throws.
	 */
	@Override
	public boolean prepareActionView() {
		boolean result = false;
		try {
			startControleChangeMode();
			
			// Empty list and empty selection discard any picker content left from an earlier
			// display.
			gl.loadlist(new ArrayList<StructApplication>());
			gl.setItemSelected(new ArrayList<StructApplication>());

			ll_select_mode.setVisibility(View.VISIBLE);
			ll_list_dreams.setVisibility(View.GONE);
			tv_error_wake.setVisibility(View.GONE);
			
			// All three boxes are unchecked because the checked state may not match the stored
			// value; selectTabletAlightType then checks exactly the stored one.
			unselectTabletAlightType(TActiveWaiting.tawOn);
			unselectTabletAlightType(TActiveWaiting.tawOff);
			unselectTabletAlightType(TActiveWaiting.tawDesactiver);

			// The dream box label embeds the name of the currently selected daydream.
			cb_active_dream.setText(miParams.getFormatString(
					miParams.getStringFromId(R.string.txt_cb_mode_others), getCurrentModeName()));
			
			// Reapplying the stored mode also resets the system timeout and writes the same value
			// back.
			selectTabletAlightType(miParams.getAccountCurrent().getParams().getParamsPerso().getActiveTimeHW());
			
			result = true;
		}
		catch (Exception exception) {
			GestionLog.logError("Error ViewParamsVeilleMode.prepareActionView : " + exception.getMessage());
		}
		
		return result;
	}

	/**
	 * Replaces any pending poll with a new one whose baseline is the daydream class selected right
	 * now, so only a change made after this call triggers a refresh.
	 */
	private void startControleChangeMode() {
		// stop l'ancien controle de contains du mode de veille
		handler.removeCallbacks(rControleChangeMode);
		// start le controle du mode de veille service à jour
		rControleChangeMode = new RControleChangeMode(
				DaydreamUtils.getSelectedDaydreamClassName(miParams.getActivityMain()));
		// First check runs 500 ms later and repeats at the same interval until a change is seen.
		handler.postDelayed(rControleChangeMode, 500);
	}
	
	/**
	 * Prefers the daydream's own name; if it has none, falls back to the app name of its package,
	 * and to an empty string when that package has no app info.
	 */
	private String getCurrentModeName() {
		String daydreamAppName = DaydreamUtils.getSelectedDaydreamName(miParams.getActivityMain());
		if (daydreamAppName == null) {
			// name by package
			final String daydreamAppPackageName = 
					DaydreamUtils.getSelectedDaydreamPackageName(miParams.getActivityMain());  
			StructApplication appInfo = ManagerPackageInfo.getAppInfo(miParams.getActivityMain(), 
					daydreamAppPackageName);
			daydreamAppName = ( appInfo != null )? appInfo.getAppName(): "";
		}
		return daydreamAppName;
	}

	/**
	 * Poll comparing the daydream class captured at start with the one selected now.
	 */
	private class RControleChangeMode implements Runnable {

		private String classBase = null;
		
		public RControleChangeMode(String classBase) {
			this.classBase = classBase;
		}
		
		@Override
		public void run() {
			String daydreamClassName = DaydreamUtils.getSelectedDaydreamClassName(miParams.getActivityMain());
			
			// A change counts when the two differ, including when exactly one is null: baseline
			// "a.B" and current "c.D" refreshes; both null, or both "a.B", reposts.
			if ((daydreamClassName != null || classBase != null) &&
					(classBase == null || !classBase.equals(daydreamClassName))) {
				// This path does not repost, so polling stops here until startControleChangeMode
				// is called again.
				miParams.refreshViewCurrent(false);
			}
			else {
				handler.postDelayed(this, 500);
			}
		}
		
	}
	
	/**
	 * Removing the poll keeps it from reposting itself every 500 ms while the screen is hidden.
	 */
	@Override
	public void hideView() {
		handler.removeCallbacks(rControleChangeMode);
	}
	
	/**
	 * Touch listener that switches standby to the mode it was built with.
	 */
	private class TouchTabletAlight implements OnTouchListener {

		private TActiveWaiting tActiveWaiting = null;
		
		private TouchTabletAlight(TActiveWaiting tActiveWaiting) {
			this.tActiveWaiting = tActiveWaiting;
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Consuming ACTION_DOWN stops the check box's own click handling from toggling it; the
			// checked state is set only through select/unselect. Other actions return false.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				try {
					// Touching the mode that is already active does nothing.
					if (miParams.getAccountCurrent().getParams().getParamsPerso().getActiveTimeHW() != tActiveWaiting) {
						// The old mode is saved before it is overwritten by selectTabletAlightType
						// below.
						miParams.getAccountCurrent().getParams().getParamsPerso().setPreviousActiveTimeHW(
								miParams.getAccountCurrent().getParams().getParamsPerso().getActiveTimeHW());
						// Switching off: with settings access the Facilotab dream service is
						// disabled directly; without it, a dialog is shown only if a daydream is
						// currently enabled.
						if (tActiveWaiting == TActiveWaiting.tawOff) {
							if (StructFacilotab.isSettingsSystemAccess(miParams.getContextInterface(), true)) {
								// on désactive le mode veille facilotab
								miParams.getFacilotab().setEnableDreamService(false);
							}
							else if (DaydreamUtils.isDaydreamEnabled(miParams.getActivityMain())) {
								// demande de désactivation du mode veille pour accepter le mode extinction
								prepareMsgEnableDreamService(false, 
										miParams.getAccountCurrent().getParams().getParamsPerso().getActiveTimeHW());
							}
						}
						else if (tActiveWaiting == TActiveWaiting.tawOn ||
								tActiveWaiting == TActiveWaiting.tawOnOff) {
							// Polling is restarted before the service is enabled, so the resulting
							// class change triggers a refresh.
							if (StructFacilotab.isSettingsSystemAccess(miParams.getContextInterface(), true)) {
								// on active le mode veille facilotab
								startControleChangeMode();
								miParams.getFacilotab().setEnableDreamService(true);
							}
							else if (!DaydreamUtils.isDaydreamEnabled(miParams.getActivityMain())) {
								// demande d'activation du mode veille pour permettre le réveil
								prepareMsgEnableDreamService(true, 
										miParams.getAccountCurrent().getParams().getParamsPerso().getActiveTimeHW());
							}
						}
						// Order matters: the stored value is still the old mode here, and
						// selectTabletAlightType overwrites it. The new mode is applied even while
						// a dialog is pending, and cancelling rolls it back.
						unselectTabletAlightType(miParams.getAccountCurrent().getParams().getParamsPerso().getActiveTimeHW());
						selectTabletAlightType(tActiveWaiting);
						miParams.refreshViewCurrent(false);
					}
				}
				catch (Exception exception) {
					GestionLog.logError("Error ViewParamsVeilleMode.TouchTabletAlight.onTouch: " + exception.getMessage());
				}
			
				return true;
			}
			else {
				return false;
			}
		} 

		/**
		 * previous is read before the new mode is stored, so it is the mode to restore. The right
		 * button opens the settings; the left button and dismissing share one ActionCancel, so
		 * disabling it covers both.
		 */
		private void prepareMsgEnableDreamService(boolean active, TActiveWaiting previous) {
			HashMap<Integer, Integer> hmListText4Btns = new HashMap<Integer, Integer>();
			hmListText4Btns.put(R.string.BTN_POS_RIGHT, 
					(active?R.string.txt_btn_active_dramservice:R.string.txt_btn_deactive_dramservice));
			hmListText4Btns.put(R.string.BTN_POS_LEFT, R.string.BTN_CANCEL);

			ActionCancel actionCancel = new ActionCancel(previous);
			
			HashMap<Integer, Function> hmListFunction2Btns = new HashMap<Integer, Function>();
			hmListFunction2Btns.put(R.string.BTN_POS_RIGHT, new ActionDreamService(actionCancel));
			hmListFunction2Btns.put(R.string.BTN_POS_LEFT, actionCancel);
			// Dismissing the dialog is treated as cancelling.
			hmListFunction2Btns.put(R.string.BTN_POS_DISMISS, actionCancel);
			
			miParams.showMessage(null,
					miParams.getStringFromId(
					(active?R.string.txt_msg_active_dreamservice:R.string.txt_msg_deactive_dreamservice)),
					hmListText4Btns, hmListFunction2Btns, false, false);
		}
		
		/**
		 * Restores the mode that was active before the touch, unless the user chose to open the
		 * settings.
		 */
		private class ActionCancel implements Function {

			private boolean activeActionCancel = true;
			private TActiveWaiting previous = null;
			
			public ActionCancel(TActiveWaiting previous) {
				this.previous = previous;
			}
			
			@Override
			public void runFunction() {
				// When disabled, a dismiss that follows the settings choice keeps the new mode.
				if (activeActionCancel) {
					unselectTabletAlightType(miParams.getAccountCurrent().getParams().getParamsPerso().getActiveTimeHW());
					selectTabletAlightType(previous);
					miParams.refreshViewCurrent(false);
				}
			}

			public void setActiveActionCancel(boolean activeActionCancel) {
				this.activeActionCancel = activeActionCancel;
			}
			
		}
		
		/**
		 * Disables the shared cancel first, then opens the system dream settings, so closing the
		 * dialog afterwards does not undo the new mode.
		 */
		private class ActionDreamService implements Function {

			private ActionCancel actionCancel = null;
			
			public ActionDreamService(ActionCancel actionCancel) {
				this.actionCancel = actionCancel;
			}
			
			@Override
			public void runFunction() {
				actionCancel.setActiveActionCancel(false);
				ManagerPackageInfo.launchSetting(TSettings.tsDream, miParams.getActivityMain(), miParams.getManagerAnalytics());
			}
		}
	}		

	/**
	 * Calls launchWaking(true) on ACTION_DOWN; returning false leaves normal click handling to the
	 * button.
	 */
	private class BtnTouchActiveVeille implements OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				try {
					viewMain.launchWaking(true);
				}
				catch (Exception exception) {
					GestionLog.logError("Error ViewParamsVeilleMode.BtnTouchActiveVeille.onTouch: " + exception.getMessage());
				}
			}
			return false;
		} 
	}
	
	/**
	 * Selects Facilotab's own dream service by its explicit component name, after restarting the
	 * poll so the class change refreshes the view.
	 */
	private class BtnTouchActiveModeFacilotab implements OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				try {
					// on active le mode veille facilotab
					// que l'accès aux settings je system soit valide ou non
					startControleChangeMode();
					miParams.getFacilotab().setEnableDreamService(true, 
							"com.bratator.FacilotabS.market/com.bratator.FacilotabS.DreamService");
				}
				catch (Exception exception) {
					GestionLog.logError("Error ViewParamsVeilleMode.BtnTouchActiveModeFacilotab.onTouch: " + exception.getMessage());
				}
			}
			return false;
		} 
	}
	
	/**
	 * With settings access, swaps the mode panel for the dream picker and marks the current dream;
	 * without it, opens the system dream settings instead.
	 */
	private class BtnTouchSelecteMode implements OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				try {
					if (StructFacilotab.isSettingsSystemAccess(miParams.getContextInterface(), true)) {
						
						startControleChangeMode();
						
						ll_list_dreams.setVisibility(View.VISIBLE);
						ll_select_mode.setVisibility(View.GONE);

						List<StructApplication> arrayDreams = ManagerPackageInfo.getListServicesDaydream(miParams.getActivityMain());

						// Probe built from the selected package and class. If an equal entry
						// exists, that list instance becomes the selection; otherwise the probe
						// itself is selected.
						StructApplication currentDream = new StructApplication();
						currentDream.setPackageName(DaydreamUtils.getSelectedDaydreamPackageName(miParams.getActivityMain()));
						currentDream.setClassName(DaydreamUtils.getSelectedDaydreamClassName(miParams.getActivityMain()));
						if (arrayDreams.contains(currentDream)) {
								currentDream = arrayDreams.get(arrayDreams.indexOf(currentDream));
						}
						
						gl.loadlist(arrayDreams);
						
						List<StructApplication> listItemSelected = new ArrayList<StructApplication>();
						listItemSelected.add(currentDream);
						gl.setItemSelected(listItemSelected);
					}
					else {
						ManagerPackageInfo.launchSetting(TSettings.tsDream, miParams.getActivityMain(), miParams.getManagerAnalytics());
					}
				}
				catch (Exception exception) {
					GestionLog.logError("Error ViewParamsVeilleMode.BtnTouchSelecteMode.onTouch: " + exception.getMessage());
				}
			}
			return false;
		} 
	}
	
	/**
	 * Reapplies every text after a language change; the dream box label is rebuilt with the
	 * current dream name.
	 */
	@Override
	public void onChangeLanguage() {
		try {
			TextView tv_fct_wait = (TextView)viewParamsVeille.findViewById(R.id.tv_fct_wait);
			tv_fct_wait.setText(R.string.txt_choose_mode_of_veille);
			cb_active_dream.setText(miParams.getFormatString(
					miParams.getStringFromId(R.string.txt_cb_mode_others), getCurrentModeName()));
			cb_desactiver.setText(R.string.txt_cb_desactiver_veille);
			cb_eteint.setText(R.string.txt_tablette_eteint);
			btn_active_veille.setText(R.string.txt_activer_la_veille);
			btn_active_facilotab.setText(R.string.txt_btn_active_facilotab);
			btn_change_mode.setText(R.string.txt_btn_change_mode);
			tv_error_wake.setText(R.string.txt_err_wake_active);
		}
		catch (Exception exception) {
			GestionLog.logError("Error ViewParamsVeilleMode.onChangeLanguage : " + exception.getMessage());
		}
	}

	/**
	 * Ignores the given data and always reports success.
	 */
	@Override
	public boolean setDataView(DatasView... datasView) {
		return true;
	}

	@Override
	public void onChangeInterfaceParams() {
		hasInteractionLoaded();
	}

	/**
	 * Checks the box for the mode, shows the matching buttons, sets the system timeout, stores the
	 * mode and prepares the wake lock. tawOnOff is shown like tawOn.
	 */
	private void selectTabletAlightType(TActiveWaiting tActiveWaiting) {
		
		switch (tActiveWaiting) {
		case tawOn:
		case tawOnOff:
			cb_active_dream.setChecked(true);
			btn_active_veille.setVisibility(View.VISIBLE);
			// The Facilotab button shows only with settings access and when the selected dream is
			// not Facilotab's own service.
			btn_active_facilotab.setVisibility(
					(StructFacilotab.isSettingsSystemAccess(miParams.getContextInterface(), true) && 
							!DaydreamUtils.isSelectedDaydreamClassName(miParams.getActivityMain(), 
									"com.bratator.FacilotabS.DreamService"))?
							View.VISIBLE:View.GONE);
			btn_change_mode.setVisibility(View.VISIBLE);
			// The wake warning appears only without settings access when the daydream does not
			// start on sleep. Other modes leave its visibility as it was; prepareActionView hides
			// it.
			if (!StructFacilotab.isSettingsSystemAccess(miParams.getContextInterface(), true) && 
					!DaydreamUtils.isDaydreamActivateOnSleep(miParams.getActivityMain())) {
				tv_error_wake.setVisibility(View.VISIBLE);
			}
			break;
		case tawOff:
			cb_eteint.setChecked(true);
			btn_active_veille.setVisibility(View.VISIBLE);
			break;
		case tawDesactiver:
			cb_desactiver.setChecked(true);
			btn_active_veille.setVisibility(View.VISIBLE);
			break;
		}

		// activation du mode veille android système Facilotab ou autre mode de veille
		if (tActiveWaiting == TActiveWaiting.tawDesactiver) {
			// on supprime la veille android
			ManagerSystem.setTimeOut(Integer.MAX_VALUE, miParams.getContextInterface());
		}
		else {
			// on set avec la valeur du paramètre du temps d'inactivité
			ManagerSystem.setTimeOut(miParams.getAccountCurrent().getParams().getParamsPerso().getTimeInactivity(), 
					miParams.getContextInterface());
		}
		
		// Stored only after the timeout is set; callers of unselectTabletAlightType read the old
		// value before this line runs.
		miParams.getAccountCurrent().getParams().getParamsPerso().setActiveTimeHW(tActiveWaiting);
		// Runs after the mode is stored.
		FullScreenMainActivity.prepareWakeLock();
	}
	
	/**
	 * Unchecks the box for the mode. For the dream mode it also hides the change-mode button, and
	 * the Facilotab button becomes INVISIBLE (keeping its space) where it would have shown,
	 * otherwise GONE. btn_active_veille stays, since every mode shows it.
	 */
	private void unselectTabletAlightType(TActiveWaiting tActiveWaiting) {
		
		switch (tActiveWaiting) {
		case tawOn:
		case tawOnOff:
			cb_active_dream.setChecked(false);
			btn_active_facilotab.setVisibility(
					(StructFacilotab.isSettingsSystemAccess(miParams.getContextInterface(), true) && 
							!DaydreamUtils.isSelectedDaydreamClassName(miParams.getActivityMain(), 
									"com.bratator.FacilotabS.DreamService"))?
							View.INVISIBLE:View.GONE);
			btn_change_mode.setVisibility(View.INVISIBLE);
			break;
		case tawOff:
			cb_eteint.setChecked(false);
			break;
		case tawDesactiver:
			cb_desactiver.setChecked(false);
			break;
		}
	}
}
