/*
 * Restores the entries checked in the app's restore groups: SMS from a SQLite file, MMS from an
 * XML file plus attachment files in a folder, contacts, and call log from XML, while app entries
 * only advance progress. A client binds, passing notification_size, and each registerCallback
 * starts a worker thread that walks the groups and calls restore for each checked entry. The
 * counters progress, current_task and total_task are shared by all restore methods. They feed
 * three outputs: showProgress on each registered ICallback, a progress notification redrawn
 * through mHandler, and ProgressStatus broadcasts on one reused Intent. A cancel only sets a
 * volatile flag, which the loops check between entries and between records.
 */
package com.obvitix.updater.restore.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.Telephony;
import android.util.Xml;
import android.widget.RemoteViews;

import com.obvitix.updater.R;
import com.obvitix.updater.UpdaterApp;
import com.obvitix.updater.backup.configure.Constants;
import com.obvitix.updater.backup.domain.AppInfo;
import com.obvitix.updater.backup.domain.ContactInfo;
import com.obvitix.updater.backup.domain.ContactInfo.EmailInfo;
import com.obvitix.updater.backup.domain.ContactInfo.OrganizationInfo;
import com.obvitix.updater.backup.domain.ContactInfo.PhoneInfo;
import com.obvitix.updater.backup.domain.ContactInfo.PhotoInfo;
import com.obvitix.updater.backup.domain.ContactInfo.PostalInfo;
import com.obvitix.updater.backup.domain.Group;
import com.obvitix.updater.backup.domain.ProgressStatus;
import com.obvitix.updater.backup.modle.ContactsHandler;
import com.obvitix.updater.backup.utils.AppUtil;
import com.obvitix.updater.backup.utils.MmsUtil;
import com.obvitix.updater.model.LewaOSV2;
import com.obvitix.updater.restore.ICallback;
import com.obvitix.updater.restore.RestoreProgressActivity;
import com.obvitix.updater.restore.RestoreResultActivity;
import com.obvitix.updater.restore.domain.Addr;
import com.obvitix.updater.restore.domain.Mms;
import com.obvitix.updater.restore.domain.Part;
import com.obvitix.updater.restore.domain.Pdu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class RestoreService extends Service {
	private static final String TABLE_SMS = "sms";
	/**
	 * Each name here must exist in the backup's sms table, or the query throws SQLiteException and
	 * restoreSmsFromSD returns false. copyToPhoneMemory reads only six of these columns.
	 */
	private static final String[] SMS_COLUMNS = {
		"thread_id", "address", "person", "date", "protocol",
		"read", "status", "type", "reply_path_present", "subject",
		"body", "service_center", "locked", "error_code", "seen"
	};
	/**
	 * Set by sendErrorBroadcast and cleared at the start of each restoreAction run.
	 */
	private boolean isRestoreError;
	/**
	 * Volatile because cancle() writes it on a binder thread while the worker thread reads it.
	 */
	private volatile boolean isCancled;
	/**
	 * Taken from the bind intent, and 0 when the extra is absent. With 0, restoreAction posts no
	 * notification, and case 1 of mHandler never draws one, since no nonnegative progress is below
	 * 0.
	 */
	private int notification_size;
	private String mPlace = null;
	private Context mContext;
	/**
	 * One Intent is reused for every status broadcast, so extras put by an earlier send, such as
	 * "status", are still present on later sends.
	 */
	private Intent receiverIntent;
	
	/**
	 * A running count of restored records across all entries in one run, plus one for each app
	 * entry when the user is not a B2C user.
	 */
	private int progress;
	/**
	 * Comes from AppUtil.getChooseBackupItemCount. restore compares current_task with it to decide
	 * whether a failure is reported.
	 */
	private int total_task;
	/**
	 * Incremented before each restore call, so it equals total_task while the last checked entry
	 * runs.
	 */
	private int current_task;
	
	private Notification mNotification_finished;
	private Notification mNotification_doing;
	private NotificationManager mNotificationManager;
	private RemoteCallbackList<ICallback> mCallbacks = new RemoteCallbackList<ICallback>();
	/**
	 * These methods run on binder threads, so any notification change is posted to mHandler rather
	 * than done here.
	 */
	private IService.Stub mBinder =new IService.Stub() {
		@Override
		public void registerCallback(ICallback cb) throws RemoteException {
			if (cb != null) {
				mCallbacks.register(cb);
			}
			// Every call starts a new restoreAction run, even when cb is null. A second
			// registration therefore starts another worker thread over the same groups.
			restoreAction();
		}
		@Override
		public void unregisterCallback(ICallback cb)
				throws RemoteException {
			if (cb != null) {
				mCallbacks.unregister(cb);
			}
		}
		@Override
		public void cancle() throws RemoteException {
			// Only raises the flag. The running loop reacts at its next check, between entries or
			// between records.
			isCancled = true;
		}
		@Override
		public String getPlace() {
			return mPlace;
		}
		@Override
		public void updaterNotification(int count) throws RemoteException {
			Message msg = mHandler.obtainMessage();
		    msg.what = 1;
		    // Posted as an Integer, so handleMessage treats it as a progress value. For example,
		    // progress 10 and count 5 draw 15.
		    msg.obj = progress + count;
		    msg.sendToTarget();
		}
		@Override
		public void sendNotification(boolean type) throws RemoteException {
			Message msg = mHandler.obtainMessage();
			msg.what = 2;
			// Posted as a Boolean, so case 2 shows the finished text for true and the error text
			// for false.
			msg.obj = type;
			msg.sendToTarget();
		}
	};
	
	/**
	 * Built while the service is constructed on the main thread, so updates posted from binder and
	 * worker threads run there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {  
			boolean type = false;
			int notification_progress = 0;
			// Each message carries only one kind of obj, so the other local keeps its default of 0
			// or false.
			if (msg.obj instanceof Integer) {
				notification_progress = (Integer) msg.obj;
			}else if (msg.obj instanceof Boolean) {
				type = (Boolean) msg.obj;
			}
		   switch(msg.what) {
		    	case 1:
		    		// Only values strictly below notification_size are drawn. With a size of 20, a
		    		// progress of 20 is skipped. This check also keeps the percentage below from
		    		// dividing by zero when the size is 0.
		    		if(notification_progress < notification_size){
						RemoteViews contentView = mNotification_doing.contentView;
						long currentTime = System.currentTimeMillis();
						SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
						Date date = new Date(currentTime);
						contentView.setTextViewText(R.id.notification_progress_app_name, getString(R.string.updater_progress_notice_restore_title));
						contentView.setTextViewText(R.id.notification_progress_app_time,String.valueOf(formatter.format(date)));
						contentView.setProgressBar(R.id.notification_progress_bar, notification_size, notification_progress, false);
						contentView.setTextViewText(R.id.notification_progress_left, notification_progress + "/" + notification_size);
						// Integer division truncates: 7 of 20 gives 700/20 = 35%, and 1 of 3 gives
						// 33%.
						contentView.setTextViewText(R.id.notification_progress_percentage, (notification_progress * 100 / notification_size) + "%");
						mNotificationManager.notify(Constants.NOTIFY_DOING_ID, mNotification_doing);
		    		}
		    		break;
		    	case 2:
		    		// The ongoing progress notification is removed before the result is posted
		    		// under its own ID.
		    		mNotificationManager.cancel(Constants.NOTIFY_DOING_ID);
		    		CharSequence doing  = type ? getString(R.string.restore_finished) : getString(R.string.restore_exception);
		    		int icon = R.drawable.ic_updater;
		    		long when = System.currentTimeMillis();
		    		mNotification_finished = new Notification(icon, doing, when);
		    		mNotification_finished.flags = Notification.FLAG_AUTO_CANCEL;
		    		
		    		RemoteViews contentViews = new RemoteViews(mContext.getPackageName(), R.layout.layout_backup_restore_result_notification);
		    		if(type) {
		    			contentViews.setTextViewText(R.id.notifivation_result_title, getString(R.string.restore_finished));
		    		}else {
		    			contentViews.setTextViewText(R.id.notifivation_result_title, getString(R.string.restore_exception));
		    		}
		    		
		    		mNotification_finished.contentView = contentViews;

		    		Intent intent = new Intent(mContext, RestoreResultActivity.class);
		    		intent.putExtra("is_successed", type);
		    		// Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of any pending
		    		// intent already made here, so the newest outcome is the one delivered.
		    		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		    		mNotification_finished.contentIntent = contentIntent;
		    		mNotificationManager.notify(Constants.NOTIFY_FINISHED_ID, mNotification_finished);
		    		break;
		    }
		}
	};
	
	
	/**
	 * Posts the ongoing notification whose contentView case 1 of mHandler later edits in place. It
	 * needs mNotificationManager, which onCreate sets.
	 */
	public void setUpNotification() {
		int icon = R.drawable.ic_updater;
		CharSequence doing  = getString(R.string.start_restore);
		long when = System.currentTimeMillis();
		mNotification_doing = new Notification(icon, doing, when);
		// The ongoing flag keeps it from being swiped away until case 2, or a cancel or error
		// broadcast, removes it.
		mNotification_doing.flags = Notification.FLAG_ONGOING_EVENT;
		
		RemoteViews contentViews = new RemoteViews(mContext.getPackageName(), R.layout.layout_backup_restore_progress_notification);
		
		contentViews.setTextViewText(R.id.notification_progress_app_name, getString(R.string.updater_progress_notice_restore_title));
		mNotification_doing.contentView = contentViews;

		Intent intent = new Intent(this, RestoreProgressActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		mNotification_doing.contentIntent = contentIntent;
		mNotificationManager.notify(Constants.NOTIFY_DOING_ID, mNotification_doing);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
		receiverIntent = new Intent();
		// Every status broadcast is sent with this action, whether it reports doing, error or
		// cancel.
		receiverIntent.setAction("com.obvitix.restore.status");
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}
	@Override
	public IBinder onBind(Intent intent) {
		// Read again on each bind and defaults to 0. It must be set before registerCallback starts
		// a run.
		notification_size = intent.getIntExtra("notification_size",0);
		return mBinder;
	}
	
	/**
	 * Sends the progress value to each registered client. When progress is a multiple of 3, or
	 * equals notification_size, it also queues a notification redraw for each client. With no
	 * clients registered, nothing is queued. An exception from one client stops the loop for the
	 * clients after it, while finishBroadcast still closes the broadcast.
	 */
	public void callback(int currentcout){
		int n = this.mCallbacks.beginBroadcast();
		for (int j = 0; j < n; j++) {
			try {
				if(progress % 3 ==0 || progress == notification_size){
					Message msg = mHandler.obtainMessage();
				    msg.what = 1;
				    msg.obj = progress;
				    msg.sendToTarget();
				}
				 mCallbacks.getBroadcastItem(j).showProgress(currentcout);
			} catch (Exception e) {
				break;
			}
		}
		this.mCallbacks.finishBroadcast();
	}

	/**
	 * Runs on the calling binder thread up to thread.start(). A null group list starts nothing and
	 * sends no broadcast.
	 */
	public void restoreAction(){
		isRestoreError = false;
		isCancled = false;
		progress = 0;
		current_task = 0;
		UpdaterApp myApplication = (UpdaterApp) getApplicationContext();
		if(notification_size > 0) 
			setUpNotification();
		// The worker thread holds this list object and reads its groups and items while it runs.
		final ArrayList<Group> groups = myApplication.getRestoreGroups();
		
		if(null != groups)
		{
			total_task = AppUtil.getChooseBackupItemCount(groups);
			Thread thread=new Thread(new Runnable()
			{
				public void run()
				{	
					for (int i = 0; i <groups.size(); i++) {
						Group group = groups.get(i);
						
						for (int j=0;j<group.getAppinforsCount();j++) {
							AppInfo appInfo = group.getAppInfoItem(j);
							
							// Unchecked entries neither count as tasks nor restore anything.
							if (appInfo.isChecked()) {
								if(isCancled==false)
								{
									current_task ++ ;
									restore(appInfo.getPackname(),appInfo.getAbsolutePath(),appInfo.getAppname());
								}else {
									// After a cancel the loop keeps going, so each remaining
									// checked entry sends one more cancel broadcast.
									sendCancleRestoreBroadcast();
								}
							}
						}
					}
				}
			});
			thread.start();
		}
	}
	
	/**
	 * Removes both notifications. The restore loops call this before they break out, so one cancel
	 * can send several broadcasts.
	 */
	public void sendCancleRestoreBroadcast(){
		mNotificationManager.cancel(Constants.NOTIFY_DOING_ID);
		mNotificationManager.cancel(Constants.NOTIFY_FINISHED_ID);
		receiverIntent.putExtra("type",Constants.RESTORE_TASK_CANCLE);
		sendBroadcast(receiverIntent);
	}
	
	public void sendErrorBroadcast(){
		isRestoreError =true;
		mNotificationManager.cancel(Constants.NOTIFY_DOING_ID);
		receiverIntent.putExtra("type",Constants.RESTORE_TASK_ERROR);
		sendBroadcast(receiverIntent);
	}
	
	/**
	 * Chooses the restore by comparing backup_item with localized labels for SMS, contacts, MMS
	 * and call log. Any other entry with a non-null appName is treated as an app. A failure is
	 * broadcast as an error only while the last entry runs. With 3 entries, a failed SMS restore
	 * as entry 1 sends nothing, but the same failure as entry 3 sends RESTORE_TASK_ERROR.
	 */
	public void restore(String backup_item ,String place,String appName)
	{
		if(getString(R.string.sms).equals(backup_item))
		{
			// For SMS, place is a database file path. For MMS it is a folder, and for the call log
			// an XML file.
			boolean result = restoreSmsFromSD(place);
			if(false == result)
				if(current_task == total_task)
					sendErrorBroadcast();
		}else if(getString(R.string.contact).equals(backup_item))
		{
			boolean result = restoreContacts(place);
			if(false == result)
				if(current_task == total_task)
					sendErrorBroadcast();
		}else if(getString(R.string.mms).equals(backup_item))
		{
			boolean result = restoreMms(place);
			if(false == result)
				if(current_task == total_task)
					sendErrorBroadcast();	
		}else if(getString(R.string.call_log).equals(backup_item)){
			boolean result = restoreCalllogFromSd(place);
			if(false == result)
				if(current_task == total_task)
					sendErrorBroadcast();
	    }else 
	    {
	    	if (null != appName) {
	    		if (isCancled == true) {
					sendCancleRestoreBroadcast();
				}else {
					restoreApp(place);
				}
			}
	    }
	}
	
	/**
	 * Counts the app as one record of progress unless LewaOSV2.isB2cUser() returns true. It then
	 * broadcasts a 1-of-1 status under the app label either way.
	 */
	public void restoreApp(String place)
	{
		if(!LewaOSV2.isB2cUser()){
			progress ++;
			callback(progress);
		}
		sendUpdateBrodcast(1, 1 ,getString(R.string.app));
	}
	
	/**
	 * Scans every MMS row for a matching date and msg_box, where the last matching _id wins. It
	 * then reads that message's address using the same type pairing that restoreMms uses to pick
	 * number. It returns true only when that address equals number. An exception, for example from
	 * a null number, counts as no match.
	 */
	public boolean isHaveSameMms(String number ,int msg_box,String date){
		Cursor cursor = null;
		Cursor addrCursor = null;
		int msg_id = 0;
		int msgbox_number = 0;
		String messageNumber = null;
		boolean result =false;
		try{
			cursor = getContentResolver().query(Constants.MMS_URI,new String[] {"_id","date","msg_box"}, null, null, null);
			while (cursor.moveToNext()) {
				// The date is read as an int and turned into decimal text, so it must match
				// pdu.getDate() exactly. For example, "12345" matches only the text "12345".
				String pduDate = cursor.getInt(1) + "";
				msgbox_number = cursor.getInt(2);
				if (date.equals(pduDate)&& msg_box == msgbox_number) {
					msg_id = cursor.getInt(0);
				} 
			}
			// An msg_id of 0 means no row matched, so the address query is skipped and the result
			// stays false.
			if (msg_id != 0) {
				addrCursor = getContentResolver().query(Uri.withAppendedPath(Constants.MMS_URI, msg_id+"/addr"),new String[]{"address","type"}, "msg_id=" + msg_id, null, null);
				while (addrCursor.moveToNext()) {
					int type = addrCursor.getInt(1);
					// Box 2 takes the address of type 151 and box 1 the address of type 137, which
					// mirrors the choice restoreMms makes for number.
					if (msgbox_number == 2) {
						if (151 == type) {
							messageNumber = addrCursor.getString(0);
						} 
					}else if (msgbox_number == 1) {
						if (137 == type) {
							messageNumber = addrCursor.getString(0);
						} 
					}
				}
			}
			if(messageNumber !=null && number.equals(messageNumber))
			{
				result = true;
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}finally {
			if (cursor != null) 
				cursor.close();
			if (addrCursor != null) 
				addrCursor.close();
		}
		return result;
	}

	/**
	 * Restores from the first .xml file that listFiles returns inside place; with several, which
	 * one comes first is not defined. Returns false when the folder is missing or holds none, and
	 * true even after a cancel.
	 */
	public boolean restoreMms(String place){
		int current_count = 0;
		String filepath = null;
        File file = new File(place);
        FilenameFilter filter = new DataBaseFilterXml();
        // listFiles returns null when place is not a directory, which the check below treats like
        // an empty folder.
        File[] xmls = file.listFiles(filter);
        if (xmls == null || xmls.length == 0) {
        	return false;
        }
        filepath = xmls[0].getAbsolutePath();
        List <Mms> list_mmss = MmsUtil.getListMms(filepath);
        // Declared outside the loop, so a message with no address of the wanted type keeps the
        // number of the message before it, or null for the first one.
        String number = null;
        for (int i = 0; i < list_mmss.size(); i++) {
        	if(isCancled)
        	{
        		sendCancleRestoreBroadcast();
        		break;
        	}
        	// These are fields because insert reads the current message from them. They must be
        	// set here before insert is called.
        	mms = list_mmss.get(i);
        	parts = mms.getParts();
        	addrs = mms.getAddrs();
        	pdu = mms.getPdu();
        	msg_box = pdu.getMsgbox();
        	for (int j = 0 ; j < addrs.size() ;j ++) {
        		if(msg_box == 2){
            		if("151".equals(addrs.get(j).getType())){
            			number = addrs.get(j).getAddress();
            		}
            	}else if(msg_box == 1){
            		if("137".equals(addrs.get(j).getType())){
            			number = addrs.get(j).getAddress();
            		}
            	}
        	}
        	// A message already present is not inserted but still counts toward progress.
        	boolean isEquale = isHaveSameMms(number, msg_box, pdu.getDate());
        	if(isEquale == false){
        		long thread_id = Telephony.Threads.getOrCreateThreadId(this, number);
            	insert(msg_box,thread_id,place);
        	}
        	current_count ++ ;
        	progress ++;
    		callback(progress);
        	// Status is broadcast only for the first and last message. With 50 messages, that is
        	// at 1 and at 50.
        	if(current_count == 1 || current_count ==list_mmss.size())
        	sendUpdateBrodcast(list_mmss.size(),current_count,getString(R.string.mms));
		}
        return true;
	}
	/**
	 * Per-message state written by restoreMms and read by insert, both on the worker thread.
	 */
	private Part part;
	private List<Part> parts;
	private List<Addr> addrs;
	private Mms mms;
	private Pdu pdu;
	private int msg_box;
	
	/**
	 * ISO-8859-1 maps each byte to the char of the same value, so the result has one char per
	 * input byte.
	 */
	public String toIsoString(byte input[]) {
	       String str = "";
	        try {
	            str = new String(input, "iso-8859-1");
	        } catch (UnsupportedEncodingException e) {
	        }
	        return str;
	    }
	
	/**
	 * Writes the PDU row, then its parts, then its addresses. Each child row is keyed by the
	 * msg_id taken from the URI the PDU insert returns. If that insert or parseId throws, nothing
	 * else is written. Parts with other content types are skipped.
	 */
	public void insert(int msgbox,long thread_id,String place){
		ContentValues cv_pdu = new ContentValues();
		cv_pdu.put("thread_id", thread_id);
		cv_pdu.put("msg_box", msgbox);
		cv_pdu.put("read", pdu.getRead());
		// getDate must be decimal text. A NumberFormatException here is caught neither in insert
		// nor in restoreMms.
		cv_pdu.put("date", Long.parseLong(pdu.getDate()));
		String sub = pdu.getSub();
        // Any subject other than a single space is turned into bytes with the default charset and
        // then widened one byte per char. For example, UTF-8 "é", which is 0xC3 0xA9, is stored as
        // the two chars "Ã©" along with sub_cs 106.
        if(!" ".equals(sub)) {
            cv_pdu.put("sub", toIsoString(sub.getBytes()));
            cv_pdu.put("sub_cs", 106);
        } else {
            cv_pdu.put("sub", pdu.getSub());
        }
        cv_pdu.put("ct_t", pdu.getCt_t());
        cv_pdu.put("m_cls", pdu.getM_cls());
        cv_pdu.put("m_type", pdu.getM_type());
        cv_pdu.put("m_size", pdu.getM_size());
        cv_pdu.put("pri", pdu.getPri());
        cv_pdu.put("rr", pdu.getRr());
        cv_pdu.put("d_rpt", pdu.getD_rpt());
        cv_pdu.put("m_id", pdu.getM_id());
        cv_pdu.put("tr_id", pdu.getTr_id());
        Uri pdu_uri;
        long msg_id;
        try {
			pdu_uri = getContentResolver().insert(Telephony.Mms.CONTENT_URI, cv_pdu);
			 msg_id = ContentUris.parseId(pdu_uri);
		} catch (Exception e) {
			return;
		}
        Uri part_uri = Uri.parse("content://mms/" + msg_id + "/part");
        for (int i = 0; i < parts.size(); i++) {
        	part = parts.get(i);
        	// SMIL and plain-text parts keep the _data and text values from the backup. Image and
        	// audio parts instead have their bytes copied from the backup folder into the new
        	// part's stream.
        	if ("application/smil".equals(part.getCt())) {
            ContentValues cv = new ContentValues();
            cv.put("mid", msg_id);
            cv.put("seq", part.getSeq());
            cv.put("ct", part.getCt());
            cv.put("name", part.getName());
            cv.put("cid", part.getCid());
            cv.put("cl", part.getCl());
            if(part.getData() != null){
            	cv.put("_data", part.getData());
            }
            if(part.getText() != null){
				cv.put("text", part.getText());
			}
            getContentResolver().insert(part_uri, cv);
            cv.clear();
           }else if("image/jpeg".equals(part.getCt()) || "image/gif".equals(part.getCt())) {
        	   ContentValues cv = new ContentValues();
               cv.put("mid", msg_id);
               cv.put("seq", part.getSeq());
               cv.put("ct", part.getCt());
               cv.put("name", part.getName());
               cv.put("cid", part.getCid());
               cv.put("cl", part.getCl());
               Uri newPart_uri = getContentResolver().insert(part_uri, cv);
               // a failed attachment copy ends the insert without adding addresses
               if(!copyData(newPart_uri, part.getData(),place)){
            	   return;
               }
               cv.clear();
           } else if ("text/plain".equals(part.getCt())) {
               ContentValues cv = new ContentValues();
               cv.put("mid", msg_id);
               cv.put("seq", part.getSeq());
               cv.put("ct", part.getCt());
               cv.put("name", part.getName());
               cv.put("cid", part.getCid());
               cv.put("cl", part.getCl());
               cv.put("chset", "106");
               if(part.getData() != null){
               	cv.put("_data", part.getData());
               }
               if(part.getText() != null){
   				cv.put("text", part.getText());
   			}
               getContentResolver().insert(part_uri, cv);
               cv.clear();
          }else if ("audio/mpeg".equals(part.getCt()) || "audio/amr".equals(part.getCt()) || "audio/wav".equals(part.getCt())) {
              ContentValues cv = new ContentValues();
              cv.put("mid", msg_id);
              cv.put("seq", part.getSeq());
              cv.put("ct", part.getCt());
              cv.put("name", part.getName());
              cv.put("cid", part.getCid());
              cv.put("cl", part.getCl());
              Uri uri = getContentResolver().insert(part_uri, cv);
              // As with images, a failed audio copy returns early. The PDU row and the parts
              // already inserted stay in place, without any address rows.
              if(!copyData(uri, part.getData(),place)){
           	   return;
              }
              cv.clear();
         } 
       }
       // Every address of the message is stored, not only the one chosen as number.
       for (int i = 0; i < addrs.size(); i++) {
    	   	ContentValues cv_addr = new ContentValues();
    	   	cv_addr.put("msg_id", msg_id);
    	   	cv_addr.put("address", addrs.get(i).getAddress());
    	   	cv_addr.put("type", addrs.get(i).getType());
    	   	cv_addr.put("charset", 106);
    	   	getContentResolver().insert(Uri.parse("content://mms/" + msg_id + "/addr"), cv_addr);
    	   	cv_addr.clear();
       }
       }
	/**
	 * Uses the same copy loop as copyData, but reads place itself as the file, with no folder
	 * check.
	 */
	private boolean copyFile(Uri dataUri,String place) {
		boolean result = false;
		File file = new File(place);
		FileInputStream is = null;
		OutputStream os = null;
		try {
			is = new FileInputStream(file);
			os = getContentResolver().openOutputStream(dataUri);
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
			}
			result = true;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			try {
				if(is!=null){ 
					is.close();
				}
				if(null!=os){
					os.close();
				}
				
			} catch (IOException e) {
				// A failed close turns an otherwise complete copy into false.
				result = false;
			}
		}
		return result;
	}	
	/**
	 * Resolves name under place and refuses any name that lands outside it, such as "../x". It
	 * then streams the file in 1 KB chunks into the provider stream for dataUri. It returns false
	 * on a missing file or any I/O error, including one from the path check.
	 */
	private boolean copyData(Uri dataUri,String name,String place) {
		boolean result = false;
		File file = new File(place,name);
		FileInputStream is = null;
		OutputStream os = null;
		try {
			// new File(place, "") refers to the folder itself, used as the base for the
			// containment check.
			if (!isInsideFolder(new File(place, ""), file)) {
				return false;
			}
			is = new FileInputStream(file);
			os = getContentResolver().openOutputStream(dataUri);
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
			}
			result = true;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			try {
				if(is!=null){ 
					is.close();
				}
				if(null!=os){
					os.close();
				}
			} catch (IOException e) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. The trailing separator stops a sibling like
	 * "/backup2/a" from passing for the base "/backup". The base itself also fails, because
	 * "/backup" does not start with "/backup/".
	 */
	private static boolean isInsideFolder(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return filePath.startsWith(basePath);
	}

	public class  DataBaseFilterXml implements  FilenameFilter{
		@Override
		public boolean accept(File dir, String filename) {
			// The suffix test is case-sensitive, so "a.XML" is rejected.
			if(filename.endsWith(".xml"))
				return true;
			return false;
		}
	}
	
	/**
	 * Scans the whole call log and compares number, date and type as text against values. A record
	 * missing any of these throws on the first row, which is caught and counts as no match.
	 */
	public boolean isHaveSameCalllog(ContentValues values){
		boolean result = false;
		Cursor cursor = null;
		Uri uri = Uri.parse("content://call_log/calls");
		try {
			cursor = mContext.getContentResolver().query(uri,
					new String[] { CallLog.Calls.NUMBER,
							CallLog.Calls.DATE, CallLog.Calls.TYPE },
					null, null, null);
			while (cursor.moveToNext()) {
				String temp_number = cursor.getString(0);
				String temp_date = cursor.getLong(1) + "";
				String temp_type = cursor.getInt(2)+"";
				if(values.getAsString("number").equals(temp_number)
						&&values.getAsString("date").equals(temp_date)
						&&values.getAsString("type").equals(temp_type)){
					result = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
		return result;
	
	}
	
	/**
	 * Pull-parses the file. A count tag gives the total, each calllog start tag begins a fresh
	 * ContentValues, child tags fill it, and the calllog end tag inserts it unless it is a
	 * duplicate. Returns true when the whole document is read or a cancel stops it. Returns false
	 * on any exception, such as a missing file or a non-numeric count.
	 */
	public boolean restoreCalllogFromSd(String place){
		File f = new File(place);
        FileInputStream fis = null;
        boolean result = false;
        ContentValues values = null;
        int i = 0;
        int calllog_size = 0;
        try {
            fis = new FileInputStream(f);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(fis, "utf-8");
            int type = parser.getEventType();
            while(type != XmlPullParser.END_DOCUMENT){
            	if(isCancled == true){
            		sendCancleRestoreBroadcast();
            		break;
            	}
                switch(type){
                case XmlPullParser.START_TAG:
                	// Without a count tag, calllog_size stays 0, so only the status for the first
                	// record is broadcast.
                	if("count".equals(parser.getName())){
                		String count = parser.nextText();
                		if(count != null){
                			calllog_size = Integer.valueOf(count);
                		}
                	}
                	// A child tag seen before any calllog tag, or after one has closed, finds
                	// values null and throws, which ends the restore with false.
                	if("calllog".equals(parser.getName())) {
                        values = new ContentValues();
                    } else if("type".equals(parser.getName())) {
                        values.put("type", parser.nextText());
                    } else if("date".equals(parser.getName())) {
                        values.put("date", parser.nextText());
                    } else if("number".equals(parser.getName())) {
                        // CallLog.Calls.NUMBER is the "number" key that isHaveSameCalllog reads
                        // back.
                        values.put(CallLog.Calls.NUMBER, parser.nextText());
                    } else if("new".equals(parser.getName())) {
                        values.put("new", parser.nextText());
					} else if("duration".equals(parser.getName())) {
				        values.put("duration", parser.nextText());
					}
                    break;
                case XmlPullParser.END_TAG:
                	if("calllog".equals(parser.getName())){
                		boolean isExist = isHaveSameCalllog(values);
                		if(!isExist){
                			ContentResolver cr = getContentResolver();
                			cr.insert(CallLog.Calls.CONTENT_URI, values);
                		}
                		values = null;
                		i ++;
                		progress ++;
                		callback(progress);
                		if(i==1 ||i == calllog_size )
                		sendUpdateBrodcast(calllog_size,i, getString(R.string.call_log));
                	}
                    break;
                }
                // nextText leaves the parser on the matching END_TAG, so next() still moves on to
                // the following tag correctly.
                type = parser.next();
            }
            result = true;
        }catch(Exception e){
            result = false;
        }finally{
            try {
                if(fis != null){
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
	}

	public byte[] BitmapToBytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect on the output.
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
	    return baos.toByteArray();
	}
	
	/**
	 * True when any aggregated contact has exactly this display name. A query that throws counts
	 * as no match.
	 */
	public boolean isHavaSameContacts(String name){
		boolean result = false;
		Cursor contact_cursor = null;
		try {
			contact_cursor = getContentResolver().query(
					ContactsContract.Contacts.CONTENT_URI, null,
				ContactsContract.Contacts.DISPLAY_NAME + " = ?", new String[] { name }, null);
			if(contact_cursor.getCount()>0){
				result = true;
			}
		} catch (Exception e) {
			
		} finally {
			if(contact_cursor!= null){
				contact_cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * Takes the list ContactsHandler returns for path. A contact whose name already exists is
	 * skipped but still counts toward progress. Every other contact is inserted as one raw contact
	 * with data rows for name, photos, phones, emails, postal addresses and organizations. An
	 * empty list or any exception returns false, and rows inserted before the exception stay.
	 */
	public boolean restoreContacts(String path) {
		int current_count = 0;
		ContactsHandler contactsHandler = ContactsHandler.getInstance();
		try {
			List<ContactInfo> allContactInfos = contactsHandler.restoreContacts(path);
			if(allContactInfos.size()==0){
				return false;}
			int contacts_size = allContactInfos.size();
			for (ContactInfo info : allContactInfos) {
				if(isCancled == true){
            		sendCancleRestoreBroadcast();
            		break;
            	}
				boolean isEquale = isHavaSameContacts(info.getName());
				if(isEquale){
					progress ++;
					callback(progress);
					current_count ++;
					if(current_count == 1 || current_count ==contacts_size)
					sendUpdateBrodcast(contacts_size,current_count,getString(R.string.contact));
					continue;
				}
				ContentResolver cr = mContext.getContentResolver();
				// 第一次插入只为得到Contacts表中的自增长的Id号
				ContentValues values = new ContentValues();
				Uri rawContactUri = mContext.getContentResolver().insert(RawContacts.CONTENT_URI, values);
				long rawContactId = ContentUris.parseId(rawContactUri);
				values.clear();
				//插入姓名内容
				values.put(Data.RAW_CONTACT_ID, rawContactId);
	            values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
	            // The whole stored name goes into GIVEN_NAME, and isHavaSameContacts compares
	            // later runs against the display name.
	            values.put(StructuredName.GIVEN_NAME, info.getName());
	            mContext.getContentResolver().insert(Data.CONTENT_URI, values);
	            //插入头像
				List<PhotoInfo> photos = info.getPhotoInfo();
				for (PhotoInfo photoInfo : photos) {
					values.clear();
					values.put(Data.RAW_CONTACT_ID, rawContactId);
					values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
					values.put(Photo.IS_SUPER_PRIMARY, 1);
					values.put(Photo.PHOTO, photoInfo.photoBytes);
					mContext.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
				}
				//插入电话内容
				List<PhoneInfo> list_phone= info.getPhones();
				for (PhoneInfo phoneInfo : list_phone) {
					values.clear();
					values.put(Data.RAW_CONTACT_ID, rawContactId);
					values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
	                values.put(Phone.NUMBER, phoneInfo.number);
	                values.put(Phone.TYPE, phoneInfo.type);
	                mContext.getContentResolver().insert(Data.CONTENT_URI, values);
				}
				// 插入email内容
                 List<EmailInfo> list_email= info.getEmail();
                for (EmailInfo emailInfo : list_email) {
                	values.clear();
                	values.put(Data.RAW_CONTACT_ID, rawContactId);
	                values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
	                values.put(Email.DATA1, emailInfo.email);
	                values.put(Email.TYPE, emailInfo.type);
	                mContext.getContentResolver().insert(Data.CONTENT_URI, values);
				}
              //插入address内容
                 List<PostalInfo> list_address= info.getPostal();
                for (PostalInfo addressInfo : list_address) {
                	values.clear();
        			values.put(Data.RAW_CONTACT_ID, rawContactId);
        			values.put(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
        			values.put(StructuredPostal.DATA, addressInfo.address);
        			values.put(StructuredPostal.TYPE, addressInfo.type);
        		    cr.insert(Data.CONTENT_URI, values);
                }
                 //插入company内容
                 List<OrganizationInfo> list_company = info.getOrganization();
                 for (OrganizationInfo companyInfo : list_company) {
                	 values.clear();
                     values.put(Data.RAW_CONTACT_ID, rawContactId);
                     values.put(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
                     values.put(Organization.DATA, companyInfo.companyName);
                     values.put(Organization.TYPE, companyInfo.type);
                     cr.insert(Data.CONTENT_URI, values);
				}
                 progress ++;
                 callback(progress);
                 current_count ++;
                 // Status is broadcast only for the first and last contact, whether or not they
                 // were skipped as duplicates.
                 if(current_count == 1 || current_count ==contacts_size)
                 sendUpdateBrodcast(contacts_size,current_count,getString(R.string.contact));
                 }
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Combines the overall position (total_task, current_task) with the position inside the
	 * current entry (max, current) and its label. It marks the broadcast as RESTORE_TASK_DOING.
	 */
	public void sendUpdateBrodcast(int max,int current,String item){
		ProgressStatus status = new ProgressStatus(total_task,current_task,max,current,item);
		receiverIntent.putExtra("type",Constants.RESTORE_TASK_DOING);
		receiverIntent.putExtra("status",status);
		sendBroadcast(receiverIntent);
	}
	
	/**
	 * Full scan of the SMS store. Address and date are compared as strings, and type as the
	 * decimal form of the int. A failed query counts as no match, so the message is inserted.
	 */
	public boolean isHaveSameSms(ContentValues values){
		boolean result =false;
		ContentResolver cr = mContext.getContentResolver();
		Uri uri = Uri.parse("content://sms/");
		Cursor sms_cursor = null;
		try{
			sms_cursor = cr.query(uri,new String[]{"address","date","type"}, null, null, null);
			while (sms_cursor.moveToNext()) {
				String temp_address=sms_cursor.getString(0);
				String temp_date=sms_cursor.getString(1);
				String temp_type = sms_cursor.getInt(2)+"";
				if(values.getAsString("address").equals(temp_address)
						&&values.getAsString("date").equals(temp_date)
						&&values.getAsString("type").equals(temp_type)){
					result= true;
				}
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(sms_cursor != null && !sms_cursor.isClosed()){
				sms_cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * The backup file is a SQLite database read in oldest-first date order. An empty table, or a
	 * file SQLite cannot open or read (missing, or without the sms table), returns false. A
	 * cancel still returns true.
	 */
	public boolean restoreSmsFromSD(String fileName)
	{
		int current_count = 0;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = SQLiteDatabase.openDatabase(fileName, null, SQLiteDatabase.OPEN_READONLY);
			cursor = db.query(TABLE_SMS, SMS_COLUMNS, null, null, null, null, "date ASC");
			if (cursor == null){
				return false;
			}
			int sms_size = cursor.getCount();
			if (sms_size > 0) {
				while (cursor.moveToNext()) {
					if(isCancled == true){
	            		sendCancleRestoreBroadcast();
	            		break;
	            	}
					// Each row triggers a full scan of the phone's SMS store before it is
					// inserted.
					copyToPhoneMemory(cursor);
					current_count ++;
					progress ++;
					callback(progress);
					if(current_count == 1 || current_count ==sms_size)
					sendUpdateBrodcast(sms_size,current_count,getString(R.string.sms));
				}
				return true;
		 }
		} catch (SQLiteException e) {
			e.printStackTrace();
		}finally{
			if(cursor != null)
				cursor.close();
			if(db != null)
				db.close();
	    }
		return false;
	}
	
	@SuppressLint("NewApi")
	private void copyToPhoneMemory(Cursor cursor) {
		String address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
		String body = cursor.getString(cursor.getColumnIndexOrThrow("body"));
		// date is compared later as text. getAsString on this Long gives its decimal form, which
		// must equal the string the phone store returns.
		Long date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
		int messsageType = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
		int read = cursor.getInt(cursor.getColumnIndexOrThrow("read"));
		int seen = cursor.getInt(cursor.getColumnIndexOrThrow("seen"));
		ContentValues values = new ContentValues(6);
		values.put("address", address);
		values.put("date", date);
		values.put("body", body);
		values.put("type", messsageType);
        values.put("read", read);
        values.put("seen", seen);
        boolean isEquale = isHaveSameSms(values);
        if(isEquale == false){
        	getContentResolver().insert(Telephony.Sms.CONTENT_URI, values);
        }
    }
}
