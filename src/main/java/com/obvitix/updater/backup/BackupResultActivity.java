/*
 * Reports a finished backup with a success icon, a success message and the current time, and
 * records "is_have_backup" as true in the "ph_menu" preferences. The return button starts deleting
 * leftover files through FileMangerUtil.deleteInvaildFile on a worker thread, clears all
 * notifications and closes the screen without waiting for the deletion to finish.
 */
package com.obvitix.updater.backup;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvitix.updater.BaseActivity;
import com.obvitix.updater.R;
import com.obvitix.updater.backup.utils.FileMangerUtil;
import com.obvitix.updater.utils.PreferencesHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BackupResultActivity extends BaseActivity {
	private TextView tv_message;
	private TextView tv_date;
	private Button bn_return_main;

	private NotificationManager mNotificationManager;

	private PreferencesHelper preferencesHelper;
	private ImageView iv_icon;
	private LinearLayout ll_loading;
	
	private static final int LOADING_FINISHED = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_normal_report_backup);
		setTitle(R.string.report);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		initView();
		preferencesHelper = new PreferencesHelper(this,
				"ph_menu");
		String time = getDate();
		tv_date.setText(time);
		iv_icon.setImageResource(R.drawable.operation_completed_successful);
		tv_message.setText(R.string.backup_success);
		// The flag is written again each time this screen is created, marking that a backup
		// exists.
		preferencesHelper.putValue("is_have_backup", true);

	}

	public void initView() {
		iv_icon = (ImageView) findViewById(R.id.iv_icon);
		tv_date = (TextView) findViewById(R.id.date);
		tv_message = (TextView) findViewById(R.id.message);
		bn_return_main = (Button) findViewById(R.id.return_main);
		ll_loading = (LinearLayout) findViewById(R.id.ll_loading);
		
		bn_return_main.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The overlay is shown and later hidden by the handler, but finish() runs right
				// after the thread starts, so the screen may close before the deletion ends.
				ll_loading.setVisibility(View.VISIBLE);
				new Thread(){
					public void run() {
						FileMangerUtil.deleteInvaildFile();
						Message msg = handler.obtainMessage();
						msg.what = LOADING_FINISHED;
						msg.sendToTarget();
					}
				}.start();
				mNotificationManager.cancelAll();
				finish();
			}
		});
	}

	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case LOADING_FINISHED:
				ll_loading.setVisibility(View.INVISIBLE);
				break;

			default:
				break;
			}
		};
	};
	
	
	public String getDate() {
		Date now = new Date();
		// The pattern uses the default locale and a 24-hour clock, so a quarter past nine in the
		// evening shows as 21:15.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String time = dateFormat.format(now);
		return time;
	}

}
