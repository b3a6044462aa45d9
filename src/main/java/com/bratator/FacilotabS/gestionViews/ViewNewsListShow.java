/*
 * Shows a paged list of news items for one selected category, with up and down arrows and a page
 * counter. prepareInteraction binds the layout, builds the adapter and the GestionList pager, and
 * creates the Handler. setDataView records the category and whether to restart from the top.
 * prepareActionView then positions the arrows and can start ThreadLoadItems, which walks the
 * category tree off the UI thread, sorts the items and posts them into listRssInfos. loadListShow
 * cuts the page starting at indexCurrent and hands it to the pager. OnEventList callbacks move
 * indexCurrent, and a layout listener measures rows to decide how many items fit.
 */
package com.bratator.FacilotabS.gestionViews;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.GestionList;
import com.bratator.FacilotabS.util.StructPartner;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.RSS.StructInfoItemRss;
import com.bratator.utils.RSS.StructInfoRss;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * prepareInteraction must succeed before the other entry points are used, since setDataView,
 * prepareActionView and loadListShow use the views, the adapter and the pager it creates.
 */
public class ViewNewsListShow implements InterfaceViews {

	private ManagerInterface mi = null;
	private View viewNewsListShow = null;
	private LinearLayout ll_welcome = null;
	private LinearLayout ll_content_list = null;
	private LinearLayout ll_btns_nav = null;
	private Button btn_writemessage = null;
	private Button btn_resume_msg = null;
	private Button btn_other_actions = null;
	private Button btn_remove_msgs = null;
	private Button btn_show_all_messages = null;
	private ListView lv_itemmailbox = null;
	private TextView tv_erreur_imap = null;
	private TextView tv_erreur_smtp = null;
	private ProgressBar pb_sending_msg = null;
	private TextView tv_title_message = null;
	private TextView tv_page_message = null;
	private TextView tv_info_no_mail = null;
	private TextView tv_title = null;
	private ImageButton ib_up = null;
	private ImageButton ib_down = null;
	private ImageButton ib_up2 = null;
	private ImageButton ib_down2 = null;
	
	private boolean sendingMsg = false;
	private boolean receivingMsg = false;
	private boolean sendingMsgRefresh = false;
	private boolean showMsgErrorImap = false;
	private boolean showMsgErrorSmtp = false;
	private boolean needGoToFirst = false;
	private boolean currentGetMail = false;
	private boolean isRefreshEndLoadMail = false;
	/**
	 * Set to tsUnique in prepareInteraction; setDataView honours tdvGoToFirst only while it holds
	 * tsUnique.
	 */
	private InterfaceCustomArrayAdapter.TypeSelection typeSelectionCurrent = InterfaceCustomArrayAdapter.TypeSelection.tsUnique;
	
	private CustomArrayAdapterNewsInfos cam;
	private GestionList<StructInfoItemRss> gl;
	private Handler handler = null;
	/**
	 * Index in listRssInfos of the first item shown; paging moves it by multiples of
	 * cam.getMaxItems(), but sendListView can set it to any index.
	 */
	private int indexCurrent = 0;
	/**
	 * Null makes ThreadLoadItems load category id 0 and makes the title show an empty category
	 * name.
	 */
	private StructInfoRss cat_selected = null;
	/**
	 * Non-null while a load is pending; loadListShow uses it to choose between the loading text
	 * and the no-items text.
	 */
	private ThreadLoadItems threadLoadItems = null;
	/**
	 * Full sorted item list for the category; it is replaced on the Handler's thread by
	 * sendListView and cleared when a new category arrives.
	 */
	private List<StructInfoItemRss> listRssInfos = new ArrayList<StructInfoItemRss>();
	/**
	 * Becomes true only after every view is found and the pager is built, so a failure part way
	 * leaves it false.
	 */
	private boolean interactionLoaded = false;
	
	/**
	 * Keys understood by setDataView; any other DatasView type stops that call and makes it return
	 * false.
	 */
	public enum TDatasView {
		tdvGoToFirst, tdvCategory, tdvShowSelectThemes
	}
	
	public ViewNewsListShow(ManagerInterface mi) {
		this.mi = mi;
	}
	
	@Override
	public boolean hasInteractionLoaded() {
		return interactionLoaded;
	}

