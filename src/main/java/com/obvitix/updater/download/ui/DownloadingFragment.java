/*
 * Shows pending, running and paused downloads in a list with multi-select deletion, pause-all and
 * resume-all menu items, and a click that opens the app named by tags on each row. onCreateView
 * queries one cursor through DownloadManager and hands it to a DownloadAdapter. A DataSetObserver,
 * registered between onResume and onPause, reruns isShowEmpty whenever that cursor changes;
 * isShowEmpty switches between list and empty view and prunes the selection. Selected ids live in
 * mSelectedIds, filled through the ItemSelecter callbacks and cleared when the action mode ends or
 * a deletion is confirmed. The adapter and the current action mode sit in static fields, so the
 * static helpers notifyDataSetChanged and finishActionMode reach the most recently set ones.
 */
package com.obvitix.updater.download.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ActionMode;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvitix.updater.R;
import com.obvitix.updater.download.DownloadManager;
import com.obvitix.updater.download.provider.Downloads;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements ItemSelecter so the adapter, which is given this fragment, can read and change the
 * selection.
 */
public class DownloadingFragment extends Fragment implements ItemSelecter{
    public static final String TAG = "DownloadingFragment";
    private ListView mListView;
    private View mEmptyView;
    /**
     * Static so notifyDataSetChanged can reach it without an instance; each onCreateView with a
     * non-null cursor replaces it.
     */
    private static DownloadAdapter mAdapter;
    /**
     * Single cursor shared by the adapter, the click handler and openDownloadingTheme; its current
     * row is moved on each item click.
     */
    private Cursor mDateSortedCursor;
    private Context mContext;
    private Activity mActivity;
    private PackageManager mPackageManager;
    /**
     * Used as a set: each key maps to itself. Holds download ids, not list positions.
     */
    private Map<Long, Long> mSelectedIds; // selected download ids

    /**
     * Column indexes into mDateSortedCursor, resolved once in onCreateView; they keep their
     * default of 0 when the query returned null.
     */
    private int mLocalUriColumnId;
    private int mMediaTypeColumnId;
    private int mIdColumnId;

    /**
     * Broadcast action sent to a com.obvitix. package that has no dedicated branch in
     * processSpecialPackage.
     */
    private static final String ACTION_CLICK_DOWNLOADING_ITEM = "com.android.providers.downloads.ui.action.CLICK_DOWNLOADING_ITEM";
    private static final String EXTRAS_CLICK_DOWNLOADING_ITEM = "extras";

    private LinearLayout mDeleteLayout;
    private ImageView mDelete;

    /**
     * Static so finishActionMode can end it; set in onCreateActionMode and nulled in
     * onDestroyActionMode.
     */
    private static ActionMode mActionMode;
    private ModeCallback mModeCallback;

    /**
     * Format string for the action mode title, loaded after the views are built;
     * setActionModeTitle fills the selected count into it.
     */
    private String mSelectedCountFormat = null;
    private DownloadManager mDownloadManager;

    private MyDataSetObserver mDataSetObserver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mContext = getActivity().getApplicationContext();
        mActivity = getActivity();
        mPackageManager = mContext.getPackageManager();
        mDataSetObserver = new MyDataSetObserver();
        mSelectedIds = new HashMap<Long, Long>();
        
        mDownloadManager = new DownloadManager(mContext.getContentResolver(),
				"com.obvitix.updater");
        mDownloadManager
				.setAccessAllDownloads(true);

		// pending | running | paused
		DownloadManager.Query baseQuery = new DownloadManager.Query().setFilterByStatus(7)
				.setOnlyIncludeVisibleInDownloadsUi(true);

