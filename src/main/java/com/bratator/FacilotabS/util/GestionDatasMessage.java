/*
 * Pages a list of StructItemDataMessage entries through four fixed row views inside a container,
 * with up and down arrow bars to move between pages. The constructor binds the four rows and the
 * touch listeners. setListDatas starts at the first page through loadDatasNextv2, and the arrow
 * listeners work out the next start index from indexCurrent, nbVisible and isNextCurrent. After
 * each page is filled, OnPreDrawScrollView is armed on the scroll view's child. Before drawing, it
 * hides one edge row per pass while the rows overflow, then centres what remains with a top
 * margin. Touching a row acts on that row's data through ManagerInterface: it can request a
 * reload, open the image viewer, open a file, URL or html file, or show status dialogs.
 */
package com.bratator.FacilotabS.util;

import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.gestionViews.InterfaceViews;
import com.bratator.FacilotabS.gestionViews.ManagerInterface;
import com.bratator.FacilotabS.gestionViews.ViewShowImage;
import com.bratator.FacilotabS.util.Mail.StructDataMessage;
import com.bratator.FacilotabS.util.Mail.StructInfoMessage;
import com.bratator.FacilotabS.util.Mail.StructMessage;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.ManagerPackageInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GestionDatasMessage
{
	//---------------------------------------------------------------------------------------------
	public enum TDataMessage
	{
		/**
		 * tdmRead makes a touched image or video open the image view with the read-message origin
		 * flag, and tdmWrite passes the write-message flag instead.
		 */
		tdmRead,
		tdmWrite;
	}

	public interface OnActionItem
	{
		/**
		 * Called after a touched row's data has been flagged for reload and a check has been
		 * forced, so the owner can refresh its display.
		 */
		void onReload();
	}

	//---------------------------------------------------------------------------------------------
	private final static int MAX_ITEM = 4;

	//---------------------------------------------------------------------------------------------
	private ImageButton btn_next;
	private ImageButton btn_previous;
	private LinearLayout ll_content_datas;
	private LinearLayout ll_btn_up;
	private LinearLayout ll_btn_down;
	private ScrollView sv_content_datas;
	/**
	 * Whole list being paged; null until setListDatas, and the paging methods read its size
	 * directly, so it must be set before any arrow or navigation call.
	 */
	private List<StructItemDataMessage> listDatas;
	/**
	 * The four row holders built in the constructor, in top-to-bottom order; forward fills use
	 * them by ascending position and backward fills by descending position.
	 */
	private List<ItemDataMessage> listItems;
	/**
	 * Data index of the last row filled: the bottom row after a forward fill, the top row after a
	 * backward fill, as isNextCurrent tells.
	 */
	private int indexCurrent = 0;
	/**
	 * Rows filled by the last page load; the pre-draw check lowers it by one each time it hides an
	 * overflowing row.
	 */
	private int nbVisible = 0;
	/**
	 * True after a forward fill and false after a backward fill, which decides how indexCurrent
	 * and nbVisible give the page's first and last index.
	 */
	private boolean isNextCurrent = false;
	private TDataMessage typeDataMessage = null;
	private boolean canShowNavigation = true;
	private ManagerInterface mi;
	/**
	 * Single shared listener instance, so the add and remove calls on the view tree observer refer
	 * to the same object, and its nbRetry carries over between passes.
	 */
	private OnPreDrawScrollView onPreDrawScrollView = new OnPreDrawScrollView();
	private OnActionItem onActionItem = null;

	//---------------------------------------------------------------------------------------------
	public GestionDatasMessage(LinearLayout llContentDatas, ManagerInterface managerInterface, TDataMessage tdTDataMessage)
	{
		this.ll_content_datas = llContentDatas;
		this.typeDataMessage = tdTDataMessage;
		this.mi = managerInterface;
		this.listItems = new ArrayList<>();

		// Both arrow bars act on ACTION_DOWN touches rather than clicks; the down button pages
		// forward and the up button pages backward.
		btn_next = (ImageButton) ll_content_datas.findViewById(R.id.ib_down2);
		btn_next.setOnTouchListener(new OnTouchBtnDown());

		sv_content_datas = (ScrollView) ll_content_datas.findViewById(R.id.sv_content_datas);

		btn_previous = (ImageButton) ll_content_datas.findViewById(R.id.ib_up2);
		btn_previous.setOnTouchListener(new OnTouchBtnUp());

		ll_btn_up = (LinearLayout) ll_content_datas.findViewById(R.id.ll_up);
		ll_btn_down = (LinearLayout) ll_content_datas.findViewById(R.id.ll_down);

		// genere dataX
		   OnTouchItem oti = new OnTouchItem();

		// item 1
		RelativeLayout rl_connection1 = (RelativeLayout) ll_content_datas.findViewById(R.id.rl_connection1);
		ImageView iv_connection1 = (ImageView) ll_content_datas.findViewById(R.id.iv_connection1);
		rl_connection1.setFocusable(true);
		rl_connection1.setOnTouchListener(oti);
		TextView tv_connection1 = (TextView) ll_content_datas.findViewById(R.id.tv_connection1);
		// Rows are added in layout order, which is the order loadDatasNextv2 fills them and the
		// reverse of the order loadDatasPreviousv2 fills them.
		listItems.add(new ItemDataMessage(mi.getContextInterface(), iv_connection1, tv_connection1, rl_connection1));

		// item 2
		RelativeLayout rl_connection2 = (RelativeLayout) ll_content_datas.findViewById(R.id.rl_connection2);
		rl_connection2.setFocusable(true);
		rl_connection2.setOnTouchListener(oti);
		ImageView iv_connection2 = (ImageView) ll_content_datas.findViewById(R.id.iv_connection2);
		TextView tv_connection2 = (TextView) ll_content_datas.findViewById(R.id.tv_connection2);
		listItems.add(new ItemDataMessage(mi.getContextInterface(), iv_connection2, tv_connection2, rl_connection2));

		// item 3
		RelativeLayout rl_connection3 = (RelativeLayout) ll_content_datas.findViewById(R.id.rl_connection3);
		rl_connection3.setFocusable(true);
		rl_connection3.setOnTouchListener(oti);
		ImageView iv_connection3 = (ImageView) ll_content_datas.findViewById(R.id.iv_connection3);
		TextView tv_connection3 = (TextView) ll_content_datas.findViewById(R.id.tv_connection3);

		listItems.add(new ItemDataMessage(mi.getContextInterface(), iv_connection3, tv_connection3, rl_connection3));

		// item 4
		RelativeLayout rl_connection4 = (RelativeLayout) ll_content_datas.findViewById(R.id.rl_connection4);
		rl_connection4.setFocusable(true);
		rl_connection4.setOnTouchListener(oti);
		ImageView iv_connection4 = (ImageView) ll_content_datas.findViewById(R.id.iv_connection4);
		TextView tv_connection4 = (TextView) ll_content_datas.findViewById(R.id.tv_connection4);

		listItems.add(new ItemDataMessage(mi.getContextInterface(), iv_connection4, tv_connection4, rl_connection4));
	}

	//---------------------------------------------------------------------------------------------
	public void setOnActionItem(OnActionItem onActionItem)
	{
		this.onActionItem = onActionItem;
	}

	//---------------------------------------------------------------------------------------------
	public void setCanShowNavigation(boolean canShowNavigation)
	{
		// Only a change of value acts, so repeated calls with the same value neither reload the
		// page nor touch the margins.
		if (canShowNavigation != this.canShowNavigation)
		{
			this.canShowNavigation = canShowNavigation;
			// Showing navigation again reloads the page forward from its first index: after a
			// forward fill that is indexCurrent - nbVisible + 1 (rows showing 4..7 give 7 - 4 + 1
			// = 4); after a backward fill, indexCurrent is already the top index.
			if (canShowNavigation)
				loadDatasNextv2(isNextCurrent ? indexCurrent - nbVisible + 1 : indexCurrent);
			else
			{
				// Hiding navigation removes both arrow bars and clears the centring margin; the
				// rows already filled are left as they are.
				ll_btn_up.setVisibility(View.GONE);
				ll_btn_down.setVisibility(View.GONE);

				if (sv_content_datas != null)
				{
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) sv_content_datas.getLayoutParams();
					params.setMargins(0, 0, 0, 0);
				}
			}
		}
	}

	//---------------------------------------------------------------------------------------------
	public void setListDatas(List<StructItemDataMessage> datas)
	{
		try
		{
			// Any list passed in, even the same one, restarts paging at index 0.
			listDatas = datas;
			indexCurrent = 0;

			// A null list leaves all visibility unchanged, while an empty list hides the whole
			// container.
			if (listDatas != null)
				if (listDatas.size() > 0)
				{
					ll_content_datas.setVisibility(View.VISIBLE);
					loadDatasNextv2(0);
				}
				else
					ll_content_datas.setVisibility(View.GONE);
		}
		catch(Exception e)
		{
			GestionLog.logError("error GestionDatasMessage.setListDatas : " + e.getMessage());
			GestionLog.logError("nbVisible : " + nbVisible);
		}
	}

	//---------------------------------------------------------------------------------------------
	public boolean dataExist()
	{
		return listDatas != null && listDatas.size() > 0;
	}

	//---------------------------------------------------------------------------------------------
	private void loadDatasNextv2(int index)
	{
		// An out-of-range start index wraps to the first page: a negative index, or one at or past
		// the end other than 0. Index 0 with an empty list falls through, so the fill loop adds
		// nothing and every row is hidden.
		if (index < 0 || (index >= listDatas.size() && index > 0))
			loadDatasNextv2(0);
		else
		{
			// Forward fill, so indexCurrent will end on the bottom row's data index.
			isNextCurrent = true;
			if (sv_content_datas != null)
			{
				// Clears the previous centring margin and arms the pre-draw check, which runs once
				// the new rows have been laid out.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) sv_content_datas.getLayoutParams();
				params.setMargins(0, 0, 0, 0);
				sv_content_datas.getChildAt(0).getViewTreeObserver().addOnPreDrawListener(onPreDrawScrollView);
			}

			int indexData = index;
			int indexItem = 0;
			nbVisible = 0;

			// The up bar shows whenever the page does not start at 0. The down bar shows when more
			// items remain than the four rows hold, e.g. 10 items from index 4 gives 10 - 4 = 6 >
			// 4.
			ll_btn_up.setVisibility(index != 0 && canShowNavigation ? View.VISIBLE : View.GONE);
			ll_btn_down.setVisibility(listDatas.size() - index > listItems.size() && canShowNavigation ? View.VISIBLE : View.GONE);

			// Fills the rows top-down until either the data or the rows run out. Example: 6 items
			// from index 4 fill rows 0 and 1 with items 4 and 5, leaving nbVisible 2 and
			// indexCurrent 5.
			while (indexData < listDatas.size() && indexItem < listItems.size())
			{
				listItems.get(indexItem).setData(listDatas.get(indexData), indexData, mi);
				nbVisible++;
				indexItem++;
				indexCurrent = indexData;
				indexData++;
			}

			// Rows left without data are hidden so no stale row from the previous page stays
			// visible.
			if (indexItem < listItems.size())
				while (indexItem < listItems.size())
				{
					listItems.get(indexItem).setVisibleItem(View.GONE);
					indexItem++;
				}
		}
	}

	//---------------------------------------------------------------------------------------------
	private void loadDatasPreviousv2(int index)
	{
		// Backward fill: index goes in the bottom row and earlier items fill the rows above, so
		// indexCurrent ends on the top row's index. index must be below the list size; a negative
		// index fills nothing and hides every row.
		isNextCurrent = false;
		if (sv_content_datas != null)
		{
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) sv_content_datas.getLayoutParams();
			params.setMargins(0, 0, 0, 0);
			sv_content_datas.getChildAt(0).getViewTreeObserver().addOnPreDrawListener(onPreDrawScrollView);
		}

		int indexData = index;
		int indexItem = listItems.size() - 1;
		nbVisible = 0;

		// Up arrow only when at least four items lie before index. Example: index 4 gives 4 - 4 =
		// 0 >= 0, so it is shown.
		ll_btn_up.setVisibility(index - listItems.size() >= 0 && canShowNavigation ? View.VISIBLE : View.GONE);
		// The down bar here depends only on canShowNavigation, not on how many items follow.
		ll_btn_down.setVisibility(canShowNavigation ? View.VISIBLE : View.GONE);

		// Example: index 2 fills rows 3, 2 and 1 with items 2, 1 and 0, then stops at indexData -1
		// with row 0 left to hide; indexCurrent is 0 and nbVisible is 3.
		while (indexData >= 0 && indexItem >= 0)
		{
			listItems.get(indexItem).setData(listDatas.get(indexData), indexData, mi);
			nbVisible++;
			indexItem--;
			indexCurrent = indexData;
			indexData--;
		}

		// Rows above the first item are hidden, so a short backward page sits at the bottom of the
		// container.
		if (indexItem >= 0)
			while (indexItem >= 0)
			{
				listItems.get(indexItem).setVisibleItem(View.GONE);
				indexItem--;
			}
	}

	//---------------------------------------------------------------------------------------------
	private void loadDatasNext(int indexBase)
	{
		// Forward fill driven by measured heights: rows are accepted while their summed height,
		// plus the reserved arrow bars, fits in the container height.
		indexCurrent = indexBase;
		int indexData = 0;
		int indexItem = 0;
		int height = 0;
		nbVisible = 0;
		isNextCurrent = true;
		int heightUp = 0;
		int heightDown = 0;

		ll_btn_up.setVisibility(indexCurrent != 0 && canShowNavigation ? View.VISIBLE : View.GONE);
		// Bar heights are reserved only when the bar would be shown: the up bar away from index 0,
		// and the down bar when more than MAX_ITEM items remain.
		heightUp = indexCurrent == 0 ? 0 : getHeightView(ll_btn_up);
		heightDown = listDatas.size() - indexCurrent > MAX_ITEM ? getHeightView(ll_btn_down) : 0;
		ll_btn_down.setVisibility(listDatas.size() - indexCurrent > MAX_ITEM && canShowNavigation ? View.VISIBLE : View.GONE);
		indexData = indexCurrent;

		while (indexData < listDatas.size() && indexItem < listItems.size())
		{
			listItems.get(indexItem).setData(listDatas.get(indexData), indexData, mi);
			int heightItem = getHeightView(listItems.get(indexItem).getView());
			LinearLayout.LayoutParams lpItem = (LinearLayout.LayoutParams) listItems.get(indexItem).getView().getLayoutParams();

			// Each row after the first also costs its bottom margin.
			if (nbVisible > 0) heightItem += lpItem.bottomMargin;

			// The first row is always accepted even if it alone overflows, so a page is never
			// empty.
			if (height + heightItem + heightUp + heightDown <= ll_content_datas.getHeight() || nbVisible <= 0)
			{
				height += heightItem;
				nbVisible++;
				indexItem++;
				indexData++;
			}
			else
			{
				if (canShowNavigation)
				{
					ll_btn_down.setVisibility(View.VISIBLE);
					// If the down bar was not reserved but now has to show and no longer fits, the
					// last accepted row is given back; indexItem then points at it, so the hide
					// loop below removes it.
					if (heightDown == 0 && height + getHeightView(ll_btn_down) + heightUp > ll_content_datas.getHeight())
					{
						indexItem--;
						nbVisible--;
					}
				}

				break;
			}
		}

		// Rows from indexItem onward are hidden, including the row whose data was set but did not
		// fit.
		if (indexItem < MAX_ITEM)
			while (indexItem < listItems.size())
			{
				listItems.get(indexItem).setVisibleItem(View.GONE);
				indexItem++;
			}
	}

	//---------------------------------------------------------------------------------------------
	private void loadDatasPrevious(int indexBase)
	{
		// Backward fill driven by measured heights, starting from the lowest usable row: row
		// MAX_ITEM - 1, or row indexBase when fewer items come before.
		isNextCurrent = false;
		int indexData = indexBase;
		// Example: indexBase 2 gives min(2, 3) = 2, so items fill rows 2 down to 0 and the loop
		// below hides row 3.
		int indexItem = Math.min(indexBase, MAX_ITEM - 1);
		int height = 0;
		nbVisible = 0;
		int heightUp = 0;
		int heightDown = 0;

		// The up bar is reserved only when more than four items come before indexBase, e.g.
		// indexBase 5 gives 5 - 4 = 1 > 0.
		ll_btn_up.setVisibility(indexBase - listItems.size() > 0 ? View.VISIBLE : View.GONE);
		ll_btn_down.setVisibility(View.VISIBLE);
		heightUp = indexBase - listItems.size() > 0 ? getHeightView(ll_btn_up) : 0;
		heightDown = getHeightView(ll_btn_down);

		if (indexItem + 1 < listItems.size())
			while (indexItem + 1 < listItems.size())
			{
				listItems.get(indexItem + 1).setVisibleItem(View.GONE);
				indexItem++;
			}

		indexItem = Math.min(indexBase, MAX_ITEM - 1);
		while (indexData >= 0 && indexItem >= 0)
		{
			listItems.get(indexItem).setData(listDatas.get(indexData), indexData, mi);
			int heightItem = getHeightView(listItems.get(indexItem).getView());
			LinearLayout.LayoutParams lpItem = (LinearLayout.LayoutParams) listItems.get(indexItem).getView().getLayoutParams();

			if (nbVisible > 0) heightItem += lpItem.bottomMargin;

			// Unlike the forward variant, the first row gets no exemption, so a row too tall to
			// fit stops the fill at once.
			if (height + heightItem + heightUp + heightDown <= ll_content_datas.getHeight())
			{
				height += heightItem;
				nbVisible++;
				// indexCurrent moves down one per accepted row from its previous value; it is not
				// set from indexBase.
				indexCurrent--;
				indexData--;
				indexItem--;
			}
			else
			{
				if (canShowNavigation)
				{
					ll_btn_up.setVisibility(View.VISIBLE);
				}

				break;
			}
		}

		// Rows above the last accepted one are hidden.
		if (indexItem >= 0)
			while (indexItem >= 0)
			{
				listItems.get(indexItem).setVisibleItem(View.GONE);
				indexItem--;
			}
	}

	//---------------------------------------------------------------------------------------------
	private int getHeightView(View view)
	{
		// Returns the laid-out height when the view already has one. Otherwise it measures with
		// the width capped at the container width and the height unbounded, and returns 0 if
		// measuring throws.
		int height = 0;
		try
		{

			view.measure(View.MeasureSpec.makeMeasureSpec(ll_content_datas.getWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			height = view.getMeasuredHeight();
			if (view.getHeight() > 0) height = view.getHeight();
		}
		catch(Exception e)
		{
			GestionLog.logError("error GestionDatasMessage.getHeightView : " + e.getMessage());
		}

		return height;
	}

	//---------------------------------------------------------------------------------------------
	private class FRetryReload implements GestionMessage.Function
	{

		private StructItemDataMessage sidm;

		public FRetryReload(StructItemDataMessage sidm)
		{
			this.sidm = sidm;
		}

		@Override
		public void runFunction()
		{
			// Same steps as touching a row whose file is missing: flag the data for reload, save
			// it in the current account, force a check, then notify the owner.
			sidm.getDataMessage().setFlagReload(StructDataMessage.TReload.trReload);
			mi.getAccountCurrent().updateDataFile(sidm.getDataMessage());
			StructFacilotab.sendCmdForceStartCheck(mi.getContextInterface());
			if (onActionItem != null) onActionItem.onReload();
		}
	}

	//---------------------------------------------------------------------------------------------
	private void prepareMsgForRetryReloadData(StructItemDataMessage sidm)
	{
		// Retry on the right runs FRetryReload; Cancel on the left has no function attached.
		HashMap<Integer, Integer> btns = new HashMap<>();
		btns.put(R.string.BTN_POS_RIGHT, R.string.BTN_RETRY);
		btns.put(R.string.BTN_POS_LEFT, R.string.BTN_CANCEL);
		HashMap<Integer, GestionMessage.Function> functions = new HashMap<>();
		functions.put(R.string.BTN_POS_RIGHT, new FRetryReload(sidm));

		mi.showMessage(null, mi.getStringFromId(R.string.txt_retry_reload_data), btns, functions, false, false);
	}

	//---------------------------------------------------------------------------------------------
	private void prepareMsgForNotExistMsg()
	{
		HashMap<Integer, Integer> btns = new HashMap<>();
		// One centre button, with no function attached.
		btns.put(R.string.BTN_POS_CENTER, R.string.BTN_ABANDON);

		mi.showMessage(null, mi.getStringFromId(R.string.txt_msg_data_not_exist), btns, null, false, false);
	}

	//---------------------------------------------------------------------------------------------
	private class OnTouchItem implements View.OnTouchListener
	{
		//---------------------------------------------------------------------------------------------
		@Override public boolean onTouch(View v, MotionEvent event)
		{
			// Only ACTION_DOWN is handled and consumed; other actions return false so they reach
			// other handlers.
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				try
				{
					if (mi.canClick())
					{
						// The row's data comes from its TAG_SIDM tag; a row without a
						// StructItemDataMessage tag does nothing.
						Object oItem = v.getTag(R.string.TAG_SIDM);
						if (oItem != null && oItem instanceof StructItemDataMessage)
						{
							StructItemDataMessage sidm = (StructItemDataMessage) oItem;
							// A touch inside the right-hand strip of width marge_item_message is
							// not a content touch, so it skips the file, URL and html actions;
							// images, videos and info messages ignore this test.
							boolean clickOnContent = (v.getWidth() - mi.getContextInterface().getResources().getDimensionPixelSize(R.dimen.marge_item_message)) > event.getX();

							if (sidm.getDataMessage() != null)
							{
								String pathImg = sidm.getDataMessage().getPathImg();
								File fImg = new File(pathImg);
								// For a missing file, the reload flag decides: no flag or an
								// automatic reload requests a reload, missing data asks to retry,
								// and a missing message informs the user. Other flag values do
								// nothing.
								if (!fImg.exists())
								{
									if (sidm.getDataMessage().getFlagReload() == StructDataMessage.TReload.trnull || sidm.getDataMessage().getFlagReload() == StructDataMessage.TReload.trReloadAuto)
									{
										sidm.getDataMessage().setFlagReload(StructDataMessage.TReload.trReload);
										mi.getAccountCurrent().updateDataFile(sidm.getDataMessage());
										StructFacilotab.sendCmdForceStartCheck(mi.getContextInterface());
										if (onActionItem != null) onActionItem.onReload();
									}
									else if (sidm.getDataMessage().getFlagReload() == StructDataMessage.TReload.trNotExistData)
										prepareMsgForRetryReloadData(sidm);
									else if (sidm.getDataMessage().getFlagReload() == StructDataMessage.TReload.trNotExistMsg)
										prepareMsgForNotExistMsg();
								}
								else
								{
									// Images and videos open the in-app viewer wherever the row is
									// touched, with the origin taken from typeDataMessage.
									if (sidm.getDataMessage().isImage() || sidm.getDataMessage().isVideo()) // show data image
									{
										mi.hideKeyboard();
										switch (typeDataMessage)
										{
											case tdmRead:
												mi.showView(ManagerInterface.TShowView.tsvShowImage, new InterfaceViews.DatasView(ViewShowImage.TDataShowImage.tdsiInfoImageCurrent, sidm.getDataMessage()), new InterfaceViews.DatasView(ViewShowImage.TDataShowImage.tdsiFromReadMessage));
												break;
											case tdmWrite:
												mi.showView(ManagerInterface.TShowView.tsvShowImage, new InterfaceViews.DatasView(ViewShowImage.TDataShowImage.tdsiInfoImageCurrent, sidm.getDataMessage()), new InterfaceViews.DatasView(ViewShowImage.TDataShowImage.tdsiFromWriteMessage));
												break;
										}
									}
									else if (clickOnContent) // open data file
									{
										HashMap<String, String> intentExtras = new HashMap<>();
										// An extra play_once value is passed with the file-open
										// request.
										intentExtras.put("play_once", "1");
										// If no app opens the file, a single OK dialog says so.
										if (!ManagerPackageInfo.openFileWithApp(sidm.getDataMessage().getPathImg(), ManagerPackageInfo.getPackageDefault(sidm.getDataMessage()), mi.getContextInterface(), intentExtras, mi.getManagerAnalytics()))
										{
											HashMap<Integer, Integer> btns = new HashMap<>();
											btns.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);

											mi.showMessage(null, mi.getStringFromId(R.string.msg_any_app_launch), btns, null, false, false);
										}
									}
								}
							}
							else if (sidm.getUrl() != null && clickOnContent)
							{
								// A visio URL whose app is not installed offers to install it; any
								// other URL is launched with the web package from the current
								// account's personal parameters.
								if(sidm.isUrlVisio() && !sidm.getSvi().isAppInstalled(mi.getActivityMain()))
									prepareMsgInstallApp(sidm.getSvi().getPackageName(), sidm.getSvi().getAppName(), sidm.getUrl().toString());
								else ManagerPackageInfo.launchUrl(sidm.getUrl().toString(), false, true, mi.getAccountCurrent().getParams().getParamsPerso().getPackageWeb(), mi.getContextInterface(), mi.getManagerAnalytics());
							}
							else if (sidm.getPathHtml() != null && clickOnContent)
							{
								// Html files open with a fixed package name instead of the
								// account's web package.
								ManagerPackageInfo.launchFileHtml(sidm.getPathHtml(), "com.bratator.facilotabweb", mi.getContextInterface());
							}
							else if (sidm.getInfoMessage() != null)
							{
								// Info-message rows act on their status; statuses not listed here
								// do nothing.
								switch (sidm.getInfoMessage().getStatusMessage())
								{
									case tsmNoLoadedMail:
										prepareForRetrieve(sidm.getInfoMessage());
										break;
									case tsmReloadingMail:
										prepareMsgForReloading();
										break;
									case tsmNeedReloadMail:
										prepareMsgAlreadyNeedReload();
										break;
									case tsmNoExitMail:
										prepareMsgNoExistMail(sidm.getInfoMessage());
										break;
								}
							}
						}
					}
				}
				catch(Exception e)
				{
					GestionLog.logError("Error GestionDataMessage.OnTouchItem.onTouch : " + e.getMessage());
				}

				// The touch is consumed even when nothing matched or an exception was logged.
				return true;
			}

			return false;
		}

		//---------------------------------------------------------------------------------------------
		private void prepareMsgInstallApp(String packageName, String appName, String url)
		{
			// Nothing is shown when the package name is null.
			if(packageName != null)
			{
				HashMap<Integer, Integer> btns = new HashMap<Integer, Integer>();
				btns.put(R.string.BTN_POS_LEFT, R.string.BTN_ABANDON);
				btns.put(R.string.BTN_POS_RIGHT, R.string.btn_install);
				HashMap<Integer, GestionMessage.Function> functions = new HashMap<Integer, GestionMessage.Function>();
				functions.put(R.string.BTN_POS_RIGHT, new OpenInstallApp(packageName, appName));

				// The message uses the app name when there is one, and the package name otherwise.
				mi.showMessage(null, mi.getFormatString(mi.getStringFromId(R.string.txt_msg_need_open_app), appName != null ? appName : packageName), btns, functions, false);
			}
		}

		//---------------------------------------------------------------------------------------------
		private void prepareForRetrieve(StructInfoMessage struct)
		{
			// Marks the message, by its id, as needing a reload, then forces a check; no dialog is
			// shown.
			mi.getAccountCurrent().updateStatusMessage(StructMessage.TStatusMessage.tsmNeedReloadMail, struct.getIdInfoMessage());
			// send commande reload
			StructFacilotab.sendCmdForceStartCheck(mi.getContextInterface());
		}

		//---------------------------------------------------------------------------------------------
		private void prepareMsgAlreadyNeedReload()
		{
			HashMap<Integer, Integer> btns = new HashMap<Integer, Integer>();
			btns.put(R.string.BTN_POS_CENTER, R.string.BTN_OK_THANKS);
			HashMap<Integer, GestionMessage.Function> functions = new HashMap<Integer, GestionMessage.Function>();
			// The refresh function is keyed to BTN_POS_DISMISS rather than to the OK button's
			// position.
			functions.put(R.string.BTN_POS_DISMISS, new SendRefreshMsg());

			mi.showMessage(null, mi.getStringFromId(R.string.msg_already_need_reload_mail), btns, functions, false, false);
		}

		//---------------------------------------------------------------------------------------------
		private void prepareMsgForReloading()
		{
			HashMap<Integer, Integer> btns = new HashMap<Integer, Integer>();
			btns.put(R.string.BTN_POS_CENTER, R.string.BTN_OK_THANKS);

			mi.showMessage(null, mi.getStringFromId(R.string.msg_reloading_mail), btns, null, false, false);
		}

		//---------------------------------------------------------------------------------------------
		private class OpenInstallApp implements GestionMessage.Function
		{
			String packageName;
			String appName;

			public OpenInstallApp(String packageName, String appName)
			{
				this.packageName = packageName;
				this.appName = appName;
			}

			@Override
			public void runFunction()
			{
				try
				{
					// Uses a market details URI; when no activity resolves it, a toast is shown
					// instead of starting an activity.
					Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + packageName));
					if (intent.resolveActivity(mi.getActivityMain().getPackageManager()) != null)
						mi.getActivityMain().startActivity(intent);
					else
						GestionMessage.ShowToast(mi.getActivityMain(), mi.getFormatString(mi.getStringFromId(R.string.txt_any_store_available), appName != null ? appName : packageName), mi.getSizeText(false));
				}
				catch(Exception e)
				{
					GestionLog.logError("GestionDataMessage.OpenInstallApp : " + e.getMessage());
				}
			}
		}

		//---------------------------------------------------------------------------------------------
		private void prepareMsgNoExistMail(StructInfoMessage struct)
		{
			HashMap<Integer, Integer> btns = new HashMap<Integer, Integer>();
			btns.put(R.string.BTN_POS_RIGHT, R.string.BTN_YES);
			btns.put(R.string.BTN_POS_LEFT, R.string.BTN_NO);
			HashMap<Integer, GestionMessage.Function> functions = new HashMap<Integer, GestionMessage.Function>();
			// Yes on the right deletes the message through DeleteMsg; No has no function attached.
			functions.put(R.string.BTN_POS_RIGHT, new DeleteMsg(struct));

			mi.showMessage(null, mi.getStringFromId(R.string.msg_no_exist_mail), btns, functions, false, false);
		}

		//---------------------------------------------------------------------------------------------
		private class DeleteMsg implements GestionMessage.Function
		{
			private StructInfoMessage sim;

			//---------------------------------------------------------------------------------------------
			public DeleteMsg(StructInfoMessage sim)
			{
				this.sim = sim;
			}
			//---------------------------------------------------------------------------------------------

			@Override
			public void runFunction()
			{
				mi.getAccountCurrent().deleteMsg(sim);
			}
		}

		//---------------------------------------------------------------------------------------------
		private class SendRefreshMsg implements GestionMessage.Function
		{
			@Override
			public void runFunction()
			{
				// send commande reload
				StructFacilotab.sendCmdForceStartCheck(mi.getContextInterface());
			}
		}
	}

	//---------------------------------------------------------------------------------------------
	private class OnTouchBtnUp implements View.OnTouchListener
	{
		//---------------------------------------------------------------------------------------------
		public boolean onTouch(View v, MotionEvent evt)
		{
			if (evt.getAction() == MotionEvent.ACTION_DOWN)
			{
				if (mi.canClick())
				{
					// The backward fill ends just above the current page. After a forward fill
					// indexCurrent is the bottom index, so the row above the top is indexCurrent -
					// nbVisible (rows 4..7 give 7 - 4 = 3); after a backward fill it is
					// indexCurrent - 1.
					if (isNextCurrent)
					{
						int indexData = indexCurrent - nbVisible;
						loadDatasPreviousv2(indexData);
					}
					else
					{
						int indexData = indexCurrent - 1;
						loadDatasPreviousv2(indexData);
					}

					// Further clicks are locked through mi after a page change, so a quick second
					// touch does not page twice.
					mi.setCanClick(false);
				}
				return true;
			}

			return false;
		}
	}

	//---------------------------------------------------------------------------------------------
	private class OnTouchBtnDown implements View.OnTouchListener
	{
		//---------------------------------------------------------------------------------------------
		public boolean onTouch(View v, MotionEvent evt)
		{
			if (evt.getAction() == MotionEvent.ACTION_DOWN)
			{
				if (mi.canClick())
				{
					// After a forward fill the next page starts at indexCurrent + 1. After a
					// backward fill indexCurrent is the top row, so the next page starts at
					// indexCurrent + nbVisible (top 2 with 3 visible gives 5); a start past the
					// end wraps to 0.
					int indexData = isNextCurrent ? indexCurrent + 1 : indexCurrent + nbVisible;
					loadDatasNextv2(indexData);
					mi.setCanClick(false);
				}
				return true;
			}

			return false;
		}
	}

	//---------------------------------------------------------------------------------------------
	private class OnPreDrawScrollView implements ViewTreeObserver.OnPreDrawListener
	{
		/**
		 * Allows one extra pass after the rows fit, so the centring margin can be checked again;
		 * it is reset to 1 whenever a row is hidden or the extra pass has been used.
		 */
		private int nbRetry = 1;

		@Override
		public boolean onPreDraw()
		{
			try
			{
				// Removes itself first so each arming runs one check; it adds itself again
				// whenever another pass is needed.
				sv_content_datas.getChildAt(0).getViewTreeObserver().removeOnPreDrawListener(this);

				if (sv_content_datas != null)
				{
					// Space for the rows is the container height minus each arrow bar that is
					// visible.
					int hAvailable = ll_content_datas.getHeight();
					if (ll_btn_up.getVisibility() == View.VISIBLE) hAvailable -= ll_btn_up.getHeight();
					if (ll_btn_down.getVisibility() == View.VISIBLE) hAvailable -= ll_btn_down.getHeight();
					// The rows overflow, so one edge row is hidden per pass and the check is armed
					// again until they fit.
					if (hAvailable < sv_content_datas.getChildAt(0).getHeight())
					{
						nbRetry = 1;
						if (sv_content_datas != null) sv_content_datas.getChildAt(0).getViewTreeObserver().addOnPreDrawListener(onPreDrawScrollView);
						int heightSelected = 0;
						if (isNextCurrent)
						{
							// After a forward fill, the bottom-most visible row is hidden and
							// indexCurrent steps back to match; the down bar appears because that
							// item now follows the page.
							indexCurrent--;
							for (int i = listItems.size() - 1; i >= 0; i--)
								if (listItems.get(i).getView().getVisibility() == View.VISIBLE)
								{
									heightSelected = listItems.get(i).getView().getHeight();
									listItems.get(i).setVisibleItem(View.GONE);
									if (canShowNavigation) ll_btn_down.setVisibility(View.VISIBLE);
									break;
								}
						}
						else
						{
							// After a backward fill, the top-most visible row is hidden and
							// indexCurrent steps forward; the up bar appears because that item now
							// comes before the page.
							indexCurrent++;
							for (int i = 0; i < listItems.size(); i++)
								if (listItems.get(i).getView().getVisibility() == View.VISIBLE)
								{
									heightSelected = listItems.get(i).getView().getHeight();
									listItems.get(i).setVisibleItem(View.GONE);
									if (canShowNavigation) ll_btn_up.setVisibility(View.VISIBLE);
									break;
								}
						}

						// If the content fits once the hidden row is removed, the top margin
						// becomes half the space left over. Example: space 500, content 560,
						// hidden row 120: 500 > 440, so the margin is (500 - 560 + 120) / 2 = 30.
						if (hAvailable > sv_content_datas.getChildAt(0).getHeight() - heightSelected)
						{
							int margin = (hAvailable - sv_content_datas.getChildAt(0).getHeight() + heightSelected) / 2;
							LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) sv_content_datas.getLayoutParams();
							if (params.topMargin != margin)
							{
								params.setMargins(0, margin, 0, 0);
								ll_content_datas.invalidate();
							}
						}

						// Keeps nbVisible equal to the rows still shown, which the arrow listeners
						// rely on.
						nbVisible--;
					}
					else if (nbRetry > 0)
					{
						// The rows fit; the top margin centres them in the spare space, e.g. space
						// 500 and content 400 give 50.
						if (hAvailable > sv_content_datas.getChildAt(0).getHeight())
						{
							int margin = (hAvailable - sv_content_datas.getChildAt(0).getHeight()) / 2;
							LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) sv_content_datas.getLayoutParams();
							if (params.topMargin != margin)
							{
								// toggle the visibility to force a new layout pass
								switch(ll_btn_up.getVisibility())
								{
									case View.GONE:
										ll_btn_up.setVisibility(View.VISIBLE);
										ll_btn_up.setVisibility(View.GONE);
										break;
									case View.INVISIBLE:
										ll_btn_up.setVisibility(View.GONE);
										ll_btn_up.setVisibility(View.INVISIBLE);
										break;
									case View.VISIBLE:
										ll_btn_up.setVisibility(View.GONE);
										ll_btn_up.setVisibility(View.VISIBLE);
										break;
								}
								// The margin is changed only when it differs, so a settled layout
								// is not invalidated again.
								params.setMargins(0, margin, 0, 0);
								ll_content_datas.invalidate();
							}
						}

						// Uses up the extra pass and re-arms the listener, so the following pass
						// checks the new margin; after that, nbRetry is reset to 1 with no further
						// arming.
						nbRetry--;
						if (sv_content_datas != null) sv_content_datas.getChildAt(0).getViewTreeObserver().addOnPreDrawListener(onPreDrawScrollView);
					}
					else nbRetry = 1;
				}
			}
			catch(Exception e)
			{
				GestionLog.logError("Error GestionDataMessage.OnPreDrawScrollView.onPreDraw : " + e.getMessage());
			}

			// Returning false cancels this frame's draw, so the frame that follows draws with the
			// updated rows and margin.
			return false;
		}
	}
}
