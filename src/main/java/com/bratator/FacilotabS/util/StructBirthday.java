/*
 * Stores a birthday as day, month and year texts and converts it to and from one "year.month.day"
 * text and to an age.
 */
package com.bratator.FacilotabS.util;

import java.util.Calendar;

/**
 * Birthday of a contact or an account, kept as the three texts the user types. The date text is
 * "year.month.day", as ManageContactsResolver gives it (e.g. "1990.05.17", or "..05.17" when the
 * contact has no year); it is "" when nothing is known.
 */
public class StructBirthday {

	private String day = "";

	private String month = "";

	private String year = "";

	public StructBirthday() {
	}

	public String getDate() {
		// All three parts empty gives "", so an unknown birthday stays distinct from a partial
		// one.
		if(day.isEmpty() && month.isEmpty() && year.isEmpty())
			return "";
		// A missing year gives ".05.17", which setDate reads back to the same parts.
		return year + "." + month + "." + day;
	}

	/**
	 * Reads the parts from the end, so a date without its year still gives month and day. A null
	 * date (missing XML attribute) clears the birthday.
	 */
	public void setDate(String date) {
		// The -1 limit keeps empty leading parts: "..05.17" gives four parts, so day is 17, month
		// is 05 and year is the empty second part. Either "." or "-" separates the parts.
		String[] parts = (date == null) ? new String[0] : date.trim().split("[.-]", -1);
		int nb = parts.length;
		day = nb >= 1 ? parts[nb - 1] : "";
		month = nb >= 2 ? parts[nb - 2] : "";
		year = nb >= 3 ? parts[nb - 3] : "";
	}

	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}

	public String getMonth() {
		return month;
	}

	public void setMonth(String month) {
		this.month = month;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	/**
	 * Age in full years today, or 0 when the day, the month or the year is not a number.
	 */
	public int getAge() {
		try {
			// Trimmed before parsing, so spaces around a typed value do not turn the age into 0.
			int yearBirth = Integer.parseInt(year.trim());
			int monthBirth = Integer.parseInt(month.trim());
			int dayBirth = Integer.parseInt(day.trim());
			Calendar today = Calendar.getInstance();
			int age = today.get(Calendar.YEAR) - yearBirth;
			// Calendar months count from 0, hence the +1 before comparing with the stored month.
			int monthToday = today.get(Calendar.MONTH) + 1;
			// One year less while this year's birthday is still to come
			if(monthToday < monthBirth || (monthToday == monthBirth && today.get(Calendar.DAY_OF_MONTH) < dayBirth))
				age--;
			// A birth year after the current one would give a negative age, which is held at 0.
			return Math.max(age, 0);
		}
		catch (NumberFormatException e) {
			return 0;
		}
	}
}
