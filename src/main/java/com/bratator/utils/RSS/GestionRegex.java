/*
 * Finds feed links in HTML pages and chooses a date pattern for feed timestamps.
 * getUrlAlternateRss tries six link-tag regexes, one for each order of the rel, type and href
 * attributes, and returns the first href found with HTML entities decoded. getDateFormatValide
 * tests the text against eight date regexes in turn. It returns the date pattern of the first
 * regex that matches, or an RFC 822 style pattern when none does.
 */
package com.bratator.utils.RSS;

import com.bratator.utils.GestionLog;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.parser.Parser;

public class GestionRegex {

	/**
	 * Here group 1 captures atom or rss and group 2 captures the href. In the other five patterns
	 * the href is group 1 or group 2, depending on where it sits in the tag.
	 */
	private static final String REG_ALTERNAT_1 = "<link(?:.|\\n)[^<]*rel=(?:\"|')alternate(?:\"|')(?:.|\\n)[^<]*type=(?:\"|')application\\/(atom|rss)\\+xml(?:\"|')(?:.|\\n)[^<]*href=(?:\"|')([^'\\\"]*)(?:\"|')(?:.|\\n)[^>]*>";
	private static final String REG_ALTERNAT_2 = "<link(?:.|\\n)[^<]*rel=(?:\"|')alternate(?:\"|')(?:.|\\n)[^<]*href=(?:\"|')([^'|^\\\"]*)(?:\"|')(?:.|\\n)[^<]*type=(?:\"|')application\\/(atom|rss)\\+xml(?:\"|')[^>]*>";
	private static final String REG_ALTERNAT_3 = "<link(?:.|\\n)[^<]*href=(?:\"|')([^'|^\\\"]*)(?:\"|')(?:.|\\n)[^<]*rel=(?:\"|')alternate(?:\"|')(?:.|\\n)[^<]*type=(?:\"|')application\\/(atom|rss)\\+xml(?:\"|')[^>]*>";
	private static final String REG_ALTERNAT_4 = "<link(?:.|\\n)[^<]*type=(?:\"|')application\\/(atom|rss)\\+xml(?:\"|')(?:.|\\n)[^<]*rel=(?:\"|')alternate(?:\"|')(?:.|\\n)[^<]*href=(?:\"|')([^'|^\\\"]*)(?:\"|')[^>]*>";
	private static final String REG_ALTERNAT_5 = "<link(?:.|\\n)[^<]*type=(?:\"|')application\\/(atom|rss)\\+xml(?:\"|')(?:.|\\n)[^<]*href=(?:\"|')([^'|^\\\"]*)(?:\"|')(?:.|\\n)[^<]*rel=(?:\"|')alternate(?:\"|')[^>]*>";
	private static final String REG_ALTERNAT_6 = "<link(?:.|\\n)[^<]*href=(?:\"|')([^'|^\\\"]*)(?:\"|')(?:.|\\n)[^<]*type=(?:\"|')application\\/(atom|rss)\\+xml(?:\"|')(?:.|\\n)[^<]*rel=(?:\"|')alternate(?:\"|')[^>]*>";
	
	private static final String REG_DATE_1 = "[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}[+-][0-9]*:[0-9]{2}";
	private static final String REG_DATE_2 = "[a-zA-Z]{3},\\s[0-9]{2}\\s[a-zA-Z]{3}\\s[0-9]{4}\\s[0-9]{2}:[0-9]{2}:[0-9]{2}\\s\\+[0-9]{4}";
	private static final String REG_DATE_3 = "[0-9]{2}/[0-9]{2}/[0-9]{4} [0-9]{2}:[0-9]{2}:[0-9]{2}";
	private static final String REG_DATE_4 = "[a-zA-Z]{3}\\s[0-9]{2}/[0-9]{2}/[0-9]{4}\\s-\\s[0-9]{2}:[0-9]{2}";
	private static final String REG_DATE_5 = "[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}.[0-9]{3}[+-][0-9]*:[0-9]{2}";
	private static final String REG_DATE_6 = "[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}";
	private static final String REG_DATE_7 = "[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}Z";
	private static final String REG_DATE_8 = "[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}.[0-9]{3}Z";
	
