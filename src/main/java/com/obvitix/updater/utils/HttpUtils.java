/*
 * Loads small images as Drawables and keeps a copy in the app cache directory under a local name.
 * loadImageFromCache only decodes an existing cache file. loadImageFromUrl downloads the image,
 * writes the cache file and decodes the same bytes, then starts a background resize of the cached
 * file to DEFAULT_PIC_WIDTH by DEFAULT_PIC_HEIGHT. Both return null when reading or decoding
 * fails.
 */
package com.obvitix.updater.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class HttpUtils {

    private static String TAG = HttpUtils.class.getSimpleName();

    public static Drawable loadImageFromCache(Context context, String localName) {
        Drawable d = null;
        File file = new File(context.getCacheDir(), localName);
        // A missing file returns null without touching the network; decode errors are printed and
        // also leave d null.
        if (file.exists()) {

            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                d = Drawable.createFromStream(fis, "src");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return d;
    }

    public static Drawable loadImageFromUrl(Context context, String imageUrl, String localName) {
        Drawable d = null;
        final File file = new File(context.getCacheDir(), localName);
        FileOutputStream fos = null;
        ByteArrayOutputStream bao = null;
        InputStream is = null;
        try {
            // The cache file is opened before the URL, so a failed download deletes it again.
            fos = new FileOutputStream(file);
            URL url = new URL(imageUrl);
            is = url.openStream();

            final int BUFFER_SIZE = 2048;
            byte[] buf = new byte[BUFFER_SIZE];
            bao = new ByteArrayOutputStream(BUFFER_SIZE);

            int len = -1;
            // Each chunk goes both to the cache file and to an in-memory copy, so the Drawable is
            // decoded from memory without rereading the file.
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
                bao.write(buf, 0, len);
            }

            // The returned image is built from the bytes as downloaded, not from the resized file.
            d = Drawable.createFromStream(new ByteArrayInputStream(bao.toByteArray()), "src");
        } catch (IOException e) {
            Log.e(TAG, e.toString() + "pic download and save error");
            e.printStackTrace();
            // Both catch blocks delete the file, so the existence check in finally fails and no
            // resize thread starts after an error.
            file.delete();
        } catch (Exception e) {

            e.printStackTrace();
            file.delete();

        } finally {
            // scale the saved image down in the background
            if (file != null && !file.isDirectory() && file.exists()) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // The same path is passed as source and destination, so the cache file
                            // is replaced in place with the 480 by 450 target.
                            ImageHelper.transImage(file.toString(), file.toString(), DEFAULT_PIC_WIDTH, DEFAULT_PIC_HEIGHT, 100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
            if (bao != null) {
                try {
                    bao.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return d;
    }

    /**
     * Target width and height handed to ImageHelper.transImage for every downloaded image.
     */
    public static final int DEFAULT_PIC_WIDTH = 480;
    public static final int DEFAULT_PIC_HEIGHT = 450;

}
