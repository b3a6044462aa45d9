/*
 * Edits the address part of the current account through five CustomEditText fields.
 * prepareInteraction wires focus listeners, a shared text watcher and an emoji filter onto each
 * field. prepareActionView copies the account's values into the fields. When a field loses focus,
 * changeInfosAddress compares its trimmed text with the stored value, updates that value and the
 * edit date if they differ, and then sends the account to updateDataAccount. accountCurrent is the
 * shared state: prepareInterface sets it, and every save writes into it, so prepareActionView has
 * to run before any field can be saved.
 */
package com.bratator.FacilotabS.gestionViews;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bratator.FacilotabS.FullScreenMainActivity;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.components.CustomEditText;

public class ViewParamsPersonnelAddress implements InterfaceViews {
    private View viewParamsPersonnelAddress = null;
    private CustomEditText et_address = null;
    private CustomEditText et_address2 = null;
    private CustomEditText et_code_postal = null;
    private CustomEditText et_city = null;
    private CustomEditText et_country = null;
    /**
     * One focus listener per field; each keeps a reference to its field so that the save can look
     * up the field's id.
     */
    private EtFocusChange efcAddress, efcAddress2, efcCodePostal, efcCity,efcCountry;
    private boolean interactionLoaded = false;
    private ManagerInterface miParamsPersonnel;
    /**
     * Set in prepareInterface. If it is still null when a field loses focus, changeInfosAddress
     * throws, and EtFocusChange catches and logs the exception, so nothing is saved.
     */
    StructAccount accountCurrent;

    public ViewParamsPersonnelAddress(ManagerInterface mp)
    {
        miParamsPersonnel = mp;
    }

    @Override
    public boolean hasInteractionLoaded(){
        return interactionLoaded;
    }
    @Override
    public boolean prepareInteraction(){
        try{
            viewParamsPersonnelAddress = miParamsPersonnel.getView(ManagerInterface.TShowView.tsvParamsPersonnelAddress);
            et_address = (CustomEditText) viewParamsPersonnelAddress.findViewById(R.id.et_address); et_address2 = (CustomEditText) viewParamsPersonnelAddress.findViewById(R.id.et_address2);
            et_code_postal = (CustomEditText) viewParamsPersonnelAddress.findViewById(R.id.et_code_postal); et_city = (CustomEditText) viewParamsPersonnelAddress.findViewById(R.id.et_city);
            et_country = (CustomEditText) viewParamsPersonnelAddress.findViewById(R.id.et_country);
            efcAddress = new EtFocusChange(et_address); efcAddress2 = new EtFocusChange(et_address2);
            efcCodePostal = new EtFocusChange(et_code_postal); efcCity = new EtFocusChange(et_city);
            efcCountry = new EtFocusChange(et_country);

            // A single watcher instance serves all five fields, because it never looks at which
            // text changed.
            EditTextChanged etChanged = new EditTextChanged();
            et_address.setOnFocusChangeListener(efcAddress);
            et_address.addTextChangedListener(etChanged);
            // Replaces the field's filter array with its first existing filter plus the emoji
            // filter, so any later filters are dropped. A field with no filter makes
            // getFilters()[0] throw; the outer catch then leaves interactionLoaded false.
            et_address.setFilters(new InputFilter[] { et_address.getFilters()[0], CustomEditText.EMOJI_FILTER });
            et_address2.setOnFocusChangeListener(efcAddress2);
            et_address2.addTextChangedListener(etChanged);
            et_address2.setFilters(new InputFilter[] { et_address2.getFilters()[0], CustomEditText.EMOJI_FILTER });
            et_code_postal.setOnFocusChangeListener(efcCodePostal);
            et_code_postal.addTextChangedListener(etChanged);
            et_code_postal.setFilters(new InputFilter[] { et_code_postal.getFilters()[0], CustomEditText.EMOJI_FILTER });
            et_city.setOnFocusChangeListener(efcCity);
            et_city.addTextChangedListener(etChanged);
            et_city.setFilters(new InputFilter[] { et_city.getFilters()[0], CustomEditText.EMOJI_FILTER });
            et_country.setOnFocusChangeListener(efcCountry);
            et_country.addTextChangedListener(etChanged);
            et_country.setFilters(new InputFilter[] { et_country.getFilters()[0], CustomEditText.EMOJI_FILTER });

            interactionLoaded = true;
            onChangeInterfaceParams();
        }catch(Exception e){GestionLog.logError("Error ViewParamsPersonnelAddress.prepareInteraction : "+e.getMessage());}
        return interactionLoaded;
    }
    @Override
    public boolean prepareActionView() {
        // Returns false only when prepareInterface throws, for example when the fields were never
        // looked up.
        boolean retour = true;
        try {
            prepareInterface();
        }catch (Exception e){GestionLog.logError("Error ViewParamsPersonnelAddress.prepareActionView : "+e.getMessage());retour = false;}
        return retour;
    }

