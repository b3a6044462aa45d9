/*
 * Wraps one item shown for a message: a link URI, an HTML path, an info message, or a stored data
 * attachment, depending on which constructor is used. getText returns the caption, but switches to
 * a reload prompt built from the file name when a stored attachment's file is missing on disk.
 * getDrawable picks the item's image: the attachment's own picture, an installed app's icon, or a
 * drawable resolved from a theme attribute. Its empty flag selects placeholder and background
 * variants instead of icons. The Context given to the constructor resolves every string and theme
 * attribute.
 */
package com.bratator.FacilotabS.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.gestionViews.ManagerInterface;
import com.bratator.FacilotabS.util.Mail.StructDataMessage;
import com.bratator.FacilotabS.util.Mail.StructInfoMessage;
import com.bratator.utils.Application.Visio.StructVisioInfos;
import com.bratator.utils.GestionLog;
import com.bratator.utils.ManagerPackageInfo;

import java.io.File;

public class StructItemDataMessage {
	private Context ctx = null;
	
	String text = null;
	Uri url = null;
	String pathHtml = null;
	StructInfoMessage	message = null;	
	StructVisioInfos	svi = null;
	
	/**
	 * Link item. A non-null svi makes isUrlVisio true and lets getDrawable try the icon of the app
	 * named by svi's package name.
	 */
	public StructItemDataMessage(Context context, Uri value, String txt, StructVisioInfos svi) {
		this.url = value;
		this.text = txt;
		this.ctx = context;
		this.svi = svi;
	}
	public StructItemDataMessage(Context context, String ph, String txt) {
		this.text = txt;
		this.pathHtml = ph;
		this.ctx = context;
	}
	public StructItemDataMessage(Context context, StructInfoMessage v, String txt) {
		this.text = txt;
		this.message = v;
		this.ctx = context;
	}
	
	
	
	/**
	 * Set only by the two StructDataMessage constructors. When non-null, it takes precedence over
	 * url in getDrawable and drives the missing-file check in getText.
	 */
	private StructDataMessage dataMessage = null;
	public StructItemDataMessage(Context context, StructDataMessage value) {
		this.dataMessage = value;
		this.ctx = context;
	}
	
	public StructItemDataMessage(Context context, StructDataMessage value, String txt) {
		this.dataMessage = value;
		this.text = txt;
		this.ctx = context;
	}
	/**
	 * Returns the stored text by default. For a data message whose file at getPathImg is absent,
	 * it returns the image, video or generic reload string instead, tested in that order and
	 * formatted with the file name.
	 */
	public String getText() {
		String res = text;
		
		if(dataMessage != null) { // message enregistre en bdd
			String path = dataMessage.getPathImg();
			File file = new File(path);
			if(!file.exists()) {
				if(dataMessage.isImage())
					res = String.format(ManagerInterface.getStringFromId(R.string.txt_reload_image,ctx),dataMessage.getFileName());
				else
				if(dataMessage.isVideo())
					res = String.format(ManagerInterface.getStringFromId(R.string.txt_reload_video,ctx), dataMessage.getFileName());
				else
					res = String.format(ManagerInterface.getStringFromId(R.string.txt_reload_file,ctx), dataMessage.getFileName());
			}
		}
		return res;
	}
	public Uri getUrl() {
		return url;
	}
	public String getPathHtml() {
		return pathHtml;
	}
	public StructInfoMessage getInfoMessage() {
		return message;
	}
	public StructDataMessage getDataMessage() {
		return dataMessage;
	}
	public boolean isUrlVisio() {
		return svi != null;
	}
	public StructVisioInfos getSvi() {
		return svi;
	}
	public Drawable getDrawable() {
		return getDrawable(false);
	}
	/**
	 * Checks branches in a fixed order: data message without text, data message with text, URL,
	 * then nothing. A missing attachment file yields null unless empty asks for a placeholder.
	 */
	public Drawable getDrawable(boolean empty) {
		Drawable drawable = null;
		try	{
			// A data message with no caption shows its own picture via getDrawble(true). If the
			// file is gone, it gets the btn_red attribute only when empty is set.
			if(dataMessage != null && text == null) {
				String path = dataMessage.getPathImg();
				File file = new File(path);
				if(!file.exists()) {
					if(empty)
						drawable = 	ManagerInterface.getDrawableFromAttrId(R.attr.btn_red,ctx);
				}
				else
					drawable = dataMessage.getDrawble(true);
			}
			else
			if(dataMessage != null)
			{
				String path = dataMessage.getPathImg();
				File file = new File(path);
				if(!file.exists()) {
					if(empty)
						drawable = 	ManagerInterface.getDrawableFromAttrId(R.attr.background_attachement3,ctx);
					
				}
				else
				{
					// Type tests run text, music, PDF, doc, then unknown. With empty set, music
					// maps to background 2 and every other type to background 1.
					if(dataMessage.isDocText()) {
						drawable = ManagerInterface.getDrawableFromAttrId(!empty?R.attr.icon_text:R.attr.background_attachement1,ctx);
					}
					else
					if(dataMessage.isMusic())
					{
						drawable = ManagerInterface.getDrawableFromAttrId(!empty?R.attr.icon_music:R.attr.background_attachement2, ctx);
		              }
					else
					if(dataMessage.isPDF())
					{
						drawable = ManagerInterface.getDrawableFromAttrId(!empty?R.attr.icon_pdf:R.attr.background_attachement1,ctx);
		              }
					else
					if(dataMessage.isDocValid())
					{
						drawable = ManagerInterface.getDrawableFromAttrId(!empty?R.attr.icon_doc:R.attr.background_attachement1, ctx);
		              }
					else
					{
						drawable = ManagerInterface.getDrawableFromAttrId(!empty?R.attr.icon_unknown:R.attr.background_attachement1,ctx);
					}
				}
			}
			else
			if(url != null) {
				if(svi != null) {
					// The app icon is tried only when empty is false. A null icon, or empty being
					// true, falls through to the theme attribute.
					if(!empty) {
						drawable = ManagerPackageInfo.getIconApp(ctx, svi.getPackageName());
					}
					if(drawable == null) {
						drawable = ManagerInterface.getDrawableFromAttrId(!empty?R.attr.icon_lien_visio:R.attr.background_attachement4,ctx);
					}
				}
				else {
					drawable = ManagerInterface.getDrawableFromAttrId(!empty?R.attr.icon_lien:R.attr.background_attachement4,ctx);
				}
			}
			else
			{
				// With no data message and no URL, only the empty variant yields a drawable.
				if(empty)
					drawable = ManagerInterface.getDrawableFromAttrId(R.attr.background_attachement3,ctx);
			}
		}
		catch(Exception e){
			// On any exception, the method logs it and returns whatever drawable had been set
			// before, possibly null.
			GestionLog.logError("error StructItemDataMessage.getDrawable : "+e.getMessage());
		}
		return drawable;
	}
}
