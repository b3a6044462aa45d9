/*
 * Builds and drives a display-settings panel: the user picks one of five built-in wallpapers, a
 * partner wallpaper or a gallery picture, a text size from up to eight buttons, a landscape
 * orientation, and the system wallpaper toggle, and each choice is written into the current
 * account's parameters. prepareInteraction must run first to find the widgets and attach touch and
 * check listeners; prepareActionView then runs on each display and resyncs every control from the
 * account. setDataView switches the panel between a text-size mode and a wallpaper-and-rotation
 * mode, and hideView resets it to the latter. Flags shared by the listeners and prepareActionView
 * decide when the wallpaper is reloaded and when thumbnails are rebuilt, including after a return
 * from the gallery screen.
 */
package com.bratator.FacilotabS.gestionViews;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.StructPartner;
import com.bratator.FacilotabS.util.parametres.StructParamsGlobal;
import com.bratator.utils.GestionLog;
import com.bratator.utils.ManagerSystem;

/**
 * Settings view driven through InterfaceViews; all state lives in the fields below and is touched
 * only from the view's listeners and lifecycle calls.
 */
public class ViewParamsAffichageBase implements InterfaceViews {
	
	/* *****************************************************************************************************************************
	 * *                                                        ATTRIBUT / CONSTANTE                                                
	 * *****************************************************************************************************************************/
	public enum TDatasView {
		/**
		 * Data key read by setDataView; its payload at index 0 must be a Boolean that becomes
		 * showTextSize.
		 */
		tdvShowTextSize
	}
	
	/**
	 * Supplies the current account for wallpaper and text-size changes, the resources, the gallery
	 * navigation and the activity for font updates.
	 */
	private ManagerInterface mi = null;
	/**
	 * Supplies this panel's root view, the account whose rotation and system-wallpaper flag are
	 * edited, and the activity whose orientation is requested.
	 */
	private ManagerInterface miParamsAffichage = null;
	/**
	 * Derived once from the TEXT_SIZE_INTERFACE_MAX resource; it decides which of the 60 and 70
	 * buttons are shown and which size button gets the right-end shape.
	 */
	private ViewParamsTextKeyboard.TPoliceMax typePoliceMax;
	/**
	 * Bound to the main looper so anything posted through it runs on the UI thread.
	 */
	private Handler handler;
	
	private View viewParamsAffichageBase = null;
	
	private LinearLayout ll_size_txt = null;
	private LinearLayout ll_background1 = null;
	private LinearLayout ll_background2 = null;
	private LinearLayout ll_background3 = null;
	private LinearLayout ll_background4 = null;
	private LinearLayout ll_background5 = null;	
	private LinearLayout ll_background_custom = null;
	private LinearLayout ll_background_custom_galery = null;
	private LinearLayout ll_control_rotation = null;
	
	private ImageView iv_background1 = null;
	private ImageView iv_background2 = null;
	private ImageView iv_background3 = null;
	private ImageView iv_background4 = null;
	private ImageView iv_background_custom = null;
	private ImageView iv_background_custom_galery = null;
	
	private CheckBox cb_background1 = null;
	private CheckBox cb_background2 = null;
	private CheckBox cb_background3 = null;
	private CheckBox cb_background4 = null;
	private CheckBox cb_background5 = null;
	private CheckBox cb_background_custom = null;
	private CheckBox cb_background_custom_galery = null;
	private CheckBox cb_rotation_1 = null;
	private CheckBox cb_rotation_2 = null;
	private CheckBox cb_hide_bouton_application = null;
	private CheckBox cb_active_system_wallpaper = null;
	
	private Button btn_select_custom_galery = null;
	
	private Button btn_size_20 = null;
	private Button btn_size_24 = null;
	private Button btn_size_28 = null;
	private Button btn_size_34 = null;
	private Button btn_size_40 = null;
	private Button btn_size_50 = null;
	private Button btn_size_60 = null;
	private Button btn_size_70 = null;
	
	/**
	 * Gallery path captured when the gallery picker is opened ("" when the account had none),
	 * compared on the next prepareActionView and set back to null once a change has been handled.
	 */
	private String oldPathPicture = null;	
	private boolean showTextSize = false;
	private RRefreshParams rRefreshParams = new RRefreshParams();
	/**
	 * Set by a wallpaper touch or a gallery change; selectbackgroundtype consumes it by reloading
	 * the background and then clears it.
	 */
	private boolean needUpdateWallPaper = false;
	/**
	 * Starts true so the very first display loads the custom and gallery thumbnails; recomputed on
	 * every prepareActionView.
	 */
	private boolean needUpdateMiniWallPaper = true;
	/**
	 * Email of the account shown last time; a different email forces the thumbnails to be rebuilt.
	 */
	private String lastAccountUse = null;
	/**
	 * Becomes true only after every widget has been found and wired in prepareInteraction.
	 */
	private boolean interactionLoaded = false;
	
