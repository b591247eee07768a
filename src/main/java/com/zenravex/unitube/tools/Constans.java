/*
 * Holds constants used across the app: adapter type tags, share MIME types, a default storage path
 * and limit, settings keys, request codes and sort labels.
 */
package com.zenravex.unitube.tools;

public class Constans {
    public static final int LIMIT_COUNT = 3;

    public static final String FILES_ADATER = "files";
    public static final String DOWNLIST_ADATER = "downlist";
    public static final String PLAYLIST_ADATER = "playlist";
    public static final String ICON_ADATER = "icon_web";
    public static final String ICON_HOT = "icon_hot_web";
    public static final String SHARE_VIDEO = "video/*";
    public static final String SHARE_AUDIO = "audio/*";
    public static final String DEFAULT_SAVE_PATH = "/storage/emulated/0";
    public static final String DEFAULT_LIMIT_NUMBER = "5";

    /**
     * Settings key for the downloaded script version. While its value is empty, Configuration
     * unzips the bundled scripts on every start.
     */
    public static final String ANDROID_SCRIPT_VERSION = "android_script_version";

    public static final int PLAYLIST_FOR_FILE = 10001;
    public static final int PLAYLIST_FOR_DOWNLOAD = 10002;

    /**
     * Unlike the final fields, these fields and the SORT_PRAMS labels are plain statics that any
     * code can reassign.
     */
    public static String SAVA_DATA_KEY = "save_data_key";
    public static String SETTING_KEY = "setting_key";

    public static String REGISTER = "register";
    public static final String LAST_URL = "last_url";
    public static final String RECENT_SERACH_URLS = "recent_searches_urls";

    public static class SORT_PRAMS {
        public static String TITLE = "Title";
        public static String SIZE = "Size";
        public static String DATA_ADD = "Date Added";
        public static String DURATIOIN = "Duration";
        public static String TYPE = "Type";
    }
}
