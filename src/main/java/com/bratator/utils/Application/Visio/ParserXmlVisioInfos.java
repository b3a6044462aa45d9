/*
 * Turns an XML stream into visio entries. Every start tag other than the root "visios" becomes one
 * entry: the tag name is the domain, and the app and package names come from attributes. Entries
 * are appended to the caller's list. Any parse error is logged and returns false, but entries
 * added before the error stay in the list.
 */
package com.bratator.utils.Application.Visio;

import android.util.Xml;

import com.bratator.utils.GestionLog;

import java.io.InputStream;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class ParserXmlVisioInfos {

	private static String VISIOS = "visios";
	private static String APP_NAME = "app_name";
	private static String PACKAGE_NAME = "package_name";

	private static final String ENCODE = "encoding";
	private static final String FORMAT_ENCODE = "UTF-8";

	public static boolean readerXML(InputStream stream, List<StructVisioInfos> listExeptions) {
		try {
			boolean isDownload = false;
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(stream, FORMAT_ENCODE);
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				// On demarre les balises
				case XmlPullParser.START_TAG:
					String architag = parser.getName();
					// The check is case-sensitive, and nested tags are treated the same way, so
					// any non-root element at any depth yields an entry.
					if (!architag.equals(VISIOS)) {
						StructVisioInfos visio = new StructVisioInfos();
						visio.domain = architag;
						// If the attribute is absent, the parser returns null, so the entry keeps
						// a null name.
						visio.appName = parser.getAttributeValue(null, APP_NAME);
						visio.packageName	= parser.getAttributeValue(null, PACKAGE_NAME);
						listExeptions.add(visio);
					}
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
			// This counts every entry in the list, including any the caller added before this
			// call.
			if (listExeptions.size() > 0) {
				isDownload = true;
			}
			return isDownload;
		} catch (Exception e) {
			GestionLog.logError("Error ParserXmlVisioInfos.readXMLFile : " + e.getMessage());
		}
		return false;
	}
}
