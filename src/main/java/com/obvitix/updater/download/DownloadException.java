/*
 * Holds the code a download stopped with, readable through getStatusCode and repeated in the
 * message as "download error <code>".
 */
package com.obvitix.updater.download;

/**
 * A download that can't start or go on: 1 no network, 2 mobile data not granted, 4 not enough
 * space.
 */
public class DownloadException extends Exception {
    private final int mStatusCode;

    public DownloadException(int statusCode) {
        super("download error " + statusCode);
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
