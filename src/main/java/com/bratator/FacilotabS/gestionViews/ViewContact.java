/*
 * Builds a contact screen that works in two modes chosen at construction: an edit form with
 * identity, address and actions tabs, a photo and two checkboxes, or an actions view with a modify
 * button and a back button. prepareInteraction binds the widgets and creates miParams, a second
 * ManagerInterface that shows sub-views inside fl_contenu. setDataView reads status and data
 * entries and sets isValid, and prepareActionView then rebuilds the screen only when isValid is
 * true. While an existing contact is edited, every change goes to contactCopy and is copied back
 * to contactCurrent on validation; a new contact is changed directly in contactCurrent. Saving
 * passes through an e-mail check (CheckValidEmail with OnResultValidEmail), and viewNext then
 * chooses the screen shown after a successful save.
 */
package com.bratator.FacilotabS.gestionViews;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.FullScreenMainActivity;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.gestionViews.ManagerInterface.TShowView;
import com.bratator.FacilotabS.gestionViews.ViewGalery.TDataGalery;
import com.bratator.FacilotabS.gestionViews.ViewGalery.TStatutGalery;
import com.bratator.FacilotabS.gestionViews.ViewModifyContactIdentity.EventShortcut;
import com.bratator.FacilotabS.gestionViews.ViewParameters.TInfoParams;
import com.bratator.FacilotabS.gestionViews.ViewParameters.TIntiParams;
import com.bratator.FacilotabS.gestionViews.ViewSelectContact.TActionContact;
import com.bratator.FacilotabS.gestionViews.ViewWriteMessage.TDataWriteMessage;
import com.bratator.FacilotabS.gestionViews.ViewWriteMessage.TStatutMessage;
import com.bratator.FacilotabS.util.Contact.StructContact;
import com.bratator.FacilotabS.util.Mail.StructDataMessage;
import com.bratator.FacilotabS.util.Mail.StructMessage;
import com.bratator.FacilotabS.util.Shortcut.GestionDatasShortcut;
import com.bratator.FacilotabS.util.Shortcut.StructShortcut;
import com.bratator.FacilotabS.util.Shortcut.StructShortcut.TShortcut;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.FacilotabS.util.StructPartner;
import com.bratator.FacilotabS.util.StructPartner.TColorInterface;
import com.bratator.utils.CheckValidEmail;
import com.bratator.utils.CheckValidEmail.OnResult;
import com.bratator.utils.GestionConnectivity;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.GestionMessage.Function;
import com.bratator.utils.Storage.ManageDisk;
import com.bratator.utils.Storage.ManageDisk.TFolder;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewContact implements InterfaceViews {

	/**
	 * Set in AddContactView from miParams' context; used as the context for CheckValidEmail.
	 */
	Context ctx = null;

	private ManagerInterface mi = null;
	/**
	 * Hosts the identity, address and actions sub-views inside fl_contenu; null until
	 * prepareInteraction runs.
	 */
	private ManagerInterface miParams = null;
	private View viewContact = null;
	private LinearLayout ll_welcome = null;
	private Button btn_select_photo = null;
	private Button btn_valid = null;
	private Button btn_retirer_photo = null;
	private Button btn_identity = null;
	private Button btn_address = null;
	private Button btn_actions = null;
	private Button btn_back = null;
	private TextView tv_contact_type = null;
	private TextView tv_title = null;
	private TextView tv_title_action_contact = null;
	private ImageView iv_contact = null;
	private CheckBox cb_aidant = null;
	private CheckBox cb_proche = null;
	/**
	 * Last dialog opened by this view; maskMessage dismisses it and sets it back to null.
	 */
	private Dialog msg = null;
	private FrameLayout fl_contenu = null;
	/**
	 * Contact shown on screen; a new contact is changed here directly, while an edited one only
	 * receives contactCopy's values after a successful save.
	 */
	private StructContact contactCurrent = null;
	/**
	 * Working copy of contactCurrent in edit mode, so that edits can be dropped without touching
	 * the stored contact.
	 */
	private StructContact contactCopy = null;
	private StructAccount accountCurrent = null;
	/**
	 * Skype shortcut linked to the contact; the class treats null as "no shortcut yet".
	 */
	private StructShortcut shortcutContactOrigin = null;
	private TStatusContact tStatusCurrent = null;
	/**
	 * Picture name received through tscAddContactPhoto; prepareInterface applies it to the copy or
	 * the current contact and then clears it.
	 */
	private String pathImgContact = null;
	/**
	 * Screen to open after a successful save; null or tsvNull means going back instead.
	 */
	private ManagerInterface.TShowView viewNext = null;
	private StructMessage msgToSend = null;
	/**
	 * Set by setDataView; prepareActionView rebuilds the screen only while it is true and then
	 * resets it.
	 */
	private boolean isValid = false;
	/**
	 * Contacts received through tscListCtc; the saved contact is appended to it before
	 * tsvSelectContact is shown.
	 */
	private List<StructContact> listCtcs = null;
	private OnEventShortcut onEventShortcut = new OnEventShortcut();
	/**
	 * Optional second value of a tscNextViewValid entry, forwarded to tsvSelectContact as
	 * tacTypeSelectContact; hideView clears it.
	 */
	private Object data1View = null;
	private StructDataMessage imageContact = null;
	private Drawable drawableContact = null;

	/**
	 * True only after prepareInteraction has bound the widgets and registered the sub-views.
	 */
	private boolean interactionLoaded = false;

	/**
	 * Fixed per instance: picks the layout, the sub-views that are registered and which buttons
	 * get listeners.
	 */
	private final boolean showActions;

	/**
	 * Defaults to the edit form (showActions false).
	 */
	public ViewContact(ManagerInterface mi) {
		this.mi = mi;
		this.showActions = false;
	}

	public ViewContact(ManagerInterface mi, boolean showActions) {
		this.mi = mi;
		this.showActions = showActions;
	}


	@Override
	public boolean hasInteractionLoaded() {
		return interactionLoaded;
	}


	@Override
	public boolean prepareInteraction() {
		try{
			viewContact = mi.getView(showActions ? TShowView.tsvContactActions : TShowView.tsvContact);
			ll_welcome = (LinearLayout) viewContact.findViewById(R.id.ll_welcome);
			btn_select_photo = (Button) viewContact.findViewById(R.id.btn_select_photo);
			btn_valid = (Button) viewContact.findViewById(R.id.btn_valid);
			btn_retirer_photo = (Button) viewContact.findViewById(R.id.btn_retirer_photo);
			btn_identity = (Button) viewContact.findViewById(R.id.btn_identity);
			btn_address = (Button) viewContact.findViewById(R.id.btn_address);
			btn_actions = (Button) viewContact.findViewById(R.id.btn_actions);
			btn_back = viewContact.findViewById(R.id.btn_back);
			iv_contact = (ImageView) viewContact.findViewById(R.id.iv_contact);
			cb_aidant = (CheckBox) viewContact.findViewById(R.id.cb_aidant);
			cb_proche = (CheckBox) viewContact.findViewById(R.id.cb_proche);
			fl_contenu = (FrameLayout) viewContact.findViewById(R.id.fl_contenu);
			tv_contact_type = (TextView) viewContact.findViewById(R.id.tv_contact_type);
			tv_title = (TextView) viewContact.findViewById(R.id.tv_title);
			tv_title_action_contact = (TextView) viewContact.findViewById(R.id.tv_title_action_contact);

			// Shares the activity, context and Facilotab object of mi, but uses fl_contenu as its
			// container, so its views replace only the content area.
			miParams = new ManagerInterface(mi.getActivityMain(), mi.getContextInterface(), fl_contenu, mi.getFacilotab());

			// Registers the sub-views before any showView call on miParams can ask for them.
			interactionLoaded = AddContactView();

			if(showActions){


				// The actions layout needs a larger minimum height for its content area.
				fl_contenu.setMinimumHeight(mi.getDimensionFromId(R.dimen.minHeight_fl_contenu_contact_action));

				// Move the contact infos block to the top of the content layout
				LinearLayout ll_content = (LinearLayout) viewContact.findViewById(R.id.ll_content_ctc);
				LinearLayout ll_infos = (LinearLayout) viewContact.findViewById(R.id.ll_infos);
				ll_infos.setBackground(null);
				// A view that already has a parent cannot be added again, so ll_infos is removed
				// first and then inserted at index 0.
				ll_content.removeView(ll_infos);
				ll_content.addView(ll_infos, 0);

				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ll_infos.getLayoutParams();
				// Resets the horizontal margins of the moved block to the left margin only.
				lp.setMarginStart(mi.getDimensionFromId(R.dimen.layout_margin_left));
				lp.setMarginEnd(0);
				btn_identity.setVisibility(View.GONE);
				btn_address.setVisibility(View.GONE);
				btn_actions.setVisibility(View.GONE);
				btn_valid.setVisibility(View.GONE);
				btn_select_photo.setVisibility(View.GONE);
				// In actions mode the remove-photo button is reused as the modify button, which
				// opens this screen in edit mode.
				btn_retirer_photo.setOnTouchListener(new BtnEditContact());
				btn_retirer_photo.setText(R.string.btn_modify_contact);
				tv_contact_type.setVisibility(View.GONE);
				cb_aidant.setVisibility(View.GONE);
				cb_proche.setVisibility(View.GONE);
				tv_title.setVisibility(View.VISIBLE);
				btn_back.setVisibility(View.VISIBLE);
				tv_title_action_contact.setVisibility(View.VISIBLE);
				btn_back.setOnTouchListener(new BtnActionBack());

				fl_contenu.setBackground(null);
			}else {
				btn_identity.setOnTouchListener(new BtnTouchIdentity());
				btn_address.setOnTouchListener(new BtnTouchAddress());
				btn_actions.setOnTouchListener(new BtnTouchActions());
				btn_select_photo.setOnTouchListener(new BtnTouchSelectPhoto());
				btn_valid.setOnTouchListener(new BtnTouchValid());
				cb_aidant.setOnCheckedChangeListener(new CheckedBoxAidant());
				cb_proche.setOnCheckedChangeListener(new CheckedBoxProche());
				btn_retirer_photo.setOnTouchListener(new BtnTouchRetirerPhoto());

			}
			// The welcome bar leads to the home screen in both modes.
			ll_welcome.setOnTouchListener(new BtnTouchAccueil());

			// Gives the welcome bar an accessibility description built from a prefix and the home
			// label.
			ll_welcome.setContentDescription(mi.getFormatString(mi.getStringFromId(R.string.prefixe_accessibility_elmt), mi.getStringFromId(R.string.accueil)));

			// Runs after interactionLoaded is set, so the partner colour is applied at once.
			onChangeInterfaceParams();
		}catch (Exception e){
			interactionLoaded = false;
			GestionLog.logError("Error ViewContact.prepareInteraction : "+e.getMessage());
		}

		return interactionLoaded;
	}


	@Override
	public boolean prepareActionView() {
		boolean ret = false;

		try{
			if(isValid){

				prepareInterface();
				// Reset only after a successful rebuild, so showing the view again without new
				// data keeps the current screen.
				isValid = false;
			}
			ret = true;

		}catch (Exception e){
			GestionLog.logError("Error ViewContact.prepareActionView : "+e.getMessage());
		}

		return ret;
	}


	/**
	 * Rebuilds the whole screen for tStatusCurrent; contactCurrent must already be set, because it
	 * is read unconditionally.
	 */
	private void prepareInterface()throws Exception{
		accountCurrent = mi.getAccountCurrent();

		if (showActions){
			// The modify button appears only when the account allows contact edits; INVISIBLE
			// keeps its space in the layout.
			btn_retirer_photo.setVisibility(mi.getAccountCurrent().canEditContact(mi) ? View.VISIBLE : View.INVISIBLE);

			tv_title.setVisibility(View.INVISIBLE);
			tv_title_action_contact.setText(mi.getFormatString(mi.getStringFromId(R.string.title_action_contact),contactCurrent.getDisplayName()));

			// A negative wallpaper type selects the background_myAdressEmail_photo colour, and any
			// other value the classic one.
			if(mi.getAccountCurrent().getParams().getParamsPerso().getTypeFondEcran() < 0) {
				tv_title_action_contact.setBackgroundColor(mi.getColorFromAttrId(R.attr.background_myAdressEmail_photo));
			}else {
				tv_title_action_contact.setBackgroundColor(mi.getColorFromAttrId(R.attr.background_myAdressEmail_classic));
			}
		}else {
			prepareIdentity();
		}


		// Contact type label and checkboxes are hidden (space kept) for a mail-support contact and
		// always in actions mode.
		tv_contact_type.setVisibility(contactCurrent.isMailSupport() || showActions ? View.INVISIBLE : View.VISIBLE);
		cb_aidant.setVisibility(contactCurrent.isMailSupport() || showActions ? View.INVISIBLE : View.VISIBLE);
		cb_proche.setVisibility(contactCurrent.isMailSupport() || showActions ? View.INVISIBLE : View.VISIBLE);

		// In edit mode the sub-view, the checkboxes and the photo all come from contactCopy, so
		// nothing reaches contactCurrent before validation.
		if(tStatusCurrent == TStatusContact.tscEditContact){
			if(pathImgContact != null){
				contactCopy.setPictureName(pathImgContact);
				pathImgContact = null;
			}
			miParams.showView(TShowView.tsvModifyContactIdentity, new DatasView(TStatusContact.tscEditContact,contactCopy,shortcutContactOrigin,onEventShortcut));

			// setChecked fires the checkbox listeners, which write the same value back to
			// contactCopy because the status is tscEditContact.
			cb_aidant.setChecked(contactCopy.isHelping());
			cb_proche.setChecked(contactCopy.isPersonClose());

			prepareImgContact(contactCopy);

		}else{
			if(pathImgContact != null){
				contactCurrent.setPictureName(pathImgContact);
				pathImgContact = null;
			}

			// Resetting to false fires the listeners in edit mode, so a true flag on
			// contactCurrent is set back to false here.
			cb_aidant.setChecked(false);
			cb_proche.setChecked(false);

			// Actions mode passes tscShowContact to the actions sub-view; the edit form opens the
			// identity tab as tscNewContact.
			if (showActions){
				miParams.showView(TShowView.tsvModifyContactActions, new DatasView(TStatusContact.tscShowContact,contactCurrent,shortcutContactOrigin,onEventShortcut));
			}else {
				miParams.showView(TShowView.tsvModifyContactIdentity, new DatasView(TStatusContact.tscNewContact,contactCurrent,shortcutContactOrigin,onEventShortcut));
			}
			prepareImgContact(contactCurrent);
		}
	}

	/**
	 * An empty picture name shows the theme's default contact image; otherwise the image is loaded
	 * from the "Destinataire/" folder and may throw FileNotFoundException.
	 */
	private void prepareImgContact(StructContact ctc)throws FileNotFoundException{
		if(!ctc.getPictureName().equals("")){
			Drawable drawble = ctc.getDrawble(
					ManageDisk.getPathFile(mi.getContextInterface(), null, "Destinataire/", TFolder.tfDefault));
			iv_contact.setImageDrawable(drawble);
		}else{
			iv_contact.setImageDrawable(mi.getDrawableFromAttrId((R.attr.contact_img_defaut)));
		}
	}

	@Override
	public boolean setDataView(DatasView... datas) {
		boolean ret = true;
		if(datas != null){

			try{
				if(datas.length > 0){
					// Any unexpected entry stops the reading and makes the method return false
					wichData : for (DatasView dtView : datas) {
						if(dtView.getTypeDatas() instanceof TStatusContact){
							switch ((TStatusContact)dtView.getTypeDatas()) {
								case tscNewContact:
									// Starts a new empty contact with the default actions list
									// from the personal parameters, and drops any shortcut from a
									// previous contact.
									tStatusCurrent = TStatusContact.tscNewContact;
									shortcutContactOrigin = null;
									contactCurrent = new StructContact(mi.getActivityMain());
									contactCurrent.setListActionSelected(mi.getAccountCurrent().getParams().getParamsPerso().getListCtcActionDefault());

									if(dtView.getDatas() != null && dtView.getDatas().length > 0 ){
										// The first value must be a Boolean; any other type throws
										// ClassCastException, which is caught and turns the result
										// into false.
										isValid = (boolean)dtView.getDatas()[0];
									}else{
										ret = false;
										break wichData;
									}
									break;

								case tscEditContact:
									tStatusCurrent = TStatusContact.tscEditContact;

									// Needs two values: the contact to edit and the isValid flag.
									if(dtView.getDatas() != null && dtView.getDatas().length > 1 ){
										contactCurrent = (StructContact)dtView.getDatas()[0];
										contactCopy = new StructContact(contactCurrent);

										// Must follow the assignment of contactCurrent, because
										// the lookup uses it.
										initShorcutSkypeContact();

										isValid = (boolean)dtView.getDatas()[1];
									}else{
										ret = false;
										break wichData;
									}
									break;

								// Leaves tStatusCurrent unchanged; a non-String value is ignored,
								// no data clears the pending picture, and isValid is set in both
								// cases so the next prepareActionView rebuilds.
								case tscAddContactPhoto:
									if(dtView.getDatas() != null && dtView.getDatas().length > 0 ){
										Object param = dtView.getDatas()[0];
										if(param instanceof String){
											pathImgContact = (String) param;
										}
									}else{
										pathImgContact = null;
									}
									isValid = true;
									break;

								// The first value must be a TShowView; an optional second value
								// becomes data1View.
								case tscNextViewValid:
									if(dtView.getDatas() != null && dtView.getDatas().length > 0 ){
										Object param = dtView.getDatas()[0];
										if(param instanceof TShowView){
											viewNext = (TShowView) param;

											if(dtView.getDatas().length > 1){
												data1View = dtView.getDatas()[1];
											}

										}else{
											ret = false;
											break wichData;
										}

									}else{
										ret = false;
										break wichData;
									}
									break;

								// A missing message just clears msgToSend, while a value of the
								// wrong type stops the loop with false.
								case tscDataMessage :
									if(dtView.getDatas() != null && dtView.getDatas().length > 0 ){
										Object msg = dtView.getDatas()[0];
										if(msg instanceof StructMessage){
											msgToSend = (StructMessage) msg;
										}else{
											ret = false;
											break wichData;
										}

									}else{
										msgToSend = null;
									}
									break;

								// Contacts are added to this view's own list, so appending the
								// saved contact later does not grow the list passed in; any value
								// that is not an ArrayList sets listCtcs to null.
								case tscListCtc:
									if(dtView.getDatas() != null && dtView.getDatas().length > 0 ){
										Object msg = dtView.getDatas()[0];

										if(listCtcs == null)
											listCtcs = new ArrayList<StructContact>();

										// Clears entries left from an earlier call when the list
										// is reused.
										listCtcs.clear();

										if(msg instanceof ArrayList<?>){
											listCtcs.addAll((ArrayList<StructContact>)msg);
										}else{
											listCtcs = null;
											break;
										}

									}else{
										listCtcs = null;
									}
									break;

								case tscShowContact:
									// Used by the actions view: shows the contact without a
									// working copy.
									tStatusCurrent = TStatusContact.tscShowContact;

									if(dtView.getDatas() != null && dtView.getDatas().length > 0 ){
										contactCurrent = (StructContact)dtView.getDatas()[0];
										isValid = (boolean)dtView.getDatas()[1];
									}else{
										ret = false;
										break wichData;
									}

									break;
							}
						}else{
							ret = false;
							break;
						}
					}
				}
			}catch (Exception e) {
				GestionLog.logError("Error ViewContact.setDataView : "+e.getMessage());
				ret = false;
			}
		}

		return ret;
	}


	@Override
	public void hideView() {
		// Clears only data1View; contact, status and the other fields stay until new data arrives.
		data1View = null;
	}


	@Override
	public void onChangeLanguage() {
		try{
			TextView txtWelcom = (TextView) ll_welcome.findViewById(R.id.tv_welcome);
			txtWelcom.setText(R.string.accueil);
			btn_retirer_photo.setText(showActions ? R.string.btn_modify_contact : R.string.btn_retirer_photo);

			if(showActions){
				btn_back.setText(R.string.txt_btn_back);
			}else{

				btn_select_photo.setText(R.string.btn_select_photo);
				btn_valid.setText(R.string.txt_btn_valid);
				btn_identity.setText(R.string.btn_identity);
				btn_address.setText(R.string.btn_address);
				btn_actions.setText(R.string.btn_actions_contacts);

				cb_aidant.setText(R.string.cb_contact_aidant);
				cb_proche.setText(R.string.cb_contact_proche);
				tv_contact_type.setText(R.string.txt_contact_type);
			}
		}catch (Exception e) {
			GestionLog.logError("Error ViewContact.onChangeLanguage : "+e.getMessage());
		}

		// Sub-views are told even if relabelling threw, as long as miParams exists.
		if (miParams != null)
			miParams.sendInfoChangeLanguage();
	}


	@Override
	public void onChangeInterfaceParams() {
		// Before prepareInteraction no widgets are bound, so there is nothing to style.
		if (!hasInteractionLoaded())
			return;

		prepareInterfaceStyle();
	}


	/**
	 * Expects the top bar background to be a LayerDrawable whose background_menu layer is a
	 * GradientDrawable; any other type throws, and the error is logged while the default colour
	 * stays.
	 */
	private void prepareInterfaceStyle() {
		try {
			StructPartner partnerParams = mi.getFacilotab().getPartner();

			// Apply the partner's menu color to the top bar
			if (partnerParams != null && partnerParams.getListParamsInterface() != null
				&& partnerParams.getListParamsInterface().containsKey(TColorInterface.tpiColorMenu)) {
					// The stored colour value is cast to an int colour before it is applied.
					int colorMenuPartner = (int) partnerParams.getListParamsInterface().get(TColorInterface.tpiColorMenu);

					LinearLayout v_top = (LinearLayout) viewContact.findViewById(R.id.ll_top);
					GradientDrawable bgTop = (GradientDrawable) ((LayerDrawable) v_top.getBackground()).findDrawableByLayerId(R.id.background_menu);
					bgTop.setColor(colorMenuPartner);
			}


		} catch (Exception e) {
			GestionLog.logError("Error ViewApplication.prepareInterfaceStyle : "+e.getMessage());
		}
	}


	private void initShorcutSkypeContact(){
		// Looks up the shortcut for contactCurrent, so contactCurrent must be set first.
		shortcutContactOrigin = mi.getAccountCurrent().getShortcutContact(contactCurrent);
	}

	/**
	 * Returns false if inflating or registering throws. The identity and address sub-views exist
	 * only in edit mode; the actions sub-view is registered in both modes and receives both
	 * managers.
	 */
	private boolean AddContactView(){
		boolean ret = false;
		try{
			ctx = miParams.getContextInterface();

			if(!showActions) {
				miParams.addViewList(TShowView.tsvModifyContactIdentity,
						View.inflate(ctx, R.layout.params_modify_contact_identity, null),
						new ViewModifyContactIdentity(miParams));

				miParams.addViewList(TShowView.tsvParamsPersonnelAddress,
						View.inflate(ctx, R.layout.params_personnel_address, null),
						new ViewModifyContactAddress(miParams));
			}

			miParams.addViewList(TShowView.tsvModifyContactActions,
					View.inflate(ctx, R.layout.params_applications_others, null),
					new ViewActionsContact(mi,miParams, showActions));

			ret = true;

		}catch(Exception e){
			GestionLog.logError("Error ViewContact.AddContactView : "+e.getMessage());
		}

		return ret;
	}

	@SuppressWarnings("unchecked")
	private void showEditIdentity(){
		try{
			miParams.setCanClick(true);
			prepareIdentity();
			if(tStatusCurrent == TStatusContact.tscEditContact){
				miParams.showView(TShowView.tsvModifyContactIdentity, new DatasView(TStatusContact.tscEditContact,contactCopy,shortcutContactOrigin,onEventShortcut));
			}else{
				miParams.showView(TShowView.tsvModifyContactIdentity, new DatasView(TStatusContact.tscNewContact,contactCurrent,shortcutContactOrigin,onEventShortcut));
			}
		}catch(Exception e){
			GestionLog.logError("Error ViewContact.showEditIdentity: "+e.getMessage());
		}
	}



	/**
	 * The selected tab gets the violet background and pink text, the other two grey with the
	 * normal text colour; prepareAddress and prepareActions follow the same pattern for their tab.
	 */
	private void prepareIdentity(){
		btn_identity.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_violet));
		btn_address.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));
		btn_actions.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));

		btn_identity.setTextColor(miParams.getColorFromAttrId(R.attr.color_txt_btn_pink));
		btn_address.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
		btn_actions.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
	}
	private void prepareAddress(){
		btn_address.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_violet));
		btn_identity.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));
		btn_actions.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));

		btn_address.setTextColor(miParams.getColorFromAttrId(R.attr.color_txt_btn_pink));
		btn_identity.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
		btn_actions.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
	}
	private void prepareActions(){
		btn_actions.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_violet));
		btn_address.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));
		btn_identity.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));

		btn_actions.setTextColor(miParams.getColorFromAttrId(R.attr.color_txt_btn_pink));
		btn_address.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
		btn_identity.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
	}


	/**
	 * Saves a new contact. onlyAddShortcut is true when the save comes from the shortcut switch; a
	 * Skype shortcut is then created and the screen stays open in edit mode.
	 */
	private void addContact(boolean onlyAddShortcut) {


			// A contact matching an existing one only gets a message and is not saved.
			if (accountCurrent.getContactExist(contactCurrent) != null) {
				showMsgContactExist();
			} else if (contactCurrent.getEmail().length() == 0
					&& (contactCurrent.getPhone().length() > 0 || contactCurrent.getIdSkype().length() > 0)) {
				// No e-mail to check: the contact is saved directly
				OnResultValidEmail onResult = new OnResultValidEmail(contactCurrent, onlyAddShortcut);
				onResult.onResult(true);
			} else {
				OnResultValidEmail onResult = new OnResultValidEmail(contactCurrent, onlyAddShortcut);
				// Any contact with an e-mail, or with no e-mail, phone or Skype ID, goes through
				// the asynchronous check; the result arrives in onResult.
				new CheckValidEmail(ctx, contactCurrent.getEmail(), onResult);
			}

	}




	/**
	 * An existing shortcut is updated only when its Skype ID differs from the contact's. Otherwise
	 * a new tsCommSkype shortcut is built with the display name as label and the contact photo as
	 * icon; if adding it fails, nothing else changes.
	 */
	private void addOrUpdateShortcutSkype(StructContact contact) {
		GestionDatasShortcut gestionDatasShortcuts = miParams.getGestionDatasShortcuts(null);
		Drawable photo = null;

		if (shortcutContactOrigin != null) {

			// Skips the update call when the ID did not change.
			if (!shortcutContactOrigin.getData().equals(contact.getIdSkype())) {
				shortcutContactOrigin.setData(contact.getIdSkype());
				gestionDatasShortcuts.updateShortcut(shortcutContactOrigin, true, null);
			}

		} else {
			StructShortcut shortcutContact = new StructShortcut();
			shortcutContact.setTypeShortcut(TShortcut.tsCommSkype);
			shortcutContact.setData(contact.getIdSkype());
			shortcutContact.setLibelle(contact.getDisplayName());
			photo = contact.getDrawble(ManageDisk.getPathFile(miParams.getContextInterface(), null, "Destinataire/", TFolder.tfDefault));

			// Falls back to the theme's default image when the contact has no photo.
			if(photo == null)
				photo =  miParams.getDrawableFromAttrId(R.attr.contact_img_defaut);

			shortcutContact.setIcon(photo);
			shortcutContact.setFlag(0);

			// Only a successful add stores the shortcut as the origin, refreshes the identity tab
			// and shows a toast.
			if (gestionDatasShortcuts.addShortcut(shortcutContact, true, null)) {
				shortcutContactOrigin = shortcutContact;
				showEditIdentity();

				GestionMessage.ShowToast(mi.getActivityMain(), miParams.getStringFromId(R.string.msg_valid_add_shortcut), mi.getSizeText());
			}
		}

	}


	/**
	 * Receives the e-mail check result for one contact; addShortcut comes from the caller's
	 * onlyAddShortcut.
	 */
	private class OnResultValidEmail implements OnResult {

		private StructContact contact;
		private boolean addShortcut;

		public OnResultValidEmail(StructContact contact, boolean addShortcut) {
			this.contact = contact;
			this.addShortcut = addShortcut;
		}

		@Override
		public void onResult(boolean isValid) {
			try {
				if (isValid) {
					// Chooses update or add from tStatusCurrent at the moment the result arrives,
					// not when the check was started.
					boolean contactOK = tStatusCurrent == TStatusContact.tscEditContact ? accountCurrent.updateContact(contact) : accountCurrent.addContact(contact);

					if (contactOK) {
						if (addShortcut)
							addOrUpdateShortcutSkype(contact);

						// Example: viewNext tsvWriteMessage opens the message screen with this
						// contact as the only recipient and msgToSend as its content.
						if (viewNext != null && viewNext != TShowView.tsvNull) {
							List<StructContact> listCtcsTmp = null;
							if (viewNext == TShowView.tsvWriteMessage) {
								listCtcsTmp = new ArrayList<StructContact>();
								listCtcsTmp.add(contact);
								mi.showView(viewNext,
										new DatasView(TDataWriteMessage.tdwmInfoMessageCurrent, TStatutMessage.tsmNormal, true),
										new DatasView(TDataWriteMessage.tdwmSelectedContacts, listCtcsTmp),
										new DatasView(TDataWriteMessage.tdwmDataMessage, msgToSend));

							} else if (viewNext == TShowView.tsvSelectContact) {
								// Relies on listCtcs having been filled by a tscListCtc entry.
								listCtcs.add(contact);
								mi.showView(viewNext, new DatasView(TActionContact.tacSelectedContact, listCtcs), new DatasView(TActionContact.tacTypeSelectContact, data1View));

							} else if (viewNext == TShowView.tsvContactActions){
								// Returns to the actions screen that opened this edit screen.
								mi.backView();
							}
						} else {

							if (!addShortcut) {
								// With no next view, goes back asking the previous screen to
								// reload its contact data (tipInitType, tipContact).
								mi.backView(new DatasView(TInfoParams.tipInitType, TIntiParams.tipContact, true));
							} else {
								// The new contact stays open in edit mode
								contactCurrent = contact;
								contactCopy = new StructContact(contactCurrent);
								// From now on validation takes the update path in BtnTouchValid.
								tStatusCurrent = TStatusContact.tscEditContact;
								initShorcutSkypeContact();
								// Rebuilds the screen in edit mode around the contact that was
								// just saved.
								prepareInterface();
							}
						}

					} else {
						// The save was refused: only an OK dialog is shown and the screen stays
						// open.
						Map<Integer, Integer> mapMsg = new HashMap<Integer, Integer>();
						mapMsg.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);

						msg = miParams.showMessage(null, miParams.getStringFromId(R.string.msg_error_save_contact), mapMsg, null, false, false);
					}
				} else {
					// The e-mail check failed: the contact is not saved.
					Map<Integer, Integer> mapMsg = new HashMap<Integer, Integer>();
					mapMsg.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);

					msg = miParams.showMessage(null, miParams.getStringFromId(R.string.msg_address_mail_invalid), mapMsg, null, false, false);
				}

			} catch (Exception e) {
				GestionLog.logError("error ViewContact.OnResultValidEmail.OnResult : " + e.getMessage());
			}
		}

	}


	/**
	 * Single-button OK dialog shown when the contact already exists.
	 */
	private void showMsgContactExist(){
		Map<Integer, Integer> mapMsg = new HashMap<Integer, Integer>();
		mapMsg.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
		msg = miParams.showMessage(null, miParams.getStringFromId(R.string.msg_exist_contact), mapMsg, null, false, false);
	}

	/**
	 * Yes/No dialog; only Yes has an action attached, so No just closes it and keeps the edit.
	 */
	private void showMsgRemplacer(){
		Map<Integer, Integer> mapMsg = new HashMap<Integer, Integer>();
		mapMsg.put(R.string.BTN_POS_RIGHT, R.string.BTN_YES);
		mapMsg.put(R.string.BTN_POS_LEFT, R.string.BTN_NO);

		Map<Integer, Function> mapFct = new HashMap<Integer, Function>();
		mapFct.put(R.string.BTN_POS_RIGHT, new actionBtnYes());

		msg = miParams.showMessage(null, miParams.getStringFromId(R.string.msg_remplacer_contact), mapMsg, mapFct, false, false);
	}


	/**
	 * Removes the contact being edited, passes the edited copy to updateContact, then goes back
	 * with the same reload request as after other saves.
	 */
	private class actionBtnYes implements Function{
		@Override
		public void runFunction() {

			try{
				accountCurrent.removeContact(contactCurrent);
				accountCurrent.updateContact(contactCopy);
				mi.backView(new DatasView(TInfoParams.tipInitType, TIntiParams.tipContact, true));

			}catch(Exception e){
				GestionLog.logError("Error ViewContact.actionBtnYes.runFunction: "+e.getMessage());
			}
		}
	}



	/**
	 * Does nothing when no dialog is open; otherwise dismisses it and turns full-screen mode back
	 * on.
	 */
	private void maskMessage(){
		if(msg != null){

			GestionMessage.forceDismiss(msg);
			msg = null;
			FullScreenMainActivity.activeFullSrceen(true);
		}
	}



	/**
	 * Statuses that also act as data keys in setDataView; only tscNewContact, tscEditContact and
	 * tscShowContact change tStatusCurrent, the others just carry data.
	 */
	public static enum TStatusContact{
		tscNewContact,
		tscEditContact,
		tscAddContactPhoto,
		tscNextViewValid,
		tscDataMessage,
		tscListCtc,
		tscShowContact
	}

	/**
	 * Opens this same class's edit screen for the contact, with tsvContactActions as the next view
	 * so a save comes back here, and an empty message.
	 */
	private class BtnEditContact implements OnTouchListener{

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// Acting on ACTION_DOWN and returning true consumes the gesture; any other action
			// returns false.
			if(event.getAction() == MotionEvent.ACTION_DOWN){

				try{
					mi.showView(TShowView.tsvContact,
							new DatasView(TStatusContact.tscEditContact, contactCurrent, true),
							new DatasView(TStatusContact.tscNextViewValid, TShowView.tsvContactActions),
							new DatasView(TStatusContact.tscDataMessage));
				}catch(Exception e){
					GestionLog.logError("ViewContact.BtnEditContact.onTouch: "+e.getMessage());
				}
				return true;
			}
			return false;
		}
	}

	/**
	 * Goes back to the previous screen without changing the contact.
	 */
	private class BtnActionBack implements OnTouchListener{

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if(event.getAction() == MotionEvent.ACTION_DOWN){

				try{
					mi.backView();
				}catch(Exception e){
					GestionLog.logError("Error ViewContact.BtnEditContact.onTouch: "+e.getMessage());
				}
				return true;
			}
			return false;
		}
	}


	/**
	 * Opens the identity tab on touch down.
	 */
	private class BtnTouchIdentity implements OnTouchListener{
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				showEditIdentity();
				return true;
			}
			return false;
		}
	}


	/**
	 * Highlights the address tab and shows it with the copy in edit mode, otherwise with the
	 * current contact; no shortcut data is passed here.
	 */
	private class BtnTouchAddress implements OnTouchListener{
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				try{
					miParams.setCanClick(true);
					prepareAddress();
					if(tStatusCurrent == TStatusContact.tscEditContact){
						miParams.showView(TShowView.tsvParamsPersonnelAddress, new DatasView(TStatusContact.tscEditContact,contactCopy));
					}else{
						miParams.showView(TShowView.tsvParamsPersonnelAddress, new DatasView(TStatusContact.tscNewContact,contactCurrent));
					}
				}catch(Exception e){
					GestionLog.logError("Error ViewContact.BtnTouchAddress.onTouch: "+e.getMessage());
				}
				return true;
			}
			return false;
		}
	}


	/**
	 * Highlights the actions tab and shows it with the contact, its shortcut and the shortcut
	 * listener.
	 */
	private class BtnTouchActions implements OnTouchListener{
		@SuppressWarnings("unchecked")
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				try{
					miParams.setCanClick(true);
					prepareActions();
					if(tStatusCurrent == TStatusContact.tscEditContact){
						miParams.showView(TShowView.tsvModifyContactActions, new DatasView(TStatusContact.tscEditContact,contactCopy,shortcutContactOrigin,onEventShortcut));
					}else{
						miParams.showView(TShowView.tsvModifyContactActions, new DatasView(TStatusContact.tscNewContact,contactCurrent,shortcutContactOrigin,onEventShortcut));
					}
				}catch(Exception e){
					GestionLog.logError("ViewContact.BtnTouchActions.onTouch : "+e.getMessage());
				}
				return true;
			}
			return false;
		}
	}

	/**
	 * Called by the sub-views with isEdit true to add or update the contact's Skype shortcut and
	 * false to remove it.
	 */
	private class OnEventShortcut implements EventShortcut{

		@SuppressWarnings("unchecked")
		@Override
		public void OnEditShortcut(boolean isEdit) {
			GestionDatasShortcut gestionDatasShortcuts = miParams.getGestionDatasShortcuts(null);

			// Loads the shortcut list when it is empty, so the count check below sees real data.
			if(gestionDatasShortcuts.getListShortcut().size() == 0){
				gestionDatasShortcuts.loadListShortcuts(true,null,!miParams.getAccountCurrent().getParams().getParamsPerso().isShowEphemeris());
			}

			if(isEdit){
				// With 12 shortcuts, the ephemeris is hidden to free a slot; otherwise the limit is reached
				if(gestionDatasShortcuts.getListShortcut().size() == 12 && mi.getAccountCurrent().getParams().getParamsPerso().isShowEphemeris()) {
					mi.getAccountCurrent().getParams().getParamsPerso().setShowEphemeris(false);
				}else if(gestionDatasShortcuts.getListShortcut().size() == 12){
					Map<Integer, Integer> mapMsg = new HashMap<Integer, Integer>();
					mapMsg.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
					msg = miParams.showMessage(null, miParams.getStringFromId(R.string.msg_error_max_shortcut), mapMsg, null, false, false);
					return;
				}

				// In edit mode only the shortcut is written from the copy, without saving the
				// contact; a new contact is saved first through addContact(true).
				if(tStatusCurrent == TStatusContact.tscEditContact){
					addOrUpdateShortcutSkype(contactCopy);
				}else{
					addContact(true);
				}
			}else{
				// Only a successful delete clears the origin, refreshes the identity tab and shows
				// a toast.
				if(gestionDatasShortcuts.deleteShortcut(shortcutContactOrigin,true,null)){

					GestionMessage.ShowToast(mi.getActivityMain(), miParams.getStringFromId(R.string.msg_valid_remove_shortcut), mi.getSizeText());

					shortcutContactOrigin = null;
					showEditIdentity();
				}
			}
		}

	}

	/**
	 * Opens the gallery to pick a contact photo, passing the working copy when there is one and
	 * the current contact otherwise.
	 */
	private class BtnTouchSelectPhoto implements OnTouchListener{
		@SuppressWarnings("unchecked")
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				try{
					mi.showView(TShowView.tsvGalery,
							new DatasView(TDataGalery.tdgInfoGaleryCurrent,
									TStatutGalery.tsgSelectionPhotoContact,
									contactCopy != null ? contactCopy : contactCurrent));
				}catch(Exception e){
					GestionLog.logError("Error ViewContact.BtnTouchSelectPhoto.onTouch: "+e.getMessage());
				}
				return true;
			}
			return false;
		}
	}

	/**
	 * Saves the form. In edit mode, an unchanged e-mail means a direct update; a changed e-mail
	 * that matches another contact asks whether to replace it; any other change goes through the
	 * e-mail check. A new contact goes to addContact(false).
	 */
	private class BtnTouchValid implements OnTouchListener{

		@SuppressWarnings("unchecked")
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				try{
					// Hides the keyboard before any dialog or screen change.
					mi.hideKeyboard();

					if(tStatusCurrent == TStatusContact.tscEditContact){

						// An unchanged e-mail skips both the duplicate check and the e-mail
						// validation.
						if(contactCopy.getEmail().equals(contactCurrent.getEmail())){
							boolean contactOK = accountCurrent.updateContact(contactCopy);

							if(contactOK){
								// Copies the saved values into contactCurrent so the object that
								// was passed in shows the edits.
								contactCurrent.copy(contactCopy);

								// Keeps an existing shortcut's Skype ID in line with the contact;
								// no new shortcut is created here.
								if(shortcutContactOrigin != null){
									addOrUpdateShortcutSkype(contactCurrent);
								}

								if(viewNext != null && viewNext != TShowView.tsvNull){
									List<StructContact> listCtcsTmp = null;
									if(viewNext == TShowView.tsvWriteMessage){
										listCtcsTmp = new ArrayList<StructContact>();
										listCtcsTmp.add(contactCurrent);
										mi.showView(viewNext,
													new DatasView(TDataWriteMessage.tdwmInfoMessageCurrent,TStatutMessage.tsmNormal,true),
													new DatasView(TDataWriteMessage.tdwmSelectedContacts,listCtcsTmp),
													new DatasView(TDataWriteMessage.tdwmDataMessage,msgToSend));
									}else if (viewNext == TShowView.tsvSelectContact){
										listCtcs.add(contactCurrent);
										mi.showView(viewNext, new DatasView(TActionContact.tacSelectedContact, listCtcs), new DatasView(TActionContact.tacTypeSelectContact, data1View));

									} else if (viewNext == TShowView.tsvContactActions){
										mi.backView();
									}
								}else{
									mi.backView(new DatasView(TInfoParams.tipInitType, TIntiParams.tipContact, true));
								}
							}else{

								Map<Integer, Integer> mapMsg = new HashMap<Integer, Integer>();
								mapMsg.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);

								msg = miParams.showMessage(null, miParams.getStringFromId(R.string.msg_error_save_contact), mapMsg, null, false, false);
							}

						}else if(accountCurrent.getContactExist(contactCopy) != null){
							// The e-mail changed and now matches another contact: the user chooses
							// whether to replace it.
							showMsgRemplacer();
						}else{
							// && binds tighter than ||, so the check is skipped when there is no
							// e-mail and either a phone with a SIM inserted or a Skype ID.
							// Example: no e-mail, a phone, no SIM and no Skype ID still goes
							// through CheckValidEmail.
							if(contactCopy.getEmail().length() == 0 && (contactCopy.getPhone().length() > 0 && GestionConnectivity.simInsered(miParams.getContextInterface()) || contactCopy.getIdSkype().length() > 0 )){
								OnResultValidEmail onResult = new OnResultValidEmail(contactCopy,false);
								onResult.onResult(true);
							}else{
								OnResultValidEmail onResult = new OnResultValidEmail(contactCopy,false);
								new CheckValidEmail(ctx, contactCopy.getEmail(), onResult);
							}

						}

					}else{
						addContact(false);
					}

				}catch(Exception e){
					GestionLog.logError("Error ViewContact.BtnTouchValid.onTouch: "+e.getMessage());
				}
				return true;
			}
			return false;
		}
	}

	/**
	 * Writes the aidant checkbox to the helping flag of the copy in edit mode, otherwise of the
	 * current contact.
	 */
	private class CheckedBoxAidant implements OnCheckedChangeListener{

		@SuppressWarnings("unchecked")
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			try{
				if(tStatusCurrent == TStatusContact.tscEditContact){
					contactCopy.setHelping(isChecked);
				}else{
					contactCurrent.setHelping(isChecked);
				}
			}catch(Exception e){
				GestionLog.logError("Error ViewContact.CheckedBoxAidant.onCheckedChanged: "+e.getMessage());
			}
		}
	}

	/**
	 * Writes the proche checkbox to the close-person flag of the copy or the current contact, like
	 * CheckedBoxAidant.
	 */
	private class CheckedBoxProche implements OnCheckedChangeListener{

		@SuppressWarnings("unchecked")
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			try{
				if(tStatusCurrent == TStatusContact.tscEditContact){
					contactCopy.setPersonClose(isChecked);
				}else{
					contactCurrent.setPersonClose(isChecked);
				}
			}catch(Exception e){
				GestionLog.logError("Error ViewContact.CheckedBoxProche.onCheckedChanged: "+e.getMessage());
			}
		}
	}

	/**
	 * Bound only in the edit form; in actions mode the same button uses BtnEditContact.
	 */
	private class BtnTouchRetirerPhoto implements OnTouchListener{

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				try{
					// Removes the photo from the copy while editing, otherwise from the current
					// contact. Nothing happens if the contact has no photo.
					if(tStatusCurrent == TStatusContact.tscEditContact){
						if(!contactCopy.getPictureName().equals("")){
							contactCopy.setPictureName("");
							iv_contact.setImageDrawable(mi.getDrawableFromAttrId((R.attr.contact_img_defaut)));
						}
					}else{
						if(!contactCurrent.getPictureName().equals("")){
							contactCurrent.setPictureName("");
							iv_contact.setImageDrawable(mi.getDrawableFromAttrId((R.attr.contact_img_defaut)));
						}
					}
				}catch(Exception e){
					GestionLog.logError("Error ViewContact.BtnTouchRetirerPhoto.onTouch: "+e.getMessage());
				}
				return true;
			}
			return false;
		}
	}

	/**
	 * Hides the keyboard and opens the home screen without saving pending edits.
	 */
	private class BtnTouchAccueil implements OnTouchListener{

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				try{
					mi.hideKeyboard();
					mi.showView(TShowView.tsvAccueil);
				}catch(Exception e){
					GestionLog.logError("Error ViewContact.BtnTouchAccueil.onTouch: "+e.getMessage());
				}
				return true;
			}
			return false;
		}
	}
}
