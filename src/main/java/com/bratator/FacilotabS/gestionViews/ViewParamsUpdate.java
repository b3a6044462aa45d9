/*
 * Shows the update status on a settings screen: an APK download in progress, an update waiting to
 * install, a retry after a lack of storage, or the installed state, along with a panel that asks
 * for accessibility activation or a Gmail account. prepareInteraction must run first to bind the
 * widgets and attach the listeners. prepareActionView then fills the screen through initDatasView
 * and, when ManagerPackageInfo.isCdipInstall is true, starts a one-second refresh loop that
 * hideView cancels. The fields anyMaj, isBeta, touchCount and rStartUpdate carry state between the
 * refresh passes, the countdown runnable and the touch handlers.
 */
package com.bratator.FacilotabS.gestionViews;

import android.accounts.Account;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.Mail.Gmail.GestionApiGmail;
import com.bratator.FacilotabS.util.StructFacilotab;
import com.bratator.utils.GestionLog;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.Storage.ManageDisk;
import com.bratator.utils.StructInfoDownload;

import java.io.File;

public class ViewParamsUpdate implements InterfaceViews {

	private ManagerInterface mi = null;
	private ManagerInterface miParams = null;

	/**
	 * Length of the automatic-install countdown in one-second ticks; RStartUpdate takes one off
	 * per tick, so the install starts about 15 seconds after the countdown is posted.
	 */
	private static int TIME_AUTO_START_MAJ = 15;//15 secondes
	/**
	 * Delay in milliseconds between two passes of RRefreshViewDatas.
	 */
	private static int TIME_REFRESH_DATA_VIEW = 1000;//1 seconde

	private View viewParamsUpdate = null;

	private TextView tv_update = null;
    private TextView tv_end_add_account = null;
	private Button btn_update = null;
	private Button btn_acc_activ = null;
	private LinearLayout ll_info_download = null;
    private LinearLayout ll_accessibility_activation = null;
	private TextView tv_info_download = null;
	private TextView tv_info_acc_activ = null;
	private ProgressBar pb_info_download = null;
	private CheckBox cb_auto_install = null;

	/**
	 * Counts taps on tv_update; it goes back to 0 in prepareActionView, on reaching TOUCH_MAX, or
	 * after 20 seconds without a tap.
	 */
	private int touchCount = 0;
	/**
	 * Set to true by the hidden tap sequence and passed on to launchInstallMaj and launchCheckMaj;
	 * only prepareActionView sets it back to false.
	 */
	private boolean isBeta = false;
	/**
	 * Set by initDatasView only in its installed-state branches; when true, the update button
	 * shows news or opens the updates URL instead of installing.
	 */
	private boolean anyMaj = false;
	//handler view
	private Handler handlerView = new Handler();
	private Runnable rRefreshViewShowData = new RRefreshViewDatas();
	/**
	 * Non-null only while a countdown is pending, which stops the repeated initDatasView passes
	 * from starting a second countdown.
	 */
	private RStartUpdate rStartUpdate = null;

    private boolean interactionLoaded = false;

	public ViewParamsUpdate(ManagerInterface mi, ManagerInterface miParams) {
		this.mi = mi;
		this.miParams = miParams;
	}

	public boolean hasInteractionLoaded(){
		return interactionLoaded;
	}

