/*
 * Shows the current account's web favorites as a two-column list and lets the user open folders,
 * go back out of them, and add, edit, delete or reorder entries. prepareInteraction binds the
 * widgets, builds the adapter and the GestionList, and attaches one touch listener per button.
 * prepareActionView then fetches the account's favorites manager and loads the list, or shows an
 * information message with the list and buttons hidden. listCurrent (the displayed items),
 * favParent (the open folder) and the selection held by gl are shared by every handler. Each
 * handler changes listCurrent, persists the change through gfw, reloads gl and then refreshes the
 * buttons with prepareInterface.
 */
package com.bratator.FacilotabS.gestionViews;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.GestionList;
import com.bratator.FacilotabS.util.StructItem;
import com.bratator.utils.FavorisWeb.GestionFavoriWeb;
import com.bratator.utils.FavorisWeb.StructFavoriWeb;
import com.bratator.utils.GestionLog;

import java.util.ArrayList;
import java.util.List;

public class ViewParamsWebFavoris implements InterfaceViews {

    public enum TStatusFav {tsfAjouter, tsfModifier}

    private Context ctx = null;

    private View viewParamsFavoris = null;
    private Button btn_add = null;
    private Button btn_edit = null;
    private Button btn_move_top = null;
    private Button btn_move_low = null;
    private Button btn_delete = null;
    private ImageButton ib_up = null;
    private ImageButton ib_down = null;
    private ListView lv_left_favori = null;
    private ListView lv_right_favori = null;
    private TextView tv_infos_any = null;
    private LinearLayout ll_apps_base = null;

    private CustomArrayAdapterParamsFavori cam = null;
    /**
     * Items shown in the two list views, kept in the same order as the favorites stored by gfw: a
     * move changes this list locally and calls gfw to make the same move.
     */
    private List<StructItem <StructFavoriWeb>> listCurrent = null;
    private GestionFavoriWeb gfw = null;
    /**
     * Spreads the items over the left and right list views together with the up/down image
     * buttons, and holds the current selection that every button handler reads.
     */
    private GestionList<StructItem<StructFavoriWeb>> gl = null;

    private Dialog msg = null;
    /**
     * Folder currently displayed, null at the root level; it picks the empty-list message, turns
     * the delete button into a back button, and gives its id to new favorites.
     */
    private StructFavoriWeb favParent = null;
    /**
     * Set only once every widget, adapter and listener has been created, so a failure part way
     * through leaves it false.
     */
    private boolean interactionLoaded = false;

    private ManagerInterface miParams;
    private ManagerInterface mi;

    /**
     * miParams supplies the context, this view's layout and the current account; mi opens the
     * favorite editing screen.
     */
    public ViewParamsWebFavoris(ManagerInterface miParams, ManagerInterface mi) {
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
            ctx = miParams.getContextInterface();
            viewParamsFavoris = miParams.getView(ManagerInterface.TShowView.tsvParamsWebFavoris);
            ib_up = viewParamsFavoris.findViewById(R.id.ib_up);
            ib_down = viewParamsFavoris.findViewById(R.id.ib_down);
            lv_left_favori = viewParamsFavoris.findViewById(R.id.lv_left_favori);
            lv_right_favori = viewParamsFavoris.findViewById(R.id.lv_right_favori);
            btn_add = viewParamsFavoris.findViewById(R.id.btn_add);
            btn_edit = viewParamsFavoris.findViewById(R.id.btn_edit);
            btn_move_top = viewParamsFavoris.findViewById(R.id.btn_move_top);
            btn_move_low = viewParamsFavoris.findViewById(R.id.btn_move_low);
            btn_delete = viewParamsFavoris.findViewById(R.id.btn_delete);
            tv_infos_any = viewParamsFavoris.findViewById(R.id.tv_infos_any);
            ll_apps_base = viewParamsFavoris.findViewById(R.id.ll_apps_base);

            //--- Initialiser les tableaux utilisés dans la gestion des listViews
            List ll12 = new ArrayList<StructItem<StructFavoriWeb>>();//tableau gauche
            // initialisation de l'interface de selection des sites favoris
            cam = new CustomArrayAdapterParamsFavori(miParams.getContextInterface(), R.layout.item_parameter, ll12, miParams);
            // Single selection, which is why every handler reads only element 0 of
            // gl.getItemSelected().
            cam.setTypeSelection(InterfaceCustomArrayAdapter.TypeSelection.tsUnique);
            // charger la gestion visuel des sites favoris
            cam.setOnEvent(new OnEventSite());
            gl = new GestionList<>(miParams.getActivityMain(),
                    lv_left_favori, lv_right_favori, ib_up, ib_down, null, cam, miParams);

            btn_add.setOnTouchListener(new BtnTouchAddSite());
            btn_edit.setOnTouchListener(new BtnTouchModifier());
            btn_delete.setOnTouchListener(new BtnTouchDeleteSite());
            btn_move_top.setOnTouchListener(new BtnTouchMoveTop());
            btn_move_low.setOnTouchListener(new BtnTouchMoveLow());
            //initialiser tableau des listItem
            listCurrent = new ArrayList<StructItem <StructFavoriWeb>>();
            interactionLoaded = true;
            onChangeInterfaceParams();
        } catch (Exception e) {
            GestionLog.logError("Error ViewParamsWebFavoris.prepareInteraction : " + e.getMessage());
        }

