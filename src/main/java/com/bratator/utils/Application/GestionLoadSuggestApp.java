/*
 * Builds the suggested-app list from a text file in which records are separated by '>' and fields
 * by '<'. The fields are package name, URL-encoded app name, URL-encoded info, suggestion order
 * and an optional minimum SDK. For example, "a.b<My%20App<Some%20info<3<21" gives the name "My
 * App", order 3 and min SDK 21.
 */
package com.bratator.utils.Application;

import com.bratator.utils.FileHelper;
import com.bratator.utils.GestionLog;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class GestionLoadSuggestApp {
    File fSuggest = null;

    public GestionLoadSuggestApp(File fSuggest) {
        this.fSuggest = fSuggest;
    }

    public List<StructApplication> getListSuggestApps() {
        List<StructApplication> lResApps = new ArrayList<>();
        try {
            // Any malformed record stops parsing at that point; the records already read are still
            // returned because the exception is caught outside the loop.
            String[] apps = (FileHelper.getDatasFile(fSuggest, null)).split(Pattern.quote(">"));
            for (String app : apps) {
                String[] infos = app.split(Pattern.quote("<"));
                StructApplication structApp = new StructApplication();
                structApp.setPackageName(infos[0]);
                structApp.setAppName(URLDecoder.decode(infos[1], "UTF-8"));
                structApp.setInfoApp(URLDecoder.decode(infos[2], "UTF-8"));
                structApp.setOrdreSuggest(Integer.valueOf(infos[3]));

                if (infos.length > 4)
                    structApp.setMinSdk(Integer.valueOf(infos[4]));

                lResApps.add(structApp);
            }
        } catch (Exception e) {
            GestionLog.logError("Error GestionLoadSuggestApp.getListSuggestApps : " + e.getMessage());
        }
        return lResApps;
    }
}
