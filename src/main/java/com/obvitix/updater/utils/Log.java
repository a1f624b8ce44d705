/*
 * A static logging facade over android.util.Log with a single global switch.
 */
package com.obvitix.updater.utils;

/**
 * Wrapper around android.util.Log. Debug, info and verbose lines are written only while LOG is
 * set (SystemConfigure sets it in debug mode); errors are always written.
 */
public class Log {
    /**
     * Read on every call, so changing it takes effect at once for every tag.
     */
    public static boolean LOG = false;

    public static void d(String tag, String msg) {
        // While the flag is false the message is dropped, but the msg string has already been
        // built by the caller.
        if (LOG) {
            android.util.Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (LOG) {
            android.util.Log.i(tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (LOG) {
            android.util.Log.v(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
