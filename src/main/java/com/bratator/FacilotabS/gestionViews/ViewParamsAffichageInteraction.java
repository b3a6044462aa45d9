/*
 * Lets the user test and set how touches are handled. A checkbox decides whether touch blocking is
 * needed, and two buttons each cycle a colour swatch on every press; one of them sits in a
 * CustomRelativeLayout with its force-block and force-normal flags set. prepareInteraction binds
 * the widgets. prepareActionView then forces normal handling in the app's touch manager and loads
 * the checkbox from the account. hideView lifts that forcing and saves the checkbox, so the two
 * are meant to be called in pairs.
 */
package com.bratator.FacilotabS.gestionViews;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.gestionViews.ManagerInterface.TShowView;
import com.bratator.utils.GestionLog;
import com.bratator.utils.components.CustomRelativeLayout;

public class ViewParamsAffichageInteraction implements InterfaceViews {
	/**
	 * Colours the swatches cycle through; each listener maps green to red, red to blue, blue to
	 * black and black back to green.
	 */
	private int colorTab[] = {Color.BLACK, Color.GREEN, Color.RED, Color.BLUE};
	private View viewParamsAffichageInteraction = null;
	private CheckBox cb_need_block = null;
	private Button btn_normal = null;
	private Button btn_control_press = null;
	private ImageView iv_normal = null;
	private ImageView iv_press_control = null;
	private TextView tv_info_press_control = null;
	private CustomRelativeLayout crl_press_control = null;
	private boolean interactionLoaded = false;
	private ManagerInterface mi;
	private ManagerInterface miParamsAffichage;


	public ViewParamsAffichageInteraction(ManagerInterface mi, ManagerInterface miParamsAffichage) {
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
			viewParamsAffichageInteraction = miParamsAffichage.getView(TShowView.tsvParamsAffichageInteraction);
			cb_need_block = (CheckBox) viewParamsAffichageInteraction.findViewById(R.id.cb_need_block);

			btn_normal = (Button) viewParamsAffichageInteraction.findViewById(R.id.btn_normal);
			btn_normal.setOnTouchListener(new TouchBtnNormal());

			btn_control_press = (Button) viewParamsAffichageInteraction.findViewById(R.id.btn_control_press);
			btn_control_press.setOnTouchListener(new TouchBtnPressControl());
			
			iv_normal = (ImageView) viewParamsAffichageInteraction.findViewById(R.id.iv_normal);
			iv_press_control = (ImageView) viewParamsAffichageInteraction.findViewById(R.id.iv_press_control);

			tv_info_press_control = (TextView) viewParamsAffichageInteraction.findViewById(R.id.tv_info_press_control);

			crl_press_control = (CustomRelativeLayout) viewParamsAffichageInteraction.findViewById(R.id.crl_press_control);
			crl_press_control.setForceBlock(true);
			crl_press_control.setForceNormal(true);

			interactionLoaded = true;
			onChangeInterfaceParams();
		}catch(Exception ex){
			GestionLog.logError("Error ViewParamsAffichageInteraction.prepareInteraction : "+ex.getMessage());
		}

		return interactionLoaded;
	}


	@Override
	public boolean prepareActionView() {
		// Forced normal touch handling stays on while the panel is shown and is switched off again
		// in hideView.
		mi.getFacilotab().getGestionTouch().setForceNormal(true);
		cb_need_block.setChecked(mi.getAccountCurrent().getParams().getParamsPerso().isNeedBlockTouch());
		return true;
	}


	@Override
	public void hideView() {
		// On autorise le blocage par défaut
		mi.getFacilotab().getGestionTouch().setForceNormal(false);
		saveParams();
	}


	@Override
	public boolean setDataView(DatasView... datas) {
		return true;
	}


	@Override
	public void onChangeLanguage() {
		// Unlike the other setup methods it has no try/catch, so a call before a successful
		// prepareInteraction throws on the null widgets.
		tv_info_press_control.setText(R.string.txt_info_press_control);
		btn_control_press.setText(R.string.btn_touch_press);
		btn_normal.setText(R.string.btn_touch_normal);
		cb_need_block.setText(R.string.txt_cb_need_block);
	}

	@Override
	public void onChangeInterfaceParams() {
		hasInteractionLoaded();
	}

	

	/**
	 * Writes only when the checkbox differs from the stored flag, and then calls prepareFileInfos
	 * once after all setters. Turning blocking on also sets the three related params below.
	 * Turning it off changes only the blocking flag and leaves those three as they were.
	 */
	private void saveParams(){
		boolean checked = cb_need_block.isChecked();

		if(checked!=mi.getAccountCurrent().getParams().getParamsPerso().isNeedBlockTouch()){
			mi.getAccountCurrent().getParams().getParamsPerso().setNeedBlockTouch(checked);

			if(checked){
				// On force l'affichage de la barre de navigation
				mi.getAccountCurrent().getParams().getParamsPerso().setActiveScrollBar(true);

				// On s'assure que l'on ne peut pas déplacer la fenêtre de navigation
				mi.getAccountCurrent().getParams().getParamsPerso().setBlockMoveInternet(true);

				// On masque la barre de défilement rapide
				mi.getAccountCurrent().getParams().getParamsPerso().setHideFastScrollbar(true);
			}

			mi.getAccountCurrent().prepareFileInfos();
		}
	}
	
	/**
	 * Each listener keeps its own lastColor, so the two swatches cycle independently; starting at
	 * green, the first press paints red, then blue, black and green.
	 */
	private class TouchBtnNormal implements View.OnTouchListener {
		private int lastColor = colorTab[1];

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			try{
				// Only ACTION_DOWN is handled and consumed; other actions, and any caught
				// exception, fall through to return false.
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					switch (lastColor) {
						case Color.RED:
							lastColor = colorTab[3];
							break;
						case Color.BLUE:
							lastColor = colorTab[0];
							break;
						case Color.GREEN:
							lastColor = colorTab[2];
							break;
						case Color.BLACK:
							lastColor = colorTab[1];
							break;
						default:
							lastColor = colorTab[0];
							break;
					}

					iv_normal.setImageDrawable(new ColorDrawable(lastColor));

					return true;
				}
			}catch(Exception ex){
				GestionLog.logError("Error ViewParamsAffichageInteraction.TouchBrnNormal.onCheckedChanged: "+ex.getMessage());
			}
			return false;
		}
	}
	
	
	private class TouchBtnPressControl implements View.OnTouchListener {
		/**
		 * Starts at black, so the first press paints green, then red, blue and black.
		 */
		private int lastColor = colorTab[0];
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			try{
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					switch (lastColor) {
						case Color.RED:
							lastColor = colorTab[3];
							break;
						case Color.BLUE:
							lastColor = colorTab[0];
							break;
						case Color.GREEN:
							lastColor = colorTab[2];
							break;
						case Color.BLACK:
							lastColor = colorTab[1];
							break;
						default:
							lastColor = colorTab[0];
							break;
					}

					iv_press_control.setImageDrawable(new ColorDrawable(lastColor));

					return true;
				}
			}catch(Exception ex){
				GestionLog.logError("Error ViewParamsAffichageInteraction.TouchBrnPressControl.onCheckedChanged: "+ex.getMessage());
			}
			return false;
		}
	}
}
