/*
 * Shows newly found applications across left and right list views with up/down buttons, lets the
 * user select several, adds the selected ones to their apps and then moves to the application
 * screen. prepareInteraction binds the widgets and builds a GestionList over a multi-selection
 * adapter, and prepareActionView marks the view as shown and calls loadItemsShow(true). If the
 * news list is empty on the first pass, the list is hidden, a single asynchronous preparation is
 * started and a reload message is shown. The LoadNewsApps callback then calls
 * loadItemsShow(false), which goes to the application screen if the list is still empty. Once
 * items are shown, a 30-second timer leaves automatically unless an item touch cancels it, and
 * hideView clears the news list and the timer.
 */
package com.bratator.FacilotabS.gestionViews;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.GestionDatasApplications;
import com.bratator.FacilotabS.util.GestionList;
import com.bratator.FacilotabS.util.StructFacilotab;
import com.bratator.utils.Application.StructApplication;
import com.bratator.utils.GestionLog;

import java.util.ArrayList;
import java.util.List;

public class ViewApplicationNews implements InterfaceViews {

	/***************************************************************************************************
	 ************************************* DECLARATIONS											****
	 ************* 																					****
	 ***************************************************************************************************/


	//------------------------------------------------------------------------------------------------------------------------------------------------------
	//----------- Constant
	private final int TIME_DELAY_SHOW_ITEM					= 100;
	/**
	 * 30000 ms, i.e. 30 seconds after items are displayed before rAutoQuitNewsApps leaves the
	 * screen.
	 */
	private final int TIME_DELAY_AUTO_QUIT					= 30000;

	//------------------------------------------------------------------------------------------------------------------------------------------------------
	//----------- Declaration
	private ManagerInterface mi									= null;

	private View viewApplicationNews 							= null;

	private ImageButton ib_up 									= null;
	private ImageButton ib_down 								= null;
	private ListView lv_left_apps 								= null;
	private ListView lv_right_apps 								= null;

	private TextView tv_infos 									= null;

	private LinearLayout ll_apps_base 							= null;
	private LinearLayout ll_welcome 							= null;

	private Button btn_continue									= null;

	private GestionDatasApplications gda 						= null;
	private GestionList<StructApplication> gl;

	/**
	 * True from the start of prepareListNewsApps until its callback, so a second first-time pass
	 * does not start another preparation.
	 */
	private boolean isCurrentLoad 								= false;

	/**
	 * Lets the load callback ignore a result that arrives after the view was hidden.
	 */
	private boolean isViewShown 								= false;

	private Handler handler;
	/**
	 * When it fires, the stored news data is deleted and the application screen opens, the same as
	 * pressing Continue with nothing selected.
	 */
	private Runnable rAutoQuitNewsApps								= new Runnable(){

		@Override
		public void run() {
			goToListAppsUser (true);
		}
	};

	private boolean interactionLoaded							= false;


	public ViewApplicationNews(ManagerInterface _mi) {
		mi 						= _mi;
		handler 					= new Handler();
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
			viewApplicationNews 		= mi.getView(ManagerInterface.TShowView.tsvApplicationsNews);

			//-----------------------------------------
			ib_up 						= (ImageButton) viewApplicationNews.findViewById(R.id.ib_up);
			ib_down 					= (ImageButton) viewApplicationNews.findViewById(R.id.ib_down);
			lv_left_apps 				= (ListView) viewApplicationNews.findViewById(R.id.lv_left_apps);
			lv_right_apps 				= (ListView) viewApplicationNews.findViewById(R.id.lv_right_apps);
			tv_infos 					= (TextView) viewApplicationNews.findViewById(R.id.tv_infos);
			ll_apps_base 				= (LinearLayout) viewApplicationNews.findViewById(R.id.ll_apps_base);

			ll_welcome 					= (LinearLayout) viewApplicationNews.findViewById(R.id.ll_welcome);
			btn_continue 				= (Button) viewApplicationNews.findViewById(R.id.btn_continue);
			btn_continue.setOnTouchListener(new BtnTouchContinue());

			//-----------------------------------------
			ll_welcome.setOnTouchListener(new BtnTouchAccueil());
			ll_welcome.setContentDescription(mi.getFormatString(mi.getStringFromId(R.string.prefixe_accessibility_elmt),mi.getStringFromId(R.string.accueil)));


			//-----------------------------------------
			ArrayList<StructApplication> lItems 	= new ArrayList<StructApplication>();
			// The adapter starts with an empty list, and loadItemsShow supplies items later
			// through gl.loadlist. Multiple selection lets several apps be added with one
			// Continue.
			CustomArrayAdapterAppsNews adapter 		= new CustomArrayAdapterAppsNews(mi.getContextInterface(),R.layout.item_parameter,lItems,mi);
			adapter.setOnItemAction(new OnItemTouch());
			adapter.setTypeSelection(InterfaceCustomArrayAdapter.TypeSelection.tsMultiple);
			gl 							= new GestionList<StructApplication>(mi.getActivityMain(), lv_left_apps ,lv_right_apps,ib_up,ib_down,null,adapter,mi);

			//---------------------------------------------
			gda 						= mi.getGestionDatasApps();


			//-----
			interactionLoaded 			= true;
			onChangeInterfaceParams();

		}catch (Exception e) {
			GestionLog.logError("Error ViewApplicationNews.prepareInteraction : " + e.getMessage());
		}

