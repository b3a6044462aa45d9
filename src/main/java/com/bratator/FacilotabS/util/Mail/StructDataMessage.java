/*
 * Models one stored attachment or gallery file belonging to a mail account: its identifiers, file
 * name, MIME type, image size and rotation, flags and optional in-memory bytes. Both constructors
 * resolve a cache folder and two gallery folders through ManageDisk. getPathImg probes those
 * folders to locate the file, and the miniature path is derived from that result. Size, rotation
 * and MIME type are filled lazily the first time a getter needs them. getDrawble turns the bytes
 * or the file into a Drawable and caches thumbnails for large images and videos.
 */
package com.bratator.FacilotabS.util.Mail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.webkit.MimeTypeMap;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.gestionViews.ManagerInterface;
import com.bratator.FacilotabS.util.StructFacilotab;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionImage;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionString;
import com.bratator.utils.Storage.ManageDisk;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

public class StructDataMessage {
    /**
     * Reload state stored as an int. getTReload maps 1 to 4 back to their constants and any other
     * value, including 0 or negatives, to trnull, so toInt and getTReload round-trip.
     */
    public enum TReload {
        trnull(0),
        trReload(1),
        trNotExistMsg(2),
        trNotExistData(3),
        trReloadAuto(4);
        private int _valeur = 0;
        TReload(int valeur){
            this._valeur = valeur;
        }
        public int toInt(){
            return this._valeur;
        }
        public static TReload getTReload(int valeur){
            TReload res = TReload.trnull;
            switch (valeur){
                case 1:{
                    res = trReload;
                    break;
                }
                case 2:{
                    res = trNotExistMsg;
                    break;
                }
                case 3:{
                    res = trNotExistData;
                    break;
                }
                case 4:{
                    res = trReloadAuto;
                    break;
                }
            }
            return res;
        }
    }
    private long IdData = 0;
    private String FileName;
    private String UID = "0";
    private String ContentType = null;
    private long IdAccount;
    private String MailBox;
    private Date date;
    /**
     * A value of -1 marks width, height or rotation as not yet known, and the matching getter
     * computes it on its first call.
     */
    private int Width = -1;
    private int Height = -1;
    private int rotation = -1;
    /**
     * Raw file bytes held in memory. When non-null they take priority over the disk file, both for
     * size detection and for drawing.
     */
    private byte[] isContent = null;
    private boolean IsFavorite = true;
    private boolean IsSelected = false;
    private boolean IsDeleted = false;
    private TReload FlagReload = TReload.trnull;
    private long priority = 0;
    private int nbRetry = 0;
    private String TypeSource = "com.bratator.FacilotabS.market";
    /**
     * Index 0 and index 1 are the two gallery folders, and getPathImg probes them in that order.
     */
    private String[] pathsImgBase = null;
    private String pathImgMinBase = null;
    /**
     * Account segment inserted into every path built under a gallery base folder.
     */
    private String mailNorm = null;
    /**
     * Suffix placed in every cache file name built by getPathImgMiniatureFromPath.
     */
    public static final String MINIATURE = "_miniature";
    private Context ctx;
    /**
     * Each list starts and ends with ';', so a lookup of ';.ext;' matches whole extensions only:
     * ';.doc;' is not found inside ';.docx;'.
     */
    private static final String EXT_VIDEO_LIST = ";.mp4;.mov;.flv;.3gpp;.3gp;";
    private static final String EXT_IMG_LIST = ";.jpg;.jpeg;.png;.bmp;.pjpeg;";
    private static final String EXT_INVALID = ";.apk;.log;";
    private static final String EXT_TXT_LIST = ";.txt;";
    private static final String EXT_PDF_LIST = ";.pdf;";
    private static final String EXT_DOC_LIST = ";.doc;.docx;.xml;.odt;";
    private static final String EXT_SLIDE_LIST = ";.pps;";
    private static final String EXT_TABLEUR_LIST = ";.xls;.xlsx;";
    private static final String EXT_MUSIC_LIST = ";.mp3;.m4a;";
    /**
     * Concatenation leaves adjacent ';;' separators, which is harmless because every lookup
     * includes both delimiters.
     */
    private static final String EXT_VALID = EXT_IMG_LIST + EXT_VIDEO_LIST + EXT_TXT_LIST + EXT_DOC_LIST + EXT_PDF_LIST + EXT_MUSIC_LIST + EXT_TABLEUR_LIST + EXT_SLIDE_LIST;
    private static final String EXT_DOC_TEXT_LIST = EXT_TXT_LIST + EXT_DOC_LIST ;
    /**
     * kk is the hour of day from 1 to 24, so midnight is printed as 24.
     */
    public static final String FORMAT_DATE_BASE = "yyyy-MM-dd kk:mm:ss:SSS";
    public static final int HEIGHT_MINIATURE = 400;
    public static final int WIDTH_MINIATURE = 400;

