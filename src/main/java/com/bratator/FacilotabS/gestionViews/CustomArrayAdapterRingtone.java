/*
 * Shows ringtones a page at a time and lets the user pick one of them. The visible page is the
 * range from indexStart to indexStart + maxItems, and the page-turning methods move that range by
 * one page. getView splits each page across two list views by position parity: the list with id
 * lv_left shows even positions and any other parent shows odd ones. A touch on a row stores that
 * ringtone in ringSelected, redraws the rows so only it is checked, and passes it to the
 * OnActionItem listener if one is set.
 */
package com.bratator.FacilotabS.gestionViews;

import android.content.Context;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.bratator.FacilotabS.R;
import com.bratator.utils.GestionLog;
import com.bratator.utils.Ringtone.StructRingtone;

import java.util.ArrayList;
import java.util.List;

public class CustomArrayAdapterRingtone extends InterfaceCustomArrayAdapter<StructRingtone>{
	private Context ctx;
	private List<StructRingtone> listData;
	private ManagerInterface mi;
	private StructRingtone ringSelected = null;
	/**
	 * Position of the first item on the visible page; loadNext and loadPrevious move it by exactly
	 * maxItems, and loadList and GoToFirst reset it to zero.
	 */
	private int indexStart = 0;
	private int maxItems = 6;
	/**
	 * Recomputed only inside getPageCurrent, so getPageCurrent must run before getPageMax returns
	 * a current value.
	 */
	private int pageMax = 0;
	private int pageCurrent = 0;
	private TypeSelection typeSelection;
	//listener
	private OnActionItem onActionItem = null;
	
	public interface OnActionItem{
		void OnTouchItem(StructRingtone ring);
	}
	
	
	public class ViewHolder{
        LinearLayout ll_item;
        CheckBox cb_ring;
    }
	
	public CustomArrayAdapterRingtone(Context ctx, int resource, List<StructRingtone> objects, ManagerInterface mi) {
		super(ctx, resource, objects, mi);
		this.ctx = ctx;
		this.listData = objects;
		this.mi = mi;
		// The resource value replaces the field default of 6 for every instance.
		this.maxItems = ctx.getResources().getInteger(R.integer.MAX_ITEM_LIST_RINGTONE);
	}
	
	public void setOnActionItem(OnActionItem onActionItem){
		this.onActionItem = onActionItem;
	}

	@Override
	public View getView(final int pos, View v, ViewGroup parent) {
		if(v == null){
			LayoutInflater inflater = LayoutInflater.from(getContext());
			v = inflater.inflate(R.layout.item_ringtone, null);
		}
		final ViewHolder holder = new ViewHolder();
		holder.cb_ring = (CheckBox)v.findViewById(R.id.cb_ring);
		holder.ll_item = (LinearLayout)v.findViewById(R.id.ll_ring);
		
		StructRingtone d = getItem(pos);
		// With indexStart 6 and maxItems 6, only positions 6 to 11 are shown and every other row
		// is set to GONE.
		boolean bAfficheCb = pos >= indexStart && pos < (indexStart + maxItems);
		// Text size follows the interface setting but is capped at 34 dip.
		int sizetext = Math.min(mi.getSizeText(), 34);
		boolean bGoodSide = true;
		int idCLV = parent.getId();
		
		// Example: on page 6 to 11, lv_left shows 6, 8 and 10 while the other list shows 7, 9 and
		// 11.
		if(idCLV == R.id.lv_left){
			bGoodSide = (pos%2==0);
		}
		else{
			bGoodSide = (pos%2==1);
		}
		
        if(bAfficheCb && bGoodSide && d != null){
        	holder.ll_item.setVisibility(View.VISIBLE);
    		if((holder.cb_ring != null)){
    			holder.cb_ring.setChecked(ringSelected != null && d.getId().equals(ringSelected.getId()) ? true: false);
            	holder.cb_ring.setText(d.getTitle());
            	holder.cb_ring.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizetext);
    		}
    		
    		// Each bind attaches a fresh listener that holds this row's position, so a recycled
    		// row view always reports its current position.
    		v.setOnTouchListener(new OnTouchItemRing(pos));
        }else{
        	holder.ll_item.setVisibility(View.GONE);
        }
		
