/*
 * Shows the progress of a backup run by a bound BackupService and, when the run ends, sends the
 * user to a result or exception screen. onCreate reads the expected item count from the "count"
 * extra, uses it as the progress bar maximum and passes it to the service while binding, then
 * registers a receiver for "com.obvitix.backup.status" broadcasts. The service pushes progress
 * values through the registered callback, while the broadcasts carry ProgressStatus objects that
 * drive the status text, the success and error lists and the final navigation. Cancelling goes
 * through a confirmation dialog to the service, and a later cancel broadcast deletes the partly
 * written backup folder.
 */
package com.obvitix.updater.backup;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvitix.updater.BaseActivity;
import com.obvitix.updater.FotaDialog;
import com.obvitix.updater.R;
import com.obvitix.updater.backup.configure.Constants;
import com.obvitix.updater.backup.domain.ProgressStatus;
import com.obvitix.updater.backup.service.BackupService;
import com.obvitix.updater.backup.service.IService;
import com.obvitix.updater.backup.utils.FileMangerUtil;
import com.obvitix.updater.utils.PreferencesHelper;

import java.util.ArrayList;

public class BackupProcessActivity extends BaseActivity implements
		OnClickListener {

	private LinearLayout ll_loading;
	private ProgressBar pb_progressbar;
	/**
	 * Expected number of backup items; it is 0 when the "count" extra is absent.
	 */
	private int progressbar_max;

	private TextView tv_operation_desc;

	private Button bn_cancle_backup;

	private NotificationManager mNotificationManager;
	private PreferencesHelper preferencesHelper;
	private BackupReceiver backupReceiver;

	private IService mService;
	/**
	 * Names of items that failed, sent as "datas1" to BackupExceptionActivity and emptied by
	 * clear() before the screen closes.
	 */
	private ArrayList<String> mlist_error = new ArrayList<String>();
	/**
	 * Names of items whose sub-steps all finished, sent as "datas2" beside the error list.
	 */
	private ArrayList<String> mlist_sucessful = new ArrayList<String>();

	/**
	 * Set by any error broadcast and never reset before clear(), so one failure makes the end of
	 * the run open the exception screen instead of the result screen.
	 */
	private boolean is_error = false;
	private TextView tv_cancle;
	private TextView tv_ok;
	private View mDiliver;
	public static final int DIALOG_CANCLE_BACKUP = 0;
	public static final int DIALOG_CHECK_MEMORY = 1;

	@Override
	protected Dialog onCreateDialog(int id) {
		// A new FotaDialog is built on each call, and tv_cancle and tv_ok are reassigned to the
		// buttons of the dialog built last; the dialog is shown here and also returned.
		FotaDialog dialog = FotaDialog.createDialog(this);
		mDiliver = dialog.findViewById(R.id.diliver_line);
		switch (id) {
		case DIALOG_CANCLE_BACKUP:
			dialog.setTitile(R.string.cancle_backup_title);
			dialog.setMessage(R.string.cancle_backup_msg);
			dialog.setPositiveButton(R.string.btn_confirm);
			dialog.setNegativeButton(R.string.btn_cancel);

			tv_cancle = (TextView) dialog.findViewById(R.id.btn_cancle);

			tv_ok = (TextView) dialog.findViewById(R.id.btn_ok);

			tv_cancle.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					// removeDialog drops the managed dialog, so the next showDialog runs
					// onCreateDialog again and builds fresh buttons.
					removeDialog(DIALOG_CANCLE_BACKUP);

				}
			});
			tv_ok.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					removeDialog(DIALOG_CANCLE_BACKUP);
					try {
						// Not connected: no backup runs that could be stopped, so leave.
						if (mService == null) {
							finish();
						} else {
							// The activity does not finish here; it waits for the
							// BACKUP_TASK_CANCLE broadcast, which clears notifications, deletes
							// the partial folder and then finishes.
							mService.cancle();
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			});

			dialog.show();
			break;
		// Reached when the final task failed and less than 20 MB is free; the cancel button is
		// hidden, so the only way out is the exception report.
		case DIALOG_CHECK_MEMORY:
			dialog.setTitile(R.string.memory_not_enough_title);
			dialog.setMessage(R.string.memory_not_enough_message);
			dialog.setPositiveButton(R.string.btn_confirm);
			dialog.setNegativeButton(R.string.btn_cancel);
			dialog.setVisibility(mDiliver);

			tv_cancle = (TextView) dialog.findViewById(R.id.btn_cancle);
			tv_cancle.setVisibility(View.GONE);

			tv_ok = (TextView) dialog.findViewById(R.id.btn_ok);
			tv_ok.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					removeDialog(DIALOG_CHECK_MEMORY);
					Intent intent = new Intent(BackupProcessActivity.this,
							BackupExceptionActivity.class);
					intent.putStringArrayListExtra("datas1", mlist_error);
					intent.putStringArrayListExtra("datas2", mlist_sucessful);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					clear();
					finish();
				}
			});

			dialog.show();
			break;
		}
		return dialog;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_backup_restore_process);
		setTitle(R.string.backuping);
		setUpVisible(View.INVISIBLE);
		progressbar_max = getIntent().getIntExtra("count", 0);
		initView();
		initListener();
		Intent intent = new Intent();
		intent.setClass(this, BackupService.class);
		intent.putExtra("mBackupSize", progressbar_max);
		// BIND_AUTO_CREATE starts the service if needed; mService stays null until
		// onServiceConnected runs, which is why the cancel dialog checks it.
		bindService(intent, connection, Context.BIND_AUTO_CREATE);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.obvitix.backup.status");
		backupReceiver = new BackupReceiver();
		// Only this app's own service sends the status; other apps' broadcasts are refused where the
		// platform can (Android 13 and later).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(backupReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(backupReceiver, filter);
		}
	}

	public void initView() {
		pb_progressbar = (ProgressBar) findViewById(R.id.progress_bar);
		tv_operation_desc = (TextView) findViewById(R.id.operation_desc);
		bn_cancle_backup = (Button) findViewById(R.id.operate_button);
		ll_loading = (LinearLayout) findViewById(R.id.ll_loading);
		preferencesHelper = new PreferencesHelper(this,
				"config");
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		pb_progressbar.setMax(progressbar_max);
		tv_operation_desc.setText(R.string.prepare_backuping);
		bn_cancle_backup.setText(R.string.cancle_backup);
	}

	public void initListener() {
		bn_cancle_backup.setOnClickListener(this);
	}

	/**
	 * Deletes the folder path stored under "new_create_file" in the "config" preferences on a
	 * worker thread, showing the loading overlay until the handler hides it; a missing path skips
	 * deletion but still hides the overlay.
	 */
	public void abandFile() {
		ll_loading.setVisibility(View.VISIBLE);
		new Thread() {
			public void run() {
				String fileplace = preferencesHelper
						.getStringValue("new_create_file");
				if (fileplace != null) {
					FileMangerUtil.deleteDirectory(fileplace);
				}
				// The message goes to the handler, which was created with the activity on the main
				// thread, so the overlay is hidden on the UI thread rather than the worker.
				Message msg = handler.obtainMessage();
				msg.what = Constants.LOADING_FINISHED;
				msg.sendToTarget();
			};
		}.start();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constants.LOADING_FINISHED:
				ll_loading.setVisibility(View.INVISIBLE);
				break;
			}
		}
	};

	/**
	 * Each value the service reports becomes the bar's progress directly, so it is counted against
	 * progressbar_max; ProgressBar clamps values above the max.
	 */
	private ICallback.Stub mCallback = new ICallback.Stub() {

		@Override
		public void showProgress(int status) throws RemoteException {

			pb_progressbar.setProgress(status);
		}

	};

	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {

			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			mService = IService.Stub.asInterface(service);
			try {
				// A failed registration is ignored; the bar then stays still while broadcasts keep
				// updating the text and lists.
				mService.registerCallback(mCallback);
			} catch (RemoteException e) {
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.operate_button:
			cancle_backup();
			break;
		}
	}

	public void cancle_backup() {
		showDialog(DIALOG_CANCLE_BACKUP);
	}

	public class BackupReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int operate = intent.getIntExtra("type", -1);
			switch (operate) {
			case Constants.BACKUP_TASK_DOING:
				ProgressStatus status = (ProgressStatus) intent
						.getSerializableExtra("status");

				// The text changes only on the first sub-step of each item, so it names the item
				// as it starts.
				if (status.getCurrent_task_count() == 1) {
					tv_operation_desc.setText(getString(R.string.backup_doing)
							+ " " + status.getBackup_item() + "...");
				}
				// An item counts as successful once its last sub-step arrives, for example count 3
				// of sum 3; a sum of 0 never adds it.
				if (status.getCurrent_task_sum() > 0
						&& status.getCurrent_task_count() == status
								.getCurrent_task_sum()) {
					mlist_sucessful.add(status.getBackup_item());
				}
				// The whole run ends when the last task reaches its last sub-step, for example
				// task 5 of 5 with sub-step 4 of 4; the error flag picks the target screen.
				if (status.getCurrent_task() == status.getTotal_task()
						&& status.getCurrent_task_count() == status
								.getCurrent_task_sum() && is_error == false) {
					Intent i = new Intent(BackupProcessActivity.this,
							BackupResultActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
					clear();
					finish();
				}
				if (status.getCurrent_task() == status.getTotal_task()
						&& status.getCurrent_task_count() == status
								.getCurrent_task_sum() && is_error == true) {
					Intent i = new Intent(BackupProcessActivity.this,
							BackupExceptionActivity.class);
					i.putStringArrayListExtra("datas1", mlist_error);
					i.putStringArrayListExtra("datas2", mlist_sucessful);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
					clear();
					finish();
				}

				break;
			case Constants.BACKUP_TASK_ERROR:
				is_error = true;
				ProgressStatus erroStatus = (ProgressStatus) intent
						.getSerializableExtra("erroe_status");

				// An error without an item name still sets is_error but adds nothing to the list.
				if (erroStatus.getBackup_item() != null)
					mlist_error.add(erroStatus.getBackup_item());
				
				// An error on the final task ends the run; with less than 20 MB free, the memory
				// dialog comes before the exception report.
				if (erroStatus.getCurrent_task() == erroStatus.getTotal_task()) {
					if (!checkMemoryStatus()) {
						showDialog(DIALOG_CHECK_MEMORY);
					} else {
						Intent i = new Intent(BackupProcessActivity.this,
								BackupExceptionActivity.class);
						i.putStringArrayListExtra("datas1", mlist_error);
						i.putStringArrayListExtra("datas2", mlist_sucessful);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
						clear();
						finish();
					}
				}

				break;

			case Constants.BACKUP_TASK_CANCLE:
				// Notifications are cleared before the folder is deleted; finish() follows at once
				// and the deletion thread keeps running.
				mNotificationManager.cancelAll();
				abandFile();
				finish();
				break;
			}

		}
	}

	public void clear() {
		mlist_error.clear();
		mlist_sucessful.clear();
		is_error = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registration and binding done in onCreate; the callback registered with the
		// service is not unregistered here.
		unregisterReceiver(backupReceiver);
		unbindService(connection);
	}

	// At least 20 MB must be free on external storage, or internal storage if there is none.
	public boolean checkMemoryStatus() {
		boolean flag = true;
		long externalFree = FileMangerUtil.getAvailableExternalMemorySize();
		if (externalFree == -1) {
			long internalFree = FileMangerUtil.getAvailableInternalMemorySize();
			// Integer division rounds down to whole megabytes, so 20.9 MB passes as 20 while 19.9
			// MB fails as 19; an external result of -1 makes internal storage decide.
			if (internalFree / (1024 * 1024) < 20) {
				flag = false;
			}
		} else {
			if (externalFree / (1024 * 1024) < 20)
				flag = false;
		}
		return flag;
	}

	// The back key is swallowed while the backup runs.
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Other keys return false and skip the default handling in super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return true;
		else
			return false;
	}
}
