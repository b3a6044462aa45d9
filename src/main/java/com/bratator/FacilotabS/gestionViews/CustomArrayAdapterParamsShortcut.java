/*
 * Shows a paged, two-column list of mixed items (applications, web favourites, Skype entries,
 * contacts, files and existing shortcuts) and turns the touched item into the one StructShortcut
 * being created or edited. getView draws only positions inside the window starting at indexStart
 * and spanning maxItems, and sends even positions to the list whose id is lv_left_apps and odd
 * positions to the other list. A prepareData method for each item type fills the row and ticks it
 * when the item matches element 0 of listSelected. The touch listener fills that shortcut, or a
 * new one, from the item, puts it back as the only selection, tells the managing interface to
 * refresh, and redraws. GoToFirst, loadNext and loadPrevious move the window by whole pages of
 * maxItems.
 */
package com.bratator.FacilotabS.gestionViews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.Contact.StructContact;
import com.bratator.FacilotabS.util.GestionBrowerFolders;
import com.bratator.FacilotabS.util.Shortcut.StructShortcut;
import com.bratator.utils.Application.StructApplication;
import com.bratator.utils.FavorisWeb.StructFavoriWeb;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.SkypeHelper.StructDataSkype;
import com.bratator.utils.Storage.ManageDisk;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CustomArrayAdapterParamsShortcut extends InterfaceCustomArrayAdapter<Object> {
    Context ctx;
    List<Object> listData;
    /**
     * Current selection; only element 0 is read, and it is cast to StructShortcut. An empty list
     * means no shortcut is chosen yet.
     */
    List<Object> listSelected;
    ManagerInterface miParams;
    TypeSelection typeSelection;
    /**
     * Position of the first item in the visible window; paging changes it by maxItems, and
     * GoToFirst resets it to 0.
     */
    int indexStart = 0;
    /**
     * Window size. The constructor replaces the default of 10 with a resource integer, and
     * setMaxItems can change it later.
     */
    int maxItems = 10;
    int pageMax = 0;
    int pageCurrent = 0;
    /**
     * Optional listener told about every accepted touch; when null, the shortcut is still built.
     */
    OnActionItem onActionItem = null;

    /**
     * The listener receives the raw touched item before the shortcut is filled from it.
     */
    public void setOnActionItem(OnActionItem onActionItem){
        this.onActionItem = onActionItem;
    }

    /**
     * Groups the row widgets so the prepareData methods can fill them; each method checks every
     * widget for null before using it.
     */
    private class ViewHolder{
        ImageView iv_app;
        ImageView iv_lock;
        TextView tv_app;
        CheckBox cb_app;
        LinearLayout ll_app;
    }
    /**
     * The list passed here is kept by reference, and loadList clears and refills that same list.
     */
    public CustomArrayAdapterParamsShortcut(Context context, int iResource, List<Object> listData, ManagerInterface miParams) {
        super(context, iResource, listData, miParams);
        ctx = context;
        this.listData = listData;
        this.miParams = miParams;
        listSelected = new ArrayList<Object>();
        maxItems = ctx.getResources().getInteger(R.integer.MAX_ITEM_LIST_APPS);
    }

    @Override
    public View getView(final int position, View view, ViewGroup group) {
        // Inflates a new row only when no recycled view is given; with a null parent, the layout's
        // own root parameters are not applied.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.item_params_app, null);

        }
        try {
            ViewHolder viewHolder =  new ViewHolder();
            viewHolder.iv_app = (ImageView) view.findViewById(R.id.iv_app);
            viewHolder.iv_lock = (ImageView)view.findViewById((R.id.iv_lock));
            viewHolder.tv_app = (TextView) view.findViewById(R.id.tv_app);
            viewHolder.cb_app = (CheckBox) view.findViewById(R.id.cb_app);
            viewHolder.ll_app = (LinearLayout) view.findViewById(R.id.ll_app);

            // Hides rows outside the window and rows that belong to the other column. Example with
            // indexStart 10 and maxItems 10: position 14 is shown in lv_left_apps because 14 % 2
            // is 0, position 15 is shown only in the other list, and position 20 is hidden in
            // both. Each column therefore shows about half a page.
            if(position < indexStart || position >= (indexStart + maxItems) || (position % 2) != ((group.getId() == R.id.lv_left_apps) ? 0 : 1))
                viewHolder.ll_app.setVisibility(View.GONE);
            else {
                viewHolder.ll_app.setVisibility(View.VISIBLE);
                Object dataInfo = getItem(position);
                StructShortcut appsSelected = null;
                if(listSelected.size() > 0 )
                    appsSelected = (StructShortcut) listSelected.get(0);
                if(dataInfo != null) {
                    // Dispatches on the runtime type of the item; an item of any other type leaves
                    // the row widgets as the recycled view had them.
                    if(dataInfo instanceof StructApplication)
                        prepareDataApp(dataInfo, viewHolder);
                    else if(dataInfo instanceof StructFavoriWeb)
                        prepareDataWeb(dataInfo, viewHolder);
                    else if(dataInfo instanceof StructDataSkype)
                        prepareDataSkype(dataInfo, viewHolder);
                    else if(dataInfo instanceof StructContact)
                        prepareDataContact(dataInfo, viewHolder);
                    else if(dataInfo instanceof File)
                        prepareDataFile(dataInfo, viewHolder);
                    else if(dataInfo instanceof StructShortcut)
                        prepareDataShortcut(dataInfo, viewHolder);
                    // Sets a fresh listener on every bind so the captured position follows the row
                    // the recycled view now shows.
                    view.setOnTouchListener(new OnTouchItemApp(position));
                }
            }
        } catch (Exception e) {
            // Any failure while binding is logged, and the view is still returned so the list
            // keeps drawing.
            GestionLog.logError("Error CustomArrayAdapterParamsShortcut.getView : " + e.getMessage());
        }
        return view;
    }

    /**
     * Fills a web favourite row. A matching selected shortcut supplies its own label in place of
     * the favourite's.
     */
    private void prepareDataWeb(Object dataInfo, ViewHolder viewHolder){
        StructFavoriWeb fwSelect = (StructFavoriWeb)dataInfo;
        StructShortcut appsselect = null;

        if(listSelected.size() > 0)
            appsselect = (StructShortcut)listSelected.get(0);

        if(viewHolder.tv_app != null){
            if(appsselect != null){
                // A selected tsWeb shortcut matches a plain favourite by URL and a folder by its
                // id written as decimal text; for example, a folder with id 7 matches data "7".
                // The trim removes the newline left behind when the label or URL is empty.
                if(appsselect.getTypeShortcut() == StructShortcut.TShortcut.tsWeb &&
                   ((!fwSelect.isFolder() && appsselect.getData().equals(fwSelect.getUrl())) || (fwSelect.isFolder() && appsselect.getData().equals("" + fwSelect.getIdWeb()))))
                    viewHolder.tv_app.setText((appsselect.getLibelle() + "\n" + fwSelect.getUrl()).trim());
                else
                    viewHolder.tv_app.setText((fwSelect.getLibelle() + "\n" + fwSelect.getUrl()).trim());
            }else
                viewHolder.tv_app.setText((fwSelect.getLibelle() + "\n" + fwSelect.getUrl()).trim());
        }
        if(viewHolder.iv_lock != null) {
            if(appsselect != null) {
                // When the selected tsWeb shortcut holds this URL, the lock icon follows the flag
                // saved in the shortcut rather than the favourite's own lock state. A folder
                // matched by id falls to the favourite's state.
                if(appsselect.getTypeShortcut() == StructShortcut.TShortcut.tsWeb &&
                   appsselect.getData().equals(fwSelect.getUrl()))
                    viewHolder.iv_lock.setVisibility(StructFavoriWeb.isLocked(appsselect.getFlag()) ? View.VISIBLE : View.GONE);
                else
                    viewHolder.iv_lock.setVisibility(fwSelect.isLocked() ? View.VISIBLE : View.GONE);
            }
            else
                viewHolder.iv_lock.setVisibility(fwSelect.isLocked() ? View.VISIBLE : View.GONE);
        }
        if(viewHolder.iv_app != null){
            // Web rows show no icon; clearing it also removes an icon left from a recycled row.
            viewHolder.iv_app.setImageDrawable(null);
        }
        if(viewHolder.cb_app != null){
            // Ticks the row when the selection's data equals either the URL or the id text; this
            // test does not look at the shortcut type.
            viewHolder.cb_app.setChecked((appsselect != null && (appsselect.getData().equals(fwSelect.getUrl()) || appsselect.getData().equals(""+ fwSelect.getIdWeb()))));
        }
    }

    /**
     * Fills an application row. The selected tsApp shortcut's label replaces the app name when its
     * data is this package name.
     */
    private void prepareDataApp(Object dataInfo, ViewHolder viewHolder){
        StructApplication appSelect = (StructApplication)dataInfo;
        StructShortcut appsselect = null;

        if(listSelected.size() > 0)
            appsselect = (StructShortcut)listSelected.get(0);

        if(viewHolder.tv_app != null){
            if(appsselect != null) {
                if (appsselect.getTypeShortcut() == StructShortcut.TShortcut.tsApp && appsselect.getData().equals(appSelect.getPackageName()))
                    viewHolder.tv_app.setText(appsselect.getLibelle());
                else
                    viewHolder.tv_app.setText(appSelect.getAppName());
            }else
                viewHolder.tv_app.setText(appSelect.getAppName());
        }
        if(viewHolder.iv_app != null){
            viewHolder.iv_app.setImageDrawable(appSelect.getIcon());
        }
        if(viewHolder.iv_lock != null) {
            viewHolder.iv_lock.setVisibility(View.GONE);
        }
        if(viewHolder.cb_app != null){
            // Ticks by package name alone, whatever the shortcut type.
            viewHolder.cb_app.setChecked((appsselect != null && appsselect.getData().equals(appSelect.getPackageName())));
        }
    }

    /**
     * Fills a Skype row, matching the selection through the Skype user name.
     */
    private void prepareDataSkype(Object dataInfo, ViewHolder viewHolder) {
        StructDataSkype ds = (StructDataSkype) dataInfo;
        StructShortcut appsselect = null;

        if(listSelected.size() > 0)
            appsselect = (StructShortcut)listSelected.get(0);

        if(viewHolder.tv_app != null){
            if(appsselect != null) {
                if (appsselect.getTypeShortcut() == StructShortcut.TShortcut.tsCommSkype && appsselect.getData().equals(ds.getSkypeUser()) )
                    viewHolder.tv_app.setText(appsselect.getLibelle());
                else
                    viewHolder.tv_app.setText(ds.getDisplayName());
            }else
                viewHolder.tv_app.setText(ds.getDisplayName());
        }
        if(viewHolder.iv_app != null){
            viewHolder.iv_app.setImageDrawable(ds.getDrawable());
        }
        if(viewHolder.iv_lock != null) {
            viewHolder.iv_lock.setVisibility(View.GONE);
        }
        if(viewHolder.cb_app != null){
            viewHolder.cb_app.setChecked((appsselect != null && appsselect.getData().equals(ds.getSkypeUser())));
        }
    }

    /**
     * Fills a contact row. A contact matches a tsCommSkype shortcut by Skype id, or a tsCommPhone
     * shortcut whose data contains the phone number.
     */
    private void prepareDataContact(Object dataInfo, ViewHolder viewHolder) {
        StructContact cSelect = (StructContact)dataInfo;
        StructShortcut appsselect = null;
        if(listSelected.size() > 0)
            appsselect = (StructShortcut)listSelected.get(0);

        if(viewHolder.tv_app != null){
            if(appsselect != null) {
                // Uses contains rather than equals, so a shortcut whose data holds the phone
                // number inside a longer string still matches. The length check stops an empty
                // phone number, which every string contains, from matching any phone shortcut.
                if ((appsselect.getTypeShortcut() == StructShortcut.TShortcut.tsCommSkype && appsselect.getData().equals(cSelect.getIdSkype()))
                   || (cSelect.getPhone().length() > 0 && appsselect.getTypeShortcut() == StructShortcut.TShortcut.tsCommPhone && appsselect.getData().contains(cSelect.getPhone())) )
                    viewHolder.tv_app.setText(appsselect.getLibelle());
                else
                    viewHolder.tv_app.setText(cSelect.getDisplayName());
            }else
                viewHolder.tv_app.setText(cSelect.getDisplayName());
        }
        if(viewHolder.iv_app != null){
            Drawable d = null;
            // Loads the contact picture only when it has a name and its file exists under the
            // "Destinataire/" folder of the default storage path. Otherwise, or when loading gives
            // null, the theme's default contact image is shown.
            if(!cSelect.getPictureName().equals("") && new File(cSelect.getPathPicture(ManageDisk.getPathFile(miParams.getContextInterface(), null,"Destinataire/", ManageDisk.TFolder.tfDefault))).exists())
                d = cSelect.getDrawble(ManageDisk.getPathFile(miParams.getContextInterface(), null,"Destinataire/", ManageDisk.TFolder.tfDefault));
            if(d != null)
                viewHolder.iv_app.setImageDrawable(d);
            else
                viewHolder.iv_app.setImageDrawable(miParams.getDrawableFromAttrId(R.attr.contact_img_defaut));
        }
        if(viewHolder.iv_lock != null) {
            viewHolder.iv_lock.setVisibility(View.GONE);
        }
        if(viewHolder.cb_app != null){
            // Same match as the label test above, so the tick and the substituted label always
            // agree for contacts.
            boolean checked = (appsselect != null &&
                   ((appsselect.getTypeShortcut() == StructShortcut.TShortcut.tsCommSkype && appsselect.getData().equals(cSelect.getIdSkype()))
                || (cSelect.getPhone().length() > 0 && appsselect.getTypeShortcut() == StructShortcut.TShortcut.tsCommPhone && appsselect.getData().contains(cSelect.getPhone()))));
            viewHolder.cb_app.setChecked(checked);
        }
    }

    /**
     * Fills a document row; a selected tsBrowserFolder shortcut matches when its data equals the
     * file's full path.
     */
    private void prepareDataFile(Object dataInfo, ViewHolder viewHolder){
        File fileSelect = (File)dataInfo;
        StructShortcut appsselect = null;

        if(listSelected.size() > 0)
            appsselect = (StructShortcut)listSelected.get(0);

        if(viewHolder.tv_app != null){
            if(appsselect != null) {
                if (appsselect.getTypeShortcut() == StructShortcut.TShortcut.tsBrowserFolder &&  appsselect.getData().equals(fileSelect.getPath()))
                    viewHolder.tv_app.setText(appsselect.getLibelle());
                else
                    viewHolder.tv_app.setText(fileSelect.getName());
            }else
                viewHolder.tv_app.setText(fileSelect.getName());
        }
        if(viewHolder.iv_app != null){
            viewHolder.iv_app.setImageDrawable(null);
        }
        if(viewHolder.iv_lock != null) {
            viewHolder.iv_lock.setVisibility(View.GONE);
        }
        if(viewHolder.cb_app != null){
            viewHolder.cb_app.setChecked((appsselect != null && appsselect.getData().equals(fileSelect.getPath())));
        }
    }

    /**
     * Fills a row for an existing shortcut; it matches the selection only when both type and data
     * are equal.
     */
    private void prepareDataShortcut(Object dataInfo, ViewHolder viewHolder){
        StructShortcut liSelect = (StructShortcut)dataInfo;
        StructShortcut appsselect = null;

        if(listSelected.size() > 0)
            appsselect = (StructShortcut)listSelected.get(0);

        if(viewHolder.tv_app != null){
            if(appsselect != null) {
                if (appsselect.getTypeShortcut() == liSelect.getTypeShortcut() && appsselect.getData().equals(liSelect.getData()))
                    viewHolder.tv_app.setText(appsselect.getLibelle());
                else
                    viewHolder.tv_app.setText(liSelect.getLibelle());
            }else
                viewHolder.tv_app.setText(liSelect.getLibelle());
        }
        if(viewHolder.iv_app != null) {
            // Built-in home entries take their image from a theme attribute; every other type asks
            // the shortcut for its own icon.
            switch (liSelect.getTypeShortcut()) {
                case tsMessageF:
                    viewHolder.iv_app.setImageDrawable(miParams.getDrawableFromAttrId(R.attr.btn_msg_home));
                    break;
                case tsGaleryF:
                    viewHolder.iv_app.setImageDrawable(miParams.getDrawableFromAttrId(R.attr.btn_galery_home));
                    break;
                case tsGamesF:
                    viewHolder.iv_app.setImageDrawable(miParams.getDrawableFromAttrId(R.attr.btn_games_home));
                    break;
                case tsAppsF:
                    viewHolder.iv_app.setImageDrawable(miParams.getDrawableFromAttrId(R.attr.btn_apps_home));
                    break;
                case tsWebF:
                    viewHolder.iv_app.setImageDrawable(miParams.getDrawableFromAttrId(R.attr.btn_web_home));
                    break;
                case tsAgendaF:
                    viewHolder.iv_app.setImageDrawable(miParams.getDrawableFromAttrId(R.attr.btn_agenda_home));
                    break;
                case tsBrowserFolderF:
                    viewHolder.iv_app.setImageDrawable(miParams.getDrawableFromAttrId(R.attr.btn_documents_home));
                    break;
                case tsEphemeris:
                    viewHolder.iv_app.setImageDrawable(miParams.getDrawableFromAttrId(R.attr.btn_ephemeris_home));
                    break;
                case tsContactsF:
                    viewHolder.iv_app.setImageDrawable(miParams.getDrawableFromAttrId(R.attr.btn_contact_home));
                    break;
                case tsInformationF:
                    viewHolder.iv_app.setImageDrawable(miParams.getDrawableFromAttrId(R.attr.btn_information_home));
                    break;
                default:
                    Drawable draw = liSelect.getIcon(miParams, null);
                    viewHolder.iv_app.setImageDrawable(draw);
                    // A colour value of 1 puts the dark blue background behind the icon. Any other
                    // value clears the background, so a recycled row does not keep the blue from
                    // an earlier item.
                    if(liSelect.getColor() == 1)
                        viewHolder.iv_app.setBackgroundColor(miParams.getColor(R.color.blue_dark));
                    else
                        viewHolder.iv_app.setBackground(null);
                    break;
            }
        }
        if(viewHolder.iv_lock != null) {
            viewHolder.iv_lock.setVisibility(View.GONE);
        }
        if(viewHolder.cb_app != null){
            viewHolder.cb_app.setChecked((appsselect != null &&
                    appsselect.getTypeShortcut() == liSelect.getTypeShortcut() && appsselect.getData().equals(liSelect.getData())));
        }
    }

    @Override
    public void GoToFirst() {
        // Returns to the first page and redraws the rows.
        indexStart = 0;
        notifyDataSetChanged();
    }

    @Override
    public void loadNext() {
        // Moves forward only while items remain past the window. With 25 items and maxItems 10,
        // indexStart goes 0, 10, 20 and then stops, because 30 is not below 25.
        if(indexStart + maxItems < listData.size()) {
            indexStart += maxItems;
            notifyDataSetChanged();
        }
    }

    @Override
    public void loadPrevious() {
        // Steps back one page and never below 0; from 20 it goes to 10, then 0.
        if(indexStart >= maxItems) {
            indexStart -= maxItems;
            notifyDataSetChanged();
        }
    }

    @Override
    public void loadNextMultiple() {

    }

    @Override
    public void loadPreviousMultiple() {

    }

    @Override
    public boolean ExistNext() {
        // Same test that loadNext uses before it advances.
        return indexStart + maxItems < listData.size();
    }

    @Override
    public boolean ExistPrevious() {
        return indexStart > 0;
    }

    @Override
    public void setItemSelected(List<Object> param) {
        // Keeps the caller's list by reference; a touch clears and refills it, so the caller sees
        // the new shortcut in that same list.
        listSelected = param;
        notifyDataSetChanged();
    }

    @Override
    public void setTypeSelection(TypeSelection param) {
        typeSelection = param;
    }

    @Override
    public List<Object> getItemSelected() {
        return listSelected;
    }

    @Override
    public void loadList(List<Object> param) {
        // Clears first and then copies, so param must not be listData itself, or both would end up
        // empty. Afterwards the view returns to the first page.
        listData.clear();
        listData.addAll(param);
        GoToFirst();
    }

    @Override
    public int getPageMax() {
        return pageMax;
    }

    @Override
    public int getPageCurrent() {
        return pageCurrent;
    }

    public void setMaxItems(int maxItemsInt){
        // Ignores zero, negative and unchanged sizes. indexStart is kept as it is, so the window
        // may start in the middle of the new page size.
        if(this.maxItems != maxItemsInt && maxItemsInt > 0){
            this.maxItems = maxItemsInt;
            notifyDataSetChanged();
        }
    }

    public interface OnActionItem{
        void onTouchItem(Object dataInfo);
    }

    /**
     * Captures the adapter position at bind time; the item is read again with getItem when the
     * touch happens.
     */
    private class OnTouchItemApp implements View.OnTouchListener{
        int position;
        public OnTouchItemApp(int idx){
            position = idx;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Acts only on ACTION_DOWN and returns true to consume it; other actions return false.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    // Does nothing unless the managing interface currently allows clicks; the
                    // touch is still consumed.
                    if (miParams.canClick()) {
                        Object dataInfo = getItem(position);
                        if(onActionItem != null)
                            onActionItem.onTouchItem(dataInfo);

                        StructShortcut shortcut = null;
                        // With no selection, a new shortcut is ordered after all existing ones;
                        // for example, 4 saved shortcuts give order 5. Otherwise the selected
                        // shortcut is edited in place.
                        if(listSelected.size() == 0) {
                            shortcut = new StructShortcut();
                            shortcut.setOrdre(miParams.getGestionDatasShortcuts(null).getListShortcut().size() + 1);
                        }else {
                            shortcut = (StructShortcut) listSelected.get(0);
                            // Deletes the icon file stored for the shortcut under the current
                            // account folder before its fields are overwritten.
                            File file = new File(shortcut.getIconPath(miParams.getAccountCurrent().getPathFolder()));
                            if(file.exists())
                                file.delete();
                        }
                        if (shortcut != null) {
                            // Stamps the edit time for every type of item.
                            shortcut.setDateEdit(GestionDate.getTimeToday());
                            Drawable drawable = null;
                            Object ctcSelectAction = null ;
                            if (dataInfo instanceof StructApplication) { // Apps
                                StructApplication app = (StructApplication) dataInfo;

                                shortcut.setTypeShortcut(StructShortcut.TShortcut.tsApp);
                                // Applications are stored by package name, with flag 0.
                                shortcut.setData(app.getPackageName());
                                shortcut.setLibelle(app.getAppName());
                                shortcut.setIcon(app.getIcon());
                                shortcut.setFlag(0);

                            } else if (dataInfo instanceof StructFavoriWeb) { // Application web
                                StructFavoriWeb fw = (StructFavoriWeb) dataInfo;

                                shortcut.setTypeShortcut(StructShortcut.TShortcut.tsWeb);
                                // Folders are stored by id text and plain favourites by URL, the
                                // same forms that prepareDataWeb compares against.
                                if(fw.isFolder())
                                    shortcut.setData("" + fw.getIdWeb());
                                else
                                    shortcut.setData(fw.getUrl());
                                shortcut.setLibelle(fw.getLibelle());
                                shortcut.setIcon(fw.getIcon(ctx));
                                // The flag combines the lock type, the dynamic parameters and the
                                // open mode with a bitwise OR, so these value sets must use separate bits.
                                shortcut.setFlag(fw.getTypeLock().toInt() | fw.getDynamicParams().toInt() | fw.getOpenApp().toInt());
                                // Keeps the favourite's parent id and parent, so the shortcut
                                // stays linked to its folder.
                                shortcut.setIdParent(fw.getIdParent());
                                shortcut.setParentShortcut(fw.getParent());

                            } else if (dataInfo instanceof StructDataSkype) { // Skype
                                StructDataSkype skype = (StructDataSkype) dataInfo;

                                shortcut.setTypeShortcut(StructShortcut.TShortcut.tsCommSkype);
                                shortcut.setData(skype.getSkypeUser());
                                shortcut.setLibelle(skype.getDisplayName());
                                shortcut.setIcon(skype.getDrawable());
                                shortcut.setFlag(0);

                            } else if (dataInfo instanceof StructContact) { // Contacts
                                StructContact contact = (StructContact) dataInfo;

                                // Rewrites the shortcut only when it does not already point to
                                // this contact through its phone number or Skype id. Touching the
                                // contact that is already selected keeps its current type and
                                // data.
                                if(!(shortcut.getData().contains(contact.getPhone()) && contact.getPhone().length() > 0 && shortcut.getTypeShortcut() == StructShortcut.TShortcut.tsCommPhone) &&
                                   !(shortcut.getData().equals(contact.getIdSkype()) && contact.getIdSkype().length() > 0 && shortcut.getTypeShortcut() == StructShortcut.TShortcut.tsCommSkype)) {
                                    // Prefers a phone shortcut built from the first call action
                                    // when the contact has any, and falls back to Skype.
                                    if (contact.getListCallAction().size() > 0) {
                                        shortcut.setTypeShortcut(StructShortcut.TShortcut.tsCommPhone);
                                        shortcut.setData(contact.getListCallAction().get(0).getDataSave());
                                        shortcut.setLibelle(contact.getDisplayName());
                                        if(new File(contact.getPathPicture(ManageDisk.getPathFile(miParams.getContextInterface(), null,"Destinataire/", ManageDisk.TFolder.tfDefault))).exists()
                                                && !contact.getPictureName().equals("")) {
                                            drawable = contact.getDrawble(ManageDisk.getPathFile(miParams.getContextInterface(), null, "Destinataire/", ManageDisk.TFolder.tfDefault));
                                            ctcSelectAction = drawable;
                                        }
                                        // The drawable stays null when the contact has no stored
                                        // picture; unlike the Skype branch below, no default image
                                        // is used.
                                        shortcut.setIcon(drawable);
                                        shortcut.setFlag(0);
                                    } else {
                                        shortcut.setTypeShortcut(StructShortcut.TShortcut.tsCommSkype);
                                        shortcut.setData(contact.getIdSkype());
                                        shortcut.setLibelle(contact.getDisplayName());
                                        // Uses the stored picture when it exists and has a name,
                                        // otherwise the theme's default contact image.
                                        shortcut.setIcon(new File(contact.getPathPicture(ManageDisk.getPathFile(miParams.getContextInterface(), null, "Destinataire/", ManageDisk.TFolder.tfDefault))).exists()
                                                && !contact.getPictureName().equals("") ?
                                                contact.getDrawble(ManageDisk.getPathFile(miParams.getContextInterface(), null, "Destinataire/", ManageDisk.TFolder.tfDefault)) : miParams.getDrawableFromAttrId(R.attr.contact_img_defaut));
                                        shortcut.setFlag(0);
                                    }
                                }
                                // Replaces any drawable set above, so every contact touch sends
                                // the contact itself to the selection view, even when the shortcut
                                // was kept unchanged.
                                ctcSelectAction = contact;
                            } else if (dataInfo instanceof File) { // Documents
                                File file = (File) dataInfo;
                                // Documents are stored by full path, with the flag that shows
                                // subdirectories.
                                shortcut.setTypeShortcut(StructShortcut.TShortcut.tsBrowserFolder);
                                shortcut.setData(file.getPath());
                                shortcut.setLibelle(file.getName());
                                shortcut.setIcon(null);
                                shortcut.setFlag(GestionBrowerFolders.MASK_SHOW_SUBDIRECTORY);
                            } else if (dataInfo instanceof StructShortcut) {
                                // Copies type, data, label and flag from the touched shortcut. The
                                // icon is set only for the built-in types in the switch below;
                                // other types keep whatever icon the target shortcut already had.
                                StructShortcut item = (StructShortcut) dataInfo;
                                shortcut.setTypeShortcut(item.getTypeShortcut());
                                shortcut.setData(item.getData());
                                shortcut.setLibelle(item.getLibelle());
                                shortcut.setFlag(item.getFlag());

                                switch (item.getTypeShortcut()) {
                                    case tsMessageF:
                                        shortcut.setIcon(miParams.getDrawableFromAttrId(R.attr.btn_msg_home));
                                        break;
                                    case tsGaleryF:
                                        shortcut.setIcon(miParams.getDrawableFromAttrId(R.attr.btn_galery_home));
                                        break;
                                    case tsGamesF:
                                        shortcut.setIcon(miParams.getDrawableFromAttrId(R.attr.btn_games_home));
                                        break;
                                    case tsAppsF:
                                        shortcut.setIcon(miParams.getDrawableFromAttrId(R.attr.btn_apps_home));
                                        break;
                                    case tsWebF:
                                        shortcut.setIcon(miParams.getDrawableFromAttrId(R.attr.btn_web_home));
                                        break;
                                    case tsAgendaF:
                                        shortcut.setIcon(miParams.getDrawableFromAttrId(R.attr.btn_agenda_home));
                                        break;
                                    case tsBrowserFolderF:
                                        shortcut.setIcon(miParams.getDrawableFromAttrId(R.attr.btn_documents_home));
                                        // For the documents entry, the copied flag is replaced by
                                        // the flag that shows subdirectories.
                                        shortcut.setFlag(GestionBrowerFolders.MASK_SHOW_SUBDIRECTORY);
                                        break;
                                    case tsEphemeris:
                                        shortcut.setIcon(miParams.getDrawableFromAttrId(R.attr.btn_ephemeris_home));
                                        break;
                                    case tsContactsF:
                                        shortcut.setIcon(miParams.getDrawableFromAttrId(R.attr.btn_contact_home));
                                        break;
                                    case tsInformationF:
                                        shortcut.setIcon(miParams.getDrawableFromAttrId(R.attr.btn_information_home));
                                        break;
                                }
                            }
                            // Leaves the built shortcut as the only selection, in the same list
                            // object the caller gave to setItemSelected.
                            listSelected.clear();
                            listSelected.add(shortcut);
                            // Asks the shortcut selection view to refresh. Only the contact branch
                            // sets ctcSelectAction, so the second message, which carries the
                            // contact, is sent only for contacts.
                            miParams.setDataView(ManagerInterface.TShowView.tsvParamsShortcutSelect, new InterfaceViews.DatasView(ViewParamsShortcutSelect.TDatasView.tdvRefreshCustom));
                            GestionLog.log("ctcSelectAction = " + ctcSelectAction);
                            if(ctcSelectAction != null)
                                miParams.setDataView(ManagerInterface.TShowView.tsvParamsShortcutSelect, new InterfaceViews.DatasView(ViewParamsShortcutSelect.TDatasView.tdvSelectAction, ctcSelectAction));
                            // Redraws so the ticks and labels follow the new selection.
                            notifyDataSetChanged();
                        }
                    }
                } catch (Exception e) {
                    // Errors are logged; the ACTION_DOWN is still consumed.
                    GestionLog.logError("Error CustomArrayAdapterParamsApps.OnTouchItemApp.onTouch: " + e.getMessage());
                }
                return true;
            }
            return false;
        }
    }
}
