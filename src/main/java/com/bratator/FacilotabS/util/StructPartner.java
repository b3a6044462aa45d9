/*
 * Holds one partner profile as plain fields with null-tolerant setters, and answers a few
 * questions from them: whether a listed application is still missing, whether visitor mode is on
 * and with which password, and the logo and wallpaper as images decoded from base64. The three
 * enums map the numeric typeInterface and forceConfig attributes to keys. copy duplicates a whole
 * profile, so one profile's lists can be changed without touching the other's.
 */
package com.bratator.FacilotabS.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bratator.FacilotabS.util.Shortcut.StructShortcut;
import com.bratator.utils.Application.StructApplication;
import com.bratator.utils.FavorisWeb.StructFavoriWeb;
import com.bratator.utils.GestionImage;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.RSS.StructInfoRss;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Partner (branding) profile, filled by GestionXmlPartner from partner.xml. Texts are "" and the
 * address and hours lists are empty when the file has none; the other lists and the two interface
 * maps stay null until the file has an entry for them. Wallpaper and logo are base64 images.
 */
public class StructPartner
{
	/**
	 * Interface colours (ColorInterface node, attribute typeInterface). tpiColorBtnGreen2 holds no
	 * colour but the index of the help button background (0 messages … 5 agenda).
	 */
	public enum TColorInterface
	{
		/**
		 * The numbers in brackets are the typeInterface values read from the file; getTypeParams
		 * matches on them, not on declaration order.
		 */
		tpiColorMenu(0), tpiColorTextMenu(1), tpiColorBandeau(2), tpiColorBandeauTextBase(3), tpiColorBtnGreen2(4);

		private final int value;

		TColorInterface(int value)
		{
			this.value = value;
		}

		/**
		 * An unknown type gives null, a key no view looks for.
		 */
		public static TColorInterface getTypeParams(int typeParams)
		{
			for (TColorInterface type : values())
				if (type.value == typeParams) return type;
			return null;
		}
	}

	/**
	 * Interface edits (EditInterface node, attribute typeInterface); the data attribute is split on
	 * ";" and the first value "1" usually means active. teiModeVisitor: "1" opens the visitor
	 * session, the second value is the visitor password.
	 */
	public enum TEditInterface
	{
		teiActiveAlpha(0), teiActiveParams(1), teiBtnHelp(2), teiColorTextChange(3), teiControlBandeau(4), teiIconAccueilRight(5), teiModeVisitor(6);

		private final int value;

		TEditInterface(int value)
		{
			this.value = value;
		}

		public static TEditInterface getTypeParams(int typeParams)
		{
			// Same lookup as TColorInterface: an unknown number gives null.
			for (TEditInterface type : values())
				if (type.value == typeParams) return type;
			return null;
		}
	}

	/**
	 * How a new partner configuration meets the user's own (Code node, attribute forceConfig):
	 * tfcNone only adds the partner items, tfcReplace also removes what the partner no longer lists.
	 */
	public enum TForceConfig
	{
		tfcNone(0), tfcReplace(1);

		private final int value;

		TForceConfig(int value)
		{
			this.value = value;
		}

		public static TForceConfig getTypeParams(int typeParams)
		{
			// Any value other than 1 gives tfcNone, so only an explicit 1 selects replacement.
			return typeParams == tfcReplace.value ? tfcReplace : tfcNone;
		}
	}

	private String code = "";
	private String name = "";
	private String email = "";
	private String telephone = "";
	private String language = "";
	/**
	 * Kept as read from the file; nothing here interprets these numbers.
	 */
	private int versionCode = 0;
	private int typeTheme = 0;
	private int typeWallpaper = 0;
	private TForceConfig forceConfig = TForceConfig.tfcNone;
	/**
	 * Base64 texts, null when the file gives no image.
	 */
	private String logo64 = null;
	private String wallpaper64 = null;
	private String wallpaper64mini = null;
	private List<String> adresses = new ArrayList<>();
	private List<String> horaires = new ArrayList<>();
	/**
	 * null means the file gave no such list; callers must test for null before use.
	 */
	private List<StructApplication> listAppsInstall = null;
	private List<StructApplication> listAppsShortcut = null;
	private List<StructShortcut> listShortcut = null;
	private List<StructFavoriWeb> listFavWeb = null;
	private List<StructInfoRss> listRss = null;
	private List<StructInfoRss> listRssInfos = null;
	/**
	 * null until the file has an entry; keys are the enums above.
	 */
	private HashMap<TColorInterface, Integer> listParamsInterface = null;
	private HashMap<TEditInterface, String[]> listEditInterface = null;

