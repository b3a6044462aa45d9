/*
 * Shows StructBluetooth devices as a paged list of buttons, maxItems at a time from indexStart,
 * each with an icon chosen from the device's major class. Each label adds a connected or paired
 * status queried from ManagerBluetooth. Touching a button pairs an unpaired device, or connects a
 * paired one that can connect and is not yet connected. The button is styled as active in exactly
 * those cases. addItem and updateItem merge devices into listData, and paging works as in the
 * accounts adapter. getPageCurrent recomputes pageMax, and the selection methods keep no state.
 */
package com.bratator.FacilotabS.gestionViews;

import android.app.Dialog;
import android.bluetooth.BluetoothClass;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bratator.FacilotabS.R;
import com.bratator.utils.Bluetooth.ManagerBluetooth;
import com.bratator.utils.Bluetooth.StructBluetooth;
import com.bratator.utils.GestionLog;

import java.util.ArrayList;
import java.util.List;

public class CustomArrayAdapterParamsConnexionBluetooth extends InterfaceCustomArrayAdapter<StructBluetooth> {
	private Context ctx;

	private List<StructBluetooth> listData;
	private ManagerInterface mi;
	private ManagerInterface miParamsConnexionWifi;
	private TypeSelection typeSelection;
	private int indexStart = 0;
	/**
	 * Replaced in the constructor by a resource value, which must be positive for getPageCurrent.
	 */
	private int maxItems = 4;
	private int pageMax = 0;
	private int pageCurrent = 0;
	/**
	 * Device last touched, set in the touch handler.
	 */
	private StructBluetooth swiCurrent = null;
	private Dialog msg = null;
	private boolean isCancel = false;
	private List<StructBluetooth> listSelected;
	private ManagerBluetooth mManagerBluetooth;
	private Handler handler;

	public CustomArrayAdapterParamsConnexionBluetooth(Context context, int textViewResourceId, List<StructBluetooth> objects, ManagerInterface mi, ManagerInterface miParamsConnexionWifi, ManagerBluetooth mManagerBluetooth) {
		super(context, textViewResourceId, objects, mi);
		this.ctx = context;
		this.listData = objects;
		this.mManagerBluetooth = mManagerBluetooth;
		this.mi = mi;
		this.miParamsConnexionWifi = miParamsConnexionWifi;
		listSelected = new ArrayList<>();
		maxItems = ctx.getResources().getInteger(R.integer.MAX_ITEM_LIST_WIFI);
		swiCurrent = null;
		handler = new Handler();

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View aView = convertView;
		if (aView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			aView = inflater.inflate(R.layout.item_params_connexion, null);
		}

		ViewHolder holder = new ViewHolder();
		holder.iv_wifi = (ImageView) aView.findViewById(R.id.iv_wifi);
		holder.btn_wifi = (Button) aView.findViewById(R.id.btn_wifi);
		holder.ll_connexion = (LinearLayout) aView.findViewById(R.id.ll_connexion);

		StructBluetooth item = getItem(position);
		// Every row in the page is shown; there is no parity split and no null check on the item.
		if (position >= indexStart && position < indexStart + maxItems) {
			holder.ll_connexion.setVisibility(View.VISIBLE);

			if (holder.iv_wifi != null) {
				int typeDevice = item.getTypeDevice();
				switch (typeDevice) {
					// Major classes without a case here, such as imaging or wearable, fall through
					// to the unknown icon.
					case BluetoothClass.Device.Major.AUDIO_VIDEO:
						holder.iv_wifi.setImageDrawable(miParamsConnexionWifi.getDrawableFromAttrId(R.attr.icon_bt_audio));
						break;

					case BluetoothClass.Device.Major.PHONE:
						holder.iv_wifi.setImageDrawable(miParamsConnexionWifi.getDrawableFromAttrId(R.attr.icon_bt_phone));
						break;

					case BluetoothClass.Device.Major.COMPUTER:
						holder.iv_wifi.setImageDrawable(miParamsConnexionWifi.getDrawableFromAttrId(R.attr.icon_bt_computer));
						break;

					case BluetoothClass.Device.Major.PERIPHERAL:
						holder.iv_wifi.setImageDrawable(miParamsConnexionWifi.getDrawableFromAttrId(R.attr.icon_bt_input));
						break;

					default:
						holder.iv_wifi.setImageDrawable(miParamsConnexionWifi.getDrawableFromAttrId(R.attr.icon_bt_unknown));
						break;
				}
			}
			if (holder.btn_wifi != null) {
				try {
					boolean connected = mManagerBluetooth.isConnectedDevice(item);
					boolean allowConnected = mManagerBluetooth.canConnect(item);

					// Highlighted exactly when a touch would act, that is when the device is
					// unpaired or can connect but is not connected; otherwise the background is
					// transparent.
					if (!item.isAssociated() || (allowConnected && !connected)) {
						holder.btn_wifi.setBackground(mi.getDrawableFromAttrId(R.attr.btn_violet_light));
						holder.btn_wifi.setTextColor(mi.getColorFromAttrId(R.attr.color_txt_btn_pink_light));
					} else {
						holder.btn_wifi.setBackgroundResource(R.color.invisible);
						holder.btn_wifi.setTextColor(mi.getColorFromAttrId(R.attr.color_text));
					}
					// Connected takes precedence over paired; an unpaired device gets no suffix.
					String stateStatus = "";
					if (connected) {
						stateStatus = " " + mi.getStringFromId(R.string.info_connected);
					} else if(item.isAssociated()){
						stateStatus = " " + mi.getStringFromId(R.string.info_paired);
					}
					holder.btn_wifi.setText(item.getNameShow() + stateStatus);
				} catch (Exception ex) {
					// After a failure the button may keep the text and style of the view it was
					// recycled from.
					GestionLog.logError("Error CustomArrayAdapterParamsConnexionBt.getView : " + ex.getMessage());
				}

			}
			// A new listener is bound on each draw, carrying this row's position.
			holder.btn_wifi.setOnTouchListener(new OnTouchItemConnexion(position));

		} else {

			// Rows outside the page collapse rather than leaving the list.
			holder.ll_connexion.setVisibility(View.GONE);
		}
		return aView;
	}

