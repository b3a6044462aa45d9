/*
 * Asks the user, 500 ms after each resume, whether to delete the app's data. Answering yes
 * disables several groups of feature activities, clears all of the app's user data and finishes.
 * Dismissing finishes the activity unless a clear was already requested. The requestClearDataApps
 * flag is shared between the two dialog callbacks.
 */
package com.bratator.FacilotabS;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;

import com.bratator.FacilotabS.gestionViews.ManagerInterface;
import com.bratator.utils.Features.ManageFeatures;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.ManagerPackageInfo;

import java.util.HashMap;
import java.util.Map;

public class ManageSpaceActivity extends BaseSplitActivity {
    /**
     * Set by ActionClearDataApps so that ActionDismiss does not call finish again after the clear
     * path has already finished.
     */
    private boolean requestClearDataApps = false;
    @Override
    protected void onResume() {
        super.onResume();
        try {
            Handler handler = new Handler();
            // Each onResume posts a new delayed dialog, so returning to the activity asks again.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Map<Integer, Integer> stringButtons = new HashMap<>();
                    // Only the left (Yes) button and dismissal get a function; the right (No)
                    // button has no entry in listFunctions.
                    stringButtons.put(R.string.BTN_POS_LEFT, R.string.BTN_YES);
                    stringButtons.put(R.string.BTN_POS_RIGHT, R.string.BTN_NO);
                    Map<Integer, GestionMessage.Function> listFunctions = new HashMap<>();
                    listFunctions.put(R.string.BTN_POS_LEFT, new ActionClearDataApps());
                    listFunctions.put(R.string.BTN_POS_DISMISS, new ActionDismiss());
                    GestionMessage.showDialog(ManageSpaceActivity.this,
                            24, null, ManagerInterface.getStringFromId(R.string.msg_supprimer_donnee_messages, ManageSpaceActivity.this),
                            stringButtons, listFunctions, false, null, false);
                }
            }, 500);
        } catch (Exception e)
        {
            GestionLog.logError("ManageSpaceActivity.onResume : " + e.getMessage());
            e.printStackTrace();
            finish();
        }

    }

    private void clearDataApplication() {
        try {
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // Clears all of the app's user data, including preferences and files.
            activityManager.clearApplicationUserData();
        } catch (Exception e)
        {
            GestionLog.logError("ManageSpaceActivity.clearDataApplication : " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void disableClassFeatures() {
        disableClass(ManageFeatures.LIST_ACTIVITY_WEB_CLASS);
        disableClass(ManageFeatures.LIST_ACTIVITY_PARTAGE_CLASS);
        disableClass(ManageFeatures.LIST_ENABLE_DIARY_CLASS);
        disableClass(ManageFeatures.LIST_ENABLE_SETTINGS_CLASS);
    }
    /**
     * The try wraps the whole loop, so one failing class name skips the rest of that array, but
     * the other arrays are still tried by disableClassFeatures.
     */
    private void disableClass(String[] activityClass) {
        try {
            for (String className : activityClass)
                ManagerPackageInfo.setEnableClass(this, className, false);
        } catch (Exception e)
        {
            GestionLog.logError("ManageSpaceActivity.disableClass : " + e.getMessage());
            e.printStackTrace();
        }
    }
    private class ActionDismiss implements GestionMessage.Function {
        @Override
        public void runFunction() {
            if (!requestClearDataApps)
                finish();
        }
    }
    private class ActionClearDataApps implements GestionMessage.Function {
        @Override
        public void runFunction() {
            // Components are disabled before the data is cleared, and the flag is set before
            // either step so that a later dismiss leaves finishing to this path.
            requestClearDataApps = true;
            disableClassFeatures();
            clearDataApplication();
            finish();
        }
    }

}
