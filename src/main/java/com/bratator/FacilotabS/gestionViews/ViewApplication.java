/*
 * Drives the screen that lists the user's applications. prepareInteraction looks up the widgets
 * once from the manager's view, wires the home touch handler, builds the application manager over
 * the apps container and the parameter-access helper, and then applies the partner menu colour.
 * prepareActionView moves the navigation buttons to the side set in personal settings and, in
 * Google-app mode, restyles the page label, resets the parameter touch counter and loads the
 * favourites. While the application list is still empty, loading is retried every 100 ms through a
 * handler behind a message dialog, and the dialog is dismissed once apps exist. A change to the
 * apps list re-runs prepareActionView, and every method relies on the fields that
 * prepareInteraction fills.
 */
package com.bratator.FacilotabS.gestionViews;

import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.FullScreenMainActivity;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.GestionApplications;
import com.bratator.FacilotabS.util.GestionDatasApplications;
import com.bratator.FacilotabS.util.StructPartner;
import com.bratator.utils.GestionAccessParams;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;

public class ViewApplication implements InterfaceViews  {

	
	/***************************************************************************************************
	 ************************************* DECLARATIONS											****
	 ************* 																					****
	 ***************************************************************************************************/
	
	
	//------------------------------------------------------------------------------------------------------------------------------------------------------
    //----------- Constant
	
	private final int TIME_DELAY_SHOW_ITEM					= 100;
    
	
   //------------------------------------------------------------------------------------------------------------------------------------------------------
    //----------- Declaration
	private ManagerInterface mi									= null;
	
	private View viewApplication 								= null;
	
	private LinearLayout ll_welcome 							= null;
	private LinearLayout ll_application 						= null;
	private LinearLayout ll_gestion_apps 						= null;
	private LinearLayout ll_btns_nav							= null;
	
	private ImageButton ib_parametre							= null;
	private TextView tv_page_application						= null;
	private TextView tv_touch_params							= null;
	private TextView tv_title									= null;
	private Button btn_return									= null;

	/**
	 * Loading dialog, non-null only while it is displayed, so repeated retries reuse it instead of
	 * opening a new one each time.
	 */
	private Dialog msg 										= null;
	
	
	private GestionApplications gApp;
	private GestionAccessParams gap;
	
	private Handler handler;
	/**
	 * Kept as a single instance so that removeCallbacks in loadItemsShow can cancel a pending
	 * retry before posting another.
	 */
	private Runnable rLoadItemsApps								= new Runnable(){
		
		@Override
		public void run() {
			loadItemsShow();
		}
	};

	
	/**
	 * Set through setDataView; only tmaGoogleApp makes prepareActionView load anything, and
	 * tmaFolder leaves the content as it is.
	 */
	private TModeApp tModeApp									= TModeApp.tmaGoogleApp;
	
	private boolean needReloadFolders 							= true;
	
	/**
	 * Becomes true only when prepareInteraction finishes its setup without an exception;
	 * onChangeInterfaceParams does nothing until then.
	 */
	private boolean interactionLoaded							= false;
	
	/***************************************************************************************************
	 ************************************* METHODS													****
	 ************* 																					****
	 ***************************************************************************************************/
	
	public ViewApplication(ManagerInterface _mi ){
		mi 		= _mi;
		handler 						= new Handler();
	}
	
	@Override
	public boolean hasInteractionLoaded() {
		return interactionLoaded;
	}
	