	/********************************************************************************************************************************
	 * *                                                        Accesseur / Mutateur                                                *
	 ********************************************************************************************************************************/
	@Override
	public boolean hasInteractionLoaded() {return interactionLoaded;}
	
	/* *****************************************************************************************************************************
	 * *                                                        MÉTHODE PRIVÉ                                                
	 * *****************************************************************************************************************************/
	private class CheckBoxTouchRotationScreen implements View.OnTouchListener {
		//ATTRIBUT
		private StructParamsGlobal.TRotationF tRotationF;
		
		//INIT
		private CheckBoxTouchRotationScreen(StructParamsGlobal.TRotationF tRotationF) {
			// The orientation this checkbox stands for: cb_rotation_1 gets landscape,
			// cb_rotation_2 inverted landscape.
			this.tRotationF = tRotationF;
		}

		//BODY
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean result = false;
			
			// Only ACTION_DOWN acts and is consumed; other actions return false, and the check
			// marks themselves are set in code by the unselect and select calls.
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				result = true;
				
				try {
					// Touching the orientation already stored changes nothing; otherwise the old
					// box is cleared before selectRotationScreen stores and applies the new one.
					if(miParamsAffichage.getAccountCurrent().getParams().getRotationF() != tRotationF) {
						unselectRotationScreen(miParamsAffichage.getAccountCurrent().getParams().getRotationF());
						selectRotationScreen(tRotationF);						
					}
				}
				catch(Exception e) { GestionLog.logError("Error ViewParamsAffichageBase.CheckBoxTouchRotationScreen.onTouch: "+e.getMessage()); }
			}
			
