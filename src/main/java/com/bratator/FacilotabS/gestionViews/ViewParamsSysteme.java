/*
 * Runs a system settings panel: prepareInteraction looks up every widget once and attaches its
 * listeners, and prepareActionView refills them from the current account each time the panel is
 * shown. Buttons act on the first touch of a press. The checkboxes and the password field save
 * their changes to the current account and then reload a view or open a dialog. The field msg
 * keeps the last dialog opened here so that maskMessage can close it. The handler polls until this
 * app becomes the default home screen, and setDataView can ask the next prepareActionView to run
 * the home toggle. Home-control password entry is delegated to OnActionPasswordControlHome in one
 * of three modes.
 */
package com.bratator.FacilotabS.gestionViews;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.FullScreenMainActivity;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.StructFacilotab;
import com.bratator.FacilotabS.util.ThreadSecurity;
import com.bratator.utils.Application.StructApplication;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.SystemInfos;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements InterfaceViews. prepareInteraction must succeed before prepareActionView,
 * onChangeLanguage or any listener runs, because they all use the widget fields it fills.
 */
public class ViewParamsSysteme implements InterfaceViews
{
	/**
	 * Both are set by the constructor. Widget lookups, string lookups and most dialogs go through
	 * miParams, while account checks, view switching and package calls mostly go through mi.
	 */
	private ManagerInterface	mi = null,miParams = null;
	
	/**
	 * Stays null until prepareInteraction runs. BtnTouchParametre, BtnTouchInitTeamviewer and
	 * prepareActionView pass it to ManagerPackageInfo, so they depend on that call order.
	 */
	Context ctx;

	private View				viewParamsSysteme = null;
	private Button				btn_parametre = null,btn_effacer_photos = null,btn_effacer_reinitialiser = null,btn_lanceur = null;
	private Button				btn_init_teamviewer = null;
	private CheckBox			cb_activer_plus_comptes = null,cb_activer_compte_fictif = null,cb_control_home = null;
	private EditText			et_password = null;
	private TextView			tv_lanceur = null,tv_version = null,tv_serial = null,tv_effacer_donnee = null,tv_memfree = null,tv_waiting = null;
	private LinearLayout		ll_effacer_photos = null,ll_init_teamviewer = null,ll_password = null;
	
	/**
	 * Holds the dialog most recently opened through afficherMessages, OnRemoveDatasState or
	 * EtFocusChange. The dialogs from showMessageRemoveAccountSystem and showMessageErrorPassword
	 * are not stored here, so maskMessage cannot close them.
	 */
	private Dialog				msg = null;
	
	/**
	 * Bound to the main looper so rControlActiveHome runs on the UI thread and may update widgets.
	 */
	private Handler handler = null;
	
	/**
	 * Set by setDataView and consumed once by the next prepareActionView, which clears it before
	 * calling actionTouchHomeBtn.
	 */
	private boolean isActionHome = false;
	
	/**
	 * A single instance, so the removeCallbacks calls in activeHome and hideView can cancel any
	 * pending poll.
	 */
	private RControlActiveHome rControlActiveHome = new RControlActiveHome();
	
	/**
	 * Becomes true only after every lookup and listener binding in prepareInteraction has
	 * completed without throwing.
	 */
	private boolean interactionLoaded = false;
	
//----------------------------------------------------------------------------------------------------------------------------------------------
// Constructeur
//----------------------------------------------------------------------------------------------------------------------------------------------
	public ViewParamsSysteme(ManagerInterface mi,ManagerInterface miParams)
	{
		this.mi = mi;
		this.miParams = miParams;
		
		handler = new Handler(Looper.getMainLooper());
	}		

//----------------------------------------------------------------------------------------------------------------------------------------------
// Listeners
//----------------------------------------------------------------------------------------------------------------------------------------------

