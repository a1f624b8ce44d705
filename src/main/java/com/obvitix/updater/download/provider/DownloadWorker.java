/*
 * Runs one download row to an end state on a shared thread pool. It reads and writes the row only
 * through the DownloadProvider instance it was started for. Every status and progress write
 * requires the row's control to still be run, so a pause or delete made elsewhere is seen at the
 * next write. The worker then stops without a final status, leaving the row at running. The
 * provider's mRunning set keeps one worker per row. When done, the worker removes its id, then
 * restarts itself if the row was set to run again while it was stopping.
 */
package com.obvitix.updater.download.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.obvitix.updater.utils.ConnNetUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads one row: an HTTP GET of its uri into its _data file (with Range when bytes are
 * already there), progress written to the row, a stop when control turns to paused or the row is
 * deleted, then the final status and the DOWNLOAD_COMPLETE broadcast to the owning package.
 */
class DownloadWorker implements Runnable {
    private static final String TAG = "DownloadWorker";
    private static final int BUFFER_SIZE = 8192;
    /** Bytes between two progress writes. */
    private static final int PROGRESS_STEP = 64 * 1024;
    /**
     * Used for both connect and read; a stalled read throws an IOException, handled like any other
     * I/O failure.
     */
    private static final int TIMEOUT = 20 * 1000;
    /** The row, while its control says run. */
    private static final String RUNNING = "_id = ? AND control = ?";

    /**
     * A cached pool makes a new thread whenever no idle one is free, so every started row
     * downloads at the same time.
     */
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    private final DownloadProvider mProvider;
    private final Context mContext;
    private final long mId;
    private final String[] mIdArg;
    private final String[] mRunArgs;

    private DownloadWorker(DownloadProvider provider, long id) {
        mProvider = provider;
        mContext = provider.getContext();
        mId = id;
        mIdArg = new String[] {Long.toString(id)};
        // The second argument is CONTROL_RUN as text, for the RUNNING selection.
        mRunArgs = new String[] {Long.toString(id), "0"};
    }

    /** Starts the worker of the provider's row unless one is already running for it. */
    static void start(DownloadProvider provider, long id) {
        // Synchronized on the shared set because start is called from the provider and from worker
        // threads. Set.add returns false for an id already present, so a second start for a busy
        // row does nothing.
        synchronized (provider.mRunning) {
            if (!provider.mRunning.add(id)) {
                return;
            }
        }
        sExecutor.execute(new DownloadWorker(provider, id));
    }

    @Override
    public void run() {
        try {
            download();
        } catch (RuntimeException e) {
            Log.e(TAG, "download " + mId + " failed", e);
        } finally {
            // Removed even when download threw, so the row can be started again.
            synchronized (mProvider.mRunning) {
                mProvider.mRunning.remove(mId);
            }
        }
        // A resume that came while this worker was stopping found it still running.
        Cursor c = mProvider.query(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI,
                new String[] {Downloads.Impl._ID},
                "_id = ? AND control = ? AND (status = ? OR status = ?)",
                new String[] {Long.toString(mId), "0", "190", "192"}, null);
        // A worker stopped by a pause leaves status 192. If control went back to run meanwhile,
        // start was refused because the id was still in the set, and this picks the row up. Rows
        // at 195 are left for the connectivity rescan.
        if (c.moveToFirst()) {
            start(mProvider, mId);
        }
        c.close();
    }

