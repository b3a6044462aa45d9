/*
 * Shows StructAccount entries in two side-by-side lists, a page of maxItems at a time starting at
 * indexStart, with even positions in the left list and odd positions in the right. getView draws
 * only the rows in the current page whose parity matches the parent list, ticks the one equal to
 * compteSelected and attaches a touch listener. A touch either opens a password screen or goes
 * through setItemSelected, switchAccount and a refresh of the parameter views. Rows outside the
 * page stay in the list but are set GONE. getPageCurrent also recomputes pageMax, so getPageMax is
 * stale until getPageCurrent has run.
 */
package com.bratator.FacilotabS.gestionViews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.utils.GestionLog;

import java.util.ArrayList;
import java.util.List;

public class CustomArrayAdapterParamsComptes extends InterfaceCustomArrayAdapter<StructAccount> {
	Context ctx;
	List<StructAccount> listData;
	ManagerInterface mi;
	ManagerInterface miParams;
	TypeSelection typeSelection;
	/**
	 * Checkbox of the row last drawn or touched as selected; setItemSelected unchecks it directly
	 * in unique-selection mode.
	 */
	CheckBox cbSelected = null;
	/**
	 * Index in listData of the first item on the current page, moved in steps of maxItems.
	 */
	int indexStart = 0;
	int maxItems = 8;
	int pageMax = 0;
	int pageCurrent = 0;
	StructAccount compteSelected = null;
	/**
	 * Reused by the touch handler to pass a single account to setItemSelected.
	 */
	List<StructAccount> listSelected;

	public CustomArrayAdapterParamsComptes(Context context, int textViewResourceId, List<StructAccount> objects, ManagerInterface miWifi, ManagerInterface miParamsConnexionWifi) {
		super(context, textViewResourceId, objects, miWifi);
		this.ctx = context;
		this.listData = objects;
		this.mi = miWifi;
		this.miParams = miParamsConnexionWifi;
		listSelected = new ArrayList<>();
		// Must be positive, since getPageCurrent divides by it.
		maxItems = ctx.getResources().getInteger(R.integer.MAX_ITEM_LIST_COMPTES);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View aView = convertView;
		if (aView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			aView = inflater.inflate(R.layout.item_params_comptes, null);
		}

		// A new holder is built on every call, so the views are looked up afresh each time.
		ViewHolder holder = new ViewHolder();
		holder.tv_compte = (TextView) aView.findViewById(R.id.tv_compte);
		holder.cb_compte = (CheckBox) aView.findViewById(R.id.cb_compte);
		holder.ll_compte = (LinearLayout) aView.findViewById(R.id.ll_compte);
		holder.rl_info_unseen_message = (RelativeLayout) aView.findViewById(R.id.rl_info_unseen_message);
		holder.tv_info_unseen_message = (TextView) aView.findViewById(R.id.tv_info_unseen_message);

		StructAccount item = getItem(position);

		// Even positions are shown in the left list, odd positions in the right one
		if (position >= indexStart && position < indexStart + maxItems && item != null && (position % 2 == (parent.getId() == R.id.lv_left_compte ? 0 : 1))) {
			// Example: with indexStart 8 and maxItems 8, positions 8 to 15 are in the page; the
			// left list shows 8, 10, 12 and 14, and the right list shows 9, 11, 13 and 15.
			holder.ll_compte.setVisibility(View.VISIBLE);
			if (holder.tv_compte != null) {
				if (item.isMailDemo()) {
					holder.tv_compte.setText(mi.getStringFromId(R.string.first_name_demo));
				} else {
					// In this branch isMailDemo is false, so the flag reduces to whether the
					// account is not a temporary mail.
					holder.tv_compte.setText(item.getNameShow(!item.isMailDemo() && !item.isMailTemp(mi.getActivityMain())));
				}
			}
			if (holder.cb_compte != null) {
				if (item.equals(compteSelected)) {
					holder.cb_compte.setChecked(true);
					// Kept so that a later selection change can uncheck this box without a redraw.
					cbSelected = holder.cb_compte;
				} else {
					holder.cb_compte.setChecked(false);
				}
			}
			if (holder.rl_info_unseen_message != null) {
				int count = item.getNbMsgUnseen();
				// The badge shows only for a positive count and is hidden otherwise.
				if (count > 0 && holder.tv_info_unseen_message != null) {
					holder.rl_info_unseen_message.setVisibility(View.VISIBLE);
					holder.tv_info_unseen_message.setText(String.valueOf(count));
				} else {
					holder.rl_info_unseen_message.setVisibility(View.GONE);
				}
			}
			aView.setOnTouchListener(new OnTouchItemCompte(position));

		} else {
			holder.ll_compte.setVisibility(View.GONE);
		}
		return aView;
	}

