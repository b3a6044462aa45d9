/*
 * Runs an on-screen input method that shows keyboard layouts built from XML, picks one from a
 * preference file, the last alphabetic layout saved on disk, the editor's input type and a simple
 * or complex mode, and sends key presses into the current InputConnection. Touches arrive through
 * onPress and onKey, which both funnel into keyPress; keyPress then commits characters, moves the
 * cursor, switches layouts or opens dictation. The layout on screen is tracked in static fields of
 * CandidateView that selectKeyboard and preparePreferenceKeyboard read and write, together with
 * LastKeyboardAbc. Dictation runs a SpeechRecognizer inside a dialog, and two RecognitionListener
 * classes hand control back and forth with spoken prompts from ManagerReadText, whose finish
 * callbacks start the next listening round. Small text files under PUBLIC_PATH record whether the
 * keyboard is shown, its height, the preferred layout and the last alphabetic layout.
 */
package com.bratator.keyboardFacilotabS;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.InputType;
import android.text.method.MetaKeyKeyListener;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.gestionViews.ManagerInterface;
import com.bratator.keyboardFacilotabS.utils.ManagerReadText;
import com.bratator.keyboardFacilotabS.utils.ThreadTextToSpeech;
import com.bratator.utils.FileHelper;
import com.bratator.utils.GestionAudio;
import com.bratator.utils.GestionLog;
import com.bratator.utils.Storage.ManageDisk;
import com.bratator.utils.language.LanguageManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the keyboard view's action listener in onCreateInputView, so onPress, onKey,
 * onText and the swipe callbacks of CDIPKeyboardView all land in this class.
 */
