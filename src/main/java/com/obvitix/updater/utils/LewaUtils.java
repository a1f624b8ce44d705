/*
 * Builds a User-Agent string from the platform release, device model, current ROM version and app
 * version code, plus a per-install client id kept in preferences. It also tests for an su binary.
 */
package com.obvitix.updater.utils;

import android.content.Context;
import android.os.Build;

import com.obvitix.updater.configure.SystemConfigure;

import java.io.File;
import java.util.UUID;

public class LewaUtils {
    private static final String KEY_CLIENT_ID = "bi_client_id";

    /**
     * For example "LewaApi/1.0-1 (Android 4.0.4; Model HUAWEI_C8813_JB; LeWa_13.10.28)
     * com.obvitix.updater/1 ClientID/<client id>".
     */
    public static String getUserAgent(Context context) {
        // romMeta may be unset, and then the version slot stays empty.
        String version = SystemConfigure.romMeta == null ? ""
                : SystemConfigure.romMeta.getCurrentVersion();
        // Spaces in the model name become underscores so the model stays a single token.
        return "LewaApi/1.0-1 (Android " + Build.VERSION.RELEASE + "; Model "
                + Build.MODEL.replace(' ', '_') + "; " + version + ") "
                + context.getPackageName() + "/" + ContextUtils.getAppVersionCode(context)
                + " ClientID/" + getBiClientId(context);
    }

    /**
     * A random UUID made on first use and kept in the "ph_menu" preferences.
     */
    public static String getBiClientId(Context context) {
        PreferencesHelper ph = new PreferencesHelper(context, "ph_menu");
        String id = ph.getStringValue(KEY_CLIENT_ID);
        // When the stored value has length 0, a new UUID is made and saved, so later calls return
        // that same id.
        if (id.length() == 0) {
            id = UUID.randomUUID().toString();
            ph.putValue(KEY_CLIENT_ID, id);
        }
        return id;
    }

    public static boolean isRooted() {
        // Checks only these two su locations; a binary anywhere else is not found.
        return new File("/system/bin/su").exists() || new File("/system/xbin/su").exists();
    }
}
