/*
 * Edits a contact's identity details (names, birth date, email, telephone and IdSkype) and offers
 * a button to add or remove a shortcut for that contact. setDataView supplies the contact, an
 * optional existing shortcut and an EventShortcut callback; prepareInteraction binds eight fields
 * with one watcher each, plus a touch listener on the button; prepareActionView fills the fields
 * from the contact. Each user edit passes through EditTextChanged, which caps the telephone
 * length. changeInfosIdentity then sends it to a per-field method that writes into the same
 * contact object, and the wake timer is reset. Button presses are handed to the callback.
 */
package com.bratator.FacilotabS.gestionViews;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bratator.FacilotabS.FullScreenMainActivity;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.Contact.StructContact;
import com.bratator.FacilotabS.util.Shortcut.StructShortcut;
import com.bratator.utils.GestionLog;
import com.bratator.utils.components.CustomButton;
import com.bratator.utils.components.CustomEditText;

public class ViewModifyContactIdentity implements InterfaceViews {
    private View viewModifyContactIdentity= null;
    /**
     * Contact under edit, the reference taken from the data array; changes are written straight
     * into it. It stays null until setDataView succeeds.
     */
    private StructContact contactCurrent;
    private ViewContact.TStatusContact tStatusCurrent;

    private CustomEditText et_lastname = null;
    private CustomEditText et_firstname = null;
    private CustomEditText et_birthday_day = null;
    private CustomEditText et_birthday_month = null;
    private CustomEditText et_birthday_year = null;
    private CustomEditText et_mail = null;
    private CustomEditText et_telephone = null;
    private CustomEditText et_id_skype = null;

    private EditTextChanged etcLastname = null;
    private EditTextChanged etcFirstname = null;
    private EditTextChanged etcDay = null;
    private EditTextChanged etcMonth = null;
    private EditTextChanged etcYear = null;
    private EditTextChanged etcMail = null;
    private EditTextChanged etcTelephone = null;
    private EditTextChanged etcIdSkype = null;
    private CustomButton btn_add_shortcut = null;

    /**
     * Existing shortcut for the contact, or null. It decides whether the button reads remove or
     * add and what the callback is told. It is cleared by hideView and at the start of each
     * TStatusContact entry in setDataView.
     */
    private StructShortcut shortcutContactOrigin = null;
    /**
     * Callback taken from the third data entry; the button does nothing while it is null.
     */
    private EventShortcut eventShortcut = null;

    private ManagerInterface miParams;
    private boolean interactionLoaded = false;

    //region 	::  interface EventShortcut
    public interface EventShortcut {
        /**
         * Called on a button press with true when no shortcut exists yet (add) and false when one
         * does (remove).
         */
        void OnEditShortcut(boolean isAddShortcut);
    }
    //endregion

    public ViewModifyContactIdentity(ManagerInterface miParams) {
        this.miParams = miParams;
    }

    @Override
    public boolean hasInteractionLoaded() {
        return interactionLoaded;
    }

    @Override
    public boolean prepareInteraction(){
        try {
            viewModifyContactIdentity = miParams.getView(ManagerInterface.TShowView.tsvModifyContactIdentity);
            et_lastname = (CustomEditText) viewModifyContactIdentity.findViewById(R.id.et_lastname);
            et_firstname = (CustomEditText) viewModifyContactIdentity.findViewById(R.id.et_firstname);
            et_birthday_day = (CustomEditText) viewModifyContactIdentity.findViewById(R.id.et_birthday_day);
            et_birthday_month = (CustomEditText) viewModifyContactIdentity.findViewById(R.id.et_birthday_month);
            et_birthday_year = (CustomEditText) viewModifyContactIdentity.findViewById(R.id.et_birthday_year);
            et_mail = (CustomEditText) viewModifyContactIdentity.findViewById(R.id.et_mail);
            et_telephone = (CustomEditText) viewModifyContactIdentity.findViewById(R.id.et_telephone);
            et_id_skype = (CustomEditText) viewModifyContactIdentity.findViewById(R.id.et_id_skype);
            btn_add_shortcut = (CustomButton) viewModifyContactIdentity.findViewById(R.id.btn_add_shortcut);

            etcLastname = new EditTextChanged(et_lastname);
            etcFirstname = new EditTextChanged(et_firstname);
            etcDay = new EditTextChanged(et_birthday_day);
            etcMonth = new EditTextChanged(et_birthday_month);
            etcYear = new EditTextChanged(et_birthday_year);
            etcMail = new EditTextChanged(et_mail);
            etcTelephone = new EditTextChanged(et_telephone);
            etcIdSkype = new EditTextChanged(et_id_skype);

            et_lastname.addTextChangedListener(etcLastname);
            et_firstname.addTextChangedListener(etcFirstname);
            et_birthday_day.addTextChangedListener(etcDay);
            et_birthday_month.addTextChangedListener(etcMonth);
            et_birthday_year.addTextChangedListener(etcYear);
            et_mail.addTextChangedListener(etcMail);
            et_telephone.addTextChangedListener(etcTelephone);
            et_id_skype.addTextChangedListener(etcIdSkype);

            // The button reacts to touch-down rather than to a click; see OnTouchEditShortcut.
            btn_add_shortcut.setOnTouchListener(new OnTouchEditShortcut());

            interactionLoaded = true;
            onChangeInterfaceParams();
        } catch (Exception ex) {
            GestionLog.logError("Error ViewModifyContactIdentity.prepareInteraction : "+ex.getMessage());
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
            GestionLog.logError("Error ViewModifyContactIdentity.prepareActionView : "+ex.getMessage());
        }
        return result;
    }

