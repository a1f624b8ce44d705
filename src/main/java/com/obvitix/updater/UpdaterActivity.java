package com.obvitix.updater;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvitix.updater.backup.BackupActivity;
import com.obvitix.updater.configure.Constants;
import com.obvitix.updater.configure.HttpConfigure;
import com.obvitix.updater.configure.SdcardException;
import com.obvitix.updater.configure.SystemConfigure;
import com.obvitix.updater.download.DownloadException;
import com.obvitix.updater.download.DownloadManager;
import com.obvitix.updater.download.DownloadManagerPro;
import com.obvitix.updater.download.Downloader;
import com.obvitix.updater.download.provider.Downloads;
import com.obvitix.updater.download.ui.DownloadPagerActivity;
import com.obvitix.updater.http.NetException;
import com.obvitix.updater.model.DownloadInfo;
import com.obvitix.updater.model.DownloadInfoExtra;
import com.obvitix.updater.model.LewaOSV2;
import com.obvitix.updater.post.FotaHttpPost;
import com.obvitix.updater.receiver.AutoCheckReceiver;
import com.obvitix.updater.receiver.DownloadCompleteReceiver;
import com.obvitix.updater.receiver.FotaPostReceiver;
import com.obvitix.updater.restore.RestoreActivity;
import com.obvitix.updater.selfupdate.NetUtils;
import com.obvitix.updater.selfupdate.VersionData;
import com.obvitix.updater.utils.ConnNetUtils;
import com.obvitix.updater.utils.ContextUtils;
import com.obvitix.updater.utils.FileManager;
import com.obvitix.updater.utils.GlobalUtils;
import com.obvitix.updater.utils.LewaMD5Utils;
import com.obvitix.updater.utils.Log;
import com.obvitix.updater.utils.PreferencesHelper;
import com.obvitix.updater.utils.StorageUtils;
import com.obvitix.updater.utils.ToastUtils;
import com.obvitix.updater.utils.VersionUpgradeParserV2;
import com.obvitix.updater.utils.WaveAnimation;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Activity for upgrade.
 */
public class UpdaterActivity extends Activity implements View.OnClickListener{

    private static final String TAG = UpdaterActivity.class.getSimpleName();

    public static boolean isFindNewVersion = false;

    /**
     * Command being processed.
     */
    public static final int TAG_GET_UPGRADE_INFO = 101;

    /**
     * GetLewaServerDatasThread.run acts only on TAG_GET_UPGRADE_INFO; a thread started with any
     * other tag, this one included, falls to the default branch and ends without a request.
     */
    public static final int TAG_GET_UPGRADE_FULL_INFO = 102;

    /**
     * Menu item IDs.
     */
    public static final int MENU_ITEM_DOWNLOAD_FULL = 0;
    public static final int MENU_ITEM_STABLE = 1;
    public static final int MENU_INSTALL_SDCARD = 2;
    public static final int MENU_UPDATE = 3;
    public static final int MENU_REBOOT_TO_RECOVERY = 4;
    public static final int MENU_DOWNLOAD_CANCLE = 5;
    public static final int MENU_DOWNLOAD_PAUSE = 6;
    public static final int MENU_DONWLOAD_CONTINUE = 7;
    public static final int MENU_DOWNLOAD_MANAGER = 8;
    public static final int MENU_CHOOSE_RESTORE = 9;
    public static final int MENU_NEW_BACKUP = 10;
    public static final int MENU_UPDATE_REPORT = 11;

    /**
     * Dialog ID.
     */
    public static final int DIALOG_MD5_ERROR = 50;
    public static final int DIALOG_WIFI_OFF = 51;
    public static final int DIALOG_REBOOT_UPDATE = 52;
    public static final int DIALOG_CONN_ERROR = 54;
    public static final int DIALOG_CANCEL_DOWNLOAD = 55;
    public static final int DIALOG_SDCARD_MEMORY_NOT_ENOUGH = 56;
    public static final int DIALOG_3GTIP_DOWNLOAD_OTA = 57;
    public static final int DIALOG_3GTIP_DOWNLOAD_FULL = 58;
    public static final int DIALOG_CANCEL_UPDATE = 59;
    public static final int DIALOG_REBOOT_TO_RECOVERY_MODEL = 60;
    public static final int DIALOG_LOW_POWER_NOTI = 61;
    public static final int DIALOG_LOW_POWER_NOTI_RECOVERY_MODE = 62;
    public static final int DIALOG_CHECK_VERSION = 63;
    public static final int DIALOG_CHECK_UPDATE = 64;
    public static final int DIALOG_FOTA_UPDATER = 65;
    public static final int DIALOG_FOTA_BATTERY = 66;
    public static final int DIALOG_ERROR_EXTERNAL_SDCARD_NOT_MOUNT = 67;
    public static final int DIALOG_DEFAULT = 68;

    /**
     * The second block of dialog IDs starts at 1000, so it cannot collide with the 50–68 block
     * above; both blocks are dispatched by the one switch in onCreateDialog, and an ID that switch
     * does not list gets a bare AlertDialog.
     */
    public static final int DIALOG_SDCARD_NOT_REMOUNT = 1000;
    public static final int DIALOG_FULL_PACKAGE_EXIST = 1001;
    public static final int DIALOG_FULL_PACKAGE_CURRENT_VERSION = 1002;
    public static final int DIALOG_SELF_UPDATE_NEW_VERSION = 1003;
    public static final int DIALOG_BACKUP_DATA_AS_CLEAR_PACKAGE = 1004;
    public static final int DIALOG_BACKUP_DATA_AS_NORMAL_PACKAGE = 1005;
    public static final int DIALOG_NET_ERROR = 1006;
    public static final int DIALOG_RESTORE_NOTICE = 1007;

    /**
     * List :
     */
    private static final int LIST_INSTALL_SDCARD = 0;
    private static final int LIST_DOWNLOAD_FULL = 1;
    private static final int LIST_REBOOT_TO_RECOVERY = 2;
    private static final int LIST_RESTORE = 3;

    /**
     * This field is static, so it is shared by all instances and survives activity re-creation
     * while the process lives. It is set to CHECKING_UPDATE when a check starts and to DEFAULT
     * when handleCheckNew finishes. onResume and initLessChangeView read it to keep the checking
     * layout and the checking title while a request is out.
     */
    private static VIEW_STATE mCurrentViewState = VIEW_STATE.DEFAULT;

    public static final int STATE_CHECK_UPDATE = 1;
    public static final int STATE_DOWNLOADING = 2;
    public static final int STATE_DOWNLOADING_PAUSED = 3;

    /**
     * Set to this in onCreate before anything else uses it. Worker threads, dialog listeners and
     * PreRebootTask all reach the resources and services through this field.
     */
    private Context mContext;
    private TextView mTitleTv;
    private Button mBtnCheckUpdate;
    private Button mBtnDownloadDiff;
    private Button mBtnReboot;
    private TextView versionMsgTv;
    /**
     * This is the package the last upgrade info offers for the running build, as picked by
     * getAutoPackage. It is null when no info is cached or the last check failed. handleCheckNew
     * writes it on the check thread, and the UI thread reads it in layout, dialog and menu code.
     */
    private DownloadInfo mDownloadInfo;
    private ImageView mIvCancle;
    private ImageView mIvPause;
    private ImageView mIvContinue;
    private PreferencesHelper mPreferenceHelper;
    private DownloadManagerPro mDownloadManagerPro;
    private DownloadManager mDownloadManager;
    private LinearLayout mDownloadingViewGroup;
    private LinearLayout mDownload_progress_frame;
    private ProgressBar mDownload_progress_bar;
    private TextView mDownload_progress_percentTv;
    private TextView mDownload_progress_sizeTv;
    private DownloadContentObserver mDownloadingObserver;
    private String mTitleNote;
    private RelativeLayout mVersionMsgViewGroup;
    private String mVersionNotePath;
    /**
     * mVersionNewMsg, mTitleNote and mVersionNotePath are rebuilt together by initLessChangeView.
     * The first two are copied into the text views only when mMainHandler handles
     * ACTION_UPDATE_VERSION_TEXT.
     */
    private String mVersionNewMsg = "";
    /**
     * Set once in the constructor. The version is the running build's fingerprint digest: it is
     * the key for getAutoPackage and is compared with a package's version to decide whether an
     * offer is new. The title is the readable version shown when nothing newer is known.
     */
    private String mCurrentSystemVersion;
    private String mCurrentSystemTitle;
    /**
     * This describes the package the download manager is tracking. onCreate rebuilds it from the
     * stored download preferences, downloadPackage replaces it with the Downloader result, and
     * resetDownloadState sets it to null. When it is non-null it takes priority over mDownloadInfo
     * for the version text and the release notes.
     */
    private DownloadInfoExtra mJustDownloadInfo;
    /**
     * This holds the package PreRebootTask checked last. It outlives resetDownloadState, so the
     * retry button of DIALOG_MD5_ERROR can still use its package type to choose between the diff
     * package and the full package.
     */
    private DownloadInfoExtra mLastDownloadInfo;
    /**
     * Read from the have_share_button resource in onCreate. When it is false, initViews relabels
     * the share button with the check_update string, but the button still starts a check.
     */
    boolean mHaveShareButton = true;

    /**
     * Incremented on every manual check, from the share button or the refresh menu item, and sent
     * as obj of ACTION_CHECK_UPDATE_ONCLICK_COUNT when the check finds no newer version.
     */
    private int checkOnclickCount = 0;

    /**
     * initLessChangeView sends one of these ordinals as arg1 of ACTION_UPDATE_VERSION_TEXT. It
     * sends HAVE_NEW only when no download is tracked and mDownloadInfo offers a version other
     * than the running build.
     */
    public enum VIEW_VERSION_STATE {
        CURRENT, // current version
        HAVE_NEW;

        /**
         * Turns an ordinal back into a constant by indexing values(). Any value outside
         * 0..values().length-1 throws, for example -1 or 2 here. This overloads the enum's
         * built-in valueOf(String), which looks a constant up by name.
         */
        public static VIEW_VERSION_STATE valueOf(int ordinal) {
            if (ordinal < 0 || ordinal >= values().length) {
                throw new IndexOutOfBoundsException("Invalid ordinal");
            }
            return values()[ordinal];
        }
    }

    /**
     * The ordinal of a constant travels in Message.arg1 of ACTION_UPDATE_VIEW and is read back
     * with valueOf(int). DEFAULT and SHARE have no case of their own in the handler, so both get
     * its default layout.
     */
    public enum VIEW_STATE {
        DEFAULT, CHECKING_UPDATE,PENDING, // waiting for downloading
        DOWNLOADING, PAUSE, // pause downloading
        REBOOT, SHARE,
        MAY_DOWNLOAD// there is a new version, user may choose to download it.

        ;

        /**
         * Same bounds rule as VIEW_VERSION_STATE.valueOf: arg1 values outside 0..7 throw
         * IndexOutOfBoundsException inside mMainHandler, on the UI thread.
         */
        public static VIEW_STATE valueOf(int ordinal) {
            if (ordinal < 0 || ordinal >= values().length) {
                throw new IndexOutOfBoundsException("Invalid ordinal");
            }
            return values()[ordinal];
        }
    }

    /**
     * Base of view.
     */
    private FrameLayout mControlViewGroup;
    /**
     * Tapping this button starts a manual check through the R.id.btn_share case of onClick. It is
     * visible only in the default, SHARE and ACTION_VERSION_IS_NEWEST layouts.
     */
    private Button btnShare;
    /**
     * Disabled and given the pressed image in the DOWNLOADING and PAUSE layouts, and enabled again
     * in every other layout.
     */
    private ImageView mMenumore;

    /**
     * Wave Animation.
     */
    private SurfaceView waveAnimSurface;
    /**
     * Built in initViews on waveAnimSurface. DOWNLOADING starts it on every progress update, and
     * pause, completion, cancel, a failed HTTP download and onStop stop it.
     */
    private WaveAnimation waveAnimation;

