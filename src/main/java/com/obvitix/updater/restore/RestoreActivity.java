/*
 * Lists the backup records found in the backup directory and leads either to one record's restore
 * screen or to batch deletion. Loading happens in initData, which onResume calls on every return.
 * It cleans each directory entry and reads the remainder on a worker thread, then posts the result
 * to myHandler, which fills backupFiles and installs a new RestoreBaseAdapter on the main thread.
 * backupFiles is also what the right-hand title button passes to BatchDeleteRecoderActivity as
 * "datas", and what isHaveBackupCoder checks.
 */
package com.obvitix.updater.restore;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obvitix.updater.BaseActivity;
import com.obvitix.updater.MessageWhat;
import com.obvitix.updater.R;
import com.obvitix.updater.UpdaterApp;
import com.obvitix.updater.backup.configure.Constants;
import com.obvitix.updater.backup.utils.FileMangerUtil;
import com.obvitix.updater.restore.adapter.RestoreBaseAdapter;
import com.obvitix.updater.restore.domain.BackupFileItem;
import com.obvitix.updater.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RestoreActivity extends BaseActivity {
	private LinearLayout ll_no_backup_prompt;
	private ListView lv_backup_recoder;
	private ArrayList<BackupFileItem> backupFiles;
	private RestoreBaseAdapter restoreBaseAdapter;
	/**
	 * Outer list handed to RestoreBaseAdapter; the handler keeps backupFiles as its single
	 * element.
	 */
	private List<ArrayList<BackupFileItem>> mList;
	private LinearLayout ll_loading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UpdaterApp.getInstance().addActivities(this);
		setContentView(R.layout.layout_restore_body);
		setTitle(R.string.title_restore);
		// initData is not called here because onResume, which follows onCreate, runs it; the list
		// therefore also reloads after returning from another screen.
		initView();
		initListener();
	}

	public void initView() {
		mList = new ArrayList<ArrayList<BackupFileItem>>();
		lv_backup_recoder = (ListView) findViewById(R.id.listview_backup);
		ll_no_backup_prompt = (LinearLayout) findViewById(R.id.no_backup_prompt);
		ll_loading = (LinearLayout) findViewById(R.id.ll_loading);
		// Created here so that onResume and the handler can clear it before any load has finished.
		backupFiles = new ArrayList<BackupFileItem>();
		mIv_right.setVisibility(View.VISIBLE);
	}

	public void initData() {
		final File backup_dir = new File(Constants.BACKUP_DIR);
		// A missing directory or an empty listing shows the no-backup prompt and starts no thread.
		if (!backup_dir.exists()) {
			lv_backup_recoder.setVisibility(View.INVISIBLE);
			ll_no_backup_prompt.setVisibility(View.VISIBLE);
			return;
		}
		final File[] fileList = backup_dir.listFiles();
		if (fileList.length > 0) {
			// The loading view stays visible until the handler receives one of the two messages
			// below.
			ll_loading.setVisibility(View.VISIBLE);
			ll_no_backup_prompt.setVisibility(View.INVISIBLE);
			lv_backup_recoder.setVisibility(View.VISIBLE);	
			new Thread(){
				public void run() {					
					for (int i = 0; i < fileList.length; i++) {
						FileMangerUtil.cleanUpBackupFolder(fileList[i]);						
				    }
					// Lists the directory again because the loop above runs cleanUpBackupFolder on
					// every entry first. The list shown therefore reflects what is left after that
					// pass.
					File[] fileList_new = backup_dir.listFiles();
					if(fileList_new.length!=0){
					  // Filled here and handed over, so only the main thread changes backupFiles.
					  ArrayList<BackupFileItem> loaded = new ArrayList<BackupFileItem>();
					  for (int i = 0; i < fileList_new.length; i++) {
						loaded.add(FileMangerUtil.getFileContent(fileList_new[i], RestoreActivity.this));
					  }						
				      Message msg = myHandler.obtainMessage();
				      msg.what = BACKUP_PROGREE_DISMISS;
				      msg.obj = loaded;
					  msg.sendToTarget();										
					}else{
					  // Nothing is left after the cleanup pass, so the handler shows the prompt
					  // instead of a list.
					  Message msg = myHandler.obtainMessage();
				      msg.what = BACKUP_PROGREE_DISMISSBUT_LISTISNULL;
					  msg.sendToTarget();	
					}				
				};
			}.start();
		} else {
			lv_backup_recoder.setVisibility(View.INVISIBLE);
			ll_no_backup_prompt.setVisibility(View.VISIBLE);
		}
    }

	public void initListener() {
		mIv_right.setOnClickListener(this);
		mTitleBtnLeft.setOnClickListener(this);
		lv_backup_recoder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tapped record goes to RestoreListActivity as the "backup_item" extra, which
				// that screen reads in its initData.
				BackupFileItem item = (BackupFileItem) lv_backup_recoder
						.getItemAtPosition(position);
				Intent intent = new Intent(RestoreActivity.this,
						RestoreListActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("backup_item", item);
				intent.putExtras(bundle);
				startActivity(intent);

			}
		});
	}

	/**
	 * Message codes sent by the worker thread in initData.
	 */
	final static int BACKUP_PROGREE_DISMISS = 0;
	final static int BACKUP_PROGREE_DISMISSBUT_LISTISNULL = 1;
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BACKUP_PROGREE_DISMISS:
				ll_loading.setVisibility(View.INVISIBLE);
				if(mList!=null){
				  mList.clear();
				}
				// Replaces, not appends, so a load that finishes after another adds no duplicates.
				backupFiles.clear();
				backupFiles.addAll((ArrayList<BackupFileItem>) msg.obj);
				mList.add(backupFiles);
				// A new adapter is built on every load rather than notifying the old one.
				restoreBaseAdapter = new RestoreBaseAdapter(
						RestoreActivity.this, mList);
				lv_backup_recoder.setAdapter(restoreBaseAdapter);
				break;
			case BACKUP_PROGREE_DISMISSBUT_LISTISNULL:
				ll_loading.setVisibility(View.INVISIBLE);
				lv_backup_recoder.setVisibility(View.INVISIBLE);
				ll_no_backup_prompt.setVisibility(View.VISIBLE);
				break;			
			}
		}

	};

	@Override
	protected void onResume() {
		super.onResume();
		// Clearing first drops records deleted meanwhile; the shown list is told of it.
		if (backupFiles != null) {
			backupFiles.clear();
			if (restoreBaseAdapter != null) {
				restoreBaseAdapter.notifyDataSetChanged();
			}
		}
		initData();
	}

	/**
	 * True when the last load found at least one record; the right-hand button uses it to choose
	 * between a toast and the batch delete screen.
	 */
	public boolean isHaveBackupCoder() {
		boolean isHave = false;
		if ( backupFiles.size()>0) {			
			isHave = true;			
		} else {
			isHave = false;
		}
		return isHave;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right:
		    if(!isHaveBackupCoder()){
		    	// With no records, a toast built from ACTION_NO_BACKUP_DECODER is shown instead of
		    	// opening batch delete.
		    	Message msg = new Message();
				msg.what = MessageWhat.ACTION_NO_BACKUP_DECODER;
				ToastUtils.showToast(this, msg);
				break;
		    }
			Intent intent = new Intent(this, BatchDeleteRecoderActivity.class);
			// Passes the current list, which BatchDeleteRecoderActivity reads back under the same
			// "datas" key.
			intent.putExtra("datas", backupFiles);
			startActivity(intent);
			break;
		case R.id.up:
			finish();
			break;
		}
	}
}
