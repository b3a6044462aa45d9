package com.bratator.utils.Application;

import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;

import com.bratator.utils.GestionLog;

import java.text.Collator;
import java.util.Comparator;

/**
 * Describes one application. The natural order is by ordre and then by localized name. Equality
 * uses a non-zero id, or otherwise the package name together with the class name.
 */
public class StructApplication implements Comparable<StructApplication> {
	private long idApp = 0;
	private long idParent = 0;
	private long sizeMemory = 0;
	private int ordre = -1;
	private int ordreSuggest = 0;
	private int minSdk = 0;
	private long dateEdit = 0;
	
	private String appName = "";
	private String packageName = "";
	private String versionName = "";
	private String infoApp = null;
	private String urlApk = null;
	private String className = null;
	private String activitySettings = null;
	private int versionCode = 0;
	private boolean isShow = false;
	private boolean isSystem = false;
	private Drawable icon = null;
	private Collator collator = Collator.getInstance();
	private boolean isInstalled = false;
	private boolean isDebug = false;
	private boolean isIntern = false;
	
	public StructApplication() {
	}
	
	/**
	 * Copies the fields handled by copy, plus the display and state flags. The icon is shared with
	 * the source rather than duplicated. sizeMemory, minSdk and activitySettings are not copied.
	 */
	public StructApplication(StructApplication aPrec) {
		this.copy(aPrec);
		this.icon = aPrec.icon;
		this.ordreSuggest = aPrec.ordreSuggest;
		this.infoApp = aPrec.infoApp;
		this.urlApk = aPrec.urlApk;
		this.isSystem = aPrec.isSystem;
		this.isInstalled = aPrec.isInstalled;
		this.isDebug = aPrec.isDebug;
		this.isIntern = aPrec.isIntern;
	}
	
	/**
	 * Any exception, such as a null name, is logged and the method returns 0, so the two entries
	 * are then treated as equal for ordering.
	 */
	@Override
	public int compareTo(StructApplication another) {
		int retour = 0;
		try {
			if (ordre != another.ordre)
				retour = (ordre > another.ordre) ? 1 : -1;
			else
				retour = collator.compare(appName, another.appName);
		} catch (Exception e) {
			GestionLog.logError("error StructApplication.compareTo : " + e.getMessage());
		}
		return retour;
	}
	
	/**
	 * hashCode is not overridden, so hash-based collections will not group applications that are
	 * equal under this method.
	 */
	@Override
	public boolean equals(Object aThat) {
		boolean retour = false;
		
		if (aThat == null) 
			return retour;
		else {
			if (!StructApplication.class.isAssignableFrom(aThat.getClass())) {
				return retour;
			}
			StructApplication app = (StructApplication)aThat;
			if (idApp != 0 && idApp == app.idApp) {
				retour = true;
			} else if ((getPackageName() != null && !getPackageName().equals("")) && getPackageName().equals(app.getPackageName())) {
				if ((getClassName() == null && app.getClassName() == null) ||
						(getClassName() != null && getClassName().equals(app.getClassName()))) {
					retour = true;
				} 
			}
		}
		
		return retour;
	}
	
	/**
	 * Copies identity, ordering and version fields only. The icon, the flags and ordreSuggest are
	 * left unchanged.
	 */
	public void copy(StructApplication app) {
		idApp = app.getIdApp();
		idParent = app.getIdParent();
		ordre = app.getOrdre();
		dateEdit = app.getDateEdit();
		appName = app.getAppName();
		packageName = app.getPackageName();
		versionName = app.getVersionName();
		versionCode = app.getVersionCode();
		isShow = app.isShow();
		className = app.getClassName();
	}
	
