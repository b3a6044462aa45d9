/*
 * Decides whether a news-update entry still needs its feature action for the current account, and
 * carries that action out. needAction combines isActionActive, which checks whether the feature is
 * already present, with canAddAction, which checks whether there is room or permission.
 * launchAction then dispatches on the entry's TNewsUpdate type: it adds a home shortcut, opens the
 * parameters view, or switches on a per-account setting. Shortcut checks load the account's
 * shortcut list from GestionDatasShortcut each time they run, and every action reports a boolean
 * result, with exceptions printed and turned into false.
 */
package com.bratator.FacilotabS.util.NewsUpdate;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.gestionViews.InterfaceViews;
import com.bratator.FacilotabS.gestionViews.ManagerInterface;
import com.bratator.FacilotabS.gestionViews.ViewParameters;
import com.bratator.FacilotabS.util.Shortcut.GestionDatasShortcut;
import com.bratator.FacilotabS.util.Shortcut.StructShortcut;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.FacilotabS.util.parametres.StructParamsGlobal;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionMessage;

import java.util.HashMap;
import java.util.List;

public class ManageNewsUpdate {
    /**
     * Action types stored as integers; value is the stored code, and getInstance maps a code back
     * to its constant.
     */
    public enum TNewsUpdate{
        tnuNull(0),
        tnuContacts(1),
        tnuNewsInfo(2),
        tnuNotification(3),
        tnuMessageVocal(4),
        tnuTranslateWeb(5);

        final int value;

        TNewsUpdate(int value) { this.value=value; }

        public int ToInt() { return value; }

        /**
         * Any code outside 1 to 5, including 0 and negative values, maps to tnuNull, for which
         * launchAction, canAddAction and isActionActive all return false.
         */
        public static TNewsUpdate getInstance(int value) {
            TNewsUpdate result = TNewsUpdate.tnuNull;
            switch (value) {
                case 1:
                    result = TNewsUpdate.tnuContacts;
                    break;
                case 2:
                    result = TNewsUpdate.tnuNewsInfo;
                    break;
                case 3:
                    result = TNewsUpdate.tnuNotification;
                    break;
                case 4:
                    result = TNewsUpdate.tnuMessageVocal;
                    break;
                case 5:
                    result = TNewsUpdate.tnuTranslateWeb;
                    break;
            }
            return result;
        }
    }

    /**
     * True only when the feature is not yet active and an action is allowed; e.g. a tnuContacts
     * entry for an account with no tsContactsF shortcut and 5 shortcuts in total needs action.
     */
    public static boolean needAction(StructNewsUpdate newsUpdate, ManagerInterface manager){
        return !isActionActive(newsUpdate, manager.getAccountCurrent()) && canAddAction(newsUpdate, manager);
    }

    /**
     * Returns false for tnuNull. For the shortcut types it also returns false when the limit is
     * reached, because the edit-shortcut dialog is shown instead of adding anything.
     */
    public static boolean launchAction(StructNewsUpdate newsUpdate, ManagerInterface manager){
        boolean isSuccess = false;
        switch (newsUpdate.getTypeAction()){
            case tnuContacts: isSuccess = addShortcutContact(manager); break;
            case tnuNewsInfo: isSuccess = addShortcutNewsInfo(manager); break;
            case tnuNotification: isSuccess = configureNotification(manager); break;
            case tnuMessageVocal: isSuccess = configureMessageVocal(manager); break;
            case tnuTranslateWeb: isSuccess = configureTranslateWeb(manager); break;
            default: break;
        }
        return isSuccess;
    }

    /**
     * Only the two shortcut types are limited; the settings-based types are always allowed, and
     * tnuNull is never allowed.
     */
    private static boolean canAddAction(StructNewsUpdate newsUpdate, ManagerInterface manager){
        boolean canAddAction = false;
        switch (newsUpdate.getTypeAction()){
            case tnuContacts:
            case tnuNewsInfo: canAddAction = canAddShortcut(manager); break;
            case tnuNotification:
            case tnuMessageVocal:
            case tnuTranslateWeb:
                canAddAction = true; break;
            default: break;
        }
        return canAddAction;
    }

    /**
     * Takes the account directly rather than the manager, so it can be called without a
     * ManagerInterface.
     */
    public static boolean isActionActive(StructNewsUpdate newsUpdate, StructAccount account){
        boolean isActionActive = false;
        switch (newsUpdate.getTypeAction()){
            case tnuContacts: isActionActive = hasShortcutContact(account); break;
            case tnuNewsInfo: isActionActive = hasShortcutNewsInfo(account); break;
            case tnuNotification: isActionActive = !hasAnyConfigurationNotification(account); break;
            case tnuMessageVocal: isActionActive = hasMessageVocal(account); break;
            case tnuTranslateWeb: isActionActive = hasTranslateWeb(account); break;
            default: break;
        }
        return isActionActive;
    }

