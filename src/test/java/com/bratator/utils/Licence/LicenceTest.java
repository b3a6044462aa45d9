package com.bratator.utils.Licence;

import android.content.Context;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.bratator.FacilotabS.NewProcess;
import com.bratator.keyboardFacilotabS.CDIPMainActivity;
import com.bratator.utils.GestionDate;
import com.bratator.utils.Licence.InAppBilling.ControlInAppBilling;
import com.bratator.utils.SharedInfosPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J20: what the licence data lets the tablet do; nothing here makes or passes a key. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    private static final long DAY = GestionDate.NB_MILLISECONDE_PER_DAY;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() throws Exception {
        NewProcess.start();
    }

    /** The licences as the server's infosLicence answer lists them, saved as the download saves them. */
    private void serverAnswered(String licences) throws Exception {
        List<StructInfoLicence> list = new ArrayList<>();
        assertTrue(new ParserXMLLicence().readerXML(xml(licences), list));
        ReflectionHelpers.callInstanceMethod(checkedToday(), "saveInfosLicences", ClassParameter.from(List.class, list));
    }

    /** Licences checked with the server today: a ManageLicence then works from what is stored, without a download. */
    private ManageLicence checkedToday() {
        if (SharedInfosPrefs.getData("licenceActivation", app, null) == null)
            SharedInfosPrefs.setData("licenceActivation", "", app);
        SharedInfosPrefs.setDataLong("lastLicenceControl", GestionDate.getTimeToday(), app);
        return new ManageLicence(app);
    }

    private static ByteArrayInputStream xml(String licences) {
        return new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><licences>" + licences + "</licences>")
                .getBytes(StandardCharsets.UTF_8));
    }

    private static long seconds(long millis) {
        return millis / 1000;
    }

    @Test
    public void serverLicencesDecideWhatTheTabletUnlocks() throws Exception {
        long now = GestionDate.getTimeToday();
        serverAnswered("<licence type_licence=\"50\" date_activation=\"" + seconds(now - 100 * DAY) + "\" nom_app=\"Facilotab\""
                + " email=\"marie@example.fr\" can_transfert=\"1\"/>"
                + "<licence type_licence=\"5\" date_activation=\"" + seconds(now - 10 * DAY) + "\" nom_app=\"Imagier\"/>"
                + "<licence type_licence=\"71\" date_activation=\"" + seconds(now - 10 * DAY) + "\" nom_app=\"Version 6\"/>");

        ManageLicence licence = checkedToday();
        assertTrue(licence.activLicenceActivation());
        assertTrue(licence.activLicenceActivation(true));
        assertFalse(licence.isActivationPro());
        assertTrue(licence.canActivationTransfer());
        assertEquals("marie@example.fr", licence.getInfosLicenceActivation().getEmail());
        assertEquals(1, licence.getLicencesGames().size());
        assertEquals("Imagier", licence.getLicencesGames().get(0).getName());
        assertTrue(licence.hasAccessCompV6());
        assertTrue(licence.hasAccessAllComp());

        // an answer the parser can't read (a licence without its type) is refused, so the download keeps what is stored
        assertFalse(new ParserXMLLicence().readerXML(xml("<licence nom_app=\"x\"/>"), new ArrayList<>()));
    }

    @Test
    public void subscriptionCountsUntilItsExpiryAndWarnsInItsLastDays() throws Exception {
        long now = GestionDate.getTimeToday();
        serverAnswered("<licence type_licence=\"51\" date_activation=\"" + seconds(now - 27 * DAY)
                + "\" date_expiration=\"" + seconds(now + 3 * DAY + DAY / 2) + "\" nom_app=\"Abonnement\"/>");
        ManageLicence licence = checkedToday();
        assertTrue(licence.activLicenceActivation());
        // a subscription holds every component
        assertTrue(licence.hasAccessCompV6());
        final int[] warnedDaysLeft = {-1};
        licence.setOnExpLicence(new ManageLicence.OnExpiration() {
            public void onExpiration(int nbDays) {
                warnedDaysLeft[0] = nbDays;
            }

            public void onNeedEmailActivation() {
            }
        });
        assertEquals(3, warnedDaysLeft[0]);

        serverAnswered("<licence type_licence=\"51\" date_activation=\"" + seconds(now - 31 * DAY)
                + "\" date_expiration=\"" + seconds(now - DAY) + "\" nom_app=\"Abonnement\"/>");
        licence = checkedToday();
        assertFalse(licence.activLicenceActivation());
        assertFalse(licence.hasAccessCompV6());
        assertFalse(licence.getInfosLicenceActivation().is_activated());
    }

    @Test
    public void withoutLicenceTheTrialLastsThirtyDaysThenFeaturesStayLocked() {
        // no activation licence from the server; the trial counts from the first look-up
        ManageLicence licence = checkedToday();
        assertTrue(licence.activLicenceActivation());
        assertFalse(licence.activLicenceActivation(true));
        assertTrue(licence.getInfosLicenceActivation().gettActivation().isDemo());
        assertFalse(licence.isDemoSoonExpired());

        SharedInfosPrefs.setDataLong("installTimeApp", GestionDate.getTimeToday() - 25 * DAY, app, true);
        licence = checkedToday();
        assertTrue(licence.activLicenceActivation());
        assertTrue(licence.isDemoSoonExpired());

        SharedInfosPrefs.setDataLong("installTimeApp", GestionDate.getTimeToday() - 31 * DAY, app, true);
        licence = checkedToday();
        assertNull(licence.getInfosLicenceActivation());
        assertFalse(licence.activLicenceActivation());
        assertFalse(licence.hasAccessCompV6());
    }

    @Test
    public void playBillingOutOfReachAnswersUnpaid() {
        CDIPMainActivity activity = Robolectric.buildActivity(CDIPMainActivity.class).setup().get();
        ControlInAppBilling billing = new ControlInAppBilling(activity);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(billing.isReady());
        assertFalse(billing.hasProductActive(ControlInAppBilling.ID_PACK_CLASS_ILL, BillingClient.ProductType.INAPP));
        assertFalse(billing.hasProductActive(ControlInAppBilling.ID_PACK_CLASS_1M_ABO, BillingClient.ProductType.SUBS));
        assertEquals(0, billing.getTimePurchaseProduct(ControlInAppBilling.ID_PACK_CLASS_ILL, BillingClient.ProductType.INAPP));
        assertTrue(billing.getListInfoProduct(ControlInAppBilling.TGroupProduct.tgpAll, false).isEmpty());
    }
}
