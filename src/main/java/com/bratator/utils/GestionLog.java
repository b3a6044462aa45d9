/*
 * Writes debug, error and warning messages to logcat and, once a log folder is set, appends them
 * as dated lines to text files under its Debug/, Error/ and Warning/ subfolders. For the
 * one-argument calls, file output is switched on by a marker file in the log folder, which also
 * suspends size trimming. Before each append the target file is trimmed to about 50 KiB by
 * dropping its oldest lines. A second part stores structured records in a LogsBdd store and posts
 * them over HTTP from one background thread, deleting each record only after its post succeeds.
 */
package com.bratator.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.bratator.utils.FireBase.ManagerCrashlytics;
import com.bratator.utils.logs.LogsBdd;
import com.bratator.utils.logs.StructLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GestionLog {

    /**
     * Prefix shared by the three logcat tags below, so all output of this class can be filtered
     * with one prefix.
     */
    private static final String TAGLOG = "_CDIP_";
    private static final String TAGLOG_APP = TAGLOG + "FACILOTAB";
    private static final String TAGLOG_APP_ERROR = TAGLOG + "FACILOTAB_ERROR";
    private static final String TAGLOG_APP_WARNING = TAGLOG + "FACILOTAB_WARNING";

    /**
     * Marker file: while it exists in the log folder, the one-argument calls write to the default
     * file and removeDataFileIfNeeded trims nothing.
     */
    private static final String NAME_FILE_FORCE_LOG = "ActiveLog.txt";
    private static final String NAME_FILE_LOG_DEFAULT = "GlobalLog.txt";
    /**
     * Base folder for every log file; null until setFolderLog is called, and while null nothing is
     * written to disk.
     */
    private static String FOLDER_LOG = null;
    private static String FOLDER_DEBUG = "Debug/";
    private static String FOLDER_ERROR = "Error/";
    private static String FOLDER_WARNING = "Warning/";

    /**
     * Logcat output always happens; file output happens only when the marker file exists, and then
     * the message goes to Debug/GlobalLog.txt.
     */
    public static void log(final String message){
        String file;
        File fPath = new File(FOLDER_LOG + NAME_FILE_FORCE_LOG);
        if(fPath.exists()){
            file = NAME_FILE_LOG_DEFAULT;
        }
        else
            file = null;
        log(message, file);
    }
    /**
     * A null file name, or a call made before setFolderLog, limits output to logcat.
     */
    public static void log(final String message,final String file){
        Log.d(TAGLOG_APP, message);

        if(file != null && FOLDER_LOG != null)
            saveLog(message, file);
    }
    /**
     * Trims the file first, then appends one line of the form "[date] : message"; any failure is
     * ignored, so logging never throws to the caller.
     */
    private static void saveLog(String message, String f) {
        {
            try {
                File fPath = new File(FOLDER_LOG + FOLDER_DEBUG + f);
                removeDataFileIfNeeded(fPath);
                FileHelper.addDataFile(fPath.getPath(),"[" + GestionDate.getDateFormat(GestionDate.getTimeToday(),GestionDate.FORMAT_DATE_BASE) + "] : " + message + "\n");
            }catch (Exception e){
            }
        }
    }

    /**
     * Paths are joined by plain concatenation, so the folder needs a trailing separator:
     * "/sdcard/app/" makes the debug file "/sdcard/app/Debug/GlobalLog.txt".
     */
    public static void setFolderLog(String folderLog){
        FOLDER_LOG = folderLog;
    }



    /**
     * The exception goes only to Crashlytics; the local log receives just the message text.
     */
    public static void logError(Context pContext, Exception pException, final String message){
        ManagerCrashlytics.sendException(pContext,pException);
        logError(message);
    }




    public static void logError(final String message){
        String file;
        File fPath = new File(FOLDER_LOG + NAME_FILE_FORCE_LOG);
        if(fPath.exists()){
            file = NAME_FILE_LOG_DEFAULT;
        }
        else
            file = null;
        logError(message, file);
    }
    /**
     * Error files always get the current stack appended, because state is passed as true.
     */
    public static void logError(final String message,final String nameFile){
        Log.e(TAGLOG_APP_ERROR, message);
        if(nameFile != null && FOLDER_LOG != null)
            saveLogError(message, nameFile, true);
    }
    private static void saveLogError(String message,String f,boolean state){
        {
            try {
                File fPath = new File(FOLDER_LOG + FOLDER_ERROR + f);
                removeDataFileIfNeeded(fPath);
                FileHelper.addDataFile(fPath.getPath(), "[" + GestionDate.getDateFormat(GestionDate.getTimeToday(), GestionDate.FORMAT_DATE_BASE) + "] : " + message + "\n");
                // The stack is captured here, so its first frames are getStackTrace and these
                // logging helpers, followed by the caller chain.
                if (state) {
                    StackTraceElement[] stack = Thread.currentThread().getStackTrace();
                    message = "";
                    int cptLog = 0;
                    if (stack.length > 0) {
                        for (StackTraceElement ste : stack) {
                            // The counter rises before the check, so at most 51 frames are
                            // written: the 51st frame sets it to 51, which is over 50 and ends the
                            // loop.
                            cptLog++;
                            message += ste.getLineNumber() + " : " + ste.getClassName() + " - " + ste.getMethodName() + " - " + ste.getFileName() + "\n";
                            if (cptLog > 50) {
                                break;
                            }
                        }
                        FileHelper.addDataFile(fPath.getPath(), message + "\n");
                    }
                }
            }
            catch(Exception e){
                // A write failure is reported as a warning, which goes to the Warning folder and
                // swallows its own errors, so it cannot lead back here.
                logWarning("saveLogError : " + e.getMessage());
            }
        }
    }
    /**
     * Built by the same concatenation as saveLogError, so it names the folder that error files are
     * written to.
     */
    public static String getPathFolderLogError(){
        return FOLDER_LOG + FOLDER_ERROR;
    }



    public static void logWarning(final String message){
        String file;
        File fPath = new File(FOLDER_LOG + NAME_FILE_FORCE_LOG);
        if(fPath.exists()){
            file = NAME_FILE_LOG_DEFAULT;
        }
        else
            file = null;
        logWarning(message,file);
    }

    /**
     * Warnings default to no stack trace; the three-argument form can ask for one.
     */
    public static void logWarning(final String message, final String file){
        logWarning(message, file, false);
    }
    public static void logWarning(final String message, final String file, boolean state){
        Log.w(TAGLOG_APP_WARNING, message);

        if(file != null && FOLDER_LOG != null)
            saveLogWarning(message, file, state);
    }
    /**
     * Same layout as saveLogError but in the Warning folder, and failures are dropped silently.
     */
    private static void saveLogWarning(String message,String f,boolean state) {
        {
            try {
                File fPath = new File(FOLDER_LOG + FOLDER_WARNING + f);
                removeDataFileIfNeeded(fPath);
                FileHelper.addDataFile(fPath.getPath(), "[" + GestionDate.getDateFormat(GestionDate.getTimeToday(), GestionDate.FORMAT_DATE_BASE) + "] : " + message + "\n");
                if (state) {
                    StackTraceElement[] stack = Thread.currentThread().getStackTrace();
                    message = "";
                    int cptLog = 0;
                    if (stack.length > 0) {
                        for (StackTraceElement ste : stack) {
                            cptLog++;
                            message += ste.getLineNumber() + " : " + ste.getClassName() + " - " + ste.getMethodName() + " - " + ste.getFileName() + "\n";
                            if (cptLog > 50) {
                                break;
                            }
                        }
                        FileHelper.addDataFile(fPath.getPath(), message + "\n");
                    }
                }
            }catch (Exception e){
            }
        }
    }


    // Trims the oldest lines while the file is too large, unless forced logging is active
    private static void removeDataFileIfNeeded(File fLog){
        File fForceLog = new File(FOLDER_LOG + NAME_FILE_FORCE_LOG);
        long length = fLog.length();
        boolean state = true;
        // Each pass drops the first, oldest line. If a pass leaves the length unchanged the loop
        // stops, so it ends even when the file cannot shrink. Example: at 51,300 bytes with
        // 60-byte lines, two passes reach 51,180 bytes and the loop exits below 51,200.
        while (!fForceLog.exists() && fLog.exists() && length > MAX_SIZE_FILE_LOG && state){
            FileHelper.removeFirstLine(fLog);
            if(fLog.length() == length)
                state = false;
            length = fLog.length();
        }
        // Fallback when trimming stalled: a file still larger than twice the limit (102,400 bytes)
        // is deleted outright.
        if(!fForceLog.exists() && fLog.length() > MAX_SIZE_FILE_LOG *2){
            fLog.delete();
        }
    }

    private static final String HTTP_SEND_LOG = "https://www.logs.example/ws/app/logErr.php?serie=%s";
    /**
     * 50 KiB, that is 51,200 bytes, the size that files are trimmed down to.
     */
    private static int MAX_SIZE_FILE_LOG =  50 * 1024;
    private static LogsBdd logsBdd;
    private static ThreadSendLogs threadSendLogs;

    /**
     * Created once with the first context passed in, then reused for every later call.
     */
    private static LogsBdd getPrefsBdd(Context pContext) {
        if(logsBdd == null)
            logsBdd = new LogsBdd(pContext);
        return logsBdd;
    }

    /**
     * The record is stored before any send is attempted, so it survives a failed or interrupted
     * send and goes out on a later run.
     */
    private static void saveLogForSend(Context pContext, String pModule, int pCode, String pData) {
        try {
            StructLog log = new StructLog();
            log.setCodeErr(pCode);
            log.setInfo(pData);
            log.setModuleName(pModule);

            LogsBdd logsBdd = getPrefsBdd(pContext);

            logsBdd.addLog(log);
            prepareSendLogs(pContext);

        }catch (Exception e){
            logError("saveLogForSend : " + e.getMessage());
        }
    }

    /**
     * Only one sender runs at a time. The previous thread is interrupted and notices it before its
     * next record, then a fresh thread starts over the whole stored list.
     */
    private static void prepareSendLogs(Context pContext) {

        if(threadSendLogs != null)
            threadSendLogs.interrupt();

        threadSendLogs = new ThreadSendLogs(pContext);
        threadSendLogs.start();
    }

    private static class ThreadSendLogs extends Thread{
        private Context ctx;

        public ThreadSendLogs(Context pContext){
            this.ctx = pContext;
        }

        @Override
        public void run() {
            try {
                List<StructLog> logs = new ArrayList<>();
                // getLogs fills the list and returns whether reading succeeded; records are then
                // sent in list order.
                if(getPrefsBdd(ctx).getLogs(logs)){

                    for (StructLog log : logs) {
                        // Stops at the first failed send or once interrupted, so the remaining
                        // records stay stored; a record is removed only after its post returns
                        // true.
                        if(!isInterrupted() && sendLog(log))
                            getPrefsBdd(ctx).removeLog(log.getIdLog());
                        else
                            break;
                    }

                }

            }catch (Exception e){
                logError("error ThreadSendLogs.run : " + e.getMessage());
            }

            try {
                // An interrupted thread has already been replaced, so it leaves the static
                // reference alone instead of clearing the newer thread's.
                if(!isInterrupted())
                    threadSendLogs = null;
            }catch (Exception e){
                logError("error ThreadSendLogs.run isInterrupted : " + e.getMessage());
            }
        }

        private boolean sendLog(StructLog pLog) {

            boolean state = false;

            try{

                HashMap<String, String> data = new HashMap<>();
                // Identifies the device by its serial number, model and OS release, plus a fixed
                // version label.
                data.put("ift",Build.SERIAL + "_" + Build.MODEL + "_ANDROID_" + Build.VERSION.RELEASE + "_F_VERSION_06.02.04-market");
                data.put("namemod",pLog.getModuleName());
                data.put("err",""+pLog.getCodeErr());
                data.put("info",pLog.getInfo());

                // Returns false both when the post reports failure and when it throws, so run
                // keeps the record and stops.
                state = GestionWS.performPostCallClientValid(String.format(HTTP_SEND_LOG, Build.SERIAL), data, null);


            }catch (Exception e){
                logError("error ThreadSendLogs.sendLog : " + e.getMessage());
            }
            return state;
        }
    }
}
