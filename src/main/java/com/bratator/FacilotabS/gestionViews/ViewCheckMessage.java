/*
 * Shows one message, either a regular message or an RSS entry, on an Android screen, and handles
 * the actions on it: moving to the next or previous message, replying, sharing, listening,
 * printing, deleting and scrolling. prepareInteraction must run first to bind every widget and
 * listener. setDataView then supplies the message and flags, and prepareActionView fills the
 * screen through prepareInterfaceInfoMsg. That method sets the text and headers on the UI thread
 * and starts a PrepareInterfaceInfoMessage thread, which builds the side list of reload items,
 * attachments and links and posts it back through the shared handler. Messages read here are
 * queued in listMsgToUnseen and are marked seen together when the view is hidden or the mailbox
 * list is opened.
 */
package com.bratator.FacilotabS.gestionViews;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.Html;
import android.text.Layout;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.gestionViews.ManagerInterface.TShowView;
import com.bratator.FacilotabS.gestionViews.ViewContact.TStatusContact;
import com.bratator.FacilotabS.gestionViews.ViewMailbox.TShowMailBox;
import com.bratator.FacilotabS.util.Contact.StructContact;
import com.bratator.FacilotabS.util.GestionDatasMessage;
import com.bratator.FacilotabS.util.Mail.StructDataMessage;
import com.bratator.FacilotabS.util.Mail.StructDataMessage.TReload;
import com.bratator.FacilotabS.util.Mail.StructInfoMessage;
import com.bratator.FacilotabS.util.Mail.StructInfoMessage.TMessage;
import com.bratator.FacilotabS.util.Mail.StructMessage;
import com.bratator.FacilotabS.util.StructAccount.TContactSelect;
import com.bratator.FacilotabS.util.StructFacilotab;
import com.bratator.FacilotabS.util.StructItemDataMessage;
import com.bratator.FacilotabS.util.StructPartner;
import com.bratator.FacilotabS.util.StructPartner.TColorInterface;
import com.bratator.FacilotabS.util.parametres.StructParamsGlobal;
import com.bratator.utils.FileHelper;
import com.bratator.utils.FilesInfosUtils;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionImage;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.GestionMessage.Function;
import com.bratator.utils.GestionString;
import com.bratator.utils.LoadSmoothLargeText;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.RSS.StructInfoRss;
import com.bratator.utils.Storage.ManageDisk;
import com.bratator.utils.Storage.ManageDisk.TFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;


public class ViewCheckMessage implements InterfaceViews {
    
	/**
	 * Scroll step in pixels for the arrow buttons: ib_up gets -15 and ib_down +15, and each 100 ms
	 * animation step in BtnTouchMoveMsg moves the scroll view by that amount.
	 */
	private final int MOVE_SCROLL = 15;
	/**
	 * The next and previous handlers pass separate keys to mi.canClick and mi.setCanClick, so each
	 * button has its own click gate.
	 */
	private final String KEY_NEXT_MSG = "keynext";
	private final String KEY_PREVIOUS_MSG = "keyprevious";
	
    private ManagerInterface mi = null;
    
    /**
     * Root view from prepareInteraction; every findViewById in this class searches inside it.
     */
    private View viewCheckMessage = null;
	private LinearLayout ll_welcome = null;
	private LinearLayout ll_btn_up = null;
	private LinearLayout ll_btn_down = null;
	/**
	 * Bound to R.id.ll_info_connection. It stays INVISIBLE until the background preparation
	 * reports at least one side item.
	 */
	private LinearLayout ll_pj = null;
	private LinearLayout ll_info_right = null;
	private LinearLayout ll_global_info = null;
	private LinearLayout ll_global_info_rss = null;
	private LinearLayout ll_listen_msg = null;
	private LinearLayout ll_loading = null;
	private LinearLayout ll_message_infos_rss = null;
	private LinearLayout ll_infos_messages = null;
	private Button btn_watch_messages = null;
	private Button btn_reply_message = null;
	private Button btn_share_message = null;
	private Button btn_listen_message = null;
	private Button btn_previous_message = null;
	private Button btn_next_message = null;
	private Button b_rss = null;
	private ImageButton ib_delete = null;
	private ImageButton ib_up = null;
	private ImageButton ib_down = null;
	private ImageButton ib_up2 = null;
	private ImageButton ib_down2 = null;
	private ImageView iv_contact = null;
	private ImageView btn_print = null;
	private ImageView iv_rss = null;
	private TextView tv_message = null;
	private TextView tv_subject_message = null;
	private TextView tv_addresser = null;
	private TextView tv_date = null;
	private TextView tv_loading = null;
	private TextView tv_title_rss = null;
	private TextView tv_msg_rss = null;
	private TextView tv_source_rss = null;
	private ScrollView sv_message = null;
	/**
	 * Loader for message texts longer than 250 characters. It is cancelled before another message
	 * is shown, so an older loader cannot keep writing into tv_message, and OnActionLoadMsg clears
	 * it when loading ends.
	 */
	private LoadSmoothLargeText ltv = null;
	
	private ViewListenMessage viewListenMessage;
	/**
	 * Set by setDataView (tdcmMessageCurrent) or by navigation and deletion. prepareActionView
	 * reads it without a null check, so a message must be supplied before the view is shown.
	 */
	private StructInfoMessage messageCurrent = null;
	/**
	 * Neighbours of the shown message, looked up in prepareInterfaceInfoMsg when the level is not
	 * 1. The navigation and delete actions read them to pick the message to show next.
	 */
	private StructInfoMessage messageNext = null;
	private StructInfoMessage messagePrevious = null;
	/**
	 * Background preparation for the shown message. It is interrupted when another message is
	 * prepared or the view is hidden, and a thread that finishes uninterrupted sets this field
	 * back to null itself.
	 */
	private PrepareInterfaceInfoMessage piim = null;
	
    private GestionDatasMessage gdm = null;
    private Dialog msg = null;
    
    /**
     * True by default. A tdcmMessageNeedReload carrying false makes the next prepareActionView
     * skip refilling the screen, and prepareActionView then sets it back to true.
     */
    private boolean needLoadDatasView = true;
    /**
     * Mailbox tab from the second element of tdcmMessageCurrent. When it is tsmbReceivedUnseen,
     * the next and previous lookups are asked for unseen messages only. hideView clears it.
     */
    private TShowMailBox typeMailBox = null;
    /**
     * Messages opened here that are still unseen. processSeenMessage marks them all seen at once,
     * and addMessageToSeen keeps each one in the list only once.
     */
    private List<StructInfoMessage> listMsgToUnseen = new ArrayList<StructInfoMessage>();
    /**
     * Created on the thread that builds this object. PrepareInterfaceInfoMessage posts its UI
     * updates through it, and the delayed scroll to the end is posted here too.
     */
    private Handler handler = new Handler();
    /**
     * Scrolls to the bottom, using the measured height of the scroll view's only child.
     * setDataView posts it 300 ms after a tdcmGoToEndScroll request. Any failure, such as an
     * unbound view, is logged.
     */
    private Runnable rGoToEndScroll = new Runnable() {
		
		@Override
		public void run() {
			try {
				sv_message.scrollTo(0, sv_message.getChildAt(0).getMeasuredHeight());
		    } catch (Exception e) {
		        GestionLog.logError("Error ViewCheckMessage.rGoToEndScroll.run : "+e.getMessage());
		    }
		}
	};
	
	/**
	 * Set to true only once prepareInteraction has bound every widget and built its helpers.
	 * onChangeInterfaceParams does nothing until then.
	 */
	private boolean interactionLoaded = false;
	
    /**
     * Keys accepted by setDataView. Each DatasView whose type is one of these constants is handled
     * in that method's switch.
     */
    public static enum TDataCheckMessage {
    	tdcmMessageCurrent,
    	tdcmMessageNeedReload,
    	tdcmGoToEndScroll,
		tdcmMessageForceReload
	}
    
	public ViewCheckMessage(ManagerInterface mi) {
		this.mi = mi;
	}
	
	@Override
	public boolean hasInteractionLoaded() {
		return interactionLoaded;
	}
	
