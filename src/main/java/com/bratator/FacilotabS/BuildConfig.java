package com.bratator.FacilotabS;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final boolean IS_MANAGE_SMS = false;
    public static final boolean IS_MARKET = true;
    public static final String APPLICATION_ID = "com.bratator.FacilotabS.market";
    public static final String BUILD_TYPE = "market";
    public static final String VERSION_NAME = "06.02.04-market";
    public static final int VERSION_CODE = 60204;
    public static final String DEV_PARAMS = "";
}
