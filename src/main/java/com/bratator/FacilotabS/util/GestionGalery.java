/*
 * Shows the current account's images and videos as a paged grid of eight thumbnails and reacts to
 * taps according to the gallery mode. refreshPageCurrent asks the account for the current page.
 * While that list is not ready, it shows a loading text and polls every 200 ms through the
 * handler. Once the list is ready, it computes the page count and loadPage starts a LoadImgs
 * thread, which builds each thumbnail and posts it to the UI thread. The arrow buttons move one or
 * ten pages, clamped to the valid range. A tap picks a contact photo or wallpaper, toggles the
 * item in the shared selection list, or opens the image viewer.
 */
package com.bratator.FacilotabS.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.gestionViews.InterfaceViews;
import com.bratator.FacilotabS.gestionViews.ManagerInterface;
import com.bratator.FacilotabS.gestionViews.ViewContact;
import com.bratator.FacilotabS.gestionViews.ViewGalery;
import com.bratator.FacilotabS.gestionViews.ViewParameters;
import com.bratator.FacilotabS.gestionViews.ViewShowImage;
import com.bratator.FacilotabS.util.Mail.StructDataMessage;
import com.bratator.utils.FileHelper;
import com.bratator.utils.GestionImage;
import com.bratator.utils.GestionLog;
import com.bratator.utils.Storage.ManageDisk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;

public class GestionGalery
{
    /**
     * Gives access to the current account, the string and drawable lookups, the click gating and
     * view navigation that every part of this class uses.
     */
    private ManagerInterface mi = null;
    private LinearLayout linearLayout = null;
    /**
     * The eight thumbnail slots in layout order; their count is the page size used in every paging
     * calculation, so adding a slot here changes how many items each page requests.
     */
    private List<ImageView> imageViews = null;

    private ImageButton btnUpFast = null;
    private ImageButton btnDownFast = null;
    private ImageButton btnUpSlow = null;
    private ImageButton btnDownSlow = null;
    private TextView txtPage = null;
    private TextView tv_loading = null;

    /**
     * One-based index of the page on screen; loadPage and shiftPage keep it between 1 and pageMax.
     */
    private int pageCurrent = 1;
    /**
     * Number of pages, recomputed each time the account returns a list; never below 1.
     */
    private int pageMax = 1;

    private static final int ONE_PAGE = 1;
    private static final int TEN_PAGE = 10;

    /**
     * Items of the page now shown (at most imageViews.size()); updateVisibilityFrame reads its
     * size to hide empty slots on the last page.
     */
    private List<StructDataMessage> dataMessageListRestrict = null;

    /**
     * Gallery mode that decides what a thumbnail tap does; the switch in ImgViewTouche reads it,
     * so set it through setTypeGalery before the user can tap.
     */
    private ViewGalery.TStatutGalery typeGlyCurrent;
    /**
     * Selection list owned by the caller and changed in place by taps in the selection and USB
     * modes; LoadImgs also reads it to draw check marks on selected items.
     */
    private List<StructDataMessage> listDatasSelected = null;
    /**
     * Thumbnail loader for the page being shown, or null when none is running; loadPage interrupts
     * it before starting another.
     */
    private LoadImgs loadImgs = null;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds this object; the thumbnail updates rely on that being the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Raised by OnLoadDatasGalery and read, then cleared, by the ControleListLoaded poll.
     */
    private boolean listLoaded = false;
    /**
     * Callback told each time loadPage finishes setting up a page.
     */
    private StructAccount.OnLoadDatas onLoadDatas;

    /**
     * Prefix of the per-item click-gate key; the item id is appended so each thumbnail is gated on
     * its own.
     */
    private final String KEY_BLOCK_SELECT = "key_select_picture_send";
    /**
     * Click-gate key shared by all four navigation buttons, so a touch on any one of them goes
     * through the same gate.
     */
    private static final String MOVE_PAGE = "key_move_page";

