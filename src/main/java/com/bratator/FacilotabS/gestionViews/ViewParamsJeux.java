/*
 * Lets the user choose which games to mask. The games of the current account's GestionJeux are
 * paged over two list columns by a GestionList in multiple-selection mode, and the selected items
 * are the masked games. A checkbox masks or unmasks every not-bought game at once. Single item
 * changes arrive through OnEventJeux, which keeps the checkbox in line. Both paths save the
 * selection under the account's normalized mail.
 */
package com.bratator.FacilotabS.gestionViews;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.GestionList;
import com.bratator.FacilotabS.util.Jeux.GestionJeux;
import com.bratator.FacilotabS.util.Jeux.StructureInfoJeux;
import com.bratator.utils.GestionConnectivity;
import com.bratator.utils.GestionLog;

import java.util.ArrayList;
import java.util.List;

public class ViewParamsJeux implements InterfaceViews {

	private View viewParamsJeux = null;
	private ImageButton ib_up = null, ib_down = null;
	private ListView lv_left_jeux = null, lv_right_jeux = null;
	private CheckBox cb_mask_jeux = null;
	private LinearLayout ll_apps_base = null;

	private boolean interactionLoaded = false;

	private ManagerInterface miParams = null;

	private CustomArrayAdapterParamsJeux cam;

	GestionList<StructureInfoJeux> gl;

	/**
	 * Set by prepareInfosJeux; the listeners below read it and only log a failure if it is still
	 * null.
	 */
	private GestionJeux gestionJeux;

	private OnUpdateJeux onUpdateJeux;
	private OnEventJeux onEventJeux;

	public ViewParamsJeux(ManagerInterface miParams) {

		this.miParams = miParams;
	}

	@Override
	public boolean hasInteractionLoaded() {
		return interactionLoaded;
	}

	@Override
	public boolean prepareInteraction() {
		try {
			viewParamsJeux = miParams
					.getView(ManagerInterface.TShowView.tsvParamsJeux);

			ib_up = (ImageButton) viewParamsJeux.findViewById(R.id.ib_up);
			ib_down = (ImageButton) viewParamsJeux.findViewById(R.id.ib_down);

			lv_left_jeux = (ListView) viewParamsJeux
					.findViewById(R.id.lv_left_jeux);
			lv_right_jeux = (ListView) viewParamsJeux
					.findViewById(R.id.lv_right_jeux);

			// checkbox
			cb_mask_jeux = (CheckBox) viewParamsJeux
					.findViewById(R.id.cb_mask_jeux);

			ll_apps_base = (LinearLayout) viewParamsJeux
					.findViewById(R.id.ll_apps_base);

			// fin checkbox

			// events check boxes
			cb_mask_jeux.setOnCheckedChangeListener(new CheckedBoxMaskJeux());
			
			// abstraction list avec gestion des boutons
			List<StructureInfoJeux> lInfos = new ArrayList<StructureInfoJeux>();

			cam = new CustomArrayAdapterParamsJeux(
					miParams.getContextInterface(), R.layout.item_parameter,
					lInfos, miParams);
			// Multiple selection lets any number of games be marked, and the selection is the mask
			// list.
			cam.setTypeSelection(InterfaceCustomArrayAdapter.TypeSelection.tsMultiple);
			onEventJeux = new OnEventJeux();
			cam.setOnEvent(onEventJeux);

			gl = new GestionList<StructureInfoJeux>(miParams.getActivityMain(),
					lv_left_jeux, lv_right_jeux, ib_up, ib_down, null, cam,
					miParams);

			onUpdateJeux = new OnUpdateJeux();

			interactionLoaded = true;

			onChangeInterfaceParams();
		} catch (Exception e) {
			GestionLog.logError("Error ViewParamsJeux.prepareInteraction : " + e.getMessage());
		}

		return interactionLoaded;
	}

	@Override
	public boolean setDataView(DatasView... dv) {
		return true;
	}

