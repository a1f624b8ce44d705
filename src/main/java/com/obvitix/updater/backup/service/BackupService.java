/*
 * Binding stores the expected record count for the notification, and registering a callback
 * through the binder starts backupAction, which resets the run state and starts one worker thread.
 * The worker sends each checked item to backup, which chooses by packname between an SMS SQLite
 * database, a contacts vCard, a call log XML, an MMS XML with media files beside it, or an APK
 * copy, each in its own subfolder. Every record calls step, which advances the shared progress
 * counter for the callbacks and the notification, and each item ends in finishItem. cancle sets a
 * volatile flag that every record loop checks; the run ends with a result notification or a cancel
 * broadcast.
 */
package com.obvitix.updater.backup.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.provider.CallLog;
import android.util.Xml;
import android.widget.RemoteViews;

import com.google.android.mms.pdu.EncodedStringValue;
import com.obvitix.updater.R;
import com.obvitix.updater.UpdaterApp;
import com.obvitix.updater.backup.BackupProcessActivity;
import com.obvitix.updater.backup.BackupResultActivity;
import com.obvitix.updater.backup.ICallback;
import com.obvitix.updater.backup.configure.Constants;
import com.obvitix.updater.backup.domain.AppInfo;
import com.obvitix.updater.backup.domain.ContactInfo;
import com.obvitix.updater.backup.domain.Group;
import com.obvitix.updater.backup.domain.ProgressStatus;
import com.obvitix.updater.backup.modle.ContactsHandler;
import com.obvitix.updater.backup.utils.AppUtil;
import com.obvitix.updater.backup.utils.FileMangerUtil;
import com.obvitix.updater.backup.utils.MmsUtil;
import com.obvitix.updater.utils.PreferencesHelper;

import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Writes the checked items of UpdaterApp.getGroups() into a new folder
 * BACKUP_DIR/yyyy-MM-dd-HH-mm/ in the formats RestoreService reads, and reports on
 * Constants.BACKUPRECEIVER_ACTION: type 201 with "status" for progress and each finished item, 203
 * with "erroe_status" for a failed item, 204 after a cancel.
 */
public class BackupService extends Service {
	/**
	 * Each row is copied into the columns of the same names in the sms table made in backupSms,
	 * since cursorRowToContentValues uses the cursor's column names as keys.
	 */
	private static final String[] SMS_COLUMNS = { "thread_id", "address", "person", "date",
			"protocol", "read", "status", "type", "reply_path_present", "subject", "body",
			"service_center", "locked", "error_code", "seen" };
	/**
	 * Written as child tags named by these columns, in this order.
	 */
	private static final String[] CALLLOG_COLUMNS = { CallLog.Calls.TYPE, CallLog.Calls.DATE,
			CallLog.Calls.NUMBER, CallLog.Calls.NEW, CallLog.Calls.DURATION };
	/**
	 * The pdu columns: _id (written as "id"), the text ones, then the int ones; last the subject's
	 * charset, which is not written.
	 */
	private static final String[] PDU_COLUMNS = { "_id", "date", "sub", "ct_t", "m_cls", "m_id",
			"tr_id", "msg_box", "read", "m_type", "m_size", "pri", "rr", "d_rpt", "sub_cs" };
	/**
	 * Index 7 is msg_box: backupMms reads columns before it with getString and from it on with
	 * getInt.
	 */
	private static final int PDU_FIRST_INT = 7;
	private static final int PDU_SUB = 2;
	/**
	 * The last index serves both as the bound of the column loop and as the charset of the sub
	 * column.
	 */
	private static final int PDU_SUB_CS = 14;
	/**
	 * Read by index: 0 is the part id, 1 to 5 are written as tags, 2 also decides the kind of
	 * part, 6 is _data and 7 the text.
	 */
	private static final String[] PART_COLUMNS = { "_id", "seq", "ct", "name", "cid", "cl",
			"_data", "text" };

