/*
 * Robolectric tests of contacts. One test adds a contact through the Contacts tile; the others
 * call addContact, updateContact and removeContact on StructAccount directly. They reopen the
 * account through AccountOnTablet.reopen to read the list back from the database. queued parses
 * the account's GestionContact.NAME_XML_FILE_PER file in its mail folder, so each test checks both
 * the stored list and the changes kept for the server, in order. AccountOnTablet.newProcess runs
 * after each test.
 */
package com.bratator.FacilotabS.util.Contact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.bratator.FacilotabS.AccountOnTablet;
import com.bratator.FacilotabS.AppStart;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.Mail.StructAccountMail;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.Storage.ManageDisk;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import static com.bratator.FacilotabS.Person.newTablet;
import static com.bratator.FacilotabS.Person.shown;
import static com.bratator.FacilotabS.Person.tap;
import static com.bratator.FacilotabS.Person.texts;
import static com.bratator.FacilotabS.Person.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J5 Contacts: the Contacts tile's list and the contact card where a person adds a contact; what the account keeps
 * of its contacts (FacilotabBdd) and queues for the contacts server; the actions of a contact's card.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    @After
    public void endProcess() throws Exception {
        AccountOnTablet.newProcess();
    }

    /**
     * A contact with just these four fields set. Empty strings stand for an absent email or phone.
     */
    private static StructContact contact(String first, String last, String email, String phone) {
        StructContact c = new StructContact(RuntimeEnvironment.getApplication());
        c.setFirstName(first);
        c.setLastName(last);
        c.setPhone(phone);
        c.setEmail(email);
        return c;
    }

    private static List<String> names(StructAccount account) {
        List<String> names = new ArrayList<>();
        for (StructContact c : account.getListContacts())
            names.add(c.getDisplayName());
        return names;
    }

    /** The contacts changes waiting to be sent to the server: "name:IsRemove" in the order they were made. */
    private static List<String> queued(StructAccountMail account) throws Exception {
        // The file sits in the account's mail folder. When it does not exist the result is an
        // empty list, which the demo-account test relies on.
        File file = ManageDisk.getFile(RuntimeEnvironment.getApplication(), GestionContact.NAME_XML_FILE_PER,
                account.getMailNorm() + "/", ManageDisk.TFolder.tfDefault);
        List<String> entries = new ArrayList<>();
        if (file.exists()) {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("Contact");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                // Each entry joins FirstName and IsRemove with a colon: an addition gives the
                // first name followed by ":false", a removal the first name followed by ":true".
                entries.add(e.getAttribute("FirstName") + ":" + e.getAttribute("IsRemove"));
            }
        }
        return entries;
    }

    /**
     * Matching is on the exact first name, case included. Null comes back when none matches.
     */
    private static StructContact find(StructAccount account, String firstName) {
        for (StructContact c : account.getListContacts())
            if (c.getFirstName().equals(firstName))
                return c;
        return null;
    }

    /** From the Contacts tile, the person fills a new contact's card and validates it: the contact is listed and kept for the server. */
    @Test
    @Config(qualifiers = "fr-rFR-w1280dp-h800dp-land")
    public void contactAddedFromTheContactsTileIsListed() throws Exception {
        // a tablet without network: the app checks only that the address has an "@"
        newTablet(false);
        StructAccountMail account = AccountOnTablet.inUse();
        Activity activity = AppStart.launchLauncher();
        tap(activity, "Contacts");
        tap(activity, "Ajouter ou modifier un contact");
        ((EditText) activity.findViewById(R.id.et_firstname)).setText("Jeanne");
        ((EditText) activity.findViewById(R.id.et_lastname)).setText("Martin");
        ((EditText) activity.findViewById(R.id.et_mail)).setText("jeanne.martin@mail.example");
        tap(activity, "Valider");

        // The screen's texts are the failure message, so a failed wait shows what was on screen.
        assertTrue(texts(activity).toString(), waitUntil(() -> shown(activity, "Jeanne Martin") != null));
        // Exactly one change is queued, an addition.
        assertEquals(List.of("Jeanne:false"), queued(account));
    }

    /** Contacts are listed by name, edited, removed, and called from their card; each change is kept for the server. */
    @Test
    public void contactIsEditedRemovedAndCalled() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The SIM is set ready before the account exists; the call action checked later needs it.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
        StructAccount account = AccountOnTablet.create("marie.durand@mail.example");

        assertTrue(account.addContact(contact("Jeanne", "Martin", "jeanne.martin@mail.example", "0611223344")));
        // This second contact has a lowercase first name and no email, which the order check below
        // relies on.
        assertTrue(account.addContact(contact("albert", "Petit", "", "0622334455")));

        // The list (read back from the tablet's database) is in name order, whatever the case
        account = AccountOnTablet.reopen(account);
        // The lowercase first name sorts before the capitalised one, showing that the order
        // ignores case.
        assertEquals(List.of("albert Petit", "Jeanne Martin"), names(account));

        StructContact jeanne = find(account, "Jeanne");
        jeanne.setPhone("0699887766");
        assertTrue(account.updateContact(jeanne));
        assertTrue(account.removeContact(find(account, "albert")));

        account = AccountOnTablet.reopen(account);
        assertEquals(List.of("Jeanne Martin"), names(account));
        jeanne = find(account, "Jeanne");
        assertEquals("0699887766", jeanne.getPhone());
        // Four entries, in the order the changes were made. The two additions come first, then the
        // phone update, queued as another non-removal for the same contact, and last the removal
        // with IsRemove true.
        assertEquals(List.of("Jeanne:false", "albert:false", "Jeanne:false", "albert:true"), queued(account));

        // Her card offers a phone call (the tablet has a SIM); the call action dials her number
        List<StructContactAction> actions = new ArrayList<>();
        assertTrue(jeanne.loadListActions(actions, false));
        StructContactAction call = null;
        // Should the card hold several call actions, the last one is kept.
        for (StructContactAction action : actions)
            if (action.getTSender() == StructContact.typeSender.tsPhoneCall)
                call = action;
        assertNotNull(call);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // startCallPhone must report success and start ACTION_CALL with a tel: URI built from the
        // updated number.
        assertTrue(ManagerPackageInfo.startCallPhone(activity, call.getData()));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:0699887766", dial.getDataString());
    }

    /** A contact is removed by an account opened afresh, whose contacts list was not read yet: it goes and the removal is kept for the server. */
    @Test
    public void contactRemovedBeforeTheListIsReadIsGoneAndQueued() throws Exception {
        StructAccount account = AccountOnTablet.create("marie.durand@mail.example");
        assertTrue(account.addContact(contact("Jeanne", "Martin", "jeanne.martin@mail.example", "")));
        assertTrue(account.addContact(contact("albert", "Petit", "albert.petit@mail.example", "")));
        // The contact removed comes from a different account object than the one removing it.
        // Removal therefore works from the contact's own data, not from a list this account has
        // loaded.
        StructContact albert = find(AccountOnTablet.reopen(account), "albert");

        account = AccountOnTablet.reopen(account);
        assertTrue(account.removeContact(albert));

        assertEquals(List.of("Jeanne Martin"), names(AccountOnTablet.reopen(account)));
        // Three entries: the two additions and a single removal.
        assertEquals(List.of("Jeanne:false", "albert:false", "albert:true"), queued(account));
    }

    /** The actions chosen for a contact (write, call) are kept: after a restart its card still offers them. */
    @Test
    public void contactCardKeepsItsActionsAfterRestart() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
        StructAccount account = AccountOnTablet.create("marie.durand@mail.example");
        // The default contact actions are loaded into the personal params. The new contact takes
        // that list as its selected actions before it is added.
        account.getParams().getParamsPerso().loadDefaultCtcAction(false);
        StructContact jeanne = contact("Jeanne", "Martin", "jeanne.martin@mail.example", "0611223344");
        jeanne.setListActionSelected(account.getParams().getParamsPerso().getListCtcActionDefault());
        assertTrue(account.addContact(jeanne));

        jeanne = find(AccountOnTablet.reopen(account), "Jeanne");
        List<StructContactAction> card = new ArrayList<>();
        assertTrue(jeanne.loadListActions(card, true));
        List<StructContact.typeSender> kinds = new ArrayList<>();
        for (StructContactAction action : card)
            kinds.add(action.getTSender());
        // After reopening, the card offers mail then phone call, in that order.
        assertEquals(List.of(StructContact.typeSender.tsMail, StructContact.typeSender.tsPhoneCall), kinds);
    }

    /** The demo account's contacts stay on the tablet: nothing is queued for the server. */
    @Test
    public void demoAccountContactsAreNotSentToTheServer() throws Exception {
        StructAccount account = AccountOnTablet.create("demoaccount1@democompany.example");

        assertTrue(account.addContact(contact("Paul", "Demo", "paul@mail.example", "")));

        assertEquals(List.of("Paul Demo"), names(AccountOnTablet.reopen(account)));
        // An empty result also covers the case where no file was written at all.
        assertEquals(List.of(), queued(account));
    }
}
