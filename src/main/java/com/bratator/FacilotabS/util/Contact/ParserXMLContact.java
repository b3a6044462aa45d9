/*
 * Applies an XML list of contacts to a StructAccount and writes contacts back out to an XML file.
 * readerXML reads Contact elements with a pull parser and remaps ids, adds, updates or removes
 * each contact in the account. writerXML appends Contact elements to a file on disk, storing
 * scalar fields as attributes, characteristics as element text and the picture as base64. Both
 * methods save pictures under the contact's id in the Destinataire/ folder; renameImg moves a
 * picture to that name before it is written. isEdit is reset by each read.
 */
package com.bratator.FacilotabS.util.Contact;

import android.content.Context;
import android.util.Xml;

import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.utils.FileHelper;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionImage;
import com.bratator.utils.GestionLog;
import com.bratator.utils.Storage.ManageDisk;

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

public class ParserXMLContact {

	private Context context;
	private StructAccount account=null;

	/**
	 * Set true when readerXML meets a Contact start tag while the last store result is true; reset
	 * at the start of each read.
	 */
	private boolean isEdit=false;

	/**
	 * Element and attribute names used by both reader and writer, so renaming one changes the
	 * format in both directions.
	 */
	private static String CONTACTS="Contacts";
	private static String CONTACT="Contact";
	private static String ID="Id";
	private static String ID_SKYPE="IdSkype";
	private static String ID_WEB="IdWeb";
	private static String IS_REMOVE="IsRemove";
	private static String BIRTHDAY="Birthday";
	private static String COUNTRY="Country";
	private static String CP="CP";
	private static String CITY="City";
	private static String ADDRESS2="Address2";
	private static String ADDRESS="Address";
	private static String IMG="Image";
	private static String PHONE="Phone";
	private static String MAIL="Mail";
	private static String FIRST_NAME="FirstName";
	private static String LAST_NAME="LastName";
	private static String IS_CLOSE="IsPersonClose";
	private static String IS_HELPING="IsHelping";

	private static final String FORMAT_ENCODE = "UTF-8";
	private static final String ENCODE = "encoding";
	private static final String SLASH = "/";
	private static final String FORMAT_PIC = ".jpg";

	public ParserXMLContact(Context _context,StructAccount _account){
		context=_context;
		account=_account;
	}

	public boolean isEdit(){
		return isEdit;
	}


