package com.bratator.FacilotabS.util.Mail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.bdd.FacilotabBdd;
import com.bratator.utils.Application.Visio.ManageVisioInfos;
import com.bratator.utils.FileHelper;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionString;
import com.bratator.utils.Storage.ManageDisk;
import com.bratator.utils.language.LanguageManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.io.FilenameUtils;

public class StructMessage {
	private static final long SIZE_LIMIT_PER_MSG = 1024 * 1024 * 4 + (1024 * 500); // envoie 4.5 méga
	public static String 	FORMAT_DATE_BASE = "yyyy-MM-dd kk:mm:ss:SSS";

	private static String ARRAY_SEPARATOR[] = new String[] {
			"[SeparatorExpediteurDate]", 
			"[SeparatorDateSubject]",
			"[SeparatorSubjectText]", 
			"[SeparatorTextIDDatas]", 
			"[SeparatorIDDatasUID]", 
			"[SeparatorUIDMailBox]",
			"[SeparatorMailBoxIdAccount]"
	};


	public static String 	FILE_UID_READ 	= "uid_read.txt";
	public static String 	FILE_UID_READ_TMP = "uid_read_tmp.txt";
	public static String 	FILE_UID_DELETE 	= "uid_delete.txt";
	public static String 	FILE_UID_DELETE_TMP = "uid_delete_tmp.txt";

	public static final String DRAFT_FILE_NAME = "draft.txt";
	private static String SEPARATOR_ID_DATA = ">";

	private Context ctx;
	private long idAccount = 0;
	private String mailNorm;
	private String subject			= ""; 
	private String text			= ""; 
	private String textWithoutUrl	= null;
	private Date date				= null;
	private List<InternetAddress> to		= null;
	private List<InternetAddress> from	= null;
	private String phone			= null;
	private List<String> phonesTo	= new ArrayList<String>();
	private String UID				= null;
	private String folder			= null;

	private String uidRef			= "";
	private String mailboxRef		= "";

	private boolean isSeen			= false;

	private List<String> listUrl		= null;
	private List<String> listUrlVisio	= null;

	private List<StructDataMessage> listDatas	= null;

	private String pathFileHtml		= null;
	private boolean showWeb			= false;
	private boolean isForListen		= false;
	private boolean isTooLargeForSend	= false; 

	public enum TStatusMessage {
		tsmNull 			(0),
		tsmNoLoadedMail		(1),
		tsmNeedReloadMail	(2),
		tsmReloadingMail 	(3),
		tsmNoExitMail 		(4);
		int valueType;

		private TStatusMessage(int value) {
			this.valueType = value;
		}

		public int toInt() {
			return valueType;
		}

		public static TStatusMessage getStatusMessage(int statusInt) {
			TStatusMessage statusMessage	= tsmNull;

			switch (statusInt) {
			case 1: statusMessage		= tsmNoLoadedMail; break;
			case 2: statusMessage		= tsmNeedReloadMail; break;
			case 3: statusMessage		= tsmReloadingMail; break;
			case 4: statusMessage		= tsmNoExitMail; break;
			}

			return statusMessage;
		}
	}
	private TStatusMessage statusMessage	= TStatusMessage.tsmNull;

	private long idMessage			= 0;

	private ManageVisioInfos mvi		= null;

	private File fMsgRead			= null;

	public void setMvi(ManageVisioInfos mInfos) {
		if (this.mvi == null && mInfos != null && mInfos.isLoaded()) {
			this.mvi = mInfos;

			textWithoutUrl = null;
		}
	}

