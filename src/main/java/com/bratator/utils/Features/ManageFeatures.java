/*
 * Tracks and installs on-demand app modules through the Play Core split install API. It keeps a
 * fixed list of five module apps whose installed flags, and the enable state of their listed
 * components, follow what the install manager reports. The constructor builds that list and
 * queries each module once; the isAll… and installNext… methods then scan it in order and re-query
 * only entries still flagged uninstalled. installModule stores the caller's EventsInstalls in one
 * shared field, registers the session-state listener and starts the request, so the listener and
 * the task callbacks all report to the events of the latest install. A deferred uninstall stores a
 * timestamp in shared preferences, and isModuleInstalled clears it once the module is gone.
 */
package com.bratator.utils.Features;

import android.app.Activity;
import android.content.IntentSender;

import com.bratator.FacilotabS.R;
import com.bratator.utils.GestionLog;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.SharedInfosPrefs;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.splitinstall.SplitInstallException;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class ManageFeatures
{
    // module name = feature name
    public final static int ID_FEATURE_AGENDA = R.string.module_name_agenda;
    public final static int ID_FEATURE_GAMES = R.string.module_name_games;
    public final static int ID_FEATURE_WEB = R.string.module_name_web;
    /**
     * Request code passed to the confirmation dialog for modules that need user consent; the host
     * activity receives it back with the dialog's result.
     */
    public final static int REQUEST_INSTALL_LARGE_MODULE = 190520;

    /**
     * Component class names toggled with their module: isModuleInstalled enables them when the
     * module is present and disables them otherwise, so they follow the install state.
     */
    public final static String[] LIST_ACTIVITY_WEB_CLASS = new String[] {
            "com.bratator.facilotabweb.HandleUrl",
            "com.bratator.facilotabweb.HandleHtml",
            "com.bratator.facilotabweb.PdfViewerActivity"
    };
    public final static String[] LIST_ACTIVITY_PARTAGE_CLASS = new String[] {
            "com.bratator.facilotabpartageS.ActivityMail"
    };
    public final static String[] LIST_ENABLE_DIARY_CLASS = new String[] {
            "com.bratator.facilotabagenda.BroadcastRecever"
    };
    public final static String[] LIST_ENABLE_HOME_CLASS = new String[] {
            "com.bratator.lanceurFacilotabS.AccueilInstallRecever",
            "com.bratator.lanceurFacilotabS.AccueilBootReceiver",
            "com.bratator.lanceurFacilotabS.AccueilBroadcastStartFacilotab",
            "com.bratator.lanceurFacilotabS.AccueilBroadCastService"
    };
    public final static String[] LIST_ENABLE_SETTINGS_CLASS = new String[] {
            "com.bratator.facilotabsettings.ReceiverCmd",
            "com.bratator.facilotabsettings.ReceiverShutdown"
    };
    public final static String[] LIST_ENABLE_GAMES_CLASS = new String[] {
            "com.bratator.facilotabgames2.BroadcastRecever"
    };

    /**
     * Prefix of the preference key that holds the deferred-uninstall timestamp;
     * getKeyUninstallModule appends the module name.
     */
    private final static String KEY_UNINSTALL_MODULE_ = "KEY_UNINSTALL_MOD_";

    // =============================================================================================
    private Activity activity = null;
    /**
     * Created in the constructor and recreated in isModuleInstalled if it is null.
     */
    private SplitInstallManager mManager = null;

    /**
     * Starts empty, and nothing in this class adds to it.
     */
    private List<StructFeature> listFeatures = null;
    /**
     * Module apps in the order built by initListModulesApps; that order decides which missing
     * module installNextModule starts first.
     */
    private List<StructFeature> listModuleApps = null;
    /**
     * Callbacks of the latest installModule call, shared by all listener classes below; while it
     * is null their events are dropped.
     */
    private EventsInstalls eventsInstalls = null;


    // =============================================================================================
    public ManageFeatures(Activity activity) {
        this.activity = activity;

        this.mManager = SplitInstallManagerFactory.create(activity);

        // Runs after activity and mManager are set, because addFeatureApp reads string resources
        // through activity and queries install state through mManager.
        initListFeatures();
        initListModulesApps();
    }

    private void initListFeatures()
    {
        this.listFeatures = new ArrayList<>();
    }
    private void initListModulesApps()
    {
        listModuleApps = new ArrayList<>();

        // Only settings is marked necessary, so it is the only entry that
        // installNextModuleNecessary and isAllModuleAppNecessaryInstalled consider.
        addFeatureApp(R.string.module_name_agenda, R.string.module_app_name_agenda, LIST_ENABLE_DIARY_CLASS);
        addFeatureApp(R.string.module_name_games, R.string.module_app_name_games, LIST_ENABLE_GAMES_CLASS);
        addFeatureApp(R.string.module_name_partage, R.string.module_app_name_partage, LIST_ACTIVITY_PARTAGE_CLASS);
        addFeatureApp(R.string.module_name_settings, R.string.module_app_name_settings, true, LIST_ENABLE_SETTINGS_CLASS);
        addFeatureApp(R.string.module_name_web, R.string.module_app_name_web, LIST_ACTIVITY_WEB_CLASS);
    }

    /**
     * Shorter overloads fill in the defaults: not necessary, and no component list to toggle.
     */
    private void addFeatureApp(int name, int title)
    {
        addFeatureApp(name, title, false);
    }
    private void addFeatureApp(int name, int title, String[] s_list_activity)
    {
        addFeatureApp(name, title, false, s_list_activity);
    }
    private void addFeatureApp(int name, int title, boolean s_is_necessary)
    {
        addFeatureApp(name, title, s_is_necessary, null);
    }
    private void addFeatureApp(int name, int title, boolean s_is_necessary, String[] s_list_activity)
    {
        // Name and title come from string resources; install state is queried right away, which
        // also enables or disables the listed components. s_is_necessary is set after that query,
        // which does not read it.
        StructFeature f = new StructFeature(activity.getString(name));
        f.s_title = activity.getString(title);
        f.s_is_app = true;
        f.s_list_activity = s_list_activity;
        f.s_installed = isModuleInstalled(f);
        f.s_is_necessary = s_is_necessary;
        listModuleApps.add(f);
    }

    public List<StructFeature> getListFeatures() {
        return this.listFeatures;
    }

    public List<StructFeature> getListModulesApps() {
        return this.listModuleApps;
    }

    public StructFeature getFeatureApp (int id)
    {
        List<StructFeature> list = getListModulesApps();
        String name = activity.getString(id);
        // Linear search on the resolved module name; returns null when id names no module app, for
        // example a resource string never passed to addFeatureApp.
        for (StructFeature f : list) {
            if (f.s_name.equals(name)) {
                return f;
            }
        }
        return null;
    }

    public EventsInstalls getEventsInstalls(){
        return this.eventsInstalls;
    }


    // ---------------------------------------------------------------------------------------------
    public boolean isModuleInstalled(StructFeature feature)
    {
        // Asks the manager whether feature.s_name is among the installed modules. A module that is
        // not installed loses its deferred-uninstall timestamp, and for app modules every listed
        // component is enabled or disabled to match. An exception is logged; if it is thrown
        // before the lookup the result is false, and if it is thrown after, the looked-up value is
        // returned.
        if (feature == null) { return false; }
        boolean isInstalled = false;
        try
        {
            if (mManager == null) {
                mManager = SplitInstallManagerFactory.create(activity);
            }

            isInstalled = mManager.getInstalledModules().contains(feature.s_name);

            if (!isInstalled) {
                // Clears the deferred-uninstall mark once the module is absent, so
                // isUninstallDeferredModule then returns false.
                SharedInfosPrefs.removeData(getKeyUninstallModule(feature), activity);
            }

            if (feature.s_is_app)
            {
                if (feature.s_list_activity != null)
                {
                    // enable or disable the module's components according to its install state
                    for (String s_activity : feature.s_list_activity) {
                        ManagerPackageInfo.setEnableClass(activity, s_activity, isInstalled);
                    }
                }
            }
        }
        catch (Exception e)
        {
            GestionLog.logError("isModuleInstalled : " + e.getMessage());
            e.printStackTrace();
        }
        return isInstalled;
    }
    /**
     * Caches a positive result: once every module app has been found installed, later calls return
     * true without querying again.
     */
    private boolean allInstalled = false;
    public boolean isAllModuleAppInstalled()
    {
        if (!allInstalled)
        {
            // Entries already flagged installed are skipped. Example: agenda installed and games
            // missing, so the games query returns false, the loop stops, and the later entries
            // stay unchecked. An empty list gives true.
            boolean installed = true;
            for (StructFeature f : this.listModuleApps)
            {
                if (f.s_installed == false)
                {
                    installed = isModuleInstalled(f);
                    if (!installed) {
                        break;
                    }
                    f.s_installed = true;
                }
            }
            allInstalled = installed;
            return installed;
        }
        return true;
    }
    public boolean isAllModuleAppNecessaryInstalled()
    {
        // Same scan as isAllModuleAppInstalled restricted to necessary entries, but with no cache,
        // so each call re-queries whatever is still flagged uninstalled.
        boolean installed = true;
        for (StructFeature f : this.listModuleApps)
        {
            if (f.s_installed == false && f.s_is_necessary == true)
            {
                installed = isModuleInstalled(f);
                if (!installed) {
                    break;
                }
                f.s_installed = true;
            }
        }
        return installed;
    }


    // ---------------------------------------------------------------------------------------------
    private static String getKeyUninstallModule(StructFeature feature)
    {
        // For example, a module named "games" gives the key KEY_UNINSTALL_MOD_games.
        return KEY_UNINSTALL_MODULE_+feature.s_name;
    }
    public boolean isUninstallDeferredModule(StructFeature feature)
    {
        // A missing key reads as 0, meaning no deferred uninstall is pending; OnSuccessUninstall
        // writes the nonzero value.
        long l_time = SharedInfosPrefs.getDataLong(getKeyUninstallModule(feature), activity, 0L);
        return l_time != 0;
    }

    // à partir d'une liste
    public void installNextModule(EventsInstalls events)
    {
        // Starts one install for the first module app in list order that the manager reports
        // missing, then stops; entries found installed on the way get their flag set. If none is
        // missing, nothing starts and events receives no callback.
        for (StructFeature f : this.listModuleApps)
        {
            if (f.s_installed == false)
            {
                if (!isModuleInstalled(f))
                {
                    installModule(f, events);
                    break;
                }
                f.s_installed = true;
            }
        }
    }
    public void installNextModuleNecessary(EventsInstalls events)
    {
        // Same as installNextModule, but only entries marked necessary are checked or installed.
        for (StructFeature f : this.listModuleApps)
        {
            if (f.s_installed == false && f.s_is_necessary == true)
            {
                if (!isModuleInstalled(f))
                {
                    installModule(f, events);
                    break;
                }
                f.s_installed = true;
            }
        }
    }


    // ---------------------------------------------------------------------------------------------
    public void installModule(StructFeature feature, EventsInstalls events)
    {
        // Replaces the events of any earlier install, so callbacks still arriving from an earlier
        // request go to these events.
        eventsInstalls = events;

        // Registered before the request starts so that no session update arrives before the
        // listener exists; the listener unregisters itself on INSTALLED, CANCELED, UNKNOWN or
        // FAILED.
        activeSplitInstallStateUpdatedListener();

        SplitInstallRequest request = SplitInstallRequest
                .newBuilder()
                .addModule(feature.s_name)
                .build();

        // OnStartInstall fires before startInstall is called, so it runs even when the request
        // then fails.
        if (eventsInstalls != null) {
            eventsInstalls.OnStartInstall(feature);
        }

        // The task resolves with the session id. Success, completion and failure of the request
        // each forward to the shared events, while download progress and the final installed state
        // arrive through the state listener.
        mManager.startInstall(request)
                .addOnCompleteListener(new OnCompleteInstall())
                .addOnSuccessListener(new OnSuccessInstall())
                .addOnFailureListener(new OnFailureInstall());
    }

    public void uninstallModule(StructFeature feature)
    {
        // Asks the platform to remove the module at a later time. On success the current time is
        // stored under the module's key, so isUninstallDeferredModule reports it until
        // isModuleInstalled finds the module gone.
        List<String> l = Arrays.asList(feature.s_name);
        mManager.deferredUninstall(l)
                .addOnSuccessListener(new OnSuccessUninstall(feature));
    }

    public void activeSplitInstallStateUpdatedListener()
    {
        // The same listener object is used here and in the unregister call, so unregistering
        // matches what was registered.
        mManager.registerListener(onSplitInstallStateUpdatedListener);
    }
    public void deactiveSplitInstallStateUpdatedListener()
    {
        mManager.unregisterListener(onSplitInstallStateUpdatedListener);
    }


    /**
     * One instance per manager, so register and unregister refer to the same object.
     */
    private OnSplitInstallStateUpdatedListener onSplitInstallStateUpdatedListener = new OnSplitInstallStateUpdatedListener();
    private class OnSplitInstallStateUpdatedListener implements SplitInstallStateUpdatedListener
    {
        @Override
        public void onStateUpdate(SplitInstallSessionState state)
        {
            try
            {
                boolean s_canceled = false;
                // Download and install progress is ignored; only end states and the confirmation
                // request are acted on. Other statuses fall out of the switch without effect.
                switch (state.status())
                {
                    case SplitInstallSessionStatus.DOWNLOADING :
                        return;

                    case SplitInstallSessionStatus.INSTALLING:
                        return;

                    case SplitInstallSessionStatus.INSTALLED :
                        {
                            // Unregistering stops updates from later sessions until installModule
                            // registers the listener again.
                            deactiveSplitInstallStateUpdatedListener();
                            if (eventsInstalls != null) {
                                eventsInstalls.OnInstalled();
                            }
                        }
                        return;

                    case SplitInstallSessionStatus.CANCELED :
                        // CANCELED falls through into the failure branch with s_canceled true,
                        // while UNKNOWN and FAILED reach it with false. The error code here is 0,
                        // unlike the task failure path, which passes the SplitInstallException
                        // code.
                        s_canceled = true;
                    case SplitInstallSessionStatus.UNKNOWN :
                    case SplitInstallSessionStatus.FAILED :
                        deactiveSplitInstallStateUpdatedListener();
                        if (eventsInstalls != null) {
                            eventsInstalls.OnFailure(s_canceled, 0);
                        }
                        return;

                    case SplitInstallSessionStatus.REQUIRES_USER_CONFIRMATION:
                        // The dialog's outcome returns to the activity under
                        // REQUEST_INSTALL_LARGE_MODULE; the listener stays registered to receive
                        // the states that follow the user's choice.
                        try {
                            // large module: the user has to confirm the download
                            mManager.startConfirmationDialogForResult(state, activity, REQUEST_INSTALL_LARGE_MODULE);
                            }
                        catch (IntentSender.SendIntentException e)
                        {
                            GestionLog.logError("ManageFeatures.OnSplitInstallStateUpdatedListener.REQUIRES_USER_CONFIRMATION : "+e.getMessage());
                        }
                        return;

                    case SplitInstallSessionStatus.PENDING:
                        // do nothing
                        return;
                }
            }
            catch (Exception e)
            {
                // Exceptions, including those thrown by the events callbacks, are logged and not
                // rethrown.
                GestionLog.logError("ManageFeatures.OnSplitInstallStateUpdatedListener.onStateUpdate : "+e.getMessage());
            }
        }
    }

    private class OnCompleteInstall implements OnCompleteListener<Integer>
    {
        @Override
        public void onComplete(Task<Integer> task)
        {
            // Runs whether the request task succeeded or failed, after the matching success or
            // failure callback has been added in installModule.
            if (eventsInstalls != null) {
                eventsInstalls.OnComplete();
            }
        }
    }

    private class OnSuccessInstall implements OnSuccessListener<Integer>
    {
        @Override
        public void onSuccess(Integer variable)
        {
            if (eventsInstalls != null) {
                // Success here means the request was accepted and a session started; the module is
                // ready only when the state listener reports INSTALLED and calls OnInstalled.
                eventsInstalls.OnSuccess();
            }
        }
    }

    private class OnFailureInstall implements OnFailureListener
    {
        @Override public void onFailure(Exception exception)
        {
            // Logged even when no events are set.
            GestionLog.logError("OnFailureInstall : "+exception.getMessage());

            if (eventsInstalls != null)
            {
                // Failures that are not a SplitInstallException report code 0, as do failures from
                // the state listener, so 0 alone does not tell them apart.
                int codeError = 0;
                if (exception instanceof SplitInstallException) {
                    codeError = ((SplitInstallException) exception).getErrorCode();
                }

                eventsInstalls.OnFailure(false, codeError);
            }
        }
    }

    private class OnSuccessUninstall implements OnSuccessListener<Void>
    {
        private StructFeature module = null;
        OnSuccessUninstall(StructFeature module) {
            this.module = module;
        }

        @Override
        public void onSuccess(Void variable)
        {
            // Stores the current time in epoch milliseconds, which is nonzero, so
            // isUninstallDeferredModule reads it as pending.
            SharedInfosPrefs.setDataLong(getKeyUninstallModule(module), Calendar.getInstance().getTime().getTime(), activity);
        }
    }
}
