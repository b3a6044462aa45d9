/*
 * Holds one RSS feed's settings and its loaded items, and refreshes those items on a background
 * thread. loadItems and getUnseen start a ThreadLoadItems. That thread copies the feed, loads the
 * copy through GestionRss, and writes the sorted first 25 items and a few fields back onto the
 * original; when started from getUnseen it also posts OnLoad on the main looper. The
 * threadLoadItems field is shared between caller and worker: it is set before start and cleared by
 * the worker, so a call made while it is non-null starts nothing. The class also renders the
 * stored SVG icon with a recoloured fill and builds cache paths keyed by the md5 id from getIdRss.
 */
package com.bratator.utils.RSS;

import android.content.Context;
import android.graphics.Picture;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.os.Handler;
import android.os.Looper;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.bratator.FacilotabS.util.Mail.StructInfoMessage;
import com.bratator.utils.FavorisWeb.StructFavoriWeb;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionString;
import com.bratator.utils.Storage.ManageDisk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.List;

public class StructInfoRss implements Comparable<StructInfoRss>
{
    public static final String FOLDER_IMAGES = "images/";

    /**
     * Callback run on the main thread after a load started by getUnseen succeeds; loadItems passes
     * null, so it never triggers one.
     */
    public interface OnEventRss
    {
        void OnLoad(StructInfoRss rss);
    }


    public StructInfoRss(Context ctx)
    {
        this.ctx = ctx;
    }

    /**
     * Shares the source's Context and takes every other field through copy; the running thread
     * reference is not copied.
     */
    public StructInfoRss(StructInfoRss rss)
    {
        ctx = rss.ctx;

        copy(rss);
    }

    /**
     * Field-by-field copy. listItems becomes a new list holding the same item objects, so clearing
     * the copy's list leaves the source's items in place, which ThreadLoadItems relies on.
     */
    public void copy(StructInfoRss rss)
    {
        idInfoRss = rss.idInfoRss;
        urlSite = rss.urlSite;
        urlRss = rss.urlRss;
        tsLoaded = rss.tsLoaded;
        tsRefresh = rss.tsRefresh;
        title = rss.title;
        description = rss.description;
        order = rss.order;
        id_category = rss.id_category;
        id_category_parent = rss.id_category_parent;
        datePub = rss.datePub;
        dateCreated = rss.dateCreated;
        dateControl = rss.dateControl;
        activated = rss.activated;
        type_rss = rss.type_rss;
        md5Rss = rss.md5Rss;
        svgIcon = rss.svgIcon;
        encoding = rss.encoding;
        listItems = new ArrayList<>(rss.listItems);
    }

    private long idInfoRss = 0;
    private String urlSite = null;
    private String urlRss = null;
    /**
     * The default of 900000 ms is 15 minutes; canReload and getUnseen compare elapsed time against
     * it.
     */
    private long tsLoaded = 0, tsRefresh = 900000L; //tsRefresh en millisecondes
    private String title = null, description = null;
    private int order = 0;
    private int id_category = 0 , id_category_parent = 0;
    private Date datePub = null;
    private Date dateCreated = new Date();
    private Date dateControl = new Date();// utilisé pour la période de contrôle
    private boolean activated = true;
    private StructInfoMessage.TMessage type_rss = StructInfoMessage.TMessage.tmRssMsg;

    /**
     * The load thread swaps in a new list rather than editing this one; addItem is the only
     * in-place change here.
     */
    private List<StructInfoItemRss> listItems = new ArrayList<StructInfoItemRss>();
    /**
     * Non-null while a load thread is running.
     */
    private ThreadLoadItems threadLoadItems = null;

    private String svgIcon = null, encoding = null;


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getDatePub() {
        return datePub;
    }

    public void setDatePub(Date datePub) {
        this.datePub = datePub;
    }

    public List<StructInfoItemRss> getListItems() {
        return listItems;
    }