	/**
	 * Permet d'avoir le chemin du fichier html, et créé celui-ci si besoin
	 * @return Chemin du fichier html
	 */
	public String getPathFileHtml() {
		return getPathFileHtml(false);
	}
	/**
	 * Permet d'avoir le chemin du fichier html, et créé celui-ci si besoin
	 * @param noCreate True permet de ne PAS créé le mail, False cas par défaut
	 * @return Chemin du fichier html
	 */
	public String getPathFileHtml(boolean noCreate) {
		if (pathFileHtml == null) {
			String tmpPath = "Messages/" + mailNorm + "/" + folder + "/";

			String tmpPathFileHtml = ManageDisk.getPathFile(ctx, UID + ".html", tmpPath, ManageDisk.TFolder.tfDefault);
			File fHtml = new File(tmpPathFileHtml);

			if (!fHtml.exists()) {// Si fichier .html non trouvé on regarde s'il n'est pas crypter
				tmpPathFileHtml = ManageDisk.getPathFile(ctx, 
						UID + FileHelper.PART_NAME_CRYPT + ".html", 
						tmpPath, ManageDisk.TFolder.tfDefault);

				fHtml = new File(tmpPathFileHtml);
			}

			if (!fHtml.exists() && this.statusMessage == TStatusMessage.tsmNull) {//Si le message n'a pas eu d'erreur
				if (!noCreate)
					createFileHtmlIfNeeded();
			}

			if (fHtml.exists()) {
				// On vérrifit et ajoute au cas où les nouvelles images seraient enregistrer
				controleHtmlForAddImgsIfNeed(tmpPathFileHtml);

				pathFileHtml = tmpPathFileHtml;
			}
		}

		return pathFileHtml;
	}

	/**
	 * Constructeur par copie
	 */
	public StructMessage(StructMessage message) {
		this.mailNorm 		= message.mailNorm;

		this.ctx 			= message.ctx;
		this.to 			= message.to;
		this.from 			= message.from;

		this.listUrl 		= message.listUrl;
		this.listUrlVisio 	= message.listUrlVisio;
		this.listDatas 		= message.listDatas;
		this.text			= message.text;

		this.idMessage 		= message.idMessage;
		this.idAccount 		= message.idAccount;
		this.subject 		= message.subject;
		this.textWithoutUrl = message.textWithoutUrl;
		this.date 			= message.date;
		this.UID 			= message.UID;
		this.folder			= message.folder;

		this.uidRef 		= message.uidRef;
		this.mailboxRef 	= message.mailboxRef;

		this.isSeen 		= message.isSeen;

		this.pathFileHtml	= message.pathFileHtml;
		this.showWeb		= message.showWeb;

		this.mvi			= message.mvi;

		this.phone			= message.phone;
		this.phonesTo		= message.phonesTo;
		this.statusMessage	= message.statusMessage;
	}

	public StructMessage(String mailNorm, Context c) {
		this.mailNorm 		= mailNorm;
		this.date 			= new Date();
		this.ctx 			= c;

		this.to 			= new ArrayList<InternetAddress>();
		this.from	 		= new ArrayList<InternetAddress>();

		this.listUrl 		= new ArrayList<String>();
		this.listUrlVisio 	= new ArrayList<String>();
		this.listDatas 		= new ArrayList<StructDataMessage>();
	}

	public Context getCtx() { 
		return ctx; 
	}

	public String getMailNorm() { 
		return mailNorm; 
	}

	public void setMailNorm(String mailNorm) { 
		this.mailNorm = mailNorm; 
	}

	public long getIdAccount() {
		return idAccount;
	}

	public void setIdAccount(long idAccount) {
		this.idAccount = idAccount;
	}

	public String getUidRef() {
		return uidRef;
	}

	public void setUidRef(String uidRef) {
		this.uidRef = uidRef;
	}

	public String getMailboxRef() {
		return mailboxRef;
	}

	public void setMailboxRef(String mailboxRef) {
		this.mailboxRef = mailboxRef;
	}

	public boolean isTooLargeForSend() { return isTooLargeForSend; }

	public TStatusMessage getStatusMessage() { return statusMessage; }

	public void setStatusMessage(TStatusMessage statusMessage) { this.statusMessage = statusMessage; }

	public void setTooLargeForSend(boolean isTooLargeForSend) { this.isTooLargeForSend = isTooLargeForSend; }

