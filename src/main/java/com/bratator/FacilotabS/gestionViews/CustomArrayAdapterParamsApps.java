/*
 * Feeds one page of applications into a pair of list views, with even page positions in the left
 * list and odd ones in the other, and lets a touch toggle an entry. In multiple mode a touch shows
 * or hides the app through the manager's app data and reapplies the account's media filter. In
 * single mode it keeps at most one selected entry, then notifies the delete view or sets the dream
 * service. Paging moves indexStart by maxItems, and each change is redrawn through
 * notifyDataSetChanged.
 */
package com.bratator.FacilotabS.gestionViews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.utils.Application.StructApplication;
import com.bratator.utils.GestionLog;

import java.util.ArrayList;
import java.util.List;

public class CustomArrayAdapterParamsApps extends InterfaceCustomArrayAdapter<StructApplication>{
	Context ctx;
	List<StructApplication> listData, listSelected;
	ManagerInterface miParams;
	/**
	 * indexStart is the list position of the first row of the current page; maxItems is the page
	 * size, replaced in the constructor by the MAX_ITEM_LIST_APPS resource.
	 */
	int indexStart = 0, maxItems = 10, pageMax = 0, pageCurrent = 0;
	InterfaceCustomArrayAdapter.TypeSelection typeSelection;
	private final String KEY_APP_SELECT = "KEY_APP_SELECT_";
	
    public CustomArrayAdapterParamsApps(Context context, int ressource, List<StructApplication> listData, ManagerInterface miParams) {
        super(context, ressource, listData, miParams);
        this.ctx = context;
        this.listData = listData;
        this.miParams = miParams;
        listSelected = new ArrayList<StructApplication>();
        maxItems = ctx.getResources().getInteger(R.integer.MAX_ITEM_LIST_APPS);
    }
    
	private class ViewHolder {		
		ImageView iv_app;
		TextView tv_app;
		CheckBox cb_app;
		LinearLayout ll_app;
	}
	
	/**
	 * Bound to one list position; getView attaches a new one on each bind, so a recycled row acts
	 * on the position it last showed.
	 */
	private class OnTouchItemApp implements View.OnTouchListener{
		int position;
		public OnTouchItemApp(int position){
			this.position = position;
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only a down event passes, and only when the manager allows clicks both for this
			// row's key and in general; otherwise false lets the event go on.
			if(event.getAction() == MotionEvent.ACTION_DOWN && miParams.canClick(KEY_APP_SELECT+position)){
				if(miParams.canClick()){
					try{
						miParams.setCanClick(false, KEY_APP_SELECT+position);
						final StructApplication item = getItem(position);
						final CheckBox cb_app = (CheckBox)v.findViewById(R.id.cb_app);
						if(typeSelection == InterfaceCustomArrayAdapter.TypeSelection.tsMultiple){
							// Membership in listSelected decides between hiding and adding; the
							// list itself is not changed in this branch.
							if(listSelected.indexOf(item) != -1){
								cb_app.setChecked(false);								
								item.setIsShow(false);
								miParams.getGestionDatasApps().hideApp(item, true);
							}else{
								cb_app.setChecked(true);
								item.setIsShow(true);
								item.setIdApp(0L);
								miParams.getGestionDatasApps().addApp(item, true);														
							}
							miParams.getAccountCurrent().initFiltreMedia(miParams.getFacilotab());
						}else{							
							// Touching the selected entry empties the selection, and any other
							// entry replaces it, so listSelected holds at most one item
							// afterwards.
							if(listSelected.size() > 0 && listSelected.indexOf(item) != -1){
								cb_app.setChecked(false);
								listSelected.clear();
							}else{
								cb_app.setChecked(true);
								listSelected.clear();
								listSelected.add(item);
							}
							
							if(miParams.getCurrentView() == ManagerInterface.TShowView.tsvParamsAppsDelete){
								miParams.setDataView(ManagerInterface.TShowView.tsvParamsAppsDelete, new InterfaceViews.DatasView(ViewParamsApplicationsDelete.TDatasView.tdvSelectedChange));
							}else if(miParams.getCurrentView() == ManagerInterface.TShowView.tsvParamsVeilleMode){
								miParams.showView(ManagerInterface.TShowView.tsvParamsVeilleMode, true);
								// The dream service component is written as package name, slash,
								// class name.
								miParams.getFacilotab().setEnableDreamService(true, item.getPackageName()+"/"+item.getClassName());
							}
							
							notifyDataSetChanged();
						}
					}catch(Exception e){
						GestionLog.logError("Error CustomArrayAdapterParamsApps.OnTouchItemApp.onTouch: "+e.getMessage());
					}
					return true;
				}
			}
			return false;
		}		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		if(convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_params_app,null);
		}
		
		try{
			ViewHolder vh = new ViewHolder();
			vh.iv_app = (ImageView)convertView.findViewById(R.id.iv_app);
			vh.tv_app = (TextView)convertView.findViewById(R.id.tv_app);
			vh.cb_app = (CheckBox)convertView.findViewById(R.id.cb_app);
			vh.ll_app = (LinearLayout)convertView.findViewById(R.id.ll_app);
			
			// Items of the current page are split by parity between the left and right lists
			if(position < indexStart || position >= (indexStart+maxItems) || (position%2) != ((parent.getId() == R.id.lv_left_apps) ? 0 : 1)){
				vh.ll_app.setVisibility(View.GONE);
			}else{
				vh.ll_app.setVisibility(View.VISIBLE);
				StructApplication item = getItem(position);
				if(item != null){
					if(vh.tv_app != null){
						vh.tv_app.setText(item.getAppName());
					}
					
					if(vh.iv_app != null){
						vh.iv_app.setImageDrawable(item.getIcon());
					}
					
					if(vh.cb_app != null){
						if(listSelected.indexOf(item) != -1){
							vh.cb_app.setChecked(true);
						} else {
							vh.cb_app.setChecked(false);
						}
					}
					
					convertView.setOnTouchListener(new OnTouchItemApp(position));
				}
			}
		}catch(Exception e){
			GestionLog.logError("Error CustomArrayAdapterParamsApps.getView : "+e.getMessage());
		}
		
		return convertView;
	}
	
	@Override
	public void GoToFirst() {
		indexStart = 0;
		notifyDataSetChanged();
	}
	
	@Override
	public void loadNextMultiple(){}
	@Override
	public void loadPreviousMultiple(){}

	@Override
	public void loadNext() {
		// With 25 items and maxItems 10, indexStart goes 0, 10, 20 and stays at 20, since 30 is
		// not below 25.
		if((indexStart+maxItems) < listData.size()){
			indexStart += maxItems;
			notifyDataSetChanged();
		}
	}

	@Override
	public void loadPrevious() {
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
		// The given list is kept by reference, so single-mode touches clear and fill the caller's
		// list; the redraw is skipped when there is no data.
		this.listSelected = listSelected;
		if(listData.size() > 0){
			notifyDataSetChanged();
		}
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
		// The constructor's list is refilled in place, then GoToFirst returns to page 0.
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
		// Zero, negative or unchanged sizes are ignored; indexStart is left as is, so a page can
		// start off a multiple of the new size.
		if(this.maxItems != maxItems && maxItems > 0){
			this.maxItems = maxItems;
			notifyDataSetChanged();
		}
	}
}
