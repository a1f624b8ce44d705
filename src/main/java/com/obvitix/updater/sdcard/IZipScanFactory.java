/*
 * Contract for scanners that return a list of ZIP files for a Context.
 */
package com.obvitix.updater.sdcard;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

/***

 * 扫描工厂
 *
 */
public interface IZipScanFactory {

	String SUFFIX_ZIP = "ZIP";
	
	ArrayList<File> scanZip(Context context);
}
