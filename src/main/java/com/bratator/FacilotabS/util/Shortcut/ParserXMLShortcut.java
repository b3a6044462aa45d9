/*
 * Converts between shortcut lists and the XML format exchanged with the sync service. writerXML
 * appends raccourci elements to a file, creating the root element when the file is new; it serves
 * both for local pending edits and for the remove list. readerXML reads a server reply and, for
 * each element, deletes, adds or updates shortcuts in the account's store or remaps a local id to
 * a web id. It then records the deletions it applied through writerXML, and isEdit reports whether
 * the last read changed anything.
 */
package com.bratator.FacilotabS.util.Shortcut;

import android.content.Context;
import android.util.Xml;

import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.utils.FileHelper;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionString;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;

public class ParserXMLShortcut {

    private static final String FORMAT_ENCODE = "UTF-8";
    private static final String FORMAT_PIC = ".jpg";
    private static final String ENCODE = "encoding";
    private static final String SLASH = "/";

    /**
     * Element and attribute names shared by readerXML and writerXML; readerXML needs every
     * attribute except COLOR on a raccourci without id_web.
     */
    private static String SHORTCUTS = "raccourcis";
    private static String MAP_SHORTCUT = "map_Raccourcis";
    private static String SHORTCUT = "raccourci";
    private static String IS_REMOVE = "isRemove";
    private static String ID_WEB = "id_web";
    private static String ID_TAB = "id_tab";

    private static String ID_PARENT = "idParent";
    private static String LIBELLE = "libelle";
    private static String TYPE_DATA = "typeData";
    private static String DATE_EDIT = "dateEdit";
    private static String DATA = "data";
    private static String ID = "idShortcut";
    private static String ORDRE = "ordre";
    private static String COLOR = "color";
    private static String IMG = "Image";
    private static String FLAG = "flag";

    private Context context;
    private StructAccount account;

    public ParserXMLShortcut(Context context, StructAccount account) {
        this.context = context;
        this.account = account;
    }

    /**
     * Reset at the start of each readerXML call and set as soon as any element reports a change.
     */
    private boolean isEdit = false;
    public boolean isEdit() { return isEdit; }

