/*
 * Holds one web bookmark or folder: its URL and label, a domain taken from the URL, database ids,
 * a sort order, lock, open-mode and dynamic-parameter modes, and an icon loaded on demand. A null
 * or empty URL marks the entry as a folder, which changes how equality, the icon file name and
 * domain updates behave. The three modes share one packed int: lock in the low two bits, dynamic
 * params in bits 2–3 and app-open in bits 4–5, each decoded by its enum's static lookup. Icon
 * paths are built on a cache directory that is resolved once per instance and kept in
 * pathIconBase.
 */
package com.bratator.utils.FavorisWeb;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.webkit.URLUtil;

import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionString;
import com.bratator.utils.Storage.ManageDisk;

import java.io.File;

public class StructFavoriWeb implements Comparable<StructFavoriWeb>{

    public static String	 DATA_BASE_NAME 		= "Favoris_";
    public  	static String	 ICON_FILE 				= "icon.png";
    public      static final String  FOLDER_ICONS           = "icons/";
    public      static final String  FOLDER_INFOS           = "facilotab/";
    public      static final String  FOLDER_WEB             = "web/";

    public static final String SEPARATEUR_FAVORI_WEB = "[FAV_LBL]";

    /**
     * Selects bits 4–5, where the masked value is 16 or 32; MASK_APP_OPEN_REMOVE keeps only bits
     * 0–3, so ANDing with it clears the app-open bits.
     */
    public static final int MASK_APP_OPEN = 0x30;	//0011 0000
    public static final int MASK_APP_OPEN_REMOVE = 0xf;	//0000 1111
    private static final int MASK_TYPE_LOCK = 0x03; //0000 0011
    private static final int MASK_DINAMIC_PARAMS = 0xC; //0000 1100

    /**
     * Favoris
     */
    private String url;
    /**
     * May stay null or empty; getLibelle then falls back to domaine.
     */
    private String libelle = null;
    private String domaine = "";
    private Drawable icon = null;
    /**
     * Filled on first use by getPathIcon or removeIconIfNeeded, unless setPathIconBase supplies it
     * first.
     */
    private String pathIconBase = null;
    private long date_edit = 0;
    private long idWeb = 0;
    private long idParent = 0;
    private int ordre = 0;
    private boolean isActif = true;
    private TLockUrl typeLock = TLockUrl.tluUnlock;
    private TAppOpen openApp = TAppOpen.tdpDefault;
    private TDynamicParams dynamicParams = TDynamicParams.tdpNull;
    private long   tsLastClick      = 0;
    private int    typeImage        = 0;

    /**
     * Set only by the setters below when the value really changes, and never cleared in this
     * class.
     */
    private boolean needSaveLastClick = false;
    private boolean needSaveTypeImage = false;

    private StructFavoriWeb swfParent = null;

    /**
     * copy() already takes idWeb, and it takes neither isActif, dynamicParams, tsLastClick,
     * typeImage nor the save flags, so these keep their defaults in the new object.
     */
    public StructFavoriWeb(StructFavoriWeb swf){
        idWeb = swf.idWeb;
        copy(swf);
    }
    /**
     * The domain is derived only for http and https URLs; any other scheme leaves domaine as "".
     */
    public StructFavoriWeb(String url, String libelle){
        super();
        this.url = url;
        this.libelle = libelle;
        if(url != null && url.length() > 0){
            if (URLUtil.isHttpUrl(this.url) || URLUtil.isHttpsUrl(this.url)) {
                domaine = GestionString.getDomaine(this.url);
            }
        }
    }

    @Override
    public boolean equals(Object o){
        if(o == null){
            return false;
        }

        if(!StructFavoriWeb.class.isAssignableFrom(o.getClass())) {
            return false;
        }

        final StructFavoriWeb other = (StructFavoriWeb) o;

        if(idWeb == other.idWeb) {
            if (idWeb != 0){
                return true;
            }
        }

        if((idWeb != 0) && (other.idWeb != 0)) {
            return false;
        }

        if(isFolder() && other.isFolder()) {
            if((idParent == other.idParent) && (libelle.equalsIgnoreCase(other.libelle))) {
                return true;
            }
        }

        return ((url != null) && (other.url != null) && (url.length() > 0)) && (
                (url.equalsIgnoreCase(other.url)) || (url.equalsIgnoreCase(other.url + "/")) || ((url+"/").equalsIgnoreCase(other.url)));
    }

    public void copy(StructFavoriWeb swf){
        url = swf.url;
        libelle = swf.libelle;
        icon = swf.icon;
        pathIconBase = swf.pathIconBase;
        date_edit = swf.date_edit;
        idParent = swf.idParent;
        idWeb = swf.idWeb;
        ordre = swf.ordre;
        domaine = swf.domaine;
        typeLock = swf.typeLock;
        openApp = swf.openApp;
        swfParent = swf.swfParent;
    }

    /**
     * Reads only the low two bits: for example 0x12 & 0x03 = 2 gives tluLock, which returns true.
     */
    public static boolean isLocked(int typeLock){
        return TLockUrl.getTypeLock(typeLock) != TLockUrl.tluUnlock;
    }

