/*
 * Edits the account's info RSS feeds as a tree of categories. listCurrent holds the entries of
 * category id_cat_parent and is shown through a GestionList that spreads them over two ListViews
 * with up and down buttons. The selected entry drives prepareInterface, which shows or hides the
 * open, activate, back and move buttons. Touch handlers open a category, go back to its parent,
 * toggle activation or swap an entry with its neighbour, and save each change through the account.
 * prepareInteraction must run first, prepareActionView reloads the current category, and after
 * each load a one-shot layout listener sizes the lists to the space available.
 */
package com.bratator.FacilotabS.gestionViews;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.gestionViews.InterfaceCustomArrayAdapter.TypeSelection;
import com.bratator.FacilotabS.gestionViews.ManagerInterface.TShowView;
import com.bratator.FacilotabS.util.GestionList;
import com.bratator.utils.GestionLog;
import com.bratator.utils.RSS.StructInfoRss;

import java.util.ArrayList;
import java.util.List;

public class ViewParamsNewsInfos implements InterfaceViews {
	private ManagerInterface miParams = null, mi = null;
		
	private View viewParamsNewsInfos = null;
	
    private Context ctx;
	
    private Button btn_add, btn_edit, btn_move_top, btn_move_low, btn_delete;
       
    private ImageButton ib_up, ib_down;
    
    private ListView lv_left_favori, lv_right_favori;
	
    private TextView tv_infos_any;
    
    private LinearLayout ll_apps_base;
    
    private CustomArrayAdapterParamsNewsInfos cam = null;
    
    private Dialog msg = null;
    
    private List<StructInfoRss> listCurrent;
    
    private GestionList<StructInfoRss> gl;
    
    /**
     * Category whose entries are listed; 0 is the root, and hideView returns to it.
     */
    private int id_cat_parent = 0;
    
	private boolean interactionLoaded = false;

	public ViewParamsNewsInfos(ManagerInterface mi, ManagerInterface miParams) {
		this.miParams = miParams;			
		this.mi = mi;
	}

	public boolean hasInteractionLoaded() {		
		return interactionLoaded;
	}

	public boolean prepareInteraction() {
		try {
			ctx = miParams.getContextInterface();
						
			viewParamsNewsInfos = miParams.getView(TShowView.tsvParamsNewsInfos);
			ib_up = (ImageButton) viewParamsNewsInfos.findViewById(R.id.ib_up);
			ib_down = (ImageButton) viewParamsNewsInfos.findViewById(R.id.ib_down);	
			
			lv_left_favori = (ListView) viewParamsNewsInfos.findViewById(R.id.lv_left_favori);
			lv_right_favori = (ListView) viewParamsNewsInfos.findViewById(R.id.lv_right_favori);
			
			btn_add = (Button)viewParamsNewsInfos.findViewById(R.id.btn_add);
			btn_edit = (Button)viewParamsNewsInfos.findViewById(R.id.btn_edit);
			btn_move_top = (Button)viewParamsNewsInfos.findViewById(R.id.btn_move_top);
			btn_move_low = (Button)viewParamsNewsInfos.findViewById(R.id.btn_move_low);
			btn_delete = (Button)viewParamsNewsInfos.findViewById(R.id.btn_delete);		
			
			tv_infos_any = (TextView) viewParamsNewsInfos.findViewById(R.id.tv_infos_any);
			
			ll_apps_base = (LinearLayout) viewParamsNewsInfos.findViewById(R.id.ll_apps_base); 
			
			// The adapter starts empty and GestionList fills it through loadlist.
			List<StructInfoRss> list = new ArrayList<StructInfoRss>();
			cam = new CustomArrayAdapterParamsNewsInfos(miParams.getContextInterface(), R.layout.item_params_app, list, miParams);
			// The handlers below only ever read the first selected item.
			cam.setTypeSelection(TypeSelection.tsUnique);
			cam.setOnEvent(new OnEventRss());	
			
			gl = new GestionList<StructInfoRss>(miParams.getActivityMain(), lv_left_favori, lv_right_favori, ib_up, ib_down, null, cam, miParams);
						
			btn_add.setOnTouchListener(new BtnTouchOpenFolder());			
			btn_edit.setOnTouchListener(new BtnTouchModifier());					
			btn_delete.setOnTouchListener(new BtnTouchPreviousFolder());
			btn_move_top.setOnTouchListener(new BtnTouchMoveTop());
			btn_move_low.setOnTouchListener(new BtnTouchMoveLow());
			
			// Stays empty until prepareActionView loads a category, so prepareInterface before
			// that shows the "no news" text.
			listCurrent = new ArrayList<StructInfoRss>();
			
			interactionLoaded = true;
			
			onChangeInterfaceParams();
			
		} catch (Exception e){
			GestionLog.logError("ViewParamsNewsInfos.prepareInteraction : " +e.getMessage());
		}
		
		return interactionLoaded;
	}