	private class BtnTouchParametre implements View.OnTouchListener
	{
		public boolean onTouch(View view, MotionEvent event) 
		{
			// Only ACTION_DOWN is handled and consumed. Every other action returns false, and the
			// same pattern repeats in each button listener below.
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				try
	        	{
					// Updates the stored flag before the settings screen opens, so the flag
					// already holds its new value when the app loses the foreground.
					activeValidAccessSetting();
					
					ManagerPackageInfo.launchSetting(ManagerPackageInfo.TSettings.tsSettings, ctx,mi.getManagerAnalytics());
					
	        	}catch (Exception e)
				{
					GestionLog.logError("Error ViewParamsSysteme.BtnTouchParametre.onTouch: " +e.getMessage());
				}
	        	return true;
			}
			return false;
			
		}
		
	}

	private class BtnTouchLanceur implements View.OnTouchListener 
	{
		public boolean onTouch(View view, MotionEvent event) 
		{
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				try
	        	{
					// When a home-control password exists and this app is already the default
					// home, the password view opens in mode 2. On a correct password,
					// OnActionPasswordControlHome.actionControlPassword calls actionTouchHomeBtn.
					// In every other case the toggle runs at once.
					if(mi.getAccountCurrent().getParams().passwordControleHomeExist() && ManagerPackageInfo.isDefaultHomeSelected(mi.getContextInterface(), "com.bratator.FacilotabS.market"))
					{
						mi.setCanClick(true);
						mi.showView(ManagerInterface.TShowView.tsvAccessParams, new DatasView(new OnActionPasswordControlHome(2)));
					}
					else
					{
						actionTouchHomeBtn();
					}
	        	}catch (Exception e)
				{
					GestionLog.logError("Error ViewParamsSysteme.BtnTouchLanceur.onTouch: " +e.getMessage());
				}
	        	return true;
			}
			return false;
			
		}
		
	}
	
	private class BtnTouchReinitialiser implements View.OnTouchListener 
	{
		public boolean onTouch(View view, MotionEvent event) 
		{
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				try
	        	{
					// The multi-account checkbox decides the removal scope, and afficherMessages
					// turns that mode into its confirmation dialog.
					if(cb_activer_plus_comptes.isChecked())
					{
						afficherMessages(StructFacilotab.TRemoveMode.trmDataAllComptes);
					}
					else
					{
						afficherMessages(StructFacilotab.TRemoveMode.trmDataMailSystemCompte);
					}
	        	}catch (Exception e)
				{
					GestionLog.logError("Error ViewParamsSysteme.BtnTouchReinitialiser.onTouch: " +e.getMessage());
				}
	        	return true;
			}
			return false;
			
		}
		
	}	

	private class BtnTouchEffacerPhotos implements View.OnTouchListener 
	{
		public boolean onTouch(View view, MotionEvent event) 
		{
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				try
	        	{
					afficherMessages(StructFacilotab.TRemoveMode.trmDataPersoCompte);
	        		
	        	}catch (Exception e)
				{
					GestionLog.logError("Error ViewParamsSysteme.BtnTouchEffacerPhotos.onTouch: " +e.getMessage());
				}
	        	return true;
			}
			return false;
			
		}
		
	}
	
	private class BtnTouchInitTeamviewer implements View.OnTouchListener 
	{
		public boolean onTouch(View view, MotionEvent event) 
		{
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				// Lancer effacer dans QuickSupport
				try
	        	{
					// Clears the data of the first package name when it is installed, and
					// otherwise targets the second name without checking whether it is installed.
					if(ManagerPackageInfo.isPackageInstalled(ctx, "com.teamviewer.quicksupport.market"))
					{
						mi.getFacilotab().launchDeleteDatasApp("com.teamviewer.quicksupport.market");
					}
					else
					{
						mi.getFacilotab().launchDeleteDatasApp("com.teamviewer.quicksupport.samsung");
					}
					
	        	}catch (Exception e)
				{
					GestionLog.logError("Error ViewParamsSysteme.BtnTouchInitTeamviewer.onTouch: " +e.getMessage());
				}
	        	return true;
			}
			return false;
			
		}
		
	}
	

	private class CheckedBoxActiverPlusComptes implements CompoundButton.OnCheckedChangeListener 
	{
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) 
		{
			try
			{
				// The guard turns programmatic setChecked calls into no-ops, such as those in
				// prepareActionView, because there the box already matches the stored value. Only
				// a real change from the user goes further.
				if(miParams.getAccountCurrent().getParams().isMultiAccount() != isChecked)
				{
					// Multi-account cannot be turned off while getNbAccount(true) is above 1. For
					// example, stored true, the user unchecks and there are 2 accounts: the box is
					// checked again and the message is shown. Re-checking fires this listener
					// again, but true now equals the stored value, so nothing more happens.
					if(!isChecked && miParams.getFacilotab().getNbAccount(true) > 1)
					{
						cb_activer_plus_comptes.setChecked(true);
						
						showMessageNoDeactivate();
					}
					else
					{
						miParams.getAccountCurrent().getParams().setMultiAccount(isChecked);
						
						// Keeps the text and the photo-removal row in step with the new mode, in
						// the same way prepareActionView sets them.
						tv_effacer_donnee.setText(isChecked ? miParams.getStringFromId(R.string.txt_effacer_donnees_message_tous_comptes) : miParams.getStringFromId(R.string.txt_effacer_donnees_message));
						ll_effacer_photos.setVisibility(isChecked ? View.GONE : View.VISIBLE);

						// Rechargement de la vue setting
						miParams.setCanClick(true);
						mi.showView(ManagerInterface.TShowView.tsvParameters, new DatasView(ViewParameters.TInfoParams.tipInitType,ViewParameters.TIntiParams.tipDefault,true));
						
					}
				}
			}catch (Exception e)
			{
				GestionLog.logError("Error ViewParamsSysteme.CheckedBoxActiverPlusComptes.onCheckedChanged: " +e.getMessage());
			}
		}

		/**
		 * Opens an information dialog with one centred OK button and no action. It replaces msg,
		 * so maskMessage can close it.
		 */
		private void showMessageNoDeactivate() 
		{
			Map<Integer, Integer> _btns = new HashMap<Integer, Integer>();
			_btns.put(R.string.BTN_POS_CENTER, R.string.BTN_OK_THANKS);
			msg = mi.showMessage(null,mi.getStringFromId(R.string.txt_forbidden_deactivate_mutltiaccount),_btns,null,false,false);
		}
		
	}

	private class CheckedBoxActiverCompteFictif implements CompoundButton.OnCheckedChangeListener 
	{
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) 
		{
			try
			{
				// The guard skips the programmatic setChecked in prepareActionView, so the
				// demo-account search runs only on a real change made by the user.
				if(mi.getAccountCurrent().isMailDemo() != isChecked)
				{
					// Sur le compte Current on demande la demande le lancement ou l'arret du compte demo en principale
					mi.getFacilotab().chercherCompteDemo(isChecked);

					// Rechargement de la vue setting
					miParams.setCanClick(true);
					mi.showView(ManagerInterface.TShowView.tsvParameters, new DatasView(ViewParameters.TInfoParams.tipInitType,ViewParameters.TIntiParams.tipDefault,true));

				}
	        	
			}catch (Exception e)
			{
				GestionLog.logError("Error ViewParamsSysteme.CheckedBoxActiverCompteFictif.onCheckedChanged: " +e.getMessage());
			}
		}
		
	}

	private class CheckedBoxControlHome implements CompoundButton.OnCheckedChangeListener 
	{
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) 
		{
			try
			{
				// Checking the box without a stored password opens the password view in mode 0,
				// and unchecking it with a stored password opens it in mode 1. The box keeps the
				// user's state until OnActionPasswordControlHome sets it again from the stored
				// value.
				if(isChecked && !mi.getAccountCurrent().getParams().passwordControleHomeExist())
				{
					mi.setCanClick(true);
					mi.showView(ManagerInterface.TShowView.tsvAccessParams, new DatasView(new OnActionPasswordControlHome(0)));
				}
				else if(!isChecked && mi.getAccountCurrent().getParams().passwordControleHomeExist())
				{
					mi.setCanClick(true);
					mi.showView(ManagerInterface.TShowView.tsvAccessParams, new DatasView(new OnActionPasswordControlHome(1)));
				}
	        	
			}catch (Exception e)
			{
				GestionLog.logError("Error ViewParamsSysteme.CheckedBoxControlHome.onCheckedChanged: " +e.getMessage());
			}
		}
		
	}

	private class EtFocusChange implements View.OnFocusChangeListener
	{
		public void onFocusChange(View view, boolean hasFocus) 
		{
			// Saves only when the field loses focus, comparing the field with the stored password.
			if(!hasFocus)
			{
				try
	        	{
					String pass = String.valueOf(et_password.getText());
					if(!pass.equals(mi.getAccountCurrent().getParams().getParamsPerso().getPassword()))
					{
						// A non-empty value that differs from the stored one is saved at once,
						// without confirmation.
						if(!pass.equals(""))
						{
							mi.getAccountCurrent().getParams().getParamsPerso().setPassword(pass);
						}
						else
						{
							// An empty field differs from the "[NoPassword]" marker that
							// prepareActionView shows as "", so this check keeps an unchanged
							// empty field from prompting. Only a real stored password asks for
							// confirmation before removal.
							if(!mi.getAccountCurrent().getParams().getParamsPerso().getPassword().equals("[NoPassword]"))
							{
								Map<Integer, Integer> _btns = new HashMap<Integer, Integer>();
								_btns.put(R.string.BTN_POS_RIGHT, R.string.BTN_YES);
								_btns.put(R.string.BTN_POS_LEFT, R.string.BTN_NO);
								
								Map<Integer, GestionMessage.Function> _fcts = new HashMap<Integer, GestionMessage.Function>();
								// Inside EtFocusChange, actionBtnYes resolves to the nested
								// no-argument class below and not to the outer data-removal class
								// of the same name.
								_fcts.put(R.string.BTN_POS_RIGHT, new actionBtnYes());
								_fcts.put(R.string.BTN_POS_LEFT, new actionBtnNo());
								
								msg = miParams.showMessage(null,miParams.getStringFromId(R.string.msg_supprimer_mot_de_passe),_btns,_fcts,false,false);
								
							}
								
						}

					}
					
	        	}catch (Exception e)
				{
					GestionLog.logError("Error ViewParamsSysteme.EtFocusChange.onFocusChange: " +e.getMessage());
				}
			}
		}
		
		
		/**
		 * On confirmation, stores the "[NoPassword]" marker in place of the removed password.
		 */
		private class actionBtnYes implements GestionMessage.Function
		{
			public void runFunction() 
			{
				mi.getAccountCurrent().getParams().getParamsPerso().setPassword("[NoPassword]");
		
			}
		}
		
		/**
		 * On refusal, puts the stored password back in the field so that the field and the account
		 * agree again.
		 */
		private class actionBtnNo implements GestionMessage.Function
		{
			public void runFunction() 
			{
				et_password.setText(mi.getAccountCurrent().getParams().getParamsPerso().getPassword());
			}
		}
		
	}
	
		
	/**
	 * Listener de l'affichage de la version lors d'un appui multiple
	 */
	private class OnTouchVersion implements View.OnTouchListener
	{
		/**
		 * Created with the looper of the thread that builds this listener in prepareInteraction,
		 * and separate from the outer handler.
		 */
		private Handler handler = new Handler();
		
		private Runnable rResetTouch = new RResetTouch();
		
		/**
		 * Counts presses on the version text. It returns to 0 after the fifth press or once 5
		 * seconds pass without a press.
		 */
		private int nbTouch = 0;
		
		public boolean onTouch(View view, MotionEvent event) 
		{
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				try
	        	{
					// Each press cancels the pending reset and, below the fifth press, schedules a
					// new one, so the presses must come less than 5 seconds apart. For example,
					// presses at 0, 3, 6, 9 and 12 s show the details, while a gap of 6 s resets
					// the count to 0 and the next press counts as 1.
					handler.removeCallbacks(rResetTouch);
					
					nbTouch++;
					
					if(nbTouch >= 5)
					{
						nbTouch = 0;
						// No reset is scheduled after the fifth press because the count is already
						// 0.
						showDetailsVersionFacilotab();
					}
					else
					{
						handler.postDelayed(rResetTouch, 5000);
					}
	        		
	        	}catch (Exception e)
				{
					GestionLog.logError("Error ViewParamsSysteme.BtnTouchInitTeamviewer.onTouch: " +e.getMessage());
				}
	        	return true;
			}
			return false;
			
		}
		
		private void showDetailsVersionFacilotab()
		{
			// Clears the text, then appends one line of name and version for each package whose
			// info is found, skipping null results. The next prepareActionView restores the short
			// version text.
			tv_version.setText("");
			
			// Version name Facilotab
			StructApplication app = ManagerPackageInfo.getAppInfo(mi.getContextInterface(), "com.bratator.FacilotabS.market");
			if(app != null)
			{
				tv_version.append(app.getAppName() + " : " + app.getVersionName() + (app.isDebug() ? "_debug" : "") + "\n");
			}
			
			// Version name paramètres
			app = ManagerPackageInfo.getAppInfo(mi.getContextInterface(), "com.bratator.facilotabsettings");
			if(app != null)
			{
				tv_version.append(app.getAppName() + " : " + app.getVersionName() + (app.isDebug() ? "_debug" : "") + "\n");
			}
			
		}
		
		private class RResetTouch implements Runnable
		{
			public void run() 
			{
				// Runs 5 seconds after the last press that did not reach five.
				nbTouch = 0;
			}
		}
		
	}
	
	// Runnable

	/**
	 * Attend que Facilotab soit le lanceur par défaut pour mettre à jour l'interface du lanceur
	 */
	private class RControlActiveHome implements Runnable
	{
		public void run() 
		{
			// Checks the default home every 500 ms until this app is selected, then refreshes the
			// launcher widgets. The chain ends only on success or when hideView or activeHome
			// removes it.
			if(ManagerPackageInfo.isDefaultHomeSelected(mi.getActivityMain(), "com.bratator.FacilotabS.market"))
			{
				prepareInterfaceLanceur();
			}
			else
			{
				handler.postDelayed(this, 500);
			}
		}
	}
	
	
