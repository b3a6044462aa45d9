/*
 * Keeps an in-memory, sorted list of web favorites for one account, backed by FavorisWebBdd for
 * storage and GestionFavWebSync for sending changes to sync. loadListWebs fills the list from the
 * store and caches it. The cache is reused until a forced load, a change of showAll or parent, a
 * pending store update, or the file-change callback setting forceReloadInfo. The add, modify,
 * delete and move methods update the list and write to the store. When asked to synchronize, and
 * the account is neither demo nor temporary, they also queue the same change for sync.
 */
package com.bratator.utils.FavorisWeb;

import android.content.Context;

import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.utils.FileObserverCustom;
import com.bratator.utils.GestionDate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GestionFavoriWeb {
	
	private Context context = null;
	
	private List<StructFavoriWeb> listWebs = null;
	private boolean isLoaded = false;
	/**
	 * Set by the file observer callback, it makes isLoaded report false and makes loadListWebs()
	 * force a reload; each local add, modify or delete clears it again.
	 */
	private boolean forceReloadInfo = false;
	private FileObserverCustom fileObserver = null;
	private String pathCurrent = null;
	/**
	 * Parameters of the last load, compared with each new request to decide whether the cached
	 * list still matches.
	 */
	private boolean allLoaded = false;
	private StructFavoriWeb sfwParent = null;
	
	private FavorisWebBdd bddWeb = null;
	private GestionFavWebSync gestionFavWebSync = null;
	private StructAccount structAccount;
	
	public GestionFavoriWeb(Context ctx, StructAccount structAccount) throws Exception {
		context = ctx;
		listWebs = new ArrayList<StructFavoriWeb>();
		this.structAccount = structAccount;
		bddWeb = new FavorisWebBdd(ctx,structAccount);
		gestionFavWebSync = new GestionFavWebSync(structAccount, context);
	}

	/**
	 * True only when the cache was built with the same showAll flag and the very same parent
	 * instance (reference comparison), no reload was flagged, and the store reports no pending
	 * update.
	 */
	public boolean isLoaded(boolean all, StructFavoriWeb sfwParent) {
		return isLoaded 
				&& !forceReloadInfo
				&& (all == allLoaded)
				&& this.sfwParent == sfwParent
				&& !bddWeb.existUpdate();
	}
	
	public boolean needReload() {
		return forceReloadInfo;
	}
	
	/**
	 * Repeats the last load with force, keeping its showAll and parent; returns false without
	 * touching the store if nothing was loaded yet.
	 */
	public boolean reload() {		
		return isLoaded? loadListWebs(true, allLoaded, sfwParent) : false;
	}

	public void synchroniser(GestionFavWebSync.TSynchro typeSynchro, GestionFavWebSync.OnInfoSynchronisation infoSynchronisation, boolean exec) {
		gestionFavWebSync.synchroniser(typeSynchro, infoSynchronisation, exec);
	}

	/**
	 * Forces a reload only when the file observer flagged a change; otherwise the cache is kept if
	 * it still matches an all-items load with no parent.
	 */
	public boolean loadListWebs() {
		return loadListWebs(forceReloadInfo);
	}
	
	private void startWatchFile(String pathToDirectory) {
		if (fileObserver != null) {
			fileObserver.setEnableWatching(false);
		}
		fileObserver = new FileObserverCustom(pathToDirectory, new OnChangeFileCustom(this), null);
		fileObserver.setEnableWatching(true);
	}
	
	public boolean loadListWebs(boolean force) {
		return loadListWebs(force, true, null);
	}

	public boolean existFavWeb(StructFavoriWeb sfwParent) {
		return bddWeb.existFavWeb(sfwParent);
	}

	/**
	 * With force, isLoaded is cleared first, so a failed store read leaves the result false. The
	 * requested parent is kept only if the store still holds it; otherwise the load uses a null
	 * parent.
	 */
	public boolean loadListWebs(boolean force, boolean showAll, StructFavoriWeb sfwParent) {
		if (force) {
			isLoaded = false;
		}
		
		// Items are read into a separate list so that listWebs, cleared just below, only receives
		// them when the store read succeeds; on failure the cache stays empty.
		List<StructFavoriWeb> listWeb2 = new ArrayList<StructFavoriWeb>();
		
		if (force || !isLoaded 
				|| (showAll != allLoaded)
				|| this.sfwParent != sfwParent
				|| bddWeb.existUpdate()
				) {
			
			listWebs.clear();
			allLoaded = showAll;
			if (sfwParent != null && bddWeb.existFavWeb(sfwParent)) {
				this.sfwParent = sfwParent;
			} else {
				this.sfwParent = null;
			}
			
			if (showAll) {
				isLoaded = bddWeb.initListFavWeb(listWeb2);
			} else {
				isLoaded = bddWeb.initListFavWeb(listWeb2, this.sfwParent);
			}
			
			if (isLoaded) {
				listWebs.addAll(listWeb2);
				// Sorting uses StructFavoriWeb's natural ordering, so getWeb positions follow that
				// order, not store order.
				Collections.sort(listWebs);
			}
		} 

		return isLoaded;
	}

	/**
	 * Returns null for a position past the end; a negative position is not checked and makes get
	 * throw.
	 */
	public StructFavoriWeb getWeb(int position) {
		return (listWebs.size()>position) ?listWebs.get(position):null;
	}
	
	public int getCountFav() {
		return listWebs.size();
	}
	
	/**
	 * Returns the live list, not a copy, so callers see and can change the cached state.
	 */
	public List<StructFavoriWeb> getListFavs() {
		return listWebs;
	}
	
	public boolean deleteFav(StructFavoriWeb favoriWeb) {
		return deleteFav(favoriWeb, true);
	}
	
	public boolean deleteFav(StructFavoriWeb favoriWeb, boolean synchronize) {
		return deleteFav(favoriWeb, synchronize, true);
	}
	
	public boolean deleteFav(StructFavoriWeb favoriWeb, boolean synchronize, boolean reorder) {
		boolean result=true;
		
		int mapPos;
		// Both equality and an identical id are required; an element that is equal but has another
		// id is left alone, and the call returns true.
		if(listWebs.contains(favoriWeb) && (listWebs.get(listWebs.indexOf(favoriWeb)).getIdWeb() == favoriWeb.getIdWeb())){			
			// The index is captured before removal so the loop below can shift every following
			// item's order down by one, e.g. deleting index 2 of 5 decrements the items that move
			// to indexes 2 and 3.
			mapPos = listWebs.indexOf(favoriWeb);
			listWebs.remove(favoriWeb);
			result=bddWeb.deleteFavWeb(favoriWeb.getIdWeb());
			favoriWeb.removeIconIfNeeded(context);
			forceReloadInfo=false; // Evite que le fileobservator relance le chargement du fichier
			if (synchronize && (!structAccount.isMailDemo() && !structAccount.isMailTemp()) ) {
				gestionFavWebSync.removeFavs(favoriWeb);
			}
			if (reorder && mapPos<listWebs.size()) {
				for(int i = mapPos; i < listWebs.size(); i++){ //on decale l'ordre des favs suivants
					StructFavoriWeb fav = listWebs.get(i);
					fav.setOrdre(fav.getOrdre() - 1);
					bddWeb.updateFavWeb(fav);
					if (synchronize && (!structAccount.isMailDemo() && !structAccount.isMailTemp()) ) {
						gestionFavWebSync.updateFav(fav);
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * The probe object is built from the url alone, so a match depends on how
	 * StructFavoriWeb.equals compares entries.
	 */
	public boolean isUrlFavorite(String url) {
		StructFavoriWeb favoriteWeb = new StructFavoriWeb(url, "");
		List<StructFavoriWeb> listFavoris = getListFavs();
		return listFavoris.contains(favoriteWeb);
	}
	
	public void moveLowFav(StructFavoriWeb favoriFrom){
		if(listWebs.contains(favoriFrom) && listWebs.indexOf(favoriFrom)<listWebs.size()-1) {
			
			StructFavoriWeb favoriTo = listWebs.get(listWebs.indexOf(favoriFrom)+1);
			StructFavoriWeb fav1 = listWebs.get(listWebs.indexOf(favoriFrom));
			
			// When neighbours share one order value a swap would change nothing, so every item is
			// first renumbered 1..n by list position and saved; the swap then exchanges distinct
			// values.
			if(favoriTo.getOrdre() == fav1.getOrdre()){//dans ce cas on reajuste les ordres des lignes
				for(int i=0; i<listWebs.size(); i++){
					StructFavoriWeb fav2=listWebs.get(i);
					fav2.setOrdre(i + 1);
					modifierFav(fav2);
				}
			}
			
			int i = favoriTo.getOrdre();
			favoriTo.setOrdre(fav1.getOrdre());
			fav1.setOrdre(i);
			
			// The target index is evaluated before the removal: for an item at index 3 the target
			// is 4, and after removal shifts the next item to 3, inserting at 4 puts the moved
			// item just after it.
			listWebs.add(listWebs.indexOf(favoriFrom)+1, listWebs.remove(listWebs.indexOf(favoriFrom)));
			modifierFav(favoriTo);
			modifierFav(fav1);
		}
	}
	
	public void moveTopFav(StructFavoriWeb favoriFrom) {
		if(listWebs.contains(favoriFrom) && listWebs.indexOf(favoriFrom)>0) {
			StructFavoriWeb favoriTo = listWebs.get(listWebs.indexOf(favoriFrom)-1);
			StructFavoriWeb fav1 = listWebs.get(listWebs.indexOf(favoriFrom));
			
			if(favoriTo.getOrdre() == fav1.getOrdre()){//dans ce cas on reajuste les ordres des lignes
				for(int i=0; i<listWebs.size(); i++){
					StructFavoriWeb fav2=listWebs.get(i);
					fav2.setOrdre(i + 1);
					modifierFav(fav2);
				}
			}
			
			int i = favoriTo.getOrdre();
			favoriTo.setOrdre(fav1.getOrdre());
			fav1.setOrdre(i);
			
			// Same evaluation order as in moveLowFav: for index 3 the target is 2, so the item
			// lands just before its former predecessor.
			listWebs.add(listWebs.indexOf(favoriFrom)-1, listWebs.remove(listWebs.indexOf(favoriFrom)));
			modifierFav(favoriTo);
			modifierFav(fav1);
		}
	}
	
	public boolean modifierFav(StructFavoriWeb favoriWeb) {
		return modifierFav(favoriWeb, true);
	}
	
	/**
	 * Only synchronized edits refresh the edit date; store-only edits, such as those readerXML
	 * makes, keep the incoming date.
	 */
	public boolean modifierFav(StructFavoriWeb favoriWeb, boolean synchronize) {
		boolean result = true;
			if(synchronize) {
				favoriWeb.setDate_edit(GestionDate.getTimeToday());
			}
			result = bddWeb.updateFavWeb(favoriWeb);
			forceReloadInfo=false; // Evite que le fileobservator relance le chargement du fichier
			if(synchronize && (!structAccount.isMailDemo() && !structAccount.isMailTemp()) ) {
				addParentIfNeeded(favoriWeb);
				gestionFavWebSync.updateFav(favoriWeb);
			}
		return result;
	}

	/**
	 * Recurses to the top of the parent chain before queuing, so each folder is queued before its
	 * children.
	 */
	private void addParentIfNeeded(StructFavoriWeb favoriWeb) {
		if (favoriWeb.getParent()!= null) {
			addParentIfNeeded(favoriWeb.getParent());
			gestionFavWebSync.updateFav(favoriWeb.getParent());
		}
	}

	public boolean addFav(StructFavoriWeb favoriWeb) {
		return addFav(favoriWeb, true);
	}
	
	/**
	 * With synchronize, the order is set one past the current maximum in the parent folder, so the
	 * item is appended last. Without it, the incoming order is kept. A zero edit date becomes now.
	 * The item is appended unsorted, so the cache order may differ from a fresh load.
	 */
	public boolean addFav(StructFavoriWeb favoriWeb, boolean synchronize){
		boolean result=true;
		
		if (synchronize) {
			favoriWeb.setOrdre(bddWeb.getOrdreMaxFavorisInFolder(favoriWeb.getParent())+1);
		}
		
		listWebs.add(favoriWeb);
		if (favoriWeb.getDate_edit() == 0) {
			favoriWeb.setDate_edit(GestionDate.getTimeToday());
		}
		result=bddWeb.addFavWeb(favoriWeb);
		
		forceReloadInfo=false; // Evite que le fileobservator relance le chargement du fichier
		if (synchronize && (!structAccount.isMailDemo() && !structAccount.isMailTemp()) ) {
			addParentIfNeeded(favoriWeb);
			gestionFavWebSync.addFav(favoriWeb);
		}
		
		return result;
	}
	
	/**
	 * Renames the id in the store, then forces a full reload with showAll and no parent so the
	 * cache carries the new id.
	 */
	public boolean updateIdFav(long oldId, long newId) {
		bddWeb.majIdWeb(oldId, newId);
		return loadListWebs(true);
	}
	
	/**
	 * Only raises forceReloadInfo on the outer manager; the reload itself waits for the next load
	 * call or isLoaded check.
	 */
	private class OnChangeFileCustom implements FileObserverCustom.OnEventFile {

		GestionFavoriWeb gfw = null;
		
		public OnChangeFileCustom(GestionFavoriWeb gfw2) {
			gfw = gfw2;
		}
		
		@Override
		public void onEventFileChange(boolean isFileChanged) {
			gfw.forceReloadInfo = true;
		}
		
		
	}
}
