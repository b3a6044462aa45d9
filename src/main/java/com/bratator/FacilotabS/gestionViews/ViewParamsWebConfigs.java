/*
 * Builds the settings panel for web favourites: a Chrome toggle, an edit permission checkbox,
 * three mutually exclusive edit-mode checkboxes and a three-button segmented choice of favourite
 * count. The panel view comes from miParamsWeb, while every read and write goes to the current
 * account's personal params through miParams, often followed by prepareFileInfos.
 * prepareInteraction must run first to look up the widgets and attach listeners; prepareActionView
 * then copies the stored params onto them. Text size decides whether the count row is shown at all
 * and whether the 15 button is hidden, which also changes how the 8 button is styled.
 */
package com.bratator.FacilotabS.gestionViews;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.parametres.StructParamsGlobal;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.ManagerPackageInfo;

import java.util.HashMap;
import java.util.Map;

public class ViewParamsWebConfigs implements InterfaceViews {
  /**
   * Only used to obtain the panel view; miParams supplies the account, context, drawables,
   * colours, strings and dialogs.
   */
  private ManagerInterface miParamsWeb=null;
  private ManagerInterface miParams=null;
  /**
   * Becomes true only when every widget was found and every listener attached; any exception
   * before that leaves it false.
   */
  private boolean interactionLoaded=false;

  private View viewParamsConfigs=null;
  private CheckBox cb_activer_chrome=null;
  private CheckBox cb_permit_edit_web=null;
  private CheckBox cb_any_edit=null;
  private CheckBox cb_add_delete=null;
  private CheckBox cb_all_edit=null;
  private LinearLayout ll_nb_fav=null;
  private LinearLayout ll_mode_edit=null;
  private Button btn_nb_6=null;
  private Button btn_nb_8=null;
  private Button btn_nb_15=null;

  public enum TStatusFav{tsfAjouter, tsfModifier}

  public ViewParamsWebConfigs(ManagerInterface mi_params,
                              ManagerInterface mi_params_web) {
    miParams=mi_params;
    miParamsWeb=mi_params_web;
  }
  @Override
  public boolean hasInteractionLoaded() {return interactionLoaded;}

  @Override
  public boolean prepareInteraction() {
    try {
      // If any lookup returns null, the next listener call throws, is caught below, and the method
      // returns false.
      viewParamsConfigs=miParamsWeb.getView(ManagerInterface.TShowView.tsvParamsWebConfigs);
      cb_activer_chrome=(CheckBox) viewParamsConfigs.findViewById(R.id.cb_activer_chrome);
      cb_permit_edit_web =(CheckBox) viewParamsConfigs.findViewById(R.id.cb_permit_edit_web);
      cb_any_edit=(CheckBox) viewParamsConfigs.findViewById(R.id.cb_any_edit);
      cb_add_delete=(CheckBox) viewParamsConfigs.findViewById(R.id.cb_add_delete);
      cb_all_edit=(CheckBox) viewParamsConfigs.findViewById(R.id.cb_all_edit);
      btn_nb_6=(Button) viewParamsConfigs.findViewById(R.id.btn_nb_6);
      btn_nb_8=(Button) viewParamsConfigs.findViewById(R.id.btn_nb_8);
      btn_nb_15=(Button) viewParamsConfigs.findViewById(R.id.btn_nb_15);
      ll_nb_fav=(LinearLayout) viewParamsConfigs.findViewById(R.id.ll_nb_fav);
      ll_mode_edit=(LinearLayout) viewParamsConfigs.findViewById(R.id.ll_mode_edit);

      // Only the Chrome box uses a check-change listener, so its programmatic setChecked calls
      // also reach the handler; the others react to touches only.
      cb_activer_chrome.setOnCheckedChangeListener(new ChangeCheckBoxActiverChrome());
      cb_permit_edit_web.setOnTouchListener(new TouchCheckBoxPermitEditWeb());
      TouchCheckBoxModeEditFavWeb tmf= new TouchCheckBoxModeEditFavWeb();
      cb_any_edit.setOnTouchListener(tmf);
      cb_add_delete.setOnTouchListener(tmf);
      cb_all_edit.setOnTouchListener(tmf);
      btn_nb_6.setOnTouchListener(new BtnTouchNbFav(6));
      btn_nb_8.setOnTouchListener(new BtnTouchNbFav(8));
      btn_nb_15.setOnTouchListener(new BtnTouchNbFav(15));
      interactionLoaded=true;
      onChangeInterfaceParams();

    } catch (Exception e) {
      GestionLog.logError("Error ViewParamsWebConfigs.prepareInteraction : "+e.getMessage());
    }
    return interactionLoaded;
  }

  @Override
  public boolean setDataView(DatasView... dataViews) {return true;}

