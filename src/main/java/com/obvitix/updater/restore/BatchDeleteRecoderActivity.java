/*
 * Lets the user pick backup records from a list and delete the chosen ones from the backup
 * directory. The records arrive as the "datas" extra and back a BatchDeleteBaseAdapter that holds
 * the same list object, so changing the items and then calling notifyDataSetChanged is how the
 * screen refreshes. The delete button opens a confirmation dialog, and its OK button starts
 * deleteBackupFile. That method's worker thread removes each checked record's folder and signals
 * the handler, which reloads the list from disk through update and closes the screen once nothing
 * is left. The select-all check box and the back button set or clear the checked flag on every
 * item.
 */
package com.obvitix.updater.restore;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvitix.updater.FotaDialog;
import com.obvitix.updater.R;
import com.obvitix.updater.backup.configure.Constants;
import com.obvitix.updater.backup.utils.FileMangerUtil;
import com.obvitix.updater.restore.adapter.BatchDeleteBaseAdapter;
import com.obvitix.updater.restore.domain.BackupFileItem;

import java.io.File;
import java.util.ArrayList;

public class BatchDeleteRecoderActivity extends Activity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private ListView lv_listview;
	/**
	 * Static so that changeButtonTextColor can reach it without an instance; it holds the button
	 * of the most recently created screen.
	 */
	public static Button bn_delete;
	private Button bn_cancle;
	private ImageButton bn_delete_back;
	private LinearLayout ll_loading;
	private BatchDeleteBaseAdapter restoreBaseAdapter;
	private ArrayList<BackupFileItem> backupFiles;
	public CheckBox ck_select_btn;

	/**
	 * Id passed to showDialog and matched in onCreateDialog.
	 */
	final static int DELETE_DIALOG = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_delete_records);
		// Views are looked up first because initListener and initData both use them.
		initview();
		initListener();
		initData();
	}

	@Override
    protected Dialog onCreateDialog(int id) {
	    FotaDialog dialog = FotaDialog.createDialog(this);
        switch (id) {
            case DELETE_DIALOG:
                dialog.setTitile(R.string.delete_notice);
                dialog.setMessage(R.string.delete_msg);
                dialog.setPositiveButton(R.string.delete_ok);

                tv_cancle = (TextView) dialog.findViewById(R.id.btn_cancle);
                tv_ok = (TextView) dialog.findViewById(R.id.btn_ok);
                tv_cancle.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                       removeDialog(DELETE_DIALOG);
                    }
                });
                tv_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeDialog(DELETE_DIALOG);
                        deleteBackupFile();
                    }
                });
            dialog.show();
            break;
            default:
            break;
        }
        return dialog;
    }
	
	private TextView tv_cancle;
	private TextView tv_ok;

	public void initview() {
		ck_select_btn = (CheckBox) findViewById(R.id.select_btn);
		lv_listview = (ListView) findViewById(R.id.listview);
		bn_delete = (Button) findViewById(R.id.delete_btn);		
		bn_cancle = (Button) findViewById(R.id.cancel_btn);
		bn_delete_back=(ImageButton) findViewById(R.id.delete_back_btn);
		ll_loading = (LinearLayout) findViewById(R.id.ll_loading);
	}

	public void initListener() {
		bn_delete.setOnClickListener(this);
		bn_cancle.setOnClickListener(this);
		bn_delete_back.setOnClickListener(this);
		ck_select_btn.setOnCheckedChangeListener(this);
	}

	@SuppressWarnings("unchecked")
	public void initData() {
		// The list comes from the "datas" extra set by RestoreActivity. The adapter is given this
		// same list, so later changes to backupFiles appear after notifyDataSetChanged.
		backupFiles = (ArrayList<BackupFileItem>) getIntent()
				.getSerializableExtra("datas");
		restoreBaseAdapter = new BatchDeleteBaseAdapter(BatchDeleteRecoderActivity.this,backupFiles);
		lv_listview.setAdapter(restoreBaseAdapter);
		lv_listview.setOnItemClickListener(restoreBaseAdapter);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.delete_back_btn:		
			// Back clears every checked flag and disables delete before closing, while Cancel
			// closes without touching the flags.
			bn_delete.setEnabled(false);
			for(int i=0;i<backupFiles.size();i++){
				backupFiles.get(i).setChecked(false);
			}
						
            if (restoreBaseAdapter != null) {
            	restoreBaseAdapter.notifyDataSetChanged();
            }
			finish();
			break;
		case R.id.delete_btn:
			// Deletion only starts from the dialog's OK button.
			showDialog(DELETE_DIALOG);			
			break;
		case R.id.cancel_btn:
			finish();
			break;
		}
	}
	
	/**
	 * Deletion runs on a worker thread. The loading view, the reload from disk into the adapter's
	 * list and the adapter are only touched again in the handler, on the main thread.
	 */
	public void deleteBackupFile(){
		ll_loading.setVisibility(View.VISIBLE);
		new Thread(){
			public void run() {
				for(int i=0;i<backupFiles.size();i++){
					BackupFileItem fileItem = backupFiles.get(i);
					if(fileItem.isChecked()){						
						// Each checked record maps to a folder named by its file name under
						// Constants.BACKUP_DIR; unchecked records are left alone.
						FileMangerUtil.deleteDirectory(Constants.BACKUP_DIR+fileItem.getFileName());	
					}			
				}
				// Sent only after the loop, so the handler's reload sees the directory after every
				// selected folder is gone.
				Message msg = handler.obtainMessage();
				msg.what = RESTORE_END;
				msg.sendToTarget();
			};		
		}.start();		
	}
	
	/**
	 * Message code for the end of deletion; it only has to be unique within this handler.
	 */
	final static int RESTORE_END = 0;
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case RESTORE_END:
				ll_loading.setVisibility(View.INVISIBLE);
				// update refills backupFiles from disk, and because the adapter holds that list,
				// the notify that follows shows the records that remain.
				update();
				restoreBaseAdapter.notifyDataSetChanged();
				// With no record left there is nothing to delete, so the screen closes.
				if(restoreBaseAdapter.getCount() == 0){
					bn_delete.setEnabled(false);
					finish();
				}
				break;
			}
		}
	};
	
	public void update(){
		// Clears the shared list, then adds one item per entry of the backup directory through
		// FileMangerUtil.getFileContent. For example, three folders left after a deletion give
		// three items.
		if(backupFiles != null){
			backupFiles.clear();
		}
		File backup_dir = new File(Constants.BACKUP_DIR);
		File[] fileList = backup_dir.listFiles();
		if (fileList.length>0) {
			for (int i = 0; i < fileList.length; i++) {				
				backupFiles.add(FileMangerUtil.getFileContent(fileList[i], BatchDeleteRecoderActivity.this));
			}
		}
	}
	
	

	@Override
	protected void onResume() {
		super.onResume();
		if (restoreBaseAdapter != null) {
			restoreBaseAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// While the adapter's isChecked flag is set, every item is marked checked and the method
		// returns early, leaving the delete button as it is.
		if (restoreBaseAdapter.isChecked) {
			for (int i = 0; i < backupFiles.size(); i++) {
				backupFiles.get(i).setChecked(true);
			}
			restoreBaseAdapter.notifyDataSetChanged();
			return;
		}
		if (isChecked == true) {			
			// Select all enables delete only when there is something to select; clearing the box
			// disables delete and unchecks every item.
			if(backupFiles.size()>0){
				bn_delete.setEnabled(true);
		    }
			for (int i = 0; i < backupFiles.size(); i++) {
				backupFiles.get(i).setChecked(true);
			}
		} else {
			bn_delete.setEnabled(false);
			for (int i = 0; i < backupFiles.size(); i++) {
				backupFiles.get(i).setChecked(false);
			}
		}
		if (restoreBaseAdapter != null) {
			restoreBaseAdapter.notifyDataSetChanged();
		}
		
	}
	
	/**
	 * Static hook for the delete button's text color: the normal color when some item is checked,
	 * gray otherwise.
	 */
	public static void changeButtonTextColor(boolean hasItemChecked){
		if(hasItemChecked){
			bn_delete.setTextColor(bn_delete.getResources().getColor(R.color.backup_restore_text_color));
		} else {
			bn_delete.setTextColor(bn_delete.getResources().getColor(R.color.holo_gray_light_primary));
		}
	}
	
}
