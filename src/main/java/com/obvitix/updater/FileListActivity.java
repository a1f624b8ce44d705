/*
 * Lists update zip packages found on storage and walks the user from a tapped package to an
 * installed update. onCreate builds the empty-list hint and creates the main-thread handler, then
 * starts QueryPackagesTask, whose scan result reaches refreshListView through an ACTION_FILE_LIST
 * message. Tapping a row runs HandleFileItem on a new thread to inspect the zip. That thread
 * reports through mHandler, which picks a dialog by battery level and package kind, and the dialog
 * buttons post further messages until begin_upgrade hands the file to StorageUtils.applyUpdate.
 * Rows drawn by the adapter fill checkFileMap, which every click, delete and install path reads by
 * list position.
 */
package com.obvitix.updater;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvitix.updater.backup.BackupActivity;
import com.obvitix.updater.configure.Constants;
import com.obvitix.updater.configure.SystemConfigure;
import com.obvitix.updater.patch.zip.OtaUtils;
import com.obvitix.updater.sdcard.IZipScanFactory;
import com.obvitix.updater.sdcard.ZipScanCommon;
import com.obvitix.updater.utils.ContextUtils;
import com.obvitix.updater.utils.FileManager;
import com.obvitix.updater.utils.GlobalUtils;
import com.obvitix.updater.utils.Log;
import com.obvitix.updater.utils.PreferencesHelper;
import com.obvitix.updater.utils.StorageUtils;
import com.obvitix.updater.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FileListActivity extends BaseActivity {
    public static final String TAG = "FileListActivity";
    public static final String SUFFIX_ZIP = "ZIP";
    /**
     * Ids passed to showDialog and matched in onCreateDialog; an id with no case there gets a
     * plain, empty AlertDialog from the default branch.
     */
    public static final int DIALOG_REBOOT_UPDATE = 0x01;
    public static final int DIALOG_DELETE_FILE = 0x02;
    public static final int DIALOG_LOW_POWER_NOTI = 0x03;
    public static final int DIALOG_CHECKING = 0x04;
    public static final int DIALOG_BACKUP_DATA_AS_CLEAR_PACKAGE = 0x05;
    public static final int DIALOG_BACKUP_DATA_AS_NORMAL_PACKAGE = 0x06;
    public static final int DIALOG_FOTA_UPDATE = 0x07;
    public static final int DIALOG_LOW_BATTERY = 0x08;

    private Context mContext;

    /**
     * Packages from the last scan. It is assigned on the QueryPackagesTask background thread,
     * cleared and nulled by getFiles before a rescan, and trimmed by the delete dialog.
     */
    private ArrayList<File> mFileList;
    private FileListAdapter mListAdapter;
    /**
     * Position of the row last tapped, -1 until a tap; the install paths use it to fetch the file
     * from checkFileMap.
     */
    private int selectPos = -1;
    /**
     * Position read from the long-pressed row's tag; -1 makes the delete confirmation do nothing.
     */
    private int delFilePos = -1;
    private ListView mListView;
    private Map<Integer, Boolean> checkStatusMap = new HashMap<Integer, Boolean>();
    /**
     * Position-to-file lookup that getView fills for each row it draws whose file still exists;
     * clicks and dialogs take their file from here rather than from mFileList.
     */
    private Map<Integer, File> checkFileMap = new HashMap<Integer, File>();
    private Handler mHandler;
    private ProgressDialog mpDialog;
    private PreferencesHelper ph;
    private View emptyView;
    private Activity mActivity;
    private TextView mTextView;
    private boolean mViewAllStorage = true;
    private TextView tv_cancle;
    private TextView tv_ok;
    private View mDiliver;
    /**
     * Written by HandleFileItem before it posts its result, so the handler's choice between the
     * two backup dialogs sees the value for the package just checked.
     */
    private boolean isDoubleClearPackage = false;
    private FotaDialog fotaDialog = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getApplicationContext();
        mActivity = FileListActivity.this;
        mViewAllStorage = mContext.getResources().getBoolean(R.bool.view_all_storage);
        ph = new PreferencesHelper(this, "ph_menu");
        setContentView(R.layout.update_file_list);
        setTitle(R.string.install_from_sd);
        // The handler must exist before initListView runs, because that call starts the scan whose
        // completion is posted to mHandler.
        initHandler();

        mTextView = (TextView) findViewById(R.id.list_empty_text);
        StringBuilder emptyText = new StringBuilder();
        emptyText.append(mContext.getResources().getString(R.string.error_empty));
        // The hint says where packages are looked for: the external card when both cards are
        // supported and it is mounted, else whichever single card is supported. With neither
        // supported, the whole text is replaced by the not-supported message.
        if (SystemConfigure.supportSdcardInternal && SystemConfigure.supportSdcardExternal &&
                StorageUtils.isMounted(mContext, StorageUtils.getExternalSdcardPath(mContext))) {
            emptyText.append(mContext.getResources().getString(R.string.ex_sdcard));
        } else if (SystemConfigure.supportSdcardInternal) {
            emptyText.append(mContext.getResources().getString(R.string.in_sdcard));
        } else if (SystemConfigure.supportSdcardExternal) {
            emptyText.append(mContext.getResources().getString(R.string.ex_sdcard));
        } else {
            emptyText = new StringBuilder();
            emptyText.append(mContext.getResources().getString(R.string.dlg_not_support_ota_msg));
        }
        mTextView.setText(emptyText.toString());

        initListView();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The builder is used only for unknown ids; every known id gets a FotaDialog instead.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        FotaDialog dialog = FotaDialog. createDialog(this);
        Dialog result = dialog;
      
        mDiliver = dialog.findViewById(R.id.diliver_line);
        // Buttons close their dialog with removeDialog rather than dismiss, so the activity drops
        // the cached instance and the next showDialog with that id runs onCreateDialog again with
        // fresh listeners.
        switch (id) {
        case DIALOG_REBOOT_UPDATE:
            dialog.setTitile(R.string.dlg_reboot_update_complete_title);
            dialog.setMessage(R.string.dlg_reboot_update_complete_msg);
            dialog.setPositiveButton(R.string.ok);
            dialog.setNegativeButton(R.string.cancel);
            tv_cancle = (TextView) dialog.findViewById(R.id.btn_cancle);
            tv_ok = (TextView) dialog.findViewById(R.id.btn_ok); 
            tv_cancle.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				FileListActivity.this.removeDialog(DIALOG_REBOOT_UPDATE);
    			}
    		});  
            tv_ok.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				FileListActivity.this.removeDialog(DIALOG_REBOOT_UPDATE);
    				File file = checkFileMap.get(selectPos);
                    StorageUtils.applyUpdate(mContext, file.getAbsolutePath());
    			}
    		});
            
            dialog.show();
            break;
        // Confirmation for an ordinary package, reached after a check passes or only warns about
        // the version. The battery is read again on ok because it may have dropped while the
        // dialog was open.
        case DIALOG_BACKUP_DATA_AS_NORMAL_PACKAGE:
        	dialog.setMessage(R.string.dlg_reboot_update_complete_msg);
        	dialog.setTitile(R.string.dlg_reboot_update_complete_title);
        	dialog.setPositiveButton(R.string.ok);
            dialog.setNegativeButton(R.string.cancel);
            tv_cancle = (TextView) dialog.findViewById(R.id.btn_cancle);
            tv_ok = (TextView) dialog.findViewById(R.id.btn_ok); 
            tv_cancle.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				FileListActivity.this.removeDialog(DIALOG_BACKUP_DATA_AS_NORMAL_PACKAGE);
    			}
    		});  
            tv_ok.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				FileListActivity.this.removeDialog(DIALOG_BACKUP_DATA_AS_NORMAL_PACKAGE);
    				// Below Constants.LOW_BATT_LEVEL the low-battery dialog is shown instead of
    				// installing; at or above it, ACTION_BEGIN_UPGRADE leads to begin_upgrade.
    				if( ContextUtils.getBatteryValue(mContext)<Constants.LOW_BATT_LEVEL)
    	            {
    	                mHandler.sendEmptyMessage(MessageWhat.ACTION_FOTA_BATTERY); 
    	            }
    	            else
    	            {
    	            	mHandler.sendEmptyMessage(MessageWhat.ACTION_BEGIN_UPGRADE);
    	            }
    			}
    		});
            
            dialog.show();
        	break;
        case DIALOG_DELETE_FILE:
            dialog.setTitile(R.string.dlg_delete_all_file_title);
            dialog.setMessage(R.string.dlg_delete_all_file_msg);
            dialog.setPositiveButton(R.string.ok);
            dialog.setNegativeButton(R.string.cancel);
            tv_cancle = (TextView) dialog.findViewById(R.id.btn_cancle);
            tv_ok = (TextView) dialog.findViewById(R.id.btn_ok);
            tv_cancle.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				FileListActivity.this.removeDialog(DIALOG_DELETE_FILE);
    			}
    		});  
            tv_ok.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				FileListActivity.this.removeDialog(DIALOG_DELETE_FILE);
    				// delFilePos comes from the long-pressed row's tag; -1 leaves the list
    				// untouched.
    				if (delFilePos == -1)
                        return;
                    // The adapter was built on mFileList, so removing the file from that list and
                    // calling notifyDataSetChanged updates the rows. getView then puts map entries
                    // back for the rows it redraws.
                    File file = checkFileMap.get(delFilePos);
                    if (file.exists())
                        file.delete();
                    mFileList.remove(file);
                    checkFileMap.remove(delFilePos);
                    mListAdapter.notifyDataSetChanged();
    			}
    		});
            dialog.show();
            break;
        // Single-button notice, shown instead of the install prompts when the battery is below
        // Constants.LOW_BATT_LEVEL. The cancel view and the divider are hidden, and ok only closes
        // the dialog.
        case DIALOG_LOW_POWER_NOTI:
            dialog.setTitile(R.string.dlg_low_power_notify_title);
            dialog.setMessage(R.string.dlg_low_power_notify_msg);
            dialog.setVisibility(mDiliver);
            dialog.setPositiveButton(R.string.ok);
            tv_cancle = (TextView) dialog.findViewById(R.id.btn_cancle);
            tv_cancle.setVisibility(View.GONE);
            tv_ok = (TextView) dialog.findViewById(R.id.btn_ok); 
            tv_ok.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				FileListActivity.this.removeDialog(DIALOG_LOW_POWER_NOTI);
    			}
    		});
           
            dialog.show();
            break;
        // Reached when the user skips the backup for a package with isDoubleClearPackage set; ok
        // goes through the same battery check as the ordinary confirmation.
        case DIALOG_FOTA_UPDATE:
        	dialog.setMessage(R.string.dlg_reboot_update_complete_msg);
        	dialog.setTitile(R.string.dlg_reboot_update_complete_title);
        	dialog.setPositiveButton(R.string.ok);
            dialog.setNegativeButton(R.string.cancel);
            tv_cancle = (TextView) dialog.findViewById(R.id.btn_cancle);
            tv_ok = (TextView) dialog.findViewById(R.id.btn_ok); 
            tv_cancle.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				FileListActivity.this.removeDialog(DIALOG_FOTA_UPDATE);
    			}
    		});  
            tv_ok.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				FileListActivity.this.removeDialog(DIALOG_FOTA_UPDATE);
    				if( ContextUtils.getBatteryValue(mContext)<Constants.LOW_BATT_LEVEL)
    	            {
    	                mHandler.sendEmptyMessage(MessageWhat.ACTION_FOTA_BATTERY); 
    	            }
    	            else
    	            {
    	            	mHandler.sendEmptyMessage(MessageWhat.ACTION_BEGIN_UPGRADE);
    	            }
    			}
    		});
            
            dialog.show();
        	break;
        // Shown when the battery check on ok fails. The cancel view is hidden, so ok, which only
        // closes the dialog, is the only choice.
        case DIALOG_LOW_BATTERY:
            dialog.setMessage(R.string.fota_updater_battery_body);
            dialog.setTitile(R.string.fota_updater_battery_title);
            dialog.setPositiveButton(R.string.ok);
            
            tv_cancle = (TextView) dialog.findViewById(R.id.btn_cancle);
            tv_ok = (TextView) dialog.findViewById(R.id.btn_ok); 
            tv_cancle.setVisibility(View.GONE);
            tv_ok.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				FileListActivity.this.removeDialog(DIALOG_LOW_BATTERY);
    			}
    		});
            
        	dialog.show();
        	break;
        // For a package with isDoubleClearPackage set. The positive button opens BackupActivity;
        // the negative one skips ahead to the update confirmation via ACTION_FOTA_UPDATER.
        case DIALOG_BACKUP_DATA_AS_CLEAR_PACKAGE:
            dialog.setMessage(R.string.fota_backup_body);
            dialog.setTitile(R.string.fota_backup_title);
            dialog.setPositiveButton(R.string.bn_backup);
            dialog.setNegativeButton(R.string.fota_backup_skip);
            tv_cancle = (TextView) dialog.findViewById(R.id.btn_cancle);
            tv_ok = (TextView) dialog.findViewById(R.id.btn_ok);
            tv_cancle.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				FileListActivity.this.removeDialog(DIALOG_BACKUP_DATA_AS_CLEAR_PACKAGE);
    				mHandler.sendEmptyMessage(MessageWhat.ACTION_FOTA_UPDATER);
    			}
    		});  
            tv_ok.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				FileListActivity.this.removeDialog(DIALOG_BACKUP_DATA_AS_CLEAR_PACKAGE);
    				srartBackup();
    			}
    		});
            dialog.show();
            break;
        default:
            result = builder.create();
            break;
        }
        return result;
    }
    /**
     * Opens BackupActivity on top of this screen.
     */
    public void srartBackup() {
        Intent i = new Intent(this, BackupActivity.class);
        startActivity(i);
    }
    
    
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) { 
        boolean rtn = false; 
        switch (item.getItemId()) { 
        case android.R.id.home: 
            finish(); 
            rtn = true; 
            break; 
        default: 
            break; 
        } 
        return rtn; 
   } 

    /**
     * Drops the current list so a rescan starts empty; QueryPackagesTask assigns the new list and
     * then posts ACTION_FILE_LIST.
     */
    private void getFiles() {
        if (mFileList != null) {
            mFileList.clear();
            mFileList = null;
        }
        new QueryPackagesTask().execute();
    }

    private void initHandler() {
        // Created on the main thread in onCreate, so messages from the scan task and from the
        // HandleFileItem thread are handled there, where dialogs and views may be touched.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                // These outcomes end the flow with only a toast built from the message.
                case MessageWhat.ACTION_SDCARD_NOT_MOUNT:
                case MessageWhat.ACTION_MODEL_NOT_MATCH:
                case MessageWhat.ACTION_BACKUP_FINISH:
                case MessageWhat.ACTION_PARSER_ZIP_FAILD:
                    ToastUtils.showToast(mContext, msg);
                    break;
                case MessageWhat.ACTION_FILE_LIST:
                    // package scan finished
                    refreshListView();
                    // Attached only once the scan has reported, so the empty hint is not shown
                    // while scanning; with no adapter, or an empty one, the list displays
                    // emptyView.
                    mListView.setEmptyView(emptyView);
                    break;
                // An older package only triggers a warning. After the toast the flow continues as
                // for ACTION_SDCARD_MAY_UPDATE, except that the title button is not re-enabled
                // here, because the dismiss message posted earlier has already done that.
                case MessageWhat.ACTION_VERSION_NOT_MATCH:
                    ToastUtils.showToast(mContext, msg);
                    // Battery is checked first: below Constants.LOW_BATT_LEVEL only the notice
                    // appears, otherwise the package kind picks the backup prompt or the plain
                    // confirmation. The isFinishing checks keep dialogs off a closing activity.
                    if( ContextUtils.getBatteryValue(mContext)<Constants.LOW_BATT_LEVEL)
                    {
                        if(!mActivity.isFinishing())
                            showDialog(DIALOG_LOW_POWER_NOTI);
                    }
                    else  if (isDoubleClearPackage)
                   {
                       if(!mActivity.isFinishing())
                          showDialog(DIALOG_BACKUP_DATA_AS_CLEAR_PACKAGE);
                   }else
                       if(!mActivity.isFinishing())
                         showDialog(DIALOG_BACKUP_DATA_AS_NORMAL_PACKAGE);
                    break;
                case MessageWhat.ACTION_FOTA_UPDATER:
                    if(!mActivity.isFinishing())
                        showDialog(DIALOG_FOTA_UPDATE); 
                    break;
                case MessageWhat.ACTION_BEGIN_UPGRADE:
                    begin_upgrade();
                    break;
                case MessageWhat.ACTION_FOTA_BATTERY:
                    if(!mActivity.isFinishing())
                      showDialog(DIALOG_LOW_BATTERY);
                    break;
                case MessageWhat.ACTION_SDCARD_MAY_UPDATE:
                    // package check passed
                    if( ContextUtils.getBatteryValue(mContext)<Constants.LOW_BATT_LEVEL)
                    {
                        if(!mActivity.isFinishing())
                            showDialog(DIALOG_LOW_POWER_NOTI);
                    }
                    else  if (isDoubleClearPackage)
                   {
                       if(!mActivity.isFinishing())
                           showDialog(DIALOG_BACKUP_DATA_AS_CLEAR_PACKAGE);
                   }else
                       if(!mActivity.isFinishing())
                          showDialog(DIALOG_BACKUP_DATA_AS_NORMAL_PACKAGE);
                    mTitleBtnLeft.setEnabled(true);
                    break;
                case MessageWhat.ACTION_SHOW_CHECKING_DIALOG:
                    // package check started
                	mpDialog = new ProgressDialog(mActivity);
                    mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mpDialog.setTitle(getString(R.string.progress_check_package_title));
                    mpDialog.setMessage(getString(R.string.progress_check_package_msg));
                    mpDialog.setIndeterminate(true);
                    mpDialog.setCancelable(true);
                    mpDialog.show();
                    break;
                case MessageWhat.ACTION_DISSMISS_CHECKING_DIALOG:
                    // package check finished
                    if (mpDialog != null)
                        mpDialog.dismiss();
                    // The check is over whatever its result, so the title button works again.
                    mTitleBtnLeft.setEnabled(true);
                    break;
                }
            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void begin_upgrade() {
        // selectPos indexes checkFileMap, which getView fills, so this relies on the tapped row
        // having been drawn while its file existed.
        File file = checkFileMap.get(selectPos);
        StorageUtils.applyUpdate(mContext, file.getAbsolutePath());
    }

    /**
     * Wires tap and long-press, then starts the scan; the empty view is looked up here but
     * attached only when the scan reports.
     */
    private void initListView() {
        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setScrollbarFadingEnabled(true);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                Log.v(TAG, "Item onclick position:" + position);
                // The title button stays disabled from the tap until the check thread's dismiss
                // message re-enables it.
                mTitleBtnLeft.setEnabled(false);
                selectPos = position;
                File file = checkFileMap.get(selectPos);
                mHandler.sendEmptyMessage(MessageWhat.ACTION_SHOW_CHECKING_DIALOG);
                // Zip inspection runs off the main thread; its outcome arrives only as handler
                // messages.
                new Thread(new HandleFileItem(file.getAbsolutePath())).start();
            }
        });

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The position comes from the tag getView set on the row's inner layout, not from
                // the callback argument. Returning true consumes the long press, so no click
                // follows it.
                Integer pos = (Integer) view.findViewById(R.id.file_listitem_layout).getTag();
                boolean rtn = false;
                delFilePos = pos;
                if (delFilePos != -1) {
                    showDialog(DIALOG_DELETE_FILE);
                    rtn = true;
                }
                return rtn;
            }
        });
        emptyView = findViewById(R.id.list_empty);
        getFiles();
    }

    private void refreshListView() {
        // Each refresh builds a new adapter, but it is attached only when the scan found at least
        // one package.
        if (mListAdapter != null) {
            mListAdapter.clear();
            mListAdapter = null;
        }
        mListAdapter = new FileListAdapter(mContext, mFileList);
        if (mFileList != null && mFileList.size() != 0) {
            mListView.setAdapter(mListAdapter);
            mListView.setVisibility(View.VISIBLE);
        } 
    }

    class FileListAdapter extends ArrayAdapter<File> {

        private LayoutInflater mLayoutInflater;

        public FileListAdapter(Context context, ArrayList<File> fileList) {
            // Resource id 0 is passed because getView inflates file_list_item itself; fileList
            // becomes the adapter's backing list.
            super(context, 0, fileList);
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (fileList != null && fileList.size() > 0) {
                for (int i = 0, size = fileList.size(); i < size; i++) {
                    checkStatusMap.put(i, false);
                }
            }
        }

        class ViewHolder {
            View mParent;
            LinearLayout mListItem;
            ImageView mIcon;
            TextView mName;
            TextView mSize;
            TextView mDate;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View mView = null;
            ViewHolder mViewHolder = null;
            File mFile = getItem(position);
            // A recycled row is reused only if it carries a ViewHolder; otherwise a new row is
            // inflated and its child views are cached in its tag.
            if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
                mView = mLayoutInflater.inflate(R.layout.file_list_item, null);
                mViewHolder = new ViewHolder();
                mViewHolder.mParent = mView;
                mViewHolder.mListItem = (LinearLayout) mView.findViewById(R.id.file_listitem_layout);
                mViewHolder.mIcon = (ImageView) mView.findViewById(R.id.file_listitem_thumb);
                mViewHolder.mName = (TextView) mView.findViewById(R.id.file_name);
                mViewHolder.mSize = (TextView) mView.findViewById(R.id.file_size);
                mViewHolder.mDate = (TextView) mView.findViewById(R.id.file_date);
                mView.setTag(mViewHolder);
            } else {
                mView = convertView;
                mViewHolder = (ViewHolder) mView.getTag();
            }
            mViewHolder.mName.setText(mFile.getName());
            mViewHolder.mSize.setText(FileManager.getSize(mFile));
            mViewHolder.mDate.setText(FileManager.getLastModifyDate(mFile));
            // Position tag that the long-click listener reads back to choose the file to delete.
            mViewHolder.mListItem.setTag(position);

            // add for create listview item
            if (mFile.exists()) {
                checkFileMap.put(position, mFile);
            }
            return mView;
        }
    }

    class HandleFileItem implements Runnable {
        private String mFileName;

        public HandleFileItem(String fileName) {
            mFileName = fileName;
        }

        /**
         * Reads the package's values and the clear-package flag, always dismisses the checking
         * dialog, and then posts exactly one result message.
         */
        public void run() {
            String cpu = null;
            String version = null;
            try {
                String[] params = null;
                // A two-element result is compared as model, then version. Any other length, null,
                // or an exception leaves both null, which skips those two checks.
                params = FileManager.getParamFromZip("system/build.prop", mFileName);
                isDoubleClearPackage = FileManager.checkZipFileIsDoubleClearPackage(mFileName);
                if (params != null && params.length == 2) {
                    cpu = params[0];
                    version = params[1];
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            mHandler.sendEmptyMessage(MessageWhat.ACTION_DISSMISS_CHECKING_DIALOG);
            // Checks run in order and the first failure wins: unknown type, then a model mismatch
            // ignoring case, then an older version. Only when none fails is
            // ACTION_SDCARD_MAY_UPDATE posted.
            int types = OtaUtils.checkPackageType(mFileName);
            // 0: unknown package type
            if (types == OtaUtils.FILE_UNKNOW) {
                mHandler.sendEmptyMessage(MessageWhat.ACTION_PARSER_ZIP_FAILD);
            } else if (cpu != null && !cpu.equalsIgnoreCase(GlobalUtils.getModel())) {
                mHandler.sendEmptyMessage(MessageWhat.ACTION_MODEL_NOT_MATCH);
            } else if (version != null && (version.compareTo(GlobalUtils.getCurrentVersion())) < 0) {
                mHandler.sendEmptyMessage(MessageWhat.ACTION_VERSION_NOT_MATCH);
            } else {
                mHandler.sendEmptyMessage(MessageWhat.ACTION_SDCARD_MAY_UPDATE);
            }
        }
    }
    
    class QueryPackagesTask extends AsyncTask<Void,Void,Boolean> {

        private QueryPackagesTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The scanner class is chosen by name from the ROM user name, so a name X loads
            // com.obvitix.updater.sdcard.ZipScanX. If that class is missing or cannot be
            // instantiated, ZipScanCommon is used.
            IZipScanFactory scan = null;
            try {
                scan = (IZipScanFactory) Class.forName(
                        "com.obvitix.updater.sdcard.ZipScan" + SystemConfigure.romMeta.getRomUserName())
                        .newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            if (scan == null) {
                scan = new ZipScanCommon();
            }
            // Assigned on the background thread; the UI reads it only after onPostExecute posts
            // ACTION_FILE_LIST.
            mFileList = scan.scanZip(mContext);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // doInBackground always returns true, so every scan ends with ACTION_FILE_LIST.
            if (result) {
                mHandler.sendEmptyMessage(MessageWhat.ACTION_FILE_LIST);
            }
        }
        
    }
}