    @Override
    public void hideView() {
        // Forgets the shortcut when the screen is hidden, so its button state does not carry over
        // unless setDataView supplies it again.
        shortcutContactOrigin = null;
    }

    @Override
    public void onChangeLanguage() {
        try {
            ((TextView)viewModifyContactIdentity.findViewById(R.id.tv_mail)).setText(R.string.tv_adresse_mail);
            ((TextView)viewModifyContactIdentity.findViewById(R.id.tv_lastname)).setText(R.string.lastname);
            ((TextView)viewModifyContactIdentity.findViewById(R.id.tv_firstname)).setText(R.string.firstname);
            ((TextView)viewModifyContactIdentity.findViewById(R.id.tv_birthday)).setText(R.string.txt_date_of_birthday);
            ((TextView)viewModifyContactIdentity.findViewById(R.id.tv_telephone)).setText(R.string.txt_telephone);
            ((TextView)viewModifyContactIdentity.findViewById(R.id.tv_id_skype)).setText(R.string.txt_id_skype);

        }
        catch(Exception ex) {
            GestionLog.logError("Error ViewAssistance.onChangeLanguage : "+ex.getMessage());
        }
    }

    @Override
    public void onChangeInterfaceParams() {
        if (!hasInteractionLoaded()) return;
    }

    /**
     * Mirrors ViewModifyContactAddress.setDataView, but each TStatusContact view needs at least
     * three data objects: the contact at index 0, a shortcut or null at 1 and the callback at 2. A
     * view with fewer objects still clears shortcutContactOrigin, then stops the loop with false.
     * A wrong type at any index throws a ClassCastException, which is logged and gives false.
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
                            shortcutContactOrigin = null;
                            if ((datasObject != null) && (datasObject.length > 2)) {
                                contactCurrent = (StructContact)datasObject[0];
                                if(datasObject[1] != null){
                                    shortcutContactOrigin = (StructShortcut)datasObject[1];
                                }
                                eventShortcut = (EventShortcut)datasObject[2];
                                result = true;
                            }
                        }
                        if (!result) break;
                    }
                }
            } catch (Exception ex) {
                GestionLog.logError("Error ViewModifyContactIdentity.setDataView : "+ex.getMessage());
            }
        }
        return result;
    }

    private void prepareInterface(){
        if(contactCurrent != null){
            btn_add_shortcut.setVisibility((contactCurrent.getIdSkype().length() > 0)?View.VISIBLE:View.INVISIBLE);
            btn_add_shortcut.setText((shortcutContactOrigin != null)?R.string.txt_btn_remove_shortcut:R.string.txt_btn_add_shortcut);
            et_mail.removeTextChangedListener(etcMail);
            et_mail.setText(contactCurrent.getEmail());
            et_mail.addTextChangedListener(etcMail);

            et_telephone.removeTextChangedListener(etcTelephone);
            String tmpTel = contactCurrent.getPhone();
            // A null or empty phone shows the "+33" prefix in the field. Because the watcher is
            // detached, the contact's phone stays empty until the user edits it.
            if (tmpTel != null && !tmpTel.equals("")){
                et_telephone.setText(tmpTel);
            } else {
                et_telephone.setText("+33");
            }
            et_telephone.addTextChangedListener(etcTelephone);

            et_lastname.removeTextChangedListener(etcLastname);
            et_lastname.setText(contactCurrent.getLastName());
            et_lastname.addTextChangedListener(etcLastname);

            et_firstname.removeTextChangedListener(etcFirstname);
            et_firstname.setText(contactCurrent.getFirstName());
            et_firstname.addTextChangedListener(etcFirstname);

            // All three birthday watchers are detached before any of the three fields is set, then
            // reattached together.
            et_birthday_day.removeTextChangedListener(etcDay);
            et_birthday_month.removeTextChangedListener(etcMonth);
            et_birthday_year.removeTextChangedListener(etcYear);
            et_birthday_day.setText(contactCurrent.getStructBirthday().getDay());
            et_birthday_month.setText(contactCurrent.getStructBirthday().getMonth());
            et_birthday_year.setText(contactCurrent.getStructBirthday().getYear());
            et_birthday_day.addTextChangedListener(etcDay);
            et_birthday_month.addTextChangedListener(etcMonth);
            et_birthday_year.addTextChangedListener(etcYear);


            et_id_skype.removeTextChangedListener(etcIdSkype);
            et_id_skype.setText(contactCurrent.getIdSkype());
            et_id_skype.addTextChangedListener(etcIdSkype);
        }
        return;
    }

    private class OnTouchEditShortcut implements View.OnTouchListener{
        /**
         * Acts only on ACTION_DOWN: it hides the keyboard, then tells the callback whether to add
         * (no shortcut yet) or remove. The finally block makes a down event count as consumed even
         * if the callback throws; other actions return false and are passed on.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean returnEvent = false;
            if (event.getAction() ==  MotionEvent.ACTION_DOWN) {
                try {
                    miParams.hideKeyboard();
                    if (eventShortcut != null){
                        eventShortcut.OnEditShortcut((shortcutContactOrigin == null));
                    }
                }
                catch(Exception ex) {
                    GestionLog.logError("Error ViewModifyContactIdentity.OnTouchEditShortcut.onTouch: "+ex.getMessage());
                }
                finally {
                    returnEvent = true;
                }
            }
            return returnEvent;
        }
    }

    /**
     * Watcher shared by all eight fields. Besides routing edits, it records the text before each
     * change, so the telephone field can be rolled back when an insertion would exceed
     * MAX_TELEPHONE_NUMBER characters.
     */
    private class EditTextChanged implements TextWatcher {
        private EditText edittext;
        private String beforeText;
        private String validText;
        private int lastcount;

