/*
 * Backs a list of backup records in which the user ticks rows to delete. getView fills each row
 * with the record's time, its size and up to five category icons, then hooks a per-position
 * checkbox listener that writes the tick state back into the BackupFileItem and asks for a redraw.
 * Each redraw re-runs three status checks that read every item's checked flag and update the host
 * activity's select-all button, delete button and the adapter's flag and isChecked fields. The
 * activity's delete button and colour helper are reached as static members, and ck_select_btn
 * through the cast context.
 */
package com.obvitix.updater.restore.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvitix.updater.R;
import com.obvitix.updater.restore.BatchDeleteRecoderActivity;
import com.obvitix.updater.restore.domain.BackupFileItem;

import java.util.ArrayList;
import java.util.HashMap;

public class BatchDeleteBaseAdapter extends BaseAdapter implements
		AdapterView.OnItemClickListener {

	private ArrayList<BackupFileItem> backupFiles = null;

	private LayoutInflater inflater;

	private BatchDeleteRecoderActivity deleteRecoderActivity;

	/**
	 * Becomes false when every item is checked and true when none is; partial selections leave it
	 * as it was.
	 */
	boolean flag = true;

	/**
	 * Set by checkSelectSomeCheckBoxStatus: false once all items are checked, true when some are
	 * unchecked while the select-all button is checked.
	 */
	public boolean isChecked;

	/**
	 * Keyed by list position; filled only by onItemClick, so ticks made on the checkbox itself are
	 * not recorded here.
	 */
	public HashMap<Integer, Boolean> mCheckHashMap = new HashMap<Integer, Boolean>();

	public BatchDeleteBaseAdapter(Context context,
			ArrayList<BackupFileItem> backupFiles) {
		this.backupFiles = backupFiles;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The context must be a BatchDeleteRecoderActivity, or this cast throws
		// ClassCastException; the reference is used to reach ck_select_btn.
		deleteRecoderActivity = (BatchDeleteRecoderActivity) context;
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
		// The id is just the position, so it changes when items are added or removed before a row.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		BackupFileItem item = backupFiles.get(position);

		// A row is inflated and its child views looked up only once; recycled rows reuse the
		// holder stored in the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.layout_backuped_record_info, null);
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

		// The empty string makes month and day join as text even if both are numeric, e.g. month 3
		// and day 14 give "314", not 17.
		holder.tv_backup_time.setText(item.getMonth() + "" + item.getDay()
				+ " " + item.getTime());
		holder.tv_space_usage.setText(item.getSpace_size());
		holder.ck_checkbox.setVisibility(View.VISIBLE);

		// The new listener is attached before setChecked, so when a recycled row's box changes
		// state it updates this position's item, which already holds that value, instead of the
		// row's previous item.
		holder.ck_checkbox
				.setOnCheckedChangeListener(new CheckBoxCheckListener(position));
		holder.ck_checkbox.setChecked(item.isChecked());
		// All three checks read every item on each row drawn; checkSelectSome runs last, so its
		// choice of select-all icon is the one that stays.
		checkSelectAllCheckBoxStatus();
		checkCancleAllCheckBoxStatus();
		checkSelectSomeCheckBoxStatus();

		// Each of the five categories either shows its icon or clears it, so a recycled row never
		// keeps an icon from the record it showed before.
		if (item.getSms_file() != null) {
			LinearLayout linearLayout = (LinearLayout) holder.llLayout
					.findViewById(R.id.sms_detail);
			ImageView imageView = (ImageView) linearLayout
					.findViewById(R.id.iv_drawable);
			imageView.setImageResource(R.drawable.item_sms);
		} else {
			LinearLayout linearLayout = (LinearLayout) holder.llLayout
					.findViewById(R.id.sms_detail);
			ImageView imageView = (ImageView) linearLayout
					.findViewById(R.id.iv_drawable);
			imageView.setImageBitmap(null);
		}

		if (item.getContact_file() != null) {
			LinearLayout linearLayout = (LinearLayout) holder.llLayout
					.findViewById(R.id.contacts_detail);
			ImageView imageView = (ImageView) linearLayout
					.findViewById(R.id.iv_drawable);
			imageView.setImageResource(R.drawable.item_contacts);
		} else {
			LinearLayout linearLayout = (LinearLayout) holder.llLayout
					.findViewById(R.id.contacts_detail);
			ImageView imageView = (ImageView) linearLayout
					.findViewById(R.id.iv_drawable);
			imageView.setImageBitmap(null);
		}
		if (item.getMms_file() != null) {
			LinearLayout linearLayout = (LinearLayout) holder.llLayout
					.findViewById(R.id.mms_detail);
			ImageView imageView = (ImageView) linearLayout
					.findViewById(R.id.iv_drawable);
			imageView.setImageResource(R.drawable.item_mms);
		} else {
			LinearLayout linearLayout = (LinearLayout) holder.llLayout
					.findViewById(R.id.mms_detail);
			ImageView imageView = (ImageView) linearLayout
					.findViewById(R.id.iv_drawable);
			imageView.setImageBitmap(null);
		}
		if (item.getCalllog_file() != null) {
			LinearLayout linearLayout = (LinearLayout) holder.llLayout
					.findViewById(R.id.call_log_detail);
			ImageView imageView = (ImageView) linearLayout
					.findViewById(R.id.iv_drawable);
			imageView.setImageResource(R.drawable.item_call_log);
		} else {
			LinearLayout linearLayout = (LinearLayout) holder.llLayout
					.findViewById(R.id.call_log_detail);
			ImageView imageView = (ImageView) linearLayout
					.findViewById(R.id.iv_drawable);
			imageView.setImageBitmap(null);
		}

		if (item.getApp_file() != null) {
			LinearLayout linearLayout = (LinearLayout) holder.llLayout
					.findViewById(R.id.apps_detail);
			ImageView imageView = (ImageView) linearLayout
					.findViewById(R.id.iv_drawable);
			imageView.setImageResource(R.drawable.item_apps);
		} else {
			LinearLayout linearLayout = (LinearLayout) holder.llLayout
					.findViewById(R.id.apps_detail);
			ImageView imageView = (ImageView) linearLayout
					.findViewById(R.id.iv_drawable);
			imageView.setImageBitmap(null);
		}

		return convertView;
	}

	static class ViewHolder {
		public TextView tv_backup_time;
		public TextView tv_space_usage;
		public CheckBox ck_checkbox;
		public LinearLayout llLayout;
	}

	/**
	 * Holds the position the row had when bound; getView re-attaches a fresh listener each time,
	 * so the position follows the recycled row.
	 */
	class CheckBoxCheckListener implements CompoundButton.OnCheckedChangeListener {

		private int position;

		public CheckBoxCheckListener(int position) {
			this.position = position;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
									 boolean isChecked) {
			if (isChecked) {
				backupFiles.get(position).setChecked(true);
				// Checking any one row enables the delete button at once; the button is a static
				// field of the activity.
				BatchDeleteRecoderActivity.bn_delete.setEnabled(true);
				BatchDeleteRecoderActivity.changeButtonTextColor(true);
			} else {
				// Unchecking does not disable the delete button here; the redraw below runs
				// checkCancleAllCheckBoxStatus, which disables it once no item is left checked.
				backupFiles.get(position).setChecked(false);
			}

			// Redrawing rows re-runs the status checks in getView, so the select-all and delete
			// buttons follow every tick.
			notifyDataSetChanged();
		}
	}

	/**
	 * Stops at the first unchecked item; only when every item is checked does it check the
	 * select-all button and show the deselect icon.
	 */
	private void checkSelectAllCheckBoxStatus() {
		int k = 0;
		for (k = 0; k < backupFiles.size(); k++) {
			if (!backupFiles.get(k).isChecked()) {
				return;
			}
		}
		deleteRecoderActivity.ck_select_btn.setChecked(true);
		deleteRecoderActivity.ck_select_btn
				.setButtonDrawable(R.drawable.ic_menu_select_no);
		flag = false;
	}

	/**
	 * Stops at the first checked item; when none is checked it disables delete and shows the
	 * select-all icon.
	 */
	private void checkCancleAllCheckBoxStatus() {
		int k = 0;
		for (k = 0; k < backupFiles.size(); k++) {
			if (backupFiles.get(k).isChecked()) {
				return;
			}
		}
		BatchDeleteRecoderActivity.bn_delete.setEnabled(false);
		BatchDeleteRecoderActivity.changeButtonTextColor(false);
		deleteRecoderActivity.ck_select_btn
				.setButtonDrawable(R.drawable.ic_menu_select_all);
		flag = true;
		return;
	}

	/**
	 * Counts checked items; for example 2 of 3 checked gives m = 2 < 3, so the select-all icon is
	 * shown, while 3 of 3 shows the deselect icon.
	 */
	private void checkSelectSomeCheckBoxStatus() {
		int m = 0;
		for (int j = 0; j < backupFiles.size(); j++) {
			if (backupFiles.get(j).isChecked()) {
				m++;
			}
		}
		if (m == 0) {
			deleteRecoderActivity.ck_select_btn
					.setButtonDrawable(R.drawable.ic_menu_select_all);
		}
		if (m < backupFiles.size()) {
			deleteRecoderActivity.ck_select_btn
					.setButtonDrawable(R.drawable.ic_menu_select_all);
			if (deleteRecoderActivity.ck_select_btn.isChecked()) {
				isChecked = true;
			}

		} else {
			deleteRecoderActivity.ck_select_btn
					.setButtonDrawable(R.drawable.ic_menu_select_no);

			isChecked = false;
		}

	}

	/**
	 * Lets a click anywhere on the row act like a tap on its checkbox.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.ck_checkbox);
		// Toggling fires the row's CheckBoxCheckListener, which updates the item and redraws,
		// before the map is updated below.
		checkBox.toggle();
		if (checkBox.isChecked()) {
			mCheckHashMap.put(position, true);
		} else {
			mCheckHashMap.remove(position);
		}
	}
}
