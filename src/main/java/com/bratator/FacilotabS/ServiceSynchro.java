/*
 * Runs a background service that repeatedly synchronises the contacts, web favourites, apps,
 * shortcuts, user data and user parameters of each eligible account. A main-thread Handler posts
 * rSynchroCompte, which starts a SynchroComptes thread; that thread waits for boot completion,
 * checks connectivity and starts the needed kinds of sync for each account, each with a small
 * adapter callback. The adapters pass each finished kind to the account's OnSynchroGlobal, which
 * updates the stored sync dates, saves them and broadcasts the edited kinds once every requested
 * kind has ended. OnInfosSynchro then reposts the timer when every account has finished, and start
 * commands switch the wait between passes between one minute and thirty minutes.
 */
package com.bratator.FacilotabS;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.bratator.FacilotabS.bdd.FacilotabBdd;
import com.bratator.FacilotabS.gestionViews.ManagerInterface;
import com.bratator.FacilotabS.util.Contact.GestionContact;
import com.bratator.FacilotabS.util.InfosSynchros.GestionInfosSynchros;
import com.bratator.FacilotabS.util.Mail.StructAccountMail;
import com.bratator.FacilotabS.util.Shortcut.GestionShortcutSync;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.utils.Application.ApplicationBdd;
import com.bratator.utils.Application.GestionAppsSynchro;
import com.bratator.utils.Application.StructApplication;
import com.bratator.utils.FavorisWeb.GestionFavWebSync;
import com.bratator.utils.GestionConnectivity;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.ManageException.ExceptionHandlerServiceGlobal;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.Storage.ManageDisk;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Holds the timer state (delaySynchro, isLaunchTimerSynchro, isDestroyed) that is shared between
 * the main-thread Handler, the worker thread and the sync callbacks.
 */
public class ServiceSynchro extends Service{

    /**
     * Created in onCreate on the main thread, so rSynchroCompte always runs on the main looper,
     * even when it is posted from the worker thread or from sync callbacks.
     */
    private Handler handler;
    /**
     * 60 * 1000 = 60000 ms, one minute between passes in fast mode; it is also the first delay
     * after onCreate.
     */
    private final int TIME_DELAY = 60 * 1000; 
    /**
     * 60000 * 30 = 1800000 ms, thirty minutes, which is used once CMD_SET_TIME_SLOW has been
     * received.
     */
    private final int TIME_DELAY_WAITING = TIME_DELAY * 30; 
    
    /**
     * Opened in onCreate; controlSynchro reads the account list from it, and OnSynchroGlobal
     * writes each account's sync dates back to it.
     */
    private FacilotabBdd bdd;
    private ApplicationBdd applicationBdd;
    private StructAccount accountCurrent;
    
    /**
     * The pass thread currently running, or null; launchSynchro replaces it, and onPostExecute
     * clears it when the pass has handed rescheduling over to OnInfosSynchro.
     */
    private SynchroComptes synchroComptes = null;
	
	
	/**
	 * Set when onCreate or OnInfosSynchro posts the timer, and cleared when the timer fires or the
	 * service is destroyed; a speed change reposts the timer only while this flag is set.
	 */
	private boolean isLaunchTimerSynchro = false;
	/**
	 * Volatile because the worker thread reads it in onPostExecute; once onDestroy sets it,
	 * neither onPostExecute nor OnInfosSynchro posts the runnable again.
	 */
	private volatile boolean isDestroyed = false;
	/**
	 * The current wait between passes, either TIME_DELAY or TIME_DELAY_WAITING; it is read when a
	 * pass ends to schedule the next one.
	 */
	private int delaySynchro = TIME_DELAY;
	
    /**
     * Each firing clears the timer flag before starting a fresh pass, so a CMD_SET_TIME_FAST that
     * arrives while the pass runs only changes the delay and does not repost.
     */
    private Runnable rSynchroCompte = new Runnable() {
 		public void run() {
 			isLaunchTimerSynchro = false;
			launchSynchro();
 		}
 	};
    


