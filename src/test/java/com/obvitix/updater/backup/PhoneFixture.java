/*
 * Builds the simulated phone that the backup tests run against. setUpPhone mounts external storage
 * with a chosen amount of free space and empties Constants.BACKUP_DIR. fill writes a fixed set of
 * SMS, contacts, a call, an MMS and a user app through the application's ContentResolver, and rows
 * reads any table back as text lines for comparison. openBackup and runBackup drive BackupActivity
 * and BackupProcessActivity, waiting with Device.waitFor until each step shows. Tests call
 * setUpPhone before fill or openBackup and tearDownPhone afterwards, because the system property
 * and the backup directory are process-wide state that outlives one test.
 */
package com.obvitix.updater.backup;

import static com.obvitix.updater.Device.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.ExpandableListView;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.obvitix.updater.R;
import com.obvitix.updater.backup.configure.Constants;
import com.obvitix.updater.backup.utils.FileMangerUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubs.PhoneDataProviders;

/** The phone of the backup and restore tests: mounted storage, the provider stand-in and its data. */
public class PhoneFixture {
    /**
     * Fixed payloads that tests compare byte for byte after a round trip: fill writes AUDIO into
     * the MMS audio part and APK into the installed app's file.
     */
    public static final byte[] AUDIO = { 35, 33, 65, 77, 82, 10, 1, 2, 3 };
    public static final byte[] APK = { 80, 75, 3, 4, 9, 8, 7 };

