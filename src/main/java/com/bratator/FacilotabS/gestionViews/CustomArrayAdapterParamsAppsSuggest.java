/*
 * Lists suggested applications one page of maxItems rows at a time. An installed suggestion shows
 * a checkbox, and touching its row shows or hides the app through the manager's app data and
 * reapplies the account's media filter. An app that is not installed shows a button instead, which
 * asks the applications settings view to reload for that package and starts its installation.
 * rCurrentInstall holds a pending runnable that clears itself and redraws if the package is still
 * missing; GoToFirst removes it from the handler, and the install button acts only while none is
 * pending.
 */
package com.bratator.FacilotabS.gestionViews;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.utils.Application.StructApplication;
import com.bratator.utils.GestionLog;
import com.bratator.utils.ManagerPackageInfo;

import java.util.ArrayList;
import java.util.List;

public class CustomArrayAdapterParamsAppsSuggest extends InterfaceCustomArrayAdapter<StructApplication>{
	Context ctx;
	List<StructApplication> listData, listSelected;
	ManagerInterface miParams;
	private final int TIME_WAIT_INSTALL = 5 * 60 * 1000;
	int indexStart = 0, maxItems = 10,  pageMax = 0, pageCurrent = 0;
	InterfaceCustomArrayAdapter.TypeSelection typeSelection;
	/**
	 * Bound to the looper of the thread that builds the adapter; GoToFirst uses it to remove the
	 * pending install check.
	 */
	private Handler handler = new Handler();
	/**
	 * Non-null while an install check is pending; it blocks the install button and is what
	 * GoToFirst cancels.
	 */
	private RInstallApp rCurrentInstall = null;
	
	private final String KEY_APP_SUGG_SELECT = "KEY_APP_SUGG_SELECT_";
	
    public CustomArrayAdapterParamsAppsSuggest(Context context, int ressource, List<StructApplication> listData, ManagerInterface miParams) {
        super(context, ressource, listData, miParams);
        this.ctx = context;
        this.listData = listData;
        this.miParams = miParams;
        listSelected = new ArrayList<StructApplication>();
        maxItems = ctx.getResources().getInteger(R.integer.MAX_ITEM_LIST_APPS_SUGGEST);
    }
    
    private class RInstallApp implements Runnable{
    	StructApplication appInstall;
    	
    	public RInstallApp(StructApplication appInstall){
    		this.appInstall = appInstall;
    	}
    	
    	@Override
    	public void run(){
    		// Cleared first so the install button works again even when no redraw follows.
    		rCurrentInstall = null;
    		// Redraws only if the package is still not installed, which keeps the install button
    		// on that row.
    		if(!ManagerPackageInfo.isPackageInstalled(miParams.getContextInterface(), appInstall.getPackageName())){
    			notifyDataSetChanged();
    		}
    	}
    }
    
	private class ViewHolder {		
		ImageView iv_app;
		TextView tv_app, tv_install_app;
		CheckBox cb_app;
		LinearLayout ll_app;
		Button btn_install;
	}
	
	private class OnTouchItemApp implements View.OnTouchListener{
		int position;
		public OnTouchItemApp(int position){
			this.position = position;
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only the per-row click key is checked here, and the down event is consumed even when
			// the app is not installed and nothing else happens.
			if(event.getAction() == MotionEvent.ACTION_DOWN && miParams.canClick(KEY_APP_SUGG_SELECT+position)){
				try{
					// Clicks for this row's key are switched off in the manager before the action
					// runs.
					miParams.setCanClick(false, KEY_APP_SUGG_SELECT+position);
					final StructApplication item = getItem(position);
					if(item.isInstalled()){
						final CheckBox cb_app = (CheckBox)v.findViewById(R.id.cb_app);
						// Membership in listSelected decides between hiding and adding; the list
						// itself is not changed here.
						if(listSelected.indexOf(item) != -1){
							cb_app.setChecked(false);								
							item.setIsShow(false);
							miParams.getGestionDatasApps().hideApp(item, true);
						}else{
							cb_app.setChecked(true);
							item.setIsShow(true);
							// The app id is set to 0 before addApp receives the item.
							item.setIdApp(0L);
							miParams.getGestionDatasApps().addApp(item, true);														
						}
						miParams.getAccountCurrent().initFiltreMedia(miParams.getFacilotab());
					}
				}catch(Exception e){
					GestionLog.logError("Error CustomArrayAdapterParamsApps.OnTouchItemApp.onTouch: "+e.getMessage());
				}
				return true;
			}
			return false;
		}		
	}
	
	private void launchInstall(final StructApplication appInstall, final View item){
		TextView tv_install = (TextView)item.findViewById(R.id.tv_install_app);
		Button btn_install = (Button)item.findViewById(R.id.btn_install_app);
		
		// The applications settings view gets a reload request carrying the package name before
		// the install is launched.
		miParams.setDataView(ManagerInterface.TShowView.tsvParamsApplications, new InterfaceViews.DatasView(ViewParamsApplications.TDatasView.tdvReload, appInstall.getPackageName()));
		miParams.getFacilotab().launchInstallPackageName(appInstall.getPackageName());
	}
	
	private class OnTouchBtnInstall implements View.OnTouchListener{
		private int position;
		private View item;
		
