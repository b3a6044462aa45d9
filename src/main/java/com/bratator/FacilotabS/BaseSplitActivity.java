/*
 * Base activity for the app's screens. It wraps the attached context with the language setting and
 * enables split-install code, and after the permission check it builds one StructFacilotab held in
 * a static field that every subclass instance shares. The first build in a process also runs a
 * one-time storage migration and registers a runtime package-install receiver, both before the
 * struct is created.
 */
package com.bratator.FacilotabS;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bratator.FacilotabS.gestionViews.ManagerInterface;
import com.bratator.FacilotabS.util.StructFacilotab;
import com.bratator.utils.FileHelper;
import com.bratator.utils.FireBase.ManagerAnalytics;
import com.bratator.utils.GestionLog;
import com.bratator.utils.ManagerPermission;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.Storage.ManageDisk;
import com.bratator.utils.language.LanguageManager;
import com.google.android.play.core.splitcompat.SplitCompat;

import java.io.File;

import org.apache.commons.io.FileUtils;

public abstract class BaseSplitActivity extends AppCompatActivity {

    /**
     * Static, so it lives for the whole process and is shared by all activities deriving from this
     * class; getFacilotabClass returns null until some instance has run initFacilotab.
     */
    private static StructFacilotab facilotab;

    /**
     * Keeps the context as it was before LanguageManager wrapped it, for callers that need the
     * unlocalized base.
     */
    private Context originalContext;

    private final String KEY_CONTROL_MIGRATION_V5 = "KEY_CONTROL_MIGRATION_V4_V5";

    @Override
    protected void attachBaseContext(Context base) {
        originalContext = base;
        super.attachBaseContext(LanguageManager.onAttach(base));
        // SplitCompat.installActivity is called after super.attachBaseContext, so the activity
        // already has its base context when split resources are installed.
        SplitCompat.installActivity(this);
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isFirstExecution = SharedInfosPrefs.getDataBoolean("KEY_FIRST_INSTALL", this, false);
        // Initialization and theme are skipped on the first run and whenever a permission is still
        // needed, so getFacilotab can return null in those cases.
        if (!ManagerPermission.hasNeedPermission(this, isFirstExecution) && !isFirstExecution){
            initFacilotab();
            setTheme(ManagerInterface.getIdThemeSave(this));
        }
    }

    public Context getOriginalContext() {
        return originalContext;
    }

    private void initFacilotab() {
        GestionLog.log("Start initFacilotab");
        LanguageManager languageManager = new LanguageManager(this, null);
        languageManager.setValideLanguageTablet(true);

        // The null check makes migration, receiver registration and struct creation happen once
        // per process, not once per activity.
        if (facilotab == null) {
            migrationV4ToV5();
            registerBroadcastNeeded();
            ManagerAnalytics managerAnalytics = new ManagerAnalytics(getApplicationContext());
            facilotab = new StructFacilotab(this, null, languageManager, null, managerAnalytics);
        }

        GestionLog.log("End initFacilotab");
    }

    public StructFacilotab getFacilotab(){
        return getFacilotabClass();
    }

    public static StructFacilotab getFacilotabClass(){
        return facilotab;
    }

    private void registerBroadcastNeeded(){
        try{
            // From Android O, manifest receivers no longer get implicit broadcasts such as
            // PACKAGE_ADDED, so the receiver is registered at runtime on the application context,
            // which outlives this activity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_PACKAGE_ADDED);
                filter.addDataScheme("package");
                // Android 13 needs an explicit exported flag for runtime receivers, and package
                // broadcasts come from the system, so RECEIVER_EXPORTED is passed there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    getApplicationContext().registerReceiver(new BroadcastAppInstall(), filter, Context.RECEIVER_EXPORTED);
                } else {
                    getApplicationContext().registerReceiver(new BroadcastAppInstall(), filter);
                }
            }
        }catch(Exception e){
            GestionLog.logError("BaseSplitActivity.registerBroadcastNeeded : " + e.getMessage());
        }
    }

    private void migrationV4ToV5(){
        try {

            // The flag guards the whole migration; it is set at the end even when no old folder
            // exists, so a fresh install skips this on the next run.
            if (!SharedInfosPrefs.getDataBoolean(KEY_CONTROL_MIGRATION_V5, this, false)){

                //Path new Fichier preference
                File chemin = ManageDisk.getOldFile(this, "preferences.gdb", null, ManageDisk.TFolder.tfDefault);
                File destination = ManageDisk.getFile(this, "preferences_base.gdb", null, ManageDisk.TFolder.tfDefault);
                // Deletes the old preferences file only once moveFile has moved it.
                if (FileHelper.moveFile(chemin.getPath(), destination.getPath(), false)) {
                    chemin.delete();
                }

                File rep = ManageDisk.getOldFile(this, null, null, ManageDisk.TFolder.tfDefault);
                File destinationRep = ManageDisk.getFile(this, null, null, ManageDisk.TFolder.tfDefault);

                //Ancien
                if (rep.exists()){
                    FileHelper.moveDirectory(rep, destinationRep);
                    FileHelper.moveDirectory(ManageDisk.getOldFile(this, null, "web/", ManageDisk.TFolder.tfDocuments),
                            ManageDisk.getFile(this, null, "web/", ManageDisk.TFolder.tfDefault));

                    FileHelper.moveDirectory(ManageDisk.getOldFile(this, null, "agenda/", ManageDisk.TFolder.tfDocuments),
                            ManageDisk.getFile(this, null, "agenda/", ManageDisk.TFolder.tfDefault));

                    FileHelper.moveDirectory(ManageDisk.getOldFile(this, null, "Messages/", ManageDisk.TFolder.tfDocuments),
                            ManageDisk.getFile(this, null, "Messages/", ManageDisk.TFolder.tfDefault));

                    FileHelper.moveDirectory(ManageDisk.getOldFile(this, null, "games/", ManageDisk.TFolder.tfDocuments),
                            ManageDisk.getFile(this, null, "games/", ManageDisk.TFolder.tfDefault));


                    // The old documents root is removed only after its web, agenda, Messages and
                    // games subfolders have been moved.
                    File racine = ManageDisk.getOldFile(this, null, null, ManageDisk.TFolder.tfDocuments);
                    FileUtils.deleteDirectory(racine);

                    ManageDisk.getOldFile(this, "keyboard.txt", null, ManageDisk.TFolder.tfGalery).delete();
                    ManageDisk.getOldFile(this, "rotation.txt", null, ManageDisk.TFolder.tfGalery).delete();
                    // Marks that synchronisation must be initialised again after the moved data.
                    SharedInfosPrefs.setDataBoolean("KEY_INITIALIZE_SYNCHRO", true, this);
                }

                // If any earlier step throws, the catch is reached before this line, so the flag
                // stays false and the whole migration runs again at the next startup.
                SharedInfosPrefs.setDataBoolean(KEY_CONTROL_MIGRATION_V5, true, this);
            }

        } catch (Exception e){
            GestionLog.logError("BaseSplitActivity.migrationV4ToV5 : " + e.getMessage());
        }
    }
}
