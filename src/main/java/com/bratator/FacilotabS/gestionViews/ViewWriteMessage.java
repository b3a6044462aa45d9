/*
 * Drives the message-writing screen: a chooser between typing and recording, a text editor with an
 * optional subject, a recipients header, a side panel of attachments and links, and controls to
 * record and play back audio. prepareInteraction binds every view and listener once. setDataView
 * stores the incoming message, recipients and status, and flags a reload. prepareActionView then
 * consumes that flag and picks which panel to show from the account rights and any existing text
 * or recording, builds the side panel on a background thread and arms the draft timer. The text
 * watchers copy each edit into the shared messageCurrent and push the draft save back by two
 * seconds on the main-thread handler. Sending goes through prepareMsgCurrent(true), which may copy
 * the recording into the cache and attach it before the message is handed on.
 */
package com.bratator.FacilotabS.gestionViews;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bratator.FacilotabS.FullScreenMainActivity;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.gestionViews.ManagerInterface.TShowView;
import com.bratator.FacilotabS.util.Contact.StructContact;
import com.bratator.FacilotabS.util.GestionDatasMessage;
import com.bratator.FacilotabS.util.Mail.StructAccountMail;
import com.bratator.FacilotabS.util.Mail.StructDataMessage;
import com.bratator.FacilotabS.util.Mail.StructMessage;
import com.bratator.FacilotabS.util.StructItemDataMessage;
import com.bratator.FacilotabS.util.StructPartner;
import com.bratator.FacilotabS.util.StructPartner.TColorInterface;
import com.bratator.utils.FileHelper;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.KeyboardUtil;
import com.bratator.utils.LoadSmoothLargeText;
import com.bratator.utils.ManageRecorder;
import com.bratator.utils.Player.ManagePlayer;
import com.bratator.utils.Storage.ManageDisk;
import com.bratator.utils.components.CustomEditText;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * setDataView sets needReloadDatas and prepareActionView consumes it, so data must be delivered
 * before the view is shown for the panels to be rebuilt; prepareInteraction must succeed first,
 * since the other methods use the views it binds.
 */
public class ViewWriteMessage implements InterfaceViews{
	/**
	 * Selects which message field a TextWatcherMessage writes into: the subject or the body.
	 */
	private enum TEdit {
		teSubject,
		teMsg
	}

	/**
	 * Stages the background attachment builder posts to the UI thread; only tpsStart and tpsEnd
	 * change the interface, and any other value falls to the default branch.
	 */
	private enum TPrepareStat {
		tpsStart,
		tpsStep1,
		tpsEnd
	}

	/**
	 * Type keys that setDataView accepts; each DatasView passed in carries one of these as its
	 * type.
	 */
	public enum TDataWriteMessage{
		tdwmInfoMessageCurrent,
		tdwmSelectedContacts,
		tdwmDataMessage,
		tdwmCursorEndMsg
	}
	
	/**
	 * Active composition panel; ttmNull means the chooser between typing and recording is on
	 * screen.
	 */
	public enum TTypeMessage{
		ttmNull,
		ttmWriteMessage,
		ttmRecordMessage
	}
	
	/**
	 * Origin of the message; tsmAssistance replaces the recipients with one support contact, and
	 * any status other than tsmNormal turns the recipient button into a back button.
	 */
	public enum TStatutMessage{
		tsmNormal,
		tsmAssistance,
		tsmContact
	}
	
	/**
	 * Callback that OnScrollChange fires when a scroll started by an arrow button reaches the top
	 * or the bottom.
	 */
	public interface OnEventMove {
		public void onStop();
	}
	
	private ManagerInterface mi = null;
	
	/**
	 * Upper end of the volume scale; the seek bar and the volume buttons use steps 0 to 9, ten
	 * positions.
	 */
	private static final int MAX_STEP_SOUND=9;
	/**
	 * Delay in milliseconds before the "sending" dialog is dismissed automatically.
	 */
	private static final int TIME_DELAY_HIDE_MSG_SENDING = 2000;
	/**
	 * Draft is saved this many milliseconds after the last edit; every edit re-arms the timer, so
	 * a burst of typing produces a single save.
	 */
	private static final int TIME_DELAY_SAVE_DRAFT = 2000;
	
	/**
	 * Fallback address for the assistance contact when the partner has no email.
	 */
	private final String MAIL_SUPPORT = "support@mail.example";
	/**
	 * Key passed to mi.canClick and mi.setCanClick so the record buttons have a click lock
	 * separate from the general one.
	 */
	private final String KEY_CLICK_BUTTON = "KEY_BTN_RECORD_";
	
	//view message
	private View viewWriteMessage = null;
	private CustomEditText et_content_message = null;
	private CustomEditText et_subject_message = null;
	private TextView tv_subject_message = null;
	private TextView tv_recipients = null;
	private TextView tv_title_record_message = null;
	private TextView tv_title_record_audio = null;
	private TextView tv_title_select_type_message = null;
	
	
	private LinearLayout ll_welcome = null;
	private LinearLayout ll_content_message = null;
	private LinearLayout ll_subject_message = null;
	private LinearLayout ll_all_content_msg = null;
	private LinearLayout ll_choice_type_message = null;
	private LinearLayout ll_record_message = null;
	private LinearLayout ll_info_right = null;
	private LinearLayout ll_updown = null;
	private LinearLayout ll_btn_up = null;
	private LinearLayout ll_btn_down = null;
	private LinearLayout ll_pj = null;
	private LinearLayout ll_manage_sound = null;
	private LinearLayout ll_send_record_message = null;
	
	private ImageButton ib_up = null;
	private ImageButton ib_down = null;
	private ScrollView sv_all_content = null;
	private ScrollView sv_content_message = null;
	
	private Button btn_change_recipient = null;
	private Button btn_select_photos = null;
	private Button btn_send_message = null;
	private Button btn_send_message2 = null;
	private Button btn_write_a_message = null;
	private Button btn_record_a_vocal_message = null;
	private Button b_start_stop_record = null;
	private Button b_play_stop_audio = null;
	private Button b_restart_record = null;
	private Button ib_down_sound = null;
	private Button ib_up_sound = null;
	private SeekBar sb_volume = null;
	
	
	private TextView tv_send_record_message = null;
	private ImageView iv_start_pause_record = null;
	private ImageView iv_recoding_amplitude = null;
	
	/**
	 * Set through tdwmInfoMessageCurrent; it decides the recipient button label and what that
	 * button does.
	 */
	private TStatutMessage typeMsgCurrent = TStatutMessage.tsmNormal;
	
	/**
	 * Pending request to open the keyboard; prepareShowKeyboard clears it only once the content
	 * panel is visible, so a request made while the chooser is shown waits.
	 */
	private Boolean showKeyboard = false;
	/**
	 * Whether the keyboard is meant to be open; layout listeners use it to reopen the keyboard
	 * after a relayout, and it is cleared whenever the screen hides the keyboard.
	 */
	private Boolean keyboardIsShow = false;
	
	/**
	 * One-shot layout listeners: each removes itself in its first callback and is added again
	 * whenever a new layout pass must be handled.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener updateInterfaceListener;
	private ViewTreeObserver.OnGlobalLayoutListener updateEditViewListener;
	
	/**
	 * Recipients; this instance is created once and later cleared and refilled, and it is the list
	 * handed to contact selection, draft saving and sending.
	 */
	private List<StructContact> listSelected = null;
	/**
	 * Message being composed, shared by the text watchers, the draft runnable, the side-panel
	 * builder and the send path.
	 */
	private StructMessage messageCurrent = null;
	private GestionDatasMessage gdm = null;
	
	/**
	 * Pixels moved by each animated scroll step of the arrow buttons.
	 */
	private final int MOVE_SCROLL = 15; 

	/**
	 * Background builder currently filling the side panel; prepareMsgDatas replaces it.
	 */
	private PrepareInterfaceInfoMessage piim = null;
	/**
	 * Progressive loader for long bodies; it is cancelled before new text is set, and
	 * OnActionLoadMsg clears it when loading ends.
	 */
	private LoadSmoothLargeText ltv = null;
	
	/**
	 * Set when setDataView receives a StructMessage; prepareActionView rebuilds the panels only
	 * while it is true and then resets it.
	 */
	private boolean needReloadDatas = false;
	private TextWatcherMessage twMessage = null;
	private TextWatcherMessage twSubject = null;
		
	/**
	 * Caret positions restored when the keyboard is reopened; the watchers update them on each
	 * edit and sending or going home resets them to zero.
	 */
	private int cursorPosMsg = 0;
	private int cursorPosSubject = 0;
	/**
	 * One-shot flag from tdwmCursorEndMsg; the next prepareMsgContent moves the body caret to the
	 * end and clears it.
	 */
	private boolean goToEndMsg = false;
	private TTypeMessage tTypeMessageCurr = TTypeMessage.ttmNull;
	
	/**
	 * Dialog shown while a message is sent; rHideMsgSending dismisses it and clears the field.
	 */
	private Dialog msg_sending = null;
	/**
	 * Bound to the main looper, so runnables posted from the background builder touch views on the
	 * UI thread.
	 */
	private Handler handler = null;
		
	private Runnable rSaveDraft = new RSaveDraft();
	private Runnable rHideMsgSending = new RHideMsgSending();
	
	private ManageRecorder manageRecorder = null;
	private EventRecord eventRecord = null;
	
	/**
	 * Per-account rights, refreshed in each prepareActionView; with both granted the chooser is
	 * offered, with one only that panel opens.
	 */
	private boolean hasAccessWrite = true;
	private boolean hasAccessRecord = true;
	
	/**
	 * Becomes true only after every view is bound; onChangeInterfaceParams does nothing while it
	 * is false.
	 */
	private boolean interactionLoaded=false;
	
	@Override
	public boolean hasInteractionLoaded(){
		return interactionLoaded;
	}
		
	public ViewWriteMessage(ManagerInterface vmi){
		mi = vmi;
		handler = new Handler(Looper.getMainLooper());
	}