	//------------------------------------------------------------------------------------------------------------------------------------------------------
    //----------- Public methods
	@Override
	public boolean prepareInteraction() {
		try{
			viewApplication 				= mi.getView(ManagerInterface.TShowView.tsvApplication);
			
			//-----------------------------------------
			ll_welcome 						= (LinearLayout) viewApplication.findViewById(R.id.ll_welcome);
			ll_application 					= (LinearLayout) viewApplication.findViewById(R.id.ll_applications);
			ll_gestion_apps 				= (LinearLayout) viewApplication.findViewById(R.id.ll_gestion_apps);
			ll_btns_nav						= (LinearLayout) viewApplication.findViewById(R.id.ll_btns_nav);
			
			
			//-----------------------------------------
			ib_parametre 					= (ImageButton) viewApplication.findViewById(R.id.ib_parametre);
			tv_page_application 			= (TextView) viewApplication.findViewById(R.id.tv_page_application);
			// The page label starts from the info_pages format string with 1 and 1 as its two
			// arguments.
			tv_page_application.setText(mi.getFormatString(mi.getStringFromId(R.string.info_pages),1,1));
			
			tv_touch_params 				= (TextView) viewApplication.findViewById(R.id.tv_touch);
			tv_title 						= (TextView) viewApplication.findViewById(R.id.tv_title);
			
			btn_return 						= (Button) viewApplication.findViewById(R.id.btn_return);
			btn_return.setVisibility(View.GONE);
			
			//-----------------------------------------
			ll_welcome.setOnTouchListener(new BtnTouchAccueil());
			ll_welcome.setContentDescription(mi.getFormatString(mi.getStringFromId(R.string.prefixe_accessibility_elmt),mi.getStringFromId(R.string.accueil)));
			
			//------------ gestion des applis
			gApp 							= new GestionApplications(mi.getActivityMain(), ll_gestion_apps, mi);
			// The manager is seeded with the current application list, which may still be empty
			// here; that is the case loadItemsShow waits out.
			gApp.setListAppsExist(mi.getFacilotab().getListApplications());
			gApp.setOnEventApps(new EventsApps());
			
			
			//------------ gestion des params 
			gap 							= new GestionAccessParams(ib_parametre, tv_touch_params, mi, ViewParameters.TIntiParams.tipApplication);
			
			// The flag is set before onChangeInterfaceParams so that its guard lets the styling
			// run. If any lookup above throws, the flag stays false and the method returns false.
			interactionLoaded 				= true;
			onChangeInterfaceParams();
			
		}catch (Exception e) {
			GestionLog.logError("Error ViewApplication.prepareInteraction : " + e.getMessage());
		}
		return interactionLoaded;
	}


	@Override
	public boolean prepareActionView()  {
		
		// The buttons are repositioned on every activation, so a change to the scrollbar setting
		// applies the next time the view is prepared.
		preparePositionBtnNavigation();
		
		switch (tModeApp) {
			case tmaGoogleApp:prepareViewGoogleApp();break;
			default:break;
		}
		return true;
	}


	@Override
	public boolean setDataView(DatasView... _datas) {
		boolean result 			= true;
		try{
			// With null or empty input the result stays true. Each entry must carry a TModeApp,
			// and the last one wins. The first entry that does not carry one stops the loop and
			// returns false, but modes applied by earlier entries are kept; for example
			// (tmaFolder, other) leaves tmaFolder set and returns false.
			if(_datas!=null && _datas.length>0){
				for(DatasView dv : _datas){
					result 			= false;
					
					if(dv.getTypeDatas() instanceof TModeApp){
						this.tModeApp = (TModeApp) dv.getTypeDatas();
						result = true;
					}
					
					if(!result)
						break;
				}
			}
		} catch (Exception e) {
			GestionLog.logError("Error ViewApplication.setDataView : " + e.getMessage());
			result			= false;
		}
		return result;
	}

	
	@Override
	public void hideView() {
		needReloadFolders 			= true;
	}
	

	@Override
	public void onChangeLanguage() {
		try{
			tv_title.setText(R.string.list_application);
			
			TextView tv_welcome = (TextView)ll_welcome.findViewById(R.id.tv_welcome);
			tv_welcome.setText(R.string.accueil);
			
		}catch (Exception e) {
			GestionLog.logError("Error ViewApplication.onChangeLanguage : " + e.getMessage());
		}
	}
	
	@Override
	public void onChangeInterfaceParams(){
		if(!hasInteractionLoaded())
			return ;
		
		prepareInterfaceStyle();
	}
	
	//------------------------------------------------------------------------------------------------------------------------------------------------------
    //----------- Private methods

