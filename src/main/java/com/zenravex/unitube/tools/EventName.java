/*
 * String keys that name the events passed between the activity and its page fragments, grouped by
 * the screen or menu that sends them.
 */
package com.zenravex.unitube.tools;

public class EventName {

    public static String INIT_COMPLETE = "init_complete";
    public static String SEND_TO_ACTIVITY = "activity";

    //Page fragment
    public static String INDEX_FRAGMENT = "index_fragment";
    /**
     * The value, "item_fragment", differs from the constant's name, so receivers have to match on
     * this constant rather than on a string built from the name.
     */
    public static String DOWNLOAD_FRAGMENT = "item_fragment";
    public static String FILES_FRAGMENT = "files_fragment";

    //index Fragment
    public static String OPEN_WEB_PAGE = "open_web_page";
    public static String WEB_ICON_TAP = "web_icon_tap";
    public static String PAUSE_WEB = "pause_web";
    public static String WEB_MENU_TAP = "web_menu_tap";
    public static String PAGE_CHANGE = "page_change";

    // Download fragment
    public static String NEWWORK_STATUS = "network_status";

    //nav_menu
    public static String NAV_MENU_TAP = "nav_menu_tap";
    //home Menu
    public static String HOME_MENU_TAP = "home_menu_tap";
    public static String DOWNLOAD_LIMIT = "download_limit";
    public static String DOWNLOAD_DATA = "download_data";
    public static String BACK_GROUND = "background";
    public static String FORE_GROUND = "foreground";
    public static String SHARE_URL_FROM_OTHER = "share_url_from_other";


}