        private EditTextChanged(EditText edittext) {
            this.edittext = edittext;
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            try {
                beforeText = s.toString();
            }
            catch(Exception ex) {
                GestionLog.logError("Error ViewModifyContactIdentity.EditTextChanged.beforeTextChanged: "+ex.getMessage());
            }
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // End of the inserted span, used as the cursor position once the telephone text is
            // rewritten.
            lastcount = start + count;
            validText = beforeText;
            // Growth past the limit keeps the previous text; deletions, and replacements that do
            // not lengthen the text, are accepted. Example: with the field already at the limit,
            // typing one more digit leaves validText equal to beforeText.
            if(count > before){
                if (s.length() <= miParams.getContextInterface().getResources().getInteger(R.integer.MAX_TELEPHONE_NUMBER)) {
                    validText = s.toString();
                }
            }else{
                validText = s.toString();
            }
        }

        public void afterTextChanged(Editable s) {
            // Only the telephone field is rewritten with validText, with its watcher detached so
            // setText does not re-enter. The cursor goes to lastcount, clamped to the text length,
            // because after a rollback lastcount can point past the end.
            if (edittext.getId() == et_telephone.getId()) {
                et_telephone.removeTextChangedListener(etcTelephone);
                et_telephone.setText(validText);
                et_telephone.setSelection((lastcount < validText.length())?lastcount:validText.length());
                et_telephone.addTextChangedListener(etcTelephone);
            }
            // Runs for every field, after the telephone rewrite, so changeNumero reads the capped
            // text.
            changeInfosIdentity(edittext);
            FullScreenMainActivity.resetLaunchWaking(miParams.getContextInterface());
        }
    }

    private void changeInfosIdentity(EditText editText){
        if (contactCurrent == null) {
            return;
        }
        // The birthday parts are read before the switch and handed to the matching change method
        // as the value to compare against.
        String oldDate = contactCurrent.getStructBirthday().getDay();
        String oldMonth = contactCurrent.getStructBirthday().getMonth();
        String oldYear = contactCurrent.getStructBirthday().getYear();

        switch (editText.getId()) {
            case R.id.et_lastname:
                changeLastname();
                break;
            case R.id.et_firstname:
                changeFirstname();
                break;
            case R.id.et_birthday_day:
                changeBirthdayDay(oldDate);
                break;
            case R.id.et_birthday_month:
                changeBirthdayMonth(oldMonth);
                break;
            case R.id.et_birthday_year:
                changeBirthdayYear(oldYear);
                break;
            case R.id.et_mail:
                changeEmail();
                break;
            case R.id.et_telephone:
                changeNumero();
                break;
            case R.id.et_id_skype:
                changeIdSkype();
                break;
        }
    }

    private void changeLastname() {
        String lastnameString = et_lastname.getText().toString();
        if (!lastnameString.equals(contactCurrent.getLastName())) {
            contactCurrent.setLastName(lastnameString);
        }
    }