	@Override
	public void loadNextMultiple() {
	}

	@Override
	public void loadNext() {
		// Example: 10 devices with maxItems 4 move indexStart from 0 to 4 to 8; at 8 the test is
		// 12 < 10, which is false, so it stops.
		if ((indexStart + maxItems) < listData.size()) {
			indexStart += maxItems;
			notifyDataSetChanged();
		}
	}

	@Override
	public void loadPreviousMultiple() {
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
	public List<StructBluetooth> getItemSelected() {
		// No selection is tracked for devices.
		return null;
	}

	@Override
	public void setItemSelected(List<StructBluetooth> listItem) {
	}

	@Override
	public void loadList(List<StructBluetooth> aLisData) {
		listData.clear();
		listData.addAll(aLisData);

		GoToFirst();
	}

	public void addItem(StructBluetooth aItem) {
		// The device is appended at the end, so it may land on a later page than the one shown.
		listData.add(aItem);
		notifyDataSetChanged();
	}

	public void updateItem(StructBluetooth aItem) {
		// Matching relies on StructBluetooth.equals; a found entry is updated in place through
		// copy and keeps its position.
		if (listData.indexOf(aItem) == -1) {
			addItem(aItem);
		} else {
			listData.get(listData.indexOf(aItem)).copy(aItem);
			notifyDataSetChanged();
		}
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
		pageMax = listData.size() / maxItems;
		// Example: 10 devices with maxItems 4 give 10/4 = 2 with remainder 2, so 3 pages; an empty
		// list counts as 1 page.
		if ((listData.size() % maxItems) != 0 || listData.size() == 0) {
			pageMax++;
		}
		pageCurrent = (indexStart / maxItems) + 1;
		return pageCurrent;
	}

	private class ViewHolder {
		LinearLayout ll_connexion;
		Button btn_wifi;
		ImageView iv_wifi;
	}

	private class OnTouchItemConnexion implements View.OnTouchListener {
		int position;

		public OnTouchItemConnexion(int position) {
			this.position = position;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				try {
					swiCurrent = getItem(position);

					// An unpaired device is paired. A paired device connects only when allowed and
					// not already connected, so touching a connected device does nothing.
					if (!swiCurrent.isAssociated()) {
						mManagerBluetooth.linkDevice(swiCurrent);
					} else {
						if (mManagerBluetooth.canConnect(swiCurrent) && !mManagerBluetooth.isConnectedDevice(swiCurrent)) {
							mManagerBluetooth.connectDevice(swiCurrent);
						}
					}

				} catch (Exception ex) {
					GestionLog.logError("Error CustomArrayAdapterParamsConnexionBt.OnTouchItemConnexion.onTouch: " + ex.getMessage());
				}

				// ACTION_DOWN is consumed even when linking or connecting failed and was logged.
				return true;
			}
			return false;
		}
	}
}
