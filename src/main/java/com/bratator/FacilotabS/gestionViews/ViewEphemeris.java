package com.bratator.FacilotabS.gestionViews;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.GestionAgenda;
import com.bratator.FacilotabS.util.GestionFeteDiction;
import com.bratator.FacilotabS.util.StructPartner;
import com.bratator.FacilotabS.util.meteo.GestionMeteo;
import com.bratator.FacilotabS.util.meteo.StructureInfoMeteo;
import com.bratator.FacilotabS.util.meteo.StructureInfoMeteoDay;
import com.bratator.utils.FileObserverCustom;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;

import java.util.List;

/**
 * Enrichment and management of the ephemeris view
 */
public class ViewEphemeris implements InterfaceViews
{
	/**
	 * Constant indicating the maximum number of touches
	 */
	public static final int TOUCH_MAX = 3;
	/**
	 * Constant indicating the direction of scroll DOWN
	 */
	private final int DIRECTION_DOWN = 0;
	/**
	 * Constant indicating the direction of scroll UP
	 */
	private final int DIRECTION_UP = 1;
	/**
	 * Constant indicating the start delay
	 */
	private final int TIME_START = 10000;
	/**
	 * Constant indicating the size to move during scrolling
	 */
	private final int MOVE_SCROLL = 10;
	/**
	 * Constant indicating the maximum size of an e-mail text
	 */
	private final int MAX_SIZE_EMAIL = 40;
	/**
	 * Constant indicating the maximum size of an e-mail title
	 */
	private final int MAX_SIZE_EMAIL_TITLE = 30;
	/**
	 * Link to the administrator interface
	 */
	private ManagerInterface mi = null;
	/**
	 * Link to ephemeris view
	 */
	private View viewEphemeris = null;
	/**
	 * Link to the text view with information about the city
	 */
	private TextView tv_city = null;
	/**
	 * Link to the text view with information about the weather of today
	 */
	private TextView tv_weathertoday = null;
	/**
	 * Link to the text view with information about the weather of tomorrow
	 */
	private TextView tv_weathertomorrow = null;
	/**
	 * Link to the text view with information about celebrity
	 */
	private TextView tv_celebrity = null;
	/**
	 * Link to the text view with information about diction
	 */
	private TextView tv_diction = null;
	/**
	 * Link to the text view with information of the Agenda
	 */
	private TextView tv_infos_agenda = null;
	/**
	 * Link to the Layout main menu return button
	 */
	private LinearLayout ll_welcome = null;
	/**
	 * Link to the view group containing the weather information
	 */
	private LinearLayout ll_infos_meteo = null;
	/**
	 * Link to the view group containing information on tomorrow's weather
	 */
	private LinearLayout ll_infos_tomorrow = null;
	/**
	 * Link to the image view with icon information the weather for today
	 */
	private ImageView iv_info_today = null;
	/**
	 * Link to the image view with icon information the weather for tomorrow
	 */
	private ImageView iv_info_tomorrow = null;
	/**
	 * Link to the scroll button
	 */
	private ImageButton ib_up = null,
			ib_down = null;
	/**
	 * Link to the ScrollView of the ephemeris view
	 */
	private ScrollView sv_ephemeris = null;
	/**
	 * Handler used to post the agenda updates
	 */
	private Handler handlerInfos = new Handler();
	/**
	 * Manager weather data
	 */
	private GestionMeteo gestionMeteo = null;
	/**
	 * Listener of the GestionMeteo class
	 */
	private OnUpdateMeteo onUpdateMeteo = null;
	/**
	 * Manager of Saint information data and the dictation on day
	 */
	private GestionFeteDiction gestionFeteDiction = null;
	/**
	 * Listener from the class GestionFeteDiction
	 */
	private OnUpdateFeteDiction onUpdateFeteDiction = null;
	/**
	 * Handling operation of the agenda
	 */
	private GestionAgenda gestionAgenda = null;
	/**
	 * boolean indicating whether the interaction is well loaded
	 */
	private boolean interactionLoaded = false;

