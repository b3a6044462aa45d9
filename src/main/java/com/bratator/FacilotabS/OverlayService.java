/*
 * Keeps a draggable floating button in a system overlay window while the service runs, and shows
 * or hides it from stored flags. onCreate applies the saved theme and calls initializeView, which
 * restores the two flags, adds the hidden button to the WindowManager and posts rShowBtn. rShowBtn
 * calls updateShowBtnHome and reposts itself every 10 seconds. Start commands change
 * canShowBtnHome and forceShow, or post the check early. A tap, judged by the touch listener
 * through canGoHome, runs goHome, which either launches a package or opens the default home
 * screen.
 */
package com.bratator.FacilotabS;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.gestionViews.ManagerInterface;
import com.bratator.FacilotabS.util.StructFacilotab;
import com.bratator.utils.FileHelper;
import com.bratator.utils.FileObserverCustom;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.ManageException.ExceptionHandlerServiceGlobal;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.ManagerPermission;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.Storage.ManageDisk;
import com.bratator.utils.language.LanguageManager;

import java.io.File;
import java.util.Locale;
import java.util.regex.Pattern;

public class OverlayService extends Service {
	
	private View mBtnHome, tv_info_move ;
	private WindowManager mWindowManager ;
	/**
	 * The two MOVE values are in dp and are multiplied by the display density in the touch
	 * listener. The TIME values are milliseconds. MIN_POS_Y is the smallest window y, in pixels.
	 */
	private static final int MOVE_BTN_MIN = 20, TIME_UNVALID_CLICK = 500 , MOVE_BTN_MIN_STOP_CAN_HOME = 150 , TIME_SHOW_BTN = 1000 , MIN_POS_Y = 30 ;	
	/**
	 * Preference keys: the first two hold "1" or "0" for forceShow and canShowBtnHome. The third
	 * holds valueSaveDay once the user has dragged the button.
	 */
	private static final String DATA_INFO_FORCE_SHOW = "btn_force_show" , DATA_INFO_CAN_SHOW = "btn_can_show" , DATA_INFO_MOVE_BTN_OK = "btn_home_moved" ;
	/**
	 * canGoHome is set on each touch down and cleared once a drag leaves the dead zone, so goHome
	 * only acts on taps.
	 */
	private boolean canGoHome = false, canShowBtnHome = false, forceShow = false;
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Each run rereads the conditions and reposts itself, so every caller removes it before
	 * posting to keep a single chain in the queue.
	 */
	private Runnable rShowBtn = new Runnable() {			
		@Override
		public void run() {
			updateShowBtnHome(false) ;
			handler.postDelayed(rShowBtn, 10000) ;
		}
	};	
	private int themeService ;
	private Point sizeScreen = new Point() ;
	/**
	 * Built in initializeView from GestionDate.getMinTimeToday(); a stored move marker equal to it
	 * means the button was dragged that day.
	 */
	private String valueSaveDay ;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandlerServiceGlobal(this, "OverlayService.txt"));
		GestionLog.setFolderLog(ManageDisk.getPathFile(getApplicationContext(), null, null, ManageDisk.TFolder.tfDefault)); 
		GestionLog.log("OverlayService.onCreate");
		try {
			themeService = ManagerInterface.getIdThemeSave(this) ;
			// The theme is set before initializeView so the inflated layout uses it; its id is
			// kept to detect a later change in onStartCommand.
			setTheme(themeService);	
			
			initializeView();
		} catch (Exception e) {
			GestionLog.logError("error OverlayService.onCreate : "+e.getMessage()); 
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		GestionLog.log("OverlayService.onDestroy");
		// Stops the repeating chain so no further check runs after the service is destroyed.
		handler.removeCallbacks(rShowBtn);
		canShowBtnHome = false ;	
		forceShow = false ;
		// mBtnHome is null when initializeView returned early for lack of overlay permission.
		if(mBtnHome != null) {
			mWindowManager.removeView(mBtnHome);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		try {
			GestionLog.log("OverlayService.onStartCommand") ;
		
			if (intent != null){		
				// The action string is matched against R.string ids through ServiceMails.getId.
				switch (ServiceMails.getId(intent.getAction(), R.string.class)) {
				case R.string.CMD_HOME_ACCESS_RESTART_CONTROL:	
					handler.removeCallbacks(rShowBtn);
					// Reschedules the check: 1000 ms when the stored flag says the button should
					// show, otherwise 100 ms.
					handler.postDelayed(rShowBtn, needShowBtnHome() ? TIME_SHOW_BTN : 100);
					break;
				case R.string.CMD_HOME_ACCESS:	
					if(intent.getExtras() != null) {	
						Bundle bundle = intent.getExtras();
						// Each flag changes only when its key is present, and is saved as "1"/"0"
						// so initializeView restores it after the service is recreated.
						if(bundle.containsKey(getString(R.string.DATA_HOME_ACCESS))) {
							canShowBtnHome = bundle.getBoolean(getString(R.string.DATA_HOME_ACCESS));					
							SharedInfosPrefs.setData(DATA_INFO_CAN_SHOW, canShowBtnHome ? "1" : "0", this) ;
						}
						if(bundle.containsKey(getString(R.string.DATA_HOME_FORCE_SHOW))) {
							forceShow = bundle.getBoolean(getString(R.string.DATA_HOME_FORCE_SHOW));
							SharedInfosPrefs.setData(DATA_INFO_FORCE_SHOW, forceShow ? "1" : "0", this) ;
						}
					}	
					break;
				}		
			}
			// setTheme only runs in onCreate, so a theme saved since then needs a new service
			// instance; stopping lets a later start create one.
			if(themeService != ManagerInterface.getIdThemeSave(this)){// preference recommencer
				stopSelf(startId);	
			}
		} catch (Exception e) {
			GestionLog.logError("error OverlayService.onStartCommand : "+e.getMessage()); 
		} 
		return super.onStartCommand(intent, flags, startId);
	}

	private void initializeView() {

		try {
			// Returning here leaves mBtnHome and tv_info_move null; updateShowBtnHome checks for
			// that and calls this method again.
			if(!ManagerPermission.hasPermissionOverlay(getApplicationContext()))
				return ;	
			
			GestionLog.log("OverlayService.initializeView");
			String value = SharedInfosPrefs.getData(DATA_INFO_CAN_SHOW, this) ;
			if(value != null)
				canShowBtnHome = value.equals("1") ;
				
			value = SharedInfosPrefs.getData(DATA_INFO_FORCE_SHOW, this) ;
			if(value != null)
				forceShow = value.equals("1") ;
			
			valueSaveDay = "move_"+GestionDate.getMinTimeToday() ;
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			mBtnHome = layoutInflater.inflate(R.layout.layout_overlay_home, null);
			// Added hidden; updateShowBtnHome decides when it appears.
			mBtnHome.setVisibility(View.GONE);
			// Android O and later require TYPE_APPLICATION_OVERLAY, and older versions use
			// TYPE_PHONE. FLAG_NOT_FOCUSABLE lets key input reach the window beneath.
			final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT,
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);
			// With TOP|START gravity, params.x and params.y are pixel offsets from the top-left
			// corner, which the drag code clamps.
			params.gravity = Gravity.TOP | Gravity.START ;
			params.x = 100 ;
			params.y = MIN_POS_Y ;
			
			mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			mWindowManager.addView(mBtnHome, params);	
			
			Display display = mWindowManager.getDefaultDisplay();
			// sizeScreen is read once here and bounds every later drag.
			display.getSize(sizeScreen);		
		
			tv_info_move = mBtnHome.findViewById(R.id.tv_info_move) ;
			
			LinearLayout ll_welcome = (LinearLayout)mBtnHome.findViewById(R.id.ll_welcome);
			ll_welcome.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					try {
						goHome();			
					} catch (Exception e) {
						GestionLog.logError("error launchPACKAGE_NAME_FACILOTAB service overlay : "+e.getMessage());
					}
				}
			});
			
			// Returns false on every event, so the touch is not consumed and the view's click
			// handling still runs.
			ll_welcome.setOnTouchListener(new View.OnTouchListener() {
			  private long timeDown ;
			  private int initialX;
			  private int initialY;
			  private float initialTouchX;
			  private float initialTouchY;
			  private float density ;
			  
			  @Override 
			    public boolean onTouch(View v, MotionEvent event) 
			    {
					try {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							canGoHome = true ;
							// density turns the dp thresholds into pixels.
							density = getBaseContext().getResources().getDisplayMetrics().density;
							
							timeDown = GestionDate.getTimeToday();
							// Start positions of the window and of the finger; moves are applied
							// relative to them, so the button follows the finger without jumping.
							initialX = params.x;
							initialY = params.y;
							initialTouchX = event.getRawX();
							initialTouchY = event.getRawY();
							break;
						case MotionEvent.ACTION_UP:
							goHome();
							break;
						
						case MotionEvent.ACTION_MOVE:		
							// Displacement since the touch down.
							
							int X = (int) (event.getRawX() - initialTouchX) ;
							int Y = (int) (event.getRawY() - initialTouchY) ;
							
							// Movement applies once the press is older than 500 ms or the finger
							// has moved past 150 dp on either axis. At density 2, a 100 px move
							// within 300 ms is ignored, while a 301 px move, or any move after 500
							// ms, is applied.
							if(GestionDate.getTimeToday() - timeDown > TIME_UNVALID_CLICK || Math.abs(X) > MOVE_BTN_MIN_STOP_CAN_HOME*density || Math.abs(Y) > MOVE_BTN_MIN_STOP_CAN_HOME*density) {
								// Keeps the window on screen. For example, on a screen 1080 px
								// wide with a view 200 px wide, a target x of 950 becomes 880, and
								// y never goes below 30.
								params.x = Math.min(Math.max(initialX + X, 0), sizeScreen.x - v.getMeasuredWidth()) ;
								params.y = Math.min(Math.max(initialY + Y, MIN_POS_Y), sizeScreen.y - v.getMeasuredHeight()) ;
								
								// Inside the 20 dp dead zone a press that is still a tap does not
								// move the window, so a shaky tap stays a tap.
								if(canGoHome && Math.abs(X) <= MOVE_BTN_MIN*density && Math.abs(Y) <= MOVE_BTN_MIN*density)
									break ;
								// Past the dead zone X and Y cannot both be 0, so this clears
								// canGoHome and the following ACTION_UP does nothing.
								canGoHome = canGoHome && Y == 0 && X == 0 ;	
								mWindowManager.updateViewLayout(mBtnHome, params);	
								// Storing today's marker keeps the drag hint hidden for the rest
								// of the day; the hint is also hidden at once.
								SharedInfosPrefs.setData(DATA_INFO_MOVE_BTN_OK, valueSaveDay, getApplicationContext());
									
								tv_info_move.setVisibility(View.GONE) ;
							}
							break;
						}
					} catch (Exception e) {
						GestionLog.logError("OverlayService.onTouch : "+e.getMessage());
					}
					return false ;
			    }
			});
			ll_welcome.setContentDescription(getString(R.string.accueil));	
			handler.removeCallbacks(rShowBtn);
			// First visibility check after setup, with the same delays as a start command.
			handler.postDelayed(rShowBtn, needShowBtnHome() ? TIME_SHOW_BTN : 100);
		} catch (Exception e) {
			GestionLog.logError("error OverlayService.initializeView : "+e.getMessage());
		}
	}	

	/**
	 * Acts only if the last touch stayed a tap. If the Accueil class is enabled, forceShow is set,
	 * or the stored button type is not the home type, it clears the stored show flag and refreshes
	 * the button. For the home type it also writes "3" to action.txt, then it launches the market
	 * package. Otherwise it starts the HOME intent.
	 */
	private void goHome() {	
		try {
			if(canGoHome) {
				boolean isGoAccueil = needGoAccueil();
				
				if(ManagerPackageInfo.isEnabledClass(getApplicationContext(), "com.bratator.lanceurFacilotabS.Accueil") || forceShow || !isGoAccueil) {	
					setNeedShowBtnHome(false);										
					updateShowBtnHome(true) ;
					if(isGoAccueil) {
						FileHelper.setDataFile(ManageDisk.getPathFile(getApplicationContext(), "action.txt", null, ManageDisk.TFolder.tfDefault), "3", getApplicationContext());
					}// donner en premier plan l'appli FacilotabS
					ManagerPackageInfo.launchPackageName("com.bratator.FacilotabS.market", getApplicationContext()) ;
				} else {
					// FLAG_ACTIVITY_NEW_TASK is needed because an activity started from a service
					// context has no task to join.
					Intent it = new Intent(Intent.ACTION_MAIN);
					it.addCategory(Intent.CATEGORY_HOME);
					it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
					
					ComponentName cnHome = ManagerPackageInfo.getDefaultHome(getApplicationContext()) ;
					GestionLog.log("cnHome = "+cnHome) ;
					// With no default home component the intent stays implicit and the system
					// resolves it.
					if(cnHome != null) {
						it.setComponent(cnHome) ;
					}
					getApplicationContext().startActivity(it);			
				}
			}	
		} catch (Exception e) {
			GestionLog.logError("error OverlayService.goHome : "+e.getMessage());
		}
	}

	/**
	 * Fades the hint out over 3 s after a 5 s delay. The listener then sets it GONE, since the
	 * animation alone only changes how it is drawn.
	 */
	private void activeMaskAlphaTvInfoMove() {
		GestionLog.log("OverlayService.activeMaskAlphaTvInfoMove");
		
		Animation fadeOut = new AlphaAnimation(1, 0);
		fadeOut.setDuration(3000);
		fadeOut.setStartOffset(5000);
		fadeOut.setAnimationListener(new AnimationTvInfoMove());
		tv_info_move.startAnimation(fadeOut);
	}
	
	private class AnimationTvInfoMove implements Animation.AnimationListener {
		
		@Override
		public void onAnimationStart(Animation animation) {
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
			
		@Override
		public void onAnimationEnd(Animation animation) {
			tv_info_move.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Defaults to true: if getData returns null, calling equals throws and the catch keeps true.
	 */
	private boolean needGoAccueil(){
		boolean val = true ;
		try {
			GestionLog.log("OverlayService.needGoAccueil");
			val = SharedInfosPrefs.getData("type_btn_facilotab", getApplicationContext()).equals("type_btn_accueil") ;
		} catch (Exception e) {
			GestionLog.logError("error OverlayService.isGoAccueil : "+e.getMessage());
		}
		return val ;
		
	}
	
	/**
	 * Reposts the visibility check on each file change, with the same delays as a start command.
	 */
	private class EventInfoShowBtnHome implements FileObserverCustom.OnEventFile{

		@Override
		public void onEventFileChange(boolean accessDenied) {
			GestionLog.log("OverlayService.EventInfoShowBtnHome.onEventFileChange") ;
		
			handler.removeCallbacks(rShowBtn);
			handler.postDelayed(rShowBtn, needShowBtnHome() ? TIME_SHOW_BTN : 100);
			
		}
		
	}	
	/**
	 * The stored language is applied before strings are read, so the label and accessibility text
	 * use it. The back type gets the back label; any other or missing type gets the home label.
	 */
	private void prepareTextBtn() {
		try {
			
			setLanguageCurrent() ;
			
			String value = SharedInfosPrefs.getData("type_btn_facilotab", getApplicationContext());
			TextView view = (TextView)mBtnHome.findViewById(R.id.tv_welcome);
			LinearLayout ll_welcome = (LinearLayout)mBtnHome.findViewById(R.id.ll_welcome);
			if(value != null && value.equals("type_btn_back")){
				ll_welcome.setContentDescription(String.format(getString(R.string.prefixe_accessibility_elmt), getString(R.string.txt_btn_back)));
				view.setText(getString(R.string.txt_btn_back)) ;
			} else {
				view.setText(getString(R.string.accueil)) ;
				ll_welcome.setContentDescription(String.format(getString(R.string.prefixe_accessibility_elmt), getString(R.string.accueil)));
			} 
		} catch (Exception e) {
			GestionLog.logError("error OverlayService.prepareTextBtn : "+e.getMessage());
		}
	}
	
	private boolean needShowBtnHome() {
		return SharedInfosPrefs.needShowBtnHome(getApplicationContext()) ;
	}
	private void setNeedShowBtnHome(boolean showBtnHome) {
		StructFacilotab.setInfoBtnHome(showBtnHome, null, getApplicationContext()) ;
	}
	private void updateShowBtnHome(boolean fromBtnAccueil) {
		try {
			// Skips this round after retrying setup. initializeView posts its own check when it
			// succeeds, and rShowBtn's repost keeps retrying when it does not.
			if(mBtnHome == null || tv_info_move == null) {// erreur lors de la dernière initialisation
				initializeView() ;
				return ;
			}	
			((TextView)tv_info_move).setText("") ;
			
			// Shown only if the stored flag is on, canShowBtnHome is true, and either the Accueil
			// class is enabled or forceShow is set.
			if(!needShowBtnHome() || !canShowBtnHome || (!ManagerPackageInfo.isEnabledClass(getApplicationContext(), "com.bratator.lanceurFacilotabS.Accueil") && !forceShow)) {
				mBtnHome.setVisibility(View.GONE) ;
			} else {	
				prepareTextBtn() ;
				// Visibility is read before it is forced on, so the hint can appear only when the
				// button goes from hidden to shown.
				boolean visible = mBtnHome.getVisibility() == View.VISIBLE ;
				mBtnHome.setVisibility(View.VISIBLE) ;
				String value = SharedInfosPrefs.getData(DATA_INFO_MOVE_BTN_OK, getApplicationContext()) ;
				
				// && binds before ||, so the hint stays hidden if the button was moved today or
				// was already visible.
				if(value != null && value.equals(valueSaveDay) || visible)
					tv_info_move.setVisibility(View.GONE) ;
				else {
					tv_info_move.setVisibility(View.VISIBLE) ;
					
					((TextView)tv_info_move).setText(getApplicationContext().getString(R.string.txt_info_move_btn_home)) ;
					activeMaskAlphaTvInfoMove() ;
				}
			}
		} catch (Exception e) {
			// Rebuilds the view, then replaces the check that initializeView posted with one 5 s
			// away.
			initializeView() ;
			handler.removeCallbacks(rShowBtn);
			handler.postDelayed(rShowBtn, 5000);
			GestionLog.logError("error updateShowBtnHome : "+e.getMessage());
		}
	}
	private void setLanguageCurrent() {
		try {
			File f = ManageDisk.getFile(this, "infos.txt", null, ManageDisk.TFolder.tfDefault);
			if(f.exists()) {
				// The info file is a "|"-separated record. Pattern.quote is needed because split
				// takes a regex, and a bare | would split between every character.
				String[] datasStruct = FileHelper.getDatasFile(f, getApplicationContext()).split(Pattern.quote("|"));	
				final Resources resources = getApplicationContext().getResources();
				final Configuration config = resources.getConfiguration();
				// index 10 : langue enregistrée dans le fichier d'infos
				if(!datasStruct[10].equals(config.locale.toString())) {		
					Locale locale = LanguageManager.getLocalFromLocalStr(datasStruct[10]);
					DisplayMetrics dm = resources.getDisplayMetrics();
					config.setLocale(locale);
					// Changes the application's resources in place, so later getString calls
					// return text in the new language.
					resources.updateConfiguration(config, dm);				
				}
			} else {
				GestionLog.logError("error OverlayService.setLanguageCurrent : ! f.exists()");
			}
		} catch (Exception e) {
			GestionLog.logError("error OverlayService.setLanguageCurrent : "+e.getMessage());
		}
	}
}
