/*
 * Binds a personal identity form (last name, first name, birth day, month and year, telephone,
 * sex) to the current account and writes edits back to it. prepareInteraction must run first: it
 * looks up the widgets and attaches the listeners. prepareActionView then fills the widgets from
 * the account held by the manager. Text fields are saved when they lose focus, through
 * changeInfosIdentity, and the sex choice is saved by the check box listener; both call
 * updateDataAccount. The telephone field also has its own watcher that caps its length and
 * rewrites the number's prefix while the user types.
 */
package com.bratator.FacilotabS.gestionViews;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.bratator.FacilotabS.FullScreenMainActivity;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.FacilotabS.util.StructFicheContact;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.components.CustomEditText;

public class ViewParamsPersonnelIdentity implements InterfaceViews {
    private View viewParamsPersonnelIdentity = null;
    private CustomEditText et_lastname = null, et_firstname = null;
    private CustomEditText et_birthday_day = null, et_birthday_month = null, et_birthday_year = null;
    private CustomEditText et_telephone = null;
    private CheckBox cb_sexe_h = null, cb_sexe_f = null;
    /**
     * One focus listener per field, each remembering its own EditText so the save step knows which
     * field changed.
     */
    private EtFocusChange efcLastname, efcFirstname, efcDay, efcMonth, efcYear, efcTelephone;
    /**
     * etc is shared by the name and birthday fields and has no EditText, so for them it only
     * resets the wake timer. etcTelephone is bound to the telephone field and applies the length
     * cap and normalization.
     */
    private EditTextChanged etc, etcTelephone = null;
    private ManagerInterface miParamsPersonnel;
    private boolean interactionLoaded = false;
    /**
     * Set by prepareInterface. It stays null until prepareActionView has run with an account, and
     * while it is null the sex listener ignores clicks.
     */
    private StructAccount accountCurrent;

    public ViewParamsPersonnelIdentity(ManagerInterface miParamsPersonnel) {
        this.miParamsPersonnel = miParamsPersonnel;
    }

    @Override
    public boolean hasInteractionLoaded() {
        return interactionLoaded;
    }

    @Override
    public boolean prepareInteraction() {
        try {
            viewParamsPersonnelIdentity = miParamsPersonnel.getView(ManagerInterface.TShowView.tsvParamsPersonnelIdentity);

            et_lastname = viewParamsPersonnelIdentity.findViewById(R.id.et_lastname);
            et_firstname = viewParamsPersonnelIdentity.findViewById(R.id.et_firstname);
            et_birthday_day = viewParamsPersonnelIdentity.findViewById(R.id.et_birthday_day);
            et_birthday_month = viewParamsPersonnelIdentity.findViewById(R.id.et_birthday_month);
            et_birthday_year = viewParamsPersonnelIdentity.findViewById(R.id.et_birthday_year);
            et_telephone = viewParamsPersonnelIdentity.findViewById(R.id.et_telephone);

            // One listener instance serves both boxes and tells them apart by view id.
            OnChangeSexe onChangeSexe = new OnChangeSexe();
            cb_sexe_f = viewParamsPersonnelIdentity.findViewById(R.id.cb_sexe_f);
            cb_sexe_f.setOnCheckedChangeListener(onChangeSexe);
            cb_sexe_h = viewParamsPersonnelIdentity.findViewById(R.id.cb_sexe_h);
            cb_sexe_h.setOnCheckedChangeListener(onChangeSexe);

            /** Implement onFocusChange lister of EditText */
            efcLastname = new EtFocusChange(et_lastname);
            efcFirstname = new EtFocusChange(et_firstname);
            efcDay = new EtFocusChange(et_birthday_day);
            efcMonth = new EtFocusChange(et_birthday_month);
            efcYear = new EtFocusChange(et_birthday_year);
            efcTelephone = new EtFocusChange(et_telephone);

            /** textChanged listener EditText */
            etc = new EditTextChanged();
            etcTelephone = new EditTextChanged(et_telephone);

            et_lastname.setOnFocusChangeListener(efcLastname);
            et_lastname.addTextChangedListener(etc);
            // Keeps only the first filter already on the field and adds the emoji filter. The
            // field must already have at least one filter, otherwise indexing throws, the catch
            // below logs it and interactionLoaded stays false.
            et_lastname.setFilters(new InputFilter[]{et_lastname.getFilters()[0], CustomEditText.EMOJI_FILTER});

            et_firstname.setOnFocusChangeListener(efcFirstname);
            et_firstname.addTextChangedListener(etc);
            et_firstname.setFilters(new InputFilter[]{et_firstname.getFilters()[0], CustomEditText.EMOJI_FILTER});

            et_birthday_day.setOnFocusChangeListener(efcDay);
            et_birthday_day.addTextChangedListener(etc);
            et_birthday_month.setOnFocusChangeListener(efcMonth);
            et_birthday_month.addTextChangedListener(etc);
            et_birthday_year.setOnFocusChangeListener(efcYear);
            et_birthday_year.addTextChangedListener(etc);

            et_telephone.setOnFocusChangeListener(efcTelephone);
            et_telephone.addTextChangedListener(etcTelephone);

            // Set only after every lookup and listener above succeeded, so an exception anywhere
            // earlier makes the method return false.
            interactionLoaded = true;

            onChangeInterfaceParams();
        } catch (Exception e) {
            GestionLog.logError("Error ViewParamsPersonnelIdentity.prepareInteraction : " + e.getMessage());
        }

        return interactionLoaded;
    }