	/**
	 * Constructor of the class ViewEphemeris
	 * 
	 * @param mI link to the administrator interface
	 */
	public ViewEphemeris(ManagerInterface mI)
	{
		this.mi = mI;
	}

	/**
	 * Method allowing you to know if the interaction is well loaded
	 * @return true if the interaction is loaded, false otherwise
	 * @see InterfaceViews#hasInteractionLoaded()
	 */
	@Override
	public boolean hasInteractionLoaded()
	{
		return this.interactionLoaded;
	}

	/**
	 * Method preparing the interaction (views, events, listeners ...)
	 * @see InterfaceViews#prepareInteraction()
	 */
	@Override
	public boolean prepareInteraction()
	{
		try {
			// Loading the specified view
			this.viewEphemeris = this.mi.getView(ManagerInterface.TShowView.tsvEphemeris);

			this.tv_city = (TextView)this.viewEphemeris.findViewById(R.id.tv_city);
			this.tv_weathertoday = (TextView)this.viewEphemeris.findViewById(R.id.tv_weathertoday);
			this.tv_weathertomorrow = (TextView)this.viewEphemeris.findViewById(R.id.tv_weathertomorrow);
			this.tv_celebrity = (TextView)this.viewEphemeris.findViewById(R.id.tv_celebrity);
			this.tv_diction = (TextView)this.viewEphemeris.findViewById(R.id.tv_diction);
			this.tv_infos_agenda = (TextView)this.viewEphemeris.findViewById(R.id.tv_infos_agenda);

			this.ll_welcome = (LinearLayout)this.viewEphemeris.findViewById(R.id.ll_welcome);
			this.ll_infos_meteo = (LinearLayout)this.viewEphemeris.findViewById(R.id.ll_infos_meteo);
			this.ll_infos_tomorrow = (LinearLayout)this.viewEphemeris.findViewById(R.id.ll_infos_tomorrow);

			this.iv_info_today = (ImageView)this.viewEphemeris.findViewById(R.id.iv_weathertoday);
			this.iv_info_tomorrow = (ImageView)this.viewEphemeris.findViewById(R.id.iv_weathertomorrow);

			this.sv_ephemeris = (ScrollView)this.viewEphemeris.findViewById(R.id.sv_ephemeris);
			this.sv_ephemeris.getViewTreeObserver().addOnScrollChangedListener(new OnScrollChange());
			this.ib_up = (ImageButton)this.viewEphemeris.findViewById(R.id.ib_up);
			// The up button scrolls by a negative step and the down button by a positive one;
			// BtnTouchMoveEphemeris uses the sign to pick the direction.
			this.ib_up.setOnTouchListener(new BtnTouchMoveEphemeris(-ViewEphemeris.this.MOVE_SCROLL));
			this.ib_down = (ImageButton)this.viewEphemeris.findViewById(R.id.ib_down);
			this.ib_down.setOnTouchListener(new BtnTouchMoveEphemeris(ViewEphemeris.this.MOVE_SCROLL));

			this.ll_welcome.setOnTouchListener(new OnTouchBtnHome());
			this.ll_welcome.setContentDescription(this.mi.getFormatString(this.mi.getStringFromId(R.string.prefixe_accessibility_elmt), this.mi.getStringFromId(R.string.accueil)));

			this.onUpdateMeteo = new OnUpdateMeteo();
			this.onUpdateFeteDiction = new OnUpdateFeteDiction();

			// The agenda manager reports file changes through OnChangeFileCustom, which reposts
			// them to the handler.
			this.gestionAgenda = new GestionAgenda(new OnChangeFileCustom(), this.mi.getActivityMain());

			// The flag is set before the style call because onChangeInterfaceParams returns early
			// while the flag is false.
			this.interactionLoaded = true;

			//Update the style of the HMI
			this.onChangeInterfaceParams();
		}
		catch(Exception e)
	 	{
	 		GestionLog.logError("Error ViewEphemeris.prepareInteraction : " + e.getMessage());
	 	}
		// Any exception above leaves the flag false, so callers see the view as not loaded.
		return this.interactionLoaded;
	 }

