/*
 * Fills download list rows from a downloads cursor: the icon, title, progress, percent and size
 * text, a pause/resume button and the selection checkbox. It can run as a plain CursorAdapter
 * through the newView/bindView overrides. Another adapter can also call newView() and
 * bindView(view, position) directly once it has moved the cursor to the wanted row. Rows read
 * mCursor at its current position and take their checkbox state from the showCheckBox flag.
 * Tapping a row's status button pauses it or, after checks on network, storage and preferences,
 * resumes it through DownloadManager.
 */
package com.obvitix.updater.download.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvitix.updater.R;
import com.obvitix.updater.download.DownloadManager;
import com.obvitix.updater.utils.PreferencesHelper;
import com.obvitix.updater.utils.StorageUtils;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * CursorAdapter for downloads.
 */
public class DownloadAdapter extends CursorAdapter {
    private final Context mContext;
    private PackageManager mPackageManager;
    private Cursor mCursor;
    private Resources mResources;
    private DateFormat mDateFormat;
    private DateFormat mTimeFormat;
	/**
	 * Each new row receives this selecter, and bindView asks it whether each download id is
	 * selected so the checkbox is set to match.
	 */
	private final ItemSelecter mItemSelecter;

	/**
	 * The column indexes are looked up once in the constructor and reused for every row, so they
	 * only fit cursors with the same column layout.
	 */
	private final int mIdColumnId;
    private final int mTitleColumnId;
    private final int mDescriptionColumnId;
    private final int mStatusColumnId;
    private final int mReasonColumnId;
    private final int mTotalBytesColumnId;
    private final int mCurrentBytesColumnId;
    private final int mMediaTypeColumnId;
    private final int mDateColumnId;
    private final int mFileNameColumnId;
    private final int mNotificationpackageColumnId;
    private final int mNotificationClassColumnId;
    private final int mNotificationExtrasColumnId;
    private WifiManager mWifiManager;
    private DownloadManager mDownloadManager;
    /**
     * When true, rows show their checkbox and the status button is removed, so a row cannot be
     * paused or resumed in this mode.
     */
    private boolean showCheckBox = false;
    /**
     * A positive value fixes the width of the percent and size text on unfinished rows. At -1 or 0
     * the two views wrap their content.
     */
    public int mTextWidth = -1;
    private Activity mActivity;
    /**
     * The icon cache is static, so all instances share it. It is keyed by notification package and
     * gains an entry for each distinct package; nothing here removes entries.
     */
    public static final HashMap<String,Drawable> iconCache = new HashMap<String,Drawable>();

    /**
     * Constructor
     * @param context The {@link Context} to use to obtain access to resources
     * @param cursor The cursor for content.
     */
    public DownloadAdapter(ItemSelecter itemSelecter, Context context,Cursor cursor) {        
    	super(context, cursor);
    	mItemSelecter = itemSelecter;
    	mContext = context;
    	mPackageManager = mContext.getPackageManager();
    	mCursor = cursor;
        mResources = context.getResources();
        mDateFormat = android.text.format.DateFormat.getDateFormat(mContext);
        mTimeFormat = android.text.format.DateFormat.getTimeFormat(mContext);
        // getColumnIndexOrThrow throws IllegalArgumentException if any of these columns is
        // missing, so the cursor must carry all thirteen.
        mIdColumnId = cursor.getColumnIndexOrThrow("_id");
        mTitleColumnId = cursor.getColumnIndexOrThrow("title");
        mDescriptionColumnId = cursor.getColumnIndexOrThrow("description");
        mStatusColumnId = cursor.getColumnIndexOrThrow("status");
        mReasonColumnId = cursor.getColumnIndexOrThrow("reason");
        mTotalBytesColumnId = cursor.getColumnIndexOrThrow("total_size");
        mCurrentBytesColumnId = cursor.getColumnIndexOrThrow("bytes_so_far");
        mMediaTypeColumnId = cursor.getColumnIndexOrThrow("media_type");
        mDateColumnId = cursor.getColumnIndexOrThrow("last_modified_timestamp");
        mFileNameColumnId = cursor.getColumnIndexOrThrow("local_filename");
        mNotificationpackageColumnId = cursor.getColumnIndexOrThrow("notificationpackage");
        mNotificationClassColumnId = cursor.getColumnIndexOrThrow("notificationclass");
        mNotificationExtrasColumnId = cursor.getColumnIndexOrThrow("notificationextras");
        mWifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
    	// This manager serves the pause and resume requests made from each row's status button.
    	mDownloadManager = new DownloadManager(mContext.getContentResolver(),
        		"com.obvitix.updater");
        mDownloadManager.setAccessAllDownloads(true);
    }

