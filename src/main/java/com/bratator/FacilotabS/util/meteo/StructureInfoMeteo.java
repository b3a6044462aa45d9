/*
 * Holds a named list of daily weather entries and renders them as text, with the name first and
 * then a block of date, max, min and type lines for each day. Entries are only appended, in call
 * order, and the getter returns the live list, so changes made through it show up here.
 */
package com.bratator.FacilotabS.util.meteo;

import com.bratator.utils.GestionDate;

import java.util.ArrayList;
import java.util.List;

public class StructureInfoMeteo {
	
	private String name;
	private List<StructureInfoMeteoDay> listInfoMeteoDay = new ArrayList<StructureInfoMeteoDay>();
	
	public String toString()
	{
		String retour="Name = "+this.name;
		for(StructureInfoMeteoDay smid:listInfoMeteoDay)
			{
				// Each entry must have its date set, since getDate().getTime() is called on every
				// one.
				String tmp = "====Date : "+GestionDate.getDateFormat(smid.getDate().getTime(), "yyyy-MM-dd")+"\n";
				tmp +="====TempMax : "+smid.getTempMax()+"\n";
				tmp +="====TempMin : "+smid.getTempMin()+"\n";
				tmp +="====Type : "+smid.getType()+"\n";
				retour +="\n"+tmp;
			}
		
		return retour;
	}
	
	
	public boolean addInfoMeteoDay(StructureInfoMeteoDay smid)
	{
		return listInfoMeteoDay.add(smid);
	}
	public boolean addListInfoMeteoDay(List<StructureInfoMeteoDay> listSIM)
	{
		return listInfoMeteoDay.addAll(listSIM);
	}
	
	public List<StructureInfoMeteoDay> getListInfoMeteoDay()
	{
		return listInfoMeteoDay;
	}
	
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
}
