/*
 * Holds the server addresses and builds the request URLs and query parameters for the upgrade
 * check, release notes and related calls. configure picks the server once at startup and reads
 * SystemConfigure.test_configMod, so SystemConfigure.configure must run first. The URL builders
 * read LEWA_SERVER on each call and pull device details from SystemConfigure, GlobalUtils,
 * ContextUtils and system properties.
 */
package com.obvitix.updater.configure;

import android.content.Context;
import android.text.TextUtils;

import com.obvitix.updater.R;
import com.obvitix.updater.model.RomMeta;
import com.obvitix.updater.utils.ContextUtils;
import com.obvitix.updater.utils.GlobalUtils;
import com.obvitix.updater.utils.LewaUtils;
import com.obvitix.updater.utils.Properties;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class HttpConfigure {

	private static final String TAG = HttpConfigure.class.getSimpleName();
	/**
	 * Mutable so configure can replace the server. Every builder below reads it at call time.
	 */
	public static String LEWA_SERVER = "https://ota-server.example";
	public static String YUWA_SERVER = "https://cloud-server.example";
	public static String HOST = "cloud-server.example";
	public static final String HTTP = "http://";
	public static final String HTTPS = "https://";
	public final static String LEWA_API_V2 = "ngapi";
	public final static String LEWA_API = "/phoneapi/";
	public static int HTTP_TIMEOUT = 8000;
	
	public static final int API_VERSION = 2;
	public static final String URL_SPLITTER = "/";
	public static final String URL_UNDERLINE = "_";
	public static final String URL_PARAMS_START = "?";
	public static final String URL_PARAMS_SPLITTER = "&";
	
	public static final String FUNCTION_UPGRADE = "upgrade";
	public static final String FUNCTION_REPORT = "report";
	public static final String FUNCTION_UPGRADE_CHECK = "check";				// 检查可升级的信息
	public static final String LEWA_FUNCTION_LOG = "log";					// 上传日志
	public static final String FUNCTION_REPORT_EVENT = "event";				// 上传升级过程中的错误信息
	public static final String FUNCTION_UPGRADE_GETINFO = "getinfo";			// 检查可升级的ChangeLog信息
	
	/**
	 * The order of steps sets precedence. The yunwa property switches to YUWA_SERVER first. A
	 * non-empty ota_url resource then overrides either choice, unless the test config file was
	 * found.
	 */
	public static void configure(Context context){
		
		if(Properties.getBoolean("ro.lewa.yunwa", false)){
			LEWA_SERVER = YUWA_SERVER;
		}
		
		String new_url = context.getResources().getString(R.string.ota_url);		// 可修改OTA请求地址
		if(!SystemConfigure.test_configMod && new_url != null && !"".equals(new_url)){
			LEWA_SERVER = new_url;
		}
	}
	
	/**
	 * Produces SERVER/ngapi/upgrade/check/FP/NAME/CODE?imei=I&lang=zh_CN. FP is the ROM
	 * fingerprint MD5, and NAME and CODE are the app version name and code.
	 */
	public static String getRightUpgradeURL(Context context){
		StringBuilder statistics = new StringBuilder();
		statistics.append(LEWA_SERVER);
		statistics.append(HttpConfigure.URL_SPLITTER).append(HttpConfigure.LEWA_API_V2);
		statistics.append(HttpConfigure.URL_SPLITTER).append(HttpConfigure.FUNCTION_UPGRADE);
		statistics.append(HttpConfigure.URL_SPLITTER).append(HttpConfigure.FUNCTION_UPGRADE_CHECK);
		
		statistics.append(HttpConfigure.URL_SPLITTER).append(GlobalUtils.getRomFingerMd5());
		statistics.append(HttpConfigure.URL_SPLITTER).append(ContextUtils.getAppVersionName(context));
		statistics.append(HttpConfigure.URL_SPLITTER).append(ContextUtils.getAppVersionCode(context));
		
		statistics.append(HttpConfigure.URL_PARAMS_START).append("imei=").append(SystemConfigure.getPhoneIMEI(context));
		statistics.append(HttpConfigure.URL_PARAMS_SPLITTER).append("lang=").append(context.getResources().getConfiguration().locale.getLanguage()
				+ HttpConfigure.URL_UNDERLINE + context.getResources().getConfiguration().locale.getCountry());
				
		// Stripping CR and LF covers every appended value, including any line break inside the
		// IMEI or version strings.
		return statistics.toString().replace("\r", "").replace("\n", "");
	}
	
	private final static String UPGRADE_INFO_URL = "getupgrade";
	/**
	 * LEWA_API already carries both slashes, so no URL_SPLITTER is inserted here.
	 */
	public static String getUpgradeUrl(){
		return LEWA_SERVER + LEWA_API + UPGRADE_INFO_URL;
	}
	
	/**
	 * Same path and query as getRightUpgradeURL, with getinfo in place of check.
	 */
	public static String getRightReleaseNotesURL(String new_version, Context context){
		final StringBuilder statistics = new StringBuilder();
		statistics.append(LEWA_SERVER);
		statistics.append(HttpConfigure.URL_SPLITTER).append(HttpConfigure.LEWA_API_V2);
		statistics.append(HttpConfigure.URL_SPLITTER).append(HttpConfigure.FUNCTION_UPGRADE);
		statistics.append(HttpConfigure.URL_SPLITTER).append(HttpConfigure.FUNCTION_UPGRADE_GETINFO);
		
		statistics.append(HttpConfigure.URL_SPLITTER).append(GlobalUtils.getRomFingerMd5());
		statistics.append(HttpConfigure.URL_SPLITTER).append(ContextUtils.getAppVersionName(context));
		statistics.append(HttpConfigure.URL_SPLITTER).append(ContextUtils.getAppVersionCode(context));
		
		statistics.append(HttpConfigure.URL_PARAMS_START).append("imei=").append(SystemConfigure.getPhoneIMEI(context));
		statistics.append(HttpConfigure.URL_PARAMS_SPLITTER).append("lang=").append(context.getResources().getConfiguration().locale.getLanguage()
				+ HttpConfigure.URL_UNDERLINE + context.getResources().getConfiguration().locale.getCountry());
		
		return statistics.toString().replace("\r", "").replace("\n", "");
		
	}
	
	private final static String RELEASE_NOTES_URL = "getreleasenote";
	public static String getReleaseNoteUrl(){
		return LEWA_SERVER + LEWA_API + RELEASE_NOTES_URL;
	}
	
	/**
	 * Builds a query string that starts with ?hash=. Its parts are the asset signature,
	 * fingerprint, ROM user name, IMEI, model, PUID and an optional stable flag, with line breaks
	 * removed at the end.
	 */
	private static String getHeaderParms(String fingerPrint, Context context){
		StringBuilder sb = new StringBuilder();
		sb.append("?hash=").append(SystemConfigure.getThirdPartySign(context));
		sb.append("&").append("version=").append(fingerPrint);
		sb.append("&").append("uname=").append(SystemConfigure.romMeta.getRomUserName());
		sb.append("&").append("imei=").append(SystemConfigure.getPhoneIMEI(context));
		sb.append("&").append("phonemodel=").append(SystemConfigure.romMeta.getModelType());

		// A model name ending in + adds flag=more.
		if(SystemConfigure.romMeta.getModelType().endsWith("+")){
			sb.append("&").append("flag=").append("more");
		}
		
		// In demo mode, puid is sent as -1 instead of the real PUID.
		if(checkDemoMode(context)){
			sb.append("&").append("puid=").append("-1");
		}else{
			sb.append("&").append("puid=").append(SystemConfigure.getPUID());
		}
		
		// The stable field is sent only when the version type is below LEWA_B2B_VERSION_TYPE.
		if(GlobalUtils.getLewaVersionType() < RomMeta.LEWA_B2B_VERSION_TYPE)
			sb.append("&").append("stable=").append(SystemConfigure.romMeta.getVersionType());
		
		String tmp = sb.toString();
		tmp = tmp.replace("\r", "");
		tmp = tmp.replace("\n", "");
		return tmp;
	}
	
	/**
	 * Demo mode means a file named demo exists in the app's external files directory.
	 */
	private static boolean checkDemoMode(Context context){
		File file = new File(context.getExternalFilesDir(null), "demo");
		if(file != null && file.exists())
			return true;
		
		return false;
	}
	
	/**
	 * Returns only non-empty values, so absent fields are left out instead of being sent blank.
	 * lang is always present. The keys are in a HashMap, so callers must not rely on their order.
	 */
	public static Map<String, String> getUrlParms(Context context){
		Map<String, String> url_parms = new HashMap<String, String>();

		if(!TextUtils.isEmpty(SystemConfigure.getPhoneIMEI(context)))
		{
			url_parms.put("imei", SystemConfigure.getPhoneIMEI(context));
		}
		url_parms.put("lang", context.getResources().getConfiguration().locale.getLanguage() 
				+ HttpConfigure.URL_UNDERLINE + context.getResources().getConfiguration().locale.getCountry());
		
		String lewa_version = SystemConfigure.romMeta.getCurrentVersion();
		if(!TextUtils.isEmpty(lewa_version))
		{
			url_parms.put("lewa_version", lewa_version);
		}
		
		String puid = SystemConfigure.getPUID();
		// Demo mode forces -1, which is non-empty, so puid is always included then.
		if(checkDemoMode(context)){
			puid = "-1";
		}
		if(!TextUtils.isEmpty(puid))
		{
			url_parms.put("puid", puid);
		}
		
		String client_id = LewaUtils.getBiClientId(context);
		if(!TextUtils.isEmpty(client_id))
		{
			url_parms.put("cid", client_id);
		}
		
        String device_hash = SystemConfigure.romMeta.getDeviceHash();
        if(!TextUtils.isEmpty(device_hash)) {
            url_parms.put("device_hash", device_hash);
        }
        
        //参数：rom id, model, distributor
        if(!TextUtils.isEmpty(Properties.get("ro.lewa.rom.id")))
        {
        	// Each property is read twice, once for the check and once for the value.
        	url_parms.put("uname", Properties.get("ro.lewa.rom.id"));        	
        }
        if(!TextUtils.isEmpty(Properties.get("ro.lewa.device")))
        {
        	url_parms.put("phone_model", Properties.get("ro.lewa.device"));        	
        }
        if(!TextUtils.isEmpty(Properties.get("ro.sys.partner")))
        {
        	url_parms.put("distributor", Properties.get("ro.sys.partner"));        	
        }
		
		return url_parms;
	}
	
}
