/*
 * Reads and writes the Settings.Secure keys for the system screensaver (daydream): the enabled
 * flag, start on dock, start on sleep and the selected component list. It also opens the system
 * dream settings screen. Getters treat a stored 1 as true, and any other or missing value (default
 * -1) as false. Setters catch and log any exception and then return false. The component list is a
 * comma-separated string of flattened ComponentNames, and every reader uses only its first entry.
 */
package com.bratator.utils.Settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.provider.Settings;

import com.bratator.utils.GestionLog;

public class DaydreamUtils {
	public static final String SCREENSAVER_ACTIVATE_ON_DOCK = "screensaver_activate_on_dock";
	public static final String SCREENSAVER_ACTIVATE_ON_SLEEP = "screensaver_activate_on_sleep";
    private static final String SCREENSAVER_ENABLED = "screensaver_enabled";
    private static final String SCREENSAVER_COMPONENTS = "screensaver_components";
    private static final String ACTION_DREAM_SETTINGS = "android.settings.DREAM_SETTINGS";

    public static boolean isDaydreamActivateOnDock(Context ctx) {
		ContentResolver contentResolver = ctx.getContentResolver();
		// The -1 default means a missing key reads as false, the same as an explicit 0.
		int valueActivateOnDock = Settings.Secure.getInt(contentResolver,
				SCREENSAVER_ACTIVATE_ON_DOCK, -1);
		return 1 == valueActivateOnDock;
	}

	public static boolean setDaydreamActivateOnDock(Context ctx,
			boolean activateOnDock) {
		boolean result = false;
		try {
			ContentResolver contentResolver = ctx.getContentResolver();
			int value = activateOnDock ? 1 : 0;
			// putInt returns whether the value was stored. Writing Secure settings needs
			// WRITE_SECURE_SETTINGS, so without it the exception is logged and false is returned.
			result = Settings.Secure.putInt(contentResolver,
					SCREENSAVER_ACTIVATE_ON_DOCK, value);
		}catch(Exception e){
			GestionLog.logError("DaydreamUtils.setDaydreamActivateOnDock : "+e.getMessage());
		}
		return result;
	}

	public static boolean isDaydreamActivateOnSleep(Context ctx) {
		ContentResolver contentResolver = ctx.getContentResolver();
		int valueActivateOnSleep = Settings.Secure.getInt(contentResolver,
				SCREENSAVER_ACTIVATE_ON_SLEEP, -1);
		return 1 == valueActivateOnSleep;
	}

	public static boolean setDaydreamActivateOnSleep(Context ctx,
			boolean activateOnSleep) {
		boolean result = false;
		try {
			ContentResolver contentResolver = ctx.getContentResolver();
			int value = activateOnSleep ? 1 : 0;
			result = Settings.Secure.putInt(contentResolver,
					SCREENSAVER_ACTIVATE_ON_SLEEP, value);
		}catch(Exception e){
			GestionLog.logError("DaydreamUtils.setDaydreamActivateOnSleep : "+e.getMessage());
		}
		return result;
	}

	public static boolean isDaydreamEnabled(Context ctx) {
		ContentResolver contentResolver = ctx.getContentResolver();
		int valueEnabled = Settings.Secure.getInt(contentResolver,
				SCREENSAVER_ENABLED, -1);
		return 1 == valueEnabled;
	}

	public static boolean setDaydreamEnabled(Context ctx, boolean enabled) {
		boolean result = false;
		try {
			ContentResolver contentResolver = ctx.getContentResolver();
			int value = enabled ? 1 : 0;
			result = Settings.Secure.putInt(contentResolver, SCREENSAVER_ENABLED,
					value);
		}catch(Exception e){
			GestionLog.logError("DaydreamUtils.setDaydreamEnabled : "+e.getMessage());
		}
		return result;
	}