	/**
	 * Copies every field; the lists and maps are copied too, their items are shared.
	 */
	public void copy(StructPartner source)
	{
		// A null source throws here.
		code = source.code;
		name = source.name;
		email = source.email;
		telephone = source.telephone;
		language = source.language;
		versionCode = source.versionCode;
		typeTheme = source.typeTheme;
		typeWallpaper = source.typeWallpaper;
		forceConfig = source.forceConfig;
		logo64 = source.logo64;
		wallpaper64 = source.wallpaper64;
		wallpaper64mini = source.wallpaper64mini;
		// adresses and horaires are never null, since their setters replace null with an empty
		// list, so they are copied without a test.
		adresses = new ArrayList<>(source.adresses);
		horaires = new ArrayList<>(source.horaires);
		// A null list stays null in the copy, keeping the meaning of no entry.
		listAppsInstall = source.listAppsInstall != null ? new ArrayList<>(source.listAppsInstall) : null;
		listAppsShortcut = source.listAppsShortcut != null ? new ArrayList<>(source.listAppsShortcut) : null;
		listShortcut = source.listShortcut != null ? new ArrayList<>(source.listShortcut) : null;
		listFavWeb = source.listFavWeb != null ? new ArrayList<>(source.listFavWeb) : null;
		listRss = source.listRss != null ? new ArrayList<>(source.listRss) : null;
		listRssInfos = source.listRssInfos != null ? new ArrayList<>(source.listRssInfos) : null;
		listParamsInterface = source.listParamsInterface != null ? new HashMap<>(source.listParamsInterface) : null;
		// The String[] values are shared, so a change inside one array shows in both profiles.
		listEditInterface = source.listEditInterface != null ? new HashMap<>(source.listEditInterface) : null;
	}

	/**
	 * True while a partner application to install is missing on the tablet.
	 */
	public boolean needPrepareDatas(Context context)
	{
		// With no list the result is false; the loop stops at the first application not installed.
		if (listAppsInstall != null)
			for (StructApplication application : listAppsInstall)
				if (!ManagerPackageInfo.isPackageInstalled(context, application.getPackageName())) return true;
		return false;
	}

	public boolean isModeVisitor()
	{
		// null when there is no edit map or no visitor entry.
		String[] data = listEditInterface != null ? listEditInterface.get(TEditInterface.teiModeVisitor) : null;
		// Only an exact "1" in the first value turns visitor mode on.
		return data != null && data.length > 0 && data[0].equals("1");
	}

	public String getPasswordModeVisitor()
	{
		String[] data = listEditInterface != null ? listEditInterface.get(TEditInterface.teiModeVisitor) : null;
		// "" when the entry has no second value.
		return data != null && data.length > 1 ? data[1] : "";
	}

	public boolean existWallpaper()
	{
		// Both null and "" count as no wallpaper.
		return wallpaper64 != null && wallpaper64.length() > 0;
	}

	public Drawable getWallpaper64Drawable()
	{
		return getWallpaper64Drawable(false);
	}

	/**
	 * The miniature falls back on the full wallpaper when the file gives none.
	 */
	public Drawable getWallpaper64Drawable(boolean mini)
	{
		return GestionImage.base64ToDrawable(mini && wallpaper64mini != null && wallpaper64mini.length() > 0 ? wallpaper64mini : wallpaper64);
	}

	/**
	 * The partner logo, null when there is none.
	 */
	public Bitmap getDrawable()
	{
		return getDrawable(logo64);
	}

