/*
 * Starts a package download through the download manager from DownloadManagerPro and records it in
 * the "ph_menu" preferences. downloadPackage checks the network, picks the system cache or an
 * sdcard directory as destination, clears the previous download state and deletes any old file at
 * the save path. It then enqueues the request, saves the new id and package metadata, and posts a
 * download-begin event. getDownloadId reads the saved id back. Mobile-data downloads need
 * setGrant3G(true) before each call.
 */
package com.obvitix.updater.download;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.obvitix.updater.configure.FileConfigure;
import com.obvitix.updater.configure.HttpConfigure;
import com.obvitix.updater.configure.SdcardException;
import com.obvitix.updater.configure.SystemConfigure;
import com.obvitix.updater.model.DownloadInfo;
import com.obvitix.updater.model.DownloadInfoExtra;
import com.obvitix.updater.post.FotaHttpPost;
import com.obvitix.updater.receiver.FotaPostReceiver;
import com.obvitix.updater.utils.ConnNetUtils;
import com.obvitix.updater.utils.GlobalUtils;
import com.obvitix.updater.utils.HttpTimer;
import com.obvitix.updater.utils.PreferencesHelper;
import com.obvitix.updater.utils.StorageUtils;

import java.io.File;

public class Downloader {
	private static final String TAG = Downloader.class.getSimpleName();
	public static final String DWONLOAD_PLACE_CACHE = "cache";
	public static final String DOWNLOAD_PLACE_IN_SDCARD = "in_sdcard";
	public static final String DOWNLOAD_PLACE_EX_SDCARD = "ex_sdcard";
	
	private Context mContext;
	private DownloadManagerPro mDownloadPro;
	private PreferencesHelper ph;
	/**
	 * One-shot permission: downloadPackage clears it once both network checks pass, so the next
	 * mobile-data download needs a new setGrant3G(true).
	 */
	private boolean grant3G = false;

	public boolean isGrant3G() {
		return grant3G;
	}

	public void setGrant3G(boolean grant3G) {
		this.grant3G = grant3G;
	}
	

	public Downloader(Context context) {
		this.mContext = context;
		ph = new PreferencesHelper(mContext, "ph_menu");
	}

	public Downloader(Context context,DownloadManagerPro downloadPro) {
		this(context);
		this.mDownloadPro = downloadPro;
	}

