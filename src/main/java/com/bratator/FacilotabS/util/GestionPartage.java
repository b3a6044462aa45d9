package com.bratator.FacilotabS.util;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.gestionViews.InterfaceViews;
import com.bratator.FacilotabS.gestionViews.ManagerInterface;
import com.bratator.FacilotabS.gestionViews.ViewContact;
import com.bratator.FacilotabS.gestionViews.ViewMain;
import com.bratator.FacilotabS.gestionViews.ViewSelectContact;
import com.bratator.FacilotabS.util.Mail.StructAccountMail;
import com.bratator.FacilotabS.util.Mail.StructDataMessage;
import com.bratator.FacilotabS.util.Mail.StructMessage;
import com.bratator.utils.FileHelper;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.Storage.ManageDisk;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Carries out a share request read from a file: open a URL, send text, or send files to a contact.
 * The file is deleted afterwards in every case.
 */
public class GestionPartage {
	public static final int TYPE_PARTAGE_SEND_FILE = 3;
	private final int	TYPE_PARTAGE_NULL = 0,
						TYPE_PARTAGE_WEB = 1,
						TYPE_PARTAGE_SEND_TEXT = 2;
	private int typeData = TYPE_PARTAGE_NULL;
	private File fPartage;
	private ManagerInterface miMain;
	private String[] arrayData;
	
	public GestionPartage(ManagerInterface miMain, File fPartage) {
		this.miMain = miMain;
		this.fPartage = fPartage;
	}
	
	// =================== Execution de l'action ====================//
	public void executeAction() {
		try {
			if (readDatasFile()) {
				switch (typeData) {
				case TYPE_PARTAGE_WEB :
					prepareForOpenUrl();
					break;
				case TYPE_PARTAGE_SEND_TEXT :
					prepareForSendText();
					break;
				case TYPE_PARTAGE_SEND_FILE :
					prepareForSendFile();
					break;
				}
			} else { // On n'a pas pu récupérer les infos, on lance la vue d'accueil.
				miMain.showView(ManagerInterface.TShowView.tsvMain,
						new InterfaceViews.DatasView[] {new InterfaceViews.DatasView(ViewMain.TDataShowView.tdView,
								ManagerInterface.TShowView.tsvAccueil)});
			}
		} catch (Exception e) {
			GestionLog.logError("GestionPartage.executeAction : " + e.getMessage());
		}
		// Runs after the try block, so the share file is removed even when the action throws.
		if (fPartage.exists())
			fPartage.delete();
	}

	
	// =================== Action : Ouverture d'une url externe au Facilotab ====================//
	/*
	 * Ouverture d'une url extérieure à Facilotab.
	 */
	private void prepareForOpenUrl() {
		// arrayData[1] is the URL; a file with only a type code opens nothing.
		if (arrayData.length > 1)
			ManagerPackageInfo.launchUrl(arrayData[1],
					miMain.getAccountCurrent().getParams().getParamsPerso().getPackageWeb(),
					miMain.getContextInterface(), miMain.getManagerAnalytics());

	}

	// =================== Action : Envoyer texte à un contact ====================//
	/*
	 * Envoi d'un message à un contact, avec le texte reçu
	 */
	private void prepareForSendText() throws Exception {
		if (miMain.getAccountCurrent().getAccountMailPrincipal().getIsValidAccount()) {
			StructMessage msg = new StructMessage(
					miMain.getAccountCurrent().getAccountMailPrincipal().getMailNorm(),
					miMain.getContextInterface());
			
			// Assumes a second field exists; text-only data without it throws and is logged by
			// executeAction.
			msg.setText(arrayData[1]);
			
			if (miMain.getAccountCurrent().getListContacts(StructAccount.TContactSelect.tcsMessages).size() == 0) {
				prepareMessageNoContact(msg);
			} else {
				miMain.showView(ManagerInterface.TShowView.tsvMain,
						new InterfaceViews.DatasView[] {new InterfaceViews.DatasView(ViewMain.TDataShowView.tdView,
								ManagerInterface.TShowView.tsvSelectContact),
								new InterfaceViews.DatasView(ViewMain.TDataShowView.tdcmDataView, 
										new Object[] {new InterfaceViews.DatasView(ViewSelectContact.TActionContact.tacSelectedContact, new ArrayList<>()),
													new InterfaceViews.DatasView(ViewSelectContact.TActionContact.tacMessage, msg)})});
			}
		}
	}
	
