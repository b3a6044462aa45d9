/*
 * Appends a long string to a TextView in chunks of NB_CHAR_ADD characters from a background
 * thread, pausing between chunks, then reports completion through OnActionLoad. Chunks and the
 * final callback are posted through a Handler created with the object, so they run on the thread
 * that constructed it, which must have a Looper.
 */
package com.bratator.utils;

import android.os.Handler;
import android.widget.TextView;

import java.util.concurrent.Executor;

public class LoadSmoothLargeText extends Thread
{
    private final int TIME_WAIT_TEXT_ADD = 50;
    private final int TIME_WAIT_TEXT_ADD_K = 150;
    public static final int NB_CHAR_ADD = 250;

    private TextView tv = null;
    private OnActionLoad onActionLoad = null;
    private String textShow = null;
    private Handler handler = new Handler();
    public interface OnActionLoad
    {
        void OnTerminate(boolean hasFinishLoad);
    }

    public LoadSmoothLargeText(TextView tv, OnActionLoad onActionLoad)
    {
        this.tv = tv;
        this.onActionLoad = onActionLoad;
    }

    public void cancel(boolean mayInterruptIfRunning)
    {
        interrupt();
    }

    public void executeOnExecutor(Executor exec, String text)
    {
        textShow = text;
        // Stores the text for run and starts the thread; a Thread can be started only once, so
        // each instance handles a single text.
        start();
    }

    @Override
    public void run()
    {
        try
        {
            Boolean result = doInBackground(textShow);
            result.booleanValue();
            this.onPostExecute(result);
        }
        catch (Exception e)
        {
            GestionLog.logWarning("error LoadSmoothLargeText.run : " + e.getMessage());
        }
    }

    /**
     * Function de chargement asynchrone.
     */
    protected Boolean doInBackground(String... args)
    {
        boolean hasFinishLoad = false;
        try
        {
            String str = args[0];
            int max = str.length();
            // The loop begins at offset NB_CHAR_ADD, so only characters from index 250 onward are
            // appended here. For a 600-character string it appends 250..499 and then 500..599,
            // sleeping TIME_WAIT_TEXT_ADD milliseconds after each.
            for (int i = NB_CHAR_ADD; i < max; i = i + NB_CHAR_ADD)
            {
                onProgressUpdate(str.substring(i, Math.min(i + NB_CHAR_ADD, max)));
                Thread.sleep(TIME_WAIT_TEXT_ADD);
            }
            hasFinishLoad = true;
        } catch (Exception e)
        {
            GestionLog.logWarning("error ViewCheckMessage.LoadMsgTextView.doInBackground : " + e.getMessage());
        }
        // False when an exception stopped the loop, including an interrupt during sleep.
        return hasFinishLoad;
    }

    /**
     * Lorsque le chargement asynchrone est terminer
     */
    protected void onPostExecute(final Boolean result)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs on the handler thread but tests this worker's interrupt flag, and skips
                // OnTerminate while that flag is set.
                if (!isInterrupted())
                {
                    if (onActionLoad != null)
                    {
                        onActionLoad.OnTerminate(result);
                    }
                }
            }

        });
    }

    /**
     * Lorsque l'on reçoit la ligne a ajouter
     */
    protected void onProgressUpdate(final String... values)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                tv.append(values[0]);
            }
        });
    }
}
