/*
 * Lets the user choose what to back up, then hands that choice to the backup progress screen.
 * onCreate builds the views and wires the clicks. It then starts a background thread that fills
 * list_groups: the first group holds the system data items, all pre-checked, and the later groups
 * hold the user app list. The thread posts LOADING_FINISHED to mHandler, which binds the adapter
 * on the main thread. Tapping start checks free storage, stores list_groups on the application
 * object and opens BackupProcessActivity with the selected item count.
 */
package com.obvitix.updater.backup;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvitix.updater.BaseActivity;
import com.obvitix.updater.FotaDialog;
import com.obvitix.updater.R;
import com.obvitix.updater.UpdaterApp;
import com.obvitix.updater.backup.adapter.BackupExpanderAdapter;
import com.obvitix.updater.backup.configure.Constants;
import com.obvitix.updater.backup.domain.AppInfo;
import com.obvitix.updater.backup.domain.Group;
import com.obvitix.updater.backup.utils.AppUtil;
import com.obvitix.updater.backup.utils.FileMangerUtil;
import com.obvitix.updater.utils.PreferencesHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 备份界面
 * 
 */
public class BackupActivity extends BaseActivity {

	/** 检查手机内存 */
	public static final int DIALOG_CHECK_MEMORY = 0;
	private LinearLayout ll_loading;
	private ExpandableListView lv_expand_list;
	/**
	 * Static so the static changeButtonTextColor can reach it; it holds the button of whichever
	 * instance ran initView last.
	 */
	public static Button btn_start_backup;
	private TextView tv_cancle, tv_ok;
	private LinearLayout lay_sd_unmount;
	/**
	 * Written by the loader thread in initData and read on the main thread only after
	 * LOADING_FINISHED arrives, so it is complete by then.
	 */
	public ArrayList<Group> list_groups;
	private BackupExpanderAdapter backupAdapter;
	private View mDiliver;
	private UpdaterApp mUpdaterApp;


