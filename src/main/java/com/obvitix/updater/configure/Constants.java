/*
 * Holds app-wide constants: an API level, a low-battery threshold, a menu name, and string keys
 * grouped by download, recovery upgrade and registration. Everything except TAG is static final,
 * so javac inlines these compile-time constants into every class that uses them. Changing a value
 * therefore needs those classes recompiled as well.
 */
package com.obvitix.updater.configure;

/*
 * 常量
 */
public class Constants {

	/**
	 * Not final, so any caller can reassign it. It starts as the simple class name, Constants, at
	 * class initialisation.
	 */
	public static String TAG = Constants.class.getSimpleName();
	
	/* API LEVEL*/
	public static final int API_LEVEL = 19;
	
	/* int constants*/
	public static final int LOW_BATT_LEVEL = 30;               //Precentage,低电量
	
	/*String constants*/
	public static final String PHNAME = "ph_menu";
	
	/* Download constants*/
	public static final String KEY_DOWNLOAD_TITLE = "download_title";
	public static final String KEY_DOWNLOAD_VERSION = "download_version";
	/**
	 * Lookups match the string value, not the constant name, and the two often differ. For
	 * example, KEY_DOWNLOAD_LOCAL_FILE holds mNativeDownloadedFile and KEY_DOWNLOAD_ID holds
	 * downloadid.
	 */
	public static final String KEY_DOWNLOAD_URL = "current_download_url";
	public static final String KEY_DOWNLOAD_PACKAGE_HASHCODE = "download_pkg_hashcode";
	public static final String KEY_DOWNLOAD_ID = "downloadid";
	public static final String KEY_DOWNLOAD_SELF_APK_ID = "donwload_self_apk_id";
	public static final String KEY_DOWNLOAD_LOCAL_FILE = "mNativeDownloadedFile";
	public static final String KEY_DOWNLOAD_PACKAGE_COMPLETED = "downloadcompleted";
	public static final String KEY_DOWNLOADING_VISION = "downloading_vision";
	public static final String KEY_DOWNLOAD_PACKAGE_TYPE = "download_package_type";
	public static final String KEY_DOWNLOAD_PROGRESS_MAX = "pb_max";
	public static final String KEY_DOWNLOAD_PROGRESS_PROGRESS = "pb_progress";
	
	/* recovery upgrade data constants*/
	public static final String KEY_DOWNLOAD_PLACE = "download_place";
	/**
	 * These values are short words such as currver and updatestatus. Editing one means any code
	 * matching the old word no longer finds it.
	 */
	public static final String KEY_UPDATE_LAST_VERSION = "currver";
	public static final String KEY_UPDATE_LAST_FILE = "updatefilename";
	public static final String KEY_UPDATE_LAST_FINGER_PRINT = "fingerprint";
	public static final String KEY_UPDATE_LAST_RECOVERY_MODE_MAIN = "updatestatus";
	public static final String KEY_UPDATE_LAST_RECOVERY_MODE_SDCARD = "sdcardupdatestatus";
	public static final String KEY_UPDATE_SUCCESS_STATUS = "success";
	
	/* ph private information constants*/
	/*ph 信息完整上传API标记*/
	public static final String KEY_UPLOAD_NEED_POST = "upload_need_post";
	/*是否注册成功*/
	public static final String KEY_UPLOAD_REGIRSTER_SUCCESS = "upload_regirster_success";
	/*注册所用的time*/
	public static final String KEY_UPLOAD_REGIRSTER_TIME = "upload_regirster_time";
	/*注册所用的uuid*/
	public static final String KEY_UPLOAD_REGIRSTER_UUID = "upload_regirster_uuid";
    /*是否曾经注册*/
    public static final String KEY_UPLOAD_REGIRSTER_NEED = "upload_have_regirster";
    /*记录成功更新之后的状态*/
    public static final String KEY_UPDATER_SUCCESS = "key_updater_success";

    /* 记录上一次请求OTA的时间*/
	public static final String KEY_REQUEST_UPGRADE_LAST_TIME = "requset_upgrade_last_time";
}
