/*
 * Shows a password prompt that guards either the parameters screen or a switch to another account.
 * setDataView stores the init type, an optional target account and an optional OnAction callback,
 * and prepareActionView then moves the target account into the active slot and clears the field.
 * Touching the background dismisses the prompt, and the continue button either hands the typed
 * text to the callback or checks it itself. prepareInteraction must run first, because it binds
 * the widgets that every other method uses.
 */
package com.bratator.FacilotabS.gestionViews;

import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.gestionViews.ManagerInterface.TShowView;
import com.bratator.FacilotabS.gestionViews.ViewParameters.TAccess;
import com.bratator.FacilotabS.gestionViews.ViewParameters.TInfoParams;
import com.bratator.FacilotabS.gestionViews.ViewParameters.TIntiParams;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.utils.GestionLog;

import java.util.HashMap;

public class ViewAccessParams implements
		InterfaceViews {
	/**
	 * When a caller supplies this callback, it replaces the built-in handling: a background touch
	 * calls onHideViewFromUser instead of backView, and continue passes the raw text to
	 * onValidTouch with no password check.
	 */
	public interface OnAction {
		// appel quand touch sur le fond
		public void onHideViewFromUser();
		// appel quand touch sur le bouton continuer, avec le mot de passe saisi
		public void onValidTouch(String passUser);
	}
	
	private View viewAccessParams;
	private ManagerInterface mi = null;
	
	private EditText etPassword;
    private Button bContinue;
	private TextView tvMsg;
    private LinearLayout llBackgroundPassword;
    
	private TIntiParams typeInitParams;
	/**
	 * accountAccess is the account received by setDataView and still waiting, while
	 * accountAccessing is the one checked during the current display; accountAccessing being null
	 * means parameters mode.
	 */
	private StructAccount accountAccess = null;
	private StructAccount accountAccessing = null;
    /**
     * Reset to null at the start of every non-empty setDataView call, so a caller that omits it
     * gets the built-in password handling.
     */
    private OnAction onAction  = null;
	
	private boolean interactionLoaded = false;	
	@Override
	public boolean hasInteractionLoaded() {
		return interactionLoaded;
	}

	public ViewAccessParams(ManagerInterface miParams) {
		mi = miParams;
	}
	// initialisation des objets et leurs affectation d'event
	@Override
	public boolean prepareInteraction() {
		// initialisation des objets de la vue principale
		try
		{
			// A missing view or id throws here, and the catch below leaves interactionLoaded
			// false.
			viewAccessParams = mi.getView(TShowView.tsvAccessParams);
			tvMsg = (TextView) viewAccessParams.findViewById(R.id.tv_msg);
			etPassword = (EditText) viewAccessParams.findViewById(R.id.et_password);
			bContinue = (Button) viewAccessParams.findViewById(R.id.b_continue);
            llBackgroundPassword = (LinearLayout) viewAccessParams.findViewById(R.id.ll_background_access);
            llBackgroundPassword.setOnTouchListener(new OnTouchBackground());
			
			bContinue.setOnTouchListener(new OnTouchBtnContinue());
            interactionLoaded = true;
			onChangeInterfaceParams();
		}
		catch (Exception e)
		{
			GestionLog.logError("error ViewAccessParams.prepareInteraction : " + e.getMessage());
		}
		return interactionLoaded;		
	}
	
	@Override
	public boolean prepareActionView()
	{
        boolean bRet = true;
		// The handoff followed by clearing makes a target account apply to one display only; for
		// example, after setDataView(account A) accountAccessing becomes A, but a later
		// prepareActionView without new account data sets it to null, which is parameters mode.
		accountAccessing = accountAccess;
		accountAccess = null;
        // Text size is capped at 28 dip: a size of 40 gives 28, while 20 stays 20.
        etPassword.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.min(mi.getSizeText(), 28));
        tvMsg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.min(mi.getSizeText(), 28));

		// The field is cleared so an earlier entry does not remain; focus and the keyboard are
		// deferred to UpdateInterface, which runs on the next global layout pass.
		etPassword.setText("");
        // rafraichissement de l'interface
        etPassword.getViewTreeObserver().addOnGlobalLayoutListener(new UpdateInterface());

		return bRet;
	}
	
	private class UpdateInterface implements ViewTreeObserver.OnGlobalLayoutListener{
        @Override
        public void onGlobalLayout() {
            // The listener removes itself first so it runs once per prepareActionView; otherwise
            // every layout pass would grab focus and reopen the keyboard.
            etPassword.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            etPassword.setFocusable(true);
            etPassword.setFocusableInTouchMode(true);
            etPassword.requestFocus();
            ManagerInterface.showKeyboard(etPassword);
        }
    }

	@Override
	public boolean setDataView(DatasView... datasView)
	{
		boolean bRet = true;
		// A null or empty argument returns true and leaves all stored state as it was.
		if (datasView != null && datasView.length > 0)
		{
			try {
                onAction = null;
                for(DatasView dv : datasView)
				{
                    // Each item must be one of the three accepted types; the first unrecognised
                    // item stops the loop with false, while items read before it stay applied, for
                    // example [TIntiParams, Integer] sets typeInitParams and returns false.
                    bRet = false;
                    if ( (dv.getTypeDatas() instanceof TIntiParams) ){
                        // initialisation de l'action (si ajout d'un element
                        typeInitParams = (TIntiParams) dv.getTypeDatas();
                        bRet =  true;
                    } else if ( (dv.getTypeDatas() instanceof StructAccount) ){
                        accountAccess = (StructAccount) dv.getTypeDatas();
                        bRet = true;
                    } else if ( (dv.getTypeDatas() instanceof OnAction) ){
                        onAction = (OnAction)dv.getTypeDatas();
                        bRet = true;
                    }
                    if(!bRet)break;
				}
			} catch (Exception e)
			{
				GestionLog.logError("Error ViewAccessParams.setDataView : " + e.getMessage());
			}
		}
		return bRet;
	}
	
	@Override
	public void hideView() {
		// Hiding only closes the keyboard; the stored accounts and callback are kept.
		mi.hideKeyboard();
	}
	
	@Override
	public void onChangeLanguage()
	{
		tvMsg.setText(R.string.txt_access_params);
        bContinue.setText(R.string.BTN_CONTINUE);
	}
	
	@Override
	public void onChangeInterfaceParams()
	{
		hasInteractionLoaded();
	}
	///////////////////
	//  Gestion des Touch   //
	///////////////////

    // touch sur le fond
    private class OnTouchBackground implements OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            try {
                // Only ACTION_DOWN acts; other events are still consumed by returning true.
                if (event.getAction() != MotionEvent.ACTION_DOWN) return true;
                if(mi.isKeyboardShow())mi.hideKeyboard();
                if (onAction != null) {
                    onAction.onHideViewFromUser();
                }else{
                    mi.backView();
                }
            }catch (Exception e){
                GestionLog.logError("error ViewAccessParams.OnTouchBackground.onTouch : " + e.getMessage());
            }
            return true;
        }
    }

	// touch sur bouton continuer
	private class OnTouchBtnContinue implements OnTouchListener {
		
		/**
		 * Returns false for a null account or one with no password parameters; otherwise the typed
		 * text must equal the stored password exactly, with String.equals being case-sensitive.
		 */
		private boolean checkValidPassword(String strUserEdit, StructAccount account){
			boolean bRet = false;
			if ( (account!=null) && account.passwordParamsExist()){
				bRet = account.getParams().getParamsPerso().getPassword().equals(strUserEdit);
			}
			return bRet;
		}
		
		public boolean onTouch(View v, MotionEvent event) {
			boolean bRet = false;
			try {
				// The touch is consumed (true) only on ACTION_DOWN when no exception occurs; other
				// actions return false.
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					mi.hideKeyboard();
                    if (onAction != null){
                        onAction.onValidTouch(etPassword.getText().toString());
                    }else {
                        mi.setCanClick(true);
                        // valider le password saisie
                        String strUserEdit = etPassword.getText().toString();
                        // Parameters mode: a non-empty password matching the current or admin
                        // account opens parameters with taAll, an empty one opens them with
                        // taRestricted, and anything else shows an error message while the prompt
                        // stays open.
                        if (accountAccessing == null) {
                            // cas d'acces aux parametres
                            if (strUserEdit.length() > 0 && (checkValidPassword(strUserEdit, mi.getAccountCurrent()) ||
                                    checkValidPassword(strUserEdit, mi.getFacilotab().getAdminAccount()))) {
                                // le mot de pass valide l'acces
                                mi.showView(TShowView.tsvParameters,
                                        new DatasView(TInfoParams.tipInitType, new Object[]{typeInitParams, true}),
                                        new DatasView(TInfoParams.tipAcces, new Object[]{TAccess.taAll, true}));
                            } else if (strUserEdit.length() == 0) {
                                // pas de mot de pass saisie
                                mi.showView(TShowView.tsvParameters,
                                        new DatasView(TInfoParams.tipInitType, new Object[]{typeInitParams, true}),
                                        new DatasView(TInfoParams.tipAcces, new Object[]{TAccess.taRestricted, true}));
                            } else {
                                // affichage d'un message suivant le cas
                                HashMap<Integer, Integer> textName = new HashMap<>();
                                // The map pairs a button-position resource with its label
                                // resource, here a single centred OK button.
                                textName.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
                                mi.showMessage(null, mi.getStringFromId(R.string.txt_error_access_params),
                                        textName, null, false, false);
                            }
                        } else {
                            // cas d'acces a un changement de compte
                            if (strUserEdit.length() > 0 && (checkValidPassword(strUserEdit, accountAccessing) ||
                                    checkValidPassword(strUserEdit, mi.getFacilotab().getAdminAccount()))) {
                                // le mot de pas valide l'acces, changement du system
                                mi.getFacilotab().switchAccount(accountAccessing);
                                // Switch mode: a non-empty password matching the target or admin
                                // account switches to that account and then goes back, an empty
                                // one goes back without switching, and a wrong one shows an error
                                // while the prompt stays.
                                mi.backView();
                            } else if (strUserEdit.length() == 0) {
                                // pas de mot de pass saisie, retour view precedente
                                mi.backView();
                            } else {
                                // affichage d'un message informant que le password ne corresponde pas a celui indiquer par l'admin
                                HashMap<Integer, Integer> textName = new HashMap<>();
                                textName.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
                                mi.showMessage(null, mi.getStringFromId(R.string.txt_error_access_account),
                                        textName, null, false, false);
                            }
                        }
                    }
                    bRet = true;
				}
			} catch (Exception e)
			{
				// log error
				GestionLog.logError("error ViewAccessParams.OnTouchBackground.onTouch : " + e.getMessage());
			}
			return bRet;		
		}
	}
}