    @Override
    public boolean prepareActionView() {
        boolean prepared = false;
        try {
            // Requires prepareInteraction to have succeeded, since it writes into the widgets
            // found there. Any exception is logged and reported as false.
            prepareInterface();
            prepared = true;
        } catch (Exception e) {
            GestionLog.logError("Error ViewParamsPersonnelIdentity.prepareActionView : " + e.getMessage());
        }
        return prepared;
    }

    private void prepareInterface() {
        accountCurrent = miParamsPersonnel.getAccountCurrent();
        if(accountCurrent != null) {
            // setText fires the attached text watchers, so loading the telephone runs setTelephone
            // on the stored number, which may rewrite it. The setChecked calls fire OnChangeSexe,
            // whose guard finds the account already holds that sex and saves nothing.
            et_lastname.setText(accountCurrent.getLastName());
            et_firstname.setText(accountCurrent.getFirstName());
            et_birthday_day.setText(accountCurrent.getStructBirthday().getDay());
            et_birthday_month.setText(accountCurrent.getStructBirthday().getMonth());
            et_birthday_year.setText(accountCurrent.getStructBirthday().getYear());
            et_telephone.setText(accountCurrent.getPhone());
            cb_sexe_h.setChecked(accountCurrent.getSexe() == StructFicheContact.TSexe.tsH);
            cb_sexe_f.setChecked(accountCurrent.getSexe() == StructFicheContact.TSexe.tsF);
        }
    }

    /**
     * Stores the edited field's value in the current account and saves it.
     *
     * @param idItem id of the edited field
     */
    private void changeInfosIdentity(int idItem) {
        // Birthday parts are read before the switch so each branch compares the field's trimmed
        // text with the value held before this edit. A null accountCurrent makes this line throw,
        // which EtFocusChange catches and logs.
        String day = accountCurrent.getStructBirthday().getDay();
        String month = accountCurrent.getStructBirthday().getMonth();
        String year = accountCurrent.getStructBirthday().getYear();
        String value;
        // Only the branch matching the field's id runs. A changed value is stored and the edit
        // date set to today, while an unchanged one leaves the account as is. For example, stored
        // "Doe" and field text " Doe " trim to equal values, so nothing changes.
        switch (idItem) {
            case R.id.et_lastname:
                value = et_lastname.getText().toString().trim();
                if (!value.equals(accountCurrent.getLastName())) {
                    accountCurrent.setLastName(value);
                    accountCurrent.setDateEdit(GestionDate.getTimeToday());
                }
                break;
            case R.id.et_firstname:
                value = et_firstname.getText().toString().trim();
                if (!value.equals(accountCurrent.getFirstName())) {
                    accountCurrent.setFirstName(value);
                    accountCurrent.setDateEdit(GestionDate.getTimeToday());
                }
                break;
            case R.id.et_birthday_day:
                value = et_birthday_day.getText().toString().trim();
                if (!value.equals(day)) {
                    accountCurrent.getStructBirthday().setDay(value);
                    accountCurrent.setDateEdit(GestionDate.getTimeToday());
                }
                break;
            case R.id.et_birthday_month:
                value = et_birthday_month.getText().toString().trim();
                if (!value.equals(month)) {
                    accountCurrent.getStructBirthday().setMonth(value);
                    accountCurrent.setDateEdit(GestionDate.getTimeToday());
                }
                break;
            case R.id.et_birthday_year:
                value = et_birthday_year.getText().toString().trim();
                if (!value.equals(year)) {
                    accountCurrent.getStructBirthday().setYear(value);
                    accountCurrent.setDateEdit(GestionDate.getTimeToday());
                }
                break;
            case R.id.et_telephone:
                value = et_telephone.getText().toString().trim();
                if (!value.equals(accountCurrent.getPhone())) {
                    accountCurrent.setPhone(value);
                    accountCurrent.setDateEdit(GestionDate.getTimeToday());
                }
                break;
            default:
                break;
        }
        // Runs on every call, even when no value changed or the id matched no case, so every focus
        // loss saves the account.
        miParamsPersonnel.getFacilotab().updateDataAccount(accountCurrent);
    }

