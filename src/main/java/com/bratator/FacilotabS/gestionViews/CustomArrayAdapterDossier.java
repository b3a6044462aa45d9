/*
 * Shows folder names across two list views one page at a time and keeps one selected name, drawn
 * as a checked box. getView binds only rows inside the page window that match the parent's parity,
 * ticks the row whose text equals selectionData ignoring case, and remembers that row's checkbox
 * and text view. A touch refills listSelected with the touched name and passes it through
 * setItemSelected, which unticks the old row and redraws, then reports the name through OnEvent.
 * Page counts are computed only when getPageCurrent is called.
 */
package com.bratator.FacilotabS.gestionViews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.utils.GestionLog;

import java.util.ArrayList;
import java.util.List;

public class CustomArrayAdapterDossier extends InterfaceCustomArrayAdapter<String> {

	/**
	 * Name currently selected, with an empty string meaning none; rows are matched against it
	 * ignoring case.
	 */
	String selectionData = "";
	/**
	 * Checkbox and text view of the last row drawn or touched as selected, used by setItemSelected
	 * to untick the old row right away.
	 */
	CheckBox cbSelected = null;
	TextView tvSelected = null;

	int indexStart = 0;
	int maxItems = 10;
	int pageMax = 0;
	int pageCurrent = 0;

	Context ctx;
	List<String> listData;
	List<String> listSelected;
	ManagerInterface mi;
	InterfaceCustomArrayAdapter.TypeSelection typeSelection;

	private class ViewHolder {
		TextView tv_dossier;
		CheckBox cb_dossier;
		LinearLayout ll_dossier;
	}

