/*
 * Holds one ringtone's title, a URI split at its last "/" into a base and an id, and its cursor
 * row, which is -1 when unknown. A -1 row makes playRingtone search for the URI itself.
 */
package com.bratator.utils.Ringtone;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

public class StructRingtone {
	private String Title;
	private String Id;
	private String UriBase;
	private int Position;

	public StructRingtone() {
		this.Title = "";
		this.Id = "";
		this.UriBase = "";
		this.Position = -1;
	}

	/**
	 * Builds the struct from a full URI string and looks up its title. The row stays unknown.
	 */
	public StructRingtone(String uriRingtoneToPlay, Context ctx) {
		this.Position = -1;
		Uri u = Uri.parse(uriRingtoneToPlay);
		Ringtone r = RingtoneManager.getRingtone(ctx, u);
		this.Title = r.getTitle(ctx);
		// A string without "/" makes lastIndexOf return -1, and substring(0, -1) then throws
		// StringIndexOutOfBoundsException.
		this.UriBase = uriRingtoneToPlay.substring(0,
				uriRingtoneToPlay.lastIndexOf("/"));
		this.Id = uriRingtoneToPlay.substring(uriRingtoneToPlay
				.lastIndexOf("/") + 1);
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public String getId() {
		return Id;
	}

	public void setId(String id) {
		Id = id;
	}

	public String getUri() {
		return UriBase;
	}

	public void setUri(String uri) {
		UriBase = uri;
	}

	/**
	 * Joins the base and id back into the full URI, the same way playRingtone does.
	 */
	public String getUriForPlay() {
		return UriBase + "/" + Id;
	}

	public int getPosition() {
		return Position;
	}

	public void setPosition(int position) {
		Position = position;
	}
	

}