	/**
	 * Crée le fichier html du message s'il est inexistant, 
	 * avec les div des images qui ne sont pas déjà dans le texte.
	 */
	public void createFileHtmlIfNeeded() {
		String tmpPath = "Messages/" + mailNorm + "/" + folder + "/";
		String tmpPathFileHtml = ManageDisk.getPathFile(ctx, UID + 
				FileHelper.PART_NAME_CRYPT + ".html", tmpPath, ManageDisk.TFolder.tfDefault);

		File fHtml = new File(tmpPathFileHtml);

		if (!fHtml.exists()  ) {
			String msgTxt = "<html><div><p>" + 
					getListUrlMsg(text, new ArrayList<String>(), 
							new ArrayList<String>(), mvi, showWeb, ctx, false, true)
					.replace("\n", "<br>") + "</p></div>" + 
					prepareDivImageForHtml(text) + "</html>";

			FileHelper.setDataFile(tmpPathFileHtml, msgTxt, ctx);
		}
	}

	/**
	 * Permet de rajouter les div contenant les images si besoin
	 * @param path
	 */
	public void controleHtmlForAddImgsIfNeed(String path) {
		// Permet de rajouter les div pour les images si besoins
		try {
			if (listDatas.size() > 0 && path != null) {
				String msgOldInHtml = FileHelper.getDatasFile(new File(path), ctx);

				String divImages = prepareDivImageForHtml(msgOldInHtml);

				if (divImages.length() > 0) {
					FileHelper.setDataFile(
							path, 
							(msgOldInHtml.contains("</html>")) ?
									msgOldInHtml.replace("</html>", divImages + "</html>") : 
										msgOldInHtml + divImages, 
										ctx
							);
				}
			}
		} catch (Exception ex) {
			GestionLog.logError("StructMessage.controleHtmlForAddImgsIfNeed : " + ex.getMessage());
		}
	}

	private String prepareDivImageForHtml(String htmlInit) {
		String divImages	= "";

		if (listDatas != null && listDatas.size() > 0) {
			for (StructDataMessage dataMsg : listDatas) {
				if (dataMsg.isImage() && 
						!htmlInit.contains(dataMsg.getFileName())
						) {
					divImages += "<div id=\"" + dataMsg.getIdData() + "\" style=\"width: 600px; height: 400px;\">" + 
							"<img src=\"file://" + dataMsg.getPathImg() + "\" style=\"margin:auto; width:600px;display:block\"/>" +
							"</div>";
				}
			}
		}
		return divImages;
	}

	public boolean loadFromFile(File fMsg, boolean forSend, FacilotabBdd fbm, String mailNorm) {
		boolean result = false;

		if (forSend)
			result = loadFromFileForSend(fMsg, fbm, mailNorm);
		else
			result = loadFromFileForRead(fMsg, fbm, mailNorm);

		return result;
	}

	public boolean saveToFile(File fMsg, boolean forSend) {
		return saveToFile(fMsg, forSend, false);
	}

	public boolean saveToFile(File fMsg, boolean forSend, boolean inOneFile) {
		boolean result = false;

		if (forSend)
			result = saveToFileForSend(fMsg, inOneFile);
		else
			result = saveToFileForRead(fMsg);

		return result;
	}

	// /////////////////////////
	// Fonctions pour enregistré et charger un mail partiellement
	// /////////////////////////

