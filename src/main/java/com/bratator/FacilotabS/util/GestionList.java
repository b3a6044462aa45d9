/*
 * Drives a paged list: the adapter cam holds the items and the current page, and this class binds
 * it to one or two ListViews, puts touch listeners on the up/down buttons (and the optional jump
 * buttons) and refreshes the screen after each move. Each touch handler locks its button through
 * mi.canClick/setCanClick under its own key, asks cam to change page, then calls gestionBtnUpDown,
 * which in turn calls gestionPage. loadlist and GoToFirst also arm a one-shot layout listener that
 * calls notifyDataSetChanged once the left list shows items.
 */
package com.bratator.FacilotabS.util;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.gestionViews.InterfaceCustomArrayAdapter;
import com.bratator.FacilotabS.gestionViews.ManagerInterface;
import com.bratator.utils.GestionLog;

import java.util.List;

public class GestionList<T> {
	/**
	 * Prefix joined with "up", "down", "upmulti" or "downmulti", so each button has its own click
	 * lock in mi.
	 */
	private final String KEY_CONTROLE_MOVE_ITEMS_LIST = "key_controle_list";
	private ImageButton ib_up = null, ib_down = null, ib_up2 = null, ib_down2 = null;
	private ListView lv_left = null, lv_right = null;
	private TextView tv_page = null;
	private InterfaceCustomArrayAdapter<T> cam;
	private ManagerInterface mi;
	private OnUpdateList onUpdateList = new OnUpdateList();
	private EventList onEventList = null;
	
	public interface EventList {
		void OnRefreshButtons(boolean isChange);
	}

	
	/**
	 * Both ListViews get the same adapter and show the same data; ib_up and ib_down must not be
	 * null because their listeners are set without a check.
	 */
	public GestionList(Activity activity, ListView lv_left, ListView lv_right, ImageButton ib_up, ImageButton ib_down, 
			TextView tv_page, InterfaceCustomArrayAdapter<T> cam, ManagerInterface mi) {
		this.ib_up = ib_up;
		this.ib_down = ib_down;
		this.lv_left = lv_left;
		this.lv_right = lv_right;
		this.tv_page = tv_page;
		this.cam = cam;
		if (lv_left != null) {
			this.lv_left.setAdapter(cam);
			this.lv_left.setSelection(0);
		}
		if (this.lv_right != null) {
			this.lv_right.setAdapter(cam);
		}
		
		this.mi = mi;
		
		this.ib_up.setOnTouchListener(new OnBtnPreviousTouch());
		this.ib_down.setOnTouchListener(new OnBtnNextTouch());
	}
	
	/**
	 * Same as the first constructor, plus jump buttons; ib_up2 and ib_down2 must also be non-null,
	 * and having both turns on the jump branch of gestionBtnUpDown.
	 */
	public GestionList(Activity activity, ListView lv_left, ListView lv_right, ImageButton ib_up, ImageButton ib_down, 
			TextView tv_page, InterfaceCustomArrayAdapter<T> cam, ManagerInterface mi, ImageButton ib_up2, ImageButton ib_down2) {
		this.ib_up = ib_up;
		this.ib_down = ib_down;
		this.ib_up2 = ib_up2;
		this.ib_down2 = ib_down2;
		this.lv_left = lv_left;
		this.lv_right = lv_right;
		this.tv_page = tv_page;
		this.cam = cam;
		if (lv_left != null) {
			this.lv_left.setAdapter(cam);
			this.lv_left.setSelection(0);
		}
		if (this.lv_right != null) {
			this.lv_right.setAdapter(cam);
		}
		
		this.mi = mi;
		
		this.ib_up.setOnTouchListener(new OnBtnPreviousTouch());
		this.ib_down.setOnTouchListener(new OnBtnNextTouch());
		this.ib_up2.setOnTouchListener(new BtnTouchUpMulti());
		this.ib_down2.setOnTouchListener(new BtnTouchDownMulti());
	}

	
	public void setOnEventList(EventList eventList) {
		onEventList = eventList;
	}

	/**
	 * The selection lives in the adapter; buttons are refreshed afterwards in case the selection
	 * changes what cam reports.
	 */
	public void setItemSelected(List<T> listItemSelected) {
		cam.setItemSelected(listItemSelected);
		gestionBtnUpDown();
	}

	public List<T> getItemSelected() {
		return cam.getItemSelected();
		
	}

	/**
	 * INVISIBLE rather than GONE keeps each button's layout space. Jump buttons appear only two or
	 * more pages from an end: on page 3 of 5 both show, since 3 > 2 and 5 - 3 = 2 > 1; on page 4
	 * of 5 the down jump hides, since 5 - 4 = 1.
	 */
	public void gestionBtnUpDown() {
		if (cam.ExistNext())
			ib_down.setVisibility(View.VISIBLE);
		else
			ib_down.setVisibility(View.INVISIBLE);
		if (cam.ExistPrevious())
			ib_up.setVisibility(View.VISIBLE);
		else
			ib_up.setVisibility(View.INVISIBLE);
		
		if (ib_up2 != null && ib_down2 != null) {
			int pageCurrent = cam.getPageCurrent();
			int pageMax = cam.getPageMax();
			// Si la page actionnée est la deuxième page ou moins, on n'affiche pas
			// les boutons 'jump' vers la page précédente.
			if (cam.ExistPrevious() && pageCurrent > 2)
				ib_up2.setVisibility(View.VISIBLE);
			else
				ib_up2.setVisibility(View.INVISIBLE);	

			// Si la page actionnée est l'avant-dernière page ou plus, on n'affiche pas
			// les boutons 'jump' vers la page suivante.
			if (cam.ExistNext() && (pageMax - pageCurrent) > 1)
				ib_down2.setVisibility(View.VISIBLE);
			else
				ib_down2.setVisibility(View.INVISIBLE);
			
			// Reports true when at least one navigation button is visible, so the listener can
			// show or hide the navigation area.
			if (onEventList != null)
				onEventList.OnRefreshButtons((ib_down.getVisibility() == View.VISIBLE || ib_up.getVisibility() == View.VISIBLE||
						ib_up2.getVisibility() == View.VISIBLE || ib_down2.getVisibility() == View.VISIBLE));
		} else {
			if (onEventList != null)
				onEventList.OnRefreshButtons((ib_down.getVisibility() == View.VISIBLE || ib_up.getVisibility() == View.VISIBLE));
		}		
		gestionPage();
	}