	public DownloadInfoExtra downloadPackage(Handler mHandler,DownloadInfo download_info) throws DownloadException,SdcardException {
		if (!ConnNetUtils.checkNetworkState(mContext)) {
			throw new DownloadException(1);
		}
		if (!ConnNetUtils.isWifi(mContext) && !grant3G) {// 移动网络下设置grant3g
			throw new DownloadException(2);
		}
		boolean useCache = false;
		// Cache is used only with cache privilege and room for the package size; otherwise the
		// sdcard directory is used and checked for space below.
		if(StorageUtils.haveCachePriviledge(mContext) && StorageUtils.isCacheAvaliable(download_info.getPackSize())){
			useCache = true;
		}else{
			useCache = false;
		}
		setGrant3G(false);
		String fileName = download_info.getTitle();
		if (TextUtils.isEmpty(fileName)) {
			fileName = download_info.getToken();
		}
		// getName keeps only the last path segment, so a title such as "a/b" becomes "b.zip" and
		// the file lands directly in the chosen directory.
		fileName = new File(fileName + ".zip").getName();
		new HttpTimer(HttpConfigure.HTTP_TIMEOUT, mHandler,
				download_info.getDownloadURL()).start();// 开启一个Timer，由handler去控制
		DownloadManager downloadManager = mDownloadPro.getDownloadManager();
		DownloadManager.Request request = new DownloadManager.Request(
				Uri.parse(download_info.getDownloadURL()));
		request.setNotificationVisibility(1);
		request.setMimeType("application/com.obvitix.updater.ota");
		
		String downloadSdcardDir = null;
		String downloadPlace = "";
		if(useCache){
			request.setDestinationToSystemCache();
			// Cache destination is /cache plus the file name, for example /cache/b.zip.
			Uri dest = Uri.fromFile(new File(new File("/cache"), fileName));
			request.setDestinationUri(dest);
			downloadPlace = DWONLOAD_PLACE_CACHE;
		}else{
			downloadSdcardDir = FileConfigure.getSdcardDownloadDir(mContext);
			if(!GlobalUtils.isHaveEnoughMemory(download_info.getPackSize(),downloadSdcardDir)){
				throw new DownloadException(4);
			}
			Uri dest = Uri.fromFile(new File(new File(downloadSdcardDir), fileName));
			request.setDestinationUri(dest);
			// If the directory is under neither sdcard root, downloadPlace stays "".
			if (downloadSdcardDir.startsWith(StorageUtils
					.getInternalSdcardPath(mContext))) {
				downloadPlace = DOWNLOAD_PLACE_IN_SDCARD;
			} else if (downloadSdcardDir.startsWith(StorageUtils
					.getExternalSdcardPath(mContext))) {
				downloadPlace = DOWNLOAD_PLACE_EX_SDCARD;
			}
			
		}
		
		// Every check that can throw comes before this reset, so a rejected call keeps the
		// previous download's saved state intact.
		resetDownloadStatus();
		String savePath = null;
		if(useCache){
			savePath = StorageUtils.getDownloadCacheDirectory()	+ File.separator + fileName;
		}else{
			savePath = downloadSdcardDir + File.separator + fileName;
		}
		File save = new File(savePath);
		if (save.exists()) {
			save.delete();// 删除目标文件
		}
		long downloadId = downloadManager.enqueue(request);
		DownloadInfoExtra downloadInfoExtra = new DownloadInfoExtra();
		downloadInfoExtra.copyDownloadInfo(download_info);
		downloadInfoExtra.setDownloadId(downloadId);
		downloadInfoExtra.setDownladFileName(savePath);
		downloadInfoExtra.setDownloadPlace(downloadPlace);
		saveDownloadPreference(downloadInfoExtra);
		// The event carries the signature, model, token, file name and IMEI with the "download"
		// and "begin" markers.
		FotaHttpPost.FotaData data = new FotaHttpPost.FotaData(SystemConfigure.getThirdPartySign(mContext), GlobalUtils.getModel(),download_info.getToken(), fileName, SystemConfigure.getPhoneIMEI(mContext), "download", "begin");
		FotaPostReceiver.startPost(data, mContext);
		return downloadInfoExtra;
	}

	public long getDownloadId() {
		// Returns -1 when no id was ever saved or after resetDownloadStatus stored -1.
		return ph.getLongValue("downloadid", -1L);
	}

	/**
	 * Writes the keys resetDownloadStatus clears except downloadcompleted and pb_max, which
	 * therefore keep false and -1 after downloadPackage; pb_progress restarts at 0 instead of -1.
	 */
	public void saveDownloadPreference(DownloadInfoExtra info) {
		ph.putValue("downloadid", info.getDownloadId());
		ph.putValue("current_download_url", info.getDownloadURL());
		ph.putValue("mNativeDownloadedFile", info.getDownladFileName());
		ph.putValue("pb_progress", 0);
		ph.putValue("download_version", info.getVersion());
		ph.putValue("download_package_type", info.getPackageType());
		ph.putValue("download_pkg_hashcode", info.getHashCode());
		ph.putValue("download_place",info.getDownloadPlace());
		ph.putValue("download_title", info.getTitle());

	}

	/**
	 * Empty strings, false, 0 and -1 mark that no download is active; getDownloadId relies on the
	 * -1 id.
	 */
	public void resetDownloadStatus() {
		ph.putValue("downloadid", -1L);
		ph.putValue("mNativeDownloadedFile", "");
		ph.putValue("downloadcompleted", false);
		ph.putValue("download_pkg_hashcode", "");
		ph.putValue("pb_max", -1);
		ph.putValue("pb_progress", -1);
		ph.putValue("download_package_type", 0);
		ph.putValue("current_download_url", "");
		ph.putValue("download_version", "");
		ph.putValue("download_place", "");
		ph.putValue("download_title", "");
	}

	
}
