package com.bratator.utils.Application.Visio;

import android.content.Context;

import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionWS;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.Storage.ManageDisk;
import com.bratator.utils.SystemInfos;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Gère les informations sur les visios.
 * Telecharge le xml sur un ws, et le prend dans les assets si ce 1er n'est pas disponible
 */
public class ManageVisioInfos {

  /**
   * The cached file lives in the cache folder under this name, and the bundled asset has the same
   * name.
   */
  private final String FILE_NAME_INFOS = "visios.xml";
  private final String PART_NAME_TMP = "tmp_";
  private final String KEY_TIME_CONTROL_VISIO_INFOS = "KEY_TIME_CONTROL_VISIO_INFOS";
  /**
   * Re-check interval is 7 days. On error, the stored time becomes today minus 6 days, so the next
   * attempt comes after 7 - 6 = 1 day.
   */
  private final long DELAY_CONTROL = GestionDate.NB_MILLISECONDE_PER_DAY * 7L;
  private final long DELAY_CONTROL_ERROR = GestionDate.NB_MILLISECONDE_PER_DAY * 6L;

  private Context ctx = null;
  private List<StructVisioInfos> listVisios = new ArrayList<StructVisioInfos>();
  // Le path du f au format xml
  private File fInfosVisio = null;
  private boolean isLoaded = false;
  private long lastTimeControl = 0;
  private ThreadDownloadInfosVisio threadDownloadInfosVisio = null;

  /**
   * Order matters: copy the asset only if no cached file exists, load whatever file is present,
   * then start a download if the check is due.
   */
  public ManageVisioInfos(Context c) {
    ctx = c;
    fInfosVisio = getFileInfoVisio(false);
    lastTimeControl = SharedInfosPrefs.getDataLong(KEY_TIME_CONTROL_VISIO_INFOS, ctx, 0);
    // Le fx n'existe pas, on le charge depuis les assets
    if(!fInfosVisio.exists()){
      prepareFileAssets();
    }
    if(fInfosVisio.exists()){
      loadDatasFile(true);
    }
    // Si le fx chargé est périmé, on le met à jour
    controlUpdateFile();
  }

  /**
   * Copies the bundled XML over the cached file. Returns false if the copy fails.
   */
  private boolean prepareFileAssets() {
    boolean isOK = ManagerPackageInfo.prepareFileFromAssets(ctx, FILE_NAME_INFOS, fInfosVisio.getPath());
    if(isOK){
      // Ok ca vient des assets, c'est pas une erreur de telechargement donc on progresse bien la date a la 1
      // et si le controle suivant se passe mal, on sera quand meme ouk
      lastTimeControl = 1;
      SharedInfosPrefs.setDataLong(KEY_TIME_CONTROL_VISIO_INFOS, lastTimeControl, ctx);
    }
    return isOK;
  }

