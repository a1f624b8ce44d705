/*
 * Answers storage questions for an update download and hands a chosen update file to the core
 * update service. Free-space checks use StatFs on the download cache directory and keep a fixed
 * margin in reserve. A path on a storage volume is rewritten into the storage root that recovery
 * uses. This is done either by matching the volume list read by reflection or by a storage id the
 * caller passes, and the result is sent in an Intent to StartCoreService. Mount checks pick the
 * volume from a saved "download_place" preference.
 */
package com.obvitix.updater.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;

import com.obvitix.updater.UpdaterApp;
import com.obvitix.updater.configure.SystemConfigure;
import com.obvitix.updatercore.services.StartCoreService;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StorageUtils {
    private static final String TAG = StorageUtils.class.getSimpleName();
    /**
     * 60 * 1024 * 1024 = 62,914,560 bytes held back on top of any requested size.
     */
    private static final long CACHE_TMP_SIZE = 60 * 1024 * 1024;
    /**
     * Looked up once in the static block below and shared by every volume query; stays null if the
     * lookup fails.
     */
    private static Method getVolumeList;
    
    static {
        try {
            getVolumeList = StorageManager.class.getMethod("getVolumeList", (Class[]) null);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * True only when free bytes strictly exceed the margin plus size. Example: size 100 MiB needs
     * more than 160 MiB (167,772,160 bytes) free. The block count is widened to long before
     * multiplying, so large volumes do not overflow int, and any StatFs failure gives false.
     */
    public static boolean isCacheAvaliable(long size) {
        boolean ret = false;
        try {
            StatFs stat = new StatFs(getDownloadCacheDirectory());
            if( ((long) stat.getAvailableBlocks() * stat.getBlockSize()) > (CACHE_TMP_SIZE + size) )
                ret = true;
        }catch(Exception e ) {
            ret = false;
        }
        return ret;
    }
    
    public static String getDownloadCacheDirectory() {
        return Environment.getDownloadCacheDirectory().getAbsolutePath();
    }
    
    /**
     * The added "/" means only entries inside the directory match: with directory D, "D/a.zip" is
     * true while D itself and a sibling "D2/a.zip" are false. Null gives false.
     */
    public static boolean isUnderDownloadCacheDirectory(File file) {
        return (file!=null) && (file.getAbsolutePath().startsWith(getDownloadCacheDirectory()+"/"));
    }

    /**
     * Compares the text as given, without making it absolute first, so a relative path never
     * matches.
     */
    public static boolean isUnderDownloadCacheDirectory(String filepath) {
        return (filepath!=null) && (filepath.startsWith(getDownloadCacheDirectory()+"/"));
    }
    
    /**
     * True only for an app installed with the system flag.
     */
    public static boolean haveCachePriviledge(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }
    
    /**
     * Always false when cache storage is disabled in configuration. The regex strips every char
     * except digits, dots, '|' and '^'. Example: "2048" is digits only and is taken as 2048 bytes.
     * "12.5MB" becomes 12.5, and the cast truncates it before multiplying, giving 12 * 1024 * 1024
     * = 12,582,912 bytes. A string that does not parse leaves cacheSize 0, which gives false for a
     * non-digit string.
     */
    public static boolean isCacheAvaliable(String size) {
        boolean isAvaliable = false;
        if( !SystemConfigure.STORAGE_CACHE_ENABLED ) 
            return isAvaliable;
        
        float cacheSize = 0;
        try {
            cacheSize = Float.valueOf(size.replaceAll("[^.|^\\d]", ""));
        } catch( NumberFormatException e ) {
            ;
        }

        if( TextUtils.isDigitsOnly(size) ) { //size in bytes
            isAvaliable = isCacheAvaliable((long)cacheSize);
        } else if( cacheSize != 0 ){ //size in megabytes
            isAvaliable = isCacheAvaliable((long)cacheSize * 1024 * 1024);
        }
        return isAvaliable;
    }
    
    
    /**
     * A path starting with "/cache" is sent as it is, and any other path is mapped through the
     * volume list to a recovery storage root. The path goes to StartCoreService with mode false.
     * If conversion throws, the failure is printed and no service is started.
     */
    public static void applyUpdate(Context context, String ota_path) {
        if(SystemConfigure.debugMode) Log.d(TAG, "applyUpdate() " + ota_path); 
        try  {
            if (!ota_path.startsWith("/cache")) {
                ota_path = convertOtaPath(context, ota_path);
            }
            if(SystemConfigure.debugMode) Log.d(TAG, "ota path " + ota_path); 
            Intent intent = new Intent("com.obvitix.updater.updatecommand");
            intent.setClass(context, StartCoreService.class);
            intent.putExtra("updateFilePath", ota_path);
            intent.putExtra("mode", false);
            context.startService(intent);
        }catch(Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the path by the caller's storage id instead of the volume list and sends it with mode
     * true; on a conversion failure it prints the error and starts nothing.
     */
    public static void applyUpdate(Context context, String ota_path, String storageid) {
        if(SystemConfigure.debugMode) Log.d(TAG, "applyUpdate() " + ota_path); 
        try  {
            ota_path = convertOtaPath(context, ota_path,storageid);
            if(SystemConfigure.debugMode) Log.d(TAG, "ota path " + ota_path); 
            Intent intent = new Intent("com.obvitix.updater.updatecommand");
            intent.setClass(context, StartCoreService.class);
            intent.putExtra("updateFilePath", ota_path);
            intent.putExtra("mode", true);
            context.startService(intent);
        }catch(Exception e ) {
            e.printStackTrace();
        }
    }
    
    /**
     * A path containing "/cache" anywhere comes back unchanged. Otherwise a tail is kept: from the
     * first marker directory segment on if present, else "/" plus the file name, and that case
     * needs the file to exist. The tail is appended to the external or internal recovery root. The
     * id "cache" returns the original path rather than the tail, and any other id throws. Example:
     * "/mnt/sdcard/dl/update.zip" with "in_sdcard" and internal root R gives R + "/update.zip". A
     * root of "no" is not replaced here.
     */
    public static String convertOtaPath(Context context,String ota_path,String storageid) throws Exception {
        if(!ota_path.contains("/cache")) {
            
            String newPath;
            if(ota_path.contains("/LEWA/")) {
                newPath = ota_path.substring(ota_path.indexOf("/LEWA/"));
            } else {
                File file = new File(ota_path.trim());
                if (!file.exists()) {
                    throw new Exception("unknow path");
                }
                newPath = "/" + file.getName();
            }
            
            if ("ex_sdcard".equals(storageid))
            {
                ota_path = SystemConfigure.romMeta
                        .getRecoveryStorageExternal() + newPath;
            } else if ("in_sdcard".equals(storageid)) {
                ota_path = SystemConfigure.romMeta
                        .getRecoveryStorageInternal() + newPath;
            } else if ("cache".equals(storageid)) {
                // path is kept unchanged
            } else {
                throw new Exception("unknow path");
            }
        }
        return ota_path;
    }
    
    /**
     * Finds the first volume whose path is a prefix of ota_path and swaps that prefix for a
     * recovery root: the external one for a removable volume, else the internal one. A root
     * configured as "no" falls back to "/sdcard" for internal or "/sdcard2" for external. Example:
     * "/storage/sdcard1/a.zip" on removable volume "/storage/sdcard1" with external root "no"
     * gives "/sdcard2/a.zip". No match throws, and reflection failures are rethrown as plain
     * Exceptions with a short message.
     */
    public static String convertOtaPath(Context context,String ota_path) throws Exception {
        
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {
           Class<?> StorageVolume = Class.forName("android.os.storage.StorageVolume");
           Method getPath = StorageVolume.getMethod("getPath",(Class[]) null);
           Method isRemovable = StorageVolume.getMethod("isRemovable",(Class[]) null);

           Object[] volumes = (Object[]) getVolumeList.invoke(sm, (Object[]) null);
           Array.newInstance(StorageVolume, 1);
           boolean match = false;
           for (Object iobj : volumes) {
               String path = (String) getPath.invoke(iobj, (Object[]) null);
               match = ota_path.startsWith(path);
               if(SystemConfigure.debugMode) Log.d(TAG, "storage path " + path + " match " + match+" storage info:"+iobj.toString()); 
               if(match) {
                   boolean isExternal = (Boolean) isRemovable.invoke(iobj, (Object[]) null);
                   String storage_ex = SystemConfigure.romMeta.getRecoveryStorageExternal();
                   String storage_in = SystemConfigure.romMeta.getRecoveryStorageInternal();
                   if("no".equals(storage_in)) storage_in = "/sdcard";
                   if("no".equals(storage_ex)) storage_ex = "/sdcard2";
                   // storage_ex is reused to hold whichever root applies to this volume.
                   storage_ex = isExternal?storage_ex:storage_in;
                    // The remainder after the volume path keeps its leading "/", so the root is
                    // joined without adding a separator.
                    ota_path =  storage_ex + ota_path.substring(path.length());
                   // Stops at the first match, so volume order decides when two volume paths are
                   // both prefixes of the file.
                   break;
               }
           }
           
           if(!match) {
               throw new Exception("unknow path");
           }
           
        }catch(ClassNotFoundException e ) {
           e.printStackTrace();
           throw new Exception("android version not match");
        }catch(NoSuchMethodException e ) {
           e.printStackTrace();
           throw new Exception("android version not match");
        }catch(IllegalArgumentException e ) {
           e.printStackTrace();
           throw new Exception("android version not match");        
        }catch(IllegalAccessException e ) {
           e.printStackTrace();
           throw new Exception("privaledge not match");    
        }catch(InvocationTargetException e ) {
           e.printStackTrace();
           throw new Exception("privaledge not match");
        }
        return ota_path;
    }
    
    /**
     * Sends an empty update path and no mode extra to the core service; any exception is dropped
     * silently.
     */
    public static void rebootToRecoveryModel(Context context) {
        try {
            Intent intent = new Intent("com.obvitix.updater.updatecommand");
            intent.setClass(context, StartCoreService.class);
            intent.putExtra("updateFilePath", "");
            context.startService(intent);
        }catch(Exception e ) {
        }
    }
    
    /**
     * The "download_place" preference overrides the given path. "in_sdcard" checks the first
     * non-removable volume and "ex_sdcard" the first removable one. Any other value, including
     * unset, checks path itself.
     */
    public static boolean isMounted(Context context, String path) {
        PreferencesHelper ph = new PreferencesHelper(context, "ph_menu");
        String download_place = ph.getStringValue("download_place", "");
        boolean isMounted = false;
        if("in_sdcard".equals(download_place))//判断内存是否挂载
        {
            isMounted = isMounted( getInternalSdcardPath(context));
        } 
        else if("ex_sdcard".equals(download_place))//判断外存是否挂载
        {
            isMounted = isMounted( getExternalSdcardPath(context));
        }else{
            isMounted = isMounted(path);
        }
        return isMounted;
    }
    
    /**
     * Anything under the download cache directory counts as mounted without asking the system.
     * This prefix test has no trailing "/". Other paths count as mounted only if the storage volume
     * holding them is mounted. A null path (no such volume) or any failure gives false.
     */
    public static boolean isMounted(String path){
        boolean isMounted = false;
        if (path == null) return false;
        String mountPoint = Environment.getDownloadCacheDirectory().toString();
        if(!path.startsWith(mountPoint))
        {
            try {
                String outcomepath = new File(path).getPath();  
                StorageVolume volume = ((StorageManager) UpdaterApp.getInstance().getSystemService(
                        Context.STORAGE_SERVICE)).getStorageVolume(new File(outcomepath));
                // Any state other than fully mounted, including read-only mounted, counts as not
                // mounted.
                isMounted = volume != null && Environment.MEDIA_MOUNTED.equals(volume.getState());
            } catch (Exception e) {  
                e.printStackTrace();  
            }  
        } else {
            isMounted = true; // Always available on DownloadCacheDirectory
        }
        return isMounted;
    }
    
    
    /**
     * 获取外置SD卡路径
     * @return  应该就一条记录或空
     */
    public static String getExternalSdcardPath(Context context)
    {
        String path = null;
         
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {
            Class<?> StorageVolume = Class.forName("android.os.storage.StorageVolume");
            Method getPath = StorageVolume.getMethod("getPath",(Class[]) null);
            Method isRemovable = StorageVolume.getMethod("isRemovable",(Class[]) null);
 
            Object[] volumes = (Object[]) getVolumeList.invoke(sm, (Object[]) null);
            Array.newInstance(StorageVolume, 1);
            // The first volume reporting removable wins; path stays null when none does or when
            // any reflective call fails.
            for (Object iobj : volumes) {
                String volumePath = (String) getPath.invoke(iobj, (Object[]) null);
                Boolean isRemovableExternal = (Boolean) isRemovable.invoke(iobj, (Object[]) null);
                if (isRemovableExternal)
                {
                    path = volumePath;
                    break;
                }
                
            }
        }catch(ClassNotFoundException e ) {
            e.printStackTrace();     
        }catch(NoSuchMethodException e ) {
            e.printStackTrace();     
        }catch(IllegalArgumentException e ) {
            e.printStackTrace();     
        }catch(IllegalAccessException e ) {
            e.printStackTrace();     
        }catch(InvocationTargetException e ) {
            e.printStackTrace();     
        }
        return path;
    }
    
    /**
     * 获取内置SD卡路径
     * @return  应该就一条记录或空
     */
    public static String getInternalSdcardPath(Context context)
    {
        String path = null;
         
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {
            Class<?> StorageVolume = Class.forName("android.os.storage.StorageVolume");
            Method getPath = StorageVolume.getMethod("getPath",(Class[]) null);
            Method isRemovable = StorageVolume.getMethod("isRemovable",(Class[]) null);
 
            Object[] volumes = (Object[]) getVolumeList.invoke(sm, (Object[]) null);
            Array.newInstance(StorageVolume, 1);
            // Mirror of the external lookup: the first non-removable volume wins, and path stays
            // null when none exists or on failure.
            for (Object iobj : volumes) {
                String volumePath = (String) getPath.invoke(iobj, (Object[]) null);
                Boolean isRemovableExternal = (Boolean) isRemovable.invoke(iobj, (Object[]) null);
                if (!isRemovableExternal)
                {
                    path = volumePath;
                    break;
                }
                
            }
        }catch(ClassNotFoundException e ) {
            e.printStackTrace();     
        }catch(NoSuchMethodException e ) {
            e.printStackTrace();     
        }catch(IllegalArgumentException e ) {
            e.printStackTrace();     
        }catch(IllegalAccessException e ) {
            e.printStackTrace();     
        }catch(InvocationTargetException e ) {
            e.printStackTrace();     
        }
        return path;
    }
}