    private void prepareInterface()
    {
        accountCurrent = miParamsPersonnel.getAccountCurrent();
        // With no current account, the fields keep whatever text they already had. Each setText
        // below also fires the shared text watcher.
        if(accountCurrent != null)
        {
            et_address.setText(accountCurrent.getAddress());
            et_address2.setText(accountCurrent.getAddress2());
            et_code_postal.setText(accountCurrent.getCodePostal());
            et_city.setText(accountCurrent.getCity());
            et_country.setText(accountCurrent.getCountry());
        }
    }
    @Override
    public boolean setDataView(DatasView... datas) {
        // Accepts and ignores any data, always reporting success.
        boolean retour = true;
        return retour;
    }

    @Override
    public void hideView() {
    }

    @Override
    public void onChangeLanguage() {
        try{
            /**** LABEL ****/
            ((TextView)viewParamsPersonnelAddress.findViewById(R.id.tv_address)).setText(R.string.txt_address);
            ((TextView)viewParamsPersonnelAddress.findViewById(R.id.tv_code_postal)).setText(R.string.txt_code_postal);
            ((TextView)viewParamsPersonnelAddress.findViewById(R.id.tv_city)).setText(R.string.txt_city);
            ((TextView)viewParamsPersonnelAddress.findViewById(R.id.tv_country)).setText(R.string.txt_country);
        }catch (Exception e){GestionLog.logError("Error ViewParamsPersonnelAddress.onChangeLanguage : "+e.getMessage());}
    }

    @Override
    public void onChangeInterfaceParams() {
        if(hasInteractionLoaded()){
        }
    }

    /*********************************************************/
    /**                     AUTRE FONCTION                 **/
    /*********************************************************/
    // Saves the edited field into the current account and pushes the update
    private void changeInfosAddress(int id){
        // Holds the field's text with surrounding whitespace trimmed. Example: "  Lyon " is stored
        // as "Lyon", and if the account already has "Lyon", neither the value nor the edit date
        // changes.
        String capitalize = "";
        switch (id){
            case R.id.et_address:
                capitalize = et_address.getText().toString().trim();
                // equals is called on the new string, so a null stored value always counts as a
                // change and gets overwritten.
                if(!capitalize.equals(accountCurrent.getAddress()))
                {
                    accountCurrent.setAddress(capitalize);
                    accountCurrent.setDateEdit(GestionDate.getTimeToday());
                }
                break;
            case R.id.et_address2:
                capitalize = et_address2.getText().toString().trim();
                if(!capitalize.equals(accountCurrent.getAddress2()))
                {
                    accountCurrent.setAddress2(capitalize);
                    accountCurrent.setDateEdit(GestionDate.getTimeToday());
                }
                break;
            case R.id.et_code_postal:
                capitalize = et_code_postal.getText().toString().trim();
                if(!capitalize.equals(accountCurrent.getCodePostal()))
                {
                    accountCurrent.setCodePostal(capitalize);
                    accountCurrent.setDateEdit(GestionDate.getTimeToday());
                }
                break;
            case R.id.et_city:
                capitalize = et_city.getText().toString().trim();
                if(!capitalize.equals(accountCurrent.getCity()))
                {
                    accountCurrent.setCity(capitalize);
                    accountCurrent.setDateEdit(GestionDate.getTimeToday());
                }
                break;
            case R.id.et_country:
                capitalize = et_country.getText().toString().trim();
                if(!capitalize.equals(accountCurrent.getCountry()))
                {
                    accountCurrent.setCountry(capitalize);
                    accountCurrent.setDateEdit(GestionDate.getTimeToday());
                }
                break;
        }
        // Runs after the switch for every id, so the account is sent on each focus loss even when
        // nothing changed.
        miParamsPersonnel.getFacilotab().updateDataAccount(accountCurrent);
    }

    /*********************************************************/
    /**                       CLASS PRIVEE                **/
    /*********************************************************/
    private class EtFocusChange implements View.OnFocusChangeListener {
        private EditText editText;
        public EtFocusChange(EditText e){editText = e;}
        @Override
        public void onFocusChange(View v, boolean b) {
            // Saves only when focus is lost (b false), not when the field gains focus.
            if(!b)
            {
                try {
                    changeInfosAddress(editText.getId());
                }catch(Exception e){ GestionLog.logError("Error ViewParamsPersonnelAddress.EtFocusChange.onFocusChange: "+e.getMessage());}
            }
        }
    }
    private class EditTextChanged implements TextWatcher {
        @Override
        public void afterTextChanged(Editable arg0) {
            // Called after every edit to any of the five fields, including the setText calls made
            // while the account is loaded.
            FullScreenMainActivity.resetLaunchWaking(miParamsPersonnel.getContextInterface());
        }
        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,int arg3){}
        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
    }
}
