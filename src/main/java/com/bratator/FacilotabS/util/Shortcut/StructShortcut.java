/*
 * Holds one shortcut record: ids, display order, a data string, a label, a type, an int flag, a
 * color, a last-click timestamp and a lazily loaded icon. TShortcut turns stored integer codes
 * into types and reports which codes are default or forced. equals identifies two shortcuts by a
 * shared non-zero id, and otherwise by content (data, type and parent). compareTo sorts only by
 * ordre. getIcon resolves the icon on first use and caches it, and getFavWebInfo converts the
 * record into a StructFavoriWeb by decoding data and flag.
 */
package com.bratator.FacilotabS.util.Shortcut;

import android.graphics.drawable.Drawable;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.gestionViews.ManagerInterface;
import com.bratator.utils.FavorisWeb.StructFavoriWeb;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionString;

import java.io.File;

public class StructShortcut implements Comparable<StructShortcut> {

	/**
	 * Instance constant appended to the caller's base path by getIconPath, so that path must end
	 * with a separator: "base/" gives "base/dataShortcut/42.png" for id 42.
	 */
	public final String FOLDER_ICON = "dataShortcut/";

	/**
	 * Declaration order differs from the codes (12 and 13 come before 10), so ordinal() is not the
	 * stored code. Persist with toInt() and read back with getTypeShortcut.
	 */
	public enum TShortcut {
		tsNull(-1),
		/**
		 * Dossier Favoris Web
		 * string clef null
		 */
		tsFolder(0),

		/**
		 * Web
		 * idUrl cf BD
		 * ouvre dans appli
		 */
		tsWeb(1),

		/**
		 * App
		 * idUrl cf BD
		 * ouvre dans appli
		 */
		tsApp(2),

		/**
		 * Communication
		 * Skype
		 */
		tsCommSkype(3),

		/**
		 * Messagerie : dossier raccourcit
		 * string clef null
		 */
		tsMessageF(4),

		/**
		 * Galerie : dossier raccourcit
		 * string clef null
		 */
		tsGaleryF(5),

		/**
		 * Jeux : dossier raccourcit
		 * string clef null
		 */
		tsGamesF(6),

		/**
		 * Applications : dossier raccourcit
		 * string clef null
		 */
		tsAppsF(7),

		/**
		 * Web : dossier raccourcit
		 * string clef null
		 */
		tsWebF(8),

		/**
		 * Agenda : dossier raccourcit
		 * string clef 0
		 */
		tsAgendaF(9),
		
		/**
		 * Shortcut folder (raccourcis browser)
		 * string int clef 
		 */
		tsBrowserFolderF(12),
		
		/**
		 * Shortcut root (raccourcis browser)
		 * string int clef 
		 */
		tsBrowserFolder(13),
		
		/**
		 * Fiche de Liaison
		 * string clef 0
		 */
		tsAssistance(10),
		
		/**
		 * Ephemeride
		 * string clef null
		 */
		tsEphemeris(11),
		
		/**
		 * Messagerie : écrire message
		 * string clef null
		 */
		tsMessageWriteF(14),
		
		/**
		 * Communication
		 * Phone
		 */
		tsCommPhone(15),
		
		/**
		 * Contacts : dossier raccourcit
		 * string clef null
		 */
		tsContactsF(16),
		
		/**
		 * Informations : dossier raccourcit
		 * string clef null
		 */
		tsInformationF(17),
		
		/**
		 * Informations
		 * string clef numeroOrdre du menu
		 */
		tsInformation(18);
		
		private TShortcut(int value) {
			this.value = value;
		}

		int value;

		public int toInt() {
			return value;
		}

