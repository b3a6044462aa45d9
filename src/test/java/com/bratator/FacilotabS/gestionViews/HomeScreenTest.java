/*
 * Starts a demo account and checks that the home screen shows its six tiles by their text. It then
 * opens Messages, returns with "Accueil" and opens Contacts. Each screen is recognised by a list
 * view being shown plus a heading text, and the failure message lists the visible texts.
 * NewProcess.start runs after the test so that the next one starts anew.
 */
package com.bratator.FacilotabS.gestionViews;

import android.app.Activity;

import com.bratator.FacilotabS.NewProcess;
import com.bratator.FacilotabS.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.bratator.FacilotabS.Person.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J1 Home screen: the tiles of the home screen open their screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-w1280dp-h800dp-land")
public class HomeScreenTest {

    @After
    public void leave() throws Exception {
        NewProcess.start();
    }

    @Test
    public void tilesOpenMailboxAndContacts() throws Exception {
        Activity activity = startWithDemoAccount();
        for (String tile : new String[]{"Contacts", "Messages", "Galerie", "Applications", "Internet", "Actualités"})
            assertNotNull(tile + " in " + texts(activity), shown(activity, tile));

        tap(activity, "Messages");
        // The mailbox list being shown, together with "Écrire un message", shows that Messages
        // took the screen.
        assertTrue(activity.findViewById(R.id.lv_itemmailbox).isShown());
        assertNotNull(shown(activity, "Écrire un message"));

        tap(activity, "Accueil");
        tap(activity, "Contacts");
        // "Accueil" comes first; the contacts list and "Mes contacts" then show the second tile
        // opened its own screen.
        assertTrue(activity.findViewById(R.id.lv_itemcontact1).isShown());
        assertNotNull(shown(activity, "Mes contacts"));
    }
}
