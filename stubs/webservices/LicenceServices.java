package webservices;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Part of the web-services stand-in (WebServices): the licence services and the remote lock of
 * www.tablet-services.example (GestionWS), which can't be rebuilt here. The licence services always refuse, each
 * with the answer by which the app reads a refusal, so the trial and every licence check stay as they are:
 * infosLicence.php lists no licence (ManageLicence then counts the trial), transfertTab.php says the tablet is
 * unknown (404), and valideInstalle.php, majInstalle.php, getCodeActivation.php and activeApp.php answer an error
 * status (the app reads any failure of these the same way). The remote lock, lockTab.php, answers "Inactive"
 * (blocked, tablet known) for the serials listed in licence/locked-serials.txt of the data folder, read at each
 * request; for the others a text that is neither "Inactive" nor "Not Found", which the app reads as not blocked.
 */
final class LicenceServices {

    private static final String SERVICES = "www.tablet-services.example/ws/app/services/";

    private LicenceServices() {
    }

    static void register(WebServices services) {
        services.on(SERVICES + "infosLicence.php",
                request -> Response.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><licences></licences>"));
        services.on(SERVICES + "transfertTab.php", request -> Response.status(404));
        for (String refused : new String[]{"valideInstalle.php", "majInstalle.php", "getCodeActivation.php"})
            services.on(SERVICES + refused, request -> Response.status(403));
        services.on("www.tablet-services.example/ws/app/activeApp.php", request -> Response.status(403));
        services.on(SERVICES + "lockTab.php",
                request -> Response.text(lockedSerials(services).contains(request.serial()) ? "Inactive" : "Active"));
    }

    private static List<String> lockedSerials(WebServices services) throws IOException {
        return Files.readAllLines(services.file("licence/locked-serials.txt").toPath(), StandardCharsets.UTF_8);
    }
}