    /**
     * Wait step used while the account has no list for the current page yet. refreshPageCurrent
     * schedules it, and it ends once the list is available.
     */
    private class ControleListLoaded implements  Runnable
    {
        @Override
        public void run()
        {
            // Polling loop: reposts itself every 200 ms until listLoaded becomes true or the account
            // image list is available. The flag is reset before refreshing so the next wait starts clean.
            if (listLoaded || mi.getAccountCurrent().getListImages(imageViews.size(), pageCurrent) != null)
            {
                // La liste est charge, on affiche la page
                listLoaded = false;
                // Refreshes only if the gallery is still on screen; otherwise the poll stops here
                // without rescheduling.
                if (mi.getCurrentView() == ManagerInterface.TShowView.tsvGalery)
                    refreshPageCurrent(false);
            }
            else
            {
                // Removing pending copies before posting keeps at most one poll waiting in the
                // handler queue.
                handler.removeCallbacks(controleListLoaded);
                handler.postDelayed(controleListLoaded, 200);
            }
        }
    }
    /**
     * A single shared instance, so removeCallbacks can find and cancel the one that is already
     * queued.
     */
    private ControleListLoaded controleListLoaded = new ControleListLoaded();


    /**
     * Finds the navigation buttons, the page label, the loading text and the eight thumbnails
     * inside the given layout, and wires their touch listeners. It loads no page; setPageCurrent
     * or refreshPageCurrent must be called afterwards.
     */
    public GestionGalery(LinearLayout ll1, ManagerInterface _mi, StructAccount.OnLoadDatas _onLoadDatas)
    {
        mi = _mi;
        onLoadDatas = _onLoadDatas;
        linearLayout = ll1;

        // The "up" buttons move back (negative steps) and the "down" buttons move forward; only
        // the ten-page buttons get a spoken description, built from the page step.
        btnUpFast  = (ImageButton) ll1.findViewById(R.id.ib_up2);
        btnUpFast.setOnTouchListener(new BtnToucheNavigation(-TEN_PAGE));
        btnUpFast.setContentDescription(mi.getFormatString(mi.getStringFromId(R.string.txt_previous_multi_page), TEN_PAGE));
        btnDownFast  = (ImageButton) linearLayout.findViewById(R.id.ib_down2);
        btnDownFast.setOnTouchListener(new BtnToucheNavigation(TEN_PAGE));
        btnDownFast.setContentDescription(mi.getFormatString(mi.getStringFromId(R.string.txt_next_multi_page), TEN_PAGE));
        btnUpSlow = (ImageButton) linearLayout.findViewById(R.id.ib_up);
        btnUpSlow.setOnTouchListener( new BtnToucheNavigation(-ONE_PAGE));
        btnDownSlow = (ImageButton) linearLayout.findViewById(R.id.ib_down);
        btnDownSlow.setOnTouchListener( new BtnToucheNavigation(ONE_PAGE));
        txtPage = (TextView) ll1.findViewById(R.id.tv_page_galery);

        tv_loading = (TextView) ll1.findViewById(R.id.tv_loading);

        // Order matters: slot i of this list shows item i of the page list, and its accessibility
        // label reads i + 1.
        imageViews = new ArrayList<ImageView>();
        imageViews.add((ImageView)linearLayout.findViewById(R.id.iv_1));
        imageViews.add((ImageView)linearLayout.findViewById(R.id.iv_2));
        imageViews.add((ImageView)linearLayout.findViewById(R.id.iv_3));
        imageViews.add((ImageView)linearLayout.findViewById(R.id.iv_4));
        imageViews.add((ImageView)linearLayout.findViewById(R.id.iv_5));
        imageViews.add((ImageView)linearLayout.findViewById(R.id.iv_6));
        imageViews.add((ImageView)linearLayout.findViewById(R.id.iv_7));
        imageViews.add((ImageView)linearLayout.findViewById(R.id.iv_8));

        // One listener instance serves all slots; it finds the tapped item through the tag that
        // LoadImgs sets on each view.
        ImgViewTouche imageTouche = new ImgViewTouche();
        for (ImageView img : imageViews)
            img.setOnTouchListener(imageTouche);
    }

