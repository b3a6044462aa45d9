/*
 * Runs on each package-install broadcast: it appends the installed package to a stored list and,
 * when a shared StructFacilotab instance exists, asks it to take in the new app at once. Any
 * exception is logged and swallowed, so the receiver never throws.
 */
package com.bratator.FacilotabS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bratator.FacilotabS.util.StructFacilotab;
import com.bratator.utils.GestionLog;
import com.bratator.utils.SharedInfosPrefs;

/**
 * PACKAGE_ADDED receiver registered by BaseSplitActivity: adds the new package to the '|'-separated list
 * KEY_APPS_ADDED that StructFacilotab reads to offer the newly installed applications.
 */
public class BroadcastAppInstall extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // An update of an installed application is not a new application
            if (intent.getData() == null || intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))
                return;
            // For a data URI such as "package:com.example.app", the scheme-specific part is the
            // bare package name "com.example.app".
            String packageName = intent.getData().getSchemeSpecificPart();
            String appsAdded = SharedInfosPrefs.getData(SharedInfosPrefs.KEY_APPS_ADDED, context, "");
            // Appends without a duplicate check. A stored "" becomes "|com.x", and "|com.a"
            // becomes "|com.a|com.x".
            SharedInfosPrefs.setData(SharedInfosPrefs.KEY_APPS_ADDED, appsAdded + "|" + packageName, context);

            StructFacilotab facilotab = BaseSplitActivity.getFacilotabClass();
            // When no instance is returned, only the stored list is updated.
            if (facilotab != null)
                facilotab.addNewAppIfExist();
        } catch (Exception e) {
            GestionLog.logError("error BroadcastAppInstall.onReceive : " + e.getMessage());
        }
    }
}
