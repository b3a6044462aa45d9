/*
 * Shows a screen listing the in-app products of one product group, hides the ones already owned
 * according to local licences, and reacts to billing events. The hosting interface manager
 * supplies the view, the billing controller and the licence manager. prepareInteraction binds the
 * widgets once, setDataView picks the group, and prepareActionView rebuilds the list. When no
 * product is on sale yet, billing is started once and a main-thread poller rebuilds every five
 * seconds until products appear. After a game purchase, a second poller waits for the licence
 * count to grow. hideView cancels both pollers.
 */
package com.bratator.FacilotabS.gestionViews;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.bratator.FacilotabS.NotificationListener;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.StructPartner;
import com.bratator.utils.FileHelper;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.Licence.InAppBilling.ControlInAppBilling;
import com.bratator.utils.Licence.InAppBilling.InfoProduct;
import com.bratator.utils.Licence.InAppBilling.OnPurchaseListener;
import com.bratator.utils.Licence.ManageLicence;
import com.bratator.utils.Licence.StructInfoLicence;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.Storage.ManageDisk;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewInAppPurchase implements InterfaceViews {

	private final Context context;
	private final ManagerInterface mi;
	private View viewInAppPurchase;
	private LinearLayout btnAccueil;
	private Button btnBack, btn_write_serial;
	private ListView lvPacks;
	private TextView tvMsgUser, tv_title;
	/**
	 * Set true only after every widget lookup succeeds; it gates onChangeInterfaceParams and is
	 * what prepareInteraction reports.
	 */
	private boolean interactionLoaded;
	/**
	 * Product group being shown; it defaults to all groups and decides the title, the listed
	 * products and the action taken after a completed purchase.
	 */
	private ControlInAppBilling.TGroupProduct tGroupProduct;
	/**
	 * One listener shared by every adapter built, so its dialog, sku and licence-count state
	 * survive list rebuilds.
	 */
	private OnEventPurchase onEventPurchase;
	/**
	 * Bound to the main looper so that the poller runnables update views on the UI thread.
	 */
	private Handler handler;

    /**
     * One-shot guard that is cleared when billing initialization starts, so repeated empty builds
     * do not initialize billing again; only hideView sets it back.
     */
    private boolean canControlInapp;

	/**
	 * Keys accepted by setDataView; the matching data entry carries a TGroupProduct as its first
	 * element.
	 */
	public enum TInfoPurchase {
		tipGroupPurchase;
	}

	public ViewInAppPurchase(ManagerInterface mimain) throws Exception {
		interactionLoaded = false;
		tGroupProduct = ControlInAppBilling.TGroupProduct.tgpAll;
		onEventPurchase = new OnEventPurchase();
		handler = new Handler(Looper.getMainLooper());
        canControlInapp = true;
		this.context = mimain.getActivityMain();
		this.mi = mimain;
	}

	@Override
	public boolean hasInteractionLoaded() {
		return interactionLoaded;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean prepareInteraction() {
		try {
			// If any lookup or cast throws, interactionLoaded stays false and the method returns
			// false.
			viewInAppPurchase = mi.getView(ManagerInterface.TShowView.tsvInAppPurchase);
			btnAccueil = (LinearLayout) viewInAppPurchase
					.findViewById(R.id.ll_welcome);
			btnAccueil.setOnTouchListener(new onClickAccueil(context));
			btnBack = (Button) viewInAppPurchase.findViewById(R.id.btn_return);
			btnBack.setOnTouchListener(new onClickBack());
			btn_write_serial = (Button) viewInAppPurchase.findViewById(R.id.btn_write_serial);
			btn_write_serial.setOnTouchListener(new onClickAddSerial());
			lvPacks = (ListView) viewInAppPurchase.findViewById(R.id.lvPacks);
			tv_title = (TextView) viewInAppPurchase.findViewById(R.id.tv_title);
			tvMsgUser = (TextView) viewInAppPurchase
					.findViewById(R.id.tvMsgUser);
			interactionLoaded = true;
			// Called after the flag is set, because onChangeInterfaceParams returns early while it
			// is false.
			onChangeInterfaceParams();
		} catch (Exception e) {
			GestionLog.logError("ViewInAppPurchase.prepareInteraction : "+e.getMessage());
		}
		return hasInteractionLoaded();
	}

	@Override
	public boolean prepareActionView() {
		boolean ret = false;
		try {
			prepareInterface(false);
			ret = true;
		} catch (Exception e) {
			GestionLog.logError("ViewInAppPurchase.prepareActionView : "+e.getMessage());
		}
		return ret;
	}

	@Override
	public boolean setDataView(DatasView... datasview) {
		boolean ret = true;
		try {
			// With no data, ret stays true and the group is unchanged.
			if (datasview != null && datasview.length > 0) {
				for (DatasView ds : datasview) {
					// ret is reset for each entry, so the result reflects only the last one: a
					// valid group entry followed by an unrelated entry returns false even though
					// the group was changed.
					ret = false;
					if (ds.getTypeDatas() instanceof TInfoPurchase
							&& (TInfoPurchase) ds.getTypeDatas() == TInfoPurchase.tipGroupPurchase
							&& ds.getDatas().length > 0) {
						// A first element that is not a TGroupProduct throws ClassCastException,
						// which is logged and leaves ret false.
						tGroupProduct = (ControlInAppBilling.TGroupProduct) ds.getDatas()[0];
						ret = true;
					}
				}
			}
		} catch (Exception e) {
			GestionLog.logError("ViewInAppPurchase.setDataView : "+e.getMessage());
			e.printStackTrace();
		}
		return ret;
	}

	@Override
	public void hideView() {
        // Re-arms billing initialization for the next time an empty list is shown.
        canControlInapp = true;
		// Removing the pending callbacks stops both loops, which otherwise keep re-posting
		// themselves; nulling the products runnable lets prepareInterface create a fresh one.
		if(rControlProducts != null) {
			handler.removeCallbacks(rControlProducts);
			rControlProducts = null;
		}
		if(rControlLicences != null) {
			handler.removeCallbacks(rControlLicences);
			rControlLicences = null;
		}
	}

	@Override
	public void onChangeLanguage() {
		try {
			TextView activity_title = (TextView) viewInAppPurchase
					.findViewById(R.id.tv_welcome);
			activity_title.setText(R.string.txt_btn_accueil);
			btnBack.setText(R.string.txt_btn_back);
		} catch(Exception e) {
			GestionLog.logError("ViewInAppPurchase.onChangeLanguage : "+e.getMessage());
		}
	}

	@Override
	public void onChangeInterfaceParams() {
		// Before prepareInteraction, the view and widgets are still null.
		if (!hasInteractionLoaded())
			return;
		try {
			StructPartner partner = mi.getPartner();
			// Only a partner with a menu colour entry recolours the screen; otherwise the layout's
			// own backgrounds remain.
			if (partner != null
					&& partner.getListParamsInterface() != null
					&& partner
							.getListParamsInterface()
							.containsKey(
									StructPartner.TColorInterface.tpiColorMenu)) {
				// The casts expect the top bar background to be a layer list with a
				// background_menu gradient layer, and ll_view to have a plain colour background;
				// any other drawable type throws and is logged.
				GradientDrawable myGrad = (GradientDrawable) ((LayerDrawable) ((LinearLayout) viewInAppPurchase
						.findViewById(R.id.ll_top)).getBackground())
						.findDrawableByLayerId(R.id.background_menu);
				myGrad.setColor((int) partner.getListParamsInterface().get(
						StructPartner.TColorInterface.tpiColorMenu));
				((ColorDrawable) ((LinearLayout) viewInAppPurchase
						.findViewById(R.id.ll_view)).getBackground())
						.setColor(partner
								.getListParamsInterface()
								.get(StructPartner.TColorInterface.tpiColorMenu));
			}
		} catch(Exception e) {
			GestionLog.logError("ViewInAppPurchase.onChangeInterfaceParams : "+e.getMessage());
		}
	}

	@SuppressWarnings("unchecked")
	private void prepareInterface(boolean backIfEmpty) throws Exception {
		// tgpAll and any group without its own case get the default title.
		switch (tGroupProduct) {
		case tgpActivation:
			tv_title.setText(R.string.txt_title_activation);
			break;
		case tgpGame:
			tv_title.setText(R.string.txt_title_games_purchases);
			break;
		case tgpFeatures:
			tv_title.setText(R.string.txt_title_features_purchases);
			break;
		case tgpCompVersion:
			tv_title.setText(R.string.txt_title_comp_version_purchases);
			break;
		default:
			tv_title.setText(R.string.txt_title_inapp_default);
			break;
		}
		StructInfoLicence sla = mi.getFacilotab().getManageLicence().getInfosLicenceActivation();
		// Without an activation licence, the product list is requested as non-pro.
		boolean activationPro = sla != null ? sla.gettActivation().isPro() : false; 
		// Copied into a new list so that removing owned products leaves the billing controller's
		// list untouched.
		List<InfoProduct> lst = new ArrayList<InfoProduct>(mi.getControlInAppBilling().getListInfoProduct(tGroupProduct, activationPro));
		List<InfoProduct> lstPurchased = new ArrayList<InfoProduct>();
		List<StructInfoLicence> liclocal = mi.getFacilotab().getManageLicence().getLicencesGames();
		// Products already owned are not offered again
		for(InfoProduct ip : lst)
			if(ip.isPurchased(liclocal))
				lstPurchased.add(ip);
		// Owned items are collected first and removed after the loop, because removing inside a
		// for-each over the same list would throw ConcurrentModificationException.
		if(lstPurchased.size() > 0)
			lst.removeAll(lstPurchased);
		if (lst.size() > 0) {
			lvPacks.setVisibility(View.VISIBLE);
			tvMsgUser.setVisibility(View.GONE);
			// A new adapter is built on every call, sharing onEventPurchase.
			CustomArrayAdapterInApp aa = new CustomArrayAdapterInApp(
				context, R.layout.item_listview_inapp, lst, mi, onEventPurchase);
		lvPacks.setAdapter(aa);
		lvPacks.setSelection(0);
		} else {
			// backIfEmpty is true only when called from RControlLicences, so once a bought game
			// leaves nothing on sale the screen closes instead of showing the empty message.
			if(backIfEmpty)
				mi.backView(false);
			else {
		lvPacks.setVisibility(View.GONE);
		tvMsgUser.setVisibility(View.VISIBLE);
		tvMsgUser.setText(R.string.txt_no_purchase_available);
			// Products not loaded yet: start billing once and poll until they arrive
			if(canControlInapp && !mi.getControlInAppBilling().existProducts()) {
                canControlInapp = false;
				mi.getControlInAppBilling().initializeInAppBilling();
				if(rControlProducts == null)
					rControlProducts = new RControlProducts();
				// The first check runs 5000 ms later; the runnable object is reused if it already
				// exists.
				handler.postDelayed(rControlProducts, DELAY_CONTROL_INAPP);
			}
		}
	}
	}

	/**
	 * Goes to the in-app home view if one exists. Otherwise it launches the package named here
	 * when that package is the default home, else the system default home.
	 */
	private class onClickAccueil implements View.OnTouchListener {

		private Context context;

		public onClickAccueil(Context context) {
			this.context = context;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				try {					
					if(mi.existView(ManagerInterface.TShowView.tsvAccueil)) {
						mi.showView(ManagerInterface.TShowView.tsvAccueil);
					}
					else if(ManagerPackageInfo.isDefaultHomeSelected(context, "com.bratator.FacilotabS.market"))
					{
						// Writes "3" only when action.txt does not exist yet, so an existing file
						// is never overwritten.
						String file = ManageDisk.getPathFile(context, "action.txt", null, ManageDisk.TFolder.tfDefault);
						if(!new File(file).exists())
							FileHelper.setDataFile(file, "3", context);
						ManagerPackageInfo.launchPackageName("com.bratator.FacilotabS.market", context);
					} else
						ManagerPackageInfo.launchDefaultHome(context);
				} catch (Exception e) {
					GestionLog.logError("ViewInAppPurchase.onClickAccueil"+e.getMessage());
					e.printStackTrace();
				}
			}
			// Returning false leaves the touch unconsumed; the action fires on press-down, and
			// other handlers still receive the event.
			return false;
		}
	}

	private class onClickBack implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				try {
					mi.backView(false);
				} catch (Exception e) {
					GestionLog.logError("ViewInAppPurchase.onClickBack : "+e.getMessage());
					e.printStackTrace();
				}
			}
			return false;
		}
	}

	private class onClickAddSerial implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				try {
					// Opens serial entry and then leaves this screen.
					mi.getFacilotab().launchWriteCodeActivation();
					mi.backView(false);
				} catch (Exception e) {
					GestionLog.logError("ViewInAppPurchase.onClickAddSerial : "+e.getMessage());
					e.printStackTrace();
				}
			}
			return false;
		}
	}

	/**
	 * Receives billing callbacks and posts UI work to the main looper. dialog holds the
	 * verification dialog shown by onPurchaseVerification, which the next outcome dismisses.
	 */
	private class OnEventPurchase implements OnPurchaseListener {

        private Dialog dialog;
		private String skuCurrent;
		private int nbLicences;

		public OnEventPurchase() {
			dialog = null;
			skuCurrent = null;
			nbLicences = 0;
		}

		@Override
		public OnPurchaseListener setSkuCurrent(String sku) {
			skuCurrent = sku;
			// Snapshots the licence count before the purchase as the baseline for LoadedLicence;
			// for example, with 3 licences the poller waits until there are at least 4.
			nbLicences = mi.getFacilotab().getManageLicence().getLicences().size();
			return this;
		}

		@Override
		public boolean onPurchaseComplete(Purchase purchase) {
			GestionLog.log("onPurchaseComplete : "+purchase.getProducts());
			boolean ret = false;
			// Only a purchase that includes the current sku, or a null purchase, is handled; the
			// return value reports whether it matched.
			if(purchase == null || purchase.getProducts().contains(skuCurrent)) {
				ret = true;
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						// For an activation, the parameters view is told to check the licence and
						// notifications are reloaded.
						if(tGroupProduct == ControlInAppBilling.TGroupProduct.tgpActivation) {
							mi.setDataView(ManagerInterface.TShowView.tsvParameters, new DatasView(ViewParamsLicence.TDataView.tdvControleLicence));
							NotificationListener.sendReloadNotifications(mi.getActivityMain());
						} else if(tGroupProduct == ControlInAppBilling.TGroupProduct.tgpGame) {
							// For a game, LoadedLicence is registered with the pre-purchase count
							// before licences are downloaded, so the download result starts the
							// count poller.
							ManageLicence m = mi.getFacilotab().getManageLicence();
							m.setOnInfoLoaded(new LoadedLicence(nbLicences));
							m.downloadLicence(false);
						} else if(tGroupProduct == ControlInAppBilling.TGroupProduct.tgpFeatures || tGroupProduct == ControlInAppBilling.TGroupProduct.tgpCompVersion) {
							// For features or a comp version, the parameters view is refreshed;
							// any bought product whose type reports isCompV6 also triggers the
							// licence check and a notification reload.
							mi.setDataView(ManagerInterface.TShowView.tsvParameters, new DatasView(ManagerInterface.TypeDataViewGlobal.tdvgRefresh));
							for(String p : purchase.getProducts()) {
								ControlInAppBilling.TProductType t = ControlInAppBilling.TProductType.getProductType(p);
								if(t != null && t.isCompV6()) {
									NotificationListener.sendReloadNotifications(mi.getActivityMain());
									mi.setDataView(ManagerInterface.TShowView.tsvParameters, new DatasView(ViewParamsLicence.TDataView.tdvControleLicence));
								}
							}
						}
						// Whatever the group, the verification dialog is closed and a completion
						// message with a single centred OK button is shown.
						GestionMessage.forceDismiss(dialog);
						dialog = null;
						// Maps button position to label string.
						Map<Integer, Integer> btns = new HashMap<Integer, Integer>();
						btns.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
						mi.showMessage(null, mi.getStringFromId(R.string.msg_purchase_complete), btns, null, false);
					}
				});
			}
			return ret;
		}
		@Override
		public void onPurchasePending(Purchase purchase) {
			GestionLog.log("onPurchasePending : "+purchase.getProducts());
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					GestionMessage.forceDismiss(dialog);
					dialog = null;
					Map<Integer, Integer> btns = new HashMap<Integer, Integer>();
					btns.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
					mi.showMessage(null, mi.getStringFromId(R.string.msg_purchase_pending), btns, null, false);
				}
			});
		}
		@Override
		public void onPurchaseVerification() {
			GestionLog.log("onPurchaseVerification ");
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The previous dialog is dismissed first, so only the latest verification
					// dialog is held.
					GestionMessage.forceDismiss(dialog);
					dialog = mi.showMessage(null, 
						mi.getStringFromId(R.string.msg_purchase_control), null, 
						null, false, true);
				}
			});
		}
		@Override
		public void onErrorPurchase(int errCode) {
			GestionLog.log("onErrorPurchase : "+errCode);
			// Errors only close the verification dialog and show no message; unlike the other
			// callbacks, this runs on the calling thread.
			GestionMessage.forceDismiss(dialog);
			dialog = null;
		}
		@Override
		public void onErrorServer(int errCode) {
			GestionLog.log("onErrorServer : "+errCode);
			GestionMessage.forceDismiss(dialog);
			dialog = null;
		}
		@Override
		public String getEmailUserPurchase() {
			return mi.getFacilotab().getEmailPurchase();
		}
		@Override
		public String getLanguageUserPurchase() {
			GestionLog.log("getLanguageUserPurchase = "+mi.getAccountCurrent().getLang());
			return mi.getAccountCurrent().getLang();
		}
		@Override
		public String getCurrentPurchaseSku() {
			return skuCurrent;
		}
	}

	/**
	 * Bridges licence download completion to the count poller, replacing rControlLicences so that
	 * hideView cancels the latest one.
	 */
	private class LoadedLicence implements ManageLicence.OnInfoLoaded {

		final int nbLicenceBase;

		LoadedLicence(int nbLicenceBase) {
			this.nbLicenceBase = nbLicenceBase;
		}

		@Override
		public void onInfoLoaded(StructInfoLicence sil) {
			rControlLicences = new RControlLicences(nbLicenceBase);
			handler.post(rControlLicences);
		}
	}

	// Waits until the licence count grows past the base, then refreshes the list
	private class RControlLicences implements Runnable {

		final int nbLicenceBase;

		RControlLicences(int nbLicenceBase) {
			this.nbLicenceBase = nbLicenceBase;
		}

		@Override
		public void run() {
			// With a baseline of 3, a size of 3 re-posts the check every 1000 ms; a size of 4
			// rebuilds the list with backIfEmpty true and stops polling.
			if(nbLicenceBase < mi.getFacilotab().getManageLicence().getLicences().size()) {
				try {
					prepareInterface(true);
				} catch (Exception e) {
					GestionLog.logError("ViewInAppPurchase.RControlLicences.run : "+e.getMessage());
					e.printStackTrace();
				}
			} else
				handler.postDelayed(this, 1000);
		}
	}

	/**
	 * Delay in milliseconds between product availability checks.
	 */
	private final long DELAY_CONTROL_INAPP = 5000l;
	private RControlProducts rControlProducts;
	
	private RControlLicences rControlLicences;

	// Polls until billing products are available and the view could be rebuilt
	private class RControlProducts implements Runnable {

		@Override
		public void run() {
			boolean rerun;
			// Products are not loaded yet, so keep polling.
			if(!mi.getControlInAppBilling().existProducts())
				rerun = true;
			else {
				// Non-pro listing, used only to test whether the group has anything; the real
				// build in prepareActionView uses the activation state.
				List<InfoProduct> lst = new ArrayList<InfoProduct>(mi.getControlInAppBilling().getListInfoProduct(tGroupProduct, false));
				if(lst.size() > 0)
					rerun = !prepareActionView();
				else
					rerun = true;
			}
			if(rerun)
				handler.postDelayed(this, DELAY_CONTROL_INAPP);
			else
				rControlProducts = null;
		}
	}
}
