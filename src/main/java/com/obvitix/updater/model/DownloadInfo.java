/*
 * Describes one downloadable package: version, size, URL, hash, title, token and whether it is a
 * diff or full package. LewaOS builds instances of it, and DownloadInfoExtra copies these fields
 * into its own.
 */
package com.obvitix.updater.model;

import com.obvitix.updater.utils.GlobalUtils;

public class DownloadInfo {
	private static final String TAG = DownloadInfo.class.getSimpleName();
	String newVersion; 
	String packSize;
	String title;
	String token;
	/**
	 * Stays PACKAGE_UNKNOW until setPackageType gives PACKAGE_DIFF or PACKAGE_FULL; isDiffPackage
	 * is true only for PACKAGE_DIFF.
	 */
	int packageType = PACKAGE_UNKNOW;
	
	public static final int PACKAGE_UNKNOW = 0;
	public static final int PACKAGE_DIFF = 1;
	public static final int PACKAGE_FULL = 2;
	String downloadURL;
	String hashCode;
	
	public String getTitle() {
		// replaceFirst treats ".zip" as a regex whose dot matches any character and removes only
		// the first match before trimming, so "update.zip " becomes "update".
		return title != null ? title.replaceFirst(".zip", "").trim() : title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getToken() {
		return token;
	}
	
	public void setToken(String token) {
		this.token = token;
	}
	
	public int getPackageType() {
		return packageType;
	}
	
	public void setPackageType(int packageType) {
		this.packageType = packageType;
	}
	
	public boolean isDiffPackage(){
		return packageType == PACKAGE_DIFF;
	}

	public boolean isHaveNewVersion(){
        String newVersion = getVersion();
        // The version is compared with the ROM fingerprint MD5 from GlobalUtils, not with a
        // version name; a null or empty version means no new version.
        String curVersion = GlobalUtils.getRomFingerMd5();

        return newVersion != null && !"".equals(newVersion) && !curVersion.equals(newVersion);
    }
	
	public String toString(){
		return "newVersion:"+newVersion+" fullPackSize:"+packSize+" fullDownloadURL:"+downloadURL+" fullHashCode:"+hashCode+" title:"+title;
	}
	public String getVersion() {
		return newVersion != null ? newVersion.trim() : null;
	}
	public void setVersion(String newVersion) {
		this.newVersion = newVersion;
	}
	public String getPackSize() {
		return packSize;
	}
	public void setPackSize(String packSize) {
		this.packSize = packSize;
	}
	public String getHashCode() {
		return hashCode;
	}
	public void setHashCode(String hashCode) {
		this.hashCode = hashCode;
	}
	public String getDownloadURL() {
		return downloadURL;
	}
	public void setDownloadURL(String downloadURL) {
		this.downloadURL = downloadURL;
	}
}
