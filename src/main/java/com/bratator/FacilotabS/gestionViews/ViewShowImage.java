/*
 * Shows one photo or video from the current account's media, with a caption giving its origin (the
 * message's subject, sender and date, or the source app and date), zoom and pan controls,
 * previous/next navigation, a favourite toggle, deletion, sending by message, printing and video
 * playback. prepareInteraction must run first: it looks up every view and attaches the touch
 * listeners, and the other methods use those fields without null checks. setDataView then sets
 * imageCurrent and the origin flags, and prepareActionView calls loadPhoto. loadPhoto starts a
 * LoadPhotos thread and lays the screen out again. The thread loads the image in two stages and
 * posts each drawable back through the shared handler, so iv_photo is only touched on the
 * handler's thread. imageCurrent, the origin flags and msg are shared by the listeners, the dialog
 * actions and the loader.
 */
package com.bratator.FacilotabS.gestionViews;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.print.PrintHelper;

import com.bratator.FacilotabS.FullScreenMainActivity;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.gestionViews.ManagerInterface.TShowView;
import com.bratator.FacilotabS.gestionViews.ViewCheckMessage.TDataCheckMessage;
import com.bratator.FacilotabS.gestionViews.ViewContact.TStatusContact;
import com.bratator.FacilotabS.gestionViews.ViewGalery.TDataGalery;
import com.bratator.FacilotabS.gestionViews.ViewGalery.TStatutGalery;
import com.bratator.FacilotabS.gestionViews.ViewSelectContact.TActionContact;
import com.bratator.FacilotabS.util.Contact.StructContact;
import com.bratator.FacilotabS.util.Mail.StructDataMessage;
import com.bratator.FacilotabS.util.Mail.StructInfoMessage;
import com.bratator.FacilotabS.util.Mail.StructMessage;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.FacilotabS.util.StructPartner;
import com.bratator.FacilotabS.util.StructPartner.TColorInterface;
import com.bratator.FacilotabS.util.parametres.StructParamsGlobal;
import com.bratator.utils.Application.StructApplication;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionImage;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.GestionMessage.Function;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.RSS.StructInfoRss;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.ViewerImage;
import com.bratator.utils.ViewerImage.MoveType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;


public class ViewShowImage implements InterfaceViews {
	
	/**
	 * Step passed to viewerImage.translate on each DOWN or MOVE event of an arrow button; BtnMove
	 * picks the sign and axis for each direction, so holding an arrow moves the image by this step
	 * per event.
	 */
	public final int MOVE_TRANSLATE = 10;

	/**
	 * Keys read by setDataView: tdsiInfoImageCurrent carries the StructDataMessage to show, and
	 * the other keys carry no payload and only set the matching origin flag.
	 */
	public enum TDataShowImage {tdsiInfoImageCurrent, tdsiFromReadMessage, tdsiFromWriteMessage, tdsiFromRssMessage, tdsiFromFolder}
	
	private ManagerInterface mi = null;
	private View viewShowImage = null;
	
	private LinearLayout ll_welcome = null;
	private RelativeLayout btn_lecture = null, rl_accueil = null, rl_infos = null, rl_photo = null, rl_btns_zoom = null, rl_all_infos = null;
	private TextView tv_infos = null;
    private ImageView iv_photo = null;
    private ImageButton ib_photo_favori = null, ib_left = null, ib_up = null, ib_right = null, ib_down = null, ib_photo_zoom_plus = null, ib_photo_zoom_moins = null;
	private Button btn_watch_all_photos = null, btn_previous_photo = null, btn_next_photo = null, btn_delete_photo = null, btn_sended_by_msg = null, btn_watch_message = null, btn_print= null;

	/**
	 * Item on screen, set by setDataView or shiftPhoto; prepareInterface, updateInfoPhoto and the
	 * listeners dereference it, so it must be set before prepareActionView runs.
	 */
	private StructDataMessage imageCurrent = null;
	private ViewerImage viewerImage = null;
	/**
	 * Loader thread of the last loadPhoto call; replaced on every call, and cleared by the thread
	 * itself when it ends without being interrupted.
	 */
	private LoadPhotos loadPhotos = null;
	/**
	 * Last dialog opened by this screen, kept so that maskMessage can dismiss it.
	 */
	private Dialog msg = null;
	
	/**
	 * Origin flags, reset on each setDataView call; they decide which buttons show, their labels
	 * and where "watch all photos" leads.
	 */
	private boolean interactionLoaded = false, isFromReadMessage = false, isFromWriteMessage = false, isFromRssMessage = false, isFromFolder = false;
    /**
     * Bound to the looper of the thread that builds this object; LoadPhotos posts its drawable
     * updates through it.
     */
    private Handler handler = new Handler();

	public ViewShowImage(ManagerInterface mi){
		this.mi = mi;
	}	
	
	@Override
	public boolean hasInteractionLoaded(){return interactionLoaded;}
	
