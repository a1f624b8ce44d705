/*
 * Reads and writes boolean settings in one shared-preferences file named by DOWNLOAD_NET_CHOICE;
 * each method opens that same file, so a value written by setPreferences is what both getters
 * return.
 */
package com.obvitix.updater.download.ui;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesUtils {
    public static final String KEY_ONLY_WIFI = "only_wifi";
    public static final String KEY_DOWNLOAD_REMIND = "download_remind";

    public static final String KEY_DOWNLOAD_LAST_WIFI = "last_net_wifi";
    public static final String DOWNLOAD_NET_CHOICE = "download_net_choice";

    public static void setPreferences(Context c, String key, boolean value) {
        SharedPreferences setting = c.getSharedPreferences(DOWNLOAD_NET_CHOICE, Context.MODE_WORLD_READABLE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static boolean getPreferences(Context c, String key) {
        SharedPreferences setting = c.getSharedPreferences(DOWNLOAD_NET_CHOICE, Context.MODE_WORLD_READABLE);
        // A missing key defaults to true only for KEY_DOWNLOAD_REMIND and to false for every other
        // key, so the reminder starts on and only-Wi-Fi starts off.
        return setting.getBoolean(key, KEY_DOWNLOAD_REMIND.equals(key));
    }

    public static boolean getBooleanPreferences(Context context, String key, boolean defValue) {
        SharedPreferences setting = context.getSharedPreferences(DOWNLOAD_NET_CHOICE, Context.MODE_WORLD_READABLE);
        return setting.getBoolean(key, defValue);
    }
}