  @Override
  public boolean prepareActionView() {
    boolean result=false;
    try {
      StructParamsGlobal spg=miParams.getAccountCurrent().getParams();
      // The count row appears only below text size 50; for example 40 shows it with the 15 button
      // hidden (40 >= 34), while 60 removes the whole row.
      if (spg.getParamsPerso().getTextSize()<50) {
        ll_nb_fav.setVisibility(View.VISIBLE);
        // All three buttons go grey before the stored count is highlighted. selectBtnNbFav also
        // writes the count back and calls prepareFileInfos, so a stored 15 with text size 34 or
        // more is saved as 8 just by opening the panel.
        unselectBtnNbFav(6); unselectBtnNbFav(8); unselectBtnNbFav(15);
        selectBtnNbFav(spg.getParamsPerso().getNbIconFavWeb());
      } else
        ll_nb_fav.setVisibility(View.GONE);
      // This setChecked fires ChangeCheckBoxActiverChrome, but the new state already matches the
      // stored package, so the handler writes nothing.
      cb_activer_chrome.setChecked(spg.getParamsPerso().getPackageWeb().equals("com.android.chrome"));
      cb_permit_edit_web.setChecked(spg.getParamsPerso().isPermitEditWeb());
      // The edit-mode panel is shown only when Chrome is not the web package.
      ll_mode_edit.setVisibility((cb_activer_chrome.isChecked())?View.GONE:View.VISIBLE);
      // At most one of the three boxes is checked, because the stored mode can equal only one
      // constant.
      cb_any_edit.setChecked(spg.getParamsPerso().getModeActionFavorisWeb()== StructParamsGlobal.TModeActionFavorisWeb.tmafNone);
      cb_add_delete.setChecked(spg.getParamsPerso().getModeActionFavorisWeb()== StructParamsGlobal.TModeActionFavorisWeb.tmafAddSupp);
      cb_all_edit.setChecked(spg.getParamsPerso().getModeActionFavorisWeb()== StructParamsGlobal.TModeActionFavorisWeb.tmafAll);

      result=true;
    } catch (Exception e) {
      GestionLog.logError("Error ViewParamsWebConfigs.prepareActionView : "+e.getMessage());
    }
    return result;
  }

  @Override
  public void onChangeLanguage() {
    try {
      // Texts are reset from resources so a language change takes effect without rebuilding the
      // view.
      cb_permit_edit_web.setText(R.string.txt_cb_permit_add_web);
      cb_activer_chrome.setText(R.string.cb_activer_chrome_internet);
      ((TextView) viewParamsConfigs.findViewById(R.id.tv_nb_fav_internet)).setText(R.string.txt_nb_fav_show);
      cb_add_delete.setText(R.string.txt_cb_add_del_edit_fav_web);
      cb_any_edit.setText(R.string.txt_cb_any_edit_fav_web);
      cb_all_edit.setText(R.string.txt_cb_all_edit_fav_web);
    } catch (Exception e) {
      GestionLog.logError("Error ViewParamsWebConfigs.onChangeLanguage : "+e.getMessage());
    }
  }

  @Override
  public void onChangeInterfaceParams() {
    hasInteractionLoaded();
  }

  @Override
  public void hideView() {
  }

  private class ChangeCheckBoxActiverChrome implements CompoundButton.OnCheckedChangeListener {

    @Override
    public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
      try {
        // Acts only when the box disagrees with the stored package. This ignores programmatic
        // syncs and the revert below: that revert fires this handler again with false, and false
        // matches a package that is not Chrome.
        if (isChecked!=miParams.getAccountCurrent().getParams().getParamsPerso().getPackageWeb().equals("com.android.chrome")) {
          // Checking is allowed only if Chrome is installed; otherwise the box is reverted and an
          // install prompt is shown.
          if (isChecked && !ManagerPackageInfo.isPackageInstalled(miParams.getContextInterface(),"com.android.chrome")) {
            cb_activer_chrome.setChecked(false); // Anulation modification
            prepareMsgChromeUninstalled();
          } else {
            // Unchecking always stores "com.bratator.facilotabweb", whatever package was set before.
            miParams.getAccountCurrent().getParams().getParamsPerso().setPackageWeb((isChecked) ? "com.android.chrome" : "com.bratator.facilotabweb");
            // The package is saved before the panel visibility is recomputed from the stored value
            // and the current view is refreshed.
            miParams.getAccountCurrent().prepareFileInfos();
            int v=(miParams.getAccountCurrent().getParams().getParamsPerso().getPackageWeb().equals("com.android.chrome"))?View.GONE:View.VISIBLE;
            ll_mode_edit.setVisibility(v);
           miParams.refreshViewCurrent(false);
          }
        }
      } catch (Exception e) {
        GestionLog.logError("Error ViewParamsWebConfigs.TouchCheckBoxActiverChrome.onTouch: "+e.getMessage());
      }
    }
    /**
     * Yes goes on the right and No on the left; only Yes has a function attached, which opens the
     * Chrome store page.
     */
    private void prepareMsgChromeUninstalled() {
      Map<Integer, Integer> listBtns=new HashMap<>();
      listBtns.put(R.string.BTN_POS_RIGHT, R.string.BTN_YES);
      listBtns.put(R.string.BTN_POS_LEFT, R.string.BTN_NO);
      Map<Integer, GestionMessage.Function> functions=new HashMap<>();
      functions.put(R.string.BTN_POS_RIGHT, new ActionInstall());
      miParams.showMessage(null, miParams.getStringFromId(R.string.txt_launch_chrome_uninstalled),
              listBtns, functions,false,false);
    }

