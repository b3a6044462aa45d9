/*
 * Drives the settings screen where the user arranges the current account's shortcuts: adding,
 * editing, removing and reordering them. prepareInteraction must run first; it binds the layout
 * widgets and builds a GestionShortcut in selection mode over the item container.
 * prepareActionView then rebuilds the shortcut row from the account's settings and resets the
 * selection and the buttons. Touching a shortcut reports it through OnActionShortcutEdit, which
 * stores it in shortcutCurrent and shows the buttons that fit it. The move, remove and edit
 * handlers act on that shared selection and reload the row, while adding and editing hand off to
 * the shortcut-selection view.
 */
package com.bratator.FacilotabS.gestionViews;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.Shortcut.GestionDatasShortcut;
import com.bratator.FacilotabS.util.Shortcut.GestionShortcut;
import com.bratator.FacilotabS.util.Shortcut.StructShortcut;
import com.bratator.utils.GestionLog;

public class ViewParamsShortcutEdit implements InterfaceViews {
    Context ctx ;
    private ManagerInterface miParamsShortcut;
    private View viewParamsShortcut = null;
    private GestionShortcut gestionShortcut = null;
    private LinearLayout ll_content_items = null;
    private Button btn_add_shortcut = null;
    private Button btn_edit_shortcut = null;
    private ImageButton btn_remove_shortcut = null;
    private TextView tv_info_shortcut = null;
    private TextView tv_infos_any_shortcut = null;
    private TextView tv_infos_edit_shortcut = null;
    private Button btn_move_left = null;
    private Button btn_move_right = null;
    /**
     * Shortcut last touched in the row. prepareActionView sets it to null, and it stays null until
     * the user touches a shortcut. The move, remove and edit handlers all act on it.
     */
    private StructShortcut shortcutCurrent = null;
    /**
     * Load callback created once in prepareInteraction and passed to the loadFavoris and
     * getNbItems calls, so every reload reports back to the same object.
     */
    private OnChangeInfoPrepare ocip = null;
    /**
     * Becomes true only once prepareInteraction has bound every widget without throwing; that
     * method returns this value.
     */
    private boolean interactionLoaded = false;
    public ViewParamsShortcutEdit(ManagerInterface miParamsShortcut){
        this.miParamsShortcut = miParamsShortcut ;
    }
    @Override
    public boolean hasInteractionLoaded() {
        return interactionLoaded;
    }
    @Override
    public boolean prepareInteraction() {
        try {
            // The widget lookups below all depend on this view. If any lookup or cast throws,
            // interactionLoaded stays false and the exception is only logged.
            this.viewParamsShortcut = this.miParamsShortcut.getView(ManagerInterface.TShowView.tsvParamsShortcutEdit);
            this.ll_content_items = (LinearLayout) this.viewParamsShortcut.findViewById(R.id.ll_btns_shortcut);
            this.btn_add_shortcut = (Button) this.viewParamsShortcut.findViewById(R.id.btn_add_shortcut);
            this.btn_edit_shortcut = (Button) this.viewParamsShortcut.findViewById(R.id.btn_edit_shortcut);
            this.btn_remove_shortcut = (ImageButton) this.viewParamsShortcut.findViewById(R.id.btn_remove_shortcut);
            this.btn_move_left = (Button) this.viewParamsShortcut.findViewById(R.id.btn_move_left);
            this.btn_move_left.setOnTouchListener(new OnTouchBtnMoveLeft());
            this.btn_move_right = (Button) this.viewParamsShortcut.findViewById(R.id.btn_move_right);
            this.btn_move_right.setOnTouchListener(new OnTouchBtnMoveRight());
            this.btn_add_shortcut.setOnTouchListener(new OnTOuchBtnAdd());
            this.btn_edit_shortcut.setOnTouchListener(new OnTOuchBtnEdit());
            this.btn_remove_shortcut.setOnTouchListener(new OnTOuchBtnRemove());
            this.tv_info_shortcut = (TextView) this.viewParamsShortcut.findViewById(R.id.tv_info_shortcut);
            this.tv_infos_any_shortcut = (TextView) this.viewParamsShortcut.findViewById(R.id.tv_infos_any_shortcut);
            this.tv_infos_edit_shortcut = (TextView) this.viewParamsShortcut.findViewById(R.id.tv_info_edit_shortcut);
            this.ocip = new OnChangeInfoPrepare();
            // ocip has to exist before this line because it is handed to the constructor. The
            // shortcut buttons are built inside ll_content_items.
            this.gestionShortcut = new GestionShortcut(GestionShortcut.TTouchShortcut.ttsSelection, this.miParamsShortcut.getActivityMain(), ll_content_items, this.miParamsShortcut, ocip);
            this.gestionShortcut.setOnActionShortcut(new OnActionShortcutEdit());
            interactionLoaded = true;
            onChangeInterfaceParams();
        } catch (Exception e){
            GestionLog.logError("Error ViewParamsShortcutEdit.prepareInteraction : " + e.getMessage());
        }
        return interactionLoaded;
    }

