/*
 * Thread that speaks one text piece by piece on a shared TextToSpeech engine. The caller
 * constructs it, starts it and calls lecture, which splits the text into segments. The run loop
 * polls every 100 ms and sends the next segment only when the engine is silent and canRead is set.
 * canRead is cleared after each accepted segment and set again by the engine's progress callbacks,
 * so segments follow one another. The engine's start callback calls onStart, and reaching the end
 * calls onFinish, on the listener passed in.
 */
package com.bratator.keyboardFacilotabS.utils;

import android.annotation.SuppressLint;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.bratator.utils.GestionLog;

import java.util.HashMap;

public class ThreadTextToSpeech extends Thread {

	@SuppressLint("NewApi")
	public class MyUtteranceProgressListener extends UtteranceProgressListener {
		/**
		 * Done, error and stop callbacks each set canRead again so the loop can send the next
		 * segment.
		 */
		@Override
		public void onDone(String utteranceId) {
			canRead = true;
		}

		@Override
		public void onError(String utteranceId) {
			canRead = true;
			GestionLog.log("onError");
		}

		@Override
		public void onStart(String arg0) {
			// Called from the engine's callback thread, never from this reader's loop.
			startReadText();
		}

		@Override
		public void onStop(String utteranceId, boolean interrupted) {
			canRead = true;
			GestionLog.log("onStop");
		}
	}

	public interface OnEventTTS {
		void onStart();

		void onFinish(ThreadTextToSpeech tts);
	}

	private TextToSpeech tts;
	private int wordCurrent;
	private boolean NeedWait; // Need Wait to thread
	private boolean NeedRestart; // Need restart lecture
	private String TextRead;
	/**
	 * Sleep between polls; the long pause follows a segment that the engine refused.
	 */
	private static int PAUSE_BASE = 100;
	private static int PAUSE_HIGH = 2000;
	private int valuePause = PAUSE_BASE;
	private String[] textSplit = null;
	/**
	 * Gate between segments: it is false from an accepted speak until the engine reports done,
	 * stop or error.
	 */
	private boolean canRead = true;
	private OnEventTTS onFinish;
	@SuppressLint("NewApi")
	private UtteranceProgressListener utteranceProgressListener;
	/**
	 * Speak parameters carrying an utterance id, which the progress listener needs in order to
	 * receive callbacks for these speak calls.
	 */
	HashMap<String, String> map;

