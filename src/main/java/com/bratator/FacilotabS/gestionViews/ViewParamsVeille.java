/*
 * Builds a two-tab settings screen, a mode tab and a configs tab, whose sub-views live in a child
 * ManagerInterface hosted in fl_contenu. prepareInteraction must run first: it takes the layout
 * from the parent manager, creates the child manager, registers both sub-views and wires the tab
 * buttons. prepareActionView then may align the account's ActiveTimeHW with DaydreamUtils and
 * shows one tab, chosen by modeSelected. setDataView can preset modeSelected before display, and
 * the tab helpers rewrite it whenever a tab is shown.
 */
package com.bratator.FacilotabS.gestionViews;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.StructFacilotab;
import com.bratator.FacilotabS.util.parametres.StructParamsGlobal;
import com.bratator.utils.GestionLog;
import com.bratator.utils.Settings.DaydreamUtils;

public class ViewParamsVeille implements InterfaceViews {

	/**
	 * Stays null until prepareInteraction creates it; onChangeLanguage is the only method that
	 * checks it for null.
	 */
	private ManagerInterface miParamsVeille = null;	 							// Manager de ce module du Menu

	private ManagerInterface miParams = null;	 									// Manager du Menu général

	private ViewMain viewMain = null;

	private View viewParamsVeille = null;

	private LinearLayout ll_menu = null;

	private Button btn_mode = null;
	private Button btn_configs = null;

	/**
	 * 0 selects the mode tab and 1 the configs tab; prepareInterface treats any value other than 1
	 * like 0.
	 */
	private int modeSelected = 0;

	private boolean	interactionLoaded = false;


	public ViewParamsVeille(ManagerInterface miParams, ViewMain viewMain) {
		super();

		this.miParams = miParams;
		this.viewMain = viewMain;
	}

	@Override
	public boolean hasInteractionLoaded() { return interactionLoaded; }

	@Override
	public boolean prepareInteraction() {
		try{
			this.viewParamsVeille = this.miParams.getView(ManagerInterface.TShowView.tsvParamsVeille);

			this.ll_menu = this.viewParamsVeille.findViewById(R.id.ll_menu);

			this.btn_mode = this.viewParamsVeille.findViewById(R.id.btn_mode);
			this.btn_configs = this.viewParamsVeille.findViewById(R.id.btn_configs);

			FrameLayout fl_contenu = this.viewParamsVeille.findViewById(R.id.fl_contenu);

			// The child manager reuses the parent's activity, context and facilotab, but renders
			// into fl_contenu, so tab switches replace only the content area.
			this.miParamsVeille = new ManagerInterface(this.miParams.getActivityMain(), this.miParams.getContextInterface(), fl_contenu, this.miParams.getFacilotab());

			// Must come after the child manager exists, because it registers both sub-views on
			// that manager.
			this.AddVeilleView();

			this.btn_mode.setOnTouchListener(new BtnTouchMode());
			this.btn_configs.setOnTouchListener(new BtnTouchConfigs());

			// Reached only if every step above succeeded, so a failure leaves the flag false and
			// prepareInteraction returns false.
			this.interactionLoaded = true;

			this.onChangeInterfaceParams();
		}catch(Exception e){
			GestionLog.logError("Error ViewParamsVeille.prepareInteraction : " + e.getMessage());
		}
		return  this.interactionLoaded;
	}

	@Override
	public boolean prepareActionView() {
		boolean res = true;

		try{

			// Without system settings access, a stored value other than tawDesactiver is
			// overwritten with tawOn or tawOff from the current Daydream state; tawDesactiver is
			// never changed here.
			if(!StructFacilotab.isSettingsSystemAccess(miParams.getContextInterface(), true) &&
					miParams.getAccountCurrent().getParams().getParamsPerso().getActiveTimeHW() != StructParamsGlobal.TActiveWaiting.tawDesactiver) {
				if (DaydreamUtils.isDaydreamEnabled(miParams.getActivityMain()))
					miParams.getAccountCurrent().getParams().getParamsPerso().setActiveTimeHW(StructParamsGlobal.TActiveWaiting.tawOn);
				else
					miParams.getAccountCurrent().getParams().getParamsPerso().setActiveTimeHW(StructParamsGlobal.TActiveWaiting.tawOff);

			}

			// Runs after the sync, so the tab choice sees the updated ActiveTimeHW.
			this.prepareInterface();

		}catch(Exception e){
			res = false;
			GestionLog.logError("Error ViewParamsVeille.prepareActionView : " + e.getMessage());
		}

		return  res;
	}

	@Override
	public boolean setDataView(DatasView... datas) {
		boolean res = true;

		try{
			// Null or empty datas leaves res true and modeSelected unchanged.
			if(datas != null){
				if(datas.length > 0){
					for(DatasView data : datas){
						// res is reset for each entry, and an entry that is not a TDataView or has
						// no Integer payload stops the loop with false. Example: one tdvTypeShow
						// entry holding {1} sets modeSelected to 1 and returns true.
						res = false;
				   		if((data.getTypeDatas() instanceof TDataView))
				   			switch ((TDataView)data.getTypeDatas()){
				   				case tdvTypeShow:{
					   				Object[] objDatas = data.getDatas();
					   				if(objDatas != null && objDatas.length > 0){
					   					if(objDatas[0] instanceof Integer){
					   						this.modeSelected = (Integer)objDatas[0];
					   						res = true;
					   					}
					   				}
				   				}break;
				   			}

				   		if(!res){
				   			break;
				   		}
					}
				}
			}
		}catch(Exception e){
			GestionLog.logError("Error ViewParamsVeille.setDataView : " + e.getMessage());
		}

		return res;
	}

