/*
 * Checks the rules of the "what's new" pages, kept per account in NewsUpdateBdd, and
 * ManageNewsUpdate.isActionActive. The first test marks pages seen through updateSeenUpdate and
 * reads the order back. It then opens a second NewsUpdateBdd on a new StructAccount with the same
 * address, to show that nothing is added twice and the seen flags persist. The second test builds
 * bare StructNewsUpdate values with only id_action set, and checks that a page counts as active
 * once the matching personal setting of the account is on.
 */
package com.bratator.FacilotabS.util.NewsUpdate;

import android.app.Application;

import com.bratator.FacilotabS.bdd.FacilotabBdd;
import com.bratator.FacilotabS.util.StructAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * J23 Update: the rules of the "what's new" pages of version 06.02.04, kept per account in a local database. The
 * app shows the pages (ViewNewsUpdate) only to a tablet with an activated licence other than the trial
 * (ManageLicence.activLicenceActivation(true) at each of its entries), which the licence services refuse here.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateNewsPagesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private StructAccount account(String email) {
        // Each call builds a new StructAccount over a new FacilotabBdd, which is how the first
        // test simulates a later start.
        return new StructAccount(app, new FacilotabBdd(app), email, "");
    }

    /**
     * Asserts that the read succeeded and returns the titles in the order the database gives them.
     */
    private static List<String> titles(NewsUpdateBdd pages, boolean onlyNotSeen) {
        List<StructNewsUpdate> list = new ArrayList<>();
        assertTrue(pages.getListNewsUpdate(list, onlyNotSeen));
        return list.stream().map(StructNewsUpdate::getTitle).collect(Collectors.toList());
    }

    @Test
    public void seenPagesGoLastAndAreNoLongerAnnounced() {
        StructAccount account = account("paul.durand@example.com");
        NewsUpdateBdd pages = new NewsUpdateBdd(app, account);
        List<StructNewsUpdate> list = new ArrayList<>();
        // The pages not yet seen. Marking the first four seen leaves one, as the assertions below
        // show.
        pages.getListNewsUpdate(list, true);
        for (StructNewsUpdate page : list.subList(0, 4)) {
            page.setIs_seen(true);
            assertTrue(pages.updateSeenUpdate(page));
        }
        // Seen pages go after unseen ones: the single unseen page comes first, then the four seen
        // in their order.
        assertEquals(List.of("Traduction des pages Internet", "Visualisation des contacts", "Visualisation des actualités",
                "Visualisation des notifications", "Envoyer un message vocal"), titles(pages, false));
        assertEquals(List.of("Traduction des pages Internet"), titles(pages, true));

        list.clear();
        pages.getListNewsUpdate(list, true);
        // Marking the last unseen page leaves none to announce.
        list.get(0).setIs_seen(true);
        assertTrue(pages.updateSeenUpdate(list.get(0)));
        assertFalse(pages.existNewsUpdate(true));

        // the next start of the app adds no page twice and remembers what was seen
        NewsUpdateBdd nextStart = new NewsUpdateBdd(app, account("paul.durand@example.com"));
        // Five pages, the same count as before, so the new instance added none a second time.
        assertEquals(5, titles(nextStart, false).size());
        assertFalse(nextStart.existNewsUpdate(true));
    }

    @Test
    public void pageFeatureCountsAsActiveOnceTurnedOn() {
        StructAccount account = account("marie.leroy@example.com");
        StructNewsUpdate translate = new StructNewsUpdate();
        // Only id_action is set; isActionActive decides from it and the account's personal
        // settings.
        translate.id_action = ManageNewsUpdate.TNewsUpdate.tnuTranslateWeb.ToInt();
        StructNewsUpdate notifications = new StructNewsUpdate();
        notifications.id_action = ManageNewsUpdate.TNewsUpdate.tnuNotification.ToInt();

        assertFalse(ManageNewsUpdate.isActionActive(translate, account));
        assertFalse(ManageNewsUpdate.isActionActive(notifications, account));
        // Turning on the two matching settings is all that changes before the checks below.
        account.getParams().getParamsPerso().setAccessTranslateWebPage(true);
        account.getParams().getParamsPerso().setShowResumeNotification(true);
        assertTrue(ManageNewsUpdate.isActionActive(translate, account));
        assertTrue(ManageNewsUpdate.isActionActive(notifications, account));
    }
}