		public OnTouchBtnInstall(int position, View item){
			this.position = position;
			this.item = item;
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				try{
					// An install starts only while no check is pending; the down event is consumed
					// either way.
					if(rCurrentInstall == null){
						final StructApplication appItem = getItem(position);
			        	launchInstall(appItem, item);
					}
				}catch(Exception e){
					GestionLog.logError("Error CustomArrayAdapterParamsApps.OnTouchItemApp.onTouch: "+e.getMessage());
				}
				return true;
			}
			return false;
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		if(convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_params_app_suggest,null);
		}
		
		try{
			ViewHolder vh = new ViewHolder();
			vh.iv_app = (ImageView)convertView.findViewById(R.id.iv_app);
			vh.tv_app = (TextView)convertView.findViewById(R.id.tv_app);
			vh.tv_install_app = (TextView)convertView.findViewById(R.id.tv_install_app);
			vh.cb_app = (CheckBox)convertView.findViewById(R.id.cb_app);
			vh.btn_install = (Button)convertView.findViewById(R.id.btn_install_app);
			vh.ll_app = (LinearLayout)convertView.findViewById(R.id.ll_app);
			
			// Every position of the page is shown in this single list: with indexStart 5 and
			// maxItems 5, positions 5 to 9 are visible and the rest collapsed.
			if(position < indexStart || position >= (indexStart+maxItems)){
				vh.ll_app.setVisibility(View.GONE);
			}else{
				vh.ll_app.setVisibility(View.VISIBLE);
				final StructApplication item = getItem(position);
				if(item != null){
					if(vh.tv_app != null){
						// The row text is HTML built by formatting the html_txt_suggest_app string
						// with the app name, then its info.
						vh.tv_app.setText(Html.fromHtml(String.format(miParams.getStringFromId(R.string.html_txt_suggest_app), item.getAppName(), item.getInfoApp())));
					}
					
					if(vh.tv_install_app != null){
						vh.tv_install_app.setVisibility(View.GONE);
					}
					
					if(vh.iv_app != null){
						vh.iv_app.setImageDrawable(item.getIcon());
					}
					
					// Both views must exist for either to change: an installed app gets a checkbox
					// ticked from listSelected, and any other app gets the install button labelled
					// txt_see.
					if(vh.cb_app != null && vh.btn_install != null){
						if(item.isInstalled()){
							vh.btn_install.setVisibility(View.GONE);
							vh.cb_app.setVisibility(View.VISIBLE);
							if(listSelected.indexOf(item) != -1){
								vh.cb_app.setChecked(true);
							} else {
								vh.cb_app.setChecked(false);
							}
						}else{
							vh.btn_install.setVisibility(View.VISIBLE);
							// The listener captures the row view so launchInstall can look up the
							// row's install label and button.
							vh.btn_install.setOnTouchListener(new OnTouchBtnInstall(position, convertView));
						
							vh.btn_install.setText(R.string.txt_see);
							vh.cb_app.setVisibility(View.GONE);
						}
					}
					
					convertView.setOnTouchListener(new OnTouchItemApp(position));
				}
			}
		}catch(Exception e){
			GestionLog.logError("Error CustomArrayAdapterParamsAppsSuggest.getView : "+e.getMessage());
		}
		
		return convertView;
	}
	
	@Override
	public void GoToFirst() {
		indexStart = 0;
		if(rCurrentInstall != null){
			handler.removeCallbacks(rCurrentInstall);
		}
		rCurrentInstall = null;
		notifyDataSetChanged();
	}
	
	@Override
	public void loadNextMultiple(){}
	@Override
	public void loadPreviousMultiple(){}

	@Override
	public void loadNext() {
		// With 12 items and maxItems 5, indexStart goes 0, 5, 10 and then stops, since 15 is not
		// below 12.
		if((indexStart+maxItems) < listData.size()){
			indexStart += maxItems;
			notifyDataSetChanged();
		}
	}

	@Override
	public void loadPrevious() {
		// Steps back one page without going below 0, e.g. 10 to 5 to 0.
		if(indexStart >= maxItems){
			indexStart -= maxItems;
			notifyDataSetChanged();
		}		
	}

	@Override
	public boolean ExistNext() {
		return (indexStart+maxItems) < listData.size();
	}

	@Override
	public boolean ExistPrevious() {
		return indexStart > 0;
	}

	@Override
	public void setItemSelected(List<StructApplication> listSelected) {
		// The given list is kept by reference and the adapter always redraws, even with no data.
		this.listSelected = listSelected;
		notifyDataSetChanged();
	}

	@Override
	public void setTypeSelection(TypeSelection typeSelection) {
		this.typeSelection = typeSelection;
	}
	
	@Override
	public List<StructApplication> getItemSelected() {
		return listSelected;
	}

	@Override
	public void loadList(List<StructApplication> listData) {
		// Refills the constructor's list in place; GoToFirst then resets to page 0 and drops any
		// pending install check.
		this.listData.clear();
		this.listData.addAll(listData);
		GoToFirst();
	}
	
	@Override
	public int getPageMax(){
		return pageMax;
	}
	
	@Override
	public int getPageCurrent(){
		return pageCurrent;
	}
	
	public void setMaxItems(int maxItems){
		// Zero, negative or unchanged sizes are ignored; indexStart is not realigned to the new
		// size.
		if(this.maxItems != maxItems && maxItems > 0){
			this.maxItems = maxItems;
			notifyDataSetChanged();
		}
	}
}
