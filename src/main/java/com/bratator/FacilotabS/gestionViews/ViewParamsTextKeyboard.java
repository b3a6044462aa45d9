/*
 * Drives the settings screen for text size, keyboard layout, font and keyboard activation, reading
 * and writing the current account's personal parameters. prepareInteraction must run first: it
 * binds the widgets, decides how many size buttons show from the configured maximum, and attaches
 * listeners. prepareActionView then resets every control from the stored parameters. Size buttons
 * and layout checkboxes act on touch-down and persist at once, and a size change posts a delayed
 * rebuild of the interface. Toggling keyboard activation either switches the input method directly
 * or shows a message leading to system settings, while a runnable polls until the system default
 * keyboard matches the request.
 */
package com.bratator.FacilotabS.gestionViews;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.StructFacilotab;
import com.bratator.FacilotabS.util.parametres.StructParamsGlobal;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.ManagerSystem;
import com.bratator.utils.SystemInfos;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The lifecycle methods and the inner listener classes share the widget fields, the handler and
 * the current account's parameters, so a listener's write is what the next prepareActionView reads
 * back.
 */
public class ViewParamsTextKeyboard implements InterfaceViews
{

  //----------------------------------------------------
  // Définition des types
  //----------------------------------------------------
  public enum TPoliceMax
  {
    /**
     * With tpmNormal the largest size is 50, so the 60 and 70 buttons are hidden and 50 takes the
     * right-end background; tpm60 shows 60 as the last button and tpm70 shows both 60 and 70.
     */
    tpmNormal,
    tpm60,
    tpm70,
  }

  //----------------------------------------------------
  // Gestion des variables
  //----------------------------------------------------
  private ManagerInterface mi = null;
  /**
   * miParams supplies the view, the current account, setSizeTxt and the drawable and colour
   * lookups; mi supplies the context, strings, the launcher object and the view refresh calls.
   */
  private ManagerInterface miParams = null;
  private View viewParamsTextKeyboard = null;
  private Button btn_size_20 = null;
  private Button btn_size_24 = null;
  private Button btn_size_28 = null;
  private Button btn_size_34 = null;
  private Button btn_size_40 = null;
  private Button btn_size_50 = null;
  private Button btn_size_60 = null;
  private Button btn_size_70 = null;
  private Button btn_install_language = null;
  private Button btn_go_talkback = null;
  /**
   * Set in prepareInteraction from the maximum size resource and read by prepareInterfacePolice
   * and by the 50 and 60 cases of selectBtnSize and unselectBtnSize, so it must be set before any
   * of them runs.
   */
  private TPoliceMax typePoliceMax;
  private CheckBox cb_keyboard_azerty = null;
  private CheckBox cb_keyboard_qwerty = null;
  private CheckBox cb_keyboard_arabic = null;
  private CheckBox cb_keyboard_abcd = null;
  private CheckBox cb_active_keyboard = null;
  private CheckBox cb_font_dmla = null;
  private CheckBox cb_font_dfa = null;
  private LinearLayout ll_talkback = null;
  /**
   * The no-argument Handler binds to the Looper of the thread that builds this object, so the view
   * must be constructed on such a thread; it carries both the polling runnable and the delayed
   * refresh.
   */
  private Handler handler = new Handler();
  /**
   * Each runnable is a single reused instance, so removeCallbacks can cancel a pending run before
   * it is posted again.
   */
  private RControleActionKeyboard rControleAction = new RControleActionKeyboard();
  private RRefreshParams rRefreshParams = new RRefreshParams();
  /**
   * Becomes true only when prepareInteraction reaches its end without an exception.
   */
  private boolean interactionLoaded = false;

  public ViewParamsTextKeyboard(ManagerInterface miInterface, ManagerInterface miParams)
  {
    mi = miInterface;
    this.miParams = miParams;
  }

  //----------------------------------------------------
  // Gestion des actions sur la vue
  //----------------------------------------------------
  @Override
  public boolean hasInteractionLoaded()
  {
    return interactionLoaded;
  }

