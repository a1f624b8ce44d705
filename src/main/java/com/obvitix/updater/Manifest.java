/*
 * Collects permission name strings as compile-time constants under a nested permission class, so
 * code can use a field instead of a literal.
 */
package com.obvitix.updater;

public final class Manifest {

    /**
     * Each field's value is its own name prefixed with android.permission., the full string used
     * when checking or declaring that permission.
     */
    public static final class permission {
        public static final String ACCESS_LEWA_ALL_DOWNLOADS = "android.permission.ACCESS_LEWA_ALL_DOWNLOADS";
        public static final String ACCESS_LEWA_DOWNLOAD_MANAGER = "android.permission.ACCESS_LEWA_DOWNLOAD_MANAGER";
        public static final String ACCESS_LEWA_DOWNLOAD_MANAGER_ADVANCED = "android.permission.ACCESS_LEWA_DOWNLOAD_MANAGER_ADVANCED";
        public static final String DOWNLOAD_LEWA_CACHE_NON_PURGEABLE = "android.permission.DOWNLOAD_LEWA_CACHE_NON_PURGEABLE";
        public static final String DOWNLOAD_LEWA_WITHOUT_NOTIFICATION = "android.permission.DOWNLOAD_LEWA_WITHOUT_NOTIFICATION";
        public static final String SEND_LEWA_DOWNLOAD_COMPLETED_INTENTS = "android.permission.SEND_LEWA_DOWNLOAD_COMPLETED_INTENTS";
    }
}
