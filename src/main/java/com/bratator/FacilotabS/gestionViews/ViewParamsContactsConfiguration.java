/*
 * Links two checkboxes and a button to the current account's personal parameters.
 * prepareInteraction binds the widgets from the view given by miParamsContacts and attaches the
 * listeners. prepareActionView then copies the stored flags into the checkboxes. Each checkbox
 * change is written straight back to the account through miParams. The button opens the helper
 * selection view.
 */
package com.bratator.FacilotabS.gestionViews;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.utils.GestionLog;

public class ViewParamsContactsConfiguration implements InterfaceViews
{
	private View viewParamsContactConf = null;
	private Button btn_selectionner_aidants = null;
	private CheckBox cb_autoriser_contacts = null;
	private CheckBox cb_notifier_aidants = null;
	private ManagerInterface miParams;
	private ManagerInterface miParamsContacts;
	private boolean interactionLoaded = false;
  private ManagerInterface mi;
  
  public ViewParamsContactsConfiguration(ManagerInterface mi, ManagerInterface miParams, ManagerInterface miParamsContacts)
  {
    this.mi = mi;
    this.miParams = miParams;
    this.miParamsContacts = miParamsContacts;
  }
  
	public boolean hasInteractionLoaded()
	{
		return interactionLoaded;
	}
	
	@Override
	public boolean prepareInteraction()
	{
		try
		{
			// The layout comes from miParamsContacts, but the account and the navigation both go
			// through miParams.
			viewParamsContactConf = miParamsContacts.getView(ManagerInterface.TShowView.tsvParamsContactsConfig);
			btn_selectionner_aidants = (Button) viewParamsContactConf.findViewById(R.id.btn_selectionner_aidants);
			cb_autoriser_contacts = (CheckBox) viewParamsContactConf.findViewById(R.id.cb_autoriser_contacts);
			cb_notifier_aidants = (CheckBox) viewParamsContactConf.findViewById(R.id.cb_notifier_aidants);
			// One listener serves both checkboxes and tells them apart by view id.
			CheckedBoxChanged cbc = new CheckedBoxChanged();
			cb_autoriser_contacts.setOnCheckedChangeListener(cbc);
			cb_notifier_aidants.setOnCheckedChangeListener(cbc);
			btn_selectionner_aidants.setOnTouchListener(new BtnTouchSelectionnerAidants());
			
			interactionLoaded = true;
      onChangeInterfaceParams();
		}
		catch (Exception e)
		{
			GestionLog.logError("ViewParamsContactsConfiguration.prepareInteraction : " + e.getMessage());
		}
		return interactionLoaded;
	}

	@SuppressWarnings("unused")
	@Override
	public boolean prepareActionView()
	{
		boolean success = false;
		try
		{
			// prepareInterface uses the widgets bound in prepareInteraction, so calling it earlier
			// throws. That exception is logged and the method returns false.
			prepareInterface();
			success = true;
		}
		catch (Exception e)
		{
			GestionLog.logError("Error ViewParamsContactsConfiguration.prepareActionView : " + e.getMessage());
		}
		return success;
	}
	
	private  void prepareInterface()
	{
		StructAccount account = miParams.getAccountCurrent();
		// Each checkbox has a listener by now, so a changed state writes the same value back into
		// the account.
		cb_autoriser_contacts.setChecked(account.getParams().getParamsPerso().isPermitAddDest());
		cb_notifier_aidants.setChecked(account.getParams().getParamsPerso().isSendBatteryLow());
	}
	
	@Override
	public void onChangeLanguage()
	{
		try
		{
			((TextView)viewParamsContactConf.findViewById(R.id.tv_contacts)).setText(R.string.txt_select_helping);
		}
		catch (Exception e)
		{
			GestionLog.logError("Error ViewParamsContactsConfiguration.onChangeLanguage : " + e.getMessage());
		}
		
		// These calls are outside the try, so an exception here reaches the caller.
		cb_autoriser_contacts.setText(R.string.cb_autoriser_contacts);
		cb_notifier_aidants.setText(R.string.cb_notifier_aidants);
		btn_selectionner_aidants.setText(R.string.btn_selectionner_aidants);
	}

  @Override
  public void onChangeInterfaceParams()
  {
    hasInteractionLoaded();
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

  private class CheckedBoxChanged implements CompoundButton.OnCheckedChangeListener
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked)
		{
			try
			{
				// Ids of any other view fall through both branches and change nothing.
				int id = buttonView.getId();
				if (id == R.id.cb_autoriser_contacts)
				{
					miParams.getAccountCurrent().getParams().getParamsPerso().setPermitAddDest(isChecked);
				}
				else if (id == R.id.cb_notifier_aidants)
				{
					miParams.getAccountCurrent().getParams().getParamsPerso().setSendBatteryLow(isChecked);
				}
			}
			catch (Exception e)
			{
				GestionLog.logError("Error ViewParamsContactsConfiguration.CheckedBoxChanged.onCheckedChanged: " + e.getMessage());
			}
			
		}
		
	}
	
	private class BtnTouchSelectionnerAidants implements View.OnTouchListener
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				try
				{
					// Clicks are re-enabled on miParams before it switches to the helper selection
					// view.
					miParams.setCanClick(true);
					miParams.showView(ManagerInterface.TShowView.tsvParamsEmailSelectHelper);
				}
				catch (Exception e)
				{
					GestionLog.logError("Error ViewParamsContactsConfiguration.BtnTouchSelectionnerAidants.onTouch: " + e.getMessage());
				}
				return true;
			}
			else
				return false;
		}
	}
	
}
