/*
 * Shows the per-account email options as checkboxes and writes each change straight into the
 * current account's personal params. prepareInteraction finds the widgets in the config page held
 * by miParamsEmail and attaches one shared listener to all nine boxes, plus a touch listener on
 * the signature button. prepareActionView must come after it, since it loads the boxes from
 * miParams.getAccountCurrent(). The shared listener keeps at least one of the write and record
 * access options enabled. The signature button opens its page through the outer miParams manager
 * rather than the nested email manager.
 */
package com.bratator.FacilotabS.gestionViews;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.utils.GestionLog;

/**
 * Class pour l'affichage de la page de configuration des emails
 */
public class ViewParamsEmailConfig implements InterfaceViews {

	Context				ctx;
	private ManagerInterface 	miParamsEmail  = null;				//ManagerInterface des views de l'email 
	private ManagerInterface 	mi;			        		//ManagerInterface des views
	private ManagerInterface    miParams;							//ManagerInterface de la views params
	private View 				viewParamsEmail = null;
	private Button 				btn_signature = null;
	private CheckBox 			cb_afficher_sur_accueil = null;
	private CheckBox 			cb_afficher_liens = null;
	private CheckBox 			cb_ajout_sujet = null;
	private CheckBox            cb_add_previous_msg = null;
	private CheckBox			cb_envoyer_confirmation = null;
	private CheckBox 			cb_afficher_contacts = null;
	private CheckBox            cb_show_first_unseen = null;
	private CheckBox 			cb_access_write = null;
	private CheckBox			cb_access_record = null;
	private boolean             interactionLoaded = false;
	/**
	 * Filled by prepareInterface only to read the initial box states. The listener reads the
	 * account from miParams on every change instead of using this field.
	 */
	private StructAccount       accountCurrent;

	public ViewParamsEmailConfig(ManagerInterface mi,
			ManagerInterface miParams, ManagerInterface miParamsEmail) {
		this.mi = mi;
		this.miParams = miParams;		
		this.miParamsEmail = miParamsEmail;		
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

			// The config page must already be registered in miParamsEmail under
			// tsvParamsEmailConfig, as ViewParamsEmail.AddEmailsViews does. A missing view or
			// widget is caught below and leaves interactionLoaded false.
			viewParamsEmail = miParamsEmail.getView(ManagerInterface.TShowView.tsvParamsEmailConfig);
			btn_signature = (Button) viewParamsEmail.findViewById(R.id.btn_signature);
			cb_afficher_sur_accueil = (CheckBox) viewParamsEmail.findViewById(R.id.cb_afficher_sur_accueil);
			cb_afficher_liens = (CheckBox) viewParamsEmail.findViewById(R.id.cb_afficher_liens);
			cb_ajout_sujet = (CheckBox) viewParamsEmail.findViewById(R.id.cb_ajout_sujet);
			cb_add_previous_msg = (CheckBox) viewParamsEmail.findViewById(R.id.cb_add_previous_msg);
			cb_envoyer_confirmation = (CheckBox) viewParamsEmail.findViewById(R.id.cb_envoyer_confirmation);
			cb_afficher_contacts = (CheckBox) viewParamsEmail.findViewById(R.id.cb_afficher_contacts);
			cb_show_first_unseen = (CheckBox) viewParamsEmail.findViewById(R.id.cb_show_first_unseen);
			cb_access_write = (CheckBox) viewParamsEmail.findViewById(R.id.cb_access_write);
			cb_access_record = (CheckBox) viewParamsEmail.findViewById(R.id.cb_access_record);

			//Préparation des click			
			CheckedBoxChanged cbChanged = new CheckedBoxChanged();
			cb_afficher_sur_accueil.setOnCheckedChangeListener(cbChanged);
			cb_afficher_liens.setOnCheckedChangeListener(cbChanged);
			cb_ajout_sujet.setOnCheckedChangeListener(cbChanged);
			cb_add_previous_msg.setOnCheckedChangeListener(cbChanged);
			cb_envoyer_confirmation.setOnCheckedChangeListener(cbChanged);
			cb_afficher_contacts.setOnCheckedChangeListener(cbChanged);
			cb_show_first_unseen.setOnCheckedChangeListener(cbChanged);
			cb_access_write.setOnCheckedChangeListener(cbChanged);
			cb_access_record.setOnCheckedChangeListener(cbChanged);

			btn_signature.setOnTouchListener(new BtnTouchSignature());

			// Reached only after every widget is found and wired, so any failure above leaves it
			// false.
			interactionLoaded = true;

			onChangeInterfaceParams();

		} catch (Exception e) {
			GestionLog.logError("Error ViewParamsEmailConfig.prepareInteraction : " + e.getMessage());
		}