public class CDIPSoftKeyboard extends InputMethodService implements
		KeyboardView.OnKeyboardActionListener {

	/**
	 * While false, onStartInputView adds the no-extract and no-fullscreen flags; onStartInput adds
	 * them whatever this value is.
	 */
	static final boolean DEBUG = false;
	/**
	 * Gates the ALT+space shortcut and the hardware-key translation in onKeyDown, and meta-state
	 * tracking in onKeyUp.
	 */
	static final boolean PROCESS_HARD_KEYS = true;
	private static final String TAG = "keyboardSpeech";
	/**
	 * Set to the running service in onCreate and returned by getCdipKeyboardSoft; it stays null
	 * until the service has been created.
	 */
	private static CDIPSoftKeyboard myCDIPSoftKeyboard;

	/**
	 * Replaced in onCreate by the ManageDisk default folder; file names are appended with plain
	 * string concatenation, so the value has to end with a separator, as this default does.
	 */
	protected String PUBLIC_PATH = "sdcard/DCIM/";

	/**
	 * Holds one line "preference;mode", for example the azerty preference value, a semicolon and
	 * the normal mode value; getPreferenceKeyboard reads it and writes defaults when it is absent.
	 */
	protected static final String FILE_PREFERENCE_KEYBOARD = "keyboard.txt";
	/**
	 * Written as "1;height" by setKeyboardShow and as "0;0" by setKeyboardHide, so its content
	 * shows whether the keyboard is on screen and how tall it is.
	 */
	protected static final String FILE_ACTIVITY_KEYBOARD = "keyboardActivity.txt";
	protected static final String SUBDIR_DOC_KEYBOARD = "keyboard/";
	/**
	 * One-shot flag file: needForceAbcKeyboard reports whether it exists and deletes it, so it
	 * forces the abc layout only once.
	 */
	protected static final String FILE_ACTION_KEYBOARD_ABC = "actionAbc.txt";

	/**
	 * Held only while dictation runs; activeWakelock replaces it and deactiveWakelock releases and
	 * clears it.
	 */
	protected PowerManager.WakeLock mWakeLock;

	/**
	 * Custom negative key codes set in the layout XML; they take values other than the platform
	 * Keyboard.KEYCODE_* codes used here (shift -1, cancel -3, delete -5), so keyPress can tell
	 * them apart, and InCodeMenu groups most of them as non-character keys.
	 */
	public static final int action_switch_latin_arabic = -104;
    public static final int Action_vocale = -93;
	public static final int Action_qwerty = -98;
	public static final int Action_azerty = -97;
	public static final int Action_abc = -96;
	public static final int Action_123_Shifted = -94;
	public static final int Action_123 = -95;
	public static final int Action_Switch_Simple = -100;
	public static final int Action_move_left = -101;
	public static final int Action_move_right = -102;
	public static final int Accents =  -99;
	public static final int Action_arabic = -103;

	// indexes of the keys relabelled in setValuePreferenceKeyboard
	private static final int index_key_type_accent_symbol = 22;
	private static final int index_key_type_keyboard = 46;
	private static final int index_key_type_keyboard_accents = 34;
	private static final int index_key_type_keyboard_simple = 40;

	/**
	 * Set by onPress when a key other than shift is touched on the accents layout; onKey then
	 * handles that key as a long press and clears the flag.
	 */
	public static boolean isKeyChangeKeyboardAccents = false;
	/**
	 * Result of InCodeMenu for the last key handled by onPress; it is passed to keyPress as the
	 * long-press argument.
	 */
	public static boolean isKeyChangeKeyboard = false;
	public static int KeyPressed = 0;
	/**
	 * Text size read from field 1 of infos.txt; a value above 50 selects the "big" simple layouts
	 * and the big key labels throughout.
	 */
	public static int sizeText = 20;
	private boolean boolActiveSimpleKeyboard=false;

	int counter = 0;
	/**
	 * Bound to the thread that constructs the service; processCommand posts its commit and prompt
	 * work here.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Null until onCreateInputView inflates the layout; setLatinKeyboard, updateShiftKeyState,
	 * handleShift and onFinishInput test for that before use.
	 */
	private CDIPKeyboardView mInputView;

	/**
	 * Characters appended by handleCharacter; keyPress commits them right after each character
	 * key, so between key presses this is normally empty.
	 */
	private StringBuilder mComposing = new StringBuilder();
	/**
	 * Gates hardware-key translation in onKeyDown and meta tracking in onKeyUp; it starts false.
	 */
	private boolean mPredictionOn;
	private boolean mCompletionOn;
	/**
	 * Toggled by checkToggleCapsLock, forced on by CAP_CHARACTERS editors in updateShiftKeyState,
	 * and cleared when a new input starts without restarting.
	 */
	private boolean mCapsLock;
	/**
	 * Set by onStartInputView so that onFinishInputView runs its cleanup only once per shown input
	 * view.
	 */
	private boolean boolValidFinishInputView = false;
	/**
	 * Set after the layouts are rebuilt so the next onStartInput copies LastKeyboardAbc into
	 * CandidateView.current_keyboard before selecting a layout.
	 */
	private boolean onInitializInterface = false;
	/**
	 * Modifier state kept by MetaKeyKeyListener across hardware key down and up events.
	 */
	private long mMetaState;

	/**
	 * Built in onCreateCandidatesView; SpeechToText uses its window token for the dialog, so the
	 * candidates view has to exist before dictation starts.
	 */
	LinearLayout mCandidateAndConfigLayout;
	/**
	 * Loaded from R.string.word_separators; isWordSeparator tests whether a key code's char
	 * appears in it.
	 */
	private String mWordSeparators;
	private boolean isPasswordEdit = false;
	/**
	 * Turned on by BeginSpeech and off when the dialog is cancelled or closed or a cancel answer
	 * is heard; while off, recognizers are not restarted after a no-match and dictated text is not
	 * committed as running dictation.
	 */
	private boolean canRestartSpeech = false;
	/**
	 * Throttle flag: keyPress clears it after a key in simple mode, in blocked-touch mode or on a
	 * long press, and resetValidAddChar sets it again timeResetValidAddChar ms later;
	 * canExecutChar returns false in those modes while it is clear.
	 */
	private boolean validAddChar = true;
	/**
	 * True in email fields or after the latin/arabic switch key; while true, an arabic preference
	 * falls back to the latin layouts and the arabic layout index maps to azerty.
	 */
	private boolean isForceLatin = false;
	/**
	 * In email fields the last key of the azerty and abc layouts keeps ':' instead of becoming the
	 * latin/arabic switch key.
	 */
	private boolean isTypeEmail = false;
	/**
	 * Delay in milliseconds before resetValidAddChar lets the next key through, so simple mode
	 * accepts at most about two keys per second.
	 */
	private long timeResetValidAddChar = 500;

	/**
	 * Set again when the window hides and cleared by onStartInput, so onWindowShown reselects a
	 * layout only when no new input started in between.
	 */
	private boolean selectKeyboardOnWindowShown = true;

	/**
	 * Holds the resource integer value of the last alphabetic layout, not its resource id;
	 * loadLastKeyboardAbc maps the values 1, 2, 3 and 9 back to ids.
	 */
	static final String NAME_FILE_LASTKEYBOARD = "lastKeyboard.txt";

	// Keyboards
	private CDIPKeyboard mAbcKeyboard;
	private CDIPKeyboard mAbcArabicKeyboard;
	private CDIPKeyboard mAccentsKeyboard;
	private CDIPKeyboard mNumericKeyboard;
	private CDIPKeyboard mAzertyKeyboard;
	private CDIPKeyboard mQwertyKeyboard;
	private CDIPKeyboard mArabicKeyboard;
	private CDIPKeyboard mSymbolsKeyboard;
	private CDIPKeyboard mSimpleAbcKeyboard;
	private CDIPKeyboard mSimpleAbcArabicKeyboard;
	private CDIPKeyboard mSimpleSymbolsKeyboard;
	private CDIPKeyboard mSimpleSymbolsArabicKeyboard;
	private CDIPKeyboard mSimpleAbcKeyboardBig;
	private CDIPKeyboard mSimpleAbcArabicKeyboardBig;
	private CDIPKeyboard mSimpleSymbolsKeyboardBig;
	private CDIPKeyboard mSimpleSymbolsArabicKeyboardBig;
	/**
	 * Layout most recently chosen by selectKeyboard or by the simple/symbols toggle in keyPress.
	 */
	private CDIPKeyboard mCurKeyboard;

	/**
	 * Non-null while a recognition session exists; BeginSpeech returns at once if it is set, so
	 * every path that starts a new session destroys and nulls it first.
	 */
	private SpeechRecognizer mSpeechRecognizer;
	/**
	 * Built by BeginSpeech and reused whenever a listener calls startListening again.
	 */
	private Intent mSpeechIntent;

	/**
	 * Main-looper handler created in onCreate; it delays the preparation prompt, the
	 * createManagerReadText retries and the work posted by the text-to-speech callbacks.
	 */
	private Handler handler;
	/**
	 * Static so that readText can be called without an instance; onDestroy clears it, after which
	 * readText does nothing until createManagerReadText builds a new one.
	 */
	private static ManagerReadText managerReadText;
	/**
	 * Read by SpeechListener.onResults: when true the final result is committed as dictation and
	 * listening restarts; when false the result is handled by processCommand. BeginSpeech and
	 * partial results set it.
	 */
	private boolean currentSpeech = false;
	/**
	 * Set after every SpeechListener error and cleared on partial results, so a no-match restarts
	 * the recognizer only once until new partial results arrive, unless speech output is in
	 * progress.
	 */
	private boolean errorArrived = false;
	/**
	 * Filled by prepareListAnswers; ListenListener looks for an exact, case-sensitive match of a
	 * recognized phrase in this list or in the cancel list.
	 */
	private List<String> listValidAnswer = new ArrayList<String>();
	private List<String> listCancelAnswer = new ArrayList<String>();
	/**
	 * Listener passed to the last BeginSpeech call; the start button restarts the current
	 * recognizer only when this is a SpeechListener.
	 */
	private RecognitionListener rlCurrent = null;
	// theme applied to the keyboard views
	private int idThemeCurrent = -1;
	/**
	 * When set, a short press on a layout-switch key switches; keyPress clears it after any long
	 * press.
	 */
	public static boolean valide_change_keyboard = false;
	/**
	 * Computed by setKeyboardShow; while true, onPress ignores touches and onKey passes keys to
	 * keyPress only when the configuration reports a QWERTY hardware keyboard.
	 */
	public static boolean accessibilityActivated = false;

	InputMethodManager mInputMethodManager;
	private LanguageManager lm;

	public TextView tv_text_info;
	public Button btcommencer;
	public Button btannuler;
	public ImageView imgSpeak;

	private static boolean connexionActive;

	/**
	 * Updates the static connection flag that onCreate also sets from
	 * ReceiverConnexionChange.IsConnected.
	 */
	public static void setConnexionActive(boolean connexionActive) {
		CDIPSoftKeyboard.connexionActive = connexionActive;
	}

	/**
	 * Delegates to ManagerInterface so the service and static helpers read the same saved theme
	 * id.
	 */
	public static int getIdThemeSave(Context ctx) {
		return ManagerInterface.getIdThemeSave(ctx);
	}

	@Override
	public void onCreate() {

		// The theme is applied to the service, its base context and the application context before
		// super.onCreate, so later inflation and theme-attribute lookups resolve against it.
		PUBLIC_PATH = ManageDisk.getPathFile(getBaseContext(), null, null,
				ManageDisk.TFolder.tfDefault);

		idThemeCurrent = getIdThemeSave(getBaseContext());
		setTheme(idThemeCurrent);
		getBaseContext().setTheme(idThemeCurrent);
		getApplicationContext().setTheme(idThemeCurrent);
		getTheme().applyStyle(idThemeCurrent, true);
		getBaseContext().getTheme().applyStyle(idThemeCurrent, true);
		getApplicationContext().getTheme().applyStyle(idThemeCurrent, true);

		super.onCreate();
		// lm is created before checkInfosAccountSelected because that method reads the tablet
		// locale through it.
		lm = new LanguageManager(this, null);
		checkInfosAccountSelected();

		mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		mWordSeparators = getResources().getString(R.string.word_separators);
		handler = new Handler(Looper.getMainLooper());
		// Connectivity is sampled once here; setConnexionActive updates it afterwards.
		connexionActive = ReceiverConnexionChange.IsConnected(this, false);
		myCDIPSoftKeyboard = this;
		// Creates or refreshes the text-to-speech manager, then fills the answer lists used by
		// ListenListener.
		createManagerReadText();
		prepareListAnswers();

	}

	/**
	 * Removes any external event listener before reading, so a spoken text started here never
	 * triggers the recognizer restarts tied to those callbacks; does nothing when the manager is
	 * null.
	 */
	public static void readText(String text) {
		if (managerReadText != null) {
			managerReadText.setOnEventsTTSExt(null);
			managerReadText.readText(text);
		}
	}

	/**
	 * Releases text-to-speech and nulls the static reference so a later service instance creates a
	 * fresh manager; failures are only logged so super.onDestroy still runs.
	 */
	@Override
	public void onDestroy() {
		try {
			if (managerReadText != null) {
				managerReadText.clearTextToSpeech();
				managerReadText = null;
			}
		} catch (Exception e) {
			GestionLog.logError("CDIPSoftKeyboard.onDestroy : "
					+ e.getMessage());
		}
		super.onDestroy();

	}

	private void createManagerReadText() {

		createManagerReadText(0);

	}

	/**
	 * Reuses a ready manager by updating its language to the tablet locale, otherwise replaces it;
	 * on an exception it retries every 5000 ms. Trace: attempt 0 fails and schedules 1, and so on
	 * until attempt 5 fails and schedules nothing, giving at most six attempts.
	 */
	private void createManagerReadText(final int nbTry) {
		try {
			if (managerReadText != null) {
				if (managerReadText.isReadyTTS()) {
					managerReadText.updateValideLanguage(this,
							lm.getValidLocaleTablet());
				} else {
					managerReadText.clearTextToSpeech();
					managerReadText = new ManagerReadText(this);
				}
			} else
				managerReadText = new ManagerReadText(this);
		} catch (Exception e) {
			GestionLog.logError("CDIPSoftKeyboard.createManagerReadText : "
					+ e.getMessage());
			if (nbTry < 5) {
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						createManagerReadText(nbTry + 1);
					}
				}, 5000);
			}
		}
	}

	/**
	 * Two valid and two cancel phrases come from string resources; onCreate calls this once, and a
	 * second call would only add duplicates, which indexOf tolerates.
	 */
	private void prepareListAnswers() {
		listValidAnswer.add(this.getString(R.string.valid_answer_1));
		listValidAnswer.add(this.getString(R.string.valid_answer_2));
		listCancelAnswer.add(this.getString(R.string.cancel_answer_1));
		listCancelAnswer.add(this.getString(R.string.cancel_answer_2));
	}

	/**
	 * Reads infos.txt as pipe-separated fields: field 1 is the text size and field 10 the saved
	 * language. A change to either rebuilds the layouts and reselects the last alphabetic one; a
	 * missing file is only logged, and any parse error is caught and logged.
	 */
	public void checkInfosAccountSelected() {
		try {
			File f = ManageDisk.getFile(getBaseContext(), "infos.txt", null,
					ManageDisk.TFolder.tfDefault);
			boolean needInitializeInterface = false;
			if (f.exists()) {
				String datas[] = FileHelper.getDatasFile(f,
						getApplicationContext()).split("\\|");
				if (datas.length > 1) {
					// Compared as strings so nothing is rebuilt when the size is unchanged; for
					// example "x|30" with sizeText 20 sets sizeText to 30 and relabels the keys,
					// while a non-numeric field throws and lands in the catch.
					if (!datas[1].equals(String.valueOf(sizeText))) {
						sizeText = Integer.parseInt(datas[1]);
						needInitializeInterface = true;
						preparePreferenceKeyboard();

					}
				}

				String valideLanguage = lm.getValidLocaleTablet().toString();
				if (datas.length > 10)
					if (!datas[10].equals(valideLanguage)) {

						// Resets the language unless one value is the bare language prefix of the
						// other. Trace: saved "fr" against "fr_FR" keeps it; saved "en" against
						// "fr_FR" resets; "fr_FR" against "en_US" resets because both contain "_".
						if (!datas[10].contains("_")
								&& valideLanguage.contains("_")
								&& !valideLanguage.contains(datas[10] + "_")
								|| datas[10].contains("_")
								&& !valideLanguage.contains("_")
								&& !datas[10].contains(valideLanguage + "_")
								|| datas[10].contains("_") == valideLanguage
										.contains("_")) {

							lm.setValideLanguageTablet(false);
							createManagerReadText();
							needInitializeInterface = true;
						}
					}

				// onInitializeInterface throws away the relabelled keys, so the layout is selected
				// again, which reruns preparePreferenceKeyboard on the new objects.
				if (needInitializeInterface) {
					onInitializeInterface();
					selectKeyboard(LastKeyboardAbc,
							CandidateView.type_complexe_keyboard);
				}
			} else {
				GestionLog
						.logError("error CDIPSoftKeyboard.checkInfosAccountSelected : ! f.exists() ");
			}
		} catch (Exception e) {
			GestionLog
					.logError("error CDIPSoftKeyboard.checkInfosAccountSelected : "
							+ e.getMessage());
		}
	}

	/**
	 * Builds all sixteen layouts fresh from XML each time, so key labels and codes changed by
	 * setValuePreferenceKeyboard are lost until preparePreferenceKeyboard applies them again.
	 */
	@Override
	public void onInitializeInterface() {

		killCommanded = false;

		mAbcKeyboard = new CDIPKeyboard(this, R.xml.abckeyboard_v2);
		mAbcArabicKeyboard = new CDIPKeyboard(this, R.xml.abcarabickeyboard);
		mAccentsKeyboard = new CDIPKeyboard(this, R.xml.accents_v2);
		mNumericKeyboard = new CDIPKeyboard(this, R.xml.numeriques_v2);
		mAzertyKeyboard = new CDIPKeyboard(this, R.xml.azertykeyboard_v2);
		mQwertyKeyboard = new CDIPKeyboard(this, R.xml.qwertykeyboard_v2);
		mArabicKeyboard = new CDIPKeyboard(this, R.xml.arabickeyboard);
		mSymbolsKeyboard = new CDIPKeyboard(this, R.xml.symbols_v2);
		mSimpleAbcKeyboard = new CDIPKeyboard(this,
				R.xml.simple_abckeyboard_v2);
		mSimpleAbcArabicKeyboard = new CDIPKeyboard(this,
				R.xml.simple_abcarabickeyboard);
		mSimpleSymbolsKeyboard = new CDIPKeyboard(this,
				R.xml.simple_symbols_v2);
		mSimpleSymbolsArabicKeyboard = new CDIPKeyboard(this,
				R.xml.simple_symbols_arabic);
		mSimpleAbcKeyboardBig = new CDIPKeyboard(this,
				R.xml.simple_abckeyboard_big_v2);
		mSimpleAbcArabicKeyboardBig = new CDIPKeyboard(this,
				R.xml.simple_abcarabickeyboard_big);
		mSimpleSymbolsKeyboardBig = new CDIPKeyboard(this,
				R.xml.simple_symbols_big_v2);
		mSimpleSymbolsArabicKeyboardBig = new CDIPKeyboard(this,
				R.xml.simple_symbols_arabic_big);

		// Makes the next onStartInput copy LastKeyboardAbc into CandidateView.current_keyboard
		// before choosing a layout.
		onInitializInterface = true;
		// Reloads the last alphabetic layout from disk, defaulting to abc.
		LastKeyboardAbc = loadLastKeyboardAbc(R.integer.index_mAbcKeyboard);
		GestionLog.log("type_dimen = " + getString(R.string.test_type_dimen));
	}

	/**
	 * A time of 0 is Toast.LENGTH_SHORT.
	 */
	public static void sendMsgToast(String message, Context context) {
		sendMsgToast(message, context, 0);
	}

	/**
	 * Shows the toast centred at the top of the screen rather than at the default position.
	 */
	public static void sendMsgToast(String message, Context context, int time) {
		Toast toast = Toast.makeText(context, message, time);
		toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 0);
		toast.show();
	}

	/**
	 * Decides whether another accessibility service is active, then records "1;height" in the
	 * activity file; for example a height of 480 writes "1;480" over any previous content.
	 */
	public void setKeyboardShow(int keyboardHeight) {
		File file;
		String filePath;
		String textDatas;

		// Reset first so a service disabled since the last show no longer counts.
		accessibilityActivated = false;

		AccessibilityManager am = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);

		if (am != null) {
			boolean accessibilityEnabled = am.isEnabled();
			boolean exploreByTouchEnabled = am.isTouchExplorationEnabled();

			if (accessibilityEnabled) {
				List<AccessibilityServiceInfo> aServices = am
						.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
				for (AccessibilityServiceInfo service : aServices) {

					// Services from the package named in the literal and services whose only
					// feedback type is generic are ignored; the first other enabled service sets
					// the flag and ends the scan.
					if (service.getResolveInfo().serviceInfo.packageName
							.equals("com.bratator.FacilotabS.market")
							|| service.feedbackType == AccessibilityServiceInfo.FEEDBACK_GENERIC) {
						// our own service and generic feedback services are ignored
					} else {
						accessibilityActivated = true;
						break;
					}
				}
			}
		}

		filePath = PUBLIC_PATH + FILE_ACTIVITY_KEYBOARD;
		file = new File(filePath);
		textDatas = "1" + ";" + String.valueOf(keyboardHeight);
		try {
			if (!file.exists()) {// Condition pour vérifier si le fichier existe
				file.createNewFile();
			}
			FileWriter fw = new FileWriter(file, false);
			BufferedWriter output = new BufferedWriter(fw);
			output.write(textDatas);
			output.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Undoes everything dictation set up when the window hides: dismisses the dialog, destroys the
	 * recognizer, restores audio, releases the wake lock and writes "0;0" to the activity file.
	 */
	public void setKeyboardHide() {

		if (mOptionsDialog != null) {
			mOptionsDialog.dismiss();
		}

		if (mSpeechRecognizer != null) {
			mSpeechRecognizer.destroy();
			mSpeechRecognizer = null;
		}
		// The flag is cleared before activeAudio is called, which lets audio be switched back on.
		GestionAudio.setNeedForceAudioDeactivate(false);
		GestionAudio.activeAudio(getApplicationContext());

		File file;
		String filePath;
		String textDatas;

		filePath = PUBLIC_PATH + FILE_ACTIVITY_KEYBOARD;
		file = new File(filePath);
		deactiveWakelock();

		textDatas = 0 + ";" + 0;
		try {
			if (!file.exists()) {// Condition pour vérifier si le fichier existe
				file.createNewFile();
			}
			FileWriter fw = new FileWriter(file, false);
			BufferedWriter output = new BufferedWriter(fw);
			output.write(textDatas);
			output.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns an R.integer layout id. A missing file is created with the default; the stored
	 * values 1, 2, 3 and 9 map to the abc, azerty, qwerty and arabic ids; an empty or unreadable
	 * file gives the default.
	 */
	public int loadLastKeyboardAbc(int defaultIndex) {
		File f = ManageDisk.getFile(getBaseContext(), NAME_FILE_LASTKEYBOARD,
				null, ManageDisk.TFolder.tfDefault);

		Integer result = defaultIndex;
		if (!f.exists()) {
			saveLastKeyboardAbc(result);
		} else {
			try {
				BufferedReader br = new BufferedReader(new FileReader(f));
				String strLine = br.readLine();
				br.close();
				// An empty file makes readLine return null, and Integer.valueOf(null) throws
				// NumberFormatException, which falls back to the default.
				result = Integer.valueOf(strLine);
				switch (result) {
				case 1:
					result = R.integer.index_mAbcKeyboard;
					break;
				case 2:
					result = R.integer.index_mAzertyKeyboard;
					break;
				case 3:
					result = R.integer.index_mQwertyKeyboard;
					break;
				case 9:
					result = R.integer.index_mArabicKeyboard;
					break;
				}
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				result = defaultIndex;
			} catch (NumberFormatException e) {
				e.printStackTrace();
				result = defaultIndex;
			} catch (IOException e) {
				e.printStackTrace();
				result = defaultIndex;
			}
		}
		// Any result that is not one of the four alphabetic ids is mapped: the accents id becomes
		// azerty, the numeric id becomes qwerty and anything else becomes the default, so a stored
		// "7" returns defaultIndex.
		if (result != R.integer.index_mAbcKeyboard
				&& result != R.integer.index_mAzertyKeyboard
				&& result != R.integer.index_mQwertyKeyboard
				&& result != R.integer.index_mArabicKeyboard) {
			if (result == R.integer.index_mAccentsKeyboard) {
				result = R.integer.index_mAzertyKeyboard;
			} else if (result == R.integer.index_mNumericKeyboard) {
				result = R.integer.index_mQwertyKeyboard;
			} else {
				result = defaultIndex;
			}
		}
		return result.intValue();
	}

	/**
	 * Fills p from the first line of keyboard.txt, starting from azerty and normal mode. Only the
	 * qwerty or arabic values change the preference, so any other number stays azerty; a
	 * non-numeric field throws NumberFormatException to the caller.
	 */
	public void getPreferenceKeyboard(Prefs p) {
		p.prefkeyboard = this.getResources().getInteger(
				R.integer.mode_pref_azerty);
		p.complexekeyboard = this.getResources().getInteger(
				R.integer.mode_normal);

		File file;
		String textData = "";
		FileReader fr;
		BufferedReader br;

		boolean aExiste = false;

		String filePath;
		filePath = PUBLIC_PATH + FILE_PREFERENCE_KEYBOARD;

		file = new File(filePath);
		if (file.exists()) {
			aExiste = true;
			try {
				fr = new FileReader(file);
				br = new BufferedReader(fr);
				textData = br.readLine();
				br.close();
				fr.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// An existing but empty file, or one whose read failed, leaves the defaults in p and is
		// not rewritten.
		if (aExiste == true) {
			if (textData != null) {
				if (textData.length() > 0) {
					String[] textSplit = textData.split(";");

					if (Integer.parseInt(textSplit[0]) == this.getResources()
							.getInteger(R.integer.mode_pref_qwerty)) {
						p.prefkeyboard = this.getResources().getInteger(
								R.integer.mode_pref_qwerty);
					} else {
						if (Integer.parseInt(textSplit[0]) == this
								.getResources().getInteger(
										R.integer.mode_pref_arabic)) {
							p.prefkeyboard = this.getResources().getInteger(
									R.integer.mode_pref_arabic);
						}
					}

					// ///////////////////////////// Lecture type clavier ///
					// Texte dans fichier id Clavier - Type clavier ////////////
					if (textSplit.length == 2) {
						p.complexekeyboard = Integer.parseInt(textSplit[1]);
					}
				}
			}
		} else { // Sinon, on crée le fichier avec des preferences standards
			// The file is created with "azerty;normal" values only when it did not exist, so the
			// defaults returned and written agree.
			try {
				file.createNewFile();
				FileWriter fw = new FileWriter(file, false);
				BufferedWriter output = new BufferedWriter(fw);
				String textPref = String.valueOf(this.getResources()
						.getInteger(R.integer.mode_pref_azerty))
						+ ";"
						+ String.valueOf(this.getResources().getInteger(
								R.integer.mode_normal));

				output.write(textPref);
				output.close();
				fw.close();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Relabels the layout-switch keys of the already built layouts and returns true only when
	 * every relabel succeeds; it does nothing when any listed layout is still null, and an index
	 * out of range is caught, logged and returns false.
	 */
	public boolean setValuePreferenceKeyboard(int labelKeyId, int codeKey,
			int prefkeyboard) {
		boolean result = false;
		if (mAbcKeyboard != null && mAbcArabicKeyboard != null
				&& mAccentsKeyboard != null && mAzertyKeyboard != null
				&& mSymbolsKeyboard != null && mSimpleAbcKeyboard != null
				&& mSimpleAbcKeyboardBig != null
				&& mSimpleAbcArabicKeyboard != null
				&& mSimpleAbcArabicKeyboardBig != null
				&& mSimpleSymbolsKeyboard != null
				&& mSimpleSymbolsKeyboardBig != null
				&& mSimpleSymbolsArabicKeyboard != null
				&& mSimpleSymbolsArabicKeyboardBig != null) {
			try {
				// Outside email fields a forced-latin editor turns the last key of azerty and abc
				// into the latin/arabic switch key; otherwise that key types ':'.
				if (isForceLatin && !isTypeEmail) {
					mAzertyKeyboard.getKeys()
							.get(mAzertyKeyboard.getKeys().size() - 1).label = getString(R.string.label_symbole_switch_latin_arabic);
					mAzertyKeyboard.getKeys()
							.get(mAzertyKeyboard.getKeys().size() - 1).codes = new int[] { action_switch_latin_arabic };

					mAbcKeyboard.getKeys()
							.get(mAzertyKeyboard.getKeys().size() - 1).label = getString(R.string.label_symbole_switch_latin_arabic);
					mAbcKeyboard.getKeys()
							.get(mAzertyKeyboard.getKeys().size() - 1).codes = new int[] { action_switch_latin_arabic };

				} else {
					mAzertyKeyboard.getKeys()
							.get(mAzertyKeyboard.getKeys().size() - 1).label = ":";
					mAzertyKeyboard.getKeys()
							.get(mAzertyKeyboard.getKeys().size() - 1).codes = new int[] { ':' };

					mAbcKeyboard.getKeys()
							.get(mAzertyKeyboard.getKeys().size() - 1).label = ":";
					mAbcKeyboard.getKeys()
							.get(mAzertyKeyboard.getKeys().size() - 1).codes = new int[] { ':' };
				}

				// The keyboard-type key of the abc, arabic abc, accents and symbols layouts gets
				// the label and code passed in, for example the qwerty label with Action_qwerty.
				mAbcKeyboard.getKeys().get(index_key_type_keyboard).label = getString(labelKeyId);

				mAbcArabicKeyboard.getKeys().get(47).label = getString(labelKeyId);
				mAccentsKeyboard.getKeys().get(index_key_type_keyboard_accents).label = getString(labelKeyId);
				mSymbolsKeyboard.getKeys().get(index_key_type_keyboard).label = getString(labelKeyId);

				mAbcKeyboard.getKeys().get(index_key_type_keyboard).codes = new int[] { codeKey };
				mAbcArabicKeyboard.getKeys().get(47).codes = new int[] { codeKey };
				mAccentsKeyboard.getKeys().get(index_key_type_keyboard_accents).codes = new int[] { codeKey };
				mSymbolsKeyboard.getKeys().get(index_key_type_keyboard).codes = new int[] { codeKey };

				// Qwerty preference: the symbols layout gets the accents key, and each simple
				// layout's type key switches to qwerty; the big variants get only the code, so
				// their labels stay as in XML.
				if (prefkeyboard == this.getResources().getInteger(
						R.integer.mode_pref_qwerty)) {

					mSymbolsKeyboard.getKeys().get(index_key_type_accent_symbol).label = getString(R.string.label_accents_key);
					mSymbolsKeyboard.getKeys().get(index_key_type_accent_symbol).codes = new int[] { getResources()
							.getInteger(R.integer.action_accents) };

					mSimpleAbcKeyboard
							.getKeys()
							.get(index_key_type_keyboard_simple).label =
									sizeText > 50 ? getString(R.string.label_qwerty_key_big)
											: getString(R.string.label_qwerty_key);
					mSimpleAbcKeyboard.getKeys().get(index_key_type_keyboard_simple).codes = new int[] { Action_qwerty };

					mSimpleAbcArabicKeyboard
							.getKeys()
							.get(index_key_type_keyboard_simple).label =
									sizeText > 50 ? getString(R.string.label_qwerty_key_big)
											: getString(R.string.label_qwerty_key);
					mSimpleAbcArabicKeyboard.getKeys().get(index_key_type_keyboard_simple).codes = new int[] { Action_qwerty };

					mSimpleAbcKeyboardBig.getKeys().get(index_key_type_keyboard_simple).codes = new int[] { Action_qwerty };
					mSimpleAbcArabicKeyboardBig.getKeys().get(index_key_type_keyboard_simple).codes = new int[] { Action_qwerty };

					mSimpleSymbolsKeyboard
							.getKeys()
							.get(index_key_type_keyboard_simple).label =
									sizeText > 50 ? getString(R.string.label_qwerty_key_big)
											: getString(R.string.label_qwerty_key);
					mSimpleSymbolsKeyboard.getKeys().get(index_key_type_keyboard_simple).codes = new int[] { Action_qwerty };

					mSimpleSymbolsKeyboardBig.getKeys().get(index_key_type_keyboard_simple).codes = new int[] { Action_qwerty };

					mSimpleSymbolsArabicKeyboard
							.getKeys()
							.get(index_key_type_keyboard_simple).label =
									sizeText > 50 ? getString(R.string.label_qwerty_key_big)
											: getString(R.string.label_qwerty_key);
					mSimpleSymbolsArabicKeyboard.getKeys().get(index_key_type_keyboard_simple).codes = new int[] { Action_qwerty };

					mSimpleSymbolsArabicKeyboardBig.getKeys().get(index_key_type_keyboard_simple).codes = new int[] { Action_qwerty };
				} else if (prefkeyboard == this.getResources().getInteger(
						R.integer.mode_pref_arabic)) {

					mSymbolsKeyboard.getKeys().get(index_key_type_accent_symbol).label = "_";
					mSymbolsKeyboard.getKeys().get(index_key_type_accent_symbol).codes = new int[] { '_' };

					// Arabic preference: the symbols key types '_', and the simple type key shows
					// the azerty label when latin is forced, otherwise the arabic label, while its
					// code stays Action_arabic in both cases.
					String label = getString(isForceLatin ? (sizeText > 50 ? R.string.label_azerty_key_big
							: R.string.label_azerty_key)
							: (sizeText > 50 ? R.string.label_arabic_key_big
									: R.string.label_arabic_key));

					mSimpleAbcKeyboard.getKeys().get(index_key_type_keyboard_simple).label = label;
					mSimpleAbcKeyboard.getKeys().get(index_key_type_keyboard_simple).codes = new int[] { Action_arabic };

					mSimpleAbcArabicKeyboard.getKeys().get(index_key_type_keyboard_simple).label = label;
					mSimpleAbcArabicKeyboard.getKeys().get(index_key_type_keyboard_simple).codes = new int[] { Action_arabic };

					mSimpleAbcKeyboardBig.getKeys().get(index_key_type_keyboard_simple).codes = new int[] { Action_arabic };
					mSimpleAbcArabicKeyboardBig.getKeys().get(index_key_type_keyboard_simple).codes = new int[] { Action_arabic };

					mSimpleSymbolsKeyboard.getKeys().get(index_key_type_keyboard_simple).label = label;
					mSimpleSymbolsKeyboard.getKeys().get(index_key_type_keyboard_simple).codes = new int[] { Action_arabic };

					mSimpleSymbolsKeyboardBig.getKeys().get(index_key_type_keyboard_simple).codes = new int[] { Action_arabic };

					mSimpleSymbolsArabicKeyboard.getKeys().get(index_key_type_keyboard_simple).label = label;
					mSimpleSymbolsArabicKeyboard.getKeys().get(index_key_type_keyboard_simple).codes = new int[] { Action_arabic };

					mSimpleSymbolsArabicKeyboardBig.getKeys().get(index_key_type_keyboard_simple).codes = new int[] { Action_arabic };

				} else {

					mSymbolsKeyboard.getKeys().get(index_key_type_accent_symbol).label = getString(R.string.label_accents_key);
					mSymbolsKeyboard.getKeys().get(index_key_type_accent_symbol).codes = new int[] { getResources()
							.getInteger(R.integer.action_accents) };

					mSimpleAbcKeyboard
							.getKeys()
							.get(index_key_type_keyboard_simple).label =
									sizeText > 50 ? getString(R.string.label_azerty_key_big)
											: getString(R.string.label_azerty_key);
					mSimpleAbcKeyboard.getKeys().get(index_key_type_keyboard_simple).codes = new int[] { Action_azerty };

					mSimpleAbcArabicKeyboard
							.getKeys()
							.get(index_key_type_keyboard_simple).label =
									sizeText > 50 ? getString(R.string.label_azerty_key_big)
											: getString(R.string.label_azerty_key);
					mSimpleAbcArabicKeyboard.getKeys().get(index_key_type_keyboard_simple).codes = new int[] { Action_azerty };

					mSimpleAbcKeyboardBig.getKeys().get(index_key_type_keyboard_simple).codes = new int[] { Action_azerty };
					mSimpleAbcArabicKeyboardBig.getKeys().get(index_key_type_keyboard_simple).codes = new int[] { Action_azerty };

					mSimpleSymbolsKeyboard
							.getKeys()
							.get(index_key_type_keyboard_simple).label =
									sizeText > 50 ? getString(R.string.label_azerty_key_big)
											: getString(R.string.label_azerty_key);
					mSimpleSymbolsKeyboard.getKeys().get(index_key_type_keyboard_simple).codes = new int[] { Action_azerty };

					mSimpleSymbolsKeyboardBig.getKeys().get(index_key_type_keyboard_simple).codes = new int[] { Action_azerty };

					mSimpleSymbolsArabicKeyboard
							.getKeys()
							.get(index_key_type_keyboard_simple).label =
									sizeText > 50 ? getString(R.string.label_azerty_key_big)
											: getString(R.string.label_azerty_key);
					mSimpleSymbolsArabicKeyboard.getKeys().get(index_key_type_keyboard_simple).codes = new int[] { Action_azerty };

					mSimpleSymbolsArabicKeyboardBig.getKeys().get(index_key_type_keyboard_simple).codes = new int[] { Action_azerty };
				}
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
				GestionLog.logError(" Exception setValuePreferenceKeyboard : "
						+ e.getMessage());
			}
		}
		return result;
	}

	/**
	 * Reads the preference file on each call. Example: simple mode, sizeText 60, arabic preference
	 * and latin not forced gives mSimpleAbcArabicKeyboardBig; complex mode with forced latin gives
	 * mAbcKeyboard.
	 */
	private CDIPKeyboard getAbcdKeyboard(int type_complexe_keyboard) {
		Prefs p = new Prefs();
		getPreferenceKeyboard(p);

		boolean isArabic = p.prefkeyboard == this.getResources().getInteger(
				R.integer.mode_pref_arabic);
		return type_complexe_keyboard == this.getResources().getInteger(
				R.integer.mode_simple) ? (sizeText > 50 ? (isArabic && !isForceLatin ? mSimpleAbcArabicKeyboardBig
				: mSimpleAbcKeyboardBig) : (isArabic && !isForceLatin ? mSimpleAbcArabicKeyboard
				: mSimpleAbcKeyboard))
				: ((isArabic && !isForceLatin ? mAbcArabicKeyboard
						: mAbcKeyboard));
	}

	private CDIPKeyboard getQwertyKeyboard() {
		return mQwertyKeyboard;
	}

	private CDIPKeyboard getAzertyKeyboard() {
		return mAzertyKeyboard;
	}

	private CDIPKeyboard getArabicKeyboard() {
		return mArabicKeyboard;
	}

	/**
	 * Only in simple mode while the abc layout is current does the accents key open the simple
	 * symbols layout, big when sizeText is above 50; otherwise it opens the accents layout.
	 */
	private CDIPKeyboard getAccentKeyboard(int type_complexe_keyboard) {
		return type_complexe_keyboard == this.getResources().getInteger(
				R.integer.mode_simple)
				&& CandidateView.current_keyboard == R.integer.index_mAbcKeyboard ? (sizeText > 50 ? mSimpleSymbolsKeyboardBig
				: mSimpleSymbolsKeyboard)
				: mAccentsKeyboard;
	}

	/**
	 * Same rule as getAccentKeyboard, with the arabic symbols variants chosen for an arabic
	 * preference when latin is not forced.
	 */
	private CDIPKeyboard getSymbolKeyboard(int type_complexe_keyboard) {
		CDIPKeyboard result = mSymbolsKeyboard;
		if (type_complexe_keyboard == this.getResources().getInteger(
				R.integer.mode_simple)
				&& CandidateView.current_keyboard == R.integer.index_mAbcKeyboard) {
			Prefs p = new Prefs();
			getPreferenceKeyboard(p);

			boolean isArabic = p.prefkeyboard == this.getResources().getInteger(
					R.integer.mode_pref_arabic);
			result = sizeText > 50 ? (isArabic && !isForceLatin ? mSimpleSymbolsArabicKeyboardBig
					: mSimpleSymbolsKeyboardBig)
					: (isArabic && !isForceLatin ? mSimpleSymbolsArabicKeyboard
							: mSimpleSymbolsKeyboard);
		}
		return result;
	}
	
	/**
	 * Records alphabetic choices as LastKeyboardAbc and saves them, shows the chosen layout, then
	 * runs preparePreferenceKeyboard, which can call back into this method once to align the
	 * layout with the preference; the return value is always true.
	 */
	private boolean selectKeyboard(int indexKeyboard,
			int type_complexe_keyboard) {
		// Accents, numeric and symbols are temporary layouts and never become LastKeyboardAbc, so
		// closing them returns to the last alphabetic one.
		if (indexKeyboard != R.integer.index_mAccentsKeyboard
				&& indexKeyboard != R.integer.index_mNumericKeyboard
				&& indexKeyboard != R.integer.index_mSymbolsKeyboard) {
			LastKeyboardAbc = indexKeyboard;
			saveLastKeyboardAbc(indexKeyboard);
		}
		switch (indexKeyboard) {
		// Any id without a case, such as a preference value used as an index, shows mAbcKeyboard
		// without the simple or arabic variants.
		default:
			mCurKeyboard = mAbcKeyboard;
			break;
		case R.integer.index_mAbcKeyboard:
			mCurKeyboard = getAbcdKeyboard(type_complexe_keyboard);
			break;
		case R.integer.index_mAccentsKeyboard:
			mCurKeyboard = getAccentKeyboard(type_complexe_keyboard);
			break;
		case R.integer.index_mNumericKeyboard:
			mCurKeyboard = mNumericKeyboard;
			break;
		case R.integer.index_mAzertyKeyboard:
			mCurKeyboard = getAzertyKeyboard();
			break;
		case R.integer.index_mQwertyKeyboard:
			mCurKeyboard = getQwertyKeyboard();
			break;
		case R.integer.index_mArabicKeyboard:
			
			// With latin forced the arabic request shows azerty and stores the azerty id as
			// current, while LastKeyboardAbc already holds the arabic id.
			if (isForceLatin) {
				mCurKeyboard = getAzertyKeyboard();
				indexKeyboard = R.integer.index_mAzertyKeyboard;
			}
			else
				mCurKeyboard = getArabicKeyboard();
			break;
		case R.integer.index_mSymbolsKeyboard:
		case R.integer.index_mSimpleSymbolsKeyboard:
			
			mCurKeyboard = getSymbolKeyboard(type_complexe_keyboard);
			break;
		}
		// The static state is updated before preparePreferenceKeyboard because that method reads
		// CandidateView.current_keyboard to decide whether to switch again.
		CandidateView.type_complexe_keyboard = type_complexe_keyboard;
		CandidateView.current_keyboard = indexKeyboard;
		setLatinKeyboard(mCurKeyboard);

		preparePreferenceKeyboard();

		return true;
	}

	/**
	 * Returns true at most once per creation of the flag file, because the file is deleted as it
	 * is detected.
	 */
	public boolean needForceAbcKeyboard() {
		boolean result = false;
		try {
			File f = ManageDisk.getFile(getBaseContext(),
					FILE_ACTION_KEYBOARD_ABC, SUBDIR_DOC_KEYBOARD,
					ManageDisk.TFolder.tfDefault);
			result = f.exists();
			if (f.exists())
				f.delete();
		} catch (Exception e) {
			GestionLog
					.logError("error needForceAbcKeyboard : " + e.getMessage());
		}
		return result;
	}

	/**
	 * Reads the preferences, sets simple mode, and when the last layout is abc relabels the type
	 * keys to the preferred layout; otherwise it relabels them to abc and switches a qwerty,
	 * azerty or arabic layout that no longer matches the preference.
	 */
	public boolean preparePreferenceKeyboard() {
		boolean result = false;
		Prefs p = new Prefs();
		getPreferenceKeyboard(p);
		// The forced-abc flag file takes priority over the saved last layout; the file is read
		// only when LastKeyboardAbc is still -1.
		if (needForceAbcKeyboard())
			LastKeyboardAbc = R.integer.index_mAbcKeyboard;
		else if (LastKeyboardAbc == -1)
			LastKeyboardAbc = loadLastKeyboardAbc(R.integer.index_mAbcKeyboard);

		CandidateView.type_complexe_keyboard = p.complexekeyboard;
		try {
			if (p.complexekeyboard == this.getResources().getInteger(
					R.integer.mode_simple)) {
				boolActiveSimpleKeyboard = true;
			} else {
				boolActiveSimpleKeyboard =false;
				
			}
			if (LastKeyboardAbc == R.integer.index_mAbcKeyboard) {
				if (p.prefkeyboard == this.getResources().getInteger(
						R.integer.mode_pref_qwerty)
						&& mSymbolsKeyboard.getKeys().get(index_key_type_keyboard).label != getString(R.string.label_qwerty_key)) {
					result = setValuePreferenceKeyboard(
							R.string.label_qwerty_key, Action_qwerty,
							p.prefkeyboard);
				} else if (p.prefkeyboard == this.getResources().getInteger(
						R.integer.mode_pref_azerty)
						&& mSymbolsKeyboard.getKeys().get(index_key_type_keyboard).label != getString(R.string.label_azerty_key)||isForceLatin) {
					result = setValuePreferenceKeyboard(
							R.string.label_azerty_key, Action_azerty,
							p.prefkeyboard);
				} else if (p.prefkeyboard == this.getResources().getInteger(
						R.integer.mode_pref_arabic)
						&& mSymbolsKeyboard.getKeys().get(index_key_type_keyboard).label != getString(R.string.label_arabic_key)) {
					result = setValuePreferenceKeyboard(
							R.string.label_arabic_key, Action_arabic,
							p.prefkeyboard);
				}
			} else {
				result = setValuePreferenceKeyboard(R.string.label_abc_key,
						Action_abc, p.prefkeyboard);
				// Example: the qwerty layout is current and the preference is now azerty, so
				// azerty is selected; that nested call finds current and preference agreeing and
				// selects nothing more.
				if ((CandidateView.current_keyboard == R.integer.index_mQwertyKeyboard || CandidateView.current_keyboard == R.integer.index_mArabicKeyboard)
						&& p.prefkeyboard == this.getResources().getInteger(
								R.integer.mode_pref_azerty)) {
					selectKeyboard(R.integer.index_mAzertyKeyboard,
							p.complexekeyboard);
				} else if ((CandidateView.current_keyboard == R.integer.index_mAzertyKeyboard || CandidateView.current_keyboard == R.integer.index_mArabicKeyboard)
						&& p.prefkeyboard == this.getResources().getInteger(
								R.integer.mode_pref_qwerty)) {
					selectKeyboard(R.integer.index_mQwertyKeyboard,
							p.complexekeyboard);
				} else if ((CandidateView.current_keyboard == R.integer.index_mAzertyKeyboard || CandidateView.current_keyboard == R.integer.index_mQwertyKeyboard)
						&& p.prefkeyboard == this.getResources().getInteger(
								R.integer.mode_pref_arabic)&&!isForceLatin) {
					selectKeyboard(R.integer.index_mArabicKeyboard,
							p.complexekeyboard);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			GestionLog.logError(" Exception preparePreferenceKeyboard : "
					+ e.getMessage());
		}
		return result;
	}

	/**
	 * Only the four alphabetic ids are written, as the resource's integer value; it returns false
	 * for other ids or when the write fails, and a failed createNewFile is only printed before the
	 * write is still tried.
	 */
	public boolean saveLastKeyboardAbc(int indexKeyboardAbc) {
		boolean needSave = indexKeyboardAbc == R.integer.index_mAbcKeyboard
				|| indexKeyboardAbc == R.integer.index_mAzertyKeyboard
				|| indexKeyboardAbc == R.integer.index_mQwertyKeyboard
				|| indexKeyboardAbc == R.integer.index_mArabicKeyboard;
		if (needSave) {
			File file = ManageDisk.getFile(getBaseContext(),
					NAME_FILE_LASTKEYBOARD, null,
					ManageDisk.TFolder.tfDefault);
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			FileWriter fw;
			try {
				fw = new FileWriter(file, false);
				BufferedWriter output = new BufferedWriter(fw);
				output.write(Integer.toString(getApplicationContext()
						.getResources().getInteger(indexKeyboardAbc)));
				output.close();
			} catch (IOException e) {
				e.printStackTrace();
				needSave = false;
			}
		}
		return needSave;
	}

	/**
	 * Besides setting the keyboard and refreshing shift, it rebuilds the view's item list from
	 * every key that has a label, using each key's bounds; keys without a label get no item.
	 */
	public void setLatinKeyboard(Keyboard nextKeyboard) {
		if (mInputView != null) {
			mInputView.setKeyboard(nextKeyboard);
			updateShiftKeyState(getCurrentInputEditorInfo());
			mInputView.clearItems();
			for (Keyboard.Key key : mInputView.getKeyboard().getKeys()) {
				if (key.label != null) {
					mInputView.addItem(key, key.x, key.y, key.x + key.width,
							key.y + key.height);
				}
			}

		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * An empty vertical layout; its main use is the window token that SpeechToText attaches the
	 * dictation dialog to.
	 */
	@Override
	public View onCreateCandidatesView() {
		mCandidateAndConfigLayout = new LinearLayout(this);
		mCandidateAndConfigLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		mCandidateAndConfigLayout.setOrientation(LinearLayout.VERTICAL);
		setCandidatesViewShown(true);
		return mCandidateAndConfigLayout;
	}

	/**
	 * Code 32 is space and '\n' is return; every other code, including the custom negative
	 * actions, plays the standard click.
	 */
	private void playClick(int keyCode) {
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		switch (keyCode) {
		case 32:
			am.playSoundEffect(AudioManager.FX_KEYPRESS_SPACEBAR);
			break;
		case '\n':
			am.playSoundEffect(AudioManager.FX_KEYPRESS_RETURN);
			break;
		case Keyboard.KEYCODE_DELETE:
			am.playSoundEffect(AudioManager.FX_KEYPRESS_DELETE);
			break;
		default:
			am.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD);
		}
	}

	/**
	 * Arms reselection for the next show and tears down dictation and the wake lock.
	 */
	@Override
	public void onWindowHidden() {
		selectKeyboardOnWindowShown = true;
		GestionLog.log("onWindowHidden");
		setKeyboardHide();
	}

	/**
	 * Rechecks infos.txt, then reselects the last alphabetic layout only if no input started since
	 * the last hide and that layout is current; the keyboard height is always recorded.
	 */
	@Override
	public void onWindowShown() {
		GestionLog.log("onWindowShown");
		checkInfosAccountSelected();

		if (selectKeyboardOnWindowShown && CandidateView.current_keyboard==LastKeyboardAbc) {
			preparePreferenceKeyboard();

			if (LastKeyboardAbc != -1) {
				selectKeyboard(LastKeyboardAbc,
						CandidateView.type_complexe_keyboard);
			} else {
				// With no saved layout the preference value is passed as the index, so
				// selectKeyboard's default case shows mAbcKeyboard unless that value matches an
				// id.
				Prefs p = new Prefs();
				getPreferenceKeyboard(p);
				LastKeyboardAbc = p.prefkeyboard;
				selectKeyboard(LastKeyboardAbc,
						CandidateView.type_complexe_keyboard);
			}
		}

		if (mInputView != null) {
			setKeyboardShow(mInputView.getHeight());
		}
	}

	/**
	 * Reapplies the saved theme before inflating so the view picks up a theme changed since
	 * onCreate; key previews are disabled.
	 */
	@Override
	public View onCreateInputView() {

		idThemeCurrent = getIdThemeSave(getBaseContext());
		getBaseContext().setTheme(idThemeCurrent);
		getApplicationContext().setTheme(idThemeCurrent);
		getTheme().applyStyle(idThemeCurrent, true);
		getBaseContext().getTheme().applyStyle(idThemeCurrent, true);
		getApplicationContext().getTheme().applyStyle(idThemeCurrent, true);

		mInputView = (CDIPKeyboardView) getLayoutInflater().inflate(
				R.layout.keyboard, null);
		mInputView.setOnKeyboardActionListener(this);

		mInputView.setPreviewEnabled(false);

		// On first use the saved layout becomes both the last and the current layout before
		// selection.
		if (LastKeyboardAbc == -1)
			CandidateView.current_keyboard = LastKeyboardAbc = loadLastKeyboardAbc(R.integer.index_mAbcKeyboard);

		preparePreferenceKeyboard();
		selectKeyboard(CandidateView.current_keyboard,
				CandidateView.type_complexe_keyboard);

		return mInputView;
	}

	@Override
	public void onStartInputView(EditorInfo info, boolean restarting) {
		// A theme saved since the last view was built causes a new view to be built and installed.
		if (idThemeCurrent != getIdThemeSave(getBaseContext()))
			setInputView(onCreateInputView());

		preparePreferenceKeyboard();

		if (!DEBUG) {
			// Force no extract UI and no fullscreen
			info.imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI
					| EditorInfo.IME_FLAG_NO_FULLSCREEN;
		}

		super.onStartInputView(info, restarting);
		boolValidFinishInputView = true;
	}

	/**
	 * Classifies the editor: email forces latin, password variations mark a password editor, then
	 * numbers, dates and phones get the numeric layout and every other class gets the last
	 * alphabetic layout.
	 */
	@Override
	public void onStartInput(EditorInfo attribute, boolean restarting) {

		// Force no extract UI and no fullscreen
		attribute.imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI
				| EditorInfo.IME_FLAG_NO_FULLSCREEN;

		super.onStartInput(attribute, restarting);

		selectKeyboardOnWindowShown = false;
		mComposing.setLength(0);
		// Only the caps-lock reset depends on restarting; both switches below run on every call.
		if (!restarting)
			mCapsLock = false;

			switch (attribute.inputType & InputType.TYPE_MASK_VARIATION) {
			case InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
			case InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS:
				isForceLatin = true;
				isPasswordEdit = false;
				isTypeEmail = true;
				break;
			case InputType.TYPE_TEXT_VARIATION_PASSWORD:
			case InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
			case InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD:
				isForceLatin = false;
				isPasswordEdit = true;
				isTypeEmail = false;
				break;
			default:
				isPasswordEdit = false;
				isForceLatin = false;
				isTypeEmail = false;
				break;
			}
			switch (attribute.inputType & InputType.TYPE_MASK_VARIATION) {
			case InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
			case InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS:
				isForceLatin = true;
				break;
			default:
				isForceLatin = false;
				break;
			}

		switch (attribute.inputType & InputType.TYPE_MASK_CLASS) {

		case InputType.TYPE_CLASS_NUMBER:
		case InputType.TYPE_CLASS_DATETIME:
			selectKeyboard(R.integer.index_mNumericKeyboard,
					CandidateView.type_complexe_keyboard);
			break;
		case InputType.TYPE_CLASS_PHONE:
			selectKeyboard(R.integer.index_mNumericKeyboard,
					CandidateView.type_complexe_keyboard);
			break;

		case InputType.TYPE_CLASS_TEXT:
			// After the layouts are rebuilt, or before anything was loaded, the saved layout
			// becomes current so selection starts from it.
			if (onInitializInterface || LastKeyboardAbc == -1) {
				if (LastKeyboardAbc == -1)
					LastKeyboardAbc = loadLastKeyboardAbc(R.integer.index_mAbcKeyboard);
				onInitializInterface = false;
				CandidateView.current_keyboard = LastKeyboardAbc;
			}
			preparePreferenceKeyboard();

			if (LastKeyboardAbc != -1) {
				selectKeyboard(LastKeyboardAbc,
						CandidateView.type_complexe_keyboard);
			} else {
				Prefs p = new Prefs();
				getPreferenceKeyboard(p);
				LastKeyboardAbc = p.prefkeyboard;
				selectKeyboard(LastKeyboardAbc,
						CandidateView.type_complexe_keyboard);
			}
			updateShiftKeyState(attribute);
			break;

		default:
			try {
				if (onInitializInterface || LastKeyboardAbc == -1) {
					if (LastKeyboardAbc == -1)
						LastKeyboardAbc = loadLastKeyboardAbc(R.integer.index_mAbcKeyboard);
					onInitializInterface = false;
					CandidateView.current_keyboard = LastKeyboardAbc;
				}
				preparePreferenceKeyboard();

				if (LastKeyboardAbc != -1) {
					selectKeyboard(LastKeyboardAbc,
							CandidateView.type_complexe_keyboard);
				} else {
					Prefs p = new Prefs();
					getPreferenceKeyboard(p);
					LastKeyboardAbc = p.prefkeyboard;
					selectKeyboard(LastKeyboardAbc,
							CandidateView.type_complexe_keyboard);
				}
				updateShiftKeyState(attribute);
			} catch (Exception e) {
				GestionLog.logError("onStartInput : " + e.getMessage());
				e.printStackTrace();
			}
			break;

		}

	}

	/**
	 * Drops pending composing text without committing it, hides the candidates area and closes any
	 * popup on the key view.
	 */
	@Override
	public void onFinishInput() {
		super.onFinishInput();
		mComposing.setLength(0);
		updateCandidates();
		setCandidatesViewShown(false);
		if (mInputView != null) {
			mInputView.closing();
		}
	}

	@Override
	public void onFinishInputView(boolean finishingInput) {
		super.onFinishInputView(finishingInput);

		// The flag limits this cleanup to once per onStartInputView.
		if (boolValidFinishInputView) {
			try {
				boolValidFinishInputView = false;
				mComposing.setLength(0);
				updateCandidates();
				setCandidatesViewShown(false);
				if (mInputView != null) {
					mInputView.closing();
				}
			} catch (Exception e) {
				GestionLog.logError("onFinishInputView Exception : "
						+ e.getMessage());
			}
		}
	}

	/**
	 * Translates a hardware key into a character using the tracked meta state, strips the
	 * combining-accent flag, and when the last composing char plus this key form a dead-key
	 * composition replaces that char with the composed one before sending it through onKey.
	 */
	private boolean translateKeyDown(int keyCode, KeyEvent event) {
		mMetaState = MetaKeyKeyListener.handleKeyDown(mMetaState, keyCode,
				event);
		int c = event.getUnicodeChar(MetaKeyKeyListener
				.getMetaState(mMetaState));
		mMetaState = MetaKeyKeyListener.adjustMetaAfterKeypress(mMetaState);
		InputConnection ic = getCurrentInputConnection();
		// A key with no character, or no editor, is left to the framework by returning false.
		if (c == 0 || ic == null) {
			return false;
		}

		if ((c & KeyCharacterMap.COMBINING_ACCENT) != 0) {
			c = c & KeyCharacterMap.COMBINING_ACCENT_MASK;
		}
		if (mComposing.length() > 0) {
			char accent = mComposing.charAt(mComposing.length() - 1);
			int composed = KeyEvent.getDeadChar(accent, c);
			if (composed != 0) {
				c = composed;
				mComposing.setLength(mComposing.length() - 1);
			}
		}

		onKey(c, null);

		return true;
	}

	/**
	 * Back is consumed only when the key view closes a popup, delete only when composing text
	 * exists, and Enter always returns false so the editor receives it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (event.getRepeatCount() == 0 && mInputView != null) {
				if (mInputView.handleBack()) {
					return true;
				}
			}
			break;

		case KeyEvent.KEYCODE_DEL:
			if (mComposing.length() > 0) {
				onKey(Keyboard.KEYCODE_DELETE, null);
				return true;
			}
			break;

		case KeyEvent.KEYCODE_ENTER:
			return false;

		default:
			if (PROCESS_HARD_KEYS) {
				// ALT+space sends seven key down/up pairs that spell a fixed word, after clearing
				// ALT so the letters are not modified.
				if (keyCode == KeyEvent.KEYCODE_SPACE
						&& (event.getMetaState() & KeyEvent.META_ALT_ON) != 0) {
					InputConnection ic = getCurrentInputConnection();
					if (ic != null) {
						ic.clearMetaKeyStates(KeyEvent.META_ALT_ON);
						keyDownUp(KeyEvent.KEYCODE_A);
						keyDownUp(KeyEvent.KEYCODE_N);
						keyDownUp(KeyEvent.KEYCODE_D);
						keyDownUp(KeyEvent.KEYCODE_R);
						keyDownUp(KeyEvent.KEYCODE_O);
						keyDownUp(KeyEvent.KEYCODE_I);
						keyDownUp(KeyEvent.KEYCODE_D);
						return true;
					}
				}
				if (mPredictionOn && translateKeyDown(keyCode, event)) {
					return true;
				}
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Feeds key-up events to the meta tracker only when prediction and hardware processing are on,
	 * then always defers to the framework.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		default:
			if (mPredictionOn && PROCESS_HARD_KEYS) {
				mMetaState = MetaKeyKeyListener.handleKeyUp(mMetaState,
						keyCode, event);
			}
			break;
		}

		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Commits with cursor position 1, placing the cursor after the text, and clears the buffer; an
	 * empty buffer sends nothing.
	 */
	private void commitTyped(InputConnection inputConnection) {
		if (mComposing.length() > 0) {
			inputConnection.commitText(mComposing.toString(), 1);
			mComposing.setLength(0);
			updateCandidates();
		}
	}

	private void updateShiftKeyState(EditorInfo attr) {
		updateShiftKeyState(attr, false);
	}

	/**
	 * Shift is computed only for the latin and accents layouts; arabic, numeric, full symbols and
	 * arabic simple layouts keep their state. Simple symbols layouts never auto-capitalize.
	 */
	private void updateShiftKeyState(EditorInfo attr, boolean forceCaps) {
		Keyboard currentKeyboard = null;

		if (mInputView != null)
			currentKeyboard = mInputView.getKeyboard();
		if (attr != null
				&& currentKeyboard != null
				&& (mAccentsKeyboard == currentKeyboard
						|| mAzertyKeyboard == currentKeyboard
						|| mQwertyKeyboard == currentKeyboard
						|| mAbcKeyboard == currentKeyboard
						|| mSimpleAbcKeyboard == currentKeyboard
						|| mSimpleSymbolsKeyboard == currentKeyboard
						|| mSimpleAbcKeyboardBig == currentKeyboard || mSimpleSymbolsKeyboardBig == currentKeyboard)) {
			EditorInfo edi = getCurrentInputEditorInfo();

			boolean isAutoCap = false;
			if (mSimpleSymbolsKeyboard == currentKeyboard
					|| mSimpleSymbolsKeyboardBig == currentKeyboard) {
				isAutoCap = false;
			} else {
				if (edi != null
						&& edi.inputType != InputType.TYPE_NULL
						&& (edi.inputType & InputType.TYPE_TEXT_FLAG_CAP_WORDS) != 0) {
					InputConnection connexion = getCurrentInputConnection();
					// After a delete: shift when the last two chars are blank, or when they trim
					// to one char and the last char is not blank. Text "a" shifts, "ab" does not,
					// and "a " does not.
					if (forceCaps) {
						CharSequence afterCursor2 = connexion
								.getTextBeforeCursor(2, 0);
						CharSequence afterCursor1 = connexion
								.getTextBeforeCursor(1, 0);
						if (afterCursor2 != null && afterCursor1 != null) {
							String strAfterCursor2 = afterCursor2
									.toString().trim();
							String strAfterCursor1 = afterCursor1
									.toString().trim();
							if (strAfterCursor2.length() == 0
									|| strAfterCursor2.length() == 1
									&& strAfterCursor1.length() != 0) {
								isAutoCap = true;
							}
						}
					} else {
						// Normal typing: shift when the character before the cursor is blank or
						// there is no text, so "Hello " shifts.
						CharSequence afterCursor2 = connexion
								.getTextBeforeCursor(1, 0);
						if (afterCursor2 != null) {
							String strAfterCursor2 = afterCursor2
									.toString().trim();
							isAutoCap = strAfterCursor2.equals("");
						}
					}
				} else {
					if (edi != null
							&& edi.inputType != InputType.TYPE_NULL
							&& (edi.inputType & InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS) != 0) {
						mCapsLock = true;
					}
				}
			}
			// True when the input type has any bit of TYPE_TEXT_VARIATION_EMAIL_ADDRESS set; then
			// the view is never shifted.
			Boolean isPassword = edi != null
					&& (edi.inputType & InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) != 0;

			// Shifted when caps lock or auto-capitalisation applies, unless the flag above is set.
			mInputView.setShifted(!mCapsLock && !isAutoCap || isPassword ? false
					: true);
		}
	}

	/**
	 * Uses Character.isLetter on the code point, so non-Latin letters such as Arabic ones count as
	 * letters.
	 */
	private boolean isAlphabet(int code) {
		if (Character.isLetter(code)) {
			return true;
		} else {
			return false;
		}
	}

	// Helper to send a key down / key up pair to the current editor.
	private void keyDownUp(int keyEventCode) {
		// Nothing is sent when no editor is connected.
		InputConnection inputConnection = getCurrentInputConnection();
		if (inputConnection != null) {
			inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
					keyEventCode));
			inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,
					keyEventCode));
		}
	}

	/**
	 * Enter is sent as a key event, digits as key events with the matching key code ('7' gives
	 * KEYCODE_7), and anything else is committed as a single char.
	 */
	private void sendKey(int keyCode) {
		GestionLog.log("sendKey : " + keyCode);
		switch (keyCode) {
		case '\n':
			keyDownUp(KeyEvent.KEYCODE_ENTER);
			break;
		default:
			if (keyCode >= '0' && keyCode <= '9') {
				keyDownUp(keyCode - '0' + KeyEvent.KEYCODE_0);
			} else {
				getCurrentInputConnection().commitText(
						String.valueOf((char) keyCode), 1);

			}
			break;
		}
	}

	public void BeginSpeech(RecognitionListener rl) {
		BeginSpeech(rl, false);
	}

	/**
	 * Starts one recognition session; it returns at once if a recognizer exists, and relies on
	 * SpeechToText having inflated the dialog buttons it updates. It adds a space before
	 * dictation, prepares the intent, takes the wake lock and flags audio for deactivation before
	 * listening.
	 */
	public void BeginSpeech(RecognitionListener rl, boolean blocking) {

		if (mSpeechRecognizer != null) {
			return;
		}
		canRestartSpeech = true;

		addSpaceBeforeSpeech();
		rlCurrent = rl;
		// A blocking session shows the start button straight away; otherwise it appears only when
		// onBufferReceived reports audio.
		btcommencer.setVisibility(blocking ? android.view.View.VISIBLE
				: android.view.View.INVISIBLE);
		btcommencer.setText(rl instanceof SpeechListener ? R.string.ButtonTitreParlerPause
				: R.string.ButtonTitreParlerEncore);

		setLayoutParamsButton(
				btannuler,
				this.getResources().getDimensionPixelSize(
						R.dimen.button_width),
				LinearLayout.LayoutParams.WRAP_CONTENT,
				this.getResources()
						.getDimensionPixelSize(R.dimen.button_width)
						+ convertDpToPixel(40F, getApplicationContext()), 0, 0,
				10, false);


		mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
		mSpeechRecognizer.setRecognitionListener(rl);
		mSpeechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		// The intent names an explicit recognition service class; up to five results, partial
		// results and alternates are requested.
		mSpeechIntent
				.setClassName("com.google.android.voicesearch",
						"com.google.android.voicesearch.RecognitionService");
		mSpeechIntent
				.putExtra(
						"android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS",
						8000);

		mSpeechIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
		mSpeechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "");
		mSpeechIntent.putExtra("calling_package", "VoiceIME");
		mSpeechIntent.putExtra("android.speech.extra.ALTERNATES", true);
		mSpeechIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS,
				true);
		// The minimum-length and complete-silence extras are added only on API levels below 26.
		if (Build.VERSION.SDK_INT < 26) {
			mSpeechIntent
					.putExtra(
							"android.speech.extras.SPEECH_INPUT_MINIMUM_LENGTH_MILLIS",
							8000);
			mSpeechIntent
					.putExtra(
							"android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS",
							9000);
		}
		activeWakelock();
		GestionAudio.setNeedForceAudioDeactivate(true);
		mSpeechRecognizer.startListening(mSpeechIntent);
		currentSpeech = true;
	}

	/**
	 * Releases any previous lock first, so at most one lock is held; the dim wake lock keeps the
	 * screen on while dictating.
	 */
	@SuppressLint("InvalidWakeLockTag")
	private void activeWakelock() {

		try {
			deactiveWakelock();
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
					TAG);
			mWakeLock.acquire();

		} catch (Exception e) {
			GestionLog.log("error activeWakelock : " + e.getMessage());
		}
	}

	/**
	 * Release errors are logged, and the field is cleared only after a successful release.
	 */
	private void deactiveWakelock() {

		try {
			if (mWakeLock != null) {
				mWakeLock.release();
				mWakeLock = null;
			}

		} catch (Exception e) {
			GestionLog.log("error deactiveWakelock : " + e.getMessage());
		}
	}

	// ajout d'un espace avant la dictée
	private void addSpaceBeforeSpeech() {
		// Example: "Hello" before the cursor becomes "Hello "; an empty field or text ending in a
		// space gets nothing; a missing connection throws NullPointerException, which is caught
		// and logged.
		try {
			// on ajoute un espace avant d'ouvrir le dictaphone
			InputConnection inputConnexion = getCurrentInputConnection();
			String textBeforeCursor = inputConnexion.getTextBeforeCursor(
					Integer.MAX_VALUE, 0).toString();
			inputConnexion.finishComposingText();
			mComposing.setLength(0);
			if (textBeforeCursor.length() != 0
					&& !textBeforeCursor.endsWith(" "))
				inputConnexion.commitText(" ", 1);
		} catch (java.lang.NullPointerException e) {
			GestionLog.logError("addSpaceBeforeSpeech : null pointer exception");
		}
	}

	/**
	 * Scales by densityDpi over 160 and truncates, so 40 dp at 320 dpi gives 80 px and 10 dp at
	 * 240 dpi gives 15 px.
	 */
	public static int convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return (int) px;
	}

	// Dialog shown during the speech input.
	private Dialog mOptionsDialog;

	/**
	 * Field 1 of infos.txt, else the size_text_btn_max dimension; a missing field or non-number is
	 * logged and also returns the dimension.
	 */
	private int getSizeText() {
		int result = getResources().getDimensionPixelSize(
				R.dimen.size_text_btn_max);
		try {
			File f = ManageDisk.getFile(getBaseContext(), "infos.txt", null,
					ManageDisk.TFolder.tfDefault);
			if (f.exists()) {
				String datas[] = FileHelper.getDatasFile(f,
						getApplicationContext()).split("\\|");
				result = Integer.valueOf(datas[1]);
			}
		} catch (Exception e) {
			GestionLog.logError("error getSizeText : " + e.getMessage());
		}
		return result;
	}

	/**
	 * Builds the dictation dialog, wires cancel, start and quit, attaches it above the keyboard,
	 * schedules the spoken preparation prompt, shows it sized to the input view and starts the
	 * first SpeechListener; the candidates view and input view must already exist.
	 */
	public void SpeechToText() {
		ContextThemeWrapper cw = new ContextThemeWrapper(this,
				R.style.MyDialog);
		mOptionsDialog = new Dialog(cw);
		mOptionsDialog.setCancelable(true);
		// Cancelling stops restarts, destroys the recognizer, cancels the pending prompt, stops
		// speech output, restores audio and releases the wake lock.
		mOptionsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				canRestartSpeech = false;
				if (mSpeechRecognizer != null) {
					mSpeechRecognizer.destroy();
					mSpeechRecognizer = null;
				}
				handler.removeCallbacks(msgPrepare);
				if (managerReadText != null
						&& managerReadText.isCurrentSpeak())
					managerReadText.stopReadText();
				GestionAudio.setNeedForceAudioDeactivate(false);
				GestionAudio.activeAudio(getApplicationContext());
				deactiveWakelock();
			}
		});
		View speechview = getLayoutInflater().inflate(
				R.layout.speechrecognizerview, null);
		mOptionsDialog.setContentView(speechview);

		btcommencer = (Button) speechview.findViewById(R.id.btcommencer);
		btannuler = (Button) speechview.findViewById(R.id.btquitter);
		imgSpeak = (ImageView) speechview.findViewById(R.id.imageView1);
		tv_text_info = (TextView) speechview.findViewById(R.id.tv_text_info);
		imgSpeak.setVisibility(ImageView.INVISIBLE);
		btcommencer.setText(getResources().getString(
				R.string.ButtonTitredemarrer));

		btcommencer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// With a SpeechListener session active, the same recognizer is restarted and
					// rlCurrent is cleared, so the next touch takes the other branch and starts a
					// fresh session.
					if (rlCurrent instanceof SpeechListener
							&& mSpeechRecognizer != null) {
						btcommencer.setVisibility(android.view.View.INVISIBLE);
						rlCurrent = null;
						mSpeechRecognizer.startListening(mSpeechIntent);
					} else {

						if (mSpeechRecognizer != null) {
							mSpeechRecognizer.destroy();
							mSpeechRecognizer = null;
						}
						if (managerReadText != null
								&& managerReadText.isCurrentSpeak())
							managerReadText.stopReadText();
						BeginSpeech(new SpeechListener());
					}
				}

				// Returning false lets the button still process the touch normally.
				return false;
			}
		});

		btannuler.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Same teardown as cancel, except that audio is not restored here.
					canRestartSpeech = false;
					if (mSpeechRecognizer != null) {
						mSpeechRecognizer.destroy();
						mSpeechRecognizer = null;
					}
					mOptionsDialog.dismiss();
					handler.removeCallbacks(msgPrepare);

					if (managerReadText != null
							&& managerReadText.isCurrentSpeak())
						managerReadText.stopReadText();
					deactiveWakelock();
				}
				return false;
			}
		});

		btcommencer.setVisibility(android.view.View.INVISIBLE);

		int sizeTextMenu = getSizeText();

		// Button and info text sizes use the size from infos.txt, capped by the resource maxima.
		btcommencer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.min(
				sizeTextMenu,
				getResources().getDimensionPixelSize(
						R.dimen.size_police_btn_max)));
		btannuler.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.min(
				sizeTextMenu,
				getResources().getDimensionPixelSize(
						R.dimen.size_police_btn_max)));
		tv_text_info.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.min(
				sizeTextMenu,
				getResources().getDimensionPixelSize(
						R.dimen.size_text_btn_max)));
		tv_text_info.setMovementMethod(new ScrollingMovementMethod());

		Window window = mOptionsDialog.getWindow();
		// A zero colour gives a transparent background, and dimAmount 0 keeps the keyboard behind
		// it undimmed.
		window.setBackgroundDrawable(new ColorDrawable(0));

		WindowManager.LayoutParams params = window.getAttributes();
		params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		params.dimAmount = 0.0f;
		// The dialog is attached to the candidates view window, which is what lets an input method
		// service show it.
		params.token = mCandidateAndConfigLayout.getWindowToken();
		params.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		params.verticalMargin = 0.9f;
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(params);
		window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

		mOptionsDialog.setTitle(null);
		tv_text_info.setText(getString(R.string.TitrePreparation));

		// Removing before posting leaves one pending prompt, which speaks after 1000 ms unless
		// onReadyForSpeech cancels it first.
		handler.removeCallbacks(msgPrepare);
		handler.postDelayed(msgPrepare, 1000);

		mOptionsDialog.show();
		TypedValue coef = new TypedValue();
		// The coefficient is read as a float through TypedValue; the dialog width is the input
		// view width times it, and the height matches the input view.
		getResources().getValue(R.integer.coef_size_speakbox, coef, true);
		mOptionsDialog.getWindow().setLayout(
				(int) (mInputView.getWidth() * coef.getFloat()),
				mInputView.getHeight());
		BeginSpeech(new SpeechListener());
	}

	/**
	 * Speaks the preparation text with no callback listener and also releases the key throttle.
	 */
	Runnable msgPrepare = new Runnable() {
		@Override
		public void run() {
			validAddChar = true;
			managerReadText.setOnEventsTTSExt(null);
			managerReadText.readText(getApplicationContext().getString(
					R.string.TitrePreparation));
		}
	};

	/**
	 * Looks up the attribute in the saved theme style, so the microphone icons follow the theme
	 * chosen by the user.
	 */
	public static Drawable getDrawableFromAttrId(int attrId, Context ctx) {
		TypedArray ta = ctx.getTheme().obtainStyledAttributes(
				getIdThemeSave(ctx), new int[] { attrId });
		Drawable result = ta.getDrawable(0);
		return result;
	}

	/**
	 * Treats the listed action codes and -1, which is Keyboard.KEYCODE_SHIFT, as non-character
	 * keys; the cursor-move codes and Action_123_Shifted are not in the list.
	 */
	public static Boolean InCodeMenu(int primaryCode) {
		return primaryCode == Action_vocale || primaryCode == Accents
				|| primaryCode == Action_123 || primaryCode == Action_abc
				|| primaryCode == Action_azerty || primaryCode == Action_arabic
				|| primaryCode == Action_qwerty || primaryCode == -1
				|| primaryCode == Action_Switch_Simple
				|| primaryCode == action_switch_latin_arabic;
	}

	public static CDIPSoftKeyboard getCdipKeyboardSoft() {
		return myCDIPSoftKeyboard;
	}

	/**
	 * Central key dispatcher: primaryAction marks a normal press and longPress a switch or long
	 * press. When the throttle allows it, it plays a click and routes the code in the order shown,
	 * then arms the throttle, refreshes shift unless shift itself was handled, and clears
	 * valide_change_keyboard after a long press.
	 */
	public void keyPress(int primaryCode, boolean primaryAction,
			boolean longPress) {
		boolean canExecutChar = canExecutChar();
		boolean reseted = false;
		if (canExecutChar) {
			playClick(primaryCode);
			if (isWordSeparator(primaryCode) && primaryAction) {
				// Enter (code 10) typed into an editor whose package matches the literal does not
				// commit pending composing text before the key is sent.
				if (mComposing.length() > 0
						&& !(10 == primaryCode && getCurrentInputEditorInfo().packageName.equalsIgnoreCase("com.bratator.FacilotabS.market"))) {
					commitTyped(getCurrentInputConnection());
				}
				sendKey(primaryCode);
				updateShiftKeyState(getCurrentInputEditorInfo());

			} else if (primaryCode == Keyboard.KEYCODE_DELETE && primaryAction) {

				handleBackspace();
			} else if (primaryCode == Keyboard.KEYCODE_SHIFT && primaryAction) {

				handleShift();
				reseted = true;
			} else if (primaryCode == Action_Switch_Simple && longPress) {
			
				// Toggles between simple abc and simple symbols without selectKeyboard, so neither
				// LastKeyboardAbc nor the key labels change.
				if (CandidateView.current_keyboard == R.integer.index_mSimpleSymbolsKeyboard) {
					CandidateView.current_keyboard = R.integer.index_mAbcKeyboard;

					mCurKeyboard = getAbcdKeyboard(getResources().getInteger(
							R.integer.mode_simple));
					setLatinKeyboard(mCurKeyboard);
				} else {
					mCurKeyboard = getSymbolKeyboard(getResources().getInteger(
							R.integer.mode_simple));
					CandidateView.current_keyboard = R.integer.index_mSimpleSymbolsKeyboard;
					setLatinKeyboard(mCurKeyboard);
				}
			}  else if (primaryCode == action_switch_latin_arabic && longPress) {

				// On arabic, forces latin and shows azerty; on abc, flips isForceLatin and
				// reselects abc so the arabic or latin variant appears; from any other layout,
				// latin is cleared and arabic is selected.
				if (CandidateView.current_keyboard == R.integer.index_mArabicKeyboard){
					isForceLatin = true;
					selectKeyboard(
							R.integer.index_mAzertyKeyboard,
							CandidateView.type_complexe_keyboard);
				}
				else if (!isForceLatin&&CandidateView.current_keyboard == R.integer.index_mAbcKeyboard) {
					isForceLatin = true;
					selectKeyboard(R.integer.index_mAbcKeyboard,
							CandidateView.type_complexe_keyboard);
				}
				else if (isForceLatin&&CandidateView.current_keyboard == R.integer.index_mAbcKeyboard) {
					isForceLatin = false;
					selectKeyboard(R.integer.index_mAbcKeyboard,
							CandidateView.type_complexe_keyboard);
				}
				else {
					isForceLatin = false;
					selectKeyboard(R.integer.index_mArabicKeyboard,
							CandidateView.type_complexe_keyboard);
				}
			} else if (primaryCode == Keyboard.KEYCODE_CANCEL
					&& primaryAction) {
				handleClose();
			} else if (primaryCode == Action_123 && longPress) {
				// Toggles symbols: pressing on the symbols layout returns to the last alphabetic
				// layout, otherwise symbols open.
				if (R.integer.index_mSymbolsKeyboard == CandidateView.current_keyboard) {
					selectKeyboard(LastKeyboardAbc,
							CandidateView.type_complexe_keyboard);
				} else {
					selectKeyboard(R.integer.index_mSymbolsKeyboard,
							CandidateView.type_complexe_keyboard);
				}
			} else if (primaryCode != Action_Switch_Simple) {
					InputConnection ic = getCurrentInputConnection();
					if (primaryCode == Action_move_left) {
									
						if (ic != null) {
							ExtractedText et = ic.getExtractedText(
									new ExtractedTextRequest(), 0);
							// Moves both selection ends left by one, so 5..8 becomes 4..7; nothing
							// happens when the start is already 0.
							if (et != null && et.selectionStart > 0) {
								ic.setSelection(et.selectionStart - 1,
										et.selectionEnd - 1);
							}
						}
					} else if (primaryCode == Action_move_right) {

						if (ic != null) {
							ExtractedText et = ic.getExtractedText(
									new ExtractedTextRequest(), 0);
							// Moves right by one with the end capped at the text length, so 3..10
							// in a 10-char text becomes 4..10.
							if (et != null
									&& et.selectionStart < et.text.length()) {
								ic.setSelection(
										et.selectionStart + 1,
										Math.min(et.selectionEnd + 1,
												et.text.length()));
							}
						}
					} else if (primaryCode == Action_vocale && primaryAction) {
						SpeechToText();
					} else if (primaryCode == Accents && longPress) {
						if (R.integer.index_mAccentsKeyboard == CandidateView.current_keyboard) {
							selectKeyboard(LastKeyboardAbc,
									CandidateView.type_complexe_keyboard);
						} else {
							selectKeyboard(R.integer.index_mAccentsKeyboard,
									CandidateView.type_complexe_keyboard);
						}
					} else if (primaryCode == Action_azerty
							&& (longPress || mInputView.getGestionTouch()
									.needBlockTouch())) {

						if (valide_change_keyboard
								|| mInputView.getGestionTouch()
										.needBlockTouch())
							selectKeyboard(R.integer.index_mAzertyKeyboard,
									CandidateView.type_complexe_keyboard);
						else {
							String msg = String.format(
									getString(R.string.msg_long_press),
									getString(R.string.txt_clavier_Azerty));
							sendMsgToast(msg, this);
						}
					} else if (primaryCode == Action_qwerty
							&& (longPress || mInputView.getGestionTouch()
									.needBlockTouch())) {
						if (valide_change_keyboard
								|| mInputView.getGestionTouch()
										.needBlockTouch())
							selectKeyboard(R.integer.index_mQwertyKeyboard,
									CandidateView.type_complexe_keyboard);
						else {
							String msg = String.format(
									getString(R.string.msg_long_press),
									getString(R.string.txt_clavier_Qwerty));
							sendMsgToast(msg, this);
						}
					} else if (primaryCode == Action_abc
							&& (longPress || mInputView.getGestionTouch()
									.needBlockTouch())) {
						if (valide_change_keyboard
								|| mInputView.getGestionTouch()
										.needBlockTouch())
							selectKeyboard(R.integer.index_mAbcKeyboard,
									CandidateView.type_complexe_keyboard);
						else {
							String msg = String.format(
									getString(R.string.msg_long_press),
									getString(R.string.label_abc_key));
							sendMsgToast(msg, this);
						}
					} else if (primaryCode == Action_arabic
							&& (longPress || mInputView.getGestionTouch()
									.needBlockTouch())) {
						if (valide_change_keyboard
								|| mInputView.getGestionTouch()
										.needBlockTouch())
							selectKeyboard(R.integer.index_mArabicKeyboard, 
									CandidateView.type_complexe_keyboard);
						else {
							String msg = String.format(
									getString(R.string.msg_long_press),
									getString(R.string.txt_clavier_Arabic));
							sendMsgToast(msg, this);
						}
					} else {
						// Character keys are appended and committed at once, and a long press on
						// the accents layout then returns to the last alphabetic layout.
						if (primaryAction && !InCodeMenu(primaryCode)) {
							handleCharacter(primaryCode);
						}
						if (longPress
								&& CandidateView.current_keyboard == R.integer.index_mAccentsKeyboard
								&& primaryCode != -1) {
							selectKeyboard(LastKeyboardAbc,
									CandidateView.type_complexe_keyboard);
						}

						if (primaryAction && !InCodeMenu(primaryCode)) {
							commitTyped(getCurrentInputConnection());
						}
					}
			}
			// Read as ((simple or blocked) and throttle open and primary press and not a switch
			// code) or long press; when true, the next keys are refused for timeResetValidAddChar
			// ms.
			if ((isModeSimple()||mInputView.getGestionTouch()
					.needBlockTouch())

					&& validAddChar && primaryAction
					&& primaryCode != Action_Switch_Simple
					&& primaryCode != action_switch_latin_arabic
					&& primaryCode != Action_qwerty
					&& primaryCode != Action_azerty
					&& primaryCode != Action_arabic || longPress) {
				validAddChar = false;
				handler.postDelayed(resetValidAddChar, timeResetValidAddChar);
			}
		}
		// handleShift already set the shift state; after a delete the forced check recomputes
		// auto-caps from the two previous characters.
		if (!reseted)
			updateShiftKeyState(getCurrentInputEditorInfo(),
					primaryCode == Keyboard.KEYCODE_DELETE);
		if (longPress) {
			valide_change_keyboard = false;
		}
	}

	@Override
	public void onKey(int primaryCode, int[] keyCodes) {

		// Layout-switch codes, and keys marked by onPress on the accents layout, are handled as
		// long presses here when accessibility is off.
		if (!accessibilityActivated
				&& primaryCode != 0
				&& (primaryCode == Action_azerty
						|| primaryCode == Action_qwerty
						|| primaryCode == Action_arabic
						|| primaryCode == Action_abc || isKeyChangeKeyboardAccents)) {
			keyPress(primaryCode, false, true);
			isKeyChangeKeyboardAccents = false;
		} else {
			// Other keys pass through here only when the device reports a QWERTY hardware
			// keyboard; otherwise on-screen keys were already handled by onPress.
			if (getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY)
				keyPress(primaryCode, true, false);
		}
	}

	Runnable resetValidAddChar = new Runnable() {
		@Override
		public void run() {
			validAddChar = true;
		}
	};

	/**
	 * Complex mode without blocked touch always allows keys; simple or blocked mode allows them
	 * only while validAddChar is set.
	 */
	private boolean canExecutChar() {
		return !isModeSimple()
				&& !mInputView.getGestionTouch().needBlockTouch()
				|| validAddChar;
	}

	private boolean isSimpleKeyboardCurrent() {
		return isModeSimple()
				&& (CandidateView.current_keyboard == R.integer.index_mAbcKeyboard || CandidateView.current_keyboard == R.integer.index_mSimpleSymbolsKeyboard);

	}

	/**
	 * Simple mode is read from the static state shared with CandidateView, which selectKeyboard
	 * and preparePreferenceKeyboard update.
	 */
	private boolean isModeSimple() {
		return CandidateView.type_complexe_keyboard == getResources()
				.getInteger(R.integer.mode_simple);

				
	}

	/**
	 * Commits any composing text and then the given text as one batch; newCursorPosition 0 places
	 * the cursor before the inserted text, as InputConnection defines.
	 */
	@Override
	public void onText(CharSequence text) {

		InputConnection ic = getCurrentInputConnection();
		if (ic == null)
			return;
		ic.beginBatchEdit();
		if (mComposing.length() > 0) {
			commitTyped(ic);
		}
		ic.commitText(text, 0);
		ic.endBatchEdit();
		updateShiftKeyState(getCurrentInputEditorInfo());
	}

	private void updateCandidates() {
		if (!mCompletionOn) {
			if (mComposing.length() > 0) {
				ArrayList<String> list = new ArrayList<String>();
				list.add(mComposing.toString());
				setSuggestions(null, false, false);
			} else {
				setSuggestions(null, false, false);
			}
		}
	}

	public void setSuggestions(List<String> suggestions, boolean completions,
			boolean typedWordValid) {
	}

	/**
	 * With "ab" composing, "a" stays as composing text; with one char the buffer empties and an
	 * empty string is committed; with none a DEL key event deletes in the editor.
	 */
	private void handleBackspace() {

		final int length = mComposing.length();
		if (length > 1) {
			mComposing.delete(length - 1, length);
			getCurrentInputConnection().setComposingText(mComposing, 1);
		} else if (length > 0) {
			mComposing.setLength(0);
			getCurrentInputConnection().commitText("", 0);
		} else {
			keyDownUp(KeyEvent.KEYCODE_DEL);
		}
		updateShiftKeyState(getCurrentInputEditorInfo(), true);
	}

	/**
	 * Only the latin and accents layouts take shift. Trace: unshifted turns caps lock on and
	 * shifts; shifted turns caps lock off and unshifts, so shift acts as a caps-lock toggle.
	 */
	private void handleShift() {
		if (mInputView == null) {
			return;
		}

		Keyboard currentKeyboard = mInputView.getKeyboard();
		if (mAzertyKeyboard == currentKeyboard
				|| mQwertyKeyboard == currentKeyboard
				|| mAbcKeyboard == currentKeyboard
				|| mAccentsKeyboard == currentKeyboard
				|| mSimpleAbcKeyboard == currentKeyboard
				|| mSimpleSymbolsKeyboard == currentKeyboard
				|| mSimpleAbcKeyboardBig == currentKeyboard || mSimpleSymbolsKeyboardBig == currentKeyboard) {
			checkToggleCapsLock();
			mInputView.setShifted(mCapsLock || !mInputView.isShifted());

		}
	}

	/**
	 * Uppercases only when the input view is shown and shifted; both branches append, and the
	 * prediction branch also refreshes shift.
	 */
	private void handleCharacter(int primaryCode) {
		if (isInputViewShown()) {
			if (mInputView.isShifted() ) {
				primaryCode = Character.toUpperCase(primaryCode);
			}
		}
		boolean isAlphabet = isAlphabet(primaryCode);
		if (mPredictionOn && isAlphabet) {

			mComposing.append((char) primaryCode);
			updateShiftKeyState(getCurrentInputEditorInfo());
		} else {
			mComposing.append((char) primaryCode);
		}
	}

	/**
	 * Commits pending text, hides the keyboard and finishes input; any exception, such as a null
	 * view, is ignored.
	 */
	private void handleClose() {
		try {
			commitTyped(getCurrentInputConnection());
			requestHideSelf(0);
			mInputView.closing();
			super.onFinishInput();
		} catch (Exception e) {

		}
	}

	private void checkToggleCapsLock() {
		if (mInputView.isShifted()) {
			mCapsLock = false;
		} else {
			mCapsLock = true;
		}
	}

	private String getWordSeparators() {
		return mWordSeparators;
	}

	public boolean isWordSeparator(int code) {
		String separators = getWordSeparators();
		return separators.contains(String.valueOf((char) code));
	}

	public void pickSuggestionManually(int index) {
	}

	public void swipeRight() {
		
	}

	/**
	 * Swipe left deletes like backspace and swipe down closes the keyboard.
	 */
	public void swipeLeft() {
		handleBackspace();
	}

	public void swipeDown() {
		handleClose();
	}

	public void swipeUp() {

	}

	/**
	 * With accessibility off, on-screen touches are handled here at press time; on a
	 * QWERTY-configured device only menu codes other than shift and voice are handled, leaving the
	 * rest to onKey.
	 */
	public void onPress(int primaryCode) {
		if (!accessibilityActivated) {
			if (getResources().getConfiguration().keyboard != Configuration.KEYBOARD_QWERTY
					|| InCodeMenu(primaryCode)
					&& primaryCode != Keyboard.KEYCODE_SHIFT
					&& primaryCode != Action_vocale) {

				// Code 0, or a layout-switch code while touches are not blocked, is only recorded
				// so that onKey handles it as a long press.
				if (primaryCode == 0
						|| (primaryCode == Action_azerty
						|| primaryCode == Action_qwerty
						|| primaryCode == Action_arabic
						|| primaryCode == Action_abc)
						&& !mInputView.getGestionTouch().needBlockTouch()) {
					KeyPressed = primaryCode;
					isKeyChangeKeyboard = false;
				} else {
					KeyPressed = primaryCode;
					// autorise a changer de clavier accents s'il n'y a pas de
					// touche appuyée
					isKeyChangeKeyboardAccents = CandidateView.current_keyboard == R.integer.index_mAccentsKeyboard
							&& primaryCode != Keyboard.KEYCODE_SHIFT;
					// Menu codes go to keyPress as long presses and character codes as normal
					// presses.
					isKeyChangeKeyboard = InCodeMenu(primaryCode);
					keyPress(primaryCode, true, isKeyChangeKeyboard);
				}
			}
		}
	}

	public void onRelease(int primaryCode) {
	}

	/**
	 * Holder filled by getPreferenceKeyboard with the preferred layout value and the simple or
	 * normal mode value.
	 */
	class Prefs {
		int prefkeyboard;
		int complexekeyboard;
	}

	/**
	 * Listens for a spoken yes or no after the restart prompt: a valid answer starts a new
	 * dictation, a cancel answer closes the dialog, no match restarts, and a timeout speaks the
	 * prompt again, whose finish callback starts another ListenListener.
	 */
	class ListenListener implements RecognitionListener {
		private boolean findAnswer = false;

		@Override
		public void onReadyForSpeech(Bundle params) {
			imgSpeak.setVisibility(ImageView.VISIBLE);

		}

		@Override
		public void onRmsChanged(float rmsdB) {

			// Any positive level shows the speaking icon; silence shows the plain microphone.
			if (rmsdB > 0.000000) {
				imgSpeak.setImageDrawable(getDrawableFromAttrId(
						R.attr.icon_micro_speak, getBaseContext()));
			} else {
				imgSpeak.setImageDrawable(getDrawableFromAttrId(
						R.attr.icon_micro, getBaseContext()));
			}

		}

		@Override
		public void onEvent(int eventType, Bundle params) {
		}

		@Override
		public void onError(int error) {
			if (error == SpeechRecognizer.ERROR_NO_MATCH) {
				if (mSpeechRecognizer != null && canRestartSpeech) {
					mSpeechRecognizer.startListening(mSpeechIntent);
				}
			} else if (error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
				if (mSpeechRecognizer != null) {
					mSpeechRecognizer.setRecognitionListener(null);
					mSpeechRecognizer.destroy();
					mSpeechRecognizer = null;
				}
				imgSpeak.setVisibility(ImageView.INVISIBLE);
				// The prompt is spoken only while the dialog is open, which keeps the listen loop
				// from running after it closes.
				if (mOptionsDialog.isShowing()) {
					managerReadText
							.setOnEventsTTSExt(new OnEventTTSRecognizerListen());
					managerReadText.readText(getResources().getString(
							R.string.TitreDemarrer));
				}
			}

		}

		@Override
		public void onResults(Bundle results) {
			if (results != null) {
				ArrayList<String> thingsYouSaid = results
						.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
				if (thingsYouSaid != null && thingsYouSaid.size() > 0) {

					int indexAnswerValid = -1, indexAnswerCancel = -1;
					// Checks each alternative in order and stops at the first one found in either
					// list.
					for (String result : thingsYouSaid) {
						indexAnswerValid = listValidAnswer.indexOf(result);
						indexAnswerCancel = listCancelAnswer.indexOf(result);
						if (indexAnswerValid != -1 || indexAnswerCancel != -1)
							break;
					}
					if (indexAnswerValid != -1 || indexAnswerCancel != -1) {
						findAnswer = true;
						if (mSpeechRecognizer != null) {
							mSpeechRecognizer.setRecognitionListener(null);
							mSpeechRecognizer.destroy();
							mSpeechRecognizer = null;
						}
						if (indexAnswerValid != -1) {
							imgSpeak.setVisibility(ImageView.INVISIBLE);
							tv_text_info.setText(getString(R.string.TitrePreparation));
							handler.removeCallbacks(msgPrepare);

							handler.postDelayed(msgPrepare, 1000);

							BeginSpeech(new SpeechListener());
						} else {
							canRestartSpeech = false;
							mOptionsDialog.dismiss();
							GestionAudio.activeAudio(getApplicationContext());
							deactiveWakelock();
						}
					}
				}
			}
			// findAnswer belongs to this listener, so once an answer is found it never restarts
			// listening.
			if (!findAnswer && mSpeechRecognizer != null)
				mSpeechRecognizer.startListening(mSpeechIntent);
		}

		@Override
		public void onPartialResults(Bundle partialResults) {
		}

		@Override
		public void onBeginningOfSpeech() {
		}

		@Override
		public void onBufferReceived(byte[] buffer) {
		}

		@Override
		public void onEndOfSpeech() {
		}

	}

	// speech listener event, it is used to listen all the events for speech
	// recognizer.
	class SpeechListener implements RecognitionListener {

		/**
		 * When true, the first onReadyForSpeech speaks the talk prompt through
		 * OnEventTTSRecognizer and hides the icon; the false constructor skips that so a restarted
		 * session stays silent.
		 */
		private boolean canReadSpeakInfo = true;
		/**
		 * Last text committed as dictation; a later final result equal to it is not processed
		 * again as a command.
		 */
		private String lastResult = "";

		public SpeechListener() {

		}

		public SpeechListener(boolean canReadSpeakInfo) {
			this.canReadSpeakInfo = canReadSpeakInfo;
		}

		@Override
		public void onReadyForSpeech(Bundle dataRS) {
			// Cancels the pending preparation prompt, since the recognizer is ready before it had
			// to be spoken.
			if (mOptionsDialog != null) {
				handler.removeCallbacks(msgPrepare);
				if (canReadSpeakInfo) {
					canReadSpeakInfo = false;
					managerReadText
							.setOnEventsTTSExt(new OnEventTTSRecognizer());
					managerReadText.readText(getResources().getString(
							R.string.TitreEtatParler));
					imgSpeak.setVisibility(ImageView.INVISIBLE);

				} else
					imgSpeak.setVisibility(ImageView.VISIBLE);
				mOptionsDialog.show();

			}

		}

		public void onRmsChanged(float rmsdB) {
			if (rmsdB > 0.000000) {
				imgSpeak.setImageDrawable(getDrawableFromAttrId(
						R.attr.icon_micro_speak, getBaseContext()));

			} else {
				imgSpeak.setImageDrawable(getDrawableFromAttrId(
						R.attr.icon_micro, getBaseContext()));
			}

		}

		/**
		 * Incoming audio switches the dialog to the talking state and shows the start button.
		 */
		public void onBufferReceived(byte[] buffer) {
			if (mOptionsDialog != null) {
				handler.removeCallbacks(msgPrepare);
				tv_text_info.setText(getResources().getString(
						R.string.TitreEtatParler));
				btcommencer.setVisibility(ImageView.VISIBLE);
			}

		}

		public void onPartialResults(Bundle partialResult) {
			// Partial text is shown only while the microphone icon is visible, and text matching
			// what speech output is saying is skipped so the prompt is not typed as dictation.
			if (imgSpeak.getVisibility() == ImageView.VISIBLE) {
				ArrayList<String> strlist = partialResult
						.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
				if (strlist != null && strlist.size() > 0
						&& strlist.get(0) != ""
						&& !managerReadText.isCurrentOrLastTextSpeak(strlist.get(0))
						) {
					getCurrentInputConnection().setComposingText(strlist.get(0),
							1);
					lastResult = "";
					currentSpeech = true;
				}
			}
			errorArrived = false;

		}

		public void onError(int error) {
			// A server error ends the session and speaks the error, after which only the quit
			// button acts.
			if (error == SpeechRecognizer.ERROR_SERVER) {
				mSpeechRecognizer.destroy();
				mSpeechRecognizer = null;

				managerReadText.setOnEventsTTSExt(null);
				managerReadText
						.readText(getString(R.string.msg_error_server_reconize));
				if (mOptionsDialog != null) {
					tv_text_info.setText(getString(R.string.msg_error_server_reconize));
					btcommencer.setVisibility(android.view.View.INVISIBLE);
					imgSpeak.setVisibility(ImageView.GONE);
					setLayoutParamsButton(
							btannuler,
							getResources().getDimensionPixelSize(
									R.dimen.button_width),
							LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0,
							10, false);
				}

			} else if (!errorArrived
					&& error == SpeechRecognizer.ERROR_NO_MATCH
					|| managerReadText.isCurrentSpeak()) {
				if (error == SpeechRecognizer.ERROR_NO_MATCH
						&& mSpeechRecognizer != null && canRestartSpeech) {
					mSpeechRecognizer.startListening(mSpeechIntent);
				}

			} else {
				GestionAudio.activeAudio(getApplicationContext());
				GestionAudio.setNeedForceAudioDeactivate(false);
				// Client and permission errors show the error title; other errors show the restart
				// title and, if the dialog is open, speak it so listening for an answer follows.
				if (error == SpeechRecognizer.ERROR_CLIENT
						|| error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {

					if (mOptionsDialog != null) {
						tv_text_info.setText(getResources().getString(
								R.string.TitreErreur));
					}
				} else {
					canReadSpeakInfo = true;
					tv_text_info.setText(getResources().getString(
							R.string.TitreDemarrer));
					if (mOptionsDialog.isShowing()) {
						managerReadText
								.setOnEventsTTSExt(new OnEventTTSRecognizerListen());
						managerReadText.readText(getResources().getString(
								R.string.TitreDemarrer));
					}
				}
				imgSpeak.setVisibility(ImageView.INVISIBLE);
				btcommencer.setText(getResources().getString(
						R.string.ButtonTitreParlerEncore));
				setLayoutParamsButton(
						btannuler,
						getResources().getDimensionPixelSize(
								R.dimen.button_width),
						LinearLayout.LayoutParams.WRAP_CONTENT,
						convertDpToPixel(20F, getApplicationContext()), 0,
						0, 10, false);
				if (mSpeechRecognizer != null) {
					mSpeechRecognizer.destroy();
					mSpeechRecognizer = null;
				}
			}
			errorArrived = true;

		}

		/**
		 * Final results are used only while the icon is visible. In dictation the first result is
		 * committed unless it echoes speech output, and listening restarts; if no partial result
		 * arrives before the next final result, that result goes to processCommand and the session
		 * ends.
		 */
		public void onResults(Bundle results) {
			if (results != null) {
				if (imgSpeak.getVisibility() == ImageView.VISIBLE) {
					ArrayList<String> strlist = results
							.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
					imgSpeak.setVisibility(ImageView.INVISIBLE);
					if (currentSpeech && canRestartSpeech) {
						if (strlist != null) {
							lastResult = strlist.get(0);
							if (!managerReadText
									.isCurrentOrLastTextSpeak(lastResult)) {
								getCurrentInputConnection().commitText(
										lastResult, 1);
								addSpaceBeforeSpeech();
							}
						}
						// Clearing currentSpeech after restarting means the next final result is
						// dictation only if partial results set it again first.
						mSpeechRecognizer.startListening(mSpeechIntent);
						currentSpeech = false;
					} else {
						if (strlist != null
								&& (lastResult.length() == 0
								|| !lastResult.equals(strlist.get(0)))) {
							processCommand(strlist);
							canReadSpeakInfo = true;
							if (mSpeechRecognizer != null) {
								mSpeechRecognizer.destroy();
								mSpeechRecognizer = null;
							}

							// lancer l'audio
							GestionAudio.activeAudio(getApplicationContext());
							GestionAudio.setNeedForceAudioDeactivate(false);
							// désactivé la mise en veille
							deactiveWakelock();
						}
					}
				}
			}

		}

		@Override
		public void onBeginningOfSpeech() {
		}

		@Override
		public void onEndOfSpeech() {
		}

		@Override
		public void onEvent(int eventType, Bundle params) {
		}

	}

	private void setLayoutParamsButton(Button btn, int w, int h, int marginTop,
			int marginLeft, int marginBottom, int marginRight,
			boolean boolhasLay) {
	}

	/**
	 * Runs on mHandler: commits the first result if it is not empty, then shows and speaks the
	 * restart prompt, whose finish callback starts a ListenListener.
	 */
	private void processCommand(ArrayList<String> strlist) {

		final String finalResponse = (strlist.get(0));
		mHandler.post(new Runnable() {
			public void run() {
				if (finalResponse != null && !finalResponse.equals("")) {
					getCurrentInputConnection().commitText(finalResponse, 1);
				}

				if (mOptionsDialog != null) {

					tv_text_info.setText(getResources().getString(
							R.string.TitreDemarrer));
					if (mOptionsDialog.isShowing()) {
						managerReadText
								.setOnEventsTTSExt(new OnEventTTSRecognizerListen());
						managerReadText.readText(getResources().getString(
								R.string.TitreDemarrer));
					}
					btcommencer.setText(getResources().getString(
							R.string.ButtonTitreParlerEncore));
					btcommencer.setVisibility(ImageView.VISIBLE);
					setLayoutParamsButton(
							btannuler,
							getResources().getDimensionPixelSize(
									R.dimen.button_width),
							LinearLayout.LayoutParams.WRAP_CONTENT,
							convertDpToPixel(20F, getApplicationContext()), 0,
							0, 10, false);
				}
			}
		});
	}

	boolean killCommanded = false;

	/**
	 * After the restart prompt is spoken, starts a ListenListener on the main thread in blocking
	 * mode, so the start button is visible at once.
	 */
	private class OnEventTTSRecognizerListen implements ThreadTextToSpeech.OnEventTTS {

		@Override
		public void onStart() {

		}

		@Override
		public void onFinish(ThreadTextToSpeech value) {
			handler.post(new Runnable() {

				@Override
				public void run() {

					BeginSpeech(new ListenListener(), true);
				}
			});
		}
	}

	/**
	 * Pauses recognition while the talk prompt is spoken so the recognizer does not capture it,
	 * then rebuilds the session once the prompt ends.
	 */
	private class OnEventTTSRecognizer implements ThreadTextToSpeech.OnEventTTS {
		/**
		 * Set only when a recognizer existed as speech output started, so onFinish rebuilds only a
		 * session it stopped.
		 */
		private boolean launchRecognizer = false;

		@Override
		public void onStart() {
			handler.post(new Runnable() {

				@Override
				public void run() {
					imgSpeak.setVisibility(ImageView.INVISIBLE);
					if (mSpeechRecognizer != null) {
						launchRecognizer = true;
						mSpeechRecognizer.stopListening();
					}
				}
			});
		}

		@Override
		public void onFinish(ThreadTextToSpeech value) {
			// Waits 300 ms after speech output ends, then replaces the recognizer with a
			// SpeechListener(false) so the prompt is not spoken again.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (launchRecognizer && mSpeechRecognizer != null) {
						tv_text_info.setText(getResources().getString(
								R.string.TitreEtatParler));
						imgSpeak.setVisibility(ImageView.VISIBLE);
						if (mSpeechRecognizer != null) {
							mSpeechRecognizer.setRecognitionListener(null);
							mSpeechRecognizer.destroy();
							mSpeechRecognizer = null;
						}
						BeginSpeech(new SpeechListener(false), true);
					}
				}
			}, 300);

		}

	}

	/**
	 * Resource id of the last alphabetic layout, or -1 until it is loaded from lastKeyboard.txt.
	 */
	int LastKeyboardAbc = -1;
	
}