	/**
	 * Fills the info_pages format with the current and max page through mi; with no label it does
	 * nothing.
	 */
	public void gestionPage() {
		if (tv_page != null) {
			int pageCurrent = cam.getPageCurrent();
			int pageMax = cam.getPageMax();
			
			tv_page.setText(mi.getFormatString(mi.getContextInterface().getResources().getString(R.string.info_pages), pageCurrent, pageMax));
		}
	}

	public void GoToFirst() {
		if (lv_left != null) {
			// Removing before adding keeps repeated calls from registering the same listener
			// twice.
			lv_left.getViewTreeObserver().removeOnGlobalLayoutListener(onUpdateList);
			lv_left.getViewTreeObserver().addOnGlobalLayoutListener(onUpdateList);
		}
		
		cam.GoToFirst();
		gestionBtnUpDown();
	}


	public void loadlist(List<T> listItems) {
		if (lv_left != null) {
			lv_left.getViewTreeObserver().removeOnGlobalLayoutListener(onUpdateList);
			lv_left.getViewTreeObserver().addOnGlobalLayoutListener(onUpdateList);
		}

		cam.loadList(listItems);
		gestionBtnUpDown();
	}

	private class OnBtnPreviousTouch implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			try {
				// Only ACTION_DOWN acts and consumes the event; the lock is set to false here and
				// never released in this class, so re-enabling is left to mi.
				if (event.getAction() == MotionEvent.ACTION_DOWN &&	mi.canClick(KEY_CONTROLE_MOVE_ITEMS_LIST + "up")) {
					mi.setCanClick(false, KEY_CONTROLE_MOVE_ITEMS_LIST + "up");

					cam.loadPrevious();
					gestionBtnUpDown();
					return true;
				}

			} catch (Exception e) {
				// Any exception is logged and the event falls through to false, unconsumed.
				GestionLog.logError("error GestionList.OnBtnPreviousTouch : " + e.getMessage());
			}
			return false;
		}
	}

	private class OnBtnNextTouch implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			try {

				if (event.getAction() == MotionEvent.ACTION_DOWN &&
						mi.canClick(KEY_CONTROLE_MOVE_ITEMS_LIST + "down")) {
					mi.setCanClick(false, KEY_CONTROLE_MOVE_ITEMS_LIST + "down");

					cam.loadNext();
					gestionBtnUpDown();

					return true;
				}

			} catch (Exception e) {
				GestionLog.logError("error GestionList.OnBtnNextTouch : " + e.getMessage());
			}
			return false;
		}
	}
	
	//================ Boutons pour navigation dans une liste multi-pages ================//
	private class BtnTouchUpMulti implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Unlike the single-step handlers, a failure inside the try still returns true, so the
			// event is consumed.
			if (event.getAction() == MotionEvent.ACTION_DOWN && mi.canClick(KEY_CONTROLE_MOVE_ITEMS_LIST + "upmulti")) {
				try{
					mi.setCanClick(false, KEY_CONTROLE_MOVE_ITEMS_LIST + "upmulti");
					cam.loadPreviousMultiple();
					gestionBtnUpDown();
				} catch (Exception e) {
					GestionLog.logError("Error GestionList.BtnTouchUpMulti.onTouch: " + e.getMessage());
				}
				return true;
			} else
				return false;
		}
	}
	
	private class BtnTouchDownMulti implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN && mi.canClick(KEY_CONTROLE_MOVE_ITEMS_LIST + "downmulti")) {
				try{
					mi.setCanClick(false, KEY_CONTROLE_MOVE_ITEMS_LIST + "downmulti");
					cam.loadNextMultiple();
					gestionBtnUpDown();
				} catch (Exception e) {
					GestionLog.logError("Error GestionList.BtnTouchDownMulti.onTouch: " + e.getMessage());
				}
				return true;
			} else
				return false;
		}
	}
	
	/**
	 * One-shot listener: it removes itself first, then notifies the adapter if the left list has
	 * items, otherwise re-registers to retry on the next layout pass. It is only added when
	 * lv_left is non-null.
	 */
	private class OnUpdateList implements ViewTreeObserver.OnGlobalLayoutListener {
		@Override
		public void onGlobalLayout() {
			try {
				lv_left.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				if (lv_left.getAdapter().getCount() > 0)
					cam.notifyDataSetChanged();
				else
					lv_left.getViewTreeObserver().addOnGlobalLayoutListener(this);
			} catch (Exception e) {
				GestionLog.logError("Error GestionList.OnUpdateList.onGlobalLayout: " + e.getMessage());
			}
		}
	}
}