	@Override
	public boolean prepareInteraction() {
		try {
			viewCheckMessage = mi.getView(TShowView.tsvCheckMessage);
			ll_welcome = (LinearLayout) viewCheckMessage.findViewById(R.id.ll_welcome);
			ll_welcome.setOnTouchListener(new BtnTouchAccueil());
			// The accessibility label is built by putting the home string into the element prefix
			// template.
			ll_welcome.setContentDescription(mi.getFormatString(mi.getStringFromId(R.string.prefixe_accessibility_elmt), mi.getStringFromId(R.string.accueil)));
			
			ll_btn_up = (LinearLayout) viewCheckMessage.findViewById(R.id.ll_up);
			ll_btn_down = (LinearLayout) viewCheckMessage.findViewById(R.id.ll_down);
			ll_pj = (LinearLayout) viewCheckMessage.findViewById(R.id.ll_info_connection);
			ll_info_right = (LinearLayout) viewCheckMessage.findViewById(R.id.ll_info_right);
			
			ll_global_info = (LinearLayout) viewCheckMessage.findViewById(R.id.ll_global_infos);
			ll_global_info_rss = (LinearLayout) viewCheckMessage.findViewById(R.id.ll_global_infos_rss);
			ll_listen_msg = (LinearLayout) viewCheckMessage.findViewById(R.id.ll_listen_msg);
			ll_loading = (LinearLayout) viewCheckMessage.findViewById(R.id.ll_loading);
			
			ll_message_infos_rss = (LinearLayout) viewCheckMessage.findViewById(R.id.ll_message_infos_rss);
			ll_infos_messages = (LinearLayout) viewCheckMessage.findViewById(R.id.ll_infos_messages);
			
			btn_watch_messages = (Button) viewCheckMessage.findViewById(R.id.btn_watch_messages);
			btn_watch_messages.setOnTouchListener(new BtnTouchWatchMessages());
			btn_reply_message = (Button) viewCheckMessage.findViewById(R.id.btn_reply_message);
			btn_reply_message.setOnTouchListener(new BtnTouchReplyMessage());
			btn_share_message = (Button) viewCheckMessage.findViewById(R.id.btn_share_message);
			btn_share_message.setOnTouchListener(new BtnTouchShareMessage());
			btn_listen_message = (Button) viewCheckMessage.findViewById(R.id.btn_listen_message);
			btn_listen_message.setOnTouchListener(new BtnTouchListenMessage());
			btn_previous_message = (Button) viewCheckMessage.findViewById(R.id.btn_previous_message);
			btn_previous_message.setOnTouchListener(new BtnTouchPreviousMessage());
			btn_next_message = (Button) viewCheckMessage.findViewById(R.id.btn_next_message);
			btn_next_message.setOnTouchListener(new BtnTouchNextMessage());
			b_rss = (Button) viewCheckMessage.findViewById(R.id.b_rss);
			b_rss.setOnTouchListener(new BtnReadRss());
			
			tv_message = (TextView) viewCheckMessage.findViewById(R.id.tv_content_of_message);
			tv_subject_message = (TextView) viewCheckMessage.findViewById(R.id.tv_subject);
			tv_addresser = (TextView) viewCheckMessage.findViewById(R.id.tv_adresser_of_message);
			tv_date = (TextView) viewCheckMessage.findViewById(R.id.tv_date_of_message);
			tv_loading = (TextView) viewCheckMessage.findViewById(R.id.tv_loading);
			tv_title_rss = (TextView) viewCheckMessage.findViewById(R.id.tv_title_rss);
			tv_msg_rss = (TextView) viewCheckMessage.findViewById(R.id.tv_msg_rss);
			tv_source_rss = (TextView) viewCheckMessage.findViewById(R.id.tv_source_rss);
			iv_contact = (ImageView) viewCheckMessage.findViewById(R.id.iv_contact);
			btn_print = (ImageView) viewCheckMessage.findViewById(R.id.iv_print);
			iv_rss = (ImageView) viewCheckMessage.findViewById(R.id.iv_rss);
			iv_rss.setOnTouchListener(new BtnTouchImageRss());
			btn_print.setOnTouchListener(new BtnTouchPrintMessage());
			
			ib_delete = (ImageButton) viewCheckMessage.findViewById(R.id.ib_delete);
			ib_delete.setOnTouchListener(new BtnTouchDeleteMessage());
			ib_up = (ImageButton) viewCheckMessage.findViewById(R.id.ib_up);
			// The same listener class serves both arrows; only the sign of the step differs.
			ib_up.setOnTouchListener(new BtnTouchMoveMsg(-MOVE_SCROLL));
			ib_down = (ImageButton) viewCheckMessage.findViewById(R.id.ib_down);
			ib_down.setOnTouchListener(new BtnTouchMoveMsg(MOVE_SCROLL));
			
			ib_up2 = (ImageButton) viewCheckMessage.findViewById(R.id.ib_up2);
			ib_down2 = (ImageButton) viewCheckMessage.findViewById(R.id.ib_down2);
			
			sv_message = (ScrollView) viewCheckMessage.findViewById(R.id.sv_message);
			// Each scroll change re-evaluates whether the up and down arrows should show.
			sv_message.getViewTreeObserver().addOnScrollChangedListener(new OnScrollChange());
			
			// The side-list helper draws into ll_info_right in read mode. Its items are supplied
			// later by the background preparation and cleared on hide or navigation.
			gdm = new GestionDatasMessage(ll_info_right, mi,GestionDatasMessage.TDataMessage.tdmRead);
			gdm.setOnActionItem(new OnActionItemMessage());
			// The listen sub-view is prepared once here. BtnTouchListenMessage later moves its
			// container, ll_listen_msg, into the RSS block or the message block.
			viewListenMessage = new ViewListenMessage(mi, TShowView.tsvCheckMessage);
			viewListenMessage.prepareInteraction();
			interactionLoaded = true;
			
			// This runs after interactionLoaded is set, so the partner colours are applied on the
			// first preparation.
			onChangeInterfaceParams();
		} catch(Exception e) {
			GestionLog.logError("Error ViewCheckMessage.prepareInteraction : "+e.getMessage());
		}
		return interactionLoaded;
	}
	
	@Override
	public boolean prepareActionView() {
		boolean res = false;
		try {
			viewListenMessage.hideView();
			ll_listen_msg.setVisibility(View.GONE);
			tv_message.setVisibility(View.VISIBLE);
			tv_msg_rss.setVisibility(View.VISIBLE);
			b_rss.setVisibility(View.VISIBLE);
			// The listen button is made visible here and may be hidden again below at level 1.
			btn_listen_message.setVisibility(View.VISIBLE);
			
			if(needLoadDatasView) {
				tv_source_rss.setVisibility(View.GONE);
				ll_loading.setVisibility(View.GONE);
				StructParamsGlobal sparam = mi.getAccountCurrent().getParams();
				ib_delete.setVisibility((sparam.getParamsPerso().getLevel()==1)?View.GONE:View.VISIBLE);
				btn_share_message.setVisibility((sparam.getParamsPerso().getLevel()==1)?View.GONE:View.VISIBLE);
				btn_reply_message.setVisibility((mi.getAccountCurrent().getFolderInboxName().equals(messageCurrent.getMailBox()))?View.VISIBLE:View.GONE);
				btn_listen_message.setVisibility((sparam.getParamsPerso().getLevel()==1)?View.GONE:View.VISIBLE);
				prepareInterfaceInfoMsg(messageCurrent);
			}
			// Reset on every call, so a false sent through tdcmMessageNeedReload skips exactly one
			// refresh. For example, false then two calls gives one skipped refill and one full
			// refill.
			needLoadDatasView=true;
			res = true;
		} catch (Exception e) {
			GestionLog.logError("Error ViewCheckMessage.prepareActionView : "+e.getMessage());
		}
		return res;
	}
	
	@Override
	public boolean setDataView(DatasView... args)  {
		boolean res = true;
		try {
			if(args!=null && args.length>0) {
				res = true;
				for (DatasView datasView : args) {
					res = false;
					if(datasView.getTypeDatas() instanceof TDataCheckMessage ) {
						Object[] objs = null;
						switch ((TDataCheckMessage)datasView.getTypeDatas()) {
							case tdcmGoToEndScroll:
								// Removing any pending scroll first means repeated requests within
								// 300 ms lead to only one scroll.
								handler.removeCallbacks(rGoToEndScroll);
								handler.postDelayed(rGoToEndScroll, 300);
								res = true;
								break;
							case tdcmMessageNeedReload:
								objs = datasView.getDatas();
								// Only a Boolean first element is accepted. Anything else leaves
								// res false and stops the loop.
								if(objs!=null && objs.length>0 && objs[0] instanceof Boolean) {
									needLoadDatasView = (Boolean)objs[0];
									res = true;
								}
								break;
							case tdcmMessageForceReload:
								// on force un prepareActionView
								needLoadDatasView=true;
								// When another view is on screen, only the flag is set, and the
								// next prepareActionView does the reload.
								if(mi.getCurrentView()==TShowView.tsvCheckMessage) {
									// A message whose body status is not tsmNull is fetched again
									// from the account by uid, mailbox and account id. A tsmNull
									// message has its body dropped instead, so
									// prepareInterfaceInfoMsg calls loadMessage again.
									if(messageCurrent!=null && messageCurrent.getStatusMessage()!=StructMessage.TStatusMessage.tsmNull) {
										messageCurrent = mi.getAccountCurrent().getMessageInfos(messageCurrent.getUid(), messageCurrent.getMailBox(), messageCurrent.getIdAccount());
									} else if(messageCurrent!=null) {
										messageCurrent.setMessage(null);
									}
									prepareActionView();
								}
								res = true;
								break;
							case tdcmMessageCurrent:
								objs = datasView.getDatas();
								if(objs==null || objs.length<=0) {
									res = false;
								} else if(objs[0] instanceof StructInfoMessage) {
									messageCurrent = (StructInfoMessage )objs[0];
									res = true;
								} else {
									res = false;
								}
								
								// The mailbox tab is taken from the second element whenever it is
								// a TShowMailBox, even if the first element was rejected.
								if(objs!=null && objs.length>1) {
									if(objs[1] instanceof TShowMailBox) {
										typeMailBox = (TShowMailBox) objs[1];
									}
								}
								
								break;
						}
					} 
					
					if(!res) {
						break;
					}
				}
			}
		} catch (Exception e) {
			GestionLog.logError("Error ViewCheckMessage.setDataView : "+e.getMessage());
			res = false;
		}
		return res;
	}
	
	@Override
	public void hideView()  {
		gdm.setListDatas(null);
		viewListenMessage.hideView();
		 if(piim!=null) {
        	piim.interrupt();
        }
		 typeMailBox = null;
		 processSeenMessage();
	}
	
	@Override
	public void onChangeLanguage() {
		try {
			((TextView) ll_welcome.findViewById(R.id.tv_welcome)).setText(R.string.accueil);
			btn_watch_messages.setText(R.string.btn_watch_all_messages);
			btn_reply_message.setText(R.string.btn_reply_message);
			btn_share_message.setText(R.string.btn_share_message);
			btn_listen_message.setText(R.string.btn_listen_message);
			btn_previous_message.setText(R.string.btn_previous_message);
			btn_next_message.setText(R.string.btn_next_message);
			b_rss.setText(R.string.btn_read_rss);
			viewListenMessage.onChangeLanguage();
		} catch (Exception e) {
			GestionLog.logError("Error ViewCheckMessage.onChangeLanguage : "+e.getMessage());
		}
	}
	
	@Override
	public void onChangeInterfaceParams() {
		// Before prepareInteraction succeeds the widgets are null, so styling is skipped.
		if(!hasInteractionLoaded()) { return; }
		
		prepareInterfaceStyle();
	}
	
