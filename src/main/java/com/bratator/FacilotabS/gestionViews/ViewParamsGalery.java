/*
 * Shows the photo and video settings. A checkbox holds whether a confirmation picture is shown,
 * stored in mi's current account. The apps of miParams' current account media filter are paged
 * over two list columns by a GestionList with up and down buttons. prepareInteraction builds the
 * adapter and GestionList over an empty list. prepareActionView then syncs the checkbox, loads the
 * filtered apps and registers a layout listener that fits the items per page to the space
 * available.
 */
package com.bratator.FacilotabS.gestionViews;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.Filtres.TypeApp;
import com.bratator.FacilotabS.util.GestionList;
import com.bratator.utils.GestionLog;

import java.util.ArrayList;
import java.util.List;

public class ViewParamsGalery implements InterfaceViews {

	// ---------------------------
	// var
	// ---------------------------

	private final int TIME_DELAY_SHOW_ITEM = 100;
	private View viewParamsFiltre = null;
	private CheckBox cb_confirm = null;
	private TextView tv_filtre = null;
	private ImageButton ib_up = null, ib_down = null;
	private ListView lv_left_apps = null, lv_right_apps = null;
	private LinearLayout ll_apps_base = null;

	private boolean interactionLoaded = false;

	private ManagerInterface mi = null, miParams = null;

	/**
	 * Adapter shared with gl; its maximum item count is set by OnUpdateSizeItems once a row height
	 * is known.
	 */
	private CustomArrayAdapterParamsFiltre cam;

	GestionList<TypeApp> gl;

	public ViewParamsGalery(ManagerInterface mi, ManagerInterface miParams) {
		this.miParams = miParams;
		this.mi = mi;
	}

	@Override
	public boolean hasInteractionLoaded() {
		return interactionLoaded;
	}

	@Override
	public boolean prepareInteraction() {
		try {
			viewParamsFiltre = miParams.getView(ManagerInterface.TShowView.tsvParamsPhotoVideo);
			tv_filtre = (TextView) viewParamsFiltre
					.findViewById(R.id.tv_filtre_params);
			ib_up = (ImageButton) viewParamsFiltre.findViewById(R.id.ib_up);
			ib_down = (ImageButton) viewParamsFiltre.findViewById(R.id.ib_down);

			lv_left_apps = (ListView) viewParamsFiltre
					.findViewById(R.id.lv_left_apps);
			lv_right_apps = (ListView) viewParamsFiltre
					.findViewById(R.id.lv_right_apps);
			ll_apps_base = (LinearLayout) viewParamsFiltre
					.findViewById(R.id.ll_lv_btn);

			cb_confirm = (CheckBox) viewParamsFiltre
					.findViewById(R.id.cb_confirm);

			// abstraction list avec gestion des boutons
			List<TypeApp> lInfos = new ArrayList<TypeApp>();

			// Adapter and GestionList start empty; the real items arrive through gl.loadlist in
			// loadItemsShow.
			cam = new CustomArrayAdapterParamsFiltre(
					miParams.getContextInterface(), R.layout.item_parameter,
					lInfos, miParams);
			gl = new GestionList<TypeApp>(miParams.getActivityMain(),
					lv_left_apps, lv_right_apps, ib_up, ib_down, null, cam,
					miParams);

			// events
			cb_confirm.setOnCheckedChangeListener(new OnCheckedChangeConfirm());
			// fin events

			tv_filtre.setText(R.string.filtre);
			interactionLoaded = true;
			onChangeInterfaceParams();

		} catch (Exception e) {
			GestionLog.logError("Error ViewParamsGalery.prepareInteraction : " + e.getMessage());
		}
		return interactionLoaded;
	}

	@Override
	public boolean setDataView(DatasView... dv) {
		return false;
	}

	@Override
	public boolean prepareActionView() {
		cb_confirm.setChecked(mi.getAccountCurrent().getParams()
				.getParamsPerso().isShowConfirmationPicture());
		// ajustement à la taille des items
		lv_left_apps.getViewTreeObserver().addOnGlobalLayoutListener(
				new OnUpdateSizeItems());

		loadItemsShow();

		return true;
	}