    public void setListItems(List<StructInfoItemRss> listItems) {
        this.listItems = listItems;
    }

    public void addItem(StructInfoItemRss item){this.listItems.add(item);}

    public long getIdInfoRss() {
        return idInfoRss;
    }

    public void setIdInfoRss(long idInfoRss) {
        this.idInfoRss = idInfoRss;
    }

    public String getUrlSite() {
        return urlSite;
    }

    public void setUrlSite(String urlSite) {
        this.urlSite = urlSite;
    }

    public String getUrlRss() {
        return urlRss;
    }

    public void setUrlRss(String urlRss) {
        this.urlRss = urlRss;
    }

    public long getTsLoaded() {
        return tsLoaded;
    }

    public void setTsLoaded(long tsLoaded) {
        this.tsLoaded = tsLoaded;
    }

    public long getTsRefresh() {
        return tsRefresh;
    }

    public void setTsRefresh(long tsRefresh) {
        this.tsRefresh = tsRefresh;
    }

    /**
     * True once more than tsRefresh ms have passed since the later of dateControl and dateCreated.
     * With the default 900000, a feed created at t and controlled at t+600000 becomes reloadable
     * after t+1500000.
     */
    public boolean canReload(){return (GestionDate.getTimeToday() - Math.max(dateControl.getTime(), dateCreated.getTime()) > tsRefresh);}

