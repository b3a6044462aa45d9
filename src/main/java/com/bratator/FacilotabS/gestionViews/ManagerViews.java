/*
 * Keeps one View per TShowView key and shows them in a main layout, with a history stack for going
 * back. showView pushes the current screen onto lScreenPrevious and replaces the layout's
 * children, or stacks the new view on top when the screen is superimposed. backView pops the
 * history, skipping superimposed entries, and always clears the layout before showing the restored
 * screen. Each time a view is fetched through getView, its accessibility description is set or
 * cleared for its screen type. The background goes to an optional ImageView, or to the main layout
 * when there is none.
 */
package com.bratator.FacilotabS.gestionViews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.gestionViews.ManagerInterface.TShowView;
import com.bratator.utils.GestionLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ManagerViews{
	private Context contextManager;
	//la liste de toutes les vues
	private HashMap<TShowView, View> listViews;
	//le layout recepteur
	private ViewGroup viewMain;
	//le background
	private ImageView iv_background = null;
	//écran courant
	private TShowView screenCurrent = null;
	//liste des ecrans précédent
	private List<TShowView> lScreenPrevious;
	
	public ManagerViews(Context ctx, ViewGroup layoutMain){
		this.contextManager = ctx;
		listViews = new HashMap<TShowView, View>();
		lScreenPrevious = new ArrayList<ManagerInterface.TShowView>();
		viewMain = layoutMain;
	}
	
	public ManagerViews(Context ctx, ViewGroup layoutMain, ImageView iv_background){
		this.contextManager = ctx;
		listViews = new HashMap<TShowView, View>();
		lScreenPrevious = new ArrayList<ManagerInterface.TShowView>();
		viewMain = layoutMain;
		this.iv_background = iv_background;
	}
	
	@SuppressWarnings("deprecation")
	public void setBackground(Drawable d) {
		if(iv_background != null){
			iv_background.setImageDrawable(d);
		}else{
			viewMain.setBackground(d);
		}
	}
	
	/**
	 * The size comes from the same view that receives the background; Android reports 0 for views
	 * that have not been laid out yet.
	 */
	public int getWidthBackground() {
		if(iv_background != null){
			return iv_background.getWidth();
		}else{
			return viewMain.getWidth();
		}
	}
	
	public int getHeightBackground() {
		if(iv_background != null){
			return iv_background.getHeight();
		}else{
			return viewMain.getHeight();
		}
	}
	
	@SuppressWarnings("static-access")
	public static String getMsgRId(Context ctx, int res){
		Resources res2 = ctx.getResources();	
		return res2.getString(res);
	}
	
	public String getMsgRId(final int res){
		return getMsgRId(contextManager, res);
	}
	
	/**
	 * The first view registered for a key is kept; a later one for the same key is rejected with
	 * false.
	 */
	public boolean addView(TShowView s, View v) throws Exception {
		if(!listViews.containsKey(s)){
			listViews.put(s, v);
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Returns null for an unregistered key, and then the accessibility setup is skipped.
	 */
	public View getView(TShowView s, boolean bAccessibility) throws Exception {
		View v = null;
		if(listViews.containsKey(s)){
			v = listViews.get(s);
			setContentInfoView(v, s, bAccessibility);
		}
		return v;
	}
	
	private void setContentInfoView(View v, TShowView s, boolean bInfo) {
		// The polite live region makes accessibility services announce content changes without
		// interrupting, and each screen type gets its own spoken description.
		if(bInfo){
			v.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
			v.setAccessibilityDelegate(new OnAccessDelegate());
			switch(s){
			case tsvAccueil:
				v.setContentDescription(contextManager.getString(R.string.txt_info_view_home));
				break;
			case tsvGalery:
				v.setContentDescription(contextManager.getString(R.string.txt_info_view_galery));
				break;
			case tsvComptes:
				v.setContentDescription(contextManager.getString(R.string.txt_info_view_account));
				break;
			case tsvContact:
				v.setContentDescription(contextManager.getString(R.string.txt_info_view_contact));
				break;
			case tsvDiaporama:
				v.setContentDescription(contextManager.getString(R.string.txt_info_view_diapo));
				break;
			case tsvAssistance:
				v.setContentDescription(contextManager.getString(R.string.txt_info_view_assistance));
				break;
			case tsvMailbox:
				v.setContentDescription(contextManager.getString(R.string.txt_info_view_mailbox));
				break;
			case tsvApplication:
				v.setContentDescription(contextManager.getString(R.string.txt_info_view_application));
				break;
			case tsvShowImage:
				v.setContentDescription(contextManager.getString(R.string.txt_info_view_showimg));
				break;
			case tsvWriteMessage:
				v.setContentDescription(contextManager.getString(R.string.txt_info_view_writemsg));
				break;
			case tsvParamsAffichage:
				v.setContentDescription(contextManager.getString(R.string.txt_info_view_paramsaffichage));
				break;
			case tsvParamsConnexion:
				v.setContentDescription(contextManager.getString(R.string.txt_info_view_paramsconnexion));
				break;
			case tsvParamsJeux:
				v.setContentDescription(contextManager.getString(R.string.txt_info_view_paramsgames));
				break;
			case tsvParamsSynchronisation:
				v.setContentDescription(contextManager.getString(R.string.txt_info_view_paramssynchro));
				break;
			case tsvParamsTextKeyboard:
				v.setContentDescription(contextManager.getString(R.string.txt_info_view_paramstextkeyboard));
				break;
			case tsvNotification:
				v.setContentDescription(contextManager.getString(R.string.txt_info_view_notification));
				break;
			case tsvParamsApplications:
				v.setContentDescription(contextManager.getString(R.string.txt_info_view_paramsApps));
				break;
			case tsvParamsComptes:
				v.setContentDescription(contextManager.getString(R.string.txt_info_view_paramsaccounts));
				break;
			case tsvParamsWeb:
				v.setContentDescription(contextManager.getString(R.string.txt_info_view_paramsweb));
				break;
			case tsvParamPartnerCode:
				v.setContentDescription(contextManager.getString(R.string.txt_info_view_paramspartner));
				break;
			case tsvParamsContacts:
				v.setContentDescription(contextManager.getString(R.string.txt_info_view_paramsctc));
				break;
			case tsvParamsEmail:
				v.setContentDescription(contextManager.getString(R.string.txt_info_view_paramsemail));
				break;
			case tsvParamsUpdate:
				v.setContentDescription(contextManager.getString(R.string.txt_info_view_paramsupdate));
				break;
			case tsvParamsNiveau:
				v.setContentDescription(contextManager.getString(R.string.txt_info_view_paramslvl));
				break;
			case tsvParamsPersonnel:
				v.setContentDescription(contextManager.getString(R.string.txt_info_view_paramsperso));
				break;
			case tsvParamsVeille:
				v.setContentDescription(contextManager.getString(R.string.txt_info_view_paramsveille));
				break;
			case tsvParamsDiaporama:
				v.setContentDescription(contextManager.getString(R.string.txt_info_view_paramsdiapo));
				break;
			case tsvCheckMessage:
				v.setContentDescription(contextManager.getString(R.string.txt_info_view_showmsg));
				break;
			case tsvParamsShortcut:
				v.setContentDescription(contextManager.getString(R.string.txt_info_view_paramsshortcut));
				break;
			case tsvAccessParams:
				v.setContentDescription(contextManager.getString(R.string.txt_info_view_accesparams));
				break;
			case tsvVeilleMode3:
				v.setContentDescription(contextManager.getString(R.string.txt_info_view_veille3));
				break;
			case tsvVeilleMode1et2:
				v.setContentDescription(contextManager.getString(R.string.txt_info_view_veille1et2));
				break;
			case tsvEphemeris:
				v.setContentDescription(contextManager.getString(R.string.txt_info_view_ephemeride));
				break;
			case tsvParamsSysteme:
				v.setContentDescription(contextManager.getString(R.string.txt_info_view_paramssysteme));
				break;
			case tsvSelectContact:
				v.setContentDescription(contextManager.getString(R.string.txt_info_view_selectctc));
				break;
			case tsvBrowserFolders:
				v.setContentDescription(contextManager.getString(R.string.txt_info_view_folders));
				break;
			// Screen types with no description, and the case where accessibility is off, both
			// clear the description, the live region and the delegate, so nothing carries over
			// from an earlier display.
			default:
				v.setContentDescription(null);
				v.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_NONE);
				v.setAccessibilityDelegate(null);
				break;
			}
		}else{
			v.setContentDescription(null);
			v.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_NONE);
			v.setAccessibilityDelegate(null);
		}
	}

	public TShowView getCurrentView(){
		return screenCurrent;
	}
	
	public boolean refreshViewCurrent(boolean bAccessibility){
		boolean  bResult = false;
			try{
				if(screenCurrent!=null){
					// A superimposed screen is added over the existing children instead of
					// replacing them; history is not changed.
					if(!screenCurrent.isSuperimposed()){
						viewMain.removeAllViews();
					}
					
					viewMain.addView(getView(screenCurrent, bAccessibility));
					bResult = true;
				}
			}catch(Exception e){
				GestionLog.logError("ManagerViews showView : " + e.getMessage());
			}
		return bResult;
	}
	
	public boolean showView(TShowView s, boolean bAccessibility){
		return showView(s, bAccessibility, false);
	}
	
	public boolean showView(TShowView s, boolean bAccessibility, boolean bClearListPrevious){
		boolean  bResult = false;
			try{
				// Clearing starts a new history, and the screen being left is not recorded.
				if(bClearListPrevious == true){
					lScreenPrevious.clear();
				}else{
					if(screenCurrent != null ){
						lScreenPrevious.add(screenCurrent);
					}
				}
				
				// The current screen and history are updated before the view is added, so if
				// adding fails (for example, a null view for an unregistered key) the exception is
				// logged and false is returned with that state already changed.
				screenCurrent = s;
				
				if(!screenCurrent.isSuperimposed()){
					viewMain.removeAllViews();
				}
				
				viewMain.addView(getView(s, bAccessibility));
				bResult = true;
			}catch(Exception e){
				GestionLog.logError("ManagerViews showView : " + e.getMessage());
			}
		return bResult;
	}
	
	public boolean backView(boolean bAccessibility) throws Exception {
		boolean bResult = false;
		// Example: history [A, B superimposed] with current C, so B is dropped, A becomes current
		// and is removed, and the history ends empty. If every entry is superimposed the walk runs
		// past the start; the exception is caught and logged, and the entries already removed stay
		// removed.
		if(lScreenPrevious.size() > 0){
			try {
				//on va a l'ecran d'avant, en sautant les ecrans superposes
				screenCurrent = lScreenPrevious.get(lScreenPrevious.size()-1);
				while(screenCurrent.isSuperimposed()){
					lScreenPrevious.remove(lScreenPrevious.size()-1);
					screenCurrent = lScreenPrevious.get(lScreenPrevious.size()-1);
				}
				
				lScreenPrevious.remove(lScreenPrevious.size()-1);
				
				// Always cleared, since the restored screen is never superimposed.
				viewMain.removeAllViews();
				viewMain.addView(getView(screenCurrent, bAccessibility));
				bResult = true;
			} catch (Exception e) {	
				GestionLog.logError("ManagerViews backView : " + e.getMessage());
			}
		}
		return bResult;
	}
	
	/**
	 * Does the same walk as backView without changing the history; the history must not be empty,
	 * so check canBackView first.
	 */
	public TShowView getBackView(){
		int nb = 1;
		TShowView s = lScreenPrevious.get(lScreenPrevious.size()-1);
		while(s.isSuperimposed()){
			// Example: history [A, B superimposed, C superimposed] checks C, then B, then A, and
			// returns A.
			s = lScreenPrevious.get(lScreenPrevious.size() - 1 - nb);
			nb++;
		}
		return s;
	}
	//nombre de backview necessaire pour l'ecran precedent
	public int getNbBackView(){
		// For the same history [A, B superimposed, C superimposed], nb ends at 3, counting C, B
		// and A.
		int nb = 1;
		TShowView s = lScreenPrevious.get(lScreenPrevious.size()-1);
		while(s.isSuperimposed()){
			s = lScreenPrevious.get(lScreenPrevious.size() - 1 - nb);
			nb++;
		}
		return nb;
	}
	
	public int getNbViewShow(){
		return lScreenPrevious.size();
	}
	
	public boolean isCurrentView(TShowView s){
		return (screenCurrent == s);
	}
	
	public boolean canBackView(){
		return (lScreenPrevious.size() > 0);
	}

	public Set<TShowView> getListTypeViews() {
		// The returned set is the map's live key view, so it follows later addView calls.
		return listViews.keySet();
	}
	
	/**
	 * Passes every action to the default delegate, so it changes no behaviour beyond being present
	 * on described screens.
	 */
	private class OnAccessDelegate extends View.AccessibilityDelegate{
		@Override
		public boolean performAccessibilityAction(View host, int action,
				Bundle args) {
			return super.performAccessibilityAction(host, action, args);
		}
	}

}