	/**
	 * @return the appName
	 */
	public String getAppName() {
		return appName;
	}
	/**
	 * @param appName the appName to set
	 */
	public void setAppName(String appName) {
		this.appName = appName;
	}
	/**
	 * @return the packageName
	 */
	public String getPackageName() {
		return packageName;
	}
	/**
	 * @param packageName the packageName to set
	 */
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	/**
	 * @return the versionName
	 */
	public String getVersionName() {
		return versionName;
	}
	/**
	 * @param versionName the versionName to set
	 */
	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}
	/**
	 * @return the versionCode
	 */
	public int getVersionCode() {
		return versionCode;
	}
	/**
	 * @param versionCode the versionCode to set
	 */
	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}
	/**
	 * @return the icon
	 */
	public Drawable getIcon() {
		return icon;
	}
	/**
	 * @param icon the icon to set
	 */
	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public long getIdApp() {
		return idApp;
	}

	public void setIdApp(long idApp) {
		this.idApp = idApp;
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

	public int getOrdreSuggest() {
		return ordreSuggest;
	}

	public void setOrdreSuggest(int ordreSuggest) {
		this.ordreSuggest = ordreSuggest;
	}
	
	public int getMinSdk() {
		return minSdk;
	}

	public void setMinSdk(int minSdk) {
		this.minSdk = minSdk;
	}

	public long getDateEdit() {
		return dateEdit;
	}

	public void setDateEdit(long dateEdit) {
		this.dateEdit = dateEdit;
	}
	
	public boolean isShow() {
		return isShow;
	}

	public void setIsShow(boolean isShow) {
		this.isShow = isShow;
	}

	public boolean isSystem() {
		return isSystem;
	}

	public void setSystem(boolean isSystem) {
		this.isSystem = isSystem;
	}

	public long getSizeMemory() {
		return sizeMemory;
	}

	public void setSizeMemory(long sizeMemory) {
		this.sizeMemory = sizeMemory;
	}
	
	/**
	 * chargement de la taille mémoire de l'apk
	 * 
	 * @param pckManager
	 */
	public void loadSizeApk (PackageManager pckManager) {
		try {
			 pckManager.getClass()
	         .getMethod("getPackageSizeInfo", 
	                    new Class[]{String.class, 
	                                IPackageStatsObserver.class})
	         .invoke(pckManager, 
	                 new Object[]{getPackageName(), 
	                              new StubApp(this)});
		 } catch (Exception ex){
			 GestionLog.logError("StructApplication.loadSizeApk " + getPackageName() + " : " + ex.getMessage());
		 }
	}
	
	/**
	 * getter infos de l'application (description)
	 * 
	 * @return
	 */
	public String getInfoApp() {
		return infoApp;
	}

	/**
	 * Settter infos de l'application (description)
	 * 
	 * @param infoApp
	 */
	public void setInfoApp(String infoApp) {
		this.infoApp = infoApp;
	}
	
	/**
	 * Application suggéré
	 * @return
	 */
	public boolean isSuggestApp() {
		// Any non-null description, even an empty one, marks the application as suggested.
		return (infoApp != null);
	}

	/**
	 * Getter de l'application est installée
	 * 
	 * @return
	 */
	public boolean isInstalled() {
		return isInstalled;
	}

	/**
	 * Setter de l'application est installée
	 * 
	 * @param isInstalled
	 */
	public void setInstalled(boolean isInstalled) {
		this.isInstalled = isInstalled;
	}

	/**
	 * Getter de l'application est debugable
	 * 
	 * @return
	 */
	public boolean isDebug() {
		return isDebug;
	}

	/**
	 * Setter de l'application est debugable
	 * 
	 * @param isDebug
	 */
	public void setDebug(boolean isDebug) {
		this.isDebug = isDebug;
	}

	/**
	 * Getter application interne
	 * 
	 * @return
	 */
	public boolean isIntern() {
		return isIntern;
	}

	/**
	 * Setter application interne
	 * 
	 * @param isIntern
	 */
	public void setIntern(boolean isIntern) {
		this.isIntern = isIntern;
	}
	
	public String getUrlApk() {
		return urlApk;
	}

	public void setUrlApk(String urlApk) {
		this.urlApk = urlApk;
	}
	
	/**
	 * Getter className Activity à lancé l'application
	 * @return the className
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * Setter className Activity à lancé l'application
	 * @param className the className to set
	 */
	public void setClassName(String className) {
		this.className = className;
	}

	/**
	 * Getter className Activity de la page Settings de l'application
	 * @return the activitySettings
	 */
	public String getActivitySettings() {
		return activitySettings;
	}

	/**
	 * Setter className Activity de la page Settings de l'application
	 * @param activitySettings the activitySettings to set
	 */
	public void setActivitySettings(String activitySettings) {
		this.activitySettings = activitySettings;
	}

	private class StubApp extends IPackageStatsObserver.Stub {
		StructApplication app = null;
		
		public StubApp(StructApplication a) {
			app = a;
		}
		
		@Override
        public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {
			// The stored size is code plus data only; for example, a codeSize of 3000 and a
			// dataSize of 500 give 3500.
			app.setSizeMemory(pStats.codeSize + pStats.dataSize);
		}
		
	}
	
	/**
	 * compare by name
	 *
	 */
	public static class ComparatorName implements Comparator<StructApplication> {
		private Collator collator;

		public ComparatorName() {
			collator = Collator.getInstance();
		}

		@Override
		public int compare(StructApplication o1, StructApplication o2) {
			int retour = 0;
			try {
				retour = collator.compare(o1.getAppName(), o2.getAppName());
			} catch (Exception e) {
				GestionLog.logError("error StructApplication.ComparatorName.compare : " + e.getMessage());
			}

			return retour;
		}
		
	}
	
	/**
	 * compare by ordre suggest
	 *
	 */
	public static class ComparatorSuggest implements Comparator<StructApplication> {
		private Collator collator;

		public ComparatorSuggest() {
			collator = Collator.getInstance();
		}

		@Override
		public int compare(StructApplication o1, StructApplication o2) {
			int retour = 0;
			try {
				// Equal values return 0, so entries with the same suggest order compare as equal.
				retour = (o1.getOrdreSuggest() > o2.getOrdreSuggest() ? 1 : (o1.getOrdreSuggest() < o2.getOrdreSuggest() ? -1 : 0));
			} catch (Exception e) {
				GestionLog.logError("error StructApplication.ComparatorSuggest.compare : " + e.getMessage());
			}
			
			return retour;
		}
		
	}
}
