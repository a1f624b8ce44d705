/*
 * Classifies an OTA zip as a diff package, a full package or unknown from the text of its
 * updater-script.
 */
package com.obvitix.updater.patch.zip;

import com.obvitix.updater.patch.utils.FileUtils;

import java.io.IOException;

public final class OtaUtils {
    public static final int FILE_UNKNOW = 0;
    public static final int FILE_DIFF_PACKAGE = 1;
    public static final int FILE_FULL_PACKAGE = 2;
    
	public static final String SCRIPT_PATH_IN_ZIP = "META-INF/com/google/android/updater-script";
	
	public static int checkPackageType(String source_file) {
        String script = null;
        try {
            script = FileUtils.getContentFromZip(SCRIPT_PATH_IN_ZIP,
                    source_file);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        // A missing archive or entry, or an empty script, gives FILE_UNKNOW. A script calling
        // apply_patch_check( marks a diff package, and any other script marks a full one.
        if (null == script || "".equals(script)) {
            return FILE_UNKNOW;
        } else if (script != null && script.contains("apply_patch_check(")) {
            return FILE_DIFF_PACKAGE;
        } else {
            return FILE_FULL_PACKAGE;
        }
	}
}
