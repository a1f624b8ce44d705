/*
 * Plain mutable holder for one entry of the lists. The adapter reads and flips its checked flag,
 * and the backup service chooses its work by packname and, for an app, copies the file at
 * absolutePath.
 */
package com.obvitix.updater.backup.domain;

import android.graphics.drawable.Drawable;

/**
 * One item of the backup and restore lists: a kind of system data (packname is its localized
 * label, count its number of records) or a user app (packname is the package name, absolutePath
 * its APK). On restore absolutePath is the backed-up file or folder of the item.
 */
public class AppInfo {
	private Drawable icon;
	private String appname;
	private String packname;
	private String absolutePath;
	/**
	 * Shown in parentheses only for items of the system data group.
	 */
	private int count;
	/**
	 * Starts false, so a new item is unchecked until the list or other code sets it.
	 */
	private boolean checked;

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public String getAppname() {
		return appname;
	}

	public void setAppname(String appname) {
		this.appname = appname;
	}

	public String getPackname() {
		return packname;
	}

	public void setPackname(String packname) {
		this.packname = packname;
	}

	public String getAbsolutePath() {
		return absolutePath;
	}

	public void setAbsolutePath(String absolutePath) {
		this.absolutePath = absolutePath;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