	@Override
	public boolean prepareInteraction(){
		try {
			//initialisation interface
			viewShowImage = this.mi.getView(TShowView.tsvShowImage);
			ll_welcome = (LinearLayout) viewShowImage.findViewById(R.id.ll_welcome);

			//Initialisation des controles
			ll_welcome.setOnTouchListener(new BtnTouchAccueil());
			ll_welcome.setContentDescription(this.mi.getFormatString(this.mi.getStringFromId(R.string.prefixe_accessibility_elmt), this.mi.getStringFromId(R.string.accueil)));
			btn_lecture = (RelativeLayout) viewShowImage.findViewById(R.id.btn_lecture);
			rl_accueil = (RelativeLayout) viewShowImage.findViewById(R.id.rl_accueil);
			rl_infos = (RelativeLayout) viewShowImage.findViewById(R.id.rl_infos);
			rl_photo = (RelativeLayout) viewShowImage.findViewById(R.id.rl_photo);
			rl_btns_zoom = (RelativeLayout) viewShowImage.findViewById(R.id.rl_button);
			rl_all_infos = (RelativeLayout) viewShowImage.findViewById(R.id.rl_all_infos);
			tv_infos = (TextView) viewShowImage.findViewById(R.id.tv_infos);
            iv_photo = (ImageView) viewShowImage.findViewById(R.id.iv_photo);
            ib_photo_favori = (ImageButton) viewShowImage.findViewById(R.id.ib_photo_favori);
			ib_left = (ImageButton)viewShowImage.findViewById(R.id.ib_left);
			ib_up = (ImageButton)viewShowImage.findViewById(R.id.ib_up);
			ib_right = (ImageButton)viewShowImage.findViewById(R.id.ib_right);
			ib_down = (ImageButton)viewShowImage.findViewById(R.id.ib_down);
			ib_photo_zoom_plus = (ImageButton) viewShowImage.findViewById(R.id.ib_photo_zoom_plus);
			ib_photo_zoom_moins = (ImageButton) viewShowImage.findViewById(R.id.ib_photo_zoom_moins);
			btn_watch_all_photos = (Button) viewShowImage.findViewById(R.id.btn_watch_all_photos);
			btn_previous_photo = (Button) viewShowImage.findViewById(R.id.btn_previous_photo);
			btn_next_photo = (Button) viewShowImage.findViewById(R.id.btn_next_photo);
			btn_delete_photo = (Button) viewShowImage.findViewById(R.id.btn_delete_photo);
			btn_sended_by_msg = (Button) viewShowImage.findViewById(R.id.btn_sended_by_msg);
			btn_watch_message = (Button) viewShowImage.findViewById(R.id.btn_watch_message);
			btn_print= (Button) viewShowImage.findViewById(R.id.btn_print);
			
			btn_delete_photo.setOnTouchListener(new BtnTouchDelete());
			btn_lecture.setOnTouchListener(new BtnTouchLecture());
			ib_left.setOnTouchListener(new BtnMove(MoveType.mtLeft));
			ib_up.setOnTouchListener(new BtnMove(MoveType.mtUp));
			ib_right.setOnTouchListener(new BtnMove(MoveType.mtRight));
			ib_down.setOnTouchListener(new BtnMove(MoveType.mtDown));
			btn_watch_all_photos.setOnTouchListener(new BtnTouchWatchAllPhotos());
			btn_watch_message.setOnTouchListener(new BtnTouchWatchMessage());
			btn_sended_by_msg.setOnTouchListener(new BtnTouchSendedByMessage());
			ib_photo_zoom_plus.setOnTouchListener(new BtnTouchZoomPlus());
			ib_photo_zoom_moins.setOnTouchListener(new BtnTouchZoomMoins());
			ib_photo_favori.setOnTouchListener(new BtnTouchPhotoFavori());
			btn_print.setOnTouchListener(new BtnTouchPrint());
			iv_photo.setOnTouchListener(new MoveImage());
			// The -1 and 1 are passed through shiftPhoto to getNextImages as offsets from the
			// current item.
			btn_previous_photo.setOnTouchListener(new BtnChangePhoto(-1));
			btn_next_photo.setOnTouchListener(new BtnChangePhoto(1));
			
			// ViewerImage wraps iv_photo and owns the zoom and translation applied to it.
			viewerImage = new ViewerImage(iv_photo);
			
			// Set before onChangeInterfaceParams, which returns without doing anything while this
			// flag is false.
			interactionLoaded = true;
			onChangeInterfaceParams();
	    }catch(Exception e){GestionLog.logError("Error ViewShowImage.prepareInteraction : " + e.getMessage());}
		
		return interactionLoaded;
	}

