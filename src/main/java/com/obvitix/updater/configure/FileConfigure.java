/*
 * Resolves the directories the updater writes to and builds its file names. Every directory getter
 * passes through getDir, which creates the folder if missing and returns the path string
 * unchanged. configure reads SystemConfigure.romMeta, so SystemConfigure.configure must run before
 * it.
 */
package com.obvitix.updater.configure;

import android.content.Context;
import android.os.Environment;

import com.obvitix.updater.model.RomMeta;
import com.obvitix.updater.utils.StorageUtils;

import java.io.File;

public class FileConfigure {

	public static String LEWA_UPDATER_DIR = "LEWA/ota/updater";
	public static String LEWA_DOWNLOAD_DIR = "LEWA/ota/updater";
	public static String LEWA_LOG_DIR = "LEWA/ota/log";
	public static final String UPGRADE_INFO_DIR = "/data/data/com.obvitix.updater/upgrade";
	public static final String RELEASE_NOTES_DIR = "/data/data/com.obvitix.updater/releasenotes";
	public static final String CACHE_DIR = "/cache";
	
	/**
	 * A non-default storage root clears LEWA_DOWNLOAD_DIR. getDownloadDir then yields the storage
	 * root plus a trailing separator, and getSdcardDownloadDir appends nothing.
	 */
	public static void configure(Context context){
		if (SystemConfigure.romMeta.getSupportStorageRoot() != RomMeta.STORAGE_ROOT_DEFAULT){
			LEWA_DOWNLOAD_DIR = "";
		}
	}
	
	public static String getUpgradeInfoFileName(String fingerPrint){
		return fingerPrint + "_upgradeinfo.xml";
	}
	
	public static String getUpgradeInfoFileNameV2(String fingerPrint){
		return fingerPrint + "_upgradeinfo_v2.xml";
	}
	
	/**
	 * With version 2.1 and locale zh_CN, this gives releasenotes_2.1_zh_CN.html.
	 */
	public static String getReleaseNotesFileName(Context context, String fingerPrint, String currversion){
		return "releasenotes_" + currversion + "_" + context.getResources().getConfiguration().locale.getLanguage() 
				+ "_"  + context.getResources().getConfiguration().locale.getCountry() + ".html";
	}
	
	/**
	 * mkdirs failure is ignored, so the returned path may not exist.
	 */
	public static String getDir(String path){
		File f = new File(path);
		if(!f.exists()){
			f.mkdirs();
		}
		
		return path;
	}
	
	public static String getDefaultPath() {
		return SystemConfigure.STORAGE_OVERRIDE != null ? SystemConfigure.STORAGE_OVERRIDE
				: Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	
	public static String getUPdaterDir() {
		return getDir(getDefaultPath() + File.separator + LEWA_UPDATER_DIR);
	}
	
	public static String getDownloadDir() {
		return getDir(getDefaultPath() + File.separator + LEWA_DOWNLOAD_DIR);
	}
	
	/**
	 * The external card is preferred. If it is unmounted, the internal card is used only when it
	 * is supported. Error 1 means neither usable card is mounted, 2 means the internal-only card
	 * is unmounted, and 3 means no card is supported.
	 */
	public static String getSdcardDownloadDir(Context context) throws SdcardException{
		String path = null;
		
		if(SystemConfigure.supportSdcardExternal){
			path = StorageUtils.getExternalSdcardPath(context);
			if(!StorageUtils.isMounted(context, path)){
				if(!SystemConfigure.supportSdcardInternal)
					throw new SdcardException(1);
				
				path = StorageUtils.getInternalSdcardPath(context);
				if(!StorageUtils.isMounted(context, path))
					throw new SdcardException(1);
			}
		}else{			
			if(!SystemConfigure.supportSdcardInternal)
				throw new SdcardException(3);
			
			path = StorageUtils.getInternalSdcardPath(context);
			if(!StorageUtils.isMounted(context, path))
				throw new SdcardException(2);
		}
		
		if(!"".equals(LEWA_DOWNLOAD_DIR)){
			path += File.separator + LEWA_DOWNLOAD_DIR;
		}
		return getDir(path);
	}
	
	public static String getUpgradeInfoDir(){
		return getDir(UPGRADE_INFO_DIR);
	}
	
	public static String getReleaseNotesDir(){
		return getDir(RELEASE_NOTES_DIR);
	}
}
