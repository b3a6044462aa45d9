/*
 * Holds one announcement entry in package-visible fields mirroring the news_update columns, and
 * derives from it a remote image URL, a cache file path and a feature type.
 */
package com.bratator.FacilotabS.util.NewsUpdate;

import android.content.Context;

import com.bratator.utils.Storage.ManageDisk;

public class StructNewsUpdate {
    private static final String URL_BASE_IMG = "https://www.news-images.example/ws/app/images/news_update/";
    private static final String FOLDER_NEWS_UPDATE = "news_update";

    long id_update = 0;
    String title = "";
    String description = "";
    String url_img = null;
    int id_action = 0;
    boolean is_seen = false;
    String lang = "fr";
    int start_news = 0;
    int end_news = 0;

    public long getId_update() {
        return id_update;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Joins the fixed base URL with url_img as stored, unlike the cache name, which is built from
     * action and language.
     */
    public String getUrlImgDownload() {
        return URL_BASE_IMG + url_img;
    }

    public int getId_action() {
        return id_action;
    }

    public ManageNewsUpdate.TNewsUpdate getTypeAction() {
        return ManageNewsUpdate.TNewsUpdate.getInstance(id_action);
    }

    /**
     * Example: id_action 4 with lang "en" gives 4_en.jpg, so each language has its own cached
     * file.
     */
    private String getImageName() {
        return (id_action + "_" + lang + ".jpg");
    }

    public String getPathImg(Context ctx) {
        return ManageDisk.getPathFile(ctx, getImageName(), FOLDER_NEWS_UPDATE, ManageDisk.TFolder.tfCache);
    }

    public void setIs_seen(boolean seen) {
        is_seen = seen;
    }

    public boolean is_seen() {
        return is_seen;
    }

    public static String getFolderImg(Context ctx) {
        return ManageDisk.getPathFile(ctx, null, FOLDER_NEWS_UPDATE, ManageDisk.TFolder.tfCache);
    }

    public String getLang() {
        return lang;
    }

    public int getStart_news() {
        return start_news;
    }

    public int getEnd_news() {
        return end_news;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof StructNewsUpdate) {
            StructNewsUpdate compare = (StructNewsUpdate) obj;
            // Entries with a nonzero action are equal when their actions match, even across
            // languages; action 0 or differing actions fall back to identity.
            if (id_action == 0)
                return compare == this;
            if (compare.id_action == id_action)
                return true;
        }
        return super.equals(obj);
    }
}
