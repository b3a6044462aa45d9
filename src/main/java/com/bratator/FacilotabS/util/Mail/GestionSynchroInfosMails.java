/*
 * Declares a callback receiving the IMAP and SMTP settings that were used.
 */
package com.bratator.FacilotabS.util.Mail;

public interface GestionSynchroInfosMails {

	void onInfosMailUsed (StructInfosMail infosImap, StructInfosMail infosSmtp) ;
	
}
