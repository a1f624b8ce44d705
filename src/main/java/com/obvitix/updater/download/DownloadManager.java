/*
 * Turns requests into rows of the updater's downloads provider and reads them back through that
 * provider. enqueue inserts a Request's values, and the returned row id is the handle the other
 * calls take. query runs a Query's filters against COLUMNS, which renames the raw columns and
 * folds the raw status codes into the public status values and a reason. Pause and resume change a
 * row's control and status in place, and the remove calls delete rows by id. mBaseUri, switched by
 * setAccessAllDownloads, is the target of every call except the insert.
 */
package com.obvitix.updater.download;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.obvitix.updater.download.provider.Downloads;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The client of the updater's own downloads provider: queues requests, queries them with the
 * public columns and status values, pauses, resumes and removes them.
 */
public class DownloadManager {
    /**
     * Public status values are single bits, 1, 2, 4, 8 and 16, which is what lets
     * Query.setFilterByStatus combine them. The CASE in COLUMNS maps, for example, raw 195 to
     * status 4 with reason 2.
     */
    public static final int STATUS_PAUSED = 4;
    public static final int STATUS_FAILED = 16;

    /** The public columns, made from the raw ones; raw 198 (no room) counts as paused. */
    private static final String[] COLUMNS = {
            "_id", "title", "description", "uri",
            "mimetype AS media_type",
            "total_bytes AS total_size",
            "current_bytes AS bytes_so_far",
            "lastmod AS last_modified_timestamp",
            "_data AS local_filename",
            "'file://' || _data AS local_uri",
            "CASE WHEN status = 190 THEN 1 WHEN status = 192 THEN 2"
                    + " WHEN status IN (193, 194, 195, 196, 198) THEN 4"
                    + " WHEN status = 200 THEN 8 ELSE 16 END AS status",
            "CASE status WHEN 193 THEN 5 WHEN 198 THEN 5 WHEN 194 THEN 1 WHEN 195 THEN 2"
                    + " WHEN 196 THEN 3 ELSE CASE WHEN status >= 400 THEN status ELSE 0 END END AS reason",
            "notificationpackage", "notificationclass", "notificationextras"};

    private final ContentResolver mResolver;
    private final String mPackageName;
    /**
     * Every query, update and delete goes to this URI, while enqueue always inserts into
     * CONTENT_URI whatever this holds.
     */
    private Uri mBaseUri = Downloads.Impl.CONTENT_URI;

    public DownloadManager(ContentResolver resolver, String packageName) {
        mResolver = resolver;
        mPackageName = packageName;
    }

    public void setAccessAllDownloads(boolean accessAllDownloads) {
        mBaseUri = accessAllDownloads ? Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI
                : Downloads.Impl.CONTENT_URI;
    }

    public Uri getBaseUri() {
        return mBaseUri;
    }

    /** Queues the request; its download starts at once. Returns the download id. */
    public long enqueue(Request request) {
        Uri row = mResolver.insert(Downloads.Impl.CONTENT_URI, request.toContentValues(mPackageName));
        // The id is the last segment of the inserted row's URI; for example, a URI ending in /42
        // gives 42.
        return Long.parseLong(row.getLastPathSegment());
    }

    public Cursor query(Query query) {
        return query.runQuery(mResolver, COLUMNS, mBaseUri);
    }

    /** Removes the downloads, keeping their files. */
    public int remove(long... ids) {
        return markRowDeleted(ids);
    }

    public int markRowDeleted(long... ids) {
        return mResolver.delete(mBaseUri, whereIds(ids), args(ids));
    }

    /** Removes the downloads and deletes their files. */
    public int removeAndDeleteFile(long... ids) {
        // The file paths are read first, while the rows can still be queried, and a row with a
        // null path is skipped.
        Cursor c = mResolver.query(mBaseUri, new String[] {Downloads.Impl._DATA}, whereIds(ids),
                args(ids), null);
        if (c != null) {
            while (c.moveToNext()) {
                if (c.getString(0) != null) {
                    new File(c.getString(0)).delete();
                }
            }
            c.close();
        }
        return markRowDeleted(ids);
    }