    /**
     *  Retourn le path du fichier image à enregistrer
     */
    private String editImageContact(StructDataMessage image) throws IOException
    {
        String imgName;
        // Assumes getDrawble(true) returns a BitmapDrawable; any other drawable type makes this
        // cast throw, and the tap handler catches and logs that.
        Bitmap img = ((BitmapDrawable)image.getDrawble(true)).getBitmap();

        // Crops the image to the contact-photo size, using the same dimension resource for both
        // width and height.
        Bitmap bmp =GestionImage.retrieveImgCrop(img, mi.getContextInterface().getResources().getDimensionPixelSize(R.dimen.maxHeight_edit_contact_photo),
                                                      mi.getContextInterface().getResources().getDimensionPixelSize(R.dimen.maxHeight_edit_contact_photo),
                                                      img.getWidth(),
                                                      img.getHeight());

        // Photos are saved under a "Destinataire/" folder in the app's default storage area, which
        // is created first if it does not exist.
        String path = ManageDisk.getPathFile(mi.getContextInterface(), null, "Destinataire/",  ManageDisk.TFolder.tfDefault) ;
        FileHelper.createFolderIfNotExist (path);
        int index = 0;
        imgName =path + image.getFileName();
        File f = new File(imgName) ;
        // Avoids overwriting an existing file by putting a counter in front of the name: if
        // "a.jpg" exists the next tries are "0a.jpg", then "1a.jpg", and so on.
        while (f.exists())
        {
            imgName =path + (index++) + image.getFileName();
            f = new File(imgName) ;
        }

        // Writes the cropped bitmap as JPEG at quality 70; the returned path is what the contact
        // screen receives.
        FileOutputStream fos = new FileOutputStream(f);
        if (bmp.compress(Bitmap.CompressFormat.JPEG, 70, fos))
        {
            fos.flush();
            fos.close();
        }
        return imgName;
    }

    /**
     * Running byte total of the files selected in USB-copy mode; it goes up on select and down on
     * deselect.
     */
    private long sizeFilesSelected = 0;
    /**
     * Resets the USB size total; call it when a new selection starts so earlier sizes are not
     * counted against the free space.
     */
    public void initFileSizeSelected()
    {
        sizeFilesSelected = 0;
    }

    public void setTypeGalery(ViewGalery.TStatutGalery _typeGly)
    {
        typeGlyCurrent = _typeGly;
    }

    public void setPageCurrent(int value)
    {
        setPageCurrent(value, false);
    }
    /**
     * Stores the new page number and reloads the grid.
     */
    public void setPageCurrent(int value, boolean forceLoad)
    {
        pageCurrent = value;
        refreshPageCurrent(forceLoad);
    }
    /**
     * Returns early to a loading state when the account has no list yet (null), and polls until it
     * has one. The forceLoad argument is not read here; every call asks the account again.
     */
    public void refreshPageCurrent(boolean forceLoad)
    {
        dataMessageListRestrict = mi.getAccountCurrent().getListImages(imageViews.size(),
                                                                       pageCurrent);

        // A non-null list, even an empty one, means the data is ready; an empty list leads to the
        // "no content" text in loadPage.
        if (dataMessageListRestrict != null )
        {
			int count = mi.getAccountCurrent().getNbImagesMax();
            // Integer division runs before Math.ceil, so this gives count/8 + 1. For example, 17
            // items: 17/8 = 2, plus 1 = 3 pages; 16 items also gives 3 here before the next check;
            // 0 items gives 1.
            pageMax = (count==0 ? 1 : (int)(Math.ceil(count/imageViews.size())+1));
            // Removes the extra page when the count is an exact multiple of the page size: 16
            // items gives 3 - 1 = 2 pages.
            if (count > 0)
                if (count % imageViews.size() == 0)
                    pageMax--;
            loadPage(pageCurrent);
        }
        else
        {
            // Hides the page label and all arrows while waiting, so no navigation can run against
            // a list that is not loaded.
            txtPage.setVisibility(View.INVISIBLE);
            tv_loading.setVisibility(View.VISIBLE);
            tv_loading.setText(R.string.txt_load_galery);
            btnUpFast.setVisibility(View.INVISIBLE);
            btnUpSlow.setVisibility(View.INVISIBLE);
            btnDownFast.setVisibility(View.INVISIBLE);
            btnDownSlow.setVisibility(View.INVISIBLE);
            // Starts the 200 ms poll; removing first keeps only one poll queued.
            handler.removeCallbacks(controleListLoaded);
            handler.postDelayed(controleListLoaded, 200);
        }
    }

