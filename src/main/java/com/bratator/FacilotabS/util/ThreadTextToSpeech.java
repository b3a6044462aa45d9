/*
 * Reads a text aloud one fragment at a time, driven by a polling loop on its own thread. Other
 * threads control it by setting flags: lecture splits the text and clears NeedWait, pause and
 * stopLecture halt the engine, and relecture asks the loop for a restart from the start. The loop
 * sleeps 100 ms between checks, or 2000 ms after a failed speak, and queues one fragment whenever
 * canRead allows it. The utterance listener sets canRead again when the engine finishes, stops or
 * fails. After the last fragment, once the engine is idle, onFinish is called on this thread.
 */
package com.bratator.FacilotabS.util;

import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.bratator.utils.GestionLog;

import java.util.HashMap;

public class ThreadTextToSpeech extends Thread
{
    /**
     * Sleep in milliseconds between loop checks while things go normally.
     */
    private static int PAUSE_BASE = 100;
    /**
     * Longer sleep used after the engine refuses a fragment.
     */
    private static int PAUSE_HIGH = 2000;
    private int valuePause;
    private TextToSpeech tts;
    /**
     * Null when no reading is in progress; lecture fills it and the end of the text resets it.
     */
    private String[] textSplit = null;
    private boolean NeedRestart;
    private boolean NeedWait;
    private boolean canRead;
    /**
     * Index of the next fragment to queue, not of the one being spoken.
     */
    private int wordCurrent;
    private String TextRead;
    private OnEventTTS onFinish;
    /**
     * Speak parameters with a fixed utterance id; the engine reports progress to an
     * UtteranceProgressListener only for utterances that carry an id.
     */
    HashMap<String, String> map;

    private UtteranceProgressListener utteranceProgressListener;