	@Override
	public boolean prepareInteraction() {
		try {
			viewNewsListShow = mi.getView(ManagerInterface.TShowView.tsvNewsInfosList);
			ll_content_list = (LinearLayout)viewNewsListShow.findViewById(R.id.ll_content_list);
			ll_btns_nav = (LinearLayout)viewNewsListShow.findViewById(R.id.ll_btns_nav);
			ll_welcome = (LinearLayout)viewNewsListShow.findViewById(R.id.ll_welcome);
			ll_welcome.setOnTouchListener(new BtnTouchAccueil());
			ll_welcome.setContentDescription(mi.getFormatString(mi.getStringFromId(R.string.prefixe_accessibility_elmt), mi.getStringFromId(R.string.accueil)));
						
			lv_itemmailbox = (ListView)viewNewsListShow.findViewById(R.id.lv_itemmailbox);
			btn_writemessage = (Button)viewNewsListShow.findViewById(R.id.btn_writemessage);
			btn_resume_msg = (Button)viewNewsListShow.findViewById(R.id.btn_resume_msg);
			btn_other_actions = (Button)viewNewsListShow.findViewById(R.id.btn_other_actions);
			btn_remove_msgs = (Button)viewNewsListShow.findViewById(R.id.btn_remove_msgs);
			btn_show_all_messages = (Button)viewNewsListShow.findViewById(R.id.btn_show_all_messages);
			tv_erreur_imap = (TextView)viewNewsListShow.findViewById(R.id.tv_erreur_imap);
			tv_erreur_smtp = (TextView)viewNewsListShow.findViewById(R.id.tv_erreur_smtp);
			tv_title_message = (TextView)viewNewsListShow.findViewById(R.id.tv_title_message);
			tv_page_message = (TextView)viewNewsListShow.findViewById(R.id.tv_page_message);
			tv_info_no_mail = (TextView)viewNewsListShow.findViewById(R.id.tv_info_no_mail);
			tv_title = (TextView)viewNewsListShow.findViewById(R.id.tv_title);
			ib_up = (ImageButton)viewNewsListShow.findViewById(R.id.ib_up);
			ib_down = (ImageButton)viewNewsListShow.findViewById(R.id.ib_down);
			ib_up2 = (ImageButton)viewNewsListShow.findViewById(R.id.ib_up2);
			ib_down2 = (ImageButton)viewNewsListShow.findViewById(R.id.ib_down2);
			pb_sending_msg = (ProgressBar)viewNewsListShow.findViewById(R.id.pb_sending_msg);
			RelativeLayout rlBtnOthers = (RelativeLayout)viewNewsListShow.findViewById(R.id.ll_other_actions);
			rlBtnOthers.setVisibility(View.GONE);
			btn_writemessage.setVisibility(View.GONE);
			btn_resume_msg.setVisibility(View.GONE);
			btn_other_actions.setOnTouchListener(new BtnTouchSwitchCategory());
			btn_remove_msgs.setVisibility(View.GONE);
			btn_show_all_messages.setVisibility(View.GONE);
			
			// The adapter starts empty; pages reach it later through gl.loadlist in loadListShow.
			List<StructInfoItemRss> listOfMail = new ArrayList<StructInfoItemRss>();
			cam = new CustomArrayAdapterNewsInfos(mi.getContextInterface(), R.layout.item_news, listOfMail, mi, new OnEventList());
			cam.setTypeSelection(InterfaceCustomArrayAdapter.TypeSelection.tsUnique);
			
			typeSelectionCurrent = InterfaceCustomArrayAdapter.TypeSelection.tsUnique;
			gl = new GestionList<StructInfoItemRss>(mi.getActivityMain(), lv_itemmailbox, null, ib_up, ib_down, tv_page_message, cam, mi, ib_up2, ib_down2);
			
			// The Handler is created here so that items loaded in the background are posted back
			// to this thread's looper.
			handler = new Handler();
			tv_erreur_imap.setVisibility(View.GONE);
			tv_erreur_smtp.setVisibility(View.GONE);
			tv_info_no_mail.setVisibility(View.GONE);
			ll_content_list.setVisibility(View.VISIBLE);
			pb_sending_msg.setVisibility(View.GONE);
			btn_other_actions.setText(R.string.btn_change_category);
			tv_title.setVisibility(View.VISIBLE);
			
			// Must be set before onChangeInterfaceParams, which returns without styling while this
			// flag is false.
			interactionLoaded = true;

			onChangeInterfaceParams();
		}
		catch (Exception e) {
			GestionLog.logError("ViewNewsListShow.prepareInteraction : "+e.getMessage());
		}
		return interactionLoaded;
	}
	
