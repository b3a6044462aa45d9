/*
 * Describes one app in a filter: a category, an active flag and a package name, plus the app's
 * details looked up lazily from that package name. ETypeApp gives each category the integer code
 * stored in the filtre XML.
 */
package com.bratator.FacilotabS.util.Filtres;

import android.content.Context;

import com.bratator.utils.Application.StructApplication;
import com.bratator.utils.ManagerPackageInfo;

public class TypeApp {
    public enum ETypeApp {
        CAMERA(1),
        APPEXT(2),
        MAILS(3);

        private final int value;

        ETypeApp(int opt) {
            value = opt;
        }

        public int toInt() { return value; }

        /**
         * Unknown codes, such as -1 from an unreadable value, give CAMERA.
         */
        public static ETypeApp getTypeAppFromInt(int i){
            ETypeApp ret = CAMERA;
            switch (i) {
                case 1: ret = CAMERA; break;
                case 2: ret = APPEXT; break;
                case 3: ret = MAILS; break;
            }
            return ret;
        }
    }

    private ETypeApp mTypeApp = ETypeApp.CAMERA;

    private boolean actif = false;
    /**package name*/
    private String packageName = "";
    /**
     * Cache for getAppData; stays null until first requested.
     */
    private StructApplication appData = null;

    /**
     * get the data of the app, loaded once from the package name
     */
    public StructApplication getAppData(Context ctx) {
        // A null result is not kept, so each call retries the lookup until it returns an entry.
        if (appData == null) {
            appData = ManagerPackageInfo.getAppInfo(ctx, packageName);
        }
        return appData;
    }

    public boolean isActif() {
        return actif;
    }

    public void setActif(boolean actif) {
        this.actif = actif;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public ETypeApp getmTypeApp() {
        return mTypeApp;
    }

    public void setmTypeApp(ETypeApp mTypeApp) {
        this.mTypeApp = mTypeApp;
    }
}