	public boolean prepareActionView() {
		boolean result = false;
		try {	
			prepareListRssInfos(id_cat_parent);						
			result = true;
		} catch (Exception e){
			GestionLog.logError("ViewParamsNewsInfos.prepareActionView : " +e.getMessage());
		}
		
		return result;
	}

	public void hideView() {
		id_cat_parent = 0;
		
	}

	public void onChangeLanguage() {
		try {
			
			btn_move_low.setText(R.string.btn_move_low);
			btn_move_top.setText(R.string.btn_move_top);
											
			// Texts are reapplied through prepareInterface for the current selection, or for null
			// when nothing is selected.
			if (gl.getItemSelected().size() > 0)
				prepareInterface(gl.getItemSelected().get(0));
			else 
				prepareInterface(null);
			
		} catch (Exception e){
			GestionLog.logError("ViewParamsNewsInfos.onChangeLanguage : " +e.getMessage());
		}
	}
	
	@Override
	public void onChangeInterfaceParams() {
		if (hasInteractionLoaded()) {
			// on met à jour la vue de l'application que si elle a été chargée 
		}
	}
	
	private void prepareInterface(StructInfoRss rss){
		// An empty list shows the message and hides the list container; ll_apps_base is visible
		// exactly when the message is hidden.
		tv_infos_any.setVisibility( listCurrent.size() == 0 ? View.VISIBLE :  View.GONE);
		tv_infos_any.setText(R.string.txt_any_news_infos);
		ll_apps_base.setVisibility(tv_infos_any.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
				
		btn_add.setText(R.string.txt_btn_open_folder);	
		// The open button appears only for an entry with a non-zero category id, which is what
		// BtnTouchOpenFolder needs to descend.
		btn_add.setVisibility(rss == null || rss.getId_category() == 0  ? View.INVISIBLE : View.VISIBLE);
		
		btn_edit.setVisibility(rss == null ? View.INVISIBLE : View.VISIBLE);
		// The label names the action a tap will perform: activate when the entry is inactive or
		// when none is selected, deactivate otherwise.
		btn_edit.setText(rss == null || !rss.isActivated() ? R.string.txt_btn_active_news_infos : R.string.txt_btn_deactive_news_infos);
		
		// Back is offered only inside a sub-category.
		btn_delete.setVisibility(id_cat_parent == 0 ? View.INVISIBLE : View.VISIBLE);
		btn_delete.setText(R.string.txt_btn_back);
		
		btn_move_low.setVisibility(rss == null ? View.INVISIBLE : View.VISIBLE);
		btn_move_top.setVisibility(rss == null ? View.INVISIBLE : View.VISIBLE);
		
	}
	
	private void prepareListRssInfos(int id_cat_parent){
		this.id_cat_parent = id_cat_parent;
		listCurrent = miParams.getAccountCurrent().getListRssInfos(this.id_cat_parent);
		
		if (listCurrent.size() > 0){
			List<StructInfoRss> listSelect = new ArrayList<StructInfoRss>();
			// The previous selection is kept only if it belongs to the new list; otherwise it is
			// cleared, so the buttons reset after moving to another category.
			if (gl.getItemSelected().size() > 0 && listCurrent.contains(gl.getItemSelected().get(0)))
				listSelect.add(gl.getItemSelected().get(0));
			gl.setItemSelected(listSelect);
			gl.loadlist(listCurrent);
			prepareInterface(listSelect.size() > 0 ? listSelect.get(0) : null);
		} else if (this.id_cat_parent != 0){
			prepareListRssInfos(0);
		} else {
			prepareInterface(null);
		}
		
		// A listener is added on every load; each one removes itself on the first layout that
		// reaches it.
		lv_left_favori.getViewTreeObserver().addOnGlobalLayoutListener(new OnUpdateSizeItems());
	}
	
	
	@Override
	public boolean setDataView(DatasView... params) {
		boolean result = true;
		
		return result;
	}
	
	private class OnEventRss implements CustomArrayAdapterParamsNewsInfos.OnEvent {

		@Override
		public void onChecked(boolean isChecked, StructInfoRss item) {
			
			try {
				// Unchecking passes null, which hides the buttons that need a selection.
				prepareInterface(isChecked ? item : null);
				
			} catch (Exception e) {
				GestionLog.logError("ViewParamsNewsInfos.OnEventSite.onChecked: " + e.getMessage());
			}		
		}		
	}

	
	private class BtnTouchOpenFolder implements OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN){									
				try {
					if (gl.getItemSelected().size() > 0){
						StructInfoRss rss = gl.getItemSelected().get(0);
						if (rss.getId_category() != 0)
							prepareListRssInfos(rss.getId_category());
					}
					
				} catch (Exception e) {
					GestionLog.logError("ViewParamsNewsInfos.BtnTouchOpenFolder.onTouch: " + e.getMessage());
				}
				return true;
			}
			return false;
		}		
	}
	private class BtnTouchModifier implements OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN){									
				try {
					if (gl.getItemSelected().size() > 0){		
						StructInfoRss rss= gl.getItemSelected().get(0);
						// The flag is flipped in place, the adapter redrawn and the change saved
						// before the button label is refreshed.
						rss.setActivated(!rss.isActivated());
						cam.notifyDataSetChanged();
						mi.getAccountCurrent().updateActiveRssInfo(rss);
						prepareInterface(rss);
					}	
				} catch (Exception e) {
					GestionLog.logError("ViewParamsNewsInfos.BtnTouchModifier.onTouch: " + e.getMessage());
				}
				return true;
			}
			return false;
		}		
	}
	private class BtnTouchPreviousFolder implements OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN){									
				try {
					if (id_cat_parent != 0){						
						// The account supplies the parent of the current category, and that
						// parent's entries are loaded.
						prepareListRssInfos(mi.getAccountCurrent().getIdCatParentRssInfos(id_cat_parent));
					}	
				} catch (Exception e) {
					GestionLog.logError("ViewParamsNewsInfos.BtnTouchPreviousFolder.onTouch: " + e.getMessage());
				}
				return true;
			}
			return false;
		}		
	}
	
	private class BtnTouchMoveTop implements OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN){									
				try {
					List<StructInfoRss> listSelect = gl.getItemSelected();
					if (listSelect.size() > 0){ 
						
						StructInfoRss rss1 = listSelect.get(0);
						// An entry at index 0 cannot move up. Example: with [A,B,C] and C
						// selected, C is removed from index 2 and inserted at 1, giving [A,C,B]; B
						// is then the neighbour, C and B swap their order values, and both are
						// saved.
						if (listCurrent.indexOf(rss1) > 0){
							// The insertion index is computed before remove runs, because Java
							// evaluates arguments left to right.
							listCurrent.add(listCurrent.indexOf(rss1) - 1, listCurrent.remove(listCurrent.indexOf(rss1)));
							gl.loadlist(listCurrent);
							int aIndex;
							StructInfoRss rss2;
							
							// After the move, the displaced neighbour sits just after rss1.
							aIndex = listCurrent.indexOf(rss1) + 1;
							rss2 = listCurrent.get(aIndex);
							aIndex = rss2.getOrder();
							rss2.setOrder(rss1.getOrder()); 
							rss1.setOrder(aIndex);
							mi.getAccountCurrent().updateActiveRssInfo(rss2);
							mi.getAccountCurrent().updateActiveRssInfo(rss1);
						}
					}					
				} catch (Exception e) {
					GestionLog.logError("ViewParamsNewsInfos.BtnTouchMoveTop.onTouch: " + e.getMessage());
				}
				return true;
			}
			return false;
		}		
	}
	
	private class BtnTouchMoveLow implements OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN){									
				try {
					List<StructInfoRss> listSelect = gl.getItemSelected();
					if (listSelect.size() > 0){ 
						
						StructInfoRss rss1 = listSelect.get(0);
						// The last entry cannot move down; the rest mirrors BtnTouchMoveTop.
						if (listCurrent.indexOf(rss1) < listCurrent.size() - 1){
							listCurrent.add(listCurrent.indexOf(rss1) + 1, listCurrent.remove(listCurrent.indexOf(rss1)));
							gl.loadlist(listCurrent);
							
							int aIndex;
							StructInfoRss rss2;
							
							// After the move, the displaced neighbour sits just before rss1.
							aIndex = listCurrent.indexOf(rss1) - 1;
							rss2 = listCurrent.get(aIndex);
							
							aIndex = rss2.getOrder();
							rss2.setOrder(rss1.getOrder());
							rss1.setOrder(aIndex);
							
							mi.getAccountCurrent().updateActiveRssInfo(rss2);
							mi.getAccountCurrent().updateActiveRssInfo(rss1);
						}
					}					
				} catch (Exception e) {
					GestionLog.logError("ViewParamsNewsInfos.BtnTouchMoveLow.onTouch: " + e.getMessage());
				}
				return true;
			}
			return false;
		}		
	}
	
	
	private class OnUpdateSizeItems implements OnGlobalLayoutListener {

		@Override
		public void onGlobalLayout() {
			try {
				
				// The listener removes itself first so the measurement runs once; it re-registers
				// when nb is 0 or on an exception, to retry on the next layout.
				lv_left_favori.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				if (lv_left_favori.getAdapter().getCount() > 0){
					
					// The first row is measured without constraints to get the height of one row.
					int aSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
				    View item = lv_left_favori.getAdapter().getView(0, null, lv_left_favori);
				    item.measure(aSpec, aSpec);
				    // Example: container height 400 and row height 60 give nb = 6, aHeight = 365
				    // and a padding of (400 - 365) / 2 = 17 at the top and bottom, with a cap of
				    // 12 items passed to the adapter.
				    int nb = ll_apps_base.getHeight() / item.getMeasuredHeight();
				    int aHeight = item.getMeasuredHeight() * nb + 5;
				    int aPadding = (ll_apps_base.getHeight() - aHeight) / 2;
				    
				
					ll_apps_base.setPadding(0, aPadding, 0, aPadding);
					
					cam.setMaxItems(nb * 2);
					
					// The up and down buttons are refreshed after the item cap changes.
					gl.gestionBtnUpDown();		
					
					// A container shorter than one row gives nb = 0, so sizing is tried again on
					// the next layout.
					if (nb == 0)
						lv_left_favori.getViewTreeObserver().addOnGlobalLayoutListener(this);	
				}
			} catch (Exception e) {
				lv_left_favori.getViewTreeObserver().addOnGlobalLayoutListener(this);	
				GestionLog.logWarning("Error ViewMailbox.OnUpdateSizeItems.onGlobalLayout: " + e.getMessage());				
			}
			
									
		}		
	}
	
	
}
