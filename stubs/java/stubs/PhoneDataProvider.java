/*
 * Serves SMS, MMS, thread ids, contacts and the call log from one SQLite file. target() maps each
 * URI to tables and an id or parent filter. Unlike the device's providers, getType always gives
 * null, and a new SMS gets no date filled in.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.TreeSet;

/**
 * STAND-IN, not part of the product: the phone's own data providers, which only a device has.
 * One plain SQLite store behind the authorities sms, mms, mms-sms (thread ids),
 * com.android.contacts (raw_contacts, data, contacts) and call_log (calls), with the columns the
 * backup and restore read and write. It keeps the rows written to it and returns them; like the
 * device's providers it answers an unknown URI with IllegalArgumentException, gives an SMS
 * without thread_id the thread of its address, gives an attachment part a file to stream into,
 * and shows a raw contact as a contact named by its name row. Register one instance for all the
 * authorities, e.g. "sms;mms;mms-sms;com.android.contacts;call_log".
 */
public class PhoneDataProvider extends ContentProvider {
    private static final String NAME_TYPE = "vnd.android.cursor.item/name";
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), "phone_data.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                String id = "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
                db.execSQL("CREATE TABLE sms (" + id + "thread_id INTEGER, address TEXT, person INTEGER,"
                        + " date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0,"
                        + " status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER, subject TEXT,"
                        + " body TEXT, service_center TEXT, locked INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0,"
                        + " seen INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE threads (" + id + "recipients TEXT UNIQUE)");
                db.execSQL("CREATE TABLE pdu (" + id + "thread_id INTEGER, date INTEGER, msg_box INTEGER,"
                        + " read INTEGER DEFAULT 0, sub TEXT, sub_cs INTEGER, ct_t TEXT, m_cls TEXT, m_type INTEGER,"
                        + " m_size INTEGER, pri INTEGER, rr INTEGER, d_rpt INTEGER, m_id TEXT, tr_id TEXT)");
                db.execSQL("CREATE TABLE part (" + id + "mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT, name TEXT,"
                        + " chset INTEGER, cid TEXT, cl TEXT, _data TEXT, text TEXT)");
                db.execSQL("CREATE TABLE addr (" + id + "msg_id INTEGER, contact_id INTEGER, address TEXT,"
                        + " type INTEGER, charset INTEGER)");
                db.execSQL("CREATE TABLE raw_contacts (" + id + "deleted INTEGER DEFAULT 0)");
                StringBuilder data = new StringBuilder("CREATE TABLE data (" + id
                        + "raw_contact_id INTEGER, mimetype TEXT, is_primary INTEGER DEFAULT 0,"
                        + " is_super_primary INTEGER DEFAULT 0");
                for (int i = 1; i <= 14; i++) {
                    data.append(", data").append(i).append(" TEXT");
                }
                db.execSQL(data.append(", data15 BLOB)").toString());
                // Here contact_id is the raw contact's own id. On a device, raw contacts are
                // aggregated, so the ids generally differ and one contact can hold several raw
                // contacts.
                db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contact_id AS contact_id FROM data");
                // display_name comes only from a name row, so a raw contact without one shows
                // null. The device falls back to nickname, organization, phone or email.
                db.execSQL("CREATE VIEW contacts AS SELECT _id, (SELECT COALESCE(data1, data2) FROM data"
                        + " WHERE raw_contact_id = raw_contacts._id AND mimetype = '" + NAME_TYPE + "')"
                        + " AS display_name FROM raw_contacts WHERE deleted = 0");
                db.execSQL("CREATE TABLE calls (" + id + "number TEXT, date INTEGER, duration INTEGER,"
                        + " type INTEGER, new INTEGER, name TEXT, numbertype INTEGER, numberlabel TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    /**
     * Where a URI points: the table to read, the table to write, a row filter and the URI that
     * inserted rows are named under.
     */
    private static class Target {
        String readTable;
        String table;
        String where;
        String whereArg;
        String parentColumn;
        Uri base;
    }

    private Target target(Uri uri) {
        List<String> path = uri.getPathSegments();
        String authority = uri.getAuthority();
        String first = path.isEmpty() ? "" : path.get(0);
        Target t = new Target();
        t.base = uri;
        if ("sms".equals(authority) && path.size() <= 1) {
            t.table = "sms";
        } else if ("mms".equals(authority) && path.isEmpty()) {
            t.table = "pdu";
        } else if ("mms".equals(authority) && "part".equals(first) && path.size() <= 2) {
            t.table = "part";
            t.base = Uri.parse("content://mms/part");
        } else if ("mms".equals(authority) && path.size() == 2 && TextUtils.isDigitsOnly(first)
                && ("part".equals(path.get(1)) || "addr".equals(path.get(1)))) {
            t.table = path.get(1);
            t.parentColumn = "part".equals(t.table) ? "mid" : "msg_id";
            t.where = t.parentColumn + " = ?";
            t.whereArg = first;
            t.base = "part".equals(t.table) ? Uri.parse("content://mms/part") : uri;
        } else if ("mms".equals(authority) && path.size() == 1 && TextUtils.isDigitsOnly(first)) {
            t.table = "pdu";
        } else if ("com.android.contacts".equals(authority) && "raw_contacts".equals(first)) {
            t.table = "raw_contacts";
        } else if ("com.android.contacts".equals(authority) && "data".equals(first)) {
            t.table = "data";
            t.readTable = "view_data";
        } else if ("com.android.contacts".equals(authority) && "contacts".equals(first)) {
            t.readTable = "contacts";
        } else if ("call_log".equals(authority) && "calls".equals(first)) {
            t.table = "calls";
        } else {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        String last = uri.getLastPathSegment();
        if (t.where == null && last != null && TextUtils.isDigitsOnly(last)) {
            t.where = "_id = ?";
            t.whereArg = last;
        }
        if (t.readTable == null) {
            t.readTable = t.table;
        }
        return t;
    }

    private static String where(Target t, String selection) {
        if (t.where == null) {
            return selection;
        }
        return TextUtils.isEmpty(selection) ? t.where : t.where + " AND (" + selection + ")";
    }

    private static String[] whereArgs(Target t, String[] selectionArgs) {
        if (t.where == null) {
            return selectionArgs;
        }
        String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
        args[0] = t.whereArg;
        for (int i = 1; i < args.length; i++) {
            args[i] = selectionArgs[i - 1];
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if ("mms-sms".equals(uri.getAuthority()) && "threadID".equals(uri.getLastPathSegment())) {
            MatrixCursor cursor = new MatrixCursor(new String[] { "_id" });
            cursor.addRow(new Object[] { threadId(uri.getQueryParameters("recipient")) });
            return cursor;
        }
        Target t = target(uri);
        return db.query(t.readTable, projection, where(t, selection), whereArgs(t, selectionArgs),
                null, null, sortOrder);
    }

    /** The id of the thread of exactly these recipients, made when there is none yet. */
    private synchronized long threadId(List<String> recipients) {
        // Recipients match by their exact sorted text, so one number written two ways gets two
        // threads here. The device compares phone numbers loosely.
        String key = TextUtils.join(" ", new TreeSet<String>(recipients));
        Cursor cursor = db.query("threads", new String[] { "_id" }, "recipients = ?",
                new String[] { key }, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put("recipients", key);
        return db.insertOrThrow("threads", null, values);
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        Target t = target(uri);
        if (t.table == null || t.where != null && t.parentColumn == null) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        ContentValues values = initialValues == null ? new ContentValues() : new ContentValues(initialValues);
        if (t.parentColumn != null) {
            values.put(t.parentColumn, t.whereArg);
        }
        if ("sms".equals(t.table) && !values.containsKey("thread_id") && values.getAsString("address") != null) {
            values.put("thread_id", threadId(java.util.Collections.singletonList(values.getAsString("address"))));
        }
        String ct = values.getAsString("ct");
        if ("part".equals(t.table) && !values.containsKey("_data") && !"text/plain".equals(ct)
                && !"application/smil".equals(ct)) {
            File dir = new File(getContext().getFilesDir(), "parts");
            dir.mkdirs();
            values.put("_data", new File(dir, "PART_" + System.nanoTime()).getAbsolutePath());
        }
        long id = db.insertOrThrow(t.table, "_id", values);
        return ContentUris.withAppendedId(t.base, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri);
        return db.update(t.table, values, where(t, selection), whereArgs(t, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri);
        return db.delete(t.table, where(t, selection), whereArgs(t, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * The file of an MMS part (content://mms/part/<id>), for reading or writing its bytes.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor cursor = query(uri, new String[] { "_data" }, null, null, null);
        try {
            if (!cursor.moveToFirst() || cursor.getString(0) == null) {
                throw new FileNotFoundException("No file for " + uri);
            }
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
        } finally {
            cursor.close();
        }
    }
}
