/*
 * Holds one user account on top of its mail-account base: associated mail accounts, cached
 * contacts, RSS feeds, the application, shortcut, game and web-favourite managers, the personal
 * parameters and the gallery media filter, all stored through the FacilotabBdd handle given at
 * construction. Most public methods take the account id and personal settings such as
 * show-only-favourites and show-only-contacts and pass them to database queries, so their results
 * depend on the parameters loaded at that moment. Caches are filled on first access and emptied by
 * the init and reload methods. Background work runs in inner Thread subclasses that share fields
 * such as listImages, filtreMedia and threadInitFiltreMedia with the outer object, and they report
 * through listeners, often posted to the main looper.
 */
package com.bratator.FacilotabS.util;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;

import com.bratator.FacilotabS.BaseSplitActivity;
import com.bratator.FacilotabS.OverlayService;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.bdd.FacilotabBdd;
import com.bratator.FacilotabS.gestionViews.ManagerInterface;
import com.bratator.FacilotabS.util.Contact.GestionContact;
import com.bratator.FacilotabS.util.Contact.ManageContactsResolver;
import com.bratator.FacilotabS.util.Contact.StructContact;
import com.bratator.FacilotabS.util.Filtres.StructFiltre;
import com.bratator.FacilotabS.util.Filtres.TypeApp;
import com.bratator.FacilotabS.util.InfosSynchros.GestionInfosSynchros;
import com.bratator.FacilotabS.util.Jeux.GestionJeux;
import com.bratator.FacilotabS.util.Mail.StructAccountMail;
import com.bratator.FacilotabS.util.Mail.StructDataMessage;
import com.bratator.FacilotabS.util.Mail.StructInfoMessage;
import com.bratator.FacilotabS.util.Mail.StructInfoMessage.TMessage;
import com.bratator.FacilotabS.util.Mail.StructMessage;
import com.bratator.FacilotabS.util.Shortcut.GestionDatasShortcut;
import com.bratator.FacilotabS.util.Shortcut.GestionShortcutSync;
import com.bratator.FacilotabS.util.Shortcut.StructShortcut;
import com.bratator.FacilotabS.util.Shortcut.StructShortcut.TShortcut;
import com.bratator.FacilotabS.util.Utilisateur.ParserXMLUser;
import com.bratator.FacilotabS.util.parametres.ParserXMLParams;
import com.bratator.FacilotabS.util.parametres.StructParamsGlobal;
import com.bratator.FacilotabS.util.parametres.StructParamsGlobal.TActiveWaiting;
import com.bratator.utils.Application.GestionAppsSynchro;
import com.bratator.utils.Application.StructApplication;
import com.bratator.utils.FavorisWeb.GestionFavWebSync;
import com.bratator.utils.FavorisWeb.GestionFavoriWeb;
import com.bratator.utils.FileHelper;
import com.bratator.utils.GestionConnectivity;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionImage;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.GestionWS;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.ManagerSystem;
import com.bratator.utils.RSS.StructInfoRss;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.SkypeHelper.StructDataSkype;
import com.bratator.utils.Storage.ManageDisk;
import com.bratator.utils.Storage.ManageDisk.TFolder;
import com.bratator.utils.SystemInfos;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

import javax.mail.internet.InternetAddress;

public class StructAccount extends StructAccountMail{

	/**
	 * Prefix of the shared-preference flag stored per account id; LoadListDatasGalery writes false
	 * under it before reloading, e.g. key "image_update_42" for account 42.
	 */
	public static final String KEY_BASE_INFO_IMGS_UPDATED = "image_update_";
	/**
	 * Prefix of the preference key that holds the selected gallery wallpaper path; the normalized
	 * mail address is appended to it, so each account keeps its own wallpaper.
	 */
	private final String NAME_BASE_WALLPAPER = "wp_";

	/**
	 * Associated mail accounts whose parent is this account; initAccountsAssociates rebuilds the
	 * list from the database, and getListAssociate calls it every time.
	 */
	private List<StructAccountMail> listAssociate;
	private FacilotabBdd bdd;
	/**
	 * Contact cache; null means not loaded yet, so getListContacts rebuilds it from the database,
	 * and initInfosContacts sets it back to null to force a reload.
	 */
	private List<StructContact> listContacts = null;
	private GestionContact gestionContact = null;
	private GestionFavoriWeb gestionFavoriWeb = null;
	private GestionDatasApplications gestionDatasApplications = null;

	private GestionDatasShortcut gestionDatasShortcuts = null;
	/**
	 * Gallery items filled by LoadListDatasGalery; initFiltreMedia sets it to null whenever a new
	 * media filter is being built.
	 */
	private List<StructDataMessage> listImages = null;
	/**
	 * Applications found on the tablet, handed to the application and shortcut managers;
	 * setListAppTablette replaces the whole list reference.
	 */
	private List<StructApplication> listAppsTablette = new ArrayList<>();
	private Context ctx = null;
	private StructParamsGlobal params = null;
	/**
	 * Non-null while a filter-building thread runs, which stops initFiltreMedia from starting a
	 * second one; the thread sets it back to null when it ends.
	 */
	private ThreadInitFiltreMedia threadInitFiltreMedia = null;
	/**
	 * Cached synchronisation dates; getInfosSynchro reloads them when the cache is null, unsaved
	 * (id 0) or when a reload is forced.
	 */
	private StructInfosSynchros infosSynchros = null;
	private GestionJeux gestionJeux = null;
	private LoadListDatasGalery loadListDatasGalery = null;
	/**
	 * RSS info cache; an empty list counts as not loaded, so getListRssInfos queries the database
	 * again on each call while the account has no feeds.
	 */
	private List<StructInfoRss> listRssInfos = new ArrayList<>();
	/**
	 * Running contact-import thread, or null; importLocalContacts starts a new import only while
	 * this is null.
	 */
	private ThreadImportContactLocal threadImportContactLocal = null;

	/**
	 * Media filter passed to every gallery query; it stays null until ThreadInitFiltreMedia
	 * publishes a built filter.
	 */
	private StructFiltre filtreMedia = null;


	/**
	 * Builds the account from an existing mail account: copies the base data, loads this account's
	 * parameter file, then reads associated accounts only when the account already has a database
	 * id (non-zero). The EventParams listener lets parameter loading push default contact actions
	 * back into this object.
	 */
	public StructAccount(Context _ctx, FacilotabBdd _bdd, StructAccountMail _structAccount) {
		super(_structAccount);
		listAssociate = new ArrayList<>();
		ctx = _ctx;
		bdd = _bdd;
		gestionContact = new GestionContact(this, ctx);
		params = new StructParamsGlobal(ctx, new EventParams());
		params.loadFromFile(this);
		if(getIdAccount() != 0){
			initAccountsAssociates(getIdAccount());
		}
	}

	/**
	 * Builds an account from credentials only; it has no database id yet, so no associated
	 * accounts are loaded here.
	 */
	public StructAccount(Context context, FacilotabBdd _bdd, String _email, String _password) {
		super(_email, _password);
		listAssociate = new ArrayList<>();
		ctx = context;
		bdd = _bdd;
		gestionContact = new GestionContact(this, ctx);
		params = new StructParamsGlobal(ctx, new EventParams());
		params.loadFromFile(this);
	}

	/**
	 * Copies only the personal profile fields; ids, email and password stay unchanged. GetInfoUser
	 * calls it after parsing the user XML returned by the web service.
	 */
	public void copyInfosUser(StructAccountMail _structAccount){
		setFirstName(_structAccount.getFirstName());
		setLastName(_structAccount.getLastName());
		setBirthday(_structAccount.getBirthday());
		setAddress(_structAccount.getAddress());
		setAddress2(_structAccount.getAddress2());
		setCity(_structAccount.getCity());
		setCodePostal(_structAccount.getCodePostal());
		setCountry(_structAccount.getCountry());
		setLangFacilotab(_structAccount.getLangFacilotab());
		setSexe(_structAccount.getSexe());
		setPhone(_structAccount.getPhone());
	}

	/**
	 * Rebuilds the associate list from the database; an id of 0 leaves it empty, and any exception
	 * also empties it so no half-filled list is kept.
	 */
	public void initAccountsAssociates(long _idAccount) {
		try{
			listAssociate.clear();
			if(_idAccount != 0){
				bdd.InitListAccountAssociate(listAssociate, _idAccount);
			}
		}catch(Exception _e){
			listAssociate.clear();
			GestionLog.logError("error StructAccount.initAccountsAssociates : "+_e.getMessage());
		}
	}

	/**
	 * Links the given account to this one by setting its parent id, inserts it, and adds it to the
	 * in-memory list only when the insert succeeds; returns false on a failed insert or an
	 * exception.
	 */
	public boolean addAccountAssociate(StructAccountMail accountAssociate) {
		boolean result = false;
		try{
			accountAssociate.setIdParent(getIdAccount());
			if(bdd.addMailAccount(accountAssociate))
				result = listAssociate.add(accountAssociate);
		}catch(Exception _e){
			GestionLog.logError("error StructAccount.addAccountAssociate : "+_e.getMessage());
		}
		return result;
	}

	/**
	 * Finds the account in the cached list by equals; when found, saves it and copies its fields
	 * into the cached instance so other holders of that instance see the new values. Returns false
	 * when the account is not in the list.
	 */
	public boolean updateAccountAssociate(StructAccountMail accountAssociate) {
		boolean result = false;
		try{
			List<StructAccountMail> list = listAssociate;
			if(list.indexOf(accountAssociate) != -1){
				result = bdd.updateAccount(accountAssociate);
				listAssociate.get(list.indexOf(accountAssociate)).copy(accountAssociate);
			}
		}catch(Exception _e){
			GestionLog.logError("error StructAccount.updateAccountAssociate : "+_e.getMessage());
		}
		return result;
	}
	/**
	 * The database row is deleted by id first; the list entry is removed only when that delete
	 * reports success.
	 */
	public boolean removeAccountAssociate(StructAccountMail accountAssociate) {
		boolean result = false;
		try{
			if(bdd.deleteAccount(accountAssociate.getIdAccount()))
				result = listAssociate.remove(accountAssociate);
		}catch(Exception _e){
			GestionLog.logError("error StructAccount.removeAccountAssociate : "+_e.getMessage());
		}
		return result;
	}

	/**
	 * Each call rereads the associates from the database, so callers that call it several times in
	 * a row run one query per call.
	 */
	public List<StructAccountMail> getListAssociate() {
		initAccountsAssociates(getIdAccount());
		return listAssociate;
	}

	/**
	 * A non-zero parent id marks this account as an associate of another one.
	 */
	public boolean isAssociatedAccount(){
		return getIdParent() != 0;
	}

	/**
	 * Stores the chosen principal mail account id and writes the whole account back to the
	 * database.
	 */
	public void setAccountMailPrincipal(long idPrincipal){
		setIdPrincipal(idPrincipal);
		bdd.updateAccount(this);
	}

	/**
	 * Chooses the mail account used for sending. It starts with this account when it is valid,
	 * then looks for the associate whose id equals idPrincipal. If nothing was chosen and
	 * associates exist, the first associate becomes principal and is saved; otherwise this account
	 * is returned even when it is not valid. Example: idPrincipal 7 with associates 5 and 7
	 * returns account 7.
	 */
	public StructAccountMail getAccountMailPrincipal(){
		StructAccountMail accountMail = null;
		if(super.getIsValidAccount()) accountMail = this;

		if(getIdPrincipal() != 0 && getIdPrincipal() != getIdAccount() && getListAssociate().size() > 0){
			for (StructAccountMail account : listAssociate) {
				if(account.getIdAccount() == getIdPrincipal()){
					accountMail = account;
					break;
				}
			}
		}
		if(accountMail == null && getListAssociate().size() > 0){
			setIdPrincipal(getListAssociate().get(0).getIdAccount());
			bdd.updateAccount(this);
			accountMail = getListAssociate().get(0);
		}
		else if(accountMail == null)
			accountMail = this;
		return accountMail;
	}

	public String getNameShow() {
		return getNameShow(false);
	}

	/**
	 * Starts from the base display name. When another account is principal and the name contains
	 * this account's email, the email is swapped for the principal's, or, when only a name is
	 * wanted and the name is just the address, the principal's local part is used. Without a
	 * principal, a bare address becomes its local part with dots and underscores turned to spaces,
	 * e.g. "first.last_x@host" gives "first last x".
	 */
	@Override
	public String getNameShow(boolean _maybeEmail) {
		String lName = super.getNameShow(_maybeEmail);
		if(getIdPrincipal() != 0 && getIdPrincipal() != getIdAccount() && lName.contains(getEmail())){
			if(!_maybeEmail && lName.equals(getEmail())){
				String emailPrincipal = getAccountMailPrincipal().getEmail();
				lName = emailPrincipal.substring(0, emailPrincipal.indexOf("@")).replace(".", " ").replace("_", " ");
			}
			else
				lName = lName.replace(getEmail(), getAccountMailPrincipal().getEmail());
		}
		else if(lName.length() > 0 && !_maybeEmail && lName.equals(getEmail())){
			lName = lName.substring(0, lName.indexOf("@")).replace(".", " ").replace("_", " ");
		}

		return lName;
	}

