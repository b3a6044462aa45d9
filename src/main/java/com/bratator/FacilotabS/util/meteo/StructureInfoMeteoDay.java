/*
 * Models one forecast day with three parts: a weather type chosen from an integer condition code,
 * min and max temperatures converted from Kelvin, and a date parsed from a yyyy-MM-dd string. The
 * temperature unit is Fahrenheit or Celsius, chosen from the type_temp string resource. The
 * temperature setters take a Context, so they can only be called where one is available.
 */
package com.bratator.FacilotabS.util.meteo;

import android.content.Context;

import com.bratator.FacilotabS.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StructureInfoMeteoDay {
	public enum TypeMeteo
	   {
		   soleil(0),pluie(1),neige(2),nuageux(3),grèle(4),orage(5),soleil_nuageux(6);

		   private final int value;
		   private TypeMeteo(int value){
			      this.value=value;
			   }
		   /**
		    * Matches exact listed values, so 501 gives pluie, 800 gives soleil and 801 gives
		    * soleil_nuageux. Any unlisted code, including 0 or a negative, falls to nuageux.
		    */
		   public static TypeMeteo getTypeValue(int type)
		   {
			   switch(type)
			   {
			   case 200: 
			   case 201:                    
			   case 202:
			   case 210:
			   case 211:
			   case 212:
			   case 221:
			   case 230:
			   case 231:
			   case 232:
				   return orage;
				   
			   case 300: 
			   case 301:                    
			   case 302:
			   case 310:
			   case 311:
			   case 312:
			   case 313:
			   case 314:
			   case 321:
				   return grèle;
				   
			   case 500: 
			   case 501:                    
			   case 502:
			   case 503:
			   case 504:
			   case 511:
			   case 520:
			   case 521:
			   case 522:
			   case 531:
				   return pluie;
				   
			   case 600: 
			   case 601:                    
			   case 602:
			   case 611:
			   case 612:
			   case 615:
			   case 616:
			   case 620:
			   case 621:
			   case 622:
				   return neige;
				   
				   //Soleil
			   case 800:
				   return soleil;
				   
				   // nuageux
			   case 801:
				   return soleil_nuageux;
			   case 802:
			   case 803:
			   case 804:
				   return nuageux;
			   default:
				   return nuageux;
			   }
		   }
	   }
	private static double DEGREE_KALVIN_TO_CELSIUS=-273.15;
	
	private double getDegreeCelsius(double degreeKalvin)
	{
		// Adds -273.15, so 300 K gives 26.85 °C.
		return (degreeKalvin + DEGREE_KALVIN_TO_CELSIUS);
	}
	private TypeMeteo type;
	private double tempMax;
	private double tempMin;
	private Date date;
	
	public StructureInfoMeteoDay()
	{
		// A new instance reports soleil until setType is called. The temperatures start at 0 and
		// the date at null.
		type = TypeMeteo.soleil;
	}
	
	public TypeMeteo getType() {
		return type;
	}
	public boolean setType(TypeMeteo type) {
		this.type = type;
		return true;
	}
	
	public boolean setType(int type) {
		return setType(TypeMeteo.getTypeValue(type));
	}
	
	public double getTempMax() {
		return tempMax;
	}
	
	/**
	 * Input must be in Kelvin. Only an exact "F" in the resource selects Fahrenheit; any other
	 * value gives Celsius.
	 */
	public void setTempMax(double tempMax, Context ctx) {
		if(ctx.getString(R.string.type_temp).equals("F"))
			this.tempMax = getDegreeFahrenheit(tempMax);
		else
			this.tempMax = getDegreeCelsius(tempMax);
	}

	public double getTempMin() {
		return tempMin;
	}
	public void setTempMin(double tempMin, Context ctx) {
		if(ctx.getString(R.string.type_temp).equals("F"))
			this.tempMin = getDegreeFahrenheit(tempMin);
		else
			this.tempMin = getDegreeCelsius(tempMin);
	}

	public Date getDate() {
		return date;
	}
	public void setDate(String date) throws ParseException {
		// If the string is malformed, parse throws ParseException before the assignment, so the
		// previous date is kept.
		this.date = new SimpleDateFormat("yyyy-MM-dd").parse(date);
	}

	private double getDegreeFahrenheit(double degreeKalvin) {
		// For 300 K, 9*300/5 = 540, and 540 - 459.67 gives 80.33 °F.
		return ((9 * degreeKalvin) / 5 - 459.67);
	}
	
}
