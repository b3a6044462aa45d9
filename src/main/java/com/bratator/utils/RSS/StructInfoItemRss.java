package com.bratator.utils.RSS;

import android.content.Context;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.Mail.StructDataMessage;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionString;

import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

public class StructInfoItemRss implements Comparable<StructInfoItemRss>  {
	

	private String title;
	private String description;
	private Date pubDate;
	private String link;
	private String urlImg;
	private String idRss;
	private String author;
    // parent in order to get general information
    private StructInfoRss parent;

	
	public StructInfoItemRss(StructInfoRss _parent) {
		super();
		title=null;
		description=null;
		pubDate=null;
		link=null;
		urlImg=null;
		idRss=null;
		author=null;
		parent=_parent;
	}

	/**
	 * retourne l'id de l'item - si cette id est nulle, on la
	 * crée avec le lien
	 * ATTENTION : l'id et le lien ne correspondent pas forcémment !!
	 * @return l'id du flux
	 */
	public String getIdRss() {
		// The lazily built id falls back to MD5(link) and then MD5(title). It stays null when both
		// are null, and once set it does not change even if the link changes later.
		if (idRss==null) {
			if (link!= null)
				this.idRss = GestionString.md5(link);
			else if (title!= null)
			this.idRss=GestionString.md5(title);	
		}
		return idRss;
	}

	public void setIdRss(String idRss) {
		this.idRss = idRss;
	}

	
	public String getTitle() {
		return getTitle(-1);
	}
	
	/**
	 * retourne le titre, en coupant au dela de la limite
	 * @param limite : limite de la string
	 * @return string
	 */
	public String getTitle(int limite) {
		String titreFlux=title;
		// A limit of 0 or less means no cut. Cutting at a UTF-16 index can split a surrogate pair.
		if (title!=null && limite>0)
			if (title.length()>limite) titreFlux=title.substring(0, limite);
		
		
		return titreFlux;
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

	public Date getPubDate() {
		return pubDate;
	}

	public void setPubDate(Date pubDate) {
	    // donc le pubdate est enregistré que si c'est une date postérieure à la date actuelle
        if (pubDate!=null && (this.pubDate==null || pubDate.after(this.pubDate)))
            this.pubDate = pubDate;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getUrlImg() {
		return urlImg;
	}

	public void setUrlImg(String urlImg) {
	    // ne garder que la dernière url http(s) contenue dans le lien
        if (urlImg!=null){
            int posimg = urlImg.lastIndexOf("https://");
            if (posimg>0)
                urlImg= urlImg.substring(posimg);
            else {
                posimg = urlImg.lastIndexOf("http://");
                if (posimg>0)
                    urlImg= urlImg.substring(posimg);
            }
        }
		this.urlImg = urlImg;
	}

	public String getImgName(){
        String imgName=null;
        String ext =".jpg";
        // The extension defaults to ".jpg" unless the last path segment is recognised as an image;
        // a query string stays inside that segment.
        if(urlImg!=null && urlImg.contains("/")){
            String file =urlImg.substring(urlImg.lastIndexOf("/")+1);
            // si l'extension est dans la liste => ok
            if (StructDataMessage.isImage(file))
                ext ="."+ FilenameUtils.getExtension(file);
        }

        // The name is the id plus the extension, or the date in milliseconds if there is no id. It
        // is null when no id can be built and there is no date.
        if (this.getIdRss()!=null)
            imgName=getIdRss()+ext;
        else if  (this.pubDate!=null)
            imgName = pubDate.getTime()+ext;

	    return imgName;
    }

    public String getPathImage(String path){
        String pathImgWithName=null;
        if (getImgName()!=null)
            pathImgWithName=path+getImgName();

        return pathImgWithName;
    }

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	/**
     * date citation à afficher d'un item
	 * @param locale locale
	 * @param context context
     * @return date mise à jour
     */
    public String getDateShow(Locale locale, Context context){
        String stringDate = "";
		// format court si la date est de l'année en cours
		if (this.pubDate != null) {
			// The year is left out for dates in the current year, using the short format resource.
			if (GestionDate.isSameYear(this.pubDate.getTime(), GestionDate.getTimeToday()))
				stringDate = GestionDate.getDateFormat(this.pubDate.getTime(), context.getString(R.string.format_date_show_2_short), locale);
			else
				stringDate = GestionDate.getDateFormat(this.pubDate.getTime(), context.getString(R.string.format_date_show_2), locale);
		}
		return stringDate;
	}

	public StructInfoRss getParent() {
		return parent;
	}

	public void setParent(StructInfoRss parent) {
		this.parent = parent;
	}


	@Override
	public int compareTo(StructInfoItemRss o) {
		// Newest first. An item whose own date is null reports itself as smaller than a dated
		// item, and two items without dates compare as equal.
		int cmp;
		if (this.pubDate==null)
			cmp = o.pubDate==null?0:-1;
		else
			cmp = o.pubDate==null?1: Long.compare(o.pubDate.getTime(), this.pubDate.getTime());
		return cmp;
	}
}
