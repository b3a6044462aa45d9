/*
 * Edits the postal address of one contact on a screen obtained from the ManagerInterface.
 * setDataView receives the contact object, prepareInteraction looks up the five text fields and
 * attaches one watcher to each, and prepareActionView copies the contact's values into the fields.
 * After that, each user edit goes through a watcher into changeInfosAddress, which writes the
 * trimmed text back into the same contact object and restarts the wake timer through
 * FullScreenMainActivity. prepareActionView needs prepareInteraction to have run first; otherwise
 * the field access throws, the error is logged and it returns false.
 */
package com.bratator.FacilotabS.gestionViews;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bratator.FacilotabS.FullScreenMainActivity;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.Contact.StructContact;
import com.bratator.utils.GestionLog;
import com.bratator.utils.components.CustomEditText;

public class ViewModifyContactAddress implements InterfaceViews {
    /**
     * Root layout of this screen; set by prepareInteraction and read by onChangeLanguage to find
     * the labels.
     */
    private View viewModifyContactAddress= null;

    private CustomEditText et_address = null;
    private CustomEditText et_address2 = null;
    private CustomEditText et_code_postal = null;
    private CustomEditText et_city = null;
    private CustomEditText et_country = null;

    /**
     * One watcher per field, kept so prepareInterface can detach and reattach the same instance
     * around each programmatic setText.
     */
    private EditTextChanged etcAddress = null;
    private EditTextChanged etcAddress2 = null;
    private EditTextChanged etcCodePostal = null;
    private EditTextChanged etcCity = null;
    private EditTextChanged etcCountry = null;

    /**
     * Contact being edited; setDataView keeps the reference from the data array, so edits land in
     * the caller's object. It stays null until setDataView succeeds, and while it is null, edits
     * are ignored.
     */
    StructContact contactCurrent;
    private ViewContact.TStatusContact tStatusCurrent;

    private ManagerInterface miParams;
    /**
     * Set only after every lookup and listener registration in prepareInteraction succeeds; an
     * exception leaves it false.
     */
    private boolean interactionLoaded = false;

    public ViewModifyContactAddress(ManagerInterface miParams) {
        this.miParams = miParams;
    }

    @Override
    public void hideView() { }

    @Override
    public boolean hasInteractionLoaded() {
        return interactionLoaded;
    }

    @Override
    public boolean prepareInteraction(){
        try {
            viewModifyContactAddress = miParams.getView(ManagerInterface.TShowView.tsvParamsPersonnelAddress);

            et_address = (CustomEditText) viewModifyContactAddress.findViewById(R.id.et_address);
            et_address2 = (CustomEditText) viewModifyContactAddress.findViewById(R.id.et_address2);
            et_code_postal = (CustomEditText) viewModifyContactAddress.findViewById(R.id.et_code_postal);
            et_city = (CustomEditText) viewModifyContactAddress.findViewById(R.id.et_city);
            et_country = (CustomEditText) viewModifyContactAddress.findViewById(R.id.et_country);

            etcAddress = new EditTextChanged(et_address);
            etcAddress2 = new EditTextChanged(et_address2);
            etcCodePostal = new EditTextChanged(et_code_postal);
            etcCity = new EditTextChanged(et_city);
            etcCountry = new EditTextChanged(et_country);

            et_address.addTextChangedListener(etcAddress);
            et_address2.addTextChangedListener(etcAddress2);
            et_code_postal.addTextChangedListener(etcCodePostal);
            et_city.addTextChangedListener(etcCity);
            et_country.addTextChangedListener(etcCountry);

            interactionLoaded = true;
            onChangeInterfaceParams();
        } catch (Exception ex) {
            GestionLog.logError("Error ViewModifyContactAddress.prepareInteraction : "+ex.getMessage());
        }

        return interactionLoaded;
    }

    @Override
    public boolean prepareActionView() {
        boolean result = false;
        try {
            prepareInterface();
            result = true;
        } catch (Exception ex) {
            GestionLog.logError("Error ViewModifyContactAddress.prepareActionView : "+ex.getMessage());
        }
        return result;
    }

    private void prepareInterface(){
        // Without a contact, the fields keep whatever they showed before.
        if(contactCurrent != null){
            // The watcher is removed before setText and added back after it, so filling the field
            // does not count as a user edit: nothing is written back into the contact and the wake
            // timer is not reset. The same pattern repeats for each field below.
            et_address.removeTextChangedListener(etcAddress);
            et_address.setText(contactCurrent.getAddress());
            et_address.addTextChangedListener(etcAddress);

            et_address2.removeTextChangedListener(etcAddress2);
            et_address2.setText(contactCurrent.getAddress2());
            et_address2.addTextChangedListener(etcAddress2);

            et_code_postal.removeTextChangedListener(etcCodePostal);
            et_code_postal.setText(contactCurrent.getCodePostal());
            et_code_postal.addTextChangedListener(etcCodePostal);

            et_city.removeTextChangedListener(etcCity);
            et_city.setText(contactCurrent.getCity());
            et_city.addTextChangedListener(etcCity);

            et_country.removeTextChangedListener(etcCountry);
            et_country.setText(contactCurrent.getCountry());
            et_country.addTextChangedListener(etcCountry);
        }
        return;
    }