	public static boolean isSelectedDaydreamClassName(Context ctx,
			String className) {
		ContentResolver contentResolver = ctx.getContentResolver();
		String string = Settings.Secure.getString(contentResolver,
				SCREENSAVER_COMPONENTS);
		// The first entry is null when it has no "/" separator, for example an empty setting. In
		// that case false is returned, the same as when the setting is missing.
		if (string != null && componentsFromString(string)[0] != null) {
			ComponentName componentName = componentsFromString(string)[0];
			return componentName.getClassName().equals(className);
		}
		return false;
	}

	public static String getSelectedDaydreamClassName(Context ctx) {
		ContentResolver contentResolver = ctx.getContentResolver();
		String string = Settings.Secure.getString(contentResolver,
				SCREENSAVER_COMPONENTS);
		if (string != null && componentsFromString(string)[0] != null) {
			ComponentName componentName = componentsFromString(string)[0];
			return componentName.getClassName();
		}
		return null;
	}

	public static String getSelectedDaydreamPackageName(Context ctx) {
		ContentResolver contentResolver = ctx.getContentResolver();
		String string = Settings.Secure.getString(contentResolver,
				SCREENSAVER_COMPONENTS);
		if (string != null && componentsFromString(string)[0] != null) {
			ComponentName componentName = componentsFromString(string)[0];
			return componentName.getPackageName();
		}
		return null;
	}

	public static String getSelectedDaydreamName(Context ctx) {
		String nameDaydream = null;
		try{
			ContentResolver contentResolver = ctx.getContentResolver();
			String string = Settings.Secure.getString(contentResolver,
					SCREENSAVER_COMPONENTS);
			if (string != null) {
				// Unlike the other readers, this one does not check the first component for null.
				// A null one throws, and the catch below turns that into a null result.
				ComponentName componentName = componentsFromString(string)[0];
				PackageManager pm = ctx.getPackageManager();
				// GET_SERVICES fills pi.services so the dream service can be matched by class
				// name. A package without services gives null there, which throws and is caught
				// below.
				PackageInfo pi = pm.getPackageInfo(componentName.getPackageName(),
						PackageManager.GET_SERVICES);
				ServiceInfo[] services = pi.services;
				if (services.length > 0) {
					for (ServiceInfo info : services) {
						if (info.name.equals(componentName.getClassName())) {
							Resources resources = pm
									.getResourcesForApplication(componentName
											.getPackageName());
							// labelRes 0 means the service has no label resource, so the name
							// stays null.
							if (info.labelRes != 0) {
								nameDaydream = resources
										.getString(info.labelRes);
							}
							break;
						}
					}
				}
			}
		}catch(Exception e){
			GestionLog.logError("DaydreamUtils.getSelectedDaydreamName : "+e.getMessage());
		}
		return nameDaydream;
	}

	/**
	 * The string is stored as given, so it must have the flattened "package/class" form for the
	 * getters to parse it back. It replaces the whole list.
	 */
	public static boolean setSelectedDaydreamClassName(Context ctx, String daydreamClassName) {
		boolean result = false;
		try {
			ContentResolver contentResolver = ctx.getContentResolver();
			result = Settings.Secure.putString(contentResolver,
					SCREENSAVER_COMPONENTS, daydreamClassName);
		}catch(Exception e){
			GestionLog.logError("DaydreamUtils.setSelectedDaydreamClassName : "+e.getMessage());
		}
		return result;
	}

	public static void startDaydreamsSettings(Activity activity)
			throws ActivityNotFoundException {
		// startActivity throws ActivityNotFoundException if no activity on the device handles this
		// action.
		Intent intent = new Intent(ACTION_DREAM_SETTINGS);
		activity.startActivity(intent);
	}

	/**
	 * split keeps at least one element, so index 0 always exists. For example "" gives [""].
	 * unflattenFromString returns null for an entry without "/", and "pkg/.Dream" expands to class
	 * "pkg.Dream".
	 */
	private static ComponentName[] componentsFromString(String names) {
		String[] namesArray = names.split(",");
		ComponentName[] componentNameArray = new ComponentName[namesArray.length];
		for (int i = 0; i < namesArray.length; i++) {
			componentNameArray[i] = ComponentName.unflattenFromString(namesArray[i]);
		}
		return componentNameArray;
	}

	public static boolean canDaydream() {
		return true;
	}
}
