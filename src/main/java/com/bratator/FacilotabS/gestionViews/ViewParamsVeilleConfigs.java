/*
 * Drives a settings screen holding a notification start and end time, an inactivity timeout in
 * minutes, three display checkboxes, and a button that opens the selected daydream's own settings.
 * prepareInteraction must run first: it looks up every widget in the view supplied by the
 * ManagerInterface and attaches per-field listeners. prepareActionView then loads the installed
 * daydream services and fills the widgets from the current account's personal params. Text
 * watchers clamp each field as it is typed, while focus-loss listeners validate the start/end pair
 * and write it to the params, so values are saved when a field loses focus rather than on each
 * keystroke. Checkbox listeners write their flags straight into the same params object and chain
 * the visibility of the dependent checkboxes.
 */
package com.bratator.FacilotabS.gestionViews;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.FullScreenMainActivity;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.parametres.StructParamsGlobal;
import com.bratator.utils.Application.StructApplication;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionString;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.ManagerSystem;
import com.bratator.utils.Settings.DaydreamUtils;

import java.util.List;

public class ViewParamsVeilleConfigs implements InterfaceViews
{
	/**
	 * Each of the five EditTexts gets its own watcher, focus listener and editor-action listener,
	 * all built in prepareInteraction; until then every one of them is null.
	 */
	private EditText et_start_hour, et_start_minute, et_end_hour, et_end_minute, et_minute;
	private CheckBox cb_afficher_date, cb_afficher_apercu, cb_afficher_photo_seul;
	private LinearLayout ll_activer_notifications, ll_afficher, ll_mise_en_veille;
	private FrameLayout fl_start_configs;
	private Button btn_start_configs;
	private View viewParamsVeille;
	private ManagerInterface miParams;
	private EditTextChanged etcStartHour, etcStartMinute, etcEndHour, etcEndMinute, etcMinute;
	private EtFocusChange efcStartHour, efcStartMinute, efcEndHour, efcEndMinute, efcMinute;
	private onEditAction oeaStartHour, oeaStartMinute, oeaEndHour, oeaEndMinute, oeaMinute;
	/**
	 * Records which side of the time range the user last left; EtFocusChange sets it before
	 * ControleEdit decides which bound to adjust.
	 */
	private TypeTime typeTimeCurrent = TypeTime.ttStart;
	/**
	 * Installed daydream services, null until prepareActionView; the configs button and
	 * configsExist look up the selected daydream in it.
	 */
	private List<StructApplication> listDaydreams;
	/**
	 * Becomes true only once every widget lookup and listener attachment in prepareInteraction has
	 * succeeded.
	 */
	private boolean interactionLoaded = false;

	public enum TypeTime
		{ttStart, ttEnd}