    public String getUrl(){
        return url;
    }

    /**
     * Null becomes "", which turns the entry into a folder and leaves the old domaine in place.
     * Unlike the constructor, it computes the domain for any non-empty URL, whatever its scheme.
     */
    public void setUrl(String url){
        this.url = (url == null?"":url);

        if(!isFolder()){
            domaine = GestionString.getDomaine(this.url);
        }
    }

    public String getDomaine(){
        return domaine;
    }

    public long getDate_edit() {
        return date_edit;
    }

    public void setDate_edit(long date_edit) {
        this.date_edit = date_edit;
    }

    public long getIdParent() {
        return idParent;
    }

    public void setIdParent(long idParent) {
        this.idParent = idParent;
    }

    public long getIdWeb() {
        return idWeb;
    }

    public void setIdWeb(long idWeb) {
        this.idWeb = idWeb;
    }

    public int getOrdre() {
        return ordre;
    }

    public void setOrdre(int ordre) {
        this.ordre = ordre;
    }

    /**
     * Joins the raw url and libelle with the separator; this is the per-line form that
     * TransitionTextToBdd splits.
     */
    public String getSaveValue(){
        return url+SEPARATEUR_FAVORI_WEB+libelle;
    }

    public void setLibelle(String libelle){
        this.libelle = libelle;
    }

    public String getLibelle(){
        if(libelle == null || libelle.length() == 0){
            return domaine;
        }
        return libelle;
    }

    public boolean isFolder(){
        return ((url == null) || (url.equals("")));
    }

    public StructFavoriWeb getParent() {
        return swfParent;
    }

    /**
     * Replaces the argument with a copy, so later changes to the caller's object do not reach this
     * one. idParent is taken from the parent only while it is still 0.
     */
    public void setParent(StructFavoriWeb swfParent) {
        if (swfParent != null) {
            // Keep a copy of the parent
            swfParent = new StructFavoriWeb(swfParent);
        }

        this.swfParent = swfParent;

        if(idParent == 0 && swfParent != null){
            idParent = swfParent.idWeb;
        }
    }

    /**
     * Loads the icon from getPathIcon on first call. If the file is missing or cannot be decoded,
     * icon stays null and the next call tries again.
     */
    public Drawable getIcon(Context context){
        try{
            if(icon == null){
                icon = BitmapDrawable.createFromPath(getPathIcon(context));
            }
        }catch(Exception ex){
            GestionLog.logError("error StructFavoriWeb.getIcon : " + ex.getMessage());
        }
        return icon;
    }

    public String getPathIcon(Context context){
        return getPathIcon("", context);
    }
    
    /**
     * Folders and request-mode entries use an id-named file, such as base + "s_" + "42_icon.png"
     * for idWeb 42 and prefix "s_". Other entries share one file per domain, base +
     * "example.com/icon.png", where the prefix is ignored.
     */
    public String getPathIcon(String prefix, Context context){

        if(pathIconBase == null){
            pathIconBase = getPathBaseIcons(context);
        }

        if((openApp == TAppOpen.tdpRequest) || isFolder()){
            return pathIconBase + prefix + idWeb +"_" + ICON_FILE;
        }else{
            return pathIconBase + domaine + "/" + ICON_FILE;
        }
    }

    public void setPathIconBase(String newPath){
        pathIconBase = newPath;
    }

    /**
     * Uses the same naming as getPathIcon, but with the caller's prefix in place of the cache
     * directory.
     */
    public String getDrawblePath(String prefix){
        if((openApp == TAppOpen.tdpRequest) || isFolder()){
            return prefix + idWeb +"_" + ICON_FILE;
        }else{
            return prefix + domaine + "/" + ICON_FILE;
        }
    }

    /**
     * Acts only when canLoadIcon is false, that is for folders and request-mode entries, and
     * deletes their id-named file; the result of delete is ignored.
     */
    public void removeIconIfNeeded(Context context){
        if(!canLoadIcon()){
            if(pathIconBase == null){
                pathIconBase = getPathBaseIcons(context);
            }

            File fileIcon = new File(pathIconBase + idWeb +"_" + ICON_FILE);
            fileIcon.delete();
        }
    }

    /**
     * True exactly when getPathIcon picks the per-domain file.
     */
    public boolean canLoadIcon(){
        return (openApp != TAppOpen.tdpRequest) && !isFolder();
    }

    public boolean isActif() {
        return isActif;
    }

    public void setActif(boolean actif) {
        isActif = actif;
    }

    public TLockUrl getTypeLock(){
        return  typeLock;
    }

    public void setTypeLock(TLockUrl typeLock){
        this.typeLock = typeLock;
    }

    public boolean isLocked() {
        return typeLock != TLockUrl.tluUnlock;
    }

    public boolean isOpenChrome(){
        return openApp == TAppOpen.tdpChrome;
    }

    public void setAppOpen(TAppOpen appOpen) {
        openApp = appOpen;
    }

    public TAppOpen getOpenApp(){
        return openApp;
    }

