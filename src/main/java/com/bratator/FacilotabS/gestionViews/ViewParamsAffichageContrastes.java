/*
 * Lets the user pick the app's colour theme from twelve contrast samples, a high-contrast checkbox
 * and a normal checkbox, and stores the choice in the current account's personal params.
 * prepareInteraction must run first: it binds every widget inside the view that miParamsAffichage
 * returns, gives each sample row a touch listener and gives the two checkboxes change listeners.
 * prepareActionView reads the stored theme and only ticks the matching checkboxes. User actions go
 * through selectModeType with action true, which writes the theme through mi and asks the app to
 * apply it, while the listeners read the stored state through miParamsAffichage.
 */
package com.bratator.FacilotabS.gestionViews;

import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.gestionViews.ManagerInterface.TShowView;
import com.bratator.FacilotabS.gestionViews.ViewParamsTextKeyboard.TPoliceMax;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionTheme.TTheme;

public class ViewParamsAffichageContrastes implements InterfaceViews {
	/**
	 * Root of the contrast panel; every widget below is looked up inside it, so it must be set
	 * before any method touches them.
	 */
	private View viewParamsAffichageContraste = null;
	/**
	 * Tappable sample rows, one per contrast theme; the theme each row selects is fixed when
	 * prepareInteraction attaches its TouchModeType.
	 */
	private LinearLayout ll_mode_1 = null;
	private LinearLayout ll_mode_2 = null;
	private LinearLayout ll_mode_3 = null;
	private LinearLayout ll_mode_4 = null;
	private LinearLayout ll_mode_5 = null;
	private LinearLayout ll_mode_6 = null;
	private LinearLayout ll_mode_7 = null;
	private LinearLayout ll_mode_8 = null;
	private LinearLayout ll_mode_9 = null;
	private LinearLayout ll_mode_10 = null;
	private LinearLayout ll_mode_11 = null;
	private LinearLayout ll_mode_12 = null;
	/**
	 * Indicator checkboxes for the twelve samples; updateInterface compares each to a different
	 * constant, so at most one is ticked.
	 */
	private CheckBox cb_mode1 = null;
	private CheckBox cb_mode2 = null;
	private CheckBox cb_mode3 = null;
	private CheckBox cb_mode4 = null;
	private CheckBox cb_mode5 = null;
	private CheckBox cb_mode6 = null;
	private CheckBox cb_mode7 = null;
	private CheckBox cb_mode8 = null;
	private CheckBox cb_mode9 = null;
	private CheckBox cb_mode10 = null;
	private CheckBox cb_mode11 = null;
	private CheckBox cb_mode12 = null;

	private CheckBox cb_high_contrast = null;
	private CheckBox cb_normal = null;
	/**
	 * Becomes true only after every lookup and listener setup in prepareInteraction has succeeded;
	 * a failure anywhere leaves it false.
	 */
	private boolean interactionLoaded = false;
	private TPoliceMax typePoliceMax;
	private ManagerInterface mi;
	private ManagerInterface miParamsAffichage;


	/**
	 * Account writes and theme application go through mi, while the panel's view and the stored
	 * state shown on it come from miParamsAffichage.
	 */
	public ViewParamsAffichageContrastes(ManagerInterface mi, ManagerInterface miParamsAffichage) {
		this.mi = mi;
		this.miParamsAffichage = miParamsAffichage;
	}


	@Override
	public boolean hasInteractionLoaded() {
		return interactionLoaded;
	}