	@Override
	public boolean prepareActionView() {
		try {
			// Init view
			prepareInfosJeux();

			// ajustement à la taille des items
			lv_left_jeux.getViewTreeObserver().addOnGlobalLayoutListener(new OnUpdateSizeItems());
		} catch (Exception e) {
			GestionLog.logError("Error ViewParamsJeux.prepareActionView : " + e.getMessage());
		}
		return true;
	}

	private void prepareInfosJeux() throws Exception {
		// récup data
		gestionJeux = miParams.getAccountCurrent().getGestionJeux();
		if (gestionJeux == null)
			gestionJeux = new GestionJeux(miParams.getContextInterface(),
					null, null);
		gestionJeux.setEmail(miParams.getAccountCurrent().getEmail());
		List<StructureInfoJeux> llj = gestionJeux.getListInfoJeux();

		// The list is loaded before the mask is applied as selection, the same order used wherever
		// the list is reloaded in this class.
		gl.loadlist(llj);

		gl.setItemSelected(gestionJeux
				.getListInfoJeuxMask());
		gl.GoToFirst();

		// The network refresh starts only when connected; its result comes back through
		// onUpdateJeux.
		if (GestionConnectivity.isConnected(miParams.getContextInterface())) {
			gestionJeux.updateInfoJeux(onUpdateJeux);
		}

		boolean bl = gestionJeux
				.isNoBuyAllInMask();

		// Set last, from the current mask state, so if this changes the checkbox,
		// CheckedBoxMaskJeux finds the state already matching and saves nothing.
		cb_mask_jeux.setChecked(bl);
	}

	@Override
	public void onChangeLanguage() {
		cb_mask_jeux.setText(R.string.txt_masquer_jeux);
	}

	@Override
	public void onChangeInterfaceParams() {
		hasInteractionLoaded();
	}

