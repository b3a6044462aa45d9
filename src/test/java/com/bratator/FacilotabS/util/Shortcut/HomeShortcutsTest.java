package com.bratator.FacilotabS.util.Shortcut;

import com.bratator.FacilotabS.AccountOnTablet;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.utils.Storage.ManageDisk;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class HomeShortcutsTest {

    private static final List<String> DEFAULT_TILES = List.of("Contacts", "Messages", "Galerie", "Applications", "Internet", "Jeux",
            "Actualités", "Agenda");

    @After
    public void endProcess() throws Exception {
        AccountOnTablet.newProcess();
    }

    private static StructShortcut appTile(String name, String packageName) {
        StructShortcut tile = new StructShortcut();
        tile.setTypeShortcut(StructShortcut.TShortcut.tsApp);
        tile.setData(packageName);
        tile.setLibelle(name);
        return tile;
    }

    private static List<String> labels(List<StructShortcut> tiles) {
        List<String> labels = new ArrayList<>();
        for (StructShortcut tile : tiles)
            labels.add(tile.getLibelle());
        return labels;
    }

    /** The home tiles in their order, as the app reads them back from the account's database. */
    private static List<String> stored(StructAccount account) {
        return labels(AccountOnTablet.reopen(account).getGestionDatasShortcuts(null).getListShortcut());
    }

    private static List<String> with(List<String> tiles, int index, String... more) {
        List<String> list = new ArrayList<>(tiles);
        list.addAll(index, List.of(more));
        return list;
    }

    /** The tile changes waiting to be sent to the server: "label:isRemove". */
    private static List<String> queued(StructAccount account) throws Exception {
        File file = ManageDisk.getFile(RuntimeEnvironment.getApplication(), GestionShortcutSync.NAME_XML_FILE_PER,
                account.getMailNorm() + "/", ManageDisk.TFolder.tfDefault);
        List<String> entries = new ArrayList<>();
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("raccourci");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            entries.add(e.getAttribute("libelle") + ":" + e.getAttribute("isRemove"));
        }
        return entries;
    }

    /** A new tablet has the app's tiles; a tile is added at the end, moved left, removed, each change kept for the server. */
    @Test
    public void homeTilesAreAddedMovedAndRemoved() throws Exception {
        StructAccount account = AccountOnTablet.create("marie.durand@mail.example");
        GestionDatasShortcut tiles = account.getGestionDatasShortcuts(null);
        assertEquals(DEFAULT_TILES, labels(tiles.getListShortcut()));

        StructShortcut radio = appTile("Radio", "com.example.radio");
        assertTrue(tiles.addShortcut(radio, true, null));
        assertEquals(with(DEFAULT_TILES, 8, "Radio"), stored(account));

        assertTrue(tiles.moveToLeft(radio, null));
        assertEquals(with(DEFAULT_TILES, 7, "Radio"), stored(account));

        assertTrue(tiles.deleteShortcut(radio, true, null));
        assertEquals(DEFAULT_TILES, stored(account));
        assertEquals(List.of("Radio:false", "Radio:false", "Agenda:false", "Radio:true"), queued(account));
    }

    /**
     * Hiding the ephemeris brings the assistance tile: at the end, or in 12th place when the bar already has 12 tiles
     * (the later ones move one place on); showing the ephemeris again takes it away.
     */
    @Test
    public void assistanceTileTakesTheEphemerisPlace() throws Exception {
        StructAccount account = AccountOnTablet.create("marie.durand@mail.example");
        GestionDatasShortcut tiles = account.getGestionDatasShortcuts(null);

        account.getParams().getParamsPerso().setShowEphemeris(false);
        tiles.loadListShortcuts(true, null, !account.getParams().getParamsPerso().isShowEphemeris());
        assertEquals(with(DEFAULT_TILES, 8, "Assistance"), stored(account));

        account.getParams().getParamsPerso().setShowEphemeris(true);
        tiles.loadListShortcuts(true, null, !account.getParams().getParamsPerso().isShowEphemeris());
        assertEquals(DEFAULT_TILES, stored(account));

        for (String name : List.of("Radio", "Journal", "Loto", "Météo"))
            assertTrue(tiles.addShortcut(appTile(name, "com.example." + name.toLowerCase()), true, null));
        account.getParams().getParamsPerso().setShowEphemeris(false);
        tiles.loadListShortcuts(true, null, !account.getParams().getParamsPerso().isShowEphemeris());
        assertEquals(with(DEFAULT_TILES, 8, "Radio", "Journal", "Loto", "Assistance", "Météo"), stored(account));
    }
}
