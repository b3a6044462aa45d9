/*
 * Finds image and video files not yet recorded in the FacilotabBdd database and records them
 * against one account, on a background thread. run() rebuilds the list of excluded folder names
 * from the stored accounts. It then walks every root in dossiers recursively, then queries
 * MediaStore for media whose path contains each listed application's name. Each candidate goes
 * through fileExisteInBdd and, when absent, addFileInBdd, which counts successes in nbFile, while
 * newImg records whether anything was stored. At the end the OnFinish listener receives both
 * values on the main thread.
 */
package com.bratator.FacilotabS.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;

import com.bratator.FacilotabS.bdd.FacilotabBdd;
import com.bratator.FacilotabS.util.Mail.StructAccountMail;
import com.bratator.FacilotabS.util.Mail.StructDataMessage;
import com.bratator.utils.Application.StructApplication;
import com.bratator.utils.FileHelper;
import com.bratator.utils.GestionLog;
import com.bratator.utils.ManagerPackageInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The fields below are shared between run() and its helpers; only newImg is reset at the start of
 * run(), so nbFile counts across both scan passes.
 */
public class ThreadScanGalery extends Thread {

	/**
	 * Same name as the "TempCamFacilotab" entry that getListNorm appends to listNorm, minus the
	 * trailing slash.
	 */
	public static final String FOLDER_TEMP_CAMERA = "TempCamFacilotab/";

	private Context ctx;
	private boolean newImg = false;
	private OnFinish onFinish = null;
	private String mailNorm;
	private String mailBoxBase;
	/**
	 * Number of rows addFileInBdd reported as stored; passed to OnFinish.
	 */
	private int nbFile = 0;
	private long idAccount;
	/**
	 * Root folders of the walk; separateFolderAndImage reads dossiers[0], so this must hold at
	 * least one entry when MediaStore paths are split.
	 */
	private File[] dossiers;
	private FacilotabBdd bdd;
	private List<StructApplication> listApp = null;
	private final int TIME_WAIT = 30000;
	private Handler handler;
	/**
	 * Folder names to exclude: the normalised mail of every account and of its associated
	 * accounts, plus the temporary camera folder.
	 */
	private List<String> listNorm;

	public ThreadScanGalery(Context ctx, File[] dossiers, String mailNorm, String mailBoxBase,long idAccount) {



		this.ctx = ctx;
		this.dossiers = dossiers;
		this.mailNorm = mailNorm;
		this.idAccount = idAccount;
		this.mailBoxBase = mailBoxBase;

		listNorm = new ArrayList<String>();
		// Bound to the main looper, so the finish callback runs on the UI thread whichever thread
		// built this object.
		handler = new Handler(Looper.getMainLooper());
	}

	public void setOnFinish(OnFinish onFinish) {
		this.onFinish = onFinish;
	}

	public void setListApp(List<StructApplication> listApp) {
		this.listApp = listApp;
	}

	@Override
	public void run() {
		try {
			newImg = false;
			bdd = new FacilotabBdd(ctx);
			actionThread();
			// An empty mailBoxBase disables the retry; a null one throws here after the first
			// pass, and the catch below logs it before the listener is still notified.
			if(mailBoxBase.length() > 0 && !newImg && nbFile == 0){
				//rien trouvé : je relance le scan 5s plus tard, une seule fois
				sleep(5000);
				actionThread();
			}

		} catch (Exception e) {
			// Any failure, including an interrupt during sleep, ends scanning, but the listener
			// below is still notified with the counts reached so far.
			GestionLog.logError("error ThreadScanGalery.run.Exception : " + e.getMessage());
		}
		try {
			if(onFinish != null)	{
				// Posted rather than called, so onFinish runs on the main looper; it reads newImg
				// and nbFile when it runs.
				handler.post(new Runnable() {	
					@Override
					public void run() {
						onFinish.onFinish(newImg,nbFile);
					}
				});
			}
		} catch (Exception e) {
			GestionLog.logError("error ThreadScanGalery.onFinish.Exception : " + e.getMessage());
		}
	}

