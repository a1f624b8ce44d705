/*
 * Compares two millisecond timestamps through android.text.format.Time, either by calendar date
 * alone or by full time, returning the negative, zero or positive result of Time.compare.
 */
package com.obvitix.updater.utils;

import android.text.format.Time;

public final class TimeUtils {
    
    /**
     * 24 * 3600 = 86,400 seconds.
     */
    public static final int DAY_TIME = 24 * 3600; // 24小时的秒数
    
    public static final  int MILLISECOND = 1000;
    
    /**
     * Compares only the date part, ignoring the time of day.
     */
    public static int compareDate(long start, long end) {
        Log.d("TimeUtils","compareDate start " + start + " end " + end);
        // Fields are filled in the Time object's default time zone, so the local date decides.
        // Example: 09:00 and 21:00 on the same local day give 0 here but a negative value from
        // compareTime.
        Time startTime = new Time();
        startTime.set(start);
        startTime.second = 0;
        startTime.minute = 0;
        startTime.hour = 0;
        Time endTime = new Time();
        endTime.set(end);
        endTime.second = 0;
        endTime.minute = 0;
        endTime.hour = 0;
        return Time.compare(startTime,endTime);
    }
    
    
    public static int compareTime(long start, long end) {
        Time startTime = new Time();
        startTime.set(start);
        Time endTime = new Time();
        endTime.set(end);
        Log.d("TimeUtils","compareTime start " + startTime + " end " + endTime);
        return Time.compare(startTime,endTime);
    }
   
}
