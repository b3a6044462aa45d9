/*
 * Plays one local video file named by the launching intent in a VideoView, with buttons for
 * play/pause, stop, show/hide of the info header and volume, plus a vertical volume bar. onCreate
 * binds the views and touch listeners, and onResume finds the file from the intent data or extras,
 * reads the play-once flag and attaches the MediaPlayer listeners. PrepareListener then hides the
 * loading layout and starts playback through launchFirstStartVideo. A missing file, a playback
 * error or a zero video height reported through info events all lead to
 * needLaunchOtherVideoViewer, which hands the file to an external player package or asks the user
 * what to do. Volume moves on a 0..MAX_STEP_SOUND step scale through ManageAudio, whose callback
 * keeps sb_volume in step.
 */
package com.bratator.FacilotabS;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.bratator.FacilotabS.gestionViews.ManagerInterface;
import com.bratator.FacilotabS.util.StructFacilotab;
import com.bratator.FacilotabS.util.StructPartner;
import com.bratator.utils.FileHelper;
import com.bratator.utils.FilesInfosUtils;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.GestionTouch;
import com.bratator.utils.ManageException.ExceptionHandlerActivityGlobal;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.Player.ManageAudio;
import com.bratator.utils.Storage.ManageDisk;
import com.bratator.utils.components.VerticalSeekBar;
import com.bratator.utils.language.LanguageManager;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

/**
 * ViewerVideoActivity
 * activity qui permet de lire une vodeo.
 */
public class ViewerVideoActivity extends BaseSplitActivity {
	
	// ---------- variables globales ----------------------
	private LinearLayout ll_loading;                        // layout de chargement du fichier video
	/**
	 * Header layout whose background and layout params are swapped by hideInfos and showInfos.
	 */
	private LinearLayout ll_infos;
	/**
	 * Its visibility is the only state TouchSizeScreen reads to choose between hideInfos and
	 * showInfos.
	 */
	private LinearLayout ll_center;
	/**
	 * Frame holding the video. showInfos gives it a top margin from resources, and hideInfos sets
	 * all its margins to 0.
	 */
	private FrameLayout fl_video;
	private Button btn_back;                        // floutton qui permet de revenir en arriere
	private LinearLayout btn_accueil;                       // boutton qui permet de revenir a l'accueil ou au  diaporama
	private LinearLayout btn_stop;                          // boutton qui permet d'arreter la video
	private ImageView iv_stop;                              // icone du boutton qui permet d'arreter la video
	private LinearLayout btn_play;                          // boutton qui permet de lancer l'arret ou la reprise de la video
	private ImageView iv_play;                              // icone du boutton qui permet de lancer l'arret ou la reprise de la video
	/**
	 * Label of the play button, always changed together with iv_play and the button's content
	 * description.
	 */
	private TextView tv_play;
	
	private LinearLayout btn_screen_size;
	private ImageView    iv_screen_size;
	private TextView     tv_screen_size;
	
	/**
	 * Gets every touch first in dispatchTouchEvent and decides whether the views see it.
	 */
	private GestionTouch gestionTouch;
	/**
	 * Gives access to the partner interface params and the analytics manager, and is passed to
	 * setInfoBtnHome.
	 */
	private ManagerInterface mi;
	
	private TextView tv_title;
	private VideoView videoView;                            // zone video
	/**
	 * Created in onCreate. The up/down buttons, the seek bar and the lifecycle volume calls all go
	 * through it.
	 */
	private ManageAudio manageAudio;
	private ImageButton ib_up_sound;
	private ImageButton ib_down_sound;
	/**
	 * Progress runs from 0 to MAX_STEP_SOUND, one unit per volume step.
	 */
	private VerticalSeekBar sb_volume;
	
	/**
	 * Path resolved in onResume. It is set to null when no file exists, before
	 * needLaunchOtherVideoViewer passes it on.
	 */
	private String pathVideo;
	
	/**
	 * Intent extra key. Only the exact string value "1" turns play-once on.
	 */
	public static final String KEY_PLAY_ONCE = "play_once";
	/**
	 * When true, the info header is hidden at start and the activity finishes when the video ends.
	 * It is written only when the extra is present.
	 */
	private boolean isPlayOnce = false;
	
