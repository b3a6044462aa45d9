/*
 * Reads a user profile from an XML stream into a StructAccountMail. Call readerXML first, then
 * getInfosUser for the result. Each "user" start tag builds a fresh account from that tag's
 * attributes, and every other event is skipped. Any exception is logged and turns the result into
 * false.
 */
package com.bratator.FacilotabS.util.Utilisateur;

import android.util.Xml;

import com.bratator.FacilotabS.util.Mail.StructAccountMail;
import com.bratator.FacilotabS.util.StructFicheContact;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionString;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

public class ParserXMLUser {

	private StructAccountMail account;

	private static final String FORMAT_ENCODE = "UTF-8";
	private static String USER = "user";

	private static String BIRTHDAY = "Birthday";
	private static String COUNTRY = "Country";
	private static String CP = "CP";
	private static String CITY = "City";
	private static String ADDRESS2 = "Address2";
	private static String ADDRESS = "Address";
	private static String LANGUE = "Langue";
	private static String SEXE = "Sexe";
	private static String TELEPHONE = "Telephone";
	private static String LAST_NAME = "LastName";
	private static String FIRST_NAME = "FirstName";
	private static String MAIL = "Mail";
	private static String INFOS = "infos";

	public ParserXMLUser() {
		account = null;
	}

	/**
	 * Lit et parse le xml. {@link #getInfosUser()} pour le
	 * résultat
	 * 
	 * @param stream
	 *            Le XML à lire.
	 * @return <code>true</code> si la lecture et le parsage s'est bien passé,
	 *         <code>false</code> sinon.
	 */
	public boolean readerXML(InputStream stream) {
		boolean readSuccess = true;

		try {

			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(stream, FORMAT_ENCODE);
			
			// A null namespace makes attribute lookups match by plain name only.
			String ns = null;

			// Steps through pull events until END_DOCUMENT, and only START_TAG is handled.
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {

				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					// Each "user" element replaces the previous account, so the last one wins.
					// Absent attributes come back from getAttributeValue as null and are passed to
					// the setters unchanged.
					if (name.equals(USER)) {
						account = new StructAccountMail("", "");
						account.setBirthday(parser.getAttributeValue(ns, BIRTHDAY));
						account.setCountry(parser.getAttributeValue(ns, COUNTRY));
						account.setCodePostal(parser.getAttributeValue(ns, CP));
						account.setCity(parser.getAttributeValue(ns, CITY));
						account.setAddress2(parser.getAttributeValue(ns, ADDRESS2));
						account.setAddress(parser.getAttributeValue(ns, ADDRESS));
						account.setEmail(parser.getAttributeValue(ns, MAIL));
						account.setFirstName(parser.getAttributeValue(ns, FIRST_NAME));
						account.setLastName(parser.getAttributeValue(ns, LAST_NAME));
						account.setLangFacilotab(parser.getAttributeValue(ns, LANGUE));
						account.setPhone(parser.getAttributeValue(ns, TELEPHONE));
						String sexeValue = parser.getAttributeValue(ns, SEXE);
						// Sexe is set only when the attribute parses as an int, otherwise the
						// account keeps its default.
						if (sexeValue != null && GestionString.tryStrToInt(sexeValue)) {
							account.setSexe(StructFicheContact.TSexe.getSexe(Integer.parseInt(sexeValue)));
						}
					}
					break;
				}

			}

		} catch (Exception e) {
			GestionLog.logError("Error ParserXMLUser.readXMLFile : " + e.getMessage());
			// account keeps whatever was assigned before the failure, so it can be non-null even
			// when false is returned.
			readSuccess = false;
		}

		return readSuccess;
	}

	/**
	 * Null until a "user" tag has been read.
	 */
	public StructAccountMail getInfosUser() {
		return account;
	}

}