	@Override
	public boolean prepareActionView() {
		// Returns true even when an exception was caught and logged, so the caller cannot tell a
		// failed preparation apart.
		try{
			// Favourite button shows only above level 1; for example, level 1 hides it and level 2
			// shows it.
			ib_photo_favori.setVisibility((this.mi.getAccountCurrent().getParams().getParamsPerso().getLevel() > 1) ? View.VISIBLE : View.INVISIBLE);
			rl_btns_zoom.setVisibility(View.VISIBLE);
			// loadPhoto needs imageCurrent, so setDataView must have supplied an item before this
			// call.
			loadPhoto();
			viewerImage.setImage();

			// From API 28 up, the photo is made non-clickable while an accessibility service is
			// on, and clickable otherwise.
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
				final AccessibilityManager manager = (AccessibilityManager) this.mi.getContextInterface().getSystemService(Context.ACCESSIBILITY_SERVICE);
				iv_photo.setClickable(!manager.isEnabled());
			}
		}catch(Exception e){GestionLog.logError("error ViewShowImage.prepareActionView : " + e.getMessage());}
        return true;
	}

	@Override
	public void hideView() {
		
	}

	@Override
	public boolean setDataView(DatasView... datas) {
		boolean isOk = true;
		try{
			// Cleared first so that the origin of an earlier opening does not carry over to this
			// one.
			isFromReadMessage = false;
			isFromWriteMessage = false;
			isFromFolder = false;
			isFromRssMessage = false;
			if(datas != null && datas.length > 0){
				for(DatasView data : datas){
					// Reset for each entry; only a matched case sets it back to true.
					isOk = false;
					if(data.getTypeDatas() instanceof TDataShowImage){
						switch((TDataShowImage) data.getTypeDatas()){
							case tdsiInfoImageCurrent:if(data.getDatas() != null && data.getDatas().length > 0){
														if(data.getDatas()[0] instanceof StructDataMessage){
															imageCurrent = (StructDataMessage) data.getDatas()[0];
															isOk = true;
														}
													  }
													  break;
							case tdsiFromReadMessage: isFromReadMessage = true;
													  isOk = true;
													  break;
							case tdsiFromWriteMessage: isFromWriteMessage = true;
														isOk = true;
													   break;
							case tdsiFromFolder: isFromFolder = true;
												 isOk = true;
												 break;
							case tdsiFromRssMessage: isFromRssMessage = true;
												     isOk = true;
												     break;
						}
					}
					// A rejected entry ends the loop, so later keys are ignored.
					if(!isOk) break;
				}
			}
	    }catch(Exception e){
	    	GestionLog.logError("Error ViewShowImage.setDataView : " + e.getMessage());
	    	isOk = false;
	    }
		return isOk;
	}

	@Override
	public void onChangeLanguage() {
		// Reapplies the localized labels to the fixed texts; the caption and the dynamic button
		// labels are rebuilt in updateInfoPhoto instead.
		try{
			//controles
			btn_sended_by_msg.setText(R.string.btn_sended_by_message);
			btn_watch_message.setText(R.string.btn_watch_message);
			btn_watch_all_photos.setText(R.string.btn_watch_all_photos);
			btn_next_photo.setText(R.string.btn_next_photo);
			btn_previous_photo.setText(R.string.btn_previous_photo);
			btn_print.setText(R.string.txt_btn_print);
			((TextView)ll_welcome.findViewById(R.id.tv_welcome)).setText(R.string.accueil);
			((TextView)viewShowImage.findViewById(R.id.tv_lecture_play)).setText(R.string.btn_lecture);
	    }catch(Exception e){GestionLog.logError("Error ViewShowImage.onChangeLanguage : " + e.getMessage());}
	}

	@Override
	public void onChangeInterfaceParams() {
		// Guard against calls made before the views exist, including from prepareInteraction
		// itself before its flag is set.
		if(!hasInteractionLoaded()) return;
		prepareInterfaceStyle();
	}
	
	/**
	 * Recolours the background_menu layer of the home bar, the info box and the right menu with
	 * the partner's menu colour, only when the partner defines tpiColorMenu. Each background must
	 * be a LayerDrawable with that layer; any other drawable throws a cast exception, which is
	 * caught and logged.
	 */
	private void prepareInterfaceStyle(){
		try{
			StructPartner partner = this.mi.getFacilotab().getPartner();
			if(partner != null && partner.getListParamsInterface() != null){
				if(partner.getListParamsInterface().containsKey(TColorInterface.tpiColorMenu)){
					((GradientDrawable)((LayerDrawable)rl_accueil.getBackground()).findDrawableByLayerId(R.id.background_menu)).setColor(partner.getListParamsInterface().get(TColorInterface.tpiColorMenu));
					((GradientDrawable)((LayerDrawable)rl_infos.getBackground()).findDrawableByLayerId(R.id.background_menu)).setColor(partner.getListParamsInterface().get(TColorInterface.tpiColorMenu));
					((GradientDrawable)((LayerDrawable)((LinearLayout)viewShowImage.findViewById(R.id.ll_right_menu)).getBackground()).findDrawableByLayerId(R.id.background_menu)).setColor(partner.getListParamsInterface().get(TColorInterface.tpiColorMenu));
				}
			}
		}catch(Exception e){GestionLog.logError("Error ViewApplication.prepareInterfaceStyle : " + e.getMessage());}
	}
	
	/**
	 * The previous loader is interrupted so that its pending updates do not overwrite the new
	 * item; the new loader starts before the layout is rebuilt, and the layout does not wait for
	 * it.
	 */
	private void loadPhoto(){
		if (loadPhotos != null) {
			loadPhotos.interrupt();
			loadPhotos = null;
		}
		loadPhotos = new LoadPhotos(imageCurrent);
		loadPhotos.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		prepareInterface();
		updateInfoPhoto();
		updateVisibilityBtnUpNDown();
	}
	
	/**
	 * Resets zoom to 1 and chooses between two layouts. A vertical image puts the photo to the end
	 * of the home bar and stacks the info box under it, with up to 10 lines of larger text. Any
	 * other item, videos included, puts the photo below the home bar and the info box beside it,
	 * with 2 lines. The DMLA font setting drops the vertical margins and paddings of that second
	 * layout.
	 */
	private void prepareInterface(){
		viewerImage.setZoom(1);
		// True when the account's font setting is tpDMLA; it is read only in the horizontal
		// branch.
		boolean estDMLA = this.mi.getAccountCurrent().getParams().getParamsPerso().getPolice() == StructParamsGlobal.TPolice.tpDMLA;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rl_photo.getLayoutParams();
		RelativeLayout.LayoutParams paramsinfos = (RelativeLayout.LayoutParams) rl_infos.getLayoutParams();
		RelativeLayout.LayoutParams paramsinfos2 = (RelativeLayout.LayoutParams) tv_infos.getLayoutParams();
		int sizeText;

		// Both conditions are needed, so a vertical video still takes the horizontal layout.
		if(imageCurrent.isVertical() && imageCurrent.isImage()){
			params.addRule(RelativeLayout.END_OF, rl_accueil.getId());
			params.removeRule(RelativeLayout.BELOW);
			paramsinfos.addRule(RelativeLayout.BELOW, rl_accueil.getId());
			paramsinfos.addRule(RelativeLayout.ALIGN_START, rl_accueil.getId());
			paramsinfos.addRule(RelativeLayout.ALIGN_END, rl_accueil.getId());
			paramsinfos.removeRule(RelativeLayout.ALIGN_BOTTOM);
			paramsinfos.removeRule(RelativeLayout.ALIGN_TOP);
			paramsinfos.removeRule(RelativeLayout.END_OF);
			paramsinfos2.setMargins(this.mi.getDimensionFromId(R.dimen.layout_margin_top),
								    this.mi.getDimensionFromId(R.dimen.layout_margin_top),
								    this.mi.getDimensionFromId(R.dimen.layout_margin_top),
								    this.mi.getDimensionFromId(R.dimen.layout_margin_top));
			rl_accueil.setBackgroundResource(R.drawable.layout_left_background);
			rl_accueil.setPaddingRelative(this.mi.getContextInterface().getResources().getDimensionPixelSize(R.dimen.layout_margin_default_border), 
										  0, 
										  0, 
										  this.mi.getContextInterface().getResources().getDimensionPixelSize(R.dimen.padding_layout_background));
			rl_infos.setBackgroundResource(R.drawable.layout_left_background);
			tv_infos.setGravity(Gravity.TOP);
			tv_infos.setPaddingRelative((int) this.mi.getContextInterface().getResources().getDimension(R.dimen.txt_padding_edit_base), 
									  (int) this.mi.getContextInterface().getResources().getDimension(R.dimen.txt_padding_edit_base_height), 
									  (int) this.mi.getContextInterface().getResources().getDimension(R.dimen.txt_padding_edit_base),
									  (int) this.mi.getContextInterface().getResources().getDimension(R.dimen.txt_padding_edit_base_height));
			sizeText = this.mi.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_34);
			// Text size is the smaller of the user size and the resource size scaled by the
			// coefficient; for example, resource 34 with coefficient 1.5 gives 51, and a user size
			// of 40 then wins.
			tv_infos.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.min(this.mi.getSizeText(), (sizeText * this.mi.getSizeTextCoef())));
			tv_infos.setMaxLines(10);
			rl_infos.setPaddingRelative(0,
									    0,
									    (int) this.mi.getContextInterface().getResources().getDimension(R.dimen.padding_layout_background),
									    0);
		}
		else{
			params.addRule(RelativeLayout.BELOW, rl_accueil.getId());
		    params.removeRule(RelativeLayout.END_OF);
			paramsinfos.addRule(RelativeLayout.ALIGN_BOTTOM, rl_accueil.getId());
			paramsinfos.addRule(RelativeLayout.ALIGN_TOP, rl_accueil.getId());
			paramsinfos.addRule(RelativeLayout.END_OF, rl_accueil.getId());
			paramsinfos.removeRule(RelativeLayout.BELOW);
			paramsinfos.removeRule(RelativeLayout.ALIGN_START);
			paramsinfos.removeRule(RelativeLayout.ALIGN_END);
			paramsinfos2.setMargins(this.mi.getDimensionFromId(R.dimen.layout_margin_top),
								    (estDMLA) ? 0 : this.mi.getDimensionFromId(R.dimen.layout_margin_top),
								    this.mi.getDimensionFromId(R.dimen.layout_margin_top),
								    this.mi.getDimensionFromId(R.dimen.layout_margin_top));
			rl_accueil.setBackgroundResource(R.drawable.layout_top_background);
			rl_accueil.setPaddingRelative(this.mi.getContextInterface().getResources().getDimensionPixelSize(R.dimen.layout_margin_default_border),
										  0,
										  this.mi.getContextInterface().getResources().getDimensionPixelSize(R.dimen.padding_right_rl_accueil),
										  this.mi.getContextInterface().getResources().getDimensionPixelSize(R.dimen.padding_layout_background));
			rl_infos.setBackgroundResource(R.drawable.layout_top_background);
			tv_infos.setGravity(Gravity.CENTER_VERTICAL);
			tv_infos.setPaddingRelative((int) this.mi.getContextInterface().getResources().getDimension(R.dimen.txt_padding_edit_base), 
                    (estDMLA) ? 0 : (int) this.mi.getContextInterface().getResources().getDimension(R.dimen.txt_padding_edit_base_height),
					(int) this.mi.getContextInterface().getResources().getDimension(R.dimen.padding_right_showImage_textview),
					(estDMLA) ? 0 : (int) this.mi.getContextInterface().getResources().getDimension(R.dimen.txt_padding_edit_base_height));
			sizeText = this.mi.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_20);
			tv_infos.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.min(this.mi.getSizeText(), (sizeText * this.mi.getSizeTextCoef())));
			tv_infos.setMaxLines(2);
			rl_infos.setPaddingRelative(0, 
                    0,
                    0,
                    (estDMLA) ? 0 : (int) this.mi.getContextInterface().getResources().getDimension(R.dimen.padding_layout_background));
		}
		// Leaves zoom mode: the arrows and zoom-out are hidden. BtnTouchZoomPlus reads zoom-out's
		// visibility to know whether zoom mode has been entered.
		rl_infos.setVisibility(View.VISIBLE);
		ib_left.setVisibility(View.INVISIBLE);
		ib_up.setVisibility(View.INVISIBLE);
		ib_right.setVisibility(View.INVISIBLE);
		ib_down.setVisibility(View.INVISIBLE);
		ib_photo_zoom_plus.setVisibility((imageCurrent.isImage()) ? View.VISIBLE : View.INVISIBLE);
		// Print shows only for images, and only when the account's personal parameters enable
		// printing.
		btn_print.setVisibility((imageCurrent.isImage() && this.mi.getAccountCurrent().getParams().getParamsPerso().isShowPrint()) ? View.VISIBLE : View.INVISIBLE);
		ib_photo_zoom_moins.setVisibility(View.INVISIBLE);
		ib_photo_favori.setImageDrawable((imageCurrent.isFavorite()) ? this.mi.getDrawableFromAttrId(R.attr.btn_favory_on) : this.mi.getDrawableFromAttrId(R.attr.btn_favory_off));
		ib_photo_favori.setContentDescription((imageCurrent.isFavorite()) ? this.mi.getStringFromId(R.string.txt_photo_fav_active) : this.mi.getStringFromId(R.string.txt_photo_fav_deactive));
		// Run again because setBackgroundResource above replaced the drawables whose colour that
		// method sets.
		prepareInterfaceStyle();
	}
	
	/**
	 * A message item whose message info is found gets a caption of subject (cut by
	 * getSubject(50)), sender and date. Other items get the source app's name with date and time,
	 * or a generic text when no app is found or the source is the market package. The buttons that
	 * depend on the origin flags are then set for every item.
	 */
	private void updateInfoPhoto(){
		StructInfoMessage infoMsg = this.mi.getAccountCurrent().getMessageInfos(imageCurrent.getUID(), imageCurrent.getMailBox(), imageCurrent.getIdAccount());
		
		if(imageCurrent.isImgFromMsg() && infoMsg != null){
			// Opening from the write screen hides the link back to the message.
			btn_watch_message.setVisibility((isFromWriteMessage) ? View.INVISIBLE : View.VISIBLE);
			StructMessage message = this.mi.getAccountCurrent().getMessage(imageCurrent);
			if(message != null){
				// Sender key is the first From address, or the sender's phone number when the From
				// list is empty.
				String mail = (message.getFrom().size() > 0) ? message.getFrom().get(0).getAddress() : message.getFromPhone();
				StructContact contact = this.mi.getAccountCurrent().getContact(mail);
				Date date = message.getDate();

				// Prefers the saved contact's display name, then the message's own sender text.
				String name = (contact != null) ? contact.getNameShow() : message.getFromShow();
				// For RSS items with no sender name, the feed whose id equals the message folder
				// gives the name; titles over 15 characters keep their first 15 plus "...", so a
				// 20-character title shows 15 characters and the dots.
				if(name == null && isFromRssMessage){
					String rssName = null;
					for(StructInfoRss rss : this.mi.getAccountCurrent().getListRssMsg()){
						if(rss.getIdRss().equals(message.getFolder())){
							rssName = rss.getTitle();
							break;
						}
					}
					if(rssName != null){
						if(rssName.length() > 15)
							name = rssName.substring(0, Math.min(rssName.length(), 15)) + "...";
						else
							name = rssName;
					}
				}
				
				tv_infos.setText(Html.fromHtml(this.mi.getFormatString(this.mi.getStringFromAttrId(R.attr.txt_titre_image_recu), 
																						 message.getSubject(50),
																						 this.mi.getStringFromId(R.string.sended_by_min),
																						 name,
																						 GestionDate.getDateFormat(date.getTime(), this.mi.getStringFromId(R.string.format_date_show), 
																								 this.mi.getFacilotab().getLanguageManager().getValidLocaleTablet()))));
			}
			else{
				GestionLog.logError("error : pas de message charg\u00e9");
			}
		}
		else{
			btn_watch_message.setVisibility(View.INVISIBLE);
			StructApplication app = ManagerPackageInfo.getAppInfo(this.mi.getActivityMain(), imageCurrent.getTypeSource());
			if(app != null && !app.getPackageName().equals("com.bratator.FacilotabS.market")){
				tv_infos.setText(this.mi.getFormatString(this.mi.getContextInterface().getResources().getString(R.string.txt_titre_image_app),
															app.getAppName(),
															GestionDate.getDateFormat(imageCurrent.getDate().getTime(), this.mi.getStringFromId(R.string.format_date_show),
																			  	      this.mi.getFacilotab().getLanguageManager().getValidLocaleTablet()),
															GestionDate.getDateFormat(imageCurrent.getDate().getTime(), this.mi.getActivityMain().getString(R.string.format_time_show_default), 
																  					  this.mi.getFacilotab().getLanguageManager().getValidLocaleTablet()).toLowerCase()));
			}
			else{
				tv_infos.setText(this.mi.getFormatString(this.mi.getContextInterface().getResources().getString(R.string.txt_titre_image_nonrecu),
															GestionDate.getDateFormat(imageCurrent.getDate().getTime(), this.mi.getStringFromId(R.string.format_date_show),
																			  	      this.mi.getFacilotab().getLanguageManager().getValidLocaleTablet()),
															GestionDate.getDateFormat(imageCurrent.getDate().getTime(), this.mi.getActivityMain().getString(R.string.format_time_show_default), 
																					  this.mi.getFacilotab().getLanguageManager().getValidLocaleTablet()).toLowerCase()));
			}
			
		}
		// Label matches BtnTouchWatchAllPhotos: "back" for the write and RSS origins, "show
		// folder" for the folder origin, and the gallery label otherwise.
		btn_watch_all_photos.setText((isFromWriteMessage || isFromRssMessage) ? this.mi.getStringFromId(R.string.txt_btn_back) : (isFromFolder) ? this.mi.getStringFromId(R.string.txt_btn_show_folder) : this.mi.getStringFromId(R.string.btn_watch_all_photos));
	    btn_sended_by_msg.setVisibility((isFromWriteMessage) ? View.INVISIBLE : View.VISIBLE);
		// Deletion is hidden for the write and RSS origins and for level 1 accounts.
		btn_delete_photo.setVisibility((isFromWriteMessage || isFromRssMessage || this.mi.getAccountCurrent().getParams().getParamsPerso().getLevel() == 1) ? View.INVISIBLE : View.VISIBLE);	
		btn_delete_photo.setText(imageCurrent.isVideo() ? this.mi.getContextInterface().getResources().getString(R.string.btn_delete_video) : this.mi.getContextInterface().getResources().getString(R.string.btn_delete_photo));
		// Play button only for videos; BtnTouchLecture opens the file in an external app.
		btn_lecture.setVisibility(imageCurrent.isVideo() ? View.VISIBLE : View.INVISIBLE);
        iv_photo.setContentDescription(this.mi.getStringFromId(imageCurrent.isImage() ? R.string.galery : R.string.txt_info_video));
	}

	/**
	 * Asks the account for the item num steps away from the current one; null leaves the screen
	 * unchanged and returns false. A found item becomes current and is reloaded through loadPhoto.
	 * An exception is logged and returns false, even if imageCurrent was already replaced.
	 */
	private boolean shiftPhoto(int num){
		boolean shift = false;
		try{
			StructDataMessage data = this.mi.getAccountCurrent().getNextImages(imageCurrent, num);
			if(data != null){
				shift = true;
				imageCurrent = data;
				loadPhoto();
			}
		}catch(Exception e){GestionLog.logError("Error ViewShowImage.shiftPhoto: " + e.getMessage());}
		return shift;
	}
	
	private void updateVisibilityBtnUpNDown(){
		// Navigation is offered only when the screen was opened from the gallery or from a read
		// message.
		if(!isFromWriteMessage && !isFromFolder && !isFromRssMessage && (imageCurrent != null)){
			StructDataMessage prec = this.mi.getAccountCurrent().getNextImages(imageCurrent, -1);
			StructDataMessage next = this.mi.getAccountCurrent().getNextImages(imageCurrent, 1);
			// Opened from a read message, a neighbour counts only when it has the same UID as the
			// current item, so browsing stays within one message's items.
			btn_previous_photo.setVisibility((prec != null && (!isFromReadMessage || imageCurrent.getUID().equals(prec.getUID()))) ? View.VISIBLE : View.INVISIBLE);
			btn_next_photo.setVisibility((next != null && (!isFromReadMessage || imageCurrent.getUID().equals(next.getUID()))) ? View.VISIBLE : View.INVISIBLE);
		}
		else{
			btn_previous_photo.setVisibility(View.INVISIBLE);
			btn_next_photo.setVisibility(View.INVISIBLE);
			
			if(imageCurrent == null && !isFromWriteMessage && !isFromFolder && !isFromRssMessage) {
				btn_delete_photo.setVisibility(View.INVISIBLE);
			}
		}
		
		
	}
	
	/**
	 * Called when the account has no contacts for messages. When adding recipients is not
	 * permitted, an OK-only dialog shows, whose text depends on whether the password equals the
	 * "[NoPassword]" marker. Otherwise a Yes/No dialog shows, where Yes runs
	 * ActionBtnYesAddContact with the prepared message and No has no action.
	 */
	private void prepareMessageNoContact(StructMessage datas){
		Map<Integer, Integer> listBtn = new HashMap<Integer, Integer>();
		Map<Integer, Function> listActions = null;
		String message = null;
		if(!this.mi.getAccountCurrent().getParams().getParamsPerso().isPermitAddDest()){
			if(this.mi.getAccountCurrent().getParams().getParamsPerso().getPassword().equals("[NoPassword]")){
				listBtn.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
				message = this.mi.getStringFromId(R.string.msg_no_ctc_no_permit);	
			}else{
				listBtn.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
				message = this.mi.getStringFromId(R.string.msg_no_ctc_help);		
			}
		}else{
			listBtn.put(R.string.BTN_POS_RIGHT, R.string.BTN_YES);
			listBtn.put(R.string.BTN_POS_LEFT, R.string.BTN_NO);
			listActions = new HashMap<Integer, Function>();
			listActions.put(R.string.BTN_POS_RIGHT, new ActionBtnYesAddContact(datas));
			message = this.mi.getStringFromId(R.string.msg_no_ctc);					
		}
		if(message != null){
			this.mi.showMessage(null, message, listBtn, listActions, false, false);
		}
	}
	
	private class BtnTouchAccueil implements OnTouchListener  {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Acts on ACTION_DOWN and returns false, so the touch is not consumed.
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				try{ViewShowImage.this.mi.showView(TShowView.tsvAccueil);
			    }catch(Exception e){GestionLog.logError("Error ViewShowImage.BtnTouchAccueil.onTouch: " + e.getMessage());}
			}
			return false;
		}
		
	}

	private class BtnTouchDelete implements OnTouchListener  {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				// Only asks for confirmation; actionBtnRetirer performs the deletion if the user
				// confirms.
				try{showMsgDelete();
			    }catch(Exception e){GestionLog.logError("Error ViewShowImage.BtnTouchDelete.onTouch: " + e.getMessage());}
				return true;
			}
			return false;
		}
		
	}
	
	private class BtnTouchLecture implements OnTouchListener  {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				// The canClick guard drops the tap when the manager refuses clicks.
				try{if(ViewShowImage.this.mi.canClick()){
					// Wait dialog stored in msg so that maskMessage closes it on either outcome.
					msg = ViewShowImage.this.mi.showMessage(null, ViewShowImage.this.mi.getStringFromId(R.string.msg_veuillez_patienter), null, null, false, false);
					HashMap<String, String> data = new HashMap<String, String>();
					// Extra passed to the opening app along with the file path.
					data.put("play_once", "1");
					if(!ManagerPackageInfo.openFileWithApp(imageCurrent.getPathImg(), ManagerPackageInfo.getPackageDefault(imageCurrent), ViewShowImage.this.mi.getContextInterface(), data, ViewShowImage.this.mi.getManagerAnalytics())){
						maskMessage();
						Map<Integer, Integer> btns = new HashMap<Integer, Integer>();
						btns.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
						// Replaces the wait dialog with an OK dialog when no app could open the
						// file.
						msg = ViewShowImage.this.mi.showMessage(null, ViewShowImage.this.mi.getStringFromId(R.string.msg_non_application), btns, null, false, false);
					}
					else{
						maskMessage();
					}
			    }
				}catch(Exception e){GestionLog.logError("Error ViewShowImage.BtnTouchLecture.onTouch: " + e.getMessage());}
			}
			return false;
		}
		
	}

	private class BtnMove implements OnTouchListener  {

		private MoveType movetype = null;
		
		public BtnMove(MoveType movetype){
			this.movetype = movetype;
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// DOWN and every MOVE shift the image, so keeping a finger on an arrow while it moves
			// keeps panning; for example, mtDown calls translate(0, -MOVE_TRANSLATE).
			try{switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_MOVE:switch(movetype){
													case mtDown:  viewerImage.translate(0, -MOVE_TRANSLATE);
																  break;
													case mtUp:  viewerImage.translate(0, MOVE_TRANSLATE);
																break;
													case mtLeft: viewerImage.translate(-MOVE_TRANSLATE, 0);
																 break;
													case mtRight: viewerImage.translate(MOVE_TRANSLATE, 0);
																  break;
													default: viewerImage.translate(0, 0);
								  						     break;
												}
												break;
				}
		    }catch(Exception e){GestionLog.logError("Error ViewShowImage.BtnMove.onTouch: " + e.getMessage());}
			// Always consumed; otherwise the view would not receive the MOVE events that follow.
			return true;
		
		}
		
	}
	
	private class BtnTouchWatchAllPhotos implements OnTouchListener  {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				// Re-enables clicks on the manager before leaving this screen.
				try{mi.setCanClick(true);
					// Write, folder and RSS origins go back to the previous view, passing false
					// only for RSS; the gallery and read-message origins open the gallery in
					// consultation mode.
					if(isFromWriteMessage || isFromFolder || isFromRssMessage){
						ViewShowImage.this.mi.backView(!isFromRssMessage);
					}
					else{
						ViewShowImage.this.mi.showView(TShowView.tsvGalery, new DatasView(TDataGalery.tdgInfoGaleryCurrent, TStatutGalery.tsgConsultation));
					}
			    }catch(Exception e){GestionLog.logError("Error ViewShowImage.BtnTouchWatchAllPhotos.onTouch: " + e.getMessage());}
			}
			return false;
		}
		
	}
	
	private class BtnTouchWatchMessage implements OnTouchListener  {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				// Looks the message up again from the item's UID, mailbox and account, because the
				// button can stay visible after the message is gone.
				try{StructInfoMessage info = ViewShowImage.this.mi.getAccountCurrent().getMessageInfos(imageCurrent.getUID(), imageCurrent.getMailBox(), imageCurrent.getIdAccount());
			        if(info != null){
			        	ViewShowImage.this.mi.showView(TShowView.tsvCheckMessage, new DatasView(TDataCheckMessage.tdcmMessageCurrent, info));
			        }
					else{GestionLog.logError("Error pas de message charg\u00e9 ");
						 // Hides the button when the message can no longer be found.
						 btn_watch_message.setVisibility(View.INVISIBLE);
					}
			    }catch(Exception e){GestionLog.logError("Error ViewShowImage.BtnTouchWatchMessage.onTouch: " + e.getMessage());}
			}
			return false;
		}
		
	}
	
	private class BtnTouchSendedByMessage implements OnTouchListener  {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				// Builds a new message from the account's normalised mail address and attaches the
				// current item to it.
				try{StructMessage message = new StructMessage(ViewShowImage.this.mi.getAccountCurrent().getMailNorm(), ViewShowImage.this.mi.getContextInterface());
					message.addData(imageCurrent);
					
					// With no contact to send to, the user is offered to create one instead of
					// opening an empty selection list.
					if(ViewShowImage.this.mi.getAccountCurrent().getListContacts(StructAccount.TContactSelect.tcsMessages).size() == 0){
						prepareMessageNoContact(message);
					}else{
						// Opens contact selection with an empty list of chosen contacts and the
						// prepared message.
						ViewShowImage.this.mi.showView(TShowView.tsvSelectContact, new DatasView(TActionContact.tacSelectedContact, new ArrayList<StructContact>()), 
																				   new DatasView(TActionContact.tacMessage, message));
					}
			    }catch(Exception e){GestionLog.logError("Error ViewShowImage.BtnTouchSendedByMessage.onTouch: " + e.getMessage());}
			}
			return false;
		}
		
	}
	
	private class BtnTouchZoomPlus implements OnTouchListener  {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				// First press only enters zoom mode: arrows and zoom-out appear, the caption hides
				// and the photo's position rules are removed so that it fills the free space, with
				// the zoom level unchanged. Later presses zoom in and hide this button at the
				// maximum.
				try{if(ib_photo_zoom_moins.getVisibility() == View.INVISIBLE){
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rl_photo.getLayoutParams();
						ib_left.setVisibility(View.VISIBLE);
						ib_up.setVisibility(View.VISIBLE);
						ib_right.setVisibility(View.VISIBLE);
						ib_down.setVisibility(View.VISIBLE);
						ib_photo_zoom_moins.setVisibility(View.VISIBLE);
						rl_infos.setVisibility(View.GONE);
						rl_accueil.setBackgroundColor(Color.TRANSPARENT);
						params.removeRule(RelativeLayout.BELOW);
						params.removeRule(RelativeLayout.END_OF);
						viewerImage.refreshDatasImage();
					}
					else{
						viewerImage.zoomplus();
						ib_photo_zoom_plus.setVisibility((viewerImage.isZoomMax()) ? View.INVISIBLE : View.VISIBLE);
					}
			    }catch(Exception e){GestionLog.logError("Error ViewShowImage.BtnTouchZoomPlus.onTouch: " + e.getMessage());}
				return true;
			}
			// Every event is consumed, including those other than DOWN.
			return true;
		}
		
	}
	
	private class BtnTouchZoomMoins implements OnTouchListener  {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				// When zoommoins returns false, prepareInterface restores the normal layout and
				// resets zoom to 1; when it returns true, zoom-in is shown again because the image
				// is no longer at the maximum.
				try{if(!viewerImage.zoommoins()){
						prepareInterface();
						viewerImage.refreshDatasImage();
					}
					else{
						ib_photo_zoom_plus.setVisibility(View.VISIBLE);
					}
			    }catch(Exception e){GestionLog.logError("Error ViewShowImage.BtnTouchZoomMoins.onTouch: " + e.getMessage());}
				return true;
			}
			return true;
		}
		
	}
	
	private class BtnTouchPhotoFavori implements OnTouchListener  {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				// Flips the flag on the item first; the icon and description then read the new
				// value.
				try{imageCurrent.setIsFavorite(!imageCurrent.isFavorite());
					ib_photo_favori.setImageDrawable((imageCurrent.isFavorite()) ? ViewShowImage.this.mi.getDrawableFromAttrId(R.attr.btn_favory_on) : ViewShowImage.this.mi.getDrawableFromAttrId(R.attr.btn_favory_off));
					ib_photo_favori.setContentDescription((imageCurrent.isFavorite()) ? ViewShowImage.this.mi.getStringFromId(R.string.txt_photo_fav_active) : ViewShowImage.this.mi.getStringFromId(R.string.txt_photo_fav_deactive));
					// Persists the change to the account, then sets the per-account
					// "image_update_" preference so that other code can tell the images changed.
					ViewShowImage.this.mi.getAccountCurrent().setFavorite(imageCurrent);
					SharedInfosPrefs.setDataBoolean("image_update_" + ViewShowImage.this.mi.getAccountCurrent().getIdAccount(), true, ViewShowImage.this.mi.getActivityMain());
			    }catch(Exception e){GestionLog.logError("Error ViewShowImage.BtnTouchPhotoFavori.onTouch: " + e.getMessage());}
			}
			return true;
		}
		
	}

    private class BtnTouchPrint implements OnTouchListener  {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                // Printing needs the licence to allow it; otherwise the licence message shows and
                // nothing prints.
                try{if(mi.getFacilotab().getManageLicence().canPrint()){
                    if(imageCurrent.isImage()){
						PrintHelper photoPrinter = new PrintHelper(mi.getActivityMain().getOriginalContext());
						photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
						// Prints the drawable now on iv_photo, which is the first-stage image if
						// loading has not finished, scaled to fit the page and named after the
						// file.
						Bitmap bitmap = GestionImage.drawableToBitmap(iv_photo.getDrawable());
						photoPrinter.printBitmap(imageCurrent.getFileName(), bitmap);
					}
                }
                else{
                    mi.getFacilotab().showMessageNeedLicencePrintAccount();
                }
                }catch(Exception e){GestionLog.logError("Error ViewShowImage.BtnTouchPrint.onTouch: " + e.getMessage());}
                return true;
            }
            return false;
        }

    }


    /**
     * Drag panning: the view keeps the last touch position and passes the negated finger movement
     * to translate. Example: down at x=100, move to x=130 gives dx = 100 - 130 = -30, and the
     * stored x becomes 130 for the next event.
     */
    private class MoveImage implements OnTouchListener  {
		private float cordinateX = 0, cordinateY = 0;
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			try{switch(event.getAction()){
					case MotionEvent.ACTION_DOWN: cordinateX = event.getX();
												  cordinateY = event.getY();
												  break;
					case MotionEvent.ACTION_MOVE: float dx = cordinateX - event.getX();
				  								  float dy = cordinateY - event.getY();
				  								  viewerImage.translate(dx, dy);
				  								  cordinateX = event.getX();
				  								  cordinateY = event.getY();
				  								  break;
				 }
			}catch(Exception e){GestionLog.logError("Error ViewShowImage.MoveImage.onTouch: " + e.getMessage());}
			return true;
		}
		
	}
	
	/**
	 * Previous/next button with a 500 ms lock: a press sets canClick false, and a delayed runnable
	 * sets it back. removeCallbacks first keeps only one pending unlock.
	 */
	private class BtnChangePhoto implements OnTouchListener  {
		
		private int num;
		private boolean canClick = true;
        private Handler handler = new Handler();
        
		private class RCanChangePhoto implements Runnable{

			@Override
			public void run() {canClick = true;}
			
		}
        private Runnable rCanChangePhoto = new RCanChangePhoto();
        
		public BtnChangePhoto(int num){
			this.num = num;
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				try{if(canClick){
						// Locked before shifting, so taps that arrive while the new item loads are
						// dropped.
						canClick = false;
							shiftPhoto(num);
							handler.removeCallbacks(rCanChangePhoto);
							handler.postDelayed(rCanChangePhoto, 500);
						}
				    }catch(Exception e){GestionLog.logError("Error ViewShowImage.BtnChangePhoto.onTouch: " + e.getMessage());}
				return true;
			}
			return false;
		}
		
	}
	
	private class OnLoadImages implements StructAccount.OnLoadDatas{
		
		@Override
		public void onLoaded() {
			if(ViewShowImage.this.mi.getCurrentView() == TShowView.tsvShowImage){
				handler.post(new Runnable() {
					@Override
					public void run() {
						updateVisibilityBtnUpNDown();
						btn_delete_photo.setVisibility(View.VISIBLE);
					}
				});
			}
				
		}

	}
	
	/**
	 * Loads the item on its own thread in two stages, posting each drawable to the UI through the
	 * handler. canNext is the handshake telling the thread that the first drawable has been
	 * displayed.
	 */
	private class LoadPhotos extends Thread{

        private boolean canNext = false;
		private StructDataMessage dataMessage = null;
		
		private LoadPhotos(StructDataMessage dataMessage){
			this.dataMessage = dataMessage;
		}
		
		public void executeOnExecutor(Executor exec) {
			// Starts the loader thread.
			start();
		}
		
		@Override
		public void run() {
			try{
				// The result is not used; onPostExecute runs after the load whether it succeeded
				// or not.
				doInBackground().booleanValue();
				onPostExecute(null);
			}catch(Exception e){GestionLog.logWarning("error ViewShowImage.LoadPhotos.run : " + e.getMessage());}
		}
		
		protected Boolean doInBackground(String... params) {
			Boolean isOk = false;
			// First stage is getDrawble(true), shown as soon as it is ready unless the thread has
			// been interrupted.
			try{Drawable drawble = dataMessage.getDrawble(true);
                // Reset before posting; the posted runnable sets it to true once the drawable is
                // on the view.
                canNext = false;
                if(!this.isInterrupted())
                    onProgressUpdate(drawble);

                // waits until the thumbnail has been displayed on the UI thread
                while(!canNext) Thread.sleep(50);

				// Second stage is getDrawble(false), which replaces the first on screen.
				drawble = dataMessage.getDrawble(false);
				
				// Images whose width or height exceeds GestionImage.MAX_SIZE are shrunk to at most
				// three times the screen size given by the integer resources.
				if(drawble != null && (drawble.getIntrinsicHeight() > GestionImage.MAX_SIZE || drawble.getIntrinsicWidth() > GestionImage.MAX_SIZE)){
					String pathFile = dataMessage.getPathImg(mi.getAccountCurrent().getMailNorm()); 
					// With devices present and the file on the SD card, a miniature is built in
					// memory and the file is kept.
					if(mi.getFacilotab().existDevices() && mi.getFacilotab().isPathOnSdcard(dataMessage.getPathImg())){
						drawble = GestionImage.getMiniature(pathFile, mi.getContextInterface().getResources().getInteger(R.integer.width_screen_tab) * 3, mi.getContextInterface().getResources().getInteger(R.integer.height_screen_tab) * 3, true);
					}
					else if(GestionImage.createMiniature(pathFile, pathFile, mi.getContextInterface().getResources().getInteger(R.integer.width_screen_tab) * 3, mi.getContextInterface().getResources().getInteger(R.integer.height_screen_tab) * 3, true)){
						dataMessage.setWidth(-1);
						dataMessage.setHeight(-1);
						drawble = dataMessage.getDrawble(false);
					}
					else{
						drawble = null;
					}
				}
				canNext = false;
				if(!this.isInterrupted() && drawble != null)
					onProgressUpdate(drawble);
				isOk = true; 
		    }catch(Exception e){GestionLog.logError("Error ViewShowImage.LoadPhotos.doInBackground: " + e.getMessage());}
			return isOk; 
		}
		
		protected void onProgressUpdate(final Drawable... progress) {
			// Posted through the handler because LoadPhotos runs off the UI thread and must not
			// touch iv_photo directly.
			handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        iv_photo.setImageDrawable(progress[0]);
                        // Lets ViewerImage recompute from the new drawable before canNext releases
                        // the waiting thread.
                        viewerImage.setImage();
                        canNext = true;
                    }catch (Exception e){ GestionLog.logError("Error ViewShowImage.LoadPhotos.onProgressUpdate: " + e.getMessage());}
                }
            });
		}
		
		/**
		 * An interrupted loader has been replaced by loadPhoto, so only a loader that was not
		 * interrupted clears the shared reference.
		 */
		protected void onPostExecute(Boolean isOk) {
			if(!isInterrupted()){
				loadPhotos = null;
			}
		}
		
	}
	
	/**
	 * Confirmed deletion: keeps a reference to the item, moves to the next item or else to the
	 * previous one, then removes the kept item. The neighbour is looked up before the removal,
	 * while the item being deleted can still serve as the reference for getNextImages. With no
	 * neighbour, the item is removed, the home view opens and an "empty gallery" dialog follows.
	 */
	private class actionBtnRetirer implements Function{

		@Override
		public void runFunction() {
			// Wait dialog shown during the removal; each branch closes it with maskMessage.
			try{msg = ViewShowImage.this.mi.showMessage(null, ViewShowImage.this.mi.getStringFromId(R.string.msg_supprimer_galery), null, null, false, false);
			    StructDataMessage data = imageCurrent;
				if(shiftPhoto(1)){
					mi.getAccountCurrent().removePhotoVideo(data, mi.getFacilotab());
					maskMessage();
					updateVisibilityBtnUpNDown();
				}
				else if(shiftPhoto(-1)){
					mi.getAccountCurrent().removePhotoVideo(data, mi.getFacilotab());
					maskMessage();
					updateVisibilityBtnUpNDown();
				}
				else{
					mi.getAccountCurrent().removePhotoVideo(data, mi.getFacilotab());
					ViewShowImage.this.mi.showView(TShowView.tsvAccueil);
					maskMessage();
					Map<Integer, Integer> listBtns = new HashMap<Integer, Integer>();
					listBtns.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
					msg = ViewShowImage.this.mi.showMessage(null, ViewShowImage.this.mi.getStringFromId(R.string.msg_no_galery), listBtns, null, false, false);
				} 
		    }catch(Exception e){GestionLog.logError("Error ViewShowImage.actionBtnRetirer.runFunction: " + e.getMessage());}
		}
		
	}
	
	/**
	 * Right button deletes through actionBtnRetirer; left keeps the item and has no action, so the
	 * dialog just closes.
	 */
	private void showMsgDelete(){
		
		Map<Integer,Integer> listBtns = new HashMap<Integer,Integer>();
		if(imageCurrent.isVideo()){
			listBtns.put(R.string.BTN_POS_RIGHT, R.string.BTN_RETIRER_VIDEO);
			listBtns.put(R.string.BTN_POS_LEFT, R.string.BTN_GARDER_VIDEO);
		}else{
			listBtns.put(R.string.BTN_POS_RIGHT, R.string.BTN_RETIRER_PHOTO);
			listBtns.put(R.string.BTN_POS_LEFT, R.string.BTN_GARDER_PHOTO);
		}
		Map<Integer,Function> listActions = new HashMap<Integer, Function>();
		listActions.put(R.string.BTN_POS_RIGHT, new actionBtnRetirer());
		msg = this.mi.showMessage(null, this.mi.getStringFromId((imageCurrent.isVideo()) ? R.string.msg_supprimer_video_galery : R.string.msg_supprimer_photo_galery), listBtns, listActions, false, false);
	}
	
	private void showMsgValid(boolean isOk, boolean image){
		Map<Integer,Integer> buttons = new HashMap<Integer,Integer>();
		buttons.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
		
		if(isOk){
			maskMessage();
			if(image)
				msg = this.mi.showMessage(null, this.mi.getStringFromId(R.string.msg_supprimer_photo_valid), buttons, null, false, false);
			else
				msg = this.mi.showMessage(null, this.mi.getStringFromId(R.string.msg_supprimer_video_valid), buttons, null, false, false);
		}
	}
	
	/**
	 * Does nothing when no dialog is held; otherwise dismisses it and switches full screen back
	 * on.
	 */
	private void maskMessage(){
		if(msg != null){
			GestionMessage.forceDismiss(msg);
			msg = null;
            FullScreenMainActivity.activeFullSrceen(true);
		}
	}
	
	/**
	 * Yes action of the no-contact dialog; its field msg shadows the outer dialog field.
	 */
	private class ActionBtnYesAddContact implements GestionMessage.Function{

		StructMessage msg = null;
		
		public ActionBtnYesAddContact(StructMessage msg){
			this.msg = msg;
		}
		
		@Override
		public void runFunction() {
			// Works on a copy with account id set to 0, then opens contact creation; once the
			// contact is saved, the write-message view follows with this message.
			try{StructMessage msgCpy = new StructMessage(msg);
				msgCpy.setIdAccount(0);
				
				mi.showView(TShowView.tsvContact, new DatasView(TStatusContact.tscNewContact, true),
                                                  new DatasView(TStatusContact.tscNextViewValid, TShowView.tsvWriteMessage),
                                                  new DatasView(TStatusContact.tscDataMessage, msgCpy)
						   );
			}catch(Exception e){GestionLog.logError("Error GestionPartage.ActionBtnYesAddContact.runFunction: " + e.getMessage());}
		}
		
	}
	
}
