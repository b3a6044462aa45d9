/*
 * Plays one audio file passed in by an Intent, on a full-screen page with play/pause, stop, volume
 * and an info-panel toggle. If the file cannot be found, it falls back to an external player.
 * onCreate binds the views, installs touch listeners and builds ManagePlayer, whose player and
 * audio callbacks drive the play button, visualizer and volume bar. onResume finds the file, reads
 * the play-once flag, applies the stored language and starts playback; onPause pauses and resets
 * the volume. The buttons, the seek bar and the player share volume steps 0 to MAX_STEP_SOUND, and
 * every touch goes first through GestionTouch.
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
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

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
import com.bratator.utils.Player.ManagePlayer;
import com.bratator.utils.Storage.ManageDisk;
import com.bratator.utils.components.VerticalSeekBar;
import com.bratator.utils.language.LanguageManager;
import com.chibde.visualizer.LineBarVisualizer;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

public class ViewerAudioActivity  extends BaseSplitActivity {

    /**
     * Number of volume steps above zero. The seek bar maximum, the player's step conversions and
     * the up/down buttons all use it, so the volume runs from step 0 to step 9.
     */
    private static final int MAX_STEP_SOUND = 9;
    private LinearLayout ll_center;
    private LinearLayout ll_loading;
    private LinearLayout ll_volume;
    private LinearLayout btn_accueil;
    private LinearLayout btn_stop;
    private LinearLayout btn_play;
    private LinearLayout btn_screen_size;
    private LinearLayout ll_infos;
    private TextView tv_title;
    private ImageView iv_play;
    private ImageView iv_stop;
    private TextView tv_play;
    private TextView tv_screen_size;

    //la vue recevant la vidéo
    private FrameLayout fl_video;
    //le gestionnaire de lecture
    private ManagePlayer managePlayer;

    // chemin du fichier audio à lire
    private String pathAudio;

    /**
     * When true, the activity finishes as soon as the player reports a stop, and the info panel
     * starts hidden. Stop, pause or a panel toggle by the user sets it back to false, so later
     * stops leave the screen open.
     */
    private boolean isPlayOnce = false;
    /**
     * Intent extra read in onResume. A string value of "1" turns play-once on and any other string
     * turns it off. A missing key or a null value leaves the flag as it was.
     */
    public static final String KEY_PLAY_ONCE = "play_once";

    private LineBarVisualizer audioView;

    private TextView tv_resume;

    private ImageView iv_screen_size;
    private Button btn_back;


    /**
     * Created in onCreate before the other views are looked up. dispatchTouchEvent calls it for
     * every event, so it must exist before the first touch.
     */
    private GestionTouch gestionTouch;

    private VerticalSeekBar sb_volume;

    private ImageButton ib_up_sound;
    private ImageButton ib_down_sound;

    //le gestionnaire d'interface
    private ManagerInterface mi;

    //boite de dialogue d'erreur
    private Dialog msgError = null;

    /**
     * Closes the screen on the first finger-down on the back button. It returns false for every
     * other action, so move and up events are not consumed.
     */
    private class TouchBack implements  View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                ViewerAudioActivity.this.finish();
                return true;
            }
            return false;
        }
    }

    /**
     * Writes "3" into action.txt in the default folder, then launches the market package and
     * finishes. The file write comes before both the launch and the finish.
     */
    private class TouchHome implements  View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                FileHelper.setDataFile(ManageDisk.getPathFile(ViewerAudioActivity.this, "action.txt" , null, ManageDisk.TFolder.tfDefault), "3", ViewerAudioActivity.this);
                ManagerPackageInfo.launchPackageName("com.bratator.FacilotabS.market", ViewerAudioActivity.this);
                ViewerAudioActivity.this.finish();
                return true;
            }
            return false;
        }
    }

    /**
     * Clears play-once before stopping, so an OnStop reported by the player resets the buttons to
     * their play form instead of closing the activity.
     */
    private class TouchStop implements  View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                if (managePlayer != null) {
                    isPlayOnce = false;
                    managePlayer.stopAudio();
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Chooses the action from the player's current state. While playing it pauses and clears
     * play-once. Otherwise it resumes and swaps the icon, label and accessibility text to their
     * pause form at once, without waiting for OnStart.
     */
    private class TouchPlay implements  View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                if (managePlayer != null) {
                    if (managePlayer.isPlaying()) {
                        isPlayOnce = false;
                        managePlayer.pauseAudio();
                    } else {
                        managePlayer.playAudio();
                        iv_play.setImageDrawable(ManagerInterface.getDrawableFromAttrId(R.attr.btn_params_pause, ViewerAudioActivity.this));
                        tv_play.setText(ManagerInterface.getStringFromId(R.string.btn_pause_txt, ViewerAudioActivity.this));
                        btn_play.setContentDescription(ManagerInterface.getStringFromId(R.string.txt_info_pause_video, ViewerAudioActivity.this));
                    }
                }
                return true;
            }
            return false;
        }
    }

    /**
     * The visibility of ll_center serves as the panel state. VISIBLE means the panel is shown, so
     * a tap hides it; INVISIBLE or GONE means a tap shows it.
     */
    private class TouchSizeScreen implements  View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                if (managePlayer != null) {
                    isPlayOnce = false;
                    if(ll_center.getVisibility() == View.VISIBLE) {
                        hideInfos();
                    } else {
                        showInfos();
                    }

                }
                return true;
            }
            return false;
        }
    }
    /**
     * Raises the volume by four steps, capped at the maximum. For example, step 7 gives min(11, 9)
     * = 9, and step 3 gives 7. The seek bar is not touched here; it follows the
     * OnAudioVolumeUpdate callback.
     */
    private class TouchUpSound implements  View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                managePlayer.setVolumeStep(Math.min(managePlayer.getVolumeAudioStep(MAX_STEP_SOUND) + 4 , MAX_STEP_SOUND), MAX_STEP_SOUND);
                return true;
            }
            return false;
        }
    }

    /**
     * Lowers the volume by one step from the step the player currently reports. For example, step
     * 5 gives 4.
     */
    private class TouchDownSound implements  View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                managePlayer.setVolumeStep(Math.min(managePlayer.getVolumeAudioStep(MAX_STEP_SOUND) - 1, MAX_STEP_SOUND), MAX_STEP_SOUND);
                return true;
            }
            return false;
        }
    }

    private class OnEventPlayer implements ManagePlayer.OnEventPlayer {
        /**
         * Runs when playback begins. It hides the loading block and the resume text, shows the
         * volume controls and visualizer, and sets the play button to its pause form.
         */
        @Override
        public void OnStart() {
            tv_resume.setVisibility(View.GONE);
            ll_volume.setVisibility(View.VISIBLE);
            ll_loading.setVisibility(View.GONE);
            audioView.setVisibility(View.VISIBLE);
            iv_play.setImageDrawable(ManagerInterface.getDrawableFromAttrId(R.attr.btn_params_pause, ViewerAudioActivity.this));
            tv_play.setText(ManagerInterface.getStringFromId(R.string.btn_pause_txt, ViewerAudioActivity.this));
            btn_play.setContentDescription(ManagerInterface.getStringFromId(R.string.txt_info_pause_video, ViewerAudioActivity.this));
        }

        /**
         * Progress ticks are ignored, so the screen never shows a position or duration.
         */
        @Override
        public void OnPlaying(long current, long duration) {
        }

        /**
         * Shows the resume text and hides the volume block and visualizer with INVISIBLE rather
         * than GONE, so the layout keeps their space.
         */
        @Override
        public void OnPause() {
            tv_resume.setVisibility(View.VISIBLE);
            ll_volume.setVisibility(View.INVISIBLE);
            audioView.setVisibility(View.INVISIBLE);
            iv_play.setImageDrawable(ManagerInterface.getDrawableFromAttrId(R.attr.btn_params_play, ViewerAudioActivity.this));
            tv_play.setText(ManagerInterface.getStringFromId(R.string.btn_lecture, ViewerAudioActivity.this));
            btn_play.setContentDescription(ManagerInterface.getStringFromId(R.string.txt_info_play_video, ViewerAudioActivity.this));
        }

        /**
         * In play-once mode, the end of playback closes the screen. Otherwise the same idle state
         * as OnPause is shown, with the button back in its play form.
         */
        @Override
        public void OnStop() {
            if(isPlayOnce) {
                ViewerAudioActivity.this.finish();
            } else {
                tv_resume.setVisibility(View.VISIBLE);
                ll_volume.setVisibility(View.INVISIBLE);
                audioView.setVisibility(View.INVISIBLE);
                iv_play.setImageDrawable(ManagerInterface.getDrawableFromAttrId(R.attr.btn_params_play, ViewerAudioActivity.this));
                tv_play.setText(ManagerInterface.getStringFromId(R.string.btn_lecture, ViewerAudioActivity.this));
                btn_play.setContentDescription(ManagerInterface.getStringFromId(R.string.txt_info_play_video, ViewerAudioActivity.this));
            }
        }
    }

    /**
     * Receives raw volume changes and converts them into a step from 0 to MAX_STEP_SOUND for the
     * seek bar. Errors are only logged, and the bar then keeps its last position.
     */
    private class OnEventAudio implements ManageAudio.EventAudio {

        @Override
        public void OnAudioVolumeUpdate(int volume) {
            try {
                GestionLog.log("OnAudioVolumeUpdate : " + volume);
                sb_volume.setProgress(managePlayer.getVolumeAudioStep(volume, MAX_STEP_SOUND));
            } catch (Exception e) {
                GestionLog.logError("ViewerVideoActivity.OnAudioVolumeUpdate : " + e.getMessage());
            }

        }
    }

    private class SeekBarChanged implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        /**
         * The volume is applied only when the finger leaves the bar, never on each progress
         * change. After applying it, the bar is set back to the step the player reports, so it
         * shows the value the player actually holds.
         */
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            GestionLog.log("onStopTrackingTouch : " + seekBar);
            if (managePlayer != null) {
                int val = seekBar.getProgress();
                GestionLog.log("onStopTrackingTouch val : " + val);

                managePlayer.setVolumeStep(val, MAX_STEP_SOUND);
                sb_volume.setProgress(managePlayer.getVolumeAudioStep(MAX_STEP_SOUND));
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }
    }

    //fonction pour ouvertur l'autre viewer
    private class FOpenOtherViewer implements GestionMessage.Function {

        /**
         * Yes action of the missing-file dialog. It opens the store page of the external player
         * package through the analytics manager, then closes this screen.
         */
        @Override
        public void runFunction() {
            ManagerPackageInfo.openMarketApps("org.videolan.vlc", ViewerAudioActivity.this, ViewerAudioActivity.this.getFacilotab().getManagerAnalytics());
            ViewerAudioActivity.this.finish();
        }
    }

    private class FCloseViewer implements GestionMessage.Function {

        /**
         * No and dismiss action of the same dialog; it only closes the activity.
         */
        @Override
        public void runFunction() {
            ViewerAudioActivity.this.finish();
        }
    }

    //gère les touches du layout principal
    private final GestionTouch.OnDispatch onDispatch = new GestionTouch.OnDispatch() {
        // Sends events that GestionTouch passes on back through this activity's
        // dispatchTouchEvent.
        @Override
        public void onDispatchTouchEvent(MotionEvent ev) {
            ViewerAudioActivity.this.dispatchTouchEvent(ev);
        }
    };

    /**
     * Each event is offered to GestionTouch first. A false result means the gesture was consumed;
     * it then counts as user interaction, and full screen is applied again. When the event is let
     * through, or GestionTouch throws, it goes to the normal view hierarchy, except ACTION_CANCEL,
     * which is dropped. The method always returns true, so the window treats every event as
     * handled.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // protection contre les erreurs graphiques
        boolean dispatch = true;

        try {
            dispatch = gestionTouch.processTouch(ev);
            // geste consommé par le gestionnaire : on signale l'interaction
            if(!dispatch) {
                onUserInteraction();
            }
        } catch (Exception e) {
            GestionLog.logError("activity dispatchTouchEvent : " + e.getMessage());
            dispatch = true;
        }

        if(dispatch) {
            if (ev.getAction() != MotionEvent.ACTION_CANCEL) {
                super.dispatchTouchEvent(ev);
            }
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Installed right after super.onCreate, so crashes in the rest of the setup reach this
        // handler too.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandlerActivityGlobal(this, "ViewerVideoActivity.txt", SplashScreen.class));

        //chargement de la vue
        setContentView(R.layout.viewer_audio);

        // Built before any other view is bound, since dispatchTouchEvent relies on it from the
        // first touch.
        gestionTouch = new GestionTouch(this, findViewById(R.id.rl_main), onDispatch);

        fl_video = (FrameLayout)findViewById(R.id.fl_video);

        // initialisation du gestionnaire d'interface
        mi = new ManagerInterface(this, this, fl_video, getFacilotab());
        // suppression du bouton accueil des infos
        StructFacilotab.setInfoBtnHome(false, mi);

        FullScreenMainActivity.setRotationFacilotabSaved(this);

        //mise en plein écran
        activeFullScreen();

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

        tv_resume  = (TextView)findViewById(R.id.tv_resume);
        tv_resume.setVisibility(View.GONE);

        btn_screen_size = (LinearLayout)findViewById(R.id.ll_screen_size);
        btn_screen_size.setOnTouchListener(new TouchSizeScreen());
        iv_screen_size = (ImageView)findViewById(R.id.iv_screen_size);
        tv_screen_size = (TextView)findViewById(R.id.tv_screen_size);

        tv_title = (TextView)findViewById(R.id.tv_title);

        audioView = (LineBarVisualizer)findViewById(R.id.audioView);

        ll_loading = (LinearLayout)findViewById(R.id.ll_loading);
        ll_center = (LinearLayout)findViewById(R.id.ll_center);
        ll_infos = (LinearLayout)findViewById(R.id.ll_infos);

        ll_volume = (LinearLayout)findViewById(R.id.ll_volume);
        ll_volume.setVisibility(View.INVISIBLE);

        ib_up_sound = (ImageButton)findViewById(R.id.ib_up_sound);
        ib_up_sound.setOnTouchListener(new TouchUpSound());

        ib_down_sound = (ImageButton)findViewById(R.id.ib_down_sound);
        ib_down_sound.setOnTouchListener(new TouchDownSound());

        sb_volume = (VerticalSeekBar)findViewById(R.id.sb_volume);
        // The maximum is set before the first setProgress, so the starting step falls within 0 to
        // MAX_STEP_SOUND.
        sb_volume.setMax(MAX_STEP_SOUND);

        //classe permettant de gérer la lecture audio
        managePlayer = new ManagePlayer(this);
        // Both callbacks are registered before playback can start, so the first state and volume
        // events already update the views.
        managePlayer.setOnEventPlayer(new OnEventPlayer());
        managePlayer.setEventAudio(new OnEventAudio());

        sb_volume.setProgress(managePlayer.getVolumeAudioStep(MAX_STEP_SOUND));
        sb_volume.setOnSeekBarChangeListener(new SeekBarChanged());

        audioView.setColor(mi.getColorFromAttrId(R.attr.color_progress));
        audioView.setDensity(70);

        // The visualizer is attached last, after its colour and density are set.
        managePlayer.setVisualizer(audioView);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        // Runs on every return to the foreground. The intent is read again and playback is
        // restarted each time, after onPause paused it. A null intent, a missing file or any
        // exception leads to needLaunchOtherVideoViewer.
        super.onResume();
        try {
            //Send a screen view.
            if (getFacilotab() != null) {
                getFacilotab().getManagerAnalytics().launchApp("com.bratator.FacilotabS.market", "Facilotab", "facilotab_photos");
                getFacilotab().setManagerInterfaceGlobal(mi);
            }

            // The volume is set up here and reset in onPause, so each resume is paired with a
            // reset on pause.
            managePlayer.initVolumeAudio();


            setLanguageCurrent();

            StructFacilotab.setInfoBtnHome(false, mi);
            //mise en plein écran
            activeFullScreen();

            // récupération du fichier audio à lire
            Intent intent = getIntent();
            // test de nullité
            if(intent != null) {
                //récupération du chamin du fichier
                pathAudio = FilesInfosUtils.getFile(this, intent.getData()).getPath();
                // test d'existence
                File f = new File(pathAudio);
                // When the data URI does not lead to an existing file, the path is taken from the
                // extras instead. f is rebuilt so that the check further down tests this second
                // path.
                if(!f.exists()) {
                    pathAudio = FilesInfosUtils.getFile(intent.getExtras()).getPath();
                    f = new File(pathAudio);
                }

                // récupération des bundles
                Bundle extras = intent.getExtras();
                if(extras != null) {
                    //récupération de la clé
                    if(extras.containsKey(KEY_PLAY_ONCE)) {
                        //récupération de la valeur
                        String s = extras.getString(KEY_PLAY_ONCE);
                        if(s != null) {
                            isPlayOnce = s.equals("1");
                        }
                    }
                }

                if(f.exists()) { //cas où le fichier existe
                    // getBaseName drops the folder and the extension, so "/music/song.mp3" shows
                    // as "song" in both the title and the resume text.
                    String fileName = FilenameUtils.getBaseName(f.getName());
                    //couleur de fond suivant le type de fond d'écran
                    if(mi.getAccountCurrent().getParams().getParamsPerso().getTypeFondEcran() < 0) {
                        tv_resume.setBackgroundColor(mi.getColorFromAttrId(R.attr.background_myAdressEmail_photo));
                    } else {
                        tv_resume.setBackgroundColor(mi.getColorFromAttrId(R.attr.background_myAdressEmail_classic));
                    }
                    tv_resume.setText(mi.getFormatString(mi.getStringFromId(R.string.txt_resume_audio),fileName));
                    pathAudio = f.getPath();
                    tv_title.setText(fileName);
                    managePlayer.setFileAudio(pathAudio);

                    // Must follow setFileAudio, because it starts playback straight away.
                    launchFirstStartVideo();
                } else { //cas où le fichier n'existe pas
                    pathAudio = null;
                    GestionLog.logWarning("ViewerVideoActivity.onresume : fichier non trouvé");
                    needLaunchOtherVideoViewer(false);
                }
            }
            else
            {
                GestionLog.logWarning("ViewerVideoActivity.onresume : intent null");
                needLaunchOtherVideoViewer(false);
            }

        } catch (Exception e) {
            GestionLog.logError("ViewerVideoActivity.onresume : " + e.getMessage());
            needLaunchOtherVideoViewer(false);
        }
    }

    @Override
    protected void onPause() {
        // Analytics, pause, volume reset and restoring the home button share one try block, so a
        // failure skips the remaining steps. super.onPause runs outside it and is always reached.
        try {

            if (getFacilotab() != null) {
                getFacilotab().getManagerAnalytics().launchApp("unknown", "unknown", "app_ext");
            }

            managePlayer.pauseAudio();
            //réinitialisation du volume
            managePlayer.resetVolume();

            //on remet le bouton home si nécessaire
            StructFacilotab.setInfoBtnHome(true, mi);
        } catch (Exception e) {
            GestionLog.logError("ViewerVideoActivity.onPause : " + e.getMessage());
            e.printStackTrace();
        }
        super.onPause();

    }

    /**
     * Does not call super, so the back key never closes the screen. It only applies full screen
     * again.
     */
    @Override
    public void onBackPressed() {
        try {
            //on annule le retour classique
            activeFullScreen();
        } catch (Exception e) {
            GestionLog.logError("ViewerVideoActivity.onBackPressed : " + e.getMessage());
        }
    }

    /**
     * Immersive mode without the sticky flag leaves the system bars visible after a swipe. Setting
     * the flags again on every interaction hides them once more. dispatchTouchEvent also calls
     * this for gestures GestionTouch consumes.
     */
    @Override
    public void onUserInteraction() {
        try {
            //à chaque interraction, on remet le mode plein écran
            activeFullScreen();
        } catch (Exception e) {
            GestionLog.logError("ViewerVideoActivity.onUserInteraction : " + e.getMessage());
        }
    }

    /**
     * Recolours only the menu layer of the top bar, and only when the partner defines a menu
     * colour. The casts expect ll_top's background to be a LayerDrawable with a GradientDrawable
     * under background_menu. Any failure is logged, and the colour is then left as it was.
     */
    public void onChangeInterfaceParams()
    {
        try {
            StructPartner structPartner = mi.getPartner();
            if (structPartner != null) {
                if (structPartner.getListParamsInterface() != null)
                {
                    if(structPartner.getListParamsInterface().containsKey(StructPartner.TColorInterface.tpiColorMenu)) {
                        LinearLayout ll_top = (LinearLayout) findViewById(R.id.ll_top);
                        LayerDrawable layers = (LayerDrawable) ll_top.getBackground();
                        GradientDrawable shape = (GradientDrawable) layers.findDrawableByLayerId(R.id.background_menu);
                        int couleur =  structPartner.getListParamsInterface().get(StructPartner.TColorInterface.tpiColorMenu);
                        shape.setColor(couleur);
                    }
                }
            }
        }catch (Exception e) {
            GestionLog.logError("error ViewerVideoActivity.onChangeInterfaceParams : " + e.getMessage());
        }
    }

    /**
     * Reads the DATA column of the first row that the content resolver returns for the URI. The
     * cursor is closed in finally whether the read succeeds or throws. Nothing is caught here, so
     * errors, such as a missing column from getColumnIndexOrThrow, go to the caller.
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
     * The LAYOUT_* flags lay the content out as if the bars were already hidden, so the views do
     * not move when the bars appear or disappear. Because the flags lack the sticky variant, this
     * runs again on resume, on back and on every interaction.
     */
    private void activeFullScreen()
    {
        View decorView = getWindow().getDecorView();
        // Hide both the navigation bar and the status bar.
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * If the external player package is installed, the current path is opened with it and this
     * screen closes. Otherwise a yes/no dialog is shown: yes opens the package's store page, and
     * no or dismissing the dialog closes the screen.
     */
    private void needLaunchOtherVideoViewer(boolean avertissement)
    {
        if(ManagerPackageInfo.isPackageInstalled(this, "org.videolan.vlc"))
        {
            //ouverture de l'application en mode externe
            ManagerPackageInfo.openFileWithApp(pathAudio, "org.videolan.vlc", this, mi.getManagerAnalytics());
            this.finish();
        }
        else {
            // Both maps are keyed by button-position string ids. The first gives each position its
            // label and the second its action, and the dismiss entry makes closing the dialog
            // finish the activity as well.
            Map<Integer, Integer> labelBnts = new HashMap<Integer, Integer>();
            //couple du texte de la boite de dialogue et de la fonction associée
            labelBnts.put(R.string.BTN_POS_RIGHT, R.string.BTN_YES);
            labelBnts.put(R.string.BTN_POS_LEFT, R.string.BTN_NO);
            //liste des fonctions associé aux boutons
            Map<Integer, GestionMessage.Function> listFCT = new HashMap<Integer, GestionMessage.Function>();
            //fonction associée au bouton oui
            listFCT.put(R.string.BTN_POS_RIGHT, new FOpenOtherViewer());
            //fonction associée au bouton no
            listFCT.put(R.string.BTN_POS_LEFT, new FCloseViewer());
            listFCT.put(R.string.BTN_POS_DISMISS, new FCloseViewer());

            msgError = GestionMessage.showAlertDialog(this,
                    32,
                    null,
                    ManagerInterface.getStringFromId(R.string.msg_open_other_viewer_audio_error, this),
                    labelBnts,
                    listFCT, false, null, false);
        }
    }
    //cache les infos
    private void hideInfos() {
        // Switches the toggle button to its small-screen icon and text, hides the centre panel,
        // makes the info bar transparent and removes the top margin of fl_video.
        iv_screen_size.setImageDrawable(ManagerInterface.getDrawableFromAttrId(R.attr.btn_fullscreen_off, ViewerAudioActivity.this));
        tv_screen_size.setText(ManagerInterface.getStringFromId(R.string.btn_normalscreen_txt, ViewerAudioActivity.this));
        btn_screen_size.setContentDescription(ManagerInterface.getStringFromId(R.string.txt_info_audio_small, ViewerAudioActivity.this));
        ll_center.setVisibility(View.INVISIBLE);
        ll_infos.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams layoutParams_fl = (RelativeLayout.LayoutParams) fl_video.getLayoutParams();
        layoutParams_fl.setMargins(0, 0, 0,0);
        RelativeLayout.LayoutParams layoutParams_ll = (RelativeLayout.LayoutParams) ll_infos.getLayoutParams();
        layoutParams_ll.addRule(RelativeLayout.ALIGN_TOP);
        // Setting GONE then VISIBLE requests a new layout pass, so the changed margins and rules
        // take effect right away.
        fl_video.setVisibility(View.GONE);
        fl_video.setVisibility(View.VISIBLE);
        ll_infos.setVisibility(View.GONE);
        ll_infos.setVisibility(View.VISIBLE);
    }

    //affiche les informations
    private void showInfos() {
        // Reverses hideInfos. The toggle shows its full-screen form, the info bar gets its
        // background back, and fl_video is pushed down by the layout_margin_top_fl_diaporama
        // dimension.
        iv_screen_size.setImageDrawable(ManagerInterface.getDrawableFromAttrId(R.attr.btn_fullscreen_on, ViewerAudioActivity.this));
        tv_screen_size.setText(ManagerInterface.getStringFromId(R.string.btn_fullscreen_txt, ViewerAudioActivity.this));
        btn_screen_size.setContentDescription(ManagerInterface.getStringFromId(R.string.txt_info_audio_full, ViewerAudioActivity.this));
        ll_center.setVisibility(View.VISIBLE);
        ll_infos.setBackgroundResource(R.drawable.layout_top_background);
        RelativeLayout.LayoutParams layoutParams_fl = (RelativeLayout.LayoutParams) fl_video.getLayoutParams();
        layoutParams_fl.setMargins( 0, getResources().getDimensionPixelSize(R.dimen.layout_margin_top_fl_diaporama),  0,0 );
        fl_video.setVisibility(View.GONE);
        fl_video.setVisibility(View.VISIBLE);
        ll_infos.setVisibility(View.GONE);
        ll_infos.setVisibility(View.VISIBLE);
    }

    //suivant le lancement, on doit mettre le mode plein écran
    private void launchFirstStartVideo() {
        //lecture unique : infos cachées
        if(isPlayOnce) {
            // The panel state is chosen before playback starts: play-once hides the panel, any
            // other launch shows it. playAudio then runs in both cases.
            hideInfos();
        } else  { //sinon on remet les infos et on lance
            showInfos();
        }
        managePlayer.playAudio();
    }
    /**
     * Resets the text of labels inflated under the previous locale, because updateConfiguration
     * does not change text already on screen. Any lookup failure is logged, and the remaining
     * labels are then skipped.
     */
    private void onLanguageChange() {
        try {
            TextView tv_stop = (TextView)findViewById(R.id.tv_stop);
            tv_stop.setText(R.string.btn_stop_txt);
            TextView tv_welcome = (TextView)findViewById(R.id.tv_welcome);
            tv_welcome.setText(R.string.accueil);
            TextView tv_title2 = (TextView)findViewById(R.id.tv_title2);
            tv_title2.setText(R.string.loading);
            btn_back.setText(R.string.txt_btn_back);
        } catch (Exception e) {
            GestionLog.logError("error ViewerVideoActivity.onLanguageChange : " + e.getMessage());
        }
    }

    /**
     * Reads the display language from infos.txt. The split uses Pattern.quote because split takes
     * a regex, and a bare "|" would match the empty string and split between every character.
     */
    private void setLanguageCurrent() {
        try {
            //Récupération de la langue d'affichage
            File f = ManageDisk.getFile(ViewerAudioActivity.this, "infos.txt", null, ManageDisk.TFolder.tfDefault);
            if(f.exists()) {
                String data = FileHelper.getDatasFile(f, ViewerAudioActivity.this);
                String[] infos = data.split(Pattern.quote("|"));

                Resources res = getApplicationContext().getResources();
                // Change locale settings in the app.
                DisplayMetrics dm = res.getDisplayMetrics();
                Configuration conf = res.getConfiguration();

                // la langue est stockée dans la colonne 10
                if(!infos[10].equals(conf.locale.toString())) {
                    Locale locale = LanguageManager.getLocalFromLocalStr(infos[10]);
                    conf.setLocale(locale);
                    res.updateConfiguration(conf, dm);
                    onLanguageChange();
                }
            }
            else
            {
                GestionLog.logError("error ViewerVideoActivity.setLanguageCurrent : ! f.exists()");
            }


        } catch (Exception e) {
            GestionLog.logError("error ViewerVideoActivity.setLanguageCurrent : " + e.getMessage());
        }
    }
}