		return interactionLoaded;

	}

	@Override	
	public boolean prepareActionView() {

		boolean	blnReturn = false;

		try {		

			// prepareInterface dereferences the checkboxes, so calling this before a successful
			// prepareInteraction lands in the catch and returns false.
			prepareInterface();

			blnReturn = true;

		} catch (Exception e) {
			GestionLog.logError("ViewParamsEmailConfig.prepareActionView : " + e.getMessage());
		}

		return blnReturn;	
	}

	/**
	 * Preparation de l'interface
	 */
	private void prepareInterface() {

		// The listeners are already attached, so each setChecked that changes a box's state runs
		// CheckedBoxChanged, which writes the same value back to the account. Boxes whose state
		// does not change fire nothing. The write box is loaded before the record box, and because
		// the stored pair never has both off, neither load triggers the forced re-enable.
		accountCurrent = miParams.getAccountCurrent();

		cb_afficher_sur_accueil.setChecked(accountCurrent.getParams().getParamsPerso().isShowMailAccueil());
		cb_afficher_liens.setChecked(accountCurrent.getParams().getParamsPerso().isShowLinkUrl());
		cb_ajout_sujet.setChecked(accountCurrent.getParams().getParamsPerso().isShowSublectMail());
		cb_add_previous_msg.setChecked(accountCurrent.getParams().getParamsPerso().isAddPreviousMsg());
		cb_envoyer_confirmation.setChecked(accountCurrent.getParams().getParamsPerso().isSendMsgRead());
		cb_afficher_contacts.setChecked(accountCurrent.getParams().getParamsPerso().isShowOnlyContact());
		cb_show_first_unseen.setChecked(accountCurrent.getParams().getParamsPerso().isShowFirstUnseen());
		cb_access_write.setChecked(accountCurrent.getParams().getParamsPerso().isAccessWriteMessage());
		cb_access_record.setChecked(accountCurrent.getParams().getParamsPerso().isAccessRecordMessage());

	}

	@Override		
	public void hideView() {
	}


	/**
	 * Prepare l'interface pour le changement de langue
	 */
	@Override
	public void onChangeLanguage() {

		try {

			// Only this lookup is guarded. The relabelling below runs outside the try, so if
			// prepareInteraction has not found the widgets, the exception reaches the caller.
			TextView txt_contacts = (TextView)  viewParamsEmail.findViewById(R.id.tv_contacts);
			txt_contacts.setText(R.string.txt_message_box);

		} catch (Exception e) {
			GestionLog.logError("ViewParamsEmailConfig.onChangeLanguage : " + e.getMessage());
		}

		cb_afficher_sur_accueil.setText(R.string.cb_afficher_sur_accueil);
		cb_afficher_liens.setText(R.string.cb_afficher_liens);
		cb_ajout_sujet.setText(R.string.cb_ajout_sujet);
		cb_add_previous_msg.setText(R.string.txt_add_previous_msg_opt);
		cb_envoyer_confirmation.setText(R.string.cb_envoyer_confirmation);
		cb_afficher_contacts.setText(R.string.cb_afficher_contacts);
		cb_show_first_unseen.setText(R.string.txt_show_first_unseen);
		cb_access_write.setText(R.string.txt_access_write_message);
		cb_access_record.setText(R.string.txt_access_record_message);
		btn_signature.setText(R.string.btn_signature);

	}

	@Override
	public void onChangeInterfaceParams() {

		if (hasInteractionLoaded()) {	


		}

	}

	@Override
	public boolean setDataView(DatasView... params) {
		return true;
	}

	/***************************************************************************
	 ******************************* GESTION CLICK *****************************
	 **************************************************************************/	

	/**
	 * Enregistre l'option cochée dans les paramètres du compte courant.
	 * L'écriture et l'enregistrement de message ne peuvent pas être désactivés tous les deux.
	 */
	private class CheckedBoxChanged implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			try {

				// Each case writes isChecked into the matching flag of the account's personal
				// params. Ids that are not listed, such as other views, are ignored.
				switch (buttonView.getId()) {				

				case R.id.cb_access_record:

					miParams.getAccountCurrent().getParams().getParamsPerso().setAccessRecordMessage(isChecked);

					// Example: with write already off, unchecking record stores record=false, then
					// cb_access_write.setChecked(true) checks the write box. If that box was
					// unchecked, this re-enters the listener for cb_access_write with isChecked
					// true and stores write=true. The explicit setter on the next line stores the
					// same value in either case.
					if (!isChecked && !miParams.getAccountCurrent().getParams().getParamsPerso().isAccessWriteMessage()) {

						cb_access_write.setChecked(true);
						miParams.getAccountCurrent().getParams().getParamsPerso().setAccessWriteMessage(true);

					}				

					break;					

				case R.id.cb_access_write:

					miParams.getAccountCurrent().getParams().getParamsPerso().setAccessWriteMessage(isChecked);

					// Mirror of the record case: turning write off while record is off forces
					// record back on, through the checkbox and then directly in the params.
					if (!isChecked && !miParams.getAccountCurrent().getParams().getParamsPerso().isAccessRecordMessage()) {

						cb_access_record.setChecked(true);
						miParams.getAccountCurrent().getParams().getParamsPerso().setAccessRecordMessage(true);

					}				

					break;

				case R.id.cb_show_first_unseen:

					miParams.getAccountCurrent().getParams().getParamsPerso().setShowFirstUnseen(isChecked);
					break;

				case R.id.cb_add_previous_msg:

					miParams.getAccountCurrent().getParams().getParamsPerso().setAddPreviousMsg(isChecked);
					break;

				case R.id.cb_afficher_contacts:				

					miParams.getAccountCurrent().getParams().getParamsPerso().setShowOnlyContact(isChecked);
					break;

				case R.id.cb_afficher_liens:

					miParams.getAccountCurrent().getParams().getParamsPerso().setShowLinkUrl(isChecked);
					break;

				case R.id.cb_afficher_sur_accueil:

					miParams.getAccountCurrent().getParams().getParamsPerso().setShowMailAccueil(isChecked);
					break;	

				case R.id.cb_ajout_sujet:

					miParams.getAccountCurrent().getParams().getParamsPerso().setShowSublectMail(isChecked);
					break;

				case R.id.cb_envoyer_confirmation:		

					miParams.getAccountCurrent().getParams().getParamsPerso().setSendMsgRead(isChecked);
					break;

				default:
					break;

				}

			} catch (Exception e) {

				GestionLog.logError("Error ViewParamsEmailConfig.CheckedBoxChanged.onCheckedChanged: " + e.getMessage());

			}

		}

	}

	/**
	 * Gestion du Bouton pour la signature
	 */
	private class BtnTouchSignature implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// Acts on the press only. Other actions return false and are left to the button's
			// default handling.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				try {

					// The signature page is shown by the params-level manager, not by
					// miParamsEmail, so it replaces the params content rather than switching
					// inside the email screen's fl_contenu.
					miParams.setCanClick(true);
					miParams.showView(ManagerInterface.TShowView.tsvParamsEmailSignature);

				} catch (Exception e) {

					GestionLog.logError("Error ViewParamsEmailConfig.BtnTouchSignature.onTouch: " + e.getMessage());

				}

				return true;

			} else {

				return false;

			}

		}
	}

}
