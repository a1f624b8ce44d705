/*
 * Tests the restore screens end to end under Robolectric, against the phone content providers that
 * PhoneFixture sets up and removes around each test. The screens run as a list of backups, a
 * picker of what to restore, a progress screen and a result screen. Each test walks them as a user
 * would, building every next activity from the intent the previous one started and waiting
 * wherever work is done in the background. A backup is either produced by the real backup job or
 * written by hand as files under Constants.BACKUP_DIR. phoneData snapshots the providers as text,
 * so a restore can be compared with the phone as it was before.
 */
package com.obvitix.updater.restore;

import static com.obvitix.updater.backup.PhoneFixture.rows;
import static com.obvitix.updater.Device.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obvitix.updater.R;
import com.obvitix.updater.backup.BackupActivity;
import com.obvitix.updater.backup.BackupTest;
import com.obvitix.updater.backup.PhoneFixture;
import com.obvitix.updater.backup.configure.Constants;
import com.obvitix.updater.backup.domain.ContactInfo;
import com.obvitix.updater.backup.modle.ContactsHandler;
import com.obvitix.updater.backup.utils.FileMangerUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import stubs.PhoneDataProviders;

@RunWith(RobolectricTestRunner.class)
public class RestoreTest {

    @Before
    public void setUp() {
        PhoneFixture.setUpPhone(100);
    }

    @After
    public void tearDown() {
        PhoneFixture.tearDownPhone();
    }

    /**
     * The first segment of path names the backup folder. Parent folders are created, so a single
     * call can make a whole backup.
     */
    private static File write(String path, String text) throws Exception {
        File file = new File(Constants.BACKUP_DIR, path);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file;
    }

    private static String contactBackup(String name) {
        ContactInfo info = new ContactInfo();
        info.setName(name);
        // Uses the app's own vCard writer so the file is in the form the restore parses.
        return ContactsHandler.getInstance().toVCard(info);
    }

    /**
     * Builds the backup list and waits until it has either an adapter or the empty prompt, since
     * the backups are read in the background. It returns in both cases and leaves the check to the
     * caller.
     */
    private static RestoreActivity openList() throws Exception {
        final RestoreActivity activity = Robolectric.buildActivity(RestoreActivity.class).setup().get();
        final View prompt = activity.findViewById(R.id.no_backup_prompt);
        final ListView list = activity.findViewById(R.id.listview_backup);
        waitFor(() -> list.getAdapter() != null || prompt.getVisibility() == View.VISIBLE);
        return activity;
    }