	/**
	 * Any exception, such as a widget missing from the layout, is logged and leaves
	 * interactionLoaded false, so callers get false back.
	 */
	public boolean prepareInteraction() {
		try {
			viewParamsUpdate = miParams.getView(ManagerInterface.TShowView.tsvParamsUpdate);
			tv_update = (TextView) viewParamsUpdate.findViewById(R.id.tv_update);
            tv_end_add_account = (TextView) viewParamsUpdate.findViewById(R.id.tv_end_add_account);
			btn_update = (Button) viewParamsUpdate.findViewById(R.id.btn_update);
			btn_acc_activ = (Button) viewParamsUpdate.findViewById(R.id.btn_acc_activ);
			ll_info_download = (LinearLayout) viewParamsUpdate.findViewById(R.id.ll_info_download);
            ll_accessibility_activation = (LinearLayout) viewParamsUpdate.findViewById(R.id.ll_accessibility_activation);
			tv_info_download = (TextView) viewParamsUpdate.findViewById(R.id.tv_info_download);
			tv_info_acc_activ = (TextView) viewParamsUpdate.findViewById(R.id.tv_info_acc_activ);
			pb_info_download = (ProgressBar) viewParamsUpdate.findViewById(R.id.pb_info_download);
			// Scale 0 to 100 to match StructInfoDownload.getCurrentPercent.
			pb_info_download.setMax(100);
			cb_auto_install = (CheckBox) viewParamsUpdate.findViewById(R.id.cb_auto_install);
			cb_auto_install.setOnCheckedChangeListener(new CheckedBoxActiveInstallChange());
			// The auto-install option is shown only when StructFacilotab.isSettingsSystemAccess
			// reports true.
			cb_auto_install.setVisibility(StructFacilotab.isSettingsSystemAccess(miParams.getContextInterface()) ? View.VISIBLE : View.GONE);
			btn_update.setOnTouchListener(new BtnTouchUpdate());
			btn_acc_activ.setOnTouchListener(new BtnTouchAccessibilityInstallation());
			tv_update.setOnTouchListener(new TouchTvUpdate());

			interactionLoaded = true;

			//appliquer les parametres concernant l'interface
			onChangeInterfaceParams();

		} catch (Exception e) {
			GestionLog.logError("Error ViewParamsUpdate.prepareInteraction : " + e.getMessage());
		}
		return interactionLoaded;
	}

	/**
	 * Needs a successful prepareInteraction first, because it uses cb_auto_install directly.
	 */
	public boolean prepareActionView() {
		touchCount = 0;
		isBeta = false;
		// With no stored preference, auto-install defaults to checked.
		cb_auto_install.setChecked(SharedInfosPrefs.getDataBoolean("install_auto", miParams.getActivityMain(), true));

		// Read before initDatasView so the choice to keep polling uses the pending-update state at
		// entry.
		boolean bPhaseNewAnHour = StructFacilotab.majExist(miParams.getContextInterface());

		initDatasView();

		if(ManagerPackageInfo.isCdipInstall(miParams.getContextInterface())){
			// Polling stops only when the new-account phase is on and an update is pending, since
			// the countdown started by initDatasView takes over. Removing the callback before
			// posting keeps a single refresh queued.
			if(!SharedInfosPrefs.getDataBoolean("KEY_PHASE_NEW_ACCOUNT", miParams.getActivityMain(), false) || !bPhaseNewAnHour) {
				handlerView.removeCallbacks(rRefreshViewShowData);
				handlerView.postDelayed(rRefreshViewShowData, TIME_REFRESH_DATA_VIEW);
			}
		}
		return true;
	}

	/**
	* Pour vider les callback liées à la vue
	*/
	public void hideView(){
		//netoyage des objet pouvant etre relancés après un changement de vue
		handlerView.removeCallbacks(rRefreshViewShowData);
		// Cleared to null so the next initDatasView can start a fresh countdown from 15.
		if(rStartUpdate != null) {
			handlerView.removeCallbacks(rStartUpdate);
			rStartUpdate = null;
		}
	}

    /**
     * Pour appliquer les traductions
     */
    public void onChangeLanguage(){
        btn_update.setText(R.string.btn_update);
        cb_auto_install.setText(R.string.txt_cb_auto_install);
    }

	/**
	 * Pour ajuster l'interface en fonction de la licence / pref
	 */
	@Override
	public void onChangeInterfaceParams() {
		// Guard against widgets not yet bound; no settings are applied past it.
		if(!hasInteractionLoaded())
			return;
	}