	/**
	 * Total records expected, taken from the bind intent; 0 turns off the progress in the
	 * notification.
	 */
	private int mBackupSize;
	/**
	 * Set from the binder and read by the worker thread, hence volatile.
	 */
	private volatile boolean isCancled;
	/**
	 * True once any item failed; chooses the text, target and id of the result notification.
	 */
	private boolean isError;
	private int total_task;
	private int current_task;
	/**
	 * Counts records across all items of a run and is reset only in backupAction.
	 */
	private int progress;
	/**
	 * Folder of the current run; backup deletes subfolders of it when an item fails.
	 */
	private File backupDir;
	private NotificationManager mNotificationManager;
	private Notification mNotification_doing;
	private RemoteCallbackList<ICallback> mCallbacks = new RemoteCallbackList<ICallback>();

	/**
	 * Registering a callback starts a backup run on a worker thread.
	 */
	private IService.Stub mBinder = new IService.Stub() {
		@Override
		public void registerCallback(ICallback cb) throws RemoteException {
			if (cb != null) {
				mCallbacks.register(cb);
			}
			// Runs on every registration, even with a null callback, so each call starts its own
			// run with its own folder.
			backupAction();
		}

		@Override
		public void cancle() throws RemoteException {
			// Only sets the flag; the worker stops at the next check, after finishing the record
			// in hand.
			isCancled = true;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Defaults to 0 when the extra is absent.
		mBackupSize = intent.getIntExtra("mBackupSize", 0);
		return mBinder;
	}

	public void backupAction() {
		final ArrayList<Group> groups = ((UpdaterApp) getApplicationContext()).getGroups();
		// Without groups nothing starts and nothing is broadcast.
		if (groups == null) {
			return;
		}
		isCancled = false;
		isError = false;
		progress = 0;
		current_task = 0;
		total_task = AppUtil.getChooseBackupItemCount(groups);
		// The folder name has minute resolution, so two runs within the same minute use the same
		// folder.
		String time = new SimpleDateFormat("yyyy-MM-dd-HH-mm").format(new Date());
		FileMangerUtil.createBackupDir();
		FileMangerUtil.createBackupTimeDir(time);
		backupDir = new File(Constants.BACKUP_DIR, time);
		// The run's folder path is stored under new_create_file.
		new PreferencesHelper(this, Constants.BACKUP_FILE_CONFIG).putValue("new_create_file",
				backupDir.getAbsolutePath());
		// The notification must exist before any step reaches callback, which updates it.
		setUpNotification();
		new Thread() {
			public void run() {
				for (Group group : groups) {
					// After a cancel each inner loop stops at once, and the outer loop runs out
					// without backing anything up.
					for (int i = 0; i < group.getAppinforsCount() && !isCancled; i++) {
						AppInfo appInfo = group.getAppInfoItem(i);
						if (appInfo.isChecked()) {
							// Counts checked items started, from 1, for ProgressStatus.
							current_task++;
							backup(appInfo);
						}
					}
				}
				// The ongoing notification is removed whether the run finished or was cancelled.
				mNotificationManager.cancel(Constants.NOTIFY_DOING_ID);
				if (isCancled) {
					mNotificationManager.cancel(Constants.NOTIFY_FINISHED_ID);
					sendBroadcast(new Intent(Constants.BACKUPRECEIVER_ACTION).putExtra("type",
							Constants.BACKUP_TASK_CANCLE));
				} else {
					showResultNotification();
				}
			}
		}.start();
	}

	/**
	 * Backs up one item. A failure removes what the item wrote and reports 203; a refused
	 * permission also sets the item's permission flag to 0.
	 */
	private void backup(AppInfo appInfo) {
		// For system data packname is a localized label, matched against the same string resources
		// in the current locale.
		String item = appInfo.getPackname();
		String folder = null;
		String permission = null;
		try {
			if (getString(R.string.sms).equals(item)) {
				folder = Constants.BACKUP_SMS_FILENAME;
				permission = Constants.SMS_PERMISSION;
				backupSms(item);
			} else if (getString(R.string.contact).equals(item)) {
				folder = Constants.BACKUP_CONTACTS_FILENAME;
				permission = Constants.CONTACT_PERMISSION;
				backupContacts(item);
			} else if (getString(R.string.call_log).equals(item)) {
				folder = Constants.BACKUP_CALLLOG_FILENAME;
				permission = Constants.CALLLOG_PERMISSION;
				backupCalllog(item);
			} else if (getString(R.string.mms).equals(item)) {
				folder = Constants.BACKUP_MMS_FILENAME;
				permission = Constants.MMS_PERMISSION;
				backupMms(item);
			} else {
				// Apps are reported by their display name instead of the package name.
				item = appInfo.getAppname();
				backupApp(appInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Only system data sets a folder, so only those items are cleaned up; a failed app
			// copy deletes nothing.
			if (folder != null) {
				if (e instanceof SecurityException) {
					// A SecurityException stores 0 under the item's permission key in the backup
					// preferences.
					new PreferencesHelper(this, Constants.BACKUP_FILE_CONFIG).putValue(permission, 0);
				}
				// Removes the whole subfolder of that kind, including any file written before the
				// failure.
				FileMangerUtil.deleteDirectory(new File(backupDir, folder).getAbsolutePath());
			}
			isError = true;
			// The failed item is reported with its task numbers and name but no record counts.
			sendBroadcast(new Intent(Constants.BACKUPRECEIVER_ACTION).putExtra("type",
					Constants.BACKUP_TASK_ERROR).putExtra("erroe_status",
					new ProgressStatus(total_task, current_task, item)));
		}
	}

	private File itemDir(String name) {
		File dir = new File(backupDir, name);
		// Creates any missing parents too; existing folders are reused.
		dir.mkdirs();
		return dir;
	}

	/**
	 * One record done: the progress goes to the callbacks, and the item's first record of several
	 * is reported.
	 */
	private void step(int sum, int count, String item) {
		progress++;
		callback(progress);
		// Example: an item of 5 records is reported here at count 1 and then as 5/5 by finishItem;
		// an item of 1 record is reported only by finishItem.
		if (count == 1 && sum > 1) {
			sendUpdateBroadcast(sum, count, item);
		}
	}

	/**
	 * The item is done: system data gets its count line in preference.txt, then the item is
	 * reported finished.
	 */
	private void finishItem(int sum, String item, boolean isSystemData) {
		// A cancelled item gets neither its count line nor a finished report.
		if (isCancled) {
			return;
		}
		if (isSystemData) {
			// The count line is written even when sum is 0.
			FileMangerUtil.writeBackupSumToFile(backupDir, sum, item);
		}
		sendUpdateBroadcast(sum, sum, item);
	}

	private void sendUpdateBroadcast(int sum, int count, String item) {
		sendBroadcast(new Intent(Constants.BACKUPRECEIVER_ACTION).putExtra("type",
				Constants.BACKUP_TASK_DOING).putExtra("status",
				new ProgressStatus(total_task, current_task, sum, count, item)));
	}

	private void backupSms(String item) {
		Cursor cursor = getContentResolver().query(Uri.parse("content://sms"), SMS_COLUMNS, null,
				null, "date ASC");
		try {
			int sum = cursor.getCount();
			if (sum > 0) {
				File file = new File(itemDir(Constants.BACKUP_SMS_FILENAME), "sms_" + MmsUtil.getTime() + ".db");
				SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
				try {
					// The table's columns match SMS_COLUMNS, which insertOrThrow needs for every
					// key of the copied row.
					db.execSQL("CREATE TABLE sms (thread_id INTEGER, address TEXT, person INTEGER,"
							+ " date INTEGER, protocol INTEGER, read INTEGER, status INTEGER,"
							+ " type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT,"
							+ " service_center TEXT, locked INTEGER, error_code INTEGER, seen INTEGER)");
					// count runs from 1 so that step can tell the first record.
					for (int count = 1; !isCancled && cursor.moveToNext(); count++) {
						ContentValues values = new ContentValues();
						DatabaseUtils.cursorRowToContentValues(cursor, values);
						// A failed insert throws, and backup then deletes the SMS folder and
						// reports the error.
						db.insertOrThrow("sms", null, values);
						step(sum, count, item);
					}
				} finally {
					db.close();
				}
			}
			// Runs even when there are no messages, so an empty store is still reported finished
			// with 0.
			finishItem(sum, item, true);
		} finally {
			cursor.close();
		}
	}

	private void backupContacts(String item) throws IOException {
		ContactsHandler handler = ContactsHandler.getInstance();
		// All contacts are loaded into memory before anything is written.
		List<ContactInfo> contacts = handler.getContactInfos(this);
		int sum = contacts.size();
		if (sum > 0) {
			File file = new File(itemDir(Constants.BACKUP_CONTACTS_FILENAME), "contacts_" + MmsUtil.getTime() + ".vcf");
			// UTF-8, the charset ContactsHandler reads the file back in.
			Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			try {
				for (int count = 1; !isCancled && count <= sum; count++) {
					// count is 1-based, hence the index count − 1.
					writer.write(handler.toVCard(contacts.get(count - 1)));
					step(sum, count, item);
				}
			} finally {
				writer.close();
			}
		}
		finishItem(sum, item, true);
	}

	private void backupCalllog(String item) throws IOException {
		Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, CALLLOG_COLUMNS,
				null, null, null);
		try {
			int sum = cursor.getCount();
			if (sum > 0) {
				OutputStream out = new FileOutputStream(new File(itemDir(Constants.BACKUP_CALLLOG_FILENAME), "calllog_" + MmsUtil.getTime() + ".xml"));
				try {
					// The root tag and its count child are written before any record.
					XmlSerializer serializer = startXml(out, "calllogs", sum);
					for (int count = 1; !isCancled && cursor.moveToNext(); count++) {
						serializer.startTag(null, "calllog");
						for (int i = 0; i < CALLLOG_COLUMNS.length; i++) {
							// Every column is read as text; a null value gives an empty tag.
							tag(serializer, CALLLOG_COLUMNS[i], cursor.getString(i));
						}
						serializer.endTag(null, "calllog");
						step(sum, count, item);
					}
					// The document is closed after a cancel as well, so a partial file is still
					// well formed.
					serializer.endTag(null, "calllogs");
					serializer.endDocument();
				} finally {
					out.close();
				}
			}
			finishItem(sum, item, true);
		} finally {
			cursor.close();
		}
	}

	/**
	 * Each MMS with its pdu, addr and part rows; image and audio parts are saved beside the XML
	 * and named in their data tag, text and other parts keep their text.
	 */
	private void backupMms(String item) throws IOException {
		ContentResolver cr = getContentResolver();
		Cursor pdus = cr.query(Constants.MMS_URI, PDU_COLUMNS, null, null, null);
		try {
			int sum = pdus.getCount();
			if (sum > 0) {
				File dir = itemDir(Constants.BACKUP_MMS_FILENAME);
				OutputStream out = new FileOutputStream(new File(dir, "mms_" + MmsUtil.getTime() + ".xml"));
				try {
					XmlSerializer serializer = startXml(out, "mmss", sum);
					for (int count = 1; !isCancled && pdus.moveToNext(); count++) {
						// This id selects the message's addr and part rows below.
						String id = pdus.getString(0);
						serializer.startTag(null, "mms");
						serializer.startTag(null, "pdu");
						tag(serializer, "id", id);
						// Indices 1 to 13 are written, 1 to 6 as text and 7 to 13 as numbers;
						// sub_cs at 14 is not written.
						for (int i = 1; i < PDU_SUB_CS; i++) {
							String text = i < PDU_FIRST_INT ? pdus.getString(i) : String.valueOf(pdus.getInt(i));
							if (i == PDU_SUB && text != null) {
								// the provider keeps the encoded subject as ISO-8859-1 chars, its charset in sub_cs
								text = new EncodedStringValue(pdus.getInt(PDU_SUB_CS),
										text.getBytes(StandardCharsets.ISO_8859_1)).getString();
							}
							tag(serializer, PDU_COLUMNS[i], text);
						}
						serializer.endTag(null, "pdu");
						// Addresses are read from the message's own addr path, MMS_URI/<id>/addr.
						Cursor addrs = cr.query(Uri.withAppendedPath(Constants.MMS_URI, id + "/addr"),
								new String[] { "address", "type" }, "msg_id=?", new String[] { id }, null);
						while (addrs.moveToNext()) {
							serializer.startTag(null, "addr");
							tag(serializer, "address", addrs.getString(0));
							tag(serializer, "type", addrs.getString(1));
							serializer.endTag(null, "addr");
						}
						addrs.close();
						Cursor parts = cr.query(Constants.MMS_PART_URI, PART_COLUMNS, "mid=?",
								new String[] { id }, null);
						while (parts.moveToNext()) {
							serializer.startTag(null, "part");
							// Writes seq, ct, name, cid and cl.
							for (int i = 1; i <= 5; i++) {
								tag(serializer, PART_COLUMNS[i], parts.getString(i));
							}
							String partId = parts.getString(0);
							String ct = parts.getString(2);
							// The file name comes from the message date and the part's row
							// position, for images and audio alike.
							String fileName = MmsUtil.generateImageFileName(pdus.getString(1), parts.getPosition());
							if (MmsUtil.isCtTypeAnImage(ct)) {
								MmsUtil.saveBitmap(MmsUtil.getMmsImage(partId, this), fileName, dir);
								tag(serializer, "data", fileName);
							} else if (MmsUtil.isCtTypeAutoMpeg(ct)) {
								InputStream in = MmsUtil.getMmsAudio(partId, this);
								MmsUtil.saveAudio(in, fileName, dir);
								in.close();
								tag(serializer, "data", fileName);
							} else {
								String text = parts.getString(7);
								// A part with no text column but with _data has its content read
								// through the helper.
								if (text == null && parts.getString(6) != null) {
									text = MmsUtil.getMmsTextContentHelper(partId, this);
								}
								// A part with no text at all gives an empty text tag.
								tag(serializer, "text", text);
							}
							serializer.endTag(null, "part");
						}
						parts.close();
						serializer.endTag(null, "mms");
						// One step per message, however many parts it has.
						step(sum, count, item);
					}
					serializer.endTag(null, "mmss");
					serializer.endDocument();
				} finally {
					out.close();
				}
			}
			finishItem(sum, item, true);
		} finally {
			pdus.close();
		}
	}

	/**
	 * Copies the app's APK to app_backup/<package>.apk (MmsUtil.saveAudio copies any stream into
	 * a file of a folder).
	 */
	private void backupApp(AppInfo appInfo) throws IOException {
		// Named by package, so backing up the same app twice in a run overwrites the copy.
		File target = new File(itemDir(Constants.BACKUP_APP_FILENAME), appInfo.getPackname() + ".apk");
		InputStream in = new FileInputStream(appInfo.getAbsolutePath());
		try {
			MmsUtil.saveAudio(in, target.getName(), target.getParentFile());
		} finally {
			in.close();
		}
		// A missing target file after the copy becomes an IOException, so backup reports the app
		// as failed.
		if (!target.isFile()) {
			throw new IOException("cannot write " + target);
		}
		// Apps count as one record; with sum 1 step sends no broadcast, and finishItem reports 1/1
		// and writes no count line.
		step(1, 1, appInfo.getAppname());
		finishItem(1, appInfo.getAppname(), false);
	}

	private static XmlSerializer startXml(OutputStream out, String root, int count) throws IOException {
		XmlSerializer serializer = Xml.newSerializer();
		serializer.setOutput(out, "utf-8");
		// Declares the document standalone.
		serializer.startDocument("utf-8", true);
		serializer.startTag(null, root);
		// The count is the number of rows found, while a cancel may leave fewer records in the
		// file.
		tag(serializer, "count", String.valueOf(count));
		return serializer;
	}

	private static void tag(XmlSerializer serializer, String name, String text) throws IOException {
		serializer.startTag(null, name);
		// A null value gives an empty element rather than being skipped.
		if (text != null) {
			serializer.text(text);
		}
		serializer.endTag(null, name);
	}

	/**
	 * Hands the progress to the callbacks and refreshes the progress notification every third
	 * record and at the end.
	 */
	public void callback(int count) {
		// Each beginBroadcast must be matched by finishBroadcast, which follows the loop.
		int n = mCallbacks.beginBroadcast();
		for (int i = 0; i < n; i++) {
			try {
				mCallbacks.getBroadcastItem(i).showProgress(count);
			} catch (RemoteException e) {
				// A RemoteException stops the loop, so the remaining callbacks miss this update.
				break;
			}
		}
		mCallbacks.finishBroadcast();
		// Example: with mBackupSize 10 the notification updates at 3, 6, 9 and 10; at 9 it shows
		// 9/10 and 90%, and with size 3 a count of 1 would give 33% through integer division.
		if (mBackupSize > 0 && (count % 3 == 0 || count == mBackupSize)) {
			RemoteViews contentView = mNotification_doing.contentView;
			contentView.setProgressBar(R.id.notification_progress_bar, mBackupSize, count, false);
			contentView.setTextViewText(R.id.notification_progress_left, count + "/" + mBackupSize);
			contentView.setTextViewText(R.id.notification_progress_percentage, (count * 100 / mBackupSize) + "%");
			mNotificationManager.notify(Constants.NOTIFY_DOING_ID, mNotification_doing);
		}
	}

	private void setUpNotification() {
		mNotification_doing = new Notification(R.drawable.ic_updater, getString(R.string.backuping),
				System.currentTimeMillis());
		// Ongoing, so the user cannot swipe it away while the backup runs.
		mNotification_doing.flags = Notification.FLAG_ONGOING_EVENT;
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.layout_backup_restore_progress_notification);
		contentView.setTextViewText(R.id.notification_progress_app_name, getString(R.string.backuping));
		contentView.setTextViewText(R.id.notification_progress_app_time,
				new SimpleDateFormat("HH:mm").format(new Date()));
		mNotification_doing.contentView = contentView;
		// Tapping it opens BackupProcessActivity.
		mNotification_doing.contentIntent = PendingIntent.getActivity(this, 0, new Intent(this,
				BackupProcessActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
		mNotificationManager.notify(Constants.NOTIFY_DOING_ID, mNotification_doing);
	}

	private void showResultNotification() {
		// isError chooses the text, whether a tap opens anything and the notification id.
		int text = isError ? R.string.backup_exception : R.string.backup_finish;
		Notification notification = new Notification(R.drawable.ic_updater, getString(text),
				System.currentTimeMillis());
		// Removed when tapped.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.layout_backup_restore_result_notification);
		contentView.setTextViewText(R.id.notifivation_result_title, getString(text));
		notification.contentView = contentView;
		// Only a successful run opens BackupResultActivity on tap.
		if (!isError) {
			notification.contentIntent = PendingIntent.getActivity(this, 0, new Intent(this,
					BackupResultActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
		}
		// Separate ids keep an error notification and a finished one from replacing each other.
		mNotificationManager.notify(isError ? Constants.NOTIFY_EXCEPTION_ID
				: Constants.NOTIFY_FINISHED_ID, notification);
	}
}
