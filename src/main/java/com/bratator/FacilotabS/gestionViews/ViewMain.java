/*
 * Builds and runs the main screen: a top band showing date, time, battery and connection state,
 * and an inner ManagerInterface (mi_global) that holds every sub-view and shows them inside the
 * ContentViews container. prepareInteraction must run first: it inflates the sub-views, creates
 * the handler and the ActionsThread, and sets interactionLoaded. Each time the screen is shown,
 * prepareActionView applies the request stored by setDataView (a pending view plus its data),
 * refreshes the band and restarts the periodic battery refresh and the inactivity timer. When that
 * timer fires, launchWaking runs, and the app either drops the wake lock or starts demo waking.
 * Touch handlers on the band's icons open hidden shortcuts after repeated taps.
 */
package com.bratator.FacilotabS.gestionViews;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.FullScreenMainActivity;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.ServiceSynchro;
import com.bratator.FacilotabS.gestionViews.ManagerInterface.TShowView;
import com.bratator.FacilotabS.util.ActionsThread;
import com.bratator.FacilotabS.util.ActionsThread.TActionView;
import com.bratator.FacilotabS.util.GestionAgenda;
import com.bratator.FacilotabS.util.StructFacilotab;
import com.bratator.FacilotabS.util.StructPartner;
import com.bratator.FacilotabS.util.parametres.StructParamsGlobal;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.GestionString;
import com.bratator.utils.KeyboardUtil;
import com.bratator.utils.RSS.StructInfoRss;
import com.bratator.utils.SharedInfosPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ViewMain implements InterfaceViews
{
	/**
	 * Command types read by setDataView; each DatasView whose type is one of these constants is
	 * handled by its own case there.
	 */
	public static enum TDataShowView
	{
		tdView,
		tdcmDataView,
		tdRefreshView, 
		tdShowIcon,
		tdAccessWakeParams
	}
	
	/**
	 * Period in milliseconds between runs of refreshBattery (5000 ms, so one run every 5 s).
	 */
	private final long TIME_REFRESH_BATTERY = 5000;
	
	/**
	 * Tap counter for the hidden icon; it lives on the outer class so that a tdShowIcon command
	 * can reset it as well as TouchIcon.
	 */
	private int touchCountIcon = 0;

	/**
	 * mi_main manages the activity-level views this screen belongs to; mi_global is created in
	 * prepareInteraction and manages the sub-views shown inside this screen.
	 */
	private ManagerInterface mi_main = null;
	private ManagerInterface mi_global = null;	
	/**
	 * Static, so it is shared by every ViewMain instance and overwritten by each
	 * prepareInteraction; the static addAction reads it.
	 */
	private static View viewMain = null;
	private TextView tvdate = null;
	private TextView tvhour = null;
	private ImageView battery = null;
	private ImageView wifi = null;
	private ImageView iv_icon = null;
	/**
	 * Static like viewMain; it is assigned in prepareInteraction and is null until then, which is
	 * why stopLaunchWaking and resetLaunchWaking test it.
	 */
	private static Handler handler = null;
	private static Context contextMain = null;
	/**
	 * Worker shared with the static addAction; it is recreated by prepareThreadAction whenever it
	 * is null.
	 */
	private static ActionsThread threadAction = null;
	/**
	 * Pending request set by setDataView (tdView and tdcmDataView) and consumed, then cleared, by
	 * the next prepareActionView.
	 */
	private TShowView view_show = null;
	private List<DatasView> datasViews = null;
	/**
	 * True until the first prepareActionView, which then schedules the text-to-speech start
	 * exactly once.
	 */
	private boolean startTTS = true;
	private GestionAgenda gestionAgenda = null;
	/**
	 * When true, prepareInteraction registers only the notification view and launchWaking returns
	 * immediately.
	 */
	private boolean notificationOnly = false;

	public ViewMain(ManagerInterface mi_main)
	{
		super();

		this.mi_main = mi_main;
		// GestionAgenda is used only by launchWaking, to learn whether today has events.
		this.gestionAgenda = new GestionAgenda(null, this.mi_main.getActivityMain());
	}

	public ViewMain(ManagerInterface mi_main, boolean notificationOnly)
	{
		super();

		this.mi_main = mi_main;
		this.gestionAgenda = new GestionAgenda(null, this.mi_main.getActivityMain());
		this.notificationOnly = notificationOnly;
	}

	/**
	 * Becomes true only after prepareInteraction has gone through without an exception.
	 */
	@Override
	public boolean hasInteractionLoaded()
	{
		return interactionLoaded;
	}

	private boolean interactionLoaded = false;

	@Override
	public boolean prepareInteraction()
	{
		try
		{
			// init
			viewMain = this.mi_main.getView(TShowView.tsvMain);
			// These lookups assume the main layout contains all five ids; a missing one leads to
			// an exception, which is caught below, so interactionLoaded stays false.
			tvhour = (TextView) viewMain.findViewById(R.id.tvhour);
			tvdate = (TextView) viewMain.findViewById(R.id.tvdate);
			wifi = (ImageView) viewMain.findViewById(R.id.wifi);
			battery = (ImageView) viewMain.findViewById(R.id.battery);
			iv_icon = (ImageView) viewMain.findViewById(R.id.iv_icon);

			// add actions buttons
			iv_icon.setOnTouchListener(new TouchIcon());
			wifi.setOnTouchListener(new BtnTouchWifi());
			tvhour.setOnTouchListener(new BtnTouchHour());

			// init keyboard
			KeyboardUtil keyboarManager = new KeyboardUtil(mi_main.getActivityMain(), viewMain);
			// prepare content
			ViewGroup rlContentViews = viewMain.findViewById(R.id.ContentViews);
			ImageView iv_back =  viewMain.findViewById(R.id.iv_background);
			mi_global = new ManagerInterface(mi_main.getActivityMain(), mi_main.getContextInterface(),
											rlContentViews, mi_main.getFacilotab(), keyboarManager, iv_back);
			// add view accueil

			if(!notificationOnly) {
				// Each sub-view gets its own freshly inflated layout, even where a layout is
				// reused (access_params, select_contact, edit_contact, check_message, mailbox), so
				// two views never share widgets.
				mi_global.addViewList(TShowView.tsvAccueil, View.inflate(mi_global.getContextInterface(), R.layout.accueil, null),
						new ViewAccueil(mi_global, mi_main));
				mi_global.addViewList(TShowView.tsvSelectSession, View.inflate(mi_global.getContextInterface(),
						R.layout.select_session, null), new ViewSelectSession(mi_global));
				mi_global.addViewList(TShowView.tsvMailbox, View.inflate(mi_global.getContextInterface(), R.layout.mailbox,
						null), new ViewMailbox(mi_global));
				mi_global.addViewList(TShowView.tsvGalery, View.inflate(mi_global.getContextInterface(), R.layout.galery,
						null), new ViewGalery(mi_global));
				mi_global.addViewList(TShowView.tsvCheckMessage, View.inflate(
						mi_global.getContextInterface(), R.layout.check_message, null), new ViewCheckMessage(
						mi_global));
				mi_global.addViewList(TShowView.tsvSelectContact, View.inflate(
						mi_global.getContextInterface(), R.layout.select_contact, null),
						new ViewSelectContact(mi_global));
				mi_global.addViewList(TShowView.tsvWriteMessage, View.inflate(mi_global.getContextInterface(),
						R.layout.write_message, null), new ViewWriteMessage(mi_global));
				mi_global.addViewList(TShowView.tsvShowImage, View.inflate(mi_global.getContextInterface(),
						R.layout.show_image, null), new ViewShowImage(mi_global));
				mi_global.addViewList(TShowView.tsvApplication, View.inflate(mi_global.getContextInterface(),
						R.layout.application, null), new ViewApplication(mi_global));
				mi_global.addViewList(TShowView.tsvAssistance, View.inflate(mi_global.getContextInterface(),
						R.layout.assistance, null), new ViewAssistance(mi_global));
				mi_global.addViewList(TShowView.tsvComptes, View.inflate(mi_global.getContextInterface(),
						R.layout.gestion_comptes, null), new ViewComptes(
						mi_global));
				mi_global.addViewList(TShowView.tsvParameters, View.inflate(
						mi_global.getContextInterface(), R.layout.parameter, null), new ViewParameters(
						mi_global, this));
				mi_global.addViewList(TShowView.tsvAccessParams, View.inflate(mi_global.getContextInterface(),
						R.layout.access_params, null), new ViewAccessParams(mi_global));
				mi_global.addViewList(TShowView.tsvContact, View.inflate(mi_global.getContextInterface(),
						R.layout.edit_contact, null), new ViewContact(mi_global));
				mi_global.addViewList(TShowView.tsvSaisirPartnerCode, View.inflate(
						mi_global.getContextInterface(), R.layout.access_params, null),
						new ViewSaisirPartnerCode(mi_global));
				mi_global.addViewList(TShowView.tsvDiaporama, View.inflate(mi_global.getContextInterface(),
						R.layout.diaporama, null), new ViewDiaporama(mi_global));
				mi_global.addViewList(TShowView.tsvEphemeris, View.inflate(
						mi_global.getContextInterface(), R.layout.ephemeris, null),
						new ViewEphemeris(mi_global));
				mi_global.addViewList(TShowView.tsvBrowserFolders, View.inflate(mi_global.getContextInterface(),
						R.layout.browser_folders, null), new ViewBrowserFolders(mi_global, this.mi_main));
				mi_global.addViewList(TShowView.tsvEditFavWeb, View.inflate(mi_global.getContextInterface(),
						R.layout.edit_favoris_web, null), new ViewEditFavorisWeb(mi_global));
				mi_global.addViewList(TShowView.tsvConfigurationsMail, View.inflate(mi_global.getContextInterface(),
						R.layout.configurations_mail, null), new ViewConfigurationsMail(mi_global));
				mi_global.addViewList(TShowView.tsvApplicationsNews, View.inflate(mi_global.getContextInterface(),
						R.layout.applications_news, null), new ViewApplicationNews(mi_global));
				mi_global.addViewList(TShowView.tsvConditionsUtilisation, View.inflate(
						mi_global.getContextInterface(), R.layout.conditions_utilisation, null),
						new ViewConditionsUtilisation(mi_global));
				mi_global.addViewList(TShowView.tsvInAppPurchase, View.inflate(mi_global.getContextInterface(),
						R.layout.inapp_purchase, null), new ViewInAppPurchase(mi_global));
				mi_global.addViewList(TShowView.tsvInAppPurchaseActivation, View.inflate(
						mi_global.getContextInterface(), R.layout.inapp_purchase_activation, null),
						new ViewInAppPurchaseActivation(mi_global));
				mi_global.addViewList(TShowView.tsvInAppFree, View.inflate(mi_global.getContextInterface(),
						R.layout.inapp_free, null), new ViewInAppFree(mi_global));
				mi_global.addViewList(TShowView.tsvSelectAddContacts, View.inflate(
						mi_global.getContextInterface(), R.layout.select_contact, null),
						new ViewSelectContactAdd(mi_global));
				mi_global.addViewList(TShowView.tsvContactActions, View.inflate(mi_global.getContextInterface(),
						R.layout.edit_contact, null), new ViewContact(mi_global, true));
				mi_global.addViewList(TShowView.tsvNewsInfosMessage, View.inflate(mi_global.getContextInterface(),
						R.layout.check_message, null), new ViewNewsInfoMessage(mi_global));
				mi_global.addViewList(TShowView.tsvNewsInfosList, View.inflate(mi_global.getContextInterface(),
						R.layout.mailbox, null), new ViewNewsListShow(mi_global));
				mi_global.addViewList(TShowView.tsvNewsInfos, View.inflate(mi_global.getContextInterface(),
						R.layout.news_infos, null), new ViewNewsInfos(mi_global));
				mi_global.addViewList(TShowView.tsvNewsUpdate, View.inflate(mi_global.getContextInterface(),
						R.layout.news_update, null), new ViewNewsUpdate(mi_global));

			}
			// The notification view is registered in both modes; in notificationOnly mode it is
			// the only one.
			mi_global.addViewList(TShowView.tsvNotification, View.inflate(mi_global.getContextInterface(), R.layout.notifications, null), new ViewNotification(mi_global, this.notificationOnly));

			// Registers the inner manager on the shared Facilotab object; prepareActionView does
			// this again on every show.
			mi_global.getFacilotab().setManagerInterfaceGlobal(mi_global);

			// prepare handler
			this.handler = new Handler();

			// prepare async task action thread
			this.contextMain = mi_main.getContextInterface();
			// The thread is only built here; prepareThreadAction starts it on the first show.
			threadAction = new ActionsThread(contextMain, mi_main, ActionsThread.TMode.mode_normal);

			// Must be set before onChangeInterfaceParams, which returns early while this flag is
			// false.
			interactionLoaded = true;
			onChangeInterfaceParams();
		}
		catch(Exception exc)
		{
			GestionLog.logError("Error ViewMain.prepareInteraction : "+exc.getMessage());
		}
		return interactionLoaded;
	}

	@Override
	public boolean prepareActionView()
	{
		boolean res = false;

		try
		{
			mi_global.getFacilotab().setManagerInterfaceGlobal(mi_global);

			mi_global.updateInfoNeedDescription();

			StructFacilotab.sendCmdActiveFastSynchro(mi_global.getContextInterface());

			// Runs once per instance: the first show posts rStartTTs 10 s later, and later shows
			// skip it.
			if(startTTS==true)
			{
				startTTS = false;
				handler.postDelayed(rStartTTs, TimeUnit.SECONDS.toMillis(10));
			}

			// set veille inactive
			SharedInfosPrefs.setVeilleActive(false, mi_global.getContextInterface());

			// prepare informations
			prepareInformations();

			// show view if needed
			if(view_show!=null)
			{
				mi_global.setCanClick(true);
				if(datasViews!=null)
				{
					// si pas de compte, et que l'on va sur gestion compte, on init sans les infos trop tot
					if(mi_main.getFacilotab().getListAccounts().size()==0&&mi_global.getCurrentView()==TShowView.tsvComptes)
					{
						// With no account yet and the account screen already open, the pending
						// data is dropped and the current view is only refreshed with false, so it
						// is not filled too early.
						mi_global.refreshViewCurrent(false);
					}
					else
					{
						// The collected DatasView list is passed as varargs; e.g. two stored items
						// become a two-element array for showView.
						mi_global.showView(view_show, datasViews.toArray(new DatasView[datasViews.size()]));
					}
				}
				else
				{
					mi_global.showView(view_show);
				}
				// Clearing the pending view makes later shows fall through to
				// refreshViewCurrentIfNeeded until setDataView stores a new one.
				view_show = null;
			}
			else
			{
				mi_global.refreshViewCurrentIfNeeded();
			}

			// start threads if needed
			prepareThreadAction();

			// reset refresh battery 
			this.handler.removeCallbacks(refreshBattery);
			// Removing the callback first keeps a single refresh chain alive; without it, each
			// show would add another chain running every 5 s.
			this.handler.postDelayed(refreshBattery, TIME_REFRESH_BATTERY);

			// reset waking
			stopLaunchWaking();
			// The inactivity delay is in minutes, e.g. 5 gives 300000 ms. Unlike
			// resetLaunchWaking, this post applies no conditions on the current view or settings.
			this.handler.postDelayed(rLaunchWaking, TimeUnit.MINUTES.toMillis(mi_main.getAccountCurrent().getParams().getParamsPerso().getTimeInactivity()));

			res = true;
		}
		catch(Exception exc)
		{
			GestionLog.logError("Error ViewMain.prepareActionView : "+exc.getMessage());
		}
		return res;
	}

	@Override
	public boolean setDataView(DatasView... datasView_)
	{
		boolean res = true;

		try
		{
			// reset view
			view_show = null;
			// Every call starts from a clear state, so a tdcmDataView payload only counts if its
			// tdView comes in the same call.
			datasViews = null;
			// With null or empty input the state stays cleared and the method returns true.
			if(datasView_!=null&&datasView_.length>0)
			{
				for(DatasView datasView: datasView_)
				{
					// Each item starts as not handled; an item no case accepts stops the loop, and
					// the method returns false.
					res = false;
					if(datasView.getTypeDatas() instanceof TDataShowView)
					{
						switch((TDataShowView)datasView.getTypeDatas())
						{
							case tdView:
								{
									Object[] datas = datasView.getDatas();
									if(datas!=null&&datas.length>0)
									{
										if(datas[0] instanceof TShowView)
										{
											// Only the first element is read; it must be a
											// TShowView, otherwise the item counts as not handled.
											view_show = (TShowView)datas[0];
											// traitement de la vue en attente
											res = true;
										}
									}
								}
								break;
							// Every DatasView element is appended to datasViews and other elements
							// are ignored; the item counts as handled only if at least one was
							// appended.
							case tdcmDataView:
								Object[] datas = datasView.getDatas();
								if(datas!=null&&datas.length>0)
								{
									for(Object data: datas)
									{
										if(data instanceof DatasView)
										{
											if(datasViews==null)
											{
												datasViews = new ArrayList<>();
											}
											datasViews.add((DatasView) data);
											res = true;
										}
									}
								}
								break;
							// Three payload shapes are accepted: a list of ServiceSynchro
							// TypeSynchro commands, a TShowView with optional DatasView and
							// Boolean, or anything else, which always refreshes.
							case tdRefreshView:
								{
									// test si cmd existe. 0: TShowView, 1: DatasView, 2: Boolean
									datas = datasView.getDatas();
									boolean initView = false;
									// Only the first list element is type-checked; the remaining
									// elements are cast to TypeSynchro in the loop.
									if(datas!=null&&datas.length>0&&datas[0] instanceof ArrayList
											&&((ArrayList)datas[0]).get(0) instanceof ServiceSynchro.OnSynchro.TypeSynchro)
									{
										// With no current view the refresh is always done,
										// whatever the commands are.
										TShowView viewCurr = mi_global.getCurrentView();
										if(viewCurr==null)
										{
											initView = true;
										}
										// A command triggers a refresh only when it affects the
										// current view; e.g. tsApps while tsvApplication is shown
										// sets initView, but tsApps while tsvAccueil is shown does
										// not.
										for(Object cmd: (ArrayList)datas[0])
										{
											switch((ServiceSynchro.OnSynchro.TypeSynchro) cmd)
											{
												case tsContacts:
													if(viewCurr==TShowView.tsvParameters||viewCurr==TShowView.tsvSelectContact)
													{
														initView = true;
													}
													break;
												case tsUserParams:
													if(viewCurr!=null)
													{
														initView = true;
													}
													break;
												case tsApps:
													if(viewCurr==TShowView.tsvParameters||viewCurr==TShowView.tsvApplication)
													{
														initView = true;
													}
													break;
												case tsUser:
												case tsFavWeb:
												case tsShortcut:
													if(viewCurr==TShowView.tsvParameters||
														viewCurr==TShowView.tsvAccueil)
													{
														initView = true;
													}
													break;
												default:
													break;
											}

											// The loop stops at the first command that needs a
											// refresh, since one refresh covers them all.
											if(initView==true)
												break;
										}
									}
									else if(datas!=null&&datas.length>0&&datas[0] instanceof TShowView)
									{
										// The optional DatasView is handed to the named view even
										// when that view is not the current one.
										TShowView viewCurr = (TShowView) datas[0];
										if(datas.length>1&&datas[1] instanceof DatasView)
										{
											mi_global.setDataView(viewCurr, (DatasView) datas[1]);
										}
										boolean forceRefresh = false;
										if(datas.length>2&&datas[2] instanceof Boolean) 
										{
											forceRefresh = (boolean) datas[2];
										}
										// A refresh happens only if the named view is the current
										// one and the third element is absent or false; e.g.
										// (tsvMailbox, data, true) while tsvMailbox is shown gives
										// no refresh.
										initView = !forceRefresh&&mi_global.getCurrentView()==viewCurr;
									}
									else
										initView = true;

									// refresh si besoin
									if(initView)
									{
										// Passing true asks the current view to reinitialise;
										// prepareActionView uses false for its own special case.
										mi_global.refreshViewCurrent(true);
									}

									res = true;
								}
								break;
							// A non-Boolean or missing payload still counts as handled; the icon
							// is simply left unchanged.
							case tdShowIcon:
								datas = datasView.getDatas();
								if(datas!=null&&datas.length>0&&datas[0] instanceof Boolean)
								{
									// Showing or hiding the icon also clears the tap counter, so
									// leftover taps never carry over into TouchIcon.
									iv_icon.setVisibility((boolean)datas[0]?View.VISIBLE:View.INVISIBLE);
									touchCountIcon = 0;
								}
								res = true;
								break;
							// Opens the wake settings: straight to the parameters view when no
							// password is required, otherwise to the password entry view with the
							// wake context.
							case tdAccessWakeParams:
								{
									mi_global.setCanClick(true);
									// Clicks are enabled first so that the view opened here can
									// take input.
									if(!mi_main.needPasswordParams(mi_main.getAccountCurrent(), false))
									{
										mi_global.showView(TShowView.tsvParameters, new DatasView(ViewParameters.TInfoParams.tipInitType,
												new Object[]{ViewParameters.TIntiParams.tipWake, true}),
												new DatasView(ViewParameters.TInfoParams.tipAcces,
														new Object[]{ViewParameters.TAccess.taAll, true}),
												new DatasView(ViewParameters.TInfoParams.tipShowBtnBack,
														new Object[]{false, true}));
									}
									else
									{
										mi_global.showView(TShowView.tsvAccessParams, new DatasView(ViewParameters.TIntiParams.tipWake));
									}
									res = true;
								}
								break;
							// Unknown constants leave res false, so the loop stops there.
							default:

								break;
						}
					}
					else
					{
						res = false;
					}
					// Processing stops at the first item not handled, and later items are ignored.
					if(res==false)
					{
						break;
					}
				}
			}
		}
		catch(Exception exc)
		{
			GestionLog.logError("Error ViewMain.setDataView : "+exc.getMessage());
		}
		return res;
	}

	@Override
	public void hideView()
	{
		// Only the battery chain is stopped here; a pending waking callback stays scheduled.
		handler.removeCallbacks(refreshBattery);
		mi_global.hideView(mi_global.getCurrentView());
	}

	@Override
	public void onChangeLanguage()
	{
		// This may be called before prepareInteraction, while mi_global is still null.
		if(mi_global!=null)
		{
			mi_global.sendInfoChangeLanguage();
		}
	}

	@Override
	public void onChangeInterfaceParams() {
		// Style changes need the views found in prepareInteraction, so they are skipped until it
		// has finished.
		if(!hasInteractionLoaded()) {
			return;
		}
		prepareInterfaceStyle();
		mi_global.sendInfoChangeInterfaceParams();
	}

	private void prepareInterfaceStyle()
	{
		try
		{
			StructPartner partner = mi_global.getFacilotab().getPartner();
			if(partner!=null&&partner.getListParamsInterface()!=null)
			{
				// The band background must be a LayerDrawable with a GradientDrawable under
				// background_bandeau; any other drawable raises a cast exception, which is logged,
				// and the colours are left as they are.
				if(partner.getListParamsInterface().containsKey(StructPartner.TColorInterface.tpiColorBandeau))
				{
					RelativeLayout rl = (RelativeLayout) viewMain.findViewById(R.id.rltopinfos);
					LayerDrawable ldaccueil = (LayerDrawable) rl.getBackground();
					GradientDrawable gdback = (GradientDrawable) ldaccueil.findDrawableByLayerId(R.id.background_bandeau);
					gdback.setColor(partner.getListParamsInterface().get(StructPartner.TColorInterface.tpiColorBandeau));
				}

				// One base colour is applied to both texts and as a tint filter on both status
				// icons.
				if(partner.getListParamsInterface().containsKey(StructPartner.TColorInterface.tpiColorBandeauTextBase))
				{
					tvdate.setTextColor(partner.getListParamsInterface().get(StructPartner.TColorInterface.tpiColorBandeauTextBase));
					tvhour.setTextColor(partner.getListParamsInterface().get(StructPartner.TColorInterface.tpiColorBandeauTextBase));
					battery.setColorFilter(partner.getListParamsInterface().get(StructPartner.TColorInterface.tpiColorBandeauTextBase));
					wifi.setColorFilter(partner.getListParamsInterface().get(StructPartner.TColorInterface.tpiColorBandeauTextBase));
				}
			}
		}
		catch(Exception exc)
		{
			GestionLog.logError("Error ViewMain.prepareInterfaceStyle : "+exc.getMessage());
		}
	}

	private void prepareThreadAction()
	{
		try
		{
			// The static worker may be null when this instance never ran prepareInteraction, so it
			// is rebuilt here.
			if(threadAction==null)
				threadAction = new ActionsThread(contextMain, mi_main, ActionsThread.TMode.mode_normal);
			// The first call starts the task with the hour update as its parameters; later calls
			// queue that update instead, since a task can be executed only once.
			if(threadAction.started==true)
				threadAction.addAction(tvhour, TActionView.updateHour);
			else
				threadAction.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tvhour, TActionView.updateHour);
			// Queued after the start above, so date and connection follow the hour on every show.
			threadAction.addAction(tvdate, TActionView.updateDate);
			threadAction.addAction(wifi, TActionView.updateConnexion);
		}
		catch(Exception exc)
		{
			GestionLog.logError("Error ViewMain.prepareThreadAction : "+exc.getMessage());
		}
	}

	private void prepareInformations()
	{
		// set time
		prepareInfoTime();

		// set date
		prepareInfoDate();

		// set battery
		prepareInfoBattery();
	}

	private void prepareInfoTime()
	{
		// Formats the current time with the default time pattern and lowercases it.
		tvhour.setText(GestionDate.getDateFormat(GestionDate.getTimeToday(), 
				mi_global.getActivityMain().getString(R.string.format_time_show_default)).toLowerCase());
	}

	private void prepareInfoDate()
	{
		// Formats today's date and capitalises only its first letter.
		tvdate.setText(GestionString.upperCaseFirst(GestionDate.getDateFormat(GestionDate.getTimeToday(), 
				mi_global.getStringFromId(R.string.format_date_show))));
	}

	private void prepareInfoBattery()
	{
		// get lvl
		int lvl = getLvlBattery();

		// set img
		switch(lvl)
		{
		// Levels 0 to 5 from getLvlBattery each pick their own themed icon; any other value hides
		// the icon.
		case 0:
			// 0 low
			battery.setVisibility(View.VISIBLE);
			battery.setImageDrawable(ManagerInterface.getDrawableFromAttrId(R.attr.icon_battery_0, mi_global.getContextInterface()));
			break;
		case 1:
			// 1 low
			battery.setVisibility(View.VISIBLE);
			battery.setImageDrawable(ManagerInterface.getDrawableFromAttrId(R.attr.icon_battery_1, mi_global.getContextInterface()));
			break;
		case 2:
			battery.setVisibility(View.VISIBLE);
			battery.setImageDrawable(ManagerInterface.getDrawableFromAttrId(R.attr.icon_battery_2, mi_global.getContextInterface()));
			break;
		case 3:
			battery.setVisibility(View.VISIBLE);
			battery.setImageDrawable(ManagerInterface.getDrawableFromAttrId(R.attr.icon_battery_3, mi_global.getContextInterface()));
			break;
		case 4:
			// 4 high
			battery.setVisibility(View.VISIBLE);
			battery.setImageDrawable(ManagerInterface.getDrawableFromAttrId(R.attr.icon_battery_4, mi_global.getContextInterface()));
			break;
		case 5:
			// 5 full
			battery.setVisibility(View.VISIBLE);
			battery.setImageDrawable(ManagerInterface.getDrawableFromAttrId(R.attr.icon_battery_5, mi_global.getContextInterface()));
			break;
		default:
			battery.setVisibility(View.INVISIBLE);
			break;
		}
	}

	private int getLvlBattery()
	{
		int res = 0;

		try
		{
			// A null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
			// registering a listener; API 33 and later require the export flag.
			IntentFilter ifilter = new IntentFilter();
			ifilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			Intent intent;
			if (Build.VERSION.SDK_INT >= 33)
			{
				intent = mi_global.getContextInterface().registerReceiver(null, ifilter, Context.RECEIVER_EXPORTED);
			} else
			{
				intent = mi_global.getContextInterface().registerReceiver(null, ifilter);
			}
			// Both extras default to -1 when missing.
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

			// percentage split in steps of 20, any non-round level under 20 counts as 1
			int percent = level * 100 / scale;
			// Steps of 20 %: e.g. level 57 of scale 100 gives 57 % and step 2, while 100 % gives
			// step 5.
			res = percent / 20;
			// Raises 11 to 19 % from step 0 to step 1; e.g. 15 % gives 15/20 = 0, then 1, while
			// exactly 10 % stays 0, as does anything under 10 %.
			if(percent/10>0&&res==0&&percent%10!=0)
			{
				res = 1;
			}
		}
		catch(Exception exc)
		{
			GestionLog.logError("getLvlBattery : "+exc.getMessage());
		}

		// Stays 0 when reading fails, so an error shows the lowest-level icon.
		return res;
	}

	/**
	 * Runs every 5 s on the shared handler; hideView cancels the chain and prepareActionView
	 * restarts it.
	 */
	Runnable refreshBattery = new Runnable()
	{
		int nbUpdate = 0;
		@Override
		public void run()
		{
			// The counter reaches 12 on every twelfth run, so with 5 s runs the connection is
			// rechecked about once a minute.
			nbUpdate++;
			// refresh connexion every 12 updates
			if(nbUpdate>11)
			{
				nbUpdate = 0;
				addAction(TActionView.updateConnexion);
			}

			// update battery
			addAction(TActionView.updateConnectBattery);
			addAction(TActionView.updateLvlBattery);

			// The chain posts itself again only while the worker exists, and removing the callback
			// first keeps a single pending post.
			if(threadAction!=null)
			{
				// reset time
				handler.removeCallbacks(refreshBattery);
				// add runnable with time
				handler.postDelayed(refreshBattery, TIME_REFRESH_BATTERY);
			}
		}
	};

	/**
	 * Cancels a scheduled rLaunchWaking; this does nothing until prepareInteraction has created
	 * the handler.
	 */
	public void stopLaunchWaking()
	{
		try
		{
			if(handler!=null)
			{
				handler.removeCallbacks(rLaunchWaking);
			}
		}
		catch(Exception exc)
		{
			GestionLog.logError("ViewMain.stopLaunchWaking : "+exc.getMessage());
		}
	}

	public void resetLaunchWaking()
	{
		try
		{
			// The timer is always cancelled, but it is posted again only when the main manager
			// shows no view or this screen, and waiting is not deactivated, or when a demo account
			// is in store demo mode.
			if(handler!=null)
			{
				// reset time
				handler.removeCallbacks(rLaunchWaking);

				// launch waking
				if(mi_main!=null && (mi_main.getCurrentView()==null||mi_main.getCurrentView()==TShowView.tsvMain)&&
					(mi_main.getAccountCurrent().getParams().getParamsPerso().getActiveTimeHW()!=StructParamsGlobal.TActiveWaiting.tawDesactiver||
						(mi_main.getAccountCurrent().isMailDemo()&&SharedInfosPrefs.getDataLong("config_mode_demo", mi_main.getContextInterface(), 0)==StructParamsGlobal.KEY_MODE_DEMO_MAGASIN)))
				{
					// add runnable with time
					this.handler.postDelayed(rLaunchWaking, TimeUnit.MINUTES.toMillis(mi_main.getAccountCurrent().getParams().getParamsPerso().getTimeInactivity())
							-(mi_main.getAccountCurrent().isMailDemo()?20000:0));
				}
			}
		}
		catch(Exception exc)
		{
			GestionLog.logError("ViewMain.resetLaunchWaking : "+exc.getMessage());
		}
	}

	/**
	 * With true, chooses which standby screen to show from the current settings; with false, as
	 * posted by rLaunchWaking, either starts demo waking or drops the wake lock.
	 */
	public void launchWaking(boolean mode)
	{
		try
		{
			// In notification-only mode none of the standby screens were registered, so nothing is
			// done.
			if(notificationOnly) return;

			// Shown messages are cleared with false first; only the branch that can lead to
			// standby mode 3 clears them again with true.
			mi_global.removeAllMessagesShown(false);

			if(mode==true)
			{
				// A null result means no events today; any event forces the richer standby screens
				// below.
				String msgEvent = gestionAgenda.getEventsToday();
				// No clock, no slideshow and no event: the standby screen without a date.
				if(!mi_global.getAccountCurrent().getParams().getParamsPerso().isShowHourWaiting()
						&&!mi_global.getAccountCurrent().getParams().getParamsDiapo().isShowDiapoWaiting()
						&&msgEvent==null)
				{
					mi_main.showView(TShowView.tsvVeilleMode1et2, new DatasView(ViewVeilleMode1et2.TInfoParams.tipMode,
							ViewVeilleMode1et2.TMode.tmNoDate));
				}
				else
				{
					// Clock shown but no message overview, slideshow or event: the standby screen
					// with the date.
					if(!mi_global.getAccountCurrent().getParams().getParamsPerso().isShowMsgOverView()
							&&!mi_global.getAccountCurrent().getParams().getParamsDiapo().isShowDiapoWaiting()
							&&msgEvent==null)
					{
						mi_main.showView(TShowView.tsvVeilleMode1et2, new DatasView(ViewVeilleMode1et2.TInfoParams.tipMode,
								ViewVeilleMode1et2.TMode.tmDate));
					}
					else
					{
						// Example: clock and message overview on, no slideshow, no event and 2
						// unseen messages gives standby mode 3; with 0 unseen it would be the
						// date-and-unseen screen.
						mi_global.removeAllMessagesShown(true);

						// test nb message
						if(mi_global.getAccountCurrent().getNbMsgUnseen()<=0
								&&!mi_global.getAccountCurrent().getParams().getParamsDiapo().isShowDiapoWaiting()
								&&msgEvent==null)
						{
							mi_main.showView(TShowView.tsvVeilleMode1et2, new DatasView(ViewVeilleMode1et2.TInfoParams.tipMode,
									ViewVeilleMode1et2.TMode.tmDateUnseen));
						}
						else
						{
							// launch veille mode 3
							mi_main.showView(TShowView.tsvVeilleMode3);
						}
					}
				}
			}
			else
			{
				// Demo accounts switch to the activity's demo waking; others release the wake lock
				// held by the main manager.
				if(mi_global.getAccountCurrent().isMailDemo())
				{
					FullScreenMainActivity.activeWakingDemo();
				}
				else
				{
					mi_main.deactiveWakeLock();
				}
			}
		}
		catch(Exception exc)
		{
			GestionLog.logError("ViewMain.launchWaking : "+exc.getMessage());
		}
	}

	/**
	 * Posted by prepareActionView and resetLaunchWaking after the inactivity delay; it always
	 * calls launchWaking with false.
	 */
	Runnable rLaunchWaking = new Runnable()
	{
		@Override
		public void run()
		{
			launchWaking(false);
		}
	};

	/**
	 * Tells the listen-message view to start text-to-speech; posted once, 10 s after the first
	 * show.
	 */
	Runnable rStartTTs = new Runnable()
	{
		@Override
		public void run()
		{
			mi_global.setDataView(TShowView.tsvListenMsg, new DatasView(ViewListenMessage.TDataListenMessage.tdlmStartTTs));
		}
	};

	/**
	 * Static so that code outside this class can queue band updates; the request is silently
	 * dropped until the worker has been started and the main view exists.
	 */
	public static void addAction(TActionView actionView)
	{
		// The target widget is looked up again by id on each call, from the shared viewMain.
		if(threadAction!=null&&viewMain!=null&&threadAction.started)
		{
			switch (actionView)
			{
				case updateConnectBattery:
					threadAction.addAction(viewMain.findViewById(R.id.plugged), actionView);
					break;
				case updateLvlBattery:
					threadAction.addAction(viewMain.findViewById(R.id.battery), actionView);
					break;
				case updateConnexion:
					threadAction.addAction(viewMain.findViewById(R.id.wifi), actionView);
					break;
				case updateDate:
					threadAction.addAction(viewMain.findViewById(R.id.tvdate), actionView);
					break;
				case updateHour:
					threadAction.addAction(viewMain.findViewById(R.id.tvhour), actionView);
					break;
			}
		}
	}

	/**
	 * Opens a no-connection dialog when the connection icon is tapped while in its offline state.
	 */
	private class BtnTouchWifi implements View.OnTouchListener
	{

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			boolean res = false;
			if(event.getAction()==MotionEvent.ACTION_DOWN)
			{
				res = true;
				try
				{
					// Acts only when the icon's tag holds the offline attribute id and no settings
					// password is required; otherwise the tap is consumed and nothing happens.
					if(wifi.getTag()!=null&&(int)wifi.getTag()==R.attr.icon_connexion_off
							&&!mi_global.needPasswordParams(mi_global.getAccountCurrent(), false))
					{
						ShowMsgNoConnection();
					}

				}
				catch(Exception exc)
				{
					GestionLog.logError("Error ViewMain.BtnTouchWifi: "+exc.getMessage());
				}
			}
			return res;
		}

		/**
		 * Offers No on the left and Yes on the right; only Yes has a function, so No just closes
		 * the dialog.
		 */
		private void ShowMsgNoConnection()
		{
			HashMap<Integer, Integer> mapBoutons = new HashMap<>();
			mapBoutons.put(R.string.BTN_POS_LEFT, R.string.BTN_NO);
			mapBoutons.put(R.string.BTN_POS_RIGHT, R.string.BTN_YES);

			HashMap<Integer, GestionMessage.Function> mapFonctions = new HashMap<>();
			mapFonctions.put(R.string.BTN_POS_RIGHT, new FShowConnection());
			mi_global.showMessage(null, mi_global.getStringFromId(R.string.msg_no_connection_internet), mapBoutons,
					mapFonctions, false, false);
		}

		/**
		 * Opens the parameters view on its connection section with full access and the back button
		 * shown.
		 */
		private class FShowConnection implements GestionMessage.Function
		{

			@Override
			public void runFunction()
			{
				try
				{
					mi_global.showView(TShowView.tsvParameters, new DatasView(ViewParameters.TInfoParams.tipInitType,
							new Object[]{ViewParameters.TIntiParams.tipConnexion, true}),
							new DatasView(ViewParameters.TInfoParams.tipAcces,
									new Object[]{ViewParameters.TAccess.taAll, true}),
							new DatasView(ViewParameters.TInfoParams.tipShowBtnBack,
									new Object[]{true, true}));
				}
				catch(Exception exc)
				{
					GestionLog.logError("Error ViewMain.BtnTouchWifi.FShowConnection.runFunction: "+exc.getMessage());
				}
			}
		}

		/**
		 * Worker that builds two RSS entries dated three days before today; only structF is added
		 * to the current account's RSS messages.
		 */
		private class TestActionThread extends Thread
		{

			@Override
			public void run()
			{
				try
				{
					StructInfoRss structDemo = new StructInfoRss(contextMain);
					structDemo.setUrlRss("https://www.lemonde.fr/rss/une.xml");
					structDemo.setTitle("Le Monde.fr - Actualités et Infos en France et dans le monde");
					// Three days earlier, computed as three times the milliseconds in one day.
					structDemo.setDateCreated(GestionDate.getTimeToday()-3*GestionDate.NB_MILLISECONDE_PER_DAY);
					StructInfoRss structF = new StructInfoRss(contextMain);
					structF.setUrlRss("https://www.tablet-news.example/?call_custom_simple_rss=1&csrp_cat=53&csrp_thumbnail_size=full");
					structF.setTitle("Tablet News");
					structF.setDateCreated(GestionDate.getTimeToday()-3*GestionDate.NB_MILLISECONDE_PER_DAY);
					mi_global.getAccountCurrent().addRssMsg(structF);
				}
				catch (Exception e)
				{
					GestionLog.logError("Error ViewMain.BtnTouchWifi.TestActionThread.run: "+e.getMessage());
					e.printStackTrace();
				}
				// The thread interrupts itself at the end of run, whether or not the entries were
				// added.
				TestActionThread.this.interrupt();
			}
		}
	}

	/**
	 * Hidden shortcut: five taps on the time, each within 10 s of the previous one, clear the
	 * forced-new-account flag and open the home view.
	 */
	private class BtnTouchHour implements View.OnTouchListener
	{
		private int nbTouch = 0;
		/**
		 * Bound to the main looper, so the counter reset runs on the UI thread like onTouch.
		 */
		private Handler handlerTouch = new Handler(Looper.getMainLooper());
		private RResetNbTouch rResetNbTouch = new RResetNbTouch();
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			boolean res = false;
			if(event.getAction()==MotionEvent.ACTION_DOWN)
			{
				res = true;
				try
				{
					// Each tap cancels the pending reset, so the 10 s window restarts from the
					// latest tap.
					handlerTouch.removeCallbacks(rResetNbTouch);
					// Taps 1 to 4 raise the count to 4; the fifth finds 4 and runs the shortcut,
					// with no reset posted.
					if(nbTouch<4)
					{
						nbTouch++;
						// post delay
						handlerTouch.postDelayed(rResetNbTouch, TimeUnit.SECONDS.toMillis(10));
					}
					else
					{
						nbTouch = 0;
						SharedInfosPrefs.setDataBoolean("KEY_FORCE_NEW_ACCOUNT", false, mi_global.getActivityMain());
						mi_global.showView(TShowView.tsvAccueil);
					}
				}
				catch(Exception exc)
				{
					GestionLog.logError("ViewMain.BtnTouchHour: "+exc.getMessage());
					exc.printStackTrace();
					
				}
			}
			return res;
		}
		
		/**
		 * Clears the tap count when 10 s pass without a tap.
		 */
		private class RResetNbTouch implements Runnable
		{
			@Override
			public void run()
			{
				nbTouch = 0;
			}			
		}
		
	}
	
	/**
	 * Hidden shortcut: three taps on the icon, each within 30 s of the previous one, overwrite the
	 * account password and show a confirmation message.
	 */
	private class TouchIcon implements View.OnTouchListener
	{
		/**
		 * Reset window in milliseconds (30000, so 30 s).
		 */
		private final int TIME_DELAY = 30000;

		/**
		 * Created in the constructor with no looper argument, so it uses the looper of the thread
		 * that builds the listener, here prepareInteraction's.
		 */
		private Handler handler;
		/**
		 * Clears the outer touchCountIcon, the same counter tdShowIcon resets.
		 */
		private final Runnable rResetNbTouch = new Runnable()
		{
			@Override
			public void run()
			{
				touchCountIcon = 0;
			}
		};

		public TouchIcon()
		{
			super();

			handler = new Handler();
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) 
		{
			boolean res = false;
			if(event.getAction()==MotionEvent.ACTION_DOWN)
			{
				res = true;
				try
				{
					// The pending reset is cancelled on every tap; it is posted again only while
					// fewer than three taps have been counted.
					touchCountIcon++;
					handler.removeCallbacks(rResetNbTouch);
					if(touchCountIcon>=3)
					{
						touchCountIcon = 0;
						// Overwrites the current account's personal password with a fixed string
						// literal, then shows a message with a single OK button.
						mi_global.getAccountCurrent().getParams().getParamsPerso().setPassword("[NoPassword]");
						Map<Integer, Integer> mapButtons = new HashMap<>();
						mapButtons.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
						mi_global.showMessage(null, mi_global.getStringFromId(R.string.msg_reinitialiser_pwd), mapButtons,
								null, false, false);
					}
					else
					{
						handler.postDelayed(rResetNbTouch, TIME_DELAY);
					}
				}
				catch(Exception exc)
				{
					GestionLog.logError("Error Viewmain.TouchIcon.onTouch: "+exc.getMessage());
				}
			}
			return res;
		}
	}
}
