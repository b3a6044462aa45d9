/*
 * Holds an alarm time as a calendar, of which only the hour of day and the minute are read back.
 * With no argument the time is 08:00 today, and setHeure can replace it with the default, a given
 * hour and minute, or a whole calendar.
 */
package com.bratator.utils.alarm;

import java.util.GregorianCalendar;

public class Alarm{

	//Attributes
	private GregorianCalendar timeNew;
	public final static int DEFAULT_HOUR = 8;
	public final static int DEFAULT_MINUTE = 0;
	
	//Conctructors
	public Alarm(GregorianCalendar timeNew) {
		this.timeNew = timeNew;
	}
	public Alarm() {
		GregorianCalendar gc = (GregorianCalendar) GregorianCalendar.getInstance();
		gc.set(GregorianCalendar.HOUR_OF_DAY, DEFAULT_HOUR);
		gc.set(GregorianCalendar.MINUTE, DEFAULT_MINUTE);
		this.timeNew = gc;
	}
	
	//Methods
	public int getHeure(){
		return this.timeNew.get(GregorianCalendar.HOUR_OF_DAY);		
	}
	
	
	public int getMinute(){
		return this.timeNew.get(GregorianCalendar.MINUTE);		
	}
	
	public void setHeure(){
		setHeure(DEFAULT_HOUR,DEFAULT_MINUTE);
	}
	
	public void setHeure(int heure,int minute){
		// Date, seconds and milliseconds come from the moment of the call; only hour and minute
		// are overwritten.
		GregorianCalendar gc = (GregorianCalendar) GregorianCalendar.getInstance();
		gc.set(GregorianCalendar.HOUR_OF_DAY, heure);
		gc.set(GregorianCalendar.MINUTE, minute);
		this.timeNew = gc;
	}
	
	public void setHeure(GregorianCalendar timeNew){
		this.timeNew = timeNew;
	}
	
	
}