    @Override
    public boolean prepareActionView() {
        try {
            this.tv_info_shortcut.setText(this.miParamsShortcut.getFormatString(this.miParamsShortcut.getStringFromId(R.string.txt_info_shortcut),12));
            // Caps the text size for this screen at 34. For example, a personal size of 50 gives
            // 34, while a size of 20 stays 20.
            this.gestionShortcut.setSizeText(Math.min(this.miParamsShortcut.getAccountCurrent().getParams().getParamsPerso().getTextSize(), 34));
            // The last argument is false whenever the ephemeris is shown; otherwise it is true
            // only for a text size under 60. With no ephemeris, a size of 40 gives true and a size
            // of 60 gives false.
            this.gestionShortcut.loadFavoris(this.ocip,true,this.miParamsShortcut.getAccountCurrent().getParams().getParamsPerso().isShowEphemeris() ? false : this.miParamsShortcut.getAccountCurrent().getParams().getParamsPerso().getTextSize() < 60);
            // Each refresh resets the selection in the row and in shortcutCurrent, which matches
            // the remove and move buttons that are hidden further down.
            this.gestionShortcut.setSelected(null);
            this.shortcutCurrent = null ;
            // Exactly one of the two hints is shown: the empty-list hint when there are no items,
            // and the edit hint otherwise.
            this.tv_infos_any_shortcut.setVisibility(this.gestionShortcut.getNbItems(this.ocip) == 0 ? View.VISIBLE : View.GONE);
            this.tv_infos_edit_shortcut.setVisibility(this.gestionShortcut.getNbItems(this.ocip) == 0 ? View.GONE : View.VISIBLE);
            // Add is hidden once the count reaches the maximum. getNbMaxItems receives true when
            // the ephemeris is hidden and false when it is shown, so the limit follows that
            // setting.
            this.btn_add_shortcut.setVisibility(this.gestionShortcut.getNbItems(this.ocip) >= GestionShortcut.getNbMaxItems(this.miParamsShortcut.getAccountCurrent().getParams().getParamsPerso().isShowEphemeris() ? false : true) ? View.INVISIBLE : View.VISIBLE);
            if (this.gestionShortcut.getNbItems(this.ocip) == 0){
                // No shortcut yet: the edit button offers to restore the default shortcuts
                this.btn_edit_shortcut.setVisibility(View.VISIBLE);
                this.btn_edit_shortcut.setText(this.miParamsShortcut.getStringFromId(R.string.BTN_SHORTCUT_DEFAULT));
            } else {
                // With items present, edit stays hidden until a shortcut is touched.
                this.btn_edit_shortcut.setVisibility(View.INVISIBLE);
            }
            // Remove and the move arrows only apply to a selected shortcut, and none is selected
            // after a refresh.
            this.btn_remove_shortcut.setVisibility(View.INVISIBLE);
            this.btn_move_left.setVisibility(View.INVISIBLE);
            this.btn_move_right.setVisibility(View.INVISIBLE);
        } catch (Exception e){
            GestionLog.logError("Error ViewParamsShortcutEdit.prepareActionView : " + e.getMessage());
        }
        return true;
    }

