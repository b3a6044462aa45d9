package webservices;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Part of the web-services stand-in (WebServices): the games list and the partner service.
 *
 * - www.tabsync.example/jeuxHTML5/ (GestionJeux): the games list xmlApps.xml, in the form ParserXMLJeux reads, made
 *   from data/games/games.txt (one game a line: id | display name | game name | Play pack | address of the game).
 *   No game is marked bought ("achat"): purchases are Play's, which answers unpaid.
 * - www.facilotab.com/ws/facilotab/infosPartenaire.php (GestionXmlPartner): the partner file for the code sent, made
 *   from data/partners/CODE.properties (name, version, colours, home tiles and news feeds), in the language sent.
 *   A code without a file, or an empty one, is refused (404: the app downloads nothing and says the code is not
 *   valid); a tablet that holds the partner's version already gets nothing (204), which the app reads as up to date.
 */
final class GamesPartnerServices {

    /** ColorInterface typeInterface of each colour key (StructPartner.TColorInterface). */
    private static final String[] COLOURS = {"menu", "menuText", "banner", "bannerText"};

    private GamesPartnerServices() {
    }

    static void register(WebServices services) {
        services.on("www.tabsync.example/jeuxHTML5/", request -> request.path.equals("/jeuxHTML5/")
                ? games(services.file("games/games.txt")) : Response.status(404));
        services.on("www.facilotab.com/ws/facilotab/infosPartenaire.php", request -> partner(services, request));
    }

    private static Response games(File list) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<apps>\n");
        for (String line : Files.readAllLines(list.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#"))
                continue;
            String[] game = line.split("\\|");
            xml.append("<app id_jeu=\"").append(game[0].trim()).append("\" dispName=\"").append(Response.escape(game[1]))
                    .append("\" appName=\"").append(Response.escape(game[2])).append("\" gameName=\"").append(Response.escape(game[2]))
                    .append("\" pack_play_store=\"").append(Response.escape(game[3])).append("\" URL=\"").append(Response.escape(game[4]))
                    .append("\" TS=\"").append(list.lastModified() / 1000).append("\"/>\n");
        }
        return Response.xml(xml.append("</apps>\n").toString());
    }

    private static Response partner(WebServices services, Request request) throws IOException {
        String code = String.valueOf(request.param("code"));
        File file = services.file("partners/" + code + ".properties");
        if (!code.matches("[A-Za-z0-9_-]+") || !file.isFile())
            return Response.status(404);
        Properties partner = WebServices.properties(file);
        String version = partner.getProperty("version", "1").trim();
        if (version.equals(request.param("versionCode")))
            return Response.status(204);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Partenaire>\n")
                .append("<Code value=\"").append(code).append("\" version=\"").append(version).append("\"/>\n")
                .append("<Name value=\"").append(Response.escape(partner.getProperty("name", code))).append("\"/>\n")
                .append("<Language value=\"").append(Response.escape(String.valueOf(request.param("lang")))).append("\"/>\n");
        for (int type = 0; type < COLOURS.length; type++)
            if (partner.getProperty("colour." + COLOURS[type]) != null)
                xml.append("<ColorInterface typeInterface=\"").append(type).append("\" colorInterface=\"")
                        .append(0xFF000000 | Integer.parseInt(partner.getProperty("colour." + COLOURS[type]).trim().substring(1), 16))
                        .append("\"/>\n");
        for (int i = 1; partner.getProperty("tile." + i) != null; i++) {
            // type of the tile (StructShortcut.TShortcut) | its name | its data
            String[] tile = partner.getProperty("tile." + i).split("\\|", -1);
            xml.append("<Raccourci typeData=\"").append(tile[0].trim()).append("\" libelle=\"").append(Response.escape(tile[1]))
                    .append("\" data=\"").append(Response.escape(tile[2])).append("\" ordre=\"").append(i).append("\" dateEdit=\"")
                    .append(file.lastModified() / 1000).append("\" flag=\"0\" idParent=\"0\"/>\n");
        }
        for (int i = 1; partner.getProperty("feed." + i) != null; i++) {
            // title | address of the feed, refreshed after 15 minutes as the app's own feeds
            String[] feed = partner.getProperty("feed." + i).split("\\|");
            xml.append("<RssInfos libelle=\"").append(Response.escape(feed[0])).append("\" url=\"").append(Response.escape(feed[1]))
                    .append("\" interval=\"900000\" id_category=\"0\" id_category_parent=\"0\" ordre=\"").append(i)
                    .append("\"/>\n");
        }
        return Response.xml(xml.append("</Partenaire>\n").toString());
    }
}
