package com.bratator.FacilotabS.util;

/**
 * A mutable record describing an app entry. Every field may be null, and FIsBuy defaults to false.
 */
public class StructApp {
	
	private String	FDispName	= null;
	private String	FAppName	= null;
	private String	FGameName	= null;
	private String	FURL		= null;
	private String	FTS			= null;
	private String	FId			= null;
	private String	FIdPack		= null;
	private boolean	FIsBuy		= false;
	
	public StructApp()
	{
	}
	
	/**
	 * The copy constructor does not copy FGameName or FIdPack, so both stay null in the copy.
	 */
	public StructApp(StructApp pStructApp)
	{
		FDispName = pStructApp.getDispName();
		FAppName  = pStructApp.getAppName();
		FGameName = pStructApp.getGameName();
		FURL      = pStructApp.getURL();
		FTS       = pStructApp.getTS();
		FId       = pStructApp.getId();
		FIsBuy    = pStructApp.getIsBuy();
	}

	public StructApp(String pDispName, String pAppName, String pURL, String pTS)
	{
		FDispName = pDispName;
		FAppName  = pAppName;
		FURL      = pURL;
		FTS       = pTS;
	}


	/**
	 * @return the pDispName
	 */
	public String getDispName()
	{
		return FDispName;
	}
	/**
	 * @return the pAppName
	 */
	public String getAppName()
	{
		return FAppName;
	}
	/**
	 * @return the pGameName
	 */
	public String getGameName()
	{
		return FGameName;
	}
	/**
	 * @return the pURL
	 */
	public String getURL()
	{
		return FURL;
	}
	/**
	 * @return the pTS
	 */
	public String getTS()
	{
		return FTS;
	}
	
	/**
	 * @return the pId
	 */
	public String getId()
	{
		return FId;
	}
	
	/**
	 * @return the idPack
	 */
	public String getIdPack() {
		return FIdPack;
	}
	
	/**
	 * @return the IsBuy
	 */
	public boolean getIsBuy() {
		return FIsBuy;
	}

	/**
	 * @param pDispName the DispName to set
	 */
	public void setDispName(String pDispName)
	{
		FDispName = pDispName;
	}
	/**
	 * @param pAppName the AppName to set
	 */
	public void setAppName(String pAppName)
	{
		FAppName = pAppName;
	}
	/**
	 * @param pGameName the GameName to set
	 */
	public void setGameName(String pGameName)
	{
		FGameName = pGameName;
	}
	/**
	 * @param pURL the URL to set
	 */
	public void setURL(String pURL)
	{
		FURL = pURL;
	}
	/**
	 * @param pTS the TS to set
	 */
	public void setTS(String pTS)
	{
		FTS = pTS;
	}
	
	/**
	 * @param Id the Id to set
	 */
	public void setId(String Id)
	{
		FId = Id;
	}
	
	/**
	 * @param pIdPack the IdPack to set
	 */
	public void setIdPack(String pIdPack) {
		FIdPack = pIdPack;
	}

	/**
	 * @param IsBuy the IsBuy to set
	 */
	public void setIsBuy(boolean IsBuy) {
		FIsBuy = IsBuy;
	}

	/**
	 * An entry counts as free only when FId parses as a negative integer. A null or non-numeric id
	 * returns false because the exception is ignored. For example, "-3" is free, while "5" and
	 * "abc" are not.
	 */
	public boolean isFree()
	{
		boolean lResult = false;
		
		if( FId != null)
		{
			try
			{
				int lValue = Integer.valueOf(FId).intValue();
				if (lValue < 0) 
					lResult = true;
			}
			catch (Exception e) {}
		}
		
		return lResult;
	}
	
}