    /**
     * Copies the descriptive fields of msg but rebuilds the folder paths from c. isContent,
     * rotation and FlagReload are not copied and keep their defaults, so rotation is read again
     * from the file when asked.
     */
    public StructDataMessage(StructDataMessage msg, Context c){
        this.pathImgMinBase = ManageDisk.getPathFile(c, null, null, ManageDisk.TFolder.tfCache);
        this.pathsImgBase = new String[2];
        this.pathsImgBase[0] = ManageDisk.getPathFile(c, null, null, ManageDisk.TFolder.tfGalery);
        this.pathsImgBase[1] = ManageDisk.getPathFile(c, null, null, ManageDisk.TFolder.tfGaleryF);

        this.IdData = msg.IdData;
        this.FileName = msg.FileName;
        this.UID = msg.UID;
        this.ContentType = msg.ContentType;
        this.IdAccount = msg.IdAccount;
        this.MailBox = msg.MailBox;
        this.date = msg.date;
        this.Width = msg.Width;
        this.Height = msg.Height;
        this.IsFavorite = msg.IsFavorite;
        this.IsSelected = msg.IsSelected;
        this.IsDeleted = msg.IsDeleted;
        this.mailNorm = msg.mailNorm;
        this.priority = msg.priority;
        this.nbRetry = msg.nbRetry;
        this.ctx = c;
        this.TypeSource = msg.TypeSource;

    }
    /**
     * mailAccount becomes the account path segment. UID stays "0", so the object counts as not
     * coming from a message until setUID is called.
     */
    public StructDataMessage(String mailAccount, Context c){
        this.pathImgMinBase = ManageDisk.getPathFile(c, null, null, ManageDisk.TFolder.tfCache);
        this.pathsImgBase = new String[2];
        this.pathsImgBase[0] = ManageDisk.getPathFile(c, null, null, ManageDisk.TFolder.tfGalery);
        this.pathsImgBase[1] = ManageDisk.getPathFile(c, null, null, ManageDisk.TFolder.tfGaleryF);
        this.mailNorm = mailAccount;
        this.ctx = c;
    }

    public TReload getFlagReload() {
        return FlagReload;
    }

    public void setFlagReload(TReload flagReload) {
        FlagReload = flagReload;
    }

    public long getPriority() {
        return priority;
    }

    public void setPriority(long priority) {
        this.priority = priority;
    }

    public int getNbRetry() {
        return nbRetry;
    }

    public void setNbRetry(int nbRetry) {
        this.nbRetry = nbRetry;
    }

    public void setTypeSource(String typeSource) {
        TypeSource = typeSource;
    }

    public String getTypeSource() {
        return TypeSource;
    }

    public boolean isDeleted() {
        return IsDeleted;
    }

    public void setDeleted(boolean deleted) {
        IsDeleted = deleted;
    }

    public void setIdData(long idData){
        this.IdData = idData;
    }

    public long getIdData(){return this.IdData;}

    /**
     * Re-runs the extension check, so if ContentType is already known the name may gain a suffix
     * here.
     */
    public void setFileName(String fileName){
        this.FileName = fileName;
        controleValidExtension();
    }