	/**
	 * Sets each queued message to seen and saves it through the current account, then empties the
	 * queue. An empty queue does nothing.
	 */
	private void processSeenMessage() {
		for (StructInfoMessage structInfoMessage : listMsgToUnseen) {
			structInfoMessage.setUnseen(false);
    		mi.getAccountCurrent().setUnseenMessage(structInfoMessage, mi.getFacilotab(), mi);
		}
		listMsgToUnseen.clear();
	}
	
	/**
	 * Called from the RSS branch of prepareInterfaceInfoMsg and from PrepareInterfaceInfoMessage's
	 * thread.
	 */
	private void addMessageToSeen(StructInfoMessage infomessage) {
		if(!listMsgToUnseen.contains(infomessage)) {
			listMsgToUnseen.add(infomessage);
		}
	}
	
	/**
	 * Applies the partner colour map, when present, to the GradientDrawable layers inside two
	 * layered backgrounds: the menu colour goes to ll_top and the banner colour goes to
	 * ll_info_right. A background that is not a LayerDrawable makes the cast throw. The error is
	 * logged, and the colours after it are not applied.
	 */
	private void prepareInterfaceStyle() {
		try {
			StructPartner partner = mi.getFacilotab().getPartner();
			if(partner!=null && partner.getListParamsInterface()!=null) {
				Map<TColorInterface,Integer> listColor = partner.getListParamsInterface();
				
				if(listColor.containsKey(TColorInterface.tpiColorMenu)) {
					LayerDrawable layer = (LayerDrawable) ((LinearLayout) viewCheckMessage.findViewById(R.id.ll_top)).getBackground();
					GradientDrawable shape =  (GradientDrawable) layer.findDrawableByLayerId(R.id.background_menu);
					shape.setColor(listColor.get(TColorInterface.tpiColorMenu).intValue());
				}
				
				if(listColor.containsKey(TColorInterface.tpiColorBandeau)) {
					LayerDrawable layer = (LayerDrawable) ((LinearLayout) viewCheckMessage.findViewById(R.id.ll_info_right)).getBackground();
					GradientDrawable shape =  (GradientDrawable) layer.findDrawableByLayerId(R.id.background_bandeau);
					shape.setColor(listColor.get(TColorInterface.tpiColorBandeau).intValue());
				}
			}
		} catch (Exception e) {
			GestionLog.logError("Error ViewApplication.prepareInterfaceStyle : "+e.getMessage());
		}
	}
	
	/**
	 * Returns the text up to the end of the last line allowed by maxLines. For example, with
	 * maxLines 3, getLineEnd(2) gives the end of the third line and the substring runs from 0 to
	 * there. It returns null for a null or empty TextView, or before a layout exists.
	 */
	public static String getVisibleText(TextView textView) {
	    if(textView == null || TextUtils.isEmpty(textView.getText()))
	        return null;

	    Layout layout = textView.getLayout();
	    if((layout == null))
	        return null;

	    int lastVisibleLineNumber = textView.getMaxLines() - 1;
	    int lastVisibleCharNumber = layout.getLineEnd(lastVisibleLineNumber);

	    return textView.getText().toString().substring(0, lastVisibleCharNumber);
	}
	