	/**
	 * This method will requalify the data transmitted from the administrator interface
	 * @see InterfaceViews#setDataView(DatasView...)
	 */
	@Override
	public boolean setDataView(DatasView... dataViews)
	{
		// No incoming data is used; the call always reports success.
		return true;
	}
	
	/**
	 * Method of preparing actions to display the view
	 * @see InterfaceViews#prepareActionView()
	 */
	@Override
	public boolean prepareActionView()
	{
		try
		{
			this.prepareInformations();
		}
		catch(Exception e)
	 	{
	 		GestionLog.logError("Error ViewEphemeris.prepareActionView : " + e.getMessage());
	 	}

		// Success is always returned, even when preparing the informations failed and was only
		// logged.
		return true;
	}

	/**
	 * Method of preparing the action during the closing of the view
	 * @see InterfaceViews#hideView()
	 */
	@Override
	public void hideView()
	{}

	/**
	 * Method called when changing the language in the application
	 * @see InterfaceViews#onChangeLanguage()
	 */
	@Override
	public void onChangeLanguage()
	{
		try
		{
			((TextView)this.ll_welcome.findViewById(R.id.tv_welcome)).setText(R.string.accueil);
		}
		catch(Exception e)
	 	{
	 		GestionLog.logError("Error ViewEphemeris.onChangeLanguage : " + e.getMessage());
	 	}
	}

	/**
	 * Method indicating change the style of the HMI is required
	 * @see InterfaceViews#onChangeInterfaceParams()
	 */
	@Override
	public void onChangeInterfaceParams()
	{
		// Style changes received before the views are bound are ignored.
		if(!this.hasInteractionLoaded())
		{
			return;
		}

		this.prepareInterfaceStyle();
	}

	/**
	 * Preparing the style of the HMI
	 */
	private void prepareInterfaceStyle()
	{
		try
		{
			StructPartner partner = this.mi.getFacilotab().getPartner();
			if(partner != null)
			{
				// The menu colour is applied only when the partner defines it; otherwise the
				// drawable keeps its layout colour.
				if(partner.getListParamsInterface() != null && partner.getListParamsInterface().containsKey(StructPartner.TColorInterface.tpiColorMenu))
				{
					// This cast chain assumes the ll_top background is a LayerDrawable with a
					// GradientDrawable layer named background_menu; any other drawable throws and
					// is logged below.
					GradientDrawable shapeColorMenu = (GradientDrawable)((LayerDrawable)((LinearLayout)this.viewEphemeris.findViewById(R.id.ll_top)).getBackground()).findDrawableByLayerId(R.id.background_menu);
					shapeColorMenu.setColor(partner.getListParamsInterface().get(StructPartner.TColorInterface.tpiColorMenu));
				}
			}
		}
		catch (Exception e)
		{
			GestionLog.logError("Error ViewEphemeris.prepareInterfaceStyle : " + e.getMessage());
		}
	}

	/**
	 * Enumeration defining the data transmitted to the view
	 */
	public enum TDataShowView
	{
		tdsvNbImgs,
		tdsvActiveShowLaunchApp;
	}