	@Override
	public IBinder onBind(Intent intent) {
        // Local binding only: the binder hands back this service instance inside the same process.
        return mBinder;
    }
	
	private final IBinder mBinder = new MyBinder();
	public class MyBinder extends Binder {
		/**
		 * Package-private, so only classes in this package can reach the service object through
		 * the binder.
		 */
		ServiceSynchro getService() {
            return ServiceSynchro.this;
        }
    }

    /**
     * Class for TSynchro Apps
     * @see GestionAppsSynchro.OnInfoSynchronisation
     */
    public class OnSynchronisationApps implements GestionAppsSynchro.OnInfoSynchronisation {
        private OnSynchro os;
        public OnSynchronisationApps(OnSynchro os) {
            this.os = os;
        }

        @Override
        public void onTerminate(boolean isSucces, boolean isEdit) {
            // Reports the end of the apps sync as tsApps; the error and progress callbacks below
            // are empty, so only the end notice reaches OnSynchro.
            this.os.onTerminate(OnSynchro.TypeSynchro.tsApps, isSucces, isEdit);
        }

        @Override
        public void onError(GestionAppsSynchro.TError terror) {
        }

        @Override
        public void onAppSending() {
        }

        @Override
        public void onAppSent() {
        }
    }

    /**
     * Forwards in the same way as OnSynchronisationApps; this is the adapter that controlSynchro
     * passes to the apps sync.
     */
    public class OnSyncronisationApps implements GestionAppsSynchro.OnInfoSynchronisation {
        private OnSynchro os;
        public OnSyncronisationApps(OnSynchro os) {
            this.os = os;
        }

        @Override
        public void onTerminate(boolean isSucces, boolean isEdit) {
            this.os.onTerminate(OnSynchro.TypeSynchro.tsApps, isSucces, isEdit);
        }

        @Override
        public void onAppSending() {
        }

        @Override
        public void onAppSent() {
        }

        @Override
        public void onError(GestionAppsSynchro.TError terror) {
        }
    }

    /**
     * Adapter for the user sync: it forwards the end as tsUser and drops error and shortcut
     * progress notices.
     */
    public class OnSyncronisationUser implements StructAccount.OnInfoSynchroUser {
        private OnSynchro os;

        public OnSyncronisationUser(OnSynchro os) {
            this.os = os;
        }

        @Override
        public void onTerminate(boolean isValid, boolean isEdit) {
            this.os.onTerminate(OnSynchro.TypeSynchro.tsUser, isValid, isEdit);
        }

        @Override
        public void onError(StructAccount.TError terror) {

        }

        @Override
        public void onShortcutSending() {

        }

        @Override
        public void onShortcutSent() {

        }
    }

    /**
     * Uses the same StructAccount callback as OnSyncronisationUser but tags the end as
     * tsUserParams, so OnSynchroGlobal can tell the two syncs apart even though they share one
     * listener interface.
     */
    public class OnSyncronisationUserParams implements StructAccount.OnInfoSynchroUser {
        private OnSynchro os;

        public OnSyncronisationUserParams(OnSynchro os) {
            this.os = os;
        }

        @Override
        public void onTerminate(boolean isValid, boolean isEdit) {
            this.os.onTerminate(OnSynchro.TypeSynchro.tsUserParams, isValid, isEdit);
        }

        @Override
        public void onError(StructAccount.TError terror) {

        }

        @Override
        public void onShortcutSending() {

        }

        @Override
        public void onShortcutSent() {

        }
    }

    /**
     * Forwards the end of the shortcut sync as tsShortcut; error and progress notices are dropped.
     */
    public class OnSyncronisationShortcut implements GestionShortcutSync.OnInfoSynchronisation {
        private OnSynchro os;
        public OnSyncronisationShortcut(OnSynchro os) {
            this.os = os;
        }