		// Can be null; then no new adapter is made, the column indexes stay unset and isShowEmpty
		// shows the empty view.
		mDateSortedCursor = mDownloadManager.query(baseQuery);
        if (mDateSortedCursor != null) {
            mAdapter = new DownloadAdapter(this, mActivity, mDateSortedCursor);
            mAdapter.setActivity(mActivity);

            final Display display = getActivity().getWindowManager().getDefaultDisplay();
    		// Text width is half of what is left of the display after the icon margins, status
    		// margins, padding on both sides, a fixed 62 px and the icon width. For example, a
    		// 720-px display whose listed dimensions sum to 198 px leaves 720 - 198 - 62 = 460, so
    		// the adapter gets 230.
    		int remainWidth = display.getWidth() - this.getResources().getDimensionPixelSize(R.dimen.item_icon_margin_left)
    							 - this.getResources().getDimensionPixelSize(R.dimen.item_icon_margin_right)
    							 - this.getResources().getDimensionPixelSize(R.dimen.item_status_margin_left)
    							 - this.getResources().getDimensionPixelSize(R.dimen.item_status_margin_right)
    							 - this.getResources().getDimensionPixelSize(R.dimen.item_padding) * 2 - 62 - this.getResources().getDimensionPixelSize(R.dimen.item_icon_width);
			mAdapter.setTextWidth(remainWidth/2);

            // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing, so
            // view creation fails here instead of later reads using a bad index.
            mIdColumnId = mDateSortedCursor
                        .getColumnIndexOrThrow("_id");
            mLocalUriColumnId = mDateSortedCursor
                        .getColumnIndexOrThrow("local_uri");
            mMediaTypeColumnId = mDateSortedCursor
                        .getColumnIndexOrThrow("media_type");
        }