    private void changeFirstname() {
        String firstnameString = et_firstname.getText().toString();
        if (!firstnameString.equals(contactCurrent.getFirstName())) {
            contactCurrent.setFirstName(firstnameString);
        }
    }

    /**
     * Stores the day text as typed, without trimming, and only when it differs from the previous
     * value; the month and year methods below follow the same rule.
     */
    private void changeBirthdayDay(String oldValue) {
        String oldDay = et_birthday_day.getText().toString();
        if (!oldDay.equals(oldValue)) {
            contactCurrent.getStructBirthday().setDay(oldDay);
        }
    }

    private void changeBirthdayMonth(String oldValue) {
        String oldMonth = et_birthday_month.getText().toString();
        if (!oldMonth.equals(oldValue)) {
            contactCurrent.getStructBirthday().setMonth(oldMonth);
        }
    }

    private void changeBirthdayYear(String oldValue) {
        String oldYear = et_birthday_year.getText().toString();
        if (!oldYear.equals(oldValue)) {
            contactCurrent.getStructBirthday().setYear(oldYear);
        }
    }

    private void changeEmail() {
        // The email is lower-cased before it is compared and stored, so 'MixedCase' is kept as
        // 'mixedcase' while the field still shows the typed case.
        String emailString = et_mail.getText().toString().toLowerCase();
        if (!emailString.equals(contactCurrent.getEmail())) {
            contactCurrent.setEmail(emailString);
        }
    }

    private void changeNumero(){
        String newText   = et_telephone.getText().toString();
        String oldText = contactCurrent.getPhone();
        // Text longer than MAX_TELEPHONE_NUMBER characters leaves the contact's phone unchanged.
        if (newText.length() <= miParams.getContextInterface().getResources().getInteger(R.integer.MAX_TELEPHONE_NUMBER)) {
            setTelephone(newText, oldText);
        }
    }

    // Drops a leading 0 typed right after the country code, and turns a national number starting with 0 into "+33..."
    private void setTelephone(String newText, String oldText){
        // Length of the country prefix, counting the leading '+', taken from resources; it is also
        // the index of the first character after the prefix.
        int codeLendth = miParams.getContextInterface().getResources().getInteger(R.integer.TELEPHONE_COUNTRY_NUMBER);
        if (newText.indexOf("+") == 0) {
            if (newText.length() > codeLendth) {
                // A '0' right after the prefix is removed. Taking a prefix length of 3 as an
                // example, '+330612' becomes '+33612', which is stored and shown with the cursor
                // at the end; the field is set with its watcher detached so the edit does not
                // re-enter.
                if (newText.charAt(codeLendth) == '0') {
                    if (newText.length() > codeLendth + 1) {
                        newText = newText.substring(0, codeLendth) + newText.substring(codeLendth + 1);
                        contactCurrent.setPhone(newText);
                        et_telephone.removeTextChangedListener(etcTelephone);
                        et_telephone.setText(newText);
                        et_telephone.setSelection(newText.length());
                        et_telephone.addTextChangedListener(etcTelephone);
                    }else{
                        // Prefix followed by just '0': the contact stores the prefix alone, while
                        // the field keeps the '0' until more is typed.
                        newText = newText.substring(0, codeLendth);
                        contactCurrent.setPhone(newText);
                    }
                }else if (!newText.equals(oldText)) {
                    contactCurrent.setPhone(newText);
                }
            }else{
                // Only the prefix, or less, was typed, so the stored phone is cleared.
                contactCurrent.setPhone("");
            }
        }else if ((newText.length() > 0) && (newText.charAt(0) == '0')) {
            // The contact receives the text as typed; the field then shows it with the leading 0
            // replaced, so '0612' is displayed as '+33612'. The watcher is detached during that
            // rewrite, so the contact keeps '0612' until the next edit.
            contactCurrent.setPhone(newText);
            newText = "+33"+newText.substring(1);
            et_telephone.removeTextChangedListener(etcTelephone);
            et_telephone.setText(newText);
            et_telephone.setSelection(newText.length());
            et_telephone.addTextChangedListener(etcTelephone);
        }
        else if (!newText.equals(oldText)) {
            contactCurrent.setPhone(newText);
        }
    }

    private void changeIdSkype(){
        String idSkypeString  = et_id_skype.getText().toString();
        if (!idSkypeString.equals(contactCurrent.getIdSkype())) {
            contactCurrent.setIdSkype(idSkypeString);
            // After a change, the button is shown when a shortcut exists or the new IdSkype is
            // non-empty, so an existing shortcut stays removable even if the id is cleared.
            btn_add_shortcut.setVisibility((shortcutContactOrigin != null)?View.VISIBLE:(contactCurrent.getIdSkype().length() > 0)?View.VISIBLE:View.INVISIBLE);
        }
    }
}
