/*
 * Drives a screen where the user types a place name, runs a background search for it, and picks
 * from the results shown across two list views paged by up and down buttons. prepareInteraction
 * must run first: it binds the widgets, builds the list manager around a single-selection adapter
 * and creates the one load callback that every search reuses. setDataView stores a place string,
 * which prepareActionView then puts in the text field and searches for at once when it is not
 * empty. Each search clears the list, shows the progress bar and starts a LoadPlaceGoogle task on
 * the thread pool; the callback fills the list and hides the bar when the task ends.
 */
package com.bratator.FacilotabS.gestionViews;

import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.GestionList;
import com.bratator.utils.GestionLog;
import com.bratator.utils.PlaceGoogle.LoadPlaceGoogle;
import com.bratator.utils.PlaceGoogle.StructPlaceGoogle;
import com.bratator.utils.SystemInfos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewParamsAffichageLieu implements InterfaceViews {

    private View viewParamsAffichageLieu = null;
    private EditText et_place = null;
    private ImageButton ib_up = null, ib_down = null, ib_search = null;
    private Button btn_cancel = null;
    private ListView lv_place_left = null, lv_place_right = null;
    private ProgressBar pb_load_place = null;

    /**
     * Becomes true only once every widget is bound, so an exception while binding leaves it false
     * and prepareInteraction returns false.
     */
    private boolean interactionLoaded = false;

    private ManagerInterface miParamsAffichage = null;

    /**
     * Starts empty rather than null so the length check in prepareActionView is safe before any
     * data is set; setDataView only stores non-null strings.
     */
    private String placeSelected = "";

    private GestionList<StructPlaceGoogle> gl = null;

    /**
     * Holds the search task in progress; OnTerminate clears it, and the search button cancels it
     * before starting another.
     */
    private LoadPlaceGoogle lpg = null;
    /**
     * One callback instance is shared by every task, so results always go to the same list manager
     * and progress bar.
     */
    private OnActionLoadPlace oalp = null;

    public ViewParamsAffichageLieu(ManagerInterface _mi){
        miParamsAffichage = _mi;
    }

    @Override
    public boolean hasInteractionLoaded() {
        return interactionLoaded;
    }

    @Override
    public boolean prepareInteraction() {
        try {
            viewParamsAffichageLieu = miParamsAffichage.getView(ManagerInterface.TShowView.tsvParamsAffichageLieu);

            ib_up = (ImageButton) viewParamsAffichageLieu.findViewById(R.id.ib_up);
            ib_down = (ImageButton) viewParamsAffichageLieu.findViewById(R.id.ib_down);
            ib_search = (ImageButton) viewParamsAffichageLieu.findViewById(R.id.ib_search);

            lv_place_left = (ListView) viewParamsAffichageLieu.findViewById(R.id.lv_place_left);
            lv_place_right = (ListView) viewParamsAffichageLieu.findViewById(R.id.lv_place_right);

            btn_cancel = (Button) viewParamsAffichageLieu.findViewById(R.id.btn_cancel);

            et_place = (EditText) viewParamsAffichageLieu.findViewById(R.id.et_place);

            pb_load_place = (ProgressBar) viewParamsAffichageLieu.findViewById(R.id.pb_load_place);

            // The progress bar stays hidden until a search is started.
            pb_load_place.setVisibility(View.INVISIBLE);

            btn_cancel.setOnTouchListener(new BtnTouchCancel());

            ib_search.setOnTouchListener(new BtnTouchSearch());

            List<StructPlaceGoogle> listdata = new ArrayList<>();

            CustomArrayAdapterParamsAffichageLieu adapter = new CustomArrayAdapterParamsAffichageLieu(miParamsAffichage.getContextInterface(),
                    R.layout.item_parameter, listdata, miParamsAffichage);

            adapter.setTypeSelection(InterfaceCustomArrayAdapter.TypeSelection.tsUnique);

            // Every later loadlist call goes through gl, so prepareActionView and the search
            // button depend on this line having run.
            gl = new GestionList<>(miParamsAffichage.getActivityMain(), lv_place_left, lv_place_right, ib_up, ib_down, null , adapter, miParamsAffichage);

            oalp = new OnActionLoadPlace();


            // Set before onChangeInterfaceParams, which does nothing unless hasInteractionLoaded
            // is true.
            interactionLoaded = true;

            onChangeInterfaceParams();
        }catch (Exception e){
            GestionLog.logError("Error ViewParamsAffichageLieu.prepareInteraction : " + e.getMessage());
        }

        return interactionLoaded;
    }

    @Override
    public boolean prepareActionView() {
        try {
            List<StructPlaceGoogle> listData = new ArrayList<>();

            // Empties results left from an earlier showing before any new search fills the list.
            gl.loadlist(listData);

            et_place.setText(placeSelected);

            // With no stored place there is nothing to search, so only the field is shown with the
            // bar hidden.
            if(placeSelected.length() > 0){
                pb_load_place.setVisibility(View.VISIBLE);

                lpg = new LoadPlaceGoogle(oalp, miParamsAffichage.getAccountCurrent().getPathFolder(), miParamsAffichage.getAccountCurrent().getLangFacilotab());

                // The thread pool executor lets the task run alongside other AsyncTasks instead of
                // waiting in the default serial queue; it receives the place text and the device
                // identification string.
                lpg.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, placeSelected, SystemInfos.getIdentificationFacilotab(miParamsAffichage.getContextInterface()));
            }else{
                pb_load_place.setVisibility(View.INVISIBLE);
            }

            // Focus, selection and keyboard are deferred to the first layout pass so they apply to
            // a field that is already laid out on screen.
            et_place.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Removing the listener makes it fire once per showing; otherwise
                            // every relayout would reselect the text and reopen the keyboard.
                            et_place.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            et_place.setFocusable(true);
                            et_place.setFocusableInTouchMode(true);

                            // Selects the whole text, so a stored "Paris" gives selection 0 to 5
                            // and the first keystroke replaces it.
                            et_place.setSelection(0, et_place.getText().toString().length());

                            et_place.requestFocus();

                            ManagerInterface.showKeyboard(et_place);
                        }
                    });

        }catch (Exception e){
            GestionLog.logError("Error ViewParamsAffichageLieu.prepareActionView : " + e.getMessage());
        }

        // Returns true even when an exception was logged.
        return true;
    }

    @Override
    public void hideView() {

    }

    @Override
    public boolean setDataView(DatasView... values) {
        // Starts true, so a null or empty argument list counts as success.
        boolean reelResult = true;

        try{
            if(values != null) {
                if (values.length > 0) {
                    for (DatasView _dv : values) {
                        // Stays false unless the item is tdvPlaceSelected with a String as its
                        // first datum; an unknown type or an empty datas array also fails.
                        boolean result = false;
                        if (_dv.getTypeDatas() instanceof TDatasView) {
                            switch ((TDatasView)_dv.getTypeDatas()) {
                                case tdvPlaceSelected:
                                    // Valide seulement si la premiere donnee est une chaine
                                    Object[] datas = _dv.getDatas();

                                    if(datas != null) {
                                        if (datas.length > 0) {
                                            if(datas[0] instanceof String){
                                                placeSelected = (String) datas[0];

                                                result = true;
                                            }else{
                                                result = false;
                                            }
                                        }
                                    }
                                    break;
                            }
                        }

                        // Stops at the first failing item; placeSelected keeps any value stored by
                        // earlier items.
                        if(!result){
                            reelResult = false;

                            break;
                        }
                    }
                }
            }
        }catch (Exception e){
            reelResult = false;
            GestionLog.logError("Error ViewCheckMessage.setDataView : " + e.getMessage());
        }

        return reelResult;
    }

    @Override
    public void onChangeInterfaceParams() {
        if(hasInteractionLoaded()){

        }
    }

    @Override
    public void onChangeLanguage() {
        // Needs prepareInteraction to have bound btn_cancel first, because it is null until then.
        btn_cancel.setText(R.string.BTN_CANCEL);
    }

    /**
     * Acts on ACTION_DOWN and consumes it; any other action returns false so it is not handled
     * here.
     */
    private class BtnTouchCancel implements View.OnTouchListener{
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch(event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    try{
                        miParamsAffichage.backView();
                    }catch (Exception e){

                        GestionLog.logError("Error ViewParamsAffichageLieu.BtnTouchCancel.onTouch: " + e.getMessage());
                    }
                    return true;
            }
            return false;
        }
    }

    /**
     * Receives results and completion from each LoadPlaceGoogle task.
     */
    private class OnActionLoadPlace implements LoadPlaceGoogle.OnActionLoad{

        @Override
        public void OnAddList(List<StructPlaceGoogle> _list) {
            // Replaces the list contents with the received places instead of adding to them.
            gl.loadlist(_list);
        }

        @Override
        public void OnTerminate(boolean _boolean) {
            pb_load_place.setVisibility(View.INVISIBLE);

            // Clearing the reference means the next search has no finished task to cancel.
            lpg = null;
        }
    }

    private class BtnTouchSearch implements View.OnTouchListener{
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch(event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    try{
                        miParamsAffichage.hideKeyboard();
                        // Trimming makes whitespace-only input count as empty, so "  " becomes ""
                        // and shows the message instead of searching.
                        String sPlace = et_place.getText().toString().trim();

                        if(sPlace.length() > 0){
                            List<StructPlaceGoogle> listdata = new ArrayList<>();
                            gl.loadlist(listdata);

                            // Asks the previous task to stop, allowing interruption, before lpg is
                            // replaced by the new one.
                            if(lpg != null) {
                                lpg.cancel(true);
                            }

                            pb_load_place.setVisibility(View.VISIBLE);

                            lpg = new LoadPlaceGoogle(oalp, miParamsAffichage.getAccountCurrent().getPathFolder(), miParamsAffichage.getAccountCurrent().getLangFacilotab());

                            lpg.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sPlace, SystemInfos.getIdentificationFacilotab(miParamsAffichage.getContextInterface()));
                        }else{
                            // Maps a button position string id to its label id, giving the message
                            // a single centered OK button.
                            Map<Integer, Integer> aBTN = new HashMap<>();
                            aBTN.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);

                            miParamsAffichage.showMessage(null, miParamsAffichage.getStringFromId(R.string.msg_no_place_write),
                                    aBTN, null, false, false);
                        }
                    }catch (Exception e){

                        GestionLog.logError("Error ViewParamsAffichageLieu.BtnTouchSearch.onTouch: " + e.getMessage());
                    }
                    return true;
            }
            return false;
        }
    }

    /**
     * Keys accepted by setDataView; tdvPlaceSelected carries the place text as its first datum.
     */
    public enum TDatasView {
        tdvPlaceSelected
    }
}