	/**
	 * Only stores the manager; widgets and listeners are created later in prepareInteraction,
	 * which the widget-using methods rely on having run.
	 */
	public ViewParamsVeilleConfigs(ManagerInterface mi)
	{
		this.et_start_hour = null;
		this.et_start_minute = null;
		this.et_end_hour = null;
		this.et_end_minute = null;
		this.et_minute = null;
		this.cb_afficher_date = null;
		this.cb_afficher_apercu = null;
		this.cb_afficher_photo_seul = null;
		this.ll_activer_notifications = null;
		this.ll_afficher = null;
		this.ll_mise_en_veille = null;
		this.fl_start_configs = null;
		this.btn_start_configs = null;
		this.viewParamsVeille = null;
		this.etcStartHour = null;
		this.etcStartMinute = null;
		this.etcEndHour = null;
		this.etcEndMinute = null;
		this.etcMinute = null;
		this.efcStartHour = null;
		this.efcStartMinute = null;
		this.efcEndHour = null;
		this.efcEndMinute = null;
		this.efcMinute = null;
		this.oeaStartHour = null;
		this.oeaStartMinute = null;
		this.oeaEndHour = null;
		this.oeaEndMinute = null;
		this.oeaMinute = null;
		this.listDaydreams = null;
		this.miParams = mi;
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
			// Every findViewById result is cast without a null check; a missing id or wrong widget
			// type throws here and leaves interactionLoaded false, which is then returned.
			this.viewParamsVeille = this.miParams.getView(ManagerInterface.TShowView.tsvParamsVeilleConfigs);
			this.et_start_hour = (EditText) this.viewParamsVeille.findViewById(R.id.et_start_hour);
			this.et_start_minute = (EditText) this.viewParamsVeille.findViewById(R.id.et_start_minute);
			this.et_end_hour = (EditText) this.viewParamsVeille.findViewById(R.id.et_end_hour);
			this.et_end_minute = (EditText) this.viewParamsVeille.findViewById(R.id.et_end_minute);
			this.et_minute = (EditText) this.viewParamsVeille.findViewById(R.id.et_minute);
			this.cb_afficher_date = (CheckBox) this.viewParamsVeille.findViewById(R.id.cb_afficher_date);
			this.cb_afficher_apercu = (CheckBox) this.viewParamsVeille.findViewById(R.id.cb_afficher_apercu);
			this.cb_afficher_photo_seul = (CheckBox) this.viewParamsVeille.findViewById(R.id.cb_afficher_photo_seul);
			this.ll_activer_notifications = (LinearLayout)  this.viewParamsVeille.findViewById(R.id.ll_activer_notifications);
			this.ll_afficher = (LinearLayout)  this.viewParamsVeille.findViewById(R.id.ll_afficher);
			this.ll_mise_en_veille = (LinearLayout)  this.viewParamsVeille.findViewById(R.id.ll_mise_en_veille);
			this.fl_start_configs = (FrameLayout) this.viewParamsVeille.findViewById(R.id.fl_start_configs);
			this.btn_start_configs = (Button) this.viewParamsVeille.findViewById(R.id.btn_start_configs);

			this.btn_start_configs.setOnTouchListener(new BtnTouchStartConfigs());
			this.cb_afficher_date.setOnCheckedChangeListener(new CheckedBoxAfficherDate());
			this.cb_afficher_apercu.setOnCheckedChangeListener(new CheckedBoxAfficherApercu());
			this.cb_afficher_photo_seul.setOnCheckedChangeListener(new CheckedBoxAfficherPhotoSeul());

			// Bounds per field: hours 0 to 23, minutes 0 to 59, inactivity 1 to 59, each at most 2
			// characters; the arguments are minimum, maximum, then length limit.
			this.etcStartHour = new EditTextChanged(this.et_start_hour, 0, 23, 2);
			this.etcStartMinute = new EditTextChanged(this.et_start_minute, 0, 59, 2);
			this.etcEndHour = new EditTextChanged(this.et_end_hour, 0, 23, 2);
			this.etcEndMinute = new EditTextChanged(this.et_end_minute, 0, 59, 2);
			this.etcMinute = new EditTextChanged(this.et_minute, 1, 59, 2);

			this.efcStartHour = new EtFocusChange(this.et_start_hour);
			this.efcStartMinute = new EtFocusChange(this.et_start_minute);
			this.efcEndHour = new EtFocusChange(this.et_end_hour);
			this.efcEndMinute = new EtFocusChange(this.et_end_minute);
			this.efcMinute = new EtFocusChange(this.et_minute);

			this.oeaStartHour = new onEditAction(this.et_start_hour);
			this.oeaStartMinute = new onEditAction(this.et_start_minute);
			this.oeaEndHour = new onEditAction(this.et_end_hour);
			this.oeaEndMinute = new onEditAction(this.et_end_minute);
			this.oeaMinute = new onEditAction(this.et_minute);

			// Watchers are kept in fields because prepareEdits and showEditText detach and
			// reattach these same instances around programmatic setText calls.
			this.et_start_hour.addTextChangedListener(this.etcStartHour);
			this.et_start_minute.addTextChangedListener(this.etcStartMinute);
			this.et_end_hour.addTextChangedListener(this.etcEndHour);
			this.et_end_minute.addTextChangedListener(this.etcEndMinute);
			this.et_minute.addTextChangedListener(this.etcMinute);

			this.et_start_hour.setOnFocusChangeListener(this.efcStartHour);
			this.et_start_minute.setOnFocusChangeListener(this.efcStartMinute);
			this.et_end_hour.setOnFocusChangeListener(this.efcEndHour);
			this.et_end_minute.setOnFocusChangeListener(this.efcEndMinute);
			this.et_minute.setOnFocusChangeListener(this.efcMinute);

			this.et_start_hour.setOnEditorActionListener(this.oeaStartHour);
        	this.et_start_minute.setOnEditorActionListener(this.oeaStartMinute);
			this.et_end_hour.setOnEditorActionListener(this.oeaEndHour);
        	this.et_end_minute.setOnEditorActionListener(this.oeaEndMinute);
			this.et_minute.setOnEditorActionListener(this.oeaMinute);

			// Set before onChangeInterfaceParams so that call sees the loaded state.
			this.interactionLoaded = true;

			onChangeInterfaceParams();
		}
		catch(Exception e)
		{
			GestionLog.logError("Error ViewParamsVeilleConfigs.prepareInteraction : " + e.getMessage());
		}

