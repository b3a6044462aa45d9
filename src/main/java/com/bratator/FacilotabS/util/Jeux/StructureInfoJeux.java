/*
 * Holds one game entry's display, app and game names, store, url, a TS string and a purchase flag,
 * filled through setters after the no-argument constructor; toString prints every field on its own
 * line, and equality and the purchase status both depend on the id.
 */
package com.bratator.FacilotabS.util.Jeux;

public class StructureInfoJeux {

	private int id; 
	private String dispName ;
	private String appName ;
	private String gameName ;
	private String store ;
	private String url ;
	private String TS ;
	private boolean statusPurchase = false ;

	// Methodes
	public StructureInfoJeux () { }

	@Override
	public String toString() {
		String res = "" ;
		res += "dispName : "+this.dispName+"\n" ;
		res +=  " appName : "+this.appName+"\n" ;
		res +=  " gameName : "+this.gameName+"\n";
		res +=  " store : "+this.store+"\n" ;
		res +=  " id : "+this.id+"\n" ;
		res +=  " url : "+this.url+"\n" ;
		res +=  " ts : "+this.TS+"\n" ;
		res +=  " status : "+this.statusPurchase+"\n" ;
		return res ;		
	}


	@Override
	public boolean equals(Object obj) {
		// Two entries are equal when their ids match, whatever their names or flags; null or any
		// other type gives false.
		if ( obj instanceof StructureInfoJeux ) {
			StructureInfoJeux object = (StructureInfoJeux) obj ;
			if ( this.getId() == object.getId() ) {
				return true ;			
			}
		}
		return false ;
	}

	public String getDispName() {
		return dispName;
	}

	public void setDispName(String dispName) {
		this.dispName = dispName;
	}

	public String getAppName() {
		return appName ;
	}

	public void setAppName(String appName) {
		this.appName = appName ;
	}

	public String getGameName() {
		return gameName;
	}

	public void setGameName(String gameName) {
		this.gameName = gameName;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getStore() {
		return store;
	}

	public void setStore(String store) {
		this.store = store;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTS() {
		return TS;
	}

	public void setTS(String tS) {
		TS = tS;
	}

	public boolean getStatusPurchase() {
		// An id of zero or below always reads as purchased: id 0 with the flag false returns true,
		// while id 7 with the flag false returns false.
		return (this.id <= 0 || this.statusPurchase);
	}

	public void setStatusPurchase(boolean status) {
		this.statusPurchase = status ;
	}

}
