/*
 * Holds one Skype contact row filled by GestionSkype (contact id, Skype user, display name,
 * account name) and loads that contact's photo on demand. getDrawable asks getPhotoUri whether a
 * photo data row exists for the id, then streams the image from the contact's photo directory or
 * falls back to a themed default image.
 */
package com.bratator.utils.SkypeHelper;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.gestionViews.ManagerInterface;
import com.bratator.utils.GestionLog;

 public class StructDataSkype{

	private String displayName;
	private String accountName;
	private String idContact;
	private String skypeUser;
	private Context ctx;

	public StructDataSkype(final Context ctx){
		// The context serves the content resolver and theme lookups in getDrawable; the setters
		// fill the other fields after construction.
		this.ctx = ctx;
	}

	public String getIdContact(){
		return idContact;
	}

	public void setIdContact(String idContact) {
		this.idContact = idContact;
	}

	public String getSkypeUser(){
		return skypeUser;
		
	}

	public void setSkypeUser(String skypeUser) {
		this.skypeUser = skypeUser;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Returns the photo, the default drawable when no photo row exists, or null if any step
	 * throws, such as a non-numeric idContact reaching Long.parseLong.
	 */
	public Drawable getDrawable(){
		Drawable d = null;
		try{
			Uri uri = getPhotoUri(idContact);
			if(uri != null)
				d = Drawable.createFromStream(ctx.getContentResolver().openInputStream(uri), uri.toString());
			else
				d = ManagerInterface.getDrawableFromAttrId(R.attr.contact_img_defaut, ctx);
		}catch(Exception e){
			GestionLog.logError("StructDataSkype.getDrawable : "+e.getMessage());
		}
		return d;
	}

	private Uri getPhotoUri(String contactId) {
		try
		{
			ContentResolver contentResolver = ctx.getContentResolver();
			// The id is concatenated into the selection, so it must be numeric text; the cursor
			// only tests that a photo row exists and is closed on both paths that reach it.
			Cursor cursor = contentResolver.query(
					ContactsContract.Data.CONTENT_URI, null,
					Data.CONTACT_ID
					+ "="
					+ contactId
					+ " AND "

					+ Data.MIMETYPE
					+ "='"
					+ ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
					+ "'", null, null);
			if (cursor == null) {
				return null; // error in cursor process
			}
			if (!cursor.moveToFirst()) {
				cursor.close();
				return null; // no photo
			}
			cursor.close();
		}catch (Exception e){
			GestionLog.logError("StructDataSkype.getPhotoUri : "+e.getMessage());
			return null;
		}
		// parsing the id is left outside the try so a failure reaches the caller
		Uri person = ContentUris
				.withAppendedId(
						ContactsContract.Contacts.CONTENT_URI,
						Long.parseLong(contactId));
		// Builds the photo URI from the id, e.g. id 42 gives the contacts URI ending in /42
		// followed by the photo directory segment.
		return Uri.withAppendedPath(person,
				ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}
}
