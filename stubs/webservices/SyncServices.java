package webservices;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Part of the web-services stand-in (WebServices): stands in for the app's synchronisation server
 * (ServiceSynchro, StructAccount.synchronisation). The server's copy of an account lives in the data folder, under
 * sync/SERIAL/EMAIL/ (the tablet's serial and the account's e-mail, as the app sends them): contacts.xml,
 * favoris.xml, raccourcis.xml and applications.xml, each in the form of the app's download answer (ParserXMLContact,
 * ParserXMLFavorisWeb, ParserXMLShortcut, ParserXMLApplication), user.xml (the form ParserXMLUser reads) and
 * params.xml (the account's params file, as the app sends it). The time of a file is when its kind last changed on
 * the server: syntheseSynchro.php gives it (in seconds), and a download answers the whole copy when it changed
 * after the TS_Synchro the app sends (always when it sends none). An item that the tablet sends takes the server's
 * place of the item with the same id (an application: the same package) or is added; one without a server id
 * (below 1) is given one, told back to the app (its map element); a removed one leaves the copy. A file changed or
 * written in the data folder while the stand-in runs is the server's side changing, and reaches the app at its next
 * pass.
 */
final class SyncServices {

    /**
     * One kind of synchronised data: its file here; the app's file field, its since-field; the answer's root, item
     * element, id attribute, the attribute an item is known by, the removal attribute and value; the map element
     * and its attributes for the tablet's id and the server's.
     */
    private static final class Kind {
        final String file, upload, since, root, item, id, key, removed, removedValue, map, mapLocal, mapServer;

        Kind(String... names) {
            file = names[0];
            upload = names[1];
            since = names[2];
            root = names[3];
            item = names[4];
            id = names[5];
            key = names[6];
            removed = names[7];
            removedValue = names[8];
            map = names[9];
            mapLocal = names[10];
            mapServer = names[11];
        }
    }

    private static final Kind CONTACTS = new Kind("contacts.xml", "XMLcontacts", "TS_Synchro", "Contacts", "Contact",
            "Id", "Id", "IsRemove", "true", "Contact", "Id", "IdWeb");
    private static final Kind FAVOURITES = new Kind("favoris.xml", "XMLfavoris", "TS_synchro", "favoris", "favori",
            "id", "id", "actif", "0", "map_favori", "id_tab", "id_web");
    private static final Kind SHORTCUTS = new Kind("raccourcis.xml", "XMLRaccourcis", "TS_Synchro", "raccourcis", "raccourci",
            "idShortcut", "idShortcut", "isRemove", "true", "map_Raccourcis", "id_tab", "id_web");
    private static final Kind APPLICATIONS = new Kind("applications.xml", "XMLapplications", "TS_Synchro", "applications",
            "application", "idApp", "packageName", "isRemove", "true", "map_application", "idApp", "idWeb");

    /** majUsr's fields (GestionWS.sendInfoUser) and the attributes of ParserXMLUser that hold them. */
    private static final String[][] USER = {{"email", "Mail"}, {"prenom", "FirstName"}, {"nom", "LastName"},
            {"dateNess", "Birthday"}, {"postAddr", "Address"}, {"postAddr2", "Address2"}, {"postCode", "CP"},
            {"postCity", "City"}, {"postCoun", "Country"}, {"langue", "Langue"}, {"telephone", "Telephone"}, {"sexe", "Sexe"}};

    private SyncServices() {
    }

    static void register(WebServices services) {
        services.on("www.tabsync.example/ws/app/syntheseSynchro.php", request -> synthesis(folder(services, request)));
        services.on("contacts.example/ws/sync/synchroContacts.php", request -> exchange(services, request, CONTACTS));
        services.on("www.fav-sync.example/ws/app/synchroFavoris.php", request -> exchange(services, request, FAVOURITES));
        services.on("sync.example/ws/app/synchroRaccourcis.php", request -> exchange(services, request, SHORTCUTS));
        services.on("sync.example/ws/apps/synchroApplications.php", request -> exchange(services, request, APPLICATIONS));
        services.on("www.tablet-services.example/ws/app/majUsr", request -> updateUser(services, request));
        services.on("www.tablet-services.example/ws/app/recupUsr.php", request -> user(folder(services, request), request));
    }

    private static File folder(WebServices services, Request request) {
        return services.file("sync/" + request.serial() + "/" + request.param("email"));
    }

    /** When each kind last changed on the server, in seconds (GestionInfosSynchros, ParserXMLInfosSynchro). */
    private static synchronized Response synthesis(File folder) throws IOException {
        Document answer = document(null, "infos_synchros");
        String[][] kinds = {{"ts_contacts", CONTACTS.file}, {"ts_favweb", FAVOURITES.file}, {"ts_shortcuts", SHORTCUTS.file},
                {"ts_apps", APPLICATIONS.file}, {"ts_user", "user.xml"}, {"ts_user_params", "params.xml"}};
        for (String[] kind : kinds)
            if (new File(folder, kind[1]).exists())
                answer.getDocumentElement().setAttribute(kind[0], String.valueOf(new File(folder, kind[1]).lastModified() / 1000));
        return Response.xml(text(answer));
    }

    /** A synchronisation of one kind: keeps what the app sends, answers the server ids it gave and the copy. */
    private static synchronized Response exchange(WebServices services, Request request, Kind kind) throws IOException {
        File file = new File(folder(services, request), kind.file);
        Document copy = document(file.exists() ? Files.readAllBytes(file.toPath()) : null, kind.root);
        Element root = copy.getDocumentElement();
        Document answer = document(null, kind.root);
        boolean changed = false;
        Map<String, String> given = new HashMap<>();
        for (Element item : items(document(request.files.get(kind.upload), kind.root).getDocumentElement(), kind.item)) {
            String local = item.getAttribute(kind.id);
            Element held = find(root, kind.key, item.getAttribute(kind.key));
            String id = held != null ? held.getAttribute(kind.id)
                    : Long.parseLong(local) > 0 ? local : given.computeIfAbsent(local, newId -> nextId(root, kind));
            if (held == null)
                held = find(root, kind.id, id);
            if (!id.equals(local)) {
                Element map = answer.createElement(kind.map);
                map.setAttribute(kind.mapLocal, local);
                map.setAttribute(kind.mapServer, id);
                answer.getDocumentElement().appendChild(map);
            }
            item.setAttribute(kind.id, id);
            if (kind == APPLICATIONS) {
                // the app sends isShow as true/false and reads 1/0, with the date of the change
                item.setAttribute("isShow", Boolean.parseBoolean(item.getAttribute("isShow")) ? "1" : "0");
                item.setAttribute("date_edit", String.valueOf(System.currentTimeMillis() / 1000));
            }
            Node stored = kind.removedValue.equals(item.getAttribute(kind.removed)) ? null : copy.importNode(item, true);
            if (held == null && stored != null)
                root.appendChild(stored);
            else if (held != null && stored != null)
                root.replaceChild(stored, held);
            else if (held != null)
                root.removeChild(held);
            changed = true;
        }
        if (changed) {
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), text(copy));
        }
        String since = request.param(kind.since);
        if (file.exists() && (since == null || file.lastModified() / 1000 > Long.parseLong(since)))
            for (Element item : items(root, kind.item))
                answer.getDocumentElement().appendChild(answer.importNode(item, true));
        return Response.xml(text(answer));
    }

    /** majUsr: the account's params file (sendParamsUser) or its identity (sendInfoUser). */
    private static synchronized Response updateUser(WebServices services, Request request) throws IOException {
        File folder = folder(services, request);
        folder.mkdirs();
        if (request.files.containsKey("params")) {
            Files.write(new File(folder, "params.xml").toPath(), request.files.get("params"));
        } else {
            Document infos = document(null, "infos");
            Element user = infos.createElement("user");
            for (String[] field : USER)
                if (request.param(field[0]) != null)
                    user.setAttribute(field[1], request.param(field[0]));
            infos.getDocumentElement().appendChild(user);
            Files.writeString(new File(folder, "user.xml").toPath(), text(infos));
        }
        return Response.status(200);
    }

    /** recupUsr.php: the account's params file (get_params) or its identity, as the server holds them. */
    private static synchronized Response user(File folder, Request request) throws IOException {
        File held = new File(folder, "1".equals(request.param("get_params")) ? "params.xml" : "user.xml");
        return held.exists() ? Response.xml(Files.readString(held.toPath())) : Response.status(404);
    }

    private static String nextId(Element root, Kind kind) {
        long max = 0;
        for (Element item : items(root, kind.item))
            max = Math.max(max, Long.parseLong(item.getAttribute(kind.id)));
        return String.valueOf(max + 1);
    }

    private static Element find(Element root, String attribute, String value) {
        for (Element item : items(root, null))
            if (item.getAttribute(attribute).equals(value))
                return item;
        return null;
    }

    /** The child elements (of the given name, or all). */
    private static List<Element> items(Element root, String name) {
        List<Element> items = new ArrayList<>();
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling())
            if (node instanceof Element && (name == null || node.getNodeName().equals(name)))
                items.add((Element) node);
        return items;
    }

    private static Document document(byte[] xml, String root) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            if (xml != null)
                return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
            Document document = factory.newDocumentBuilder().newDocument();
            document.appendChild(document.createElement(root));
            return document;
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException(e);
        }
    }

    private static String text(Document document) throws IOException {
        try {
            StringWriter out = new StringWriter();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, StandardCharsets.UTF_8.name());
            transformer.transform(new DOMSource(document), new StreamResult(out));
            return out.toString();
        } catch (TransformerException e) {
            throw new IOException(e);
        }
    }
}