	public CustomArrayAdapterDossier(Context context, int textViewResourceId, List<String> listData, ManagerInterface mi) {
		super(context, textViewResourceId, listData, mi);
		this.ctx = context;
		this.listData = listData;
		this.mi = mi;
		this.listSelected = new ArrayList<String>();
		// The page size comes from the MAX_ITEM_LIST_DOSSIER resource, replacing the field default
		// of 10.
		maxItems = this.ctx.getResources().getInteger(R.integer.MAX_ITEM_LIST_DOSSIER);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.item_folder_compte, null);
		}

		vh = new ViewHolder();
		vh.tv_dossier = (TextView) convertView.findViewById(R.id.tv_dossier);
		vh.cb_dossier = (CheckBox) convertView.findViewById(R.id.cb_dossier);
		vh.ll_dossier = (LinearLayout) convertView.findViewById(R.id.ll_dossier);

		// Items of the current page are split between the left and right lists (even/odd positions)
		if (position >= indexStart && position < (indexStart + maxItems)
				&& position % 2 == ((parent.getId() == R.id.lv_left) ? 0 : 1)) {
			// Example: with maxItems 6 and indexStart 0, the list with id lv_left shows positions
			// 0, 2, 4 and any other parent shows 1, 3, 5.
			vh.ll_dossier.setVisibility(View.VISIBLE);
			String item = getItem(position);
			if (item != null) {
				if (vh.tv_dossier != null)
					vh.tv_dossier.setText(item);

				if (vh.cb_dossier != null) {
					// Every bound row is either ticked or unticked here, so a recycled row cannot
					// keep another name's check.
					if (item.equalsIgnoreCase(selectionData)) {
						vh.cb_dossier.setChecked(true);
						cbSelected = vh.cb_dossier;
						tvSelected = vh.tv_dossier;
					} else
						vh.cb_dossier.setChecked(false);
				}
				convertView.setOnTouchListener(new OnTouchItemDossier(position));
			}
		} else {
			vh.ll_dossier.setVisibility(View.GONE);
		}
		return convertView;
	}

	private class OnTouchItemDossier implements View.OnTouchListener {
		int position = 0;

		public OnTouchItemDossier(int position) {
			this.position = position;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				try {
					// listSelected is refilled in place before being passed to setItemSelected, so
					// that call gets the list it already holds; the checkbox is then ticked
					// directly so the touch shows at once.
					listSelected.clear();
					listSelected.add(getItem(position));
					setItemSelected(listSelected);
					CheckBox cb = (CheckBox) v.findViewById(R.id.cb_dossier);
					TextView tv = (TextView) v.findViewById(R.id.tv_dossier);
					cb.setChecked(true);
					cbSelected = cb;
					tvSelected = tv;
					// The callback fires on every press, even when the touched name was already
					// selected.
					if (onEvent != null)
						onEvent.onTouch(getItem(position));
				} catch (Exception e) {
					GestionLog.logError("Error CustomArrayAdapterDossier.OnTouchItemDossier.onTouch: " + e.getMessage());
				}

				return true;
			}

			return false;
		}
	}

	@Override
	public void loadNext() {
		// Moves on only while items remain past the current page; with 15 items and maxItems 10 it
		// goes from 0 to 10 and stops.
		if ((indexStart + maxItems) < listData.size()) {
			indexStart += maxItems;
			notifyDataSetChanged();
		}
	}

	@Override
	public void loadPrevious() {
		if (indexStart >= maxItems) {
			indexStart -= maxItems;
			notifyDataSetChanged();
		}
	}

	@Override
	public boolean ExistNext() {
		boolean canNext = ((indexStart + maxItems) < listData.size());
		return canNext;
	}

	@Override
	public boolean ExistPrevious() {
		return (indexStart > 0);
	}

	@Override
	public void setTypeSelection(TypeSelection tSelection) {
		this.typeSelection = tSelection;
	}

	@Override
	public List<String> getItemSelected() {
		return listSelected;
	}

	@Override
	public void setItemSelected(List<String> listName) {
		// Acts only when the first name differs from the current selection, compared here with
		// case-sensitive equals; a null list is ignored and an empty one clears the selection.
		if (listName != null && listName.size() > 0 && !listName.get(0).equals(selectionData)) {
			try {
				// In single mode the previously ticked box is unticked only if its row still shows
				// the old selection, since a recycled row may now hold another name.
				if (typeSelection == InterfaceCustomArrayAdapter.TypeSelection.tsUnique) {
					if (cbSelected != null && cbSelected.isChecked()) {
						if (tvSelected != null) {
							if (tvSelected.getText().toString().equalsIgnoreCase(selectionData))
								cbSelected.setChecked(false);
						}
					}
				}
			} catch (Exception e) {
				GestionLog.logError("Error CustomArrayAdapterDossier.setItemSelected: " + e.getMessage());
			}

			// Only the first name becomes the selection, even when more are given.
			selectionData = listName.get(0);
			this.listSelected = listName;
			notifyDataSetChanged();
		} else if (listName != null && listName.size() == 0) {
			selectionData = "";
			this.listSelected = listName;
			notifyDataSetChanged();
		}
	}

	@Override
	public void loadList(List<String> newData) {
		listData.clear();
		listData.addAll(newData);
		GoToFirst();
	}

	@Override
	public void GoToFirst() {
		indexStart = 0;
		notifyDataSetChanged();
	}

	// ************** Actions/ events********** //

	public interface OnEvent {
		void onTouch(String data);
	}

	private OnEvent onEvent = null;

	public void setOnEvent(OnEvent onEvent) {
		this.onEvent = onEvent;
	}

	@Override
	public int getPageMax() {
		return pageMax;
	}

	@Override
	public int getPageCurrent() {
		// pageMax is rounded up and is at least 1: 25 items with maxItems 10 give 2 plus 1 for the
		// remainder, so 3, and 0 items give 1; getPageMax returns the value from the last call
		// here.
		pageMax = (listData.size() / maxItems);

		if ((listData.size() % maxItems) != 0 || listData.size() == 0)
			pageMax++;
		// Pages count from 1, so indexStart 20 with maxItems 10 is page 3.
		pageCurrent = (indexStart / maxItems) + 1;
		return pageCurrent;
	}

	@Override
	public void loadNextMultiple() {

	}

	@Override
	public void loadPreviousMultiple() {

	}

}
