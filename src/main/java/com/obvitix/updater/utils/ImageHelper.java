/*
 * Resizes an image file and re-encodes it as a JPEG at a quality the caller chooses.
 */
package com.obvitix.updater.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

public class ImageHelper {

    /**
     * Scales the image in src to width x height and writes it to dst as a JPEG of the given
     * quality.
     */
    public static void transImage(String src, String dst, int width, int height, int quality)
            throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(src);
        // decodeFile returns null for a missing or undecodable file. That case is turned into an
        // IOException so callers see one kind of failure.
        if (bitmap == null) {
            throw new IOException("not an image: " + src);
        }
        // Aspect ratio is not kept; the output is exactly width x height.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        FileOutputStream out = new FileOutputStream(dst);
        try {
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } finally {
            // The stream is closed even when compress throws.
            out.close();
        }
    }
}