    /**
     * Restores the first backup listed, with its app when withApp, and returns the result screen's
     * intent; the folders gone are removed after the choice, before the start.
     */
    private static Intent restoreFirst(boolean withApp, File... gone) throws Exception {
        RestoreActivity activity = openList();
        ((ListView) activity.findViewById(R.id.listview_backup)).performItemClick(null, 0, 0);
        final RestoreListActivity picker = Robolectric.buildActivity(RestoreListActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        final ExpandableListView list = picker.findViewById(R.id.expand_listview);
        // The picker fills its adapter asynchronously; clicking before that would hit no item.
        waitFor(() -> list.getExpandableListAdapter() != null);
        if (withApp) {
            list.performItemClick(null, 6, 6); // system data, SMS, contacts, call log, MMS, apps, Notes
        }
        // Deleting here, after the picker has its backup but before the start, lets a test remove
        // a backup from under a restore already set up.
        for (File dir : gone) {
            FileMangerUtil.deleteDirectory(dir.getPath());
        }
        picker.findViewById(R.id.btn_start_restore).performClick();
        final RestoreProgressActivity progress = Robolectric.buildActivity(RestoreProgressActivity.class,
                shadowOf(picker).getNextStartedActivity()).setup().get();
        if (withApp) {
            // The progress screen may start several activities for result. Each poll drains them
            // all and keeps only ACTION_VIEW ones, the package install requests.
            final List<ShadowActivity.IntentForResult> started = new ArrayList<>();
            waitFor(() -> {
                ShadowActivity.IntentForResult next;
                while ((next = shadowOf(progress).getNextStartedActivityForResult()) != null) {
                    if (Intent.ACTION_VIEW.equals(next.intent.getAction())) {
                        started.add(next);
                    }
                }
                return !started.isEmpty();
            });
            ShadowActivity.IntentForResult install = started.get(0);
            assertEquals("application/vnd.android.package-archive", install.intent.getType());
            assertTrue(install.intent.getData().getPath().endsWith("app_backup/com.example.notes.apk"));
            // Answers the install request with RESULT_OK as an installer would, which lets the
            // progress screen carry on to its end.
            shadowOf(progress).receiveResult(install.intent, Activity.RESULT_OK, null);
        }
        // The progress screen finishes once it has started the result screen, so the next started
        // intent is that screen's.
        waitFor(() -> progress.isFinishing());
        return shadowOf(progress).getNextStartedActivity();
    }

    private static String resultMessage(Intent intent) {
        // Fails early if the restore ended somewhere other than the result screen.
        assertEquals(RestoreResultActivity.class.getName(), intent.getComponent().getClassName());
        Activity result = Robolectric.buildActivity(RestoreResultActivity.class, intent).setup().get();
        return ((TextView) result.findViewById(R.id.message)).getText().toString();
    }

    /**
     * Each rows call lists one provider's rows with the named columns after a selection and a sort
     * column. Data leaves out structured-name rows, and the MMS addresses are those of message 1.
     * Equal strings before and after a restore mean equal data.
     */
    private static String phoneData() {
        return rows(Uri.parse("content://sms"), null, "date", "address", "date", "body", "type", "read", "seen")
                + "\n" + rows(CallLog.Calls.CONTENT_URI, null, null, "number", "date", "duration", "type", "new")
                + "\n" + rows(ContactsContract.Contacts.CONTENT_URI, null, "display_name", "display_name")
                + "\n" + rows(ContactsContract.Data.CONTENT_URI, "mimetype != '"
                        + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'", "data1",
                        "mimetype", "data1", "data2")
                + "\n" + rows(Uri.parse("content://mms"), null, null, "msg_box", "date", "sub", "read", "m_type", "m_id")
                + "\n" + rows(Uri.parse("content://mms/part"), null, "seq", "seq", "ct", "name", "text")
                + "\n" + rows(Uri.parse("content://mms/1/addr"), null, null, "address", "type");
    }

    @Test
    public void restoresABackupOfTheBackupJobIntoTheProviders() throws Exception {
        // Fills the phone, then backs it up with the real backup job, including apps, so the
        // restore reads files in the job's own form.
        PhoneFixture.fill();
        BackupActivity backup = PhoneFixture.openBackup();
        ((ExpandableListView) backup.findViewById(R.id.expand_listview)).performItemClick(null, 6, 6);
        PhoneFixture.runBackup(backup);
        // Snapshot taken right after the backup; after the restore the providers must match it
        // exactly.
        String before = phoneData();
        // Only one backup exists in this test, so the first folder listed is the one just made.
        File dir = new File(Constants.BACKUP_DIR).listFiles()[0];
        File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.apk");
        PhoneDataProviders.installUserApp("com.example.notes", "Notes", apk,
                new File(dir, "app_backup/com.example.notes.apk"));

        // Dropping the providers' database and registering them again empties the phone, so
        // everything that follows comes from the backup.
        RuntimeEnvironment.getApplication().deleteDatabase("phone_data.db");
        PhoneDataProviders.register();
        // With the app chosen, restoreFirst also confirms the install of the backed-up APK.
        assertEquals("Restore completed", resultMessage(restoreFirst(true)));
        assertEquals(before, phoneData());
        // MMS part 2 holds the fixture's audio, and it must come back byte for byte.
        InputStream audio = PhoneFixture.resolver().openInputStream(Uri.parse("content://mms/part/2"));
        byte[] bytes = new byte[PhoneFixture.AUDIO.length];
        assertEquals(bytes.length, audio.read(bytes));
        audio.close();
        assertArrayEquals(PhoneFixture.AUDIO, bytes);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The restore also posts notification 12, whose content intent must open the same result
        // screen.
        waitFor(() -> shadowOf(notifications).getNotification(12) != null);
        Intent fromNotification = shadowOf(shadowOf(notifications).getNotification(12).contentIntent)
                .getSavedIntent();
        assertEquals("Restore completed", resultMessage(fromNotification));

        // A second restore onto the already restored phone must leave the data unchanged, with no
        // duplicate rows.
        assertEquals("Restore completed", resultMessage(restoreFirst(false)));
        assertEquals(before, phoneData());
    }

    @Test
    public void listsBackupsAndDeletesTheChosenOnes() throws Exception {
        // Two backups, only the first with a summary file, so listing must not depend on
        // preference.txt.
        write("2024-05-17-09-30/contact_backup/a.vcf", contactBackup("Anna"));
        write("2024-05-17-09-30/preference.txt", "Contacts=1\n");
        write("2024-06-01-18-05/contact_backup/b.vcf", contactBackup("Bob"));
        RestoreActivity activity = openList();
        ListView list = activity.findViewById(R.id.listview_backup);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // Row 0 shows the time taken from its folder name, formatted with a leading space.
        assertEquals(" May 17th 09:30", ((TextView) row.findViewById(R.id.backup_time)).getText().toString());

        // The right-hand title button opens the batch-delete screen for the same backups.
        activity.findViewById(R.id.right).performClick();
        final BatchDeleteRecoderActivity delete = Robolectric.buildActivity(BatchDeleteRecoderActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        final ListView records = delete.findViewById(R.id.listview);
        // Checking row 0 is what enables the delete button.
        records.performItemClick(records.getAdapter().getView(0, null, records), 0, 0);
        assertTrue(delete.findViewById(R.id.delete_btn).isEnabled());
        delete.findViewById(R.id.delete_btn).performClick();
        // Confirms the delete dialog; the folders are removed in the background, hence the wait on
        // the list count.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        waitFor(() -> records.getAdapter().getCount() == 1);
        assertFalse(new File(Constants.BACKUP_DIR, "2024-05-17-09-30").exists());
        assertTrue(new File(Constants.BACKUP_DIR, "2024-06-01-18-05").exists());
    }

    @Test
    public void aReturnWhileTheListLoadsAgainKeepsTheListWhole() throws Exception {
        write("2024-05-17-09-30/contact_backup/a.vcf", contactBackup("Anna"));
        ActivityController<RestoreActivity> screen = Robolectric.buildActivity(RestoreActivity.class).setup();
        final ListView list = screen.get().findViewById(R.id.listview_backup);
        waitFor(() -> list.getAdapter() != null);
        final ListAdapter shown = list.getAdapter();
        // Pausing and resuming makes the screen load the list again.
        screen.pause().resume();
        // Lays the list out so it takes up its new adapter.
        list.layout(0, 0, 480, 800);
        waitFor(() -> list.getAdapter() != shown);
        // The second load must replace the list, not append to it: still one backup.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void dropsABackupWithNothingButItsSummary() throws Exception {
        // A backup holding nothing but preference.txt is of no use to restore.
        write("2024-05-17-09-30/preference.txt", "SMS=2\n");
        RestoreActivity activity = openList();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_backup_prompt).getVisibility());
        // It is not only hidden but deleted from disk, leaving the backup folder empty.
        assertEquals(0, new File(Constants.BACKUP_DIR).listFiles().length);
    }