    public String getFileName(){
        return this.FileName;
    }

    public void setUID(String UID){
        this.UID = UID;
    }

    public String getUID(){
        return this.UID;
    }

    /**
     * Long.valueOf throws NumberFormatException when UID is null or not a decimal number.
     */
    public long getUIDLong(){
        return Long.valueOf(this.UID);
    }
    /**
     * Stored lower-cased so that the later contains("image") and contains("video") tests and the
     * MIME map lookup all see one form.
     */
    public void setContentType(String ContentType){
        if (ContentType != null) {
            this.ContentType = ContentType.toLowerCase();
            controleValidExtension();
        } else
            this.ContentType = null;
    }
    /**
     * Appends the extension derived from the MIME type only when both name and type are set, the
     * type maps to an extension, and the name's last segment is neither that extension nor any
     * extension Android knows. Example: "scan" with application/pdf has no known extension, so it
     * becomes "scan.pdf"; "photo.png" is left as is because png is known.
     */
    private void controleValidExtension(){
        if (FileName != null && ContentType != null) {
            //取最后. 文件后缀名
            String x_ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(ContentType);
            if (x_ext != null) {
                // Pattern.quote is needed because split takes a regex, and a bare "." would match
                // every character. A name without a dot yields the whole name as currentExt.
                String[] baseA = this.FileName.split(Pattern.quote("."));
                String currentExt = baseA[baseA.length - 1].toLowerCase();
                String x_mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(currentExt);
                if (!x_ext.equals(currentExt) && x_mime == null)
                    this.FileName += "." + x_ext;
            }
        }
    }
    /**
     * When the type is unknown, it is guessed from the resolved path through the JDK file-name
     * map, but only if that file exists. The guess goes through setContentType, so it can also
     * extend FileName. The result is null when nothing is found.
     */
    public String getContentType(){
        if (this.ContentType == null) {
            File file = new File(getPathImg(this.mailNorm));
            if (file.exists())
                setContentType(URLConnection.getFileNameMap().getContentTypeFor(getPathImg(this.mailNorm)));
        }
        return this.ContentType;
    }

    public void setIdAccount(long IdAccount){
        this.IdAccount = IdAccount;
    }

    public long getIdAccount(){
        return this.IdAccount;
    }

    public void setMailBox(String MailBox){
        this.MailBox = MailBox;
    }

    public String getMailBox(){
        return this.MailBox;
    }

    public void setDate(Date date){
        this.date = date;
    }

    public Date getDate(){
        return this.date;
    }

    public void setWidth(int Width){
        this.Width = Width;
    }

    /**
     * A stored -1 triggers refreshInfoImg. If that probe fails the value stays -1, and the probe
     * runs again on every call.
     */
    public int getWidth(){
        if (this.Width == -1){
            refreshInfoImg();
        }
        return this.Width;
    }

    public void setHeight(int Height){
        this.Height = Height;
    }

    public int getHeight(){
        if (this.Height == -1){
            refreshInfoImg();
        }
        return this.Height;
    }
    /**
     * True on any one of three tests: an image extension, known positive dimensions, or a MIME
     * type containing "image". A null name is replaced by "ZZZ", which matches no list. The
     * dimension test may read the file, so the first call can be costly.
     */
    public boolean isImage(){
        return (";.jpg;.jpeg;.png;.bmp;.pjpeg;".contains(";" + ( FileName != null ? ("." + FilenameUtils.getExtension(FileName)).toLowerCase() : "ZZZ") + ";")) ||
                (getWidth() > 0 && getHeight() > 0)||
                (getContentType() != null && getContentType().contains("image"));
    }
    public boolean isVideo(){
        return (EXT_VIDEO_LIST.contains(";" + ( FileName != null ? ("." + FilenameUtils.getExtension(FileName)).toLowerCase() : "ZZZ") + ";")) ||
                (getContentType() != null && getContentType().contains("video"));
    }

