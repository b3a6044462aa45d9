/*
 * Runs a two-tab news settings panel: a nested ManagerInterface built over fl_contenu holds a
 * message-feed page and an info-feed page, and two tab buttons switch between them.
 * prepareInteraction must run before prepareActionView, because it binds the buttons and creates
 * miParamsNews. prepareActionView then hides the tab of any empty account list and shows the
 * remembered tab, moving to the other one when needed. curView carries the chosen tab between
 * calls, and hideView resets it to the message tab. Exceptions are logged, not rethrown, and are
 * reported through the boolean results.
 */
package com.bratator.FacilotabS.gestionViews;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.FrameLayout;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.gestionViews.ManagerInterface.TShowView;
import com.bratator.utils.GestionLog;

public class ViewParamsNews implements InterfaceViews {
	/**
	 * mi supplies the account data, miParams owns this panel's view, and miParamsNews is the
	 * nested manager for the two pages; it stays null until AddNewsViews creates it.
	 */
	private ManagerInterface mi = null, miParams = null, miParamsNews = null;
	private View viewParamsNews = null;
	
	private Button btn_list, btn_configs;
	private FrameLayout fl_contenu;
	
	/**
	 * Tab to show on the next prepareActionView; it is kept across calls and reset to the message
	 * tab by hideView.
	 */
	private TShowView curView = TShowView.tsvParamsNewsMsg;
	
	private boolean interactionLoaded = false;
	Context ctx;

	public ViewParamsNews(ManagerInterface mi, ManagerInterface miParams) {
		this.mi = mi;
		this.miParams = miParams;			
	}
	
	public boolean hasInteractionLoaded() {		
		return interactionLoaded;
	}
	
	public boolean prepareInteraction()
	{
		try {
			viewParamsNews = miParams.getView(TShowView.tsvParamsNews);
			btn_list = (Button)viewParamsNews.findViewById(R.id.btn_list);
			btn_configs = (Button)viewParamsNews.findViewById(R.id.btn_configs);
			fl_contenu = (FrameLayout)viewParamsNews.findViewById(R.id.fl_contenu);
			
			
			btn_list.setOnTouchListener(new BtnTouchNewsMsg());
			btn_configs.setOnTouchListener(new BtnTouchNewsInfos());
			
			btn_list.setText(R.string.txt_btn_news_msg);
			btn_configs.setText(R.string.txt_btn_news_infos);
							
			// interactionLoaded comes only from AddNewsViews, so if the nested pages fail to build
			// this returns false even though the buttons are already bound.
			interactionLoaded = AddNewsViews();
			
			onChangeInterfaceParams();
		} catch (Exception e){
			GestionLog.logError("Error ViewParamsNews.prepareInteraction : " +e.getMessage());
		}
		return interactionLoaded;
	}

	public boolean prepareActionView() {
		boolean result = false;
		try {		
			int size1, size2;
			
			size1 = mi.getAccountCurrent().getListRssMsg(false).size();
			size2 = mi.getAccountCurrent().getListRssInfos().size();
			
			btn_list.setVisibility(size1 > 0 ? View.VISIBLE : View.GONE);
			btn_configs.setVisibility(size2 > 0 ? View.VISIBLE : View.GONE);
					
			// Example: with 0 message feeds and 3 info feeds while on the message tab, curView
			// moves to the info tab, whose button is the only one visible. If both lists are
			// empty, the first branch still picks the info tab and both buttons stay hidden.
			if (size1 == 0 && curView == TShowView.tsvParamsNewsMsg){
				curView = TShowView.tsvParamsNewsInfos;
			} else if (size2 == 0 && curView == TShowView.tsvParamsNewsInfos){
				curView = TShowView.tsvParamsNewsMsg;
			}
			
			showViewNews(curView);
			result = true;
		} catch (Exception e){
			GestionLog.logError("Error ViewParamsNews.prepareActionView : " +e.getMessage());
		}
		
		return result;
	}

	public void hideView() {	
		curView = TShowView.tsvParamsNewsMsg;
		// Needs prepareInteraction to have created miParamsNews first.
		miParamsNews.hideView(miParamsNews.getCurrentView());
	}