	private boolean loadFromFileForSend(File fMsg, FacilotabBdd fbm, String mailNorm) {
		boolean result = false;
		try {
			String msg = FileHelper.getDatasFile(fMsg, ctx);

			for (int index = 0; index < StructMessage.ARRAY_SEPARATOR.length; index++) {
				String tab[] = msg.split(Pattern.quote(ARRAY_SEPARATOR[index]));

				switch (index) {
				case 2: subject = tab[0]; break;
				case 3: text = tab[0]; break;
				case 0: {
					String data[] = tab[0].split(Pattern.quote(";"));
					for (String strTmp : data) {
						if (strTmp.length() > 0) {
							InternetAddress ia = null;
							try {
								ia = new InternetAddress(strTmp);
							} catch (AddressException ex) {
								ia = null;
							}

							if (ia != null && ia.getAddress() != null)
								to.add(ia);
							else
								phonesTo.add(strTmp);
						}
					}
				} break;
				case 4: {
					String tabIdDatas = tab[0];
					if (tabIdDatas.length() > 0) {
						String id[] = tabIdDatas.split(Pattern.quote(SEPARATOR_ID_DATA));
						// Récupérer en bdd les différentes datas
						for (String idData : id) {
							StructDataMessage dataMsg = new StructDataMessage(mailNorm, ctx);
							if (fbm.retrieveImageDataFromId(Long.valueOf(idData), dataMsg)) {
								StructAccountMail smail = new StructAccountMail("", "");

								if (dataMsg.getIdAccount() != getIdAccount())
									if (fbm.getAccount(smail, dataMsg.getIdAccount()))
										dataMsg.setMailNorm(smail.getMailNorm());   

								listDatas.add(dataMsg);
							}
						}
					}
				} break;
				case 5: uidRef = tab[0]; break;
				case 6: mailboxRef = tab[0]; break;
				case 7: 
					if (GestionString.tryStrToLong(tab[0]))
						idAccount = Long.valueOf(tab[0]); break;
				}
				if (tab.length > 1)
					msg = tab[1];
				else {// Ne rentre jamais là s'il a toute les infos
					msg = null;
					break;
				}
			}

			if (msg != null && GestionString.tryStrToLong(msg))
				idAccount = Long.valueOf(msg);

			result = true;
		} catch (Exception e) {
			GestionLog.logError("Error StructMessage.loadFromFileForSend : " + e.getMessage());
		}
		return result;
	}

	// Permet d'enregistré un message
	@SuppressWarnings("deprecation")
	private boolean saveToFileForSend(File fMsg, boolean inOneFile) {
		boolean result = false;

		try {
			// Envoyer plusieurs fois le mail si trop de fichier
			String strDest = "";
			for (InternetAddress ia : to) {
				if (strDest.length() > 0)
					strDest += ";";
				strDest += ia.toString();
			}
			for (String strDestPhone : phonesTo) {
				if (strDest.length() > 0)
					strDest += ";";
				strDest += strDestPhone;
			}

			List<StructDataMessage> listDataDone	= new ArrayList<StructDataMessage>();
			List<StructDataMessage> listDataToDO	= new ArrayList<StructDataMessage>(listDatas);
			boolean needAnotherRound				= true;
			int indexRound							= 0;

			while (needAnotherRound) {
				indexRound++;
				int nbrDataDoneBefore = listDataDone.size();

				String strIdData = "";

				if (listDataToDO.size() > 0) {
					// Ajout des différentes id de data (avec html et ajouté dans un fichier)
					long size = 0;
					for (StructDataMessage dataMsg: listDataToDO) {
						File fImg = new File(dataMsg.getPathImg());
						if (!fImg.exists() || 
								(size != 0 && !inOneFile && size + fImg.length() >= SIZE_LIMIT_PER_MSG))
							break;

						strIdData += dataMsg.getIdData() + SEPARATOR_ID_DATA;
						size += fImg.length();
						listDataDone.add(dataMsg);
					}
				}

				listDataToDO.removeAll(listDataDone);

				String str = strDest + ARRAY_SEPARATOR[0] + GestionDate.getDateFormat(date.getTime(), GestionDate.FORMAT_DATE_BASE) + 
						ARRAY_SEPARATOR[1] + subject + 
						((listDataToDO.size() > 0 && listDataDone.size() > 0) || indexRound > 1 ? " (" + indexRound + ")" : "") + 
						ARRAY_SEPARATOR[2] + text + 
						ARRAY_SEPARATOR[3] + strIdData + 
						ARRAY_SEPARATOR[4] + uidRef +
						ARRAY_SEPARATOR[5] + mailboxRef +
						ARRAY_SEPARATOR[6] + idAccount;

				String nameFile = FilenameUtils.getBaseName(fMsg.getName()) +
						(inOneFile ? "" : indexRound) + ".txt";

				result = FileHelper.setDataFile(fMsg.getParent() + "/" + nameFile, str, ctx);

				// Nouveau tour seulement si ce tour a traité des datas
				if (result && listDataToDO.size() > 0 && listDataDone.size() > nbrDataDoneBefore)
					needAnotherRound = true;
				else
					needAnotherRound = false;
			}
		} catch (Exception e) {
			GestionLog.logError("Error StructMessage.saveToFileForSend : " + e.getMessage());
		}
		return result;
	}

