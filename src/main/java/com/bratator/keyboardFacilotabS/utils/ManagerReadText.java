/*
 * Owns one Android TextToSpeech engine and speaks each text through a new ThreadTextToSpeech.
 * Engine setup is asynchronous: the constructor or a retry creates an engine, and onInit hands the
 * status one second later to RInitTts. RInitTts then either marks the engine ready and sets the
 * configuration locale, or blacklists the engine and tries the next one, within a bounded number
 * of attempts. readText reposts itself every 250 ms until isReadyTTS is set, and each new request
 * stops the previous reader first. OnEventsTTS turns audio on when speech starts, restores it at
 * the end and forwards both events to an optional external listener.
 */
package com.bratator.keyboardFacilotabS.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.speech.tts.TextToSpeech;

import com.bratator.utils.GestionAudio;
import com.bratator.utils.GestionLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ManagerReadText implements TextToSpeech.OnInitListener {

	// threads
	private ThreadTextToSpeech threadTextToSpeech = null;
	/**
	 * Listener given to every reader that readText starts; it tracks speaking state and audio,
	 * then forwards each event to onEventsTTSExt.
	 */
	private OnEventsTTS onEventsTTS = new OnEventsTTS();
	private ThreadTextToSpeech.OnEventTTS onEventsTTSExt = null;

	// TTS
	private TextToSpeech textToSpeech = null;
	private String currentSpeakText = null;
	private boolean currentSpeak = false;
	private Handler handler = new Handler();
	private Context ctx;

	// TTS interne
	private boolean isReadyTTS = false;
	/**
	 * Pending retry of readText while the engine is not ready; only one is kept, because each new
	 * request cancels the earlier one.
	 */
	private RReadText rReadText = null;

	// manager engines
	private List<String> listPackageTTSUnvailable = new ArrayList<String>();
	/**
	 * Engine whose init succeeded with a supported locale; it is preferred when an engine is later
	 * created from scratch.
	 */
	private String currentEngineValid = null;
	/**
	 * Engine tried in the current attempt; null means the platform default engine was used.
	 */
	private String currentEngine = null;
	/**
	 * Counts engine creations; the check in prepareTextToSpeech passes for values 0 to 5, so at
	 * most six engines are created.
	 */
	private int nbPrepareTts = 0;

	// runnnable pour remise a null du texte actuel parler
	private Runnable rResetCurrentSpeak = new Runnable() {
		@Override
		public void run() {
			currentSpeakText = null;
		}
	};

	public ManagerReadText(Context context) {
		ctx = context;
		// Setup starts only when the configuration reports a keyboard other than QWERTY; otherwise
		// textToSpeech stays null and readText keeps polling.
		if (ctx != null && ctx.getResources().getConfiguration().keyboard != Configuration.KEYBOARD_QWERTY)
			prepareTextToSpeech(textToSpeech);
	}

	@Override
	public void onInit(int status) {
		// The status is handled a second later on the handler's thread rather than inside the
		// engine callback.
		handler.postDelayed(new RInitTts(status), 1000);
	}

	private class RInitTts implements Runnable {

		private final int status;

		public RInitTts(int status) {
			this.status = status;
		}

		@Override
		public void run() {
			try {
				switch (status) {
				case TextToSpeech.SUCCESS:
					// A missing engine, or one that cannot speak the configuration locale, is
					// treated like a failed init.
					if (textToSpeech == null || textToSpeech.isLanguageAvailable(ctx.getResources().getConfiguration().locale) == TextToSpeech.LANG_NOT_SUPPORTED) {
						// ajout a la liste noir
						if (textToSpeech != null || currentEngine != null)
							listPackageTTSUnvailable.add(currentEngine != null ? currentEngine : textToSpeech.getDefaultEngine());
						// Passing the current engine makes getAvailableTextToSpeech shut it down
						// and pick the first engine not yet blacklisted.
						prepareTextToSpeech(textToSpeech);

					} else {
						currentEngineValid = currentEngine != null ? currentEngine : textToSpeech.getDefaultEngine();
						isReadyTTS = true;
						updateValideLanguage(ctx, ctx.getResources().getConfiguration().locale);
						// Initialise le thread + forcage lecture
						ThreadTextToSpeech threadTTS = new ThreadTextToSpeech(textToSpeech, null, " ");
						// Right after a successful init, a reader with no listener speaks a single
						// space, so no audio change or external event fires for it.
						threadTTS.start();
						threadTTS.lecture();
					}
					break;
				case TextToSpeech.ERROR:
					if (textToSpeech != null || currentEngine != null)
						listPackageTTSUnvailable.add(currentEngine != null ? currentEngine : textToSpeech.getDefaultEngine());
					prepareTextToSpeech(textToSpeech);
					break;
				}
			} catch (Exception e) {
				GestionLog.logError("ManagerReadText.RInitTts : " + e.getMessage());
			}
		}
	}

	private void prepareTextToSpeech(TextToSpeech tts) {
		if (textToSpeech == null || tts != null) {
			// Example: the first call runs with nbPrepareTts at 0; after six creations it reaches
			// 6, and later failures leave textToSpeech unchanged.
			if (nbPrepareTts <= 5) {
				textToSpeech = getAvailableTextToSpeech(tts);
				nbPrepareTts++;
			}
		}

	}

	@SuppressLint("NewApi")
	private TextToSpeech getAvailableTextToSpeech(TextToSpeech tts) {
		TextToSpeech textToSpeechTemp = null;
		currentEngine = null;
		if (tts != null) {
			// Engines are tried in the order getEngines returns them. If all are blacklisted, null
			// is returned, so no onInit arrives and retries stop.
			for (TextToSpeech.EngineInfo engine : tts.getEngines()) {
				if (!listPackageTTSUnvailable.contains(engine.name)) {
					currentEngine = engine.name;
					break;
				}
			}
			tts.shutdown();
			if (currentEngine != null)
				textToSpeechTemp = new TextToSpeech(ctx, this, currentEngine);
		} else {
			// With no previous engine, the last engine known to work is used before the platform
			// default.
			if (currentEngineValid == null)
				textToSpeechTemp = new TextToSpeech(ctx, this);
			else
				textToSpeechTemp = new TextToSpeech(ctx, this, currentEngineValid);
		}
		return textToSpeechTemp;
	}

	public boolean isReadyTTS() {
		return isReadyTTS;
	}

	public void clearTextToSpeech() {
		try {
			if (textToSpeech != null) {
				stopReadText();
				isReadyTTS = false;
				textToSpeech.shutdown();
			}
		} catch (Exception e) {
			GestionLog.logError("ManagerReadText.clearTextToSpeech : " + e.getMessage());
			e.printStackTrace();
		}
	}

	public void updateValideLanguage(Context context, Locale locale) {

		try {
			stopReadText();
			// A null textToSpeech throws here, and the exception is only logged.
			textToSpeech.setLanguage(locale);
		} catch (Exception e) {
			GestionLog.logError("ManagerReadText.updateValideLanguage : " + e.getMessage());
		}
	}

	public boolean isCurrentSpeak() {
		return currentSpeak;
	}

	public boolean isCurrentOrLastTextSpeak(String text) {
		return false;
	}

	public void setOnEventsTTSExt(ThreadTextToSpeech.OnEventTTS onEventsTTSExt) {
		this.onEventsTTSExt = onEventsTTSExt;
	}

	private class OnEventsTTS implements ThreadTextToSpeech.OnEventTTS {

		private boolean isAudioActive;

		@Override
		public void onStart() {
			currentSpeak = true;
			isAudioActive = GestionAudio.isAudioActive(ctx);
			GestionAudio.activeAudio(ctx);
			if (onEventsTTSExt != null)
				onEventsTTSExt.onStart();

		}

		@Override
		public void onFinish(ThreadTextToSpeech tts) {
			currentSpeak = false;
			// Only the reader that finished clears the field, so a newer reader started meanwhile
			// is kept.
			if (threadTextToSpeech == tts)
				threadTextToSpeech = null;
			// Audio is switched off again only if it was off when speech started, or when
			// GestionAudio asks for a forced deactivation.
			if (!isAudioActive || GestionAudio.getNeedForceAudioDeactivate())
				GestionAudio.deactiveAudio(ctx);
			if (onEventsTTSExt != null)
				onEventsTTSExt.onFinish(tts);
		}
	};

	/**
	 * Case-insensitive Levenshtein edit distance kept in a single row: costs[j] holds the distance
	 * between the first i characters of s1 and the first j of s2. Example: kitten and sitting give
	 * 3 (two substitutions, one insertion). A null argument throws.
	 */
	public static int computeDistance(String s1, String s2) {
		s1 = s1.toLowerCase();
		s2 = s2.toLowerCase();

		int[] costs = new int[s2.length() + 1];
		for (int i = 0; i <= s1.length(); i++) {
			int lastValue = i;
			for (int j = 0; j <= s2.length(); j++) {
				if (i == 0)
					costs[j] = j;
				else {
					if (j > 0) {
						int newValue = costs[j - 1];
						if (s1.charAt(i - 1) != s2.charAt(j - 1))
							newValue = Math.min(Math.min(newValue, lastValue), costs[j]) + 1;
						// Each value is written one column late, so costs[j - 1] still holds the
						// previous row's diagonal when column j is computed; the last column is
						// stored after the inner loop.
						costs[j - 1] = lastValue;
						lastValue = newValue;
					}
				}
			}
			if (i > 0)
				costs[s2.length()] = lastValue;
		}
		return costs[s2.length()];
	}

	public void readText(final String text) {

		if (rReadText != null) {
			handler.removeCallbacks(rReadText);
			rReadText = null;
		}

		if (isReadyTTS)
			readText(text, onEventsTTS);
		else {
			// While the engine is not ready, the request retries every 250 ms with no limit,
			// replacing any text that was still waiting.
			rReadText = new RReadText(text);
			handler.postDelayed(rReadText, 250);
		}
	}

	private class RReadText implements Runnable {

		private String textRead;

		public RReadText(String textRead) {
			this.textRead = textRead;
		};

		@Override
		public void run() {
			readText(textRead);

		}
	}

	public void stopReadText() {
		if (rReadText != null) {
			handler.removeCallbacks(rReadText);
			rReadText = null;
		}
		if (threadTextToSpeech != null) {
			threadTextToSpeech.stopLecture();
		}
	}

	private void readText(String text, ThreadTextToSpeech.OnEventTTS onFinish) {
		stopReadText();
		handler.removeCallbacks(rResetCurrentSpeak);
		currentSpeakText = text;
		if (textToSpeech != null) {
			// Building a reader installs its progress listener on the shared engine, so engine
			// callbacks now reach this reader.
			threadTextToSpeech = new ThreadTextToSpeech(textToSpeech, onFinish, text);
			threadTextToSpeech.start();
			threadTextToSpeech.lecture();
		}

	}
}