	public void onChangeLanguage() {		
		try {
			btn_list.setText(R.string.txt_btn_news_msg);
			btn_configs.setText(R.string.txt_btn_news_infos);			
		} catch (Exception e){
			GestionLog.logError("Error ViewParamsNews.onChangeLanguage : " +e.getMessage());
		}
		
		// Guarded because a language change can arrive before the nested manager exists.
		if(miParamsNews != null)
			miParamsNews.sendInfoChangeLanguage();
	}
	
	@Override
	public void onChangeInterfaceParams() {
		if (hasInteractionLoaded()){ 
			// on met à jour la vue de l'application que si elle a été chargée 
		}				
	}
	
	private boolean AddNewsViews(){
		boolean result;
		try {
			ManagerInterface  	mi = null;			
			Context 			ctx;
			View 				v;	
			
			// The nested manager renders into fl_contenu, so the two pages replace each other
			// inside this panel's content frame.
			mi = new ManagerInterface(miParams.getActivityMain(), miParams.getContextInterface(), fl_contenu, miParams.getFacilotab());
			this.miParamsNews = mi;
		
			ctx = mi.getContextInterface();
			v = View.inflate(ctx, R.layout.params_news, null);
			// Each page gets the outer mi for account access and the nested manager as its own
			// miParams, which is where it looks up its view.
			mi.addViewList(TShowView.tsvParamsNewsMsg, v, new ViewParamsNewsMsg(this.mi, mi));
			
			v = View.inflate(ctx, R.layout.params_web_favoris, null);
			mi.addViewList(TShowView.tsvParamsNewsInfos, v, new ViewParamsNewsInfos(this.mi, mi));
			result = true;
		} catch (Exception e){
			GestionLog.logError("ViewParamsNews.AddWebViews : " +e.getMessage());
			result = false;
		}
		return result;
	}
	
	private void showViewNews (TShowView curView ) throws Exception{		
		this.curView = curView;
		// Clicks on the nested manager are re-enabled before each switch.
		miParamsNews.setCanClick(true);
	
		switch (this.curView){	
		case tsvParamsNewsInfos :
			prepareNewsInfos();
			miParamsNews.showView(TShowView.tsvParamsNewsInfos);
			break;
					
		case tsvParamsNewsMsg :
		// Any other value falls back to the message tab.
		default :
			prepareNewsMsg();
			miParamsNews.showView(TShowView.tsvParamsNewsMsg);
			break;		
		}			
	}
	
	private void prepareNewsMsg(){
		// The active tab gets the violet background and pink text and the other gets grey with the
		// normal text color; prepareNewsInfos applies the mirror image.
		btn_list.setBackground(miParams.getDrawableFromAttrId( R.attr.btn_tab_violet ));
		btn_configs.setBackground(miParams.getDrawableFromAttrId( R.attr.btn_tab_grey ));
		
		btn_list.setTextColor(miParams.getColorFromAttrId( R.attr.color_txt_btn_pink ));
		btn_configs.setTextColor(miParams.getColorFromAttrId( R.attr.color_text ));
			
	}
	
	private void prepareNewsInfos(){
		btn_configs.setBackground(miParams.getDrawableFromAttrId( R.attr.btn_tab_violet ));
		btn_list.setBackground(miParams.getDrawableFromAttrId( R.attr.btn_tab_grey ));
		
		btn_configs.setTextColor(miParams.getColorFromAttrId( R.attr.color_txt_btn_pink ));
		btn_list.setTextColor(miParams.getColorFromAttrId( R.attr.color_text ));
	}
	
	@Override
	public boolean setDataView(DatasView... params) {
		boolean result = true;
		
		return result;
	}
	
	private class BtnTouchNewsMsg implements OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only ACTION_DOWN switches tabs and consumes the event; other actions return false
			// and pass on.
			if(event.getAction() == MotionEvent.ACTION_DOWN){									
				try {
					showViewNews(TShowView.tsvParamsNewsMsg);
				} catch (Exception e) {
					GestionLog.logError("ViewParamsNews.BtnTouchNewsMsg.onTouch: " + e.getMessage());
				}
				return true;
			}
			return false;
		}		
	}	
	
	private class BtnTouchNewsInfos implements OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN){									
				try {
					showViewNews(TShowView.tsvParamsNewsInfos);
				} catch (Exception e) {
					GestionLog.logError("ViewParamsNews.BtnTouchNewsInfos.onTouch: " + e.getMessage());
				}
				return true;
			}
			return false;
		}		
	}	
}
