/*
 * Fills a licence settings screen from the current activation record and turns each tapped row
 * into an action. prepareInteraction must run first: it binds the widgets, builds the row adapter
 * with an OnEventBtnLicence listener and fetches the ManageLicence. prepareActionView then calls
 * prepareInterface, which picks the title, texts and action rows for the activation type and hands
 * the rows to the adapter, and it also sets up the stats checkbox. Row taps open web pages, in-app
 * purchase views or the code-entry screen. The reinstall check runs on a worker thread that stores
 * its attempt time in shared preferences and posts its results back through the main-thread
 * handler, which also drives polling after code entry.
 */
package com.bratator.FacilotabS.gestionViews;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.utils.FireBase.ManagerCrashlytics;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.GestionWS;
import com.bratator.utils.Licence.InAppBilling.ControlInAppBilling;
import com.bratator.utils.Licence.ManageLicence;
import com.bratator.utils.Licence.StructInfoLicence;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.SystemInfos;
import com.bratator.utils.language.LanguageManager;

import java.util.ArrayList;
import java.util.HashMap;

public class ViewParamsLicenceInfos implements InterfaceViews
{
	/**
	 * Preference key for the time of the last reinstall check that ended valid or pending.
	 * canTryReinstall and actionReinstall read it, and ControlValidInstall writes it. After an
	 * error it is reset to 0, so the next attempt is allowed at once.
	 */
	private static final String KEY_LAST_TRY_VALID_INSTALL = "KEY_LAST_TRY_VALID_INSTALL";
	/**
	 * miParams supplies strings, account data, messages and the activity; miParamsLicence only
	 * supplies the inflated view; miGlobal shows other views and reaches in-app billing.
	 */
	private ManagerInterface miParams = null;
	private ManagerInterface miGlobal = null;
	private ManagerInterface miParamsLicence = null;
	private View viewParamsLicence = null;
	private TextView tv_title = null;
	private TextView tv_description = null;
	private TextView tv_expiration = null;
	private TextView tv_subscriptions = null;
	private ListView lv_actions_licence = null;
	private CheckBox cb_valid_collect_stats = null;
	private ManageLicence manageLicence = null;
	/**
	 * Bound to the main looper in prepareInteraction. ControlValidInstall uses it to post UI work
	 * from its worker thread, and RControlBackFacilotab uses it to reschedule itself.
	 */
	private Handler handler = null;
	private CustomArrayAdapterParamsLicence caapl = null;
	/**
	 * Non-null while a validation thread is running. actionReinstall ignores taps until that
	 * thread's run() sets it back to null.
	 */
	private ControlValidInstall controlValidInstall = null;
	/**
	 * Becomes true only after every widget is bound and the adapter is attached. If any lookup
	 * throws, it stays false and prepareInteraction reports failure.
	 */
	private boolean interactionLoaded = false;

	public ViewParamsLicenceInfos(ManagerInterface miParams, ManagerInterface miParamsLicence, ManagerInterface miGlobal)
	{
		this.miParams = miParams;
		this.miParamsLicence = miParamsLicence;
		this.miGlobal = miGlobal;
	}

	@Override
	public boolean setDataView(DatasView... datas) {
		return true;
	}

	@Override
	public boolean hasInteractionLoaded() {
		return interactionLoaded;
	}

