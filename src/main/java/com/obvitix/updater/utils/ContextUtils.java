/*
 * Static helpers that read facts about this application and the device from a Context: the package
 * version, the battery level, whether the app is in the foreground, and a launcher badge. The two
 * version getters share getPackageInfo and fall back to "" and 0 when the package can't be found.
 */
package com.obvitix.updater.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;

import java.util.List;

public class ContextUtils {
    private static final String TAG = ContextUtils.class.getSimpleName();

    public static String getAppVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flag 0 asks only for the basic package fields, which include versionName and
            // versionCode.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "package info: " + e);
            return null;
        }
    }

    /**
     * Battery level in percent from the sticky battery broadcast; 100 when none has been sent.
     */
    public static int getBatteryValue(Context context) {
        // Registering a null receiver subscribes to nothing. It only returns the last sticky
        // ACTION_BATTERY_CHANGED intent, or null when there is none.
        Intent battery = context.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return 100;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 100);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Scales the level to percent: level 45 with scale 50 gives 90. A zero or negative scale
        // leaves the raw level, and a missing extra defaults to 100.
        return scale > 0 ? level * 100 / scale : level;
    }

    /**
     * True when no activity of this application is on top.
     */
    public static boolean isApplicationBroughtToBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the topmost task is requested, and its top activity decides. A null or empty list
        // counts as background.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks != null && !tasks.isEmpty()) {
            ComponentName top = tasks.get(0).topActivity;
            // A null top activity also counts as background.
            return top == null || !top.getPackageName().equals(context.getPackageName());
        }
        return true;
    }

    /**
     * Sets (1) or clears (0) the new-version flag on the launcher icon through the launcher badge
     * broadcast.
     */
    public static void setLaucherIcon(Context context, int flag) {
        Intent launch = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        // The broadcast names this package and, when a launch activity exists, its class name.
        // Without a launch intent or component the class-name extra is left out.
        Intent badge = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        badge.putExtra("badge_count", flag);
        badge.putExtra("badge_count_package_name", context.getPackageName());
        if (launch != null && launch.getComponent() != null) {
            badge.putExtra("badge_count_class_name", launch.getComponent().getClassName());
        }
        context.sendBroadcast(badge);
    }
}
