// Stands in for the host shell's com.galtenor.open.GlobalSettings, read by GlobalSettingsHelper
// through getField(name).getInt/getBoolean(null) and written (USE_HTTP_OR_HTTPS) through
// getDeclaredField(name).setInt. The fields are public, static and not final so that both work
// and tests can set them; each holds the default its callers pass.
package com.galtenor.open;

public class GlobalSettings {
    public static boolean CHECK_OLD_USER_AUTO = false;
    public static boolean CHOOSE_BY_USER_BWBX = false;
    public static boolean CHOOSE_BY_USER_BWBX_LATER = false;
    public static boolean DOWNLOAD_FULL_AFTER_SECOND_DIALOG_BWBX = false;
    public static boolean HANDLE_ASSETMANAGER_BWBX = false;
    public static boolean LIBRARY_NEED_OUT = false;
    public static boolean LOADING_LOCAL_RES = false;
    public static boolean SHOW_BWBX_FLOAT_WINDOW = false;
    public static boolean SHOW_DIALOG_BUTTON_BY_OLD_USER = false;
    public static boolean SHOW_DIALOG_RESPATCH_IN_WIFI = false;
    public static boolean SHOW_DIALOG_WITHOUT_WIFI_WHEN_LBRES_LATER = false;
    public static boolean SHOW_DIALOG_WITH_WIFI_WHEN_TWLOAD_BWBX = false;
    public static boolean SHOW_FIRST_DIALOG_ALWAYS_BWBX = false;
    public static boolean SHOW_PROGRESS_IN_DOWNLOADING_ANIMATION = false;
    public static boolean TWLOAD_API_CONTROL = false;
    public static boolean USE_BWBX = false;

    public static boolean SHOW_DIALOG_NETWORK_WEAK_BWBX = true;
    public static boolean SHOW_FIRST_DIALOG_WITHOUT_WIFI_BWBX = true;
    public static boolean USE_HIDDEN_DIR_BY_DEFAULT = true;

    public static int ENGINE = -1;
    public static int NEWV_LOCATION = 4;
    public static int SECOND_DIALOG_INTERVAL_BWBX = 0;
    public static int SHOW_LOADING_AFTER_DOWNLOAD_MISSING_TIME = 15;
    public static int MISSING_SIZE_LIMIT = 5;
    public static int OLD_USER_MISSING_CONDITION = 20;
    public static int SHOW_OLD_USER_COUNT = 3;
    public static int USE_HTTP_OR_HTTPS = 0;
}
