/*
 * Holds one parsed upgrade description: the target version, a full package, and diff packages
 * stored as parallel comma-separated lists indexed by source version. getAutoPackage tries the
 * diff package whose source version matches and otherwise falls back to the full package. Both
 * paths build a new DownloadInfo with the trimmed new version and a package type. isDataRight
 * checks that every field is present, and isHaveNewVersion compares the new version with the
 * running one.
 */
package com.obvitix.updater.model;

import com.obvitix.updater.utils.GlobalUtils;
import com.obvitix.updater.utils.Log;

public class LewaOS {
	private static final String TAG = LewaOS.class.getSimpleName();
	private String newVersion; 
	private String phoneModel;
	private String fullPackSize;
	private String fullDownloadURL;
	private String fullHashCode;
	
	/**
	 * diffVersions, diffSizes, diffDownloadURLs and diffHashCodes are read as parallel lists: item
	 * i of each belongs to the diff from source version i.
	 */
	private String diffVersions;
	private String diffSizes;
	private String diffDownloadURLs;
	private String diffHashCodes;
	private String versionSummary;
	private String versionPicUrl;
	
	public DownloadInfo getAutoPackage(String curVersion){
	    DownloadInfo auto = getMatchDiffPackage(curVersion);
	    // Returns null when there is neither a matching diff nor a complete full package.
	    if(auto == null){
	    	auto = getFullPackage();
	    }
	    return auto;
	}
	
	public DownloadInfo getMatchDiffPackage(String version){
		DownloadInfo diff = null;
		if(diffVersions != null && diffSizes != null && diffDownloadURLs != null && diffHashCodes != null){
			// Example: diffVersions "1.0,1.1", sizes "10,12", URLs "u0,u1", hashes "h0,h1" and
			// version "1.1" give pos 1, so size "12", URL "u1", hash "h1". Items are not trimmed,
			// so "1.0, 1.1" would not match "1.1".
			int pos = getItemIndex(getDiffVersions().split(","), version);
			Log.d(TAG,"have diff package at pos "+pos);		
			// When any list has fewer than pos+1 items the result is null, not an index exception;
			// extra items in longer lists are ignored.
			if(pos >=0 && diffSizes.split(",").length-1>=pos && diffDownloadURLs.split(",").length-1>=pos && diffHashCodes.split(",").length-1>=pos){
				diff = new DownloadInfo();
				diff.setPackSize(diffSizes.split(",")[pos]);
				diff.setDownloadURL(diffDownloadURLs.split(",")[pos]);
				diff.setHashCode(diffHashCodes.split(",")[pos]);
				diff.setVersion(getNewVersion());
				diff.setPackageType(DownloadInfo.PACKAGE_DIFF);
			}
		}
		return diff;
	}
	
	public DownloadInfo getFullPackage(){
		DownloadInfo full = null;
		// All four values must be non-null and non-empty; the version is trimmed first, so a blank
		// version also fails.
		if(fullDownloadURL != null && !"".equals(fullDownloadURL) 
				&& fullHashCode != null && !"".equals(fullHashCode)
				&& fullPackSize != null && !"".equals(fullPackSize)
				&& getNewVersion() != null && !"".equals(getNewVersion())){
			full = new DownloadInfo();
			full.setDownloadURL(fullDownloadURL);
			full.setHashCode(fullHashCode);
			full.setPackSize(fullPackSize);
			full.setVersion(getNewVersion());
			full.setPackageType(DownloadInfo.PACKAGE_FULL);
		}
		return full;
	}
	