	// =================== Action : Envoyer fichier(s) à un contact ====================//
	private void prepareForSendFile() throws Exception {
		// Every field, including the type code in arrayData[0], is tried as a path; only entries
		// naming an existing file are attached.
		if (miMain.getAccountCurrent().getAccountMailPrincipal().getIsValidAccount()) {
			StructMessage msg = new StructMessage(miMain.getAccountCurrent().getAccountMailPrincipal().getMailNorm(),
					miMain.getContextInterface());
			
			// Chemin du dossier Galerie
			String pathGalerie = ManageDisk.getPathFile(miMain.getContextInterface(), null, null, ManageDisk.TFolder.tfGalery);
			
			// Counts only non-image files, so the attachments get order numbers 1, 2, 3 in the
			// sequence they appear.
			int i = 0;

			// Génération des fichiers
			for (String data : arrayData) {
				File fData = new File(data);
				 
				if (fData.exists()) {
					StructDataMessage dataFile = new StructDataMessage(miMain.getAccountCurrent().getAccountMailPrincipal().getMailNorm(),
							miMain.getContextInterface());
					// Chemin du dossier du fichier à envoyer
					String parentPathFile = fData.getParent();
					
					// On regarde si le fichier à partager vient du dossier Galerie ou d'un dossier tiers
					// Ensuite on regarde si le fichier vient du dossier d'un boîte mail d'un compte Facilotab
					if ( ((fData.getParent() + "/").contains(pathGalerie) && pathGalerie.length() + 1 < parentPathFile.length()) ) {
						parentPathFile = fData.getParent().substring(pathGalerie.length());
						
						if (parentPathFile.length() > 0 && miMain.getFacilotab().getListAccounts().size() > 0) {
							String mailNorm = "";
							// Le fichier vient du dossier Galerie de Facilotab
							// On regarde si le fichier vient d'un des dossiers Mail d'un des comptes de Facilotab
							for (StructAccount r : miMain.getFacilotab().getListAccounts()) {
								// LE fichier vient du dossier Mail du compte e-mail principal du compte Facilotab
								if (parentPathFile.contains(r.getMailNorm())) {
									// Strips the mail folder name and the separator after it,
									// leaving the subfolder relative to that account's mail
									// folder.
									parentPathFile = parentPathFile.substring(Math.min(r.getMailNorm().length() + 1, parentPathFile.length()));
									mailNorm = r.getMailNorm();
									dataFile.setMailNorm(mailNorm);
									dataFile.setIdAccount(r.getIdAccount());
									
									break;
								}
								// Le fichier vient du dossier Mail d'un des comptes e-mail associés du compte Facilotab
								if (r.getListAssociate().size() > 0) {
									for (StructAccountMail rAcc : r.getListAssociate()) {
										if (parentPathFile.contains(rAcc.getMailNorm())) {
											parentPathFile = parentPathFile.substring(Math.min(rAcc.getMailNorm().length() + 1, parentPathFile.length()));
											mailNorm = rAcc.getMailNorm();
											dataFile.setMailNorm(mailNorm);
											dataFile.setIdAccount(rAcc.getIdAccount());
											break;
										}
									}
								}
							}
							// On retire le '/' final
							if (parentPathFile.endsWith("/")){
								parentPathFile =
										parentPathFile.substring(0, parentPathFile.length() - 1);
							}
							
							// Chemin du fichier avec le mail
							String path = pathGalerie + mailNorm + "/" + parentPathFile + "/" + fData.getName();
							File f = new File(path);
							// On reconstruit sans le mail pour vérifier qu'il n'existe ni avec
							String path2 = pathGalerie + parentPathFile + "/" + fData.getName();
							File f2 = new File(path2);
							// Si un des 2 a été trouvé, on ne fait rien, sinon, on passe lui envoyer le chemin complet.
							if (!f.exists() && !f2.exists())
								parentPathFile = fData.getParent();
						}
					} else {
						parentPathFile = fData.getParent();
					}
					

					// A file already known under this name and folder reuses its stored record;
					// otherwise a new record is built and saved to the database.
					if (!miMain.getAccountCurrent().retriveDataFileFromNameAndFolder(dataFile, fData.getName(),
								parentPathFile, dataFile.getIdAccount())) {
						dataFile.setFileName(fData.getName());
						dataFile.setIdAccount(
								miMain.getAccountCurrent().getIdAccount());
						dataFile.setMailBox(parentPathFile);

						if (!dataFile.isImage()) {
							// Ordre du fichier dans le dossier s'il s'agit d'un fichier (!image) multiple
							i++;
							// For non-image files, width holds the order number and height is 0.
							dataFile.setWidth(i);
							// Hauteur à 0 pour un fichier
							dataFile.setHeight(0);
						}
						
						// Base de données
						miMain.getAccountCurrent().addDataFile(dataFile,
								miMain.getFacilotab());
					}
					
					msg.addData(dataFile);
				}
			}
			
			// With no message contacts the user gets a dialog; otherwise the contact picker opens
			// with an empty selection and the prepared message.
			if (miMain.getAccountCurrent().getListContacts(StructAccount.TContactSelect.tcsMessages).size() == 0) {
				prepareMessageNoContact(msg);
			} else {
				miMain.showView(ManagerInterface.TShowView.tsvMain,
						new InterfaceViews.DatasView[] {new InterfaceViews.DatasView(ViewMain.TDataShowView.tdView, ManagerInterface.TShowView.tsvSelectContact),
								new InterfaceViews.DatasView(ViewMain.TDataShowView.tdcmDataView, 
										new Object[] {new InterfaceViews.DatasView(ViewSelectContact.TActionContact.tacSelectedContact, new ArrayList<>()),
										new InterfaceViews.DatasView(ViewSelectContact.TActionContact.tacMessage, msg)})});
			}
		}
	}
	