  @Override
  public boolean prepareInteraction()
  {
    // Any exception here, such as a missing widget, is logged and leaves interactionLoaded false,
    // so the method returns false and the later listeners are not attached.
    try
    {
      // Récupération de la vue ViewParamsTextKeyboard
      viewParamsTextKeyboard = miParams.getView(ManagerInterface.TShowView.tsvParamsTextKeyboard);

      // Récupère la liste des boutons
      btn_size_20 = viewParamsTextKeyboard.findViewById(R.id.btn_size_20);
      btn_size_24 = viewParamsTextKeyboard.findViewById(R.id.btn_size_24);
      btn_size_28 = viewParamsTextKeyboard.findViewById(R.id.btn_size_28);
      btn_size_34 = viewParamsTextKeyboard.findViewById(R.id.btn_size_34);
      btn_size_40 = viewParamsTextKeyboard.findViewById(R.id.btn_size_40);
      btn_size_50 = viewParamsTextKeyboard.findViewById(R.id.btn_size_50);
      btn_size_60 = viewParamsTextKeyboard.findViewById(R.id.btn_size_60);
      btn_size_70 = viewParamsTextKeyboard.findViewById(R.id.btn_size_70);
      btn_install_language = viewParamsTextKeyboard.findViewById(R.id.btn_install_language);
      btn_go_talkback = viewParamsTextKeyboard.findViewById(R.id.btn_go_talkback);

      // Récupère la liste des checkBox
      cb_keyboard_azerty = viewParamsTextKeyboard.findViewById(R.id.cb_keyboard_azerty);
      cb_keyboard_qwerty = viewParamsTextKeyboard.findViewById(R.id.cb_keyboard_qwerty);
      cb_keyboard_arabic = viewParamsTextKeyboard.findViewById(R.id.cb_keyboard_arabic);
      cb_keyboard_abcd = viewParamsTextKeyboard.findViewById(R.id.cb_keyboard_abcd);
      cb_active_keyboard = viewParamsTextKeyboard.findViewById(R.id.cb_active_keyboard);
      cb_font_dmla = viewParamsTextKeyboard.findViewById(R.id.cb_font_dmla);
      cb_font_dfa = viewParamsTextKeyboard.findViewById(R.id.cb_font_dfa);
      ll_talkback = viewParamsTextKeyboard.findViewById(R.id.ll_talkback);
      ll_talkback.setVisibility(View.GONE);

      // Les boutons gèrent les touch
      btn_size_20.setOnTouchListener(new BtnTouchTextSize(miParams.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_20)));
      btn_size_24.setOnTouchListener(new BtnTouchTextSize(miParams.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_24)));
      btn_size_28.setOnTouchListener(new BtnTouchTextSize(miParams.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_28)));
      btn_size_34.setOnTouchListener(new BtnTouchTextSize(miParams.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_34)));
      btn_size_40.setOnTouchListener(new BtnTouchTextSize(miParams.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_40)));
      btn_size_50.setOnTouchListener(new BtnTouchTextSize(miParams.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_50)));
      btn_size_60.setOnTouchListener(new BtnTouchTextSize(miParams.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_60)));
      btn_size_70.setOnTouchListener(new BtnTouchTextSize(miParams.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_70)));

      // Récupère les informations complémentaires pour cette version
      switch(mi.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_MAX))
      {
        case 50 :
        {
          typePoliceMax = TPoliceMax.tpmNormal;
          break;
        }
        case 60 :
        {
          typePoliceMax = TPoliceMax.tpm60;
          break;
        }
        case 70 :
        {
          typePoliceMax = TPoliceMax.tpm70;
          break;
        }
      }

      // Prépare Le style de l'interface
      prepareInterfacePolice();

      // Selon la version d'ANDROID
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      {
        cb_font_dmla.setVisibility(View.VISIBLE);
        cb_font_dmla.setOnCheckedChangeListener(new CheckedBoxFontDMLA());
        cb_font_dfa.setVisibility(View.VISIBLE);
        cb_font_dfa.setOnCheckedChangeListener(new CheckedBoxFontDFA());
      }
      else
      {
        cb_font_dmla.setVisibility(View.GONE);
        cb_font_dfa.setVisibility(View.GONE);
      }

      // Layout checkboxes use touch listeners instead of checked-change listeners: returning true
      // on ACTION_DOWN consumes the touch, so the CheckBox never toggles itself and its checked
      // state is set only by selectKeyboard and unselectKeyboard, giving one choice out of three.
      cb_keyboard_azerty.setOnTouchListener(new CheckedBoxTouchKeyboard(StructParamsGlobal.TKeyboardPrefs.tkpAzerty));
      cb_keyboard_qwerty.setOnTouchListener(new CheckedBoxTouchKeyboard(StructParamsGlobal.TKeyboardPrefs.tkpQwerty));
      cb_keyboard_arabic.setOnTouchListener(new CheckedBoxTouchKeyboard(StructParamsGlobal.TKeyboardPrefs.tkpArabic));
      cb_keyboard_abcd.setOnCheckedChangeListener(new CheckedBoxKeyboardAbcd());
      cb_active_keyboard.setOnCheckedChangeListener(new CheckedBoxKeyboardActivated());
      btn_install_language.setOnTouchListener(new BtnTouchInstallLanguage());
      btn_go_talkback.setOnTouchListener(new BtnTouchGoTalkBack());

      // L'interaction est préparée
      interactionLoaded = true;

      // Ajustement de l'interface
      onChangeInterfaceParams();
    }
    catch(Exception e)
    {
      GestionLog.logError("Error viewParamsTextKeyboard.prepareInteraction : " + e.getMessage());
    }

    return interactionLoaded;
  }

  @Override
  public boolean prepareActionView()
  {
    // Every write in this method goes to this params object, which selectBtnSize then saves
    // through prepareFileInfos.
    StructParamsGlobal paramsCurrent = miParams.getAccountCurrent().getParams();

    // Supprime la selection de tous les boutons de taille de font
    unselectBtnSize(miParams.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_20));
    unselectBtnSize(miParams.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_24));
    unselectBtnSize(miParams.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_28));
    unselectBtnSize(miParams.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_34));
    unselectBtnSize(miParams.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_40));
    unselectBtnSize(miParams.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_50));
    unselectBtnSize(miParams.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_60));
    unselectBtnSize(miParams.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_70));

    // Ajuste la taille de la font
    selectBtnSize(paramsCurrent.getParamsPerso().getTextSize(), false);

    // Supprime la selection du clavier
    unselectKeyboard(StructParamsGlobal.TKeyboardPrefs.tkpAzerty);
    unselectKeyboard(StructParamsGlobal.TKeyboardPrefs.tkpQwerty);
    unselectKeyboard(StructParamsGlobal.TKeyboardPrefs.tkpArabic);

    // Ajuste Le clavier
    selectKeyboard(paramsCurrent.getParamsPerso().getKeyboardPrefs());

    // Ajuste la selection
    cb_keyboard_abcd.setChecked(paramsCurrent.getParamsPerso().getKeyboardComplexe() == StructParamsGlobal.TKeyboardComplexe.tkcSimple);
    cb_font_dmla.setChecked(paramsCurrent.getParamsPerso().getPolice() == StructParamsGlobal.TPolice.tpDMLA);
    cb_font_dfa.setChecked(paramsCurrent.getParamsPerso().getPolice() == StructParamsGlobal.TPolice.tpDFA);
    // Resyncs the activation checkbox with the system's enabled and default keyboards.
    prepareInfoKeyboardSelect();

    return true;
  }

  //----------------------------------------------------
  // Fonction de préparation liée à la classe
  //----------------------------------------------------
  @Override
  public void hideView()
  {
    // Stops the polling runnable only; a pending rRefreshParams is not removed and still runs.
    handler.removeCallbacks(rControleAction);
  }

  @Override
  public void onChangeLanguage()
  {
    try
    {
      // Ajuste les textes selon la langue
      cb_active_keyboard.setText(R.string.txt_keyboard_activated);
      cb_keyboard_abcd.setText(R.string.txt_clavier_Abcd);
      cb_keyboard_azerty.setText(R.string.txt_clavier_Azerty);
      cb_keyboard_qwerty.setText(R.string.txt_clavier_Qwerty);
      cb_keyboard_arabic.setText(R.string.txt_clavier_Arabic);
      btn_install_language.setText(R.string.txt_btn_install_language);
      btn_go_talkback.setText(R.string.btn_talkback);
      ((TextView)viewParamsTextKeyboard.findViewById(R.id.tv_text_size)).setText(R.string.txt_taille_texte);
      ((TextView)viewParamsTextKeyboard.findViewById(R.id.tv_keyboard)).setText(R.string.txt_clavier);
      ((TextView)viewParamsTextKeyboard.findViewById(R.id.tv_tinstall_lauguage_vocal)).setText(R.string.txt_install_language);
      ((TextView)viewParamsTextKeyboard.findViewById(R.id.tv_talkback)).setText(R.string.msg_explain_talkback);
      cb_font_dmla.setText(R.string.txt_cb_font_dmla);
      cb_font_dfa.setText(R.string.txt_cb_font_dfa);
      // Size labels are formatted from the same resource integers that the touch listeners use as
      // sizes.
      btn_size_20.setText(mi.getFormatString("%d", mi.getIntegerFromId(R.integer.TEXT_SIZE_INTERFACE_20)));
      btn_size_24.setText(mi.getFormatString("%d", mi.getIntegerFromId(R.integer.TEXT_SIZE_INTERFACE_24)));
      btn_size_28.setText(mi.getFormatString("%d", mi.getIntegerFromId(R.integer.TEXT_SIZE_INTERFACE_28)));
      btn_size_34.setText(mi.getFormatString("%d", mi.getIntegerFromId(R.integer.TEXT_SIZE_INTERFACE_34)));
      btn_size_40.setText(mi.getFormatString("%d", mi.getIntegerFromId(R.integer.TEXT_SIZE_INTERFACE_40)));
      btn_size_50.setText(mi.getFormatString("%d", mi.getIntegerFromId(R.integer.TEXT_SIZE_INTERFACE_50)));
      btn_size_60.setText(mi.getFormatString("%d", mi.getIntegerFromId(R.integer.TEXT_SIZE_INTERFACE_60)));
      btn_size_70.setText(mi.getFormatString("%d", mi.getIntegerFromId(R.integer.TEXT_SIZE_INTERFACE_70)));
    }
    catch (Exception e)
    {
      GestionLog.logError("Error ViewAssistance.onChangeLanguage : " + e.getMessage());
    }
  }

  @Override
  public void onChangeInterfaceParams()
  {
    if (hasInteractionLoaded())
    {

    }
  }

  //----------------------------------------------------
  // Fonction de préparation liée à la classe
  //----------------------------------------------------
  private void prepareInfoKeyboardSelect()
  {
    // The enabled keyboards come back as one string split on colons; the checkbox shows only when
    // there are at least two entries, since with a single keyboard there is nothing to switch to,
    // and it is checked when the app's own keyboard component is the system default.
    if (SystemInfos.getKeyboardEnabled(mi.getContextInterface()).split(Pattern.quote(":")).length > 1)
    {
      cb_active_keyboard.setVisibility(View.VISIBLE);
      cb_active_keyboard.setChecked(SystemInfos.isDefaultKeyboard(mi.getContextInterface(), "com.bratator.FacilotabS.market/com.bratator.keyboardFacilotabS.CDIPSoftKeyboard"));
    }
    else
    {
      cb_active_keyboard.setVisibility(View.GONE);
    }
  }

  private void prepareInterfacePolice()
  {
    // Ajustement des Boutons selon le type de police max
    switch(typePoliceMax)
    {
      case tpmNormal :
      {
        btn_size_60.setVisibility(View.GONE);
        btn_size_70.setVisibility(View.GONE);
        break;
      }
      case tpm60 :
      {
        btn_size_60.setVisibility(View.VISIBLE);
        btn_size_70.setVisibility(View.GONE);
        break;
      }
      case tpm70 :
      {
        btn_size_60.setVisibility(View.VISIBLE);
        btn_size_70.setVisibility(View.VISIBLE);
        break;
      }
    }
  }

  private void selectBtnSize (int size, boolean actu)
  {
    // Fetched once; only the cases from 34 upward modify it.
    StructParamsGlobal.StructParamsPerso prefInterface = miParams.getAccountCurrent().getParams().getParamsPerso();

    // The cases are literal sizes that must equal the resource values; an unlisted size highlights
    // nothing and sets no size, yet the file is still saved at the end.
    switch(size)
    {
      case 20 :
      {
        // Sélection du bouton
        selectBtn(btn_size_20, 0);

        // Sélectionne la taille de texte
        miParams.setSizeTxt(miParams.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_20));

        break;
      }
      case 24 :
      {
        // Sélection du bouton
        selectBtn(btn_size_24, 1);

        // Sélectionne la taille de texte
        miParams.setSizeTxt(miParams.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_24));

        break;
      }
      case 28 :
      {
        // Sélection du bouton
        selectBtn(btn_size_28, 1);

        // Sélectionne la taille de texte
        miParams.setSizeTxt(miParams.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_28));

        break;
      }
      case 34 :
      {
        // Sélection du bouton
        selectBtn(btn_size_34, 1);

        // Sélectionne la taille de texte
        miParams.setSizeTxt(miParams.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_34));

        // Lance l'ajustement des prérférences d'affichage du nombre de favoris par ligne selon la taille de texte
        prefInterface.setNbIconFavWeb(Math.min(prefInterface.getNbIconFavWeb(), 8));

        break;
      }
      case 40 :
      {
        // Sélection du bouton
        selectBtn(btn_size_40, 1);

        // Sélectionne la taille de texte
        miParams.setSizeTxt(miParams.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_40));

        // Lance l'ajustement des prérférences d'affichage du nombre de favoris par ligne selon la taille de texte
        prefInterface.setNbIconFavWeb(Math.min(prefInterface.getNbIconFavWeb(), 8));

        break;
      }
      case 50 :
      {
        // Sélection du bouton
        selectBtn(btn_size_50, typePoliceMax == TPoliceMax.tpmNormal ? 2 : 1);

        // Sélectionne la taille de texte
        miParams.setSizeTxt(miParams.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_50));

        // Lance l'ajustement des prérférences d'affichage du nombre de favoris par ligne selon la taille de texte
        prefInterface.setNbIconFavWeb(Math.min(prefInterface.getNbIconFavWeb(), 6));

        break;
      }
      case 60 :
      {
        // Sélection du bouton
        selectBtn(btn_size_60, typePoliceMax == TPoliceMax.tpm60 ? 2 : 1);

        // Sélectionne la taille de texte
        miParams.setSizeTxt(miParams.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_60));

        // Lance l'ajustement des prérférences d'affichage du nombre de favoris par ligne selon la taille de texte
        prefInterface.setNbIconFavWeb(Math.min(prefInterface.getNbIconFavWeb(), 6));

        break;
      }
      case 70 :
      {
        // Sélection du bouton
        selectBtn(btn_size_70, 2);

        // Sélectionne la taille de texte
        miParams.setSizeTxt(miParams.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_INTERFACE_70));

        // Lance l'ajustement des prérférences d'affichage du nombre de favoris par ligne selon la taille de texte
        prefInterface.setNbIconFavWeb(Math.min(prefInterface.getNbIconFavWeb(), 6));

        break;
      }
    }

    // actu is true only from a touch; removing the pending refresh first means rapid taps restart
    // the 300 ms wait and produce one rebuild after the last tap.
    if (actu)
    {
      // Lance l'affichage après un léger délai
      handler.removeCallbacks(rRefreshParams);
      handler.postDelayed(rRefreshParams, 300);
    }

    // Sauvegarde le fichier paramètres
    miParams.getAccountCurrent().prepareFileInfos();
  }

  private void unselectBtnSize (int size)
  {
    // Mirrors the position mapping of selectBtnSize so a deselected button keeps the same rounded
    // shape; it changes no parameter.
    switch(size)
    {
      case 20 :
      {
        // Désélection du bouton
        masquerBtn(btn_size_20, 0);

        break;
      }
      case 24 :
      {
        // Désélection du bouton
        masquerBtn(btn_size_24, 1);

        break;
      }
      case 28 :
      {
        // Désélection du bouton
        masquerBtn(btn_size_28, 1);

        break;
      }
      case 34 :
      {
        // Désélection du bouton
        masquerBtn(btn_size_34, 1);

        break;
      }
      case 40 :
      {
        // Désélection du bouton
        masquerBtn(btn_size_40, 1);

        break;
      }
      case 50 :
      {
        // Désélection du bouton
        masquerBtn(btn_size_50, typePoliceMax == TPoliceMax.tpmNormal ? 2 : 1);

        break;
      }
      case 60 :
      {
        // Désélection du bouton
        masquerBtn(btn_size_60, typePoliceMax == TPoliceMax.tpm60 ? 2 : 1);

        break;
      }
      case 70 :
      {
        // Désélection du bouton
        masquerBtn(btn_size_70, 2);

        break;
      }
    }
  }

  /**
   * pos picks the left, centre or right violet background, any other value falls back to centre,
   * and the text turns pink to mark selection.
   */
  private void selectBtn(Button btn, int pos)
  {
    int idAttrLate;

    switch(pos)
    {
      case 0 : idAttrLate = R.attr.btn_left_violet_dark; break;
      case 1 : idAttrLate = R.attr.btn_center_violet_dark; break;
      case 2 : idAttrLate = R.attr.btn_right_violet_dark; break;
      default: idAttrLate = R.attr.btn_center_violet_dark; break;
    }

    btn.setBackground(miParams.getDrawableFromAttrId(idAttrLate));
    btn.setTextColor(miParams.getColorFromAttrId(R.attr.color_txt_btn_pink));
  }

  /**
   * Grey counterpart of selectBtn, restoring the theme's default text colour.
   */
  private void masquerBtn(Button btn, int pos)
  {
    int idAttrLate;

    switch(pos)
    {
      case 0 : idAttrLate = R.attr.btn_left_grey_dark; break;
      case 1 : idAttrLate = R.attr.btn_center_grey_dark; break;
      case 2 : idAttrLate = R.attr.btn_right_grey_dark; break;
      default: idAttrLate = R.attr.btn_center_grey_dark; break;
    }

    btn.setBackground(miParams.getDrawableFromAttrId(idAttrLate));
    btn.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
  }

  /**
   * input is an input-method id whose part before the slash is a package name; without settings
   * access the user is walked through enabling it, then making it default.
   */
  private void prepareForInstallKeyboardDefault (String input)
  {
    // With system settings access the keyboard is switched directly and no message is shown.
    if (StructFacilotab.isSettingsSystemAccess(mi.getContextInterface(), true))
    {
      mi.getFacilotab().launchSetDefaultKeyboard(input);
    }
    else
    {
      // Not yet enabled: the message's Continue button runs ActionBtnSetEnableKeyboard, which
      // opens the keyboard settings.
      if (!SystemInfos.isKeyboardEnabled(mi.getContextInterface(), input))
      {
        // Récupère le nom de l'application
        String[] splitInputMethod = input.split(Pattern.quote("/"));
        // The app's own package shows the ime_name string; any other package is named through
        // ManagerPackageInfo.getNameApp.
        String nameAPp = splitInputMethod[0] != null && splitInputMethod[0].equals("com.bratator.FacilotabS.market") ? mi.getStringFromId(R.string.ime_name) : ManagerPackageInfo.getNameApp(mi.getContextInterface(), splitInputMethod[0]);

        // Préparation des buttons et des actions
        Map<Integer, Integer> buttons = new HashMap<>();
        Map<Integer, GestionMessage.Function> actions = new HashMap<>();

        buttons.put(R.string.BTN_POS_CENTER, R.string.BTN_CONTINUE);
        actions.put(R.string.BTN_POS_CENTER, new ActionBtnSetEnableKeyboard(input));

        // Only the centre button is defined; the same BTN_POS_CENTER key ties the Continue label
        // to its action.
        miParams.showMessage(null, mi.getFormatString(miParams.getStringFromId(R.string.msg_set_enable_keyboard), nameAPp), buttons, actions, false, false);
      }
      else if (!SystemInfos.isDefaultKeyboard(mi.getContextInterface(), input))
      {
        // Récupère le nom de l'application
        String[] splitInputMethod = input.split(Pattern.quote("/"));
        String nameAPp = splitInputMethod[0] != null && splitInputMethod[0].equals("com.bratator.FacilotabS.market") ? mi.getStringFromId(R.string.ime_name) : ManagerPackageInfo.getNameApp(mi.getContextInterface(), splitInputMethod[0]);

        // Préparation des buttons et des actions
        Map<Integer, Integer> buttons = new HashMap<>();
        Map<Integer, GestionMessage.Function> actions = new HashMap<>();

        buttons.put(R.string.BTN_POS_CENTER, R.string.BTN_CONTINUE);
        actions.put(R.string.BTN_POS_CENTER, new ActionBtnSetDefaultKeyboard(input));

        miParams.showMessage(null, mi.getFormatString(miParams.getStringFromId(R.string.msg_set_default_keyboard), nameAPp), buttons, actions, false, false);

        mi.setDataView(ManagerInterface.TShowView.tsvParameters, new DatasView(ManagerInterface.TypeDataViewGlobal.tdvgRefresh));
      }
    }
  }

  private void selectKeyboard (StructParamsGlobal.TKeyboardPrefs type_keyboard)
  {
    // Checks the box and writes the preference but does not save it; CheckedBoxTouchKeyboard calls
    // setKeyboardPreFile afterwards, while prepareActionView only writes back the stored value.
    switch (type_keyboard)
    {
      case tkpAzerty:
        cb_keyboard_azerty.setChecked(true);
        miParams.getAccountCurrent().getParams().getParamsPerso().setKeyboardPrefs(StructParamsGlobal.TKeyboardPrefs.tkpAzerty);
        break;
      case tkpQwerty:
        cb_keyboard_qwerty.setChecked(true);
        miParams.getAccountCurrent().getParams().getParamsPerso().setKeyboardPrefs(StructParamsGlobal.TKeyboardPrefs.tkpQwerty);
        break;
      case tkpArabic:
        cb_keyboard_arabic.setChecked(true);
        miParams.getAccountCurrent().getParams().getParamsPerso().setKeyboardPrefs(StructParamsGlobal.TKeyboardPrefs.tkpArabic);
        break;
    }
  }

  private void unselectKeyboard (StructParamsGlobal.TKeyboardPrefs type_keyboard)
  {
    // Changes the checkbox only; the stored preference is left as is.
    switch (type_keyboard)
    {
      case tkpAzerty : cb_keyboard_azerty.setChecked(false); break;
      case tkpQwerty : cb_keyboard_qwerty.setChecked(false); break;
      case tkpArabic : cb_keyboard_arabic.setChecked(false); break;
    }
  }

  //----------------------------------------------------
  // Gestion des actions depuis l'interface main
  //----------------------------------------------------
  @Override
  public boolean setDataView(DatasView... datas)
  {
    // The arguments are ignored and the call always reports success.
    return true;
  }

  //----------------------------------------------------
  // Gestion des Handler
  //----------------------------------------------------
  private class RControleActionKeyboard implements Runnable
  {
    /**
     * Target default-keyboard state, set through setValueNeed before each post.
     */
    private boolean activeFacilotab = false;

    @Override
    public void run()
    {
      // Test s'il faut lancer le rafraichissement de la vue
      if (activeFacilotab == SystemInfos.isDefaultKeyboard(mi.getContextInterface(), "com.bratator.FacilotabS.market/com.bratator.keyboardFacilotabS.CDIPSoftKeyboard"))
      {
        prepareInfoKeyboardSelect();
      }
      else
      {
        handler.postDelayed(rControleAction, 1000);
      }
    }

    public void setValueNeed(boolean activeFacilotab)
    {
      this.activeFacilotab = activeFacilotab;
    }
  }

  /**
   * Marks the parameters view for refresh and then rebuilds the current view, so a new text size
   * shows everywhere.
   */
  private class RRefreshParams implements Runnable
  {
    @Override
    public void run()
    {
      // Lance la reconstruction des autres instances d'interface
      mi.setDataView(ManagerInterface.TShowView.tsvParameters, new DatasView(ManagerInterface.TypeDataViewGlobal.tdvgRefresh));

      // Lance la reconstruction de l'interface
      mi.refreshViewCurrent(false);
    }
  }

  //----------------------------------------------------
  // Gestion des listeners
  //----------------------------------------------------
  private class BtnTouchTextSize implements View.OnTouchListener
  {
    /**
     * Also the key used by the size switches, so it must be one of the literal sizes they list.
     */
    private int size;

    private BtnTouchTextSize(int value)
    {
      size = value;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
      // Acts on touch-down and returns true to consume the touch; every other action returns
      // false.
      if (event.getAction() == MotionEvent.ACTION_DOWN)
      {
        try
        {
          // Supprime la selection du précédent bouton
          unselectBtnSize(miParams.getAccountCurrent().getParams().getParamsPerso().getTextSize());

          // Sélection du bouton
          selectBtnSize(size, true);

          // Ajuste l'ensemble des font size du système
          ManagerSystem.setFontSizeSystem(mi.getActivityMain(), size);
        }
        catch (Exception e)
        {
          GestionLog.logError("Error viewParamsTextKeyboard.BtnTouchTextSize.onTouch: " + e.getMessage());
        }

        return true;
      }

      return false;
    }
  }

  private class CheckedBoxFontDMLA implements CompoundButton.OnCheckedChangeListener
  {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
      try
      {
        // The guard also makes the programmatic setChecked from prepareActionView a no-op, so the
        // theme is not reapplied when the screen opens.
        boolean fontActuDMLA = mi.getAccountCurrent().getParams().getParamsPerso().getPolice() == StructParamsGlobal.TPolice.tpDMLA;

        // Si n'est pas identique, ajuste la préférence
        if (isChecked != fontActuDMLA)
        {
          // Ajuste la préférence
          mi.getAccountCurrent().getParams().getParamsPerso().setPolice(isChecked ? StructParamsGlobal.TPolice.tpDMLA : StructParamsGlobal.TPolice.tpDefault);

          // Lance l'actualisation du thème
          mi.getFacilotab().applyNewTheme(mi.getAccountCurrent().getParams().getThemeGlobal(null), true);
        }
      }
      catch (Exception e)
      {
        GestionLog.logError("Error viewParamsTextKeyboard.CheckedBoxFontDMLA.onCheckedChanged: " + e.getMessage());
      }
    }
  }

  private class CheckedBoxFontDFA implements CompoundButton.OnCheckedChangeListener
  {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
      try
      {
        // DMLA and DFA write the same police field, so whichever box changed last decides the
        // stored font.
        boolean fontActuDFA = mi.getAccountCurrent().getParams().getParamsPerso().getPolice() == StructParamsGlobal.TPolice.tpDFA;

        // Si n'est pas identique, ajuste la préférence
        if (isChecked != fontActuDFA)
        {
          // Ajuste la préférence
          mi.getAccountCurrent().getParams().getParamsPerso().setPolice(isChecked ? StructParamsGlobal.TPolice.tpDFA : StructParamsGlobal.TPolice.tpDefault);

          // Lance l'actualisation du thème
          mi.getFacilotab().applyNewTheme(mi.getAccountCurrent().getParams().getThemeGlobal(null), true);
        }
      }
      catch (Exception e)
      {
        GestionLog.logError("Error viewParamsTextKeyboard.CheckedBoxFontDFA.onCheckedChanged: " + e.getMessage());
      }
    }
  }

  private class CheckedBoxTouchKeyboard implements View.OnTouchListener
  {
    private StructParamsGlobal.TKeyboardPrefs type_keyboard;

    private CheckedBoxTouchKeyboard(StructParamsGlobal.TKeyboardPrefs type_keyboard)
    {
      this.type_keyboard = type_keyboard;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
      if (event.getAction() == MotionEvent.ACTION_DOWN)
      {
        try
        {
          // Si le clavier n'est pas déjà celui ci
          if (miParams.getAccountCurrent().getParams().getParamsPerso().getKeyboardPrefs() != type_keyboard)
          {
            // Supprime la selection du clavier actuel
            unselectKeyboard(miParams.getAccountCurrent().getParams().getParamsPerso().getKeyboardPrefs());

            // Ajuste le clavier
            selectKeyboard(type_keyboard);

            // Sauvegarde la préférence
            miParams.getAccountCurrent().getParams().getParamsPerso().setKeyboardPreFile();
          }
        }
        catch (Exception e)
        {
          GestionLog.logError("viewParamsTextKeyboard.CheckedBoxTouchKeyboard.onTouch: " + e.getMessage());
        }

        return true;
      }

      return false;
    }
  }

  private class CheckedBoxKeyboardAbcd implements CompoundButton.OnCheckedChangeListener
  {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
      try
      {
        // Ajuste la préférence
        miParams.getAccountCurrent().getParams().getParamsPerso().setKeyboardComplexe(isChecked ? StructParamsGlobal.TKeyboardComplexe.tkcSimple : StructParamsGlobal.TKeyboardComplexe.tkcNormal);
      }
      catch (Exception e)
      {
        GestionLog.logError("Error viewParamsTextKeyboard.CheckedBoxKeyboardAbcd.onCheckedChanged: " + e.getMessage());
      }
    }
  }

  private class CheckedBoxKeyboardActivated implements CompoundButton.OnCheckedChangeListener
  {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
      try
      {
        // True when the app's own keyboard component is the system default input method.
        boolean utilFacilotab = SystemInfos.isDefaultKeyboard(mi.getContextInterface(), "com.bratator.FacilotabS.market/com.bratator.keyboardFacilotabS.CDIPSoftKeyboard");

        // prepareInfoKeyboardSelect calls setChecked with the real system state, which fires this
        // listener again; the comparison turns that call into a no-op.
        if (isChecked != utilFacilotab)
        {
          // Prépare l'action pour lancer le rafraichissement de la vue
          rControleAction.setValueNeed(isChecked);
          handler.removeCallbacks(rControleAction);
          handler.postDelayed(rControleAction, 200);

          if (isChecked)
          {
            prepareForInstallKeyboardDefault("com.bratator.FacilotabS.market/com.bratator.keyboardFacilotabS.CDIPSoftKeyboard");
          }
          else
          {

            // To turn the app keyboard off, the first enabled entry that is neither it nor
            // contains "voice" is offered instead, e.g. entries for the app keyboard, a voice
            // input and another keyboard select that last one; with a single entry the checkbox is
            // hidden.
            String[] split = SystemInfos.getKeyboardEnabled(mi.getContextInterface()).split(Pattern.quote(":"));
            if (split.length > 1)
            {
              for (String aSplit : split)
              {
                if (!aSplit.equals("com.bratator.FacilotabS.market/com.bratator.keyboardFacilotabS.CDIPSoftKeyboard")
                    && !aSplit.contains("voice"))
                {
                  prepareForInstallKeyboardDefault(aSplit);
                  break;
                }
              }
            }
            else
            {
              cb_active_keyboard.setVisibility(View.GONE);
            }
          }

          // Without direct access the user must finish in system settings, so the checkbox is
          // resynced at once to the real state and the poll updates it once the system changes.
          if (!StructFacilotab.isSettingsSystemAccess(mi.getContextInterface(), true))
          {
            prepareInfoKeyboardSelect();
          }
        }
      }
      catch (Exception e)
      {
        GestionLog.logError("Error viewParamsTextKeyboard.CheckedBoxKeyboardAbcd.onCheckedChanged: " + e.getMessage());
      }
    }
  }

  private class BtnTouchInstallLanguage implements View.OnTouchListener
  {
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
      if (event.getAction() == MotionEvent.ACTION_DOWN)
      {
        try
        {
          // When launchInstallLanguageSpeek returns false, the system input-method and language
          // settings screen is opened by explicit class name.
          if (!ManagerPackageInfo.launchInstallLanguageSpeek(mi.getContextInterface()))
          {
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.setClassName("com.android.settings", "com.android.settings.Settings$InputMethodAndLanguageSettingsActivity");
            mi.getContextInterface().startActivity(i);
          }
        }
        catch (Exception e)
        {
          GestionLog.logError("Error viewParamsTextKeyboard.BtnTouchTextSize.onTouch: " + e.getMessage());
        }

        return true;
      }

      return false;
    }
  }

  private class BtnTouchGoTalkBack implements View.OnTouchListener
  {
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
      if (event.getAction() == MotionEvent.ACTION_DOWN)
      {
        try
        {
          // Lance les paramètres si possibles
          ManagerPackageInfo.launchSetting(ManagerPackageInfo.TSettings.tsAccessibility, mi.getContextInterface(), mi.getManagerAnalytics());
        }
        catch (Exception e)
        {
          GestionLog.logError("Error viewParamsTextKeyboard.BtnTouchTextSize.onTouch: " + e.getMessage());
        }

        return true;
      }

      return false;
    }
  }

  //----------------------------------------------------
  // Exécution des actions des boutons de message
  //----------------------------------------------------
  private class ActionBtnSetEnableKeyboard implements GestionMessage.Function
  {
    /**
     * The input-method id chosen when the message was built.
     */
    private String input = null;

    public ActionBtnSetEnableKeyboard(String input)
    {
      this.input = input;
    }

    @Override
    public void runFunction()
    {
      // Access is checked again when the button is pressed, since it may differ from when the
      // message was shown.
      if (StructFacilotab.isSettingsSystemAccess(mi.getContextInterface(), true))
      {
        mi.getFacilotab().launchSetDefaultKeyboard(input);
      }
      else
      {
        // Lance les paramètres si possibles
        ManagerPackageInfo.launchSetting(ManagerPackageInfo.TSettings.tsKeyboard, mi.getContextInterface(), mi.getManagerAnalytics());
      }
    }
  }

  private class ActionBtnSetDefaultKeyboard implements GestionMessage.Function
  {
    private String input = null;
    /**
     * Its own Handler, so hideView, which clears only rControleAction on the view's handler, does
     * not cancel this delayed launch.
     */
    private Handler handler = new Handler();

    public ActionBtnSetDefaultKeyboard(String input)
    {
      this.input = input;
    }

    @Override
    public void runFunction()
    {
      if (StructFacilotab.isSettingsSystemAccess(mi.getContextInterface(), true))
      {
        mi.getFacilotab().launchSetDefaultKeyboard(input);
      }
      else
      {
        // Lance les paramètres si possibles
        handler.postDelayed(new Runnable()
        {
          @Override
          public void run()
          {
            ManagerPackageInfo.launchSetting(ManagerPackageInfo.TSettings.tsKeyBoardDefault, mi.getContextInterface(), mi.getManagerAnalytics());
          }
        }, 500);
      }
    }
  }

}
