/*
 * Base activity that swaps the action bar for a custom title layout and exposes setters for its
 * title text, size, height, background and the visibility of its two buttons. onCreate must run
 * before any setter, since the view fields are assigned there. A tap on the left button finishes
 * the activity.
 */
package com.obvitix.updater;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BaseActivity extends Activity implements View.OnClickListener {
	public ImageView mTitleBtnLeft;
	TextView mTitle;
	LinearLayout mLl_title;
	public ImageButton mIv_right;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 显示左侧logo，设定为不显示
		getActionBar().setDisplayShowHomeEnabled(false);
		// 不显示actionbar标题
		getActionBar().setDisplayShowTitleEnabled(false);
		// 显示自定义actionbar
		getActionBar().setDisplayShowCustomEnabled(true);
		// 按照xml文件中的布局设置当前的actionbar
		getActionBar().setCustomView(R.layout.custom_title);
		// These views come from the custom_title layout set just above, so the setCustomView call
		// has to happen before these lookups.
		mTitleBtnLeft = (ImageView) findViewById(R.id.up);
		mTitleBtnLeft.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.title);
		mLl_title = (LinearLayout) findViewById(R.id.ll_title);
		mIv_right = (ImageButton) findViewById(R.id.right);
		super.onCreate(savedInstanceState);
	}

	public void setUpVisible(int visibility) {
		mTitleBtnLeft.setVisibility(visibility);
	}

	/**
	 * Overloads the String form; both forms write to the custom title view instead of the window
	 * title.
	 */
	public void setTitle(String title) {
		mTitle.setText(title);
	}

	@Override
	public void setTitle(int rid) {
		mTitle.setText(rid);
	}

	public void setTitleSize(float size) {
		// TextView.setTextSize(float) reads the value as scaled pixels (sp).
		mTitle.setTextSize(size);
	}

	public void setTitleHeight(int height) {
		// Width is MATCH_PARENT and the height is in pixels.
		mLl_title.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, height));
	}

	public void setTitleBackground(int color) {
		mLl_title.setBackgroundColor(color);
	}

	public void setRightVisible(int visibility) {
		// No click listener is attached to this button here.
		mIv_right.setVisibility(visibility);
	}

	@Override
	public void onClick(View v) {
		// Only the left button is handled; other IDs fall through with no action.
		switch (v.getId()) {
		case R.id.up:
			finish();
			break;
		default:
			break;
		}
	}
}