    @Test
    public void aBackupGoneBeforeTheStartEndsInTheFailureReport() throws Exception {
        // A backup with SMS and MMS entries; the whole backup folder is deleted after the choice,
        // so the restore finds nothing.
        write("2024-05-17-09-30/sms_backup/sms.db", "");
        write("2024-05-17-09-30/mms_backup/mms.xml", "<mmss><count>0</count></mmss>");
        assertEquals("Restore failed", resultMessage(restoreFirst(false, new File(Constants.BACKUP_DIR))));
    }

    @Test
    public void restoresEachPhotoOfAContact() throws Exception {
        ContactInfo info = new ContactInfo();
        info.setName("Anna");
        // Two photos with one-byte contents 1 and 2, so each one can be told apart after the
        // restore.
        for (byte b = 1; b <= 2; b++) {
            ContactInfo.PhotoInfo photo = new ContactInfo.PhotoInfo();
            photo.photoBytes = new byte[] { b };
            info.getPhotoInfo().add(photo);
        }
        write("2024-05-17-09-30/contact_backup/a.vcf", ContactsHandler.getInstance().toVCard(info));
        assertEquals("Restore completed", resultMessage(restoreFirst(false)));
        Cursor photos = PhoneFixture.resolver().query(ContactsContract.Data.CONTENT_URI,
                new String[] { Photo.PHOTO }, "mimetype = ?", new String[] { Photo.CONTENT_ITEM_TYPE }, "_id");
        assertTrue(photos.moveToNext());
        assertArrayEquals(new byte[] { 1 }, photos.getBlob(0));
        assertTrue(photos.moveToNext());
        assertArrayEquals(new byte[] { 2 }, photos.getBlob(0));
        photos.close();
    }

    @Test
    public void skipsSmsAlreadyThereAndDoesWithoutCounts() throws Exception {
        // Builds the SMS backup by hand as an SQLite file with the table the restore reads, and no
        // preference.txt with counts.
        File db = new File(Constants.BACKUP_DIR, "2024-05-17-09-30/sms_backup/sms.db");
        db.getParentFile().mkdirs();
        SQLiteDatabase backup = SQLiteDatabase.openOrCreateDatabase(db, null);
        backup.execSQL("CREATE TABLE sms (thread_id INTEGER, address TEXT, person INTEGER, date INTEGER,"
                + " protocol INTEGER, read INTEGER, status INTEGER, type INTEGER, reply_path_present INTEGER,"
                + " subject TEXT, body TEXT, service_center TEXT, locked INTEGER, error_code INTEGER, seen INTEGER)");
        backup.execSQL("INSERT INTO sms (address, date, type, body, read, seen) VALUES"
                + " ('10086', 1700000001000, 1, 'first', 1, 1), ('10010', 1700000002000, 2, 'second', 1, 0)");
        backup.close();
        // The first message is already on the phone, so the restore must skip it and add only the
        // second.
        PhoneFixture.sms("10086", 1700000001000L, "first", 1);

        assertEquals("Restore completed", resultMessage(restoreFirst(false)));
        // Exactly two rows: no duplicate of the first message, and the read and seen values are
        // kept from the backup.
        assertEquals("[address=10086 date=1700000001000 body=first seen=1, "
                + "address=10010 date=1700000002000 body=second seen=0]",
                rows(Uri.parse("content://sms"), null, "date", "address", "date", "body", "seen").toString());

        // a phone that refuses this app reading its SMS store
        ContentProviderController.of(new BackupTest.RefusingProvider()).create("sms");
        // Even when the SMS provider refuses access, the restore still ends on the result screen;
        // only the target screen is checked here.
        assertEquals(RestoreResultActivity.class.getName(), restoreFirst(false).getComponent().getClassName());
    }
}
