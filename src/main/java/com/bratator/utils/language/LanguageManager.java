/*
 * Chooses and applies the app's display language separately from the device language. A saved
 * preference holds the chosen code and falls back to the system locale. getValidLanguageTablet
 * normalizes that code, and setValideLanguageTablet, or the static onAttach/setLocale pair, writes
 * it into a resource configuration or a new configuration context. Only codes found in the two
 * supported lists are saved. A background thread fills the list of system languages and the subset
 * the app supports, both in StructLanguage order; the getters return those live lists, which may
 * still be empty while the thread runs. onEvent is told when a save request changes the language.
 */
package com.bratator.utils.language;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.util.DisplayMetrics;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.gestionViews.ManagerInterface;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.SharedInfosPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class LanguageManager {
    public static final String DEFAULT_LANGUAGE = "fr";
    private static final String KEY_LANGUAGE_F = "language_facilotab";
    public static final String KEY_LANGUAGE_F_TEMP = "language_facilotab_temp";
    private Context activity = null;
    /**
     * Supported language codes, matched against Locale.getLanguage(); the list below holds region
     * codes matched as "language_COUNTRY", and such a code keeps its region when read back.
     */
    private static final String[] arrayLanguageFacilotabISO = {"fr", "en", "es", "nl", "pt", "de", "it", "pl", "uk", "ar"};
    private static final String[] arrayLanguageFacilotabCountry = {"fr_CA"};
    private static final List<String> listLanguageFacilotabISO = new ArrayList<>(Arrays.asList(arrayLanguageFacilotabISO));
    private static final List<String> listLanguageFacilotabCountry = new ArrayList<>(Arrays.asList(arrayLanguageFacilotabCountry));
    private OnEvent onEvent = null;
    /**
     * Code applied by the previous setValideLanguageTablet call; lets a change be detected even
     * when the system locale stays the same.
     */
    private String lastLangSet = null;
    private Locale localeSet = null;
    private Locale localeSystemSet = null;
    private Locale localeOriginSystemSet = null;
    private List<StructLanguage> listSystemLanguage = new ArrayList<>();
    private List<StructLanguage> listFacilotabLanguage = new ArrayList<>();
    /**
     * Set once the preparation thread starts and not cleared afterwards, so each instance builds
     * its lists at most once, even if that run fails.
     */
    private ThreadPrepareLang threadPrepareLang = null;


    public LanguageManager(Context context, OnEvent onEvent) {
        activity = context;
        this.onEvent = onEvent;
        localeOriginSystemSet = getSystemLocal();
        //Init la liste des langues
        getListLanguageSystem();
    }

    public void setContext(Context context) {
        activity = context;
        // Reapplies the chosen language to the new context's resources.
        setValideLanguageTablet(false);
    }

    public boolean isLocaleManageFacilotab(Locale locale, boolean bTestCountry) {
        // Locale("fr","BE") gives false with bTestCountry, because "fr_BE" is not in the region
        // list, and true without it, because "fr" is a supported language.
        return bTestCountry ? listLanguageFacilotabCountry.contains(locale.getLanguage() + "_" + locale.getCountry()) : listLanguageFacilotabISO.contains(locale.getLanguage());
    }

    public static Context onAttach(Context context) {
        // Builds a context whose configuration carries the saved language.
        String lang = getValidLanguageTablet(context);
        return setLocale(context, lang);
    }

    public static Context setLocale(Context context, String language) {
        GestionLog.log("setLocale : " + language);
        // From API N a new configuration context is returned; below it the existing resources are
        // updated in place and the same context is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? updateResources(context, language) : updateResourcesLegacy(context, language);
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Context updateResources(Context context, String language) {
        Locale locale = getLocalFromLocalStr(language);

        Configuration config = context.getResources().getConfiguration();
        config.setLocale(locale);
        config.setLayoutDirection(locale);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
        {
            // A single-entry LocaleList makes the chosen locale the only one in the configuration.
            LocaleList localeList = new LocaleList(locale);
            config.setLocales(localeList);
        }

        return context.createConfigurationContext(config);
    }

    @SuppressWarnings("deprecation")
    private static Context updateResourcesLegacy(Context context, String language) {
        Locale locale = getLocalFromLocalStr(language);

        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        configuration.setLayoutDirection(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        return context;
    }

    /**
     * Applies the saved language when it differs from the system locale string or from the last
     * applied code, or when forced while the system is not en_XA. A saved "fr" with the system on
     * "fr_FR" still counts as different, because the full strings are compared.
     */
    public void setValideLanguageTablet(boolean forceTo_en_XA) {
        String language = getValidLanguageTablet();

        localeSystemSet = getSystemLocal();

        //Si c'est différent du systeme ou de son precedent (ou si c'est forcé), on set la nouvelle locale
        if (language != null && !language.equals(localeSystemSet.toString())
                || lastLangSet != null && !lastLangSet.equals(language)
                || forceTo_en_XA && !localeSystemSet.toString().equals("en_XA")) {
            String[] list = language.split(Pattern.quote("_"));

            // "de_DE" gives a language-and-region locale and a 2–3 letter code a language-only
            // one; any other shape leaves the previous localeSet in place.
            if (list.length == 2) {
                localeSet = new Locale(list[0], list[1]);
            } else if (language.length() == 2 || language.length() == 3) {
                localeSet = new Locale(language);
            }

            Resources resources = activity.getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            Configuration config = resources.getConfiguration();
            config.setLocale(localeSet);
            config.setLayoutDirection(localeSet);
            resources.updateConfiguration(config, dm);

            lastLangSet = language;
        }else if(localeSystemSet.toString().equals("en_XA")){
            Resources resources = activity.getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            Configuration config = resources.getConfiguration();
            config.setLocale(new Locale(localeSystemSet.getLanguage()));
            resources.updateConfiguration(config, dm);
        }
    }

    public void saveValidLanguageTablet(String language, boolean bForTablet) {
        // bForTablet also serves as the notify flag.
        saveValidLanguageTablet(language, bForTablet, bForTablet);
    }

    public void saveValidLanguageTablet(String language, boolean bForTablet, boolean bNotify) {
        if (language != null && language.length() > 0) {
            // In tablet mode the request is compared with the system language, otherwise with the
            // locale currently applied; in both modes it proceeds only when they differ.
            String currentLanguage = bForTablet ? getSystemLanguage() : getValidLocaleTablet(false).toString();
            if (bForTablet && !currentLanguage.equals(language) || !bForTablet && !currentLanguage.equals(language)) {
                if (!bForTablet) {
                    saveValidLocalLanguageApp(language);
                } else {
                    // In tablet mode nothing is stored; the saved preference is only reapplied.
                    setValideLanguageTablet(false);
                }
                if (onEvent != null) {
                    onEvent.OnSetLanguage(language, bNotify);
                }
            }
        }
    }

    public void saveValidLocalLanguageApp(String language){
        saveValidLocalLanguageApp(language, true);
    }

    /**
     * Stores the code only if it is supported: "fr_CA" is checked against the region list, a 2–3
     * letter code against the language list, and "en_US" is refused because it is not in the
     * region list. With updateLangage false the code is stored without being applied.
     */
    public void saveValidLocalLanguageApp(String language, boolean updateLangage){
        if (language != null && language.length() > 0) {
            String langOrigin = language;
            String[] list = language.split(Pattern.quote("_"));
            if (list.length == 2 && isLocaleManageFacilotab(new Locale(list[0], list[1]), true)) {
                SharedInfosPrefs.setData(KEY_LANGUAGE_F, language, activity);
                if(updateLangage) {
                    setValideLanguageTablet(false);
                }
            } else if ((langOrigin.length() == 2 || langOrigin.length() == 3) && isLocaleManageFacilotab(new Locale(language), false)) {
                SharedInfosPrefs.setData(KEY_LANGUAGE_F, language, activity);
                if(updateLangage) {
                    setValideLanguageTablet(false);
                }
            }
        }
    }

    public String getValidLanguageTablet() {
        return getValidLanguageTablet(activity);
    }

    public static String getValidLanguageTablet(Context context) {
        // The stored code, or the system locale string such as "en_US" when none is saved.
        String localeStr = SharedInfosPrefs.getData(KEY_LANGUAGE_F, context, getSystemLocal().toString());

        // The region is dropped unless the code is in the region list: "en_US" becomes "en",
        // "fr_CA" is kept, and a code with more than one underscore is kept whole.
        if(!listLanguageFacilotabCountry.contains(localeStr)) {
            String[] list = localeStr.split(Pattern.quote("_"));
            if (list.length == 2) {
                localeStr = list[0];
            }
        }
        return localeStr;
    }

    public static Locale getValidLanguageLocaleTablet(Context context) {
        return getLocalFromLocalStr(getValidLanguageTablet(context));
    }

    /**
     * "pt_BR" gives language and country, "fr" gives language only, and a code with three or more
     * parts keeps only its first part.
     */
    public static Locale getLocalFromLocalStr(String localeStr){
        Locale locale;
        if(localeStr.contains("_")){
            String[] list = localeStr.split(Pattern.quote("_"));
            if (list.length == 2) {
                locale = new Locale(list[0], list[1]);
            }else {
                locale = new Locale(list[0]);
            }
        }else {
            locale = new Locale(localeStr);
        }
        return locale;
    }

    public Locale getValidLocaleTablet() {
        return getValidLocaleTablet(true);
    }

    /**
     * Tries the locale set by setValideLanguageTablet, then the activity's configuration locale,
     * then, if bUseSystem, the system locale; null results only when all of these are missing.
     */
    public Locale getValidLocaleTablet(boolean bUseSystem) {
        Locale result = localeSet;

        if (result == null) {
            result = activity.getResources().getConfiguration().locale;

        }
        if (result == null && bUseSystem) {
            result = getSystemLocal();
        }

        return result;
    }

    public Locale getLocalDefault() {
        return new Locale("fr");
    }

    public static String getSystemLanguage() {
        return getSystemLocal().toString();
    }

    public static Locale getSystemLocal() {
        //Re-fabrication de la locale du systéme
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API N the first entry of the user's locale list; before that, the
            // configuration's single locale.
            return Resources.getSystem().getConfiguration().getLocales().get(0);
        } else {
            return Resources.getSystem().getConfiguration().locale;
        }
    }

    public void setOnEventLanguage(OnEvent onEvent) {
        this.onEvent = onEvent;
    }

    /**
     * One language-only entry per ISO language, tested against the language list, plus one entry
     * per available locale that has a region without '#', tested against the region list; the
     * whole list is then sorted.
     */
    private List<StructLanguage> prepareListSystemLanguage(){
        List<StructLanguage> listResult = new ArrayList<>();

        Locale locale;

        String[] languages = Locale.getISOLanguages();
        for (String language : languages) {
            locale = new Locale(language);
            listResult.add(new StructLanguage(locale, isLocaleManageFacilotab(locale, false)));
        }

        Locale[] locales = Locale.getAvailableLocales();
        for (Locale locale1 : locales) {
            if (locale1.getCountry().length() > 0) {
                if (!locale1.getCountry().contains("#")) {
                    listResult.add(new StructLanguage(locale1, isLocaleManageFacilotab(locale1, true)));
                }
            }
        }

        Collections.sort(listResult);

        return listResult;
    }

    private List<StructLanguage> prepareListFacilotabLanguage(){
        List<StructLanguage> listResult = new ArrayList<>();

        // Runs on the preparation thread after the system list is filled; threadPrepareLang is
        // already set, so this getter starts no second thread.
        if (getListLanguageSystem().size() > 0) {
            for (StructLanguage structLanguage : getListLanguageSystem()) {
                if (structLanguage.isManagedFacilotab()) {
                    listResult.add(structLanguage);
                }
            }
            Collections.sort(listResult);
        }

        return listResult;
    }

    public List<StructLanguage> getListLanguageSystem(){
        // Preparation starts on the first call while the list is empty. The same list object is
        // always returned, and the thread fills it afterwards, so callers may see it empty or
        // still growing.
        if(listSystemLanguage.size() == 0 && threadPrepareLang == null){
            threadPrepareLang = new ThreadPrepareLang();
            threadPrepareLang.start();
        }
        return listSystemLanguage;
    }

    public List<StructLanguage> getListLanguageFacilotab(){
        if(listFacilotabLanguage.size() == 0 && threadPrepareLang == null){
            threadPrepareLang = new ThreadPrepareLang();
            threadPrepareLang.start();
        }
        return listFacilotabLanguage;
    }

    /**
     * Shows a message naming the settings label in the given locale, with one centre button whose
     * action opens the system language settings.
     */
    public void launchChooseLanguageSystem(com.bratator.FacilotabS.gestionViews.ManagerInterface mi, Locale locale) {
        final String LANGUE = mi.getStringFromId(R.string.btn_change_language_settings, locale);

        Map<Integer, Integer> listBtnResources = new HashMap<>();
        listBtnResources.put(R.string.BTN_POS_CENTER, R.string.BTN_NOTED);

        Map<Integer, GestionMessage.Function> listBtnResponses = new HashMap<>();
        listBtnResponses.put(R.string.BTN_POS_CENTER, new ActionLaunchSettings(mi));

        mi.showMessage(null,
                String.format(mi.getStringFromId(R.string.msg_change_language_details), LANGUE),
                listBtnResources,
                listBtnResponses,
                false,
                false);
    }

    private static class ActionLaunchSettings implements GestionMessage.Function {
        private final com.bratator.FacilotabS.gestionViews.ManagerInterface mi;

        public ActionLaunchSettings(com.bratator.FacilotabS.gestionViews.ManagerInterface mi){
            this.mi = mi;
        }

        @Override
        public void runFunction() {
            try {
                SharedInfosPrefs.setDataBoolean("KEY_FORCE_NEW_ACCOUNT", false, mi.getActivityMain());
                ManagerPackageInfo.launchSetting(ManagerPackageInfo.TSettings.tsSettingsLanguage, mi.getActivityMain(), mi.getManagerAnalytics());
            }catch (Exception ex){
                // Errors are only printed, so the button action never throws.
                ex.printStackTrace();
            }
        }
    }

    private class ThreadPrepareLang extends Thread{
        @Override
        public void run() {
            try {
                // The system list is built first because the supported list is filtered from it.
                listSystemLanguage.addAll(prepareListSystemLanguage());
                listFacilotabLanguage.addAll(prepareListFacilotabLanguage());
            }catch (Exception ex){
                GestionLog.logError("ThreadPrepareLang.run : " + ex.getMessage());
            }
        }
    }

    public interface OnEvent {
        /**
         * bNotify_To_ACS_Update carries the notify flag passed to saveValidLanguageTablet.
         */
        void OnSetLanguage(String str, boolean bNotify_To_ACS_Update);
    }
}
