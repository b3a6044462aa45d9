/*
 * Keeps the ordered list of applications shown for one account, stores it through ApplicationBdd
 * and, when asked, pushes changes through GestionAppsSynchro. loadListApplications rebuilds
 * listApps from the database rows, keeping only rows whose package matches an installed entry of
 * listAppsExist, then sorts them. addApp, deleteApp, hideApp and updateApp each write to the
 * database first, then adjust listApps, then synchronise unless the account is a demo or temporary
 * one, and in that case the sync result replaces the database result. When a TransitionTextToBdd
 * reports onFinish, the loaded flag is cleared and the listener is told on the main thread, so the
 * caller can reload.
 */
package com.bratator.FacilotabS.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bratator.utils.Application.ApplicationBdd;
import com.bratator.utils.Application.GestionAppsSynchro;
import com.bratator.utils.Application.StructApplication;
import com.bratator.utils.Application.TransitionTextToBdd;
import com.bratator.utils.FileObserverCustom;
import com.bratator.utils.GestionLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GestionDatasApplications {

    public interface OnEventApps {
        void appsChanged();
    }

    private StructAccount account = null;

    private ApplicationBdd applicationBdd = null;
    private boolean isLoaded = false;
    private boolean forceReloadInfo = false;

    private GestionAppsSynchro gestionAppsSynchro = null;

    private FileObserverCustom fileObserver = null;
    private String pathCurrent = null;
    private List<StructApplication> listApps = null;            //Liste des applications
    /**
     * Reference to the list handed in by the caller, kept as is; getAppExist loops over it, so it
     * must be non-null before loadListApplications runs.
     */
    private List<StructApplication> listAppsExist = null;
    private OnEventApps onEventApps = null;

    public GestionDatasApplications(List<StructApplication> list, Context ctx, StructAccount account, OnEventApps onEventApps) {
        listApps = new ArrayList<>();
        this.onEventApps = onEventApps;
        setListAppsExist(list);
        this.account = account;
        applicationBdd = new ApplicationBdd(ctx, this.account);

        // Demo accounts skip the text-to-database transition at construction, while
        // controlOldFilesApps starts it for any account.
        if (!account.isMailDemo())
            new TransitionTextToBdd(ctx, account, applicationBdd, new EventTransition());

        gestionAppsSynchro = new GestionAppsSynchro(this.account);
    }

    public void controlOldFilesApps() {
        new TransitionTextToBdd(account.getCtx(), account, applicationBdd, new EventTransition());
    }

    private class EventTransition implements TransitionTextToBdd.OnEventTransition {

        @Override
        public void onFinish() {
            // Clearing the flag makes the next loadListApplications(false) rebuild from the
            // database, and makes reload() return false until then.
            isLoaded = false;
            if (onEventApps != null) {
                // On execute dans le thread principal
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onEventApps.appsChanged();
                    }
                });
            }
        }
    }

    public void setOnEventApps(OnEventApps onEventApps) {
        this.onEventApps = onEventApps;
    }

    public GestionAppsSynchro getGestionAppsSynchro() {
        return gestionAppsSynchro;
    }

    public void closeApplicationBdd() {
    }

    public void setListAppsExist(List<StructApplication> list) {
        listAppsExist = list;
    }

    public void setIsLoaded(boolean value) {
        isLoaded = value;
    }

    public boolean isLoaded() {
        // An empty list always counts as not loaded, so after the last app is removed, getNbApps
        // counts database rows instead.
        if (listApps.size() == 0) {
            isLoaded = false;
        }
        return isLoaded;
    }

    public boolean needReload() {
        return forceReloadInfo;
    }

    public boolean reload() {
        // Only rebuilds when a load has already happened; otherwise it returns false and loads
        // nothing.
        if (isLoaded) {
            return loadListApplications(true);
        }
        return false;
    }

    /**
     * Returns a new StructApplication built from the first entry with this package, so the setters
     * called in loadListApplications act on that new object; returns null when no entry matches.
     */
    private StructApplication getAppExist(String packageName) {
        for (StructApplication app : listAppsExist) {
            if (app.getPackageName().equals(packageName))
                return new StructApplication(app);
        }
        return null;
    }

    public boolean addApp(StructApplication app, boolean isSynchronise) {
        boolean res = false;

        if (app != null) {
            app = new StructApplication(app);
            app.setIsShow(true);
            // A negative order means append: the new order is the last element's order plus one,
            // or 1 for an empty list. For example, if the last order is 7, the new app gets 8.
            // This relies on listApps being sorted, as loadListApplications and updateApp leave
            // it.
            if (app.getOrdre() < 0) {
                int tmpOrdre = 1;
                if (listApps.size() != 0) {
                    tmpOrdre = listApps.get(listApps.size() - 1).getOrdre() + 1;
                }
                app.setOrdre(tmpOrdre);
            }
            // The list and the server are only touched when the database insert succeeds.
            res = applicationBdd.addApplication(app);
            if (res) {
                listApps.add(app);
                if (isSynchronise && !account.isMailDemo() && !account.isMailTemp()) {
                    res = gestionAppsSynchro.addApplication(app);
                }
            }
        }
        return res;
    }

    public boolean deleteApp(StructApplication app, boolean isSynchronise) {
        boolean res = false;
        if (app != null) {
            res = applicationBdd.deleteApplication(app.getIdApp());
            // The app leaves the list even when the database delete fails.
            listApps.remove(app);
            if (isSynchronise && !account.isMailDemo() && !account.isMailTemp()) {
                res = gestionAppsSynchro.removeApplication(app);
            }
        }
        return res;
    }

    public boolean hideApp(StructApplication app, boolean isSynchronise) {
        boolean res = false;
        if (app != null) {
            // Acts only when an equal element is in the list; the database row is deleted by the
            // id of the list's element, not of the argument.
            if (listApps.indexOf(app) != -1) {
                app.setIsShow(false);
                StructApplication tmpApp = listApps.get(listApps.indexOf(app));
                res = applicationBdd.deleteApplication(tmpApp.getIdApp());
                listApps.remove(app);
                if (isSynchronise && !account.isMailDemo() && !account.isMailTemp()) {
                    res = gestionAppsSynchro.hideApplication(app);
                }
            }
        }
        return res;
    }

    public boolean updateApp(StructApplication app, boolean isSynchronise) {
        boolean res = false;
        if (app != null) {
            // The database is updated even when the app is not in listApps; a matching list
            // element takes the new values, and the list is re-sorted because the order may have
            // changed. A sort failure is only logged.
            res = applicationBdd.updateApplication(app);
            if (listApps.indexOf(app) != -1) {
                listApps.get(listApps.indexOf(app)).copy(app);
            }
            try {
                Collections.sort(listApps);
            } catch (Exception e) {
                GestionLog.logError("GestionDatasApplications.updateApp = " + e.getMessage());
            }
            if (isSynchronise && !account.isMailDemo() && !account.isMailTemp()) {
                res = gestionAppsSynchro.updateApplication(app);
            }
        }
        return res;
    }

    public void synchroniser(GestionAppsSynchro.TSynchro tSynchro,
                             GestionAppsSynchro.OnInfoSynchronisation onInfoSynchronisation, boolean isUpdate) {
        gestionAppsSynchro.synchroniser(tSynchro, onInfoSynchronisation, isUpdate);
    }

    public boolean updateIdAppBdd(long idAppFromBdd, long newIdAppBdd) {
        return applicationBdd.majIdApp(idAppFromBdd, newIdAppBdd);
    }

    public int getNbApps() {
        int res = 0;
        try {
            // When not loaded, all database rows are counted without the installed-package filter,
            // so the count can differ from the size of a loaded list. Any exception gives 0.
            if (isLoaded()) {
                res = listApps.size();
            } else {
                List<StructApplication> list = new ArrayList<>();
                applicationBdd.initListApp(list);
                res = list.size();
            }
        } catch (Exception e) {
            GestionLog.logError("GestionDatasApplications.getNbApps = " + e.getMessage());
        }
        return res;
    }

    public boolean loadListApplications(boolean reload) {
        if (reload) {
            isLoaded = false;
        }
        // reload forces a rebuild; otherwise the list is rebuilt only when it is not loaded yet.
        if (reload || !isLoaded) {
            List<StructApplication> listBdd = new ArrayList<>();
            List<StructApplication> list = new ArrayList<>();

            listApps.clear();
            applicationBdd.initListApp(listBdd);

            // Rows whose package is missing from listAppsExist or not installed are dropped from
            // the list but stay in the database. Each kept row gets its database id and order, is
            // marked shown, and is written back.
            for (StructApplication app : listBdd) {
                StructApplication tmpApp = getAppExist(app.getPackageName());
                if (tmpApp != null && tmpApp.isInstalled()) {
                    tmpApp.setIdApp(app.getIdApp());
                    tmpApp.setIsShow(true);
                    tmpApp.setOrdre(app.getOrdre());
                    applicationBdd.updateApplication(tmpApp);
                    list.add(tmpApp);
                }
            }

            Collections.sort(list);

            listApps.clear();
            listApps.addAll(list);

            // The flag depends on listAppsExist being non-empty, not on listApps. An empty result
            // still counts as loaded here, but isLoaded() then resets it because listApps is
            // empty.
            isLoaded = listAppsExist != null && listAppsExist.size() > 0;
        }

        return isLoaded;
    }

    public List<StructApplication> getListApps() {
        // Returns the live list, so later loads and edits change what the caller holds.
        return listApps;
    }
}
