/*
 * Contract for checking for a new ROM version: register an observer, start a check whose progress
 * arrives through onChange, and compare a version with the result.
 */
package com.obvitix.updater.manager;

public interface IVersionManager {
	public interface IVersionManagerObserver{
		public static final int EVENT_COMPLITE = 1;
		public static final int EVENT_START = 2;
		public static final int STATUS_DEFAULT = 0;
		public static final int STATUS_HAVE_NEW = 1;
		public static final int STATUS_NOT_UPDATE = 2;
		public static final int STATUS_NET_ERROR = 3;
		public static final int STATUS_STORAGE_ERROR = 4;
		public void onChange(int event, int status);
	};
	/**
	 * These outer STATUS_ codes are returned by checkNewVersion(String) and are separate from the
	 * observer's codes.
	 */
	public static final int STATUS_NO_UPDATE=0;
	public static final int STATUS_DOWNLOAD_OUT_VERSION=1;
	public static final int STATUS_VIEW_NEW_VERSION=2;
	public boolean checkNewVersion();
	public int checkNewVersion(String version);
	public void startCheckNewVersion();
	public void regirstResultObserver(IVersionManagerObserver observer);
}
