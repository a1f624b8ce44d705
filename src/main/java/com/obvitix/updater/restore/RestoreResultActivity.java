/*
 * Shows the outcome of a restore: a timestamp plus a success or failure icon and message, chosen
 * by the "is_successed" extra, which counts as failure when absent. Every way out (the single
 * button, the title bar's left button and the back key) clears all notifications and finishes
 * every activity the app tracks.
 */
package com.obvitix.updater.restore;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvitix.updater.BaseActivity;
import com.obvitix.updater.R;
import com.obvitix.updater.UpdaterApp;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RestoreResultActivity extends BaseActivity {

	// field the ui object
	private ImageView iv_icon;
	private TextView tv_date;
	private TextView tv_message;
	private Button bn_single;
	private NotificationManager mNotificationManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_normal_report_restore);
		this.setTitle(R.string.restore_report);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		initView();
		boolean is_successed = getIntent().getBooleanExtra("is_successed",
				false);
		String date = getDate();
		tv_date.setText(date);
		if (is_successed) {
			iv_icon.setImageResource(R.drawable.operation_completed_successful);
			tv_message.setText(R.string.restore_success);

		} else {
			iv_icon.setImageResource(R.drawable.root_drawable);
			tv_message.setText(R.string.restore_failed);

		}
	}

	public void initView() {
		iv_icon = (ImageView) findViewById(R.id.iv_icon);
		tv_date = (TextView) findViewById(R.id.date);
		tv_message = (TextView) findViewById(R.id.message);
		bn_single = (Button) findViewById(R.id.single_button);
		bn_single.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UpdaterApp.getInstance().finishActivities();
				mNotificationManager.cancelAll();
				finish();
			}
		});

		mTitleBtnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mNotificationManager.cancelAll();
				UpdaterApp.getInstance().finishActivities();
				finish();
			}
		});
	}

	/**
	 * Formats the current time as yyyy-MM-dd HH:mm:ss in the default time zone, building a new
	 * formatter on each call.
	 */
	public String getDate() {
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String datestr = sdf.format(date);
		return datestr;
	}

	/**
	 * Back leaves the same way as the buttons; the method returns false for every key, back
	 * included.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			mNotificationManager.cancelAll();
			UpdaterApp.getInstance().finishActivities();
			finish();
		}
		return false;
	}
}
