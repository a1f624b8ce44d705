/*
 * Handles a start command that carries an update file path. It records the pending update in the
 * "ph_menu" preferences, posts an "upgrade"/"begin" report and empties the log directory. It then
 * hands the path to UpdateCommander. Binding is refused, since onBind returns null, so only start
 * intents drive the service.
 */
package com.obvitix.updatercore.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.obvitix.updater.configure.FileConfigure;
import com.obvitix.updater.configure.SystemConfigure;
import com.obvitix.updater.post.FotaHttpPost;
import com.obvitix.updater.receiver.FotaPostReceiver;
import com.obvitix.updater.utils.GlobalUtils;
import com.obvitix.updater.utils.Log;
import com.obvitix.updater.utils.PreferencesHelper;
import com.obvitix.updater.utils.StorageUtils;
import com.obvitix.updatercore.utils.UpdateCommander;

import java.io.File;

public class StartCoreService extends Service {
    private static final String TAG = StartCoreService.class.getSimpleName();
    public static final String ACTION_UPDATE_COMMAND_MESSAGE = "com.obvitix.updater.updatecommand";
    public static final String EXTRAS_KEY_UPDATER_COMMAND = "updateFilePath";
    public static final String EXTRAS_KEY_MODE = "mode";
    private PreferencesHelper ph;

    public StartCoreService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // a sticky restart after the process was killed has no intent and no command to run
        if (intent == null) return;
        ph = new PreferencesHelper(this, "ph_menu");
        String updatefilepath = intent.getStringExtra(EXTRAS_KEY_UPDATER_COMMAND);
        if (!TextUtils.isEmpty(updatefilepath)) {
            // The mode flag decides which recovery flag is set: true stores updatestatus true and
            // sdcardupdatestatus false, and false the reverse; success is always stored as false
            // before the update runs.
            boolean mode = intent.getBooleanExtra(EXTRAS_KEY_MODE, false);
            saveUpdateInfo(ph, GlobalUtils.getRomFingerPrint(), false, mode, !mode, updatefilepath);
            sendOtaData(updatefilepath);
            clearLogFiles();
        }
        Log.v(TAG, "on start service file name:" + updatefilepath);
        // This runs even when the path extra is missing or empty, in which case nothing was saved,
        // reported or deleted first.
        new UpdateCommander(getApplicationContext()).update(updatefilepath);
    }

    private void sendOtaData(String file_name) {
        // The report carries the signing info, model, current ROM version, update file path and
        // IMEI, tagged as the beginning of an upgrade.
        FotaHttpPost.FotaData fdata = new FotaHttpPost.FotaData(
                SystemConfigure.getThirdPartySign(this),
                GlobalUtils.getModel(),
                SystemConfigure.romMeta.getCurrentVersion(),
                file_name, SystemConfigure.getPhoneIMEI(this), "upgrade", "begin");
        FotaPostReceiver.startPost(fdata, this);
    }

    /**
     * Saves the fingerprint and update status of the firmware about to be installed.
     */
    public static void saveUpdateInfo(PreferencesHelper ph, String fingerprint, boolean updateSuccess,
                                      boolean recoveryModeMain, boolean recoveryModeSdcard, String updatefilepath) {
        ph.putValue("success", updateSuccess);
        ph.putValue("updatestatus", recoveryModeMain);
        ph.putValue("sdcardupdatestatus", recoveryModeSdcard);
        ph.putValue("updatefilename", updatefilepath);
        ph.putValue("fingerprint", fingerprint);
    }

    private void clearLogFiles() {
        String LewaPath = StorageUtils.getInternalSdcardPath(StartCoreService.this);
        if(TextUtils.isEmpty(LewaPath)){
            // Falls back to a fixed /sdcard path when the internal storage path cannot be
            // resolved.
            LewaPath = "/sdcard";
        }
        File logdir = new File(LewaPath + File.separator + FileConfigure.LEWA_LOG_DIR);
        if (logdir.exists() && logdir.isDirectory()) {
            File[] files = logdir.listFiles();
            if (files != null) {
                // Only entries directly inside the log directory are deleted; File.delete cannot
                // remove a non-empty subdirectory, and failed deletions are ignored.
                for (int i = 0; i < files.length; i++) {
                    files[i].delete();
                }
            }
        }
    }
}
