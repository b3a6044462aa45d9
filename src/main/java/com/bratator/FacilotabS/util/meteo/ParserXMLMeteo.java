/*
 * Reads forecast XML with a pull parser into a StructureInfoMeteo. Each time element opens a day
 * holding its day attribute; symbol and temperature children fill the type and the min and max
 * values, and the closing time tag adds the day. Text inside a name element becomes the forecast
 * name.
 */
package com.bratator.FacilotabS.util.meteo;

import android.content.Context;
import android.util.Xml;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

public class ParserXMLMeteo
{
	private static final String	DAY			= "day";
	private static final String	MIN			= "min";
	private static final String	MAX			= "max";
	private static final String	SYMBOL		= "symbol";
	private static final String	NAME		= "name";
	private static final String	NUMBER		= "number";
	private static final String	TIME		= "time";
	private static final String	TEMP		= "temperature";
	private StructureInfoMeteo	infosMeteo	= null;

	public ParserXMLMeteo(InputStream _inputStream, Context _applicationContext) throws Exception
	{
		XmlPullParser xmlParser = Xml.newPullParser();
		xmlParser.setInput(_inputStream, "UTF-8");
		int event = xmlParser.getEventType();

		boolean              isInName      = false;
		StructureInfoMeteoDay infoMeteoDay = null;

		// infosMeteo is created on START_DOCUMENT, the parser's first event, so it exists before
		// any tag is handled.
		while (event != XmlPullParser.END_DOCUMENT)
		{
			switch (event)
			{
				case XmlPullParser.START_DOCUMENT:
					infosMeteo = new StructureInfoMeteo();
					break;
				case XmlPullParser.START_TAG:

					if (xmlParser.getName().equals(TIME))
					{
						infoMeteoDay = new StructureInfoMeteoDay();
						infoMeteoDay.setDate(xmlParser.getAttributeValue(null, DAY));
					} else if (xmlParser.getName().equals(NAME))
					{
						isInName = true;
					} else if (xmlParser.getName().equals(SYMBOL))
					{
						// Integer.valueOf and Double.valueOf throw on a missing or non-numeric
						// attribute, which aborts the constructor.
						infoMeteoDay.setType(Integer.valueOf(xmlParser.getAttributeValue(null, NUMBER)));
					} else if (xmlParser.getName().equals(TEMP))
					{
						infoMeteoDay.setTempMin(Double.valueOf(xmlParser.getAttributeValue(null, MIN)), _applicationContext);
						infoMeteoDay.setTempMax(Double.valueOf(xmlParser.getAttributeValue(null, MAX)), _applicationContext);
					}

					break;
				case XmlPullParser.TEXT:
					// Each text event inside name overwrites the previous one, so the last one
					// wins.
					if (isInName)
						infosMeteo.setName(xmlParser.getText());
					break;
				case XmlPullParser.END_TAG:
					if (xmlParser.getName().equals(NAME))
					{
						isInName = false;
					} else if (xmlParser.getName().equals(TIME))
					{
						infosMeteo.addInfoMeteoDay(infoMeteoDay);
						infoMeteoDay = null;
					}
					break;
			}

			event = xmlParser.next();
		}
	}



	public StructureInfoMeteo getInfoMeteo()
	{
		return infosMeteo;
	}
}
