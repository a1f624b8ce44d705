/*
 * Holds a title, a check flag and the items shown under it in the expandable lists.
 */
package com.obvitix.updater.backup.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * One titled group of the expandable backup and restore lists.
 */
public class Group {
	private String title;
	/**
	 * The adapter sets this true exactly when the group has items and all of them are checked.
	 */
	private boolean checked;
	/**
	 * getAppInfos returns this live list and setAppInfos replaces it outright.
	 */
	private List<AppInfo> appInfos = new ArrayList<AppInfo>();

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public List<AppInfo> getAppInfos() {
		return appInfos;
	}

	public void setAppInfos(List<AppInfo> appInfos) {
		this.appInfos = appInfos;
	}

	public int getAppinforsCount() {
		return appInfos.size();
	}

	public AppInfo getAppInfoItem(int position) {
		return appInfos.get(position);
	}
}