//----------------------------------------------------------------------------------------------------------------------------------------------
// Override fonction interface
//----------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public boolean hasInteractionLoaded() 
	{
		return interactionLoaded;
	}
	
	@Override
	public boolean prepareInteraction()
	{
		try 
		{
			// ctx is captured here, which is why every user of ctx must run after this method.
			ctx = miParams.getContextInterface();
        	
        	viewParamsSysteme = miParams.getView(ManagerInterface.TShowView.tsvParamsSysteme);
        	
        	btn_parametre = (Button) viewParamsSysteme.findViewById(R.id.btn_parametre);
        	btn_effacer_photos = (Button) viewParamsSysteme.findViewById(R.id.btn_effacer_photos);
        	btn_effacer_reinitialiser = (Button) viewParamsSysteme.findViewById(R.id.btn_effacer_reinitialiser);
        	btn_lanceur = (Button) viewParamsSysteme.findViewById(R.id.btn_lanceur);
        	btn_init_teamviewer = (Button) viewParamsSysteme.findViewById(R.id.btn_init_teamviewer);
        	
        	cb_activer_plus_comptes = (CheckBox) viewParamsSysteme.findViewById(R.id.cb_activer_plus_comptes);
        	cb_activer_compte_fictif = (CheckBox) viewParamsSysteme.findViewById(R.id.cb_activer_compte_fictif);
        	cb_control_home = (CheckBox) viewParamsSysteme.findViewById(R.id.cb_control_home);
        	
        	et_password = (EditText) viewParamsSysteme.findViewById(R.id.et_password);
        	
        	tv_lanceur = (TextView) viewParamsSysteme.findViewById(R.id.tv_lanceur);
        	tv_version = (TextView) viewParamsSysteme.findViewById(R.id.tv_version);
        	tv_serial = (TextView) viewParamsSysteme.findViewById(R.id.tv_serial);
        	tv_effacer_donnee = (TextView) viewParamsSysteme.findViewById(R.id.tv_effacer_donnee);
        	tv_memfree = (TextView) viewParamsSysteme.findViewById(R.id.tv_memfree);
        	tv_waiting = (TextView) viewParamsSysteme.findViewById(R.id.tv_waiting);
        	
        	ll_effacer_photos = (LinearLayout) viewParamsSysteme.findViewById(R.id.ll_effacer_photos);
        	ll_init_teamviewer = (LinearLayout) viewParamsSysteme.findViewById(R.id.ll_init_teamviewer);
        	ll_password = (LinearLayout) viewParamsSysteme.findViewById(R.id.ll_password);
        	
        	// Listener
        	btn_parametre.setOnTouchListener(new BtnTouchParametre());
        	btn_lanceur.setOnTouchListener(new BtnTouchLanceur());
        	btn_effacer_reinitialiser.setOnTouchListener(new BtnTouchReinitialiser());
        	btn_effacer_photos.setOnTouchListener(new BtnTouchEffacerPhotos());
        	btn_init_teamviewer.setOnTouchListener(new BtnTouchInitTeamviewer());
        	cb_activer_plus_comptes.setOnCheckedChangeListener(new CheckedBoxActiverPlusComptes());
        	cb_activer_compte_fictif.setOnCheckedChangeListener(new CheckedBoxActiverCompteFictif());
        	cb_control_home.setOnCheckedChangeListener(new CheckedBoxControlHome());
        	et_password.setOnFocusChangeListener(new EtFocusChange());
        	
        	// The identification text is set only here, not on each show.
        	tv_serial.setText(SystemInfos.getIdentificationFacilotab(miParams.getContextInterface()));
        	
        	// Listener
        	tv_version.setOnTouchListener(new OnTouchVersion());
        	
        	// Set before onChangeInterfaceParams so that hasInteractionLoaded already returns true
        	// there. If any lookup or binding throws, the flag stays false and false is returned.
        	interactionLoaded = true;
        	
        	// On met à jour l'interface
        	onChangeInterfaceParams();
			
		}catch (Exception e)
		{
			GestionLog.logError("Error ViewParamsSysteme.prepareInteraction : " +e.getMessage());
		}
		
		return interactionLoaded;
	}

	@Override
	public boolean prepareActionView()
	{
		boolean showed = false;
		
		try 
		{
			// Shows the short version on each display, replacing any details opened by
			// OnTouchVersion.
			tv_version.setText("" + ManagerPackageInfo.getVersionName(ctx, "com.bratator.FacilotabS.market"));
			
        	// Init teamviewer (uniquement si activé)
			ll_init_teamviewer.setVisibility(StructFacilotab.isSettingsSystemAccess(mi.getContextInterface()) && (ManagerPackageInfo.isPackageInstalled(ctx, "com.teamviewer.quicksupport.market") || ManagerPackageInfo.isPackageInstalled(ctx, "com.teamviewer.quicksupport.samsung")) ? View.VISIBLE : View.GONE);
			
			// Lanceur
			prepareInterfaceLanceur();
			
			// Closes any dialog left open from an earlier display before the widgets are
			// refreshed.
			maskMessage();
			
			// The password row is hidden for the account whose id is 0 and for the demo account.
			// The other accounts see the stored password, with the "[NoPassword]" marker shown as
			// empty text.
			if(mi.getAccountCurrent().getIdAccount() == 0 || mi.getAccountCurrent().isMailDemo())
			{
				ll_password.setVisibility(View.GONE);
			}
			else
			{
				String pass = mi.getAccountCurrent().getParams().getParamsPerso().getPassword();
				ll_password.setVisibility(View.VISIBLE);
				et_password.setText(pass.equals("[NoPassword]") ? "" : pass);
			}
			
			// These setChecked calls fire the checkbox listeners, but because each value comes
			// from the stored state, the equality guards in the listeners make them do nothing.
			cb_activer_compte_fictif.setChecked(miParams.getAccountCurrent().isMailDemo());
			cb_activer_plus_comptes.setChecked(miParams.getAccountCurrent().getParams().isMultiAccount());
			tv_effacer_donnee.setText(miParams.getAccountCurrent().getParams().isMultiAccount() ? miParams.getStringFromId(R.string.txt_effacer_donnees_message_tous_comptes) : miParams.getStringFromId(R.string.txt_effacer_donnees_message));
			ll_effacer_photos.setVisibility(miParams.getAccountCurrent().getParams().isMultiAccount() ? View.GONE : View.VISIBLE);
			
			tv_memfree.setText(mi.getFormatString(mi.getStringFromId(R.string.txt_info_mem_free), SystemInfos.getAvailableSpaceInMB(mi.getContextInterface())));
			
			// Reaches neither branch of CheckedBoxControlHome, because the checked state equals
			// passwordControleHomeExist.
			cb_control_home.setChecked(mi.getAccountCurrent().getParams().passwordControleHomeExist());
			
			// A home action requested through setDataView runs only after the widgets above are
			// filled.
			if(isActionHome)
			{
				isActionHome = false;
				actionTouchHomeBtn();
			}
        	
			// Stays false when any step above throws, since the exception skips this line.
			showed = true;
			
		}catch (Exception e)
		{
			GestionLog.logError("Error ViewParamsSysteme.prepareActionView : " +e.getMessage());
		}
		
		return showed;
	}
	
	/**
	 * Préparation de l'interface de gestion du lanceur
	 */
	private void prepareInterfaceLanceur()
	{
		// Undoes what activeHome and actionTouchHomeBtn hid or showed, then chooses the activate
		// or deactivate wording from the current default home.
		btn_lanceur.setVisibility(View.VISIBLE);
		tv_waiting.setVisibility(View.GONE);
		
		// Activation ou désactivation du lanceur Facilotab
		if(!ManagerPackageInfo.isDefaultHomeSelected(mi.getContextInterface(), "com.bratator.FacilotabS.market"))
		{
			tv_lanceur.setText(miParams.getStringFromId(R.string.txt_activer_demarrage));
			btn_lanceur.setText(miParams.getStringFromId(R.string.btn_installer_lanceur));
		}
		else
		{
			tv_lanceur.setText(miParams.getStringFromId(R.string.txt_disactiver_demarrage));
			btn_lanceur.setText(miParams.getStringFromId(R.string.btn_desinstaller_lanceur));
		}
		
	}
	
	/**
	 * Configuration des données utiles à la configuration de la vue
	 * 
	 * @param datas
	 * @return boolean
	 */
	@Override
	public boolean setDataView(DatasView ... datas)
	{
		// Returns true when datas is null or empty. The loop stops at the first item that is not
		// tdvStartActiveHome. For example, a single tdvStartActiveHome sets isActionHome and
		// returns true. If an unknown item comes after it, the result is false but isActionHome
		// stays set.
		boolean convert = true;

		try
		{
			if(datas != null && datas.length > 0)
			{
				for(DatasView data : datas)
				{
					convert = false;
					
					// Items whose type is not a TDataView leave convert false and end the loop.
					if(data.getTypeDatas() instanceof TDataView)
					{
						switch((TDataView)data.getTypeDatas())
						{
							case tdvStartActiveHome :
								isActionHome = true;
								convert = true;
								break;
								
						}
					}
					
					if(!convert)
					{
						break;
					}
					
				}

			}
			
		}catch (Exception e) 
		{
			GestionLog.logError("Error ViewParamsPersonnel.setDataView : " +e.getMessage());
		}
		
		return convert;
	}

	@Override
	public void hideView() 
	{
		// Cancels the home poll so it does not keep running after the panel is hidden.
		handler.removeCallbacks(rControlActiveHome);
	}
	
	@Override
	public void onChangeLanguage()
	{
		try
		{
			// Resets every label from resources. The launcher text and button get the activate
			// wording whatever the current state, until prepareInterfaceLanceur runs again.
			btn_effacer_photos.setText(R.string.btn_effacer_photo);
			btn_effacer_reinitialiser.setText(R.string.btn_effacer_reinitialiser);
			btn_init_teamviewer.setText(R.string.txt_btn_init_teamviewer);
			btn_lanceur.setText(R.string.btn_installer_lanceur);
			tv_waiting.setText(R.string.msg_veuillez_patienter);
			btn_parametre.setText(R.string.parametres);

			cb_activer_compte_fictif.setText(R.string.cb_activer_compte_fictif);
			cb_activer_plus_comptes.setText(R.string.cb_activer_plus_comptes);
			
			// These text views are not kept in fields, so they are looked up again on each
			// language change.
			TextView tv = (TextView) viewParamsSysteme.findViewById(R.id.tv_password);
			tv.setText(R.string.tv_mot_de_passe);
			
			tv = (TextView) viewParamsSysteme.findViewById(R.id.textView9);
			tv.setText(R.string.txt_acceder_params_tablette);
			
			tv = (TextView) viewParamsSysteme.findViewById(R.id.tv_info_tv);
			tv.setText(R.string.txt_delete_data_teamviewer);
			
			tv = (TextView) viewParamsSysteme.findViewById(R.id.tv_lanceur);
			tv.setText(R.string.txt_activer_demarrage);
			
			tv = (TextView) viewParamsSysteme.findViewById(R.id.tv_effacer_donnee);
			tv.setText(R.string.txt_effacer_donnees_message);
			
			tv = (TextView) viewParamsSysteme.findViewById(R.id.textView12);
			tv.setText(R.string.txt_effacer_photos);
			
			tv = (TextView) viewParamsSysteme.findViewById(R.id.tv_memfree);
			tv.setText(R.string.txt_effacer_donnees_message);
			
			cb_control_home.setText(R.string.txt_cb_control_home);
			
		}catch (Exception e)
		{
			GestionLog.logError("Error ViewParamsSysteme.onChangeLanguage : " +e.getMessage());
		}
		
	}

	@Override
	public void onChangeInterfaceParams() 
	{
		if(hasInteractionLoaded())
    	{
			
    	}
	}