	/**
	 * An image given as base64 in the partner file, null when absent or unreadable.
	 */
	public Bitmap getDrawable(String image64)
	{
		return GestionImage.base64ToBitmap(image64);
	}

	public void setLogo64(String logo64)
	{
		// null removes the logo.
		this.logo64 = logo64;
	}

	public void setWallpaper64(String wallpaper64)
	{
		this.wallpaper64 = wallpaper64;
	}

	public void setWallpaper64mini(String wallpaper64mini)
	{
		this.wallpaper64mini = wallpaper64mini;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		// null becomes "", keeping the text fields non-null for their getters.
		this.code = code != null ? code : "";
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name != null ? name : "";
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email != null ? email : "";
	}

	public String getTelephone()
	{
		return telephone;
	}

	public void setTelephone(String telephone)
	{
		this.telephone = telephone != null ? telephone : "";
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language != null ? language : "";
	}

	public int getVersionCode()
	{
		return versionCode;
	}

	public void setVersionCode(int versionCode)
	{
		this.versionCode = versionCode;
	}

	public int getTypeTheme()
	{
		return typeTheme;
	}

	public void setTypeTheme(int typeTheme)
	{
		this.typeTheme = typeTheme;
	}

	public int getTypeWallpaper()
	{
		return typeWallpaper;
	}

	public void setTypeWallpaper(int typeWallpaper)
	{
		this.typeWallpaper = typeWallpaper;
	}

	public TForceConfig getForceConfig()
	{
		return forceConfig;
	}

	public void setForceConfig(TForceConfig forceConfig)
	{
		this.forceConfig = forceConfig;
	}

	public List<String> getAdresses()
	{
		return adresses;
	}

	public void setAdresses(List<String> adresses)
	{
		// The given list is kept itself, not copied, so later changes made by the caller show
		// here; null becomes an empty list.
		this.adresses = adresses != null ? adresses : new ArrayList<String>();
	}

	public List<String> getHoraires()
	{
		return horaires;
	}

	public void setHoraires(List<String> horaires)
	{
		this.horaires = horaires != null ? horaires : new ArrayList<String>();
	}

	public List<StructApplication> getListAppsInstall()
	{
		return listAppsInstall;
	}

	public void setListAppsInstall(List<StructApplication> listAppsInstall)
	{
		// Stored as given, null included, which needPrepareDatas reads as nothing to install.
		this.listAppsInstall = listAppsInstall;
	}

	public List<StructApplication> getListAppsShortcut()
	{
		return listAppsShortcut;
	}

	public void setListAppsShortcut(List<StructApplication> listAppsShortcut)
	{
		this.listAppsShortcut = listAppsShortcut;
	}

	public List<StructShortcut> getListShortcut()
	{
		return listShortcut;
	}

	public void setListShortcut(List<StructShortcut> listShortcut)
	{
		this.listShortcut = listShortcut;
	}

	public List<StructFavoriWeb> getListFavWeb()
	{
		return listFavWeb;
	}

	public void setListFavWeb(List<StructFavoriWeb> listFavWeb)
	{
		this.listFavWeb = listFavWeb;
	}

	public List<StructInfoRss> getListRss()
	{
		return listRss;
	}

	public void setListRss(List<StructInfoRss> listRss)
	{
		this.listRss = listRss;
	}

	public List<StructInfoRss> getListRssInfos()
	{
		return listRssInfos;
	}

	public void setListRssInfos(List<StructInfoRss> listRssInfos)
	{
		this.listRssInfos = listRssInfos;
	}

	public HashMap<TColorInterface, Integer> getListParamsInterface()
	{
		return listParamsInterface;
	}

	public void setListParamsInterface(HashMap<TColorInterface, Integer> listParamsInterface)
	{
		this.listParamsInterface = listParamsInterface;
	}

	public HashMap<TEditInterface, String[]> getListEditInterface()
	{
		return listEditInterface;
	}

	public void setListEditInterface(HashMap<TEditInterface, String[]> listEditInterface)
	{
		this.listEditInterface = listEditInterface;
	}
}
