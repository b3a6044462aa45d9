package webservices;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Part of the web-services stand-in (WebServices): the app's downloads, from data/downloads/.
 * - the user guides (ViewAssistance, ThreadDlAndUnzip): Guides_pdf.zip zips the files of downloads/guides/ with a
 *   saveDateMaj.txt holding the guides' date (their latest change), and saveDateMaj.txt gives that date; the app
 *   downloads the zip when the date differs from the one it unpacked last;
 * - the suggested applications (StructFacilotab.loadListApplication, GestionLoadSuggestApp): files.example/pub/docs/NAME
 *   is downloads/suggestions/NAME, one app a line "package | name | description | order [| minimum SDK]", sent
 *   as the app reads it (apps split by '>', fields by '<', name and description URL-encoded); a name without a
 *   file is not found, and the app then asks suggestApps.txt;
 * - the video-call apps (ManageVisioInfos, ParserXmlVisioInfos): infosVisio.php is downloads/visio.txt, one app a
 *   line "domain | name | package", sent as XML with one element a domain;
 * - the images of the "what's new" pages (ViewNewsUpdate): the files of downloads/news_update/;
 * - the error logs (GestionLog.sendLog): logErr.php adds each log it is sent to downloads/logErr.txt;
 * - the keyboard's online check (ReceiverConnexionChange): alive.txt is downloads/alive.txt (online when not empty).
 */
final class DownloadServices {

    private DownloadServices() {
    }

    static void register(WebServices services) {
        services.on("downloads.example/pub/guide/saveDateMaj.txt", request -> Response.text(guidesDate(services)));
        services.on("downloads.example/pub/guide/Guides_pdf.zip", request -> Response.bytes(guidesZip(services), "application/zip"));
        services.on("files.example/pub/docs/", request -> suggestions(services.file("downloads/suggestions/"
                + request.path.substring("/pub/docs/".length()))));
        services.on("www.tablet-services.example/ws/app/services/infosVisio.php", request -> visio(services));
        services.on("www.vendor.example/ws/app/services/infosVisio.php", request -> visio(services));
        services.on("www.news-images.example/ws/app/images/news_update/", request -> Response.file(services.file("downloads/news_update/"
                + request.path.substring("/ws/app/images/news_update/".length())), "image/jpeg"));
        services.on("www.logs.example/ws/app/logErr.php", request -> {
            String log = String.join(" | ", request.serial(), request.param("ift"), request.param("namemod"),
                    request.param("err"), request.param("info")).replace('\n', ' ') + "\n";
            synchronized (DownloadServices.class) {
                Files.write(services.file("downloads/logErr.txt").toPath(), log.getBytes(StandardCharsets.UTF_8),
                        java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
            }
            return Response.text("OK");
        });
        services.on("www.alive-service.example/ws/services/alive.txt", request -> Response.file(services.file("downloads/alive.txt"), "text/plain"));
    }

    private static List<Path> guides(WebServices services) throws IOException {
        try (Stream<Path> files = Files.walk(services.file("downloads/guides").toPath())) {
            return files.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    /** The date of the guides: their latest change, to the second. */
    private static String guidesDate(WebServices services) throws IOException {
        long latest = 0;
        for (Path guide : guides(services))
            latest = Math.max(latest, Files.getLastModifiedTime(guide).toMillis());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(latest);
    }

    private static byte[] guidesZip(WebServices services) throws IOException {
        Path folder = services.file("downloads/guides").toPath();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path guide : guides(services)) {
                zip.putNextEntry(new ZipEntry(folder.relativize(guide).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(guide));
            }
            zip.putNextEntry(new ZipEntry("saveDateMaj.txt"));
            zip.write(guidesDate(services).getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private static Response suggestions(File list) throws IOException {
        if (!list.isFile())
            return Response.status(404);
        List<String> apps = new ArrayList<>();
        for (String line : Files.readAllLines(list.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty())
                continue;
            String[] fields = line.split("\\|");
            for (int i = 0; i < fields.length; i++)
                fields[i] = i == 1 || i == 2 ? URLEncoder.encode(fields[i].trim(), StandardCharsets.UTF_8) : fields[i].trim();
            apps.add(String.join("<", fields));
        }
        return Response.text(String.join(">", apps));
    }

    private static Response visio(WebServices services) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<visios>\n");
        for (String line : Files.readAllLines(services.file("downloads/visio.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] fields = line.split("\\|");
            if (fields.length == 3)
                xml.append("    <").append(fields[0].trim()).append(" app_name=\"").append(Response.escape(fields[1]))
                        .append("\" package_name=\"").append(Response.escape(fields[2])).append("\"/>\n");
        }
        return Response.xml(xml.append("</visios>\n").toString());
    }
}