	private static final String[] TAB_REG_ALTERNATE = 
		{
			REG_ALTERNAT_1, REG_ALTERNAT_2, REG_ALTERNAT_3, REG_ALTERNAT_4, REG_ALTERNAT_5, REG_ALTERNAT_6
		};
	
	public static String getUrlAlternateRss(String _pageHtml){
		String retour = null;
		// Patterns are tried in array order, and the loop stops at the first non-null result.
		for(int i=0; retour==null && i<TAB_REG_ALTERNATE.length; i++){
			retour = getUrlAlternateRss(_pageHtml, TAB_REG_ALTERNATE[i]);
		}
		return retour;
	}
	
	private static String getUrlAlternateRss(String _pageHtml, String regex){
		String retour = null;
		try{	
				Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
				Matcher m = p.matcher(_pageHtml);
				// Only the first matching link tag in the page is used.
				if(m.find()){
					MatchResult result = m.toMatchResult();
					if(result.groupCount() > 0){
						// Groups 0 to groupCount are scanned, and the first one that starts with
						// "http" or "/" after trimming is taken. Group 0 begins with "<link" and
						// the type group holds atom or rss, so only the href can qualify. An href
						// such as "feed.xml" yields null, and the next pattern is tried.
						for(int i=0; i < result.groupCount() + 1; i++){
							if(result.group(i).trim().indexOf("http") == 0 || result.group(i).trim().indexOf("/") == 0){
								retour = result.group(i);
								break;
							}
						}
					}
				}
				// Decodes HTML entities such as &amp; inside the extracted URL.
				if(retour!=null)
					retour = Parser.unescapeEntities(retour,true);
		}catch(Exception e){
			// Errors are logged rather than thrown, so the caller just moves on to the next
			// pattern.
			GestionLog.logError("GestionRegex.getUrlAlternateRss : "+e.getMessage());
		}
		return retour;
	}

	public static String getDateFormatValide(String _str_date) {
		// Returned when none of the eight patterns matches.
		String retour = "EEE, dd MMM yyyy HH:mm:ss Z";
		
		// Order matters because find() matches anywhere in the text. "2012-06-22T10:55:08+02:00"
		// fits REG_DATE_1. "2012-06-22T10:55:08.000+02:00" fails REG_DATE_1, because a dot follows
		// the seconds, and falls through to REG_DATE_5.
		if (isDateFormat(_str_date, REG_DATE_1)) {
			// 2012-06-22T10:55:08+02:00
			retour = "yyyy-MM-dd'T'HH:mm:ssZ";
		} else if (isDateFormat(_str_date, REG_DATE_2)) {
			// Thu, 08 Dec 2011 11:20:59 +0100
			retour = "EEE, dd MMM yyyy HH:mm:ss Z";
		} else if (isDateFormat(_str_date, REG_DATE_3)) {
			// 21/06/2012 09:43:47
			retour = "dd/MM/yyyy HH:mm:ss";
		} else if (isDateFormat(_str_date, REG_DATE_4)) {
			// Thu 21/06/2012 - 18:49
			retour = "EEE dd/MM/yyyy - HH:mm";
		} else if (isDateFormat(_str_date, REG_DATE_5)) {
			// 2012-06-22T10:55:08.000+02:00
			retour = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
		} else if (isDateFormat(_str_date, REG_DATE_6)) {
			// 2012-07-10 17:55:40
			retour = "yyyy-MM-dd HH:mm:ss";
		} else if (isDateFormat(_str_date, REG_DATE_7)) {
			// 2012-07-10T17:55:40Z
			retour = "yyyy-MM-dd'T'HH:mm:ss'Z'";
		} else if (isDateFormat(_str_date, REG_DATE_8)) {
			// 2012-07-10T17:55:40.000Z
			retour = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
		}
		
		return retour;
	}
	
	/**
	 * The pattern is compiled on each call and matched with find(), so surrounding text such as a
	 * leading weekday does not prevent a match.
	 */
	private static boolean isDateFormat(String _date, String _regex) {
		boolean retour = false;
		Pattern p = Pattern.compile(_regex, Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(_date);
		retour = m.find();
		return retour;
	}

	
}