	private void actionThread() {
		// Must run before the walk, because passAllDossiersNAddFile and the MediaStore filters
		// both consult listNorm.
		getListNorm();
		for(File fichier : dossiers){
			passAllDossiersNAddFile(fichier, fichier);
		}
		passAllAppDossiers();
	}
	private void getListNorm(){
		List<StructAccountMail> listcompte = new ArrayList<StructAccountMail>();


		// Fills listcompte with the stored accounts; each account's associated accounts are then
		// loaded by its id.
		bdd.InitListAccount(listcompte);
		for(StructAccountMail m : listcompte){
			listNorm.add(m.getMailNorm());
			List<StructAccountMail> listcompteAss = new ArrayList<StructAccountMail>();
			bdd.InitListAccountAssociate(listcompteAss, m.getIdAccount());

			if(listcompteAss.size() > 0){
				for(StructAccountMail mm : listcompteAss){
					listNorm.add(mm.getMailNorm());
				}
			}
		}
		// Added last, so the temporary camera folder is excluded like an account folder.
		listNorm.add("TempCamFacilotab");
	}
	/**
	 * dossiersBase stays the root passed by actionThread through every recursive call, so relative
	 * folders are always measured from it.
	 */
	private boolean passAllDossiersNAddFile(File directory, File dossiersBase){
		boolean newF = false;

		//on récupere la liste des dossiers et des fichiers sous l'autre
		File[] fichiers;
		fichiers = directory.listFiles();
		// listFiles returns null for a non-directory or unreadable folder; that case and an empty
		// folder both end this level.
		if(fichiers == null || fichiers.length == 0){
			return newF;
		}
		//on parcourt la liste
		for (File fichier : fichiers) {
			//si on doit sortie
			if(isInterrupted()){
				//ON ARRETE LA
				break;
			}
			//si c'est un dossier ... on entre dedans
			if(fichier.isDirectory()){
				//si il n'est pas cacher alors on fait une recherche.
				if(!fichier.isHidden() && !listNorm.contains(fichier.getName())){
					// Exclusion here is by exact folder name, unlike isInFolderAccount, which
					// matches substrings; an interrupt stops each level at its next entry.
					passAllDossiersNAddFile(fichier,dossiersBase);
				}
			}else{
				//est ce une image ou une video
				boolean pictureOK = FileHelper.isImageFileType(fichier);
				boolean videoOk = FileHelper.isVideoFileType(fichier);
				//il ne faut que des imgage ou des videos
				if(pictureOK || videoOk){
					//chemin d'acces du fichier.
					String path = mailBoxBase + "";

					// Builds the mailbox from mailBoxBase plus the folder relative to the root.
					// Example: root /sdcard/DCIM, file /sdcard/DCIM/Camera/a.jpg and base "B/"
					// give "B/Camera"; a file directly in the root keeps "B/".
					if(fichier.getParent().length() > dossiersBase.getPath().length())
					{
						path += fichier.getParent().substring(dossiersBase.getPath().length()+1);
					}

					//nom de fichier
					String nomFichier = fichier.getName();
					//information
					StructDataMessage data = new StructDataMessage(mailNorm,ctx);
					data.setIdAccount(idAccount);
					// Entries from the folder walk always get UID "0" and the scan time as their
					// date, not the file's own date.
					data.setUID("0");
					data.setDate(new Date());
					data.setMailBox(path);
					data.setFileName(nomFichier);
					// The lookup is by file name and mailbox, so the same name in another folder
					// is a separate entry.
					if(!(fileExisteInBdd(data))) {
						boolean addFile = addFileInBdd(data);
						newF = addFile;
						newImg |= addFile;
						if(addFile){
							FileHelper.sendRequestNewFileAdded(ctx, fichier);
						}
					}
				}
			}
		}
		return newF;
	}
	private boolean passAllAppDossiers(){
		boolean newF = false;

		try {
			// A null or empty listApp skips this pass; an exception aborts the remaining
			// applications.
			if(listApp != null && listApp.size() > 0){
				for(StructApplication app : listApp){
					List<StructDataMessage> listDataMessage = new ArrayList<StructDataMessage>();
					retrieveAppFiles(listDataMessage, app.getPackageName());
					for(int i = 0; i < listDataMessage.size();i++)
					{
						if(!(fileExisteInBdd(listDataMessage.get(i)))) {
							if(addFileInBdd(listDataMessage.get(i))){
								// A stored row has already incremented nbFile inside addFileInBdd.
								newImg = true;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			GestionLog.logError("error ThreadScanGalery.passAllAppDossiers : " + e.getMessage());
		}
		return newF;
	}

	private boolean fileExisteInBdd(StructDataMessage data){


		return bdd.retrieveImageDataFromName(data.getFileName(), data.getMailBox(), data);
	}
	private boolean addFileInBdd(StructDataMessage data){
		boolean b = bdd.addImageMail(data);
		if(b)
			nbFile++;
		return b;
	}

	public boolean retrieveAppFiles(List<StructDataMessage> listDataMessage,
			String packageName){
		boolean b = false;
		try {
			// Applications for which ManagerPackageInfo gives no name are skipped; the name is the
			// text searched for in media paths.
			String name = ManagerPackageInfo.getNameApp(ctx, packageName);
			if(name != null && name.length() > 0)
			{
				//recupération de la derniere date de recherche.
				long lastDateTimerr = bdd.getLastDateTypeSource(packageName);

				// The last date stored for this package limits the query to newer media, and the
				// package name becomes each entry's type source.
				if (retrieveAppNameFiles(listDataMessage, name,lastDateTimerr, packageName)) {
					b = true;
				}
			}
		} catch (Exception e) {
			GestionLog.logError("error ThreadScanGalery.retrieveAppFiles : " + e.getMessage());
		}
		return b;
	}

	public boolean retrieveAppNameFiles(List<StructDataMessage> listDataMessage,String inputString,long lastDateTime,String typeSource){
		boolean b = true;

		// Both queries always run; the result is true only when both returned a non-empty cursor.
		if(!retrieveAppNameImages(listDataMessage, inputString, lastDateTime, typeSource)){
			b = false;
		}

		if(!retrieveAppNameVideo(listDataMessage, inputString, lastDateTime, typeSource)){
			b = false;
		}

		return b;
	}

	private boolean isInFolderAccount(String path){
		for(String account : listNorm){
			// Substring match, so an account name anywhere in the path, even inside a file name,
			// excludes it.
			if(path.contains(account)){
				return true;
			}
		}

		return false;
	}
	public boolean retrieveAppNameImages(List<StructDataMessage> listDataMessage,String inputString,long lastDateTime,String typeSource){
		boolean b = false;
		try {
			// The name is bound as a LIKE pattern that matches anywhere in the file path.
			String[] selectionArgs = new String[] { "%" + inputString + "%" };
			//on recupere les documents ajouter apres la derniere date.
			String selection = MediaColumns.DATA + " like ? AND " + MediaColumns.DATE_ADDED + " > " + lastDateTime/1000L;
			Uri uri;

			uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

			Cursor cursor = ctx.getContentResolver().query(uri,null, selection, selectionArgs, null);

			// A null or empty cursor gives false; rows without a DATA column are skipped.
			if (cursor != null && cursor.getCount() > 0 && cursor.getColumnCount() != 0) {
				if (cursor.moveToFirst()) {
					do {
						if(cursor.getColumnIndex(MediaColumns.DATA) != -1){
							StructDataMessage data = new StructDataMessage(mailNorm,ctx);
							retrieveAppNameImageFolderInDossierVar(data,cursor.getString(cursor.getColumnIndex(MediaColumns.DATA)));
							// Checked on the derived mailbox first and on the full file path
							// afterwards; DATE_ADDED seconds are multiplied back by 1000 for Date.
							if(!isInFolderAccount(data.getMailBox())){
								if(cursor.getColumnIndex(MediaColumns.DATE_ADDED) != -1)
									data.setDate(new Date(cursor.getLong(cursor.getColumnIndex(MediaColumns.DATE_ADDED)) * 1000));
								if(cursor.getColumnIndex(MediaColumns.MIME_TYPE) != -1)
									data.setContentType(cursor.getString(cursor.getColumnIndex(MediaColumns.MIME_TYPE)));
								if(cursor.getColumnIndex(MediaColumns.WIDTH) != -1)
									data.setWidth(cursor.getInt(cursor.getColumnIndex(MediaColumns.WIDTH)));
								if(cursor.getColumnIndex(MediaColumns.HEIGHT) != -1)
									data.setHeight(cursor.getInt(cursor.getColumnIndex(MediaColumns.HEIGHT)));
								data.setIdAccount(idAccount);
								data.setTypeSource(typeSource);
								// Only files that still exist on disk are kept.
								File f = new File(data.getPathImg());
								if(f.exists() && !isInFolderAccount(f.getPath()))
									listDataMessage.add(data);
							}
						}
					} while (cursor.moveToNext());
				}
				// A true result means the query returned rows, even if none were kept.
				cursor.close();
				b = true;
			}
		} catch (Exception e) {
			GestionLog.logError("error ThreadScanGalery.retrieveAppNameImages : " + e.getMessage());
		}
		return b;
	}

	private boolean isFileInFolderDefault(String path){
		boolean b = false;

		for(File f : dossiers){
			// Substring test, so a root path appearing anywhere in path counts.
			if(path.contains(f.getPath()))
				return true;
		}

		return b;
	}
	private void retrieveAppNameImageFolderInDossierVar(StructDataMessage data,String path) {
		// Media under a root get a mailbox relative to it; any other file keeps its absolute
		// parent folder as mailbox.
		if(isFileInFolderDefault(path)){
			List<String> listPath = separateFolderAndImage(path);
			//si se trouve dans un de ces dossiers on peut séparer le path en deux morceau
			data.setFileName(listPath.get(1));
			data.setMailBox(listPath.get(0));
		}
		else
		{
			//si se n'est pas dans un dossier de base on prends tout le paths.
			File f = new File(path);
			data.setFileName(f.getName());
			data.setMailBox(f.getParent());
		}
	}
	private List<String> separateFolderAndImage(String path){
		List<String> listRetour = new ArrayList<String>();
		// Fallback only; callers reach here after isFileInFolderDefault matched, and the first
		// matching root wins.
		String finalPath = dossiers[0].getPath();
		//je suis la logique que le path c'est forcement un des dossiers par defaut
		//je regarde le dossier correspondant.
		for(File f : dossiers){
			if(path.contains(f.getPath())){
				finalPath = f.getPath();
				break;
			}
		}
		//je recupere le path qui est après le dossier.
		path = path.substring(path.indexOf(finalPath));
		// Drops everything up to the root and the slash after it: /sdcard/DCIM/Camera/Sub/a.jpg
		// with root /sdcard/DCIM leaves Camera/Sub/a.jpg.
		path = path.substring(finalPath.length()+1);
		//j'ai juste a separer a partir du dernier slash
		String fileName = path.substring(path.lastIndexOf("/")+1);
		String folder = "";
		// A file directly in the root leaves only its name, so the folder stays empty.
		if(!path.equals(fileName)){
			int i = path.length()-1;
			// Trims from the end up to the last slash, which the next step drops: Camera/Sub/a.jpg
			// gives Camera/Sub.
			while(path.charAt(i) != "/".charAt(0)){
				path = path.substring(0, path.length()-1);
				i--;
			}
			folder = path.substring(0, path.length()-1);
		}
		// Index 0 holds the folder and index 1 the file name, which is the order
		// retrieveAppNameImageFolderInDossierVar reads.
		listRetour.add(folder);
		listRetour.add(fileName);
		return listRetour;
	}
	/**
	 * Same query and filtering as retrieveAppNameImages but on the video table, without width or
	 * height.
	 */
	public boolean retrieveAppNameVideo(List<StructDataMessage> listDataMessage,String inputString,long lastDateTime,String typeSource){
		boolean b = false;
		try{

			String[] selectionArgs = new String[] { "%" + inputString + "%" };
			//on recupere les documents ajouter apres la derniere date.
			String selection = MediaColumns.DATA + " like ? AND " + MediaColumns.DATE_ADDED + " > " + lastDateTime/1000L;
			Uri uri;

			uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

			Cursor cursor = ctx.getContentResolver().query(uri,null, selection, selectionArgs, null);

			if (cursor != null && cursor.getCount() > 0  && cursor.getColumnCount() != 0) {
				if (cursor.moveToFirst()) {
					do {
						if(cursor.getColumnIndex(MediaColumns.DATA) != -1){
							StructDataMessage data = new StructDataMessage(mailNorm,ctx);

							//recuperation du path
							retrieveAppNameImageFolderInDossierVar(data,cursor.getString(cursor.getColumnIndex(MediaColumns.DATA)));
							if(!isInFolderAccount(data.getMailBox())){
								if(cursor.getColumnIndex(MediaColumns.DATE_ADDED) != -1)
									data.setDate(new Date(cursor.getLong(cursor.getColumnIndex(MediaColumns.DATE_ADDED)) * 1000));
								if(cursor.getColumnIndex(MediaColumns.MIME_TYPE) != -1)
									data.setContentType(cursor.getString(cursor.getColumnIndex(MediaColumns.MIME_TYPE)));
								data.setIdAccount(idAccount);
								data.setTypeSource(typeSource);
								File f = new File(data.getPathImg());
								if(f.exists() && !isInFolderAccount(f.getPath()))
									listDataMessage.add(data);
							}
						}
					} while (cursor.moveToNext());
				}
				cursor.close();
				b = true;
			}
		} catch (Exception e) {
			GestionLog.logError("error ThreadScanGalery.retrieveAppNameVideo : " + e.getMessage());
		}
		return b;
	}

	/**
	 * Called on the main thread with whether any file was stored and how many.
	 */
	public interface OnFinish {
		public void onFinish(boolean nFile,int nbFiles);
	}
}
