/*
 * Holds the fixed strings used to label analytics data: one user property key, event names,
 * category values, parameter keys and a few parameter values. The class has only public static
 * final String fields, so every reference is inlined at compile time and changing a value means
 * rebuilding every class that uses it. Event, category and parameter keys use lowercase
 * snake_case, while the licence labels at the end hold mixed-case text with spaces.
 */
package com.bratator.utils.FireBase;

public class AnalyticsIds {
    public static final String USER_PARTNER = "partner";
    /**
     * Event names; renaming one of these strings splits its collected data under two names, so
     * existing values should stay as they are.
     */
    public static final String EVENT_APP_LAUNCH = "launch_app";
    public static final String EVENT_GAMES_LAUNCH = "launch_games";
    public static final String EVENT_URL_LAUNCH = "launch_url";

    /**
     * Category values; all but the first share one prefix, so a filter on that prefix picks up
     * every category here except CAT_APP_EXT.
     */
    public static final String CAT_APP_EXT = "app_ext";
    public static final String CAT_F_ACCUEIL = "facilotab_accueil";
    public static final String CAT_F_AGENDA = "facilotab_agenda";
    public static final String CAT_F_APPLICATIONS = "facilotab_applications";
    public static final String CAT_F_ASSIST = "facilotab_assist";
    public static final String CAT_F_DOCS = "facilotab_docs";
    public static final String CAT_F_EPHEMERIDE = "facilotab_ephemeride";
    public static final String CAT_F_INFORMATIONS = "facilotab_informations";
    public static final String CAT_F_JEUX = "facilotab_jeux";
    public static final String CAT_F_MESSAGES = "facilotab_messages";
    public static final String CAT_F_PARAMS = "facilotab_params";
    public static final String CAT_F_PDF = "facilotab_pdf";
    public static final String CAT_F_PHOTOS = "facilotab_photos";
    public static final String CAT_F_WEB = "facilotab_web";

    public static final String PARAMS_REF_USER = "ref_user";
    public static final String PARAMS_REF_TAB = "ref_tab";
    public static final String PARAMS_AGE = "user_age";
    public static final String PARAMS_CP = "user_cp";
    public static final String PARAMS_GENDER = "user_gender";

    public static final String PARAMS_DURATION = "duration";
    public static final String PARAMS_HOUR = "hour";
    public static final String PARAMS_TYPE_CONNECTION = "type_connection";
    public static final String PARAMS_USE_WIFI = "wifi";
    public static final String PARAMS_USE_DATA = "data";
    public static final String PARAMS_USE_NO_CONNECTED = "no_connected";

    public static final String PARAMS_APP_CATEGORY = "app_category";
    public static final String PARAMS_APP_NAME = "app_name";
    public static final String PARAMS_PACKAGE_NAME = "package_name";
    /**
     * Unlike its neighbours this constant holds a capitalised name rather than a snake_case key,
     * so it fits as a parameter value, not as a parameter key.
     */
    public static final String PARAMS_NAME_APP_FACILOTAB = "Facilotab";
    public static final String PARAMS_URL_DOMAIN = "url_domain";

    public static final String PARAMS_NB_MEDIAS = "nb_medias";
    public static final String PARAMS_NB_ACCOUNTS = "nb_accounts";
    public static final String PARAMS_NB_CONTACTS = "nb_contacts";
    public static final String PARAMS_NB_HELPER = "nb_helper";
    public static final String PARAMS_NB_FAV_APP = "nb_fav_app";
    public static final String PARAMS_NB_FAV_WEB = "nb_fav_web";
    public static final String PARAMS_VERSION_CODE = "version_code";
    public static final String PARAMS_LICENCE = "licence";

    public static final String PARAMS_IS_DEMO = "account_demo";

    /**
     * Placeholder strings to send in place of a missing value or user.
     */
    public static final String PARAMS_VALUE_UNKNOWN = "unknown";
    public static final String NO_USER = "no_user";

    /**
     * Licence labels with capitals and spaces, meant as values; two of them are other labels with
     * an " abo" suffix.
     */
    public static final String L_DEMO = "Decouverte";
    public static final String L_CLASSIC = "Classic";
    public static final String L_PRO = "Pro";
    public static final String L_CLASSIC_ABO = "Classic abo";
    public static final String L_PRO_ABO = "Pro abo";
}