    /**
     * Registers this thread's listener on the engine and starts in the waiting state, so nothing
     * is spoken until lecture is called.
     */
    public ThreadTextToSpeech(TextToSpeech _tts, OnEventTTS _onFinish, String _value)
    {
        valuePause = PAUSE_BASE;
        canRead = true;
        tts = _tts;
        NeedWait = true;
        TextRead = _value;
        onFinish = _onFinish;
        wordCurrent = 0;
        utteranceProgressListener = new MyUtteranceProgressListener();

        tts.setOnUtteranceProgressListener(utteranceProgressListener);

        map = new HashMap<String, String>();
        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,"test");

    }

    public void run()
    {
        try {
            actionThread();
        }
        catch (Exception e) {
            GestionLog.logError("error ThreadTextToSpeech.Exception : "+ e.getMessage());
        }
    }

    /**
     * Swaps in a new text and drops the current split without stopping the engine; the new text is
     * spoken after the next lecture.
     */
    public void setTextToSpeech(String _value)
    {
        try
        {
            textSplit = null;
            TextRead = _value;
            wordCurrent = 0;
        }
        catch (Exception e)
        {
            GestionLog.logError("error ThreadTextToSpeech.setTextToSpeech.Exception : "+ e.getMessage());
        }
    }
    public String getTextToSpeech()
    {
        return TextRead;
    }
    /**
     * Steps back one fragment because wordCurrent was advanced when the current fragment was
     * queued. For example, while fragment 3 speaks wordCurrent is 4, so it becomes 3 and resuming
     * repeats the interrupted fragment; the floor is 0.
     */
    public void pause()
    {
        NeedWait = true;
        tts.stop();
        wordCurrent = Math.max(wordCurrent -1, 0);
    }
    /**
     * Splits only when no split is pending, so after pause it resumes at wordCurrent. With an
     * empty text, textSplit stays null and the loop just keeps sleeping.
     */
    public void lecture()
    {
        try
        {

            if (textSplit == null && TextRead.length() > 0)
            {
                canRead = true;
                textSplit = getTextReadSplit();
                wordCurrent = 0;
            }
            NeedWait = false;
        }
        catch (Exception e)
        {
            GestionLog.logError("error ThreadTextToSpeech.lecture.Exception : "+ e.getMessage());
        }
    }
    /**
     * canRead becomes true at once only if nothing is being spoken; otherwise the restart waits
     * for the listener to set it. The loop then stops, sleeps and restarts from fragment 0.
     */
    public void relecture()
    {
        try
        {
            canRead = textSplit == null || !tts.isSpeaking();
            NeedRestart =true;
        }
        catch (Exception e)
        {
            GestionLog.logError("error ThreadTextToSpeech.relecture.Exception : "+ e.getMessage());
        }
    }

    public void stopLecture()
    {
        try
        {
            NeedWait = true;
            tts.stop();
            textSplit = null;
            wordCurrent = 0;
        }
        catch (Exception e)
        {
            GestionLog.logError("error ThreadTextToSpeech.stop.Exception : "+ e.getMessage());
        }
    }

    public void setOnFinish(OnEventTTS _onFinish)
    {
        onFinish = _onFinish;
    }

    /**
     * canRead is cleared after each successful speak and set again by onDone, onStop or onError,
     * so at most one fragment is queued at a time.
     */
    private void actionThread()
    {
        while (!isInterrupted())
        {
            try
            {
                if (canRead)
                {
                    if (NeedRestart)
                    {
                        NeedRestart = false;
                        stopLecture();
                        pauseThread();
                        lecture();
                    }
                    if (NeedWait == false && textSplit != null && textSplit.length > 0)
                    {
                        boolean canReadFinish = readText();
                        // After the end of the text, canRead stays false until lecture splits a
                        // new text or relecture sets it again.
                        canRead = !canReadFinish;
                        if (!canReadFinish)
                            pauseThread();
                    }
                    else
                    {
                        pauseThread();
                    }
                }
                else
                    pauseThread();
            }
            catch (Exception e)
            {
                GestionLog.logError("error ThreadTextToSpeech.actionThread.Exception : " +e.getMessage());
                // Any failure inside an iteration ends the loop for good.
                interrupt();
            }
        }
    }

    /**
     * Re-sets the interrupt flag when the sleep is interrupted, because throwing clears it; the
     * loop condition can then see it and exit.
     */
    private void pauseThread()
    {
        try
        {
            Thread.sleep(valuePause);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
            interrupt();
        }
    }

    /**
     * Returns true when a fragment was accepted or the end was reached. It returns false when
     * waiting, when the engine is still speaking, or when speak failed, and a failure also
     * switches to the long pause.
     */
    private boolean readText()
    {
        boolean canReadFinish = false;
        try
        {
            String value;
            if (NeedWait == false && tts.isSpeaking() == false && textSplit != null && wordCurrent < textSplit.length)
            {
                value = textSplit[wordCurrent].trim();
                // Skip empty fragments, but keep the last one if all remaining are empty
                while (value.length() == 0 && wordCurrent +1 < textSplit.length)
                {
                    wordCurrent++;
                    value = textSplit[wordCurrent].trim();
                }
                // QUEUE_ADD appends the fragment, and wordCurrent advances only when the engine
                // accepts it, so a refused fragment is tried again.
                if (tts.speak(value, TextToSpeech.QUEUE_ADD, map) == TextToSpeech.SUCCESS)
                    wordCurrent++;
                else
                {
                    valuePause = PAUSE_HIGH;
                    return canReadFinish;
                }
                valuePause = PAUSE_BASE;
                canReadFinish = true;
                return canReadFinish;
            }

            // The end counts only once the engine is idle, so the last fragment has finished
            // before onFinish runs.
            if (NeedWait == false && tts.isSpeaking() == false && textSplit != null && wordCurrent >= textSplit.length)
            {
                textSplit = null;
                wordCurrent = 0;
                canReadFinish = true;
                finishReadText();

            }

        }
        catch (Exception e) {
            GestionLog.logError("error ThreadTextToSpeech.readText.Exception : " +e.getMessage());
        }
        return canReadFinish;

    }

    /**
     * Splits on ", ", ". ", "? ", "! ", "..." and newlines; for example "Oui, non. Fin" gives
     * "Oui", "non" and "Fin".
     */
    private String[] getTextReadSplit()
    {
        return TextRead.split("\\, |\\. |\\? |\\! |\\.\\.\\.|\n");
    }

    /**
     * Prepares a Looper for the calling thread if it has none, calls onFinish, then quits that
     * Looper.
     */
    private void finishReadText()
    {
        if (onFinish != null && !isInterrupted())
        {
            if (Looper.myLooper() == null)
                Looper.prepare();
            onFinish.onFinish(this);
            Looper.myLooper().quit();
        }
    }

    private void startReadText()
    {
        if (onFinish != null && !isInterrupted())
        {
            if (Looper.myLooper() == null)
                Looper.prepare();
            onFinish.onStart();
            Looper.myLooper().quit();
        }
    }

    public interface  OnEventTTS
    {
        void onStart();
        void onFinish(ThreadTextToSpeech _sender);
    }

    /**
     * Runs on the engine's callback thread. onStart reports the start of an utterance, and every
     * ending callback sets canRead so the loop can queue the next fragment.
     */
    public class MyUtteranceProgressListener extends UtteranceProgressListener
    {

        @Override
        public void onStart(String utteranceId)
        {
            startReadText();
        }

        @Override
        public void onDone(String utteranceId)
        {
            canRead = true;
        }

        @Override
        public void onStop(String utteranceId, boolean interrupted)
        {
            canRead = true;
            GestionLog.log("onStop");
        }

        @Override
        public void onError(String utteranceId)
        {
            canRead = true;
            GestionLog.log("onError");
        }
    }

}