			return result;
		}
	}
	
	private class ActiveSystemWallpaperChange implements CompoundButton.OnCheckedChangeListener {
		//INIT
		private ActiveSystemWallpaperChange() {}
		
		//BODY
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			try {
				// prepareActionView calls setChecked with the stored value, which fires this
				// listener; the comparison keeps that sync from writing the flag again and
				// reloading the background.
				if(miParamsAffichage.getAccountCurrent().getParams().getParamsPerso().isActiveSystemWallpaper() != isChecked) {
					miParamsAffichage.getAccountCurrent().getParams().getParamsPerso().setActiveSystemWallpaper(isChecked);					
					// The new flag is already in the account when the background is reloaded, so
					// the reload sees it.
					miParamsAffichage.getFacilotab().reloadBackGround(miParamsAffichage.getAccountCurrent());
				}
			}
			catch (Exception e) { GestionLog.logError("Error viewParamsAffichageBase.ActiveSystemWallpaperChange.onCheckedChanged: " + e.getMessage()); }			
		}
		
	}
	
	private class TouchBackgroundType implements View.OnTouchListener {
		//ATTRIBUT
		private int type_background;
		
		//INIT
		private TouchBackgroundType(int type_background) {
			// Codes 0 to 4 are the built-in wallpapers, -1 the partner wallpaper and -2 the
			// gallery picture, the same codes selectbackgroundtype and unselectbackgroundtype
			// switch on.
			this.type_background = type_background;
		}
		
		//BODY
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean result = false;
			
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				result = true;
				
				try {
					// Re-touching the current wallpaper does nothing; a different one sets
					// needUpdateWallPaper before selectbackgroundtype so that call reloads the
					// background once.
					if(mi.getAccountCurrent().getParams().getParamsPerso().getTypeFondEcran() != type_background) {
						needUpdateWallPaper = true;
						unselectbackgroundtype(mi.getAccountCurrent().getParams().getParamsPerso().getTypeFondEcran());
						selectbackgroundtype(type_background);
					}
				}
				catch(Exception e) { GestionLog.logError("Error ViewParamsAffichageBase.TouchBackgroundType.onTouch: "+e.getMessage()); }
			}
			
			return result;
		}
	}
	
	private class BtnTouchTextSize implements View.OnTouchListener {
		//ATTRIBUT
		private int size;
		
		//INIT
		private BtnTouchTextSize(int size) {
			// A value read from the TEXT_SIZE_INTERFACE_* integer resources in prepareInteraction;
			// selectBtnSize matches it against the literals 20 to 70.
			this.size = size;
		}
		
		//BODY
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean result = false;
			
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				result = true;
				
				// No same-value check here: pressing the current size again greys it, reselects it
				// and pushes the size to the system once more; the grey step uses the size stored
				// in the account.
				try {					
					//On désélectionne l'ancien choix automatiquement avant de sélectionner le nouveau choix
					unselectBtnSize(miParamsAffichage.getAccountCurrent().getParams().getParamsPerso().getTextSize());
					
					//On sélectionne le choix souhaité					
					selectBtnSize(size, true);
					
					//Rafraichir le systeme avec la nouvelle taille de texte
					ManagerSystem.setFontSizeSystem(mi.getActivityMain(), size);
				}
				catch(Exception e) { GestionLog.logError("Error viewParamsAffichageBase.BtnTouchTextSize.onTouch: "+e.getMessage()); }
			}
			
			return result;
		}
	}
	
	private class TouchSelectCustomGalery implements View.OnTouchListener {
		//INIT
		private TouchSelectCustomGalery() {}
		
		//BODY
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean result = false;
			
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				result = true;
				
				try {
					// Captured before leaving for the gallery so prepareActionView can tell
					// whether a new picture came back.
					oldPathPicture = mi.getAccountCurrent().getPathWallpaperGalerySelected();
					
					// A null path becomes "" so that a first-ever pick still counts as a change:
					// "" against a returned "/p.jpg" differs, while a null here would skip the
					// check.
					if(oldPathPicture == null) oldPathPicture = "";
					
					// Opens the gallery view in wallpaper-selection mode; the chosen path is read
					// from the account when this panel is displayed again.
					mi.showView(ManagerInterface.TShowView.tsvGalery, new DatasView(ViewGalery.TDataGalery.tdgInfoGaleryCurrent, ViewGalery.TStatutGalery.tsgSelectionPhotoWallpaper));					
				}
				catch(Exception e) { GestionLog.logError("Error ViewParamsAffichageBase.TouchSelectCustomGalery.onTouch: "+e.getMessage()); }
			}
			
			return result;
		}
	}
	
	private class OnShowMiniature implements ViewTreeObserver.OnGlobalLayoutListener {

		@Override
		public void onGlobalLayout() {
			try {
				// The listener removes itself first so it runs once per registration; if the
				// thumbnail has no height yet, a fresh instance waits for the next layout pass.
				iv_background1.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				
				if(iv_background1.getHeight() > 0) {
					// Caps the custom and gallery thumbnails at the first built-in thumbnail's
					// measured height so all rows line up.
					iv_background_custom.setMaxHeight(iv_background1.getHeight());
					iv_background_custom_galery.setMaxHeight(iv_background1.getHeight());					
				}
				else iv_background1.getViewTreeObserver().addOnGlobalLayoutListener(new OnShowMiniature());
			}
			catch(Exception e) { GestionLog.logError("Error ViewParamsAffichageBase.OnShowMiniature.onGlobalLayout: "+e.getMessage()); }
		}
		
	}
	
	private class RRefreshParams implements Runnable {
		//INIT
		private RRefreshParams() {}
		
		//BODY
		@Override
		public void run() {
			// Marks the parameters view for refresh through its data, then refreshes whichever
			// view is current.
			mi.setDataView(ManagerInterface.TShowView.tsvParameters, new DatasView(ManagerInterface.TypeDataViewGlobal.tdvgRefresh));
			mi.refreshViewCurrent(false);
		}
		
	}
	
	/* *****************************************************************************************************************************
	 * *                                                        MÉTHODE PUBLIC
	 * *****************************************************************************************************************************/
	public ViewParamsAffichageBase(ManagerInterface mi, ManagerInterface miParamsAffichage) {
		this.mi = mi;
		this.miParamsAffichage = miParamsAffichage;
		// Handler on the main looper, independent of the thread that builds this object.
		handler = new Handler(Looper.getMainLooper());
	}			

	@Override
	@SuppressWarnings("deprecation")
	public boolean prepareInteraction() {
		try {
			// Every findViewById below depends on this root view; if it is null the first lookup
			// throws and the method returns false.
			viewParamsAffichageBase = miParamsAffichage.getView(ManagerInterface.TShowView.tsvParamsAffichageBase);
			
			//Récupérer composant du layout
			ll_background1 = viewParamsAffichageBase.findViewById(R.id.ll_background1);
			ll_background2 = viewParamsAffichageBase.findViewById(R.id.ll_background2);
			ll_background3 = viewParamsAffichageBase.findViewById(R.id.ll_background3);
			ll_background4 = viewParamsAffichageBase.findViewById(R.id.ll_background4);	
			ll_background5 = viewParamsAffichageBase.findViewById(R.id.ll_background5);
			ll_background_custom = viewParamsAffichageBase.findViewById(R.id.ll_background_custom);
			
            ll_background_custom_galery = viewParamsAffichageBase.findViewById(R.id.ll_background_custom_galery);
			
			ll_size_txt = viewParamsAffichageBase.findViewById(R.id.ll_size_txt);
			ll_control_rotation = viewParamsAffichageBase.findViewById(R.id.ll_control_rotation);
			
			cb_background1 = viewParamsAffichageBase.findViewById(R.id.cb_background1);
			cb_background2 = viewParamsAffichageBase.findViewById(R.id.cb_background2);
			cb_background3 = viewParamsAffichageBase.findViewById(R.id.cb_background3);
			cb_background4 = viewParamsAffichageBase.findViewById(R.id.cb_background4);
			cb_background5 = viewParamsAffichageBase.findViewById(R.id.cb_background5);
			cb_background_custom = viewParamsAffichageBase.findViewById(R.id.cb_background_custom);
			
			iv_background1 = viewParamsAffichageBase.findViewById(R.id.iv_background1);
			iv_background_custom = viewParamsAffichageBase.findViewById(R.id.iv_background_custom);
			
			cb_background_custom_galery = viewParamsAffichageBase.findViewById(R.id.cb_background_custom_galery);			
			iv_background_custom_galery = viewParamsAffichageBase.findViewById(R.id.iv_background_custom_galery);
			
			cb_rotation_1 = viewParamsAffichageBase.findViewById(R.id.cb_rotation_1);
			cb_rotation_2 = viewParamsAffichageBase.findViewById(R.id.cb_rotation_2);
			cb_hide_bouton_application = viewParamsAffichageBase.findViewById(R.id.cb_hide_bouton_application);
			cb_active_system_wallpaper = viewParamsAffichageBase.findViewById(R.id.cb_active_system_wallpaper);
			
			btn_select_custom_galery = viewParamsAffichageBase.findViewById(R.id.btn_select_custom_galery);
			// The gallery button is wired here because TouchSelectCustomGalery keeps no state of
			// its own besides oldPathPicture.
			btn_select_custom_galery.setOnTouchListener(new TouchSelectCustomGalery());
			
			btn_size_20 = viewParamsAffichageBase.findViewById(R.id.btn_size_20);
			btn_size_24 = viewParamsAffichageBase.findViewById(R.id.btn_size_24);
			btn_size_28 = viewParamsAffichageBase.findViewById(R.id.btn_size_28);
			btn_size_34 = viewParamsAffichageBase.findViewById(R.id.btn_size_34);
			btn_size_40 = viewParamsAffichageBase.findViewById(R.id.btn_size_40);
			btn_size_50 = viewParamsAffichageBase.findViewById(R.id.btn_size_50);
			btn_size_60 = viewParamsAffichageBase.findViewById(R.id.btn_size_60);	
			btn_size_70 = viewParamsAffichageBase.findViewById(R.id.btn_size_70);						
			
			//Gestion des bouttons
			int textSize = miParamsAffichage.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_20);
			// Each size button gets the value from its own integer resource, so the stored size,
			// the label and the listener all come from the same resource.
			btn_size_20.setOnTouchListener(new BtnTouchTextSize(textSize));
			
			textSize = miParamsAffichage.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_24);
			btn_size_24.setOnTouchListener(new BtnTouchTextSize(textSize));
			
			textSize = miParamsAffichage.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_28); 
			btn_size_28.setOnTouchListener(new BtnTouchTextSize(textSize));
			
			textSize = miParamsAffichage.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_34); 
			btn_size_34.setOnTouchListener(new BtnTouchTextSize(textSize));
			
			textSize = miParamsAffichage.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_40);
			btn_size_40.setOnTouchListener(new BtnTouchTextSize(textSize));
			
			textSize = miParamsAffichage.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_50);  
			btn_size_50.setOnTouchListener(new BtnTouchTextSize(textSize));
			
			textSize = miParamsAffichage.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_60); 
			btn_size_60.setOnTouchListener(new BtnTouchTextSize(textSize));
			
			textSize = miParamsAffichage.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_70);
			btn_size_70.setOnTouchListener(new BtnTouchTextSize(textSize));						
			
			//Type de police maximal selon la taille de texte maximale des ressources
			int textSizeMax = mi.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_MAX);
			
			// 50 maps to the normal police, 60 to tpm60 and 70 to tpm70; any other maximum leaves
			// typePoliceMax as it was.
			switch(textSizeMax) {
				case 50:
					typePoliceMax = ViewParamsTextKeyboard.TPoliceMax.tpmNormal;
					break;
					
				case 60:
					typePoliceMax = ViewParamsTextKeyboard.TPoliceMax.tpm60;
					break;
					
				case 70:
					typePoliceMax = ViewParamsTextKeyboard.TPoliceMax.tpm70;
					break;
			}
			
			//Préparer l'interface selon la police choisie
			prepareInterfacePolice();
			
			//Gestion des backgrounds/wallpaper
			ll_background1.setOnTouchListener(new TouchBackgroundType(0));
			ll_background2.setOnTouchListener(new TouchBackgroundType(1));
			ll_background3.setOnTouchListener(new TouchBackgroundType(2));
			ll_background4.setOnTouchListener(new TouchBackgroundType(3));
            ll_background5.setOnTouchListener(new TouchBackgroundType(4));
			// The partner row uses -1 and the gallery row -2, matching the fall-through order in
			// selectbackgroundtype.
			ll_background_custom.setOnTouchListener(new TouchBackgroundType(-1));
			ll_background_custom_galery.setOnTouchListener(new TouchBackgroundType(-2));
			
			//Gestion des rotations d'écran
			cb_hide_bouton_application.setVisibility(View.GONE);
			// The hide-application checkbox is always hidden here; the two rotation boxes map to
			// landscape and reverse landscape.
			cb_rotation_1.setOnTouchListener(new CheckBoxTouchRotationScreen(StructParamsGlobal.TRotationF.trfLandscape));
			cb_rotation_2.setOnTouchListener(new CheckBoxTouchRotationScreen(StructParamsGlobal.TRotationF.trfInvertedLandscape));
			
			//Gestion du changement de wallpaper system
			cb_active_system_wallpaper.setOnCheckedChangeListener(new ActiveSystemWallpaperChange());
			
			// Set only after all wiring succeeded; an exception anywhere above is logged and the
			// method returns false.
			interactionLoaded = true;
			onChangeInterfaceParams();
		}
		catch(Exception e) { GestionLog.logError("Error ViewParamsAffichageBase.prepareInteraction : "+e.getMessage()); }
		
		return interactionLoaded;
	}

	@Override
	public boolean prepareActionView() {
		//Gérer l'ovservation de l'affichage de la miniature
		iv_background1.getViewTreeObserver().addOnGlobalLayoutListener(new OnShowMiniature());
				
		//Préparer textSize
		ll_size_txt.setVisibility(showTextSize ? View.VISIBLE : View.GONE);
		// Text-size mode shows only the size row with the wallpapers; the other mode shows
		// rotation and the gallery button instead of the size row.
		ll_control_rotation.setVisibility(showTextSize ? View.GONE : View.VISIBLE);
		btn_select_custom_galery.setVisibility(showTextSize ? View.GONE : View.VISIBLE);
		
		if(showTextSize) {
			// All eight buttons are greyed first because the touch handler only greys the previous
			// size, and the account may have changed since the last display.
			unselectBtnSize(mi.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_20));
			unselectBtnSize(mi.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_24));
			unselectBtnSize(mi.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_28));
			unselectBtnSize(mi.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_34));
			unselectBtnSize(mi.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_40));
			unselectBtnSize(mi.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_50)); 
			unselectBtnSize(mi.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_60));
			unselectBtnSize(mi.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_70));
			
			//On sélectionne taille défini dans le compte courant
			selectBtnSize(mi.getAccountCurrent().getParams().getParamsPerso().getTextSize(), false);
			
			//Rafraichir le systeme avec la taille de texte du compte courant
			ManagerSystem.setFontSizeSystem(mi.getActivityMain(), mi.getAccountCurrent().getParams().getParamsPerso().getTextSize());
		}
		
		//Vérifier si l'image du wallpaper galery à changer
		if(oldPathPicture != null && mi.getAccountCurrent().getPathWallpaperGalerySelected() != null && !oldPathPicture.equals(mi.getAccountCurrent().getPathWallpaperGalerySelected())) {
			// Reached only when a gallery pick began here and returned a different path, e.g. ""
			// before and "/p.jpg" now: both flags are raised, type -2 is forced so the selection
			// below reloads the wallpaper, and the saved path is cleared so this runs once.
			needUpdateWallPaper = true;
			needUpdateMiniWallPaper = true;
			mi.getAccountCurrent().getParams().getParamsPerso().setTypeFondEcran(-2);
			oldPathPicture = null;
		}
		//Vérifier si c'est un changement de compte courant, si oui réajuster les miniaturex wallpaper. Car peuvent changer de compte
		else needUpdateMiniWallPaper = lastAccountUse == null || !lastAccountUse.equals(mi.getAccountCurrent().getEmail());
		
		// The email is stored only after the comparison above, so thumbnails are rebuilt on the
		// first display, after a gallery change, or when the account email differs from the last
		// display.
		lastAccountUse = mi.getAccountCurrent().getEmail();
		// These must run before selectbackgroundtype, which reads the partner row's visibility to
		// decide whether -1 is still available.
		prepareBackgroundCustom();
		prepareBackgroundCustomGalery();
				
		//Gestion des paramètres selon le compte
		StructParamsGlobal params = miParamsAffichage.getAccountCurrent().getParams();
		
		// Every wallpaper box is cleared before the stored type is checked, since
		// selectbackgroundtype only ever checks one box.
		unselectbackgroundtype(-2); //Désélectionner wallpaper galerie
		unselectbackgroundtype(-1); //Désélectionner wallpaper custom
		unselectbackgroundtype(0);
		unselectbackgroundtype(1);
		unselectbackgroundtype(2);
		unselectbackgroundtype(3);
		unselectbackgroundtype(4);
		// The wallpaper reload inside this call happens only if needUpdateWallPaper was raised, as
		// after a gallery change.
		selectbackgroundtype(params.getParamsPerso().getTypeFondEcran());
		
		//Gestion des rotations d'écran
		unselectRotationScreen(StructParamsGlobal.TRotationF.trfLandscape);
		unselectRotationScreen(StructParamsGlobal.TRotationF.trfInvertedLandscape);				
		// Selecting the stored orientation also re-requests it from the activity on every display.
		selectRotationScreen(params.getRotationF());
		
		//Gestion du wallpaper system
		cb_active_system_wallpaper.setChecked(params.getParamsPerso().isActiveSystemWallpaper());		
		
		return true;
	}
	
	@Override
	public boolean setDataView(DatasView... datasViews) {
		// Stays true for a null or empty argument; each item resets it to false and only a
		// tdvShowTextSize item restores it, so the first unrecognised item stops the loop and
		// false is returned.
		boolean result = true;
		
		try {
			if(datasViews != null && datasViews.length > 0) {
				for(DatasView dv : datasViews) {
					result = false;
					
					if(dv.getTypeDatas() instanceof TDatasView && ((TDatasView)dv.getTypeDatas()) == TDatasView.tdvShowTextSize) {
						// A payload that is not a Boolean throws while result is false, so the
						// catch logs it and false is returned.
						showTextSize = (boolean)dv.getDatas()[0];
						result = true;
					}
					
					if(!result) break;
				}
			}
		}
		catch(Exception e) { GestionLog.logError("Error ViewParamsAffichageBase.setDataView : "+e.getMessage()); }
		
		return result;
	}

	@Override
	public void hideView() {
		// Without this reset the text-size mode would persist into the next display unless
		// setDataView cleared it.
		showTextSize = false;
	}		
	
	@Override
	public void onChangeLanguage() {
		try {
			((TextView)viewParamsAffichageBase.findViewById(R.id.tv_wallpaper)).setText(R.string.txt_wallpaper);
			((TextView)viewParamsAffichageBase.findViewById(R.id.tv_rotation_screen)).setText(R.string.txt_rotation_ecran);
			
			// Labels are reassigned from resources so they follow a language change.
			cb_rotation_1.setText(R.string.txt_sens1);
			cb_rotation_2.setText(R.string.txt_sens2);
			cb_active_system_wallpaper.setText(R.string.txt_active_system_wallpaper);
			cb_hide_bouton_application.setText(R.string.txt_cacher_bouton_application);
			
			((TextView) viewParamsAffichageBase.findViewById(R.id.tv_text_size)).setText(R.string.txt_taille_texte);			
			btn_select_custom_galery.setText(R.string.txt_select_wallpaper_galery);
			
			// The size labels show the integer resource values, so each label always matches the
			// size its listener applies.
			btn_size_20.setText(mi.getFormatString("%d", mi.getIntegerFromId(R.integer.TEXT_SIZE_INTERFACE_20)));
			btn_size_24.setText(mi.getFormatString("%d", mi.getIntegerFromId(R.integer.TEXT_SIZE_INTERFACE_24)));
			btn_size_28.setText(mi.getFormatString("%d", mi.getIntegerFromId(R.integer.TEXT_SIZE_INTERFACE_28)));
			btn_size_34.setText(mi.getFormatString("%d", mi.getIntegerFromId(R.integer.TEXT_SIZE_INTERFACE_34)));
			btn_size_40.setText(mi.getFormatString("%d", mi.getIntegerFromId(R.integer.TEXT_SIZE_INTERFACE_40)));
			btn_size_50.setText(mi.getFormatString("%d", mi.getIntegerFromId(R.integer.TEXT_SIZE_INTERFACE_50)));
			btn_size_60.setText(mi.getFormatString("%d", mi.getIntegerFromId(R.integer.TEXT_SIZE_INTERFACE_60)));
			btn_size_70.setText(mi.getFormatString("%d", mi.getIntegerFromId(R.integer.TEXT_SIZE_INTERFACE_70)));
		}
		catch(Exception e) { GestionLog.logError("Error ViewParamsAffichageBase.onChangeLanguage : "+e.getMessage()); }
	}

	@Override
	public void onChangeInterfaceParams() {
		// Only reads the loaded flag; nothing is refreshed here.
		hasInteractionLoaded();
	}
	
	private void prepareInterfacePolice() {
		// Sizes 20 to 50 keep their layout visibility; only the 60 and 70 buttons depend on the
		// maximum police, e.g. tpm60 shows 60 and hides 70.
		switch(typePoliceMax) {
			case tpmNormal: //Police normal
				btn_size_60.setVisibility(View.GONE);
				btn_size_70.setVisibility(View.GONE);
				break;
				
			case tpm60: //Police 60
				btn_size_60.setVisibility(View.VISIBLE);
				btn_size_70.setVisibility(View.GONE);
				break;
				
			case tpm70: //Police 70
				btn_size_60.setVisibility(View.VISIBLE);
				btn_size_70.setVisibility(View.VISIBLE);
				break;
		}
	}
	
	private void prepareBackgroundCustom() {
		// The partner row's visibility set here is what selectbackgroundtype checks before
		// accepting type -1.
		StructPartner partner = mi.getFacilotab().getPartner();
		
		if(partner.existWallpaper()) {
			ll_background_custom.setVisibility(View.VISIBLE);
			
			// The thumbnail drawable is rebuilt only when needUpdateMiniWallPaper is set;
			// otherwise the earlier image stays.
			if(needUpdateMiniWallPaper) iv_background_custom.setImageDrawable(partner.getWallpaper64Drawable(true));
		}
		else ll_background_custom.setVisibility(View.GONE);
	}
	
	private void prepareBackgroundCustomGalery() {
		// The gallery row appears only when the current account has a gallery wallpaper, and the
		// same test gates type -2 in selectbackgroundtype.
		if(mi.getAccountCurrent().existWallpaperGalery()) {
			ll_background_custom_galery.setVisibility(View.VISIBLE);
			// As for the partner row, the gallery thumbnail is only rebuilt when the flag says the
			// picture or account changed.
			if(needUpdateMiniWallPaper) iv_background_custom_galery.setImageDrawable(mi.getAccountCurrent().getDrawbleWallpaperGalerySelected(true, mi.getActivityMain()));
		}
		else ll_background_custom_galery.setVisibility(View.GONE);
	}
	
	private void selectbackgroundtype(int type) {
		// Cases fall through when a choice is unavailable, and the stored type is rewritten to the
		// one finally checked: a stored -2 with no gallery wallpaper and no partner wallpaper ends
		// with box 1 checked and type 0. Values outside -2 to 4 check nothing and store nothing.
		switch(type) {
			case -2:
				if(mi.getAccountCurrent().existWallpaperGalery()) {
					cb_background_custom_galery.setChecked(true);
					mi.getAccountCurrent().getParams().getParamsPerso().setTypeFondEcran(-2);
					break;
				}
				
			case -1:
				if(ll_background_custom.getVisibility() == View.VISIBLE) {					
					cb_background_custom.setChecked(true);
					mi.getAccountCurrent().getParams().getParamsPerso().setTypeFondEcran(-1);
					break;
				}
				
			case 0:
				cb_background1.setChecked(true);
				mi.getAccountCurrent().getParams().getParamsPerso().setTypeFondEcran(0);
				break;
				
			case 1:
				cb_background2.setChecked(true);
				mi.getAccountCurrent().getParams().getParamsPerso().setTypeFondEcran(1);
				break;
				
			case 2:
				cb_background3.setChecked(true);
				mi.getAccountCurrent().getParams().getParamsPerso().setTypeFondEcran(2);
				break;
				
			case 3:
				cb_background4.setChecked(true);
				mi.getAccountCurrent().getParams().getParamsPerso().setTypeFondEcran(3);
				break;
	
			case 4:
				cb_background5.setChecked(true);
				mi.getAccountCurrent().getParams().getParamsPerso().setTypeFondEcran(4);
				break;
		}

		// The reload runs after the new type is stored, prepareFileInfos follows it, and clearing
		// the flag keeps later resyncs from reloading again.
		if(needUpdateWallPaper) {
			mi.getFacilotab().reloadBackGround(mi.getAccountCurrent());
			mi.getAccountCurrent().prepareFileInfos(); //Le nouveau wallpaper doit être propris
			needUpdateWallPaper = false;
		}
	}
	
	private void unselectbackgroundtype(int type) {
		// Cases -2 and -1 fall through: -2 clears the gallery, partner and first boxes, -1 clears
		// the partner and first boxes, and 0 to 4 clear only their own box.
		switch(type) {
			case -2:
				cb_background_custom_galery.setChecked(false);
			
			case -1:
				cb_background_custom.setChecked(false);
			
			case 0:
				cb_background1.setChecked(false);
				break;
				
			case 1:
				cb_background2.setChecked(false);
				break;
				
			case 2:
				cb_background3.setChecked(false);
				break;
				
			case 3:
				cb_background4.setChecked(false);
				break;
	
			case 4:
				cb_background5.setChecked(false);
				break;
		}
	}
	
	@SuppressWarnings("deprecation")
	private void selectBtnSize(int size, boolean saveSize) {
				
		// Positions pick the button shape: 0 is the left end, 1 the middle and 2 the right end, so
		// 50 is the right end only under the normal police, 60 only under tpm60, and 70 always.
		switch (size) {
			case 20:
				selectBtn(btn_size_20, 0);
				mi.setSizeTxt(mi.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_20));
				break;

			case 24:
				selectBtn(btn_size_24, 1);
				mi.setSizeTxt(mi.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_24));
				break;

			case 28:
				selectBtn(btn_size_28, 1);
				mi.setSizeTxt(mi.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_28));
				break;

			case 34:
				selectBtn(btn_size_34, 1);
				mi.setSizeTxt(mi.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_34));
				break;

			case 40:
				selectBtn(btn_size_40, 1);
				mi.setSizeTxt(mi.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_40));
				break;

			case 50:
				selectBtn(btn_size_50, typePoliceMax == ViewParamsTextKeyboard.TPoliceMax.tpmNormal ? 2 : 1);
				mi.setSizeTxt(mi.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_50));
				break;
				
			//Police 60
			case 60:				
				selectBtn(btn_size_60, typePoliceMax == ViewParamsTextKeyboard.TPoliceMax.tpm60 ? 2 : 1);
				mi.setSizeTxt(mi.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_60));
				break;
				
			//Police 70
			case 70:			
				selectBtn(btn_size_70, 2);
				mi.setSizeTxt(mi.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_70));
				break;
		}		
		
		// prepareFileInfos runs even when the size matches no case, so it is called on every
		// selection.
		mi.getAccountCurrent().prepareFileInfos(); //La nouvelle taille de texte doit être propris
	}
	
	@SuppressWarnings("deprecation")
	private void unselectBtnSize(int size) {
		// Uses the same size-to-position mapping as selectBtnSize so the grey shape matches the
		// highlighted one.
		switch (size) {
			case 20:
				masquerBtn(btn_size_20, 0);
				break;

			case 24:
				masquerBtn(btn_size_24, 1);
				break;

			case 28:
				masquerBtn(btn_size_28, 1);
				break;

			case 34:
				masquerBtn(btn_size_34, 1);
				break;

			case 40:
				masquerBtn(btn_size_40, 1);
				break;

			case 50:
				masquerBtn(btn_size_50, typePoliceMax == ViewParamsTextKeyboard.TPoliceMax.tpmNormal ? 2 : 1); 
				break;
				
			case 60:
				masquerBtn(btn_size_60, typePoliceMax == ViewParamsTextKeyboard.TPoliceMax.tpm60 ? 2 : 1);
				break;
				
			case 70:
				masquerBtn(btn_size_70, 2);
				break;
		}

	}
	
	@SuppressWarnings("deprecation")
	private void selectBtn(Button btn, int position) {
		int attrId = -1;
		
		// Any position other than 0 or 2 falls to the centre drawable.
		switch (position) {
			case 0:
				attrId = R.attr.btn_left_violet_dark;
				break;

			case 2:
				attrId = R.attr.btn_right_violet_dark;
				break;

			case 1:
			default:
				attrId = R.attr.btn_center_violet_dark;
				break;
		}

		// Background and text colour come from theme attributes, so the highlight follows the
		// active theme.
		btn.setBackground(mi.getDrawableFromAttrId(attrId));
		btn.setTextColor(mi.getColorFromAttrId(R.attr.color_txt_btn_pink));
	}
	
	@SuppressWarnings("deprecation")
	private void masquerBtn(Button btn, int position) {
		int attrId = -1;
		
		// Same mapping as selectBtn but with the grey drawables and the normal text colour.
		switch (position) {
			case 0:
				attrId = R.attr.btn_left_grey_dark;
				break;

			case 2:
				attrId = R.attr.btn_right_grey_dark;
				break;

			case 1:
			default:
				attrId = R.attr.btn_center_grey_dark;
				break;
		}

		btn.setBackground(mi.getDrawableFromAttrId(attrId));
		btn.setTextColor(mi.getColorFromAttrId(R.attr.color_text));
	}
	
	private void selectRotationScreen(StructParamsGlobal.TRotationF rotationScreen) {
		//On s'assure que la rotation est bien activée pour changer la position de l'écran
		boolean isAutoRotation = ManagerSystem.isAutoRotationActive(miParamsAffichage.getContextInterface());
		
		// Auto-rotation is switched on, if it was off, so the requested orientation can actually
		// move the screen.
		if(!isAutoRotation) ManagerSystem.setAutoRotationActive(true, miParamsAffichage.getContextInterface());
		
		switch(rotationScreen) {
			case trfLandscape:
				cb_rotation_1.setChecked(true);
				miParamsAffichage.getAccountCurrent().getParams().setRotationF(StructParamsGlobal.TRotationF.trfLandscape);
				miParamsAffichage.getActivityMain().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
				
			case trfInvertedLandscape:
				cb_rotation_2.setChecked(true);
				miParamsAffichage.getAccountCurrent().getParams().setRotationF(StructParamsGlobal.TRotationF.trfInvertedLandscape);
				miParamsAffichage.getActivityMain().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				break;
		}
		
		// When auto-rotation had been off, the display's current rotation is saved as the user
		// rotation before auto-rotation is turned off again, so the system stays in the chosen
		// orientation.
		if(!isAutoRotation) {
			//Il faut réajuster la bonne position de la barre suivant l'orientation choisi
			Display display = ((WindowManager) miParamsAffichage.getContextInterface().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			ManagerSystem.setUserRotation(display.getRotation(), miParamsAffichage.getContextInterface());
			ManagerSystem.setAutoRotationActive(false, miParamsAffichage.getContextInterface());
		}
	}
	
	private void unselectRotationScreen(StructParamsGlobal.TRotationF rotationScreen) {
		// Only the checkbox is cleared; the stored rotation and requested orientation change only
		// in selectRotationScreen.
		switch(rotationScreen) {
			case trfLandscape:
				cb_rotation_1.setChecked(false);
				break;
				
			case trfInvertedLandscape:
				cb_rotation_2.setChecked(false);
				break;
		}
	}
}