    /**
     * Returns a string resource id: the shortcut types get the shortcut-added message, and every
     * other type, tnuNull included, gets the function-activated message.
     */
    public static int getTextActivated(StructNewsUpdate newsUpdate){
        int textActivated;
        switch (newsUpdate.getTypeAction()){
            case tnuContacts:
            case tnuNewsInfo: textActivated = R.string.txt_msg_shortcut_added; break;
            default: textActivated = R.string.txt_msg_function_activated; break;
        }
        return textActivated;
    }

    private static boolean hasAnyConfigurationNotification(StructAccount account) {
        boolean hasAnyConfig = false;
        StructParamsGlobal.StructParamsPerso params = account.getParams().getParamsPerso();

        // The flag is set only when the resume and system notifications are both off, the ringtone
        // mode is tmafNone and the important-package list is empty; any one setting enabled leaves
        // it false.
        if(!params.isShowResumeNotification() &&
                !params.isShowSystemNotification() &&
                params.gettPlayRingtone() == StructParamsGlobal.TModeActionFavorisWeb.tmafNone &&
                params.getListPackageNameNotificationImportant().size() == 0)
            hasAnyConfig = true;

        return hasAnyConfig;
    }

    private static boolean hasShortcutContact(StructAccount account) {
        boolean hasShortcutContact = false;
        GestionDatasShortcut gestionDatasShortcuts = account.getGestionDatasShortcuts(null);
        // The list is loaded before it is read, passing the account's ephemeris setting through to
        // the load.
        gestionDatasShortcuts.loadListShortcuts(false, null, account.getParams().getParamsPerso().isShowEphemeris());
        List<StructShortcut> list = gestionDatasShortcuts.getListShortcut();

        // Stops at the first tsContactsF match; an empty list yields false.
        for (StructShortcut shortcut : list) {
            if(shortcut.getTypeShortcut() == StructShortcut.TShortcut.tsContactsF){
                hasShortcutContact = true;
                break;
            }
        }

        return hasShortcutContact;
    }

    private static boolean hasShortcutNewsInfo(StructAccount account) {
        boolean hasShortcutInfo = false;
        GestionDatasShortcut gestionDatasShortcuts = account.getGestionDatasShortcuts(null);
        gestionDatasShortcuts.loadListShortcuts(false, null, account.getParams().getParamsPerso().isShowEphemeris());
        List<StructShortcut> list = gestionDatasShortcuts.getListShortcut();

        // Same scan as for contacts, matching tsInformationF instead.
        for (StructShortcut shortcut : list) {
            if(shortcut.getTypeShortcut() == StructShortcut.TShortcut.tsInformationF){
                hasShortcutInfo = true;
                break;
            }
        }

        return hasShortcutInfo;
    }

    private static boolean hasMessageVocal(StructAccount account) {
        // A null account yields false instead of throwing.
        return account != null && account.getParams().getParamsPerso().isAccessRecordMessage();
    }

    private static boolean hasTranslateWeb(StructAccount account) {
        return account != null && account.getParams().getParamsPerso().isAccessTranslateWebPage();
    }

    private static boolean canAddShortcut(ManagerInterface manager){
        boolean canAddShortcut = false;

        GestionDatasShortcut gestionDatasShortcuts = manager.getAccountCurrent().getGestionDatasShortcuts(null);
        gestionDatasShortcuts.loadListShortcuts(false, null, manager.getAccountCurrent().getParams().getParamsPerso().isShowEphemeris());
        List<StructShortcut> list = gestionDatasShortcuts.getListShortcut();

        // Adding is allowed with fewer than 12 shortcuts, or with 12 or more if the account needs
        // no parameters password; e.g. 12 shortcuts with a password required gives false.
        if(list.size() < 12 || !manager.needPasswordParams(manager.getAccountCurrent(), false)){
            canAddShortcut = true;
        }

        return canAddShortcut;
    }

    private static boolean addShortcutContact(ManagerInterface manager) {
        return addShortcut(manager, StructShortcut.TShortcut.tsContactsF, R.string.txt_btn_home_contact);
    }

    private static boolean addShortcutNewsInfo(ManagerInterface manager) {
        return addShortcut(manager, StructShortcut.TShortcut.tsInformationF, R.string.txt_btn_home_information);
    }