	// Permet d'enregistré un message
	private boolean saveToFileForRead(File fMsg) {
		boolean result = false;

		try {
			// Ajout des différentes id de data (avec html et ajouté dans un fichier)
			String strIdData = "";
			if (listDatas != null) {
				for (StructDataMessage dataMsg: listDatas) {
					strIdData += dataMsg.getIdData() + SEPARATOR_ID_DATA;
				}	
			}

			String strFrom = "";
			for (InternetAddress ia : from) {
				if (strFrom.length() > 0)
					strFrom += ";";
				strFrom += ia.toString();
			}
			if (this.phone != null && this.phone.length() > 0) {
				if (strFrom.length() > 0)
					strFrom += ";";
				strFrom += this.phone;
			}

			String str = strFrom + ARRAY_SEPARATOR[0] + GestionDate.getDateFormat(date.getTime(), GestionDate.FORMAT_DATE_BASE) + 
					ARRAY_SEPARATOR[1] + subject + 
					ARRAY_SEPARATOR[2] + text + 
					ARRAY_SEPARATOR[3] + strIdData + 
					ARRAY_SEPARATOR[4] + UID + 
					ARRAY_SEPARATOR[5] + folder + 
					ARRAY_SEPARATOR[6] + idAccount;

			result = FileHelper.setDataFile(fMsg.getPath(), str, ctx);
		} catch (Exception e) {
			GestionLog.logError("Error StructMessage.saveToFileForRead : " + e.getMessage());
		}
		return result;
	}

	private boolean loadFromFileForRead(File fMsg, FacilotabBdd fbm, String mailNorm) {
		boolean result = false;

		try {
			String msg = FileHelper.getDatasFile(fMsg, ctx);

			for (int index = 0; index < StructMessage.ARRAY_SEPARATOR.length; index++) {
				String tab[] = msg.split(Pattern.quote(ARRAY_SEPARATOR[index]));

				switch (index) {
				case 1: date = GestionDate.getDate(tab[0], "yyyy-MM-dd kk:mm:ss:SSS"); break;
				case 2: subject = tab[0]; break;
				case 3: text = tab[0]; break;
				case 0: {
					String fromStr[] = tab[0].split(Pattern.quote(";"));
					for (String addr: fromStr) {
						if (addr.length() > 0) {

							InternetAddress ia = null;
							try {
								ia = new InternetAddress(addr);
							} catch (AddressException ex) {
								ia = null;
							}

							if (ia == null || ia.getAddress() == null)
								this.phone = addr;
							else
								from.add(ia);
						}
					}
				} break;
				case 4: {
					String tabIdDatas = tab[0];
				} break;
				case 5: UID = tab[0]; break;
				case 6: folder = tab[0]; break;
				case 7: 
					if (GestionString.tryStrToLong(tab[0]))
						idAccount = Long.valueOf(tab[0]); break;
				}
				if (tab.length > 1)
					msg = tab[1];
				else {// Ne rentre jamais là s'il a toute les infos
					msg = null;
					break;
				}
			}

			if (msg != null && GestionString.tryStrToLong(msg))
				idAccount = Long.valueOf(msg);

			// On va directement charger les datas du mail avec un retrieveListDataMail...
			result = fbm.retrieveListDataMail(idAccount, getUID(), getFolder(), mailNorm, listDatas);

			if (result)
				this.fMsgRead = fMsg;

		} catch (Exception e) {
			GestionLog.logError("Error StructMessage.loadFromFileForRead : " + e.getMessage());
		}
		return result;
	}	