		return interactionLoaded;
	}

	@Override
	public boolean prepareActionView() {
		isViewShown 				= true;
		loadItemsShow(true);
		return true;
	}

	@Override
	public boolean setDataView(DatasView... _datas) {
		// This view takes no data and always reports failure.
		return false;
	}

	@Override
	public void hideView() {
		isViewShown 				= false;
		// Clearing the shared news list means the next activation takes the empty-list path again
		// and triggers a fresh preparation.
		mi.getFacilotab().getListApplicationsNews().clear();
		handler.removeCallbacks(rAutoQuitNewsApps);
	}

	@Override
	public void onChangeLanguage() {
		try{
			btn_continue.setText(R.string.BTN_CONTINUE);
			ll_welcome.setContentDescription(mi.getFormatString(mi.getStringFromId(R.string.prefixe_accessibility_elmt),mi.getStringFromId(R.string.accueil)));

			TextView tv_welcome = (TextView)ll_welcome.findViewById(R.id.tv_welcome);
			tv_welcome.setText(R.string.accueil);

			TextView tv_title = (TextView)viewApplicationNews.findViewById(R.id.tv_title);
			tv_title.setText(R.string.txt_news_apps_title);

		}catch (Exception e) {
			GestionLog.logError("ViewApplicationNews.onChangeLanguage : " + e.getMessage());
		}
	}

	@Override
	public void onChangeInterfaceParams(){
		if(!hasInteractionLoaded())
			return ;

	}


	//------------------------------------------------------------------------------------------------------------------------------------------------------
	//----------- Private methods

	private void loadItemsShow(boolean _isFirstTime){
		try{
			// Three cases. On the first pass with an empty list, the list is hidden, loading
			// starts once and the reload text is shown. If the list is still empty when called
			// back, clicks are re-enabled and the application screen opens. With items, the timer
			// restarts, the list is shown and loaded, and the selection is reset.
			if(mi.getFacilotab().getListApplicationsNews().size()==0){
				if(_isFirstTime){
					ll_apps_base.setVisibility(View.INVISIBLE);
					if(!isCurrentLoad){
						isCurrentLoad 		= true;
						mi.getFacilotab().prepareListNewsApps(new LoadNewsApps());
					}
					showMessage(mi.getStringFromId(R.string.txt_recharge_apps));
				}else{
					mi.setCanClick(true);
					goToListAppsUser (true);
				}
			}else{
				// Removing before posting restarts the 30-second count instead of stacking a
				// second timer.
				handler.removeCallbacks(rAutoQuitNewsApps);
				handler.postDelayed(rAutoQuitNewsApps, TIME_DELAY_AUTO_QUIT);
				ll_apps_base.setVisibility(View.VISIBLE);
				showMessage(mi.getStringFromId(R.string.txt_news_apps_infos));
				gl.loadlist(mi.getFacilotab().getListApplicationsNews());
				// An empty selection is set so that nothing chosen on an earlier display carries
				// over.
				gl.setItemSelected(new ArrayList<StructApplication>());
			}
		}catch (Exception e) {
			GestionLog.logError("Error ViewApplicationNews.loadItemsShow : " + e.getMessage());
		}
		
	}

	private void showMessage(String _msg){
		tv_infos.setText(_msg);
	}

	private void goToListAppsUser(boolean _deleteOldAppsNews){
		try{
			if(_deleteOldAppsNews){
				  // Every caller in this class passes true, so news data is always cleared before
				  // leaving.
				  mi.getFacilotab().clearDatasNewsApps();
			}
			// The application screen is always opened in Google-app mode, which
			// ViewApplication.setDataView reads from this DatasView.
			mi.showView(ManagerInterface.TShowView.tsvApplication,new DatasView(ViewApplication.TModeApp.tmaGoogleApp));
		} catch (Exception e) {
			GestionLog.logError("Error ViewApplicationNews.goToListAppsUser : " + e.getMessage());
		}
	}


	//------------------------------------------------------------------------------------------------------------------------------------------------------
	//----------- Inner class & enum

	private class BtnTouchContinue implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if(event.getAction()==MotionEvent.ACTION_DOWN){
				try{

					// Each selected app gets id 0 before being passed to addApp with true. The
					// screen is left afterwards even when nothing was selected.
					List<StructApplication> lAApps 			= gl.getItemSelected();
					if(lAApps.size()>0){
						for(StructApplication app:lAApps){
							app.setIdApp(0);
							mi.getGestionDatasApps().addApp(app,true);
						}

					}
					goToListAppsUser (true);
				}catch (Exception e) {
					GestionLog.logError("Error ViewApplicationNews.BtnTouchContinue.onTouch: " + e.getMessage());
				}

			}
			return false;
		}

	}

	private class BtnTouchAccueil implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction()==MotionEvent.ACTION_DOWN){
				try{
					mi.setCanClick(true);
					mi.showView(ManagerInterface.TShowView.tsvAccueil);

				}catch (Exception e) {
					GestionLog.logError("Error ViewApplicationNews.BtnTouchAccueil.onTouch: " + e.getMessage());
				}
			}

			return false;
		}

	}

	private class OnItemTouch implements CustomArrayAdapterAppsNews.OnItemAction{

		@Override
		public void onItemTouch() {
			// Any item touch cancels the automatic exit for good, because nothing re-posts the
			// timer until items load again, so the user must press Continue or home.
			handler.removeCallbacks(rAutoQuitNewsApps);
		}
	}

	private class LoadNewsApps implements StructFacilotab.OnLoadAppsNew{

		@Override
		public void onFinishLoaded(boolean load)
		{
			// The busy flag is cleared whatever the outcome; success is judged only by whether the
			// news list is empty when loadItemsShow(false) runs.
			isCurrentLoad 					= false;
			if(isViewShown)
				loadItemsShow(false);
		}
	}
}