    /**
     * Keeps a reference, not a copy; selection taps add to and remove from the caller's list.
     */
    public void setListDatasSelected(List<StructDataMessage> _listDatasSelected)
    {
        listDatasSelected = _listDatasSelected;
    }

    /**
     * Charge les vignettes dans les imageView content dans listImgView
     */
    private class LoadImgs extends Thread
    {
        /**
         * Private copy of the page items, so later changes to dataMessageListRestrict do not
         * affect a loader that is already running.
         */
        private List<StructDataMessage> listDataMsg = null;
        private List<ImageView> listImgView = null;
        private int page;
        /**
         * Set when an item's file is missing on disk; after a full pass the page is requested
         * again from the account.
         */
        private boolean needReloadList = false;

        /**
         * The page number is stored but not used while loading; the thumbnails come only from the
         * given list.
         */
        private LoadImgs(List<StructDataMessage> _listDataMsg, List<ImageView> _listImgView, int _page)
        {
            page = _page;
            listDataMsg = new ArrayList<StructDataMessage>();
            listDataMsg.addAll(_listDataMsg);
            listImgView = _listImgView;
        }
        /**
         * Starts this thread directly with start().
         */
        public void executeOnExecutor(Executor exe)
        {
            start();
        }

        /**
         * Runs the work on this thread; each result is handed to the handler so that views are
         * only changed on the handler's thread.
         */
        public void run()
        {
            try
            {
                Boolean res = doInBackground();
                onPostExecute(res);
            }
            catch (Exception ex)
            {
                GestionLog.logWarning("error GestionGalery.LoadImgs.run : " + ex.getMessage());
            }
        }

        /**
         * Walks the slots in order and builds a drawable for each one that has an item, with a
         * check-mark overlay if the item is selected. It returns true only if the thread was not
         * interrupted by the end of the pass.
         */
        protected Boolean doInBackground(String... params)
        {
            Boolean res = false;
            int indexImg = 0;
            try
            {
                StructDatasShowInfos dataShow;
                for (; indexImg < listImgView.size(); indexImg ++)
                {
                    dataShow = new StructDatasShowInfos();
                    dataShow.indexImg = indexImg;
                    // Slots past the end of the list are skipped here; they are hidden later by
                    // updateVisibilityFrame on the last page.
                    if (dataShow.indexImg < listDataMsg.size())
                    {
                        StructDataMessage imageLoaded = listDataMsg.get(indexImg);
                        dataShow.img = imageLoaded.getDrawble(true);
                        // The thumbnail is still shown; only the reload flag is raised.
                        if (!new File(imageLoaded.getPathImg()).exists())
                            needReloadList = true;

                        // Drawn as selected when the item is in the shared selection list, so the
                        // check marks survive a page change.
                        if (listDatasSelected != null && listDatasSelected.indexOf(imageLoaded) != -1)
                        {
                            dataShow.img = GestionImage.fusion(dataShow.img, mi.getDrawableFromAttrId(R.attr.check), true);
                        }
                        // Slot index and item index are always equal here, since each item goes to
                        // the slot with the same position.
                        dataShow.indexImageView = indexImg;

                        // Stops before posting as soon as loadPage has replaced this loader, so
                        // the old page is not drawn over the new one.
                        if (isInterrupted())
                            break;
                        onProgressUpdate(dataShow);
                    }
                }
                // An interrupted pass returns false, so its onPostExecute does not hide slots for
                // a page it did not finish.
                res = !isInterrupted();
            }
            catch (Exception err)
            {
                GestionLog.logWarning("GestionGalery.LoadImgs.doInBackground: " + err.getMessage());
            }
            return res;
        }

