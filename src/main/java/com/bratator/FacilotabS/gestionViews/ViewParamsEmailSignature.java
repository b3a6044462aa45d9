/*
 * Lets the user edit the email signature of the current account. prepareInteraction looks up the
 * edit text, its container and the validate button in miParams' view, and wires their touch
 * listeners. prepareActionView then fills the edit text from mi's current account. The validate
 * button writes the text back to that account and makes miParams go back. prepareInteraction must
 * run first, since the other methods use the fields it sets.
 */
package com.bratator.FacilotabS.gestionViews;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.utils.GestionLog;
import com.bratator.utils.components.CustomEditText;

public class ViewParamsEmailSignature implements InterfaceViews {
	public final static String FILE_SIGNATURE = "signature.txt";
	
	private View viewParamsEmailSignature = null;
	private Button btn_valider = null;
	private CustomEditText et_signature = null;
	private LinearLayout ll_signature = null;

	/**
	 * Becomes true only after every lookup and listener in prepareInteraction succeeded; if a step
	 * throws, it stays false and prepareInteraction returns false.
	 */
	private boolean interactionLoaded = false;

	private ManagerInterface mi = null, miParams = null;

	public ViewParamsEmailSignature(ManagerInterface mi, ManagerInterface miParams) {
		this.mi = mi;
		this.miParams = miParams;
	}

	public boolean hasInteractionLoaded() {
		return interactionLoaded;
	}

	public boolean prepareInteraction() {

		try {
			viewParamsEmailSignature = miParams.getView(ManagerInterface.TShowView.tsvParamsEmailSignature);

			et_signature = (CustomEditText) viewParamsEmailSignature
					.findViewById(R.id.et_signature);
			et_signature.setOnTouchListener(new TouchEditTextSignature());

			btn_valider = (Button) viewParamsEmailSignature.findViewById(R.id.btn_valider);

			ll_signature = (LinearLayout) viewParamsEmailSignature
					.findViewById(R.id.ll_signature);
			ll_signature.setOnTouchListener(new TouchHideKeyboard());

			btn_valider.setOnTouchListener(new BtnTouchValider());

			interactionLoaded = true;

			onChangeInterfaceParams();

		} catch (Exception e) {
			GestionLog.logError("Error ViewParamsEmailSignature.prepareInteraction : " + e.getMessage());
		}

		return interactionLoaded;
	}

	@Override
	public boolean setDataView(DatasView... dv) {
		return true;
	}

	@Override
	public boolean prepareActionView() {
		boolean blnRetour = false;

		try {
			et_signature.setSelection(0);
			// Reloaded from the account each time the view is prepared, so text that was never
			// validated is replaced.
			et_signature.setText(mi.getAccountCurrent().getSignature());

			blnRetour = true;
		} catch (Exception e) {
			GestionLog.logError("Error ViewParamsEmailSignature.prepareActionView : " + e.getMessage());
		}
		return blnRetour;
	}

	@Override
	public void onChangeLanguage() {
		try {
			TextView tv_infos_msg = (TextView) viewParamsEmailSignature
					.findViewById(R.id.tv_infos_signature);

			tv_infos_msg.setText(R.string.txt_signature);
		} catch (Exception e) {
			GestionLog.logError("Error ViewAssistance.onChangeLanguage : " + e.getMessage());
		}
		btn_valider.setText(R.string.txt_btn_valid);
	}

	@Override
	public void onChangeInterfaceParams() {
		hasInteractionLoaded();
	}

	@Override
	public void hideView() {
	}

	// ------------------------------------------
	// --------- Ecouteurs
	// ------------------------------------------

	// Clic sur edittext signature
	private class TouchEditTextSignature implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// Stops the parent from intercepting the gesture while the finger is on the edit text,
			// so a drag inside it does not move the enclosing container; the request is released
			// on ACTION_UP.
			v.getParent().requestDisallowInterceptTouchEvent(true);

			// Masking with 255 keeps the action code and drops the pointer index bits; both paths
			// return false so the edit text still handles the touch itself.
			switch (event.getAction() & 255) {
			case MotionEvent.ACTION_UP:
				v.getParent().requestDisallowInterceptTouchEvent(false);
				return false;
			}

			return false;
		}

	}

	private class TouchHideKeyboard implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// A press on the area around the edit text hides the keyboard when mi reports it
			// shown; ACTION_DOWN is consumed, other actions return false.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				try {
					if (mi.isKeyboardShow())
						miParams.hideKeyboard();
				} catch (Exception e) {
					GestionLog.logError("Error ViewParamsEmailSignature.TouchHideKeyboard.onTouch: " + e.getMessage());
				}
				return true;
			}

			return false;

		}

	}

	// ------------------------------------------
	// --------- Clics sur les boutons
	// ------------------------------------------
	private class BtnTouchValider implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				try {
					// Validation fires on ACTION_DOWN, not on release: the text becomes the
					// signature of mi's current account before miParams goes back, and a failure
					// is only logged.
					mi.getAccountCurrent().setSignature(et_signature.getText().toString());
					miParams.backView();
				} catch (Exception e) {
					GestionLog.logError("Error ViewParamsEmailSignature.BtnTouchValider.onTouch: " + e.getMessage());
				}
				return true;
			}

			return false;
		}

	}
}