    private String md5Rss = null;
    /**
     * md5 of urlRss, or of title when there is no feed URL, cached on the first non-null result.
     * Later changes to urlRss or title do not alter it, and it stays null while both are null.
     */
    public String getIdRss(){
        if (md5Rss == null  && urlRss != null) md5Rss = GestionString.md5(urlRss);
        else if (md5Rss == null && title != null) md5Rss = GestionString.md5(title);
        return md5Rss;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setDateCreated(long dateCreated) {this.dateCreated = new Date(dateCreated);}

    public Date getDateControl() {
        return dateControl;
    }

    public void setDateControl(Date dateControl) {
        this.dateControl = dateControl;
    }

    public void setDateControl(long dateControl_ts) {this.dateControl = new Date(dateControl_ts);}

    public boolean isActivated() {
        return activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getId_category() {
        return id_category;
    }

    public void setId_category(int id_category) {
        this.id_category = id_category;
    }

    public int getId_category_parent() {
        return id_category_parent;
    }

    public void setId_category_parent(int id_category_parent) {
        this.id_category_parent = id_category_parent;
    }

    public StructInfoMessage.TMessage getType_rss() {
        return type_rss;
    }

    public void setType_rss(StructInfoMessage.TMessage type_rss) {
        this.type_rss = type_rss;
    }

    public String getSvgIcon() {
        return svgIcon;
    }

    public void setSvgIcon(String svgIcon) {
        this.svgIcon = svgIcon;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * Renders svgIcon without recolouring; null when there is no icon or it fails to parse.
     */
    private Drawable getDrawableSVGDefault(){
        Drawable dw = null;
        if(this.svgIcon != null){
            try {
                SVG svg = SVG.getFromString(svgIcon);
                Picture picture = svg.renderToPicture();
                dw = new PictureDrawable(picture);
            } catch (SVGParseException e) {
                GestionLog.logError("StructInfoRss.getDrawableSVGDefault : " + e.getMessage());
                e.printStackTrace();
            }
        }
        return dw;
    }

    /**
     * Recolours every fill in the icon to colorFond, renders it and applies alpha. On a parse
     * error it falls back to the unrecoloured icon, without the alpha.
     */
    public Drawable getDrawableSVG(int colorFond, int alpha){
        Drawable dw = null;
        if(this.svgIcon != null){
            try {
                // The mask drops the alpha byte, so 0x80FF0000 gives "#FF0000".
                String rgbString = String.format("#%06X", (0xFFFFFF & colorFond));// ex : #ff0000
                String svg_tmp = this.svgIcon;
                int pos = svg_tmp.indexOf("fill:");
                while (pos != -1) {
                    int posQuote = svg_tmp.indexOf("\"", pos);
                    if (posQuote != -1) {
                        // Everything from "fill:" up to the next double quote is taken. For
                        // style="fill:#000;stroke:red" the whole "fill:#000;stroke:red" becomes
                        // "fill:#FF0000"; replace also rewrites every other identical run in the
                        // string.
                        String strRemove = svg_tmp.substring(pos, posQuote);
                        svg_tmp = svg_tmp.replace(strRemove, "fill:" + rgbString);
                        posQuote++;
                        pos = svg_tmp.indexOf("fill:", posQuote);
                    }else pos = -1;
                }

                SVG svg = SVG.getFromString(svg_tmp);
                Picture picture = svg.renderToPicture();
                dw = new PictureDrawable(picture);
                dw.setAlpha(alpha);
            } catch (SVGParseException e) {
                GestionLog.logError("StructInfoRss.getDrawableSVG : " + e.getMessage());
                e.printStackTrace();
                dw = getDrawableSVGDefault();
            }
        }
        return dw;
    }


    private final Context ctx;

    /**
     * Static nested class, so it reaches the feed only through the sRss reference it is given.
     */
    private static class ThreadLoadItems extends Thread
    {
        private final StructInfoRss sRss;
        private final Context ctx;
        private final OnEventRss event;
        /**
         * Only the first 25 items after sorting are kept.
         */
        private final int NB_ITEM_MAX = 25;

        public ThreadLoadItems(StructInfoRss sRss, Context ctx, OnEventRss event)
        {
            this.sRss = sRss;
            this.ctx = ctx;
            this.event = event;
        }



        @Override
        public void run()
        {
            try
            {
                // The load works on a copy with an empty list, so readers keep seeing the old
                // items until the single swap below.
                final StructInfoRss sRss_tmp = new StructInfoRss(this.sRss);
                sRss_tmp.listItems.clear();
                GestionRss gest = new GestionRss(sRss_tmp, ctx);
                // On failure nothing is written back and no event is sent.
                if (gest.loadDatasRss(sRss_tmp))
                {
                    // Sorts by the items' own natural order before truncating.
                    Collections.sort(sRss_tmp.listItems);

                    final List<StructInfoItemRss> newItems = new ArrayList<StructInfoItemRss>();
                    if (sRss_tmp.listItems.size() > NB_ITEM_MAX)
                        newItems.addAll(sRss_tmp.listItems.subList(0, NB_ITEM_MAX));
                    else newItems.addAll(sRss_tmp.listItems);
                    // The list swap is one reference assignment, leaving the old list intact for
                    // any reader still iterating it.
                    this.sRss.listItems = newItems;

                    // The items were parsed into the copy, so they are re-pointed at the original
                    // feed.
                    for(StructInfoItemRss sItem : this.sRss.listItems) sItem.setParent(this.sRss);

                    // Only tsLoaded, description and urlSite are taken from the loaded copy; the
                    // title and other settings stay as they were.
                    this.sRss.setTsLoaded(sRss_tmp.getTsLoaded());
                    this.sRss.setDescription(sRss_tmp.getDescription());
                    this.sRss.setUrlSite(sRss_tmp.getUrlSite());

                    sendEvent();
                }
            }
            catch (Exception e)
            {
                GestionLog.logError("StructInfoRss.ThreadLoadItems.run : " + e.getMessage());
                e.printStackTrace();
            }
            // Reached after success, failure or exception, so a later call can start a new load.
            this.sRss.threadLoadItems = null;
            this.interrupt();
        }

        private void sendEvent(){
            if (event != null){
                // Posting to the main looper makes OnLoad run on the UI thread; it receives the
                // original feed, not the copy.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        event.OnLoad(sRss);
                    }
                });
            }
        }
    }


