/*
 * Lists the actions available for one contact across two list columns with up/down paging, either
 * for picking a single action or for selecting several in edit mode. setDataView stores the
 * contact, an optional source shortcut and an event object, and prepareActionView fills the lists
 * from the contact. After layout, OnUpdateSizeItems measures one row to fit as many rows as the
 * container holds and centres them with padding. prepareInteraction must run before the other
 * methods, since it builds the adapter and the GestionList.
 */
package com.bratator.FacilotabS.gestionViews;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.gestionViews.ManagerInterface.TShowView;
import com.bratator.FacilotabS.gestionViews.ViewContact.TStatusContact;
import com.bratator.FacilotabS.util.Contact.StructContact;
import com.bratator.FacilotabS.util.Contact.StructContactAction;
import com.bratator.FacilotabS.util.GestionList;
import com.bratator.FacilotabS.util.Shortcut.StructShortcut;
import com.bratator.utils.GestionLog;

import java.util.ArrayList;
import java.util.List;

public class ViewActionsContact implements InterfaceViews {
	@SuppressWarnings("unused")
	private final int TIME_DELAY_SHOW_ITEM = 100;

	/**
	 * miParams provides the layout, context and activity used to build widgets, while mi provides
	 * the account, text size, strings and current view.
	 */
	private ManagerInterface miParams = null;
	private ManagerInterface mi = null;
	
	private View viewActionsContact = null;

	private ImageButton ib_up = null;
	private ImageButton ib_down = null;
	private ListView lv_left_apps = null;
	private ListView lv_right_apps = null;
	private LinearLayout ll_apps_base = null;
	private TextView tv_info_any_action = null;
	
	private CustomArrayAdapterContactActions cam;
	GestionList<StructContactAction> gl;
	
	private StructShortcut shortcutContactOrigin = null;
	private ViewModifyContactIdentity.EventShortcut eventShortcut = null;
	
	private TStatusContact tStatusCurrent;
	private boolean interactionLoaded = false;
	private  StructContact contactCurrent;
	
	/**
	 * Fixed at construction: true selects single choice and, when there are no actions, a message
	 * naming the contact; false selects multiple choice, restores the saved selection and shows
	 * the edit hint.
	 */
	private final boolean showActionsOnly;
	
	@Override
	public boolean hasInteractionLoaded() {
		return interactionLoaded;
	}
	
	public ViewActionsContact(ManagerInterface miDataBase, ManagerInterface miParams, boolean showActionsOnly) {
		this.miParams = miParams;
		this.mi = miDataBase;
		this.showActionsOnly = showActionsOnly;
	}

	// initialisation des objets et leurs affectation d'event
	@Override
	public boolean prepareInteraction() {
		try
		{
			// initialisation des objets de la vue principale
			viewActionsContact = miParams.getView(TShowView.tsvModifyContactActions);
			ib_up = (ImageButton) viewActionsContact.findViewById(R.id.ib_up);
			ib_down = (ImageButton) viewActionsContact.findViewById(R.id.ib_down);
			lv_left_apps = (ListView) viewActionsContact.findViewById(R.id.lv_left_apps);
			lv_right_apps = (ListView) viewActionsContact.findViewById(R.id.lv_right_apps);
			ll_apps_base = (LinearLayout) viewActionsContact.findViewById(R.id.ll_apps_base);
			tv_info_any_action = (TextView) viewActionsContact.findViewById(R.id.tv_info_any_action);
			if (!showActionsOnly){
				tv_info_any_action.setText(R.string.txt_info_any_action_edit);
			}

			// creation de la liste initiale de l'adapteur
			List<StructContactAction> list_item_left = new ArrayList<>();
			// creation de l'adapteur customize pour la permiere liste
			cam = new CustomArrayAdapterContactActions(miParams.getContextInterface(), R.layout.item_parameter,
					list_item_left, mi);
			cam.setTypeSelection(showActionsOnly ? InterfaceCustomArrayAdapter.TypeSelection.tsUnique :
									InterfaceCustomArrayAdapter.TypeSelection.tsMultiple);
			// creation du gestionnaire de liste personnalise comprenant les deux listes

			gl = new GestionList<>(miParams.getActivityMain(),
					lv_left_apps, lv_right_apps, ib_up, ib_down, null, cam, miParams);
			gl.setOnEventList(new OnEventListAction());

			interactionLoaded = true;
			onChangeInterfaceParams();
		}
		catch (Exception ex){
			// log error
			GestionLog.logError("Error ViewActionsContact.prepareInteraction : " + ex.getMessage());
		}
		
		return interactionLoaded;
	}
	
