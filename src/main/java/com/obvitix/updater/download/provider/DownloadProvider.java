/*
 * Stores download rows in one SQLite table and serves them as a ContentProvider. A row URI, whose
 * second path segment is the id, narrows any query, update or delete to that row. Every write that
 * changes rows notifies observers of both base URIs, and cursors are registered on the
 * all-downloads URI, so open cursors refresh on any change. Workers are started through
 * DownloadWorker.start, which uses mRunning to keep at most one per row. startPending scans for
 * runnable rows: at creation, on every connectivity broadcast and after any update that writes
 * control.
 */
package com.obvitix.updater.download.provider;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The downloads provider: keeps the downloads in SQLite, notifies observers of both base URIs on
 * every change, and starts the worker of each row that is set to run (on insert, when control is
 * written, at start for rows left running, and on a connectivity change for rows waiting for
 * the network).
 */
public class DownloadProvider extends ContentProvider {
    private static final String DB_NAME = "downloads.db";
    private static final String TABLE = "downloads";

    private SQLiteOpenHelper mOpenHelper;
    /** The ids of the rows that have a worker. */
    final Set<Long> mRunning = new HashSet<Long>();

    /**
     * Stays at version 1, and onUpgrade does nothing, so onCreate's schema is applied only when
     * the database file is first created.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // With these defaults, a row inserted with only uri and _data is runnable at once:
            // control 0 is run, status 190 is pending, total_bytes -1 means unknown and
            // current_bytes 0 means nothing fetched yet.
            db.execSQL("CREATE TABLE " + TABLE + "("
                    + Downloads.Impl._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + Downloads.Impl.COLUMN_URI + " TEXT,"
                    + Downloads.Impl._DATA + " TEXT,"
                    + Downloads.Impl.COLUMN_MIME_TYPE + " TEXT,"
                    + Downloads.Impl.COLUMN_DESTINATION + " INTEGER,"
                    + Downloads.Impl.COLUMN_VISIBILITY + " INTEGER,"
                    + Downloads.Impl.COLUMN_CONTROL + " INTEGER NOT NULL DEFAULT 0,"
                    + Downloads.Impl.COLUMN_STATUS + " INTEGER NOT NULL DEFAULT 190,"
                    + Downloads.Impl.COLUMN_LAST_MODIFICATION + " BIGINT,"
                    + Downloads.Impl.COLUMN_NOTIFICATION_PACKAGE + " TEXT,"
                    + Downloads.Impl.COLUMN_NOTIFICATION_CLASS + " TEXT,"
                    + Downloads.Impl.COLUMN_NOTIFICATION_EXTRAS + " TEXT,"
                    + Downloads.Impl.COLUMN_TOTAL_BYTES + " INTEGER NOT NULL DEFAULT -1,"
                    + Downloads.Impl.COLUMN_CURRENT_BYTES + " INTEGER NOT NULL DEFAULT 0,"
                    + Downloads.Impl.COLUMN_TITLE + " TEXT,"
                    + Downloads.Impl.COLUMN_DESCRIPTION + " TEXT,"
                    + Downloads.Impl.COLUMN_ALLOWED_NETWORK_TYPES + " INTEGER NOT NULL DEFAULT -1,"
                    + Downloads.Impl.COLUMN_IS_VISIBLE_IN_DOWNLOADS_UI + " INTEGER NOT NULL DEFAULT 1)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        // The helper must exist before startPending reads through it. Rows left pending, running
        // or waiting for the network by an earlier process get workers again here.
        mOpenHelper = new DatabaseHelper(getContext());
        startPending();
        // Every connectivity broadcast rescans; rows that already have a worker are skipped by
        // DownloadWorker.start.
        getContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                startPending();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Only the segment count decides: .../all_downloads is a directory, .../all_downloads/7 an
        // item.
        return uri.getPathSegments().size() > 1 ? "vnd.android.cursor.item/download"
                : "vnd.android.cursor.dir/download";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor c = mOpenHelper.getReadableDatabase().query(TABLE, projection,
                where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
        // Registered on the all-downloads URI, which notifyChange always signals, so cursors from
        // either base URI refresh on every insert, update and delete.
        c.setNotificationUri(getContext().getContentResolver(), Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Copied so adding lastmod leaves the caller's values unchanged.
        ContentValues row = new ContentValues(values);
        row.put(Downloads.Impl.COLUMN_LAST_MODIFICATION, System.currentTimeMillis());
        long id = mOpenHelper.getWritableDatabase().insert(TABLE, null, row);
        // SQLiteDatabase.insert returns -1 on failure; then there is no notification and no
        // worker.
        if (id == -1) {
            return null;
        }
        notifyChange();
        // The new row gets a worker at once; if its control is not run, the worker reads no row
        // and returns.
        DownloadWorker.start(this, id);
        // The returned URI is on the my_downloads base even when the insert came through
        // all_downloads.
        return ContentUris.withAppendedId(Downloads.Impl.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().update(TABLE, values, where(uri, selection),
                whereArgs(uri, selectionArgs));
        // Writes that match no row neither notify nor rescan. The worker calls update on this
        // object directly, so its progress writes notify observers too.
        if (count > 0) {
            notifyChange();
            // Pause, resume and "resume all" write control; the worker itself never does.
            if (values.containsKey(Downloads.Impl.COLUMN_CONTROL)) {
                startPending();
            }
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A deleted row's worker finds no row at its next conditional write and stops.
        int count = mOpenHelper.getWritableDatabase().delete(TABLE, where(uri, selection),
                whereArgs(uri, selectionArgs));
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    /** Starts the worker of every row set to run and pending, running or waiting for the network. */
    private void startPending() {
        // Statuses 190, 192 and 195 are pending, running and waiting for the network; control 0 is
        // run. Rows with a final status, or with control set to paused, are left alone.
        Cursor c = mOpenHelper.getReadableDatabase().query(TABLE,
                new String[] {Downloads.Impl._ID},
                "control = ? AND status IN (?, ?, ?)",
                new String[] {"0", "190", "192", "195"}, null, null, null);
        try {
            while (c.moveToNext()) {
                DownloadWorker.start(this, c.getLong(0));
            }
        } finally {
            c.close();
        }
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(Downloads.Impl.CONTENT_URI, null);
        getContext().getContentResolver().notifyChange(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, null);
    }

    /** The selection, narrowed to the row's id for a row URI (.../my_downloads/<id>). */
    private static String where(Uri uri, String selection) {
        // Only the path length is checked, so my_downloads and all_downloads select the same rows
        // here.
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        // The id clause comes first so its placeholder matches the id that whereArgs puts first.
        // The caller's selection is parenthesised so an OR inside it cannot widen past the id.
        return selection == null || selection.length() == 0 ? "_id = ?"
                : "_id = ? AND (" + selection + ")";
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 2) {
            return selectionArgs;
        }
        // E.g. .../my_downloads/7 with args {"200"} gives {"7", "200"} for "_id = ? AND (status =
        // ?)".
        List<String> args = new ArrayList<String>();
        args.add(uri.getLastPathSegment());
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return args.toArray(new String[args.size()]);
    }
}