	/**
	 * Lecture du Fichier XML et assignation des changement sur les contacts
	 */
	public boolean readerXML(InputStream in){

		boolean isOK=false;

		// Reset first so isEdit reports only this read, even when the stream is null.
		isEdit=false;
		
		if (in==null){
			return isOK;
		}

		try {
			// curContact is the account's matching entry, changed in place; contact is the record
			// built from the current element.
			StructContact curContact = null,contact = null;
			List<StructContact> listContact = account.getListContacts();
			// Holds the result of the latest store and becomes the return value at the end, so the
			// last contact processed decides the outcome.
			boolean isStoreContact=true;
			boolean isContactRead=false,isRemove=false;

			List<StructContact> listMergeContact=new ArrayList<StructContact>();

			XmlPullParser myParser = Xml.newPullParser();

			myParser.setInput(in,FORMAT_ENCODE);

			int event = myParser.getEventType();

			while (event != XmlPullParser.END_DOCUMENT){

				switch (event){

				case XmlPullParser.START_TAG:

					// Only Contact elements start a record; the root and any other tag fall
					// through.
					if(myParser.getName().equals(CONTACT)){

						contact = new StructContact(context);
						contact.setIdAccount(account.getIdAccount());

						// An IdWeb attribute makes this an id remap only: no other field is read
						// and isContactRead stays false, so the matching end tag stores nothing.
						if(myParser.getAttributeValue(null,ID_WEB) != null){

							Long idContact = Long.valueOf(myParser.getAttributeValue(null,ID));
							Long idWebContact = Long.valueOf(myParser.getAttributeValue(null, ID_WEB));

							contact.setIdContact(idContact);

							// The probe carries only an id, so it can match only through the id
							// branch of StructContact.equals, which never matches id 0.
							if(listContact.indexOf(contact)!=-1){
								curContact = listContact.get(listContact.indexOf(contact));
								curContact.setIdContact(idWebContact);
								isStoreContact = account.updateIdContactBdd(idContact,idWebContact);
							}else{
								isStoreContact=true;
							}


						}else{

							// Boolean.valueOf gives false for a missing attribute, so a contact
							// without IsRemove is added or updated.
							isRemove=Boolean.valueOf(myParser.getAttributeValue(null,IS_REMOVE));
							
							contact.setBirthday(myParser.getAttributeValue(null, BIRTHDAY));
							contact.setCountry(myParser.getAttributeValue(null, COUNTRY));
							contact.setCodePostal(myParser.getAttributeValue(null, CP));
							contact.setCity(myParser.getAttributeValue(null, CITY));
							contact.setAddress2(myParser.getAttributeValue(null, ADDRESS2));
							contact.setAddress(myParser.getAttributeValue(null, ADDRESS));
							contact.setPhone(myParser.getAttributeValue(null, PHONE));
							contact.setEmail(myParser.getAttributeValue(null, MAIL));
							contact.setFirstName(myParser.getAttributeValue(null, FIRST_NAME));
							contact.setLastName(myParser.getAttributeValue(null, LAST_NAME));
							contact.setIdSkype(myParser.getAttributeValue(null, ID_SKYPE));
							contact.setPersonClose(Boolean.valueOf(myParser.getAttributeValue(null, IS_CLOSE)));
							contact.setHelping(Boolean.valueOf(myParser.getAttributeValue(null, IS_HELPING)));
							// A missing or non-numeric Id throws here and aborts the whole read
							// through the catch below.
							contact.setIdContact(Long.valueOf(myParser.getAttributeValue(null, ID)));

							// Must follow setIdContact because the file is named by id, e.g. id 42
							// gives Destinataire/42.jpg; the folder is created before the file is
							// decoded into it.
							if(myParser.getAttributeValue(null, IMG) != null && !myParser.getAttributeValue(null,IMG).equals("")){
								
								String pathImg = ManageDisk.getPathFile(context, null, "Destinataire/",ManageDisk.TFolder.tfDefault);
								
								File f = new File(pathImg);
								
								if(!f.exists())
									f.mkdirs();
								
								pathImg+=contact.getIdContact()+FORMAT_PIC;
								
								f=new File(pathImg);
								
								if(!f.exists())
									f.createNewFile();

								GestionImage.base64ToImg(myParser.getAttributeValue(null,IMG), f);
								contact.setPictureName(pathImg);
							}

							// Le contact sera enregistre a la fermeture de sa balise
							isContactRead=true;

						}

						if(isStoreContact) {
							isEdit=true;
						}
					}
					break;

				// Element text is the characteristics string; text outside a full Contact is
				// skipped because contact is null then.
				case XmlPullParser.TEXT:
					if(contact!=null){
						ParserJSONContact.loadCharacteristics(contact, myParser.getText());
					}
					break;

				case XmlPullParser.END_TAG:
					// The first end tag after a full contact's start commits it to the account.
					if(isContactRead){
						if(isRemove){
							account.removeContact(contact,false);
							isStoreContact=true;
						}else{
							// contains uses StructContact.equals, so a match on email, phone,
							// IdSkype, non-zero id or external id counts; the account entry is
							// then overwritten through copy.
							if(listContact.contains(contact)){
								account.updateContact(contact,false);
								curContact =listContact.get(listContact.indexOf(contact));
								curContact.copy(contact);
								isStoreContact=true;
							}else{
								isStoreContact = account.addContact(contact,false);
							}
						}
						listMergeContact.add(contact);
					}
					// Cleared after every end tag so later text or end tags cannot apply the same
					// contact again.
					isContactRead=false;
					contact=null;
					
					break;
				default:
					break;
				}
				event = myParser.next();

			}

			isOK=isStoreContact;

		} catch (Exception e) {
			// Parse, number and file errors are logged and give false; contacts already applied
			// before the error stay in the account.
			GestionLog.logError("Error ParserXMLContact.readXMLFile : "+e.getMessage());
		}

		return isOK;
	}

