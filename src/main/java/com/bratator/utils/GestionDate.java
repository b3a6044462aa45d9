/*
 * Date and time helpers over the default-zone Calendar: millisecond constants and pattern strings,
 * field extraction with 1-based months and Monday-first weekday numbers, start-of-day arithmetic,
 * SimpleDateFormat formatting and parsing, and comparisons for recurring dates.
 * getDateFormatCustom and getDateFormatCustomWithoutHour turn a timestamp into a relative label
 * ("today", "tomorrow", or a full date). They decide the case from day differences, then pass it
 * to private builders that fill string-resource templates through
 * ManagerInterface.getFormatString. Most failures are logged through GestionLog, and the method
 * then returns "" or null instead of throwing. Every method is static and keeps no state beyond
 * the public constants.
 */
package com.bratator.utils;

import android.content.Context;
import android.text.format.DateUtils;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.gestionViews.ManagerInterface;
import com.bratator.utils.language.LanguageManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class GestionDate {
	
	/**
	 * Durations in milliseconds, used to step timestamps by whole units; these fields are public
	 * and not final.
	 */
	public static long NB_MILLISECONDE_PER_SECONDE = 1000;
	public static long NB_MILLISECONDE_PER_MINUTE = 1*60000;
	public static long NB_MILLISECONDE_PER_HOUR = 60*60*1000;
	public static long NB_MILLISECONDE_PER_DAY = 24*60*60*1000;
	
	
	/**
	 * Patterns in SimpleDateFormat syntax; in HOUR_FORMAT, "kk" gives hours 1-24 rather than 0-23.
	 */
	public static String FORMAT_DATE_BASE = "yyyy-MM-dd HH:mm:ss:SSS";
	public static String FORMAT_DATE_DAY = "yyyy/MM/dd";
	public static String FORMAT_DATE_DAY_SHOW = "dd/MM";
	public static String HOUR_FORMAT = "kk:mm";
	
	
	/**
	 * Compares only the weekday field in the default time zone, so any two Mondays match whatever
	 * their week or year.
	 */
	public static boolean isSameDayOfWeek(long _timeA, long _timeB){
		
		Date dateA = new Date();
		dateA.setTime(_timeA);
		Calendar lCalA = Calendar.getInstance();
		lCalA.setTimeInMillis(_timeA);
		
		Date dateB = new Date();
		dateB.setTime(_timeB);
		Calendar lCalB = Calendar.getInstance();
		lCalB.setTimeInMillis(_timeB);
		return lCalB.get(Calendar.DAY_OF_WEEK) == lCalA.get(Calendar.DAY_OF_WEEK);
		
	}
	
	public static boolean isSameYear(long _timeA, long _timeB){
		
		
		return (getYear(_timeA) == getYear(_timeB));
		
	}
	
	/**
	 * Converts Calendar's Sunday-first numbering (SUNDAY=1) to Monday=1 … Sunday=7; 0 is returned
	 * only if the field falls outside the seven constants.
	 */
	public static int getDayOfWeek(long _time){
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(_time);
		switch (cal.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.MONDAY:
			return  1;
		case Calendar.TUESDAY:
			return 2;
		case Calendar.WEDNESDAY:
			return 3;
		case Calendar.THURSDAY:
			return 4;
		case Calendar.FRIDAY:
			return 5;
		case Calendar.SATURDAY:
			return 6;
		case Calendar.SUNDAY:
			return 7;

		default:
			break;
		}
		return 0;
		
	}

	
	public static long getTimeToday(){
		return System.currentTimeMillis();
	}
	
	/**
	 * Gives local midnight of the current day by subtracting the elapsed hours, minutes, seconds
	 * and milliseconds from now; e.g. at 14:30:15.250 it subtracts 50,400,000+1,800,000+15,000+250
	 * = 52,215,250 ms.
	 */
	public static long getMinTimeToday(){
		Calendar lCal = Calendar.getInstance();
		return getTimeToday() - (NB_MILLISECONDE_PER_MINUTE*lCal.get(Calendar.MINUTE)+(NB_MILLISECONDE_PER_SECONDE)*lCal.get(Calendar.SECOND) + lCal.get(Calendar.MILLISECOND)+ (lCal.get(Calendar.HOUR_OF_DAY) * NB_MILLISECONDE_PER_HOUR)) ;
		
	}
	
	public static boolean isToday(long _time){
		
		
		return DateUtils.isToday(_time);
	}
	
	/**
	 * Same subtraction as getMinTimeToday, applied to the given instant, giving the start of its
	 * local day; getDateFormatCustomWithoutHour relies on this to count whole days.
	 */
	public static long getMinTimeForDay(long _time){
		
		Calendar lCal = Calendar.getInstance();
		lCal.setTimeInMillis(_time);
		return lCal.getTimeInMillis() - (NB_MILLISECONDE_PER_MINUTE*lCal.get(Calendar.MINUTE)+(NB_MILLISECONDE_PER_SECONDE)*lCal.get(Calendar.SECOND) + lCal.get(Calendar.MILLISECOND)+ (lCal.get(Calendar.HOUR_OF_DAY) * NB_MILLISECONDE_PER_HOUR)) ;
		
	}
	
	
	public static String getCurrentIdTimeZone(){
		TimeZone tz = TimeZone.getDefault();
		return tz.getID();
	}
	
	/**
	 * Offset of the default zone from UTC at the present instant, in milliseconds, including any
	 * daylight-saving shift.
	 */
	public static long getOffset(){
		
		TimeZone tz = TimeZone.getDefault();
		int offsetFromUtc = tz.getOffset(new Date().getTime());
		return offsetFromUtc;
	}
	
	public static long getOffset(long _time, String _idTimeZone) {
		
		TimeZone currentTimeZone = TimeZone.getDefault();
		TimeZone timeZone = null;
		// A null or empty zone id falls back to the default zone; an unknown id is resolved by
		// TimeZone.getTimeZone itself.
		if (_idTimeZone != null && _idTimeZone.length() > 0)
			timeZone =  TimeZone.getTimeZone(_idTimeZone);
		else
			timeZone = TimeZone.getDefault();
			
		 
			TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
			long offset = (-utcTimeZone.getOffset(_time) + timeZone.getOffset(_time)+ timeZone.getOffset(_time))
			                      - currentTimeZone.getOffset(_time);
			
			Calendar lCal = Calendar.getInstance();
			lCal.setTimeInMillis(_time);
			
			
			return offset;
	}
	
	

	public static String getDateFormat(long _date, String format){
		return getDateFormat(_date, format, LanguageManager.getSystemLocal());
	}
	
	/**
	 * Any exception, such as an invalid pattern, is logged and turned into "", so callers always
	 * receive a string.
	 */
	public static String getDateFormat(long _date, String format, Locale _local){

		try {
			SimpleDateFormat dt = new SimpleDateFormat(format, _local);

			Calendar lCal = Calendar.getInstance();
			lCal.setTimeInMillis(_date);
			Date dt2 = new Date();
			dt2.setTime(_date);
			return dt.format(lCal.getTime());
		}catch(Exception e)
		{
			GestionLog.logError("error GestionDate.getDateFormat : " + e.getMessage());
			return "";
		}
	}
	
	
	/**
	 * Parses with the default locale and returns null on failure, unlike getDate, which falls back
	 * to the current time.
	 */
	public static Date getDateFromFormat(String _date, String format){
		
		try {
			SimpleDateFormat dt = new SimpleDateFormat(format);
			return dt.parse(_date);
		}catch(Exception e)
		{
			GestionLog.logError("error GestionDate.getDateFromFormat : " + e.getMessage());
			return null;
		}
	}


	public static String getDateFormat(int _day, int _month, int _year, String _format){
		
		return getDateFormat(_day, _month, _year, _format, LanguageManager.getSystemLocal());
	}
	
	/**
	 * _month is 1-based (Calendar months start at 0, hence the -1); because only the date is set,
	 * the hour and minute keep the current clock values. The formatted text has its first
	 * character upper-cased.
	 */
	public static String getDateFormat(int _day, int _month, int _year, String _format, Locale _local){
		

		try {
			SimpleDateFormat dt = new SimpleDateFormat(_format, _local);

			Calendar lCal = Calendar.getInstance();
			lCal.set(_year, _month-1, _day);
			return GestionString.upperCaseFirst(dt.format(lCal.getTime()));
		}catch(Exception e)
		{
			GestionLog.logError("error GestionDate.getDateFormat(int _day, int _month, int _year, String _format) : " + e.getMessage());
			return "";
		}
	}
	
	/**
	 * The month only places the calendar in the year; the result is the year's length, e.g. 366
	 * for 2024 and 365 for 2023.
	 */
	public static int getNbDayOfYear(int _year, int _month){
		Calendar lCal = Calendar.getInstance();
		lCal.set(_year, _month-1,1);
		return lCal.getActualMaximum(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Uses the month's actual length, e.g. year 2024 month 2 gives 29.
	 */
	public static int getNbDayOfMonth(int _year, int _month){
		Calendar lCal = Calendar.getInstance();
		lCal.set(_year, _month-1,1);
		return lCal.getActualMaximum(Calendar.DAY_OF_MONTH);
	}
	
	/**
	 * Weekday of the 1st of the month in Monday=1 … Sunday=7 form, which suits a Monday-first
	 * month grid.
	 */
	public static int getFirstDayweekOfMonth(int _year, int _month){
		Calendar lCal = Calendar.getInstance();
		lCal.set(_year, _month-1,1);
		int dayInMois = lCal.get(Calendar.DAY_OF_WEEK);
		switch (dayInMois) {
		case Calendar.MONDAY:
			return  1;
		case Calendar.TUESDAY:
			return 2;
		case Calendar.WEDNESDAY:
			return 3;
		case Calendar.THURSDAY:
			return 4;
		case Calendar.FRIDAY:
			return 5;
		case Calendar.SATURDAY:
			return 6;
		case Calendar.SUNDAY:
			return 7;

		default:
			return dayInMois;
		}
		
		
	}
	
	public static int getYearCurrent(){
		Calendar lCal = Calendar.getInstance();
		return lCal.get(Calendar.YEAR);
	}
	
	/**
	 * Calendar.MONTH is 0-based, so +1 gives January = 1, matching the _month parameters elsewhere
	 * here.
	 */
	public static int getMonthCurrent(){
		Calendar lCal = Calendar.getInstance();
		return lCal.get(Calendar.MONTH)+1;
	}
	
	public static int getDayCurrent(){
		Calendar lCal = Calendar.getInstance();
		return lCal.get(Calendar.DAY_OF_MONTH);
	}
	
	public static long getTimeFromDate(int _year, int _month, int _day, int _hour, int _minute){
		
		Calendar lCal = Calendar.getInstance();
		// Seconds and milliseconds are forced to zero so that two calls for the same minute give
		// equal timestamps.
		lCal.set(_year, _month-1, _day, _hour, _minute, 0);
		lCal.set(Calendar.MILLISECOND, 0);
		return lCal.getTimeInMillis();
	}
	
	public static long getHour(long _time){
		Calendar lCal = Calendar.getInstance();
		lCal.setTimeInMillis(_time);
		return lCal.get(Calendar.HOUR_OF_DAY);
		
	}
	
	
	/**
	 * Expects "HH:mm"-style text, e.g. "08:45" gives 8. Text that is not numeric throws
	 * NumberFormatException, which is not caught here.
	 */
	public static long getHour(String _time){
		String[] t = _time.split(Pattern.quote(":"));
		return Long.valueOf(t[0]);
	}
	
	/**
	 * With no ':' in the text, t[1] throws ArrayIndexOutOfBoundsException.
	 */
	public static long getMinute(String _time){
		String[] t = _time.split(Pattern.quote(":"));
		return Long.valueOf(t[1]);
	}
	
	//Minute 
	public static long getMinute(long _time){
		Calendar lCal = Calendar.getInstance();
		lCal.setTimeInMillis(_time);
		return lCal.get(Calendar.MINUTE);
		
	}
	
	public static long getDay(long _time){
		
		Calendar lCal = Calendar.getInstance();
		lCal.setTimeInMillis(_time);
		return lCal.get(Calendar.DAY_OF_MONTH);
	}

	
	public static long getMonth(long _time){
		
		Calendar lCal = Calendar.getInstance();
		lCal.setTimeInMillis(_time);
		return lCal.get(Calendar.MONTH)+1;
	}
	
	public static long getYear(long _time){
		
		Calendar lCal = Calendar.getInstance();
		lCal.setTimeInMillis(_time);
		return lCal.get(Calendar.YEAR);
	}
	
	/**
	 * Text that cannot be parsed yields the current date and logs an error, so the result is never
	 * null from a ParseException.
	 */
	public static Date getDate(String _date, String _format){
		
			Date localTime;
			SimpleDateFormat formatter = new SimpleDateFormat(_format);
			try {
				localTime = formatter.parse(_date);
			} catch (ParseException e) {
				localTime = GestionDate.getDateNow();
				GestionLog.logError("error GestionDate.getDate : " + e.getMessage());
			}
			
			return localTime;
	}
	
	
	/**
	 * A null locale uses the default one; a parse failure silently returns null.
	 */
	public static Date getDate(String _date, String _format, Locale _local){
		
			Date localTime = null;
			SimpleDateFormat formatter;
			if (_local == null)
				formatter = new SimpleDateFormat(_format);
			else
				formatter = new SimpleDateFormat(_format, _local);
			try {
				localTime = formatter.parse(_date);
			} catch (ParseException e) {
			}
			
			return localTime;
	}
	
	public static Date getDateNow(){
		Date id = new Date();
		try{
			id.setTime(GestionDate.getTimeToday());
		}catch(Exception e){
			GestionLog.logError("error GestionDate.getDateNow : " + e.getMessage());
		}
		return id;
	}
	
		/**
		 * Fills the txt_info_title template with the hour and minute of _time, using the hour-text
		 * rules of getDateFormattedWithIdRessources.
		 */
		public static String getDateFormatCustomHour(Context _ctx, long _time){
		
		Calendar lCal = Calendar.getInstance();
		lCal.setTimeInMillis(_time);

		return getDateFormattedWithIdRessources(_ctx, R.string.txt_info_title, lCal.get(Calendar.HOUR_OF_DAY), lCal.get(Calendar.MINUTE));
			
		
	}

		public static String getDateFormatCustom(Context _ctx, long _time){
			
			return getDateFormatCustom(_ctx, _time,false);
		}
	
	/**
	 * Chooses today or tomorrow wording, split by part of day, when the target is near; otherwise
	 * it builds a full date and time, adding the year when it differs from the current one.
	 */
	public static String getDateFormatCustom(Context _ctx, long _time, boolean isItem){
		String ret = "";
		try {
			
			Calendar currentCal = Calendar.getInstance() ;
			
			
				Calendar lCal = Calendar.getInstance();
				lCal.setTimeInMillis(_time);
				
				int dayNow = currentCal.get( Calendar.DATE);
				
			    int dayMoment = lCal.get(Calendar.DATE);
			    
			    int monthNow = currentCal.get(Calendar.MONTH );
			      
			    int monthMoment = lCal.get(Calendar.MONTH );
			    
				
				long deltaMillisecond = _time - currentCal.getTimeInMillis();
				// Absolute whole days between the two instants, truncated, so 2 days 23 hours
				// counts as 2.
				int deltaDay =  Math.abs((int) (deltaMillisecond /NB_MILLISECONDE_PER_DAY));
				// number of days from today when close enough, -1 otherwise
				int day = -1;
				// Accepts a target on a later or equal day of the month, or crosses into the next
				// month. Example: now Jan 31, target Feb 1 10:00 gives dayMoment 1 < 31 with month
				// 1 ≥ 0, so day = 1 - 31 + 31 = 1, "tomorrow morning".
				if (deltaDay < 3 && (dayMoment >= dayNow  || monthMoment >= monthNow)){
					if (dayMoment >= dayNow){
						day = (dayMoment - dayNow);
					}
					else if (monthMoment >= monthNow ){
						day = (dayMoment - dayNow + currentCal.getActualMaximum(Calendar.DAY_OF_MONTH));
					}
				}
					
					int hour = lCal.get(Calendar.HOUR_OF_DAY);
					int minute = lCal.get(Calendar.MINUTE);
					
					// Hour bands: before 12 is morning, 18 and later is tonight, and anything else
					// is afternoon. Any other day value, including -1 and 2, falls to the
					// full-date form.
					switch (day) {
					case 0:
						if (hour < 12)
							ret = getDateFormattedWithIdRessources(_ctx, R.string.txt_show_date_morning, hour, minute);
						else if (hour >= 18)
							ret = getDateFormattedWithIdRessources(_ctx, R.string.txt_show_date_tonight, hour, minute);
						else
							ret = getDateFormattedWithIdRessources(_ctx, R.string.txt_show_date_afternoon, hour, minute);
						break;
					case 1:
						if (hour < 12)
							ret = getDateFormattedWithIdRessources(_ctx, R.string.txt_show_date_tomorrow_morning, hour, minute);
						else if (hour >= 18)
							ret = getDateFormattedWithIdRessources(_ctx, R.string.txt_show_date_tomorrow_tonight, hour, minute);
						else
							ret = getDateFormattedWithIdRessources(_ctx, R.string.txt_show_date_tomorrow_afternoon, hour, minute);
							break;
					default:
					// isItem picks the item template and also tells the builder to use the short
					// date patterns.
					if (isItem)
						ret = getDateFormattedWithIdRessources(_ctx, R.string.txt_show_date_base_item, _time, currentCal.get(Calendar.YEAR) != lCal.get(Calendar.YEAR) , isItem );
					else
						ret = getDateFormattedWithIdRessources(_ctx, R.string.txt_show_date_base, _time, currentCal.get(Calendar.YEAR) != lCal.get(Calendar.YEAR) , isItem );
						break;
					}
				
			
		} catch (Exception e) {
			ret = "";
			GestionLog.logError("error GestionDate.getDateFormatCustom : " + e.getMessage());
		}
		return ret;
	}

	

	public static String getDateFormatCustomWithoutHour(Context _ctx, long _time){
		
		return getDateFormatCustomWithoutHour(_ctx, _time, false);
		
	}
	
	public static String getDateFormatCustomWithoutHour(Context _ctx, long _time, boolean isItem){
		String ret = "";
		try {
			Calendar currentCal = Calendar.getInstance() ;

			Calendar lCal = Calendar.getInstance();
			lCal.setTimeInMillis(_time);

			// Counts whole days between the local midnights of now and of _time; 0 reads as today
			// and 1 as tomorrow. Negative or larger values, e.g. two days ahead giving 172,800,000
			// / 86,400,000 = 2, use the full date.
			int incJour = 0;
			if (!isToday(_time)){
				long todayTime = getMinTimeForDay(currentCal.getTimeInMillis());
				long currentTime = getMinTimeForDay(lCal.getTimeInMillis());

				incJour  = (int) ((currentTime - todayTime) / (NB_MILLISECONDE_PER_DAY));
			}


			switch (incJour) {
				case 0:
					// -1 as the hour tells the builder to return the resource text without
					// inserting any time.
					ret = getDateFormattedWithIdRessources(_ctx, R.string.txt_show_date_today_wh, -1, -1);

					break;
				case 1:

					ret = getDateFormattedWithIdRessources(_ctx, R.string.txt_show_date_tomorrow_wh, -1, -1);
					break;
				default:
					if (isItem)
						ret = getDateFormattedWithIdRessourcesWithoutHour(_ctx, R.string.txt_show_date_base_wh_item, _time, currentCal.get(Calendar.YEAR) != lCal.get(Calendar.YEAR) , isItem );
					else
						ret = getDateFormattedWithIdRessourcesWithoutHour(_ctx, R.string.txt_show_date_base_wh, _time, currentCal.get(Calendar.YEAR) != lCal.get(Calendar.YEAR) , isItem );
			}

			} catch (Exception e) {
			ret = "";
			GestionLog.logError("error GestionDate.getDateFormatCustom : " + e.getMessage());
		}
		return ret;
	}

	/**
	 * _heure == -1 is a sentinel for the plain resource string. Otherwise the hour text goes
	 * through several templates and is then placed into the _idRessources template.
	 */
	private static String getDateFormattedWithIdRessources(Context _ctx, int _idRessources, int _heure, int _minute){
		String ret;
		
		if (_heure != -1){
			
			String format = _ctx.getString(R.string.format_time_symbol);
			if (format == null)
				format = "";
			
			if (format.length() > 0)
				format = getDateFormat(getTimeFromDate(2000,1,1, _heure, _minute), format).toLowerCase() ;
				
			
			String hourFormatted = getDateFormat(getTimeFromDate(2000,1,1, _heure, _minute), _ctx.getString(R.string.format_time_hour_short)).toLowerCase();
			
			Locale locale = LanguageManager.getValidLanguageLocaleTablet(_ctx);
			
			
			
			
			String tailleRessources = "";
			// Minutes above zero use the hour-and-minute template with two-digit minutes, e.g. 5
			// becomes "05"; on the hour, the minutes are left out.
			if (_minute > 0)
				tailleRessources = ManagerInterface.getFormatString(locale, _ctx.getString(R.string.format_time_show_text_hour_minute),hourFormatted,ManagerInterface.getFormatString(locale, "%02d",_minute),format);
			else
				tailleRessources = ManagerInterface.getFormatString(locale, _ctx.getString(R.string.format_time_show_text_hour_only),hourFormatted,format);
			
			ret = ManagerInterface.getFormatString(locale,_ctx.getString(_idRessources), tailleRessources);
		}
		else
		{
			ret = _ctx.getString(_idRessources);
		}
		
		return ret;
	}
	
	/**
	 * In the date argument, isOtherYear selects the patterns that show the year. isShotDate passes
	 * three arguments (date, hour, minute) instead of two (date, full time). Date text uses the
	 * device configuration locale, and the template uses LanguageManager's locale.
	 */
	private static String getDateFormattedWithIdRessources(Context _ctx, int _idRessources, long _time,boolean isOtherYear, boolean isShotDate){
		String ret;
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(_time);
		Locale systemLocale = _ctx.getResources().getConfiguration().locale;
		Locale locale = LanguageManager.getValidLanguageLocaleTablet(_ctx);
		
		if (isOtherYear){
			
			if (isShotDate)
				ret = ManagerInterface.getFormatString(locale, _ctx.getString(_idRessources), getDateFormat(_time,_ctx.getString(R.string.format_date_show_light), systemLocale ), getDateFormat(_time, _ctx.getString(R.string.format_time_hour_short)),getDateFormat(_time,_ctx.getString(R.string.format_time_minute)));
			else
				ret = ManagerInterface.getFormatString(locale, _ctx.getString(_idRessources), getDateFormat(_time,_ctx.getString(R.string.format_date_show), systemLocale ), getDateFormat(_time, _ctx.getString(R.string.format_time_show_default)).toLowerCase());
			
		}
		else
		{
			if (isShotDate)
				ret =ManagerInterface.getFormatString(locale,_ctx.getString(_idRessources), getDateFormat(_time,_ctx.getString(R.string.format_date_show_light_short), systemLocale), getDateFormat(_time, _ctx.getString(R.string.format_time_hour_short)),getDateFormat(_time,_ctx.getString(R.string.format_time_minute)));
			else
				ret = ManagerInterface.getFormatString(locale,_ctx.getString(_idRessources), getDateFormat(_time,_ctx.getString(R.string.format_date_show_short), systemLocale), getDateFormat(_time, _ctx.getString(R.string.format_time_show_default)).toLowerCase());
			
		}
			
		return ret;
	}
	
	
	/**
	 * Same choice of date patterns as the builder above, but only the date argument is passed to
	 * the template.
	 */
	private static String getDateFormattedWithIdRessourcesWithoutHour(Context _ctx, int _idRessources, long _time,boolean isOtherYear, boolean isShotDate){
		String ret;

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(_time);
		Locale systemLocale = _ctx.getResources().getConfiguration().locale;
		Locale locale = LanguageManager.getValidLanguageLocaleTablet(_ctx);

		if (isOtherYear){

			if (isShotDate)
				ret = ManagerInterface.getFormatString(locale, _ctx.getString(_idRessources), getDateFormat(_time,_ctx.getString(R.string.format_date_show_light), systemLocale ));
			else
				ret = ManagerInterface.getFormatString(locale, _ctx.getString(_idRessources), getDateFormat(_time,_ctx.getString(R.string.format_date_show), systemLocale ));

		}
		else
		{
			if (isShotDate)
				ret =ManagerInterface.getFormatString(locale,_ctx.getString(_idRessources), getDateFormat(_time,_ctx.getString(R.string.format_date_show_light_short), systemLocale));
			else
				ret = ManagerInterface.getFormatString(locale,_ctx.getString(_idRessources), getDateFormat(_time,_ctx.getString(R.string.format_date_show_short), systemLocale));

		}

		return ret;
	}
	
	/**
	 * Matches recurring monthly dates. When A's day does not exist in B's month, e.g. 31 against
	 * April with 30 days, it matches only if _withLastDay is set and B is April 30.
	 */
	public static boolean isSameDayOfMonth(long _timeA, long _timeB, boolean _withLastDay) {
		long dayA=GestionDate.getDay(_timeA);
		long dayOfTimeB = GestionDate.getDay(_timeB);
		long last = GestionDate.getNbDayOfMonth((int)GestionDate.getYear(_timeB) , (int)GestionDate.getMonth(_timeB));
		
		if (dayA > last){
			
			if (_withLastDay && dayOfTimeB == last)
				return true;
			return false;
			
		}else{
			if(dayA == dayOfTimeB)
				return true;
			else
				return false;
		}
		
	}

	
	/**
	 * Compares month and day of month while ignoring the year, so anniversaries match across
	 * years.
	 */
	public static boolean isSameDayOfYear(long _timeA, long _timeB) {
		Date dateA = new Date();
		dateA.setTime(_timeA);
		Calendar lCalA = Calendar.getInstance();
		lCalA.setTimeInMillis(_timeA);
		
		Date dateB = new Date();
		dateB.setTime(_timeB);
		Calendar lCalB = Calendar.getInstance();
		lCalB.setTimeInMillis(_timeB);
		
		int monthA = lCalA.get(Calendar.MONTH);
		int monthB = lCalB.get(Calendar.MONTH);
		
		int dayA = lCalA.get(Calendar.DAY_OF_MONTH);
		int dayB = lCalB.get(Calendar.DAY_OF_MONTH);
		
		
		if (monthA == monthB && dayA == dayB)
			return true;
		else
			return false;
	}
	
	/**
	 * Calendar.add clamps to the end of the month, e.g. Jan 31 plus one month gives Feb 28 or 29.
	 */
	public static long addMonth(long _time, int _nbMonth) {
		
		Calendar result = Calendar.getInstance() ;
		result.setTimeInMillis(_time);
		result.add(Calendar.MONTH, _nbMonth);
		return result.getTimeInMillis();
	}
	
	/**
	 * Gives the next date, at the current time of day, whose day of month equals that of _timeA.
	 * Example: today 20th, day 5 leads to next month's 20th minus 15 days, the 5th. A month that
	 * clamps below the day keeps the clamped date, e.g. Jan 31 with day 30 gives Feb 28.
	 */
	public static long getNextMonthWithDayOrigin(long _timeA) {
		
		
		
		long dayA=getDay(_timeA);
		
		
		long dayNow = getDay(getTimeToday());
		
		long result =0;
		
		if (dayNow < dayA)
			result = getTimeToday() + (dayA-dayNow) * NB_MILLISECONDE_PER_DAY;
		else if (dayNow > dayA){
			result = addMonth(getTimeToday(), 1);
			long tmp = getDay(result);
			if (tmp > dayA){
				tmp= (tmp -dayA) ;
				result -= tmp * NB_MILLISECONDE_PER_DAY;
			}
		
			
		}else{
			
			result = addMonth(getTimeToday(), 1);
		}
		return result;
	}

}
