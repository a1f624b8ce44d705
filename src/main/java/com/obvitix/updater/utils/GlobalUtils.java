/*
 * Static helpers the updater uses to describe the device and its surroundings: ROM identity
 * strings built from build properties, the current version and its parsed date, version type and
 * label from SystemConfigure.romMeta, network state, free storage and an MD5 helper. Most methods
 * just read romMeta, Properties.get or a platform service, so they can be called in any order.
 * getAvailMemory feeds both isHaveEnoughMemory overloads, and getCurrentVersion feeds
 * getCurrentVersionTime.
 */
package com.obvitix.updater.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.StatFs;
import android.text.TextUtils;

import com.obvitix.updater.R;
import com.obvitix.updater.UpdaterApp;
import com.obvitix.updater.configure.FileConfigure;
import com.obvitix.updater.configure.SystemConfigure;
import com.obvitix.updater.model.RomMeta;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class GlobalUtils {


    public static final String TAG = GlobalUtils.class.getSimpleName();

    private static String gUid = null;

    /**
     * Joins the ro.build.fingerprint value and the build UTC time with a literal "+++" separator,
     * so two builds with the same fingerprint but different build times give different strings;
     * getRomFingerMd5 hashes this result.
     */
    public final static String getRomFingerPrint() {
        return Properties.get("ro.build.fingerprint") + "+++" + getRomBuildTime();
    }

    public final static String getRomBuildTime() {
        return Properties.get("ro.build.date.utc");
    }

    public final static String getRomFingerMd5() {
        return LewaMD5Utils.getMd5Hash(getRomFingerPrint());
    }

    /**
     * True whenever Properties.get returns a non-empty value for ro.lewa.osversion; null and ""
     * both count as absent.
     */
    public static boolean isLewaSystem() {
        String ver = Properties.get("ro.lewa.osversion");
        if (TextUtils.isEmpty(ver)) {
            return false;
        } else {
            return true;
        }
    }

    public static String getCurrentVersion() {
        String version = SystemConfigure.romMeta.getCurrentVersion();
        if (version == null) version = "";
        // Keeps only the last 8 characters, e.g. "ABCDEFGHIJ" becomes "CDEFGHIJ"; shorter strings,
        // including the "" substituted for null, pass through unchanged.
        if (version.length() >= 8) {
            version = version.substring(version.length() - 8, version.length());
        }
        return version;
    }

    public static Date getCurrentVersionTime() {
        String ver = getCurrentVersion();
        if (!TextUtils.isEmpty(ver)) {
            // The 8-character tail is expected to read as a two-digit year, month and day
            // separated by dots, and prefixing "20" turns it into the yyyy.MM.dd pattern below. A
            // parse failure is printed and falls through to return null, as does an empty version.
            ver = "20" + ver;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
            try {
                return sdf.parse(ver);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * 获取机型
     *
     * @return
     */
    public static String getModel() {

        return SystemConfigure.romMeta.getModelType();
    }

    /**
     * 系统更新接口 wifi是否连接
     *
     * @param mContext
     * @return
     */
    public static boolean isWiFiActive(Context mContext) {
        ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] infos = connectivity.getAllNetworkInfo();

            if (infos != null) {
                for (NetworkInfo ni : infos) {
                    // Any connected entry whose type name is exactly "WIFI" counts, and the loop
                    // stops at the first match.
                    if (ni.getTypeName().equals("WIFI") && ni.isConnected()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean isMobNetActive(Context mContext) {
        ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            // Only the TYPE_MOBILE entry is checked; a null ConnectivityManager or NetworkInfo
            // yields false.
            NetworkInfo mobNetInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobNetInfo != null) {
                return mobNetInfo.isConnected();
            }
        }
        return false;
    }

    /**
     * 取MD5算法签名
     *
     * @param input
     * @return
     */
    public static String digest(String input) {
        String s = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Signum 1 makes the digest a non-negative number, and toString(16) drops leading
            // zeros, so the uppercase hex can be shorter than 32 characters. Bytes come from the
            // platform default charset. Any exception, including one from a null input, leaves s
            // null.
            s = new BigInteger(1, md.digest(input.getBytes())).toString(16).toUpperCase();
        } catch (Exception e) {
            ;
        }
        return s;
    }

    public static String getPUID(String fileName) {
        String ret = "";
        int puid = -1;
        try {
            if (UpdaterApp.getInstance().getAccountManager() != null)
                puid = UpdaterApp.getInstance().getAccountManager().getPUIDL();
        } catch (Exception e) {
        }
        // -1 marks no id: it stays -1 when the account manager is null or getPUIDL throws, and the
        // result is then "" rather than "-1".
        if (puid != -1) {
            ret = String.valueOf(puid);
        }

        return ret;
    }

    /**
     * 获取无线网mac地址
     *
     * @param mContext
     * @return
     */
    public static String getWlanMacAddress(Context mContext) {
        WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        return info.getMacAddress();
    }

    public static int getLewaVersionType() {
        int ret = SystemConfigure.romMeta.getVersionType();
        // A -1 from romMeta is treated as the develop type, so callers never receive -1.
        if (ret == -1) ret = RomMeta.LEWA_DEVELOP_VERSION_TYPE;
        return ret;
    }


    public static String getLewaVersionDes(Context mContext) {
        String desString = "";
        switch (GlobalUtils.getLewaVersionType()) {
            case RomMeta.LEWA_DEVELOP_VERSION_TYPE:
                desString = mContext.getString(R.string.dev_version);
                break;
            case RomMeta.LEWA_STABLE_VERSION_TYPE:
                desString = mContext.getString(R.string.stable_version);
                break;
            // Types other than develop and stable get an empty label.
            default:
                break;
        }
        return desString;
    }

    public static long getAvailMemory(String path) {
        String mem = "/storage/sdcard0";
        // Maps the path to the mount root that StatFs queries: paths under /storage/sdcard1 or
        // /cache use those roots, and anything else falls back to /storage/sdcard0.
        if (path.startsWith("/storage/sdcard1")) {
            mem = "/storage/sdcard1";
        } else if (path.startsWith("/cache")) {
            mem = "/cache";
        }
        StatFs stat = new StatFs(mem);
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // The result is whole megabytes, truncated, with the product computed in long: 3000 free
        // blocks of 4096 bytes give 12288000 bytes, then 12000 KB, then 11 MB.
        return (availableBlocks * blockSize) / 1024 / 1024;
    }

    public static boolean isHaveEnoughMemory(String fileSize) {
        return isHaveEnoughMemory(fileSize, FileConfigure.getDefaultPath());

    }

    public static boolean isHaveEnoughMemory(String fileSize, String path) {
        boolean ret = false;
        float size = 0;
        Log.e(TAG, "fileSize==" + fileSize + " path " + path + ",sdcardAvailMemory:" + getAvailMemory(path));
        // A null size returns false. Otherwise the unit is read from the text: anything containing
        // 'M' is megabytes, anything containing 'K' is kilobytes divided by 1024, and bare numbers
        // are bytes divided by 1024 twice. For example, "1536K" becomes 1.5 and passes only when
        // getAvailMemory reports 2 or more. The remainder must parse as a float, or
        // NumberFormatException propagates.
        if (fileSize != null) {
            if (fileSize.lastIndexOf('M') >= 0) {
                size = Float.valueOf(fileSize.replace("M", ""));
                if (size <= getAvailMemory(path)) {
                    ret = true;
                }
            } else if (fileSize.lastIndexOf('K') >= 0) {
                size = Float.valueOf(fileSize.replace("K", ""));
                size = size / 1024;
                if (size <= getAvailMemory(path)) {
                    ret = true;
                }
            } else {
                size = Float.valueOf(fileSize);
                size = size / 1024 / 1024;
                if (size <= getAvailMemory(path)) {
                    ret = true;
                }
            }
        }
        return ret;
    }


    public static void stopAppRunning() {
        try {
            Log.e(TAG, "no task,kill...");
            // Kills the app's own process, so nothing after a successful call runs.
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getRomUserName() {
        String id = SystemConfigure.romMeta.getRomUserName();
        if(id != null){
            return id;
        }else{
            return "";
        }
    }

    public static boolean checkActivtyExistByIntent(Context mContext, Intent mIntent) {
        List<ResolveInfo> acts = mContext.getPackageManager().queryIntentActivities(mIntent, 0);
        // True when at least one activity resolves the intent with no query flags.
        if (acts.size() > 0) {
            return true;
        } else {
            return false;
        }
    }
}
