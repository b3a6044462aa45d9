/*
 * Drives the news screen: prepareInteraction binds the widgets of the view supplied by
 * ManagerInterface and gives the item container to a GestionItemsNews, which loads the items and
 * reports back through OnActionsRss. prepareInteraction must run first, because prepareActionView,
 * onChangeLanguage and the touch handlers all use the fields it fills. The current category id is
 * shared state: setDataView sets it, each load callback overwrites it, and the back and mode
 * buttons reload from it. The list or mini display mode is stored in shared preferences, so it
 * carries over between displays.
 */
package com.bratator.FacilotabS.gestionViews;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.GestionItemsNews;
import com.bratator.FacilotabS.util.StructPartner;
import com.bratator.utils.GestionLog;
import com.bratator.utils.SharedInfosPrefs;

public class ViewNewsInfos implements InterfaceViews {
	/**
	 * Preference key for the display mode; true means list mode, and true is also the default when
	 * nothing has been stored yet.
	 */
	private final String KEY_TYPE_BTN_SHOW = "key_type_btn_show";
	public enum TDataView {
		tdvCatStart 
	}

	private ManagerInterface mi;
	private View viewNewsInfos = null;
	private LinearLayout gvContentItems = null;
	private LinearLayout ll_btns_nav = null;
	private LinearLayout ll_load = null;
	private LinearLayout ll_infos_search = null;
	private LinearLayout ll_btn_mode = null;
	private Button btn_back = null;
	private ImageView iv_mode = null;
	private TextView tv_mode = null;
	private TextView tv_title = null;
	private TextView tv_infos = null;
	private LinearLayout btnAccueil = null;
	/**
	 * Category whose news is shown; 0 is the level where the load callbacks hide the back button.
	 */
	private int id_cat_current = 0;
	/**
	 * Set only after every lookup and listener above has succeeded; onChangeInterfaceParams does
	 * nothing while it is false.
	 */
	private boolean interactionLoaded = false;
	private GestionItemsNews gin;
	
	public ViewNewsInfos(ManagerInterface mi) {
		super();

		this.mi = mi;
	}

	@Override
	public boolean hasInteractionLoaded() {
		return this.interactionLoaded;
	}
	
	@Override
	public boolean prepareInteraction() {
		try {	
			this.viewNewsInfos = mi.getView(ManagerInterface.TShowView.tsvNewsInfos);
			
			this.gvContentItems = (LinearLayout)this.viewNewsInfos.findViewById(R.id.ll_gestion_items);
			this.ll_btns_nav = (LinearLayout)this.viewNewsInfos.findViewById(R.id.ll_btns_nav);
			this.ll_btn_mode = (LinearLayout)this.viewNewsInfos.findViewById(R.id.ll_btn_mode);
			this.ll_btn_mode.setOnTouchListener(new OnTouchBtnMode());
			this.btnAccueil = (LinearLayout)this.viewNewsInfos.findViewById(R.id.ll_welcome);

			this.btnAccueil.setOnTouchListener(new OnBtnTouchBtnAccueil());
			this.btn_back = (Button)this.viewNewsInfos.findViewById(R.id.btn_back);
			this.btn_back.setOnTouchListener(new OnBtnTouchBack());
			this.tv_mode = (TextView)this.viewNewsInfos.findViewById(R.id.tv_mode);
			this.tv_title = (TextView)this.viewNewsInfos.findViewById(R.id.tv_title);
			this.tv_infos = (TextView)this.viewNewsInfos.findViewById(R.id.tv_infos);
			this.iv_mode = (ImageView)this.viewNewsInfos.findViewById(R.id.iv_mode);

			gin = new GestionItemsNews(mi.getActivityMain(), gvContentItems, mi, null);
			gin.setOnActionsFavoris(new OnActionsRss());

			// Set before onChangeInterfaceParams, which would otherwise return at once; an
			// exception earlier in the block leaves it false, and false is returned.
			this.interactionLoaded = true;
			onChangeInterfaceParams();
		} catch (Exception e) {
			GestionLog.logError("ViewNewsInfos.prepareInteraction : " + e.getMessage());
		}
		return this.interactionLoaded;
	}

