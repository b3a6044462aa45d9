/*
 * Runs a background thread that sends a place string to a geocoding web service, saves the XML
 * reply to a file, parses it with ParserXmlGooglePlace and hands the places and a final success
 * flag to an OnActionLoad listener on the main thread. The call order is constructor, then
 * executeOnExecutor, which stores the query and id and starts the thread; run then calls
 * doInBackground followed by onPostExecute. Each request carries a control key built from MD5
 * hashes of its parameters. The parser is kept in a field so the runnable posted to the main
 * thread can read its list.
 */
package com.bratator.utils.PlaceGoogle;

import android.os.Handler;
import android.os.Looper;

import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionWS;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;

public class LoadPlaceGoogle extends Thread {
    /**
     * Both callbacks run on the main thread; OnAddList fires only when the reply parsed to at
     * least one place, and OnTerminate reports whether a download succeeded.
     */
    public interface OnActionLoad {
        void OnAddList(List<StructPlaceGoogle> placesXml);
        void OnTerminate(boolean bTerminate);
    }

    public final static String NAME_FILE_PLACE_LOADED = "place.xml";
    private final String HTTP_ADDRESS_GOOGLE = "https://ws.geoplace.example/services/outils/localisation/index.php";
    private OnActionLoad onActionLoad;
    private String folderSave;
    private ParserXmlGooglePlace pxgp;
    private String fileName;
    private String language;
    private String id;
    private String placeSelected;
    private Handler handler;

    /**
     * The Handler is bound to the main looper whichever thread builds the object, so callbacks
     * always land on the UI thread; this form saves the reply as place.xml.
     */
    public LoadPlaceGoogle(OnActionLoad pOnActionLoad, String pFolderSaveGooglePlace, String pLang) {
        onActionLoad = pOnActionLoad;
        folderSave = pFolderSaveGooglePlace;
        handler = new Handler( Looper.getMainLooper() );
        fileName = NAME_FILE_PLACE_LOADED;
        language = pLang;
    }

    public LoadPlaceGoogle(OnActionLoad pOnActionLoad, String pFolderSaveGooglePlace, String pFileName, String pLang) {
        onActionLoad = pOnActionLoad;
        folderSave = pFolderSaveGooglePlace;
        handler = new Handler( Looper.getMainLooper() );
        fileName = pFileName;
        language = pLang;
    }

    /**
     * The executor argument is ignored and the work runs on this object's own thread; start can
     * run only once per Thread, so a second call throws IllegalThreadStateException and each
     * search needs a new instance.
     */
    public void executeOnExecutor(Executor exec, String pStringPlaceSelected, String pId) {
        placeSelected = pStringPlaceSelected;
        id = pId;
        start();
    }

    @Override
    public void run() {
        // If something throws outside doInBackground's own catch, onPostExecute is skipped and the
        // listener never receives OnTerminate.
        try {
            boolean result = doInBackground(placeSelected);
            onPostExecute(result);
        }
        catch (Exception e) {
            GestionLog.logError("LoadPlaceGoogle.run : " + e.getMessage());
        }
    }

    /**
     * Hashes each argument with MD5 in order, joins the 32-character hex forms and hashes that
     * joined string again; five arguments give 160 hex characters whose MD5 is the 32-character
     * key. Returns an empty string if MD5 or UTF-8 is unavailable; a null argument throws
     * NullPointerException, which is not caught here.
     */
    private String getKeyControl(String... strings) {
        MessageDigest md = null;
        String key = "";
        try {
            md = MessageDigest.getInstance("MD5");
            StringBuilder sb = new StringBuilder();

            // digest resets the MessageDigest after each call, so one instance hashes every string
            // separately.
            for(String string : strings) {
                //use a byte array to compute hash for our original string
                byte[] keyBytes = md.digest(string.getBytes("UTF-8"));

                for (byte b : keyBytes) {
                    // Masking with 0xff turns the signed byte into 0 to 255 and %02x pads it to
                    // two hex digits, e.g. 10 becomes 0a.
                    sb.append(String.format("%02x", b & 0xff));
                }
            }

            StringBuilder sbF = new StringBuilder();
            //use a byte array to compute hash for our original string
            byte[] keyBytes = md.digest(sb.toString().getBytes("UTF-8"));

            for (byte b : keyBytes) {
                sbF.append(String.format("%02x", b & 0xff));
            }

            key = sbF.toString();
        }
        catch (NoSuchAlgorithmException e) {
            GestionLog.logError("LoadPlaceGoogle.getKeyControl NoSuchAlgorithmException: " + e.getMessage());
        }
        catch (UnsupportedEncodingException e) {
            GestionLog.logError("LoadPlaceGoogle.getKeyControl UnsupportedEncodingException: " + e.getMessage());
        }

        return key;
    }

    /**
     * run passes only placeSelected. The path is folderSave and fileName joined directly, so
     * folderSave must end with a separator. The result becomes true once any download succeeds,
     * even when the reply has no places or a non-OK status.
     */
    protected Boolean doInBackground(String... params) {
        boolean result = false;

        try {
            for (String param : params) {
                HashMap<String, String> parameter = new HashMap<>();

                parameter.put("address", param);
                parameter.put("language", language);
                parameter.put("id", id);
                // The key mixes the query, the language, the fixed type xml, the id and
                // GestionDate.getMinTimeToday() divided by 1000, in that order; changing any input
                // or the order changes the key.
                parameter.put("key", getKeyControl(param, language, "xml", id, "" + (GestionDate.getMinTimeToday() / 1000)));
                parameter.put("type", "xml");

                if(GestionWS.downloadFile(HTTP_ADDRESS_GOOGLE, folderSave + fileName, parameter)) {
                    pxgp = new ParserXmlGooglePlace(folderSave + fileName);
                    // onProgressUpdate gets no values; its runnable reads pxgp only when it runs
                    // on the main thread.
                    if (pxgp.getPlacesXml().size() > 0)
                        onProgressUpdate();

                    result = true;
                }
            }
        }
        catch (Exception e) {
            GestionLog.logError("LoadPlaceGoogle.doInBackground : " + e.getMessage());
        }

        return result;
    }

    /**
     * The cancelled check happens when the runnable runs on the main thread, so an interrupt
     * before then suppresses the callback.
     */
    protected void onPostExecute(final Boolean success) {
        handler.post( new Runnable() {
            @Override
            public void run() {
                if (!isCancelled() && onActionLoad != null)
                    onActionLoad.OnTerminate(success);
            }
        } );
    }

    protected void onProgressUpdate(StructPlaceGoogle... values) {
        handler.post( new Runnable() {
            @Override
            public void run() {
                if (!isCancelled() && onActionLoad != null)
                    onActionLoad.OnAddList(pxgp.getPlacesXml());
            }
        } );
    }

    /**
     * Cancelling only sets this thread's interrupt flag, which the posted callbacks test through
     * isCancelled; the parameter is not used.
     */
    public void cancel(boolean interrupt) {
        interrupt();
    }

    public boolean isCancelled() {
        return isInterrupted();
    }
}
