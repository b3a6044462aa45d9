/*
 * Builds the email settings screen inside the params screen: it takes the params view from
 * miParams, wires two tab buttons and creates a nested ManagerInterface over the FrameLayout
 * fl_contenu that holds a list page and a config page. prepareInteraction must run first, because
 * it creates miParamsEmail and finds the buttons that prepareActionView, hideView and the touch
 * listeners use. Each tab press, and hideView, recolors the tabs and asks miParamsEmail to show
 * the matching page. Language changes are applied to the tab labels here and then passed on to the
 * nested pages.
 */
package com.bratator.FacilotabS.gestionViews;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.bratator.FacilotabS.R;
import com.bratator.utils.GestionLog;

/**
 * Class pour l'affichage de la page d'accueil de email
 */
public class ViewParamsEmail implements InterfaceViews {

	Context				ctx;
	/**
	 * Created by AddEmailsViews, so it stays null until prepareInteraction has run.
	 * prepareActionView then fails into its catch and returns false, while onChangeLanguage checks
	 * for null.
	 */
	private ManagerInterface 	miParamsEmail  = null;				//ManagerInterface des views de l'email 
	private ManagerInterface 	mi;			        		//ManagerInterface des views
	private ManagerInterface    miParams;							//ManagerInterface de la views params
	private View                viewParamsEmail = null;
	private Button              btn_list = null;
	private Button              btn_configs = null;
	private FrameLayout			fl_contenu = null;
	/**
	 * Takes the result of AddEmailsViews, so it stays false if the view lookup, the button lookup
	 * or the nested manager creation fails.
	 */
	private boolean             interactionLoaded = false;

	public ViewParamsEmail(ManagerInterface mi, ManagerInterface miParams) {
		this.mi = mi;
		this.miParams = miParams;		
	}


	/**
	 * @return the interactionLoaded
	 */
	@Override
	public boolean hasInteractionLoaded() {
		return interactionLoaded;
	}

	/**
	 * Prepare les objets de l'interfaces et les clics
	 */
	@Override
	public boolean prepareInteraction() {

		try {

			// The params view must already be registered in miParams under tsvParamsEmail. If it
			// or any widget is missing, the exception is caught below and false is returned.
			viewParamsEmail = miParams.getView(ManagerInterface.TShowView.tsvParamsEmail);
			btn_list = (Button) viewParamsEmail.findViewById(R.id.btn_list);	
			btn_configs = (Button) viewParamsEmail.findViewById(R.id.btn_configs);	
			fl_contenu = (FrameLayout) viewParamsEmail.findViewById(R.id.fl_contenu);  //récupere le fl

			//Préparation des click			
			btn_list.setOnTouchListener(new BtnTouchList());
			btn_configs.setOnTouchListener(new BtnTouchConfigs());

			// Runs after fl_contenu is found, because the nested manager uses it as the container
			// for both email pages.
			interactionLoaded = AddEmailsViews();

			onChangeInterfaceParams();

		} catch (Exception e) {
			GestionLog.logError("Error ViewParamsEmail.prepareInteraction : " + e.getMessage());
		}

		return interactionLoaded;

	}

	@Override	
	public boolean prepareActionView() {

		boolean	blnReturn = false;

		try {		

			// The list is shown only when nothing is current, so a page the user already opened,
			// such as the config page, is kept when the screen is prepared again.
			if (miParamsEmail.getCurrentView() == null) {

				miParamsEmail.setCanClick(true);
				prepareList();
				miParamsEmail.showView(ManagerInterface.TShowView.tsvParamsEmailList);

			}

			blnReturn = true;

		} catch (Exception e) {
			GestionLog.logError("ViewParamsEmail.prepareActionView : " + e.getMessage());
		}

		return blnReturn;	
	}

	/**
	 * Ferme la view en cours
	 */
	@Override		
	public void hideView() {

		// Instead of hiding anything, resets the nested manager to the list tab, so the email
		// screen reopens on the list.
		try {
			
			miParamsEmail.setCanClick(true);
			prepareList();
			miParamsEmail.showView(ManagerInterface.TShowView.tsvParamsEmailList);
			
		} catch (Exception e) {
			GestionLog.logError("ViewParamsEmail.hideView : " + e.getMessage());			e.printStackTrace();
		}
	}