    /**
     * Each onCreateDialog case points these at the buttons of the dialog it has just built, so
     * after several dialogs they refer only to the latest one.
     */
    private TextView tv_cancle;
    private TextView tv_ok;
    /**
     * This is the divider of the latest FotaDialog. The single-button cases pass it to
     * setVisibility together with hiding btn_cancle.
     */
    private View mDiliver;

    /**
     * A non-cancelable spinner shown while PreRebootTask verifies the package. onPostExecute
     * dismisses it whatever the result.
     */
    private ProgressDialog mpDialog;

    /**
     * Runs before onCreate, so the fingerprint digest and the title are fixed for this instance; a
     * build change is only seen by a new instance.
     */
    public UpdaterActivity() {
        Log.d(TAG, "UpdaterActivity()");
        mCurrentSystemVersion = GlobalUtils.getRomFingerMd5();
        mCurrentSystemTitle = GlobalUtils.getCurrentVersion();
    }

    private List<String> mList = new ArrayList<String>();
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread. For that reason the check thread, the download observer and the dialogs all
     * post here instead of touching views. Most cases only toast msg. ACTION_UPDATE_VIEW lays out
     * the whole screen.
     */
    private Handler mMainHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            Log.d(TAG, "handlemessage " + msg.what);
            switch (msg.what) {
                case MessageWhat.ACTION_NET_ERROR:// no net
                    ToastUtils.showToast(mContext, msg);
                    break;
                // These literal codes first recompute the layout from the download manager and
                // then toast the same message.
                case 2: // only wifi and downloading
                case 3:// pause downloading
                case 11: // report
                    updateCurrentStateView(false);
                    ToastUtils.showToast(mContext, msg);
                    break;
                case MessageWhat.ACTION_CONNECT_ERROR:// cannot connect
                    ToastUtils.showToast(mContext, msg);
                    break;
                case MessageWhat.ACTION_CHECK_UPDATE_ONCLICK_COUNT:// no new version
                    ToastUtils.showToast(mContext, msg);
                    break;
                // Shows only the share/check button. It leaves the download controls as they are,
                // since those are set only by ACTION_UPDATE_VIEW.
                case MessageWhat.ACTION_VERSION_IS_NEWEST:
                    mControlViewGroup.setVisibility(View.VISIBLE);
                    btnShare.setVisibility(View.VISIBLE);
                    mBtnDownloadDiff.setVisibility(View.GONE);
                    mBtnReboot.setVisibility(View.GONE);
                    ToastUtils.showToast(mContext, msg);
                    break;
                case MessageWhat.ACTION_CANNOT_GET_UPDATE_VERSION:// cannot get update version
                    ToastUtils.showToast(mContext, msg);
                    break;
                // handleCheckNew sends this when a stored download for another version is still on
                // disk. The dialog lets the user drop that download.
                case MessageWhat.ACTION_LAST_AND_NEW_VERSION_EXIST:// downloaded package differs from the new version
                    showDialog(DIALOG_CANCEL_UPDATE);
                    break;
                case MessageWhat.ACTION_HTTP_REQUEST_ERROR:// connect time out when download
                    Log.e(TAG, "mMainHandler,http time out");
                    if (mDownloadManagerPro != null) {
                        DownloadManagerPro.DownloadProgress pro =
                                mDownloadManagerPro
                                        .getDownloadProgress(getDownloadId());
                        // Only a download the manager reports as STATUS_FAILED is deleted and
                        // forgotten. In any other state the file and the ID are kept, and in both
                        // cases the layout is recomputed and the error is toasted.
                        if (pro != null && pro.getStatus() == DownloadManager.STATUS_FAILED) {
                            waveAnimation.stop(0, false);
                            resetDownloadState(true);
                        }
                    }
                    updateCurrentStateView(false);
                    ToastUtils.showToast(mContext, msg);

                    break;
                case MessageWhat.ACTION_BACKUP_FINISH:
                    ToastUtils.showToast(mContext, msg);
                    break;
                // The install needs both the stored file path and its download_place. If either
                // preference is empty, no install starts and ACTION_UPDATE_FILE_NOT_FOUND is
                // toasted instead.
                case MessageWhat.ACTION_BEGIN_UPGRADE:// apply the downloaded update
                    String path = mPreferenceHelper.getStringValue(
                            "mNativeDownloadedFile", "");
                    String download_place =
                            mPreferenceHelper.getStringValue("download_place", "");
                    if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(download_place)) {
                        StorageUtils.applyUpdate(UpdaterActivity.this.mContext,
                                path, download_place);
                    } else {
                        ToastUtils.showToast(UpdaterActivity.this.mContext,
                                mHandler.obtainMessage(MessageWhat.ACTION_UPDATE_FILE_NOT_FOUND));
                    }
                    break;
                case MessageWhat.ACTION_NOT_HAVA_FULLPACKAGE:// full package not available
                    ToastUtils.showToast(mContext, msg);
                    break;
                case MessageWhat.ACTION_FOTA_UPDATER:
                    showDialog(DIALOG_FOTA_UPDATER);
                    break;
                case MessageWhat.ACTION_FOTA_BATTERY:
                    showDialog(DIALOG_FOTA_BATTERY);
                    break;
                // Each branch sets the visibility of every control, so the last message decides
                // the screen whatever came before it. arg1 must be a VIEW_STATE ordinal. obj must
                // be a DownloadProgress for DOWNLOADING and PAUSE and a DownloadInfo for
                // MAY_DOWNLOAD, because those branches cast obj and read from it.
                case MessageWhat.ACTION_UPDATE_VIEW:// update view
                    VIEW_STATE viewState =
                            VIEW_STATE.valueOf(msg.arg1);
                    Log.d(TAG, "ACTION_UPDATE_VIEW " + viewState.name());
                    switch (viewState) {
                        case CHECKING_UPDATE:
                            mMenumore.setEnabled(true);
                            mMenumore.setImageResource(R.drawable.btn_menu_more);
                            mBtnDownloadDiff.setVisibility(View.GONE);
                            btnShare.setVisibility(View.GONE);
                            mBtnReboot.setVisibility(View.GONE);
                            mBtnCheckUpdate.setVisibility(View.VISIBLE);
                            mControlViewGroup.setVisibility(View.VISIBLE);
                            mIvCancle.setVisibility(View.GONE);
                            mIvContinue.setVisibility(View.GONE);
                            mIvPause.setVisibility(View.GONE);
                            mDownloadingViewGroup.setVisibility(View.GONE);
                            break;
                        // downloadPackage posts this right after queuing and attaches no progress.
                        // The progress group is shown with whatever values it last had, and the
                        // wave animation is left as it was.
                        case PENDING:
                            mMenumore.setEnabled(true);
                            mMenumore.setImageResource(R.drawable.btn_menu_more);
                            mBtnDownloadDiff.setVisibility(View.GONE);
                            btnShare.setVisibility(View.GONE);
                            mBtnReboot.setVisibility(View.GONE);
                            mBtnCheckUpdate.setVisibility(View.GONE);
                            mControlViewGroup.setVisibility(View.GONE);
                            mIvPause.setVisibility(View.VISIBLE);
                            mIvCancle.setVisibility(View.VISIBLE);
                            mIvContinue.setVisibility(View.GONE);
                            mDownloadingViewGroup.setVisibility(View.VISIBLE);
                            break;
                        // The menu button is disabled here. The menu group is disabled as well,
                        // because onPrepareOptionsMenu sees the progress group visible.
                        case DOWNLOADING:
                            mMenumore.setEnabled(false);
                            mMenumore.setImageResource(R.drawable.menu_more_press);
                            DownloadManagerPro.DownloadProgress pro =
                                    (DownloadManagerPro.DownloadProgress) msg.obj;
                            mBtnDownloadDiff.setVisibility(View.GONE);
                            btnShare.setVisibility(View.GONE);
                            mBtnReboot.setVisibility(View.GONE);
                            mBtnCheckUpdate.setVisibility(View.GONE);
                            mControlViewGroup.setVisibility(View.GONE);
                            mIvCancle.setVisibility(View.VISIBLE);
                            mIvContinue.setVisibility(View.GONE);
                            mIvPause.setVisibility(View.VISIBLE);
                            mDownloadingViewGroup.setVisibility(View.VISIBLE);
                            // Called on every observer change while downloading, so start is
                            // invoked repeatedly during one download.
                            waveAnimation.start(1);
                            showDownloadProgress(pro.getDownloadSize(),
                                    pro.getTotalSize(),
                                    true);
                            break;
                        case PAUSE:
                            mMenumore.setEnabled(false);
                            mMenumore.setImageResource(R.drawable.menu_more_press);
                            DownloadManagerPro.DownloadProgress pausedProgress =
                                    (DownloadManagerPro.DownloadProgress) msg.obj;
                            mBtnDownloadDiff.setVisibility(View.GONE);
                            btnShare.setVisibility(View.GONE);
                            mBtnReboot.setVisibility(View.GONE);
                            mBtnCheckUpdate.setVisibility(View.GONE);
                            mControlViewGroup.setVisibility(View.GONE);
                            mIvCancle.setVisibility(View.VISIBLE);
                            mIvContinue.setVisibility(View.VISIBLE);
                            mIvPause.setVisibility(View.GONE);
                            mDownloadingViewGroup.setVisibility(View.VISIBLE);
                            waveAnimation.stop(0, false);
                            showDownloadProgress(pausedProgress.getDownloadSize(),
                                    pausedProgress.getTotalSize(),
                                    true);
                            break;
                        // Any open cancel-download dialog is removed as well, since the download
                        // it would cancel has now finished.
                        case REBOOT:
                            mMenumore.setEnabled(true);
                            mMenumore.setImageResource(R.drawable.btn_menu_more);
                            removeDialog(DIALOG_CANCEL_DOWNLOAD);
                            mBtnDownloadDiff.setVisibility(View.GONE);
                            btnShare.setVisibility(View.GONE);
                            mBtnReboot.setVisibility(View.VISIBLE);
                            mBtnCheckUpdate.setVisibility(View.GONE);
                            mControlViewGroup.setVisibility(View.VISIBLE);
                            mIvCancle.setVisibility(View.GONE);
                            mIvContinue.setVisibility(View.GONE);
                            mIvPause.setVisibility(View.GONE);
                            waveAnimation.stop(1, false);
                            mDownloadingViewGroup.setVisibility(View.GONE);
                            break;
                        // The button label comes from getDownloadButtonText for the offered
                        // DownloadInfo carried in obj, and includes its size when one is known.
                        case MAY_DOWNLOAD:
                            mMenumore.setEnabled(true);
                            mMenumore.setImageResource(R.drawable.btn_menu_more);
                            DownloadInfo downloadInfo = (DownloadInfo)msg.obj;
                            mBtnDownloadDiff.setText(getDownloadButtonText(downloadInfo));
                            mBtnDownloadDiff.setVisibility(View.VISIBLE);
                            btnShare.setVisibility(View.GONE);
                            mBtnReboot.setVisibility(View.GONE);
                            mBtnCheckUpdate.setVisibility(View.GONE);
                            mControlViewGroup.setVisibility(View.VISIBLE);
                            mIvCancle.setVisibility(View.GONE);
                            mIvContinue.setVisibility(View.GONE);
                            mIvPause.setVisibility(View.GONE);
                            mDownloadingViewGroup.setVisibility(View.GONE);

                            break;
                        // DEFAULT and SHARE both end up here: only the share/check button is shown
                        // and the download controls are hidden.
                        default:
                            mMenumore.setEnabled(true);
                            mMenumore.setImageResource(R.drawable.btn_menu_more);
                            mBtnDownloadDiff.setVisibility(View.GONE);
                            btnShare.setVisibility(View.VISIBLE);
                            mBtnReboot.setVisibility(View.GONE);
                            mBtnCheckUpdate.setVisibility(View.GONE);
                            mControlViewGroup.setVisibility(View.VISIBLE);
                            mIvCancle.setVisibility(View.GONE);
                            mIvContinue.setVisibility(View.GONE);
                            mIvPause.setVisibility(View.GONE);
                            mDownloadingViewGroup.setVisibility(View.GONE);
                            break;
                    }
                    break;
                // The fields are read when the message is handled, not when it was sent, so a
                // rebuild by initLessChangeView in between wins.
                case MessageWhat.ACTION_UPDATE_VERSION_TEXT:// update version info
                    versionMsgTv.setText(mVersionNewMsg);
                    mTitleTv.setText(mTitleNote);
                    break;
                // Sent by handleCheckNew(VersionData, LewaOSV2) from the check thread. The dialog
                // is built here because this runs on the UI thread.
                case MessageWhat.ACTION_SELF_UPDATE_NEW_VERSION:
                    VersionData versionData = (VersionData) msg.obj;
                    Log.d(TAG ,"version data:" + versionData);
                    if(versionData != null){
                        showSelfUpdateDialog(versionData);
                    }
                    break;
                case MessageWhat.ACTION_CHECK_SDCARD:
                    ToastUtils.showToast(mContext, msg);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Consumes the first BACK key-down (repeat count 0), so a dialog that uses this listener does
     * not close on the back key. Every other key returns false and is handled as usual.
     */
    android.content.DialogInterface.OnKeyListener keylistener = new android.content.DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if ((keyCode == KeyEvent.KEYCODE_BACK)
                    && (event.getRepeatCount() == 0)) {
                return true;
            }