	private void loadItemsShow() {
		// Works on a copy, so removing the market entry leaves the account's filter list
		// unchanged.
		List<TypeApp> l = new ArrayList<TypeApp>(miParams.getAccountCurrent()
				.getFiltreMedia().getListTypeApp());
		// le market n'est pas proposé dans le filtre
		for (int i = 0; l.size() > i; i++) {
			if (l.get(i).getPackageName()
					.equals("com.bratator.FacilotabS.market")) {
				l.remove(i);
				break;
			}
		}
		// Chosen after the removal, so a filter holding only the market entry counts as empty and
		// shows any_filtre.
		tv_filtre.setText((l.size() > 0 ? R.string.filtre : R.string.any_filtre));
		gl.loadlist(l);

	}

	@Override
	public void onChangeLanguage() {
		cb_confirm.setText(R.string.txt_opt_confirm);
	}

	@Override
	public void onChangeInterfaceParams() {
		hasInteractionLoaded();
	}

	// ---------------------------------------------------------
	// ---------- List (box) d'applications ne déclenchant pas la galerie/
	// video
	// ---------------------------------------------------------

	private class OnUpdateSizeItems implements ViewTreeObserver.OnGlobalLayoutListener {

		@Override
		public void onGlobalLayout() {

			// Ajustement du décalage en fonction de la place pour les items
			try {
				// Removed first so the listener runs once per registration; it adds itself again
				// only to retry.
				lv_left_apps.getViewTreeObserver().removeOnGlobalLayoutListener(
						this);
				if (lv_left_apps.getAdapter().getCount() > 0) {
					// The first row is measured with unspecified size specs to get its natural
					// height, which is then used for every row.
					int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0,
							View.MeasureSpec.UNSPECIFIED);
					View mView = lv_left_apps.getAdapter().getView(0, null,
							lv_left_apps);
					mView.measure(widthMeasureSpec, widthMeasureSpec);
					// Counts the rows that fit below the label: a 500 px container, a 50 px label
					// and 80 px rows give nb_view 5, height_total 405, and top and bottom padding
					// of (500 - 50 - 405) / 2 = 22 each, centring the rows.
					int nb_view = (ll_apps_base.getHeight() - tv_filtre
							.getHeight()) / mView.getMeasuredHeight();
					int height_item = mView.getMeasuredHeight();
					int height_total = height_item * nb_view + 5;
					int padding_top_bottom = (ll_apps_base.getHeight()
							- tv_filtre.getHeight() - height_total) / 2;
					ll_apps_base.setPadding(0, padding_top_bottom, 0,
							padding_top_bottom);

					// Two columns of nb_view rows give 10 items per page in that example; when
					// nb_view is 0, as before the container has a height, the listener registers
					// again to retry on the next layout.
					cam.setMaxItems(nb_view * 2);
					// Events sur les boutons up/down
					gl.gestionBtnUpDown();

					// relance nouvellement decalage non effectus
					if (nb_view == 0)
						lv_left_apps.getViewTreeObserver()
								.addOnGlobalLayoutListener(this);

				}
			} catch (Exception e) {
				// A throw, such as a row measured at zero height making the division fail,
				// re-registers the listener for another try; an empty adapter instead ends sizing
				// with no retry.
				lv_left_apps.getViewTreeObserver().addOnGlobalLayoutListener(
						this);
				GestionLog.logWarning("Error ViewParamsGallery.OnUpdateSizeItems.onGlobalLayout: " + e.getMessage());
			}
		}
	}

	@Override
	public void hideView() {
	}

	// ------------------------------------
	// ---------------- Events ----------
	// ------------------------------------
	private class OnCheckedChangeConfirm implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {

			// Writes only when the value differs from the stored setting, so the account is
			// touched only on an actual change.
			if (mi.getAccountCurrent().getParams().getParamsPerso()
					.isShowConfirmationPicture() != isChecked) {
				mi.getAccountCurrent().getParams().getParamsPerso()
						.setShowConfirmationPicture(isChecked);

			}
		}

	}
}