	@Override
	public boolean prepareInteraction() {

		try {
			// Any view id missing from this layout, or a wrong cast, throws into the catch below
			// and leaves interactionLoaded false.
			viewWriteMessage = mi.getView(TShowView.tsvWriteMessage);
			
			//preparation des interfaces
			btn_send_message = (Button)viewWriteMessage.findViewById(R.id.btn_send_message);
			btn_send_message2 = (Button)viewWriteMessage.findViewById(R.id.btn_send_message2);
			btn_select_photos = (Button)viewWriteMessage.findViewById(R.id.btn_select_photos);
			btn_change_recipient = (Button)viewWriteMessage.findViewById(R.id.btn_change_recipient);
			// The touch listeners act on ACTION_DOWN; most return false so the button still
			// receives the event.
			btn_change_recipient.setOnTouchListener(new BtnTouchChangeContact());
			btn_write_a_message = (Button)viewWriteMessage.findViewById(R.id.btn_write_a_message);
			btn_write_a_message.setOnTouchListener(new BtnWriteAMessage());
			btn_record_a_vocal_message = (Button)viewWriteMessage.findViewById(R.id.btn_record_a_vocal_message);
			btn_record_a_vocal_message.setOnTouchListener(new BtnRecordAMessage());
			
			b_start_stop_record = (Button)viewWriteMessage.findViewById(R.id.b_start_stop_record);
			b_start_stop_record.setOnTouchListener(new BtnStartPauseRecord());
			b_restart_record = (Button)viewWriteMessage.findViewById(R.id.b_restart_record);
			b_restart_record.setOnTouchListener(new BtnStopRecord());
			b_play_stop_audio = (Button)viewWriteMessage.findViewById(R.id.b_play_stop_audio);
			b_play_stop_audio.setOnTouchListener(new BtnStartStopAudio());
			ib_down_sound = (Button)viewWriteMessage.findViewById(R.id.ib_down_sound);
			ib_down_sound.setOnTouchListener(new BtnDownSound());
			ib_up_sound = (Button)viewWriteMessage.findViewById(R.id.ib_up_sound);
			ib_up_sound.setOnTouchListener(new BtnUpSound());
			sb_volume = (SeekBar)viewWriteMessage.findViewById(R.id.sb_volume);
			sb_volume.setOnSeekBarChangeListener(new SeekBarChanged());
			// Seek bar runs from 0 to MAX_STEP_SOUND, matching the step scale given to the
			// recorder.
			sb_volume.setMax(MAX_STEP_SOUND);
			tv_title_record_message = (TextView)viewWriteMessage.findViewById(R.id.tv_title_record_message);
			tv_title_record_audio = (TextView)viewWriteMessage.findViewById(R.id.tv_title_record_audio);
			tv_send_record_message = (TextView)viewWriteMessage.findViewById(R.id.tv_send_record_message);
			
			tv_title_select_type_message = (TextView)viewWriteMessage.findViewById(R.id.tv_title_select_type_message);
			iv_start_pause_record = (ImageView)viewWriteMessage.findViewById(R.id.iv_start_pause_record);
			iv_recoding_amplitude = (ImageView)viewWriteMessage.findViewById(R.id.iv_recoding_amplitude);
			
			ib_up = (ImageButton)viewWriteMessage.findViewById(R.id.ib_up);
			ll_info_right = (LinearLayout)viewWriteMessage.findViewById(R.id.ll_info_right);
			ll_btn_up = (LinearLayout)viewWriteMessage.findViewById(R.id.ll_up);
			ll_btn_down = (LinearLayout)viewWriteMessage.findViewById(R.id.ll_down);
			ll_pj = (LinearLayout)viewWriteMessage.findViewById(R.id.ll_info_connection);
			ib_down = (ImageButton)viewWriteMessage.findViewById(R.id.ib_down);
			ll_content_message = (LinearLayout)viewWriteMessage.findViewById(R.id.ll_content_message);
			ll_subject_message = (LinearLayout)viewWriteMessage.findViewById(R.id.ll_subject_message);
			ll_all_content_msg = (LinearLayout)viewWriteMessage.findViewById(R.id.ll_all_content_msg);
			ll_choice_type_message = (LinearLayout)viewWriteMessage.findViewById(R.id.ll_choice_type_message);
			ll_record_message = (LinearLayout)viewWriteMessage.findViewById(R.id.ll_record_message);
			ll_updown = (LinearLayout)viewWriteMessage.findViewById(R.id.ll_updown);
			ll_manage_sound = (LinearLayout)viewWriteMessage.findViewById(R.id.ll_manage_sound);
			ll_send_record_message = (LinearLayout)viewWriteMessage.findViewById(R.id.ll_send_record_message);
			ll_welcome = (LinearLayout)viewWriteMessage.findViewById(R.id.ll_welcome);
			ll_welcome.setOnTouchListener(new BtnTouchAccueil());
			ll_welcome.setContentDescription(mi.getFormatString(mi.getStringFromId(R.string.prefixe_accessibility_elmt), mi.getStringFromId(R.string.accueil)));
		
			et_content_message = (CustomEditText)viewWriteMessage.findViewById(R.id.et_content_message);
			et_subject_message = (CustomEditText)viewWriteMessage.findViewById(R.id.et_subject_message);
			tv_subject_message = (TextView)viewWriteMessage.findViewById(R.id.tv_subject_message);
			tv_recipients = (TextView)viewWriteMessage.findViewById(R.id.tv_recipients);
			sv_all_content = (ScrollView)viewWriteMessage.findViewById(R.id.sv_all_content);
			sv_content_message = (ScrollView)viewWriteMessage.findViewById(R.id.sv_content_message);
			OnScrollChange osc = new OnScrollChange();
			// The same OnScrollChange instance goes to both arrow listeners, which register their
			// stop callback on it while they scroll.
			sv_content_message.getViewTreeObserver().addOnScrollChangedListener(osc);
					
			//positionnement des listener
			btn_send_message.setOnTouchListener(new BtnTouchSendMessage());
			btn_send_message2.setOnTouchListener(new BtnTouchSendMessage());
			btn_select_photos.setOnTouchListener(new BtnTouchSelectPhotos());
			// Negative step scrolls toward the top, positive toward the bottom.
			ib_up.setOnTouchListener(new BtnTouchMoveInfos(-MOVE_SCROLL,osc));
			ib_down.setOnTouchListener(new BtnTouchMoveInfos(MOVE_SCROLL,osc));
			
			updateInterfaceListener = new UpdateInterface();
			updateEditViewListener = new UpdateEditView();
			
			et_content_message.setOnFocusChangeListener(new EtFocusChange());
			
			twMessage = new TextWatcherMessage(TEdit.teMsg);
			twSubject = new TextWatcherMessage(TEdit.teSubject);
			// One keyboard listener serves both editors; it only clears keyboardIsShow when the
			// keyboard hides.
			OnEventKeyboardView oekv = new OnEventKeyboardView();
			et_content_message.addTextChangedListener(twMessage);
			et_content_message.setOnEventKeyboardView(oekv);
			et_subject_message.addTextChangedListener(twSubject);
			et_subject_message.setOnEventKeyboardView(oekv);
			
			tv_recipients.setMovementMethod(new ScrollingMovementMethod());
			
			// Created once; setDataView clears and refills this same instance.
			listSelected = new ArrayList<StructContact>();
			// Helper that renders attachment and link items inside ll_info_right in write mode.
			gdm = new GestionDatasMessage(ll_info_right,mi,GestionDatasMessage.TDataMessage.tdmWrite);
			
			eventRecord = new EventRecord();
			// Set before onChangeInterfaceParams because that method returns at once while the
			// flag is false.
			interactionLoaded=true;
			onChangeInterfaceParams();
			
		}catch (Exception e) {
			GestionLog.logError("Error ViewWriteMessage.prepareInteraction : "+e.getMessage());
		}
		
		return interactionLoaded;
	}

	@Override
	public boolean prepareActionView() {

		try {
			
			//on retire les listener
			et_content_message.removeTextChangedListener(twMessage);
			et_subject_message.removeTextChangedListener(twSubject);
			
			if(mi.getAccountCurrent().getParams().getParamsPerso().isShowSublectMail())
				ll_subject_message.setVisibility(View.VISIBLE);
			else
				ll_subject_message.setVisibility(View.GONE);
			
			// A negative wallpaper type selects the photo-background colour; zero or more selects
			// the classic one.
			if(mi.getAccountCurrent().getParams().getParamsPerso().getTypeFondEcran()<0)
				tv_subject_message.setBackgroundColor(mi.getColorFromAttrId(R.attr.background_myAdressEmail_photo));
			else
				tv_subject_message.setBackgroundColor(mi.getColorFromAttrId(R.attr.background_myAdressEmail_classic));
			
			//si besoin on affiche le clavier
			if(keyboardIsShow && !mi.isKeyboardShow()){
				showKeyboard=true;
				prepareShowKeyboard();
			}
			
			hasAccessWrite = mi.getAccountCurrent().getParams().getParamsPerso().isAccessWriteMessage();
			hasAccessRecord = mi.getAccountCurrent().getParams().getParamsPerso().isAccessRecordMessage();
			
			// Full rebuild only after setDataView delivered a message.
			if(needReloadDatas){
				
				if(hasAccessRecord){
					//préparations vue enregistrement
					//création si besoin de l'objet current
					if(messageCurrent==null)
						messageCurrent = new StructMessage(mi.getAccountCurrent().getMailNorm(),mi.getContextInterface());
					
					// A recorder is built on every reload, but it replaces the held one only when
					// its file path differs; otherwise the existing instance keeps its recording
					// state and listeners.
					messageCurrent.setMvi(mi.getFacilotab().getMvi());

					ManageRecorder mrNew = new ManageRecorder(mi.getAccountCurrent(),mi.getActivityMain());
					mrNew.setOnEventRecord(eventRecord);
					mrNew.setOnEventAudio(new EventAudio());
					
					//si le fichier d'enregistrement a changé => nouvelle instance
					if(manageRecorder == null || !manageRecorder.getFileRecord().equals(mrNew.getFileRecord()))
						manageRecorder=mrNew;
	
					//nettoyage si besoin des enregistrements
					if(mi.getCurrentView()!=null && mi.getCurrentView()==TShowView.tsvSelectContact){
						manageRecorder.cleanRecord();						
					}else{
						if(manageRecorder.ExistFileRecord())
							tTypeMessageCurr=TTypeMessage.ttmRecordMessage;
					}
	
				}
				
				//types de messages
				if(tTypeMessageCurr == TTypeMessage.ttmNull 
						|| (tTypeMessageCurr == TTypeMessage.ttmWriteMessage && messageCurrent.getText().isEmpty() && messageCurrent.getSubject().isEmpty())
						|| (tTypeMessageCurr == TTypeMessage.ttmRecordMessage && (manageRecorder == null || !manageRecorder.ExistFileRecord()))){
					
					if(hasAccessRecord && hasAccessWrite)
						prepareSelectTypeMessage();
					else{
						if(hasAccessRecord && (tTypeMessageCurr == TTypeMessage.ttmRecordMessage || !hasAccessWrite))
							prepareRecordMessage();
						else
							prepareMsgContent();
					}
						
				}else{
					// Content already exists, so its mode is kept, except that recording falls
					// back to typing when record access is missing.
					if(hasAccessRecord && (tTypeMessageCurr == TTypeMessage.ttmRecordMessage || !hasAccessWrite))
						prepareRecordMessage();
					else
						prepareMsgContent();
				}
				
				// Side panel items are built, the draft timer is armed, then the recipients header
				// is written.
				prepareMsgDatas();
				prepareActiveSaveDraft();
				prepareMsgRecipientsInfos();
			}
			
			//adapte texte destinataire
			if(((float)1 * mi.getSizeText() ) > mi.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_24) * mi.getSizeTextCoef()){
				tv_recipients.setMaxLines(1);
				tv_recipients.setSingleLine(true);
				tv_recipients.setEllipsize(null);
				tv_recipients.setGravity(Gravity.CENTER_VERTICAL);
			}else{
				tv_recipients.setMaxLines(2);
				tv_recipients.setSingleLine(false);
				tv_recipients.setEllipsize(TextUtils.TruncateAt.END);
				tv_recipients.setGravity(Gravity.CENTER_HORIZONTAL);
			}
			
			tv_recipients.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mi.getSizeText());
			// Resets the scroll left by ScrollingMovementMethod so the header starts at its
			// beginning.
			tv_recipients.scrollTo(0, 0);
			