            return false;
        }

    };

    /**
     * Stays -1 until downloadSelfUpdateApk enqueues the apk. The same ID is also stored under the
     * donwload_self_apk_id preference key, spelled as it stands.
     */
    private long mApkDownloadId = -1;

    /**
     * Every message, whatever its what or obj, starts a fresh upgrade check. onCreate posts
     * message 1 with currSys as obj, 100 ms after start; this handler reads neither.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            new GetLewaServerDatasThread(
                    HttpConfigure.getRightUpgradeURL(mContext), null,
                    TAG_GET_UPGRADE_INFO).start();
        }
    };

    /**
     * Names the new version of the updater itself. The negative button only closes the dialog, and
     * the positive one calls downloadSelfUpdateApk with the same VersionData.
     */
    private void showSelfUpdateDialog(final VersionData vd){
        AlertDialog dlg = new AlertDialog.Builder(mContext).setTitle(R.string.update_dialog_title).setMessage(mContext.getString(R.string.update_dialog_detail, vd.getVersionName()))
                .setNegativeButton(R.string.update_cancel, new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).setPositiveButton(R.string.update_update, new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        downloadSelfUpdateApk(vd);
                    }
                }).create();
        dlg.show();
    }

    /**
     * Downloads into LEWA/ota/apk under the public external storage directory, named
     * LewaUpdater_<versionName>.apk; version name 2.1, for example, gives LewaUpdater_2.1.apk.
     * Without mounted external storage it only posts ACTION_CHECK_SDCARD. Any enqueue error is
     * printed and leaves mApkDownloadId unchanged.
     */
    private void downloadSelfUpdateApk(VersionData vd) {

        String apkName = "LewaUpdater_" + vd.getVersionName() + ".apk";
        String CACHE_FOLDER = File.separator + "LEWA" + File.separator + "ota" + File.separator + "apk";
        File dir = Environment.getExternalStoragePublicDirectory(CACHE_FOLDER);
        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
            Message msg = Message.obtain(mMainHandler, MessageWhat.ACTION_CHECK_SDCARD);
            mMainHandler.sendMessage(msg);
        }else{
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, apkName);
            // A file left from an earlier run under the same name is deleted, so the request
            // starts from an empty destination.
            if (file.exists()) {
                file.delete();
            }
    
            try {
                DownloadManager.Request request =
                        new DownloadManager.Request(Uri.parse(vd.getUrl()));
                request.setAllowedNetworkTypes(3);// mobile and wifi
                request.setDestinationInExternalPublicDir(CACHE_FOLDER, apkName);
                request.setShowRunningNotification(true);
                request.setNotificationVisibility(1);
                request.setMimeType("application/vnd.android.package-archive");
                mApkDownloadId = mDownloadManager.enqueue(request);
                // Stored so the ID outlives this activity, under the key spelled
                // donwload_self_apk_id.
                mPreferenceHelper.putValue("donwload_self_apk_id", mApkDownloadId);
                Log.d("UpdateService", "down id:" + mApkDownloadId);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs one upgrade request off the UI thread, so the network call does not block the screen.
     * Looper.prepare lets code on this thread create Handlers. The thread never calls Looper.loop,
     * so run returns as soon as the request is handled. A new thread is made for each check.
     */
    class GetLewaServerDatasThread extends Thread {
        private String url;
        private String file_name;
        private int tag;

        public GetLewaServerDatasThread(String url, String file_name, int tag) {
            this.url = url;
            this.file_name = file_name;
            this.tag = tag;
        }

        /**
         * @see Thread
         */
        public void run() {
            Looper.prepare();

            Log.i(TAG,"GetLewaServerDatasThread the URL of getting data : " + url);

            switch (tag) {
                case TAG_GET_UPGRADE_INFO:
                    try {
                        // Waits 200 ms before the request. An interrupt only logs, and the check
                        // still runs.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        Log.e(TAG,"thread sleep exception");
                        e.printStackTrace();
                    }
                    LewaOSV2 vi = null;
                    int statusCode = -1;
                    // Only NetException is caught: it leaves vi null and keeps its status code for
                    // the decision below.
                    try {
                        vi = VersionUpgradeParserV2.parserUpgradeInfoUrl(url, mContext);
                    }catch (NetException e) {
                        statusCode = e.getStatusCode();
                    }
                    // The self-update query runs after the upgrade parse, even when the parse
                    // failed.
                    VersionData vd = NetUtils.getSelfUpdate(mContext);
                    // Status 1 is the code that handleCheckNew(LewaOSV2, int) reports as a
                    // connection error, and with it no self-update dialog is considered. Otherwise
                    // a non-null vd goes to the overload that may show the self-update dialog,
                    // which then evaluates vi with code -1, so any other NetException code is not
                    // passed on.
                    if (vd != null && statusCode != 1) handleCheckNew(vd, vi); else handleCheckNew(vi, statusCode);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Posts the self-update dialog only when vd has a description, then always evaluates vi as a
     * normal result with code -1. A null vd is treated as a failed check: handleCheckNew(null, -1)
     * clears mDownloadInfo and reports that no version could be fetched.
     */
    private void handleCheckNew(VersionData vd, LewaOSV2 vi) {
        Log.d(TAG,"vd:" + vd + " lewa:" +vi);
        if (vd == null ) {
            handleCheckNew(null, -1);
        }else if(vd.getDescription() != null){
            Message msg = Message.obtain(mMainHandler, MessageWhat.ACTION_SELF_UPDATE_NEW_VERSION , vd);
            mMainHandler.sendMessage(msg);
            handleCheckNew(vi, -1);
        }else{
            handleCheckNew(vi, -1);
        }
    }

    /**
     * Runs on the check thread and posts one result message to mMainHandler. Code 1 gives
     * ACTION_CONNECT_ERROR. No info gives ACTION_CANNOT_GET_UPDATE_VERSION and clears the offer.
     * Otherwise the info is stored and its auto package is compared with the running build. In
     * every case the layout is then recomputed on the UI thread.
     */
    private void handleCheckNew(LewaOSV2 vi, int errorCode) {
        // This blank message is replaced only by the branches that pick a result. When vi offers a
        // new version and no other stored download is on disk, it is sent as it is, and the layout
        // update at the end shows the offer.
        Message msg = new Message();
        if (errorCode == 1) {
            Log.d(TAG, "handleCheckNew() net is bad!");
            msg = Message.obtain(mMainHandler, MessageWhat.ACTION_CONNECT_ERROR);
        } else if (vi == null) {
            Log.d(TAG,"handleCheckNew() ACTION_CANNOT_GET_UPDATE_VERSION");
            msg = Message.obtain(mMainHandler, MessageWhat.ACTION_CANNOT_GET_UPDATE_VERSION);
            // Setting the offer to null before initLessChangeView makes the texts fall back to the
            // running version unless a download is tracked.
            mDownloadInfo = null;
            mCurrentViewState = VIEW_STATE.DEFAULT;
            initLessChangeView();
        } else {
            // The time of the last successful fetch is saved under the key spelled
            // requset_upgrade_last_time.
            mPreferenceHelper.putValue(
                    "requset_upgrade_last_time",
                    System.currentTimeMillis());

            // mCurrentSystemVersion holds GlobalUtils.getRomFingerMd5(), so the package is chosen
            // for the running build's fingerprint. The equality test below compares the offered
            // package's version (its token) against that same value.
            mDownloadInfo = vi.getAutoPackage(mCurrentSystemVersion);
            Log.d(TAG, "upgrade info = " + vi + "\n download info:" +mDownloadInfo);
            mCurrentViewState = VIEW_STATE.DEFAULT;
            // initLessChangeView runs here on the worker thread. It only reads fields and posts
            // ACTION_UPDATE_VERSION_TEXT, so the text views still change on the UI thread.
            initLessChangeView();
            if (mDownloadInfo == null) {
                msg = Message.obtain(mMainHandler, MessageWhat.ACTION_CANNOT_GET_UPDATE_VERSION);

            } else if (mCurrentSystemVersion.equals(mDownloadInfo.getVersion())) {// no new
                // version
                msg = Message.obtain(mMainHandler, MessageWhat.ACTION_CHECK_UPDATE_ONCLICK_COUNT, checkOnclickCount);
            } else {// downloaded package
                // not the same as new
                // version
                String downloadVersion = mPreferenceHelper.getStringValue("download_version", "");
                String downloadFile = mPreferenceHelper.getStringValue("mNativeDownloadedFile", "");
                // All four conditions must hold. For example, with stored download_version A, its
                // file present and offer B, the drop-download dialog is requested. If the stored
                // version is B, the file is gone or nothing is stored, the blank message stays.
                if(!TextUtils.isEmpty(downloadVersion) && !TextUtils.isEmpty(downloadFile) && !downloadVersion.equals(mDownloadInfo.getVersion()) && new File(downloadFile).exists()){
                    msg = Message.obtain(mMainHandler, MessageWhat.ACTION_LAST_AND_NEW_VERSION_EXIST, mDownloadInfo);
                }
            }
        }
        mMainHandler.sendMessage(msg);
        // Whatever the result, the state goes back to DEFAULT and is recomputed from the download
        // manager, which ends the CHECKING_UPDATE layout. That runs on the UI thread, which shows
        // its dialogs and owns the download fields.
        mCurrentViewState = VIEW_STATE.DEFAULT;
        runOnUiThread(new Runnable() {
            public void run() {
                updateCurrentStateView(false);
            }
        });
    }

    /**
     * The framework calls this for a showDialog ID that has no cached dialog. Each case fills a
     * new FotaDialog with texts and wires its btn_ok and btn_cancle views itself. The listeners
     * call removeDialog, so the next showDialog with the same ID builds a fresh dialog. An ID not
     * listed returns an empty AlertDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        FotaDialog fotaDialog = FotaDialog.createDialog(this);
        Dialog dia = fotaDialog;
        mDiliver = fotaDialog.findViewById(R.id.diliver_line);
        switch (id) {
            case DIALOG_FOTA_UPDATER:
                fotaDialog.setMessage(R.string.dlg_reboot_update_complete_msg);
                fotaDialog.setTitile(R.string.dlg_reboot_update_complete_title);
                fotaDialog.setPositiveButton(R.string.ok);
                fotaDialog.setNegativeButton(R.string.cancel);
                tv_cancle = (TextView) fotaDialog.findViewById(R.id.btn_cancle);
                tv_ok = (TextView)fotaDialog.findViewById(R.id.btn_ok);
                tv_cancle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeDialog(DIALOG_FOTA_UPDATER);
                    }
                });
                tv_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeDialog(DIALOG_FOTA_UPDATER);
                        // The battery is checked again at confirmation. Below
                        // Constants.LOW_BATT_LEVEL the battery dialog is shown instead; otherwise
                        // ACTION_BEGIN_UPGRADE starts the install from the stored path.
                        if (ContextUtils.getBatteryValue(mContext) < Constants.LOW_BATT_LEVEL) {
                            mMainHandler.sendEmptyMessage(MessageWhat.ACTION_FOTA_BATTERY);
                        }else {
                            mMainHandler.sendEmptyMessage(MessageWhat.ACTION_BEGIN_UPGRADE);
                        }
                    }
                });
                fotaDialog.show();
                break;
            case DIALOG_FOTA_BATTERY:
                fotaDialog.setMessage(R.string.fota_updater_battery_body);
                fotaDialog.setTitile(R.string.fota_updater_battery_title);
                fotaDialog.setPositiveButton(R.string.ok);
                // Hiding the divider and the cancel button turns the two-button layout into one OK
                // button. The other single-button cases below do the same.
                fotaDialog.setVisibility(mDiliver);
                tv_cancle = (TextView) fotaDialog.findViewById(R.id.btn_cancle);
                tv_ok = (TextView)fotaDialog.findViewById(R.id.btn_ok);
                tv_cancle.setVisibility(View.GONE);
                tv_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeDialog(DIALOG_FOTA_BATTERY);
                    }
                });
                fotaDialog.show();
                break;
                // check MD5 error on FOTA updater scene.
            case DIALOG_MD5_ERROR:
                fotaDialog.setMessage(R.string.dlg_update_package_md5_error_msg);
                fotaDialog.setTitile(R.string.dlg_update_package_md5_error_title);
                fotaDialog.setPositiveButton(R.string.btn_retry_download);
                fotaDialog.setNegativeButton(R.string.btn_cancel_download);
                tv_cancle = (TextView)fotaDialog.findViewById(R.id.btn_cancle);
                tv_ok = (TextView)fotaDialog.findViewById(R.id.btn_ok);

                tv_cancle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeDialog(DIALOG_MD5_ERROR);
                    }
                });
                tv_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeDialog(DIALOG_MD5_ERROR);

                        // Retry re-reads the cached upgrade file. If the package last checked was
                        // a diff package, or nothing was checked, it queues the auto package for
                        // the running build; otherwise it queues the full package. With no cached
                        // file the button only closes the dialog.
                        LewaOSV2 upgradeInfo = VersionUpgradeParserV2.parserLocalUpgradeFile();
                        if(upgradeInfo != null){
                            if (mLastDownloadInfo != null) {
                                if(mLastDownloadInfo.isDiffPackage()) {
                                    downloadPackage(upgradeInfo.getAutoPackage(mCurrentSystemVersion), false);
                                } else {
                                    downloadPackage(upgradeInfo.getFullPackage(), false);
                                }
                            }else{
                                downloadPackage(upgradeInfo.getAutoPackage(mCurrentSystemVersion), false);
                            }
                        }
                    }
                });
                fotaDialog.show();
                break;
            case DIALOG_WIFI_OFF:
                // mDownloadInfo must be non-null here. Its package type only chooses the wording.
                // In both branches OK resumes the tracked download over mobile data, and Cancel
                // recomputes the layout, so the download stays paused.
                if (mDownloadInfo.isDiffPackage()) {
                    fotaDialog.setTitile(R.string.dlg_cotinue_download_title);
                    fotaDialog.setMessage(R.string.dlg_cotinue_download_msg);
                    fotaDialog.setPositiveButton(R.string.ok);
                    fotaDialog.setNegativeButton(R.string.cancel);
                    tv_cancle = (TextView)fotaDialog.findViewById(R.id.btn_cancle);
                    tv_ok = (TextView)fotaDialog.findViewById(R.id.btn_ok);

                    tv_cancle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            removeDialog(DIALOG_WIFI_OFF);
                            updateCurrentStateView(false);
                        }
                    });
                    tv_ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            removeDialog(DIALOG_WIFI_OFF);
                            mDownloadManagerPro.resumeDownload(getDownloadId());
                        }
                    });
                    fotaDialog.show();
                } else {
                    fotaDialog
                            .setTitile(R.string.dlg_update_package_wifi_off_title);
                    fotaDialog.setMessage(R.string.dlg_update_package_wifi_off_msg);
                    fotaDialog.setPositiveButton(R.string.ok);
                    fotaDialog.setNegativeButton(R.string.cancel);
                    tv_cancle = (TextView)fotaDialog.findViewById(R.id.btn_cancle);
                    tv_ok= (TextView)fotaDialog.findViewById(R.id.btn_ok);

                    tv_cancle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            removeDialog(DIALOG_WIFI_OFF);
                            updateCurrentStateView(false);
                        }
                    });
                    tv_ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            removeDialog(DIALOG_WIFI_OFF);
                            mDownloadManagerPro.resumeDownload(getDownloadId());
                        }
                    });
                    fotaDialog.show();
                }
                break;
            case DIALOG_REBOOT_UPDATE:
                fotaDialog.setTitile(R.string.dlg_reboot_update_complete_title);
                fotaDialog.setMessage(R.string.dlg_reboot_update_complete_msg);
                fotaDialog.setPositiveButton(R.string.ok);
                fotaDialog.setNegativeButton(R.string.btn_ignore);
                tv_cancle = (TextView)fotaDialog.findViewById(R.id.btn_cancle);
                tv_ok = (TextView)fotaDialog.findViewById(R.id.btn_ok);

                tv_cancle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeDialog(DIALOG_REBOOT_UPDATE);
                    }
                });
                tv_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeDialog(DIALOG_REBOOT_UPDATE);
                        // Verifies mJustDownloadInfo in the background. The spinner created next
                        // is dismissed by onPostExecute, which also opens the next dialog.
                        new PreRebootTask().execute(mJustDownloadInfo);
                        dismissDialog(DIALOG_REBOOT_UPDATE);
                        mpDialog = new ProgressDialog(mContext);
                        mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        mpDialog.setTitle(getString(R.string.progress_check_package_title));
                        mpDialog.setMessage(getString(R.string.progress_check_package_msg));
                        mpDialog.setIndeterminate(true);
                        mpDialog.setCancelable(false);
                        mpDialog.show();
                    }
                });
                fotaDialog.show();
                break;
            case DIALOG_CANCEL_DOWNLOAD:
                fotaDialog.setTitile(R.string.dlg_cancel_download_title);
                fotaDialog.setMessage(R.string.dlg_cancel_download_msg);
                fotaDialog.setPositiveButton(R.string.ok);
                fotaDialog.setNegativeButton(R.string.cancel);
                tv_cancle = (TextView)fotaDialog.findViewById(R.id.btn_cancle);
                tv_ok = (TextView)fotaDialog.findViewById(R.id.btn_ok);

                tv_cancle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeDialog(DIALOG_CANCEL_DOWNLOAD);
                    }
                });
                tv_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeDialog(DIALOG_CANCEL_DOWNLOAD);
                        // The cancel is reported with the stored version and file path, so this
                        // post must run before resetDownloadState(true) clears those preferences;
                        // reversed, it would send empty strings.
                        FotaHttpPost.FotaData data = new FotaHttpPost.FotaData(
                                SystemConfigure.getThirdPartySign(mContext),
                                GlobalUtils.getModel(),
                                mPreferenceHelper.getStringValue("download_version", ""),
                                mPreferenceHelper.getStringValue("mNativeDownloadedFile", ""),
                                SystemConfigure.getPhoneIMEI(mContext), "download", "cancel");
                        FotaPostReceiver.startPost(data, mContext);
                        resetDownloadState(true);
                        updateCurrentStateView(false);
                        // The animation is stopped after the layout message is queued. The stop
                        // itself takes effect at once, before the handler redraws the screen.
                        waveAnimation.stop(0, false);
                    }
                });
                fotaDialog.show();
                break;
            case DIALOG_SDCARD_MEMORY_NOT_ENOUGH:
                fotaDialog.setTitile(R.string.dlg_sdcard_not_memory_title);
                fotaDialog.setMessage(R.string.dlg_sdcard_not_memory_msg);
                fotaDialog.setPositiveButton(R.string.ok);
                fotaDialog.setVisibility(mDiliver);
                tv_cancle = (TextView) fotaDialog.findViewById(R.id.btn_cancle);
                tv_cancle.setVisibility(View.GONE);
                tv_ok = (TextView)fotaDialog.findViewById(R.id.btn_ok);
                tv_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeDialog(DIALOG_SDCARD_MEMORY_NOT_ENOUGH);
                    }
                });
                fotaDialog.show();
                break;
            case DIALOG_3GTIP_DOWNLOAD_OTA:
                fotaDialog.setTitile(R.string.dlg_update_ota_wifi_off_title);
                fotaDialog.setMessage(R.string.dlg_update_ota_wifi_off_msg);
                fotaDialog.setPositiveButton(R.string.ok);
                fotaDialog.setNegativeButton(R.string.set_wlan);
                tv_cancle = (TextView)fotaDialog.findViewById(R.id.btn_cancle);
                tv_ok = (TextView)fotaDialog.findViewById(R.id.btn_ok);

                // Here the negative button opens the Wi-Fi settings as a new task instead of
                // cancelling. The positive button retries with ignore3G true, so Downloader is
                // allowed to use mobile data.
                tv_cancle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeDialog(DIALOG_3GTIP_DOWNLOAD_OTA);
                        Intent wifiSettings = new Intent(
                                android.provider.Settings.ACTION_WIFI_SETTINGS);
                        wifiSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(wifiSettings);
                    }
                });
                tv_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeDialog(DIALOG_3GTIP_DOWNLOAD_OTA);
                        downloadPackage(mDownloadInfo, true);
                    }
                });
                fotaDialog.show();
                break;
            case DIALOG_3GTIP_DOWNLOAD_FULL:
                fotaDialog.setTitile(R.string.dlg_update_package_wifi_off_title);
                fotaDialog.setMessage(R.string.dlg_update_package_wifi_off_msg);
                fotaDialog.setPositiveButton(R.string.ok);
                fotaDialog.setNegativeButton(R.string.set_wlan);
                tv_cancle = (TextView)fotaDialog.findViewById(R.id.btn_cancle);
                tv_ok = (TextView)fotaDialog.findViewById(R.id.btn_ok);

                tv_cancle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeDialog(DIALOG_3GTIP_DOWNLOAD_FULL);
                        Intent wifiSettings = new Intent(
                                android.provider.Settings.ACTION_WIFI_SETTINGS);
                        wifiSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(wifiSettings);
                    }
                });
                tv_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeDialog(DIALOG_3GTIP_DOWNLOAD_FULL);
                        // Re-reads the full package from the parsed upgrade info. If that info is
                        // null, OK only closes the dialog.
                        if(VersionUpgradeParserV2.getUpgradeInfo() != null){
                            downloadPackage(VersionUpgradeParserV2.getUpgradeInfo().getFullPackage(), true);
                        }
                    }
                });
                fotaDialog.show();
                break;
            case DIALOG_CANCEL_UPDATE:
                fotaDialog.setTitile(R.string.dlg_cancel_update_title);
                fotaDialog.setMessage(R.string.dlg_cancel_update_msg);
                fotaDialog.setPositiveButton(R.string.ok);
                fotaDialog.setNegativeButton(R.string.cancel);
                tv_cancle = (TextView)fotaDialog.findViewById(R.id.btn_cancle);
                tv_ok = (TextView)fotaDialog.findViewById(R.id.btn_ok);

                tv_cancle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeDialog(DIALOG_CANCEL_UPDATE);
                    }
                });
                tv_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeDialog(DIALOG_CANCEL_UPDATE);
                        // resetDownloadState itself deletes no file here, but the download manager
                        // entry is removed and all stored download preferences are cleared, so the
                        // screen goes back to the offer or share layout.
                        resetDownloadState(false);
                        updateCurrentStateView(false);
                    }
                });
                fotaDialog.show();
                break;
            case DIALOG_REBOOT_TO_RECOVERY_MODEL:
                fotaDialog.setTitile(R.string.reboot_to_recovery);
                fotaDialog.setMessage(R.string.reboot_to_recovery_msg);
                fotaDialog.setPositiveButton(R.string.ok);
                fotaDialog.setNegativeButton(R.string.cancel);
                tv_cancle = (TextView)fotaDialog.findViewById(R.id.btn_cancle);
                tv_ok = (TextView)fotaDialog.findViewById(R.id.btn_ok);

                tv_cancle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeDialog(DIALOG_REBOOT_TO_RECOVERY_MODEL);
                    }
                });
                 tv_ok.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View view) {
                         removeDialog(DIALOG_REBOOT_TO_RECOVERY_MODEL);
                         // Shown only after the battery check in onOptionsItemSelected passed, so
                         // confirming reboots into recovery at once.
                         StorageUtils.rebootToRecoveryModel(mContext);
                     }
                 });
                fotaDialog.show();
                break;
            case DIALOG_LOW_POWER_NOTI:
                fotaDialog.setTitile(R.string.dlg_low_power_notify_title);
                fotaDialog.setMessage(R.string.dlg_low_power_notify_msg);
                fotaDialog.setPositiveButton(R.string.ok);
                fotaDialog.setVisibility(mDiliver);
                tv_cancle = (TextView)fotaDialog.findViewById(R.id.btn_cancle);
                tv_cancle.setVisibility(View.GONE);
                tv_ok = (TextView)fotaDialog.findViewById(R.id.btn_ok);
                tv_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeDialog(DIALOG_LOW_POWER_NOTI);
                    }
                });
                fotaDialog.show();
                break;
            case DIALOG_LOW_POWER_NOTI_RECOVERY_MODE:
                fotaDialog.setMessage(R.string.fota_updater_battery_body);
                fotaDialog.setTitile(R.string.fota_updater_battery_title);
                fotaDialog.setPositiveButton(R.string.ok);
                fotaDialog.setVisibility(mDiliver);
                tv_cancle = (TextView)fotaDialog.findViewById(R.id.btn_cancle);
                tv_ok = (TextView)fotaDialog.findViewById(R.id.btn_ok);
                tv_cancle.setVisibility(View.GONE);
                tv_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeDialog(DIALOG_LOW_POWER_NOTI_RECOVERY_MODE);
                    }
                });
                fotaDialog.show();
                break;
            case DIALOG_ERROR_EXTERNAL_SDCARD_NOT_MOUNT:
                fotaDialog.setTitile(R.string.dlg_external_sdcard_not_mount_title);
                fotaDialog.setMessage(R.string.dlg_external_sdcard_not_mount_msg);
                fotaDialog.setPositiveButton(R.string.ok);
                fotaDialog.setVisibility(mDiliver);
                tv_cancle = (TextView)fotaDialog.findViewById(R.id.btn_cancle);
                tv_cancle.setVisibility(View.GONE);
                tv_ok = (TextView)fotaDialog.findViewById(R.id.btn_ok);
                tv_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeDialog(DIALOG_ERROR_EXTERNAL_SDCARD_NOT_MOUNT);
                    }
                });
                fotaDialog.show();
                break;
            case DIALOG_DEFAULT:
                fotaDialog.setTitile(R.string.dlg_not_support_ota_title);
                fotaDialog.setMessage(R.string.dlg_not_support_ota_msg);
                fotaDialog.setPositiveButton(R.string.ok);
                fotaDialog.setVisibility(mDiliver);
                tv_cancle = (TextView)fotaDialog.findViewById(R.id.btn_cancle);
                tv_cancle.setVisibility(View.GONE);
                tv_ok = (TextView)fotaDialog.findViewById(R.id.btn_ok);
                tv_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeDialog(DIALOG_DEFAULT);
                    }
                });
                fotaDialog.show();
                break;
            case DIALOG_SDCARD_NOT_REMOUNT:
                fotaDialog.setTitile(R.string.dlg_sdcard_not_remount_title);
                fotaDialog.setMessage(R.string.dlg_sdcard_not_remount_msg);
                fotaDialog.setPositiveButton(R.string.ok);
                fotaDialog.setVisibility(mDiliver);
                tv_cancle = (TextView)fotaDialog.findViewById(R.id.btn_cancle);
                tv_cancle.setVisibility(View.GONE);
                tv_ok = (TextView)fotaDialog.findViewById(R.id.btn_ok);
                tv_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeDialog(DIALOG_SDCARD_NOT_REMOUNT);
                    }
                });
                fotaDialog.show();
                break;
            case DIALOG_FULL_PACKAGE_EXIST:
                fotaDialog.setTitile(R.string.dlg_full_package_exist_title);
                fotaDialog.setMessage(R.string.dlg_full_package_exist_msg);
                fotaDialog.setPositiveButton(R.string.ok);
                fotaDialog.setVisibility(mDiliver);
                tv_cancle = (TextView)fotaDialog.findViewById(R.id.btn_cancle);
                tv_cancle.setVisibility(View.GONE);
                tv_ok = (TextView)fotaDialog.findViewById(R.id.btn_ok);
                tv_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeDialog(DIALOG_FULL_PACKAGE_EXIST);
                    }
                });
                fotaDialog.show();
                break;
            case DIALOG_FULL_PACKAGE_CURRENT_VERSION:
                fotaDialog.setTitile(R.string.dlg_full_package_is_current_title);
                fotaDialog.setMessage(R.string.dlg_full_package_is_current_msg);
                fotaDialog.setPositiveButton(R.string.ok);
                fotaDialog.setNegativeButton(R.string.btn_ignore);
                tv_cancle = (TextView)fotaDialog.findViewById(R.id.btn_cancle);
                tv_ok = (TextView)fotaDialog.findViewById(R.id.btn_ok);

                tv_cancle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeDialog(DIALOG_FULL_PACKAGE_CURRENT_VERSION);
                    }
                });
                tv_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeDialog(DIALOG_FULL_PACKAGE_CURRENT_VERSION);
                        // Discards the tracked download, file included, before queuing the full
                        // package again. The full-download menu item shows this dialog only after
                        // getUpgradeInfo returned non-null.
                        resetDownloadState(true);
                        downloadPackage(
                                VersionUpgradeParserV2.getUpgradeInfo().getFullPackage(),
                                false);
                    }
                });
                fotaDialog.show();
                break;

            // PreRebootTask shows this for a verified double-clear package. Skip continues to the
            // install confirmation through ACTION_FOTA_UPDATER. Backup opens BackupActivity and
            // does not continue the install from here.
            case DIALOG_BACKUP_DATA_AS_CLEAR_PACKAGE:
                fotaDialog.setTitile(R.string.fota_backup_title);
                fotaDialog.setMessage(R.string.fota_backup_body);
                fotaDialog.setPositiveButton(R.string.bn_backup);
                fotaDialog.setNegativeButton(R.string.fota_backup_skip);
                tv_cancle = (TextView)fotaDialog.findViewById(R.id.btn_cancle);
                tv_ok = (TextView)fotaDialog.findViewById(R.id.btn_ok);

                tv_cancle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeDialog(DIALOG_BACKUP_DATA_AS_CLEAR_PACKAGE);
                        mMainHandler.sendEmptyMessage(MessageWhat.ACTION_FOTA_UPDATER);
                    }
                });
                tv_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeDialog(DIALOG_BACKUP_DATA_AS_CLEAR_PACKAGE);
                        startBackup();
                    }
                });
                fotaDialog.show();
                break;
            // Uses the same texts and battery gate as DIALOG_FOTA_UPDATER. PreRebootTask shows it
            // after a verified normal package.
            case DIALOG_BACKUP_DATA_AS_NORMAL_PACKAGE:
                fotaDialog.setMessage(R.string.dlg_reboot_update_complete_msg);
                fotaDialog.setTitile(R.string.dlg_reboot_update_complete_title);
                fotaDialog.setPositiveButton(R.string.ok);
                fotaDialog.setNegativeButton(R.string.cancel);
                tv_cancle = (TextView)fotaDialog.findViewById(R.id.btn_cancle);
                tv_ok = (TextView)fotaDialog.findViewById(R.id.btn_ok);

                tv_cancle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeDialog(DIALOG_BACKUP_DATA_AS_NORMAL_PACKAGE);
                    }
                });
                tv_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeDialog(DIALOG_BACKUP_DATA_AS_NORMAL_PACKAGE);
                        if (ContextUtils.getBatteryValue(mContext) < Constants.LOW_BATT_LEVEL) {
                            mMainHandler.sendEmptyMessage(MessageWhat.ACTION_FOTA_BATTERY);
                        }else {
                            mMainHandler.sendEmptyMessage(MessageWhat.ACTION_BEGIN_UPGRADE);
                        }
                    }
                });
                fotaDialog.show();
                break;
            case DIALOG_NET_ERROR:
                fotaDialog.setTitile(R.string.net_data_error_pause_download);
                fotaDialog.setMessage(R.string.error_http_timeout);
                fotaDialog.setPositiveButton(R.string.ok);
                fotaDialog.setVisibility(mDiliver);
                tv_cancle = (TextView)fotaDialog.findViewById(R.id.btn_cancle);
                tv_cancle.setVisibility(View.GONE);
                tv_ok = (TextView)fotaDialog.findViewById(R.id.btn_ok);
                tv_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeDialog(DIALOG_NET_ERROR);
                    }
                });
                fotaDialog.show();
                break;
            case DIALOG_RESTORE_NOTICE:
                fotaDialog.setTitile(R.string.restore_notice_title);
                fotaDialog.setMessage(R.string.restore_notice_message);
                fotaDialog.setPositiveButton(R.string.menu_restore);
                fotaDialog.setNegativeButton(R.string.fota_backup_skip);
                tv_cancle = (TextView)fotaDialog.findViewById(R.id.btn_cancle);
                tv_ok = (TextView)fotaDialog.findViewById(R.id.btn_ok);

                tv_cancle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeDialog(DIALOG_RESTORE_NOTICE);
                        // Either button clears is_have_backup, so checkHaveBackup returns false at
                        // the next start.
                        mPreferenceHelper.putValue("is_have_backup", false);
                    }
                });
                tv_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeDialog(DIALOG_RESTORE_NOTICE);
                        mPreferenceHelper.putValue("is_have_backup", false);
                        startRestore();
                    }
                });
                fotaDialog.show();
                // key_updater_success is cleared as soon as the dialog is built, before the user
                // answers, so the notice is offered once per successful update.
                mPreferenceHelper.putValue("key_updater_success", false);
                break;
            default:
                dia = builder.create();
                break;
        }
        return dia;
    }

    public void startRestore() {
        Intent intent = new Intent(this,RestoreActivity.class);
        startActivity(intent);
    }

    public void startBackup() {
        Intent intent = new Intent(this,BackupActivity.class);
        startActivity(intent);
    }

    /**
     * Routes taps on the views that initViews registers with this listener. Ids without a case are
     * ignored.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_menu:
                openOptionsMenu();
                break;
            case R.id.topLayout:
                directToReleaseNote();
                break;
            case R.id.btn_share:
                // Same sequence as the MENU_UPDATE item: count the tap, toast and stop when
                // offline, otherwise switch to CHECKING_UPDATE, refresh the titles and start the
                // check thread.
                checkOnclickCount ++ ;
                if(!ConnNetUtils.checkNetworkState(mContext)){
                    mMainHandler.sendEmptyMessage(MessageWhat.ACTION_NET_ERROR);
                    return;
                }
                mCurrentViewState = VIEW_STATE.CHECKING_UPDATE;
                mMainHandler.sendMessage(Message.obtain(mMainHandler, MessageWhat.ACTION_UPDATE_VIEW, VIEW_STATE.CHECKING_UPDATE.ordinal(),0));
                initLessChangeView();
                new GetLewaServerDatasThread(
                        HttpConfigure.getRightUpgradeURL(mContext), null,
                        TAG_GET_UPGRADE_INFO).start();
                break;
            case R.id.btn_download_ota:
                Log.e(TAG, "btn download ota");
                // Queues only when no download is tracked (stored ID -1), so repeated taps do not
                // start a second download.
                if (getDownloadId() == -1) {
                    downloadPackage(mDownloadInfo, false);
                }
                break;
            case R.id.btn_reboot:
                // Below the battery threshold it only warns. Otherwise PreRebootTask checks the
                // MD5 while a non-cancelable spinner covers the screen.
                if(ContextUtils.getBatteryValue(mContext) < Constants.LOW_BATT_LEVEL){
                    showDialog(DIALOG_LOW_POWER_NOTI);
                    return;
                }
                new PreRebootTask().execute(mJustDownloadInfo);
                mpDialog = new ProgressDialog(mContext);
                mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mpDialog.setTitle(getString(R.string.progress_check_package_title));
                mpDialog.setMessage(getString(R.string.progress_check_package_msg));
                mpDialog.setIndeterminate(true);
                mpDialog.setCancelable(false);
                mpDialog.show();
                break;
            case R.id.pause_download:
                // pause only while running/pending or waiting to retry / for network
                if (mDownloadManagerPro.getStatusById(getDownloadId()) == 2
                        || mDownloadManagerPro.getStatusById(getDownloadId()) == 1
                || mDownloadManager.getStatusInContentProviderById(getDownloadId()) == 194
                || mDownloadManager.getStatusInContentProviderById(getDownloadId()) == 195) {
                    mDownloadManagerPro.pauseDownload(getDownloadId());
                } else {
                    // If the download is in any other state, the layout is recomputed, which
                    // replaces a pause button that no longer matches the download.
                    updateCurrentStateView(false);// update button view
                }
                break;
            case R.id.continue_download:
                // Uses the tracked file name, and the stored path if that is empty. The directory
                // part must be mounted; for example a/b/c.zip checks a/b. If it is not mounted,
                // the not-remounted dialog is shown instead of resuming.
                String download_path =
                        mJustDownloadInfo.getDownladFileName();
                if (TextUtils.isEmpty(download_path)) {
                    download_path =
                            mPreferenceHelper.getStringValue("mNativeDownloadedFile");
                }
                if (!StorageUtils.isMounted(
                        mContext,
                        download_path.substring(0,
                                download_path.lastIndexOf(File.separator)))) {
                    showDialog(DIALOG_SDCARD_NOT_REMOUNT);
                } else {
                    resumeDownload(getDownloadId());
                }
                break;
            case R.id.cancel_download:
                showDialog(DIALOG_CANCEL_DOWNLOAD);
                break;
            default:
                break;
        }
    }

    /**
     * onResume registers it on the download manager's base URI with descendants, and onPause
     * unregisters it. It is built with mMainHandler, so onChange runs on the UI thread. It passes
     * true, so a finished download does not post REBOOT here; that layout comes from the
     * completion listener instead.
     */
    private class DownloadContentObserver extends ContentObserver {

        /**
         * Creates a content observer.
         *
         * @param handler The handler to run {@link #onChange} on, or null if none.
         */
        public DownloadContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            Log.d(TAG, "DownloadContentObserver onChange() " + selfChange);
            updateCurrentStateView(true);
        }
    }

    /**
     * Returns true for every item, handled or not. The superclass call runs first, and its result
     * is ignored.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        DownloadInfo downloadinfo = null;
        switch (item.getItemId()) {
            case MENU_ITEM_DOWNLOAD_FULL:// full update
                LewaOSV2 upgradeInfo = VersionUpgradeParserV2.getUpgradeInfo();
                if (upgradeInfo != null) {
                    downloadinfo = upgradeInfo.getFullPackage();
                }
                Log.d(TAG, "full " + downloadinfo + "\ncurrent " +
                        mJustDownloadInfo);
                if (downloadinfo == null) {
                    mMainHandler.sendEmptyMessage(MessageWhat.ACTION_NOT_HAVA_FULLPACKAGE);
                    break;
                }
                // Three outcomes. If the tracked file exists with the same package type and hash,
                // the user is told it is already there. Else, if the full package is already the
                // running version, the user is asked before downloading it again. Otherwise the
                // full package is queued at once.
                if (mJustDownloadInfo != null && mJustDownloadInfo.isDownloadFileExist() &&
                        downloadinfo.getPackageType() == mJustDownloadInfo.getPackageType()
                        && downloadinfo.getHashCode().
                        equals(mJustDownloadInfo.getHashCode())) {
                    showDialog(DIALOG_FULL_PACKAGE_EXIST);
                } else if (mCurrentSystemVersion.equals(downloadinfo.getVersion())) {
                    showDialog(DIALOG_FULL_PACKAGE_CURRENT_VERSION);
                } else {
                    downloadPackage(downloadinfo, false);
                }
                break;
            case MENU_INSTALL_SDCARD:
                // Needs mounted primary external storage before opening the file list; otherwise
                // it shows the not-remounted dialog.
                if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                    showDialog(DIALOG_SDCARD_NOT_REMOUNT);
                    break;
                }
                Intent installIntent = new Intent(this,FileListActivity.class);
                startActivity(installIntent);
                break;
            case MENU_UPDATE:// Refresh
                checkOnclickCount ++ ;
                if(!ConnNetUtils.checkNetworkState(mContext)){
                    mMainHandler.sendEmptyMessage(MessageWhat.ACTION_NET_ERROR);
                    return true;
                }
                mCurrentViewState = VIEW_STATE.CHECKING_UPDATE;
                mMainHandler.sendMessage(Message.obtain(mMainHandler, MessageWhat.ACTION_UPDATE_VIEW, VIEW_STATE.CHECKING_UPDATE.ordinal(),0));
                initLessChangeView();
                new GetLewaServerDatasThread(
                        HttpConfigure.getRightUpgradeURL(mContext), null,
                        TAG_GET_UPGRADE_INFO).start();
                break;
            case MENU_REBOOT_TO_RECOVERY:
                if(ContextUtils.getBatteryValue(mContext) < Constants.LOW_BATT_LEVEL){
                    showDialog(DIALOG_LOW_POWER_NOTI_RECOVERY_MODE);
                }else {
                    showDialog(DIALOG_REBOOT_TO_RECOVERY_MODEL);
                }
                break;
            case MENU_CHOOSE_RESTORE://restore
                startRestore();
                break;
            case MENU_NEW_BACKUP://backup
                startBackup();
                break;
            case MENU_DOWNLOAD_MANAGER:
                Intent intent = new Intent(mContext, DownloadPagerActivity.class);
                startActivity(intent);
                break;
            case MENU_UPDATE_REPORT:
                // The report is only broadcast; this screen does not wait for an answer.
                Intent reportIntent = new Intent("com.obvitix.lewaupdatereport");
                sendBroadcast(reportIntent);
                break;
            default:
                break;
        }

        return true;
    }


    /**
     * Order matters: preferences and the download manager must exist before getDownloadId,
     * initViews must run before any layout message is handled, and the delayed check is posted
     * last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContext = this;
        mHaveShareButton = mContext.getResources().getBoolean(R.bool.have_share_button);

        // Every download key that getDownloadId, updateCurrentStateView and resetDownloadState
        // read or write lives in this "ph_menu" preference file.
        mPreferenceHelper = new PreferencesHelper(mContext, "ph_menu");
        mDownloadManager = new DownloadManager(mContext.getContentResolver(), "com.obvitix.updater");
        mDownloadManagerPro = new DownloadManagerPro(mDownloadManager);
        mDownloadingObserver = new DownloadContentObserver(mMainHandler);
        // Cached upgrade info gives an offer before any network call. currSys becomes the offered
        // version, but it only travels as obj to mHandler, which does not read it.
        LewaOSV2 vi = VersionUpgradeParserV2.parserLocalUpgradeFile();
        String currSys = mCurrentSystemVersion;
        if (vi!=null) {
            mDownloadInfo = vi.getAutoPackage(mCurrentSystemVersion);
            if (mDownloadInfo != null) {
                currSys = mDownloadInfo.getVersion();
            }
        }

        // If a download is tracked, mJustDownloadInfo is rebuilt from the stored download
        // preferences. The total size comes from the manager's progress instead of a preference.
        DownloadManagerPro.DownloadProgress pro =
                mDownloadManagerPro.getDownloadProgress(getDownloadId());
        if (pro != null) {
            mJustDownloadInfo = new DownloadInfoExtra();
            mJustDownloadInfo.setDownladFileName(pro.getFileName());
            mJustDownloadInfo.setDownloadURL(mPreferenceHelper.getStringValue(
                    "current_download_url", ""));
            mJustDownloadInfo.setHashCode(mPreferenceHelper.getStringValue(
                    "download_pkg_hashcode", ""));
            mJustDownloadInfo.setPackageType(mPreferenceHelper.getIntValue(
                    "download_package_type"));
            mJustDownloadInfo.setPackSize("" + pro.getTotalSize());
            mJustDownloadInfo
                    .setVersion(mPreferenceHelper.getStringValue(
                            "download_version", ""));
            mJustDownloadInfo.setDownloadPlace(mPreferenceHelper
                    .getStringValue("download_place",
                            ""));
            mJustDownloadInfo.setTitle(mPreferenceHelper.getStringValue(
                    "download_title", ""));
        }

        initViews();
        initLessChangeView();
        ContextUtils.setLaucherIcon(mContext,0);
        AutoCheckReceiver.cancleNotifyHaveNewVersion(mContext);
        if (ConnNetUtils.checkNetworkState(mContext)) {
            // running, pending or paused download: skip the check
            if (pro != null
                    && (pro.getStatus() == 2
                    || pro.getStatus() == 1 || pro
                    .getStatus() == 4)) {
                return;
            }
            // Set at once, so onResume, which runs before the delayed message, already shows the
            // checking layout.
            mCurrentViewState = VIEW_STATE.CHECKING_UPDATE;
            // A 100 ms delay; when it expires, mHandler starts GetLewaServerDatasThread whatever
            // the message holds.
            mHandler.sendMessageDelayed(mHandler.obtainMessage(1, currSys), 100);
        }

        // Checked even when the network check was skipped, so the restore notice can appear during
        // a download.
        if (checkHaveBackup()) {
            showDialog(DIALOG_RESTORE_NOTICE);
        }
    }

    /**
     * Both flags must be true. For example, a backup flag left from an update that did not succeed
     * gives false.
     */
    public boolean checkHaveBackup() {
        boolean is_have_backup = mPreferenceHelper
                .getBooleanValue("is_have_backup");
        boolean is_have_updater_success = mPreferenceHelper
                .getBooleanValue("key_updater_success");
        return is_have_backup && is_have_updater_success;
    }
    /**
     * Chooses the text source in priority order: tracked download, then a newer offer, then the
     * running build. It runs on the UI thread and on the check thread, and it only posts the
     * result. If the prefix plus ':' plus the title is longer than 24 characters, the colon is
     * followed by a newline; a 20-character prefix with an 8-character title gives 29, so it is
     * split.
     */
    private void initLessChangeView() {
        VIEW_VERSION_STATE reportAction = VIEW_VERSION_STATE.CURRENT;
        if (mJustDownloadInfo != null) {
            mVersionNewMsg = getString(R.string.find_new_version) + ":" +
                    mJustDownloadInfo.getTitle();
            if (mVersionNewMsg.length() > 24) {
                mVersionNewMsg = getString(R.string.find_new_version) + ":\n" +
                        mJustDownloadInfo.getTitle();
            }
            mVersionNotePath =
                    getVersionNotePath(mJustDownloadInfo.getToken());
            mTitleNote = getString(R.string.title_checked_new);
        } else if (mDownloadInfo!= null
                && !mCurrentSystemVersion.equals(mDownloadInfo.getVersion())) {
            reportAction = VIEW_VERSION_STATE.HAVE_NEW;
            mVersionNewMsg = getString(R.string.find_new_version) + ":" +
                    mDownloadInfo.getTitle();
            if(mVersionNewMsg.length() > 24) {
                mVersionNewMsg = getString(R.string.find_new_version) + ":\n" +
                        mDownloadInfo.getTitle();
            }
            mVersionNotePath = getVersionNotePath(mDownloadInfo.getToken());
            mTitleNote = getString(R.string.title_checked_new);
        } else {
            mVersionNewMsg = getString(R.string.current_version) + ":" +
                    mCurrentSystemTitle;
            mVersionNotePath = getVersionNotePath(mCurrentSystemVersion);
            mTitleNote = getString(R.string.title_is_newest);
        }
        // While a check is out, the title always reads "checking", whatever source gave the
        // version text.
        if (mCurrentViewState == VIEW_STATE.CHECKING_UPDATE) {
            mTitleNote = getString(R.string.title_checking_new);
        }
        mMainHandler.sendMessage(Message.obtain(mMainHandler, 
                MessageWhat.ACTION_UPDATE_VERSION_TEXT, 
                        reportAction.ordinal(),0));
    }

    /**
     * Prefers release_<token>.html in the app's private releasenotes folder; token abc, for
     * example, gives release_abc.html there. Otherwise it returns a bundled asset: the exact
     * simplified-Chinese default locale, then the configuration language "in", then the English
     * page.
     */
    private String getVersionNotePath(String token) {
        String note_file =
                "/data/data/com.obvitix.updater/releasenotes" +
                        File.separator + "release_" + token + ".html";
        String path;
        if (new File(note_file).exists()) {
            path = "file://" + note_file;
        } else if (Locale.getDefault().equals(Locale.SIMPLIFIED_CHINESE)) {
            path = "file:///android_asset/no_msg.html";
        } else if("in".equals(mContext.getResources().getConfiguration().locale.getLanguage())) {
            path = "file:///android_asset/no_msg_in.html";
        } else {
            path = "file:///android_asset/no_msg_en.html";
        }
        return path;
    }

    /**
     * Registration happens here, not in onCreate, so it is undone in onPause and repeated each
     * time the screen returns. The completion listener posts the REBOOT layout whatever id it
     * receives.
     */
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        getContentResolver().registerContentObserver(mDownloadManager.getBaseUri(), true,
                mDownloadingObserver);
        DownloadCompleteReceiver.setCompleteListener(new DownloadCompleteReceiver.CompleteListener() {
            @Override
            public void onFinished(long id) {
                Log.d(TAG, "onFinished id:" + id);
                Message msg = Message.obtain(mMainHandler,
                        MessageWhat.ACTION_UPDATE_VIEW, VIEW_STATE.REBOOT.ordinal(), 0);
                mMainHandler.sendMessage(msg);
            }
        });
        // A check still out keeps the checking layout. Otherwise the layout is derived again from
        // the download manager, since a download may have changed while the screen was away.
        if (mCurrentViewState == VIEW_STATE.CHECKING_UPDATE) {
            Message msg = Message.obtain(mMainHandler,
                    MessageWhat.ACTION_UPDATE_VIEW, VIEW_STATE.CHECKING_UPDATE.ordinal(), 0);
            mMainHandler.sendMessage(msg);
        }else {
            updateCurrentStateView(false);
        }
        initLessChangeView();
        Log.d("TimeRun", "resume " + System.currentTimeMillis());
        Log.e("TimeRun", "resume " + android.os.Process.getElapsedCpuTime());
    }


    /**
     * Undoes both registrations from onResume, so download callbacks stop reaching the screen
     * while it is not in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        DownloadCompleteReceiver.setCompleteListener(null);
        getContentResolver().unregisterContentObserver(mDownloadingObserver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        // Stopping here, not in onPause, keeps the animation running while the screen is only
        // partly hidden.
        waveAnimation.stop(0, true);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();

        System.gc();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(TAG, "onCreateOptionsMenu()");
        // Every item is in group 1, so onPrepareOptionsMenu can disable them all at once. The
        // third argument orders them: refresh 0, storage install 1, full 2, download manager 3,
        // recovery 4, restore 5, backup 6, update report 7.
        menu.add(1, MENU_INSTALL_SDCARD, 1,
                getString(R.string.install_from_sd));
        menu.add(1, MENU_UPDATE, 0,
                getString(R.string.refresh));
        // The recovery item is added only when SystemConfigure.romMeta.isLewaOs() is true; on
        // other ROMs that ID never appears in the menu.
        if (SystemConfigure.romMeta.isLewaOs()) {
            menu.add(1, MENU_REBOOT_TO_RECOVERY, 4,
                    getString(R.string.reboot_to_recovery));
        }
        menu.add(1, MENU_ITEM_DOWNLOAD_FULL, 2,
                getString(R.string.menu_download_newest_full));
        menu.add(1, MENU_CHOOSE_RESTORE, 5,
                getString(R.string.menu_restore));
        menu.add(1, MENU_NEW_BACKUP, 6,
                getString(R.string.backup));
        menu.add(1, MENU_DOWNLOAD_MANAGER, 3,
                getString(R.string.menu_download_manager));
        menu.add(1, MENU_UPDATE_REPORT, 7,
                getString(R.string.menu_update_report));
        return true;
    }

    /**
     * Uses the visibility of the progress group as the download flag. It is visible in PENDING,
     * DOWNLOADING and PAUSE, and all menu items are disabled then.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Log.d(TAG, "onPrepareOptionsMenu()");
        if (mDownloadingViewGroup.getVisibility() == View.VISIBLE) {
            menu.setGroupEnabled(1, false);
        } else {
            menu.setGroupEnabled(1, true);
        }
        return true;
    }

    /**
     * Turns the tracked download's state into one ACTION_UPDATE_VIEW message. First it forgets a
     * stale download: a file-missing error while the directory is mounted, or a stored ID with no
     * manager row. With no download it chooses REBOOT (completed file still on disk), MAY_DOWNLOAD
     * (offer with a new version), SHARE (offer, nothing new) or DEFAULT. With a download, the
     * status chooses the layout.
     */
    private void updateCurrentStateView(boolean download_observer) {
        DownloadManagerPro.DownloadProgress pro =
                mDownloadManagerPro.getDownloadProgress(getDownloadId());
        Log.d(TAG, "updateCurrentStateView() " + pro);
        if (pro != null && pro.getFileName() != null) {
            String path = pro.getFileName();
            String dir = path.substring(0, path.lastIndexOf(File.separator));
            // The mount check comes first, so a file that is only missing because the card is
            // unmounted is kept for later.
            if (StorageUtils.isMounted(mContext, dir)
                    && pro.isFileMissError()) {
                // file not found & download again
                resetDownloadState(true);
                // Progress is re-read with the ID that the reset has just cleared.
                pro = mDownloadManagerPro.getDownloadProgress(getDownloadId());
            }
        } else if(pro == null && getDownloadId() != -1) {
            resetDownloadState(true);
        }
        // If no branch below picks a message, for example a successful download seen by the
        // observer, this blank message is sent as it is.
        Message msg = new Message();

        if (pro == null) {
            boolean isComplete = mPreferenceHelper.getBooleanValue("downloadcompleted", false);
            String file = mPreferenceHelper.getStringValue("mNativeDownloadedFile", "");
            boolean isExist = new File(file).exists();
            Log.d(TAG, "is complete:" +isComplete + " file:" +file + " is exist:" +isExist);
            // The file must still exist. A completed flag whose file was deleted falls through to
            // the offer, share or default layouts.
            if(isComplete && isExist){
                msg = Message.obtain(mMainHandler, MessageWhat.ACTION_UPDATE_VIEW, VIEW_STATE.REBOOT.ordinal(), 0, pro);
            } else if(mDownloadInfo != null && mDownloadInfo.isHaveNewVersion()){
                initLessChangeView();
                msg = Message.obtain(mMainHandler, MessageWhat.ACTION_UPDATE_VIEW, VIEW_STATE.MAY_DOWNLOAD.ordinal(),0, mDownloadInfo);
            } else if (mDownloadInfo != null) {
                msg =
                        Message.obtain(mMainHandler,
                                MessageWhat.ACTION_UPDATE_VIEW,
                                VIEW_STATE.SHARE.ordinal(), 0, 0);
            } else {
                msg =
                        Message.obtain(mMainHandler,
                                MessageWhat.ACTION_UPDATE_VIEW,
                                VIEW_STATE.DEFAULT.ordinal(), 0, 0);
            }
        } else {
            // A paused row whose provider status is 194 or 195 still shows DOWNLOADING, per the
            // note below. Any other pause shows PAUSE with Continue; if the cause is insufficient
            // space, the storage dialog is raised as well.
            if (pro.getStatus() == DownloadManager.STATUS_PAUSED) {// paused
                int status = mDownloadManager.getStatusInContentProviderById(
                        getDownloadId());
                // 194: waiting to retry, 195: waiting for network
                if (status != 194 && status != 195) {
                    if (status == Downloads.Impl.STATUS_INSUFFICIENT_SPACE_ERROR) {// not enough storage
                        showDialog(DIALOG_SDCARD_MEMORY_NOT_ENOUGH);
                    }
                    msg =
                            Message.obtain(mMainHandler,
                                    MessageWhat.ACTION_UPDATE_VIEW,
                                    VIEW_STATE.PAUSE.ordinal(), 0, pro);
                } else {
                    msg =
                            Message.obtain(mMainHandler,
                                    MessageWhat.ACTION_UPDATE_VIEW,
                                    VIEW_STATE.DOWNLOADING.ordinal(), 0, pro);
                }
            } else if (pro.getStatus() == 8) {// successful
                // From the observer (download_observer true) no message is chosen, so only
                // explicit refreshes and the completion listener show REBOOT.
                if (!download_observer) {
                    msg =
                            Message.obtain(mMainHandler,
                                    MessageWhat.ACTION_UPDATE_VIEW,
                                    VIEW_STATE.REBOOT.ordinal(), 0, pro);
                }
            } else if (pro.getStatus() == 1
                    || pro.getStatus() == 2) {// pending or running
                if(mDownloadManager.getStatusInContentProviderById(
                        getDownloadId()) == Downloads.Impl.STATUS_INSUFFICIENT_SPACE_ERROR){
                    showDialog(DIALOG_SDCARD_MEMORY_NOT_ENOUGH);
                }
                msg =
                        Message.obtain(mMainHandler,
                                MessageWhat.ACTION_UPDATE_VIEW,
                                VIEW_STATE.DOWNLOADING.ordinal(), 0, pro);
            } else if (pro.getStatus() == DownloadManager.STATUS_FAILED) {// failed
                msg =
                        Message.obtain(mMainHandler,
                                MessageWhat.ACTION_UPDATE_VIEW,
                                VIEW_STATE.DOWNLOADING.ordinal(), 0, pro);
            }
        }
        mMainHandler.sendMessage(msg);
    }

    /**
     * Forgets the tracked download. If asked, it deletes the file, then removes the manager row,
     * ignoring any exception such as one for ID -1. It then resets every stored download key and
     * clears mJustDownloadInfo. The file name and the row are read through getDownloadId before
     * downloadid is set to -1; in the other order the file would not be found and -1 would be
     * removed instead.
     */
    private void resetDownloadState(boolean deletFile) {
        // reset download state
        String download_file = mDownloadManagerPro.getFileName(getDownloadId());
        Log.d(TAG, "resetDownloadState() " + download_file);
        if (deletFile && download_file != null && !"".equals(download_file)) {
            File file = new File(download_file);
            if (file.exists()) {
                file.delete();
            }
        }
        try {
            mDownloadManager.remove(getDownloadId());
        } catch (Exception e) {
        }
        mPreferenceHelper
                .putValue("downloadid", -1L);
        mPreferenceHelper.putValue(
                "mNativeDownloadedFile", "");
        mPreferenceHelper.putValue(
                "downloadcompleted", false);
        mPreferenceHelper.putValue(
                "download_package_type", 0);
        mPreferenceHelper.putValue(
                "download_pkg_hashcode", "");
        mPreferenceHelper.putValue(
                "pb_max", -1);
        mPreferenceHelper.putValue(
                "pb_progress", -1);
        mPreferenceHelper.putValue(
                "current_download_url", "");
        mPreferenceHelper.putValue(
                "download_version", "");
        mPreferenceHelper.putValue(
                "download_place", "");
        mPreferenceHelper.putValue(
                "download_title", "");
        mJustDownloadInfo = null;
    }

    /**
     * Must run before any ACTION_UPDATE_VIEW or ACTION_UPDATE_VERSION_TEXT message is handled,
     * because the handler uses these view fields without null checks.
     */
    private void initViews() {
        Log.d(TAG, "initViews()");
        setContentView(R.layout.main_page);
        setTitle(getString(R.string.main_title));
        mTitleTv = (TextView) findViewById(R.id.tv_title);
        mBtnCheckUpdate = (Button)findViewById(R.id.btn_check_update);
        versionMsgTv = (TextView) findViewById(R.id.version_msg);// information of current version
        mControlViewGroup = (FrameLayout) findViewById(R.id.middle_btn_view);
        btnShare = (Button) findViewById(R.id.btn_share);
        mMenumore = (ImageView) findViewById(R.id.btn_menu);
        if(!mHaveShareButton){
            btnShare.setText(R.string.check_update);
        }
        mBtnDownloadDiff = (Button) findViewById(R.id.btn_download_ota);
        mBtnReboot = (Button) findViewById(R.id.btn_reboot);
        mDownloadingViewGroup = (LinearLayout) findViewById(R.id.layout_download_progress);
        mDownload_progress_frame = (LinearLayout) findViewById(R.id.download_progress_frame);
        mDownload_progress_bar = (ProgressBar) findViewById(R.id.download_progress_bar);
        mDownload_progress_percentTv = (TextView) findViewById(R.id.tv_download_progress_percent);
        mDownload_progress_sizeTv = (TextView) findViewById(R.id.tv_download_progress_size);
        mIvCancle = (ImageView) findViewById(R.id.cancel_download);
        mIvContinue = (ImageView) findViewById(R.id.continue_download);
        mIvPause = (ImageView) findViewById(R.id.pause_download);
        mVersionMsgViewGroup = (RelativeLayout) findViewById(R.id.topLayout);
        btnShare.setOnClickListener(this);
        mBtnDownloadDiff.setOnClickListener(this);
        mBtnReboot.setOnClickListener(this);
        mIvContinue.setOnClickListener(this);
        mIvCancle.setOnClickListener(this);
        mIvPause.setOnClickListener(this);
        mVersionMsgViewGroup.setOnClickListener(this);
        mMenumore.setOnClickListener(this);
        waveAnimSurface = (SurfaceView)findViewById(R.id.wave_animation);
        waveAnimation = new WaveAnimation(waveAnimSurface, false);
    }

    /**
     * Only a paused download is resumed: directly over Wi-Fi, over mobile data only after
     * DIALOG_WIFI_OFF, and otherwise a no-network toast is shown. Any other status only refreshes
     * the layout. The Wi-Fi branch resumes the stored ID, not the id argument.
     */
    private void resumeDownload(long id) {
        Log.d(TAG, "resumeDownload()");
        if (mDownloadManagerPro.getStatusById(id) != DownloadManager.STATUS_PAUSED) {// not paused
            updateCurrentStateView(false);// update button view
        } else if (GlobalUtils.isWiFiActive(mContext)) {
            mDownloadManagerPro.resumeDownload(getDownloadId());
        } else if (GlobalUtils.isMobNetActive(mContext)) {
            showDialog(DIALOG_WIFI_OFF);
        } else {
            mMainHandler.sendEmptyMessage(MessageWhat.ACTION_NET_ERROR);// net not connected
        }
    }

    /**
     * Queues downloadInfo through Downloader and keeps the result as mJustDownloadInfo, then shows
     * PENDING. A DownloadException code selects what the user sees: 1 a network toast, 2 a
     * mobile-data dialog (OTA or full by package type), 3 the not-remounted dialog, 4 the no-space
     * dialog. An SdcardException code 1 gives the external-card dialog, and any other code the
     * unsupported dialog. On any exception mJustDownloadInfo keeps its value, and the texts are
     * refreshed in every case.
     */
    private void downloadPackage(DownloadInfo downloadInfo, boolean ignore3G) {
        Log.d(TAG, "downloadPackage()" + downloadInfo);
        Downloader downloader = new Downloader(mContext, mDownloadManagerPro);
        // With ignore3G true the Downloader is told mobile data was approved; the two 3G tip
        // dialogs pass true when they retry.
        downloader.setGrant3G(ignore3G);
        try{
            mJustDownloadInfo = downloader.downloadPackage(mMainHandler, downloadInfo);
            mMainHandler.sendMessage(Message.obtain(mMainHandler, MessageWhat.ACTION_UPDATE_VIEW,
                    VIEW_STATE.PENDING.ordinal(),0));
        }catch (DownloadException e) {
            e.printStackTrace();
            switch (e.getStatusCode()) {
                case 1:
                    mMainHandler.sendEmptyMessage(MessageWhat.ACTION_NET_ERROR);
                    break;
                case 2:// mobile network not granted
                    if (downloadInfo.isDiffPackage()) {
                        showDialog(DIALOG_3GTIP_DOWNLOAD_OTA);
                    } else {
                        showDialog(DIALOG_3GTIP_DOWNLOAD_FULL);
                    }
                    break;
                case 3:
                    showDialog(DIALOG_SDCARD_NOT_REMOUNT);
                    break;
                case 4:
                    showDialog(DIALOG_SDCARD_MEMORY_NOT_ENOUGH);
                    break;
                default:
                    break;
            }
        }catch (SdcardException e) {
            e.printStackTrace();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            switch (e.getStatusCode()) {
                case 1:
                    showDialog(DIALOG_ERROR_EXTERNAL_SDCARD_NOT_MOUNT);
                    break;
                default:
                    showDialog(DIALOG_DEFAULT);
                    break;
            }
        }
        initLessChangeView();
    }

    /**
     * Builds "done/total" with the platform's size formatter; progress 500 and max 1000, for
     * example, gives formatFileSize(500) + "/" + formatFileSize(1000). A negative progress is
     * shown as zero, and a max of 0 or less returns an empty string.
     */
    private String getDownloadBytes(int progress, int max) {
        StringBuilder sbCurrentBytes = new StringBuilder();
        {
            long totalBytes = max;
            long currentBytes = progress;
            if (totalBytes > 0) {
                if (currentBytes >= 0) {
                    sbCurrentBytes.append(Formatter.formatFileSize(mContext, currentBytes));
                } else {
                    sbCurrentBytes.append(Formatter.formatFileSize(mContext, 0));
                }

                sbCurrentBytes.append("/");
                if (totalBytes >= 0) {
                    sbCurrentBytes.append(Formatter.formatFileSize(mContext, totalBytes));
                } else {
                    sbCurrentBytes.append(Formatter.formatFileSize(mContext, 0));
                }
            }
        }
        return sbCurrentBytes.toString();
    }

    /**
     * Truncates toward zero: 999 of 1000 gives 99.9, shown as 99%. Zero or negative input on
     * either side gives 0%, and downloaded at or above total gives 100%.
     */
    public String getDownloadPercent(long downloaded, long total) {
        int progress = 0;
                if (downloaded > 0 && total > 0) {
            if (downloaded >= total) {
                progress = 100;
            }else{
                progress = (int) ((downloaded / (double) total) * 100.0);
            }
        }
        StringBuilder builder = new StringBuilder(16);
        builder.append(progress);
        builder.append("%");
        return builder.toString();
    }

    private void showDownloadProgress(int progress, int max, boolean anime) {
        String sizeText = getDownloadBytes(progress, max);
        String percentText = getDownloadPercent(progress, max);
        // setMax comes before setProgress, because ProgressBar clamps progress to the current max;
        // in the other order, a larger new value would be cut to the old max.
        mDownload_progress_bar.setMax(max);
        mDownload_progress_bar.setProgress(progress);
        mDownload_progress_percentTv.setText(percentText);
        mDownload_progress_sizeTv.setText(sizeText);
    }

    private void updateSelf(){
        Intent intent = new Intent();
        intent.setAction("com.obvitix.systeminstaller.SYSTEM_UPDATE");
        intent.putExtra("SYSTEM_UPDATE_APP_PATH", "/sdcard/Download/LewaU.apk");
        intent.putExtra("SYSTEM_PACKAGE_NAME", "com.obvitix.updater");
        mContext.startService(intent);
    }

    /**
     * -1 means no download is tracked. The ID is read from preferences on every call, so it
     * reflects resetDownloadState at once.
     */
    public long getDownloadId(){
        return mPreferenceHelper.getLongValue("downloadid", -1L);
    }

    /**
     * Returns the plain full-package label when no size string is known; otherwise it labels the
     * package as OTA or full and appends its size in parentheses. Long.parseLong throws on a size
     * string that is not a whole number.
     */
    private String getDownloadButtonText(DownloadInfo info){
        String ret = getResources().getString(R.string.download_full_package);
        if(!TextUtils.isEmpty(mDownloadInfo.getPackSize())){
            if (info.isDiffPackage()) {
                long packSize = Long.parseLong(info.getPackSize());
                String val = FileManager.formartFileSize(packSize);
                ret = getResources().getString(R.string.download_ota) + "(" + val + ")";
            }else {
                String size = FileManager.formartFileSize(Long.parseLong(info.getPackSize()));
                ret = getResources().getString(R.string.download_full_package)+"("+size+")";
            }
        }
        return ret;
    }
    private String getMbytes(String size) {
        try {
            Double value = Double.valueOf(size);
            double result = value / 1048576.0;
            DecimalFormat df = new DecimalFormat("###.00");
            size = String.valueOf(df.format(result)) + "M";
        } catch (Exception e) {
        }
        return size;
    }

    /**
     * Opens the release notes for, in order, the tracked download, a newer offer, or the running
     * build. currStatus is true when the upgrade info reports no new version or, as after a
     * check by AutoCheckReceiver, this screen has not taken the offer in mDownloadInfo.
     */
    private void directToReleaseNote() {
        LewaOSV2 vi = VersionUpgradeParserV2.getUpgradeInfo();
        // Both the server-side flag and a local offer are needed; info reporting a new version
        // while mDownloadInfo is null gives false, so the running build's notes open.
        boolean hasNewVersion = (vi != null && (vi.isHaveNewVersion())) && mDownloadInfo != null;

        String note = "";
        Intent it = new Intent(this, ReleaseNotesActivity.class);
        Bundle bdl = new Bundle();

        bdl.putBoolean("currStatus", !hasNewVersion);
        bdl.putString("note", note);
        if(mJustDownloadInfo != null){
            bdl.putString("newVersion", mJustDownloadInfo.getTitle());
            bdl.putString("token", mJustDownloadInfo.getVersion());
        }else if (hasNewVersion) {
            bdl.putString("newVersion", mDownloadInfo.getTitle());
            bdl.putString("token", mDownloadInfo.getVersion());
        } else {
            bdl.putString("newVersion", mCurrentSystemTitle);
            bdl.putString("token", mCurrentSystemVersion);
        }
        it.putExtras(bdl);
        startActivity(it);
    }


    /**
     * Verifies the downloaded file against its stored MD5 on a background thread. Then, on the UI
     * thread, it dismisses the spinner and chooses the next dialog: the backup prompt for a
     * double-clear package, the install confirmation for a normal one, or DIALOG_MD5_ERROR after
     * wiping a download that does not match. value[0] must be non-null.
     */
    class PreRebootTask extends AsyncTask<DownloadInfoExtra, Integer, Boolean>
    {
        boolean isDoubleClearPackage = false;
        @Override
        protected Boolean doInBackground(DownloadInfoExtra... value) {

            DownloadInfoExtra deInfoExtra = value[0];
            mLastDownloadInfo = deInfoExtra;
            Boolean match = LewaMD5Utils.matchMD5(deInfoExtra.getDownloadFile(), deInfoExtra.getHashCode());
            if (match) {
                //double clear package check
                if (FileManager.checkZipFileIsDoubleClearPackage(deInfoExtra.getDownloadFile().toString())) {
                    isDoubleClearPackage = true;
                }
            }
            return match;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.e(TAG,"PreRebootTask,check md5,match=" + result);
            if(mpDialog != null){
                mpDialog.dismiss();
            }
            if(result){
                if (isDoubleClearPackage) {
                    showDialog(DIALOG_BACKUP_DATA_AS_CLEAR_PACKAGE);
                }else {
                    showDialog(DIALOG_BACKUP_DATA_AS_NORMAL_PACKAGE);
                }
            }else{
                // The reset clears mJustDownloadInfo, but mLastDownloadInfo was kept in
                // doInBackground, so the retry in DIALOG_MD5_ERROR still knows which package type
                // to fetch again.
                resetDownloadState(true);
                showDialog(DIALOG_MD5_ERROR);
            }
        }
    }

}
