/*
 * Drives the last phase of a restore: it binds RestoreService with the expected item count and
 * listens for the service's status broadcasts. It shows their progress in a bar and a label. When
 * a broadcast reports the final step of the final task, it installs the APKs in RestoreData.apps
 * one at a time, either by a root pm install on a worker thread or through the system installer
 * screen. Each finished app posts UPDATER_CONTENT to mHandler, which moves the bar, updates the
 * service notification and advances appIndex. After the last app, or on a reported error, it opens
 * RestoreResultActivity and finishes.
 */
package com.obvitix.updater.restore;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvitix.updater.BaseActivity;
import com.obvitix.updater.FotaDialog;
import com.obvitix.updater.R;
import com.obvitix.updater.RestoreData;
import com.obvitix.updater.UpdaterApp;
import com.obvitix.updater.backup.configure.Constants;
import com.obvitix.updater.backup.domain.AppInfo;
import com.obvitix.updater.backup.domain.ProgressStatus;
import com.obvitix.updater.model.LewaOSV2;
import com.obvitix.updater.restore.service.IService;
import com.obvitix.updater.restore.service.RestoreService;
import com.obvitix.updater.utils.RootUtils;

public class RestoreProgressActivity extends BaseActivity implements
		View.OnClickListener {

	// ui the private field
	private ProgressBar pb_progressbar;
	private TextView tv_operation_desc;
	private Button bn_operate;

	/**
	 * Same values as the platform's Activity.RESULT_OK and RESULT_CANCELED, so the installer's
	 * resultCode in onActivityResult compares against them directly.
	 */
	public static final int RESULT_OK = -1;
	public static final int RESULT_CANCELED = 0;
	/**
	 * Message codes for mHandler: UPDATER_TEXT carries an app name in obj, and UPDATER_CONTENT
	 * marks one app as installed.
	 */
	public static final int UPDATER_TEXT = 0;
	public static final int UPDATER_CONTENT = 1;

	// index of the app currently being restored
	int appIndex = 0;
	private NotificationManager mNotificationManager;

	// create handler for recevicer the messages
	private Handler mHandler = new Handler() {
		// The handler is built during construction on the main thread, so it runs there; the
		// worker thread in intentActivity reaches the views only through these messages.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case UPDATER_TEXT:
				tv_operation_desc.setText(getString(R.string.restore_doing)
						+ msg.obj.toString() + "...");
				break;
			case UPDATER_CONTENT:
				// The bar shows service progress plus installed apps: with mProgressbar_progress
				// at 5 and this the second app, the bar moves to 7.
				restore_app_count++;
				pb_progressbar.setProgress(mProgressbar_progress
						+ restore_app_count);

				try {
					mService.updaterNotification(restore_app_count);
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				// While apps remain, advance and install the next one; after the last app, show
				// the success screen and send a success notification instead.
				if (appIndex < RestoreData.apps.size() - 1) {
					appIndex++;
					intentActivity();
				} else {
					Intent intent = new Intent(RestoreProgressActivity.this,
							RestoreResultActivity.class);
					intent.putExtra("is_successed", true);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					try {
						mService.sendNotification(true);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					finish();
				}
				break;
			}
		};
	};
	// private field the restore activity service
	private IService mService;
	/**
	 * Apps counted as installed so far, added to mProgressbar_progress (the last count the service
	 * reported) to place the bar.
	 */
	private int restore_app_count;
	private int mProgressbar_progress;
	/**
	 * Bar maximum from the "count" extra, 0 when absent; also passed to the service as
	 * notification_size.
	 */
	private int progressbar_max;
	private RestoreReceiver restoreReceiver;

	/**
	 * Builds the stop-restore confirmation for id 0, which cancle_restore requests; any other id
	 * returns an unconfigured dialog. The dialog is shown here as well as returned.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		FotaDialog dialog = FotaDialog.createDialog(RestoreProgressActivity.this);
		switch (id) {
		case 0:
			dialog.setTitile(R.string.cancle_restore_title);
			dialog.setMessage(R.string.cancle_restore_msg);
			dialog.setPositiveButton(R.string.btn_confirm);
			dialog.setNegativeButton(R.string.btn_cancel);

			TextView btn_cancle = (TextView) dialog.findViewById(R.id.btn_cancle);
			TextView btn_ok = (TextView) dialog.findViewById(R.id.btn_ok);
			btn_cancle.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// removeDialog drops the cached dialog, so the next showDialog(0) builds it
					// again with fresh listeners.
					removeDialog(0);
				}
			});

			btn_ok.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					removeDialog(0);
					try {
						// Not connected: no restore runs that could be stopped, so leave.
						if (mService == null) {
							finish();
						} else {
							mService.cancle();
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			});

			dialog.show();
			break;

		}
		return dialog;
	}

	// update the progresss bar and handle the service callback
	private ICallback.Stub mCallback = new ICallback.Stub() {
		@Override
		public void showProgress(int count) throws RemoteException {
			// Kept so that UPDATER_CONTENT can add installed apps on top of the service's count.
			mProgressbar_progress = count;
			pb_progressbar.setProgress(count);
		}
	};

	// create service connection to binding Service
	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Registering right after connecting lets the service push showProgress counts; if
			// registration fails it is ignored, and the bar then moves only with installs.
			mService = IService.Stub.asInterface(service);

			try {
				mService.registerCallback(mCallback);
			} catch (RemoteException e) {
			}
		}
	};

	/**
	 * BIND_AUTO_CREATE starts the service if needed; onDestroy unbinds it and unregisters the
	 * receiver, so those calls must stay paired with the ones here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_backup_restore_process);

		setTitle(R.string.restoreing);
		setUpVisible(View.INVISIBLE);

		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Must be read before initView, which sets it as the bar maximum.
		progressbar_max = getIntent().getIntExtra("count", 0);
		initView();
		initListener();

		Intent intent = new Intent();
		intent.setClass(this, RestoreService.class);
		intent.putExtra("notification_size", progressbar_max);
		bindService(intent, connection, Context.BIND_AUTO_CREATE);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.obvitix.restore.status");
		restoreReceiver = new RestoreReceiver();
		// Only this app's own service sends the status; other apps' broadcasts are refused where the
		// platform can (Android 13 and later).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(restoreReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(restoreReceiver, filter);
		}

	}

	public void initView() {
		pb_progressbar = (ProgressBar) findViewById(R.id.progress_bar);
		tv_operation_desc = (TextView) findViewById(R.id.operation_desc);
		bn_operate = (Button) findViewById(R.id.operate_button);
		pb_progressbar.setMax(progressbar_max);
		tv_operation_desc.setText(R.string.prepare_restoreing);
		bn_operate.setText(R.string.stop_restore);
	}

	public void initListener() {
		bn_operate.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.operate_button:
			cancle_restore();
			break;
		default:
			break;
		}
	}

	/**
	 * cancle restore
	 */
	public void cancle_restore() {
		showDialog(0);
	}

	/**
	 * Receives the installer's outcome on the non-root path; requestCode is not checked. OK and
	 * cancel both move on through UPDATER_CONTENT while apps remain. For the last app, OK opens
	 * the success screen, while cancel clears all notifications and finishes without a result
	 * screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		case RESULT_OK:
			if (appIndex < RestoreData.apps.size() - 1) {
				Message msg_updater_content = mHandler.obtainMessage();
				msg_updater_content.what = UPDATER_CONTENT;
				msg_updater_content.sendToTarget();

			} else {
				Intent intent = new Intent(this, RestoreResultActivity.class);
				intent.putExtra("is_successed", true);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				try {
					mService.sendNotification(true);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				finish();
			}
			break;
		case RESULT_CANCELED:

			if (appIndex < RestoreData.apps.size() - 1) {
				Message msg_updater_content = mHandler.obtainMessage();
				msg_updater_content.what = UPDATER_CONTENT;
				msg_updater_content.sendToTarget();
			} else {
				mNotificationManager.cancelAll();
				finish();
			}
			break;
		}
	}

	/**
	 * Request code passed with the installer screen.
	 */
	int restoreCode = 1;

	/**
	 * Wraps arg in single quotes and turns each quote into '\'' (close, escaped quote, reopen):
	 * a'b becomes 'a'\''b', so spaces and shell characters in the path stay literal.
	 */
	private static String shellQuote(String arg) {
		return "'" + arg.replace("'", "'\\''") + "'";
	}

	/**
	 * Installs the app at appIndex. With an empty list, size() - 1 is -1, so the first call goes
	 * straight to the success screen.
	 */
	private void intentActivity() {
		if (appIndex <= RestoreData.apps.size() - 1) {
			final AppInfo appInfo = RestoreData.apps.get(appIndex);

			// Root path: the install blocks, so it runs on a new thread and reports back through
			// mHandler; the command's result is not examined, so the app counts as done either
			// way.
			if (LewaOSV2.isB2cUser()) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						Message msg_updater_text = mHandler.obtainMessage();
						msg_updater_text.obj = appInfo.getAppname();
						msg_updater_text.what = UPDATER_TEXT;
						msg_updater_text.sendToTarget();

						RootUtils.runCommandForResult("pm install "
								+ shellQuote(appInfo.getAbsolutePath()), true);

						Message msg_updater_content = mHandler
								.obtainMessage();
						msg_updater_content.what = UPDATER_CONTENT;
						msg_updater_content.sendToTarget();
					}
				}).start();
			} else {
				Message msg_updater_text = mHandler.obtainMessage();
				msg_updater_text.obj = appInfo.getAppname();
				msg_updater_text.what = UPDATER_TEXT;
				msg_updater_text.sendToTarget();

				// Non-root path: hands a file URI to the package installer and asks for a result,
				// which arrives in onActivityResult.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(
						Uri.parse("file://" + appInfo.getAbsolutePath()),
						"application/vnd.android.package-archive");
				intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
				startActivityForResult(intent, restoreCode);
			}
		} else {
			Intent intent = new Intent(this, RestoreResultActivity.class);
			intent.putExtra("is_successed", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);

			try {
				mService.sendNotification(true);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(restoreReceiver);
		unbindService(connection);
	}

	/**
	 * Consumes the back key so the screen can only be left through the stop button or the flow's
	 * own finish; every other key returns false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return false;
	}

	/**
	 * Handles the status broadcasts registered in onCreate; the "type" extra selects the case, and
	 * a missing type (-1) is ignored.
	 */
	public class RestoreReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			int type = intent.getIntExtra("type", -1);
			switch (type) {
			case Constants.RESTORE_TASK_DOING:

				ProgressStatus status = (ProgressStatus) intent
						.getSerializableExtra("status");
				// The label changes only on the first step (count 1) of each item, not on every
				// step.
				if (status.getCurrent_task_count() == 1) {
					tv_operation_desc.setText(getString(R.string.restore_doing)
							+ " " + status.getBackup_item() + "...");
				}
				// Only the last step of the last task starts app installation, for example task 3
				// of 3 with count 4 of 4.
				if (status.getCurrent_task() == status.getTotal_task()
						&& status.getCurrent_task_count() == status
								.getCurrent_task_sum()) {
					intentActivity();
				}

				break;
			case Constants.RESTORE_TASK_ERROR:
				Intent resultIntent = new Intent(RestoreProgressActivity.this,
						RestoreResultActivity.class);
				resultIntent.putExtra("is_successed", false);
				resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				RestoreProgressActivity.this.startActivity(resultIntent);
				try {
					mService.sendNotification(false);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				RestoreProgressActivity.this.finish();
				break;
			case Constants.RESTORE_TASK_CANCLE:
				// Cancel closes every activity the app tracks, then this one.
				UpdaterApp.getInstance().finishActivities();
				RestoreProgressActivity.this.finish();
				break;
			default:
				break;
			}
		}

	}
}