	public void setIdMessage(long idMessage) { this.idMessage = idMessage; }
	public long getIdMessage() { return idMessage; }
	public void setSubject(String subject) { this.subject = subject; }
	public String getSubject() { return subject; }
	public String getSubject(int nbrChar) { 	
		return (subject != null && subject.length() > nbrChar) ? subject.substring(0, nbrChar).trim() + "..." : subject; 
	}
	public void setText(String text) { 
		// Si on a instancier le textWithoutUrl
		textWithoutUrl = this.text.equals(text) ? textWithoutUrl : null;
		if (textWithoutUrl == null) {
			listUrl 	= new ArrayList<String>();
			listUrlVisio = new ArrayList<String>();
		}

		this.text = text; 
	}
	public String getText() { return text; }

	/**
	 * Texte du message où les urls sont remplacées par des repères
	 * (ou par un texte à lire si isForListen).
	 * @return Texte sans les urls
	 */
	public String getTextWithoutUrl(boolean showWeb) { return getTextWithoutUrl(showWeb, null, null, false); }
	public String getTextWithoutUrl(boolean showWeb, boolean isForListen) { return getTextWithoutUrl(showWeb, new ArrayList<String>(), null, isForListen); }
	public String getTextWithoutUrl(boolean showWeb, List<String> listUrl) { return getTextWithoutUrl(showWeb, listUrl, null, false); }
	public String getTextWithoutUrl(boolean showWeb, List<String> listUrl, List<String> listUrlVisio, boolean isForListen) {
		// Reprepare si showWeb ou isForListen diff
		if (this.textWithoutUrl == null || this.showWeb != showWeb || this.isForListen != isForListen) { 
			this.showWeb		= showWeb;
			this.isForListen	= isForListen;

			this.listUrl.clear();
			this.listUrlVisio.clear();

			if (listUrl != null)
				this.listUrl = listUrl;
			if (listUrlVisio != null)
				this.listUrlVisio = listUrlVisio;

			String newText = getListUrlMsg(text, this.listUrl, this.listUrlVisio, mvi, this.showWeb, ctx, isForListen, false);

			// Correction de l'url si besoin sinon pas de liste d'url...
			if (this.showWeb && mvi != null && this.listUrl.size() == 0 && this.listUrlVisio.size() == 0) {
				String txtRepare 	= mvi.repareVisioUrl(text);
				if (text.length() != txtRepare.length()) {
					newText 			= getListUrlMsg(
							txtRepare, 
							this.listUrl, this.listUrlVisio, mvi, this.showWeb, ctx, isForListen, false);

					// On ne le sauvegarde que s'il a été chargé d'un fichier et que des urls ont été trouvées
					if (fMsgRead != null && (this.listUrl.size() != 0 || this.listUrlVisio.size() != 0)) {
						this.text = txtRepare;
						this.saveToFileForRead(fMsgRead);
					}
				}
			}

			if (newText != null)
				textWithoutUrl = newText;
			else
				GestionLog.logError("error newText == null");
		}

		return textWithoutUrl;
	}

	public void setDate(Date date) { this.date = date; }
	public void setDate(Long date) { this.date = new Date(date); }
	public Date getDate() { return date; }
	public void setTo(List<InternetAddress> to) { this.to = to; }
	public void addTo(InternetAddress to) {
		this.to.add(to);
	}
	public void removeTo(InternetAddress to) {
		for (InternetAddress ia : this.to) {
			if (ia.getAddress().equals(to.getAddress())) {
				this.to.remove(ia);
				break;
			}
		}
	}
	public List<InternetAddress> getTo() { return to; }
	public void setFrom(List<InternetAddress> from) { this.from = from; }
	public void setFromPhone(String phone) { this.phone = phone; }
	public String getFromPhone() { return phone; }
	public void setToPhones(List<String> phones) { this.phonesTo = phones; }
	public List<String> getToPhones() { return phonesTo; }
	public void addFrom(InternetAddress from) {
		this.from.add(from);
	}
	public void removeFrom(InternetAddress from) {
		for (InternetAddress ia : this.from) {
			if (ia.getAddress().equals(from.getAddress())) {
				this.from.remove(ia);
				break;
			}
		}
	}
	public List<InternetAddress> getFrom() { return from; }
	public void setUID(String UID) { this.UID = UID; }
	public String getUID() { return UID; }
	public long getUIDLong() { return Long.valueOf(UID); }
	public void setFolder(String folder) { this.folder = folder; }
	public String getFolder() { return folder; }
	public void setIsSeen(boolean isSeen) { setIsSeen(isSeen, false); }
	public void setIsSeen(boolean isSeen, boolean saveInOldMail) { 
		this.isSeen = isSeen; 
	}
	public boolean isSeen() { return isSeen; }