    /** Implement language */
    @Override
    public void onChangeLanguage() {
        // Reapplies label and check box texts from string resources so they follow the current
        // language. It needs the view and boxes found by prepareInteraction; otherwise the
        // exception is logged.
        try {
            ((TextView) viewParamsPersonnelIdentity.findViewById(R.id.tv_lastname)).setText(R.string.lastname);
            ((TextView) viewParamsPersonnelIdentity.findViewById(R.id.tv_firstname)).setText(R.string.firstname);
            ((TextView) viewParamsPersonnelIdentity.findViewById(R.id.tv_birthday)).setText(R.string.txt_date_of_birthday);
            ((TextView) viewParamsPersonnelIdentity.findViewById(R.id.tv_sexe)).setText(R.string.sexe);
            ((TextView) viewParamsPersonnelIdentity.findViewById(R.id.tv_telephone)).setText(R.string.txt_telephone);

            cb_sexe_h.setText(R.string.sexe_h);
            cb_sexe_f.setText(R.string.sexe_f);
        } catch (Exception e) {
            GestionLog.logError("Error ViewParamsPersonnelIdentity.onChangeLanguage : " + e.getMessage());
        }
    }

    @Override
    public void onChangeInterfaceParams() {
        hasInteractionLoaded();
    }

    @Override
    public boolean setDataView(DatasView... param) {
        // Ignores any parameters and always reports success.
        return true;
    }

    @Override
    public void hideView() {
    }

    /**
     * Watches text input; for the telephone field, rejects input beyond the maximum length
     * and normalizes the number.
     */
    private class EditTextChanged implements TextWatcher {
        /**
         * Null for the shared instance and set only for the telephone watcher.
         */
        EditText edittext = null;
        /**
         * Cursor position after the latest change, computed as start plus inserted count; typing
         * one character at position 5 gives 6.
         */
        int lastcount;
        /**
         * validText is what afterTextChanged writes back into the telephone field; beforeText is
         * the field's content before the change.
         */
        String validText, beforeText;

        private EditTextChanged() {
        }

