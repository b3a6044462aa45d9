/*
 * Finds and records the RSS feed for a web page URL on a background thread. run looks the page up
 * in RssInfoBdd. When the page is not found, or no feed URL is known and either the last check is
 * over 15 minutes old or HTML was supplied, it reads the page head (or uses the given HTML) and
 * extracts the alternate RSS link through GestionRegex. With a feed URL it stores or updates the
 * record, loads the feed through GestionRss and posts the result to the listener. Without one it
 * stores the record with tsLoaded pushed a day ahead. Errors are logged and end the run.
 */
package com.bratator.utils.RSS;

import android.content.Context;
import android.os.Handler;

import com.bratator.utils.GestionConnectivity;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionWS;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

public class ThreadGetInfoRss extends Thread{
    public interface OnActionLoadInfoRss {
        void InfoRssLoaded(StructInfoRss infoRss);
    }

    private final long TIME_DELAY_RELOAD_HTML = 900000L;
    private OnActionLoadInfoRss onActionLoadInfoRss;
    /**
     * Created with no Looper argument, so it binds to the constructing thread's looper and the
     * callback runs there; that thread must have a looper.
     */
    private Handler handler = new Handler();
    private String url, htmlWeb = null;
    private Context context;

    public ThreadGetInfoRss(OnActionLoadInfoRss onActionLoadInfoRss, String url, Context context) {
        this.onActionLoadInfoRss = onActionLoadInfoRss;
        this.url = url;
        this.context = context;
    }

    /**
     * Supplying the HTML skips the download and forces the search even before the 15-minute delay
     * has passed.
     */
    public ThreadGetInfoRss(OnActionLoadInfoRss onActionLoadInfoRss, String url, Context context, String htmlWeb) {
        this.onActionLoadInfoRss = onActionLoadInfoRss;
        this.url = url;
        this.context = context;
        this.htmlWeb = htmlWeb;
    }

    @Override
    public void run() {
        try{
            RssInfoBdd datas = new RssInfoBdd(context);
            StructInfoRss sInfos = new StructInfoRss(context);
            boolean found = datas.getRssInfos(sInfos, this.url);
            boolean reload = false;

            // && binds tighter than ||, so this reads !found || (no feed URL && (stale || HTML
            // given)); a stored record that already has a feed URL is never rescanned.
            if (!found || sInfos.getUrlRss() == null && (((GestionDate.getTimeToday() - sInfos.getTsLoaded()) > TIME_DELAY_RELOAD_HTML) || this.htmlWeb != null)) {
                sInfos.setUrlSite(this.url);
                // recherche si rss link dans url
                String htmlWeb = this.htmlWeb != null ? this.htmlWeb : getHtmlString(this.url);
                if (htmlWeb != null) {
                    String urlRss = GestionRegex.getUrlAlternateRss(htmlWeb);
                    if (urlRss != null) {

                        // Gestion du cas où l'url du rss commence par /
                        if (urlRss.trim().indexOf("/") == 0){
                            // A path such as /feed is resolved against the page URL, giving the
                            // page's scheme and host with that path; other relative forms are
                            // stored unchanged.
                            urlRss = new URL(new URL(this.url), urlRss.trim()).toString();
                        }
                        sInfos.setUrlRss(urlRss);
                        reload = true;
                    }
                }
            }

            if (sInfos.getUrlRss() != null) {// rss existe

                if (sInfos.getIdInfoRss() == 0) datas.addRssInfo(sInfos);
                else if (reload) {
                    // Zeroing tsLoaded marks a newly found feed as never loaded.
                    sInfos.setTsLoaded(0);
                    datas.updateRssInfo(sInfos);
                }

                GestionRss gest = new GestionRss(sInfos.getUrlRss(), context);
                // If the load fails while the device is connected, the record is deleted so a
                // later call searches again; failures while offline keep it.
                if (gest.loadDatasRss(sInfos)) {
                    datas.updateRssInfo(sInfos);
                    // The listener gets the GestionRss instance's info object, not sInfos.
                    sendInfoLoaded(gest.getInfoRss());
                } else if (GestionConnectivity.isConnected(this.context, true)) {
                    datas.deleteRssInfo(sInfos.getIdInfoRss());
                    GestionLog.logWarning("invalide load rss infos= " + sInfos.getUrlRss());
                }
            }
            else{ // Rss inexistant
                // Mise a jour de sInfo.tsLoaded = Aujourd'hui + 24H, pour ne pas interroger avant 24H
                if (sInfos.getIdInfoRss() == 0) {
                    // Putting tsLoaded a day in the future makes the 15-minute staleness test
                    // false until a day and 15 minutes from now.
                    sInfos.setTsLoaded(GestionDate.getTimeToday() + GestionDate.NB_MILLISECONDE_PER_DAY);
                    datas.addRssInfo(sInfos);
                }else{
                    sInfos.setTsLoaded(GestionDate.getTimeToday() + GestionDate.NB_MILLISECONDE_PER_DAY);
                    datas.updateRssInfo(sInfos);
                }
            }

        }catch (Exception e) {
            GestionLog.logError("ThreadGetInfoRss.run : " + e.getMessage());
        }
    }

    private void sendInfoLoaded(final StructInfoRss infoRss){
        if (onActionLoadInfoRss != null){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onActionLoadInfoRss.InfoRssLoaded(infoRss);
                }
            });
        }
    }

    /**
     * Reads the page as ISO-8859-1 line by line, stopping after the line that closes the head,
     * since the feed link sits there. Returns null on any error.
     */
    private String getHtmlString(String url) {
        String html = null;

        try {
            InputStream is = GestionWS.getDownloadFile(url);
            BufferedReader in = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
            StringBuilder out = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                out.append(line +"\n");

                // Test si head clos
                String strTmp = out.toString();
                // The check covers all text read so far, and the line holding "</head>" is kept in
                // the result.
                if (strTmp.contains("</head>")) break;
            }

            html = out.toString();
            is.close();

        } catch (Exception e) {
            GestionLog.logError("ThreadGetInfoRss.getHtmlString : " + e.getMessage() + " (" + url +")");
        }

        return html;
    }

}