	@Override
	public boolean prepareInteraction()
	{
		try
		{
			handler = new Handler(Looper.getMainLooper());
			viewParamsLicence = miParamsLicence.getView(ManagerInterface.TShowView.tsvParamsLicenceInfos);
			tv_title = viewParamsLicence.findViewById(R.id.tv_title);
			tv_expiration = viewParamsLicence.findViewById(R.id.tv_expiration);
			tv_description = viewParamsLicence.findViewById(R.id.tv_description);
			tv_subscriptions = viewParamsLicence.findViewById(R.id.tv_subscriptions);
			// The subscriptions line is an HTML template with the link label formatted into it,
			// then parsed. onChangeLanguage repeats this step so the text follows a language
			// switch.
			tv_subscriptions.setText(Html.fromHtml(miParams.getFormatString(miParams.getStringFromId(R.string.html_txt_subscriptions), miParams.getStringFromId(R.string.txt_manage_subscriptions))));
			// The custom movement method opens the subscriptions page on any touch-down on this
			// text, not only on the link span.
			tv_subscriptions.setMovementMethod(new TextViewClickLink());
			lv_actions_licence = viewParamsLicence.findViewById(R.id.lv_actions_licence);
			cb_valid_collect_stats = viewParamsLicence.findViewById(R.id.cb_valid_collect_stats);
			// The adapter starts empty; prepareInterface fills it through loadList each time
			// prepareActionView runs.
			caapl = new CustomArrayAdapterParamsLicence(miParams.getContextInterface(), R.layout.item_params_licence,
					new ArrayList<CustomArrayAdapterParamsLicence.TItemLicence>(), miParams,
					new OnEventBtnLicence());
			manageLicence = miParams.getFacilotab().getManageLicence();
			lv_actions_licence.setAdapter(caapl);
			interactionLoaded = true;
			onChangeInterfaceParams();
		}
		catch(Exception e)
		{
			GestionLog.logError("Error ViewParamsLicenceInfos.prepareInteraction : " + e.getMessage());
		}
		return interactionLoaded;
	}

	@Override
	public boolean prepareActionView()
	{
		// Needs prepareInteraction to have succeeded first. Otherwise manageLicence and the
		// widgets are null, the exception is logged and false is returned. It is also re-run after
		// a reinstall result and after the launcher component is disabled, so the rows get
		// rebuilt.
		boolean retour = false;
		try{
			prepareInterface(manageLicence.getInfosLicenceActivation());
			// The checkbox is hidden only when both analytics and crash reporting are already
			// enabled; otherwise it is shown unchecked.
			boolean hasManageSubscription = miParams.getManagerAnalytics().isEnabledAnalytics()
					&& ManagerCrashlytics.isEnabledCrashlytics(miParams.getActivityMain());
			// The listener is removed before setChecked(false) so that the reset does not fire
			// setAcceptedCollectStats(false). It is attached again only after the reset.
			cb_valid_collect_stats.setOnCheckedChangeListener(null);
			cb_valid_collect_stats.setVisibility((hasManageSubscription)? View.GONE : View.VISIBLE);
			if(!hasManageSubscription)
			{
				cb_valid_collect_stats.setChecked(false);
				cb_valid_collect_stats.setOnCheckedChangeListener(new OnCheckedStatsChange());
			}

			retour = true;
		}catch(Exception e){
			GestionLog.logError("Error ViewParamsLicenceInfos.prepareActionView : " + e.getMessage());
		}
		return retour;
	}

	@Override
	public void onChangeLanguage()
	{
		try
		{
			tv_subscriptions.setText(Html.fromHtml(miParams.getFormatString(miParams.getStringFromId(R.string.html_txt_subscriptions), miParams.getStringFromId(R.string.txt_manage_subscriptions))));
		}
		catch(Exception e) {
			GestionLog.logError("ViewParamsLicenceInfos.onChangeLanguage : " + e.getMessage());
		}
	}

	@Override
	public void onChangeInterfaceParams(){
		hasInteractionLoaded();
	}

	@Override
	public void hideView() {}