	@Override
	public boolean prepareInteraction() {
		try {
			// Any failure here, such as a missing id or a cast to the wrong widget type, jumps to
			// the catch, which logs it and returns false with the fields possibly only partly
			// bound.
			viewParamsAffichageContraste = miParamsAffichage.getView(TShowView.tsvParamsAffichageContraste);
			ll_mode_1 = (LinearLayout) viewParamsAffichageContraste.findViewById(R.id.ll_mode_1);
			ll_mode_2 = (LinearLayout) viewParamsAffichageContraste.findViewById(R.id.ll_mode_2);
			ll_mode_3 = (LinearLayout) viewParamsAffichageContraste.findViewById(R.id.ll_mode_3);
			ll_mode_4 = (LinearLayout) viewParamsAffichageContraste.findViewById(R.id.ll_mode_4);
			ll_mode_5 = (LinearLayout) viewParamsAffichageContraste.findViewById(R.id.ll_mode_5);
			ll_mode_6 = (LinearLayout) viewParamsAffichageContraste.findViewById(R.id.ll_mode_6);
			ll_mode_7 = (LinearLayout) viewParamsAffichageContraste.findViewById(R.id.ll_mode_7);
			ll_mode_8 = (LinearLayout) viewParamsAffichageContraste.findViewById(R.id.ll_mode_8);
			ll_mode_9 = (LinearLayout) viewParamsAffichageContraste.findViewById(R.id.ll_mode_9);
			ll_mode_10 = (LinearLayout) viewParamsAffichageContraste.findViewById(R.id.ll_mode_10);
			ll_mode_11 = (LinearLayout) viewParamsAffichageContraste.findViewById(R.id.ll_mode_11);
			ll_mode_12 = (LinearLayout) viewParamsAffichageContraste.findViewById(R.id.ll_mode_12);

			// Each row gets its own listener carrying its theme, so reordering these lines changes
			// which sample selects which theme; the order must match updateInterface.
			ll_mode_1.setOnTouchListener(new TouchModeType(TTheme.ttBlackWhite));
			ll_mode_2.setOnTouchListener(new TouchModeType(TTheme.ttBlueYellow));
			ll_mode_3.setOnTouchListener(new TouchModeType(TTheme.ttBlackYellow));
			ll_mode_4.setOnTouchListener(new TouchModeType(TTheme.ttPurpleWhite));
			ll_mode_5.setOnTouchListener(new TouchModeType(TTheme.ttBlackGreen));
			ll_mode_6.setOnTouchListener(new TouchModeType(TTheme.ttBlueWhite));
			ll_mode_7.setOnTouchListener(new TouchModeType(TTheme.ttWhiteBlack));
			ll_mode_8.setOnTouchListener(new TouchModeType(TTheme.ttYellowBlue));
			ll_mode_9.setOnTouchListener(new TouchModeType(TTheme.ttYellowBlack));
			ll_mode_10.setOnTouchListener(new TouchModeType(TTheme.ttWhitePurple));
			ll_mode_11.setOnTouchListener(new TouchModeType(TTheme.ttGreenBlack));
			ll_mode_12.setOnTouchListener(new TouchModeType(TTheme.ttWhiteBlue));
			cb_mode1 = (CheckBox) viewParamsAffichageContraste.findViewById(R.id.cb_mode1);
			cb_mode2 = (CheckBox) viewParamsAffichageContraste.findViewById(R.id.cb_mode2);
			cb_mode3 = (CheckBox) viewParamsAffichageContraste.findViewById(R.id.cb_mode3);
			cb_mode4 = (CheckBox) viewParamsAffichageContraste.findViewById(R.id.cb_mode4);
			cb_mode5 = (CheckBox) viewParamsAffichageContraste.findViewById(R.id.cb_mode5);
			cb_mode6 = (CheckBox) viewParamsAffichageContraste.findViewById(R.id.cb_mode6);
			cb_mode7 = (CheckBox) viewParamsAffichageContraste.findViewById(R.id.cb_mode7);
			cb_mode8 = (CheckBox) viewParamsAffichageContraste.findViewById(R.id.cb_mode8);
			cb_mode9 = (CheckBox) viewParamsAffichageContraste.findViewById(R.id.cb_mode9);
			cb_mode10 = (CheckBox) viewParamsAffichageContraste.findViewById(R.id.cb_mode10);
			cb_mode11 = (CheckBox) viewParamsAffichageContraste.findViewById(R.id.cb_mode11);
			cb_mode12 = (CheckBox) viewParamsAffichageContraste.findViewById(R.id.cb_mode12);
			cb_high_contrast = (CheckBox) viewParamsAffichageContraste.findViewById(R.id.cb_high_contrast);
			cb_high_contrast.setOnCheckedChangeListener(new CheckedBoxHighContrast());
			cb_normal = (CheckBox) viewParamsAffichageContraste.findViewById(R.id.cb_normal);
			cb_normal.setOnCheckedChangeListener(new CheckedBoxNormalContrast());
			cb_high_contrast.setOnCheckedChangeListener(new CheckedBoxHighContrast());

			interactionLoaded = true;
			onChangeInterfaceParams();
		}catch(Exception ex){
			GestionLog.logError("Error viewParamsAffichageContraste.prepareInteraction : "+ex.getMessage());
		}

		return interactionLoaded;
	}


