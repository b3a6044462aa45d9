/*
 * Reacts to the screen turning off: unless the intern flag is set, it writes action code "1" to
 * action.txt in the default folder and launches the market package.
 */
package com.bratator.FacilotabS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bratator.utils.FileHelper;
import com.bratator.utils.GestionLog;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.Storage.ManageDisk;

public class BroadcastAppExt extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intentExterne) {
        try{

            String action = intentExterne.getAction();

            // An intent with no action makes equals throw; the catch below logs that case.
            if (action.equals(Intent.ACTION_SCREEN_OFF) && !SharedInfosPrefs.isIntern(context)) {

                functionVeille(context);
            }

        }catch(Exception e){
            GestionLog.logError("error onReceiven BroadcastRecever : " + e.getCause());
        }
    }

    /**
     * Records the standby code before launching, so the launched package can read the requested
     * action from the file.
     */
    private void functionVeille(Context context){
        FileHelper.setDataFile(ManageDisk.getPathFile(context, "action.txt", null, ManageDisk.TFolder.tfDefault), "1",context);
        ManagerPackageInfo.launchPackageName("com.bratator.FacilotabS.market", context);
    }
}