    public boolean isPDF(){
        return (EXT_PDF_LIST.contains(";" + ( FileName != null ? ("." + FilenameUtils.getExtension(FileName)).toLowerCase() : "ZZZ") + ";"));
    }

    public boolean isDocText(){
        return (EXT_DOC_TEXT_LIST.contains(";" + ( FileName != null ? ("." + FilenameUtils.getExtension(FileName)).toLowerCase() : "ZZZ") + ";"));
    }

    public boolean isDoc(){
        return (EXT_DOC_LIST.contains(";" + ( FileName != null ? ("." + FilenameUtils.getExtension(FileName)).toLowerCase() : "ZZZ") + ";"));
    }

    public boolean isSlide(){
        return (EXT_SLIDE_LIST.contains(";" + ( FileName != null ? ("." + FilenameUtils.getExtension(FileName)).toLowerCase() : "ZZZ") + ";"));
    }

    public boolean isSheet(){
        return (EXT_TABLEUR_LIST.contains(";" + ( FileName != null ? ("." + FilenameUtils.getExtension(FileName)).toLowerCase() : "ZZZ") + ";"));
    }

    public boolean isText(){
        return EXT_TXT_LIST.contains(";" + ( "." + FilenameUtils.getExtension(FileName)).toLowerCase() + ";");
    }

    public boolean isMusic(){
        return (EXT_MUSIC_LIST.contains(";" + ( FileName != null ? ("." + FilenameUtils.getExtension(FileName)).toLowerCase() : "ZZZ") + ";"));
    }

    public boolean isDocValid(){
        return ( EXT_VALID.contains(";" + ( FileName != null ? ("." + FilenameUtils.getExtension(FileName)).toLowerCase() : "ZZZ") + ";") );
    }

    /**
     * These static forms test only the extension of path, with no MIME or size fallback. A path
     * without an extension gives ";.;", which matches no list.
     */
    public static boolean isImage(String path){
        return ";.jpg;.jpeg;.png;.bmp;.pjpeg;".contains(";" + ( "." + FilenameUtils.getExtension(path)).toLowerCase() + ";");
    }

    public static boolean isVideo(String path){
        return EXT_VIDEO_LIST.contains(";" + ( "." + FilenameUtils.getExtension(path)).toLowerCase() + ";");
    }

    public static boolean isPDF(String path){
        return EXT_PDF_LIST.contains(";" + ( "." + FilenameUtils.getExtension(path)).toLowerCase() + ";");
    }

    public static boolean isDocText(String path){
        return EXT_DOC_TEXT_LIST.contains(";" + ( "." + FilenameUtils.getExtension(path)).toLowerCase() + ";");
    }

    public static boolean isDoc(String path){
        return EXT_DOC_LIST.contains(";" + ( "." + FilenameUtils.getExtension(path)).toLowerCase() + ";");
    }

    public static boolean isSlide(String path){
        return  (EXT_SLIDE_LIST.contains(";" + ( "." + FilenameUtils.getExtension(path)).toLowerCase() + ";"));
    }

    public static boolean isSheet(String path){
        return  (";.xls;.xlsx;".contains(";" + ( "." + FilenameUtils.getExtension(path)).toLowerCase() + ";"));
    }

    public static boolean isText(String path){
        return EXT_TXT_LIST.contains(";" + ( "." + FilenameUtils.getExtension(path)).toLowerCase() + ";");
    }

    public static boolean isMusic(String path){
        return EXT_MUSIC_LIST.contains(";" + ( "." + FilenameUtils.getExtension(path)).toLowerCase() + ";");
    }

    public static boolean isDocValid(String path){
        return EXT_VALID.contains(";" + ( "." + FilenameUtils.getExtension(path)).toLowerCase() + ";");
    }