		return interactionLoaded;
	}

	@Override
	public boolean prepareActionView()
	{
		try
		{
			// Loaded first because prepareInterface, through configsExist, and the configs button
			// both read listDaydreams.
			this.listDaydreams = ManagerPackageInfo.getListServicesDaydream(this.miParams.getActivityMain());
			// True when the daydream selected in system settings is this app's own DreamService
			// class; it decides whether the display checkboxes or the external configs button are
			// offered.
			boolean exist = DaydreamUtils.isSelectedDaydreamClassName(this.miParams.getActivityMain(), "com.bratator.FacilotabS.DreamService");
			// Re-applies the stored mode, which also pushes the inactivity timeout to the system
			// and stores the mode again.
			selectTabletAlightType(this.miParams.getAccountCurrent().getParams().getParamsPerso().getActiveTimeHW(), exist);
			prepareInterface(exist);

			return true;
		}
		catch(Exception e)
		{
			GestionLog.logError("Error ViewParamsVeilleConfigs.prepareActionView : " + e.getMessage());
			return false;
		}
	}

	@Override
	public void onChangeLanguage()
	{
		try
		{
			((TextView)this.viewParamsVeille.findViewById(R.id.textView)).setText(R.string.txt_activer_notifications);
			((TextView)this.viewParamsVeille.findViewById(R.id.textView6)).setText(R.string.txt_mise_enn_veille);
			((TextView)this.viewParamsVeille.findViewById(R.id.textView5)).setText(R.string.txt_minute_inactivite);
			((TextView)this.viewParamsVeille.findViewById(R.id.textView3)).setText(R.string.txt_et);
			this.cb_afficher_apercu.setText(R.string.txt_afficher_apercu_message);
			this.cb_afficher_date.setText(R.string.txt_afficher_date);
			this.cb_afficher_photo_seul.setText(R.string.txt_afficher_photo_seul);
		}
		catch(Exception e)
		{
			GestionLog.logError("Error ViewParamsVeilleConfigs.onChangeLanguage : " + e.getMessage());
		}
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

	/**
	 * Opens the settings activity of whichever daydream is selected in the system, reacting on
	 * finger-down only.
	 */
	private class BtnTouchStartConfigs implements View.OnTouchListener
	{

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				try
				{
					// A lookup key built from the selected package and class; contains and indexOf
					// then find the matching listed entry, which carries the settings activity
					// name.
					StructApplication app = new StructApplication();
					app.setPackageName(DaydreamUtils.getSelectedDaydreamPackageName(miParams.getActivityMain()));
					app.setClassName(DaydreamUtils.getSelectedDaydreamClassName(miParams.getActivityMain()));
					if (listDaydreams.contains(app))
					{
						app  = listDaydreams.get(listDaydreams.indexOf(app));
						try
						{
							// If the daydream's settings activity cannot be started, for example
							// because it is not exported, the system dream settings screen opens
							// instead.
							ManagerPackageInfo.launchClass(app.getActivitySettings(), app.getPackageName(), miParams.getActivityMain(), miParams.getManagerAnalytics());
						}
						catch(Exception e)
						{
							GestionLog.logWarning(app.getActivitySettings() + " non accessible (exported false)");
							ManagerPackageInfo.launchSetting(ManagerPackageInfo.TSettings.tsDream, miParams.getActivityMain(), miParams.getManagerAnalytics());
						}
					}
					else
					{
						// When the selected daydream is not listed, the frame holding the button
						// is hidden, so the button is no longer offered.
						fl_start_configs.setVisibility(View.GONE);
						GestionLog.logWarning("pas de configuration disponible ??");
					}
				}
				catch(Exception e)
				{
					GestionLog.logError("Error ViewParamsVeilleConfigs.BtnTouchConfigs.onTouch: " + e.getMessage());
				}

				// Consumes the down event; every other action returns false and is left to default
				// handling.
				return true;
			}

			return false;
		}
	}

	/**
	 * Validates digit input keystroke by keystroke for one field, keeping it within min..max and
	 * at most length characters, then replaces the field text in afterTextChanged.
	 */
	private class EditTextChanged implements TextWatcher
	{
		private EditText edittext;
		/**
		 * lastcount is the cursor position to restore, start plus inserted count; value_now is the
		 * clamped number being entered.
		 */
		private int length, lastcount, max, min, value_now;
		/**
		 * beforeText lets a rejected keystroke revert to the previous text; validText is what
		 * afterTextChanged writes back.
		 */
		private String beforeText, validText;

		private EditTextChanged(EditText et, int minute, int hs, int l)
		{
			this.edittext = et;
			this.length = l;
			this.max = hs;
			this.min = minute;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			try
			{
				this.beforeText = s.toString();
			}
			catch(Exception e)
			{
				GestionLog.logError("Error ViewParamsVeilleConfigs.EditTextChanged.beforeTextChanged: " + e.getMessage());
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			lastcount = start + count;
			try
			{
				// Defaults to reverting, so a non-digit insertion keeps the text as it was.
				this.validText = this.beforeText;
				// Only insertions are checked; deletions and same-length replacements are accepted
				// as typed.
				if (count > before)
				{
					if(s.length() <= length)
					{
						// Only the character just inserted, at lastcount minus one, is tested as a
						// number.
						if(GestionString.tryStrToInt(s.subSequence(lastcount-1, lastcount).toString()))
						{
							// Example for an hour field (0..23): typing "2" gives 2, which is
							// kept; typing "5" next gives 25, not below 23, so the text becomes
							// "23". A value equal to max also takes the else branch and yields
							// max.
							this.value_now = Math.max(Integer.parseInt(s.toString()), this.min);
							if(this.value_now < this.max)
							{
								this.validText = String.valueOf(this.value_now);
								// Keeps a typed leading zero: entering "0" then "5" parses to 5,
								// and since the cursor (2) is past "5" (length 1) the text becomes
								// "05". In the inactivity field, min 1 turns a typed "0" into "1".
								if((this.lastcount) > this.validText.length()) this.validText = "0".concat(this.validText);
							}
							else this.validText = String.valueOf(this.max);
						}
					}
					else
					{
						// More than length characters, such as a third digit, replaces the text
						// with the maximum and puts the cursor at its end.
						this.validText = String.valueOf(this.max);
						this.lastcount = this.validText.length();
					}
				}
				else this.validText = s.toString();
			}
			catch(Exception e)
			{
				GestionLog.logError("Error ViewParamsVeilleConfigs.EditTextChanged.onTextChanged: " + e.getMessage());
			}
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			try
			{
				// The watcher detaches itself around setText, since setText would call this
				// watcher again and recurse; it then restores the cursor to lastcount.
				this.edittext.removeTextChangedListener(this);
				this.edittext.setText(this.validText);
				this.edittext.setSelection(this.lastcount);
				this.edittext.addTextChangedListener(this);
			}
			catch(Exception e)
			{
				GestionLog.logError("Error ViewParamsVeilleConfigs.EditTextChanged.afterTextChanged: " + e.getMessage());
			}
		}
	}

	/**
	 * On Done or Enter, hides the keyboard and drops focus from the field, which fires that
	 * field's EtFocusChange with hasFocus false and so saves the value.
	 */
	private class onEditAction implements TextView.OnEditorActionListener
	{
		private EditText edittext;

		private onEditAction(EditText et)
		{
			this.edittext = et;
		}

		@Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
        	if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL)
			{
				try
				{
					miParams.hideKeyboard();
					// Turning focusable off clears the focus; re-enabling focusable-in-touch-mode
					// lets the user tap the field again.
					this.edittext.setFocusable(false);
					this.edittext.setFocusableInTouchMode(true);
				}
				catch(Exception e)
				{
					GestionLog.logError("Error ViewParamsVeilleConfigs.onEditAction.onEditorAction: " + e.getMessage());
				}
        	}
			// Returning false leaves the action to default handling as well.
			return false;
    	}
	}

	/**
	 * Saves a field when it loses focus. The numbers it holds belong to each instance, so every
	 * one of the five listeners keeps its own copy, reloaded from the fields on each check.
	 */
	private class EtFocusChange implements View.OnFocusChangeListener
	{
		private EditText edittext;
		private int startHour, startMinute, endHour, endMinute, minute;

		private EtFocusChange(EditText et)
		{
			this.startHour = this.startMinute = this.endHour = this.endMinute = this.minute = 0;
			this.edittext = et;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			if (!hasFocus)
			{
				try
				{
					// Dispatches on the id of the EditText this listener was built for, not on the
					// view argument.
					switch(this.edittext.getId())
					{
						case R.id.et_start_hour :
							typeTimeCurrent = TypeTime.ttStart;
							ControleEdit(typeTimeCurrent);
							// Only changes to the start time also call prepareFileReveil on the
							// account.
							miParams.getAccountCurrent().prepareFileReveil();
						break;
						case R.id.et_start_minute :
							typeTimeCurrent = TypeTime.ttStart;
							ControleEdit(typeTimeCurrent);
							miParams.getAccountCurrent().prepareFileReveil();
						break;
						case R.id.et_end_hour :
							typeTimeCurrent = TypeTime.ttEnd;
							ControleEdit(typeTimeCurrent);
						break;
						case R.id.et_end_minute :
							typeTimeCurrent = TypeTime.ttEnd;
							ControleEdit(typeTimeCurrent);
						break;
						case R.id.et_minute :
							// The text watcher keeps typed digits within 1..59; an empty field
							// makes parseInt throw, which is caught below and nothing is saved.
							this.minute = Integer.parseInt(this.edittext.getText().toString());
							miParams.getAccountCurrent().getParams().getParamsPerso().setTimeInactivity(this.minute);
							// Pushes the new inactivity minutes to the system timeout as well as
							// storing them.
							ManagerSystem.setTimeOut(this.minute, miParams.getContextInterface());
						break;
					}
				}
				catch(Exception e)
				{
					GestionLog.logError("Error ViewParamsVeilleConfigs.EtFocusChange : " + e.getMessage());
				}
			}
		}

		/**
		 * When the start has just been edited and is not before the end, moves the end to one
		 * minute after the start. Example: start 10:30, end 09:00 gives s 630, e 540, so the end
		 * becomes 10:31; start 09:59 gives an end of 10:00; at 23:59 the end cannot pass midnight
		 * and is set equal to the start.
		 */
		private void showEndTime(int start, int end)
		{
			if(start >= end)
			{
				if(this.startMinute == 59)
				{
					if(this.startHour < 23)
					{
						this.endHour = this.startHour + 1;
						this.endMinute = 0;
					}
					else
					{
						this.endHour = this.startHour;
						this.endMinute = this.startMinute;
					}
				}
				else
				{
					this.endHour = this.startHour;
					this.endMinute = this.startMinute + 1;
				}
			}
		}

		/**
		 * Mirror of showEndTime for an edited end: an end not after the start pulls the start to
		 * one minute before it. Example: end 08:00 with start 09:00 gives a start of 07:59; end
		 * 08:15 gives 08:14; end 00:00 sets the start equal to it.
		 */
		private void showStartTime(int start, int end)
		{
			if(start >= end)
			{
				if(this.endMinute == 0)
				{
					if(this.endHour > 0)
					{
						this.startHour = this.endHour - 1;
						this.startMinute = 59;
					}
					else
					{
						this.startHour = this.endHour;
						this.startMinute = this.endMinute;
					}
				}
				else
				{
					this.startHour = this.endHour;
					this.startMinute = this.endMinute - 1;
				}
			}
		}

		/**
		 * Reads all four time fields, converts both times to minutes since midnight, repairs the
		 * bound opposite to the edited one, writes all four back padded, then stores and signals
		 * the schedule.
		 */
		private void ControleEdit(TypeTime t)
		{
			try
			{
				this.startHour = Integer.parseInt(et_start_hour.getText().toString());
				this.startMinute = Integer.parseInt(et_start_minute.getText().toString());
				this.endHour = Integer.parseInt(et_end_hour.getText().toString());
				this.endMinute = Integer.parseInt(et_end_minute.getText().toString());

				// Minutes since midnight, e.g. 10:30 is 630, so each time compares as one number.
				int s = (this.startHour*60) + this.startMinute;
				int e = (this.endHour*60) + this.endMinute;

				if(t == TypeTime.ttStart) showEndTime(s, e);
				else showStartTime(s, e);

				// Padded to two digits, so 7 is shown as "07".
				et_start_hour.setText(miParams.getFormatString("%02d", this.startHour));
				et_start_minute.setText(miParams.getFormatString("%02d", this.startMinute));
				et_end_hour.setText(miParams.getFormatString("%02d", this.endHour));
				et_end_minute.setText(miParams.getFormatString("%02d", this.endMinute));

				// Stored unpadded as hour:minute, e.g. 7:05 is saved as "7:5"; prepareEdits splits
				// on the colon and pads each part again when reloading.
				miParams.getAccountCurrent().getParams().getParamsPerso().setTimeStopNotif(String.valueOf(this.endHour) + ":" + String.valueOf(this.endMinute));
				miParams.getAccountCurrent().getParams().getParamsPerso().setTimeStartNotif(String.valueOf(this.startHour) + ":" + String.valueOf(this.startMinute));

				// After saving, the changed schedule is signalled and the wake lock is set up
				// again for it.
				miParams.getFacilotab().sendInfoChangeNotif();
				FullScreenMainActivity.prepareWakeLock();
			}
			catch(Exception e)
			{
				// Any parse failure, such as an emptied field, restores all fields from the last
				// saved params instead of saving.
				prepareEdits();
				GestionLog.logError("Error ViewParamsVeilleConfigs.ControleEdit : " + e.getMessage());
			}
		}
	}

	/**
	 * When the date checkbox is unchecked, the overview and photo-only checkboxes are hidden;
	 * photo-only reappears only if overview is also saved as on.
	 */
	private class CheckedBoxAfficherDate implements CompoundButton.OnCheckedChangeListener
	{

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			try
			{
				cb_afficher_apercu.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
				cb_afficher_photo_seul.setVisibility((isChecked && miParams.getAccountCurrent().getParams().getParamsPerso().isShowMsgOverView()) ? View.VISIBLE : View.INVISIBLE);
				miParams.getAccountCurrent().getParams().getParamsPerso().setShowHourWaiting(isChecked);
			}
			catch(Exception e)
			{
				GestionLog.logError("Error ViewParamsVeilleConfigs.CheckedBoxAfficherDate.onCheckedChanged: " + e.getMessage());
			}
		}
	}

	private class CheckedBoxAfficherApercu implements CompoundButton.OnCheckedChangeListener
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			try
			{
				// Photo-only is offered only while overview is checked.
				cb_afficher_photo_seul.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
				miParams.getAccountCurrent().getParams().getParamsPerso().setShowMsgOverView(isChecked);
			}
			catch(Exception e)
			{
				GestionLog.logError("Error ViewParamsVeilleConfigs.CheckedBoxAfficherApercu.onCheckedChanged: " + e.getMessage());
			}
		}
	}

	private class CheckedBoxAfficherPhotoSeul implements CompoundButton.OnCheckedChangeListener
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			try
			{
				miParams.getAccountCurrent().getParams().getParamsPerso().setShowOnlyPictures(isChecked);
			}
			catch(Exception e)
			{
				GestionLog.logError("Error ViewParamsVeilleConfigs.CheckedBoxAfficherPhotoSeulement.onCheckedChanged: " + e.getMessage());
			}

		}
	}

	/**
	 * Fills the edit fields from saved params, then either restores the display checkboxes when
	 * this app's own DreamService is selected, or shows the external configs button only when the
	 * selected daydream has a settings activity.
	 */
	private void prepareInterface(boolean exist)
	{
		prepareEdits();
		if(exist)
		{
			this.fl_start_configs.setVisibility(View.GONE);
			// setChecked fires the listeners attached in prepareInteraction when the state
			// changes, which write the same saved flag back and set visibilities; the following
			// lines then set the visibilities explicitly from the saved flags.
			this.cb_afficher_date.setChecked(miParams.getAccountCurrent().getParams().getParamsPerso().isShowHourWaiting());
			this.cb_afficher_apercu.setVisibility(miParams.getAccountCurrent().getParams().getParamsPerso().isShowHourWaiting()?View.VISIBLE:View.INVISIBLE);
			this.cb_afficher_apercu.setChecked(miParams.getAccountCurrent().getParams().getParamsPerso().isShowMsgOverView());
			this.cb_afficher_photo_seul.setVisibility((this.cb_afficher_apercu.getVisibility() == View.VISIBLE && miParams.getAccountCurrent().getParams().getParamsPerso().isShowMsgOverView())?View.VISIBLE:View.INVISIBLE);
			this.cb_afficher_photo_seul.setChecked(miParams.getAccountCurrent().getParams().getParamsPerso().isShowOnlyPictures());
		}
		else this.fl_start_configs.setVisibility(configsExist()?View.VISIBLE:View.GONE);
	}

	/**
	 * Builds the same lookup key as the configs button; when the selected daydream is listed, the
	 * listed entry, which carries the settings activity name, replaces the key before the null
	 * check.
	 */
	private boolean configsExist()
	{
		StructApplication app = new StructApplication();
		app.setPackageName(DaydreamUtils.getSelectedDaydreamPackageName(miParams.getActivityMain()));
		app.setClassName(DaydreamUtils.getSelectedDaydreamClassName(miParams.getActivityMain()));
		if(listDaydreams.contains(app))
			app = listDaydreams.get(listDaydreams.indexOf(app));
		return app.getActivitySettings() != null;
	}

	private void prepareEdits()
	{
		// The saved times are expected as hour:minute; a value without a colon makes time[1]
		// throw, which prepareActionView catches.
		String time[] = this.miParams.getAccountCurrent().getParams().getParamsPerso().getTimeStartNotif().split(":");
		showEditText(this.et_start_hour, this.etcStartHour, time[0]);
		showEditText(this.et_start_minute, this.etcStartMinute, time[1]);

		time = this.miParams.getAccountCurrent().getParams().getParamsPerso().getTimeStopNotif().split(":");
		showEditText(this.et_end_hour, this.etcEndHour, time[0]);
		showEditText(this.et_end_minute, this.etcEndMinute, time[1]);

		// The inactivity field gets the same detach and reattach as showEditText, but without
		// padding.
		this.et_minute.removeTextChangedListener(this.etcMinute);
		this.et_minute.setText(String.valueOf(this.miParams.getAccountCurrent().getParams().getParamsPerso().getTimeInactivity()));
		this.et_minute.addTextChangedListener(this.etcMinute);
	}

	/**
	 * Detaches the field's watcher so the padded value is set without passing through keystroke
	 * validation, then reattaches it. Example: "7" is shown as "07".
	 */
	private void showEditText(EditText et, EditTextChanged etc, String text)
	{
		et.removeTextChangedListener(etc);
		et.setText(miParams.getFormatString("%02d", Integer.parseInt(text)));
		et.addTextChangedListener(etc);
	}

	/**
	 * Shows the rows that fit the chosen mode, applies the matching system timeout, then stores
	 * the mode and refreshes the wake lock.
	 */
	private void selectTabletAlightType(StructParamsGlobal.TActiveWaiting t, boolean exist)
	{
		switch (t)
		{
			// tawOn and tawOnOff set the same visibilities; the display row appears only when this
			// app's own DreamService is selected.
			case tawOn : 
				this.ll_activer_notifications.setVisibility(View.GONE);
				this.ll_afficher.setVisibility(exist?View.VISIBLE:View.GONE);
				this.ll_mise_en_veille.setVisibility(View.VISIBLE);
			break;
			case tawOnOff : 
				this.ll_activer_notifications.setVisibility(View.GONE);
				this.ll_afficher.setVisibility(exist?View.VISIBLE:View.GONE);
				this.ll_mise_en_veille.setVisibility(View.VISIBLE);
			break;
			case tawOff : 
				this.ll_activer_notifications.setVisibility(View.VISIBLE);
				// Drops focus from the start hour field the same way onEditAction does.
				this.et_start_hour.setFocusable(false);
				this.et_start_hour.setFocusableInTouchMode(true);
				this.ll_afficher.setVisibility(View.GONE);
				this.ll_mise_en_veille.setVisibility(View.VISIBLE);
			break;
			case tawDesactiver : 
				this.ll_activer_notifications.setVisibility(View.VISIBLE);
				this.ll_afficher.setVisibility(exist?View.VISIBLE:View.GONE);
				this.ll_mise_en_veille.setVisibility(View.VISIBLE);
			break;
		}

		// tawDesactiver sets the system timeout to Integer.MAX_VALUE; every other mode uses the
		// saved inactivity minutes.
		if(t == StructParamsGlobal.TActiveWaiting.tawDesactiver) ManagerSystem.setTimeOut(Integer.MAX_VALUE, miParams.getContextInterface());
		else ManagerSystem.setTimeOut(this.miParams.getAccountCurrent().getParams().getParamsPerso().getTimeInactivity(), miParams.getContextInterface());
		this.miParams.getAccountCurrent().getParams().getParamsPerso().setActiveTimeHW(t);
		FullScreenMainActivity.prepareWakeLock();
	}
}
