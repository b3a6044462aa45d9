package com.bratator.FacilotabS;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Robolectric keeps one class loader for the test classes of a run, so the app's static singletons (the
 * StructFacilotab, the database and preference managers) would carry the previous test's context and files
 * into the next test. Android gives each start of the app a new process: this drops them as a new process does.
 */
public class FreshProcess {

    private static final String[][] SINGLETONS = {
            {"com.bratator.FacilotabS.BaseSplitActivity", "facilotab"},
            {"com.bratator.FacilotabS.bdd.DatabaseManager"},
            {"com.bratator.FacilotabS.util.Shortcut.DatabaseManagerShortcut"},
            {"com.bratator.FacilotabS.util.NewsUpdate.DatabaseManagerUpdate"},
            {"com.bratator.utils.Preferences.DatabaseManagerPrefs"},
            {"com.bratator.utils.Notification.DatabaseManagerNotification"},
            {"com.bratator.utils.FavorisWeb.DatabaseManagerWeb"},
            {"com.bratator.utils.logs.DatabaseManagerLogs"},
            {"com.bratator.utils.RSS.DatabaseManagerRssInfos"},
            {"com.bratator.utils.Application.DatabaseManagerApps"},
            {"com.bratator.utils.SharedInfosPrefs", "prefsBdd", "prefsBddSecure"},
            {"com.bratator.utils.GestionLog", "logsBdd"},
    };

    /** Drops the named static fields (all static non-final ones when only the class is named). */
    public static void start() throws Exception {
        for (String[] singleton : SINGLETONS) {
            Class<?> c = Class.forName(singleton[0]);
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                boolean named = singleton.length == 1;
                for (int i = 1; i < singleton.length; i++)
                    named |= singleton[i].equals(field.getName());
                if (named && Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }
}
