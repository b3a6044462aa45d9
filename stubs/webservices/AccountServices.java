package webservices;

import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the web-services stand-in (WebServices): the services of the first start and of accounts on
 * www.tablet-services.example (GestionWS: terms version, address check, registration and its e-mail change, helper
 * notice, stats, ping) and the mail server list of ws.example (StructFacilotab.DownloadInfosMails). They answer
 * from webservices.properties (terms.version, accepted.domains, mail.DOMAIN) and from what the app sent before
 * (registrations, mail servers); the terms page (cgu.html, url_cgu) is data/terms/cgu.html, a placeholder.
 */
final class AccountServices {

    private static final String HOST = "www.tablet-services.example";

    private AccountServices() {
    }

    static void register(WebServices services) {
        // a number: the version of the terms the person accepts (ViewConditionsUtilisation, StructFacilotab)
        services.on(HOST + "/ws/app/services/infosCGU.php", request -> Response.text(services.setting("terms.version", "")));
        // the terms page that the terms screen shows (ViewConditionsUtilisation, url_cgu)
        services.on(HOST + "/cgu.html", request -> Response.file(services.file("terms/cgu.html"), "text/html; charset=UTF-8"));
        // the app takes any body that holds "OK" as an accepted address (GestionWS.isValidDomaine)
        services.on(HOST + "/ws/services/EmailControl", request -> Response.text(accepted(services, request.param("email")) ? "OK" : "KO"));
        // the helper notice and the stats: kept (WebServices.received), the app reads only the status
        services.on(HOST + "/ws/app/services/sendMailHelper.php", request -> Response.text("OK"));
        services.on(HOST + "/ws/app/stats", request -> Response.text("OK"));

        // the registered accounts, by e-mail: the registration request
        Map<String, Request> registered = new ConcurrentHashMap<>();
        services.on(HOST + "/ws/app/bonEmail", request -> {
            if (request.param("email") == null)
                return Response.status(400);
            registered.put(request.param("email"), request);
            return Response.text("OK");
        });
        // the statuses that ViewComptes tells apart (GestionWS.TErrorServ)
        services.on(HOST + "/ws/app/majEmailTablette", request -> {
            String old = request.param("old_email"), changed = request.param("new_email");
            if (old == null || changed == null)
                return Response.status(400);
            if (!registered.containsKey(old))
                return Response.status(404);
            if (!accepted(services, changed))
                return Response.status(406);
            if (registered.containsKey(changed))
                return Response.status(409);
            registered.put(changed, registered.remove(old));
            return Response.text("OK");
        });

        // the ping: exactly "1" means the tablet reaches the app's services (GestionWS.isConnectedInternet)
        services.on(HOST + "/ws/services/alive.txt", request -> Response.text("1"));

        // the mail server list in the form of domaines.xml (GestionXmlInfosMail), which replaces the tablet's list:
        // the servers of the data file, then those that tablets checked and posted with the request (connectionsXml)
        Set<String> posted = new CopyOnWriteArraySet<>();
        services.on("ws.example/ws/services/infosConnexions.php", request -> {
            Matcher entries = Pattern.compile("<_[^<>]*/>").matcher(String.valueOf(request.fileText("connectionsXml")));
            while (entries.find())
                posted.add(entries.group());
            return Response.xml(mailServers(services, posted));
        });
    }

    private static boolean accepted(WebServices services, String email) {
        return email != null && services.settingList("accepted.domains").contains(email.substring(email.lastIndexOf('@') + 1).toLowerCase());
    }

    /**
     * Each mail.DOMAIN setting: IMAP host:port, SMTP host:port, SMTP security (none, ssl or starttls: the app's 0, 1,
     * 2), sent folder. The app opens IMAP over SSL (ImapTLS 1); no second port is given.
     */
    private static String mailServers(WebServices services, Set<String> posted) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<connexions>\n<default>\n");
        Properties settings = services.settings();
        for (String key : settings.stringPropertyNames()) {
            if (!key.startsWith("mail."))
                continue;
            String domain = key.substring("mail.".length());
            String[] values = settings.getProperty(key).trim().split("\\s*,\\s*", 4);
            String[] imap = values[0].split(":"), smtp = values[1].split(":");
            xml.append("<_").append(domain).append(" extension=\"@").append(domain)
                    .append("\" domImap=\"").append(imap[0]).append("\" portImap=\"").append(imap[1])
                    .append("\" ImapTLS=\"1\" portImapSec=\"-1\" ImapTLSSec=\"-1\" domSmtp=\"").append(smtp[0])
                    .append("\" portSmtp=\"").append(smtp[1])
                    .append("\" SmtpTLS=\"").append(Arrays.asList("none", "ssl", "starttls").indexOf(values[2]))
                    .append("\" portSmtpSec=\"-1\" SmtpTLSSec=\"-1\" SendBox=\"").append(values[3]).append("\"/>\n");
        }
        return xml.append("</default>\n<customs>\n").append(String.join("\n", posted)).append("\n</customs>\n</connexions>\n").toString();
    }
}
