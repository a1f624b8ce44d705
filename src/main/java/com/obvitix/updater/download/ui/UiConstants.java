/*
 * Holds menu item ids, one intent action and package names built by appending a suffix to
 * LEWA_PACKAGE_PREFIX.
 */
package com.obvitix.updater.download.ui;

public class UiConstants {
    /**
     * The four MENU_ values are distinct, 0 to 3, so each can identify a separate menu item.
     */
    public final static int MENU_SETTING = 0;
    public final static int MENU_PAUSE_ALL = 1;
    public final static int MENU_CLEAR_ALL = 2;
    public final static int MENU_RESUME_ALL = 3;
    public static final String ACTION_DOWNLOADING_THEME = "com.obvitix.downloading.action";
    public static final String LEWA_PACKAGE_PREFIX = "com.obvitix.";
    /**
     * Built from the shared prefix, so this is "com.obvitix.themechooser".
     */
    public static final String PACKAGE_NAME_THEME = LEWA_PACKAGE_PREFIX + "themechooser";
    public static final String PACKAGE_NAME_UPDATER = LEWA_PACKAGE_PREFIX + "updater";
    public static final String PACKAGE_NAME_LAUNCHER = LEWA_PACKAGE_PREFIX + "launcher";
    public static final String PACKAGE_NAME_LAUNCHERX = LEWA_PACKAGE_PREFIX + "launcherX";
}