	/**
	 * Enregistrement des contacts modifier en XML
	 */
	public boolean writerXML(List<StructContact> listContact,String pathFileXml,boolean isRemove){

		// True only after a non-empty list is written; a null or empty list returns false and
		// leaves the file alone.
		boolean isOK=false;

		try {
			if (listContact != null) {
				if (listContact.size() > 0) {

					DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
					DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
					Document doc = null;
					Element rootElement = null;
					File file = new File(pathFileXml);

					// An existing file is parsed and new contacts are appended to its root, so
					// successive calls add to the same document.
					if (file.exists()) {
						doc = dBuilder.parse(file);
						rootElement = doc.getDocumentElement();
					}else{
						file.createNewFile();
						doc = dBuilder.newDocument();
						rootElement = doc.createElement(CONTACTS);
						doc.appendChild(rootElement);
					}

					for (StructContact contact : listContact) {

						Element curContact = doc.createElement(CONTACT);


						curContact.setAttribute(ID, String.valueOf(contact.getIdContact()));
						curContact.setAttribute(COUNTRY,contact.getCountry());
						curContact.setAttribute(IS_HELPING,String.valueOf(contact.isHelping()));
						curContact.setAttribute(IS_CLOSE,String.valueOf(contact.isPersonClose()));
						// One isRemove value applies to every contact in this call.
						curContact.setAttribute(IS_REMOVE,String.valueOf(isRemove));
						curContact.setAttribute(LAST_NAME,contact.getLastName());
						curContact.setAttribute(FIRST_NAME,contact.getFirstName());
						curContact.setAttribute(MAIL,contact.getEmail());
						curContact.setAttribute(PHONE,contact.getPhone());
						curContact.setAttribute(ADDRESS,contact.getAddress());
						curContact.setAttribute(ADDRESS2,contact.getAddress2());
						curContact.setAttribute(CITY,contact.getCity());
						curContact.setAttribute(CP,contact.getCodePostal());
						curContact.setAttribute(BIRTHDAY,contact.getBirthday());
						curContact.setAttribute(ID_SKYPE,contact.getIdSkype());

						// Stored as element text, the form readerXML reads in its TEXT case.
						curContact.setTextContent(ParserJSONContact.getCharacteristics(contact));

						String nameImg="";

						// When there is no picture nameImg stays empty, the exists check fails and
						// IMG is written empty, which readerXML treats as no image.
						if(!contact.getPictureName().equals("")){
							nameImg=renameImg(contact.getPathPicture(ManageDisk.getPathFile(context, null, "Destinataire/",ManageDisk.TFolder.tfDefault)), contact);
						}

						String imgB64="";
						
						File f=new File(nameImg);

						if(f.exists()){
							imgB64=GestionImage.imgToBase64(nameImg);
						}

						curContact.setAttribute(IMG,imgB64);

						rootElement.appendChild(curContact);
					}

					Transformer transformer = TransformerFactory.newInstance().newTransformer();

					transformer.setOutputProperty(ENCODE, FORMAT_ENCODE);
					DOMSource source = new DOMSource(doc);

					// The whole document, old entries included, is written back to the same file.
					StreamResult result = new StreamResult(file);

					transformer.transform(source, result);
					isOK=true;
				}
			}

		} catch (Exception e) {
			// The failing file's content is logged to an error file named with the current time,
			// then the file is deleted so the next call starts a new document.
			e.printStackTrace();
			GestionLog.logError("Error ParserXMLContact.writeXMLFile : "+e.getMessage());
			File f =new File(pathFileXml);
			
			if(f.exists()){
				GestionLog.logError(FileHelper.getDatasFile(f, context),"ErrorParserContactsWrite_"+GestionDate.getTimeToday()+".txt");
				f.delete();
			}
				
		}

		return isOK;
	}

	/**
	 * Renommage de la photo du contact selon son id
	 */
	public String renameImg(String fullPathName,StructContact contact){

		// Target is the id-based name, e.g. id 7 gives Destinataire/7.jpg; it is returned even
		// when nothing was moved.
		String newFullPathName=ManageDisk.getPathFile(context, contact.getIdContact()+FORMAT_PIC, "Destinataire/",ManageDisk.TFolder.tfDefault);

		try{
			if(!newFullPathName.equals(fullPathName)){
				File file = new File(fullPathName);
				if(file.exists()){
					// After the move the contact and its account record point to the new path.
					file.renameTo(new File(newFullPathName));
					contact.setPictureName(newFullPathName);
					account.updateContact(contact,false);
				}
			}

		}catch (Exception e) {
			GestionLog.logError("Error ParserXMLContact.renameImg : "+e.getMessage());
		}

		return newFullPathName;
	}
}
