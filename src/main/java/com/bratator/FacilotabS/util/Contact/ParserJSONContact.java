/*
 * Serialises a contact's selected actions to JSON and rebuilds them from it. The actions are first
 * turned into a JSON array string, and that string is then stored as a plain string value under
 * "contact_actions" inside an outer object. Loading reverses both steps, clears the contact's
 * current selection, and marks each rebuilt action as a default reference.
 */
package com.bratator.FacilotabS.util.Contact;

import android.content.Context;

import com.bratator.utils.GestionLog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//***************************************************************************
public class ParserJSONContact {
//***************************************************************************

private static final String KEY_CONTACT_ACTION = "contact_actions";

//---------------------------------------------------------------------------
public static String getCharacteristics(StructContact structContact) {
//---------------------------------------------------------------------------
    JSONObject jsonObjS = new JSONObject();
    // The outer object stays empty unless there is at least one selected action.
    try {
        List<StructContactAction> listData = structContact.getListActionSelected();
        if (listData.size() > 0) {
            String value = getDataJSONContactActions(listData);
            // The array is stored as a string, so the result holds an escaped array, e.g.
            // {"contact_actions":"[...]"}.
            if (value != null) jsonObjS.put(KEY_CONTACT_ACTION, value);
        }
    } catch (JSONException e) {
        GestionLog.logError("ParserJSONContact.getCharacteristics : " + e.getMessage());
        e.printStackTrace();
    }

    // null rather than "{}" when there is nothing to save, which callers must handle.
    if (jsonObjS.length() == 0)  return null;

    return jsonObjS.toString();
}
//---------------------------------------------------------------------------

//---------------------------------------------------------------------------
public static String getDataJSONContactActions(List<StructContactAction> listData) {
//---------------------------------------------------------------------------
    if (listData.size() > 0) {
        JSONArray jsonArray = new JSONArray();
        for (StructContactAction structContactAction : listData) {
            // Each element is whatever getDataSave returns; loading reads elements back through
            // toString.
            jsonArray.put(structContactAction.getDataSave());
        }
        if (jsonArray.length() > 0) return jsonArray.toString();
    }

    // null for an empty list.
    return null;
}
//---------------------------------------------------------------------------

//---------------------------------------------------------------------------
public static boolean loadDataJSONContactActions(Context context, List<StructContactAction> listData, String strDatas) {
//---------------------------------------------------------------------------
    boolean result = false;

    try {
        // A null or empty string adds nothing and returns false.
        if (strDatas != null && !strDatas.isEmpty()) {
            JSONArray jsonArray = new JSONArray(strDatas);
            for (int i = 0; i < jsonArray.length(); i++)  {
                String strJsonObjS = jsonArray.get(i).toString();
                StructContactAction structContactAction = new StructContactAction(context, strJsonObjS);
                // Every action rebuilt from stored data is flagged as a default reference.
                structContactAction.isReferenceDefault = true;
                // Entries already in the list, by StructContactAction's equals, are skipped, so
                // repeated loads do not duplicate actions.
                if (!listData.contains(structContactAction)) listData.add(structContactAction);
            }
            // true once the whole array is read; a JSON error partway leaves earlier actions in
            // the list and returns false.
            result = true;
        }
    }
    catch (JSONException e) {
        GestionLog.logError("ParserJSONContact.loadDataJSONContactAction : " + e.getMessage());
        e.printStackTrace();
    }

    return result;
}
//---------------------------------------------------------------------------

//---------------------------------------------------------------------------
public static boolean loadCharacteristics(StructContact structContact, String strCharacteristics) {
//---------------------------------------------------------------------------
    boolean result = false;

    try {
        // Returns true for a null or empty string and when the key is missing; only malformed JSON
        // gives false.
        if (strCharacteristics != null && !strCharacteristics.isEmpty()) {
            JSONObject jsonObjS = new JSONObject(strCharacteristics);
            if (jsonObjS.has(KEY_CONTACT_ACTION)) {
                List<StructContactAction> listDataAction = structContact.getListActionSelected();
                // The old selection is cleared only when the key is present, so saved actions
                // replace it instead of merging.
                listDataAction.clear();
                // The inner result is ignored, so a bad action array still leaves the cleared list
                // and a true result.
                loadDataJSONContactActions(structContact.ctx, listDataAction, jsonObjS.getString(KEY_CONTACT_ACTION));
            }
        }
        result = true;
    } catch (JSONException e) {
        GestionLog.logError("ParserJSONContact.loadCharacteristics : " + e.getMessage());
        e.printStackTrace();
    }

    return result;
}
//---------------------------------------------------------------------------

}
//***************************************************************************