	private class ViewHolder {
		TextView tv_compte;
		CheckBox cb_compte;
		LinearLayout ll_compte;
		RelativeLayout rl_info_unseen_message;
		TextView tv_info_unseen_message;
	}

	private class OnTouchItemCompte implements View.OnTouchListener {
		int position;

		public OnTouchItemCompte(int position) {
			this.position = position;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only ACTION_DOWN is consumed; every other action returns false so it passes on.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				try {
					StructAccount current = getItem(position);
					if (current != null) {
						// Accounts that need a password open the access screen carrying this
						// account instead of being selected.
						if (mi.needPasswordParams(current, true)) {
							mi.setCanClick(true);
							mi.showView(ManagerInterface.TShowView.tsvAccessParams, new InterfaceViews.DatasView[]{new InterfaceViews.DatasView(ViewParameters.TIntiParams.tipDefault), new InterfaceViews.DatasView(current)});
						} else {
							listSelected.clear();
							listSelected.add(current);
							// setItemSelected must run first because switchAccount reads
							// compteSelected. If this account is already selected, it leaves
							// things unchanged, and the same account is switched to again.
							setItemSelected(listSelected);
							mi.getFacilotab().switchAccount(compteSelected);

							CheckBox aCheckBox = (CheckBox) v.findViewById(R.id.cb_compte);
							cbSelected = aCheckBox;

							miParams.refreshViewCurrent(false);
							mi.setDataView(ManagerInterface.TShowView.tsvParameters, new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipRefreshTitle), new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipRefreshBtnDeconnect));
						}
					}
				} catch (Exception ex) {
					// The touch is still consumed after a logged failure.
					GestionLog.logError("Error CustomArrayAdapterParamsComptes.OnTouchItemCompte.onTouch: " + ex.getMessage());
				}
				return true;
			}
			return false;
		}
	}

	@Override
	public void loadNext() {
		// Example: 20 items with maxItems 8 move indexStart from 0 to 8 to 16; at 16 the test is
		// 24 < 20, which is false, so it stops.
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
	public void loadNextMultiple() {

	}

	@Override
	public void loadPreviousMultiple() {

	}

	@Override
	public boolean ExistNext() {
		return (indexStart + maxItems) < listData.size();
	}

	@Override
	public boolean ExistPrevious() {
		return indexStart > 0;
	}

	@Override
	public void setTypeSelection(TypeSelection aType) {
		typeSelection = aType;
	}

	@Override
	public List<StructAccount> getItemSelected() {
		// This local shadows the field and always holds one element, which is null when nothing
		// has been selected.
		List<StructAccount> listSelected = new ArrayList<>();

		listSelected.add(compteSelected);
		return listSelected;
	}

	@Override
	public void setItemSelected(List<StructAccount> listItem) {
		if (listItem != null && listItem.size() > 0) {
			// Only the first element is used; selecting the current account again causes no
			// redraw.
			if (!listItem.get(0).equals(compteSelected)) {

				try {
					// Only unique mode unchecks the previous box at once; the redraw below then
					// sets every visible box again.
					if (typeSelection == TypeSelection.tsUnique) {
						if (cbSelected != null && cbSelected.isChecked()) {
							cbSelected.setChecked(false);
						}
					}
				} catch (Exception ex) {
					GestionLog.logError("Error CustomArrayAdapterParamsComptes.setItemSelected: " + ex.getMessage());
				}

				compteSelected = listItem.get(0);

				notifyDataSetChanged();
			}
		}
	}

	@Override
	public void loadList(List<StructAccount> aLisData) {
		listData.clear();
		listData.addAll(aLisData);

		GoToFirst();
	}

	@Override
	public void GoToFirst() {
		indexStart = 0;
		notifyDataSetChanged();
	}

	@Override
	public int getPageMax() {
		return pageMax;
	}

	@Override
	public int getPageCurrent() {
		// Example: 20 items with maxItems 8 give 20/8 = 2 with remainder 4, so 3 pages; indexStart
		// 16 gives page 3. An empty list counts as 1 page.
		pageMax = listData.size() / maxItems;
		if((listData.size() % maxItems) != 0  ||  listData.size() ==0) {
			pageMax++;
		}
		pageCurrent = (indexStart / maxItems) + 1;
		return pageCurrent;
	}

	public void setMaxItems(int aMaxItems) {
		// Values that are unchanged, zero or negative are ignored.
		if (maxItems != aMaxItems && aMaxItems > 0) {
			maxItems = aMaxItems;
			notifyDataSetChanged();
		}
	}
}
