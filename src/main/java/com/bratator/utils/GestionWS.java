/*
 * Wraps the app's HTTP traffic with its web service: GET downloads into memory or straight to a
 * file, multipart POST uploads of form fields and files, and a set of service calls that build a
 * parameter map and read the reply text or status. Service calls funnel into performGetCall,
 * performDownloadDirect, performPostCallClient or performPostCallClientStatus, and the last two
 * drive a MultipartUtility in the order construct, add parts, then finish or finishStatus. These
 * four share the static lastTimeUnknownHostException: after an unknown-host failure they return
 * their failure value without touching the network until TIME_WAIT_UNKNOWN_HOST has passed. Calls
 * block the calling thread, and several replace its StrictMode policy with permitAll so network
 * work there is not flagged.
 */
package com.bratator.utils;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;

import com.bratator.FacilotabS.util.StructAccount;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.IOUtils;
import org.apache.http.conn.ssl.SSLSocketFactory;

public class GestionWS {
    /**
     * Root of the document addresses; URL_FACILOTAB_DOCS and URL_FACILOTAB_PACKAGE_LINK are built
     * by appending path segments to it, so changing this value moves both of them.
     */
    public final static String URL_FACILOTAB_BASE = "https://www.tablet-services.example/pub/App/";
    public final static String URL_FACILOTAB_DOCS = URL_FACILOTAB_BASE + "Docs/";

    /**
     * Templates containing %s are filled with String.format, almost always with the device serial;
     * for example sendInfoUser and sendParamsUser both format this one with their pSerie argument.
     */
    public final static String HTTP_MAJ_USER = "https://www.tablet-services.example/ws/app/majUsr?serie=%s";

    private final static String IP_TEST_INTERNET_CDIP = "203.0.113.4";
    private final static String IP_TEST_INTERNET_BASE = "8.8.8.8";

    public final static String HTTP_DOMAINE_CONTROL = "https://www.tablet-services.example/ws/services/EmailControl";
    /**
     * isConnectedInternet fetches this with a GET that does not follow redirects and counts the
     * service as online only when the body is exactly "1".
     */
    public final static String HTTP_PING = "https://www.tablet-services.example/ws/services/alive.txt?serie=%s";

    public final static String HTTP_INFOS_CGU = "https://www.tablet-services.example/ws/app/services/infosCGU.php?serie=%s";
    public final static String HTTP_SEND_HELPER = "https://www.tablet-services.example/ws/app/services/sendMailHelper.php?serie=%s";

    public final static String HTTP_MAJ_SERIAL_INFO = "https://www.tablet-services.example/ws/app/services/majInstalle.php?serie=%s";

    public final static String HTTP_CHECK_BLOCK_TAB = "https://www.tablet-services.example/ws/app/services/lockTab.php?serie=%s";

    public final static String HTTP_GET_INFOS_USER = "https://www.tablet-services.example/ws/app/recupUsr.php?serie=%s";

    public final static  String HTTP_GET_CODE_PARTNER = "https://www.tablet-services.example/ws/app/services/getCodeActivation.php?serie=%s";

    public final static String HTTP_LICENCE_INFOS = "https://www.tablet-services.example/ws/app/services/infosLicence.php?serie=%s";

    static public final String URL_FACILOTAB_PACKAGE_LINK = URL_FACILOTAB_DOCS + "packages/";

    public final static String URL_DOMAINES = "https://www.tablet-services.example/ws/app/services/infosConnexions.php";

    /**
     * isSerialValid posts to this address and maps the reply "ok" to SERIAL_VALID and "validation"
     * to SERIAL_WAIT, ignoring case.
     */
    public final static String URL_CONTROL_SERIAL_VALID = "https://www.tablet-services.example/ws/app/services/valideInstalle.php?serie=%s";

    public final static String URL_ADD_USER = "https://www.tablet-services.example/ws/app/bonEmail?serie=%s";
    /**
     * Unlike the other endpoints this one has no %s placeholder; addSerialGame sends it a
     * URL-encoded form body rather than a multipart one.
     */
    public final static String URL_ADD_SERIAL_GAME = "https://www.tablet-services.example/ws/app/activeApp.php"; //POST

    public final static String HTTP_STATS = "https://www.tablet-services.example/ws/app/stats?serie=%s";
    public final static String HTTP_UPDATE_MAIL = "https://www.tablet-services.example/ws/app/majEmailTablette?serie=%s";
    public final static String HTTP_INFOS_VISIO = "https://www.tablet-services.example/ws/app/services/infosVisio.php?serie=%s";

    public final static String HTTP_TRANSFERT_TAB = "https://www.tablet-services.example/ws/app/services/transfertTab.php?serie=%s";

    /**
     * Return codes of isSerialValid(Context, String): SERIAL_ERROR covers both failures and
     * unrecognised replies, so it is also the value when no reply arrives at all.
     */
    public final static int SERIAL_ERROR = 0;
    public final static int SERIAL_VALID = 1;
    public final static int SERIAL_WAIT = 2;

    /**
     * Form field names shared by the service calls; a few calls use literal keys instead, such as
     * "prenom", "nom" and "mac", whose wire names must stay in step with these.
     */
    public final static String PARAMS_EMAIL = "email";
    public final static String PARAMS_EMAIL_ACTIV = "email_activation";
    public final static String PARAMS_EMAIL_ADM = "email_adm";
    public final static String PARAMS_EMAIL_NEW = "new_email";
    public final static String PARAMS_EMAIL_OLD = "old_email";

    public final static String PARAMS_MODEL = "model";
    public final static String PARAMS_SERIAL = "serie";
    public final static String PARAMS_NAME = "name";
    public final static String PARAMS_FIRST_NAME = "first_name";

    public final static String PARAMS_SERIAL_GAME = "active_jeu";

    public final static String PARAMS_VERSION = "version";

    public final static String PARAMS_TYPE_LICENCE = "type_licence";
    public final static String PARAMS_TYPE_SENDER = "type_sender";

    public final static String PARAMS_MAC = "mac";

    public final static String PARAMS_INT_SDK = "android_sdk";

    public final static String PARAMS_LANG = "langue";

    public final static String PARAMS_IS_MARKET = "is_market";
    public final static String PARAMS_SWITCH_EMAIL = "switch_email";

    public final static String PARAMS_SKU_MARKET = "sku_market";

    public final static String PARAMS_CONTROL_KEY = "control_key";

    /**
     * Preference key that performGetCall, performDownloadDirect and performPostCallClient set to
     * true through SharedInfosPrefs when a socket timeout occurs and a Context was passed; nothing
     * in this class resets it.
     */
    public final static String KEY_TIMEOUT_REQUEST = "KEY_TIMEOUT_REQUEST";

    public final static String DEV_PARAMS = "";

    /**
     * Shared back-off timestamp, written with GestionDate.getTimeToday() whenever an
     * UnknownHostException is caught. While this value plus TIME_WAIT_UNKNOWN_HOST is still later
     * than the current time, the four request entry points return null, false or 500 at once.
     */
    private static long lastTimeUnknownHostException = 0;

    /**
     * Built from GestionDate's per-second constant and compared with GestionDate.getTimeToday()
     * values, so both must use the same unit for the back-off window to last as intended.
     */
    private static final  long TIME_WAIT_UNKNOWN_HOST = 10* GestionDate.NB_MILLISECONDE_PER_SECONDE; //10 secondes

    /**
     * Receives the outcome of performCallClientValid; OnExecuteRequest always delivers it on the
     * main looper, so implementations may touch the UI directly.
     */
    public interface OnInfoRequest {
        void onResult(boolean success);
    }

    /**
     * Background worker behind performCallClientValid. It calls downloadFile with a null file
     * path, which routes through downloadFileInt: a GET when both maps are null, a multipart POST
     * otherwise. The boolean it reports is true only when the reply held at least one byte.
     */
    private static class OnExecuteRequest extends Thread {
        private  OnInfoRequest onInfoRequest;

