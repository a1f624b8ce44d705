/*
 * Shows the contents of one backup record as expandable groups of restorable items, then starts
 * the restore of the items left checked. initData reads the record from the "backup_item" extra,
 * builds parallel arrays of names, icons and paths for the system data it holds, and picks group
 * titles by which kinds of data exist. A worker thread then builds list_groups and posts
 * RESTORE_LIST_SUCCESS, whose handler installs a RestoreExpanderAdapter and expands every group.
 * startRestore records the checked items in RestoreData, stores the groups in the application
 * object and opens the progress screen with the total item count.
 */
package com.obvitix.updater.restore;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.obvitix.updater.BaseActivity;
import com.obvitix.updater.R;
import com.obvitix.updater.RestoreData;
import com.obvitix.updater.UpdaterApp;
import com.obvitix.updater.backup.domain.AppInfo;
import com.obvitix.updater.backup.domain.Group;
import com.obvitix.updater.backup.utils.AppUtil;
import com.obvitix.updater.backup.utils.FileMangerUtil;
import com.obvitix.updater.restore.adapter.RestoreExpanderAdapter;
import com.obvitix.updater.restore.domain.BackupFileItem;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class RestoreListActivity extends BaseActivity {
	private ExpandableListView lv_expand_list;
	private RestoreExpanderAdapter restoreAdapter;
	private List<ArrayList<Group>> mList;
	/**
	 * Static so that changeButtonTextColor can reach it; it holds the button of the most recently
	 * created screen.
	 */
	public static Button btn_start_restore;
	public ArrayList<Group> list_groups;
	private LinearLayout ll_loading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_restore_body_expandlist);
		setTitle(R.string.title_restore);
		initView();
		initListener();
		initData();
	}

	public void initView() {
		mList = new ArrayList<ArrayList<Group>>();
		ll_loading = (LinearLayout) findViewById(R.id.ll_loading);
		lv_expand_list = (ExpandableListView) findViewById(R.id.expand_listview);
		btn_start_restore = (Button) findViewById(R.id.btn_start_restore);
		btn_start_restore.setEnabled(false);
		list_groups = new ArrayList<Group>();
	}

	public void initListener() {
		btn_start_restore.setOnClickListener(this);
		mTitleBtnLeft.setOnClickListener(this);
		
	}

	public void initData() {
		ll_loading.setVisibility(View.VISIBLE);
		BackupFileItem item = (BackupFileItem) getIntent()
				.getSerializableExtra("backup_item");
		final File appFile = item.getApp_file();
		File smsFile = item.getSms_file();
		File mmsFile = item.getMms_file();
		File calllogFile = item.getCalllog_file();
		File contactFile = item.getContact_file();
		// The names, icons and paths arrays share one order, sms, contact, call log, mms, with
		// absent kinds skipped, so index i in each describes the same entry.
		final String[] systemDatas = getSystemData(smsFile, contactFile,
				mmsFile, calllogFile);
		Drawable[] icon = getSystemDataIcon(smsFile, contactFile, mmsFile,
				calllogFile);
		String[] place = getSystemDataPlace(smsFile, contactFile, mmsFile,
				calllogFile);
		// Per-entry item counts, looked up by this record's file name and the entry names just
		// built.
		int[] itemcount = FileMangerUtil.getBackupItemCount(item.getFileName(),
				systemDatas);
		final List<AppInfo> systemData = AppUtil.getSystemData(systemDatas,
				icon, place, itemcount);
		String[] groupTitles = null;
		// getGroup returns 0 when only system data exists, 1 when only apps exist and 2 when both
		// do. A result of -1 also falls through to the full group_item titles.
		if (getGroup(smsFile, contactFile, mmsFile, calllogFile, appFile) == 0) {
			groupTitles = getResources().getStringArray(R.array.group_item_0);
		} else if (getGroup(smsFile, contactFile, mmsFile, calllogFile, appFile) == 1) {
			groupTitles = getResources().getStringArray(R.array.group_item_1);
		} else {
			groupTitles = getResources().getStringArray(R.array.group_item);
		}
		final String[] gTitles = groupTitles;
		new Thread() {
			public void run() {
				for (int i = 0; i < gTitles.length; i++) {
					Group group = new Group();
					group.setTitle(gTitles[i]);
					// The title equal to the first entry of group_item_0 marks the system data
					// group, which starts with the group and all its entries checked. Any other
					// title gets the user apps read from appFile.
					if (getResources().getStringArray(R.array.group_item_0)[0]
							.equals(gTitles[i])) {
						group.setAppInfos(systemData);						
						group.setChecked(true);
						for (int j = 0; j < systemData.size(); j++) {
							systemData.get(j).setChecked(true);
						}
					} else {
						List<AppInfo> userAppInfos = AppUtil.getUserApps(
								RestoreListActivity.this, appFile);
						group.setAppInfos(userAppInfos);
					}
					list_groups.add(group);
				}
				// Posted only after every group is added, so the handler sees a complete
				// list_groups.
				Message msg = mHandler.obtainMessage();
				msg.what = RESTORE_LIST_SUCCESS;
				msg.sendToTarget();
			}
		}.start();
	}

	/**
	 * For example, sms and contact files with no app file return 0, an app file alone returns 1,
	 * and no file at all returns -1.
	 */
	public int getGroup(File smsFile, File contactFile, File mmsFile,
			File calllogFile, File appFile) {
		if (smsFile != null || contactFile != null
				|| mmsFile != null || calllogFile != null) {
			if (appFile != null) {
				return 2;
			} else {
				return 0;
			}
		} else {
			if (smsFile == null && contactFile == null
					&& mmsFile == null && calllogFile == null && appFile != null) {
				return 1;
			} else {
				return -1;
			}
		}
	}

	/**
	 * Builds one dash-joined string and splits it, adding a dash only when a later kind is present
	 * so that no empty name appears between entries. For example, contact and call log files alone
	 * give their two strings joined by one dash, which splits into two names.
	 */
	public String[] getSystemData(File smsFile, File contactFile, File mmsFile,
			File calllogFile) {
		StringBuilder sb = new StringBuilder();
		if (smsFile != null) {
			sb.append(getString(R.string.sms));
		    if (contactFile != null || mmsFile != null || calllogFile != null) {
			    sb.append("-");
		    }
	    }
	    if (contactFile != null) {
		    sb.append(getString(R.string.contact));
		    if (mmsFile != null || calllogFile != null) {
		        sb.append("-");
		    }
	    }
    	if (calllogFile != null) {
		    sb.append(getString(R.string.call_log));
		    if(mmsFile != null){
		    	sb.append("-");
		    }
	    }
	    if(mmsFile != null){
		    sb.append(getString(R.string.mms));
		}

		return sb.toString().split("-");
	}

	public String[] getSystemDataPlace(File smsFile, File contactFile,
			File mmsFile, File calllogFile) {
		// index advances only when a later kind is present, so filled slots run contiguously from
		// 0. For example, contact and mms files fill place[0] and place[1] and leave the last two
		// slots null.
		int index = 0;
		String[] place = new String[4];
		if (smsFile != null) {
			// The sms path is the first .db file inside the sms directory and the call log path is
			// the first entry of its listing, while contact and mms use the file's own path.
			File[] listFiles = smsFile.listFiles(new DataBaseFilter());
			place[index] = listFiles[0].getAbsolutePath();
			if (contactFile != null || mmsFile != null || calllogFile != null) {
				index++;
			}
		}
		if (contactFile != null) {
			place[index] = contactFile.getAbsolutePath();
			if (mmsFile != null || calllogFile != null) {
				index++;
			}
		}
		if (calllogFile != null) {
			place[index] = calllogFile.listFiles()[0].getAbsolutePath();
			if (mmsFile != null) {
				index++;
			}
		}
		if (mmsFile != null) {
			place[index] = mmsFile.getAbsolutePath();
		}

		return place;
	}

	/**
	 * Accepts names ending in .db; used to locate the sms database.
	 */
	public class DataBaseFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String filename) {
			return filename.endsWith(".db");
		}
	}

	/**
	 * True only when AppUtil returns a system icon for all four kinds, 0 to 3.
	 */
	public boolean isCanGetSystemIcon() {
		for (int i = 0; i < 4; i++) {
			if (AppUtil.getSystemIcon(i, this) == null) {
				return false;
			}
		}
		return true;
	}

	public Drawable[] getSystemDataIcon(File smsFile, File contactFile,
			File mmsFile, File calllogFile) {
		// Checked once, so the icons come either all from the system or all from the defaults,
		// never a mix.
		boolean useSystemIcons = isCanGetSystemIcon();
		Drawable[] icon = new Drawable[4];
		// Slots fill in the same compacted order as getSystemDataPlace, using kind number 0 for
		// sms, 1 for contact, 2 for call log and 3 for mms.
		int index = 0;
		if (smsFile != null) {
			if (useSystemIcons) {
				icon[index] = AppUtil.getSystemIcon(0, this);
			} else {
				icon[index] = AppUtil.getDefaultIcon(0, this);
			}
			if (contactFile != null || mmsFile != null || calllogFile != null) {
				index++;
			}
		}
		if (contactFile != null) {
			if (useSystemIcons) {
				icon[index] = AppUtil.getSystemIcon(1, this);
			} else {
				icon[index] = AppUtil.getDefaultIcon(1, this);
			}

			if (mmsFile != null || calllogFile != null) {
				index++;
			}
		}
		if (calllogFile != null) {
			if (useSystemIcons) {
				icon[index] = AppUtil.getSystemIcon(2, this);
			} else {
				icon[index] = AppUtil.getDefaultIcon(2, this);
			}
			if (mmsFile != null) {
				index++;
			}
		}
		if (mmsFile != null) {
			if (useSystemIcons) {
				icon[index] = AppUtil.getSystemIcon(3, this);
			} else {
				icon[index] = AppUtil.getDefaultIcon(3, this);
			}
		}
		return icon;
	}

	/**
	 * Message code posted by the worker thread in initData.
	 */
	private final static int RESTORE_LIST_SUCCESS = 117;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RESTORE_LIST_SUCCESS:
				ll_loading.setVisibility(View.INVISIBLE);
				if (mList != null)
				mList.clear();
				// mList holds list_groups as its only element, which is the shape
				// RestoreExpanderAdapter is given.
				mList.add(list_groups);				
				restoreAdapter = new RestoreExpanderAdapter(
						RestoreListActivity.this, mList);
				lv_expand_list.setAdapter(restoreAdapter);
				// The adapter handles both child clicks and group clicks itself.
				lv_expand_list.setOnChildClickListener(restoreAdapter);
				lv_expand_list.setOnGroupClickListener(restoreAdapter);
				// Every group is expanded once the adapter is set.
				for (int i = 0; i < list_groups.size(); i++) {
					lv_expand_list.expandGroup(i);
				}

				break;

			}
		}
	};

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_start_restore:
			startRestore();
			break;
		case R.id.up:
			finish();
			break;
		}
	}

	/**
	 * Each checked entry of the system data group adds its own record count, and any other checked
	 * entry adds one. For example, checked sms with 120 messages, contacts with 30 and two checked
	 * apps give 152.
	 */
	public int getTotal() {
		int total=0;
		for (int i = 0; i < list_groups.size(); i++) {
			Group group = list_groups.get(i);
			for (int j=0; j<group.getAppinforsCount(); j++) {
				AppInfo appInfo = group.getAppInfoItem(j);
				if(appInfo.isChecked()){
					if(group.getTitle().equals(getResources().getStringArray(R.array.group_item_0)[0])){
						total += appInfo.getCount();
					} else {
						total += 1;
					}					
				}				
			}		
		}
		return total;
	}

	
	/**
	 * RestoreData.apps is rebuilt from scratch and holds only checked entries for which
	 * RestoreData.restore returned non-null. The groups go to the application object, and the
	 * total goes to RestoreProgressActivity as "count".
	 */
	public void startRestore() {
		RestoreData.apps.clear();
		for (int i = 0; i < list_groups.size(); i++) {
			Group group = list_groups.get(i);			
			// Iterates over a copy of the group's list rather than the list itself.
			ArrayList<AppInfo> arrayList = new ArrayList<AppInfo>(group.getAppInfos());			
			for (int j=0; j<arrayList.size(); j++) {
				AppInfo appInfo = arrayList.get(j);
				if(appInfo.isChecked()){
					if(RestoreData.restore(RestoreListActivity.this, appInfo.getPackname(),appInfo.getAppname()) != null){
						RestoreData.apps.add(appInfo);
					}
				}				
			}	
		}
		UpdaterApp myApplication = (UpdaterApp) getApplicationContext();
		myApplication.setRestoreGroups(list_groups);

		Intent restoreIntent = new Intent(this, RestoreProgressActivity.class);
		restoreIntent.putExtra("count", getTotal());		
		startActivity(restoreIntent);
		// Closing after the launch means back from the progress screen does not return here.
		finish();
	}
	
	/**
	 * Static hook for the start button's text color: the normal color when enabled is true, gray
	 * otherwise.
	 */
	public static void changeButtonTextColor(boolean enabled){
		if(enabled){
			btn_start_restore.setTextColor(btn_start_restore.getResources().getColor(R.color.backup_restore_text_color));
		} else {
			btn_start_restore.setTextColor(btn_start_restore.getResources().getColor(R.color.holo_gray_light_primary));
		}
	}
	

}
