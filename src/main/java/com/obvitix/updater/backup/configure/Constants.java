/*
 * Holds shared backup and restore constants: integer codes for task phases, message and
 * notification ids, the backup directory and the file names inside it, the preference file name
 * and per-item permission keys, message content URIs and broadcast action strings.
 */
package com.obvitix.updater.backup.configure;

import android.net.Uri;
import android.os.Environment;

public class Constants {

	/**
	 * Backup phase codes run from 200 to 204 and restore codes from 210 to 214, so the two ranges
	 * never overlap.
	 */
	public static final int BACKUP_TASK_START = 200;
	public static final int BACKUP_TASK_DOING = 201;
	public static final int BACKUP_TASK_FINISHED = 202;
	public static final int BACKUP_TASK_ERROR = 203;
	public static final int BACKUP_TASK_CANCLE = 204;

	public static final int RESTORE_TASK_START = 210;
	public static final int RESTORE_TASK_DOING = 211;
	public static final int RESTORE_TASK_FINISHED = 212;
	public static final int RESTORE_TASK_ERROR = 213;
	public static final int RESTORE_TASK_CANCLE = 214;

	public static final int LOADING_FINISHED = 117;
	public final static int MESSAGE_TYPE_LIST = 100;
	public final static int MESSAGE_EXCEPTION_ID = 0;
	public final static int MESSAGE_NORMAL_ID = 1;
	public final static int MESSAGE_FINISH_ID = 2;

	public final static String CALLLOG_PACKNAME = "com.android.phone";
	public final static String SMS_PACKNAME = "com.android.mms";
	public final static String CONTACT_PACKNAME = "com.android.providers.contacts";

	/**
	 * Built once when the class loads, from the external storage path plus a fixed subfolder
	 * ending in a slash, so file names can be appended directly.
	 */
	public final static String BACKUP_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/LewaBackup/";
	public final static String BACKUP_FILE_CONFIG = "config";
	public final static String BACKUP_MMS_FILENAME = "mms_backup";
	public final static String BACKUP_SMS_FILENAME = "sms_backup";
	public final static String BACKUP_APP_FILENAME = "app_backup";
	public final static String BACKUP_CONTACTS_FILENAME = "contact_backup";
	public final static String BACKUP_CALLLOG_FILENAME = "calllog_backup";

	/**
	 * These keys are read as ints by the result adapter, where a stored 0 selects the permission
	 * error for that item.
	 */
	public final static String MMS_PERMISSION = "mms_permission";
	public final static String SMS_PERMISSION = "sms_permission";
	public final static String CONTACT_PERMISSION = "contact_permission";
	public final static String CALLLOG_PERMISSION = "callog_permission";
	public final static Uri MMS_URI = Uri.parse("content://mms/");
	public final static Uri MMS_PART_URI = Uri.parse("content://mms/part");

	public final static String BACKUPRECEIVER_ACTION = "com.obvitix.backup.status";
	public final static String RESTOREPRECEIVER_ACTION = "com.obvitix.restore.status";
	public final static int NOTIFY_DOING_ID = 10;
	public final static int NOTIFY_FINISHED_ID = 12;
	public final static int NOTIFY_EXCEPTION_ID = 13;
}