	@Override
	public boolean prepareActionView() {
		// Passes action false, so only the checkboxes are refreshed from the stored theme; nothing
		// is written and no theme is applied.
		selectModeType(miParamsAffichage.getAccountCurrent().getParams().getParamsPerso().gettThemeApp(), false);
		return true;
	}


	@Override
	public void hideView() {
	}


	@Override
	public boolean setDataView(DatasView... datas) {
		return true;
	}


	@Override
	public void onChangeLanguage() {
		try {
			// Needs the widgets bound by prepareInteraction; if they are not, the null dereference
			// is caught and only logged.
			cb_high_contrast.setText(R.string.txt_high_contrast_cb);
			cb_normal.setText(R.string.txt_normal_contrast_cb);
			TextView tv_title = (TextView) viewParamsAffichageContraste.findViewById(R.id.tv_contrast_hight);
			// All twelve sample labels below receive the same example string.
			tv_title.setText(R.string.txt_high_contrasts);
			((TextView) viewParamsAffichageContraste.findViewById(R.id.tv_mode_1)).setText(R.string.txt_exemple_contrast);
			((TextView) viewParamsAffichageContraste.findViewById(R.id.tv_mode_2)).setText(R.string.txt_exemple_contrast);
			((TextView) viewParamsAffichageContraste.findViewById(R.id.tv_mode_3)).setText(R.string.txt_exemple_contrast);
			((TextView) viewParamsAffichageContraste.findViewById(R.id.tv_mode_4)).setText(R.string.txt_exemple_contrast);
			((TextView) viewParamsAffichageContraste.findViewById(R.id.tv_mode_5)).setText(R.string.txt_exemple_contrast);
			((TextView) viewParamsAffichageContraste.findViewById(R.id.tv_mode_6)).setText(R.string.txt_exemple_contrast);
			((TextView) viewParamsAffichageContraste.findViewById(R.id.tv_mode_7)).setText(R.string.txt_exemple_contrast);
			((TextView) viewParamsAffichageContraste.findViewById(R.id.tv_mode_8)).setText(R.string.txt_exemple_contrast);
			((TextView) viewParamsAffichageContraste.findViewById(R.id.tv_mode_9)).setText(R.string.txt_exemple_contrast);
			((TextView) viewParamsAffichageContraste.findViewById(R.id.tv_mode_10)).setText(R.string.txt_exemple_contrast);
			((TextView) viewParamsAffichageContraste.findViewById(R.id.tv_mode_11)).setText(R.string.txt_exemple_contrast);
			((TextView) viewParamsAffichageContraste.findViewById(R.id.tv_mode_12)).setText(R.string.txt_exemple_contrast);
		}catch(Exception ex){
			GestionLog.logError("Error viewParamsAffichageContraste.onChangeLanguage : "+ex.getMessage());
		}
	}

	@Override
	public void onChangeInterfaceParams() {
		hasInteractionLoaded();
	}

	

	/**
	 * With action true it toggles: if the stored theme differs from theme it stores theme,
	 * otherwise it stores ttNormal, then asks the app to apply the global theme built from theme.
	 * For example, with ttBlackWhite stored, a tap on row 2 stores ttBlueYellow, while a tap on
	 * row 1 stores ttNormal. With action false it only mirrors theme onto the checkboxes.
	 */
	private void selectModeType(TTheme theme, boolean action){
		if(action){
			// Un changement de thème
			if(mi.getAccountCurrent().getParams().getParamsPerso().gettThemeApp()!=theme)
				mi.getAccountCurrent().getParams().getParamsPerso().settThemeApp(theme);
			else
				mi.getAccountCurrent().getParams().getParamsPerso().settThemeApp(TTheme.ttNormal);

			mi.getFacilotab().applyNewTheme(mi.getAccountCurrent().getParams().getThemeGlobal(theme), true);

		}else {
			updateInterface(theme);
		}
	}