        View v = inflater.inflate(R.layout.downloading_activity, container, false);
        initView(v);
        mSelectedCountFormat = getString(R.string.title_actionbar_selected_items);
        return v;
    }

    private void initView(View v) {
        mEmptyView = v.findViewById(R.id.loading_empty_layout);
        mListView = (ListView)v.findViewById(R.id.downloading_list);
        mListView.setAdapter(mAdapter);

        // Modal multi-choice: a long press starts the action mode that ModeCallback handles.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        mModeCallback = new ModeCallback();
        mListView.setMultiChoiceModeListener(mModeCallback);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {

                // openDownloadingTheme reads the cursor's current row: make it the clicked one.
                mDateSortedCursor.moveToPosition(position);
                goToDownloadPackage(view);
            }
        });

        mDelete = (ImageView)v.findViewById(R.id.delete_downloading);
        mDeleteLayout = (LinearLayout)v.findViewById(R.id.loading_delete_layout);

        mDelete.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                doDeleteItem();
            }

        });

        mDelete.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setIconAttribute(android.R.attr.alertDialogIcon);
                builder.setTitle(R.string.delete_dialog_title);
                View v = View.inflate(getActivity(), R.layout.delete_download_menu, null);
                TextView tv = (TextView)v.findViewById(R.id.delete_content);
                // The number shown is the count of selected ids, formatted into
                // delete_dialog_content3.
                tv.setText(String.format(getString(R.string.delete_dialog_content3), mSelectedIds.size()));
                builder.setView(v);
                builder.setPositiveButton(R.string.delete_dialog_positive,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The ids are copied when the button is pressed, so the selection
                                // as it stands at confirm time is what gets deleted.
                                final long[] downloadIdArray = new long[mSelectedIds.size()];

                                int count = 0;
                                for (Long downloadId : mSelectedIds.keySet()) {
                                    downloadIdArray[count++] = downloadId;
                                }
                                // true removes both the rows and the downloaded files; see
                                // deleteDownload.
                                deleteDownload(true, downloadIdArray);
                                // Unchecks every row and empties mSelectedIds once the deletion
                                // has been requested.
                                mModeCallback.unSelectedItems(mActionMode);
                            }
                        }
                );
                builder.setNegativeButton(R.string.delete_dialog_negative, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling from this button also clears the selection, unlike
                                // the cancel button in doDeleteItem.
                                mModeCallback.unSelectedItems(mActionMode);
                            }
                        }
                );
                final AlertDialog dialog = builder.create();
                dialog.show();
            }

        });

        // Lets the fragment add the settings and pause/resume items built in onPrepareOptionsMenu.
        setHasOptionsMenu(true);
        // Sets the initial visibility now; onResume runs it again.
        isShowEmpty();
    }

    /**
     * Builds the same confirmation dialog as the delete button, reached from the action mode's
     * delete item. Confirming deletes the rows and files of every selected id and clears the
     * selection; cancelling leaves the selection and the action mode as they are.
     */
    private void doDeleteItem() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setIconAttribute(android.R.attr.alertDialogIcon);
        builder.setTitle(R.string.delete_dialog_title);
        View v = View.inflate(getActivity(), R.layout.delete_download_menu, null);
        TextView tv = (TextView)v.findViewById(R.id.delete_content);
        tv.setText(String.format(getString(R.string.delete_dialog_content3), mSelectedIds.size()));
        builder.setView(v);
        builder.setPositiveButton(R.string.delete_dialog_positive,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final long[] downloadIdArray = new long[mSelectedIds.size()];

                        int count = 0;
                        for (Long downloadId : mSelectedIds.keySet()) {
                            downloadIdArray[count++] = downloadId;
                        }
                        deleteDownload(true, downloadIdArray);
                        mModeCallback.unSelectedItems(mActionMode);
                    }
                }
        );
        builder.setNegativeButton(R.string.delete_dialog_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                }
        );

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        isShowEmpty();
        // The observer is attached only while resumed; changes made during a pause are picked up
        // by the isShowEmpty call just above.
        if (mDateSortedCursor != null)
            mDateSortedCursor.registerDataSetObserver(mDataSetObserver);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        if (mDateSortedCursor != null)
            mDateSortedCursor.unregisterDataSetObserver(mDataSetObserver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView queries a new cursor each time.
        if (mDateSortedCursor != null)
            mDateSortedCursor.close();
    }
    
    /**
     * Switches between list and empty view. When rows exist, it drops selected ids that no longer
     * appear among pending, running or paused downloads and refreshes the title count.
     */
    private void isShowEmpty() {
        // A null or empty cursor also ends any open action mode, since nothing is left to select.
        if (mDateSortedCursor ==  null || mDateSortedCursor.getCount() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
            finishActionMode();
        } else {
            mEmptyView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        	// Pruning uses the status filter alone, without the visible-in-UI filter of the list
        	// query.
        	List<Long> downloadIdList = getRunningDownloadIdList();
        	// A null list means the query failed; the selection is then left untouched.
        	if(downloadIdList != null){
        		synchronized (mSelectedIds) {
        			// Removals are collected first, because removing from the map while iterating
        			// its key set would throw ConcurrentModificationException.
        			List<Long> removeDownloadIdList = new ArrayList<Long>();
        			for (Long downloadId : mSelectedIds.keySet()) {
        				if(!downloadIdList.contains(downloadId)){
        					removeDownloadIdList.add(downloadId);
        				}
        			}
        			for (Long downloadId : removeDownloadIdList) {
    					mSelectedIds.remove(downloadId);
    				}
				}
        		if(mModeCallback != null){
        			mModeCallback.setActionModeTitle();
        		}
        	}
        }
    }
    
	/**
	 * Tries, in order, the dedicated handling in processSpecialPackage, the explicit class from
	 * the row's tags and the package's launch intent. If either of the last two starts an
	 * activity, the hosting activity is finished. If both fail, or the row has no package tag, a
	 * failure toast is shown.
	 */
	private void goToDownloadPackage(View view) {
		if (view != null) {
			// Package, class and extras come from tags on the clicked row view, and each may be
			// null.
			String notiPackage = (String) view.getTag(R.id.tag_notification_package);
            String notiClass = (String)view.getTag(R.id.tag_notification_class);
            String notiExtras = (String)view.getTag(R.id.tag_notification_extras);
            long downloadId = (Long) view.getTag(R.id.tag_download_id);
            // Start special app first
            if (notiPackage != null) {
                if (processSpecialPackage(notiPackage, notiClass, notiExtras)) {
                	return;
                }

                if (notiClass != null) {
                	Intent classIntent = new Intent();
                	classIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                	classIntent.setClassName(notiPackage, notiClass);
                	// The target gets the download id, the extras string and the download's
                	// content URI.
                	classIntent.putExtra("extra_download_id", downloadId);
                	classIntent.putExtra("extra_download_user_extra", notiExtras);
                	classIntent.setData(ContentUris.withAppendedId(Downloads.Impl.CONTENT_URI, downloadId));
                	try {
                		startActivity(classIntent);
                		mActivity.finish();
                		return;
                	} catch (Exception e) {
                		e.printStackTrace();
                		Log.e(TAG, "open activity fail, noti class is: " + notiClass);
                	}
                }

                if (notiPackage != null) {
                	// Returns null when the package has no launcher activity, which leads to the
                	// toast below.
                	Intent i = mPackageManager.getLaunchIntentForPackage(notiPackage);
                	if (i != null) {
                		i.putExtra("extra_download_id", downloadId);
                		i.putExtra("extra_download_user_extra", notiExtras);
                		i.setData(ContentUris.withAppendedId(Downloads.Impl.CONTENT_URI, downloadId));
                		try {
                			startActivity(i);
                			mActivity.finish();
                			return;
                		} catch (Exception e) {
                			e.printStackTrace();
                			Log.e(TAG, "open package fail, package name is: " + notiPackage);
                		}
                	}
                }
            }

            Toast.makeText(mContext, getResources().getString(R.string.message_open_app_fail),
                	Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns true when the package has its own handling here, even if that launch did nothing,
	 * which keeps goToDownloadPackage from trying other fallbacks. The exact package names are
	 * tested before the generic "com.obvitix." prefix, so they never get the broadcast. The
	 * do/while(false) only serves as an early exit via break.
	 */
	private boolean processSpecialPackage(String notiPackage, String notiClass,
			String notiExtras) {
		boolean done = false;
		do {
			if (notiPackage == null || notiPackage.length() == 0) {
				break;
			}

			// who will process the notification
			if ("com.obvitix.themechooser".equals(notiPackage)) {
				openDownloadingTheme(mDateSortedCursor, notiExtras);
				done = true;

			} else if ("com.obvitix.updater".equals(notiPackage)) {
				Intent i = mPackageManager.getLaunchIntentForPackage(notiPackage);
				if (i != null) {
					startActivity(i);
					mActivity.finish();
				}
				done = true;

			} else if ("com.obvitix.launcher".equals(notiPackage)
					|| "com.obvitix.launcherX".equals(notiPackage)) {
				// A HOME intent limited to the named package, so only that package's home activity
				// can resolve it.
				Intent classIntent = new Intent(Intent.ACTION_MAIN);
				classIntent.setPackage(notiPackage);
				classIntent.addCategory(Intent.CATEGORY_HOME);
				// A failure here only shows a toast; done stays true, so no fallback runs and the
				// hosting activity is not finished.
				try {
					startActivity(classIntent);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(mContext, getResources().getString(
									R.string.message_open_app_fail), Toast.LENGTH_LONG).show();
				}
				done = true;

			} else if (notiPackage.startsWith("com.obvitix.")) {// any app created by LEWA
				// setPackage limits delivery of the broadcast to receivers in that one package.
				Intent i = new Intent(ACTION_CLICK_DOWNLOADING_ITEM);
				i.setPackage(notiPackage);
				i.putExtra(EXTRAS_CLICK_DOWNLOADING_ITEM, notiExtras);
				getActivity().sendBroadcast(i);
				done = true;
			}
		} while (false);

		return done;
	}
    
	/**
	 * Reads local_uri and media_type from the cursor's current row and checks that the local file
	 * opens for reading. It then starts the downloading action with that URI and type; a null URI
	 * or no matching activity gives a failure toast.
	 */
	private void openDownloadingTheme(Cursor cursor, String notiExtras) {
		String localUriString = cursor.getString(mLocalUriColumnId);
		if (localUriString == null) {
			Toast.makeText(mContext, getResources().getString(
							R.string.message_open_app_fail), Toast.LENGTH_LONG).show();
			return;
		}
		Uri localUri = Uri.parse(localUriString);

		// The descriptor is opened only as an existence and access check, and finally closes it
		// before the intent is sent.
		ParcelFileDescriptor f = null;
		try {
			f = mContext.getContentResolver().openFileDescriptor(localUri, "r");
		} catch (FileNotFoundException e) {
			Log.d(TAG,
					"Failed to open download " + cursor.getLong(mIdColumnId), e);
			return;
		} finally {
			try {
				if (f != null) {
					f.close();
				}
			} catch (IOException e) {
				Toast.makeText(mContext, getResources()
						.getString(R.string.message_open_app_fail), Toast.LENGTH_LONG)
						.show();
				return;
			}
		}

		String mimeType = cursor.getString(mMediaTypeColumnId);
		Intent intent = new Intent("com.obvitix.downloading.action");
		intent.setDataAndType(localUri, mimeType);
		intent.putExtra("extra_download_user_extra", notiExtras);
		// FLAG_GRANT_READ_URI_PERMISSION passes read access to the local URI on to whichever
		// activity handles the action.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

		try {
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(mContext, getResources().getString(
							R.string.message_open_app_fail), Toast.LENGTH_LONG).show();
		}
	}
	
    /**
     * Fires on cursor change notifications, but only while registered, from onResume to onPause.
     */
    private class MyDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            isShowEmpty();
        }
    }

    /**
     * Static entry point, used by NetReceiver, that redraws the rows of the most recently created
     * adapter; it does nothing before any adapter exists.
     */
    public static void notifyDataSetChanged() {
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }
    
    /**
     * to pause all or resume all
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The menu is rebuilt each time; the item ids 0, 1 and 3 must match the cases in
        // onOptionsItemSelected. Only one of the two items is shown, depending on whether any
        // download is pending or running.
        menu.clear();
        menu.add(Menu.FIRST, UiConstants.MENU_SETTING, 0, getString(R.string.menu_setting));
        // Paused downloads are not counted, so when only paused ones remain the resume item is
        // offered.
        int count = getRunningCount();
        if(count>0){
            menu.add(Menu.FIRST, UiConstants.MENU_PAUSE_ALL, 0, getString(R.string.menu_pause_all));
        }else{
            menu.add(Menu.FIRST, UiConstants.MENU_RESUME_ALL, 0, getString(R.string.menu_resume_all));
        }
    }

    /**
     * menu item selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {//取出itemId
            case UiConstants.MENU_SETTING:
                Intent intent = new Intent(getActivity(), SettingActivity.class);
                startActivity(intent);
            break;
            case UiConstants.MENU_PAUSE_ALL:
                // The value is the number of rows updated, and it is only logged.
                int count = pauseAllDownload();
                Log.i(TAG, "pause all count is : " + count);
            break;
            case UiConstants.MENU_RESUME_ALL:
                count = resumeAllDownload();
                Log.i(TAG, "resume count is : " + count);
            break;
        }
        // super's result is returned even for the items handled above.
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * pause all downloading
     */
    public int pauseAllDownload(){
        // Updates every row in the provider with a pending or running status, not just rows shown
        // in this list, and returns the affected row count. For example, two running downloads and
        // one pending download give 3.
        ContentValues values = new ContentValues();
        // control: paused
        values.put("control", Downloads.Impl.CONTROL_PAUSED);
        // status: paused
        values.put("status", Downloads.Impl.STATUS_PAUSED_BY_APP);
        // pending, running
        int[] statuses = new int[] { Downloads.Impl.STATUS_PENDING, Downloads.Impl.STATUS_RUNNING };
        return mContext.getContentResolver().update(
                Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, values,
                SqlUtils.getWhereClauseForStatuses(statuses),
                SqlUtils.getWhereArgsForStatuses(statuses));
    }
    
    /**
     * resume all paused
     */
    public int resumeAllDownload(){
        // Only rows with STATUS_PAUSED_BY_APP, the status pauseAllDownload writes, are changed;
        // rows with any other status keep it. They are set straight to running with run control.
        ContentValues values = new ContentValues();
        // control: run
        values.put("control", Downloads.Impl.CONTROL_RUN);
        // status: running
        values.put("status", Downloads.Impl.STATUS_RUNNING);
        // paused
        int[] statuses = new int[] { Downloads.Impl.STATUS_PAUSED_BY_APP };
        return mContext.getContentResolver().update(
                Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, values,
                SqlUtils.getWhereClauseForStatuses(statuses),
                SqlUtils.getWhereArgsForStatuses(statuses));
    }
    
    /**
     * get the count of running
     */
    private int getRunningCount(){
        // Counts pending and running rows across all downloads. A null cursor counts as 0, and the
        // cursor is closed in finally either way.
        Cursor cursor =null;
        try{
            // pending, running
            int[] statuses = new int[] { Downloads.Impl.STATUS_PENDING, Downloads.Impl.STATUS_RUNNING };
            cursor = mContext
                    .getContentResolver()
                    .query(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI,
                            new String[] { "status" },
                            SqlUtils.getWhereClauseForStatuses(statuses), SqlUtils.getWhereArgsForStatuses(statuses), null);
            if(cursor ==null){
                return 0;
            }
            return cursor.getCount();
        }finally{
            if(cursor!=null){
                cursor.close();
            }
        }
    }
    
	/**
	 * Covers pending, running and paused downloads, as the filter below shows. Returns null when
	 * the query fails and an empty list when nothing matches, and it always closes its cursor
	 * before returning.
	 */
	public List<Long> getRunningDownloadIdList() {
		// pending | running | paused
		DownloadManager.Query query = new DownloadManager.Query().setFilterByStatus(7);
		Cursor cursor = null;
		try {
			cursor = mDownloadManager.query(query);
			if (cursor == null) {
				return null;
			}

			List<Long> downloadIdList = new ArrayList<Long>();
			// On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop
			// body never runs.
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
					.moveToNext()) {
				downloadIdList.add(cursor.getLong(cursor
						.getColumnIndexOrThrow("_id")));
			}
			return downloadIdList;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
    }

    /**
     * With deleteFile true both the rows and their files are removed; otherwise the rows are only
     * marked deleted.
     */
    private void deleteDownload(boolean deleteFile, final long... ids) {
		if (deleteFile) {
			mDownloadManager.removeAndDeleteFile(ids);
		} else {
			mDownloadManager.markRowDeleted(ids);
		}
	}

    private int getListItemCount() {

        // Counts rows through the list's adapter, the one built on mDateSortedCursor.
        return mListView.getAdapter().getCount();
    }

    @Override
    public boolean isDownloadSelected(long id) {

        // Answers from mSelectedIds, the id-based selection, not from the ListView's checked
        // positions.
        return mSelectedIds.containsKey(id);
    }

    /**
     * Drives the modal multi-select mode. While it is active, the adapter shows check boxes and
     * the list gets a larger bottom padding; both are restored when the mode ends.
     */
    private class ModeCallback implements AbsListView.MultiChoiceModeListener {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            mAdapter.showCheckBox();

            // Stored statically so finishActionMode and the delete dialogs can reach it.
            mActionMode = mode;
            setActionModeTitle();

            mListView.setPadding(mListView.getPaddingLeft(), mListView.getPaddingTop(), mListView.getPaddingRight(), mContext.getResources().getDimensionPixelSize(R.dimen.list_big_padding_bottom));

            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.download_menu, menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // false tells the framework the menu was not changed; the invalidate call in
            // setActionModeTitle still triggers this method.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            boolean handled = false;
            switch (item.getItemId()) {
                // With nothing selected a toast is shown and false is returned, so the mode stays
                // open.
                case (R.id.delete_download): {
                if (mSelectedIds.size() == 0) {
                    Toast.makeText(mContext, R.string.down_file_select_status, Toast.LENGTH_LONG).show();
                } else {
                    handled = true;
                    doDeleteItem();
                }
                break;
                }
            }

            return handled;

        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clear selected ids
            mSelectedIds.clear();
            mActionMode = null;

            mAdapter.hideCheckBox();

            mListView.setPadding(mListView.getPaddingLeft(), mListView.getPaddingTop(), mListView.getPaddingRight(), mContext.getResources().getDimensionPixelSize(R.dimen.list_small_padding_bottom));
        }
     
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position,
                long id, boolean checked) {
            // Only refreshes the title; mSelectedIds is changed through
            // onDownloadSelectionChanged, not here.
            setActionModeTitle();
        }

        /**
         * The title shows the count of selected ids through the format string; for example, three
         * ids put 3 into it, and zero gives an empty title. Does nothing when no mode is active.
         */
        public void setActionModeTitle() {
            if (mActionMode != null) {
                int numSelected = mSelectedIds.size();

                if (numSelected > 0) {
                    mActionMode.setTitle(String.format(mSelectedCountFormat, numSelected));
                } else {
                    mActionMode.setTitle("");
                }
                int nb_items = getListItemCount();

                // Asks the framework to call onPrepareActionMode again.
                mActionMode.invalidate();
            }
        }
        
        private void selectedAllItems(ActionMode mode) {

            int checkedPositionListSize = getListItemCount();

            for (int i = 0; i < checkedPositionListSize; ++i) {
                mListView.setItemChecked(i, true);
                onItemCheckedStateChanged(mode, i, 0, true);
            }

            // Select in model as well
            List<Long> downloadIdList = getRunningDownloadIdList();
            if (downloadIdList != null) {
    	        for (Long downloadId : downloadIdList) {
    	            onDownloadSelectionChanged(downloadId, true);
    	        }
            }
            onItemCheckedStateChanged(mode, 1, 0, true);
        }

        /**
         * Unchecks every list position and empties mSelectedIds. The title updates inside the loop
         * still show the old count, so the last call after the clear is what brings it down to
         * zero.
         */
        public void unSelectedItems(ActionMode mode) {

            int checkedPositionListSize = getListItemCount();

            for (int i = 0; i < checkedPositionListSize; ++i) {
                mListView.setItemChecked(i, false);
                onItemCheckedStateChanged(mode, i, 0, false);
            }

            // Clear in model as well
            mSelectedIds.clear();
            onItemCheckedStateChanged(mode, 1,0, false);
        }
    }
    
    /**
     * Called from isShowEmpty when no rows remain; does nothing when no mode is open.
     */
    public static void finishActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    /**
     * Adding an id twice only replaces its entry; removing an absent id does nothing.
     */
    @Override
    public void onDownloadSelectionChanged(long downloadId, boolean selected) {
        // We need to keep track of the selection
        if (selected) {
        	mSelectedIds.put(downloadId, downloadId);
        } else {
        	mSelectedIds.remove(downloadId);
        }
    }

    @Override
    public ListView getListView() {
        return mListView;
    }

	
}