    /**
     * Starts a reload without a callback and without the urlRss and id checks that getUnseen
     * makes.
     */
    public void loadItems(){
        if (threadLoadItems == null){
            threadLoadItems = new ThreadLoadItems(this, ctx, null);
            threadLoadItems.start();
        }
    }

    /**
     * Returns at once from the current list, possibly starting a background reload. The reload
     * starts when the list is empty or stale and urlRss is set, the id is non-zero, no load is
     * running and a callback is given. The count covers only the leading items published after
     * dateCreated, stopping at the first that is not: publication dates after, after, before,
     * after give 2.
     */
    public int getUnseen(OnEventRss eventRss){
        int nb_unseen = 0;
        // A tsLoaded of 0, the default, makes this true.
        boolean reload = GestionDate.getTimeToday() - getTsLoaded() > getTsRefresh();
        try {
            if (listItems.size() == 0 || reload){
                if (this.urlRss != null && this.idInfoRss != 0 && threadLoadItems == null && eventRss != null) {
                    threadLoadItems = new ThreadLoadItems(this, ctx, eventRss);
                    threadLoadItems.start();
                }
            }

            if (listItems.size() > 0){
                for(StructInfoItemRss item : listItems){
                    if (item.getPubDate() != null && dateCreated != null && item.getPubDate().getTime() > dateCreated.getTime()) nb_unseen++;
                    else break;
                }
            }
        } catch (ConcurrentModificationException cme){
            // Any exception ends the loop, and the count reached so far is returned.
            GestionLog.logError("StructInfoRss.getUnseen cme : " + cme.getMessage());
        } catch (Exception e){
            GestionLog.logError("StructInfoRss.getUnseen : " + e.getMessage());
        }
        return nb_unseen;
    }

    /**
     * Any non-zero category id marks the entry as a folder.
     */
    public boolean isFolder(){return this.id_category != 0;}

    /**
     * Shared icon folder under RssInfos/icons/ in the cache area.
     */
    public static String getPathBaseIcons(Context ctx){return ManageDisk.getPathFile(ctx, null, "RssInfos/icons/", ManageDisk.TFolder.tfCache);}

    public String getPathBaseImages(Context ctx){
        // One image folder per feed, named by the md5 id.
        return ManageDisk.getPathFile(ctx, null, "RssInfos/images/" + getIdRss(), ManageDisk.TFolder.tfCache);
    }

    /**
     * Icon file name is pathBase, then the md5 id, "_" and StructFavoriWeb.ICON_FILE.
     */
    public String getDrawablePath(String pathBase) {
        return pathBase + getIdRss() + "_" + StructFavoriWeb.ICON_FILE;
    }

    public boolean canLoadIcon(){
        return !isFolder();
    }

    /**
     * Looks for "<idInfoRss>.xml" in the RssInfos/ cache folder.
     */
    public boolean existFileCache(Context ctx){
        return ((ManageDisk.getFile(ctx, getIdInfoRss()+".xml","RssInfos/", ManageDisk.TFolder.tfCache)).exists());
    }

    @Override
    public String toString(){
        return  "title : " + this.title + "\n" +
                " datePub = " + this.datePub + "\n" +
                " listItems.size : " + this.listItems.size();
    }

    @Override
    public boolean equals(Object obj){
        if (obj == null) {
            return false;
        }
        if (!StructInfoRss.class.isAssignableFrom(obj.getClass())) {
            return false;
        }
        final StructInfoRss objTmp = (StructInfoRss) obj;
        if (this.urlRss != null && this.urlRss.equals(objTmp.urlRss)) return true;
        else if (this.urlRss == null && objTmp.urlRss == null && this.title != null && this.title.equals(objTmp.title)) return true;
        else return this.idInfoRss != 0 && this.idInfoRss == objTmp.idInfoRss;
    }

    @Override
    public int compareTo(StructInfoRss o) {
        return Integer.compare(this.getOrder(), o.getOrder());
    }
}
