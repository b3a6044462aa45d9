/*
 * Reads agenda text from app storage: one file of upcoming events, and a folder of per-event text
 * files whose base names are numbers read as dates, with -1 meaning a file that is always treated
 * as today. The constructors resolve the storage paths into static fields, then start a file
 * observer on the upcoming-events file so the caller's listener hears about changes.
 * getEventsToday lists the folder's text files and sorts them by number. It deletes stale files
 * and joins the rest with newlines. getNbEventToday counts the files without reading or deleting
 * them. The static paths are shared by all instances, so PreparePaths must run before any reading
 * method.
 */
package com.bratator.FacilotabS.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.bratator.utils.FileHelper;
import com.bratator.utils.FileObserverCustom;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionString;
import com.bratator.utils.Storage.ManageDisk;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.io.FilenameUtils;

public class GestionAgenda
{
    public static final String FILE_PER = "events_next.txt";
    /**
     * Starts as a relative folder name and is replaced by the absolute agenda path once
     * PreparePaths runs.
     */
    public static String PATH_FOLDER_TODAY = "today/";

    /**
     * Both stay null until PreparePaths runs, so getEvents depends on it having been called.
     */
    private static String PATH_BASE_AGENDA;
    private static String PATH_PER;

    private FileObserverCustom fileObserver = null;

    public GestionAgenda(FileObserverCustom.OnEventFile onEventFile, Activity activity)
    {
        PreparePaths(activity);
        startWatchFile(PATH_PER, onEventFile, activity);
    }

    public GestionAgenda(FileObserverCustom.OnEventFile onEventFile, Activity activity, Context context)
    {
        PreparePaths(context);
        startWatchFile(PATH_PER, onEventFile, activity);
    }

    public static void PreparePaths(Context context)
    {
        // Every agenda path is built under the "agenda/" folder that ManageDisk resolves for the
        // default folder type.
        PATH_BASE_AGENDA = ManageDisk.getPathFile(context, null, "agenda/", ManageDisk.TFolder.tfDefault);
        PATH_PER = PATH_BASE_AGENDA + FILE_PER;
        PATH_FOLDER_TODAY = PATH_BASE_AGENDA + "today/";
    }

