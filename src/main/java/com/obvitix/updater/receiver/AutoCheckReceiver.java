/*
 * Decides when to look for a system update and shows a notification when a newer package is
 * offered. Connectivity and date-change broadcasts only schedule a randomized wakeup alarm, or
 * check at once if a check has already been done. The alarm broadcast runs checkNewVersion. That
 * method starts GetLewaServerDatasThread only when the last check is over two days old, the app is
 * in the background and no download is active. The worker reports its outcome as messages to
 * mHandler, and a new version found there ends in notifyHaveNewVersion.
 */
package com.obvitix.updater.receiver;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.obvitix.updater.MessageWhat;
import com.obvitix.updater.R;
import com.obvitix.updater.configure.HttpConfigure;
import com.obvitix.updater.download.DownloadManager;
import com.obvitix.updater.download.DownloadManagerPro;
import com.obvitix.updater.http.NetException;
import com.obvitix.updater.model.LewaOSV2;
import com.obvitix.updater.utils.ConnNetUtils;
import com.obvitix.updater.utils.ContextUtils;
import com.obvitix.updater.utils.GlobalUtils;
import com.obvitix.updater.utils.PreferencesHelper;
import com.obvitix.updater.utils.VersionUpgradeParserV2;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class AutoCheckReceiver extends BroadcastReceiver {

	private static final String TAG = AutoCheckReceiver.class.getSimpleName();

	/**
	 * The alarm broadcast that setAlarm schedules; receiving it runs checkNewVersion, but only
	 * when a network is available.
	 */
	public static final String ACTION_AUTO_CHECK = "com.obvitix.updater.AutoCheck";

	private PreferencesHelper ph;
	private SharedPreferences preferences;
	/**
	 * HOUR and MINUTE are counts of seconds, so multiplying by MILLISECONDS converts them to
	 * milliseconds.
	 */
	private static final int MILLISECONDS = 1000;
	private static final int HOUR = 3600;
	private static final int MINUTE = 60;
	private Context mContext;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Fields are reset on every broadcast, because mHandler and the worker thread read them
		// later through this instance.
		this.mContext = context;
		ph = new PreferencesHelper(mContext, "ph_menu");
		preferences = mContext.getSharedPreferences("ph_menu",
				Context.MODE_PRIVATE);

		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			if (ConnNetUtils.checkNetworkState(mContext)) {
				// With no stored check time the check is not run at once; it is deferred to an
				// alarm a couple of hours later.
				if (isFirstCheck()) {
					// The multiplier is uniform in [2, 2.5) hours; for example a random value of
					// 0.4 gives 2.2 h, which is 7,920,000 ms.
					long delay = (long) ((Math.random() * (2.5 - 2) + 2) * HOUR * MILLISECONDS);
					setAlarm(context, delay);
				} else {
					checkNewVersion();
				}
			}

		} else if (intent.getAction().equals(Intent.ACTION_DATE_CHANGED)) {
			// The delay is uniform in [8, 17) hours; for example a random value of 0.5 gives 12.5
			// h, which is 45,000,000 ms.
			long delay = (long) ((Math.random() * (17 - 8) + 8) * HOUR * MILLISECONDS);
			setAlarm(context, delay);
		} else if (intent.getAction().equals(ACTION_AUTO_CHECK)) {
			if (ConnNetUtils.checkNetworkState(mContext)) {
				checkNewVersion();
			}
		}

	}

	/**
	 * Uses -1 as the missing marker, while the age checks read the same key with a default of 0.
	 */
	private boolean isFirstCheck() {
		return preferences.getLong("requset_upgrade_last_time",
				-1) == -1;
	}

	/**
	 * ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device, so the delay is added to
	 * elapsedRealtime, not to wall-clock time.
	 */
	private void setAlarm(Context context, long time) {
		long t = SystemClock.elapsedRealtime();
		t += time;
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AutoCheckReceiver.class);
		intent.setAction(ACTION_AUTO_CHECK);
		// The fixed request code 0 plus FLAG_CANCEL_CURRENT makes each call replace any alarm
		// still pending, so at most one auto check is queued.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, t, sender);
	}

	private void checkNewVersion() {

		long downloadId = new PreferencesHelper(mContext, "ph_menu")
				.getLongValue("downloadid", -1);
		
		boolean isDownloading = false;
		DownloadManagerPro downloadManagerPro = new DownloadManagerPro(
				new DownloadManager(mContext.getContentResolver(), "com.obvitix.updater"));
		boolean isExist = downloadManagerPro.queryExist(downloadId);
		DownloadManagerPro.DownloadProgress prog = downloadManagerPro == null ? null
				: downloadManagerPro.getDownloadProgress(downloadId);
		// A recorded download id that still exists and has status 1, 2 or 4 counts as an ongoing
		// download and blocks the check.
		if(downloadId != -1&& isExist&&null !=prog
				&& (prog.getStatus() == 1 || prog.getStatus() == 2 || prog.getStatus() == 4)){
		    isDownloading = true;
		}
		
		boolean background = ContextUtils.isApplicationBroughtToBackground(mContext);
		// A missing timestamp reads as 0, which is always more than two days old, so a device that
		// never stored a check time qualifies.
		if (lagerCurrent2Day(preferences.getLong(
				"requset_upgrade_last_time", 0)) && background && !isDownloading) {
			final GetLewaServerDatasThread thread = new GetLewaServerDatasThread(
					HttpConfigure.getRightUpgradeURL(mContext), null);
			final Timer timer = new Timer();
			// The worker thread starts one second later from the timer's thread, and the timer is
			// cancelled after that single run.
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					thread.start();
					timer.cancel();
				}

			}, 1000);
		}
	}

	/**
	 * True when the gap is over 172,800,000 ms (2 × 24 × 3600 × 1000). The absolute value also
	 * makes a stored time in the future count as stale.
	 */
	private boolean lagerCurrent2Day(long last) {
		long current = System.currentTimeMillis();
		return Math.abs(current - last) > 2 * 24 * HOUR * MILLISECONDS;
	}

	private class GetLewaServerDatasThread extends Thread {
		private String url;
		@SuppressWarnings("unused")
		private File file;

		public GetLewaServerDatasThread(String url, File file) {
			this.url = url;
			this.file = file;
		}

		public void run() {
			Looper.prepare();
			synchronized (this) {
				// The age is checked again on the worker, because a check finishing between
				// scheduling and running would have updated the timestamp.
				if (lagerCurrent2Day(preferences.getLong(
						"requset_upgrade_last_time", 0))) {
					LewaOSV2  lewa;
					 Log.i(TAG, "the URL of getting data : " + url);
					 try {
					lewa = VersionUpgradeParserV2.parserUpgradeInfoUrl(url,
							mContext);
					 } catch (NetException e1) {
						 mHandler.sendEmptyMessage(MessageWhat.ACTION_CONNECT_ERROR);
						   return;
					 }
					// The timestamp is stored only on a parsed reply, so a failed or empty fetch
					// leaves the next broadcast free to retry.
					if (lewa != null)
						ph.putValue(
								"requset_upgrade_last_time",
								System.currentTimeMillis());
					if (lewa == null) {
						mHandler.sendEmptyMessage(MessageWhat.ACTION_SERVER_DATA_ERROR);
					} else if (lewa.getAutoPackage(GlobalUtils.getRomFingerMd5()) == null || GlobalUtils.getRomFingerMd5().equals(lewa.getAutoPackage(GlobalUtils.getRomFingerMd5()).getVersion())) { 
						mHandler.sendEmptyMessage(MessageWhat.ACTION_VERSION_IS_NEWEST);
					} else {
						mHandler.sendMessage(mHandler.obtainMessage(
			                      MessageWhat.ACTION_VIEW_NEW_VERSION, lewa));
						
					}
				}

			}
		}
	}

	/**
	 * Uses notification id 1, which cancleNotifyHaveNewVersion removes. FLAG_ACTIVITY_NEW_TASK is
	 * needed because the activity is started from a non-activity context.
	 */
	public static void notifyHaveNewVersion(Context context, String newVersion) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// prepare notice title text
		CharSequence title = context.getString(R.string.notification_new_version_title);
		title = title + " " + newVersion;
		// prepare notice message text
		CharSequence msg = context.getString(R.string.notification_new_version);
		Notification notfication = new Notification(
				R.drawable.new_version_flag_pic, title, 0);
		notfication.defaults = Notification.DEFAULT_SOUND;
		notfication.flags = notfication.flags | Notification.FLAG_AUTO_CANCEL;
		Intent  intent = new Intent("android.intent.action.MAIN");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		// prepare page for starting while user touches notice
		intent.setClassName("com.obvitix.updater","com.obvitix.updater.UpdaterActivity");
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				intent, 0);
		notfication.setLatestEventInfo(context, title, msg, contentIntent);
		Log.d(TAG, "newVersion " + newVersion + " notification " + notfication);
		notificationManager.notify(1, notfication);
	}
	
	/**
	 * Built with the no-argument constructor, so it is bound to the looper of the thread that
	 * created the receiver, and results are handled there rather than on the worker.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
			case 3:
			case MessageWhat.ACTION_SERVER_DATA_ERROR:
			case MessageWhat.ACTION_VERSION_IS_NEWEST:
				Log.e(TAG , "No new ota version find!");
				break;
			case MessageWhat.ACTION_CONNECT_ERROR:
				Log.e(TAG , "net connect is bad!");
				break;
				
			case MessageWhat.ACTION_VIEW_NEW_VERSION:
				LewaOSV2 lewa = (LewaOSV2)msg.obj;
				String current_download_versin = preferences.getString("download_version", "");
				// && binds tighter than ||. It notifies when a recorded download version differs
				// from the offered package, or when none is recorded and the current version
				// differs from getNewVersion. Example: recorded "A" with offered "B" notifies;
				// nothing recorded with current equal to new does not.
				if (!current_download_versin.equals("")&&!current_download_versin.equals(lewa.getAutoPackage(GlobalUtils.getRomFingerMd5()).getVersion()) || current_download_versin.equals("")&&!GlobalUtils.getCurrentVersion().equals(lewa.getNewVersion())) {
					ContextUtils.setLaucherIcon(mContext, 1);
					notifyHaveNewVersion(mContext, lewa.getAutoPackage(GlobalUtils.getRomFingerMd5()).getTitle());
					}
				break;
			case 14:
				// Resets the launcher icon to state 0, the opposite of the state 1 set when a new
				// version is announced.
				ContextUtils.setLaucherIcon(mContext, 0);
				break;
				default:
			}
		}
	};
	
	public static void cancleNotifyHaveNewVersion(Context context) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(1);
	}
}