	@Override
	public boolean prepareActionView(){
		boolean bRet = true;
		// chargement de la liste suivant l'action en cours
		loadItemsShow();
		return bRet;
	}

	@Override
	public boolean setDataView(DatasView... datasView) {
		boolean bRet = true;
		if (datasView != null && datasView.length > 0) {
			try
			{
				for(DatasView dv : datasView)
				{
					bRet = false;
					// Only TStatusContact items are accepted; any other type leaves bRet false and
					// stops the loop.
					if ( (dv.getTypeDatas() instanceof TStatusContact) ){
						// sauvegarde de l'action
						tStatusCurrent = (TStatusContact)dv.getTypeDatas();
						// chargement des data
						Object[] detailsModify = dv.getDatas();
						
						// The shortcut is reset first, so a null second entry clears one left from
						// an earlier call.
						shortcutContactOrigin = null;
						// At least three entries are required: [0] contact, [1] shortcut or null,
						// [2] event; with only two entries the result is false and the contact is
						// unchanged, and a bad cast is caught and also returns false.
						if (detailsModify != null && detailsModify.length > 2){
							contactCurrent = (StructContact) detailsModify[0];
							if (detailsModify[1] != null){
								shortcutContactOrigin = (StructShortcut) detailsModify[1];
							}
							eventShortcut = (ViewModifyContactIdentity.EventShortcut) detailsModify[2];								
							bRet = true;
						}else{
							// data invalide: syntaxe
							bRet = false;
						}
					}
					if(!bRet)break;
				}
			} catch (Exception e){
				GestionLog.logError("Error ViewActionsContact.setDataView : " + e.getMessage());
				bRet = false;
			}
		}
		return bRet;
	}
	
	@Override
	public void hideView() {
	}
	
	@Override
	public void onChangeLanguage()
	{
		if (!showActionsOnly){
			tv_info_any_action.setText(R.string.txt_info_any_action_edit);
		}
		// After a language change, the list is reloaded only when this screen is the manager's
		// current view.
		if (mi.getCurrentView() == TShowView.tsvContactActions){
			prepareActionView();
		}
	}

	@Override
	public void onChangeInterfaceParams()
	{
		hasInteractionLoaded();
	}
	