	@Override
	public boolean prepareActionView() {
		boolean prepare = false;
		
		try {
			preparePositionBtnNavigation();
			// An empty list shows the loading text, with the photo background colours when the
			// wallpaper type is negative and the classic colours otherwise.
			if (listRssInfos.size()==0) {
				tv_title_message.setVisibility(View.VISIBLE);
				tv_title_message.setText(R.string.txt_info_loading_information_item);
				if (mi.getAccountCurrent().getParams().getParamsPerso().getTypeFondEcran() < 0) {
					tv_title_message.setBackgroundColor(mi.getColorFromAttrId(R.attr.background_myAdressEmail_photo));
					tv_page_message.setBackgroundColor(mi.getColorFromAttrId(R.attr.background_myAdressEmail_photo));
				}
				else {
					tv_title_message.setBackgroundColor(mi.getColorFromAttrId(R.attr.background_myAdressEmail_classic));
					tv_page_message.setBackgroundColor(mi.getColorFromAttrId(R.attr.background_myAdressEmail_classic));
				}
			}
			// needGoToFirst is consumed once: the start index is reset and a fresh background load
			// begins.
			if (needGoToFirst) {
				needGoToFirst = false;
				indexCurrent = 0;
				threadLoadItems = new ThreadLoadItems();
				threadLoadItems.start();
			}
			// Runs at once with whatever items are already held; the background load calls
			// loadListShow again when its items arrive.
			loadListShow();
			prepare = true;
		}
		catch (Exception e) {
			GestionLog.logError("ViewNewsListShow.prepareActionView: "+e.getMessage());
		}
		
		return prepare;
	}

	/**
	 * Returns true for a null or empty array. Otherwise it handles entries in order and stops at
	 * the first one that is not a TDatasView or lacks the data its key needs, returning false. For
	 * example, a tdvCategory entry with no datas returns false. The change-category button is made
	 * visible first, so only tdvShowSelectThemes can hide it.
	 */
	@Override
	public boolean setDataView(DatasView... datasView) {
		boolean dataView = true;
		
		try {
			if ((datasView != null) && (datasView.length > 0)) {
				btn_other_actions.setVisibility(View.VISIBLE);
				for (DatasView data: datasView) {
					dataView = false;
					if (data.getTypeDatas() instanceof TDatasView) {
						switch ((TDatasView)data.getTypeDatas()) {
							case tdvGoToFirst:
								if (typeSelectionCurrent == InterfaceCustomArrayAdapter.TypeSelection.tsUnique)
									needGoToFirst = true;
								dataView = true;
								break;
							case tdvCategory:
								if ((data.getDatas() != null) && (data.getDatas().length > 0)) {
									// Clearing the list makes the next prepareActionView show the
									// loading text; items are fetched again only if tdvGoToFirst
									// has also set needGoToFirst.
									listRssInfos.clear();
									if (data.getDatas()[0] instanceof StructInfoRss) 
										cat_selected = (StructInfoRss)data.getDatas()[0];
									else 
										cat_selected =null;
									dataView = true;
								}
								break;
							case tdvShowSelectThemes:
								if ((data.getDatas() != null) && (data.getDatas().length > 0)) {
									// A first datum that is not a Boolean still counts as handled
									// but leaves the button's visibility as it was.
									if (data.getDatas()[0] instanceof Boolean)
										btn_other_actions.setVisibility(((Boolean)data.getDatas()[0]).booleanValue() ? View.VISIBLE : View.INVISIBLE);
									dataView = true;
								}
								break;
						}
					}
					if (!dataView)
						break;
				}
			}
		}
		catch (Exception e) {
			GestionLog.logError("ViewNewsListShow.setDataView : "+e.getMessage());
		}
		
		return dataView;
	}

	@Override
	public void onChangeLanguage() {
		try {
			TextView tv_welcome = (TextView)ll_welcome.findViewById(R.id.tv_welcome);
			tv_welcome.setText(R.string.accueil);
			btn_other_actions.setText(R.string.btn_change_category);
		}
		catch (Exception e) {
			GestionLog.logError("ViewNewsListShow.onChangeLanguage : "+e.getMessage());
		}
	}