        @Override
        public void onTerminate(boolean isSucces, boolean isEdit) {
            this.os.onTerminate(OnSynchro.TypeSynchro.tsShortcut, isSucces, isEdit);
        }

        @Override
        public void onError(GestionShortcutSync.TError terror) {

        }

        @Override
        public void onShortcutSending() {

        }

        @Override
        public void onShortcutSent() {

        }
    }

    /**
     * Forwards the end of the web favourites sync as tsFavWeb; error and progress notices are
     * dropped.
     */
    public class OnSyncronisationFavWebs implements GestionFavWebSync.OnInfoSynchronisation {
        private OnSynchro os;
        public OnSyncronisationFavWebs(OnSynchro os) {
            this.os = os;
        }

        @Override
        public void onTerminate(boolean isSucces, boolean isEdit) {
            this.os.onTerminate(OnSynchro.TypeSynchro.tsFavWeb, isSucces, isEdit);
        }

        @Override
        public void onError(GestionFavWebSync.TError terror) {

        }

        @Override
        public void onFavSending() {

        }

        @Override
        public void onFavSent() {

        }
    }

    /**
     * Forwards the end of the contacts sync as tsContacts; error and progress notices are dropped.
     */
    public class OnSyncronisationContacts implements GestionContact.OnInfoSynchronisation {
        private OnSynchro os;
        public OnSyncronisationContacts(OnSynchro os) {
            this.os = os;
        }

        @Override
        public void onTerminate(boolean isSucces, boolean isEdit) {
            this.os.onTerminate(OnSynchro.TypeSynchro.tsContacts, isSucces, isEdit);
        }

        @Override
        public void onError(GestionContact.TError terror) {

        }

        @Override
        public void onContactSending() {

        }

