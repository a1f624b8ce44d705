/*
 * Reads build resources, marker files on the sdcard and ROM metadata once at startup into static
 * fields that the other configure classes read. configure must run before anything uses romMeta or
 * the storage and sdcard flags. The sign and PUID getters are called later, on demand.
 */
package com.obvitix.updater.configure;

import android.content.Context;
import android.content.res.AssetManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.obvitix.updater.R;
import com.obvitix.updater.model.RomMeta;
import com.obvitix.updater.strategy.FileRomMetaStrategy;
import com.obvitix.updater.strategy.PropertyRomMetaStrategy;
import com.obvitix.updater.strategy.ResourceRomMetaStragety;
import com.obvitix.updater.utils.GlobalUtils;
import com.obvitix.updater.utils.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class SystemConfigure {

	/**
	 * Null until configure runs. FileConfigure and HttpConfigure dereference it.
	 */
	public static RomMeta romMeta;
	
	private final static String LEWA_POND_PACKAGE_NAME = "com.obvitix.pond";
	private final static String PID_PREF_XML_NAME = "thirdPartySp";
	private final static String LEWA_POND_PREFERENCE_FILE = "/data/data/" + LEWA_POND_PACKAGE_NAME
	        + "/shared_prefs/" + PID_PREF_XML_NAME + ".xml";
	private static final String THIRD_PARTY_FILE_NAME = "thirdpartyconfig.txt";
	private static String thirdPartySign ;
	
	private static final String debugConfigPath  = "/sdcard/fota_debug.txt";
	private static final String testConfigPath  = "/sdcard/fota_test.txt";
	private final static String TAG = SystemConfigure.class.getSimpleName();
	
	public static boolean testMode = false;
	public static boolean debugMode = false;
	public static boolean test_configMod = false;
	public static boolean supportSdcardExternal = false;
	public static boolean supportSdcardInternal = false;
	
    /**
     * Mount point for main storage, used as an override when it is an existing directory.
     */
    public static String STORAGE_OVERRIDE = null;
    /**
     * Storage path as seen by recovery, which can differ from Android's view.
     */
    public static String STORAGE_RECOVERY_OVERRIDE = null;
    public static String STORAGE_INTERNAL = null;
    public static String STORAGE_EXTERNAL = null;
    public static boolean STORAGE_CACHE_ENABLED = false;
	
	/**
	 * debugMode and test_configMod are only ever set to true here, never reset. A later call
	 * without the marker files leaves earlier values in place.
	 */
	public static void configure(Context context){
		
		testMode = context.getResources().getBoolean(R.bool.configure_test_mode);
		File debugModeFile = new File(debugConfigPath);
		// Merely having the file, whatever its contents, turns on debug mode and Log.LOG.
		if(debugModeFile.exists()){
			debugMode = true;
			Log.LOG = true;
			
		}
		
		File testModeFile = new File(testConfigPath);
		if(testModeFile.exists())
			test_configMod = true;

		STORAGE_CACHE_ENABLED = context.getResources().getBoolean(R.bool.storage_cache_enabled);
		
		STORAGE_OVERRIDE = getStoragePath(context, R.string.storage_override,
				true);
		
		STORAGE_RECOVERY_OVERRIDE = getStoragePath(context,
				R.string.storage_recovery_override, false);

		STORAGE_INTERNAL = context.getString(R.string.storage_internal);
		STORAGE_EXTERNAL = context.getString(R.string.storage_external);

		
		// Metadata source priority: the test marker file selects the file strategy, then the
		// testMode resource selects the resource strategy, otherwise system properties are used.
		romMeta = (test_configMod) ? RomMeta.getRomMeta(context, new FileRomMetaStrategy()) :
			((testMode) ? RomMeta.getRomMeta(context, new ResourceRomMetaStragety()) : 
			RomMeta.getRomMeta(context, new PropertyRomMetaStrategy()));
		
		// Each card counts as supported when the recovery storage value is non-empty and not the
		// word no. The two lines apply the same test, written differently.
		supportSdcardExternal = !TextUtils.isEmpty(romMeta.getRecoveryStorageExternal()) && !"no".equals(romMeta.getRecoveryStorageExternal());
		
		supportSdcardInternal = !(TextUtils.isEmpty(romMeta.getRecoveryStorageInternal()) || "no".equals(romMeta.getRecoveryStorageInternal()));
	}
	
	/**
	 * Reads the asset file lazily and caches it raw. The cached copy keeps its line breaks, and
	 * only the returned copy has them removed.
	 */
	public static String getThirdPartySign(Context context){
		if(thirdPartySign == null){
				AssetManager am = context.getAssets();
				try {					
					InputStream is = am.open(THIRD_PARTY_FILE_NAME);
					BufferedInputStream bis = new BufferedInputStream(is);
					ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
					
					int part;
					byte[] buffer = new byte[1024];
					
					// Copies in 1024-byte chunks until read returns -1. toString then decodes with
					// the platform default charset.
					while ((part = bis.read(buffer)) != -1) {
						baos.write(buffer, 0, part);
					}
					
					thirdPartySign = baos.toString();
					baos.close();
					bis.close();
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				} 
				
		}
		
		// On an IOException the cache stays null, so this returns an empty string and the next
		// call tries the asset again.
		String tmp = thirdPartySign == null ? "" : thirdPartySign;
		tmp = tmp.replace("\r", "");
		tmp = tmp.replace("\n", "");
		
		return tmp;
    }

	public static String getPUID(){
		return GlobalUtils.getPUID("");
	}
	
	public static String getPhoneIMEI(Context mContext){
		TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
	}
	
	/**
	 * Any exception, such as a missing resource, yields null instead of propagating.
	 */
	private static String getStoragePath(Context context, int resId,
			boolean dirCheck) {

		String result = null;
		try {

			String path = context.getString(resId);
			// With dirCheck true, the path is kept only if it is an existing directory. With
			// dirCheck false, any non-empty string is kept unchecked.
			if (dirCheck) {
				File f = new File(path);
				if (f.exists() && f.isDirectory()) {
					result = path;
				}
			} else {
				// an empty string maps to null
				if (path.length() > 0) {
					result = path;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
}