        /**
         * Sets the drawable, the tag that the tap handler reads, the visibility and the spoken
         * label of one slot.
         */
        protected void onProgressUpdate(StructDatasShowInfos... progress)
        {
            // Views are only changed from the handler's thread, because this method is called from
            // the loader thread.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Checked again when the post runs, since the loader may have been
                        // interrupted after queuing it.
                        if (!isInterrupted() && progress[0] != null)
                        {
                            listImgView.get(progress[0].indexImageView).setImageDrawable(progress[0].img);
                            // The tag holds the StructDataMessage itself; every tap case reads it
                            // back from the view.
                            listImgView.get(progress[0].indexImageView).setTag(R.string.TAG_INFO_IMG, listDataMsg.get(progress[0].indexImg));
                            listImgView.get(progress[0].indexImageView).setVisibility(View.VISIBLE);
                            listImgView.get(progress[0].indexImageView).setContentDescription( mi.getFormatString(mi.getStringFromId(R.string.prefixe_accessibility_elmt), mi.getStringFromId((listDataMsg.get(progress[0].indexImg).isImage()? R.string.galery :R.string.txt_info_video)) + " " + (progress[0].indexImageView + 1)));
                        }
                    }
                    catch (Exception err)
                    {
                        GestionLog.logWarning("GestionGalery.LoadImgs.onProgressUpdate: " + err.getMessage());
                    }
                }
            });

        }

        /**
         * Runs on the handler's thread after the loop. It hides unused slots, clears the loader
         * reference and, when files were missing, requests the page again.
         */
        protected void onPostExecute(final Boolean refresh)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Only true when the loop finished without interruption.
                        if (refresh)
                            updateVisibilityFrame();

                        // An interrupted loader must not clear loadImgs, which by then points to
                        // its replacement.
                        if (!isInterrupted())
                        {
                            loadImgs = null;
                            // Asks the account for the page again; this may start another
                            // LoadImgs.
                            if (needReloadList)
                                refreshPageCurrent(true);
                        }
                    }
                    catch (Exception err)
                    {
                        GestionLog.logWarning("GestionGalery.LoadImgs.onPostExecute: " + err.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Charge la page (comprise entre 1 et pageMax)
     */
    private void loadPage(int page)
    {
        // Interrupting stops the old loader at its next check, both before a post and inside each
        // queued post.
        if (loadImgs != null)
        {
            loadImgs.interrupt();
            loadImgs = null;
        }

        if (loadImgs  == null)
        {
            // The new loader receives the current page list and the shared view list, and runs on
            // its own thread.
            loadImgs  = new LoadImgs(dataMessageListRestrict, imageViews, page);
            loadImgs.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // Set after the loader starts, and before the arrows and label are updated, so both
        // reflect the new page.
        pageCurrent = page;

        updateVisibilityNavigation();
        updateInfoPage();

        // An empty page means the account has no items, so the info text replaces the loading
        // text.
        if (dataMessageListRestrict.size() > 0)
        {
            tv_loading.setVisibility(View.GONE);
        }
        else
        {
            tv_loading.setVisibility(View.VISIBLE);
            tv_loading.setText(R.string.txt_info_galery);
        }
        // The callback runs as soon as loading has started, without waiting for the thumbnails.
        onLoadDatas.onLoaded();
    }

    /**
     * Permet de définir la visibilité des boutons de navigation (en fonction de la page courante)
     */
    private void updateVisibilityNavigation()
    {
        // On page 1 both "up" arrows are hidden; the fast one also needs at least two pages behind
        // it.
        if (pageCurrent == 1)
        {
            btnUpFast.setVisibility(View.INVISIBLE);
            btnUpSlow.setVisibility(View.INVISIBLE);
        }
        else
        {
            // On page 2 the fast arrow stays hidden even though shiftPage would clamp a ten-page
            // move to page 1.
            if (pageCurrent > 2)
                btnUpFast.setVisibility(View.VISIBLE);
            else
                btnUpFast.setVisibility(View.INVISIBLE);
            btnUpSlow.setVisibility(View.VISIBLE);
        }

        // With a single page (pageMax 1), both rules apply and all four arrows are hidden.
        if (pageCurrent == pageMax)
        {
            btnDownFast.setVisibility(View.INVISIBLE);
            btnDownSlow.setVisibility(View.INVISIBLE);
        }
        else
        {
            // Fast forward is shown when at least two pages lie ahead: with pageMax 7 it appears
            // up to page 5.
            if (pageMax - pageCurrent >= 2)
                btnDownFast.setVisibility(View.VISIBLE);
            else
                btnDownFast.setVisibility(View.INVISIBLE);
            btnDownSlow.setVisibility(View.VISIBLE);
        }
    }

    /**
     *  Decalle le numero de page d'un certain nombre
     */
    private void shiftPage(int decal)
    {
        try
        {
            // Moves by the given step and clamps the result to 1..pageMax. For example, page 3 +
            // 10 with 7 pages goes to page 7, and page 5 - 10 goes to page 1.
            int newPage = pageCurrent + decal;
            if (newPage <= pageMax && newPage >= 1)
            {
                setPageCurrent(newPage);
            }
            else
            {
                // Only one of these two branches can apply, because the in-range case was handled
                // above.
                if (newPage > pageMax)
                    setPageCurrent(pageMax);
                else if (newPage < 1)
                    setPageCurrent(1);
            }
        }
        catch(Exception except)
        {
            GestionLog.logError("Error GestionGalery.shiftPage : " + except.getMessage());
        }
    }

    /**
     * Permet de définir les informations de page dans le cartouche
     */
    private void updateInfoPage()
    {
        txtPage.setVisibility(View.VISIBLE);
        // Formats the label with the current page and the page count, for example 2 and 5.
        String infoToto =  mi.getFormatString(mi.getContextInterface().getResources().getString(R.string.info_pages), pageCurrent, pageMax);
        txtPage.setText(infoToto);
        // A negative wallpaper type selects the photo-style background for the label; any other
        // value selects the classic one.
        if (mi.getAccountCurrent().getParams().getParamsPerso().getTypeFondEcran() < 0)
            txtPage.setBackground(mi.getDrawableFromAttrId(R.attr.background_myAdressEmail_photo));
        else
            txtPage.setBackground(mi.getDrawableFromAttrId(R.attr.background_myAdressEmail_classic));
    }

    /**
     * Permet de définir la visibilité des frame (cas où on arrive en fin de liste)
     */
    private void updateVisibilityFrame()
    {
        // Only the last page can hold fewer items than slots. For example, 17 items on 3 pages
        // leaves 1 item, so slots 1 to 7 are hidden.
        if (pageCurrent == pageMax)
        {
            int nbItemPage = dataMessageListRestrict.size();
            if (nbItemPage < imageViews.size())
            {
                for (int indexFrm = nbItemPage; indexFrm < imageViews.size(); indexFrm++)
                {
                    imageViews.get(indexFrm).setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * One thumbnail result passed from the loader thread to the handler's thread.
     */
    private class StructDatasShowInfos
    {
        Drawable img;
        int indexImageView;
        int indexImg;
    }

    /**
     * Handles a tap on a thumbnail; only ACTION_DOWN is used. Any exception, including a mode that
     * was never set, is logged and the touch is still consumed.
     */
    private class ImgViewTouche implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Other actions return false, so only the press is consumed.
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                try
                {
                    // Each mode reads the StructDataMessage that LoadImgs stored in the view's
                    // tag; a slot that was never filled has no such tag.
                    switch (typeGlyCurrent)
                    {
                        case tsgSelectionPhotoContact:
                        {
                            // Without a tagged item the contact screen receives a null file name.
                            Object tag = v.getTag(R.string.TAG_INFO_IMG);
                            String fileName = null;
                            if (tag instanceof StructDataMessage)
                            {
                                StructDataMessage image = (StructDataMessage) tag;
                                fileName = editImageContact(image);
                            }
                            // Click gating is turned back on before returning to the previous
                            // view.
                            mi.setCanClick(true);
                            mi.backView(new InterfaceViews.DatasView(ViewContact.TStatusContact.tscAddContactPhoto, fileName));
                            break;
                        }
                        case tsgSelectionPhotoWallpaper:
                        {
                            // Stores the path of the chosen image on the account, then returns to
                            // the display settings.
                            Object tag = v.getTag(R.string.TAG_INFO_IMG);
                            if (tag instanceof StructDataMessage)
                            {
                                StructDataMessage image = (StructDataMessage) tag;
                                GestionLog.log("image.getPathImg() = " + image.getPathImg());
                                mi.getAccountCurrent().setPathWallpaperGalerySelected(image.getPathImg());
                            }
                            mi.setCanClick(true);
                            mi.backView(new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipInitType, ViewParameters.TIntiParams.tipAffichage, true));

                            break;
                        }
                        case tsgSelectionDatas:
                        {
                            Object tag = v.getTag(R.string.TAG_INFO_IMG);
                            if (tag instanceof StructDataMessage)
                            {
                                StructDataMessage data = (StructDataMessage) tag;
                                // The gate is asked with a key built from the prefix and this
                                // item's id; afterwards the same key is passed to
                                // setCanClick(false, ...).
                                if (mi.canClick(KEY_BLOCK_SELECT+data.getIdData()))
                                {
                                    // Items that cannot be sent with the account's mail type are
                                    // not added; a message with a single centered OK button is
                                    // shown instead.
                                    if (data.canSendFile(mi.getAccountCurrent().getTypeMail()))
                                    {
                                        ImageView imageview = (ImageView) v;
                                        // Toggles the item: a new item is added and drawn with the
                                        // check overlay; an item already present is removed and
                                        // its plain thumbnail is restored.
                                        if (listDatasSelected.indexOf(data) == -1)
                                        {
                                            listDatasSelected.add(data);
                                            imageview.setImageDrawable(GestionImage.fusion(imageview.getDrawable(), mi.getDrawableFromAttrId(R.attr.check), true));
                                        }
                                        else
                                        {
                                            listDatasSelected.remove(data);
                                            imageview.setImageDrawable(data.getDrawble(true));
                                        }
                                    }
                                    else
                                    {
                                        HashMap<Integer, Integer> listBtn = new HashMap<>();
                                        listBtn.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
                                        mi.showMessage(null, mi.getStringFromId(R.string.file_too_large), listBtn, null, false, false);
                                    }
                                    // Runs after either branch, including the "too large" message,
                                    // for this item's key only.
                                    mi.setCanClick(false, KEY_BLOCK_SELECT+data.getIdData());
                                }
                            }
                            break;
                        }
                        case tsgConsultation:
                        {
                            // Opens the viewer with the tapped item's tag, possibly null.
                            if (mi.canClick())
                            {
                                mi.showView(ManagerInterface.TShowView.tsvShowImage, new InterfaceViews.DatasView(ViewShowImage.TDataShowImage.tdsiInfoImageCurrent, v.getTag(R.string.TAG_INFO_IMG)));
                            }
                            break;
                        }
                        case tsgCopyToUsb:
                        {
                            Object tag = v.getTag(R.string.TAG_INFO_IMG);
                            if (tag instanceof StructDataMessage)
                            {
                                StructDataMessage data = (StructDataMessage) tag;
                                if (mi.canClick(KEY_BLOCK_SELECT+data.getIdData()))
                                {
                                    String path = data.getPathImg();
                                    File file = new File(path);
                                    // A length of 0 is treated as an unknown size: nothing is
                                    // selected and the case is only logged.
                                    if (file.length() > 0)
                                    {
                                        ImageView imageview = (ImageView) v;
                                        if (listDatasSelected.indexOf(data) == -1)
                                        {
                                            // Adds the file only if the new total stays below the
                                            // first free size reported for USB. For example, with
                                            // 3 MB already selected, a 2 MB file and 4 MB free, 5
                                            // is not below 4, so the "too large for USB" message
                                            // is shown.
                                            if (sizeFilesSelected + file.length() < mi.getFacilotab().getGs().getUsbDocumentProvider().getFirstSizeAvailable())
                                            {
                                                sizeFilesSelected += file.length();
                                                listDatasSelected.add(data);
                                                imageview.setImageDrawable(GestionImage.fusion(imageview.getDrawable(), mi.getDrawableFromAttrId(R.attr.check), true));
                                            }
                                            else
                                            {
                                                HashMap<Integer, Integer> listBtn = new HashMap<>();
                                                listBtn.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
                                                mi.showMessage(null, mi.getStringFromId(R.string.file_too_large_for_usb), listBtn, null, false, false);
                                            }
                                        }
                                        else
                                        {
                                            // Deselecting subtracts the current file length, which
                                            // keeps the total equal to the sum of the selected
                                            // files.
                                            sizeFilesSelected -= file.length();
                                            listDatasSelected.remove(data);
                                            imageview.setImageDrawable(data.getDrawble(true));
                                        }
                                    }
                                    else
                                        GestionLog.log("impossible de définir la taille du fichier");
                                    mi.setCanClick(false, KEY_BLOCK_SELECT+data.getIdData());
                                }
                            }
                            break;
                        }
                        default:break;
                    }
                }
                catch (Exception ex)
                {
                    GestionLog.logError("Error GestionGalery.ImgViewTouche.onTouch : " + ex.getMessage());
                }
                // Consumes the press even if the mode did nothing.
                return true;
            }
            return false;
        }
    }

    /**
     * Page-turn touch handler; each instance carries a fixed signed step (-10, -1, 1 or 10).
     */
    private class BtnToucheNavigation implements View.OnTouchListener
    {
        /**
         * Signed page step: a negative value moves back, a positive value moves forward.
         */
        private int pageTooken = 0;

        public BtnToucheNavigation(int _pageTooken)
        {
            pageTooken = _pageTooken;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                try
                {
                    // All four buttons share the MOVE_PAGE key; it is set to false before moving,
                    // so the move runs after the gate is closed.
                    if (mi.canClick(MOVE_PAGE))
                    {
                        mi.setCanClick(false, MOVE_PAGE);
                        shiftPage(pageTooken);
                    }
                }
                catch (Exception except)
                {
                    GestionLog.logError("Error GestionGalery.BtnToucheNavigation.onTouch : " + except.getMessage());
                    except.printStackTrace();
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Load callback that only raises listLoaded, which ControleListLoaded reads on its next poll.
     */
    private class OnLoadDatasGalery implements StructAccount.OnLoadDatas
    {
        @Override
        public void onLoaded()
        {
            // Written without synchronization; it is read by the poll that runs on the handler's
            // thread.
            listLoaded = true;
        }
    }
}