	/**
	 * Prepare l'interface pour le changement de langue
	 */
	@Override
	public void onChangeLanguage() {

		try {

			btn_list.setText(R.string.txt_btn_list_email);
			btn_configs.setText(R.string.txt_btn_config_email);

		} catch (Exception e) {
			GestionLog.logError("Error ViewParamsEmail.onChangeLanguage : " + e.getMessage());
		}

		// Null when prepareInteraction has not run or AddEmailsViews failed before creating the
		// nested manager.
		if (miParamsEmail != null) {
			miParamsEmail.sendInfoChangeLanguage();
		}

	}

	@Override
	public void onChangeInterfaceParams() {

		if (hasInteractionLoaded()) {	

		}

	}

	/**
	 * Ajout des views
	 */
	private boolean AddEmailsViews() {

		boolean blReturn = false;

		try {

			//Récupération du context
			Context ctxParams = miParams.getContextInterface();

			//Création du ManagerInterface propre aux views EMAIL
			miParamsEmail = new ManagerInterface(miParams.getActivityMain(), ctxParams, fl_contenu, miParams.getFacilotab());

			// Both pages are inflated with the nested manager's context, which replaces the
			// miParams context fetched above.
			ctxParams = miParamsEmail.getContextInterface(); //récupère le contexte pour le créer
			// Each page receives both outer managers and the nested one, so it can find its own
			// view through miParamsEmail and reach the current account through miParams.
			miParamsEmail.addViewList(ManagerInterface.TShowView.tsvParamsEmailList, View.inflate(ctxParams, R.layout.params_email_list, null), new ViewParamsEmailList(mi, miParams, miParamsEmail));			
			miParamsEmail.addViewList(ManagerInterface.TShowView.tsvParamsEmailConfig, View.inflate(ctxParams, R.layout.params_email_config, null), new ViewParamsEmailConfig(mi, miParams, miParamsEmail));						

			blReturn = true;

		} catch (Exception e) {
			GestionLog.logError("Error ViewParamsEmail.AddWebViews : " + e.getMessage());
		}

		return blReturn;		

	}

	/**
	 * prepare les onglets pour l'affichage de la liste
	 */
	private void prepareList() {

		// A violet background with pink text marks the selected tab, and a grey background with
		// plain text marks the other. prepareConfigs applies the mirror image. Colors are read
		// from theme attributes through miParams.
		btn_list.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_violet));
		btn_configs.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));
		btn_list.setTextColor(miParams.getColorFromAttrId(R.attr.color_txt_btn_pink));
		btn_configs.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));

	}

	/**
	 * prepare les onglets pour l'affichage de la configuration
	 */
	private void prepareConfigs() {

		btn_configs.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_violet));
		btn_list.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));
		btn_configs.setTextColor(miParams.getColorFromAttrId(R.attr.color_txt_btn_pink));
		btn_list.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));

	}

	@Override
	public boolean setDataView(DatasView... params) {
		return true;
	}

	/***************************************************************************
	 ******************************* GESTION CLICK *****************************
	 **************************************************************************/	

	/**
	 * Gestion du click sur le menu list : affiche l'écran de la liste des emails
	 */
	private class BtnTouchList implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// The page switches on the press itself. Only ACTION_DOWN is consumed; every other
			// action returns false and is left to the button's default handling.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				try {

					miParamsEmail.setCanClick(true);
					prepareList();
					miParamsEmail.showView(ManagerInterface.TShowView.tsvParamsEmailList);					

				} catch (Exception e) {

					GestionLog.logError("Error ViewParamsEmail.BtnTouchList.onTouch: " + e.getMessage());

				}

				return true;

			} else {

				return false;

			}

		}
	}

	/**
	 * Gestion du click sur le menu configs : affiche l'écran de configuration des emails
	 */
	private class BtnTouchConfigs implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// Same press-only handling as BtnTouchList, but it selects the config tab and shows
			// the tsvParamsEmailConfig page.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				try {

					miParamsEmail.setCanClick(true);
					prepareConfigs();
					miParamsEmail.showView(ManagerInterface.TShowView.tsvParamsEmailConfig);					

				} catch (Exception e) {

					GestionLog.logError("Error ViewParamsEmail.BtnTouchConfigs.onTouch: " + e.getMessage());

				}

				return true;

			} else {

				return false;

			}

		}
	}
}