		/**
		 * Each code from 0 to 18 maps to its constant, and any other code, such as -1 or 19,
		 * yields tsNull. A new constant needs its own case here, or it reads back as tsNull.
		 */
		public static TShortcut getTypeShortcut(int codeShortcut) {
			TShortcut shortcut = tsNull;
			switch (codeShortcut) {
			case 0:
				shortcut = tsFolder;
				break;
			case 1:
				shortcut = tsWeb;
				break;
			case 2:
				shortcut = tsApp;
				break;
			case 3:
				shortcut = tsCommSkype;
				break;
			case 4:
				shortcut = tsMessageF;
				break;
			case 5:
				shortcut = tsGaleryF;
				break;
			case 6:
				shortcut = tsGamesF;
				break;
			case 7:
				shortcut = tsAppsF;
				break;
			case 8:
				shortcut = tsWebF;
				break;
			case 9:
				shortcut = tsAgendaF;
				break;
			case 10:
				shortcut = tsAssistance;
				break;
			case 11:
				shortcut = tsEphemeris;
				break;
			case 12:
				shortcut = tsBrowserFolderF;
				break;
			case 13:
				shortcut = tsBrowserFolder;
				break;
			case 14:
				shortcut = tsMessageWriteF;
				break;
			case 15:
				shortcut = tsCommPhone;
				break;
			case 16:
				shortcut = tsContactsF;
				break;
			case 17:
				shortcut = tsInformationF;
				break;
			case 18:
				shortcut = tsInformation;
				break;
			default:
				break;
			}
			return shortcut;
		}
		
		/**
		 * True for codes 4 to 12, 16 and 17. tsFolder, tsWeb, tsApp, both communication types,
		 * tsBrowserFolder(13), tsMessageWriteF(14) and tsInformation(18) return false.
		 */
		public boolean isDefaultFacilotab() {
			boolean isDefault = false;
			switch (value) {
			case 4: case 5: case 6: case 7: case 8: case 9: case 10: case 11: case 12:
			case 16: case 17:
				isDefault = true;
				break;
			default :
				isDefault = false;
				break;
			}
			return isDefault;
		}
		
		/**
		 * Only code 10, tsAssistance, is forced.
		 */
		public boolean isForced() {
			boolean isForced = false;
			switch (value) {
			case 10:
				isForced = true;
				break;
			default :
				isForced = false;
				break;
			}
			return isForced;
		}
	}

	private long idShortcut;
	private long idParent;
	private int ordre;
	private long dateEdit;
	private String data;
	private String libelle;
	private TShortcut typeShortcut;
	private Drawable icon;
	private int flag;
	private int color;
	private long tsLastClick;
	private boolean needSaveLastClick;
	/**
	 * Typed Object; getFavWebInfo uses it only when it is a StructFavoriWeb.
	 */
	private Object parentShortcut;

	public StructShortcut() {
		super();
		this.idShortcut = 0;
		this.idParent = 0;
		// MAX_VALUE makes a shortcut with no assigned order sort after every ordered one in
		// compareTo.
		this.ordre = Integer.MAX_VALUE;
		this.dateEdit = 0;
		// data starts as "", and setData turns null into "", so equals and getFavWebInfo can use
		// it without a null check.
		this.data = "";
		this.libelle = null;
		this.typeShortcut = TShortcut.tsNull;
		this.icon = null;
		this.flag = 0;
		this.color = 0;
		this.tsLastClick = 0;
		this.needSaveLastClick = false;
		this.parentShortcut = null;
	}

	/**
	 * Resets every field, then copies with keepId true. tsLastClick, needSaveLastClick and
	 * parentShortcut are not copied and keep their defaults. A null argument throws
	 * NullPointerException inside copy.
	 */
	public StructShortcut(StructShortcut shortcut) {
		super();
		this.idShortcut = 0;
		this.idParent = 0;
		this.ordre = Integer.MAX_VALUE;
		this.dateEdit = 0;
		this.data = "";
		this.libelle = null;
		this.typeShortcut = TShortcut.tsNull;
		this.icon = null;
		this.flag = 0;
		this.color = 0;
		this.tsLastClick = 0;
		this.needSaveLastClick = false;
		this.parentShortcut = null;
		copy(shortcut);
	}