    private void download() {
        String uri, path, owner;
        long current, expected;
        // Only a row whose control is run is read. These values are a snapshot; later pauses are
        // caught by the conditional writes.
        Cursor c = mProvider.query(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, new String[] {
                Downloads.Impl.COLUMN_URI, Downloads.Impl._DATA, Downloads.Impl.COLUMN_CURRENT_BYTES,
                Downloads.Impl.COLUMN_NOTIFICATION_PACKAGE, Downloads.Impl.COLUMN_TOTAL_BYTES},
                RUNNING, mRunArgs, null);
        try {
            if (!c.moveToFirst()) {
                return; // deleted or paused
            }
            uri = c.getString(0);
            path = c.getString(1);
            current = c.getLong(2);
            owner = c.getString(3);
            expected = c.getLong(4);
        } finally {
            c.close();
        }
        // With no network the row is parked at 195, which the provider's connectivity receiver
        // rescans.
        if (!ConnNetUtils.checkNetworkState(mContext)) {
            setStatus(Downloads.Impl.STATUS_WAITING_FOR_NETWORK);
            return;
        }
        if (path == null) {
            finish(Downloads.Impl.STATUS_FILE_ERROR, owner);
            return;
        }
        // The return value is ignored, so a pause arriving now is first noticed at the first
        // progress write.
        setStatus(Downloads.Impl.STATUS_RUNNING);
        File file = new File(path);
        // Resume only when the file on disk holds exactly the bytes the row records. E.g. current
        // 4096 with a 4096-byte file sends "Range: bytes=4096-"; a missing or shorter file starts
        // over from zero.
        boolean resume = current > 0 && file.length() == current;
        // expected is total_bytes, which stays -1 until a response gave a length, so a new row
        // never finishes here.
        if (resume && current == expected) {
            finish(Downloads.Impl.STATUS_SUCCESS, owner); // all bytes came before a pause
            return;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(uri).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (resume) {
                conn.setRequestProperty("Range", "bytes=" + current + "-");
            }
            int code = conn.getResponseCode();
            // 200 means the body starts at byte 0, whether or not Range was sent, so the file is
            // rewritten rather than appended.
            if (code == HttpURLConnection.HTTP_OK) {
                resume = false;
                current = 0;
            } else if (code != HttpURLConnection.HTTP_PARTIAL || !resume) {
                finish(code >= 400 && code < 600 ? code : Downloads.Impl.STATUS_UNKNOWN_ERROR, owner);
                return;
            }
            long length = conn.getContentLengthLong();
            // For 206 the content length covers only the remaining bytes: e.g. current 4096 plus
            // length 6000 gives total 10096. An unknown length keeps total at -1.
            long total = length < 0 ? -1 : current + length;
            File dir = file.getParentFile();
            if (dir != null) {
                // Created before the space check so getUsableSpace measures an existing directory.
                dir.mkdirs();
            }
            // Only the bytes still to come are compared. setStatus is used here, not finish, so no
            // completion broadcast is sent.
            if (length > 0 && dir != null && dir.getUsableSpace() < length) {
                setStatus(Downloads.Impl.STATUS_INSUFFICIENT_SPACE_ERROR);
                return;
            }
            // A false return leaves status at running, with current_bytes matching the file so a
            // later run can resume.
            if (!transfer(conn.getInputStream(), file, resume, current, total)) {
                return; // paused or deleted
            }
            finish(Downloads.Impl.STATUS_SUCCESS, owner);
        } catch (IOException e) {
            Log.e(TAG, "download " + mId + ": " + e);
            // Losing the network mid-transfer parks the row for the connectivity rescan; an I/O
            // error while the network is up is final.
            if (!ConnNetUtils.checkNetworkState(mContext)) {
                setStatus(Downloads.Impl.STATUS_WAITING_FOR_NETWORK);
            } else {
                finish(Downloads.Impl.STATUS_HTTP_DATA_ERROR, owner);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** Copies the body into the file; false when the row was paused or deleted on the way. */
    private boolean transfer(InputStream in, File file, boolean append, long current, long total)
            throws IOException {
        // Appends only when resuming; otherwise any existing file is truncated.
        OutputStream out = new FileOutputStream(file, append);
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            long reported = current;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                current += n;
                // Progress is written at most once per 64 KiB. With 8192-byte reads, the eighth
                // read after the last write reaches 65536 and writes again. Each write doubles as
                // the pause check.
                if (current - reported >= PROGRESS_STEP) {
                    reported = current;
                    if (!progress(current, total)) {
                        return false;
                    }
                }
            }
        } finally {
            // Both streams close on every path, including a pause return.
            out.close();
            in.close();
        }
        // The final write records the last bytes, and a pause that came after the last step still
        // prevents success.
        return progress(current, total);
    }

    /** Writes the bytes so far; false when control says paused or the row is gone. */
    private boolean progress(long current, long total) {
        ContentValues values = new ContentValues();
        values.put(Downloads.Impl.COLUMN_CURRENT_BYTES, current);
        values.put(Downloads.Impl.COLUMN_TOTAL_BYTES, total);
        values.put(Downloads.Impl.COLUMN_LAST_MODIFICATION, System.currentTimeMillis());
        // Matches only while control is run; each write also triggers the provider's change
        // notification.
        if (mProvider.update(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, values, RUNNING, mRunArgs) > 0) {
            return true;
        }
        // When paused, the bytes are still written, so current_bytes matches the file length and a
        // later run can send Range. For a deleted row this matches nothing.
        mProvider.update(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, values, "_id = ?", mIdArg);
        return false;
    }

    /** Writes the status unless the row was paused or deleted meanwhile. */
    private boolean setStatus(int status) {
        ContentValues values = new ContentValues();
        values.put(Downloads.Impl.COLUMN_STATUS, status);
        values.put(Downloads.Impl.COLUMN_LAST_MODIFICATION, System.currentTimeMillis());
        // Conditioned on control, so a pause or delete made since the last check is never
        // overwritten.
        return mProvider.update(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, values, RUNNING, mRunArgs) > 0;
    }

    /** Writes a final status and tells the owning package. */
    private void finish(int status, String owner) {
        // The broadcast reaches only the owning package, through setPackage. It is sent only when
        // the status was written, so a paused or deleted row gets none.
        if (setStatus(status) && owner != null) {
            Intent intent = new Intent("android.intent.action.DOWNLOAD_COMPLETE");
            intent.setPackage(owner);
            intent.putExtra("extra_download_id", mId);
            mContext.sendBroadcast(intent);
        }
    }
}
