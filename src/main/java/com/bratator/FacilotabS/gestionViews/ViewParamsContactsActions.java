/*
 * Sets up the screen that picks the default contact actions and applies them to every contact.
 * prepareInteraction must run first: it binds the widgets, hides the unused buttons and builds the
 * adapter and the two-column GestionList. prepareActionView then loads the actions and the saved
 * default selection, and lays the list out once it has been drawn. Touching an item saves the
 * adapter's selection as the account's default and shows the apply button again. The apply button
 * hides itself and blocks further taps under its own click key.
 */
package com.bratator.FacilotabS.gestionViews;

import android.annotation.SuppressLint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.Contact.StructContactAction;
import com.bratator.FacilotabS.util.GestionList;
import com.bratator.utils.GestionLog;

import java.util.ArrayList;

public class ViewParamsContactsActions implements InterfaceViews
{
  /**
   * Key passed to mi.canClick and mi.setCanClick, so the apply button has its own click lock.
   */
  private final String KEY_CONTROL_APPLY_CTCS = "KEY_CONTROL_APPLY_CTCS";
	private View viewParamsCtcsConfig = null;
	private ImageButton ib_up = null;
	private ImageButton ib_down = null;
	private Button btn_delete_contact = null;
	private Button btn_add_contact = null;
	private Button btn_modify_contact = null;
	private Button btn_init_demo = null;
	private ListView lv_left = null;
	private ListView lv_right = null;
	private TextView tv_infos_any = null;
	private LinearLayout ll_apps_base = null;
  private CustomArrayAdapterContactActions cam;
  /**
   * Drives lv_left and lv_right through cam, with ib_up and ib_down for paging. It is created in
   * prepareInteraction, and prepareActionView and the layout listener need it.
   */
  GestionList<StructContactAction> gl;
	private ManagerInterface miParams = null;
	private boolean interactionLoaded = false;
  private ManagerInterface mi;
  
	/**
	 * 
	 * Initialise objets utiles
	 * 
	 * @param mi
	 * @param miParams
	 */
  public ViewParamsContactsActions(ManagerInterface mi, ManagerInterface miParams)
  {
    this.mi = mi;
    this.miParams = miParams;
  }
  
  public boolean hasInteractionLoaded()
  {
    return interactionLoaded;
  }
  
	@SuppressLint("InlinedApi") @SuppressWarnings("unchecked")
  @Override
	public boolean prepareInteraction()
	{
    try
    {
			// This view comes from miParams, while strings, context and account data come from mi.
			viewParamsCtcsConfig = miParams.getView(ManagerInterface.TShowView.tsvParamsContactsActions);
			ib_up = (ImageButton) viewParamsCtcsConfig.findViewById(R.id.ib_up);
			ib_down = (ImageButton) viewParamsCtcsConfig.findViewById(R.id.ib_down);
			lv_left = (ListView) viewParamsCtcsConfig.findViewById(R.id.lv_left_compte);
			lv_right = (ListView) viewParamsCtcsConfig.findViewById(R.id.lv_right_compte);
			btn_delete_contact = (Button) viewParamsCtcsConfig.findViewById(R.id.btn_delete_compte);
			btn_add_contact = (Button) viewParamsCtcsConfig.findViewById(R.id.btn_add_compte);
			btn_modify_contact = (Button) viewParamsCtcsConfig.findViewById(R.id.btn_modify_compte);
			btn_init_demo = (Button) viewParamsCtcsConfig.findViewById(R.id.btn_init_demo);
			tv_infos_any = (TextView) viewParamsCtcsConfig.findViewById(R.id.tv_infos_any);
			ll_apps_base = (LinearLayout) viewParamsCtcsConfig.findViewById(R.id.ll_apps_base);
			
			tv_infos_any.setText(R.string.txt_info_ctcs_config);
			tv_infos_any.setVisibility(View.VISIBLE);
      tv_infos_any.setGravity(Gravity.START);
			tv_infos_any.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
      
			// Of the four action buttons only btn_add_contact is kept, and it becomes the
			// apply-to-all-contacts button.
			btn_init_demo.setVisibility(View.GONE);
			btn_delete_contact.setVisibility(View.GONE);
			btn_add_contact.setText(mi.getContextInterface().getResources().getString(R.string.txt_btn_apply_all_contact));
      btn_modify_contact.setVisibility(View.GONE);
      btn_add_contact.setOnTouchListener(new BtnTouchApplyAllCtcs());
        
      
			ArrayList<StructContactAction> listCtcAction = new ArrayList<StructContactAction>();
      cam = new CustomArrayAdapterContactActions(mi.getContextInterface(), R.layout.item_contact_params, listCtcAction, mi);
      // Multiple selection lets several actions be marked as defaults at the same time.
      cam.setTypeSelection(InterfaceCustomArrayAdapter.TypeSelection.tsMultiple);
      cam.setOnEventAction(new OnActionConfig());
			gl = new GestionList<StructContactAction>(mi.getActivityMain(), lv_left, lv_right, ib_up, ib_down, null, cam, mi);
			gl.setOnEventList(new OnEventList());
			
			interactionLoaded = true;
      onChangeInterfaceParams();
		}
		catch (Exception e)
		{
			GestionLog.logError("ViewParamsContactsConfigurations.prepareInteraction : " + e.getMessage());
		}
		// Stays false if any lookup or cast above throws, because the flag is only set after all
		// of them succeed.
		return interactionLoaded;
	}
	
