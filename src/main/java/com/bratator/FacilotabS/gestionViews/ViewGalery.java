/*
 * Drives the gallery screen. It binds the screen's widgets, sets the title, buttons and favourite
 * toggle from the current mode and account, and hands paging and selection to a GestionGalery
 * built over the grid container. The mode is given through setDataView before prepareActionView,
 * and it decides what the second button does: start a slideshow, go back for a contact or
 * wallpaper, return the chosen files to a message, or copy files to USB. Each time the screen is
 * prepared, a ThreadScanGalery is started over two folders unless a scan is already running or a
 * camera launch has just blocked it; the scan's finish callback moves temporary camera files, may
 * open the last photo taken, and then either rescans or posts a page refresh. USB events toggle
 * the copy button, and a ThreadCopyFileToUsb reports its progress through dialogs.
 * prepareInteraction must run first, since every other method uses the views it binds.
 */
package com.bratator.FacilotabS.gestionViews;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bratator.FacilotabS.Camera2Activity;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.Contact.StructContact;
import com.bratator.FacilotabS.util.GestionGalery;
import com.bratator.FacilotabS.util.Mail.StructDataMessage;
import com.bratator.FacilotabS.util.Mail.StructMessage;
import com.bratator.FacilotabS.util.Shortcut.StructShortcut;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.FacilotabS.util.StructPartner;
import com.bratator.FacilotabS.util.ThreadScanGalery;
import com.bratator.utils.Application.StructApplication;
import com.bratator.utils.FileHelper;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.Storage.ManageDisk;
import com.bratator.utils.Storage.ThreadCopyFileToUsb;
import com.bratator.utils.Storage.UsbDocumentProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ViewGalery implements InterfaceViews {

    public final static String NAME_FOLDER_TEMP_CAMERA = "TempCamFacilotab";
    /**
     * Relative path of the temporary camera folder, with its trailing slash. After a photo, the
     * scan callback looks for files here, moves them into the camera folder and then deletes the
     * folder's contents.
     */
    private final String FOLDER_TEMP_CAMERA = NAME_FOLDER_TEMP_CAMERA + "/";
    /**
     * Subfolder scanned right after a photo is taken. For demo accounts, it is joined with the
     * demo subfolder name.
     */
    private final String NAME_FOLDER_CAMERA = "Camera";
    private ManagerInterface mi = null;
    private View viewGalery = null;
    private LinearLayout ll_welcome = null, ll_takephotos = null, ll_takevideos = null, ll_photos = null,
            ll_gestion_galery = null, ll_btns_nav = null;
    private ProgressBar pb_galery = null;
    private Button btn_diapo = null, btn_copy_to_usb = null;
    private ImageButton ib_up = null, ib_up2 = null, ib_down = null, ib_down2 = null;
    private ImageView iv_photofavori = null, iv_1 = null, iv_2 = null, iv_3 = null, iv_4 = null, iv_5 = null, iv_6 = null,
            iv_7 = null, iv_8 = null;
    private TextView tv_title_galery = null, tv_photofavori = null;
    /**
     * Reset to null by every setDataView call and set only by a tdgMessage entry. When it is set,
     * its data list becomes the gallery's selection in prepareActionView.
     */
    StructMessage msgCurrent;
    /**
     * Set only when the mode is tsgSelectionPhotoContact and a second object follows it. The title
     * in prepareActionView's fallback branch reads its email.
     */
    StructContact contactCurrent;
    /**
     * Starts in consultation mode and keeps its value across setDataView calls that carry no
     * tdgInfoGaleryCurrent entry. switchCopyUsb flips it between consultation and copy mode.
     */
    TStatutGalery typeGlyCurrent = TStatutGalery.tsgConsultation;
    /**
     * Holds the opposite of whatever was last passed to switchFavori. The favourite touch passes
     * this field back in, so each touch flips it.
     */
    TStatusPhotoFavory typePhtsFavCurrent = TStatusPhotoFavory.tspfFavoryOff;
    /**
     * Non-null while a scan is running. startScanGalery starts nothing while it is set, and
     * onFinish clears it, so at most one scan started here runs at a time.
     */
    private ThreadScanGalery threadScanGalery = null;
    private GestionGalery gestionGalery = null;
    private Handler handler = null;
    /**
     * A page above 0 is applied once by prepareActionView and then set back to -1. The value -1
     * means no page is pending, so the current page is refreshed instead.
     */
    private int pageCurrent = -1;
    /**
     * One shared instance, posted after a scan ends and after a favourite toggle. It hides the
     * progress bar and reloads page 1 only when its flag was set.
     */
    private RRefreshAction refreshAction = new RRefreshAction();
    /**
     * Posted 1500 ms after the take-photo touch, so that scans blocked by that touch are allowed
     * again even if no startScanGalery call has reset the flag.
     */
    private Runnable refreshCanLaunchScan = new Runnable() {
        @Override
        public void run() {
            canLaunchScan = true;
        }
    };
    /**
     * Set by the take-photo touch. The next scan then covers only the Camera subfolder, and its
     * finish callback handles the temporary camera files.
     */
    private boolean isForTakePhoto = false;
    /**
     * Cleared only by the take-photo touch. The next startScanGalery call then skips scanning but
     * sets the flag back to true, so the block covers one call or at most 1500 ms.
     */
    private boolean canLaunchScan = true;
    /**
     * Show-only-contacts setting seen at the last refresh. When it differs from the account's
     * current value, prepareActionView reloads the page instead of only redrawing it.
     */
    private boolean isShowOnlyCtcs = false;
    /**
     * Account of the previous prepareActionView. When the email differs, the gallery is sent back
     * to page 1.
     */
    private StructAccount lastAccount = null;
    /**
     * Passed to gestionGalery as its selection in copy mode and handed to the copy thread on
     * validation. switchCopyUsb clears it in both directions, so each copy session starts empty.
     */
    private List<StructDataMessage> listUsbCopy = new ArrayList<>();
    private EventsUsbAction eventsUsbAction;
    /**
     * Becomes true only when every view lookup in prepareInteraction succeeds.
     * onChangeInterfaceParams does nothing until then.
     */
    private boolean interactionLoaded = false;

    public enum TStatutGalery{
        tsgSelectionPhotoContact, //indique qu'on sélectionne une photo pour un contact
        tsgSelectionDatas, //indique qu'on sélectionne une photo pour les joindre à un mail
        tsgConsultation, //indique qu'on consulte la galerie
        tsgSelectionPhotoWallpaper, //indique qu'on sélectionne une photo pour un fond d'écran
        tsgCopyToUsb; //indique qu'on sélectionne des photo ou vidéo pour les copier sur l'usb
    }

    public enum TStatusPhotoFavory{
        tspfFavoryOn, //photo(s) favorites actives
        tspfFavoryOff; //photo(s) favorites désactives
    }

    /**
     * Keys of the DatasView entries accepted by setDataView. Each key expects its value at index 0
     * of the entry's data array.
     */
    public enum TDataGalery{
        tdgInfoGaleryCurrent, //renseigne le mode de la galerie (et le contact si sélection d'une photo de contact)
        tdgMessage, //renseigne le message en cours, si pour taper un message
        tdgPageCurrent; //renseigne la page de la galerie à visiter
    }

    /**
     * The handler is bound to the main looper, so every runnable it posts (refreshes and the diapo
     * visibility update) runs on the UI thread.
     */
    public ViewGalery(ManagerInterface mi){
        this.mi = mi;
        handler = new Handler(Looper.getMainLooper());
        eventsUsbAction = new EventsUsbAction();
    }

    @Override
    public boolean hasInteractionLoaded() {
        return interactionLoaded;
    }

    /**
     * If any lookup or listener setup throws, the error is logged and the method returns false.
     * Views bound before the failure stay assigned.
     */
    @Override
    public boolean prepareInteraction() {
        try{
            viewGalery = mi.getView(ManagerInterface.TShowView.tsvGalery);
            ll_welcome = viewGalery.findViewById(R.id.ll_welcome);
            // Only the home entry is given an accessibility description here; it is built from a
            // prefix string and the home label.
            ll_welcome.setOnTouchListener(new BtnTouchAccueil());
            ll_welcome.setContentDescription(mi.getFormatString(mi.getStringFromId(R.string.prefixe_accessibility_elmt), mi.getStringFromId(R.string.accueil)));
            ll_takephotos = viewGalery.findViewById(R.id.ll_takephotos);
            ll_takevideos = viewGalery.findViewById(R.id.ll_takevideos);
            ll_photos = viewGalery.findViewById(R.id.ll_photos);
            ll_gestion_galery = viewGalery.findViewById(R.id.ll_gestion_galery);
            ll_btns_nav = viewGalery.findViewById(R.id.ll_btns_nav);
            pb_galery = viewGalery.findViewById(R.id.pb_galery);
            btn_diapo = viewGalery.findViewById(R.id.btn_diapo);
            btn_copy_to_usb = viewGalery.findViewById(R.id.btn_copy_to_usb);
            ib_up = viewGalery.findViewById(R.id.ib_up);
            ib_up2 = viewGalery.findViewById(R.id.ib_up2);
            ib_down = viewGalery.findViewById(R.id.ib_down);
            ib_down2 = viewGalery.findViewById(R.id.ib_down2);
            iv_photofavori = viewGalery.findViewById(R.id.iv_photofavori);
            iv_1 = viewGalery.findViewById(R.id.iv_1);
            iv_2 = viewGalery.findViewById(R.id.iv_2);
            iv_3 = viewGalery.findViewById(R.id.iv_3);
            iv_4 = viewGalery.findViewById(R.id.iv_4);
            iv_5 = viewGalery.findViewById(R.id.iv_5);
            iv_6 = viewGalery.findViewById(R.id.iv_6);
            iv_7 = viewGalery.findViewById(R.id.iv_7);
            iv_8 = viewGalery.findViewById(R.id.iv_8);
            tv_title_galery = viewGalery.findViewById(R.id.tv_title_galery);
            tv_photofavori = viewGalery.findViewById(R.id.tv_photofavori);
            btn_diapo.setOnTouchListener(new BtnTouchDiapo());
            btn_copy_to_usb.setOnTouchListener(new BtnTouchCopyToUsb());
            ll_photos.setOnTouchListener(new BtnTouchPhotoFavori());
            ll_takephotos.setOnTouchListener(new BtnTouchTakePhotos());
            ll_takevideos.setOnTouchListener(new BtnTouchTakeVideos());
            // The gallery helper fills ll_gestion_galery. Its OnLoadGalery callback shows the
            // diapo button once loading is done.
            gestionGalery = new GestionGalery(ll_gestion_galery, mi, new OnLoadGalery());
            // Set before onChangeInterfaceParams, because that method returns at once while the
            // flag is false and would skip the partner colour.
            interactionLoaded = true;
            onChangeInterfaceParams();
        }
        catch (Exception e){
            GestionLog.logError("Error ViewGalery.prepareInteraction : " + e.getMessage());
        }
        return interactionLoaded;
    }

    /**
     * Runs on every showing of the screen and always returns true. Any exception is logged, and
     * the steps after it are skipped, including the scan.
     */
    @Override
    public boolean prepareActionView() {
        try{
            // Redone on each showing because the account setting for the scrollbar side can change
            // between showings.
            preparePositionBtnNavigation();
            // The favourite toggle is shown only for personal level 2 and up. INVISIBLE keeps its
            // space in the layout.
            ll_photos.setVisibility(mi.getAccountCurrent().getParams().getParamsPerso().getLevel() > 1 ? View.VISIBLE : View.INVISIBLE);
            // A negative wallpaper type selects the photo style of the title background; 0 and
            // above select the classic style.
            if(mi.getAccountCurrent().getParams().getParamsPerso().getTypeFondEcran() < 0){
                tv_title_galery.setBackground(mi.getDrawableFromAttrId(R.attr.background_myAdressEmail_photo));
            }
            else{
                tv_title_galery.setBackground(mi.getDrawableFromAttrId(R.attr.background_myAdressEmail_classic));
            }
            // The USB listener stays registered only while the screen is shown; hideView registers
            // null.
            mi.getFacilotab().setOnEventUsbForView(eventsUsbAction);
            // The copy button appears only in consultation mode with a USB device present. GONE
            // also frees its space.
            btn_copy_to_usb.setVisibility(typeGlyCurrent == TStatutGalery.tsgConsultation && mi.getFacilotab().getGs().getUsbDocumentProvider().USBInsered() ? View.VISIBLE : View.GONE);
            if (typeGlyCurrent == TStatutGalery.tsgConsultation) {
                //en mode consultation (depuis accueil)
                tv_title_galery.setText(mi.getStringFromId(R.string.title_galerie));
                btn_diapo.setText(mi.getContextInterface().getResources().getText(R.string.photodiaporama));
                // In consultation mode the slideshow button starts hidden; OnLoadGalery shows it
                // once the gallery has loaded.
                btn_diapo.setVisibility(View.INVISIBLE);
            }
            else if(typeGlyCurrent == TStatutGalery.tsgSelectionDatas){
                //depuis envoi de photo dans nouveau mail
                tv_title_galery.setText(mi.getStringFromId(R.string.txt_galery_send_photo));
                btn_diapo.setVisibility(View.VISIBLE);
                btn_diapo.setText(mi.getContextInterface().getResources().getText(R.string.write_a_message));
            }
            else if(typeGlyCurrent == TStatutGalery.tsgSelectionPhotoWallpaper){
                //sélection d'un wallpaper (papier peint)
                //afficher le bouton annuler
                btn_diapo.setVisibility(View.VISIBLE);
                btn_diapo.setText(mi.getStringFromId(R.string.txt_btn_cancel));
                tv_title_galery.setText(mi.getStringFromId(R.string.txt_galery_wallpaper));
            }
            else{
                //sélection d'une photo de contact
                btn_diapo.setVisibility(View.VISIBLE);
                btn_diapo.setText(mi.getStringFromId(R.string.txt_btn_cancel));
                tv_title_galery.setText(mi.getFormatString(mi.getStringFromId(R.string.txt_galery_contact), contactCurrent.getEmail()));
            }
            // switchFavori stores the opposite of its argument. For example, with
            // show-only-favourites on, Off is passed, so the state becomes On with the on icon.
            switchFavori(mi.getAccountCurrent().getParams().getParamsPerso().isShowOnlyFav() ? TStatusPhotoFavory.tspfFavoryOff : TStatusPhotoFavory.tspfFavoryOn);
            gestionGalery.setTypeGalery(typeGlyCurrent);
            // In message mode, the message's data list is marked as the selection. Any other entry
            // clears the selection with null.
            if(msgCurrent != null) {
                gestionGalery.setListDatasSelected(msgCurrent.getListDatas());
            }
            else{
                gestionGalery.setListDatasSelected(null);
            }
            // The first showing, or a switch to an account with a different email, sends the
            // gallery back to page 1.
            if(lastAccount == null || !lastAccount.getEmail().equals(mi.getAccountCurrent().getEmail())){
                pageCurrent = 1;
            }
            lastAccount = mi.getAccountCurrent();
            // A pending page from setDataView or from the account check is applied once and then
            // cleared. Later showings fall into the refresh branch.
            if(pageCurrent > 0){
                gestionGalery.setPageCurrent(pageCurrent);
                pageCurrent = -1;
            }
            else{
                boolean doLoadPage = false;
                // The page is reloaded only when the show-only-contacts setting changed since the
                // last refresh; otherwise the current page is just redrawn.
                if(isShowOnlyCtcs != lastAccount.getParams().getParamsPerso().isShowOnlyContact()){
                    doLoadPage = true;
                }
                gestionGalery.refreshPageCurrent(doLoadPage);
                isShowOnlyCtcs = lastAccount.getParams().getParamsPerso().isShowOnlyContact();
            }
            // The scan is started last, so it uses the mode, account and photo flag already in
            // place.
            startScanGalery();
        }
        catch (Exception e){
            GestionLog.logError("error ViewGalery.prepareActionView : " + e.getMessage());
        }
        return true;
    }

    private void startScanGalery(){
        //lance le scan de galerie si aucun scan en cours et si autorisé
        if(threadScanGalery == null && canLaunchScan){
            pb_galery.setVisibility(View.VISIBLE);
            // Index 0 is the tfGalery folder and index 1 the tfGaleryF folder. Both get the same
            // relative subpath.
            File[] folders = new File[2];
            String nameFolder = "";
            // Demo accounts always scan the Camera/Facilotab_Demo subfolder, whatever the photo
            // flag says.
            if(mi.getAccountCurrent().isMailDemo()){
                folders[0] = ManageDisk.getFile(mi.getContextInterface(), null, NAME_FOLDER_CAMERA + "/" + "Facilotab_Demo/", ManageDisk.TFolder.tfGalery);
                folders[1] = ManageDisk.getFile(mi.getContextInterface(), null, NAME_FOLDER_CAMERA + "/" + "Facilotab_Demo/", ManageDisk.TFolder.tfGaleryF);
                nameFolder = NAME_FOLDER_CAMERA + "/" + "Facilotab_Demo";
            }
            else{
                // Right after a photo only the Camera subfolder is scanned; otherwise the empty
                // subpath scans both roots.
                folders[0] = ManageDisk.getFile(mi.getContextInterface(), null, isForTakePhoto ? NAME_FOLDER_CAMERA + "/" : "", ManageDisk.TFolder.tfGalery);
                folders[1] = ManageDisk.getFile(mi.getContextInterface(), null, isForTakePhoto ? NAME_FOLDER_CAMERA + "/" : "", ManageDisk.TFolder.tfGaleryF);
                nameFolder = isForTakePhoto ? NAME_FOLDER_CAMERA : "";
            }
            threadScanGalery = new ThreadScanGalery(mi.getContextInterface(), folders, mi.getAccountCurrent().getMailNorm(), nameFolder, mi.getAccountCurrent().getIdAccount());
            threadScanGalery.setOnFinish(new OnFinishThreadScanGalery());
            mi.getAccountCurrent().getGestionDatasApps().loadListApplications(false);
            // The account's application list is copied, so the shortcut apps added below do not
            // change the account's own list.
            List<StructApplication> listApps = new ArrayList<>(mi.getAccountCurrent().getGestionDatasApps().getListApps());
            // The third argument is the inverse of the account's show-ephemeris setting.
            mi.getAccountCurrent().getGestionDatasShortcuts(null).loadListShortcuts(false, null, !mi.getAccountCurrent().getParams().getParamsPerso().isShowEphemeris());
            List<StructShortcut> listShortcut = mi.getAccountCurrent().getGestionDatasShortcuts(null).getListShortcut();
            // Each app shortcut is resolved to its package info. It is added only when it resolves
            // and is not already present, as judged by StructApplication equality.
            if(listShortcut.size() > 0){
                //ajouter les applications associées aux raccourcis si non encore existantes dans la liste
                for(StructShortcut shortcut : listShortcut){
                    if(shortcut.getTypeShortcut() == StructShortcut.TShortcut.tsApp){
                        StructApplication app = ManagerPackageInfo.getAppInfo(mi.getActivityMain(), shortcut.getData());
                        if(app != null && !listApps.contains(app)){
                            listApps.add(app);
                        }
                    }
                }
            }
            threadScanGalery.setListApp(listApps);
            threadScanGalery.start();
        }
        // Runs whether or not a scan started. A block set by the take-photo touch therefore lasts
        // for this single call.
        canLaunchScan = true;
    }

    /**
     * Clears the message and contact on every call but keeps the mode and the pending page. With
     * no entries it returns true. Example: one tdgInfoGaleryCurrent entry holding
     * tsgSelectionPhotoContact and a contact sets both fields and returns true.
     */
    @Override
    public boolean setDataView(DatasView... datas) {
        boolean isValid = true;
        try{
            //initialisations
            msgCurrent = null;
            contactCurrent = null;
            if(datas != null && datas.length > 0){
                for(DatasView data : datas){
                    // Reset before each entry, so an entry whose key is not a TDataGalery, or
                    // whose value has the wrong type, makes the method return false.
                    isValid = false;
                    if(data.getTypeDatas() instanceof TDataGalery){
                        switch ((TDataGalery)data.getTypeDatas()){
                            case tdgInfoGaleryCurrent:
                                Object[] objs = data.getDatas();
                                if(objs != null && objs.length > 0){
                                    Object obj = objs[0];
                                    if(obj instanceof TStatutGalery){
                                        typeGlyCurrent = (TStatutGalery)obj;
                                        // If the second object is not a StructContact, the cast
                                        // throws. The exception is caught and logged, and false is
                                        // returned because the valid flag was not yet set.
                                        if(typeGlyCurrent == TStatutGalery.tsgSelectionPhotoContact && objs.length > 1){
                                            contactCurrent = (StructContact)objs[1];
                                        }
                                        isValid = true;
                                    }
                                }
                                break;
                            case tdgMessage:
                                objs = data.getDatas();
                                if(objs != null && objs.length > 0){
                                    Object obj = objs[0];
                                    if(obj instanceof StructMessage){
                                        msgCurrent = (StructMessage)obj;
                                        isValid = true;
                                    }
                                }
                                break;
                            case tdgPageCurrent:
                                objs = data.getDatas();
                                if(objs != null && objs.length > 0){
                                    Object obj = objs[0];
                                    // Any integer is stored here, but prepareActionView applies it
                                    // only when it is above 0.
                                    if(obj instanceof Integer){
                                        pageCurrent = (Integer)obj;
                                        isValid = true;
                                    }
                                }
                                break;
                        }
                    }
                    // Processing stops at the first invalid entry. Entries after it are ignored,
                    // even though earlier entries have already been applied.
                    if(!isValid){
                        break;
                    }
                }
            }
        }
        catch (Exception e){
            GestionLog.logError("Error ViewGalery.setDataView : " + e.getMessage());
        }
        return isValid;
    }

    @Override
    public void hideView() {
        if(typeGlyCurrent == TStatutGalery.tsgCopyToUsb){
            switchCopyUsb();
        }
        mi.getFacilotab().setOnEventUsbForView(null);
    }

    @Override
    public void onChangeLanguage() {
        try{
            TextView tv_welcome = ll_welcome.findViewById(R.id.tv_welcome);
            // Relabels only the fixed texts. The diapo button always gets the slideshow text here,
            // whatever the current mode.
            tv_welcome.setText(R.string.accueil);
            TextView tv_takephoto = ll_takephotos.findViewById(R.id.tv_takephoto);
            tv_takephoto.setText(R.string.takephoto);
            TextView tv_takevideo = ll_takevideos.findViewById(R.id.tv_takevideo);
            tv_takevideo.setText(R.string.takevideo);
            // This local variable is looked up inside ll_photos and hides the field of the same
            // name.
            TextView tv_photofavori = ll_photos.findViewById(R.id.tv_photofavori);
            tv_photofavori.setText(R.string.photofavori);
            btn_diapo.setText(R.string.photodiaporama);
        }
        catch (Exception e){
            GestionLog.logError("Error ViewGalery.onChangeLanguage : " + e.getMessage());
        }
    }

    @Override
    public void onChangeInterfaceParams() {
        if(!hasInteractionLoaded()){
            return;
        }
        prepareInterfaceStyle();
    }

    /**
     * Applies only when the partner defines a menu colour. The top bar's background must be a
     * LayerDrawable with a GradientDrawable layer of id background_menu; a failed cast is logged
     * and the style is left unchanged.
     */
    private void prepareInterfaceStyle(){
        try{
            StructPartner partner = mi.getFacilotab().getPartner();
            if(partner != null && partner.getListParamsInterface() != null && partner.getListParamsInterface().containsKey(StructPartner.TColorInterface.tpiColorMenu)){
                LinearLayout ll_top = viewGalery.findViewById(R.id.ll_top);
                LayerDrawable layerDrawable = (LayerDrawable) ll_top.getBackground();
                GradientDrawable gd = (GradientDrawable)layerDrawable.findDrawableByLayerId(R.id.background_menu);
                gd.setColor(partner.getListParamsInterface().get(StructPartner.TColorInterface.tpiColorMenu));
            }
        }
        catch (Exception e){
            GestionLog.logError("Error ViewGalery.prepareInterfaceStyle : " + e.getMessage());
        }
    }

    private void preparePositionBtnNavigation(){
        // The navigation column is removed and re-added at index 1 for a right-side scrollbar or
        // index 0 for a left one. On the left side, the arrow icons are mirrored with scaleX -1.
        ll_gestion_galery.removeView(ll_btns_nav);
        if(mi.getAccountCurrent().getParams().getParamsPerso().isRightVertScrollbar()){
            ll_gestion_galery.addView(ll_btns_nav, 1);
            ib_down.setScaleX(1);
            ib_down2.setScaleX(1);
            ib_up.setScaleX(1);
            ib_up2.setScaleX(1);
        }
        else{
            ll_gestion_galery.addView(ll_btns_nav, 0);
            ib_down.setScaleX(-1);
            ib_down2.setScaleX(-1);
            ib_up.setScaleX(-1);
            ib_up2.setScaleX(-1);
        }
    }

    /**
     * Stores the opposite of its argument and sets the icon and both accessibility texts to match
     * the new state. For example, passing Off gives On with the on icon and the "active"
     * description.
     */
    private void switchFavori(TStatusPhotoFavory status){
        if(status == TStatusPhotoFavory.tspfFavoryOff){
            typePhtsFavCurrent = TStatusPhotoFavory.tspfFavoryOn;
            iv_photofavori.setImageDrawable(mi.getDrawableFromAttrId(R.attr.btn_favory_on));
            ll_photos.setContentDescription(mi.getStringFromId(R.string.txt_photo_fav_active));
            tv_photofavori.setContentDescription(mi.getStringFromId(R.string.txt_photo_fav_active));
        }
        else{
            typePhtsFavCurrent = TStatusPhotoFavory.tspfFavoryOff;
            iv_photofavori.setImageDrawable(mi.getDrawableFromAttrId(R.attr.btn_favory_off));
            ll_photos.setContentDescription(mi.getStringFromId(R.string.txt_photo_fav_deactive));
            tv_photofavori.setContentDescription(mi.getStringFromId(R.string.txt_photo_fav_deactive));
        }
    }

    /**
     * From consultation mode it enters copy mode; from any other mode it returns to consultation
     * with no selection. In both cases the copy list and the selected-size total are reset, and
     * the page is redrawn without reloading.
     */
    private void switchCopyUsb(){
        if(typeGlyCurrent == TStatutGalery.tsgConsultation){
            typeGlyCurrent = TStatutGalery.tsgCopyToUsb;
            gestionGalery.setListDatasSelected(listUsbCopy);
            tv_title_galery.setText(mi.getStringFromId(R.string.title_copy_usb));
        }
        else{
            typeGlyCurrent = TStatutGalery.tsgConsultation;
            gestionGalery.setListDatasSelected(null);
            tv_title_galery.setText(mi.getStringFromId(R.string.title_galerie));
        }
        listUsbCopy.clear();
        gestionGalery.initFileSizeSelected();
        gestionGalery.setTypeGalery(typeGlyCurrent);
        gestionGalery.refreshPageCurrent(false);
        // In copy mode the camera entries are hidden, the diapo button reads as validate and the
        // copy button reads as cancel. Leaving copy mode restores the slideshow and copy labels.
        ll_takephotos.setVisibility(typeGlyCurrent == TStatutGalery.tsgCopyToUsb ? View.INVISIBLE : View.VISIBLE);
        ll_takevideos.setVisibility(typeGlyCurrent == TStatutGalery.tsgCopyToUsb ? View.INVISIBLE : View.VISIBLE);
        btn_diapo.setText(typeGlyCurrent == TStatutGalery.tsgCopyToUsb ? R.string.txt_btn_valid : R.string.photodiaporama);
        btn_copy_to_usb.setText(typeGlyCurrent == TStatutGalery.tsgCopyToUsb ? R.string.BTN_CANCEL : R.string.txt_btn_copy_to_usb);
    }

    /**
     * Acts only on ACTION_DOWN and consumes it. Other actions return false. It sets canClick back
     * to true, the flag the camera touches clear, before calling mi.showView with tsvAccueil.
     */
    private class BtnTouchAccueil implements View.OnTouchListener{

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                try{
                    mi.setCanClick(true);
                    mi.showView(ManagerInterface.TShowView.tsvAccueil);
                }
                catch (Exception e){
                    GestionLog.logError("Error ViewGalery.BtnTouchAccueil.onTouch: " + e.getMessage());
                }
                return true;
            }
            return false;
        }
    }

    /**
     * One button whose action follows the mode: slideshow in consultation, back with a status in
     * contact or wallpaper mode, copy or exit in USB mode, and return to the message otherwise.
     */
    private class BtnTouchDiapo implements View.OnTouchListener{

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                try{
                    if(typeGlyCurrent == TStatutGalery.tsgConsultation){
                        mi.showView(ManagerInterface.TShowView.tsvDiaporama);
                    }
                    else if(typeGlyCurrent == TStatutGalery.tsgSelectionPhotoContact){
                        mi.backView(new DatasView(ViewContact.TStatusContact.tscAddContactPhoto));
                    }
                    else if(typeGlyCurrent == TStatutGalery.tsgSelectionPhotoWallpaper){
                        // Goes back with the parameters view's init-type key, its display section
                        // and true.
                        mi.backView(new DatasView(ViewParameters.TInfoParams.tipInitType, ViewParameters.TIntiParams.tipAffichage, true));
                    }
                    else if(typeGlyCurrent == TStatutGalery.tsgCopyToUsb){
                        // With a selection, a new copy thread is started with a fresh
                        // EventCopyDatas, and its callbacks end copy mode. With an empty
                        // selection, the button just leaves copy mode.
                        if(listUsbCopy.size() > 0){
                            new ThreadCopyFileToUsb(listUsbCopy, mi.getFacilotab().getGs().getUsbDocumentProvider(), new EventCopyDatas()).start();
                        }
                        else{
                            switchCopyUsb();
                        }
                    }
                    else{
                        //depuis ecriture message, lancer l'interface d'envoi de nouveau message pour y indiquer les fichiers en pièce jointe
                        mi.showView(ManagerInterface.TShowView.tsvWriteMessage, new DatasView(ViewWriteMessage.TDataWriteMessage.tdwmDataMessage, msgCurrent));
                    }
                }
                catch (Exception e){
                    GestionLog.logError("Error ViewGalery.BtnTouchDiapo.onTouch: " + e.getMessage());
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Toggles copy mode only if a USB device is present at the moment of the touch. Otherwise it
     * hides the now useless button.
     */
    private class BtnTouchCopyToUsb implements View.OnTouchListener{

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                try{
                    if(mi.getFacilotab().getGs().getUsbDocumentProvider().USBInsered()){
                        switchCopyUsb();
                    }
                    else{
                        btn_copy_to_usb.setVisibility(View.INVISIBLE);
                    }
                }
                catch (Exception e){
                    GestionLog.logError("Error ViewGalery.BtnTouchDiapo.onTouch: " + e.getMessage());
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Flips the favourite state and saves show-only-favourites as true when the new state is On.
     * For example, from Off it becomes On and saves true. The refresh is posted 50 ms later, which
     * reloads page 1.
     */
    private class BtnTouchPhotoFavori implements View.OnTouchListener{

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                try{
                    switchFavori(typePhtsFavCurrent);
                    mi.getAccountCurrent().getParams().getParamsPerso().setShowOnlyFav(typePhtsFavCurrent != TStatusPhotoFavory.tspfFavoryOff);
                    refreshAction.setRefreshPage(true);
                    handler.postDelayed(refreshAction, 50);
                }
                catch (Exception e){
                    GestionLog.logError("Error ViewGalery.BtnTouchPhotoFavori.onTouch: " + e.getMessage());
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Requires canClick and clears it, so a second touch cannot launch the camera twice. It marks
     * the next scan as photo-only, blocks scanning for 1500 ms, and starts Camera2Activity in
     * photo mode.
     */
    private class BtnTouchTakePhotos implements View.OnTouchListener{

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_DOWN && mi.canClick()){
                try{
                    mi.setCanClick(false);
                    isForTakePhoto = true;
                    canLaunchScan = false;
                    handler.postDelayed(refreshCanLaunchScan, 1500);
                    Intent intent = new Intent(mi.getContextInterface(), Camera2Activity.class);
                    intent.putExtra("type_camera","photo");
                    mi.getContextInterface().startActivity(intent);
                }
                catch (Exception e){
                    GestionLog.logError("Error ViewGalery.BtnTouchTakePhotos.onTouch: " + e.getMessage());
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Uses the same canClick guard as the photo touch but sets no scan flags, so the next scan
     * covers the full folders.
     */
    private class BtnTouchTakeVideos implements View.OnTouchListener{

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_DOWN && mi.canClick()){
                try{
                    mi.setCanClick(false);
                    Intent intent = new Intent(mi.getContextInterface(), Camera2Activity.class);
                    intent.putExtra("type_camera", "video");
                    mi.getContextInterface().startActivity(intent);
                }
                catch (Exception e){
                    GestionLog.logError("Error ViewGalery.BtnTouchTakeVideos.onTouch: " + e.getMessage());
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Runs on the main thread through the handler. The flag is cleared after use, so a later post
     * only hides the progress bar unless the flag is set again.
     */
    private class RRefreshAction implements Runnable{
        private boolean refresh = false;

        @Override
        public void run() {
            pb_galery.setVisibility(View.INVISIBLE);
            if(refresh){
                //rafraichir la page
                gestionGalery.setPageCurrent(1, true);
                refresh = false;
            }
        }

        public void setRefreshPage(boolean refresh) {
            this.refresh = refresh;
        }
    }

    private class OnLoadDiapo implements StructAccount.OnLoadListDatas{

        @Override
        public void onLoaded(final List<StructDataMessage> datas) {
            // The list callback is posted to the main thread before the button is changed. The
            // button is shown only when the list has at least one item.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(datas.size() > 0) {
                        btn_diapo.setVisibility(View.VISIBLE);
                    } else {
                        btn_diapo.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Shows the slideshow button in every mode once the gallery helper reports it has loaded.
     */
    private class OnLoadGalery implements StructAccount.OnLoadDatas{

        @Override
        public void onLoaded() {
            btn_diapo.setVisibility(View.VISIBLE);
        }
    }

    private class OnFinishThreadScanGalery implements ThreadScanGalery.OnFinish{

        @Override
        public void onFinish(boolean cancel, int newDatas) {
            boolean doContinue = false; //indique si on doit relancer le scan ou pas
            try{
                // After a photo, the callback clears the flag and handles the temporary folder. If
                // the scan found nothing new, each temporary file is renamed into the camera
                // folder, and each successful rename adds one to newDatas.
                if(isForTakePhoto){
                    isForTakePhoto = false;
                    //on a pris une photo, l'afficher
                    File folder = ManageDisk.getFile(mi.getContextInterface(), null, FOLDER_TEMP_CAMERA, ManageDisk.TFolder.tfGalery);
                    if(newDatas == 0){
                        //déplacer les fichiers temporaires vers le répertoire de la caméra
                        File[] listFiles = folder.listFiles();
                        if(listFiles != null){
                            for(File file : listFiles) {
                                File fileDest = ManageDisk.getFile(mi.getContextInterface(), file.getName(), null, ManageDisk.TFolder.tfCamera);
                                if(!fileDest.getParentFile().exists()){
                                    fileDest.getParentFile().mkdirs();
                                }
                                if(file.renameTo(fileDest)) {
                                    newDatas++;
                                }
                            }
                        }
                    }
                    // Forces a second scan. Since the photo flag is now false, that scan covers
                    // the full folders.
                    doContinue = true;
                    FileHelper.deleteFiles(folder);
                    // The saved path is used only if the file exists and the path contains the
                    // tfGaleryF root. Its folder key is the parent path with that root removed.
                    // The key is dropped once the image is shown, or when the check fails; it is
                    // kept if no record id is found.
                    String namePhoto = SharedInfosPrefs.getData("KEY_LAST_PICTURE_TAKEN", mi.getActivityMain(), null);
                    if(namePhoto != null){
                        File photo = new File(namePhoto);
                        String pathDest = ManageDisk.getPathFile(mi.getActivityMain(), null, null, ManageDisk.TFolder.tfGaleryF);
                        if(photo.exists() && namePhoto.contains(pathDest)) {
                            StructDataMessage dataMessage = new StructDataMessage(mi.getAccountCurrent().getMailNorm(), mi.getActivityMain());
                            mi.getAccountCurrent().retriveDataFileFromNameAndFolder(dataMessage, photo.getName(), photo.getParent().replace(pathDest, ""));
                            // An id above 0 means a stored record matched the name and folder, so
                            // the image can be opened.
                            if (dataMessage.getIdData() > 0) {
                                mi.showView(ManagerInterface.TShowView.tsvShowImage, new DatasView(ViewShowImage.TDataShowImage.tdsiInfoImageCurrent, dataMessage));
                                SharedInfosPrefs.removeData("KEY_LAST_PICTURE_TAKEN", mi.getActivityMain());
                            }
                        }
                        else{
                            SharedInfosPrefs.removeData("KEY_LAST_PICTURE_TAKEN", mi.getActivityMain());
                        }
                    }
                }
                // Any new data flags the shared refresh so that page 1 reloads. After a rescan,
                // the flag stays set until the later refresh runs.
                if(newDatas > 0){
                    refreshAction.setRefreshPage(true);
                }
            }
            catch (Exception e){
                GestionLog.logError("Error ViewGalery.OnFinishThreadScanGalery.onFinish : " + e.getMessage());
            }
            // Cleared whatever happened, so startScanGalery can run again. Either the scan
            // restarts at once, or the refresh is posted 500 ms later, which hides the progress
            // bar.
            threadScanGalery = null;
            if(doContinue){
                startScanGalery();
            }
            else{
                handler.postDelayed(refreshAction, 500);
            }
        }
    }

    private class EventsUsbAction implements UsbDocumentProvider.OnEventsUsb{

        @Override
        public void onUsbInsered(boolean fromAccueil) {
            try{
                //verifier si on doit afficher le bouton copy_to_usb
                btn_copy_to_usb.setVisibility(typeGlyCurrent == TStatutGalery.tsgConsultation && mi.getFacilotab().getGs().getUsbDocumentProvider().USBInsered() ? View.VISIBLE : View.INVISIBLE);
            }
            catch (Exception e){
                GestionLog.logError("Error ViewGalery.EventsUsbAction.onUsbInsered: " + e.getMessage());
            }
        }

        @Override
        public void onUsbRemoved() {
            try{
                //quitter le mode de copie USB si la clé n'est plus présente
                if(typeGlyCurrent == TStatutGalery.tsgCopyToUsb && !mi.getFacilotab().getGs().getUsbDocumentProvider().USBInsered()) {
                    switchCopyUsb();
                    btn_copy_to_usb.setVisibility(View.GONE);
                }
                else{
                    //verifier si on doit afficher le bouton copy_to_usb
                    btn_copy_to_usb.setVisibility(typeGlyCurrent == TStatutGalery.tsgConsultation && mi.getFacilotab().getGs().getUsbDocumentProvider().USBInsered() ? View.VISIBLE : View.INVISIBLE);
                }
            }
            catch (Exception e){
                GestionLog.logError("Error ViewGalery.EventsUsbAction.onUsbRemoved: " + e.getMessage());
            }
        }
    }

    /**
     * Keeps one dialog at a time: each new message first dismisses the previous one. A new
     * instance is made for each copy run, so the error flag starts false.
     */
    private class EventCopyDatas implements ThreadCopyFileToUsb.EventCopy{
        private Dialog msgCopyDatas = null;
        private boolean onError = false;

        private void showStartCopyMsg(int nbFiles){
            hideLastMsg();
            // The progress dialog starts at 0 of nbFiles. Later calls rewrite its dialogtext view
            // in place rather than opening a new dialog.
            msgCopyDatas = mi.showMessage(null, mi.getFormatString(mi.getStringFromId(R.string.msg_copy_to_usb_progress), 0, nbFiles), null, null, true, true);
        }

        private void updateProgress(int nbFiles, int nbFilesCopyed){
            if(msgCopyDatas != null){
                TextView dialogTextView = msgCopyDatas.findViewById(R.id.dialogtext);
                if(dialogTextView != null) {
                    dialogTextView.setText(mi.getFormatString(mi.getStringFromId(R.string.msg_copy_to_usb_progress), nbFilesCopyed, nbFiles));
                }
            }
        }

        private void showEndValidCopyMsg(){
            hideLastMsg();
            HashMap<Integer, Integer> buttons = new HashMap<>();
            buttons.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
            msgCopyDatas = mi.showMessage(null, mi.getStringFromId(R.string.msg_copy_to_usb_ok), buttons, null, false, false);
        }

        private void showErrorCopyMsg(StructDataMessage errorData){
            hideLastMsg();
            HashMap<Integer, Integer> buttons = new HashMap<>();
            buttons.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
            msgCopyDatas = mi.showMessage(null, mi.getFormatString(mi.getStringFromId(R.string.msg_copy_to_usb_error),errorData.getFileName()), buttons, null, false, false);
        }

        private void hideLastMsg(){
            if(msgCopyDatas != null){
                GestionMessage.forceDismiss(msgCopyDatas);
                msgCopyDatas = null;
            }
        }

        @Override
        public void OnStartCopy(int nbFiles) {
            showStartCopyMsg(nbFiles);
        }

        @Override
        public void OnProgressCopy(int nbFiles, int nbFilesCopyed) {
            updateProgress(nbFiles, nbFilesCopyed);
        }

        @Override
        public void OnErrorCopy(final StructDataMessage error) {
            // The flag stays set for the rest of this copy run, so the finish callback takes the
            // error path even after one failure.
            onError = true;
            GestionLog.log("OnErrorCopy");
            showErrorCopyMsg(error);
        }

        @Override
        public void OnFinishCopy(List<StructDataMessage> listIdMsgCopyed) {
            if(!onError){
                showEndValidCopyMsg();
                switchCopyUsb();
            }
            else{
                listUsbCopy.removeAll(listIdMsgCopyed);
                gestionGalery.refreshPageCurrent(false);
            }
        }
    }
}
