/*
 * Loads an RSS feed into a StructInfoRss, keeping a cached XML copy for each feed id.
 * loadDatasRss(StructInfoRss) reuses the cached file while it is younger than the feed's refresh
 * interval and otherwise downloads it again. It then parses the file into the held infoRss. The
 * no-argument form parses a fresh download directly.
 */
package com.bratator.utils.RSS;

import android.content.Context;

import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionWS;
import com.bratator.utils.Storage.ManageDisk;

import java.io.File;
import java.io.FileInputStream;

public class GestionRss {

	public static final long TIME_DELAY_RELOAD = 900000L; //15 min (15 x 60 x 1000)
	public static final String RSS_FOLDER = "RssInfos/";
	
	private StructInfoRss infoRss;
	private Context context;
	private String urlRss;

	public GestionRss(String _url, Context _context) {
		urlRss = _url;
		infoRss = new StructInfoRss(_context);
		// A creation date of 0 is later passed as a timestamp by the no-argument loadDatasRss.
		infoRss.setDateCreated(0L);
		infoRss.setUrlRss(urlRss);
		context = _context;
	}

	public GestionRss(StructInfoRss _infoRss, Context _context) {
		infoRss = _infoRss;
		urlRss = infoRss.getUrlRss();
		context = _context;
	}

	public boolean loadDatasRss(StructInfoRss _infoRss) {
		boolean retour = false;

		try {
			// temps de rechargement dans _infoRss ou 15 minutes par defaut
			long delay = (_infoRss.getTsRefresh() != 0 ? _infoRss.getTsRefresh() : TIME_DELAY_RELOAD);
			
			// Verification si date encore valide
			long diff = GestionDate.getTimeToday() - _infoRss.getTsLoaded();
			// With the default 900000 ms delay, a feed loaded 600000 ms ago is not reloaded, while
			// one loaded 1000000 ms ago is.
			boolean reload = diff > delay;

			File fic_cache = ManageDisk.getFile(context, _infoRss.getIdInfoRss()+".xml", RSS_FOLDER, ManageDisk.TFolder.tfDefault);
			File fic_def = ManageDisk.getFile(context, _infoRss.getIdInfoRss()+".xml", RSS_FOLDER, ManageDisk.TFolder.tfCache);
			//utilisation des anciennes infos avant changement dossier cache
			if(fic_cache.exists()){
				fic_def.getParentFile().mkdirs();
				fic_cache.renameTo(fic_def);
			}
			boolean newLoad = false;
			// A missing cached file forces a download even within the delay.
			if (!reload && (fic_def.exists()))
				newLoad = false;
			else {
				newLoad = GestionWS.performDownloadDirect(context, urlRss, true, null, 0L, fic_def.getPath());
			}
			if (fic_def.exists()) {
				// Parsing fills this object's infoRss, while the load time is recorded on
				// _infoRss. The timestamp only advances after a download whose file also parses.
				if (ParserXmlRss.readerXML(new FileInputStream(fic_def), infoRss)) {
					if (newLoad)
						_infoRss.setTsLoaded(GestionDate.getTimeToday());
					retour = true;
				}else{
					// An unparseable file is deleted, so the next call finds no file and downloads
					// again.
					fic_def.delete();
				}
			}
		} catch (Exception e) {
			GestionLog.logError("GestionRss.loadDatasRss(StructInfoRss _infoRss) : "+e.getMessage());
		}
		return retour;
	}

	public boolean loadDatasRss() {
		return ParserXmlRss.readerXML(GestionWS.getDownloadFile(null, urlRss, null, null, null, infoRss.getDateCreated().getTime()), infoRss);
	}

	public StructInfoRss getInfoRss() {
		return infoRss;
	}
}