	private void prepareInterfaceStyle(){
		try{
			StructPartner partner 	= mi.getFacilotab().getPartner();
			// Without a partner or its interface parameters, the default styling stays in place.
			if(partner == null || partner.getListParamsInterface() == null)
				return ;
			
			if(partner.getListParamsInterface().containsKey(StructPartner.TColorInterface.tpiColorMenu)){
				// The menu background must be a layer list whose background_menu layer is a
				// GradientDrawable. Any other drawable type throws a ClassCastException, which is
				// logged, and the colour is skipped.
				LinearLayout ll = (LinearLayout) viewApplication.findViewById(R.id.ll_welcome_menu);
				LayerDrawable layers = (LayerDrawable) ll.getBackground();
				GradientDrawable background = (GradientDrawable) layers.findDrawableByLayerId(R.id.background_menu);
				
				background.setColor(partner.getListParamsInterface().get(StructPartner.TColorInterface.tpiColorMenu));
				
			}
			
			
		}catch (Exception e) {
			GestionLog.logError("Error ViewApplication.prepareInterfaceStyle : " + e.getMessage());
		}
	}
	
	private void preparePositionBtnNavigation(){
		
		
		// The view is removed first because Android's addView throws when the child still has a
		// parent. It is then inserted at index 1, after the first remaining child, when
		// isRightVertScrollbar is true, and at index 0 ahead of all children otherwise.
		ll_gestion_apps.removeView(ll_btns_nav);
		if(mi.getAccountCurrent().getParams().getParamsPerso().isRightVertScrollbar()){
			ll_gestion_apps.addView(ll_btns_nav,1);
		}else{
			ll_gestion_apps.addView(ll_btns_nav,0);
		}
	}
	
	private void prepareViewGoogleApp() {
		tv_title.setVisibility(View.VISIBLE);
		btn_return.setVisibility(View.GONE);
		
		//---- fond d'ecran perso ?
		if(mi.getAccountCurrent().getParams().getParamsPerso().getTypeFondEcran()<0){
			tv_page_application.setBackgroundColor(mi.getColorFromAttrId(R.attr.background_myAdressEmail_photo));
		}else{
			tv_page_application.setBackgroundColor(mi.getColorFromAttrId(R.attr.background_myAdressEmail_classic));
		}
		
		gap.setVisibility(true);
		gap.resetNbTouch();
		
		loadItemsShow();
	}
	
	private void loadItemsShow(){
		
		// Cancelling first means that calls from prepareActionView, appsChanged or the runnable
		// itself never leave more than one retry pending.
		handler.removeCallbacks(rLoadItemsApps);
		
		// With an empty list, the dialog is opened once and the check repeats every 100 ms until
		// applications appear. Then the dialog is dismissed, the text size from personal settings
		// is applied and the favourites are loaded.
		if(mi.getFacilotab().getListApplications().size()==0){
			if(msg==null)
				msg = mi.showMessage(null, mi.getStringFromId(R.string.msg_load_applications), null, null, true, true);
			handler.postDelayed(rLoadItemsApps, TIME_DELAY_SHOW_ITEM);
		}
		else{
			maskMessage();
			gApp.setSizeText(mi.getAccountCurrent().getParams().getParamsPerso().getTextSize());
			gApp.loadFavoris();

		}
	}
	
	private void maskMessage(){
		// Full-screen mode is re-enabled only when a dialog was actually dismissed; with no dialog
		// this method does nothing.
		if(msg!=null){
			GestionMessage.forceDismiss(msg);
			msg 			= null;
			FullScreenMainActivity.activeFullSrceen(true);
		}
	}
	
	
	//------------------------------------------------------------------------------------------------------------------------------------------------------
    //----------- Inner class & enum
	public enum TModeApp{
		tmaGoogleApp,
		tmaFolder
	}
	
	
	
	/**
	 * Recharge la vue lorsque la liste des applications change
	 */
	private class EventsApps implements GestionDatasApplications.OnEventApps{
		
		@Override
		public void appsChanged() {
			// Runs the whole activation again, including repositioning the navigation buttons and
			// reloading the items.
			prepareActionView();
		}

	}
	
	private class BtnTouchAccueil implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Acts on ACTION_DOWN only. Returning false does not consume the event, so the view's
			// own touch handling still receives it.
			if(event.getAction()==MotionEvent.ACTION_DOWN){
				try{
					mi.setCanClick(true);
					mi.showView(ManagerInterface.TShowView.tsvAccueil);
					
				}catch (Exception e) {
					GestionLog.logError("Error ViewApplication.BtnTouchAccueil.onTouch: " + e.getMessage());
				}
			}
			
			return false;
		}
		
	}
	
}