	// ecouteur de redistribution des evenements tactiles
	private final GestionTouch.OnDispatch onDispatch = new GestionTouch.OnDispatch() {
		@Override
		public void onDispatchTouchEvent(MotionEvent event) {
			dispatchTouchEvent(event);
		}
	};
	
	/**
	 * The view hierarchy receives the event only if processTouch returned true or threw, and only
	 * if the action is not ACTION_CANCEL. When processTouch returns false, only onUserInteraction
	 * runs, and the views never see that event.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean processed = true;
		try {
			processed = gestionTouch.processTouch(event);
			//si gestionTouch n'a pas traite l'evenement, on appelle onUserInteraction
			if( !processed )
				onUserInteraction();
		} catch (Exception e) {
			GestionLog.logError("activity dispatchTouchEvent : " + e.getMessage());
			// A failure inside GestionTouch counts as processed, so the event still reaches the
			// views instead of being lost.
			processed = true;
		}
		if (processed && event.getAction() != MotionEvent.ACTION_CANCEL) {
			super.dispatchTouchEvent(event);
		}
		// Returns true on every path, so the event is always reported as consumed.
		return true;
	}
	/**
	 * onCreate
	 * methode appelee lors de l'instanciation de l'activite
	 * @param savedInstanceState objet Bundle
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The uncaught exception handler is installed before any view work, so crashes during
		// setup are already covered.
		super.onCreate(savedInstanceState);
		/*
		 * initialisation de la gestion des exceptions
		 * si une exeption se produit, SplashScreen est appelée
		 */
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandlerActivityGlobal(this, "ViewerVideoActivity.txt", SplashScreen.class));
		// initialisation de l'interface
		setContentView(R.layout.viewer_video);
		// Touch handling wraps the root layout rl_main and routes events back through onDispatch.
		gestionTouch = new GestionTouch(this, findViewById(R.id.rl_main), onDispatch);
		mi = new ManagerInterface(this, this, null, getFacilotab());
		// Passes false here and in onResume, and onPause passes true, so the value is switched
		// back each time the activity leaves the foreground.
		StructFacilotab.setInfoBtnHome(false, mi);
		
		FullScreenMainActivity.setRotationFacilotabSaved(this);
		
		// Also applied again in onResume, on back press and on each user interaction, because
		// system UI visibility flags can be cleared while the activity runs.
		activeFullScreen();
		// instanciations des variables
		btn_back = (Button)findViewById(R.id.btn_back);
		btn_back.setOnTouchListener(new TouchBack());
		
		btn_accueil = (LinearLayout)findViewById(R.id.ll_welcome);
		btn_accueil.setOnTouchListener(new TouchHome());
		btn_stop = (LinearLayout)findViewById(R.id.ll_stop);
		btn_stop.setOnTouchListener(new TouchStop());
		iv_stop = (ImageView)findViewById(R.id.iv_stop);
		btn_play = (LinearLayout)findViewById(R.id.ll_play);
		
		btn_play.setOnTouchListener(new TouchPlay());
		iv_play = (ImageView)findViewById(R.id.iv_play);
		tv_play = (TextView)findViewById(R.id.tv_play);
		
		btn_screen_size = (LinearLayout)findViewById(R.id.ll_screen_size);
		btn_screen_size.setOnTouchListener(new TouchSizeScreen());
		iv_screen_size = (ImageView)findViewById(R.id.iv_screen_size);
		tv_screen_size = (TextView)findViewById(R.id.tv_screen_size);
		
		tv_title = (TextView)findViewById(R.id.tv_title);
		videoView = (VideoView)findViewById(R.id.videoView);
		ll_loading = (LinearLayout)findViewById(R.id.ll_loading);
		ll_center = (LinearLayout)findViewById(R.id.ll_center);
		ll_infos = (LinearLayout)findViewById(R.id.ll_infos);
		fl_video = (FrameLayout)findViewById(R.id.fl_video);
		ib_up_sound = (ImageButton)findViewById(R.id.ib_up_sound);
		ib_up_sound.setOnTouchListener(new TouchUpSound());
		ib_down_sound = (ImageButton)findViewById(R.id.ib_down_sound);
		ib_down_sound.setOnTouchListener(new TouchDownSound());
		sb_volume = (VerticalSeekBar)findViewById(R.id.sb_volume);
		// With a max of 9 the bar has 10 positions, from 0 to 9.
		sb_volume.setMax(MAX_STEP_SOUND);
		
		manageAudio = new ManageAudio(this);
		
		// initialise l'ecouteur pour le changement du volume sonore
		manageAudio.setEventAudio(new OnEventAudio());
		// Current system volume mapped onto the 0..9 step scale.
		sb_volume.setProgress(manageAudio.getVolumeAudioStep(MAX_STEP_SOUND));
		// changement du volume sonore
		sb_volume.setOnSeekBarChangeListener(new SeekBarChanged());
	}
	/**
	 * onStop
	 * method appelee lorsue l'activite s'arrete
	 */
	@Override
	protected void onStop() {
		super.onStop();
	}
	/**
	 * onResume
	 * methode appelee lors du resume sur l'activite
	 */
	@Override
	protected void onResume() {
		super.onResume();
		try {
			if (getFacilotab() != null) {
				// The analytics event is sent only when getFacilotab() is not null. onPause sends
				// the matching leave event.
				getFacilotab().getManagerAnalytics().launchApp("com.bratator.FacilotabS.market", "Facilotab", "facilotab_photos");
			}
			// Paired with resetVolume in onPause.
			manageAudio.initVolumeAudio();
			// May call onLanguageChange when the stored locale differs from the current one.
			setLanguageCurrent();
			
			StructFacilotab.setInfoBtnHome(false, mi);
			
			activeFullScreen();
			
			Intent intent = getIntent();
			if (intent != null) {
				Uri videoUri = intent.getData();
				// First tries the intent data URI. Any exception in this block ends in the catch
				// below, which also offers another viewer.
				pathVideo = FilesInfosUtils.getFile(this, videoUri).getPath();
				
				File file = new File(pathVideo);
				
				// When the data URI does not map to an existing file, the path is taken from the
				// intent extras instead.
				if(file != null && !file.exists()){
					pathVideo = FilesInfosUtils.getFile(intent.getExtras()).getPath();
					file = new File(pathVideo);
				}
				// recuperation du parametre envoye pour la lecture de la video
				Bundle extras = intent.getExtras();
				if (extras != null) {
					if (extras.containsKey(KEY_PLAY_ONCE)) {
						String strCount = extras.getString(KEY_PLAY_ONCE);
						if (strCount != null )
							isPlayOnce = strCount.equals("1");
					}
				}
				
				// The file check only decides whether to play. Playback itself uses the original
				// videoUri, not pathVideo.
				if( file.exists() ) {
					pathVideo = file.getPath();
					tv_title.setText(FilenameUtils.getBaseName(file.getName()));
					videoView.setVideoURI(videoUri);
					videoView.requestFocus();
					// Preparation is asynchronous. Playback starts only from PrepareListener, once
					// the player is ready.
					videoView.setOnPreparedListener(new PrepareListener());
					
					videoView.setOnErrorListener(new ErrorListener());
					
					videoView.setOnCompletionListener(new CompletionListener());
					videoView.setOnInfoListener(new InfoListener());
				}
				else {
					// pathVideo is null here, and that null is what needLaunchOtherVideoViewer
					// receives.
					pathVideo = null;
					GestionLog.logWarning("ViewerVideoActivity.onresume : fichier non trouvé");
					needLaunchOtherVideoViewer(false);
				}
			}
			else {
				GestionLog.logWarning("ViewerVideoActivity.onresume : intent null");
				needLaunchOtherVideoViewer(false);
			}
		} catch (Exception e) {
			GestionLog.logError("ViewerVideoActivity.onresume : " + e.getMessage());
			needLaunchOtherVideoViewer(false);
		}
	}
	
	/**
	 * onPause
	 * methode appelee lors de la mise en pause de l'activite
	 */
	@Override
	protected void onPause() {
		try {
			if (getFacilotab() != null) {
				// Reports the switch away from this screen to analytics with placeholder names.
				getFacilotab().getManagerAnalytics().launchApp("unknown", "unknown", "app_ext");
			}
			// Restores the volume state that initVolumeAudio set up in onResume.
			manageAudio.resetVolume();
			
			StructFacilotab.setInfoBtnHome(true, mi);
		} catch (Exception e) {
			GestionLog.logError("ViewerVideoActivity.onPause : " + e.getMessage());
			e.printStackTrace();
		}
		// super.onPause runs after the local cleanup, even when that cleanup threw and was logged.
		super.onPause();
	}
	
	/**
	 * onBackPressed
	 * Action lorsu'on clique sur la touche retour arriere
	 */
	@Override
	public void onBackPressed() {
		// The back key never finishes the activity. It only applies full screen again, and leaving
		// goes through btn_back or btn_accueil.
		try {
			activeFullScreen();
		} catch (Exception e) {
			GestionLog.logError("ViewerVideoActivity.onBackPressed : " + e.getMessage());
		}
	}
	
	
	/**
	 * Also called from dispatchTouchEvent when GestionTouch keeps an event, so full screen is
	 * applied again on those touches.
	 */
	@Override
	public void onUserInteraction() {
		try {
			activeFullScreen();
		} catch (Exception e) {
			GestionLog.logError("ViewerVideoActivity.onUserInteraction : " + e.getMessage());
		}
	}
	
	/**
	 * Recolors the background_menu layer of ll_top with the partner's tpiColorMenu, and only when
	 * the partner defines that key. It assumes ll_top's background is a LayerDrawable holding a
	 * GradientDrawable with that id. A failed cast is caught and logged.
	 */
	public void onChangeInterfaceParams() {
		try {
			StructPartner partner = mi.getPartner();
			//Couleur du menu superieur
			if (partner != null && partner.getListParamsInterface() != null) {
				if (partner.getListParamsInterface().containsKey(StructPartner.TColorInterface.tpiColorMenu)) {
					LinearLayout ll_top = ((LinearLayout)ViewerVideoActivity.this.findViewById(R.id.ll_top));
					LayerDrawable layerDrawable = (LayerDrawable) ll_top.getBackground();
					GradientDrawable gradientDrawable_menu = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.background_menu);
					gradientDrawable_menu.setColor(partner.getListParamsInterface().get(StructPartner.TColorInterface.tpiColorMenu));
				}
			}
		} catch (Exception e) {
			GestionLog.logError("error ViewerVideoActivity.onChangeInterfaceParams : " + e.getMessage());
		}
	}
	
	/**
	 * Reads the MediaStore DATA column for the given content URI and returns its value from the
	 * first row. The cursor is closed in finally, whether the read succeeds or throws.
	 */
	public static String getRealPathFromURI(Context context, Uri contentUri) {
		
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * passe l'affichage en plein ecran immersif
	 */
	private void activeFullScreen() {
		// The system UI visibility flags are passed as one combined int value.
		getWindow().getDecorView().setSystemUiVisibility(3846);
	}
	
	/**
	 * Top of the volume step scale shared by the seek bar, the buttons and ManageAudio.
	 */
	private final static int MAX_STEP_SOUND = 9;
	
	// --------- classes internes -----------------------------
	/**
	 * classe gérant les touches des boutons
	 */
	
	/**
	 * classe implementant le touch du bouton retour arriere
	 */
	private class TouchBack implements OnTouchListener {
		/**
		 * Acts on ACTION_DOWN, so the activity closes on press, not on release. Other actions
		 * return false and are left to the view.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			// lorque l'on appuie sur le bouton
			if( event.getAction() == MotionEvent.ACTION_DOWN ) {
				ViewerVideoActivity.this.finish();
				
				return true;
			}
			return false;
		}
	}
	
	private class TouchHome implements OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			// lorque l'on appuie sur le bouton
			if( event.getAction() == MotionEvent.ACTION_DOWN ) {
				// Writes the value "3" into action.txt in the default folder before launching the
				// named package and closing this viewer.
				String fileAction = ManageDisk.getPathFile(ViewerVideoActivity.this, "action.txt", null, ManageDisk.TFolder.tfDefault);
				FileHelper.setDataFile(fileAction, "3", ViewerVideoActivity.this);
				ManagerPackageInfo.launchPackageName("com.bratator.FacilotabS.market", ViewerVideoActivity.this);
				ViewerVideoActivity.this.finish();
				return true;
			}
			return false;
		}
	}
	
	/**
	 * classe implementant le touch du bouton d'arret
	 */
	private class TouchStop implements OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			// lorsque l'on appuie sur le bouton
			if( event.getAction() == MotionEvent.ACTION_DOWN ) {
				// Pausing and seeking to 0 rewinds the video, so the next start plays from the
				// beginning.
				if( videoView != null ) {
					videoView.pause();
					videoView.seekTo(0);
				}
				return true;
			}
			return false;
		}
	}
	/**
	 * classe implementant le touch du bouton de pause
	 */
	private class TouchPlay implements OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			// lorque l'on appuie sur le bouton
			if( event.getAction() == MotionEvent.ACTION_DOWN ) {
				if( videoView != null ) {
					// The icon and label show the action the next press will perform. While paused
					// they show play, and while playing they show pause.
					if( videoView.isPlaying() ) {
						videoView.pause();
						iv_play.setImageDrawable(ManagerInterface.getDrawableFromAttrId(R.attr.btn_params_play, ViewerVideoActivity.this));
						tv_play.setText(ManagerInterface.getStringFromId(R.string.btn_lecture, ViewerVideoActivity.this));
						btn_play.setContentDescription(ManagerInterface.getStringFromId(R.string.txt_info_play_video, ViewerVideoActivity.this));
					}
					else {
						videoView.start();
						iv_play.setImageDrawable(ManagerInterface.getDrawableFromAttrId(R.attr.btn_params_pause, ViewerVideoActivity.this));
						tv_play.setText(ManagerInterface.getStringFromId(R.string.btn_pause_txt, ViewerVideoActivity.this));
						btn_play.setContentDescription(ManagerInterface.getStringFromId(R.string.txt_info_pause_video, ViewerVideoActivity.this));
					}
				}
				return true;
			}
			return false;
		}
	}
	
	/**
	 * classe implementant le touch du bouton de passage en plein ecran
	 */
	private class TouchSizeScreen implements OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			// lorque l'on appuie sur le bouton
			if( event.getAction() == MotionEvent.ACTION_DOWN ) {
				if( videoView != null ) {
					// ll_center visible means the header is shown, so a press hides it. Otherwise
					// the press shows it.
					if( ll_center.getVisibility() == View.VISIBLE ) {
						hideInfos();
					}
					else {
						showInfos();
					}
				}
				return true;
			}
			return false;
		}
	}
	/**
	 * classe implementant le touch du bouton d'incrementation du son
	 */
	private class TouchUpSound implements OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			// lorque l'on appuie sur le bouton
			if( event.getAction() == MotionEvent.ACTION_DOWN ) {
				// on incremente la position du curseur
				manageAudio.setVolumeStep(Math.min(manageAudio.getVolumeAudioStep(MAX_STEP_SOUND) + 4, MAX_STEP_SOUND), MAX_STEP_SOUND);
				
				return true;
			}
			return false;
		}
	}
	
	/**
	 * classe implementant le touch du bouton de decrementation du son
	 */
	private class TouchDownSound implements OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			// lorque l'on appuie sur le bouton
			if( event.getAction() == MotionEvent.ACTION_DOWN ) {
				// on decremente la position du curseur
				manageAudio.setVolumeStep(Math.min(manageAudio.getVolumeAudioStep(MAX_STEP_SOUND) - 1, MAX_STEP_SOUND), MAX_STEP_SOUND);
				
				return true;
			}
			return false;
		}
	}
	
	private class OnEventAudio implements ManageAudio.EventAudio {
		@Override
		public void OnAudioVolumeUpdate(int step) {
			try {
				GestionLog.log("OnAudioVolumeUpdate : " + step);
				// met a jour la barre de volume
				sb_volume.setProgress(manageAudio.getVolumeAudioStep(step, MAX_STEP_SOUND));
			} catch (Exception e) {
				GestionLog.logError("ViewerVideoActivity.OnAudioVolumeUpdate : " + e.getMessage());
			}
		}
	}
	
	private class SeekBarChanged implements SeekBar.OnSeekBarChangeListener {
		/**
		 * Progress changes during a drag are ignored. The volume changes only when the user
		 * releases the bar.
		 */
		@Override
		public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			GestionLog.log("onStopTrackingTouch : " + seekBar);
			if (manageAudio != null) {
				int val = seekBar.getProgress();
				GestionLog.log("onStopTrackingTouch val : " + val);
				manageAudio.setVolumeStep(val, MAX_STEP_SOUND);
				// Reads the step back from ManageAudio after setting it, so the bar matches the
				// volume actually applied.
				sb_volume.setProgress(manageAudio.getVolumeAudioStep(MAX_STEP_SOUND));
			}
		}
	}
	
	// ------------- fonctions privees --------------------------
	
	/**
	 * needLaunchOtherVideoViewer
	 * description:
	 *          methode appelee lorsue le lecteur de video n'est pas apte a lire le format de la video
	 * @param isplay
	 * 	boolean pour savoir si la video est en lecture ou non
 	 */
	private Dialog msgError = null;
	/**
	 * If the external player package is installed, it opens pathVideo there and finishes.
	 * Otherwise it shows a dialog whose right button opens that package's store page, while the
	 * left button or a dismiss closes the viewer. The dialog is kept in msgError, so InfoListener
	 * can dismiss it if the video later reports a height.
	 */
	private void needLaunchOtherVideoViewer(boolean isplay) {
		if (ManagerPackageInfo.isPackageInstalled(this, "org.videolan.vlc")) {
			ManagerPackageInfo.openFileWithApp(pathVideo, "org.videolan.vlc", this, mi.getManagerAnalytics());
			finish();
		} else {
			Map<Integer, Integer> buttons = new HashMap<>();
			// Keys are button position string ids, and values are the label string ids shown at
			// those positions.
			buttons.put(R.string.BTN_POS_RIGHT, R.string.BTN_YES);
			buttons.put(R.string.BTN_POS_LEFT, R.string.BTN_NO);
			
			Map<Integer, GestionMessage.Function> functions = new HashMap<>();
			functions.put(R.string.BTN_POS_RIGHT, new FOpenOtherViewer());
			functions.put(R.string.BTN_POS_LEFT, new FCloseViewer());
			// Dismissing the dialog has the same effect as answering no: the viewer closes.
			functions.put(R.string.BTN_POS_DISMISS, new FCloseViewer());
			
			msgError = GestionMessage.showAlertDialog(this,
					32,
					null,
					ManagerInterface.getStringFromId(R.string.msg_open_other_viewer_video_error, this),
					buttons,
					functions,
					false, null, false);
		}
		
	}
	
	/**
	 * Masque les informations au debut de la video et passage en plein ecran si necessaire
	 */
	private void hideInfos() {
		// Switches the size button to its "normal screen" state and hides ll_center with
		// INVISIBLE, which keeps its layout space.
		iv_screen_size.setImageDrawable(ManagerInterface.getDrawableFromAttrId(R.attr.btn_fullscreen_off, this));
		tv_screen_size.setText(ManagerInterface.getStringFromId(R.string.btn_normalscreen_txt, this));
		btn_screen_size.setContentDescription(ManagerInterface.getStringFromId(R.string.txt_info_video_small, this));
		ll_center.setVisibility(View.INVISIBLE);
		
		ll_infos.setBackgroundColor(Color.TRANSPARENT);
		
		RelativeLayout.LayoutParams fl_params = (RelativeLayout.LayoutParams) fl_video.getLayoutParams();
		// Removes the top margin that showInfos sets, so the video frame starts at the top.
		fl_params.setMargins(0, 0, 0, 0);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)ll_infos.getLayoutParams();
		params.addRule(RelativeLayout.ALIGN_TOP);
		
		// Toggling visibility asks for a new layout, so the changed layout params take effect
		// right away.
		fl_video.setVisibility(View.GONE);
		fl_video.setVisibility(View.VISIBLE);
		
		ll_infos.setVisibility(View.GONE);
		ll_infos.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Affiche les informations au debut de la video et reduit la video durant les informations au debut de la video si necessaire
	 */
	private void showInfos() {
		// The reverse of hideInfos: it restores the fullscreen icon and label, the center panel
		// and the header background.
		iv_screen_size.setImageDrawable(ManagerInterface.getDrawableFromAttrId(R.attr.btn_fullscreen_on, this));
		tv_screen_size.setText(ManagerInterface.getStringFromId(R.string.btn_fullscreen_txt, this));
		btn_screen_size.setContentDescription(ManagerInterface.getStringFromId(R.string.txt_info_video_full, this));
		ll_center.setVisibility(View.VISIBLE);
		
		ll_infos.setBackgroundResource(R.drawable.layout_top_background);
		RelativeLayout.LayoutParams fl_params = (RelativeLayout.LayoutParams) fl_video.getLayoutParams();
		// The top margin from layout_margin_top_fl_diaporama pushes the video below the shown
		// header.
		fl_params.setMargins(0, getResources().getDimensionPixelSize(R.dimen.layout_margin_top_fl_diaporama), 0, 0);
		
		fl_video.setVisibility(View.GONE);
		fl_video.setVisibility(View.VISIBLE);
		
		ll_infos.setVisibility(View.GONE);
		ll_infos.setVisibility(View.VISIBLE);
	}
	
	/**
	 * launchFirstStartVideo
	 * lance la video au lancement de l'activite.
	 */
	private void launchFirstStartVideo() {
		// The pause icon is set before start because playback is about to begin, so the button
		// offers pause first.
		iv_play.setImageDrawable(ManagerInterface.getDrawableFromAttrId(R.attr.btn_params_pause, this));
		tv_play.setText(ManagerInterface.getStringFromId(R.string.btn_pause_txt, this));
		btn_play.setContentDescription(ManagerInterface.getStringFromId(R.string.txt_info_pause_video, this));
		
		// Play-once videos start with the header hidden. Other videos start with it shown.
		if (isPlayOnce) {
			hideInfos();
		}
		else {
			showInfos();
		}
		videoView.start();
	}
	
	/**
	 * onLanguageChange
	 * description:
	 *      change le language de l'application
	 */
	private void onLanguageChange() {
		// Views already inflated keep the old strings, so the visible texts are set again after
		// the locale changes.
		try {
			((TextView) findViewById(R.id.tv_stop)).setText(R.string.btn_stop_txt);
			((TextView) findViewById(R.id.tv_welcome)).setText(R.string.accueil);
			((TextView) findViewById(R.id.tv_title2)).setText(R.string.loading);
			btn_back.setText(R.string.txt_btn_back);
		} catch (Exception e) {
			GestionLog.logError("error ViewerVideoActivity.onLanguageChange : " + e.getMessage());
		}
	}
	
	private void setLanguageCurrent() {
		try {
			// Field 10 of infos.txt, split on a literal "|", holds the wanted locale string.
			// Pattern.quote is needed because a bare | is regex alternation. A file with fewer
			// than 11 fields, such as "a|b", throws on params[10], and the catch logs it.
			File f = ManageDisk.getFile(this, "infos.txt", null, ManageDisk.TFolder.tfDefault);
			if (f.exists()) {
				String[] params = FileHelper.getDatasFile(f, getApplicationContext()).split(Pattern.quote("|"));
				Resources resources = getApplicationContext().getResources();
				Configuration config = resources.getConfiguration();
				// The configuration is updated only when the stored locale differs from the
				// current one, which avoids needless text refreshes.
				if (!params[10].equals(config.locale.toString())) {
					Locale locale = LanguageManager.getLocalFromLocalStr(params[10]);
					DisplayMetrics displayMetrics = resources.getDisplayMetrics();
					config.setLocale(locale);
					resources.updateConfiguration(config, displayMetrics);
					onLanguageChange();
				}
			} else {
				GestionLog.logError("error ViewerVideoActivity.setLanguageCurrent : ! f.exists()");
			}
		} catch (Exception e) {
			GestionLog.logError("error ViewerVideoActivity.setLanguageCurrent : " + e.getMessage());
		}
	}
	
	/**
	 * onCompletionListener
	 * description:
	 *      sur la fin de la lecture de la video
	 */
	private class CompletionListener implements MediaPlayer.OnCompletionListener {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// Play-once ends the activity. Otherwise the controls return to play and the video
			// rewinds to 0, ready to play again.
			if (isPlayOnce){
				finish();
			}
			else {
				iv_play.setImageDrawable(ManagerInterface.getDrawableFromAttrId(R.attr.btn_params_play, ViewerVideoActivity.this));
				tv_play.setText(ManagerInterface.getStringFromId(R.string.btn_lecture, ViewerVideoActivity.this));
				btn_play.setContentDescription(ManagerInterface.getStringFromId(R.string.txt_info_play_video, ViewerVideoActivity.this));
				videoView.pause();
				videoView.seekTo(0);
			}
		}
	}
	/**
	 * prepareListener
	 * description:
	 *      cache le chargement et lance la video une fois prete
	 */
	
	private class PrepareListener implements MediaPlayer.OnPreparedListener {
		@Override
		public void onPrepared(MediaPlayer mp) {
			// The loading layout is hidden first, and the screen stays on during playback before
			// launchFirstStartVideo starts the video.
			ll_loading.setVisibility(View.GONE);
			mp.setScreenOnWhilePlaying(true);
			launchFirstStartVideo();
		}
	}
	
	
	private class InfoListener implements MediaPlayer.OnInfoListener {
		/**
		 * Pending zero-height check, kept so that a later info event can cancel it.
		 */
		private RShowMessageError rShowMessageError = null;
		private Handler handler = new Handler();
		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			// Each info event cancels the pending check, so only the latest event's state counts
			// after its 3000 ms delay.
			if( rShowMessageError != null ) {
				handler.removeCallbacks(rShowMessageError);
				rShowMessageError = null;
			}
			
			// sans hauteur video, on propose un autre lecteur apres un delai
			if (mp.getVideoHeight() == 0) {
				rShowMessageError = new RShowMessageError(mp.isPlaying());
				handler.postDelayed(rShowMessageError, 3000);
			} else if (msgError != null && msgError.isShowing()) {
				GestionMessage.forceDismiss(msgError);
				msgError = null;
			}
			
			// Returning false leaves the info event unhandled for any other processing.
			return false;
		}
		
		private class RShowMessageError implements Runnable {
			/**
			 * Playing state captured when the check was scheduled, not when it runs.
			 */
			private boolean isplay;
			public RShowMessageError(boolean isplay) {
				this.isplay = isplay;
			}
			@Override
			public void run() {
				// Pauses first and resets the controls to play before offering another viewer.
				videoView.pause();
				iv_play.setImageDrawable(ManagerInterface.getDrawableFromAttrId(R.attr.btn_params_play, ViewerVideoActivity.this));
				tv_play.setText(ManagerInterface.getStringFromId(R.string.btn_lecture, ViewerVideoActivity.this));
				btn_play.setContentDescription(ManagerInterface.getStringFromId(R.string.txt_info_play_video, ViewerVideoActivity.this));
				
				needLaunchOtherVideoViewer(isplay);
			}
		}
	}
	
	/**
	 * errorListerner
	 * description:
	 * 	recuperation d'une erreur lors de la lecture de la video et proposition d'un autre lecteur
	 */
	private class ErrorListener implements MediaPlayer.OnErrorListener {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// isPlaying is read before pause, so the value passed reflects the state at the error.
			// Returning true marks the error as handled, so the MediaPlayer does not go on to call
			// OnCompletionListener.
			needLaunchOtherVideoViewer(mp.isPlaying());
			videoView.pause();
			
			return true;
		}
	}
	
	private class FOpenOtherViewer implements GestionMessage.Function {
		@Override
		public void runFunction() {
			// Opens the store page for the external player package, then closes the viewer.
			ManagerPackageInfo.openMarketApps("org.videolan.vlc", ViewerVideoActivity.this, getFacilotab().getManagerAnalytics());
			finish();
		}
	}
	
	private class FCloseViewer implements GestionMessage.Function {
		@Override
		public void runFunction() {
			// Shared by the no button and the dismiss action, both of which just close the viewer.
			finish();
		}
	}
}