	/**
	 * Method of defining the size of texts
	 */
	private void setSizeText()
	{
		// All texts take the same size in dip from the manager and are refreshed on every display.
		this.tv_city.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.mi.getSizeText());
		this.tv_weathertoday.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.mi.getSizeText());
		this.tv_weathertomorrow.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.mi.getSizeText());
		this.tv_celebrity.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.mi.getSizeText());
		this.tv_diction.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.mi.getSizeText());
		this.tv_infos_agenda.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.mi.getSizeText());
	}

	/**
	 * Method preparing the information about the weather
	 * @throws Exception
	 */
	private void prepareInfosMeteo() throws Exception
	{
		if(this.gestionMeteo == null)
		{
			// The weather manager is fetched once and reused on later displays.
			this.gestionMeteo = this.mi.getFacilotab().getGestionMeteo();
		}

		this.prepareInfosMeteo(this.gestionMeteo.getInfoMeteo());

		// Cached data is shown first, then a refresh is requested; its result comes back through
		// OnUpdateMeteo.
		this.gestionMeteo.updateInfoMeteo(this.onUpdateMeteo, this.mi.getAccountCurrent());
	}

	/**
	 * Method preparing the information about the weather
	 * @param meteo contains the information on the weather data
	 */
	private void prepareInfosMeteo(StructureInfoMeteo meteo)
	{
		try
		{
			if(meteo != null)
			{
				List<StructureInfoMeteoDay> listInfoMeteoDay = meteo.getListInfoMeteoDay();
				// An empty day list hides the whole weather block; the first entry is taken as
				// today and the second, if present, as tomorrow.
				if(listInfoMeteoDay.size() > 0)
				{
					this.ll_infos_meteo.setVisibility(View.VISIBLE);

					this.tv_city.setText(Html.fromHtml(this.mi.getFormatString(this.mi.getStringFromAttrId(R.attr.txt_dicton_detail), this.mi.getStringFromId(R.string.txt_title_meteo), meteo.getName())), TextView.BufferType.SPANNABLE);
					StructureInfoMeteoDay structInfo = listInfoMeteoDay.get(0);
					// Temperatures are cast to int, which truncates toward zero, e.g. 12.7 shows
					// as 12 and -3.9 as -3.
					this.tv_weathertoday.setText(Html.fromHtml(this.mi.getFormatString(this.mi.getStringFromAttrId(R.attr.txt_weather_today_detail), this.mi.getStringFromId(R.string.today_word), (int)structInfo.getTempMin(), this.mi.getStringFromId(R.string.min_word), (int)structInfo.getTempMax(), this.mi.getStringFromId(R.string.max_word))), TextView.BufferType.SPANNABLE);
					this.prepareIconInfoMeteo(this.iv_info_today, structInfo.getType());

					if(listInfoMeteoDay.size() > 1)
					{
						structInfo = listInfoMeteoDay.get(1);
						this.ll_infos_tomorrow.setVisibility(View.VISIBLE);
						this.tv_weathertomorrow.setText(Html.fromHtml(this.mi.getFormatString(this.mi.getStringFromAttrId(R.attr.txt_weather_tomorrow_detail), this.mi.getStringFromId(R.string.tomorrow_word), (int)structInfo.getTempMin(), this.mi.getStringFromId(R.string.min_word), (int)structInfo.getTempMax(), this.mi.getStringFromId(R.string.max_word))), TextView.BufferType.SPANNABLE);
						this.prepareIconInfoMeteo(this.iv_info_tomorrow, structInfo.getType());
					}
					else
					{
						// With only one day available the tomorrow row is hidden, so stale data
						// from an earlier display does not remain.
						this.ll_infos_tomorrow.setVisibility(View.GONE);
					}
				}
				else
				{
					this.ll_infos_meteo.setVisibility(View.GONE);
				}
			}
			else
			{
				this.ll_infos_meteo.setVisibility(View.GONE);
			}
		}
		catch(Exception e)
		{
			// On any failure the weather block is hidden rather than left partly filled.
			this.ll_infos_meteo.setVisibility(View.GONE);
			GestionLog.logError("Error ViewEphemeris.prepareInfosMeteo : " + e.getMessage());
		}
	}

	/**
	 * Method preparing the icon associated with the weather type
	 * @param iv is the link to the ImageView containing the icon associated with the type of weather data
	 * @param typeMeteo contains the data type of information on the weather associated with the icon
	 */
	private void prepareIconInfoMeteo(ImageView iv, StructureInfoMeteoDay.TypeMeteo typeMeteo)
	{
		try
		{
			switch (typeMeteo)
			{
				// Hail and snow share the snow icon.
				case grèle:
					iv.setImageDrawable(this.mi.getDrawableFromAttrId(R.attr.icon_snow));
					break;
				case neige:
					iv.setImageDrawable(this.mi.getDrawableFromAttrId(R.attr.icon_snow));
					break;
				case nuageux:
					iv.setImageDrawable(this.mi.getDrawableFromAttrId(R.attr.icon_cloudy));
					break;
				case orage:
					iv.setImageDrawable(this.mi.getDrawableFromAttrId(R.attr.icon_thunderstorm));
					break;
				case pluie:
					iv.setImageDrawable(this.mi.getDrawableFromAttrId(R.attr.icon_rain));
					break;
				case soleil:
					iv.setImageDrawable(this.mi.getDrawableFromAttrId(R.attr.icon_sun));
					break;
				case soleil_nuageux:
					iv.setImageDrawable(this.mi.getDrawableFromAttrId(R.attr.icon_sun_cloudy));
					break;
				// Unlisted types leave the image unchanged, so the previous icon stays shown.
				default:
					break;
			}
		}
		catch(Exception e)
		{
			GestionLog.logError("Error ViewEphemeris.prepareIconInfoMeteo : " + e.getMessage());
		}
	}

	/**
	 * Method displaying information related to the agenda
	 */
	private void prepareInfosAgenda()
	{
		String sEvent = this.gestionAgenda.getEvents();
		// A null event string hides the agenda text.
		if(sEvent != null)
		{
			this.tv_infos_agenda.setVisibility(View.VISIBLE);
			// Line breaks after commas in the event text are flattened to ", " so the events read
			// on one line.
			this.tv_infos_agenda.setText(Html.fromHtml(this.mi.getFormatString(this.mi.getStringFromAttrId(R.attr.txt_agenda_detail), this.mi.getStringFromId(R.string.event_next), sEvent.replace(",<br>", ", "))), TextView.BufferType.SPANNABLE);
		}
		else
		{
			this.tv_infos_agenda.setVisibility(View.GONE);
		}
	}

	/**
	 * Method indicating the navigation buttons must be displayed or not
	 */
	private void updateVisibilityBtnNavigation()
	{
		// The up button is hidden only at the very top; any positive offset shows it.
		this.ib_up.setVisibility(this.sv_ephemeris.getScrollY() == 0 ? View.INVISIBLE : View.VISIBLE);
		// Down stays visible while the visible bottom edge (scroll offset plus viewport height) is
		// above the content bottom, e.g. 300 + 500 < 1000 keeps it shown; it hides once the
		// content end is reached.
		this.ib_down.setVisibility(this.sv_ephemeris.getScrollY() + this.sv_ephemeris.getHeight() < this.sv_ephemeris.getChildAt(0).getHeight() ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Method preparations for the information display
	 * @throws Exception
	 */
	private void prepareInformations() throws Exception
	{
		this.setSizeText();

	 	// Each display starts at the top, which is why the up button is hidden here without
	 	// waiting for layout.
	 	this.sv_ephemeris.scrollTo(0, 0);
	 	this.ib_up.setVisibility(View.INVISIBLE);

		this.prepareInfosMeteo();

		this.prepareInfosFeteDiction();

		this.prepareInfosAgenda();

		// Button visibility depends on the heights after the new texts are laid out, so it is
		// computed on the next global layout; the listener removes itself after one call, because
		// a new one is added each time the view is shown.
		this.sv_ephemeris.getViewTreeObserver().addOnGlobalLayoutListener(new OnShowScroll());
	}

	/**
	 * Method preparing information on the Day Saint information and dictation
	 */
	private void prepareInfosFeteDiction()
	{
		try
		{
			if(this.gestionFeteDiction == null)
			{
				// The manager is created once and kept for later displays.
				this.gestionFeteDiction = new GestionFeteDiction(mi.getContextInterface());
			}

			this.gestionFeteDiction.updateInfoFeteDiction(this.onUpdateFeteDiction);
		}
		catch(Exception e)
		{
			GestionLog.logError("ViewEphemeris.prepareInfosFeteDiction : " + e.getMessage());
		}
	}

	/**
	 * Handling events on the button joined the main menu
	 */
	private class OnTouchBtnHome implements View.OnTouchListener
	{
		/**
		 * Calling back a touch event on the screen
		 *
		 * @param v : represents the View that generated the  event
		 * @param event : represents the type of generated event
		 * @return boolean : represents if the event has been consumed or not
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// Only ACTION_DOWN triggers navigation; other actions of the gesture are not consumed.
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				 try
				 {
					// Clicking is re-enabled before switching to the home view.
					ViewEphemeris.this.mi.setCanClick(true);
					ViewEphemeris.this.mi.showView(ManagerInterface.TShowView.tsvAccueil);
				 }
				 catch(Exception e)
				 {
					 GestionLog.logError("Error ViewEphemeris.OnTouchBtnHome.onTouch: " + e.getMessage());
				 }

				return true;
			}

			return false;
		}
	}

	/**
	 * Handling events on the scroll change
	 */
	private class OnScrollChange implements ViewTreeObserver.OnScrollChangedListener
	{
		/**
		 * Callback to an event change scroll
		 */
		@Override
		public void onScrollChanged()
		{
			try
			{
				ViewEphemeris.this.updateVisibilityBtnNavigation();
			}
			catch(Exception e)
			{
				GestionLog.logError("Error ViewEphemeris.OnScrollChange.onScrollChanged: " + e.getMessage());
			}
		}
	}

	/**
	 * Handling events on the display of the scroll
	 */
	private class OnShowScroll implements ViewTreeObserver.OnGlobalLayoutListener
	{

		/**
		 * Callback to an event generated when display is complete scroll
		 */
		@Override
		public void onGlobalLayout()
		{
			// Ensure it is called only once
			ViewEphemeris.this.sv_ephemeris.getViewTreeObserver().removeOnGlobalLayoutListener(this);

			ViewEphemeris.this.updateVisibilityBtnNavigation();
		}
	}

	/**
	 * Handling events on the scroll buttons
	 */
	private class BtnTouchMoveEphemeris implements View.OnTouchListener
	{
		/**
		 * the value Y indicating the size of each movement
		 */
		private int moveY = 0;
		/**
		 * The last animation down
		 */
		private ObjectAnimator lastanim = null;
		/**
		 * Listener for the end of the animation
		 */
		private ALScroll alScroll = new ALScroll();

		/**
		 * boolean indicating the possibility of scrolling
		 */
		private boolean canScroll;

		/**
		 * Constructor
		 * @param moveY : the value Y indicating the size of each movement
		 */
		public BtnTouchMoveEphemeris(int moveY)
		{
			this.moveY = moveY;
		}

		/**
		 * Calling back a touch event on the button
		 *
		 * @param v : represents the View that generated the  event
		 * @param event : represents the type of generated event
		 * @return boolean : represents if the event has been consumed or not
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				try
				{
					this.canScroll = true;
					this.activeScroll();
				}
				catch(Exception e)
				{
					GestionLog.logError("Error ViewEphemeris.BtnTouchMoveEphemeris.onTouch: " + e.getMessage());
				}
			}
			else if(event.getAction() == MotionEvent.ACTION_UP)
			{
				try
				{
					// Must be cleared before cancelling, since cancel triggers onAnimationEnd,
					// which would otherwise start another step.
					this.canScroll = false;

					if(this.lastanim != null)
			    	{
			    		// Cancelling ends the current step early; the end callback still fires,
			    		// but canScroll is already false so no further step is chained.
			    		this.lastanim.cancel();
			    	}
				}
				catch(Exception e)
				{
					GestionLog.logError("Error ViewEphemeris.BtnTouchMoveEphemeris.onTouch: " + e.getMessage());
				}
			}

			// Every event is consumed so the button keeps receiving the gesture until ACTION_UP.
			return true;
		}

		/**
		 * Calculate the total scroll useful
		 *
		 * @return int : representing the total scroll useful
		 */
		private int getScrollMaxY()
		{
		    // Useful scroll is the content height minus the viewport height, e.g. 1200 - 800 =
		    // 400; short content gives a negative value, clamped to 0 below.
		    int result = ViewEphemeris.this.sv_ephemeris.getChildAt(0).getMeasuredHeight() - ViewEphemeris.this.sv_ephemeris.getMeasuredHeight();
		    // if result < 0 : the whole view is displayed - no need for scrollbars
		    if (result < 0) {
		        result = 0;
		    }
		    return result;
		}

		/**
		 * Method to perform animation defilement view up / down
		 */
		private void activeScroll()
		{
			if(this.moveY > 0)
			{
				// A new step starts only when no step animation is running, so repeated
				// ACTION_DOWN events cannot stack overlapping animators on the same scroll view.
				if(lastanim == null || !lastanim.isRunning())
				{
					if(ViewEphemeris.this.sv_ephemeris.getScrollY() < this.getScrollMaxY())
					{
				    	// The target is clamped to the maximum scroll, so a 10 px step from 995
				    	// with a maximum of 1000 animates only to 1000 instead of overshooting.
				    	this.lastanim = ObjectAnimator.ofInt(ViewEphemeris.this.sv_ephemeris, "scrollY", ViewEphemeris.this.sv_ephemeris.getScrollY(), Math.min(ViewEphemeris.this.sv_ephemeris.getScrollY() + this.moveY, this.getScrollMaxY()));
				    	lastanim.addListener(alScroll);
				    	lastanim.setInterpolator(new LinearInterpolator());
				    	lastanim.setDuration(100).start();
					}
					else if(ViewEphemeris.this.sv_ephemeris.getScrollY() > this.getScrollMaxY())
					{
						// When the view is already past the maximum, continuous scrolling is
						// stopped and the position is snapped back instead of animated.
						this.canScroll = false;
						ViewEphemeris.this.sv_ephemeris.scrollTo(ViewEphemeris.this.sv_ephemeris.getScrollX(), this.getScrollMaxY());
					}
				}
			}
			else
			{
				if(lastanim == null || !lastanim.isRunning())
				{
					if(ViewEphemeris.this.sv_ephemeris.getScrollY() > 0)
					{
						// The target is clamped to 0, so a -10 px step from 4 animates to 0 rather
						// than to -6.
						this.lastanim = ObjectAnimator.ofInt(ViewEphemeris.this.sv_ephemeris, "scrollY", ViewEphemeris.this.sv_ephemeris.getScrollY(), Math.max(ViewEphemeris.this.sv_ephemeris.getScrollY() + this.moveY, 0));
						lastanim.addListener(alScroll);
				    	lastanim.setInterpolator(new LinearInterpolator());
				    	lastanim.setDuration(100).start();
					}
					else if(ViewEphemeris.this.sv_ephemeris.getScrollY() < 0)
					{
						// Same recovery for the up direction: a negative offset is snapped to 0
						// and the repeat loop is stopped.
						this.canScroll = false;
						ViewEphemeris.this.sv_ephemeris.scrollTo(ViewEphemeris.this.sv_ephemeris.getScrollX(), 0);
					}
				}
			}
		}

		/**
		 * Handling events on animating the scroll
		 */
		private class ALScroll implements Animator.AnimatorListener
		{
			/**
			 * Called when the animation ends.
			 *
			 * @param animation The animation which reached its end.
			 */
			@Override
			public void onAnimationEnd(Animator animation)
			{
				// The reference is cleared before chaining so the next activeScroll call sees no
				// running animation and can start the following step.
				BtnTouchMoveEphemeris.this.lastanim = null;
				// Chaining steps while the finger is down turns the 100 ms, 10 px steps into
				// continuous scrolling of about 100 px per second.
				if (BtnTouchMoveEphemeris.this.canScroll) {
					// listener to keep on scrolling
					BtnTouchMoveEphemeris.this.activeScroll();
				}
			}

			/**
			 * Called when the animation start.
			 *
			 * @param animation The animation which started.
			 */
			@Override
			public void onAnimationStart(Animator animation) {
			}

			/**
			 * Called when the animation is cancel.
			 *
			 * @param animation The animation which was canceled.
			 */
			@Override
			public void onAnimationCancel(Animator animation) {
			}

			/**
			 * Called when the animation repeat.
			 *
			 * @param animation The animation which repeated.
			 */
			@Override
			public void onAnimationRepeat(Animator animation) {
			}

		}
	}

	/**
	 * Processing when receiving an update for the information on the weather data
	 * from the class GestionMeteo
	 */
	private class OnUpdateMeteo implements GestionMeteo.OnUpdate
	{
		/**
		 * Method called when reception information about the weather
		 */
		@Override
		public void onUpdate(boolean result)
		{
			// A false result keeps the weather already shown.
			if(result)
			{
				try
				{
					ViewEphemeris.this.prepareInfosMeteo(ViewEphemeris.this.gestionMeteo.getInfoMeteo());
				}
				catch(Exception e)
				{
					GestionLog.logError("Error ViewEphemeris.OnUpdateMeteo.onUpdate: " + e.getMessage());
				}
			}
		}

		@Override
		public void onFinishUpdateLocalisation(boolean finish)
		{
		}
	}

	/**
	 * Processing when receiving an update for the information about the feast and the dication
	 * from the class GestionFeteDiction
	 */
	private class OnUpdateFeteDiction implements GestionFeteDiction.OnUpdate
	{
		/**
		 * Method called when reception information about the feast and the dictation
		 */
		@Override
		public void onUpdate(boolean result)
		{
			// A false result leaves the previous texts in place.
			if(result)
			{
				try
				{
					// The saint and the saying are looked up for the current day and month when
					// the update arrives, not when it was requested.
					ViewEphemeris.this.tv_celebrity.setText(Html.fromHtml(ViewEphemeris.this.mi.getFormatString(ViewEphemeris.this.mi.getStringFromAttrId(R.attr.txt_today_detail), ViewEphemeris.this.mi.getStringFromId(R.string.party_day), ViewEphemeris.this.gestionFeteDiction.getFete(GestionDate.getDayCurrent(), GestionDate.getMonthCurrent()))), TextView.BufferType.SPANNABLE);
					ViewEphemeris.this.tv_diction.setText(Html.fromHtml(ViewEphemeris.this.mi.getFormatString(ViewEphemeris.this.mi.getStringFromAttrId(R.attr.txt_dicton_detail), ViewEphemeris.this.mi.getStringFromId(R.string.dicton_day), ViewEphemeris.this.gestionFeteDiction.getDiction(GestionDate.getDayCurrent(), GestionDate.getMonthCurrent()))), TextView.BufferType.SPANNABLE);
				}
				catch(Exception e)
				{
					GestionLog.logError("Error ViewEphemeris.OnUpdateFeteDiction.onUpdate: " + e.getMessage());
				}
			}
		}
	 }

	/**
	 * Processing on changes observed in the agenda file
	 */
	private class OnChangeFileCustom implements FileObserverCustom.OnEventFile
	{
		/**
		 * Method called when receiving an event change on the agenda file
		 */
		@Override
		public void onEventFileChange(boolean change)
		{
			// The file event may arrive outside the UI thread; posting to the handler created with
			// this object runs the text update on that handler's thread.
			ViewEphemeris.this.handlerInfos.post(new Runnable()
		 	{
			 	public void run()
			 	{
			 		ViewEphemeris.this.prepareInfosAgenda();
			 	}
		 	});
		}
	}
}