	@Override
	public void hideView() {
		// Hides whichever sub-view the child manager currently shows.
		this.miParamsVeille.hideView(this.miParamsVeille.getCurrentView());
	}

	@Override
	public void onChangeLanguage() {
		try{
			this.btn_mode.setText(R.string.txt_btn_menu_mode);
			this.btn_configs.setText(R.string.txt_btn_menu_configs);

			if(this.miParamsVeille != null)
				this.miParamsVeille.sendInfoChangeLanguage();
		}catch(Exception e){
			GestionLog.logError("Error ViewParamsVeille.onChangeLanguage : " + e.getMessage());
		}
	}

	@Override
	public void onChangeInterfaceParams() {
		if(this.hasInteractionLoaded()){

		}
	}

	private void prepareInterface() throws Exception{
		// Example: modeSelected 1 with tawDesactiver falls to the else branch, so the mode tab is
		// shown and the configs button is GONE.
		if(this.modeSelected == 1 && this.miParamsVeille.getAccountCurrent().getParams().getParamsPerso().getActiveTimeHW() != StructParamsGlobal.TActiveWaiting.tawDesactiver) {
			this.btn_configs.setVisibility(View.VISIBLE);
			// prepareConfigs and prepareMode reset modeSelected to the tab actually shown, so a
			// later prepareActionView reopens the same tab.
			this.prepareConfigs();
			// Clicks are re-enabled on the child manager before each showView, on both paths.
			this.miParamsVeille.setCanClick(true);
			this.miParamsVeille.showView(ManagerInterface.TShowView.tsvParamsVeilleConfigs);
		}else{
			if(this.miParamsVeille.getAccountCurrent().getParams().getParamsPerso().getActiveTimeHW() != StructParamsGlobal.TActiveWaiting.tawDesactiver)
				this.btn_configs.setVisibility(View.VISIBLE);
			else
				this.btn_configs.setVisibility(View.GONE);

			this.prepareMode();
			this.miParamsVeille.setCanClick(true);
			this.miParamsVeille.showView(ManagerInterface.TShowView.tsvParamsVeilleMode);
		}
	}

	private void AddVeilleView(){
		try{

			Context context = this.miParamsVeille.getContextInterface();

			// Sub-views are inflated with no parent; the child manager receives them paired with
			// their controllers under their TShowView keys.
			this.miParamsVeille.addViewList(ManagerInterface.TShowView.tsvParamsVeilleMode, View.inflate(context, R.layout.params_veille_mode, null), new ViewParamsVeilleMode(this.miParamsVeille, miParams, viewMain));

			this.miParamsVeille.addViewList(ManagerInterface.TShowView.tsvParamsVeilleConfigs, View.inflate(context, R.layout.params_veille_configs, null), new ViewParamsVeilleConfigs(this.miParamsVeille));

		}catch(Exception e){
			GestionLog.logError("Error ViewParamsPersonnel.AddPersonnelView : " + e.getMessage());
		}
	}

	private class BtnTouchMode implements View.OnTouchListener {
		public boolean onTouch(View view, MotionEvent motionEvent) {
			// Only ACTION_DOWN is consumed, so the tab switches on touch down; other actions
			// return false.
			if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				try{
					miParamsVeille.setCanClick(true);

					prepareMode();

					miParamsVeille.showView(ManagerInterface.TShowView.tsvParamsVeilleMode);
				}catch(Exception e){
					GestionLog.logError("Error ViewParamsVeille.BtnTouchMode.onTouch: " + e.getMessage());
				}

				return true;
			}
			return false;
		}
	}

	private class BtnTouchConfigs implements View.OnTouchListener {
		public boolean onTouch(View view, MotionEvent motionEvent) {
			if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				try{
					miParamsVeille.setCanClick(true);

					prepareConfigs();

					miParamsVeille.showView(ManagerInterface.TShowView.tsvParamsVeilleConfigs);
				}catch(Exception e){
					GestionLog.logError("Error ViewParamsVeille.BtnTouchConfigs.onTouch: " + e.getMessage());
				}

				return true;
			}
			return false;
		}
	}

	/**
	 * Sets modeSelected to 0 and highlights the mode button with the violet tab background and
	 * pink text, greying the configs button; prepareConfigs is its mirror with 1.
	 */
	private void prepareMode(){
		this.modeSelected = 0;

		this.btn_mode.setBackground(this.miParams.getDrawableFromAttrId(R.attr.btn_tab_violet));
		this.btn_configs.setBackground(this.miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));

		this.btn_mode.setTextColor(this.miParams.getColorFromAttrId(R.attr.color_txt_btn_pink));
		this.btn_configs.setTextColor(this.miParams.getColorFromAttrId(R.attr.color_text));
	}

	private void prepareConfigs(){
		this.modeSelected = 1;

		this.btn_configs.setBackground(this.miParams.getDrawableFromAttrId(R.attr.btn_tab_violet));
		this.btn_mode.setBackground(this.miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));

		this.btn_configs.setTextColor(this.miParams.getColorFromAttrId(R.attr.color_txt_btn_pink));
		this.btn_mode.setTextColor(this.miParams.getColorFromAttrId(R.attr.color_text));
	}

	//=================================================================================
	//====================================== TDATA =====================================
	//=================================================================================

	public enum TDataView {
		/**
		 * Its payload's first element must be an Integer tab index for setDataView to accept it.
		 */
		tdvTypeShow
	}

}
