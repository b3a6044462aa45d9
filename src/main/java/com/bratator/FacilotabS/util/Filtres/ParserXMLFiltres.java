/*
 * Stores a StructFiltre as a small XML file and reads it back. saveFiltre builds a DOM with a
 * "filtres" root holding one element per setting plus an "app_exts" list of "app_ext" entries,
 * writes it to a tmp_ copy and renames that over filtre.xml. loadFiltre parses the file and walks
 * the root's children by element name, turning text back into booleans, enum codes and longs
 * through the get*Filtre helpers. Booleans travel as "1" and "0", enums as their toInt codes, and
 * failures are logged and reported as false rather than thrown.
 */
package com.bratator.FacilotabS.util.Filtres;

import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionString;

import java.io.File;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ParserXMLFiltres {
    private static final String ENCODE = "encoding";
    private static final String FORMAT_ENCODE = "UTF-8";


    /**
     * Name of the file inside the given directory; TMP_PREFIX in front names the copy written
     * first.
     */
    public static final String FILE_NAME_FILTRE = "filtre.xml";


    private static final String FILTRE = "filtres";
    private static final String ACTIF = "actif";
    private static final String FAVORIS = "favoris";
    private static final String TYPE_FILE = "type_file";
    private static final String FILTRE_TYPE_APP = "filtre_type_app";
    private static final String LIST_TYPE_APP = "list_type_app";
    private static final String DATE_START = "date_start";
    private static final String DATE_END = "date_end";
        private static final String TYPE_DATE = "type_date";

        private static final String APP_EXTS = "app_exts";
    private static final String APPEXT = "app_ext";
    private static final String M_TYPE_APP = "m_type_app";
    private static final String M_ACTIF = "m_actif";
    private static final String M_APP_NAME = "m_app_name";

    public static final String TMP_PREFIX = "tmp_";

    private static final String GLOBAL = "global";

    public ParserXMLFiltres() {

    }

    public boolean saveFiltre(StructFiltre sFiltre, String path) {
        boolean fichier_cree_succes = false;

        try {
            DocumentBuilder dBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

            // Writing into a separate file and renaming afterwards means filtre.xml itself is only
            // replaced once the whole document has been written.
            File filetmp = new File(path, TMP_PREFIX+FILE_NAME_FILTRE);
            if (filetmp.exists()) {
                filetmp.delete();
            }
            filetmp.createNewFile();

            Document doc = dBuilder.newDocument();
            Element rootElement = doc.createElement(FILTRE);
            addStructFiltre(doc, rootElement, sFiltre);
            doc.appendChild(rootElement);

            // écriture dans le fichier
            TransformerFactory tFactory = TransformerFactory.newInstance();
            Transformer transformer = tFactory.newTransformer();
            // "encoding" is the transformer's output-property key for the declared character set
            // of the written XML.
            transformer.setOutputProperty(ENCODE, FORMAT_ENCODE);
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(filetmp);
            transformer.transform(source, result);

            // The result is that of the rename, so a failing rename reports false while the
            // temporary file stays on disk.
            fichier_cree_succes = filetmp.renameTo(new File(path, FILE_NAME_FILTRE));
        } catch (Exception e) {
            GestionLog.logError("ParserXMLFiltres.saveFiltre : " + e.getMessage());

        }

        return fichier_cree_succes;
    }




    private void addAllAppExt(Document doc, Element item, StructFiltre filtre) {
        // One app_ext per list entry, in list order, each with type code, active flag and package
        // name.
        for (int i = 0;i<filtre.getListTypeApp().size(); i++) {
            Element app_ext = doc.createElement(APPEXT);
            addDataFiltre(doc, app_ext, M_TYPE_APP, filtre.getListTypeApp().get(i).getmTypeApp().toInt());
            addDataFiltre(doc, app_ext, M_ACTIF, filtre.getListTypeApp().get(i).isActif());
            addDataFiltre(doc, app_ext, M_APP_NAME, filtre.getListTypeApp().get(i).getPackageName());
            item.appendChild(app_ext);
        }
    }

    private void addStructFiltre(Document doc, Element item, StructFiltre filtre) {
        addDataFiltre(doc, item, ACTIF, filtre.isActif());
        addDataFiltre(doc, item, FAVORIS, filtre.isFavoris());
        addDataFiltre(doc, item, TYPE_FILE, filtre.getMtypeFile().toInt());
        addDataFiltre(doc, item, FILTRE_TYPE_APP, filtre.isFiltreTypeApp());
        addDataFiltre(doc, item, TYPE_DATE, filtre.getMTypeDate().toInt());
        // getDateStart returns a Long, which unboxes into the long overload and is written as its
        // decimal text.
        addDataFiltre(doc, item, DATE_START, filtre.getDateStart());
        addDataFiltre(doc, item, DATE_END, filtre.getDateEnd());

        Element app_exts = doc.createElement(APP_EXTS);
        addAllAppExt(doc, app_exts, filtre);
        item.appendChild(app_exts);
    }

    private void addDataFiltre(Document doc, Element item, String field, String data) {
        Element cel = doc.createElement(field);
        cel.setTextContent(data);
        item.appendChild(cel);
    }

    private void addDataFiltre(Document doc, Element item, String field, int value) {
        String data = String.valueOf(value);
        addDataFiltre(doc, item, field, data);
    }

    private void addDataFiltre(Document doc, Element item, String field, long value) {
        String data = String.valueOf(value);
        addDataFiltre(doc, item, field, data);
    }

    private void addDataFiltre(Document doc, Element item, String field, boolean value) {
        // Any false value is written as "0"; getBooleanFiltre reads only "1" as true.
        String data = "0";
        if (value)
            data = "1";
        addDataFiltre(doc, item, field, data);
    }


    //------------------------------------------------------------------------------

    private int getIntFiltre(String data) {
        // Null and non-numeric text yield -1, which the enum converters map to their first
        // constant (PHOTO, WEEK, CAMERA).
        if (data == null)
            data = "";
        int ret = -1;
        if (GestionString.tryStrToInt(data)) {
            ret = Integer.valueOf(data);
        }
        return ret;
    }

    private long getLongFiltre(String data) {
        if (data == null)
            data = "";
        // Like getIntFiltre, unparsable dates become -1.
        long ret = -1;
        if (GestionString.tryStrToLong(data)) {
            ret = Long.valueOf(data);
        }
        return ret;
    }

    private boolean getBooleanFiltre(String data) {
        if (data == null)
            data = "";
        return data.equals("1");
    }

    private String getStringFiltre(String data) {
        if (data == null)
            return "";
        return data;
    }


    public boolean loadFiltre(StructFiltre sFiltre, String path) {
        boolean ret = false;
        try {
            File fichiertmp = new File(path, FILE_NAME_FILTRE);
            // A missing file leaves sFiltre untouched and still returns true; only parse or read
            // errors return false.
            if (fichiertmp.exists()) {
                DocumentBuilder dBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document doc = dBuilder.parse(fichiertmp);
                loadFiltreData(doc.getDocumentElement(), sFiltre);

            }
            ret = true;
        } catch (Exception e) {
            GestionLog.logError("ParserXMLFiltre.loadFiltre : " + e.getMessage());
        }
        return ret;
    }

    private void loadFiltreData(Element rootEl, StructFiltre sFiltre) {
        Node nNode;
        NodeList nList = rootEl.getChildNodes();
        String nodeName;
        // Children whose name matches no case, such as whitespace text nodes, are skipped;
        // elements may come in any order and a later duplicate overrides an earlier one.
        for (int i=0; i<nList.getLength(); i++) {
            nNode = nList.item(i);
            nodeName = nNode.getNodeName();
                switch(nodeName){
                    case ACTIF: sFiltre.setActif(getBooleanFiltre(nList.item(i).getTextContent())); break;
                    case FAVORIS: sFiltre.setFavoris(getBooleanFiltre(nList.item(i).getTextContent())); break;
                    case TYPE_FILE: sFiltre.setMtypeFile(StructFiltre.TypeFile.getTypeFileFromInt(getIntFiltre(nList.item(i).getTextContent()))); break;
                    case FILTRE_TYPE_APP: sFiltre.setFiltreTypeApp(getBooleanFiltre(nList.item(i).getTextContent())); break;
                    case TYPE_DATE: sFiltre.setMtypeDate(StructFiltre.TypeDate.getTypeDateFromInt(getIntFiltre(nList.item(i).getTextContent())));  break;
                    case DATE_START: sFiltre.setDateStart(getLongFiltre(nList.item(i).getTextContent()));  break;
                    case DATE_END: sFiltre.setDateEnd(getLongFiltre(getStringFiltre(nList.item(i).getTextContent())));  break;
                    // The entries read are appended to the list sFiltre already holds; nothing is
                    // removed first.
                    case APP_EXTS:  loadAppExt(nList.item(i).getChildNodes(), sFiltre.getListTypeApp()); break;
                }
        }

    }

    public static boolean isValidXml(String path) {
        boolean ret = false;
        File fichiertmp = null;
        try {
        fichiertmp = new File(path);
        // Returns true only when the file exists and parses as XML; its content is not checked
        // against the filtre layout.
        if (fichiertmp.exists()) {
            DocumentBuilder dBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = dBuilder.parse(fichiertmp);
            doc.getDocumentElement();
            ret = true;
        }
        }catch (Exception e) {
            GestionLog.logError("ParserXMLFiltre.isValidXml : " + e.getMessage());
        }
        return ret;
    }

    private void loadAppExt(NodeList nList, List<TypeApp> listType) {
        Node nNode;
        NodeList nListtmp = null;
        TypeApp type;
        String nodeName;
        for (int i=0; i<nList.getLength(); i++) {
            // One TypeApp is appended per child node, whatever its name; fields missing from an
            // entry keep the TypeApp defaults (CAMERA, inactive, empty package).
            nListtmp = nList.item(i).getChildNodes();
            type = new TypeApp();
            for (int j=0; j<nListtmp.getLength(); j++) {
                nNode = nListtmp.item(j);
                nodeName = nNode.getNodeName();
                switch (nodeName) {
                    case M_TYPE_APP:
                        type.setmTypeApp(TypeApp.ETypeApp.getTypeAppFromInt(getIntFiltre(nListtmp.item(j).getTextContent())));
                        break;
                    case M_ACTIF:
                        type.setActif(getBooleanFiltre(nListtmp.item(j).getTextContent()));
                        break;
                    case M_APP_NAME:
                        type.setPackageName(getStringFiltre(nListtmp.item(j).getTextContent()));
                        break;
                }
            }
            listType.add(type);
        }
    }
    }