    private void startWatchFile(String path, FileObserverCustom.OnEventFile onEventFile, Activity activity)
    {
        // Stops any previous observer before the field is replaced, so it does not keep firing.
        if (fileObserver != null)
        {
            fileObserver.setEnableWatching(false);
        }
        if ((onEventFile != null) && (activity != null))
        {
            // From Android 10 (Q), the observer is built from the file list that
            // GetListFilesControl returns for the path; older versions pass the path string
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                fileObserver = new FileObserverCustom(FileObserverCustom.GetListFilesControl(path), onEventFile, activity);
            }
            else
            {
                fileObserver = new FileObserverCustom(path, onEventFile, activity);
            }
            fileObserver.setEnableWatching(true);
        }
        else
        {
            // If either the listener or the activity is missing, nothing is watched.
            fileObserver = null;
        }
    }

    public String getEvents()
    {
        File fichierEvents;
        String valueEvent = null;

        fichierEvents = new File(PATH_PER);
        if (fichierEvents.exists())
        {
            // Line breaks in the file are converted by replaceNewlinesWithBreaks; a missing file
            // yields null rather than an empty string.
            valueEvent = GestionString.replaceNewlinesWithBreaks(FileHelper.getDatasFile(fichierEvents, null));
        }
        return valueEvent;
    }

    public String getEventsToday()
    {
        StringBuilder valueEventsToday;
        File folderEvents;
        File[] listFiles;

        SortFileToday sortFileToday;

        valueEventsToday = null;

        folderEvents = new File(PATH_FOLDER_TODAY);
        if ((folderEvents.exists()))
        {
            // listFiles returns null if the folder cannot be read, hence the null checks below.
            listFiles = folderEvents.listFiles(filterFileToday);

            sortFileToday = new SortFileToday();

            if (listFiles != null)
            {
                Arrays.sort(listFiles, sortFileToday);
            }

            if ((listFiles != null) && (listFiles.length > 0))
            {
                valueEventsToday = new StringBuilder();
                for (File nextFichier : listFiles)
                {
                    getValidDatasToday(valueEventsToday, nextFichier);
                }
            }
        }
        // Returns null rather than an empty string when no file contributed any text.
        return ((valueEventsToday == null) || (valueEventsToday.length() == 0)) ? null : valueEventsToday.toString();
    }

    private void getValidDatasToday(StringBuilder valueEventsToday, File currentFile)
    {
        Long longDate;
        String valueDate;

        valueDate = FilenameUtils.getBaseName(currentFile.getName());
        // Files whose names are not numbers are neither read nor deleted.
        if (GestionString.tryStrToLong(valueDate))
        {
            longDate = Long.valueOf(valueDate);
            // -1 is never deleted. Any other file is deleted if its time is at or before
            // getTimeToday minus one hour, or if it is not today. For example, with getTimeToday
            // equal to t, a file named t minus one hour is deleted.
            if ((longDate != -1) && ((longDate <= (GestionDate.getTimeToday() - GestionDate.NB_MILLISECONDE_PER_HOUR)) || (GestionDate.isToday(longDate) == false)))
            {
                //delete file
                currentFile.delete();
            }
            else
            {
                // A newline goes only between entries, so the result has no leading separator.
                if (valueEventsToday.length() == 0)
                {
                    valueEventsToday.append(FileHelper.getDatasFile(currentFile, null));
                }
                else
                {
                    valueEventsToday.append("\n");
                    valueEventsToday.append(FileHelper.getDatasFile(currentFile, null));
                }
            }
        }
    }

    // A file named -1 counts as today regardless of date
    private static boolean isFileToday(File currentFile)
    {
        boolean valueToday = false;
        Long longDate;
        String valueDate;

        valueDate = FilenameUtils.getBaseName(currentFile.getName());
        if (GestionString.tryStrToLong(valueDate))
        {
            longDate = Long.valueOf(valueDate);
            if ((longDate == -1) || (GestionDate.isToday(longDate)))
            {
                valueToday = true;
            }
        }
        return valueToday;
    }

    /**
     * Unlike getEventsToday, this also counts today's files older than the one-hour cutoff,
     * because isFileToday checks only -1 or isToday.
     */
    public static int getNbEventToday()
    {
        int nbEvents = 0;
        File folderEvents;
        File[] listFiles;

        folderEvents = new File(PATH_FOLDER_TODAY);
        if (folderEvents.exists())
        {
            listFiles = folderEvents.listFiles(filterFileToday);
            if ((listFiles != null) && (listFiles.length > 0))
            {
                for (File nextFichier : listFiles)
                {
                    if (isFileToday(nextFichier))
                    {
                        nbEvents++;
                    }
                }
            }
        }
        return nbEvents;
    }

    /**
     * One filter instance is shared by both listing methods.
     */
    private static FilterFileToday filterFileToday = new FilterFileToday();

    private static class  FilterFileToday implements FileFilter
    {
        @Override
        public boolean accept(File path)
        {
            boolean valueAccept = false;

            try
            {
                // Accepts any extension containing "txt"; any exception is logged and the file is
                // rejected.
                valueAccept = (FilenameUtils.getExtension(path.getName())).contains("txt");
            }
            catch (Exception e)
            {
                GestionLog.logError("GestionAgenda.FilterFileToday.accept : " + e.getMessage());
            }
            return valueAccept;
        }
    }

    /**
     * Orders numerically, so "5.txt" comes before "12.txt" and -1 comes first. If either name is
     * not a number, the two compare as equal.
     */
    private class SortFileToday implements Comparator<File>
    {
        @Override
        public int compare(File file1, File file2)
        {
            int valueCompare;
            long value1, value2;
            String stringDate1,stringDate2;

            valueCompare = 0;
            stringDate1 = FilenameUtils.getBaseName(file1.getName());
            stringDate2 = FilenameUtils.getBaseName(file2.getName());

            if ((GestionString.tryStrToLong(stringDate1)) && (GestionString.tryStrToLong(stringDate2)))
            {
                value1 = Long.valueOf(stringDate1);
                value2 = Long.valueOf(stringDate2);

                if (value1 > value2)
                {
                    valueCompare = 1;
                }
                else
                {
                    if (value1 < value2)
                    {
                        valueCompare = -1;
                    }
                }
            }

            return valueCompare;
        }
    }
}