	@Override
	public boolean equals(Object object) {
		if (object == null) {
			return false;
		}

		if (!StructShortcut.class.isAssignableFrom(object.getClass())) {
			return false;
		}
		StructShortcut shortcut = (StructShortcut) object;
		// Equal non-zero ids match at once. Two different non-zero ids with a product of at least
		// zero, such as 5 and 7, never match. If either id is 0, or the ids have opposite signs
		// (-3 and 4 give -12), the check falls through to compare content.
		if (getIdShortcut() != 0 && getIdShortcut() == shortcut.getIdShortcut()) {
			return true;
		} else if (getIdShortcut() * shortcut.getIdShortcut() >= 0
				&& getIdShortcut() != 0 && shortcut.getIdShortcut() != 0) {
			// deja testé le equals de l'idShortcut (pas ordre identique car 0 et 0 serait equals)
			return false;
		}
		
		// checker aussi pour identifier qu'il s'agit d'éléments dynamiques qui possèdent des éléments équivalents
		// deux éléments pour appeler www.mail.com sont equals
		if (getData().equals(shortcut.getData()) ||
				GestionString.tryStrToLong(getData()) && GestionString.tryStrToLong(shortcut.getData()) && libelle != null && libelle.equalsIgnoreCase(shortcut.libelle)) {
			// Content matches when the data strings are equal, or when both are numeric and the
			// labels match ignoring case (data "12" and "34" with labels "Mail" and "mail"). Type
			// and parent id must then also agree.
			return getTypeShortcut() == shortcut.getTypeShortcut()
					&& getIdParent() == shortcut.getIdParent();
			
		}
		return false;
	}

	@Override
	public int compareTo(StructShortcut another) {
		// A failure such as a null argument is logged and leaves sort at 0, so the pair is treated
		// as equal.
		int sort = 0;
		try {
			// Ascending by ordre. Equal ordre values give 0.
			sort = another.getOrdre() > getOrdre() ? -1 : (another.getOrdre() == getOrdre() ? 0 : 1);
		} catch (Exception e) {
			GestionLog.logError("error StructShortcut.compareTo : " + e.getMessage());
		}
		return sort;
	}

	public long getIdShortcut() {
		return idShortcut;
	}

	public void setIdShortcut(long idShortcut) {
		this.idShortcut = idShortcut;
	}

	public long getIdParent() {
		return idParent;
	}

	public void setIdParent(long idParent) {
		this.idParent = idParent;
	}

	public int getOrdre() {
		return ordre;
	}

	public void setOrdre(int ordre) {
		this.ordre = ordre;
	}
	
	public long getDateEdit() {
		return dateEdit;
	}
	
	public void setDateEdit(long dateEdit) {
		this.dateEdit = dateEdit;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		if (data == null) {
			this.data = "";
		} else {
			this.data = data;
		}
	}

	public String getLibelle() {
		return libelle;
	}

	/**
	 * Returns true only when the stored label changes. null to "A" returns true, "A" to "A"
	 * returns false, and "A" to null returns true. When the current label is null it always
	 * assigns and returns true, even for null.
	 */
	public boolean setLibelle(String libelle) {
		boolean av = false;
		if (this.libelle == null || !this.libelle.equals(libelle)) {
			this.libelle = libelle;
			av = true;
		}
		return av;
	}

	public TShortcut getTypeShortcut() {
		return typeShortcut;
	}

	public void setTypeShortcut(TShortcut typeShortcut) {
		this.typeShortcut = typeShortcut;
	}
	