	/**
	 * Ticks cb_normal when theme is not a contrast mode and ticks the one checkbox whose constant
	 * equals theme, unticking the rest. setChecked fires the listeners on cb_normal and
	 * cb_high_contrast when their state flips, and those act only when the new state disagrees
	 * with the stored params.
	 */
	private void updateInterface(TTheme theme){
		cb_normal.setChecked(!theme.isModeContraste());
		cb_high_contrast.setChecked(theme==TTheme.ttHighContrast);
		cb_mode1.setChecked(theme==TTheme.ttBlackWhite);
		cb_mode2.setChecked(theme==TTheme.ttBlueYellow);
		cb_mode3.setChecked(theme==TTheme.ttBlackYellow);
		cb_mode4.setChecked(theme==TTheme.ttPurpleWhite);
		cb_mode5.setChecked(theme==TTheme.ttBlackGreen);
		cb_mode6.setChecked(theme==TTheme.ttBlueWhite);
		cb_mode7.setChecked(theme==TTheme.ttWhiteBlack);
		cb_mode8.setChecked(theme==TTheme.ttYellowBlue);
		cb_mode9.setChecked(theme==TTheme.ttYellowBlack);
		cb_mode10.setChecked(theme==TTheme.ttWhitePurple);
		cb_mode11.setChecked(theme==TTheme.ttGreenBlack);
		cb_mode12.setChecked(theme==TTheme.ttWhiteBlue);
	}


	private class CheckedBoxHighContrast implements OnCheckedChangeListener{
		@Override
		public void onCheckedChanged(CompoundButton chb,
				boolean checked) {
			try{
				// Acts only when the new state differs from the stored high-contrast flag, so a
				// setChecked that already matches it does nothing.
				if(checked!=miParamsAffichage.getAccountCurrent().getParams().getParamsPerso().isHighContrast()
					){
					if(checked){
						// Stores background type 4 before selecting the high-contrast theme, as a
						// tap on a sample row also does.
						mi.getAccountCurrent().getParams().getParamsPerso().setTypeFondEcran(4);
						selectModeType(TTheme.ttHighContrast, true);
					}else{
						// selectModeType stores ttNormal here in either of its branches, since its
						// toggle also falls back to ttNormal.
						selectModeType(TTheme.ttNormal, true);
					}
				}
			}catch(Exception ex){
				GestionLog.logError("Error viewParamsAffichageContraste.CheckedBoxHighContrast.onCheckedChanged: "+ex.getMessage());
			}
		}
	}


	private class CheckedBoxNormalContrast implements OnCheckedChangeListener{
		@Override
		public void onCheckedChanged(CompoundButton chb,
				boolean checked) {
			try{
				// Acts only when the new state equals the stored theme's contrast flag. Ticking
				// while a contrast theme is stored switches to ttNormal. Unticking while a
				// non-contrast theme is stored ticks the box again, so normal cannot be cleared
				// directly; it is left by choosing a contrast theme.
				if(checked==miParamsAffichage.getAccountCurrent().getParams().getParamsPerso().gettThemeApp().isModeContraste()){
					if(checked){
						selectModeType(TTheme.ttNormal, true);
					}else if(!miParamsAffichage.getAccountCurrent().getParams().getParamsPerso().gettThemeApp().isModeContraste()){
						cb_normal.setChecked(true);
					}
				}
			}catch(Exception ex){
				GestionLog.logError("Error viewParamsAffichageContraste.CheckedBoxNormalContrast.onCheckedChanged: "+ex.getMessage());
			}
		}
	}
	
	

	/**
	 * Touch listener bound to one sample row; its theme is fixed at construction.
	 */
	private class TouchModeType implements View.OnTouchListener {
		private TTheme theme;

		private TouchModeType(TTheme theme) {
			super();
			this.theme = theme;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Reacts on ACTION_DOWN only and returns true to consume it, so the theme changes as
			// soon as the finger lands; touching the already active sample reverts to ttNormal
			// through selectModeType. Other actions return false.
			if(event.getAction()==MotionEvent.ACTION_DOWN){
				try{
					mi.getAccountCurrent().getParams().getParamsPerso().setTypeFondEcran(4);
					selectModeType(theme, true);
				}catch(Exception ex){
					GestionLog.logError("Error viewParamsAffichageContraste.TouchModeType.onTouch: "+ex.getMessage());
				}
				return true;
			}
			return false;
		}
	}

	
	public enum TDatasView{
		tdvShowTextSize
	}
}
