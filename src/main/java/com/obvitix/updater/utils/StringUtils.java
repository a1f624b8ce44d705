/*
 * Takes the text after a URL's last "/" as a file name and places it in the configured download
 * directory.
 */
package com.obvitix.updater.utils;

import com.obvitix.updater.configure.FileConfigure;

import java.io.File;

public class StringUtils {
    private static String TAG = StringUtils.class.getSimpleName();

    public static String getPackageName(String httpUrl) {
        String fileName = "";
        if (httpUrl != null) {
            try {
                fileName = httpUrl.substring(httpUrl.lastIndexOf("/") + 1, httpUrl.length());
            }catch( Exception e ) {
                e.printStackTrace();
            }
        }
        return fileName;
    }
    
    public static File getFileFromUrl(String url) {
        return new File(FileConfigure.getDownloadDir() + File.separator
                + getPackageName(url));
    }
}
