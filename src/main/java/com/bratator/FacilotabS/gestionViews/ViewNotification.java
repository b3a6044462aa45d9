/*
 * Shows the pending notifications of one application, two per page, with buttons to open the app,
 * open or dismiss a notification, run up to two of its actions and page through the list. A caller
 * first runs prepareInteraction to bind the layout, then setDataView to pick the package or mark
 * the hosting screen closed, then prepareActionView to load the list and fill the two slots. A
 * main-thread handler re-runs a task every minute that refreshes the elapsed-time labels or, once
 * the view has been closed for fifteen minutes, reloads everything. When the shown app has nothing
 * left, its package is dropped from a stored list of important packages, and the next one is
 * displayed after a short delay or a notification is sent through the notification manager.
 */
package com.bratator.FacilotabS.gestionViews;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.StructPartner;
import com.bratator.utils.Application.StructApplication;
import com.bratator.utils.FileHelper;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionString;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.ManagerSystem;
import com.bratator.utils.Notification.StructActionNotification;
import com.bratator.utils.Notification.StructNotification;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.Storage.ManageDisk;
import com.bratator.utils.components.TrimmedTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ViewNotification implements InterfaceViews {

	/**
	 * Keys accepted by setDataView: a package name to display, or a signal that the hosting screen
	 * closed, which restarts the fifteen-minute wake-up countdown.
	 */
	public enum TDataView {
		tdvPackageName,
		tdvCloseActivity
	}


	/**
	 * One minute between elapsed-time refreshes of the visible notifications.
	 */
	private final int TIME_DELAY_REFRESH = 60000;
	/**
	 * Minimum time the view must have been closed before a refresh tick reloads the whole view and
	 * makes the wake lock calls.
	 */
	private final long TIME_DELAY_WAKEUP = GestionDate.NB_MILLISECONDE_PER_MINUTE * 15L;
	/**
	 * Notifications per page, which is also the number of slots; the up and down buttons move the
	 * start index by this amount.
	 */
	private final int SHIFT_PAGE = 2;
	/**
	 * Step of the fast buttons: 2 * 5 = 10 positions, i.e. five pages.
	 */
	private final int SHIFT_PAGE_MULTIPLE = SHIFT_PAGE * 5;
	
	private View viewNotification = null;

	private LinearLayout ll_welcome = null;
	private LinearLayout ll_notification = null;
	private LinearLayout ll_notification_2 = null;
	private LinearLayout ll_btns_nav = null;
	private LinearLayout ll_content_lists_btns = null;
	private Button ib_delete = null;
	private Button ib_delete_2 = null;
	private TrimmedTextView tv_date = null;
	private TrimmedTextView tv_date_2 = null;
	private TextView tv_message = null;
	private TextView tv_message_2 = null;
	private TextView tv_title = null;
	private TextView tv_infos = null;
	private TextView tv_page = null;
	private Button btn_back = null;
	private Button btn_open_app = null;
	private Button btn_open_notification = null;
	private Button btn_open_notification_2 = null;
	private Button btn_action_1 = null;
	private Button btn_action_2 = null;
	private Button btn_action_1_2 = null;
	private Button btn_action_2_2 = null;
	private ImageButton ib_down = null;
	private ImageButton ib_down_fast = null;
	private ImageButton ib_up = null;
	private ImageButton ib_up_fast = null;
	private ImageView iv_app = null;
	private ImageView iv_app_2 = null;

	/**
	 * Bound to the main looper so both runnables run on the UI thread and may touch the views.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Each run either reloads the view or updates the time labels; the refresh path reposts while
	 * the list is not empty, and the reload path reposts through loadInfosNotifications when
	 * notifications are found.
	 */
	private final Runnable rRefreshTime = new Runnable() {

		@Override
		public void run() {
			//Réveil de l'affichage si nécessaire, sinon rafraîchissement des heures
			if (needWakeUp()){
				prepareActionView();
			}else {
				refreshTimeNotifications();
			}
		}
	};
	/**
	 * Deferred switch to the next important package: it promotes sAppNext to the shown app and
	 * restarts from the first page. The list is cleared here as well, though prepareActionView
	 * clears it again.
	 */
	private class RControlImportant implements Runnable {

		@Override
		public void run() {
			sApp = sAppNext;
			index_start = 0;
			listNotifs.clear();
			prepareActionView();
		}
	}
	private RControlImportant rControlImportant = new RControlImportant();
	/**
	 * Package chosen by controlImportant to show next; it only becomes sApp when rControlImportant
	 * runs.
	 */
	private StructApplication sAppNext = null;


	private final ManagerInterface mi;
	/**
	 * Application whose notifications are shown; while null, prepareActionView fills nothing and
	 * returns false.
	 */
	private StructApplication sApp = null;
	/**
	 * Index into listNotifs of the notification in the first slot; the paging clamps keep it even,
	 * so pages start at 0, 2, 4 and so on.
	 */
	private int index_start = 0;
	private List<StructNotification> listNotifs = new ArrayList<StructNotification>();
	/**
	 * True when this view is hosted as its own activity; closing then finishes, backgrounds or
	 * hides it instead of calling backView.
	 */
	private boolean isActivity = false;
	/**
	 * Time of the last wake-up or close signal; starting at 0 makes the first prepareActionView
	 * wake up.
	 */
	private long lastTimeWakeUp = 0;
	/**
	 * Starts true so the first display wakes up; prepareActionView clears it on wake-up, and only
	 * hideView or a close signal set it back, so until then ticks just refresh times.
	 */
	private boolean isClose = true;

	private boolean interactionLoaded = false;
	
	public ViewNotification(ManagerInterface mi) {
		this.mi = mi;
	}
	public ViewNotification(ManagerInterface mi, boolean isActivity) {
		this.mi = mi;
		this.isActivity = isActivity;
	}

	@Override
	public boolean hasInteractionLoaded() {
		return interactionLoaded;
	}
	/**
	 * Looks up every widget once and attaches the listeners; if any lookup or cast throws, the
	 * error is logged and false is returned so the view counts as not loaded.
	 */
	@Override
	public boolean prepareInteraction() {

		try {
			
			//Récupération de la vue
			viewNotification = mi.getView(ManagerInterface.TShowView.tsvNotification);

			ll_welcome = (LinearLayout) viewNotification.findViewById(R.id.ll_welcome);
			ll_notification = (LinearLayout) viewNotification.findViewById(R.id.ll_notification);
			ll_notification_2 = (LinearLayout) viewNotification.findViewById(R.id.ll_notification_2);
			ll_btns_nav = (LinearLayout) viewNotification.findViewById(R.id.ll_btns_nav);
			ll_content_lists_btns = (LinearLayout) viewNotification.findViewById(R.id.ll_content_lists_btns);
			ib_delete = (Button) viewNotification.findViewById(R.id.ib_delete);
			ib_delete_2 = (Button) viewNotification.findViewById(R.id.ib_delete_2);
			tv_date = (TrimmedTextView) viewNotification.findViewById(R.id.tv_date);
			tv_date_2 = (TrimmedTextView) viewNotification.findViewById(R.id.tv_date_2);
			tv_message = (TextView) viewNotification.findViewById(R.id.tv_message);
			tv_message_2 = (TextView) viewNotification.findViewById(R.id.tv_message_2);
			tv_title = (TextView) viewNotification.findViewById(R.id.tv_title);
			tv_infos = (TextView) viewNotification.findViewById(R.id.tv_infos);
			tv_page = (TextView) viewNotification.findViewById(R.id.tv_page);
			iv_app = (ImageView) viewNotification.findViewById(R.id.iv_app);
			iv_app_2 = (ImageView) viewNotification.findViewById(R.id.iv_app_2);
			btn_back = (Button) viewNotification.findViewById(R.id.btn_back);
			btn_back.setOnTouchListener(new BtnTouchBack());
			btn_open_app = (Button) viewNotification.findViewById(R.id.btn_open_app);
			btn_open_app.setOnTouchListener(new BtnTouchOpenApp());
			btn_open_notification = (Button) viewNotification.findViewById(R.id.btn_open_notification);
			btn_open_notification_2 = (Button) viewNotification.findViewById(R.id.btn_open_notification_2);
			btn_action_1 = (Button) viewNotification.findViewById(R.id.btn_action_1);
			btn_action_2 = (Button) viewNotification.findViewById(R.id.btn_action_2);
			btn_action_1_2 = (Button) viewNotification.findViewById(R.id.btn_action_1_2);
			btn_action_2_2 = (Button) viewNotification.findViewById(R.id.btn_action_2_2);
			ib_down = (ImageButton) viewNotification.findViewById(R.id.ib_down);
			ib_down.setOnTouchListener(new BtnTouchChangePage(SHIFT_PAGE));
			ib_down_fast = (ImageButton) viewNotification.findViewById(R.id.ib_down_fast);
			ib_down_fast.setOnTouchListener(new BtnTouchChangePage(SHIFT_PAGE_MULTIPLE));
			ib_up = (ImageButton) viewNotification.findViewById(R.id.ib_up);
			ib_up.setOnTouchListener(new BtnTouchChangePage(-SHIFT_PAGE));
			ib_up_fast = (ImageButton) viewNotification.findViewById(R.id.ib_up_fast);
			ib_up_fast.setOnTouchListener(new BtnTouchChangePage(-SHIFT_PAGE_MULTIPLE));

			ll_welcome.setOnTouchListener(new BtnTouchAccueil());
			ll_welcome.setContentDescription(mi.getFormatString(mi.getStringFromId(R.string.prefixe_accessibility_elmt), mi.getStringFromId(R.string.accueil)));

			// Must be set before onChangeInterfaceParams, which returns early while the
			// interaction is not loaded.
			interactionLoaded = true;
			onChangeInterfaceParams();

		}catch (Exception e){
			GestionLog.logError("Error ViewNotification.prepareInteraction : " + e.getMessage());
		}

		return interactionLoaded;
	}
	
	/**
	 * Rebuilds the screen for sApp. When notifications exist they fill the slots and start the
	 * minute timer; when none are left, the slots are hidden and controlImportant moves on to the
	 * next important package.
	 */
	@Override
	public boolean prepareActionView() {
		boolean prepare = false;
		preparePositionBtnNavigation();
		if (sApp != null) {
			prepare = true;
			// The two wake lock calls run only on a wake-up, at most once per fifteen closed
			// minutes; isClose = false stops rRefreshTime from repeating them until the view is
			// closed again.
			if (needWakeUp()){
				isClose = false;
				lastTimeWakeUp = GestionDate.getTimeToday();
				mi.activeValidWakeLock(true);
				mi.deactiveWakeLock();
			}
			listNotifs.clear();
			// A negative wallpaper type picks the photo background color for the info and page
			// bars, any other value the classic one.
			if (mi.getAccountCurrent().getParams().getParamsPerso().getTypeFondEcran() < 0) {
				tv_infos.setBackgroundColor(mi.getColorFromAttrId(R.attr.background_myAdressEmail_photo));
				tv_page.setBackgroundColor(mi.getColorFromAttrId(R.attr.background_myAdressEmail_photo));
			}else {
				tv_infos.setBackgroundColor(mi.getColorFromAttrId(R.attr.background_myAdressEmail_classic));
				tv_page.setBackgroundColor(mi.getColorFromAttrId(R.attr.background_myAdressEmail_classic));
			}
			tv_title.setText(mi.getFormatString(mi.getStringFromId(R.string.title_notifications), sApp.getAppName()));
			// The package "android" is handled separately: the button opens this app's parameters
			// instead of launching a package, matching BtnTouchOpenApp.
			if (sApp.getPackageName().equals("android")) {
				btn_open_app.setText(R.string.btn_open_params);
			} else {
				btn_open_app.setText(mi.getFormatString(mi.getStringFromId(R.string.btn_open_app), sApp.getAppName().toUpperCase()));
			}
			// The manager fills listNotifs and reports whether there is anything to show; the
			// stored flag then takes the result of the screen-on check.
			if (mi.getManagerNotification().getListNotifications(listNotifs, sApp.getPackageName())){
				SharedInfosPrefs.setDataBoolean("in_app_notification", ManagerSystem.isscreenOn(mi.getActivityMain()), mi.getActivityMain());
				tv_infos.setText(R.string.txt_info_notifications);
				loadInfosNotifications();
			}else {
				tv_infos.setText(mi.getFormatString(mi.getStringFromId(R.string.txt_info_any_notifications), sApp.getAppName()));
				ll_notification.setVisibility(View.GONE);
				ll_notification_2.setVisibility(View.GONE);
				ll_btns_nav.setVisibility(View.INVISIBLE);
				controlImportant(false);
			}
		}
		return prepare;
	}

	/**
	 * Returns true when called with no data. Each entry resets the flag, and processing stops at
	 * the first entry that is not a TDataView or whose package cannot be resolved, so one bad
	 * entry makes the call return false. Example: (tdvCloseActivity, tdvPackageName with an
	 * unknown name) marks the view closed, then sets sApp to null and returns false.
	 */
	@Override
	public boolean setDataView(DatasView... datasView) {
		 boolean init = true;
		try {
			if (datasView != null && datasView.length > 0){
				init = false;
				/*Controle des données*/
				for (DatasView datas : datasView){
					init = false;
					if (datas.getTypeDatas() instanceof TDataView){
						switch ((TDataView)datas.getTypeDatas()){
						case tdvPackageName:
							String packageName = (String) datas.getDatas()[0];
							// sApp is overwritten even when the lookup returns null, which clears
							// any previously shown app.
							if ((sApp = ManagerPackageInfo.getAppInfo(mi.getActivityMain(), packageName)) != null) {
								init = true;
							}
							break;
						case tdvCloseActivity:
							isClose = true;
							lastTimeWakeUp = GestionDate.getTimeToday();
							init = true;
							break;
						}

					}
					if (!init) {
						break;
					}
				}
			}
		}catch (Exception e){
			GestionLog.logError("ViewNotification.setDataView : " + e.getMessage());
		}

		return init;
	}

	/**
	 * Cancels both pending runnables before controlImportant(true) so no deferred switch or
	 * refresh fires on a hidden view; controlImportant still needs sApp, so sApp is cleared only
	 * after it.
	 */
	@Override
	public void hideView() {
		handler.removeCallbacks(rControlImportant);
		handler.removeCallbacks(rRefreshTime);
		controlImportant(true);
		sApp = null;
		index_start = 0;
		listNotifs.clear();
		// Marks the view closed without touching lastTimeWakeUp, so the next display wakes up only
		// if fifteen minutes have passed since the last wake-up or close signal.
		isClose = true;
	}
	
	/**
	 * Reapplies the fixed texts after a language change; the title is rebuilt only when an app is
	 * shown, and texts filled per notification are refreshed by the next load.
	 */
	@Override
	public void onChangeLanguage() {

		try {
			if (sApp != null){
				tv_title.setText(mi.getFormatString(mi.getStringFromId(R.string.title_notifications), sApp.getAppName()));
			}
			((TextView)ll_welcome.findViewById(R.id.tv_welcome)).setText(R.string.accueil);
			ll_welcome.setContentDescription(mi.getFormatString(mi.getStringFromId(R.string.prefixe_accessibility_elmt), mi.getStringFromId(R.string.accueil)));
			btn_back.setText(R.string.btn_close_notification);
			ib_delete.setText(R.string.btn_close_notification);
			ib_delete_2.setText(R.string.btn_close_notification);

		}catch (Exception e){
			GestionLog.logError("Error ViewNotification.onChangeLanguage : " + e.getMessage());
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
	 * True only while closed and at least TIME_DELAY_WAKEUP has passed: closed at minute 0, a tick
	 * at minute 14 only refreshes times and a tick at minute 15 or later reloads.
	 */
	private boolean needWakeUp(){
		return isClose && GestionDate.getTimeToday() - lastTimeWakeUp >= TIME_DELAY_WAKEUP;
	}
	
	/***********************************
	 ****** Methodes utilitaires *******
	 ***********************************/
	private void prepareInterfaceStyle() {
		
		// Recolors only the menu layer of the top bar's layered background when the partner
		// defines a menu color; a missing layer or another drawable type throws and is logged,
		// leaving the default look.
		try {
			StructPartner sPartner = mi.getFacilotab().getPartner();
			if (sPartner != null && sPartner.getListParamsInterface() != null) {
				if (sPartner.getListParamsInterface().containsKey(StructPartner.TColorInterface.tpiColorMenu)) {

					LayerDrawable layerDrawable = (LayerDrawable)((LinearLayout)viewNotification.findViewById(R.id.ll_top)).getBackground();
					((GradientDrawable)layerDrawable.findDrawableByLayerId(R.id.background_menu)).setColor(sPartner.getListParamsInterface().get(StructPartner.TColorInterface.tpiColorMenu));
				}
			}
		}catch (Exception e){
			GestionLog.logError("Error ViewNotification.prepareInterfaceStyle : " + e.getMessage());
		}

	}


	/**
	 * The nav column is detached and reinserted each time because a view that still has a parent
	 * cannot be added again; index 1 places it after the list for a right scrollbar, index 0
	 * before it.
	 */
	private void preparePositionBtnNavigation() {
		ll_content_lists_btns.removeView(ll_btns_nav);
		if (mi.getAccountCurrent().getParams().getParamsPerso().isRightVertScrollbar()) {
			ll_content_lists_btns.addView(ll_btns_nav, 1);
		}else {
			ll_content_lists_btns.addView(ll_btns_nav, 0);
		}
	}

	/**
	 * Shows each arrow only if its move would change the page. With 7 notifications and
	 * index_start 2: up visible (2 > 0), fast up hidden (2 - 4 is not > 0), down visible (4 < 7),
	 * fast down visible (6 < 7).
	 */
	private void loadNavigationButtons(){
		ll_btns_nav.setVisibility(View.VISIBLE);
		ib_up.setVisibility(index_start > 0 ? View.VISIBLE : View.INVISIBLE);
		ib_up_fast.setVisibility(index_start - 2 * SHIFT_PAGE > 0 ? View.VISIBLE : View.INVISIBLE);
		ib_down.setVisibility(index_start + SHIFT_PAGE < listNotifs.size() ? View.VISIBLE : View.INVISIBLE);
		ib_down_fast.setVisibility(index_start + 2 * SHIFT_PAGE >= listNotifs.size() ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * Fills up to SHIFT_PAGE slots starting at index_start, updates the page counter and arrows,
	 * and restarts the minute timer; cancelling first keeps at most one refresh pending.
	 */
	private void loadInfosNotifications(){
		StructNotification sNotif = null;
		handler.removeCallbacks(rRefreshTime);
		// Falls back to the first page when the list shrank below the current start, for example
		// after notifications were removed.
		if (index_start >= listNotifs.size()) {
			index_start = 0;
		}
		int index = 0, nb = 0;
		for (index = index_start; index < listNotifs.size(); index++) {
			sNotif = listNotifs.get(index);

			loadNotification(sNotif, nb);
			nb += 1;
			if (nb == SHIFT_PAGE) {
				break;
			}
		}
		// Pages are 1-based and the total rounds up: 5 notifications at index_start 4 give page 1
		// + 4/2 = 3 of 5/2 + 1 = 3.
		int currentPage = 1 + index_start / SHIFT_PAGE;
		int totalPage =  listNotifs.size() / SHIFT_PAGE ;
		if (listNotifs.size() % SHIFT_PAGE != 0) {
			totalPage += 1;
		}
		tv_page.setText(mi.getFormatString(mi.getStringFromId(R.string.info_pages), currentPage, totalPage));
		// A last page with a single notification hides the second slot; INVISIBLE keeps its space
		// so the layout does not shift.
		if (nb == 1) {
			ll_notification_2.setVisibility(View.INVISIBLE);
		}
		loadNavigationButtons();
		handler.postDelayed(rRefreshTime, TIME_DELAY_REFRESH);
	}

	/**
	 * indice 0 fills the first slot and any other value the second; both branches do the same work
	 * on their own widgets.
	 */
	private void loadNotification(StructNotification sNotif, int indice) {

		int index = 0;
		setTimeNotification(sNotif, indice);
		if (indice == 0) {
			ll_notification.setVisibility(View.VISIBLE);
			tv_message.setText(sNotif.getMessage());
			// Text size follows the user's setting but is capped at 40 dp times the size
			// coefficient.
			tv_message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.min(mi.getSizeText(), 40 * mi.getSizeTextCoef()));
			// The line limit can only be computed once the view has its height, so it is set after
			// the next layout pass.
			tv_message.getViewTreeObserver().addOnGlobalLayoutListener(new ControlMaxLineMsg(tv_message));
			iv_app.setImageDrawable(sApp.getIcon());
			if (sNotif.getCategory() != null) {
				// Only a "msg" notification with a tag gets the open-message label; every other
				// case, including a null category, gets the open-file label.
				switch (sNotif.getCategory()) {
				case "msg":
					if (sNotif.getTag() != null) {
						btn_open_notification.setText(R.string.btn_open_message);
					}else{
						btn_open_notification.setText(R.string.txt_btn_open_file);
					}
					break;
				default:
					btn_open_notification.setText(R.string.txt_btn_open_file);
				}
			}else {
				btn_open_notification.setText(R.string.txt_btn_open_file);
			}
			// A null action means opening the notification itself rather than triggering one of
			// its actions.
			btn_open_notification.setOnTouchListener(new BtnTouchAction(sNotif.getPackageName(),
					sNotif.getKeyNotification(), null));

			// Both action buttons are hidden first so actions of a previously shown notification
			// do not remain; the loop below re-shows at most two.
			btn_action_1.setVisibility(View.GONE);
			btn_action_2.setVisibility(View.GONE);
			// Non-clearable notifications keep an invisible delete button, which still holds its
			// place in the row.
			ib_delete.setVisibility(sNotif.isClearable() ? View.VISIBLE : View.INVISIBLE);
			ib_delete.setOnTouchListener(new BtnTouchRemoveNotification(sNotif.getKeyNotification()));
			for (StructActionNotification sAction : sNotif.getListActions()) {
				loadActionNotification(sNotif, sAction, indice, index);
				index += 1;
				if (index == 2) {
					break;
				}
			}

		}else {
			// Second slot: the same steps as above on the _2 widgets.
			ll_notification_2.setVisibility(View.VISIBLE);
			tv_message_2.setText(sNotif.getMessage());
			tv_message_2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.min(mi.getSizeText(), 40 * mi.getSizeTextCoef()));
			tv_message_2.getViewTreeObserver().addOnGlobalLayoutListener(new ControlMaxLineMsg(tv_message_2));
			iv_app_2.setImageDrawable(sApp.getIcon());
			if (sNotif.getCategory() != null) {
				switch (sNotif.getCategory()) {
				case "msg":
					if (sNotif.getTag() != null) {
						btn_open_notification_2.setText(R.string.btn_open_message);
					}else{
						btn_open_notification_2.setText(R.string.txt_btn_open_file);
					}
					break;
				default:
					btn_open_notification_2.setText(R.string.txt_btn_open_file);
				}
			}else {
				btn_open_notification_2.setText(R.string.txt_btn_open_file);
			}
			
			btn_open_notification_2.setOnTouchListener(new BtnTouchAction(sNotif.getPackageName(),
					sNotif.getKeyNotification(), null));
			btn_action_1_2.setVisibility(View.GONE);
			btn_action_2_2.setVisibility(View.GONE);
			ib_delete_2.setVisibility(sNotif.isClearable() ? View.VISIBLE : View.INVISIBLE);
			ib_delete_2.setOnTouchListener(new BtnTouchRemoveNotification(sNotif.getKeyNotification()));
			for (StructActionNotification sAction : sNotif.getListActions()) {
				loadActionNotification(sNotif, sAction, indice, index);
				index += 1;
				if (index == 2) {
					break;
				}
			}
		}
	}

	/**
	 * Maps (slot, position) to one of four buttons: position 0 is the first action button of the
	 * slot, any other position the second; each button sends the action's text as the action name.
	 */
	private void loadActionNotification(StructNotification sNotif, StructActionNotification sAction,
			int indice, int position) {
		
		if (indice == 0) {
			if (position == 0) {
				btn_action_1.setVisibility(View.VISIBLE);
				btn_action_1.setText(sAction.getText().toUpperCase());
				btn_action_1.setOnTouchListener(new BtnTouchAction(sNotif.getPackageName(),
						sNotif.getKeyNotification(), sAction.getText()));
			}else{
				btn_action_2.setVisibility(View.VISIBLE);
				btn_action_2.setText(sAction.getText().toUpperCase());
				btn_action_2.setOnTouchListener(new BtnTouchAction(sNotif.getPackageName(),
						sNotif.getKeyNotification(), sAction.getText()));
			}
		}else {
			if (position == 0) {
				btn_action_1_2.setVisibility(View.VISIBLE);
				btn_action_1_2.setText(sAction.getText().toUpperCase());
				btn_action_1_2.setOnTouchListener(new BtnTouchAction(sNotif.getPackageName(),
						sNotif.getKeyNotification(), sAction.getText()));
			}else{
				btn_action_2_2.setVisibility(View.VISIBLE);
				btn_action_2_2.setText(sAction.getText().toUpperCase());
				btn_action_2_2.setOnTouchListener(new BtnTouchAction(sNotif.getPackageName(),
						sNotif.getKeyNotification(), sAction.getText()));
			}
		}
	}
	
	/**
	 * Builds the label as the ellipsized title followed by the elapsed time of the notification,
	 * so rebuilding it every minute keeps the age current.
	 */
	private void setTimeNotification(StructNotification sNotif, int indice){
		SpannableStringBuilder strTime = new SpannableStringBuilder();
		strTime.append(GestionString.ellipsizeText(sNotif.getTitle()));
		strTime.append(sNotif.getElapsedTimeShow(mi.getActivityMain(), R.string.txt_date_notif));
		if (indice == 0) {
			tv_date.setText(strTime);
			tv_date.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.min(mi.getSizeText(), 40 * mi.getSizeTextCoef()));
		}else {
			tv_date_2.setText(strTime);
			tv_date_2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.min(mi.getSizeText(), 40 * mi.getSizeTextCoef()));
		}
	}

	/**
	 * Updates only the time labels of the two visible notifications, leaving messages and buttons
	 * untouched, and reposts itself only while the list is not empty.
	 */
	private void refreshTimeNotifications(){
		StructNotification sNotif = null;
		handler.removeCallbacks(rRefreshTime);
		int index = 0, nb = 0;
		for (index = index_start; index < listNotifs.size(); index++) {
			sNotif = listNotifs.get(index);
			setTimeNotification(sNotif, nb);
			nb += 1;
			if (nb == 2) {
				break;
			}
		}
		if (listNotifs.size() > 0) {
			handler.postDelayed(rRefreshTime, TIME_DELAY_REFRESH);
		}
	}

	/**
	 * KEY_PACKAGES_IMPORTANT holds package names each followed by '|'. The shown package is
	 * removed, so "a|b|" with sApp "a" becomes "b|". If others remain and the call comes from the
	 * embedded view and not from an internal action, the first one is looked up and displayed
	 * after 3 seconds; otherwise the manager is asked to send the important notification.
	 */
	private void controlImportant(boolean isInternAction) {

		// Reset before the null check so the flag is cleared even when no app is shown.
		SharedInfosPrefs.setDataBoolean("in_app_notification", false, mi.getActivityMain());
		if (sApp == null) {
			return;
		}
		try {
			String keyApps = SharedInfosPrefs.getData("KEY_PACKAGES_IMPORTANT", mi.getActivityMain().getApplicationContext(), "");
			keyApps = keyApps.replace(sApp.getPackageName() + "|", "");
			SharedInfosPrefs.setData("KEY_PACKAGES_IMPORTANT", keyApps, mi.getActivityMain().getApplicationContext());
			if (!keyApps.isEmpty()) {
				if (!isActivity && !isInternAction) {
					//On recherche le prochain élément à afficher
					String[] listKeys = keyApps.split(Pattern.quote("|"));
					if (listKeys.length > 0) {
						// The next package is kept aside, and the delayed RControlImportant
						// makes it the current one when displaying it. If its info cannot be
						// loaded, the view is left and the rest are sent back as a notification.
						if ((sAppNext = ManagerPackageInfo.getAppInfo(mi.getActivityMain(), listKeys[0])) != null) {
							//Affichage différé de l'application suivante
							handler.removeCallbacks(rControlImportant);
							// Removing any pending switch first keeps a single scheduled switch.
							handler.postDelayed(rControlImportant, 3000);
						}else {
							mi.backView();
							mi.getManagerNotification().sendNotificationImportant();
						}
					}
				} else {
					mi.getManagerNotification().sendNotificationImportant();
				}
			}
			// When hosted as an activity, the activity is finished whether or not other packages
			// remain.
			if (isActivity) {
				mi.getActivityMain().finish();
			}
		}catch (Exception e){
			GestionLog.logError("ViewNotification.controlImportant.onTouch: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**************************
	 ******* LISTENER *********
	 **************************/

	private class BtnTouchChangePage implements View.OnTouchListener {
		/**
		 * Signed number of positions to move: positive pages down, negative pages up.
		 */
		private final int shift;
		public BtnTouchChangePage(int nbClick){
			this.shift = nbClick;
		}

		/**
		 * Acts on ACTION_DOWN only and consumes it; other events return false, as in every
		 * listener below.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean onTouch = false;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				try {
					if (shift > 0) {
						// Clamps to the start of the last page, the last even index: 7
						// notifications give maxIndex 6, and 8 give 7 - 1 = 6; a fast move from 0
						// with 7 items lands on min(10, 6) = 6.
						int maxIndex = listNotifs.size() - 1;
						if (maxIndex % 2 != 0) {
							maxIndex -= 1;
						}
						index_start = Math.min(index_start + shift, maxIndex);
					} else if (shift < 0){
						// Moving up never goes below the first page.
						index_start = Math.max(index_start + shift, 0);
					}
					loadInfosNotifications();
				}catch (Exception e){
					GestionLog.logError("Error ViewNotification.BtnTouchChangePage.onTouch: " + e.getMessage());
				}
				onTouch = true;
			}
			return onTouch;
		}
	}

	/**
	 * For the "android" package it opens the parameters, through the access view when a password
	 * is required; otherwise it launches the app. Afterwards the view is hidden when hosted as an
	 * activity, or the previous view is shown otherwise.
	 */
	private class BtnTouchOpenApp implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean onTouch = false;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				try {
					if (sApp.getPackageName().equals("android")) {
						if (mi.needPasswordParams(mi.getAccountCurrent(), false)) {
							mi.showView(ManagerInterface.TShowView.tsvAccessParams, new DatasView(ViewParameters.TIntiParams.tipDefault));
						}else {
							mi.showView(ManagerInterface.TShowView.tsvParameters, new DatasView(ViewParameters.TInfoParams.tipInitType, ViewParameters.TIntiParams.tipDefault, true),
									new DatasView(ViewParameters.TInfoParams.tipAcces, ViewParameters.TAccess.taAll, true),
									new DatasView(ViewParameters.TInfoParams.tipShowBtnBack, false, true));
						}
					}else {
						ManagerPackageInfo.launchPackageName(sApp.getPackageName(), mi.getActivityMain(), mi.getManagerAnalytics());
					}
					if (isActivity) {
						hideView();
					} else {
						mi.backView();
					}
				}catch (Exception e){
					GestionLog.logError("Error ViewNotification.BtnTouchOpenApp.onTouch: " + e.getMessage());
				}
				onTouch = true;
			}
			return onTouch;
		}
	}

	/**
	 * As an activity, the task is sent to the background and the view reset; otherwise the
	 * previous view is shown.
	 */
	private class BtnTouchBack implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean onTouch = false;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				try {
					if (isActivity) {
						mi.getActivityMain().moveTaskToBack(true);
						hideView();
					}else {
						mi.backView();
					}
				}catch (Exception e){
					GestionLog.logError("ViewNotification.BtnTouchBack.onTouch: " + e.getMessage());
				}
				onTouch = true;
			}
			return onTouch;
		}
	}
	
	/**
	 * As an activity, it writes a value into action.txt, launches the package named in the call
	 * and hides the view; otherwise it re-enables clicks and shows the home view.
	 */
	private class BtnTouchAccueil implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean onTouch = false;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				try {
					if (isActivity) {

						FileHelper.setDataFile(ManageDisk.getPathFile(mi.getActivityMain(),
								"action.txt", null, ManageDisk.TFolder.tfDefault),
								"3", mi.getContextInterface());
						ManagerPackageInfo.launchPackageName("com.bratator.FacilotabS.market", mi.getActivityMain());
						hideView();
					}else {
						mi.setCanClick(true);
						mi.showView(ManagerInterface.TShowView.tsvAccueil, true);
					}
				}catch (Exception e){
					GestionLog.logError("ViewNotification.BtnTouchAccueil.onTouch: " + e.getMessage());
				}
				onTouch = true;
			}
			return onTouch;
		}
	}

	/**
	 * Asks the notification manager to remove the notification with this key; the list on screen
	 * is not changed here.
	 */
	private class BtnTouchRemoveNotification implements View.OnTouchListener {
		private final String key;
		public BtnTouchRemoveNotification(String key){
			this.key = key;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean onTouch = false;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				try {
					mi.getManagerNotification().sendNotificationRemove(key);
				}catch (Exception e){
					GestionLog.logError("Error ViewNotification.BtnTouchRemoveNotification.onTouch: " + e.getMessage());
				}
				onTouch = true;
			}
			return onTouch;
		}
	}

	/**
	 * Sends the package, notification key and action text to the notification manager; a null
	 * action comes from the open buttons.
	 */
	private class BtnTouchAction implements View.OnTouchListener {
		private final String packageName;
		private final String key;
		private final String action;

		public BtnTouchAction(String packageName, String key, String action){
			this.packageName = packageName;
			this.key = key;
			this.action = action;
		}
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean onTouch = false;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				try {
					mi.getManagerNotification().sendNotificationAction(packageName, key, action);
				}catch (Exception e){
					GestionLog.logError("ViewNotification.BtnTouchAction.onTouch: " + e.getMessage());
				}
				onTouch = true;
			}
			return onTouch;
		}

	}

	/**
	 * Fits the message to its box once, after layout: maxLines = height / line height, at least 1.
	 * A box 130 px high with 40 px lines gives 3 lines.
	 */
	private class ControlMaxLineMsg implements ViewTreeObserver.OnGlobalLayoutListener {
		private TextView tvControl = null;
		public ControlMaxLineMsg(TextView tvControl) {
			this.tvControl = tvControl;
		}

		@Override
		public void onGlobalLayout(){

			try {
				int newLine = Math.max(tvControl.getHeight() / tvControl.getLineHeight(), 1);
				if (newLine != tvControl.getMaxLines()) {
					tvControl.setMaxLines(newLine);
					//On applique un settext afin que ca prennent bien en compte le nb de ligne
					CharSequence text = tvControl.getText();
					tvControl.setText("");
					tvControl.setText(text);
				}
				// The listener removes itself so it runs once per load; loadNotification adds a
				// new one each time.
				tvControl.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}catch (Exception e){
				GestionLog.logError("ViewNotification.ControlMaxLineMsg : " + e.getMessage());
			}
		}
	};

}
