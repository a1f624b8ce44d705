/*
 * Small helpers: a blank-string test, and decoding of icon bytes into a bitmap of a given size.
 */
package com.obvitix.updater.selfupdate;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Utils {

    /** True for null, "" and text of only white space. */
    public static boolean strIsBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    /** The image in data scaled to width x height; null when data is empty or not an image. */
    public static Bitmap getIconBitmap(byte[] data, int height, int width) {
        if (data == null || data.length == 0) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        // The parameters take height before width, but createScaledBitmap takes width first, so
        // they are passed in that order here. Bytes that are not an image decode to null.
        return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
