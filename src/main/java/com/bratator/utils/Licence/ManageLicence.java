/*
 * Keeps the device's licence list in memory and in shared preferences, refreshes it from a web
 * service on a worker thread at most once a day, and answers questions about the activation
 * licence, subscriptions, expiry and a 30-day trial. The constructor loads the stored list and
 * then either starts a download or runs the expiry check; results from worker threads reach
 * listeners through a Handler on the main looper. Licences are stored as one string joined by ">"
 * and rebuilt into StructInfoLicence objects. The activation licence is the first whose type
 * reports isActivationTab, or else a trial entry built from a stored start time. Transfer and
 * email-update requests run on their own threads and report each step through OnTransferRequest.
 */
package com.bratator.utils.Licence;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionWS;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.SystemInfos;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class ManageLicence {
    /**
     * onExpiration receives the whole days left on a subscription once five or fewer remain;
     * onNeedEmailActivation fires after a download when the activation licence has an empty email.
     */
    public interface OnExpiration {
        public void onExpiration(int nbDays);
        public void onNeedEmailActivation();
    }

    public interface OnInfoLoaded {
        public void onInfoLoaded(StructInfoLicence infosLicence);
    }

    /**
     * Transfer steps, delivered on the main thread; each finish callback gets the HTTP status
     * returned by the web service.
     */
    public interface OnTransferRequest {
        public void onUpdateEmailStart();
        public void onUpdateEmailFinish(int status);
        public void onTransferStart();
        public void onTransferFinish(int status);
    }

    /**
     * Preference keys: the serialised licence list, the time of the last successful download, and
     * the start time of the trial window.
     */
    private final String KEY_LICENCE = "licenceActivation";
    private final String KEY_LICENCE_CONTROLE = "lastLicenceControl";
    private final String KEY_INSTALL_TIME_APP = "installTimeApp";
    private final String SEP_LICENCES = ">";
    private final long MIN_TIME_CONTROL_LICENCE = GestionDate.NB_MILLISECONDE_PER_DAY; // Durée minimale entre 2 téléchargement de la clé, 1 jour
    private final long MAX_TIME_AUTO_DEMO = (GestionDate.NB_MILLISECONDE_PER_DAY * 30); // Durée de la période de découverte dès l'installation de l'application, 30 jours

    /**
     * Number of days before a subscription's expiry from which onExpiration is called.
     */
    private final int NB_DAY_SEND_INFO = 5;

    private Context context;
    private OnExpiration onExpLicence;
    private OnInfoLoaded onLoadedLicence;
    /**
     * In-memory licence list; replaced as a whole after a download, and getInfosLicenceActivation
     * may add a trial entry to it.
     */
    private List<StructInfoLicence> listSil;
    /**
     * Bound to the main looper so worker threads hand results and callbacks to the UI thread.
     */
    private Handler handler;

    public ManageLicence(Context context) {
        this.context = context;

        listSil = new ArrayList<>();

        // Must exist before loadInfosLicence, which may start a download that posts through it.
        handler = new Handler(Looper.getMainLooper());
        loadInfosLicence();
    }

    public void setOnExpLicence(OnExpiration onexpLicence) {
        // Registering a listener re-runs the expiry check, because the check made in the
        // constructor ran with no listener set and so reported nothing.
        this.onExpLicence = onexpLicence;
        if (onExpLicence != null)
            controleExpiration();
    }

    public void setOnInfoLoaded(OnInfoLoaded onLoadedLicence) {
        this.onLoadedLicence = onLoadedLicence;
    }

    public void sendUpdateEmailTransfert(final String email, final String lang, final OnTransferRequest callBack) {
        sendUpdateEmailTransfert(email, lang, callBack, false);
    }

    /**
     * With isTransfert true the same thread first updates the email and then asks for the
     * transfer, but only if the update returned HTTP 200.
     */
    public void sendUpdateEmailTransfert(final String email, final String lang, final OnTransferRequest callBack, final boolean isTransfert) {
        TransferRequest request = new TransferRequest(email, lang, isTransfert, true, callBack);
        request.start();
    }

    public void sendTransfertRequest(final String email, final String lang, final OnTransferRequest callBack) {
        // Transfer only: the email update step is skipped and the given address is sent as is.
        TransferRequest request = new TransferRequest(email, lang, true, false, callBack);
        request.start();
    }

    /**
     * Reloads from preferences only; no download and no expiry check.
     */
    public void loadInfoLicenceLocal() {
        String data = SharedInfosPrefs.getData(KEY_LICENCE, context, null);
        loadInfoLicenceDatas(data);
    }

    /**
     * Null means nothing is stored, and the current list is then kept. Saved data ends with a
     * separator, e.g. "A>B>", and String.split drops trailing empty strings, so it yields two
     * entries.
     */
    private void loadInfoLicenceDatas(String data) {
        if (data != null) {
            listSil.clear();
            String[] split = data.split(Pattern.quote(SEP_LICENCES));
            for (String d : split) {
                StructInfoLicence soft = new StructInfoLicence(d);
                listSil.add(soft);
            }
        }
    }

    private void loadInfosLicence() {
        String data = SharedInfosPrefs.getData(KEY_LICENCE, context, null);
        loadInfoLicenceDatas(data);

        long delay = SharedInfosPrefs.getDataLong(KEY_LICENCE_CONTROLE, context, 0);
        // Downloads when nothing is stored or the last successful download is more than one day
        // old; a missing control time reads as 0, so a first run always downloads. Otherwise the
        // stored list is used and only expiry is checked.
        if (data == null || (GestionDate.getTimeToday() - delay) > MIN_TIME_CONTROL_LICENCE) {
            downloadLicence(true);
        } else {
            controleExpiration();
        }
    }

    /**
     * Each licence is followed by ">", the last one included, which matches the split in
     * loadInfoLicenceDatas.
     */
    private void saveInfosLicences(List<StructInfoLicence> _listInfosLicence) {
        String data = "";
        Iterator<StructInfoLicence> it = _listInfosLicence.iterator();
        while (it.hasNext()) {
            StructInfoLicence info = it.next();
            data += info.getDatasForSave() + SEP_LICENCES;
        }
        SharedInfosPrefs.setData(KEY_LICENCE, data, context);
    }

    /**
     * Only subscriptions are checked, and only while still unexpired. TimeUnit conversion
     * truncates, so 3.5 days left becomes 3, which is within five, and onExpiration(3) is called;
     * 6.2 days becomes 6 and nothing is sent.
     */
    private void controleExpiration() {
        StructInfoLicence infos = getInfosLicenceActivation();
        if (onExpLicence != null && infos != null && infos.gettActivation().isAbo()) {
            long diffExp = infos.getDate_expiration() - GestionDate.getTimeToday();
            if (diffExp > 0) {
                long nbDayValid = TimeUnit.DAYS.convert(diffExp, TimeUnit.MILLISECONDS);
                GestionLog.log("nbDayValid = " + nbDayValid);
                if (nbDayValid <= NB_DAY_SEND_INFO)
                    onExpLicence.onExpiration((int) nbDayValid);
            }
        }
    }

    /**
     * Returns the first licence whose type is an activation type; if there is none, builds a trial
     * licence while within 30 days of the stored start time.
     */
    public StructInfoLicence getInfosLicenceActivation() {
        StructInfoLicence infos = null;
        Iterator<StructInfoLicence> it = listSil.iterator();
        while (it.hasNext()) {
            StructInfoLicence imf = it.next();
            if (imf.gettActivation().isActivationTab()) {
                infos = imf;
                break;
            }
        }

        if (infos == null) {
            // The start time is written by the first call that finds no activation licence and is
            // kept afterwards, so the trial window counts from that call.
            long timeActivate = SharedInfosPrefs.getDataLong(KEY_INSTALL_TIME_APP, context, 0, true);
            if (timeActivate == 0) {
                timeActivate = GestionDate.getTimeToday();
                SharedInfosPrefs.setDataLong(KEY_INSTALL_TIME_APP, timeActivate, context, true);
            }

            // Example: start time at day 0 and today at day 10 gives a trial that expires at day
            // 30; from day 30 on null is returned, and the checks below treat the device as
            // unlicensed.
            if ((GestionDate.getTimeToday() - timeActivate) < MAX_TIME_AUTO_DEMO) {
                infos = new StructInfoLicence();
                infos.settActivation(StructInfoLicence.TActivation.taDemo);
                infos.setDate_activation(timeActivate);
                infos.setDate_expiration(timeActivate + MAX_TIME_AUTO_DEMO);
                infos.setCan_transfert(false);
                infos.setName("Facilotab Découverte");

                // Adding the trial entry to listSil lets later scans such as hasAccessAllComp see
                // it.
                listSil.add(infos);
            }
        }

        return infos;
    }

    public List<StructInfoLicence> getLicencesGames() {
        // A new list, but it holds the same licence objects as listSil.
        List<StructInfoLicence> listInfos = new ArrayList<StructInfoLicence>();
        Iterator<StructInfoLicence> it = listSil.iterator();
        while (it.hasNext()) {
            StructInfoLicence infos = it.next();
            if (infos.gettActivation().isGames())
                listInfos.add(infos);
        }
        return listInfos;
    }

    public boolean isActivationPro() {
        boolean ret = false;

        StructInfoLicence infos = getInfosLicenceActivation();
        if (infos != null) {
            ret = infos.gettActivation().isPro();
        }

        return ret;
    }

    public boolean canActivationTransfer() {
        boolean ret = false;

        StructInfoLicence infos = getInfosLicenceActivation();
        if (infos != null) {
            ret = infos.isCan_transfert();
        }

        return ret;
    }

    public boolean activLicenceActivation() {
        return activLicenceActivation(false);
    }

    public boolean activLicenceActivation(boolean isExcludedDemo) {
        boolean ret = false;

        StructInfoLicence infos = getInfosLicenceActivation();
        if (infos != null) {
            boolean abo = infos.gettActivation().isAbo();
            // Non-subscription licences are active with no date check; a subscription stays active
            // up to and including its expiry time. With isExcludedDemo the demo type is refused
            // even when otherwise valid.
            if (!abo || (infos.getDate_expiration() - GestionDate.getTimeToday()) >= 0) {
                if (!isExcludedDemo || !infos.gettActivation().isDemo())
                    ret = true;
            }
        }

        return ret;
    }

    public boolean isDemoSoonExpired() {
        boolean ret = false;
        StructInfoLicence infos = getInfosLicenceActivation();
        if (infos != null && infos.gettActivation().isDemo() && infos.is_activated()) {
            // Compared to 7 days, a wider window than the five days used by controleExpiration.
            ret = (infos.getNbDayExpiration() <= 7);
        }
        return ret;
    }

    public List<StructInfoLicence> getLicences() {
        // Returns the live list, so callers see later replacements and their own changes alter it.
        return listSil;
    }

    public boolean hasAccessCompV6() {
        boolean ret = false;

        // Needs an active activation licence, then any licence in the list whose type grants this
        // component.
        if (activLicenceActivation()) {
            Iterator<StructInfoLicence> it = listSil.iterator();
            while (it.hasNext()) {
                StructInfoLicence info = it.next();
                if (info.gettActivation().isActiveCompV6()) {
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }

    public boolean hasAccessAllComp() {
        boolean ret = false;

        if (activLicenceActivation()) {
            StructInfoLicence infos = getInfosLicenceActivation();
            boolean abo = infos.gettActivation().isAbo();
            // A subscription grants every component. Otherwise each held licence type is removed
            // from the component list for the pro or non-pro range, and access is granted only
            // when nothing remains; e.g. three components with licences for two of them leaves
            // one, so false.
            if (!abo) {
                // Vérifier si toutes les composantes sont comprises dans les autres licences
                List<StructInfoLicence.TActivation> listComp = StructInfoLicence.TActivation.getListComp(infos.gettActivation().isPro());
                Iterator<StructInfoLicence> it = listSil.iterator();
                while (it.hasNext()) {
                    StructInfoLicence info = it.next();
                    listComp.remove(info.gettActivation());
                }
                ret = listComp.size() == 0;
            } else
                ret = abo;
        }

        return ret;
    }

    /**
     * L'impression est toujours autorisée
     */
    public boolean canPrint() {
        boolean ret = true;

        return ret;
    }

    /**
     * Non-null while a download runs; downloadLicence starts nothing while it is set.
     */
    private DownloadLicence downloadLicenceThread = null;

    public void downloadLicence(boolean isControleExpiration) {
        if (downloadLicenceThread == null) {
            downloadLicenceThread = new DownloadLicence(isControleExpiration);
            downloadLicenceThread.start();
        }
    }

    private class DownloadLicence extends Thread {
        private boolean isControleExpiration;

        public DownloadLicence(boolean isControleExpiration) {
            this.isControleExpiration = isControleExpiration;
        }

        public void run() {
            try {
                // Device identifiers sent to the web service to fetch this device's licences.
                String ID = SystemInfos.getSerial(context);
                String MAC = SystemInfos.getAddressMacFromNetwork(context);
                InputStream is = GestionWS.loadLicenceInfo(ID, MAC);
                if (is != null) {
                    ParserXMLLicence parser = new ParserXMLLicence();
                    List<StructInfoLicence> listInfoLicence = new ArrayList<StructInfoLicence>();
                    // The list is saved, timestamped and swapped in only when parsing succeeds; on
                    // failure the previous list and control time stay, so the next start downloads
                    // again.
                    boolean ret = parser.readerXML(is, listInfoLicence);
                    if (ret) {
                        saveInfosLicences(listInfoLicence);
                        SharedInfosPrefs.setDataLong(KEY_LICENCE_CONTROLE, GestionDate.getTimeToday(), context);
                        // listSil is replaced on the main thread, and the listener then gets the
                        // recomputed activation licence.
                        handler.post(new Runnable() {
                            public void run() {
                                listSil.clear();
                                listSil.addAll(listInfoLicence);
                                if (onLoadedLicence != null)
                                    onLoadedLicence.onInfoLoaded(getInfosLicenceActivation());
                            }
                        });
                        StructInfoLicence infos = getInfosLicenceActivation();
                        if (infos != null && infos.getEmail().length() == 0 && onExpLicence != null) {
                            onExpLicence.onNeedEmailActivation();
                        }
                    }
                } else if (onLoadedLicence != null && getInfosLicenceActivation() == null) {
                    handler.post(new Runnable() {
                        public void run() {
                            onLoadedLicence.onInfoLoaded(null);
                        }
                    });
                }

                // Runs on this worker thread, so onExpiration is called from it rather than from
                // the main thread.
                if (isControleExpiration)
                    controleExpiration();
            } catch (Exception ex) {
                GestionLog.logError("ManageLicence.DownloadLicence.run : " + ex.getMessage());
            }

            // Cleared even after an exception, so a later downloadLicence call can start a new
            // download.
            downloadLicenceThread = null;
        }
    }

    /**
     * Demander le transfert de la tablette vers une autre
     */
    private class TransferRequest extends Thread {
        private boolean startTransfert;
        private boolean isUpdateEmail;
        private OnTransferRequest onTransferRequest;
        private String lang;
        private String emailTransfer;

        public TransferRequest(String emailTransfer, String lang, boolean startTransfert, boolean isUpdateEmail, OnTransferRequest iOnTransferRequest) {
            this.startTransfert = startTransfert;
            this.isUpdateEmail = isUpdateEmail;
            this.emailTransfer = emailTransfer;
            this.lang = lang;
            this.onTransferRequest = iOnTransferRequest;
        }

        public void run() {
            try {
                // Mise à jour de l'adresse email
                if (isUpdateEmail && emailTransfer != null && emailTransfer.length() > 0) {
                    sendUpdateEmailStart();

                    String id = SystemInfos.getIdentificationFacilotab(context);
                    int status = GestionWS.sendTransfertTabRequest(context, id, this.emailTransfer, lang, false, true);
                    sendUpdateEmailFinish(status);

                    // A non-200 status clears the address, which makes the transfer step below
                    // skip; on success the new address is set on the in-memory activation licence
                    // only, with no write to preferences.
                    if (status != HttpURLConnection.HTTP_OK) {
                        emailTransfer = null;
                    } else {
                        StructInfoLicence sil = getInfosLicenceActivation();
                        if (sil != null) {
                            sil.setEmail(emailTransfer);
                        }
                    }
                }

                if (startTransfert && emailTransfer != null && emailTransfer.length() > 0) {
                    // Envoie de la demande de transfert
                    sendStartTransfert();

                    String id = SystemInfos.getIdentificationFacilotab(context);
                    int status = GestionWS.sendTransfertTabRequest(context, id, this.emailTransfer, lang, true, false);
                    sendFinishTransfert(status);
                }
            } catch (Exception ex) {
                GestionLog.logError("ManageLicence.TransferRequest.run : " + ex.getMessage());
            }
        }

        /**
         * Each of these helpers posts its callback to the main thread and does nothing when no
         * callback was given.
         */
        private void sendUpdateEmailStart() {
            if (onTransferRequest != null) {
                handler.post(new Runnable() {
                    public void run() {
                        onTransferRequest.onUpdateEmailStart();
                    }
                });
            }
        }

        private void sendUpdateEmailFinish(final int _status) {
            if (onTransferRequest != null) {
                handler.post(new Runnable() {
                    public void run() {
                        onTransferRequest.onUpdateEmailFinish(_status);
                    }
                });
            }
        }

        private void sendStartTransfert() {
            if (onTransferRequest != null) {
                handler.post(new Runnable() {
                    public void run() {
                        onTransferRequest.onTransferStart();
                    }
                });
            }
        }

        private void sendFinishTransfert(final int _status) {
            if (onTransferRequest != null) {
                handler.post(new Runnable() {
                    public void run() {
                        onTransferRequest.onTransferFinish(_status);
                    }
                });
            }
        }
    }
}