	public ThreadTextToSpeech(TextToSpeech tts, OnEventTTS onFinish, String text) {
		this.tts = tts;
		// Nothing is spoken until lecture clears this.
		this.NeedWait = true;
		this.TextRead = text;
		this.onFinish = onFinish;
		this.wordCurrent = 0;
		this.utteranceProgressListener = new MyUtteranceProgressListener();
		// The listener is installed on the shared engine, so the most recently constructed reader
		// receives every callback.
		this.tts.setOnUtteranceProgressListener(utteranceProgressListener);
		map = new HashMap<String, String>();
		map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "test");

	}

	@Override
	public void run() {
		try {
			actionThread();
		} catch (Exception e) {
			GestionLog.logError("error ThreadTextToSpeech.Exception : " + e.getMessage());
		}
	}

	public void setTextToSpeech(String text) {
		try {
			this.textSplit = null;
			this.TextRead = text;
			this.wordCurrent = 0;
		} catch (Exception e) {
			GestionLog.logError("error ThreadTextToSpeech.setTextToSpeech.Exception : " + e.getMessage());
		}
	}

	public String getTextToSpeech() {
		return TextRead;
	}

	public void pause() {
		this.NeedWait = true;
		this.tts.stop();
		// Steps back one segment so that the segment cut off by stop is read again; an index of 0
		// stays 0.
		this.wordCurrent = Math.max(this.wordCurrent - 1, 0);
	}

	public void lecture() {
		try {
			// The text is split only once; an empty text leaves textSplit null, so nothing is
			// spoken and onFinish never fires. A null text throws and is only logged.
			if (this.textSplit == null && TextRead.length() > 0) {
				this.canRead = true;
				this.textSplit = getTextReadSplit();
				this.wordCurrent = 0;
			}
			this.NeedWait = false;
		} catch (Exception e) {
			GestionLog.logError("error ThreadTextToSpeech.lecture.Exception : " + e.getMessage());
		}

	}

	public void relecture() {
		try {
			// After a restart request, the loop waits for the engine callback unless nothing was
			// queued or the engine is silent.
			canRead = this.textSplit == null || !this.tts.isSpeaking();
			this.NeedRestart = true;
		} catch (Exception e) {
			GestionLog.logError("error ThreadTextToSpeech.relecture.Exception : " + e.getMessage());
		}

	}

	public void stopLecture() {
		try {
			this.NeedWait = true;
			this.tts.stop();
			// Clearing textSplit makes the next lecture split the text again and read it from the
			// start.
			this.textSplit = null;
			this.wordCurrent = 0;
		} catch (Exception e) {
			GestionLog.logError("error ThreadTextToSpeech.stop.Exception : " + e.getMessage());
		}
	}

	public void setOnFinish(OnEventTTS onFinish) {
		this.onFinish = onFinish;
	}

	private void actionThread() {
		// interrupt() is the only way out; pauseThread restores the flag when InterruptedException
		// clears it, so an interrupt during sleep still ends the loop.
		while (!this.isInterrupted()) {
			try {
				if (canRead) {
					boolean needSleep = false;
					// Restart: stop, wait one poll, then split the text and read again from the
					// first segment.
					if (this.NeedRestart) {
						this.NeedRestart = false;
						stopLecture();
						pauseThread();
						lecture();
					}
					if (!this.NeedWait && textSplit != null && textSplit.length > 0) {
						needSleep = !readText();
						// After a successful speak, canRead becomes false until onDone, onStop or onError;
						// after a refusal or end of text it stays true.
						canRead = needSleep;
					} else
						needSleep = true;
					if (needSleep)
						pauseThread();
				} else {
					pauseThread();
				}

			} catch (Exception e) {
				GestionLog.logError("error ThreadTextToSpeech.actionThread.Exception : " + e.getMessage());
				this.interrupt();
			}
		}
	}

	private void pauseThread() {
		try {
			Thread.sleep(this.valuePause);
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
	}

	@SuppressLint("NewApi")
	private boolean readText() {
		boolean resetTextSplit = false;
		try {

			if (!this.NeedWait && !this.tts.isSpeaking() && this.textSplit != null && this.wordCurrent < textSplit.length) {
				String text = this.textSplit[wordCurrent].trim();
				// saute les segments vides, sans depasser le dernier
				while (text.length() == 0 && this.wordCurrent + 1 < textSplit.length) {
					this.wordCurrent++;
					text = this.textSplit[wordCurrent].trim();
				}
				// A non-zero result means the engine refused the segment, so the index stays put
				// and the next try waits 2000 ms. Example: -1 on segment 2 retries segment 2 two
				// seconds later.
				if (this.tts.speak(text, TextToSpeech.QUEUE_ADD, map) != 0) {
					valuePause = PAUSE_HIGH;
				} else {
					this.wordCurrent++;
					valuePause = PAUSE_BASE;
					resetTextSplit = true;
				}
				return resetTextSplit;
			}

			// End of text also returns true, like an accepted segment, after notifying onFinish.
			if (!this.NeedWait && !this.tts.isSpeaking() && textSplit != null && this.wordCurrent >= textSplit.length) {
				this.textSplit = null;
				this.wordCurrent = 0;
				resetTextSplit = true;
				finishReadText();
			}

		} catch (Exception e) {
			GestionLog.logError("error ThreadTextToSpeech.readText.Exception : " + e.getMessage());
		}
		return resetTextSplit;
	}

	private String[] getTextReadSplit() {
		// Splits on a comma, full stop, question or exclamation mark followed by a space, on an
		// ellipsis or on a newline. Example: "Oui, bien. Merci" gives Oui, bien and Merci, with
		// the separators dropped.
		return TextRead.split("\\, |\\. |\\? |\\! |\\.\\.\\.|\n");
	}

	private void finishReadText() {
		if (this.onFinish != null && !isInterrupted()) {
			// A Looper is prepared on the calling thread if it has none, and quit once the
			// callback returns.
			if (Looper.myLooper() == null) {
				Looper.prepare();
			}
			this.onFinish.onFinish(this);
			Looper.myLooper().quit();
		}
	}

	private void startReadText() {
		if (this.onFinish != null && !isInterrupted()) {
			if (Looper.myLooper() == null) {
				Looper.prepare();
			}
			this.onFinish.onStart();
			Looper.myLooper().quit();
		}
	}

}
