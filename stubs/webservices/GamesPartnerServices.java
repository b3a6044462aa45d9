package webservices;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the web-services stand-in (WebServices): the games list and the partner service.
 *
 * - www.tabsync.example/jeuxHTML5/ (GestionJeux): the games list xmlApps.xml, in the form ParserXMLJeux reads, made
 *   from data/games/games.txt (one game a line: id | display name | game name | Play pack | address of the game).
 *   No game is marked bought ("achat"): purchases are Play's, which answers unpaid.
 * - www.facilotab.com/ws/facilotab/infosPartenaire.php (GestionXmlPartner): the partner file for the code sent,
 *   data/partners/CODE.xml, as the server sends it (the nodes GestionXmlPartner reads; the version is the Code node's).
 *   A code without a file, or an empty one, is refused (404: the app downloads nothing and says the code is not
 *   valid); a tablet that holds the partner's version already gets nothing (204), which the app reads as up to date.
 */
final class GamesPartnerServices {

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
        File file = services.file("partners/" + code + ".xml");
        if (!code.matches("[A-Za-z0-9_-]+") || !file.isFile())
            return Response.status(404);
        String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        Matcher version = Pattern.compile("<Code\\b[^>]*\\bversion=\"([^\"]*)\"").matcher(xml);
        if (version.find() && version.group(1).equals(request.param("versionCode")))
            return Response.status(204);
        return Response.xml(xml);
    }
}
