/*
 * Acts when a download reports completion, and reacts only if the finished id is one this app
 * stored in preferences and its status is 8. For the firmware download it marks the download
 * complete, shows a notification that opens UpdaterActivity, calls the registered CompleteListener
 * and queues a "download ok" report. For the app's own APK download it hands the file path to an
 * installer service.
 */
package com.obvitix.updater.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvitix.updater.R;
import com.obvitix.updater.UpdaterActivity;
import com.obvitix.updater.configure.SystemConfigure;
import com.obvitix.updater.download.DownloadManager;
import com.obvitix.updater.download.DownloadManagerPro;
import com.obvitix.updater.post.FotaHttpPost;
import com.obvitix.updater.utils.Log;
import com.obvitix.updater.utils.PreferencesHelper;

public class DownloadCompleteReceiver extends BroadcastReceiver {

    private static final String TAG = DownloadCompleteReceiver.class.getSimpleName();

    private PreferencesHelper mPreferenceHelper;

    /**
     * Static, so every receiver instance calls the same listener. It stays null until
     * setCompleteListener is called.
     */
    private static CompleteListener gListener = null;

    public static CompleteListener getCompleteListener() {
        return gListener;
    }

    public static void setCompleteListener(CompleteListener listener) {
        gListener = listener;
    }

    public interface CompleteListener {
        public void onFinished(long downloadid);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null)
            return;

        String action = intent.getAction();
        if (!"android.intent.action.DOWNLOAD_COMPLETE".equals(action))
            return;

        // Created lazily and kept for later broadcasts handled by the same instance.
        if (mPreferenceHelper == null)
            mPreferenceHelper = new PreferencesHelper(context, "ph_menu");

        // A key missing from preferences gives -1, and an id of -1 never matches either branch
        // below.
        long downloadId = mPreferenceHelper.getLongValue("downloadid", -1);
        long selfApkDownloadId = mPreferenceHelper.getLongValue("donwload_self_apk_id", -1);
        long id = intent.getLongExtra("extra_download_id", -1);

        DownloadManagerPro downloadManagerPro = new DownloadManagerPro(new DownloadManager(context.getContentResolver(), "com.obvitix.updater"));
        boolean isExist = downloadManagerPro.queryExist(id);
        DownloadManagerPro.DownloadProgress prog = downloadManagerPro == null ? null : downloadManagerPro.getDownloadProgress(id);

        Log.i(TAG, "onReceive di:" + id + " dui:" + downloadId + " is exist:" + isExist + " prog:" + prog);

        // The listener runs only after the flag and the notification are in place, so it already
        // sees the download marked complete.
        if (id != -1 && id == downloadId && isExist && prog != null && prog.getStatus() == 8) {

            mPreferenceHelper.putValue("downloadcompleted", true);

            CharSequence title = context.getString(R.string.notification_net_data_complete_download);
            CharSequence content = context.getString(R.string.notification_net_data_complete_download_content);
            Notification notification = new Notification(R.drawable.ic_notification_push, title,
                    0);

            notification.defaults = Notification.DEFAULT_SOUND;
            // set notification as auto-cancel
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            Intent succIntent = new Intent(context, UpdaterActivity.class);
            succIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, succIntent, 0);
            notification.setLatestEventInfo(context, title, content, contentIntent);

            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification id 0 here is separate from the ids 1 and 3 used by the other receivers.
            notificationManager.notify(0, notification);

            setCompleteStatus();

            if (gListener != null) {
                gListener.onFinished(id);
            }

            String file_name = downloadManagerPro.getFileName(id);
            // A null file name becomes an empty string, so a report is still queued.
            file_name = file_name == null ? "" : file_name;
            completeDownloadAndPost(context, file_name);
        } else if (id != -1 && id == selfApkDownloadId && isExist && prog != null && prog.getStatus() == 8) {
            String newApk = downloadManagerPro.getFileName(id);
            Log.i(TAG, "self apk donwload finished:" + newApk);

            Intent intent_update = new Intent();
            intent_update.setAction("com.obvitix.systeminstaller.SYSTEM_UPDATE");
            intent_update.putExtra("SYSTEM_UPDATE_APP_PATH", newApk);
            intent_update.putExtra("SYSTEM_PACKAGE_NAME", "com.obvitix.updater");
            context.startService(intent_update);
        }
    }

    /**
     * Builds a report with type "download" and result "ok", then queues it through
     * FotaPostReceiver.startPost; nothing is sent if the queue has no handler yet.
     */
    public static void completeDownloadAndPost(Context context, String filename) {
      FotaHttpPost.FotaData data = new FotaHttpPost.FotaData(SystemConfigure.getThirdPartySign(context),
               SystemConfigure.romMeta.getModelType(), SystemConfigure.romMeta.getCurrentVersion(), filename, 
             SystemConfigure.getPhoneIMEI(context), "download", 
             "ok");
      FotaPostReceiver.startPost(data, context);
 
    }

    private void setCompleteStatus() {
        mPreferenceHelper.putValue("downloadcompleted", true);
    }

}