        @Override
        public void onContactSent() {

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Installed for every thread in the process, SynchroComptes included, before any setup
        // that could throw; crashes go to ExceptionHandlerServiceGlobal with the file name
        // ServiceSynchro.txt.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandlerServiceGlobal(this, "ServiceSynchro.txt"));

        try {
            this.setTheme(ManagerInterface.getIdThemeSave(this));

            this.handler = new Handler();
            // Errors raised after this point, including the one logged in the catch below, are
            // written to this folder.
            GestionLog.setFolderLog(ManageDisk.getPathFile(this.getApplicationContext(), null, null, ManageDisk.TFolder.tfDefault));
            this.bdd = new FacilotabBdd(this.getApplicationContext());

            // recherce de synchro toute les x minutes
            this.handler.postDelayed(rSynchroCompte, this.delaySynchro);

            // switch relance
            this.isLaunchTimerSynchro = true;
        } catch(Exception e) {
            // A setup failure is only logged, and the service stays alive.
            GestionLog.logError("error ServiceSynchroCompte.onCreate : " + e.getMessage());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as the system passes when it restarts a sticky service, skips command
        // handling entirely.
        if(intent != null){
            try {
                // ServiceMails.getId maps the action string to an R.string id so that it can be
                // switched on.
                switch (ServiceMails.getId(intent.getAction(), R.string.class)) {
                    case R.string.CMD_START_SYNCHRO:
                        // Cancels any waiting pass and runs one 5000 ms from now; the timer flag
                        // is left unchanged.
                        this.handler.removeCallbacks(this.rSynchroCompte);
                        this.handler.postDelayed(this.rSynchroCompte, 5000);

                        break;
                    case R.string.CMD_SET_TIME_SLOW:

                        // Acts only on a real change of speed; the repost happens only if a timer
                        // is currently waiting.
                        if (this.delaySynchro != TIME_DELAY_WAITING) {
                            this.delaySynchro = TIME_DELAY_WAITING;

                            // switch relance
                            if (this.isLaunchTimerSynchro) {
                                this.handler.removeCallbacks(this.rSynchroCompte);
                                this.handler.postDelayed(this.rSynchroCompte, this.delaySynchro);
                            }
                        }

                        // Whatever the previous speed was, a pass is forced 5000 ms later and
                        // replaces the 1800000 ms post above; that pass then schedules the next
                        // one with the new slow delay.
                        this.handler.removeCallbacks(this.rSynchroCompte);
                        this.handler.postDelayed(this.rSynchroCompte, 5000);

                        break;
                    case R.string.CMD_SET_TIME_FAST:

                        // Switching to fast mode reposts a waiting pass at 60000 ms; unlike slow
                        // mode, it forces no immediate pass, and a pass that is already running
                        // picks up the new delay when it reschedules.
                        if (this.delaySynchro != TIME_DELAY) {
                            this.delaySynchro = TIME_DELAY;

                            // switch relance
                            if (this.isLaunchTimerSynchro) {
                                this.handler.removeCallbacks(this.rSynchroCompte);
                                this.handler.postDelayed(this.rSynchroCompte, this.delaySynchro);
                            }
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                GestionLog.logError("error ServiceSynchro.onStartCommand : " + e.getMessage());
            }
        }

        // Returns the Service default start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        GestionLog.log("ServiceSynchroCompte.onDestroy");

        // The flags are set before the callbacks are removed, so a pass finishing on the worker
        // thread sees isDestroyed and does not post again.
        this.isLaunchTimerSynchro = false;
        this.isDestroyed = true;
        this.handler.removeCallbacks(this.rSynchroCompte);
        // Read into a local so that the null check and the interrupt use the same object, even if
        // onPostExecute on the worker thread clears the field in between.
        SynchroComptes sc = this.synchroComptes;
        if (sc != null) {
            // The thread's own code checks for interruption only in its wait for boot completion.
            sc.interrupt();
        }

        super.onDestroy();
    }


    private void launchSynchro() {
        // An earlier pass that is still alive is interrupted before it is replaced, so only the
        // newest pass keeps the reference.
        if (this.synchroComptes != null) {
            this.synchroComptes.interrupt();
        }

        this.synchroComptes = new SynchroComptes();
        // Runs as a plain Thread: SynchroComptes' executeOnExecutor just calls start.
        this.synchroComptes.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * les synchro possible
     */
    public interface OnSynchro {
        /**
         * Parcelable so that a list of kinds can travel in the broadcast bundle.
         */
        enum TypeSynchro implements Parcelable {
            tsContacts, tsUser, tsUserParams, tsApps, tsFavWeb, tsShortcut;

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel parcel, int flags) {
                // Only the ordinal is written, so writer and reader must share the same constant
                // order; adding or reordering constants changes what an in-flight value decodes
                // to.
                parcel.writeInt(ordinal());
            }

            public static final Parcelable.Creator<TypeSynchro> CREATOR = new Parcelable.Creator<TypeSynchro>() {
                public TypeSynchro createFromParcel(Parcel in) {
                    // An ordinal outside 0..5 (there are six constants) throws
                    // ArrayIndexOutOfBoundsException.
                    return TypeSynchro.values()[in.readInt()];
                }

                public TypeSynchro[] newArray(int size) {
                    return new TypeSynchro[size];
                }
            };
        }

        /**
         * fonction qui signal la fin d'une synchro
         * @param type synchro
         * @param isSucces resulta
         * @param isEdit  edition de d√©tail
         */
        void onTerminate(TypeSynchro type, boolean isSucces, boolean isEdit);
    }

    /**
     * fonction que doit gere la fin de synchro de TOUS les comptes
     */
    private interface OnEvent {
        /**
         * fin de synchro
         * @param sa compte
         */
        void onFinish(StructAccount sa);
    }

    /**
     * gestion de fin de synchro globale
     */
    private class OnInfosSynchro implements OnEvent {
        /**
         * Accounts that must all report before the next pass is scheduled.
         */
        private List<StructAccount> listAccount;
        /**
         * Accounts that have reported so far, in arrival order; duplicates are kept.
         */
        private List<StructAccount> listTerminateAccount;

        public OnInfosSynchro(List<StructAccount> lsa) {
            this.listAccount = lsa;
            this.listTerminateAccount = new ArrayList<>();
        }

        @Override
        public void onFinish(StructAccount sa) {
            this.listTerminateAccount.add(sa);

            // containsAll holds once every listed account has reported at least once, judged by
            // StructAccount equality; e.g. for accounts A and B, onFinish(A) gives [A] and nothing
            // happens, then onFinish(B) gives [A, B] and the timer is reposted. Every later report
            // meets the test again, which is why the pending post is removed first so that only
            // one pass is waiting.
            if (this.listTerminateAccount.containsAll(this.listAccount) && !isDestroyed) {
                handler.removeCallbacks(rSynchroCompte);
                // delaySynchro is read at this moment, so a speed change made during the pass
                // applies here.
                handler.postDelayed(rSynchroCompte, delaySynchro);

                // switch relance
                isLaunchTimerSynchro = true;
            }
        }
    }

    /**
     * gestion de la fin de la synchro d'un compte (gestion de fin de synchro)
     */
    private class OnSynchroGlobal implements OnSynchro {
        /**
         * The account whose stored sync dates are updated and saved.
         */
        private StructAccount sa;
        private OnEvent onEvent;
        /**
         * The kinds this account was asked to sync; completion waits for each of them.
         */
        private Set<TypeSynchro> setType = new HashSet<>();
        private List<TypeSynchro> listStateValid = new ArrayList<>();
        /**
         * The kinds that succeeded with edits; this list is what the broadcast sends.
         */
        private List<TypeSynchro> listStateEdit = new ArrayList<>();
        /**
         * Every kind that has ended, whether it succeeded or not.
         */
        private List<TypeSynchro> listStateTerminate = new ArrayList<>();

        public OnSynchroGlobal(StructAccount sa, OnEvent pOnEvent, Set<TypeSynchro> setTypePar) {
            this.sa = sa;
            this.setType = setTypePar;
            this.onEvent = pOnEvent;
        }

        @Override
        public void onTerminate(TypeSynchro type, boolean isValid, boolean isEdit) {
            // A failed kind leaves the stored dates untouched but still counts as ended below.
            if (isValid) {
                this.listStateValid.add(type);

                if (isEdit) {
                    // With edits, the kind's stored date becomes today unless it was -2, in which
                    // case it becomes 0; e.g. a stored 0 becomes today and a stored -2 becomes 0.
                    switch (type) {
                        case tsApps:
                            this.sa.getInfosSynchro().setDateApplications(this.sa.getInfosSynchro().getDateApplications() != -2L ? GestionDate.getTimeToday() : 0);
                            break;

                        case tsContacts:
                            this.sa.getInfosSynchro().setDateContacts(this.sa.getInfosSynchro().getDateContacts() != -2L ? GestionDate.getTimeToday() : 0);
                            break;

                        case tsFavWeb:
                            this.sa.getInfosSynchro().setDateWeb(this.sa.getInfosSynchro().getDateWeb() != -2L ? GestionDate.getTimeToday() : 0);
                            break;

                        case tsShortcut:
                            this.sa.getInfosSynchro().setDateShortcut(this.sa.getInfosSynchro().getDateShortcut() != -2L ? GestionDate.getTimeToday() : 0);
                            break;

                        case tsUser:
                            this.sa.getInfosSynchro().setDateUser(this.sa.getInfosSynchro().getDateUser() != -2L ? GestionDate.getTimeToday() : 0);
                            break;

                        case tsUserParams:
                            this.sa.getInfosSynchro().setDateUserParams(this.sa.getInfosSynchro().getDateUserParams() != -2L ? GestionDate.getTimeToday() : 0);
                            break;
                        default:
                            break;
                    }

                    this.listStateEdit.add(type);
                } else {
                    // Without edits, only two stored values move: -2 becomes 0 and 0 becomes
                    // today; any other stored date is kept, e.g. a stored 1500 stays 1500.
                    switch (type) {
                        case tsApps:
                            if (this.sa.getInfosSynchro().getDateApplications() == -2L) {
                                this.sa.getInfosSynchro().setDateApplications(0);
                            } else if (this.sa.getInfosSynchro().getDateApplications() == 0){
                                this.sa.getInfosSynchro().setDateApplications(GestionDate.getTimeToday());
                            }
                            break;

                        case tsContacts:
                            if (this.sa.getInfosSynchro().getDateContacts() == -2L) {
                                this.sa.getInfosSynchro().setDateContacts(0);
                            } else if (this.sa.getInfosSynchro().getDateContacts() == 0){
                                this.sa.getInfosSynchro().setDateContacts(GestionDate.getTimeToday());
                            }
                            break;

                        case tsFavWeb:
                            if (this.sa.getInfosSynchro().getDateWeb() == -2L) {
                                this.sa.getInfosSynchro().setDateWeb(0);
                            } else if (this.sa.getInfosSynchro().getDateWeb() == 0){
                                this.sa.getInfosSynchro().setDateWeb(GestionDate.getTimeToday());
                            }
                            break;

                        case tsShortcut:
                            if (this.sa.getInfosSynchro().getDateShortcut() == -2L) {
                                this.sa.getInfosSynchro().setDateShortcut(0);
                            } else if (this.sa.getInfosSynchro().getDateShortcut() == 0){
                                this.sa.getInfosSynchro().setDateShortcut(GestionDate.getTimeToday());
                            }
                            break;

                        case tsUser:
                            if (this.sa.getInfosSynchro().getDateUser() == -2L) {
                                this.sa.getInfosSynchro().setDateUser(0);
                            } else if (this.sa.getInfosSynchro().getDateUser() == 0){
                                this.sa.getInfosSynchro().setDateUser(GestionDate.getTimeToday());
                            }
                            break;

                        case tsUserParams:
                            if (this.sa.getInfosSynchro().getDateUserParams() == -2L) {
                                this.sa.getInfosSynchro().setDateUserParams(0);
                            } else if (this.sa.getInfosSynchro().getDateUserParams() == 0){
                                this.sa.getInfosSynchro().setDateUserParams(GestionDate.getTimeToday());
                            }
                            break;
                        default:
                            break;
                    }
                }
            }

            // Counted only after the date update, so the save below sees the new date.
            this.listStateTerminate.add(type);

            // The account finishes when the last requested kind arrives, in any order; e.g. with
            // setType {tsApps, tsUser}, the end of tsUser alone does nothing, and the end of
            // tsApps then saves the dates, sends the broadcast and calls onFinish.
            if (this.listStateTerminate.containsAll(this.setType)) {
                // The dates are saved once per account pass, only after every requested kind has
                // ended.
                bdd.updateInfosSynchro(this.sa.getInfosSynchro());

                sendInfosUpdatedBroadcast(this.sa, this.listStateEdit);
                this.onEvent.onFinish(this.sa);
            }
        }
    }

    /**
     * classe de synchro des infos
     */
    private class SynchroComptes extends Thread {
        /**
         * Takes the place of AsyncTask's method of the same name and simply starts this thread;
         * run then calls doInBackground and onPostExecute in turn on that thread.
         */
        public void executeOnExecutor(Executor executor) {
            start();
        }

        @Override
        public void run() {
            try {
                // Polls once a minute until the boot-completed flag is set; an interrupt ends the
                // thread here, either through the check or through sleep throwing
                // InterruptedException into the catch below.
                while (!SharedInfosPrefs.isBootCompleted(getApplicationContext())) {
                    if (isInterrupted()) {
                        return;
                    } else {
                        sleep(60 * 1000);
                    }
                }

                // doInBackground returns true only when the device was connected and
                // controlSynchro found an account to sync.
                Boolean bReturn = doInBackground();
                onPostExecute(bReturn);
            } catch (Exception e) {
                // Any exception here, including an interrupt during the wait, skips onPostExecute,
                // so this thread schedules no next pass.
                GestionLog.logWarning("error ServiceSynchro.SynchroComptes.run : " + e.getMessage());
            }
        }

        protected Boolean doInBackground(String... urls) {
            // Starts as false, so being offline or an exception in controlSynchro both lead to a
            // retry after delaySynchro.
            Boolean bReturn = false;

            try {
                if (GestionConnectivity.isConnected(getApplicationContext())) {
                    bReturn = controlSynchro();
                }
            } catch (Exception e) {
                GestionLog.logError("error ServiceSynchro.SynchroComptes.doInBackground = " + e.getMessage());
            }

            return bReturn;
        }

        protected void onPostExecute(Boolean bReturn) {
            // True means OnInfosSynchro now owns rescheduling, so the pass only drops its
            // reference; this runs on the worker thread, not the main one.
            if (bReturn) {
                synchroComptes = null;
            } else if (!isDestroyed) {
                handler.removeCallbacks(rSynchroCompte);
                handler.postDelayed(rSynchroCompte, delaySynchro);
            }
        }

        private boolean controlSynchro() {
            boolean bReturn = false;
            List<StructAccountMail> listAccountMail = new ArrayList<>();
            List<StructAccount> listAccount = new ArrayList<>();

            // Fills the list from the database with every stored mail account.
            bdd.InitListAccount(listAccountMail);

            for (StructAccountMail sam : listAccountMail) {
                StructAccount sa = new StructAccount(getApplicationContext(), bdd, sam);

                // An account is eligible when it is neither a demo nor a temporary account and
                // auto sync is turned on in its personal params.
                if (!sam.isMailDemo() && !sam.isMailTemp(getBaseContext()) && sa.getParams().getParamsPerso().isAutoSynchro()) {
                    listAccount.add(sa);
                }
            }

            // With no eligible account, false is returned and onPostExecute schedules the next
            // pass.
            if (listAccount.size() > 0) {
                // gestion de la fin des synchro
                OnSynchro.TypeSynchro type = OnSynchro.TypeSynchro.tsContacts;
                // One completion tracker for the whole pass, shared by every account.
                OnInfosSynchro onEvent = new OnInfosSynchro(listAccount);

                ArrayList<StructApplication> lsaaa = new ArrayList<>();
                // The installed apps are read once per pass, and the same list object is given to
                // each account.
                ManagerPackageInfo.getInstalledApps(lsaaa, getApplicationContext(), true, true, true);

                for(StructAccount sa : listAccount) {

                    sa.getInfosSynchro();
                    // The kinds this account needs, as decided by GestionInfosSynchros; an empty
                    // set means nothing to do.
                    Set<OnSynchro.TypeSynchro> setType = getSynchroNeed(sa);

                    if (setType.size() > 0) {
                        // One OnSynchroGlobal per account collects the end notices of all its
                        // kinds.
                        OnSynchroGlobal os = new OnSynchroGlobal(sa, onEvent, setType);

                        type = OnSynchro.TypeSynchro.tsContacts;
                        // Each requested kind starts with its own adapter, which tags the kind;
                        // the starts are issued in this order: contacts, web favourites, apps,
                        // shortcuts, user, user params.
                        if (setType.contains(type)) {
                            OnSyncronisationContacts osContacts = new OnSyncronisationContacts(os);
                            sa.getGestionContact().synchroniser(GestionContact.TSynchro.tsGetFromTS, osContacts, false);
                        }

                        type = OnSynchro.TypeSynchro.tsFavWeb;
                        if (setType.contains(type)) {
                            OnSyncronisationFavWebs osFavWebs = new OnSyncronisationFavWebs(os);
                            sa.getGestionFavoriWeb().synchroniser(GestionFavWebSync.TSynchro.tsGetFromTS, osFavWebs, false);
                        }

                        // The installed-app list is given to the account before the apps sync
                        // starts, and it is set even when tsApps is not requested.
                        sa.setListAppTablette(lsaaa);

                        type = OnSynchro.TypeSynchro.tsApps;
                        if (setType.contains(type)) {
                            OnSyncronisationApps osApps = new OnSyncronisationApps(os);
                            sa.getGestionDatasApps().synchroniser(GestionAppsSynchro.TSynchro.tsGetFromTS, osApps, false) ;
                        }

                        type = OnSynchro.TypeSynchro.tsShortcut;
                        if (setType.contains(type)) {
                            OnSyncronisationShortcut osShorcut = new OnSyncronisationShortcut(os);
                            sa.getGestionDatasShortcuts(null).synchroniser(GestionShortcutSync.TSynchro.tsGetFromTS, osShorcut, false);
                        }

                        type = OnSynchro.TypeSynchro.tsUser;
                        if (setType.contains(type)) {
                            OnSyncronisationUser osUser = new OnSyncronisationUser(os);

                            // synchro des user
                            if (sa.getDateEdit() > sa.getInfosSynchro().getDateUser()) {
                                sa.synchroUser(true, osUser);
                            } else {
                                sa.getSynchroUser(osUser);
                            }
                        }

                        type = OnSynchro.TypeSynchro.tsUserParams;
                        if (setType.contains(type)) {
                            OnSyncronisationUserParams osUserParams = new OnSyncronisationUserParams(os);

                            // sendParams needs a stored params date of 0 or more and a local
                            // change reported by needSynchroLocalUserParams; a stored -2 always
                            // goes to retrieveParams.
                            if (sa.getInfosSynchro().getDateUserParams() >= 0 && GestionInfosSynchros.needSynchroLocalUserParams(sa)) {
                                sa.sendParams(osUserParams);
                            } else {
                                sa.retrieveParams(osUserParams);
                            }
                        }
                    } else {
                        // An account that needs nothing reports itself finished at once; otherwise
                        // OnInfosSynchro would wait for it forever and no next pass would be
                        // posted.
                        onEvent.onFinish(sa);
                    }
                }

                // True once the starts have been issued, even if the syncs finish later;
                // rescheduling now waits on OnInfosSynchro.
                bReturn = true;
            }

            return bReturn;
        }
    }

    /**
     * Synchro a effectuer
     * @param sa compte
     */
    private Set<OnSynchro.TypeSynchro> getSynchroNeed(StructAccount sa) {
        Set<OnSynchro.TypeSynchro> setType = new HashSet<>();
        // Returns GestionInfosSynchros' set directly; controlSynchro treats an empty set as an
        // account that needs no sync this pass.
        return GestionInfosSynchros.getTypeNeedSynchro(sa);
    }


    private void sendInfosUpdatedBroadcast(StructAccount sa, List<OnSynchro.TypeSynchro> listType) {
        Bundle bundle = new Bundle();
        Intent intent = new Intent();
        // Receivers read the account id under "account" and the edited kinds, possibly none, under
        // "list".
        bundle.putLong("account", sa.getIdAccount());
        // The raw cast holds because the list passed in is listStateEdit, an ArrayList; each
        // element is written as a TypeSynchro parcelable.
        bundle.putParcelableArrayList("list", (ArrayList)listType);
        intent.putExtras(bundle);

        // Sent as an implicit broadcast to the receivers registered for
        // FullScreenMainActivity.INFOS_UPDATED_ACTION.
        intent.setAction(FullScreenMainActivity.INFOS_UPDATED_ACTION);
        sendBroadcast(intent);
    }
}
