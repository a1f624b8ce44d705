/*
 * Parses HTTP-style GMT date text into epoch milliseconds.
 */
package com.obvitix.updater.selfupdate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class HttpUtils {

    /** An HTTP date (RFC 1123, e.g. "Sun, 06 Nov 1994 08:49:37 GMT") in ms, or -1 if it is not one. */
    public static long parseGmtTime(String gmtTime) {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps day and month names in English whatever the device language is.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return format.parse(gmtTime).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }
}