        // False if any lookup or construction threw, since the flag is only set at the end of the
        // try block.
        return interactionLoaded;
    }

    @Override
    public boolean prepareActionView() {

        boolean ok = false;
        try {
            // surveiller si la liste des items d'applications a changé de taille
            lv_left_favori.getViewTreeObserver().addOnGlobalLayoutListener(new OnUpdateSizeItems());

            // charger gestion favoris
            gfw = miParams.getAccountCurrent().getGestionFavoriWeb();
            // A null manager means the account offers no favorites, so the info text asks for an
            // update and the list and every button are hidden.
            if (gfw != null) {
                //charger interface visuel favoris dans listItem
                prepareListFavoris(favParent, null);
            } else {
                tv_infos_any.setVisibility(View.VISIBLE);
                tv_infos_any.setText(R.string.txt_info_need_update);
                ll_apps_base.setVisibility(View.GONE);
                btn_add.setVisibility(View.GONE);
                btn_edit.setVisibility(View.GONE);
                btn_delete.setVisibility(View.GONE );
                btn_move_low.setVisibility(View.GONE);
                btn_move_top.setVisibility(View.GONE);
            }

            // Also true in the fallback branch, because the hidden layout is a valid result and
            // not a failure.
            ok = true;
        } catch (Exception e) {
            GestionLog.logError("Error ViewParamsWebFavoris.prepareActionView : " + e.getMessage());
        }

        return ok;
    }

    @Override
    public void hideView() {

    }

    @Override
    public void onChangeLanguage() {

        try {
            //récupérer les chaines de la nouvelle langue
            btn_move_low.setText(R.string.btn_move_low);
            btn_move_top.setText(R.string.btn_move_top);
            //charger gestion visuel des boutons
            if( gl.getItemSelected().size() > 0) {
                prepareInterface(gl.getItemSelected().get(0).item);
            } else {
                prepareInterface(null);
            }
        } catch (Exception e) {
            GestionLog.logError("ViewParamsWebFavoris.onChangeLanguage : " + e.getMessage());
        }
    }

    @Override
    public boolean setDataView(DatasView... data) {

        return true;
    }

    @Override
    public void onChangeInterfaceParams() {

        hasInteractionLoaded();
    }

    /**
     * Sets texts and visibility from the list and the selection. For example, at the root with
     * nothing selected, Add reads "ajouter", Edit offers a new folder, Delete is INVISIBLE (it
     * keeps its space) and the move buttons are GONE. Inside a folder with nothing selected,
     * Delete becomes a back button. When a folder is selected, Add becomes "open folder". An empty
     * listCurrent shows the info text and hides the list container.
     */
    private void prepareInterface(StructFavoriWeb site) {

        tv_infos_any.setVisibility(( listCurrent.size() == 0 ) ? View.VISIBLE : View.GONE );
        tv_infos_any.setText((favParent == null) ? R.string.txt_info_any_favweb : R.string.txt_info_any_favweb_folder);
        ll_apps_base.setVisibility( (tv_infos_any.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);

        btn_add.setText( ( site != null && site.isFolder()) ?  R.string.txt_btn_open_folder : R.string.btn_ajouter);
        btn_add.setVisibility(View.VISIBLE);
        btn_edit.setVisibility(View.VISIBLE);
        btn_edit.setText( (site != null) ?  R.string.btn_modifier : R.string.txt_btn_add_folder);
        btn_delete.setVisibility( (favParent == null && site == null) ? View.INVISIBLE : View.VISIBLE);
        btn_delete.setText( (favParent != null && site == null) ?  R.string.txt_btn_back_folder : R.string.btn_delete);
        btn_move_low.setVisibility((site == null) ? View.GONE : View.VISIBLE);
        btn_move_top.setVisibility((site != null) ? View.VISIBLE : View.GONE);
    }

    /**
     * favParent is assigned first so that loadListWebs receives the new folder. An already loaded
     * parent is reloaded, otherwise it is loaded. If the loader returns false, the previous items
     * stay, but they are still deselected and redisplayed.
     */
    private void prepareListFavoris(StructFavoriWeb fwParent, StructFavoriWeb fwSelected) {

        favParent = fwParent;

        // la liste courante n'est reconstruite que si le chargement a réussi
        if( gfw.isLoaded(false, fwParent) ? gfw.reload() : gfw.loadListWebs(false,false,favParent) ) {
            //memoriser les structure dans le tableaucurrent
            listCurrent.clear();
            List<StructFavoriWeb> ll = gfw.getListFavs();
            for (int i = 0; i < ll.size(); i++) {
                // Items are built with selected set to true; the reset loop below clears that flag
                // on all of them.
                StructItem<StructFavoriWeb> listItem = new StructItem<>(ll.get(i),true);
                listCurrent.add(listItem);
            }
        }
        //reset
        for (StructItem<StructFavoriWeb> item : listCurrent) {
            item.selected = false;
        }
        //selectionner l'élément
        List<StructItem<StructFavoriWeb>> lis = null;
        // A null list clears the selection in gl; otherwise the given favorite is wrapped as the
        // single selected item.
        if (fwSelected != null) {
            lis = new ArrayList<>();
            lis.add(new StructItem<StructFavoriWeb>(fwSelected, true));
        }
        gl.setItemSelected(lis);
        gl.loadlist(listCurrent);

        //charger gestion boutons
        prepareInterface(fwSelected);
    }

    private class OnUpdateSizeItems implements ViewTreeObserver.OnGlobalLayoutListener {

        @Override
        public void onGlobalLayout() {

            try {
                //court circuiter le multi traitement pour le premier chargement de l'interface
                lv_left_favori.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                if (lv_left_favori.getAdapter().getCount() > 0) {
                    //calculer la hauteur d'un item (on prend le premier de la liste qui existe forcement)
                    int spec = View.MeasureSpec.makeMeasureSpec(0, 0);
                    View v = lv_left_favori.getAdapter().getView(0, null, lv_left_favori);
                    v.measure(spec, spec);
                    // nombre d'item max
                    int v1 = ll_apps_base.getHeight() / v.getMeasuredHeight();
                    int v2 = ( v.getMeasuredHeight() * v1) + 5;
                    int size = ( ll_apps_base.getHeight() - v2) / 2;

                    ll_apps_base.setPadding(0,size ,0 ,size );

                    cam.setMaxItems( v1 * 2);// *2 car on un nb dans left + right
                    gl.gestionBtnUpDown();

                    // si aucun item ne tient encore, recalculer au prochain layout
                    if( v1 == 0 ) {
                        lv_left_favori.getViewTreeObserver().addOnGlobalLayoutListener(this);
                    }
                }
            } catch (Exception e) {
                // Re-registers the listener so the calculation is tried again on the next layout
                // pass.
                lv_left_favori.getViewTreeObserver().addOnGlobalLayoutListener(this);
                GestionLog.logWarning("Error ViewMailbox.OnUpdateSizeItems.onGlobalLayout: " + e.getMessage());
            }
        }
    }

    //gestion des boutons des favoris
    private class BtnTouchAddSite implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent m) {

            boolean ok = false;
            // Only ACTION_DOWN is handled and consumed by returning true; every other action
            // returns false and is left to the view.
            if ((m.getAction() == MotionEvent.ACTION_DOWN)) {
                ok = true;
                try {
                    // When the selected item is a folder, Add acts as "open": the list reloads
                    // with that folder as parent and nothing selected.
                    if( gl.getItemSelected().size() > 0 && gl.getItemSelected().get(0).item.isFolder() ) {
                        prepareListFavoris(gl.getItemSelected().get(0).item, null);
                    } else {
                        StructFavoriWeb fw = new StructFavoriWeb("https://", "");
                        if(favParent != null) {
                            fw.setIdParent(favParent.getIdWeb());
                        }
                        mi.showView(ManagerInterface.TShowView.tsvEditFavWeb,
                                new InterfaceViews.DatasView[]{new DatasView(ViewEditFavorisWeb.TDataView.tdvFavWeb, fw)});
                    }
                } catch (Exception e) {
                    GestionLog.logError("Error ViewParamsWebFavoris.BtnTouchAddSite.onTouch: " + e.getMessage());
                }
            }
            return  ok;
        }
    }
    private class BtnTouchModifier implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent m) {

            boolean ok = false;
            if ((m.getAction() == MotionEvent.ACTION_DOWN)) {
                ok = true;
                try {

                    // With a selection, that favorite is edited. Without one, the button reads
                    // "add folder" and an empty favorite attached to the open folder object is
                    // sent to the editing screen.
                    if( gl.getItemSelected().size() > 0) {
                        StructFavoriWeb site = gl.getItemSelected().get(0).item;
                        mi.showView(ManagerInterface.TShowView.tsvEditFavWeb,
                                new InterfaceViews.DatasView[]{new DatasView(ViewEditFavorisWeb.TDataView.tdvFavWeb, site)});
                    } else {
                        StructFavoriWeb fw = new StructFavoriWeb("", "");
                        fw.setParent(favParent);
                        mi.showView(ManagerInterface.TShowView.tsvEditFavWeb,
                                new InterfaceViews.DatasView[]{new DatasView(ViewEditFavorisWeb.TDataView.tdvFavWeb, fw)});
                    }
                } catch (Exception e) {
                    GestionLog.logError("Error ViewParamsWebFavoris.BtnTouchModifier.onTouch: " + e.getMessage());
                }
            }
            return  ok;
        }
    }
    private class BtnTouchDeleteSite implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent m) {

            boolean ok = false;
            if ((m.getAction() == MotionEvent.ACTION_DOWN)) {
                ok = true;
                try {

                    // With a selection, the item is removed from the view and from gfw and the
                    // selection is cleared. Without one, the button acts as "back" and loads the
                    // parent of the open folder, or the root when no folder is open. At the root
                    // with nothing selected, prepareInterface makes this button invisible.
                    List<StructItem<StructFavoriWeb>> lis = gl.getItemSelected();
                    if(lis.size() > 0) {
                        StructItem<StructFavoriWeb> site = lis.get(0);
                        listCurrent.remove(site);
                        gfw.deleteFav(site.item);
                        gl.setItemSelected(null);
                        gl.loadlist(listCurrent);
                        // désactiver la gestion des boutons
                        prepareInterface(null);
                    } else {
                        prepareListFavoris((favParent != null) ? favParent.getParent() : null, null);
                    }
                } catch (Exception e) {
                    GestionLog.logError("Error ViewParamsWebFavoris.BtnTouchDeleteSite.onTouch: " + e.getMessage());
                }
            }
            return  ok;
        }
    }
    private class BtnTouchMoveTop  implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent m) {

            boolean ok = false;
            if ((m.getAction() == MotionEvent.ACTION_DOWN)) {
                ok = true;
                try {

                    List<StructItem<StructFavoriWeb>> lis = gl.getItemSelected();
                    if (lis.size() > 0) {
                        StructItem<StructFavoriWeb> site = lis.get(0);
                        // indexOf returns -1 for an item that is not found, so the index > 0 test
                        // skips both that case and the first item.
                        int index = listCurrent.indexOf(site);
                        if (index > 0) {
                            // Example: an item at index 2 is removed and reinserted at 1, swapping
                            // places with its previous neighbour.
                            listCurrent.add(index - 1, listCurrent.remove(index));
                            gl.loadlist(listCurrent);
                            // deplacer l'item dans les préférence
                            gfw.moveTopFav(site.item);
                        }
                    }
                } catch (Exception e) {
                    GestionLog.logError("Error ViewParamsWebFavoris.BtnTouchMoveTop.onTouch: " + e.getMessage());
                }
            }
            return  ok;
        }
    }
    private class BtnTouchMoveLow  implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent m) {

            boolean ok = false;
            if ((m.getAction() == MotionEvent.ACTION_DOWN)) {
                ok = true;

                try {
                    // chercher l'élément sélectionner
                    List<StructItem<StructFavoriWeb>> lis = gl.getItemSelected();
                    if (lis.size() > 0) {
                        StructItem<StructFavoriWeb> site = lis.get(0);
                        int index = listCurrent.indexOf(site);
                        // Example: in a list of 5, the item at index 3 moves to 4, while the last
                        // item (index 4) stays where it is.
                        if (index < (listCurrent.size()-1)) {
                            listCurrent.add(index+1, listCurrent.remove(index));
                            // déplacer l'item dans les préférences
                            gfw.moveLowFav(site.item);
                            // raffraichir la listWebs
                            gl.loadlist(listCurrent);
                        }
                    }

                } catch (Exception e) {
                    GestionLog.logError("Error ViewParamsWebFavoris.BtnTouchMoveLow.onTouch: " + e.getMessage());
                }
            }
            return  ok;
        }
    }

    // gestion des evenements de sélection des sites
    private class OnEventSite implements CustomArrayAdapterParamsFavori.OnEvent {

        @Override
        public void onChecked(boolean cochage, StructFavoriWeb site) {

            try {
                // mettre à jour les boutons selon l'élément coché
                prepareInterface((!cochage) ? null : site);
            } catch (Exception e) {
                GestionLog.logError("Error ViewParamsWebFavoris.OnEventSite.onChecked: " + e.getMessage());
            }
        }
    }
}