	@Override
	public void onChangeInterfaceParams() {
		if (!hasInteractionLoaded())
			return;
		prepareInterfaceStyle();
	}
	
	/**
	 * Applies the partner's menu colours when present. The casts expect ll_top's background to be
	 * a LayerDrawable whose background_menu layer is a GradientDrawable; any other kind throws,
	 * and the exception is logged.
	 */
	private void prepareInterfaceStyle() {
		try {
			StructPartner partner = mi.getFacilotab().getPartner();
			if (partner != null) {
				if ((partner.getListParamsInterface() != null)) {
		            if (partner.getListParamsInterface().containsKey(StructPartner.TColorInterface.tpiColorMenu)) {
						LinearLayout ll_top = (LinearLayout)viewNewsListShow.findViewById(R.id.ll_top);
			            LayerDrawable backgroundTop = (LayerDrawable) ll_top.getBackground() ;
			            GradientDrawable shapeMenu = (GradientDrawable) backgroundTop.findDrawableByLayerId(R.id.background_menu) ;
			            shapeMenu.setColor(partner.getListParamsInterface().get(StructPartner.TColorInterface.tpiColorMenu)) ;
		            }
		            if (partner.getListParamsInterface().containsKey(StructPartner.TColorInterface.tpiColorTextMenu)) {
			            tv_title.setTextColor(partner.getListParamsInterface().get(StructPartner.TColorInterface.tpiColorTextMenu)) ;
		            }
				}
			}
		}
		catch (Exception e) {
			GestionLog.logError("ViewNewsListShow.prepareInterfaceStyle : "+e.getMessage());
		}
	}
	
	private void preparePositionBtnNavigation() {
		// Removing before adding keeps repeated calls from inserting the button column twice.
		ll_content_list.removeView(ll_btns_nav);
		// Index 1 puts the arrows after the first remaining child and index 0 before it; a scaleX
		// of -1 mirrors the arrow images horizontally for the left-hand side.
		if (mi.getAccountCurrent().getParams().getParamsPerso().isRightVertScrollbar()) {
			ll_content_list.addView(ll_btns_nav, 1);
			ib_down.setScaleX(1);
			ib_down2.setScaleX(1);
			ib_up.setScaleX(1);
			ib_up2.setScaleX(1);
		}
		else {
			ll_content_list.addView(ll_btns_nav, 0);
			ib_down.setScaleX(-1);
			ib_down2.setScaleX(-1);
			ib_up.setScaleX(-1);
			ib_up2.setScaleX(-1);
		}
	}
	
	/**
	 * Worked example: with 23 items, 10 per page and indexCurrent 20, the sublist covers indices
	 * 20 to 22, so 3 items. An index past the end resets to 0. An empty list hands an empty page
	 * to the pager.
	 */
	private void loadListShow() {
		if (indexCurrent >= listRssInfos.size())
			indexCurrent = 0;
		List<StructInfoItemRss> list = new ArrayList<StructInfoItemRss>();
		if (listRssInfos.size() > 0) {
			tv_title_message.setVisibility(View.GONE);
			tv_title.setText(mi.getFormatString(mi.getStringFromId(R.string.txt_info_information_items), cat_selected == null ? "" : cat_selected.getTitle()));
			list.addAll(listRssInfos.subList(indexCurrent, indexCurrent+Math.min(listRssInfos.size()-indexCurrent, cam.getMaxItems())));
			OnUpdateSizeItems onUpdateSizeItems = new OnUpdateSizeItems();
			// A one-shot listener is added on each load so that row height is measured again after
			// the new page is laid out.
			lv_itemmailbox.getViewTreeObserver().addOnGlobalLayoutListener(onUpdateSizeItems);
		}
		else {
			tv_title_message.setVisibility(View.VISIBLE);
			// The loading text is shown while a thread is pending; otherwise the no-items text is
			// shown.
			tv_title_message.setText(threadLoadItems != null ? R.string.txt_info_loading_information_item : R.string.txt_info_any_information_item);
		}
		gl.loadlist(list);
	}
	
	@Override
	public void hideView() {

	}
	