	/**
	 * The branches are tried in order: download in progress, pending update, storage marker file,
	 * installed. The new-account block below then adjusts the result.
	 */
	private void initDatasView(){
		anyMaj = false;
        ll_accessibility_activation.setVisibility(View.GONE);
        tv_update.setVisibility(View.VISIBLE);
		// The existence of this marker file selects the retry-for-lack-of-space message.
		File fileFullRemovable = ManageDisk.getFile(miParams.getContextInterface(), "enoughSpaceMaj.txt", null, ManageDisk.TFolder.tfDefault);
		if(ManagerPackageInfo.isCdipInstall(miParams.getContextInterface())) {
			// A running download wins over every other state: progress is shown and the update
			// button is hidden.
			if (updateInfoDownload())
				btn_update.setVisibility(View.GONE);
			else if (StructFacilotab.majExist(miParams.getContextInterface())) {
                tv_info_acc_activ.setText(R.string.txt_access_activation);
                btn_acc_activ.setText(R.string.btn_access_activation);
                // Tag 0 makes the accessibility button launch the accessibility installation. The
                // visibility and tag set here last only in the new-account phase, because the
                // Gmail branch below overwrites both.
                ll_accessibility_activation.setTag(0);
                ll_accessibility_activation.setVisibility(StructFacilotab.needAccessibilityInstallation(miParams.getContextInterface()) ? View.VISIBLE : View.GONE);
				tv_update.setText(miParams.getStringFromId(R.string.txt_info_update_in_progress));
				btn_update.setText(miParams.getStringFromId(R.string.btn_update));
				btn_update.setVisibility(View.VISIBLE);
			} else if (fileFullRemovable.exists()) {
				tv_update.setText(miParams.getStringFromId(R.string.txt_info_enough_space_maj));
				btn_update.setText(miParams.getStringFromId(R.string.btn_retry_update));
				btn_update.setVisibility(View.VISIBLE);
			} else {
                anyMaj = true;
                tv_info_acc_activ.setText(R.string.txt_access_activation);
                btn_acc_activ.setText(R.string.btn_access_activation);
                ll_accessibility_activation.setTag(0);
                ll_accessibility_activation.setVisibility(StructFacilotab.needAccessibilityInstallation(miParams.getContextInterface()) ? View.VISIBLE : View.GONE);
				tv_update.setText(miParams.getStringFromId(R.string.txt_info_update_installed));
				btn_update.setVisibility(View.VISIBLE);
				btn_update.setText(R.string.txt_btn_info_update);
			}
		}else if (StructFacilotab.majExist(miParams.getContextInterface())) {
			tv_update.setText(miParams.getStringFromId(R.string.txt_info_update_in_progress));
			btn_update.setText(miParams.getStringFromId(R.string.btn_update));
			btn_update.setVisibility(View.VISIBLE);
		} else {
            anyMaj = true;
            ll_accessibility_activation.setVisibility(View.GONE);
			tv_update.setText(miParams.getStringFromId(R.string.txt_info_update_installed));
			btn_update.setVisibility(View.VISIBLE);
			btn_update.setText(R.string.txt_btn_info_update);
			ll_info_download.setVisibility(View.GONE);
		}
        if(SharedInfosPrefs.getDataBoolean("KEY_PHASE_NEW_ACCOUNT", miParams.getActivityMain(), false)){
            tv_end_add_account.setVisibility(View.VISIBLE);
            tv_end_add_account.setText(R.string.txt_recommandation);
            // When already up to date, the new-account recommendation replaces the update text and
            // button.
            if(anyMaj){
                tv_update.setVisibility(View.GONE);
                btn_update.setVisibility(View.GONE);
            }else if(rStartUpdate == null && StructFacilotab.majExist(miParams.getContextInterface())){
                //lancer un compteur avant de lancer la maj automatiquement
                rStartUpdate = new RStartUpdate(TIME_AUTO_START_MAJ);
                // The label starts at 15 and the first tick runs one second later.
                btn_update.setText(mi.getFormatString(miParams.getStringFromId(R.string.btn_update_time), TIME_AUTO_START_MAJ));
                handlerView.postDelayed(rStartUpdate, 1000);
            }
        }else {
            //tester si l'utilisateur est tjr connecté avec Gmail
            GestionApiGmail gestionApiGmail = new GestionApiGmail(miParams.getActivityMain(), null);
            Account[] accounts = gestionApiGmail.getmCredential().getAllAccounts();
            ll_accessibility_activation.setVisibility(accounts == null || accounts.length <= 0 ? View.VISIBLE : View.GONE);
            ll_accessibility_activation.setTag(1);
            tv_info_acc_activ.setText(R.string.msg_need_gmail_update);
            btn_acc_activ.setText(R.string.btn_add_new_account);
            tv_end_add_account.setVisibility(View.GONE);
        }
	}
	/**
	 * Reads the progress stored under "MAJ_APK" and returns true while loadInfoProgress reports a
	 * download.
	 */
	private boolean updateInfoDownload(){
		boolean isDownloading = false;
		StructInfoDownload infoInstallApk = new StructInfoDownload(miParams.getActivityMain(), "MAJ_APK");
		if(infoInstallApk.loadInfoProgress()){
			isDownloading = true;
			tv_update.setVisibility(View.GONE);
			ll_info_download.setVisibility(View.VISIBLE);
			pb_info_download.setProgress(infoInstallApk.getCurrentPercent());
			tv_info_download.setText(mi.getFormatString(miParams.getStringFromId(R.string.txt_info_update_in_download), infoInstallApk.getName()));
		} else {
			tv_update.setVisibility(View.VISIBLE);
			ll_info_download.setVisibility(View.GONE);
		}
		return isDownloading;
	}

