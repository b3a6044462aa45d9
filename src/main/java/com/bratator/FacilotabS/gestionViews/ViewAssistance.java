/*
 * Drives the assistance screen, which has a base menu of guide, contact and help entries and a
 * shared panel that shows either partner support details or help-from-a-relative text.
 * prepareInteraction runs once to bind views, listeners, guide file paths and partner colours.
 * prepareActionView runs on each showing and rebuilds the panel chosen by tStatusCurrent, which
 * setDataView may set beforehand. After that, the touch listeners move between the base menu and
 * the panel by changing tStatusCurrent. Guide PDFs are unpacked from a bundled zip on first
 * preparation, and a background thread may refresh them. The install actions poll on the main
 * looper until a requested package appears, then launch it.
 */
package com.bratator.FacilotabS.gestionViews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.Mail.StructMessage;
import com.bratator.FacilotabS.util.StructPartner;
import com.bratator.FacilotabS.util.ThreadDlAndUnzip;
import com.bratator.utils.FileHelper;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.Storage.ManageDisk;
import com.bratator.utils.SystemInfos;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ViewAssistance implements InterfaceViews 
{
	/**
	 * Tells which panel prepareFirstViewShow builds. It is public so callers can pass a value
	 * through a DatasView to setDataView.
	 */
	public enum TStatusAssistance
	{
		tsaBase,
		tsaHelpSupport,
		tsaHelpProche
	}
	
	/**
	 * Chooses what BtnTouchGuide opens: the usage guide uses the local PDF and the setup guide
	 * uses a web page.
	 */
	private enum TGuideMode
	{
		tgmUtilisation,
		tgmParametrage
	}
	
	/**
	 * Remote zip of the guides, handed to ThreadDlAndUnzip together with URLINFOSDATE.
	 */
	private static final String URLDLZIP = "https://downloads.example/pub/guide/Guides_pdf.zip";
	/**
	 * Remote file handed to the download thread next to the content of the local saveDateMaj.txt
	 * copy.
	 */
	private static final String URLINFOSDATE = "https://downloads.example/pub/guide/saveDateMaj.txt";
	/**
	 * File names are appended to the path resolved from this folder with no separator added, as in
	 * pathFolderUnzip+"tmp.zip".
	 */
	private static final String FOLDER_GUIDES = "guides/";
	/**
	 * Scroll step in pixels for each arrow repeat. Its sign gives the direction: -10 for up and
	 * +10 for down.
	 */
	private final int MOVE_SCROLL = 10;
	private ManagerInterface mi = null;
	private View viewAssistance = null;
	private Context ctx = null;
	
    private LinearLayout ll_welcome = null;
    private LinearLayout ll_help_support = null;
    private LinearLayout ll_interface_assistance = null;
    private LinearLayout ll_move = null;
    private LinearLayout ll_top = null;
    private LinearLayout ll_lancement = null;
    private LinearLayout ll_info_entreprise = null;
    
    private RelativeLayout rl_guide_utilisation = null;
    private RelativeLayout rl_guide_parametrage = null;
    private RelativeLayout rl_contact_support = null;
    private RelativeLayout rl_aide_via_proche = null;
    private RelativeLayout rl_aide_via_support = null;

    private ImageView iv_guide_utilisation = null;
    private ImageView iv_guide_parametrage = null;
    private ImageView iv_contact_support = null;
    private ImageView iv_aide_via_proche = null;
    private ImageView iv_aide_via_support = null;
    private ImageView iv_logo_entreprise = null;

    private TextView tv_info_entreprise = null;
    private TextView tv_name_entreprise = null;
    private TextView tv_select_mode = null;
    private TextView tv_assistance = null;
    private TextView tv_lancement = null;
    
    private Button btn_return = null;
    private Button btn_add_partener = null;
    private Button btn_start_assistance = null;
	private ImageButton ib_up = null;
	private ImageButton ib_down = null;
    
    private ScrollView sv_info_entreprise = null;
    
    private StructPartner structPartner;
	
    /**
     * Nothing in this class changes this value, so prepareActionView always takes its level-2
     * branch, which shows the guide entries.
     */
    private int lvl = 2;
	/**
	 * Non-null while a download thread is running. OnFinishThreadDlAndUnzip sets it back to null,
	 * so at most one thread is started at a time.
	 */
	private ThreadDlAndUnzip threadDlAndUnzip = null;
	/**
	 * Counts taps on the top bar. Five or more reveal btn_add_partener. Going to the home screen
	 * or touching the contact entry resets it.
	 */
	private int touchCount = 0;
	/**
	 * Panel state read by prepareFirstViewShow, BtnTouchRetour and BtnTouchStartAssistance. It
	 * persists across showings until a listener or setDataView changes it.
	 */
	private TStatusAssistance tStatusCurrent = TStatusAssistance.tsaBase;
	/**
	 * True only when prepareInteraction finished with a partner present. onChangeInterfaceParams
	 * skips styling while it is false.
	 */
	private boolean interactionLoaded = false;
	String pathFolderUnzip = null;
	String pathFileGuideUtilisation = null;
	String pathFileGuideParametrage = null;
	
	public ViewAssistance(ManagerInterface mi)
	{
		this.mi = mi;
	}

	@Override
	public boolean hasInteractionLoaded() 
	{
		return interactionLoaded;
	}
	
	/**
	 * Binds every view and listener once and sets up the guide files. The result equals
	 * interactionLoaded: false when the partner is null or when an exception stops the steps
	 * partway, in which case views later in the sequence stay null.
	 */
	@Override
	public boolean prepareInteraction() 
	{
		try
		{
			ctx = mi.getContextInterface();
			
			// Layout
			viewAssistance = mi.getView(ManagerInterface.TShowView.tsvAssistance);
			ll_welcome = (LinearLayout)viewAssistance.findViewById(R.id.ll_welcome);
			// Touching the welcome link goes back to the home screen and resets this screen's
			// state.
			ll_welcome.setOnTouchListener(new BtnTouchAccueil());
			ll_welcome.setContentDescription(mi.getFormatString(mi.getStringFromId(R.string.prefixe_accessibility_elmt),mi.getStringFromId(R.string.accueil)));
			ll_help_support = (LinearLayout)viewAssistance.findViewById(R.id.ll_help_support);
			ll_move = (LinearLayout)viewAssistance.findViewById(R.id.ll_move);
			ll_info_entreprise = (LinearLayout)viewAssistance.findViewById(R.id.ll_info_entreprise);
			ll_interface_assistance = (LinearLayout)viewAssistance.findViewById(R.id.ll_interface_assistance);
			ll_top = (LinearLayout)viewAssistance.findViewById(R.id.ll_top);
			ll_lancement = (LinearLayout)viewAssistance.findViewById(R.id.ll_lancement);
			
			rl_guide_utilisation = (RelativeLayout)viewAssistance.findViewById(R.id.rl_guide_utilisation);
			rl_guide_parametrage = (RelativeLayout)viewAssistance.findViewById(R.id.rl_guide_parametrage);
			rl_contact_support = (RelativeLayout)viewAssistance.findViewById(R.id.rl_contact_support);
			rl_aide_via_proche = (RelativeLayout)viewAssistance.findViewById(R.id.rl_aide_via_proche);
			rl_aide_via_support = (RelativeLayout)viewAssistance.findViewById(R.id.rl_aide_via_support);
			iv_guide_utilisation = (ImageView)viewAssistance.findViewById(R.id.iv_guide_utilisation);
			iv_guide_parametrage = (ImageView)viewAssistance.findViewById(R.id.iv_guide_parametrage);
			iv_contact_support = (ImageView)viewAssistance.findViewById(R.id.iv_contact_support);
			
			iv_logo_entreprise = (ImageView)viewAssistance.findViewById(R.id.iv_logo_entreprise);
			tv_info_entreprise = (TextView)viewAssistance.findViewById(R.id.tv_info_entreprise);
			tv_name_entreprise = (TextView)viewAssistance.findViewById(R.id.tv_name_entreprise);
			tv_select_mode = (TextView)viewAssistance.findViewById(R.id.tv_select_mode);
			tv_assistance = (TextView)viewAssistance.findViewById(R.id.tv_assistance);
			tv_lancement = (TextView)viewAssistance.findViewById(R.id.tv_lancement);
			
			btn_return = (Button)viewAssistance.findViewById(R.id.btn_return);
			btn_add_partener = (Button)viewAssistance.findViewById(R.id.btn_add_partener);
			btn_start_assistance = (Button)viewAssistance.findViewById(R.id.btn_start_assistance);

			ib_up = (ImageButton)viewAssistance.findViewById(R.id.ib_up);
			ib_down = (ImageButton)viewAssistance.findViewById(R.id.ib_down);
			
			sv_info_entreprise = (ScrollView)viewAssistance.findViewById(R.id.sv_info_entreprise);
			
			// Taps on the top bar are counted to reveal the hidden add-partner button.
			ll_top.setOnTouchListener(new TouchTop());
			
			// One listener class serves both arrows, and only the step sign differs, so the up
			// arrow scrolls by -10 and the down arrow by +10.
			ib_up.setOnTouchListener(new BtnTouchMoveInfos(-MOVE_SCROLL));
			ib_down.setOnTouchListener(new BtnTouchMoveInfos(MOVE_SCROLL));

			rl_aide_via_support.setOnTouchListener(new BtnTouchHelpSupport());
			rl_aide_via_proche.setOnTouchListener(new BtnTouchHelpProche());
			btn_return.setOnTouchListener(new BtnTouchRetour());
			rl_guide_utilisation.setOnTouchListener(new BtnTouchGuide(TGuideMode.tgmUtilisation));
			rl_guide_parametrage.setOnTouchListener(new BtnTouchGuide(TGuideMode.tgmParametrage));
			rl_contact_support.setOnTouchListener(new BtnTouchContact());
			// The observer updates both arrows' visibility whenever the info ScrollView moves.
			sv_info_entreprise.getViewTreeObserver().addOnScrollChangedListener(new OnScrollChange());

			btn_add_partener.setOnTouchListener(new BtnTouchAddPartner());
			btn_start_assistance.setOnTouchListener(new BtnTouchStartAssistance());
			// The three paths must be set before prepareFilePdf, which reads them.
			this.pathFolderUnzip = ManageDisk.getPathFile(ctx, null, FOLDER_GUIDES, ManageDisk.TFolder.tfDefault);
			this.pathFileGuideUtilisation = this.pathFolderUnzip+"guide_utilisation.pdf";
			this.pathFileGuideParametrage = this.pathFolderUnzip+"guide_mise_en_route.pdf";
			prepareFilePdf();
			
			// Cached here, and fetched again on each prepareActionView so that a partner added
			// later is picked up.
			this.structPartner = mi.getFacilotab().getPartner();

			Drawable drawableBgApps = mi.getDrawableFromAttrId(R.attr.bg_AppsF);
			Drawable drawableBgBrowserFolder = mi.getDrawableFromAttrId(R.attr.bg_BrowserFolderF);
			Drawable drawableBgGalery = mi.getDrawableFromAttrId(R.attr.bg_GaleryF);
			Drawable drawableBgGames = mi.getDrawableFromAttrId(R.attr.bg_GamesF);
			// Pour prendre en compte la transpary du fond d'écran si
			// applicable
			if (mi.getAccountCurrent().getParams().getParamsPerso().getTypeFondEcran() < 0)
			{
				drawableBgApps.setAlpha(mi.getIntegerFromAttrId(R.attr.alpha_global_photo));
				drawableBgBrowserFolder.setAlpha(mi.getIntegerFromAttrId(R.attr.alpha_global_photo));
				drawableBgGalery.setAlpha(mi.getIntegerFromAttrId(R.attr.alpha_global_photo));
				drawableBgGames.setAlpha(mi.getIntegerFromAttrId(R.attr.alpha_global_photo));
			}
			else
			{
				drawableBgApps.setAlpha(mi.getIntegerFromAttrId(R.attr.alpha_global));
				drawableBgBrowserFolder.setAlpha(mi.getIntegerFromAttrId(R.attr.alpha_global));
				drawableBgGalery.setAlpha(mi.getIntegerFromAttrId(R.attr.alpha_global));
				drawableBgGames.setAlpha(mi.getIntegerFromAttrId(R.attr.alpha_global));
			}
			// The two guide entries share one Drawable instance, so the alpha set above applies to
			// both.
			rl_guide_utilisation.setBackground(drawableBgApps);
			rl_guide_parametrage.setBackground(drawableBgApps);
			rl_contact_support.setBackground(drawableBgBrowserFolder);
			rl_aide_via_proche.setBackground(drawableBgGalery);
			rl_aide_via_support.setBackground(drawableBgGames);

			// Set before onChangeInterfaceParams, which returns early while this flag is false.
			this.interactionLoaded = structPartner != null;
			onChangeInterfaceParams();
		}
		catch(Exception e)
		{
			GestionLog.logError("Error ViewAssistance.prepareInteraction : "+e.getMessage());
		}
		
		return interactionLoaded;
	}
	
	/**
	 * Runs on each showing. It refreshes the title texts and the partner, rebuilds the panel for
	 * tStatusCurrent, and starts the guide download if no download is running. It returns true
	 * only when no step throws; views changed before a failure keep their new state.
	 */
	@Override
	public boolean prepareActionView() 
	{
		boolean finish = false;
		try
		{
			// Both arrows stay hidden until OnScrollChange recomputes them after a scroll.
			this.ib_up.setVisibility(View.INVISIBLE);
			this.ib_down.setVisibility(View.INVISIBLE);
			this.structPartner = this.mi.getFacilotab().getPartner();
			
			tv_select_mode.setText(Html.fromHtml(mi.getFormatString(mi.getStringFromAttrId(R.attr.txt_html_select_mode),mi.getStringFromId(R.string.assistance_info_title))));
			// The result of this call is not kept; structPartner was already refreshed two lines
			// above.
			mi.getFacilotab().getPartner();
			
			if (this.lvl == 1)
			{
				tv_assistance.setText(mi.getStringFromId(R.string.assistance_info_lv1));
				rl_guide_utilisation.setVisibility(View.GONE);
				rl_guide_parametrage.setVisibility(View.GONE);
			}
			else
			{
				tv_assistance.setText(mi.getStringFromId(R.string.assistance_info));
				// The usage guide entry appears only when the account language equals "fr". The
				// setup guide entry is always shown at this level.
				rl_guide_utilisation.setVisibility(mi.getAccountCurrent().getLangFacilotab().equals("fr") ? View.VISIBLE : View.GONE);
				rl_guide_parametrage.setVisibility(View.VISIBLE);
			}
			
			prepareFirstViewShow();
			// If this throws IOException, the catch below makes the method return false, but the
			// panel is already built.
			startDlAndUnzip();
			// touchCount survives between showings, so a button revealed earlier stays visible.
			this.btn_add_partener.setVisibility(this.touchCount >= 5 ? View.VISIBLE : View.INVISIBLE);
			finish = true;
		}
		catch(Exception e)
		{
			GestionLog.logError("Error ViewAssistance.prepareActionView : "+e.getMessage());
		}
		
		return finish;
	}
	
	/**
	 * Accepts only DatasView items whose type is a TStatusAssistance. A null or empty argument
	 * returns true and changes nothing. The loop stops at the first other item and returns false,
	 * and values assigned before it are kept. For example, [tsaHelpProche, other] leaves
	 * tStatusCurrent at tsaHelpProche and returns false. When several values match, the last one
	 * wins.
	 */
	@Override
	public boolean setDataView(DatasView ... datas) 
	{
		boolean assigned = true;
		try
		{
			if (datas != null && datas.length > 0)
			{
				for (DatasView data : datas)
				{
					assigned = false;
					if (data.getTypeDatas() instanceof TStatusAssistance)
					{
						this.tStatusCurrent = (TStatusAssistance)data.getTypeDatas();
						assigned = true;
					}
					if (!assigned)
					{
						break;
					}
				}
			}
		}
		catch(Exception e)
		{
			GestionLog.logError("Error ViewAssistance.setDataView : "+e.getMessage());
		}
		
		return assigned;
	}

	/**
	 * tStatusCurrent and touchCount are left untouched, so the next prepareActionView reopens the
	 * same panel.
	 */
	@Override
	public void hideView() 
	{
	}

	// **************************
	// ***** Custom methods
    
	private void prepareFirstViewShow()
	{
		// In the base state with zero accounts, the welcome link is hidden and the return button
		// is shown, so going back is the only way out.
		if (this.tStatusCurrent == TStatusAssistance.tsaBase)
		{
			this.ll_welcome.setVisibility(mi.getFacilotab().getListAccounts().size() == 0 ? View.GONE : View.VISIBLE);
			this.ll_help_support.setVisibility(View.GONE);
			this.ll_lancement.setVisibility(View.GONE);
			this.ll_interface_assistance.setVisibility(View.VISIBLE);
			this.btn_return.setVisibility(mi.getFacilotab().getListAccounts().size() == 0 ? View.VISIBLE : View.INVISIBLE);
		}
		else
		{
			// Any state other than tsaBase and tsaHelpProche leads to the support panel.
			if (this.tStatusCurrent == TStatusAssistance.tsaHelpProche)
			{
				prepareInterfaceHelpProche();
			}
			else
			{
				prepareInterfaceHelpSupport();
			}
		}
	}
	
	/**
	 * Re-reads the static labels from their resource ids. The texts built in prepareActionView are
	 * refreshed only on the next showing.
	 */
	@Override
	public void onChangeLanguage() 
	{
		try
		{
			((TextView)this.ll_welcome.findViewById(R.id.tv_welcome)).setText(R.string.accueil);
			((TextView)this.ll_interface_assistance.findViewById(R.id.tv_guide_utilisation)).setText(R.string.guide_utilisation);
			((TextView)this.ll_interface_assistance.findViewById(R.id.tv_guide_parametrage)).setText(R.string.guide_parametrage);
			((TextView)this.ll_interface_assistance.findViewById(R.id.tv_contact_support)).setText(R.string.contact_le_support);
			((TextView)this.ll_interface_assistance.findViewById(R.id.tv_aide_via_proche)).setText(R.string.aide_via_proche);
			((TextView)this.ll_interface_assistance.findViewById(R.id.tv_aide_via_support)).setText(R.string.aide_via_support);
			
			btn_return.setText(R.string.txt_btn_back);
		}
		catch(Exception e)
		{
			GestionLog.logError("Error ViewAssistance.onChangeLanguage : "+e.getMessage());
		}
	}

	@Override
	public void onChangeInterfaceParams() 
	{
		if (!hasInteractionLoaded())
		{
			return;
		}
		prepareInterfaceStyle();
	}

	/**
	 * Applies the partner's optional colours; each key is checked separately. The backgrounds of
	 * ll_top and ll_infos are cast to LayerDrawable and searched for named layers. A failed cast
	 * skips the colours that come after it, and the catch logs the error. The GradientDrawable
	 * layers are recoloured in place.
	 */
	private void prepareInterfaceStyle()
	{
		try
		{	
			StructPartner partner = mi.getFacilotab().getPartner();
			if (partner != null && partner.getListParamsInterface() != null)
			{
				if (partner.getListParamsInterface().containsKey(StructPartner.TColorInterface.tpiColorMenu))
				{
					// ll_top is looked up again here instead of read from its field, and it holds
					// the same view.
					LayerDrawable layer = (LayerDrawable)((LinearLayout)this.viewAssistance.findViewById(R.id.ll_top)).getBackground();
					GradientDrawable gd = (GradientDrawable)(layer.findDrawableByLayerId(R.id.background_menu));
					gd.setColor(partner.getListParamsInterface().get(StructPartner.TColorInterface.tpiColorMenu));
				}
				if (partner.getListParamsInterface().containsKey(StructPartner.TColorInterface.tpiColorBandeau))
				{
					LayerDrawable layer = (LayerDrawable)((LinearLayout)this.viewAssistance.findViewById(R.id.ll_infos)).getBackground();
					GradientDrawable gd = (GradientDrawable)(layer.findDrawableByLayerId(R.id.background_bandeau));
					gd.setColor(partner.getListParamsInterface().get(StructPartner.TColorInterface.tpiColorBandeau));
				}
				if (partner.getListParamsInterface().containsKey(StructPartner.TColorInterface.tpiColorBandeauTextBase))
				{
					this.tv_select_mode.setTextColor(partner.getListParamsInterface().get(StructPartner.TColorInterface.tpiColorBandeauTextBase));
					this.tv_assistance.setTextColor(partner.getListParamsInterface().get(StructPartner.TColorInterface.tpiColorBandeauTextBase));
				}
			}
		}
		catch(Exception e)
		{
			GestionLog.logError("Error ViewApplication.prepareInterfaceStyle : "+e.getMessage());
		}
	}
	
	/**
	 * The usage guide PDF serves as the marker for the whole extraction. When it is missing, the
	 * bundled zip is copied to tmp.zip and unpacked into pathFolderUnzip. The setup guide file is
	 * not checked.
	 */
	private void prepareFilePdf()
	{
		File file = new File(this.pathFileGuideUtilisation);

		String pathFileTmpZip = this.pathFolderUnzip+"tmp.zip";
		
		if (!file.exists())
		{
			// Copie du zip des guides depuis les assets vers le répertoire de l'application
			ManagerPackageInfo.prepareFileFromAssets(ctx, "Guides_pdf.zip", pathFileTmpZip);
			// Décompression
			FileHelper.unzip(pathFileTmpZip, this.pathFolderUnzip);
		}
		// The temporary zip is deleted whether or not extraction ran, which also removes a copy
		// left behind by an earlier interrupted run.
		File fileToDel = new File(pathFileTmpZip);
		if (fileToDel.exists())
		{
			fileToDel.delete();
		}
	}

	/**
	 * Starts at most one download thread. It passes the content of the local saveDateMaj.txt, or
	 * an empty string when that file is missing or its read returns null. Reading the date file
	 * can throw IOException to the caller.
	 */
	private void startDlAndUnzip() throws IOException 
	{
		if (this.threadDlAndUnzip == null)
		{
			String pathFileInfosDate = this.pathFolderUnzip+"saveDateMaj.txt";
			File file = new File(pathFileInfosDate);
			String  lastFileModified = file.exists() ? FileHelper.getDatasFile(file,this.ctx) : null; 
			this.threadDlAndUnzip = new ThreadDlAndUnzip(this.ctx, URLDLZIP,URLINFOSDATE, this.pathFolderUnzip, lastFileModified == null ? "" : lastFileModified);
			// The finish listener is attached before start so that the field reset cannot be
			// missed.
			this.threadDlAndUnzip.setOnFinish(new OnFinishThreadDlAndUnzip());
			this.threadDlAndUnzip.start();			
		}
	}
	
	/**
	 * Turns the shared panel into the support layout: logo shown, info area given weight 1 so it
	 * fills the remaining space, start-aligned text on a translucent background, and the scroll
	 * arrows row shown. prepareInfosSupport dereferences structPartner, so a null partner throws
	 * to the caller's catch.
	 */
	private void prepareInterfaceHelpSupport()
	{
		this.ll_interface_assistance.setVisibility(View.GONE);
		this.ll_help_support.setVisibility(View.VISIBLE);
		this.iv_logo_entreprise.setVisibility(View.VISIBLE);
		((LinearLayout.LayoutParams)ll_info_entreprise.getLayoutParams()).weight = 1f;
		tv_info_entreprise.setGravity(Gravity.START);
		tv_info_entreprise.setBackgroundColor(mi.getColorFromAttrId(R.attr.color_background_white_alpha));
		this.btn_return.setVisibility(View.VISIBLE);
		this.ll_move.setVisibility(View.VISIBLE);
		prepareInfosSupport();
	}
	
	/**
	 * Builds the contact text block by block. Address lines are skipped until the first non-empty
	 * one, and later empty lines are kept, so ["", "1 rue", "", "Ville"] gives "1 rue\n\nVille\n".
	 * The e-mail and telephone lines are each added only when non-empty, separated by a newline.
	 * Because each address line already ends in "\n", this produces a blank line.
	 */
	private void prepareInfosSupport()
	{
		this.iv_logo_entreprise.setImageBitmap(this.structPartner.getDrawable());
		this.tv_name_entreprise.setText(structPartner.getName());
		String tmpData = "";
		for (String ligneAdresse: this.structPartner.getAdresses())
		{
			if (ligneAdresse.length() > 0 || tmpData.length() > 0) 
			{
				tmpData +=ligneAdresse + "\n"; 
			}
		}
		if (this.structPartner.getEmail().length() > 0)
		{
			if (tmpData.length() > 0)
			{
				tmpData += "\n";
			}
			tmpData += mi.getStringFromId(R.string.txt_email) + " " + this.structPartner.getEmail();
		}
		if (this.structPartner.getTelephone().length() > 0)
		{
			if (tmpData.length() > 0)
			{
				tmpData += "\n";
			}
			tmpData += mi.getStringFromId(R.string.txt_telephone) + " " + this.structPartner.getTelephone();
		}
		// Hours are added only when the first hours line is non-empty; the heading and all lines
		// are then appended, including empty ones after the first.
		if (this.structPartner.getHoraires().size() > 0 && this.structPartner.getHoraires().get(0).length() > 0)
		{
			if (tmpData.length()>0)
			{
				tmpData += "\n\n";
			}
			tmpData += mi.getStringFromId(R.string.txt_horaires) + " \n";
			for (String ligneHoraires : this.structPartner.getHoraires())
			{
				tmpData += ligneHoraires+"\n";
			}
		}
		
		this.tv_info_entreprise.setText(tmpData);
		// The view resets to the top so that a new partner's text does not open at an old offset.
		sv_info_entreprise.scrollTo(0, 0);
	}
	
	/**
	 * Reuses the support panel for the relative-help mode: logo hidden, static texts, transparent
	 * background, weight 0 so the text takes only its own height, centred text and no scroll
	 * arrows.
	 */
	private void prepareInterfaceHelpProche()
	{
		this.ll_interface_assistance.setVisibility(View.GONE);
		this.ll_help_support.setVisibility(View.VISIBLE);
		this.iv_logo_entreprise.setVisibility(View.GONE);
		this.tv_name_entreprise.setText(mi.getContextInterface().getResources().getText(R.string.aide_via_proche2));
		this.tv_info_entreprise.setText(mi.getContextInterface().getResources().getText(R.string.txt_aide_via_proche));
		// A colour of 0 is fully transparent, which clears the translucent background set by the
		// support layout.
		this.tv_info_entreprise.setBackgroundColor(0);
		((LinearLayout.LayoutParams)ll_info_entreprise.getLayoutParams()).weight = 0f;
		tv_info_entreprise.setGravity(Gravity.CENTER_HORIZONTAL);
		this.btn_return.setVisibility(View.VISIBLE);
		this.ll_move.setVisibility(View.GONE);
	}
	
	/**
	 * Shows a two-button dialog whose text comes from msgContent. The buttons are keyed by left
	 * and right position resources, and each runs its own ActionBtnInstall for a fixed package
	 * name. That action launches the package or installs it.
	 */
	private void prepareMessageUseAssistance(int msgContent)
	{
		Map<Integer, Integer> btnText = new HashMap<Integer, Integer>();
		btnText.put(R.string.BTN_POS_RIGHT, R.string.btn_need_apk_ad);
		btnText.put(R.string.BTN_POS_LEFT, R.string.btn_need_apk_tv);
		Map<Integer, GestionMessage.Function> btnAction = new HashMap<Integer, GestionMessage.Function>();
		btnAction.put(R.string.BTN_POS_RIGHT, new ActionBtnInstall("com.anydesk.anydeskandroid"));
		btnAction.put(R.string.BTN_POS_LEFT, new ActionBtnInstall("com.teamviewer.quicksupport.market"));
		mi.showMessage(null, mi.getStringFromId(msgContent), btnText, btnAction, false,false);
	}
	
	// **************************
	// **** listeners

    private class BtnTouchAccueil implements View.OnTouchListener
    {
    	@Override
    	public boolean onTouch(View v, MotionEvent event) 
    	{
    		// Touching home resets the tap counter and the panel state, so the next visit starts
    		// on the base menu.
    		if (event.getAction() == MotionEvent.ACTION_DOWN)
    		{
    			try
    			{
    				touchCount = 0;
    				tStatusCurrent = TStatusAssistance.tsaBase;
    				mi.showView(ManagerInterface.TShowView.tsvAccueil);
    			}
    			catch(Exception e)
    			{
    				GestionLog.logError("Error ViewAssistance.BtnTouchAccueil.onTouch: "+e.getMessage());
    			}
    		}
    		// Returns false so the event is not consumed and the view's own touch handling still
    		// runs.
    		return false;
    	}
    }

    private class TouchTop implements View.OnTouchListener
    {
    	@Override
    	public boolean onTouch(View v, MotionEvent event) 
    	{
    		if (event.getAction() == MotionEvent.ACTION_DOWN)
    		{
    			try
    			{
    				// The counter only grows here. The fifth tap is the first to reveal the
    				// button; more taps keep it visible.
    				touchCount++;
    				if (touchCount >= 5)
    				{
    					btn_add_partener.setVisibility(View.VISIBLE);
    				}
    			}
    			catch(Exception e)
    			{
    				GestionLog.logError("Error ViewAssistance.TouchTop.onTouch: "+e.getMessage());
    			}
    		}
    		return false;
    	}
    }
    
    private class BtnTouchMoveInfos implements View.OnTouchListener
    {
    	/**
    	 * Delay in milliseconds between repeated scroll steps while an arrow is held.
    	 */
    	private final int TIME_DELAY = 100;
    	private Handler handler = null;
		private int moveY = 0;
		
		public BtnTouchMoveInfos(int moveY)
		{
			this.moveY = moveY;
			// A Handler created without arguments binds to the constructing thread's looper, so
			// rMove runs on that thread.
			this.handler = new Handler();
		}
		
    	
		@Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
            	try
            	{
            		// One step happens right away, then rMove repeats every 100 ms. Holding for
            		// one second gives about 11 steps of 10 px.
            		sv_info_entreprise.scrollBy(0, moveY);
            		handler.postDelayed(rMove, TIME_DELAY);
            	}
            	catch(Exception e)
            	{
            		GestionLog.logError("Error ViewAssistance.BtnTouchMoveInfos.onTouch: "+e.getMessage());
            	}
            }
            else if (event.getAction() == MotionEvent.ACTION_UP)
            {
                try
                {
                	// Releasing the arrow removes the pending repeat, which stops the scrolling.
                	handler.removeCallbacks(rMove);
                }
                catch(Exception e)
                {
                	GestionLog.logError("Error ViewAssistance.BtnTouchMoveInfos.onTouch: "+e.getMessage());
                }
            }
            // Returning true on ACTION_DOWN is what makes Android deliver the later ACTION_UP to
            // this listener.
            return true;
        }
		
		// Défilement répété tant que le bouton reste appuyé
		private Runnable rMove = new Runnable() 
        {
        	@Override
			public void run() 
            {
            	sv_info_entreprise.scrollBy(0, moveY);
        		// Each run posts itself again, so only removeCallbacks ends the loop.
        		handler.postDelayed(rMove, TIME_DELAY);
			}
		};
    }

    private class BtnTouchHelpSupport implements View.OnTouchListener
    {
    	@Override
    	public boolean onTouch(View v, MotionEvent event) 
    	{
    		if (event.getAction() == MotionEvent.ACTION_DOWN)
    		{
    			try
    			{
    				// Clears the manager's click flag, which BtnTouchStartAssistance checks
    				// through canClick before acting.
    				mi.setCanClick(false);

    				// The state is set before the panel is built so that a later prepareActionView
    				// rebuilds this same panel.
    				tStatusCurrent = TStatusAssistance.tsaHelpSupport;
    				prepareInterfaceHelpSupport();
    			}
    			catch(Exception e)
    			{
    				GestionLog.logError("Error ViewAssistance.BtnTouchHelpSupport.onTouch: "+e.getMessage());
    			}
    		}
    		return false;
    	}
    }
    
    private class BtnTouchHelpProche implements View.OnTouchListener
    {
    	@Override
    	public boolean onTouch(View v, MotionEvent event) 
    	{
    		if (event.getAction() == MotionEvent.ACTION_DOWN)
    		{
    			try
    			{
    				mi.setCanClick(false);
    				tStatusCurrent = TStatusAssistance.tsaHelpProche;
    				prepareInterfaceHelpProche();
    			}
    			catch(Exception e)
    			{
    				GestionLog.logError("Error ViewAssistance.BtnTouchHelpProche.onTouch: "+e.getMessage());
    			}
    		}
    		return false;
    	}
    }
    
    private class BtnTouchRetour implements View.OnTouchListener
    {
    	@Override
    	public boolean onTouch(View v, MotionEvent event) 
    	{
    		if (event.getAction() == MotionEvent.ACTION_DOWN)
    		{
    			try
    			{
    				// From the base menu, this leaves the screen. From a help panel, it only
    				// returns to the menu and resets the state.
    				if (tStatusCurrent == TStatusAssistance.tsaBase)
    				{
    					mi.backView(false);
    				}
    				else
    				{
    					ll_help_support.setVisibility(View.GONE);
    					ll_interface_assistance.setVisibility(View.VISIBLE);
    		    		// Same rule as prepareFirstViewShow: the return button stays visible only
    		    		// when there are no accounts.
    		    		btn_return.setVisibility(mi.getFacilotab().getListAccounts().size() == 0 ? View.VISIBLE : View.INVISIBLE);
    	    			tStatusCurrent = TStatusAssistance.tsaBase;
    				}
    			}
    			catch(Exception e)
    			{
    				GestionLog.logError("Error ViewAssistance.BtnTouchRetour.onTouch: "+e.getMessage());
    			}
    		}
    		return false;
    	}
    }
    
    private class OnScrollChange implements ViewTreeObserver.OnScrollChangedListener
    {
		@Override
		public void onScrollChanged() 
		{
			try
			{
				// The up arrow is hidden only when the view is scrolled to the very top.
				ib_up.setVisibility(sv_info_entreprise.getScrollY() == 0 ? View.INVISIBLE : View.VISIBLE);
				// The down arrow hides only when the visible bottom equals the content height
				// exactly. For example, scrollY 300 plus height 500 against a child of 800 hides
				// it.
				ib_down.setVisibility((sv_info_entreprise.getScrollY() + sv_info_entreprise.getHeight()) != sv_info_entreprise.getChildAt(0).getHeight() ? View.VISIBLE : View.INVISIBLE);
			}
			catch(Exception e)
			{
				GestionLog.logError("Error ViewAssistance.OnScrollChange.onScrollChanged: "+e.getMessage());
			}
		}
	}
    
    private class BtnTouchGuide implements View.OnTouchListener
    {
    	private TGuideMode tguidmode = null;
    	
    	BtnTouchGuide(TGuideMode tguidmode)
    	{
    		this.tguidmode = tguidmode;
    	}
    	
    	@Override
    	public boolean onTouch(View v, MotionEvent event) 
    	{
    		if (event.getAction() == MotionEvent.ACTION_DOWN)
    		{
    			try
    			{
    				// Swaps the menu for the launch panel. Only prepareFirstViewShow in the base
    				// state hides it again.
    				ll_interface_assistance.setVisibility(View.GONE);
    				ll_lancement.setVisibility(View.VISIBLE);
    				tv_lancement.setTextSize(TypedValue.COMPLEX_UNIT_DIP,mi.getSizeText());
    				// The preference flag is cleared before handing control to another app, as is
    				// done before each external launch in this class.
    				SharedInfosPrefs.setDataBoolean("KEY_FORCE_NEW_ACCOUNT", false, mi.getActivityMain());
    				
    				switch(tguidmode)
    				{
    					case tgmUtilisation:
    						ManagerPackageInfo.openFileWithApp(pathFileGuideUtilisation, "com.bratator.facilotabweb", ctx, mi.getManagerAnalytics());
    						break;
    					case tgmParametrage:
    						boolean activLicence = mi.getFacilotab().getManageLicence().activLicenceActivation();
    						// Uses the account's web package when the licence is active, otherwise
    						// a fixed browser package.
    						ManagerPackageInfo.launchUrl(mi.getStringFromId(R.string.url_faq), activLicence ? mi.getAccountCurrent().getParams().getParamsPerso().getPackageWeb() : "com.android.chrome",mi.getContextInterface(),mi.getManagerAnalytics());
    					break;
    				}
    			}
    			catch(Exception e)
    			{
    				GestionLog.logError("Error ViewAssistance.BtnTouchGuide.onTouch: "+e.getMessage());
    			}
    		}
    		return false;
    	}
    }
    
    private class BtnTouchContact implements View.OnTouchListener
    {
    	@Override
    	public boolean onTouch(View v, MotionEvent event) 
    	{
    		if (event.getAction() == MotionEvent.ACTION_DOWN)
    		{
    			try
    			{
    				// The hidden tap counter restarts after a contact.
    				touchCount = 0;
    				// A partner with an e-mail gets the in-app message composer; otherwise, or
    				// when no partner is set, the support page opens in the browser.
    				if (structPartner != null && structPartner.getEmail().length() > 0)
    				{
    					// The message is built from the account's normalised mail address and
    					// passed with a flag DatasView and a data DatasView for the write-message
    					// screen.
    					StructMessage msg = new StructMessage(mi.getAccountCurrent().getMailNorm(),mi.getContextInterface());
    					mi.showView(ManagerInterface.TShowView.tsvWriteMessage,new DatasView(ViewWriteMessage.TDataWriteMessage.tdwmInfoMessageCurrent,ViewWriteMessage.TStatutMessage.tsmAssistance,true),new DatasView(ViewWriteMessage.TDataWriteMessage.tdwmDataMessage,msg));
    				}
    				else
    				{
    					boolean activLicence = mi.getFacilotab().getManageLicence().activLicenceActivation();
    					String url = mi.getStringFromId(R.string.url_contact_support);
    					// The support URL template is filled with the device identification and a
    					// fixed second value.
    					url = mi.getFormatString(url,SystemInfos.getIdentificationFacilotab(mi.getActivityMain()),"id_inconnu");
    					SharedInfosPrefs.setDataBoolean("change_permit_not_block", false, mi.getActivityMain());
    					SharedInfosPrefs.setDataBoolean("KEY_FORCE_NEW_ACCOUNT", false, mi.getActivityMain());
    					ManagerPackageInfo.launchUrl(url, activLicence ? "com.bratator.facilotabweb" : "com.android.chrome",mi.getContextInterface(),mi.getManagerAnalytics());
    				}
    			}
    			catch(Exception e)
    			{
    				GestionLog.logError("Error ViewAssistance.BtnTouchContact.onTouch: "+e.getMessage());
    			}
    		}
    		return false;
    	}
    }
    
    private class BtnTouchAddPartner implements View.OnTouchListener
    {
    	@Override
    	public boolean onTouch(View v, MotionEvent event) 
    	{
    		if (event.getAction() == MotionEvent.ACTION_DOWN)
    		{
    			try
    			{
    				// The current partner, which may be null, is passed to the partner code
    				// screen.
    				mi.showView(ManagerInterface.TShowView.tsvSaisirPartnerCode,new DatasView(ViewSaisirPartnerCode.TStatusPartner.tspNormal,structPartner));
    			}
    			catch(Exception e)
    			{
    				GestionLog.logError("Error ViewAssistance.BtnTouchAddPartner.onTouch: "+e.getMessage());
    			}
    		}
    		return false;
    	}
    }
    
    private class BtnTouchStartAssistance implements View.OnTouchListener
    {
    	@Override
    	public boolean onTouch(View v, MotionEvent event) 
    	{
    		if (event.getAction() == MotionEvent.ACTION_DOWN)
    		{
    			try
    			{
    				// Does nothing while the manager's click flag is cleared, but still consumes
    				// the touch below.
    				if (mi.canClick())
    				{
    					if (tStatusCurrent == TStatusAssistance.tsaHelpProche)
    					{
    						SharedInfosPrefs.setDataBoolean("KEY_FORCE_NEW_ACCOUNT", false, mi.getActivityMain());
    						// In relative-help mode, three packages are tried in a fixed order and
    						// the first one installed is launched. If none is installed, the
    						// install dialog is shown.
    						if (ManagerPackageInfo.isPackageInstalled(ctx, "com.teamviewer.quicksupport.market"))
        					{
        						ManagerPackageInfo.launchPackageName("com.teamviewer.quicksupport.market", ctx,mi.getManagerAnalytics());
        					}
        					else if (ManagerPackageInfo.isPackageInstalled(ctx, "com.anydesk.anydeskandroid"))
        					{
        						ManagerPackageInfo.launchPackageName("com.anydesk.anydeskandroid", ctx,mi.getManagerAnalytics());        						
        					}
        					else if (ManagerPackageInfo.isPackageInstalled(ctx, "com.teamviewer.quicksupport.samsung"))
        					{
        						ManagerPackageInfo.launchPackageName("com.teamviewer.quicksupport.samsung", ctx,mi.getManagerAnalytics());
        					}
        					else
        					{
        						prepareMessageUseAssistance(R.string.msg_need_apk_assistance);
        					}
    					}
    					else
    					{
    						// In support mode, the dialog is always shown. Only its message
    						// changes, depending on whether at least one of the packages is
    						// installed.
    						boolean anyDeskIsInstalled = ManagerPackageInfo.isPackageInstalled(ctx, "com.anydesk.anydeskandroid");
    						boolean teamViewerIsInstalled = ManagerPackageInfo.isPackageInstalled(ctx, "com.teamviewer.quicksupport.market") || ManagerPackageInfo.isPackageInstalled(ctx, "com.teamviewer.quicksupport.samsung");
    						if (!anyDeskIsInstalled && !teamViewerIsInstalled)
    						{
    							prepareMessageUseAssistance(R.string.msg_need_apk_assistance);
    						}
    						else
    						{
    							prepareMessageUseAssistance(R.string.msg_select_apk_assistance);
    						}
    					}
    				}
    			}
    			catch(Exception e)
    			{
    				GestionLog.logError("Error ViewAssistance.BtnTouchStartAssistance.onTouch: "+e.getMessage());
    			}
    			// ACTION_DOWN is always consumed here, even when canClick blocks the action.
    			return true;
    		}
    		return false;
    	}
    }
	
	// **************************
	// ***** OnFinish
	
	private class OnFinishThreadDlAndUnzip implements ThreadDlAndUnzip.OnFinish
	{
		@Override
		public void onFinish(boolean complete) 
		{
			// Cleared whether or not the download completed, so the next prepareActionView can
			// start a new thread.
			threadDlAndUnzip = null;
		}
	}
	
	// **************************
	// **** Threads
	
	private class RControlInstall implements Runnable
	{
		private String packageName;
		/**
		 * Counts launch attempts that failed after the package appeared.
		 */
		private int nbTryLaunch = 0;
		private Handler handler;
		
		RControlInstall(String packageName,Handler h)
		{
			this.packageName = packageName;
			this.handler = h;
		}
		
		@Override
		public void run() 
		{
			try
			{
				// Polls every TIME_CONTROL ms, which is 2000, until the package is installed.
				// There is no count limit on this wait.
				if (!ManagerPackageInfo.isPackageInstalled(mi.getContextInterface(), packageName))
				{
					this.handler.postDelayed(this, ActionBtnInstall.TIME_CONTROL);
					return;
				}
				SharedInfosPrefs.setDataBoolean("KEY_FORCE_NEW_ACCOUNT", false, mi.getActivityMain());
				// The launch is attempted before the count check. A package that keeps failing
				// gets six attempts, 2 s apart: after counts 0 to 4 it reposts, and at count 5 it
				// stops.
				if (!ManagerPackageInfo.launchPackageName(packageName, mi.getContextInterface(),mi.getManagerAnalytics()) && (this.nbTryLaunch < 5))
				{
					this.nbTryLaunch++;
					this.handler.postDelayed(this, ActionBtnInstall.TIME_CONTROL);
				}
			}
			catch(Exception e)
			{
				
				GestionLog.logError("Error ViewAssistance.RControlInstall.run : "+e.getMessage());
			}
		}
	}
	
	// **************************
	// ***** Functions
	
	private class ActionBtnInstall implements GestionMessage.Function
	{
		/**
		 * The pending poller, kept so that a new install request can cancel it.
		 */
		private RControlInstall rControlInstall = null;
		private String packageName = null;
		private Handler handler = null;
		/**
		 * Shared with RControlInstall as both its polling interval and its retry interval.
		 */
		private final static int TIME_CONTROL = 2000;
		
		ActionBtnInstall(String packageName)
		{
			this.packageName = packageName;
			// Bound to the main looper, so polling and launching run on the UI thread whichever
			// thread built this action.
			this.handler = new Handler(Looper.getMainLooper());
		}
		
		@Override
		public void runFunction() 
		{
			try
			{
				// An installed package is launched at once; otherwise an install is requested and
				// polled for.
				if (ManagerPackageInfo.isPackageInstalled(mi.getContextInterface(), packageName))
				{
					SharedInfosPrefs.setDataBoolean("KEY_FORCE_NEW_ACCOUNT", false, mi.getActivityMain());
					ManagerPackageInfo.launchPackageName(packageName, mi.getContextInterface(),mi.getManagerAnalytics());
				}
				else
				{
					launchInstall(packageName);
				}
			}
			catch(Exception e)
			{
				GestionLog.logError("Error ViewAssistance.ActionBtnTeamViewer.runFunction: "+e.getMessage());
			}
		}
		
		// **************************
		// ***** Custom Methods
		
		private void launchInstall(String url)
		{
			// Removing the previous poller keeps at most one poll running for each action instance
			// when the button is pressed again.
			if (this.rControlInstall != null)
			{
				this.handler.removeCallbacks(this.rControlInstall);
			}
			this.rControlInstall = new RControlInstall(url,this.handler);
			// The poll is scheduled before the install request. The parameter named url receives
			// the package name.
			this.handler.postDelayed(this.rControlInstall,TIME_CONTROL);
			mi.getFacilotab().launchInstallPackageName(url);
		}
	}
}