    /**
     * Counts as invalid a listed extension, an extension shorter than two characters (ext includes
     * the dot, hence < 3), or a path that is only a dot plus extension. Examples: "notes" gives
     * "." and is invalid, "a.c" gives ".c" and is invalid, ".txt" equals its own ext and is
     * invalid, while "x.txt" is valid.
     */
    public static boolean isDocInvalid(String path){
        String ext = "." + FilenameUtils.getExtension(path);
        return ( EXT_INVALID.contains(";" + ext.toLowerCase() + ";") ) || (ext.length() < 3)
                || path.equals(ext);
    }

    public String getMailNorm() {
        return mailNorm;
    }

    public void setMailNorm(String mailNorm) {
        this.mailNorm = mailNorm;
    }

    /**
     * Reads size, rotation and type from the bytes if they are held, otherwise from the gallery
     * file. Any rotation other than 0 or 180 swaps the sides so they describe the upright image:
     * 4000x3000 at rotation 90 gives Width 3000 and Height 4000. On success ContentType is written
     * directly, which skips the extension check in setContentType.
     */
    private void refreshInfoImg(){
        GestionImage.InfoImg InfoImg = new GestionImage.InfoImg();
        boolean res = false;
        if (this.isContent != null)
            res = GestionImage.getInfoImg(isContent, InfoImg);
        else if (this.pathsImgBase != null && this.mailNorm != null) {
            File imgTmp = new File(getPathImg(this.pathsImgBase, this.mailNorm));
            if (imgTmp.exists())
                res = GestionImage.getInfoImg(imgTmp.getPath(), InfoImg);
        }

        if (res) {
            this.Width = ((InfoImg.rotation == 0) || (InfoImg.rotation == 180)) ? InfoImg.width : InfoImg.height;
            this.Height = ((InfoImg.rotation == 0) || (InfoImg.rotation == 180)) ? InfoImg.height : InfoImg.width;
            this.ContentType = InfoImg.contentType;
        }
    }

    public void setIsFavorite(boolean IsFavorite){
        this.IsFavorite = IsFavorite;
    }

    public boolean isFavorite(){
        return this.IsFavorite;
    }

    public void setIsSelected(boolean IsSelected){
        this.IsSelected = IsSelected;
    }

    public boolean isSelected(){
        return this.IsSelected;
    }

    /**
     * Returns false and leaves date unchanged when the pattern is invalid or the text does not
     * parse. The error is logged, not thrown.
     */
    public boolean setDate(String dateStr, String format){
        boolean res = false;
        try {
            SimpleDateFormat formateur = new SimpleDateFormat(format);
            this.date = formateur.parse(dateStr);
            res = true;
        } catch (Exception e){
            GestionLog.logError("Error StructMessage.setDate : " + e.getMessage());
        }
        return res;
    }

    /**
     * date must be set beforehand, because a null date throws here.
     */
    public String getDateStr(){
        return GestionDate.getDateFormat(this.date.getTime(),FORMAT_DATE_BASE);
    }

    public void setContent(byte[] content){
        this.isContent = content;
    }

    public byte[] getContent(){
        return isContent;
    }