        private String request;
        private HashMap<String, String> postDataParams;
        private HashMap<String, File> postDataXML;

        public OnExecuteRequest(OnInfoRequest pOnInfoRequest, String pRequest, HashMap<String, String> pPostDataParams, HashMap<String, File> pPostDataXML) {
            onInfoRequest = pOnInfoRequest;
            request = pRequest;
            postDataParams = pPostDataParams;
            postDataXML = pPostDataXML;
        }

        @Override
        public void run(){
            try {
                // The reply body is read and counted but not kept, so callers learn only whether a
                // non-empty answer came back, not what it said.
                final boolean success = GestionWS.downloadFile(request, null, postDataParams, postDataXML);

                if (onInfoRequest != null) {
                    // Posting through a Handler on the main looper moves the callback off this
                    // worker thread; with a null listener the request still runs and its result is
                    // simply dropped.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            onInfoRequest.onResult(success);
                        }
                    });
                }
            } catch (Exception e) {
                // If anything throws before the post, the listener is never called, so callers
                // should not wait on it indefinitely.
                GestionLog.logError("GestionWS.OnExecuteRequest.run : " + e.getMessage());
            }
        }
    }

    /**
     * The downloadFile overloads only fill in null for a missing Context, POST fields or files,
     * all ending in the five-argument form below.
     */
    public static boolean downloadFile(String _UrlFile, String _filePath) {
        return downloadFile(null, _UrlFile, _filePath);
    }

    public static boolean downloadFile(Context context, String _UrlFile, String _filePath) {
        return downloadFile(context, _UrlFile, _filePath, null);
    }

    public static boolean downloadFile(String _UrlFile, String _filePath, HashMap<String, String> _postDataParams) {
        return downloadFile(null, _UrlFile, _filePath, _postDataParams);
    }

    public static boolean downloadFile(Context context, String _UrlFile, String _filePath, HashMap<String, String> _postDataParams) {
        return downloadFile(context, _UrlFile, _filePath, _postDataParams, null);
    }

    public static boolean downloadFile(String _UrlFile, String _filePath, HashMap<String, String> _postDataParams, HashMap<String, File> _postDataXML) {
        return downloadFile(null,_UrlFile, _filePath, _postDataParams, _postDataXML);
    }

    /**
     * A file path with no POST data streams a GET straight to disk, following redirects and with
     * no Last-Modified filter (-1). Every other case goes through downloadFileInt and succeeds
     * when it counts at least one byte. For example, (url, "/data/a.zip", null, null) downloads
     * directly, while (url, null, fields, null) posts multipart and returns true for any non-empty
     * reply.
     */
    public static boolean downloadFile(Context context, String _UrlFile, String _filePath, HashMap<String, String> _postDataParams, HashMap<String, File> _postDataXML) {
        if (_filePath != null && _postDataParams == null && _postDataXML == null) {
            return performDownloadDirect(context, _UrlFile, true, null, -1, _filePath);
        }
        return downloadFileInt(context, _UrlFile, _filePath, _postDataParams, _postDataXML) > 0;
    }

    /**
     * Returns the byte count of the reply, or 0 when there is no reply or an exception occurs.
     * getDownloadFile has already written the reply to _filePath when a path is given.
     */
    private static int downloadFileInt(Context context, String _UrlFile, String _filePath, HashMap<String, String> _postDataParams, HashMap<String, File> _postDataXML) {
        int retour = 0;

        InputStream is = getDownloadFile(context, _UrlFile, _filePath, _postDataParams, _postDataXML);

        try {
            // When a path was given and a reply arrived, the count is taken from the file on disk
            // rather than from the stream returned by getDownloadFile.
            if (_filePath != null && is != null) {
                File f = new File(_filePath);
                if (f.exists()) {
                    is = new FileInputStream(f);
                }
            }

            if (is != null) {
                int temp;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The bytes are copied one at a time into a buffer only to measure them; a size of
                // 0 makes downloadFile return false.
                while ((temp = is.read()) != -1) {
                    baos.write(temp);
                }
                retour = baos.size();
            }
        } catch (Exception e) {
            GestionLog.logError("error downloadFileInt : " + e.getMessage());
            GestionLog.logError("_urlFile : " + _UrlFile);
        }

        return retour;
    }

    /**
     * Builds an application/x-www-form-urlencoded body. Entries with null values are dropped, and
     * keys and values are URL-encoded as UTF-8 and joined with "&". For example {email="a b",
     * model=null} gives "email=a+b". Order follows HashMap iteration, not insertion. A null map
     * throws inside the try, is logged, and yields an empty body.
     */
    private static String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        try {
            Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                if (entry.getValue() != null) {
                    if (first) {
                        first = false;
                    } else {
                        result.append("&");
                    }

                    result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                    result.append("=");
                    result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }

            }
        } catch (Exception e) {
            GestionLog.logError("error getPostDataString : " +
                    e.getMessage());
        }
        return result.toString();
    }

    private static String getBaseUrl(URL url){
        return url.getProtocol() + "://" + url.getHost();
    }


    /**
     * The performGetCall overloads supply the defaults: no Context, redirects followed, no
     * StructInfoDownload, and -1 as the modified-since date, which any Last-Modified value passes.
     */
    private static InputStream performGetCall(String _UrlFile) {
        return performGetCall(null, _UrlFile);
    }

    private static InputStream performGetCall(Context context, String _UrlFile) {
        return performGetCall(context, _UrlFile, true);
    }


    private static InputStream performGetCall(String _UrlFile, boolean automaticRedirection) {
       return performGetCall(null,_UrlFile, automaticRedirection);
    }

    private static InputStream performGetCall(Context context, String _UrlFile, boolean automaticRedirection) {
        return performGetCall(context,_UrlFile, automaticRedirection, null);
    }

    public  static InputStream performGetCall(Context context, String _UrlFile, boolean automaticRedirection, StructInfoDownload info) {
       return performGetCall(context, _UrlFile, automaticRedirection, info, -1);
    }

    /**
     * Issues a GET and returns the whole body buffered in memory as a ByteArrayInputStream when
     * the final status is 200, or null otherwise. The body is fetched only if the server's
     * Last-Modified is absent or newer than isModifiedSinceDate, and, when automaticRedirection is
     * false, only if the first status is not 300 to 308. Example: with isModifiedSinceDate 1000
     * and Last-Modified 900, null is returned without reading anything.
     */
    public  static InputStream performGetCall(Context context, String _UrlFile, boolean automaticRedirection, StructInfoDownload info, long isModifiedSinceDate) {
        InputStream is = null;

        try {
            // Back-off: within the window after an unknown-host failure, no connection is
            // attempted.
            if ((lastTimeUnknownHostException + TIME_WAIT_UNKNOWN_HOST) > GestionDate.getTimeToday()){
                return null;
            }
            // permitAll lifts StrictMode checks for the calling thread from here on, not just for
            // this request.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
            URL url = new URL(_UrlFile);

            try {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Caching is off so every call reaches the server, and automatic redirects are off
                // so the loop below sees each 3xx status and applies its own rules.
                connection.setUseCaches(false);
                connection.setInstanceFollowRedirects(false);

                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);

                connection.connect();

                // HttpURLConnection reports 0 when the Last-Modified header is absent, which the
                // condition below treats as always fresh. The date check applies to the first
                // response only, not to redirect targets.
                long lastServerModified = connection.getLastModified();
                int status = connection.getResponseCode();
                // redirections (codes 300 a 308) suivies manuellement
                if (((lastServerModified == 0) || lastServerModified > isModifiedSinceDate) &&
                       (automaticRedirection ||
                        (status < 300) || (status > 308))) {

                    // Each hop reads Location, makes it absolute against the current URL, closes
                    // the old connection and opens a new one with the same timeouts.
                    // getResponseCode connects implicitly, so no explicit connect() is needed
                    // here.
                    while ((status >= 300) && (status <= 308)) {
                        String newUrlRedirect = connection.getHeaderField("Location");
                        if (newUrlRedirect.indexOf("http") != 0){
                            newUrlRedirect = getBaseUrl(url) +  newUrlRedirect;
                        }
                        connection.disconnect();
                        url = new URL(newUrlRedirect);
                        connection = (HttpURLConnection) url.openConnection();

                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(10000);

                        connection.setInstanceFollowRedirects(false);

                        status = connection.getResponseCode();
                    }

                    // Only a final 200 produces a stream; 304, 404, a 5xx or a redirect refused by
                    // the condition above all leave the result null. getContentLength is -1 when
                    // the server sends no length.
                    if (status == HttpURLConnection.HTTP_OK) {
                        if (info != null) {
                            info.setTotalLength(connection.getContentLength());
                        }
                        is = new ByteArrayInputStream(IOUtils.toByteArray(connection.getInputStream()));
                    }
               }
                // The body is already fully buffered, so disconnecting here does not invalidate
                // the returned stream.
                connection.disconnect();
            }  catch (SocketTimeoutException e) {
                // A timeout is recorded as a preference for other parts of the app; without a
                // Context it is only logged.
                if (context != null) {
                    SharedInfosPrefs.setDataBoolean(KEY_TIMEOUT_REQUEST, true, context.getApplicationContext(), true);
                }
                e.printStackTrace();
                GestionLog.logWarning("error performGetCall SocketTimeoutException = " +
                        e.getMessage());
            }
            catch (UnknownHostException e) {
               // SocketTimeoutException and UnknownHostException are IOException subclasses, so
               // their catch blocks must come before the IOException one to be reached. This one
               // starts the back-off window for every entry point in the class.
               lastTimeUnknownHostException = GestionDate.getTimeToday();
               GestionLog.logWarning(" performGetCall UnknownHostException");
            }
            catch (IOException e) {
               e.printStackTrace();
               GestionLog.logError("error performGetCall IOException = " +
                        e.getMessage() );
               GestionLog.logError("error _urlFile = " +
                       _UrlFile);
           } catch (Exception e) {
                e.printStackTrace();
                GestionLog.logError("error performGetCall Exception = " +
                        e.getMessage() );
                GestionLog.logError("error _urlFile = " +
                        _UrlFile );
            }

        } catch (MalformedURLException e) {
            // Only the first URL can land here: a malformed redirect target is thrown inside the
            // inner try and caught there as an IOException.
            e.printStackTrace();
            GestionLog.logError("error performGetCall MalformedURLException = " +
                    e.getMessage());
            GestionLog.logError("error _urlFile = " +
                    _UrlFile);
        }
        return is;
    }

    /**
     * Same request, date filter and redirect rules as performGetCall, but the body is streamed
     * straight to filePath with IOUtils.copyLarge instead of being held in memory, which suits
     * large files. Returns true only when at least one byte was copied; the back-off window, a
     * non-200 status or any exception give false.
     */
    public static boolean performDownloadDirect(Context context, String _UrlFile, boolean automaticRedirection, StructInfoDownload info, long isModifiedSinceDate, String filePath) {
        boolean retour = false;

        try {
            if ((lastTimeUnknownHostException + TIME_WAIT_UNKNOWN_HOST) > GestionDate.getTimeToday()){
                return false;
            }
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
            URL url = new URL(_UrlFile);

            try {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setUseCaches(false);
                connection.setInstanceFollowRedirects(false);

                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);

                connection.connect();

                long lastServerModified = connection.getLastModified();
                int status = connection.getResponseCode();
                if (((lastServerModified == 0) || lastServerModified > isModifiedSinceDate) &&
                        (automaticRedirection ||
                                (status < 300) || (status > 308))) {

                    while ((status >= 300) && (status <= 308)) {
                        String newUrlRedirect = connection.getHeaderField("Location");
                        if (newUrlRedirect.indexOf("http") != 0){
                            newUrlRedirect = getBaseUrl(url) +  newUrlRedirect;
                        }
                        connection.disconnect();
                        url = new URL(newUrlRedirect);
                        connection = (HttpURLConnection) url.openConnection();

                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(10000);

                        connection.setInstanceFollowRedirects(false);

                        status = connection.getResponseCode();
                    }

                    if (status == HttpURLConnection.HTTP_OK) {
                        if (info != null) {
                            info.setTotalLength(connection.getContentLength());
                        }

                        // Missing parent folders are created first, because FileOutputStream fails
                        // on a path whose directory does not exist.
                        File parentFile = new File(filePath).getParentFile();
                        if (parentFile != null && !parentFile.exists()) {
                            parentFile.mkdirs();
                        }

                        // The file is opened only after a 200, so error replies leave an existing
                        // file untouched; on success an existing file is truncated and replaced.
                        FileOutputStream output = new FileOutputStream(filePath);
                        try {
                            long nbCopyBytes = IOUtils.copyLarge(connection.getInputStream(), output);
                            // An empty 200 body still creates or empties the file but is reported
                            // as false.
                            retour = (nbCopyBytes > 0);
                        } finally {
                            output.close();
                        }
                    }
                }

                connection.disconnect();

            }  catch (SocketTimeoutException e) {
                if (context != null) {
                    SharedInfosPrefs.setDataBoolean(KEY_TIMEOUT_REQUEST, true, context.getApplicationContext(), true);
                }
                e.printStackTrace();
                GestionLog.logWarning("error performDownloadDirect SocketTimeoutException = " +
                        e.getMessage());
            }
            catch (UnknownHostException e) {
                lastTimeUnknownHostException = GestionDate.getTimeToday();
                GestionLog.logWarning(" performDownloadDirect UnknownHostException");
            } catch (IOException e) {
                e.printStackTrace();
                GestionLog.logError("error performDownloadDirect IOException = " +
                        e.getMessage() );
                GestionLog.logError("error _urlFile = " +
                        _UrlFile);
            } catch (Exception e) {
                e.printStackTrace();
                GestionLog.logError("error performDownloadDirect Exception = " +
                        e.getMessage() );
                GestionLog.logError("error _urlFile = " +
                        _UrlFile );
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
            GestionLog.logError("error performGetCall MalformedURLException = " +
                    e.getMessage());
            GestionLog.logError("error _urlFile = " +
                    _UrlFile);
        }
        return retour;
    }

    /**
     * Same request as the full form, with no store SKU and no control key, so neither field is
     * sent.
     */
    public static int addSerialGame(String email, String modele, String serial, String version, String jeu, boolean debugMode, String adranceMAC, String emailAdmin, String langFacilotab) {
        return  addSerialGame( email,  modele,  serial,  version,  jeu,  debugMode, adranceMAC, emailAdmin, langFacilotab, null, null);
    }

    /**
     * Sends a URL-encoded POST, not multipart, with 15-second timeouts, and returns the HTTP
     * status without reading the body, or -1 if anything throws first. This method does not check
     * or set the unknown-host back-off. Optional values are added only when present; other null
     * values are dropped by getPostDataString.
     */
    public static int addSerialGame(String email, String modele, String serial, String version, String jeu, boolean debugMode, String adranceMAC, String emailAdmin, String langFacilotab, String skuMarket, String controlKey) {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

        int responseCode = -1;
        try {
            URL url = new URL(URL_ADD_SERIAL_GAME);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(15 * 1000);
            conn.setConnectTimeout(15 * 1000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            HashMap<String, String> params = new HashMap<>();

            params.put(PARAMS_EMAIL, email);
            params.put(PARAMS_MODEL, modele);
            params.put(PARAMS_SERIAL, serial);
            params.put(PARAMS_VERSION, version);
            params.put(PARAMS_SERIAL_GAME, jeu);
            params.put(PARAMS_MAC, adranceMAC);
            // The admin address travels under PARAMS_EMAIL_ACTIV, and only when it is non-empty.
            if (emailAdmin != null && emailAdmin.length() > 0) {
                params.put(PARAMS_EMAIL_ACTIV, emailAdmin);
            }
            params.put(PARAMS_LANG, langFacilotab);

            if (skuMarket != null) {
                params.put(PARAMS_SKU_MARKET, skuMarket);
            }

            if (controlKey != null) {
                params.put(PARAMS_CONTROL_KEY, controlKey);
            }

            // The body is written and both writer and stream closed before getResponseCode, which
            // waits for the server's reply to the completed request.
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(getPostDataString(params));
            writer.flush();
            writer.close();
            os.close();
            responseCode = conn.getResponseCode();
        } catch (Exception e) {
            GestionLog.logError("error addSerialGame =" +
                    e.getMessage());
        }
        return responseCode;
    }

    /**
     * Same as the full form without a Context, so timeouts are logged but not recorded as a
     * preference.
     */
    public  static  InputStream performPostCallClient(String _UrlDest, HashMap<String, String> _postDataParams , HashMap<String, File> _postDataXML) {
        return performPostCallClient(null, _UrlDest, _postDataParams, _postDataXML);
    }

    /**
     * Multipart POST: existing files first, then non-null fields. Returns the reply as an
     * in-memory stream on 200, or null for back-off, timeout, unknown host or a non-200 status,
     * which finish reports by throwing. One case differs: an exception whose message contains
     * "CertPathValidatorException" yields a one-byte stream, so callers see a reply instead of
     * null.
     */
    public  static  InputStream performPostCallClient(Context context, String _UrlDest, HashMap<String, String> _postDataParams , HashMap<String, File> _postDataXML) {
        InputStream is = null;

        try {
            if ((lastTimeUnknownHostException + TIME_WAIT_UNKNOWN_HOST) > GestionDate.getTimeToday()){
                return null;
            }
            // The constructor already calls getOutputStream, which opens the connection, so DNS
            // and TLS failures surface at this line.
            MultipartUtility multipart = new MultipartUtility(_UrlDest);

            if (_postDataXML != null) {
                Iterator<Map.Entry<String, File>> iterXML = _postDataXML.entrySet().iterator();
                while (iterXML.hasNext()) {
                    Map.Entry<String, File> entry = iterXML.next();


                    //Test si contenu different null
                    if (entry.getValue() != null) {

                        // Existing non-empty files are attached. An existing empty file is deleted
                        // from disk and not sent, and a missing file is skipped silently, so a
                        // caller's file can disappear as a side effect.
                        if ((entry.getValue().exists()) && (entry.getValue().length() > 0)) {
                            multipart.addFilePart(entry.getKey(), entry.getValue());
                        } else if ((entry.getValue().exists()) && (entry.getValue().length() == 0)) {
                            entry.getValue().delete();
                        }

                    }
                }
            }
            if (_postDataParams != null) {


                Iterator<Map.Entry<String, String>> iterParams = _postDataParams.entrySet().iterator();
                while (iterParams.hasNext()) {
                    Map.Entry<String, String> entryParams = iterParams.next();

                    // Null values are skipped, so optional fields can be put into the map as null
                    // without special handling.
                    if (entryParams.getValue() != null) {
                        multipart.addFormField(entryParams.getKey(), entryParams.getValue());
                    }

                }
            }
            is = multipart.finish();
        } catch (SocketTimeoutException e) {
            if (context != null) {
                SharedInfosPrefs.setDataBoolean(KEY_TIMEOUT_REQUEST, true, context.getApplicationContext(), true);
            }
            e.printStackTrace();
            GestionLog.logError("performPostCallClient SocketTimeoutException = " + e.getMessage());
        }
        catch (UnknownHostException e) {
            lastTimeUnknownHostException = GestionDate.getTimeToday();
            GestionLog.logWarning(" performPostCallClient MultipartUtility UnknownHostException");
        } catch (Exception e) {
            if ((e.getMessage() != null) && (e.getMessage().contains("CertPathValidatorException"))){
                // This one-byte stream makes downloadFileInt count 1 and treat the call as
                // successful.
                byte[] b = {0};
                is = new ByteArrayInputStream(b);
                GestionLog.logWarning("performPostCallClient MultipartUtility CertPathValidatorException = " + e.getMessage() + " ==> url : " + _UrlDest );
            } else {
                GestionLog.logError("error performPostCallClient MultipartUtility = " + e.getMessage() + " ==> url : " + _UrlDest);
            }

        }
        return is;
    }

    /**
     * @param _UrlDest destination du traitement cote reception
     */

    public static void performCallClientValid(OnInfoRequest onInfoRequest, String _UrlDest, HashMap<String, String> _postDataParams, HashMap<String, File> _postDataXML) {
        // Returns at once; the request runs on a new thread and its outcome reaches onInfoRequest
        // on the main thread.
        OnExecuteRequest executeRequest = new OnExecuteRequest(onInfoRequest, _UrlDest, _postDataParams, _postDataXML);
        executeRequest.start();
    }

    /**
     * True only for a 200 from performPostCallClientStatus; its default of 500 means back-off,
     * network failures and exceptions all give false.
     */
    public static boolean performPostCallClientValid(String _UrlDest, HashMap<String, String> _postDataParams, HashMap<String, File> _postDataXML) {


        boolean retour = false;
        int responseCode = performPostCallClientStatus(_UrlDest, _postDataParams, _postDataXML);
        if (responseCode == HttpURLConnection.HTTP_OK) {
            retour = true;
        }
        return retour;
    }

    /**
     * Multipart POST that reports only the HTTP status and never reads the body. It returns 500
     * for the back-off window and for any exception, so a failed connection cannot be told apart
     * from a real 500 reply. Timeouts are logged only; no preference is set here.
     */
    public static int performPostCallClientStatus(String _UrlDest, HashMap<String, String> _postDataParams, HashMap<String, File> _postDataXML) {
        int responseCode = 500;

        try {
            if ((lastTimeUnknownHostException + TIME_WAIT_UNKNOWN_HOST) > GestionDate.getTimeToday()){
                return 500;
            }
            MultipartUtility multipart = new MultipartUtility(_UrlDest);

            if (_postDataXML != null) {
                Iterator<Map.Entry<String, File>> iterXML = _postDataXML.entrySet().iterator();
                while (iterXML.hasNext()) {
                    Map.Entry<String, File> entry = iterXML.next();


                    // Unlike performPostCallClient, entries here are not checked for null files.
                    if ((entry.getValue().exists()) && (entry.getValue().length() > 0)) {
                        multipart.addFilePart(entry.getKey(), entry.getValue());
                    // fichier vide : supprime au lieu d'etre envoye
                    } else if ((entry.getValue().exists()) && (entry.getValue().length() == 0)) {
                        entry.getValue().delete();
                    }

                }
            }
            if (_postDataParams != null) {


                Iterator<Map.Entry<String, String>> iterParams = _postDataParams.entrySet().iterator();
                while (iterParams.hasNext()) {
                    Map.Entry<String, String> entryParams = iterParams.next();

                    if (entryParams.getValue() != null) {
                        multipart.addFormField(entryParams.getKey(), entryParams.getValue());
                    }

                }
            }
            // finishStatus returns whatever status the server sent, including errors, whereas
            // finish throws on anything but 200.
            responseCode = multipart.finishStatus();
        } catch (UnknownHostException e) {
            lastTimeUnknownHostException = GestionDate.getTimeToday();
            GestionLog.logWarning(" performPostCallClientStatus UnknownHostException");
        } catch (Exception e) {
            GestionLog.logError("error performPostCallClientStatus MultipartUtility =" + e.getMessage());
            GestionLog.logError("error performPostCallClientStatus MultipartUtility url =" + _UrlDest );
        }
        return responseCode;
    }

    /**
     * The getDownloadFile overloads only supply nulls for missing arguments and -1 for the
     * modified-since date.
     */
    public static InputStream getDownloadFile(String _urlFile) {
        return getDownloadFile(_urlFile, (String) null, (HashMap<String, String>) null);
    }

    public static InputStream getDownloadFile(String _urlFile, HashMap<String, String> _postDataParams) {
        return getDownloadFile(_urlFile, (String) null, _postDataParams);
    }

    public static InputStream getDownloadFile(String _urlFile, String _filePath) {
        return getDownloadFile(_urlFile, _filePath, (HashMap<String, String>) null);
    }

    public static InputStream getDownloadFile(String _urlFile, String _filePath, HashMap<String, String> _postDataParams, HashMap<String, File> _postDataXML) {
        return getDownloadFile(null, _urlFile, _filePath, _postDataParams, _postDataXML);
    }

    public static InputStream getDownloadFile(Context context, String _urlFile, String _filePath, HashMap<String, String> _postDataParams, HashMap<String, File> _postDataXML) {
        return getDownloadFile(context, _urlFile, _filePath, _postDataParams, _postDataXML, -1);
    }

    /**
     * A GET when both POST maps are null, so isModifiedSinceDate applies only to that case;
     * otherwise a multipart POST. When a path is given and a reply arrived, the reply is saved
     * with FileHelper.saveInputStreamToFile and the same stream object is still returned.
     */
    public static InputStream getDownloadFile(Context context, String _urlFile, String _filePath, HashMap<String, String> _postDataParams, HashMap<String, File> _postDataXML, long isModifiedSinceDate) {
        InputStream retour = null;

        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

        if ((_postDataParams == null) && (_postDataXML == null)) {
            retour = performGetCall(context, _urlFile, true, null, isModifiedSinceDate);
        } else {
            retour = performPostCallClient(context, _urlFile, _postDataParams, _postDataXML);
        }

        if ((_filePath != null) && (retour != null)) {
            FileHelper.saveInputStreamToFile(retour, _filePath);
        }

        return retour;
    }


    public static InputStream getDownloadFile(String _urlFile, String _filePath, HashMap<String, String> _postDataParams) {
        return getDownloadFile(_urlFile, _filePath, _postDataParams, null);
    }

    /**
     * Posts the address to the domain-control service and returns true when the reply text
     * contains "OK" anywhere. A missing reply or any exception leaves the result false.
     */
    public static boolean isValidDomaine(String _email) {
        boolean retour = false;

        try {
            HashMap<String, String> postDataParams = new HashMap<String, String>();
            postDataParams.put(PARAMS_EMAIL, _email);

            InputStream is = performPostCallClient(HTTP_DOMAINE_CONTROL, postDataParams, null);

            String retourWS = FileHelper.convertStreamToString(is);

            retour = retourWS.contains("OK");

        } catch (Exception e) {
            GestionLog.logError("error isValidDomaine : " + e.getMessage());
        }

        return retour;
    }

    /*
        Test la validité d'une URL en faisant la connexion. Si la réponse est 2xx ou 3xx alors l'url est valide
     */
    public static boolean isValidUrl(String pURL) {
        // Starting from Integer.MAX_VALUE means any connection or URL failure falls outside 200 to
        // 399 and returns false. This connection keeps the class-wide follow-redirects default, so
        // a redirect may be followed before the status is read.
        boolean retour = false;
        int responseCode = Integer.MAX_VALUE;
        try {
            URL url = new URL(pURL);
            try {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);

                connection.connect();
                responseCode = connection.getResponseCode();


            } catch (IOException e) {
                e.printStackTrace();
                GestionLog.logError("Error GestionWS.isValidUrl IOException: " +
                        e.getMessage());
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            GestionLog.logError("Error GestionWS.isValidUrl: " +
                    e.getMessage());
        }
        if ((responseCode >= 200) && (responseCode < 400)) {
            retour = true;
        }


        return retour;
    }

    /**
     * Posts the account's name, email and language, plus version and serial, as multipart fields,
     * using the literal keys "prenom" and "nom". True only for a 200; an exception, for example
     * from a null account, gives false.
     */
    public static boolean addNewUserFacilotab(StructAccount pAccount, String pVersion, String pSerie) {
        boolean retour = false;
        try {
            HashMap<String, String> postDataParams = new HashMap<String, String>();
            postDataParams.put(PARAMS_EMAIL, pAccount.getEmail());
            postDataParams.put("prenom", pAccount.getFirstName());
            postDataParams.put("nom", pAccount.getLastName());
            postDataParams.put(PARAMS_VERSION, pVersion);
            postDataParams.put(PARAMS_SERIAL, pSerie);
            postDataParams.put(PARAMS_LANG, pAccount.getLangFacilotab());

            retour = GestionWS.performPostCallClientValid(String.format(URL_ADD_USER, pSerie), postDataParams, null);

        } catch (Exception e) {
            GestionLog.logError("Error GestionWS.addNewUserFacilotab: " + e.getMessage());
        }

        return retour;
    }

    /**
     * Sends the full profile to the user-update endpoint through the multipart status path and
     * returns true only for a 200.
     */
    public static boolean sendInfoUser(StructAccount pAccount, String pVersion, String pSerie, String pMac) {
        boolean retour = false;
        try {
            HashMap<String, String> postDataParams = new HashMap<String, String>();
            postDataParams.put(PARAMS_EMAIL, pAccount.getEmail());
            postDataParams.put("prenom", pAccount.getFirstName());
            postDataParams.put("nom", pAccount.getLastName());
            postDataParams.put(PARAMS_VERSION, pVersion);
            postDataParams.put(PARAMS_SERIAL, pSerie);
            postDataParams.put("mac", pMac);

            // Birthday, address, phone and sex are sent as given. Null values are skipped by the
            // multipart status path.
            postDataParams.put("dateNess", pAccount.getBirthday());

            postDataParams.put("postAddr", pAccount.getAddress());
            postDataParams.put("postAddr2", pAccount.getAddress2());
            postDataParams.put("postCode", pAccount.getCodePostal());
            postDataParams.put("postCity", pAccount.getCity());
            postDataParams.put("postCoun", pAccount.getCountry());

            postDataParams.put(PARAMS_LANG, pAccount.getLangFacilotab());


            postDataParams.put("telephone", pAccount.getPhone());

            // The sex value is sent as the decimal text of toInt(); the empty-string prefix forces
            // the conversion to String.
            postDataParams.put("sexe", "" + pAccount.getSexe().toInt());


            retour = GestionWS.performPostCallClientValid(String.format(HTTP_MAJ_USER, pSerie), postDataParams, null);

        } catch (Exception e) {
            GestionLog.logError("Error GestionWS.sendInfoUser: " + e.getMessage());
        }

        return retour;
    }

    /**
     * Does nothing and returns false when the file is absent. Otherwise the file is attached under
     * the field "params". An existing but empty file is deleted by performPostCallClientStatus and
     * only the text fields are sent.
     */
    public static boolean sendParamsUser(StructAccount pAccount, String pVersion, String pSerie, String pMac, String fileName) {
        boolean retour = false;
        try {
            File file = new File(fileName);
            if (file.exists()) {
                HashMap<String, String> postDataParams = new HashMap<String, String>();
                postDataParams.put(PARAMS_EMAIL, pAccount.getEmail());
                postDataParams.put(PARAMS_VERSION, pVersion);
                postDataParams.put(PARAMS_SERIAL, pSerie);
                postDataParams.put("mac", pMac);

                HashMap<String, File> postDataXML = new HashMap<String, File>();
                postDataXML.put("params", file);
                retour = GestionWS.performPostCallClientValid(String.format(HTTP_MAJ_USER, pSerie), postDataParams, postDataXML);
            }
        } catch (Exception e) {
            GestionLog.logError("Error GestionWS.sendParamsUser: " + e.getMessage());
        }

        return retour;
    }

    public static InputStream getInfoUser(StructAccount pAccount, String pSerie) {
        return getInfoUser( pAccount, pSerie, false);
    }

    /**
     * Returns the raw reply stream from performPostCallClient, or null. The "get_params" field
     * with value "1" is added only when requested and is absent otherwise.
     */
    public static InputStream getInfoUser(StructAccount pAccount, String pSerie, boolean get_params) {
        InputStream retour = null;
        try {
            HashMap<String, String> postDataParams = new HashMap<String, String>();
            postDataParams.put(PARAMS_EMAIL, pAccount.getEmail());
            postDataParams.put(PARAMS_SERIAL, pSerie);
            if (get_params) {
                postDataParams.put("get_params", "1");
            }

            retour = GestionWS.performPostCallClient(String.format(HTTP_GET_INFOS_USER, pSerie), postDataParams, null);

        } catch (Exception e) {
            GestionLog.logError("Error GestionWS.addNewUserFacilotab: " + e.getMessage());
        }

        return retour;
    }


    /**
     * Collects device figures (RAM, free and total space in MB, launch count, model and OS
     * release) and posts them, returning true only for a 200. The MAC is added only when found;
     * other null values are dropped by the multipart path.
     */
    public static boolean sendStats(int nbLaunch, Context context) {
        boolean retour = false;
        try {
            HashMap<String, String> postDataParams = new HashMap<String, String>();

            postDataParams.put(PARAMS_VERSION, ManagerPackageInfo.getVersionName(context, "com.bratator.FacilotabS.market"));
            postDataParams.put("android", "Android " + Build.VERSION.RELEASE);
            postDataParams.put(PARAMS_SERIAL, SystemInfos.getSerial(context));
            postDataParams.put("Ram", String.valueOf(SystemInfos.getRam(context)));

            postDataParams.put("nbcpt", String.valueOf(nbLaunch));

            String strModel = SystemInfos.getModel();


            postDataParams.put(PARAMS_MODEL, strModel);
            postDataParams.put("memFree", String.valueOf(SystemInfos.getAvailableSpaceInMB(context)));
            postDataParams.put("memMax", String.valueOf(SystemInfos.getTotalMemorySpaceInMB(context)));

            String addressMAC = SystemInfos.getAddressMacFromNetwork(context);
            if (addressMAC != null) {
                postDataParams.put("mac", addressMAC);
            }

            retour = GestionWS.performPostCallClientValid(String.format(HTTP_STATS, SystemInfos.getSerial(context)), postDataParams, null);
        } catch (Exception e) {
            GestionLog.logError("Error GestionWS.validSynchroCOmptes: " + e.getMessage());
        }

        return retour;
    }

    /**
     * Two-step check. First the app's own ping is fetched without following redirects, and the
     * device counts as online only if the body is exactly "1". Only when that returns null, as
     * with a redirect, error status, timeout or back-off, is a public web page tried, which must
     * echo its own address in the body. A non-null ping reply other than "1" gives false with no
     * fallback.
     */
    public static boolean isConnectedInternet(Context context) {
        boolean retour = false;
        InputStream c;
        String reponse;
        boolean HTTPOnLine = false;


        try {
            c = performGetCall(String.format(HTTP_PING, SystemInfos.getSerial(context)), false);


            if (c != null) {
                reponse = FileHelper.convertStreamToString(c);

                // Example: a body of "1" gives true, while "1\n" or "0" gives false, because
                // equals compares the exact text.
                HTTPOnLine = ((reponse != null) && reponse.equals("1"));
            } else {

                //test http
                c = performGetCall("https://www.google.fr/", false);
                if (c != null) {
                    reponse = FileHelper.convertStreamToString(c);
                    HTTPOnLine = ((reponse != null) && reponse.contains("https://www.google.fr/"));
                }
            }

            retour = HTTPOnLine;
        } catch (Exception e) {
            GestionLog.logError("Error GestionWS.isConnectedCdip: " +
                    e.getMessage());
        }

        return retour;

    }

    /**
     * Same result as isConnectedInternet; it only forwards the call.
     */
    public static boolean isConnectedCdip(Context context){
      return isConnectedInternet(context);
    }


    /**
     * True only when the multipart reply is exactly "OK". A null reply, other text or an exception
     * gives false.
     */
    public static boolean sendMajInfosSerial(StructAccount pAccount, String pSerial, String pMac) {
        boolean retour = false;
        try {
            HashMap<String, String> postDataParams = new HashMap<String, String>();
            postDataParams.put(PARAMS_EMAIL, pAccount.getEmail());
            postDataParams.put(PARAMS_SERIAL, pSerial);
            postDataParams.put(PARAMS_MAC, pMac);
            postDataParams.put(PARAMS_MODEL, SystemInfos.getModel());

            InputStream iRetour = performPostCallClient(String.format(HTTP_MAJ_SERIAL_INFO, pSerial), postDataParams, null);
            if (iRetour != null) {
                String result = FileHelper.convertStreamToString(iRetour);
                retour = result.equals("OK");
            }


        } catch (Exception e) {
            GestionLog.logError("Error GestionWS.sendMajInfosSerial: " + e.getMessage());
        }

        return retour;
    }

    /**
     * Outcome of isBlockedTab; tbtActive is also the value returned when no reply is obtained.
     */
    public static  enum TBlockTab { tbtActive, tbtUnknown, tbtInactive, tbtErrorServer};

    /**
     * Starts from tbtActive, which is kept when performPostCallClient returns null or anything
     * throws. A reply of exactly "Not Found" gives tbtUnknown and "Inactive" gives tbtInactive;
     * every other non-null reply text maps to tbtErrorServer.
     */
    public static TBlockTab isBlockedTab(Context context, String pSerial, String pMac, String pEmail) {
        TBlockTab retour = TBlockTab.tbtActive;

        try {
            HashMap<String, String> postDataParams = new HashMap<String, String>();
            postDataParams.put(PARAMS_SERIAL, pSerial);
            postDataParams.put(PARAMS_MAC, pMac);
            postDataParams.put(PARAMS_VERSION, ManagerPackageInfo.getVersionName(context, "com.bratator.FacilotabS.market"));
            if ((pEmail != null) && (pEmail.length() > 0)) {
                postDataParams.put(PARAMS_EMAIL, pEmail);
            }
            postDataParams.put(PARAMS_MODEL, SystemInfos.getModel());
            postDataParams.put(PARAMS_INT_SDK, "" + SystemInfos.getAndroidSdk());
            postDataParams.put(PARAMS_IS_MARKET, "1");

            InputStream iRetour = performPostCallClient(String.format(HTTP_CHECK_BLOCK_TAB, pSerial), postDataParams, null);
            if (iRetour != null) {
                String result = FileHelper.convertStreamToString(iRetour);
                if (result.equals("Not Found")) {
                    retour = TBlockTab.tbtUnknown;
                } else if (result.equals("Inactive")){
                    retour = TBlockTab.tbtInactive;
                } else {
                    retour = TBlockTab.tbtErrorServer;
                }

            }
        } catch (Exception e) {
            GestionLog.logError("Error GestionWS.isBlockedTab: " + e.getMessage());
        }

        return retour;
    }

    /**
     * Returns the reply text as it came back, or null if there was no reply or an exception
     * occurred. The version field carries the package's version code, converted to text.
     */
    public static String getPartnerActivationCode(Context context, String refTablette, String partnerCode) {
        String retour = null;
        try {
            HashMap<String, String> postDataParams = new HashMap<String, String>();
            postDataParams.put("code", partnerCode);
            postDataParams.put("ref_tablette", refTablette);
            postDataParams.put(PARAMS_VERSION, ""+ManagerPackageInfo.getVersionCode(context, "com.bratator.FacilotabS.market"));

            InputStream iRetour = performPostCallClient(String.format(HTTP_GET_CODE_PARTNER, refTablette), postDataParams, null);
            if (iRetour != null) {
                retour = FileHelper.convertStreamToString(iRetour);

            }
        } catch (Exception e) {
            GestionLog.logError("Error GestionWS.getPartnerCode: " + e.getMessage());
        }

        return retour;
    }

    /**
     * Returns the multipart reply stream unparsed, or null, leaving interpretation to the caller.
     */
    public static  InputStream loadLicenceInfo(String pSerial, String pMAC) {
        InputStream retour = null;
        try {
            HashMap<String, String> postDataParams = new HashMap<String, String>();
            postDataParams.put(PARAMS_SERIAL, pSerial);
            postDataParams.put(PARAMS_MAC, pMAC);
            postDataParams.put(PARAMS_MODEL, SystemInfos.getModel());
            postDataParams.put(PARAMS_INT_SDK, "" + SystemInfos.getAndroidSdk());

            InputStream iRetour = performPostCallClient(String.format(HTTP_LICENCE_INFOS, pSerial), postDataParams, null);
            retour = iRetour;
        } catch (Exception e) {
            GestionLog.logError("Error GestionWS.loadLicenceInfo: " + e.getMessage());
        }

        return retour;
    }

    /**
     * The numeric value of the chosen sender is sent as the type_sender field by sendHelperMail.
     */
    public static enum TSender { tesHelper(1), tesAdmin(2);

        private int value;

        TSender(int pValue) {
            value = pValue;
        }

        public int ToInt() {
            return value;
        }
    }

    /**
     * Fire-and-forget wrapper: start() runs sendHelperMail on this thread and discards its
     * outcome, so the caller never learns whether the mail request succeeded.
     */
    public static class ThreadSendHelperMail extends Thread {
        private String mSerial;
        private String mEmail;
        private String mFirstname;
        private String mName;
        private TSender mTypeEmail;
        private String mTypeLicence;

        public ThreadSendHelperMail(String pSerie, String pName, String pFirstname, String pEmail, String pTypeLicence, TSender pTypeEmail) {
            mSerial = pSerie;

            mEmail = pEmail;

            mFirstname = pFirstname;
            mName = pName;

            mTypeEmail = pTypeEmail;
            mTypeLicence = pTypeLicence;
        }

        public void run() {
            try {

                sendHelperMail(mSerial, mName, mFirstname, mEmail, mTypeLicence, mTypeEmail);
            } catch (Exception e) {
                GestionLog.logError("GestionWS.ThreadSendHelperMail.run =" + e.getMessage());
            }
            // interrupt() here only sets this thread's own interrupted flag just before run
            // returns; the request has already finished.
            interrupt();
        }
    }

    /**
     * The server's reply is ignored. The literal "type_licence" key matches the value of
     * PARAMS_TYPE_LICENCE.
     */
    private static void sendHelperMail(String pSerial, String pName, String pFirstname, String pEmail, String pTypeLicence, TSender pTypeEmail) {
        try {
            HashMap<String, String> postDataParams = new HashMap<String, String>();
            postDataParams.put(PARAMS_SERIAL, pSerial);
            postDataParams.put(PARAMS_NAME, pName);
            postDataParams.put(PARAMS_FIRST_NAME, pFirstname);
            postDataParams.put(PARAMS_EMAIL, pEmail);
            postDataParams.put("type_licence", pTypeLicence);
            postDataParams.put(PARAMS_TYPE_SENDER, "" + pTypeEmail.ToInt());

            performPostCallClient(String.format(HTTP_SEND_HELPER, pSerial), postDataParams, null);

        } catch (Exception e) {
            GestionLog.logError("Error GestionWS.sendHelperMail: " + e.getMessage());
        }
    }

    /**
     * Maps HTTP statuses returned by the status path to named values. tesBaseEmailUnknown is not
     * produced by getTerrorServ.
     */
    public static enum TErrorServ {
        tesOK(200),
        tes400(400),
        tes404(404),
        tes406(406),
        tes409(409),
        tes500(500),
        tesUnknown(-1),
        tesBaseEmailUnknown(-2);


        private int value;

        TErrorServ(int pValue) {
            value = pValue;
        }

        /**
         * Unlisted codes fall back to tesUnknown: 409 gives tes409, 302 gives tesUnknown. Because
         * performPostCallClientStatus returns 500 on network failure, such failures come out as
         * tes500.
         */
        public static TErrorServ getTerrorServ(int value) {
            TErrorServ tesRet = TErrorServ.tesUnknown;

            switch (value) {
                case 200:
                    tesRet = TErrorServ.tesOK;
                    break;
                case 400:
                    tesRet = TErrorServ.tes400;
                    break;
                case 404:
                    tesRet = TErrorServ.tes404;
                    break;
                case 406:
                    tesRet = TErrorServ.tes406;
                    break;
                case 409:
                    tesRet = TErrorServ.tes409;
                    break;
                case 500:
                    tesRet = TErrorServ.tes500;
                    break;

            }

            return tesRet;
        }

    }

    public  static TErrorServ updateMailUser(String oldEmail, String newMail, String pSerial) {
        return updateMailUser(oldEmail, newMail, pSerial, false);
    }

    /**
     * The switch_email flag is sent as "1" only when requested and is absent otherwise. The status
     * from the multipart path is mapped through getTerrorServ, and an exception before that leaves
     * tesUnknown.
     */
    public static TErrorServ updateMailUser(String oldEmail, String newMail, String pSerial, boolean switchEmail) {
        TErrorServ achRetour = TErrorServ.tesUnknown;

        try {
            HashMap<String, String> postDataParams = new HashMap<String, String>();
            postDataParams.put(PARAMS_EMAIL_NEW, newMail);
            postDataParams.put(PARAMS_EMAIL_OLD, oldEmail);
            if (switchEmail) {
                postDataParams.put(PARAMS_SWITCH_EMAIL, "1");
            }

            int retourCode = performPostCallClientStatus(String.format(HTTP_UPDATE_MAIL, pSerial), postDataParams, null);

            achRetour = TErrorServ.getTerrorServ(retourCode);
        } catch (Exception e) {
            GestionLog.logError("Error GestionWS.updateMailUser: " + e.getMessage());
        }

        return achRetour;
    }


    /**
     * Returns the status from performPostCallClientStatus. The initial 400 survives only if
     * something throws before that call, while failures inside it yield 500. The tablet reference
     * is sent as a field, but the URL is formatted with the device's own serial.
     */
    public static int sendTransfertTabRequest(Context context, String refTablette, String email, String lang, boolean confirmation, boolean updateEmail ) {
        int nRetour = 400;
        try {
            HashMap<String, String> postDataParams = new HashMap<String, String>();
            postDataParams.put("ref_tablette", refTablette);
            postDataParams.put(PARAMS_EMAIL, email);

            postDataParams.put(PARAMS_LANG, lang);

            if (confirmation) {
                postDataParams.put("confirmation", "1");
            }

            if (updateEmail) {
                postDataParams.put("update_email", "1");
            }

            nRetour = GestionWS.performPostCallClientStatus(String.format(HTTP_TRANSFERT_TAB, SystemInfos.getSerial(context)), postDataParams, null);

        } catch (Exception e) {
            GestionLog.logError("Error GestionWS.sendTransfertTabRequest: " + e.getMessage());
        }

        return nRetour;
    }


    /**
     * Reads the "http.agent" system property, the platform's default user-agent string; it is null
     * if that property is not set.
     */
    public static  String getUserAgentValid() {
        return System.getProperty("http.agent");
    }

    /**
     * Accepts a URL when its file part ends in ".pdf". For example "/doc/a.pdf" has length 10 and
     * lastIndexOf 6, which equals 10 - 4. getFile includes the query, so "/a.pdf?x=1" fails this
     * test, and the match is case-sensitive. Otherwise the Content-disposition header must name a
     * ".pdf" filename.
     */
    public static boolean isUrlForPDF(String urlStr) {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        boolean urlValid = false;
        try {
            URL url = new URL(urlStr);
            if (url.getFile().lastIndexOf(".pdf") == (url.getFile().length() - 4)) {
              urlValid = true;
            } else {
                HttpURLConnection huc = (HttpURLConnection) url.openConnection();
                huc.setReadTimeout(5000);
                huc.setConnectTimeout(5000);
                // getHeaderField opens the connection implicitly with the default GET method.
                String disposition = huc.getHeaderField("Content-disposition");
                if ((disposition != null) && (disposition.contains("filename=")) && (disposition.contains(".pdf"))) {
                    urlValid = true;
                }
            }
        } catch (Exception e) {
            GestionLog.logError("error isUrlForPDF =" +
                    e.getMessage());
        }
        return urlValid;
    }


    /* Test si l'URL repond avec un code 2xx ou 3xx (requete HEAD, sans suivre les redirections) */
    public static boolean urlExist(String _urlPDF) {
        boolean result = false;
        // setFollowRedirects is process-wide, so the previous value is saved here and restored
        // after the try, whether or not it throws.
        boolean saveDefaultValueFollowRedirects = HttpURLConnection.getFollowRedirects();

        try {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
            HttpURLConnection.setFollowRedirects(false);
            HttpURLConnection con = (HttpURLConnection) new URL(_urlPDF).openConnection();

            con.setConnectTimeout(2000);
            con.setReadTimeout(2000);
            // HEAD fetches only the status line and headers, so no body is downloaded; with
            // redirects off, a 3xx counts as existing.
            con.setRequestMethod("HEAD");

            int responseCode = con.getResponseCode();

            result =  (responseCode >= 200) && (responseCode < 400) ;
        }
        catch (Exception e) {
            GestionLog.logError("Error GestionWS.urlExist: " +		e.getMessage());
        }

        HttpURLConnection.setFollowRedirects(saveDefaultValueFollowRedirects);
        return result;
    }

    /**
     * True only for SERIAL_VALID; a serial still awaiting validation counts as false here.
     */
    public static boolean isSerialValid(Context context) {
        return  isSerialValid(context, null) == SERIAL_VALID;
    }

    /**
     * Passing a POST map makes getDownloadFile use the multipart path. The email field is added
     * only when non-empty, and a null MAC is dropped by the multipart path. Replies are compared
     * ignoring case, so "OK" and "ok" both give SERIAL_VALID; anything else gives SERIAL_ERROR.
     */
    public static int isSerialValid(Context context, String mailDest) {
        int ret = SERIAL_ERROR;
        try {
            String urlFile = String.format(URL_CONTROL_SERIAL_VALID, SystemInfos.getSerial(context));

            HashMap<String, String> postParms = new HashMap<String, String>();
            postParms.put(PARAMS_MAC, SystemInfos.getAddressMacFromNetwork(context));
            postParms.put(PARAMS_MODEL, SystemInfos.getModel());

            if ((mailDest != null) && (!mailDest.isEmpty())) {
                postParms.put(PARAMS_EMAIL, mailDest);
            }


            InputStream wb = getDownloadFile(context, urlFile, null, postParms, null);

            if (wb != null) {
                String retWs = FileHelper.convertStreamToString(wb);

                if (retWs.equalsIgnoreCase("ok")) {
                    ret = SERIAL_VALID;
                } else if (retWs.equalsIgnoreCase("validation")) {
                    ret = SERIAL_WAIT;
                }
            }

        } catch (Exception e) {
            GestionLog.logError("GestionWS.isSerialValid =" + e.getMessage());
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * GET of the terms version. A reply like "3" returns 3, while a non-numeric reply, no reply or
     * an exception returns 0.
     */
    public static int getVersionCGUWeb(Context context) {
        int ret = 0;
        try {
            String urlFile = String.format(HTTP_INFOS_CGU, SystemInfos.getSerial(context));
            InputStream wb = getDownloadFile(context, urlFile, null, null, null);

            if (wb != null) {
                String retWs = FileHelper.convertStreamToString(wb);

                if (GestionString.tryStrToInt(retWs)) {
                    ret = Integer.parseInt(retWs);
                }
            }

        } catch (Exception e) {
            GestionLog.logError("GestionWS.getVersionCGUWeb =" + e.getMessage());
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Single-use multipart/form-data request. Construct it, which opens the connection and its
     * body stream, add any number of parts, then call exactly one of finish or finishStatus, which
     * write the closing delimiter and close the body. Each part is written as "--" plus the
     * boundary, its headers, a blank line, the content and CRLF; the body ends with "--" plus the
     * boundary plus "--".
     */
    public static class MultipartUtility {
        private final String boundary;
        private static final String crlf = "\r\n";
        private static final String twoHyphens = "--";

        private DataOutputStream request;
        private HttpURLConnection httpConn;

        public MultipartUtility(String requestURL)
                throws IOException {

            // The same string appears in the Content-Type header and in every delimiter line, so
            // the two must always match.
            boundary = "*****";

            URL url = new URL(requestURL);
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setUseCaches(false);
            httpConn.setDoOutput(true);
            httpConn.setDoInput(true);

            // Method and headers must be set before getOutputStream, which connects and freezes
            // the request headers.
            httpConn.setRequestMethod("POST");
            httpConn.setRequestProperty(
                    "Connection", "Keep-Alive");
            httpConn.setRequestProperty(
                    "Cache-Control", "no-cache");
            httpConn.setRequestProperty(
                    "Content-Type", "multipart/form-data;boundary=" + this.boundary);

            request = new DataOutputStream(httpConn.getOutputStream());


        }

        /**
         * Writes one text part. Header lines go through writeBytes, which keeps only the low byte
         * of each char, so field names are expected to be ASCII. Flushing after each field pushes
         * the data onto the connection straight away.
         */
        public void addFormField(String name, String value)
                throws IOException {
            request.writeBytes(twoHyphens + boundary + crlf);
            request.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + crlf);
            request.writeBytes("Content-Type: text/plain; charset=UTF-8" + crlf);
            request.writeBytes(crlf);
            // The value is encoded as UTF-8 to match the part header.
            request.write(value.getBytes("UTF-8"));

            request.writeBytes(crlf);

            request.flush();
        }

        /**
         * Writes one file part with no Content-Type line. The whole file is read into a single
         * array, so its length must fit in an int, and the file name is copied into the header as
         * given.
         */
        public void addFilePart(String fieldName, File uploadFile)
                throws IOException {
            String fileName = uploadFile.getName();


            request.writeBytes(twoHyphens + boundary + crlf);
            request.writeBytes("Content-Disposition: form-data; name=\"" +
                    fieldName + "\";filename=\"" +
                    fileName + "\"" + crlf);

            request.writeBytes(crlf);


            RandomAccessFile raFile = new RandomAccessFile(uploadFile.getPath(), "r");
            byte[] buffer = new byte[(int) raFile.length()];
            raFile.readFully(buffer);
            request.write(buffer);


            request.writeBytes(crlf);


        }

        /**
         * Ends the body and checks the status. On 200 the reply is read fully into a string and
         * turned back into a stream, so it stays readable after disconnect. Any other status
         * throws an IOException carrying that status, which performPostCallClient catches and
         * turns into null.
         */
        public InputStream finish()
                throws Exception {


            request.writeBytes(twoHyphens + boundary +
                    twoHyphens + crlf);


            request.flush();
            request.close();

            // checks server's status code first
            InputStream retour = null;
            int status = httpConn.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                // reponse lue entierement en memoire avant deconnexion
                String strRetour = FileHelper.convertStreamToString(new BufferedInputStream(httpConn.getInputStream()));
                retour = FileHelper.convertStringToStream(strRetour);
            } else {
                throw new IOException("Server returned non-OK status: " + status);
            }
            httpConn.disconnect();
            return retour;
        }

        /**
         * Ends the body like finish but returns the status of any reply and never reads its body.
         */
        public int finishStatus()
                throws Exception {


            request.writeBytes(twoHyphens + boundary +
                    twoHyphens + crlf);


            request.flush();
            request.close();

            // checks server's status code first

            int status = httpConn.getResponseCode();
            httpConn.disconnect();
            return status;
        }

    }

    /**
     * TLS socket factory for the legacy Apache client. Its own SSLContext is initialised with
     * trust managers built from the given keystore, and both createSocket overrides delegate to
     * that context's factory. The field initialiser runs after super(truststore) and before the
     * constructor body, so sslContext exists when init is called.
     */
    public static class MySSLSocketFactory extends SSLSocketFactory {
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            // certificats verifies avec le truststore fourni (ou celui du systeme si null)
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(truststore);

            sslContext.init(null, tmf.getTrustManagers(), null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
            // Layers TLS over an already connected socket toward host and port; autoClose decides
            // whether closing the TLS socket also closes the underlying one.
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }

}
