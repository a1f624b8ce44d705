/*
 * Collects ZIP files from internal storage, external storage and /cache, then returns them sorted
 * with FileManager.CompratorByLastModified. Each storage is scanned when the view_all_storage
 * resource is true, or when that storage is mounted and enabled in SystemConfigure. For each
 * scanned storage, its DOWNLOAD and DOWNLOADS matches are read unless onlySuportRoot holds, and
 * its LEWA_DOWNLOAD_DIR folder is always read.
 */
package com.obvitix.updater.sdcard;

import android.content.Context;

import com.obvitix.updater.R;
import com.obvitix.updater.configure.FileConfigure;
import com.obvitix.updater.configure.SystemConfigure;
import com.obvitix.updater.model.RomMeta;
import com.obvitix.updater.utils.FileManager;
import com.obvitix.updater.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/***

 * 普通手机扫描
 *
 */
public class ZipScanCommon implements IZipScanFactory {

	@Override
	public ArrayList<File> scanZip(Context context) {
		// When true, this skips both the mount check and the support flag, so an unmounted path is
		// still handed to FileManager.
		boolean viewAllStorage = context.getResources().getBoolean(R.bool.view_all_storage);
		ArrayList<File> files;
		ArrayList<File> data = new ArrayList<File>();
		try{
			ArrayList<String> conditions = new ArrayList<String>();
			conditions.add("DOWNLOAD");
			conditions.add("DOWNLOADS");

			String sd_in = StorageUtils.getInternalSdcardPath(context) ;
			String sd_ex = StorageUtils.getExternalSdcardPath(context) ;
			if (viewAllStorage || (StorageUtils.isMounted(context, sd_in) && SystemConfigure.supportSdcardInternal)) {
				if (!onlySuportRoot()) {
					files = FileManager.readDirectoryFiles(new File(sd_in),conditions,SUFFIX_ZIP);
					data.addAll(files);
				}
				files = FileManager.readDirectory(new File(sd_in + File.separator + FileConfigure.LEWA_DOWNLOAD_DIR), SUFFIX_ZIP);
				data.addAll(files);
			}
			// Independent of the internal block, so both storages can be scanned in the same call.
			if (viewAllStorage || (StorageUtils.isMounted(context, sd_ex) && SystemConfigure.supportSdcardExternal)) {
				if (!onlySuportRoot()) {
					files = FileManager.readDirectoryFiles(new File(sd_ex),conditions,SUFFIX_ZIP);
					data.addAll(files);
				}
				files = FileManager.readDirectory(new File(sd_ex + File.separator + FileConfigure.LEWA_DOWNLOAD_DIR), SUFFIX_ZIP);
				data.addAll(files);
			}
			files = FileManager.readDirectory(new File("/cache"), SUFFIX_ZIP);
			data.addAll(files);
			
			// If any step above throws, the catch falls through to return data, holding whatever
			// was gathered so far and unsorted.
			File[] sort_files = data.toArray(new File[data.size()]);
			Arrays.sort(sort_files, new FileManager.CompratorByLastModified());
			return new ArrayList<File>(Arrays.asList(sort_files));
		}catch(Exception e){
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * True when the ROM meta's storage root is not RomMeta.STORAGE_ROOT_DEFAULT; then the broad
	 * DOWNLOAD/DOWNLOADS scan is skipped and only LEWA_DOWNLOAD_DIR is read.
	 */
	private boolean onlySuportRoot(){
		return SystemConfigure.romMeta.getSupportStorageRoot()!= RomMeta.STORAGE_ROOT_DEFAULT;
	}
}
