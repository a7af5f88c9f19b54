package com.obmera.itemswipe;

/**
 * The app's settings, read by the activities as Init.X.
 */
public class Init {

    public static final String SKU_PRO = "pro_version";

    // PRO is unlocked only by a purchase, never by the build
    public static final boolean IS_PRO = false;
    public static final boolean DEBUG_MODE = false;

    public static final String AD_INTERSTITIAL_ID = "ca-app-pub-0000000000000000/0000000000";

    // Set once the 'Unlock PRO' screen has been opened by ItemViewActivity in this run
    public static boolean isOpenedBuyProScreen = false;

    public static final boolean IS_FAVORITES_FLOATING_BUTTON = true;
    public static final boolean IS_DARK_THEME = false;
    public static final boolean IS_SHOW_COMMENT = true;
    public static final boolean IS_USE_SELECTED = false;

    public static final boolean IS_SHOW_VIDEO_MENU = true;
    public static final boolean IS_SHOW_VIDEO_AS_SEPARATE_ITEM = false;
    public static final boolean IS_YOUTUBE_VIDEOS_EMBEDDED = true;
    public static final boolean IS_VIDEO_MENU_TVSHOWS = false;

    // A package name is appended to it when no app opens market: addresses
    public static final String LINK_ADDITION = "https://play.google.com/store/apps/details?id=";

    // "%S" is replaced by the item's name
    public static final String ADDITIONAL_SEARCH_ENGINE_URL = "https://duckduckgo.com/?q=%S";
}
