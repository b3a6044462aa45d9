/*
 * Reads and writes an XML file of mail server settings. Reading is pull-based: after the
 * constructor makes a parser, loadXmlFromPath or loadXmlFromStream sets its input, and
 * getXmlDatasInfosMails walks the events once, turning each closing element other than the
 * connexions, default and customs containers into one IMAP and one SMTP StructInfosMail filed by
 * extension. Writing is DOM-based: addInfosMail parses or creates the file, appends one element
 * under customs and rewrites the whole file. loadDataXmlInfosMail and addInfosMailForSynchro wrap
 * these two paths and report failure as false.
 */
package com.bratator.FacilotabS.util.Mail;

import android.content.Context;

import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionString;
import com.bratator.utils.Storage.ManageDisk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class GestionXmlInfosMail {

	private final static String NAME_NODE_CONNECTIONS 	= "connexions" ;
	private final static String NAME_NODE_DEFAULT 		= "default" ;
	private final static String NAME_NODE_CUSTOMS 		= "customs" ;
	private final static String FILE_NAME_SYNCHRO 		= "infosMailsSend.xml" ;
	private final static String ATTR_SENDBOX 			= "SendBox" ;
	private final static String ATTR_DOM_IMAP 			= "domImap" ;
	private final static String ATTR_DOM_SMTP 			= "domSmtp" ;
	private final static String ATTR_PORT_IMAP 			= "portImap" ;
	private final static String ATTR_PORT_SMTP 			= "portSmtp" ;
	private final static String ATTR_PORT_IMAP_SEC 		= "portImapSec" ;
	private final static String ATTR_PORT_SMTP_SEC 		= "portSmtpSec" ;
	private final static String ATTR_IMAP_TLS 			= "ImapTLS" ;
	private final static String ATTR_SMTP_TLS 			= "SmtpTLS" ;
	private final static String ATTR_IMAP_TLS_SEC 		= "ImapTLSSec" ;
	private final static String ATTR_SMTP_TLS_SEC 		= "SmtpTLSSec" ;
	private final static String ATTR_EXTENSION 			= "extension" ;
	private final static String ATTR_ID_CONNECTION 		= "id_connexion" ;
	private final static String ATTR_TYPE_REF 			= "type_reference" ;
	private final static String FORMAT_ENCODE 			= "UTF-8";
	private final static String ENCODE 					= "encoding";
	
	private XmlPullParserFactory xmlFactoryObject;
	private XmlPullParser myparser;
	/**
	 * Set by loadXmlFromStream and cleared when the input cannot be set or the file is missing.
	 */
	private boolean xmlLoaded ;

	/**
	 * Throws XmlPullParserException when no pull parser can be created; no input is set yet.
	 */
	public GestionXmlInfosMail() throws XmlPullParserException {
		this.xmlLoaded = false ;
		this.xmlFactoryObject = XmlPullParserFactory.newInstance();
		this.myparser = xmlFactoryObject.newPullParser();
	}

	public static boolean loadDataXmlInfosMail (String path, Map<String, List<StructInfosMail>> mapInfosImap,Map<String, List<StructInfosMail>> mapInfosSmtp) {
		boolean res = false ;
		try {			 
			final GestionXmlInfosMail gestionInfosMail = new GestionXmlInfosMail () ;
			gestionInfosMail.loadXmlFromPath(path);

			// True only when parsing finishes and both maps are non-empty afterwards; maps that
			// already held entries count, so filled maps can give true even for a file with no
			// entries.
			if ( gestionInfosMail.getXmlDatasInfosMails (mapInfosImap, mapInfosSmtp) && 
					mapInfosImap.size() > 0 && mapInfosSmtp.size() > 0 ) {
				res = true ;
			}
		}
		catch(Exception e){
			GestionLog.logError("error GestionXmlInfosMail.loadDataXmlInfosMail : "+e.getMessage());
		}
		return res ;
	}

	public boolean loadXmlFromStream (InputStream streamXml) {
		try {
			// A null encoding lets the parser work out the encoding from the stream itself.
			myparser.setInput(streamXml, null);
			xmlLoaded = true ;
		} catch (XmlPullParserException e) {
			this.xmlLoaded = false ;
			GestionLog.logError("probleme GestionXmlInfosMail loadXmlStream : "+e.getCause());
		}
		return xmlLoaded ;
	}

	public boolean loadXmlFromPath (String pathXmlInfosMail) {
		try {			
			InputStream streamXml = new FileInputStream(pathXmlInfosMail);
			// The result comes back through the xmlLoaded field, which loadXmlFromStream sets.
			this.loadXmlFromStream(streamXml) ;
		} catch (FileNotFoundException  e) {
			this.xmlLoaded = false ;
			GestionLog.logError("probleme GestionXmlInfosMail loadXmlFromPath : "+e.getCause());
		}
		return xmlLoaded ;
	}

	/**
	 * Fills the two maps in place and returns true once END_DOCUMENT is reached; a parser or read
	 * error gives false, leaving whatever was added so far in the maps.
	 */
	public boolean getXmlDatasInfosMails (Map<String, List<StructInfosMail>> mapInfosImap,Map<String, List<StructInfosMail>> mapInfosSmtp) {
		boolean res = false ;
		try {
			String idConnection ;
			int eventType = myparser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {  			
				String eltName = myparser.getName();
				switch (eventType) {
				// Only END_TAG events are handled; start tags, text and other events just advance
				// the parser.
				case XmlPullParser.END_TAG :			
					if ( !eltName.equals(NAME_NODE_CONNECTIONS) && 
							!eltName.equals(NAME_NODE_DEFAULT) && 
							!eltName.equals(NAME_NODE_CUSTOMS) )  {

						// setId_connexion is called only when the attribute exists and
						// GestionString.tryStrToInt accepts it.
						idConnection = myparser.getAttributeValue( null, ATTR_ID_CONNECTION) ;

						StructInfosMail infosImapMail = new StructInfosMail();
						infosImapMail.setAddress( myparser.getAttributeValue( null, ATTR_DOM_IMAP) ) ;
						infosImapMail.setExtension( myparser.getAttributeValue( null, ATTR_EXTENSION) ) ;
						
						// The map key is the extension without '@', e.g. @example.org becomes
						// example.org; a missing extension attribute makes this line throw.
						String extension = infosImapMail.getExtension().replace("@", "") ;
						
						if ( idConnection != null && GestionString.tryStrToInt(idConnection) ) {
							infosImapMail.setId_connexion ( Integer.valueOf( idConnection ) ) ;
						}
						// Port and TLS attributes must hold integers: Integer.valueOf throws
						// NumberFormatException on a missing or non-numeric value, and this method
						// does not catch it.
						infosImapMail.setPort( Integer.valueOf( myparser.getAttributeValue( null, ATTR_PORT_IMAP) ) ) ;
						infosImapMail.setPortSec( Integer.valueOf( myparser.getAttributeValue( null, ATTR_PORT_IMAP_SEC) ) );
						infosImapMail.setTypeTls( Integer.valueOf( myparser.getAttributeValue( null, ATTR_IMAP_TLS) ) );
						infosImapMail.setTypeTlsSec( Integer.valueOf( myparser.getAttributeValue( null, ATTR_IMAP_TLS_SEC) ) );
						infosImapMail.setSendbox(myparser.getAttributeValue(null, ATTR_SENDBOX));

						List<StructInfosMail> listImapStruct ;
						
						// Records are appended to any list already under the key, so a duplicate
						// element or a second call adds another entry rather than replacing one.
						if(mapInfosImap.containsKey(extension)){
							listImapStruct = mapInfosImap.get(extension);
						}
						else{
							listImapStruct = new ArrayList<StructInfosMail>();
						}
						
						listImapStruct.add(infosImapMail);
						mapInfosImap.put(extension, listImapStruct);

						//--- Smtp ---	
						StructInfosMail infosSmtpMail = new StructInfosMail();
						// The SMTP record is read from the same element's SMTP attributes and
						// shares its extension, id and send box, so both maps get entries under
						// the same key.
						infosSmtpMail.setAddress( myparser.getAttributeValue( null, ATTR_DOM_SMTP) ) ;
						infosSmtpMail.setExtension( myparser.getAttributeValue( null, ATTR_EXTENSION) ) ;

						if ( idConnection != null && GestionString.tryStrToInt(idConnection) ) {
							infosSmtpMail.setId_connexion ( Integer.valueOf( idConnection ) ) ;
						}
						infosSmtpMail.setPort( Integer.valueOf( myparser.getAttributeValue( null, ATTR_PORT_SMTP) ) );
						infosSmtpMail.setPortSec( Integer.valueOf( myparser.getAttributeValue( null, ATTR_PORT_SMTP_SEC) ));
						infosSmtpMail.setTypeTls( Integer.valueOf( myparser.getAttributeValue( null, ATTR_SMTP_TLS) ) );
						infosSmtpMail.setTypeTlsSec( Integer.valueOf( myparser.getAttributeValue( null, ATTR_SMTP_TLS_SEC) ) );
						infosSmtpMail.setSendbox(myparser.getAttributeValue(null, ATTR_SENDBOX));

						List<StructInfosMail> listSmtpStruct ;
						if(mapInfosSmtp.containsKey(extension)){
							listSmtpStruct = mapInfosSmtp.get(extension);
						}
						else{
							listSmtpStruct = new ArrayList<StructInfosMail>();
						}
						listSmtpStruct.add(infosSmtpMail);
						mapInfosSmtp.put(extension, listSmtpStruct);
					}
					break;
				}
				myparser.next();
				eventType = myparser.getEventType();
			}
			
			res = true ;
		} catch (XmlPullParserException e) {
			GestionLog.logError("probleme GestionXmlInfosMail getXmlDatasInfosMails XmlPullParserException: "+e.getCause());
		} catch (IOException e) {
			GestionLog.logError("probleme GestionXmlInfosMail getXmlDatasInfosMails IOException: "+e.getCause());			
		}
		return res ;
	}

	/**
	 * Adds one custom settings element to the XML file at path and rewrites it, returning true
	 * only after the write succeeds.
	 */
	public static boolean addInfosMail (StructInfosMail infosImap, StructInfosMail infosSmtp, String path) {
		File fileXml = new File(path) ;
		try {			
			Element nodeCustoms ;
			Document doc;
			final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			final DocumentBuilder docBuilder = dbf.newDocumentBuilder();

			// An existing file is parsed and the new element goes into its customs element, which
			// is created under the root when the lookup returns null; otherwise a new document
			// with a connexions root and an empty customs child is built.
			if (fileXml.exists()) {
				doc = docBuilder.parse(fileXml);
				Element nodeConnections = doc.getDocumentElement();
				nodeCustoms = doc.getElementById(NAME_NODE_CUSTOMS);	
				if (nodeCustoms == null) {
					nodeCustoms = doc.createElement(NAME_NODE_CUSTOMS);
					nodeConnections.appendChild(nodeCustoms);	
				}
			} 
			else {
				fileXml.createNewFile();

				doc = docBuilder.newDocument();

				Element nodeConnections = doc.createElement(NAME_NODE_CONNECTIONS);
				doc.appendChild(nodeConnections);	

				nodeCustoms = doc.createElement(NAME_NODE_CUSTOMS);

				nodeConnections.appendChild(nodeCustoms);	
			}			

			// The element name is the extension with '@' turned into '_', e.g. @example.org gives
			// _example.org; the extension itself is also stored as an attribute.
			Element mail_element = doc.createElement(infosImap.getExtension().replace("@", "_"));

			// set attributes to mail_element
			mail_element.setAttribute(ATTR_SENDBOX, infosImap.getSendbox() ) ;
			mail_element.setAttribute(ATTR_DOM_IMAP, infosImap.getAddress() ) ;
			mail_element.setAttribute(ATTR_PORT_IMAP, String.valueOf( infosImap.getPort() ) ) ;
			mail_element.setAttribute(ATTR_PORT_IMAP_SEC, String.valueOf( infosImap.getPortSec() ) ) ;
			mail_element.setAttribute(ATTR_IMAP_TLS, String.valueOf( infosImap.getTypeTls() ) ) ;
			mail_element.setAttribute(ATTR_IMAP_TLS_SEC, String.valueOf( infosImap.getTypeTlsSec() ) ) ;
			mail_element.setAttribute(ATTR_DOM_SMTP, infosSmtp.getAddress() ) ;
			mail_element.setAttribute(ATTR_PORT_SMTP, String.valueOf( infosSmtp.getPort() ) ) ;
			mail_element.setAttribute(ATTR_PORT_SMTP_SEC, String.valueOf( infosSmtp.getPortSec() ) ) ;
			mail_element.setAttribute(ATTR_SMTP_TLS, String.valueOf( infosSmtp.getTypeTls() ) ) ;
			mail_element.setAttribute(ATTR_SMTP_TLS_SEC, String.valueOf( infosSmtp.getTypeTlsSec() ) ) ;
			// The extension and connection id come from the IMAP record only, and type_reference
			// is always written as 1.
			mail_element.setAttribute(ATTR_EXTENSION, infosImap.getExtension() ) ;
			mail_element.setAttribute(ATTR_ID_CONNECTION, String.valueOf(infosImap.getId_connexion()) ) ;
			mail_element.setAttribute(ATTR_TYPE_REF, "1" );		

			// append element to node
			nodeCustoms.appendChild(mail_element);

			// write
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();		
			// The key is the standard encoding output property, so the file is written in UTF-8.
			transformer.setOutputProperty(ENCODE, FORMAT_ENCODE);
			// The whole document is written back, replacing the file content.
			transformer.transform(new DOMSource(doc), new StreamResult(fileXml));	

			return true ;
		
		} catch (SAXException e) {
			GestionLog.logError("probleme GestionXmlInfosMail addInfosMail SAXException : "+e.getMessage());
			// A file that cannot be parsed is deleted, so the next call starts a fresh document.
			fileXml.delete();
		} catch (Exception e) {
			GestionLog.logError("probleme GestionXmlInfosMail addInfosMail : "+e.getMessage());
		}
		return false ;
	}
	
	/**
	 * Locates infosMailsSend.xml in the default folder through ManageDisk.
	 */
	public static String getPathFileSynchro (Context myContext) {
		return ManageDisk.getPathFile(myContext, FILE_NAME_SYNCHRO, null, ManageDisk.TFolder.tfDefault) ;
	}
	
	public static boolean addInfosMailForSynchro (Context myContext, StructInfosMail infosImap, StructInfosMail infosSmtp) {
		boolean res = false ;
		try {
			// Writes to the fixed synchronisation file and turns any exception into false.
			res = addInfosMail (infosImap, infosSmtp, getPathFileSynchro (myContext) ) ;
		} catch (Exception e) {
			GestionLog.logError("probleme GestionXmlInfosMail addInfosMailForSynchro : "+e.getMessage());
		}
		return res ;
	}
}
