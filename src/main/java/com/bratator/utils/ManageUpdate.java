/*
 * Reads the app's version name and checks the Play in-app update API for a newer release,
 * optionally launching an immediate update flow over an activity. UpdateControl only checks and
 * reports through OnUpdateExist, while LaunchUpdate checks and then starts the update when one is
 * available. Both create an AppUpdateManager, request AppUpdateInfo asynchronously and hand the
 * result to the shared UpdateSuccessListener, whose launchUpdate flag selects between the two
 * behaviours.
 */
package com.bratator.utils;

import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

public class ManageUpdate {
    /**
     * Request code passed to the immediate update flow, under which the activity receives the
     * flow's result in onActivityResult.
     */
    public final static int REQUEST_UPDATE_APP = 3005;

    public static String getVersionApp(Context context) {
        // The built-in string is returned only when the package lookup throws
        // NameNotFoundException.
        String version = "06.02.04-market";
        try {
            PackageManager pInfo = context.getPackageManager();
            version = pInfo.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            GestionLog.logError("ManageUpdate.getVersionApp : " + e.getMessage());
            e.printStackTrace();
        }
        return version;
    }

    public interface OnEventUpdate {
        void OnStartUpdate();

        void OnUpdateExist(boolean bExist);

        void OnCancelUpdate();

        void OnErrorUpdate();
    }

    /**
     * The manager and activity are only used when launchUpdate is true, which is why UpdateControl
     * can pass null for both.
     */
    private static class UpdateSuccessListener implements OnSuccessListener<AppUpdateInfo> {
        private OnEventUpdate event = null;
        private AppUpdateManager appUpdateManager = null;
        private AppCompatActivity activity = null;
        private boolean launchUpdate = false;
        private Task<AppUpdateInfo> appUpdateInfoTask;

        UpdateSuccessListener(@Nullable final OnEventUpdate event, @Nullable final AppUpdateManager appUpdateManager, @Nullable final AppCompatActivity activity, boolean launchUpdate) {
            this.event = event;
            this.appUpdateManager = appUpdateManager;
            this.activity = activity;
            this.launchUpdate = launchUpdate;
        }

        @Override
        public void onSuccess(AppUpdateInfo appUpdateInfo) {
            boolean isUpdateAvailable = false;
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                isUpdateAvailable = true;
                if (launchUpdate) {
                    try {
                        if (event != null) {
                            event.OnStartUpdate();
                        }
                        // Returns false when the flow could not be started, which is reported as
                        // an error just like a SendIntentException.
                        boolean isStarted = appUpdateManager.startUpdateFlowForResult(
                                appUpdateInfo,
                                AppUpdateType.IMMEDIATE,
                                activity,
                                REQUEST_UPDATE_APP);
                        if (!isStarted) {
                            if (event != null) {
                                event.OnErrorUpdate();
                            }
                        }
                    } catch (IntentSender.SendIntentException e) {
                        GestionLog.logError("ManageUpdate.UpdateSuccessListener.onSuccess : " + e.getMessage());
                        e.printStackTrace();
                        if (event != null) {
                            event.OnErrorUpdate();
                        }
                    }
                }
            }
            // OnUpdateExist fires when no update is available or when only a check was requested;
            // for example available with launchUpdate false gives OnUpdateExist(true), while
            // available with launchUpdate true reports through OnStartUpdate instead.
            if (event != null) {
                if (!isUpdateAvailable || !launchUpdate)
                    event.OnUpdateExist(isUpdateAvailable);
            }
        }
    }

    public static void UpdateControl(Context context, @Nullable final OnEventUpdate event) {
        AppUpdateManager appUpdateManager;
        Task<AppUpdateInfo> appUpdateInfoTask;
        appUpdateManager = AppUpdateManagerFactory.create(context);
        appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(new UpdateSuccessListener(event, null, null, false)).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // On failure the stored flag is cleared so other code reading it does not assume
                // an update exists.
                SharedInfosPrefs.setDataBoolean("INFO_MAJ_EXIST", false, context);
                GestionLog.log("onFailure UpdateControl : " + e.getMessage());
            }
        });

    }
    /**
     * Only a success listener is attached here, so a failed check raises no callback on the event
     * listener.
     */
    public static void LaunchUpdate(@NonNull final AppCompatActivity activity, @Nullable final OnEventUpdate event) {
         AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(activity);
         appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new UpdateSuccessListener(event,appUpdateManager, activity, true));
    }
}