    /** Pauses a download that has not ended; returns the number of rows paused. */
    public int pausedDownload(long id) {
        ContentValues values = new ContentValues();
        values.put(Downloads.Impl.COLUMN_CONTROL, Downloads.Impl.CONTROL_PAUSED);
        values.put(Downloads.Impl.COLUMN_STATUS, Downloads.Impl.STATUS_PAUSED_BY_APP);
        // The status < 200 guard leaves rows at 200 and above untouched, and for those 0 comes
        // back.
        return mResolver.update(mBaseUri, values, "_id = ? AND status < ?",
                new String[] {Long.toString(id), "200"});
    }

    /** Resumes a paused download; returns the number of rows resumed. */
    public int resumeDownload(long id) {
        ContentValues values = new ContentValues();
        values.put(Downloads.Impl.COLUMN_CONTROL, Downloads.Impl.CONTROL_RUN);
        values.put(Downloads.Impl.COLUMN_STATUS, Downloads.Impl.STATUS_RUNNING);
        // Only raw statuses 193 to 198 match, which covers every raw status that COLUMNS reports
        // as paused. Rows at 190, 192 or 200 and above are left as they are.
        return mResolver.update(mBaseUri, values, "_id = ? AND status > ? AND status < ?",
                new String[] {Long.toString(id), "192", "199"});
    }

    /** The raw status of the download (190..), or -1 when there is none. */
    public int getStatusInContentProviderById(long id) {
        Cursor c = mResolver.query(mBaseUri, new String[] {Downloads.Impl.COLUMN_STATUS}, "_id = ?",
                new String[] {Long.toString(id)}, null);
        if (c == null) {
            return -1;
        }
        try {
            // An empty cursor gives -1, just like a null one, and the cursor is closed on both
            // paths.
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }

    private static String whereIds(long[] ids) {
        // Builds one placeholder per id, so three ids give "_id IN (?, ?, ?)", matching the
        // strings from args in the same order.
        StringBuilder sb = new StringBuilder("_id IN (");
        for (int i = 0; i < ids.length; i++) {
            sb.append(i == 0 ? "?" : ", ?");
        }
        return sb.append(")").toString();
    }

    private static String[] args(long[] ids) {
        String[] args = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            args[i] = Long.toString(ids[i]);
        }
        return args;
    }

    public static class Request {
        private final Uri mUri;
        private Uri mDestinationUri;
        private boolean mUseSystemCache;
        private String mMimeType;
        private int mNotificationVisibility;
        /**
         * -1 has every bit set, so without a call to setAllowedNetworkTypes the stored value has
         * every network flag set.
         */
        private int mAllowedNetworkTypes = -1;

        public Request(Uri uri) {
            mUri = uri;
        }

        public Request setDestinationUri(Uri uri) {
            mDestinationUri = uri;
            return this;
        }

        public Request setDestinationToSystemCache() {
            mUseSystemCache = true;
            return this;
        }

        /** The file name in the public external directory dirType (created when missing). */
        public Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            File dir = Environment.getExternalStoragePublicDirectory(dirType);
            dir.mkdirs();
            mDestinationUri = Uri.fromFile(new File(dir, subPath));
            return this;
        }

        public Request setMimeType(String mimeType) {
            mMimeType = mimeType;
            return this;
        }

        /** 0 shown while running, 1 also when complete, 2 hidden. */
        public Request setNotificationVisibility(int visibility) {
            mNotificationVisibility = visibility;
            return this;
        }

        public Request setShowRunningNotification(boolean show) {
            return setNotificationVisibility(show ? 0 : 2);
        }

        /** Flags: 1 mobile, 2 Wi-Fi. */
        public Request setAllowedNetworkTypes(int flags) {
            mAllowedNetworkTypes = flags;
            return this;
        }

