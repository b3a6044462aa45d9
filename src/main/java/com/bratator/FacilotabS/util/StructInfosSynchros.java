/*
 * Holds one record of per-category synchronisation dates as long values, together with the
 * record's id. Each field has a plain getter and setter with no checks or conversion.
 */
package com.bratator.FacilotabS.util;

public class StructInfosSynchros {
	/**
	 * The id starts at 0 until setIdInfosSynchro stores another value.
	 */
	private long idInfosSynchro = 0;
	/**
	 * Each date field starts at -2 until its setter is called, so readers can tell an unset date
	 * from any value stored later.
	 */
	private long dateContacts = -2;
	private long dateWeb = -2;
	private long dateApplications = -2;
	private long dateShortcut = -2;
	private long dateMails = -2;
	private long dateUser = -2;
	private long dateUserParams = -2;
	
	public long getIdInfosSynchro(){
		return this.idInfosSynchro;
	}
	public void setIdInfosSynchro(long value){
		this.idInfosSynchro = value;
	}
	
	public long getDateContacts(){
		return this.dateContacts;
	}
	public void setDateContacts(long value){
		this.dateContacts = value;
	}
	
	public long getDateWeb(){
		return this.dateWeb;
	}
	public void setDateWeb(long value){
		this.dateWeb = value;
	}
	
	public long getDateApplications(){
		return this.dateApplications;
	}
	public void setDateApplications(long value){
		this.dateApplications = value;
	}
	
	public long getDateShortcut(){
		return this.dateShortcut;
	}
	public void setDateShortcut(long value){
		this.dateShortcut = value;
	}
	
	public long getDateMails(){
		return this.dateMails;
	}
	public void setDateMails(long value){
		this.dateMails = value;
	}
	
	public long getDateUser(){
		return this.dateUser;
	}
	public void setDateUser(long value){
		this.dateUser = value;
	}
	
	public long getDateUserParams(){
		return this.dateUserParams;
	}
	public void setDateUserParams(long value){
		this.dateUserParams = value;
	}
}
