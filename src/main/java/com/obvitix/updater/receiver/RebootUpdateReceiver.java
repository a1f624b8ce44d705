/*
 * Handles three broadcasts for the updater. On boot it decides whether a pending recovery install
 * took effect, on connectivity changes it registers cached recovery logs with the server and
 * uploads them, and on its own alarm action it shows a result notification. The boot path compares
 * the ROM fingerprint stored before the reboot with the current one, then clears the download
 * bookkeeping in the "ph_menu" preferences. It also sets the flags the log task reads, schedules
 * the alarm and posts the outcome through FotaPostReceiver. Every field is rebuilt on each
 * onReceive, so all state passed between broadcasts lives in those preferences and in the log
 * directory on storage.
 */
package com.obvitix.updater.receiver;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.obvitix.updater.R;
import com.obvitix.updater.configure.FileConfigure;
import com.obvitix.updater.configure.HttpConfigure;
import com.obvitix.updater.configure.SystemConfigure;
import com.obvitix.updater.download.DownloadManager;
import com.obvitix.updater.download.DownloadManagerPro;
import com.obvitix.updater.post.FotaHttpPost;
import com.obvitix.updater.post.LogRegirster;
import com.obvitix.updater.post.LogUpload;
import com.obvitix.updater.utils.ConnNetUtils;
import com.obvitix.updater.utils.ContextUtils;
import com.obvitix.updater.utils.GlobalUtils;
import com.obvitix.updater.utils.Log;
import com.obvitix.updater.utils.PreferencesHelper;
import com.obvitix.updater.utils.RootUtils;
import com.obvitix.updater.utils.StorageUtils;
import com.obvitix.updatercore.services.StartCoreService;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class RebootUpdateReceiver extends BroadcastReceiver 
{
	private static final String TAG = RebootUpdateReceiver.class.getSimpleName();
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds.
	 */
	public static final long FREQ_TIME = 24*60*60*1000;//one day
	
	private NotificationManager notificationManager;
	private DownloadManager downloadManager;
	private DownloadManagerPro mDownloadPro;
	private Context mContext;
	private PreferencesHelper ph;
	private boolean mHaveShareButton;

	public static final int NO_CONN_TYPE = 0;
	public static final int MOBILE_CONN_TYPE = 1;
	public static final int WIFI_CONN_TYPE = 2;
	
	public static final int SDCARD_UNMOUNT = 1;
	public static final int NET_UNCONN = 2;
	public static final int SHUTDOWN = 3;
	public static final int USER_PAUSE = 4;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// These fields are reassigned on every broadcast, and the handler and log task started
		// below read them, so they must be set before any branch runs.
		mContext = context;
		ph = new PreferencesHelper(mContext,"ph_menu");
		mHaveShareButton = mContext.getResources().getBoolean(R.bool.have_share_button);
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		downloadManager = new DownloadManager(mContext.getContentResolver(), "com.obvitix.updater");
		mDownloadPro = new DownloadManagerPro(downloadManager);

		Log.d(TAG, "action " + intent.getAction());
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			// The boot path does work only when one of these two stored flags is true; an ordinary
			// boot leaves everything untouched.
			boolean lastRecoveryModeMain = ph.getBooleanValue("updatestatus", false);
			boolean lastRecoveryModeSdcard = ph.getBooleanValue("sdcardupdatestatus", false);
			Log.i(TAG, "sdcard is unmounted " + lastRecoveryModeMain + "  sdcard " + lastRecoveryModeSdcard);
			if(lastRecoveryModeMain||lastRecoveryModeSdcard){
            String lastUpdateFile = ph.getStringValue("updatefilename", "");
            String currVer = GlobalUtils.getCurrentVersion();
            String currentFingerprint = GlobalUtils.getRomFingerPrint();
            String lastFingerprint = ph.getStringValue("fingerprint");
            // a changed ROM fingerprint after reboot means the update was applied
            boolean updateSuccess = "".equals(lastFingerprint) ? false : !currentFingerprint
                    .equals(lastFingerprint);
            Log.i(TAG, "status:" + updateSuccess);
            // The previous download is cleared before the outcome is saved, so its package file
            // and download entry are gone whether the install succeeded or not.
            resetDownloadStatus();
            StartCoreService.saveUpdateInfo(ph, "", updateSuccess, false, false,"");
            // On failure the recovery log is copied and a registration is requested, which the log
            // task acts on only if a log file exists. On success upload_regirster_success makes
            // the task register even with no log files.
            if(!updateSuccess){
            		cacheLastLog();
            		ph.putValue("upload_have_regirster", true);
            }else{
            	ph.putValue("upload_regirster_success",true);
			      ph.putValue("key_updater_success", true);
            }
            // The notification is deferred: 4000 ms later the TimeOut action arrives in a fresh
            // onReceive, which shows the boolean stored under "success".
            setAlarm(mContext, 4000);

            // The report carries stage "upgrade" with status "end" on success or "failed"
            // otherwise, and a null file name is sent as an empty string.
            FotaHttpPost.FotaData data = new FotaHttpPost.FotaData(
                    SystemConfigure.getThirdPartySign(context),
                    SystemConfigure.romMeta.getModelType(),
                    currVer,
                    lastUpdateFile == null ? "" : lastUpdateFile,
                            SystemConfigure.getPhoneIMEI(context),
                    "upgrade", updateSuccess ? "end"
                            : "failed");
            FotaPostReceiver.startPost(data, context);
			}
		} else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			// The network work runs on an AsyncTask background thread, so onReceive returns
			// without waiting for it.
			new LogUploadTask().execute();
		} else if(intent.getAction().equals("com.obvitix.updater.BROADCAST_TEST")){

		}else if(intent.getAction().equals("com.obvitix.updater.TimeOut")){
			// Message 0 carries the stored result as a Boolean; a missing key defaults to false
			// and produces the failure notification.
			mHandler.sendMessage(mHandler.obtainMessage(0, ph.getBooleanValue("success")));
		}
	}
	
	private void setAlarm(Context context, long time) { 
        // Elapsed realtime ignores wall-clock changes, and the WAKEUP type fires even while the
        // device sleeps. FLAG_CANCEL_CURRENT with request code 0 replaces any earlier pending
        // timeout, so at most one is queued.
        long triggerAtTime =android.os.SystemClock.elapsedRealtime() + time;
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);  
        Intent intent = new Intent(context,RebootUpdateReceiver.class);  
        intent.setAction("com.obvitix.updater.TimeOut");  
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);   
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP , triggerAtTime, sender); 
	}  
	
	/**
	 * True only when a registration time is stored and more than two calendar days have passed.
	 * For example, a registration at 10:00 on the 1st times out after 10:00 on the 3rd, while the
	 * default -1 always gives false.
	 */
	private boolean isLogTimeOut(){
		boolean timeOut = false;
		long registerTime = ph.getLongValue("upload_regirster_time",-1);
		if(registerTime!=-1){
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(registerTime);
			cal.add(Calendar.DATE, 2);
			Date now = new Date();
			if(now.compareTo(cal.getTime())>0)
				timeOut = true;
		}
		return timeOut;
	}
	
	  /**
	   * Notification id 10 is fixed, so a newer result replaces an older one. Tapping it opens
	   * UpdaterActivity, and the success text ends with the current version.
	   */
	  private void notifyUpdateState(boolean success) {
	        Notification notfication;
	        if (success) {
	            notfication = new Notification(R.drawable.update_successed,
	                    mContext.getString(R.string.notification_update_succ_title),
	                    System.currentTimeMillis());
	        } else {
	            notfication = new Notification(R.drawable.update_failed,
	                    mContext.getString(R.string.notification_update_error_title),
	                    System.currentTimeMillis());
	        }
	        notfication.defaults = Notification.DEFAULT_SOUND;
	        notfication.flags |= Notification.FLAG_AUTO_CANCEL;
	        Intent intent = new Intent(Intent.ACTION_MAIN);
	        intent.setFlags(
	                Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP |
	                Intent.FLAG_ACTIVITY_CLEAR_TOP);  
	        intent.setClassName("com.obvitix.updater","com.obvitix.updater.UpdaterActivity");
	        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
	                intent, 0);
	        if (success) {
	            CharSequence contentTitle = mContext.getString(R.string.notification_update_succ_title);
	            CharSequence contentText = mContext.getString(R.string.notification_update_succ_content) + GlobalUtils.getCurrentVersion();
	            notfication.setLatestEventInfo(mContext, contentTitle, contentText, contentIntent);
	        } else {
	            CharSequence contentTitle = mContext.getString(R.string.notification_update_error_title);
	            CharSequence contentText = mContext.getString(R.string.notification_update_error_content);
	            notfication.setLatestEventInfo(mContext, contentTitle, contentText, contentIntent);
	        }
	        Log.d(TAG, "success " + success + " notification " + notfication);
	        notificationManager.notify(10,
	                notfication);
	    }
	    /**
	     * Returns -1 when no download id is stored.
	     */
	    public long getDownloadId(Context context) {
	        return ph.getLongValue("downloadid", -1);
	    }

	    /**
	     * The stored file is deleted only if a path was recorded and the file exists. Any
	     * exception from removing the download entry is ignored, so the keys below are still
	     * reset.
	     */
	    public void resetDownloadStatus() {
	        String download_file = ph.getStringValue("mNativeDownloadedFile", "");
	        Log.d(TAG, "resetDownloadState() " + download_file);
	        if (!"".equals(download_file)) {
	            File file = new File(download_file);
	            if (file.exists()) {
	                file.delete();
	            }
	        }
	        try {
	            downloadManager.remove(getDownloadId(mContext));
	        } catch (Exception e) {
	        }
	        ph.putValue("downloadid", -1L);
	        ph.putValue("mNativeDownloadedFile", "");
	        ph.putValue("downloadcompleted", false);
	        ph.putValue("download_package_type", 0);
	        ph.putValue("download_pkg_hashcode", "");
	        ph.putValue("pb_max", -1);
	        ph.putValue("pb_progress", -1);
	        ph.putValue("current_download_url", "");
	        ph.putValue("download_version", "");
	        ph.putValue("download_place", "");
	        ph.putValue("download_title", "");
	    }
	    /**
	     * Message 0 is the only case handled; any other what value is dropped.
	     */
	    private Handler mHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
			
				switch(msg.what){
				case 0:
				    boolean success = (Boolean) msg.obj;
				    notifyUpdateState(success);
					break;
				}
			}	    	
	    };
	    
	    /**
	     * Falls back to /sdcard when no internal storage path is found, and mkdir -p succeeds even
	     * if the directory already exists.
	     */
	    private void cacheLastLog(){
	    	String sd_path = StorageUtils.getInternalSdcardPath(mContext);
	    	if(TextUtils.isEmpty(sd_path))
	    		sd_path = "/sdcard";
	    	String cmd = "mkdir -p "+sd_path+File.separator+FileConfigure.LEWA_LOG_DIR;
	    	Log.d(TAG,"cache log "+RootUtils.runCommand(cmd, true));
	    	// This needs root. The newest /cache/recovery/last_log is copied under a
	    	// millisecond-stamped name, so older copies are kept.
	    	cmd = "cp -rf /cache/recovery/last_log "+sd_path+File.separator+FileConfigure.LEWA_LOG_DIR+File.separator+"last_log_"+System.currentTimeMillis();
	    	Log.d(TAG,"cache log "+RootUtils.runCommand(cmd, true));
	    }
	    
	    /**
	     * True when the log directory exists and holds at least one entry, so the log task can
	     * tell whether there is anything to register or send.
	     */
	    private boolean haveLogFiles(){
	    	String sd_path = StorageUtils.getInternalSdcardPath(mContext);
	    	if(TextUtils.isEmpty(sd_path))
	    		sd_path = "/sdcard";
	    	File file = new File(sd_path+File.separator+FileConfigure.LEWA_LOG_DIR);
	    	if(file.exists()&&file.isDirectory()){
	    		String[] files = file.list();
	    		if(files!=null&&files.length>0)
	    			return true;
	    	}
	    	return false;
	    }
	    
	    /**
	     * Deletes each direct entry of the log directory; the directory itself is kept.
	     */
	    private void clearLogFiles(){
	    	String sd_path = StorageUtils.getInternalSdcardPath(mContext);
	    	if(TextUtils.isEmpty(sd_path))
	    		sd_path = "/sdcard";
	    	File file = new File(sd_path+File.separator+FileConfigure.LEWA_LOG_DIR);
	    	if(file.exists()&&file.isDirectory()){
	    		File[] files = file.listFiles();
	    		if(files!=null){
	    			for(int i=0;i<files.length;i++)
	    				files[i].delete();
	    		}
	    	}
	    }
	    /**
	     * Returns the first entry listFiles yields, or null if there are none. File.listFiles
	     * guarantees no order, so which log is chosen among several is not fixed.
	     */
	    private String getLogFilePath(){
	    	String sd_path = StorageUtils.getInternalSdcardPath(mContext);
	    	if(TextUtils.isEmpty(sd_path))
	    		sd_path = "/sdcard";
	    	File file = new File(sd_path+File.separator+FileConfigure.LEWA_LOG_DIR);
	    	if(file.exists()&&file.isDirectory()){
	    		File[] files = file.listFiles();
	    		if(files!=null){
	    			for(int i=0;i<files.length;i++){
	    				return files[i].getAbsolutePath();
	    			}
	    		}
	    	}
	    	return null;
	    }
	    
	    /**
	     * Runs in two phases that can span broadcasts: registration stores a uuid and sets
	     * upload_need_post, and a later Wi-Fi connection can then perform the upload.
	     */
	    class LogUploadTask extends AsyncTask{
			@Override
			protected Object doInBackground(Object... params) {
				if(ConnNetUtils.checkNetworkState(mContext)){
					synchronized (this) {
				    	boolean have_regirst = ph.getBooleanValue("upload_have_regirster",false);
				    	boolean success_regirst = ph.getBooleanValue("upload_regirster_success",false);
				    	Log.d(TAG, "need regirst:"+have_regirst+ " success:"+success_regirst);
				    	// && binds tighter than ||, so this reads (log files and have_regirst) or
				    	// success_regirst. For example, a success report registers even when the
				    	// log directory is empty.
				    	if(haveLogFiles()&&have_regirst||success_regirst){
				    		LogRegirster regirst = new LogRegirster();
				    		LogRegirster.Info info = new LogRegirster.Info();
				    			info.setDevice_id(SystemConfigure.romMeta.getDeviceHash());
				    		// The error code is 100 for a success report and 0xFFFE otherwise.
				    		if(success_regirst)
				    			info.setErrcode(100);
				    		else
				    			info.setErrcode(0xFFFE);
				    			info.setImei(SystemConfigure.getPhoneIMEI(mContext));
				    			info.setTimestamp(System.currentTimeMillis());
				    		String token = GlobalUtils.getRomFingerMd5();
				    		Log.d(TAG,"token:"+token);
				    			info.setToken(token);//fringer_md5
				    			info.setUname(SystemConfigure.romMeta.getRomUserName());
				    			info.setVersion_code(ContextUtils.getAppVersionCode(mContext));
				    			info.setVersion_name(ContextUtils.getAppVersionName(mContext));
				    		Map<String,String> url_parms = HttpConfigure.getUrlParms(mContext);
				    		LogRegirster.RequestResult result = 
				    			regirst.startLogRegirster(mContext, info, url_parms);
				    		Log.d(TAG,"regirst:"+result);
				    		// A null result leaves both request flags set, so the next
				    		// connectivity broadcast retries the registration.
				    		if(result == null) return null;
			    			ph.putValue("upload_have_regirster", false);
			    			ph.putValue("upload_regirster_success", false);
				    		// When the server does not need the logs, a failure registration
				    		// records its time so that isLogTimeOut can later purge the cached
				    		// logs.
				    		if(!result.isIsNeeded()){
				    			if(!success_regirst){
				    			ph.putValue("upload_regirster_time", System.currentTimeMillis());
				    			}
				    			return null;
				    		}
			    			// The uuid is kept for the upload phase, which may run now or on a
			    			// later broadcast.
			    			ph.putValue("upload_need_post", true);
			    			ph.putValue("upload_regirster_uuid", result.getUuid());
				    	}
				    	// Uploads happen only on Wi-Fi; on mobile data upload_need_post stays set
				    	// until a later Wi-Fi broadcast.
				    	if(ConnNetUtils.isWifi(mContext)&&haveLogFiles()){
				    		boolean need_post = ph.getBooleanValue("upload_need_post",false);
				    		if(need_post){
					    		LogUpload upload = new LogUpload();
					    		LogUpload.Info info = new LogUpload.Info();
					    			info.setImei(SystemConfigure.getPhoneIMEI(mContext));
					    			// Only one file is sent per upload, yet a successful upload
					    			// deletes every cached log.
					    			info.setPath(getLogFilePath());
					    			// "no" is sent as the uuid when none was stored.
					    			info.setUuid(ph.getStringValue("upload_regirster_uuid","no"));

					    		Map<String,String> url_parms = HttpConfigure.getUrlParms(mContext);
					    		LogUpload.RequestResult result = 
					    			upload.startLogUpload(mContext, info, url_parms);
					    		Log.d(TAG,"upload:"+result);
					    		// Only a non-null result clears the logs and the pending flag;
					    		// otherwise both stay for a retry.
					    		if(result != null){
					    			clearLogFiles();
					    			ph.putValue("upload_need_post", false);
					    		}
				    		}
				    		else{
				    			// With no upload pending, cached logs are deleted once two days
				    			// have passed since the stored registration time.
				    			if(isLogTimeOut()){
				    				clearLogFiles();
				    			}
				    		}
				    	}
					}
				}
				return null;
			}
	    	
	    }

}
