/*
 * Shows a browser screen that works in one of two modes: a folder tree on the device (internal
 * storage, SD card, USB), or a tree of web favourites. Both modes share a breadcrumb of base,
 * previous and current buttons. setDataView picks the mode and the start point. prepareInteraction
 * binds the widgets once. prepareActionView then creates the helper for that mode
 * (GestionBrowerFolders or GestionItemsFavorite) and fills the list, and the helper's callbacks
 * update the breadcrumb as the user navigates. In folder mode the valid button either saves the
 * shown folder as a shortcut or copies the selected USB files to the tablet on a background
 * thread, with progress dialogs. hideView resets the flags so the next display restarts from the
 * start point.
 */
package com.bratator.FacilotabS.gestionViews;

import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.gestionViews.ManagerInterface.TShowView;
import com.bratator.FacilotabS.gestionViews.ViewParameters.TAccess;
import com.bratator.FacilotabS.gestionViews.ViewParameters.TInfoParams;
import com.bratator.FacilotabS.gestionViews.ViewParameters.TIntiParams;
import com.bratator.FacilotabS.util.GestionBrowerFolders;
import com.bratator.FacilotabS.util.GestionBrowerFolders.OnActionFile;
import com.bratator.FacilotabS.util.GestionBrowerFolders.TTouchFiles;
import com.bratator.FacilotabS.util.GestionItemsFavorite;
import com.bratator.FacilotabS.util.GestionItemsFavorite.OnActionItem;
import com.bratator.FacilotabS.util.GestionItemsFavorite.OnActionsFavoris;
import com.bratator.FacilotabS.util.Shortcut.GestionDatasShortcut;
import com.bratator.FacilotabS.util.Shortcut.StructShortcut;
import com.bratator.FacilotabS.util.Shortcut.StructShortcut.TShortcut;
import com.bratator.FacilotabS.util.StructPartner;
import com.bratator.FacilotabS.util.StructPartner.TColorInterface;
import com.bratator.utils.FavorisWeb.StructFavoriWeb;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionImage;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.Storage.FileManager;
import com.bratator.utils.Storage.FileManager.TFile;
import com.bratator.utils.Storage.ManageDisk;
import com.bratator.utils.Storage.ManageDisk.TFolder;
import com.bratator.utils.Storage.ThreadCopyUsbToTablet;
import com.bratator.utils.Storage.ThreadCopyUsbToTablet.EventCopy;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewBrowserFolders implements InterfaceViews {	
	
	/**
	 * Tags read from DatasView entries by setDataView: tdvStartFolder and tdvStartFavWeb choose
	 * the mode and set typeDataCurrent, while the other tags only set options and leave the mode
	 * unchanged.
	 */
	public enum TDataView {
		tdvStartFolder,
		tdvShowSubDirectory,
		tdvShowOnly,
		tdvSelected, 
		tdvStartFavWeb,
		}


	/* objets views */
	private View viewApplication = null;
	private LinearLayout ll_welcome = null;
	private LinearLayout ll_welcome2 = null;
	private LinearLayout ll_application = null;
	private LinearLayout ll_gestion_apps = null;
	private LinearLayout ll_contents_browser = null;
	private LinearLayout ll_top_action = null;
	private LinearLayout ll_infos_folders = null;
	private LinearLayout ll_folders = null;
	private LinearLayout ll_content_arbre = null;	
	private LinearLayout ll_btn_mode = null;	
	private TextView tv_page_application = null;
	private TextView tv_title = null;	
	private Button btn_folder_current = null;
	private TextView tv_puis = null;
	private TextView tv_sep_multiple = null;
	private TextView tv_content_folder = null;
	private TextView tv_mode = null;
	private Button btn_previous = null;
	private Button btn_base = null;
	private Button btn_valid = null;
	private Button btn_copy_files = null;
	private ImageView iv_mode = null;
	private HorizontalScrollView hsv_folders = null;
	

	/**
	 * Stays null until setDataView accepts a start tag; while it is null prepareActionView does
	 * nothing and returns false.
	 */
	private TDataView typeDataCurrent = null;
	/**
	 * One listener instance is shared by every GestionBrowerFolders that prepareActionView
	 * creates.
	 */
	private OnActionFileChange onActionFileChange = new OnActionFileChange();
	/**
	 * Only one of gbf and gFavWeb is kept, because prepareActionView sets the other to null when
	 * it enters a mode; touch handlers therefore test typeDataCurrent before using either of them.
	 */
	private GestionBrowerFolders gbf;
	private GestionItemsFavorite  gFavWeb;

	
	private ManagerInterface mi = null;
	private ManagerInterface mi_main = null;
	/**
	 * Start folder of folder mode and the target of the base button; the constructor sets a
	 * default, and tdvStartFavWeb sets it to null.
	 */
	private FileManager fileStart;

	/**
	 * True after construction and after hideView; prepareViewFolder rebuilds the list from
	 * fileStart only while it is true, and favourites mode uses it to choose parentFavWeb over
	 * currFavWeb.
	 */
	private boolean needReloadFolders = true;
	/**
	 * Recomputed from preferences on each prepareActionView and flipped by the mode button.
	 */
	private boolean isModeMiniature = false;
	private boolean showSubDirtectory = true;
	private boolean showOnly = false;
	private Handler handler = new Handler();
	
	/**
	 * Set by tdvSelected; while true, the valid button saves the current folder as a shortcut and
	 * the USB copy button stays hidden.
	 */
	private boolean isForSelected = false;
	private boolean isForCopyFiles = false;
	/**
	 * First datum from tdvSelected; its fields are copied into the new shortcut only when it is a
	 * StructShortcut of type tsBrowserFolder.
	 */
	private Object itemSelectedBase = false;
	
	
	
	
	/**
	 * Root favourite given with tdvStartFavWeb; the breadcrumb compares getIdWeb against it to
	 * decide which buttons to show.
	 */
	private StructFavoriWeb parentFavWeb = null;
	/**
	 * Favourite folder now displayed; it is null after onLoaded finds that the loaded item no
	 * longer exists.
	 */
	private StructFavoriWeb currFavWeb = null;
	
	
	
	
	/**
	 * mInterface supplies views, strings and resources, while main supplies the account and
	 * context; the start folder defaults to the one ManageDisk resolves for tfDefaultExt, typed
	 * tfIntern.
	 */
	public ViewBrowserFolders(ManagerInterface mInterface, ManagerInterface main) {
		super();
		mi = mInterface;
		mi_main = main;
		fileStart = new FileManager(ManageDisk.getFile(mInterface.getContextInterface(), null, null, TFolder.tfDefaultExt), null, TFile.tfIntern, mi_main.getContextInterface());
	}


	/**
	 * Becomes true only after every widget has been found, so onChangeInterfaceParams does nothing
	 * before prepareInteraction succeeds.
	 */
	private boolean interactionLoaded = false;

	@Override
	public boolean hasInteractionLoaded() {
		return interactionLoaded;
	}
	
	/**
	 * Any exception before the flag is set (for example a missing id or a failed cast) is logged
	 * and leaves the method returning false.
	 */
	@Override
	public boolean prepareInteraction() {
		try {
			viewApplication = mi.getView(TShowView.tsvBrowserFolders);
			ll_welcome = (LinearLayout) viewApplication.findViewById(R.id.ll_welcome);
			ll_welcome2 = (LinearLayout) viewApplication.findViewById(R.id.ll_welcome2);
			ll_application = (LinearLayout) viewApplication.findViewById(R.id.ll_applications);
			ll_contents_browser = (LinearLayout) viewApplication.findViewById(R.id.ll_contents_browser);
			ll_gestion_apps = (LinearLayout) viewApplication.findViewById(R.id.ll_gestion_apps);
			ll_top_action = (LinearLayout) viewApplication.findViewById(R.id.ll_top_action);
			ll_infos_folders = (LinearLayout) viewApplication.findViewById(R.id.ll_infos_folders);
			ll_folders = (LinearLayout) viewApplication.findViewById(R.id.ll_folders);
			ll_content_arbre = (LinearLayout) viewApplication.findViewById(R.id.ll_content_arbre);
			ll_btn_mode = (LinearLayout) viewApplication.findViewById(R.id.ll_btn_mode);	
			tv_page_application = (TextView) viewApplication.findViewById(R.id.tv_page_application);
			// The page indicator is fixed at 1 and 1 through the info_pages format.
			tv_page_application.setText(mi.getFormatString(mi.getStringFromId(R.string.info_pages), 1, 1));
			tv_title = (TextView) viewApplication.findViewById(R.id.tv_title);
			tv_mode = (TextView) viewApplication.findViewById(R.id.tv_mode);
			btn_folder_current = (Button) viewApplication.findViewById(R.id.btn_folder_current);
			btn_folder_current.setOnTouchListener(new OnTouchRefreshCurrent());
			btn_valid = (Button) viewApplication.findViewById(R.id.btn_valid);
			btn_copy_files = (Button) viewApplication.findViewById(R.id.btn_copy_files);
			tv_puis = (TextView) viewApplication.findViewById(R.id.tv_puis);
			tv_sep_multiple = (TextView) viewApplication.findViewById(R.id.tv_sep_multiple);
			tv_content_folder = (TextView) viewApplication.findViewById(R.id.tv_content_folder);
			btn_previous = (Button) viewApplication.findViewById(R.id.btn_previous);
			btn_previous.setOnTouchListener(new OnTouchBtnReturn());
			btn_base = (Button) viewApplication.findViewById(R.id.btn_base);
			btn_base.setOnTouchListener(new OnTouchBtnBase());
			btn_copy_files.setOnTouchListener(new OnTouchCopyFiles());
			iv_mode = (ImageView) viewApplication.findViewById(R.id.iv_mode);	
			ll_btn_mode.setOnTouchListener(new OnTouchBtnMode());	
			hsv_folders = (HorizontalScrollView) viewApplication.findViewById(R.id.hsv_folders);
			ll_welcome.setOnTouchListener(new BtnTouchAccueil());
			ll_welcome2.setOnTouchListener(new BtnTouchAccueil());
			ll_welcome.setContentDescription(mi.getFormatString(mi.getStringFromId(R.string.prefixe_accessibility_elmt), mi.getStringFromId(R.string.accueil)));
			ll_welcome2.setContentDescription(mi.getFormatString(mi.getStringFromId(R.string.prefixe_accessibility_elmt), mi.getStringFromId(R.string.accueil)));

			// Pixel size equals the dimension times the user's text coefficient, e.g. 20 px × 1.5
			// = 30 px.
			tv_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, mi.getDimensionFromId(R.dimen.textsize_item_params) * mi.getSizeTextCoef());
			interactionLoaded = true;
			
			// Called after the flag is set, because onChangeInterfaceParams returns at once while
			// interactionLoaded is false.
			onChangeInterfaceParams();
			
			
			
		} catch (Exception e) {
			GestionLog.logError("Error ViewBrowserFolders.prepareInteraction : " + e.getMessage());
		}
		return interactionLoaded;
	}
	
	
	/**
	 * Runs on each display: it refreshes thumbnail mode and the mode button, then builds the
	 * helper for the current mode if it is missing and loads the list.
	 */
	@Override
	public boolean prepareActionView() {
		boolean ret = false;
		if (typeDataCurrent != null) {
			// Visitors never get thumbnails; other users read a per-account preference keyed by
			// the normalised mail, which defaults to true.
			isModeMiniature = !mi.isVisitor() && SharedInfosPrefs.getDataBoolean("active_miniature_" + mi.getAccountCurrent().getMailNorm(), mi.getContextInterface(), true);
			prepareBtnMode();
			switch (typeDataCurrent) {
			case tdvStartFavWeb :
				gbf = null;
				if (gFavWeb == null) {
					gFavWeb = new GestionItemsFavorite(mi.getActivityMain(), ll_folders, mi, new OnTouchItemFav());
					gFavWeb.setOnActionsFavoris(new OnActionsFavs());
				}
				
				// The first display after hideView starts at the root; later displays reopen the
				// favourite last shown.
				prepareViewFavWeb(needReloadFolders ? parentFavWeb : currFavWeb);
				
				// Favourites mode clears the flag here, while folder mode clears it inside
				// prepareViewFolder.
				needReloadFolders = false;
				break;
			case tdvStartFolder :
				gFavWeb = null;
				if (gbf == null) {
					gbf = new GestionBrowerFolders(TTouchFiles.ttsAction, ll_folders, mi, mi_main, new onActionZoomPicture());
					gbf.setOnActionFile(onActionFileChange);
				}
				prepareViewFolder();
				break;
			default:
				break;
			}
			ret = true;
		}
		return ret;
	}

	
	/**
	 * Entries are handled in order, and ret is reset to false for each one; the loop stops at the
	 * first entry that is not accepted (wrong tag class or missing or unsuitable data) and returns
	 * false, while entries already handled stay applied. Example: [tdvStartFolder(File),
	 * tdvShowOnly("x")] sets the folder, leaves showOnly unchanged and returns false. A null or
	 * empty array returns true and changes nothing.
	 */
	@Override
	public boolean setDataView(DatasView... listDatas) {
		boolean ret = true;
		try {
			if (listDatas != null && listDatas.length > 0) {
				for (DatasView data : listDatas) {
					ret = false;
					if (data.getTypeDatas() instanceof TDataView) {
						TDataView typeDataOpt = (TDataView) data.getTypeDatas();
						switch (typeDataOpt) {
						case tdvStartFavWeb :
							typeDataCurrent = typeDataOpt;
							// Favourites mode drops the start folder and forces subdirectories on.
							fileStart = null;
							showSubDirtectory = true;
							Object[] datas;
							if ((datas = data.getDatas()) != null && datas.length > 0) {
								if (datas[0] instanceof StructFavoriWeb) {
									parentFavWeb = (StructFavoriWeb) datas[0];
									ret = true;
								}
							}
							break;
						case tdvStartFolder :
							typeDataCurrent = typeDataOpt;
							
							
							if ((datas = data.getDatas()) != null && datas.length > 0) {
								if (datas[0] instanceof File) {
									File startFolder = (File) datas[0];
									// When the account has a non-empty normalised mail, the
									// FileManager receives an extra flag that tells whether the
									// path contains that mail.
									boolean infosExists = mi_main.getAccountCurrent().getMailNorm().length() > 0;
									if (infosExists) {
										// The storage type is tfSdcard when the facilotab reports
										// the path as on the SD card, and tfIntern otherwise.
										fileStart = new FileManager(startFolder, null, mi.getFacilotab().isPathOnSdcard(startFolder.getPath()) ? TFile.tfSdcard : TFile.tfIntern, startFolder.getPath().contains(mi_main.getAccountCurrent().getMailNorm()), mi_main.getContextInterface());
									}
									else {
										fileStart = new FileManager(startFolder, null, mi.getFacilotab().isPathOnSdcard(startFolder.getPath()) ? TFile.tfSdcard : TFile.tfIntern, mi_main.getContextInterface());
									}
									
									ret = true;
								}
								else if (datas[0] instanceof FileManager) {
									fileStart = (FileManager) datas[0];
									ret = true;
								}
							}
							break;									
						// Any non-null first datum is accepted; typeDataCurrent is not set here,
						// so a start tag must also be given.
						case tdvSelected :
							if ((datas = data.getDatas()) != null && datas.length > 0) {								
								isForSelected = true;
								itemSelectedBase = datas[0];
								ret = true;
							}							
							break;						
						case tdvShowSubDirectory :
							if ((datas = data.getDatas()) != null && datas.length > 0) {
								if (datas[0] instanceof Boolean) {
									showSubDirtectory = (Boolean) datas[0];
									ret = true;
								}
							}
							break;
						case tdvShowOnly :
							if ((datas = data.getDatas()) != null && datas.length > 0) {
								if (datas[0] instanceof Boolean) {
									showOnly = (Boolean) datas[0];
									ret = true;
								}
							}
							break;
						default:
							break;
						}
					}
					if (!ret) {
						break;
					}
				}
				
			}
		} catch (Exception e) {
			GestionLog.logError("Error ViewBrowserFolders.setDataView : " + e.getMessage());
		}
		return ret;
	}
	
	

	@Override
	public void hideView() {
		// Resetting these makes the next prepareActionView rebuild from the start folder or the
		// root favourite, with selection and copy modes off.
		needReloadFolders = true;
		isForSelected = false;
		isForCopyFiles = false;
		itemSelectedBase = null;		
	}
	
	
	@Override
	public void onChangeLanguage() {
		try {
			((TextView) ll_welcome.findViewById(R.id.tv_welcome)).setText(R.string.accueil);
			tv_content_folder.setText(R.string.txt_content);
			if (gbf != null) {
				gbf.onChangeLanguage();
			}
		} catch (Exception e) {
			GestionLog.logError("Error ViewBrowserFolders.onChangeLanguage : " + e.getMessage());
		}
	}


	@Override
	public void onChangeInterfaceParams() {
		if (!hasInteractionLoaded()) {
			return;
		}
		prepareInterfaceStyle();		
	}
	
	
	/**
	 * Partner colours recolour the background_menu layer of both menu bars and the title text;
	 * keys the partner lacks leave the layout's own colours.
	 */
	private void prepareInterfaceStyle() {	
		try {
			StructPartner partner = mi.getFacilotab().getPartner();
			if (partner != null && partner.getListParamsInterface() != null) {				
				if (partner.getListParamsInterface().containsKey(TColorInterface.tpiColorMenu)) {
					GradientDrawable shape = (GradientDrawable)((LayerDrawable) ((LinearLayout) viewApplication.findViewById(R.id.ll_top_action)).getBackground()).findDrawableByLayerId(R.id.background_menu);
					shape.setColor(partner.getListParamsInterface().get(TColorInterface.tpiColorMenu));	
					shape = (GradientDrawable)((LayerDrawable) ((LinearLayout) viewApplication.findViewById(R.id.ll_actions_file)).getBackground()).findDrawableByLayerId(R.id.background_menu);
					shape.setColor(partner.getListParamsInterface().get(TColorInterface.tpiColorMenu));	
				}
				if (partner.getListParamsInterface().containsKey(TColorInterface.tpiColorTextMenu)) {
					tv_title.setTextColor(partner.getListParamsInterface().get(TColorInterface.tpiColorTextMenu));
				}				
			}
		} catch (Exception e) {
			GestionLog.logError("Error ViewBrowserFolders.prepareInterfaceStyle : " + e.getMessage());
		}
	}
	
	
	 /**
	  * The touch mode and the valid button are updated on every call, but the list is rebuilt only
	  * while needReloadFolders is true, and the valid button is then bound to fileStart.
	  */
	 private void prepareViewFolder() {
		
		 tv_title.setText(R.string.txt_info_browser);
		 gbf.showInfoMsg(null);
		 gbf.setTypeTouch(isForCopyFiles ? TTouchFiles.ttsSelection : TTouchFiles.ttsAction);
		 btn_valid.setVisibility(isForSelected || isForCopyFiles ? View.VISIBLE : View.GONE);
		 if (needReloadFolders) {
			 ll_infos_folders.setVisibility(View.VISIBLE);
			 btn_valid.setOnTouchListener(new OnTouchValidFolderCurrent(fileStart));
			 needReloadFolders = false;
			 prepareFolderNavigation(fileStart);
			 gbf.setShowOnly(showOnly);
			 gbf.setIsForSelectFolder(isForSelected);
			 // When setShowMiniature returns false, showContentFolder fills the list here.
			 if (!gbf.setShowMiniature(isModeMiniature)) {
				 gbf.showContentFolder(fileStart, showSubDirtectory);
			 }
		 }
	 }
	 

	 /**
	  * currFavWeb is set before loading so the refresh and return buttons act on this folder; a
	  * negative wallpaper type selects the photo background colour and any other value the classic
	  * one.
	  */
	 private void prepareViewFavWeb(StructFavoriWeb data) {
		 currFavWeb = data;
		 tv_title.setVisibility(View.VISIBLE);
		 if (mi.getAccountCurrent().getParams().getParamsPerso().getTypeFondEcran() < 0) {
			 tv_page_application.setBackgroundColor(mi.getColorFromAttrId(R.attr.background_myAdressEmail_photo));
		 }
		 else {
			 tv_page_application.setBackgroundColor(mi.getColorFromAttrId(R.attr.background_myAdressEmail_classic));
		 }
		 tv_title.setText(R.string.txt_info_fav_web);
		 
		 loadItemsFavWebShow();
		 
	 }


	 /**
	  * Uses the account's text size, icon count and thumbnail mode; the result comes back through
	  * OnActionsFavs.onLoaded.
	  */
	 private void loadItemsFavWebShow() { 
		 gFavWeb.setConfiguration(mi.getAccountCurrent().getParams().getParamsPerso().getTextSize(), mi.getAccountCurrent().getParams().getParamsPerso().getNbIconFavWeb(), isModeMiniature);
		 gFavWeb.loadFavoris(mi.getAccountCurrent().getPathFolderWeb(), currFavWeb);
	 }
	
	
	/**
	 * The button shows the mode it switches to: with thumbnails on, it offers the list icon and
	 * text.
	 */
	private void prepareBtnMode() {
		iv_mode.setImageDrawable(mi.getDrawableFromAttrId(isModeMiniature ? R.attr.icon_mode_list : R.attr.icon_mode_mini));
		tv_mode.setText(mi.getStringFromId(isModeMiniature ? R.string.txt_mode_list : R.string.txt_mode_mini));
		ll_btn_mode.setContentDescription(tv_mode.getText());
	}

	
	
	 /**
	  * Only folders become the current favourite; touching a non-folder leaves currFavWeb
	  * unchanged.
	  */
	 private class OnTouchItemFav implements OnActionItem {

		@Override
		public void onItemSelected(StructFavoriWeb fav) {
			if (fav.isFolder()) {
				currFavWeb = fav;
			}
			
		}
		 
	}

	 
	private class OnActionsFavs implements OnActionsFavoris {
	
		@Override
		public void onLoaded(StructFavoriWeb fav) {
			// The loaded item is kept as current only if gFavWeb still holds it. The info bar is
			// shown in both cases, but the breadcrumb is rebuilt only for a non-null current
			// favourite.
			if (gFavWeb.existFavWeb(fav)) {
				currFavWeb = fav;							
			}
			else {
				currFavWeb = null;
			}
			if (currFavWeb != null) {
				prepareInfosFolders(currFavWeb);
				ll_infos_folders.setVisibility(View.VISIBLE);
			}
			else {
				ll_infos_folders.setVisibility(View.VISIBLE);
			}
		}

		
		
		/**
		 * Builds the breadcrumb by comparing ids with parentFavWeb, which must already be set by
		 * setDataView. Example with root R > A > B > C: at C, current is C and previous is B, and
		 * since B's parent A is not R the separator is a middot; at B, previous is A and the
		 * separator is txt_puis because A's parent is R; at A, previous and the separator are
		 * hidden.
		 */
		private void prepareInfosFolders(StructFavoriWeb fav) {
			prepareSizeText();
			btn_base.setVisibility(View.VISIBLE);
			if (fav == null || fav.getIdWeb() == parentFavWeb.getIdWeb()) {
				btn_base.setText(parentFavWeb.getLibelle());
				/* on est à la base */
				btn_previous.setVisibility(View.GONE);
				tv_sep_multiple.setVisibility(View.GONE);
				btn_folder_current.setVisibility(View.GONE);
				tv_puis.setVisibility(View.GONE);
			} 
			else {				
				btn_folder_current.setVisibility(View.VISIBLE);
				tv_puis.setVisibility(View.VISIBLE);
				btn_folder_current.setText(fav.getLibelle());
				/* on cherche le parent */
				StructFavoriWeb parent = fav.getParent();
				if (parent == null || (parent != null && parent.getIdWeb() == parentFavWeb.getIdWeb())) {
					btn_previous.setVisibility(View.GONE);
					tv_sep_multiple.setVisibility(View.GONE);
				}
				else {
					btn_previous.setVisibility(View.VISIBLE);					
					btn_previous.setText(parent.getLibelle());
					/* on cherche le parent du parent */
					parent = parent.getParent();
						
					tv_sep_multiple.setVisibility(View.VISIBLE);
					if (parent == null || (parent != null && parent.getIdWeb() == parentFavWeb.getIdWeb())) {
						tv_sep_multiple.setText(R.string.txt_puis);
					}
					else {
						tv_sep_multiple.setText(R.string.txt_middot);
					}
				}
			}
		}



		private void prepareSizeText() {
			// Text size is capped: min(user size, TEXT_SIZE_INTERFACE_34 × coef), and the content
			// label is capped again at TEXT_SIZE_INTERFACE_28 × coef.
			float textSize = Math.min(mi.getSizeText(), mi.getIntegerFromId(R.integer.TEXT_SIZE_INTERFACE_34) * mi.getSizeTextCoef());
			btn_folder_current.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			btn_previous.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			btn_base.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			tv_sep_multiple.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			tv_puis.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			tv_content_folder.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.min(textSize, mi.getIntegerFromId(R.integer.TEXT_SIZE_INTERFACE_28) * mi.getSizeTextCoef()));		
		}
	
	}
	 

	 
	 
	/**
	 * For a file, only the mode button is hidden. For a folder, the whole breadcrumb is rebuilt
	 * from the folder and up to three ancestors, measured against fileStart.
	 */
	private void prepareFolderNavigation(FileManager file) {

		 
		 if (file.isDirectory()) {
			// The copy button appears only for folders on USB, and never in selection mode.
			btn_copy_files.setVisibility(file.isOnUSB() && !isForSelected ? View.VISIBLE : View.GONE);
			btn_copy_files.setText(isForCopyFiles ? R.string.txt_btn_cancel : R.string.txt_btn_copy_files_to_tablet);
			btn_folder_current.setVisibility(View.VISIBLE);
			// Uses the big item size when the user's size exceeds 28 × coef, e.g. 36 > 28 × 1.0.
			float textSize = (mi.getSizeText() > 28 * mi.getSizeTextCoef()) ? mi.getIntegerFromId(R.integer.SIZE_TEXT_ITEM_BROWSER_BIG) : mi.getIntegerFromId(R.integer.SIZE_TEXT_ITEM_BROWSER);
			btn_folder_current.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			btn_base.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			btn_previous.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			tv_puis.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			tv_sep_multiple.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			tv_content_folder.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.min(textSize, 28 * mi.getSizeTextCoef()));		
			// Compares the exact path with the start folder, and the title shows only at the base.
			final boolean isBase = fileStart.getPathFile().equals(file.getPathFile());
			FileManager parent = file.getFileParent();		
			tv_title.setVisibility(isBase ? View.VISIBLE : View.INVISIBLE);
			btn_previous.setVisibility(isBase ? View.GONE : View.VISIBLE);
			tv_puis.setVisibility(isBase ? View.GONE : View.VISIBLE);
			/* grand-parent : le bouton base est affiché s'il reste dans le dossier de départ */
			FileManager currFolderBase = parent != null ? parent.getFileParent() : null;
			boolean parentIsBase = currFolderBase != null && currFolderBase.getPathFile().contains(fileStart.getPathFile());
			if (mi.getFacilotab().existDevices()) {
				parentIsBase = parentIsBase || (currFolderBase != null && currFolderBase.isOnExtern());
			}
			btn_base.setVisibility(parentIsBase ? View.VISIBLE : View.GONE);			
			// The great-grandparent chooses the separator text: a middot when it is also inside
			// the start folder (/s for /s/a/b/c), otherwise txt_puis (at /s/a/b the
			// great-grandparent / does not contain /s). The text is empty when the base button is
			// hidden.
			FileManager parentMultipleFolder = currFolderBase != null ? currFolderBase.getFileParent() : null;
			boolean parentMultiple = parentMultipleFolder != null && parentMultipleFolder.getPathFile().contains(fileStart.getPathFile());
			if (mi.getFacilotab().existDevices()) {
				parentMultiple = parentMultiple || (parentMultipleFolder != null && parentMultipleFolder.isOnExtern());
			}
			tv_sep_multiple.setText(parentIsBase ? (parentMultiple ? mi.getStringFromId(R.string.txt_middot) : mi.getStringFromId(R.string.txt_puis)) : "");

			tv_sep_multiple.setVisibility((parentIsBase || parentMultiple) ? View.VISIBLE : View.GONE);
			// The parent name is empty at the base, and the base name is empty when the base
			// button is hidden.
			prepreTextBtnsFolders(getValidName(file), isBase ? "" : (parent != null ? getValidName(parent) : ""), parentIsBase ? getValidName(fileStart) : "");
					
			// Scrolling to the right after 500 ms keeps the current folder, the rightmost button,
			// in view once the new texts are applied.
			handler.postDelayed(rFocusRightHsv, 500);
			if (file.isDirectory()) {
				ll_btn_mode.setVisibility(View.VISIBLE);
			}
			else {
				ll_btn_mode.setVisibility(View.INVISIBLE);
			}
		} 
		else {
			ll_btn_mode.setVisibility(View.GONE);
		}
	}


	/* tronque les noms des boutons de navigation quand leur longueur totale dépasse le maximum autorisé */
	private void prepreTextBtnsFolders(String nameCurrent, String nameParent, String nameBase) {
		// Worked example: nbCharMax 30 gives lengthPart 10; with names of 25, 4 and 8 characters
		// (total 37), the free space is 0 + 6 + 2, one name is too long, so extra = 8 and current
		// is cut to 18, for a total of 30. A name of exactly lengthPart neither gives free space
		// nor is cut.
		int lengthTotal = nameCurrent.length() + nameParent.length() + nameBase.length();
		// The limit depends on the account's personal text size being above 28, not on
		// mi.getSizeText.
		int nbCharMax = mi.getIntegerFromId(mi.getAccountCurrent().getParams().getParamsPerso().getTextSize() > 28 ? R.integer.nb_character_max_big : R.integer.nb_character_max);
		if (lengthTotal > nbCharMax) {
			int lengthPart = nbCharMax / 3;
			int freeCurrent = nameCurrent.length() < lengthPart ? lengthPart - nameCurrent.length() : 0;
			int freeParent = nameParent.length() < lengthPart ? lengthPart - nameParent.length() : 0;
			int freeBase = nameBase.length() < lengthPart ? lengthPart - nameBase.length() : 0;
			int nbTooLong = (nameCurrent.length() > lengthPart ? 1 : 0) + (nameParent.length() > lengthPart ? 1 : 0) + (nameBase.length() > lengthPart ? 1 : 0);
			int extra = nbTooLong > 0 ? (freeCurrent + freeParent + freeBase) / nbTooLong : 0;
			if (nameCurrent.length() > lengthPart) {
				nameCurrent = nameCurrent.substring(0, Math.min(nameCurrent.length(), lengthPart + extra));
			}
			if (nameParent.length() > lengthPart) {
				nameParent = nameParent.substring(0, Math.min(nameParent.length(), lengthPart + extra));
			}
			if (nameBase.length() > lengthPart) {
				nameBase = nameBase.substring(0, Math.min(nameBase.length(), lengthPart + extra));
			}
		}
		btn_folder_current.setText(nameCurrent);
		btn_previous.setText(nameParent);
		btn_base.setText(nameBase);
	}
	

	/**
	 * Roots get the tablet label. When devices exist, SD and USB bases get their own labels, and
	 * folders that are neither external nor internal also get the tablet label; all others keep
	 * their file name.
	 */
	private String getValidName(FileManager file) {
		String name = file.getFileName();
		if (file.isRoot()) {
			name = mi.getStringFromId(R.string.txt_folder_base_tablet);
		}
		else if (mi.getFacilotab().existDevices()) {
			if (file.isBaseSdCard()) {
				name = mi.getStringFromId(R.string.txt_folder_base_sdcard);
			}
			else if (file.isBaseUsbCard()) {
				name = mi.getStringFromId(R.string.txt_folder_base_usb);
			}
			else if (!file.isOnExtern() && !file.isIntern()){
				name = mi.getStringFromId(R.string.txt_folder_base_tablet);
			}
		}
		return name;
	}



	private class OnActionFileChange implements OnActionFile{

		/**
		 * GestionBrowerFolders calls this on each touch; it rebuilds the breadcrumb, hides the
		 * info bar for files, and rebinds the valid button so that validation uses the touched
		 * folder instead of fileStart.
		 */
		@Override
		public void OnFileTouch(FileManager file) {
			try {
				prepareFolderNavigation(file);
				ll_infos_folders.setVisibility(file.isDirectory() ? View.VISIBLE : View.GONE);
				if (file.isDirectory()) {
					btn_valid.setOnTouchListener(new OnTouchValidFolderCurrent(file));
				}
				
			} catch (Exception e) {
				GestionLog.logError("Error ViewBrowserFolders.OnActionFileChange.OnFileTouch: " + e.getMessage());
			}
		}		
	}
	
	
	
	  /**
	   * Captures the folder shown when the listener was bound; a new instance replaces it each
	   * time navigation reaches a folder.
	   */
	  private class OnTouchValidFolderCurrent implements OnTouchListener {
			 FileManager fileCurrent;
				
			public OnTouchValidFolderCurrent(FileManager file) {
				fileCurrent = file;
			}
	
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Acts on ACTION_DOWN only, and only when clicks are allowed.
				if (event.getAction() == MotionEvent.ACTION_DOWN && mi.canClick()) {
					try {
						if (mi.canClick()) {
							if (isForSelected) {
								StructShortcut newDatas = new StructShortcut();
								// When editing an existing folder shortcut, its fields (id
								// included) are copied first, so the label, path, flag and icon
								// below overwrite them while the id is kept.
								if (itemSelectedBase != null && itemSelectedBase instanceof StructShortcut && ((StructShortcut) itemSelectedBase).getTypeShortcut() == TShortcut.tsBrowserFolder) {
									GestionLog.log("copy itemSelectedBase ok");
									newDatas.copy((StructShortcut) itemSelectedBase, true);
								}
								if (fileCurrent.isRoot()) {
									newDatas.setLibelle(mi.getStringFromId(R.string.txt_folder_base_tablet));
								}
								else {
									if (fileCurrent.isBaseUsbCard()) {
										newDatas.setLibelle(mi.getStringFromId(R.string.txt_folder_base_usb));
									}
									else if (fileCurrent.isBaseSdCard()) {
										newDatas.setLibelle(mi.getStringFromId(R.string.txt_folder_base_sdcard));
									}
									else {
										newDatas.setLibelle(fileCurrent.getFileName());
									}
								}								
								newDatas.setTypeShortcut(TShortcut.tsBrowserFolder);								
								newDatas.setDateEdit(GestionDate.getTimeToday());
								newDatas.setData(fileCurrent.getPathFile());
								newDatas.setFlag(GestionBrowerFolders.MASK_SHOW_SUBDIRECTORY);
								newDatas.setIcon(mi.getDrawableFromAttrId(R.attr.btn_documents_home));
								// Only a successful save returns to the parameters screen, opened
								// on shortcut setup with full access.
								if (saveValidShortcut(newDatas)) {
									mi.showView(TShowView.tsvParameters, new DatasView(TInfoParams.tipInitType, new Object[] {TIntiParams.tipShortcut, true}), new DatasView(TInfoParams.tipAcces, new Object[] {TAccess.taAll, true}));
								}
							}
							else if (isForCopyFiles) {
								// Only one copy thread runs at a time: presses are ignored until
								// OnFinishCopy clears the field.
								if (threadCopyUsbToTablet == null) {
									// The files come from gbf's current selection; gbf is in
									// selection touch mode while isForCopyFiles is true.
									List<FileManager> listFilesSelected = gbf.getListFilesSelected();
									threadCopyUsbToTablet = new ThreadCopyUsbToTablet(listFilesSelected, new EventCopyToTablet(), mi.getFacilotab());
									threadCopyUsbToTablet.start();
								}
							}
							else {
								btn_valid.setVisibility(View.GONE);
							}
						}
					} catch (Exception e) {
						GestionLog.logError("Error ViewBrowserFolders.OnTouchValidFolderCurrent.onTouch: " + e.getMessage());
					}
					return true;
				}
				else {
					return false;
				}
			}

			/**
			 * Returns true only when the shortcut is stored and its icon file is written. A
			 * non-zero id means an edit, and a zero id means a new shortcut. Duplicates are found
			 * with indexOf, so they follow StructShortcut.equals. A duplicate shows a message and
			 * returns false.
			 */
			private boolean saveValidShortcut(StructShortcut newDatas) {
				boolean ret = false;
				try {
					GestionDatasShortcut gestionDatasShortcuts = mi.getGestionDatasShortcuts(null);
					// An empty list is loaded first so the duplicate checks see the stored
					// shortcuts.
					if (gestionDatasShortcuts.getListShortcut().size() == 0) {						
						gestionDatasShortcuts.loadListShortcuts(true, null, !mi.getAccountCurrent().getParams().getParamsPerso().isShowEphemeris());
					}	
					if (newDatas.getIdShortcut() != 0) {
						StructShortcut oldShortcut = new StructShortcut();
						oldShortcut.copy(newDatas, false);
						StructShortcut oldItemSelected = new StructShortcut();
						oldItemSelected.copy((StructShortcut) itemSelectedBase, false);
						if (gestionDatasShortcuts.getListShortcut().indexOf(oldShortcut) != -1) {
							// An edit is refused when an equal shortcut exists whose id differs
							// both from the new id and from the id of the shortcut being edited.
							if (gestionDatasShortcuts.getListShortcut().get(gestionDatasShortcuts.getListShortcut().indexOf(oldShortcut)).getIdShortcut() != newDatas.getIdShortcut()
									&& gestionDatasShortcuts.getListShortcut().get(gestionDatasShortcuts.getListShortcut().indexOf(oldShortcut)).getIdShortcut() != gestionDatasShortcuts.getListShortcut().get(gestionDatasShortcuts.getListShortcut().indexOf(oldItemSelected)).getIdShortcut()) {
								Map<Integer, Integer> listBtns = new HashMap<Integer, Integer>();
								listBtns.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
								mi.showMessage(null, mi.getStringFromId(R.string.txt_shortcut_exist), listBtns, null, false, false);
								return false;
							}
						}
						// A negative id is replaced by the id of the matching stored entry, looked
						// up first with the new data and then with the originally selected item.
						if (newDatas.getIdShortcut() < 0) {
							if (gestionDatasShortcuts.getListShortcut().indexOf(oldShortcut) != -1 && gestionDatasShortcuts.getListShortcut().get(gestionDatasShortcuts.getListShortcut().indexOf(oldShortcut)).getIdShortcut() != newDatas.getIdShortcut()) {
								newDatas.setIdShortcut(gestionDatasShortcuts.getListShortcut().get(gestionDatasShortcuts.getListShortcut().indexOf(oldShortcut)).getIdShortcut());
							}
							else if (gestionDatasShortcuts.getListShortcut().indexOf(oldItemSelected) != -1 && gestionDatasShortcuts.getListShortcut().get(gestionDatasShortcuts.getListShortcut().indexOf(oldItemSelected)).getIdShortcut() != newDatas.getIdShortcut()) {
								newDatas.setIdShortcut(gestionDatasShortcuts.getListShortcut().get(gestionDatasShortcuts.getListShortcut().indexOf(oldItemSelected)).getIdShortcut());
							}
						}
						ret = gestionDatasShortcuts.updateShortcut(newDatas, true, null);
					}
					else {
						if (gestionDatasShortcuts.getListShortcut().indexOf(newDatas) == -1) {
							ret = gestionDatasShortcuts.addShortcut(newDatas, true, null);
						}
						else {
							Map<Integer, Integer> listBtns = new HashMap<Integer, Integer>();
							listBtns.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
							mi.showMessage(null, mi.getStringFromId(R.string.txt_shortcut_exist), listBtns, null, false, false);
							return false;
						}
					}
					if (ret) {
						// The icon is written only after the shortcut is stored, and the result of
						// that write becomes the return value.
						ret = GestionImage.saveDrawbleToFile(newDatas.getIcon(mi, mi.getAccountCurrent().getPathFolder()), newDatas.getIconPath(mi.getAccountCurrent().getPathFolder()));
					}					
				} catch (Exception e) {					
					GestionLog.logError("error saveValidShortcut : " + e.getMessage());			
				}
				return ret;
			}
			
			
		 }
	

	
	

	
	
	/**
	 * Folder mode reloads gbf's current folder, and favourites mode re-renders currFavWeb.
	 */
	private class OnTouchRefreshCurrent implements OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN && mi.canClick()) {
				try {
					mi.setCanClick(false);
					if (typeDataCurrent == TDataView.tdvStartFolder) {
						gbf.reloadCurrentFolder();
					}
					else {
						prepareViewFavWeb(currFavWeb);
			
					}
				} catch (Exception e) {
					GestionLog.logError("Error ViewBrowserFolders.OnTouchRefreshCurrent.onTouch: " + e.getMessage());
				}
				return true;
			}
			else {
				return false;
			}
		}		
    }

	
	/**
	 * Folder mode goes up through gbf, while favourites mode opens the parent, or the root when
	 * there is none.
	 */
	private class OnTouchBtnReturn implements OnTouchListener {

		@Override
		public boolean onTouch(View arg0, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN && mi.canClick()) {
				try {
					mi.setCanClick(false);
					
					if (typeDataCurrent == TDataView.tdvStartFolder) {
						gbf.goUpFolder();						
					}
					else {
						prepareViewFavWeb(currFavWeb.getParent() != null ? currFavWeb.getParent() : parentFavWeb);
					}				
				} catch (Exception e) {
					GestionLog.logError("Error ViewBrowserFolders.OnTouchBtnReturn.onTouch: " + e.getMessage());
				}
				return true;
			}
			else {
				return false;
			}
		}
        		
    }	
	
	 
	/**
	 * Folder mode rebuilds the breadcrumb for fileStart before listing it, and favourites mode
	 * reopens the root.
	 */
	private class OnTouchBtnBase implements OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN && mi.canClick()) {
				try {
					mi.setCanClick(false);
					if (typeDataCurrent == TDataView.tdvStartFolder) {
						prepareFolderNavigation(fileStart);
						gbf.showContentFolder(fileStart, showSubDirtectory);
					}
					else if (typeDataCurrent == TDataView.tdvStartFavWeb) {
						prepareViewFavWeb(parentFavWeb);
					}
					
				} catch (Exception e) {
					GestionLog.logError("Error ViewBrowserFolders.OnTouchBtnBase.onTouch: " + e.getMessage());
				}
				return true;
			}
			else {
				return false;
			}
		}
        
    }
	
	
	
	/**
	 * Unlike the other buttons it does not clear canClick; each press flips copy mode, relabels
	 * the button, shows or hides the valid button, and switches gbf between selection and action
	 * touch.
	 */
	private class OnTouchCopyFiles implements OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN && mi.canClick()) {
				try {					
					isForCopyFiles = !isForCopyFiles;	
					btn_copy_files.setText(isForCopyFiles ? R.string.txt_btn_cancel : R.string.txt_btn_copy_files_to_tablet);
					btn_valid.setVisibility(isForCopyFiles ? View.VISIBLE : View.GONE);
					gbf.setTypeTouch(isForCopyFiles ? TTouchFiles.ttsSelection : TTouchFiles.ttsAction);
					// The folder is reloaded only when some files are selected.
					if (gbf.getListFilesSelected().size() > 0) {
						gbf.reloadCurrentFolder();
					}
				} catch (Exception e) {
					GestionLog.logError("Error ViewBrowserFolders.OnTouchBtnBase.onTouch: " + e.getMessage());
				}
				return true;
			}
			else {
				return false;
			}
		}
        
    }
	
	
	/**
	 * Flips thumbnail mode; folder mode passes it to gbf, and favourites mode reconfigures gFavWeb
	 * and reloads the current favourite.
	 */
	private class OnTouchBtnMode implements OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN && mi.canClick()) {
				try {
					mi.setCanClick(false);
					isModeMiniature = !isModeMiniature;
					prepareBtnMode();
					if (typeDataCurrent == TDataView.tdvStartFolder) {
						gbf.setShowMiniature(isModeMiniature);
					}
					else if (typeDataCurrent == TDataView.tdvStartFavWeb) {
						gFavWeb.setConfiguration(mi.getAccountCurrent().getParams().getParamsPerso().getTextSize(), mi.getAccountCurrent().getParams().getParamsPerso().getNbIconFavWeb(), isModeMiniature);
						prepareViewFavWeb(currFavWeb);
					}					
				} 
				catch (Exception e) {
					GestionLog.logError("Error ViewBrowserFolders.OnTouchBtnMode.onTouch: " + e.getMessage());
				}
				return true;
			}
			else {
				return false;
			}
		}
		
    }	
	
	 
	/**
	 * Clicks are re-enabled before going home, and returning false leaves the event unconsumed.
	 */
	private class BtnTouchAccueil implements OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				try {
					mi.setCanClick(true);
					mi.showView(TShowView.tsvAccueil);
				} 
				catch (Exception e) {
					GestionLog.logError("Error ViewBrowserFolders.BtnTouchAccueil.onTouch: " + e.getMessage());
				}
				
			}
			return false;
		}
		
    }

	
	
	/**
	 * Scrolls the breadcrumb to its right end, where the current folder button sits.
	 */
	private Runnable rFocusRightHsv = new Runnable() {
		
		@Override
		public void run() {
			hsv_folders.fullScroll(View.FOCUS_RIGHT);
		}
	};
	
	
	
	/**
	 * Receives copy events from ThreadCopyUsbToTablet. Only one dialog is kept in msgCopyDatas,
	 * and each new message dismisses the previous one. onError is latched for the life of this
	 * instance, and each copy creates a new one.
	 */
	private class EventCopyToTablet implements EventCopy{
		private Dialog msgCopyDatas = null;
		private boolean onError = false;
		
		@Override
		public void OnStartCopy(int countFiles) {
			showStartCopyMsg(countFiles);
		}

		@Override
		public void OnProgressCopy(int countFiles, int total) {
			updateProgress(countFiles, total);
			
		}

		@Override
		public void OnErrorCopy(FileManager fileError) {
			onError = true;
			GestionLog.log("OnErrorCopy");
			showErrorCopyMsg(fileError);			
		}

		@Override
		public void OnFinishCopy(List<FileManager> listFiles) {
			// The success message appears only if no error was reported, so an error dialog stays
			// on screen.
			if (!onError) {
				showEndValidCopyMsg();
			}
			// The reset lets a later press start a new copy; prepareViewFolder then puts gbf back
			// in action touch and hides the valid button unless selection mode is on.
			gbf.reloadCurrentFolder();
			isForCopyFiles = false;
			threadCopyUsbToTablet = null;
			btn_copy_files.setText(R.string.txt_btn_copy_files_to_tablet);
			prepareViewFolder();
		}
		
		
		
		private void showStartCopyMsg(int countFiles) {
			hideLastMsg();
			// Progress starts at 0 of countFiles.
			msgCopyDatas = mi.showMessage(null, mi.getFormatString(mi.getStringFromId(R.string.msg_copy_to_usb_progress), 0, countFiles), null, null, true, true);
		}


		/**
		 * Does nothing when no dialog is open or it has no dialogtext view.
		 */
		private void updateProgress(int countFiles, int total) {
			if (msgCopyDatas != null) {
				TextView tvMsg = (TextView) msgCopyDatas.findViewById(R.id.dialogtext);
				if (tvMsg != null) {
					tvMsg.setText(mi.getFormatString(mi.getStringFromId(R.string.msg_copy_to_usb_progress), countFiles, total));
				}
			}			
		}

		private void showEndValidCopyMsg() {
			hideLastMsg();
			Map<Integer, Integer> listBtns = new HashMap<Integer, Integer>();
			listBtns.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
			msgCopyDatas = mi.showMessage(null, mi.getStringFromId(R.string.msg_copy_to_tablet_ok), listBtns, null, false, false);			
		}


		private void showErrorCopyMsg(FileManager fileError) {
			hideLastMsg();
			Map<Integer, Integer> listBtns = new HashMap<Integer, Integer>();
			listBtns.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
			msgCopyDatas = mi.showMessage(null, mi.getFormatString(mi.getStringFromId(R.string.msg_copy_to_usb_error), fileError.getFileName()), listBtns, null, false, false);			
		}
		
		
		private void hideLastMsg() {
			if (msgCopyDatas != null) {
				GestionMessage.forceDismiss(msgCopyDatas);
				msgCopyDatas = null;
			}			
		}
		
	}
	
	 
	/**
	 * Non-null only while a copy is running; it is set in OnTouchValidFolderCurrent and cleared in
	 * OnFinishCopy.
	 */
	private ThreadCopyUsbToTablet threadCopyUsbToTablet = null;
	
	
	
	/**
	 * Zooming in hides both bars; zooming out restores only the top bar, and only when not
	 * returning to the menu. The info bar stays hidden until navigation shows it again.
	 */
	private class onActionZoomPicture implements GestionBrowerFolders.OnActionZoom{

		@Override
		public void onZoomPlus() {
			ll_top_action.setVisibility(View.GONE);
			ll_infos_folders.setVisibility(View.GONE);
		}

		@Override
		public void onZoomMoins(boolean retourMenuDeview) {
			if (!retourMenuDeview) {
				ll_top_action.setVisibility(View.VISIBLE);
			}
			
		}
		
	}
	 
}
