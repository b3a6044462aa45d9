package com.bratator.utils.FavorisWeb;

import android.content.Context;
import android.os.Looper;

import com.bratator.FacilotabS.AccountOnTablet;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.Storage.ManageDisk;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebFavouritesTest {

    @After
    public void endProcess() throws Exception {
        AccountOnTablet.newProcess();
    }

    private static StructFavoriWeb favourite(String url, String title) {
        return new StructFavoriWeb(url, title);
    }

    /** "title:order" of the account's favourites as the app reads them back from its database. */
    private static List<String> stored(StructAccount account) {
        GestionFavoriWeb favourites = AccountOnTablet.reopen(account).getGestionFavoriWeb();
        assertTrue(favourites.loadListWebs(true));
        List<String> list = new ArrayList<>();
        for (StructFavoriWeb f : favourites.getListFavs())
            list.add(f.getLibelle() + ":" + f.getOrdre());
        return list;
    }

    /** The favourites changes waiting to be sent to the server: "title:actif". */
    private static List<String> queued(StructAccount account) throws Exception {
        File file = ManageDisk.getFile(RuntimeEnvironment.getApplication(), GestionFavWebSync.NAME_XML_FILE_PER,
                "web/Favoris_" + account.getMailNorm() + "/", ManageDisk.TFolder.tfDefault);
        List<String> entries = new ArrayList<>();
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("favori");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            entries.add(e.getAttribute("titre") + ":" + e.getAttribute("actif"));
        }
        return entries;
    }

    /** Favourites are added at the end, moved up, deleted (the next ones close the gap), and each change is kept for the server. */
    @Test
    public void favouritesAreAddedMovedAndDeleted() throws Exception {
        StructAccount account = AccountOnTablet.create("marie.durand@mail.example");
        GestionFavoriWeb favourites = account.getGestionFavoriWeb();
        StructFavoriWeb meteo = favourite("https://www.meteo.example/", "Météo");
        StructFavoriWeb journal = favourite("https://journal.example/", "Journal");
        StructFavoriWeb recettes = favourite("https://recettes.example/", "Recettes");
        assertTrue(favourites.addFav(meteo));
        assertTrue(favourites.addFav(journal));
        assertTrue(favourites.addFav(recettes));
        assertEquals(List.of("Météo:1", "Journal:2", "Recettes:3"), stored(account));
        // made on the tablet: a local id, below zero, until the server gives its own
        assertTrue(meteo.getIdWeb() < 0 && journal.getIdWeb() < 0 && recettes.getIdWeb() < 0);

        favourites.moveTopFav(recettes);
        assertTrue(favourites.deleteFav(meteo));

        assertEquals(List.of("Recettes:1", "Journal:2"), stored(account));
        assertEquals(List.of("Météo:1", "Journal:1", "Recettes:1", "Journal:1", "Recettes:1", "Météo:0", "Recettes:1", "Journal:1"),
                queued(account));
    }

    /** Favourites kept by an older version in a text file move into the database when the account's base is made. */
    @Test
    public void oldTextFavouritesMoveIntoTheDatabase() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        StructAccount account = AccountOnTablet.create("marie.durand@mail.example");
        File text = ManageDisk.getFile(app, "Favoris.txt", "web/Favoris_" + account.getMailNorm() + "/", ManageDisk.TFolder.tfDefault);
        text.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(text)) {
            writer.write("https://journal.example/[FAV_LBL]Mon journal\nhttps://www.meteo.example/[FAV_LBL] ");
        }

        account.getGestionFavoriWeb();
        String flag = StructFavoriWeb.DATA_BASE_NAME + account.getEmail();
        for (long end = System.currentTimeMillis() + 10_000; !"0".equals(SharedInfosPrefs.getData(flag, app)) && System.currentTimeMillis() < end; )
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));

        // in the file's order; a blank title shows the site's name
        assertEquals(List.of("Mon journal:0", "meteo.example:1"), stored(account));
        assertFalse(text.exists());
        assertTrue(new File(text.getParent(), "old_Favoris.txt").exists());
    }
}