    /**
     * Loads the current local list first, so each incoming shortcut can be matched to an existing
     * entry with indexOf, which relies on StructShortcut equality. Returns the outcome of the last
     * processed element, combined with the remove-file write when deletions occurred. Any
     * exception returns false, while the changes made before it stay applied.
     */
    public boolean readerXML(InputStream instream, String filePathRemove) {
        boolean result = false;
        isEdit = false;

        try {
            // on lit la liste des raccourcis
            GestionDatasShortcut gestionDatasShortcuts = account.getGestionDatasShortcuts(null);
            gestionDatasShortcuts.loadListShortcuts(true, null, !account.getParams().getParamsPerso().isShowEphemeris());
            List<StructShortcut> listShortcuts = gestionDatasShortcuts.getListShortcut();
            List<StructShortcut> listShortcutsRemove = new ArrayList<>();
            int posSC = -1;

            // on parcourt le XML et on ajoute tout ca à la table
            XmlPullParser _xmlParser = Xml.newPullParser();
            _xmlParser.setInput(instream, FORMAT_ENCODE);
            int _event = _xmlParser.getEventType();

            // résultat de la dernière opération, conservé d'un élément à l'autre
            boolean isModif = true;
            StructShortcut shortcut;
            while (_event != XmlPullParser.END_DOCUMENT) {
                if (_event == XmlPullParser.START_TAG) {
                    if (_xmlParser.getName().equals(SHORTCUT)) {

                        shortcut = new StructShortcut();
                        boolean isRemove;

                        // on récupère les éléments
                        if (_xmlParser.getAttributeValue(null, ID_WEB) == null){

                            // A missing numeric attribute makes valueOf throw, which aborts the
                            // whole parse and returns false; a missing isRemove reads as false.
                            isRemove = Boolean.valueOf(_xmlParser.getAttributeValue(null, IS_REMOVE));
                            shortcut.setIdShortcut(Long.valueOf(_xmlParser.getAttributeValue(null, ID)));
                            shortcut.setData(_xmlParser.getAttributeValue(null, DATA));
                            shortcut.setTypeShortcut(Integer.valueOf(_xmlParser.getAttributeValue(null, TYPE_DATA)));
                            shortcut.setOrdre(Integer.valueOf(_xmlParser.getAttributeValue(null, ORDRE)));
                            // The server sends dateEdit in seconds and it is stored in
                            // milliseconds, so 1500 becomes 1500000; writerXML does the inverse.
                            shortcut.setDateEdit(Long.valueOf(_xmlParser.getAttributeValue(null, DATE_EDIT)) * 1000);
                            shortcut.setLibelle(_xmlParser.getAttributeValue(null, LIBELLE));
                            shortcut.setFlag(Integer.valueOf(_xmlParser.getAttributeValue(null, FLAG)));
                            shortcut.setIdParent(Long.valueOf(_xmlParser.getAttributeValue(null, ID_PARENT)));
                            if (_xmlParser.getAttributeValue(null, COLOR) != null)
                                shortcut.setColor(Integer.valueOf(_xmlParser.getAttributeValue(null, COLOR)));

                            posSC = -1;
                            if (isRemove) {
                                // on ajoute à la liste à supprimer
                                if (gestionDatasShortcuts.deleteShortcut(shortcut, false, null)) listShortcutsRemove.add(shortcut);
                                isModif = true;
                            } else {
                                // on ajoute ou update
                                if (listShortcuts.indexOf(shortcut) == -1)
                                    isModif = gestionDatasShortcuts.addShortcut(shortcut, false, null);
                                else {
                                    // on met à jour si les données ne sont pas numériques ou si la version en ligne est SUPERIEURE à celle de la bdd interne
                                    posSC = listShortcuts.indexOf(shortcut);
                                    // An existing entry is overwritten unless both data values are
                                    // numeric and the incoming one is not greater. For example,
                                    // incoming "12" over local "10" updates, "10" over "12" is
                                    // ignored and leaves isModif unchanged, and non-numeric data
                                    // always updates. Copying into the in-memory list keeps later
                                    // matches current.
                                    if (!GestionString.tryStrToLong(shortcut.getData()) ||
                                            !GestionString.tryStrToLong(listShortcuts.get(posSC).getData()) ||
                                            (Long.valueOf(shortcut.getData()) > Long.valueOf(listShortcuts.get(posSC).getData()))) {
                                        isModif = gestionDatasShortcuts.updateShortcut(shortcut, false, null);
                                        listShortcuts.get(posSC).copy(shortcut);
                                    }
                                }
                            }
                        }

                        // puis on signale à l'appelant qu'il y a eu une modification : ajout, edit ou suppression de raccourci
                        if (isModif) isEdit = true;

                    } else if (_xmlParser.getName().equals(MAP_SHORTCUT)) {

                        // A map_Raccourcis element pairs a local id (id_tab) with the server's id
                        // (id_web); both the in-memory entry and the database row move to the web
                        // id.
                        shortcut = new StructShortcut();

                        long idTab = Long.valueOf(_xmlParser.getAttributeValue(null, ID_TAB));
                        long idWeb = Long.valueOf(_xmlParser.getAttributeValue(null, ID_WEB));

                        // on cherche dans la BDD le raccourci correspondant à l'id et on met à jour son id Web
                        shortcut.setIdShortcut(idTab);
                        if (listShortcuts.indexOf(shortcut) != -1) {
                            // The icon path depends on the id, so it is taken before the change;
                            // after a successful database update, the file is renamed to the path
                            // for the web id.
                            File imageLocal = new File(shortcut.getIconPath(account.getPathFolder()));
                            listShortcuts.get(listShortcuts.indexOf(shortcut)).setIdShortcut(idWeb);

                            isModif = gestionDatasShortcuts.updateIdAppBdd(idTab, idWeb);

                            // si on a mis à jour l'id dans la bdd, on change le nom du fichier image avec l'id (au cas où il y aurait une image)
                            if (isModif && imageLocal.exists()) {
                                shortcut.setIdShortcut(idWeb);
                                File imageEdit = new File(shortcut.getIconPath(account.getPathFolder()));

                                imageLocal.renameTo(imageEdit);
                            }
                        } else {
                            // A local id that is not found still counts as a change.
                            isModif = true;
                        }

                        // puis on signale à l'appelant qu'il y a eu une modification : ajout, edit ou suppression de raccourci
                        if (isModif) isEdit = true;
                    }
                }
                _event = _xmlParser.next();
            }

            result = isModif;
            // on écrit les suppressions effectuées dans le fichier remove
            if (listShortcutsRemove.size() > 0) result = writerXML(listShortcutsRemove, filePathRemove, true) && isModif;
        } catch (Exception e) {
            GestionLog.logError("Error ParserXMLShortcut.readXMLFile : " + e.getMessage());
        }

        return result;
    }