    @Override
    public void hideView() {

    }

    @Override
    public void onChangeLanguage() {
        // Reloads the static labels from resource ids so they follow the current locale.
        this.tv_infos_any_shortcut.setText(R.string.txt_info_any_shortcut);
        this.tv_infos_edit_shortcut.setText(R.string.txt_info_edit_shortcut);
        this.btn_add_shortcut.setText(R.string.btn_add_shortcut);
        this.btn_edit_shortcut.setText(R.string.btn_edit_shortcut);
        this.btn_move_left.setText(R.string.btn_move_left);
        this.btn_move_right.setText(R.string.btn_move_right);
    }

    @Override
    public void onChangeInterfaceParams() {
        if (hasInteractionLoaded()){
        }
    }

    @Override
    public boolean setDataView(DatasView... datasViews) {
        return true;
    }

    /**
     * Load-finished callback. It acts only when a load was cancelled, starting loadFavoris again
     * with the same ephemeris and text-size rule as prepareActionView.
     */
    private class OnChangeInfoPrepare implements GestionDatasShortcut.OnPrepareDataObj{
        @Override
        public void OnTerminateLoadDataObj(boolean loadCanceled) {
            if (loadCanceled){
                gestionShortcut.loadFavoris(ocip, miParamsShortcut.getAccountCurrent().getParams().getParamsPerso().isShowEphemeris() ? false : miParamsShortcut.getAccountCurrent().getParams().getParamsPerso().getTextSize() < 60);
            }
        }
    }
    /**
     * Acts only on ACTION_DOWN and consumes that event; any other action returns false so it
     * passes on.
     */
    private class OnTouchBtnMoveLeft implements View.OnTouchListener{
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            try {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                    // The row is reloaded only when the data layer reports that the move happened.
                    // The same shortcut is then selected again after the reload, and both arrows
                    // are recomputed for its new position.
                    if (gestionShortcut.getGestionDatasShortcut(null).moveToLeft(shortcutCurrent, null)){
                        // Same rule as in prepareActionView, written as not-ephemeris and size
                        // under 60.
                        gestionShortcut.loadFavoris(ocip, !miParamsShortcut.getAccountCurrent().getParams().getParamsPerso().isShowEphemeris() && miParamsShortcut.getAccountCurrent().getParams().getParamsPerso().getTextSize() < 60);
                        gestionShortcut.setSelected(shortcutCurrent);
                        btn_move_left.setVisibility(gestionShortcut.canMoveLeft(shortcutCurrent) ? View.VISIBLE : View.INVISIBLE);
                        btn_move_right.setVisibility(gestionShortcut.canMoveRight(shortcutCurrent) ? View.VISIBLE : View.INVISIBLE);
                    }
                    return true;
                }
            } catch (Exception e){
                GestionLog.logError("error OnTouchBtnMoveLeft.onTouch : " + e.getMessage());
            }
            return false;
        }
    }
    /**
     * Mirror of OnTouchBtnMoveLeft that uses moveToRight, with the same reload, reselection and
     * arrow update.
     */
    private class OnTouchBtnMoveRight implements View.OnTouchListener{
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            try {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                    if (gestionShortcut.getGestionDatasShortcut(null).moveToRight(shortcutCurrent, null)){
                        gestionShortcut.loadFavoris(ocip, !miParamsShortcut.getAccountCurrent().getParams().getParamsPerso().isShowEphemeris() && miParamsShortcut.getAccountCurrent().getParams().getParamsPerso().getTextSize() < 60);
                        gestionShortcut.setSelected(shortcutCurrent);
                        btn_move_left.setVisibility(gestionShortcut.canMoveLeft(shortcutCurrent) ? View.VISIBLE : View.INVISIBLE);
                        btn_move_right.setVisibility(gestionShortcut.canMoveRight(shortcutCurrent) ? View.VISIBLE : View.INVISIBLE);
                    }
                    return true;
                }
            } catch (Exception e){
                GestionLog.logError("error OnTouchBtnMoveRight.onTouch : " + e.getMessage());
            }
            return false;
        }
    }
    /**
     * Deletes shortcutCurrent and, on success, refreshes the whole screen, which also clears the
     * selection.
     */
    private class OnTOuchBtnRemove implements View.OnTouchListener{
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                if (gestionShortcut.getGestionDatasShortcut(ocip).deleteShortcut(shortcutCurrent, true, null)){
                    // This type check must come before prepareActionView, because that call sets
                    // shortcutCurrent to null. Deleting an application shortcut also rebuilds the
                    // account's media filter.
                    if (shortcutCurrent.getTypeShortcut() == StructShortcut.TShortcut.tsApp){
                        miParamsShortcut.getAccountCurrent().initFiltreMedia(miParamsShortcut.getFacilotab());
                    }
                    prepareActionView();
                }
                return true;
            }
            return false;
        }
    }
    private class OnTOuchBtnEdit implements View.OnTouchListener{
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            try {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                    // Three cases. With an empty list, the button restores the account's default
                    // shortcuts and refreshes. With a selection, it opens the selection view
                    // loaded with that shortcut. With neither, it just hides itself.
                    if (gestionShortcut.getNbItems(ocip) == 0){
                        miParamsShortcut.getAccountCurrent().setDefaultShortcut();
                        prepareActionView();
                    } else if (shortcutCurrent != null){
                        miParamsShortcut.showView(ManagerInterface.TShowView.tsvParamsShortcutSelect, new DatasView(ViewParamsShortcutSelect.TDatasView.tdvSetSelect, shortcutCurrent));
                    } else {
                        btn_edit_shortcut.setVisibility(View.INVISIBLE);
                    }
                    return true;
                }
            } catch (Exception e){
                GestionLog.logError("error OnTOuchBtnEdit.onTouch : " + e.getMessage());
            }
            return false;
        }
    }
    private class OnTOuchBtnAdd implements View.OnTouchListener{
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            try {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                    // The limit is checked again at touch time. If the row is already full, the
                    // screen is refreshed instead, which hides the add button.
                    if (gestionShortcut.getNbItems(ocip) < GestionShortcut.getNbMaxItems(miParamsShortcut.getAccountCurrent().getParams().getParamsPerso().isShowEphemeris() ? false : true)){
                        // Unlike edit, the DatasView carries no shortcut here.
                        miParamsShortcut.showView(ManagerInterface.TShowView.tsvParamsShortcutSelect, new DatasView(ViewParamsShortcutSelect.TDatasView.tdvSetSelect));
                    } else {
                        prepareActionView();
                    }
                    return true;
                }
            } catch (Exception e){
                GestionLog.logError("error OnTOuchBtnAdd.onTouch : " + e.getMessage());
            }
            return false;
        }
    }
    private class OnActionShortcutEdit implements GestionShortcut.OnActionShortcut{
        @Override
        public void OnTouch(StructShortcut shortcutSelected) {
            shortcutCurrent = shortcutSelected ;
            // Shortcuts of a forced type can be neither edited nor removed, so both buttons stay
            // hidden for them. The edit label is reset because prepareActionView may have left the
            // restore-defaults text on it.
            btn_edit_shortcut.setVisibility(shortcutCurrent.getTypeShortcut().isForced() ? View.INVISIBLE : View.VISIBLE);
            btn_edit_shortcut.setText(miParamsShortcut.getStringFromId(R.string.btn_edit_shortcut));
            btn_remove_shortcut.setVisibility(shortcutCurrent.getTypeShortcut().isForced() ? View.INVISIBLE : View.VISIBLE);
            // Arrows are shown only where GestionShortcut allows the selected shortcut to move.
            btn_move_left.setVisibility(gestionShortcut.canMoveLeft(shortcutCurrent) ? View.VISIBLE : View.INVISIBLE);
            btn_move_right.setVisibility(gestionShortcut.canMoveRight(shortcutCurrent) ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