	/**
	 * True when the normalized mail matches this account or any associate; the loop stops at the
	 * first match.
	 */
	public boolean isValidMailNorm(String _mailNorm){
		boolean result = getMailNorm().equals(_mailNorm);
		if(!result && getListAssociate().size() > 0){
			for (StructAccountMail accountAssociate : getListAssociate()) {
				result = accountAssociate.getMailNorm().equals(_mailNorm);
				if(result){
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Creates the favourites manager on first use; if its constructor throws, null is returned and
	 * the next call tries again.
	 */
	public GestionFavoriWeb getGestionFavoriWeb() {
		try{
			if(gestionFavoriWeb == null){
				gestionFavoriWeb = new GestionFavoriWeb(ctx, this);
			}
		}catch(Exception _e){
			GestionLog.logError("StructAccount.getGestionFavoriWeb : "+_e.getMessage());
			gestionFavoriWeb = null;
		}
		return gestionFavoriWeb;
	}

	/**
	 * Creates the games manager on first use without listeners; a constructor failure is logged
	 * and null is returned.
	 */
	public GestionJeux getGestionJeux() {
		try{
			if(gestionJeux == null){
				gestionJeux = new GestionJeux(ctx, null, null);
			}
		}catch(Exception _e){
			GestionLog.logError(ctx, _e, "error GestionShortcut.create : "+_e.getMessage());
		}
		return gestionJeux;
	}

	/**
	 * The account email is set on the games manager before the refresh so the refresh runs for
	 * this account; nothing happens when the manager could not be created.
	 */
	public void updateInfoJeux(GestionJeux.OnUpdate _onUpdate){
		GestionJeux gestionJeux = getGestionJeux();
		if(gestionJeux != null){
			gestionJeux.setEmail(getEmail());
			gestionJeux.updateInfoJeux(_onUpdate);
		}
	}

	public GestionDatasApplications getGestionDatasApps(){
		return getGestionDatasApps(null);
	}

	/**
	 * The first call builds the manager over the tablet app list and loads it only when that list
	 * is non-empty. Later calls reuse the manager, replace its listener with the one given (a null
	 * argument clears it) and hand it the current app list.
	 */
	public GestionDatasApplications getGestionDatasApps(GestionDatasApplications.OnEventApps _onEventApps){
		if(gestionDatasApplications == null){
			gestionDatasApplications = new GestionDatasApplications(getListAppTablette(), ctx, this, _onEventApps);
			if(getListAppTablette().size() > 0) gestionDatasApplications.loadListApplications(false);
		}
		else{
			gestionDatasApplications.setOnEventApps(_onEventApps);
			gestionDatasApplications.setListAppsExist(getListAppTablette());
		}
		return gestionDatasApplications;
	}

	/**
	 * Built once; the third load argument is the negation of the show-ephemeris setting. Later
	 * calls ignore the callback and only refresh the app list on the existing manager.
	 */
	public GestionDatasShortcut getGestionDatasShortcuts(GestionDatasShortcut.OnPrepareDataObj _onPrepareDataObj) {
		if(gestionDatasShortcuts == null){
			gestionDatasShortcuts = new GestionDatasShortcut(getListAppTablette(), ctx, this);
			gestionDatasShortcuts.loadListShortcuts(false, _onPrepareDataObj, !getParams().getParamsPerso()
					.isShowEphemeris());
		}else{
			gestionDatasShortcuts.setListAppsExist(getListAppTablette());
		}
		return gestionDatasShortcuts;
	}

	public Context getCtx(){
		return ctx;
	}

	public GestionContact getGestionContact(){
		if(gestionContact == null){
			gestionContact = new GestionContact(this, ctx);
		}
		return gestionContact;
	}

	/**
	 * The contact manager is always recreated; the favourites manager is recreated only when an
	 * email is set, and left null when its constructor throws.
	 */
	public void recreateDatasSynch(){
		gestionContact = new GestionContact(this, ctx);
		if(getEmail() != null && getEmail().length() > 0){
			try{
				gestionFavoriWeb = new GestionFavoriWeb(ctx, this);
			}catch(Exception _e){
				GestionLog.logError("StructAccount.recreateDatasSynch : "+_e.getMessage());
				gestionFavoriWeb = null;
			}
		}
	}

	/**
	 * Pages through gallery data: each query asks for the missing count at offset (page-1)*n plus
	 * what is already loaded, looping until n items arrive or that offset reaches the total count.
	 * Example: n=20, page 3 starts at offset 40; if 15 items arrive and the total is 55, offset 55
	 * >= 55 ends the loop with 15 items.
	 */
	public List<StructDataMessage> getListImages(int _nbImages, int _page) {
		List<StructDataMessage> listImagesLoader = new ArrayList<>();
		while (listImagesLoader.size() != _nbImages) {
			bdd.retrieveAllImagesMail(getMailNorm(), getParams().getParamsPerso().isShowOnlyFav(), getParams().getParamsPerso()
					.isShowOnlyContact(), getIdAccount(), true, listImagesLoader, filtreMedia, _nbImages-listImagesLoader.size(), (_page-1)*_nbImages+listImagesLoader.size());
			if(listImagesLoader.size() != _nbImages){
				int nbImages = getNbImagesMax();
				if((_page-1)*_nbImages+listImagesLoader.size() >= nbImages){
					break;
				}
			}
		}
		return listImagesLoader;
	}


	/**
	 * Returns the gallery item next to the given one under the current filters; a positive
	 * direction moves forward, zero or negative moves backward, and null means there is none.
	 */
	public StructDataMessage getNextImages(StructDataMessage _structDataMessage, int _sens) {
		StructDataMessage structDataMessage = new StructDataMessage(getMailNorm(), ctx);
		if(bdd.retrieveImageMail(getMailNorm(), getParams().getParamsPerso().isShowOnlyFav(), getParams().getParamsPerso()
				.isShowOnlyContact(), getIdAccount(), true, _structDataMessage, structDataMessage, filtreMedia, _sens > 0)){
			return structDataMessage;
		}
		return null;
	}

	/**
	 * Background loader of the full gallery list: it clears this account's update flag, queries
	 * every item under the current filters and media filter, then assigns a fresh list filled with
	 * the results to listImages.
	 */
	private class LoadListDatasGalery extends Thread{
		private OnLoadDatas onLoadDatas = null;

		public LoadListDatasGalery(OnLoadDatas _onLoadDatas){
			onLoadDatas = _onLoadDatas;
		}

		@Override
		public void run() {
			try{
				List<StructDataMessage> listImages = new ArrayList<>();
				SharedInfosPrefs.setDataBoolean(KEY_BASE_INFO_IMGS_UPDATED+getIdAccount(), false, ctx);
				bdd.retrieveAllImagesMail(getMailNorm(), getParams().getParamsPerso().isShowOnlyFav(), getParams().getParamsPerso().isShowOnlyContact(), getIdAccount(), true, listImages, filtreMedia);
				StructAccount.this.listImages = new ArrayList<>();
				StructAccount.this.listImages.addAll(listImages);
			}catch(Exception e){
				GestionLog.logError("error LoadListDatasGalery.run : "+e.getMessage());
			}
			// The callback is skipped when the thread has been interrupted, even though the list
			// was already replaced.
			if(!isInterrupted() && onLoadDatas != null)
				onLoadDatas.onLoaded();
			if(!isInterrupted()){
				loadListDatasGalery = null;
			}
		}
	}

	/**
	 * Counts gallery items with the same filters as getListImages, which uses this total to stop
	 * paging.
	 */
	public int getNbImagesMax() {
		return bdd.getNbImagesMail(getMailNorm(), getParams().getParamsPerso().isShowOnlyFav(), getParams()
				.getParamsPerso().isShowOnlyContact(), getIdAccount(), true, filtreMedia);
	}

	public List<StructDataMessage> getListImagesDiapo(int _nbImages) {
		return getListImagesDiapo(_nbImages, null);
	}

	/**
	 * With a callback, starts LoadListDatasDiapo and returns an empty list at once, the data
	 * arriving only through the callback; without one, the query runs on the calling thread and
	 * fills the returned list.
	 */
	public List<StructDataMessage> getListImagesDiapo(int _nbImages, OnLoadListDatas _onLoadListDatas) {
		List<StructDataMessage> listImagesLoader = new ArrayList<>();
		if(_onLoadListDatas != null){
			new LoadListDatasDiapo(_onLoadListDatas, _nbImages).start();
		}else{
			bdd.retrieveNbImagesMail(getMailNorm(), _nbImages, getParams().getParamsPerso().isShowOnlyContact(), true, true, getIdAccount(), listImagesLoader);
		}
		return listImagesLoader;
	}

	/**
	 * Base storage folder with the normalized mail as subfolder; with no mail the base folder
	 * itself is returned, so such accounts share it.
	 */
	public String getPathFolder() {
		String pathFolder = ManageDisk.getPathFile(ctx, null, null, TFolder.tfDefault);
		if(getMailNorm() != null && getMailNorm().length() > 0){
			pathFolder += getMailNorm()+"/";
		}
		return pathFolder;
	}

	public String getPathDraftFile(){
		return getPathFolder()+"draft.txt";
	}

	/**
	 * A media whose source is this app's market package triggers a background rebuild of the media
	 * filter before the row is inserted; the insert does not wait for that rebuild.
	 */
	public boolean addDataFile(StructDataMessage _image, StructFacilotab _facilotab){
		if(_facilotab != null && _image.getTypeSource().equals("com.bratator.FacilotabS.market"))
			initFiltreMedia(_facilotab);
		return bdd.addImageMail(_image);
	}

	public boolean updateDataFile(StructDataMessage _image){
		return bdd.updateImageMail(_image);
	}

	public boolean retriveDataFileFromNameAndFolder(StructDataMessage _image, String _nom, String _subDir){
		return retriveDataFileFromNameAndFolder(_image, _nom, _subDir, getIdAccount());
	}

	/**
	 * An account id of 0 means this account. When nothing matches in the given subfolder, the
	 * search is retried once in its parent path, e.g. "a/b" then "a".
	 */
	public boolean retriveDataFileFromNameAndFolder(StructDataMessage _image, String _nom, String _subDir, long _idAccount){
		boolean result = bdd.retrieveImageDataFromNameAndSubDir(_subDir, _nom, (_idAccount == 0 ? getIdAccount() : _idAccount), _image);
		if(!result && _subDir.contains("/")){
			result = bdd.retrieveImageDataFromNameAndSubDir(_subDir.substring(0, _subDir.lastIndexOf("/")), _nom, (_idAccount == 0 ? getIdAccount() : _idAccount), _image);
		}
		return result;
	}

	public boolean retriveDataMailFromNameAndFolderAndUID(StructDataMessage _image, String _nom, String _subDir, String _uid){
		return bdd.retrieveImageDataFromNameAndSubDirAndUID(_subDir, _nom, _uid, getIdAccount(), _image);
	}

	public boolean retriveDataMailFromNameAndFolderAndUID(StructDataMessage _image, String _nom, String _subDir, String _uid, long _idAccount){
		return bdd.retrieveImageDataFromNameAndSubDirAndUID(_subDir, _nom, _uid, _idAccount, _image);
	}

	/**
	 * Applications use the same folder as the account itself.
	 */
	public String getPathFolderApplications() {
		return getPathFolder();
	}

	/**
	 * Web favourites live in "web/Favoris_<mailNorm>/" under the base folder, or in "web/" when
	 * the mail is empty.
	 */
	public String getPathFolderWeb() {
		String pathFolder = ManageDisk.getPathFile(ctx, null, "web/", TFolder.tfDefault);
		if(getMailNorm() != null && getMailNorm().length() > 0){
			pathFolder += "Favoris_"+getMailNorm()+"/";
		}
		return pathFolder;
	}

	public String getPathFileApplications() {
		return getPathFolderApplications()+"defaultGames.txt";
	}

	public String getPathFileWeb() {
		return getPathFolderWeb()+"Favoris.txt";
	}

	/**
	 * Loads the parameter file only when no parameters are held; reloadParams instead always
	 * discards them and rereads the file.
	 */
	public StructParamsGlobal getParams() {
		if(params == null){
			params = new StructParamsGlobal(ctx, new EventParams());
			params.loadFromFile(this);
		}
		return params;
	}

	public StructParamsGlobal reloadParams(){
		params = new StructParamsGlobal(ctx, new EventParams());
		params.loadFromFile(this);

		return params;
	}

	public boolean passwordParamsExist(){
		return getParams().passwordExist();
	}

	/**
	 * Returns 0 when the account has no database id or when the query throws.
	 */
	public int getNbMsgUnseen(){
		int nbMsg = 0;
		try{
			StructParamsGlobal params = getParams();
			if(params != null && getIdAccount() != 0){
				nbMsg = bdd.getNbUnseen(getIdAccount(), false, params.getParamsPerso().isShowOnlyContact());
			}
		}catch(Exception _e){
			GestionLog.logError("error StructAccount.getNbMsgUnseen : "+_e.getMessage());
		}
		return nbMsg;
	}

	public int getNbMsg(String _mailBox) {
		return getNbMsg(_mailBox, false);
	}

	/**
	 * With justUnseen the mailbox is ignored; otherwise it only decides between outbox and the
	 * other boxes by comparing it with this account's outbox name.
	 */
	public int getNbMsg(String _mailBox, boolean _justUnseen) {
		return (_justUnseen ? getNbMsgUnseen()
				: bdd.getNbMailMulti(getIdAccount(), _mailBox
						.equals(getFolderOutboxName()), getParams().getParamsPerso().isShowOnlyContact()));
	}

	/**
	 * An unchanged level returns true without writing. Otherwise new parameters for that level
	 * copy the current settings and are saved; on success they replace the old ones, infos.txt is
	 * rewritten and the overlay service is told the home-access state. On failure the old
	 * parameters are saved again so the file matches what is in memory.
	 */
	public boolean setAccountLevel(int lvl) {
		boolean result = false;

		try{
			if(params.getParamsPerso().getLevel() == lvl)
				result = true;
			else{
				StructParamsGlobal params = new StructParamsGlobal(ctx, lvl);
				params.copyForChangeLvlGlobal(this.params);
				result = params.saveToFile(this);
				if(result){
					this.params = params;
					prepareFileInfos();
					sendInfoCanActiveHomeAccess();
				}
				else
					this.params.saveToFile(this);
			}
		}catch(Exception _e){
			GestionLog.logError("error StructAccount.setAccountLevel : "+_e.getMessage());
		}

		return result;
	}

	public  boolean getMostHightMsg(StructInfoMessage _structInfoMessage, boolean _justUnseen) {
		return bdd.getMostHightMessageMulti(getIdAccount(), _justUnseen, getParams().getParamsPerso().isShowOnlyContact(), _structInfoMessage);
	}

	public boolean getLessHightMessage(StructInfoMessage _structInfoMessage, boolean _justUnseen) {
		return bdd.getLessHightMessageMulti(getIdAccount(), _justUnseen, getParams().getParamsPerso().isShowOnlyContact(), _structInfoMessage);
	}

	public boolean getLastMessageUnseen(long _refStructInfoMessage, StructInfoMessage _structInfoMessage) {
		_structInfoMessage.resetMessage();
		return bdd.getLastMessageUnseen(getIdAccount(), false, _refStructInfoMessage, getParams().getParamsPerso().isShowOnlyContact(), _structInfoMessage);
	}

	/**
	 * Pages are 1-based: page 2 of 50 starts at offset 50. The params field is read directly, so
	 * parameters must already be loaded, which the constructors do.
	 */
	public boolean loadListMsg(List<StructInfoMessage> _listMsg, int _nbMaxRetrieve,
			int _pageLoad, boolean _msgSend, boolean _justUnseen) {
		return bdd.getListMessageWithLimitMulti(_listMsg, getIdAccount(), _nbMaxRetrieve, _msgSend,
				_justUnseen, (_pageLoad - 1) * _nbMaxRetrieve, params.getParamsPerso().isShowOnlyContact());
	}

	/**
	 * Finds the account that owns a message: the associate with the message's account id,
	 * otherwise this account, which also covers messages with id 0.
	 */
	private StructAccountMail getAccountMsg(StructInfoMessage _structInfoMessage){
		StructAccountMail accountMail = this;
		if(_structInfoMessage.getIdAccount() != 0 && getIdAccount() != _structInfoMessage.getIdAccount() && getListAssociate().size() > 0){
			for (StructAccountMail lAccountMail : getListAssociate()) {
				if(lAccountMail.getIdAccount() == _structInfoMessage.getIdAccount()){
					accountMail = lAccountMail;
					break;
				}
			}
		}
		return accountMail;
	}

	/**
	 * Same owner lookup as above, for a full message instead of its summary.
	 */
	public StructAccountMail getAccountMsg(StructMessage _structMessage){
		StructAccountMail accountMail = this;
		if(_structMessage.getIdAccount() != 0 && getIdAccount() != _structMessage.getIdAccount() && getListAssociate().size() > 0){
			for (StructAccountMail lAccountMail : getListAssociate()) {
				if(lAccountMail.getIdAccount() == _structMessage.getIdAccount()){
					accountMail = lAccountMail;
					break;
				}
			}
		}
		return accountMail;
	}

	/**
	 * True when the message content could be loaded using the normalized mail of the account that
	 * owns it.
	 */
	public boolean loadMessage(StructInfoMessage _infoMessage){
		StructAccountMail accountMail = getAccountMsg(_infoMessage);
		StructMessage message = _infoMessage.getMessage(ctx, false, bdd, accountMail.getMailNorm());
		if(message != null)
			return true;
		else
			return false;
	}

	public StructMessage getMessage(StructDataMessage _image){
		return StructInfoMessage.getMessage(ctx, false, bdd, _image);
	}

	public boolean setFavorite(StructDataMessage image) {
		return bdd.setFavorite(image.getIdData(), image.isFavorite());
	}

	/**
	 * Reads draft.txt when it exists. Email recipients become contacts through getContacts, which
	 * creates unsaved contacts for unknown addresses; phone recipients are added only when they
	 * match a known contact. Exceptions are logged and give false.
	 */
	public boolean loadDraft(StructMessage structMessageDraft, List<StructContact> listContact) {
		boolean result = false;
		try{
			File fileDraft = new File(getPathDraftFile());
			if(fileDraft.exists()){
				if(structMessageDraft.loadFromFile(fileDraft, true, bdd, getMailNorm())){
					listContact.addAll(getContacts(structMessageDraft.getTo()));
					List<String> listPhone = structMessageDraft.getToPhones();
					for (String lPhone : listPhone) {
						StructContact contact = getContact(lPhone);
						if(contact != null){
							listContact.add(contact);
						}
					}
					result = true;
				}
			}

		}catch(Exception _e){
			GestionLog.logError("Error StructAccount.loadDraft: "+_e.getMessage());
		}
		return result;
	}

	/**
	 * Contacts with an email become mail recipients, using their display name as personal part
	 * when it is non-empty; contacts with only a phone become phone recipients; contacts with
	 * neither are dropped. The message is then written to draft.txt.
	 */
	public boolean saveDraft(StructMessage _structMail, List<StructContact> _listContact) {
		boolean result = false;
		try{
			List<InternetAddress> listDestinataires = new ArrayList<>();
			List<String> listPhones = new ArrayList<>();
			InternetAddress destinataire;
			for (StructContact contact : _listContact) {
				if(contact.getEmail().length() > 0){
					destinataire = new InternetAddress(contact.getEmail());
					if(contact.getNameShow(false).length() > 0)
						destinataire.setPersonal(contact.getNameShow(false));
					listDestinataires.add(destinataire);
				}
				else if(contact.getPhone().length() > 0){
					listPhones.add(contact.getPhone());
				}
			}
			_structMail.setTo(listDestinataires);
			_structMail.setToPhones(listPhones);
			result = _structMail.saveToFile(new File(getPathDraftFile()), true, true);
		}catch(Exception _e){
			GestionLog.logError("Error StructAccount.saveDraft: "+_e.getMessage());
		}
		return result;
	}

	public List<StructContact> getListContacts(){
		return getListContacts(TContactSelect.tcsAll);
	}

	/**
	 * The cache is built on first call: contacts are loaded, their extra data attached, then
	 * sorted. tcsAll returns the cache itself, so changes made by the caller affect it; the other
	 * selections return filtered copies.
	 */
	public List<StructContact> getListContacts(TContactSelect contactSelect){
		if(listContacts == null){
			listContacts = new ArrayList<>();
			List<StructContact> listItem = new ArrayList<>();
			if(bdd.InitListDestinataire(getIdAccount(), listItem)){
				listContacts.addAll(listItem);
			}
			for (StructContact contact : listContacts) {
				contact.loadDataAdditional(this);
			}

			Collections.sort(listContacts);
		}
		List<StructContact> listItems = listContacts;


		if(contactSelect == TContactSelect.tcsMessages){
			listItems = new ArrayList<>(listContacts);
			// Removing in place shifts the following items left, so the index steps back once to
			// avoid skipping the next contact.
			for(int i = 0;i < listItems.size();i++){
				if(listItems.get(i).getTypeSenderContact() == StructContact.typeSender.tsSkype
						|| listItems.get(i).getTypeSenderContact() == StructContact.typeSender.tsPhone){
					listItems.remove(i);
					i--;
				}
			}
		}
		else if(contactSelect == TContactSelect.tcsCloseHelping){
			listItems = new ArrayList<>(listContacts);
			for(int i = 0;i < listItems.size();i++){
				// Only helpers and close persons are kept for tcsCloseHelping.
				if(!listItems.get(i).isHelping() && !listItems.get(i).isPersonClose()){
					listItems.remove(i);
					i--;
				}
			}
		}


		return listItems;
	}

	public List<StructContact> getListContactsHelpings(){
		List<StructContact> listItems = getListContacts();
		List<StructContact> listHelping = new ArrayList<>();

		for (StructContact structItem : listItems) {
			if(structItem.isHelping())
				listHelping.add(structItem);
		}

		return listHelping;
	}

	public List<StructContact> getListContactsCommCall(){
		List<StructContact> listItems = getListContacts();
		List<StructContact> listHelping = new ArrayList<>();

		for (StructContact structItem : listItems) {
			if(structItem.getIdSkype().length() > 0 || structItem.getListCallAction().size() > 0)
				listHelping.add(structItem);
		}

		return listHelping;
	}

	public boolean updateIdContactBdd(long _idContactNew, long _idContactOld){
		return bdd.majIdDestinataire(_idContactNew, _idContactOld);
	}

	/**
	 * Case-insensitive match against either email or phone, so a phone number can be passed as the
	 * argument; the first match wins and null means none.
	 */
	public StructContact getContact(String _email){
		StructContact contact = null;
		for (StructContact structContact : getListContacts()) {
			if((structContact.getEmail() != null && structContact.getEmail().equalsIgnoreCase(_email)) || (structContact.getPhone() != null && structContact.getPhone().equalsIgnoreCase(_email))){
				contact = structContact;
				break;
			}
		}
		return contact;
	}

	public List<StructContact> getContacts(List<InternetAddress> addresses) {
		return getContacts(addresses, true);
	}

	/**
	 * Known addresses map to cached contacts. Unknown ones become new unsaved contacts only when
	 * getOrCreate is true: a value with '@' is set as email, else as phone. A personal part with
	 * spaces gives first and last names from its first two words, e.g. "Ann Marie Lee" gives "Ann"
	 * and "Marie"; a single word sets neither.
	 */
	public List<StructContact> getContacts(List<InternetAddress> addresses, boolean getOrCreate) {
		List<StructContact> listResult = new ArrayList<>();
		for (InternetAddress lAddress : addresses) {
			StructContact contact = getContact(lAddress.getAddress());
			if(contact != null){
				listResult.add(contact);
			}
			else if(getOrCreate){
				contact = new StructContact(ctx);
				if(lAddress.getAddress().contains("@"))
					contact.setEmail(lAddress.getAddress());
				else
					contact.setPhone(lAddress.getAddress());
				if(lAddress.getPersonal() != null && lAddress.getPersonal().length() > 0 && lAddress.getPersonal().contains(" ")){
					String[] personal = lAddress.getPersonal().split(Pattern.quote(" "));
					if(personal.length >= 2){
						contact.setFirstName(personal[0]);
						contact.setLastName(personal[1]);
					}
				}
				listResult.add(contact);
			}
		}
		return listResult;
	}

	/**
	 * A call while an import is running is ignored, including its listener.
	 */
	public void importLocalContacts(OnEventImportContact _onEventImportContact){
		if(threadImportContactLocal == null){
			threadImportContactLocal = new ThreadImportContactLocal(_onEventImportContact);
			threadImportContactLocal.start();
		}
	}

	/**
	 * Compares device contacts with the cached list using equals: unknown ones are collected and
	 * returned sorted, and known ones lacking an external id receive the device id and are saved
	 * locally without server sync.
	 */
	private class ThreadImportContactLocal extends Thread{
		private final OnEventImportContact onEventImportContact;
		public ThreadImportContactLocal(OnEventImportContact _onEventImportContact){
			onEventImportContact = _onEventImportContact;
		}

		@Override
		public void run() {
			List<StructContact> listNewCtcs = new ArrayList<>();
			sendStart();
			try{
				List<StructContact> listCtcLocal = ManageContactsResolver.getListContactsDevice(ctx);
				final List<StructContact> listGlob = getListContacts();
				for (StructContact ctcLocal : listCtcLocal) {
					if (!listGlob.contains(ctcLocal)) {
						listNewCtcs.add(ctcLocal);
					} else {
						StructContact ctcGlobal = listGlob.get(listGlob.indexOf(ctcLocal));
						if (ctcGlobal.getIdContactExt() == null) {
							ctcGlobal.setIdContactExt(ctcLocal.getIdContactExt());
							updateContact(ctcGlobal, false);
						}
					}
				}
				Collections.sort(listNewCtcs);
			}catch(Exception e){
				GestionLog.logError("error StructAccount.ThreadImportContactLocal.run = " + e.getMessage());
				e.printStackTrace();
				sendError();
			}

			// The guard is cleared before reporting, so a listener may start a new import from
			// OnFinish; after an error OnFinish still follows OnError with whatever was collected.
			threadImportContactLocal = null;
			sendFinish(listNewCtcs);
			interrupt();
		}

		private void sendStart(){
			if(onEventImportContact != null){
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						onEventImportContact.OnStart();
					}
				});
			}
		}

		private void sendFinish(final List<StructContact> _listNewCtcs){
			if(onEventImportContact != null){
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						onEventImportContact.OnFinish(_listNewCtcs);
					}
				});
			}
		}

		private void sendError(){
			if(onEventImportContact != null){
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						onEventImportContact.OnError();
					}
				});
			}
		}
	}

	/**
	 * Looks up the message that follows the given one by timestamp, in the outbox or the other
	 * boxes depending on the old message's mailbox compared with its owner's outbox name. The new
	 * object starts with the old info-message id before the query fills it; null means no next
	 * message.
	 */
	public StructInfoMessage getNextMessage(StructInfoMessage _oldMessage, boolean _onlyUnseen){
		StructInfoMessage newMessage = new StructInfoMessage();
		StructAccountMail accountMail = getAccountMsg(_oldMessage);
		if(_oldMessage != null){
			newMessage.setIdInfoMessage(_oldMessage.getIdInfoMessage());
		}
		return (!bdd.getNextMessage(getIdAccount(), _oldMessage.getMailBox().equals(accountMail.getFolderOutboxName()),
				_oldMessage.getTimeStamp(), getParams().getParamsPerso().isShowOnlyContact(),
				_onlyUnseen, newMessage)
				? null : newMessage);
	}

	/**
	 * Mirror of getNextMessage, moving to the previous message by timestamp with the same filters.
	 */
	public StructInfoMessage getPreviousMessage(StructInfoMessage _oldMessage, boolean _onlyUnseen){
		StructInfoMessage newMessage = new StructInfoMessage();
		StructAccountMail accountMail = getAccountMsg(_oldMessage);
		if(_oldMessage != null){
			newMessage.setIdInfoMessage(_oldMessage.getIdInfoMessage());
		}
		return (!bdd.getPreviousMessage(getIdAccount(), _oldMessage.getMailBox()
				.equals(accountMail.getFolderOutboxName()), _oldMessage.getTimeStamp(),
				getParams().getParamsPerso().isShowOnlyContact(), _onlyUnseen, newMessage)
				? null : newMessage);
	}

	/**
	 * True as soon as one loaded message has attached data; messages whose content is not loaded
	 * leave the result unchanged.
	 */
	public boolean existeDatasInMsgs(List<StructInfoMessage> listIMsAsk) {
		boolean result = false;
		for (StructInfoMessage structInfoMessage : listIMsAsk) {
			if(structInfoMessage.getMessage() != null){
				if(structInfoMessage.getMessage().getListDatas().size() > 0)
					result = true;
				else
					result = false;
			}
			if(result)
				break;
		}
		return result;
	}

	/**
	 * Hands the removal to ThreadRemoveMsgs and returns immediately; progress arrives through the
	 * given listener.
	 */
	public void deleteMsgs(List<StructInfoMessage> _listMsgsDelete, boolean deleteMessFromServer,
			ThreadRemoveMsgs.OnInfosRemoveMsgs _onInfosRemoveMsgs){
		ThreadRemoveMsgs threadRemoveMsgs = new ThreadRemoveMsgs(this, _listMsgsDelete, deleteMessFromServer);
		threadRemoveMsgs.setOnInfosRemoveMsgs(_onInfosRemoveMsgs);
		threadRemoveMsgs.start();
	}

	/**
	 * After the database row is deleted, removes the stored message file under mailNorm/mailbox.
	 * For mail it also deletes the HTML file and appends the UID to the owning account's
	 * UID-delete file. The mail norm comes from the loaded message, or from the owning account
	 * when the content is not loaded.
	 */
	public boolean deleteMsg(StructInfoMessage _infoMessage){
		boolean result = false;
		try{
			result = bdd.deleteMessageInfos(_infoMessage.getIdInfoMessage());
			StructMessage message = _infoMessage.getMessage();
			if(result){
				String mailNorm = (message != null ? message.getMailNorm() : getAccountMsg(_infoMessage).getMailNorm());
				File fileMessage = ManageDisk.getFile(ctx, _infoMessage.getNameFile(), mailNorm+"/"+_infoMessage.getMailBox()+"/", TFolder.tfDefault);
				if(fileMessage.exists())
					fileMessage.delete();
			}
			if(result && _infoMessage.getTypeMsg() == TMessage.tmMail){
				String pathFileHtml = (message != null ? message.getPathFileHtml() : null);
				if(pathFileHtml != null){
					File file = new File(pathFileHtml);
					file.delete();
				}
				StructAccountMail accountMail = getAccountMsg(_infoMessage);
				addUIdForDelete(_infoMessage.getUid(), _infoMessage.getMailBox(), accountMail.getMailNorm());
			}
		}catch(Exception _e){
			GestionLog.logError("error StructAccount.deleteMsg : "+_e.getMessage());
		}
		return result;
	}

	/**
	 * Deletes every attachment file, then the data rows for the message's UID and mailbox in this
	 * account. The message content must be loaded; otherwise the exception is logged and false is
	 * returned.
	 */
	public boolean deleteDatasMsg(StructInfoMessage _infoMessage) {
		boolean result = false;
		try{
			List<StructDataMessage> listDatas = _infoMessage.getMessage().getListDatas();
			for (StructDataMessage structDataMessage : listDatas) {
				structDataMessage.deleteFile();
			}
			result = bdd.deleteMailDatasMessage(_infoMessage.getUid(), _infoMessage.getMailBox(), getIdAccount());
		}catch(Exception _e){
			result = false;
			GestionLog.logError("error StructAccount.deleteDatasMsg : "+_e.getMessage());
		}
		return result;
	}

	/**
	 * Appends one UID per line to the UID-delete file of that mailbox.
	 */
	private void addUIdForDelete(String _uid, String _mailBox, String _mailNorm){
		FileHelper.addDataFile(ManageDisk.getPathFile(ctx, StructMessage.FILE_UID_DELETE, _mailNorm+"/"+_mailBox+"/", TFolder.tfDefault), _uid+"\n");
	}

	/**
	 * Appends one UID per line to the UID-read file of that mailbox.
	 */
	private void addUIdForRead(String _uid, String _mailBox, String _mailNorm){
		FileHelper.addDataFile(ManageDisk.getPathFile(ctx, StructMessage.FILE_UID_READ, _mailNorm+"/"+_mailBox+"/", TFolder.tfDefault), _uid+"\n");
	}

	/**
	 * Saves the seen flag. For mail, the UID goes into the owning account's UID-read file, and
	 * when a facilotab is passed and read notices are enabled in the settings, a read notice is
	 * prepared for the senders.
	 */
	public boolean setUnseenMessage(StructInfoMessage _infoMessage, StructFacilotab facilotab, ManagerInterface _managerInterface) {
		boolean result = bdd.setUnseenMessage(_infoMessage.getIdInfoMessage(), _infoMessage.isUnseen());
		if(result && _infoMessage.getTypeMsg() == TMessage.tmMail){
			StructAccountMail accountMail = getAccountMsg(_infoMessage);
			addUIdForRead(_infoMessage.getUid(), _infoMessage.getMailBox(), accountMail.getMailNorm());
			if(facilotab != null && getParams().getParamsPerso().isSendMsgRead())
				prepareSendMessageRead(_infoMessage, facilotab, _managerInterface);
		}
		return result;
	}

	/**
	 * Runs in the background; the listener gets start, finish and error on the main looper.
	 */
	public void setSeenAllMessages(String _mailBox, ListenerThread _listenerThread){
		new ThreadSetSeenAllMessages(_mailBox, _listenerThread).start();
	}

	public interface ListenerThread{
		void onStart();
		void onFinish();
		void onError();
	}

	/**
	 * Repeatedly loads page 1 of 50 unseen messages and marks each one seen; because marked
	 * messages leave the unseen query, page 1 keeps moving on until it is empty or the load fails.
	 * Example: 120 unseen gives batches of 50, 50 and 20, then an empty page ends the loop.
	 */
	private class ThreadSetSeenAllMessages extends Thread{
		private final boolean isSendBox;
		private final ListenerThread listenerThread;

		public ThreadSetSeenAllMessages(String _mailBox, ListenerThread _listenerThread){
			this.isSendBox = _mailBox.equals(getFolderOutboxName());
			this.listenerThread = _listenerThread;
		}
		@Override
		public void run() {
			OnStart();
			try{
				List<StructInfoMessage> listIMessages = new ArrayList<>();
				while (loadListMsg(listIMessages, 50, 1, isSendBox, true)){
					if(listIMessages.size() > 0){
						for (StructInfoMessage infoMessage : listIMessages) {
							infoMessage.setUnseen(false);
							setUnseenMessage(infoMessage, null, null);
						}
						listIMessages.clear();
					}
					else
						break;
				}
			}catch(Exception _e){
				GestionLog.logError("StructAccount.ThreadAllUnseenMessage.run : "+_e.getMessage());
				// OnFinish is still posted after an error, so listeners receive both.
				OnError();
			}
			OnFinish();
			interrupt();
		}

		private void OnStart(){
			if(listenerThread != null){
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						listenerThread.onStart();
					}
				});
			}
		}

		private void OnFinish(){
			if(listenerThread != null){
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						listenerThread.onFinish();
					}
				});
			}
		}

		private void OnError(){
			if(listenerThread != null){
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						listenerThread.onError();
					}
				});
			}
		}
	}

	/**
	 * Collects the senders of the read message as contacts without creating new ones, drops any
	 * whose email equals this account's, and sends them a read notice through facilotab with the
	 * message date formatted for the tablet locale. _managerInterface is dereferenced for that
	 * locale; any exception is only logged.
	 */
	private void prepareSendMessageRead(StructInfoMessage _infoMessage, StructFacilotab facilotab, ManagerInterface _managerInterface) {
		try{
			StructMessage structMessage = _infoMessage.getMessage();
			List<StructContact> listDest = getContacts(structMessage.getFrom(), false);
			List<StructContact> listContactsReply = new ArrayList<>();

			//On enleve les adresses appartenant au compte utilisateur des destinataires
			if(listDest.size() > 0){
				for (StructContact contact : listDest) {
					if(contact.getEmail().equalsIgnoreCase(getEmail()))
						listContactsReply.add(contact);
				}

				if(listContactsReply.size() > 0)
					listDest.removeAll(listContactsReply);
			}

			//Si destinataires trouvés => envoi mail de lecture
			if(listDest.size() > 0){
				StructMessage structMessageReply = new StructMessage(getMailNorm(), ctx);
				structMessageReply.setSubject(String.format(ctx.getString(R.string.subject_message_read), structMessage.getSubject()));
				structMessageReply.setText(String.format(ctx.getString(R.string.text_message_read), getNameShow(), structMessage.getDateShow(_managerInterface.getFacilotab().getLanguageManager().getValidLocaleTablet())));
				facilotab.prepareForSendMessage(structMessageReply, listDest, _managerInterface);
			}
		}catch(Exception _e){
			GestionLog.logError("StructAccount.prepareSendMessageRead : "+_e.getMessage());
		}
	}



	/**
	 * Matches on the first non-empty key of the given contact, checked in the order email, phone,
	 * getIdSkype value, using exact case-sensitive comparison; null means no match or an empty
	 * cache.
	 */
	public StructContact getContactExist(StructContact _contact){
		StructContact contact = null;
		StructContact contactExist;
		if(getListContacts().size() > 0){
			if(_contact.getEmail().length() > 0){
				for (StructContact structContact : listContacts) {
					if(structContact.getEmail().equals(_contact.getEmail())){
						contactExist = structContact;
						contact = contactExist;
						break;
					}
				}
			}
			else if(_contact.getPhone().length() > 0){
				for (StructContact structContact : listContacts) {
					if(structContact.getPhone().equals(_contact.getPhone())){
						contactExist = structContact;
						contact = contactExist;
						break;
					}
				}
			}
			else if(_contact.getIdSkype().length() > 0){
				for (StructContact structContact : listContacts) {
					if(structContact.getIdSkype().equals(_contact.getIdSkype())){
						contactExist = structContact;
						contact = contactExist;
						break;
					}
				}
			}
		}
		return contact;
	}

	public boolean updateContact(StructContact contact) {
		return updateContact(contact, true);
	}

	/**
	 * Saves locally, then merges the change into the cached instance; if the phone changed, its
	 * extra data is reloaded because it depends on the number. The cache is re-sorted. When
	 * syncing and the account is neither demo nor temporary, the server result is returned instead
	 * of the local one.
	 */
	public boolean updateContact(StructContact contact, boolean _synchro) {
		boolean result = false;
		if(contact != null){
			result = bdd.updateDestinataire(contact);
			if(getListContacts().contains(contact)){
				StructContact contactOld = getListContacts().get(getListContacts().indexOf(contact));
				boolean samePhone = contact.getPhone().equals(contactOld.getPhone());

				contactOld.copy(contact);

				if(!samePhone){
					contactOld.loadDataAdditional(this, true);
				}
			}

			Collections.sort(getListContacts());
		}
		return (_synchro && !isMailDemo() && !isMailTemp()) ? gestionContact.updateContact(contact) : result;
	}

	public boolean removeContact(StructContact contact) {
		return removeContact(contact, true);
	}

	/**
	 * Deletes the row, removes the contact from the cache, then from the server unless the account
	 * is demo or temporary, in which case the server result replaces the local one.
	 */
	public boolean removeContact(StructContact contact, boolean _synchro) {
		boolean result = false;
		if(contact != null){
			result = bdd.delDestinataire(contact.getIdContact());
			// The cache is loaded first if it was never loaded or was reset by initInfosContacts.
			getListContacts().remove(contact);
			if(_synchro && !isMailDemo() && !isMailTemp())
				result = gestionContact.removeContact(contact);
		}
		return result;
	}

	public boolean addContact(StructContact contact) {
		return addContact(contact, true);
	}

	/**
	 * Tags the contact with this account id and inserts it, then merges it into a cached equal
	 * contact or appends it, and re-sorts. With sync on a real account, the server result is
	 * returned and close persons get an information message.
	 */
	public boolean addContact(StructContact contact, boolean _synchro) {
		boolean result = false;
		if(contact != null){
			contact.setIdAccount(getIdAccount());
			result = bdd.addDestinataire(contact);
			if(getListContacts().contains(contact)){
				StructContact contactOld = getListContacts().get(getListContacts().indexOf(contact));
				contactOld.copy(contact);
				contactOld.loadDataAdditional(this, true);
			}
			else{
				getListContacts().add(contact);
				contact.loadDataAdditional(this);
			}

			Collections.sort(getListContacts());
			if(_synchro && !isMailDemo() && !isMailTemp()) {
				result = gestionContact.addContact(contact);

				//Si c'est une personne proche, on envoi un message d'information
				if (contact.isPersonClose()) {
					prepareMsgSendAddContact(contact);
				}
			}
		}
		return result;
	}

	/**
	 * Builds the message sent to a newly added close person: subject and text come from string
	 * resources filled with names and the principal email, and it goes through
	 * prepareForSendMessage without an interface.
	 */
	private void prepareMsgSendAddContact(StructContact contact) {
		StructMessage message = new StructMessage(getMailNorm(), ctx);
		List<StructContact> listDest = new ArrayList<>();

		listDest.add(contact);

		message.setSubject(String.format(ctx.getString(R.string.txt_no_subject_write_message), getNameShow()).trim());
		message.setText(String.format(ctx.getString(R.string.txt_add_ctc_send),
				contact.getFirstName(), getAccountMailPrincipal().getEmail(), getFirstName(), getNameShow(), getAccountMailPrincipal().getEmail()));

		prepareForSendMessage(message, listDest, null);
	}

	/**
	 * Reloads the sync record from the database and resets the application, contact, shortcut and
	 * web dates to 0 before saving it.
	 */
	public void initDateSynchro() {
		StructInfosSynchros infosSynchros = getInfosSynchro(true);
		infosSynchros.setDateApplications(0);
		infosSynchros.setDateContacts(0);
		infosSynchros.setDateShortcut(0);
		infosSynchros.setDateWeb(0);
		saveInfosSynchro(infosSynchros);
	}

	public boolean synchronisation(GestionContact.OnInfoSynchronisation _onInfoSynchronisation){
		return synchronisation(_onInfoSynchronisation, true);
	}

	/**
	 * The dates are reset first so every following step starts from zero dates; then contacts,
	 * user, applications, shortcuts and favourites run in that order. The user step runs on its
	 * own thread. An exception in any step stops the remaining ones and returns false.
	 */
	public boolean synchronisation(GestionContact.OnInfoSynchronisation _onInfoSynchronisation, boolean majAll){
		boolean result = true;
		try{
			initDateSynchro();
			synchroContact(_onInfoSynchronisation, majAll);
			synchroUser(true);
			synchroApps(null, majAll);
			synchroShortcuts(null, majAll);
			synchroWebFavoris(null, majAll);
		}catch(Exception _e){
			result = false;
			GestionLog.logError("structAccount.synchronisation : "+_e.getMessage());
		}
		return result;
	}

	private void synchroContact(GestionContact.OnInfoSynchronisation _onInfoSynchronisation, boolean majAll){
		gestionContact.synchroniser(GestionContact.TSynchro.tsSendAll, _onInfoSynchronisation, majAll);
	}

	private void synchroApps(GestionAppsSynchro.OnInfoSynchronisation _onInfoSynchronisation, boolean majAll){
		getGestionDatasApps().synchroniser(GestionAppsSynchro.TSynchro.tsSendAll, _onInfoSynchronisation, majAll);
	}

	private void synchroShortcuts(GestionShortcutSync.OnInfoSynchronisation _onInfoSynchronisation, boolean majAll){
		getGestionDatasShortcuts(null).synchroniser(GestionShortcutSync.TSynchro.tsSendAll, _onInfoSynchronisation, majAll);
	}

	private void synchroWebFavoris(GestionFavWebSync.OnInfoSynchronisation _onInfoSynchronisation, boolean majAll){
		getGestionFavoriWeb().synchroniser(GestionFavWebSync.TSynchro.tsSendAll, _onInfoSynchronisation, majAll);
	}

	public void synchroUser(boolean getInfoUser){
		synchroUser(getInfoUser, null);
	}

	/**
	 * Starts SendUpdateUser with this account as its only target; getInfoUser true chains a
	 * profile download after the upload.
	 */
	public void synchroUser(boolean getInfoUser, OnInfoSynchroUser onInfoSynchroUser){
		new SendUpdateUser(this, getInfoUser, onInfoSynchroUser).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
	}

	public void sendParams(OnInfoSynchroUser onInfoSynchroUser) {
		new SendParamsUser(this, onInfoSynchroUser).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
	}

	/**
	 * Downloads the parameter file instead of the profile, through GetInfoUser in parameter mode.
	 */
	public void retrieveParams(OnInfoSynchroUser onInfoSynchroUser) {
		new GetInfoUser(onInfoSynchroUser, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
	}

	public void getSynchroUser(OnInfoSynchroUser onInfoSynchroUser) {
		new GetInfoUser(onInfoSynchroUser).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
	}

	/**
	 * Listener for the user sync helpers; onTerminate is called from the worker thread, not the
	 * main looper.
	 */
	public interface OnInfoSynchroUser{
		void onTerminate(boolean success, boolean needDatas);
		void onError(TError _error);
		void onShortcutSending();
		void onShortcutSent();
	}

	public enum TError{teSend, teRetrive}

	/**
	 * Uploads user info for each account passed in, keeping only the last result. When getInfos is
	 * false, the listener's onTerminate is called from the worker thread; when true, a GetInfoUser
	 * run is posted to the main looper and reports instead.
	 */
	private class SendUpdateUser extends Thread {
		private StructAccount account;
		private boolean getInfos;
		private OnInfoSynchroUser onInfoSynchroUser;
		private StructAccount[] accounts;
		private Handler handler;
		public SendUpdateUser(StructAccount _account, boolean _getInfos, OnInfoSynchroUser _onInfoSynchroUser){
			account = _account;
			getInfos = _getInfos;
			onInfoSynchroUser = _onInfoSynchroUser;
			handler = new Handler(Looper.getMainLooper());
		}
		/**
		 * The executor argument is not used; the helper starts itself as a plain thread.
		 */
		public void executeOnExecutor(Executor _exeuctor, StructAccount...params) {
			accounts = params;
			start();
		}

		@Override
		public void run() {
			try {
				Boolean result = doInBackground(accounts);
				result.booleanValue();
				onPostExecute(result);
			}catch (Exception _e){
				GestionLog.logWarning("error SendUpdateUser.run : "+_e.getMessage());
			}
		}

		protected Boolean doInBackground(StructAccount... _accounts) {
			boolean result = false;
			try{

				result = true;
				for (StructAccount lAccount : _accounts) {
					result = GestionWS.sendInfoUser(lAccount, ManagerPackageInfo.getVersionName(ctx, "com.bratator.FacilotabS.market"),
							SystemInfos.getSerial(ctx), SystemInfos.getAddressMacFromNetwork(ctx));
				}

			}catch(Exception _e){
				result = false;
				GestionLog.logError("Error StructFacilotab.SendUpdateUser.doInBackground: "+_e.getMessage());
			}

			if(onInfoSynchroUser != null && !getInfos){
				onInfoSynchroUser.onTerminate(result, false);
			}

			return result;
		}

		protected void onPostExecute(Boolean result) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(getInfos){
						new GetInfoUser(onInfoSynchroUser).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, account);
					}
				}
			});
		}
	};

	/**
	 * Uploads each account's params.xml file with the app version and device identifiers, then
	 * passes the last result as both onTerminate arguments.
	 */
	private class SendParamsUser extends Thread{
		private StructAccount account;
		private OnInfoSynchroUser onInfoSynchroUser;
		private StructAccount[] accounts;
		public SendParamsUser(StructAccount _account, OnInfoSynchroUser _onInfoSynchroUser){
			account = _account;
			onInfoSynchroUser = _onInfoSynchroUser;
		}

		public void executeOnExecutor(Executor _exeuctor, StructAccount... params) {
			accounts = params;
			start();
		}

		@Override
		public void run() {
			try {
				Boolean result = doInBackground(accounts);
				result.booleanValue();
			}catch (Exception _e){
				GestionLog.logWarning("error SendParamsUser.run : "+_e.getMessage());
			}
		}

		protected Boolean doInBackground(StructAccount... _accounts) {
			boolean result = false;
			try{
				result = true;

				for(StructAccount lAccount : _accounts){
					String pathFileXml = ManageDisk.getPathFile(lAccount.getCtx(), "params.xml"
							, lAccount.getMailNorm()+GestionInfosSynchros.SLASH, TFolder.tfDefault);

					result = GestionWS.sendParamsUser(lAccount, ManagerPackageInfo.getVersionName(ctx, "com.bratator.FacilotabS.market"),
							SystemInfos.getSerial(ctx), SystemInfos.getAddressMacFromNetwork(ctx), pathFileXml);
				}
			}catch(Exception _e){
				result = false;
				GestionLog.logError("Error StructFacilotab.SendParamsUser.doInBackground: "+_e.getMessage());
			}

			if(onInfoSynchroUser != null){
				onInfoSynchroUser.onTerminate(result, result);
			}

			return result;
		}
	};

	/**
	 * Downloads either the profile or the parameter file for each account. When the device is
	 * offline it reports success without contacting the server.
	 */
	private class GetInfoUser extends Thread {
		private boolean getParams = false;
		private StructAccount[] accounts;
		private OnInfoSynchroUser onInfoSynchroUser;
		public GetInfoUser(OnInfoSynchroUser _onInfoSynchroUser){
			onInfoSynchroUser = _onInfoSynchroUser;
		}
		public GetInfoUser(OnInfoSynchroUser _onInfoSynchroUser, boolean _getParams){
			onInfoSynchroUser = _onInfoSynchroUser;
			getParams = _getParams;
		}

		public void executeOnExecutor(Executor _exeuctor, StructAccount... params) {
			accounts = params;
			start();
		}

		@Override
		public void run() {
			try {
				doInBackground(accounts);
			}catch (Exception _e){
				GestionLog.logWarning("error GetInfoUser.run : "+_e.getMessage());
			}
		}

		protected Boolean doInBackground(StructAccount... _accounts) {
			boolean result = false;
			try{

				if(GestionConnectivity.isConnected(ctx, true)){
					result = true;

					for(StructAccount lAccount : _accounts){
						// In parameter mode the download is written to tmp_params.xml and moved
						// over params.xml only after it parses as valid XML; an invalid download
						// is deleted and params.xml is left as it was.
						InputStream inputStream = GestionWS.getInfoUser(lAccount, SystemInfos.getSerial(ctx), getParams);
						if(getParams){
							if(inputStream != null){
								String pathFileXml = ManageDisk.getPathFile(lAccount.getCtx(), "params.xml"
										, lAccount.getMailNorm()+GestionInfosSynchros.SLASH, TFolder.tfDefault);
								String pathFileXmlTmp = ManageDisk.getPathFile(lAccount.getCtx(), "tmp_params.xml"
										, lAccount.getMailNorm()+GestionInfosSynchros.SLASH, TFolder.tfDefault);
								result = FileHelper.setDataFile(pathFileXmlTmp, FileHelper.convertStreamToString(inputStream), ctx);

								if(result && ParserXMLParams.isValidXml(pathFileXmlTmp)){
									result = FileHelper.moveFile(pathFileXmlTmp, pathFileXml, false);
								}
								else{
									FileHelper.deleteFileIfExist(pathFileXmlTmp);
								}
							}
							else{
								// With no download, success depends only on the stored user-params
								// date equalling -2.
								result = lAccount.getInfosSynchro().getDateUserParams() == -2;
							}
						}
						else{
							// Profile mode: the parsed profile fields are copied in, the edit date
							// is set to now and the account row is saved.
							ParserXMLUser parser = new ParserXMLUser();
							if(parser.readerXML(inputStream)){
								lAccount.copyInfosUser(parser.getInfosUser());
								lAccount.setDateEdit(GestionDate.getTimeToday());
								result = bdd.updateAccount(lAccount);
							}
						}
					}
				}
				else{
					result = true;
				}
			}catch(Exception _e){
				result = false;
				GestionLog.logError("Error StructFacilotab.GetInfoUser.doInBackground: "+_e.getMessage());
			}

			if(onInfoSynchroUser != null){
				onInfoSynchroUser.onTerminate(result, result);
			}

			return result;
		}
	};

	public interface OnEventImportContact{
		void OnStart();
		void OnFinish(List<StructContact> _listNewContacts);
		void OnError();
	}

	public interface OnLoadDatas{
		void onLoaded();
	}

	public interface OnLoadListDatas{
		void onLoaded(List<StructDataMessage> _listDatas);
	}

	public enum TContactSelect{
		tcsAll, tcsMessages, tcsCloseHelping
	}

	/**
	 * One-shot slideshow loader; on a query error it still delivers the possibly empty list,
	 * unless interrupted.
	 */
	private class LoadListDatasDiapo extends Thread{
		private OnLoadListDatas onLoadDatas = null;
		private int nbImgs = 0;

		public LoadListDatasDiapo(OnLoadListDatas _onLoadDatas, int _nbImgs){
			onLoadDatas = _onLoadDatas;
			nbImgs = _nbImgs;
		}

		@Override
		public void run() {
			List<StructDataMessage> listImages = new ArrayList<>();
			try{
				bdd.retrieveNbImagesMail(getMailNorm(), nbImgs, getParams().getParamsPerso().isShowOnlyContact(), true, true, getIdAccount(), listImages);
			}catch(Exception e){
				GestionLog.logError("error LoadListDatasGalery.run : "+e.getMessage());
			}
			if(!isInterrupted() && onLoadDatas != null)
				onLoadDatas.onLoaded(listImages);
		}
	}

	/**
	 * Only contacts with a getIdSkype value are searched. Shortcuts are loaded if none are cached;
	 * a match is a tsCommSkype shortcut whose data equals that id, or a tsCommPhone shortcut whose
	 * data contains the contact's phone. First match wins.
	 */
	public StructShortcut getShortcutContact(StructContact _structContact) {
		StructShortcut result = null;
		if(_structContact != null && _structContact.getIdSkype().length() > 0){
			GestionDatasShortcut gestionDatasShortcut = getGestionDatasShortcuts(null);
			if(gestionDatasShortcut.getListShortcut().size() == 0)
				gestionDatasShortcut.loadListShortcuts(true, null, !getParams().getParamsPerso()
						.isShowEphemeris());
			for (StructShortcut structShortcut : gestionDatasShortcut.getListShortcut()) {
				if((structShortcut.getTypeShortcut() == TShortcut.tsCommSkype && structShortcut.getData().equals(_structContact.getIdSkype()))
						|| (_structContact.getPhone().length() > 0 && structShortcut.getTypeShortcut() == TShortcut.tsCommPhone && structShortcut.getData()
						.contains(_structContact.getPhone()))){
					result = structShortcut;
					break;
				}
			}
		}
		return result;
	}


	/**
	 * Loads shortcuts first when none are cached, so the delete can find the item in the manager's
	 * list.
	 */
	public boolean removeShortcut(StructShortcut structShortcut) {
		GestionDatasShortcut gestionDatasShortcut = getGestionDatasShortcuts(null);
		if(gestionDatasShortcut.getListShortcut().size() == 0)
			gestionDatasShortcut.loadListShortcuts(true, null, !getParams().getParamsPerso()
					.isShowEphemeris());
		return gestionDatasShortcut.deleteShortcut(structShortcut, true, null);
	}

	public boolean isMailTemp(){
		return isMailTemp(ctx);
	}

	public void makeEmailTemp() {
		makeEmailTemp(ctx);
	}

	public Drawable getDrawbleWallpaperGalerySelected(BaseSplitActivity _context){
		return getDrawbleWallpaperGalerySelected(false, _context);
	}

	public Drawable getDrawbleWallpaperGalerySelected(BaseSplitActivity _context, int _width, int _height){
		return getDrawbleWallpaperGalerySelected(false, _context, _width, _height);
	}

	public Drawable getDrawbleWallpaperGalerySelected(boolean _reduc, BaseSplitActivity _context){
		return getDrawbleWallpaperGalerySelected(_reduc, _context, 0, 0);
	}

	/**
	 * Returns null when no wallpaper file exists or decoding throws. Reduced mode makes a 300x200
	 * thumbnail cropped to 90x60. Full mode targets the wallpaper manager's desired size, falling
	 * back to the activity display size, else twice the tablet size resources. The result is
	 * rotated by the angle read from the file.
	 */
	public Drawable getDrawbleWallpaperGalerySelected(boolean _reduc, BaseSplitActivity _context, int _imageWidth, int _imageHeight){
		Drawable drawable = null;
		try{
			File file = new File(getPathWallpaperGalerySelected());
			if(file.exists()){
				if(_reduc){
					drawable = GestionImage.getMiniature(file.getPath(), 300, 200);
					drawable = GestionImage.retrieveImgCrop(drawable, 90, 60, drawable
							.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				}
				else{
					WallpaperManager wallpaperManager = WallpaperManager.getInstance(ctx);

					int widthScreen = wallpaperManager.getDesiredMinimumWidth();
					int heightScreen = wallpaperManager.getDesiredMinimumHeight();

					if(widthScreen <= 0 || heightScreen <= 0){
						if(_context != null){
							Display display = _context.getWindowManager().getDefaultDisplay();

							DisplayMetrics outMetrics = new DisplayMetrics ();
							display.getMetrics(outMetrics);

							widthScreen = outMetrics.widthPixels;
							heightScreen = outMetrics.heightPixels;
						}
						else{
							widthScreen = ctx.getResources().getInteger(R.integer.width_screen_tab)*2;
							heightScreen = ctx.getResources().getInteger(R.integer.height_screen_tab)*2;
						}
					}

					// Stretches one side to match the image shape: a 1200x800 screen (ratio 1.5)
					// with a 1000x1000 image (1.0) gets height 800*1.5/1.0 = 1200, giving a
					// 1200x1200 target.
					if(_imageWidth > 0 && _imageHeight > 0){
						float ratioScreen = (float) widthScreen / (float) heightScreen;
						float ratioImage = (float) _imageWidth / (float) _imageHeight;

						if(ratioImage < ratioScreen)
							heightScreen = Math.round(((float)heightScreen*ratioScreen)/ratioImage);
						else if(ratioImage > ratioScreen)
							widthScreen = Math.round(((float)widthScreen*ratioImage)/ratioScreen);
					}

					drawable = GestionImage.getMiniature(file.getPath(), widthScreen, heightScreen);
					BitmapDrawable bitmapDraw = (BitmapDrawable) drawable;
					drawable = GestionImage.retrieveImgCrop(drawable, widthScreen, heightScreen, bitmapDraw.getBitmap().getWidth(), bitmapDraw.getBitmap().getHeight());
				}

				if(drawable != null){
					drawable = GestionImage.rotate(drawable, GestionImage.getRotationImg(file.getPath()));
				}
			}
		}catch(Exception _e){
			GestionLog.logError("error StructAccount.getDrawbleWallpaperGalerySelected : "+_e.getMessage());
		}
		return drawable;
	}

	/**
	 * Returns null when no path was stored or the preference read throws.
	 */
	public String getPathWallpaperGalerySelected(){
		String path = null;
		try{
			path = SharedInfosPrefs.getData(NAME_BASE_WALLPAPER+getMailNorm(), ctx);
		}catch(Exception _e){
			GestionLog.logError("error StructAccount.getPathWallpaperGalerySelected : "+_e.getMessage());
		}
		return path;
	}

	public void setPathWallpaperGalerySelected(String _path){
		try{
			SharedInfosPrefs.setData(NAME_BASE_WALLPAPER+getMailNorm(), _path, ctx);
		}catch(Exception _e){
			GestionLog.logError("error StructAccount.setPathWallpaperGalerySelected : "+_e.getMessage());
		}
	}

	/**
	 * True only when a path is stored and a file exists there.
	 */
	public boolean existWallpaperGalery(){
		return (getPathWallpaperGalerySelected() != null ? new File(getPathWallpaperGalerySelected()).exists() : false);
	}

	public StructFiltre getFiltreMedia(){
		return filtreMedia;
	}

	private void setFiltreMedia(StructFiltre _filtreMedia){
		filtreMedia = _filtreMedia;
	}

	/**
	 * Clears the gallery list and starts the filter build unless one is running; calls made during
	 * a build are ignored.
	 */
	public void initFiltreMedia(StructFacilotab facilotab) {
		try{
			if(threadInitFiltreMedia == null){
				listImages = null;
				threadInitFiltreMedia = new ThreadInitFiltreMedia(facilotab);
				threadInitFiltreMedia.start();
			}
		}catch(Exception _e){
			GestionLog.logError("error StructAccount.initFiltreMedia : "+_e.getMessage());
		}
	}

	/**
	 * Polls every 200 ms until facilotab has its application list, then loads this account's
	 * applications, builds the type list and publishes the new filter flagged for refresh. The
	 * filter is built in its own object and published only at the end, so queries keep the
	 * previous filter meanwhile.
	 */
	private class ThreadInitFiltreMedia extends Thread{
		private StructFacilotab facilotab = null;
		private StructFiltre filtreMediaTmp = new StructFiltre();
		public ThreadInitFiltreMedia(StructFacilotab _facilotab){
			facilotab = _facilotab;
		}
		@Override
		public void run() {
			try{
				List<TypeApp> listTypedApps = new ArrayList<>();
				while(facilotab.getListApplications().size() == 0){
					sleep(200);
				}
				setListAppTablette(facilotab.getListApplications());
				getGestionDatasApps().loadListApplications(false);
				prepareListTypeApp(listTypedApps);
				filtreMediaTmp.setListTypeApp(listTypedApps);
				setFiltreMedia(filtreMediaTmp);
				getFiltreMedia().setRefresh(true);
			}catch (InterruptedException e) {
				e.printStackTrace();
				GestionLog.logError("error StructAccount.ThreadInitFiltreMedia.run() : "+e.getMessage());
			}
			// The guard field is cleared at the end of every run, including after an interruption.
			interrupt();
			threadInitFiltreMedia = null;
		}

		/**
		 * Runs only when the filter file and the database app list both load. Each of the two
		 * hard-coded package names missing from the database list is added as active when a shown
		 * user application or a shortcut's data matches it; the loops stop once both are present.
		 */
		private void prepareListTypeApp(List<TypeApp> listTypedApps){
			boolean containSkype = false;
			boolean containWhatsapp = false;
			if(filtreMediaTmp.load(getPathFolder())){
				// Récupération de la liste des applications disponibles pour le compte
				if(bdd.getListAppAvailable(listTypedApps, getIdAccount(), true)){
					for(int i=0;listTypedApps.size()>i;i++){
						if(listTypedApps.get(i).getPackageName().equals("com.skype.raider"))
							containSkype = true;
						if(listTypedApps.get(i).getPackageName().equals("com.whatsapp"))
							containWhatsapp = true;
						if(containWhatsapp && containSkype)
							break;
					}

					if(!containSkype || !containWhatsapp){
						// On regarde si elle est dans la liste des applications pour l'utilisateur dans le cas ou elle serait installée
						List<StructApplication> listApps = new ArrayList<>(gestionDatasApplications.getListApps());
						for(int i=0;listApps.size()>i;i++){
							StructApplication structApplication = listApps.get(i);
							if(!containSkype && structApplication.getPackageName().equals("com.skype.raider") && structApplication.isShow()){
								TypeApp typeApp = new TypeApp();
								typeApp.setPackageName("com.skype.raider");
								typeApp.setActif(true);
								listTypedApps.add(typeApp);
								containSkype = true;
							}
							if(!containWhatsapp && structApplication.getPackageName().equals("com.whatsapp") && structApplication.isShow()){
								TypeApp typeApp = new TypeApp();
								typeApp.setPackageName("com.whatsapp");
								typeApp.setActif(true);
								listTypedApps.add(typeApp);
								containWhatsapp = true;
							}
							if(containWhatsapp && containSkype)
								break;
						}
					}
					if(gestionDatasShortcuts != null && (!containSkype || !containWhatsapp)){
						// On regarde si elle est dans la liste des raccourcis pour l'utilisateur dans le cas ou elle serait installée
						for(int i=0;gestionDatasShortcuts.getListShortcut().size()>i;i++){
							StructShortcut structShortcut = gestionDatasShortcuts.getListShortcut().get(i);
							if(!containSkype && structShortcut.getData().equals("com.skype.raider")){
								TypeApp typeApp = new TypeApp();
								typeApp.setPackageName("com.skype.raider");
								typeApp.setActif(true);
								listTypedApps.add(typeApp);
								containSkype = true;
							}
							if(!containWhatsapp && structShortcut.getData().equals("com.whatsapp")){
								TypeApp typeApp = new TypeApp();
								typeApp.setPackageName("com.whatsapp");
								typeApp.setActif(true);
								listTypedApps.add(typeApp);
								containWhatsapp = true;
							}
							if(containWhatsapp && containSkype)
								break;
						}
					}
				}
			}
		};
	}

	/**
	 * Works on the uncached listing: a new feed is inserted, while an equal existing one keeps its
	 * id, activation and creation date and is updated.
	 */
	public boolean addRssMsg(StructInfoRss structInfoRss){
		boolean result = false;
		List<StructInfoRss> listRssInfo = getListRssMsg(false);
		if(!listRssInfo.contains(structInfoRss)){
			result = bdd.addRssAccount(structInfoRss, getIdAccount());
		}else{
			StructInfoRss structInfoExist = listRssInfo.get(listRssInfo.indexOf(structInfoRss));
			structInfoRss.setIdInfoRss(structInfoExist.getIdInfoRss());
			structInfoRss.setActivated(structInfoExist.isActivated());
			structInfoRss.setDateCreated(structInfoExist.getDateCreated());

			result = bdd.updateRssAccount(structInfoRss);
		}
		return result;
	}


	public boolean deleteRssMsg(StructInfoRss structInfoRss) {
		return bdd.deleteRssAccount(structInfoRss);
	}

	public boolean updateActiveRssMsg(StructInfoRss _structInfoRss) {
		return bdd.updateActiveRssAccount(_structInfoRss);
	}

	public List<StructInfoRss> getListRssMsg(){
		return getListRssMsg(true);
	}

	/**
	 * Optionally fills the last message date of each feed, with one extra query per feed.
	 */
	public List<StructInfoRss> getListRssMsg(boolean loadLastDateMsg){
		List<StructInfoRss> listRss = new ArrayList<>();
		if(bdd.getListInfoRss(getIdAccount(), listRss)){
			if(loadLastDateMsg){
				for (StructInfoRss lStructInfoRss : listRss) {
					bdd.getLastDateMessageRss(getIdAccount(), lStructInfoRss);
				}
			}
		}
		return listRss;
	}

	/**
	 * Works on a copy of the given feed. A new feed is dated one hour before now and added to the
	 * cache only after the insert succeeds. An existing one keeps its id, activation and date; the
	 * cached entry takes the new encoding and categories, and an order of 0 becomes its list
	 * position plus one, e.g. index 2 gives 3.
	 */
	public boolean addRssInfo(StructInfoRss _structInfoRss){
		boolean result = false;
		List<StructInfoRss> listInfos = getListRssInfos();
		StructInfoRss structInfoRss = new StructInfoRss(_structInfoRss);

		if(!listInfos.contains(structInfoRss)){
			structInfoRss.setDateCreated(GestionDate.getTimeToday() - GestionDate.NB_MILLISECONDE_PER_HOUR);
			result = bdd.addRssAccount(structInfoRss, getIdAccount());
			if(result){
				listInfos.add(structInfoRss);
			}
		}else{
			StructInfoRss structInfoExist = listInfos.get(listInfos.indexOf(structInfoRss));
			structInfoRss.setIdInfoRss(structInfoExist.getIdInfoRss());
			structInfoRss.setActivated(structInfoExist.isActivated());
			structInfoRss.setDateCreated(structInfoExist.getDateCreated());

			structInfoExist.setEncoding(structInfoRss.getEncoding());
			structInfoExist.setId_category(structInfoRss.getId_category());
			structInfoExist.setId_category_parent(structInfoRss.getId_category_parent());

			if(structInfoExist.getOrder() == 0){
				structInfoRss.setOrder(listInfos.indexOf(structInfoRss)+1);
				structInfoExist.setOrder(structInfoRss.getOrder());
			}
			else{
				structInfoRss.setOrder(structInfoExist.getOrder());
			}

			result = bdd.updateRssAccount(structInfoRss);
		}
		return result;
	}


	/**
	 * Removes from the cache before deleting the row, so the cache changes even when the delete
	 * fails.
	 */
	public boolean deleteRssInfo(StructInfoRss structInfoRss) {
		getListRssInfos().remove(structInfoRss);
		return bdd.deleteRssAccount(structInfoRss);
	}

	public boolean updateActiveRssInfo(StructInfoRss _structInfoRss) {
		return bdd.updateActiveRssAccount(_structInfoRss);
	}

	public int getIdCatParentRssInfos(int _idCatParent) {
		return bdd.getCatParent(getIdAccount(), TMessage.tmRssInfo, _idCatParent);
	}

	public List<StructInfoRss> getListRssInfos() {
		if(listRssInfos.size() == 0){
			List<StructInfoRss> listRss = new ArrayList<>();
			if(bdd.getListInfoRss(getIdAccount(), listRss, TMessage.tmRssInfo, -1)){
				listRssInfos.addAll(listRss);
			}
		}
		return listRssInfos;
	}

	public List<StructInfoRss> getListRssInfos(int _idCatParent) {
		return getListRssInfos(_idCatParent, false);
	}

	/**
	 * Returns the direct children of a category, optionally only activated ones; folders are kept
	 * only when they have at least one child passing the same filter, checked recursively. Results
	 * are sorted.
	 */
	public List<StructInfoRss> getListRssInfos(int _idCatParent, boolean onlyActive) {
		List<StructInfoRss> listRssLoad = getListRssInfos();
		List<StructInfoRss> listRssUser = new ArrayList<>();

		for (StructInfoRss structInfoRss : listRssLoad) {
			if(structInfoRss.getId_category_parent() == _idCatParent){
				if(!onlyActive || structInfoRss.isActivated()){
					if(structInfoRss.isFolder()){
						if(getListRssInfos(structInfoRss.getId_category(), onlyActive).size() > 0){
							listRssUser.add(structInfoRss);
						}
					}
					else{
						listRssUser.add(structInfoRss);
					}
				}
			}
		}

		Collections.sort(listRssUser);

		return listRssUser;
	}

	/**
	 * Adds the unseen count of the given item and of its children; a null item starts from the
	 * root category 0, and items with category 0 are not searched for children.
	 */
	public int getNbUnseenRssInfos(StructInfoRss structInfoRss, StructInfoRss.OnEventRss onEventRss, boolean onlyActive) {
		int result = 0;
		if(structInfoRss != null){
			result += structInfoRss.getUnseen(onEventRss);
		}

		if(structInfoRss == null || structInfoRss.getId_category() != 0){
			List<StructInfoRss> listStructInfoRsss = (structInfoRss == null ? getListRssInfos(0, onlyActive) : getListRssInfos(structInfoRss.getId_category(), onlyActive));

			for (StructInfoRss lStructInfoRss : listStructInfoRsss) {
				if(!onlyActive || lStructInfoRss.isActivated()){
					result += lStructInfoRss.getUnseen(onEventRss);

					if(lStructInfoRss.getId_category() != 0){
						result += getNbUnseenRssInfos(lStructInfoRss, onEventRss, onlyActive);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Reloads both managers, then returns the user's applications plus applications named by tsApp
	 * shortcuts, skipping ones already present by equals.
	 */
	public List<StructApplication> getListAppsUser(){
		List<StructApplication> listApps = new ArrayList<>();
		GestionDatasApplications gestionApps = getGestionDatasApps();
		gestionApps.loadListApplications(false);
		listApps.addAll(gestionApps.getListApps());

		GestionDatasShortcut gestionDatasShortcut = getGestionDatasShortcuts(null);
		gestionDatasShortcut.loadListShortcuts(false, null, !getParams().getParamsPerso().isShowEphemeris());
		List<StructShortcut> listShortcut = gestionDatasShortcut.getListShortcut();
		if(listShortcut.size() > 0){
			// Ajout des applications présentes en raccourci
			for (StructShortcut structShortcut : listShortcut) {
				if(structShortcut.getTypeShortcut() == TShortcut.tsApp){
					StructApplication application = ManagerPackageInfo.getAppInfo(ctx, structShortcut.getData());
					if(application != null && !listApps.contains(application))
						listApps.add(application);
				}
			}
		}
		return listApps;
	}

	/**
	 * Editing is allowed when the settings permit adding contacts or no parameter password is
	 * required.
	 */
	public boolean canEditContact(ManagerInterface _managerInterface){
		return getParams().getParamsPerso().isPermitAddDest() || !_managerInterface.needPasswordParams(this, false);
	}

	public void removeDummy(){}

	/**
	 * Deletes the thumbnail and image files. Items with a UID other than empty or "0" are only
	 * marked deleted in the database, while others lose their row. The result is whatever the last
	 * step that ran returned. Items from this app's market package trigger a filter rebuild.
	 */
	public boolean removePhotoVideo(StructDataMessage _image, StructFacilotab _facilotab){
		boolean result = false;
		if(_image != null){
			File fileMiniature = new File(_image.getPathImgMiniature());
			if(fileMiniature.exists())
				result = fileMiniature.delete();
			File fileImage = new File(_image.getPathImg());
			if(fileImage.exists())
				result = fileImage.delete();
			// Un media issu d'un message est seulement marqué comme supprimé
			if(_image.getUID().length() != 0 && !_image.getUID().equals("0")){
				_image.setDeleted(true);
				bdd.updateImageMail(_image);
			}
			else
				result = bdd.deleteMailData(_image.getIdData(), getIdAccount());
			if(_image.getTypeSource().equals("com.bratator.FacilotabS.market"))
				initFiltreMedia(_facilotab);
		}
		return result;
	}

	public StructInfoMessage getMessageInfos(String _uid, String _mailBox, long _idAccount){
		StructInfoMessage infoMessage = new StructInfoMessage();
		return (!bdd.getMessageInfos(infoMessage, _idAccount, _uid, _mailBox) ? null : infoMessage);
	}

	public void updateStatusMessage(StructMessage.TStatusMessage _status, long _idInfoMessage){
		bdd.updateStatusMsgInfo(_status, _idInfoMessage);
	}

	/**
	 * Tells the overlay service whether home access is active, as an action intent with a boolean
	 * extra.
	 */
	public void sendInfoCanActiveHomeAccess(){
		try{
			Intent intent = new Intent(ctx, OverlayService.class);
			intent.setAction(ctx.getString(R.string.CMD_HOME_ACCESS));
			intent.putExtra(ctx.getString(R.string.DATA_HOME_ACCESS), getParams().getParamsPerso().isActiveHomeAccess());
			ctx.startService(intent);
		}catch(Exception _e){
			GestionLog.logError("StructAccount.sendInfoCanActiveHomeAccess : "+_e.getMessage());
			_e.printStackTrace();
		}
	}

	public void sendInfoRestartControleHomeAccess(){
		Intent intent = new Intent(ctx, OverlayService.class);
		intent.setAction(ctx.getString(R.string.CMD_HOME_ACCESS_RESTART_CONTROL));
		ctx.startService(intent);
	}

	/**
	 * Writes one '|' separated line to infos.txt in the base folder: email, text size, zoom, web
	 * package, level, scrollbar, wallpaper type, read help, hide fast scrollbar, right scrollbar,
	 * language, block touch, block internet move, show print, favourite icon count and favourites
	 * mode. Booleans are written as "1" or "0"; readers depend on this order.
	 */
	public boolean prepareFileInfos(){
		StructParamsGlobal.StructParamsPerso paramsPerso = getParams().getParamsPerso();
		String infos = getEmail()+"|"+paramsPerso.getTextSize()+"|"+paramsPerso.getZoomInternet()
				+"|"+paramsPerso.getPackageWeb()+"|"+paramsPerso.getLevel()
				+"|"+(paramsPerso.isActiveScrollBar() ? "1" : "0")+"|"+paramsPerso.getTypeFondEcran()
				+"|"+(paramsPerso.isActiveReadHelp() ? "1" : "0")
				+"|"+(paramsPerso.isHideFastScrollbar() ? "1" : "0")
				+"|"+(paramsPerso.isRightVertScrollbar() ? "1" : "0")+"|"+getLangFacilotab()
				+"|"+(paramsPerso.isNeedBlockTouch() ? "1" : "0")
				+"|"+(paramsPerso.isBlockMoveInternet() ? "1" : "0")
				+"|"+(paramsPerso.isShowPrint() ? "1" : "0")+"|"+paramsPerso.getNbIconFavWeb()
				+"|"+paramsPerso.getModeActionFavorisWeb().toInt();
		return FileHelper.setDataFile(ManageDisk.getPathFile(ctx, "infos.txt", null, TFolder.tfDefault), infos, ctx);
	}

	/**
	 * Writes "duration|ringtone|volume" to agenda/ringtone.txt.
	 */
	public boolean prepareFileAgendaInfo(){
		StructParamsGlobal.StructParamsPerso paramsPerso = getParams().getParamsPerso();
		return FileHelper.setDataFile(ManageDisk.getPathFile(ctx, "ringtone.txt", "agenda/", TFolder.tfDefault),
				paramsPerso.getDurationRingtone()+"|"+paramsPerso.getRingtone()+"|"+paramsPerso.getVolumeRingtone(), ctx);
	}

	public String getSignature(){
		return FileHelper.getDatasFile(ManageDisk.getFile(ctx, "signature.txt", getMailNorm()+"/", TFolder.tfDefault), ctx);
	}

	public boolean setSignature(String _signature){
		return FileHelper.setDataFile(ManageDisk.getPathFile(ctx, "signature.txt", getMailNorm()+"/", TFolder.tfDefault), _signature, ctx);
	}

	/**
	 * Writes both times with ':' replaced by '-' and joined by ';', e.g. "08:30" and "10:00" give
	 * "08-30;10-00".
	 */
	public boolean prepareFileReveil(){
		return FileHelper.setDataFile(ManageDisk.getPathFile(ctx, "alarm.serial", getMailNorm()+"/", TFolder.tfAlarm),
				getParams().getParamsPerso().getTimeStartNotif().replace(":", "-")+";"
				+getParams().getParamsDiapo().getTimeBegin().replace(":", "-"), ctx);
	}

	/**
	 * Forces getListContacts to rebuild the cache from the database on its next call.
	 */
	public void initInfosContacts() {
		listContacts = null;
	}

	/**
	 * Creates the favourites manager if needed and reloads its list; any failure leaves it null.
	 */
	public void initInfosFavsWeb() {
		try{
			if(gestionFavoriWeb == null){
				gestionFavoriWeb = new GestionFavoriWeb(ctx, this);
			}
			gestionFavoriWeb.loadListWebs(true);
		}catch(Exception _e){
			GestionLog.logError("StructAccount.initInfosFavsWeb : "+_e.getMessage());
			gestionFavoriWeb = null;
		}
	}

	/**
	 * Marks the old manager as not loaded, then replaces it with a fresh one without a listener.
	 */
	public void reloadInfosApps() {
		if(gestionDatasApplications != null){
			gestionDatasApplications.setIsLoaded(false);
		}
		gestionDatasApplications = new GestionDatasApplications(getListAppTablette(), ctx, this, null);
	}

	/**
	 * Same reset as reloadInfosApps, for the shortcut manager.
	 */
	public void reloadInfosShortcut() {
		if(gestionDatasShortcuts != null){
			gestionDatasShortcuts.setIsLoaded(false);
		}
		gestionDatasShortcuts = new GestionDatasShortcut(getListAppTablette(), ctx, this);
	}

	/**
	 * Adds each default shortcut to the manager, then resets the shortcut sync date to 0 and saves
	 * it.
	 */
	public void setDefaultShortcut() {
		List<StructShortcut> listShrotcuts = getListDefaultShortcut(ctx, isMailDemo());

		GestionDatasShortcut gestionDatasShortcut = getGestionDatasShortcuts(null);

		for (StructShortcut structShortcut : listShrotcuts) {
			gestionDatasShortcut.addShortcut(structShortcut, false, null);
		}

		StructInfosSynchros structInfosSynchros = getInfosSynchro();
		structInfosSynchros.setDateShortcut(0);
		saveInfosSynchro(structInfosSynchros);
	}

	/**
	 * Builds the home shortcuts in display order, each stamped with today's time; the games entry
	 * is added only when the showGamesDefault boolean resource is true.
	 */
	public static List<StructShortcut> getListDefaultShortcut(Context context, boolean _isDemo){
		List<StructShortcut> listShrotcuts = new ArrayList<>();

		StructShortcut structShortcut = new StructShortcut();
		structShortcut.setLibelle(context.getString(R.string.txt_btn_home_contact));
		structShortcut.setTypeShortcut(TShortcut.tsContactsF);
		structShortcut.setDateEdit(GestionDate.getTimeToday());
		listShrotcuts.add(structShortcut);

		structShortcut = new StructShortcut();
		structShortcut.setLibelle(context.getString(R.string.message));
		structShortcut.setTypeShortcut(TShortcut.tsMessageF);
		structShortcut.setDateEdit(GestionDate.getTimeToday());
		listShrotcuts.add(structShortcut);

		structShortcut = new StructShortcut();
		structShortcut.setLibelle(context.getString(R.string.galery));
		structShortcut.setTypeShortcut(TShortcut.tsGaleryF);
		structShortcut.setDateEdit(GestionDate.getTimeToday());
		listShrotcuts.add(structShortcut);

		structShortcut = new StructShortcut();
		structShortcut.setLibelle(context.getString(R.string.application));
		structShortcut.setTypeShortcut(TShortcut.tsAppsF);
		structShortcut.setDateEdit(GestionDate.getTimeToday());
		listShrotcuts.add(structShortcut);

		structShortcut = new StructShortcut();
		structShortcut.setLibelle(context.getString(R.string.internet));
		structShortcut.setTypeShortcut(TShortcut.tsWebF);
		structShortcut.setDateEdit(GestionDate.getTimeToday());
		listShrotcuts.add(structShortcut);

		if(ManagerInterface.getBoolFromId(R.bool.showGamesDefault, context)) {
			structShortcut = new StructShortcut();
			structShortcut.setLibelle(context.getString(R.string.jeux));
			structShortcut.setTypeShortcut(TShortcut.tsGamesF);
			structShortcut.setDateEdit(GestionDate.getTimeToday());
			listShrotcuts.add(structShortcut);
		}

		structShortcut = new StructShortcut();
		structShortcut.setLibelle(context.getString(R.string.txt_btn_home_information));
		structShortcut.setTypeShortcut(TShortcut.tsInformationF);
		structShortcut.setDateEdit(GestionDate.getTimeToday());
		listShrotcuts.add(structShortcut);

		structShortcut = new StructShortcut();
		structShortcut.setLibelle(context.getString(R.string.btn_accueil_agenda));
		structShortcut.setTypeShortcut(TShortcut.tsAgendaF);
		structShortcut.setDateEdit(GestionDate.getTimeToday());
		listShrotcuts.add(structShortcut);

		return listShrotcuts;
	}

	/**
	 * Always replaces the favourites manager; a constructor failure leaves it null.
	 */
	public void initializeDatas(){
		try{
			gestionFavoriWeb = new GestionFavoriWeb(ctx, this);
		}catch(Exception _e){
			GestionLog.logError("StructAccount.initializeDatas : "+_e.getMessage());
			gestionFavoriWeb = null;
		}
	}

	/**
	 * Writes one file per mail contact in SendMail/, named "<millis>_<n>.txt", stepping n past
	 * existing files: if "1700_0.txt" exists, the first becomes "1700_1.txt". One address object
	 * is rewritten for each contact before saving. Phone contacts go through sendMessageSim and
	 * chat contacts through the interface, which must then be non-null. A message without account
	 * id takes the principal's; the loop stops at the first failure.
	 */
	public boolean prepareForSendMessage(StructMessage _structMessage, List<StructContact> _listContactsDest, ManagerInterface _managerInterface){
		boolean result = false;
		try{
			String pathFolder = ManageDisk.getPathFile(ctx, null, "SendMail/", TFolder.tfDefault);

			String name = GestionDate.getTimeToday()+"";

			int idMsg = 0;

			InternetAddress destinataire = new InternetAddress();
			_structMessage.setTo(new ArrayList<InternetAddress>());
			_structMessage.addTo(destinataire);
			result = true;
			for (StructContact structContact : _listContactsDest) {
				String pathFile = pathFolder+name+"_"+idMsg+".txt";

				File file = new File(pathFile);
				while(file.exists()){
					pathFile = pathFolder+name+"_"+(++idMsg)+".txt";
					file = new File(pathFile);
				}
				destinataire.setAddress(structContact.getEmail());
				destinataire.setPersonal((structContact.getFirstName()+" "+structContact.getLastName()).trim());

				_structMessage.setDate(GestionDate.getDateNow());
				if(_structMessage.getIdAccount() == 0)
					_structMessage.setIdAccount(getAccountMailPrincipal().getIdAccount());
				if(structContact.getTypeSenderContact() == StructContact.typeSender.tsPhone)
					result = sendMessageSim(_structMessage, structContact, _managerInterface);
				else if(structContact.getTypeSenderContact() == StructContact.typeSender.tsSkype){
					StructDataSkype dataSkype = new StructDataSkype(_managerInterface.getContextInterface());
					dataSkype.setSkypeUser(structContact.getIdSkype());

					result = _managerInterface.getFacilotab().getGestionSkype().startConversation(dataSkype,
							_structMessage.getText().trim(), _managerInterface.getActivityMain());
				}
				else{
					result = _structMessage.saveToFile(file, true);
				}
				if(!result)
					break;
				idMsg++;
			}

		}catch(Exception _e){
			result = false;
			GestionLog.logError("error StructAccount.prepareForSendMessage : "+_e.getMessage());
		}

		return result;
	}

	/**
	 * Subject and text are joined by a newline. With no attachments, or when isHelium is true, the
	 * text goes out as SMS; otherwise attachments go as MMS. When isHelium is true and attachments
	 * exist, a dialog is shown instead of sending them.
	 */
	private boolean sendMessageSim(StructMessage _structMessage, StructContact _structContact, ManagerInterface _managerInterface){
		boolean result = false;
		try{
			String text = _structMessage.getSubject()+"\n"+_structMessage.getText();
			text = text.trim();
			if(_structMessage.getListDatas().size() == 0 || ManagerPackageInfo.isHelium()){
				result = GestionMessage.sendDatasSms(ctx, _structContact.getPhone(), text);
				if(ManagerPackageInfo.isHelium() && _structMessage.getListDatas().size() > 0 && _managerInterface != null){
					prepareMsgHeliumMMS(_managerInterface);
				}
			}
			else{
				result = GestionMessage.sendDatasMms(ctx, _structContact.getPhone(), text, _structMessage.getListDatas());
			}
		}catch(Exception _e){
			result = false;
			GestionLog.logError("error StructAccount.sendMessageSim : "+_e.getMessage());
		}
		return result;
	}

	private void prepareMsgHeliumMMS(ManagerInterface _managerInterface) {
		HashMap<Integer, Integer> mapResput = new HashMap<>();

		mapResput.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);

		_managerInterface.showMessage(null, _managerInterface.getStringFromId(R.string.text_message_mms_helium), mapResput,
				null, false, false);
	}


	/**
	 * Lets parameter loading apply the default contact actions to this account's contacts.
	 */
	private class EventParams implements StructParamsGlobal.OnEventParams{
		@Override
		public void OnLoadDefaultActionsCtc(StructParamsGlobal.StructParamsPerso _structParamsPerso) {
			loadDefaultActionsForContacts(_structParamsPerso);
		}
	}

	public StructInfosSynchros getInfosSynchro() {
		return getInfosSynchro(false);
	}

	/**
	 * When no sync record exists, a new one is created with the contact and web dates set from the
	 * account's sync date and inserted; the result becomes the cached record either way.
	 */
	public StructInfosSynchros getInfosSynchro(boolean force) {
		if(infosSynchros == null || infosSynchros.getIdInfosSynchro() == 0 || force){
			StructInfosSynchros infos = new StructInfosSynchros();
			if(!bdd.getInfosSynchro(getIdAccount(), infos)){
				infos.setDateContacts(getDateSynchronisation());
				infos.setDateWeb(getDateSynchronisation());
				bdd.addInfosSynchro(getIdAccount(), infos);
			}
			infosSynchros = infos;
		}
		return infosSynchros;
	}

	public boolean saveInfosSynchro(StructInfosSynchros _infos) {
		return bdd.updateInfosSynchro(_infos);
	}

	public List<StructApplication> getListAppTablette() {
		return listAppsTablette;
	}

	public void setListAppTablette(List<StructApplication> listAppsTablette) {
		this.listAppsTablette = listAppsTablette;
	}

	public boolean existDataWithUID(String _uid) {
		return bdd.existDataWithUID(getIdAccount(), _uid);
	}

	/**
	 * The account row is saved and the user info uploaded only when the account has a database id.
	 */
	public void setLangSystem(String lang){
		setLang(lang);
		if(getIdAccount() != 0){
			bdd.updateAccount(this);
			synchroUser(false);
		}
	}

	/**
	 * Rewrites infos.txt first because the language is one of its fields, then saves and syncs
	 * only accounts with a database id.
	 */
	public void setLangFacilotabApp(String lang){
		setLangFacilotab(lang);
		prepareFileInfos();
		if(getIdAccount() != 0){
			bdd.updateAccount(this);
			synchroUser(false);
		}
	}

	/**
	 * A disabled waiting mode sets the screen timeout to Integer.MAX_VALUE; otherwise the
	 * configured inactivity time is used.
	 */
	public void controleParamsImportant(ManagerInterface mi) {
		try{
			if(getParams().getParamsPerso().getActiveTimeHW() == TActiveWaiting.tawDesactiver)
				ManagerSystem.setTimeOut(Integer.MAX_VALUE, ctx);
			else
				ManagerSystem.setTimeOut(getParams().getParamsPerso().getTimeInactivity(), ctx);
		}catch(Exception e){
			GestionLog.logError("error StructAccount.controleParamsImportant : "+e.getMessage());
		}
	}

	public void loadDefaultActionsForContacts(){
		loadDefaultActionsForContacts(getParams().getParamsPerso());
	}

	/**
	 * Iterates over a copy because updateContact re-sorts the cache. Each contact gets the default
	 * actions and is saved locally; the last contact is then saved once more with sync on. An
	 * empty list does nothing.
	 */
	private void loadDefaultActionsForContacts(StructParamsGlobal.StructParamsPerso _structParamsPerso){
		try{
			StructContact tmpContact = null;
			List<StructContact> listData = new ArrayList<>(getListContacts());
			for (StructContact structData : listData) {
				tmpContact = structData;
				tmpContact.setListActionSelected(_structParamsPerso.getListCtcActionDefault());
				updateContact(structData, false);
			}
			if(tmpContact != null)
				updateContact(tmpContact);
		}catch(Exception e){
			GestionLog.logError("StructAccount.loadDefaultActionsForContacts : "+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Returns 12 whatever the parameters hold.
	 */
	public int getMaxShortcut() {
		getParams().getParamsPerso().isShowEphemeris();
		return 12;
	}
}