    /**
     * Accepts only views whose type is a TStatusContact carrying at least one data object, and
     * takes the first object as the contact. The loop stops at the first view that fails this
     * test, and the method then returns false; null or empty input returns true and changes
     * nothing. Any exception in the loop is logged and also yields false, because result is
     * cleared at the top of each pass.
     */
    @Override
    public boolean setDataView(DatasView... views) {
        boolean result = true;
        if (views != null) {
            try {
                if (views.length > 0) {
                    result = true;
                    for (DatasView view : views) {
                        result = false;
                        if (view.getTypeDatas() instanceof ViewContact.TStatusContact) {
                            tStatusCurrent = (ViewContact.TStatusContact)view.getTypeDatas();
                            Object[] datasObject = view.getDatas();
                            if ((datasObject != null) && (datasObject.length > 0)) {
                                contactCurrent = (StructContact)datasObject[0];
                                result = true;
                            }
                        }
                        if (!result) break;
                    }
                }
            } catch (Exception ex) {
                GestionLog.logError("Error ViewModifyContactAddress.setDataView : "+ex.getMessage());
            }
        }
        return result;
    }

    /**
     * Re-applies the label texts from resources; if prepareInteraction has not set the root view,
     * the resulting exception is only logged.
     */
    @Override
    public void onChangeLanguage() {
        try {
            ((TextView)viewModifyContactAddress.findViewById(R.id.tv_address)).setText(R.string.txt_address);
            ((TextView)viewModifyContactAddress.findViewById(R.id.tv_code_postal)).setText(R.string.txt_code_postal);
            ((TextView)viewModifyContactAddress.findViewById(R.id.tv_city)).setText(R.string.txt_city);
            ((TextView)viewModifyContactAddress.findViewById(R.id.tv_country)).setText(R.string.txt_country);
        }
        catch(Exception ex) {
            GestionLog.logError("Error ViewModifyContactAddress.onChangeLanguage : "+ex.getMessage());
        }
    }

    @Override
    public void onChangeInterfaceParams() {
        if (!hasInteractionLoaded()) return;
    }

    /**
     * Watcher bound to one field; only afterTextChanged acts, and it passes the field's id to
     * changeInfosAddress.
     */
    private class EditTextChanged implements TextWatcher {
        private EditText edittext;

        private EditTextChanged(EditText edittext) {
            this.edittext = edittext;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        public void afterTextChanged(Editable s) {
            changeInfosAddress(edittext.getId());
            // Any edit in the address fields restarts the activity's wake timer, using the
            // interface context.
            FullScreenMainActivity.resetLaunchWaking(miParams.getContextInterface());
        }
    }

    /**
     * Maps the field id to the matching contact setter. Text is trimmed before the comparison, so
     * typing ' Paris ' stores 'Paris' while the field keeps the spaces; a setter runs only when
     * the trimmed text differs from the stored value. Ids other than the five fields change
     * nothing.
     */
    private void changeInfosAddress(int id){
        if (contactCurrent == null) {
            return;
        }
        String addressString;
        switch (id) {
            case R.id.et_address:
                addressString = et_address.getText().toString().trim();
                if (!addressString.equals(contactCurrent.getAddress())) {
                    contactCurrent.setAddress(addressString);
                }
                break;
            case R.id.et_address2:
                addressString = et_address2.getText().toString().trim();
                if (!addressString.equals(contactCurrent.getAddress2())) {
                    contactCurrent.setAddress2(addressString);
                }
                break;
            case R.id.et_code_postal:
                addressString = et_code_postal.getText().toString().trim();
                if (!addressString.equals(contactCurrent.getCodePostal())) {
                    contactCurrent.setCodePostal(addressString);
                }
                break;
            case R.id.et_city:
                addressString = et_city.getText().toString().trim();
                if (!addressString.equals(contactCurrent.getCity())) {
                    contactCurrent.setCity(addressString);
                }
                break;
            case R.id.et_country:
                addressString = et_country.getText().toString().trim();
                if (!addressString.equals(contactCurrent.getCountry())) {
                    contactCurrent.setCountry(addressString);
                }
                break;
        }
    }
}