	@Override
	public boolean setDataView(DatasView... datasArgs){
		return true;
	}

	private class RStartUpdate implements Runnable{

		private int timeBeforeStart;

		public RStartUpdate(int time) {
			this.timeBeforeStart = time;
		}

		@Override
		public void run() {
			// Decrements before testing: with a start of 15, runs 1 to 14 show 14 down to 1, and
			// the 15th run reaches 0 and installs.
			if(--timeBeforeStart > 0){
				btn_update.setText(mi.getFormatString(miParams.getStringFromId(R.string.btn_update_time), timeBeforeStart));
				handlerView.postDelayed(this, 1000);
			}else{
				// Cleared before the launch so that a later refresh pass may start a new
				// countdown.
				rStartUpdate = null;
				miParams.getFacilotab().launchInstallMaj(isBeta);
			}
		}
	}

	private class RRefreshViewDatas implements Runnable{

		@Override
		public void run() {
			// Same check as in prepareActionView; the runnable posts itself again until the
			// new-account countdown case applies.
			boolean bPhaseNewAnHour = StructFacilotab.majExist(miParams.getContextInterface());
			initDatasView();

			if(!SharedInfosPrefs.getDataBoolean("KEY_PHASE_NEW_ACCOUNT", miParams.getActivityMain(), false) || !bPhaseNewAnHour) {
				handlerView.removeCallbacks(rRefreshViewShowData);
				handlerView.postDelayed(rRefreshViewShowData, TIME_REFRESH_DATA_VIEW);
			}
		}
	}