    private class ActionInstall implements GestionMessage.Function {

      @Override
      public void runFunction() {
        try {
          // Failures here are only logged; the dialog has no other fallback.
          ManagerPackageInfo.openMarketApps("com.android.chrome",miParams.getContextInterface(),miParams.getFacilotab().getManagerAnalytics());
        } catch (Exception e) {
          GestionLog.logError("Error ViewParamsWebConfigs.TouchCheckBoxActiverChrome.ActionInstall : "+e.getMessage());
        }
      }
    }
  }

  private class TouchCheckBoxPermitEditWeb implements View.OnTouchListener {

    @Override
    public boolean onTouch(View v,MotionEvent event) {
      // On ACTION_DOWN the box has not toggled yet, so the stored flag is set to the opposite of
      // the current state. Returning false lets the CheckBox toggle itself, so the flag and the
      // box match after the tap. For example, a checked box stores false and then becomes
      // unchecked.
      if (event.getAction()==MotionEvent.ACTION_DOWN) {
          try {
            miParams.getAccountCurrent().getParams().getParamsPerso().setPermitEditWeb(!cb_permit_edit_web.isChecked());
          } catch (Exception e) {
            GestionLog.logError("Error ViewParamsWebConfigs.TouchCheckBoxPermitEditWeb.onTouch: "+e.getMessage());
          }
      }
      return false;
    }
  }

  private class TouchCheckBoxModeEditFavWeb implements View.OnTouchListener {

    @Override
    public boolean onTouch(View v,MotionEvent event) {
      if (event.getAction()==MotionEvent.ACTION_DOWN) {
        try {
          // The previous mode is kept so prepareFileInfos runs only when the mode really changes;
          // tapping the box that is already checked rewrites nothing.
          StructParamsGlobal.TModeActionFavorisWeb mem=miParams.getAccountCurrent().getParams().getParamsPerso().getModeActionFavorisWeb();
          // Each branch checks the touched box, clears the other two and stores the matching mode,
          // so the three boxes behave like a radio group.
          switch (v.getId()) {
            case R.id.cb_any_edit:
              cb_add_delete.setChecked(false);
              cb_all_edit.setChecked(false);
              cb_any_edit.setChecked(true);
              miParams.getAccountCurrent().getParams().getParamsPerso().setModeActionFavorisWeb(StructParamsGlobal.TModeActionFavorisWeb.tmafNone);
              break;
            case R.id.cb_add_delete:
              cb_any_edit.setChecked(false);
              cb_add_delete.setChecked(true);
              cb_all_edit.setChecked(false);
              miParams.getAccountCurrent().getParams().getParamsPerso().setModeActionFavorisWeb(StructParamsGlobal.TModeActionFavorisWeb.tmafAddSupp);
              break;
            case R.id.cb_all_edit:
              cb_any_edit.setChecked(false);
              cb_add_delete.setChecked(false);
              cb_all_edit.setChecked(true);
              miParams.getAccountCurrent().getParams().getParamsPerso().setModeActionFavorisWeb(StructParamsGlobal.TModeActionFavorisWeb.tmafAll);
              break;
          }
          if (mem!= miParams.getAccountCurrent().getParams().getParamsPerso().getModeActionFavorisWeb())
            miParams.getAccountCurrent().prepareFileInfos();
        } catch (Exception e) {
          GestionLog.logError("Error ViewParamsWebConfigs.TouchCheckBoxModeEditFavWeb.onTouch: "+e.getMessage());
        }
        // Consuming ACTION_DOWN keeps the CheckBox from toggling itself after the state set above.
        return true;
      }
      // Only ACTION_DOWN is consumed here.
      return false;
    }
  }

  private class BtnTouchNbFav implements View.OnTouchListener {
    /**
     * The count this button stands for: 6, 8 or 15.
     */
    private int nb_fav=0;
    private BtnTouchNbFav(int it_nb_fav) {
      nb_fav=it_nb_fav;
    }
    @Override
    public boolean onTouch(View v,MotionEvent event) {
      if (event.getAction()==MotionEvent.ACTION_DOWN) {
        try {
          // The button of the stored count is greyed before the new one is highlighted;
          // selectBtnNbFav then stores the new count.
          unselectBtnNbFav(miParams.getAccountCurrent().getParams().getParamsPerso().getNbIconFavWeb());
          selectBtnNbFav(nb_fav);
        } catch (Exception e) {
          GestionLog.logError("Error ViewParamsWebConfigs.BtnTouchTextSizeInternet.onTouch: "+e.getMessage());
        }
        return true;
      }
      return false;
    }
  }

  /**
   * Greys the button for count nb. Positions are 0 left, 1 centre and 2 right; with text size 34
   * or more the 15 button is invisible, so 8 takes the right-end style. Values other than 6, 8 or
   * 15 change nothing.
   */
  private void unselectBtnNbFav(int nb) {
    switch (nb) {
      case 6:
        masquerBtn(btn_nb_6, 0);
        break;
      case 8:
        if (miParams.getAccountCurrent().getParams().getParamsPerso().getTextSize()>=34) // le bouton 15 est masqué, le 8 devient le dernier
          masquerBtn(btn_nb_8, 2);
        else
          masquerBtn(btn_nb_8, 1);
        break;
      case 15:
        // The 15 button's visibility is reset on every unselect, so a text size change is
        // reflected the next time the row is drawn.
        if (miParams.getAccountCurrent().getParams().getParamsPerso().getTextSize()>=34) {
          btn_nb_15.setVisibility(View.INVISIBLE);
        } else {
          btn_nb_15.setVisibility(View.VISIBLE);
          masquerBtn(btn_nb_15, 2);
        }
        break;
    }
  }

  /**
   * Highlights the button for nb and saves nb as the favourite count, with the same position rules
   * as unselectBtnNbFav.
   */
  private void selectBtnNbFav(int nb) {
    switch (nb) {
      case 6:
        selectBtn(btn_nb_6,0);
        miParams.getAccountCurrent().getParams().getParamsPerso().setNbIconFavWeb(nb);
        break;
      case 8:
        if (miParams.getAccountCurrent().getParams().getParamsPerso().getTextSize()>=34) // le bouton 15 est masqué, le 8 devient le dernier
          selectBtn(btn_nb_8,2);
        else
          selectBtn(btn_nb_8,1);
        miParams.getAccountCurrent().getParams().getParamsPerso().setNbIconFavWeb(nb);
        break;
      case 15:
        // When 15 is hidden, the choice falls back to 8. For example, at text size 40, nb 15 hides
        // the 15 button, styles 8 as the right end and stores 8; prepareFileInfos then runs twice,
        // once in the nested call and once below.
        if (miParams.getAccountCurrent().getParams().getParamsPerso().getTextSize()>=34) {
          btn_nb_15.setVisibility(View.INVISIBLE);
          selectBtnNbFav(8);
        } else {
          btn_nb_15.setVisibility(View.VISIBLE);
          selectBtn(btn_nb_15,2);
          miParams.getAccountCurrent().getParams().getParamsPerso().setNbIconFavWeb(nb);
        }
        break;
    }
    // Runs for every nb, including values that match no case and store nothing.
    miParams.getAccountCurrent().prepareFileInfos();
  }

  /**
   * Maps lcr 0, 1 and 2 to the left, centre and right violet backgrounds; any other value falls to
   * the centre through default. The text turns pink.
   */
  private void selectBtn(Button btn,int lcr) {
    int id=0;
    switch (lcr) {
      case 0: id=R.attr.btn_left_violet_dark;
        break;
      case 1: default: id=R.attr.btn_center_violet_dark;
        break;
      case 2: id=R.attr.btn_right_violet_dark;
        break;
    }
    btn.setBackground(miParams.getDrawableFromAttrId(id));
    btn.setTextColor(miParams.getColorFromAttrId(R.attr.color_txt_btn_pink));
  }

  /**
   * Same position mapping as selectBtn, but with grey backgrounds and the normal text colour,
   * marking the button as not selected.
   */
  private void masquerBtn(Button btn,int lcr) {
    int id=0;
    switch (lcr) {
      case 0: id=R.attr.btn_left_grey_dark;
        break;
      case 1: default: id=R.attr.btn_center_grey_dark;
        break;
      case 2: id=R.attr.btn_right_grey_dark;
        break;
    }
    btn.setBackground(miParams.getDrawableFromAttrId(id));
    btn.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
  }
}
