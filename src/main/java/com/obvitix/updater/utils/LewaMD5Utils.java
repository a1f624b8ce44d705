/*
 * Computes hex digests of strings and files and compares MD5 values. getHash streams a file
 * through a MessageDigest, the matchMD5 overloads wrap it and turn any error into false, and toHex
 * formats every digest the same way.
 */
package com.obvitix.updater.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class LewaMD5Utils {
    private static final String TAG = LewaMD5Utils.class.getSimpleName();

    /**
     * 32-character lowercase hex MD5 of the UTF-8 bytes of text.
     */
    public static String getMd5Hash(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Any error yields null, so callers must handle a null hash. A null text throws inside
            // the try and is reported as null too.
            return toHex(md.digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            Log.e(TAG, "md5: " + e);
            return null;
        }
    }

    /**
     * Lowercase hex digest of the file's bytes with the given algorithm, e.g. "MD5".
     */
    public static String getHash(File file, String algorithm) throws Exception {
        MessageDigest md = MessageDigest.getInstance(algorithm);
        InputStream in = new FileInputStream(file);
        try {
            // The file is read in 8 KB chunks, so large files are hashed without loading them
            // whole. An empty file gives the digest of no bytes.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                md.update(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return toHex(md.digest());
    }

    /**
     * True when the file's MD5 equals md5, case ignored; false when the file can't be read.
     */
    public static boolean matchMD5(File file, String md5) {
        try {
            // A null md5 gives false without reading the file.
            return md5 != null && md5.equalsIgnoreCase(getHash(file, "MD5"));
        } catch (Exception e) {
            Log.e(TAG, "matchMD5: " + e);
            return false;
        }
    }

    public static boolean matchMD5(File file, File other) {
        try {
            // The other file's hash becomes the expected value. An error reading either file gives
            // false.
            return matchMD5(file, getHash(other, "MD5"));
        } catch (Exception e) {
            Log.e(TAG, "matchMD5: " + e);
            return false;
        }
    }

    private static String toHex(byte[] digest) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // Masking with 0xff turns a negative byte such as -1 into 255, printed as "ff". %02x
            // pads 10 to "0a", so every byte takes exactly two characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