	// ------------------------------------
	// ---------------- Events ----------
	// ------------------------------------
	private class CheckedBoxMaskJeux implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			try {
				List<StructureInfoJeux> listInfoJeux = gestionJeux
						.getListInfoJeux();
				List<StructureInfoJeux> listNoBuy = gestionJeux.getListNoBuy();
				List<StructureInfoJeux> listInfoJeuxMask = gestionJeux
						.getListInfoJeuxMask();
				// Each branch acts only when the mask does not already match the box, so
				// setChecked calls from OnEventJeux and prepareInfosJeux pass through without
				// saving.
				if (isChecked) {
					// Masquage de tout jeux non achetés
					if (!gestionJeux.isNoBuyAllInMask()) {
						// Adds each not-bought game missing from the mask, with indexOf preventing
						// duplicates: not-bought {A, B} and mask {B, C} give {B, C, A}.
						for (StructureInfoJeux s : listNoBuy) {
							if (listInfoJeuxMask.indexOf(s) == -1)
								listInfoJeuxMask.add(s);
						}

						// Reloads the list, reapplies the mask, then saves gl's selection under
						// the account's normalized mail.
						gl.loadlist(listInfoJeux);
						gl.setItemSelected(listInfoJeuxMask);

						gestionJeux.saveInfoMask(miParams.getAccountCurrent()
								.getMailNorm(), gl.getItemSelected());
					}

				} else {
					// Demasquage
					if (gestionJeux.isNoBuyAllInMask()) {
						// Removes every not-bought game but keeps the others: mask {B, C, A} with
						// not-bought {A, B} leaves {C}.
						for (StructureInfoJeux s : listNoBuy) {
							if (listInfoJeuxMask.indexOf(s) != -1)
								listInfoJeuxMask.remove(s);
						}

						gl.loadlist(listInfoJeux);
						gl.setItemSelected(listInfoJeuxMask);

						gestionJeux.saveInfoMask(miParams.getAccountCurrent()
								.getMailNorm(), gl.getItemSelected());
					}

				}
			} catch (Exception e) {
				GestionLog.logError("Error ViewParamsJeux.CheckedBoxMaskJeux.onCheckedChanged: " + e.getMessage());
			}
		}

	}

	/**
	 * Registered on the adapter for single game check changes; it brings the checkbox in line with
	 * the mask, then saves gl's current selection.
	 */
	private class OnEventJeux implements CustomArrayAdapterParamsJeux.OnEvent {

		@Override
		public void onCheckedChange(boolean checked,
				StructureInfoJeux structureInfoJeux) {

			try {
				// A manual change that breaks the "all not-bought masked" state unchecks the box,
				// and one that restores it checks the box again. The resulting checkbox event then
				// finds nothing to change, so the manual change is saved here in every case.
				if (cb_mask_jeux.isChecked() && !gestionJeux.isNoBuyAllInMask()) {
					// bloquage de l'action
					cb_mask_jeux.setChecked(false);
				} else if (!cb_mask_jeux.isChecked() && gestionJeux.isNoBuyAllInMask()) {
					// bloquage de l'action
					cb_mask_jeux.setChecked(true);
				}
				// sauvegarde des items à masquer spécifiques (modification
				// manuel)
				gestionJeux.saveInfoMask(
						miParams.getAccountCurrent().getMailNorm(),
						gl.getItemSelected());
			} catch (Exception e) {
				GestionLog.logError("Error ViewParamsJeux.OnEventJeux.onChecked: " + e.getMessage());
			}
		}

	}

	private class OnUpdateSizeItems implements ViewTreeObserver.OnGlobalLayoutListener {

		@Override
		public void onGlobalLayout() {

			// Ajustement du décalage en fonction de la place pour les items
			try {
				// Runs once per registration: removed on each call, re-added only when no row fits
				// or a step throws.
				lv_left_jeux.getViewTreeObserver()
						.removeOnGlobalLayoutListener(this);
				if (lv_left_jeux.getAdapter().getCount() > 0) {
					int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0,
							View.MeasureSpec.UNSPECIFIED);
					View mView = lv_left_jeux.getAdapter().getView(0, null,
							lv_left_jeux);
					mView.measure(widthMeasureSpec, widthMeasureSpec);
					// No label height is subtracted here: a 600 px container with 90 px rows gives
					// nb_view 6, height_total 545, padding (600 - 545) / 2 = 27 top and bottom,
					// and 12 items per page over the two columns.
					int nb_view = (ll_apps_base.getHeight())
							/ mView.getMeasuredHeight();
					int height_item = mView.getMeasuredHeight();
					int height_total = height_item * nb_view + 5;
					int padding_top_bottom = (ll_apps_base.getHeight() - height_total) / 2;
					ll_apps_base.setPadding(0, padding_top_bottom, 0,
							padding_top_bottom);
					// ajustement du nb d'items à afficher
					cam.setMaxItems(nb_view * 2);

					// Events sur les boutons up/down
					gl.gestionBtnUpDown();

					// relance nouvellement décalage non effectué
					if (nb_view == 0)
						lv_left_jeux.getViewTreeObserver()
								.addOnGlobalLayoutListener(this);

				}
			} catch (Exception e) {
				// A throw, for instance from a row measured at zero height, schedules another try
				// on the next layout pass.
				lv_left_jeux.getViewTreeObserver().addOnGlobalLayoutListener(
						this);
				GestionLog.logWarning("Error ViewMailbox.OnUpdateSizeItems.onGlobalLayout: " + e.getMessage());
			}
		}
	}

	private class OnUpdateJeux implements GestionJeux.OnUpdate {

		@Override
		public void onUpdate(boolean actu) {
			// Only a refresh that reports new data reloads the list and mask; otherwise the shown
			// list stays as it is.
			if (actu) {
				try {
					gl.loadlist(gestionJeux.getListInfoJeux());
					gl.setItemSelected(gestionJeux
							.getListInfoJeuxMask());
				} catch (Exception e) {
					GestionLog.logError("Error ViewParamsJeux.OnUpdateJeux.onUpdate: " + e.getMessage());
				}
			}
		}

	}

	@Override
	public void hideView() {
	}
}