        ContentValues toContentValues(String packageName) {
            ContentValues values = new ContentValues();
            values.put(Downloads.Impl.COLUMN_URI, mUri.toString());
            values.put(Downloads.Impl.COLUMN_DESTINATION, mUseSystemCache
                    ? Downloads.Impl.DESTINATION_SYSTEMCACHE_PARTITION : Downloads.Impl.DESTINATION_FILE_URI);
            if (mDestinationUri != null) {
                values.put(Downloads.Impl._DATA, mDestinationUri.getPath());
            }
            values.put(Downloads.Impl.COLUMN_MIME_TYPE, mMimeType);
            values.put(Downloads.Impl.COLUMN_VISIBILITY, mNotificationVisibility);
            values.put(Downloads.Impl.COLUMN_ALLOWED_NETWORK_TYPES, mAllowedNetworkTypes);
            values.put(Downloads.Impl.COLUMN_NOTIFICATION_PACKAGE, packageName);
            values.put(Downloads.Impl.COLUMN_CONTROL, Downloads.Impl.CONTROL_RUN);
            // Every new row starts pending with control run, and pausedDownload and resumeDownload
            // later change these same two columns.
            values.put(Downloads.Impl.COLUMN_STATUS, Downloads.Impl.STATUS_PENDING);
            return values;
        }
    }

    public static class Query {
        /** The raw statuses of the public ones 1, 2, 4, 8 and 16 (with 400 and up for 16). */
        private static final int[][] FLAG_STATUSES = {{190}, {192}, {193, 194, 195, 196, 198},
                {200}, {199}};
        private long[] mIds;
        private int mStatusFlags;
        private boolean mOnlyIncludeVisibleInDownloadsUi;

        public Query setFilterById(long... ids) {
            mIds = ids;
            return this;
        }

        /** Flags of the public status values, e.g. 7 = pending, running or paused. */
        public Query setFilterByStatus(int flags) {
            mStatusFlags = flags;
            return this;
        }

        public Query setOnlyIncludeVisibleInDownloadsUi(boolean value) {
            mOnlyIncludeVisibleInDownloadsUi = value;
            return this;
        }

        Cursor runQuery(ContentResolver resolver, String[] projection, Uri baseUri) {
            List<String> parts = new ArrayList<String>();
            List<String> args = new ArrayList<String>();
            // Filters are collected as separate clauses and joined with AND. args must be added in
            // the same order as their placeholders: ids first, then statuses, then visibility.
            if (mIds != null) {
                parts.add(whereIds(mIds));
                for (String id : DownloadManager.args(mIds)) {
                    args.add(id);
                }
            }
            if (mStatusFlags != 0) {
                List<String> statuses = new ArrayList<String>();
                for (int i = 0; i < FLAG_STATUSES.length; i++) {
                    // Bit i of the flags selects row i of FLAG_STATUSES. For example, flags 7 sets
                    // bits 0, 1 and 2 and yields seven "status = ?" terms, for 190, 192, 193, 194,
                    // 195, 196 and 198.
                    if ((mStatusFlags & (1 << i)) != 0) {
                        for (int status : FLAG_STATUSES[i]) {
                            statuses.add("status = ?");
                            args.add(Integer.toString(status));
                        }
                    }
                }
                // Failed also covers every raw status of 400 and up, matching the reason column,
                // which passes such statuses through unchanged.
                if ((mStatusFlags & STATUS_FAILED) != 0) {
                    statuses.add("status >= ?");
                    args.add("400");
                }
                parts.add("(" + TextUtils.join(" OR ", statuses) + ")");
            }
            if (mOnlyIncludeVisibleInDownloadsUi) {
                parts.add("is_visible_in_downloads_ui != ?");
                args.add("0");
            }
            // With no filter the selection is null and every row under baseUri comes back, newest
            // lastmod first.
            return resolver.query(baseUri, projection, parts.isEmpty() ? null
                    : TextUtils.join(" AND ", parts), args.toArray(new String[args.size()]),
                    "lastmod DESC");
        }
    }
}