	// =================== Action : Pas de contact pour l'envoi de message ====================//
	private void prepareMessageNoContact(StructMessage msg) {
		// Maps button positions to labels; rfon stays null when the dialog has only an OK button
		// with no action.
		Map<Integer, Integer> rid = new HashMap<> ();
		Map<Integer, GestionMessage.Function> rfon = null;
		String text = null;
		
		if (miMain.getAccountCurrent().getParams().getParamsPerso().isPermitAddDest()) { // Permet l'ajout de contact
			// Demande de créer un nouveau contact
			rid.put(R.string.BTN_POS_RIGHT, R.string.BTN_YES);
			rid.put(R.string.BTN_POS_LEFT, R.string.BTN_NO);
			
			rfon = new HashMap<>();
			rfon.put(R.string.BTN_POS_RIGHT, new ActionBtnYesAddContact(msg));
			
			text = miMain.getStringFromId(R.string.msg_no_ctc);
		} else {
			// The exact literal "[NoPassword]" picks between asking for a password to be set and
			// showing help for the contact editor.
			if (miMain.getAccountCurrent().getParams().getParamsPerso().getPassword().equals("[NoPassword]")) {
				// Demande de passer en Mode Pros : Mot de passe
				rid.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
				
				text = miMain.getStringFromId(R.string.msg_no_ctc_no_permit);
			} else {
				// Demande aux parents de définir un mot de pase pour l'éditeur de contact
				rid.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
				
				text = miMain.getStringFromId(R.string.msg_no_ctc_help);
			}
		}
		
		if (text != null)
			miMain.showMessage(null, text, rid, rfon, false, false);
	}


	// ======================================================================================================================//
	// =========================================== Gestion des données du fichier ===========================================//
	// ======================================================================================================================//

	private boolean readDatasFile() {
		boolean rep = false;
		try {
			String datas = FileHelper.getDatasFile(fPartage, miMain.getContextInterface());
			
			if (datas.length() > 0) {
				// Pattern.quote makes ";" a literal separator. Field 0 is the type code; a
				// non-numeric code throws and is logged, and false is returned.
				arrayData = datas.split(Pattern.quote(";"));
				typeData = Integer.valueOf(arrayData[0]);
				rep = true;
			}
		} catch (Exception e) {
			GestionLog.logError("GestionPartage.readDatasFile : " + e.getMessage());
		}
		return rep;
	}


	// ======================================================================================================================//
	// =============================================== Gestion ActionBtnYESNO ==============================================//
	// ======================================================================================================================//

	
	// ===== Création d'un nouveau contact ====
	private class ActionBtnYesAddContact implements GestionMessage.Function {
		StructMessage msg;
		
		public ActionBtnYesAddContact(StructMessage msg) {
			this.msg = msg;
		}
		@Override
		public void runFunction() {
			try {
				StructMessage msgClone = new StructMessage(msg);
				// Works on a copy with the account id reset to 0, so the original message passed
				// in is left unchanged.
				msgClone.setIdAccount(0);
	
				miMain.showView(ManagerInterface.TShowView.tsvMain,
						new InterfaceViews.DatasView[] {new InterfaceViews.DatasView(ViewMain.TDataShowView.tdView,
								ManagerInterface.TShowView.tsvContact),
								new InterfaceViews.DatasView(ViewMain.TDataShowView.tdcmDataView,
										new Object[] {new InterfaceViews.DatasView(ViewContact.TStatusContact.tscNewContact, true),
										new InterfaceViews.DatasView(ViewContact.TStatusContact.tscNextViewValid, ManagerInterface.TShowView.tsvWriteMessage),
										new InterfaceViews.DatasView(ViewContact.TStatusContact.tscDataMessage, msgClone)})});
			} catch (Exception e) {
				GestionLog.logError("Error GestionPartage.ActionBtnYesAddContact.runFunction: " + e.getMessage());
			}
		}
	}
}