	/**
	 * Rebuilds the row list from scratch on every call, and hides the subscriptions link first.
	 * For example, a non-transferred taPro licence without full component access yields the rows
	 * WriteCode and AccessUpgrade and the activation-date text. Its description is made INVISIBLE,
	 * so it keeps its layout space.
	 */
	private void prepareInterface(StructInfoLicence licence){
		ArrayList<CustomArrayAdapterParamsLicence.TItemLicence> listAction = new ArrayList<>();
		tv_subscriptions.setVisibility(View.GONE);
		if(licence != null) {
			tv_title.setText(licence.getName());
			// In every named activation type, a transferred licence shows the transferred message
			// and gains the AccessHomeAndroid row. The default branch shows the same message but
			// keeps the text INVISIBLE and adds no such row.
			switch(licence.gettActivation()) {
				case taPro:
					listAction.add(CustomArrayAdapterParamsLicence.TItemLicence.tiiWriteCode);
					tv_description.setText(R.string.txt_info_licence_pro);
					if(licence.is_transfered()) {
						tv_expiration.setVisibility(View.VISIBLE);
						tv_expiration.setText(miParams.getStringFromId(R.string.msg_licence_transfered));
						listAction.add(CustomArrayAdapterParamsLicence.TItemLicence.tiiAccessHomeAndroid);
					}
					else {
						tv_expiration.setVisibility(View.VISIBLE);
						tv_expiration.setText(miParams.getFormatString(miParams.getStringFromId(R.string.txt_activation_licence), GestionDate.getDateFormat(licence.getDate_activation(), miParams.getStringFromId(R.string.format_date_show))));
					}
					if(!manageLicence.hasAccessAllComp()) {
						tv_description.setVisibility(View.INVISIBLE);
						listAction.add(CustomArrayAdapterParamsLicence.TItemLicence.tiiAccessUpgrade);
					}
					else
						tv_description.setVisibility(View.VISIBLE);
				break;
				case taAboPro:
					listAction.add(CustomArrayAdapterParamsLicence.TItemLicence.tiiExtend);
					listAction.add(CustomArrayAdapterParamsLicence.TItemLicence.tiiWriteCode);
					tv_description.setVisibility(View.VISIBLE);
					tv_description.setText(R.string.txt_info_licence_pro);
					tv_expiration.setVisibility(View.VISIBLE);
					if(licence.is_transfered()) {
						tv_expiration.setText(miParams.getStringFromId(R.string.msg_licence_transfered));
						listAction.add(CustomArrayAdapterParamsLicence.TItemLicence.tiiAccessHomeAndroid);
					}
					else if(licence.getDate_expiration() >= GestionDate.getTimeToday())
						tv_expiration.setText(miParams.getFormatString(miParams.getStringFromId(R.string.txt_expire_licence), GestionDate.getDateFormat(licence.getDate_expiration(), miParams.getStringFromId(R.string.format_date_show))));
					else {
						tv_expiration.setText(miParams.getFormatString(miParams.getStringFromId(R.string.txt_expired_licence), GestionDate.getDateFormat(licence.getDate_expiration(), miParams.getStringFromId(R.string.format_date_show))));
						listAction.add(CustomArrayAdapterParamsLicence.TItemLicence.tiiFAQ);
					}
				break;
				case taStandard:
					listAction.add(CustomArrayAdapterParamsLicence.TItemLicence.tiiWriteCode);
					tv_description.setText(miParams.getStringFromId(R.string.txt_info_licence_standard));
					if(licence.is_transfered()) {
						tv_expiration.setVisibility(View.VISIBLE);
						tv_expiration.setText(miParams.getStringFromId(R.string.msg_licence_transfered));
						listAction.add(CustomArrayAdapterParamsLicence.TItemLicence.tiiAccessHomeAndroid);
					}
					else {
						tv_expiration.setVisibility(View.VISIBLE);
						// Unlike taPro, the taStandard activation date is formatted with the
						// locale taken from the current account's language.
						tv_expiration.setText(miParams.getFormatString(miParams.getStringFromId(R.string.txt_activation_licence), GestionDate.getDateFormat(licence.getDate_activation(), miParams.getStringFromId(R.string.format_date_show), LanguageManager.getLocalFromLocalStr(miParams.getAccountCurrent().getLangFacilotab()))));
					}
					if(!manageLicence.hasAccessAllComp()) {
						tv_description.setVisibility(View.INVISIBLE);
						listAction.add(CustomArrayAdapterParamsLicence.TItemLicence.tiiAccessUpgrade);
					}
					else
						tv_description.setVisibility(View.VISIBLE);
				break;
				case taAboStandard:
					listAction.add(CustomArrayAdapterParamsLicence.TItemLicence.tiiExtend);
					listAction.add(CustomArrayAdapterParamsLicence.TItemLicence.tiiWriteCode);
					tv_description.setVisibility(View.VISIBLE);
					tv_description.setText(miParams.getStringFromId(R.string.txt_info_licence_standard));
					tv_expiration.setVisibility(View.VISIBLE);
					if(licence.is_transfered()) {
						tv_expiration.setText(miParams.getStringFromId(R.string.msg_licence_transfered));
						listAction.add(CustomArrayAdapterParamsLicence.TItemLicence.tiiAccessHomeAndroid);
					}
					else if(licence.getDate_expiration() >= GestionDate.getTimeToday()) {
						// When billing reports the fixed monthly subscription product as active,
						// the shown date is one month after its purchase time instead of the
						// stored expiration. This is the only branch that makes the subscriptions
						// link visible.
						if(miGlobal.getFacilotab().getControlInAppBilling().hasProductActive("pack_classic_1m_abo", "subs")) {
							tv_subscriptions.setVisibility(View.VISIBLE);
							long timePurchase = miGlobal.getFacilotab().getControlInAppBilling().getTimePurchaseProduct("pack_classic_1m_abo", "subs");
							tv_expiration.setText(miParams.getFormatString(miParams.getStringFromId(R.string.txt_expire_licence_abo), GestionDate.getDateFormat(GestionDate.getNextMonthWithDayOrigin(timePurchase), miParams.getStringFromId(R.string.format_date_show))));
						}
						else
							tv_expiration.setText(miParams.getFormatString(miParams.getStringFromId(R.string.txt_expire_licence), GestionDate.getDateFormat(licence.getDate_expiration(), miParams.getStringFromId(R.string.format_date_show))));
					}
					else {
						tv_expiration.setText(miParams.getFormatString(miParams.getStringFromId(R.string.txt_expired_licence), GestionDate.getDateFormat(licence.getDate_expiration(), miParams.getStringFromId(R.string.format_date_show))));
						listAction.add(CustomArrayAdapterParamsLicence.TItemLicence.tiiFAQ);
					}
				break;
				case taDemo:
					listAction.add(CustomArrayAdapterParamsLicence.TItemLicence.tiiExtend);
					listAction.add(CustomArrayAdapterParamsLicence.TItemLicence.tiiWriteCode);
					tv_description.setVisibility(View.VISIBLE);
					tv_description.setText(R.string.txt_info_licence_demo);
					tv_expiration.setVisibility(View.VISIBLE);
					if(licence.is_transfered()) {
						tv_expiration.setText(miParams.getStringFromId(R.string.msg_licence_transfered));
						listAction.add(CustomArrayAdapterParamsLicence.TItemLicence.tiiAccessHomeAndroid);
					}
					else if(licence.getDate_expiration() >= GestionDate.getTimeToday())
						tv_expiration.setText(miParams.getFormatString(miParams.getStringFromId(R.string.txt_expire_licence), GestionDate.getDateFormat(licence.getDate_expiration(), miParams.getStringFromId(R.string.format_date_show))));
					else {
						tv_expiration.setText(miParams.getFormatString(miParams.getStringFromId(R.string.txt_expired_licence), GestionDate.getDateFormat(licence.getDate_expiration(), miParams.getStringFromId(R.string.format_date_show))));
						listAction.add(CustomArrayAdapterParamsLicence.TItemLicence.tiiFAQ);
					}
				break;
				default:
					// Any other activation type: no description, and generic rows for entering a
					// code, buying and the FAQ.
					tv_description.setVisibility(View.GONE);
					tv_expiration.setVisibility(View.INVISIBLE);
					if(licence.is_transfered())
						tv_expiration.setText(miParams.getStringFromId(R.string.msg_licence_transfered));
					else
						tv_expiration.setText(R.string.txt_any_licence_info);
					listAction.add(CustomArrayAdapterParamsLicence.TItemLicence.tiiWriteCode);
					listAction.add(CustomArrayAdapterParamsLicence.TItemLicence.tiiUnlimited);
					listAction.add(CustomArrayAdapterParamsLicence.TItemLicence.tiiFAQ);
				break;
			}
		}
		else {
			// A null licence means no activation. The Reinstall row needs all of the following:
			// the one-day wait has passed, the email is non-empty, the account is neither demo nor
			// temp mail, and isCdipInstall is true. The Demo, Unlimited and FAQ rows always
			// follow.
			listAction.add(CustomArrayAdapterParamsLicence.TItemLicence.tiiWriteCode);
			if(canTryReinstall() && miParams.getEmail().length() > 0
					&& !miParams.getAccountCurrent().isMailDemo() && !miParams.getAccountCurrent().isMailTemp()
					&& ManagerPackageInfo.isCdipInstall(miGlobal.getActivityMain()))
				listAction.add(CustomArrayAdapterParamsLicence.TItemLicence.tiiReinstall);
			listAction.add(CustomArrayAdapterParamsLicence.TItemLicence.tiiActiveDemo);
			listAction.add(CustomArrayAdapterParamsLicence.TItemLicence.tiiUnlimited);
			listAction.add(CustomArrayAdapterParamsLicence.TItemLicence.tiiFAQ);
			tv_title.setText(R.string.welcome_facilotab);
			tv_description.setVisibility(View.GONE);
			tv_expiration.setVisibility(View.VISIBLE);
			tv_expiration.setText(R.string.txt_any_licence_info);
		}
		// Replaces the adapter's rows with the list built above.
		caapl.loadList(listAction);
	}