	/**
	 * Acts only on ACTION_DOWN and consumes it by returning true; any other action returns false
	 * so it is not consumed.
	 */
	private class BtnTouchAccueil implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				try {
					mi.setCanClick(true);
					mi.showView(ManagerInterface.TShowView.tsvAccueil);
				}
				catch (Exception e) {
					GestionLog.logError("ViewNewsListShow.BtnTouchAccueil.onTouch: "+e.getMessage());
				}
			else
				return false;
			return true;
		}

	}
	
	/**
	 * Measures the first row with no constraints and fits as many rows as the container height
	 * allows. Example: a height of 500 and a row of 80 give 6 rows and padding (500-(480+5))/2 = 7
	 * above and below. The listener removes itself so it runs once per registration.
	 */
	private class OnUpdateSizeItems implements ViewTreeObserver.OnGlobalLayoutListener {

		@Override
		public void onGlobalLayout() {
			try {
				lv_itemmailbox.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				int hRow = 0;
				if (lv_itemmailbox.getAdapter().getCount() > 0) {
					int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
					View mView = lv_itemmailbox.getAdapter().getView(0, null, lv_itemmailbox);
					mView.measure(widthSpec, widthSpec);
					int hList = ll_content_list.getHeight();
					hRow = mView.getMeasuredHeight();
					int nbLineMax = hList / hRow;
					
					int padding = (hList -  (hRow*nbLineMax + 5)) /2;
					lv_itemmailbox.setPadding(0, padding, 0, padding);
					cam.setMaxItems(nbLineMax);
					gl.gestionBtnUpDown();
					// Zero rows means the container has no usable height yet, so the listener
					// registers again and measures on the next layout pass.
					if (nbLineMax == 0)
						lv_itemmailbox.getViewTreeObserver().addOnGlobalLayoutListener(this);
				}
			}
			catch (Exception e) {
				// On any failure, including division by a zero row height, the listener registers
				// again so the measurement is retried.
				lv_itemmailbox.getViewTreeObserver().addOnGlobalLayoutListener(this);
				GestionLog.logWarning("ViewNewsListShow.OnUpdateSizeItems.onGlobalLayout: "+e.getMessage());
			}
		}
	}
	
	/**
	 * Opens the category view with tdvCatStart and the data {0, true}, acting only on ACTION_DOWN.
	 */
	private class BtnTouchSwitchCategory implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				try {
					mi.showView(ManagerInterface.TShowView.tsvNewsInfos, new DatasView(ViewNewsInfos.TDataView.tdvCatStart, new Object[] {0, true}));
				}
				catch (Exception e) {
					GestionLog.logError("ViewNewsListShow.BtnTouchSwitchCategorie.onTouch: "+e.getMessage());
				}
			else
				return false;
			return true;
		}
		
	}
	
	/**
	 * Callbacks from the adapter; each change to indexCurrent is followed by loadListShow so the
	 * pager shows the new page.
	 */
	private class OnEventList implements CustomArrayAdapterNewsInfos.OnEventListNews  {
		
		@Override
		public void OnMaxItemsChange(int maxItems) {
			loadListShow();
		}

		/**
		 * Example with 23 items and 10 per page: from index 10, one step gives 20. Two steps give
		 * 30, which is past the end, so it snaps to (3-1)*10 = 20, the last page.
		 */
		@Override
		public void OnLoadNext(int nbElemt) {
			int maxItems = cam.getMaxItems();
			int newStartIndex = indexCurrent + (nbElemt * maxItems);
			if (newStartIndex >= listRssInfos.size())
				newStartIndex = (GetPageMax() - 1) * maxItems;
			indexCurrent =  newStartIndex;
			loadListShow();
		}

		/**
		 * Moving back past the start clamps to index 0.
		 */
		@Override
		public void OnLoadPrevious(int nbElemt) {
			int maxItems = cam.getMaxItems();
			int newStartIndex = indexCurrent - (maxItems * nbElemt);
			if (newStartIndex < 0)
				newStartIndex = 0;
			indexCurrent =  newStartIndex;
			loadListShow();
		}

		@Override
		public void OnTouchItem(StructInfoItemRss itemTouched) {
			// Opens the item's link through ManagerPackageInfo, using the web package chosen in
			// the account's personal settings.
			ManagerPackageInfo.launchUrl(itemTouched.getLink(), false, true, mi.getAccountCurrent().getParams().getParamsPerso().getPackageWeb(), mi.getContextInterface(), mi.getManagerAnalytics());
		}

		/**
		 * Rounds up, and an empty list still counts as one page. Examples with 10 per page: 0
		 * items give 1 page, 20 give 2, and 23 give 3.
		 */
		@Override
		public int GetPageMax() {
			int nbItems = listRssInfos.size();
			int maxItems = cam.getMaxItems();
			int nbPages = nbItems / maxItems;
			if ((nbItems % maxItems != 0) || (nbItems == 0))
				nbPages++;
			return nbPages;
		}

		/**
		 * Returns a 1-based page number and rounds up when the index is not a multiple of the page
		 * size. Examples with 10 per page: index 20 gives 3 and index 5 gives 2.
		 */
		@Override
		public int GetPageCurrent() {
			int maxItems = cam.getMaxItems();
			int currentPage = indexCurrent / maxItems;
			if (indexCurrent % maxItems != 0)
				currentPage++;
			currentPage++;
			return currentPage;
		}

		@Override
		public void GoToFirst() {
			indexCurrent = 0;
			loadListShow();
		}

	}
	
	/**
	 * Runs off the UI thread and reads cat_selected when it starts. If loading fails, the items
	 * gathered so far are still posted, so the view leaves its loading state.
	 */
	private class ThreadLoadItems extends Thread {
	
		@Override
		public void run() {
			List<StructInfoItemRss> listItemsTmp = new ArrayList<StructInfoItemRss>();
			try {
				loadItems(listItemsTmp, cat_selected == null ? 0 : cat_selected.getId_category());
				// Items are gathered in tree order and then sorted by their natural ordering.
				Collections.sort(listItemsTmp);
			}
			catch (Exception e) {
				GestionLog.logWarning("ViewNewsListShow.ThreadLoadItems.run : " + e.getMessage());
			}
			
			sendListView(listItemsTmp);
			
			threadLoadItems = null;
			interrupt();
		}
		
		/**
		 * Walks the tree depth first, recursing into folders and appending each feed's items. A
		 * feed with no items in memory but a cache file is loaded from the cache first.
		 */
		private void loadItems(List<StructInfoItemRss> listItemsTmp, int id_category) throws Exception {
			List<StructInfoRss> listRssInfos = mi.getAccountCurrent().getListRssInfos(id_category, true);
			for (StructInfoRss sinfo: listRssInfos) {
				if (sinfo.isFolder())
					loadItems(listItemsTmp, sinfo.getId_category());
				else {
					if ((sinfo.getListItems().size() == 0) && (sinfo.existFileCache(mi.getContextInterface()))) {
						sinfo.loadItems();
						// Retry loading the cached items for up to five seconds
						long timeDeb = GestionDate.getTimeToday();
						boolean timeOut = false;
						long diffTime = 0;
						// Each pass sleeps 200 ms and then checks again. The loop ends as soon as
						// the feed has items or the time runs out, and loadItems is called again
						// only while it is still empty.
						while ((diffTime < GestionDate.NB_MILLISECONDE_PER_SECONDE * 5) && (!timeOut)) {
							Thread.sleep(200);
							diffTime = GestionDate.getTimeToday() - timeDeb;
							timeOut = !((sinfo.getListItems().size() == 0 ) && (diffTime < GestionDate.NB_MILLISECONDE_PER_SECONDE * 5));
							if (!timeOut) {
								sinfo.loadItems();
							}
						}
					}
					// Adds whatever the feed holds, which can be empty after the wait runs out.
					listItemsTmp.addAll(sinfo.getListItems());
				}
			}
		}
		
		/**
		 * Runs the swap on the Handler's thread, so listRssInfos is not changed from the
		 * background thread.
		 */
		private void sendListView(List<StructInfoItemRss> listItemsTmp) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					// Keeps the reader's place: if the item that headed the old list sits at index
					// above 0 in the new list, paging resumes there. If it is at 0 or missing,
					// indexCurrent is kept, and loadListShow clamps it to the new size.
					int indexLastShow = -1;
					if ((listRssInfos.size() > 0) && (listItemsTmp.size() > 0))
						indexLastShow = listItemsTmp.indexOf(listRssInfos.get(0));
					listRssInfos.clear();
					listRssInfos.addAll(listItemsTmp);
					if (indexLastShow > 0)
						indexCurrent = indexLastShow;
					threadLoadItems = null;
				    loadListShow();
				}
			});
		}
	}

}
