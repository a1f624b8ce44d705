/*
 * Static pass-throughs to the hidden platform class android.os.SystemProperties for reading the
 * device's system properties; getInt and getBoolean return def when the property is unset or its
 * text does not parse.
 */
package com.obvitix.updater.utils;

import android.os.SystemProperties;

/**
 * System properties; an unset property reads as "" or the given default.
 */
public class Properties {

    public static String get(String key) {
        return SystemProperties.get(key);
    }

    public static int getInt(String key, int def) {
        return SystemProperties.getInt(key, def);
    }

    public static boolean getBoolean(String key, boolean def) {
        return SystemProperties.getBoolean(key, def);
    }
}