	/**
	 * Created with the activity, so handleMessage runs on the main thread; view work from the
	 * loader thread goes through here.
	 */
	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 数据加载完成
			case Constants.LOADING_FINISHED:
				ll_loading.setVisibility(View.INVISIBLE);
				// The adapter doubles as the child and group click listener, so it handles the
				// selection clicks directly.
				backupAdapter = new BackupExpanderAdapter(BackupActivity.this,
						list_groups);
				lv_expand_list.setAdapter(backupAdapter);
				lv_expand_list.setOnChildClickListener(backupAdapter);
				lv_expand_list.setOnGroupClickListener(backupAdapter);
				// Every group starts expanded so all items are visible without tapping headers.
				for (int i = 0; i < list_groups.size(); i++) {
					lv_expand_list.expandGroup(i);
				}

				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_backup_body);
		setTitle(R.string.backup);
		
		mUpdaterApp = (UpdaterApp)getApplicationContext();
		
		initView();
		initListener();
		initData();
		// Runs after initData has already started the loader thread, so loading and directory
		// creation can overlap.
		FileMangerUtil.createBackupDir();

	}

	public void initView() {
		ll_loading = (LinearLayout) findViewById(R.id.ll_loading);
		lv_expand_list = (ExpandableListView) findViewById(R.id.expand_listview);
		btn_start_backup = (Button) findViewById(R.id.btn_start_backup);
		lay_sd_unmount = (LinearLayout) findViewById(R.id.unmount_frame);
		// The button starts disabled.
		btn_start_backup.setEnabled(false);
		list_groups = new ArrayList<Group>();
	}

	public void initListener() {
		btn_start_backup.setOnClickListener(this);
		mTitleBtnLeft.setOnClickListener(this);
	}

	public void initData() {
		// The permission flags are written before loading begins.
		initPreferences();
		ll_loading.setVisibility(View.VISIBLE);
		// Reading resources and installed apps happens off the main thread; the result reaches the
		// UI only through mHandler.
		new Thread() {
			public void run() {
				// 加载系统设置
				String[] system_data_items = getResources().getStringArray(
						R.array.system_data_items);
				Drawable[] icon = AppUtil.getDrawableIcon(BackupActivity.this,
						system_data_items);
				int[] item_count = AppUtil.getItemCount(BackupActivity.this);
				List<AppInfo> systemData = AppUtil.getSystemData(
						system_data_items, icon, item_count);
				// 加载用户应用数据
				String[] groups = getResources().getStringArray(
						R.array.group_item);
				List<AppInfo> userAppInfos = AppUtil.getUserApps(BackupActivity.this);

				Group group = null;
				// Index 0 gets the system data; every other index gets the same userAppInfos list
				// object, so three titles would give two groups sharing one list.
				for (int i = 0; i < groups.length; i++) {
					group = new Group();
					group.setTitle(groups[i]);
					if (i == 0) {
						group.setAppInfos(systemData);
						group.setChecked(true);
						for (int j = 0; j < systemData.size(); j++) {
							systemData.get(j).setChecked(true);
						}
					} else {
						group.setAppInfos(userAppInfos);
					}
					list_groups.add(group);
				}

				// obtainMessage binds the message to mHandler, so sendToTarget delivers it there.
				Message msg = mHandler.obtainMessage();
				msg.what = Constants.LOADING_FINISHED;
				msg.sendToTarget();
			};
		}.start();

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Every call builds a new dialog; only DIALOG_CHECK_MEMORY configures it, and any other id
		// returns it unconfigured.
		final FotaDialog fotaDialog = FotaDialog
				.createDialog(BackupActivity.this);
		mDiliver = fotaDialog.findViewById(R.id.diliver_line);
		switch (id) {
		case DIALOG_CHECK_MEMORY:
			fotaDialog.setTitile(R.string.memory_not_enough_title);
			fotaDialog.setMessage(R.string.memory_not_enough_message);
			fotaDialog.setPositiveButton(R.string.btn_confirm);
			fotaDialog.setNegativeButton(R.string.btn_cancel);
			fotaDialog.setVisibility(mDiliver);

			tv_cancle = (TextView) fotaDialog.findViewById(R.id.btn_cancle);
			// The cancel text is hidden, leaving OK as the only choice.
			tv_cancle.setVisibility(View.GONE);
			tv_ok = (TextView) fotaDialog.findViewById(R.id.btn_ok);

			tv_ok.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// removeDialog discards the cached dialog, so the next showDialog calls
					// onCreateDialog again.
					removeDialog(DIALOG_CHECK_MEMORY);
				}
			});
			fotaDialog.show();
			break;
		default:
			break;
		}
		return fotaDialog;

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Both the up button and btn_cancle just close the screen without backing up.
		case R.id.up:
			finish();
			break;
		case R.id.btn_cancle:
			finish();
			break;
		case R.id.btn_start_backup:
			if (checkMemoryStatus()) {
				startBackup();
			}
			break;
		}
	}

	/**
	 * Returns false and shows the low-memory dialog when the chosen storage has under 20 MiB free.
	 * A value of -1 from the external query is treated as no external storage, so the internal
	 * size is checked instead. Integer division floors, so 20,971,519 bytes gives 19 and fails,
	 * while 20,971,520 gives 20 and passes.
	 */
	public boolean checkMemoryStatus() {
		boolean status = true;
		// 检查sdcard SD卡
		long availableSize = FileMangerUtil.getAvailableExternalMemorySize();
		if (availableSize == -1) {
			// 获取手机内部存储
			availableSize = FileMangerUtil.getAvailableInternalMemorySize();
			if (availableSize / (1024 * 1024) < 20) {
				status = false;
				showDialog(DIALOG_CHECK_MEMORY);

			}
		} else if (availableSize / (1024 * 1024) < 20) {
			status = false;
			showDialog(DIALOG_CHECK_MEMORY);
		}
		return status;
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// Rechecked on every resume so the list and button swap with the unmounted notice when
		// storage state changes while away.
		if (FileMangerUtil.externalMemoryAvailable()) {
			lv_expand_list.setVisibility(View.VISIBLE);
			btn_start_backup.setVisibility(View.VISIBLE);
			lay_sd_unmount.setVisibility(View.INVISIBLE);
		} else {
			lay_sd_unmount.setVisibility(View.VISIBLE);
			lv_expand_list.setVisibility(View.INVISIBLE);
			btn_start_backup.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 返回已选中总属性
	 */
	public int getBackupTotalItem() {
		// A checked item in the group whose title equals the first entry of group_item_0 adds its
		// getCount(); a checked item in any other group adds 1. Two checked system items with
		// counts 5 and 3 plus one checked app give 9.
		int item_total = 0;
		for (int i = 0; i < list_groups.size(); i++) {
			Group group = list_groups.get(i);
			for (int j = 0; j < group.getAppinforsCount(); j++) {
				AppInfo appInfo = group.getAppInfoItem(j);
				if (appInfo.isChecked()) {
					if (group
							.getTitle()
							.equals(getResources().getStringArray(
									R.array.group_item_0)[0])) {
						item_total += appInfo.getCount();
					} else {
						item_total += 1;
					}
				}
			}
		}
		return item_total;
	}

	/**
	 * 开始备份
	 */
	public void startBackup() {
		// The groups travel through the application object rather than the Intent; only the count
		// goes as an extra.
		mUpdaterApp.setGroups(list_groups);
		Intent backIntent = new Intent(BackupActivity.this,
				BackupProcessActivity.class);
		backIntent.putExtra("count", getBackupTotalItem());
		startActivity(backIntent);
		// finish removes this screen, so Back from the progress screen does not return here.
		finish();

	}

	/**
	 * 根据Button 是否可用设置文字颜色
	 */
	public static void changeButtonTextColor(boolean enabled) {
		// Uses the static button, so it affects the last-initialised instance.
		if (enabled) {
			btn_start_backup.setTextColor(btn_start_backup.getResources()
					.getColor(R.color.backup_restore_text_color));
		} else {
			btn_start_backup.setTextColor(btn_start_backup.getResources()
					.getColor(R.color.holo_gray_light_primary));
		}
	}
	/**
	 * 初始化权限
	 */
	public void initPreferences() {

			// Each load rewrites all four permission flags to 1 in the "config" preferences.
			PreferencesHelper mPreferencesHelper = new PreferencesHelper(
					BackupActivity.this, "config");

			mPreferencesHelper.putValue("sms_permission", 1);
			mPreferencesHelper.putValue("contact_permission", 1);
			mPreferencesHelper.putValue("mms_permission", 1);
			mPreferencesHelper.putValue("callog_permission", 1);
	}
}