    public TDynamicParams getDynamicParams(){
        return dynamicParams;
    }

    public void setDynamicParams(TDynamicParams params){
        dynamicParams = params;
    }

    public long getTsLastClick() {
        return tsLastClick;
    }

    public void setTsLastClick(long ts) {
        setTsLastClick(ts, true);
    }

    /**
     * The flag changes only together with a real value change, so repeating the current timestamp
     * leaves needSaveLastClick as it was, even with needSave false.
     */
    public void setTsLastClick(long ts, boolean needSave){
        if(tsLastClick != ts){
            tsLastClick = ts;
            needSaveLastClick = needSave;
        }
    }

    public int getTypeImage() {
        return typeImage;
    }

    public void setTypeImage(int typeImage) {
        setTypeImage(typeImage, true);
    }

    public void setTypeImage(int typeImage, boolean needSave){
        if(this.typeImage != typeImage){
            this.typeImage = typeImage;
            this.needSaveTypeImage = needSave;
        }
    }

    public boolean isNeedSaveLastClick(){
        return needSaveLastClick;
    }

    public boolean isNeedSaveTypeImage(){
        return needSaveTypeImage;
    }

    /**
     * Orders by ordre alone, so two entries with the same ordre compare as 0.
     */
    public int compareTo(StructFavoriWeb swf){
        if(getOrdre() > swf.getOrdre()){
            return 1;
        }else if(getOrdre() < swf.getOrdre()){
            return -1;
        }

        return 0;
    }

    /**
     * Each value is the masked bit pattern of the low two bits; declaration order differs from
     * these values, so toInt, not ordinal(), gives the stored form.
     */
    public enum TLockUrl{
        tluUnlock(0),
        tluLock(2),
        tluLockDefault(1),
        tluSoonLock(3);

        private int value;

        TLockUrl(int value){
            this.value = value;
        }

        public int toInt() {
            return value;
        }

        public static TLockUrl getTypeLock(int typeLock){
            TLockUrl typeTemp = TLockUrl.tluUnlock;

            // All other bits are ignored: 0x21 & 0x03 = 1 gives tluLockDefault.
            switch(typeLock & StructFavoriWeb.MASK_TYPE_LOCK) {
                case 1:
                    typeTemp = TLockUrl.tluLockDefault;
                    break;
                case 2:
                    typeTemp = TLockUrl.tluLock;
                    break;
                case 3:
                    typeTemp = TLockUrl.tluSoonLock;
                    break;
                case 0:
                default:
                    break;
            }

            return typeTemp;
        }
    }

    /**
     * Only 4 (bit 2) has a value of its own; masked results of 8 or 12 fall to default and give
     * tdpNull.
     */
    public enum TDynamicParams{
        tdpNull(0),
        tdpParamsFBase(4);

        private int value;

        TDynamicParams(int value){
            this.value = value;
        }

        public int toInt() {
            return value;
        }

        public static TDynamicParams getTypeDynamicParams(int typeParams){
            TDynamicParams paramsTemp = TDynamicParams.tdpNull;

            switch(typeParams & StructFavoriWeb.MASK_DINAMIC_PARAMS) {
                case 4:
                    paramsTemp = TDynamicParams.tdpParamsFBase;
                    break;
                case 0:
                default:
                    break;
            }

            return paramsTemp;
        }
    }

    public enum TAppOpen{
        tdpDefault(0),
        tdpChrome(16),
        tdpRequest(32);

        private int value;

        TAppOpen(int value){
            this.value = value;
        }

        public int toInt() {
            return value;
        }

        /**
         * The argument is the whole packed int: 0x31 & 0x30 = 0x30 (48) matches no case and
         * returns tdpDefault.
         */
        public static TAppOpen getTypeAppOpen(int typeLock){
            TAppOpen typeTemp = TAppOpen.tdpDefault;

            switch(typeLock & StructFavoriWeb.MASK_APP_OPEN) {
                case 16:
                    typeTemp = TAppOpen.tdpChrome;
                    break;
                case 32:
                    typeTemp = TAppOpen.tdpRequest;
                    break;
                case 0:
                default:
                    break;
            }

            return typeTemp;
        }
    }

    /**
     * Resolves the web/icons/ folder in the cache area through ManageDisk; every icon path here is
     * built on it.
     */
    public static String getPathBaseIcons(Context context){
        return ManageDisk.getPathFile(context, null, FOLDER_WEB+FOLDER_ICONS, ManageDisk.TFolder.tfCache);
    }

    /**
     * Gives the same path as the id-named branch of getPathIcon with no prefix, without needing an
     * instance.
     */
    public static String getPathIconId(long idFavori, Context context){
        return getPathBaseIcons(context) + idFavori +"_" + ICON_FILE;
    }

    /**
     * True whenever bit 2 or bit 3 is set, including 8 and 12, which getTypeDynamicParams maps to
     * tdpNull.
     */
    public static boolean isTypeDinamicParams(int typeParams){
        return (typeParams & StructFavoriWeb.MASK_DINAMIC_PARAMS) > 0;
    }
}
