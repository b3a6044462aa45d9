/*
 * Reads a message aloud with Android text-to-speech and shows a wait panel until speech begins,
 * then restart, start and pause buttons. prepareInteraction must run first, because it binds the
 * views and creates the Handler and the speech-event listener that the other methods use.
 * setDataView stores the text, and prepareActionView resets the panels and calls
 * prepareTextToSpeech. That method builds an engine whose init listener rejects an engine that
 * fails or lacks the current locale and retries with the next one not yet rejected. When an engine
 * passes, the text goes to a ThreadTextToSpeech, whose start and finish events are posted back
 * through the Handler to swap the buttons.
 */
package com.bratator.FacilotabS.gestionViews;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.EngineInfo;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.gestionViews.ViewCheckMessage.TDataCheckMessage;
import com.bratator.FacilotabS.util.ThreadTextToSpeech;
import com.bratator.FacilotabS.util.ThreadTextToSpeech.OnEventTTS;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ViewListenMessage implements InterfaceViews {

	/**
	 * Current reading thread. It is replaced on each start and interrupted both by hideView and
	 * before a new engine is prepared.
	 */
	ThreadTextToSpeech tts = null;
	
	private View viewListenMessage = null;
	private Button btn_close = null;
	private RelativeLayout rl_restart = null;
	private RelativeLayout rl_start = null;
	private RelativeLayout rl_pause = null;
	
	private TextView tv_title = null;
	private TextView tv_wait = null;
	private LinearLayout ll_wait = null;
	private LinearLayout ll_btns_action = null;
	
	private String textToRead = null;

	private OnFinishReadText onFinish;
	
	/**
	 * Created in prepareInteraction. It runs the delayed startSpeach retries and the UI changes
	 * that follow speech events.
	 */
	private Handler handler = null;
	
	private TextToSpeech textToSpeech = null;
	/**
	 * Set only after an engine has initialised with the current locale available. startSpeach
	 * keeps polling until it is true.
	 */
	private boolean isReadyTextToSpeech = false;
	private RStartSpeach rStartSpeach = null;
	
	/**
	 * Package names of engines that failed to initialise or lack the locale. It is cleared once no
	 * engine is left to try, so the next preparation tries every engine again.
	 */
	private List<String> listPackageTTSUnvailable = new ArrayList<String>();
	/**
	 * Package of the last engine that passed the locale check. A fresh engine is then bound to it
	 * directly instead of to the system default.
	 */
	private String currentEngineValid = null;
	
	ManagerInterface mi;
	
	private ManagerInterface.TShowView viewReference = null;
	
	public ViewListenMessage(ManagerInterface mi, ManagerInterface.TShowView viewRef){
		this.mi = mi;
		this.viewReference = viewRef;
	}
	
	private boolean interactionLoaded = false;
	
	@Override
	public boolean hasInteractionLoaded() {
		return interactionLoaded;
	}

	@Override
	public boolean prepareInteraction() {
		
		try{
			viewListenMessage = mi.getView(viewReference);
			
			btn_close = (Button)viewListenMessage.findViewById(R.id.btn_close);
			btn_close.setOnTouchListener(new OnTouchBtnClose());
			
			rl_restart = (RelativeLayout)viewListenMessage.findViewById(R.id.rl_restart);
			rl_restart.setOnTouchListener(new OnTouchRelecture());
			
			rl_start = (RelativeLayout)viewListenMessage.findViewById(R.id.rl_start);
			rl_start.setOnTouchListener(new OnTouchLecture());
			
			rl_pause = (RelativeLayout)viewListenMessage.findViewById(R.id.rl_pause);
			rl_pause.setOnTouchListener(new OnTouchPause());
			
			tv_title = (TextView)viewListenMessage.findViewById(R.id.tv_title);
			tv_wait = (TextView)viewListenMessage.findViewById(R.id.tv_wait);
			ll_wait = (LinearLayout)viewListenMessage.findViewById(R.id.ll_wait);
			ll_btns_action = (LinearLayout)viewListenMessage.findViewById(R.id.ll_btns_action);
			
			onFinish = new OnFinishReadText();
			
			handler = new Handler();
			
			// Set before onChangeInterfaceParams so that method's hasInteractionLoaded check
			// passes. If any lookup above throws, it stays false and the caller receives false.
			interactionLoaded = true;
			
			onChangeInterfaceParams();
			
		} catch (Exception e){
			GestionLog.logError("Error ViewListenMessage.prepareInteraction : "+e.getMessage());
		} 	
		
		return interactionLoaded;
	}

	@Override
	public boolean prepareActionView() {

		boolean viewPrepared = false;
		
		try{
			// When setDataView has not stored any text, nothing is prepared and false is returned.
			if(textToRead != null){
				tv_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mi.getSizeText());
				tv_wait.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mi.getSizeText());
				
				// A null third argument selects the create-or-reuse path, not the
				// reject-this-engine path used by the init listener.
				prepareTextToSpeech(textToRead, onFinish, null);
				
				// The wait panel stays visible until rStartRead hides it when speech actually
				// begins.
				ll_wait.setVisibility(View.VISIBLE);
				ll_btns_action.setVisibility(View.GONE);
				
				viewPrepared = true;
			}
			
		} catch (Exception e){
			GestionLog.logError("Error ViewListenMessage.prepareActionView : "+e.getMessage());
		}
		
		return viewPrepared;
	}

	@Override
	public boolean setDataView(DatasView... datasObject) {

		boolean allDatasOK = true;
		
		try{
			// A null or empty array returns true. Each item resets the flag to false, so an item
			// of another type, an unknown case or bad data stops the loop with false. For example,
			// [tdlmTextRead with "Bonjour", tdlmStartTTs] returns true, while [tdlmTextRead with
			// 42] returns false.
			if(datasObject != null && datasObject.length > 0){
				allDatasOK = true;
				for(DatasView data : datasObject){
					allDatasOK = false;
					if(data.getTypeDatas() instanceof TDataListenMessage){
						switch((TDataListenMessage)data.getTypeDatas()){
							case tdlmTextRead:
								Object[] datas = data.getDatas();
								if(datas != null && datas.length > 0){
									if(datas[0] instanceof String){
										textToRead = (String)datas[0];
										allDatasOK = true;
									}	
								}
								break;
								
							case tdlmStartTTs:
								if(tts == null){
									// Warms the engine by reading a single space, so that a later
									// read finds textToSpeech already created.
									prepareTextToSpeech(" ", null, null);
								}
								allDatasOK = true;
								break;
								
							default: break;
						}
					}

					// On répond par faux si et seulement si on rencontre une donnée fausse
					if(!allDatasOK) break;
				}
			}
			
		} catch (Exception e){
			GestionLog.logError("Error ViewCheckMessage.setDataView : "+e.getMessage());
		}
		
		return allDatasOK;
	}

	@Override
	public void hideView() {
		try{
			if(rStartSpeach != null){
				// Cancels any queued startSpeach retry so that a reading cannot start after the
				// view is hidden.
				handler.removeCallbacks(rStartSpeach);
			}
			
			if(tts != null){
				tts.stopLecture();
				tts.interrupt();
			}
		} catch (Exception e){
			GestionLog.logError("Error ViewListenMessage.hideView : "+e.getMessage());
		}
	}

	@Override
	public void onChangeLanguage() {
		try{
			tv_title.setText(R.string.txt_listen_message);
			tv_wait.setText(R.string.txt_prepare_listen);
			
			btn_close.setText(R.string.btn_close_listen_message);
			((TextView)viewListenMessage.findViewById(R.id.tv_restart)).setText(R.string.btn_restart_listen_message);
			((TextView)viewListenMessage.findViewById(R.id.tv_pause)).setText(R.string.btn_pause_listen_message);
			((TextView)viewListenMessage.findViewById(R.id.tv_start)).setText(R.string.btn_start_listen_message);
			
			// A ready engine only switches locale, without re-checking its availability. Otherwise
			// preparation runs again, so the new locale goes through the engine checks.
			if(isReadyTextToSpeech){
				textToSpeech.setLanguage(mi.getContextInterface().getResources().getConfiguration().locale);
			} else {
				prepareTextToSpeech(" ", null, null);
			}
			
		} catch (Exception e){
			GestionLog.logError("Error ViewListenMessage.onChangeLanguage : "+e.getMessage());
		} 	
	}

	@Override
	public void onChangeInterfaceParams() {
		if(hasInteractionLoaded()){
			// Update elements si nécessaire
		}
	}
	
	private class OnTouchBtnClose implements OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			try{
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					mi.setCanClick(true);
					
					hideView();
					
					// Closing re-enables clicks and stops speech before handing
					// tdcmMessageNeedReload with false to the referenced view.
					mi.showView(viewReference, new DatasView(TDataCheckMessage.tdcmMessageNeedReload, false));
					return true;
				}
				
			} catch (Exception e){
				GestionLog.logError("Error ViewListenMessage.OnTouchBtnClose : "+e.getMessage());
			} 
			return false;
		}
	};
	
	public enum TDataListenMessage{
		tdlmTextRead,
		tdlmStartTTs,
	};
	
	/**
	 * The parameter tts is an engine to discard, passed by the init listener after a failure. It
	 * is distinct from the reading-thread field, which is always interrupted first. An existing
	 * engine is reused when no failed engine is given. Otherwise a new one is requested, and a
	 * null result shows a message to the user.
	 */
	private void prepareTextToSpeech(String textRead, OnFinishReadText onFinish, TextToSpeech tts){

		if(ViewListenMessage.this.tts != null){
			ViewListenMessage.this.tts.interrupt();
			ViewListenMessage.this.tts = null;
		}
		
		String defaultEngine = null;
		
		if(textToSpeech != null && tts == null){
			startSpeach(textRead, onFinish);
		} else {
			
			if(tts != null){
				// Read before getAvailableTextToSpeech shuts the failed engine down. This name
				// decides between the install prompt and the unavailable message.
				defaultEngine = tts.getDefaultEngine();
			}
			
			textToSpeech = getAvailableTextToSpeech(textRead, onFinish, tts);
			
			if(textToSpeech == null){
				listPackageTTSUnvailable.clear();
				
				if(defaultEngine != null){
					prepareMessageNeedInstallLanguage(defaultEngine);
				} else {
					prepareMessageUnvailableTTS();
				}
			}
		}
	}
	
	/**
	 * Builds a two-button dialog in which only the right "yes" button has a function: opening the
	 * voice-data installer of the given engine package. "No" just closes the dialog.
	 */
	private void prepareMessageNeedInstallLanguage(String defaultPackage){
		HashMap<Integer, Integer> buttons = new HashMap<Integer,Integer>();
		buttons.put(R.string.BTN_POS_LEFT, R.string.BTN_NO);
		buttons.put(R.string.BTN_POS_RIGHT, R.string.BTN_YES);

		HashMap<Integer, Function> functions = new HashMap<Integer, Function>();
		functions.put(R.string.BTN_POS_RIGHT, new OpenInstallLanguage(defaultPackage));
		
		mi.showMessage(null , mi.getStringFromId(R.string.msg_need_install_language_tts), buttons, functions, false, false);
	}
	
	private class OpenInstallLanguage implements Function{

		private String defaultPackage;
		
		public OpenInstallLanguage(String defaultPackage) {
			this.defaultPackage = defaultPackage;
		}
		
		@Override
		public void runFunction() {
			installVoiceData(defaultPackage);
		}
	}
	
	private void prepareMessageUnvailableTTS(){
		HashMap<Integer, Integer> buttonU = new HashMap<Integer,Integer>();
		buttonU.put(R.string.BTN_POS_CENTER, R.string.BTN_OK_THANKS);
		
		mi.showMessage(null , mi.getStringFromId(R.string.msg_unvailable_tts), buttonU, null, false, false);
	}
	
	private void installVoiceData(String defaultPackage) {
		
		// The install intent is restricted to the engine's package and needs NEW_TASK. If no
		// activity handles it, the failure is only logged.
		Intent intent = new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setPackage(defaultPackage);
		
		try {
			mi.getActivityMain().startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			GestionLog.logError("Failed to install TTS data, no acitivty found for " + intent + ")");
		}
	}
	
	/**
	 * With a failed engine, it picks the first engine in that engine's list that is not yet
	 * rejected, shuts the failed engine down and builds one bound to that package. It returns null
	 * when every engine is rejected. For example, with engines A and B: A fails and the list
	 * becomes [A], so B is tried; if B fails too, the list is [A,B] and null is returned. Without
	 * a failed engine, it uses currentEngineValid, or the system default when none has passed yet.
	 */
	private TextToSpeech getAvailableTextToSpeech(String textRead, OnFinishReadText onFinish, TextToSpeech tts){
		
		TextToSpeech textToSpeech = null;
		
		if(tts != null){
			String defaultPackage = null;
			for(EngineInfo info : tts.getEngines()){
				// On essaye de prendre un autre package
				if(!listPackageTTSUnvailable.contains(info.name)){
					defaultPackage = info.name;
					break;
				}
			}
			
			tts.shutdown();
			
			if(defaultPackage != null){
				textToSpeech = new TextToSpeech(mi.getContextInterface(), new OnReadyTextToSpeech(textRead, onFinish, defaultPackage), defaultPackage);
			}
			
		} else {
			if(currentEngineValid == null){
				textToSpeech = new TextToSpeech(mi.getContextInterface(), new OnReadyTextToSpeech(textRead, onFinish, null));
			} else {
				textToSpeech = new TextToSpeech(mi.getContextInterface(), new OnReadyTextToSpeech(textRead, onFinish, currentEngineValid), currentEngineValid);
			}
		}
		
		return textToSpeech;
	}
	
	private class OnReadyTextToSpeech implements OnInitListener{
		
		private String textRead = null;
		private OnFinishReadText onFinishReadText = null;
		private String packageEngine;
		
		@SuppressWarnings("deprecation")
		public OnReadyTextToSpeech(String textRead, OnFinishReadText onFinishReadText, String packageEngine){
			this.textRead = textRead;
			this.onFinishReadText = onFinishReadText;
			this.packageEngine = packageEngine;
		}

		// En cas d'erreur ou de langue non supportée, le moteur est écarté et on essaye le suivant
		@Override
		public void onInit(int status) {
			switch(status){
				case TextToSpeech.ERROR:
					// With no explicit package, the engine that was tried was the default one, so
					// its default name is the one rejected.
					listPackageTTSUnvailable.add(packageEngine == null ? textToSpeech.getDefaultEngine() : packageEngine);
					prepareTextToSpeech(textRead, onFinishReadText, textToSpeech);
					break;
					
				case TextToSpeech.SUCCESS:
					int result = textToSpeech.isLanguageAvailable(mi.getContextInterface().getResources().getConfiguration().locale);		
					
					if(result == TextToSpeech.LANG_NOT_SUPPORTED || result == TextToSpeech.LANG_MISSING_DATA){
						listPackageTTSUnvailable.add(packageEngine == null ? textToSpeech.getDefaultEngine() : packageEngine);
						prepareTextToSpeech(textRead, onFinishReadText, textToSpeech);
						
					} else {
						// Remembered so that later engines skip the default lookup and bind
						// straight to this package.
						currentEngineValid = (packageEngine == null ? textToSpeech.getDefaultEngine() : packageEngine);
						isReadyTextToSpeech = true;
						
						textToSpeech.setLanguage(mi.getContextInterface().getResources().getConfiguration().locale);
						
						startSpeach(textRead, onFinishReadText);
					}
					
					break;
					
				default: break;
			}
		}
		
	};
	
	/**
	 * Until an engine is ready, it re-posts itself every 500 ms and first removes any pending
	 * retry, so at most one is queued. Once the engine is ready, a new thread is started and
	 * reading begins at once.
	 */
	private void startSpeach(String textRead, OnFinishReadText onFinish){
		if(!isReadyTextToSpeech){
			if(rStartSpeach != null){
				handler.removeCallbacks(rStartSpeach);
			}
			
			rStartSpeach = new RStartSpeach(textRead, onFinish);
			handler.postDelayed(rStartSpeach, 500);
		} else {
			tts = new ThreadTextToSpeech(textToSpeech, onFinish, textRead);
			tts.start();
			tts.lecture();
		}
	}
	
	private class RStartSpeach implements Runnable{

		private String textRead;
		private OnFinishReadText onFinish;
		
		@SuppressWarnings("deprecation")
		public RStartSpeach(String textRead, OnFinishReadText onFinish){
			this.textRead = textRead;
			this.onFinish = onFinish;
		}
		
		@Override
		public void run() {
			startSpeach(textRead, onFinish);
		}
	}
	
	private class OnTouchRelecture implements OnTouchListener {
		
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			try{
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					// Restart stops the current reading and then reads again from the start, so
					// the pause button is shown.
					tts.stopLecture();
					tts.relecture();
					
					// Start and pause swap so that only one is visible. INVISIBLE keeps their
					// place in the layout.
					rl_start.setVisibility(View.INVISIBLE);
					rl_pause.setVisibility(View.VISIBLE);
					
					return true;
				}
				
			} catch (Exception e){
				GestionLog.logError("Error ViewListenMessage.OnTouchBtnClose : "+e.getMessage());
			} 
			return false;
		}
	};
	
	private class OnTouchLecture implements OnTouchListener {
		
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			try{
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					tts.lecture();
					
					rl_start.setVisibility(View.INVISIBLE);
					rl_pause.setVisibility(View.VISIBLE);
					
					return true;
				}
				
			} catch (Exception e){
				GestionLog.logError("Error ViewListenMessage.OnTouchBtnClose : "+e.getMessage());
			} 
			return false;
		}
	};
	
	private class OnTouchPause implements OnTouchListener {
		
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			try{
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					tts.pause();
					
					rl_start.setVisibility(View.VISIBLE);
					rl_pause.setVisibility(View.INVISIBLE);
					
					return true;
				}
				
			} catch (Exception e){
				GestionLog.logError("Error ViewListenMessage.OnTouchBtnClose : "+e.getMessage());
			} 
			return false;
		}
	};
	
	/**
	 * Runs after a reading ends and offers start again.
	 */
	private Runnable rFinishRead = new Runnable(){
		
		@Override
		public void run() {
			rl_start.setVisibility(View.VISIBLE);
			rl_pause.setVisibility(View.INVISIBLE);
		}
	};
	
	/**
	 * Runs when speech begins. It replaces the wait panel with the action buttons and asks the
	 * referenced view to scroll to its end.
	 */
	private Runnable rStartRead = new Runnable(){
		
		@Override
		public void run() {
			rl_start.setVisibility(View.INVISIBLE);
			rl_pause.setVisibility(View.VISIBLE);
			
			ll_wait.setVisibility(View.GONE);
			ll_btns_action.setVisibility(View.VISIBLE);
			
			mi.setDataView(viewReference, new DatasView(TDataCheckMessage.tdcmGoToEndScroll));
		}
	};
	
	/**
	 * Receives ThreadTextToSpeech events. Posting through the handler runs the UI changes 200 ms
	 * later on the handler's thread.
	 */
	private class OnFinishReadText implements OnEventTTS{

		@Override
		public void onStart() {
			handler.postDelayed(rStartRead, 200);
		}

		@Override
		public void onFinish(ThreadTextToSpeech tts) {
			handler.postDelayed(rFinishRead, 200);
		}
	};
}
