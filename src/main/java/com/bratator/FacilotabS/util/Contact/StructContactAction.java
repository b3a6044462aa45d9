/*
 * Extends a contact call entry with an extra data string and a sender type, and saves both ahead
 * of the inherited call fields. getDataSave writes "data|senderCode", then a marker made from the
 * class name between pipes, then the parent's "phone|mime|package" string. loadData splits on that
 * marker first and hands the right-hand part to the parent. equals adds data and sender checks on
 * top of the parent's matching, and getIcon falls back to theme drawables chosen by sender type
 * when the parent finds no app icon.
 */
package com.bratator.FacilotabS.util.Contact;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.gestionViews.ManagerInterface;
import com.bratator.utils.GestionLog;

import java.util.regex.Pattern;

public class StructContactAction extends StructContactCall {
    /**
     * Pipes around the fully qualified class name, so this marker differs from the single-pipe
     * SEP_DATA used inside each part.
     */
    final String SEP_CLASS_CTC_ACTION = "|" + StructContactAction.class.getName() + "|";

    private String data = null;
    private StructContact.typeSender tSender = StructContact.typeSender.tsAppsCall;

    public StructContactAction(Context ctx, String data, StructContact.typeSender tSender) {
        super(ctx);
        this.data = data;
        this.tSender = tSender;
    }

    public StructContactAction(Context ctx, String data) {
        super(ctx);
        // Field initializers have already run when this body executes, so the values loadData
        // reads into data and tSender are not reset afterwards.
        loadData(data);
    }

    /**
     * Copies the call fields from sAct; data stays null and the sender is tsAppsCall.
     */
    public StructContactAction(StructContactCall sAct) {
        super(sAct);
        this.tSender = StructContact.typeSender.tsAppsCall;
    }

    public StructContactAction(StructContactCall sAct, StructContact.typeSender tSender) {
        super(sAct);
        this.tSender = tSender;
    }


    @Override
    public boolean equals(Object obj) {
        boolean ret = false;
        if (obj==null)
            return false;
        boolean isAct = super.equals(obj);
        // When obj is an action, both sides must pass the parent's matching, have equal data (or
        // both null, or either marked as reference default), and share the same sender.
        if (StructContactAction.class.isAssignableFrom(obj.getClass())) {
            StructContactAction sctcAct2 = (StructContactAction) obj;
            if (isAct) {
                if(
                        (isReferenceDefault||sctcAct2.isReferenceDefault)||
                                (this.data == null&&sctcAct2.data==null)||
                                (data!=null&&data.equals(sctcAct2.data))) {
                    if (tSender == sctcAct2.tSender)
                        ret = true;
                }
            }
        } else if (StructContactCall.class.isAssignableFrom(obj.getClass())) {
            // A plain call compared with an action is judged by the parent's fields alone,
            // ignoring data and sender.
            return isAct;
        }
        return ret;
    }

    @Override
    public Drawable getIcon() {
        Drawable mDrawable = super.getIcon();
        if (mDrawable == null) {
            // Mail and phone senders share the R.attr.btn_msg_home drawable, phone calls get
            // R.attr.btn_call_phone, and any other sender keeps null.
            if (tSender == StructContact.typeSender.tsMail || tSender == StructContact.typeSender.tsPhone)
                mDrawable = ManagerInterface.getDrawableFromAttrId(R.attr.btn_msg_home, ctx);
            else if (tSender == StructContact.typeSender.tsPhoneCall)
                mDrawable = ManagerInterface.getDrawableFromAttrId(R.attr.btn_call_phone, ctx);
        }
        return mDrawable;
    }



    public String getData() {
        return data;
    }

    public StructContact.typeSender getTSender() {
        return tSender;
    }

    @Override
    public String getDataSave() {
        String s = super.getDataSave();
        String newS = "";
        // A null data is written as the text "null", which loadData reads back by leaving the
        // field unchanged.
        newS += data+SEP_DATA+tSender.toInt();
        return newS + SEP_CLASS_CTC_ACTION + s;
    }

    @Override
    public boolean loadData(String dataStruct) {
        boolean ret = false;
        try {
            String[]tabData = dataStruct.split(Pattern.quote(SEP_CLASS_CTC_ACTION));
            if (tabData.length == 2) {
                String stringCall = tabData[1];
                super.loadData(stringCall);
                String stringAction = tabData[0];
                // Example: "abc|2" gives data "abc" and the sender for code 2, while a data value
                // that itself contains "|" splits into more than two parts and makes loadData
                // return false.
                tabData = stringAction.split(Pattern.quote(SEP_DATA));
                if (tabData.length == 2) {
                    if (!tabData[0].equals("null"))
                        this.data = tabData[0];
                    this.tSender = StructContact.typeSender.fromInt(Integer.parseInt(tabData[1]));
                    // Returns true only when the action part also has the expected field count.
                    ret = true;
                }
            }
        } catch (Exception e) {
            GestionLog.logError("StructContactAction.loadData : " + e.getMessage());
            e.printStackTrace();
        }
        return ret;
    }
}
