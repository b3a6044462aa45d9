/*
 * Describes one way to reach a contact: a phone or address string, a MIME type and an app package,
 * with a data id and app name resolved on demand. The stored Context serves those lookups:
 * getId_data_contact asks ManageContactsResolver, getApp_name and getIcon ask ManagerPackageInfo,
 * and getTextShow formats a string resource with the app name. getDataSave and loadData turn the
 * three core fields into a pipe-joined string and back. Entries flagged isReferenceDefault act as
 * wildcards in equals for the phone and, when their MIME type is null, for the MIME type.
 */
package com.bratator.FacilotabS.util.Contact;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bratator.utils.GestionLog;
import com.bratator.utils.ManagerPackageInfo;

import java.util.regex.Pattern;

public class StructContactCall {

    Context ctx = null;

    final String SEP_DATA = "|";
    private String phone = null;
    /**
     * Zero means not yet resolved; getId_data_contact fills it on demand.
     */
    private long id_data_contact = 0;
    private String mime_type = null;
    private String package_name = null;

    private String app_name = null;

    /**
     * String resource id used by getTextShow; zero means no text.
     */
    private int id_text = 0;

    boolean isReferenceDefault = false;

    public static final long ID_DATA_SKYPE = -1;

    public StructContactCall(Context ctx) {
        this.ctx = ctx;
    }

    public StructContactCall(Context ctx, String phone) {
        this.ctx = ctx;
        this.phone = phone;
    }

    /**
     * The copy shares the same Context and takes every field, including a resolved id and a cached
     * app name.
     */
    public StructContactCall(StructContactCall ref) {
        this.ctx = ref.ctx;
        copy(ref);
    }

    private void copy(StructContactCall ref) {
        this.phone = ref.phone;
        this.id_data_contact = ref.id_data_contact;
        this.mime_type = ref.mime_type;
        this.package_name = ref.package_name;
        this.app_name = ref.app_name;
        this.id_text = ref.id_text;
        this.isReferenceDefault = ref.isReferenceDefault;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj==null)
            return false;
        if(StructContactCall.class.isAssignableFrom(obj.getClass())) {
            StructContactCall s = (StructContactCall) obj;
            // A non-zero id settles equality on its own; it is read from the field, so an id not
            // yet resolved by getId_data_contact plays no part here.
            if (id_data_contact != 0 && this.id_data_contact == s.id_data_contact)
                return true;
            else if (((isReferenceDefault || s.isReferenceDefault)||(phone == null&&s.phone==null)) || (phone != null && !phone.isEmpty() && this.phone.equals(s.phone)))
                if (((isReferenceDefault && mime_type==null) || (s.isReferenceDefault && s.mime_type==null)) || (mime_type != null && !mime_type.isEmpty() && this.mime_type.equals(s.mime_type)))
                    if (package_name != null && !package_name.isEmpty() && this.package_name.equals(s.package_name))
                        return true;
            // When the field rules do not match, two entries still count as equal if both have
            // the same phone and neither MIME type nor package.
            return mime_type == null && s.mime_type == null && package_name == null && s.package_name == null
                    && (phone == null ? s.phone == null : phone.equals(s.phone));
        }
        return false;
    }


    public long getId_data_contact() {
        // Lookup needs a non-empty phone; a result of 0 is stored as is, so the next call queries
        // again.
        if (id_data_contact == 0 && phone != null && !phone.isEmpty()) {
            id_data_contact = ManageContactsResolver.getIdContactApp(ctx, phone, package_name, mime_type);
        }
        return id_data_contact;
    }

    public void setId_data_contact(long id_data_contact) {
        this.id_data_contact = id_data_contact;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMime_type() {
        return mime_type;
    }

    public void setMime_type(String mime_type) {
        this.mime_type = mime_type;
    }

    public String getPackage_name() {
        return package_name;
    }

    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }

    public String getApp_name() {
        // The name is looked up once and cached; an empty cached name triggers a new lookup.
        if ((app_name == null || app_name.isEmpty()) && package_name != null)
            app_name = ManagerPackageInfo.getNameApp(ctx, package_name);
        return app_name;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    public int getId_text() {
        return id_text;
    }

    public void setId_text(int id_text) {
        this.id_text = id_text;
    }

    public boolean isReferenceDefault() {
        return isReferenceDefault;
    }

    public void setContext(Context ctx) {
        this.ctx = ctx;
    }

    public void setReferenceDefault(boolean referenceDefault) {
        isReferenceDefault = referenceDefault;
    }

    public String getTextShow() {
        String retText = null;
        if (id_text != 0) {
            // With an app name, the resource string is used as a format whose placeholder receives
            // that name; otherwise the raw string is returned.
            if (getApp_name() != null)
                retText = String.format(ctx.getString(id_text), getApp_name());
            else
                retText = ctx.getString(id_text);
        }
        return retText;
    }

    public Drawable getIcon() {
        Drawable mDrawable = null;
        if (package_name != null) {
            mDrawable = ManagerPackageInfo.getIconApp(ctx, package_name);
        }
        return mDrawable;
    }

    public String getDataSave() {
        // Nulls become the text "null", e.g. phone "123" with no MIME type and package "p" gives
        // "123|null|p".
        String newS = phone + SEP_DATA + mime_type + SEP_DATA + package_name;
        return newS;
    }

    public boolean loadData(String dataStruct) {
        boolean ret = false;

        try {
            // String.split drops trailing empty parts, so a saved string ending in an empty
            // package gives fewer than three parts and returns false.
            String[]tabData = dataStruct.split(Pattern.quote(SEP_DATA));
            if (tabData.length == 3) {
                // "null" leaves the current field value as it was rather than clearing it.
                if (!tabData[0].equals("null"))
                    this.phone = tabData[0];
                if (!tabData[1].equals("null"))
                    this.mime_type = tabData[1];
                if (!tabData[2].equals("null"))
                    this.package_name = tabData[2];
                ret = true;
            }
        } catch (Exception e) {
            GestionLog.logError("StructContactCall.loadData : " + e.getMessage());
            e.printStackTrace();
        }
        return ret;
    }
}