	/**
	 * Goes through getTypeShortcut, so an unknown code stores tsNull.
	 */
	public void setTypeShortcut(int typeShortcut) {
		this.typeShortcut = TShortcut.getTypeShortcut(typeShortcut);
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public String getIconPath(String path) {
		return path + FOLDER_ICON + idShortcut + ".png";
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	/**
	 * Resolves only while no icon is cached and managerInterface is non-null. Built-in folder
	 * types read a theme attribute. Every other type, tsNull included, loads the png named after
	 * idShortcut if the file exists. The result is cached, so later calls ignore path. A missing
	 * file leaves icon null and is retried on the next call. Exceptions are logged, and the
	 * current icon, possibly null, is returned.
	 */
	public Drawable getIcon(ManagerInterface managerInterface, String path) {
		try {
			if (icon == null && managerInterface != null) {
				switch (typeShortcut) {
				case tsMessageF:
					icon = managerInterface.getDrawableFromAttrId(R.attr.btn_msg_home);
					break;
				case tsBrowserFolderF:
				case tsBrowserFolder:
					icon = managerInterface.getDrawableFromAttrId(R.attr.btn_documents_home);
					break;
				case tsGaleryF:
					icon = managerInterface.getDrawableFromAttrId(R.attr.btn_galery_home);
					break;
				case tsGamesF:
					icon = managerInterface.getDrawableFromAttrId(R.attr.btn_games_home);
					break;
				case tsAppsF:
					icon = managerInterface.getDrawableFromAttrId(R.attr.btn_apps_home);
					break;
				case tsWebF:
					icon = managerInterface.getDrawableFromAttrId(R.attr.btn_web_home);
					break;
				case tsAgendaF:
					icon = managerInterface.getDrawableFromAttrId(R.attr.btn_agenda_home);
					break;
				case tsAssistance:
					icon = managerInterface.getDrawableFromAttrId(R.attr.btn_assistance_home);
					break;
				case tsEphemeris:
					icon = managerInterface.getDrawableFromAttrId(R.attr.btn_ephemeris_home);
					break;
				case tsContactsF:
					icon = managerInterface.getDrawableFromAttrId(R.attr.btn_contact_home);
					break;
				case tsInformationF:
					icon = managerInterface.getDrawableFromAttrId(R.attr.btn_information_home);
					break;
				default:
					String pathFile = getIconPath(path);
					File file = new File(pathFile);
					if (file.exists()) {
						icon = Drawable.createFromPath(file.getPath());
					}
					break;
				}
			}
		} catch (Exception e) {
			GestionLog.logError("StructShortcut.getIcon : " + e.getMessage());
		}
		return icon;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public long getTsLastClick() {
		return tsLastClick;
	}

	/**
	 * The one-argument form always marks a real change as needing to be saved.
	 */
	public void setTsLastClick(long tsLastClick) {
		setTsLastClick(tsLastClick, true);
	}
	
	/**
	 * Nothing happens when ts equals the stored value, so setting the same timestamp leaves
	 * needSaveLastClick untouched. Only a change with needSave false sets the flag back to false
	 * in this class.
	 */
	public void setTsLastClick(long ts, boolean needSave) {
		if (tsLastClick != ts) {
			this.tsLastClick = ts;
			this.needSaveLastClick = needSave; 
		}
	}
	
	public Object getParentShortcut() {
		return parentShortcut;
	}
	
	public void setParentShortcut(Object parentShortcut) {
		this.parentShortcut = parentShortcut;
	}
	
	public boolean isNeedSaveLastClick() {
		return needSaveLastClick;
	}
	
	public void copy(StructShortcut shortcutBase) {
		copy(shortcutBase, true);
	}
	
	/**
	 * With keepId false this object keeps its own idShortcut. tsLastClick, needSaveLastClick and
	 * parentShortcut are never copied, and icon is shared by reference.
	 */
	public void copy(StructShortcut shortcutBase, boolean keepId) {
		if (keepId) {
			this.idShortcut = shortcutBase.idShortcut;
		}
		this.data = shortcutBase.data;
		this.libelle = shortcutBase.libelle;
		this.dateEdit = shortcutBase.dateEdit;
		this.typeShortcut = shortcutBase.typeShortcut;
		this.ordre = shortcutBase.ordre;
		this.idParent = shortcutBase.idParent;
		this.icon = shortcutBase.icon;
		this.flag = shortcutBase.flag;
		this.color = shortcutBase.color;
	}
	
	/**
	 * Numeric data such as "42" becomes the web id 42, and any other data becomes the url. The
	 * same flag int is decoded separately by each of the three StructFavoriWeb enums. The parent
	 * link is set only when parentShortcut is a StructFavoriWeb.
	 */
	public StructFavoriWeb getFavWebInfo() {
		StructFavoriWeb fav = new StructFavoriWeb("", libelle);
		if (GestionString.tryStrToLong(data)) {
			fav.setIdWeb(Long.parseLong(data));
		} else {
			fav.setUrl(data);
		}
		fav.setAppOpen(StructFavoriWeb.TAppOpen.getTypeAppOpen(getFlag()));
		fav.setDynamicParams(StructFavoriWeb.TDynamicParams.getTypeDynamicParams(getFlag()));
		fav.setTypeLock(StructFavoriWeb.TLockUrl.getTypeLock(getFlag()));
		fav.setIdParent(getIdParent());
		if (parentShortcut != null && parentShortcut instanceof StructFavoriWeb) {
			fav.setParent((StructFavoriWeb) parentShortcut);
		}
		return fav;
	}

}