	//  methode privees  //
	private class OnUpdateSizeItems implements
		ViewTreeObserver.OnGlobalLayoutListener {

		@SuppressWarnings("deprecation")
		@Override
		public void onGlobalLayout() {
            try{
                lv_left_apps.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // With an empty adapter nothing is measured, and because the listener is already
                // removed, sizing waits until loadItemsShow queues it again.
                if (lv_left_apps.getAdapter().getCount() > 0) {
                    int spec = View.MeasureSpec.makeMeasureSpec(0,
                            View.MeasureSpec.UNSPECIFIED);
                    View v1 = lv_left_apps.getAdapter().getView(0, null,
                            lv_left_apps);
                    v1.measure(spec, spec);
                    // For example, a 500 px container and a 120 px row give nbItemsMax 4, sizeList
                    // 485, offset 7 and 7 px top and bottom padding; setMaxItems gets 8 because
                    // each of the two columns shows 4 rows. A container shorter than one row gives
                    // 0 rows and re-queues the listener, and a zero row height throws, which the
                    // catch also retries.
                    int nbItemsMax = ll_apps_base.getHeight() / v1.getMeasuredHeight();
                    int sizeList = ((v1.getMeasuredHeight() * nbItemsMax) + 5);
                    int offset = (ll_apps_base.getHeight() - sizeList) / 2;
                    ll_apps_base.setPadding(0, offset, 0, offset);
                    // mise a jour du nombre d'items visible dans le customArrayAdapter
                    cam.setMaxItems(nbItemsMax * 2);
                    gl.gestionBtnUpDown();
                    // verification que les param de l'interface ont bien ete recalcule sinon re run
                    if(nbItemsMax == 0)lv_left_apps.getViewTreeObserver().addOnGlobalLayoutListener(this);
                }
            }catch (Exception e){
				// Any failure re-registers the listener so sizing is tried again on the next
				// layout pass.
				lv_left_apps.getViewTreeObserver().addOnGlobalLayoutListener(this);
                GestionLog.logWarning("ViewActionsContact.OnUpdateSizeItems.onGlobalLayout: " + e.getMessage());
            }
		}
	}

	// affichage des boutons de deplacement suivant la liste
	private class OnEventListAction implements GestionList.EventList {
		@Override
		public void OnRefreshButtons(boolean vButtons) {
            try{
                // The move-button row is fetched on each call and shown, or removed from layout
                // with GONE, according to vButtons.
                LinearLayout ll_move = (LinearLayout) viewActionsContact.findViewById(R.id.ll_move);
                ll_move.setVisibility(vButtons?View.VISIBLE:View.GONE);
            }catch (Exception e){
                GestionLog.logWarning("ViewActionsContact.OnEventListAction.OnRefreshButtons : " + e.getMessage());
            }
		}
	}

	private void loadItemsShow(){
		// Does nothing until setDataView has supplied a contact.
		if (contactCurrent == null) return;

		// passage en 2 etape:
		// 1- chargement de listActionsExist avec les actions disponnible pour le mode
		// 2- filtrage de cette liste si doublons
		// recuperation des actions possible pour le users
		List<StructContactAction> listActionsExist = new ArrayList<>();
		// loadListActions fills the list, and its boolean result chooses between showing the lists
		// and showing the "no action" text.
		if (contactCurrent.loadListActions(listActionsExist, showActionsOnly)){
			ll_apps_base.setVisibility(View.VISIBLE);
			tv_info_any_action.setVisibility(View.GONE);
			if (!showActionsOnly) {
				gl.setItemSelected(contactCurrent.getListActionSelected());
			}
			// For a demo account, a default phone-call action is appended unless the list already
			// contains one equal to it by StructContactAction's own equality.
			if (mi.getAccountCurrent().isMailDemo()){
				// ajout d'une action d'appel pour le compte demo si absente
				StructContactAction newAction = new StructContactAction(mi.getActivityMain(), "",StructContact.typeSender.tsPhoneCall);
				newAction.setId_text(R.string.txt_btn_call_phone_tel);
				newAction.setReferenceDefault(true);
				if (!listActionsExist.contains(newAction)) {
					listActionsExist.add(newAction);
				}
			}
			gl.loadlist(listActionsExist);
			// The list is loaded first, and row sizing is queued until layout has given the
			// container its height.
			lv_left_apps.getViewTreeObserver().addOnGlobalLayoutListener(new OnUpdateSizeItems());
		}else{
			// With no actions, the text uses the user's text size; in pick mode it names the
			// contact, and in edit mode it keeps the edit hint set in prepareInteraction or
			// onChangeLanguage.
			ll_apps_base.setVisibility(View.GONE);
			tv_info_any_action.setVisibility(View.VISIBLE);
			tv_info_any_action.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mi.getSizeText());
			if (showActionsOnly){
				tv_info_any_action.setText(mi.getFormatString(mi.getStringFromId(R.string.txt_info_any_action), contactCurrent.getDisplayName()));
			}
		}
	}
}
