/*
 * Keeps the parsed upgrade description and refreshes it from the server. The constructor parses
 * the saved upgrade file for this device model. startCheckNewVersion downloads the latest
 * description to tmp.xml on a DownloadThread, parses it, and moves it over the saved file when
 * that file is absent or its MD5 differs, then tells the registered observer.
 * checkNewVersion(String) compares the parsed new version with a given downloaded version and with
 * the running ROM version.
 */
package com.obvitix.updater.manager;

import android.content.Context;

import com.obvitix.updater.configure.FileConfigure;
import com.obvitix.updater.configure.HttpConfigure;
import com.obvitix.updater.configure.SystemConfigure;
import com.obvitix.updater.download.DownloadThread;
import com.obvitix.updater.model.LewaOS;
import com.obvitix.updater.utils.GlobalUtils;
import com.obvitix.updater.utils.LewaMD5Utils;
import com.obvitix.updater.utils.Log;
import com.obvitix.updater.utils.VersionUpgradeParser;

import java.io.File;
import java.io.IOException;

public class VersionManager implements IVersionManager{
	Context mContext;
	IVersionManagerObserver mObserver;
	String mTmpPath;
	String mUpgradePath;
	LewaOS mLewaOs;
	private static final String TAG = VersionManager.class.getSimpleName();
	private static final String VERSION_TMP_NAME="tmp.xml";
	public VersionManager(Context context){
		mContext = context;
		mTmpPath = FileConfigure.getUpgradeInfoDir()+File.separator+VERSION_TMP_NAME;
		mUpgradePath = FileConfigure.getUpgradeInfoDir()+File.separator+FileConfigure.getUpgradeInfoFileName(GlobalUtils.getModel());
		// If the saved file cannot be read, mLewaOs stays null and checkNewVersion(String) returns
		// STATUS_NO_UPDATE until a download is parsed.
		try {
			mLewaOs = VersionUpgradeParser.parserUpgradeInfoStream(mUpgradePath);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public boolean checkNewVersion(){
		Log.d(TAG,"checkNewVersion()");
		// Only logs; the result is true on every call.
		return true;
	}
	public int checkNewVersion(String downVersion){
		int ret = STATUS_NO_UPDATE;
		if(mLewaOs != null){
			// Example: new version "B" with downVersion "A" gives STATUS_DOWNLOAD_OUT_VERSION;
			// downVersion "B" with current ROM version "B" gives STATUS_VIEW_NEW_VERSION;
			// downVersion "B" with current "A" stays STATUS_NO_UPDATE.
			if(mLewaOs.getNewVersion() != null && !(mLewaOs.getNewVersion().equals(downVersion))){
				ret = STATUS_DOWNLOAD_OUT_VERSION;
			}else if(mLewaOs.getNewVersion() != null && SystemConfigure.romMeta.getCurrentVersion().equals(mLewaOs.getNewVersion())){
				ret = STATUS_VIEW_NEW_VERSION;
			}
		}
		return ret;
	}
	public void startCheckNewVersion(){
		if(mObserver != null){
			// EVENT_START is sent on the calling thread before the download thread is created.
			mObserver.onChange(IVersionManagerObserver.EVENT_START, IVersionManagerObserver.STATUS_DEFAULT);
		}
		DownloadThread downloadThread = new DownloadThread(mContext, "", HttpConfigure.getRightUpgradeURL(mContext), mTmpPath, null);
		downloadThread.regirstObserver(new DownloadThread.DownloadObserver() {

			@Override
			public void onChange(int event, int status) {
				Log.d(TAG,"event "+event + " status "+status);
				switch(event){
				case DownloadThread.DownloadObserver.EVENT_COMPLITE:
					LewaOS lewa = null;
					// Only status 200 is parsed; any other status leaves lewa null, so no
					// completion event reaches the observer.
					if(status == 200){
						try {
							lewa = VersionUpgradeParser.parserUpgradeInfoStream(mTmpPath);
							if(lewa !=null){
								mLewaOs = lewa;
								File upgrade = new File(mUpgradePath);
								File tmp = new File(mTmpPath);
								// The saved file is replaced only when it is absent or its MD5
								// differs from the new download; when they match, both files are
								// left as they are.
								if(!(upgrade.exists())){
									tmp.renameTo(upgrade);
								}else if(!LewaMD5Utils.matchMD5(upgrade, tmp)){
									upgrade.delete();
									tmp.renameTo(upgrade);
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// STATUS_HAVE_NEW is sent after any successful parse, even when the content
					// equals the saved file.
					if(mObserver != null && lewa != null)
						mObserver.onChange(IVersionManagerObserver.EVENT_COMPLITE, IVersionManagerObserver.STATUS_HAVE_NEW);
					break;
				}
			}
		});
		downloadThread.start();
	}
	@Override
	public void regirstResultObserver(IVersionManagerObserver observer) {
		mObserver = observer;
	}
}