    /**
     * Appends one raccourci element per shortcut to the file at filePath, parsing and extending
     * the file if it exists or starting a new raccourcis root otherwise, then rewrites the whole
     * file. Every element gets the isRemove value passed in. A null or empty list writes nothing
     * and returns false.
     */
    public boolean writerXML(List<StructShortcut> listContact, String filePath, boolean isRemove) {
        boolean result = false;

        if (listContact != null && listContact.size() > 0) {
            try {
                DocumentBuilder docBuilder = null;
                docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                File configFile = new File(filePath);
                Document doc;
                Element root;

                if (configFile.exists()) {
                    doc = docBuilder.parse(configFile);
                    root = doc.getDocumentElement();
                } else {
                    configFile.createNewFile();
                    doc = docBuilder.newDocument();
                    root = doc.createElement(SHORTCUTS);
                    doc.appendChild(root);
                }

                Element newData;
                for (StructShortcut structShortcut : listContact) {
                    newData = doc.createElement(SHORTCUT);

                    newData.setAttribute(ID, String.valueOf(structShortcut.getIdShortcut()));
                    newData.setAttribute(DATA, structShortcut.getData());
                    newData.setAttribute(TYPE_DATA, String.valueOf(structShortcut.getTypeShortcut().toInt()));
                    newData.setAttribute(ORDRE, String.valueOf(structShortcut.getOrdre()));
                    // Written in seconds by integer division, so 1500999 ms gives 1500.
                    newData.setAttribute(DATE_EDIT, String.valueOf(structShortcut.getDateEdit() / 1000));
                    newData.setAttribute(LIBELLE, structShortcut.getLibelle());
                    newData.setAttribute(FLAG, String.valueOf(structShortcut.getFlag()));
                    // Always written, while readerXML treats it as optional.
                    newData.setAttribute(COLOR, String.valueOf(structShortcut.getColor()));
                    newData.setAttribute(ID_PARENT, String.valueOf(structShortcut.getIdParent()));

                    newData.setAttribute(IS_REMOVE, String.valueOf(isRemove));

                    root.appendChild(newData);
                }

                // write the content into xml file
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                transformer.setOutputProperty(ENCODE, FORMAT_ENCODE);
                DOMSource source = new DOMSource(doc);
                StreamResult streamResult;

                streamResult = new StreamResult(configFile);

                transformer.transform(source, streamResult);

                result = true;
            } catch (Exception e) {
                // The file's current content is logged to a separate file named with the current
                // time, and the file is then deleted, so the next write starts a fresh document.
                e.printStackTrace();
                GestionLog.logError("Error ParserXMLShortcut.writeXMLFile : " + e.getMessage());
                File file = new File(filePath);
                if (file.exists()) {
                    GestionLog.logError(FileHelper.getDatasFile(file, context), "ErrorParserShortcutWrite_" + GestionDate.getTimeToday() + ".txt");
                    file.delete();
                }
            }

        }

        return result;
    }
}
