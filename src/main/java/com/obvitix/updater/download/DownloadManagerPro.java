/*
 * Looks up a single download by id through the wrapped DownloadManager and copies the first row of
 * the result into an immutable DownloadProgress. The status, file-name and existence getters each
 * call getDownloadProgress again. Every call is therefore a fresh query, and two calls may see
 * different states. Pause and resume go straight to the DownloadManager, and its return value is
 * passed back unchanged.
 */
package com.obvitix.updater.download;

import android.database.Cursor;

import java.io.File;

/**
 * Reads one download's state from the DownloadManager and pauses or resumes it by id.
 */
public class DownloadManagerPro {
    private final DownloadManager mDownloadManager;

    public DownloadManagerPro(DownloadManager downloadManager) {
        mDownloadManager = downloadManager;
    }

    public DownloadManager getDownloadManager() {
        return mDownloadManager;
    }

    /** The download's state, or null when there is no such download. */
    public DownloadProgress getDownloadProgress(long id) {
        // An id of -1 means "no download" and is answered without a query.
        if (id == -1) {
            return null;
        }
        // The filter names one id, so only the first row is read; a null cursor counts as no
        // download.
        Cursor c = mDownloadManager.query(new DownloadManager.Query().setFilterById(id));
        if (c == null) {
            return null;
        }
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            // getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks one of
            // these columns; it does not return a default.
            return new DownloadProgress(c.getInt(c.getColumnIndexOrThrow("status")),
                    c.getLong(c.getColumnIndexOrThrow("bytes_so_far")),
                    c.getLong(c.getColumnIndexOrThrow("total_size")),
                    c.getString(c.getColumnIndexOrThrow("local_filename")));
        } finally {
            // In finally so the cursor is released on every path, including the early null return
            // for an empty result.
            c.close();
        }
    }

    /** The public status (1, 2, 4, 8, 16), or -1 when there is no such download. */
    public int getStatusById(long id) {
        DownloadProgress progress = getDownloadProgress(id);
        // -1 answers an id of -1, a null cursor and an empty result alike.
        return progress == null ? -1 : progress.getStatus();
    }

    public int pauseDownload(long id) {
        return mDownloadManager.pausedDownload(id);
    }

    public int resumeDownload(long id) {
        return mDownloadManager.resumeDownload(id);
    }

    /** The local file of the download, or null. */
    public String getFileName(long id) {
        DownloadProgress progress = getDownloadProgress(id);
        return progress == null ? null : progress.getFileName();
    }

    public boolean queryExist(long id) {
        return getDownloadProgress(id) != null;
    }

    public static class DownloadProgress {
        private final int mStatus;
        private final long mDownloadSize;
        private final long mTotalSize;
        private final String mFileName;

        DownloadProgress(int status, long downloadSize, long totalSize, String fileName) {
            mStatus = status;
            mDownloadSize = downloadSize;
            mTotalSize = totalSize;
            mFileName = fileName;
        }

        public int getStatus() {
            return mStatus;
        }

        public int getDownloadSize() {
            return (int) mDownloadSize;
        }

        public int getTotalSize() {
            return (int) mTotalSize;
        }

        public String getFileName() {
            return mFileName;
        }

        /** True when bytes were fetched for a paused or failed download whose file is gone. */
        public boolean isFileMissError() {
            // All four conditions must hold: a paused download with 0 bytes, or one with a null
            // path, is not reported even when no file exists.
            return (mStatus == DownloadManager.STATUS_PAUSED || mStatus == DownloadManager.STATUS_FAILED)
                    && mDownloadSize > 0 && mFileName != null && !new File(mFileName).exists();
        }

        @Override
        public String toString() {
            // For logs, e.g. "status 2 2048/10240 /sdcard/a.apk".
            return "status " + mStatus + " " + mDownloadSize + "/" + mTotalSize
                    + " " + mFileName;
        }
    }
}