//----------------------------------------------------------------------------------------------------------------------------------------------
// Fonctions
//----------------------------------------------------------------------------------------------------------------------------------------------
	

	
	/**
	 * Valide l'accès direct aux paramètres système si une demande de restart est active
	 */
	private void activeValidAccessSetting()
	{
		// Si la demande restart est active, on valide qu'il n'y a pas un accès direct aux settings
		if(SharedInfosPrefs.getDataLong(ThreadSecurity.getFlagSecure(mi.getAccountCurrent()), mi.getContextInterface(), 0L) == 1L)
		{
			// The key comes from the current account through ThreadSecurity.getFlagSecure, and an
			// absent value reads as 0. Only a stored 1 is replaced by 3; every other value is left
			// unchanged.
			SharedInfosPrefs.setDataLong(ThreadSecurity.getFlagSecure(mi.getAccountCurrent()), 3L, mi.getContextInterface());
		}
			
	}

	private void actionTouchHomeBtn()
	{
		try
		{
			// The waiting text stays visible until prepareInterfaceLanceur hides it, either
			// through the poll or through prepareActionView.
			tv_waiting.setVisibility(View.VISIBLE);
			
			// Toggles the state: if this app is the default home it is disabled, otherwise it is
			// enabled.
			if(ManagerPackageInfo.isDefaultHomeSelected(mi.getContextInterface(),"com.bratator.FacilotabS.market")) // Si application sélection, on désactive
			{
				deactiveHome();
				
			}
			else // Si pas l'application par défaut, on la sélectionne
			{
				activeHome();
			}
			
		}catch (Exception e)
		{
			GestionLog.logError("Error ViewParamsSysteme.actionTouchHomeBtn: " +e.getMessage());
		}
	}
	
	/*
	 * Fonction d'activation de Facilotab en laucheur
	 */
	private void activeHome()
	{
		try
		{
			// On active le lanceur
	    	if(ManagerPackageInfo.setEnableClass(mi.getContextInterface(), "com.bratator.lanceurFacilotabS.Accueil" ,true))
	    	{
	    		// On indique que le lanceur par défaut est Facilotab
	    		mi.getFacilotab().setDefaultHome("com.bratator.FacilotabS.market");
	    		
	    		// Hiding the button blocks a second press while activation is pending. When
	    		// setEnableClass returns false, none of this runs and the waiting text stays
	    		// visible. When settings access is off, no poll is posted, so the button stays
	    		// hidden until the next prepareActionView.
	    		btn_lanceur.setVisibility(View.GONE); // On cache le bouton afin d'éviter de cliquer sur le même
            	
	    		if(StructFacilotab.isSettingsSystemAccess(mi.getActivityMain()))
	    		{
	    			// On poste le runnable de controle de la demande d'activation home de facilotab
        			handler.removeCallbacks(rControlActiveHome);
        			
        			// Removing any earlier post first keeps a single poll chain running at 500 ms.
        			handler.postDelayed(rControlActiveHome, 500);
	    		}
            	
	    	}
        	
		}catch (Exception e)
		{
			GestionLog.logError("Error activeHome: " +e.getMessage());
		}
		
	}
	
	/*
	 * Fonction de désactivation de Facilotab en lacheur
	 */
	private void deactiveHome()
	{
		try
        {
        	// On désactive le lanceur Facilotab.
        	ManagerPackageInfo.setEnableClass(mi.getContextInterface(), "com.bratator.lanceurFacilotabS.Accueil" ,false);
        	
        	// Refreshes the whole panel right after disabling. This also closes any dialog and
        	// updates the launcher wording at once, with no polling.
        	prepareActionView();
        	
        }catch (Exception e)
		{
			GestionLog.logError("Error deactiveHome: " +e.getMessage());
		}
	}
		
	private void afficherMessages(StructFacilotab.TRemoveMode _typeRemove)
	{
	
		// Builds a Yes/No dialog in which only the right-hand Yes button carries an action. No
		// simply closes the dialog.
		Map<Integer, Integer> _btns = new HashMap<Integer, Integer>();
		_btns.put(R.string.BTN_POS_RIGHT, R.string.BTN_YES);
		_btns.put(R.string.BTN_POS_LEFT, R.string.BTN_NO);
	
		Map<Integer, GestionMessage.Function> _fcts = new HashMap<Integer, GestionMessage.Function>();
		_fcts.put(R.string.BTN_POS_RIGHT, new actionBtnYes(_typeRemove));
	
		// Each removal mode has its own confirmation text. Any other mode falls through and shows
		// nothing.
		switch(_typeRemove)
		{ 
			case trmDataPersoCompte :
				msg = miParams.showMessage(null,miParams.getStringFromId(R.string.msg_supprimer_photos),_btns,_fcts,false,false);
				return;	
			case trmDataMailSystemCompte :
				msg = miParams.showMessage(null,miParams.getStringFromId(R.string.msg_supprimer_donnee_messages),_btns,_fcts,false,false);
				return;	
			case trmDataAllComptes :
				msg = miParams.showMessage(null,miParams.getStringFromId(R.string.msg_supprimer_donnees_comptes),_btns,_fcts,false,false);
				return;
		}
	
	}
	
	private class actionBtnYes implements GestionMessage.Function
	{
		/**
		 * The mode chosen when the confirmation dialog was built, passed unchanged to
		 * removeAccount.
		 */
		private StructFacilotab.TRemoveMode tRemovemode = null;

		public actionBtnYes(StructFacilotab.TRemoveMode type)
		{
			tRemovemode = type;
		}

		public void runFunction() 
		{
			// The removal reports its progress through a fresh OnRemoveDatasState, which swaps the
			// dialogs kept in msg.
			mi.getFacilotab().removeAccount(tRemovemode, new OnRemoveDatasState());
		}
	}
	
	/**
	 * Listener entre le controleur facilotab + interface et Settings
	 */
	private class OnRemoveDatasState implements StructFacilotab.OnRemove
	{
		public void onStart() 
		{
        	// Closes the confirmation dialog, then keeps the progress dialog in msg so that
        	// onError or onFinish can close it.
        	maskMessage(); // si message affiché
        	
			msg = miParams.showMessage(null,miParams.getStringFromId(R.string.msg_supprimer_donnee),null,null,true,true);
		}

		public void onError() 
		{
			// Replaces the progress dialog with an error dialog that has a single OK button.
			maskMessage();
			
			HashMap<Integer, Integer> _btns = new HashMap<Integer, Integer>();
			_btns.put(R.string.BTN_POS_CENTER, R.string.BTN_OK); 
			msg = miParams.showMessage(null,miParams.getStringFromId(R.string.msg_supprimer_donnee_invalid),_btns,null,false,false);
		}

		public void onFinish(StructFacilotab.TRemoveMode trmRemoveDatas, boolean isTraitement) 
		{
			try
			{
				// Closes the progress dialog before the parameters view is reloaded.
				maskMessage();
				
				// On met à jour l'interface
				mi.showView(ManagerInterface.TShowView.tsvParameters,new DatasView(ViewParameters.TInfoParams.tipInitType,ViewParameters.TIntiParams.tipDefault,true));
				
				// Follow-up dialogs exist only for the all-accounts mode and the mail-system mode.
				// Removing photos with trmDataPersoCompte ends without any message.
				if(trmRemoveDatas == StructFacilotab.TRemoveMode.trmDataAllComptes)
				{
					showMessageRemoveAccountSystem(true);
				}
				else if(trmRemoveDatas == StructFacilotab.TRemoveMode.trmDataMailSystemCompte) // Si le compte mail par défaut + ses données ont été supprimé
				{
					showMessageRemoveAccountSystem(false);
					
				}
				
				
			}catch (Exception e)
			{
				GestionLog.logError("Error ViewParamsSysteme.OnRemoveDatasState.onFinish: " +e.getMessage());
			}
			
		}
		
		/**
		 * N'est affiché uniquement lorsque le compte par défaut est supprimé (ou tout les comptes par défaut supprimés)
		 * Bouton ignorer ferme le message, bouton vérifier affiche la liste des comptes systeme
		 */
		private void showMessageRemoveAccountSystem(boolean all)
		{
			Map<Integer, Integer> _btns = new HashMap<Integer, Integer>();
			_btns.put(R.string.BTN_POS_LEFT, R.string.BTN_IGNORE); 
			_btns.put(R.string.BTN_POS_RIGHT, R.string.BTN_CHECK);
			
			Map<Integer, GestionMessage.Function> _fcts = new HashMap<Integer, GestionMessage.Function>();
			_fcts.put(R.string.BTN_POS_RIGHT, new ActionShowListAccountSysteme());
			
			// This dialog is not stored in msg, so maskMessage cannot close it. Only the
			// right-hand button opens the system account list.
			mi.showMessage(null,mi.getStringFromId(all ? R.string.txt_end_remove_all_account: R.string.txt_end_remove_account),_btns,_fcts,false,false);
			
		}
		
		private class ActionShowListAccountSysteme implements GestionMessage.Function
		{
			
	        public void runFunction() 
	        {
	        	// Goto Settings > List compte système
	        	ManagerPackageInfo.launchSetting(ManagerPackageInfo.TSettings.tsAccounts, mi.getContextInterface(),mi.getManagerAnalytics());
	        }
	        
	    }
		
	}
	
	/**
	 * Masque le message si affiché
	 */
	private void maskMessage()
	{
    	// Does nothing when no dialog is stored. Clearing msg after dismissal keeps a later call
    	// from dismissing the same dialog twice.
    	if(msg !=null)
    	{
    		GestionMessage.forceDismiss(msg);
    		msg = null;
    		
    		// active la barre navigation si activé
    		FullScreenMainActivity.activeFullSrceen(true);
    	}
	}
	
	/**
	 * Listener du password de control home
	 */
	private class OnActionPasswordControlHome implements ViewAccessParams.OnAction
	{
		/**
		 * Chosen by the creator: CheckedBoxControlHome passes 0 or 1 and BtnTouchLanceur passes 2.
		 * Any other value makes onValidTouch do nothing.
		 */
		int typeControlePassword	= 0;
		
		public OnActionPasswordControlHome(int typePassword)
		{
			this.typeControlePassword = typePassword;
		}
		
		public void onHideViewFromUser()
		{
			try
			{
				// When the user leaves without validating, the box is set again from the stored
				// state, undoing the user's uncommitted click.
				cb_control_home.setChecked(mi.getAccountCurrent().getParams().passwordControleHomeExist());
	        	mi.backView(new DatasView(ViewParameters.TInfoParams.tipInitType, ViewParameters.TIntiParams.tipSystem, true));
	        	
			}catch (Exception e)
			{
				GestionLog.logError("Error ViewParamsSysteme.OnActionPasswordControlHome.onHideViewFromUser: " +e.getMessage());
			}
			
		}
		
		public void onValidTouch(String password)
		{
			try
			{
				// 0 : ajout, 1 : retrait, 2 : controle du mot de passe
				switch(typeControlePassword)
				{
					case 0 : 
						actionAddPassword(password);
						break;
						
					case 1 : 
						actionRemovePassword(password);
						break;
					
					case 2 : 
						actionControlPassword(password);
						break;
					
				}
				
			}catch (Exception e)
			{
				GestionLog.logError("Error ViewParamsSysteme.OnActionPasswordControlHome.onValidTouch: " +e.getMessage());
			}
			
		}
		
		
		private void actionAddPassword(String password)
		{
			try
			{
				// A null or empty entry stores nothing. The box is then set from the stored state,
				// which unchecks it, and the view returns.
				if(password != null && password.length() > 0)
				{
					mi.getAccountCurrent().getParams().setPasswordControlHome(password);
				}
    			
    			cb_control_home.setChecked(mi.getAccountCurrent().getParams().passwordControleHomeExist());
    			
	        	mi.backView(new DatasView(ViewParameters.TInfoParams.tipInitType, ViewParameters.TIntiParams.tipSystem, true));
	        	
			}catch (Exception e)
			{
				GestionLog.logError("Error ViewParamsSysteme.OnActionPasswordControlHome.actionAddPassword: " +e.getMessage());
			}
		}
		
		private void actionRemovePassword(String password)
		{
			try
			{
				// A matching entry stores the "[NoPassword]" marker. An empty entry returns
				// without a change. Any other entry shows the error and stays on the password
				// view. In each case the box is then set from the stored state.
				if(password != null && password.equals(mi.getAccountCurrent().getParams().getPasswordControlHome()))
    			{
					mi.getAccountCurrent().getParams().setPasswordControlHome("[NoPassword]");
					
		        	mi.backView(new DatasView(ViewParameters.TInfoParams.tipInitType, ViewParameters.TIntiParams.tipSystem, true));
					
    			}
    			else if(password == null || password.length() == 0)
    			{
    				mi.backView(new DatasView(ViewParameters.TInfoParams.tipInitType, ViewParameters.TIntiParams.tipSystem, true));
	        	}
    			else
    			{
    				showMessageErrorPassword();
    			}
    			
    			cb_control_home.setChecked(mi.getAccountCurrent().getParams().passwordControleHomeExist());
    			
			}catch (Exception e)
			{
				GestionLog.logError("Error ViewParamsSysteme.OnActionPasswordControlHome.actionRemovePassword: " +e.getMessage());
			}
		}
		
		private void actionControlPassword(String password)
		{
			try
			{
				if(password != null && password.equals(mi.getAccountCurrent().getParams().getPasswordControlHome()))
    			{
					// The home toggle runs before the view returns, so the launcher state is
					// already changing when the parameters view reloads.
					actionTouchHomeBtn();
					
					mi.backView(new DatasView(ViewParameters.TInfoParams.tipInitType, ViewParameters.TIntiParams.tipSystem, true));
					
    			}
    			else if(password == null || password.length() == 0)
    			{
    				// An empty entry simply returns without toggling.
    				mi.backView(new DatasView(ViewParameters.TInfoParams.tipInitType, ViewParameters.TIntiParams.tipSystem, true));
	        	}
    			else
    			{
    				showMessageErrorPassword();
    			}
    			
			}catch (Exception e)
			{
				GestionLog.logError("Error ViewParamsSysteme.OnActionPasswordControlHome.actionControlPassword: " +e.getMessage());
			}
		}
		
		private void showMessageErrorPassword()
		{
			// Afficher le message que le mot de passe est invalide
			HashMap<Integer, Integer> _btns = new HashMap<Integer, Integer>();
			_btns.put(R.string.BTN_POS_CENTER, R.string.BTN_OK); 
			// The error dialog is not kept in msg, so maskMessage does not close it.
			mi.showMessage(null,mi.getStringFromId(R.string.txt_error_password_invalid),_btns,null,false,false);
		}
		
	}

//----------------------------------------------------------------------------------------------------------------------------------------------
// Enum
//----------------------------------------------------------------------------------------------------------------------------------------------

	public enum TDataView
	{
		/**
		 * Passed through setDataView to ask the next prepareActionView to run the home toggle.
		 */
		tdvStartActiveHome
	}
	
}
