package com.bratator.FacilotabS.util;

import android.content.Context;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.bdd.FacilotabBdd;
import com.bratator.FacilotabS.gestionViews.ManagerInterface;
import com.bratator.FacilotabS.util.Mail.GestionXmlInfosMail;
import com.bratator.FacilotabS.util.Mail.StructAccountMail;
import com.bratator.FacilotabS.util.Mail.StructInfosMail;
import com.bratator.FacilotabS.util.Shortcut.GestionDatasShortcut;
import com.bratator.FacilotabS.util.Shortcut.StructShortcut;
import com.bratator.utils.Application.StructApplication;
import com.bratator.utils.FavorisWeb.GestionFavoriWeb;
import com.bratator.utils.FavorisWeb.StructFavoriWeb;
import com.bratator.utils.FileHelper;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionString;
import com.bratator.utils.GestionTheme;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.RSS.StructInfoRss;
import com.bratator.utils.Storage.FileManager;
import com.bratator.utils.Storage.ManageDisk;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StructFacilotab implements FileManager.InterfaceFileManager {
	private Context contextApp; 
	
	private ManagerInterface miActivity; 
	
	private StructAccount accountCurrent;
		
	private List<StructAccount> listAccounts;
	
	private List<StructApplication> listApplications;
	
	private FacilotabBdd bddFacilotab;
		
	private GestionDatasShortcut gestionDatasShortcuts;
		
	private StructPartner partner;
	
	/** key : extension domaines **/ 
	private Map<String, List<StructInfosMail>> listImaps;
	/** key : extension domaines **/ 
	private Map<String, List<StructInfosMail>> listSmtps;
	
	private enum TReason{
		trNull,
		trAddAccount,
	}
						
	public boolean addNewInfosMails(StructInfosMail infosImap, StructInfosMail infosSmtp, boolean subscribe){
		boolean retour = false;
		
		// On prepare l'object pour ajout dans le fichier xml
		infosImap.setId_connexion(-1);
		infosSmtp.setId_connexion(-1);
		
		// With subscribe the data is written for synchronisation and the maps are rebuilt;
		// otherwise the local XML and the in-memory maps are updated directly.
		if (subscribe) {
			
			retour = GestionXmlInfosMail.addInfosMailForSynchro(contextApp, infosImap, infosSmtp);
			// refresh variables
			refreshDatasInfosMails(TReason.trNull);
			
		} else {
			
			// ajout
			retour = GestionXmlInfosMail.addInfosMail(infosImap, infosSmtp, 
					ManageDisk.getPathFile(contextApp, "domaines.xml", null, ManageDisk.TFolder.tfDefault));
						
			// The key drops "@", so a domain such as "@example.com" is stored under "example.com".
			String extension = infosImap.getExtension().replace("@", "");
			
			// Imaps
			if (listImaps.containsKey(extension)){
				// ajout dans la liste en memoire
				listImaps.get(extension).add(infosImap);
				
			}else{
				List<StructInfosMail> listInfos = new ArrayList<StructInfosMail>();
				listInfos.add(infosImap);
				listImaps.put(extension, listInfos);
			}		
			
			// Smtps
			if (listSmtps.containsKey(extension)){
				// ajout dans la liste en memoire				
				listSmtps.get(extension).add(infosSmtp);
			}else{
				List<StructInfosMail> listInfos = new ArrayList<StructInfosMail>();
				listInfos.add(infosSmtp);
				listSmtps.put(extension, listInfos);
			}
		}
		
		
		return retour;
	}
	
	public static boolean updateDateUseInfosMail (Context context, StructInfosMail infosImap, StructInfosMail infosSmtp){
		boolean retour = GestionXmlInfosMail.addInfosMailForSynchro(context, infosImap, infosSmtp);
		
		return retour;
	}
	
	public List<StructAccount> getListAccounts() {
		return listAccounts;
	}	
	
	
	public List<StructApplication> getListApplications(){
		// Lancement chargement liste si besoin
		if (listApplications.size() == 0) loadListApplication();
		return listApplications;
	}
		
	
	public List<StructApplication> getListApplications(boolean isSuggest) {
		List<StructApplication> listApps = new ArrayList<StructApplication>();
		
		for (StructApplication infos : listApplications) {
			
			// The contains check keeps duplicate entries out of the result; only suggested
			// applications are sorted, with the suggestion comparator.
			if (infos.isSuggestApp() == isSuggest && !listApps.contains(infos)) {
				listApps.add(infos);								
			}
			
		}
	
		if (isSuggest) {
			Comparator<StructApplication> comparator = new StructApplication.ComparatorSuggest();
			Collections.sort(listApps, comparator);
		}
			
		return listApps;
	}
	
		
	public List<StructApplication> getListApplicationsInstalled(boolean exclSystem) {
		return getListApplicationsInstalled(exclSystem, true);
	}
	
	public List<StructApplication> getListApplicationsInstalled(boolean exclSystem, boolean inclIntern) {
		List<StructApplication> listApps = new ArrayList<StructApplication>();
		
		for (StructApplication infos : listApplications) {
			
			if (infos.isInstalled()) {
				// System applications are skipped when exclSystem is set, and internal ones when
				// inclIntern is false; the result is sorted by name.
				if ((exclSystem && infos.isSystem()) || (!inclIntern && infos.isIntern())) continue;
				
				if (!listApps.contains(infos)) {					
					listApps.add(infos);
				}
				
			}
			
		}	
		
		Comparator<StructApplication> comparator = new StructApplication.ComparatorName();
		Collections.sort(listApps, comparator);
		
		return listApps;
	}
		
	@Override
	public StructAccount getAccountCurrent() {
		return accountCurrent;
	}
		
	public int getNbAccount(boolean exclAccountMailDemo) {
		int counts = listAccounts.size();
		
		if (exclAccountMailDemo) {
			// At most one demo account is subtracted, because the loop stops at the first one
			// found.
			for (StructAccount accounts : listAccounts) {
				if (accounts.isMailDemo()) {
					counts--;
					break;
				}
			}
			
			// With more than one real account every account is flagged multi-account, so a plain
			// count query also changes account parameters.
			if (counts > 1){
				for (StructAccount accounts : listAccounts) {
					accounts.getParams().setMultiAccount(true);			
				}
			}
		}
		
		return counts;
	}
	
	public String getEmailPrincipal(boolean plusAdmin) {
		String retour = null;
		
		// An empty email, a temporary account or a demo account gives null rather than an address.
		if (!getAccountCurrent().isMailTemp() && !getAccountCurrent().isMailDemo() && getAccountCurrent().getEmail().length() > 0) {
			retour = getAccountCurrent().getEmail();
			
		}
		
		//get account admin 	
		if (plusAdmin && !getAccountCurrent().isAdmin() && listAccounts.size() > 0) {
			for (StructAccount sinfos : listAccounts) {
				
				// This checks the current account's flags, not the admin's, so the first admin
				// found replaces the current account's email.
				if (sinfos.isAdmin() && !getAccountCurrent().isMailTemp() && !getAccountCurrent().isMailDemo()) {
					retour = sinfos.getEmail();
					break;							
				}
			}
		}
		
		return retour;
	}
	

	public boolean existAccount (StructAccountMail infosMailNew) {
		return existAccount (infosMailNew, false);
	}
	
	/**
	 * @param infosMailNew
	 * @param excludeSameId: si le compte a le meme id pas pris en compte
	 * @return vrai si infosMailNew existe dans listAccount
	 */
	public boolean existAccount (StructAccountMail infosMailNew, boolean excludeSameId) {
		boolean retour = false;
		
		for (StructAccount infos : listAccounts) {
			
			// compte a un email identique
			if (infos.getEmail().equals(infosMailNew.getEmail()) && (!excludeSameId ||infos.getIdAccount() != infosMailNew.getIdAccount())) {
				retour = true;
				break;
			}
			
			// test des comptes associes
			if (infos.getListAssociate().size() > 0) {
				for (StructAccountMail accountAssoc : infos.getListAssociate()) {
					
					if (accountAssoc.getEmail().equals(infosMailNew.getEmail()) && (!excludeSameId ||accountAssoc.getIdAccount() != infosMailNew.getIdAccount())) {
						retour = true;
						break;
					}
					
				}
				if (retour) break;
			}
		}
		
		return retour;
	}
	
	
	public StructAccount getAccountExist (StructAccountMail infosMailNew) {
		StructAccount retour = null;
		
		for (StructAccount infos : listAccounts) {
			
			// compte a un email identique
			if (infos.getEmail().equals(infosMailNew.getEmail())) {
				retour = infos;
				break;
			}
			
			// test des comptes associes
			if (infos.getListAssociate().size() > 0) {
				for (StructAccountMail accountAssoc : infos.getListAssociate()) {
					
					if (accountAssoc.getEmail().equals(infosMailNew.getEmail())) {
						// A match on an associated account returns a new StructAccount wrapping
						// it, not an entry from listAccounts.
						retour = new StructAccount(contextApp, bddFacilotab, accountAssoc);
						break;
					}
					
				}
				if (retour != null) break;
			}
		}
		
		return retour;
	}
	
	
	private StructAccount getAccountExistId (StructAccount account) {
		StructAccount retour = null;
		
		for (StructAccount infos : listAccounts) {
			
			if (infos.getIdAccount() == account.getIdAccount()) {
				retour = infos;
				break;
			}
				
		}
		
		return retour;
	}
	
	
	/** met à jour le defaultAccount dans StructAccount et bdd
	 * ATTENTION !!! il ne faut pas utiliser un objet existant dans faciletab car ils ne sont pas mis à jour
	 * @param account
	 * @return
	 */
	private boolean updateAccountDefault (StructAccount account) {
		boolean retour = false;
		
		// cas actif si le compte n'est pas celui par defaut
		if (account.getIsDefaultMail() && (accountCurrent == null || !accountCurrent.getIsDefaultMail())) {				
			retour = true;				
		}
		
		try{
		
			// sinon ce compte est enregistre par defaut
			if (!retour && bddFacilotab.updateNewAccountDefault(account.getIdAccount())) {
				
				// on enleve le defaut des autres comptes
				for(StructAccount infos : listAccounts){
					if(infos.getIsDefaultMail()){
						infos.setIsDefaultMail(false);						
					}
				}
				
				account.setIsDefaultMail(true);
				retour = true;
			}
				
		}catch(Exception e){
			
			GestionLog.logError("error StructFacilotab.updateAccountDefault : " + e.getMessage());
			retour = false;
		}
		
		return retour;
	}	
	
	public boolean addAccountMail(StructAccountMail infosMailNew) {
		boolean retour = false;
		
		StructAccount account = new StructAccount(contextApp, bddFacilotab, infosMailNew);
		// An id parent of 0 marks a main account; any other value adds it as an associated
		// account.
		if (infosMailNew.getIdParent() == 0) {
			retour = addAccount(account);
		} else {
			retour = addAccountAssociate(account);
		}
		
		return retour;
	}
	
		
	private void addDataNewAccount(StructAccount newAccount){		
		
		// Partner setup runs with launchApply false, so no theme is applied while the account is
		// being created.
		prepareInfosPartnerDefault(newAccount, false);
		
		addDataSignature(newAccount);
		
		prepareDatasWeb(newAccount, contextApp);
		
		addDataFromNoAccount(newAccount);
	}	
	
	
	/** Ajoute les données favoris web par defaut vers le fichier de l'account
	 * @param account
	 */
	private void addDataFavori(StructAccount account) {
		String pathWeb = account.getPathFileWeb();
		
		String srcFav = ManageDisk.getPathFile(contextApp, "Favoris.txt", "web/Favoris_invite/", ManageDisk.TFolder.tfDefault);
		File f = new File(srcFav);
		// The file is moved when it comes from the guest favourites folder; the cache copy, taken
		// from assets if missing, is copied line by line so the source stays.
		boolean rename = true;
		if (!f.exists()) {
			srcFav = ManageDisk.getPathFile(contextApp, "Favoris.txt", null, ManageDisk.TFolder.tfCache);
			f = new File(srcFav);
			if (!f.exists()) {
				ManagerPackageInfo.prepareFileFromAssets(contextApp, "Favoris.txt", srcFav);
			}
			rename = false;
		}
		if (f.exists()) {
			
			if (rename) {
				File fTo = new File(pathWeb);
				// The parent folder is created first because renameTo fails when the destination
				// directory is missing.
				if (!fTo.getParentFile().exists()) {
					fTo.getParentFile().mkdirs();
				}
				f.renameTo(fTo);
				
			} else {
				// lecture
				List<String> lines = FileHelper.getDatasFile(f, contextApp);			
				// ecriture dans file de sortie
				FileHelper.setDataFile(pathWeb, lines, contextApp);				
			}
	
		}
	}
	
	
	/**
	 * Ajoute les données du compte no account
	 * @param newAccount
	 */
	private void addDataFromNoAccount(StructAccount newAccount){
					
		// modifier les propriétaires des contacts no account
		bddFacilotab.updateIdAccountForContacts(0, newAccount.getIdAccount());
		
		// modifier les donnees mail no account
		bddFacilotab.updateIdAccountMailData(0, newAccount.getIdAccount());		
			
		// fichier defaultGames.txt
		File srcApps = ManageDisk.getFile(contextApp, "defaultGames.txt", null, ManageDisk.TFolder.tfDefault);
		File destFile = new File(newAccount.getPathFileApplications());
		// The default games file is moved only when the account has no applications file yet, so
		// existing data is never overwritten.
		if (srcApps.exists() && !destFile.exists()) {			
			srcApps.renameTo(destFile);			
		}
				
	}

	/**
	 * Ajoute les données de signature par defaut
	 * @param newAccount
	 */
	private void addDataSignature(StructAccount newAccount){
		
		newAccount.setSignature(contextApp.getString(R.string.txt_params_signature_default));
	}
	
	
	
	/** prepare les infos du partenaire par defaut même si le type n'est pas défaut,
	 * ne pas confondre avec le partenaire de l'account courant issu des donnees partenaire
	 * @param account
	 */
	public void prepareInfosPartnerDefault(StructAccount account){
		
		prepareInfosPartnerDefault(account, true);
	}
	
	/** prepare les infos du partenaire par defaut même si le type n'est pas défaut,
	 * ne pas confondre avec le partenaire de l'account courant issu des donnees partenaire
	 * @param account
	 */
	public void prepareInfosPartnerDefault(StructAccount account, boolean launchApply){
		
		prepareInfosPartnerDefault(account, launchApply, false);
	}
	/**
	 * @param account
	 * @param launchApply
	 * @param reloadTheme
	 */
	public void prepareInfosPartnerDefault(StructAccount account, boolean launchApply, boolean reloadTheme){
		StructPartner partner = null;
		
		// Any exception is logged and swallowed, so a failure part way leaves the earlier
		// shortcut, feed or application changes in place.
		try {
			if (getPartner() != null) {
				partner = getPartner();
				
				if (partner.getListShortcut() != null) {
					
					List<StructShortcut> listTemp1 = null;
					List<StructShortcut> listTemp = new ArrayList<StructShortcut>(partner.getListShortcut());
					
					GestionDatasShortcut gestionnaire = account.getGestionDatasShortcuts(null);					
					gestionnaire.loadListShortcuts(true, null, !account.getParams().getParamsPerso().isShowEphemeris());
					
					listTemp1 = new ArrayList<StructShortcut>(gestionnaire.getListShortcut());
											
					if (reloadTheme) {
						
						for (StructShortcut infosShort : listTemp1) {
							
							gestionnaire.deleteShortcut(infosShort, true, null);
						}
						
						listTemp1.clear();

					} else if (partner.getForceConfig() == StructPartner.TForceConfig.tfcReplace) {

						// In replace mode only shortcuts absent from the partner list are deleted;
						// the list is then reread so the following loop compares against what
						// actually remains.
						listTemp1.removeAll(listTemp);
						
						for (StructShortcut infosShort : listTemp1) {
							
							gestionnaire.deleteShortcut(infosShort, true, null);
						}
						
						listTemp1 = new ArrayList<StructShortcut>(gestionnaire.getListShortcut());	
						
					} 
					
					
					// Partner shortcuts are sorted before insertion so they are added in their
					// natural order; only those not already present on the account are added.
					Collections.sort(listTemp);
					
					for (StructShortcut infosShort : listTemp) {
						
						if (!listTemp1.contains(infosShort)) {
							
							// The order is saved before addShortcut and written back through
							// updateShortcut, so the partner's ordering is kept even if
							// addShortcut changes it on insertion.
							int ordreSave = infosShort.getOrdre();
							
							gestionnaire.addShortcut(infosShort, true, null);
							
							infosShort.setOrdre(ordreSave);
							gestionnaire.updateShortcut(infosShort, true, null);
							
						}
					}	
					
				}
				
				List<StructInfoRss> listTemp = account.getListRssMsg(false);
				
				if (partner.getListRss() != null) {
														
					List<StructInfoRss> listTemp1 = null;
					
					listTemp1 = new ArrayList<StructInfoRss>(partner.getListRss());
					
					// on EXCLUE les themes partners
					listTemp.removeAll(listTemp1);
											
					for (StructInfoRss infos : listTemp) {
							
						account.deleteRssMsg(infos);
					}
								
					for (StructInfoRss infos : listTemp1) {
							
						account.addRssMsg(infos);
					}
					
					
				} else if (listTemp.size() > 0) {
					
					for (StructInfoRss infos : listTemp) {
						
						account.deleteRssMsg(infos);															
					}	
					
				}
				
				// rss infos
				listTemp = new ArrayList<StructInfoRss>(account.getListRssInfos());
				
				if (partner.getListRssInfos() != null) {
										
					List<StructInfoRss> listTemp1 = new ArrayList<StructInfoRss>(partner.getListRssInfos());
					// on EXCLUE les themes partners
					listTemp.removeAll(listTemp1);
										
					for (StructInfoRss infos : listTemp) {
							
						account.deleteRssInfo(infos);
					}
								
					for (StructInfoRss infos : listTemp1) {
							
						account.addRssInfo(infos);
					}
					
					
				} else if (listTemp.size() > 0) {
					
					for (StructInfoRss infos : listTemp) {
						
						account.deleteRssInfo(infos);															
					}	
					
				}
				
				if (partner.getListAppsShortcut() != null) {
					
					List<StructApplication> listTempD = new ArrayList<StructApplication>(partner.getListAppsShortcut());
						
					GestionDatasApplications gestionnaire = account.getGestionDatasApps();					
					gestionnaire.loadListApplications(true);
					
					if (gestionnaire.isLoaded()) {
						
						List<StructApplication> listTemp1 = new ArrayList<StructApplication>(gestionnaire.getListApps());						
						
						if (reloadTheme) {
							
							for (StructApplication infosShort : listTemp1) {								
								gestionnaire.hideApp(infosShort, true);
							}
							
							listTemp1.clear();

						} else if (partner.getForceConfig() == StructPartner.TForceConfig.tfcReplace) {
												
							// In replace mode only applications outside the partner list are
							// hidden, and the list is reread afterwards for the add loop.
							listTemp1.removeAll(listTempD);
														
							for (StructApplication infosShort : listTemp1) {
								
								gestionnaire.hideApp(infosShort, true);
							}
							
							listTemp1 = new ArrayList<StructApplication>(gestionnaire.getListApps());	
							
						} 
						
												
						Collections.sort(listTempD);
						List<StructApplication> listAppsInternetTemp = getListApplicationsInstalled(false);
						
						for (StructApplication infosShort : listTempD) {
							
							if (listTemp1.indexOf(infosShort) == -1) {
								
								// VersionCode, VersionName et icone
								if (listAppsInternetTemp.size() > 0 && listAppsInternetTemp.indexOf(infosShort) != -1) {
									StructApplication appInternet = listAppsInternetTemp.get(listAppsInternetTemp.indexOf(infosShort));
									infosShort.setVersionCode(appInternet.getVersionCode());
									infosShort.setVersionName(appInternet.getVersionName());
									infosShort.setIcon(appInternet.getIcon());
								}
								
								// As with shortcuts, the order is saved and rewritten after addApp
								// so the partner position survives the insertion.
								int ordreSave = infosShort.getOrdre();
								
								gestionnaire.addApp(infosShort, true);
								
								infosShort.setOrdre(ordreSave);
								gestionnaire.updateApp(infosShort, true);
								
							}
						}	
										
					}
					
									
					
				}
				
				
				if (partner.getListFavWeb() != null) {
												
					// Clé: ancien favori id; Valeur: nouveau favori id
					Map<Long, Long> mapFavs = new HashMap<Long, Long>();
					List<StructFavoriWeb> listFavs = new ArrayList<StructFavoriWeb>();
					for (StructFavoriWeb favs : partner.getListFavWeb()) {
						listFavs.add(new StructFavoriWeb(favs));
					}
					
					
					List<StructFavoriWeb> listTemp1 = null;
					
					GestionFavoriWeb gestionnaire = account.getGestionFavoriWeb();					
					gestionnaire.loadListWebs(true);
					
					listTemp1 = new ArrayList<StructFavoriWeb>(gestionnaire.getListFavs());						
					
					if (reloadTheme) {
						
						for (StructFavoriWeb infosFav : listTemp1) {
							
							gestionnaire.deleteFav(infosFav, true, false);
						}
						
						listTemp1.clear();
						
					} else if (partner.getForceConfig() == StructPartner.TForceConfig.tfcReplace) {
						
						listTemp1.removeAll(listFavs);
						
						for (StructFavoriWeb infosFav : listTemp1) {
							
							gestionnaire.deleteFav(infosFav, true, false);
						}
						
						listTemp1 = new ArrayList<StructFavoriWeb>(gestionnaire.getListFavs());
						
					} 
					
					
					Collections.sort(listFavs);
					
					List<Long> listIdUse = new ArrayList<Long>();
					
					// Favourites are walked in sorted order so that a parent added earlier has its
					// new id in mapFavs before its children are reached and remapped.
					for (StructFavoriWeb infosFav : listFavs) {
						long idFav = infosFav.getIdWeb();
						String pathIcon = infosFav.getPathIcon(partner.getCode(), contextApp);
						// The id is set to 0 for the indexOf comparison against existing
						// favourites, then restored before addFav.
						infosFav.setIdWeb(0);
						
						if (listTemp1.indexOf(infosFav) == -1) {
							
							if (mapFavs.containsKey(infosFav.getIdParent())) {
								// init du nouvel id parent
								infosFav.setIdParent(mapFavs.get(infosFav.getIdParent()));									
							}
							
							int ordreSave = infosFav.getOrdre();
							
							infosFav.setIdWeb(idFav);
															
							gestionnaire.addFav(infosFav, true);
							
							infosFav.setOrdre(ordreSave);
							gestionnaire.modifierFav(infosFav, true);
							
							// A negative id marks a partner favourite whose new id must be
							// recorded: the map feeds child favourites, the stored id is updated
							// and the icon is copied under the new id.
							if (idFav < 0 && !mapFavs.containsKey(idFav)) {
								// on ajoute a la map des ids 
								mapFavs.put(idFav, infosFav.getIdWeb());
								// on MAJ l'id du favori
								gestionnaire.updateIdFav(idFav, infosFav.getIdWeb());
								
								// copie de l'image icon
								FileHelper.copyFile(pathIcon, infosFav.getPathIcon(contextApp));
								
								
								// on lie le favori à un shortcut ayant pour data idWeb si existant
								if (partner.getListShortcut() != null) {
									GestionDatasShortcut gestionnaireShortcuts = account.getGestionDatasShortcuts(null);
									
									if (!gestionnaireShortcuts.isLoaded()) gestionnaireShortcuts.loadListShortcuts(true, null, !account.getParams().getParamsPerso().isShowEphemeris());
									
									for (StructShortcut shortcut : new ArrayList<StructShortcut>(gestionnaireShortcuts.getListShortcut())) {
										
										// Only the first shortcut whose numeric data equals the
										// old favourite id is relinked, and listIdUse stops the
										// same id being applied twice.
										if (GestionString.tryStrToLong(shortcut.getData()) && idFav == Long.valueOf(shortcut.getData()) && listIdUse.indexOf(idFav) == -1) {
											
											shortcut.setData(infosFav.getIdWeb() + "");
											
											gestionnaireShortcuts.updateShortcut(shortcut, true, null);

											listIdUse.add(infosFav.getIdWeb());
											
											break;
										}
									}
										
								}									
								
							}

						}
					}	
	
				}
				
								
				if (partner.getListParamsInterface() != null || partner.getListEditInterface() != null) {
										
					if (miActivity != null) {
						if(reloadTheme && partner.getListEditInterface() != null && partner.getListEditInterface().containsKey(StructPartner.TEditInterface.teiControlBandeau)){
							// The first value of the banner control parameter decides the
							// ephemeris display, and "1" means shown.
							String[] params = (String[]) this.partner.getListEditInterface().get(StructPartner.TEditInterface.teiControlBandeau);
							account.getParams().getParamsPerso().setShowEphemeris(params[0].equals("1"));
						}
						
						miActivity.sendInfoChangeInterfaceParams();
					}
										
				}
				
				// PREFERENCES ----------
				
				// type wallpaper du partner si nouvel account ou reloadTheme
				if (partner.getCode().length() > 0 && (reloadTheme || account.getIdAccount() == 0)) {
					account.getParams().getParamsPerso().setTypeFondEcran(partner.getTypeWallpaper());
				}

				
				GestionTheme.TTheme theme = GestionTheme.TTheme.getThemeFromInt(partner.getTypeTheme());				
				
				// modif de la version du partner
				account.setVersionPartner(partner.getVersionCode());
									
				// An account with id 0 is not stored yet, so it is not updated in the database
				// here.
				if (account.getIdAccount() != 0) {
					bddFacilotab.updateAccount(account);
				}
				
				
									
				// The normal theme is never forced, even on reload; launchApply decides whether it
				// is applied right away.
				if (reloadTheme && theme != GestionTheme.TTheme.ttNormal) {
					
					account.getParams().getParamsPerso().settThemeApp(theme);				
				
					if (launchApply) {
						
						applyNewTheme(theme);
					}
					
				}
				
				reloadBackGround(account);

				account.prepareFileInfos();

                account.initFiltreMedia(this);

				saveInfoPartnerCurrent();
			}					
			
		}catch(Exception e){
			
			GestionLog.logError("error StructFacilotab.prepareInfosPartnerDefault : " + e.getMessage());
		}
	}
	
	
	public void launchActionPreparePartner() {
		launchActionPreparePartner(getPartner(), contextApp);
	}
	
	/** on installe les applications partner
	 	only si pas installé
	 * @param partner
	 * @param context
	 */
	public static void launchActionPreparePartner(StructPartner partner, Context context) {
	
		if (partner != null && partner.getListAppsInstall() != null) {
			
			
			// install apk
			for (StructApplication appPartner : partner.getListAppsInstall()) {
				// Only applications with an APK address that are not installed yet are installed.
				if (appPartner.getUrlApk() != null && !ManagerPackageInfo.isPackageInstalled(context, appPartner.getPackageName())) {
					launchInstallApkFile(appPartner, context);			
				}
			}
		

		}
	
	}
}