			et_content_message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mi.getSizeText());
			et_subject_message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mi.getSizeText());
			
			// A normal message offers to change the recipients; any other status labels the button
			// as a back action, matching what BtnTouchChangeContact does.
			if(typeMsgCurrent==TStatutMessage.tsmNormal)
				btn_change_recipient.setText(mi.getContextInterface().getResources().getText(R.string.title_change_recipient));
			else{
				if(typeMsgCurrent==TStatutMessage.tsmContact)
					btn_change_recipient.setText(mi.getContextInterface().getResources().getText(R.string.txt_btn_back));
				else
					btn_change_recipient.setText(mi.getContextInterface().getResources().getText(R.string.txt_btn_back));
			}
			
			needReloadDatas=false;
			
			// With the editor visible, the keyboard and compact layout are handled once the next
			// layout pass completes.
			if(ll_all_content_msg.getVisibility() == View.VISIBLE)
				ll_all_content_msg.getViewTreeObserver().addOnGlobalLayoutListener(updateEditViewListener);
			
			et_content_message.addTextChangedListener(twMessage);
			et_subject_message.addTextChangedListener(twSubject);
			
		} catch (Exception e) {
			GestionLog.logError("error ViewWriteMessage.prepareActionView : "+e.getMessage());
		}
		
		// Outside the try, so editor sizing runs on the next layout even if the reload failed.
		sv_all_content.getViewTreeObserver().addOnGlobalLayoutListener(updateInterfaceListener);
		sv_content_message.scrollTo(0,0);
		
		return true;
	}
	
	/**
	 * Focuses the subject if it is visible, otherwise the body, restores the stored caret and
	 * opens the keyboard; does nothing, and keeps the request pending, while the editor panel is
	 * hidden.
	 */
	private void prepareShowKeyboard(){
    	//écriture du message
    	if(showKeyboard && ll_all_content_msg.getVisibility() == View.VISIBLE){ 
    		if(ll_subject_message.getVisibility() == View.VISIBLE){
    			et_subject_message.setFocusable(true);
    			et_subject_message.setFocusableInTouchMode(true);
    			et_subject_message.setSelection(cursorPosSubject, cursorPosSubject);
    			et_subject_message.requestFocus();
    			ManagerInterface.showKeyboard(et_subject_message);
    			keyboardIsShow = true;
    		}else{
    			et_content_message.setFocusable(true);
        		et_content_message.setFocusableInTouchMode(true);
    			et_content_message.setSelection(cursorPosMsg, cursorPosMsg);
    			et_content_message.requestFocus();
    			ManagerInterface.showKeyboard(et_content_message);
    			keyboardIsShow = true;
    		}
    		showKeyboard=false;
    	}
	}
	
	/**
	 * Interrupting the old builder only stops it from clearing piim when it finishes; the new
	 * builder is then started on its own thread.
	 */
	private void prepareMsgDatas(){
		if(piim!=null){
			piim.interrupt();
			piim = null;
		}

		piim = new PrepareInterfaceInfoMessage(messageCurrent);
		piim.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	private void prepareMsgRecipientsInfos(){
	
		// Builds "<label> Name1, Name2" from each contact's shown name; for two contacts A and B
		// this gives "<label> A, B", and an empty list clears the header.
		if(listSelected.size()>0){
			StringBuilder infos = null;
			
			for(StructContact contact : listSelected){
				if(infos==null){
					infos = new StringBuilder();
					infos.append(mi.getStringFromId(R.string.txt_recipients_infos)+" "+contact.getNameShow());
				}else
					infos.append(", "+contact.getNameShow());
			}
			
			tv_recipients.setText(infos);
		}else
			tv_recipients.setText("");
	}
	
	/**
	 * Chooser is shown only when a microphone is available; otherwise typing opens directly.
	 */
	private void prepareSelectTypeMessage(){
		if(ManageRecorder.hasMicroAvailable(mi.getActivityMain())){
			tTypeMessageCurr= TTypeMessage.ttmNull;
			ll_all_content_msg.setVisibility(View.GONE);
			ll_record_message.setVisibility(View.GONE);
			ll_choice_type_message.setVisibility(View.VISIBLE);
			
			// Title background follows the same wallpaper rule as the subject label.
			if(mi.getAccountCurrent().getParams().getParamsPerso().getTypeFondEcran()<0)
				tv_title_select_type_message.setBackground(mi.getDrawableFromAttrId(R.attr.background_myAdressEmail_photo));
			else
				tv_title_select_type_message.setBackground(mi.getDrawableFromAttrId(R.attr.background_myAdressEmail_classic));
		}else
			prepareMsgContent();
	}
	
	/**
	 * Resets the record panel to its idle state, then restores the real state: a recorder holding
	 * a current record shows the paused UI, and one with a finished file shows the stopped UI.
	 */
	private void prepareRecordMessage(){
		tTypeMessageCurr = TTypeMessage.ttmRecordMessage;
		ll_all_content_msg.setVisibility(View.GONE);
		ll_record_message.setVisibility(View.VISIBLE);
		ll_choice_type_message.setVisibility(View.GONE);
		b_start_stop_record.setVisibility(View.VISIBLE);
		b_play_stop_audio.setVisibility(View.GONE);
		b_restart_record.setVisibility(View.GONE);
		ll_send_record_message.setVisibility(View.GONE);
		iv_start_pause_record.setVisibility(View.GONE);
		iv_recoding_amplitude.setVisibility(View.GONE);
		b_start_stop_record.setText(R.string.b_txt_start_record);
		b_start_stop_record.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		tv_title_record_message.setText(R.string.title_start_record);
		tv_title_record_audio.setVisibility(View.GONE);
		// Elapsed time starts at "00:00".
		tv_title_record_audio.setText(mi.getFormatString("%02d", 0)+":"+mi.getFormatString("%02d", 0));
		tv_title_record_audio.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mi.getSizeText());
		
		// No recorder yet, so one is created with the record and playback listeners attached.
		if(manageRecorder == null){
			manageRecorder = new ManageRecorder(mi.getAccountCurrent(),mi.getActivityMain());
			manageRecorder.setOnEventRecord(eventRecord);
			manageRecorder.setOnEventAudio(new EventAudio());
		}else{
			if(manageRecorder.hasCurrentRecord()){
				ll_send_record_message.setVisibility(View.VISIBLE);
				eventRecord.OnPause();
			}else{
				if(manageRecorder.ExistFileRecord()){
					ll_send_record_message.setVisibility(View.VISIBLE);
					eventRecord.OnStop();
				}
			}
		}
		
		prepareManageSound(false);
	}
	
	/**
	 * Volume controls appear only during playback; showing them syncs the seek bar with the
	 * recorder's current step.
	 */
	private void prepareManageSound(boolean prepare){
		if(manageRecorder!=null){
			if(prepare){
				ll_manage_sound.setVisibility(View.VISIBLE);
				sb_volume.setProgress(manageRecorder.getVolumeAudioStep(MAX_STEP_SOUND));
			}else
				ll_manage_sound.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Switches to typing; loads the subject when the account shows it, then the body.
	 */
	private void prepareMsgContent(){
		tTypeMessageCurr = TTypeMessage.ttmWriteMessage;
		ll_all_content_msg.setVisibility(View.VISIBLE);
		ll_record_message.setVisibility(View.GONE);
		ll_choice_type_message.setVisibility(View.GONE);
		
		//affiche sujet
		if(mi.getAccountCurrent().getParams().getParamsPerso().isShowSublectMail()){
			et_subject_message.setText(messageCurrent.getSubject());
			cursorPosSubject = messageCurrent.getSubject().length();
		}
		

		String msgText = messageCurrent.getText();
		
		// A loader still running for earlier text is cancelled so it cannot append to the new
		// text.
		if(ltv!=null){
			ltv.cancel(true);
			ltv=null;
		}
		
		// Caret is moved to the end once, then the request is consumed.
		if(goToEndMsg){
			goToEndMsg = false;
			cursorPosMsg = msgText.length();
		}

		//on met les 250 premiers caractères, puis le reste est chargé progressivement
		if(250>msgText.length())
			et_content_message.setText(msgText);
		else{
			et_content_message.setText(msgText.substring(0, 250));
			ltv = new LoadSmoothLargeText(et_content_message,new OnActionLoadMsg());
			ltv.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msgText);
		}
	}
	
	/**
	 * With the keyboard up and the body focused, the layout turns compact: smaller top padding,
	 * subject hidden, side-panel navigation disabled. Otherwise the normal padding and subject
	 * come back, and navigation is allowed only while the keyboard is closed.
	 */
	private void prepareInterface(){
		
		if(mi.isKeyboardShow() && et_content_message.isFocused()){
			ll_all_content_msg.setPadding(ll_all_content_msg.getPaddingLeft(), mi.getContextInterface().getResources().getDimensionPixelSize(R.dimen.all_content_message_padding_top), ll_all_content_msg.getPaddingRight(), ll_all_content_msg.getPaddingBottom());
			ll_subject_message.setVisibility(View.GONE);
			ll_info_right.setVisibility(gdm.dataExist()?View.VISIBLE:View.GONE);	
			if(gdm.dataExist())
				gdm.setCanShowNavigation(false);
		}else{
			ll_all_content_msg.setPadding(ll_all_content_msg.getPaddingLeft(), mi.getContextInterface().getResources().getDimensionPixelSize(R.dimen.layout_margin_button), ll_all_content_msg.getPaddingRight(), ll_all_content_msg.getPaddingBottom());
			if(mi.getAccountCurrent().getParams().getParamsPerso().isShowSublectMail())
				ll_subject_message.setVisibility(View.VISIBLE);	
			ll_info_right.setVisibility(gdm.dataExist()?View.VISIBLE:View.GONE);	
			if(gdm.dataExist()){
				if(mi.isKeyboardShow())
					gdm.setCanShowNavigation(false);
				else
					gdm.setCanShowNavigation(true);
			}
		}		
	}
	
	/**
	 * Applies each DatasView in order and returns false at the first unknown or malformed entry;
	 * entries before it stay applied.
	 */
	@Override
	public boolean setDataView(DatasView... dv) {

		try {
			if(dv!=null && dv.length>0){
				for(DatasView vdv : dv){
					if(vdv.getTypeDatas() instanceof TDataWriteMessage){
						switch ((TDataWriteMessage)vdv.getTypeDatas()) {
						case tdwmDataMessage:
							Object[] datas = vdv.getDatas();
							if(datas!=null && datas.length > 0){
								// Any message payload asks for the keyboard to open on the next
								// show.
								showKeyboard = true;
								
								if(datas[0] instanceof StructMessage) {
									needReloadDatas=true;
									StructMessage msg = (StructMessage)datas[0];

									//on recharge le curseur
									if(messageCurrent==null || messageCurrent.getDate().getTime()!=msg.getDate().getTime()){
										cursorPosMsg=0;
										cursorPosSubject =msg.getSubject().length();
									}
									
									messageCurrent = (StructMessage)datas[0];
									// Watchers are pointed at the new message so later edits
									// update it.
									twMessage.setMsgCurrent(messageCurrent);
									twSubject.setMsgCurrent(messageCurrent);
									
								}else{
									return false;
								}
							}else
								return false;
							break;
						
						case tdwmSelectedContacts:
							datas = vdv.getDatas();
							if(datas!=null && datas.length > 0)
							{
								// The list is cleared before the type check, so a payload that is
								// not an ArrayList leaves no recipients and returns false.
								listSelected.clear();
								if(datas[0] instanceof ArrayList<?>)
									listSelected.addAll((ArrayList<StructContact>)datas[0]);
								else
									return false;
							}else
								return false;
							break;
						
						case tdwmInfoMessageCurrent:
							datas = vdv.getDatas();
							if(datas!=null && datas.length > 0){
								if(datas[0] instanceof TStatutMessage){
									typeMsgCurrent = (TStatutMessage)datas[0];
									// The second element must be a Boolean; if it is missing, the
									// exception is caught and the call returns false.
									showKeyboard = (Boolean)datas[1];
									
									// Assistance replaces all recipients with one contact that
									// uses the partner email when it is non-empty, otherwise the
									// fallback address.
									if(typeMsgCurrent==TStatutMessage.tsmAssistance){
										//on positionne la partie assistance
										StructPartner sp = mi.getFacilotab().getPartner();
										
										listSelected.clear();
										StructContact sc = new StructContact(mi.getActivityMain());
										if(sp != null && sp.getEmail().length()>0)
											sc.setEmail(sp.getEmail());
										else
											sc.setEmail(MAIL_SUPPORT);
										
										listSelected.add(sc);
									}
									
								}else
									return false;
							}else
								return false;
							break;
							
						// Needs no payload; it only sets the one-shot caret flag.
						case tdwmCursorEndMsg:
							goToEndMsg = true;
							break;
						default:
							return false;
						}
					}else
						return false;
				}
			}
			
		} catch (Exception e) {
			GestionLog.logError("Error ViewWriteMessage.setDataView : "+e.getMessage());
			return false;
		}
		
		return true;
	}

	@Override
	public void hideView() {

		// Leaving the screen clears the side panel, hides the keyboard and stops any recording or
		// playback.
		gdm.setListDatas(null);
		mi.hideKeyboard();
		keyboardIsShow=false;
		
		if(manageRecorder!=null){
			manageRecorder.stopMP3Record();
			manageRecorder.stopAudio();
		}
		
	}

	@Override
	public void onChangeLanguage() {
		// Labels are reset to their defaults, so the recipient button reads "change recipient"
		// until the next prepareActionView sets it by status.
		try {
			btn_change_recipient.setText(R.string.title_change_recipient);
			btn_select_photos.setText(R.string.title_select_photos);
			btn_send_message.setText(R.string.title_send_message);
			btn_send_message2.setText(R.string.title_send_message);
			btn_write_a_message.setText(R.string.b_txt_write_message);
			btn_record_a_vocal_message.setText(R.string.b_txt_record_message);
			((TextView)ll_welcome.findViewById(R.id.tv_welcome)).setText(R.string.accueil);
			((TextView)viewWriteMessage.findViewById(R.id.tv_subject_message)).setText(R.string.subject_message);
			tv_send_record_message.setText(R.string.txt_send_message_vocal);
			((TextView)viewWriteMessage.findViewById(R.id.txt_manage_sound)).setText(R.string.txt_listen_message);
			tv_title_select_type_message.setText(R.string.lbl_select_type_message);
		} catch (Exception e) {
			GestionLog.logError("Error ViewWriteMessage.onChangeLanguage : "+e.getMessage());
		}
		
	}

	@Override
	public void onChangeInterfaceParams(){
		if(!hasInteractionLoaded())
			return;
			
		prepareInterfaceStyle();
	}
	
	/**
	 * Applies partner colours to the menu background, the side-banner background and the
	 * recipients text, each only when its key is present; the backgrounds must be layer drawables
	 * holding gradient layers, or the cast throws into the catch.
	 */
	private void prepareInterfaceStyle(){
		try {
			StructPartner sp = mi.getFacilotab().getPartner();
			
			if(sp != null && sp.getListParamsInterface()!=null){
				
				//changement de la couleur du menu
				if(sp.getListParamsInterface().containsKey(TColorInterface.tpiColorMenu)){
					LinearLayout ll_bg = (LinearLayout)viewWriteMessage.findViewById(R.id.ll_top);
					LayerDrawable ld = (LayerDrawable)ll_bg.getBackground();
					GradientDrawable background = (GradientDrawable)ld.findDrawableByLayerId(R.id.background_menu);
					background.setColor(sp.getListParamsInterface().get(TColorInterface.tpiColorMenu));
				}
				
				//changement de la couleur du bandeau
				if(sp.getListParamsInterface().containsKey(TColorInterface.tpiColorBandeau)){
					LinearLayout ll_bg = (LinearLayout)viewWriteMessage.findViewById(R.id.ll_info_right);
					LayerDrawable ld = (LayerDrawable)ll_bg.getBackground();
					GradientDrawable background = (GradientDrawable)ld.findDrawableByLayerId(R.id.background_bandeau);
					background.setColor(sp.getListParamsInterface().get(TColorInterface.tpiColorBandeau));
				}
				
				//changement de la couleur du destinataire
				if(sp.getListParamsInterface().containsKey(TColorInterface.tpiColorTextMenu))
					tv_recipients.setTextColor(sp.getListParamsInterface().get(TColorInterface.tpiColorTextMenu));
			}
			
		} catch (Exception e) {
			GestionLog.logError("Error ViewWriteMessage.prepareInterfaceStyle : "+e.getMessage());
		}
	}

	/**
	 * Copies the trimmed fields into messageCurrent and returns true when there is text, a subject
	 * or an attachment. When sending in record mode it first copies the recording into the cache,
	 * registers it with the account and attaches it, returning false at the first failed step.
	 */
	private boolean prepareMsgCurrent(boolean isSend) {
		
		boolean result = false;
		
		try {
			String text = et_content_message.getText().toString().trim();
			String subject = et_subject_message.getText().toString().trim();
			
			if(isSend && tTypeMessageCurr == TTypeMessage.ttmRecordMessage){

				// Recording and playback are stopped before the copy so the file is complete.
				manageRecorder.stopMP3Record();
				manageRecorder.stopAudio();
	
				File audioRecord = new File(manageRecorder.getFileRecord());
				if(audioRecord.exists()){
					// Target is the cache folder <account>/SEND, with the file name prefixed by
					// today's time, so repeated sends do not reuse one name.
					String newFileMovePath = ManageDisk.getPathFile(
							mi.getActivityMain(),
							GestionDate.getTimeToday()+"_"+audioRecord.getName(), 
							mi.getAccountCurrent().getMailNorm()+"/SEND",
							ManageDisk.TFolder.tfCache);
					
					//création du fichier dans le cache à partir du fichier à transférer
					File newFileMove =  new File(newFileMovePath);
			
					//mkdir des répertoires si besoin
					if(newFileMove.getParentFile()!=null && !newFileMove.getParentFile().exists())
						newFileMove.getParentFile().mkdirs();
			
					//copie du fichier dans le cache
					if(FileHelper.copyFile(audioRecord, newFileMove)){
						
						StructDataMessage newSDM = new StructDataMessage(mi.getAccountCurrent().getMailNorm(),mi.getActivityMain());
						newSDM.setFileName(newFileMove.getName());
						newSDM.setMailBox(newFileMove.getParentFile().getPath());
						newSDM.setIdAccount(mi.getAccountCurrent().getIdAccount());
						newSDM.setTypeSource("com.bratator.FacilotabS.market");

						//ajout dans l'account current
						if(mi.getAccountCurrent().addDataFile(newSDM, mi.getFacilotab()))
						{
							//le texte du message devient le message audio par défaut
							text = mi.getStringFromId(R.string.txt_default_message_audio);
							
							//on précise que l'enregistrement audio est à ajouter
							messageCurrent.getListDatas().add(newSDM);
						}
						else
							return false;
					}else
						return false;
				}else
					return false;
			}
				
			// Any one of the three is enough, so a message with only an attachment passes.
			if(text.length() > 0 || subject.length() > 0 || (messageCurrent.getListDatas()!=null && messageCurrent.getListDatas().size()>0)){
				//email texte
				
				if(mi.getAccountCurrent().getParams().getParamsPerso().isShowSublectMail() && subject.length()>0){
					messageCurrent.setSubject(subject);
				}else{
					if(isSend){
						StructAccountMail sampP = mi.getAccountCurrent().getAccountMsg(messageCurrent);
						
						String subjectSend = mi.getFormatString(mi.getStringFromId(R.string.txt_no_subject_write_message),sampP.getNameShow());
						//S'il n'y a pas de sujet alors on update le message
						messageCurrent.setSubject(subjectSend.trim());
					}
				}
				
				// Signature is appended only on send, after a blank line; drafts keep the raw
				// text.
				if(isSend) // Si on envoie le message, on ajoute la signature
					messageCurrent.setText(text + "\n\n" + mi.getAccountCurrent().getSignature());
				else
					messageCurrent.setText(text);
				
				result=true;
			
				// After a successful send preparation the recording is deleted, since its copy now
				// lives in the cache.
				if(manageRecorder!=null && isSend)
					manageRecorder.cleanRecord();
				
				result=true;
			}
		} catch (Exception e) {
			GestionLog.logError("Error ViewWriteMessage.prepareMsgCurrent: " + e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * With content, the message and recipients are saved as the draft; with nothing to keep, any
	 * existing draft file is deleted. Returns true when saving or deleting succeeded.
	 */
	private boolean saveDraft(StructMessage message){
		boolean result=false;
		
		try {
			if(prepareMsgCurrent(false))
				result = mi.getAccountCurrent().saveDraft(message,listSelected);
			else{
				File fdraft = new File(mi.getAccountCurrent().getPathDraftFile());
				if(fdraft.exists())
					result = fdraft.delete();
			}
			
		} catch (Exception e) {
			GestionLog.logError("Error ViewWriteMessage.saveDraft: " + e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Removing before posting keeps at most one pending save, so each call pushes the save two
	 * seconds past the latest edit.
	 */
	private void prepareActiveSaveDraft(){
		stopSaveDraft();
		handler.postDelayed(rSaveDraft, TIME_DELAY_SAVE_DRAFT);
	}
	
	private void stopSaveDraft(){
		handler.removeCallbacks(rSaveDraft);
	}
	
	/**
	 * Clamps negative scroll to zero. The up arrow hides at the top when the subject is visible or
	 * not configured. The down arrow hides when the visible area covers every line: height 500
	 * minus padding 10 and 10 gives 480, which equals 12 lines of 40, so it hides.
	 */
	private void setBtnMoveVisibility(){
		if(et_content_message.getScrollY() < 0){
			et_content_message.scrollTo(0, 0);
		}
		
		ib_up.setVisibility((et_content_message.getScrollY() == 0 && (!mi.getAccountCurrent().getParams().getParamsPerso().isShowSublectMail() || ll_subject_message.getVisibility() == View.VISIBLE))?View.INVISIBLE:View.VISIBLE);
		ib_down.setVisibility((et_content_message.getScrollY()+et_content_message.getHeight() - et_content_message.getPaddingBottom() - et_content_message.getPaddingTop() >= et_content_message.getLineHeight() * et_content_message.getLineCount())?View.INVISIBLE:View.VISIBLE);
	}
	//*******************************************************************//
	//*                              THREAD                             *//
	//*******************************************************************//
	private class RSaveDraft implements Runnable{
		@Override
		public void run() {
			// Runs on the main thread, so it reads the same messageCurrent the watchers write.
			saveDraft(messageCurrent);
		}
	}
	
	/**
	 * Dismisses the sending dialog if it is still shown.
	 */
	private class RHideMsgSending implements Runnable{

		@Override
		public void run() {
			try {
				if(msg_sending != null){
					GestionMessage.forceDismiss(msg_sending);
					msg_sending=null;
				}
			} catch (Exception e) {
				GestionLog.logError("Error ViewWriteMessage.RHideMsgSending.run: " + e.getMessage());
			}
		}
	}
	
	//préparation en tâche de fond des pièces jointes et liens du message
	private class PrepareInterfaceInfoMessage extends Thread{
		/**
		 * Side-panel entries, built in order: the original HTML, call links, attachments, then web
		 * links.
		 */
		private List<StructItemDataMessage> listItemDataMsg;
		private StructContact contact = null;
		private StructMessage infomessage;
		
		public PrepareInterfaceInfoMessage(StructMessage pInfomessage){
			infomessage = pInfomessage;
		}
		
		/**
		 * Starts this thread; the work below runs off the UI thread.
		 */
		public void executeOnExecutor(Executor executor){
			start();
		}
		
		@Override
		public void run() {
			try {
				// doInBackground and onPostExecute both run on this thread; only the posted
				// progress runnables touch views.
				onPostExecute(doInBackground());
			} catch (Exception e) {
				GestionLog.logWarning("error ViewWriteMessage.PrepareInterfaceInfoMessage.run : " + e.getMessage());
			}
		}
		
		protected Boolean doInBackground(String... params){
			try {
				onProgressUpdate(TPrepareStat.tpsStart);
				listItemDataMsg = new ArrayList<StructItemDataMessage>();
				
				//message original
				String pathFileHtml = infomessage.getPathFileHtml(true);
				if(pathFileHtml!=null)
					listItemDataMsg.add(new StructItemDataMessage(mi.getContextInterface(), pathFileHtml, mi.getStringFromId(R.string.btn_watch_original_msg)));
				
				//liens visio
				if(mi.getAccountCurrent().getParams().getParamsPerso().isShowLinkUrl()){
					List<String> listUrlVisio = infomessage.getListUrlVisio();
					for(int i=0; i<listUrlVisio.size(); i++){
						// Call links are titled with a label followed by their position, starting
						// at 1.
						String title = mi.getStringFromId(R.string.txt_url_visio_launch) + (i+1);
						listItemDataMsg.add(new StructItemDataMessage(mi.getContextInterface(), Uri.parse(listUrlVisio.get(i)), title, mi.getFacilotab().getMvi().getVisioInfos(listUrlVisio.get(i))));
					}
				}
				
				//pièces jointes
				List<StructDataMessage> listDatas = infomessage.getListDatas();
				for(int i=0; i<listDatas.size(); i++){
					if(listDatas.get(i).getFileName()!=null){
						// Documents get a title built from the getWidth() value and the file name;
						// images and videos get a null title.
						String title = !listDatas.get(i).isImage() && !listDatas.get(i).isVideo()
								? mi.getFormatString(mi.getStringFromId(R.string.txt_message_pj_doc), listDatas.get(i).getWidth(), listDatas.get(i).getFileName())
								: null;
						listItemDataMsg.add(new StructItemDataMessage(mi.getContextInterface(), listDatas.get(i), title));
					}
				}
				
				//liens url
				if(mi.getAccountCurrent().getParams().getParamsPerso().isShowLinkUrl()){
					// When the list is empty, getTextWithoutUrl(true) is called before the list is
					// read again.
					if(infomessage.getListUrl().size() == 0)
						infomessage.getTextWithoutUrl(true);
					
					List<?> listUrl = infomessage.getListUrl();
					for(int i=0; i<listUrl.size(); i++){
						String url = (String)listUrl.get(i);
						String protocol = url.substring(0, url.indexOf("://") + 3);
						String title = mi.getStringFromId(R.string.txt_url_show_msg) + (i+1) + "\n" + url.replace(protocol, "").replace("www.", "");
						listItemDataMsg.add(new StructItemDataMessage(mi.getContextInterface(), Uri.parse(url), title, null));
					}
				}
			} catch (Exception e) {
				GestionLog.logError("error ViewWriteMessage.PrepareInterfaceInfoMessage.doInBackground : " + e.getMessage());
			}
			
			// tpsEnd is posted even after an exception, so any entries built before the failure
			// are still shown.
			onProgressUpdate(TPrepareStat.tpsEnd);
			return true;
		}
		
		protected void onPostExecute(Boolean result){
			// An interrupted builder leaves piim alone, since it may already point to a newer
			// builder.
			if(!isInterrupted())
				piim = null;
		}
		
		protected void onProgressUpdate(final TPrepareStat... values){
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						// Runs on the main thread through the handler.
						switch (values[0]) {
						// At start every panel control is hidden so stale entries are not shown
						// while building.
						case tpsStart:
							ll_btn_up.setVisibility(View.INVISIBLE);
							ll_btn_down.setVisibility(View.INVISIBLE);
							ll_info_right.setVisibility(View.GONE);
							ll_pj.setVisibility(View.INVISIBLE);
							ib_up.setVisibility(View.INVISIBLE);
							break;
							
						case tpsEnd:
							// A non-empty list fills and shows the panel; an empty one clears it.
							if(listItemDataMsg.size()>0){
								gdm.setListDatas(listItemDataMsg);
								ll_pj.setVisibility(View.VISIBLE);
								ll_info_right.setVisibility(View.VISIBLE);
							}else
								gdm.setListDatas(null);
							break;
							
						default:
							break;
						}
					} catch (Exception e) {
						GestionLog.logError("error ViewWriteMessage.PrepareInterfaceInfoMessage.onProgressUpdate : " + e.getMessage());
					}
				}
			});
		}
	}
	
	//*******************************************************************//
	//*                            LISTENER                             *//
	//*******************************************************************//
	private class FShowKeybaord implements GestionMessage.Function{
		/**
		 * After the error dialog closes, the keyboard is reopened 500 ms later through the normal
		 * request path.
		 */
		@Override
		public void runFunction() {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showKeyboard = true;
					prepareShowKeyboard();
				}
			}, 500);
		}
	}
	
	private class OnActionLoadMsg implements LoadSmoothLargeText.OnActionLoad{
		
		/**
		 * Clearing the field lets prepareMsgContent skip cancelling a loader that already
		 * finished.
		 */
		@Override
		public void OnTerminate(boolean isEndFully) {
			ltv = null;
		}
	}
	
	//*******************************************************************//
	//*                            LISTENER                             *//
	//*******************************************************************//
	private class BtnTouchAccueil implements OnTouchListener {

		@Override
		public boolean onTouch(View arg0, MotionEvent arg1) {
			// Home resets both carets, hides the keyboard, re-enables clicks and shows the home
			// view.
			if(arg1.getAction()==MotionEvent.ACTION_DOWN){
				try {
					cursorPosMsg=0;
					cursorPosSubject =0;
					mi.hideKeyboard();
					keyboardIsShow=false;
					//on autorise le click
					mi.setCanClick(true);
					mi.showView(TShowView.tsvAccueil);
				} catch (Exception e) {
					GestionLog.logError("Error ViewWriteMessage.BtnTouchAccueil.onTouch: " + e.getMessage());
				}
			
			}
			return false;
		}
		
	}
	
	private class BtnTouchChangeContact implements OnTouchListener {

		@Override
		public boolean onTouch(View arg0, MotionEvent arg1) {
			if(arg1.getAction()==MotionEvent.ACTION_DOWN){
				try {
					
					//on cache le clavier
					mi.hideKeyboard();
					keyboardIsShow=false;
					
					// A normal message opens contact selection with the current recipients and
					// message; other statuses go back.
					if(typeMsgCurrent == TStatutMessage.tsmNormal){
						mi.showView(TShowView.tsvSelectContact,
								new DatasView(ViewSelectContact.TActionContact.tacSelectedContact,listSelected),
								new DatasView(ViewSelectContact.TActionContact.tacMessage,messageCurrent));
					}else
						mi.backView();
					
				} catch (Exception e) {
					GestionLog.logError("Error ViewWriteMessage.BtnTouchChangeContact.onTouch: " + e.getMessage());
				}
			
			}
			return false;
		}
		
	}

	private class BtnWriteAMessage implements OnTouchListener {

		@Override
		public boolean onTouch(View arg0, MotionEvent arg1) {
			if(arg1.getAction()==MotionEvent.ACTION_DOWN){
				try {
					//léger délai avant l'affichage de l'écriture du message
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							//changement de tab
							prepareMsgContent();
							
							showKeyboard = true;
							
							//message préparation du clavier
							ll_all_content_msg.getViewTreeObserver().addOnGlobalLayoutListener(updateEditViewListener);
						}
					}, 200);
					return true;
				} catch (Exception e) {
					GestionLog.logError("ViewWriteMessage.BtnWriteAMessage.onTouch: " + e.getMessage());
					return false;
				}
			
			}
			return false;
		}
		
	}
	
	private class BtnRecordAMessage implements OnTouchListener {

		@Override
		public boolean onTouch(View arg0, MotionEvent arg1) {
			if(arg1.getAction()==MotionEvent.ACTION_DOWN){
				try {
					// Recording requires the licence check; without it the update screen or the
					// purchase screen is shown instead of the record panel.
					if(mi.getFacilotab().getManageLicence().hasAccessCompV6())
						prepareRecordMessage();
					else{
						if(mi.getFacilotab().getManageLicence().activLicenceActivation(true))
							mi.showView(TShowView.tsvNewsUpdate,new DatasView(ViewNewsUpdate.TDataView.tdvMostRecent));
						else
							mi.showView(TShowView.tsvInAppPurchaseActivation,new DatasView(ViewInAppPurchaseActivation.TInfoPurchase.tipPhase,false));
					}
				} catch (Exception e) {
					GestionLog.logError("ViewWriteMessage.BtnRecordAMessage.onTouch: " + e.getMessage());
				}
			
			}
			return false;
		}
		
	}
	
	private class BtnStartPauseRecord implements OnTouchListener {

		@Override
		public boolean onTouch(View arg0, MotionEvent arg1) {
			// Acts only when both the general and the record-button click locks allow it, then
			// takes the record lock.
			if(arg1.getAction()==MotionEvent.ACTION_DOWN && mi.canClick() && mi.canClick(KEY_CLICK_BUTTON)){
				try {
					mi.setCanClick(false,KEY_CLICK_BUTTON);

					if(manageRecorder!=null){
						// While recording, a press pauses when the device supports it and stops
						// otherwise; when idle it starts recording with false.
						if(manageRecorder.isRecording()){
							if(manageRecorder.pauseAudioRecordAvailable())
								manageRecorder.pauseRecord();
							else
								manageRecorder.stopMP3Record();
						}else{
							manageRecorder.startMP3Record(false);
						}
					}
				} catch (Exception e) {
					GestionLog.logError("ViewWriteMessage.BtnStartPauseRecord.onTouch: " + e.getMessage());
				}
			}
			return false;
		}
		
	}

	private class BtnStopRecord implements OnTouchListener {

		@Override
		public boolean onTouch(View arg0, MotionEvent arg1) {
			if(arg1.getAction()==MotionEvent.ACTION_DOWN && mi.canClick() && mi.canClick(KEY_CLICK_BUTTON)){
				try {
					mi.setCanClick(false,KEY_CLICK_BUTTON);

					if(manageRecorder!=null){
						// While recording, a press stops; otherwise it stops and starts a new
						// recording, which restarts from scratch.
						if(manageRecorder.isRecording()){
							manageRecorder.stopMP3Record();
						}else{
							manageRecorder.stopMP3Record();
							manageRecorder.startMP3Record();
						}
					}
				} catch (Exception e) {
					GestionLog.logError("ViewWriteMessage.BtnStopRecord.onTouch: " + e.getMessage());
				}
			}
			return false;
		}
		
	}

	private class BtnStartStopAudio implements OnTouchListener {

		@Override
		public boolean onTouch(View arg0, MotionEvent arg1) {
			if(arg1.getAction()==MotionEvent.ACTION_DOWN && mi.canClick() && mi.canClick(KEY_CLICK_BUTTON)){
				try {
					mi.setCanClick(false,KEY_CLICK_BUTTON);
					
					if(manageRecorder!=null){
						// Toggles playback of the recording.
						if(manageRecorder.isPlaying())
							manageRecorder.stopAudio();
						else
							manageRecorder.playAudio();
					}
				} catch (Exception e) {
					GestionLog.logError("ViewWriteMessage.BtnStartStopAudio.onTouch: " + e.getMessage());
				}
			}
			return false;
		}
		
	}
	
	private class BtnDownSound implements OnTouchListener {

		@Override
		public boolean onTouch(View arg0, MotionEvent arg1) {
			if(arg1.getAction()==MotionEvent.ACTION_DOWN && mi.canClick() && mi.canClick(KEY_CLICK_BUTTON)){
				try {
					if(manageRecorder!=null){
						// Volume goes down one step, then the seek bar takes the step the recorder
						// reports back.
						manageRecorder.setVolumeStep(manageRecorder.getVolumeAudioStep(MAX_STEP_SOUND)-1,MAX_STEP_SOUND);
						sb_volume.setProgress(manageRecorder.getVolumeAudioStep(MAX_STEP_SOUND));
					}
				} catch (Exception e) {
					GestionLog.logError("ViewWriteMessage.BtnDownSound.onTouch: " + e.getMessage());
				}
			
			}
			return false;
		}
		
	}
	
	private class BtnUpSound implements OnTouchListener {

		@Override
		public boolean onTouch(View arg0, MotionEvent arg1) {
			if(arg1.getAction()==MotionEvent.ACTION_DOWN && mi.canClick() && mi.canClick(KEY_CLICK_BUTTON)){
				try {
					// Up goes four steps, capped at the maximum: from step 7, min(11, 9) gives 9.
					// Pressing at 9 does nothing.
					if(manageRecorder!=null && sb_volume.getProgress()<MAX_STEP_SOUND){
						manageRecorder.setVolumeStep(Math.min(manageRecorder.getVolumeAudioStep(MAX_STEP_SOUND)+4,MAX_STEP_SOUND),MAX_STEP_SOUND);
						sb_volume.setProgress(manageRecorder.getVolumeAudioStep(MAX_STEP_SOUND));
					}
				} catch (Exception e) {
					GestionLog.logError("ViewWriteMessage.BtnUpSound.onTouch: " + e.getMessage());
				}
			
			}
			return false;
		}
		
	}
	
	private class BtnCancel implements OnTouchListener {

		@Override
		public boolean onTouch(View arg0, MotionEvent arg1) {
			if(arg1.getAction()==MotionEvent.ACTION_DOWN && mi.canClick()){
				try {
					
					mi.hideKeyboard();
					keyboardIsShow=false;
					if(manageRecorder!=null){
						manageRecorder.cleanRecord();
						manageRecorder = null;
					}
					
					prepareSelectTypeMessage();
					
				} catch (Exception e) {
					GestionLog.logError("ViewWriteMessage.BtnCancel.onTouch: " + e.getMessage());
				}
			}
			return false;
		}
		
	}
	
	private class BtnTouchSendMessage implements OnTouchListener {

		@Override
		public boolean onTouch(View arg0, MotionEvent arg1) {
			if(arg1.getAction()==MotionEvent.ACTION_DOWN){
				try {
					if(mi.canClick()){
						
						mi.hideKeyboard();
						keyboardIsShow=false;
						
						// Demo accounts cannot send, so only an error dialog is shown.
						if(mi.getAccountCurrent().isMailDemo()){
							Map<Integer,Integer> bP = new HashMap<Integer, Integer>();
							bP.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
							mi.showMessage(null, mi.getStringFromId(R.string.txt_error_account_demo), bP,null,false,false);
						}else{
							// Only a prepared message is handed on. On success the draft timer
							// stops, the draft file is deleted, carets reset, the sending dialog
							// is shown and the mailbox opens.
							if(prepareMsgCurrent(true)){
								if(mi.getFacilotab().prepareForSendMessage(messageCurrent,listSelected,mi)){
									
									stopSaveDraft();
									
									//Suppression du brouillon
									File fdraft = new File(mi.getAccountCurrent().getPathDraftFile());
									if(fdraft.exists())
										fdraft.delete();
		
									//On initialise les positions du curseur
									cursorPosMsg = 0;
									cursorPosSubject=0;
									
		
									//on affiche un message le temps de l'envoi...
									msg_sending = mi.showMessage(null, mi.getStringFromId(R.string.txt_msg_sending), null,null,false,true);
									// Removing first keeps an older pending hide from dismissing
									// this new dialog early.
									handler.removeCallbacks(rHideMsgSending);
									handler.postDelayed(rHideMsgSending, TIME_DELAY_HIDE_MSG_SENDING);
									
									mi.showView(TShowView.tsvMailbox);
									
								}else{
									GestionLog.logError("Error ViewWriteMessage.BtnTouchSendMessage -> prepareForSendMessage = false ");
								}
							}else{
								
								// Empty message: an OK dialog whose dismissal reopens the keyboard
								// through FShowKeybaord.
								Map<Integer,Integer> bP = new HashMap<Integer, Integer>();
								bP.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
								Map<Integer,GestionMessage.Function> bF = new HashMap<Integer, GestionMessage.Function>();
								bF.put(R.string.BTN_POS_DISMISS, new FShowKeybaord());
								mi.showMessage(null, mi.getStringFromId(R.string.txt_error_no_write_message), bP,bF,false,false);
							}
						}
					}
				} catch (Exception e) {
					GestionLog.logError("Error ViewWriteMessage.BtnTouchSendMessage.onTouch: " + e.getMessage());
				}
			}
			return false;
		}
		
	}
	
	private class BtnTouchSelectPhotos implements OnTouchListener {

		@Override
		public boolean onTouch(View arg0, MotionEvent arg1) {
			if(arg1.getAction()==MotionEvent.ACTION_DOWN){
				try {
					
					//on cache le clavier
					mi.hideKeyboard();
					keyboardIsShow=false;
					
					// Opens the gallery in selection mode with the current message so picked items
					// can be added to it.
					mi.showView(TShowView.tsvGalery,
							new DatasView(ViewGalery.TDataGalery.tdgInfoGaleryCurrent,ViewGalery.TStatutGalery.tsgSelectionDatas),
							new DatasView(ViewGalery.TDataGalery.tdgMessage,messageCurrent));
				} catch (Exception e) {
					GestionLog.logError("Error ViewWriteMessage.BtnTouchSelectPhotos.onTouch: " + e.getMessage());
				}
			}
			return false;
		}
		
	}
	
	private class BtnTouchMoveInfos implements OnTouchListener{
		/**
		 * Each press runs 100 ms ObjectAnimator scroll steps; onAnimationEnd chains the next step
		 * while activeScroll holds, and release or reaching an end stops the chain.
		 */
		private final int TIME_DELAY = 100;
		private int moveY = 0;
		private OnScrollChange onScrollChange = null;
		private boolean activeScroll = false;
		private OnEventMoveChange oemc = null;
		private ObjectAnimator lastanim = null;
		private ALScroll alScroll = new ALScroll();
		
		private class ALScroll implements Animator.AnimatorListener{

			@Override
			public void onAnimationCancel(Animator animation) {
				lastanim = null;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				
				lastanim = null;
				
				// Chains the next step only while the button is held.
				if(activeScroll)
					scrollMessage(moveY);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationStart(Animator animation) {
			}
		
		}
		
		private class OnEventMoveChange implements OnEventMove{

			@Override
			public void onStop() {
				// When the scroll stops with the keyboard open and the subject configured, the up
				// arrow stays visible so the subject can be revealed.
				if(keyboardIsShow && mi.getAccountCurrent().getParams().getParamsPerso().isShowSublectMail())
					ib_up.setVisibility(View.VISIBLE);
				
				handler.removeCallbacks(rMove);
			}
			
		}
		
		public BtnTouchMoveInfos(int pMoveY,OnScrollChange posc){
			moveY = pMoveY;
			onScrollChange = posc;
			oemc = new OnEventMoveChange();
		}
		
		@Override
		public boolean onTouch(View arg0, MotionEvent arg1) {
			if(arg1.getAction()==MotionEvent.ACTION_DOWN){
				try {
					// At the top, the up arrow reveals and focuses the subject instead of
					// scrolling; any other case starts animated scrolling.
					if(et_content_message.getScrollY() != 0 || moveY > 0){
						onScrollChange.setOnEventMove(oemc);
						activeScroll=true;
						scrollMessage(moveY);
					}else{
						//montre subject si doit se cacher
						if(mi.getAccountCurrent().getParams().getParamsPerso().isShowSublectMail()){
							showKeyboard = true;
							ll_subject_message.setVisibility(View.VISIBLE);
							prepareShowKeyboard();
							ib_up.setVisibility(View.INVISIBLE);
						}
					}
				} catch (Exception e) {
					GestionLog.logError("Error ViewWriteMessage.BtnTouchMoveInfos.onTouch: " + e.getMessage());
				}
			}else{
				if(arg1.getAction()==MotionEvent.ACTION_UP){
					try {
						if(activeScroll){
							activeScroll=false;
							onScrollChange.setOnEventMove(null);
						}
					} catch (Exception e) {
						GestionLog.logError("Error ViewWriteMessage.BtnTouchMoveInfos.onTouch: " + e.getMessage());
					}
						
				}
			}
			// Returning true keeps later events of the gesture, including ACTION_UP, coming to
			// this listener.
			return true;
		}
		
		/**
		 * Scrolling down happens only while lines remain below, with the target capped at the
		 * total line height; scrolling up is floored at 0. With no animation created, activeScroll
		 * is cleared and the chain ends.
		 */
		private void scrollMessage(int dy){
			if(dy>0){
				if((et_content_message.getScrollY()+et_content_message.getHeight() - et_content_message.getPaddingBottom() - et_content_message.getPaddingTop()) < (et_content_message.getLineHeight() * et_content_message.getLineCount()))
					lastanim = ObjectAnimator.ofInt(et_content_message, "scrollY", et_content_message.getScrollY(), Math.min(et_content_message.getScrollY()+dy, et_content_message.getLineHeight() * et_content_message.getLineCount()));
			}else
				lastanim = ObjectAnimator.ofInt(et_content_message, "scrollY", et_content_message.getScrollY(), Math.max(et_content_message.getScrollY()+dy, 0));
			
			if(lastanim!=null){
				lastanim.addListener(alScroll);
				lastanim.setInterpolator(new LinearInterpolator());
				lastanim.setDuration(100).start();
			}else
				activeScroll=false;
		}
		
		private final Runnable rMove = new Runnable() {

			@Override
			public void run() {
				et_content_message.scrollBy(0, moveY);
				handler.postDelayed(this, TIME_DELAY);
			}
		};
		
	}
	 
	/**
	 * After every scroll the arrows are updated; an arrow that became hidden means an end was
	 * reached, so the registered mover is told to stop.
	 */
	private class OnScrollChange implements ViewTreeObserver.OnScrollChangedListener{
	
		private OnEventMove oem;
		
		@Override
		public void onScrollChanged() {
			try {
				setBtnMoveVisibility();	
				
				if(ib_down.getVisibility() == View.INVISIBLE){
					if(oem!=null)
						oem.onStop();
				}
				
				if(ib_up.getVisibility() == View.INVISIBLE){
					if(oem!=null)
						oem.onStop();
				}
				
			} catch (Exception e) {
				GestionLog.logError("Error ViewWriteMessage.OnScrollChange.onScrollChanged: " + e.getMessage());
			}
			
		}
		
		 public void setOnEventMove(OnEventMove i) {
				this.oem = i;
		}
		 
	 }
	 
	 private class UpdateInterface implements ViewTreeObserver.OnGlobalLayoutListener{
			
			@Override
			public void onGlobalLayout() {
				try {
					// Removed first so this runs once per registration; it is added again only
					// when the keyboard must be reopened.
					sv_all_content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					
					//taille de ll_subject_message
					int heightLLSubjectMessage = ll_subject_message.getVisibility() == View.VISIBLE?ll_subject_message.getHeight():0;
					//prépare hauteur et donc la taille des bouttons de déplacement
					int heightAllContent = sv_all_content.getHeight() - heightLLSubjectMessage;
					
					// The body shows as many whole lines as fit, and the leftover is split as top
					// and bottom padding: 620 px with 40 px lines gives 15 lines and 20 px left,
					// so 10 px above and 10 below.
					float heightLine = et_content_message.getPaint().getFontMetrics().bottom - et_content_message.getPaint().getFontMetrics().top;
					
					int nbLines = (int)((float)heightAllContent / heightLine);
					et_content_message.setLines(nbLines);

					
					//ajout d'un padding pour synchro du scroll
					et_content_message.setPadding(et_content_message.getPaddingLeft(), Math.round( ((float)heightAllContent - ((float)nbLines*heightLine))/(float)2), et_content_message.getPaddingRight(), Math.round(((float)heightAllContent - ((float)nbLines*heightLine))/(float)2));
					
					// Room left after two arrow-button heights. Below the minimum margin the
					// margins are zero; above twice it they equal it; in between each gets a third
					// of the room.
					int spaceForButtons = heightAllContent - ib_up.getHeight() - ib_up.getHeight();
					LinearLayout.LayoutParams layoutParamsUp = (LinearLayout.LayoutParams)ib_up.getLayoutParams();
					LinearLayout.LayoutParams layoutParamsDown = (LinearLayout.LayoutParams)ib_down.getLayoutParams();
					
					if(spaceForButtons<mi.getContextInterface().getResources().getDimensionPixelSize(R.dimen.margin_min_large_base)){
						layoutParamsUp.setMargins(0, 0, 0, 0);						
						layoutParamsDown.setMargins(0, 0, 0, 0);
					}else{
						if(spaceForButtons>2*mi.getContextInterface().getResources().getDimensionPixelSize(R.dimen.margin_min_large_base)){
							layoutParamsUp.setMargins(0, 0, 0, mi.getContextInterface().getResources().getDimensionPixelSize(R.dimen.margin_min_large_base));							
							layoutParamsDown.setMargins(0, mi.getContextInterface().getResources().getDimensionPixelSize(R.dimen.margin_min_large_base), 0, 0);
						}else{
							layoutParamsUp.setMargins(0, 0, 0, spaceForButtons/3);						
							layoutParamsDown.setMargins(0, spaceForButtons/3, 0, 0);
						}
					}
					
					
					if(mi.isKeyboardShow())
						keyboardIsShow=true;
					
					// si besoin affichage du clavier...
					if(keyboardIsShow && !mi.isKeyboardShow() &&  mi.getActivityMain().getResources().getConfiguration().keyboard != Configuration.KEYBOARD_QWERTY){
						
						//il faut repasser dans le prepare show keyboard
						sv_all_content.getViewTreeObserver().addOnGlobalLayoutListener(this);
						showKeyboard=true;
						prepareShowKeyboard();					
					}
					
					setBtnMoveVisibility();
					
				} catch (Exception e) {
					GestionLog.logError("Error ViewWriteMessage.UpdateInterface.onGlobalLayout: " + e.getMessage());
				}
			}

			
		}
	 
	 private class UpdateEditView implements ViewTreeObserver.OnGlobalLayoutListener{
			
			@Override
			public void onGlobalLayout() {
				try {
					// One-shot: runs after the editor is laid out, handles any keyboard request,
					// then applies the compact or normal layout.
					ll_all_content_msg.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					
					
					if(mi.isKeyboardShow())
						keyboardIsShow=true;
					
					//gestion clavier
					if(keyboardIsShow && !mi.isKeyboardShow())
						showKeyboard=true;
					
					prepareShowKeyboard();
					prepareInterface();
					
				} catch (Exception e) {
					GestionLog.logError("Error ViewWriteMessage.UpdateEditView.onGlobalLayout: " + e.getMessage());
				}
			}

			
		}
	 
	 //TextWatcher perso pour sauvegarder les données du message en cours
	 private class TextWatcherMessage implements TextWatcher{

		 private StructMessage msgCurrent = null;
		 private TEdit typeEdit = null;
		 
		 public TextWatcherMessage(TEdit pte){
			 super();
			 typeEdit = pte;
		 }
		 
		 public void setMsgCurrent(StructMessage pMsgCurrent){
		 	msgCurrent = pMsgCurrent;
		 }
		 
		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) { 
		}
	
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) { 
		}
	
		@Override
		public void afterTextChanged(Editable s) {
			// Writes the edited field into the message, records its caret and pushes the draft
			// save back; without a message only the wake reset runs.
			if(msgCurrent!=null){
				switch (typeEdit) {
				case teSubject:
					msgCurrent.setSubject(String.valueOf(s.toString()));
					cursorPosSubject = et_subject_message.getSelectionStart();
					break;
				
				case teMsg:
					msgCurrent.setText(String.valueOf(s.toString()));
					cursorPosMsg = et_content_message.getSelectionStart();
					break;
				
				default:
					break;
				}
				
				prepareActiveSaveDraft();
			}
			
			// Every edit resets the wake timer, whether or not a message is set.
			FullScreenMainActivity.resetLaunchWaking(mi.getContextInterface());
		}
	 }
	 
	 private class EtFocusChange implements View.OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Gaining focus applies the compact layout and resizes the editor after the next
			// layout.
			if(hasFocus){
				try {
					prepareInterface();
					sv_all_content.getViewTreeObserver().addOnGlobalLayoutListener(updateInterfaceListener);
				} catch (Exception e) {
					GestionLog.logError("Error ViewWriteMessage.onFocusChange : "+e.getMessage());
				}
			}
		}
		
	}
	
	private class OnEventKeyboardView implements KeyboardUtil.OnKeyboardEvent{

		@Override
		public void onKeyboardShown(int keyboardHeight){
	
		}

		@Override
		public void onKeyboardHidden() {
			// Keeps keyboardIsShow false so the layout listeners do not reopen a keyboard the user
			// closed.
			keyboardIsShow=false;
		}
		
	}
	
	private class EventRecord implements ManageRecorder.OnEventRecord{

		@Override
		public void OnStart() {
			
			// Recording shows the microphone image at full padding and hides the send option until
			// it is paused or stopped.
			int paddingx = mi.getDimensionFromId(R.dimen.padding_record_micro_max);
			
			tv_title_record_audio.setVisibility(View.VISIBLE);
			iv_start_pause_record.setVisibility(View.VISIBLE);
			iv_start_pause_record.setPadding(paddingx, paddingx,paddingx,paddingx);
			iv_start_pause_record.setImageResource(R.drawable.ic_micro_rond);
			ll_send_record_message.setVisibility(View.GONE);
			tv_title_record_message.setText(R.string.title_recording);
			tv_title_record_audio.setText(getStringDuration(manageRecorder.getDurationRecording()));
			b_start_stop_record.setVisibility(View.VISIBLE);
			b_play_stop_audio.setVisibility(View.GONE);
			b_restart_record.setVisibility(View.GONE);
			b_start_stop_record.setText(R.string.b_txt_stop_record);
			b_start_stop_record.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_stop_small, 0, 0, 0);
		}
		
		@Override
		public void OnRecording(long amplitude, long amplitudeMin, long amplitudeMax, long millisecondes) {

			// Requires amplitudeMax greater than amplitudeMin, so the division below never has a
			// zero denominator. Padding shrinks as amplitude rises: with min 0, max 100, amplitude
			// 25 and a maximum padding of 40, padding is 40 × 75/100 = 30.
			if(amplitude>=amplitudeMin && amplitude<=amplitudeMax && amplitudeMax>amplitudeMin){
				iv_recoding_amplitude.setVisibility(View.VISIBLE);
				int paddingx = Math.round((float)mi.getDimensionFromId(R.dimen.padding_record_micro_max) * (((float)amplitudeMax - amplitude)/((float)amplitudeMax - amplitudeMin)));
				iv_recoding_amplitude.setPadding(paddingx, paddingx,paddingx,paddingx);
				
				tv_title_record_audio.setText(getStringDuration(millisecondes));
			}
		}

		@Override
		public void OnPause() {
			// Pause offers resume, new recording, listen and send.
			int paddingx = mi.getDimensionFromId(R.dimen.padding_record_micro_base);
			
			iv_start_pause_record.setPadding(paddingx, paddingx,paddingx,paddingx);
			ll_send_record_message.setVisibility(View.VISIBLE);
			iv_recoding_amplitude.setVisibility(View.GONE);
			iv_start_pause_record.setVisibility(View.VISIBLE);
			iv_start_pause_record.setImageResource(R.drawable.ic_listen_rond);
			tv_title_record_message.setText(R.string.title_record_pause);
			b_start_stop_record.setVisibility(View.VISIBLE);
			b_play_stop_audio.setVisibility(View.VISIBLE);
			b_restart_record.setVisibility(View.VISIBLE);
			b_start_stop_record.setText(R.string.b_txt_restart_record);
			b_restart_record.setText(R.string.b_txt_restart_new_record);
			b_play_stop_audio.setText(R.string.btn_listen_record);
			b_play_stop_audio.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_play_small, 0, 0, 0);
			tv_title_record_audio.setVisibility(View.VISIBLE);
			tv_title_record_audio.setText(getStringDuration(manageRecorder.getDurationRecording()));
		}

		@Override
		public void OnStop() {
			// Stop removes the start button and offers new recording, listen and send.
			int paddingx = mi.getDimensionFromId(R.dimen.padding_record_micro_base);
			
			iv_start_pause_record.setPadding(paddingx, paddingx,paddingx,paddingx);
			ll_send_record_message.setVisibility(View.VISIBLE);
			iv_recoding_amplitude.setVisibility(View.GONE);
			iv_start_pause_record.setVisibility(View.VISIBLE);
			iv_start_pause_record.setImageResource(R.drawable.ic_listen_rond);
			tv_title_record_message.setText(R.string.title_record_stop);
			b_start_stop_record.setVisibility(View.GONE);
			b_restart_record.setVisibility(View.VISIBLE);
			b_play_stop_audio.setVisibility(View.VISIBLE);
			b_restart_record.setText(R.string.b_txt_restart_new_record);
			b_play_stop_audio.setText(R.string.btn_listen_record);
			b_play_stop_audio.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_play_small, 0, 0, 0);
			tv_title_record_audio.setVisibility(View.VISIBLE);
			tv_title_record_audio.setText(getStringDuration(manageRecorder.getDurationRecording()));
		}
		
		/**
		 * Whole seconds as mm:ss: 125000 ms is 125 s, which gives "02:05".
		 */
		private String getStringDuration(long duration){
			int intdur = (int)(duration/(long)1000);
			 int minutes = intdur / 60;
			 int seconds = intdur % 60;
			 
			 return mi.getFormatString("%02d",minutes)+":"+mi.getFormatString("%02d",seconds);
		}
	}
	
	private class EventAudio implements ManagePlayer.OnEventPlayer{

		@Override
		public void OnStart() {

			// Playback shows the volume controls and hides the record buttons.
			prepareManageSound(true);
			
			tv_title_record_message.setText(R.string.title_playing);
			b_start_stop_record.setVisibility(View.GONE);
			b_restart_record.setVisibility(View.GONE);
			b_play_stop_audio.setVisibility(View.VISIBLE);
			b_play_stop_audio.setText(R.string.btn_stop_listen_record);
			b_play_stop_audio.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_stop_small, 0, 0, 0);
			tv_title_record_audio.setText(getStringDuration(manageRecorder.getDurationPlaying(),manageRecorder.getDurationPlayer()));
		}

		@Override
		public void OnPlaying(long position,long duration) {
			tv_title_record_audio.setText(getStringDuration(position,duration));
		}

		@Override
		public void OnPause() {

			prepareManageSound(false);

			tv_title_record_message.setText(R.string.title_record_stop);
			b_start_stop_record.setVisibility(View.GONE);
			b_restart_record.setVisibility(View.VISIBLE);
			b_play_stop_audio.setVisibility(View.VISIBLE);
			b_restart_record.setText(R.string.b_txt_restart_new_record);
			b_play_stop_audio.setText(R.string.btn_listen_record);
			b_play_stop_audio.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_play_small, 0, 0, 0);
			tv_title_record_audio.setText(getStringDuration(manageRecorder.getDurationPlaying(),manageRecorder.getDurationPlayer()));
		}

		@Override
		public void OnStop() {

			prepareManageSound(false);

			tv_title_record_message.setText(R.string.title_record_stop);
			b_start_stop_record.setVisibility(View.GONE);
			b_play_stop_audio.setVisibility(View.VISIBLE);
			b_restart_record.setVisibility(View.VISIBLE);
			b_restart_record.setText(R.string.b_txt_restart_new_record);
			b_play_stop_audio.setText(R.string.btn_listen_record);
			b_play_stop_audio.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_play_small, 0, 0, 0);
			// After playback ends the total length is shown alone, since a zero duration drops the
			// "/total" part.
			tv_title_record_audio.setText(getStringDuration(manageRecorder.getDurationPlayer(),0));	
		}
		
		/**
		 * Formats "mm:ss/mm:ss" for position and total; a zero duration gives only the position,
		 * such as 65000 ms giving "01:05".
		 */
		private String getStringDuration(long position,long duration){

			int intdur = (int)(position/(long)1000);
			int minutes = intdur / 60;
			int seconds = intdur % 60;
			
			if(duration!=0){
				int intdur2 = (int)(duration/(long)1000);
				int minutes2 = intdur2 / 60;
				int seconds2 = intdur2 % 60;
				return mi.getFormatString("%02d",minutes)+":"+mi.getFormatString("%02d",seconds)+"/"+mi.getFormatString("%02d",minutes2)+":"+mi.getFormatString("%02d",seconds2);
			}else
				return mi.getFormatString("%02d",minutes)+":"+mi.getFormatString("%02d",seconds);
			
			
		}
	}
	
	private class SeekBarChanged implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// The volume is applied on release, then the bar moves to the step the recorder
			// reports, so it shows the step the recorder actually holds.
			if(manageRecorder!=null){
				int progressSeekbar = seekBar.getProgress();
				
				manageRecorder.setVolumeStep(progressSeekbar,MAX_STEP_SOUND);
	    		sb_volume.setProgress(manageRecorder.getVolumeAudioStep(MAX_STEP_SOUND));
			}
			
		}
	}
	
	
	
}
