/*
 * Shows a screen that describes the free app and leads the user either back to the home screen or
 * on to purchase activation. ManagerInterface supplies the inflated view, the partner colours and
 * the navigation; this class only wires up and fills in that view. prepareInteraction must run
 * first: it stores the view and button, attaches touch listeners, makes the three descriptions
 * scrollable and then applies partner colours. onChangeLanguage relies on those stored references,
 * and every failure is caught and logged rather than thrown.
 */
package com.bratator.FacilotabS.gestionViews;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.gestionViews.ManagerInterface.TShowView;
import com.bratator.FacilotabS.gestionViews.ViewInAppPurchaseActivation.TInfoPurchase;
import com.bratator.FacilotabS.util.StructPartner;
import com.bratator.FacilotabS.util.StructPartner.TColorInterface;
import com.bratator.utils.GestionLog;

public class ViewInAppFree implements InterfaceViews {

	/**
	 * Becomes true only after every lookup and listener in prepareInteraction succeeds;
	 * onChangeInterfaceParams does nothing while it is false.
	 */
	private boolean interactionLoaded = false;
	private final ManagerInterface mi;
	private final Context context;
	
	/**
	 * Stays null until prepareInteraction runs, so an earlier onChangeLanguage call throws inside
	 * its try block and is only logged.
	 */
	private View viewInAppPurchase;
	
	private LinearLayout btnAccueil;
	private Button btn_next;
	
	public ViewInAppFree(ManagerInterface mi) throws Exception{
		this.context = mi.getActivityMain();
		
		this.mi = mi;
	}
	
	@Override
	public void hideView() {
	}
	
	@Override
	public boolean hasInteractionLoaded() {
		return interactionLoaded;
	}
	
	@Override
	public boolean setDataView(DatasView... dataView) {
		return true;
	}
	
	@Override
	public boolean prepareInteraction() {
		try {
			
			// The view comes already built from the manager; this class only looks up its
			// children.
			viewInAppPurchase = mi.getView(TShowView.tsvInAppFree);
			
			btnAccueil = (LinearLayout)viewInAppPurchase.findViewById(R.id.ll_welcome);
			// Touch listeners rather than click listeners are used, so navigation fires on finger
			// down instead of on release.
			btnAccueil.setOnTouchListener(new onClickAccueil(context));
			
			btn_next = (Button)viewInAppPurchase.findViewById(R.id.btn_next);
			btn_next.setOnTouchListener(new onClickNext());
			
			((TextView)viewInAppPurchase.findViewById(R.id.tv_description_1)).setMovementMethod(new ScrollingMovementMethod());
			((TextView)viewInAppPurchase.findViewById(R.id.tv_description_2)).setMovementMethod(new ScrollingMovementMethod());
			((TextView)viewInAppPurchase.findViewById(R.id.tv_description_3)).setMovementMethod(new ScrollingMovementMethod());
			
			// Set before onChangeInterfaceParams is called, because that method returns at once
			// while the flag is false.
			interactionLoaded = true;
			
			onChangeInterfaceParams();

		} catch (Exception e) {
			GestionLog.logError("ViewInAppFree.prepareInteraction : "+e.getMessage());			
		}		
		
		// False when any lookup or cast failed; listeners attached before the failure stay in
		// place.
		return interactionLoaded;
	}

	@Override
	public boolean prepareActionView() {
		try {
			// Requesting the licence is the only action when the view is shown; a failure is
			// logged and the method still reports success.
			mi.getFacilotab().getManageLicence().downloadLicence(false);
		} catch (Exception e) {
			GestionLog.logError("ViewInAppFree.prepareActionView : "+e.getMessage());			
		}
		return true;

	}

	@Override
	public void onChangeLanguage() {
		try {
			// Titres
			((TextView)viewInAppPurchase.findViewById(R.id.tv_welcome)).setText(R.string.txt_btn_accueil);				
			
			btn_next.setText(R.string.btn_suivant);
					
			
			// Descriptifs
			((TextView)viewInAppPurchase.findViewById(R.id.tv_description_1)).setText(R.string.txt_desc_free_app_home);
			((TextView)viewInAppPurchase.findViewById(R.id.tv_description_2)).setText(R.string.txt_desc_free_app_keyboard);
			((TextView)viewInAppPurchase.findViewById(R.id.tv_description_3)).setText(R.string.txt_desc_free_app_games);
			
			((TextView)viewInAppPurchase.findViewById(R.id.tv_title_1)).setText(R.string.txt_title_free_app_home);
			((TextView)viewInAppPurchase.findViewById(R.id.tv_title_2)).setText(R.string.txt_title_free_app_keyboard);
			((TextView)viewInAppPurchase.findViewById(R.id.tv_title_3)).setText(R.string.txt_title_free_app_games);
			
			((TextView)viewInAppPurchase.findViewById(R.id.tv_title)).setText(R.string.txt_title_free_app);
			
		} catch (Exception e) {
			GestionLog.logError("ViewInAppFree.onChangeLanguage : "+e.getMessage());					
		}

	}

	@Override
	public void onChangeInterfaceParams() {
		if(! hasInteractionLoaded())
			return;
		
		try {
			// Gestion des couleurs
			StructPartner sp= mi.getPartner();
			
			// Colours change only when the partner defines a menu colour; otherwise the layout's
			// default colours remain.
			if(sp != null && sp.getListParamsInterface() != null){
	            // Bandeau titre
	            if(sp.getListParamsInterface().containsKey(TColorInterface.tpiColorMenu)){
	            	((GradientDrawable)((LayerDrawable)(((LinearLayout)viewInAppPurchase.findViewById(R.id.ll_top)).getBackground()))
	            			.findDrawableByLayerId(R.id.background_menu))
	            			.setColor(sp.getListParamsInterface().get(TColorInterface.tpiColorMenu));
	            	
	            	((ColorDrawable)((LinearLayout)viewInAppPurchase.findViewById(R.id.ll_view)).getBackground()).setColor(sp.getListParamsInterface().get(TColorInterface.tpiColorMenu));
		            
	            }
			}
		} catch (Exception e) {
			GestionLog.logError("ViewInAppFree.onChangeInterfaceParams : "+e.getMessage());					
		}
	}
		
	// Listener
	private class onClickAccueil implements OnTouchListener {
		private Context context;
		public onClickAccueil(Context context){
			super();
			this.context = context;
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only ACTION_DOWN navigates, so one touch gesture triggers a single view change.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				
				try {
					mi.showView(TShowView.tsvAccueil);
				} catch (Exception e) {
					GestionLog.logError("ViewInAppFree.onClickAccueil"+e.getMessage());
					e.printStackTrace();
				}
			}
			
			// Returning false leaves the event unconsumed, so the view's own touch handling still
			// runs.
			return false;
		}
	}
	
    private class onClickNext implements OnTouchListener{

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Navigation also requires mi.canClick() to return true at the moment of touch.
            if (event.getAction() == MotionEvent.ACTION_DOWN && mi.canClick()) {
            	goNextStep();
            }
            return false;
        }
    }

	private void goNextStep(){
		try {
			// The activation view receives a single DatasView whose tipPhase entry is true.
			mi.showView(TShowView.tsvInAppPurchaseActivation, new DatasView(TInfoPurchase.tipPhase, true));
		} catch (Exception e) {
			GestionLog.logError("ViewInAppFree.goNextStep : "+e.getMessage());	
			e.printStackTrace();
		}		
	}

}