    public DateFormat getDateFormat() {
        return mDateFormat;
    }

    /**
     * @see android.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
     */
    public View newView() {
        // The cast requires the layout's root to be a DownloadItem; any other root would throw
        // ClassCastException.
        DownloadItem view = (DownloadItem) LayoutInflater.from(mContext).inflate(R.layout.download_list_item, null);
        view.setItemSelecter(mItemSelecter);
        return view;
    }

    /**
     * @see android.widget.CursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
     */
    public void bindView(View view, int position) {
    	// Views that are not DownloadItems are left untouched. Every value is read from mCursor at
    	// its current row, so the caller must position it first; position is only passed on to the
    	// item.
    	if (view instanceof DownloadItem) {
    		long mDownloadId = mCursor.getLong(mIdColumnId);
    		// The notification package, class and extras and the download id are stored as view
    		// tags, so code holding only the view can read them back.
    		view.setTag(R.id.tag_notification_package, mCursor.getString(mNotificationpackageColumnId));
    		view.setTag(R.id.tag_notification_class, mCursor.getString(mNotificationClassColumnId));
    		view.setTag(R.id.tag_notification_extras, mCursor.getString(mNotificationExtrasColumnId));
    		view.setTag(R.id.tag_download_id, mDownloadId);
    		((DownloadItem)view).setData(mDownloadId,position,mCursor.getString(mFileNameColumnId), mCursor.getString(mMediaTypeColumnId));
    		// The icon is set before the title and status, and it falls back to a default drawable
    		// when the package has no icon.
    		retrieveAndSetIcon(view);

    		String title = mCursor.getString(mTitleColumnId);
    		// A null or empty title is shown as the missing_title string. That text is also quoted
    		// in the resume dialogs.
    		if (TextUtils.isEmpty(title)) {
    			title = mResources.getString(R.string.missing_title);
    		}
    		setTextForView( view, R.id.download_title, title);

    		String sizeText;

    		int status = mCursor.getInt(mStatusColumnId);

    		View download_progress = view.findViewById(R.id.download_progress);
    		// Finished (successful or failed) downloads show no progress
    		if (status == 8 || status == 16) {

    			download_progress.setVisibility(View.GONE);
    			setTextViewVisibility(view, R.id.download_percent, false);
    			sizeText = getSizeText();
    			setTextForView(view, R.id.download_size, sizeText);

    			view.findViewById(R.id.download_status_layout).setVisibility(View.GONE);
    		} else {
    			download_progress.setVisibility(View.VISIBLE);
    			ProgressBar pb = (ProgressBar)download_progress;
    			StringBuilder sb = new StringBuilder();
    			StringBuilder sb2 = new StringBuilder();
    			long total = mCursor.getLong(mTotalBytesColumnId);
    			long so_far = mCursor.getLong(mCurrentBytesColumnId);
    			// Clamping so_far to total keeps the progress at 100 or below.
    			if(so_far > total) so_far = total;

    			if(total > 0) {
    				// The multiplication is done in long before the division and the result is
    				// truncated. For example, 2,500,000 of 10,000,000 bytes gives 250,000,000 /
    				// 10,000,000 = 25, shown as "25%".
    				int progress = (int) (100 * so_far / total);
    				sb.append(progress);
    				sb.append("%");
    				// A negative byte count is shown as 0, and the size line reads "done/total",
    				// for example "2.4 MB/9.5 MB".
    				if(so_far >= 0) {
    					sb2.append(Formatter.formatFileSize(mContext, so_far));
    				} else {
    					sb2.append(Formatter.formatFileSize(mContext, 0));
    				}
    				sb2.append("/");
    				sb2.append(getSizeText());
    				pb.setIndeterminate(false);
    				pb.setProgress(progress);
    			} else {
    				// With an unknown or zero total, the bar spins indefinitely and the percent
    				// and size strings stay empty.
    				pb.setIndeterminate(true);
    			}

    			setTextViewVisibility(view, R.id.download_percent, true);
    			String strPercent = sb.toString();
    			// For paused rows, the percent text is replaced by the reason-specific string from
    			// getStatusStringId. Pending rows (status 1) show status_pending instead.
    			if (DownloadManager.STATUS_PAUSED == status) {
    				// paused
    				strPercent = mResources.getString(getStatusStringId());
    				setTextForView(view, R.id.download_percent, strPercent);
    			} else if (1 == status) {
    				// pending
    				strPercent = mResources.getString(R.string.status_pending);
    				setTextForView(view, R.id.download_percent, strPercent);
    			}else {
    				setTextForView(view, R.id.download_percent, strPercent); 
    			}        	

    			setTextForView(view, R.id.download_size, sb2.toString());   

    			// The fixed width applies only when the percent text is non-empty; paused and
    			// pending rows always have text here.
    			if (mTextWidth > 0 && strPercent != null && strPercent.length() > 0) {
    				setTextViewSize(view, R.id.download_percent, mTextWidth);        		
    				setTextViewSize(view, R.id.download_size, mTextWidth);   
    			} else {
    				setTextViewSize(view, R.id.download_percent, ViewGroup.LayoutParams.WRAP_CONTENT);
    				setTextViewSize(view, R.id.download_size, ViewGroup.LayoutParams.WRAP_CONTENT);
    			}
    			// Only unfinished rows reach this point, so only they get a working status button;
    			// finished rows already hid the layout.
    			initStatusImage(view,status,mDownloadId,title);
    		}
    		((DownloadItem)view).setCheckBoxVisibility(showCheckBox);
    		((DownloadItem)view).getCheckBox().setChecked(mItemSelecter.isDownloadSelected(mDownloadId));
    	}
    }