    /**
     * Picks a source in this order: in-memory bytes are decoded directly; otherwise an image file
     * is loaded at full size or as a miniature, and a video file gives a cached thumbnail. Any
     * other file type, and any error including OutOfMemoryError, returns null.
     */
    public Drawable getDrawble(boolean isMiniature){
        Drawable res = null;
        try {
            if (this.isContent == null) {
                if (isImage()) {
                    Drawable tmp = null;
                    // The miniature is used only when one side exceeds 400: an 800x300 image uses
                    // it, while a 400x400 image loads the original. The cache file is created
                    // once; if that fails, a thumbnail is built in memory instead.
                    if (isMiniature && (getWidth() > WIDTH_MINIATURE || getHeight() > HEIGHT_MINIATURE)) {
                        File imgMin = new File(getPathImgMiniature(this.mailNorm));
                        if (!imgMin.exists())
                            GestionImage.createMiniature(getPathImg(this.mailNorm), imgMin.getPath(), WIDTH_MINIATURE, HEIGHT_MINIATURE);
                        if (imgMin.exists())
                            tmp = Drawable.createFromPath(imgMin.getPath());
                        else
                            tmp = GestionImage.getMiniature(getPathImg(this.mailNorm),
                                    WIDTH_MINIATURE, HEIGHT_MINIATURE);
                    } else
                        tmp = Drawable.createFromPath(getPathImg(this.mailNorm));

                    // Below Android P the drawable is rotated by getRotation; from P onward it is
                    // returned unrotated.
                    if (tmp != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
                        res = GestionImage.rotate(tmp, getRotation());
                    else
                        res = tmp;
                } else if (isVideo()) {
                    File imgMin = new File(getPathImgMiniature(this.mailNorm));
                    Drawable tmp = null;
                    // The thumbnail is a video frame merged with a themed icon and saved as JPEG
                    // at quality 70, so later calls only read the file.
                    if (!imgMin.exists()) {
                        // build the thumbnail from the video and cache it on disk
                        tmp = GestionImage.getImageFromVideo(getPathImg(this.mailNorm), null);
                        if (tmp != null) {
                            tmp = GestionImage.fusion(tmp, ManagerInterface.getDrawableFromAttrId(R.attr.btn_video_pink, this.ctx), true);
                            if (tmp != null) {
                                BitmapDrawable bmpD = (BitmapDrawable) tmp;
                                FileOutputStream outputStream = new FileOutputStream(imgMin);
                                bmpD.getBitmap().compress(Bitmap.CompressFormat.JPEG, 70, outputStream);
                                outputStream.close();
                            }
                        }
                    }
                    // Reached when the thumbnail already existed or could not be built; in the
                    // second case imgMin usually does not exist and the result stays null.
                    if (tmp == null && imgMin.exists())
                        tmp = Drawable.createFromPath(imgMin.getPath());
                    res = tmp;
                }
            } else {
                // Held bytes take priority over any file, and isImage is not consulted on this
                // branch.
                res = new BitmapDrawable(BitmapFactory.decodeByteArray(isContent, 0, isContent.length));
            }
        } catch (OutOfMemoryError e){
            GestionLog.logError("Error StructDataMessage.getDrawable OutOfMemoryError: " + e.getMessage());
        } catch (Exception e){
            GestionLog.logError("error StructDataMessage.getDrawable : " + e.getMessage());

        }
        return res;
    }

    public String getPathImg(){
        return getPathImg(this.pathsImgBase, this.mailNorm);
    }
    public String getPathImg(String mailNormalise){
        return getPathImg(this.pathsImgBase, mailNormalise);
    }
    /**
     * Probes candidates under each base folder and returns the first one that exists. Otherwise it
     * returns the last candidate tried, or null for an empty array, so callers check existence
     * themselves. Message files (UID not "0") use the basename of FileName. With base "/g/",
     * account "acc", mailbox "INBOX", UID "12" and "a.jpg", it tries /g/acc/INBOX/12/a.jpg,
     * /g/acc/INBOX/a.jpg, INBOX/a.jpg, a.jpg and the first path again, then moves to the next
     * base. Relative candidates resolve against the working directory.
     */
    public String getPathImg(String[] pathsBase, String mailNormalise){
        String res = null;
        String FileName = isImgFromMsg() ? FilenameUtils.getName(this.FileName) : this.FileName;
        for (String currentPath : pathsBase) {
            String tmpMailBox = ((MailBox != null && MailBox.length() > 0)?MailBox + "/":"");
            if (UID != null && UID.length() > 0 && !UID.equals("0")) {
                res = currentPath + mailNormalise + "/" + tmpMailBox + UID + "/" + FileName;
                if (new File(res).exists())
                    break;
                res = currentPath + mailNormalise + "/" + tmpMailBox + FileName;
            } else
                res = currentPath + tmpMailBox + FileName;
            if (new File(res).exists())
                break;
            res = MailBox + "/" + FileName;
            if (new File(res).exists())
                break;
            res = FileName;
            if (new File(res).exists())
                break;
            if (!new File(res).exists()) {
                if (UID != null && UID.length() > 0 && !UID.equals("0"))
                    res = currentPath + mailNormalise + "/" + MailBox + "/" + UID +"/" + FileName;
                if (new File(res).exists())
                    break;
            }
        }
        return res;
    }
    public String getPathImgMiniature(){
        return getPathImgMiniature(this.pathImgMinBase, getMailNorm());
    }
    public String getPathImgMiniature(String mailNormalise){
        return getPathImgMiniature(this.pathImgMinBase, mailNormalise);
    }
    public String getPathImgMiniature(String pathBase, String mailNormalise){
        return getPathImgMiniatureFromPath(getPathImg(mailNormalise), this.ctx, this.pathImgMinBase);
    }
    /**
     * Builds a cache name from the MD5 of the source's absolute parent folder plus the file name
     * with its dots removed, so equal names in different folders do not collide. Example:
     * /g/acc/12/a.b.jpg gives md5(parent)_ab_miniature.vigjpg under pathImgMinBase. For videos the
     * current style number is inserted before ".vig", so each style gets its own file. A path with
     * no parent folder throws NullPointerException, and the source file need not exist.
     */
    public static String getPathImgMiniatureFromPath(String path, Context ctx, String pathImgMinBase){
        File img = new File(path);
        String ext = img.getName().split("\\.")[img.getName().split("\\.").length-1];
        String name = "";
        for (int i =0; i < img.getName().split("\\.").length-1; i++){
            name += img.getName().split("\\.")[i];
        }
        name = GestionString.md5(Objects.requireNonNull(img.getParentFile()).getAbsolutePath()) + "_" + name;
        return pathImgMinBase + name + MINIATURE + ((StructDataMessage.isVideo(path))? StructFacilotab.getIntStyleCurrent(ctx):"") + ".vig" + ext;
    }
    public boolean isHorizontal(){
        return this.getWidth() > this.getHeight();
    }
    public boolean isVertical(){ return !isHorizontal();}
    /**
     * A UID that is null or the default "0" marks a file that was not taken from a message.
     */
    public boolean isImgFromMsg(){
        return (this.getUID() != null && !this.getUID().equals("0"));
    }
    /**
     * Read once from the resolved file and then cached; setRotation replaces the cached value.
     */
    public int getRotation() {
        if (this.rotation == -1)
            this.rotation = GestionImage.getRotationImg(getPathImg(this.mailNorm));
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares only IdData, so two objects that still hold the default 0 are equal.
        return (obj instanceof StructDataMessage && this.getIdData() == ((StructDataMessage) obj).getIdData());
    }

    /**
     * Deletes the cached miniature first, then the main file; the result reports only whether the
     * main file was deleted. For message files the parent folder is also removed once it is empty.
     * Failures are logged and give false.
     */
    public boolean deleteFile(){
        boolean res = false;
        try {
            String pathImgMiniature = getPathImgMiniature(this.mailNorm);
            File file = new File(pathImgMiniature);
            if (file.exists())
                file.delete();
            String pathImg = getPathImg(this.mailNorm);
            File fich = new File(pathImg);
            if (fich.exists())
                res = fich.delete();
            if (this.UID != null && this.UID.length() > 0 && !this.UID.equals("0")) {
                File[] files = fich.getParentFile().listFiles();
                if (files == null || files.length == 0)
                    fich.getParentFile().delete();
            }
        } catch (Exception e) {
            GestionLog.logError("StructDataMessage.deleteFile : " + e.getMessage());
        }
        return res;
    }

    /**
     * Accepts a non-empty file under 25 MiB for tmGmail accounts and under 10 MiB for the others.
     * A missing file has length 0 and is refused. Example: a 12 MiB file passes only for tmGmail.
     */
    public boolean canSendFile(StructAccountMail.TMail typeMail){
        File file = new File(getPathImg());
       return (file.length() > 0 && file.length() < ((typeMail == StructAccountMail.TMail.tmGmail)? 25*1024*1024:10*1024*1024));
    }
}
