/*
 * Shows backup records as a read-only list using the same row layout as the delete screen. The
 * constructor keeps only the first list from the given collection, and getView draws one row per
 * item with its time, size and one icon slot for each of five backup categories. Rows are recycled
 * through a ViewHolder stored in each view's tag.
 */
package com.obvitix.updater.restore.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvitix.updater.R;
import com.obvitix.updater.restore.domain.BackupFileItem;

import java.util.ArrayList;
import java.util.List;

public class RestoreBaseAdapter extends BaseAdapter {

	private ArrayList<BackupFileItem> backupFiles = null;

	private LayoutInflater inflater;

	public RestoreBaseAdapter(Context context,
			List<ArrayList<BackupFileItem>> mList) {
		// Only the first list is used; an empty mList makes get(0) throw
		// IndexOutOfBoundsException.
		this.backupFiles = mList.get(0);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return backupFiles.size();
	}

	@Override
	public Object getItem(int position) {
		return backupFiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it shifts when earlier items are removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		BackupFileItem item = backupFiles.get(position);

		// Inflation and view lookups happen only for new rows; recycled rows take their cached
		// holder from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.layout_backuped_record_info, null);
			holder = new ViewHolder();
			holder.tv_backup_time = (TextView) convertView
					.findViewById(R.id.backup_time);
			holder.tv_space_usage = (TextView) convertView
					.findViewById(R.id.space_usage);

			holder.llLayout = (LinearLayout) convertView
					.findViewById(R.id.record_detail_item_list);

			holder.ck_checkbox = (CheckBox) convertView
					.findViewById(R.id.ck_checkbox);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The empty string forces text joining of month and day, so month 3 and day 14 show as
		// "314" rather than a sum.
		holder.tv_backup_time.setText(item.getMonth() + "" + item.getDay()
				+ " " + item.getTime());
		holder.tv_space_usage.setText(item.getSpace_size());

		// Each category either sets its icon or clears the image, so a recycled row drops icons
		// left from the record it showed earlier.
		if (item.getSms_file() != null) {
			LinearLayout ll = (LinearLayout) holder.llLayout
					.findViewById(R.id.sms_detail);
			ImageView imageView = (ImageView) ll
					.findViewById(R.id.iv_drawable);
			imageView.setImageResource(R.drawable.item_sms);
		} else {
			LinearLayout ll = (LinearLayout) holder.llLayout
					.findViewById(R.id.sms_detail);
			ImageView imageView = (ImageView) ll
					.findViewById(R.id.iv_drawable);
			imageView.setImageBitmap(null);
		}

		if (item.getContact_file() != null) {
			LinearLayout ll = (LinearLayout) holder.llLayout
					.findViewById(R.id.contacts_detail);
			ImageView imageView = (ImageView) ll
					.findViewById(R.id.iv_drawable);
			imageView.setImageResource(R.drawable.item_contacts);
		} else {
			LinearLayout ll = (LinearLayout) holder.llLayout
					.findViewById(R.id.contacts_detail);
			ImageView imageView = (ImageView) ll
					.findViewById(R.id.iv_drawable);
			imageView.setImageBitmap(null);
		}
		if (item.getMms_file() != null) {
			LinearLayout ll = (LinearLayout) holder.llLayout
					.findViewById(R.id.mms_detail);
			ImageView imageView = (ImageView) ll
					.findViewById(R.id.iv_drawable);
			imageView.setImageResource(R.drawable.item_mms);
		} else {
			LinearLayout ll = (LinearLayout) holder.llLayout
					.findViewById(R.id.mms_detail);
			ImageView imageView = (ImageView) ll
					.findViewById(R.id.iv_drawable);
			imageView.setImageBitmap(null);
		}
		if (item.getCalllog_file() != null) {
			LinearLayout ll = (LinearLayout) holder.llLayout
					.findViewById(R.id.call_log_detail);
			ImageView imageView = (ImageView) ll
					.findViewById(R.id.iv_drawable);
			imageView.setImageResource(R.drawable.item_call_log);
		} else {
			LinearLayout ll = (LinearLayout) holder.llLayout
					.findViewById(R.id.call_log_detail);
			ImageView imageView = (ImageView) ll
					.findViewById(R.id.iv_drawable);
			imageView.setImageBitmap(null);
		}

		if (item.getApp_file() != null) {
			LinearLayout ll = (LinearLayout) holder.llLayout
					.findViewById(R.id.apps_detail);
			ImageView imageView = (ImageView) ll
					.findViewById(R.id.iv_drawable);
			imageView.setImageResource(R.drawable.item_apps);
		} else {
			LinearLayout ll = (LinearLayout) holder.llLayout
					.findViewById(R.id.apps_detail);
			ImageView imageView = (ImageView) ll
					.findViewById(R.id.iv_drawable);
			imageView.setImageBitmap(null);
		}

		return convertView;
	}

	/**
	 * Caches the row's child views so getView skips findViewById when a view is recycled.
	 */
	static class ViewHolder {
		public TextView tv_backup_time;
		public TextView tv_space_usage;
		public CheckBox ck_checkbox;
		public LinearLayout llLayout;
	}

}
