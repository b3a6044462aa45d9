/*
 * Declares message sending, the server settings in use, and a readable and settable last error.
 */
package com.bratator.FacilotabS.util.Mail;

public interface GestionSendMail {
		
	boolean sendMail (StructMessage message);

	StructInfosMail getInfosMail();
	
	public Exception getLastError ();

	public void setLastError (Exception e);
	
}