	/**
	 * Uses a strict comparison with one day. A stored 0 always passes, while a check stamped
	 * exactly one day earlier gives a difference equal to NB_MILLISECONDE_PER_DAY and is refused.
	 */
	private boolean canTryReinstall(){
		long lastTryInstall = SharedInfosPrefs.getDataLong(KEY_LAST_TRY_VALID_INSTALL, miParams.getActivityMain(), 0);
		return GestionDate.getTimeToday() - lastTryInstall > GestionDate.NB_MILLISECONDE_PER_DAY;
	}

	/**
	 * Returning false leaves the touch unconsumed, so the base link handling never runs after the
	 * page is opened.
	 */
	private class TextViewClickLink extends LinkMovementMethod {
		@Override
		public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				ManagerPackageInfo.launchUrl(miParams.getStringFromId(R.string.url_subscriptions),
						null, miParams.getContextInterface(), miParams.getManagerAnalytics());
			return false;
		}
	}

	private class OnEventBtnLicence implements CustomArrayAdapterParamsLicence.OnEvent
	{
		/**
		 * tiiExtend and tiiUnlimited share the purchase path. There is no default case, so any
		 * other value does nothing.
		 */
		@Override
		public void OnCLickBtn(CustomArrayAdapterParamsLicence.TItemLicence title) {
			switch(title) {
				case tiiExtend:
				case tiiUnlimited:
					actionBuy();
					break;
				case tiiWriteCode:
					actionWriteCode();
					break;
				case tiiActiveDemo:
					actionDemo();
					break;
				case tiiFAQ:
					actionFAQ();
					break;
				case tiiAccessUpgrade:
					actionBuyUpgrade();
					break;
				case tiiAccessHomeAndroid:
					actionAccessHomeAndroid();
					break;
				case tiiReinstall:
					actionReinstall();
					break;
			}
		}

		/**
		 * If the launcher component is enabled, it is disabled and the screen rebuilt so the row
		 * reflects the change; otherwise the system's default home is started.
		 */
		private void actionAccessHomeAndroid() {
			if(ManagerPackageInfo.isEnabledClass(miParams.getActivityMain(), "com.bratator.lanceurFacilotabS.Accueil")) {
				ManagerPackageInfo.setEnableClass(miParams.getContextInterface(), "com.bratator.lanceurFacilotabS.Accueil", false);
				prepareActionView();
			}
			else
				ManagerPackageInfo.launchDefaultHome(miGlobal.getActivityMain());
		}

		/**
		 * After starting code entry, polling begins every 500 ms so the current view can be
		 * refreshed once that flow hands control back.
		 */
		private void actionWriteCode() {
			miParams.getFacilotab().launchWriteCodeActivation();
			handler.postDelayed(new RControlBackFacilotab(), 500);
		}

		/**
		 * Installs where isCdipInstall is true go to a web page; all others open the in-app
		 * purchase activation view. The change_permit_not_block flag is cleared before each
		 * outside page opens, as in actionBuy and ActionContactSupport.
		 */
		private void actionDemo() {
			try {
				if(ManagerPackageInfo.isCdipInstall(miGlobal.getActivityMain())){
					SharedInfosPrefs.setDataBoolean("change_permit_not_block", false, miParams.getActivityMain());
					ManagerPackageInfo.launchUrl(miParams.getStringFromId(R.string.url_activ_tab_demo),
							"com.bratator.facilotabweb", miParams.getContextInterface());
				}
				else
					miGlobal.showView(ManagerInterface.TShowView.tsvInAppPurchaseActivation, new DatasView(ViewInAppPurchaseActivation.TInfoPurchase.tipPhase, false));
			}
			catch (Exception e) {
				GestionLog.logError("actionDemo : "+e.getMessage());
				e.printStackTrace();
			}
		}

		/**
		 * hasWebClient, from activLicenceActivation, picks which package opens the page: the web
		 * client when it is true, a fixed browser package when it is false.
		 */
		private void actionBuy() {
			try {
				if(ManagerPackageInfo.isCdipInstall(miGlobal.getActivityMain())){
					StructInfoLicence licence = miParams.getFacilotab().getManageLicence().getInfosLicenceActivation();
					boolean hasWebClient = miParams.getFacilotab().getManageLicence().activLicenceActivation();
					// A taAboPro licence reaches the pro activation page; a null licence or any
					// other type takes the general activation page.
					if(licence != null && licence.gettActivation() == StructInfoLicence.TActivation.taAboPro){
						SharedInfosPrefs.setDataBoolean("change_permit_not_block", false, miParams.getActivityMain());
						if(licence.gettActivation() == StructInfoLicence.TActivation.taStandard)
							ManagerPackageInfo.launchUrl(miParams.getStringFromId(R.string.url_activ_tab_pro_from_classic),
									(!hasWebClient)? "com.android.chrome" : "com.bratator.facilotabweb",
									miParams.getContextInterface());
						else
							ManagerPackageInfo.launchUrl(miParams.getStringFromId(R.string.url_activ_tab_pro),
									(!hasWebClient)? "com.android.chrome" : "com.bratator.facilotabweb",
									miParams.getContextInterface());
					}
					else {
						SharedInfosPrefs.setDataBoolean("change_permit_not_block", false, miParams.getActivityMain());
						ManagerPackageInfo.launchUrl(miParams.getStringFromId(R.string.url_activ_tab),
								(!hasWebClient)? "com.android.chrome" : "com.bratator.facilotabweb",
								miParams.getContextInterface());
					}
				}
				else
					miGlobal.showView(ManagerInterface.TShowView.tsvInAppPurchaseActivation, new DatasView(ViewInAppPurchaseActivation.TInfoPurchase.tipPhase, false));
			}
			catch (Exception e) {
				GestionLog.logError("actionBuy : "+e.getMessage());
				e.printStackTrace();
			}
		}

		/**
		 * Checked in order: a pending news update wins first, then the web upgrade page (pro or
		 * standard by activation type), and otherwise the in-app purchase view for the
		 * component-version product group.
		 */
		private void actionBuyUpgrade() {
			try {
				if(miParams.getFacilotab().existNewsUpdate(false))
					miGlobal.showView(ManagerInterface.TShowView.tsvNewsUpdate, new DatasView(ViewNewsUpdate.TDataView.tdvMostRecent));
				else if(ManagerPackageInfo.isCdipInstall(miGlobal.getActivityMain())){
					StructInfoLicence licence = miParams.getFacilotab().getManageLicence().getInfosLicenceActivation();
					if(licence != null && licence.gettActivation() == StructInfoLicence.TActivation.taPro)
						ManagerPackageInfo.launchUrl(miParams.getStringFromId(R.string.url_comp_v6_pro),
								miParams.getAccountCurrent().getParams().getParamsPerso().getPackageWeb(),
								miParams.getContextInterface(), miParams.getManagerAnalytics());
					else
						ManagerPackageInfo.launchUrl(miParams.getStringFromId(R.string.url_comp_v6),
								miParams.getAccountCurrent().getParams().getParamsPerso().getPackageWeb(),
								miParams.getContextInterface(), miParams.getManagerAnalytics());
				}
				else
					miGlobal.showView(ManagerInterface.TShowView.tsvInAppPurchase, new DatasView(ViewInAppPurchase.TInfoPurchase.tipGroupPurchase, ControlInAppBilling.TGroupProduct.tgpCompVersion));
			}
			catch (Exception e) {
				GestionLog.logError("actionBuyUpgrade : "+e.getMessage());
				e.printStackTrace();
			}
		}

		/**
		 * The account's own web package is used only when activLicenceActivation returns true;
		 * otherwise a fixed browser package opens the FAQ.
		 */
		private void actionFAQ() {
			try {
				boolean hasWebClient = miParams.getFacilotab().getManageLicence().activLicenceActivation();
				ManagerPackageInfo.launchUrl(miParams.getStringFromId(R.string.url_faq),
						(!hasWebClient)? "com.android.chrome" : miParams.getAccountCurrent().getParams().getParamsPerso().getPackageWeb(),
						miParams.getContextInterface(), miParams.getManagerAnalytics());
			}
			catch (Exception e) {
				GestionLog.logError("actionFAQ : "+e.getMessage());
				e.printStackTrace();
			}
		}

		/**
		 * Re-checks the one-day rule itself, because the Reinstall row stays listed until the
		 * screen is rebuilt. Taps within a day only show the waiting message, and taps while a
		 * check is already running are ignored.
		 */
		private void actionReinstall()
		{
			try
			{
				if(controlValidInstall == null) {
					long lastTryInstall = SharedInfosPrefs.getDataLong(KEY_LAST_TRY_VALID_INSTALL, miParams.getActivityMain(), 0);
					if (GestionDate.getTimeToday() - lastTryInstall > GestionDate.NB_MILLISECONDE_PER_DAY) {
						controlValidInstall = new ControlValidInstall(miParams.getActivityMain());
						controlValidInstall.start();
					} else {
						HashMap<Integer, Integer> listBoutons = new HashMap<>();
						listBoutons.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
						miParams.showMessage(null, miParams.getStringFromId(R.string.txt_wait_install), listBoutons, null, false);
					}
				}
			}
			catch(Exception e){
				GestionLog.logError("OnEventBtnLicence.actionReinstall : "+e.getMessage());
			}
		}
	}

	/**
	 * Polls every 500 ms on the main handler. isQuitFacilotab latches once the in_app preference
	 * reads false, and the loop stops only when in_app later reads true again, calling
	 * refreshViewCurrent(false). Trace: true, then false, then true refreshes on the third run;
	 * until then the loop keeps rescheduling itself.
	 */
	private class RControlBackFacilotab implements Runnable {
		boolean isQuitFacilotab = false;
		@Override
		public void run() {
			boolean changeInApp = SharedInfosPrefs.getDataBoolean("in_app", miParams.getContextInterface(), false);
			isQuitFacilotab = isQuitFacilotab || !changeInApp;
			if(isQuitFacilotab) {
				if (changeInApp)
					miParams.refreshViewCurrent(false);
				else handler.postDelayed(this, 500);
			}
			else handler.postDelayed(this, 500);
		}
	}

	/**
	 * Stores the user's consent each time the box toggles. It is attached only when the checkbox
	 * is shown, after its programmatic reset.
	 */
	private class OnCheckedStatsChange implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			try {
				miParams.getFacilotab().setAcceptedCollectStats(isChecked);
			}
			catch (Exception e) {
				GestionLog.logError("ActionContactSupport : " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the support URL from a template filled with this device's identification and a fixed
	 * second argument, then opens it in the web client package.
	 */
	private class ActionContactSupport implements GestionMessage.Function {
		@Override
		public void runFunction() {
			try {
				String url = miGlobal.getStringFromId(R.string.url_contact_support);
				url = miParams.getFormatString(url, SystemInfos.getIdentificationFacilotab(miGlobal.getActivityMain()), "id_inconnu");
				SharedInfosPrefs.setDataBoolean("change_permit_not_block", false, miParams.getActivityMain());
				ManagerPackageInfo.launchUrl(url, "com.bratator.facilotabweb", miParams.getContextInterface());
			}
			catch (Exception e) {
				GestionLog.logError("ActionContactSupport : " + e.getMessage());
			}
		}
	}

	/**
	 * Bound to the OK button of the valid-install message; it returns to the main view.
	 */
	private class ActionGoHome implements GestionMessage.Function {
		@Override
		public void runFunction() {
			try {
				miGlobal.showView(ManagerInterface.TShowView.tsvAccueil);
			}
			catch (Exception e) {
				GestionLog.logError("ActionGoHome : " + e.getMessage());
			}
		}
	}

	/**
	 * Runs the blocking serial-validation web service call off the main thread. Result handling
	 * touches the UI only through handler.post.
	 */
	private class ControlValidInstall extends Thread
	{
		private Context ctx = null;
		public ControlValidInstall(Context ctx) {
			this.ctx = ctx;
		}

		@Override
		public void run()
		{
			try
			{
				int valid = GestionWS.isSerialValid(ctx, miParams.getEmail());
				// 1: install valid, 2: install awaiting validation, anything else: error
				if(valid == 1)
					showMessageValid();
				else if(valid == 2)
					showMessageValidation();
				else
					showMessageError();
			}
			catch(Exception e){
				GestionLog.logWarning("ControlValidInstall.run : "+e.getMessage());
			}
			// Cleared on the worker thread after any outcome, including an exception, so
			// actionReinstall can start a new check.
			controlValidInstall = null;
			interrupt();
		}

		/**
		 * Stamping today withholds the Reinstall row for a day. The posted task rebuilds the rows,
		 * then shows a message whose OK button runs ActionGoHome.
		 */
		private void showMessageValid() {
			SharedInfosPrefs.setDataLong(KEY_LAST_TRY_VALID_INSTALL, GestionDate.getTimeToday(), ctx);
			handler.post(new Runnable() {
				@Override
				public void run() {
					prepareActionView();
					HashMap<Integer, Integer> listBoutons = new HashMap<>();
					listBoutons.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
					HashMap<Integer, GestionMessage.Function> listFunctions = new HashMap<>();
					listFunctions.put(R.string.BTN_POS_CENTER, new ActionGoHome());
					miParams.showMessage(null, miParams.getStringFromId(R.string.txt_valid_install), listBoutons, listFunctions, false);
				}
			});
		}

		/**
		 * Same one-day stamp as a valid result, but the message only has a plain OK with no
		 * attached action.
		 */
		private void showMessageValidation() {
			SharedInfosPrefs.setDataLong(KEY_LAST_TRY_VALID_INSTALL, GestionDate.getTimeToday(), ctx);
			handler.post(new Runnable() {
				@Override
				public void run() {
					prepareActionView();
					HashMap<Integer, Integer> listBoutons = new HashMap<>();
					listBoutons.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
					miParams.showMessage(null, miParams.getStringFromId(R.string.txt_wait_install), listBoutons, null, false);
				}
			});
		}

		/**
		 * Resetting the stamp to 0 lets canTryReinstall pass immediately. Abandon has no function
		 * attached, while the right button opens the support page.
		 */
		private void showMessageError() {
			SharedInfosPrefs.setDataLong(KEY_LAST_TRY_VALID_INSTALL, 0, ctx);
			handler.post(new Runnable() {
				@Override
				public void run() {
					HashMap<Integer, Integer> listBoutons = new HashMap<>();
					listBoutons.put(R.string.BTN_POS_LEFT, R.string.BTN_ABANDON);
					listBoutons.put(R.string.BTN_POS_RIGHT, R.string.contact_le_support);
					HashMap<Integer, GestionMessage.Function> listFunctions = new HashMap<>();
					listFunctions.put(R.string.BTN_POS_RIGHT, new ActionContactSupport());
					miParams.showMessage(null, miParams.getStringFromId(R.string.txt_error_install), listBoutons, listFunctions, false);
				}
			});
		}
	}
}
