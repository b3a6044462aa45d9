/*
 * Adapts a list of contact actions for two side-by-side list views that show one page at a time,
 * and turns a touch on a row into either a checkbox toggle or the action itself. getView binds
 * only rows inside the page window from indexStart to indexStart + maxItems whose position parity
 * matches the parent list, and hides all other rows. The touch listener reads typeSelection and
 * listSelected, the same state getView uses, so setTypeSelection and setItemSelected should be
 * called before the lists are drawn. The paging methods move indexStart by whole pages and call
 * notifyDataSetChanged to re-render.
 */
package com.bratator.FacilotabS.gestionViews;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.Contact.StructContact;
import com.bratator.FacilotabS.util.Contact.StructContactAction;
import com.bratator.FacilotabS.util.Mail.StructMessage;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.FacilotabS.util.StructFacilotab;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.ManagerPackageInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomArrayAdapterContactActions extends
		InterfaceCustomArrayAdapter<StructContactAction> {

	/**
	 * Moved only in whole steps of maxItems by loadNext and loadPrevious, and reset to 0 by
	 * GoToFirst.
	 */
	int indexStart = 0;
	int maxItems = 10;
	int pageMax = 0;
	int pageCurrent = 0;

	Context ctx;
	List<StructContactAction> listData;
	/**
	 * Rows ticked in multiple-selection mode; setItemSelected swaps in the caller's list by
	 * reference and the touch listener edits it in place, so the caller's list sees each toggle.
	 */
	List<StructContactAction> listSelected;
	ManagerInterface mi;
	InterfaceCustomArrayAdapter.TypeSelection typeSelection;
	/**
	 * Prefix of the per-row click key, with the row position appended; position 3 gives
	 * KEY_APP_SELECT_3.
	 */
	private final String KEY_APP_SELECT = "KEY_APP_SELECT_";

	private class ViewHolder {
		ImageView iv_app;
		TextView tv_app;
		CheckBox cb_app;
		LinearLayout ll_app;
	}

	public CustomArrayAdapterContactActions(Context context,
			int textViewResourceId, List<StructContactAction> listData,
			ManagerInterface mi) {
		super(context, textViewResourceId, listData, mi);
		this.ctx = context;
		this.listData = listData;
		this.mi = mi;
		this.listSelected = new ArrayList<StructContactAction>();
		// The field default of 10 is replaced here by the MAX_ITEM_LIST_APPS integer resource.
		maxItems = this.ctx.getResources().getInteger(
				R.integer.MAX_ITEM_LIST_APPS);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		// A row layout is inflated only when no recycled view is given; the view lookups below run
		// on every call either way.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.item_params_app, null);
		}
		try {

			vh = new ViewHolder();
			vh.iv_app = (ImageView) convertView.findViewById(R.id.iv_app);
			vh.tv_app = (TextView) convertView.findViewById(R.id.tv_app);
			vh.cb_app = (CheckBox) convertView.findViewById(R.id.cb_app);
			vh.ll_app = (LinearLayout) convertView.findViewById(R.id.ll_app);

			// Items of the current page are split between the left and right lists (even/odd positions)
			if (position >= indexStart
					&& position < (indexStart + maxItems)
					&& position
							% 2 == (((parent.getId() == R.id.lv_left_apps) || (parent
							.getId() == R.id.lv_left_compte)) ? 0 : 1)) {
				// Example with maxItems 10 after one loadNext: indexStart is 10, so the left lists
				// show positions 10, 12, 14, 16, 18, any other parent shows 11 to 19 odd, and
				// positions outside 10 to 19 are hidden.
				vh.ll_app.setVisibility(View.VISIBLE);
				StructContactAction item = getItem(position);
				// The context is set on the item before getTextShow and getIcon are called on it
				// below.
				item.setContext(mi.getContextInterface());

				// Single-selection rows are styled as buttons: mail and phone-message actions get
				// the message background, call actions the agenda background, and any other sender
				// type the default.
				if (typeSelection == InterfaceCustomArrayAdapter.TypeSelection.tsUnique) {
					if (item.getTSender() == StructContact.typeSender.tsMail
							|| item.getTSender() == StructContact.typeSender.tsPhone) {
						vh.ll_app.setBackground(mi
								.getDrawableFromAttrId(R.attr.bg_MessageF));
					} else if (item.getTSender() == StructContact.typeSender.tsPhoneCall) {
							vh.ll_app.setBackground(mi
									.getDrawableFromAttrId(R.attr.bg_AgendaF));
					} else {
						vh.ll_app.setBackground(mi.getDrawableFromAttrId(R.attr.bg_default));
					}
					// si le layout possede des marges : on les change.
					if (vh.ll_app.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
						// The same margin goes on all four sides, and requestLayout makes the
						// changed params take effect.
						ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) vh.ll_app
								.getLayoutParams();
						int margins = mi
								.getDimensionFromId(R.dimen.layout_margin_top_btn_home);
						params.setMargins(margins, margins, margins, margins);
						vh.ll_app.requestLayout();
					}
				}

				if (item != null) {
					if (vh.tv_app != null) {
						if (typeSelection == InterfaceCustomArrayAdapter.TypeSelection.tsUnique) {
							// Text size is capped at 30 times the size coefficient: with
							// getSizeText 40 and coefficient 1.5 the cap is 45, so 40 is used;
							// with coefficient 1 the size becomes 30.
							float sText = Math.min(mi.getSizeText(),
									(mi.getSizeTextCoef() * 30));
							vh.tv_app.setTextSize(
									TypedValue.COMPLEX_UNIT_DIP, sText);
							vh.tv_app.setLines(3);
						}
						vh.tv_app.setText(item.getTextShow());
					}

					if (vh.iv_app != null) {
						if (typeSelection == InterfaceCustomArrayAdapter.TypeSelection.tsUnique) {
							// The icon is forced into a square of this height on both axes, with
							// horizontal padding from the button margin while the existing
							// vertical padding is kept.
							int maxOptionsHeight = mi
									.getDimensionFromId(R.dimen.maxHeight_image_contact__params);
							vh.iv_app.setMaxHeight(maxOptionsHeight);
							vh.iv_app.setMinimumHeight(maxOptionsHeight);
							vh.iv_app
									.setPadding(
											mi.getDimensionFromId(R.dimen.layout_margin_button),
											vh.iv_app.getPaddingTop(),
											mi.getDimensionFromId(R.dimen.layout_margin_button),
											vh.iv_app.getPaddingBottom());
							vh.iv_app.getLayoutParams().height = maxOptionsHeight;
							vh.iv_app.getLayoutParams().width = maxOptionsHeight;
						}
						vh.iv_app.setImageDrawable(item.getIcon());
					}

					if (vh.cb_app != null) {
						// The checkbox state is rebuilt from listSelected on every bind, since a
						// recycled row may still carry another item's check.
						if (typeSelection == InterfaceCustomArrayAdapter.TypeSelection.tsMultiple) {
							vh.cb_app.setVisibility(View.VISIBLE);
							if (listSelected.contains(item)) {
								vh.cb_app.setChecked(true);
							} else
								vh.cb_app.setChecked(false);
						} else {
							vh.cb_app.setVisibility(View.GONE);
						}
					}
					// A new listener holding this position replaces the one a recycled view may
					// still carry from an earlier position.
					convertView.setOnTouchListener(new OnTouchItemApp(position));
				}
			} else {
				vh.ll_app.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			// A failure while binding is only logged, and the row is returned as far as it got
			// bound.
			GestionLog.logError("Error CustomArrayAdapterContactActions.getView : "
					+ e.getMessage());
		}
		return convertView;
	}

	private class OnTouchItemApp implements View.OnTouchListener {
		int position = 0;

		public OnTouchItemApp(int position) {
			this.position = position;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only the press event acts, and only when both the row's own click key and the
			// general click flag allow it; other events return false so they are not consumed.
			if (event.getAction() == MotionEvent.ACTION_DOWN
					&& mi.canClick(KEY_APP_SELECT + position)
					&& mi.canClick()) {
				try {
					// The row key is switched off before the action runs, so a second press on the
					// same row fails the canClick check above until that key is enabled again.
					mi.setCanClick(false, KEY_APP_SELECT + position);

					StructContactAction item = getItem(position);
					// In multiple mode a touch toggles the item in listSelected and mirrors it on
					// the row's checkbox; any other mode, including a typeSelection never set,
					// runs the item's action.
					if (typeSelection == InterfaceCustomArrayAdapter.TypeSelection.tsMultiple) {
						CheckBox cb = (CheckBox) v.findViewById(R.id.cb_app);
						if (listSelected.contains(item)) {
							listSelected.remove(item);
							cb.setChecked(false);
						} else {
							listSelected.add(item);
							cb.setChecked(true);
						}
					} else {
						// Single
						StructContact.typeSender tSender = item.getTSender();

						// Mail and phone-message senders both open the message writer; sender
						// types without a case do nothing but still reach the OnItemTouch callback
						// below.
						switch (tSender) {
						case tsMail:
							startWriteMessage(item);
							break;

						case tsPhone:
							startWriteMessage(item);
							break;

						case tsPhoneCall:
							startPhoneCall(item);
							break;

						case tsSkype:
							startSkypeCall(item);
							break;

						case tsAppsCall:
							startAppCall(item);
							break;

						default:
							break;
						}
					}
					// The callback fires after toggles and actions alike, but not when the action
					// threw, since the exception skips it.
					if (onEventAction != null)
						onEventAction.OnItemTouch();

				} catch (Exception e) {
					GestionLog.logError("Error CustomArrayAdapterContactActions.OnTouchItemApp.onTouch: "
							+ e.getMessage());
				}

				// The press is consumed once the guard passed, even when the action failed.
				return true;
			}
			return false;
		}

		/**
		 * Lors d'un appel / chat, si on déclenche l'action sans que l'app ne
		 * soit installé, proposer de l'installer
		 */
		private void prepareMsgAppLaunchUninstalled(StructContactAction action) {
			// Only the right (yes) button gets a function, which opens the store page for the
			// action's app; the left (no) button has a label only.
			Map<Integer, Integer> btns = new HashMap<Integer, Integer>();
			btns.put(R.string.BTN_POS_RIGHT, R.string.BTN_YES);
			btns.put(R.string.BTN_POS_LEFT, R.string.BTN_NO);

			Map<Integer, GestionMessage.Function> functions = new HashMap<Integer, GestionMessage.Function>();
			functions.put(R.string.BTN_POS_RIGHT, new ActionInstall(
					action));

			mi.showMessage(null,
					mi.getStringFromId(R.string.txt_launch_app_uninstalled),
					btns, functions, false, false);
		}

		private void startPhoneCall(StructContactAction action) {
			ManagerPackageInfo.startCallPhone(mi.getActivityMain(),
					action.getData());

		}

		private void startAppCall(StructContactAction action) {
			// A contact holding only the action's phone number decides whether the call can start;
			// when it cannot and the action's package is missing, the install prompt is shown,
			// otherwise nothing happens.
			StructContact sc = new StructContact(mi.getActivityMain());
			sc.setPhone(action.getPhone());

			if (sc.canTakeCall(action, true)) {
				sc.startCall(action);
			}
			// si l'app n'est pas installée : proposer de l'installer
			else if (!ManagerPackageInfo.isPackageInstalled(
					mi.getContextInterface(), action.getPackage_name()))
				prepareMsgAppLaunchUninstalled(action);

		}

		private void startSkypeCall(StructContactAction action) {
			// When the video conversation does not start and the Skype package is missing, the
			// install prompt is shown; a failed start with the package present does nothing more.
			if (!mi.getFacilotab()
					.getGestionSkype()
					.startConversationVideo(action.getMime_type()))

				// si l'app n'est pas installée : proposer de l'installer
				if (!ManagerPackageInfo.isPackageInstalled(
						mi.getContextInterface(), "com.skype.raider")) {
					prepareMsgAppLaunchUninstalled(action);
				}
		}

		private void startWriteMessage(final StructContactAction item)
				throws Exception {
			List<StructContact> dataTo = mi.getAccountCurrent()
					.getListContacts(StructAccount.TContactSelect.tcsMessages);

			List<StructContact> listContact = new ArrayList<StructContact>();
			StructContact scCurrent = new StructContact(
					mi.getActivityMain());
			// Data containing an @ becomes the recipient's email, anything else its phone number.
			if (item.getData().contains("@"))
				scCurrent.setEmail(item.getData());
			else
				scCurrent.setPhone(item.getData());
			// If the account's message contacts hold an equal contact, that stored entry is used
			// instead so its other details go to the writer.
			if (dataTo.contains(scCurrent)) {
				listContact.add(dataTo.get(dataTo.indexOf(scCurrent)));
			} else {
				listContact.add(scCurrent);
			}

			if (listContact.size() > 0) {
				// The writer view gets three payloads: the current message info with contact
				// status, the one-recipient list, and a new message for the account's mail; a
				// check command is sent afterwards.
				mi.showView(
						ManagerInterface.TShowView.tsvWriteMessage,
						new InterfaceViews.DatasView(ViewWriteMessage.TDataWriteMessage.tdwmInfoMessageCurrent,
								ViewWriteMessage.TStatutMessage.tsmContact,
								true), new InterfaceViews.DatasView(
								ViewWriteMessage.TDataWriteMessage.tdwmSelectedContacts,
								listContact), new InterfaceViews.DatasView(
								ViewWriteMessage.TDataWriteMessage.tdwmDataMessage,
								new StructMessage(mi.getAccountCurrent()
										.getMailNorm(), mi
										.getContextInterface())));
				StructFacilotab.sendCmdForceStartCheck(mi
						.getContextInterface());
			}
		}

		/**
		 * Runs when the user accepts the install prompt and opens the store page for the Skype
		 * package or for the action's own package; other sender types, and app calls without a
		 * package name, do nothing.
		 */
		private class ActionInstall implements GestionMessage.Function {
			StructContactAction sca = null;

			public ActionInstall(StructContactAction sca) {
				this.sca = sca;
			}

			@Override
			public void runFunction() {
				switch (sca.getTSender()) {
				case tsSkype:
					ManagerPackageInfo
							.openMarketApps("com.skype.raider", mi
									.getContextInterface(), mi.getFacilotab()
									.getManagerAnalytics());
					break;
				case tsAppsCall:
					if (sca.getPackage_name() != null) {
						ManagerPackageInfo
								.openMarketApps(sca.getPackage_name(),
										mi.getContextInterface(), mi
												.getFacilotab()
												.getManagerAnalytics());
					}

					break;

				default:
					break;
				}

			}

		}
	}

	@Override
	public void GoToFirst() {
		indexStart = 0;
		// loadList relies on this reset to page one after refilling the data.
		notifyDataSetChanged();
	}

	@Override
	public void loadNext() {
		// Advances only while a later page exists: with 25 items and maxItems 10, indexStart goes
		// 0, 10, 20, then 30 < 25 fails and it stays on 20.
		if ((indexStart + maxItems) < listData.size()) {
			indexStart += maxItems;
			notifyDataSetChanged();
		}
	}

	@Override
	public void loadPrevious() {
		// Steps back a full page while one fits, such as 20 to 10 to 0; at 0 nothing changes.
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
	public void setItemSelected(List<StructContactAction> listSelected) {
		// The given list is kept by reference, not copied, so later touches change the caller's
		// list; the redraw is skipped when there is no data.
		this.listSelected = listSelected;
		if (listData.size() > 0)
			notifyDataSetChanged();
	}

	@Override
	public void setTypeSelection(TypeSelection tSelection) {
		typeSelection = tSelection;
	}

	@Override
	public List<StructContactAction> getItemSelected() {
		return this.listSelected;
	}

	@Override
	public void loadList(List<StructContactAction> newData) {
		// The list is refilled in place rather than replaced, so the object handed to the
		// constructor stays the one in use.
		listData.clear();
		listData.addAll(newData);
		GoToFirst();
	}

	// ************** Actions/ events********** //

	public interface OnEventAction {
		/**
		 * Called after each row press that passes the click guard, in both selection modes.
		 */
		void OnItemTouch();
	}

	private OnEventAction onEventAction = null;

	public void setOnEventAction(OnEventAction onEvent) {
		this.onEventAction = onEvent;
	}

	@Override
	public int getPageMax() {
		return pageMax;
	}

	@Override
	public int getPageCurrent() {
		return pageCurrent;
	}

	@Override
	public void loadNextMultiple() {

	}

	@Override
	public void loadPreviousMultiple() {

	}

	public void setMaxItems(int maxitems) {
		// Zero, negative and unchanged sizes are ignored; indexStart is left as is, so it may stop
		// being a multiple of the new page size.
		if (this.maxItems != maxitems && maxitems > 0) {
			this.maxItems = maxitems;
			notifyDataSetChanged();
		}
	}
}