    private void initStatusImage(final View convertView, final int downloadStatus, final long mDownloadId, String title) {
    	final RelativeLayout statusLayout = (RelativeLayout)convertView.findViewById(R.id.download_status_layout);
    	final ImageView statusView = (ImageView)convertView.findViewById(R.id.download_status);
    	// In checkbox mode the button is removed from the layout entirely and no click listener is
    	// set.
    	if(showCheckBox){
    		statusLayout.setVisibility(View.GONE);
    	}else{
    		statusLayout.setVisibility(View.INVISIBLE);
    		if (DownloadManager.STATUS_PAUSED == downloadStatus) {
    			// NetReceiver's static flags pick the icon: gray when neither Wi-Fi nor mobile
    			// data is connected, otherwise the normal resume icon.
    			if(!NetReceiver.isWifiConnected && !NetReceiver.is3GConnected) statusView.setImageResource(R.drawable.net_down_gray);
    			else statusView.setImageResource(R.drawable.net_down);
    		} else {
    			// Every status other than paused shows the stop icon, and tapping it pauses the
    			// download.
    			statusView.setImageResource(R.drawable.net_stop);
    		}

    		final StringBuilder sb = new StringBuilder();
    		// This builds the quoted title followed by a question mark, for example "app.apk"?,
    		// which resumeDownload appends to its dialog messages.
    		sb.append("\"");
    		sb.append(title).append("\"?");
    		final String fileName = mCursor.getString(mFileNameColumnId);
    		// The listener captures the status and file name from bind time. A tap acts on those
    		// values until the row is bound again.
    		statusLayout.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				if (DownloadManager.STATUS_PAUSED == downloadStatus) {
    					resumeDownload(convertView,mDownloadId,sb,fileName);
    				} else {
    					// The icon switches to resume only when pausedDownload returns a positive
    					// value.
    					if (mDownloadManager.pausedDownload(mDownloadId) > 0) {
    						statusView.setImageResource(R.drawable.net_down);
    					}
    				}
    			}
    		});
    		statusLayout.setVisibility(View.VISIBLE);
    	}
    }

    private void resumeDownload(final View convertView,final long mDownloadId,CharSequence info,String fileName) {
    	// With no connection, the user gets a toast and nothing is resumed or asked.
    	if(!NetReceiver.isWifiConnected && !NetReceiver.is3GConnected){
    		Toast.makeText(mActivity, mResources.getString(R.string.net_work_disconnect), Toast.LENGTH_SHORT).show();
    		return;
    	}
    	final StringBuilder sb = new StringBuilder();
		if(TextUtils.isEmpty(fileName)) {
			// An empty file name falls back to the mNativeDownloadedFile value saved in the
			// ph_menu preferences.
			fileName = new PreferencesHelper(mContext, "ph_menu").getStringValue("mNativeDownloadedFile");
		}
		// The directory part up to the last separator is checked, so "/sdcard/dl/a.apk" tests
		// "/sdcard/dl". If it is not mounted, the user gets a toast and nothing is resumed.
		if (fileName != null && !StorageUtils.isMounted(mContext, fileName.substring(0, fileName.lastIndexOf(File.separator)))) {
			Toast.makeText(mActivity, mResources.getString(R.string.dlg_sdcard_not_remount_title), Toast.LENGTH_SHORT).show();
		} else if(!NetReceiver.isWifiConnected) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle(R.string.download_dialog_title);
			// With only_wifi set, the positive button clears that preference for good and then
			// resumes. The negative button does nothing.
			if(PreferencesUtils.getPreferences(mActivity, "only_wifi")) {
				sb.append(mResources.getString(R.string.wifi_dialog_content)).append(info);
				builder.setMessage(sb);
				builder.setPositiveButton(R.string.wifi_dialog_positive,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						PreferencesUtils.setPreferences(mActivity, "only_wifi", false);
						resumeDownload(convertView,mDownloadId);
					}
				});
				builder.setNegativeButton(R.string.wifi_dialog_negative, new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.create().show();
			} else if (PreferencesUtils.getPreferences(mActivity, "download_remind")) {
				sb.append(mResources.getString(R.string.mobile_dialog_content_prefix)).append(info);
				sb.append(mResources.getString(R.string.mobile_dialog_content_suffix));
				builder.setMessage(sb);
				builder.setPositiveButton(R.string.mobile_dialog_positive,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						resumeDownload(convertView,mDownloadId);
					}
				});
				builder.setNegativeButton(R.string.mobile_dialog_negative, new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						connectWifi();
						ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);  
						NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
						// The active network is checked right after asking for Wi-Fi to be
						// enabled. The download resumes only if the active network is already
						// Wi-Fi at that moment; otherwise this tap does nothing more.
						if(activeNetInfo!=null && (activeNetInfo.getType()==ConnectivityManager.TYPE_WIFI)) {  
							resumeDownload(convertView,mDownloadId);
						}
					}
				});
				builder.create().show();
			} else {
				// With neither preference set, a mobile connection resumes the download without
				// asking.
				resumeDownload(convertView,mDownloadId);
			}
		} else {
			resumeDownload(convertView,mDownloadId);
		}
    }
    
    private void resumeDownload(final View convertView,final long mDownloadId) {
    	// The icon changes to stop only when resumeDownload returns a positive value; otherwise
    	// the row keeps its current icon.
    	if (mDownloadManager.resumeDownload(mDownloadId) > 0) {
			ImageView mImageView = (ImageView) convertView.findViewById(R.id.download_status);
			mImageView.setImageResource(R.drawable.net_stop);
		}
    }

    private void connectWifi() {
    	// Wi-Fi is only ever switched on here, never off.
    	if(!mWifiManager.isWifiEnabled()) mWifiManager.setWifiEnabled(true);
    }
    
    private String getDateString() {
        Date date = new Date(mCursor.getLong(mDateColumnId));
        if (date.before(getStartOfToday())) {
            // If the file was last modified before today, display the date
            return mDateFormat.format(date);
        } else {
            // Otherwise, display the time
            return mTimeFormat.format(date);
        }
    }

    /**
     * @return A {@link Date} representing the start of today.
     */
    private Date getStartOfToday() {
        Calendar today = new GregorianCalendar();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return today.getTime();

    }

    /**
     * A negative total, meaning the size is unknown, gives an empty string instead of a formatted
     * size.
     */
    private String getSizeText() {
        long size = mCursor.getLong(mTotalBytesColumnId);
        String sizeText = "";
        if (size >= 0) {
            sizeText = Formatter.formatFileSize(mContext, size);
        }
        return sizeText;
    }

    public int getTextWidth() {
        return mTextWidth;
    }

    public void setTextWidth(int textWidth) {
        this.mTextWidth = textWidth;
    }
   
    /**
     * The status codes follow the inline labels. A paused row is further split by its reason
     * column, and any reason not listed reads as running. An unlisted status throws
     * IllegalStateException, so callers should only use this for the listed statuses.
     */
    private int getStatusStringId() {
        switch (mCursor.getInt(mStatusColumnId)) {
            case 4: // paused
                switch (mCursor.getInt(mReasonColumnId)) {
                    case 1:
                        return R.string.notification_info_wait_for_retry;
                    case 2:
                        return R.string.status_pause_for_network;
                    case 3:
                        return R.string.download_queued;
                    case 5:
                        return R.string.download_pause;   
                    default:
                        return R.string.download_running;
                }
				
            case 8: // successful
                return R.string.download_success;
            case 2: // running
                return R.string.download_running;
            case 16: // failed
                return R.string.download_error;
            case 1: // pending
                return R.string.download_running;
            default:
                throw new IllegalStateException("Unknown status: " +
                        mCursor.getInt(mStatusColumnId));
        }
    }



    /**
     * @return A string representing the current status of the download.
     */
    private String getStatusString(int status) {
    	String statustext = mResources.getString(getStatusStringId());
    	int downloadstatus = mCursor.getInt(mStatusColumnId);
    	long totalbytes = mCursor.getLong(mTotalBytesColumnId);
    	if((downloadstatus == 2 || downloadstatus == 4) && 
    			totalbytes > 0 ) {
    		String downloadpercent = "(" + getDownloadPercentage() + ")";
    		statustext += downloadpercent;
    	}
    	
        return statustext;
    }

    private String getDownloadPercentage() {
    	String downloadpercent = null;
        long totalbytes = mCursor.getLong(mTotalBytesColumnId);
        long downloadbytes = mCursor.getLong(mCurrentBytesColumnId);
        
        int percentage =(int) ((downloadbytes*100)/totalbytes);
        downloadpercent = mResources.getString(R.string.download_percent, percentage);
        
        return downloadpercent;
    }
    /**
	 * Retrieve the icon for this download with the size indicated
	 */
    private void retrieveAndSetIcon(View view) {
		ImageView imageView = (ImageView) view.findViewById(R.id.download_icon);
		// The icon is hidden while it is being chosen and made visible again on both the
		// found-icon path and the default path.
		imageView.setVisibility(View.INVISIBLE);

		try {
			String applicationPackage = mCursor.getString(mNotificationpackageColumnId);

			if (null != applicationPackage) {
				Drawable icon = null;
				imageView.setTag(applicationPackage);
				// Check for cached/previously decoded icon
				if (iconCache.containsKey(applicationPackage)) {
					icon = iconCache.get(applicationPackage);
				} else {
					// getApplicationIcon throws NameNotFoundException for a package that is not
					// installed. That is caught below and the default icon is used.
					icon = mPackageManager.getApplicationIcon(applicationPackage);
				}

				if(null != icon){
					imageView.setImageDrawable(icon);
		    		// The entry is written again even on a cache hit, which stores the same
		    		// drawable and has no further effect.
		    		iconCache.put(applicationPackage, icon);
			        imageView.setVisibility(View.VISIBLE);
				    return;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Set default icon
		imageView.setImageResource(R.drawable.ic_download_misc_file_type);
        imageView.setVisibility(View.VISIBLE);

    }
    
    private void setTextForView(View parent, int id, String value) {
        TextView view = (TextView) parent.findViewById(id);
        view.setText(value);
    }

    private void setTextViewVisibility(View parent, int id, boolean visibility) {
        TextView view = (TextView) parent.findViewById(id);
        view.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }
    
    private void setTextViewSize(View parent, int id, int value) {
        TextView view = (TextView) parent.findViewById(id);
        // WRAP_CONTENT and MATCH_PARENT go straight into the width of the layout params, which
        // must be RelativeLayout params. Any other value is a pixel width applied through
        // setWidth.
        if (value == ViewGroup.LayoutParams.WRAP_CONTENT || value == ViewGroup.LayoutParams.MATCH_PARENT) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)view.getLayoutParams();
            lp.width = value;
        } else {
            view.setWidth(value);
        } 
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
    	return newView();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
    	// CursorAdapter moves its cursor to the row before calling this. The values are read from
    	// mCursor, the cursor given to the constructor, at its current row.
    	bindView(view, cursor.getPosition());
    }

	public void showCheckBox() {
		// Only the flag changes here; rows already on screen update when they are next bound.
		showCheckBox = true;
	}
	
	public void hideCheckBox() {
		showCheckBox = false;
	}
	
	public boolean getShowCheckBox() {
		return showCheckBox;
	}

	public Activity getActivity() {
		return mActivity;
	}

	public void setActivity(Activity activity) {
		// resumeDownload uses this activity for its toasts, dialogs and preference calls, so it
		// must be set before a paused row's button is tapped.
		this.mActivity = activity;
	}
}