	/**
	 * Fills every widget for infomessage and returns whether its body is available, loading it
	 * first if needed. If loading fails, only the buttons are reset and the previous message's
	 * texts stay. For a non-RSS message it also starts the background preparation of the side
	 * list.
	 */
	private boolean prepareInterfaceInfoMsg(StructInfoMessage infomessage) {
		viewListenMessage.hideView();
		ll_listen_msg.setVisibility(View.GONE);
		tv_message.setVisibility(View.VISIBLE);
		tv_msg_rss.setVisibility(View.VISIBLE);
		tv_source_rss.setVisibility(View.GONE);
		b_rss.setVisibility(View.VISIBLE);
		btn_listen_message.setVisibility((mi.getAccountCurrent().getParams().getParamsPerso().getLevel()==1)?View.GONE:View.VISIBLE);
		
		boolean res = false;
		
		// Gestion des boutons suivants et précédents
		StructParamsGlobal spg = mi.getAccountCurrent().getParams();
		if(spg.getParamsPerso().getLevel() == 1) {
			btn_next_message.setVisibility(View.GONE);
			btn_previous_message.setVisibility(View.GONE);
		} else {
			// With the unseen tab, both lookups pass true. INVISIBLE rather than GONE keeps the
			// place of a missing neighbour's button in the layout.
			messageNext = mi.getFacilotab().getAccountCurrent().getNextMessage(infomessage,(typeMailBox!=null && typeMailBox==TShowMailBox.tsmbReceivedUnseen));
			btn_next_message.setVisibility((messageNext!=null)?View.VISIBLE:View.INVISIBLE);
			messagePrevious = mi.getFacilotab().getAccountCurrent().getPreviousMessage(infomessage, (typeMailBox!=null && typeMailBox==TShowMailBox.tsmbReceivedUnseen));
			btn_previous_message.setVisibility((messagePrevious!=null)?View.VISIBLE:View.INVISIBLE);
		}
		
		// The arrows and the attachment panel stay hidden until the background preparation ends.
		// Its onPostExecute then calls updateVisibilityBtnNavigation.
		ll_btn_up.setVisibility(View.INVISIBLE);
		ll_btn_down.setVisibility(View.INVISIBLE);
		ll_pj.setVisibility(View.INVISIBLE);
		ib_up.setVisibility(View.INVISIBLE);
		
		// A body already attached is reused, and loadMessage runs only when none is present.
		res = (infomessage.getMessage()!=null);
		if(!res) {
			res = mi.getAccountCurrent().loadMessage(infomessage);
		}
		
		if(res) {
			StructContact ctc = null;
			String from = null;
			// The contact lookup key is the first From address, or the fromPhone value when the
			// From list is empty.
			if(infomessage.getMessage().getFrom().size()>0) {
				from = infomessage.getMessage().getFrom().get(0).getAddress();
			} else {
				from = infomessage.getMessage().getFromPhone();
			}
			
			ctc = mi.getAccountCurrent().getContact(from);
			// RSS entries use their own header block, and other messages use the sender and date
			// block.
			ll_global_info.setVisibility((infomessage.getTypeMsg()==TMessage.tmRssMsg)?View.GONE:View.VISIBLE);
			ll_global_info_rss.setVisibility((infomessage.getTypeMsg()==TMessage.tmRssMsg)?View.VISIBLE:View.GONE);
			StructMessage smsg = infomessage.getMessage();
			smsg.setMvi(mi.getFacilotab().getMvi());
			tv_message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mi.getSizeText());
			tv_addresser.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mi.getSizeText());
			tv_date.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mi.getSizeText());
			tv_loading.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mi.getSizeText());
			tv_subject_message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mi.getSizeText());
			tv_msg_rss.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mi.getSizeText());
			if(infomessage.getTypeMsg()==TMessage.tmRssMsg) {
				// The RSS title is an HTML template from a theme attribute, filled with
				// getSubject(100), the news date label and the date shown in the tablet locale.
				tv_title_rss.setText(Html.fromHtml(mi.getFormatString(mi.getStringFromAttrId(R.attr.txt_html_subject_rss), smsg.getSubject(100), mi.getStringFromId(R.string.txt_date_news), smsg.getDateShow(mi.getFacilotab().getLanguageManager().getValidLocaleTablet()))));
			} else {
				tv_subject_message.setText(smsg.getSubject());
			}
			
			StructInfoMessage infosmsgSend = null;
			// A linked message is used only when the first link uid is non-empty, the account
			// finds it, and its body loads. Otherwise infosmsgSend stays null and the text is
			// shown alone.
			if(infomessage.getUidLink(0).length()>0 && (infosmsgSend=mi.getAccountCurrent().getMessageInfos(infomessage.getUidLink(0),infomessage.getMailBoxLink(0),infomessage.getIdAccount()))!=null) {
				if(!mi.getAccountCurrent().loadMessage(infosmsgSend)) {
					infosmsgSend = null;
				}
			}
			
			String  txt = null;
			// Body text by status: tsmNull gives the text without URLs, following the show-link
			// setting, and falls back to the full text when that is null. tsmNoExitMail gives the
			// no-exist string. Any other status gives the reload-not-valid string.
			if(smsg.getStatusMessage()==StructMessage.TStatusMessage.tsmNull) {
				txt = smsg.getTextWithoutUrl(spg.getParamsPerso().isShowLinkUrl());
				if(txt==null) {
					txt = smsg.getText();	
				}
			} else if(smsg.getStatusMessage()==StructMessage.TStatusMessage.tsmNoExitMail) {
				txt = mi.getStringFromId(R.string.msg_no_exist_mail);
			} else {
				txt = mi.getStringFromId(R.string.msg_reload_no_valid_mail);
			}
			String strtxt = "";
			// For non-RSS messages, each data item with height 0 adds one formatted line of its
			// width and file name under a single header. For example, two such items give the
			// header plus two lines, placed before the body.
			if(smsg.getListDatas().size()>0 && infomessage.getTypeMsg() != TMessage.tmRssMsg) {
				for (StructDataMessage data : smsg.getListDatas()) {
					if(data.getHeight()==0) {
						if(strtxt.length()==0) {
							strtxt = mi.getStringFromId(R.string.txt_message_pj_entete);
						}
						strtxt = strtxt+mi.getFormatString(mi.getStringFromId(R.string.txt_message_pj), data.getWidth(),data.getFileName());
					}
				}
			}
			
			if(infosmsgSend!=null) {
				String textstartLink = infosmsgSend.getMessage().getTextWithoutUrl(spg.getParamsPerso().isShowLinkUrl(),smsg.getListUrl());
				// A message outside the inbox is wrapped with the _inbox template, and an inbox
				// message with the _outbox one. Both insert the body, the linked message's date
				// and its text, with URLs handled using this message's URL list.
				if(!infomessage.getMailBox().equals(mi.getAccountCurrent().getFolderInboxName())) {
					txt =mi.getFormatString(mi.getStringFromId(R.string.txt_message_link_format_inbox),txt,infosmsgSend.getMessage().getDateShow(mi.getFacilotab().getLanguageManager().getValidLocaleTablet()),textstartLink);
				} else {
					txt =mi.getFormatString(mi.getStringFromId(R.string.txt_message_link_format_outbox),txt,infosmsgSend.getMessage().getDateShow(mi.getFacilotab().getLanguageManager().getValidLocaleTablet()),textstartLink);
				}
			}
			
			if(ltv!=null) {
				ltv.cancel(true);
				ltv = null;
			}
			
			// RSS text is rendered as HTML in its own view and ignores the attachment header and
			// the 250-character split used below.
			if(infomessage.getTypeMsg()==TMessage.tmRssMsg) {
				tv_msg_rss.setText(Html.fromHtml(txt));
				String namerss = null;
				// The feed name is the title of the first feed whose id equals the entry's
				// mailbox.
				for (StructInfoRss structInfoRss : mi.getAccountCurrent().getListRssMsg()) {
					if(structInfoRss.getIdRss().equals(infomessage.getMailBox())) {
						namerss = structInfoRss.getTitle();
						break;
					}
				}
				
				// The source line is fromPhone, or empty when null, followed by " - " and the feed
				// name when both exist. For example, "X" and feed "Y" give "X - Y". When both are
				// missing, the line stays GONE, as set at the top.
				String str = smsg.getFromPhone();
				str = (str!=null)?str:"";
				if(namerss!=null) {
					str = str+((str.length()>0)?" - ":"")+namerss; 
				}
				
				if(str.length()>0) {
					tv_source_rss.setVisibility(View.VISIBLE);
					tv_source_rss.setText(Html.fromHtml(mi.getFormatString(mi.getStringFromAttrId(R.attr.txt_html_sender_receiver_of_message), mi.getStringFromId(R.string.sended_by),str)));
				}
				
				// Max lines can be computed only once the container has been laid out, so the work
				// waits for the next pre-draw.
				tv_msg_rss.getViewTreeObserver().addOnPreDrawListener(new OnPreDrawMsgRss());
			} else if(250>txt.length()) {
				if(strtxt.length()==0) {
					tv_message.setText(txt);
				} else {
					tv_message.setText(strtxt+"\n"+txt);
				}
			} else {
				if(strtxt.length()==0) {
					tv_message.setText(txt.substring(0,250));
				} else {
					tv_message.setText(strtxt+"\n"+txt.substring(0,250));
				}
				ltv = new LoadSmoothLargeText(tv_message,new OnActionLoadMsg());
				ltv.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, txt);
			}
			
			// The RSS picture is the first data item's file, decoded through getBitmapValid with
			// both limits at 1000. If the file is absent, the image view is removed.
			if(infomessage.getTypeMsg()==TMessage.tmRssMsg) {
				File fileSrc = null;
				if(smsg.getListDatas().size()>0) {
					fileSrc = new File(smsg.getListDatas().get(0).getPathImg());
				}
				
				if(fileSrc!=null && fileSrc.exists()) {
					iv_rss.setVisibility(View.VISIBLE);
					Bitmap bmp = GestionImage.getBitmapValid(fileSrc.getPath(), 1000, 1000);
					iv_rss.setImageBitmap(bmp);
				} else {
					iv_rss.setVisibility(View.GONE);
				}
			} else {
				// With a known contact, its picture is shown when it has a picture name and the
				// drawable loads from the Destinataire/ folder, and its display name is used.
				// Otherwise fromShow is used. An outbox message, compared ignoring case, gets
				// "sent to" wording; any other gets "sent by" wording.
				if(ctc!=null) {
					if(ctc.getPictureName().length()>0) {
						Drawable drawble = ctc.getDrawble(ManageDisk.getPathFile(mi.getContextInterface(), null, "Destinataire/", TFolder.tfDefault));
						if(drawble!=null) {
							iv_contact.setVisibility(View.VISIBLE);
						    iv_contact.setImageDrawable(drawble);
						} else {
							iv_contact.setVisibility(View.GONE);
						}
					} else {
						iv_contact.setVisibility(View.GONE);
					}
					
					if(mi.getAccountCurrent().getFolderOutboxName().equalsIgnoreCase(infomessage.getMailBox())) {
						tv_addresser.setText(Html.fromHtml(mi.getFormatString(mi.getStringFromAttrId(R.attr.txt_html_sender_receiver_of_message),mi.getStringFromId(R.string.sended_to),ctc.getNameShow())));
					} else {
						tv_addresser.setText(Html.fromHtml(mi.getFormatString(mi.getStringFromAttrId(R.attr.txt_html_sender_receiver_of_message),mi.getStringFromId(R.string.sended_by),ctc.getNameShow())));
					}
				} else {
					iv_contact.setVisibility(View.GONE);
					if(mi.getAccountCurrent().getFolderOutboxName().equalsIgnoreCase(infomessage.getMailBox())) {
						tv_addresser.setText(Html.fromHtml(mi.getFormatString(mi.getStringFromAttrId(R.attr.txt_html_sender_receiver_of_message),mi.getStringFromId(R.string.sended_to),smsg.getFromShow())));
					} else {
						tv_addresser.setText(Html.fromHtml(mi.getFormatString(mi.getStringFromAttrId(R.attr.txt_html_sender_receiver_of_message),mi.getStringFromId(R.string.sended_by),smsg.getFromShow())));
					}
				}
			}
			
			// The date line combines the date shown in the tablet locale with the time formatted
			// by format_time_show_default and lowercased.
			tv_date.setText(mi.getFormatString(mi.getStringFromId(R.string.date_of_message),smsg.getDateShow(mi.getFacilotab().getLanguageManager().getValidLocaleTablet()),GestionDate.getDateFormat(smsg.getDate().getTime(), mi.getActivityMain().getString(R.string.format_time_show_default)).toLowerCase()));
			
			// Each newly shown message starts at the top.
			sv_message.scrollTo(0, 0);
			
			// The previous preparation is interrupted before its replacement starts, so its
			// pending stage updates and its onPostExecute skip their UI work.
			if(piim!=null) {
				piim.interrupt();
				piim = null;
			}
			
			// The print icon stays hidden until the background preparation finds an HTML file and
			// printing is enabled in the settings.
			btn_print.setVisibility(View.INVISIBLE);
			
			// Non-RSS messages are queued as seen by the background preparation. RSS entries are
			// queued here, and the check reads messageCurrent rather than the infomessage
			// parameter.
			if(infomessage.getTypeMsg() != TMessage.tmRssMsg) {
				piim = new PrepareInterfaceInfoMessage(infomessage);
				piim.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				if(messageCurrent.isUnseen()) {
					addMessageToSeen(messageCurrent);
				}
			}
		}
		
		return res;
	}
	
	/**
	 * Two-button prompt: the right button runs ActionShare and the left one only cancels.
	 */
	private void prepareMsgPartageNoAllDatas() {
		Map<Integer,Integer> listBtn = new HashMap<Integer, Integer>();
		listBtn.put(R.string.BTN_POS_RIGHT, R.string.btn_share_message);
		listBtn.put(R.string.BTN_POS_LEFT, R.string.txt_btn_cancel);
    	Map<Integer,Function> listFunction = new HashMap<Integer, Function>();
    	listFunction.put(R.string.BTN_POS_RIGHT, new ActionShare());
		
		String txt = mi.getStringFromId(R.string.txt_partage_not_all_datas);
		mi.showMessage(null, txt, listBtn, listFunction, false, false);
	}
	
	/**
	 * Asks whether to add the unknown sender. Yes runs ActionAddContact. The dismiss entry carries
	 * the reply draft and recipients on to the write view, which BtnTouchReplyMessage does not
	 * open itself in this case.
	 */
	private void prepareMsgAddContactUnknown(StructContact ctc, StructMessage smsg, List<StructContact> listSelected) {
		Map<Integer,Integer> listBtn = new HashMap<Integer, Integer>();
		listBtn.put(R.string.BTN_POS_RIGHT, R.string.BTN_YES);
		listBtn.put(R.string.BTN_POS_LEFT, R.string.BTN_NO);
    	Map<Integer,Function> listFunction = new HashMap<Integer, Function>();
    	listFunction.put(R.string.BTN_POS_RIGHT, new ActionAddContact(ctc));
    	listFunction.put(R.string.BTN_POS_DISMISS, new ActionDismissAddContact(smsg,listSelected));
		
		String txt = mi.getFormatString(mi.getStringFromId(R.string.txt_contact_unknomwn), ctc.getNameShow());
		msg = mi.showMessage(null, txt, listBtn, listFunction, false, false);
	}
	
	/**
	 * One-button notice with no action, shown when the reply target is the fixed no-reply address.
	 */
	private void prepareMsgContactUnknown() {
		Map<Integer,Integer> listBtn = new HashMap<Integer, Integer>();
		listBtn.put(R.string.BTN_POS_CENTER, R.string.BTN_OK_THANKS);
		
		String txt = mi.getStringFromId(R.string.txt_contact_unknomwn_general);
		msg = mi.showMessage(null, txt, listBtn, null, false, false);
	}
	
	/**
	 * The up arrow hides at scroll 0. The down arrow shows while the visible bottom is above the
	 * content end. For example, scrollY 100 and height 500 give 600, which is below a child height
	 * of 800, so it shows.
	 */
	private void updateVisibilityBtnNavigation() {
		ib_up.setVisibility((sv_message.getScrollY()==0)?View.INVISIBLE:View.VISIBLE);
		ib_down.setVisibility(((sv_message.getScrollY()+sv_message.getHeight()) < sv_message.getChildAt(0).getHeight())?View.VISIBLE:View.INVISIBLE);
	}
	
	/**
	 * Stages reported by PrepareInterfaceInfoMessage to the UI thread; tpsStep1 causes no change.
	 */
	private enum TPrepareStat {
		tpsStart,
		tpsStep1,
		tpsEnd
	}
	
	/**
	 * A Thread that uses AsyncTask method names: run calls doInBackground and then onPostExecute
	 * unless interrupted. The side list is built off the UI thread, and every widget change is
	 * posted through the outer handler.
	 */
	private class PrepareInterfaceInfoMessage extends Thread {
    	private StructInfoMessage infomessage = null;
		private List<StructItemDataMessage> listItemDataMsg = null;
		private boolean loadData = false;
		private boolean loadMessage = false;
		private boolean fileHtmlExist = false;
    	
    	public PrepareInterfaceInfoMessage(StructInfoMessage infomessage) {
			this.infomessage = infomessage;
		}
    	
		/**
		 * The item order is: the reload item (status neither tsmNull nor tsmNoExitMail), the
		 * original HTML, the numbered video-call links, the attachments, then the numbered plain
		 * links. Links are included only when the show-link setting is on. tpsEnd is posted even
		 * after an exception, so whatever was gathered is shown.
		 */
		protected Boolean doInBackground(String... params) {
			try {
				onProgressUpdate(TPrepareStat.tpsStart);
				
				listItemDataMsg = new ArrayList<StructItemDataMessage>();
				
				if(infomessage.getMessage().getStatusMessage()!=StructMessage.TStatusMessage.tsmNull && infomessage.getMessage().getStatusMessage()!=StructMessage.TStatusMessage.tsmNoExitMail) {
					// Only a tsmReloadingMail status turns on the "loading message" banner; other
					// reload states only add the item.
					loadMessage=(infomessage.getMessage().getStatusMessage()==StructMessage.TStatusMessage.tsmReloadingMail);
					StructItemDataMessage sidm = new StructItemDataMessage(mi.getContextInterface(),infomessage,mi.getStringFromId(R.string.txt_btn_reload_message));
					listItemDataMsg.add(sidm);
				}
				
				String pfh = infomessage.getMessage().getPathFileHtml();
				if(pfh!=null) {
					fileHtmlExist = true;
					StructItemDataMessage sidm = new StructItemDataMessage(mi.getContextInterface(),pfh,mi.getStringFromId(R.string.btn_watch_original_msg));
					listItemDataMsg.add(sidm);
				}
				
				StructItemDataMessage sidm;
				String strShow;
				if(mi.getAccountCurrent().getParams().getParamsPerso().isShowLinkUrl()) {
					List<String> top = infomessage.getMessage().getListUrlVisio();
					if(top.size()>0) {
						int pos = 0;  
						for (;pos<top.size();pos++) {
							// Labels are numbered from 1, so the third link reads as the label
							// string followed by 3.
							strShow =mi.getStringFromId(R.string.txt_url_visio_launch)+(pos+1);
							sidm = new StructItemDataMessage(mi.getContextInterface(),Uri.parse(top.get(pos)),strShow,mi.getFacilotab().getMvi().getVisioInfos(top.get(pos)));
							listItemDataMsg.add(sidm);
						}
				 	}
				}
				
				List<StructDataMessage> listData = infomessage.getMessage().getListDatas();
				if(listData.size()>0) {
					for(int i=0;i<listData.size();i++) {
						strShow = null;
						if(listData.get(i).getFileName()!=null) {
							// Documents get a label with width and file name. Images and videos
							// get a null label.
							if((!listData.get(i).isImage() && !listData.get(i).isVideo())) {
								strShow = mi.getFormatString(mi.getStringFromId(R.string.txt_message_pj_doc), listData.get(i).getWidth(),listData.get(i).getFileName());
							}
							sidm = new StructItemDataMessage(mi.getContextInterface(),listData.get(i),strShow);
							
							File file = new File(listData.get(i).getPathImg());
							// An empty file on disk is deleted and its item flagged trReload and
							// saved, and a check is forced. Because the flag is now trReload, the
							// next block also gives it today's priority.
							if(file.exists() && file.length()==0) {
								if(file.delete()) {
									listData.get(i).setFlagReload(TReload.trReload);
									mi.getAccountCurrent().updateDataFile(listData.get(i));
									// for launch check
									StructFacilotab.sendCmdForceStartCheck(mi.getContextInterface());
								}
							}
							
							// Items waiting for reload, either trReload or trReloadAuto, get
							// today's time as priority and are saved again. loadData then turns on
							// the "loading files" banner. This step is skipped once the thread is
							// interrupted.
							if(!isInterrupted() && (listData.get(i).getFlagReload()==TReload.trReload || listData.get(i).getFlagReload()==TReload.trReloadAuto)) {
								listData.get(i).setPriority(GestionDate.getTimeToday());
								mi.getAccountCurrent().updateDataFile(listData.get(i));
								loadData = true;
							}
							
							listItemDataMsg.add(sidm);
						}
					}
				}
				
				if(mi.getAccountCurrent().getParams().getParamsPerso().isShowLinkUrl()) {
					List<String> top = infomessage.getMessage().getListUrl();
					if(top.size()>0) {
						int pos = 0; 
						String protocole;
						for (;pos<top.size();pos++) {
							protocole = top.get(pos).substring(0,top.get(pos).indexOf("://")+3);
							strShow =mi.getStringFromId(R.string.txt_url_show_msg)+(pos+1)+" :\n"+top.get(pos).replace(protocole, "").replace("www.","");
							sidm = new StructItemDataMessage(mi.getContextInterface(),Uri.parse(top.get(pos)),strShow,null);
							listItemDataMsg.add(sidm);
						}
				 	}
				}
				
				// An unseen message asks the mailbox view to go back to its first entry and is
				// queued to be marked seen.
				if(infomessage.isUnseen()) {
					mi.setDataView(TShowView.tsvMailbox, new DatasView(ViewMailbox.TDatasView.tdvGoToFirst));
					addMessageToSeen(infomessage);
				}
			} catch(Exception e) {
				GestionLog.logError("error ViewCheckMessage.PrepareInterfaceInfoMessage.doInBackground : "+e.getMessage());
			}
			onProgressUpdate(TPrepareStat.tpsEnd);
		    return true;
		}
		
        /**
         * The interrupt check happens when posting; the posted runnable does not check again. Only
         * values[0] is read.
         */
        protected void onProgressUpdate(final TPrepareStat... values) {
			if(!isInterrupted()) {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						try {
							switch (values[0]) {
							case tpsStart:
								ll_btn_up.setVisibility(View.INVISIBLE);
								ll_btn_down.setVisibility(View.INVISIBLE);
								ll_info_right.setVisibility(View.GONE);
								ll_pj.setVisibility(View.INVISIBLE);
								ib_up.setVisibility(View.INVISIBLE);
								break;
							case tpsStep1:
								break;
							case tpsEnd:
								// An empty list leaves the side panel GONE, as set at tpsStart.
								if(listItemDataMsg.size()>0) {
									// The banner shows when anything is reloading. The message
									// text wins over the files text when both apply.
									ll_loading.setVisibility((loadData || loadMessage)?View.VISIBLE:View.GONE);
									if(loadMessage) {
										tv_loading.setText(R.string.txt_loading_message);
									} else if(loadData) {
										tv_loading.setText(R.string.txt_loading_files);
									}
									
									if(fileHtmlExist) {
										btn_print.setVisibility((mi.getAccountCurrent().getParams().getParamsPerso().isShowPrint())?View.VISIBLE:View.INVISIBLE);
									}
									
									gdm.setListDatas(listItemDataMsg);
									ll_pj.setVisibility(View.VISIBLE);
									ll_info_right.setVisibility(View.VISIBLE);
								}
								break;
							}
						} catch (Exception e) {
							GestionLog.logError("error ViewCheckMessage.PrepareInterfaceInfoMessage.onProgressUpdate : "+e.getMessage());
						}
					}
				});
			}
        }
        
		/**
		 * piim is cleared only by a thread that was not interrupted, so an interrupted thread
		 * whose post arrives late cannot clear the field for the thread that replaced it.
		 */
		protected void onPostExecute(final Boolean result) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(!isInterrupted()) {
						piim = null;
						updateVisibilityBtnNavigation();
					}
				}
			});
		}
		
		/**
		 * The executor argument is not used; the thread is simply started.
		 */
		public void executeOnExecutor(Executor exec) {
			 start();
		}
		
		public void run() {
			try {
				Boolean res = doInBackground();
				if(!isInterrupted()) { onPostExecute(res); }
			} catch (Exception e) {
				GestionLog.logWarning("error ViewCheckMessage.PrepareInterfaceInfoMessage.run : "+e.getMessage());
			}
	    }
	}
	
	private class BtnTouchAccueil implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// KeyEvent.ACTION_DOWN and MotionEvent.ACTION_DOWN both equal 0, so this matches a
			// touch-down. Returning true consumes that touch-down.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
		        try {
		        	mi.showView(TShowView.tsvAccueil);
		        } catch (Exception e) {
		            GestionLog.logError("Error ViewCheckMessage.BtnTouchAccueil.onTouch: "+e.getMessage());
		        }
	            return true;
	        }
	        return false;
		}
	}
	
	private class BtnTouchWatchMessages implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
		        try {
		        	processSeenMessage();
		        	mi.setCanClick(true);
		        	// Seen messages are saved before leaving. The tab is typeMailBox when set.
		        	// Otherwise it is tsmbSended for a non-RSS message outside the inbox, and
		        	// tsmbReceived for everything else, including RSS entries.
		        	mi.showView(TShowView.tsvMailbox,new DatasView(ViewMailbox.TDatasView.tdvShowMailbox,typeMailBox!=null?typeMailBox:(!messageCurrent.getMailBox().equals(mi.getAccountCurrent().getFolderInboxName()) && messageCurrent.getTypeMsg()!=TMessage.tmRssMsg)?TShowMailBox.tsmbSended:TShowMailBox.tsmbReceived));
		        } catch (Exception e) {
		            GestionLog.logError("Error ViewCheckMessage.BtnTouchWatchMessages.onTouch: "+e.getMessage());
		        }
	            return true;
	        }
	        return false;
		}
	}
	
	private class BtnTouchReplyMessage implements View.OnTouchListener {
		/**
		 * Builds a reply draft. For inbox messages, the recipients come from From and the draft
		 * references the original's uid and mailbox. For others, the recipients come from To. An
		 * unknown first sender opens the add-contact prompt instead of the write view. A fixed
		 * no-reply recipient gets a notice and no draft.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
		        try {
		        	List<StructContact> listSelected = null;
		        	StructMessage smsg = new StructMessage(mi.getAccountCurrent().getMailNorm(), mi.getContextInterface());
		        	smsg.setIdAccount(messageCurrent.getIdAccount());
		        	boolean contactExist = true;
		        	if(messageCurrent.getMailBox().equals(mi.getAccountCurrent().getFolderInboxName())) {
		        		listSelected = mi.getAccountCurrent().getContacts(messageCurrent.getMessage().getFrom());
		        		smsg.setUidRef(messageCurrent.getUid());
		        		smsg.setMailboxRef(messageCurrent.getMailBox());
		        		// The prompt is shown when the first sender is missing from the message
		        		// contacts and is not the fixed no-reply address.
		        		if(listSelected.size()>0 && mi.getAccountCurrent().getListContacts(TContactSelect.tcsMessages).indexOf(listSelected.get(0))==-1 && !listSelected.get(0).getEmail().equals("no_reply@unknown.com") ) {
		        			contactExist=false;
		        			prepareMsgAddContactUnknown(listSelected.get(0),smsg,listSelected);
		        		}
		        	} else {
		    			listSelected = mi.getAccountCurrent().getContacts(messageCurrent.getMessage().getTo());
		        	}
		    		
		        	if(listSelected.size()>0 && listSelected.get(0).getEmail().equals("no_reply@unknown.com")) {
	        			prepareMsgContactUnknown();
		        	} else {
		        		// When the prompt was shown, the subject and quote are still set here on
		        		// the same smsg object the dismiss action holds, so the write view it
		        		// opens receives them.
		        		smsg.setSubject(mi.getStringFromId(R.string.txt_subject_reply)+" "+messageCurrent.getMessage().getSubject());
		        		if(mi.getAccountCurrent().getParams().getParamsPerso().isAddPreviousMsg()) {
		        			// The quote is the original text after two blank lines and a dashed
		        			// separator, added only when the setting asks for it.
		        			smsg.setText("\n\n-------\n"+messageCurrent.getMessage().getText());
		        		}
		        		
		        		if(contactExist) {
				        	mi.setCanClick(true);
		        			mi.showView(TShowView.tsvWriteMessage,new DatasView(ViewWriteMessage.TDataWriteMessage.tdwmInfoMessageCurrent,ViewWriteMessage.TStatutMessage.tsmNormal,true),new DatasView(ViewWriteMessage.TDataWriteMessage.tdwmSelectedContacts,listSelected),new DatasView(ViewWriteMessage.TDataWriteMessage.tdwmDataMessage,smsg));
		        		}
		        	}
		        } catch (Exception e) {
		            GestionLog.logError("Error ViewCheckMessage.BtnTouchReplyMessage.onTouch: "+e.getMessage());
		        }
	            return true;
	        }
	        return false;
		}
	}
	
	private class BtnTouchShareMessage implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
		        // With no message contacts, the no-contact dialog is shown instead. Otherwise the
		        // copy keeps only data items whose files exist on disk, gets a quoted text and
		        // account id 0, and goes to contact selection with nothing preselected.
		        try {
		        	mi.setCanClick(true);
		        	
		        	if(mi.getAccountCurrent().getListContacts(TContactSelect.tcsMessages).size() == 0) {
		        		prepareMessageNoContact();
		        	} else {
		        		StructMessage message = new StructMessage(messageCurrent.getMessage());
		        		List<StructDataMessage> listDatas = new ArrayList<StructDataMessage>();
		        		for (StructDataMessage structDataMessage : message.getListDatas()) {
			        		String pathImg = structDataMessage.getPathImg();
			        		File fileDest = new File(pathImg);
			        		if(fileDest.exists()) {
			        			listDatas.add(structDataMessage);
			        		}
						}
		        		
		        		message.setListDatas(listDatas);
		        		message.setText("\n\n-------\n"+message.getText());
		        		message.setIdAccount(0);
		                mi.showView(TShowView.tsvSelectContact,new DatasView(ViewSelectContact.TActionContact.tacSelectedContact,new ArrayList<>()),new DatasView(ViewSelectContact.TActionContact.tacMessage,message)); 
		        	}
		        } catch (Exception e) {
		            GestionLog.logError("Error ViewCheckMessage.BtnTouchShareMessage.onTouch: "+e.getMessage());
		        }
	            return true;
	        }
	        return false;
		}
		
		/**
		 * Yes handler of the no-contact dialog: opens the contact view in new-contact mode, with
		 * the write view as the next step and a quoted copy of the message.
		 */
		private class ActionBtnYesAddContact implements Function {
			public ActionBtnYesAddContact() {
			}
			
			@Override
			public void runFunction() {
				try {
		        	StructMessage msgToReply = new StructMessage(messageCurrent.getMessage());
		        	msgToReply.setText("\n\n-------\n"+msgToReply.getText());
		        	msgToReply.setIdAccount(0);
		        	mi.showView(TShowView.tsvContact,new DatasView(TStatusContact.tscNewContact,true),new DatasView(TStatusContact.tscNextViewValid,TShowView.tsvWriteMessage),new DatasView(TStatusContact.tscDataMessage,msgToReply));
		        } catch (Exception e) {
		            GestionLog.logError("Error ViewCheckMessage.ActionBtnYesAddContact.runFunction: "+e.getMessage());
		        }
			}
		}
		
		/**
		 * If adding recipients is allowed, asks Yes/No with ActionBtnYesAddContact on Yes.
		 * Otherwise it shows an OK notice, whose text depends on whether the stored password
		 * equals a fixed marker string. Every branch sets txt, so the dialog is always shown.
		 */
		private void prepareMessageNoContact() {
    		Map<Integer,Integer> listBtn = new HashMap<Integer, Integer>();
    		String txt = null;
    		Map<Integer,Function> listFunction = null;
    		if(mi.getAccountCurrent().getParams().getParamsPerso().isPermitAddDest()) {
	    		listBtn.put(R.string.BTN_POS_RIGHT, R.string.BTN_YES);
	    		listBtn.put(R.string.BTN_POS_LEFT, R.string.BTN_NO);
	        	listFunction = new HashMap<Integer, Function>();
	        	listFunction.put(R.string.BTN_POS_RIGHT, new ActionBtnYesAddContact());
	        	txt = mi.getStringFromId(R.string.msg_no_ctc);
    		} else {
    			if(mi.getAccountCurrent().getParams().getParamsPerso().getPassword().equals("[NoPassword]")) {
    				listBtn.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
        			txt = mi.getStringFromId(R.string.msg_no_ctc_no_permit);
    			} else {
    				listBtn.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
        			txt = mi.getStringFromId(R.string.msg_no_ctc_help);
    			}
    		}
    		
    		if(txt!=null) {
    			mi.showMessage(null, txt, listBtn, listFunction, false, false);
    		}
    	}
	}
	
	private class BtnTouchListenMessage implements View.OnTouchListener {
		/**
		 * Replaces the text with the listen panel. The spoken text starts with a prefix: the
		 * subject for RSS, a "sent" template for outbox messages, or a "received" template for the
		 * rest, each with the date and sender name. The text without URLs follows.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
		        try {
		        	mi.setCanClick(true);
		        	btn_listen_message.setVisibility(View.INVISIBLE);
		        	ll_listen_msg.setVisibility(View.VISIBLE);
		        	tv_message.setVisibility(View.GONE);
		        	tv_msg_rss.setVisibility(View.GONE);
		        	b_rss.setVisibility(View.GONE);
		        	String msg = messageCurrent.getMessage().getTextWithoutUrl(mi.getAccountCurrent().getParams().getParamsPerso().isShowLinkUrl(),true);
		        	String froms = null;
	    			// The sender name comes from the contact found by the first From address or
	    			// fromPhone, falling back to fromShow.
	    			StructContact ctc = mi.getAccountCurrent().getContact(messageCurrent.getMessage().getFrom().size()>0?messageCurrent.getMessage().getFrom().get(0).getAddress():messageCurrent.getMessage().getFromPhone());
	    			froms = (ctc!=null)?ctc.getNameShow():messageCurrent.getMessage().getFromShow();
		        	
		        	String prefix = (messageCurrent.getTypeMsg()==TMessage.tmRssMsg)?messageCurrent.getMessage().getSubject()+"\n":(mi.getAccountCurrent().getFolderOutboxName().equalsIgnoreCase(messageCurrent.getMailBox()))?mi.getFormatString(mi.getStringFromId(R.string.msg_info_listen_sended),messageCurrent.getMessage().getDateShow(mi.getFacilotab().getLanguageManager().getValidLocaleTablet()),froms)+"\n":mi.getFormatString(mi.getStringFromId(R.string.msg_info_listen_receive),messageCurrent.getMessage().getDateShow(mi.getFacilotab().getLanguageManager().getValidLocaleTablet()),froms)+"\n";
		        	
		        	msg = prefix+msg;
		        	
	    			// A View can have only one parent, and addView throws if it still has one, so
	    			// the panel is detached before being put into the RSS block or the message
	    			// block.
	    			if(messageCurrent.getTypeMsg()==TMessage.tmRssMsg) {
	    				((ViewGroup) ll_listen_msg.getParent()).removeView(ll_listen_msg);
	    				ll_message_infos_rss.addView(ll_listen_msg);
	    			}  else {
	    				((ViewGroup) ll_listen_msg.getParent()).removeView(ll_listen_msg);
	    				ll_infos_messages.addView(ll_listen_msg);
	    			}
	    			
	    			viewListenMessage.setDataView(new DatasView(ViewListenMessage.TDataListenMessage.tdlmTextRead,msg));
	    			viewListenMessage.prepareActionView();
		        } catch (Exception e) {
		            GestionLog.logError("Error ViewCheckMessage.BtnTouchListenMessage.onTouch: "+e.getMessage());
		        }
	            return true;
	        }
	        return false;
		}
	}
	
	private class BtnTouchPreviousMessage implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The click gate is checked and closed under this button's own key before moving.
			if (event.getAction() == KeyEvent.ACTION_DOWN && mi.canClick(KEY_PREVIOUS_MSG)) {
				mi.setCanClick(false,KEY_PREVIOUS_MSG);
		        try {
		        	if(messagePrevious!=null) {
		        		messageCurrent = messagePrevious;
		        		// The side list is emptied first, so the previous message's items do not
		        		// remain while the new preparation runs.
		        		gdm.setListDatas(new ArrayList<StructItemDataMessage>());
		        		prepareInterfaceInfoMsg(messageCurrent);
		        	} else {
		        		// With no previous message, the button is hidden.
		        		btn_previous_message.setVisibility(View.INVISIBLE);
		        	}
		        } catch (Exception e) {
		            GestionLog.logError("Error ViewCheckMessage.BtnTouchPreviousMessage.onTouch: "+e.getMessage());
		        }
	            return true;
	        }
	        return false;
		}
	}
	
	private class BtnTouchNextMessage implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Mirrors the previous button with its own key and the next message.
			if (event.getAction() == KeyEvent.ACTION_DOWN && mi.canClick(KEY_NEXT_MSG)) {
				mi.setCanClick(false,KEY_NEXT_MSG);
		        try {
		        	if(messageNext!=null) {
		        		messageCurrent = messageNext;
		        		gdm.setListDatas(new ArrayList<StructItemDataMessage>());
		        		prepareInterfaceInfoMsg(messageCurrent);
		        	} else {
		        		btn_next_message.setVisibility(View.INVISIBLE);
		        	}
		        } catch (Exception e) {
		            GestionLog.logError("Error ViewCheckMessage.BtnTouchNextMessage.onTouch: "+e.getMessage());
		        }
		        
	            return true;
	        }
	        return false;
		}
	}
	
	private class BtnReadRss implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			try {
				// Opens the entry's link with the configured web package. Only touch-down is
				// consumed, and only when mi.canClick() allows it.
				if (event.getAction() == KeyEvent.ACTION_DOWN && mi.canClick()) {
			        ManagerPackageInfo.launchUrl(messageCurrent.getMailBoxLink(), false, true, mi.getAccountCurrent().getParams().getParamsPerso().getPackageWeb(), mi.getContextInterface(), mi.getManagerAnalytics());
		            return true;
		        }
			} catch (Exception e) {
		        GestionLog.logError("Error ViewCheckMessage.BtnReadRss.onTouch: "+e.getMessage());
		    }
	        return false;
		}
	}
	
	private class BtnTouchImageRss implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
		        try {
		        	// Opens the first data item in the image view with the RSS flag. If the list
		        	// is empty, get(0) throws, and the error is logged.
		        	if(messageCurrent!=null) {
		        		mi.showView(TShowView.tsvShowImage,new DatasView(ViewShowImage.TDataShowImage.tdsiInfoImageCurrent,messageCurrent.getMessage().getListDatas().get(0)),new DatasView(ViewShowImage.TDataShowImage.tdsiFromRssMessage,new Object[0]));
		        	}
		        } catch (Exception e) {
		            GestionLog.logError("Error ViewCheckMessage.BtnTouchImageRss.onTouch: "+e.getMessage());
		        }
	            return true;
	        }
	        return false;
		}
	}
	
	private class BtnTouchPrintMessage implements View.OnTouchListener {
		/**
		 * Created on first use and kept for later prints. Its client starts printing when a page
		 * finishes loading.
		 */
		private WebView webPrint = null;
		private Dialog msgWait = null;
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
		        try {
		        	if(mi.getFacilotab().getManageLicence().canPrint()) {
			        	String path = messageCurrent.getMessage().getPathFileHtml();
			        	File fileHtml = new File(path);
			        	if(path!=null && fileHtml.exists()) {
			        		if(webPrint==null) {
			        			webPrint = new WebView(mi.getActivityMain());
			        			WebSettings settings = webPrint.getSettings();
			        			settings.setAllowFileAccess(true);
			        			webPrint.setWebViewClient(new webClientPrint());
			        		}
			        		
			        		if(FileHelper.isCryptedFileName(path)) {
			        			Uri uriPj = Uri.parse("file://"+path);
			        			String datas = FileHelper.getDatasFile(FilesInfosUtils.getFile(mi.getContextInterface(),uriPj), mi.getContextInterface());
			        			String base64EncodedString = Base64.encodeToString(datas.getBytes(), Base64.NO_PADDING);
			        			webPrint.loadData(base64EncodedString, "text/html", "base64");
			        		} else {
			        			webPrint.loadUrl("file://"+path);
			        		}
			        		
			        		showMessagePreparation();
			        	} else {
			        		showMessageErrorPrint();
			        	}
		        	} else {
		        		mi.getFacilotab().showMessageNeedLicencePrintAccount();
		        	}
		        } catch (Exception e) {
		            GestionLog.logError("Error ViewCheckMessage.BtnTouchPrintMessage.onTouch: "+e.getMessage());
		        }
	            return true;
	        }
	        return false;
		}
		
		private void showMessagePreparation() {
    		String txt = mi.getStringFromId(R.string.msg_prepare_for_print);
    		msgWait = mi.showMessage(null, txt, null, null, true, true);
    	}
		
		private void showMessageErrorPrint() {
    		Map<Integer,Integer> listBtn  = new HashMap<Integer, Integer>();
    		listBtn.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
    		String txt = mi.getStringFromId(R.string.msg_no_print_msg);
    		mi.showMessage(null, txt, listBtn, null, false, false);
    	}
		
	    private void hideMessagePreparation() {
			if(msgWait!=null) {
				GestionMessage.forceDismiss(msgWait);
				msgWait = null;
			}
		}
		
		/**
		 * Runs after the page loads: it names the job from the page domain plus " Document" and
		 * hands the WebView adapter to PrintManager with default attributes. A null adapter or an
		 * exception shows the print error. The wait dialog is closed in every case.
		 */
		private void startPrint(WebView webView) {
			try {
		        // Get a PrintManager instance
	            PrintManager printManager = (PrintManager) mi.getActivityMain().getOriginalContext().getSystemService(Context.PRINT_SERVICE);
	            String jobName = GestionString.getDomaine(webView.getUrl()) + " Document";

	            // Get a print adapter instance
	            PrintDocumentAdapter printAdapter = null;
	            printAdapter = webView.createPrintDocumentAdapter(jobName);

	            // Create a print job with name and adapter instance
	            if(printAdapter!=null) {
	            	printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
	            } else {
	            	showMessageErrorPrint();
	            }
			} catch (Exception e) {
				showMessageErrorPrint();
		        GestionLog.logError("Error ViewCheckMessage.startPrint : "+e.getMessage());
		    }
			
			hideMessagePreparation();
		}
		
		/**
		 * onPageFinished is the trigger that starts the print, so printing begins only once the
		 * document has loaded.
		 */
		private class webClientPrint extends WebViewClient {
	        @Override
	        public void onPageFinished(WebView view, String url) {
	        	startPrint(view);
	            super.onPageFinished(view, url);
	        }
	    }
	}
	
	private class BtnTouchDeleteMessage implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
		        // Demo accounts get a notice instead. Otherwise the Remove/Keep confirmation runs
		        // ActionRetirerMessage on Remove.
		        try {
		        	if(messageCurrent!=null) {
		        		if(mi.getAccountCurrent().isMailDemo()) {
		        			Map<Integer,Integer> listBtn  = new HashMap<Integer, Integer>();
		        			listBtn.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
		    				mi.showMessage(null, mi.getStringFromId(R.string.txt_error_account_demo), listBtn, null, false, false);
		        		} else {
		        			Map<Integer,Integer> listBtn  = new HashMap<Integer, Integer>();
		        			listBtn.put(R.string.BTN_POS_RIGHT, R.string.BTN_RETIRER_MESSAGE);
		        			listBtn.put(R.string.BTN_POS_LEFT, R.string.BTN_GARDER_MESSAGE);
		        			Map<Integer,Function> listFunction  = new HashMap<Integer, Function>();
		        			
		        			listFunction.put(R.string.BTN_POS_RIGHT, new ActionRetirerMessage());
		    				msg = mi.showMessage(null, mi.getStringFromId(R.string.txt_supprimer_message), listBtn, listFunction, false, false);
		        		}
		        	}
                } catch (Exception e) {
		            GestionLog.logError("Error ViewCheckMessage.BtnTouchDeleteMessage.onTouch: "+e.getMessage());
		        }
	            return true;
	        }
	        return false;
		}
	}
	
	/**
	 * While the button is held, runs back-to-back 100 ms linear scroll animations of moveY each.
	 * onAnimationEnd starts the next step while activeScroll is true, so lifting the finger stops
	 * after the current step.
	 */
	private class BtnTouchMoveMsg implements View.OnTouchListener {
		private final int TIME_DELAY = 100;
		private int moveY;
		private ObjectAnimator lastanim = null;
		private AnimatorListener alScroll = new ALScroll();
		private boolean activeScroll = false;
		private Handler handler;
		private final Runnable rMove = new Runnable() {
			public void run() {
				sv_message.scrollBy(0,moveY);
				handler.postDelayed(rMove, TIME_DELAY);
			}
		};
		
		public BtnTouchMoveMsg(int y) {
			moveY = y;
			handler = new Handler();
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
		        try {
		        	activeScroll = true;
		        	scrollMessage(moveY);
		        } catch (Exception e) {
		            GestionLog.logError("Error ViewCheckMessage.BtnTouchWatchMessages.onTouch: "+e.getMessage());
		        }
	        } else if (event.getAction() == KeyEvent.ACTION_UP) {
	        	try {
		        	activeScroll = false;
		        } catch (Exception e) {
		            GestionLog.logError("Error ViewCheckMessage.BtnTouchWatchMessages.onTouch: "+e.getMessage());
		        }
	        }
	        // Every event is consumed, so this listener also receives the ACTION_UP that ends
	        // scrolling.
	        return true;
		}
		
		/**
		 * Each step starts at the current scroll and is clamped: downward at the content height,
		 * upward at 0. For example, scrollY 10 with y -15 animates 10→0, and scrollY 790 with y 15
		 * and content 800 animates 790→800.
		 */
		private void scrollMessage(int y) {
			if(y>0) {
				lastanim = ObjectAnimator.ofInt(sv_message, "scrollY", 
						new int[]{sv_message.getScrollY(), 
						Math.min((sv_message.getScrollY()+y), sv_message.getChildAt(0).getHeight())});
			} else {
				lastanim = ObjectAnimator.ofInt(sv_message, "scrollY", 
						new int[]{sv_message.getScrollY(), 
						Math.max((sv_message.getScrollY()+y), 0)});
			}
			
			lastanim.addListener(alScroll);
	        lastanim.setInterpolator(new LinearInterpolator());
	        lastanim.setDuration(TIME_DELAY).start();
		}
		
		private class ALScroll implements AnimatorListener {

			@Override
			public void onAnimationCancel(Animator animation) {
				lastanim = null;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				lastanim = null;
				if(activeScroll) {
					scrollMessage(moveY);
				}
			}

			@Override
			public void onAnimationRepeat(Animator animation) {}

			@Override
			public void onAnimationStart(Animator animation) {}
		}
	}
	
	/**
	 * Deletes the message's data files only when constructed with true. Then it shows the next
	 * message, else the previous one, else the home view.
	 */
	private class ActionRetirerDatasMessage implements Function {
		boolean removeDatas = false;
		public ActionRetirerDatasMessage(boolean delete) {
			removeDatas = delete;
		}
		
		@Override
		public void runFunction() {
			try {
				if(removeDatas) {
					mi.getAccountCurrent().deleteDatasMsg(messageCurrent);
				}
				
				if(messageNext!=null) {
	        		messageCurrent = messageNext;
	        		prepareInterfaceInfoMsg(messageCurrent);
				} else if(messagePrevious!=null) {
					messageCurrent = messagePrevious;
	        		prepareInterfaceInfoMsg(messageCurrent);
				} else {
					mi.showView(TShowView.tsvAccueil);
				}
			} catch (Exception e) {
                GestionLog.logError("Error ViewCheckMessage.ActionRetirerMessage.runFunction: "+e.getMessage());
            }
		}
	}
	
	private class ActionRetirerMessage implements Function {
		
		@Override
		public void runFunction() {
			// After a successful delete, the mailbox view is told to go to its first entry. With
			// data items, RSS entries drop their files at once, and other messages ask first. Yes
			// deletes the files and No keeps them, and both then move on. Without data items, it
			// moves to the next message, else the previous one, else home. A failed delete is only
			// logged.
			try {
				if(mi.getAccountCurrent().deleteMsg(messageCurrent)) {
					mi.setDataView(TShowView.tsvMailbox, new DatasView(ViewMailbox.TDatasView.tdvGoToFirst,true));
					if(messageCurrent.getMessage().getListDatas().size()>0) {
						ActionRetirerDatasMessage arm = new ActionRetirerDatasMessage(true);
						if(messageCurrent.getTypeMsg()==TMessage.tmRssMsg) {
							arm.runFunction();
						} else {
							Map<Integer,Integer> listBtn = new HashMap<Integer, Integer>();
							listBtn.put(R.string.BTN_POS_RIGHT, R.string.BTN_YES);
							listBtn.put(R.string.BTN_POS_LEFT, R.string.BTN_NO);
							
							Map<Integer,Function> listFunction = new HashMap<Integer, Function>();
							listFunction.put(R.string.BTN_POS_LEFT, new ActionRetirerDatasMessage(false));
							listFunction.put(R.string.BTN_POS_RIGHT, arm);
							
							msg = mi.showMessage(null, mi.getStringFromId(R.string.txt_supprimer_datas_message), listBtn, listFunction, false, false);
						}
					} else {
						if(messageNext!=null) {
			        		messageCurrent = messageNext;
			        		prepareInterfaceInfoMsg(messageCurrent);
						} else if(messagePrevious!=null) {
							messageCurrent = messagePrevious;
			        		prepareInterfaceInfoMsg(messageCurrent);
						} else {
							mi.showView(TShowView.tsvAccueil);
						}
					}
				} else {
					GestionLog.logError("Error deleteMsg!!!");
				}
			} catch (Exception e) {
                GestionLog.logError("Error ViewCheckMessage.ActionRetirerMessage.runFunction: "+e.getMessage());
            }
		}
	}
	
	private class OnScrollChange implements ViewTreeObserver.OnScrollChangedListener {
		@Override
		public void onScrollChanged() {
			try {
				updateVisibilityBtnNavigation();
            } catch (Exception e) {
                GestionLog.logError("Error ViewCheckMessage.OnScrollChange.onScrollChanged: "+e.getMessage());
            }
		}
	}
	
	private class OnActionItemMessage implements GestionDatasMessage.OnActionItem {
		@Override
		public void onReload() {
			// Shows the loading banner when an item in the side list starts a reload.
			ll_loading.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Listener pour le text html du message
	 * 
	 */
	 private class OnPreDrawMsgRss implements ViewTreeObserver.OnPreDrawListener {
        @Override
        public boolean onPreDraw() {
            try {
            	tv_msg_rss.getViewTreeObserver().removeOnPreDrawListener(this);
            	LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tv_msg_rss.getLayoutParams();
	            // Available height is the container height minus the text view's padding and
	            // margins. Integer division by the line height gives whole lines. For example,
	            // 600-10-10-5-5=570 with 30 px lines gives 19.
	            int h = ll_message_infos_rss.getHeight()-tv_msg_rss.getPaddingTop()-tv_msg_rss.getPaddingBottom()-params.topMargin-params.bottomMargin;
	            int nbLine = h/tv_msg_rss.getLineHeight();
	            tv_msg_rss.setMaxLines(nbLine);
            } catch (Exception e) {
                GestionLog.logError("Error ViewCheckMessage.OnPreDrawMsgRss.onPreDraw : "+e.getMessage());
           }
            // The listener removes itself, so it runs once per registration. Returning false
            // cancels this draw pass, so the next pass uses the new max lines.
            return false;
        }
    }
	 
	 private class OnActionLoadMsg implements LoadSmoothLargeText.OnActionLoad {
		public OnActionLoadMsg() {}

		@Override
		public void OnTerminate(boolean full) {
			// Clears the field so the next message does not try to cancel a loader that has
			// already finished.
			ltv = null;
		}
	 }
	 
	 /**
	  * Same copy as the share button: it keeps only attachments whose files exist, quotes the
	  * text, sets account id 0 and opens contact selection with nothing preselected.
	  */
	 private class ActionShare implements Function {
		@Override
		public void runFunction() {
			 try {
				 StructMessage message = new StructMessage(messageCurrent.getMessage());
	        		List<StructDataMessage> listDatas = new ArrayList<StructDataMessage>();
	        		for (StructDataMessage structDataMessage : message.getListDatas()) {
		        		String pathImg = structDataMessage.getPathImg();
		        		File fileDest = new File(pathImg);
		        		if(fileDest.exists()) {
		        			listDatas.add(structDataMessage);
		        		}
					}
	        		
	        		message.setListDatas(listDatas);
	        		message.setText("\n\n-------\n"+message.getText());
	        		message.setIdAccount(0);
	                mi.showView(TShowView.tsvSelectContact,new DatasView(ViewSelectContact.TActionContact.tacSelectedContact,new ArrayList<>()),new DatasView(ViewSelectContact.TActionContact.tacMessage,message)); 
			 } catch (Exception e) {
		         GestionLog.logError("Error ViewCheckMessage.ActionShare.runFunction : "+e.getMessage());
		     }
		}
	 }
	 
	 private class ActionAddContact implements Function {
		StructContact ctc;
		
		public ActionAddContact(StructContact ctc) {
			this.ctc = ctc;
		}

		@Override
		public void runFunction() {
			try {
				// Adds the unknown sender to the account. A false result is only logged.
				if(!mi.getAccountCurrent().addContact(ctc)) {
					GestionLog.logError("Error addContact unknown!!!");
				} 
			} catch (Exception e) {
                GestionLog.logError("Error ViewCheckMessage.ActionRetirerMessage.runFunction: "+e.getMessage());
            }
		}
	 }
	 
	 private class ActionDismissAddContact implements Function {
		private StructMessage msgToReply;
		private List<StructContact> listSelected;
		
		public ActionDismissAddContact(StructMessage msgToReply, List<StructContact> listSelected) {
			this.msgToReply = msgToReply;
			this.listSelected = listSelected;
		}

		@Override
		public void runFunction() {
			try {
				mi.setCanClick(true);
				// Opens the write view with the reply draft and the recipients taken from the
				// original's From list.
				mi.showView(TShowView.tsvWriteMessage,new DatasView(ViewWriteMessage.TDataWriteMessage.tdwmInfoMessageCurrent,ViewWriteMessage.TStatutMessage.tsmNormal,true),new DatasView(ViewWriteMessage.TDataWriteMessage.tdwmSelectedContacts,listSelected),new DatasView(ViewWriteMessage.TDataWriteMessage.tdwmDataMessage,msgToReply));
	        } catch (Exception e) {
                GestionLog.logError("Error ViewCheckMessage.ActionDismissAddContact.runFunction: "+e.getMessage());
            }
		}
	 }
}