	@Override
	@SuppressWarnings("static-access")
	public boolean prepareActionView() {
		boolean result = false;
		try {
			// Stays hidden until a load callback decides whether a parent level exists.
			this.btn_back.setVisibility(View.INVISIBLE);
			this.preparePositionBtnNavigation();

			// Re-applying the stored mode also configures gin before loadNews, so the list is
			// built in the persisted mode.
			boolean bTypeBtnShow = SharedInfosPrefs.getDataBoolean(KEY_TYPE_BTN_SHOW, mi.getActivityMain(), true);
			prepareModeAffichage(bTypeBtnShow);

			result = gin.loadNews(this.id_cat_current);
		} catch (Exception e) {
			GestionLog.logError("ViewNewsInfos.prepareActionView : " + e.getMessage());
		}
		return result;
	}

	@Override
	public boolean setDataView(DatasView... listDatas) {
		// A null or empty list returns true; each element first resets result, and the loop stops
		// at the first element that is not a tdvCatStart with at least one datum. For example, a
		// single tdvCatStart with data {5, true} sets category 5 and selection true and returns
		// true. A first datum that is not an Integer throws, is logged, and leaves false.
		boolean result = true;
		try {
			if ((listDatas != null) && (listDatas.length > 0)) {
				for (DatasView dv : listDatas) {
					result = false;
					if ((dv.getTypeDatas() instanceof TDataView) &&
							(((TDataView)dv.getTypeDatas()).ordinal() == TDataView.tdvCatStart.ordinal()) && 
							(dv.getDatas().length > 0)) {
						this.id_cat_current = (Integer)dv.getDatas()[0];
						// The second datum is optional; without it the selection flag is false.
						if (dv.getDatas().length > 1) {
							gin.setSelectionCatItem((Boolean)dv.getDatas()[1]);
						} else {
							gin.setSelectionCatItem(false);
						}
						result = true;
					}
					if (!result) {
						break;
					}
				}
			}
		} catch (Exception e) {
			GestionLog.logError("Error ViewApplication.setDataView : " + e.getMessage());
		}
		return result;
	}

	@Override
	public void onChangeLanguage() {
		try {
			((TextView)viewNewsInfos.findViewById(R.id.tv_welcome)).setText(R.string.txt_btn_accueil);
			this.btn_back.setText(R.string.txt_btn_back);
			this.tv_title.setText(R.string.txt_btn_news_infos);
			this.tv_infos.setText(R.string.txt_info_any_information);
		} catch (Exception e){
			GestionLog.logError("ViewNewsInfos.onChangeLanguage : " + e.getMessage());
		}
	}

	@Override
	public void onChangeInterfaceParams() {
		if (!hasInteractionLoaded()) {
			return;
		}
		try {	
			StructPartner partner = mi.getPartner();
			// Tints the top bar only when the partner defines a menu colour; it relies on ll_top
			// having a LayerDrawable background with a GradientDrawable layer background_menu, and
			// any other background fails the casts and is only logged.
			if ((partner != null) && (partner.getListParamsInterface() != null) && 
				(partner.getListParamsInterface().containsKey(StructPartner.TColorInterface.tpiColorMenu))) {
				LayerDrawable d = (LayerDrawable)((LinearLayout)viewNewsInfos.findViewById(R.id.ll_top)).getBackground();
				((GradientDrawable)d.findDrawableByLayerId(R.id.background_menu)).setColor(partner.getListParamsInterface().get(StructPartner.TColorInterface.tpiColorMenu));
			}
		} catch (Exception e){
			GestionLog.logError("ViewNewsInfos.onChangeInterfaceParams : " + e.getMessage());
		}
	}

	private void preparePositionBtnNavigation() {
		// Removed first because a view that already has a parent cannot be added again; index 1
		// places the buttons after the first child when the scrollbar is on the right, index 0
		// places them first.
		gvContentItems.removeView(this.ll_btns_nav);
		if (mi.isRightScrollbarVert()) {
			gvContentItems.addView(this.ll_btns_nav, 1);
		} else {
			gvContentItems.addView(this.ll_btns_nav, 0);
		}
	}