  /**
   * repeat limits recovery to one reload from the assets, so a bad asset cannot cause endless
   * recursion. After a failed parse, isLoaded stays false and the list may hold partial entries.
   */
  private void loadDatasFile(boolean repeat) {
    try {
      isLoaded = false;
      FileInputStream inputStream = new FileInputStream(fInfosVisio);
      listVisios.clear();
      if (ParserXmlVisioInfos.readerXML(inputStream, listVisios)) {
        isLoaded = true;
      } else {
        // supprime le f
        fInfosVisio.delete();
        if(repeat && prepareFileAssets()){
          loadDatasFile(false);
        }
      }
      inputStream.close();
    } catch (IOException e) {
      GestionLog.logError("ManageVisioInfos.loadDatasFile : " + e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * The null check allows only one download thread at a time. The thread clears the field itself
   * when it ends.
   */
  public void controlUpdateFile() {
    // Si le thread est vide et la date est valable
    if (threadDownloadInfosVisio == null && (GestionDate.getTimeToday() - lastTimeControl) >= DELAY_CONTROL) {
      threadDownloadInfosVisio = new ThreadDownloadInfosVisio();
      threadDownloadInfosVisio.start();
    }
  }

  /**
   * Every call may start a download once the check interval has passed.
   */
  public boolean isLoaded() {
    controlUpdateFile();
    return isLoaded;
  }

  /**
   * Matches when the domain appears anywhere in the URL. The first entry in file order wins.
   */
  public boolean isUrlVisio(String url) {
    for (StructVisioInfos structVisioInfos : listVisios) {
      if (structVisioInfos.isUrlVisio(url)) {
        return true;
      }
    }
    return false;
  }

  public StructVisioInfos getVisioInfos(String url) {
    for (StructVisioInfos structVisioInfos : listVisios) {
      if (structVisioInfos.isUrlVisio(url)) {
        return structVisioInfos;
      }
    }
    return null;
  }

  public String repareVisioUrl(String url) {
    for (StructVisioInfos structVisioInfos : listVisios) {
      if(url.contains(structVisioInfos.domain) && !url.contains("https://" + structVisioInfos.domain)){
        url = url.replace(structVisioInfos.domain, "https://" + structVisioInfos.domain);
      }
    }
    return url;
  }

  private File getFileInfoVisio(boolean isTmp) {
    if (isTmp) {
      return ManageDisk.getFile(ctx, PART_NAME_TMP + FILE_NAME_INFOS, null, ManageDisk.TFolder.tfCache);
    }
    return ManageDisk.getFile(ctx, FILE_NAME_INFOS, null, ManageDisk.TFolder.tfCache);
  }

  /**
   * Downloads to a temporary file and parses it into a separate list. The current list and file
   * are replaced only after both parse and rename succeed, so a failed download leaves them as
   * they were.
   */
  private class ThreadDownloadInfosVisio extends Thread {
    @Override
    public void run() {
      try {
        File fInfosVisioTmp = getFileInfoVisio(true);
        String urlToDownload = String.format("https://www.vendor.example/ws/app/services/infosVisio.php?serie=%s", SystemInfos.getSerial(ctx));
        if (GestionWS.downloadFile(ctx, urlToDownload, fInfosVisioTmp.getPath())) {
          FileInputStream inputStream = new FileInputStream(fInfosVisioTmp);
          List<StructVisioInfos> tmpListVisiosInfos = new ArrayList<StructVisioInfos>();
          // S'il a était bien parsé
          if (ParserXmlVisioInfos.readerXML(inputStream, tmpListVisiosInfos)) {
            inputStream.close();
            // on met le tmp dans le path principale
            if (fInfosVisioTmp.renameTo(fInfosVisio)) {
              // on utilise la nouvelle liste
              listVisios = tmpListVisiosInfos;
              // Maj de la maj dans le prefs
              lastTimeControl = GestionDate.getTimeToday();
              SharedInfosPrefs.setDataLong(KEY_TIME_CONTROL_VISIO_INFOS, lastTimeControl, ctx);
            }else{
              lastTimeControl = GestionDate.getTimeToday() - DELAY_CONTROL_ERROR;
              SharedInfosPrefs.setDataLong(KEY_TIME_CONTROL_VISIO_INFOS, lastTimeControl, ctx);
            }
          } else {
            inputStream.close();
            lastTimeControl = GestionDate.getTimeToday() - DELAY_CONTROL_ERROR;
            SharedInfosPrefs.setDataLong(KEY_TIME_CONTROL_VISIO_INFOS, lastTimeControl, ctx);
          }
        } else {
          // On réessaiera dans 1 jour
          lastTimeControl = GestionDate.getTimeToday() - DELAY_CONTROL_ERROR;
          SharedInfosPrefs.setDataLong(KEY_TIME_CONTROL_VISIO_INFOS, lastTimeControl, ctx);
        }
      } catch (Exception e) {
        // On réessaiera dans 1 jour
        lastTimeControl = GestionDate.getTimeToday() - DELAY_CONTROL_ERROR;
        SharedInfosPrefs.setDataLong(KEY_TIME_CONTROL_VISIO_INFOS, lastTimeControl, ctx);
        GestionLog.logError("ManageVisioInfos.ThreadDownloadInfosVisio : " + e.getMessage());
        e.printStackTrace();
      }
      // Clearing the field lets controlUpdateFile start a new check later.
      this.interrupt();
      threadDownloadInfosVisio = null;
    }
  }
}
