/*
 * Adds local download state to DownloadInfo: a storage place, a download id and a file path.
 * copyDownloadInfo fills the inherited package fields from another DownloadInfo, and the file
 * helpers check for or remove the file at mDownladFileName.
 */
package com.obvitix.updater.model;

import android.text.TextUtils;

import com.obvitix.updater.utils.ExecShellCmd;

import java.io.File;

public class DownloadInfoExtra extends DownloadInfo {
    private String mDownloadPlace;
    private long mDownloadId;
    private String mDownladFileName;

    public String getDownloadPlace() {
        return mDownloadPlace;
    }

    public void setDownloadPlace(String mDownloadPlace) {
        this.mDownloadPlace = mDownloadPlace;
    }

    public long getDownloadId() {
        return mDownloadId;
    }

    public void setDownloadId(long mDownloadId) {
        this.mDownloadId = mDownloadId;
    }
    
    public File getDownloadFile(){
    	// A null name makes the File constructor throw NullPointerException; unlike the helpers
    	// below, this one has no empty-name check.
    	File file = new File(mDownladFileName);
    	return file;
    }
    
    public boolean isDownloadFileExist(){
    	boolean ret = false;
    	if(!TextUtils.isEmpty(mDownladFileName)){
    		File file = new File(mDownladFileName);
    		ret = file.exists();
    	}
    	return ret;
    }
    
    public void deleteDownloadFile(){
    	if(!TextUtils.isEmpty(mDownladFileName)){
    		File file = new File(mDownladFileName);
    		if(file.exists()){
	    		// The file is removed by a shell rm command; quoteShellArg keeps a name with
	    		// spaces or quotes as one argument.
	    		ExecShellCmd.execShell("rm "+quoteShellArg(mDownladFileName));
    		}
    	}
    }

    private static String quoteShellArg(String arg) {
        // Wraps the text in single quotes and turns each ' into '\'' (close, escaped quote,
        // reopen), so a'b becomes 'a'\''b'.
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    public String getDownladFileName() {
        return mDownladFileName;
    }

    public void setDownladFileName(String mDownladFileName) {
        this.mDownladFileName = mDownladFileName;
    }
    
    /**
     * Copies the inherited fields directly, so mDownloadPlace, mDownloadId and mDownladFileName
     * keep their current values.
     */
    public void copyDownloadInfo(DownloadInfo info){
    	this.downloadURL = info.downloadURL;
    	this.hashCode = info.hashCode;
    	this.newVersion = info.newVersion;
    	this.packageType = info.packageType;
    	this.packSize = info.packSize;
    	this.title = info.title;
    	this.token = info.token;
    }
}