	public List<String> getListUrl() { return listUrl; }
	public List<String> getListUrlVisio() { return listUrlVisio; }
	public void setListUrl(List<String> listUrl) { this.listUrl = listUrl; }
	public void setListDatas(List<StructDataMessage> listDatas) { this.listDatas = listDatas; }
	public List<StructDataMessage> getListDatas() { return listDatas; }

	public boolean allDatasExist() {
		boolean result = (listDatas.size() == 0) ? true : false;

		if (!result)				
			for (StructDataMessage dataMsg : listDatas) {// Controle si les datas sont tous présent
				result = (new File(dataMsg.getPathImg())).exists();
				if (!result)
					break;
			}

		return result;
	}
	public void addData(StructDataMessage data) {
		listDatas.add(data);
	}

	@SuppressLint("SimpleDateFormat")
	public boolean setDate(String date, String format) {
		boolean result = false;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			this.date = sdf.parse(date);

			result = true;
		} catch (Exception e) {
			GestionLog.logError("Error StructMessage.setDate : " + e.getMessage());
		}
		return result;
	} 

	public String getDateStr() { return GestionDate.getDateFormat(this.date.getTime(), FORMAT_DATE_BASE); } 

	public String getDateShow() { return getDateShow(LanguageManager.getSystemLocal()); }
	public String getDateShow(Locale locale) { 
		String result = "";

		if (date != null)
			if (GestionDate.isSameYear(date.getTime(), GestionDate.getTimeToday()))
				result = GestionDate.getDateFormat(date.getTime(), ctx.getString(R.string.format_date_show_2_short), locale);
			else
				result = GestionDate.getDateFormat(date.getTime(), ctx.getString(R.string.format_date_show_2), locale);
		else
			date = GestionDate.getDateNow();

		return result;
	}

	public String getFromShow() {
		String result = "";

		if (from.size() > 0) {
			for (InternetAddress ia : from) {
				String newStr = "";

				if (ia.getPersonal() != null)
					newStr += ia.getPersonal();

				if (newStr.length() == 0)
					newStr += ia.getAddress();

				if (newStr.length() > 0) {
					if (result.length() > 0)
						result += ", ";

					result += newStr;
				}
			}
		} else {
			result = getFromPhone();
		}

		return result;
	} 

	private static int getIndexEndUrlInMail(String mail, int index) {
		int result = mail.indexOf(' ', index);

		if (result == -1 || (mail.indexOf('\n', index) < result && mail.indexOf('\n', index) > -1))
			result = mail.indexOf('\n', index);

		if (result == -1 || (mail.indexOf('\u000B', index) < result && mail.indexOf('\u000B', index) > -1))
			result = mail.indexOf('\u000B', index);

		if (result == -1 || (mail.indexOf('\f', index) < result && mail.indexOf('\f', index) > -1))
			result = mail.indexOf('\f', index);

		if (result == -1 || (mail.indexOf('\r', index) < result && mail.indexOf('\r', index) > -1))
			result = mail.indexOf('\r', index);

		if (result == -1 || (mail.indexOf('\u000E', index) < result && mail.indexOf('\u000E', index) > -1))
			result = mail.indexOf('\u000E', index);

		if (result == -1 || (mail.indexOf('\u000F', index) < result && mail.indexOf('\u000F', index) != -1))
			result = mail.indexOf('\u000F', index);

		return result;
	}

	/**
	 * Remplace les urls du texte (hors adresses mail) par des repères, des liens html
	 * ou un texte à lire, et remplit les listes d'urls et d'urls visio.
	 * @return Texte transformé, null en cas d'erreur
	 */
	private static String getListUrlMsg(String text, List<String> listUrl, List<String> listUrlVisio, ManageVisioInfos mvi, boolean showWeb, Context ctx, boolean isForListen, boolean isForHtml) {
		String result = "";

		int lengthText = text.length();
		int start = 0;

		try {
			Matcher m = Patterns.WEB_URL.matcher(text);
			String urlToPrint = null;

			while (m.find()) {
				int index = m.start();

				if (GestionString.isValidStructUrl(m.group()) && index >= 0 && index < lengthText) {
					if (index == 0 || text.charAt(index - 1) != '@') {// Si ce n'est pas une adresse mail

						int lengthUrl = 0;
						boolean isFullLink = false;
						if (index > 0 && text.charAt(index - 1) == '<') {
							lengthUrl = m.group().length();
							isFullLink = false;
						} else {
							lengthUrl = m.group().length();
							isFullLink = true;
						}

						if (isFullLink) // Si c'est une url sans link
							result	+= encodeIfHtml(text.substring(start, Math.max(index - 1, start)), isForHtml);
						else // Si c'est une url avec link
							result	+= encodeIfHtml(text.substring(start, Math.max(index - 2, start)), isForHtml);

						if (lengthUrl > 0) {
							urlToPrint = m.group();
							if (urlToPrint.length() + index < lengthText && text.charAt(urlToPrint.length() + index) == '/')
								urlToPrint += "/";

							if (showWeb) {
								boolean isVisio = false;

								if (mvi != null && mvi.isUrlVisio(urlToPrint)) {
									if (listUrlVisio.indexOf(urlToPrint) == -1)
										listUrlVisio.add(urlToPrint);

									isVisio = true;
								} else {
									if (listUrl.indexOf(urlToPrint) == -1)
										listUrl.add(urlToPrint);
								}

								if (!isForListen) {
									String strUrl 	= "";
									if (isForHtml) {
										String urlEncoded = TextUtils.htmlEncode(urlToPrint);
										strUrl = "<a href=\"" + urlEncoded + "\"><div>" + urlEncoded + "</div></a>";
									} else {
										strUrl = (isVisio) 
										? listUrlVisio.indexOf(urlToPrint) == -1 
										? "<" + ctx.getResources().getString(R.string.txt_url_visio_show_msg) + listUrlVisio.size() 
												: "<" + ctx.getResources().getString(R.string.txt_url_visio_show_msg) + (listUrlVisio.indexOf(urlToPrint) + 1) 
												: listUrl.indexOf(urlToPrint) == -1 
												? "<" + ctx.getResources().getString(R.string.txt_url_show_msg) + listUrl.size() 
														: "<" + ctx.getResources().getString(R.string.txt_url_show_msg) + (listUrl.indexOf(urlToPrint) + 1);											

										strUrl += ">";
									}

									// Si l'url se répète on la masque
									result += strUrl;
									result	= result.replace(strUrl + strUrl, strUrl);
									result	= result.replace(strUrl + " " + strUrl, strUrl);
								} else {
									result += (isVisio) 
											? listUrlVisio.indexOf(urlToPrint) == -1 
											? ctx.getResources().getString(R.string.txt_visio_listen_msg) + listUrlVisio.size() 
													: ctx.getResources().getString(R.string.txt_visio_listen_msg) + (listUrlVisio.indexOf(urlToPrint) + 1) 
											: listUrl.indexOf(urlToPrint) == -1 
											? ctx.getResources().getString(R.string.txt_url_listen_msg) + listUrl.size() 
													: ctx.getResources().getString(R.string.txt_url_listen_msg) + (listUrl.indexOf(urlToPrint) + 1);
								}
							}							
						}

						if (urlToPrint != null)
							start = index + (isFullLink ? urlToPrint.length() : urlToPrint.length() + 1);
					}
				}
			}

			if (start < text.length())
				result += encodeIfHtml(text.substring(start), isForHtml);
		} catch (Exception e) {
			GestionLog.logError("Error StructMessage.getListUrlMsg : " + e.getMessage());
			result = null;
		}

		return result;
	}

	private static String encodeIfHtml(String part, boolean isForHtml) {
		return isForHtml ? TextUtils.htmlEncode(part) : part;
	}

}