	private class CheckedBoxActiveInstallChange implements CheckBox.OnCheckedChangeListener{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			try{
				// Saved in the preferences and pushed to StructFacilotab, so the choice survives
				// the next prepareActionView.
				SharedInfosPrefs.setDataBoolean("install_auto", isChecked, miParams.getActivityMain());
				StructFacilotab.setCanInstallAuto(isChecked, miParams.getContextInterface());

			}catch (Exception e) {
				GestionLog.logError("Error ViewParamsUpdate.CheckedBoxActiveInstallChange.onCheckedChanged: " + e.getMessage());
			}
		}
	}

	private class BtnTouchUpdate implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent motionEvent) {
			// Only ACTION_DOWN is handled and consumed; any other action returns false and goes to
			// the default handling.
			if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				try {
					// Up to date: with an active licence and news available, the news view opens;
					// otherwise the updates URL opens.
					if(anyMaj){
                        //si la licence est activée, lance la vue "ViewNewsUpdate" pour voir si il y a une nouvelle version
                        if (mi.getFacilotab().getManageLicence().activLicenceActivation(true) && miParams.getFacilotab().existNewsUpdate(false)) {
                            mi.showView(ManagerInterface.TShowView.tsvNewsUpdate, new DatasView(ViewNewsUpdate.TDataView.tdvMostRecent));
                        } else {
                            boolean isActivLicence = miParams.getFacilotab().getManageLicence().activLicenceActivation();
                            String url = mi.getStringFromId(R.string.url_updates);
                            url = mi.getFormatString(url, "GooglePlay");
                            // With an active licence the URL opens in the account's web package,
                            // otherwise in Chrome.
                            ManagerPackageInfo.launchUrl(url, isActivLicence ? miParams.getAccountCurrent().getParams().getParamsPerso().getPackageWeb() : "com.android.chrome", miParams.getContextInterface(), miParams.getManagerAnalytics());
                        }

					}else
						miParams.getFacilotab().launchInstallMaj(isBeta);

				}catch (Exception e) {
					GestionLog.logError("Error ViewParamsUpdate.BtnTouchUpdate.onTouch: " + e.getMessage());
				}
				return true;
			}
			return false;
		}
	}

	private class BtnTouchAccessibilityInstallation implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent motionEvent) {
			if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				try {
                    // A null tag or tag 0 runs the accessibility installation; tag 1, set by the
                    // Gmail branch, opens the market page.
                    if(ll_accessibility_activation.getTag() == null || (int)ll_accessibility_activation.getTag() == 0)
					    miParams.getFacilotab().launchAccessibilityInstallation();
					else
                        ManagerPackageInfo.openMarketApps("com.bratator.FacilotabS.market", miParams.getActivityMain(), miParams.getFacilotab().getManagerAnalytics());

				}catch (Exception e) {
					GestionLog.logError("Error ViewParamsUpdate.BtnTouchAccessibilityInstallation.onTouch: " + e.getMessage());
				}
				return true;
			}
			return false;
		}
	}

	/**
	 * Lancera l'appel au service de maj apres  du touch sur le texte "Derniere..."
	 */
	private class TouchTvUpdate implements View.OnTouchListener {

		/**
		 * Window in milliseconds in which the next tap must come before the count is reset.
		 */
		private final int TIME_DELAY = 1000 * 20;//20 secondes
		private final int TOUCH_MAX = 5;
		private Handler handler = new Handler();
		private final Runnable rResetNbTouch = new Runnable() {
			@Override
			public void run() {
				touchCount = 0;
			}
		};

		@Override
		public boolean onTouch(View v, MotionEvent motionEvent) {
			if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				try {
					touchCount++;

					// Each tap cancels the pending reset. Five taps, each within 20 seconds of the
					// one before, reach TOUCH_MAX and start a beta update check; a longer pause
					// resets the count to 0.
					handler.removeCallbacks(rResetNbTouch);
					if (touchCount >= TOUCH_MAX) {
						touchCount = 0;
						// Stays true after the check, so later installs from the update button or
						// the countdown also use beta until prepareActionView runs again.
						isBeta = true;
						miParams.getFacilotab().launchCheckMaj(isBeta);
					}else
						handler.postDelayed(rResetNbTouch, TIME_DELAY);
				}catch (Exception e) {
					GestionLog.logError("Error ViewParamsUpdate.TouchTvUpdate.onTouch: " + e.getMessage());
				}
				return true;
			}
			return false;
		}
	}

}