    /**
     * Every insert and query in the fixture goes through this one resolver, so the rows fill
     * writes are the rows PhoneDataProviders serves back.
     */
    public static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Mounted external storage with freeMiB free, the stand-in providers and an empty LewaBackup. */
    public static void setUpPhone(long freeMiB) {
        // The property is set before the providers are registered and cleared in tearDownPhone, so
        // it does not carry over to later tests in the same JVM.
        System.setProperty("robolectric.bindRealServices", "true");
        PhoneDataProviders.register();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Free and available blocks are freeMiB times 256, which at ShadowStatFs's 4 KiB block
        // size is freeMiB mebibytes; for example, 10 gives 2560 blocks. The total stays at 100000
        // blocks whatever freeMiB is, and the int cast keeps its value only for freeMiB below
        // 8388608.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, (int) (freeMiB * 256),
                (int) (freeMiB * 256));
        // Deleting and then recreating the directory gives each test an empty backup folder, even
        // if an earlier run left files there.
        FileMangerUtil.deleteDirectory(Constants.BACKUP_DIR);
        new File(Constants.BACKUP_DIR).mkdirs();
    }

    public static void tearDownPhone() {
        System.clearProperty("robolectric.bindRealServices");
        FileMangerUtil.deleteDirectory(Constants.BACKUP_DIR);
    }

    /** 3 SMS, 2 contacts, 1 call, 1 MMS with a text and an audio part, and one user app. */
    public static void fill() throws Exception {
        ContentResolver cr = resolver();
        sms("10086", 1700000001000L, "first", 1);
        // This body holds a semicolon and a comma, so its round trip shows whether punctuation
        // inside a field survives backup and restore.
        sms("10086", 1700000002000L, "second; with, marks", 2);
        sms("13800000000", 1700000003000L, "third", 1);
        // Anna's raw contact id is kept so that an email row can be attached to the same contact;
        // Bob gets only a name and a phone number.
        long anna = contact("Anna Smith", "555-0101");
        cr.insert(Data.CONTENT_URI, data(anna, Email.CONTENT_ITEM_TYPE, "anna@example.com", Email.TYPE_WORK));
        contact("Bob", "555-0202");
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, "555-0303");
        call.put(CallLog.Calls.DATE, 1700000004000L);
        call.put(CallLog.Calls.DURATION, 42);
        call.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
        call.put(CallLog.Calls.NEW, 0);
        cr.insert(CallLog.Calls.CONTENT_URI, call);
        ContentValues pdu = new ContentValues();
        pdu.put("msg_box", 1);
        // The SMS and call dates are in milliseconds, but this one is in seconds, the unit the mms
        // table keeps its dates in.
        pdu.put("date", 1700000005);
        // the subject as the phone keeps it: its UTF-8 bytes as ISO-8859-1 chars, the charset in sub_cs
        pdu.put("sub", new String("Grüße".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1));
        pdu.put("sub_cs", 106);
        pdu.put("ct_t", "application/vnd.wap.multipart.related");
        pdu.put("read", 1);
        pdu.put("m_type", 132);
        pdu.put("m_id", "mid-1");
        // The id of the new pdu row is built into the addr and part URIs below, so the address and
        // both parts belong to this message.
        long mid = ContentUris.parseId(cr.insert(Uri.parse("content://mms"), pdu));
        ContentValues addr = new ContentValues();
        addr.put("address", "13900000000");
        addr.put("type", 137);
        cr.insert(Uri.parse("content://mms/" + mid + "/addr"), addr);
        cr.insert(Uri.parse("content://mms/" + mid + "/part"), part(0, "text/plain", "hi there"));
        // The audio part is inserted with null text and gets its bytes afterwards, through an
        // output stream opened on the part URI that the insert returned.
        Uri audio = cr.insert(Uri.parse("content://mms/" + mid + "/part"), part(1, "audio/amr", null));
        OutputStream out = cr.openOutputStream(audio);
        out.write(AUDIO);
        out.close();
        // The app's file is written to the application's files directory and then passed, with the
        // package name and label, to installUserApp.
        File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.apk");
        FileOutputStream apkOut = new FileOutputStream(apk);
        apkOut.write(APK);
        apkOut.close();
        PhoneDataProviders.installUserApp("com.example.notes", "Notes", apk);
    }

    /**
     * Every message is stored as read and seen, so only the address, date, body and type differ
     * between rows.
     */
    public static void sms(String address, long date, String body, int type) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("date", date);
        values.put("body", body);
        values.put("type", type);
        values.put("read", 1);
        values.put("seen", 1);
        resolver().insert(Uri.parse("content://sms"), values);
    }

    private static long contact(String name, String phone) {
        ContentResolver cr = resolver();
        // Inserting empty values creates the raw contact; the id parsed from the returned URI
        // links the name and phone data rows to it.
        long raw = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, new ContentValues()));
        cr.insert(Data.CONTENT_URI, data(raw, StructuredName.CONTENT_ITEM_TYPE, name, 0));
        cr.insert(Data.CONTENT_URI, data(raw, Phone.CONTENT_ITEM_TYPE, phone, Phone.TYPE_MOBILE));
        return raw;
    }

    private static ContentValues data(long raw, String mimetype, String data1, int type) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, raw);
        values.put(Data.MIMETYPE, mimetype);
        values.put(Data.DATA1, data1);
        // A type of 0 writes no DATA2 column at all, which is how the structured name row is
        // stored without a type.
        if (type != 0) {
            values.put(Data.DATA2, type);
        }
        return values;
    }

    private static ContentValues part(int seq, String ct, String text) {
        ContentValues values = new ContentValues();
        values.put("seq", seq);
        values.put("ct", ct);
        // The name comes from seq, so the parts are called part0, part1 and so on.
        values.put("name", "part" + seq);
        // For the audio part, text is null and the column is written as an explicit null.
        values.put("text", text);
        return values;
    }

    /** The rows of uri that match selection as "col=value" lines, in the order given. */
    public static List<String> rows(Uri uri, String selection, String order, String... columns) {
        List<String> rows = new ArrayList<String>();
        // Selection arguments are always null, so any value to match must be written into the
        // selection string itself.
        Cursor cursor = resolver().query(uri, columns, selection, null, order);
        while (cursor.moveToNext()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < columns.length; i++) {
                sb.append(columns[i]).append('=').append(cursor.getString(i)).append(' ');
            }
            rows.add(sb.toString().trim());
        }
        cursor.close();
        return rows;
    }

    /** Opens the backup screen and waits until its list shows. */
    public static BackupActivity openBackup() throws Exception {
        // setup takes the activity through create, start and resume, but the list adapter is set
        // only later, so the wait keeps tests from reading an empty list.
        final BackupActivity activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
        final ExpandableListView list = activity.findViewById(R.id.expand_listview);
        waitFor(() -> list.getExpandableListAdapter() != null);
        return activity;
    }

    /** Starts the backup of the screen's choice and waits until the process screen leaves. */
    public static Intent runBackup(BackupActivity activity) throws Exception {
        // Under Robolectric the click only records the intent it starts, so the process activity
        // is built by hand from that intent.
        activity.findViewById(R.id.btn_start_backup).performClick();
        Intent process = shadowOf(activity).getNextStartedActivity();
        final BackupProcessActivity processActivity = Robolectric.buildActivity(
                BackupProcessActivity.class, process).setup().get();
        // When the process activity finishes, the backup is over; the intent it started last is
        // returned for the test to inspect, or null if it started none.
        waitFor(() -> processActivity.isFinishing());
        return shadowOf(processActivity).getNextStartedActivity();
    }
}
