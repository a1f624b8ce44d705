/*
 * Shows the result report of a backup and then either keeps or discards the created files.
 * initData turns the "datas1" failure names and "datas2" success names into one-entry maps, name
 * to false or true, listing failures first. Keeping deletes invalid files via FileMangerUtil,
 * reopens BackupActivity and clears notifications. Abandoning, through the negative button, the
 * back button or the Back key, deletes the directory stored under "new_create_file" on a worker
 * thread. The handler then hides the loading view, clears notifications and finishes.
 */
package com.obvitix.updater.backup;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obvitix.updater.BaseActivity;
import com.obvitix.updater.R;
import com.obvitix.updater.backup.adapter.BackupExceptionBaseAdapter;
import com.obvitix.updater.backup.configure.Constants;
import com.obvitix.updater.backup.utils.FileMangerUtil;
import com.obvitix.updater.utils.PreferencesHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 备份过程的报告界面
 */
public class BackupExceptionActivity extends BaseActivity implements
		View.OnClickListener {

	private Button bn_save, bn_aband;
	private Button bn_cancel;
	private LinearLayout ll_loading;
	private ListView lv_details;
	private PreferencesHelper preferencesHelper;
	private NotificationManager mNotificationManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_exception_report);
		setTitle(R.string.report);
		setTitleSize(16);
		setUpVisible(View.INVISIBLE);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		initView();
		initListener();
		initData();
	}

	/**
	 * 初始化组件
	 */
	public void initView() {
		lv_details = (ListView) findViewById(R.id.details_list);
		bn_save = (Button) findViewById(R.id.positive_btn);
		bn_aband = (Button) findViewById(R.id.negative_btn);
		bn_cancel = (Button) findViewById(R.id.back_btn);
		ll_loading = (LinearLayout) findViewById(R.id.ll_loading);
		preferencesHelper = new PreferencesHelper(this,
				"config");
	}

	/**
	 * 设置监听器
	 */
	public void initListener() {
		bn_save.setOnClickListener(this);
		bn_aband.setOnClickListener(this);
		bn_cancel.setOnClickListener(this);
	}

	/**
	 * 初始化数据
	 */
	public void initData() {
		// Either extra may be missing and come back null, so each list is guarded before use; null
		// entries inside a list are skipped.
		ArrayList<String> error_list = getIntent().getStringArrayListExtra(
				"datas1");
		ArrayList<String> successful_list = getIntent().getStringArrayListExtra(
				"datas2");
		String key = "";
		Boolean value;
		// A list of single-entry maps keeps insertion order and allows the same name to appear
		// more than once.
		List<Map<String, Boolean>> datas = new ArrayList<Map<String, Boolean>>();
		if (error_list != null) {
			for (int i = 0; i < error_list.size(); i++) {
				if (error_list.get(i) != null) {
					Map<String, Boolean> map = new HashMap<String, Boolean>();
					key = error_list.get(i);
					value = false;
					map.put(key, value);
					datas.add(map);
				}
			}
		}

		if (successful_list != null) {
			for (int i = 0; i < successful_list.size(); i++) {
				if (successful_list.get(i) != null) {
					Map<String, Boolean> map = new HashMap<String, Boolean>();
					key = successful_list.get(i);
					value = true;
					map.put(key, value);
					datas.add(map);
				}
			}
		}
		// 如果成功列表为空
		if (successful_list == null || successful_list.size()==0) {
			bn_save.setVisibility(View.GONE);
			bn_aband.setVisibility(View.GONE);
			bn_cancel.setVisibility(View.VISIBLE);
		}
		BackupExceptionBaseAdapter baseAdapter = new BackupExceptionBaseAdapter(
				this, datas);
		lv_details.setAdapter(baseAdapter);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.positive_btn:
			FileMangerUtil.deleteInvaildFile();

			Intent intent = new Intent(BackupExceptionActivity.this,
					BackupActivity.class);
			startActivity(intent);
			// cancelAll clears every notification posted by this app.
			mNotificationManager.cancelAll();
			finish();
			break;
		case R.id.negative_btn:
			abandFile();
			break;
		case R.id.back_btn:
			abandFile();
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the loading view, deletes off the main thread, then lets the handler close the screen.
	 */
	public void abandFile() {
		ll_loading.setVisibility(View.VISIBLE);
		new Thread() {
			public void run() {
				String fileplace = preferencesHelper
						.getStringValue("new_create_file");
				// With no recorded path nothing is deleted, but the finish message is still sent.
				if (fileplace != null) {
					FileMangerUtil.deleteDirectory(fileplace);
				}
				Message msg = handler.obtainMessage();
				msg.what = Constants.LOADING_FINISHED;
				msg.sendToTarget();

			};
		}.start();
	}

	/**
	 * Runs on the main thread, so the view change and finish happen safely after the worker thread
	 * completes.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// 删除完成，关闭界面
			case Constants.LOADING_FINISHED:
				ll_loading.setVisibility(View.INVISIBLE);
				mNotificationManager.cancelAll();
				finish();
				break;

			default:
				break;
			}
		};
	};

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back starts abandFile instead of closing at once; the screen closes only when the
		// deletion thread reports back.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			abandFile();
		}
		return false;

	}

}