	@Override
	public boolean prepareActionView()
	{
    boolean success = false;
    try
    {
			// Chargement de la liste des actions de contact
			ArrayList<StructContactAction> listCtcAction = new ArrayList<StructContactAction>();
      // Fills listCtcAction in place. If it returns false, nothing is loaded, the button stays as
      // it was and the method returns false.
      if (mi.getAccountCurrent().getParams().getParamsPerso().loadDefaultCtcAction(listCtcAction))
      {
        // The saved defaults are copied into a new list before loadlist, so GestionList never
        // holds the account's own list.
        gl.setItemSelected(new ArrayList<>(mi.getAccountCurrent().getParams().getParamsPerso().getListCtcActionDefault()));
        gl.loadlist(listCtcAction);
        
        // Ajuste le nombre d'items une fois la liste affichée
        lv_left.getViewTreeObserver().addOnGlobalLayoutListener(new OnUpdateSizeItems());
        
        // Affiche les boutons
        btn_add_contact.setVisibility(View.VISIBLE);
        success = true;
      }  
		}
		catch (Exception e)
		{
			GestionLog.logError("ViewParamsContactsConfigurations.prepareActionView : " + e.getMessage());
		}
		return success;
	}
	
	@Override
	public void onChangeLanguage()
	{
		try
		{			
			tv_infos_any.setText(R.string.txt_info_ctcs_config);
      btn_add_contact.setText(R.string.txt_btn_apply_all_contact);
		}
		catch (Exception e)
		{
			GestionLog.logError("ViewParamsContactsConfigurations.onChangeLanguage : " + e.getMessage());
		}
	}

  @Override
  public void onChangeInterfaceParams()
  {
    hasInteractionLoaded();
  }
  
  /**
	 * Listener de calcul du nombre d'items affichables
	 */
	private class OnUpdateSizeItems implements ViewTreeObserver.OnGlobalLayoutListener
	{
		/**
		 * Fits the list to ll_apps_base. Example: a container 500 px high with 60 px rows gives
		 * 500/60 = 8 rows, 8*60+5 = 485 px used, and (500-485)/2 = 7 px of padding above and
		 * below.
		 */
		@Override
		public void onGlobalLayout()
		{
			try
			{
				// Removed first so it runs once per layout pass. It is re-added below only to
				// retry.
				lv_left.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				if (lv_left.getAdapter().getCount() > 0)
				{
					int itemHeight = 0;
					int maxItemCanShow = 0;
					int delimite = 5;
					// UNSPECIFIED lets the first row measure at its natural height, whatever the
					// parent constraints are.
					int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
					View item = lv_left.getAdapter().getView(0, null, lv_left);
					item.measure(spec, spec);
					itemHeight = item.getMeasuredHeight();
					
					int maxItemHeight = ll_apps_base.getHeight();
					// If itemHeight is 0, this division throws ArithmeticException, and the catch
					// below re-registers the listener.
					maxItemCanShow = maxItemHeight / itemHeight;
					
					int heightToShow = itemHeight * maxItemCanShow + delimite;
					int mTopPadding = (ll_apps_base.getHeight() - heightToShow) / 2;
					ll_apps_base.setPadding(0, mTopPadding, 0, mTopPadding);
					
					// Twice the number of rows that fit in one list.
					cam.setMaxItems(maxItemCanShow * 2);
					gl.gestionBtnUpDown();
					
					// A container shorter than one row gives 0, so the computation is tried again
					// on the next layout.
					if (maxItemCanShow == 0)
						lv_left.getViewTreeObserver().addOnGlobalLayoutListener(this);
				}
			}
			catch (Exception e)
			{
				lv_left.getViewTreeObserver().addOnGlobalLayoutListener(this);
				GestionLog.logWarning("ViewParamsContactsConfigurations.OnUpdateSizeItems.onGlobalLayout: " + e.getMessage());
			}
		}
	}
  
	private class OnEventList implements GestionList.EventList
	{

		@Override
		public void OnRefreshButtons(boolean itemSelected)
		{
			try
			{
				// The move arrows are shown only while an item is selected.
				LinearLayout ll_move = (LinearLayout) viewParamsCtcsConfig.findViewById(R.id.ll_move);				ll_move.setVisibility(itemSelected ? View.VISIBLE : View.GONE);
			}
			catch (Exception e)
			{
				GestionLog.logError("ViewParamsContactsConfigurations.OnEventList.OnRefreshButtons : " + e.getMessage());
			}
		}
		
	}

  private class BtnTouchApplyAllCtcs implements View.OnTouchListener
  {

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
      // Only ACTION_DOWN counts, and only while the click lock for KEY_CONTROL_APPLY_CTCS is open.
      // Returning true consumes the touch.
      if (event.getAction() == MotionEvent.ACTION_DOWN && mi.canClick(KEY_CONTROL_APPLY_CTCS))
      {
        try
        {
          // Locked before the work starts, so a second tap during the apply is ignored.
          mi.setCanClick(false, KEY_CONTROL_APPLY_CTCS);
          mi.getAccountCurrent().loadDefaultActionsForContacts();
          // Hidden once applied. OnActionConfig shows it again when the selection changes.
          btn_add_contact.setVisibility(View.INVISIBLE);
        }
        catch (Exception e)
        {
          GestionLog.logError("ViewParamsContactsConfigurations.BtnTouchApplyAllCtcs.onTouch: " + e.getMessage());
        }
        return true;
      }
      else
        return false;
    }
  }

  @Override
  public boolean setDataView(DatasView... datas)
  {
    return true;
  }

  @Override
  public void hideView()
  {

  }

  /**
   * Listener de sélection des actions par défaut
   */
  private class OnActionConfig implements CustomArrayAdapterContactActions.OnEventAction
  {
    @Override
    public void OnItemTouch()
    {
      // Each touch saves the adapter's whole current selection, not just the touched item.
      mi.getAccountCurrent().getParams().getParamsPerso().setListCtcActionDefault(cam.getItemSelected());
      btn_add_contact.setVisibility(View.VISIBLE);
    }
  }
}
