/*
 * Drives the licence-activation screen that offers in-app purchases. prepareInteraction binds the
 * widgets once, and setDataView stores the caller's context: the add-account phase, a shortcut and
 * a callback. prepareActionView then fills the two product panels from the billing controller's
 * activation group; when neither panel applies, it shows a message and may start billing and poll
 * for products. prepareTextResume shows the licence status and, while no activation licence is
 * known, keeps re-downloading it through a one-second runnable whose LoadedLicence callback can
 * schedule the next check. Purchase callbacks reach one shared OnEventPurchase, which swaps
 * dialogs on the main looper and on success lets goNextStep route to parameters, the shortcut
 * action or home. All delayed work shares one Handler, and hideView cancels it and resets the
 * context.
 */
package com.bratator.FacilotabS.gestionViews;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.bratator.FacilotabS.NotificationListener;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.Mail.Gmail.GestionApiGmail;
import com.bratator.FacilotabS.util.Shortcut.GestionShortcut;
import com.bratator.FacilotabS.util.Shortcut.StructShortcut;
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
import com.bratator.utils.ManagerSystem;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.Storage.ManageDisk;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * The widget fields start null, so prepareInteraction must succeed before prepareActionView,
 * onChangeLanguage or any listener uses them.
 */
public class ViewInAppPurchaseActivation implements InterfaceViews
    {
	/**
	 * Data-type key accepted by setDataView: datas[0] is the Boolean add-account flag, the
	 * optional datas[1] is a TShortcut and the optional datas[2] is the OnEventValidLastAction
	 * callback.
	 */
	public enum TInfoPurchase
	    {
		tipPhase,
	    }
    	
	/**
	 * Polls the activation product list after initializeInAppBilling, first after 2000 ms and then
	 * every 1000 ms, and rebuilds the screen once the count stops growing. Example: counts 0, 2, 2
	 * re-post on the first two runs (zero, then growth) and stop on the third. A count that stays
	 * 0 keeps re-posting until nbTry reaches DEFAULT_TRY_MAX (10).
	 */
	private class RControlLoadProducts implements Runnable
	    {
    	/**
    	 * Product count seen on the previous run; 0 means nothing seen yet, which always forces
    	 * another try while tries remain.
    	 */
    	private int nbProductLast = 0;
    	private int nbTry = 0;
    	
		@Override
		public void run()
		    {
			// Copies the list so the size check works on a snapshot of what the billing controller
			// currently holds.
			List<InfoProduct> lip = new ArrayList<InfoProduct>(mi.getControlInAppBilling().getListInfoProduct(ControlInAppBilling.TGroupProduct.tgpActivation, false));
			
			// Keep polling while the product list is still growing (or empty), up to the try limit
			if((lip.size() > nbProductLast || nbProductLast == 0) && nbTry < DEFAULT_TRY_MAX)
			    {
				nbTry ++;
			
				nbProductLast = lip.size();
			
				// Re-posts through the field, which still points to this instance unless hideView
				// has cleared it after removing callbacks.
				handler.postDelayed(rControlLoadProducts, 1000);
			    }
			else
			    {
				// Cleared before prepareActionView so the screen can tell no poll is running.
				// Because tryInitializeInApp stays true, prepareActionView shows the no-purchase
				// text and does not start another poll.
				rControlLoadProducts = null;
				
				prepareActionView();
			    }
		    }
    	}
	
    /**
     * Callback for a licence download. isFirstActivation records, at construction, whether no
     * activation licence was known. onInfoLoaded refreshes the status text and, if the licence is
     * still unusable, schedules another check, which forms a repeating check loop with
     * RControleChangeLicence.
     */
    private class LoadedLicence implements ManageLicence.OnInfoLoaded
	{
	private boolean isControle = false;
	private boolean isFirstActivation = false;
		
	public LoadedLicence()
	    {
	    // With the no-argument constructor, any missing activation licence counts as a first
	    // activation.
	    isFirstActivation = manageLicence.getInfosLicenceActivation() == null;
	    }
		
	public LoadedLicence(boolean isControle)
	    {
	    this.isControle = isControle;
	    
	    // Only a controlling callback can be a first activation; a non-controlling one with no
	    // licence relies on prepareTextResume to restart checks.
	    isFirstActivation = isControle && manageLicence.getInfosLicenceActivation() == null;
	    }
	    
	@Override
	public void onInfoLoaded(StructInfoLicence infoLicence)
	    {
	    // prepareTextResume reads the manager's current licence, not the infoLicence argument, and
	    // itself restarts the check when that licence is null. Duplicate restarts below are
	    // harmless because startControleChangeLicence cancels the pending one first.
	    prepareTextResume();
	    
	    // A licence that exists but is neither transferred nor activated is checked again one
	    // second later.
	    if(isControle && infoLicence != null && !infoLicence.is_transfered() && !infoLicence.is_activated())
	        {
			startControleChangeLicence();
		
		    return;
		    }
		else if(isFirstActivation && infoLicence == null)
            {
			startControleChangeLicence();
		
		    return;
		    }
		}
	}
	
    /**
     * One step of the licence-check loop, posted with a 1000 ms delay. It installs a controlling
     * LoadedLicence before starting the download so the result reaches the retry logic.
     * manageLicence must already be set by prepareActionView.
     */
    private class RControleChangeLicence implements Runnable
	{
	@Override
	public void run()
	    {
        manageLicence.setOnInfoLoaded(new LoadedLicence(true));
        manageLicence.downloadLicence(false);
		}
	}
    
    /**
     * Adapts goNextStep to a message-button function, used when the purchase-complete message is
     * dismissed.
     */
    private class OnClickNextStep implements GestionMessage.Function
	{
		@Override
		public void runFunction()
		{
			goNextStep();
		}
	}
    
    /**
     * Single shared listener for every purchase. onClickBuy stamps it with the product id through
     * setSkuCurrent just before purchasePack. dialog holds the waiting dialog opened by
     * onPurchaseVerification so the later callbacks can close it.
     */
    private class OnEventPurchase implements OnPurchaseListener
	{
		private Dialog dialog = null;
		private String skuCurrent = null;
		
		@Override
		public OnPurchaseListener setSkuCurrent(String skuCurrent)
		{
			this.skuCurrent = skuCurrent;

			return this;
		}
		
		@Override
		public boolean onPurchaseComplete(Purchase purchase)
		{
			GestionLog.log("onPurchaseComplete : " + purchase.getProducts());

			// A purchase for a product other than the one being bought is ignored, and false is
			// returned without touching the UI.
			if(purchase != null && !purchase.getProducts().contains(skuCurrent))
			    {
				return false;
			    }
			
			// The view, dialog and message work is posted to the main looper so it runs on the UI
			// thread whatever thread delivered the callback.
			new Handler(Looper.getMainLooper()).post(new Runnable() 
		    {
			@Override
			public void run()
			{
				// Stores tdvControleLicence as pending data for the parameters view so that view
				// checks the licence when it is next shown.
				mi.setDataView(ManagerInterface.TShowView.tsvParameters, new DatasView(ViewParamsLicence.TDataView.tdvControleLicence));
				
			    NotificationListener.sendReloadNotifications(mi.getActivityMain());

		    	// Closes the verification dialog before the completion message so only one message
		    	// is shown.
		    	GestionMessage.forceDismiss(dialog);
		    	dialog = null;
				
		    	Map<Integer, Integer> buttons = new HashMap<Integer, Integer>();
		    	buttons.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
		        
		        Map<Integer, GestionMessage.Function> listFunc = new HashMap<Integer, GestionMessage.Function>();
		        // Dismissing the completion message runs goNextStep, continuing to the shortcut,
		        // the parameters or home.
		        listFunc.put(R.string.BTN_POS_DISMISS, new OnClickNextStep());
		    	
				mi.showMessage(null, mi.getStringFromId(R.string.msg_purchase_complete), buttons, listFunc, false);
			}
		    });

			// A non-null purchase reaching this point already contains skuCurrent, so the result
			// is true for it.
			return purchase == null || purchase.getProducts().contains(skuCurrent);
		}
		
		@Override
		public void onPurchasePending(Purchase purchase)
		{
			GestionLog.log("onPurchasePending : " + purchase.getProducts());
			
			// A pending purchase only replaces the waiting dialog with an OK message; no next step
			// is attached.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
			
				@Override
				public void run()
				    {
			    	GestionMessage.forceDismiss(dialog);
			    	dialog = null;
		    	    
			    	Map<Integer, Integer> buttons = new HashMap<Integer, Integer>();
			    	buttons.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
			    	
					mi.showMessage(null, mi.getStringFromId(R.string.msg_purchase_pending), buttons, null, false);
				    }
		    });
		}
		
		/**
		 * Any earlier dialog is closed before the new one is stored, so the field tracks at most
		 * one open waiting dialog.
		 */
		@Override
		public void onPurchaseVerification()
	    {
			GestionLog.log("onPurchaseVerification ");
			
			new Handler(Looper.getMainLooper()).post(new Runnable() 
		    {
			@Override
			public void run()
			{
		    	GestionMessage.forceDismiss(dialog);
		    	
				dialog = mi.showMessage(null, mi.getStringFromId(R.string.msg_purchase_control), null, null, false, true);
			    }
		    });
	    }
		
		/**
		 * Errors only close the waiting dialog, and no error message is shown. Here the dismissal
		 * runs on the calling thread rather than being posted to the main looper.
		 */
		@Override
		public void onErrorPurchase(int codeError)
		{
			GestionLog.log("onErrorPurchase : " + codeError);
			
	    	GestionMessage.forceDismiss(dialog);
	    	dialog = null;

		}
		
		@Override
		public void onErrorServer(int codeError)
		{
			GestionLog.log("onErrorServer : " + codeError);
			
	    	GestionMessage.forceDismiss(dialog);
	    	dialog = null;
		}

	    /**
	     * Supplies the e-mail and language of the current user to the billing controller for the
	     * purchase request.
	     */
	    @Override
	    public String getEmailUserPurchase()
		{
	        return mi.getFacilotab().getEmailPurchase();
		}

	    @Override
	    public String getLanguageUserPurchase()
	        {
	        GestionLog.log("getLanguageUserPurchase = " + mi.getAccountCurrent().getLang());
	        
	        return mi.getAccountCurrent().getLang();
	        }
		
	    /**
	     * Returns the product id set by the most recent buy touch, or null before any purchase was
	     * started.
	     */
	    @Override
		public String getCurrentPurchaseSku()
		{
			return skuCurrent;
		}

	}
	
	/**
	 * Starts a purchase when a product button is pressed (ACTION_DOWN). The shared listener is
	 * tagged with this product's id first, so callbacks for other products are ignored. Returning
	 * false leaves the touch unconsumed, and failures are only logged.
	 */
	private class onClickBuy implements View.OnTouchListener
	    {
		private InfoProduct infoProduct;
	    	
	    public onClickBuy(InfoProduct infoProduct)
	        {
	    	this.infoProduct = infoProduct;
	        }

		@Override
	    public boolean onTouch(View v, MotionEvent event)
	        {
	    	if(event.getAction() == MotionEvent.ACTION_DOWN)
	    	    {
			       	try
	    		        {
				       	mi.getControlInAppBilling().purchasePack(infoProduct.getProductDetails(), onEventPurchase.setSkuCurrent(infoProduct.getProductDetails().getProductId()));
		    	       	}
		    	    catch(Exception e)
			    	    {
			    	    GestionLog.logError("ViewInAppPurchaseActivation.onClickBuy : " + e.getMessage());
			    	    
			    	    e.printStackTrace();
			    	    }
		           }
	        
	    	return false;
	        }
	    	
		}
	
	private class onClickNext implements View.OnTouchListener
	    {
		@Override
		public boolean onTouch(View v, MotionEvent event)
		    {
			// mi.canClick() gates the action, so presses it rejects do nothing.
			if(event.getAction() == MotionEvent.ACTION_DOWN && mi.canClick())
			    {
				goNextStep();
			    }
				
		    return false;
		    }
	    }
	
	/**
	 * Opens the system add-account flow on press; failures are logged and the screen stays as it
	 * is.
	 */
	private class onClickAddAccount implements View.OnTouchListener
	    {
		@Override
		public boolean onTouch(View view, MotionEvent event)
		    {
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			    {
		    	try
			        {
	    	    	startAddAccountGoogle();
                    }
		    	catch(Exception e)
			    	{
			    	GestionLog.logError("ViewInAppPurchaseActivation.onClickAddAccount : " + e.getMessage());
			    	
			    	e.printStackTrace();
			    	}
			    }
			
		    return false;
		    }
		}
	
	/**
	 * Hands off to the activation-code entry flow on press, logging any failure.
	 */
	private class onClickWriteCode implements View.OnTouchListener
	    {
		@Override
		public boolean onTouch(View view, MotionEvent event)
		    {
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			    {
		    	try
			        {
	    	    	mi.getFacilotab().launchWriteCodeActivation();		    	  
                    }
		    	catch(Exception e)
			    	{
			    	GestionLog.logError("ViewInAppPurchaseActivation.onClickWriteCode : " + e.getMessage());
			    	
			    	e.printStackTrace();
			    	}
			    }
			
		    return false;
		    }
		}
	
	/**
	 * Goes back to the home view. If showing it throws, the listener launches the home-screen
	 * package when that package is the default home, or the default home otherwise.
	 */
	private class onClickAccueil implements View.OnTouchListener
	    {
		private Context context;
		
        public onClickAccueil(Context context)
            {
        	this.context = context;
        	}

        @Override
        public boolean onTouch(View v, MotionEvent event)
            {
	        if(event.getAction() == MotionEvent.ACTION_DOWN)
	            {
		        boolean existLauncher = true;
		        
		        try
		        	{
		        	mi.showView(ManagerInterface.TShowView.tsvAccueil);
		        	}
		        catch(Exception e)
			        {
			        if(ManagerPackageInfo.isDefaultHomeSelected(context, "com.bratator.FacilotabS.market"))
				        {
					    // Writes "3" to action.txt only when the file is missing, so an existing
					    // file is kept before the launcher package starts.
					    String filePath = ManageDisk.getPathFile(context, "action.txt", null, ManageDisk.TFolder.tfDefault);
					    
					    if(!new File(filePath).exists())
					        FileHelper.setDataFile(filePath, "3", context);
					
					    existLauncher = ManagerPackageInfo.launchPackageName("com.bratator.FacilotabS.market", context);
					    }
			    	else
			        	existLauncher = ManagerPackageInfo.launchDefaultHome(context);
		    
			    	// The original exception is logged only when the fallback launch also failed.
			    	if(!existLauncher)
				    	{
				    	GestionLog.logError("" + e.getMessage());
				    	
				    	e.printStackTrace();
				    	}
				    }
			     }
	    	
	        return false;
	        }
    	}
	
	/**
	 * Used both as the poll limit of RControlLoadProducts and as the starting value of each
	 * per-shortcut try counter in goNextStep.
	 */
	private final int DEFAULT_TRY_MAX = 10;
    /**
     * Prefix of the per-shortcut preference key; the shortcut's int value is appended, giving
     * "KEY_NB_TRY_" plus that number.
     */
    private final String KEY_NB_TRY = "KEY_NB_TRY_";

	private OnEventPurchase onEventPurchase = new OnEventPurchase();
	
	private final ManagerInterface mi;
	private final Context context;
	/**
	 * Set by setDataView. It shows the default next button and sends goNextStep to the parameters
	 * view instead of a shortcut.
	 */
	private boolean isAddAccount = false;
	
	/**
	 * Shortcut that led to this screen; it picks the next-button label and the action goNextStep
	 * validates. tsNull means none.
	 */
	private StructShortcut.TShortcut tShortcutContext = StructShortcut.TShortcut.tsNull;
	
	private GestionShortcut.OnEventValidLastAction eventValidLastAction = null;
	
    /**
     * Created with no argument, so it is bound to the looper of the thread that built this view;
     * both polling runnables run there.
     */
    private Handler handler = new Handler();
    private RControleChangeLicence rControleChangeLicence = null;
	private RControlLoadProducts rControlLoadProducts = null;

	private ManageLicence manageLicence = null;

	/**
	 * Set only when force_vertical is on; it records whether auto-rotation was on before the
	 * account flow so the callback can turn it back on.
	 */
	private boolean needAutoRotation = false;

	/**
	 * Ensures billing is initialised at most once per display of the screen; hideView resets it.
	 * It also switches the message from the retrieving text to the no-purchase text.
	 */
	private boolean tryInitializeInApp = false;
	private boolean interactionLoaded = false;

	private View viewInAppPurchase;

	private LinearLayout btnAccueil;
 	
	private Button btn_next;
	private Button btn_add_google_account;
	private Button btn_write_code;
	private Button btn_buy_1;
	private Button btn_buy_2;
	
	private LinearLayout ll_purchases;
	private LinearLayout ll_1;
	private LinearLayout ll_2;
	private LinearLayout ll_msg_user;
	
	private TextView tv_title;
	private TextView tv_title_1;
	private TextView tv_title_2;
	private TextView tv_description_1;
	private TextView tv_description_2;
	private TextView tv_complement_1;
	private TextView tv_complement_2;
	private TextView tv_resume;
	
	private TextView tvMsgUser;
	
	public ViewInAppPurchaseActivation(ManagerInterface mi) throws Exception
	    {
		super();
		
		this.mi = mi;
		// The main activity is the Context used for the home fallback.
		this.context = mi.getActivityMain();
	    }
	
	@Override
	public boolean hasInteractionLoaded()
	    {
		return interactionLoaded;
	    }

	@Override
	public boolean prepareInteraction()
	    {
		try
        {
	    viewInAppPurchase = mi.getView(ManagerInterface.TShowView.tsvInAppPurchaseActivation);
	    
		btnAccueil = (LinearLayout) viewInAppPurchase.findViewById(R.id.ll_welcome);

		btnAccueil.setOnTouchListener(new onClickAccueil(context));
		
		ll_purchases = (LinearLayout) viewInAppPurchase.findViewById(R.id.ll_purchases);
		ll_1 = (LinearLayout) viewInAppPurchase.findViewById(R.id.ll_1);
		ll_2 = (LinearLayout) viewInAppPurchase.findViewById(R.id.ll_2);
		ll_msg_user = (LinearLayout) viewInAppPurchase.findViewById(R.id.ll_msg_user);
		
		btn_next = (Button) viewInAppPurchase.findViewById(R.id.btn_next);
		btn_next.setOnTouchListener(new onClickNext());
		
		btn_write_code = (Button) viewInAppPurchase.findViewById(R.id.btn_write_code);
		btn_write_code.setOnTouchListener(new onClickWriteCode());
		
		btn_buy_1 = (Button) viewInAppPurchase.findViewById(R.id.btn_buy_1);
	    btn_buy_2 = (Button) viewInAppPurchase.findViewById(R.id.btn_buy_2);    
	
	    btn_add_google_account = (Button) viewInAppPurchase.findViewById(R.id.btn_add_google_account);
	    btn_add_google_account.setOnTouchListener(new onClickAddAccount());
		
	    tv_title = (TextView) viewInAppPurchase.findViewById(R.id.tv_title);
	    tv_title_1 = (TextView) viewInAppPurchase.findViewById(R.id.tv_title_1);
	    tv_title_2 = (TextView) viewInAppPurchase.findViewById(R.id.tv_title_2);
	
	    tv_description_1 = (TextView) viewInAppPurchase.findViewById(R.id.tv_description_1);
	    tv_description_2 = (TextView) viewInAppPurchase.findViewById(R.id.tv_description_2);
	    
		tv_complement_1 = (TextView) viewInAppPurchase.findViewById(R.id.tv_complement_1);
		tv_complement_2 = (TextView) viewInAppPurchase.findViewById(R.id.tv_complement_2);
	    
	    tv_resume = (TextView) viewInAppPurchase.findViewById(R.id.tv_resume);
	    tvMsgUser  = (TextView) viewInAppPurchase.findViewById(R.id.tvMsgUser);
	    
	    interactionLoaded = true;
	    
	    // Called after interactionLoaded is set because onChangeInterfaceParams returns early
	    // while it is false.
	    onChangeInterfaceParams();
		}
    	catch(Exception e)
	    	{
		    GestionLog.logError("ViewInAppPurchaseActivation.prepareInteraction : " + e.getMessage());
		    }
		
		return hasInteractionLoaded();
	    }

    @Override
	public boolean prepareActionView()
	    {
		boolean isPrepared = false;
	    	
	    try
	        {
	    	manageLicence = mi.getFacilotab().getManageLicence();

	    	tv_title.setText(R.string.txt_title_activation);

			prepareBtnNextContext();
	    	  
	    	prepareTextResume();
	    	  	  
		    List<InfoProduct> lip = new ArrayList<InfoProduct>(mi.getControlInAppBilling().getListInfoProduct(ControlInAppBilling.TGroupProduct.tgpActivation, false));
				
	    	// Both panels are hidden first so a product no longer listed does not stay visible;
	    	// prepareProduct shows only the panels it recognises.
	    	ll_1.setVisibility(View.GONE);
	    	ll_2.setVisibility(View.GONE);
				
	    	if(lip.size() > 0)
	    	    {
	    		ll_purchases.setVisibility(View.VISIBLE);

	    		ll_msg_user.setVisibility(View.GONE);
	    		
	    		for(InfoProduct infop : lip)
	    	        {
	    			prepareProduct(infop);
	    		    }
	    	    }
			
			// Decided by panel visibility, not by list size. A list holding only unknown ids, or
			// only an already active subscription, still shows the user message.
			if(ll_1.getVisibility() != View.VISIBLE && ll_2.getVisibility() != View.VISIBLE)
			    {
				ll_purchases.setVisibility(View.GONE);
				
				ll_msg_user.setVisibility(View.VISIBLE);
				
					int nbAccountGoogle = 0;
					
					// Without the GET_ACCOUNTS permission the count stays 0, so the add-account
					// button is shown even if accounts exist.
					if(EasyPermissions.hasPermissions(mi.getActivityMain(), Manifest.permission.GET_ACCOUNTS))	 
					    {
						GestionApiGmail gg = new GestionApiGmail(mi.getActivityMain(), null);
						  
						nbAccountGoogle = gg.getmCredential().getAllAccounts().length;
				        }
				  
				    if(nbAccountGoogle > 0)
				        {
					    btn_add_google_account.setVisibility(View.GONE);
					
					    tvMsgUser.setText(tryInitializeInApp ? R.string.txt_no_purchase_available : R.string.txt_retrieve_purchase_available);
				  
				  	    // Billing is initialised and polling starts only once per display; later
				  	    // calls keep the current message.
				  	    if(!tryInitializeInApp && rControlLoadProducts == null)
				  	        {
				  		    mi.getControlInAppBilling().initializeInAppBilling();
				        	
				  		    tryInitializeInApp = true;
				  		
					  	    rControlLoadProducts = new RControlLoadProducts();
					
					  	    // The first poll waits 2000 ms to give billing time to load before the
					  	    // count is checked.
					  	    handler.postDelayed(rControlLoadProducts, 2000);
					  	    }
					    }
				    else
				        {
					    btn_add_google_account.setVisibility(View.VISIBLE);
					   
					    tvMsgUser.setText(R.string.txt_need_google_account);
					    }
			    }
				
		    isPrepared = true;
		    }
		catch(Exception e)
		    {
		    GestionLog.logError("ViewInAppPurchaseActivation.prepareActionView : " + e.getMessage());
		    }
		
		return isPrepared;
	    }
	  
	@Override
	public boolean setDataView(DatasView ...datas)
	    {
		boolean isSetData = true;
		
		try
	        {
	    	if(datas != null && datas.length > 0)
	    	    {
	    		for(DatasView data : datas)
	    		    {
	    			isSetData = false;

	    			// The instanceof check keeps the enum cast from throwing on data meant for
	    			// other views.
	    			if(data.getTypeDatas() instanceof TInfoPurchase && (TInfoPurchase)data.getTypeDatas() == TInfoPurchase.tipPhase && data.getDatas().length > 0)
	    			    {
	    				isAddAccount = (Boolean) data.getDatas()[0];

	    				if(data.getDatas().length > 1)
	    				    {
							tShortcutContext = (StructShortcut.TShortcut) data.getDatas()[1];
			                }
						
						if(data.getDatas().length > 2)
   				            {
				            eventValidLastAction = (GestionShortcut.OnEventValidLastAction) data.getDatas()[2];
			                }
				
	    				isSetData = true;
	    			    }
	    			else
	    			    isSetData = false;
	    		    }
	    	    }
	        }
	    catch(Exception e)
		    {
		    GestionLog.logError("ViewInAppPurchaseActivation.setDataView : " + e.getMessage());
		    
		    e.printStackTrace();
		    }
		
		return isSetData;
	    }

	@Override
	public void hideView()
    {
		tryInitializeInApp = false;
		
		stopControleChangeLicence();
		
		isAddAccount = false;

		tShortcutContext = StructShortcut.TShortcut.tsNull;
		
		eventValidLastAction = null;

		if(rControlLoadProducts != null)
		    handler.removeCallbacks(rControlLoadProducts);
		
		rControlLoadProducts = null;
	}

	@Override
	public void onChangeLanguage()
	    {
		try
	        {
	    	((TextView)viewInAppPurchase.findViewById(R.id.tv_welcome)).setText(R.string.txt_btn_accueil);
	        ((TextView)viewInAppPurchase.findViewById(R.id.tv_diary)).setText(R.string.txt_picto_diary);
	        ((TextView)viewInAppPurchase.findViewById(R.id.tv_web)).setText(R.string.txt_picto_web);
	        ((TextView)viewInAppPurchase.findViewById(R.id.tv_galery)).setText(R.string.txt_picto_galerie);
	        ((TextView)viewInAppPurchase.findViewById(R.id.tv_message)).setText(R.string.txt_picto_mail);
	        
	        btn_write_code.setText(R.string.txt_btn_active_code);

	    	btn_add_google_account.setText(R.string.BTN_ADD_ACCOUNT);
	        }
    	catch(Exception e)
	    	{
	    	GestionLog.logError("ViewInAppPurchaseActivation.onChangeLanguage : " + e.getMessage());
	    	}
	    }
	
	@Override
	public void onChangeInterfaceParams()
	    {
		if(!hasInteractionLoaded())
			return;
	    	
	    try
	        {
	    	StructPartner partner = mi.getPartner();
		    
	        if(partner != null && partner.getListParamsInterface() != null)
	    	    {
	    	    if(partner.getListParamsInterface().containsKey(StructPartner.TColorInterface.tpiColorMenu))
	    		    {
	    			LinearLayout ll_top = ((LinearLayout)viewInAppPurchase.findViewById(R.id.ll_top));

	    			GradientDrawable layer = (GradientDrawable) ((LayerDrawable) ll_top.getBackground()).findDrawableByLayerId(R.id.background_menu);
	    			
	    			layer.setColor(partner.getListParamsInterface().get(StructPartner.TColorInterface.tpiColorMenu));
	    			
	    			LinearLayout ll_view = ((LinearLayout)viewInAppPurchase.findViewById(R.id.ll_view));
	                
	    			((ColorDrawable) ll_view.getBackground()).setColor(partner.getListParamsInterface().get(StructPartner.TColorInterface.tpiColorMenu));
		    		}
	    	    }
	        }
	    catch(Exception e)
		    {
		    GestionLog.logError("ViewInAppPurchaseActivation.onChangeInterfaceParams : " + e.getMessage());
		    }
	    }

	/**
	 * There are three cases. No licence shows the need-purchase text and starts the check loop. An
	 * activated demo shows the days left, with a separate text when it expires soon. Any other
	 * licence shows the need-purchase text.
	 */
	private void prepareTextResume()
	    {
	    StructInfoLicence infoLicence = mi.getFacilotab().getManageLicence().getInfosLicenceActivation();
		    
	    if(infoLicence == null)
	        {
		    tv_resume.setText(R.string.txt_resume_inapp_purchases_need_purchase);

			startControleChangeLicence();
		    }
	    else if(infoLicence != null && infoLicence.is_activated() && infoLicence.gettActivation().isDemo())
	        {
		    if(mi.getFacilotab().getManageLicence().isDemoSoonExpired())
		        {
			    // The day count is turned into a string and formatted into the chosen localised
			    // text.
			    tv_resume.setText(mi.getFormatString(mi.getStringFromId(R.string.txt_resume_inapp_purchases_soon_expired), "" + (infoLicence.getNbDayExpiration())));
			    }
		    else
		        {
			    tv_resume.setText(mi.getFormatString(mi.getStringFromId(R.string.txt_resume_inapp_purchases), "" + (infoLicence.getNbDayExpiration())));
			    }
		    }
	    else
		    tv_resume.setText(R.string.txt_resume_inapp_purchases_need_purchase);
		}
	
	/**
	 * For a feature shortcut, the button names that feature, has a right arrow and is visible only
	 * when the demo expires soon. The default case shows a plain next button, with no drawable,
	 * only in the add-account phase.
	 */
	private void prepareBtnNextContext()
		 {
		 switch(tShortcutContext)
		 	{
		 	case tsInformationF:
		 		prepareBtnNext(mi.getStringFromId(R.string.btn_try_actus), mi.getFacilotab().getManageLicence().isDemoSoonExpired(), R.drawable.ic_nav_right_in_button);
				
		 		break;
		 	case tsContactsF:
		 		prepareBtnNext(mi.getStringFromId(R.string.btn_try_contacts), mi.getFacilotab().getManageLicence().isDemoSoonExpired(), R.drawable.ic_nav_right_in_button);
				
		 		break;
		 	case tsCommSkype:
		 	case tsCommPhone:
		 		prepareBtnNext(mi.getStringFromId(R.string.btn_try_skype), mi.getFacilotab().getManageLicence().isDemoSoonExpired(), R.drawable.ic_nav_right_in_button);
				
		 		break;
		 	case tsGaleryF:
		 		prepareBtnNext(mi.getStringFromId(R.string.btn_try_galery), mi.getFacilotab().getManageLicence().isDemoSoonExpired(), R.drawable.ic_nav_right_in_button);
				
		 		break;
		 	case tsBrowserFolder:
		 	case tsBrowserFolderF:
		 		prepareBtnNext(mi.getStringFromId(R.string.btn_try_files), mi.getFacilotab().getManageLicence().isDemoSoonExpired(), R.drawable.ic_nav_right_in_button);
				
		 		break;
		 	case tsWeb:
		 	case tsWebF:
		 		prepareBtnNext(mi.getStringFromId(R.string.btn_try_web), mi.getFacilotab().getManageLicence().isDemoSoonExpired(), R.drawable.ic_nav_right_in_button);
				
		 		break;
		 	case tsAgendaF:
		 		prepareBtnNext(mi.getStringFromId(R.string.btn_try_diary), mi.getFacilotab().getManageLicence().isDemoSoonExpired(), R.drawable.ic_nav_right_in_button);
				
		 		break;
		 	case tsMessageF:
	 			prepareBtnNext(mi.getStringFromId(R.string.btn_try_message), mi.getFacilotab().getManageLicence().isDemoSoonExpired(), R.drawable.ic_nav_right_in_button);
			
		 		break;
		 	default:
		 		prepareBtnNext(mi.getStringFromId(R.string.btn_suivant), isAddAccount, 0);
				
		 		break;
		 	}
		 }
	
	/**
	 * A drawable id of 0 sets no drawable on that side, which is how the default case removes the
	 * arrow.
	 */
	private void prepareBtnNext(String txt, boolean isVisible, int drawableRightButton)
	    {
		btn_next.setText(txt);
		btn_next.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		btn_next.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableRightButton, 0);
		}
	  
	/**
	 * Maps the two known product ids to the two panels and ignores any others. The subscription
	 * panel is filled only when that subscription is not already active.
	 */
	private void prepareProduct(InfoProduct infoProduct)
	    {
		if(infoProduct.getProductDetails().getProductId().equals("pack_classic_ill"))
		    {
			//product_2
			prepareProduct2(infoProduct);
		    }
		else if(infoProduct.getProductDetails().getProductId().equals("pack_classic_1m_abo") && !mi.getFacilotab().getControlInAppBilling().hasProductActive("pack_classic_1m_abo", BillingClient.ProductType.SUBS))
		    {
			//product_1
			prepareProduct1(infoProduct);
		    }
	    }
	  
	/**
	 * Fills panel 1 with the cleaned title and price, the description without line breaks and a
	 * subscribe or buy label. A null product details leaves the panel hidden.
	 */
	private void prepareProduct1(InfoProduct infoProduct)
	    {
		if(infoProduct.getProductDetails() != null)
			{
			ll_1.setVisibility(View.VISIBLE);

			tv_title_1.setText(getTitleShow(infoProduct));
			
			tv_description_1.setText(infoProduct.getProductDetails().getDescription().replace("\n", ""));
			tv_complement_1.setText("");
			tv_complement_1.setVisibility(View.GONE);
			
			btn_buy_1.setText(infoProduct.isAbo() ? R.string.txt_btn_subs : R.string.txt_btn_buy);
			btn_buy_1.setOnTouchListener(new onClickBuy(infoProduct));
			}
		}
	  
	/**
	 * Same as prepareProduct1 but for panel 2.
	 */
	private void prepareProduct2(InfoProduct infoProduct)
	    {
		if(infoProduct.getProductDetails() != null)
		    {
			ll_2.setVisibility(View.VISIBLE);

			tv_title_2.setText(getTitleShow(infoProduct));
			
			tv_description_2.setText(infoProduct.getProductDetails().getDescription().replace("\n", ""));
			tv_complement_2.setText("");
			tv_complement_2.setVisibility(View.GONE);

			btn_buy_2.setText(infoProduct.isAbo() ? R.string.txt_btn_subs : R.string.txt_btn_buy);
			btn_buy_2.setOnTouchListener(new onClickBuy(infoProduct));
		    }
	    }
	
	private String getTitleShow(InfoProduct infoProduct)
		 {
		 String str = infoProduct.getProductDetails().getTitle();
		 
		 if(str.contains("("))
			 {
			 str = str.substring(0, str.indexOf("("));
			 	
			 str = str.trim();
			 }
		 
		 str += "\n" + infoProduct.getPrice();
		 
		 return infoProduct.isAbo() && infoProduct.getSubscriptionPeriod().equals("P1M") ? str + "/" + mi.getStringFromId(R.string.txt_month) : str;
		}
	
	private void goNextStep()
		{
		try
			{
			if(isAddAccount)
				{
				//Aller aux paramètres en affichage des interfaces !!!
				
				mi.showView(ManagerInterface.TShowView.tsvParameters, new DatasView(ViewParameters.TInfoParams.tipInitType, new Object[] {ViewParameters.TIntiParams.tipAffichageInterface, true}),
																	  new DatasView(ViewParameters.TInfoParams.tipAcces, new Object[] {ViewParameters.TAccess.taAll, true}),
																	  new DatasView(ViewParameters.TInfoParams.tipShowBtnBack, new Object[] {false, true}));
				}
			else
				{
				//Aller à l'utilisation de la fonctionnalité du partenaire sinon retour accueil
				
				int actionShortcut = StructShortcut.TShortcut.tsNull.toInt();
				
				// The web and folder shortcuts are normalised to their F variants; the other
				// listed features keep their own value, and any other context leaves tsNull.
				switch(tShortcutContext)
					{
					case tsWeb :
					case tsWebF :
						actionShortcut = StructShortcut.TShortcut.tsWebF.toInt();
						
						break;
					case tsBrowserFolder :
					case tsBrowserFolderF :
						actionShortcut = StructShortcut.TShortcut.tsBrowserFolderF.toInt();
						
						break;
					case tsAgendaF :
					case tsMessageF :
					case tsGaleryF :
					case tsCommPhone :
					case tsCommSkype :
					case tsContactsF :
					case tsInformationF :
						actionShortcut = tShortcutContext.toInt();
						
						break;
					default :
						break;
					}
				
				// Without a callback or a recognised shortcut there is nothing to resume, so the
				// home view is shown.
				if(eventValidLastAction == null || actionShortcut == StructShortcut.TShortcut.tsNull.toInt())
				    {
					mi.showView(ManagerInterface.TShowView.tsvAccueil);
				    
					return;
				    }

				if(actionShortcut == StructShortcut.TShortcut.tsWebF.toInt() || actionShortcut == StructShortcut.TShortcut.tsAgendaF.toInt())
                    {
			    	// For web and agenda, two shared preferences are set before the callback runs.
			    	SharedInfosPrefs.setDataBoolean("change_permit_not_block", false, mi.getContextInterface());
			    	SharedInfosPrefs.setDataBoolean("permit_not_block", true, mi.getContextInterface());
                    }

				// Decrements the per-shortcut try counter, which starts at DEFAULT_TRY_MAX. The
				// first pass reads the default 10 and stores 9.
				long nbTry = SharedInfosPrefs.getDataLong(KEY_NB_TRY + actionShortcut, mi.getActivityMain(), DEFAULT_TRY_MAX);
				
				SharedInfosPrefs.setDataLong(KEY_NB_TRY + actionShortcut, (nbTry - 1), mi.getActivityMain());
                
				eventValidLastAction.OnEventValidLastAction();
				}
			}
		catch(Exception e)
	    	{
	    	GestionLog.logError("ViewInAppPurchaseActivation.goNextStep : " + e.getMessage());
	    	
	    	e.printStackTrace();
	    	}
		}
	
	private void startAddAccountGoogle()
	    {
		AccountManager am = AccountManager.get(mi.getActivityMain().getApplicationContext());

		am.addAccount("com.google", null, null, null, mi.getActivityMain(), new AccountManagerCallback<Bundle>() 
			{
			@Override
			public void run(AccountManagerFuture<Bundle> result)
			    {
				try
                    {
					// getResult throws if the flow was cancelled or failed; that case is logged as
					// a warning.
					if(result.getResult().containsKey(AccountManager.KEY_ACCOUNT_NAME))
					    {
						prepareActionView();
					    }
				
					if(needAutoRotation)
						{
						needAutoRotation = false;
						
						ManagerSystem.setAutoRotationActive(true, mi.getContextInterface());
						}
                    }
				catch(Exception e)
					{
					GestionLog.logWarning("ViewInAppPurchaseActivation.AccountManagerCallback : " + e.getMessage());
					}
			    }
			}, null);
	    
		if(mi.getBoolFromId(R.bool.force_vertical))
			{
			needAutoRotation = ManagerSystem.isAutoRotationActive(mi.getContextInterface());
					
			ManagerSystem.setAutoRotationActive(true, mi.getContextInterface());
					
			mi.getActivityMain().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				

			WindowManager wim = (WindowManager)mi.getContextInterface().getSystemService(Context.WINDOW_SERVICE);
					
			ManagerSystem.setUserRotation(wim.getDefaultDisplay().getRotation(), mi.getContextInterface());

			ManagerSystem.setAutoRotationActive(false, mi.getContextInterface());
			}
	    }
	
	/**
	 * Cancels any pending check before posting a new one, so only one check waits at a time, 1000
	 * ms ahead.
	 */
	private void startControleChangeLicence()
        {
		stopControleChangeLicence();
		
		rControleChangeLicence = new RControleChangeLicence();
			  
		handler.postDelayed(rControleChangeLicence, 1000);
        }
	
	/**
	 * Removes the pending check and clears the field, which ends the licence check loop until
	 * prepareTextResume or onInfoLoaded restarts it.
	 */
	private void stopControleChangeLicence()
        {
		if(rControleChangeLicence != null)
    	    handler.removeCallbacks(rControleChangeLicence);
    
		rControleChangeLicence = null;
        }
	}