	@SuppressWarnings("static-access")
	private void prepareModeAffichage(boolean mode) {
		// Every call persists the mode, so the toggle in OnTouchBtnMode always inverts the last
		// mode applied.
		SharedInfosPrefs.setDataBoolean(KEY_TYPE_BTN_SHOW, mode, mi.getActivityMain());
		this.iv_mode.setImageDrawable(mi.getDrawableFromAttrId(mode?R.attr.icon_mode_list:R.attr.icon_mode_mini));
		this.tv_mode.setText(mode?R.string.txt_mode_list:R.string.txt_mode_mini);

		gin.setConfiguration(mi.getSizeText(), mi.getContextInterface().getResources().getInteger(R.integer.MAX_ITEM_LIST_NEWS), mode);
	}

	@Override
	public void hideView() {
			
	}

	private class OnTouchBtnMode implements View.OnTouchListener {

		public OnTouchBtnMode() {
			super();
		}

		@SuppressWarnings("static-access")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			try {
				// Acts only on ACTION_DOWN and consumes the gesture by returning true.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mi.hideKeyboard();
					// Inverts the stored value, e.g. stored true (list) becomes false (mini), then
					// reloads the same category in the new mode.
					prepareModeAffichage(!SharedInfosPrefs.getDataBoolean(KEY_TYPE_BTN_SHOW, mi.getActivityMain(), true));
					gin.loadNews(id_cat_current);
					return true;
				}
			} catch (Exception e) {
				GestionLog.logError("ViewNewsInfos.OnTouchBtnMode.onTouch : " + e.getMessage());
			}
			return false;
		}
		
	}
	
	private class OnBtnTouchBtnAccueil implements View.OnTouchListener {
		public OnBtnTouchBtnAccueil() {
			super();
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			try {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mi.showView(ManagerInterface.TShowView.tsvAccueil);
					return true;
				}
			} catch (Exception e) {
				GestionLog.logError("ViewNewsInfos.OnBtnTouchBtnAccueil : " + e.getMessage());
			}
			return false;
		}
		
	}
	
	private class OnBtnTouchBack implements View.OnTouchListener {
		public OnBtnTouchBack() {
			super();
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			try {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// With a selected category the back button leaves the screen; otherwise it
					// loads the parent of the current category. The event is never consumed, since
					// false is returned on every path.
					if (gin.isSelectionCatItem()) {
						mi.backView();
						
					} else {
						gin.loadNews(mi.getAccountCurrent().getIdCatParentRssInfos(id_cat_current));
					}
					
				}
			} catch (Exception e) {
				GestionLog.logError("ViewNewsInfos.OnBtnTouchBack : " + e.getMessage());
			}
			return false;
		}
	}
	
	private class OnActionsRss implements GestionItemsNews.OnActionsNews {

		@Override
		public void onLoaded(int id_cat_parent) {
			ll_btn_mode.setVisibility(View.VISIBLE);
			tv_infos.setVisibility(View.GONE);
			gvContentItems.setVisibility(View.VISIBLE);
			// Adopts the id reported by gin, so the next back press starts from the level actually
			// displayed.
			id_cat_current = id_cat_parent;
			btn_back.setVisibility(((id_cat_current == 0) && (!gin.isSelectionCatItem())) ? View.GONE : View.VISIBLE);
		}

		@Override
		public void onAnyInformation(int id_cat) {
			// No items: the mode button and list are hidden and the message is shown at the
			// interface text size; the back button stays visible except at category 0.
			id_cat_current = id_cat;
			ll_btn_mode.setVisibility(View.GONE);
			btn_back.setVisibility(id_cat_current == 0 ? View.GONE : View.VISIBLE);
			tv_infos.setVisibility(View.VISIBLE);
			tv_infos.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mi.getSizeText());
			gvContentItems.setVisibility(View.GONE);
			
		}
		
	}

}
