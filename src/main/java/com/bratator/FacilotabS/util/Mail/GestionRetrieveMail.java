/*
 * Declares the operations a mail reader must offer: stepping to the next or previous message from
 * a message id within a list of folders and a minimum date, loading a message or its attached
 * data, deleting or marking messages seen, listing folders, adding a message to a folder, and
 * holding the account, server settings and last error.
 */
package com.bratator.FacilotabS.util.Mail;

import android.content.Context;

import java.util.List;

public interface GestionRetrieveMail {

	StructMessage getNextMessage ( String idMessage, List<String> listeFolder, long dateMiniMsg, String regexLocalDir,
			String regexLocalRepMsg, Context myContext, boolean visible);

	StructMessage getPreviousMessage ( String idMessage, List<String> listeFolder, long dateMiniMsg,
			String regexLocalDir, String regexLocalRepMsg, Context myContext, boolean visible);

	StructInfosMail getInfosMail();

	boolean deleteMsg (String idMessage, String mailbox);

	boolean setSeenMsg (String idMessage, String mailbox, boolean seen);

	StructMessage loadMessage (StructInfoMessage infoMsg, String regexLocalDir, Context myContext, boolean visible);

	public boolean loadDataFromMessage (StructDataMessage data);

	public boolean loadDatasFromMessage (String idMessage, String mailbox, List<StructDataMessage> datas);

	public boolean getListFolders (List<String> listFolders);

	public Exception getLastError ();
	
	public String getFisrtStartIDMessage (String domaineName);

	public boolean isConnected ();	
	
	public boolean addMsgInFolder (String name, StructMessage msg);

	public StructAccountMail getAccount ();

	public void setAccount (StructAccountMail account, List<StructInfosMail> infos);

	public void setLastError (Exception e);
	
}
