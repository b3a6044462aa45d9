/*
 * Shows the current account's contacts on a settings screen as two list columns with up/down
 * paging, plus buttons to add, modify, delete and import local contacts. prepareInteraction must
 * run first: it binds the widgets of the view supplied by miParams and builds the adapter and the
 * GestionList that prepareActionView later fills. Selection changes reported by the adapter land
 * in contactSelected, which the delete and modify buttons read to decide between acting and
 * showing an alert. Two managers are used side by side: miParams supplies the view, the dialogs
 * and the contact list, while mi supplies the context, the navigation and the shortcuts.
 */
package com.bratator.FacilotabS.gestionViews;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.Contact.StructContact;
import com.bratator.FacilotabS.util.GestionList;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewParamsContactsList implements InterfaceViews {

	private ManagerInterface mi = null; //RÃ©fÃ©rence au gestionnaire d'interface
	private ManagerInterface miParams = null; //RÃ©fÃ©rence Ã  l'interface des paramÃ¨tres
	
	private View viewParamsContacts = null; 		//Vue contenant la liste des contacts
	private ImageButton ib_up = null;	 			//Bouton de navigation pour aller vers le haut (lv_left)
	private ImageButton ib_down = null; 			//Bouton de navigation pour aller vers le bas (lv_left)
	private Button btn_delete_contact = null; 		//Bouton pour supprimer un contact
	private Button btn_add_contact = null; 			//Bouton pour ajouter un contact
	private Button btn_modify_contact = null; 		//Bouton pour modifier un contact
	private Button btn_init_demo = null; 			//Bouton pour pour ajouter des contacts Ã  partir des contacts locaux
	private ListView lv_left = null; 				//ListView (columl) gÃ©rÃ© par la navigation
	private ListView lv_right = null; 				//ListView (columl) gÃ©rÃ© par la navigation
	private TextView tv_infos_any = null; 			//Message d'informations
	private LinearLayout ll_apps_base = null; 		//Container de la colone
	GestionList<StructContact> gl;			//ImplÃ©mentation pour la navigation des listview (items)
	private CustomArrayAdapterParamsContact cam;

	private Dialog msg = null; 						//fÃªnÃªtre pour afficher les Messages d'informations
	/**
	 * Contact currently selected in the list, kept up to date by OnEventContact; null when nothing
	 * is selected, in which case delete and modify only show an alert.
	 */
	StructContact contactSelected;
	private boolean interactionLoaded = false; 		//L'interaction de la vue est-il chargÃ©?
	
	/**
	 * Constructeur de la vue contenant la liste des contacts
	 * @param mi RÃ©fÃ©rence au gestionnaire d'interface
	 * @param miParams RÃ©fÃ©rence au gestionnaire de paramÃ¨tres
	 */
	public ViewParamsContactsList(ManagerInterface mi, ManagerInterface miParams) {
		this.mi = mi;
		this.miParams = miParams;
	}
	
	/**
	 * l'Interaction avec la vue est-il chargÃ©?
	 * @return true si l'interaction avec la vue est chargÃ©
	 */
	public boolean hasInteractionLoaded(){ return interactionLoaded; }
	
	/**
	 * Charger l'interaction de la vue
	 * @return true si l'interaction avec la vue est chargÃ©
	 */
	public boolean prepareInteraction() {
		// Any failure while binding leaves interactionLoaded false, so the method then returns
		// false.
		try{
			viewParamsContacts = miParams.getView(ManagerInterface.TShowView.tsvParamsContactsList);
			
			ib_up = (ImageButton)viewParamsContacts.findViewById(R.id.ib_up); 
			ib_down = (ImageButton)viewParamsContacts.findViewById(R.id.ib_down);
			
			lv_left = (ListView)viewParamsContacts.findViewById(R.id.lv_left_compte);		
			lv_right = (ListView)viewParamsContacts.findViewById(R.id.lv_right_compte);		
			
			btn_delete_contact = (Button)viewParamsContacts.findViewById(R.id.btn_delete_compte);
			btn_add_contact = (Button)viewParamsContacts.findViewById(R.id.btn_add_compte);
			btn_modify_contact = (Button)viewParamsContacts.findViewById(R.id.btn_modify_compte);
			btn_init_demo = (Button)viewParamsContacts.findViewById(R.id.btn_init_demo);
			
			tv_infos_any = (TextView)viewParamsContacts.findViewById(R.id.tv_infos_any);
			ll_apps_base = (LinearLayout)viewParamsContacts.findViewById(R.id.ll_apps_base);
			
			// This text is shown only when the contact list is empty; prepareActionView switches
			// its visibility.
			tv_infos_any.setText(R.string.txt_info_any_contact);
			
			btn_init_demo.setText(R.string.btn_import_local_contact);
			btn_init_demo.setOnTouchListener(new BtnTouchImportLocalContact());
			
			// Labels are resolved here through mi's context resources, while onChangeLanguage sets
			// them again by resource id.
			btn_delete_contact.setText(mi.getContextInterface().getResources().getString(R.string.btn_delete_contact));
			btn_add_contact.setText(mi.getContextInterface().getResources().getString(R.string.btn_add_contact));
			btn_modify_contact.setText(mi.getContextInterface().getResources().getString(R.string.btn_modify_contact));
		
			btn_delete_contact.setOnTouchListener(new BtnTouchDeleteContact());
			btn_add_contact.setOnTouchListener(new BtnTouchAddContact());
			btn_modify_contact.setOnTouchListener(new BtnTouchModifyContact());
			
			// The adapter starts with an empty list; prepareActionView loads the contacts through
			// gl.loadlist.
			ArrayList<StructContact> items = new ArrayList<StructContact>();
			
			cam = new CustomArrayAdapterParamsContact(mi.getContextInterface(), R.layout.item_contact_params, items, mi);
			cam.setTypeSelection(InterfaceCustomArrayAdapter.TypeSelection.tsUnique);
			// The adapter reports each selection change to OnEventContact, which is the only place
			// contactSelected is set to a contact.
			cam.setOnEvent(new OnEventContact());
			
			gl = new GestionList<StructContact>(mi.getActivityMain(), lv_left, lv_right, ib_up, ib_down, null, cam, mi);
			
			// The flag is set before onChangeInterfaceParams, which does its work only once
			// interaction is loaded.
			interactionLoaded = true;
			
			onChangeInterfaceParams();
		}catch(Exception e){
			GestionLog.logError("ViewParamsContactsList.prepareInteraction : "+e.getMessage());
		}
		
		return hasInteractionLoaded();
	}
	
	/**
	 * Charger les actions d'affichage de la vue
	 * @return true si l'action d'affichage a eu succÃ¨s
	 */
	public boolean prepareActionView() {
		boolean ret = false;
		try{
			// A new listener is registered on each call; it removes itself on its first callback,
			// so row sizing is recomputed once per display.
			lv_left.getViewTreeObserver().addOnGlobalLayoutListener(new OnUpdateSizeItems());
			
			List<StructContact> l = miParams.getAccountCurrent().getListContacts();
			
			tv_infos_any.setVisibility( (l.size() == 0 ? View.VISIBLE : View.GONE) );
			
			// Selection flags are cleared before loading so no row starts out marked as selected.
			for(StructContact contact : l) contact.setSelected(false);
			gl.loadlist(l);
			
			// INVISIBLE keeps the layout space of both buttons, unlike the info text, which uses
			// GONE; with 0 contacts the buttons are hidden but the row keeps its size.
			btn_modify_contact.setVisibility( (l.size() > 0 ? View.VISIBLE : View.INVISIBLE) );
			btn_delete_contact.setVisibility( (l.size() > 0 ? View.VISIBLE : View.INVISIBLE) );
			
			ret = true;
		}catch(Exception e){
			GestionLog.logError("ViewParamsContactsList.prepareActionView : "+e.getMessage());
		}
		
		return ret;
	}
	
	/**
	 * La vue est changÃ©e, jeter les donnÃ©es inutiles
	 */
	public void hideView() {}
	
	/**
	 * Changer la langue de la vue
	 */
	public void onChangeLanguage() {
		try{
			// setText with an id resolves the string again, so the labels follow the language now
			// in effect.
			btn_delete_contact.setText(R.string.btn_delete_contact);
			btn_add_contact.setText(R.string.btn_add_contact);
			btn_modify_contact.setText(R.string.btn_modify_contact);
			btn_init_demo.setText(R.string.btn_import_local_contact);
		}catch(Exception e){
			GestionLog.logError("ViewParamsContactsList.onChangeLanguage : "+e.getMessage());
		}
	}

	/**
	 * Changer l'interface en fonction des paramÃ¨tres du gestionnaire
	 */
	public void onChangeInterfaceParams() {
		if(hasInteractionLoaded()){

		}
	}

	/**
	 * DÃ©finir les donnÃ©es pour la vue
	 * @param params donnÃ©es pour la vue
	 * @return true si les donnÃ©es ont Ã©tÃ©es chargÃ©
	 */
	public boolean setDataView(DatasView... params) {

		return true;
	}
	
	/**
	 * Confirmation dialog for deleting contactSelected, whose email is formatted into the message;
	 * callers reach it only when contactSelected is not null. Only the right button gets a
	 * function, actionBtnRetirer; the left button has none.
	 */
	private void showMsgSupprimer(){
		Map<Integer,Integer> map = new HashMap<Integer, Integer>();
		
		map.put(R.string.BTN_POS_RIGHT, R.string.BTN_RETIRER_CONTACT);
		map.put(R.string.BTN_POS_LEFT, R.string.BTN_GARDER_CONTACT);
		
		Map<Integer,GestionMessage.Function> functions = new HashMap<Integer, GestionMessage.Function>();
		
		functions.put(R.string.BTN_POS_RIGHT, new actionBtnRetirer());
		
		msg = miParams.showMessage(
				null, 
				mi.getFormatString(miParams.getStringFromId(R.string.msg_supprimer_contact), contactSelected.getEmail()),
				map,
				functions,
				false,
				false
		);
	}
	
	/**
	 * Shown when delete is pressed with no selection: a single centered OK button and no
	 * functions.
	 */
	private void alertMsgSupprimer(){
		Map<Integer,Integer> map = new HashMap<Integer, Integer>();
		
		map.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);

		msg = miParams.showMessage(
				null, 
				miParams.getStringFromId(R.string.msg_alert_delete_contact),
				map,
				null,
				false,
				false
		);
	}
	
	/**
	 * Runs when the right button of the delete confirmation is pressed: the contact is removed
	 * from miParams' current account and its shortcut from mi's current account.
	 */
	private class actionBtnRetirer implements GestionMessage.Function{
		@Override
		public void runFunction() {
			miParams.getAccountCurrent().removeContact(contactSelected);
			// The shortcut is looked up before the contact is reset. contactSelected is then
			// cleared so it no longer refers to the removed contact.
			mi.getAccountCurrent().removeShortcut(mi.getAccountCurrent().getShortcutContact(contactSelected));
			contactSelected = null;
			// The list is reloaded from the account after the removal, so the removed contact
			// disappears from both columns.
			gl.loadlist(miParams.getAccountCurrent().getListContacts());
			
			// The empty-list message reappears when the last contact has been removed.
			tv_infos_any.setVisibility((miParams.getAccountCurrent().getListContacts().size() == 0 ? View.VISIBLE : View.GONE));
		}
	}
	
	/**
	 * Shown when modify is pressed with no selection, using the same single-OK layout as the
	 * delete alert.
	 */
	private void alertMsgModifier(){
		Map<Integer,Integer> map = new HashMap<Integer, Integer>();
		
		map.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);

		msg = miParams.showMessage(
				null, 
				miParams.getStringFromId(R.string.msg_alert_edit_contact),
				map,
				null,
				false,
				false
		);
	}
	
	/**
	 * Like the other button listeners, it acts only on ACTION_DOWN and returns true for it,
	 * consuming the touch; any other action returns false.
	 */
	private class BtnTouchDeleteContact implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean ret = false;
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				{
					try{
						if(contactSelected != null) showMsgSupprimer();
						else alertMsgSupprimer();
					}catch(Exception e){
						GestionLog.logError("ViewParamsContactsList.BtnTouchDeleteContact.onTouch: "+e.getMessage());
					}
					ret = true;
					break;
				}
			}
			return ret;
		}	
	}

	private class BtnTouchImportLocalContact implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean ret = false;
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				{
					try{
						
						// The contact's selected flag is cleared, but contactSelected keeps its
						// reference.
						if(contactSelected != null) contactSelected.setSelected(false);
						
						// The import uses mi's current account and reports its progress through
						// the EventImportContact callbacks.
						mi.getAccountCurrent().importLocalContacts(new EventImportContact());
						
						
					}catch(Exception e){
						GestionLog.logError("ViewParamsContactsList.BtnTouchImportLocalContact.onTouch: "+e.getMessage());
					}
					ret = true;
					break;
				}
			}
			return ret;
		}	
	}
	
	/**
	 * Fits the page size to the container: the first row is measured without constraints,
	 * rowsCount is how many rows fit, and the leftover height is split into equal top and bottom
	 * padding. Example: container height 500 and row height 60 give rowsCount 8, dif = 8*60+5 =
	 * 485, then (500-485)/2 = 7, so the padding is 7 and the adapter gets 16 items over two
	 * columns.
	 */
	private class OnUpdateSizeItems implements ViewTreeObserver.OnGlobalLayoutListener{
		@Override
		public void onGlobalLayout() {
			try{
				// Removed at once so each layout pass does not run it again; it is re-added below
				// when the sizing could not be completed.
				lv_left.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				
				// With an empty adapter the listener stays removed and no sizing happens until
				// prepareActionView registers a new one.
				if (lv_left.getAdapter().getCount() > 0) {
					int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
					int heightMeasureSpec = widthMeasureSpec;
					
					View view = lv_left.getAdapter().getView(0, null, lv_left);
					view.measure(widthMeasureSpec, heightMeasureSpec);
					
					int rowsCount = ll_apps_base.getHeight() / view.getMeasuredHeight();
					
					int dif = rowsCount * view.getMeasuredHeight() + 5;
					dif = (ll_apps_base.getHeight() - dif)/2;
					
					ll_apps_base.setPadding(0, dif, 0, dif);
					
					//actualiser le nombre d'items par listview
					cam.setMaxItems(rowsCount*2);
					// Refreshes the up/down buttons for the new number of items per page.
					gl.gestionBtnUpDown();
					
					// A row count of 0 means the container is not tall enough yet, so the listener
					// waits for the next layout.
					if(rowsCount == 0) lv_left.getViewTreeObserver().addOnGlobalLayoutListener(this);
				}
				
			}catch(Exception e){
				// A failure, such as division by zero when the measured row height is 0,
				// re-registers the listener so the sizing is tried again on the next layout.
				lv_left.getViewTreeObserver().addOnGlobalLayoutListener(this);
				GestionLog.logWarning("ViewParamsContactsList.OnUpdateSizeItems.onGlobalLayout: "+e.getMessage());
			}
		}
	}

	private class BtnTouchAddContact implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean ret = false;
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				{
					try{
						if(contactSelected != null) contactSelected.setSelected(false);
						
						// Opens the contact view in new-contact mode, with tsvNull as the next
						// view and an empty message payload.
						mi.showView(ManagerInterface.TShowView.tsvContact,
								new DatasView(ViewContact.TStatusContact.tscNewContact, new Object[]{true}),
								new DatasView(ViewContact.TStatusContact.tscNextViewValid, new Object[]{ManagerInterface.TShowView.tsvNull}),
								new DatasView(ViewContact.TStatusContact.tscDataMessage, new Object[]{})
							);
					}catch(Exception e){
						GestionLog.logError("ViewParamsContactsList.BtnTouchAddContact.onTouch: "+e.getMessage());
					}
					ret = true;
					break;
				}
			}
			return ret;
		}	
	}

	private class BtnTouchModifyContact implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean ret = false;
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				{
					try{
						if(contactSelected != null){
							// The selection flag is cleared before the editor opens; the contact
							// itself is passed to the editor as its first data value.
							contactSelected.setSelected(false);
							
							mi.showView(ManagerInterface.TShowView.tsvContact,
									new DatasView(ViewContact.TStatusContact.tscEditContact, new Object[]{contactSelected, true}),
									new DatasView(ViewContact.TStatusContact.tscNextViewValid, new Object[]{ManagerInterface.TShowView.tsvNull}),
									new DatasView(ViewContact.TStatusContact.tscDataMessage, new Object[]{})
								);	
						}
						else{
							alertMsgModifier();
						}
					}catch(Exception e){
						GestionLog.logError("ViewParamsContactsList.BtnTouchModifyContact.onTouch: "+e.getMessage());
					}
					ret = true;
					break;
				}
			}
			return ret;
		}	
	}

	private class OnEventContact implements CustomArrayAdapterParamsContact.OnEvent {
		@Override
		public void onSelectedChange(boolean selected, StructContact contact) {
			try{
				// Deselecting sets contactSelected to null, while selecting stores the contact, so
				// the field follows the adapter's last event.
				contactSelected = (!selected ? null : contact);
			}catch(Exception e){
				GestionLog.logError("ViewParamsContactsList.OnEventContact.onChecked: "+e.getMessage());
			}
		}

	}
	
	/**
	 * Its own msg field shadows the outer one and holds the progress dialog opened in OnStart, so
	 * OnFinish can close it.
	 */
	private class EventImportContact implements StructAccount.OnEventImportContact{
		private Dialog msg = null;
		
		@Override
		public void OnStart() {
			String text = mi.getStringFromId(R.string.msg_importing_local_contact);
			
			msg = mi.showMessage(
					null, 
					text,
					null,
					null,
					true,
					true
			);
		}

		@Override
		public void OnError() {
		}
		
		@Override
		public void OnFinish(List<StructContact> lsc) {
			// The progress dialog is dismissed before the result is checked, so it closes even
			// when nothing was imported.
			if(msg != null) GestionMessage.forceDismiss(msg);
			
			try{
				// The selection view opens only when at least one contact came back; a null list
				// throws, and the exception is caught and logged.
				if(lsc.size() > 0){
					mi.showView(ManagerInterface.TShowView.tsvSelectAddContacts, new DatasView(ViewSelectContactAdd.TActionContact.tacSelectedContact, lsc));
				}
			}catch(Exception e){
				GestionLog.logError("ViewParamsContactsList.EventImportContact.OnFinish : "+e.getMessage());
			}
		}
		
		
	}
}
