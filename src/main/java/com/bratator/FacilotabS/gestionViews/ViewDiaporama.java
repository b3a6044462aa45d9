/*
 * Runs a photo slideshow for the current account, cross-fading between two stacked image views.
 * prepareInteraction must run first to bind views, listeners and the two 2-second alpha
 * animations. prepareActionView then restores the saved pause and photo-count buttons and asks the
 * account for the photo list, whose callback fills listImages and shows the first photo. Each
 * shown photo posts rTransition on a main-looper handler after the short or long pause in seconds,
 * so the show advances by itself until the list ends. At the end a replay dialog appears and
 * rRestart restarts the show after 30 s, with countMsg limiting how many times this happens before
 * returning home.
 */
package com.bratator.FacilotabS.gestionViews;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.FullScreenMainActivity;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.gestionViews.ManagerInterface.TShowView;
import com.bratator.FacilotabS.util.Mail.StructDataMessage;
import com.bratator.FacilotabS.util.StructAccount.OnLoadListDatas;
import com.bratator.FacilotabS.util.StructPartner;
import com.bratator.FacilotabS.util.StructPartner.TColorInterface;
import com.bratator.utils.GestionImage;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewDiaporama implements InterfaceViews
{
	///// onTouch BtnTouch
	private class BtnTouchPlay implements OnTouchListener
	{
		/**
		 * On press, if paused (tsbpStart) it hides the settings panel, switches to the pause icon
		 * and schedules the next photo after the selected pause times 1000 (a pause of 5 gives
		 * 5000 ms). Otherwise it shows the panel, cancels the pending transition and marks the
		 * show paused. Only ACTION_DOWN is consumed.
		 */
		@Override
		public boolean onTouch(View _view, MotionEvent _visitor)
		{
    		if (_visitor.getAction() == MotionEvent.ACTION_DOWN)
			{
    	        try
    	        {
	    			if (tStatusBtnPlay == TStatusBtnPlay.tsbpStart)
	    			{
	    				hideInfos();
	    				ib_play.setImageDrawable(mi.getDrawableFromAttrId(R.attr.btn_params_pause));
	    		        ib_play.setContentDescription(mi.getStringFromId(R.string.txt_info_pause_diapo));
	    		        
	    				handler.postDelayed(rTransition
	    						, (mi.getAccountCurrent().getParams().getParamsDiapo().isShortTimeSelect() 
	    						? mi.getAccountCurrent().getParams().getParamsDiapo().getShortTime()
	    						: mi.getAccountCurrent().getParams().getParamsDiapo().getLongTime()) 
	    						* 1000);
	    				tStatusBtnPlay = TStatusBtnPlay.tsbpStop;
	    			}
	    			else
	    			{
	    				showInfos();
	    				ib_play.setImageDrawable(mi.getDrawableFromAttrId(R.attr.btn_params_play));
	    		        ib_play.setContentDescription(mi.getStringFromId(R.string.txt_info_play_diapo));
	    		        
	    				// Removing rTransition is what stops the show; the photo already on screen
	    				// stays.
	    				handler.removeCallbacks(rTransition);
	    				tStatusBtnPlay = TStatusBtnPlay.tsbpStart;
	    			}
    			}
    			catch (Exception e)
    			{
    				GestionLog.logError("Error ViewDiaporama.onTouch: "+e.getMessage());
    			}
    			
				return true;
			}
    		
			return false;
		}
	}
	
	private class BtnTouchAccueil implements OnTouchListener
	{
		/**
		 * Cancels the pending transition before leaving, so no photo change fires on the home
		 * screen, and empties both image views. Returns false even on press, so the event is not
		 * consumed.
		 */
		@Override
		public boolean onTouch(View _view, MotionEvent _visitor)
		{
    		if (_visitor.getAction() == MotionEvent.ACTION_DOWN)
			{
    			try
    			{
    				handler.removeCallbacks(rTransition);
    				iv_photo_above.setImageDrawable(null);
    			    iv_photo_below.setImageDrawable(null);
    				mi.showView(TShowView.tsvAccueil);
	    		}
	    		catch (Exception e)
	    		{
	    			GestionLog.logError("Error ViewDiaporama.BtnTouchAccueil.onTouch: "+e.getMessage());
	    		}
    		}
    		
			return false;
		}
	}
	
	private class BtnTouchParameter implements OnTouchListener
	{
		@Override
		public boolean onTouch(View _view, MotionEvent _visitor)
		{
    		if (_visitor.getAction() == MotionEvent.ACTION_DOWN)
			{
    			try
    			{
		    		// tsbpOn means the panel is currently hidden, so a press shows it; tsbpOff
		    		// means it is shown, so a press hides it.
		    		if (tStatusBtnParams == TStatusBtnParams.tsbpOn)
		    			showInfos();
		    		else
		    			hideInfos();
    			}
    			catch (Exception e)
    			{
    				GestionLog.logError("Error ViewDiaporama.BtnTouchParameter.onTouch: "+e.getMessage());
    			}
    			
				return true;
			}
    		
			return false;
		}
	}
	
	private class BtnTouchPause implements OnTouchListener
	{
		/**
		 * true for the short-pause button, false for the long one.
		 */
		private boolean isShortTime;
		
		private BtnTouchPause(boolean _isShortTime)
		{
			this.isShortTime = _isShortTime;
		}
		
		@Override
		public boolean onTouch(View _view, MotionEvent _visitor)
		{
    		if (_visitor.getAction() == MotionEvent.ACTION_DOWN)
			{
    			try
    			{
	    			// Touching the duration already selected does nothing. Otherwise the old
	    			// button is greyed and the new one highlighted, which also stores the choice
	    			// in the account's slideshow params before the delay below reads it.
	    			if (mi.getAccountCurrent().getParams().getParamsDiapo().isShortTimeSelect() != isShortTime)
	    			{
	    				unselectBtnPause(mi.getAccountCurrent().getParams().getParamsDiapo().isShortTimeSelect());
	    				selectBtnPause(isShortTime);
	    				// While the show runs, the countdown restarts with the new duration from the
	    				// time of the touch, so the current photo stays up for a full new pause.
	    				handler.removeCallbacks(rTransition);
	    				// Re-armed only while running (tsbpStop); when paused, the removal above
	    				// leaves nothing pending.
	    				if (tStatusBtnPlay == TStatusBtnPlay.tsbpStop)
	    				handler.postDelayed(rTransition
	    						, (mi.getAccountCurrent().getParams().getParamsDiapo().isShortTimeSelect() 
	    						? mi.getAccountCurrent().getParams().getParamsDiapo().getShortTime()
	    						: mi.getAccountCurrent().getParams().getParamsDiapo().getLongTime()) 
	    						* 1000);
	    			}
    			}
    			catch (Exception e)
    			{
    				GestionLog.logError("Error ViewDiaporama.BtnTouchPause.onTouch: "+e.getMessage());
    			}
    			
				return true;
			}
    		
			return false;
		}
	}
	
	private class BtnTouchNbPhotosShow implements OnTouchListener
	{
		/**
		 * One of 5, 10 or 30, matching the buttons wired in prepareInteraction.
		 */
		private int nb_photos;
		
		private BtnTouchNbPhotosShow(int _nb_photos)
		{
			this.nb_photos = _nb_photos;
			
		}
		
		@Override
		public boolean onTouch(View _view, MotionEvent _visitor)
		{
    		if (_visitor.getAction() == MotionEvent.ACTION_DOWN)
			{
    			try
    			{
	    			// Re-selecting the current count does nothing; a new count is stored by
	    			// selectBtnNbPhotosShow and triggers a fresh load.
	    			if (mi.getAccountCurrent().getParams().getParamsDiapo().getNbPictureShow() != nb_photos)
	    			{
	    				unselectBtnNbPhotosShow(mi.getAccountCurrent().getParams().getParamsDiapo().getNbPictureShow());
	    				selectBtnNbPhotosShow(nb_photos);
	    				
	    				handler.removeCallbacks(rTransition);
	    				// The old photos are dropped. Because OnLoadDatasDiapo posts its work to
	    				// the handler, the list is still empty when restartDiapo runs, so
	    				// restartDiapo only resets state. The first photo comes later from the
	    				// callback, which also closes the "preparing" dialog shown below.
	    				listImages.clear();
	    				mi.getAccountCurrent().getListImagesDiapo(nb_photos, new OnLoadDatasDiapo());
	    				
	    				restartDiapo();
	    				showMessagePrepareDiapo();
	    			}
    			}
    			catch (Exception e)
    			{
    				GestionLog.logError("Error ViewDiaporama.BtnTouchNbPhotosShow.onTouch: "+e.getMessage());
    			}
    			
				return true;
			}
    		
			return false;
		}
	}
	//// fin onTouch BtnTouch
	
	private class OnLoadDatasDiapo implements OnLoadListDatas
	{
		/**
		 * Work is posted to the main-looper handler, so list and view updates run on the UI thread
		 * after the current handler returns. A non-empty list is appended to listImages and the
		 * first photo shown. An empty one re-enables clicks, goes back to the previous view and
		 * shows a one-button notice. In both cases the open dialog is closed first.
		 */
		@Override
		public void onLoaded(final List<StructDataMessage> _list)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						maskMessage();
						if (_list.size() > 0)
						{
							listImages.addAll(_list);
							transitionImage();
							// A newly loaded list allows two more replay prompts.
							countMsg = 0;
						}
						else
						{
							mi.setCanClick(true);
							mi.backView();
							
							Map<Integer, Integer> labels = new HashMap<Integer, Integer>();
							labels.put(R.string.BTN_POS_CENTER, R.string.BTN_OK_THANKS);
							mi.showMessage(null, mi.getStringFromId(R.string.txt_no_diapo), labels
									, null, false, false);
						}
					}
					catch (Exception e)
					{
						GestionLog.logError("Error ViewDiaporama.OnLoadDatasDiapo.onLoaded : "+e.getMessage());
					}
				}
			});
		}
	}
	
	/**
	 * Replay dialog "yes": cancels the pending auto-restart so the show is not restarted twice,
	 * resets the prompt count and starts again from the first photo.
	 */
	private class actionBtnYes implements GestionMessage.Function
	{
		@Override
		public void runFunction()
		{
			handler.removeCallbacks(rRestart);
			countMsg = 0;
			restartDiapo();
		}
	}
	
	/**
	 * Replay dialog "no": cancels the auto-restart, resets the count and goes home.
	 */
	private class actionBtnNo implements GestionMessage.Function
	{

		@Override
		public void runFunction()
		{
			try
			{
				handler.removeCallbacks(rRestart);
				countMsg = 0;
				mi.showView(TShowView.tsvAccueil);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Dismissing the dialog only cancels the auto-restart; the show stays paused with the panel
	 * shown.
	 */
	private class actionBtnDismiss implements GestionMessage.Function
	{

		@Override
		public void runFunction()
		{
			handler.removeCallbacks(rRestart);
			countMsg = 0;
		}
	}
    //CO////////////////////////////////// Enumerations /////////////////////////////////////////
	public enum TStatusBtnPlay
	{
		/**
		 * Names what the play button would do next: tsbpStart means the show is paused, tsbpStop
		 * that it is running.
		 */
		tsbpStart,
		tsbpStop
	}
	
	/**
	 * tsbpOn: settings panel hidden and the photo full size; tsbpOff: panel shown above a photo
	 * frame with a top margin.
	 */
	public enum TStatusBtnParams
	{
		tsbpOn,
		tsbpOff
	}
	
	/**
	 * Fade-in and fade-out length in milliseconds.
	 */
	private final int TIME_ANIMATION 	=  2000;
	/**
	 * Milliseconds the replay dialog waits before rRestart restarts the show on its own.
	 */
	private final int TIME_WAIT 		= 30000;
	private ManagerInterface mi = null;

	//// View from XML
	private View 		viewDiaporama 		  = null;
	private LinearLayout ll_welcome 		 = null;
	private LinearLayout ll_center 		  = null;
	private LinearLayout ll_infos 		   = null;
	private FrameLayout fl_photo 			= null;
	private Button btn_short_pause 			   = null;
	private Button btn_long_pause 			  = null;
	private Button btn_5 						   = null;
	private Button btn_10 						  = null;
	private Button btn_30 						 = null;
	private ImageButton ib_play 			  = null;
	private ImageButton ib_parameter 		 = null;
	private ImageView iv_photo_above		= null;
	private ImageView iv_photo_below		= null;
	private TStatusBtnParams tStatusBtnParams;

	/**
	 * Starts as running, matching the pause icon set by prepareInterface and restartDiapo.
	 */
	private TStatusBtnPlay tStatusBtnPlay 	= TStatusBtnPlay.tsbpStop;
	private List<StructDataMessage> listImages 	 = null;
	/**
	 * true when iv_photo_above is the view to fade out on the next transition; the next photo then
	 * goes into iv_photo_below.
	 */
	private boolean isAboveImageView;
	private long startTime;
	/**
	 * Photo on screen; null means the next transition starts at index 0.
	 */
	private StructDataMessage imageCurrent;
	/**
	 * The one dialog this view tracks, closed by maskMessage.
	 */
	private Dialog msg 			= null;
	/**
	 * Replay prompts since the last reset; once it reaches 2, the end of the list goes straight
	 * home.
	 */
	private int countMsg 		= 0;
	private Runnable rTransition = new Runnable() 
	{
			@Override
			public void run() 
			{
				transitionImage();				
			}
	};
	private Runnable rRestart = new Runnable() 
	{
			@Override
			public void run() 
			{
				restartDiapo();				
			}
	};
	private Context ctx;
	private Handler handler;
    private AlphaAnimation alphaAnimationShow;
    private AlphaAnimation alphaAnimationFade;
    private boolean interactionLoaded = false;
    
    /**
     * Largest width or height in pixels requested for a decoded photo.
     */
    private final int MAX_SIZE_IMG_DIAPO = 1800;    
	//TCO//////////////////////// PRIVATE FONCTIONS /////////////////////////
	private boolean shiftNextPhoto() 
	{
		// Moves imageCurrent to the entry after it in listImages and returns false at the end of
		// the list or when the list is empty. A null current gives index -1, so the first entry is
		// chosen. A current photo no longer in the list also gives -1 and starts again at 0.
		int indexCurrent = -1;
		
		if (imageCurrent != null)
		{
			indexCurrent = listImages.indexOf(imageCurrent);	
		}
		
		if (indexCurrent + 1 < listImages.size() && indexCurrent + 1 >= 0)
		{
			imageCurrent = listImages.get(indexCurrent + 1);
		}
		else
		{
			return false;
		}

		return true;
	}
	
	private void transitionImage()
	{
		// The flag flips only when a photo was shown, so at the end of the list both views keep
		// their roles.
		if (isAboveImageView == true)
		{
			if (showNextImage(iv_photo_below, iv_photo_above))
			{
				isAboveImageView = false;
			}
		}
		else
		{
			if (showNextImage(iv_photo_above, iv_photo_below))
			{
				isAboveImageView = true;
			}
		}
	}
	
	private void fadeImage(ImageView _iv)
	{
		_iv.startAnimation(alphaAnimationFade);
	}
	
	/**
	 * Loads the next entry into _iv, fades _iv_other out and _iv in, then re-arms rTransition;
	 * only this path returns true. At the end of the list it either prompts for a replay or goes
	 * home, and returns false.
	 */
	private boolean showNextImage(ImageView _iv, ImageView _iv_other)
	{    
		if (shiftNextPhoto() == true)
		{
			FullScreenMainActivity.prepareWakeLock(true);
			
			Drawable drawable = null;
			int photoWidth = imageCurrent.getWidth();
			int photoHeigh = imageCurrent.getHeight();
			// Integer divisor; starting at 1 means a photo already within 1800 px keeps its full
			// size.
			int pourcent = 1;
		    
			// Downscale loop: the photo's own size is divided by 2, then 3, and so on, until both
			// sides fit. Example: 4000x3000 becomes 2000x1500 (/2), then 1333x1000 (/3).
			while(photoWidth > MAX_SIZE_IMG_DIAPO || photoHeigh > MAX_SIZE_IMG_DIAPO)
			{
				pourcent++;
				photoWidth = imageCurrent.getWidth() / pourcent;
				photoHeigh = imageCurrent.getHeight() / pourcent;
			}
			
			drawable = GestionImage.getMiniature(imageCurrent.getPathImg(), photoWidth, photoHeigh, true);
		    
		    _iv.setImageDrawable(drawable);
			fadeImage(_iv_other);
			_iv.startAnimation(alphaAnimationShow);
			// Removing first keeps at most one transition pending, even when this runs from a
			// touch while another is queued.
			handler.removeCallbacks(rTransition);
			handler.postDelayed(rTransition
					, (mi.getAccountCurrent().getParams().getParamsDiapo().isShortTimeSelect() 
					? mi.getAccountCurrent().getParams().getParamsDiapo().getShortTime()
					: mi.getAccountCurrent().getParams().getParamsDiapo().getLongTime()) 
					* 1000);
			return true;
		}
		else 
		{
			// Si la collection d'image est vide
			// ou si c'est la fin  retour Accueil
			FullScreenMainActivity.prepareWakeLock();

			// Trace: at the first end countMsg goes from 0 to 1 and the dialog shows. If nobody
			// answers, rRestart restarts after 30 s without resetting the count. At the second end
			// it goes from 1 to 2 and the dialog shows again. At the third end the count is 2, so
			// the view goes home. Any answer resets the count to 0.
			if (countMsg < 2)
			{
				countMsg ++;
				showInfos();

				// The show is marked paused with the play icon, matching the panel shown above.
				handler.removeCallbacks(rTransition);
				ib_play.setImageDrawable(mi.getDrawableFromAttrId(R.attr.btn_params_play));
		        ib_play.setContentDescription(mi.getStringFromId(R.string.txt_info_play_diapo));
				
				tStatusBtnPlay = TStatusBtnPlay.tsbpStart;
				
				Map<Integer, Integer> labels = new HashMap<Integer, Integer>();
				labels.put(R.string.BTN_POS_RIGHT, R.string.BTN_YES);
				labels.put(R.string.BTN_POS_LEFT, R.string.BTN_NO);
				
				Map<Integer, GestionMessage.Function> actions = new HashMap<Integer, GestionMessage.Function>();
				actions.put(R.string.BTN_POS_RIGHT, new actionBtnYes());
				actions.put(R.string.BTN_POS_LEFT, new actionBtnNo());
				actions.put(R.string.BTN_POS_DISMISS, new actionBtnDismiss());
				
				msg = mi.showMessage(null, mi.getStringFromId(R.string.msg_revoir_diaporama)
						, labels, actions, false, false);
				// Auto-restart if no button is pressed within TIME_WAIT.
				handler.postDelayed(rRestart, TIME_WAIT);
			}
			else
			{
				try
				{
					// Closes any tracked dialog before leaving for home.
					maskMessage();
					mi.showView(TShowView.tsvAccueil);
				} 
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		
		return false;
	}

	/**
	 * Restores a button's unselected look: grey background for position 0 (left), 2 (right) or any
	 * other value (center), plus the normal text colour.
	 */
	private void masquerBtn(Button _btn, int _position)
	{
		int idDrawable;
		
		switch (_position)
		{
			//Left
			case 0:
				idDrawable = R.attr.btn_left_grey_dark;
				break;
				
			//Right
			case 2:
				idDrawable = R.attr.btn_right_grey_dark;
				break;
				
			default:
				idDrawable = R.attr.btn_center_grey_dark;
		}
		
		_btn.setBackground(mi.getDrawableFromAttrId(idDrawable));
		_btn.setTextColor(mi.getColorFromAttrId(R.attr.color_text));
	}

	/**
	 * Greys the button for a count of 5, 10 or 30; any other value changes nothing.
	 */
	private void unselectBtnNbPhotosShow(int _nb_photos_show)
	{
		switch (_nb_photos_show)
		{
			case 5:
				masquerBtn(btn_5, 0);
				break;
				
			case 10:
				masquerBtn(btn_10, 1);
				break;
				
			case 30:
				masquerBtn(btn_30, 2);
				break;
		}
	}
	
	private void unselectBtnPause(boolean _isShortSelect)
	{
		if (_isShortSelect)
			masquerBtn(btn_short_pause, 0);
		else
			masquerBtn(btn_long_pause, 2);
	}

	/**
	 * Highlights a button in violet for position 0, 1 or 2; any other position gets the non-dark
	 * center variant. The text switches to the pink button colour.
	 */
	private void selectBtn(Button _btn, int _position)
	{
		int idDrawable;
		
		switch (_position)
		{
			//Left
			case 0:
				idDrawable = R.attr.btn_left_violet_dark;
				break;
				
			//Center
			case 1:
				idDrawable = R.attr.btn_center_violet_dark;
				break;
				
			//Right
			case 2:
				idDrawable = R.attr.btn_right_violet_dark;
				break;
				
			default:
				idDrawable = R.attr.btn_center_violet;
		}
		
		_btn.setBackground(mi.getDrawableFromAttrId(idDrawable));
		_btn.setTextColor(mi.getColorFromAttrId(R.attr.color_txt_btn_pink));
	}
	
	/**
	 * Highlights the chosen pause button and stores the choice in the account's slideshow params;
	 * later delays read that stored value.
	 */
	private void selectBtnPause(boolean _isShortSelect)
	{
		mi.getAccountCurrent().getParams().getParamsDiapo().setShortTimeSelect(_isShortSelect);
		
		if (_isShortSelect)
		{
			selectBtn(btn_short_pause, 0);
		}
		else
		{
			selectBtn(btn_long_pause, 2);
		}
	}
	
	/**
	 * Highlights the button for 5, 10 or 30 and stores that count; any other value is neither
	 * shown nor stored.
	 */
	private void selectBtnNbPhotosShow(int _nb_photos_show)
	{
		switch (_nb_photos_show)
		{
			case 5:
				selectBtn(btn_5, 0);
                mi.getAccountCurrent().getParams().getParamsDiapo().setNbPictureShow(5);
				break;
				
			case 10:
				selectBtn(btn_10, 1);
                mi.getAccountCurrent().getParams().getParamsDiapo().setNbPictureShow(10);
				break;
				
			case 30:
				selectBtn(btn_30, 2);
                mi.getAccountCurrent().getParams().getParamsDiapo().setNbPictureShow(30);
				break;
		}
	}
	
	/**
	 * Full-screen mode: the settings panel is hidden, the top bar becomes transparent and the
	 * photo frame loses its top margin; records tsbpOn.
	 */
	private void hideInfos()
	{
        ib_parameter.setImageDrawable(mi.getDrawableFromAttrId(R.attr.btn_params_diapo_on));
        ib_parameter.setContentDescription(mi.getStringFromId(R.string.txt_info_config_diapo_active));
		ll_center.setVisibility(View.INVISIBLE); 
		ll_infos.setBackgroundColor(Color.TRANSPARENT);
		((RelativeLayout.LayoutParams)fl_photo.getLayoutParams()).setMargins(0, 0, 0, 0);
		((RelativeLayout.LayoutParams)ll_infos.getLayoutParams()).addRule(RelativeLayout.ALIGN_TOP);
		tStatusBtnParams = TStatusBtnParams.tsbpOn;
	}

	/**
	 * Settings mode: the panel is visible and the photo frame is pushed down by a dimension
	 * resource; records tsbpOff.
	 */
	private void showInfos()
	{
        ib_parameter.setImageDrawable(mi.getDrawableFromAttrId(R.attr.btn_params_diapo));
        ib_parameter.setContentDescription(mi.getStringFromId(R.string.txt_info_config_diapo_deactive));
		ll_center.setVisibility(View.VISIBLE); 
		// Sets a fresh background from the resource, so the partner menu colour has to be applied
		// again by prepareInterfaceStyle right after.
		ll_infos.setBackgroundResource(R.drawable.layout_top_background);
		
		prepareInterfaceStyle();
		
		((RelativeLayout.LayoutParams)fl_photo.getLayoutParams()).setMargins(0
				, ctx.getResources().getDimensionPixelSize(R.dimen.layout_margin_top_fl_diaporama), 0, 0);
		tStatusBtnParams = TStatusBtnParams.tsbpOff;
	}

	/**
	 * imageCurrent set to null makes shiftNextPhoto pick index 0, and the state becomes running
	 * with the pause icon. countMsg is left as it is, so an automatic restart still counts toward
	 * the prompt limit. With an empty list no photo is shown and nothing is scheduled.
	 */
	private void restartDiapo()
	{
		hideInfos();		
		maskMessage();
		
		imageCurrent = null;

		ib_play.setImageDrawable(mi.getDrawableFromAttrId(R.attr.btn_params_pause));
        ib_play.setContentDescription(mi.getStringFromId(R.string.txt_info_pause_diapo));
		tStatusBtnPlay = TStatusBtnPlay.tsbpStop;

		if (listImages.size() > 0)
		{
			transitionImage();
		}
	}
	
	/**
	 * Acts only when a dialog is tracked, and then also returns the activity to full screen.
	 */
	private void maskMessage()
	{
		if (msg != null)
		{
			GestionMessage.forceDismiss(msg);
			msg = null;
			
			// Repasse en plein écran
			FullScreenMainActivity.activeFullSrceen(true);
		}
	}

	/**
	 * Closes any tracked dialog first, so msg refers to the one now on screen.
	 */
	private void showMessagePrepareDiapo()
	{
		maskMessage();
		msg = mi.showMessage(null, mi.getStringFromId(R.string.txt_prepare_diapo), null, null, true, false);
	}
    //COS/////////////////////////////////// CONSTRUCTEURS /////////////////////////////////////////
	public ViewDiaporama(ManagerInterface _mi)
    {
		this.mi = _mi;
		// A main-looper handler, so rTransition and rRestart run on the UI thread.
		handler = new Handler(Looper.getMainLooper());
    }
    //CO////////////////////////////// Gestion de la classe /////////////////////////////////
    @Override
	public boolean hasInteractionLoaded()
	{
		return interactionLoaded;
	}

	/**
	 * Binds the layout's views and listeners and builds the fade animations. Returns false if any
	 * step throws before interactionLoaded is set.
	 */
	@Override
	public boolean prepareInteraction()
	{
    	try
    	{
			ctx = mi.getContextInterface();
    		
			//// get View from XML
	        viewDiaporama = mi.getView(TShowView.tsvDiaporama);
	        ll_welcome = (LinearLayout) viewDiaporama.findViewById(R.id.ll_welcome);
	        ll_center = (LinearLayout) viewDiaporama.findViewById(R.id.ll_center);
	        ll_infos = (LinearLayout) viewDiaporama.findViewById(R.id.ll_infos);
	        fl_photo = (FrameLayout) viewDiaporama.findViewById(R.id.fl_photo);
			btn_short_pause = (Button) viewDiaporama.findViewById(R.id.btn_short_pause);
			btn_long_pause = (Button) viewDiaporama.findViewById(R.id.btn_long_pause);
			btn_5 = (Button) viewDiaporama.findViewById(R.id.btn_5_photo);
			btn_10 = (Button) viewDiaporama.findViewById(R.id.btn_10_photo);
			btn_30 = (Button) viewDiaporama.findViewById(R.id.btn_30_photo);
			ib_play = (ImageButton) viewDiaporama.findViewById(R.id.ib_play);
			ib_parameter = (ImageButton) viewDiaporama.findViewById(R.id.ib_parameter);
			iv_photo_above = (ImageView) viewDiaporama.findViewById(R.id.iv_photo_above);
			iv_photo_below = (ImageView) viewDiaporama.findViewById(R.id.iv_photo_below);
			
			//// ajout interaction sur les éléments
			ll_welcome.setOnTouchListener(new BtnTouchAccueil());
			ll_welcome.setContentDescription(mi.getFormatString(mi.getStringFromId(R.string.prefixe_accessibility_elmt)
					, mi.getStringFromId(R.string.accueil)));
			ib_parameter.setOnTouchListener(new BtnTouchParameter());
			ib_play.setOnTouchListener(new BtnTouchPlay());
			btn_short_pause.setOnTouchListener(new BtnTouchPause(true));
			btn_long_pause.setOnTouchListener(new BtnTouchPause(false));
			btn_5.setOnTouchListener(new BtnTouchNbPhotosShow(5));
			btn_10.setOnTouchListener(new BtnTouchNbPhotosShow(10));
			btn_30.setOnTouchListener(new BtnTouchNbPhotosShow(30));
			
			//// animations de transition des photos
			alphaAnimationShow = new AlphaAnimation(0.0f, 1.0f);
			alphaAnimationShow.setDuration(TIME_ANIMATION);
			// fillAfter keeps each view at its final alpha, so a faded view stays invisible until
			// its next fade-in.
			alphaAnimationShow.setFillAfter(true);
			
			alphaAnimationFade = new AlphaAnimation(1.0f, 0.0f);
			alphaAnimationFade.setDuration(TIME_ANIMATION);
			alphaAnimationFade.setFillAfter(true);
			
			// Set before onChangeInterfaceParams, which returns early while this is false.
			interactionLoaded = true;
			onChangeInterfaceParams();
    	}
    	catch (Exception e)
    	{
    		GestionLog.logError("Error ViewDiaporama.prepareInteraction : "+e.getMessage());
    	}
        
		return interactionLoaded;
	}

	/**
	 * Resets both button groups to the saved settings, then prepareInterface starts the list load.
	 * isAboveImageView set to true makes the first photo go into iv_photo_below. A photo is shown
	 * here only if listImages already holds entries when prepareInterface returns; otherwise the
	 * load callback shows it.
	 */
	@Override
	public boolean prepareActionView()
	{
		boolean result = false;
    	try
    	{
			// Every count and pause button is greyed first, since any of them may still be
			// highlighted from an earlier visit.
			unselectBtnNbPhotosShow(5);
			unselectBtnNbPhotosShow(10);
			unselectBtnNbPhotosShow(30);
	    	selectBtnNbPhotosShow(mi.getAccountCurrent().getParams().getParamsDiapo().getNbPictureShow());
			
	    	unselectBtnPause(true);
	    	unselectBtnPause(false);
	    	selectBtnPause(mi.getAccountCurrent().getParams().getParamsDiapo().isShortTimeSelect());
			
			//Initialise les paramétres par défaut
			prepareInterface();
	        imageCurrent = null;
	        isAboveImageView = true;
			
			//Ajoute la première photo et boucle la suite
			if (listImages.size() > 0)
			{
				transitionImage();
				countMsg = 0;
			}
			result = true;
    	}
    	catch (Exception e)
    	{
    		GestionLog.logError("Error ViewDiaporama.prepareActionView : "+e.getMessage());
    	}
        
		return result;
	}
	
    //CO//////////////////////////////// Interaction interface ///////////////////////////////
	@Override
	public void onChangeLanguage()
	{
    	try
    	{
			((TextView)ll_welcome.findViewById(R.id.tv_welcome)).setText(R.string.accueil);
			((TextView)viewDiaporama.findViewById(R.id.tv_duration)).setText(R.string.txt_duree_affichage);
			((TextView)viewDiaporama.findViewById(R.id.tv_num_photo)).setText(R.string.txt_num_photo);
			// The counts are formatted as numbers, not read from string resources.
			btn_5.setText(mi.getFormatString("%d", 5));
			btn_10.setText(mi.getFormatString("%d", 10));
			btn_30.setText(mi.getFormatString("%d", 30));
    	}
    	catch (Exception e)
    	{
    		GestionLog.logError("Error ViewAssistance.onChangeLanguage : "+e.getMessage());
    	}
    	
	}

	@Override
	public void onChangeInterfaceParams()
	{
		// Does nothing until prepareInteraction has bound the views.
		if (!hasInteractionLoaded())
			return;

		prepareInterfaceStyle();
	}
	
	/**
	 * Recolours the background_menu layer of ll_infos with the partner's menu colour when the
	 * partner defines one. The casts expect the layered background set by showInfos; any other
	 * background throws, and the error is only logged.
	 */
	private void prepareInterfaceStyle()
	{
		try
		{
			StructPartner partnerOnline = mi.getFacilotab().getPartner();
			
	    	if (partnerOnline != null && partnerOnline.getListParamsInterface() != null
	    			&& partnerOnline.getListParamsInterface().containsKey(TColorInterface.tpiColorMenu))
	    	{
				//Gestion du fond du menu
				View v_layout = viewDiaporama.findViewById(R.id.ll_infos);
				Drawable d_background = v_layout.getBackground();
				LayerDrawable ld_layout = (LayerDrawable)d_background;
				d_background = ld_layout.findDrawableByLayerId(R.id.background_menu);
				GradientDrawable g_layout = (GradientDrawable)d_background;
				g_layout.setColor(partnerOnline.getListParamsInterface().get(TColorInterface.tpiColorMenu));
	    	}
		}
	   	catch (Exception e)
    	{
    		GestionLog.logError("Error ViewApplication.prepareInterfaceStyle : "+e.getMessage());
    	}
	}
	
	/**
	 * Writes the short and long durations into the pause buttons' text and descriptions, enters
	 * full-screen mode and sets the pause icon. It then requests the photo list for the saved
	 * count and shows the "preparing" dialog that OnLoadDatasDiapo later closes.
	 */
	private void prepareInterface()
	{
		btn_short_pause.setText(mi.getFormatString(mi.getStringFromId(R.string.btn_pause)
				, mi.getAccountCurrent().getParams().getParamsDiapo().getShortTime()));
		btn_short_pause.setContentDescription(mi.getFormatString(mi.getStringFromId(R.string.txt_info_secondes)
				, mi.getAccountCurrent().getParams().getParamsDiapo().getShortTime()));
		
		btn_long_pause.setText(mi.getFormatString(mi.getStringFromId(R.string.btn_pause)
				, mi.getAccountCurrent().getParams().getParamsDiapo().getLongTime()));
		btn_long_pause.setContentDescription(mi.getFormatString(mi.getStringFromId(R.string.txt_info_secondes)
				, mi.getAccountCurrent().getParams().getParamsDiapo().getLongTime()));
		
		hideInfos();
		
		ib_play.setImageDrawable(mi.getDrawableFromAttrId(R.attr.btn_params_pause));
		ib_play.setContentDescription(mi.getStringFromId(R.string.txt_info_pause_diapo));
		
		// listImages takes the returned list, and OnLoadDatasDiapo later appends the loaded photos
		// to it.
		listImages = mi.getAccountCurrent().getListImagesDiapo(mi.getAccountCurrent().getParams()
				.getParamsDiapo().getNbPictureShow(), new OnLoadDatasDiapo());
		
		showMessagePrepareDiapo();
	}
	
	/**
	 * Accepts no data; the values are ignored and true is returned.
	 */
	@Override
	public boolean setDataView(DatasView... _values)
	{
		return true;
	}
	
	@Override
	public void hideView()
	{
		
	}
	//// fin classe
}
