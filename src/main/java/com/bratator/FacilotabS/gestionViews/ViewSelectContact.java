/*
 * Runs a screen for picking the recipients of a message, either from the current account's
 * contacts or by typing addresses. prepareInteraction binds the widgets once. The manager then
 * passes the selection, message, mode and go-to-first flag through setDataView, and each
 * prepareActionView rebuilds the filtered contact list and hands it to GestionList to page across
 * two list views. The write and switch buttons check typed addresses one after another through
 * chained CheckValidEmail callbacks before merging them into the selection. In show-contact mode
 * the write button instead toggles a contact filter stored in preferences.
 */
package com.bratator.FacilotabS.gestionViews;

import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.gestionViews.InterfaceCustomArrayAdapter.TypeSelection;
import com.bratator.FacilotabS.gestionViews.ManagerInterface.TShowView;
import com.bratator.FacilotabS.gestionViews.ViewContact.TStatusContact;
import com.bratator.FacilotabS.gestionViews.ViewWriteMessage.TDataWriteMessage;
import com.bratator.FacilotabS.gestionViews.ViewWriteMessage.TStatutMessage;
import com.bratator.FacilotabS.util.Contact.StructContact;
import com.bratator.FacilotabS.util.GestionList;
import com.bratator.FacilotabS.util.Mail.StructMessage;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.FacilotabS.util.StructPartner;
import com.bratator.FacilotabS.util.StructPartner.TColorInterface;
import com.bratator.utils.CheckValidEmail;
import com.bratator.utils.CheckValidEmail.OnResult;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.SharedInfosPrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class ViewSelectContact implements InterfaceViews {
	/**
	 * Keys that setDataView accepts as the type of each DatasView; every key except tacNoAction
	 * reads its payload from the first data element.
	 */
	public enum TActionContact {
		tacSelectedContact,
		tacMessage,
		tacNoAction,
		tacTypeSelectContact,
		tacGoToFirst
	}
	/**
	 * Display modes applied by switchSelectCtcs; hideView resets the mode to tscContacts, so
	 * tscContacts is the starting mode on each new visit unless setDataView sets another.
	 */
	public enum TSelectContacts {
		tscContacts,
		tscCustoms,
		tscShowContact
	}
	public enum TFilterContact {
		tfcAll,
		tfcCloseHelping
	} 
	
	private ManagerInterface mi = null;
	
	/**
	 * Both the write-message and switch handlers pass this key to canClick, so closing it with
	 * setCanClick(false, key) in one handler also gates the other.
	 */
	private final String KEY_CONTROL_SWITCH_BTN = "key_controle_switch_select_ctcs";
	
	private View viewSelectContact = null;
	
	private LinearLayout ll_welcome = null;
	private LinearLayout ll_content_lists_btns = null;
	private LinearLayout ll_btns_nav = null;
	private LinearLayout ll_select_ctcs = null;
	private LinearLayout ll_add_ctcs = null;
	
	private Button btn_add_modify_contact = null;
	private Button btn_write_a_message = null;
	private Button btn_switch_select_ctcs = null;
	
	private EditText et_mail = null;
	
	private ListView lv_itemcontact1 = null;
	private ListView lv_itemcontact2 = null;
	
	private ImageButton ib_up = null;
	private ImageButton ib_down = null;
	private ImageButton ib_up1 = null;
	private ImageButton ib_down1 = null;
	
	private TextView tv_text_infos = null;
	private TextView tv_title_add_contact = null;
	private TextView tv_page = null;
	
	/**
	 * Pages the contacts across lv_itemcontact1 and lv_itemcontact2 with the up/down buttons and
	 * tracks checked items; it is created in prepareInteraction.
	 */
	GestionList<StructContact> gestionList;
	
	/**
	 * Contacts to show as checked: setDataView fills it, handlers refresh it from
	 * gestionList.getItemSelected() before leaving the screen, and UpdateView reapplies it after
	 * layout.
	 */
	List<StructContact> listSelected = new ArrayList<StructContact>();
	
	/**
	 * Addresses parsed from et_mail when a button is pressed; EventVerifyEmails finds its position
	 * with indexOf in this list, so the chain relies on the contents staying the same until the
	 * last check returns.
	 */
	private List<StructContact> listCtcsCustoms = null;
	
	/**
	 * Message received through tacMessage and passed to the write screen as tdwmDataMessage; it
	 * stays null if none was given.
	 */
	StructMessage msgToSend = null;
	
	private TSelectContacts tSelectContacts = TSelectContacts.tscContacts;
	
	/**
	 * The single dialog this screen has open; maskMessageCurrent dismisses it before another one
	 * is shown.
	 */
	private Dialog msgShow = null;
	
	private CustomArrayAdapterContact cam = null;
	/**
	 * One instance created in prepareInteraction, so the listener can remove exactly itself after
	 * each registration in prepareActionView.
	 */
	private OnGlobalLayoutListener globalLayoutListener;
	
	/**
	 * Filter passed to getListContacts. Both selection modes force tcsMessages, while
	 * tscShowContact loads it from preferences and the write button toggles it.
	 */
	private StructAccount.TContactSelect tFilterContact = StructAccount.TContactSelect.tcsAll;
	
	/**
	 * One-shot request: the next prepareActionView jumps to the first page and clears it.
	 */
	private boolean goToFirst = false;
	
	/**
	 * Becomes true only after every widget is bound; onChangeInterfaceParams does nothing until
	 * then.
	 */
	private boolean interactionLoaded = false;
	
	public ViewSelectContact(final ManagerInterface mi) {
		this.mi = mi;
	}
	
	@Override
	public boolean hasInteractionLoaded() {
		return interactionLoaded;
	}

	@Override
	public boolean prepareInteraction() {
		try {
			// Every lookup below depends on this view; any exception while binding is caught and
			// leaves interactionLoaded false.
			viewSelectContact = mi.getView(TShowView.tsvSelectContact);
			
			
			ll_welcome = (LinearLayout) viewSelectContact.findViewById(R.id.ll_welcome);
			ll_welcome.setOnTouchListener(new BtnTouchAccueil());
			ll_welcome.setContentDescription(mi.getFormatString(mi.getStringFromId(R.string.prefixe_accessibility_elmt), mi.getStringFromId(R.string.accueil)));
			
			ll_content_lists_btns = (LinearLayout) viewSelectContact.findViewById(R.id.ll_content_lists_btns);
			ll_btns_nav = (LinearLayout) viewSelectContact.findViewById(R.id.ll_btns_nav);
			ll_select_ctcs = (LinearLayout) viewSelectContact.findViewById(R.id.ll_select_ctcs);
			ll_add_ctcs = (LinearLayout) viewSelectContact.findViewById(R.id.ll_add_ctcs);
			
			lv_itemcontact1 = (ListView) viewSelectContact.findViewById(R.id.lv_itemcontact1);
			lv_itemcontact2 = (ListView) viewSelectContact.findViewById(R.id.lv_itemcontact2);
			
			btn_write_a_message = (Button) viewSelectContact.findViewById(R.id.btn_write_a_message);
			btn_write_a_message.setOnTouchListener(new BtnTouchWriteMessage());
			
			btn_add_modify_contact = (Button) viewSelectContact.findViewById(R.id.btn_add_modify_contact);
			btn_add_modify_contact.setOnTouchListener(new BtnTouchAddEditCtcs());
			
			btn_switch_select_ctcs = (Button) viewSelectContact.findViewById(R.id.btn_switch_select_ctcs);
			btn_switch_select_ctcs.setOnTouchListener(new BtnTouchSwitchSelectCtcs());
			
			et_mail = (EditText) viewSelectContact.findViewById(R.id.et_mail);
			
			ib_up = (ImageButton) viewSelectContact.findViewById(R.id.ib_up);
			ib_down = (ImageButton) viewSelectContact.findViewById(R.id.ib_down);
			ib_up1 = (ImageButton) viewSelectContact.findViewById(R.id.ib_up1);
			ib_down1 = (ImageButton) viewSelectContact.findViewById(R.id.ib_down1);
			
			// tv_text_infos holds the title view; switchSelectCtcs writes the mode title into it.
			tv_text_infos = (TextView) viewSelectContact.findViewById(R.id.tv_title_select_contact);
			tv_title_add_contact = (TextView) viewSelectContact.findViewById(R.id.tv_title_add_contact);
			tv_page = (TextView) viewSelectContact.findViewById(R.id.tv_page);
			
			// The adapter starts empty; the real contacts arrive through gestionList.loadlist in
			// prepareActionView.
			List<StructContact> list = new ArrayList<StructContact>();
			
			cam = new CustomArrayAdapterContact(mi.getContextInterface(), R.layout.item_contact, list, mi);
			// Multiple selection is the default; switchSelectCtcs switches to unique selection in
			// show-contact mode.
			cam.setTypeSelection(TypeSelection.tsMultiple);
			gestionList = new GestionList<StructContact>(mi.getActivityMain(), lv_itemcontact1, lv_itemcontact2, ib_up, ib_down, 
					tv_page, cam, mi, ib_up1, ib_down1);
			
			globalLayoutListener = new UpdateView();
			
			// Set before onChangeInterfaceParams, which would otherwise return early without
			// styling.
			interactionLoaded = true;
			onChangeInterfaceParams();
			return true;
		} catch (Exception e) {
			GestionLog.logError("Error ViewSelectContact.prepareInteraction : " + e.getMessage());
		}
		return interactionLoaded;
	}
	
	/**
	 * Reapplies the listSelected check marks once the list has laid out. Removing itself first
	 * makes it run once per registration rather than on every later layout pass.
	 */
	private class UpdateView implements OnGlobalLayoutListener {
		@Override
		public void onGlobalLayout() {
			try {
				lv_itemcontact1.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				gestionList.setItemSelected(listSelected);
		    } catch (Exception e) {
				GestionLog.logError("Error ViewSelectContact.UpdateView.onGlobalLayout: " + e.getMessage());
			}
		}
	}

	@Override
	public boolean prepareActionView() {
		try {
			ll_select_ctcs.setVisibility(View.VISIBLE);
			ll_add_ctcs.setVisibility(View.GONE);
			
			// Drops addresses parsed on an earlier visit; the button handlers rebuild this list
			// from et_mail on each press.
			if (listCtcsCustoms != null) {
				listCtcsCustoms.clear();
			}
			
			// Must run before getListContacts below, because it sets tFilterContact for the
			// current mode.
			switchSelectCtcs(tSelectContacts);
			preparePositionBtnNavigation();
			
			// A negative getTypeFondEcran selects the photo background colour; zero or above
			// selects the classic one.
			if (mi.getAccountCurrent().getParams().getParamsPerso().getTypeFondEcran() < 0) {
				tv_text_infos.setBackgroundColor(mi.getColorFromAttrId(R.attr.background_myAdressEmail_photo));
				tv_title_add_contact.setBackgroundColor(mi.getColorFromAttrId(R.attr.background_myAdressEmail_photo));
				tv_page.setBackgroundColor(mi.getColorFromAttrId(R.attr.background_myAdressEmail_photo));
			} else {
				tv_text_infos.setBackgroundColor(mi.getColorFromAttrId(R.attr.background_myAdressEmail_classic));
				tv_title_add_contact.setBackgroundColor(mi.getColorFromAttrId(R.attr.background_myAdressEmail_classic));
				tv_page.setBackgroundColor(mi.getColorFromAttrId(R.attr.background_myAdressEmail_classic));
			}
			
			// Only show-contact mode, where this button carries the filter label, gets the minimum
			// width from dimens; the other modes reset it to 0.
			btn_write_a_message.setMinimumWidth((tSelectContacts == TSelectContacts.tscShowContact ? mi.getDimensionFromId(R.dimen.min_width_btn_filter_ctc) : 0));
			
			// The size is capped at 30 times the coefficient: getSizeText 40 with coefficient 1.0
			// gives min(40, 30) = 30 dip, while coefficient 1.5 raises the cap to 45, so 40 is
			// kept.
			tv_text_infos.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.min(mi.getSizeText(), mi.getSizeTextCoef() * 30.0f));
			tv_title_add_contact.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.min(mi.getSizeText(), mi.getSizeTextCoef() * 30.0f));
			et_mail.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.min(mi.getSizeText(), mi.getSizeTextCoef() * 30.0f));

			// UpdateView removes itself on its first callback, so the selection is reapplied once
			// per display.
			lv_itemcontact1.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
			
			// Copied into a new list so that the additions below leave the account's list
			// unchanged.
			List<StructContact> list = new ArrayList<StructContact>(mi.getAccountCurrent().getListContacts(tFilterContact));
			
			// Selected contacts missing from the filtered list, such as typed addresses, are
			// appended so they stay visible and checked. contains uses StructContact.equals, and
			// the list is re-sorted only when something was appended in this way.
			if (listSelected != null && listSelected.size() > 0) {
				for (StructContact sc : listSelected) {
					if (!list.contains(sc)) {
						list.add(sc);
					}
				}
				Collections.sort(list);
			}
			
			gestionList.loadlist(list);
			
			// Reset before the jump so it happens only for this display.
			if (goToFirst) {
				goToFirst = false;
				gestionList.GoToFirst();
			}
			
			return true;
		} catch (Exception e) {
			GestionLog.logError("Error ViewSelectContact.prepareActionView : " + e.getMessage());
		}
		return false;
	}

	@Override
	public boolean setDataView(DatasView... dataviews) {
		try {
			if (dataviews != null && dataviews.length > 0) {
				for (DatasView data : dataviews) {
					if (data.getTypeDatas() instanceof TActionContact) {
						Object[] objs = null;
						
						switch ((TActionContact)data.getTypeDatas()) {
						case tacSelectedContact:
							objs = data.getDatas();
							if (objs != null && objs.length > 0) {
								// Cleared before the type check, so a non-ArrayList payload leaves
								// listSelected empty as well as returning false.
								listSelected.clear();
								if (objs[0] instanceof ArrayList<?>) {
									// The element type is not checked here; only the outer
									// ArrayList type is checked.
									listSelected.addAll((ArrayList<StructContact>)objs[0]);
								} else {
									return false;
								}
								objs = null;
							} else {
								return false;
							}
							break;
						case tacMessage:
							objs = data.getDatas();
							if (objs != null && objs.length > 0) {
								// goToFirst is requested whenever the mode is not show-contact,
								// even for a payload that is not a message; only after that does a
								// non-message payload return false.
								boolean isMessage = objs[0] instanceof StructMessage;
								if (isMessage) {
									msgToSend = (StructMessage) objs[0];
									objs = null;
								}
								
								if (tSelectContacts != TSelectContacts.tscShowContact) {
									goToFirst = true;
								}
								
								if (!isMessage) {
									return false;
								}
							} else {
								return false;
							}
							break;
						case tacNoAction:
							break;
						case tacTypeSelectContact:
							objs = data.getDatas();
							if (objs != null && objs.length > 0) {
								if (objs[0] != null) {
									// Only stored here; the mode takes effect at the next
									// prepareActionView. A payload of another type throws
									// ClassCastException, and the catch below turns it into false.
									tSelectContacts = (TSelectContacts)objs[0];;
									objs = null;
								} else {
									return false;
								}
							} else {
								return false;
							}
							break;
						case tacGoToFirst:
							objs = data.getDatas();
							if (objs != null && objs.length > 0) {
								if (objs[0] != null) {
									// Casting and unboxing throw for a non-Boolean payload; the
									// catch below returns false.
									goToFirst = (Boolean)objs[0];;
									objs = null;
								} else {
									return false;
								}
							} else {
								return false;
							}
							break;
						default:
							return false;
						}
					} else {
						return false;
					}
				}
			}
		} catch (Exception e) {
			GestionLog.logError("Error ViewSelectContact.setDataView : " + e.getMessage());
			return false;
		}
		return true;
	}

	@Override
	public void hideView() {
		et_mail.setText("");
		tSelectContacts = TSelectContacts.tscContacts;
		mi.hideKeyboard();
	}

	@Override
	public void onChangeLanguage() {
		try {
			btn_add_modify_contact.setText(R.string.add_modify_contact);
			
			TextView tv_welcome = (TextView) ll_welcome.findViewById(R.id.tv_welcome);
			tv_welcome.setText(R.string.accueil);
			
			// The label offers the other mode: tscContacts offers temporary addresses, and any
			// other mode offers the return to selection.
			btn_switch_select_ctcs.setText((tSelectContacts == TSelectContacts.tscContacts ? R.string.btn_switch_add_temp_ctcs : R.string.btn_switch_select_ctcs));
			tv_title_add_contact.setText(R.string.txt_add_ctc_temp);
		} catch (Exception e) {
			GestionLog.logError("Error ViewSelectContact.onChangeLanguage : " + e.getMessage());
		}
	}

	@Override
	public void onChangeInterfaceParams() {
		// prepareInterfaceStyle reads viewSelectContact, which is only set once prepareInteraction
		// has finished.
		if (!hasInteractionLoaded()) {
			return;
		}
    	prepareInterfaceStyle();
	}
	
	/**
	 * Recolours the menu layer of ll_top with the partner's tpiColorMenu value. With no partner or
	 * no such entry the layout keeps its own colour, and an unexpected drawable type fails a cast
	 * that is then logged.
	 */
	private void prepareInterfaceStyle() {
		try {
			StructPartner sp = mi.getFacilotab().getPartner();
			if (sp != null) {
				if (sp.getListParamsInterface() != null) {
				 if (sp.getListParamsInterface().containsKey(TColorInterface.tpiColorMenu)) {
					LinearLayout llMenu = (LinearLayout) viewSelectContact.findViewById(R.id.ll_top);
					LayerDrawable bitmaps =  (LayerDrawable) llMenu.getBackground(); 
					GradientDrawable fond = (GradientDrawable) bitmaps.findDrawableByLayerId(R.id.background_menu);
					fond.setColor(sp.getListParamsInterface().get(TColorInterface.tpiColorMenu));
				 }
				}
			}
		} catch (Exception e){
			GestionLog.logError("Error ViewSelectContact.prepareInterfaceStyle : " + e.getMessage());
		}
	}
	
	/**
	 * Stores the mode and sets the visible panel, title, selection type, button labels and
	 * keyboard state to match it.
	 */
	private void switchSelectCtcs(TSelectContacts newTSelectContacts) {
		tSelectContacts = newTSelectContacts;
		switch (tSelectContacts) {
		case tscContacts:
			tFilterContact = StructAccount.TContactSelect.tcsMessages;
			tv_text_infos.setText(R.string.title_select_contact);
			cam.setTypeSelection(TypeSelection.tsMultiple);
			btn_switch_select_ctcs.setVisibility(View.VISIBLE);
			btn_write_a_message.setText(R.string.write_a_message);
			
			ll_add_ctcs.setVisibility(View.GONE);
			ll_select_ctcs.setVisibility(View.VISIBLE);
			// Shown when the account permits adding recipients or needPasswordParams returns
			// false; otherwise INVISIBLE, which keeps its space in the layout.
			btn_add_modify_contact.setVisibility((mi.getAccountCurrent().getParams().getParamsPerso().isPermitAddDest() || !mi.needPasswordParams(mi.getAccountCurrent(), false) ? View.VISIBLE : View.INVISIBLE));
			btn_switch_select_ctcs.setText(R.string.btn_switch_add_temp_ctcs);
			
			mi.hideKeyboard();
			break;
		case tscCustoms:
			tFilterContact = StructAccount.TContactSelect.tcsMessages;
			btn_switch_select_ctcs.setVisibility(View.VISIBLE);
			btn_write_a_message.setText(R.string.write_a_message);
			
			ll_add_ctcs.setVisibility(View.VISIBLE);
			ll_select_ctcs.setVisibility(View.GONE);
			btn_add_modify_contact.setVisibility(View.INVISIBLE);
			btn_switch_select_ctcs.setText(R.string.btn_switch_select_ctcs);
			
			// The field is made focusable and focused first so that the keyboard opens on et_mail.
			et_mail.setFocusable(true);
			et_mail.setFocusableInTouchMode(true);
			et_mail.requestFocus();
			ManagerInterface.showKeyboard(et_mail);
			break;
		case tscShowContact:
			// The saved filter is read first because the button label below depends on it.
			loadFilterContact();
			tv_text_infos.setText(mi.getStringFromId(R.string.title_show_contact));
			cam.setTypeSelection(TypeSelection.tsUnique);
			btn_switch_select_ctcs.setVisibility(View.GONE);
			// The label names the other filter: with tcsAll the button offers btn_filter_close,
			// and otherwise btn_filter_all.
			btn_write_a_message.setText(mi.getStringFromId(tFilterContact == StructAccount.TContactSelect.tcsAll ? R.string.btn_filter_close : R.string.btn_filter_all));
			
			ll_add_ctcs.setVisibility(View.GONE);
			ll_select_ctcs.setVisibility(View.VISIBLE);
			btn_add_modify_contact.setVisibility((mi.getAccountCurrent().getParams().getParamsPerso().isPermitAddDest() || !mi.needPasswordParams(mi.getAccountCurrent(), false) ? View.VISIBLE : View.INVISIBLE));
			
			mi.hideKeyboard();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Acts on ACTION_DOWN and returns false, so the touch is not consumed.
	 */
	private class BtnTouchAccueil implements LinearLayout.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent m) {
            switch (m.getAction()) {
            case MotionEvent.ACTION_DOWN:
                try {
                	// Reopens the general click gate before navigating to the home screen.
                	mi.setCanClick(true);	
                	mi.showView(TShowView.tsvAccueil);
                } catch (Exception e) {
                	GestionLog.logError("Error ViewSelectContact.BtnTouchAccueil.onTouch: " + e.getMessage());
				}
            	break;
            case MotionEvent.ACTION_UP:
                break;
            }
            return false;
        }
    }
	
	/**
	 * Saves the current checks into listSelected so they travel to the contact screen;
	 * tscNextViewValid carries this screen and its current mode as the place to return to.
	 */
	private class BtnTouchAddEditCtcs implements android.widget.LinearLayout.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent m) {
            switch (m.getAction()) {
            case MotionEvent.ACTION_DOWN:
            	try {
            		listSelected = gestionList.getItemSelected();
            		
            		mi.showView(TShowView.tsvContact,
            				new DatasView(TStatusContact.tscListCtc, listSelected),
            				new DatasView(TStatusContact.tscNewContact, true),
            				new DatasView(TStatusContact.tscNextViewValid, TShowView.tsvSelectContact, tSelectContacts));
				} catch (Exception e) {
					GestionLog.logError("ViewSelectContact.BtnTouchAddEditCtcs.onTouch: " + e.getMessage());
				}
            	break;
            case MotionEvent.ACTION_UP:
                break;
            }
            return false;
        }
    }
	
	/**
	 * Opens the write screen in the selection modes; in show-contact mode it toggles the contact
	 * filter.
	 */
	private class BtnTouchWriteMessage implements android.widget.LinearLayout.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent m) {
            switch (m.getAction()) {
            case MotionEvent.ACTION_DOWN:
            	if (mi.canClick(KEY_CONTROL_SWITCH_BTN)) {
	                try {
	                	if (tSelectContacts != TSelectContacts.tscShowContact) {
		                	// Typed addresses take priority: they are checked first, and the write
		                	// screen opens only after the last check succeeds, because isForWrite
		                	// is true.
		                	listCtcsCustoms = getListCtcsCustoms();
		                	
		                	if (listCtcsCustoms.size() > 0) {
		                		StructContact sc = listCtcsCustoms.get(0);
		                		new CheckValidEmail(mi.getActivityMain(), sc.getEmail(), new EventVerifyEmails(sc, true));
		                		showMessageChecksEmails();
		                	} else {
			            		listSelected = gestionList.getItemSelected();
			            		
			                	startActionWriteMessage(listSelected);
		                	}
	                	} else {
	                		// Toggles, for example, tcsAll to tcsCloseHelping, which is saved as
	                		// 2; any other value, tcsMessages included, becomes tcsAll. The screen
	                		// is then rebuilt with the new filter.
	                		mi.setCanClick(false, KEY_CONTROL_SWITCH_BTN);
		                	tFilterContact = (tFilterContact == StructAccount.TContactSelect.tcsAll ? StructAccount.TContactSelect.tcsCloseHelping : StructAccount.TContactSelect.tcsAll);
		                	saveFilterContact();
		                	prepareActionView();
	                	}
	                } catch (Exception e) {
	                	GestionLog.logError("Error ViewSelectContact.BtnTouchWriteMessage.onTouch: " + e.getMessage());
					}
            	}
            	break;
            case MotionEvent.ACTION_UP:
                break;
            }
            return false;
        }
    }
	
	private class BtnTouchSwitchSelectCtcs implements android.widget.LinearLayout.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent m) {
            switch (m.getAction()) {
            case MotionEvent.ACTION_DOWN:
            	try {
            		// Needs both the keyed gate and the general gate; the key is closed at once so
            		// that a repeated touch does not start a second check or switch.
            		if (mi.canClick(KEY_CONTROL_SWITCH_BTN) && mi.canClick()) {
	            		mi.setCanClick(false, KEY_CONTROL_SWITCH_BTN);
	            		
	                	listCtcsCustoms = getListCtcsCustoms();
	                	
	                	// With typed addresses, the addresses are checked first and
	                	// EventVerifyEmails, with isForWrite false, merges them and returns to
	                	// tscContacts; with none, the mode toggles directly.
	                	if (listCtcsCustoms.size() > 0) {
	                		StructContact sc = listCtcsCustoms.get(0);
	                		new CheckValidEmail(mi.getActivityMain(), sc.getEmail(), new EventVerifyEmails(sc, false));
	                		showMessageChecksEmails();
	                	} else {
	                		switchSelectCtcs((tSelectContacts == TSelectContacts.tscContacts ? TSelectContacts.tscCustoms : TSelectContacts.tscContacts));
	                	}
            		}
				} catch (Exception e) {
					GestionLog.logError("Error ViewSelectContact.BtnTouchSwitchSelectCtcs.onTouch: " + e.getMessage());
				}
            	break;
            case MotionEvent.ACTION_UP:
                break;
            }
            return false;
        }
    }
	
	private List<StructContact> getListCtcsCustoms() {
		List<StructContact> listCustoms = new ArrayList<StructContact>();
		String str = et_mail.getText().toString();
		if (str.length() > 0) {
			String[] strs = str.split(Pattern.quote(";"));
			for (String s : strs) {
				if (s.trim().length() > 0) {
					StructContact sc = new StructContact(mi.getActivityMain());
					sc.setEmail(s.trim().toLowerCase());
					if (listCustoms.indexOf(sc) == -1) {
						listCustoms.add(sc);
					}
				}
			}
		}
		return listCustoms;
	}
	
	/**
	 * Checks the typed addresses one after another: each success starts the check of the next
	 * entry. With three entries, success at index 2 equals size - 1, which ends the chain, and the
	 * first failure stops it and shows the edit message.
	 */
	private class EventVerifyEmails implements OnResult {
		private StructContact scControle;
		private boolean isForWrite = false;
		
		public EventVerifyEmails(StructContact sc, boolean isForWrite) {
			scControle = sc;
			this.isForWrite = isForWrite;
		}
		
		@Override
		public void onResult(boolean result) {
			if (result) {
				// The position comes from indexOf, which matches the first equal entry;
				// getListCtcsCustoms has already removed duplicates.
				if (listCtcsCustoms.indexOf(scControle) < listCtcsCustoms.size() - 1) {
					StructContact sc = listCtcsCustoms.get(listCtcsCustoms.indexOf(scControle) + 1);
					
					new CheckValidEmail(mi.getActivityMain(), sc.getEmail(), new EventVerifyEmails(sc, isForWrite));
				} else {
					// Closes the checking dialog opened by showMessageChecksEmails.
					maskMessageCurrent();
					listSelected = gestionList.getItemSelected();
					if (listCtcsCustoms.size() > 0) {
						for (StructContact sc : listCtcsCustoms) {
							// Typed addresses already in the selection are not added twice; new
							// ones are marked selected before being added.
							if (listSelected.indexOf(sc) == -1) {
								sc.setSelected(true);
								listSelected.add(sc);
							}
						}
					}
					if (isForWrite) {
	                	startActionWriteMessage(listSelected);
					} else {
						mi.hideKeyboard();
						et_mail.setText("");
						// Returns to selection mode; prepareActionView then merges these contacts
						// into the list, so they appear checked.
						tSelectContacts = TSelectContacts.tscContacts;
						prepareActionView();
					}
				}
			} else {
				showMessageNeedEditEmails();
			}
		}
	}
	
	/**
	 * Index 2 places the navigation after two other children and index 0 places it first, so index
	 * 2 needs at least two remaining children. A scaleX of -1 mirrors the arrows on the left side.
	 */
	private void preparePositionBtnNavigation() {
		// Removed first because addView throws for a view that already has a parent.
		ll_content_lists_btns.removeView(ll_btns_nav);
		if (mi.getAccountCurrent().getParams().getParamsPerso().isRightVertScrollbar()) {
			ll_content_lists_btns.addView(ll_btns_nav, 2);
			ib_down.setScaleX(1);
			ib_up.setScaleX(1);
		} else {
			ll_content_lists_btns.addView(ll_btns_nav, 0);
			ib_down.setScaleX(-1);
			ib_up.setScaleX(-1);
		}
	}
	
	/**
	 * An empty list shows the no-contact dialog instead of opening the write screen.
	 */
	private void startActionWriteMessage(List<StructContact> list) {
		try {
        	if (list.size() > 0) {
            	mi.showView(TShowView.tsvWriteMessage,
            			new DatasView(TDataWriteMessage.tdwmInfoMessageCurrent, TStatutMessage.tsmNormal, true),
            			new DatasView(TDataWriteMessage.tdwmSelectedContacts, list),
            			new DatasView(TDataWriteMessage.tdwmDataMessage, msgToSend));
        	} else {
        		showMessageNeedContact();
        	}        		
		} catch (Exception e) {
			GestionLog.logError("Error ViewSelectContact.startActionWriteMessage: " + e.getMessage());
		}
	}
	
	private void showMessageNeedContact() {
		maskMessageCurrent();
		
    	Map<Integer, Integer> btns = new HashMap<Integer, Integer>();
    	btns.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
    	msgShow = mi.showMessage(null, mi.getStringFromId(R.string.msg_no_ctc_selected), btns, null, false, false);
	}
	
	/**
	 * Shown while the checks run; it is opened with no buttons and is closed by maskMessageCurrent
	 * when the chain finishes or fails.
	 */
	private void showMessageChecksEmails() {
		maskMessageCurrent();
		
    	Map<Integer, Integer> btns = new HashMap<Integer, Integer>();
    	btns.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
    	msgShow = mi.showMessage(null, mi.getStringFromId(R.string.msg_verifier_fav_site), null, null, true, true);
	}
	
	private void showMessageNeedEditEmails() {
		maskMessageCurrent();
		
    	Map<Integer, Integer> btns = new HashMap<Integer, Integer>();
    	btns.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
    	msgShow = mi.showMessage(null, mi.getStringFromId(R.string.msg_edit_emails), btns, null, false, false);
	}
	
	/**
	 * Does nothing when no dialog is open, and clears the field so each dialog is dismissed only
	 * once.
	 */
	private void maskMessageCurrent() {
		if (msgShow != null) {
			GestionMessage.forceDismiss(msgShow);
			msgShow = null;
		}
	}
	
	/**
	 * Stores the filter for each account under "KEY_FILTER_" plus getMailNorm, as 0 for tcsAll, 1
	 * for tcsMessages and 2 for tcsCloseHelping.
	 */
	private void saveFilterContact() {
		long valueFilter = 0;
		
		switch (tFilterContact) {
		case tcsAll:
			valueFilter = 0;
			break;
		case tcsMessages:
			valueFilter = 1;
			break;
		case tcsCloseHelping:
			valueFilter = 2;
			break;
		}

		SharedInfosPrefs.setDataLong("KEY_FILTER_" + mi.getAccountCurrent().getMailNorm(), valueFilter, mi.getActivityMain());
	}
	
	private void loadFilterContact() {
		// With nothing stored the default 0 gives tcsAll; a stored value outside 0 to 2 leaves
		// tFilterContact unchanged.
		int valueTFilterContact = (int) SharedInfosPrefs.getDataLong("KEY_FILTER_" + mi.getAccountCurrent().getMailNorm(), mi.getActivityMain(), 0L); 

		switch (valueTFilterContact) {
		case 0:
			tFilterContact = StructAccount.TContactSelect.tcsAll;
			break;
		case 1:
			tFilterContact = StructAccount.TContactSelect.tcsMessages;
			break;
		case 2:
			tFilterContact = StructAccount.TContactSelect.tcsCloseHelping;
			break;
		}
	}
}