    private static boolean configureNotification(ManagerInterface manager){
        boolean isSuccess = false;
        try {
            // Opens the parameters view in notifications-only mode with full access and a back
            // button. Success means only that showView did not throw.
            manager.showView(ManagerInterface.TShowView.tsvParameters,
                    new InterfaceViews.DatasView[] { new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipInitType, new Object[] {ViewParameters.TIntiParams.tipNotificationsOnly, true}),
                            new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipAcces, new Object[] {ViewParameters.TAccess.taAll, true}),
                            new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipShowBtnBack, new Object[] {true, true}) });
            isSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    private static boolean configureMessageVocal(ManagerInterface manager){
        boolean isSuccess = false;
        StructParamsGlobal.StructParamsPerso params;
        try {
            params = manager.getAccountCurrent().getParams().getParamsPerso();
            // Only sets the flag on the account's settings object; no save call follows in this
            // method.
            params.setAccessRecordMessage(true);
            isSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    private static boolean configureTranslateWeb(ManagerInterface manager){
        boolean isSuccess = false;
        StructParamsGlobal.StructParamsPerso params;
        try {
            params = manager.getAccountCurrent().getParams().getParamsPerso();
            // Same pattern as configureMessageVocal, for the web-page translation access flag.
            params.setAccessTranslateWebPage(true);
            isSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * When the list already holds maxShortcut entries or more and maxShortcut is not -1, it shows
     * a yes/no dialog offering to edit shortcuts and returns false. A maxShortcut of -1 skips that
     * check, so the new shortcut is always appended after the last one.
     */
    private static boolean addShortcut(ManagerInterface manager, StructShortcut.TShortcut tShortcut, int idLibelle){
        boolean isSuccess = false;

        GestionDatasShortcut gestionDatasShortcuts = manager.getAccountCurrent().getGestionDatasShortcuts(null);
        gestionDatasShortcuts.loadListShortcuts(false, null, manager.getAccountCurrent().getParams().getParamsPerso().isShowEphemeris());
        List<StructShortcut> list = gestionDatasShortcuts.getListShortcut();

        int maxShortcut = manager.getAccountCurrent().getMaxShortcut();

        if(list.size() >= maxShortcut && maxShortcut != -1){
            try {
                // Button positions map to labels: left shows No and right shows Yes. Only the
                // right button gets a click action.
                HashMap<Integer, Integer> btnText = new HashMap<>();
                btnText.put(R.string.BTN_POS_LEFT, R.string.BTN_NO);
                btnText.put(R.string.BTN_POS_RIGHT, R.string.BTN_YES);

                HashMap<Integer, GestionMessage.Function> listeActionClick = new HashMap<>();
                listeActionClick.put(R.string.BTN_POS_RIGHT, new ActionEditShortcut(manager));

                manager.showMessage(null, manager.getStringFromId(R.string.txt_msg_want_edit_shortcut), btnText, listeActionClick, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            StructShortcut shortcut = new StructShortcut();
            shortcut.setTypeShortcut(tShortcut);
            int ordre = 0;
            // The new order is one past the last element's order, e.g. a last ordre of 4 gives 5;
            // an empty list starts at 0.
            if(list.size() != 0){
                ordre = list.get(list.size() - 1).getOrdre() + 1;
            }

            shortcut.setOrdre(ordre);

            shortcut.setDateEdit(GestionDate.getTimeToday());
            // The label comes from the given string resource, resolved through the interface
            // context.
            shortcut.setLibelle(manager.getContextInterface().getString(idLibelle));

            // Success depends solely on the data layer accepting the shortcut.
            if(gestionDatasShortcuts.addShortcut(shortcut, true, null)){
                isSuccess = true;
            }
        }
        return isSuccess;
    }

    /**
     * Click action for the Yes button. It opens the parameters view in shortcut-only mode with
     * full access and a back button, printing any exception rather than passing it on.
     */
    private static class ActionEditShortcut implements GestionMessage.Function {

        private final ManagerInterface manager;

        public ActionEditShortcut(ManagerInterface manager){
            this.manager = manager;
        }

        @Override
        public void runFunction() {
            try {
                manager.showView(ManagerInterface.TShowView.tsvParameters,
                        new InterfaceViews.DatasView[] { new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipInitType, new Object[]{ViewParameters.TIntiParams.tipShortcutOnly, true}),
                                new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipAcces, new Object[]{ViewParameters.TAccess.taAll, true}),
                                new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipShowBtnBack, new Object[] {true, true})});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
