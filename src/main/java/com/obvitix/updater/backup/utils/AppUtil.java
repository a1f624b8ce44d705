/*
 * Gathers the entries shown in the backup and restore lists. These are the four kinds of system
 * data, counted through content providers, and the user apps, either installed or found as APK
 * files in a backup folder. The static arrays are parallel and indexed by kind, so every index
 * passed in must be 0 to 3, in the order given in the class comment. Each entry is an AppInfo, and
 * getChooseBackupItemCount later counts the checked ones across groups to size a run.
 */
package com.obvitix.updater.backup.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.obvitix.updater.R;
import com.obvitix.updater.backup.configure.Constants;
import com.obvitix.updater.backup.domain.AppInfo;
import com.obvitix.updater.backup.domain.Group;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the items of the backup and restore lists. System data always comes in the order of
 * R.array.system_data_items: sms, contact, call log, mms.
 */
public class AppUtil {

	private static final int[] DEFAULT_ICONS = { R.drawable.item_sms,
			R.drawable.item_contacts, R.drawable.item_call_log, R.drawable.item_mms };
	/**
	 * The mms entry reuses the sms package, so getSystemIcon(3) returns the same icon as
	 * getSystemIcon(0).
	 */
	private static final String[] SYSTEM_PACKAGES = { Constants.SMS_PACKNAME,
			Constants.CONTACT_PACKNAME, Constants.CALLLOG_PACKNAME, Constants.SMS_PACKNAME };
	private static final Uri[] COUNT_URIS = { Uri.parse("content://sms"),
			ContactsContract.Contacts.CONTENT_URI, CallLog.Calls.CONTENT_URI, Constants.MMS_URI };

	public static Drawable[] getDrawableIcon(Context context, String[] items) {
		Drawable[] icons = new Drawable[items.length];
		for (int i = 0; i < items.length; i++) {
			// Only the position is used, not the item text, so items must have at most four
			// entries, one per kind.
			icons[i] = getDefaultIcon(i, context);
		}
		return icons;
	}

	/**
	 * The number of records of each kind on the device; a kind that cannot be read counts 0.
	 */
	public static int[] getItemCount(Context context) {
		int[] counts = new int[COUNT_URIS.length];
		for (int i = 0; i < COUNT_URIS.length; i++) {
			Cursor cursor = null;
			try {
				// Asking for _id alone is enough, since only the number of rows is used.
				cursor = context.getContentResolver().query(COUNT_URIS[i],
						new String[] { "_id" }, null, null, null);
				counts[i] = cursor == null ? 0 : cursor.getCount();
			} catch (Exception e) {
				counts[i] = 0;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return counts;
	}

	public static List<AppInfo> getSystemData(String[] names, Drawable[] icons,
			int[] counts) {
		// new String[] is filled with null, so every item built here has a null absolute path.
		return getSystemData(names, icons, new String[names.length], counts);
	}

	/**
	 * One item per name; the name is both its label and the key the restore dispatches on.
	 */
	public static List<AppInfo> getSystemData(String[] names, Drawable[] icons,
			String[] places, int[] counts) {
		List<AppInfo> list = new ArrayList<AppInfo>();
		// icons, places and counts are read at the same index as names, so each must be at least
		// as long as names.
		for (int i = 0; i < names.length; i++) {
			AppInfo info = new AppInfo();
			info.setAppname(names[i]);
			info.setPackname(names[i]);
			info.setIcon(icons[i]);
			info.setAbsolutePath(places[i]);
			info.setCount(counts[i]);
			list.add(info);
		}
		return list;
	}

	/**
	 * The installed apps that are not part of the system, with their APK as the path.
	 */
	public static List<AppInfo> getUserApps(Context context) {
		PackageManager pm = context.getPackageManager();
		List<AppInfo> list = new ArrayList<AppInfo>();
		for (PackageInfo packageInfo : pm.getInstalledPackages(0)) {
			ApplicationInfo app = packageInfo.applicationInfo;
			// Packages without application info and apps flagged as system are skipped.
			if (app == null || (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
				continue;
			}
			list.add(newApp(pm, app, packageInfo.packageName, app.sourceDir));
		}
		return list;
	}

	/**
	 * The backed-up APKs in appDir (none when it is null); an APK the package manager cannot
	 * read is left out.
	 */
	public static List<AppInfo> getUserApps(Context context, File appDir) {
		List<AppInfo> list = new ArrayList<AppInfo>();
		if (appDir == null) {
			return list;
		}
		PackageManager pm = context.getPackageManager();
		File[] apks = appDir.listFiles(new FileMangerUtil.DataApkFilter());
		for (File apk : apks) {
			String path = apk.getAbsolutePath();
			PackageInfo packageInfo = pm.getPackageArchiveInfo(path, 0);
			if (packageInfo != null && packageInfo.applicationInfo != null) {
				// Pointing both source paths at the archive lets loadLabel and loadIcon in newApp
				// read the label and icon from this APK.
				packageInfo.applicationInfo.sourceDir = path;
				packageInfo.applicationInfo.publicSourceDir = path;
				list.add(newApp(pm, packageInfo.applicationInfo, packageInfo.packageName, path));
			}
		}
		return list;
	}

	private static AppInfo newApp(PackageManager pm, ApplicationInfo app, String packname, String path) {
		AppInfo info = new AppInfo();
		info.setAppname(app.loadLabel(pm).toString());
		info.setPackname(packname);
		info.setAbsolutePath(path);
		info.setIcon(app.loadIcon(pm));
		// An app is one unit, unlike the system kinds, whose count is their number of records on
		// the device.
		info.setCount(1);
		return info;
	}

	/**
	 * The icon of the system app that owns the data of kind index, or null when it is not there.
	 */
	public static Drawable getSystemIcon(int index, Context context) {
		try {
			return context.getPackageManager().getApplicationIcon(SYSTEM_PACKAGES[index]);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static Drawable getDefaultIcon(int index, Context context) {
		return context.getResources().getDrawable(DEFAULT_ICONS[index]);
	}

	/**
	 * The number of checked items over all groups: the number of tasks of a run.
	 */
	public static int getChooseBackupItemCount(ArrayList<Group> groups) {
		int count = 0;
		for (Group group : groups) {
			// Each checked item counts once whatever its own count; for example, a checked sms
			// item holding 500 records adds 1.
			for (int i = 0; i < group.getAppinforsCount(); i++) {
				if (group.getAppInfoItem(i).isChecked()) {
					count++;
				}
			}
		}
		return count;
	}
}