	public boolean isDataRight(){
		// Goes further than getFullPackage by also requiring the phone model and every diff list,
		// but it only checks that each is non-empty, not that the lists have equal lengths.
		return getNewVersion() != null && !"".equals(getNewVersion())
			&& getPhoneModel() != null && !"".equals(getPhoneModel())
			&& getDiffVersions() != null && !"".equals(getDiffVersions())
			&& getDiffDownloadURLs() != null && !"".equals(getDiffDownloadURLs()) 
			&& getDiffHashCodes() != null && !"".equals(getDiffHashCodes())
			&& getDiffSizes() != null && !"".equals(getDiffSizes())
			&& getFullDownloadURL() != null && !"".equals(getFullDownloadURL())
			&& getFullHashCode() != null && !"".equals(getFullHashCode())
			&& getFullPackSize() != null && !"".equals(getFullPackSize());
	}

	public boolean isHaveNewVersion(){
        String newVersion = getNewVersion();
        String curVersion =  GlobalUtils.getCurrentVersion();

        // The new version is trimmed before the comparison and the current version is not, so a
        // trailing space on the current value makes the two differ.
        return newVersion != null && !"".equals(newVersion) && !curVersion.equals(newVersion);
    }
	
	public String toString(){
		return "newVersion:"+newVersion+" phoneModel:"+phoneModel+" fullPackSize:"+fullPackSize
					+" fullDownloadURL:"+fullDownloadURL+" fullHashCode:"+fullHashCode
					+" diffVersions:"+diffVersions+" diffSizes:"+diffSizes
					+" diffDownloadURLs:"+diffDownloadURLs+" diffHashCodes:"+diffHashCodes
					+" versionSummary:"+versionSummary+" versionPicUrl:"+versionPicUrl;
	}
	public String getVersionSummary() {
		return versionSummary;
	}
	public void setVersionSummary(String versionSummary) {
		this.versionSummary = versionSummary;
	}
	public String getVersionPicUrl() {
		return versionPicUrl;
	}
	public void setVersionPicUrl(String versionPicUrl) {
		this.versionPicUrl = versionPicUrl;
	}
	public String getDiffDownloadURLs() {
		return diffDownloadURLs;
	}
	public void setDiffDownloadURLs(String diffDownloadURLs) {
		this.diffDownloadURLs = diffDownloadURLs;
	}
	public String getDiffHashCodes() {
		return diffHashCodes;
	}
	public void setDiffHashCodes(String diffHashCodes) {
		this.diffHashCodes = diffHashCodes;
	}
	public String getDiffSizes() {
		return diffSizes;
	}
	public void setDiffSizes(String diffSizes) {
		this.diffSizes = diffSizes;
	}
	public String getNewVersion() {
		return newVersion != null? newVersion.trim():null;
	}
	public String getPhoneModel() {
		return phoneModel;
	}
	public String getDiffVersions() {
		return diffVersions;
	}
	public void setNewVersion(String newVersion) {
		this.newVersion = newVersion;
	}
	public void setPhoneModel(String phoneModel) {
		this.phoneModel = phoneModel;
	}
	
	public void setDiffVersions(String diffVersions) {
		this.diffVersions = diffVersions;
	}
	public String getFullPackSize() {
		return fullPackSize;
	}
	public void setFullPackSize(String fullPackSize) {
		this.fullPackSize = fullPackSize;
	}
	public String getFullHashCode() {
		return fullHashCode;
	}
	public void setFullHashCode(String fullHashCode) {
		this.fullHashCode = fullHashCode;
	}
	public String getFullDownloadURL() {
		return fullDownloadURL;
	}
	public void setFullDownloadURL(String fullDownloadURL) {
		this.fullDownloadURL = fullDownloadURL;
	}
	
	public static int getItemIndex(String[] strArr, String destStr){        
        // Returns the first index whose item equals destStr exactly, or -1 for a null or empty
        // array or no match; a null destStr matches nothing.
        if(strArr != null && strArr.length > 0){
            for(int i = 0; i < strArr.length; i++){
            	Log.d(TAG,"getItemIndex()"+destStr+" arrstr "+strArr[i]);
                if(strArr[i].equals(destStr)){              
                    return i;
                }
            }
        }
        return -1;
	}        
}