        private EditTextChanged(EditText edittext) {
            this.edittext = edittext;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            try {
                beforeText = s.toString();
            } catch (Exception e) {
                GestionLog.logError("Error ViewParamsPersonnelIdentity.EditTextChanged.beforeTextChanged: " + e.getMessage());
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            lastcount = start + count;

            validText = beforeText;
            // Growth is kept only while the total length stays within MAX_TELEPHONE_NUMBER, while
            // deletions and same-length replacements are always kept. With a limit of 12 and 12
            // characters present, typing a 13th leaves validText at the old 12 characters. The
            // shared watcher computes this too, but only the telephone watcher uses it.
            if (count > before) {
                if (s.length() <= miParamsPersonnel.getContextInterface().getResources().getInteger(R.integer.MAX_TELEPHONE_NUMBER)) {
                    validText = s.toString();
                }
            } else {
                validText = s.toString();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (edittext != null) {
                if (edittext.getId() == et_telephone.getId()) {
                    // The watcher is detached around setText so writing the field does not
                    // re-enter this method. Re-attaching it afterwards keeps later typing watched.
                    et_telephone.removeTextChangedListener(etcTelephone);
                    et_telephone.setText(validText);
                    // Clamps the cursor to the text length: in the 12-character example, lastcount
                    // 13 becomes 12, the end of the restored text.
                    et_telephone.setSelection(lastcount < validText.length() ? lastcount : validText.length());
                    et_telephone.addTextChangedListener(etcTelephone);

                    // The previous number is read from the account returned by the manager, not
                    // from accountCurrent.
                    setTelephone(et_telephone.getText().toString().trim(), miParamsPersonnel.getAccountCurrent().getPhone());
                }
            }
            // Runs for every watched field on each change, including those of the shared watcher.
            FullScreenMainActivity.resetLaunchWaking(miParamsPersonnel.getContextInterface());
        }
    }

    /**
     * Normalizes the telephone number (drops the leading 0 after the country code,
     * turns a local number into "+33" form) and stores it in the current account.
     *
     * @param sTel entered number
     * @param previousNumber number currently stored in the account
     */
    private void setTelephone(String sTel, String previousNumber) {
        // nUnit is the index just after the prefix of a "+" number. This method writes into the
        // account returned by getAccountCurrent() and never calls updateDataAccount; saving
        // happens on focus loss.
        int nUnit = miParamsPersonnel.getContextInterface().getResources().getInteger(R.integer.TELEPHONE_COUNTRY_NUMBER);

        // Only a "+" at index 0 selects the international branch.
        if (sTel.indexOf("+") == 0) {
            if (sTel.length() > nUnit) {
                // A '0' right after the prefix is removed. For example, if nUnit were 3, "+330612"
                // has '0' at index 3 and becomes "+33612", written back to the field with the
                // cursor at the end.
                if (sTel.charAt(nUnit) == '0') {
                    if (sTel.length() > nUnit + 1) {
                        sTel = sTel.substring(0, nUnit) + sTel.substring(nUnit + 1);
                        miParamsPersonnel.getAccountCurrent().setPhone(sTel);

                        et_telephone.removeTextChangedListener(etcTelephone);
                        et_telephone.setText(sTel);
                        et_telephone.setSelection(sTel.length());
                        et_telephone.addTextChangedListener(etcTelephone);
                    } else {
                        // When that '0' is the last character, only the prefix is stored and the
                        // field is not rewritten.
                        sTel = sTel.substring(0, nUnit);
                        miParamsPersonnel.getAccountCurrent().setPhone(sTel);
                    }
                } else if (!sTel.equals(previousNumber)) {
                    miParamsPersonnel.getAccountCurrent().setPhone(sTel);
                }
            } else {
                // A "+" number no longer than nUnit is stored as an empty string.
                miParamsPersonnel.getAccountCurrent().setPhone("");
            }
        } else {
            // A leading '0' marks a local number. The account receives it as typed, then the field
            // shows "+33" in place of the '0', so "0612" is displayed as "+33612". The watcher is
            // detached during this write, so no second pass runs.
            if (sTel.length() > 0 && sTel.charAt(0) == '0') {
                miParamsPersonnel.getAccountCurrent().setPhone(sTel);
                sTel = "+33" + sTel.substring(1);

                et_telephone.removeTextChangedListener(etcTelephone);
                et_telephone.setText(sTel);
                et_telephone.setSelection(sTel.length());
                et_telephone.addTextChangedListener(etcTelephone);
            } else if (!sTel.equals(previousNumber)) {
                miParamsPersonnel.getAccountCurrent().setPhone(sTel);
            }
        }
    }

    /**
     * Saves the field's value when it loses focus.
     */
    private class EtFocusChange implements View.OnFocusChangeListener {
        /**
         * Its id tells changeInfosIdentity which value to save; the View passed to onFocusChange
         * is not used.
         */
        private EditText editText;

        public EtFocusChange(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Only losing focus triggers a save; gaining focus does nothing.
            if (!hasFocus) {
                try {
                    changeInfosIdentity(editText.getId());
                } catch (Exception e) {
                    GestionLog.logError("Error ViewParamsPersonnelIdentity.EtFocusChange.onFocusChange: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Keeps the two sex check boxes exclusive and saves the choice.
     */
    private class OnChangeSexe implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
            // Unchecking is ignored, so clearing the other box below fires this listener again
            // with false and has no effect.
            if (isChecked) {
                if (accountCurrent != null) {
                    // The guard skips the save when the account already holds that sex, which also
                    // keeps the setChecked calls in prepareInterface from saving.
                    if (btn.getId() == R.id.cb_sexe_h && accountCurrent.getSexe() != StructFicheContact.TSexe.tsH) {
                        accountCurrent.setSexe(StructFicheContact.TSexe.tsH);
                        cb_sexe_f.setChecked(false);
                        miParamsPersonnel.getFacilotab().updateDataAccount(accountCurrent);
                    } else if (btn.getId() == R.id.cb_sexe_f && accountCurrent.getSexe() != StructFicheContact.TSexe.tsF) {
                        accountCurrent.setSexe(StructFicheContact.TSexe.tsF);
                        cb_sexe_h.setChecked(false);
                        miParamsPersonnel.getFacilotab().updateDataAccount(accountCurrent);
                    }
                }
            }
        }
    }
}