		return v;
	}
	
	@Override
	public void loadNext() {
		// With 14 items and maxItems 6, indexStart goes 0, 6, 12 and then stays at 12 because 18
		// is not below 14.
		if(indexStart + maxItems < listData.size()){
			indexStart += maxItems;
			notifyDataSetChanged();
		}
	}
	  
	@Override
	public void loadPrevious() {
		// Goes back only if a full page lies before indexStart, so indexStart never becomes
		// negative.
		if(indexStart >= maxItems){
			indexStart -= maxItems;
			notifyDataSetChanged();
		}
	}
	
	@Override
	public void loadNextMultiple() {
	//un seul à la fois
	}
	
	@Override
	public void loadPreviousMultiple() {
	//un seul à la fois
	}
	
	@Override
	public boolean ExistNext(){
		return (indexStart + maxItems < listData.size());
	}
	
	@Override
	public boolean ExistPrevious(){
		return (indexStart > 0);
	}
	
	@Override
	public void setTypeSelection(TypeSelection ts){
		this.typeSelection = ts;
	}
	
	@Override
	public List<StructRingtone> getItemSelected() {
		List<StructRingtone> l = new ArrayList<StructRingtone>();
		if(ringSelected != null){
			l.add(ringSelected);
		}
		return l; 
	}
	
	@Override
	public void loadList(final List<StructRingtone> l) {
		this.listData.clear();
		this.listData.addAll(l);
		GoToFirst();
	}
	
	@Override
	public void setItemSelected(List<StructRingtone> l) {
		ringSelected = null; 
		// Only the first element is kept, and an empty list clears the selection.
		if(l.size() > 0){
			ringSelected = l.get(0);
		}
	}
	
	@Override
	public void GoToFirst() {
		indexStart = 0;
		notifyDataSetChanged();
	}
	
	@Override
	public int getPageMax(){
		return pageMax;
	}
	
	@Override
	public int getPageCurrent(){
		// Example: 14 items with maxItems 6 gives 2, plus 1 for the remainder, so 3 pages; an
		// empty list also counts as 1 page. indexStart 12 gives page 3.
		pageMax = listData.size() / maxItems;
		if(listData.size()%maxItems != 0 || listData.size() == 0){
			pageMax++;
		}
		pageCurrent = indexStart / maxItems + 1;
		return pageCurrent;
	}
	
	public void setMaxItems(int nbMax){
		// Zero, negative or unchanged values are ignored, and indexStart is not realigned to the
		// new page size.
		if(this.maxItems != nbMax && nbMax > 0){
			this.maxItems = nbMax;
			notifyDataSetChanged();
		}
	}
	
	private class OnTouchItemRing implements View.OnTouchListener{
		private int position;
		private boolean JustChangeStat = false;
		private Handler handler = new Handler();
		private Runnable rChangeStat = new RChangeStat();

		public OnTouchItemRing(int position) {
			this.position = position;
		}
		
		public boolean onTouch(View v, MotionEvent event) {
			// Only ACTION_DOWN is consumed; every other action returns false.
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				try {
					StructRingtone ring = getItem(position);
					// Touching the ringtone that is already selected, or a null item, changes
					// nothing and only logs.
					if(ring != null && (ringSelected == null || !ring.getId().equals(ringSelected.getId()))){
						ringSelected = ring;
						notifyDataSetChanged();
					}else{
						GestionLog.logError("error CustomArayAdapterContact.OntouchItemContact.ontouch : pas d'image");
					}
					// The listener is called on every ACTION_DOWN, even when the selection did not
					// change or the item is null.
					if(onActionItem != null) onActionItem.OnTouchItem(ring);
				} catch (Exception e) {
					GestionLog.logError("Error CustomArrayAdapterContact.OnTouchItemContact.onTouch: " + e.getMessage());
				}
				return true;
			}else{
				return false;
			}
		}
		
		private class RChangeStat implements Runnable{
			public void run() {
				JustChangeStat = false;
			}
		}
	}
	
}
